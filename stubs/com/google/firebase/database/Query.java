package com.google.firebase.database;

/**
 * Stand-in for the realtime database SDK's query: listeners on one location of the in-process tree.
 */
public class Query {
    final String[] path;

    Query(String[] path) {
        this.path = path;
    }

    /** The reference to this location. */
    public DatabaseReference getRef() {
        return new DatabaseReference(path);
    }

    /** Told of every existing child at once, then of each child added, changed or removed. */
    public ChildEventListener addChildEventListener(ChildEventListener listener) {
        Store.listen(path, listener);
        return listener;
    }

    public void removeEventListener(ChildEventListener listener) {
        // Removes the listener from every location, not just this one as the SDK does.
        Store.unlisten(listener);
    }

    /** Told of the current value at once, then again after every change below this location. */
    public ValueEventListener addValueEventListener(ValueEventListener listener) {
        Store.listen(path, listener);
        return listener;
    }
}
