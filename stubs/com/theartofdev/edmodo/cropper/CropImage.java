// Stand-in for the image cropper library's CropImage (library not served): builds the request
// that starts CropImageActivity and reads the result it returns.
package com.theartofdev.edmodo.cropper;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

public final class CropImage {
	public static final int PICK_IMAGE_CHOOSER_REQUEST_CODE = 200;
	public static final int CROP_IMAGE_ACTIVITY_REQUEST_CODE = 203;
	public static final int CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE = 204;

	static final String EXTRA_SOURCE = "CROP_IMAGE_EXTRA_SOURCE";
	static final String EXTRA_OUTPUT = "CROP_IMAGE_EXTRA_OUTPUT";
	static final String EXTRA_QUALITY = "CROP_IMAGE_EXTRA_QUALITY";
	static final String EXTRA_WIDTH = "CROP_IMAGE_EXTRA_WIDTH";
	static final String EXTRA_HEIGHT = "CROP_IMAGE_EXTRA_HEIGHT";
	static final String EXTRA_ERROR = "CROP_IMAGE_EXTRA_ERROR";

	private CropImage() {
	}

	/** A request with no source image: the crop activity lets the user pick one first. */
	public static ActivityBuilder activity() {
		return new ActivityBuilder(null);
	}

	public static ActivityBuilder activity(Uri uri) {
		return new ActivityBuilder(uri);
	}

	public static Uri getPickImageResultUri(Context context, Intent data) {
		return data == null ? null : data.getData();
	}

	public static ActivityResult getActivityResult(Intent data) {
		if (data == null) return null;
		return new ActivityResult((Uri) data.getParcelableExtra(EXTRA_OUTPUT), (Exception) data.getSerializableExtra(EXTRA_ERROR));
	}

	public static final class ActivityBuilder {
		private final Bundle extras = new Bundle();

		private ActivityBuilder(Uri source) {
			extras.putParcelable(EXTRA_SOURCE, source);
		}

		/** The crop runs without a screen, so there is no menu button to title. */
		public ActivityBuilder setCropMenuCropButtonTitle(CharSequence title) {
			return this;
		}

		public ActivityBuilder setOutputUri(Uri outputUri) {
			extras.putParcelable(EXTRA_OUTPUT, outputUri);
			return this;
		}

		public ActivityBuilder setOutputCompressQuality(int quality) {
			extras.putInt(EXTRA_QUALITY, quality);
			return this;
		}

		/** RESIZE_INSIDE, the only option: scaled down, keeping its proportions, to fit the size. */
		public ActivityBuilder setRequestedSize(int width, int height, CropImageView.RequestSizeOptions options) {
			extras.putInt(EXTRA_WIDTH, width);
			extras.putInt(EXTRA_HEIGHT, height);
			return this;
		}

		/** No screen, so no guidelines to draw. */
		public ActivityBuilder setGuidelines(CropImageView.Guidelines guidelines) {
			return this;
		}

		public Intent getIntent(Context context) {
			return new Intent(context, CropImageActivity.class).putExtras(extras);
		}

		public void start(Activity activity) {
			activity.startActivityForResult(getIntent(activity), CROP_IMAGE_ACTIVITY_REQUEST_CODE);
		}
	}

	public static final class ActivityResult {
		private final Uri uri;
		private final Exception error;

		ActivityResult(Uri uri, Exception error) {
			this.uri = uri;
			this.error = error;
		}

		public Uri getUri() {
			return uri;
		}

		public Exception getError() {
			return error;
		}
	}
}
