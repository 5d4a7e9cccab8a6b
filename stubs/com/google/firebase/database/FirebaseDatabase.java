// Stands in for the Firebase Realtime Database client and server: an in-memory replacement for this app.
package com.google.firebase.database;

public class FirebaseDatabase {

    private static final FirebaseDatabase INSTANCE = new FirebaseDatabase();

    private FirebaseDatabase() {
    }

    public static FirebaseDatabase getInstance() {
        return INSTANCE;
    }

    public DatabaseReference getReference(String path) {
        return new DatabaseReference(MemoryStore.split(path));
    }

    /**
     * Nothing is kept on disk, so this does nothing, however often it is called.
     */
    public void setPersistenceEnabled(boolean enabled) {
    }
}
