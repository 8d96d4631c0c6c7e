// Stand-in for the Google Play services Task API: called with a failed Task's exception.
package com.google.android.gms.tasks;

public interface OnFailureListener {
	void onFailure(Exception e);
}
