/*
 * Bitmap helpers for the UI: capturing the activity's window, blurring the part of a capture that
 * lies under a view to use as that view's background, and converting an I420 frame to ARGB.
 */
package com.galranix.auvilink.utils;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;

public class BitMapUtils {

	/**
	 * What the activity's window shows now, or null while it has no size.
	 */
	public static Bitmap getNowBitmap(Activity activity) {
		View view = activity.getWindow().getDecorView();
		if (view.getWidth() <= 0 || view.getHeight() <= 0) {
			return null;
		}
		// Drawing the decor view onto a canvas over a new bitmap captures what it would show on
		// screen.
		Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		return bitmap;
	}

	/**
	 * Blurs the part of bkg under target (scaled down 8 times, box blur) and sets it as target's
	 * background.
	 */
	public static void blur(Context context, Bitmap bkg, View target) {
		if (bkg == null || target.getWidth() <= 0 || target.getHeight() <= 0) {
			return;
		}
		int scale = 8;
		int w = Math.max(1, target.getWidth() / scale);
		int h = Math.max(1, target.getHeight() / scale);
		Bitmap small = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(small);
		// The translate and scale together map the target's area of bkg onto the small bitmap; a
		// target at left 80, top 160 shifts the drawing by -10 and -20 small pixels.
		canvas.translate(-target.getLeft() / (float) scale, -target.getTop() / (float) scale);
		canvas.scale(1f / scale, 1f / scale);
		canvas.drawBitmap(bkg, 0, 0, null);
		int[] in = new int[w * h];
		int[] out = new int[w * h];
		small.getPixels(in, 0, w, 0, 0, w, h);
		// A radius of 2 averages a 5x5 box per pixel. Samples past an edge are clamped to the
		// border, so n is always 25.
		int r = 2;
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				int a = 0, red = 0, green = 0, blue = 0, n = 0;
				for (int dy = -r; dy <= r; dy++) {
					for (int dx = -r; dx <= r; dx++) {
						int xx = Math.min(w - 1, Math.max(0, x + dx));
						int yy = Math.min(h - 1, Math.max(0, y + dy));
						int c = in[yy * w + xx];
						a += c >>> 24;
						red += (c >> 16) & 0xff;
						green += (c >> 8) & 0xff;
						blue += c & 0xff;
						n++;
					}
				}
				// Each channel, alpha included, is averaged on its own and packed back as ARGB.
				out[y * w + x] = (a / n) << 24 | (red / n) << 16 | (green / n) << 8 | (blue / n);
			}
		}
		small.setPixels(out, 0, w, 0, 0, w, h);
		target.setBackground(new BitmapDrawable(context.getResources(), small));
	}

	/**
	 * An I420 frame (Y, then U at w*h, V at w*h*5/4) as an ARGB_8888 bitmap; rgb is the caller's
	 * scratch array of at least w*h ints.
	 */
	public static Bitmap createMyBitmap(int[] rgb, byte[] yuv, int width, int height) {
		int frameSize = width * height;
		// A missing or too small scratch array is replaced with a new one, so in that case the
		// caller's array is not written.
		if (rgb == null || rgb.length < frameSize) {
			rgb = new int[frameSize];
		}
		// The U and V planes each hold a quarter of the Y size; a 640x480 frame puts U at 307200
		// and V at 384000.
		int uBase = frameSize;
		int vBase = frameSize + frameSize / 4;
		for (int j = 0; j < height; j++) {
			for (int i = 0; i < width; i++) {
				int y = (yuv[j * width + i] & 0xff) - 16;
				// One U and one V sample cover a 2x2 block of Y pixels.
				int c = (j / 2) * (width / 2) + i / 2;
				int u = (yuv[uBase + c] & 0xff) - 128;
				int v = (yuv[vBase + c] & 0xff) - 128;
				if (y < 0) y = 0;
				// Fixed-point arithmetic scaled by 1024, which the shift by 10 undoes.
				int r = (1192 * y + 1634 * v) >> 10;
				int g = (1192 * y - 833 * v - 400 * u) >> 10;
				int b = (1192 * y + 2066 * u) >> 10;
				r = r < 0 ? 0 : (r > 255 ? 255 : r);
				g = g < 0 ? 0 : (g > 255 ? 255 : g);
				b = b < 0 ? 0 : (b > 255 ? 255 : b);
				rgb[j * width + i] = 0xff000000 | (r << 16) | (g << 8) | b;
			}
		}
		return Bitmap.createBitmap(rgb, 0, width, width, height, Bitmap.Config.ARGB_8888);
	}
}
