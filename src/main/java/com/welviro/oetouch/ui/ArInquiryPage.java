/*
 * Shows an ARSummary for a chosen as-of date under two tabs, ship-to and bill-to, and each tab has
 * its own list and ArSummaryAdapter. One loader id serves both tabs. It is started in
 * onActivityCreated and restarted when the tab changes or a new date is picked. onCreateLoader,
 * onLoadFinished and onLoaderReset each read the current tab to pick the account type or the
 * adapter. The date survives recreation through the saved state, is shown as the title of a menu
 * item that opens a date picker, and is passed on with the account type when a balances row opens
 * the invoice list.
 */
package com.welviro.oetouch.ui;

import android.app.Activity;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TabHost;

import com.welviro.oetouch.managers.ArInquiryLoaders;
import com.welviro.oetouch.model.ARSummary;
import com.welviro.oetouch.ui.actionbar.ActionBarState;
import com.welviro.oetouch.ui.adapters.SectionedAdapter;
import com.welviro.oetouch.ui.animation.SlideTransitionBase;
import com.welviro.oetouch.ui.dialogs.DatePickerFragment;
import com.welviro.oetouch.ui.holders.ArSummaryBinders;
import com.welviro.oetouch.ui.holders.ArSummaryBinders.ArSummaryView;
import com.welviro.oetouch.ui.views.StdListHeadings;
import com.welviro.oetouch.ui.views.TabViewFactory;
import com.welviro.oetouch.util.DateFormatter;
import com.welviro.sdk.rest.NovoLoader;
import com.welviro.sdk.ui.views.ContentHost;
import com.welviro.sdk.util.UIOutlet;
import com.johnstonesupply.oetouch.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class ArInquiryPage extends BaseFragment implements LoaderManager.LoaderCallbacks<ARSummary>,
    AdapterView.OnItemClickListener, DatePickerFragment.OnDateSelectedListener
{
    @UIOutlet(R.id.tab_view)
    private TabHost tabHost;

    @UIOutlet(R.id.st_list_view)
    private ListView shipToList;
    @UIOutlet(R.id.bt_list_view)
    private ListView billToList;

    private ArSummaryAdapter shipToAdapter;
    private ArSummaryAdapter billToAdapter;

    /**
     * Holds the date only after onCreate, which sets it to the restored time or to now;
     * onDateSelected then replaces it with the picked day.
     */
    private Date asOfDate = null;


    @Override
    public void onCreate(Bundle savedState)
    {
        super.onCreate(savedState);

        if (savedState != null)
        {
            // A default of 0 stands for a missing key, so only a positive stored time is restored;
            // a missing key or a value of 0 or less falls through to the current time below.
            long timeInMs = savedState.getLong("asof_date", 0);

            if (timeInMs > 0)
                asOfDate = new Date(timeInMs);
        }

        if (asOfDate == null)
            asOfDate = new Date();
    }


    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        Date asOfDate = this.asOfDate;

        if (asOfDate != null)
        {
            long timeInMs = asOfDate.getTime();
            outState.putLong("asof_date", timeInMs);
        }
    }


    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
        Bundle savedState)
    {
        // setupTabs and configureList use the tab and list fields right away, so those fields must
        // be set by the time createContentView returns.
        final View view = createContentView(inflater, container,
            R.layout.page_arinq, android.R.id.tabcontent);

        setupTabs();

        // Each tab keeps its own adapter, so after a tab switch the other tab still holds the last
        // summary it was given until a load for that tab replaces it.
        shipToAdapter = new ArSummaryAdapter(getActivity(), true);
        configureList(shipToList, shipToAdapter);

        billToAdapter = new ArSummaryAdapter(getActivity(), false);
        configureList(billToList, billToAdapter);

        return view;
    }


    @Override
    public void onActivityCreated(Bundle savedState)
    {
        super.onActivityCreated(savedState);

        LoaderManager lm = getLoaderManager();
        // onCreateLoader reads the current tab and asOfDate, so the first load is for whichever
        // tab is selected when this runs.
        lm.initLoader(AR_SUMMARY_LOADER_ID, null, this);
    }


    @Override
    protected void configureToolbar(ActionBarState toolbarState)
    {
        toolbarState.setTitleResId(R.string.title_arinq);
        // The menu resource given here supplies the as-of item that onPrepareOptionsMenu titles
        // and onOptionsItemSelected handles.
        toolbarState.setThemeId(R.menu.ar_inquiry);
    }


    @Override
    public void onPrepareOptionsMenu(Menu menu)
    {
        super.onPrepareOptionsMenu(menu);

        MenuItem asOfItm = menu.findItem(R.id.menu_asof_date);
        // The item can be absent from the menu, and then the date is simply not shown.
        if (asOfItm != null)
            asOfItm.setTitle(DateFormatter.format(asOfDate));
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        if (item.getItemId() == R.id.menu_asof_date)
        {
            showAsOfDatePicker();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }


    @Override
    public void onItemClick(AdapterView<?> view, View itemView, int position, long id)
    {
        final int INVOICE_LIST_TAG = 1;

        // getRowId returns 1 only for rows in section 0, the balances card, so taps on the other
        // cards do nothing.
        if (id == INVOICE_LIST_TAG)
        {
            ArInquiryLoaders.ArAccountType acctType;

            // Tab 0 is ship-to because setupTabs adds it first.
            if (tabHost.getCurrentTab() == 0)
            {
                acctType = ArInquiryLoaders.ArAccountType.ShipTo;
            }
            else
            {
                acctType = ArInquiryLoaders.ArAccountType.BillTo;
            }

            ArInvoicesFragment frag = new ArInvoicesFragment();
            frag.setFilters(acctType, asOfDate);

            com.welviro.oetouch.ui.navigation.NavigationController nav = getNavigator();
            nav.pushFromCurrent(frag);
        }
    }


    @Override
    public void onDateSelected(String tag, Calendar date)
    {
        asOfDate = date.getTime();

        resetNavigation();

        LoaderManager lm = getLoaderManager();
        // Unlike initLoader, restartLoader drops the running load so the summary is fetched again
        // with the new date.
        lm.restartLoader(AR_SUMMARY_LOADER_ID, null, this);
    }


    @Override
    @NonNull
    public Loader<ARSummary> onCreateLoader(int loaderId, Bundle args)
    {
        ContentHost host = getContentHost();
        // The loading view is shown each time a loader is made, which covers the first load, a tab
        // switch and a new date.
        host.showLoading();

        // The account type is fixed when the loader is made, so a load always belongs to the tab
        // that was current at that moment.
        ArInquiryLoaders.ArAccountType acctType = (tabHost.getCurrentTab() == 0)
            ? ArInquiryLoaders.ArAccountType.ShipTo
            : ArInquiryLoaders.ArAccountType.BillTo;

        return ArInquiryLoaders.getSummaryLoader(getActivity(), acctType, asOfDate);
    }


    @Override
    public void onLoadFinished(@NonNull Loader<ARSummary> loader, ARSummary summary)
    {
        ArSummaryAdapter list;

        if (tabHost.getCurrentTab() == 0)
        {
            list = shipToAdapter;
        }
        else
        {
            list = billToAdapter;
        }

        // The error comes from the loader, not from the summary argument, so a failed load clears
        // this tab's adapter and no older summary stays under the error view.
        Throwable err = NovoLoader.getError(loader);

        if (err == null)
        {
            list.setSummary(summary);
            ContentHost host = getContentHost();
            host.showContent();
        }
        else
        {
            list.setSummary((ARSummary) null);
            getContentHost().showError();
        }
    }


    @Override
    public void onLoaderReset(@NonNull Loader<ARSummary> loader)
    {
        getContentHost().showContent();

        // Only the current tab's adapter is cleared, matching the adapter the loader was filling.
        final ArSummaryAdapter list = (tabHost.getCurrentTab() == 0)
            ? shipToAdapter
            : billToAdapter;
        list.setSummary((ARSummary) null);
    }


    /**
     * Both tabs share this id, so restarting for one tab replaces any load still running for the
     * other.
     */
    private static final int AR_SUMMARY_LOADER_ID = 0;

    private void setupTabs()
    {
        FragmentActivity activity = getActivity();

        // setup() must run before addTab when the TabHost comes from a layout rather than a
        // TabActivity.
        tabHost.setup();

        // These tags are the tabId values that onTabChanged compares against.
        TabHost.TabSpec spec = tabHost.newTabSpec("ship-to");
        spec.setIndicator(TabViewFactory.newTabView(activity, R.string.opt_ship_to));
        spec.setContent(R.id.st_list_view);
        tabHost.addTab(spec);

        spec = tabHost.newTabSpec("bill-to");
        spec.setIndicator(TabViewFactory.newTabView(activity, R.string.opt_bill_to));
        spec.setContent(R.id.bt_list_view);
        tabHost.addTab(spec);

        // Set after both tabs exist, so the automatic switch to the first tab during addTab does
        // not restart the loader before onActivityCreated starts it.
        tabHost.setOnTabChangedListener(new TabSwitchListener());
    }


    private class TabSwitchListener extends SlideTransitionBase
        implements TabHost.OnTabChangeListener
    {
        public TabSwitchListener()
        {
            super(ArInquiryPage.this.getActivity());
        }


        @Override
        public void onTabChanged(String tabId)
        {
            // Going to bill-to slides ship-to out left and bill-to in from the right; any other
            // tab id runs the reverse pair.
            if ("bill-to".equals(tabId))
            {
                shipToList.setAnimation(outToLeft());
                billToList.setAnimation(inFromRight());
            }
            else
            {
                shipToList.setAnimation(inFromLeft());
                billToList.setAnimation(outToRight());
            }

            // Reload the summary for the newly selected tab.
            LoaderManager lm = getLoaderManager();
            lm.restartLoader(AR_SUMMARY_LOADER_ID, null, ArInquiryPage.this);
        }
    }


    private void configureList(ListView view, ListAdapter adapter)
    {
        view.setAdapter(adapter);
        view.setOnItemClickListener(this);
        // Dividers are removed so the card rows sit without separators between them.
        view.setDivider(null);
        view.setDividerHeight(0);
    }


    private void showAsOfDatePicker()
    {
        FragmentManager fragMgr = getFragmentManager();
        // This fragment is the listener; the "asofdate" tag comes back to onDateSelected, which
        // does not check it.
        DatePickerFragment.open(fragMgr, asOfDate, "asofdate", this);
    }


    /**
     * Lays out three fixed sections with one row each, and every row binds the same summary
     * through a binder chosen by its section.
     */
    private static class ArSummaryAdapter extends SectionedAdapter
    {
        private Activity activity;
        private List<String> sectionTitles;
        private ARSummary summary;


        public ArSummaryAdapter(Activity activity, boolean shipTo)
        {
            this.activity = activity;
            Resources res = activity.getResources();

            sectionTitles = new ArrayList<>();
            sectionTitles.add(res.getString(R.string.section_balances));
            sectionTitles.add(res.getString(R.string.section_orders));
            sectionTitles.add(res.getString(R.string.section_credit));
        }


        public void setSummary(ARSummary value)
        {
            summary = value;
            notifyDataSetChanged();
        }


        @Override
        public int getRowViewType(Position pos)
        {
            // Using the section index as the view type keeps recycled views within one section's
            // layout, which inflateLayout relies on when it returns a convertView unchanged.
            return pos.section;
        }


        @Override
        public Object getSectionItem(int sectionIndex)
        {
            return sectionTitles.get(sectionIndex);
        }


        @Override
        public int getSectionCount()
        {
            return sectionTitles.size();
        }


        @Override
        public Object getRowItem(Position pos)
        {
            return summary;
        }


        @Override
        public long getRowId(Position pos)
        {
            // Only balances rows get id 1, the value onItemClick checks before opening invoices;
            // other rows get -1.
            return (pos.section == 0) ? 1 : -1;
        }


        @Override
        public View getSectionView(int sectionIndex, View convertView, ViewGroup parent)
        {
            String caption = (String) getSectionItem(sectionIndex);
            return StdListHeadings.cardHeading(activity, convertView, caption);
        }


        @Override
        public View getRowView(Position pos, View itemView, ViewGroup parent)
        {
            View view;
            ArSummaryView av;

            // The section picks both layout and binder; for example, section 1 inflates
            // list_item_arords and binds through forDeposits, and any index past 2 throws.
            switch (pos.section)
            {
            case 0:
                view = inflateLayout(R.layout.list_item_arbals, itemView, parent);
                av = ArSummaryBinders.forAgingBuckets(view);
                break;

            case 1:
                view = inflateLayout(R.layout.list_item_arords, itemView, parent);
                av = ArSummaryBinders.forDeposits(view);
                break;

            case 2:
                view = inflateLayout(R.layout.list_item_arcred, itemView, parent);
                av = ArSummaryBinders.forCredit(view);
                break;

            default:
                throw new IllegalArgumentException("invalid section index");
            }

            // summary is null before the first load finishes and after an error or reset, and it
            // is still passed to bind.
            av.bind(summary);
            return view;
        }


        private View inflateLayout(int layoutId, View itemView, ViewGroup parent)
        {
            // The recycled view is returned without checking its layout, which works because
            // getRowViewType only pairs views from the same section.
            if (itemView != null)
                return itemView;

            LayoutInflater inflater = activity.getLayoutInflater();
            // attachToRoot is false because the ListView attaches the row itself.
            return inflater.inflate(layoutId, parent, false);
        }


        @Override
        public int getHeaderTypeCount()
        {
            // A fixed 3, the same as the number of section titles added in the constructor.
            return 3;
        }


        @Override
        public int getRowCount(int sectionIndex)
        {
            return 1;
        }
    }
}
