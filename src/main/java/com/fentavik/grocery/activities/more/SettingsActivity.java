/*
 * Shows the preferences from res/xml/settings.xml inside the app's own layout, with the settings
 * title in the header. A TabManager is resumed and paused along with the screen, as on the other
 * screens.
 */
package com.fentavik.grocery.activities.more;

import android.os.Bundle;
import android.preference.PreferenceActivity;

import com.fentavik.grocery.lib.R;
import com.fentavik.grocery.ui.TabManager;
import com.fentavik.grocery.ui.UIHelper;

/**
 * The settings SettingsWrapper reads, as preferences (res/xml/settings.xml).
 */
public class SettingsActivity extends PreferenceActivity
{
	protected TabManager _tabManager;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.settings_activity);
		// The preferences are added after setContentView, so they appear inside the custom layout.
		addPreferencesFromResource(R.xml.settings);
		_tabManager = new TabManager(this);
		UIHelper.bindView(R.string.title_settings, this, R.id.TextViewListName);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		_tabManager.onResume();
	}

	@Override
	protected void onPause()
	{
		// The tab manager pauses before the superclass does, the reverse of the order used on
		// resume.
		_tabManager.onPause();
		super.onPause();
	}
}
