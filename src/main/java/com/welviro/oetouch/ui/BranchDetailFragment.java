/*
 * Shows one branch's name, phone, address and opening hours, and turns taps on the phone card, the
 * address and the two direction buttons into intents from IntentFactory. The branch comes in
 * through setBranch before the view is built, or is restored from the saved state under the
 * "branch" key in onCreate. onCreateView then fills the views once through updateViews. Each
 * action does nothing when no branch is set or when IntentFactory returns no intent.
 */
package com.welviro.oetouch.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.CardView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.welviro.oetouch.model.Address;
import com.welviro.oetouch.model.Branch;
import com.welviro.oetouch.ui.actionbar.ActionBarState;
import com.welviro.oetouch.ui.intents.IntentFactory;
import com.welviro.sdk.util.StringUtils;
import com.welviro.sdk.util.UIOutlet;
import com.johnstonesupply.oetouch.R;

public class BranchDetailFragment extends BaseFragment implements View.OnClickListener {
    @UIOutlet(R.id.name_view)
    private TextView nameView;
    @UIOutlet(R.id.phone_card)
    private CardView phoneCard;
    @UIOutlet(R.id.phone_view)
    private TextView phoneView;
    @UIOutlet(R.id.addr_view)
    private TextView addressView;
    @UIOutlet(R.id.weekday_hrs_view)
    private TextView weekdayHoursView;
    @UIOutlet(R.id.weekend_hrs_view)
    private TextView weekendHoursView;
    @UIOutlet(R.id.dirs_to_btn)
    private Button dirsToButton;
    @UIOutlet(R.id.dirs_from_btn)
    private Button dirsFromButton;

    private Branch branch;

    /**
     * Must be called before the view is created, because updateViews runs only from onCreateView;
     * a later call does not refresh the text already shown.
     */
    public void setBranch(Branch branch) {
        this.branch = branch;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Restores the branch stored by onSaveInstanceState under the same "branch" key, so a
        // recreated fragment has its branch without setBranch being called again.
        if(null != savedInstanceState) {
            this.branch = savedInstanceState.getParcelable("branch");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = createContentView(inflater, container, R.layout.page_branch_detail);
        phoneCard.setOnClickListener(this);
        addressView.setOnClickListener(this);
        dirsToButton.setOnClickListener(this);
        dirsFromButton.setOnClickListener(this);
        updateViews();
        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only a non-null branch is stored; with none, onCreate finds no key and the branch stays
        // null.
        if(null != branch) {
            outState.putParcelable("branch", branch);
        }
    }

    @Override
    protected void configureToolbar(ActionBarState state) {
        state.setTitleResId(R.string.title_br_details);
    }

    @Override
    public void onClick(View view) {
        // Each handled id is one of the four views registered in onCreateView; any other id falls
        // through with no action.
        switch(view.getId()) {
            case R.id.phone_card:
                callBranch();
                break;
            case R.id.addr_view:
                openMap();
                break;
            case R.id.dirs_to_btn:
                openDirections(true);
                break;
            case R.id.dirs_from_btn:
                openDirections(false);
                break;
        }
    }

    private void updateViews() {
        if(null != branch) {
            nameView.setText(branch.getName());
            phoneView.setText(branch.getPhone());
            Address a = branch.getAddress();
            StringBuilder builder = new StringBuilder();
            if(a != null) {
                builder.append(a.getAddressLine1());
                if(!StringUtils.isNullOrEmpty(a.getAddressLine2())) {
                    builder.append('\n').append(a.getAddressLine2());
                }
                builder.append('\n').append(getResources().getString(R.string.city_st_zip_label, a.getLocality(), a.getRegion(), a.getPostalCode()));
            }
            addressView.setText(builder.toString());

            String hours = branch.getWeekdayHours();
            if(StringUtils.isNullOrEmpty(hours)) {
                hours = getResources().getString(R.string.call_for_hours);
            }
            weekdayHoursView.setText(hours);
            hours = branch.getWeekendHours();
            if(StringUtils.isNullOrEmpty(hours)) {
                hours = getResources().getString(R.string.call_for_hours);
            }
            weekendHoursView.setText(hours);
        }
    }

    private void callBranch() {
        // Guards against both a missing branch and a blank phone before a dial intent is built.
        String phone = null != branch ? branch.getPhone() : null;
        if(StringUtils.isNullOrEmpty(phone)) {
            return;
        }
        Intent intent = IntentFactory.createDialIntent(getActivity(), phone);
        if(null != intent) {
            startActivity(intent);
        }
    }

    private void openMap() {
        if(null == branch) { return; }
        Intent intent = IntentFactory.createMapIntent(getActivity(), branch.getAddress());
        if(null != intent) {
            startActivity(intent);
        }
    }

    // forDest: directions to the branch (true) or from the branch (false)
    private void openDirections(boolean forDest) {
        if(null == branch) { return; }
        // Exactly one address is set: true gives no source and the branch as destination, false
        // gives the branch as source and no destination.
        Address destAddr = forDest ? branch.getAddress() : null;
        Address srcAddr = forDest ? null : branch.getAddress();
        Intent intent = IntentFactory.createDirectionsIntent(srcAddr, destAddr);
        if(null != intent) {
            startActivity(intent);
        }
    }
}
