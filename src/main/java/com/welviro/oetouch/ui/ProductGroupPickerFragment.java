/*
 * Lets the user pick a product group, or enter a name for a new one, and returns the choice to the
 * hosting activity as its result. A loader fetches the groups using the showAll flag and the
 * current view-only status, and onLoadFinished sorts them by name into a SimpleListAdapter whose
 * rows are filled by bind. Tapping a row or confirming an acceptable name finishes the activity
 * with RESULT_OK and a "selected_group" extra, while the home button finishes it with
 * RESULT_CANCELED. The lock toggle flips showAll, which is kept across recreation in the saved
 * state, and restarts the loader.
 */
package com.welviro.oetouch.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.welviro.oetouch.managers.ProductGroupManager;
import com.welviro.oetouch.model.GroupViewOnlyStatus;
import com.welviro.oetouch.model.ProductGroup;
import com.welviro.oetouch.ui.actionbar.ActionBarState;
import com.welviro.oetouch.ui.dialogs.GroupNameDialog;
import com.welviro.oetouch.ui.holders.IconTextHolder;
import com.welviro.sdk.rest.NovoLoader;
import com.welviro.sdk.ui.adapter.SimpleListAdapter;
import com.welviro.sdk.ui.dialogs.OptionDialog;
import com.welviro.sdk.ui.views.ContentHost;
import com.welviro.sdk.util.StringUtils;
import com.welviro.sdk.util.UIOutlet;
import com.welviro.sdk.util.UIUtils;
import com.johnstonesupply.oetouch.R;

import java.util.Collections;
import java.util.List;

public class ProductGroupPickerFragment extends BaseFragment
    implements LoaderManager.LoaderCallbacks<List<ProductGroup>>, android.widget.AdapterView.OnItemClickListener,
               GroupNameDialog.GroupNameListener, SimpleListAdapter.ViewBinder<ProductGroup>,
               OptionDialog.OptionSelectedListener
{
    @UIOutlet(R.id.list_view)
    private ListView listView;

    private SimpleListAdapter<ProductGroup> adapter;
    /**
     * Passed to the groups loader as its second argument and decides which lock icon the toggle
     * shows; saved and restored under "show_all".
     */
    private boolean showAll;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
    {
        View view = createContentView(inflater, container, R.layout.simple_list, R.id.content_host);

        // Restore and saved state if coming back into the view from being destroyed.
        if (savedInstanceState != null)
        {
            // Restored here, before onActivityCreated starts the loader, so the first load after
            // recreation uses the saved setting.
            showAll = savedInstanceState.getBoolean("show_all");
        }

        // The fragment is its own view binder, so each row is filled in by bind below.
        adapter = new SimpleListAdapter<>(getContext(), R.layout.list_item_select_group, this);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);

        ContentHost contentHost = getContentHost();
        contentHost.setEmptyCaption(R.string.no_groups_found);
        contentHost.setEmptyImage(R.drawable.ic_search_empty);
        contentHost.setContentSource(adapter);

        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        outState.putBoolean("show_all", showAll);
    }

    @Override
    protected void configureToolbar(ActionBarState state)
    {
        state.setTitleResId(R.string.title_select_group);
        state.setHomeAsUp(true);
        state.setIcon(R.drawable.ic_close);
        state.setThemeId(R.menu.prod_group_list);
    }

    @Override
    public void onPrepareOptionsMenu(@NonNull Menu menu)
    {
        super.onPrepareOptionsMenu(menu);

        // The item may be absent from the menu, so the icon is only updated when findItem returns
        // it.
        MenuItem item = menu.findItem(R.id.menu_toggle);
        if (item != null)
        {
            if (showAll)
            {
                item.setIcon(R.drawable.ic_lock_open);
            }
            else
            {
                item.setIcon(R.drawable.ic_lock_closed);
            }

            // Tinting follows setIcon so it applies to the drawable that was just chosen.
            UIUtils.tintIcon(getContext(), item, R.color.app_primary);
        }
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item)
    {
        switch(item.getItemId())
        {
            case android.R.id.home:
                // The home button carries the close icon set in configureToolbar, so it cancels
                // the picker.
                finishWithCancel();
                return true;

            case R.id.menu_add_group:
                // No name is passed here; the retry path in onOptionSelected passes the rejected
                // name instead.
                showNewGroupDialog(null);
                return true;

            case R.id.menu_toggle:
                toggleShowAll();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        getLoaderManager().initLoader(0, null, this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
        // If no group is found at the tapped position, the picker still finishes, but as a cancel.
        ProductGroup group = adapter.getItem(position);
        if (group != null)
        {
            finishWithSelection(group);
        }
        else
        {
            finishWithCancel();
        }
    }

    @Override
    public void onInputConfirmed(GroupNameDialog dialog, String key, String groupName)
    {
        // A null or empty name is ignored and the picker stays open with no result.
        if (!StringUtils.isNullOrEmpty(groupName))
        {
            // The error dialog set up there leads back, through onOptionSelected, to the name
            // dialog holding the same text.
            if (ProductGroupManager.isBadGroupName(groupName))
            {
                // Show a special error for bad group names that should not be allowed.
                showBadGroupNameDialog(groupName);
            }
            else
            {
                // Finish by passing back the new group name for creation by the host.
                ProductGroup newGroup = new ProductGroup();
                newGroup.setName(groupName);
                finishWithSelection(newGroup);
            }
        }
    }

    @Override
    public void bind(View view, ProductGroup group, boolean isSelected)
    {
        IconTextHolder holder = IconTextHolder.from(view);
        holder.title.setText(group.getName());

        // Visibility is set in both branches so a row view that is bound again does not keep the
        // subtitle state of its previous group.
        String altCustomerName = group.getAlternateCustomerName();
        if (StringUtils.isNullOrEmpty(altCustomerName))
        {
            holder.subtitle.setVisibility(View.GONE);
        }
        else
        {
            holder.subtitle.setVisibility(View.VISIBLE);
            holder.subtitle.setText(altCustomerName);
        }
    }

    @Override
    public void onOptionSelected(OptionDialog dialog, String optionKey, OptionDialog.ButtonType buttonClicked)
    {
        // This key and the extra's key both match those set in showBadGroupNameDialog.
        if ("bad_group".equals(optionKey))
        {
            // Reshow the new group name edit dialog with the same text to allow
            // the user to try again.
            Bundle extras = dialog.getExtraData();
            String badName = extras.getString("bad_group");
            showNewGroupDialog(badName);
        }
    }

    @NonNull
    @Override
    public Loader<List<ProductGroup>> onCreateLoader(int id, @Nullable Bundle args)
    {
        // Runs on the first load and again on every restartLoader call, such as after the lock
        // toggle, so loading shows each time.
        getContentHost().showLoading();
        // True only when the view-only status is CanCreateNew; it goes to the loader next to
        // showAll.
        boolean onlyShowOurGroups = ProductGroupManager.getViewOnlyStatus() == GroupViewOnlyStatus.CanCreateNew;
        return ProductGroupManager.createGroupsLoader(getActivity(), showAll, onlyShowOurGroups, true);
    }

    @Override
    public void onLoadFinished(@NonNull Loader<List<ProductGroup>> loader, List<ProductGroup> groupList)
    {
        // On failure the adapter keeps whatever items it already had, but the host shows its error
        // view instead.
        if (NovoLoader.loadFailed(loader))
        {
            getContentHost().showError();
        }
        else
        {
            getContentHost().showContent();

            // Sort the groups with the custom name comparator.
            Collections.sort(groupList, new ProductGroup.NameComparator());
            adapter.setItems(groupList);
        }
    }

    @Override
    public void onLoaderReset(@NonNull Loader<List<ProductGroup>> loader)
    {
        getContentHost().showContent();
        // The cast decides which setItems overload receives the null.
        adapter.setItems((List<ProductGroup>)null);
    }

    private void toggleShowAll()
    {
        // The flag is flipped before restartLoader so onCreateLoader reads the new value; the menu
        // icon follows it in onPrepareOptionsMenu.
        showAll = !showAll;

        // Reload the group data with the new show all setting.
        resetNavigation();
        getLoaderManager().restartLoader(0, null, this);
    }

    private void showNewGroupDialog(String newGroupName)
    {
        GroupNameDialog.show(getFragmentManager(), R.string.title_new_group,
                                     GroupNameDialog.GroupNameInputType.SINGLE_LINE,
                                     newGroupName, "new_group", this);
    }

    private void showBadGroupNameDialog(String badGroupName)
    {
        // The dialog is keyed "bad_group", which is how onOptionSelected tells it apart.
        OptionDialog dialog = OptionDialog.showOptionDialog(getFragmentManager(), R.string.title_bad_group_name,
                                                            R.string.msg_bad_group_name, OptionDialog.ButtonType.OK,
                                                            OptionDialog.ButtonType.NO_OPTION, "bad_group");
        dialog.setOnOptionSelectedListener(this);
        // The rejected name rides along in the dialog's extra data so it can be offered again
        // after the user dismisses the error.
        dialog.getExtraData().putString("bad_group", badGroupName);
    }

    private void finishWithCancel()
    {
        // If the fragment is no longer attached there is no activity, and nothing is returned.
        Activity activity = getActivity();
        if (activity != null)
        {
            activity.setResult(Activity.RESULT_CANCELED);
            activity.finish();
        }
    }

    private void finishWithSelection(ProductGroup selectedGroup)
    {
        Activity activity = getActivity();
        if (activity != null)
        {
            Intent result = new Intent();
            // The host reads the chosen group, which may be a new unsaved one holding only a name,
            // from this extra.
            result.putExtra("selected_group", selectedGroup);

            activity.setResult(Activity.RESULT_OK, result);
            activity.finish();
        }
    }
}
