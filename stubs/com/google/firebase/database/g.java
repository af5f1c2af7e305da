package com.google.firebase.database;

/**
 * Stand-in for the realtime database SDK's database instance. Everyone in the process (a sharer
 * and its joiners) shares one in-process tree, kept by {@link e}.
 */
public class g {
    private static final g instance = new g();

    public static g a() {
        return instance;
    }

    /** The root reference. */
    public e b() {
        return new e(new String[0]);
    }
}
