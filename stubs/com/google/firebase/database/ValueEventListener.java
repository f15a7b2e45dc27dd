// Stand-in for the Firebase Realtime Database listener of the same name (no registry serves that library here).
// Hears the value at a DatabaseReference's path, or the error that stopped the read.
package com.google.firebase.database;

public interface ValueEventListener {

    void onDataChange(DataSnapshot dataSnapshot);

    void onCancelled(DatabaseError error);
}
