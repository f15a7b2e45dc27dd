// Stand-in for the Firebase Realtime Database class of the same name (no registry serves that library here).
// A path in the in-memory tree of FirebaseDatabase; a listener added to it is handed the value at that path
// on the main thread, after the call returns, unless it has been removed by then.
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.HashSet;
import java.util.Set;

public class DatabaseReference {

    private static final String TAG = DatabaseReference.class.getSimpleName();

    private final FirebaseDatabase database;
    private final String path;
    /** The listeners added here and not removed. */
    private final Set<ValueEventListener> listeners = new HashSet<>();

    DatabaseReference(FirebaseDatabase database, String path) {
        this.database = database;
        this.path = path;
    }

    public ValueEventListener addValueEventListener(final ValueEventListener listener) {
        final String[] segments = segments(path);
        listeners.add(listener);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (!listeners.contains(listener)) {
                    return;
                }
                if (segments == null) {
                    Log.w(TAG, "Invalid path: " + path);
                    listener.onCancelled(new DatabaseError(DatabaseError.INVALID_PATH));
                    return;
                }
                listener.onDataChange(new DataSnapshot(database.valueAt(segments)));
            }
        });
        return listener;
    }

    public void removeEventListener(ValueEventListener listener) {
        listeners.remove(listener);
    }

    /**
     * The path split at '/' (leading and trailing slashes ignored), or null when a segment is empty or holds
     * a character that a key may not hold.
     */
    private static String[] segments(String path) {
        if (path == null) {
            return null;
        }
        String trimmed = path.replaceAll("^/+|/+$", "");
        if (trimmed.isEmpty()) {
            return new String[0];
        }
        String[] segments = trimmed.split("/", -1);
        for (String segment : segments) {
            if (segment.isEmpty() || segment.matches(".*[.#$\\[\\]].*")) {
                return null;
            }
        }
        return segments;
    }
}
