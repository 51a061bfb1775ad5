/*
 * Edit screen for one barcode record. AbsEditActivity drives it through the hooks here: the model,
 * layout, title and menu. When the starting intent carries EXTRA_VALUES, onCreate sets an OK
 * result holding the record id and those same values, so the caller gets them back however the
 * screen is left. The suggest menu item sends the current record's id through
 * BarcodeSuggestRunnable.
 */
package com.fentavik.grocery.activities;

import android.content.ContentValues;
import android.content.Intent;
import android.os.Bundle;

import com.fentavik.grocery.lib.R;
import com.fentavik.grocery.models.BarcodeModel;
import com.fentavik.grocery.models.BaseModel;
import com.fentavik.grocery.ui.MightyGroceryCommands;

/**
 * A barcode and its product data. Opened for a result (a lookup from another screen), it hands
 * the barcode id and the caller's values back.
 */
public class BarcodeEditActivity extends AbsEditActivity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		ContentValues values = getIntent().getParcelableExtra(MightyGroceryCommands.EXTRA_VALUES);
		// Without EXTRA_VALUES no result is set here, and the caller gets Android's default
		// canceled result.
		if (values != null)
		{
			Intent result = new Intent();
			result.putExtra(MightyGroceryCommands.EXTRA_ID, getRecordId());
			result.putExtra(MightyGroceryCommands.EXTRA_VALUES, values);
			setResult(RESULT_OK, result);
		}
	}

	@Override
	protected BaseModel onCreateModel()
	{
		return new BarcodeModel();
	}

	@Override
	protected int getLayoutResId()
	{
		return R.layout.edit_barcode;
	}

	@Override
	protected int getTitleResId()
	{
		return R.string.title_barcodes;
	}

	@Override
	protected int getOptionsMenuResId()
	{
		return R.menu.barcode_menu;
	}

	@Override
	public boolean onOptionsItemSelected(android.view.MenuItem item)
	{
		if (item.getItemId() == R.id.MenuItemSuggest)
		{
			// The initializer block of this anonymous subclass sets _successResId before runInUI
			// is called, so the suggest-sent message is the one used on success.
			new BarcodeModel.BarcodeSuggestRunnable(_model.getId())
			{
				{
					_successResId = R.string.msg_barcode_suggest_sent;
				}
			}.runInUI(this);
			return true;
		}
		// Any other item is handled by the superclass.
		return super.onOptionsItemSelected(item);
	}
}
