package com.fentavik.grocery.ui;

import android.text.TextUtils;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Parsing and formatting of the values the models keep as text. Dates are stored the way SQLite's
 * datetime('now') writes them: "yyyy-MM-dd HH:mm:ss" in UTC.
 */
public class FormatHelper {

	public static final String DB_DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";

	private static SimpleDateFormat dbFormat(String pattern) {
		SimpleDateFormat f = new SimpleDateFormat(pattern, Locale.US);
		f.setTimeZone(TimeZone.getTimeZone("UTC"));
		return f;
	}

	public static String formatDbDate() {
		return formatDbDate(new Date());
	}

	public static String formatDbDate(Date date) {
		return dbFormat(DB_DATE_FORMAT).format(date);
	}

	/**
	 * A full date-time or a date alone ("2026-12-24"); null when the text is neither.
	 */
	public static Date parseDbDate(String value) {
		if (TextUtils.isEmpty(value)) {
			return null;
		}
		try {
			return dbFormat(DB_DATE_FORMAT).parse(value);
		} catch (ParseException e) {
			try {
				return dbFormat("yyyy-MM-dd").parse(value);
			} catch (ParseException e2) {
				return null;
			}
		}
	}

	public static String formatDate(Date date) {
		return date == null ? "" : DateFormat.getDateInstance(DateFormat.SHORT).format(date);
	}

	public static String formatTime(Date date) {
		return date == null ? "" : DateFormat.getTimeInstance(DateFormat.SHORT).format(date);
	}

	public static String formatDateTime(Date date) {
		return date == null ? "" : DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(date);
	}

	public static boolean isNull(String value) {
		return TextUtils.isEmpty(value);
	}

	public static boolean isFloat(String value) {
		if (isNull(value)) {
			return false;
		}
		try {
			Float.parseFloat(value.trim().replace(',', '.'));
			return true;
		} catch (NumberFormatException e) {
			return false;
		}
	}

	/**
	 * 0 for empty or unreadable text. A decimal comma is read as a point.
	 */
	public static float parseFloat(String value) {
		return isFloat(value) ? Float.parseFloat(value.trim().replace(',', '.')) : 0f;
	}

	/**
	 * 0 for empty or unreadable text; "2.0" reads as 2.
	 */
	public static long parseLong(String value) {
		if (isNull(value)) {
			return 0;
		}
		try {
			return Long.parseLong(value.trim());
		} catch (NumberFormatException e) {
			return (long) parseFloat(value);
		}
	}

	/**
	 * Rounds to a multiple of precision: round(2.3456f, 0.01f) is 2.35.
	 */
	public static float round(float value, float precision) {
		// divided by the whole steps per unit, so that a float precision's error does not show
		return (float) (Math.round(value / (double) precision) / (double) Math.round(1 / (double) precision));
	}

	public static float roundMoney(float value) {
		return round(value, 0.01f);
	}

	/**
	 * A number without a trailing ".0": 2 for 2.0, 1.5 for 1.5.
	 */
	public static String formatFloat(float value) {
		float r = round(value, 0.001f);
		if (r == (long) r) {
			return String.valueOf((long) r);
		}
		return String.valueOf(r);
	}

	public static String formatMoney(float value) {
		return String.format(Locale.US, "%.2f", roundMoney(value));
	}

	public static String formatPercent(float value) {
		return formatFloat(value) + "%";
	}

	/**
	 * Display form of a stored value by the field's formatting ("float", "currency", "percent").
	 * Empty and non-numeric values are shown as they are.
	 */
	public static String formatAs(String formatting, String value) {
		if (!isFloat(value)) {
			return value;
		}
		float f = parseFloat(value);
		if ("currency".equals(formatting)) {
			return formatMoney(f);
		}
		if ("percent".equals(formatting)) {
			return formatPercent(f);
		}
		return formatFloat(f);
	}

	public static String getStatsString(String title, long count, float total) {
		return String.format(Locale.US, "%s (%d): %s", title, count, formatMoney(total));
	}

	public static String getSubtotalString(String title, float subtotal, String taxTitle, float taxes) {
		return String.format("%s: %s, %s: %s", title, formatMoney(subtotal), taxTitle, formatMoney(taxes));
	}
}
