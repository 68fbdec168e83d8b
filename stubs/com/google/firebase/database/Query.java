// Stand-in for Firebase Realtime Database: a read of the children under a path, ordered by key
// or by a child's value, optionally kept to one value (equalTo) and to the last n (limitToLast);
// a kept listener hears of changes until it is removed.
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class Query {
    final FirebaseDatabase database;
    final List<String> path;
    /** null: by key; otherwise the path of the child whose value orders. */
    private final List<String> orderChild;
    private final boolean filtered;
    private final Object equalValue;
    private final int limit;

    Query(FirebaseDatabase database, List<String> path, List<String> orderChild, boolean filtered, Object equalValue, int limit) {
        this.database = database;
        this.path = path;
        this.orderChild = orderChild;
        this.filtered = filtered;
        this.equalValue = equalValue;
        this.limit = limit;
    }

    public Query orderByChild(String childPath) {
        return new Query(database, path, FirebaseDatabase.split(new ArrayList<>(), childPath), filtered, equalValue, limit);
    }

    public Query orderByKey() {
        return new Query(database, path, null, filtered, equalValue, limit);
    }

    public Query equalTo(String value) {
        return new Query(database, path, orderChild, true, value, limit);
    }

    public Query limitToLast(int limit) {
        return new Query(database, path, orderChild, filtered, equalValue, limit);
    }

    public void addListenerForSingleValueEvent(ValueEventListener listener) {
        database.listen(this, listener, false);
    }

    public ValueEventListener addValueEventListener(ValueEventListener listener) {
        database.listen(this, listener, true);
        return listener;
    }

    public void removeEventListener(ValueEventListener listener) {
        database.unlisten(listener);
    }

    String key() {
        return path.isEmpty() ? null : path.get(path.size() - 1);
    }

    /** The data this query sees now: the node, or its children in order, filtered and limited. */
    @SuppressWarnings("unchecked")
    Object view() {
        Object node = database.read(path);
        if (!(node instanceof Map) || (orderChild == null && !filtered && limit == 0)) return node;
        List<Map.Entry<String, Object>> children = new ArrayList<>();
        for (Map.Entry<String, Object> child : ((Map<String, Object>) node).entrySet()) {
            if (!filtered || Objects.equals(orderValue(child), equalValue)) children.add(child);
        }
        Comparator<Map.Entry<String, Object>> byKey = (a, b) -> FirebaseDatabase.KEY_ORDER.compare(a.getKey(), b.getKey());
        children.sort(orderChild == null ? byKey
                : ((Comparator<Map.Entry<String, Object>>) (a, b) -> compareValues(orderValue(a), orderValue(b))).thenComparing(byKey));
        if (limit > 0 && children.size() > limit) children = children.subList(children.size() - limit, children.size());
        Map<String, Object> result = new LinkedHashMap<>();
        for (Map.Entry<String, Object> child : children) result.put(child.getKey(), child.getValue());
        return result.isEmpty() ? null : result;
    }

    private Object orderValue(Map.Entry<String, Object> child) {
        if (orderChild == null) return child.getKey();
        Object value = child.getValue();
        for (String key : orderChild) value = value instanceof Map ? ((Map<?, ?>) value).get(key) : null;
        return value;
    }

    /** null, then false, true, then numbers, then text, then nodes with children. */
    private static int compareValues(Object a, Object b) {
        int rank = Integer.compare(rank(a), rank(b));
        if (rank != 0) return rank;
        if (a instanceof Number) return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        if (a instanceof String) return ((String) a).compareTo((String) b);
        return 0;
    }

    private static int rank(Object value) {
        if (value == null) return 0;
        if (value instanceof Boolean) return (Boolean) value ? 2 : 1;
        if (value instanceof Number) return 3;
        if (value instanceof String) return 4;
        return 5;
    }
}
