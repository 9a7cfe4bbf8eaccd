/*
 * Reads one field of a Date through a fresh Calendar in the default time zone on each call, so no
 * state is shared between calls.
 */
package cn.com.rendatix.can.util;

import java.util.Calendar;
import java.util.Date;

/**
 * Date fields in local time: month 1-12, hour 0-23.
 */
public class DateUtil {

	private static int get(Date date, int field) {
		Calendar c = Calendar.getInstance();
		c.setTime(date);
		return c.get(field);
	}

	public static int getYear(Date date) {
		return get(date, Calendar.YEAR);
	}

	public static int getMonth(Date date) {
		// Calendar.MONTH counts from 0, so March reads as 2 and the +1 makes it 3.
		return get(date, Calendar.MONTH) + 1;
	}

	public static int getDate(Date date) {
		return get(date, Calendar.DAY_OF_MONTH);
	}

	public static int getHour(Date date) {
		return get(date, Calendar.HOUR_OF_DAY);
	}

	public static int getMinute(Date date) {
		return get(date, Calendar.MINUTE);
	}

	public static int getSecond(Date date) {
		return get(date, Calendar.SECOND);
	}
}
