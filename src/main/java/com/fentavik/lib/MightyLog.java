package com.fentavik.lib;

import android.util.Log;

/**
 * Logging by category ("debug", "sync", "undo", ...). Category logs are written in debug builds
 * or when the tag is made loggable (adb shell setprop log.tag.MightyGrocery DEBUG).
 */
public class MightyLog {

	public static final String TAG = "MightyGrocery";

	public static boolean isVisibleCategory(String category) {
		return com.fentavik.grocery.BuildConfig.DEBUG || Log.isLoggable(TAG, Log.DEBUG);
	}

	public static void d(String category, String message) {
		if (isVisibleCategory(category)) {
			Log.d(TAG, category + ": " + message);
		}
	}

	public static void t(String category, String message) {
		if (isVisibleCategory(category)) {
			Log.d(TAG, category + " [" + System.currentTimeMillis() + "]: " + message);
		}
	}

	public static void i(String format, Object... args) {
		Log.i(TAG, args.length > 0 ? String.format(format, args) : format);
	}

	public static String getMemoryUsage() {
		Runtime r = Runtime.getRuntime();
		long used = (r.totalMemory() - r.freeMemory()) / 1024;
		return String.format("Memory: %d KB used, %d KB total, %d KB max", used, r.totalMemory() / 1024, r.maxMemory() / 1024);
	}
}
