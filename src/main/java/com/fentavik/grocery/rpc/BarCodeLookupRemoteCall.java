package com.fentavik.grocery.rpc;

import android.text.TextUtils;

import com.fentavik.grocery.ui.SettingsWrapper;

/**
 * Asks the server what product a barcode names. After run(), isFound() tells whether it knew the
 * barcode, and getValue gives the product fields (product_name, product_size, name, details,
 * fullname, comments).
 */
public class BarCodeLookupRemoteCall extends AbsRemoteCall {

	public BarCodeLookupRemoteCall(String barcode) {
		_params.put("barcode", barcode);
	}

	@Override
	protected String getServerURL() {
		return SettingsWrapper.getSettingString("server_url", SyncRemoteCall.SERVER_URL);
	}

	@Override
	protected String getMethodName() {
		return "barcode_lookup";
	}

	public boolean isFound() {
		return TextUtils.equals(getValue("result"), "1") && TextUtils.equals(getValue("found"), "1");
	}
}
