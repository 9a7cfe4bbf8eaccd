/*
 * Each call builds its own SimpleDateFormat or Calendar, so the static methods share no formatter
 * between threads. Parsing trims the input first, and a null string throws NullPointerException at
 * trim. A ParseException is rethrown as an unchecked IllegalArgumentException with the same
 * message.
 */
package cn.com.teltavio.core.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * 日期工具：解析与格式化 "yyyy-MM-dd" 和 "yyyy-MM-dd HH:mm:ss"，取日期各字段（月 1-12，时 0-23）
 */
public class DateUtil {

	public static final String DATE_FORMAT = "yyyy-MM-dd";

	public static final String FULL_DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";

	private static Date parse(String s, String pattern) {
		try {
			SimpleDateFormat format = new SimpleDateFormat(pattern);
			// Strict parsing rejects day 30 of February instead of rolling it into March.
			format.setLenient(false);
			return format.parse(s.trim());
		} catch (ParseException e) {
			throw new IllegalArgumentException(e.getMessage(), e);
		}
	}

	public static Date getFormatDate(String s) {
		return parse(s, DATE_FORMAT);
	}

	public static Date getFormatFullDate(String s) {
		return parse(s, FULL_DATE_FORMAT);
	}

	public static String formatFullDate(Date date) {
		return new SimpleDateFormat(FULL_DATE_FORMAT).format(date);
	}

	private static int get(Date date, int field) {
		Calendar c = Calendar.getInstance();
		c.setTime(date);
		return c.get(field);
	}

	public static int getYear(Date date) {
		return get(date, Calendar.YEAR);
	}

	public static int getMonth(Date date) {
		// Calendar months start at 0, so March reads 2 here and 3 after the +1.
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
