// Stands in for the Firebase Realtime Database client and server: an in-memory replacement for this app.
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.NavigableMap;
import java.util.Objects;
import java.util.TreeMap;

/**
 * The one tree of values for the process, and its listeners.
 *
 * A node is null (absent), a String, Number or Boolean, or an unmodifiable sorted map of
 * non-null children. Nodes are never changed in place: a write builds new maps along its path,
 * so any node handed out keeps the value it had at that moment.
 */
final class MemoryStore {

    // Jackson's defaults store a bean's public getters and public fields, and read back through
    // setters, or through the field of the same name where a property has only a getter.
    private static final ObjectMapper MAPPER = new ObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    private static final List<Registration> registrations = new ArrayList<>();
    private static Object root;
    private static long pushCount;
    private static Handler mainHandler;

    private static final class Registration {
        final List<String> path;
        final Object listener;
        final boolean single;

        Registration(List<String> path, Object listener, boolean single) {
            this.path = path;
            this.listener = listener;
            this.single = single;
        }
    }

    // Splits a path on "/", dropping empty segments.
    static List<String> split(String path) {
        List<String> segments = new ArrayList<>();
        for (String segment : path.split("/")) {
            if (!segment.isEmpty()) {
                segments.add(segment);
            }
        }
        return segments;
    }

    static Object nodeAt(Object node, List<String> path) {
        for (String key : path) {
            if (!(node instanceof Map)) {
                return null;
            }
            node = ((Map<?, ?>) node).get(key);
        }
        return node;
    }

    static synchronized String pushKey() {
        return String.format(Locale.ROOT, "-N%015d", ++pushCount);
    }

    static Object toTree(Object value) {
        return normalize(MAPPER.convertValue(value, Object.class));
    }

    static <T> T fromTree(Object node, Class<T> valueType) {
        return node == null ? null : MAPPER.convertValue(node, valueType);
    }

    private static Object normalize(Object value) {
        if (value instanceof Map) {
            TreeMap<String, Object> map = new TreeMap<>();
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                Object child = normalize(entry.getValue());
                if (child != null) {
                    map.put(String.valueOf(entry.getKey()), child);
                }
            }
            return map.isEmpty() ? null : Collections.unmodifiableNavigableMap(map);
        }
        if (value == null || value instanceof String || value instanceof Number
                || value instanceof Boolean) {
            return value;
        }
        throw new IllegalArgumentException("Cannot store " + value.getClass().getName());
    }

    // Returns a copy of node with value put at path; a map left empty becomes null.
    @SuppressWarnings("unchecked")
    private static Object replace(Object node, List<String> path, int depth, Object value) {
        if (depth == path.size()) {
            return value;
        }
        if (!(node instanceof Map)) {
            if (value == null) {
                return node;
            }
            node = Collections.emptyMap();
        }
        TreeMap<String, Object> copy = new TreeMap<>((Map<String, Object>) node);
        String key = path.get(depth);
        Object child = replace(copy.get(key), path, depth + 1, value);
        if (child == null) {
            copy.remove(key);
        } else {
            copy.put(key, child);
        }
        return copy.isEmpty() ? null : Collections.unmodifiableNavigableMap(copy);
    }

    static void write(List<String> path, Object value) {
        Object tree = toTree(value);
        synchronized (MemoryStore.class) {
            Object before = root;
            root = replace(before, path, 0, tree);
            for (Registration registration : registrations) {
                Object old = nodeAt(before, registration.path);
                Object now = nodeAt(root, registration.path);
                if (!registration.single && !Objects.equals(old, now)) {
                    postChanges(registration, old, now);
                }
            }
        }
    }

    static synchronized void listen(List<String> path, Object listener, boolean single) {
        Registration registration = new Registration(path, listener, single);
        registrations.add(registration);
        postChanges(registration, null, nodeAt(root, path));
    }

    static synchronized void unlisten(List<String> path, Object listener) {
        registrations.removeIf(registration ->
                registration.listener == listener && registration.path.equals(path));
    }

    // Posts what a listener hears when its node goes from old to now (old is null when added).
    private static void postChanges(Registration registration, Object old, Object now) {
        DatabaseReference ref = new DatabaseReference(registration.path);
        if (registration.listener instanceof ValueEventListener) {
            DataSnapshot snapshot = new DataSnapshot(ref, now);
            ValueEventListener listener = (ValueEventListener) registration.listener;
            post(registration, () -> listener.onDataChange(snapshot));
            return;
        }
        NavigableMap<String, Object> oldChildren = children(old);
        NavigableMap<String, Object> newChildren = children(now);
        ChildEventListener listener = (ChildEventListener) registration.listener;
        for (Map.Entry<String, Object> entry : oldChildren.entrySet()) {
            if (!newChildren.containsKey(entry.getKey())) {
                DataSnapshot snapshot =
                        new DataSnapshot(ref.child(entry.getKey()), entry.getValue());
                post(registration, () -> listener.onChildRemoved(snapshot));
            }
        }
        for (Map.Entry<String, Object> entry : newChildren.entrySet()) {
            Object was = oldChildren.get(entry.getKey());
            if (Objects.equals(was, entry.getValue())) {
                continue;
            }
            DataSnapshot snapshot = new DataSnapshot(ref.child(entry.getKey()), entry.getValue());
            String previous = newChildren.lowerKey(entry.getKey());
            if (was == null) {
                post(registration, () -> listener.onChildAdded(snapshot, previous));
            } else {
                post(registration, () -> listener.onChildChanged(snapshot, previous));
            }
        }
    }

    @SuppressWarnings("unchecked")
    private static NavigableMap<String, Object> children(Object node) {
        return node instanceof NavigableMap
                ? (NavigableMap<String, Object>) node : Collections.emptyNavigableMap();
    }

    // Runs callback on the main thread, unless the registration is gone by then. A single-value
    // registration is dropped when it is delivered.
    private static void post(Registration registration, Runnable callback) {
        if (mainHandler == null) {
            mainHandler = new Handler(Looper.getMainLooper());
        }
        mainHandler.post(() -> {
            synchronized (MemoryStore.class) {
                if (!registrations.contains(registration)) {
                    return;
                }
                if (registration.single) {
                    registrations.remove(registration);
                }
            }
            callback.run();
        });
    }
}
