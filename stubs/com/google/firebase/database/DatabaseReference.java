package com.google.firebase.database;

import java.util.Arrays;
import java.util.Map;

/**
 * Stand-in for the realtime database SDK's reference: a location in the in-process tree.
 */
public class DatabaseReference extends Query {

    DatabaseReference(String[] path) {
        super(path);
    }

    /** The child location with the given key. */
    public DatabaseReference child(String child) {
        String[] childPath = Arrays.copyOf(path, path.length + 1);
        // A '/' in the name stays part of one key here; the SDK splits it into deeper path levels.
        childPath[path.length] = child;
        return new DatabaseReference(childPath);
    }

    /** A new child location with a fresh key; later keys sort after earlier ones. */
    public DatabaseReference push() {
        return child(Store.pushKey());
    }

    /** The last key of this location, null at the root. */
    public String getKey() {
        return path.length == 0 ? null : path[path.length - 1];
    }

    /** Replaces the value here; null or an empty map removes it. */
    public void setValue(Object value) {
        Store.write(path, value, false);
    }

    /** Sets each given child, leaving the other children as they are. */
    public void updateChildren(Map<String, Object> children) {
        // Likewise, a '/' in a key gives no deep update here.
        Store.write(path, children, true);
    }

    /** Removes the value here. */
    public void removeValue() {
        Store.write(path, null, false);
    }
}
