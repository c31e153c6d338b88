package com.draratro.sid.notifybravia.state;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.content.LocalBroadcastManager;

import com.draratro.sid.notifybravia.model.CConnector;
import com.draratro.sid.notifybravia.model.DiscoveryListener;
import com.draratro.sid.notifybravia.storage.DataBaseWrapper;
import com.draratro.sid.notifybravia.util.Logger;
import com.draratro.sid.notifybravia.util.NotificationSender;
import com.draratro.sid.notifybravia.util.NotificationUtils;

/**
 * Notification state. On each change, Notification will trigger.
 *
 */
public final class NotificationState {

    /**
     * The Enum notification status.
     *
     */
    public static enum NotificationStatus {
        OFF,
        ON
    }

    // Common objects.
    private static Context context;
    private static DiscoveryListener notifier;
    private static NotificationState mInstance;

    // State objects.
    private static WifiState wifiState;
    private static AccessibilityState accessibilityState;
    private static SettingsState settingsState;

    // Self state.
    private boolean callOffHook = false;
    private NotificationStatus state;

    /**
     * Called only from initialize. Fills the static context, notifier and state-holder fields that
     * every other method reads, so those stay null until the first getInstance.
     */
    private NotificationState(Context appContext) {
        // Setting common objects.
        context = appContext;
        notifier = CConnector.getProtocolInstance();

        // Setting state objects.
        wifiState = WifiState.getInstance();
        accessibilityState = AccessibilityState.getInstance();
        settingsState = SettingsState.getInstance();

        // State of Notification by default.
        state = NotificationStatus.OFF;
    }

    /**
     * get AccessibilityState instance.
     *
     * @return {@link AccessibilityState}
     */
    public static synchronized AccessibilityState getAccessibilityState() {
        // Returns null until NotificationState.getInstance has run once, because the field is set
        // only in the constructor.
        return accessibilityState;
    }

    /**
     * broadcast device connection change from state transition of Notification.
     */
    private void broadcastConnectionChange() {
        //update the connection Device state,
        if (NotificationStatus.ON == state) {
            // ON: NotificationSender probes the previously used device on a background thread and
            // broadcasts afterwards. OFF: connection status is set to 0 and DEVICECONNECTION is
            // broadcast at once.
            NotificationSender.updateDeviceStatus(context);
        } else {
            // if notification is off then update the dial device list and update UI
            DataBaseWrapper.updateDeviceConnectionStatus(0);

            Intent i = new Intent();
            i.setAction("com.draratro.dtv.notification.intent.action.DEVICECONNECTION");

            LocalBroadcastManager.getInstance(context).sendBroadcast(i);
        }
    }

    /**
     The update the current state based on the Accesasibility and Wi-Fi Status (Notification state changes).
     WifiState, AccessState and SettingsState state use this function to update the state.
     */
    private void updateState() {
        Logger.verbose("NotificationState", "onEventHandler event Start" + " mNotState: " + state);

        switch (state) {
            case ON:
            case OFF:
                // The previous state is not used. ON needs Wi-Fi CONNECTED (merely ON is not
                // enough), accessibility ON and settings ON together. For example, Wi-Fi ON but
                // not connected, with both others ON, gives OFF.
                state =
                    (wifiState.getState() == WifiState.WifiStatus.CONNECTED &&
                        accessibilityState.getState() == AccessibilityState.AccessibilityStatus.ON &&
                        settingsState.getState() == SettingsState.SettingsStatus.ON)
                        ? NotificationStatus.ON : NotificationStatus.OFF;
                break;
        }

        Logger.verbose("NotificationState", "onEventHandler event End" + " mNotState: " + state);
    }

    /**
     * The get Notification State instance.
     *
     * @return {@link NotificationState}
     */
    public static NotificationState getInstance() {
        // The unsynchronized check is repeated inside initialize. NotificationSender.setContext
        // must have run first, since its context is captured here for the rest of the process.
        if(mInstance == null) {
            initialize(NotificationSender.getContext());
        }

        return mInstance;
    }

    /**
     * Initialise the State object.
     *
     * @param context the context of the application.
     * @return the NotificationState.
     */
    private static synchronized NotificationState initialize(Context context) {
        if (mInstance == null) {
            // mInstance is assigned before the initial syncs because each onAction there calls
            // getInstance back; with it still null, that would re-enter initialize and recurse.
            mInstance = new NotificationState(context);
            // Each step sends EV_ACCS_WIFI_SET, so status and broadcast are recomputed after every
            // step; only the final step sees all three inputs.
            setWifiInitialState();
            setSettingsInitialState();
            setAccessibilityInitialState();
        }

        return mInstance;
    }

    /**
     * set WifiState initially based on Wi-Fi current State and Wi-Fi network connectivity.
     */
    private static void setWifiInitialState() {
        boolean isWifiEnable = NotificationUtils.isWifiEnabled(context);
        Logger.info("NotificationState", " setWifiInitialState isWifiEnable "
                + isWifiEnable);

        if(isWifiEnable) {
            WifiState.getInstance().onAction(WifiState.WifiAction.WIFI_ON);

            ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo wifiNetInfo = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

            // A null NetworkInfo leaves Wi-Fi at ON, not CONNECTED, so notification stays OFF
            // until a later connect action.
            if (wifiNetInfo != null) {
                if (wifiNetInfo.isConnected()) {
                    Logger.info("NotificationState", " setWifiInitialState isWifiEnable WIFI_CONNECT");
                    WifiState.getInstance().onAction(WifiState.WifiAction.WIFI_CONNECT);
                    Logger.info("NotificationState", " Wifi Connected ");
                }
                else {
                    Logger.info("NotificationState"," setWifiInitialState isWifiEnable WIFI_ON Disconnected");
                    WifiState.getInstance().onAction(WifiState.WifiAction.WIFI_DISCONNECT);
                }
            } else {
                Logger.verbose("NotificationState", " wifiNetInfo returning Null");
            }
        } else {
            Logger.info("NotificationState", " setWifiInitialState isWifiEnable WIFI_OFF");
            WifiState.getInstance().onAction(WifiState.WifiAction.WIFI_OFF);
        }
    }

    /**
     * set SettingsState initially based on Notification settings
     */
    private static void setSettingsInitialState() {
        boolean settingFlag = NotificationUtils.getMainSettingStatus(context);
        Logger.verbose("NotificationState", "setSettingsInitialState settingFlag: " + settingFlag);
        if (settingFlag) {
            SettingsState.getInstance().onAction(SettingsState.SettingsAction.SETT_ON);
        } else {
            SettingsState.getInstance().onAction(SettingsState.SettingsAction.SETT_OFF);
        }
    }

    /**
     * set AccessibilityState initially based on device accessibility current State.
     */
    private static void setAccessibilityInitialState() {
        boolean settingFlag = NotificationUtils.isAccessibilityEnabled(context);
        Logger.verbose("NotificationState", "setAccessibilityInitialState settingFlag: " + settingFlag);
        if (settingFlag) {
            AccessibilityState.getInstance().onAction(AccessibilityState.AccessibilityAction.ACC_ON);
        } else {
            AccessibilityState.getInstance().onAction(AccessibilityState.AccessibilityAction.ACC_OFF);
        }
    }

    /**
     * The Enum of Notification event.
     *
     */
    public static enum NotificationEvent {
        EV_ACCS_WIFI_SET,

        EV_NOTIFY_CALL,

        EV_NOTIFY_CALL_OFF_HOOK,
        EV_NOTIFY_CALL_RINGING,
        EV_NOTIFY_CALL_IDLE,

        EV_NOTIFY_OTHER,

        EV_TV_STATE
    }

    /**
     * message is only forwarded for EV_NOTIFY_CALL and EV_NOTIFY_OTHER; other events pass null.
     * EV_NOTIFY_CALL_RINGING has no case and is ignored.
     */
    public void onEvent(NotificationEvent event, String message) {
        Logger.verbose("NotificationState","onEventHandler event: " + event + " mOffHook: " + callOffHook + " mNotState: " + state);
        Logger.verbose("NotificationState","onEventHandler gWifiState: " + WifiState.getInstance().getState() + " gAccessibilityState: " + accessibilityState.getState() + " mSettingState: " + settingsState.getState());

        switch (event) {

            case EV_ACCS_WIFI_SET:
                // State is recomputed first so the broadcast reflects the new status.
                updateState();
                broadcastConnectionChange();
                return;

            case EV_NOTIFY_CALL_OFF_HOOK:
                // While a call is off hook, EV_NOTIFY_CALL is swallowed until EV_NOTIFY_CALL_IDLE
                // clears the flag.
                callOffHook = true;
                return;

            case EV_NOTIFY_CALL_IDLE:
                callOffHook = false;
                return;

            case EV_NOTIFY_CALL:
                switch (state) {
                    case ON:
                        // Forwarded with code 1 only when notification is ON and no call is off
                        // hook; otherwise dropped.
                        if(!callOffHook) {
                            notifier.sendDataToRemoteDevice(message, 1);
                        }
                        return;
                }
                return;

            case EV_NOTIFY_OTHER:
                switch (state) {
                    case ON:
                        // Forwarded with code 3 whenever notification is ON, regardless of call
                        // state.
                        notifier.sendDataToRemoteDevice(message, 3);
                        return;
                }
                return;

            case EV_TV_STATE:
                // Rebroadcasts from the current status without recomputing it.
                broadcastConnectionChange();
                return;
        }
    }

    /**
     * Gets the state.
     *
     * @return the state
     */
    public NotificationStatus getState() {
        return state;
    }
}
