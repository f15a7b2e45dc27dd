// Stand-in for the Firebase Realtime Database entry point (no registry serves that library here).
// The database is a tree of values kept in memory on this machine: each inner node is a Map from child key to
// value, a leaf is a String, Long, Double or Boolean. Nothing is sent to or read from a server.
package com.google.firebase.database;

import java.util.HashMap;
import java.util.Map;

public class FirebaseDatabase {

    private static FirebaseDatabase instance;

    /** The root node of the tree. */
    final Map<String, Object> root = new HashMap<>();

    private FirebaseDatabase() {
    }

    public static synchronized FirebaseDatabase getInstance() {
        if (instance == null) {
            instance = new FirebaseDatabase();
        }
        return instance;
    }

    public DatabaseReference getReference(String path) {
        return new DatabaseReference(this, path);
    }

    /**
     * The value at the given path segments, or null when a node on the way is missing or is a leaf.
     */
    synchronized Object valueAt(String[] segments) {
        Object node = root;
        for (String segment : segments) {
            if (!(node instanceof Map)) {
                return null;
            }
            node = ((Map<?, ?>) node).get(segment);
        }
        return node;
    }
}
