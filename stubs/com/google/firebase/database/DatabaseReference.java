// Stand-in for Firebase Realtime Database: a path in the tree, to read, listen to and write.
package com.google.firebase.database;

import com.google.android.gms.tasks.Task;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public class DatabaseReference extends Query {
	DatabaseReference(FirebaseDatabase db, String path) {
		super(db, path);
	}

	public DatabaseReference child(String path) {
		return new DatabaseReference(db, FirebaseDatabase.join(this.path, path));
	}

	// A child with a new unique key; keys made later sort after it.
	public DatabaseReference push() {
		return child(db.pushKey());
	}

	// Replaces the value here; null removes it.
	public Task<Void> setValue(Object value) {
		return db.write(Collections.singletonMap(path, FirebaseDatabase.normalize(value)));
	}

	// Replaces each listed child (keys may be paths below here) and keeps the others.
	public Task<Void> updateChildren(Map<String, Object> update) {
		Map<String, Object> values = new LinkedHashMap<>();
		for (Map.Entry<String, Object> e : update.entrySet()) {
			values.put(FirebaseDatabase.join(path, e.getKey()), FirebaseDatabase.normalize(e.getValue()));
		}
		return db.write(values);
	}

	public Task<Void> removeValue() {
		return setValue(null);
	}
}
