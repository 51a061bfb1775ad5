package com.fentavik.grocery.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.text.TextUtils;
import android.widget.Toast;

import com.fentavik.grocery.db.DatabaseHelper;
import com.fentavik.grocery.lib.R;

/**
 * A task with a title and messages. run() executes it on the calling thread; runInUI(activity)
 * executes it as a background task with a progress dialog (MightyGroceryCommands) and then calls
 * postExecute on the UI thread, which shows the error (title _errorResId, text from the error
 * message provider) or the success message (_successResId, as a toast when _toastSuccessMessage,
 * else in a dialog).
 */
public abstract class MightyRunnable implements Runnable {

	public interface OnErrorMessageProvider {
		String getErrorMessage();
	}

	protected int _titleResId = 0;
	protected int _errorResId = 0;
	protected int _successResId = 0;
	protected boolean _toastSuccessMessage = true;
	protected boolean _result = false;
	protected Activity _activity;
	private OnErrorMessageProvider _errorMessageProvider;

	protected abstract void execute();

	/** Subclasses wrap execute here (locks and the like). */
	protected void executeWrapper() {
		execute();
	}

	/** On the UI thread after runInUI's execution. */
	protected void postExecute() {
		if (_result) {
			showSuccessMessage();
		} else {
			showErrorMessage();
		}
	}

	public void run() {
		executeWrapper();
	}

	public void runInUI(Activity activity) {
		_activity = activity;
		MightyGroceryCommands.doTaskInBackground(getClass().getName(), activity, getTitleResId(), new Runnable() {
			public void run() {
				if (!isProgressIndeterminate()) {
					MightyGroceryCommands.setProgressMax(getProgressMax());
				}
				executeWrapper();
			}
		}, new Runnable() {
			public void run() {
				postExecute();
			}
		});
	}

	public boolean isProgressIndeterminate() {
		return true;
	}

	public int getProgressMax() {
		return 0;
	}

	protected int getTitleResId() {
		return _titleResId;
	}

	public void setErrorMessageProvider(OnErrorMessageProvider provider) {
		_errorMessageProvider = provider;
	}

	/** The provider's message, else the error title, else a generic text. */
	public String getErrorMessage() {
		String message = _errorMessageProvider == null ? null : _errorMessageProvider.getErrorMessage();
		if (TextUtils.isEmpty(message)) {
			message = DatabaseHelper.getContext().getString(_errorResId != 0 ? _errorResId : R.string.msg_error_internet_connection_problem);
		}
		return message;
	}

	public void showErrorMessage() {
		new AlertDialog.Builder(_activity)
			.setTitle(_errorResId != 0 ? _errorResId : R.string.title_error)
			.setMessage(getErrorMessage())
			.setPositiveButton(R.string.title_ok, null)
			.show();
	}

	public void showSuccessMessage() {
		if (_successResId == 0) return;
		if (_toastSuccessMessage) {
			Toast.makeText(_activity, _successResId, Toast.LENGTH_SHORT).show();
		} else {
			new AlertDialog.Builder(_activity)
				.setTitle(getTitleResId() != 0 ? getTitleResId() : R.string.title_success)
				.setMessage(_successResId)
				.setPositiveButton(R.string.title_ok, null)
				.show();
		}
	}
}
