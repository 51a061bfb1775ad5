/*
 * Offers three rows that open the pick list screen for different product sources: presets,
 * automatic picks, and the user's own picks. Each row carries a details line. The activity also
 * supplies a short title and a help anchor, and recreates its adapter on tab changes.
 */
package com.fentavik.grocery.activities.more;

import android.view.View;

import com.fentavik.grocery.lib.R;
import com.fentavik.grocery.models.ProductModel;
import com.fentavik.grocery.ui.MightyGroceryCommands;
import com.fentavik.grocery.ui.TabManager;

public class SettingsPickActivity extends AbsMoreActivity implements TabManager.OnTabChangeListener {

    protected void populateRows() {
        new MoreRow(getString(R.string.title_pick_presets)) {
            public void onClick(View v) {
                // The three rows differ only in the source id passed here; the same command opens
                // the screen for each.
                MightyGroceryCommands.startActivityForMyPicks(SettingsPickActivity.this, ProductModel.PRESET_SOURCE_ID);
            }
        }.setDetails(getString(R.string.title_pick_presets_details));

        new MoreRow(getString(R.string.title_pick_auto)) {
            public void onClick(View v) {
                MightyGroceryCommands.startActivityForMyPicks(SettingsPickActivity.this, ProductModel.AUTOMATIC_SOURCE_ID);
            }
        }.setDetails(getString(R.string.title_pick_auto_details));

        new MoreRow(getString(R.string.title_mypicks)) {
            public void onClick(View v) {
                MightyGroceryCommands.startActivityForMyPicks(SettingsPickActivity.this, ProductModel.MYPICKS_SOURCE_ID);
            }
        }.setDetails(getString(R.string.title_mypicks_details));
    }

    @Override
    public String getTitleShortText() {
        return getString(R.string.title_picklist_settings_short);
    }

    @Override
    public void onTabChangeListener() {
        recreateAdapter();
    }

    @Override
    public String getHelpLinkText() {
        // Returned as the help link text; the part after # points at the my-picks section of the
        // settings page.
        return "settings/#my-picks";
    }
}
