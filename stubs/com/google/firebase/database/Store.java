package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Part of the realtime database stand-in: the one in-process tree that every reference reads and
 * writes, and its listeners, which are called on the main thread as the real SDK does. Values are
 * kept as sorted maps, Strings, Longs, Doubles and Booleans.
 */
final class Store {
    private static final Object lock = new Object();
    private static final TreeMap<String, Object> root = new TreeMap<String, Object>();
    private static final List<Registration> registrations = new ArrayList<Registration>();
    private static long lastPushTime;

    private static final class Registration {
        final String[] path;
        final Object listener;

        Registration(String[] path, Object listener) {
            this.path = path;
            this.listener = listener;
        }
    }

    private Store() {
    }

    static String pushKey() {
        synchronized (lock) {
            lastPushTime = Math.max(lastPushTime + 1, System.currentTimeMillis());
            // Keys here are '-' and 13 digits of milliseconds, not the SDK's 20-character push
            // IDs.
            return String.format("-%013d", lastPushTime);
        }
    }

    static void listen(String[] path, Object listener) {
        synchronized (lock) {
            Registration registration = new Registration(path, listener);
            registrations.add(registration);
            notifyChange(registration, null, plain(get(path)), true);
        }
    }

    static void unlisten(Object listener) {
        synchronized (lock) {
            for (int i = registrations.size() - 1; i >= 0; i--) {
                if (registrations.get(i).listener == listener) {
                    registrations.remove(i);
                }
            }
        }
    }

    static void write(String[] path, Object value, boolean merge) {
        synchronized (lock) {
            List<Registration> affected = new ArrayList<Registration>();
            List<Object> before = new ArrayList<Object>();
            for (Registration registration : registrations) {
                if (isPrefix(registration.path, path) || isPrefix(path, registration.path)) {
                    affected.add(registration);
                    before.add(plain(get(registration.path)));
                }
            }
            if (merge) {
                for (Map.Entry<?, ?> child : ((Map<?, ?>) value).entrySet()) {
                    set(append(path, String.valueOf(child.getKey())), toTree(child.getValue()));
                }
            } else {
                set(path, toTree(value));
            }
            for (int i = 0; i < affected.size(); i++) {
                notifyChange(affected.get(i), before.get(i), plain(get(affected.get(i).path)), false);
            }
        }
    }

    private static void notifyChange(final Registration registration, Object before, final Object after, boolean initial) {
        final String key = registration.path.length == 0 ? null : registration.path[registration.path.length - 1];
        if (registration.listener instanceof ValueEventListener) {
            if (initial || !equal(before, after)) {
                post(registration, new Runnable() {
                    @Override
                    public void run() {
                        ((ValueEventListener) registration.listener).onDataChange(new DataSnapshot(key, after));
                    }
                });
            }
            return;
        }
        final ChildEventListener listener = (ChildEventListener) registration.listener;
        Map<?, ?> oldChildren = before instanceof Map ? (Map<?, ?>) before : new HashMap<String, Object>();
        Map<?, ?> newChildren = after instanceof Map ? new TreeMap<Object, Object>((Map<?, ?>) after) : new TreeMap<Object, Object>();
        for (final Map.Entry<?, ?> old : oldChildren.entrySet()) {
            if (!newChildren.containsKey(old.getKey())) {
                post(registration, new Runnable() {
                    @Override
                    public void run() {
                        listener.onChildRemoved(new DataSnapshot(String.valueOf(old.getKey()), old.getValue()));
                    }
                });
            }
        }
        String previous = null;
        for (final Map.Entry<?, ?> child : newChildren.entrySet()) {
            final String childKey = String.valueOf(child.getKey());
            final String prevKey = previous;
            if (!oldChildren.containsKey(childKey)) {
                post(registration, new Runnable() {
                    @Override
                    public void run() {
                        listener.onChildAdded(new DataSnapshot(childKey, child.getValue()), prevKey);
                    }
                });
            } else if (!equal(oldChildren.get(childKey), child.getValue())) {
                post(registration, new Runnable() {
                    @Override
                    public void run() {
                        listener.onChildChanged(new DataSnapshot(childKey, child.getValue()), prevKey);
                    }
                });
            }
            previous = childKey;
        }
    }

    private static void post(final Registration registration, final Runnable call) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                synchronized (lock) {
                    if (!registrations.contains(registration)) {
                        return;
                    }
                }
                call.run();
            }
        });
    }

    private static boolean equal(Object first, Object second) {
        return first == null ? second == null : first.equals(second);
    }

    private static boolean isPrefix(String[] prefix, String[] path) {
        if (prefix.length > path.length) {
            return false;
        }
        for (int i = 0; i < prefix.length; i++) {
            if (!prefix[i].equals(path[i])) {
                return false;
            }
        }
        return true;
    }

    private static String[] append(String[] path, String key) {
        String[] result = new String[path.length + 1];
        System.arraycopy(path, 0, result, 0, path.length);
        result[path.length] = key;
        return result;
    }

    private static Object get(String[] path) {
        Object node = root.isEmpty() ? null : root;
        for (String key : path) {
            if (!(node instanceof Map)) {
                return null;
            }
            node = ((Map<?, ?>) node).get(key);
        }
        return node;
    }

    @SuppressWarnings("unchecked")
    private static void set(String[] path, Object value) {
        if (path.length == 0) {
            root.clear();
            // A value that is not a map is dropped at the root, leaving the tree empty, where the
            // SDK keeps a plain value there.
            if (value instanceof Map) {
                root.putAll((Map<String, Object>) value);
            }
            return;
        }
        List<TreeMap<String, Object>> parents = new ArrayList<TreeMap<String, Object>>();
        TreeMap<String, Object> node = root;
        for (int i = 0; i < path.length - 1; i++) {
            parents.add(node);
            Object child = node.get(path[i]);
            if (!(child instanceof TreeMap)) {
                if (value == null) {
                    return;
                }
                child = new TreeMap<String, Object>();
                node.put(path[i], child);
            }
            node = (TreeMap<String, Object>) child;
        }
        if (value == null) {
            node.remove(path[path.length - 1]);
        } else {
            node.put(path[path.length - 1], value);
        }
        // a node without children does not exist
        for (int i = parents.size() - 1; i >= 0 && node.isEmpty(); i--) {
            parents.get(i).remove(path[i]);
            node = parents.get(i);
        }
    }

    /** Turns a written value into the tree's form; null and empty maps become null. */
    private static Object toTree(Object value) {
        if (value == null || value instanceof String || value instanceof Boolean) {
            return value;
        }
        if (value instanceof Double || value instanceof Float) {
            return ((Number) value).doubleValue();
        }
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        if (ServerValue.TIMESTAMP.equals(value)) {
            return System.currentTimeMillis();
        }
        TreeMap<String, Object> node = new TreeMap<String, Object>();
        try {
            // A List is not kept as a list here: it goes through the getter scan below, so an
            // ArrayList is written only as an "empty" flag from isEmpty(), and an array, having no
            // fields or getters, writes nothing; the SDK writes list items under keys 0, 1, 2 and
            // refuses arrays.
            if (value instanceof Map) {
                for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                    putChild(node, String.valueOf(entry.getKey()), entry.getValue());
                }
            } else {
                for (Field field : value.getClass().getFields()) {
                    if (!Modifier.isStatic(field.getModifiers()) && !field.isAnnotationPresent(Exclude.class)) {
                        putChild(node, field.getName(), field.get(value));
                    }
                }
                for (Method method : value.getClass().getMethods()) {
                    String name = method.getName();
                    int start = name.startsWith("get") ? 3 : name.startsWith("is") ? 2 : 0;
                    if (start > 0 && name.length() > start && method.getParameterTypes().length == 0
                            && !Modifier.isStatic(method.getModifiers()) && method.getDeclaringClass() != Object.class
                            && !method.isAnnotationPresent(Exclude.class)) {
                        putChild(node, Character.toLowerCase(name.charAt(start)) + name.substring(start + 1), method.invoke(value));
                    }
                }
            }
        } catch (Exception e) {
            // Failures surface as a plain RuntimeException here, not the SDK's DatabaseException.
            throw new RuntimeException("Can't write " + value.getClass().getName(), e);
        }
        return node.isEmpty() ? null : node;
    }

    /**
     * Keys go in unchecked here, while the SDK refuses keys holding '.', '#', '$', '[', ']' or
     * '/'.
     */
    private static void putChild(TreeMap<String, Object> node, String key, Object value) {
        Object child = toTree(value);
        if (child != null) {
            node.put(key, child);
        }
    }

    /** A copy of a tree value with HashMaps for nodes. */
    static Object plain(Object value) {
        if (!(value instanceof Map)) {
            return value;
        }
        HashMap<String, Object> copy = new HashMap<String, Object>();
        for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
            copy.put(String.valueOf(entry.getKey()), plain(entry.getValue()));
        }
        return copy;
    }

    /** Reads a tree value into the given type, through public fields and setters for objects. */
    @SuppressWarnings("unchecked")
    static <T> T read(Object value, Class<T> type) {
        if (value == null) {
            return null;
        }
        if (type == Object.class || Map.class.isAssignableFrom(type)) {
            return (T) plain(value);
        }
        if (type == String.class) {
            // Any value, a number or even a map, becomes a string here; the SDK fails unless the
            // stored value is a String.
            return (T) String.valueOf(value);
        }
        if (type == Boolean.class || type == boolean.class) {
            return (T) value;
        }
        if (type == Long.class || type == long.class) {
            return (T) Long.valueOf(((Number) value).longValue());
        }
        if (type == Integer.class || type == int.class) {
            return (T) Integer.valueOf(((Number) value).intValue());
        }
        if (type == Double.class || type == double.class) {
            return (T) Double.valueOf(((Number) value).doubleValue());
        }
        // An interface type such as List can't be built by newInstance, so reading into one throws
        // here, while the SDK reads children keyed 0, 1, 2 into a List.
        try {
            T object = type.newInstance();
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                String name = String.valueOf(entry.getKey());
                Field field = findField(type, name);
                if (field != null) {
                    field.set(object, read(entry.getValue(), field.getType()));
                    continue;
                }
                String setter = "set" + Character.toUpperCase(name.charAt(0)) + name.substring(1);
                for (Method method : type.getMethods()) {
                    if (method.getName().equals(setter) && method.getParameterTypes().length == 1) {
                        method.invoke(object, read(entry.getValue(), method.getParameterTypes()[0]));
                        break;
                    }
                }
            }
            return object;
        } catch (Exception e) {
            throw new RuntimeException("Can't read " + type.getName(), e);
        }
    }

    private static Field findField(Class<?> type, String name) {
        for (Field field : type.getFields()) {
            if (field.getName().equals(name) && !Modifier.isStatic(field.getModifiers())) {
                return field;
            }
        }
        return null;
    }
}
