package com.google.firebase.database;

/**
 * Stand-in for the realtime database SDK's database error.
 */
public class c {
    private final String message;

    public c(String message) {
        this.message = message;
    }

    public String b() {
        return message;
    }
}
