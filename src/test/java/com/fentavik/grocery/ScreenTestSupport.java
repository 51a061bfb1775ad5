package com.fentavik.grocery;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.fentavik.grocery.activities.ShoppingListActivity;
import com.fentavik.grocery.db.DatabaseHelper;
import com.fentavik.grocery.ui.MightyAssyncTaskQueue;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The screen tests' shared steps: start, read views and rows, answer dialogs, query the database. */
public class ScreenTestSupport
{
	/** The program as its launcher starts it. */
	public static ShoppingListActivity launch()
	{
		Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		return Robolectric.buildActivity(ShoppingListActivity.class, intent).setup().get();
	}

	public static Intent next(Activity a)
	{
		return shadowOf(a).getNextStartedActivity();
	}

	public static void idle()
	{
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** As the program runs (not in tests): waits until the background queue has run, then idles. */
	public static void settle()
	{
		try
		{
			for (int i = 0; i < 1000 && !MightyAssyncTaskQueue.isQueueEmpty(); i++)
			{
				Thread.sleep(10);
			}
		}
		catch (InterruptedException e)
		{
			throw new RuntimeException(e);
		}
		idle();
	}

	public static long q(String sql)
	{
		return DatabaseHelper.queryLong(sql, null, -1);
	}

	public static String qs(String sql)
	{
		return DatabaseHelper.queryString(sql, null, null);
	}

	public static String text(Activity a, int id)
	{
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	public static String text(View v, int id)
	{
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	/** The first view under v showing the text. */
	public static View find(View v, String text)
	{
		if (v instanceof TextView && text.equals(((TextView) v).getText().toString()))
		{
			return v;
		}
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++)
		{
			View found = find(((ViewGroup) v).getChildAt(i), text);
			if (found != null)
			{
				return found;
			}
		}
		return null;
	}

	/** The first EditText under v. */
	public static EditText firstEdit(View v)
	{
		if (v instanceof EditText)
		{
			return (EditText) v;
		}
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++)
		{
			EditText e = firstEdit(((ViewGroup) v).getChildAt(i));
			if (e != null)
			{
				return e;
			}
		}
		return null;
	}

	/** The screen's list, laid out whole. */
	public static ListView layout(ListActivity a)
	{
		ListView lv = a.getListView();
		idle();
		lv.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
		lv.layout(0, 0, 480, 4000);
		return lv;
	}

	/** The rows' names, after the list has laid them out. */
	public static ArrayList<String> rows(ListActivity a)
	{
		ListView lv = layout(a);
		ArrayList<String> names = new ArrayList<String>();
		for (int i = 0; i < lv.getChildCount(); i++)
		{
			names.add(((TextView) lv.getChildAt(i).findViewById(android.R.id.text1)).getText().toString());
		}
		return names;
	}

	public static View row(ListActivity a, int position)
	{
		return layout(a).getChildAt(position);
	}

	/** The entries of the latest list dialog. */
	public static ArrayList<String> items()
	{
		ListView lv = ShadowAlertDialog.getLatestAlertDialog().getListView();
		ArrayList<String> titles = new ArrayList<String>();
		for (int i = 0; i < lv.getCount(); i++)
		{
			titles.add(String.valueOf(lv.getItemAtPosition(i)));
		}
		return titles;
	}

	/** Clicks the entry of the latest list dialog. */
	public static void pick(String title)
	{
		int i = items().indexOf(title);
		assertTrue(title + " in " + items(), i >= 0);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(i);
		idle();
	}

	/** Types the text into the latest dialog and presses its OK button. */
	public static void type(String text)
	{
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		firstEdit(d.getWindow().getDecorView()).setText(text);
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
	}
}
