package com.fentavik.grocery.db;

import com.fentavik.grocery.ui.SettingsWrapper;

/**
 * The local revision counter: each undo batch takes the next number, and revision-tracked rows are
 * stamped with the current one, so sync sends the rows changed since a given revision. While
 * pulled changes are applied, the stamp is overridden with an earlier revision so they are not
 * sent back.
 */
public class RevisionManager {

	static final String KEY_REVISION_CODE = "revisionCode";

	private static long _override = -1;

	public static synchronized long getCurrentRevision() {
		return _override >= 0 ? _override : SettingsWrapper.getSettingLong(KEY_REVISION_CODE, 0);
	}

	public static synchronized long nextRevision() {
		long next = SettingsWrapper.getSettingLong(KEY_REVISION_CODE, 0) + 1;
		SettingsWrapper.prefs().edit().putString(KEY_REVISION_CODE, String.valueOf(next)).apply();
		return next;
	}

	public static synchronized void overrideRevisionCode(long revisionCode) {
		_override = revisionCode;
	}

	public static synchronized void resetRevisionCodeOverride() {
		_override = -1;
	}
}
