/*
 * Stand-in for Firebase Authentication (com.google.firebase.auth), not the real library, which is
 * not served here. Anonymous sign-in always succeeds at once with a user whose ID is a random UUID
 * made on the first sign-in; later sign-ins return that user until the process ends. Only the
 * members the SDK calls exist.
 */
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.UUID;

public class FirebaseAuth {
    private static FirebaseAuth instance;
    private FirebaseUser currentUser;

    public static synchronized FirebaseAuth getInstance() {
        if (instance == null) {
            instance = new FirebaseAuth();
        }
        return instance;
    }

    /**
     * The returned task is already complete. The real anonymous sign-in completes asynchronously.
     */
    public synchronized Task<AuthResult> signInAnonymously() {
        if (currentUser == null) {
            currentUser = new FirebaseUser(UUID.randomUUID().toString());
        }
        final FirebaseUser user = currentUser;
        return Tasks.forResult(new AuthResult() {
            @Override
            public FirebaseUser getUser() {
                return user;
            }
        });
    }
}
