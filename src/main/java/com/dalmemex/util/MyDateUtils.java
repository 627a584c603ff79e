/*
 * Formats timestamps for display relative to the current day and converts between date strings and
 * Date values. update(Context) must run before the relative formatters: it refreshes the display
 * size, the local midnight bounds for yesterday, today and tomorrow, and the date pattern read
 * from the system settings. The formatting methods then sort a date against those cached bounds
 * using one shared scratch Calendar. The ISO 8601 helpers read and write a fixed pattern with
 * milliseconds, always in UTC.
 */
package com.dalmemex.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Point;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.Display;
import android.view.WindowManager;

import com.dalmemex.R;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class MyDateUtils {
	/**
	 * Time of the last day-bounds refresh; 0 means never refreshed, which makes update recompute
	 * everything.
	 */
	private static long lastUpdateMillis = 0l;
	/**
	 * Local-midnight bounds set by updateDayBounds; they go stale after midnight until update runs
	 * again, so dates are sorted against the wrong day until then.
	 */
	private static Calendar todayStart = Calendar.getInstance();
	private static Calendar yesterdayStart = Calendar.getInstance();
	private static Calendar tomorrowStart = Calendar.getInstance();
	/**
	 * Scratch calendar reused by every classification call, so each call overwrites the value left
	 * by the previous one.
	 */
	private static Calendar targetCalendar = Calendar.getInstance();
	/**
	 * Last seen 12/24-hour system setting, kept only to tell whether it changed between calls.
	 */
	private static String timeFormatSetting = null;

	/**
	 * Pattern built from the system date setting; stays null when that setting is empty, in which
	 * case getDateString falls back to the platform numeric date.
	 */
	private static SimpleDateFormat dateFormat = null;
	private static String datePattern = null;
	private static String todayLabel = null;
	private static String yesterdayLabel = null;

	private static Point displaySize = new Point();

	/**
	 * Returns true when the labels or day bounds were rebuilt, or when the time or date format
	 * settings changed, so callers know to redraw formatted text.
	 */
	public static boolean update(Context context) {
		updateDisplaySize(context);
		// A full refresh runs on the first call (null label, zero timestamp) and whenever the last
		// refresh was not today; otherwise only the format settings are checked.
		if (yesterdayLabel == null || 0l == lastUpdateMillis
				|| !DateUtils.isToday(lastUpdateMillis)) {
			updateDayBounds(context);
			updateDateFormat(context);
			todayLabel = context.getString(R.string.today);
			yesterdayLabel = context.getString(R.string.yesterday);
			return true;
		} else {
			return updateDateFormat(context);
		}
	}

	/**
	 * Returns the shared Point itself, not a copy; on newer API levels updateDisplaySize fills it
	 * in place, so a held reference reflects later updates.
	 */
	public static Point getDisplaySize() {
		return displaySize;
	}

	public static String getEasyDateTimeString(Context context, long timestamp) {
		return getEasyDateTimeString(context, new Date(timestamp));
	}

	/**
	 * Today's dates give only the time, yesterday's give the yesterday label plus the time, and
	 * anything else (older, or tomorrow and later) gives the full date plus the time.
	 */
	public static String getEasyDateTimeString(Context context, Date date) {
		targetCalendar.setTime(date);
		String timeString = DateUtils.formatDateTime(context, date.getTime(),
				DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_CAP_AMPM
						| DateUtils.FORMAT_NO_NOON | DateUtils.FORMAT_NO_MIDNIGHT);
		// Ranges are half-open: a date exactly at tomorrowStart is not today, and one exactly at
		// todayStart is today.
		if (targetCalendar.compareTo(tomorrowStart) < 0) {
			if (targetCalendar.compareTo(todayStart) >= 0)
				return timeString;
			else if (targetCalendar.compareTo(yesterdayStart) >= 0) {
				return yesterdayLabel + " " + timeString;
			}
		}
		return getDateString(context, date) + " " + timeString;
	}

	/**
	 * Same day sorting as getEasyDateTimeString, but returns the today or yesterday label alone,
	 * with no time.
	 */
	public static String getEasyDateString(Context context, Date date) {
		targetCalendar.setTime(date);
		if (targetCalendar.compareTo(tomorrowStart) < 0) {
			if (targetCalendar.compareTo(todayStart) >= 0)
				return todayLabel;
			else if (targetCalendar.compareTo(yesterdayStart) >= 0) {
				return yesterdayLabel;
			}
		}
		return getDateString(context, date);
	}

	public static String getTimeOrDateString(Context context, long timestamp) {
		return getTimeOrDateString(context, new Date(timestamp));
	}

	/**
	 * Today yields the time only, yesterday the yesterday label, and other dates the date only.
	 */
	public static String getTimeOrDateString(Context context, Date date) {
		targetCalendar.setTime(date);
		if (targetCalendar.compareTo(tomorrowStart) < 0) {
			if (targetCalendar.compareTo(todayStart) >= 0) {
				return DateUtils.formatDateTime(context, date.getTime(),
						DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_CAP_AMPM
								| DateUtils.FORMAT_NO_NOON | DateUtils.FORMAT_NO_MIDNIGHT);
			} else if (targetCalendar.compareTo(yesterdayStart) >= 0) {
				return yesterdayLabel;
			}
		}
		return getDateString(context, date);
	}

	public static String getTimeString(Context context, long timestamp) {
		return getTimeString(context, new Date(timestamp));
	}

	public static String getTimeString(Context context, Date date) {
		targetCalendar.setTime(date);
		return DateUtils.formatDateTime(context, date.getTime(),
				DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_CAP_AMPM
						| DateUtils.FORMAT_NO_NOON | DateUtils.FORMAT_NO_MIDNIGHT);
	}

	public static String getDateString(Context context, long timestamp) {
		return getDateString(context, new Date(timestamp));
	}

	/**
	 * Uses the pattern built from the system setting when one exists, else the platform's numeric
	 * date with the year.
	 */
	public static String getDateString(Context context, Date date) {
		if (dateFormat != null) {
			return dateFormat.format(date);
		} else {
			return DateUtils.formatDateTime(context, date.getTime(),
					DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR
							| DateUtils.FORMAT_NUMERIC_DATE);
		}
	}

	/**
	 * Zeroes the time fields in the default time zone, returning a new Date at that day's local
	 * midnight.
	 */
	public static Date getDateAtMidnight(Date d) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(d);
		calendar.set(Calendar.HOUR_OF_DAY, 0);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		return calendar.getTime();
	}

	/**
	 * Before HONEYCOMB_MR2 the older width and height getters are used and the field is replaced
	 * by a new Point; later versions fill the existing Point.
	 */
	@SuppressLint("NewApi")
	private static void updateDisplaySize(Context context) {

		Display display = ((WindowManager) context
				.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB_MR2) {
			int width = display.getWidth();
			int height = display.getHeight();
			displaySize = new Point(width, height);
		} else {
			display.getSize(displaySize);
		}
	}

	/**
	 * Derives yesterday and tomorrow from today's midnight with Calendar.add, so month and year
	 * ends roll over, e.g. the first of a month minus one day gives the last day of the previous
	 * month.
	 */
	private static void updateDayBounds(Context context) {
		lastUpdateMillis = System.currentTimeMillis();

		todayStart.setTimeInMillis(lastUpdateMillis);
		todayStart.set(Calendar.HOUR_OF_DAY, 0);
		todayStart.set(Calendar.MINUTE, 0);
		todayStart.set(Calendar.SECOND, 0);
		todayStart.set(Calendar.MILLISECOND, 0);

		Date todayStartDate = todayStart.getTime();

		yesterdayStart.setTime(todayStartDate);
		yesterdayStart.add(Calendar.DAY_OF_MONTH, -1);

		tomorrowStart.setTime(todayStartDate);
		tomorrowStart.add(Calendar.DAY_OF_MONTH, 1);
	}

	/**
	 * Returns true if the 12/24-hour setting or the derived date pattern differs from the cached
	 * one. A null 12/24 setting counts as a change on every call.
	 */
	@SuppressLint("SimpleDateFormat")
	private static boolean updateDateFormat(Context context) {
		boolean changed = false;

		String timeSetting = Settings.System.getString(
				context.getContentResolver(), Settings.System.TIME_12_24);

		if (timeFormatSetting == null || timeSetting == null
				|| timeFormatSetting.compareTo(timeSetting) != 0) {
			changed = true;
			timeFormatSetting = timeSetting;
		}

		String dateSetting = Settings.System.getString(
				context.getContentResolver(), Settings.System.DATE_FORMAT);

		// An empty date setting clears the pattern; it reports a change only if a pattern was set
		// before.
		if (TextUtils.isEmpty(dateSetting)) {
			dateFormat = null;
			if (datePattern != null) {
				changed = true;
				datePattern = null;
			}
		} else {
			// Formats the last refresh time with the platform's numeric date so the user pattern's
			// separator can be made to match it.
			String defaultDateString = DateUtils.formatDateTime(context,
					lastUpdateMillis, DateUtils.FORMAT_SHOW_DATE
							| DateUtils.FORMAT_SHOW_YEAR
							| DateUtils.FORMAT_NUMERIC_DATE);

			// For example, a setting using dashes becomes one using slashes when the platform's
			// numeric date uses slashes.
			if (defaultDateString.contains("/") && dateSetting.contains("-")) {
				dateSetting = dateSetting.replace('-', '/');
			} else if (defaultDateString.contains("-")
					&& dateSetting.contains("/")) {
				dateSetting = dateSetting.replace('/', '-');
			}

			// SimpleDateFormat treats uppercase Y as week year, so it is lowered to the
			// calendar-year letter.
			if (dateSetting.contains("Y")) {
				dateSetting = dateSetting.replaceAll("Y", "y");
			}

			// R is not a SimpleDateFormat pattern letter and would make the constructor throw, so
			// it is dropped.
			if (dateSetting.contains("R")) {
				dateSetting = dateSetting.replaceAll("R", "");
			}

			if (datePattern == null || dateSetting.compareTo(datePattern) != 0) {
				changed = true;
				datePattern = dateSetting;
				dateFormat = new SimpleDateFormat(datePattern);
			}
		}

		return changed;
	}

	/**
	 * Parses a compact year-month-day-hour string and rewrites it as hour/day/full month
	 * name/year; returns an empty string if parsing fails.
	 */
	@SuppressLint("SimpleDateFormat")
	public static String changeServerTimeToAnotherFormat(String string) {
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHH");
		SimpleDateFormat newFormat = new SimpleDateFormat("HH/dd/MMMM/yyyy");
		Date d = null;
		String result = "";
		try {
			d = dateFormat.parse(string);
			result = newFormat.format(d);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Expects exactly the millisecond form ending in a literal Z, read as UTC; empty input or any
	 * other form gives null.
	 */
	public static Date iso8601ToDate(String iso8601Str) {
		Date date = null;
		if (!TextUtils.isEmpty(iso8601Str)) {
			DateFormat dateFormat = new SimpleDateFormat(
					"yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
			dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
			try {
				date = dateFormat.parse(iso8601Str);
			} catch (ParseException e) {
				e.printStackTrace();
			}
		}
		return date;
	}

	/**
	 * Returns epoch milliseconds, or 0 when the string is empty or does not parse.
	 */
	public static long iso8601ToMs(String iso8601Str) {
		if (!TextUtils.isEmpty(iso8601Str)) {
			Date date = iso8601ToDate(iso8601Str);
			if (date != null) {
				return date.getTime();
			}
		}

		return 0l;
	}

	/**
	 * Formats in UTC with milliseconds and a literal Z; returns null for a null date.
	 */
	public static String toISO8601DateStr(Date rawDate) {
		String iso8601Str = null;
		if (rawDate != null) {
			DateFormat dateFormat = new SimpleDateFormat(
					"yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
			dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
			iso8601Str = dateFormat.format(rawDate);
		}
		return iso8601Str;
	}


	/**
	 * Compares year, month and day of month in the default time zone against the current moment.
	 */
	public static boolean isSameDay(Date lastTimeDate){
		Date currentTimeDate = new Date() ;
		Calendar lastTime = Calendar.getInstance();
		Calendar currentTime = Calendar.getInstance();
		lastTime.setTime(lastTimeDate);
		currentTime.setTime(currentTimeDate);
		boolean same;
		same = lastTime.get(Calendar.YEAR) == currentTime.get(Calendar.YEAR) ;
		same = same && lastTime.get(Calendar.MONTH)==currentTime.get(Calendar.MONTH);
		same = same && lastTime.get(Calendar.DAY_OF_MONTH)==currentTime.get(Calendar.DAY_OF_MONTH);
		return same ;
	}
	
}
