package com.galranix.auvilink.utils;

/**
 * Parts of a "yyyy-MM-dd HH:mm:ss" date time: index 0 to 2 give year, month (1-based) and day,
 * 3 to 5 give hour, minute and second.
 */
public class DateUtil {

	public static int getDateDetail(String dateTime, int index) {
		String[] parts = dateTime.trim().split("[- :]+");
		if (index < 0 || index >= parts.length) {
			return 0;
		}
		return Integer.parseInt(parts[index]);
	}
}
