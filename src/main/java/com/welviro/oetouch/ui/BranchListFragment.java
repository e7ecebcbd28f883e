/*
 * Lists branches from a LoaderManager loader and lets the user narrow or reorder them from one
 * search box. Letters-only text filters by city prefix and sorts by name; a five-digit ZIP or
 * ZIP+4 submitted from the keyboard is geocoded on a background task; an empty box falls back to
 * the device location from a location task, and both tasks report through onTaskFinished by task
 * id. The fields branches, searchText, searchAddress and currentLocation decide what
 * applyFilterAndSort shows, with search text ranking above the geocoded address, which ranks above
 * the current location. Tapping a row opens BranchDetailFragment for that branch.
 */
package com.welviro.oetouch.ui;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.Loader;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.welviro.oetouch.PermissionHelper;
import com.welviro.oetouch.managers.BranchManager;
import com.welviro.oetouch.model.Branch;
import com.welviro.oetouch.ui.actionbar.ActionBarState;
import com.welviro.oetouch.ui.holders.AddressViewHolder;
import com.welviro.oetouch.ui.intents.IntentFactory;
import com.welviro.oetouch.ui.search.SearchHelper;
import com.welviro.oetouch.ui.views.ClearableEditText;
import com.welviro.oetouch.util.DistanceFormatter;
import com.welviro.oetouch.util.KeyboardUtils;
import com.welviro.sdk.rest.NovoLoader;
import com.welviro.sdk.tasks.NovoAsyncTask;
import com.welviro.sdk.tasks.NovoCallbackTask;
import com.welviro.sdk.tasks.NovoTask;
import com.welviro.sdk.tasks.NovoTaskResult;
import com.welviro.sdk.tasks.TaskManager;
import com.welviro.sdk.ui.adapter.SimpleListAdapter;
import com.welviro.sdk.ui.dialogs.OptionDialog;
import com.welviro.sdk.util.CollectionUtils;
import com.welviro.sdk.util.Completion;
import com.welviro.sdk.util.StringUtils;
import com.welviro.sdk.util.UIOutlet;
import com.welviro.sdk.util.UIUtils;
import com.johnstonesupply.oetouch.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

public class BranchListFragment extends BaseFragment
        implements LoaderManager.LoaderCallbacks<java.util.List<Branch>>,
        TextWatcher, AdapterView.OnItemClickListener, TextView.OnEditorActionListener, ClearableEditText.OnTextClearedListener,
        TaskManager.TaskManagerCallbacks, SimpleListAdapter.ViewBinder<Branch> {

    @UIOutlet(R.id.loading_loc_view)
    private View loadingLocView;
    @UIOutlet(R.id.search_text_input)
    private ClearableEditText searchInput;
    @UIOutlet(R.id.list_view)
    private ListView listView;

    private SimpleListAdapter<Branch> adapter;
    /**
     * Result of a ZIP geocode; when it has coordinates it outranks currentLocation for both
     * sorting and distance labels.
     */
    private Address searchAddress;
    /**
     * Latest fix from LocationTask; it may be an Address without coordinates when no location is
     * known, which hasCoordinates treats as absent.
     */
    private Address currentLocation;
    /**
     * Full list from the loader; null until loading finishes or after a reset, in which case
     * applyFilterAndSort passes null to the adapter.
     */
    private List<Branch> branches;
    /**
     * Non-empty text switches applyFilterAndSort to city-prefix filtering; location and geocode
     * results clear it, so an arriving result replaces an active text filter.
     */
    private String searchText;
    private boolean hasLocationPermission = false;

    private DistanceFormatter distanceFormatter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if(savedInstanceState != null) {
            searchText = savedInstanceState.getString("search_text");
            searchAddress = savedInstanceState.getParcelable("search_addr");
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        View view = createContentView(inflater, parent, R.layout.page_branches, R.id.content_host);

        distanceFormatter = new DistanceFormatter(getActivity(), 100.0);

        searchInput.setOnEditorActionListener(this);
        searchInput.addTextChangedListener(this);
        searchInput.setOnTextClearedListener(this);
        searchInput.setHint(R.string.branch_search_hint);
        KeyboardUtils.setupKeyboard(getContext(), searchInput);

        adapter = createAdapter();
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
        getContentHost().setContentSource(adapter);

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Loader id 0 is the only loader here; initLoader reuses an existing loader, so
        // onCreateLoader and its loading state run only when none exists yet.
        getLoaderManager().initLoader(0, null, this);
        getTaskManager().initManagerCallbacks(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops any running location request while paused; stopLocating also delivers the last
        // known location as the task's result.
        cancelLocationTask();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reset on every resume so a permission revoked while paused is noticed. Request code 3
        // ties the request to onRequestPermissionsResult; when it cannot be requested, any pending
        // location task is stopped.
        hasLocationPermission = false;
        if(ContextCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            hasLocationPermission = true;
            requestLocation();
        } else if(PermissionHelper.canRequestPermission(3)) {
            requestPermissions(new String[] { Manifest.permission.ACCESS_FINE_LOCATION }, 3);
        } else {
            cancelLocationTask();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if(requestCode != 3) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        } else {
            // Only the first result is checked because exactly one permission was requested; an
            // empty array counts as denied.
            hasLocationPermission = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
            if (hasLocationPermission) {
                requestLocation();
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if(!StringUtils.isNullOrEmpty(searchText)) {
            outState.putString("search_text", searchText);
        }
        if(null != searchAddress) {
            outState.putParcelable("search_addr", searchAddress);
        }
    }

    @Override
    protected void configureToolbar(ActionBarState state) {
        state.setTitleResId(R.string.title_branches);
        state.setThemeId(R.menu.standard);
        state.setMode(SearchHelper.ListSection.Products);
    }

    @Override
    public void beforeTextChanged(CharSequence sequence, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence sequence, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable editable) {
        String text = UIUtils.getText(searchInput);
        // Filters live only for empty or letters-only text, so typing "30301" or "New York" leaves
        // the list unchanged until the keyboard action submits it.
        if(StringUtils.isNullOrEmpty(text) || Pattern.matches("[a-zA-Z]*", text)) {
            searchText = text;
            applyFilterAndSort();
        }
    }

    @Override
    public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
        if(textView.getId() == R.id.search_text_input) {
            UIUtils.clearFocus(searchInput, getActivity());
            String text = UIUtils.getText(searchInput);
            // Both search inputs are cleared first, so each submit starts fresh and only the
            // branch taken below sets one of them again.
            searchText = null;
            searchAddress = null;
            if(StringUtils.isNullOrEmpty(text)) {
                requestLocation();
            } else {
                // ZIP or ZIP+4 codes are geocoded, anything else filters by city name
                if(Pattern.matches("[0-9]{5}(-[0-9]{4})?", text)) {
                    // Any pending location task is stopped before the ZIP lookup starts; once the
                    // geocoded address has coordinates it outranks the current location anyway.
                    cancelLocationTask();
                    geocodeAddress(text);
                } else {
                    searchText = text;
                    applyFilterAndSort();
                }
            }
            return true;
        }
        return false;
    }

    @Override
    public void onTextCleared(ClearableEditText input) {
        searchText = null;
        searchAddress = null;
        requestLocation();
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
        // Read from the list view, so the position maps to the filtered and sorted list the
        // adapter currently holds.
        Branch item = (Branch)listView.getItemAtPosition(position);
        BranchDetailFragment frag = new BranchDetailFragment();
        frag.setBranch(item);
        getNavigator().pushFromCurrent(frag);
    }

    @NonNull
    @Override
    public Loader<List<Branch>> onCreateLoader(int id, Bundle args) {
        // The loading state shown here is cleared by onLoadFinished or onLoaderReset.
        getContentHost().showLoading();
        return BranchManager.getBranchesLoader(getActivity());
    }

    @Override
    public void onLoaderReset(@NonNull Loader<List<Branch>> loader) {
        getContentHost().showContent();
        branches = null;
        applyFilterAndSort();
    }

    @Override
    public void onLoadFinished(@NonNull Loader<List<Branch>> loader, List<Branch> data) {
        // On a loader error, branches keeps its previous value and only the error state is shown.
        if (NovoLoader.getError(loader) == null) {
            branches = data;
            applyFilterAndSort();
            getContentHost().showContent();
        } else {
            getContentHost().showError();
        }
    }

    @Override
    public void bind(View itemView, Branch item, boolean forStatic) {
        AddressViewHolder holder = AddressViewHolder.from(itemView);
        Resources res = getResources();
        // Fully qualified because the imported Address in this file is android.location.Address.
        com.welviro.oetouch.model.Address addr = item.getAddress();

        holder.nameView.setText(item.getName());
        holder.qtyView.setVisibility(View.GONE);
        holder.addressLine1View.setText(addr.getAddressLine1());
        holder.addressLine2View.setText(res.getString(R.string.city_st_zip_label, addr.getLocality(), addr.getRegion(), addr.getPostalCode()));

        // Uses the same precedence as applyFilterAndSort, so labels match the sort order. dist
        // stays 0 when neither origin has coordinates, and a zero distance hides the label; a
        // branch exactly at the origin also measures 0 and shows none.
        float dist = 0;
        if(hasCoordinates(searchAddress)) {
            dist = DistanceComparator.distanceMeters(searchAddress, item);
        } else if(hasCoordinates(currentLocation)) {
            dist = DistanceComparator.distanceMeters(currentLocation, item);
        }
        if(dist > 0) {
            holder.distView.setVisibility(View.VISIBLE);
            holder.distView.setText(distanceFormatter.format(dist));
        } else {
            holder.distView.setVisibility(View.GONE);
        }

        String phone = item.getPhone();
        if(StringUtils.isNullOrEmpty(phone)) {
            holder.phoneButton.setVisibility(View.GONE);
        } else {
            holder.phoneButton.setVisibility(View.VISIBLE);
            holder.phoneButton.setText(phone);
            // Each bind attaches a new listener holding this row's own number; when the phone is
            // blank the button is hidden instead.
            holder.phoneButton.setOnClickListener(new PhoneClickListener(phone));
        }
    }

    @Override
    public void onTaskFinished(int taskId, NovoTaskResult result) {
        switch (taskId) {
            // Task ids 1 and 2 match LocationTask.TaskID and GeocodeTask.TaskID; any other id is
            // ignored.
            case LocationTask.TaskID:
                onLocationResult(result);
                break;
            case GeocodeTask.TaskID:
                onGeocodeResult(result);
                break;
        }
    }

    /**
     * Both outcomes clear searchText and re-sort. A failure drops the current location and shows
     * an error dialog; a success stores the Address, which may lack coordinates when no fix was
     * available.
     */
    private void onLocationResult(NovoTaskResult result) {
        loadingLocView.setVisibility(View.GONE);
        searchText = null;
        if(result.failed()) {
            currentLocation = null;
            OptionDialog.showErrorMessage(getFragmentManager(), R.string.title_curr_loc_error, result.getError());
        } else {
            currentLocation = (Address) result.getValue();
        }
        applyFilterAndSort();
    }

    private void onGeocodeResult(NovoTaskResult result) {
        // geocodeAddress showed the loading state, so content is restored first. A ZIP with no
        // match yields an Address without coordinates, which applyFilterAndSort treats like having
        // no search address.
        getContentHost().showContent();
        searchText = null;
        if(result.failed()) {
            searchAddress = null;
            OptionDialog.showErrorMessage(getFragmentManager(), R.string.title_geo_error, result.getError());
        } else {
            searchAddress = (Address) result.getValue();
        }
        applyFilterAndSort();
    }

    private SimpleListAdapter<Branch> createAdapter() {
        return new SimpleListAdapter<>(getActivity(), R.layout.list_item_branch, this);
    }

    private void dialPhone(String phone) {
        if(StringUtils.isNullOrEmpty(phone)) { return; }
        Intent intent = IntentFactory.createDialIntent(getActivity(), phone);
        if(null != intent) {
            startActivity(intent);
        }
    }

    @SuppressLint("DefaultLocale")
    private void applyFilterAndSort() {
        Comparator<Branch> cmp = null;
        List<Branch> list = null;
        if(null != branches) {
            if(!StringUtils.isNullOrEmpty(searchText)) {
                list = new ArrayList<>();
                String query = searchText.toUpperCase();
                for(Branch b : branches) {
                    com.welviro.oetouch.model.Address a = b.getAddress();
                    if(a != null) {
                        String addrText = a.getLocality();
                        if(!StringUtils.isNullOrEmpty(addrText)) {
                            if(addrText.toUpperCase().startsWith(query)) {
                                list.add(b);
                            }
                        }
                    }
                }
                cmp = new NameComparator();
            } else {
                if(hasCoordinates(searchAddress)) {
                    list = branches;
                    cmp = new DistanceComparator(searchAddress);
                } else if(hasCoordinates(currentLocation)) {
                    list = branches;
                    cmp = new DistanceComparator(currentLocation);
                } else {
                    list = branches;
                    cmp = new NameComparator();
                }
            }
        }
        if(null != list) {
            // Sorts in place, so without a text filter the loader's own list is reordered.
            Collections.sort(list, cmp);
        }
        adapter.setItems(list);
    }

    private void requestLocation() {
        // Cancels first so that only one location task runs. The last known fix is applied at once
        // so the list can sort by distance while a fresh fix is requested; with no enabled
        // provider no task starts and that last fix stands.
        cancelLocationTask();
        if(hasLocationPermission) {
            LocationTask task = new LocationTask(getActivity());
            currentLocation = task.getLastLocation();
            applyFilterAndSort();
            if(task.hasProvider()) {
                loadingLocView.setVisibility(View.VISIBLE);
                getTaskManager().startTask(task, LocationTask.TaskID);
            }
        } else {
            // Without permission, the list falls back to name order unless a searched address has
            // coordinates.
            currentLocation = null;
            applyFilterAndSort();
        }
    }

    private void cancelLocationTask() {
        loadingLocView.setVisibility(View.GONE);
        // Hands the pending task, if any, to the completion; stopLocating then removes updates and
        // delivers the last known location as the result.
        getTaskManager().findPendingTask(LocationTask.TaskID, new Completion() {
            @Override
            public void onComplete(Object object, Object error) {
                cancelTask((NovoTask)object, (Throwable)error);
            }

            public void cancelTask(NovoTask task, Throwable error) {
                if (null != task) {
                    ((LocationTask)task).stopLocating();
                }
            }
        });
    }

    private void geocodeAddress(String addr) {
        getContentHost().showLoading();
        getTaskManager().startTask(new GeocodeTask(addr), GeocodeTask.TaskID);
    }

    private boolean hasCoordinates(Address addr) {
        // Only an Address with both latitude and longitude set counts; one made by toAddress(null)
        // or by a geocode with no match has neither.
        return null != addr && addr.hasLongitude() && addr.hasLatitude();
    }

    private static class DistanceComparator implements Comparator {
        private Address origin;
        public DistanceComparator(Address orig) {
            this.origin = orig;
        }

        @Override
        public int compare(Object o1, Object o2) {
            return this.compareBranches((Branch)o1, (Branch)o2);
        }

        public int compareBranches(Branch o1, Branch o2) {
            // Ascending order, so the nearest branch comes first.
            return Float.compare(distanceMeters(origin, o1), distanceMeters(origin, o2));
        }

        // Branches without coordinates are measured against 0,0
        public static float distanceMeters(Address A, Branch B) {
            Double lat = B.getLatitude();
            Double lon = B.getLongitude();
            float[] results = new float[1];
            // Location.distanceBetween writes the distance in meters into results[0]; A must have
            // coordinates, which callers check through hasCoordinates.
            Location.distanceBetween(A.getLatitude(), A.getLongitude(), null != lat ? lat : 0, null != lon ? lon : 0, results);
            return results[0];
        }
    }

    private static class NameComparator implements Comparator {
        @Override
        public int compare(Object o1, Object o2) {
            return this.compareNames((Branch)o1, (Branch)o2);
        }

        public int compareNames(Branch o1, Branch o2) {
            // Case-insensitive, so "north" and "North" compare equal.
            return o1.getName().compareToIgnoreCase(o2.getName());
        }
    }

    /**
     * Non-static so it can call the fragment's dialPhone with the phone captured at bind time.
     */
    private class PhoneClickListener implements View.OnClickListener {
        private String phone;

        public PhoneClickListener(String phone) {
            this.phone = phone;
        }

        @Override
        public void onClick(View view) {
            dialPhone(phone);
        }
    }

    /**
     * Wraps a single location fix as a callback task: execute registers for updates from the best
     * provider, and the first onLocationChanged unregisters and delivers it. Permission is checked
     * again before each LocationManager call, since it can change while the task is pending.
     */
    private static class LocationTask extends NovoCallbackTask<Address> implements LocationListener {
        public static final int TaskID = 1;

        private final Context context;
        private LocationManager locationManager;

        public LocationTask(Context c) {
            this.context = c;
            locationManager = (LocationManager)c.getSystemService(Context.LOCATION_SERVICE);
        }

        public Address getLastLocation() {
            String provider = getBestProvider();
            if(ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED && provider != null) {
                return toAddress(locationManager.getLastKnownLocation(provider));
            } else {
                return toAddress(null);
            }
        }

        public boolean hasProvider() {
            return getBestProvider() != null;
        }

        public void stopLocating() {
            if(ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                locationManager.removeUpdates(this);
            }
            // Delivers the last known location, so a stopped task still completes with a result.
            deliverResult(getLastLocation(), null);
        }

        @Override
        public void execute(Context appContext, NovoTask.OnTaskCompleteListener cb) {
            super.execute(appContext, cb);
            String provider = getBestProvider();
            if(ContextCompat.checkSelfPermission(appContext, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED && provider != null) {
                // Zero minimum time and distance ask for the next fix as soon as possible; only
                // the first fix is used.
                locationManager.requestLocationUpdates(provider, 0, 0, this);
            } else {
                // Without permission or a provider, the task completes at once with an Address
                // that has no coordinates.
                deliverResult(toAddress(null), null);
            }
        }

        @Override
        public void onLocationChanged(Location location) {
            if(ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                locationManager.removeUpdates(this);
            }
            deliverResult(toAddress(location), null);
        }

        @Override
        public void onStatusChanged(String s, int i, Bundle bundle) {}

        @Override
        public void onProviderEnabled(String s) {}

        @Override
        public void onProviderDisabled(String s) {}

        private String getBestProvider() {
            // GPS is preferred over the network provider; null means neither is enabled, which
            // hasProvider and getLastLocation check.
            if(locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                return LocationManager.GPS_PROVIDER;
            } else if(locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                return LocationManager.NETWORK_PROVIDER;
            } else {
                return null;
            }
        }

        private Address toAddress(Location location) {
            Address result;
            // A null location still yields an Address, only without coordinates, so callers get no
            // null but must test with hasCoordinates.
            if(location == null) {
                result = new Address(Locale.getDefault());
            } else {
                result = new Address(Locale.getDefault());
                result.setLongitude(location.getLongitude());
                result.setLatitude(location.getLatitude());
            }
            return result;
        }
    }

    private static class GeocodeTask extends NovoAsyncTask {
        public static final int TaskID = 2;

        private String query;

        @Override
        protected Object doWork(Context appContext) throws Exception {
            return geocode(appContext);
        }

        public GeocodeTask(String addr) {
            this.query = addr;
        }

        protected Address geocode(Context c) throws Exception {
            Geocoder geocoder = new Geocoder(c);
            // Asks for at most one match; with none, an empty Address in the default locale is
            // returned instead of null, while Geocoder exceptions leave doWork unhandled.
            List<Address> results = geocoder.getFromLocationName(query, 1);
            if(CollectionUtils.hasItems(results)) {
                return results.get(0);
            }
            return new Address(Locale.getDefault());
        }
    }
}
