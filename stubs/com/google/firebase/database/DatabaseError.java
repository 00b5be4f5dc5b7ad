/*
 * Stand-in for Firebase Realtime Database's DatabaseError, not the real library. The in-process
 * stand-in never cancels a listener, so nothing creates one.
 */
package com.google.firebase.database;

public class DatabaseError {
    private final String details;

    DatabaseError(String details) {
        this.details = details;
    }

    public String getDetails() {
        return details;
    }
}
