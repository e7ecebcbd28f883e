package com.welviro.oetouch.ui.orderedit;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.welviro.oetouch.model.OrderRelease;
import com.welviro.oetouch.ui.BaseFragment;
import com.welviro.oetouch.ui.NavigationActivity;
import com.johnstonesupply.oetouch.R;

/**
 * Edits an order release (extra order_to_edit) for OrderDetailFragment, which reloads the order
 * when this activity returns. A normal edit opens on the lines (OrderEditFragment); a quote
 * approval (extra bid_approval) opens straight on the header page in approval mode. The pages
 * share the release through the edit session.
 */
public class OrderEditActivity extends NavigationActivity {

    private OrderEditSession editSession;

    @Override
    protected void onCreateActivity(Bundle savedInstanceState) {
        super.onCreateActivity(savedInstanceState);
        setContentView(R.layout.activity_order_edit);
        getNavigator().setContainerId(R.id.content_frame);

        if (savedInstanceState != null) {
            // The pages come back with the fragment manager; the session with the saved state.
            editSession = OrderEditSession.restoreState(savedInstanceState);
            return;
        }

        OrderRelease release = getIntent().getParcelableExtra("order_to_edit");
        if (release == null || release.getOrder() == null) {
            setResult(RESULT_CANCELED);
            finish();
            return;
        }
        editSession = new OrderEditSession(release);

        BaseFragment rootPage;
        if (getIntent().getBooleanExtra("bid_approval", false)) {
            rootPage = new ShipInfoFragment();
            Bundle args = new Bundle();
            args.putBoolean("approving_bid", true);
            rootPage.setArguments(args);
        } else {
            rootPage = new OrderEditFragment();
        }
        getNavigator().showRootPage(rootPage);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (editSession != null) {
            editSession.saveState(outState);
        }
    }

    public OrderEditSession getEditSession() {
        return editSession;
    }

    /**
     * The lines page, or null in quote approval.
     */
    public OrderEditFragment getOrderEditFragment() {
        Fragment root = getSupportFragmentManager().findFragmentByTag("TAG_ROOT");
        return root instanceof OrderEditFragment ? (OrderEditFragment) root : null;
    }

    /**
     * The edits were saved: the order detail reloads the order.
     */
    public void finishEditing() {
        setResult(RESULT_OK);
        finish();
    }
}
