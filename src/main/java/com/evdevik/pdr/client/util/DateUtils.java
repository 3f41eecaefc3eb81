package com.evdevik.pdr.client.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;

public class DateUtils {

	/**
	 * Parses date with pattern and returns Unix time in seconds.
	 */
	public static long getTimeStampFromDate(String date, String pattern) throws ParseException {
		return new SimpleDateFormat(pattern).parse(date).getTime() / 1000;
	}

}
