/*
 * Stand-in for Firebase Realtime Database's DatabaseReference, not the real library: a path in
 * the in-process tree kept by the FirebaseDatabase stand-in. Only the members the SDK calls.
 */
package com.google.firebase.database;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class DatabaseReference {
    private final FirebaseDatabase database;
    private final String path;

    DatabaseReference(FirebaseDatabase database, String path) {
        this.database = database;
        this.path = path;
    }

    public DatabaseReference child(String pathString) {
        // Keys are not checked here. The real child() throws DatabaseException for paths
        // containing '.', '#', '$', '[' or ']'.
        return new DatabaseReference(database, path.isEmpty() ? pathString : path + "/" + pathString);
    }

    /**
     * Stores a String, number, Boolean, Map or plain object (by its get/is getters); null removes
     * the value. The write is done when this returns, so the task is already successful.
     */
    public Task<Void> setValue(Object value) {
        database.write(path, value);
        return Tasks.forResult(null);
    }

    public ValueEventListener addValueEventListener(ValueEventListener listener) {
        database.addListener(path, listener);
        return listener;
    }

    public void removeEventListener(ValueEventListener listener) {
        database.removeListener(path, listener);
    }
}
