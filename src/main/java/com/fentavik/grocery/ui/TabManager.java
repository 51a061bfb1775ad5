/*
 * Builds and manages the horizontal tab bar at the top of the app's activities. The constructor
 * registers lifecycle and scroll listeners and then calls populateTabs, where each Tab constructor
 * appends itself to _tabs, so construction order is display order. When the activity resumes, the
 * visible-tab setting is reread and recreateTabs inflates a view for each visible tab, highlights
 * the one matching the current activity and centers it through a trailing FakeTab. Long clicks
 * open dialogs to jump to a tab or to choose which tabs show, stored as a comma-separated code
 * list. The manager also pulses the home tab while the background task queue has work and
 * refreshes a debug memory readout.
 */
package com.fentavik.grocery.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.view.ViewTreeObserver.OnScrollChangedListener;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.widget.HorizontalScrollView;
import android.widget.TextView;

import com.fentavik.grocery.activities.AccountEditActivity;
import com.fentavik.grocery.activities.AccountsActivity;
import com.fentavik.grocery.activities.AisleEditActivity;
import com.fentavik.grocery.activities.AislesActivity;
import com.fentavik.grocery.activities.BarcodeEditActivity;
import com.fentavik.grocery.activities.BarcodesActivity;
import com.fentavik.grocery.activities.EditActivity;
import com.fentavik.grocery.activities.FavoriteEditActivity;
import com.fentavik.grocery.activities.FavoritesActivity;
import com.fentavik.grocery.activities.HistoryActivity;
import com.fentavik.grocery.activities.HistoryEditActivity;
import com.fentavik.grocery.activities.ListEditActivity;
import com.fentavik.grocery.activities.ListOfListsActivity;
import com.fentavik.grocery.activities.ListOfRecipesActivity;
import com.fentavik.grocery.activities.PickActivity;
import com.fentavik.grocery.activities.ProductEditActivity;
import com.fentavik.grocery.activities.RecipeEditActivity;
import com.fentavik.grocery.activities.RecipeIngredientsActivity;
import com.fentavik.grocery.activities.RecipeItemEditActivity;
import com.fentavik.grocery.activities.SearchActivity;
import com.fentavik.grocery.activities.ShoppingListActivity;
import com.fentavik.grocery.activities.UnitsActivity;
import com.fentavik.grocery.activities.UnitsEditActivity;
import com.fentavik.grocery.activities.more.HelpActivity;
import com.fentavik.grocery.activities.more.MoreActivity;
import com.fentavik.grocery.activities.more.SettingsActivity;
import com.fentavik.grocery.db.DatabaseHelper;
import com.fentavik.grocery.db.ResourceAllocationTracker;
import com.fentavik.grocery.deals.DealHonestDiscountsActivity;
import com.fentavik.grocery.lib.R;
import com.fentavik.grocery.ui.AnimationManager.OnAnimationManagerProvider;
import com.fentavik.grocery.ui.MightyAssyncTaskQueue.MightyQueueListener;
import com.fentavik.lib.ActivityStateListeners.OnActivityStateListener;
import com.fentavik.lib.ActivityStateListeners.OnActivityStateProvider;
import com.fentavik.lib.MightyDebugUtils;
import com.fentavik.lib.MightyLog;
import com.fentavik.lib.MightyUncaughtExceptionHandler;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

public class TabManager implements OnScrollChangedListener, MightyQueueListener,
		AnimationListener, OnActivityStateListener 
{
	/**
	 * Implemented by an activity to give OtherTab a short title instead of the activity's full
	 * title.
	 */
	public interface ActivityTitleProvider 
	{
		public String getTitleShortText();
		public String getTitleText();
	}
	
	/**
	 * Implemented by an activity that wants a callback after showTab changes and saves the
	 * visible-tab set.
	 */
	public interface OnTabChangeListener
	{
		public void onTabChangeListener();
	}
	
	/**
	 * The ">" marker that recreateTabs appends last. Its first nonzero size shows that the tabs
	 * have been laid out, so the current tab's position can be read.
	 */
	class FakeTab extends TextView 
	{
		public FakeTab(Context context) 
		{
			super(context);
		}

		@Override
		protected void onSizeChanged(int w, int h, int oldw, int oldh) 
		{
			super.onSizeChanged(w, h, oldw, oldh);
			// Acts only once it has a real width, since tab positions are not known before layout.
			if (w != 0) 
			{
				_currentTab = findCurrentTab();
				if (_currentTab != null) 
				{
					TextView currentTab = _currentTab.getView();
					HorizontalScrollView scroller = (HorizontalScrollView) _activity.findViewById(R.id.TabScroll);
					if (scroller != null) 
					{
						int scrollWidth = scroller.getWidth();
						int tabX = currentTab.getLeft();
						int tabWidth = currentTab.getWidth();

						// Centers the current tab in the scroller. Example: a scroller 480 wide
						// and a tab at x 600 that is 120 wide give 600 - (480 - 120) / 2 = 420.
						scroller.smoothScrollTo(
								tabX - (scrollWidth - tabWidth) / 2,  0);
						// Hides the marker once centering is done. If the current tab or the
						// scroller is missing, the marker stays visible.
						setVisibility(View.GONE);
					}
				}
			}
		}
	}
	
	/**
	 * One entry of the tab bar, tied to an activity class. The constructor adds it to the outer
	 * _tabs list, so creating a Tab is what registers it.
	 */
	public class Tab implements OnClickListener, OnLongClickListener 
	{
		protected String _code;
		protected int _titleResId;
		protected String _title;
		protected Class<?> _class;
		protected Runnable _onclick;
		protected TextView _view;

		public Tab(int titleResId, Class<?> cls) 
		{
			// Tabs built this way have an empty code and no click action. They show only while
			// their activity is current and do nothing when clicked.
			this("", titleResId, cls, null);
		}

		public Tab(String code, int titleResId, Class<?> cls, Runnable onclick) 
		{
			_code = code;
			_titleResId = titleResId;
			// Runs before _class is set, so an override must not rely on it.
			_title = populateTitle();
			_class = cls;
			_tabs.add(this);
			_onclick = onclick;
		}
		
		protected String populateTitle() 
		{
			return _activity.getString(_titleResId);
		}

		/**
		 * Inflates and attaches a view only when the tab is visible. Otherwise _view stays null or
		 * keeps a view from an earlier build.
		 */
		public void addTo(ViewGroup tabWrapper) 
		{
			if (isVisible()) 
			{
				_view = (TextView) _activity.getLayoutInflater().inflate(
						R.layout.tab, tabWrapper, false);
				_view.setText(getTitle());
				tabWrapper.addView(_view);
				_view.setOnClickListener(this);
				_view.setOnLongClickListener(this);
			}
		}
		
		public String getTitle() 
		{
			return _title;
		}

		public TextView getView() 
		{
			return _view;
		}
		
		public boolean matches(Activity activity) 
		{
			return activity.getClass().equals(_class);
		}

		/**
		 * The tab of the current activity is always shown, whatever the user's configuration says.
		 */
		public boolean isVisible()
		{
			return matches(_activity) ? true : isConfiguredVisibility();
		}
		
		public boolean isConfiguredVisibility()
		{
			return isConfiguredVisibilityForTab(_code);
		}

		@Override
		public void onClick(View v) 
		{
			// Tabs without an action, such as the edit-screen tabs, ignore clicks.
			if (_onclick != null) 
			{
				_onclick.run();
				
				// Disable the activity transition animation
				if (MightyGroceryCommands.isCompatibleWithApi(5))
				{
					NewAPIs.overridePendingTransition(_activity, 0, 0);
				}
			}
		}

		/**
		 * A long click on any ordinary tab opens the jump-to-tab dialog.
		 */
		@Override
		public boolean onLongClick(View v) 
		{
			selectTab();
			return true;
		}
		
		protected boolean isClickable()
		{
			return _onclick != null;
		}
		
		/**
		 * Whether the tab may be offered in the configure dialog; subclasses that are not real bar
		 * entries return false.
		 */
		protected boolean isAvailableAsTab()
		{
			return true;
		}

		public boolean matchesTitle(int tabTitleId) 
		{
			return _titleResId == tabTitleId;
		}

		public String getCode() 
		{
			return _code;
		}
	}
	
	/**
	 * Tab for a current activity that no registered tab matches. It is built with a null class, so
	 * it matches only the exact activity instance.
	 */
	class OtherTab extends Tab 
	{
		public OtherTab() 
		{
			super(R.string.title_other, null);
			if ( _activity instanceof ActivityTitleProvider )
			{
				_title = ((ActivityTitleProvider)_activity).getTitleShortText();
			}
			else
			{
				_title = _activity.getTitle().toString();
			}
		}

		@Override
		public boolean matches(Activity activity) 
		{
			// Compares with the activity instance itself rather than its class.
			return activity.equals(_activity);
		}
	}
	
	/**
	 * Wraps a view already in the layout (the home button) instead of inflating one. It never
	 * matches an activity and is kept out of the configure dialog.
	 */
	class StaticTab extends Tab 
	{
		View _staticView;

		public StaticTab(int titleResId, int tabViewId, Runnable onclick) 
		{
			super("", titleResId, null, onclick);
			_staticView = _activity.findViewById(tabViewId);
		}
		
		@Override
		protected boolean isAvailableAsTab() 
		{
			return false;
		}
		
		@Override
		public void addTo(ViewGroup tabWrapper) 
		{
			// The layout may lack the view, in which case this tab has no effect.
			if (_staticView != null) 
			{
				_staticView.setOnClickListener(this);
				_staticView.setOnLongClickListener(this);
			}
		}

		/**
		 * A long click here logs the resource allocation status and opens the tab configuration
		 * dialog instead of the jump dialog.
		 */
		@Override
		public boolean onLongClick(View v) 
		{
			ResourceAllocationTracker.showStatusInLog();
			configureTabs();
			return true;
		}
	}
	
	/**
	 * Menu-only entry. It is clickable, so it appears in the jump dialog, but it is never current
	 * and never offered in the configure dialog.
	 */
	class TabMenu extends Tab
	{
		public TabMenu(int titleResId, Runnable onclick) 
		{
			super("", titleResId, null, onclick);
		}
		
		@Override
		public boolean matches(Activity activity) 
		{
			return false; // Can't be the current tab
		}

		@Override
		protected boolean isAvailableAsTab() 
		{
			return false;
		}
	}

	// Tab codes ///////////////////////
	protected static final String CODE_ALL_LISTS = "alllists";
	
	/**
	 * These codes are what the tab configuration setting stores, so changing a value makes saved
	 * configurations lose that tab.
	 */
	protected static final String CODE_LIST = "list";
	
	protected static final String CODE_PICK = "pick";
	
	protected static final String CODE_SEARCH = "search";
	
	protected static final String CODE_FAVORITES = "favorites";
	
	protected static final String CODE_HISTORY = "history";
	
	protected static final String CODE_RECIPES = "recipes";
	
	protected static final String CODE_RECIPE = "recipe";
	
	protected static final String CODE_MORE = "more";
	
	protected static final String CODE_DISCOUNTS = "discounts";
	
	protected static final String CODE_BARCODES = "barcodes";
	
	protected static final String CODE_AISLES = "aisles";

	protected static final String CODE_UNITS = "units";
	
	protected static final String CODE_ACCOUNTS = "accounts";
	
	protected static final String CODE_SETTINGS = "settings";
	
	protected static final String CODE_HELP = "help";
	
	// Members /////////////////////////
	protected ArrayList<Tab> _tabs = new ArrayList<Tab>();
	/**
	 * Tab matching the current activity, or null; findCurrentTab overwrites it on every call.
	 */
	private Tab _currentTab;
	/**
	 * Last horizontal scroll position seen by onScrollChanged, restored when the tabs are rebuilt.
	 */
	private int _lastScrollX;
	private Activity _activity;
	/**
	 * True between onAnimationStart and onAnimationEnd of the progress animation on the home tab.
	 */
	private boolean _showingAnimation = false;
	/**
	 * Cached comma-separated list of visible tab codes; null means it is reloaded from settings on
	 * next use.
	 */
	protected String _visibleTabs = null;

	// Methods //////////////////////////
	public TabManager(Activity activity) 
	{
		// The activity must already have set its content view. R.id.TabScroll is used below
		// without a null check, and populateTabs reads views and strings through the activity.
		_activity = activity;
		// Lifecycle callbacks such as onResume arrive only if the activity forwards them through
		// this registration.
		if ( _activity instanceof OnActivityStateProvider )
		{
			((OnActivityStateProvider)_activity).registerStateListener(this);
		}
		
		((HorizontalScrollView) _activity.findViewById(R.id.TabScroll))
				.getViewTreeObserver().addOnScrollChangedListener(this);

		// Must come last, because each Tab constructor uses _activity and appends to _tabs.
		populateTabs();
	}
	
	protected String getDefaultVisibility() 
	{
		//All lists, List, Pick, Favorites, History, More
		String[] defaultTabs = 
			{CODE_ALL_LISTS, CODE_LIST, CODE_PICK,
			CODE_FAVORITES, CODE_HISTORY, CODE_MORE};
		
		// Yields "alllists,list,pick,favorites,history,more".
		return TextUtils.join(",", defaultTabs);
	}

	protected List<String> getVisibleTabs() 
	{
		// Reads the setting once and caches it; onResume clears the cache.
		if ( _visibleTabs == null )
		{
			_visibleTabs = SettingsWrapper.getTabConfiguration();
			if ( TextUtils.isEmpty(_visibleTabs) )
			{
				_visibleTabs = getDefaultVisibility();
			}
			
		}
		
		// Arrays.asList gives a fixed-size list, which is why showTab copies it before adding or
		// removing.
		return Arrays.asList(TextUtils.split(_visibleTabs, ","));
	}

	protected boolean isConfiguredVisibilityForTab(String code) 
	{
		return getVisibleTabs().contains(code);
	}

	protected void showTab(String code, boolean show)
	{
		// Example: with "list,pick", hiding pick stores "list" and showing help stores
		// "list,pick,help". Showing a code that is already present leaves the order unchanged.
		ArrayList<String> tabs = new ArrayList<String>( getVisibleTabs() );
		if ( show )
		{
			if ( !tabs.contains(code)  )
			{
				tabs.add(code);
			}
		}
		else
		{
			tabs.remove(code);
		}
		
		_visibleTabs = TextUtils.join(",", tabs);
		// The new set is saved and the bar rebuilt at once, so each checkbox toggle in the
		// configure dialog takes effect immediately.
		SettingsWrapper.setTabConfiguration(_visibleTabs);
		recreateTabs();
		
		// Notify about the change
		if ( _activity instanceof OnTabChangeListener )
		{
			OnTabChangeListener listener = (OnTabChangeListener)_activity;
			listener.onTabChangeListener();
		}
		
	}

	protected void showTab(Tab t, boolean show)
	{
		showTab(t.getCode(), show);
	}
	
	/**
	 * Construction order here sets the order of the tab bar and of both dialogs. Tabs without a
	 * code are edit screens, shown only while current.
	 */
	protected void populateTabs() 
	{
		// Regular
		new StaticTab(R.string.title_home, R.id.TabHome,
				new Runnable() 
				{
					@Override public void run() 
					{
						MightyGroceryCommands.startActivityHome(_activity);
					}
				});

		new Tab(CODE_ALL_LISTS, R.string.title_alllists, ListOfListsActivity.class,
				new Runnable() 
				{
					@Override public void run() 
					{
						MightyGroceryCommands.startActivityForListOfLists(_activity);
					}
				});

		new Tab(R.string.title_editlist, ListEditActivity.class);

		new Tab(CODE_LIST, R.string.title_list, ShoppingListActivity.class,
				new Runnable() 
				{
					@Override public void run() 
					{
						MightyGroceryCommands.startActivityForCurrentList(_activity);
					}
				});

		new Tab(R.string.title_edititem, EditActivity.class);
		
		new Tab(CODE_PICK, R.string.title_pick, PickActivity.class,
				new Runnable() 
				{
					@Override public void run() 
					{
						// The pick screen starts right away only when neither the home tab pulse
						// nor any AnimationManager animation is running.
						boolean canMoveOn = !_showingAnimation;
						
						final Runnable runPickActivity = new Runnable()
						{

							@Override
							public void run() 
							{
								MightyGroceryCommands.startActivityForPick(_activity);
							}};

						if ( _activity instanceof OnAnimationManagerProvider )
						{
							AnimationManager am = ((OnAnimationManagerProvider)_activity).getAnimationManager();
							canMoveOn = canMoveOn && !am.hasAnimations();
						}
						
						// canMoveOn was computed before this stop, so stopping the pulse still
						// leads to the delayed start.
						if ( _showingAnimation )
						{
							stopProgressAnimation();
						}
						
						if ( canMoveOn )
						{
							runPickActivity.run();
						}
						else 
						{
							// Gives running animations 200 ms before the pick activity starts;
							// conditions are not rechecked after the delay.
							DatabaseHelper.handlerPost(runPickActivity, 200);
						}
						
					}
				});
		
		new Tab(R.string.title_editproduct, ProductEditActivity.class);

		new Tab(CODE_FAVORITES, R.string.title_favorites,
				FavoritesActivity.class, new Runnable() 
				{
					@Override public void run() 
					{
						MightyGroceryCommands.startActivityForFavorites(_activity);
					}
				});
		
		new Tab(R.string.title_editfavorite, FavoriteEditActivity.class);

		new Tab(CODE_HISTORY, R.string.title_history, HistoryActivity.class,
				new Runnable() 
				{
					@Override public void run() 
					{
						MightyGroceryCommands.startActivityForHistory(_activity);
					}
				});

		new Tab(R.string.title_edithistory, HistoryEditActivity.class);
		
		new Tab(CODE_RECIPES, R.string.title_recipes, ListOfRecipesActivity.class,
				new Runnable() 
				{
					@Override public void run() 
					{
						MightyGroceryCommands.startActivityForRecipes(_activity);
					}
				});
		
		new Tab(CODE_RECIPE, R.string.title_ingredients, RecipeIngredientsActivity.class,
				new Runnable() 
				{
					@Override public void run() 
					{
						MightyGroceryCommands.startActivityForAnyRecipe(_activity);
					}
				});
		
		new Tab(R.string.title_editrecipe, RecipeEditActivity.class);

		new Tab(R.string.title_editrecipeitem, RecipeItemEditActivity.class);

		// More
		new Tab(CODE_MORE, R.string.title_more, MoreActivity.class,
				new Runnable() 
				{
					@Override public void run() 
					{
						MightyGroceryCommands.startActivityForMore(_activity);
					}
				});

		new Tab(CODE_DISCOUNTS, R.string.title_discounts,
				DealHonestDiscountsActivity.class, new Runnable() 
				{
					@Override public void run() 
					{
						MightyGroceryCommands.startActivityForDeals(_activity);
					}
				});

		new Tab(CODE_BARCODES, R.string.title_barcodes, BarcodesActivity.class,
				new Runnable() 
				{
					@Override public void run() 
					{
						MightyGroceryCommands.startActivityForBarcodes(_activity);
					}
				});
		
		// Shares its title id with the barcodes list tab, so
		// getTabByTitleId(R.string.title_barcodes) returns the list tab, which is registered
		// first.
		new Tab(R.string.title_barcodes, BarcodeEditActivity.class);
		
		new Tab(CODE_AISLES, R.string.title_aisles,
				AislesActivity.class, new Runnable() 
				{
					@Override public void run() 
					{
						MightyGroceryCommands.startActivityForAisles(_activity);
					}
				});

		new Tab(R.string.title_editaisle, AisleEditActivity.class);

		new Tab(CODE_UNITS, R.string.title_units, UnitsActivity.class,
				new Runnable() 
				{
					@Override public void run() 
					{
						MightyGroceryCommands.startActivityForUnits(_activity);
					}
				});

		new Tab(R.string.title_editunit, UnitsEditActivity.class);

		new Tab(CODE_ACCOUNTS, R.string.title_accounts,
				AccountsActivity.class, new Runnable() 
				{
					@Override public void run() 
					{
						// Accounts opens only when the backup feature check returns true.
						if ( Features.backup().checkWithMessage(_activity) )
						{
							MightyGroceryCommands.startActivityForAccounts(_activity);
						}
					}
				});

		new Tab(R.string.title_editaccount, AccountEditActivity.class);

		new TabMenu(R.string.title_configure_tabs, new Runnable()
		{
			@Override
			public void run()
			{
				configureTabs();
			}
		});
		new Tab(CODE_SETTINGS, R.string.title_settings, SettingsActivity.class,
				new Runnable() 
				{
					@Override public void run() 
					{
						MightyGroceryCommands.startActivityForSettings(_activity);
					}
				});
		
		new Tab(CODE_SEARCH, R.string.title_search,
				SearchActivity.class, new Runnable() 
				{
					@Override public void run() 
					{
						MightyGroceryCommands.startActivityForSearch(_activity);
					}
				});

		new Tab(CODE_HELP, R.string.title_help,
				HelpActivity.class, new Runnable() 
				{
					@Override public void run() 
					{
						MightyGroceryCommands.onMoreHelp(_activity);
					}
				});

		// Always add if the current activity is not in the list
		if (findCurrentTab() == null) 
		{
			new OtherTab();
		}
	}

	/**
	 * Returns the first tab in _tabs order that matches the activity and stores it in _currentTab
	 * as a side effect.
	 */
	protected Tab findCurrentTab() 
	{
		_currentTab = null;
		for (Tab t : _tabs) 
		{
			if (t.matches(_activity)) 
			{
				_currentTab = t;
				break;
			}
		}
		
		return _currentTab;
	}
	
	@Override
	public void onResume() 
	{
		registerForBackgroundQueue();
		
		MightyUncaughtExceptionHandler.checkForErrorReports(_activity);
		
		// Forces the visible-tab setting to be reread, so changes saved while another activity was
		// in front appear here.
		_visibleTabs = null;
		recreateTabs();
		
		showDebugInfo(true);
		
		MightyDebugUtils.doSwitch(_activity);
	}
	
	/**
	 * Needs R.id.TabWrapper in the layout; without it nothing is rebuilt.
	 */
	protected void recreateTabs() 
	{
		ViewGroup tabWrapper = (ViewGroup) _activity.findViewById(R.id.TabWrapper);
		if ( tabWrapper != null )
		{
			tabWrapper.removeAllViews(); // Cleanup First
			for (Tab t : _tabs) 
			{
				t.addTo(tabWrapper);
			}
	
			_currentTab = findCurrentTab();
			if (_currentTab != null) 
			{
				// The current tab is always visible, because isVisible is true when it matches. So
				// addTo has just inflated its view and getView is not null here.
				TextView tabView = _currentTab.getView();
				tabView.setBackgroundResource(R.drawable.tab_current);
				tabView.setTextColor(Color.WHITE);
				tabView.setTypeface(null, android.graphics.Typeface.BOLD);
				tabView.setVisibility(View.VISIBLE);
	
				HorizontalScrollView scroller = (HorizontalScrollView) _activity.findViewById(R.id.TabScroll);
				if ( scroller != null )
				{
					// Jumps back to the last known position first. The FakeTab added below then
					// smooth-scrolls to center the current tab after layout.
					scroller.scrollTo(_lastScrollX, 0);
					
					TextView fakeTab = new FakeTab(_activity);
					fakeTab.setText(">");
					tabWrapper.addView(fakeTab);
				}
			}
		}
	}

	/**
	 * Lists every clickable or visible tab with the current one preselected; picking an entry runs
	 * that tab's click action.
	 */
	public void selectTab() 
	{
		final ArrayList<CharSequence> items = new ArrayList<CharSequence>();
		final HashMap<Integer, Tab> map = new HashMap<Integer, Tab>();
		
		// Returns -1 when no tab matches, which leaves no item checked.
		Integer selected = populateTabArray(items, map, false);

		AlertDialog.Builder builder = new AlertDialog.Builder(_activity);
		builder.setTitle(R.string.title_select_tab);

		builder.setSingleChoiceItems(items.toArray(new CharSequence[0]),
				selected,
				new DialogInterface.OnClickListener() 
				{
					public void onClick(DialogInterface dialog, int item)
					{
						Tab tab = map.get(item);
						if (tab != null) 
						{
							// onClick ignores its view argument, so null works here. A tab without
							// an action only closes the dialog.
							tab.onClick(null);
						}
						dialog.dismiss();
					}
				});
		AlertDialog alert = builder.create();
		alert.show();
	}
	
	public void configureTabs() 
	{
		// Nothing opens unless the tab-configuration feature check returns true.
		if ( Features.tabConfigure().checkWithMessage(_activity) )
		{
			final ArrayList<CharSequence> items = new ArrayList<CharSequence>();
			final HashMap<Integer, Tab> map = new HashMap<Integer, Tab>();
			
			populateTabArray(items, map, true);
			boolean[] selected = new boolean[items.size()];
			for ( int i = 0; i < selected.length; i++ ) // Initialize the selected flags
			{
				// Keys run from 0 to size-1 with no gaps, so map.get(i) always finds a tab here.
				selected[i] = map.get(i).isConfiguredVisibility();
			}

			AlertDialog.Builder builder = new AlertDialog.Builder(_activity);
			builder.setTitle(R.string.title_configure_tabs);

			builder.setMultiChoiceItems(items.toArray(new CharSequence[0]),
					selected,
					new DialogInterface.OnMultiChoiceClickListener() 
					{
						@Override
						public void onClick(DialogInterface dialog, int which, boolean isChecked) 
						{
							showTab(map.get(which), isChecked);
						}
			});
			AlertDialog alert = builder.create();
			alert.show();
		}
	}

	/**
	 * Fills items with titles and maps each dialog position to its tab. i advances only for added
	 * tabs, so positions and keys line up. Returns the position of the tab matching the activity
	 * (the last one if several match), or -1.
	 */
	protected Integer populateTabArray(ArrayList<CharSequence> items, HashMap<Integer, Tab> map, boolean configure) 
	{
		Integer i = 0;
		Integer selected = -1;
		for (Tab t : _tabs) 
		{
			boolean canShow = t.isClickable() || t.isVisible();
			
			if ( configure )
			{
				// Configure mode ignores visibility and lists only clickable real tabs. This
				// excludes StaticTab, TabMenu, edit tabs and OtherTab.
				canShow = t.isClickable() && t.isAvailableAsTab();
			}
			
			if ( canShow ) 
			{
				if (t.matches(_activity)) 
				{
					selected = i;
				}
				items.add(t._title);
				map.put(i, t);
				i++;
			}
		}
		
		return selected;
	}

	@Override
	public void onPause() 
	{
		// Clearing the active flag stops the one-second debug refresh after its next run.
		showDebugInfo(false);
		
		unregisterForBackgroundQueue();
	}

	@Override
	public void onStart() 
	{
		// This override is required.
	}
	
	@Override
	public void onStop() 
	{
		// This override is required.
	}

	@Override
	public void onScrollChanged() 
	{
		HorizontalScrollView scroller = (HorizontalScrollView) _activity
				.findViewById(R.id.TabScroll);
		if (scroller != null) 
		{
			// Keeps the position so recreateTabs can restore it after rebuilding the views.
			_lastScrollX = scroller.getScrollX();
		}
	}

	private void registerForBackgroundQueue() 
	{
		MightyAssyncTaskQueue.registerListiner(this);
		// If work was queued while this manager was unregistered, the pulse starts at once.
		startAnimationIfQueueNotEmpty();
	}
	
	private void unregisterForBackgroundQueue() 
	{
		MightyAssyncTaskQueue.unregisterListiner(this);
		stopProgressAnimation();
	}
	
	/**
	 * Starts the in_progress animation only when the home view exists, the queue has work and no
	 * pulse is running. onAnimationEnd calls back here, so the pulse repeats until the queue
	 * empties.
	 */
	private void startAnimationIfQueueNotEmpty() 
	{
		View view = _activity.findViewById(R.id.TabHome);
		boolean isQueueEmpty = MightyAssyncTaskQueue.isQueueEmpty();
		if (view != null 
				&& !isQueueEmpty 
				&& !_showingAnimation) 
		{
			Animation anim = AnimationUtils.loadAnimation(_activity, R.anim.in_progress);
			anim.setAnimationListener(this);
			view.startAnimation(anim);
		}
	}

	protected void stopProgressAnimation()
	{
		// There is nothing to clear unless the listener reported a running animation.
		if (_showingAnimation) 
		{
			View view = _activity.findViewById(R.id.TabHome);
			view.clearAnimation();
		}
	}

	@Override
	public void onQueueStateChanged(boolean isEmpty) 
	{
		// An empty queue starts nothing; the running pulse ends and is not restarted.
		if (!isEmpty) 
		{
			startAnimationIfQueueNotEmpty();
		}
	}

	@Override
	public void onAnimationStart(Animation animation) 
	{
		_showingAnimation = true;
	}

	@Override
	public void onAnimationEnd(Animation animation) 
	{
		_showingAnimation = false;
		startAnimationIfQueueNotEmpty();
	}

	@Override
	public void onAnimationRepeat(Animation animation) 
	{
		// No-op
	}

	/**
	 * Returns the first tab in registration order whose title id matches, or null.
	 */
	public Tab getTabByTitleId(int tabTitleId) 
	{
		Tab ret = null;
		for (Tab t : _tabs) 
		{
			if (t.matchesTitle(tabTitleId))
			{
				ret = t;
				break;
			}
		}
		
		return ret;
	}
	
	// Debug Info ////////////////////////
	/** Indicates whether the debug information display is active. */
	boolean _isActive = false;
	/** The debug information view. */
	TextView _infoView = null;
	int _refreshCount = 0;
	
	/**
	 * Always false under tests. Otherwise it needs an active manager and the "debug" log category
	 * to be visible.
	 */
	protected boolean isShowDebugInfo()
	{
		return DatabaseHelper.isInTests() 
				? false
				: _isActive 
					&& MightyLog.isVisibleCategory("debug");
	}

	protected void showDebugInfo(boolean activate) 
	{
		_isActive = activate;
		showDebugInfo();
	}

	protected void showDebugInfo() 
	{
		if (isShowDebugInfo()) 
		{
			// The views are looked up and the debug menu wired only once. If R.id.DebugInfo is
			// absent, the lookup repeats on each call and no refresh is scheduled.
			if ( _infoView == null )
			{
				_infoView = (TextView) _activity.findViewById(R.id.DebugInfo);
				View menuView = _activity.findViewById(R.id.DebugMenu);
				menuView.setOnClickListener(new OnClickListener() 
				{
					@Override
					public void onClick(View v) 
					{
						MightyDebugUtils.mainDebugMenu(_activity);
					}
				});
				
				if ( _infoView != null )
				{
					UIHelper.showView(_activity, R.id.DebugInfoWrapper, true);
				}
			}
			
			if (_infoView != null) 
			{
				String info = MightyLog.getMemoryUsage();
				_infoView.setText(info);
	
				// Perform GC
				Runtime r = Runtime.getRuntime();
				// Requests a garbage collection on every refresh, after the memory reading is
				// shown.
				r.gc();
	
				// Rerun the display
				DatabaseHelper.handlerPost(new Runnable()
				{
					@Override
					public void run()
					{
						// Each run reposts itself after 1000 ms while isShowDebugInfo holds.
						// onPause clearing _isActive ends the loop.
						showDebugInfo();
					}
				}
				, 1000);
			}
		}
	}
}
