/*
 * The list is rebuilt on every resume: recreateAdapter clears _rows, populateRows constructs rows
 * that append themselves, and only rows whose isVisible is true reach the adapter. Each row shows
 * its toString as the title and _details as a second line. A click goes through onRowClick, which
 * can send the user to the upgrade instead of running the row's action. Start, resume, pause and
 * stop are forwarded to the state listeners, and resume and pause also go to the tab manager.
 */
package com.fentavik.grocery.activities.more;

import android.app.ListActivity;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.fentavik.grocery.lib.R;
import com.fentavik.grocery.ui.Features;
import com.fentavik.grocery.ui.MightyGroceryCommands;
import com.fentavik.grocery.ui.TabManager;
import com.fentavik.grocery.ui.UIHelper;
import com.fentavik.grocery.ui.UpgradeUI;
import com.fentavik.lib.ActivityStateListeners;

import java.util.ArrayList;

/**
 * A screen of command rows, each with a title and optional details. populateRows creates the
 * rows; each row adds itself, so creation order is display order.
 */
public abstract class AbsMoreActivity extends ListActivity implements
		ActivityStateListeners.OnActivityStateProvider, TabManager.ActivityTitleProvider,
		MightyGroceryCommands.OnHelpLinkProvider
{
	/**
	 * Constructing a row adds it to _rows as a side effect, so a row made outside populateRows
	 * also stays there until the next rebuild clears the list.
	 */
	public class MoreRow
	{
		protected String _title;
		protected String _details = null;
		protected boolean _isFull = false;

		public MoreRow(int titleResId)
		{
			// The resource is turned into text first and then passed to the String constructor, so
			// this form adds the row too.
			this(getString(titleResId));
		}

		public MoreRow(String title)
		{
			_title = title;
			_rows.add(this);
		}

		/**
		 * Marks a feature of the full version: elsewhere the row offers the upgrade.
		 */
		public MoreRow setFull()
		{
			_isFull = true;
			return this;
		}

		public MoreRow setDetails(String details)
		{
			_details = details;
			return this;
		}

		public boolean isVisible()
		{
			return true;
		}

		public void onClick(View v)
		{
		}

		protected void onRowClick(View v)
		{
			// Full-version status is checked at click time, so a row marked full is listed in
			// every version and only its action is gated.
			if (_isFull && !Features.isFullVersion())
			{
				UpgradeUI.startActivityForUpgrade(AbsMoreActivity.this);
			}
			else
			{
				onClick(v);
			}
		}

		@Override
		public String toString()
		{
			// ArrayAdapter puts this text into text1, so it is the row's title.
			return _title;
		}
	}

	/**
	 * Opens a tab's screen. It is listed only while that tab is not in the tab row.
	 */
	public class MoreRowWithTab extends MoreRow
	{
		protected int _tabTitleId;

		public MoreRowWithTab(String title, int tabTitleId)
		{
			super(title);
			_tabTitleId = tabTitleId;
		}

		public MoreRowWithTab(int titleResId, int tabTitleId)
		{
			this(getString(titleResId), tabTitleId);
		}

		public MoreRowWithTab(int tabTitleId)
		{
			// A single resource id serves both as the row title and as the key of the tab to look
			// up.
			this(tabTitleId, tabTitleId);
		}

		protected TabManager.Tab getTab()
		{
			return _tabManager.getTabByTitleId(_tabTitleId);
		}

		@Override
		public boolean isVisible()
		{
			// The row is listed only while the tab's configured visibility is false.
			return !getTab().isConfiguredVisibility();
		}

		@Override
		public void onClick(View v)
		{
			getTab().onClick(v);
		}
	}

	protected ArrayList<MoreRow> _rows = new ArrayList<MoreRow>();
	protected ActivityStateListeners _stateListeners = new ActivityStateListeners();
	protected TabManager _tabManager;

	protected abstract void populateRows();

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.listing_activity);
		_tabManager = new TabManager(this);
		UIHelper.bindView(getTitleText(), this, R.id.TextViewListName);
	}

	/**
	 * Builds the rows again (what shows may have changed, such as the tab row).
	 */
	public void recreateAdapter()
	{
		// Without this clear, each resume would add a second copy of every row, because the row
		// constructors append to _rows.
		_rows.clear();
		populateRows();
		ArrayList<MoreRow> visible = new ArrayList<MoreRow>();
		for (MoreRow row : _rows)
		{
			if (row.isVisible())
			{
				visible.add(row);
			}
		}
		// The details line is set again on every getView because views are reused. A null _details
		// hides text2 with GONE, so title-only rows take one line.
		setListAdapter(new ArrayAdapter<MoreRow>(this, android.R.layout.simple_list_item_2, android.R.id.text1, visible)
		{
			@Override
			public View getView(int position, View convertView, ViewGroup parent)
			{
				View view = super.getView(position, convertView, parent);
				MoreRow row = getItem(position);
				TextView details = (TextView) view.findViewById(android.R.id.text2);
				details.setText(row._details);
				details.setVisibility(row._details != null ? View.VISIBLE : View.GONE);
				return view;
			}
		});
	}

	/**
	 * The position counts only the visible rows, so the row is taken from the adapter and not from
	 * _rows.
	 */
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id)
	{
		((MoreRow) getListAdapter().getItem(position)).onRowClick(v);
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		_stateListeners.onStart();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		_tabManager.onResume();
		_stateListeners.onResume();
		// The rows are rebuilt after the tab manager resumes, so rows tied to tabs follow any
		// change made on another screen.
		recreateAdapter();
	}

	@Override
	protected void onPause()
	{
		// The pause steps run in the reverse order of the resume steps.
		_stateListeners.onPause();
		_tabManager.onPause();
		super.onPause();
	}

	@Override
	protected void onStop()
	{
		_stateListeners.onStop();
		super.onStop();
	}

	@Override
	public void registerStateListener(ActivityStateListeners.OnActivityStateListener listener)
	{
		_stateListeners.register(listener);
	}

	@Override
	public String getTitleShortText()
	{
		return getString(R.string.title_more);
	}

	@Override
	public String getTitleText()
	{
		return getTitleShortText();
	}

	@Override
	public String getHelpLinkText()
	{
		return "more";
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		getMenuInflater().inflate(R.menu.common_options_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Shared commands are tried first, and anything they leave unhandled goes to the platform.
		return MightyGroceryCommands.handleCommand(this, item) || super.onOptionsItemSelected(item);
	}
}
