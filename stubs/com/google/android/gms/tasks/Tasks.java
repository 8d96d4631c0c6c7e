// Stand-in for the Google Play services Task API: makes completed Tasks and awaits them.
package com.google.android.gms.tasks;

import java.util.concurrent.ExecutionException;

public final class Tasks {
	private Tasks() {
	}

	public static <TResult> Task<TResult> forResult(TResult result) {
		return new Task<>(result, null);
	}

	public static <TResult> Task<TResult> forException(Exception e) {
		return new Task<>(null, e);
	}

	public static <TResult> TResult await(Task<TResult> task) throws ExecutionException, InterruptedException {
		if (!task.isSuccessful()) throw new ExecutionException(task.getException());
		return task.getResult();
	}
}
