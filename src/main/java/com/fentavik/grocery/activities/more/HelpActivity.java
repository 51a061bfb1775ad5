package com.fentavik.grocery.activities.more;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;

import com.fentavik.grocery.lib.R;
import com.fentavik.grocery.ui.MightyGroceryCommands;
import com.fentavik.grocery.ui.TabManager;
import com.fentavik.grocery.ui.UIHelper;

/**
 * The help page on the topic of the screen it was opened from (MightyGroceryCommands.onMoreHelp).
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
	protected void onNewIntent(android.content.Intent intent)
	{
		super.onNewIntent(intent);
		setIntent(intent);
		showTopic();
	}

	public String getTopic()
	{
		String topic = getIntent().getStringExtra(MightyGroceryCommands.EXTRA_HELP_TOPIC);
		return TextUtils.isEmpty(topic) ? "index" : topic;
	}

	protected void showTopic()
	{
		UIHelper.bindView(String.format(getString(R.string.msg_help_topic), getTopic()), this, R.id.HelpText);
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
