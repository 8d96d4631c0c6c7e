// Stand-in for Firebase Storage's UploadTask: putFile hands out a completed Task of its TaskSnapshot.
package com.google.firebase.storage;

public class UploadTask {
	private UploadTask() {
	}

	public static class TaskSnapshot {
		TaskSnapshot() {
		}
	}
}
