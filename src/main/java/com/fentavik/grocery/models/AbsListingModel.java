/*
 * Base model for list-like records whose behaviour depends on the value in the listtype column.
 * getType maps that string to an inner ListType subclass. That subclass formats details and picks
 * the icon, the empty-list message and what opening a row does. These inner classes read the
 * enclosing model's current row, so they only give meaningful results while the model is
 * positioned on one. The is* helpers and bindEditActivity use the same column to decide which
 * edit-screen sections to show.
 */
package com.fentavik.grocery.models;

import android.app.Activity;
import android.net.Uri;

import com.fentavik.grocery.db.DataSet;
import com.fentavik.grocery.db.DataSetBinding;
import com.fentavik.grocery.db.DatabaseHelper;
import com.fentavik.grocery.lib.R;
import com.fentavik.grocery.ui.MightyGroceryCommands;
import com.fentavik.grocery.ui.UIHelper;

public abstract class AbsListingModel extends BaseModel
{
    public static final String LISTTYPE = "listtype";
    public static final String PARENT_ID = "parent_id";
    
    /**
     * Defaults used for unknown types: no details, no icon, the plain name, adding lists allowed,
     * and opening does nothing.
     */
    public class ListType
    {
        public String formatDetails()
        {
            return "";
        }
        
        public int getIconResource()
        {
            return 0;
        }
        
        public boolean isSpecificFavorites()
        {
            return false;
        }
        
        public boolean isSpecificFavorites(long id)
        {
            return false;
        }
        
        public String formatName()
        {
            return getName();
        }
        
        public boolean canAddLists()
        {
            return true;
        }

        public void onOpenClick(Activity activity, AbsListingModel m)
        {
        }

        public int getEmptyMessageResId()
        {
            return R.string.msg_list_of_lists_is_empty;
        }
    }
    
    public class ListTypeShopping extends ListType
    {
        @Override
        public String formatDetails()
        {
            // Checked over total; for example, 3 checked out of 10 items formats as "3/10".
            long totalItems = getFieldLong("total_items");
            long totalChecked = getFieldLong("total_checked");
                        
            return String.format("%d/%d",  totalChecked, totalItems);
        }
        
        @Override
        public int getIconResource()
        {
            // The bag icon is lit only for the list that is currently selected.
            boolean current = (getId() == ListModel.getCurrentListId());
            return current ? R.drawable.button_bag_on : R.drawable.button_bag_off;
        }

        @Override
        public boolean isSpecificFavorites()
        {
            // True when getChildrenCount reports at least one child for this list.
            int favoriteLists = getChildrenCount();
            return favoriteLists > 0;
        }

        public boolean isSpecificFavorites(long id)
        {
            int favoriteLists = getChildrenCount(id);
            return favoriteLists > 0;
        }

        @Override
        public void onOpenClick(Activity activity, AbsListingModel m)
        {        
            MightyGroceryCommands.startActivityForList(activity, m.getId());
        }
    }

    /**
     * Behaves like a shopping list except for its empty-list message.
     */
    public class ListTypeMasterList extends ListTypeShopping
    {
        @Override
        public int getEmptyMessageResId()
        {
            return R.string.msg_list_of_masterlists_is_empty;
        }
    }

    public class ListTypeFavorites extends ListType
    {
        @Override
        public int getIconResource()
        {
            return R.drawable.button_favorites;
        }
        
        /**
         * Wraps the list name in the localized "favorites for" template.
         */
        @Override
        public String formatName()
        {
            String template = DatabaseHelper.getContext().getString(R.string.value_favorites_for);
            return String.format(template, getName());
        }

        @Override
        public boolean canAddLists()
        {
            return false;
        }

        /**
         * Uses the row passed in, not the enclosing model. A positive parent_id becomes the
         * current list before the favorites screen opens; 0 leaves the current list unchanged.
         */
        @Override
        public void onOpenClick(Activity activity, AbsListingModel m)
        {        
            long listId = m.getFieldLong(PARENT_ID);
            if (listId > 0)
            {
                ListModel.setCurrentListId(listId);
            }
       
            MightyGroceryCommands.startActivityForFavorites(activity);
        }

        @Override
        public int getEmptyMessageResId()
        {
            return R.string.msg_list_of_lists_is_empty;
        }
    }

	public class ListTypeRecipe extends ListType 
	{
		public int getIconResource()
		{
			return R.drawable.home_recipes;
		}

        @Override
        public void onOpenClick(Activity activity, AbsListingModel m)
        {
            MightyGroceryCommands.startActivityForRecipeIngredients(activity, m.getId());
        }

        @Override
        public int getEmptyMessageResId()
        {
            return R.string.msg_list_of_recipes_is_empty;
        }
	}

    /**
     * Number of children of the given list; each subclass defines what counts as a child.
     */
    public abstract int getChildrenCount(long listId);
    
    public int getChildrenCount()
    {
        return getChildrenCount(getId());
    }

    /**
     * The format string has no specifiers, so the selection is always "listtype = ?" and the type
     * value is bound as an argument.
     */
    public DataSet openAll(String listType)
    {
        String selection = String.format(LISTTYPE + " = ?", listType);
        Uri uri = getUri();
        return open(uri, selection, new String[] { listType });
    }

    public ListType getType()
    {
        String listTypeStr = getField(LISTTYPE);
        return (getType(listTypeStr));
    }

    /**
     * Null or unrecognised codes get the base ListType; each call builds a new instance tied to
     * this model.
     */
    public ListType getType(String listTypeStr)
    {
        ListType type = new ListType();

        if ("shopping".equals(listTypeStr))
        {
            type = new ListTypeShopping();
        }
        else if ("favorites".equals(listTypeStr))
        {
            type = new ListTypeFavorites();
        }
        else if ("recipe".equals(listTypeStr))
        {
            type = new ListTypeRecipe();
        }
        else if ("master".equals(listTypeStr))
        {
            type = new ListTypeMasterList();
        }

        return type;
    }

    public String getListingTypeName()
    {
        String code = getField(LISTTYPE);
        return ListTypeModel.getNameByCode(code);
    }

    /**
     * Recipes open through RecipeModel and every other type through ListModel, each filtered to
     * the given type.
     */
    public static BaseModel createAndOpenModel(String listType)
    {
        BaseModel model;
        
        if ("recipe".equals(listType))
        	model = (BaseModel) new RecipeModel().openAll(listType);
        else
        	model = (BaseModel) new ListModel().openAll(listType);
        
        return model;
    }

    /**
     * After the shared binding, shows the type name as the header. Aisle configuration appears for
     * shopping, master and favorites lists. The list-specific favorites and favorites sections
     * appear only for shopping and master lists.
     */
    @Override
    public void bindEditActivity(DataSetBinding binding, Activity activity)
    {
        super.bindEditActivity(binding, activity);

        // Display List type name
        String listTypeName = getListingTypeName();
        UIHelper.bindView(listTypeName, activity, R.id.HeaderText);

        UIHelper.showView(activity, R.id.ConfigureAislesWrapper, isShoppingOrMaster() || isFavorites());
        UIHelper.showView(activity, R.id.ListSpecificFavoritesWrapper, isShoppingOrMaster());
        UIHelper.showView(activity, R.id.FavoritesWrapper, isShoppingOrMaster());
    }

    /**
     * Compares constant-first, so a null listtype gives false instead of throwing.
     */
    public boolean isShoppingOrMaster()
    {
        String listType = getField(LISTTYPE);
        return "shopping".equals(listType) || "master".equals(listType);
    }
    
    public boolean isMaster()
    {
        String listType = getField(LISTTYPE);
        return "master".equals(listType);
    }

    public boolean isFavorites()
    {
        String listType = getField(LISTTYPE);
        return "favorites".equals(listType);
    }

    public boolean isRecipe()
    {
        String listType = getField(LISTTYPE);
        return "recipe".equals(listType);
    }
}
