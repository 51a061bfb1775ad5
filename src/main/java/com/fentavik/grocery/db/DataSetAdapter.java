package com.fentavik.grocery.db;

import android.app.Activity;
import android.app.ListActivity;
import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ListAdapter;

import com.fentavik.grocery.lib.R;
import com.fentavik.grocery.ui.UIHelper;

/**
 * Adapter for {@link DataSet} that binds data fields to row views using
 * key-value bindings.
 */
public class DataSetAdapter extends CursorAdapter implements ListAdapter,
		DataSet.OnRecordChangeListener, DataSet.OnCursorUpdateListener {

	protected final static int CACHE_SIZE = 20;
	protected int _rowViewResId = 0;

	protected DataSetBinding _bindings;

	protected DataSet _dataset;

	protected Activity _activity;

	protected boolean _isEditMode = false;

	public DataSetAdapter(Activity activity, DataSet dataset,
                          boolean backgroundQueries) {
		// Auto-requery is off; later cursor replacements arrive from the dataset through
		// onUpdatedCursor instead.
		super(activity, dataset.getCursor(), false);
		_activity = activity;
		_dataset = dataset;
		_rowViewResId = R.layout.item_row;

		_dataset.setBackgroundQueries(backgroundQueries);
		// The dataset calls back onUpdatedRecord and onUpdatedCursor on this adapter.
		_dataset.setRecordUpdateListener(this);
        _dataset.setCursorUpdateListener(this);

		// change listening is turned off while running tests
        _dataset.setListenToChanges(!DatabaseHelper.isInTests());

        _bindings = new DataSetBinding(dataset);

		populateItemRowBindings();
        // Run once here so an activity implementing OnDataSetChangeListener sees the initial
        // dataset, not only later changes.
        onChangedDataset();
	}

	public DataSetAdapter(Activity activity, DataSet dataset) {
		this(activity, dataset, true);

	}

    /**
     * Every row control is bound to "_id". findRecordFor expects a clicked view's tag to be that
     * record id as a Long, and moves to the row's cursor position kept by bindView.
     */
    protected void populateItemRowBindings() {
        _bindings.addBinding(R.id.ImageButtonExpand,  "_id");

        _bindings.addBinding(R.id.ImageButtonCheckbox,  "_id");

        _bindings.addBinding(R.id.ImageButtonDelete, "_id");

        _bindings.addBinding(R.id.ColumnWrapper2, "_id");

        _bindings.addBinding(R.id.ButtonDecrease, "_id");
        _bindings.addBinding(R.id.ButtonIncrease, "_id");
    }

    /**
     * Moves the dataset to the row the view is in, by the row's cursor position: ids repeat in a
     * union of tables (search). Returns false for a null view, an untagged view or a view outside
     * a row. A tag of any type other than Long throws ClassCastException.
     */
    public boolean findRecordFor(View view) {

		if (view == null || (Long) view.getTag() == null || findParentView(view) == null) {
			return false;
		}
		else {
			return this._dataset.getCursor().moveToPosition(((Long) findParentView(view).getTag(R.layout.item_row)).intValue());
		}
	}

	public DataSet getDataset() {
		return _dataset;
	}


	@Override
	public void changeCursor(Cursor cursor) {
		super.changeCursor(cursor);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		// Returns null when the position is outside the cursor.
		if (!getCursor().moveToPosition(position)) {
			return null;
		} else {
			// A subclass can return false from isReuseViews to get a freshly inflated row for
			// every position.
			if (!isReuseViews())
				convertView = null;

			View view = (convertView != null) ? convertView : newView(_activity,
					getCursor(), parent);

			bindView(view, _activity, getCursor());
			return view;
		}

	}

	public boolean isReuseViews() {
		return true;
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {

		LayoutInflater inflater = _activity.getLayoutInflater();
		// attachToRoot is false because the list adds the row itself. Passing the parent still
		// applies its layout params.
		return inflater.inflate(this._rowViewResId, parent, false);
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {

		// marks the view as a list row, see findParentView(), with its cursor position
		view.setTag(R.layout.item_row, Long.valueOf(cursor.getPosition()));

		UIHelper.bindView(_dataset, "_id", view);

		_dataset.bindView(_bindings, view, isEditMode());

		// Long-click handlers are attached only when the activity implements the interface. The
		// expand button and ColumnWrapper2 share one runnable.
		if (_activity instanceof UIHelper.OnItemRowLongClickListener) {


            Runnable runCheck = new Runnable() {
                @Override
                public void run() {
                    ((UIHelper.OnItemRowLongClickListener) _activity)
                            .onCheckButtonLongClick(view);
                }
            };
            Runnable runExpand = new Runnable() {
                @Override
                public void run() {
                    ((UIHelper.OnItemRowLongClickListener) _activity)
                            .onExpandButtonLongClick(view);
                }
            };

            UIHelper.registerLongClickListener(view, R.id.ImageButtonCheckbox, runCheck);
            UIHelper.registerLongClickListener(view, R.id.ImageButtonExpand, runExpand);
            UIHelper.registerLongClickListener(view, R.id.ColumnWrapper2, runExpand);
        }
	}


    /**
     * Walks up the ancestors, not the view itself, until one carries the item_row marker set in
     * bindView. Returns null when no ancestor has it.
     */
    public View findParentView(View view) {
        View result = null;
        View parent = view;
        while (result == null && parent.getParent() != null
                && parent.getParent() instanceof View) {
            parent = (View) parent.getParent();

            Long positionTag = (Long) parent.getTag(R.layout.item_row);
            if (positionTag != null) {
                result = parent;
            }
        }
        return result;
    }

	public void onUpdatedCursor(Cursor cursor) {
		// Only a different cursor is swapped in. changeCursor closes the previous cursor.
		if (cursor != this.getCursor())
			changeCursor(cursor);
	}

	/**
	 * Rebinds the visible row views that show the record with the given id.
	 */
	@Override
	public void onUpdatedRecord(DataSet dataset, long id) {

		// Only ListActivity hosts have a list view; other hosts get no rebinding. Only the
		// children currently shown are checked, matched by a Long tag under listview_row_id.
		ViewGroup parent = getListView();
		if (parent != null) {
			for (int i = 0; i < parent.getChildCount(); i++) {
				View view = parent.getChildAt(i);
				Object tag = view
						.getTag(R.string.listview_row_id);

				if (tag instanceof Long) {
					long recordId = ((Long) tag).longValue();

					if (recordId == id) {
						bindView(view, _activity, dataset.getCursor());
					}
				}
			}
		}
	}

	@Override
	public void notifyDataSetChanged() {
		// The superclass runs first so the activity callback sees the list already notified.
		super.notifyDataSetChanged();
		onChangedDataset();
	}

	protected void onChangedDataset() {
		if (_activity instanceof DataSet.OnDataSetChangeListener) {
			((DataSet.OnDataSetChangeListener) _activity)
					.onChangedDataset(getDataset());
		}

	}

	protected ViewGroup getListView() {
		return (_activity == null || !(_activity instanceof ListActivity)) ? null
				: ((ListActivity) _activity).getListView();
	}

	public boolean isEditMode() {
		return _isEditMode;
	}

	public void setEditMode(boolean isEditMode) {
		// This does not rebind anything. The new mode applies the next time rows are bound.
		_isEditMode = isEditMode;
	}
}
