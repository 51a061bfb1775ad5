/*
 * Models recipes in the recipes table as a listing whose children are ingredient rows. New rows
 * get the "recipe" list type, and field changes pass through takeCareOfNameChanges before the base
 * handling. List rows show the details and a type icon with clicks turned off. The edit screen
 * shows details and the comments column, labelled as directions, with "-" when empty, plus a
 * button labelled for ingredients.
 */
package com.fentavik.grocery.models;

import android.app.Activity;
import android.content.ContentValues;
import android.text.TextUtils;
import android.view.View;

import com.fentavik.grocery.db.DataSet;
import com.fentavik.grocery.db.DataSetBinding;
import com.fentavik.grocery.db.DatabaseHelper;
import com.fentavik.grocery.lib.R;
import com.fentavik.grocery.ui.UIHelper;

public class RecipeModel extends AbsListingModel
{		
	public static final String COMMENTS 				= "comments";
	public static final String LISTTYPE 				= "listtype";
	
	public static final String CALC_DETAILS 			= "calc_details";
	public static final String CALC_COMMENTS 			= "calc_comments";
	
	static final String TABLE_NAME 						= "recipes";
	
	
	@Override
	public String getTableName()
	{
		return TABLE_NAME;
	}	
	
	@Override
	public int getChildrenCount(long id)
	{
		// Recipes always report zero children here.
		return 0;
	}

	
	/**
	 * With recipes 2, 5 and 9, asking for 5 gives rows (5, 1) and (9, 2), so 5 is returned; asking
	 * for 4 gives only (9, 2), so 9 is returned.
	 */
	public static long queryAnyRecipe(long leaveRecipeAlone)
	{
		// The given recipe if it exists (order 1), otherwise the last one (order 2)
		String sql = "SELECT _id, 1 AS order_idx FROM recipes WHERE _id = ? UNION SELECT MAX(_id), 2 FROM recipes ORDER BY order_idx";
		
		
		return DatabaseHelper.queryLong(sql, new String[] { String.valueOf(leaveRecipeAlone) }, 0L);
	}
	
	
	@Override
	protected void onBeforeInsert(ContentValues cv)
	{	
		// The list type is set before the base insert hook runs, so it is already in cv at that
		// point.
		ensureFieldValue(cv, LISTTYPE, "recipe");		
		
		super.onBeforeInsert(cv);
	}
	
		
	@Override
	protected boolean onFieldChanged(DataSet dataset, String field, String old_value, String new_value)
	{
		// Name changes are handled before the base class processes the change, and the base result
		// is returned.
		takeCareOfNameChanges(dataset, field, old_value, new_value);
		
		return super.onFieldChanged(dataset, field, old_value, new_value);
	}		
	
	@Override
	public void onPopulateBindings(DataSetBinding bindings)
	{
		super.onPopulateBindings(bindings);

		bindings.addBinding(DETAILS, android.R.id.text2);
		// Both extra text slots are bound to the same calc_empty field.
		bindings.addBinding("calc_empty", R.id.text3); 			
		bindings.addBinding("calc_empty", R.id.text4); 			

		bindings.addBinding(NAME, R.id.EditName);
		bindings.addBinding(CALC_DETAILS, R.id.EditDetails);
		bindings.addBinding(CALC_COMMENTS, R.id.EditComments);
	}
	

	@Override
	public void bindView(DataSetBinding bindings, View view, boolean is_edit_mode)
	{
		super.bindView(bindings, view, is_edit_mode);
		
		//Icon
		UIHelper.setImageResource(view, R.id.ImageButtonCheckbox, getType().getIconResource());
		
		// The icon column and checkbox take no clicks, so recipe rows don't toggle a checked
		// state.
		UIHelper.setClickable(view, R.id.ColumnWrapper2, false);		
		UIHelper.setClickable(view, R.id.ImageButtonCheckbox, false);
	}


	@Override
	public String onFormatValue(DataSet dataset, String field, String value)
	{
		//Details
		if (CALC_DETAILS.equals(field))
		{
			String details = getField(DETAILS);
			// An empty value is shown as "-", and likewise for comments below.
			return (TextUtils.isEmpty(details)? "-" : details);
		}
		else if (CALC_COMMENTS.equals(field))
		{
			String comments = getField(COMMENTS);
			return (TextUtils.isEmpty(comments)? "-" : comments);
		}
		else
		{
			return super.onFormatValue(dataset, field, value);
		}
	}
	

	@Override
	public void bindEditActivity(DataSetBinding bindings, Activity a)
	{
		super.bindEditActivity(bindings, a);
				
		//Show wrappers:
		UIHelper.showView(a, R.id.DetailsWrapper, true);
		UIHelper.showView(a, R.id.CommentsWrapper, true);
			
		// The comments column holds the directions, matching the heading used in getShareText.
		UIHelper.bindView(R.string.field_directions, a, R.id.CommentsTitle);
		
		
		UIHelper.bindView(getString(R.string.title_ingredients), a, R.id.ButtonOpenText);
		UIHelper.showView(a, R.id.ButtonOpenText, true);
	}
	
}
