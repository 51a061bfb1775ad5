package com.fentavik.grocery.ui;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.widget.RemoteViews;

import com.fentavik.grocery.lib.R;

/**
 * The home-screen widget: the count of unchecked items that ListModel stores (setting
 * "unreadItems"). onUpdate(Context) is called after the list totals change; the system's update
 * broadcast reaches onUpdate through AppWidgetProvider.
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

	@Override
	public void onUpdate(Context context, AppWidgetManager manager, int[] ids)
	{
		RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget);
		long unread = SettingsWrapper.getSettingLong(SettingsWrapper.KEY_UNREAD_ITEMS, 0);
		views.setTextViewText(R.id.WidgetUnreadItems, context.getString(R.string.msg_widget_unread, unread));
		manager.updateAppWidget(ids, views);
	}
}
