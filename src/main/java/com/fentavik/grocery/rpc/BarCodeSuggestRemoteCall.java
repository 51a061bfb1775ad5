package com.fentavik.grocery.rpc;

import android.text.TextUtils;

import com.fentavik.grocery.models.BarcodeModel;
import com.fentavik.grocery.ui.SettingsWrapper;

/**
 * Sends the product data of a stored barcode to the server as a suggestion for that barcode;
 * run() is true when the server took it.
 */
public class BarCodeSuggestRemoteCall extends AbsRemoteCall {
	private static final String[] FIELDS = { BarcodeModel.BARCODE, BarcodeModel.PRODUCT_NAME, BarcodeModel.PRODUCT_SIZE,
		"name", BarcodeModel.DETAILS, BarcodeModel.FULLNAME, BarcodeModel.COMMENTS };

	public BarCodeSuggestRemoteCall(BarcodeModel barcode) {
		for (String field : FIELDS) {
			_params.put(field, barcode.getField(field));
		}
	}

	@Override
	protected String getServerURL() {
		return SettingsWrapper.getSettingString("server_url", SyncRemoteCall.SERVER_URL);
	}

	@Override
	protected String getMethodName() {
		return "barcode_suggest";
	}

	@Override
	public boolean run() {
		return super.run() && TextUtils.equals(getValue("result"), "1");
	}
}
