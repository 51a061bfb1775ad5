package com.fentavik.grocery.ui;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;

/**
 * The home-screen widget. onUpdate(Context) is called after the list totals change.
 */
public class MightyWidgetProvider extends AppWidgetProvider
{
	public static void onUpdate(Context context)
	{
		AppWidgetManager manager = AppWidgetManager.getInstance(context);
		if (manager != null)
		{
			int[] ids = manager.getAppWidgetIds(new ComponentName(context, MightyWidgetProvider.class));
			new MightyWidgetProvider().onUpdate(context, manager, ids);
		}
	}
}
