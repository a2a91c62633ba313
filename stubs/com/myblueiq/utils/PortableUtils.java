package com.myblueiq.utils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * Stand-in for the missing com.myblueiq library: time conversions in the JVM's default time zone.
 */
public class PortableUtils
{
	public static String convertUnixTimeToString(long milliseconds)
	{
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date(milliseconds));
	}

	public static Calendar getCalendarInstanceFromMilliseconds(long milliseconds)
	{
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(milliseconds);
		return calendar;
	}
}
