// Stand-in for the Firebase Realtime Database class of the same name (no registry serves that library here).
// The value of one node of the in-memory tree, as it was when the snapshot was taken.
package com.google.firebase.database;

import android.util.Log;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Map;

public class DataSnapshot {

    private static final String TAG = DataSnapshot.class.getSimpleName();

    private final Object value;

    DataSnapshot(Object value) {
        this.value = value;
    }

    /**
     * The node as the given class: null when there is no node, the value itself when it already is of that class,
     * and for an inner node a new object whose fields are set from the child keys of the same name.
     */
    public <T> T getValue(Class<T> valueType) {
        return convert(value, valueType);
    }

    @SuppressWarnings("unchecked")
    private static <T> T convert(Object node, Class<T> type) {
        if (node == null) {
            return null;
        }
        if (type.isInstance(node) || boxed(type).isInstance(node)) {
            return (T) node;
        }
        if (node instanceof Map) {
            return toObject((Map<?, ?>) node, type);
        }
        throw new IllegalArgumentException("Failed to convert a value of type "
                + node.getClass().getName() + " to " + type.getName());
    }

    private static <T> T toObject(Map<?, ?> node, Class<T> type) {
        T object;
        try {
            Constructor<T> constructor = type.getDeclaredConstructor();
            constructor.setAccessible(true);
            object = constructor.newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException(type.getName() + " has no constructor without arguments", e);
        }
        for (Map.Entry<?, ?> child : node.entrySet()) {
            String key = String.valueOf(child.getKey());
            Field field = field(type, key);
            if (field == null) {
                if (!type.isAnnotationPresent(IgnoreExtraProperties.class)) {
                    Log.w(TAG, "No field for key " + key + " on " + type.getName());
                }
                continue;
            }
            Object fieldValue = convert(child.getValue(), field.getType());
            if (fieldValue == null && field.getType().isPrimitive()) {
                continue;
            }
            try {
                field.setAccessible(true);
                field.set(object, fieldValue);
            } catch (IllegalAccessException e) {
                throw new IllegalArgumentException("Cannot set " + type.getName() + "." + key, e);
            }
        }
        return object;
    }

    /** The instance field of that name, declared in the class or one of its superclasses. */
    private static Field field(Class<?> type, String name) {
        for (Class<?> c = type; c != null && c != Object.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                int modifiers = field.getModifiers();
                if (field.getName().equals(name)
                        && !Modifier.isStatic(modifiers) && !Modifier.isTransient(modifiers)) {
                    return field;
                }
            }
        }
        return null;
    }

    private static Class<?> boxed(Class<?> type) {
        if (type == boolean.class) return Boolean.class;
        if (type == long.class) return Long.class;
        if (type == double.class) return Double.class;
        if (type == int.class) return Integer.class;
        return type;
    }
}
