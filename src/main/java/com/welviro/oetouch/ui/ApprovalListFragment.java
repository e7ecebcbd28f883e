/*
 * Lists the user's sent approval requests, with a count above the list, and opens
 * ApprovalDetailFragment for a tapped row. A loader fills a SimpleListAdapter whose rows this
 * fragment binds itself through the ViewBinder callback, and the refresh menu item restarts that
 * loader. Checked rows can be deleted through a contextual delete action, which runs a task on the
 * task manager; the task's result value is the list left after deletion, and it replaces the
 * adapter's items. The count view is refreshed after each load, reset and successful delete.
 */
package com.welviro.oetouch.ui;

import android.annotation.SuppressLint;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.annotation.MenuRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.TextView;

import com.welviro.oetouch.util.DateFormatter;
import com.welviro.oetouch.managers.OrderManager;
import com.welviro.oetouch.model.Approval;
import com.welviro.oetouch.ui.actionbar.ActionBarState;
import com.welviro.oetouch.ui.holders.IconTextHolder;
import com.welviro.oetouch.ui.views.CheckableActionListView;
import com.welviro.sdk.rest.NovoLoader;
import com.welviro.sdk.tasks.NovoTask;
import com.welviro.sdk.tasks.NovoTaskResult;
import com.welviro.sdk.tasks.TaskManager;
import com.welviro.sdk.ui.adapter.SimpleListAdapter;
import com.welviro.sdk.ui.dialogs.OptionDialog;
import com.welviro.sdk.ui.views.ContentHost;
import com.welviro.sdk.util.CollectionUtils;
import com.welviro.sdk.util.StringUtils;
import com.welviro.sdk.util.UIOutlet;
import com.johnstonesupply.oetouch.R;

import java.util.ArrayList;
import java.util.List;

public class ApprovalListFragment extends BaseFragment
    implements LoaderManager.LoaderCallbacks<List<Approval>>,
    AdapterView.OnItemClickListener,
    CheckableActionListView.OnCheckableActionListener,
    TaskManager.TaskManagerCallbacks,
    SimpleListAdapter.ViewBinder<Approval>
{
    /**
     * Task id matched in onTaskFinished to route the delete result.
     */
    private static final int TASK_DELETE = 1;

    @UIOutlet(R.id.title_view) private TextView titleView;
    @UIOutlet(R.id.count_view) private TextView countView;
    /**
     * List that lets rows be checked and shows a contextual action menu for the checked rows.
     */
    @UIOutlet(R.id.list_view) private CheckableActionListView listView;

    private SimpleListAdapter<Approval> adapter;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
        @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
    {
        View result = createContentView(inflater, container,
            R.layout.simple_titled_list_checkable, R.id.content_host);
        // The title is hidden and the count shown, though updateCountView hides the count again
        // whenever the list is empty.
        titleView.setVisibility(View.GONE);
        countView.setVisibility(View.VISIBLE);

        adapter = new SimpleListAdapter<>(getActivity(),
            R.layout.list_item_approval, this);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
        listView.setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
        // The delete_item_context menu appears while rows are checked, and its clicks arrive in
        // onCheckableActionClick with the checked positions.
        listView.configureCheckableActions(R.menu.delete_item_context, this);

        ContentHost host = getContentHost();
        host.setEmptyCaption(R.string.msg_approvals_empty);
        host.setEmptyImage(R.drawable.ic_approvals_empty);
        host.setErrorCaption(R.string.msg_approvals_error);
        host.setContentSource(adapter);

        // Runs at once so the count view is hidden while the adapter is still empty.
        updateCountView();
        return result;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        // Loader id 0 is the only loader; the task callbacks are registered so the delete result
        // reaches onTaskFinished.
        getLoaderManager().initLoader(0, null, this);
        getTaskManager().initManagerCallbacks(this);
    }

    @Override
    protected void configureToolbar(ActionBarState state)
    {
        state.setTitleResId(R.string.title_approvals);
        state.setThemeId(R.menu.approval);
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId()) {
            case R.id.menu_refresh:
                // restartLoader drops the current loader and calls onCreateLoader again, which
                // shows the loading state before fetching a fresh list.
                getLoaderManager().restartLoader(0, null, this);
                return true;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
        // The detail page gets the id, date and time and keeps them across its own recreation.
        Approval approval = adapter.getItem(position);
        if (approval != null)
        {
            ApprovalDetailFragment detailPage = new ApprovalDetailFragment();
            detailPage.setApproval(approval.getApprovalId(), approval.getDate(),
                approval.getTime());
            getNavigator().pushFromCurrent(detailPage);
        }
    }

    //--------------------------------------------------------------------------
    // Checkable Actions
    //--------------------------------------------------------------------------

    @Override
    public boolean onCheckableActionClick(@MenuRes int actionId,
        List<Integer> checkedPositions)
    {
        // Only delete is handled and reported as consumed; any other action id returns false.
        switch (actionId) {
            case R.id.menu_delete:
                deleteApprovals(checkedPositions);
                break;
            default:
                return false;
        }
        return true;
    }

    @Override
    public void onCheckableActionsDismissed()
    {
        //No-op
    }

    @Override
    public boolean onPrepareCheckableAction(Menu menu,
        List<Integer> checkedPositions)
    {
        return false;
    }

    //--------------------------------------------------------------------------
    // Task Management
    //--------------------------------------------------------------------------

    @Override
    public void onTaskFinished(int taskId, NovoTaskResult result)
    {
        switch (taskId) {
            case TASK_DELETE:
                handleDeleteResult(result);
                break;
            default:
                break;
        }
    }

    private void handleDeleteResult(NovoTaskResult result)
    {
        if (result.succeeded())
        {
            getContentHost().showContent();
            // The task's value is read as the approvals left after deletion and becomes the
            // adapter's new contents.
            @SuppressWarnings("unchecked")
            List<Approval> remaining = (List<Approval>)result.getValue();
            // Number deleted is the current row count minus the remaining count, never below zero;
            // with 5 rows and 3 remaining it is 2, which picks the plural form and fills the
            // toast.
            int prevCount = Math.max(0, adapter.getCount() - CollectionUtils.itemCount(remaining));
            adapter.setItems(remaining);
            updateCountView();

            Resources res = getResources();
            String message = res.getQuantityString(R.plurals.toast_approvals_deleted,
                prevCount, prevCount);
            showToast(message);
        }
        else
        {
            // On failure the rows stay as they were and the content host shows the delete error.
            getContentHost().setContentLoadingFailed(R.string.title_approval_delete_error);
        }
    }

    //--------------------------------------------------------------------------
    // Loader Callbacks
    //--------------------------------------------------------------------------
    
    @NonNull
    @Override
    public Loader<List<Approval>> onCreateLoader(int id, Bundle args)
    {
        // The loading state is shown whenever a loader is created, which includes each refresh.
        getContentHost().showLoading();
        return OrderManager.getApprovalsLoader(getActivity());
    }

    @Override
    public void onLoadFinished(@NonNull Loader<List<Approval>> loader, List<Approval> list)
    {
        // On failure the adapter keeps its earlier items behind the error state; the count is
        // refreshed either way.
        if (NovoLoader.loadSucceeded(loader))
        {
            adapter.setItems(list);
            getContentHost().showContent();
        }
        else
        {
            getContentHost().showError();
        }
        updateCountView();
    }

    @Override
    public void onLoaderReset(@NonNull Loader<List<Approval>> loader)
    {
        // A reset empties the list and hides the count.
        adapter.setItems((List<Approval>)null);
        updateCountView();
        getContentHost().showContent();
    }

    //--------------------------------------------------------------------------
    // View Binder
    //--------------------------------------------------------------------------

    @Override
    @SuppressLint("SetTextI18n")
    public void bind(View itemRoot, Approval approval, boolean showIcons)
    {
        // Title is the approval-number label with the id appended; subtitle is the sent label
        // followed by label_approval_at filled with the formatted date and time.
        IconTextHolder holder = IconTextHolder.from(itemRoot);
        Resources res = getResources();

        String dateText = DateFormatter.format(approval.getDate());
        holder.title.setText(res.getString(R.string.label_approval_num) +
            approval.getApprovalId());
        holder.subtitle.setText(res.getString(R.string.label_approval_sent) +
            res.getString(R.string.label_approval_at, dateText, approval.getTime()));

        // Row views are recycled, so both branches set the icon's visibility, and each bind
        // attaches a new listener carrying this row's deny reason.
        if(StringUtils.isNullOrEmpty(approval.getDenyReason()))
        {
            holder.icon.setVisibility(View.GONE);
        }
        else
        {
            ImageButton button = (ImageButton)holder.icon;
            button.setVisibility(View.VISIBLE);
            View.OnClickListener clickListener = new DenyReasonListener(
                approval.getDenyReason(), getFragmentManager());
            button.setOnClickListener(clickListener);
        }
    }

    private void updateCountView()
    {
        // Hidden at zero; otherwise the approval_ct plural picks its form from the count, such as
        // the singular form for 1 and the plural form for 3.
        int itemCount = adapter.getCount();
        if (itemCount > 0)
        {
            countView.setVisibility(View.VISIBLE);
            Resources res = getResources();
            countView.setText(res.getQuantityString(R.plurals.approval_ct,
                itemCount, itemCount));
        }
        else
        {
            countView.setVisibility(View.GONE);
        }
    }

    /**
     * Static listener holding only the deny reason and the fragment manager; a click shows the
     * reason in an error dialog when it is non-empty.
     */
    private static class DenyReasonListener implements View.OnClickListener
    {
        private final String denyReason;
        private final FragmentManager fragmentManager;

        private DenyReasonListener(String denyReason, FragmentManager fragmentManager)
        {
            this.denyReason = denyReason;
            this.fragmentManager = fragmentManager;
        }

        @Override
        public void onClick(View v)
        {
            if(!StringUtils.isNullOrEmpty(denyReason))
            {
                OptionDialog.showErrorMessage(fragmentManager,
                    R.string.title_deny_reason, denyReason);
            }
        }
    }

    /**
     * Turns the checked positions into their approvals, and starts the delete task, with the
     * loading state, only when at least one approval was collected.
     */
    private void deleteApprovals(List<Integer> positions)
    {
        List<Approval> toDelete = new ArrayList<>();
        for (Integer position : positions)
        {
            toDelete.add(adapter.getItem(position));
        }

        if (toDelete.size() > 0)
        {
            NovoTask task = OrderManager.deleteApprovalsTask(toDelete);
            getContentHost().showLoading();
            getTaskManager().startTask(task, TASK_DELETE);
        }
    }
}
