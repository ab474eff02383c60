package com.galranix.auvilink.utils;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.content.ContextCompat;

public class CheckPermissionUtils {

	/**
	 * True when the app may record from the microphone.
	 */
	public static boolean isHasAudioRecordPermission(Context context) {
		return ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO)
				== PackageManager.PERMISSION_GRANTED;
	}
}
