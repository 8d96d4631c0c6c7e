package com.mivivel.util.caloriediary;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.io.IOException;

/**
 * Barcode scanner. It reads the camera's preview frames until one holds a barcode, then returns
 * RESULT_OK with the code as the result's data Uri. Back, or a camera that cannot be opened,
 * returns RESULT_CANCELED.
 */
public class ProCameraActivity extends Activity implements Camera.PreviewCallback, SurfaceHolder.Callback {

    // Apart from every other request code the app's onActivityResult handles.
    public static final int PRO_CAMERA = 300;
    private static final String TAG = "Corona";
    private final MultiFormatReader reader = new MultiFormatReader();
    private Camera camera;
    private SurfaceHolder holder;
    private int width, height;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SurfaceView view = new SurfaceView(this);
        view.getHolder().addCallback(this);
        setContentView(view);
    }

    @Override
    protected void onResume() {
        super.onResume();
        try {
            camera = Camera.open();
            Camera.Size size = camera.getParameters().getPreviewSize();
            width = size.width;
            height = size.height;
            if (holder != null) camera.setPreviewDisplay(holder);
            camera.setOneShotPreviewCallback(this);
            camera.startPreview();
        } catch (Exception e) {
            Log.e(TAG, "camera not available", e);
            releaseCamera();
            finish();
        }
    }

    /**
     * Decodes one NV21 frame. A frame without a barcode asks for the next one.
     */
    @Override
    public void onPreviewFrame(byte[] data, Camera cam) {
        if (camera == null) return;
        try {
            Result result = reader.decode(new BinaryBitmap(new HybridBinarizer(
                    new PlanarYUVLuminanceSource(data, width, height, 0, 0, width, height, false))));
            setResult(RESULT_OK, new Intent().setData(Uri.parse(result.getText())));
            finish();
        } catch (ReaderException e) {
            camera.setOneShotPreviewCallback(this);
        } finally {
            reader.reset();
        }
    }

    @Override
    protected void onPause() {
        releaseCamera();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        releaseCamera();
        super.onDestroy();
    }

    private void releaseCamera() {
        if (camera != null) {
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    // The preview surface may come after startPreview; the camera takes it then.
    @Override
    public void surfaceCreated(SurfaceHolder h) {
        holder = h;
        try {
            if (camera != null) camera.setPreviewDisplay(h);
        } catch (IOException e) {
            Log.e(TAG, "preview display", e);
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder h, int format, int w, int hgt) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder h) {
        holder = null;
    }
}
