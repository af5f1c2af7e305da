package com.google.firebase.database;

/**
 * Stand-in for the realtime database SDK's value event listener.
 */
public interface ValueEventListener {
    /** The value at the listened location, given when added and after every change below it. */
    void onDataChange(DataSnapshot snapshot);

    /** The listener was cancelled. */
    void onCancelled(DatabaseError error);
}
