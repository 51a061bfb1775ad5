package com.fentavik.grocery.ui;

import android.app.Activity;

/**
 * Calls of platform APIs newer than the oldest supported level; callers check the level first.
 */
public class NewAPIs
{
	public static void overridePendingTransition(Activity activity, int enterAnim, int exitAnim)
	{
		activity.overridePendingTransition(enterAnim, exitAnim);
	}
}
