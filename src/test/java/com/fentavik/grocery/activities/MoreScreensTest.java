/*
 * Robolectric tests that open the More list, the pick-settings list and the discount card screen,
 * then check which screen each row starts and what the info button toggles. The row helper finds a
 * list entry by the String form of its adapter item. click uses row to tap that entry and returns
 * the Intent the tap started, so each assertion compares the started component's class name.
 * Settings written through SettingsWrapper before an activity is built change which rows that
 * activity shows.
 */
package com.fentavik.grocery.activities;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.fentavik.grocery.activities.more.HelpActivity;
import com.fentavik.grocery.activities.more.MoreActivity;
import com.fentavik.grocery.activities.more.SettingsActivity;
import com.fentavik.grocery.activities.more.SettingsPickActivity;
import com.fentavik.grocery.deals.DealHonestDiscountsActivity;
import com.fentavik.grocery.lib.R;
import com.fentavik.grocery.ui.MightyGroceryCommands;
import com.fentavik.grocery.ui.SettingsWrapper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * The More screen's rows, the pick sources rows, the discount card.
 */
@RunWith(RobolectricTestRunner.class)
public class MoreScreensTest
{
	/**
	 * A linear search over the adapter items by their toString text. It returns -1 when nothing
	 * matches, and the tests also use that value to show a row is absent.
	 */
	static int row(ListView list, String title)
	{
		for (int i = 0; i < list.getCount(); i++)
		{
			if (title.equals(String.valueOf(list.getItemAtPosition(i))))
			{
				return i;
			}
		}
		return -1;
	}

	static Intent click(android.app.ListActivity a, String title)
	{
		ListView list = a.getListView();
		int i = row(list, title);
		// Fails with the row's title instead of clicking position -1.
		assertTrue("row " + title, i >= 0);
		shadowOf(list).performItemClick(i);
		// getNextStartedActivity gives null when the tap started nothing, and the caller's
		// getComponent call would then throw.
		return shadowOf(a).getNextStartedActivity();
	}

	@Test
	public void moreRowsOpenTheirScreens()
	{
		MoreActivity a = Robolectric.buildActivity(MoreActivity.class).setup().get();
		assertEquals(SearchActivity.class.getName(), click(a, "Search").getComponent().getClassName());
		assertEquals(ListOfRecipesActivity.class.getName(), click(a, "Recipes").getComponent().getClassName());
		assertEquals(SettingsActivity.class.getName(), click(a, "Settings").getComponent().getClassName());
		assertEquals(HelpActivity.class.getName(), click(a, "Help").getComponent().getClassName());
		// tabs already in the tab row are not repeated; the discount row follows its setting
		assertEquals(-1, row(a.getListView(), "Pick"));
		assertEquals(-1, row(a.getListView(), "Discount cards"));

		// A fresh MoreActivity is built after the change, and the discount row is checked only on
		// that new instance.
		SettingsWrapper.setSettingString(SettingsWrapper.KEY_HONEST_DISCOUNTS, "true");
		a = Robolectric.buildActivity(MoreActivity.class).setup().get();
		assertEquals(DealHonestDiscountsActivity.class.getName(), click(a, "Discount cards").getComponent().getClassName());
	}

	@Test
	public void pickSettingsRowsOpenPicksOnTheirSource()
	{
		SettingsPickActivity a = Robolectric.buildActivity(SettingsPickActivity.class).setup().get();
		assertEquals(3, a.getListView().getCount());
		View first = a.getListView().getAdapter().getView(0, null, a.getListView());
		assertEquals(a.getString(R.string.title_pick_presets_details), ((TextView) first.findViewById(android.R.id.text2)).getText().toString());
		String[] titles = { "Preset picks", "Automatic picks", "My picks" };
		// The source ids the three rows must put in EXTRA_SOURCE_ID, in the same order as titles.
		// getLongExtra's default of 0 matches none of them, so a missing extra fails the check.
		long[] sources = { 1, 4, 5 };
		for (int i = 0; i < 3; i++)
		{
			Intent intent = click(a, titles[i]);
			assertEquals(PickActivity.class.getName(), intent.getComponent().getClassName());
			assertEquals(sources[i], intent.getLongExtra(MightyGroceryCommands.EXTRA_SOURCE_ID, 0));
			// Building PickActivity from the same Intent checks that the source id also gives the
			// row's title as the list name.
			PickActivity pick = Robolectric.buildActivity(PickActivity.class, intent).setup().get();
			assertEquals(titles[i], ((TextView) pick.findViewById(R.id.TextViewListName)).getText().toString());
		}
	}

	@Test
	public void infoButtonSwapsCardAndInstructions()
	{
		DealHonestDiscountsActivity a = Robolectric.buildActivity(DealHonestDiscountsActivity.class).setup().get();
		View card = a.findViewById(R.id.CardContentsWrapper);
		View info = a.findViewById(R.id.InstructionsWrapper);
		// The test does not fix the starting state. Whichever of the card and the instructions
		// shows first, the two start opposite, and one click swaps them.
		boolean cardShown = card.getVisibility() == View.VISIBLE;
		assertEquals(cardShown, info.getVisibility() != View.VISIBLE);
		a.findViewById(R.id.ButtonInfo).performClick();
		assertEquals(!cardShown, card.getVisibility() == View.VISIBLE);
		assertEquals(cardShown, info.getVisibility() == View.VISIBLE);
		// The info stripe ends up visible exactly when the card was shown at the start.
		assertEquals(cardShown, a.findViewById(R.id.HonsetDiscountsInfoStripe).getVisibility() == View.VISIBLE);
	}
}
