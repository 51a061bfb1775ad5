package com.fentavik.grocery.ui;

import android.app.Activity;
import android.app.AlertDialog;

import com.fentavik.grocery.BuildConfig;
import com.fentavik.grocery.lib.R;

import stub.store.AppStore;

/**
 * The upgrade offer: the app store is asked for the upgrade and the user is told its answer.
 */
public class UpgradeUI
{
	public static final String UPGRADE_PRODUCT_ID = BuildConfig.APPLICATION_ID + ".upgrade";

	public static void startActivityForUpgrade(final Activity activity)
	{
		AppStore.purchase(activity, UPGRADE_PRODUCT_ID, new AppStore.OnPurchaseListener()
		{
			public void onPurchaseResult(String productId, boolean paid)
			{
				new AlertDialog.Builder(activity)
						.setTitle(R.string.title_upgrade)
						.setMessage(paid ? R.string.msg_upgrade_paid : R.string.msg_upgrade_unpaid)
						.setPositiveButton(android.R.string.ok, null)
						.show();
			}
		});
	}
}
