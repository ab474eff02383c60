/*
 * Scans ActivityManager's list of running processes for one whose name is exactly the given
 * package name, and answers false when there is no list.
 */
package com.galranix.auvilink.utils;

import android.app.ActivityManager;
import android.content.Context;

import java.util.List;

public class SystemUtils {

	/**
	 * True when a process of the given package is running.
	 */
	public static boolean isAppAlive(Context context, String packageName) {
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();
		if (processes == null) {
			return false;
		}
		for (ActivityManager.RunningAppProcessInfo info : processes) {
			// The match is exact, so a process named with a ":suffix" after the package does not
			// count.
			if (packageName.equals(info.processName)) {
				return true;
			}
		}
		return false;
	}
}
