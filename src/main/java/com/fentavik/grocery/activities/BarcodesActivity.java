/*
 * Listing of every stored barcode: onOpenModel opens all BarcodeModel records. A typed new entry
 * is not inserted directly; it is passed to BarcodeLookupRunnable.lookupBarcode.
 */
package com.fentavik.grocery.activities;

import com.fentavik.grocery.lib.R;
import com.fentavik.grocery.models.BarcodeModel;
import com.fentavik.grocery.models.BaseModel;

/**
 * The stored barcodes with their product data. Adding looks a typed barcode up on the server.
 */
public class BarcodesActivity extends AbsListingActivity
{
	@Override
	protected BaseModel onCreateModel()
	{
		return new BarcodeModel();
	}

	@Override
	protected void onOpenModel(BaseModel model)
	{
		model.openAll();
	}

	@Override
	protected int getTitleResId()
	{
		return R.string.title_barcodes;
	}

	@Override
	public String getHelpLinkText()
	{
		return "barcodes";
	}

	@Override
	protected int getNewRecordTitleResId()
	{
		return R.string.msg_barcode_lookup;
	}

	@Override
	protected boolean onInsertNewRecord(String barcode)
	{
		// The lookup gets null and false as its last two arguments, and true is returned whatever
		// the lookup's outcome.
		BarcodeModel.BarcodeLookupRunnable.lookupBarcode(this, barcode, null, false);
		return true;
	}
}
