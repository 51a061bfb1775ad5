/*
 * Item model whose checked flag means "already on the current shopping list", matched by fullname.
 * onGetFieldValue derives is_checked from a lazily built cache of the fullnames on the current
 * list, and onFieldChanged keeps that cache in step with edits. Saving a check copies the item to
 * the current list, while saving an uncheck deletes matching items there. The cache is dropped
 * after each open, so it reflects the list as it is at that time.
 */
package com.fentavik.grocery.models;

import android.content.ContentValues;
import android.text.TextUtils;

import com.fentavik.grocery.db.DataSet;
import com.fentavik.grocery.lib.R;

import java.util.ArrayList;

public class AbsSelectableItemModel extends AbsItemModel
{
    
    /**
     * Distinct fullnames on the current list; null means the cache has not been built yet.
     */
    protected ArrayList<String> _cacheCurrentList = null;


    @Override
    protected void onAfterOpen()
    {
        super.onAfterOpen();
        clearCacheShoppingList();
    }


    public long findExistingItemIdInCurrentList()
    {
        ItemModel itemm = new ItemModel();
        return itemm.findExistingItemId(ListModel.getCurrentListId(), getField("fullname"));
    }

    
    @Override
    protected void saveChecked(long id, boolean isChecked, ContentValues values)
    {
       // The values argument is ignored; only the checked direction decides between copying and
       // removing.
       if (isChecked)
           copyItemToCurrentList(id);
       else
           removeItemByFavorite(id);
    }

    public void removeItemByFavorite(long id)
    {
        ItemModel itemm = new ItemModel();
        // Selects items on the current list, found through options.currentlist_id, whose fullname
        // equals that of the row in this model's table with the given _id. The table name is
        // formatted into the query and the id is bound as an argument.
        String whereClause = String.format(
            "_id IN (" +
            "\tSELECT I._id " +
            "\tFROM items I INNER JOIN " +
            "\t\t  %s F ON I.fullname = F.fullname INNER JOIN" +
            "\t\t  options O ON I.list_id = O.currentlist_id " +
            "\tWHERE F._id = ? " +
            ")", getTableName());
        itemm.delete(itemm.getUri(), whereClause, new String[] {String.valueOf(id)});
    }
    
    
    protected ArrayList<String> cacheCurrentList()
    {
        if (_cacheCurrentList == null)
            createCacheShoppingList();
        
        return _cacheCurrentList;
    }
    

    protected void clearCacheShoppingList()
    {
        _cacheCurrentList = null;
    }

    
    /**
     * Reads the current list once, adding each fullname only the first time it appears.
     */
    protected void createCacheShoppingList()
    {
        _cacheCurrentList = new ArrayList<String>();
        
        ItemModel itemm = (ItemModel) (new ItemModel()).openList(ListModel.getCurrentListId());
        while (itemm.moveToNext())
        {
            String fullName = itemm.getField("fullname");
            if (!_cacheCurrentList.contains(fullName))
                _cacheCurrentList.add(fullName);
        }
        
        itemm.close();
    }
    
    @Override
    public String onFormatValue(DataSet dataset, String fieldName, String value)
    {
        // Turns the computed check state into a drawable resource ID, returned as a string.
        if ("calc_is_checked_resid".equalsIgnoreCase(fieldName))
        {
            boolean is_checked = dataset.getFieldLong("is_checked") == 1;
            return getCheckResource(is_checked);
        }

        return super.onFormatValue(dataset, fieldName, value);
    }
    
    protected String getCheckResource(boolean value)
    {
        return String.valueOf(value ? R.drawable.button_star_on : R.drawable.button_star_off);
    }


    @Override
    public String onGetFieldValue(DataSet dataset, String fieldname, String value)
    {
        // For example, if "Milk" is on the current list, any row whose fullname is Milk reports
        // "1", whatever value is stored.
        if ("is_checked".equals(fieldname))
        {
            String item_name = dataset.getField("fullname");
            boolean found = cacheCurrentList().contains(item_name); 
            return found ? "1" : "0";
        }
        
        return super.onGetFieldValue(dataset, fieldname, value);
    }

    @Override
    protected boolean onFieldChanged(DataSet dataset, String fieldName, String oldValue, String newValue)
    {
        if ("is_checked".equals(fieldName))
        {
            boolean checked = TextUtils.equals(newValue, "1");

            String item_name = dataset.getField("fullname");
            
            // Adds a name only if it is absent, so the single remove on uncheck clears it
            // completely.
            if (checked)
            {
                if (!cacheCurrentList().contains(item_name))
                    cacheCurrentList().add(item_name);
            }
            else
            {
                cacheCurrentList().remove(item_name);
            }
        }
        
        return super.onFieldChanged(dataset, fieldName, oldValue, newValue);
    }    
    
}
