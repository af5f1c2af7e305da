package com.google.firebase.database;

/**
 * Stand-in for the realtime database SDK's data snapshot: the key and a copy of the value at a
 * location as it was when the snapshot was taken.
 */
public class DataSnapshot {
    private final String key;
    private final Object value;

    DataSnapshot(String key, Object value) {
        this.key = key;
        this.value = value;
    }

    /** The value read into the given type: a String, a number, a Boolean, a Map or a plain object. */
    public <T> T getValue(Class<T> valueType) {
        return Store.read(value, valueType);
    }

    /** The plain value: a HashMap for a node with children, else a String, Long, Double or Boolean. */
    public Object getValue() {
        // Never a List here, unlike the SDK for children keyed 0, 1, 2.
        return Store.plain(value);
    }

    public String getKey() {
        return key;
    }
}
