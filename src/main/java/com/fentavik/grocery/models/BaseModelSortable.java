/*
 * Keeps rows ordered by an order_idx column whose values are spaced ORDER_GAP apart, so moving a
 * row usually rewrites only that row's index to a midpoint. Inserts go past the current maximum.
 * dragDrop places the moved row between the target and its neighbour, and when no integer is left
 * between them it renumbers every row through SortableParams and retries. Renumbering and moves
 * each run inside an undo batch.
 */
package com.fentavik.grocery.models;

import android.content.ContentValues;

import com.fentavik.grocery.db.DataSet;
import com.fentavik.grocery.db.DataSetBinding;

public abstract class BaseModelSortable extends BaseModel {

    public static final String ORDER_IDX = "order_idx";
    /**
     * Spacing between neighbouring order_idx values; it sets how many moves fit between two rows
     * before renumbering.
     */
    public static final int ORDER_GAP = 1024;

    @Override
    protected void onBeforeInsert(ContentValues values) {
        super.onBeforeInsert(values);
        ensureFieldValue(values, ORDER_IDX, getTailOrderIdx()); // set to a tail of the list
    }

    protected long getTailOrderIdx() {
        // With no rows, MAX gives the default 0 and the first row gets 1024; with a maximum of
        // 5120 the next row gets 6144.
        return queryFieldLong("MAX(" + ORDER_IDX + ")", null, null, 0) + ORDER_GAP;
    }

    protected void sortRecords(DataSet ds) {
        UndoManager.startUndoBatch();
        try {
            ds.setBackgroundQueries(false);
            // Rewrites indexes in cursor order as 1024, 2048, 3072 and so on, restoring full gaps.
            int i = ORDER_GAP;
            while (ds.moveToNext()) {
                ds.setField(ORDER_IDX, i);
                i += ORDER_GAP;
            }
            ds.close();
        } finally {
            UndoManager.endUndoBatch();
        }
    }

    public void dragDrop(int from, int to) {
        dragDrop(from, to, getSortableParams());
    }

    public void dragDrop(int from, int to, SortableParams params) {
        if (from != to) {

            UndoManager.startUndoBatch();
            try {

                DataSet ds = params.selectAllSortByIdx();
                // from and to are positions in the order_idx-sorted result, as in the displayed
                // list.
                if (ds.getCursor().moveToPosition(to)) {

                    long idx_to = ds.getFieldLong(ORDER_IDX);
                    long next_order_idx;

                    // Moving down puts the row between the target and the row after it; moving up,
                    // between the target and the row before; at either end a neighbour one gap
                    // away is assumed.
                    if (from < to) {
                        if (ds.getCursor().moveToNext()) {
                            next_order_idx = ds.getFieldLong(ORDER_IDX);
                        } else {
                            next_order_idx = idx_to + ORDER_GAP;
                        }
                    } else {
                        if (ds.getCursor().moveToPrevious()) {
                            next_order_idx = ds.getFieldLong(ORDER_IDX);
                        } else {
                            next_order_idx = idx_to - ORDER_GAP;
                        }
                    }

                    // Example: target 2048 and neighbour 3072 give delta 1024, so the moved row
                    // gets 2560; target 2560 and neighbour 2561 give delta 1, with no integer
                    // between them.
                    long delta = Math.abs(next_order_idx - idx_to);
                    if (delta > 1) {

                        if (ds.getCursor().moveToPosition(from)) {
                            long new_idx = (next_order_idx + idx_to) / 2;
                            ds.setField(ORDER_IDX, new_idx);
                        }

                    } else {
                        params.compressOrderIdx(); // not enough free space
                        // After renumbering the gaps are back to 1024, so the retry finds room.
                        dragDrop(from, to, params); // try again
                    }
                }

                ds.close();
            } finally {
                UndoManager.endUndoBatch();
            }
        }
    }

    protected SortableParams getSortableParams() {
        return new SortableParams();
    }

    /**
     * Supplies the row set that dragDrop and compressOrderIdx work on; subclasses can return their
     * own instance from getSortableParams.
     */
    public class SortableParams {
        public DataSet selectAllSortByIdx() {
            return open(null, null, ORDER_IDX);
        }

        public void compressOrderIdx() {
            sortRecords(selectAllSortByIdx());
        }
    }

    @Override
    public void onPopulateBindings(final DataSetBinding binding)  {
        super.onPopulateBindings(binding);
    }
}
