package com.fentavik.grocery.ui;

/**
 * Whether this installation's licence still has to be validated by the server
 * (ValidationRemoteCall2, run by the sync thread's update check). Until the server accepts it, it
 * does.
 */
public class CheckForUpdates {
	private static volatile boolean _validated = false;

	public static boolean isNeedValidation() {
		return !_validated;
	}

	public static void setValidated(boolean validated) {
		_validated = validated;
	}
}
