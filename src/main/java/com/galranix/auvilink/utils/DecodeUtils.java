package com.galranix.auvilink.utils;

/**
 * Conversions of decoder output.
 */
public class DecodeUtils {

	/**
	 * NV12 (Y plane, then U and V interleaved) to I420 (Y plane, U plane, V plane), w*h*3/2 bytes.
	 */
	public static byte[] YUV420SPToYUV420P(byte[] nv12, int width, int height) {
		int frameSize = width * height;
		int quarter = frameSize / 4;
		byte[] i420 = new byte[frameSize * 3 / 2];
		System.arraycopy(nv12, 0, i420, 0, frameSize);
		for (int i = 0; i < quarter; i++) {
			i420[frameSize + i] = nv12[frameSize + 2 * i];
			i420[frameSize + quarter + i] = nv12[frameSize + 2 * i + 1];
		}
		return i420;
	}
}
