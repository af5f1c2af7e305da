package com.google.firebase.database;

/**
 * Stand-in for the realtime database SDK's child event listener.
 */
public interface a {
    /** A child was added; prevChildKey is the key of the child before it, or null. */
    void a(b snapshot, String prevChildKey);

    /** A child, or anything below it, changed. */
    void b(b snapshot, String prevChildKey);

    /** A child was removed; the snapshot holds its last value. */
    void a(b snapshot);

    /** A child moved in the ordering. */
    void c(b snapshot, String prevChildKey);

    /** The listener was cancelled. */
    void a(c error);
}
