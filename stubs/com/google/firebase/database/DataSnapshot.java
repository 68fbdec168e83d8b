// Stand-in for Firebase Realtime Database: the data at a path (or a query's children, in the
// query's order) at one moment. getValue rebuilds String, boxed numbers and booleans, and model
// objects through their no-argument constructors, filling the public fields that have children.
package com.google.firebase.database;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * One node of the in-memory database, unwrapped on demand: getChildren wraps each map entry as its
 * own snapshot, and getValue converts recursively through fromTree.
 */
public class DataSnapshot {
    private final String key;
    private final Object value;

    DataSnapshot(String key, Object value) {
        this.key = key;
        this.value = value;
    }

    public String getKey() {
        return key;
    }

    public boolean exists() {
        return value != null;
    }

    public long getChildrenCount() {
        return value instanceof Map ? ((Map<?, ?>) value).size() : 0;
    }

    public Iterable<DataSnapshot> getChildren() {
        List<DataSnapshot> children = new ArrayList<>();
        if (value instanceof Map) {
            for (Map.Entry<?, ?> child : ((Map<?, ?>) value).entrySet()) {
                children.add(new DataSnapshot((String) child.getKey(), child.getValue()));
            }
        }
        return children;
    }

    @SuppressWarnings("unchecked")
    public <T> T getValue(Class<T> valueType) {
        return (T) fromTree(value, valueType);
    }

    private static Object fromTree(Object value, Type type) {
        if (value == null) return null;
        Class<?> c = (Class<?>) (type instanceof ParameterizedType ? ((ParameterizedType) type).getRawType() : type);
        try {
            if (c == String.class) return (String) value;
            if (c == Boolean.class || c == boolean.class) return (Boolean) value;
            if (c == Integer.class || c == int.class) return ((Number) value).intValue();
            if (c == Long.class || c == long.class) return ((Number) value).longValue();
            if (c == Double.class || c == double.class) return ((Number) value).doubleValue();
            if (c == Date.class) return new Date(((Number) value).longValue());
            Map<?, ?> node = (Map<?, ?>) value;
            if (List.class.isAssignableFrom(c)) {
                Type element = ((ParameterizedType) type).getActualTypeArguments()[0];
                List<Object> list = new ArrayList<>();
                for (Object child : node.values()) list.add(fromTree(child, element));
                return list;
            }
            Constructor<?> constructor = c.getDeclaredConstructor();
            constructor.setAccessible(true);
            Object object = constructor.newInstance();
            // Only public fields are filled, unlike Firebase, which also uses setters.
            for (Field field : c.getFields()) {
                if (Modifier.isStatic(field.getModifiers())) continue;
                Object child = fromTree(node.get(field.getName()), field.getGenericType());
                if (child != null) field.set(object, child);
            }
            return object;
        } catch (ClassCastException e) {
            throw new IllegalStateException("Cannot convert " + value + " to " + type, e);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot build " + type, e);
        }
    }
}
