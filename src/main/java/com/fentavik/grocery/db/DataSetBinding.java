/*
 * Keeps, for each data field name, a list of view ids, filled at construction by handing itself to
 * the dataset's onPopulateBindings. With an activity it also registers as the dataset's show-field
 * listener: onShowField looks up every view id bound to a field, binds the dataset's value into it
 * through UIHelper, then passes the call on to the activity if the activity listens too. Without
 * an activity, view lookup and showing are skipped, and only the map is used.
 */
package com.fentavik.grocery.db;

import android.app.Activity;
import android.view.View;

import com.fentavik.grocery.db.DataSet.OnShowFieldListener;
import com.fentavik.grocery.ui.UIHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/*
* Maps field names to the ids of the views that show them.
*/
public class DataSetBinding implements DataSet.OnShowFieldListener {
    /**
     * One field can feed several views. Ids keep the order they were added, and a repeated id is
     * stored again.
     */
    protected HashMap<String, List<Integer>> _bindings = new HashMap<String, List<Integer>>();
    protected DataSet _dataset = null;

	protected Activity _activity;
	protected OnShowFieldListener _showFieldListener = null;

	/**
	 * Leaves _activity null, as the row adapter uses it, so getFieldView returns null and
	 * onShowField returns at once.
	 */
	protected DataSetBinding(DataSet dataset) {
		_dataset = dataset;
		populateBindings();
	}

	public DataSetBinding(DataSet data, Activity activity) {
		this(data);
		_activity = activity;
		if (activity instanceof OnShowFieldListener) {
			setShowFieldListener((OnShowFieldListener) activity);
		}
		// Runs after _activity is set, because onShowField does nothing while _activity is null.
		_dataset.setShowFieldListener(this);
	}

	protected void setShowFieldListener(OnShowFieldListener listener) {
		_showFieldListener = listener;
	}

	/**
	 * Clearing first means a repeated call rebuilds the map instead of appending duplicate ids.
	 */
	protected void populateBindings() {
		_bindings.clear();
		_dataset.onPopulateBindings(this);
	}

    public void addBinding(String fieldName, int viewId) {
        this.addBinding(viewId, fieldName);
    }

	/**
	 * Adding the same id twice for a field makes onShowField bind that view twice.
	 */
	public void addBinding(int viewId, String fieldName) {

        List<Integer> fieldBindings = null;
        if (_bindings.containsKey(fieldName)) {
            fieldBindings = _bindings.get(fieldName);
        }
        else {
            fieldBindings = new ArrayList<Integer>();
            _bindings.put(fieldName, fieldBindings);
        }
        fieldBindings.add(viewId);
	}

	public void removeBinding(String fieldName) {
		_bindings.remove(fieldName);
	}

	/**
	 * Returns the map's live entry set, so removing entries through it removes bindings.
	 */
	public Set<Map.Entry<String, List<Integer>>> getBindings() {
		return _bindings.entrySet();
	}

    public List<Integer> getFieldViewIds(String fieldName) {
		return _bindings.get(fieldName);
	}

    /**
     * Returns the first bound view found in the activity's current layout. Ids missing from the
     * layout are skipped.
     */
    public View getFieldView(String fieldName) {

        if (_activity != null && _bindings.containsKey(fieldName)) {
            for(Integer viewId : _bindings.get(fieldName)) {
                View view = _activity.findViewById(viewId);
                if (view != null) return view;
            }
        }
        return null;
    }

	@Override
	public void onShowField(DataSet data, String fieldName) {
		if (_activity == null) return;

		// A null name means show every field. The edit activity is bound first, then each bound
		// name is shown in turn through the branch below.
		if (fieldName == null) {
			data.bindEditActivity(this, _activity);
			for (String name : _bindings.keySet())
				onShowField(data, name);
		} else if (this._bindings.containsKey(fieldName)) {

            for (int viewId : getFieldViewIds(fieldName))
                UIHelper.bindView(data, fieldName, _activity,
                        viewId);

			// Reset on each call, so an activity that listens always replaces any listener set
			// before.
			if (_activity instanceof OnShowFieldListener)
				setShowFieldListener((OnShowFieldListener) _activity);

			if (this._showFieldListener != null)
				this._showFieldListener.onShowField(data, fieldName);
		}
	}

	/**
	 * Hands out the map itself, so changes made by the caller change the bindings.
	 */
	public HashMap<String, List<Integer>> getBindingRecords() {
		return this._bindings;
	}
}
