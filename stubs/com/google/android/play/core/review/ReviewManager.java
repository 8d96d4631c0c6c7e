// Stand-in for Play Core's in-app review manager: the review flow is requested and launched, and
// both complete successfully; no review card is shown, the launch is logged.
package com.google.android.play.core.review;

import android.app.Activity;
import android.util.Log;

import com.google.android.play.core.tasks.Task;

public class ReviewManager {
	ReviewManager() {
	}

	public Task<ReviewInfo> requestReviewFlow() {
		return new Task<>(new ReviewInfo());
	}

	public Task<Void> launchReviewFlow(Activity activity, ReviewInfo reviewInfo) {
		Log.i("ReviewManager", "in-app review flow launched over " + activity.getClass().getSimpleName());
		return new Task<>(null);
	}
}
