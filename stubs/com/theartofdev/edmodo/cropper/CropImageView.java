// Stand-in for the image cropper library's CropImageView (library not served): only its option
// enums are used, by the crop request.
package com.theartofdev.edmodo.cropper;

public class CropImageView {
	private CropImageView() {
	}

	public enum RequestSizeOptions {
		RESIZE_INSIDE
	}

	public enum Guidelines {
		ON
	}
}
