package com.galranix.auvilink.utils;

import android.os.Environment;

public class SDcardUtil {

	/**
	 * True when external storage is mounted for reading and writing.
	 */
	public static boolean isHasSdcard() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}
}
