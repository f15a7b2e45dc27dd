// Stand-in for the Firebase Realtime Database class of the same name (no registry serves that library here).
// Tells a ValueEventListener why its read was stopped.
package com.google.firebase.database;

public class DatabaseError {

    /** The reference's path cannot name a node of the tree. */
    static final int INVALID_PATH = -1;

    private final int code;

    DatabaseError(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
