// Stand-in for Firebase Storage's FileDownloadTask: getFile hands out a completed Task of its TaskSnapshot.
package com.google.firebase.storage;

public class FileDownloadTask {
	private FileDownloadTask() {
	}

	public static class TaskSnapshot {
		TaskSnapshot() {
		}
	}
}
