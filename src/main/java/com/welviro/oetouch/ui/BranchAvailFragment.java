/*
 * Shows, for one product, the stock available at each branch, with the user's default branch
 * marked and moved to the top. The product id is supplied by setProductId before display and kept
 * through the saved-state bundle; without it the loader yields an empty list. The default branch
 * id is read from the session user when the view is created, and isDefaultBranch compares it with
 * each entry both when reordering the loaded items and when binding rows. Rows with a phone number
 * get a button that starts a dial intent.
 */
package com.welviro.oetouch.ui;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.welviro.oetouch.util.ProductHelper;
import com.welviro.oetouch.managers.BranchManager;
import com.welviro.oetouch.managers.UserSessionManager;
import com.welviro.oetouch.model.Address;
import com.welviro.oetouch.model.AuthBranch;
import com.welviro.oetouch.model.BranchAvail;
import com.welviro.oetouch.model.User;
import com.welviro.oetouch.ui.actionbar.ActionBarState;
import com.welviro.oetouch.ui.intents.IntentFactory;
import com.welviro.oetouch.ui.holders.AddressViewHolder;
import com.welviro.sdk.rest.NovoLoader;
import com.welviro.sdk.ui.adapter.SimpleListAdapter;
import com.welviro.sdk.ui.views.ContentHost;
import com.welviro.sdk.util.StringUtils;
import com.welviro.sdk.util.UIOutlet;
import com.johnstonesupply.oetouch.R;

import java.util.List;

public class BranchAvailFragment extends BaseFragment
    implements LoaderManager.LoaderCallbacks<List<BranchAvail>>,
    SimpleListAdapter.ViewBinder<BranchAvail>
{
    @UIOutlet(R.id.title_view) private TextView titleView;
    @UIOutlet(R.id.list_view) private ListView listView;

    /**
     * Bundle key under which the product id survives recreation.
     */
    private static final String KEY_PRODUCT_ID = "product_id";

    private SimpleListAdapter<BranchAvail> adapter;
    private String productId;
    /**
     * Stays null when there is no session user or the user has no default branch; then no row is
     * marked or moved.
     */
    private String defaultBranchId;

    public BranchAvailFragment() {
    }

    /**
     * Must be called before the loader is created, since onCreateLoader reads this id.
     */
    public void setProductId(String productId)
    {
        this.productId = productId;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null)
        {
            productId = savedInstanceState.getString(KEY_PRODUCT_ID);
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
        Bundle savedInstanceState)
    {
        View result = createContentView(inflater, container,
            R.layout.simple_titled_list, R.id.content_host);
        titleView.setText(R.string.title_branch_avail);

        adapter = createBranchAdapter();
        listView.setAdapter(adapter);

        ContentHost host = getContentHost();
        host.setEmptyCaption(R.string.no_branches_found);
        host.setEmptyImage(R.drawable.ic_branches_empty);
        host.setErrorCaption(R.string.msg_branches_error);
        host.setContentSource(adapter);

        // onCreateView runs before onActivityCreated starts the loader, so the default id is known
        // when onLoadFinished reorders the items.
        User user = UserSessionManager.getUser();
        if (user != null)
        {
            AuthBranch branch = user.getDefaultBranch();
            if (branch != null) defaultBranchId = branch.getId();
        }
        
        return result;
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        if (productId != null)
        {
            outState.putString(KEY_PRODUCT_ID, productId);
        }
    }

    @Override
    protected void configureToolbar(ActionBarState state)
    {
        state.setTitleResId(R.string.title_product_detail);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        getLoaderManager().initLoader(0, null, this);
    }

    //--------------------------------------------------------------------------
    // Adapter View Binder
    //--------------------------------------------------------------------------

    @Override
    public void bind(View view, BranchAvail branchAvail, boolean reusing)
    {
        AddressViewHolder holder = AddressViewHolder.from(view);
        Resources res = getResources();

        Address address = branchAvail.getAddress();
        String name = branchAvail.getName();
        boolean defaultBranch = false;
        // The default branch's name gets a leading "*" and its default marker is shown; other rows
        // hide the marker, which matters for recycled views.
        if (isDefaultBranch(branchAvail))
        {
            defaultBranch = true;
            name = "*" + name;
        }

        holder.nameView.setText(name);

        // Availability text is built from the branch's quantity, unit of measure and availability
        // date, with null for the fourth argument.
        String avail = ProductHelper.formatAvailability(branchAvail.getAvailQty(),
            branchAvail.getAvailUom(), branchAvail.getAvailDate(), null,
            getActivity());
        holder.qtyView.setText(avail);

        // The address, when present, fits on the first line as street, locality, region and postal
        // code; the second line is always hidden.
        if (address.isEmpty())
        {
            holder.addressLine1View.setVisibility(View.GONE);
        }
        else
        {
            holder.addressLine1View.setVisibility(View.VISIBLE);
            String addr = res.getString(R.string.single_line_addr,
                address.getAddressLine1(), address.getLocality(),
                address.getRegion(), address.getPostalCode());
            holder.addressLine1View.setText(addr);
        }
        holder.addressLine2View.setVisibility(View.GONE);

        holder.defaultBranchView.setVisibility(defaultBranch ? View.VISIBLE : View.GONE);

        // Without a phone number the button is hidden; otherwise it shows the number and gets a
        // new listener for it on each bind.
        String phone = branchAvail.getPhone();
        if (StringUtils.isNullOrEmpty(phone))
        {
            holder.phoneButton.setVisibility(View.GONE);
        }
        else
        {
            holder.phoneButton.setVisibility(View.VISIBLE);
            holder.phoneButton.setText(phone);
            holder.phoneButton.setOnClickListener(new PhoneClickListener(phone));
        }
    }

    //--------------------------------------------------------------------------
    // Loader Callbacks
    //--------------------------------------------------------------------------

    @NonNull
    @Override
    public Loader<List<BranchAvail>> onCreateLoader(int id, Bundle args)
    {
        // No product id means an empty-list loader and no loading state.
        if (StringUtils.isNullOrEmpty(productId))
        {
            return NovoLoader.emptyListLoader(getContext());
        }

        Loader<List<BranchAvail>> loader = BranchManager.getBranchAvailLoader(getActivity(), productId);
        getContentHost().showLoading();
        return loader;
    }

    @Override
    public void onLoaderReset(@NonNull Loader<List<BranchAvail>> loader)
    {
        getContentHost().showContent();
        adapter.setItems((List<BranchAvail>)null);
    }

    @Override
    public void onLoadFinished(@NonNull Loader<List<BranchAvail>> loader, List<BranchAvail> items)
    {
        // Success is judged by the loader having no error. The first default branch found is moved
        // to index 0, so [A, B, D] with D as default becomes [D, A, B]; the loaded list itself is
        // changed.
        if (NovoLoader.getError(loader) == null)
        {
            //Move the default branch to the top, if found:
            BranchAvail defaultBranch = null;
            for (BranchAvail branch : items)
            {
                if (isDefaultBranch(branch))
                {
                    defaultBranch = branch;
                    break;
                }
            }
            if (defaultBranch != null)
            {
                items.remove(defaultBranch);
                items.add(0, defaultBranch);
            }

            listView.setAdapter(adapter);
            adapter.setItems(items);
            getContentHost().showContent();
        }
        else
        {
            getContentHost().showError();
        }
    }

    private SimpleListAdapter<BranchAvail> createBranchAdapter()
    {
        return new SimpleListAdapter<>(getActivity(),
            R.layout.list_item_branch, this);
    }

    private class PhoneClickListener implements View.OnClickListener
    {
        private String phone;

        public PhoneClickListener(String phone)
        {
            this.phone = phone;
        }
        
        @Override
        public void onClick(View view)
        {
            dialPhone(phone);
        }
    }

    /**
     * Nothing happens for an empty number, or when no dial intent could be created.
     */
    private void dialPhone(String phone)
    {
        if (StringUtils.isNullOrEmpty(phone)) return;

        Intent intent = IntentFactory.createDialIntent(getActivity(), phone);
        if (intent != null) startActivity(intent);
    }

    /**
     * Matches the default id against the entry's branch value, not its name; with no default id
     * nothing matches.
     */
    private boolean isDefaultBranch(BranchAvail avail)
    {
        return defaultBranchId != null && defaultBranchId.equals(avail.getBranch());
    }
}
