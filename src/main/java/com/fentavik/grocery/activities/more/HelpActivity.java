package com.fentavik.grocery.activities.more;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;

import com.fentavik.grocery.lib.R;
import com.fentavik.grocery.ui.MightyGroceryCommands;
import com.fentavik.grocery.ui.TabManager;
import com.fentavik.grocery.ui.UIHelper;

/**
 * The help page on the topic of the screen it was opened from (MightyGroceryCommands.onMoreHelp):
 * the topic's page under the help site's address (R.string.url_help); no topic, the site's start.
 */
public class HelpActivity extends Activity
{
	protected TabManager _tabManager;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.help_activity);
		_tabManager = new TabManager(this);
		UIHelper.bindView(R.string.title_help, this, R.id.TextViewListName);
		showTopic();
	}

	@Override
	protected void onNewIntent(Intent intent)
	{
		super.onNewIntent(intent);
		setIntent(intent);
		showTopic();
	}

	protected void showTopic()
	{
		String topic = getIntent().getStringExtra(MightyGroceryCommands.EXTRA_HELP_TOPIC);
		((WebView) findViewById(R.id.HelpWebView)).loadUrl(getString(R.string.url_help) + (topic == null ? "" : topic));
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
		_tabManager.onPause();
		super.onPause();
	}
}
