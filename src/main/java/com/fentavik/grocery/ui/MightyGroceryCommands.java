/*
 * Moves the app between screens and runs the work the screens share. Every screen start goes
 * through startActivity, where the static _movingForward flag decides between stacking a new
 * screen and bringing an open one to the front; the flag is cleared after each start. Long work
 * goes onto MightyAssyncTaskQueue through doTaskInBackground, which can show a progress dialog.
 * The running task reaches that dialog through _progress and the setProgress methods, which post
 * each change to the main thread. Toasts and questions also appear on the main thread.
 */
package com.fentavik.grocery.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.MenuItem;
import android.widget.Toast;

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
import com.fentavik.grocery.deals.DealHonestDiscountsActivity;
import com.fentavik.grocery.lib.R;
import com.fentavik.grocery.models.AccountModel;
import com.fentavik.grocery.models.AisleModel;
import com.fentavik.grocery.models.BarcodeModel;
import com.fentavik.grocery.models.BaseModel;
import com.fentavik.grocery.models.FavoriteItemModel;
import com.fentavik.grocery.models.HistoryItemModel;
import com.fentavik.grocery.models.ListModel;
import com.fentavik.grocery.models.ProductModel;
import com.fentavik.grocery.models.RecipeItemModel;
import com.fentavik.grocery.models.RecipeModel;
import com.fentavik.grocery.models.UndoManager;
import com.fentavik.grocery.models.UnitsModel;

/**
 * The transitions between screens, the options-menu commands all screens share, background
 * tasks with their progress, messages and questions.
 */
public class MightyGroceryCommands
{
	/**
	 * Intent extra keys read by the screens these methods open.
	 */
	public static final String EXTRA_ID = "_id";
	public static final String EXTRA_LIST_ID = "list_id";
	public static final String EXTRA_SOURCE_ID = "source_id";
	public static final String EXTRA_VALUES = "values";
	public static final String EXTRA_HELP_TOPIC = "help_topic";

	/**
	 * Request code that the caller's onActivityResult sees for the barcode edit screen.
	 */
	public static final int REQUEST_BARCODE = 1;

	/**
	 * A screen that has a help page names its topic.
	 */
	public interface OnHelpLinkProvider
	{
		public String getHelpLinkText();
	}

	/**
	 * Set right before a screen opens a deeper screen (an edit screen): that one is stacked on top.
	 * Otherwise (tabs) a screen already open is brought to the front. Each start clears it.
	 */
	public static boolean _movingForward = false;

	/**
	 * The dialog of the task now running on the queue, or null. It is set and cleared by the
	 * worker around each task, and read by setProgressMax and setProgressIncrementBy.
	 */
	private static ProgressDialog _progress = null;
	private static Handler _handler = null;

	// Transitions ///////////////////////

	protected static void startActivity(Activity activity, Intent intent)
	{
		// Tab-style start: an instance already in the task is brought to the front instead of a
		// second one being created; Android hands it this intent through onNewIntent.
		if (!_movingForward)
		{
			intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		}
		// Cleared before starting, so a flag set for one start does not leak into the next one.
		_movingForward = false;
		activity.startActivity(intent);
	}

	protected static void startActivity(Activity activity, Class<?> cls)
	{
		startActivity(activity, new Intent(activity, cls));
	}

	public static void startActivityHome(Activity activity)
	{
		Intent intent = new Intent(activity, ShoppingListActivity.class);
		// Setting _movingForward keeps REORDER_TO_FRONT off, so CLEAR_TOP can close every screen
		// above the shopping list.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		_movingForward = true;
		startActivity(activity, intent);
	}

	public static void startActivityForListOfLists(Activity activity)
	{
		startActivity(activity, ListOfListsActivity.class);
	}

	public static void startActivityForCurrentList(Activity activity)
	{
		startActivity(activity, ShoppingListActivity.class);
	}

	/**
	 * The list becomes the current one and opens.
	 */
	public static void startActivityForList(Activity activity, long listId)
	{
		// The intent carries no list id, so the shopping list screen is told which list to show
		// through the current-list setting; the order of these two calls matters.
		ListModel.setCurrentListId(listId);
		startActivityForCurrentList(activity);
	}

	public static void startActivityForPick(Activity activity)
	{
		startActivity(activity, PickActivity.class);
	}

	public static void startActivityForMyPicks(Activity activity, long sourceId)
	{
		Intent intent = new Intent(activity, PickActivity.class);
		// If a pick screen is already open, it is brought to the front and receives this source id
		// through onNewIntent.
		intent.putExtra(EXTRA_SOURCE_ID, sourceId);
		startActivity(activity, intent);
	}

	public static void startActivityForFavorites(Activity activity)
	{
		startActivity(activity, FavoritesActivity.class);
	}

	public static void startActivityForHistory(Activity activity)
	{
		startActivity(activity, HistoryActivity.class);
	}

	public static void startActivityForSearch(Activity activity)
	{
		startActivity(activity, SearchActivity.class);
	}

	public static void startActivityForRecipes(Activity activity)
	{
		startActivity(activity, ListOfRecipesActivity.class);
	}

	/**
	 * The ingredients screen on the recipe it showed last (any recipe the first time).
	 */
	public static void startActivityForAnyRecipe(Activity activity)
	{
		startActivity(activity, RecipeIngredientsActivity.class);
	}

	public static void startActivityForRecipeIngredients(Activity activity, long recipeId)
	{
		Intent intent = new Intent(activity, RecipeIngredientsActivity.class);
		intent.putExtra(EXTRA_ID, recipeId);
		startActivity(activity, intent);
	}

	public static void startActivityForMore(Activity activity)
	{
		startActivity(activity, MoreActivity.class);
	}

	public static void startActivityForDeals(Activity activity)
	{
		startActivity(activity, DealHonestDiscountsActivity.class);
	}

	public static void startActivityForBarcodes(Activity activity)
	{
		startActivity(activity, BarcodesActivity.class);
	}

	/**
	 * Aisles of the current list.
	 */
	public static void startActivityForAisles(Activity activity)
	{
		// Reads the current list id now, at the time of the call.
		startActivityForAisles(activity, ListModel.getCurrentListId());
	}

	public static void startActivityForAisles(Activity activity, long listId)
	{
		Intent intent = new Intent(activity, AislesActivity.class);
		intent.putExtra(EXTRA_LIST_ID, listId);
		startActivity(activity, intent);
	}

	public static void startActivityForUnits(Activity activity)
	{
		startActivity(activity, UnitsActivity.class);
	}

	public static void startActivityForAccounts(Activity activity)
	{
		startActivity(activity, AccountsActivity.class);
	}

	public static void startActivityForSettings(Activity activity)
	{
		startActivity(activity, SettingsActivity.class);
	}

	/**
	 * The edit screen of the model's kind, on the record with the id.
	 */
	public static void startActivityForModelAndId(Activity activity, BaseModel model, long id)
	{
		Intent intent = new Intent(activity, getEditActivityClass(model));
		intent.putExtra(EXTRA_ID, id);
		// Edit screens are stacked, so going back returns to the screen that opened them.
		_movingForward = true;
		startActivity(activity, intent);
	}

	public static Class<?> getEditActivityClass(BaseModel model)
	{
		// Tested top to bottom, and the first match wins, so a model class that extends another
		// must be listed before its base. A model that matches none gets the generic EditActivity.
		return model instanceof FavoriteItemModel ? FavoriteEditActivity.class
				: model instanceof HistoryItemModel ? HistoryEditActivity.class
				: model instanceof ProductModel ? ProductEditActivity.class
				: model instanceof RecipeItemModel ? RecipeItemEditActivity.class
				: model instanceof RecipeModel ? RecipeEditActivity.class
				: model instanceof ListModel ? ListEditActivity.class
				: model instanceof AisleModel ? AisleEditActivity.class
				: model instanceof UnitsModel ? UnitsEditActivity.class
				: model instanceof BarcodeModel ? BarcodeEditActivity.class
				: model instanceof AccountModel ? AccountEditActivity.class
				: EditActivity.class;
	}

	/**
	 * The barcode's screen opens for a result; it hands the barcode id and the values back.
	 */
	public static void startActivityForBarcodeResult(Activity activity, long barcodeId, ContentValues values)
	{
		Intent intent = new Intent(activity, BarcodeEditActivity.class);
		intent.putExtra(EXTRA_ID, barcodeId);
		intent.putExtra(EXTRA_VALUES, values);
		// Bypasses startActivity, so no reorder flag is added; the flag is still cleared so that
		// it does not affect the next start.
		_movingForward = false;
		activity.startActivityForResult(intent, REQUEST_BARCODE);
	}

	/**
	 * The help page on the topic the screen names.
	 */
	public static void onMoreHelp(Activity activity)
	{
		Intent intent = new Intent(activity, HelpActivity.class);
		// Screens that name no topic open help with no topic extra.
		if (activity instanceof OnHelpLinkProvider)
		{
			intent.putExtra(EXTRA_HELP_TOPIC, ((OnHelpLinkProvider) activity).getHelpLinkText());
		}
		_movingForward = true;
		startActivity(activity, intent);
	}

	// Shared commands ///////////////////////

	/**
	 * Runs the options-menu commands that every screen shares (R.menu.common_options_menu).
	 * Returns false for any other item.
	 */
	public static boolean handleCommand(Activity activity, MenuItem item)
	{
		int id = item.getItemId();
		if (id == R.id.MenuItemUndo)
		{
			// Undo changes the database, so it runs on the queue behind any earlier task, with a
			// progress message on this activity.
			doTaskInBackground("Undo", activity, R.string.msg_undoing, new Runnable()
			{
				public void run()
				{
					UndoManager.undo();
				}
			});
		}
		else if (id == R.id.MenuItemSettings)
		{
			startActivityForSettings(activity);
		}
		else if (id == R.id.MenuItemHelp)
		{
			onMoreHelp(activity);
		}
		else
		{
			// Returns false so the calling screen can handle its own menu items.
			return false;
		}
		return true;
	}

	// Background tasks ///////////////////////

	public static void doTaskInBackground(String name, Runnable task)
	{
		doTaskInBackground(name, null, 0, task, null);
	}

	public static void doTaskInBackground(String name, Activity activity, int messageResId, Runnable task)
	{
		doTaskInBackground(name, activity, messageResId, task, null);
	}

	/**
	 * Runs the task on the background queue; with an activity a progress dialog shows the message
	 * until the task ends. onDone (may be null) then runs on the main thread. Under tests the task
	 * and onDone run at once, in the caller's thread.
	 */
	public static void doTaskInBackground(String name, Activity activity, int messageResId, final Runnable task, final Runnable onDone)
	{
		// Runs synchronously with no dialog and no queue, so a test sees the task's effects as
		// soon as this returns.
		if (DatabaseHelper.isInTests())
		{
			task.run();
			if (onDone != null)
			{
				onDone.run();
			}
			return;
		}

		final ProgressDialog progress;
		// The dialog needs both an activity and a message. It cannot be cancelled, so the user
		// waits for the task to finish.
		if (activity != null && messageResId != 0)
		{
			progress = new ProgressDialog(activity);
			progress.setMessage(activity.getString(messageResId));
			progress.setIndeterminate(true);
			// Without this, a back press could close the dialog while the task keeps running.
			progress.setCancelable(false);
			progress.show();
		}
		else
		{
			progress = null;
		}

		MightyAssyncTaskQueue.addTask(name, new Runnable()
		{
			public void run()
			{
				// Set on the worker thread right before the task, so a task can report progress
				// without holding the dialog itself. Since there is one worker, _progress always
				// belongs to the task now running.
				_progress = progress;
				try
				{
					task.run();
				}
				finally
				{
					// Cleared in finally, so progress calls after a failed task do not reach its
					// dialog.
					_progress = null;
				}
			}
		}, new Runnable()
		{
			public void run()
			{
				// Runs on the main thread after the task. isShowing skips a dialog that has
				// already closed, for example with its activity.
				if (progress != null && progress.isShowing())
				{
					progress.dismiss();
				}
				if (onDone != null)
				{
					onDone.run();
				}
			}
		});
	}

	/**
	 * Sets the number of steps the running task's progress dialog counts.
	 */
	public static void setProgressMax(final int max)
	{
		// Read once into a local because the worker may clear _progress at any moment. The dialog
		// is changed only on the main thread, through post.
		final ProgressDialog progress = _progress;
		if (progress != null)
		{
			post(new Runnable()
			{
				public void run()
				{
					// Switches the dialog from an open-ended spinner to a counted bar. For
					// example, setProgressMax(10) followed by ten setProgressIncrementBy(1) calls
					// fills it.
					progress.setIndeterminate(false);
					progress.setMax(max);
				}
			});
		}
	}

	public static void setProgressIncrementBy(final int diff)
	{
		final ProgressDialog progress = _progress;
		if (progress != null)
		{
			post(new Runnable()
			{
				public void run()
				{
					// Adds diff to the current count; a task that never set a maximum still uses
					// the dialog's default maximum.
					progress.incrementProgressBy(diff);
				}
			});
		}
	}

	/**
	 * Runs on the main thread, after what it is doing now.
	 */
	public static void post(Runnable r)
	{
		// The handler is created once, under the class lock, so this method can be called from any
		// thread, including the worker.
		synchronized (MightyGroceryCommands.class)
		{
			if (_handler == null)
			{
				_handler = new Handler(Looper.getMainLooper());
			}
		}
		_handler.post(r);
	}

	// Messages ///////////////////////

	public static void toastMessage(int messageResId)
	{
		// Uses the application context, so a toast can be shown without an activity, even from
		// background work.
		toastMessage(DatabaseHelper.getContext().getString(messageResId));
	}

	public static void toastMessage(final String message)
	{
		Runnable r = new Runnable()
		{
			public void run()
			{
				Toast.makeText(DatabaseHelper.getContext(), message, Toast.LENGTH_LONG).show();
			}
		};
		// On the main thread, the toast shows at once; from any other thread, it is posted there.
		if (Looper.myLooper() == Looper.getMainLooper())
		{
			r.run();
		}
		else
		{
			post(r);
		}
	}

	/**
	 * The message comes before the title in the arguments. Either runnable may be null, and then
	 * that button only closes the dialog.
	 */
	public static void showUserYesNoQuestion(Activity activity, int messageResId, int titleResId,
			final Runnable yes, final Runnable no)
	{
		new AlertDialog.Builder(activity)
				.setTitle(titleResId)
				.setMessage(messageResId)
				.setPositiveButton(R.string.command_yes, new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int which)
					{
						if (yes != null)
						{
							yes.run();
						}
					}
				})
				.setNegativeButton(R.string.command_no, new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int which)
					{
						if (no != null)
						{
							no.run();
						}
					}
				})
				.show();
	}

	public static boolean isCompatibleWithApi(int level)
	{
		// True when the device's API level is at least the given level, for example 21 on a device
		// with API level 23.
		return Build.VERSION.SDK_INT >= level;
	}
}
