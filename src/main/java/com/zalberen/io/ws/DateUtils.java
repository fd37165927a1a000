package com.zalberen.io.ws;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads the web service's dates, which come as "/Date(1400000000000)/": milliseconds since the
 * epoch, possibly negative and possibly followed by a zone offset such as "+0200" that does not
 * change the instant. Text in any other form counts as no date.
 */
public class DateUtils {

	private static final Pattern sWebServiceDate = Pattern.compile("Date\\((-?\\d+)");

	/**
	 * Milliseconds since the epoch, or 0 when the text holds no web-service date.
	 */
	public static long getUnixTimeFromWebServiceDate(String date) {
		final Matcher matcher = sWebServiceDate.matcher(date);
		return matcher.find() ? Long.parseLong(matcher.group(1)) : 0;
	}

	/**
	 * The date, or null when the text holds no web-service date.
	 */
	public static Date convertWebServiceDate(String date) {
		final Matcher matcher = sWebServiceDate.matcher(date);
		return matcher.find() ? new Date(Long.parseLong(matcher.group(1))) : null;
	}

	/**
	 * The date as the profile shows it, e.g. "Mar. 15 1990", in the given zone; null when the text
	 * holds no web-service date.
	 */
	public static String formatWebServiceDate(String date, TimeZone timeZone) {
		return format(date, "MMM. dd yyyy", Locale.getDefault(), timeZone);
	}

	/**
	 * The date as "yyyy-MM-dd" in the given zone, the form the date picker takes; null when the
	 * text holds no web-service date.
	 */
	public static String getBirthDate(String date, TimeZone timeZone) {
		return format(date, "yyyy-MM-dd", Locale.US, timeZone);
	}

	private static String format(String date, String pattern, Locale locale, TimeZone timeZone) {
		final Date parsed = convertWebServiceDate(date);
		if (parsed == null) {
			return null;
		}
		final SimpleDateFormat sdf = new SimpleDateFormat(pattern, locale);
		sdf.setTimeZone(timeZone);
		return sdf.format(parsed);
	}
}
