// Stand-in for Play Core's Task: complete when handed out, always with its result; a listener
// runs at once.
package com.google.android.play.core.tasks;

public class Task<ResultT> {
	private final ResultT result;

	public Task(ResultT result) {
		this.result = result;
	}

	public boolean isSuccessful() {
		return true;
	}

	public ResultT getResult() {
		return result;
	}

	public Task<ResultT> addOnCompleteListener(OnCompleteListener<ResultT> listener) {
		listener.onComplete(this);
		return this;
	}
}
