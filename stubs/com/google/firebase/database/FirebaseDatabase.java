package com.google.firebase.database;

/**
 * Stand-in for the realtime database SDK's database instance. Everyone in the process (a sharer
 * and its joiners) shares one in-process tree, kept by {@link Store}.
 */
public class FirebaseDatabase {
    private static final FirebaseDatabase instance = new FirebaseDatabase();

    public static FirebaseDatabase getInstance() {
        return instance;
    }

    /** The root reference. */
    public DatabaseReference getReference() {
        return new DatabaseReference(new String[0]);
    }
}
