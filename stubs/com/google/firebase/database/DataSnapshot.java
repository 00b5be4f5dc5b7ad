/*
 * Stand-in for Firebase Realtime Database's DataSnapshot, not the real library: a copy of the
 * value at a path of the in-process tree, read back as a plain object by ValueMapper.
 */
package com.google.firebase.database;

public class DataSnapshot {
    private final Object value;

    DataSnapshot(Object value) {
        this.value = value;
    }

    public Object getValue() {
        return value;
    }

    public <T> T getValue(Class<T> valueType) {
        return ValueMapper.fromStore(value, valueType);
    }
}
