/*
 * Records undoable database changes as UndoStep objects in a static list with the newest first,
 * each tagged with the batch id current when it was added. Batches nest through a depth counter.
 * Only the outermost startUndoBatch and endUndoBatch open and commit the database transaction,
 * advance the batch id, trim old steps and run the after-batch hooks. Each start and end also
 * holds and releases content notifications, which are sent together when the hold count falls to
 * zero. Only one thread at a time may own batching or undo; it claims ownership by spinning and
 * gives it up when the outermost batch or undo ends.
 */
package com.fentavik.grocery.models;

import android.content.ContentValues;
import android.net.Uri;
import android.os.SystemClock;

import com.fentavik.grocery.db.DataSetChangeTracker;
import com.fentavik.grocery.db.DatabaseHelper;
import com.fentavik.grocery.db.RevisionManager;
import com.fentavik.sync.InstantSyncThread;

import java.util.ArrayList;
import java.util.HashMap;

public class UndoManager {

    /**
     * Nesting depth of open batches; every startUndoBatch call must be matched by one
     * endUndoBatch.
     */
    static int _inBatchDepth = 0;
    /**
     * Increments only when the outermost batch ends, so every step added during one outermost
     * batch shares the same id.
     */
    public static int _nextBatchId = 0;
    static int _holdNotificationsDepth = 0;

    static ArrayList<UndoStep> _undos = new ArrayList<UndoStep>();
    private static boolean _isUndoing = false;
    /**
     * Steps added since the outermost batch began; a non-zero count makes onAfterUndoBatch
     * schedule a sync.
     */
    private static int _newUndoCount = 0;


    public static boolean isUndoing() {
        return _isUndoing;
    }

    /**
     * Each repeat removes from the front every consecutive step with the first step's batch id.
     * For example, ids [7,7,6,5] with repeat 2 apply both 7s and then 6, leaving 5. All repeats
     * run in one transaction under one new revision, and the held notifications are sent once at
     * the end.
     */
    public static void undo(int repeat) {
        waitUntilNoOtherThreadIsUsingUndo();

        _isUndoing = true;
        holdNotifications();
        BaseModel.getDB().beginTransaction();

        RevisionManager.nextRevision();

        for (int t = 0; t < repeat; t++) {
            int lastUndoBatch = -1;
            while (_undos.size() > 0) {
                UndoStep step = _undos.get(0);
                if (lastUndoBatch != -1 && step._batchId != lastUndoBatch) break;
                lastUndoBatch = step._batchId;
                step.apply();
                _undos.remove(0);
            }
        }

        onAfterUndoBatch(repeat);

        BaseModel.getDB().setTransactionSuccessful();
        BaseModel.getDB().endTransaction();
        releaseNotifications();
        _isUndoing = false;
        allowOtherThreadsIn();
    }

    public static void undo() {
        undo(1);
    }

    /**
     * Each undo call removes at most one batch, so the loop stops once at most depth batches
     * remain.
     */
    public static void undoTillDepth(long depth) {
        while (getUndoDepth() > depth) {
            undo();
        }
    }


    /**
     * Wrapping the insert in a batch gives a step added outside any batch its own transaction and
     * batch id. Inside an open batch, it only raises the depth, and the step takes the batch's
     * current id.
     */
    protected static void addUndo(UndoStep undo) {
        startUndoBatch();
        _undos.add(0, undo);
        undo._batchId = _nextBatchId;
        _newUndoCount++;
        endUndoBatch();
    }

    protected static UndoStep createUpdateUndoStep(BaseModel model, Uri uri, String tableName, ContentValues values, String selection, String[] selectionArgs) {
        // The step's constructor reads the affected rows as they are now, so it must be created
        // before the update is written.
        UndoUpdateStep undo = new UndoUpdateStep(model, uri, tableName, values, selection, selectionArgs);
        addUndo(undo);
        return undo;
    }

    protected static UndoStep createDeleteUndoStep(BaseModel model, Uri uri, String tableName, String selection, String[] selectionArgs) {
        UndoDeleteStep undo = new UndoDeleteStep(model, uri, tableName, selection, selectionArgs);
        addUndo(undo);
        return undo;
    }

    static UndoStep createInsertUndoStep(BaseModel model, long id, Uri uri, String tableName, ContentValues values) {
        UndoInsertStep undo = new UndoInsertStep(model, id, uri, tableName, values);
        addUndo(undo);
        return undo;
    }


    /**
     * The held URIs are copied and the shared list cleared before notifying.
     * DataSetChangeTracker.end runs at once in tests; otherwise it is posted to run later through
     * DatabaseHelper.handlerPost.
     */
    public static void releaseNotifications() {
        _holdNotificationsDepth -= 1;

        if (_holdNotificationsDepth <= 0) {
            ArrayList<Uri> uris = new ArrayList<Uri>(BaseModel._heldNotifications);
            BaseModel._heldNotifications.clear();

            if (uris.size() > 0) {
                DataSetChangeTracker.start();
                for (Uri uri : uris) {
                    BaseModel.notifyDataChanges(uri);
                }
                final Runnable r = new Runnable() { public void run() {
                    DataSetChangeTracker.end();
                } };
                if (DatabaseHelper.isInTests()) {
                    r.run();
                }
                else {
                    DatabaseHelper.handlerPost(new Runnable() { public void run() { r.run(); } });
                }

            }
        }
    }


    public static void holdNotifications() {
        _holdNotificationsDepth += 1;
    }

    public static void endUndoBatch() {
        endUndoBatch(-1);
    }


    protected static void endUndoBatch(long deleteBatchId) {
        if (_inBatchDepth == 1) {
            // Lazy stat updates run before the depth drops, while the outermost transaction is
            // still open, so they are committed with the batch.
            BaseModel.processLazyStatUpdates();
        }
        _inBatchDepth -= 1;

        if (_inBatchDepth == 0) {
            BaseModel.getDB().setTransactionSuccessful();
            BaseModel.getDB().endTransaction();
            // Advanced after the commit, so steps from the next batch get a new id.
            _nextBatchId++;

            onAfterUndoBatch(_newUndoCount);

            if (deleteBatchId >= 0) {
                deleteUndoStepsWithBatchId(deleteBatchId);
            }

            allowOtherThreadsIn();
        }


        // Runs at every nesting level to balance the holdNotifications in each startUndoBatch.
        releaseNotifications();
    }


    /**
     * The batch's data changes are still committed; only its undo steps are removed.
     */
    public static void endUndoBatchLikeItNeverHappened() {
        // The id is read before endUndoBatch increments it. The steps are dropped only when this
        // call closes the outermost batch.
        long currentBatchId = _nextBatchId;
        endUndoBatch(currentBatchId);
    }


    private static void deleteUndoStepsWithBatchId(long batchId) {
        // Matches are collected first and removed afterwards, because removing from _undos while
        // iterating over it with for-each would throw ConcurrentModificationException.
        ArrayList<UndoStep> deleteSteps = new ArrayList<UndoStep>();
        for (UndoStep step : _undos) {
            if (step._batchId == batchId) {
                deleteSteps.add(step);
            }
        }

        for (UndoStep step : deleteSteps) {
            _undos.remove(step);
        }
    }


    public static void startUndoBatch() {
        startUndoBatch(true);
    }


    public static void startUndoBatch(boolean incrementNextRevision) {
        waitUntilNoOtherThreadIsUsingUndo();

        holdNotifications();


        // Trimming, the revision bump and the transaction start happen only for the outermost
        // batch, so nested batches share one revision and one transaction.
        if (_inBatchDepth == 0) {
            removeStepsByThreshold(UndoStep.MAX_STEPS);

            if (incrementNextRevision) RevisionManager.nextRevision();
            _newUndoCount = 0;
            BaseModel.getDB().beginTransaction();
        }

        _inBatchDepth += 1;
    }


    /**
     * Lock object guarding _batchThread, the thread that owns batching or undo at the moment.
     */
    protected static Long _blocker = 1L;
    protected static Thread _batchThread = null;

    // Spins until no other thread owns the undo batch, then claims it for the current thread
    protected static void waitUntilNoOtherThreadIsUsingUndo() {
        boolean canStart = false;

        Thread currentThread = Thread.currentThread();

        while (!canStart) {
            synchronized (_blocker) {
                // The owning thread may enter again, so nested batches on one thread don't block
                // themselves.
                if (_batchThread == null || _batchThread == currentThread) {
                    canStart = true;
                }
                else {
                    canStart = false;
                }

                if (canStart && _batchThread == null) {
                    _batchThread = currentThread;
                }
            }

            // The sleep also runs on the pass that succeeds, so each call waits at least one tick.
            SystemClock.sleep(1);
        }
    }


    protected static void allowOtherThreadsIn() {
        synchronized (_blocker) {
            // Ownership is cleared whatever the nesting depth.
            _batchThread = null;
        }
    }

    public static void removeStepsByThreshold(int threshold) {
        if (_inBatchDepth <= 0) {
            // Whole batches are removed from the oldest end, so the list can drop below the
            // threshold. For example, with threshold 500 and 502 steps whose oldest batch has 4
            // steps, all 4 are removed, leaving 498.
            while (_undos.size() > threshold) {
                int i = _undos.size() - 1;

                int removingBatchId = _undos.get(i)._batchId;
                do {
                    _undos.remove(i);
                    i--;
                }
                while (i >= 0 && _undos.get(i)._batchId == removingBatchId);
            }
        }
    }

    public static int getUndoSize() {
        return _undos.size();
    }

    /**
     * Counts runs of equal batch ids. Steps are added at the front with ids that never decrease,
     * so each batch forms one run. For example, [7,7,6,5] gives 3.
     */
    public static int getUndoDepth() {
        int result = 0;
        int prevBatchId = -1;
        for (UndoStep s : _undos) {
            if (s._batchId != prevBatchId) {
                prevBatchId = s._batchId;
                result++;
            }
        }
        return result;
    }

    public static void clearUndo() {
        _undos.clear();
        // Resets the depth and batch id but not the notification hold count or thread ownership.
        _inBatchDepth = 0;
        _nextBatchId = 0;
    }



    protected static HashMap<String, Runnable> _undoBatchSnippets = new HashMap<String, Runnable>();

    public static void registerAfterBatchSnippet(String key, Runnable snippet) {

        synchronized (_undoBatchSnippets) {
            // The first snippet registered under a key wins until the snippets run and are
            // cleared.
            if (!_undoBatchSnippets.containsKey(key)) {
                _undoBatchSnippets.put(key, snippet);
            }
        }
    }


    public static void onAfterUndoBatch(int undoCount) {

        if (undoCount > 0) {
            InstantSyncThread.scheduleNextInstantSync(3000);
        }

        synchronized (_undoBatchSnippets) {
            // Snippets run while the lock is held and are then cleared, so each registered snippet
            // runs once, at the next batch end or undo.
            for (Runnable r : _undoBatchSnippets.values()) {
                r.run();
            }
            _undoBatchSnippets.clear();
        }

    }

}
