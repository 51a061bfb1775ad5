package com.fentavik.lib;

import android.app.Activity;

import com.fentavik.grocery.db.ResourceAllocationTracker;
import com.fentavik.grocery.ui.MightyGroceryCommands;

/**
 * Developer tools: a debug menu, opened from the debug info bar or by starting a screen with the
 * boolean extra EXTRA_DEBUG_MENU.
 */
public class MightyDebugUtils
{
	public static final String EXTRA_DEBUG_MENU = "debug_menu";

	/**
	 * Opens the debug menu once when the activity was started with EXTRA_DEBUG_MENU.
	 */
	public static void doSwitch(Activity activity)
	{
		if (activity.getIntent() != null && activity.getIntent().getBooleanExtra(EXTRA_DEBUG_MENU, false))
		{
			activity.getIntent().removeExtra(EXTRA_DEBUG_MENU);
			mainDebugMenu(activity);
		}
	}

	public static void mainDebugMenu(final Activity activity)
	{
		MightyMenu menu = new MightyMenu(activity, android.R.string.dialog_alert_title);
		menu.addItem("Resources to log", 0, new Runnable()
		{
			public void run()
			{
				ResourceAllocationTracker.showStatusInLog();
			}
		});
		menu.addItem("Memory usage", 0, new Runnable()
		{
			public void run()
			{
				MightyGroceryCommands.toastMessage(MightyLog.getMemoryUsage());
			}
		});
		menu.addCancel();
		menu.show();
	}
}
