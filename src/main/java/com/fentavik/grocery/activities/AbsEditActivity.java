/*
 * Subclasses supply the model, the layout and the title. onCreate opens the record, binds fields
 * to views, gives each bound view found in the layout a click editor, and sets the title. The
 * start, resume, pause and stop events go to the tab manager and to the registered state
 * listeners. onDestroy closes the model, and delete removes the record inside one undo batch.
 */
package com.fentavik.grocery.activities;

import android.app.Activity;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.fentavik.grocery.db.DataSet;
import com.fentavik.grocery.db.DataSetBinding;
import com.fentavik.grocery.lib.R;
import com.fentavik.grocery.models.AisleModel;
import com.fentavik.grocery.models.BaseModel;
import com.fentavik.grocery.models.ListModel;
import com.fentavik.grocery.models.RecipeModel;
import com.fentavik.grocery.models.UndoManager;
import com.fentavik.grocery.ui.MightyGroceryCommands;
import com.fentavik.grocery.ui.SingleChoicePopup;
import com.fentavik.grocery.ui.SingleFieldEditor;
import com.fentavik.grocery.ui.TabManager;
import com.fentavik.grocery.ui.UIHelper;
import com.fentavik.lib.ActivityStateListeners;

import java.util.List;
import java.util.Map;

/**
 * A screen editing one record (the intent's EXTRA_ID) of a model. The model binds its fields to
 * the layout's views through DataSetBinding; a tap on a view edits its field: "Edit..." views
 * with SingleFieldEditor, "Lookup..." views with SingleChoicePopup, check boxes directly.
 */
public abstract class AbsEditActivity extends Activity implements
		ActivityStateListeners.OnActivityStateProvider, TabManager.ActivityTitleProvider,
		MightyGroceryCommands.OnHelpLinkProvider
{
	/**
	 * Helpers join through registerStateListener and then follow this screen's start, resume,
	 * pause and stop.
	 */
	protected ActivityStateListeners _stateListeners = new ActivityStateListeners();
	protected TabManager _tabManager;
	protected BaseModel _model;
	protected DataSetBinding _binding;

	protected abstract BaseModel onCreateModel();

	protected abstract int getLayoutResId();

	protected abstract int getTitleResId();

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(getLayoutResId());
		_tabManager = new TabManager(this);
		// The model is created and opened before the binding is built from it. attachEditors must
		// run after the binding, because it walks _binding's field-to-view map.
		_model = onCreateModel();
		onOpenModel(_model);
		_binding = new DataSetBinding(_model, this);
		// This runs only when a subclass added bindings, so the views it added show the record's
		// values.
		if (onAddBindings(_binding))
		{
			_binding.onShowField(_model, null);
		}
		attachEditors();
		UIHelper.bindView(getTitleText(), this, R.id.TextViewListName);
	}

	protected void onOpenModel(BaseModel model)
	{
		model.open(getRecordId());
	}

	public long getRecordId()
	{
		// The result is 0 when the intent carries no EXTRA_ID.
		return getIntent().getLongExtra(MightyGroceryCommands.EXTRA_ID, 0);
	}

	/**
	 * Views of fields the model does not bind itself. Returns true when it added any.
	 */
	protected boolean onAddBindings(DataSetBinding binding)
	{
		return false;
	}

	protected void attachEditors()
	{
		// A field may be bound to several view ids. Ids whose view is not in this layout give null
		// and are skipped.
		for (Map.Entry<String, List<Integer>> binding : _binding.getBindings())
		{
			for (int viewId : binding.getValue())
			{
				View view = findViewById(viewId);
				if (view != null)
				{
					attachEditor(view, binding.getKey());
				}
			}
		}
	}

	protected void attachEditor(View view, final String fieldName)
	{
		// The editor is chosen from the view's resource entry name, e.g. "EditName" for
		// R.id.EditName. The "Lookup" prefix is tested first, so it wins over the view's class.
		// CompoundButton is checked before the TextView branch because it is itself a TextView.
		// Views matching no branch get no listener.
		String name = getResources().getResourceEntryName(view.getId());
		View.OnClickListener listener = null;
		if (name.startsWith("Lookup"))
		{
			listener = new View.OnClickListener()
			{
				public void onClick(View v)
				{
					onLookupClick(fieldName);
				}
			};
		}
		else if (view instanceof CompoundButton)
		{
			listener = new View.OnClickListener()
			{
				public void onClick(View v)
				{
					// isChecked already gives the state after this click toggled it.
					_model.setField(fieldName, ((CompoundButton) v).isChecked() ? "1" : "0");
				}
			};
		}
		else if (view instanceof ImageView)
		{
			listener = new View.OnClickListener()
			{
				public void onClick(View v)
				{
					onImageClick(fieldName);
				}
			};
		}
		else if (view instanceof TextView && !(view instanceof Button) && name.startsWith("Edit"))
		{
			// For example, "calc_price" loses its five-character prefix and depends on "price".
			if (fieldName.startsWith("calc_"))
			{
				// The view shows again when the stored field it edits changes.
				_model.addFieldDependency(fieldName.substring(5), fieldName);
			}
			listener = new View.OnClickListener()
			{
				public void onClick(View v)
				{
					onEditFieldClick(fieldName, v);
				}
			};
		}
		if (listener != null)
		{
			view.setOnClickListener(listener);
		}
	}

	/**
	 * A calculated field ("calc_x") shown in an edit view edits its stored field x.
	 */
	protected void onEditFieldClick(String fieldName, View view)
	{
		if (fieldName.startsWith("calc_"))
		{
			fieldName = fieldName.substring(5);
		}
		// The editor reads and writes the same field of _model.
		SingleFieldEditor editor = new SingleFieldEditor(this);
		editor._dataset = _model;
		editor._control = view;
		editor._getFieldName = fieldName;
		editor._setFieldName = fieldName;
		editor.run();
	}

	/**
	 * A tap on a bound image (a field shown as an icon). Nothing by default.
	 */
	protected void onImageClick(String fieldName)
	{
	}

	protected void onLookupClick(String fieldName)
	{
		// Fields with no lookup list give null, so the tap does nothing.
		DataSet lookup = openLookup(fieldName);
		if (lookup != null)
		{
			// The popup lists the lookup records by DataSet._NAME and is given _model, so the
			// choice is set on fieldName.
			new SingleChoicePopup(this, lookup, fieldName, getString(R.string.title_select), DataSet._NAME).show(_model);
		}
	}

	/**
	 * The records a lookup field chooses from.
	 */
	protected DataSet openLookup(String fieldName)
	{
		if (AisleModel.LIST_ID.equals(fieldName))
		{
			return new ListModel().openAll();
		}
		else if ("aisle_id".equals(fieldName))
		{
			// The aisles come from the record's own list. When that list id is 0 or less, the
			// current list's aisle configuration is used.
			long listId = _model.getFieldLong(AisleModel.LIST_ID);
			return new AisleModel().openAllforAisleFieldSelector(
					ListModel.getAislesConfigFor(listId > 0 ? listId : ListModel.getCurrentListId()));
		}
		else if ("recipe_id".equals(fieldName))
		{
			return new RecipeModel().openAll();
		}
		return null;
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		_stateListeners.onStart();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		_tabManager.onResume();
		_stateListeners.onResume();
	}

	@Override
	protected void onPause()
	{
		// Pausing runs in the reverse order of resuming: listeners first, then the tab manager,
		// then super.
		_stateListeners.onPause();
		_tabManager.onPause();
		super.onPause();
	}

	@Override
	protected void onStop()
	{
		_stateListeners.onStop();
		super.onStop();
	}

	@Override
	protected void onDestroy()
	{
		// The model is closed only here, so its data stays open as long as the screen exists.
		_model.close();
		super.onDestroy();
	}

	@Override
	public void registerStateListener(ActivityStateListeners.OnActivityStateListener listener)
	{
		_stateListeners.register(listener);
	}

	@Override
	public String getTitleShortText()
	{
		return getString(getTitleResId());
	}

	@Override
	public String getTitleText()
	{
		return getTitleShortText();
	}

	@Override
	public String getHelpLinkText()
	{
		// An empty text means no help topic; subclasses override it (AccountsActivity returns
		// "accounts").
		return "";
	}

	// Menu ///////////////////////

	protected int getOptionsMenuResId()
	{
		return R.menu.edit_options_menu;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// A subclass returning 0 gets only the common menu.
		if (getOptionsMenuResId() != 0)
		{
			getMenuInflater().inflate(getOptionsMenuResId(), menu);
		}
		getMenuInflater().inflate(R.menu.common_options_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Delete is handled before the shared commands get the item.
		if (item.getItemId() == R.id.MenuItemDelete)
		{
			onDeleteRecord();
			return true;
		}
		if (MightyGroceryCommands.handleCommand(this, item))
		{
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Deletes the record (where the model allows) and closes the screen.
	 */
	protected void onDeleteRecord()
	{
		// When canDelete is false nothing happens and the screen stays open. endUndoBatch sits in
		// finally, so a throwing delete still closes the batch, but finish is then never reached.
		if (_model.canDelete())
		{
			UndoManager.startUndoBatch();
			try
			{
				_model.delete(_model.getId());
			}
			finally
			{
				UndoManager.endUndoBatch();
			}
			finish();
		}
	}
}
