/*
 * Lists product groups loaded through a LoaderManager loader and lets the user open, add, rename
 * and delete them. Add, rename and delete each start a TaskManager task tagged with an id;
 * onTaskFinished routes the result to a matching handler and, on success, restarts loader 0 so the
 * list is read again. Names are entered through GroupNameDialog, and the dialog tag plus a group
 * id stored in its extras tell onInputConfirmed whether to create or rename. The showAll flag
 * survives recreation, is passed to the loader and picks the toolbar lock icon. A view-only status
 * from the group manager hides the add button and the row check indicators.
 */
package com.welviro.oetouch.ui;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.annotation.MenuRes;
import android.support.annotation.NonNull;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.TextView;

import com.welviro.oetouch.util.KeyboardUtils;
import com.welviro.oetouch.model.GroupViewOnlyStatus;
import com.welviro.oetouch.model.ProductGroup;
import com.welviro.oetouch.managers.ProductGroupManager;
import com.welviro.oetouch.ui.actionbar.ActionBarState;
import com.welviro.oetouch.ui.dialogs.GroupNameDialog;
import com.welviro.oetouch.ui.holders.BaseViewHolder2;
import com.welviro.oetouch.ui.search.SearchHelper;
import com.welviro.oetouch.ui.views.CheckableActionListView;
import com.welviro.oetouch.ui.views.FabSpacerView;
import com.welviro.sdk.rest.NovoLoader;
import com.welviro.sdk.tasks.NovoTaskResult;
import com.welviro.sdk.tasks.TaskManager;
import com.welviro.sdk.ui.adapter.SimpleListAdapter;
import com.welviro.sdk.ui.adapter.TextFilter;
import com.welviro.sdk.ui.dialogs.OptionDialog;
import com.welviro.sdk.util.CollectionUtils;
import com.welviro.sdk.util.StringUtils;
import com.welviro.sdk.util.UIOutlet;
import com.welviro.sdk.util.UIUtils;
import com.johnstonesupply.oetouch.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Used to display, add new, rename and remove groups.
 *
 */
public class GroupListFragment extends BaseFragment implements LoaderManager.LoaderCallbacks<List<ProductGroup>>,
		View.OnClickListener, AdapterView.OnItemClickListener, GroupNameDialog.GroupNameListener,
		CheckableActionListView.OnCheckableActionListener, TaskManager.TaskManagerCallbacks,
		SimpleListAdapter.ViewBinder<ProductGroup>, OptionDialog.OptionSelectedListener {
	/**
	 * Tag of the bad-name dialog and also the key under which the rejected name is kept in that
	 * dialog's extra data.
	 */
	private static final String BAD_GROUP = "bad_group";
	/**
	 * Tags that tell onInputConfirmed whether the confirmed name is for a new group or a rename.
	 */
	private static final String TAG_NEW_GROUP = "new_group";
	private static final String TAG_REN_GROUP = "ren_group";
	/**
	 * Extras key for the id of the group being renamed, written in showRenameDialog and read in
	 * onInputConfirmed.
	 */
	private static final String ARG_GROUP_ID = "group_id";

	// Task ids
	private static final int TASK_ADD = 1;
	/**
	 * onTaskFinished uses these ids to pick the result handler, so each must stay distinct.
	 */
	private static final int TASK_DELETE = 2;
	private static final int TASK_RENAME = 3;

	/**
	 * Bound by UIOutlet inside createContentView; its text drives GroupFilter.
	 */
	@UIOutlet(R.id.search_text_input)
	private EditText searchInput;

	/**
	 * Bound by UIOutlet; supports checkable multi-selection for the delete and edit actions.
	 */
	@UIOutlet(R.id.list_view)
	private CheckableActionListView listView;

	@UIOutlet(R.id.search_count_label)
	private TextView searchCountLabel;

	@UIOutlet(R.id.add_grp_btn)
	private FloatingActionButton addButton;

	/**
	 * Built in onCreateView; every loader and task callback goes through it, so those callbacks
	 * need the view to exist.
	 */
	private SimpleListAdapter<ProductGroup> adapter;
	/**
	 * When true the loader is asked for all groups; toggled from the toolbar and saved under
	 * "show_all".
	 */
	private boolean showAll;

	/**
	 * Restores showAll before the adapter is built so the first load uses it; the footer spacer
	 * keeps the last row clear of the floating add button.
	 */
	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle state) {
		View contentView = createContentView(inflater, container, R.layout.page_group_list, R.id.content_host);
		if (state != null) {
			showAll = state.getBoolean("show_all");
		}

		// Initialize the UI
		GroupFilter filter = new GroupFilter(searchInput);
		adapter = new SimpleListAdapter<>(getActivity(), R.layout.list_item_prd_group, this);
		adapter.setItemFilter(filter);

		listView.setOnItemClickListener(this);
		listView.setAdapter(adapter);
		listView.configureCheckableActions(R.menu.group_list_context, this);
		listView.addFooterView(new FabSpacerView(getContext()));

		addButton.setOnClickListener(this);
		// View-only users cannot add groups, so the button is hidden; bind hides the check
		// indicators for the same status.
		if (ProductGroupManager.getViewOnlyStatus() == GroupViewOnlyStatus.ViewOnly) {
			addButton.hide();
		}

		getContentHost().setContentSource(adapter);
		KeyboardUtils.showKeyboard(getContext(), searchInput);
		// The label starts at zero until onLoadFinished reports the real count.
		updateCountLabel(0);

		return contentView;
	}

	/**
	 * Saves showAll so a recreated fragment reloads the same scope.
	 */
	@Override
	public void onSaveInstanceState(Bundle state) {
		super.onSaveInstanceState(state);
		state.putBoolean("show_all", showAll);
	}

	/**
	 * Starts loader 0 on first creation; onCreateLoader then shows the loading state. Registering
	 * task callbacks here routes finished tasks to onTaskFinished.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Load the groups to populate the list
		getLoaderManager().initLoader(0, null, this);
		getTaskManager().initManagerCallbacks(this);
	}

	/**
	 * The toolbar menu is set through setThemeId, and onPrepareOptionsMenu adjusts its items.
	 */
	@Override
	protected void configureToolbar(ActionBarState bar) {
		bar.setTitleResId(R.string.title_groups);
		bar.setThemeId(R.menu.prod_group_list);
		bar.setMode(SearchHelper.ListSection.Products);
	}

	@Override
	public void onPrepareOptionsMenu(@NonNull Menu menu) {
		super.onPrepareOptionsMenu(menu);

		// Set icon based on lock state
		MenuItem item = menu.findItem(R.id.menu_toggle);
		if (item != null) {
			if (showAll) {
				item.setIcon(R.drawable.ic_lock_open);
			} else {
				item.setIcon(R.drawable.ic_lock_closed);
			}

			UIUtils.tintIcon(getContext(), item, R.color.app_primary);
		}

		// The add-group menu item is always hidden here, leaving the floating button as the way to
		// add.
		item = menu.findItem(R.id.menu_add_group);
		if (item != null) {
			item.setVisible(false);
		}
	}

	/**
	 * Flipping showAll and restarting loader 0 makes onCreateLoader build a new loader with the
	 * new flag, so the list reloads in the other scope.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.menu_toggle) {
			showAll = !showAll;
			resetNavigation();
			getLoaderManager().restartLoader(0, null, this);
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	/**
	 * Caches a GroupViewHolder in the view tag so recycled rows skip the lookups. The product
	 * count is passed both as the plural quantity and as the format argument; the separate
	 * no-products string is the zero case.
	 */
	@Override
	public void bind(View view, ProductGroup item, boolean first) {
		GroupViewHolder holder = (GroupViewHolder) view.getTag();
		if (holder == null) {
			holder = new GroupViewHolder(view);
			view.setTag(holder);
		}

		Integer productCount = item.getProductCount();
		holder.nameView.setText(item.getName());
		holder.countView.setText(UIUtils.getQuantityString(getResources(), R.plurals.products_in_grp,
				R.string.no_products_in_grp, productCount, productCount));

		// Rows without an alternate customer name collapse that line instead of showing empty
		// text.
		if (StringUtils.isNullOrEmpty(item.getAlternateCustomerName())) {
			holder.custNameView.setVisibility(View.GONE);
		} else {
			holder.custNameView.setVisibility(View.VISIBLE);
			holder.custNameView.setText(item.getAlternateCustomerName());
		}

		// In view-only status the indicator is gone; otherwise it is shown but disabled for groups
		// that are themselves view-only.
		if (ProductGroupManager.getViewOnlyStatus() == GroupViewOnlyStatus.ViewOnly) {
			holder.checkIndicator.setVisibility(View.GONE);
		} else {
			holder.checkIndicator.setVisibility(View.VISIBLE);
			holder.checkIndicator.setEnabled(!item.isViewOnly());
		}
	}

	/**
	 * Shows the add group dialog.
	 */
	public void openAddGroupDialog() {
		showNewGroupDialog(null);
	}

	/**
	 * pendingName prefills the field; null gives an empty entry, as from the add button.
	 */
	private void showNewGroupDialog(String pendingName) {
		GroupNameDialog.show(getFragmentManager(), R.string.title_new_group,
				GroupNameDialog.GroupNameInputType.SINGLE_LINE, pendingName, TAG_NEW_GROUP, this);
	}

	/**
	 * The group id is put into the dialog's extras after show so the confirm callback can tell
	 * which group to rename; the position comes from the checked list items.
	 */
	private void showRenameDialog(int position) {
		ProductGroup group = adapter.getItem(position);
		GroupNameDialog dialog = GroupNameDialog.show(getFragmentManager(), R.string.title_rename_group,
				GroupNameDialog.GroupNameInputType.SINGLE_LINE, group.getName(), TAG_REN_GROUP, this);

		Bundle dialogArgs = dialog.getExtras();
		dialogArgs.putString(ARG_GROUP_ID, group.getId());
	}

	/**
	 * Empty names are ignored silently. A name the manager rejects opens the bad-name dialog
	 * before either tag is checked, so neither create nor rename runs for it.
	 */
	@Override
	public void onInputConfirmed(GroupNameDialog dialog, String tag, String groupName) {
		if (!StringUtils.isNullOrEmpty(groupName)) {
			if (ProductGroupManager.isBadGroupName(groupName)) {
				showBadGroupNameDialog(groupName);
			} else if (tag.equals(TAG_NEW_GROUP)) {
				createGroup(groupName);
			} else if (tag.equals(TAG_REN_GROUP)) {
				Bundle dialogArgs = dialog.getExtras();
				String groupID = dialogArgs.getString(ARG_GROUP_ID);
				renameGroup(groupID, groupName);
			}
		}
	}

	/**
	 * The rejected name rides in the dialog's extra data so onOptionSelected can put it back into
	 * a new-group dialog for editing.
	 */
	private void showBadGroupNameDialog(String pendingName) {
		OptionDialog dialog = OptionDialog.showOptionDialog(getFragmentManager(), R.string.title_bad_group_name,
				R.string.msg_bad_group_name, OptionDialog.ButtonType.OK, OptionDialog.ButtonType.NO_OPTION, BAD_GROUP);

		dialog.setOnOptionSelectedListener(this);
		dialog.getExtraData().putString(BAD_GROUP, pendingName);
	}

	/**
	 * Any button on the bad-name dialog reopens the new-group dialog prefilled with the rejected
	 * name; other tags are ignored.
	 */
	@Override
	public void onOptionSelected(OptionDialog sender, String tag, OptionDialog.ButtonType option) {
		if (BAD_GROUP.equals(tag)) {
			String pendingName = sender.getExtraData().getString(BAD_GROUP);
			showNewGroupDialog(pendingName);
		}
	}

	/**
	 * Shows loading first, and the loader reads showAll at creation, which is why the toggle
	 * restarts rather than reuses the loader.
	 */
	@NonNull
	@Override
	public Loader<List<ProductGroup>> onCreateLoader(int id, Bundle args) {
		getContentHost().showLoading();
		return ProductGroupManager.createGroupsLoader(getActivity(), showAll, false, false);
	}

	/**
	 * On success the list is sorted by name before it reaches the adapter. On failure the error
	 * state is shown and the adapter keeps its old items, so the label reports the previous count.
	 */
	@Override
	public void onLoadFinished(@NonNull Loader<List<ProductGroup>> loader, List<ProductGroup> data) {
		if (NovoLoader.loadSucceeded(loader)) {
			Collections.sort(data, new ProductGroup.NameComparator());
			adapter.setItems(data);
			getContentHost().showContent();
		} else {
			getContentHost().showError();
		}

		updateCountLabel(adapter.getCount());
	}

	/**
	 * Clears the adapter and zeroes the label when the loader's data is released.
	 */
	@Override
	public void onLoaderReset(@NonNull Loader<List<ProductGroup>> loader) {
		getContentHost().showContent();
		adapter.setItems((List<ProductGroup>) null);
		updateCountLabel(0);
	}

	@Override
	public void onTaskFinished(int taskIndex, NovoTaskResult result) {
		// Handle the specific task response
		switch (taskIndex) {
			case TASK_DELETE:
				handleDeleteResult(result);
				break;
			case TASK_ADD:
				handleAddResult(result);
				break;
			case TASK_RENAME:
				handleRenameResult(result);
				break;
		}
		// A changed group list is read again; no change notice reaches the list loader.
		if (result.succeeded()) getLoaderManager().restartLoader(0, null, this);
	}

	/**
	 * A failure sets a failed-content state with an add-specific title; success only shows a
	 * toast, since the reload comes from onTaskFinished.
	 */
	private void handleAddResult(NovoTaskResult result) {
		// Show the failure state or a success toast
		if (result.failed()) {
			getContentHost().setContentLoadingFailed(R.string.title_group_add_error);
		} else {
			showToastResource(R.string.toast_group_created);
		}
	}

	private void handleDeleteResult(NovoTaskResult result) {
		if (result.failed()) {
			getContentHost().setContentLoadingFailed(R.string.title_group_delete_error);
		} else {
			showToastResource(R.string.toast_groups_deleted);
		}
	}

	private void handleRenameResult(NovoTaskResult result) {
		if (result.failed()) {
			getContentHost().setContentLoadingFailed(R.string.title_group_rename_error);
		} else {
			showToastResource(R.string.toast_group_renamed);
		}
	}

	/**
	 * Clearing search focus first dismisses the keyboard before the products page is pushed for
	 * the clicked group.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		UIUtils.clearFocus(searchInput, getActivity());
		ProductGroup clickedGroup = adapter.getItem(position);
		if (clickedGroup != null) {
			GroupProductsFragment frag = new GroupProductsFragment();
			frag.setGroup(clickedGroup);
			getNavigator().pushFromCurrent(frag);
		}
	}

	/**
	 * Only the add button registers this listener, so any click opens the add dialog.
	 */
	@Override
	public void onClick(View button) {
		UIUtils.clearFocus(searchInput, getActivity());
		openAddGroupDialog();
	}

	/**
	 * Delete acts on every checked position; edit uses only the first, matching
	 * onPrepareCheckableAction hiding edit once two or more rows are checked. Both return true to
	 * mark the action handled.
	 */
	@Override
	public boolean onCheckableActionClick(@MenuRes int actionId, List<Integer> positions) {
		switch (actionId) {
			case R.id.menu_delete:
				deleteGroups(positions);
				return true;
			case R.id.menu_edit:
				if (positions.size() > 0) {
					showRenameDialog(positions.get(0));
				}
				return true;
		}

		return false;
	}

	/**
	 * Edit shows for zero or one checked row; a menu without the edit item returns false.
	 */
	@Override
	public boolean onPrepareCheckableAction(Menu menu, List<Integer> positions) {
		MenuItem editMenuItem = menu.findItem(R.id.menu_edit);
		if (editMenuItem == null) {
			return false;
		} else {
			editMenuItem.setVisible(positions.size() < 2);
		}

		return true;
	}

	@Override
	public void onCheckableActionsDismissed() {
		// No-op
	}

	/**
	 * The count is both the plural quantity and the format argument; the no-groups string is used
	 * for zero.
	 */
	private void updateCountLabel(int count) {
		String label = UIUtils.getQuantityString(getResources(), R.plurals.groups_found, R.string.no_groups_found,
				count, count);
		searchCountLabel.setText(label);
	}

	/**
	 * Creates a new group with the given name.
	 */
	private void createGroup(String groupName) {
		// Repeats the empty check from onInputConfirmed, so a direct call with an empty name
		// starts no task and leaves the content state unchanged.
		if (StringUtils.isNullOrEmpty(groupName)) {
			return;
		}

		getContentHost().showLoading();
		getTaskManager().startTask(ProductGroupManager.createAddGroupTask(groupName), TASK_ADD);
	}

	/**
	 * Positions with no adapter item are skipped; if no ids remain, no loading state is shown and
	 * no task starts.
	 */
	private void deleteGroups(List<Integer> positions) {
		List<String> ids = new ArrayList<>();

		for (Integer pos : positions) {
			ProductGroup group = adapter.getItem(pos);
			if (group != null) {
				ids.add(group.getId());
			}
		}

		if (CollectionUtils.hasItems(ids)) {
			getContentHost().showLoading();
			getTaskManager().startTask(ProductGroupManager.createDeleteTask(ids), TASK_DELETE);
		}
	}

	/**
	 * When the id or name check fails it returns before the loading state, so no task starts.
	 */
	private void renameGroup(String id, String name) {
		if (StringUtils.isNullOrEmpty(id, name)) {
			return;
		}

		getContentHost().showLoading();
		getTaskManager().startTask(ProductGroupManager.createRenameTask(id, name), TASK_RENAME);
	}

	private static class GroupViewHolder extends BaseViewHolder2 {
		@UIOutlet(R.id.name_view)
		public TextView nameView;

		@UIOutlet(R.id.count_view)
		public TextView countView;

		@UIOutlet(R.id.cust_name_view)
		public TextView custNameView;

		@UIOutlet(R.id.checked_indicator)
		public CheckedTextView checkIndicator;

		public GroupViewHolder(View view) {
			super(view);
		}
	}

	/**
	 * Filters rows by the text in the search field given to the TextFilter base.
	 */
	private static class GroupFilter extends TextFilter<ProductGroup> {
		public GroupFilter(EditText filterView) {
			super(filterView);
		}

		@SuppressLint("DefaultLocale")
		@Override
		protected boolean matchesQuery(String query, ProductGroup item) {
			return item.getName().toUpperCase().contains(query);
		}
	}
}
