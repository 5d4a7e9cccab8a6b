// Stands in for the Firebase Realtime Database client and server: an in-memory replacement for this app.
package com.google.firebase.database;

/**
 * The value of one node at the time of an event. The value never changes afterwards.
 */
public class DataSnapshot {

    private final DatabaseReference ref;
    private final Object value;

    DataSnapshot(DatabaseReference ref, Object value) {
        this.ref = ref;
        this.value = value;
    }

    /**
     * The value mapped to valueType, or null when the node does not exist.
     */
    public <T> T getValue(Class<T> valueType) {
        return MemoryStore.fromTree(value, valueType);
    }

    public String getKey() {
        return ref.getKey();
    }

    public DatabaseReference getRef() {
        return ref;
    }

    public boolean exists() {
        return value != null;
    }
}
