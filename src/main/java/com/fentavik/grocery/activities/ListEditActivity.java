package com.fentavik.grocery.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;

import com.fentavik.grocery.db.DataSet;
import com.fentavik.grocery.lib.R;
import com.fentavik.grocery.models.AccountModel;
import com.fentavik.grocery.models.BaseModel;
import com.fentavik.grocery.models.ListModel;
import com.fentavik.grocery.ui.FormatHelper;
import com.fentavik.grocery.ui.MightyGroceryCommands;
import com.fentavik.grocery.ui.SingleChoicePopup;

/**
 * Edits a list: its name, its own favorites, master list and its sublists, sync with an account,
 * aisles; opens the list. ListModel and AbsListingModel show the sections that fit its type.
 */
public class ListEditActivity extends AbsEditActivity
{
	@Override
	protected BaseModel onCreateModel()
	{
		return new ListModel();
	}

	@Override
	protected int getLayoutResId()
	{
		return R.layout.edit_list;
	}

	@Override
	protected int getTitleResId()
	{
		return R.string.title_editlist;
	}

	protected ListModel list()
	{
		return (ListModel) _model;
	}

	/**
	 * Reads the record again, so every field and section shows the change.
	 */
	protected void reload()
	{
		onOpenModel(_model);
	}

	@Override
	protected void onImageClick(String fieldName)
	{
		if (ListModel.CALC_LISTSPECIFIC_FAVORITES_RESOURCE.equals(fieldName))
		{
			onListSpecificFavoritesClick(null);
		}
		else if (ListModel.CALC_MASTER_LIST_RESOURCE.equals(fieldName))
		{
			onMasterListClick(null);
		}
		else if (ListModel.CALC_SYNC_LIST_RESOURCE.equals(fieldName))
		{
			onSyncListClick(null);
		}
	}

	public void onListSpecificFavoritesClick(View view)
	{
		list().toggleListSpecificFavorites();
		reload();
	}

	public void onMasterListClick(View view)
	{
		list().toggleMasterList();
		reload();
	}

	/**
	 * The shopping lists, those shown with this master list checked; a tap links or unlinks one.
	 */
	public void onConfigureMasterListClick(View view)
	{
		final DataSet children = new ListModel().openChildrenOfMaster(_model.getId(), false);
		CharSequence[] names = children.getCursorAsArray(DataSet._NAME);
		boolean[] selected = new boolean[names.length];
		children.moveToReset();
		for (int i = 0; children.moveToNext(); i++)
		{
			selected[i] = children.getFieldLong("is_selected") == 1;
		}
		new AlertDialog.Builder(this).setTitle(R.string.command_choose_sublists)
				.setMultiChoiceItems(names, selected, new DialogInterface.OnMultiChoiceClickListener()
				{
					public void onClick(DialogInterface dialog, int which, boolean isChecked)
					{
						children.getCursor().moveToPosition(which);
						if (isChecked)
						{
							list().addChild(children.getId());
						}
						else
						{
							list().removeChild(children.getId());
						}
					}
				})
				.setPositiveButton(R.string.title_ok, null)
				.setOnDismissListener(new DialogInterface.OnDismissListener()
				{
					public void onDismiss(DialogInterface dialog)
					{
						children.close();
						reload();
					}
				})
				.show();
	}

	/**
	 * A synced list stops syncing; another one is linked to the account chosen.
	 */
	public void onSyncListClick(View view)
	{
		if (list().isSync())
		{
			list().unsync();
			reload();
			return;
		}
		new SingleChoicePopup(this, new AccountModel().openAll(), ListModel.ACCOUNT_UID,
				getString(R.string.title_sync_list), DataSet._NAME).show(null, new SingleChoicePopup.OnSingleChoiceResult()
		{
			public void onSingleChoiceResult(String fieldName, String value)
			{
				list().syncWith(FormatHelper.parseLong(value));
				reload();
			}
		});
	}

	public void onConfigureAislesClick(View view)
	{
		MightyGroceryCommands.startActivityForAisles(this, _model.getId());
	}

	/**
	 * The favorites of this list: it becomes the current list.
	 */
	public void onFavoritesClick(View view)
	{
		ListModel.setCurrentListId(_model.getId());
		MightyGroceryCommands.startActivityForFavorites(this);
	}

	public void onOpenClick(View view)
	{
		list().getType().onOpenClick(this, list());
	}
}
