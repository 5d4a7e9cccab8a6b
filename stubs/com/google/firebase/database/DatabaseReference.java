// Stands in for the Firebase Realtime Database client and server: an in-memory replacement for this app.
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.List;

/**
 * A location in the in-memory tree. Writes and listeners act on the shared tree at this path.
 */
public class DatabaseReference {

    private final List<String> path;

    DatabaseReference(List<String> path) {
        this.path = path;
    }

    public DatabaseReference child(String pathString) {
        List<String> childPath = new ArrayList<>(path);
        childPath.addAll(MemoryStore.split(pathString));
        return new DatabaseReference(childPath);
    }

    // A new child whose key sorts after every key pushed before it. Nothing is written.
    public DatabaseReference push() {
        return child(MemoryStore.pushKey());
    }

    // The last path segment, or null for the root.
    public String getKey() {
        return path.isEmpty() ? null : path.get(path.size() - 1);
    }

    // Stores a String, Number, Boolean, Map or bean here; null deletes the node.
    public void setValue(Object value) {
        MemoryStore.write(path, value);
    }

    public void removeValue() {
        MemoryStore.write(path, null);
    }

    public ChildEventListener addChildEventListener(ChildEventListener listener) {
        MemoryStore.listen(path, listener, false);
        return listener;
    }

    public ValueEventListener addValueEventListener(ValueEventListener listener) {
        MemoryStore.listen(path, listener, false);
        return listener;
    }

    public void addListenerForSingleValueEvent(ValueEventListener listener) {
        MemoryStore.listen(path, listener, true);
    }

    public void removeEventListener(ChildEventListener listener) {
        MemoryStore.unlisten(path, listener);
    }

    public void removeEventListener(ValueEventListener listener) {
        MemoryStore.unlisten(path, listener);
    }
}
