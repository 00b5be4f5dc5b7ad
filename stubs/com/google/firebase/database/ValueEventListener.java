/*
 * Stand-in for Firebase Realtime Database's ValueEventListener, not the real library.
 */
package com.google.firebase.database;

public interface ValueEventListener {
    void onDataChange(DataSnapshot dataSnapshot);

    void onCancelled(DatabaseError databaseError);
}
