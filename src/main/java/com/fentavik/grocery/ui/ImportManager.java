/*
 * Offers a menu of product-catalog imports and runs the chosen one through ProductModel.importCSV
 * with the aisle configuration and source ids given at construction. Each bundled catalog is a raw
 * resource wrapped in an ImportRunnable and added as a background-task item. The custom item
 * instead opens a text editor whose saved text is imported through doTaskInBackground.
 * ImportRunnable carries either a resource id or text, and text takes precedence when present.
 */
package com.fentavik.grocery.ui;

import android.app.Activity;

import com.fentavik.grocery.lib.R;
import com.fentavik.grocery.models.ProductModel;
import com.fentavik.lib.MightyMenu;
import com.fentavik.lib.SimpleTextEditor;

public class ImportManager
{
	protected Activity _activity;
	
	private long _aisleconfigId;
	
	private long _sourceId;

	public ImportManager(Activity activity, long aisleconfigId, long sourceId)
	{
		_activity = activity;
		_aisleconfigId = aisleconfigId;
		_sourceId = sourceId;
	}
	
	public void run()
	{
		MightyMenu menu = new MightyMenu(_activity, R.string.command_import);
		// Only this entry uses addItem, because it opens the editor dialog at once and leaves the
		// import itself to doTaskInBackground once the user saves.
		menu.addItem(R.string.command_import_custom, new Runnable() { public void run()
		{
			onImportCustomClick();
		}});
		menu.addItemBackgroundTask(R.string.command_import_en, new ImportRunnable(R.raw.product_catalog));
		menu.addItemBackgroundTask(R.string.command_import_fra, new ImportRunnable(R.raw.product_catalog_fra));
		menu.addItemBackgroundTask(R.string.command_import_de, new ImportRunnable(R.raw.product_catalog_deu));
		menu.addItemBackgroundTask(R.string.command_import_ita, new ImportRunnable(R.raw.product_catalog_ita));
		menu.addItemBackgroundTask(R.string.command_import_po, new ImportRunnable(R.raw.product_catalog_por));
		menu.addItemBackgroundTask(R.string.command_import_ru, new ImportRunnable(R.raw.product_catalog_rus));
		menu.addItemBackgroundTask(R.string.command_import_sw, new ImportRunnable(R.raw.product_catalog_swe));
		menu.addItemBackgroundTask(R.string.command_import_fin, new ImportRunnable(R.raw.product_catalog_fin));
		menu.addItemBackgroundTask(R.string.command_import_tur, new ImportRunnable(R.raw.product_catalog_tur));
		
		menu.addCancel();
		menu.show();
	}

	protected void onImportCustomClick()
	{
		SimpleTextEditor editor = new SimpleTextEditor(_activity)
		{
			public void onSaveNewValue(String newValue)
			{
				// Pasted text goes through the same runnable as the bundled catalogs, so it lands
				// in the same aisle configuration and source.
				MightyGroceryCommands.doTaskInBackground("Custom Import", _activity, R.string.command_import, new ImportRunnable(newValue));
			}
		};
		editor._titleResId = R.string.command_import;
		editor.setDetailsText(_activity.getString(R.string.title_import_instructions));
		editor.run();
	}

	public long getAisleconfigId()
	{
		return _aisleconfigId;
	}

	public long getSourceId()
	{
		return _sourceId;
	}
	
	class ImportRunnable implements Runnable
	{
		private int _importTextResId;
		protected String _importText;

		public ImportRunnable(int resId)
		{
			_importTextResId = resId;
		}
		
		public ImportRunnable(String newValue)
		{
			_importText = newValue;
		}

		/**
		 * The ids are read through the getters when the import runs, so every import from one
		 * manager targets the same configuration and source; non-null text wins over the resource
		 * id.
		 */
		public void run()
		{
			if (_importText != null)
				new ProductModel().importCSV(_importText, getAisleconfigId(), getSourceId());
			else
				new ProductModel().importCSV(_importTextResId, getAisleconfigId(), getSourceId());
		}
	}
}
