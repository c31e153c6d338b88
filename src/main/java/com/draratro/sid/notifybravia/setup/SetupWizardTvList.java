/*
 * Shows the TVs found by device discovery as a single-choice list and saves the one the user picks
 * before moving on in the wizard. onCreate sets the last connected TV's id as the preselection and
 * keeps the previously stored device in memory. Each onStart registers a local broadcast receiver,
 * which onStop removes. On a setup launch, the first onStart clears the device table and starts
 * discovery behind a progress dialog. The receiver turns discovery messages into calls on
 * TvSearchCallback, which closes the progress dialog and then either fills the list from
 * DataBaseWrapper or shows an error with retry. selectedIndex and selectedTvId are shared by the
 * item click handler, populateTvList and the Next handler, and they tie a list position to the
 * saved device id.
 */
package com.draratro.sid.notifybravia.setup;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RelativeLayout;

import com.draratro.sid.notifybravia.R;
import com.draratro.sid.notifybravia.model.DeviceInfo;
import com.draratro.sid.notifybravia.model.SelectableItem;
import com.draratro.sid.notifybravia.server.CCordinator;
import com.draratro.sid.notifybravia.state.NotificationState;
import com.draratro.sid.notifybravia.state.NotificationState.NotificationStatus;
import com.draratro.sid.notifybravia.storage.DataBaseWrapper;
import com.draratro.sid.notifybravia.ui.SettingsActivity;
import com.draratro.sid.notifybravia.util.AlertDialogFragment;
import com.draratro.sid.notifybravia.util.Logger;
import com.draratro.sid.notifybravia.util.NotificationUtils;

import java.util.ArrayList;
import java.util.List;

public class SetupWizardTvList extends Activity {

    /**
     * Read once in onStart and then reset, so returning from a later wizard step does not clear
     * the table and search again. It stays false when the intent has no extras.
     */
    private boolean launchedFromSetup;
    /**
     * Set to true by startSearch; here it is only written to the log.
     */
    private boolean freshLaunch = false;
    private TvSearchCallback searchCallback;
    /**
     * The device record that was stored before this screen cleared anything. saveConnectedState
     * writes it back after the table has been emptied.
     */
    private DeviceInfo connectedTv;
    /**
     * Static, so it outlives this instance within the process. It holds the Wi-Fi BSSID captured
     * when devices were found.
     */
    private static String savedRouterBssid;
    /**
     * Device id to preselect when the list is built. It starts as the last connected TV and
     * changes when the user taps a row.
     */
    private String selectedTvId = null;
    private ProgressDialog progressDialog = null;
    private CCordinator deviceDiscovery;
    private Context context;
    private Button nextButton;
    private NotificationReceiver notificationReceiver = null;
    private AlertDialogFragment errorDialog;
    /**
     * -1 means nothing is selected, and Next then only logs. It is set by a row tap or by a match
     * in populateTvList.
     */
    private int selectedIndex = -1;
    /**
     * Rebuilt by populateTvList in the same order as the rows from getAllDialDevices, so a list
     * position indexes straight into it.
     */
    private final List<SelectableItem> tvList = new ArrayList<>();
    private final View.OnClickListener nextClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            Logger.verbose("SetupWizardTvList", "mOnNextButtonClick");

            if (null == tvList || selectedIndex < 0) {
                Logger.verbose("SetupWizardTvList", "mOnNextButtonClick No device is selected");

            } else {
                SelectableItem item = tvList.get(selectedIndex);

                // Order matters: all devices are reset first, then the chosen one is marked with
                // 1. updateDialDeviceState then gets 1 when the notification status is ON and 0
                // otherwise.
                DataBaseWrapper.resetDialDevices();
                String deviceId = item.getId();

                DataBaseWrapper.setDialDeviceState(deviceId, 1);
                if (NotificationStatus.ON == NotificationState.getInstance().getState()) {
                    DataBaseWrapper.updateDialDeviceState(deviceId, 1);
                } else {
                    DataBaseWrapper.updateDialDeviceState(deviceId, 0);
                }

                NotificationUtils.saveLastConnectedTvUuid(context, deviceId);

                // savedRouterBssid is set only after a non-empty discovery, so it stays null in this
                // process until one happens.
                if (savedRouterBssid != null) {
                    NotificationUtils.saveLastConnectedRouterBssid(context, savedRouterBssid);
                }

                Intent i;
                // If the notification listener service is not enabled for this app. Launch the
                // setup wizard
                if (NotificationUtils.isNotificationListenerEnabled(v.getContext())) {
                    NotificationUtils.saveFirstSetupCompleted(context, false);
                    i = new Intent(SetupWizardTvList.this, SettingsActivity.class);
                } else {
                    i = new Intent(SetupWizardTvList.this, SetupWizardAccessibilityService.class);
                }
                startActivityForResult(i, 123);

            }
        }
    };
    /**
     * The device table is cleared and the previous device written back before the dialog appears.
     * This happens even if the user then chooses Cancel.
     */
    private final View.OnClickListener exitClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            Logger.verbose("SetupWizardTvList", "mOnExitButtonClick");
            DataBaseWrapper.deleteAllDialDevices();
            saveConnectedState();

            final String title = getString(R.string.alert_title_alert);
            final String message = getString(R.string.alert_box_message);
            final String[] buttons = {
                    getString(R.string.button_ok),
                    getString(R.string.button_cancel)
            };
            final AlertDialogFragment confirm = new AlertDialogFragment(
                    SetupWizardTvList.this,
                    title,
                    message,
                    buttons[0],
                    buttons[1],
                    null,
                    exitConfirmListener,
                    exitCancelListener);

            confirm.show(getFragmentManager(), getString(R.string.alert_title_alert));

        }
    };

    private final View.OnClickListener refreshClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            restartSearch();
        }
    };
    /**
     * Positive button of the error dialog; it runs the same path as the refresh area.
     */
    private final DialogInterface.OnClickListener retryListener = new DialogInterface
            .OnClickListener() {

        @Override
        public void onClick(DialogInterface dialog, int i) {
            restartSearch();
        }
    };
    /**
     * Cancel on the error dialog ends the wizard by finishing with result 321.
     */
    private final DialogInterface.OnClickListener finishListener = new DialogInterface
            .OnClickListener() {

        @Override
        public void onClick(DialogInterface dialog, int i) {
            setResult(321);
            finish();
        }
    };
    private final DialogInterface.OnClickListener exitConfirmListener = new
            DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int i) {
                    setResult(321);
                    finish();
                }
            };
    private final DialogInterface.OnClickListener exitCancelListener = new
            DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int i) {

                }
            };
    private final AdapterView.OnItemClickListener itemClickListener = new AdapterView
            .OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Deselect the entire List before selecting this item
            ListView tvListView = (ListView) findViewById(R.id.tv_list);
            RadioButton radioButton;
            if (tvListView != null) {
                Logger.verbose("SetupWizardTvList", "mListItemClickListener Tvs list count: " +
                        tvListView.getCount());
                // getChildAt counts only the rows currently laid out, so positions beyond them
                // return null and are skipped. Those rows get their checked state from the adapter
                // when they are drawn.
                for (int i = 0; i < tvListView.getCount(); i++) {
                    View listItem = tvListView.getChildAt(i);
                    if (listItem != null) {
                        radioButton = (RadioButton) listItem.findViewById(R.id.item_radio_button);
                        if (radioButton != null) {
                            radioButton.setChecked(false);
                        }

                    }
                }
            }
            // point to the position which been clicked
            selectedIndex = position;
            radioButton = (RadioButton) view.findViewById(R.id.item_radio_button);
            if (radioButton != null) {
                radioButton.setChecked(true);
            }

            // The tap position indexes tvList directly, because the adapter was built from that
            // list.
            SelectableItem item = tvList.get(position);
            selectedTvId = item.getId();
            updateNextButton(item);
        }
    };

    /**
     * The preference stored under the device id decides the Next button. "NotifyBraviaFirst"
     * disables it and shows upgrade info; any other value enables it. By contrast, populateTvList
     * enables Next for a preselected TV only when the value is "NotifyBraviaRel".
     */
    private void updateNextButton(SelectableItem item) {
        String dialServerVersion = NotificationUtils.getPreference(context, item.getId());
        if (dialServerVersion.equals("NotifyBraviaFirst")) {
            Logger.verbose("SetupWizardTvList", "Displaying TV DIAL Application info");
            nextButton.setTextColor(getResources().getColor(R.color.button_disabled_color));
            nextButton.setEnabled(false);
            new AlertDialogFragment(
                    SetupWizardTvList.this,
                    item.getName(),
                    getString(R.string.tv_application_upgrade_info),
                    getString(R.string.button_ok),
                    null,
                    null,
                    null,
                    null).show(getFragmentManager(), item.getName());
        } else {
            nextButton.setEnabled(true);
            nextButton.setTextColor(getResources().getColor(R.color.color_c5));
        }
    }

    /**
     * The dialog is kept in errorDialog so a later successful discovery can close it. Retry
     * searches again, and Cancel finishes with 321.
     */
    private void showErrorDialog(String title, String message) {

        errorDialog = new AlertDialogFragment(
                this,
                title,
                message,
                getString(R.string.alert_retry),
                getString(R.string.button_cancel),
                null,
                retryListener,
                finishListener);
        errorDialog.show(getFragmentManager(), title);
    }

    // Called from the refresh layout and from the retry button of the error dialog
    private void restartSearch() {
        Logger.verbose("SetupWizardTvList", "doMSearchCallback");
        DataBaseWrapper.deleteAllDialDevices();
        selectedTvId = NotificationUtils.getLastConnectedTvUuid(context);
        nextButton.setTextColor(getResources().getColor(R.color.button_disabled_color));
        nextButton.setEnabled(false);
        startSearch();
    }

    /**
     * Does nothing when no previous device existed at onCreate. Otherwise connectedTv is written
     * back with state 1 only if the notification status is ON and getPreviousDialDevice returns a
     * row at the time of this call; in every other case it is written with state 0. Callers on the
     * exit and no-device paths clear the table just before calling this.
     */
    private void saveConnectedState() {
        DeviceInfo previousTv = DataBaseWrapper.getPreviousDialDevice();
        if (connectedTv != null) {
            if ((NotificationStatus.ON == NotificationState.getInstance().getState()) &&
                    (previousTv != null)) {
                connectedTv.setState(1);
            } else {
                connectedTv.setState(0);
            }
            DataBaseWrapper.insertDialDevice(connectedTv);
        }
    }

    /*
     * Search devices and show UI
     */
    private void startSearch() {
        ListView tvListView = (ListView) findViewById(R.id.tv_list);
        // Clear the list before searching
        tvListView.setAdapter(null);

        progressDialog = new ProgressDialog(context);
        progressDialog.setTitle(getString(R.string.tvlist_search_devices));
        progressDialog.setMessage(getString(R.string.tvlist_loading_info));
        // Touches outside do not close the dialog. The discovery callbacks or onStart dismiss it.
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.show();

        /* Start device discovery */
        deviceDiscovery.connect();
        freshLaunch = true;
    }

    private void dismissErrorDialog() {
        // Still null if no error has been shown yet.
        if (errorDialog != null) {
            errorDialog.dismiss();
        }
    }

    /**
     * Builds one selectable item per stored device, in database order. Example: rows A and B with
     * selectedTvId equal to B's uuid give selectedIndex 1, B checked, and Next enabled only if B's
     * stored value is "NotifyBraviaRel". selectedIndex is changed only when a row matches.
     */
    private void populateTvList() {
        List<DeviceInfo> tvs = DataBaseWrapper.getAllDialDevices();
        Logger.verbose("SetupWizardTvList", "Tvs found: " + tvs.size());
        tvList.clear();
        for (int i = 0; i < tvs.size(); i++) {
            String tvName = tvs.get(i).getName();
            String deviceId = tvs.get(i).getUuid();

            boolean choice = false;
            if (deviceId.equals(selectedTvId)) {
                choice = true;
                selectedIndex = i;
                String dialServerVersion = NotificationUtils.getPreference(context, deviceId);

                if (dialServerVersion.equals("NotifyBraviaRel")) {

                    nextButton.setEnabled(true);
                    nextButton.setTextColor(getResources().getColor(R.color.color_c5));
                } else {

                    nextButton.setTextColor(getResources().getColor(R.color.button_disabled_color));
                    nextButton.setEnabled(false);
                }
            }

            // While the preselection is still the last connected TV, its stored state is set to 1.
            if (selectedTvId != null && selectedTvId.equals(NotificationUtils
                    .getLastConnectedTvUuid(context))) {
                DataBaseWrapper.setDialDeviceState(selectedTvId, 1);
            }

            SelectableItem item = new SelectableItem(tvName, choice, deviceId);
            tvList.add(item);
        }
        // The adapter receives the item list itself; the click listener maps positions back into
        // it.
        final SingleListAdapter adapter = new SingleListAdapter(getApplicationContext(), tvList);
        ListView tvListView = (ListView) findViewById(R.id.tv_list);
        tvListView.setAdapter(adapter);
        tvListView.setOnItemClickListener(itemClickListener);
    }

    /**
     * Only an exit result from the next step closes this screen. Any other return leaves the list
     * in place so another TV can be chosen.
     */
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, Intent intent) {
        Logger.verbose("SetupWizardTvList",
                "SetupWizardTvList onActivityResult " + requestCode + "-" + resultCode);

        if (123 == requestCode && 321 == resultCode) {
            Logger.verbose("SetupWizardTvList", "finishing app");
            setResult(321);
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        // super finishes the activity first. The previous device is then written back, so leaving
        // by back restores it in the table.
        super.onBackPressed();
        saveConnectedState();
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wizard_tvlist);
        Logger.verbose("SetupWizardTvList", "onCreate");
        // The activity itself is kept as context because ProgressDialog needs a window-bearing
        // context.
        context = this;
        selectedTvId = NotificationUtils.getLastConnectedTvUuid(context);

        // Captured before onStart can clear the table for a setup search.
        connectedTv = DataBaseWrapper.getPreviousDialDevice();

        // A shared instance, so a search it runs can report to this screen even when this screen
        // did not start it.
        deviceDiscovery = CCordinator.getInstance();
        searchCallback = new TvSearchCallback();

        // check the extra flag set when this activity is launched from the setup wizard
        if (null != getIntent()) {
            Bundle intentExtras = getIntent().getExtras();
            if (null != intentExtras) {
                if (intentExtras.getBoolean("TV_LIST_SETUP")) {
                    launchedFromSetup = true;
                } else {
                    launchedFromSetup = false;
                }
            }
        }

        // Exit button
        final Button buttonExit = (Button) findViewById(R.id.button_exit);
        buttonExit.setOnClickListener(exitClickListener);
        // Next button
        nextButton = (Button) findViewById(R.id.button_next);
        nextButton.setOnClickListener(nextClickListener);
        // initially disable the Next button when coming to the TVList activity.
        nextButton.setEnabled(false);
        nextButton.setTextColor(getResources().getColor(R.color.button_disabled_color));

        RelativeLayout refreshLayout = (RelativeLayout) findViewById(R.id.tv_list_refresh_layout);
        refreshLayout.setOnClickListener(refreshClickListener);
    }

    @Override
    public void onStart() {
        super.onStart();
        Logger.info("SetupWizardTvList", "onStart");
        // A new receiver is created on each start. The one from the last start was unregistered in
        // onStop, so only one is registered at a time.
        notificationReceiver = new NotificationReceiver();
        LocalBroadcastManager
                .getInstance(context)
                .registerReceiver(
                        notificationReceiver,
                        new IntentFilter(
                                "com.draratro.findia.NOTIFICATION"));
        // True only on the first start after a launch that carried TV_LIST_SETUP=true.
        if (launchedFromSetup) {
            launchedFromSetup = false;
            DataBaseWrapper.deleteAllDialDevices();
            Logger.info("SetupWizardTvList", "onStart START mIsFreshLaunch :" + freshLaunch);
            startSearch();
        } else {
            // Outside setup mode, a progress dialog that is still showing means discovery has not
            // been handled here yet, so the list is built from the database and the dialog is
            // closed. Before any search there is no dialog.
            if (progressDialog != null && progressDialog.isShowing()) {
                ListView tvListView = (ListView) findViewById(R.id.tv_list);
                List<DeviceInfo> devices = DataBaseWrapper.getAllDialDevices();
                if (devices != null) {
                    populateTvList();
                } else {
                    tvListView.invalidate();
                }
                progressDialog.dismiss();
            }
        }
        Logger.info("SetupWizardTvList", "onStart END");
    }

    @Override
    protected void onStop() {
        // Pairs with the registration in onStart, so no discovery messages reach this screen while
        // it is stopped.
        LocalBroadcastManager
                .getInstance(context)
                .unregisterReceiver(
                        notificationReceiver);
        super.onStop();
    }

    /*
     * TvSearchCallback This is searching callback for setup in UI
     */
    class TvSearchCallback {

        /**
         * An empty table after discovery is treated like NO_DEVICE: the table is cleared, the
         * previous device is written back, and the retry dialog is shown.
         */
        public void onDevicesFound(Context context) {
            List<DeviceInfo> tvs = DataBaseWrapper.getAllDialDevices();
            // A search started elsewhere can report here before this screen started one.
            if (progressDialog != null) {
                progressDialog.dismiss();
            }

            if (!tvs.isEmpty()) {
                dismissErrorDialog();
                // remember the current Wi-Fi BSSID
                savedRouterBssid = NotificationUtils.getWifiBssid(SetupWizardTvList.this.context);

                populateTvList();
                Logger.info("UISetupListCallback",
                        "onAvailabilityOfPeerDevice inflateActualTvList finished: ");
            } else {
                Logger.verbose("UISetupListCallback", "No Tvs found");
                DataBaseWrapper.deleteAllDialDevices();
                saveConnectedState();
                showErrorDialog(getString(R.string.alert_Error),
                        getString(R.string.tvlist_no_device_found));
            }
        }

        /**
         * CONNECTED_DEVICE messages are received but have no effect on this screen.
         */
        public void onDeviceConnected(Context context) {

        }

        /**
         * Follows the same steps as the empty-result path of onDevicesFound but does not read the
         * table; the context parameter is not used.
         */
        public void onNoDeviceFound(Context context) {
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
            DataBaseWrapper.deleteAllDialDevices();
            saveConnectedState();
            showErrorDialog(getString(R.string.alert_Error),
                    getString(R.string.tvlist_no_device_found));
        }
    }


    /**
     * Dispatches on the NOTIFICATION_MESSAGE extra. The three known values go to searchCallback,
     * and any other value is ignored.
     */
    class NotificationReceiver extends BroadcastReceiver {

        /*
         * If the intent has no NOTIFICATION_MESSAGE, only log it.
         */
        @Override
        public void onReceive(final Context context, final Intent intent) {
            Logger.info("SetupWizardTvList", "NotificationBroadcastReceiver onReceive");
            String message = intent.getStringExtra("NOTIFICATION_MESSAGE");
            if (message != null) {
                if (message.equals("DISCOVERED_DEVICE")) {

                    searchCallback.onDevicesFound(SetupWizardTvList.this.context);
                } else if (message.equals("CONNECTED_DEVICE")) {
                    searchCallback.onDeviceConnected(SetupWizardTvList.this.context);
                } else if (message.equals("NO_DEVICE")) {
                    // Passes the receiver's context rather than the activity's; onNoDeviceFound
                    // does not read it.
                    searchCallback.onNoDeviceFound(context);
                }

            } else {
                Logger.verbose("SetupWizardTvList",
                        "NotificationBroadcastReceiver intent cant receive NOTIFICATION_MESSAGE");
            }
        }
    }



}
