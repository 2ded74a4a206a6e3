/*
 * Stand-in for the Firebase realtime database client (not served here). The database is a JSON
 * document read from the file that the system property "sonicboom.database" names; without it
 * the database is empty.
 */
package com.google.firebase.database;

public class FirebaseDatabase {
    public static final String FILE_PROPERTY = "sonicboom.database";

    private static FirebaseDatabase instance;

    public static synchronized FirebaseDatabase getInstance() {
        if (instance == null) {
            instance = new FirebaseDatabase();
        }
        return instance;
    }

    /** The database is a local file already, so there is nothing more to keep. */
    public void setPersistenceEnabled(boolean enabled) {
    }

    public DatabaseReference getReference(String path) {
        // The path is not checked, unlike Firebase, which throws on invalid characters.
        return new DatabaseReference(path);
    }
}
