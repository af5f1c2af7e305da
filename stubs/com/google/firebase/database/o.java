package com.google.firebase.database;

/**
 * Stand-in for the realtime database SDK's value event listener.
 */
public interface o {
    /** The value at the listened location, given when added and after every change below it. */
    void a(b snapshot);

    /** The listener was cancelled. */
    void a(c error);
}
