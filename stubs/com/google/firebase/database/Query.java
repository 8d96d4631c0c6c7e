// Stand-in for Firebase Realtime Database: a read of one path, with an optional order, equalTo filter and limit.
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class Query {
	final FirebaseDatabase db;
	final String path;
	String orderBy; // child path to order by; null orders by key
	boolean filtered;
	Object equalValue;
	int limit; // 0: no limit
	boolean limitLast;

	Query(FirebaseDatabase db, String path) {
		this.db = db;
		this.path = path;
	}

	private Query copy() {
		Query q = new Query(db, path);
		q.orderBy = orderBy;
		q.filtered = filtered;
		q.equalValue = equalValue;
		q.limit = limit;
		q.limitLast = limitLast;
		return q;
	}

	public Query orderByChild(String child) {
		Query q = copy();
		q.orderBy = FirebaseDatabase.normalizePath(child);
		return q;
	}

	public Query equalTo(String value) {
		Query q = copy();
		q.filtered = true;
		q.equalValue = value;
		return q;
	}

	public Query limitToFirst(int n) {
		Query q = copy();
		q.limit = n;
		q.limitLast = false;
		return q;
	}

	public Query limitToLast(int n) {
		Query q = copy();
		q.limit = n;
		q.limitLast = true;
		return q;
	}

	public void addListenerForSingleValueEvent(final ValueEventListener listener) {
		final DataSnapshot snapshot = new DataSnapshot(key(), db.read(this));
		FirebaseDatabase.post(() -> listener.onDataChange(snapshot));
	}

	public ValueEventListener addValueEventListener(ValueEventListener listener) {
		db.register(this, listener, null);
		return listener;
	}

	public ChildEventListener addChildEventListener(ChildEventListener listener) {
		db.register(this, null, listener);
		return listener;
	}

	// Removes the listener where it was added with this same path and query.
	public void removeEventListener(ChildEventListener listener) {
		db.unregister(this, listener);
	}

	String key() {
		return path.isEmpty() ? null : path.substring(path.lastIndexOf('/') + 1);
	}

	boolean sameSpec(Query o) {
		return path.equals(o.path) && Objects.equals(orderBy, o.orderBy) && filtered == o.filtered
				&& Objects.equals(equalValue, o.equalValue) && limit == o.limit && limitLast == o.limitLast;
	}

	private Object orderValue(Map.Entry<String, Object> child) {
		return orderBy == null ? child.getKey() : FirebaseDatabase.get(child.getValue(), orderBy);
	}

	// The node at this path cut down to the children the query selects, in the query's order.
	@SuppressWarnings("unchecked")
	Object select(Object node) {
		if (!(node instanceof Map) || (orderBy == null && !filtered && limit == 0)) return node;
		List<Map.Entry<String, Object>> children = new ArrayList<>(((Map<String, Object>) node).entrySet());
		// children come in key order and the sort is stable, so equal values stay in key order
		if (orderBy != null) children.sort((a, b) -> FirebaseDatabase.compareValues(orderValue(a), orderValue(b)));
		if (filtered) children.removeIf(c -> FirebaseDatabase.compareValues(orderValue(c), equalValue) != 0);
		if (limit > 0 && children.size() > limit) {
			children = limitLast ? children.subList(children.size() - limit, children.size()) : children.subList(0, limit);
		}
		Map<String, Object> result = new LinkedHashMap<>();
		for (Map.Entry<String, Object> c : children) result.put(c.getKey(), c.getValue());
		return result.isEmpty() ? null : result;
	}

	@Override
	public String toString() {
		return "/" + path;
	}
}
