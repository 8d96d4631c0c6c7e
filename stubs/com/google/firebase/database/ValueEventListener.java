// Stand-in for Firebase Realtime Database: told the value at a path (or query) now and, when lasting, on each change.
package com.google.firebase.database;

public interface ValueEventListener {
	void onDataChange(DataSnapshot snapshot);

	void onCancelled(DatabaseError error);
}
