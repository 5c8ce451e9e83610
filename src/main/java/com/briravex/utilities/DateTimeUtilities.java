/*
 * Formats a millisecond timestamp as the date, a space and the time, each in the device's own
 * format.
 */
package com.briravex.utilities;

import android.content.Context;
import android.text.format.DateFormat;

import java.util.Date;

public class DateTimeUtilities {

	/**
	 * Date and time in the user's format.
	 */
	public static String getStringDateTime(Context context, long time) {
		Date date = new Date(time);
		return String.format("%s %s", DateFormat.getDateFormat(context).format(date), DateFormat.getTimeFormat(context).format(date));
	}
}
