/*
 * Formats durations in seconds as minute:second or hour:minute:second text, with or without a
 * sign, parses a date-time string into epoch milliseconds, and cuts the month-day part out of a
 * date string. The methods are independent of each other, except that secToTime relies on
 * unitFormat for its two-digit padding.
 */
package com.galranix.auvilink.utils;

import android.text.TextUtils;

import java.text.SimpleDateFormat;
import java.util.Date;

public class DateUtils {
	public static String stringToTime(String number) {
		if (number == null) {
			return null;
		}
		// Non-numeric text throws NumberFormatException; minutes are not capped, so 125 gives
		// 02:05 and 6000 gives 100:00.
		int na = Integer.valueOf(number);
		int m = na / 60;
		int s = na % 60;
		String mm;
		String ss;

		if (m < 10) {
			mm = "0" + m;
		} else {
			mm = m + "";
		}

		if (s < 10) {
			ss = "0" + s;
		} else {
			ss = s + "";
		}

		return mm + ":" + ss;
	}

	/**
	 * 将秒数转换成带正负号的 分:秒 格式
	 * 
	 * @param second
	 * @return
	 */
	public static String secondToTimeString(long second) {
		// Java division truncates toward zero, so -65 gives m = -1 and s = -5, which the negative
		// branch flips to -01:05; 65 gives +01:05.
		long m = second / 60;
		long s = second % 60;
		String mm, ss;
		if (second >= 0) {

			if (m < 10) {
				mm = "+0" + m;
			} else {
				mm = "+" + m;
			}

			if (s < 10) {
				ss = "0" + s;
			} else {
				ss = s + "";
			}
		} else {

			if (-m < 10) {
				mm = "-0" + -m;
			} else {
				mm = "-" + -m;
			}

			if (-s < 10) {
				ss = "0" + -s;
			} else {
				ss = -s + "";
			}
		}

		return mm + ":" + ss;

	}

	/**
	 * 将 yyyy-MM-dd HH:mm:ss 格式的字符串转为时间戳(毫秒)
	 * 
	 * @param date
	 * @return
	 */
	public static long string2Timestamp(String date) {
		long time = 0;
		try {
			if (date != null) {
				// The text is read in the device's default time zone; null or unparseable input
				// leaves the result at 0.
				SimpleDateFormat format = new SimpleDateFormat(
						"yyyy-MM-dd HH:mm:ss");
				Date date2 = format.parse(date);
				time = date2.getTime();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return time;
	}
	
	
	public static String getMMDDData(String data){
		String time=null;
		if(!TextUtils.isEmpty(data)){
			// Only the part before the first space is used; it is split on dashes and its second
			// and third fields are joined, so fewer than three fields throws
			// ArrayIndexOutOfBoundsException.
			String[] str=data.split(" ");
			if(str.length>0){
				String[] hsm=str[0].split("-");
				time=hsm[1]+"-"+hsm[2];
			}
		}
		
		return time;
	}

	 /**
     * sec to hh:mm:ss
     *
     * @param totalTime
     * @return
     */
    public static String secToTime(int totalTime) {
        String timeStr = null;
        int hour = 0;
        int minute = 0;
        int second = 0;
        if (totalTime <= 0) {
            return "00:00";
        } else {
            // Under an hour, 125 gives 02:05; from an hour up, 3725 is 62 minutes, hence hour 1,
            // minute 2, second 5 and 01:02:05.
            minute = totalTime / 60;
            if (minute < 60) {
                second = totalTime % 60;
                timeStr = unitFormat(minute) + ":" + unitFormat(second);
            } else {
                hour = minute / 60;
                // Beyond 99 hours, that is from 360000 seconds on, no time is formatted.
                if (hour > 99)
                    return "";
                minute = minute % 60;
                second = totalTime - hour * 3600 - minute * 60;
                timeStr = unitFormat(hour) + ":" + unitFormat(minute) + ":" + unitFormat(second);
            }
        }
        return timeStr;
    }

    public static String unitFormat(int i) {
        String retStr = null;
        // Only 0 to 9 get a leading zero; negative numbers are returned as they are.
        if (i >= 0 && i < 10)
            retStr = "0" + Integer.toString(i);
        else
            retStr = "" + i;
        return retStr;
    }

}
