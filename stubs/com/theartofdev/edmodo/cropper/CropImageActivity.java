// Stand-in for the image cropper library's crop activity (library not served): with no cropping
// screen, it scales the source image to fit the requested size, writes it as JPEG to the output Uri
// at the requested quality and returns at once; with no source it first asks for an image.
package com.theartofdev.edmodo.cropper;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class CropImageActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Uri source = getIntent().getParcelableExtra(CropImage.EXTRA_SOURCE);
		if (source != null) {
			crop(source);
		} else if (savedInstanceState == null) {
			Intent pick = new Intent(Intent.ACTION_GET_CONTENT).setType("image/*");
			startActivityForResult(Intent.createChooser(pick, null), CropImage.PICK_IMAGE_CHOOSER_REQUEST_CODE);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Uri picked = resultCode == RESULT_OK ? CropImage.getPickImageResultUri(this, data) : null;
		if (picked != null) {
			crop(picked);
		} else {
			setResult(RESULT_CANCELED);
			finish();
		}
	}

	private void crop(Uri source) {
		Intent request = getIntent();
		Intent result = new Intent();
		try {
			Uri output = request.getParcelableExtra(CropImage.EXTRA_OUTPUT);
			if (output == null) throw new IllegalArgumentException("No output Uri");
			Bitmap bitmap;
			try (InputStream in = isFile(source) ? new FileInputStream(source.getPath()) : getContentResolver().openInputStream(source)) {
				bitmap = BitmapFactory.decodeStream(in);
			}
			if (bitmap == null) throw new IOException("Failed to decode image: " + source);
			int width = request.getIntExtra(CropImage.EXTRA_WIDTH, 0);
			int height = request.getIntExtra(CropImage.EXTRA_HEIGHT, 0);
			// The image is only scaled down to fit and never cropped, whereas the library's
			// activity first lets the user choose a crop area on screen.
			if (width > 0 && height > 0 && (bitmap.getWidth() > width || bitmap.getHeight() > height)) {
				float scale = Math.min((float) width / bitmap.getWidth(), (float) height / bitmap.getHeight());
				bitmap = Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(bitmap.getWidth() * scale)),
						Math.max(1, Math.round(bitmap.getHeight() * scale)), true);
			}
			try (OutputStream out = isFile(output) ? new FileOutputStream(output.getPath()) : getContentResolver().openOutputStream(output, "wt")) {
				if (!bitmap.compress(Bitmap.CompressFormat.JPEG, request.getIntExtra(CropImage.EXTRA_QUALITY, 90), out)) {
					throw new IOException("Failed to write image: " + output);
				}
			}
			result.putExtra(CropImage.EXTRA_OUTPUT, output);
			setResult(RESULT_OK, result);
		} catch (Exception e) {
			result.putExtra(CropImage.EXTRA_ERROR, e);
			setResult(CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE, result);
		}
		finish();
	}

	private static boolean isFile(Uri uri) {
		return "file".equals(uri.getScheme());
	}
}
