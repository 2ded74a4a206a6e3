/*
 * Stand-in for the Firebase realtime database client (not served here): a path in the JSON
 * document that FirebaseDatabase names.
 */
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

public class DatabaseReference {
    private final String path;

    DatabaseReference(String path) {
        this.path = path;
    }

    public DatabaseReference child(String pathString) {
        // The segment is not checked, unlike Firebase, which throws on '.', '#', '$', '[' or ']'.
        return new DatabaseReference(path + "/" + pathString);
    }

    /** Every read goes to the file, so it is always in sync. */
    public void keepSynced(boolean keepSynced) {
    }

    /** Reads the node once and calls the listener on the main thread; a missing node is null. */
    public void addListenerForSingleValueEvent(final ValueEventListener listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                JsonElement node;
                try {
                    node = read();
                } catch (IOException | JsonParseException e) {
                    listener.onCancelled(new DatabaseError(String.valueOf(e.getMessage())));
                    return;
                }
                listener.onDataChange(new DataSnapshot(node));
            }
        });
    }

    private JsonElement read() throws IOException {
        String file = System.getProperty(FirebaseDatabase.FILE_PROPERTY);
        if (file == null) {
            return JsonNull.INSTANCE;
        }
        JsonElement node = JsonParser.parseString(new String(Files.readAllBytes(Paths.get(file)), StandardCharsets.UTF_8));
        for (String key : path.split("/")) {
            if (key.isEmpty()) {
                continue;
            }
            node = node.isJsonObject() ? node.getAsJsonObject().get(key) : null;
            if (node == null) {
                return JsonNull.INSTANCE;
            }
        }
        return node;
    }
}
