package com.fentavik.grocery.rpc;

import android.text.TextUtils;

import com.fentavik.grocery.BuildConfig;
import com.fentavik.grocery.ui.CheckForUpdates;
import com.fentavik.grocery.ui.SettingsWrapper;

/**
 * Asks the server to validate this installation's licence. run() is true only when the server
 * accepts it.
 */
public class ValidationRemoteCall extends AbsRemoteCall {

	public ValidationRemoteCall() {
		_params.put("application_id", BuildConfig.APPLICATION_ID);
		_params.put("version_code", String.valueOf(BuildConfig.VERSION_CODE));
		_params.put("session_id", SettingsWrapper.getSessionID());
	}

	@Override
	protected String getServerURL() {
		return SettingsWrapper.getSettingString("server_url", SyncRemoteCall.SERVER_URL);
	}

	@Override
	protected String getMethodName() {
		return "validate_license";
	}

	@Override
	public boolean run() {
		return super.run() && TextUtils.equals(getValue("result"), "1");
	}

	/** The validation the sync thread runs: its outcome is recorded for CheckForUpdates. */
	public static class ValidationRemoteCall2 extends ValidationRemoteCall {
		@Override
		public boolean run() {
			boolean valid = super.run();
			CheckForUpdates.setValidated(valid);
			return valid;
		}
	}
}
