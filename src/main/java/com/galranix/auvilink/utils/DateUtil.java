package com.galranix.auvilink.utils;

/**
 * Parts of a "yyyy-MM-dd HH:mm:ss" date time, or of an event's create_time "yyyyMMddHHmmss":
 * index 0 to 2 give year, month (1-based) and day, 3 to 5 give hour, minute and second.
 */
public class DateUtil {

	public static int getDateDetail(String dateTime, int index) {
		String s = dateTime.trim();
		if (s.matches("\\d{14}")) {
			s = s.substring(0, 4) + "-" + s.substring(4, 6) + "-" + s.substring(6, 8) + " "
					+ s.substring(8, 10) + ":" + s.substring(10, 12) + ":" + s.substring(12, 14);
		}
		String[] parts = s.split("[- :]+");
		if (index < 0 || index >= parts.length) {
			return 0;
		}
		return Integer.parseInt(parts[index]);
	}
}
