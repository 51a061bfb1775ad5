package com.fentavik.grocery.activities;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;

import com.mightygrocery.lib.MightyGroceryMenu;
import com.mightygrocery.lib.MightySingleChoiceMenu;
import com.fentavik.grocery.MightyGroceryApp;
import com.fentavik.grocery.R;
import com.fentavik.grocery.app.MightyORM;
import com.fentavik.grocery.db.AdapterProvider;
import com.fentavik.grocery.drawers.ContentController;
import com.fentavik.grocery.drawers.OverflowMenuController;
import com.fentavik.grocery.entities.FavoriteListEntity;
import com.fentavik.grocery.entities.ListBehaviorService;
import com.fentavik.grocery.entities.ListEntity;
import com.fentavik.grocery.entities.PantryListEntity;
import com.fentavik.grocery.entities.RecipeEntity;
import com.fentavik.grocery.entities.ShoppingListEntity;
import com.fentavik.grocery.entities.TodoListEntity;
import com.fentavik.grocery.models.ListTypeModel;
import com.fentavik.grocery.models.ModelFields;
import com.fentavik.grocery.ui.MightyGroceryCommands;
import com.fentavik.grocery.ui.SettingsWrapper;
import com.fentavik.grocery.ui.titles.DynamicTitleController;
import com.fentavik.lib.GenericUtils;
import com.fentavik.lib.MightyLog;
import com.fentavik.lib.MightyMenu;
import com.fentavik.lib.Promise;
import com.fentavik.lib.Rx;
import com.fentavik.lib.properties.Params;
import com.fentavik.lib.properties.StringParam;
import com.sweetorm.main.Entity;
import com.sweetorm.main.EntityList;
import com.sweetorm.main.SweetORM;

import java.util.List;

/**
 * Lists all lists filtered by a list type code held in params().currentId(). That code picks the
 * entity class, the query, the behavior and the title.
 */
public class ListOfListsActivity extends
		AbsListingEntityActivity<ListEntity> implements
		ModelFields.ListModelFields {

	class ListOfListParams extends StringParam {
		@Override
		public void initialize() {
			// The default list type is set after the base initialization, so the filter starts on
			// it.
			super.initialize();

			currentId().set(SettingsWrapper.getDefaultListType());
		}
	}

	class ListOfListsTitleController extends
			DynamicTitleController<String> {

		public ListOfListsTitleController() {
			super(ListOfListsActivity.this.params());
		}

		@Override
		protected Promise<String> requestCurrentTitle(
				String currentId) {
			return new Promise<String>().set(ListTypeModel.getNameByCode(currentId));
		}

		@Override
		protected void setCurrentTitle(String title) {
			super.setCurrentTitle(title);

			// The subtitle marks a narrowed listing; under "all" it is cleared with null.
			boolean isAllLists = TextUtils.equals(params()
					.currentId().get(), "all");
			String s = isAllLists ? null : Rx
					.string(R.string.title_filter);
			binder().subtitle().set(s);
		}

	}

	class ListOfListsAdapterProvider extends BaseAdapterProvider {
		@Override
		public Class<? extends Entity> getEntityClass() {
			String listtype = params().currentId().get();

			ListBehaviorService.AbsBehavior b = orm()
					.behaviorService().behaviorByType(
							listtype);
			// The entity class depends on the current filter, so it changes whenever the filter
			// does.
			return b.getListClass();
		}

		@Override
		public Class<? extends Entity> getInsertEntityClass() {
			// Reads mInsertListtype, which stays null until a type is chosen in onAddRecordClick.
			ListBehaviorService.AbsBehavior b = orm()
					.behaviorService().behaviorByType(
							mInsertListtype);
			return b.getListClass();
		}
		
		@Override
		public Class<?>[] getEntityClasses() {
			// A fixed set that is independent of the filter; a new list entity class must be added
			// here.
			return new Class<?>[] { ListEntity.class,
					ShoppingListEntity.class, FavoriteListEntity.class,
					PantryListEntity.class, TodoListEntity.class,
					RecipeEntity.class };
		}

		@Override
		protected Promise<EntityList<Entity>> onCreateEntityListPromise() {
			String listtype = params()
					.currentId().get();

			ListEntity.ListService service = orm().listService();
			Promise<EntityList<Entity>> p 
				= service.selectAllByType(listtype);
			return p;
		}

	}

	String mInsertListtype;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	protected ContentController.ContentViewLayoutProvider getLayoutProvider() {
		return new ContentController.ContentViewLayoutProvider() {

			@Override
			public int getFragmentLayoutResId() {
				return R.layout.listing_lists_fragment;
			}

			@Override
			public int getActionbarLayoutResId() {
				return R.layout.listing_lists_actionbar;
			}
		};
	}

	@Override
	protected OverflowMenuController getOverflowMenuProvider() {
		return new OverflowMenuController(activity(), orm()) {
			@Override
			protected void onPrepareOverflowMenu(
					MightyGroceryMenu menu) {
				super.onPrepareOverflowMenu(menu);
				menu.add(R.string.title_filter)
						.icon(R.attr.menuActionFilter)
						.action(new Runnable() {

							@Override
							public void run() {
								onFilterByListType();
							}
						});

				menu.add(R.string.command_sort_by_name).action(
						new Runnable() {

							@Override
							public void run() {
								onSortByName();
							}
						});

				menu.add(R.string.title_update_totals).action(
						new Runnable() {

							@Override
							public void run() {
								onUpdateTotals();
							}
						});
			}
		};
	}

	@Override
	public StringParam params() {
		return (StringParam) super.params();
	}

	@Override
	protected Params onCreateParams() {
		return new ListOfListParams();
	}

	@Override
	protected ListOfListsTitleController titleController() {
		return (ListOfListsTitleController) super
				.titleController();
	}

	@Override
	protected DynamicTitleController<String> onCreateTitleController() {
		ListOfListsTitleController controller = new ListOfListsTitleController();
		return controller;
	}

	@Override
	protected AdapterProvider onCreateAdapterProvider() {
		return new ListOfListsAdapterProvider();
	}

	@Override
	public void onResume() {
		super.onResume();

		updateUI();
	}

	@Override
	protected void onUpdateUI() {
		super.onUpdateUI();

		// Behavior of the current filter decides the empty-list text and whether the add and edit
		// buttons appear.
		com.fentavik.grocery.entities.ListBehaviorService.AbsBehavior behavior = orm()
				.behaviorService().behaviorByType(
						params().currentId().get());
		binder().ctrl(R.id.EmptyListText).bind(
				behavior.getEmptyMessageResId());

		boolean showAddAndEditButtons = behavior
				.isShowEditButtons();
		binder().ctrl(R.id.ButtonAddTop).show(
				showAddAndEditButtons);
		binder().ctrl(R.id.ButtonEditTop).show(
				showAddAndEditButtons);
	}

	@Override
	protected int getContextMenuResId() {
		return R.menu.list_of_lists_context_menu;
	}

	@Override
	protected int getOptionsMenuResId() {
		return R.menu.list_of_lists_options_menu;
	}

	@Override
	protected boolean isAvailableMenuItem(MenuItem item,
			Entity e) {
		// disable choose list, it makes only sense in the Any list mode
		if (item.getItemId() == R.id.MenuItemPick
				|| item.getItemId() == R.id.MenuItemAddFavorites) {
			return false;
		}
		return super.isAvailableMenuItem(item, e);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean handled = false;
		AdapterView.AdapterContextMenuInfo info = null;

		// Menu info of another type means the item is not ours; it is reported as unhandled.
		try {
			info = (AdapterView.AdapterContextMenuInfo) item
					.getMenuInfo();
		} catch (ClassCastException e) {
			return handled;
		}

		if (item.getItemId() == R.id.MenuItemAddFavorites) {
			handled = true;
			onAddFavoritesClick(info.id);
		} else if (item.getItemId() == R.id.MenuItemConfigureAisles) {
			handled = true;
			onConfigureAislesClick(info.id);
		} else {
			handled = super.onContextItemSelected(item);
		}
		return handled;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Shared commands win; only items they leave unhandled reach the sort and the base class.
		boolean handled = MightyGroceryCommands.handleCommand(
				activity(), item);

		if (handled == true) {
			return true;
		}

		if (item.getItemId() == R.id.MenuItemSortByName) {
			onSortByName();
			handled = true;
		} else {
			handled = super.onOptionsItemSelected(item);
		}

		return handled;
	}

	public void onFilterByListType() {
		MightySingleChoiceMenu menu = new MightySingleChoiceMenu(
				activity(), R.string.title_select_list_type);

		// Only supported types are offered. The entry matching the current filter code is marked
		// selected.
		for (final String listtype : ModelFields.ListTypeModelConsts.filterListTypes) {
			if (ListTypeModel.isSupported(listtype)) {
				final String title = ListTypeModel.getNameByCode(listtype);

				boolean isSelected = TextUtils.equals(params()
						.currentId().get(), listtype);
				menu.addItem(title, isSelected,
						new Runnable() {
							@Override
							public void run() {
								params()
										.currentId()
										.set(listtype);
								setTitle(title);
							}
						});
			}
		}

		// The "anylist" filter is offered only in debug builds.
		if (GenericUtils.isDebugBuild()) {
			final String title = ListTypeModel.getNameByCode("anylist");
			boolean isSelected = TextUtils.equals(params()
					.currentId().get(), "anylist");

			menu.addItem(title, isSelected,
					new Runnable() {
						@Override
						public void run() {
							params()
									.currentId()
									.set(
											"anylist");
							setTitle(title);
						}
					});
		}

		menu.show();
	}

	protected void onSortByName() {
		SweetORM.SweetSortService service = new SweetORM.SweetSortService(
				orm());
		// Reorders the loaded list; the adapter must be told to redraw it.
		service.sort(entityList(),
				new SweetORM.EnitityFieldComparator<ListEntity>());
		adapter().notifyDataSetChanged();
	}

	@Override
	protected void onCheckEntity(Entity entity) {
		// update the list selection
		orm().setCurrentListId(entity.getId());
		// Notifying by the entity's class URI lets observers of that list type refresh the check
		// mark.
		orm().notifyDataChange(entity.getUriOfClass());
	}

	@Override
	protected void onClickEntity(Entity entity) {
		ListBehaviorService.AbsBehavior behavior = orm()
				.behaviorService().behaviorOf(entity);
		behavior.navigate(activity()).root(false);
	}

	@Override
	protected void onEditEntity(Entity entity) {
		// Set before the transition starts.
		MightyGroceryCommands._movingForward = true;

		MightyGroceryApp.transitionFrom(activity()).toEntity(
				entity).with(getChildActivityParamsPopulator());
	}

	@Override
	public void onAddRecordClick(final View view) {
		// Types that ListTypeModel does not support are skipped. A cancel entry is always added.
		String[] addableListTypes = ModelFields.ListTypeModelConsts.addableListTypes;

		MightyMenu menu = new MightyMenu(activity(),
				R.string.title_select_list_type);
		for (final String listtype : addableListTypes) {
			if (ListTypeModel.isSupported(listtype)) {
				menu.addItem(ListTypeModel.getNameByCode(listtype), 0,
						new Runnable() {

							@Override
							public void run() {
								// Must be stored before the base add runs, because
								// getInsertEntityClass() reads it. The filter switches to the
								// chosen type unless it is "all", so the new list stays visible.
								mInsertListtype = listtype;

								if (!TextUtils.equals(
										params().currentId()
												.get(), "all")) {
									params().currentId().set(
											listtype);
								}
								ListOfListsActivity.super
										.onAddRecordClick(view);
							}
						});
			}
		}

		menu.addCancel();
		menu.show();
	}

	@Override
	protected int getNewRecordTitleResId() {
		return R.string.title_add_new_list;
	}

	@Override
	protected void onBeforeInsertNewRecord(Entity entity,
			String newValue) {
		super.onBeforeInsertNewRecord(entity, newValue);
		String currentType = params().currentId().get();

		// Under the "master" filter, new lists get listtype "master" whatever was chosen to add.
		if ("master".equals(currentType)) {
			entity.field("listtype").set(
					"master");
		}
	}

	@Override
	protected void onAfterInsertNewRecord(Entity entity) {
		super.onAfterInsertNewRecord(entity);
	}

	protected void onAddFavoritesClick(long id) {
		// just update this list in-place
		orm().setCurrentListId(id);
		// switch immediately
		MightyGroceryApp.transitionFrom(activity())
				.toFavorites();
	}

	protected void onConfigureAislesClick(long id) {
		// switch immediately
		MightyGroceryApp.transitionFrom(activity()).toAisles()
				.listId(id);
	}

	@Override
	public String getHelpLinkText() {
		return "manage-shopping-lists";
	}

	@Override
	protected void onListingUpdated() {
		super.onListingUpdated();
	}

	protected void onUpdateTotals() {
		// Takes every list across all accounts, not just the current one. It logs each list, then
		// recomputes stats for all of them in one transaction.
		EntityList<ListEntity> lists = orm()
				.select(ListEntity.class).setIsFilterByAccount(
						false).get();

		MightyLog.i("=============== Start debug ===============");

		for (Entity e : lists) {
			MightyLog.i("List: %s", e);
		}

		// Ids are captured before the transaction; final so the runnable can read them.
		final List<Long> allLists = lists.asIdListing();

		orm().inTransaction(
				new MightyORM.MightyTransactionRunnable<Boolean>(
						"Update all stats") {

					@Override
					public void run() {
						orm().listService().updateStats(allLists);
						MightyLog.i("Updated stats.");
					}
				}).awaitSafe();

		MightyLog.i("=============== End debug ===============");
	}
}
