/*
 * Builds the rows of the app's "more" menu and rebuilds them when tabs change. populateRows
 * creates rows without keeping references, so constructing a MoreRow or MoreRowWithTab is what
 * adds it. Plain MoreRow subclasses supply their own click action, while MoreRowWithTab rows take
 * only titles. onTabChangeListener refreshes the list by recreating the adapter.
 */
package com.fentavik.grocery.activities.more;

import android.view.View;

import com.fentavik.grocery.lib.R;
import com.fentavik.grocery.ui.BackupUI;
import com.fentavik.grocery.ui.Features;
import com.fentavik.grocery.ui.MightyGroceryCommands;
import com.fentavik.grocery.ui.SettingsWrapper;
import com.fentavik.grocery.ui.TabManager;
import com.fentavik.grocery.ui.UpgradeUI;

public class MoreActivity extends AbsMoreActivity implements TabManager.OnTabChangeListener {


	protected void populateRows() {
		// The upgrade row is left out whenever the noUpgrage feature is enabled.
		if (!Features.noUpgrage().enabled()) {
			new MoreRow(R.string.title_upgrade) {
				public void onClick(View v) {
					UpgradeUI.startActivityForUpgrade(MoreActivity.this);
				}
			};
		}

		if (SettingsWrapper.isHonestDiscounts()) {
			new MoreRowWithTab("Discount cards", R.string.title_discounts);
		}

		new MoreRowWithTab(R.string.title_alllists);
		new MoreRowWithTab(R.string.title_list);
		new MoreRowWithTab(R.string.title_pick);
		new MoreRowWithTab(R.string.title_favorites);
		new MoreRowWithTab(R.string.title_history);
		new MoreRowWithTab(R.string.title_search);
		// Rows marked with setFull() are the ones given a full title string alongside the short
		// one.
		new MoreRowWithTab(R.string.title_recipes_full, R.string.title_recipes).setFull();
		new MoreRowWithTab(R.string.title_recipe_ingredients, R.string.title_ingredients).setFull();
		new MoreRowWithTab(R.string.title_barcodes_full, R.string.title_barcodes).setFull();

		new MoreRow(getString(R.string.title_backups)) {
			public void onClick(View v) {
				// checkWithMessage gates the backup dialog, which is shown only when it returns
				// true.
				if (Features.backup().checkWithMessage(MoreActivity.this)) {
					new BackupUI(MoreActivity.this).show();
				}
			}
		}.setFull();

		new MoreRowWithTab(R.string.title_accounts).setFull();
		new MoreRow(getString(R.string.title_settings)) {
			public void onClick(View v) {
				MightyGroceryCommands.startActivityForSettings(MoreActivity.this);
			}
		};
		new MoreRow(getString(R.string.title_help)) {
			public void onClick(View v) {
				MightyGroceryCommands.onMoreHelp(MoreActivity.this);
			}
		};
	}

	@Override
	public void onTabChangeListener() {
		recreateAdapter();
	}


}
