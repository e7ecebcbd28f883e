/*
 * Lets the user toggle order-entry preferences and choose a printer location and a printer, saving
 * each change at once through OrderSettings. onCreateView reads the stored SalespersonSettings,
 * sets the switches and fills each spinner with a single loading placeholder. Customer logins hide
 * most of these controls. onActivityCreated registers task callbacks and starts loading locations.
 * When they arrive the location list is shown, and the selected location id drives loading that
 * location's printers. Spinner listeners are detached while lists are replaced, and a stored id no
 * longer present is cleared and saved.
 */
package com.welviro.oetouch.ui;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.Spinner;

import com.welviro.oetouch.managers.OrderSettings;
import com.welviro.oetouch.managers.PrinterTasks;
import com.welviro.oetouch.managers.UserSessionManager;
import com.welviro.oetouch.model.PrinterLocation;
import com.welviro.oetouch.model.SalespersonSettings;
import com.welviro.oetouch.model.SystemPrinter;
import com.welviro.oetouch.ui.actionbar.ActionBarState;
import com.welviro.oetouch.ui.adapters.SpinnerAdapter;
import com.welviro.sdk.security.FingerprintHelper;
import com.welviro.sdk.tasks.NovoTaskResult;
import com.welviro.sdk.tasks.TaskManager;
import com.welviro.sdk.ui.dialogs.OptionDialog;
import com.welviro.sdk.ui.views.ContentHost;
import com.welviro.sdk.util.CollectionUtils;
import com.welviro.sdk.util.StringUtils;
import com.welviro.sdk.util.UIOutlet;
import com.welviro.sdk.util.UIUtils;
import com.johnstonesupply.oetouch.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Settings page.
 */
public class SettingsFragment extends BaseFragment
    implements AdapterView.OnItemSelectedListener, CompoundButton.OnCheckedChangeListener,
               TaskManager.TaskManagerCallbacks {

  /**
   * Ids handed to TaskManager so onTaskFinished can tell which result it received.
   */
  private static final int TASK_LOC = 1;
  private static final int TASK_PRTS = 2;

  @UIOutlet(R.id.price_switch)
  private SwitchCompat priceSwitch;
  @UIOutlet(R.id.scan_switch)
  private SwitchCompat scanSwitch;
  @UIOutlet(R.id.followup_switch)
  private SwitchCompat followupSwitch;
  @UIOutlet(R.id.disp_cmts_switch)
  private SwitchCompat dispCmtsSwitch;
  @UIOutlet(R.id.caps_switch)
  private SwitchCompat capsSwitch;
  @UIOutlet(R.id.fingerprint_switch)
  private SwitchCompat fingerprintSwitch;
  @UIOutlet(R.id.loc_picker)
  private Spinner locPicker;
  @UIOutlet(R.id.printer_picker)
  private Spinner printerPicker;

  /**
   * Read in onCreateView and changed by every handler; each change saves the whole object.
   */
  private SalespersonSettings salespersonSettings;

  private SpinnerAdapter<PrinterLocation> locAdapter;
  private SpinnerAdapter<SystemPrinter> printerAdapter;

  /**
   * True when the last printer list reported eclipse forms; it disables the printer spinner and
   * chooses the placeholder text in printerPlaceholder.
   */
  private boolean eclipseForms;

  @Override
  @Nullable
  public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                           @Nullable Bundle savedInstanceState) {
    View content = createContentView(inflater, container, R.layout.page_settings, R.id.content_host);

    // Must be loaded before bindSwitch, which reads its values.
    salespersonSettings = OrderSettings.getSalespersonSettings(getContext());

    bindSwitch(priceSwitch, salespersonSettings.isHidePricing());
    bindSwitch(scanSwitch, salespersonSettings.isScanAsDescription());
    bindSwitch(followupSwitch, salespersonSettings.isPromptForFollowup());
    bindSwitch(dispCmtsSwitch, salespersonSettings.isDisplayItemComments());
    bindSwitch(capsSwitch, salespersonSettings.isAllCapsText());
    bindSwitch(fingerprintSwitch, FingerprintHelper.isFingerprintEnabled(getContext()));
    // The switch shows the stored preference but is disabled when the device reports fingerprint
    // as unavailable.
    fingerprintSwitch.setEnabled(FingerprintHelper.isFingerprintAvailable(getContext()));

    initPickers();

    // Customer logins keep only the display-comments and fingerprint switches visible.
    if (UserSessionManager.isCustomerLogin()) {
      priceSwitch.setVisibility(View.GONE);
      scanSwitch.setVisibility(View.GONE);
      followupSwitch.setVisibility(View.GONE);
      capsSwitch.setVisibility(View.GONE);
      locPicker.setVisibility(View.GONE);
      printerPicker.setVisibility(View.GONE);
    }

    return content;
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    // Callbacks are registered before the first task starts so its result reaches onTaskFinished.
    getTaskManager().initManagerCallbacks(this);
    loadPrinterLocations();
  }

  @Override
  protected void configureToolbar(ActionBarState toolbar) {
    toolbar.setTitleResId(R.string.nav_settings);
  }

//--- PREFERENCE

  @Override
  public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
    // Each switch id maps to one setter; the fingerprint preference goes to FingerprintHelper, yet
    // salespersonSettings is saved after every toggle either way.
    switch (buttonView.getId()) {
      case R.id.caps_switch:
        salespersonSettings.setAllCapsText(isChecked);
        break;
      case R.id.disp_cmts_switch:
        salespersonSettings.setDisplayItemComments(isChecked);
        break;
      case R.id.followup_switch:
        salespersonSettings.setPromptForFollowup(isChecked);
        break;
      case R.id.price_switch:
        salespersonSettings.setHidePricing(isChecked);
        break;
      case R.id.scan_switch:
        salespersonSettings.setScanAsDescription(isChecked);
        break;
      case R.id.fingerprint_switch:
        FingerprintHelper.setFingerprintEnabled(getContext(), isChecked);
        break;
    }

    OrderSettings.saveSettings(getContext(), salespersonSettings);
  }

//--- PICKERS

  @Override
  public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
    // Picking a location stores its id and reloads its printers; the placeholder has an empty id,
    // so picking it leaves only a disabled printer placeholder.
    switch (parent.getId()) {
      case R.id.loc_picker:
        PrinterLocation location = locAdapter.getItem(position);
        salespersonSettings.setPrinterLocationId(location.getId());
        loadPrinters();
        break;
      case R.id.printer_picker:
        SystemPrinter printer = printerAdapter.getItem(position);
        salespersonSettings.setPrinterId(printer.getId());
        break;
    }

    OrderSettings.saveSettings(getContext(), salespersonSettings);
  }

  @Override
  public void onNothingSelected(AdapterView<?> parent) {
    // NO OP
  }

//--- TASK

  @Override
  public void onTaskFinished(int taskId, NovoTaskResult result) {
    ContentHost contentHost = getContentHost();
    // The loading indicator is hidden whether the task succeeded or failed.
    contentHost.showContent();

    if (result.succeeded()) {
      switch (taskId) {
        case TASK_LOC:
          // Each task id maps to its result type; the value is cast accordingly.
          showLocations((PrinterLocation.PrinterLocationList) result.getValue());
          break;
        case TASK_PRTS:
          showPrinters((SystemPrinter.SystemPrinterList) result.getValue());
          break;
      }
    } else {
      // On failure the pickers keep whatever they showed before.
      OptionDialog.showErrorMessage(getFragmentManager(), -1, result.getError());
    }
  }

//--- INTERNAL

  private void bindSwitch(SwitchCompat aSwitch, boolean isOn) {
    // The checked state is applied before the listener is attached, so setting initial values does
    // not trigger a save.
    aSwitch.setChecked(isOn);
    aSwitch.setOnCheckedChangeListener(this);
  }

  private void initPickers() {
    int black = UIUtils.getColor(getContext(), android.R.color.black);

    // Each adapter starts with one loading placeholder; no selection listener is attached yet, so
    // setSelection here fires no handler.
    locAdapter = new SpinnerAdapter<>(getContext(), R.string.title_printer_loc,
                                      CollectionUtils.listOf(locationPlaceholder(true)));
    locAdapter.setFormatter(new LocationLabeler());
    locAdapter.setLabelColor(black);
    locPicker.setAdapter(locAdapter);
    locPicker.setSelection(0, false);

    printerAdapter = new SpinnerAdapter<>(getContext(), R.string.title_printer,
                                          CollectionUtils.listOf(printerPlaceholder(true)));
    printerAdapter.setFormatter(new PrinterLabeler());
    printerAdapter.setLabelColor(black);
    printerPicker.setAdapter(printerAdapter);
    printerPicker.setSelection(0, false);
  }

  private void loadPrinterLocations() {
    getContentHost().showLoading();
    getTaskManager().startTask(PrinterTasks.getPrinterLocationsTask(), TASK_LOC);
  }

  private void loadPrinters() {
    String locationId = salespersonSettings.getPrinterLocationId();
    // With no location chosen, no task runs and the printer spinner gets only the placeholder.
    if (StringUtils.isNullOrEmpty(locationId)) {
      showPrinters(null);
    } else {
      ContentHost contentHost = getContentHost();
      contentHost.showLoading();
      getTaskManager().startTask(PrinterTasks.getPrintersTask(locationId), TASK_PRTS);
    }
  }

  private void showLocations(PrinterLocation.PrinterLocationList locations) {
    // Copied so that inserting the placeholder at index 0 leaves the result's own list unchanged.
    List<PrinterLocation> options = new ArrayList<>(locations.getPrinterLocations());
    options.add(0, locationPlaceholder(false));

    String selId = salespersonSettings.getPrinterLocationId();
    int selPos = 0;
    // Finds the stored id. Example: stored "B" with options placeholder, "A", "B" gives selPos 2;
    // an empty id matches the placeholder, and a null or unknown id leaves 0.
    for (int idx = 0, cnt = options.size(); idx < cnt; ++idx) {
      if (options.get(idx).getId().equals(selId)) {
        selPos = idx;
        break;
      }
    }

    // Detached so the programmatic selection does not run onItemSelected, which would save and
    // reload printers again.
    locPicker.setOnItemSelectedListener(null);

    locAdapter.clear();
    locAdapter.addAll(options);
    locPicker.setSelection(selPos, false);

    locPicker.setOnItemSelectedListener(this);

    // selection may have become invalid ...
    if (selPos == 0 && !StringUtils.isNullOrEmpty(selId)) {
      // An id that matched no location is reset to empty and persisted.
      salespersonSettings.setPrinterLocationId("");
      OrderSettings.saveSettings(getContext(), salespersonSettings);
    }

    // Printers are always reloaded, for no location after a reset.
    loadPrinters();
  }

  private void showPrinters(@Nullable SystemPrinter.SystemPrinterList printers) {
    String selId = salespersonSettings.getPrinterId();

    List<SystemPrinter> options;
    // Null means no location is chosen; the spinner then offers only the placeholder.
    if (printers == null) {
      // enabled depending upon loc selection
      eclipseForms = false;
      options = CollectionUtils.listOf(printerPlaceholder(false));
    } else {
      // Set before printerPlaceholder runs below, so the placeholder text reflects this list.
      eclipseForms = printers.isEclipseForms();
      options = new ArrayList<>(printers.getPrinters());
      options.add(0, printerPlaceholder(false));
    }

    int selPos = 0;
    for (int idx = 0, cnt = options.size(); idx < cnt; ++idx) {
      if (options.get(idx).getId().equals(selId)) {
        selPos = idx;
        break;
      }
    }

    printerPicker.setOnItemSelectedListener(null);

    printerAdapter.clear();
    printerAdapter.addAll(options);
    printerPicker.setSelection(selPos, false);

    printerPicker.setOnItemSelectedListener(this);
    // Enabled only when a real list arrived that is not eclipse forms.
    printerPicker.setEnabled(!eclipseForms && printers != null);

    // selection may have become invalid ...
    // - eclipse forms or none available or none selected
    if (selPos == 0 && !StringUtils.isNullOrEmpty(selId)) {
      salespersonSettings.setPrinterId("");
      OrderSettings.saveSettings(getContext(), salespersonSettings);
    }
  }

  /**
   * Placeholders carry an empty id, the same value the settings hold when nothing is chosen;
   * progress selects the loading text, otherwise the select hint.
   */
  private PrinterLocation locationPlaceholder(boolean progress) {
    String name = getResources().getString(progress ? R.string.loading : R.string.hint_select);
    return new PrinterLocation("", name);
  }

  /**
   * Text priority: loading, then the eclipse-forms hint, then the plain select hint.
   */
  private SystemPrinter printerPlaceholder(boolean progress) {
    int placeHolderId = R.string.hint_select;
    if (progress) {
      placeHolderId = R.string.loading;
    } else if (eclipseForms) {
      placeHolderId = R.string.hint_ecl_forms;
    }
    String name = getResources().getString(placeHolderId);

    return new SystemPrinter("", name);
  }

//--- NESTED TYPES

  private static class LocationLabeler implements SpinnerAdapter.Formatter<PrinterLocation> {
    @Override
    public String format(PrinterLocation printerLocation) {
      String name = printerLocation.getName();
      // Falls back to the id when the name is null or empty.
      return StringUtils.isNullOrEmpty(name) ? printerLocation.getId() : name;
    }
  }

  private static class PrinterLabeler implements SpinnerAdapter.Formatter<SystemPrinter> {
    @Override
    public String format(SystemPrinter printer) {
      String name = printer.getName();
      // Falls back to the id when the name is null or empty.
      return StringUtils.isNullOrEmpty(name) ? printer.getId() : name;
    }
  }
}
