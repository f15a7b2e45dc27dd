// Stand-in for the Firebase Realtime Database entry point (no registry serves that library here).
// The database is a tree of values kept in memory on this machine: each inner node is a Map from child key to
// value, a leaf is a String, Long, Double or Boolean. Nothing is sent to or read from a server. The tree starts
// with the content of database-seed.json beside this file.
package com.google.firebase.database;

import android.util.Log;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.io.IOException;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FirebaseDatabase {

    private static final String TAG = FirebaseDatabase.class.getSimpleName();

    /** The seed of the tree, from the project's directory. */
    private static final String SEED = "stubs/com/google/firebase/database/database-seed.json";

    private static FirebaseDatabase instance;

    /** The root node of the tree. */
    final Map<String, Object> root = new HashMap<>();

    private FirebaseDatabase() {
    }

    public static synchronized FirebaseDatabase getInstance() {
        if (instance == null) {
            instance = new FirebaseDatabase();
            instance.load();
        }
        return instance;
    }

    /** Fills the tree from the seed file; without one the tree stays empty and every node reads as null. */
    @SuppressWarnings("unchecked")
    private synchronized void load() {
        Path seed = find();
        if (seed == null) {
            Log.w(TAG, SEED + " not found; the database is empty");
            return;
        }
        try {
            JsonElement tree = JsonParser.parseString(new String(Files.readAllBytes(seed), StandardCharsets.UTF_8));
            root.putAll((Map<String, Object>) node(tree));
        } catch (IOException | RuntimeException e) {
            Log.e(TAG, "Cannot read " + seed, e);
        }
    }

    /** A JSON value as a node of the tree: objects become Maps, whole numbers Long, other numbers Double. */
    private static Object node(JsonElement element) {
        if (element.isJsonObject()) {
            Map<String, Object> children = new HashMap<>();
            for (Map.Entry<String, JsonElement> child : element.getAsJsonObject().entrySet()) {
                Object value = node(child.getValue());
                if (value != null) {
                    children.put(child.getKey(), value);
                }
            }
            return children;
        }
        if (element.isJsonPrimitive()) {
            JsonPrimitive primitive = element.getAsJsonPrimitive();
            if (primitive.isBoolean()) {
                return primitive.getAsBoolean();
            }
            if (primitive.isNumber()) {
                double number = primitive.getAsDouble();
                return number == Math.rint(number) ? (Object) primitive.getAsLong() : (Object) number;
            }
            return primitive.getAsString();
        }
        return null;
    }

    /** The seed file, found from the working directory or this class's directory upwards. */
    private static Path find() {
        List<Path> starts = new ArrayList<>();
        starts.add(Paths.get("").toAbsolutePath());
        try {
            starts.add(Paths.get(FirebaseDatabase.class.getProtectionDomain().getCodeSource().getLocation().toURI()));
        } catch (URISyntaxException | SecurityException | NullPointerException e) {
            // the working directory is enough
        }
        for (Path start : starts) {
            for (Path dir = start; dir != null; dir = dir.getParent()) {
                if (Files.isRegularFile(dir.resolve(SEED))) {
                    return dir.resolve(SEED);
                }
            }
        }
        return null;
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
