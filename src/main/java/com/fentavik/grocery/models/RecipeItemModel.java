/*
 * Models recipe ingredients in recipe_items, each tied to its recipe through recipe_id. It adapts
 * the shared item behaviour: no linking, no coupons, no strikeout, and a checkbox that is toggled
 * and saved directly. Undo and content observers also notify or watch the parent recipe, and share
 * text puts the recipe's details and directions ahead of the item list.
 * addIngredientsToCurrentShoppingList merges this item's quantity, scaled by a multiplier, into
 * the matching item of the current shopping list, while a sentinel multiplier deletes that item
 * instead.
 */
package com.fentavik.grocery.models;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.text.TextUtils;
import android.view.View;

import com.fentavik.grocery.db.DataSet;
import com.fentavik.grocery.db.DataSetBinding;
import com.fentavik.grocery.db.DatabaseHelper;
import com.fentavik.grocery.lib.R;
import com.fentavik.grocery.ui.FormatHelper;
import com.fentavik.grocery.ui.UIHelper;

public class RecipeItemModel extends AbsSelectableItemModel
{
	/**
	 * Passed as the multiplier, this value makes addIngredientsToCurrentShoppingList delete the
	 * matching shopping list item instead of scaling it.
	 */
	public static float MAGIC_MULTIPLY_DELETE_ITEM		= -10000;
	
	public static final String RECIPE_ID				= "recipe_id";
	
	static final String TABLE_NAME						= "recipe_items";
	
	

	public RecipeItemModel()
	{
		super();
		
		setForceNoSeparator();
	}
	
	@Override
	protected boolean isDoneItemStrikeout()
	{
		return false;
	}
	

	@Override
	public String getTableName()
	{
		return TABLE_NAME;
	}
	
	@Override
	protected String[] getRequiredUndoFields()
	{
		// RECIPE_ID must survive undo because onAfterUndo reads it to find the parent recipe to
		// notify.
		return new String[] { _ID, RECIPE_ID, FULLNAME, IS_LINKED };
	}	

	
	@Override
	public String getParentFieldName()
	{
		return RECIPE_ID;
	}
	
	@Override
	public BaseModel getParentModel()
	{
		return new RecipeModel();
	}
	
	@Override
	public void onAfterUndo(UndoStep undo, ContentValues values)
	{
		super.onAfterUndo(undo, values);
		
		//Notify the parent recipes of the restored items
		BaseModel parentModel = getParentModel();
		// Each restored record notifies its own recipe URI, so a recipe with three restored items
		// is notified three times.
		for (ContentValues saved : undo.getSavedValues().values())
		{
			long parent_id = saved.getAsLong(getParentFieldName());
			notifyDataChanges(parentModel.getUri(parent_id));
		}
	}
	
	@Override
	protected void onRegisterContentObservers()
	{
		super.onRegisterContentObservers();
		
		// The parent is only observed when this record has a positive recipe id.
		long parent_id = getFieldLong(getParentFieldName());
		if (parent_id > 0)
		{
			addContentObserverFor(getParentModel().getUri(parent_id));
		}
	}
	
	@Override
	public boolean isLinkingSupported()
	{
		return false;
	}
	
	@Override
	protected boolean isCouponUI()
	{
		return false;
	}	
	
	@Override
	protected DataSet openListForShare(long list_id)
	{
		// Sharing uses the plain recipe item list; here list_id is the recipe id.
		return openList(list_id);
	}	
	
	@Override
	public String getSuperTitle()
	{
		return getContext().getString(R.string.title_recipe);
	}

	@Override
	public String getShareText(long list_id)
	{
		String CR = System.getProperty("line.separator");
		
		// Each block below is prepended, so details end up first, then directions, then the items:
		// "Details:", details, blank line, "Directions:", directions, blank line, items.
		String result = super.getShareText(list_id);
								
		RecipeModel rm = new RecipeModel();			
		rm.open(list_id);

		String s = rm.getField(RecipeModel.COMMENTS);
		// isValidRecord is checked so that a recipe id with no row adds nothing.
		if (rm.isValidRecord() && !TextUtils.isEmpty(s))
		{
			result = getString(R.string.field_directions) + ":" + CR +
					 s + CR + CR + result;
		}

		s = rm.getField(RecipeModel.DETAILS);
		if (rm.isValidRecord() && !TextUtils.isEmpty(s))
		{
			result = getString(R.string.field_details) + ":" + CR +
					 s + CR + CR + result;			
		}

		rm.close();

		return result;
	}	
	
	@Override
	protected String getInvolvedListsEnum(long list_id)
	{
		// Only the one recipe is involved, so the enumeration is just its id.
		return String.valueOf(list_id);
	}
	
	@Override
	protected void onPopulateModelSpecificFields(DataSet ds, boolean voiceInput)
	{		
		//Recipe items are never linked
		ds.setField(IS_LINKED, 0L);
	}
	
	@Override
	public void bindView(DataSetBinding bindings, View view, boolean is_edit_mode)
	{
		super.bindView(bindings, view, is_edit_mode);
		
		// The row's checkbox does not take clicks itself; checking goes through doUpdateOnClick.
		UIHelper.setClickable(view, R.id.ImageButtonCheckbox, false);		
	}	
	
	
	@Override
	protected String getCheckResource(boolean checked)
	{
		// Drawable resource ids are returned as strings.
		return (checked)?
				String.valueOf(R.drawable.check_yes) :
				String.valueOf(R.drawable.check_empty);
	}
	
	
	@Override
	public void doUpdateOnClick()
	{		
		if (isItemRow())
		{
			// IS_CHECKED is flipped first, so the following isChecked() passes the new state to
			// saveChecked; separator rows are ignored.
			setField(IS_CHECKED, isChecked()? 0 : 1);
			saveChecked(getId(), isChecked(), null);
		}
	}

	
	@Override
	public void onPopulateBindings(DataSetBinding bindings)
	{
		super.onPopulateBindings(bindings);

		//Parents:		
		bindings.addBinding(RECIPE_ID, R.id.LookupList);				
	}
	
	@Override
	public String onFormatValue(DataSet ds, String field, String value)
	{
		// Both the list and the recipe field display the parent recipe's name.
		if (LIST_ID.equals(field))
		{
			return getParentNameUI();
		}

		if (RECIPE_ID.equals(field))
		{
			return getParentNameUI();
		}

		return super.onFormatValue(ds, field, value);
	}
	
	
	@Override
	public void bindEditActivity(DataSetBinding bindings, Activity a)
	{
		super.bindEditActivity(bindings, a);
				
		//Hide wrappers:
		UIHelper.showView(a, R.id.FavoritesWrapper, false);		
		UIHelper.showView(a, R.id.SearchableWrapper, false);
		
		
		Context context = DatabaseHelper.getContext();		
		// The lookup field is labelled as the recipe rather than a list.
		UIHelper.bindView(context.getString(R.string.field_recipe), a, R.id.LookupListFieldName);
	}
	
	public long addToCurrentShoppingList()
	{
		return copyItemToCurrentList(getId());
	}

	@Override
	public void addIngredientsToCurrentShoppingList(float multiplier)
	{
		super.addIngredientsToCurrentShoppingList(multiplier);
					
		long list_id = ListModel.getCurrentListId();
		String fullname = getField(FULLNAME);
		String units = getField(UNITS);
		
		//Higher-level. If item with the identifiers exists, 'add' the quantity to it
		ItemModel im = new ItemModel();
		// Items match on list, full name and units together, so the same name in other units
		// counts as a separate item.
		im.open("list_id = ? AND fullname = ? AND units = ?", new String[] { String.valueOf(list_id), fullname, units });
													
		float quantity = getFieldFloat(QUANTITY);
		// Quantity is scaled and rounded to a 0.001 step; quantity 2 with multiplier 0.5 gives 1.
		quantity = FormatHelper.round(quantity * multiplier, 0.001f);
			
		// The raw multiplier is compared, so the sentinel only deletes an existing match and never
		// adds an item.
		if (MAGIC_MULTIPLY_DELETE_ITEM == multiplier)
		{
			if (im.moveToFirst())
			{
				im.deleteSelf();
			}
		}
		else
		{
			if (im.moveToFirst())
			{
				// A negative multiplier lowers the quantity: a list quantity of 3 minus 2 leaves
				// 1, but minus 4 reaches -1 and the item is deleted.
				float new_quantity = im.increaseQuantity(quantity);
				
				//Totally sold/used?
				if (new_quantity <= 0)
				{
					im.deleteSelf();	
				}
			}
			else
			{
				// With no match, only a positive multiplier creates an item; zero or negative adds
				// nothing.
				if (multiplier > 0)
				{
					// The copy is reopened in im to set units and the scaled quantity, and the
					// close below covers it.
					long new_item_id = copyItemToCurrentList(getId(), true);					
					im.open(new_item_id);
								
					im.setField(UNITS, getField(UNITS));
					im.setField(QUANTITY, quantity);
		
					//NOTE: do not save price, using default..
				}
			}			
		}		

		im.close();		
	}
}
