/*
 * Part of the Firebase Realtime Database stand-in, not the real library: turns plain objects into
 * tree values (by their public getX()/isX() getters, keys starting lower-case; integral numbers
 * become Long, others Double; nulls and empty objects are dropped) and tree values back into objects (a public
 * no-argument constructor and setX() setters; unknown keys are ignored).
 */
package com.google.firebase.database;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.LinkedHashMap;
import java.util.Map;

class ValueMapper {

    @SuppressWarnings("unchecked")
    static Object toStore(Object value) {
        if (value == null || value instanceof String || value instanceof Boolean) {
            return value;
        }
        if (value instanceof Float || value instanceof Double) {
            return ((Number) value).doubleValue();
        }
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        Map<String, Object> out = new LinkedHashMap<>();
        if (value instanceof Map) {
            for (Map.Entry<String, Object> e : ((Map<String, Object>) value).entrySet()) {
                putIfNotNull(out, e.getKey(), toStore(e.getValue()));
            }
            return out.isEmpty() ? null : out;
        }
        // Only public getX()/isX() getters are read here, so lists, arrays and public fields get
        // no special handling; the real Firebase mapper also reads public fields and stores a list
        // as child nodes keyed by index.
        for (Method m : value.getClass().getMethods()) {
            String name = m.getName();
            int prefix = name.startsWith("get") ? 3 : name.startsWith("is") ? 2 : 0;
            if (prefix == 0 || name.length() == prefix || m.getParameterTypes().length != 0
                    || Modifier.isStatic(m.getModifiers()) || m.getDeclaringClass() == Object.class) {
                continue;
            }
            try {
                putIfNotNull(out, decapitalize(name.substring(prefix)), toStore(m.invoke(value)));
            } catch (Exception e) {
                throw new IllegalArgumentException("cannot read " + name, e);
            }
        }
        return out.isEmpty() ? null : out;
    }

    @SuppressWarnings("unchecked")
    static <T> T fromStore(Object value, Class<T> type) {
        if (value == null) {
            return null;
        }
        if (type == Long.class || type == long.class) {
            return (T) Long.valueOf(((Number) value).longValue());
        }
        if (type == Integer.class || type == int.class) {
            return (T) Integer.valueOf(((Number) value).intValue());
        }
        if (type == Double.class || type == double.class) {
            return (T) Double.valueOf(((Number) value).doubleValue());
        }
        if (type == Boolean.class || type == boolean.class) {
            return (T) value;
        }
        if (type == Object.class || type == String.class || Map.class.isAssignableFrom(type)) {
            return type.cast(value);
        }
        try {
            T object = type.getConstructor().newInstance();
            for (Map.Entry<String, Object> e : ((Map<String, Object>) value).entrySet()) {
                // A key with no matching one-argument setter is skipped silently, whereas the real
                // mapper also tries public fields and logs a warning.
                String setter = "set" + Character.toUpperCase(e.getKey().charAt(0)) + e.getKey().substring(1);
                for (Method m : type.getMethods()) {
                    if (m.getName().equals(setter) && m.getParameterTypes().length == 1) {
                        m.invoke(object, fromStore(e.getValue(), m.getParameterTypes()[0]));
                        break;
                    }
                }
            }
            return object;
        } catch (Exception e) {
            throw new IllegalArgumentException("cannot map to " + type.getName(), e);
        }
    }

    private static void putIfNotNull(Map<String, Object> out, String key, Object value) {
        if (value != null) {
            out.put(key, value);
        }
    }

    private static String decapitalize(String name) {
        return Character.toLowerCase(name.charAt(0)) + name.substring(1);
    }
}
