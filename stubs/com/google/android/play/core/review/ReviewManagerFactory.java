// Stand-in for Play Core's ReviewManagerFactory: hands out the in-app review manager.
package com.google.android.play.core.review;

import android.content.Context;

public class ReviewManagerFactory {
	public static ReviewManager create(Context context) {
		return new ReviewManager();
	}
}
