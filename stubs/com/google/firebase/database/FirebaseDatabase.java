/*
 * Stand-in for Firebase Realtime Database (com.google.firebase.database), not the real library,
 * which is not served here. It keeps one in-process tree of values (nested maps of String, Long,
 * Double and Boolean leaves) for the life of the process, with no server and no persistence.
 * Value listeners get the current value after they are added and every later change at, above or
 * below their path, each posted to the main thread. Only the members the SDK calls exist.
 */
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class FirebaseDatabase {
    private static FirebaseDatabase instance;

    private final Map<String, Object> root = new LinkedHashMap<>();
    private final List<Registration> registrations = new ArrayList<>();

    private static class Registration {
        final String path;
        final ValueEventListener listener;

        Registration(String path, ValueEventListener listener) {
            this.path = path;
            this.listener = listener;
        }
    }

    public static synchronized FirebaseDatabase getInstance() {
        if (instance == null) {
            instance = new FirebaseDatabase();
        }
        return instance;
    }

    /**
     * The path is not checked here. The real getReference throws DatabaseException on invalid
     * characters.
     */
    public DatabaseReference getReference(String path) {
        return new DatabaseReference(this, path);
    }

    @SuppressWarnings("unchecked")
    synchronized Object read(String path) {
        Object node = root;
        for (String key : keys(path)) {
            if (!(node instanceof Map)) {
                return null;
            }
            node = ((Map<String, Object>) node).get(key);
        }
        return copy(node);
    }

    @SuppressWarnings("unchecked")
    void write(String path, Object value) {
        List<Registration> changed = new ArrayList<>();
        synchronized (this) {
            List<Object> before = new ArrayList<>();
            for (Registration r : registrations) {
                before.add(read(r.path));
            }
            Object stored = ValueMapper.toStore(value);
            String[] keys = keys(path);
            Map<String, Object> node = root;
            for (int i = 0; i < keys.length - 1; i++) {
                Object next = node.get(keys[i]);
                if (!(next instanceof Map)) {
                    next = new LinkedHashMap<String, Object>();
                    node.put(keys[i], next);
                }
                node = (Map<String, Object>) next;
            }
            if (stored == null) {
                // Parent maps that become empty stay in the tree here, so a parent whose last
                // child was removed reads back as an empty map. In the real database, empty nodes
                // do not exist, and such a parent reads as null.
                node.remove(keys[keys.length - 1]);
            } else {
                node.put(keys[keys.length - 1], stored);
            }
            for (int i = 0; i < registrations.size(); i++) {
                if (!Objects.equals(before.get(i), read(registrations.get(i).path))) {
                    changed.add(registrations.get(i));
                }
            }
        }
        for (Registration r : changed) {
            deliver(r);
        }
    }

    void addListener(String path, ValueEventListener listener) {
        Registration r = new Registration(path, listener);
        synchronized (this) {
            registrations.add(r);
        }
        deliver(r);
    }

    synchronized void removeListener(String path, ValueEventListener listener) {
        for (int i = registrations.size() - 1; i >= 0; i--) {
            Registration r = registrations.get(i);
            if (r.path.equals(path) && r.listener == listener) {
                registrations.remove(i);
            }
        }
    }

    private void deliver(final Registration r) {
        final Object value = read(r.path);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                boolean active;
                synchronized (FirebaseDatabase.this) {
                    active = registrations.contains(r);
                }
                if (active) {
                    r.listener.onDataChange(new DataSnapshot(value));
                }
            }
        });
    }

    private static String[] keys(String path) {
        return path.isEmpty() ? new String[0] : path.split("/");
    }

    @SuppressWarnings("unchecked")
    private static Object copy(Object node) {
        if (!(node instanceof Map)) {
            return node;
        }
        Map<String, Object> out = new LinkedHashMap<>();
        for (Map.Entry<String, Object> e : ((Map<String, Object>) node).entrySet()) {
            out.put(e.getKey(), copy(e.getValue()));
        }
        return out;
    }
}
