package com.fentavik.grocery.ui;

import android.app.Activity;
import android.app.AlertDialog;

import com.fentavik.grocery.lib.R;

/**
 * The upgrade offer. There is no app store here: the store stand-in always answers that the
 * upgrade is not paid.
 */
public class UpgradeUI
{
	public static boolean isUpgraded()
	{
		return false;
	}

	public static void startActivityForUpgrade(Activity activity)
	{
		new AlertDialog.Builder(activity)
				.setTitle(R.string.title_upgrade)
				.setMessage(isUpgraded() ? R.string.msg_upgrade_paid : R.string.msg_upgrade_unpaid)
				.setPositiveButton(android.R.string.ok, null)
				.show();
	}
}
