package com.google.firebase.database;

/**
 * Stand-in for the realtime database SDK's child event listener.
 */
public interface ChildEventListener {
    /** A child was added; prevChildKey is the key of the child before it, or null. */
    void onChildAdded(DataSnapshot snapshot, String prevChildKey);

    /** A child, or anything below it, changed. */
    void onChildChanged(DataSnapshot snapshot, String prevChildKey);

    /** A child was removed; the snapshot holds its last value. */
    void onChildRemoved(DataSnapshot snapshot);

    /** A child moved in the ordering. */
    void onChildMoved(DataSnapshot snapshot, String prevChildKey);

    /** The listener was cancelled. */
    void onCancelled(DatabaseError error);
}
