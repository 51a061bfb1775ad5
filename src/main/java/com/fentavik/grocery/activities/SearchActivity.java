package com.fentavik.grocery.activities;

import android.view.View;
import android.widget.TextView;

import com.fentavik.grocery.lib.R;
import com.fentavik.grocery.models.BaseModel;
import com.fentavik.grocery.models.ItemModel;
import com.fentavik.grocery.models.ListModel;
import com.fentavik.grocery.models.SearchItemModel;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Searches the typed text over lists, favorites, the pick list, recipes and history. A tap adds
 * the result to the current list.
 */
public class SearchActivity extends AbsListingActivity
{
	@Override
	protected int getLayoutResId()
	{
		return R.layout.search_activity;
	}

	@Override
	protected BaseModel onCreateModel()
	{
		SearchItemModel model = new SearchItemModel();
		model.setScope(new ArrayList<String>(Arrays.asList(SearchItemModel.SCOPE_LISTS, SearchItemModel.SCOPE_FAVORITES,
				SearchItemModel.SCOPE_PICKLIST, SearchItemModel.SCOPE_RECIPES, SearchItemModel.SCOPE_HISTORY)));
		return model;
	}

	@Override
	protected void onOpenModel(BaseModel model)
	{
		TextView text = (TextView) findViewById(R.id.SearchText);
		((SearchItemModel) model).setQuery(text.getText().toString());
		((SearchItemModel) model).openSearch();
	}

	@Override
	protected int getTitleResId()
	{
		return R.string.title_search;
	}

	@Override
	public String getHelpLinkText()
	{
		return "search";
	}

	@Override
	protected boolean canAddRecords()
	{
		return false;
	}

	@Override
	protected boolean canEditRecords()
	{
		return false;
	}

	@Override
	protected int getContextMenuResId()
	{
		return 0;
	}

	/**
	 * Each search runs on a new model (a search model reads its query when it opens).
	 */
	@Override
	public void refresh()
	{
		_model.close();
		_model = onCreateModel();
		onOpenModel(_model);
		setListAdapter(_adapter = createAdapter());
	}

	public void onSearchClick(View view)
	{
		refresh();
	}

	/**
	 * A tap on a result (or its button) adds it to the current list; the results show it there.
	 */
	@Override
	protected void onRecordClick(long id)
	{
		onCheckRecord();
		refresh();
	}

	@Override
	protected void onCheckRecord()
	{
		new ItemModel().copyItemToShoppingList(_model, ListModel.getCurrentListId());
		toastAddedToCurrentList();
	}

	@Override
	public void onRowClick(View view)
	{
		if (findRecordFor(view))
		{
			onRecordClick(_model.getId());
		}
	}
}
