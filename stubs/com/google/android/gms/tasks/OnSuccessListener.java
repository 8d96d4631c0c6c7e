// Stand-in for the Google Play services Task API: called with a successful Task's result.
package com.google.android.gms.tasks;

public interface OnSuccessListener<TResult> {
	void onSuccess(TResult result);
}
