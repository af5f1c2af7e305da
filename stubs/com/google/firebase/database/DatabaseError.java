package com.google.firebase.database;

/**
 * Stand-in for the realtime database SDK's database error.
 */
public class DatabaseError {
    private final String message;

    public DatabaseError(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
