/*
 * Stand-in for Firebase Authentication's FirebaseUser, not the real library: only the user ID.
 */
package com.google.firebase.auth;

public class FirebaseUser {
    private final String uid;

    FirebaseUser(String uid) {
        this.uid = uid;
    }

    public String getUid() {
        return uid;
    }
}
