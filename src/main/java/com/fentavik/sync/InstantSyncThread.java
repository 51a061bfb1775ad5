/*
 * Runs one background polling loop that every 500 ms asks its periodic tasks whether they are due,
 * and runs at most one due task per pass while holding a shared lock. Each task measures the time
 * since its last run against a list of trigger intervals: a default interval from the subclass
 * plus one-off delays added through scheduleNext. The tasks validate updates, manage cloud
 * messaging registration, and sync each active account by pulling newer cloud records or pushing
 * local changes. Other code shares the same lock through lockIfUnlocked, waitForInstantSyncLock
 * and unlockInstantSync. Status text reaches a single listener through DatabaseHelper.handlerPost.
 */
package com.fentavik.sync;

import android.os.SystemClock;
import android.text.TextUtils;

import com.google.android.c2dm.C2DMessaging;
import com.fentavik.grocery.db.DatabaseHelper;
import com.fentavik.grocery.db.RevisionManager;
import com.fentavik.grocery.lib.R;
import com.fentavik.grocery.models.AccountModel;
import com.fentavik.grocery.rpc.SyncRemoteCall;
import com.fentavik.grocery.rpc.ValidationRemoteCall;
import com.fentavik.grocery.ui.CheckForUpdates;
import com.fentavik.grocery.ui.Features;
import com.fentavik.grocery.ui.FormatHelper;
import com.fentavik.grocery.ui.MightyGroceryCommands;
import com.fentavik.grocery.ui.SettingsWrapper;
import com.fentavik.lib.MightyLog;
import com.fentavik.lib.MightyUncaughtExceptionHandler;

import java.util.ArrayList;
import java.util.Random;

public class InstantSyncThread extends Thread {
	
	public static interface OnInstantSyncListener {
		void onStatus(String status);
	}
	
	/**
	 * A task is due when its idle time exceeds any non-negative entry in _triggerIntervals. A
	 * negative default adds no entry, so only delays from scheduleNext can trigger that task.
	 */
	public abstract class AbsInstantSyncTask {
		/**
		 * Zero means the task has never been checked. The first isShowTime call then starts the
		 * clock and reports the task as due at once.
		 */
		private long _lastTime = 0;
		protected ArrayList<Long> _triggerIntervals = new ArrayList<Long>();
		public abstract long getDefaultTriggerInterval();
		public abstract void run();
		
		public boolean isShowTime() {
			
			if (DatabaseHelper.isInTests()) {
				return false;
			}
			
			if (_lastTime > 0) {
				
				// Example: last run at 10 000 ms, now 40 500 ms and intervals [30 000] give an
				// idle time of 30 500, so the task is due.
				long timeInIdle = SystemClock.elapsedRealtime() - _lastTime;
				
				synchronized (this) {
					
					for (Long interval : _triggerIntervals) {
						
						// The comparison is strict, so a delay of 0 fires on the first check after
						// any positive idle time. Negative entries never fire.
						if (interval >= 0 && timeInIdle > interval) {
							return true;
						}
					}
					return false;
				}
			} else {
				resetTiming();
				return true;
			}
		}
		
		/**
		 * Delays pile up until the list is next cleared, so the shortest one decides when the task
		 * runs.
		 */
		public void scheduleNext(long delayMs) {
			
			synchronized (this) {
				_triggerIntervals.add(delayMs);
			}
		}
		
		public void resetTiming() {
			resetTriggerIntervals();
			resetLastTime();
		}
		
		/**
		 * If the list is empty, the default interval is restored. Delays scheduled during run()
		 * are kept, because internalRun clears the list before run(), not after.
		 */
		protected void resetLastTime() {
			_lastTime = SystemClock.elapsedRealtime();
			synchronized (this) {
				if (_triggerIntervals.size() <= 0) {
					resetTriggerIntervals();
				}
			}
		}
		
		protected void resetTriggerIntervals() {
			synchronized (this) {
				_triggerIntervals.clear();
				long interval = getDefaultTriggerInterval();
				if (interval >= 0) {
					_triggerIntervals.add(interval);
				}
			}
		}
		
		/**
		 * The list is cleared first so that retries scheduled inside run(), such as a conflict
		 * delay or the resync after a pull, still count next time. The finally block clears the
		 * status and restarts the idle clock even when run() throws.
		 */
		protected void internalRun() {
			resetTriggerIntervals();
			try {
				run();
			} finally {
				setStatus(0);
				resetLastTime();
			}
		}
	}
	
	public class C2DMRegistrationTask extends AbsInstantSyncTask {

		@Override
		public long getDefaultTriggerInterval() {
			
			// A negative poll setting or an API level below 8 disables the periodic trigger.
			if (SettingsWrapper.getPollInterval() < 0) {
				return -1;
			}
			
			if (!MightyGroceryCommands.isCompatibleWithApi(8)) {
				return -1;
			}
			
			boolean isRegistered = !TextUtils.isEmpty(SettingsWrapper.getCloudRegistrationId());
			
			// Example: when registered, 3*60*60 = 10 800 s becomes 10 800 000 ms; when not
			// registered, it retries every 30 000 ms.
			long interval = isRegistered ? 3 * 60 * 60 : 30;
			interval *= 1000;
			
			return interval;
		}

		@Override
		public boolean isShowTime() {
			return super.isShowTime() && Features.sync().enabled();
		}

		@Override
		public void run() {
			
			if (!MightyGroceryCommands.isCompatibleWithApi(8)) {
				return;
			}
			
			if (DatabaseHelper.isInTests()) {
				return;
			}
			
			// Ids queued by scheduleNextRegistrationFor or scheduleNextUnregistrationFor take
			// priority. If any were handled, this run stops without re-registering.
			if (takeCareOfPendingRequests()) {
				return;
			}
			
			boolean isRegistered = !TextUtils.isEmpty(SettingsWrapper.getCloudRegistrationId());
			
			// An existing id is removed on the server and cleared locally before a fresh
			// registration is requested. That request is made only when an account is active.
			if (isRegistered) {
				InstantSyncManager.RegisterDeviceRunnable r = new InstantSyncManager.RegisterDeviceRunnable(SettingsWrapper.getCloudRegistrationId(), SyncRemoteCall.DEVICE_REMOVE);
				r.run();
				SettingsWrapper.setCloudRegistrationId("");
			}
			
			boolean isActiveAccount = AccountModel.isThereAnActiveAccount();
			
			if (isActiveAccount) {
				C2DMessaging.register(DatabaseHelper.getContext(), "sync-sender@mail.example");
			}
		}

		/**
		 * Copies and clears both pending ids while holding the singleton's monitor, then makes the
		 * remote calls after releasing it. Removal runs before addition.
		 */
		private boolean takeCareOfPendingRequests() {
			
			String unregister = null;
			String register = null;
			boolean hasPendingRequests = false;
			
			synchronized (InstantSyncThread.getInstance()) {
				
				if (InstantSyncThread.getInstance()._pendingUnregistrationId != null) {
					hasPendingRequests = true;
					unregister = InstantSyncThread.getInstance()._pendingUnregistrationId;
					InstantSyncThread.getInstance()._pendingUnregistrationId = null;
				}
				
				if (InstantSyncThread.getInstance()._pendingRegistrationId != null) {
					hasPendingRequests = true;
					register = InstantSyncThread.getInstance()._pendingRegistrationId;
					InstantSyncThread.getInstance()._pendingRegistrationId = null;
				}
			}
			
			if (unregister != null) {
				new InstantSyncManager.RegisterDeviceRunnable(unregister, SyncRemoteCall.DEVICE_REMOVE).run();
			}
			
			if (register != null) {
				new InstantSyncManager.RegisterDeviceRunnable(register, SyncRemoteCall.DEVICE_ADD).run();
			}
			
			return hasPendingRequests;
		}
	}
	
	public class InstantSyncTask extends AbsInstantSyncTask {

		static final String ERROR_CONFLICT = "conflict";

		@Override
		public long getDefaultTriggerInterval() {
			
			// Settings are in seconds. Example: 60 becomes 60 000 ms. A negative setting stays
			// negative and disables the default trigger.
			long pollIntervalSec = InstantSyncThread.isIdle() ? SettingsWrapper.getPollIntervalIdle() : SettingsWrapper.getPollInterval();
			
			return pollIntervalSec * 1000;
		}

		@Override
		public boolean isShowTime() {
			
			// The expression parses as (super && enabled) ? active : false, so the task is due
			// only if all three hold.
			return super.isShowTime() && Features.sync().enabled() ? AccountModel.isThereAnActiveAccount() : false;
		}

		@Override
		public void run() {
			doInstantSync();
		}
		
		private void doInstantSync() {
			
			MightyLog.t("debug", "------ doInstantSync ------");
			
			// Open cursor to get all "active" accounts
			AccountModel accounts = new AccountModel();
			try {
				
				setStatus(R.string.msg_sync_checking_for_changes);
				
				accounts.open("is_active = 1", null);
				
				while (accounts.moveToNext()) {
					
					// Pull if the cloud revision is newer, otherwise push
					checkChangesForAccount(accounts);
				}
			} finally {
				
				accounts.close();
				MightyLog.t("debug", "------ doInstantSync ------");
			}
		}

		/**
		 * Compares the server's revision_code with the stored cloud revision. Example: stored 12
		 * and server 15 means a pull from 12 to 15. An equal or lower value means a push from the
		 * stored local revision up to RevisionManager's current one. Returns false when the remote
		 * check fails.
		 */
		public boolean checkChangesForAccount(AccountModel accounts) {
			
			// Ask cloud for a code
			String accountUID = accounts.getUID();
			SyncRemoteCall r = new SyncRemoteCall();
			
			if (!r.checkForChanges(accountUID)) {
				MightyLog.d("sync", "checkForChanges returned false");
				return false;
			}
			
			long prevLocalRevision = accounts.getLocalRevisionCode();
			long prevCloudRevision = accounts.getCloudRevisionCode();
			long newCloudRevision = FormatHelper.parseLong(r.getValue("revision_code"));
			
			MightyLog.d("sync", "BEFORE prevLocal = " + prevLocalRevision + "; newLocal = " + RevisionManager.getCurrentRevision() + ", account_uid = " + accountUID);
			MightyLog.d("sync", "BEFORE prevCloud = " + prevCloudRevision + "; newCloud = " + newCloudRevision);
			
			boolean needToPullChanges = newCloudRevision > prevCloudRevision;
			
			boolean result = needToPullChanges ? 
					doPullChanges(accountUID, prevLocalRevision, prevCloudRevision, newCloudRevision)
					: doPushChanges(accountUID, 
							prevLocalRevision,
							RevisionManager.getCurrentRevision(),
							newCloudRevision);
			
			return result;
		}

		private boolean doPullChanges(String accountUID, long prevLocalRevision, long prevCloudRevision, long newCloudRevision) {
			
			setStatus(R.string.msg_sync_pulling_changes);
			
			InstantSyncManager sync = getManager(accountUID);
			
			boolean result = sync.pullRecordsFromCloud(prevCloudRevision, newCloudRevision);
			
			if (!result) {
				return false;
			}
			
			// Read now because the posted runnable uses a fresh InstantSyncManager, and getManager
			// replaces _manager on the next sync.
			final String customizedListsEnum = sync._customizedListsEnum;
			
			MightyLog.t("debug", "Pulled changes from cloud");
			
			final long f_prevLocalRevision = prevLocalRevision;
			final String f_accountUID = accountUID;
			
			// The restore is posted rather than run here, so this method returns true before the
			// records are applied. The cloud revision is stored only after the restore, and the
			// zero-delay schedule triggers another check.
			DatabaseHelper.handlerPostInBackground("Apply pulled changes", new Runnable() {
				
				@Override
				public void run() {
					MightyLog.t("debug", "Applying pulled changes");
					setStatus(R.string.msg_sync_applying_changes);
					
					InstantSyncManager sync = new InstantSyncManager();
					
					sync.restorePulledRecords(f_accountUID, f_prevLocalRevision, customizedListsEnum);
					
					// Update cloud revision for the account
					AccountModel.setCloudRevisionCode(f_accountUID, newCloudRevision);
					
					// Schedule another sync right away
					InstantSyncThread.scheduleNextInstantSync(0);
				}
			});
			
			return true;
		}

		private boolean doPushChanges(String accountUID, long prevLocalRevision, long newLocalRevision, long newCloudRevision) {
			
			final InstantSyncManager sync = getManager(accountUID);
			
			// The runnable only updates the status. It takes effect only if pushInstantly invokes
			// it.
			boolean result = sync.pushInstantly(prevLocalRevision, newLocalRevision, newCloudRevision, new Runnable() {
				@Override
				public void run() {
					setStatus(R.string.msg_sync_pushing_changes);
				}
			});
			
			if (!result) {
				
				MightyLog.d("debug", ">>>>> Push returned " + result + ", error_code = " + sync._errorCode);
				
				// The conflict retry waits a random 0 to 4999 ms. It outlives this run because
				// internalRun cleared the intervals before run().
				if (ERROR_CONFLICT.equals(sync._errorCode)) {
					// On conflict, retry after a random delay
					long delay = new Random().nextInt(5000);
					MightyLog.d("debug", ">>>>> Re-sync in " + delay + " ms");
					this.scheduleNext(delay);
				} 
				
				return false;
			}
			
			// Both revisions are stored only when the server reported a positive latest revision.
			// Otherwise the next pass pushes from the same previous local revision.
			if (sync._latestCloudRevision > 0) {
				AccountModel.setLocalRevisionCode(accountUID, newLocalRevision);
				AccountModel.setCloudRevisionCode(accountUID, sync._latestCloudRevision);
			}
			
			return true;
		}
		
	}

	public class CheckForUpdatesTask extends AbsInstantSyncTask {

		@Override
		public long getDefaultTriggerInterval() {
			
			// Returns -1 outside the special edition, and the constructor adds this task only in
			// that edition.
			if (!Features.isSpecialEdition()) {
				return -1;
			}
			
			return 60 * 60 * 1000; // "1 Hour" as default trigger
		}

		@Override
		public boolean isShowTime() {
			
			return super.isShowTime() && CheckForUpdates.isNeedValidation();
		}

		@Override
		public void run() {
			
			MightyLog.i("Instantly checking for updates.");
			
			ValidationRemoteCall.ValidationRemoteCall2 request = new ValidationRemoteCall.ValidationRemoteCall2();
			request.run();
		}
	
	}
	
	/**
	 * Replaced by getManager(accountUID) on every pull or push, so it refers to the most recent
	 * account's manager.
	 */
	private InstantSyncManager _manager;
	
	protected InstantSyncTask _instantSyncTask;
	protected C2DMRegistrationTask _cloudRegistrationTask;

	/**
	 * Order matters: run() stops after the first task it runs, so earlier tasks win within a pass.
	 */
	private ArrayList<AbsInstantSyncTask> _tasks = new ArrayList<AbsInstantSyncTask>();
	
	/**
	 * Static, so it is shared by all callers. It selects between the idle and normal poll
	 * intervals.
	 */
	protected static boolean _isIdle = true;
	/**
	 * Read and written only while holding the singleton's monitor.
	 */
	protected boolean _isLocked = false;
	
	private OnInstantSyncListener _listener;
	/**
	 * Set by the scheduling methods and consumed, then reset to null, by
	 * takeCareOfPendingRequests.
	 */
	private String _pendingRegistrationId;
	private String _pendingUnregistrationId;

	

	protected InstantSyncThread() {
		
		if (Features.isSpecialEdition()) {
			_tasks.add(new CheckForUpdatesTask());
		}

		_cloudRegistrationTask = new C2DMRegistrationTask();
		_instantSyncTask = new InstantSyncTask();
		
		_tasks.add(_cloudRegistrationTask);
		_tasks.add(_instantSyncTask);
	}
	
	private static InstantSyncThread _instance;
	
	public static InstantSyncThread getInstance() {
		
		if (_instance == null) {
			_instance = new InstantSyncThread();
		}
		return _instance;
	}
	
	public C2DMRegistrationTask getCloudRegistrationTask() {
		return _cloudRegistrationTask;
	}

	public static void scheduleNextInstantSync(long delayMs) {
		
		synchronized (getInstance()) {
			
			getInstance()._instantSyncTask.scheduleNext(delayMs);
		}
		
		MightyLog.d("debug", "Requested next Instant Sync in " + delayMs + " ms");
	}
	
	public static void scheduleNextCloudRegistration(long delayMs) {
		
		synchronized (getInstance()) {
			
			getInstance()._cloudRegistrationTask.scheduleNext(delayMs);
		}
		
		MightyLog.d("debug", "Requested next Cloud Registration in " + delayMs + " ms");
	}
	
	public static void resetTriggerIntervalsForAllTasks() {
		
		synchronized (getInstance()) {
			
			for (AbsInstantSyncTask t : getInstance()._tasks) {
				t.resetTriggerIntervals();
			}
		}
		
		MightyLog.d("debug", "Requested resetTriggerIntervalsForAllTasks");
	}
	
	public static boolean isIdle() {
		return _isIdle;
	}
	
	/**
	 * Resetting applies the new default interval immediately instead of after the next run.
	 */
	public static void setIdle(boolean value) {
		
		MightyLog.d("debug", "Switching Instant Sync to idle: " + value);
		_isIdle = value;
		
		// Reset Instant Sync timers
		getInstance()._instantSyncTask.resetTriggerIntervals();
	}

	@Override
	public void run() {
		
		super.run();
		
		MightyUncaughtExceptionHandler.registerUncaughtExceptionHandler();
		
		// Each pass runs at most one due task, then sleeps 500 ms.
		while (this.isAlive() && !this.isInterrupted()) {
			
			for (AbsInstantSyncTask t : _tasks) {
				
				if (!t.isShowTime()) {
					continue;
				}
				
				// While the lock is taken elsewhere, the task gets a zero delay so that it is
				// retried on a later pass.
				if (!lockIfUnlocked()) {
					t.scheduleNext(0);
					continue;
				}
				
				try {
					
					t.internalRun();
				} finally {
					
					unlockInstantSync();
				}
				break;
			}
			
			SystemClock.sleep(500);
		}
	}
	
	public InstantSyncManager getManager() {
		if (_manager == null) {
			_manager = new InstantSyncManager();
		}
		return _manager;
	}
	
	public InstantSyncManager getManager(String accountUID) {
		 _manager = new InstantSyncManager(accountUID);
		 return _manager;
	}
	
	/**
	 * 0 clears the status (null). The "none" detail setting always clears it, and the "simple"
	 * setting replaces any message with one generic string.
	 */
	protected void setStatus(int resId) {
		
		String status = null;

		if (SettingsWrapper.isSyncStatusDetailsNone())
			resId = 0;
		
		if (resId > 0) {
			
			int r = resId;
			
			if (SettingsWrapper.isSyncStatusDetailsSimple())
				r = R.string.msg_sync_simple;
			
			status = DatabaseHelper.getContext().getString(r);
		}
		
		setStatus(status);
	}
	
	protected void setStatus(String value) {
		
		final String status = value;
		
		// The listener is read when the posted runnable runs, not when setStatus is called.
		DatabaseHelper.handlerPost(new Runnable() {
			public void run() {
				
				if (_listener != null) {
					_listener.onStatus(status);
				}
			}
		});
	}
	
	
	public static boolean isLocked() {
		synchronized (getInstance()) {
			return getInstance()._isLocked;
		}
	}
	
	/**
	 * Non-blocking test-and-set. Each true result must be matched by unlockInstantSync.
	 */
	public static boolean lockIfUnlocked() {
		
		synchronized (getInstance()) {
			
			if (getInstance()._isLocked) {
				return false;
			}
			
			getInstance()._isLocked = true;
			MightyLog.d("debug", "Locked Instant Sync");
			
			return true;
		}
	}
	
	/**
	 * Blocks, polling every 250 ms, until the lock is taken. It also sleeps once after getting it.
	 * The caller must call unlockInstantSync.
	 */
	public static void waitForInstantSyncLock() {
		
		boolean wasLocked = false;
		
		while (!wasLocked) {
			
			synchronized (getInstance()) {
				
				if (!getInstance()._isLocked) {
					getInstance()._isLocked = true;
					wasLocked = true;
					MightyLog.d("debug", "Locked Instant Sync");
				}
			}
			
			SystemClock.sleep(250);
		}
	}
	
	public static void unlockInstantSync() {
		
		synchronized (getInstance()) {
			
			getInstance()._isLocked = false;
			MightyLog.d("debug", "Unlocked Instant Sync");
		}
		
	}
	
	public static void setListener(OnInstantSyncListener listener) {
		
		getInstance()._listener = listener;
	}

	/**
	 * A second call before the registration task runs overwrites the earlier id. The lock is
	 * reentrant, so scheduling inside it is allowed.
	 */
	public static void scheduleNextRegistrationFor(String registrationId) {
		
		synchronized (getInstance()) {
			getInstance()._pendingRegistrationId = registrationId;
			scheduleNextCloudRegistration(0);
		}
	}

	public static void scheduleNextUnregistrationFor(String cloudRegistrationId) {
		
		synchronized (getInstance()) {
			getInstance()._pendingUnregistrationId = cloudRegistrationId;
			scheduleNextCloudRegistration(0);
		}
	}
	

}
