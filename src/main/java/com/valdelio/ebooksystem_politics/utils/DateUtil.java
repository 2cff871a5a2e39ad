/*
 * Date helpers that shift a date by whole days and format today's date as a year-month-day string.
 */
package com.valdelio.ebooksystem_politics.utils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class DateUtil {
	public static Date getDateWithOffsetDay(Date date, int offset) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(date);
		// The lenient Calendar rolls overflow into the next month: for example, Jan 30 plus 5
		// becomes Feb 4.
		calendar.set(Calendar.DAY_OF_MONTH, calendar.get(Calendar.DAY_OF_MONTH) + offset);
		return calendar.getTime();
	}

	public static String getYearMonthDay() {
		SimpleDateFormat formatter = new SimpleDateFormat(
				"yyyy-MM-dd", Locale.CHINA);
		return formatter.format(new Date());
	}
}
