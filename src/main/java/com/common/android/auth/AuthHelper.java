/*
 * Wraps FirebaseAuth in a lazily created singleton and signs the user in anonymously, reporting
 * the outcome to an optional AuthListener.
 */
package com.common.android.auth;

import com.common.android.utils.TLog;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;

/**
 * Anonymous sign-in with Firebase Authentication, done before the player data sync.
 */
public class AuthHelper {
    private static final String TAG = "AuthHelper";
    private static AuthHelper instance;
    /**
     * Taken once in the constructor; destroy drops the singleton, so the next getInstance fetches
     * FirebaseAuth again.
     */
    private FirebaseAuth mAuth;

    private AuthHelper() {
        mAuth = FirebaseAuth.getInstance();
    }

    public static AuthHelper getInstance() {
        if (instance == null) {
            synchronized (AuthHelper.class) {
                if (instance == null)
                    instance = new AuthHelper();
            }
        }
        return instance;
    }

    public static void destroy() {
        instance = null;
    }

    /**
     * The listener is called on the main thread.
     */
    public void signInAnonymously(final AuthListener listener) {
        // On success the log reads the signed-in user's uid from the result; with a null listener,
        // either outcome produces only a log line.
        mAuth.signInAnonymously().addOnCompleteListener(new OnCompleteListener<AuthResult>() {
            @Override
            public void onComplete(Task<AuthResult> task) {
                if (task.isSuccessful()) {
                    TLog.i(TAG, "signInAnonymously success, uid = " + task.getResult().getUser().getUid());
                    if (listener != null) {
                        listener.onSignInSuccess();
                    }
                } else {
                    TLog.e(TAG, "signInAnonymously failed: " + task.getException());
                    if (listener != null) {
                        listener.onSignInFailed();
                    }
                }
            }
        });
    }
}
