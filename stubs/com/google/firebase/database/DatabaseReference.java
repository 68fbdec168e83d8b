// Stand-in for Firebase Realtime Database: a path in the in-memory database. setValue stores
// String, numbers, booleans, Dates (as their time in milliseconds, so they order by time), lists
// (children "0", "1", ...) and the public fields of model objects; null removes.
package com.google.firebase.database;

import com.google.android.gms.tasks.Task;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TreeMap;

/**
 * A writable path: setValue turns values into tree form with toTree before FirebaseDatabase.write,
 * and push makes keys from one locked, shared stamp.
 */
public class DatabaseReference extends Query {
    private static long lastPushStamp;

    public interface CompletionListener {
        void onComplete(DatabaseError error, DatabaseReference ref);
    }

    DatabaseReference(FirebaseDatabase database, List<String> path) {
        super(database, path, null, false, null, 0);
    }

    public DatabaseReference child(String pathString) {
        return new DatabaseReference(database, FirebaseDatabase.split(new ArrayList<>(path), pathString));
    }

    /** A child with a new key, unique in the process; later keys sort after earlier ones. */
    public DatabaseReference push() {
        synchronized (DatabaseReference.class) {
            lastPushStamp = Math.max(System.currentTimeMillis() << 16, lastPushStamp + 1);
            // Keys are "-" and 16 hex digits, unlike Firebase's 20-character push IDs.
            return child(String.format(Locale.US, "-%016x", lastPushStamp));
        }
    }

    public String getKey() {
        return key();
    }

    public Task<Void> setValue(Object value) {
        database.write(path, toTree(value));
        return FirebaseDatabase.done();
    }

    public Task<Void> removeValue() {
        return setValue(null);
    }

    public void removeValue(CompletionListener listener) {
        database.write(path, null);
        FirebaseDatabase.post(() -> listener.onComplete(null, this));
    }

    private static Object toTree(Object value) {
        if (value == null || value instanceof String || value instanceof Boolean) return value;
        if (value instanceof Double || value instanceof Float) return ((Number) value).doubleValue();
        if (value instanceof Number) return ((Number) value).longValue();
        if (value instanceof Date) return ((Date) value).getTime();
        TreeMap<String, Object> node = new TreeMap<>(FirebaseDatabase.KEY_ORDER);
        if (value instanceof List) {
            List<?> list = (List<?>) value;
            for (int i = 0; i < list.size(); i++) putChild(node, String.valueOf(i), list.get(i));
        } else {
            // Only public fields are stored; getters are ignored, unlike Firebase.
            for (Field field : value.getClass().getFields()) {
                if (Modifier.isStatic(field.getModifiers())) continue;
                try {
                    putChild(node, field.getName(), field.get(value));
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        return node.isEmpty() ? null : node;
    }

    private static void putChild(TreeMap<String, Object> node, String key, Object value) {
        Object child = toTree(value);
        if (child != null) node.put(key, child);
    }
}
