// Stand-in for the Google Play services Task API: thrown by getResult() on a failed Task.
package com.google.android.gms.tasks;

public class RuntimeExecutionException extends RuntimeException {
	public RuntimeExecutionException(Throwable cause) {
		super(cause);
	}
}
