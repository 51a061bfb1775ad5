/*
 * Every read goes through prefs().getAll() and turns the stored object into text, so the boolean
 * and long getters parse that text and work whether a value was saved as a Boolean or a String.
 * Writes go through setSettingString and commit before returning. asCursor and saveSettings form a
 * round trip: the cursor flattens all preferences to strings plus version columns, and
 * saveSettings writes them back with "true" and "false" restored as booleans. The synchronized id
 * methods each read and then write one key, and those two steps must not interleave.
 */
package com.fentavik.grocery.ui;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.fentavik.grocery.db.DatabaseHelper;

import java.util.ArrayList;
import java.util.Currency;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

/**
 * The application's settings, kept in the default SharedPreferences. Check-box settings are
 * booleans, every other setting is text; readers accept either form.
 */
public class SettingsWrapper {

	/**
	 * These strings are the stored keys and also the column names asCursor returns; renaming one
	 * leaves values saved under the old name unread.
	 */
	public static final String KEY_AISLE_GROUPING = "aisleGrouping";
	public static final String KEY_CART_SEPARATOR = "cartSeparator";
	public static final String KEY_DONE_ITEM_STRIKEOUT = "doneItemStrikeout";
	public static final String KEY_SHOW_COMMENTS = "showComments";
	public static final String KEY_AUTO_APPROVE_MANUAL = "autoApproveManual";
	public static final String KEY_AUTO_APPROVE_VOICE = "autoApproveVoice";
	public static final String KEY_AUTOMATIC_PICKS = "automaticPicks";
	public static final String KEY_HONEST_DISCOUNTS = "honestDiscounts";
	public static final String KEY_TAX_RATES = "taxRates";
	public static final String KEY_DEFAULT_LIST_TYPE = "defaultListType";
	public static final String KEY_POLL_INTERVAL = "pollInterval";
	public static final String KEY_POLL_INTERVAL_IDLE = "pollIntervalIdle";
	/** "none", "simple" or "full" */
	public static final String KEY_SYNC_STATUS_DETAILS = "syncStatusDetails";
	public static final String KEY_COUNTRY = "country";
	public static final String KEY_LANGUAGE = "language";
	public static final String KEY_TAB_CONFIGURATION = "tabConfiguration";
	public static final String KEY_CLOUD_REGISTRATION_ID = "cloudRegistrationId";
	public static final String KEY_SESSION_ID = "sessionId";
	public static final String KEY_API_SEQUENCE_ID = "apiSequenceId";
	public static final String KEY_LAST_SYNC_STATUS = "lastSyncStatus";
	public static final String KEY_UNREAD_ITEMS = "unreadItems";
	public static final String KEY_VOICE_CURRENCY = "voiceCurrency";

	/** Columns of asCursor that describe the installed version and are not settings. */
	static final String VERSION_CODE = "versionCode";
	static final String VERSION_NAME = "versionName";

	public static SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(DatabaseHelper.getContext());
	}

	public static String getSettingString(String key, String defaultValue) {
		// getAll avoids the ClassCastException that getString throws for a key stored as a
		// Boolean; a stored true reads back as "true".
		Object value = prefs().getAll().get(key);
		return value == null ? defaultValue : String.valueOf(value);
	}

	public static void setSettingString(String key, String value) {
		// putString replaces a boolean stored under the same key, and commit writes before
		// returning, so the next read sees the new value.
		prefs().edit().putString(key, value).commit();
	}

	public static boolean getSettingBoolean(String key, boolean defaultValue) {
		String value = getSettingString(key, null);
		// Only "true" in any case, or "1", counts as true; other text such as "yes" or "0" is
		// false, and the default applies only when the key is absent.
		return value == null ? defaultValue : "true".equalsIgnoreCase(value) || "1".equals(value);
	}

	public static long getSettingLong(String key, long defaultValue) {
		String value = getSettingString(key, null);
		// The text is parsed only when FormatHelper.isFloat accepts it; otherwise, for example
		// with "abc", the default is returned.
		return FormatHelper.isFloat(value) ? FormatHelper.parseLong(value) : defaultValue;
	}

	public static boolean isAisleGrouping() {
		return getSettingBoolean(KEY_AISLE_GROUPING, true);
	}

	public static boolean isCartSeparator() {
		return getSettingBoolean(KEY_CART_SEPARATOR, true);
	}

	public static boolean isDoneItemStrikeout() {
		return getSettingBoolean(KEY_DONE_ITEM_STRIKEOUT, true);
	}

	public static boolean isShowComments() {
		return getSettingBoolean(KEY_SHOW_COMMENTS, true);
	}

	public static boolean isAutoApproveManual() {
		return getSettingBoolean(KEY_AUTO_APPROVE_MANUAL, true);
	}

	public static boolean isAutoApproveVoice() {
		return getSettingBoolean(KEY_AUTO_APPROVE_VOICE, false);
	}

	public static boolean isAutomaticPicks() {
		return getSettingBoolean(KEY_AUTOMATIC_PICKS, true);
	}

	public static boolean isHonestDiscounts() {
		return getSettingBoolean(KEY_HONEST_DISCOUNTS, false);
	}

	/** One rate in percent a line. */
	public static String getTaxRates() {
		return getSettingString(KEY_TAX_RATES, "0\n5\n10");
	}

	public static String getDefaultListType() {
		return getSettingString(KEY_DEFAULT_LIST_TYPE, "shopping");
	}

	/** Seconds between instant sync checks; negative turns them off. */
	public static long getPollInterval() {
		return getSettingLong(KEY_POLL_INTERVAL, 60);
	}

	public static long getPollIntervalIdle() {
		return getSettingLong(KEY_POLL_INTERVAL_IDLE, 600);
	}

	public static boolean isSyncStatusDetailsNone() {
		// An unset key counts as "simple", so with "full" stored both this and
		// isSyncStatusDetailsSimple return false.
		return "none".equals(getSettingString(KEY_SYNC_STATUS_DETAILS, "simple"));
	}

	public static boolean isSyncStatusDetailsSimple() {
		return "simple".equals(getSettingString(KEY_SYNC_STATUS_DETAILS, "simple"));
	}

	public static void setLastSyncStatus(String status) {
		setSettingString(KEY_LAST_SYNC_STATUS, status);
	}

	public static String getCountry() {
		// The default comes from the device locale at each call, so it follows locale changes
		// until a value is stored.
		return getSettingString(KEY_COUNTRY, Locale.getDefault().getCountry());
	}

	public static String getLanguage() {
		return getSettingString(KEY_LANGUAGE, Locale.getDefault().getLanguage());
	}

	public static String getLocale() {
		return Locale.getDefault().toString();
	}

	public static String getTabConfiguration() {
		return getSettingString(KEY_TAB_CONFIGURATION, "");
	}

	public static void setTabConfiguration(String tabs) {
		setSettingString(KEY_TAB_CONFIGURATION, tabs);
	}

	public static String getCloudRegistrationId() {
		return getSettingString(KEY_CLOUD_REGISTRATION_ID, "");
	}

	public static void setCloudRegistrationId(String registrationId) {
		setSettingString(KEY_CLOUD_REGISTRATION_ID, registrationId);
	}

	/** A random id made on first use, the same for the life of the installation. */
	public static synchronized String getSessionID() {
		// The class lock makes the check and the store one step for callers of this method, so two
		// first calls cannot each create and save a different id; a stored empty string also leads
		// to a new id.
		String id = getSettingString(KEY_SESSION_ID, "");
		if (TextUtils.isEmpty(id)) {
			id = UUID.randomUUID().toString();
			setSettingString(KEY_SESSION_ID, id);
		}
		return id;
	}

	/** 1, 2, 3, ... one number for each server call. */
	public static synchronized long nextApiSequenceID() {
		// Example: stored "41" gives 42 and saves "42" for the next call; when nothing numeric is
		// stored, counting starts from the default 0 and returns 1.
		long next = getSettingLong(KEY_API_SEQUENCE_ID, 0) + 1;
		setSettingString(KEY_API_SEQUENCE_ID, String.valueOf(next));
		return next;
	}

	public static void setUnreadItems(long count) {
		setSettingString(KEY_UNREAD_ITEMS, String.valueOf(count));
	}

	/**
	 * Sets the words voice input takes for money to the current locale's currency.
	 */
	public static void resetRecognitionSettings() {
		String currency;
		try {
			// getInstance throws IllegalArgumentException when the default locale has no supported
			// country, as with a language-only locale; the setting is then emptied rather than
			// left at an older currency.
			Currency c = Currency.getInstance(Locale.getDefault());
			// For an en_US locale this gives "$,USD,US Dollar": symbol, ISO code and display name,
			// separated by commas.
			currency = c.getSymbol() + "," + c.getCurrencyCode() + "," + c.getDisplayName();
		} catch (IllegalArgumentException e) {
			currency = "";
		}
		setSettingString(KEY_VOICE_CURRENCY, currency);
	}

	/**
	 * One row: _id 1, the installed versionCode and versionName, and a column for each setting.
	 */
	public static Cursor asCursor() {
		ArrayList<String> columns = new ArrayList<String>();
		ArrayList<Object> row = new ArrayList<Object>();
		columns.add("_id");
		row.add(1);
		columns.add(VERSION_CODE);
		row.add(DatabaseHelper.getManifestVersionCode());
		columns.add(VERSION_NAME);
		row.add(getVersionName());
		for (Map.Entry<String, ?> e : prefs().getAll().entrySet()) {
			columns.add(e.getKey());
			// Every value becomes text here, booleans as "true" or "false", which saveSettings
			// turns back into booleans.
			row.add(String.valueOf(e.getValue()));
		}
		MatrixCursor c = new MatrixCursor(columns.toArray(new String[columns.size()]));
		c.addRow(row);
		return c;
	}

	/**
	 * Stores the columns of an asCursor row as settings; "true" and "false" become booleans.
	 */
	public static void saveSettings(ContentValues values) {
		SharedPreferences.Editor editor = prefs().edit();
		for (Map.Entry<String, Object> e : values.valueSet()) {
			String key = e.getKey();
			// _id and the version columns describe the installation and are not written back; a
			// null value is skipped and leaves the stored setting as it was.
			if ("_id".equals(key) || VERSION_CODE.equals(key) || VERSION_NAME.equals(key) || e.getValue() == null) {
				continue;
			}
			String value = String.valueOf(e.getValue());
			// A text setting whose value is exactly "true" or "false" comes back as a boolean;
			// getSettingString still returns the same text for it.
			if ("true".equals(value) || "false".equals(value)) {
				editor.putBoolean(key, Boolean.parseBoolean(value));
			} else {
				editor.putString(key, value);
			}
		}
		// One commit covers all keys; settings that are not in values keep their current values,
		// because nothing is cleared.
		editor.commit();
	}

	private static String getVersionName() {
		Context context = DatabaseHelper.getContext();
		try {
			PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			// A null versionName and any lookup failure below both give "", so asCursor always has
			// a value for this column.
			return info.versionName == null ? "" : info.versionName;
		} catch (Exception e) {
			return "";
		}
	}
}
