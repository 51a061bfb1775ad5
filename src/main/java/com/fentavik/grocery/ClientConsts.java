package com.fentavik.grocery;

import android.graphics.Color;

import java.util.Date;
import java.util.concurrent.TimeUnit;

/**
 * Interface fields are implicitly public static final, so every field here is a compile-time or
 * class-init constant, including the lowercase-named ones.
 */
public interface ClientConsts {
	interface CloudDeviceRegisterConsts {
		String DEVICE_TEST = "test";

		String DEVICE_ADD = "add";
		String DEVICE_FORCE_ADD = "force_add";
		String DEVICE_REMOVE = "remove";

		String DEVICE_LISTING = "list";
	}

	interface CloudConsts {
		long CLOUD_API_LEVEL5 = 5;

		// commands
		String CLOUD_REGISTER_DEVICE = "register_device";
		String CLOUD_SYNC_CHANGES = "sync_changes";

		String CLOUD_SIGNIN_ACCOUNT = "account_signin";
		String CLOUD_ACCOUNT_ARCHIVE = "account_archive";
		String CLOUD_ACCOUNT_UID = "account_uid";

		String CLOUD_RESTORE_PASSWORD = "restore_password";

		String CLOUD_CREATE_ACCOUNT = "create_account";
		String CLOUD_ACCOUNT_STATUS = "account_status";
		String CLOUD_DELETE_ACCOUNT = "delete_account";
		String CLOUD_SIGNOUT_ACCOUNT = "account_signout";
		
		// NOTE: does not have CLOUD_ prefix
		String PARAM_API_VERSION = "apiVersion";
		
		// compatibility API level - for this request/client.
		String PARAM_ACCOUNT_API = "account_api";

		String PARAM_METHOD_NAME = "methodName";
		String PARAM_SESSION_ID = "session_id";

		// parameters sent in register_device
		String PARAM_IS_PENDING = "is_pending";
		String PARAM_IS_REGISTERED = "is_registered";
		String PARAM_IS_WILL_APPLY = "is_will_apply";

		// parameters sent in sync_changes
		String PARAM_IS_APPLY_CHANGES = "is_apply_changes";
		String PARAM_IS_DONT_SEND_RECORDS = "is_dont_send_records";
		String PARAM_IS_FORCE_SYNC = "is_force_sync";
		String PARAM_IS_FORCE_WIPE_OUT = "force_wipe_out";

		// sent by server only
		String PARAM_IS_ACCOUNT_UPGRADED = "is_upgraded";

		int RECORDS_PER_JSON_PARTIAL = 30;

		int SMALL_JSON_CHANGE_SIZE = 4000;

		String CLOUD_RESULT = "result";
		String CLOUD_OK = "OK";

		/**
		 * Same key text as CLOUD_JSON_ERROR_CODE; both read the "error_code" field, so changing
		 * one without the other splits them.
		 */
		String CLOUD_ERROR_CODE = "error_code";
		String CLOUD_ERROR_CODE_REVISION_JUMP = "revisionjump";

		String CLOUD_ERROR_NO_ACCOUNT = "noaccount";
		String CLOUD_ERROR_NEED_UPGRADE = "upgradecloud";
		String CLOUD_ERROR_NEED_SIGNIN = "needsignin";

		String CLOUD_API_LEVEL = "api";

		// JSON error codes
		String CLOUD_JSON_ERROR_CODE = "error_code";
		String CLOUD_JSON_USER_MESSAGE = "user_message";
		String CLOUD_JSON_MESSAGE = "message";

		String CLOUD_JSON_NEED_APP_UPDATE = "need_app_update";
		String CLOUD_JSON_NEED_SIGNIN = "need_signin";

		/**
		 * All three polling intervals are milliseconds: 86400 s gives 86,400,000 ms and 60 s gives
		 * 60,000 ms.
		 */
		long POLLING_INTERVAL_AUTO_GCM = TimeUnit.SECONDS.toMillis(86400); // 1
																			// day
		long POLLING_INTERVAL_AUTO_NO_GCM = TimeUnit.SECONDS.toMillis(60); // 1
																			// min
		long POLLING_INTERVAL_AUTO_NO_GCM_IDLE = TimeUnit.SECONDS
				.toMillis(86400); // 1 day
	}

	// URI used to link to the website's help
	String HELP_EDIT_ACTIVITY = "edit-item-details";
	/**
	 * Appends an in-page anchor, giving "edit-item-details/#item-linking".
	 */
	String HELP_ITEM_LINKING = HELP_EDIT_ACTIVITY + "/#item-linking";
	String HELP_PRICE_COMPARE = "price-compare";

	String URL_APP_DOWNLOADS = "http://www.listmaker.example/downloads/";
	String URL_APP_PLANS = "http://www.listmaker.example/plans-for-shopping-list-app/";

	String URL_ABOUT = "http://www.listmaker.example/";
	String URL_FAQ = "http://www.listmaker.example/faq/";
	String URL_FORUM = "http://www.listmaker.example/forum/";
	String URL_USERS_GUIDE = "http://www.listmaker.example/shopping-list-app-users-guide/";

	String URL_WHATS_NEW = "http://www.listmaker.example/whats-new-in-shopping-list-app/";

	String URL_PRIVACY_POLICY = "http://www.listmaker.example/privacy/";

	String FILTER_POSTPONED_ALL = "all";
	String FILTER_POSTPONED_CURRENT = "current";
	String FILTER_POSTPONED_POSTPONED = "postponed";

	int COMMAND_BUTTON_WIDTH_DP = 45;

	int KEEP_SD_CARD_BACKUPS = 5;

	/**
	 * The 1000L makes the product long arithmetic, giving 86,400,000 ms.
	 */
	long EMERGENCY_BACKUP_INTERVAL = 1000L * 60 * 60 * 24;

	// time after we will stop monitoring for new changes to wait for delayed
	// notification
	long BACKUP_AGENT_DELAY_NOTIFICATION_SHORT = 30 * 1000L;
	// time after we will stop monitoring for new changes to wait for delayed
	// notification
	long BACKUP_AGENT_DELAY_NOTIFICATION = 5 * 60 * 1000L;
	// maximum interval between two backups to cloud, this limit is not checked
	// if there is no changes done
	long BACKUP_AGENT_FORCE_NOTIFICATION = 1000 * 60 * 60;

	/**
	 * Computed in int arithmetic; 86,400,000 fits below Integer.MAX_VALUE (2,147,483,647). A few
	 * more factors would overflow before widening to long.
	 */
	long ONE_DAY_MS = 1000 * 60 * 60 * 24;
	/**
	 * Seconds, not milliseconds: 86,400. Do not mix it with ONE_DAY_MS.
	 */
	long ONE_DAY = 60 * 60 * 24;

	/**
	 * Counted in seconds (3600 × 6 = 21,600, six hours), unlike the millisecond intervals around
	 * it.
	 */
	long BANNER_CHECK_INTERVAL = 3600 * 6; // how often we should check banner
											// online
	long VALIDATE_ACCOUNT_INTERVAL = ONE_DAY_MS; // used to trigger occasional user
									// subscription validation
	long VALIDATE_ACCOUNT_INTERVAL_DEBUG = 1000 * 60; // used to trigger occasional user
									// subscription validation

	long LIMIT_CLOUD_RECEIVED_RECORDS_WITH_UNDO = 50L;

	long LIMIT_UNDO_DEPTH = 10L;

	boolean IS_PROPAGATE_FAVORITES_TO_SHOPPING_LIST = false;
	boolean IS_PROPAGATE_PICKLIST_TO_SHOPPING_LIST = false;

	String BANNER_URL = "https://docs.google.com/spreadsheet/pub?hl=en_US&hl=en_US&key=YOUR_SPREADSHEET_KEY&single=true&gid=0&output=csv";

	String ADMARVEL_PROBABILITY_URL = "https://docs.google.com/spreadsheet/pub?hl=en_US&hl=en_US&key=YOUR_SPREADSHEET_KEY&single=true&gid=1&output=csv";

	int PANTRY_PERCENT_INCREMENT = 20;

	float TOLERABLE_PLAN_DIFF = 0.05f;

	int PANTRY_HIGHLIGHT_THRESHOLD = 30;

	int TABLET_WIDTH_THRESHOLD_DP = 500;

	/**
	 * Despite the lowercase name, this is a constant like the rest.
	 */
	boolean isAutoscalePageTitle = false;

	/**
	 * urlGuide contains urlHelpPagePlaceholder verbatim; change the two together.
	 */
	String urlGuide = "http://www.listmaker.example/shopping-list-app-users-guide/%page-placeholder%";
	String urlHelpPagePlaceholder = "%page-placeholder%";

	/**
	 * The deprecated Date constructor takes years since 1900 and a zero-based month, and it is
	 * interpreted in the device's local time zone.
	 */
	Date BETA_EXPIRY = new Date(115, 9, 17, 14, 00);

	/**
	 * Color.rgb packs an opaque ARGB int with alpha 255.
	 */
	int DARKGREEN = Color.rgb(0, 102, 0);
}
