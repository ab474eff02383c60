package com.galranix.auvilink.add;

import static org.robolectric.Shadows.shadowOf;

import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.galranix.auvilink.activity.MipcaActivityCapture;
import com.galranix.auvilink.testing.AppDriver;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.robolectric.shadows.ShadowCamera;

/**
 * The phone's back camera as the QR screen (MipcaActivityCapture) opens it, through Robolectric's
 * ShadowCamera: show(text) lets the screen's preview surface appear (Robolectric creates none), so
 * the screen opens the camera, and hands its preview callback a frame with a QR code of text. Used
 * by the add tests and by the start command's "qr" action.
 */
public final class QrCamera {

    private QrCamera() {
    }

    /** On the QR screen: the camera's next preview frame shows a QR code of text. */
    public static void show(String text) throws Exception {
        if (Camera.getNumberOfCameras() == 0) {
            Camera.CameraInfo back = new Camera.CameraInfo();
            back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
            ShadowCamera.addCameraInfo(0, back);
        }
        if (camera() == null) {
            SurfaceView preview = (SurfaceView) AppDriver.require("preview_view");
            for (SurfaceHolder.Callback cb : shadowOf(preview).getFakeSurfaceHolder().getCallbacks()) {
                cb.surfaceCreated(preview.getHolder());
            }
        }
        if (!AppDriver.waitFor(() -> camera() != null && shadowOf(camera()).isPreviewing(), 2000)) {
            throw new IllegalStateException("the QR screen's camera does not preview");
        }
        Camera.Size size = camera().getParameters().getPreviewSize();
        shadowOf(camera()).invokePreviewCallback(frame(text, size.width, size.height));
    }

    /** The camera the QR screen holds open, or null. */
    private static Camera camera() {
        try {
            java.lang.reflect.Field f = MipcaActivityCapture.class.getDeclaredField("camera");
            f.setAccessible(true);
            for (android.app.Activity a : AppDriver.screens()) {
                if (a instanceof MipcaActivityCapture) {
                    return (Camera) f.get(a);
                }
            }
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        return null;
    }

    /** An NV21 preview frame: a QR code of text, black on white, in the middle. */
    private static byte[] frame(String text, int width, int height) throws Exception {
        int side = Math.min(width, height) * 3 / 4;
        BitMatrix m = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, side, side);
        byte[] yuv = new byte[width * height * 3 / 2];
        java.util.Arrays.fill(yuv, (byte) 0xff);
        int left = (width - m.getWidth()) / 2;
        int top = (height - m.getHeight()) / 2;
        for (int y = 0; y < m.getHeight(); y++) {
            for (int x = 0; x < m.getWidth(); x++) {
                if (m.get(x, y)) {
                    yuv[(top + y) * width + left + x] = 0;
                }
            }
        }
        return yuv;
    }
}
