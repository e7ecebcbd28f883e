/*
 * Shows the scanners known to the scanner service, plus a row that opens ScannerResetPage, or an
 * error message when the service cannot be used. refreshState runs on resume and on refresh. It
 * asks the ScannerManager singleton for its state and either shows an error, with a store button
 * when the companion is missing, or loads the scanners into a two-section adapter. The adapter is
 * also passed as a ScannerListener when scanners are fetched, so later changes reach onDataChanged
 * and redraw the list. The page itself handles clicks on the store button and on the reset button
 * inside the adapter's second section.
 */
package com.welviro.oetouch.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.welviro.oetouch.scanner.ScannerInfo;
import com.welviro.oetouch.scanner.service.ScannerListener;
import com.welviro.oetouch.scanner.service.ScannerManager;
import com.welviro.oetouch.scanner.service.ScannerState;
import com.welviro.oetouch.ui.actionbar.ActionBarState;
import com.welviro.oetouch.ui.adapters.SectionedAdapter;
import com.welviro.oetouch.ui.holders.BaseViewHolder2;
import com.welviro.oetouch.ui.holders.IconTextHolder;
import com.welviro.sdk.util.CollectionUtils;
import com.welviro.sdk.util.UIOutlet;
import com.johnstonesupply.oetouch.R;

import java.util.List;

public class ScannerConfigPage extends BaseFragment implements View.OnClickListener {
    @UIOutlet(R.id.list_view)
    private ListView scannerList;
    @UIOutlet(R.id.error_msg)
    private TextView errorView;
    @UIOutlet(R.id.play_store_btn)
    private Button playStoreButton;
    /**
     * This is created in onCreateView; refreshState depends on it being set.
     */
    private ScannerConfigAdapter adapter;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = createContentView(inflater, container, R.layout.page_scanner_config, R.id.content_host);
        // The page is passed as the click listener so the reset button inside the list reaches
        // onClick.
        adapter = new ScannerConfigAdapter(getContext(), this);
        scannerList.setAdapter(adapter);
        playStoreButton.setOnClickListener(this);
        return v;
    }

    @Override
    protected void configureToolbar(ActionBarState stateManager) {
        stateManager.setTitleResId(R.string.title_socket_scanners);
    }

    @Override
    public void onResume() {
        super.onResume();
        refreshState();
    }

    @Override
    public void onRefresh() {
        refreshState();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.play_store_btn:
                // The store button is visible only when the companion is missing.
                getScannerManager().openPlayStore();
                break;
            case R.id.reset_scanner_btn:
                ScannerResetPage page = new ScannerResetPage();
                // The reset button is created by the adapter, so its click arrives here matched by
                // id.
                getNavigator().pushFromCurrent(page);
                break;
        }
    }

    private ScannerManager getScannerManager() {
        return ScannerManager.getInstance(getContext());
    }

    private void refreshState() {
        ScannerState state = getScannerManager().getState();
        // The checks run in order: missing companion, then service error, then disconnection. The
        // list is shown only when all three pass. Example: a disconnected service that also
        // reports an error shows the error's message.
        if (state.isCompanionMissing()) {
            errorView.setText(R.string.scanner_no_companion);
            playStoreButton.setVisibility(View.VISIBLE);
            getContentHost().showError();
        } else if (state.getError() != null) {
            errorView.setText(state.getError().getMessage());
            playStoreButton.setVisibility(View.GONE);
            getContentHost().showError();
        } else if (!state.isConnected()) {
            errorView.setText(R.string.scanner_svc_disconnected);
            playStoreButton.setVisibility(View.GONE);
            getContentHost().showError();
        } else {
            getContentHost().showContent();
            // The error text and store button sit outside the content host, so they are cleared here.
            errorView.setText(null);
            playStoreButton.setVisibility(View.GONE);
            // The adapter is passed as the listener, so later scanner changes arrive in
            // onDataChanged.
            adapter.setScanners(getScannerManager().getScanners(adapter));
        }
    }

    /**
     * Section 0 lists the scanners, or a single placeholder row when there are none; section 1
     * holds a single reset row.
     */
    private static class ScannerConfigAdapter extends SectionedAdapter
            implements ScannerListener {
        private Context context;
        private View.OnClickListener clickListener;
        private List<String> sectionTitles;
        private List<ScannerInfo> scanners;

        public ScannerConfigAdapter(Context context, View.OnClickListener clickListener) {
            this.context = context;
            this.clickListener = clickListener;
            Resources r = context.getResources();
            // List order matches section numbers 0 and 1 used by getSectionItem.
            sectionTitles = CollectionUtils.listOf(r.getString(R.string.section_scanners),
                    r.getString(R.string.section_scanner_config));
        }

        public void setScanners(List<ScannerInfo> scanners) {
            this.scanners = scanners;
            notifyDataSetChanged();
        }

        @Override
        public Object getSectionItem(int section) {
            return sectionTitles.get(section);
        }

        @Override
        public int getSectionCount() {
            return 2;
        }

        @Override
        public int getRowCount(int section) {
            switch (section) {
                case 0:
                    // At least one row is reported so an empty list can show the placeholder, e.g.
                    // 0 scanners give 1 row and 3 give 3.
                    return Math.max(1, CollectionUtils.itemCount(scanners));
                default:
                    return 1;
            }
        }

        @Override
        public Object getRowItem(Position position) {
            // Row items are unused; rows are built straight from scanners.
            return "";
        }

        @Override
        public long getRowId(Position position) {
            // Scanner rows use their row index as the id; the reset row gets -1.
            if (position.section == 0) {
                return position.row;
            } else {
                return -1;
            }
        }

        @Override
        public int getRowViewType(Position position) {
            // Three row types are used: 0 for the placeholder, 1 for a scanner and 2 for the reset
            // row. This keeps recycled views on the same layout, which the tag casts in the row
            // builders rely on.
            switch (position.section) {
                case 0:
                    if (CollectionUtils.isEmpty(scanners)) {
                        return 0;
                    } else {
                        return 1;
                    }
                case 1:
                    return 2;
                default:
                    return 0;
            }
        }

        @Override
        public int getHeaderTypeCount() {
            return 3;
        }

        @Override
        public View getSectionView(int section, View convertView, ViewGroup parent) {
            IconTextHolder holder;
            String t = (String) getSectionItem(section);
            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(R.layout.list_item_section_header,
                        parent, false);
                holder = new IconTextHolder(convertView);
                convertView.setTag(holder);
            } else {
                holder = (IconTextHolder) convertView.getTag();
            }
            holder.title.setText(t);
            return convertView;
        }

        @Override
        public View getRowView(Position position, View convertView, ViewGroup parent) {
            switch (position.section) {
                case 0:
                    return getScannerItemView(position, convertView, parent);
                case 1:
                    return getManageItemView(convertView, parent);
                default:
                    return null;
            }
        }

        private View getScannerItemView(Position position, View convertView, ViewGroup parent) {
            if (CollectionUtils.isEmpty(scanners)) {
                IconTextHolder holder;
                if (convertView == null) {
                    convertView = LayoutInflater.from(context).inflate(android.R.layout.simple_list_item_1,
                            parent, false);
                    holder = new IconTextHolder(convertView);
                    convertView.setTag(holder);
                } else {
                    holder = (IconTextHolder) convertView.getTag();
                }
                // Gravity and text are set on every bind, not only when the view is inflated.
                holder.title.setGravity(Gravity.CENTER);
                holder.title.setText(R.string.scanner_none);
            } else {
                ScannerItemHolder holder;
                if (convertView == null) {
                    convertView = LayoutInflater.from(context).inflate(R.layout.list_item_scanner,
                            parent, false);
                    holder = new ScannerItemHolder(convertView);
                    convertView.setTag(holder);
                } else {
                    holder = (ScannerItemHolder) convertView.getTag();
                }
                // The row index maps directly to the scanners list.
                holder.bind(scanners.get(position.row));
            }
            return convertView;
        }

        private View getManageItemView(View convertView, ViewGroup parent) {
            ResetScannerHolder holder;
            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(R.layout.list_item_scanner_manage,
                        parent, false);
                holder = new ResetScannerHolder(convertView);
                convertView.setTag(holder);
            } else {
                holder = (ResetScannerHolder) convertView.getTag();
            }
            // The listener is set on every bind, and onClick tells this button apart by its id.
            holder.resetButton.setOnClickListener(clickListener);
            return convertView;
        }

        @Override
        public void onDataChanged() {
            // Called by the scanner service when its data changes, so the rows are redrawn.
            notifyDataSetChanged();
        }
    }

    /**
     * Falls back to the device name when the model is null and to an unknown label when the
     * version is null. The battery level is shown as a percent, e.g. 85 becomes "85%".
     */
    private static class ScannerItemHolder extends BaseViewHolder2 {
        @UIOutlet(R.id.model_view)
        private TextView modelView;
        @UIOutlet(R.id.version_view)
        private TextView versionView;
        @UIOutlet(R.id.bat_lvl_view)
        private TextView batteryView;

        public ScannerItemHolder(View itemView) {
            super(itemView);
        }

        @SuppressLint("DefaultLocale")
        public void bind(ScannerInfo scanner) {
            String model = scanner.getModel();
            if (model == null) {
                model = scanner.getDeviceName();
            }
            String version = scanner.getVersion();
            if (version == null) {
                version = modelView.getResources().getString(R.string.scanner_val_unknown);
            }
            modelView.setText(model);
            versionView.setText(version);
            batteryView.setText(String.format("%d%%", scanner.getBatteryLevel()));
        }
    }

    /**
     * Exposes the reset button so getManageItemView can attach the click listener.
     */
    private static class ResetScannerHolder extends BaseViewHolder2 {
        @UIOutlet(R.id.reset_scanner_btn)
        private Button resetButton;

        public ResetScannerHolder(View itemView) {
            super(itemView);
        }
    }
}
