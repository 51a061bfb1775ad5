/*
 * Drives the recipe screens under Robolectric as a user would, through taps, context menus, typed
 * text and menu items, and checks each outcome on screen and by SQL against the tables those
 * screens write. The screens are reached from the launched shopping list through the List tab's
 * long-press chooser. Each following screen is built from the intent the previous one started. The
 * last two tests call the models directly: one pins down how a multiplier scales an ingredient
 * onto the current list, the other how a recipe id with no match falls back. The static helpers
 * create recipes and ingredients without going through the screens.
 */
package com.fentavik.grocery.recipes;

import android.content.Intent;

import com.fentavik.grocery.activities.ListOfRecipesActivity;
import com.fentavik.grocery.activities.RecipeEditActivity;
import com.fentavik.grocery.activities.RecipeIngredientsActivity;
import com.fentavik.grocery.activities.RecipeItemEditActivity;
import com.fentavik.grocery.activities.ShoppingListActivity;
import com.fentavik.grocery.db.DatabaseHelper;
import com.fentavik.grocery.lib.R;
import com.fentavik.grocery.models.ListModel;
import com.fentavik.grocery.models.RecipeItemModel;
import com.fentavik.grocery.models.RecipeModel;
import com.fentavik.grocery.ui.MightyGroceryCommands;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import static org.junit.Assert.*;
import static com.fentavik.grocery.ScreenTestSupport.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * Recipes and a recipe's ingredients from the program's start as a user drives them;
 * then the multiplier rules of adding ingredients to the current list.
 */
@RunWith(RobolectricTestRunner.class)
public class RecipesTest
{
	// Recipes ///////////////////////

	@Test
	public void recipesAddOpenAndEdit()
	{
		ListOfRecipesActivity a = startRecipes();
		assertEquals("Recipes", text(a, R.id.TextViewListName));
		a.findViewById(R.id.ButtonAddTop).performClick();
		type("Soup");
		// Checked straight after typing: the new recipe is stored with listtype 'recipe', and its
		// id is kept for the intents below.
		long soup = q("SELECT _id FROM recipes WHERE name = 'Soup' AND listtype = 'recipe'");
		assertTrue(soup > 0);
		assertEquals(Arrays.asList("Soup"), rows(a));

		// The third argument is the row id, which the screen passes on as EXTRA_ID of the
		// ingredients intent.
		a.getListView().performItemClick(row(a, 0), 0, soup);
		Intent open = next(a);
		assertEquals(RecipeIngredientsActivity.class.getName(), open.getComponent().getClassName());
		assertEquals(soup, open.getLongExtra(MightyGroceryCommands.EXTRA_ID, 0));

		assertTrue(a.getListView().showContextMenuForChild(row(a, 0)));
		pick("Edit");
		RecipeEditActivity e = Robolectric.buildActivity(RecipeEditActivity.class, next(a)).setup().get();
		assertEquals("Soup", text(e, R.id.EditName));
		assertEquals("Directions", text(e, R.id.CommentsTitle));
		e.findViewById(R.id.EditName).performClick();
		type("Borscht");
		e.findViewById(R.id.EditDetails).performClick();
		type("Serves 4");
		e.findViewById(R.id.EditComments).performClick();
		type("Boil");
		// Every field is checked in the database while the edit screen is still open, so each
		// typed value is written without leaving the screen.
		assertEquals("Borscht|Serves 4|Boil", qs("SELECT name || '|' || details || '|' || comments FROM recipes WHERE _id = " + soup));
		assertEquals("Serves 4", text(e, R.id.EditDetails));
		e.findViewById(R.id.ButtonOpen).performClick();
		assertEquals(soup, next(e).getLongExtra(MightyGroceryCommands.EXTRA_ID, 0));
	}

	// Ingredients ///////////////////////

	@Test
	public void ingredientsAddTapMultiplyShareAndEdit()
	{
		ListOfRecipesActivity recipes = startRecipes();
		long soup = addRecipe(recipes, "Soup");
		addRecipe(recipes, "Cake");
		// Row order is not assumed, so the position of the Soup row is looked up by its text.
		int pos = rows(recipes).indexOf("Soup");
		recipes.getListView().performItemClick(row(recipes, pos), pos, soup);
		RecipeIngredientsActivity a = Robolectric.buildActivity(RecipeIngredientsActivity.class, next(recipes)).setup().get();
		assertEquals("Recipe: Soup", text(a, R.id.SubtitleSelectorText));
		a.findViewById(R.id.ButtonAddTop).performClick();
		type("Carrot");
		a.findViewById(R.id.ButtonAddTop).performClick();
		type("Onion");
		assertEquals(Arrays.asList("Carrot", "Onion"), rows(a));

		// a tap puts the ingredient on the current list, a second tap takes it off
		long list = ListModel.getCurrentListId();
		String onList = "SELECT COUNT(*) FROM items WHERE fullname = 'Carrot' AND list_id = " + list;
		long carrot = q("SELECT _id FROM recipe_items WHERE fullname = 'Carrot' AND recipe_id = " + soup);
		// The first tap puts Carrot on the current list and the second takes it off; the count
		// goes by fullname and the current list id.
		a.getListView().performItemClick(row(a, 0), 0, carrot);
		assertEquals(1, q(onList));
		a.getListView().performItemClick(row(a, 0), 0, carrot);
		assertEquals(0, q(onList));

		// the context menu edits one ingredient
		assertTrue(a.getListView().showContextMenuForChild(row(a, 0)));
		pick("Edit");
		RecipeItemEditActivity e = Robolectric.buildActivity(RecipeItemEditActivity.class, next(a)).setup().get();
		assertEquals("Recipe", text(e, R.id.LookupListFieldName));
		assertEquals("Soup", text(e, R.id.LookupList));
		e.findViewById(R.id.EditTextItemQuantity).performClick();
		type("2");
		e.findViewById(R.id.EditTextItemDetails).performClick();
		type("fresh");
		assertEquals("fresh", text(e, R.id.EditTextItemDetails));
		// Quantity is stored as a real, so the typed 2 reads back as 2.0.
		assertEquals("2.0 fresh", qs("SELECT quantity || ' ' || details FROM recipe_items WHERE _id = " + carrot));

		// all ingredients onto the current list with a multiplier
		assertTrue(shadowOf(a).clickMenuItem(R.id.MenuItemAddToList));
		type("1.5");
		// Worked case: 1.5 times Carrot's quantity of 2 gives 3, while Onion has no quantity set
		// and comes out as 1.5, so a missing quantity counts as 1.
		assertEquals(3, f("SELECT quantity FROM items WHERE name = 'Carrot' AND list_id = " + list), 1e-4);
		assertEquals(1.5, f("SELECT quantity FROM items WHERE name = 'Onion' AND list_id = " + list), 1e-4);

		// share the recipe
		DatabaseHelper.getDB().execSQL("UPDATE recipes SET details = 'Serves 4', comments = 'Boil' WHERE _id = " + soup);
		assertTrue(shadowOf(a).clickMenuItem(R.id.MenuItemShare));
		// The started intent carries the send intent in EXTRA_INTENT; its text gives details, then
		// directions, then numbered ingredients with their details in brackets and quantity with
		// units, shown as 2 ea.
		Intent send = next(a).getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("Soup", send.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals("Details:\nServes 4\n\nDirections:\nBoil\n\n1. Carrot (fresh), 2 ea\n2. Onion\n", send.getStringExtra(Intent.EXTRA_TEXT));

		// the subtitle chooses another recipe; its long press opens the recipes
		a.findViewById(R.id.Subtitle).performClick();
		pick("Cake");
		assertEquals("Recipe: Cake", text(a, R.id.SubtitleSelectorText));
		// Cake has no ingredients, so the list is empty once it is chosen.
		assertEquals(0, rows(a).size());
		a.findViewById(R.id.Subtitle).performLongClick();
		assertEquals(ListOfRecipesActivity.class.getName(), next(a).getComponent().getClassName());
		// the ingredients tab opens the recipe shown last
		find(recipes.findViewById(R.id.TabWrapper), "List").performLongClick();
		pick("Ingredients");
		// Built from the recipes screen's next intent; it shows Cake, the recipe shown last, not
		// Soup, the one first opened.
		RecipeIngredientsActivity any = Robolectric.buildActivity(RecipeIngredientsActivity.class, next(recipes)).setup().get();
		assertEquals("Recipe: Cake", text(any, R.id.SubtitleSelectorText));
	}

	// Rules ///////////////////////

	@Test
	public void multiplierScalesAddsToMatchingItemAndRemovesAtZero()
	{
		startRecipes();
		RecipeItemModel carrot = ingredient(recipe("Soup"), "Carrot", 2);
		// round(quantity, 3) keeps float error out of the text, and group_concat joins every
		// Carrot row on the current list, so null means no such row is left.
		String onList = "SELECT group_concat(round(quantity, 3) || ' ' || units, ',') FROM items WHERE name = 'Carrot' AND list_id = "
				+ ListModel.getCurrentListId();
		// Trace with quantity 2: times 2 gives 4, then plus 2 gives 6, minus 2 gives 4, minus 4
		// gives 0 and the row is removed; a further minus on a missing row adds nothing.
		carrot.addIngredientsToCurrentShoppingList(2);
		assertEquals("4.0 ea", qs(onList));
		carrot.addIngredientsToCurrentShoppingList(1);
		assertEquals("6.0 ea", qs(onList));
		carrot.addIngredientsToCurrentShoppingList(-1);
		assertEquals("4.0 ea", qs(onList));
		carrot.addIngredientsToCurrentShoppingList(-2);
		assertNull(qs(onList));
		carrot.addIngredientsToCurrentShoppingList(-1);
		assertNull(qs(onList));

		// the same name in other units is another item; the delete multiplier takes only the match
		DatabaseHelper.getDB().execSQL("INSERT INTO items (list_id, name, fullname, quantity, units) VALUES (?, 'Carrot', 'Carrot', 1, 'kg')",
				new Object[] { ListModel.getCurrentListId() });
		carrot.addIngredientsToCurrentShoppingList(1);
		// The ea row is created again beside the kg row rather than merged into it.
		assertEquals("1.0 kg,2.0 ea", qs(onList));
		carrot.addIngredientsToCurrentShoppingList(RecipeItemModel.MAGIC_MULTIPLY_DELETE_ITEM);
		assertEquals("1.0 kg", qs(onList));
	}

	@Test
	public void anyRecipeIsTheGivenOneElseTheLatest()
	{
		startRecipes();
		long soup = recipe("Soup");
		long cake = recipe("Cake");
		assertEquals(soup, RecipeModel.queryAnyRecipe(soup));
		// cake + 1 matches no recipe, so the latest one added, Cake, is returned.
		assertEquals(cake, RecipeModel.queryAnyRecipe(cake + 1));
	}

	/**
	 * commit() gives the new recipe the id that is returned.
	 */
	static long recipe(String name)
	{
		RecipeModel r = new RecipeModel();
		r.setName(name);
		r.commit();
		return r.getId();
	}

	/**
	 * The model is opened on what onSearchInsertItem returns for this name under the recipe, and
	 * the quantity set here is what the multiplier scales.
	 */
	static RecipeItemModel ingredient(long recipe, String name, float quantity)
	{
		RecipeItemModel m = new RecipeItemModel();
		m.open(m.onSearchInsertItem(name, recipe));
		m.setField("quantity", quantity);
		return m;
	}

	// Helpers ///////////////////////

	static ListOfRecipesActivity startRecipes()
	{
		// The List tab's long press offers a chooser; picking Recipes starts the screen, which is
		// then built from that intent.
		ShoppingListActivity home = launch();
		find(home.findViewById(R.id.TabWrapper), "List").performLongClick();
		pick("Recipes");
		return Robolectric.buildActivity(ListOfRecipesActivity.class, next(home)).setup().get();
	}

	static long addRecipe(ListOfRecipesActivity a, String name)
	{
		a.findViewById(R.id.ButtonAddTop).performClick();
		type(name);
		// The id is looked up by name alone, so the name should be unique among recipes.
		return q("SELECT _id FROM recipes WHERE name = '" + name + "'");
	}

	static double f(String sql)
	{
		// qs gives null when there is no row, and parseDouble throws on that.
		return Double.parseDouble(qs(sql));
	}
}
