// Stand-in for Firebase Realtime Database: an unchanging copy of the data at a path (or query) when it was read.
package com.google.firebase.database;

import java.util.Map;

public class DataSnapshot {
	private final String key;
	private final Object node;

	DataSnapshot(String key, Object node) {
		this.key = key;
		this.node = node;
	}

	// HashMap for objects (ArrayList for array-like ones), Long, Double, String, Boolean; null when absent.
	public Object getValue() {
		return FirebaseDatabase.toJava(node);
	}

	public String getKey() {
		return key;
	}

	public boolean exists() {
		return node != null;
	}

	public long getChildrenCount() {
		return node instanceof Map ? ((Map<?, ?>) node).size() : 0;
	}

	@Override
	public String toString() {
		return "DataSnapshot { key = " + key + ", value = " + getValue() + " }";
	}
}
