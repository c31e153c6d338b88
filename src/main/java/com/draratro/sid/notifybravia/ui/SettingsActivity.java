/*
 * Runs the main settings screen: a master on/off switch, a privacy-level dialog, a paired-device
 * row with its connection status, and an options menu for re-setup, help, rename, a test message
 * and legal information. The switch listener stores the setting, sends a SettingsState action and
 * enables or dims the other rows. While NotificationState is ON, a Handler posts
 * statusTimerRunnable, which sends the device status every 5 seconds. onPause, onStop and
 * onDestroy remove it, and onResume starts it again. The static isActive flag is true between
 * onStart and onStop. It gates paired-device updates, including those triggered by a local
 * connection broadcast. A Wi-Fi receiver is registered in onStart only while accessibility is OFF
 * and is unregistered in onStop.
 */
package com.draratro.sid.notifybravia.ui;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.draratro.sid.notifybravia.R;
import com.draratro.sid.notifybravia.state.AccessibilityState;
import com.draratro.sid.notifybravia.state.NotificationState;
import com.draratro.sid.notifybravia.state.SettingsState;
import com.draratro.sid.notifybravia.storage.DataBaseWrapper;
import com.draratro.sid.notifybravia.util.AlertDialogFragment;
import com.draratro.sid.notifybravia.util.Logger;
import com.draratro.sid.notifybravia.util.NotificationSender;
import com.draratro.sid.notifybravia.util.NotificationUtils;
import com.draratro.sid.notifybravia.model.NLService;
import com.draratro.sid.notifybravia.model.PrivacyItem;
import com.draratro.sid.notifybravia.model.PrivacyListAdapter;
import com.draratro.sid.notifybravia.model.DeviceInfo;
import com.draratro.sid.notifybravia.setup.SetupWizardAccessibilityService;
import com.draratro.sid.notifybravia.setup.SetupWizardWelcomeScreen;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Extends the framework Activity, so dialog fragments are shown through getFragmentManager and
 * permission requests use the platform requestPermissions.
 */
public class SettingsActivity extends Activity {
    private static final String CLASS_NAME = "SettingsActivity";
    /**
     * Assigned by showRenameDialog before the dialog is shown. nameTextWatcher reads this field to
     * reach the positive button, so the watcher must not fire before the assignment.
     */
    private AlertDialog mDialog;
    /**
     * Holds the level chosen in the privacy dialog: the stored level when the dialog opens, then
     * what setPrivacyLevel sets. The OK button saves this static value rather than reading the
     * list, and it is used as an index into privacyLevelsDesc, so it must lie within that array.
     */
    private static int privacyLevel;
    /**
     * The application context, set in onCreate before initViews. Every listener, receiver and
     * helper here reads it, so none of them may run before onCreate.
     */
    private Context mAppContext;
    /**
     * Non-null only from a registration in onStart until onStop unregisters it and clears it. A
     * fresh instance is created on each registration.
     */
    private WifiStateReceiver wifiStateReceiver;
    private TextView mPrivacyLevelTitle;
    private TextView mPrivacyLevelSubtitle;
    private TextView mPairedDeviceTitle;
    private TextView mPairedDeviceSubtitle;
    private TextView mDeviceSubtitle;
    private RelativeLayout mLayoutPrivacyLevel;
    private RelativeLayout mLayoutApplicationSelection;
    private TextView mApplicationSelectionTitle;

    /**
     * Created in onCreate after initViews. The switch listener fires during initViews and finds
     * this null, so it skips the timer. onDestroy sets it back to null.
     */
    private Handler handler;

    /**
     * Static, so it is shared by every instance of the activity. It is set in onStart and cleared
     * in onStop, and deviceConnectionReceiver and updatePairedDeviceInfo check it before touching
     * views.
     */
    private static boolean isActive;
    /**
     * Writes the shared level without a range check. Callers must pass an index that is valid in
     * the privacyLevelsDesc array, because the OK handler indexes that array with it.
     */
    public static void setPrivacyLevel(int level) {
        privacyLevel = level;
    }

    // Click listener, Settings Layout privacy Level, click event
    private final View.OnClickListener privacyLevelClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            String[] privacyLevels;
            String[] privacyLevelsDesc;
            String privacyLvlTitle;
            // Reset to the stored level on each open. If nothing changes the selection, OK saves
            // the stored level again rather than a value left from an earlier dialog.
            privacyLevel = NotificationUtils.getPrivacyLevel(mAppContext);

            AlertDialog.Builder builder = new AlertDialog.Builder(SettingsActivity.this);
            LayoutInflater inflater = getLayoutInflater();
            LinearLayout layout = (LinearLayout) inflater.inflate(R.layout.alert_privacy_list, null);
            ListView customList = (ListView) layout.findViewById(R.id.privacy_listView);

            ArrayList<PrivacyItem> privacyList = new ArrayList<PrivacyItem>();
            privacyLevels = mAppContext.getResources().getStringArray(R.array.privacyLevels);
            privacyLevelsDesc = mAppContext.getResources().getStringArray(R.array.privacyLevelsDesc);
            // The loop length comes from privacyLevels, so privacyLevelsDesc needs at least as
            // many entries, or indexing it throws ArrayIndexOutOfBoundsException.
            for (int level = 0; level < privacyLevels.length; ++level) {
                PrivacyItem item = new PrivacyItem(privacyLevels[level], privacyLevelsDesc[level]);
                privacyList.add(item);
            }

            customList.setAdapter(new PrivacyListAdapter(SettingsActivity.this, privacyList));
            privacyLvlTitle = mAppContext.getResources().getString(R.string.privacy_level);
            builder.setView(layout)
                   .setTitle(privacyLvlTitle)
                   .setPositiveButton(SettingsActivity.this.getString(R.string.button_ok), new DialogInterface.OnClickListener() {

                       @Override
                       public void onClick(DialogInterface dialog, int which) {
                           // Saves first, then shows the matching description. Level 0 ends here
                           // with no permission prompt.
                           NotificationUtils.savePrivacyLevel(mAppContext, privacyLevel);
                           String[] privacyLevelsDesc = mAppContext.getResources().getStringArray(R.array.privacyLevelsDesc);
                           mPrivacyLevelSubtitle.setText(privacyLevelsDesc[privacyLevel]);
                           // Advanced privacy level
                           if (privacyLevel == 1) {
                               // On Android P and later, both the call log and contacts
                               // permissions must already be granted to skip the prompt. Earlier
                               // versions need only contacts.
                               if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                                   if (hasPermission(Manifest.permission.READ_CALL_LOG) && hasPermission(Manifest.permission.READ_CONTACTS)) {
                                       // Permissions already granted
                                       return;
                                   } else {
                                       // Request permissions
                                       showPermissionDialog(getString(R.string.permission_message_p), new DialogInterface.OnClickListener() {
                                           @Override
                                           public void onClick(DialogInterface dialog, int which) {
                                               // Request code 201 is passed, but
                                               // onRequestPermissionsResult does not check the
                                               // request code.
                                               requestPermissionsIfNeeded(new String[]{Manifest.permission
                                                       .READ_CALL_LOG, Manifest.permission.READ_CONTACTS}, 201);
                                           }
                                       });
                                   }
                               } else {
                                   if (hasPermission(Manifest.permission.READ_CONTACTS)) {
                                       // Permission already granted
                                       return;
                                   } else {
                                       // Request permissions
                                       showPermissionDialog(getString(R.string.permission_message_contact), new DialogInterface.OnClickListener() {
                                           @Override
                                           public void onClick(DialogInterface dialog, int which) {
                                               requestPermissionsIfNeeded(new String[]{Manifest.permission.READ_CONTACTS}, 201);
                                           }
                                       });
                                   }
                               }
                           }
                       }
                   }).create().show();
        }
    };
    // Click listener, Settings Layout paired tv device, click event
    private final View.OnClickListener pairedDeviceClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Passes true, so status code 105 shows the disconnected message instead of returning
            // silently as it does at launch.
            showPairedDeviceError(true);
        }
    };

    // Click listener, Settings Layout Installed Applications, click event
    private final View.OnClickListener applicationSelectionClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Builds the Intent with the application context but starts it from the activity, so
            // it joins this task without a new-task flag.
            Intent appListIntent = new Intent(SettingsActivity.this.mAppContext,
                    InstalledApplistActivity.class);
            startActivity(appListIntent);
        }
    };

    // On/Off Switch setting change listener
    private final CompoundButton.OnCheckedChangeListener settingSwitchListener = new CompoundButton.OnCheckedChangeListener() {
        // Runs on user toggles and on setChecked calls from initSetupSwitch. CompoundButton calls
        // it only when the checked state actually changes.
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            Logger.info(CLASS_NAME, "mSettingSwitchListner onCheckedChanged " + isChecked);
            // Stores the new value before sending the SettingsState action, so code reacting to
            // SETT_ON or SETT_OFF reads the updated setting.
            NotificationUtils.saveMainSettingStatus(mAppContext, isChecked);
            if (isChecked) {
                mDeviceSubtitle.setText(SettingsActivity.this.mAppContext.getResources()
                        .getString(R.string.device_name_subtitle_on));
                SettingsState.getInstance().onAction(SettingsState.SettingsAction.SETT_ON);
            } else {
                mDeviceSubtitle.setText(SettingsActivity.this.mAppContext.getResources()
                        .getString(R.string.device_name_subtitle_off));
                SettingsState.getInstance().onAction(SettingsState.SettingsAction.SETT_OFF);
            }

            //Update the UI according to the selected switch button
            mPrivacyLevelTitle.setEnabled(isChecked);
            mPrivacyLevelSubtitle.setEnabled(isChecked);
            mPairedDeviceTitle.setEnabled(isChecked);
            mPairedDeviceSubtitle.setEnabled(isChecked);
            // The privacy row becomes unclickable but not disabled, while the application row is
            // made both unclickable and disabled.
            mLayoutPrivacyLevel.setClickable(isChecked);
            mLayoutApplicationSelection.setClickable(isChecked);
            mLayoutApplicationSelection.setEnabled(isChecked);
            // Only two alphas are used: 1 when on and 0.5 when off. The application title copies
            // whichever was chosen.
            if (isChecked) {
                mPrivacyLevelTitle.setAlpha(1f);
            } else {
                mPrivacyLevelTitle.setAlpha(0.5f);
            }

            mApplicationSelectionTitle.setAlpha(mPrivacyLevelTitle.getAlpha());

            // Whether the timer starts depends on NotificationState as read after the
            // SettingsState action above, not on isChecked directly.
            boolean setupStatus = (NotificationState.NotificationStatus.ON == NotificationState.getInstance().getState());
            Logger.verbose(CLASS_NAME, "mSettingSwitchListner setupStatus:" + setupStatus);
            if (handler != null) {
                if (setupStatus) {
                    // Sending device ON status every 5 secs
                    handler.postDelayed(statusTimerRunnable, 0);
                } else {
                    handler.removeCallbacks(statusTimerRunnable);
                }
            }
        }
    };

    // Dialog listener, OK
    private final DialogInterface.OnClickListener dismissListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
        }
    };

    // Dialog listener, OK, Exit Application
    private final DialogInterface.OnClickListener exitListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
            SettingsActivity.this.setResult(321);
            SettingsActivity.this.finish();
        }
    };

    // Dialog listener, No operation Cancel
    private final DialogInterface.OnClickListener noOpListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
        }
    };

    // Timer Handler, Send device status to the paired device
    private final Runnable statusTimerRunnable = new Runnable() {
        @Override
        public void run() {
            Logger.verbose(CLASS_NAME, "mCbTimerHandler called");
            NotificationSender.updateDeviceStatus(mAppContext);
            if (handler != null) {
                // The handler null check lets onDestroy end the chain even for a run that is
                // already executing.
                handler.postDelayed(this, 5000L);
            }
        }
    };

    /**
     * Registered with LocalBroadcastManager in onCreate and unregistered in onDestroy. It
     * therefore stays registered while the activity is stopped, and isActive blocks view updates
     * during that time.
     */
    private final BroadcastReceiver deviceConnectionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String strAction = intent.getAction();
            if (strAction.equals("com.draratro.dtv.notification.intent.action.DEVICECONNECTION")) {
                Logger.verbose(CLASS_NAME, "mDeviceConnectionReceiver isActive: " + isActive);
                if (isActive) {
                    updatePairedDeviceInfo();
                }
            }
        }
    };

    /**
     * A null receiver returns without action. Because onStop clears the field after this call,
     * each registration is unregistered once. The platform throws IllegalArgumentException for a
     * receiver that is not registered.
     */
    private void unregisterReceiverSafely(BroadcastReceiver receiver) {
        Logger.info(CLASS_NAME, "unRegisterReceiver ");
        if (receiver == null) {
            return;
        }
        this.unregisterReceiver(receiver);
    }

    /**
     * Registers with a broadcaster permission, so only senders holding the permission named in the
     * call are delivered. The null scheduler means onReceive runs on the main thread.
     */
    private void registerReceiverIfValid(BroadcastReceiver receiver, IntentFilter intentFilter) {
        Logger.info(CLASS_NAME, "registerReceiver");
        if (receiver == null || intentFilter == null) {
            return;
        }
        this.registerReceiver(receiver, intentFilter, "permission.ALLOW_BROADCAST", null);
    }

    // Permission request dialog
    private void showPermissionDialog(String message, DialogInterface.OnClickListener okListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton("OK", okListener)
                .setTitle("Permission")
                .create()
                .show();
    }

    /**
     * Shows a single-button error dialog tagged with its title. When setupFlag is true, the
     * button's listener opens the accessibility setup wizard and finishes this activity. When
     * false, the button only closes the dialog.
     */
    private void showErrorDialog(String errMsg, boolean setupFlag) {
        String title = getString(R.string.alert_Error);
        AlertDialogFragment alertDialogFragment =
                new AlertDialogFragment(this,
                        title,
                        errMsg,
                        getString(R.string.button_ok),
                        null,
                        null,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (setupFlag) {
                                    Intent intent = new Intent(mAppContext, SetupWizardAccessibilityService.class);
                                    startActivity(intent);
                                    SettingsActivity.this.finish();
                                }
                            }
                        }, null);

        alertDialogFragment.show(getFragmentManager(), title);
    }

    /**
     * Turns the stored status code into one combined message. Codes 100, 101 and 102 give the
     * accessibility, notification or Wi-Fi message alone. Code 103 gives accessibility then Wi-Fi,
     * 104 gives Wi-Fi, accessibility and notification, 106 gives notification and Wi-Fi, and 107
     * gives notification and accessibility. Code 105 gives the plain disconnected message. Any
     * other code shows nothing.
     */
    private void showPairedDeviceError(boolean isSetup) {
        String errMsg = "";
        // The same format argument is passed twice because the string resource takes two
        // placeholders.
        String accErrMsg = String.format(getString(R.string.error_paired_device_disconnected_acc_setting_off),
                "Notify BRAVIA", "Notify BRAVIA");
        String wifiErrMsg = getString(R.string.error_paired_device_disconnected_wifi_setting_off);
        String notiErrMsg = getString(R.string.error_paired_device_disconnected_noti_setting_off);
        // Checking case by case, revisitSetup stays true exactly for the codes whose message
        // includes the accessibility text: 100, 103, 104 and 107.
        boolean revisitSetup = true;

        int errorCode = NotificationUtils.getPairedDeviceStatus(mAppContext);
        Logger.info(CLASS_NAME, "mLayoutPairedDeviceClickListner :" + errorCode);
        switch (errorCode) {
            case 100:
                errMsg += accErrMsg;
                break;
            case 101:
                errMsg = getString(R.string.error_paired_device_disconnected_noti_setting_off);
                revisitSetup = false;
                break;
            case 102:
                errMsg = getString(R.string.error_paired_device_disconnected_wifi_setting_off);
                revisitSetup = false;
                break;
            case 103:
                errMsg += accErrMsg;
                errMsg += "\n";
                errMsg += wifiErrMsg;
                break;
            case 104:
                errMsg += wifiErrMsg;
                errMsg += "\n";
                errMsg += accErrMsg;
                errMsg += "\n";
                errMsg += notiErrMsg;
                break;
            case 105:
                // onCreate passes false, so a 105 status stays silent at launch. The row click and
                // the test message pass true and show it.
                if (isSetup) {
                    errMsg = getString(R.string.error_paired_device_disconnected);
                    revisitSetup = false;
                } else {
                    return;
                }
                break;
            case 106:
                errMsg += notiErrMsg;
                errMsg += "\n";
                errMsg += wifiErrMsg;
                revisitSetup = false;
                break;
            case 107:
                errMsg += notiErrMsg;
                errMsg += "\n";
                errMsg += accErrMsg;
                break;
            default:
                return;
        }

        showErrorDialog(errMsg, revisitSetup);
    }

    /**
     * Looks for NLService by class name among running services and asks NotificationUtils to
     * enable the listener when it is absent. On newer platforms getRunningServices lists only the
     * caller's own services, which is enough for this match.
     */
    private void checkNotifyServiceRunning() {
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningServiceInfo> runningServices = manager.getRunningServices(Integer.MAX_VALUE);
        boolean isServiceFound = false;
        for (ActivityManager.RunningServiceInfo service : runningServices) {

            // The loop does not break on a match; it only sets the flag, so later entries are
            // still scanned without changing the result.
            if (NLService.class.getName().equals(service.service.getClassName())) {
                isServiceFound = true;
            }
        }
        if (!isServiceFound) {
            NotificationUtils.enableNotificationListener(this);
        }


    }

    /**
     * Does nothing below Android M, where permissions are granted at install. Otherwise it
     * collects the permissions not yet granted. If any are missing and the stored phone package is
     * reported as checked, it requests the whole input array. For example, with READ_CALL_LOG
     * granted and READ_CONTACTS missing, both are requested.
     */
    private void requestPermissionsIfNeeded(String[] permissions, int requestCode) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            List<String> permissionsToRequest = new ArrayList<String>();
            for (String permission : permissions) {
                if (!hasPermission(permission)) {
                    permissionsToRequest.add(permission);
                }
            }
            if (!permissionsToRequest.isEmpty()) {

                // The package name comes from default shared preferences under
                // "phone_package_name" and is null when that key has never been written.
                boolean checkValue = DataBaseWrapper.isApplicationChecked(
                        PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
                                .getString("phone_package_name", null));
                if (checkValue) {
                    requestPermissions(permissions, requestCode);
                }
            }
        }
    }

    private boolean hasPermission(String permission) {
        return ActivityCompat.checkSelfPermission(SettingsActivity.this, permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Looks up every view before initSetupSwitch runs, because the switch listener it can trigger
     * writes to these fields.
     */
    private void initViews() {
        mPrivacyLevelTitle = ((TextView) findViewById(R.id.privacy_level_title));
        mPrivacyLevelSubtitle = ((TextView) findViewById(R.id.privacy_level_subtitle));
        mLayoutPrivacyLevel = ((RelativeLayout) findViewById(R.id.privacy_level_layout));
        RelativeLayout layoutPairedDevice = ((RelativeLayout) findViewById(R.id.paired_tv_device_layout));
        mDeviceSubtitle = ((TextView) findViewById(R.id.device_subtitle));
        mPairedDeviceTitle = ((TextView) findViewById(R.id.paired_tv_device_title));
        mPairedDeviceSubtitle = ((TextView) findViewById(R.id.paired_tv_device_subtitle));
        mLayoutApplicationSelection = ((RelativeLayout) findViewById(R.id.application_selection_layout));
        mApplicationSelectionTitle = ((TextView) findViewById(R.id.application_selection_title));


        // Must run before saveFirstSetupCompleted below, because it reads the first-setup flag to
        // decide whether to turn the switch on by default.
        initSetupSwitch();

        //Click listener for Settings Layout privacy level
        mLayoutPrivacyLevel.setOnClickListener(privacyLevelClickListener);

        //Click listener for Settings Layout paired tv device
        layoutPairedDevice.setOnClickListener(pairedDeviceClickListener);

        //Click listener for Settings Layout Installed Application
        mLayoutApplicationSelection.setOnClickListener(applicationSelectionClickListener);

        String deviceName = NotificationUtils.getStoredDeviceName(mAppContext);
        ((TextView) findViewById(R.id.device_title)).setText(deviceName);

        //Set current privacy level subtitle
        int currentLevel = NotificationUtils.getPrivacyLevel(mAppContext);
        String[] privacyLevelsDesc = mAppContext.getResources().getStringArray(R.array.privacyLevelsDesc);
        // The stored level indexes the description array directly, so it must lie within that
        // array's bounds.
        mPrivacyLevelSubtitle.setText(privacyLevelsDesc[currentLevel]);

        // Marks first setup as completed, so the default switch-on in initSetupSwitch applies only
        // on the first launch of this screen.
        NotificationUtils.saveFirstSetupCompleted(mAppContext, true);
    }

    /**
     * The listener is attached before any setChecked call, so a programmatic change also saves the
     * setting, updates SettingsState and restyles the rows.
     */
    private void initSetupSwitch() {
        Switch switchSetup = (Switch) findViewById(R.id.setup_switch);

        Logger.verbose(CLASS_NAME, "InitializeUIComponent ");
        switchSetup.setOnCheckedChangeListener(settingSwitchListener);
        // On first launch with the setting off, the switch is forced on and the setting is saved
        // as true. On later launches the stored value is used as is.
        if (!NotificationUtils.isFirstSetupCompleted(mAppContext)) {
            if (!NotificationUtils.getMainSettingStatus(mAppContext)) {
                switchSetup.setChecked(true);
                NotificationUtils.saveMainSettingStatus(mAppContext, true);
            }
        }

        // Both branches write back the value just read and send the matching action. This keeps
        // SettingsState in step with storage even when the listener never fired.
        if (NotificationUtils.getMainSettingStatus(mAppContext)) {
            NotificationUtils.saveMainSettingStatus(mAppContext, true);
            SettingsState.getInstance().onAction(SettingsState.SettingsAction.SETT_ON);
        } else {
            NotificationUtils.saveMainSettingStatus(mAppContext, false);
            SettingsState.getInstance().onAction(SettingsState.SettingsAction.SETT_OFF);
        }
        // Update the switch
        switchSetup.setChecked(NotificationUtils.getMainSettingStatus(mAppContext));
    }

    /**
     * Shows the last dialled device's name and its connection text, dimming both to 0.5 when the
     * status is 0 and showing them at full alpha otherwise. Nothing changes when no device is
     * stored or the activity is inactive.
     */
    private void updatePairedDeviceInfo() {
        //Check and set the Paired device subtitle
        DeviceInfo device = DataBaseWrapper.getPreviousDialDevice();
        if (device != null && isActive) {
            Logger.info(CLASS_NAME, "Device Name:" + device.getName());
            if (mPairedDeviceTitle != null && device.getName() != null) {
                mPairedDeviceTitle.setText(device.getName());
            }
            int connectedStatus = DataBaseWrapper.getConnectedState(device.getUuid());
            String[] statusTexts = mAppContext.getResources().getStringArray(R.array.paired_devices_status);
            // The connected state indexes the paired_devices_status array directly, so every state
            // value returned must be a valid index. Only the title, not this subtitle, is
            // null-checked.
            mPairedDeviceSubtitle.setText(statusTexts[connectedStatus]);

            float alpha;
            if (connectedStatus == 0) {
                alpha = 0.5f;
                if (mPairedDeviceTitle == null) {
                    Log.w(CLASS_NAME, "Couldn't find pared device");
                } else {
                    mPairedDeviceTitle.setAlpha(alpha);
                }
            } else {
                alpha = 1.0f;
                if (mPairedDeviceTitle != null) {
                    mPairedDeviceTitle.setAlpha(alpha);
                }
            }
            mPairedDeviceSubtitle.setAlpha(alpha);
        } else {
            Logger.info(CLASS_NAME, "There is no connected device found");
        }
    }

    private void sendTestMessage() {
        Logger.info(CLASS_NAME, "sendTestMessage:");
        DeviceInfo info = DataBaseWrapper.getPreviousDialDevice();
        int connectedStatus = DataBaseWrapper.getConnectedState(info == null ? null : info.getUuid());
        // A status of 0 means the paired device is disconnected, or that none is paired. The error
        // is shown with isSetup true, so code 105 is reported too.
        if (connectedStatus == 0) {
            //Paired device disconnected
            showPairedDeviceError(true);
            return;
        }

        // Builds the test payload from the stored privacy level. Level 0 sends an empty message,
        // and level 1 includes the test message text. Any other level leaves the JSON object
        // empty, and it is still sent.
        int privacyLevel = NotificationUtils.getPrivacyLevel(this.mAppContext.getApplicationContext());
        String deviceName = NotificationUtils.getStoredDeviceName(this.mAppContext.getApplicationContext());
        String deviceId = NotificationUtils.getUuid(this);
        JSONObject testObject = new JSONObject();
        try {
            switch (privacyLevel) {
                case 0:
                    testObject.put("NOTIFY_DEVICE_NAME", deviceName);
                    testObject.put("NOTIFY_APPLICATION_NAME", getString(R.string.test_app_name));
                    testObject.put("NOTIFY_PRIVACY_LEVEL", "Basic");
                    testObject.put("NOTIFY_MESSAGE_FROM", "");
                    testObject.put("NOTIFY_MESSAGE", "");
                    testObject.put("NOTIFY_APLLICATION_TYPE", "NOTIFY_APP_OTHER");
                    testObject.put("NOTIFY_MOBILE_UUID", deviceId);

                    break;
                case 1:
                    testObject.put("NOTIFY_DEVICE_NAME", deviceName);
                    testObject.put("NOTIFY_APPLICATION_NAME", getString(R.string.test_app_name));
                    testObject.put("NOTIFY_PRIVACY_LEVEL", "Advanced");
                    testObject.put("NOTIFY_MESSAGE_FROM", "");
                    testObject.put("NOTIFY_MESSAGE", getString(R.string.test_app_message));
                    testObject.put("NOTIFY_APLLICATION_TYPE", "NOTIFY_APP_OTHER");
                    testObject.put("NOTIFY_MOBILE_UUID", deviceId);
                    break;
            }
        } catch (JSONException e) {
            Logger.error(CLASS_NAME, "Error Occurred while building JSON");
        }
        // The JSON text is converted by NotificationUtils and handed to NotificationState as an
        // EV_NOTIFY_OTHER event rather than being sent directly.
        String notifyTestData = NotificationUtils.convertToLatin1(testObject.toString());
        NotificationState.getInstance().onEvent(NotificationState.NotificationEvent.EV_NOTIFY_OTHER, notifyTestData);
    }

    /**
     * The dialog is not cancelable, so only its two buttons close it and the back key does nothing
     * while it is open.
     */
    private void showRenameDialog() {
        mDialog = createRenameDialog();
        mDialog.setCancelable(false);
        mDialog.show();
    }

    /**
     * Uses LocalBroadcastManager, so only broadcasts sent inside this app through that manager
     * reach the receiver.
     */
    private void registerDeviceConnectionReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.draratro.dtv.notification.intent.action.DEVICECONNECTION");
        LocalBroadcastManager.getInstance(this).registerReceiver(deviceConnectionReceiver, filter);
    }

    /**
     * Listens for Wi-Fi network state, Wi-Fi on/off and connectivity changes. The instance is kept
     * in the field so onStop can unregister it.
     */
    private void registerWifiStateReceiver() {
        wifiStateReceiver = new WifiStateReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        intentFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        registerReceiverIfValid(wifiStateReceiver, intentFilter);
    }

    /**
     * Captures the stored name once as deviceName, and the OK handler compares the trimmed input
     * against it. The length filter caps typing at 25 characters, and the OK handler checks the
     * same limit.
     */
    public AlertDialog createRenameDialog() {
        final String deviceName = NotificationUtils.getStoredDeviceName(mAppContext);
        AlertDialog.Builder builder = new AlertDialog.Builder(this).setTitle(R.string.rename_phone);

        final EditText nameInput = new EditText(SettingsActivity.this);
        nameInput.setText(NotificationUtils.getStoredDeviceName(mAppContext));
        nameInput.setSingleLine(true);
        nameInput.setBackgroundResource(android.R.color.transparent);
        nameInput.setFilters(new InputFilter[]{new InputFilter.LengthFilter(25)});
        // Attached after setText, so filling in the initial name does not call the watcher before
        // showRenameDialog has assigned mDialog.
        nameInput.addTextChangedListener(nameTextWatcher);

        builder.setView(nameInput);
        builder.setPositiveButton(R.string.rename_text,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        Editable editable = nameInput.getEditableText();
                        if (editable == null) {
                            Logger.verbose(CLASS_NAME, "nameInput.getEditableText() returning null");
                        } else {
                            // Compares the trimmed input with the captured name. For example, with
                            // "Phone" stored and "  Phone  " entered, the trimmed text matches and
                            // "Phone" is saved again. An empty result restores the old name and
                            // shows a toast.
                            String enteredTxt = editable.toString().trim();
                            if (!deviceName.equals(enteredTxt)) {
                                if (enteredTxt.isEmpty()) {
                                    nameInput.setText(deviceName);
                                    NotificationUtils.saveDeviceName(mAppContext, deviceName);
                                    Toast.makeText(mAppContext, getString(R.string.screen_welcome_device_name_empty_error), Toast.LENGTH_LONG).show();
                                } else if (enteredTxt.length() > 25) {
                                    nameInput.setText(deviceName);
                                    NotificationUtils.saveDeviceName(mAppContext, deviceName);
                                    Toast.makeText(mAppContext, getString(R.string.screen_welcome_device_name_max_error), Toast.LENGTH_LONG).show();
                                } else {
                                    // A changed, valid name is saved and then read back from
                                    // storage for the title, so the view shows what was actually
                                    // stored.
                                    NotificationUtils.saveDeviceName(mAppContext, enteredTxt);
                                    TextView deviceNameInfo = (TextView) findViewById(R.id.device_title);
                                    deviceNameInfo.setText(NotificationUtils.getStoredDeviceName(mAppContext));
                                }
                            } else {
                                NotificationUtils.saveDeviceName(mAppContext, enteredTxt);
                                TextView deviceNameInfo = (TextView) findViewById(R.id.device_title);
                                deviceNameInfo.setText(NotificationUtils.getStoredDeviceName(mAppContext));
                            }
                        }
                    }
                }
        );
        builder.setNegativeButton(R.string.cancel_text,
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                }
        );
        // Places the cursor after the prefilled name so typing appends to it.
        nameInput.setSelection(nameInput.getText().length());
        return builder.create();
    }

    /**
     * Enables the rename button only when the text has a non-whitespace character. For example, "
     * " trims to length 0 and disables it.
     */
    private final TextWatcher nameTextWatcher = new TextWatcher() {

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            String nameValue = s.toString();
            Logger.verbose(CLASS_NAME, "onEditorLitener nameValue: " + nameValue);
            if (nameValue.trim().length() == 0) {
                // AlertDialog.getButton returns null until the dialog has been shown. The watcher
                // only reacts to edits made after showRenameDialog has shown the dialog.
                mDialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
            } else {
                mDialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
            }
        }
    };

    /**
     * Does not call super, so back never closes the screen directly. It opens a confirmation where
     * OK runs exitListener and Cancel does nothing.
     */
    @Override
    public void onBackPressed() {
        Logger.info(CLASS_NAME, "onBackPressed");
        AlertDialogFragment alertDialogFragment =
                new AlertDialogFragment(this,
                        getString(R.string.alert_title_alert),
                        getString(R.string.alert_box_message),
                        getString(R.string.button_ok),
                        getString(R.string.button_cancel), null, exitListener, noOpListener);
        alertDialogFragment.show(getFragmentManager(), getString(R.string.alert_title_alert));
    }

    /**
     * The context must be set before initViews, and the handler is created only after it. The
     * disconnected-status check passes false so code 105 stays silent.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        this.mAppContext = getApplicationContext();

        initViews();
        // Sets the same result code that exitListener sets, so the caller receives 321 however
        // this activity finishes.
        this.setResult(321);
        registerDeviceConnectionReceiver();
        handler = new Handler();
        showPairedDeviceError(false);
        // The notification service check runs only when settings are ON, accessibility is OFF and
        // notification listener access is already enabled.
        if ((SettingsState.getInstance().getState() == SettingsState.SettingsStatus.ON) &&
                (NotificationState.getAccessibilityState().getState() ==
                        AccessibilityState.AccessibilityStatus.OFF) && NotificationUtils.isNotificationListenerEnabled(this)) {
            checkNotifyServiceRunning();
        }
        // Below Android P, a phone state permission prompt is shown at launch when
        // READ_PHONE_STATE is missing. Request code 200 is used, though the result handler ignores
        // request codes.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            if (!hasPermission(Manifest.permission.READ_PHONE_STATE)) {
                // Request the READ_PHONE_STATE permissions
                showPermissionDialog(getString(R.string.permission_message_call), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        requestPermissionsIfNeeded(new String[]{Manifest.permission.READ_PHONE_STATE}, 200);
                    }
                });
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.activity_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Removes the timer and clears the handler after unregistering the local receiver. The Wi-Fi
     * receiver was already removed in onStop.
     */
    @Override
    protected void onDestroy() {
        Logger.verbose(CLASS_NAME, "onDestroy called");

        LocalBroadcastManager.getInstance(this).unregisterReceiver(deviceConnectionReceiver);

        if (handler != null) {
            handler.removeCallbacks(statusTimerRunnable);
        }
        // A null handler stops statusTimerRunnable from reposting and the switch listener from
        // starting the timer after destruction.
        handler = null;
        super.onDestroy();
    }

    /**
     * Each handled item returns true. Unknown items fall through to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case R.id.action_setup: {
                Logger.verbose(CLASS_NAME, "Launching Settings");
                // The re-setup flag is saved before the wizard starts. The clear-task flags then
                // remove this activity's task, and finish ends this instance.
                NotificationUtils.saveResetupInProgress(mAppContext, true);
                Intent setupActivity = new Intent(mAppContext, SetupWizardWelcomeScreen.class);
                setupActivity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(setupActivity);
                finish();
                return true;
            }
            case R.id.action_help: {
                Logger.info("OptionsMenu", "MENU_HELP");
                // The app version name fills the placeholder in the help title, and the same title
                // is used as the fragment tag.
                String appVersion = NotificationUtils.getAppVersionName(mAppContext);
                String title = String.format(getString(R.string.help_title_text), appVersion);
                AlertDialogFragment alertDialogFragment =
                        new AlertDialogFragment(this,
                                title,
                                getString(R.string.help_alert_text),
                                getString(R.string.button_ok),
                                null, null, dismissListener, null);
                alertDialogFragment.show(getFragmentManager(), title);
                return true;
            }
            case R.id.action_rename: {
                Logger.info("OptionsMenu", "MENU_RENAME");
                showRenameDialog();
                return true;
            }
            case R.id.action_send_test_message: {
                sendTestMessage();
                return true;
            }

            case R.id.action_legal: {
                Logger.info("OptionsMenu", "MENU_legal");
                Intent legalActivity = new Intent(mAppContext, LegalInfoActivity.class);
                startActivity(legalActivity);
                return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Stops the status timer whenever the screen leaves the foreground. onResume decides again
     * whether to restart it.
     */
    @Override
    protected void onPause() {
        Logger.verbose(CLASS_NAME, "onPause called");
        if (handler != null) {
            handler.removeCallbacks(statusTimerRunnable);
        }
        super.onPause();
    }

    /**
     * Handles each permission in the result in turn, ignoring the request code. A granted call-log
     * or phone-state permission sends a local broadcast, and a denial shows a toast. For example,
     * a denial with rationale no longer shown gives " Permission Denied permanently".
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int... grantResults) {
        for (int i = 0; i < grantResults.length; i++) {
            if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                if (permissions[i].equals(Manifest.permission.READ_CALL_LOG) || permissions[i].equals(Manifest.permission.READ_PHONE_STATE)) {
                    // Notify the phone state listener
                    Intent phoneStateChange = new Intent("custom_action_phonestate_listener");
                    LocalBroadcastManager.getInstance(this).sendBroadcast(phoneStateChange);
                }
            } else {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    String text = " Permission Denied";
                    if (!shouldShowRequestPermissionRationale(permissions[i])) {
                        text += " permanently";
                    }
                    Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    /**
     * Runs after onStart, so isActive is already true when updatePairedDeviceInfo is called at the
     * end.
     */
    @Override
    protected void onResume() {
        super.onResume();

        Logger.verbose(CLASS_NAME, "onResume called");

        // Reads NotificationState on every resume, so the timer restarts only while the status is
        // ON.
        boolean setupStatus = (NotificationState.NotificationStatus.ON == NotificationState.getInstance().getState());
        Logger.verbose(CLASS_NAME, "mCbTimerHandler setupStatus:" + setupStatus);
        if (handler != null) {
            if (setupStatus) {
                // Sending device ON status every 5 secs
                handler.postDelayed(statusTimerRunnable, 0);
            } else {
                handler.removeCallbacks(statusTimerRunnable);
            }
        }
        updatePairedDeviceInfo();
    }

    /**
     * The Wi-Fi receiver is registered before isActive becomes true.
     */
    @Override
    protected void onStart() {
        super.onStart();
        Logger.verbose(CLASS_NAME, "onStart");

        // The wifi receiver is registered only while accessibility is OFF. onStop unregisters it
        // whenever it was registered here, whatever the state is by then.
        boolean accessibilityStatus = (AccessibilityState.AccessibilityStatus.ON == NotificationState.getAccessibilityState().getState());

        Logger.verbose(CLASS_NAME, "onStart accessibilityStatus: " + accessibilityStatus);
        if (!accessibilityStatus) {
            // Register Wifi state change receiver
            registerWifiStateReceiver();
        }
        isActive = true;
    }

    /**
     * Clears isActive first, so connection broadcasts arriving from here on no longer touch the
     * views.
     */
    @Override
    protected void onStop() {
        Logger.verbose(CLASS_NAME, "onStop");
        isActive = false;
        if (wifiStateReceiver != null) {
            unregisterReceiverSafely(wifiStateReceiver);
            wifiStateReceiver = null;
        }
        if (handler != null) {
            handler.removeCallbacks(statusTimerRunnable);
        }
        super.onStop();
    }

    /**
     * An inner class so it can reach mAppContext. Any of the three registered actions triggers a
     * Wi-Fi status update through NotificationUtils.
     */
    private class WifiStateReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Logger.info("LocalWifiStateReceiver", " onReceive");
            String action = intent.getAction();
            if (action.equals(WifiManager.NETWORK_STATE_CHANGED_ACTION) || action.equals(WifiManager.WIFI_STATE_CHANGED_ACTION) || action.equals(ConnectivityManager.CONNECTIVITY_ACTION))
                NotificationUtils.updateWifiStatus(mAppContext);
        }
    }


}
