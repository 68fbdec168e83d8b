// Stand-in for Firebase Realtime Database: the process-wide database, one in-memory tree of
// String -> Object maps whose leaves are String, Long, Double and Boolean. Writes apply at once;
// the value listeners whose path is at, under or above a write hear of it on the main looper.
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

public class FirebaseDatabase {
    private static final FirebaseDatabase INSTANCE = new FirebaseDatabase();

    /** Keys that are 32-bit integers first, in number order, then the others as text. */
    static final Comparator<String> KEY_ORDER = (a, b) -> {
        Integer x = asInt(a), y = asInt(b);
        if (x != null && y != null) return x.compareTo(y);
        if (x != null || y != null) return x != null ? -1 : 1;
        return a.compareTo(b);
    };

    private Object root;
    private final List<Registration> registrations = new ArrayList<>();

    private static class Registration {
        final Query query;
        final ValueEventListener listener;
        Object last;

        Registration(Query query, ValueEventListener listener) {
            this.query = query;
            this.listener = listener;
        }
    }

    public static FirebaseDatabase getInstance() {
        return INSTANCE;
    }

    public DatabaseReference getReference(String path) {
        return new DatabaseReference(this, split(new ArrayList<>(), path));
    }

    static List<String> split(List<String> into, String path) {
        for (String key : path.split("/")) if (!key.isEmpty()) into.add(key);
        return into;
    }

    private static Integer asInt(String key) {
        try {
            int i = Integer.parseInt(key);
            return String.valueOf(i).equals(key) ? i : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** The node at path. Nodes are never changed in place, so it can be handed out as it is. */
    Object read(List<String> path) {
        Object node = root;
        for (String key : path) node = node instanceof Map ? ((Map<?, ?>) node).get(key) : null;
        return node;
    }

    /** Puts value (null removes) at path, drops emptied parents, and tells the listeners. */
    void write(List<String> path, Object value) {
        root = put(root, path, 0, value);
        for (Registration r : new ArrayList<>(registrations)) {
            List<String> other = r.query.path;
            int n = Math.min(other.size(), path.size());
            if (other.subList(0, n).equals(path.subList(0, n))) deliver(r);
        }
    }

    @SuppressWarnings("unchecked")
    private static Object put(Object node, List<String> path, int i, Object value) {
        if (i == path.size()) return value;
        TreeMap<String, Object> map = node instanceof Map
                ? new TreeMap<>((TreeMap<String, Object>) node) : new TreeMap<>(KEY_ORDER);
        Object child = put(map.get(path.get(i)), path, i + 1, value);
        if (child == null) map.remove(path.get(i));
        else map.put(path.get(i), child);
        return map.isEmpty() ? null : map;
    }

    void listen(Query query, ValueEventListener listener, boolean keep) {
        Registration r = new Registration(query, listener);
        if (keep) registrations.add(r);
        r.last = new Object();
        deliver(r);
    }

    void unlisten(ValueEventListener listener) {
        registrations.removeIf(r -> r.listener == listener);
    }

    private void deliver(Registration r) {
        Object now = r.query.view();
        if (Objects.equals(now, r.last)) return;
        r.last = now;
        DataSnapshot snapshot = new DataSnapshot(r.query.key(), now);
        post(() -> r.listener.onDataChange(snapshot));
    }

    static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    /** A task that succeeds on the main looper, after the caller has returned. */
    static Task<Void> done() {
        return Tasks.call(FirebaseDatabase::post, () -> null);
    }
}
