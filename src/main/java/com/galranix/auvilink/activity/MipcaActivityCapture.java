/*
 * The surface callback and onResume each open the camera once the surface exists and no camera is
 * open; onPause, surfaceDestroyed and onDestroy release it. onPreviewFrame passes at most one
 * frame at a time to a single-thread executor that runs decode, and the result is posted back to
 * the main looper. There onDecoded returns the text, may open AddDeviceNormalActivity, and
 * finishes. The decoding and done flags, shared by these steps, stop overlapping decodes and any
 * result after the first.
 */
package com.galranix.auvilink.activity;

import android.content.Intent;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import com.galranix.auvilink.utils.LogUtils;
import com.galranix.auvilink.utils.ToastUtils;
import com.galranix.auvilink.vscam.R;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.util.EnumMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Reads a QR code from the camera preview. The text is returned as the result (extra "result");
 * when nobody waits for a result, AddDeviceNormalActivity is opened with it as the UID.
 */
public class MipcaActivityCapture extends BaseActivity implements SurfaceHolder.Callback, Camera.PreviewCallback {

    private SurfaceView preview_view;
    private Camera camera;
    /**
     * Lets onResume reopen the camera, since onPause releases it while the surface may still
     * exist.
     */
    private boolean hasSurface;
    /**
     * Set when a frame is queued and cleared only in the post back to the main thread.
     */
    private volatile boolean decoding;
    /**
     * Once set, later frames and any decode still in flight are ignored, so at most one result is
     * delivered.
     */
    private boolean done;
    private ExecutorService decoder;
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    @Override
    public void setContentLayout() {
        setContentView(R.layout.activity_capture);
    }

    @Override
    public void dealLogicBeforeInitView() {
        decoder = Executors.newSingleThreadExecutor();
    }

    @Override
    public void initView() {
        initHeader(1, getResources().getString(R.string.add_qr_code), 0);
        preview_view = (SurfaceView) findViewById(R.id.preview_view);
        preview_view.getHolder().addCallback(this);
    }

    @Override
    public void dealLogicAfterInitView() {

    }

    @Override
    public void onClickEvent(View view) {
        if (view.getId() == R.id.common_header_left) {
            finish();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (hasSurface && camera == null) {
            openCamera(preview_view.getHolder());
        }
    }

    @Override
    protected void onPause() {
        closeCamera();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        closeCamera();
        // shutdownNow drops a queued decode; one that still finishes only posts to the handler,
        // where isFinishing stops it.
        decoder.shutdownNow();
        super.onDestroy();
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        hasSurface = true;
        if (camera == null) {
            openCamera(holder);
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        hasSurface = false;
        closeCamera();
    }

    private void openCamera(SurfaceHolder holder) {
        try {
            // Camera.open() returns null when there is no back-facing camera, and that takes the
            // same failure path as an exception.
            camera = Camera.open();
            if (camera == null) {
                throw new RuntimeException("no back camera");
            }
            camera.setPreviewDisplay(holder);
            // Rotates only the on-screen preview; the frames given to onPreviewFrame keep the
            // sensor's orientation.
            camera.setDisplayOrientation(90);
            camera.setPreviewCallback(this);
            camera.startPreview();
        } catch (Exception e) {
            LogUtils.e("MipcaActivityCapture", "camera: " + e);
            closeCamera();
            ToastUtils.show(getApplicationContext(), getResources().getString(R.string.add_camera_open_failed));
            finish();
        }
    }

    private void closeCamera() {
        if (camera != null) {
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    /**
     * One frame is decoded at a time, off the UI thread; frames that come meanwhile are skipped.
     */
    @Override
    public void onPreviewFrame(final byte[] data, Camera cam) {
        if (decoding || done || data == null) {
            return;
        }
        Camera.Size size = cam.getParameters().getPreviewSize();
        final int width = size.width;
        final int height = size.height;
        // The luminance plane of an NV21 frame is its first width * height bytes, 307200 for
        // 640x480, so shorter buffers are skipped.
        if (data.length < width * height) {
            return;
        }
        decoding = true;
        decoder.execute(new Runnable() {
            @Override
            public void run() {
                final String text = decode(data, width, height);
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        decoding = false;
                        if (text != null && !done && !isFinishing()) {
                            onDecoded(text);
                        }
                    }
                });
            }
        });
    }

    /** The preview's Y plane (NV21) as luminance; null when no QR code is found. */
    static String decode(byte[] yuv, int width, int height) {
        PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(yuv, width, height, 0, 0, width,
                height, false);
        Map<DecodeHintType, Object> hints = new EnumMap<DecodeHintType, Object>(DecodeHintType.class);
        hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
        try {
            // TRY_HARDER spends more time per frame; a frame with no readable code throws
            // ReaderException and yields null, so a later frame is tried.
            return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(source)), hints).getText();
        } catch (ReaderException e) {
            return null;
        }
    }

    private void onDecoded(String text) {
        // done is set and the camera closed first, so no further frame starts a decode while the
        // result is returned.
        done = true;
        closeCamera();
        String result = text.trim();
        LogUtils.d("MipcaActivityCapture", "scanned: " + result);
        Intent data = new Intent();
        data.putExtra("result", result);
        setResult(RESULT_OK, data);
        // getCallingActivity is null when the screen was opened with startActivity rather than
        // startActivityForResult, so the text goes to the add screen as its UID.
        if (getCallingActivity() == null) {
            Intent intent = new Intent(this, AddDeviceNormalActivity.class);
            intent.putExtra("deviceUid", result);
            startActivity(intent);
        }
        finish();
    }
}
