package com.google.firebase.database;

/**
 * Stand-in for the realtime database SDK's query: listeners on one location of the in-process tree.
 */
public class k {
    final String[] path;

    k(String[] path) {
        this.path = path;
    }

    /** The reference to this location. */
    public e e() {
        return new e(path);
    }

    /** Told of every existing child at once, then of each child added, changed or removed. */
    public a a(a listener) {
        Store.listen(path, listener);
        return listener;
    }

    public void b(a listener) {
        Store.unlisten(listener);
    }

    /** Told of the current value at once, then again after every change below this location. */
    public o a(o listener) {
        Store.listen(path, listener);
        return listener;
    }
}
