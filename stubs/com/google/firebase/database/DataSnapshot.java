/*
 * Stand-in for the Firebase realtime database client (not served here): one node read from the
 * JSON document.
 */
package com.google.firebase.database;

import com.google.gson.Gson;
import com.google.gson.JsonElement;

public class DataSnapshot {
    private final JsonElement value;

    DataSnapshot(JsonElement value) {
        this.value = value;
    }

    /** Maps the node onto the class by its field names; null for a missing node. */
    public <T> T getValue(Class<T> valueType) {
        // Gson also fills private fields, which Firebase's mapper skips.
        return value.isJsonNull() ? null : new Gson().fromJson(value, valueType);
    }
}
