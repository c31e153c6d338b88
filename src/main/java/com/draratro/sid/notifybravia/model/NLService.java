/*
 * Forwards posted notifications and incoming phone calls as JSON payloads to the NotificationState
 * singleton, but only while the screen is off, the keyguard is locked or a daydream is running.
 * When the listener connects, it registers receivers for screen, daydream, Wi-Fi and package
 * changes and reports accessibility as on; onUnbind undoes these steps. A set of post times
 * filters out notifications already handled. That set is seeded from the notifications still
 * active and rebuilt on low memory or when it grows past 200 entries. A PhoneCallListener started
 * in onCreate, and restarted by a local broadcast, builds call payloads, and the static
 * callRinging flag lets only the first ringing callback of each call through.
 */
package com.draratro.sid.notifybravia.model;

import android.app.Notification;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.preference.PreferenceManager;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.draratro.sid.notifybravia.receiver.AppUpdateReceiver;
import com.draratro.sid.notifybravia.receiver.DayDreamReceiver;
import com.draratro.sid.notifybravia.receiver.ScreenOnOffReceiver;
import com.draratro.sid.notifybravia.receiver.WifiStateReceiver;
import com.draratro.sid.notifybravia.state.AccessibilityState;
import com.draratro.sid.notifybravia.state.DaydreamState;
import com.draratro.sid.notifybravia.state.NotificationState;
import com.draratro.sid.notifybravia.state.ScreenState;
import com.draratro.sid.notifybravia.storage.DataBaseWrapper;
import com.draratro.sid.notifybravia.ui.SettingsActivity;
import com.draratro.sid.notifybravia.util.Logger;
import com.draratro.sid.notifybravia.util.NotificationUtils;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Notification Listener Service class which listens for incoming notifications.
 */
public class NLService extends NotificationListenerService {

    private static final String LOG_TAG = NLService.class.getSimpleName();
    /**
     * Static, so one flag is shared by every PhoneCallListener and service instance; it is set by
     * the first RINGING callback and cleared only by IDLE.
     */
    private static boolean callRinging = false;
    private BroadcastReceiver screenReceiver;
    private BroadcastReceiver dreamReceiver;

    private WifiStateReceiver wifiReceiver;
    private BroadcastReceiver packageReceiver;
    /**
     * Holds the Notification.when values already handled; it stays null until onListenerConnected
     * first calls loadActiveNotifications.
     */
    private Set<Long> notificationIds;

    // Messaging apps whose message notifications are skipped when they lack actions or a tag
    private final List<String> messagingPackages = Arrays.asList(new String[]
                    {"com.whatsapp", "com.google.android.apps.fireball"});
    /**
     * Both the listener and the manager are kept in fields so stopPhoneListener can detach the
     * same listener object later.
     */
    private PhoneCallListener phoneStateListener;
    private TelephonyManager telephonyManager;
    /**
     * Local-broadcast hook that lets other code in the app force the phone listener to be rebuilt
     * and attached again.
     */
    private final BroadcastReceiver callReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The action is checked as well, so a broadcast with a null or different action is
            // ignored even though the filter already names it.
            if (intent != null && !TextUtils.isEmpty(intent.getAction())
                    && intent.getAction().equals("custom_action_phonestate_listener")) {
                startPhoneListener();
            }
        }
    };

    /**
     * Looks up the user-visible label of a package and returns null when the package is not
     * installed, so the JSON then carries a null application name.
     */
    private String getAppLabel(String pkg) {
        PackageManager pm = getPackageManager();
        ApplicationInfo app = null;
        try {
            app = pm.getApplicationInfo(pkg, 0);

        } catch (PackageManager.NameNotFoundException e) {
            Logger.error(LOG_TAG, "NameNotFoundException");
        }
        if (app != null) {
            pkg = (String) pm.getApplicationLabel(app);
        } else {
            pkg = null;
        }
        return pkg;

    }

    /**
     * Unregister the Broadcast receiver
     *
     * @param broadcastReceiver Broadcast receiver to be unregistered
     */
    private void unregisterQuietly(BroadcastReceiver broadcastReceiver) {
        Logger.info(LOG_TAG, "unRegisterReceiver");
        // Skips receivers that were never created, for example when onUnbind runs before
        // onListenerConnected has registered anything.
        if (broadcastReceiver != null) {
            unregisterReceiver(broadcastReceiver);
        }
    }

    /**
     * Register the passed Broadcast receiver with intentfilter passed for registering
     *
     * @param broadcastReceiver Broadcast receiver to be registered
     * @param intentFilter      intent filter for the broadcast receiver to be registered
     */
    private void registerQuietly(BroadcastReceiver broadcastReceiver, IntentFilter intentFilter) {
        Logger.info(LOG_TAG, "registerReceiver");
        if (broadcastReceiver != null && intentFilter != null) {
            // The permission argument means only broadcasters holding that permission reach the
            // receiver; the null scheduler makes onReceive run on the main thread.
            registerReceiver(broadcastReceiver, intentFilter,
                    "permission.ALLOW_BROADCAST", null);
        }
    }

    /**
     * Register Wifi receiver
     */
    private void registerWifiReceiver() {
        // A new receiver object is created on every connect, and the field keeps the latest one,
        // which is the one onUnbind unregisters.
        wifiReceiver = new WifiStateReceiver();
        IntentFilter wifiReceiverFilter = new IntentFilter();
        // Network-state, Wi-Fi on/off and general connectivity changes all reach the same
        // receiver.
        wifiReceiverFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        wifiReceiverFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        wifiReceiverFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        registerQuietly(wifiReceiver, wifiReceiverFilter);
    }

    /**
     * register package receiver for package added and removed
     */
    private void registerPackageReceiver() {
        packageReceiver = new AppUpdateReceiver();
        IntentFilter packageReceiverFilter = new IntentFilter();
        packageReceiverFilter.addAction(Intent.ACTION_PACKAGE_ADDED);
        packageReceiverFilter.addAction(Intent.ACTION_PACKAGE_REMOVED);
        // Package added and removed broadcasts carry a package: data URI, and without this scheme
        // the filter would not match them.
        packageReceiverFilter.addDataScheme("package");
        registerQuietly(packageReceiver, packageReceiverFilter);
    }

    private void loadActiveNotifications() {
        // Replaces the set with the post times of the notifications still in the shade, so reposts
        // of those are not forwarded again.
        notificationIds = new HashSet<Long>();
        for (StatusBarNotification statusBarNotification : getActiveNotifications()) {
            if (!notificationIds.contains(statusBarNotification.getNotification().when)) {
                notificationIds.add(statusBarNotification.getNotification().when);
            }
        }
    }

    /**
     * Register Screen ON/OFF receiver
     */
    private void registerScreenReceiver() {
        // Screen on and off broadcasts are only delivered to receivers registered at runtime,
        // which is why this is done here rather than in a manifest.
        screenReceiver = new ScreenOnOffReceiver();
        // register for Screen ON event
        IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
        // register for Screen OFF event
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        registerReceiver(screenReceiver, filter, "permission.ALLOW_BROADCAST", null);
    }

    /**
     * Register DayDream receiver
     */
    private void registerDreamReceiver() {
        dreamReceiver = new DayDreamReceiver();
        // register for Dreaming started event
        IntentFilter filter = new IntentFilter(Intent.ACTION_DREAMING_STARTED);
        // register for Dreaming stopped event
        filter.addAction(Intent.ACTION_DREAMING_STOPPED);
        registerReceiver(dreamReceiver, filter, "permission.ALLOW_BROADCAST", null);
    }

    /**
     * Register Receiver to receive Phone state
     */
    private void registerPhoneStateReceiver() {
        // LocalBroadcastManager delivers only within this process, so only code in the app can
        // trigger a phone listener restart.
        LocalBroadcastManager.getInstance(NLService.this)
                .registerReceiver(callReceiver, new IntentFilter("custom_action_phonestate_listener"));
    }

    private void resetNotificationIds() {
        // Does nothing before the first connect, while the set is still null; otherwise the
        // cleared set is refilled with the active notifications.
        if (notificationIds != null) {
            notificationIds.clear();
            loadActiveNotifications();
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The phone listener starts with the service itself, before notification access connects,
        // so call states are tracked from creation.
        startPhoneListener();
    }

    @Override
    public void onListenerConnected() {
        super.onListenerConnected();
        Logger.debug(LOG_TAG, "onServiceConnected NLService is connected");
        AccessibilityState.getInstance();
        // Marks the accessibility state held by NotificationState as on; onUnbind later sends
        // ACC_OFF.
        NotificationState.getAccessibilityState().onAction(AccessibilityState.
                AccessibilityAction.ACC_ON);
        registerScreenReceiver();
        registerDreamReceiver();
        registerWifiReceiver();
        registerPackageReceiver();
        if (NotificationUtils.isDefaultLaunchFlag(this)) {
            Intent activityIntent = new Intent(this, SettingsActivity.class);
            // FLAG_ACTIVITY_NEW_TASK is required to start an activity from a Service context;
            // CLEAR_TASK replaces any existing task of the app.
            activityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(activityIntent);
        }
        NotificationUtils.saveDefaultLaunchFlag(getApplicationContext(), false);
        NotificationUtils.updateWifiStatus(this);
        // Seeds the post-time set so notifications already showing at connect time are treated as
        // seen.
        loadActiveNotifications();
        registerPhoneStateReceiver();
    }

    @Override
    public void onListenerDisconnected() {
        super.onListenerDisconnected();
        Logger.debug(LOG_TAG, "onListenerDisconnected: ");
        // Forgets the handled post times, then hands the re-enabling of the listener to
        // NotificationUtils.
        if (notificationIds != null) {
            notificationIds.clear();
        }
        NotificationUtils.enableNotificationListener(getApplicationContext());
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        // Trims the post-time set back to the notifications currently active, which frees the
        // entries of dismissed ones.
        resetNotificationIds();
    }

    @Override
    public void onNotificationPosted(StatusBarNotification statusBarNotification) {


        if (statusBarNotification == null) {
            Logger.warn(LOG_TAG, "onNotificationPosted statusBarNotification object is not proper");
            return;
        }

        String currentApp = statusBarNotification.getPackageName();
        // Only packages the user has checked in the database are forwarded; every other package
        // stops here.
        if (!DataBaseWrapper.isApplicationChecked(currentApp)) {
            Logger.info(LOG_TAG, "onNotificationPosted current app : " + currentApp + " is not checked");
            return;
        }

        Notification notification = statusBarNotification.getNotification();
        // For the listed messaging apps, a message-category notification is dropped when it has no
        // actions (Android N and later) or no tag (earlier releases). For example, a WhatsApp
        // message notification without actions on Android 7 is never forwarded.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            if (messagingPackages.contains(currentApp) && !TextUtils.isEmpty(notification.category) && notification.category.equalsIgnoreCase(Notification.CATEGORY_MESSAGE) && notification.actions == null) {
                return;
            }
        } else {
            if (messagingPackages.contains(currentApp) && !TextUtils.isEmpty(notification.category) && notification.category.equalsIgnoreCase(Notification.CATEGORY_MESSAGE) && statusBarNotification.getTag() == null) {
                Logger.info(LOG_TAG, "onNotificationPosted getTag : " + statusBarNotification.getTag());
                return;
            }
        }

        // Notifications are identified by their post time to skip duplicates
        if (notificationIds.contains(notification.when)) {
            return;
        }
        // The post time is recorded before any privacy or screen check, so a notification dropped
        // later for screen state still counts as seen.
        notificationIds.add(notification.when);

        // The set is capped: the 201st entry triggers a rebuild from only the notifications still
        // active.
        if (notificationIds.size() > 200) {
            resetNotificationIds();
        }

        JSONObject jsonObject = new JSONObject();
        String appLabel = getAppLabel(statusBarNotification.getPackageName());
        int privacyLevel = NotificationUtils.getPrivacyLevel(getApplicationContext());
        Logger.debug(LOG_TAG, "onNotificationPosted getPackageName(): " + statusBarNotification.getPackageName() + "--" + privacyLevel + "-");
        String deviceName = NotificationUtils.getStoredDeviceName(getApplicationContext());
        String notificationMessage = "Message from ";
        // Extras may lack title or text. With title "Ann" and text "Hi", the message is "Message
        // from Ann\nHi". With no title it becomes "Message \nHi", and with no text it becomes
        // "Message from Ann\n".
        Object title = notification.extras.get(Notification.EXTRA_TITLE);
        Object text = notification.extras.get(Notification.EXTRA_TEXT);
        if (title == null) {
            notificationMessage = "Message ";
            title = "";
        }
        if (text == null) {
            text = "";
        }
        notificationMessage += title + "\n" + text;
        String msg =NotificationUtils.convertToLatin1(notificationMessage);
        // The length test uses the Latin-1 conversion, but the cut applies to the unconverted
        // message: when the converted form is longer than 3072 characters, the message is cut to
        // its first 1024 characters.
        if (msg.length() > 3072) {
            notificationMessage = notificationMessage.substring(0,1024);
        }
        String mobileUUID=NotificationUtils.getUuid(this);
        // Level 0 (Basic) sends only the device and app names with an empty message. Level 1
        // (Advanced) adds the message text. Any other level leaves the JSON object empty, and it
        // is still sent if the display conditions below hold.
        if (privacyLevel == 0) {
            try {
                jsonObject.put("NOTIFY_DEVICE_NAME", deviceName);
                jsonObject.put("NOTIFY_APPLICATION_NAME", appLabel);
                jsonObject.put("NOTIFY_PRIVACY_LEVEL", "Basic");
                jsonObject.put("NOTIFY_MESSAGE_FROM", "");
                jsonObject.put("NOTIFY_MESSAGE", "");
                jsonObject.put("NOTIFY_APLLICATION_TYPE", "NOTIFY_APP_OTHER");
                jsonObject.put("NOTIFY_MOBILE_UUID", mobileUUID);
            } catch (JSONException jsonException) {
                Logger.error(LOG_TAG, "Error while building JSON" + jsonException.getMessage());
            }
        } else if (privacyLevel == 1) {
            try {
                jsonObject.put("NOTIFY_DEVICE_NAME", deviceName);
                jsonObject.put("NOTIFY_APPLICATION_NAME", appLabel);
                jsonObject.put("NOTIFY_PRIVACY_LEVEL", "Advanced");
                jsonObject.put("NOTIFY_MESSAGE_FROM", "");
                jsonObject.put("NOTIFY_APLLICATION_TYPE", "NOTIFY_APP_OTHER");
                jsonObject.put("NOTIFY_MESSAGE", notificationMessage);
                jsonObject.put("NOTIFY_MOBILE_UUID", mobileUUID);
                Logger.debug(LOG_TAG, "onNotificationPosted default msg: " + notificationMessage);
            } catch (JSONException jsonException) {
                Logger.error(LOG_TAG, "Error Occurred while building JSON" + jsonException.getMessage());
            }
        }
        // A payload is forwarded only when the user is not looking at an unlocked, active screen:
        // the screen is off, the keyguard is locked, or a daydream is running. Otherwise the
        // notification is dropped.
        boolean isLocked = NotificationUtils.isKeyguardLocked(getApplicationContext());
        boolean disableNotifications = ScreenState.getInstance().getState() ==
                ScreenState.ScreenStatus.OFF;
        boolean isDayDreamActive = DaydreamState.getInstance().getState() ==
                DaydreamState.DaydreamStatus.ON;
        Logger.info(LOG_TAG, "onNotificationPosted Lock : " + isLocked + " isScreenOff: " +
                disableNotifications + " dayDreamActive: " + isDayDreamActive);
        if (disableNotifications || isLocked || isDayDreamActive) {
            // The JSON text is converted to Latin-1 before it is handed over as an EV_NOTIFY_OTHER
            // event.
            String latin1Json =NotificationUtils.convertToLatin1(jsonObject.toString());

            // This is received from other notification.
            NotificationState.getInstance().
                    onEvent(NotificationState.NotificationEvent.EV_NOTIFY_OTHER, latin1Json);

        }

    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Reverses onListenerConnected and onCreate: accessibility off, all four receivers
        // unregistered, and the phone listener and local receiver detached.
        NotificationState.getAccessibilityState().onAction(AccessibilityState.
                AccessibilityAction.ACC_OFF);
        unregisterQuietly(screenReceiver);
        unregisterQuietly(dreamReceiver);
        unregisterQuietly(wifiReceiver);
        unregisterQuietly(packageReceiver);
        stopPhoneListener();
        LocalBroadcastManager.getInstance(NLService.this).unregisterReceiver(callReceiver);

        // Returning false means onRebind is not called when a client binds again later.
        return false;
    }

    /**
     * Inner class, so it reads preferences and the contact name through the enclosing service's
     * context.
     */
    class PhoneCallListener extends PhoneStateListener {
        @Override
        public void onCallStateChanged(int callState, String incomingNumber) {
            // Any state other than -1, including unknown ones, reaches the switch, and the default
            // case only logs it.
            if (callState == -1) {
                Logger.warn("CallNotificationReceiver", "CallNotificationReceiver onReceive state not found ");
                return;
            }
            JSONObject jsonObject = new JSONObject();
            SharedPreferences sharePref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            String callPackageName = sharePref.getString("phone_package_name", null);
            // Without a stored phone package name, every state is ignored, including IDLE, so
            // callRinging is not reset either.
            if (callPackageName == null) {
                Logger.warn("CallNotificationReceiver", "CallNotificationReceiver onReceive callPackageName not found ");
                return;
            }
            SharedPreferences.Editor editor = sharePref.edit();
            boolean isScreenLocked = NotificationUtils.isKeyguardLocked(getApplicationContext());
            boolean isScreenOff = (ScreenState.getInstance().getState() == ScreenState.ScreenStatus.OFF);
            boolean isDayDreamOn = (DaydreamState.getInstance().getState() == DaydreamState.DaydreamStatus.ON);

            switch (callState) {
                case TelephonyManager.CALL_STATE_RINGING:
                    Logger.debug("CallNotificationReceiver", "IncomingCallInterceptor EXTRA_STATE_RINGING: ");
                    // Every ringing callback is reported to NotificationState, but only the first
                    // one of a call goes on to build a payload.
                    NotificationState.getInstance()
                            .onEvent(NotificationState.NotificationEvent.EV_NOTIFY_CALL_RINGING, null);
                    // Only the first ringing event of a call is forwarded
                    if (callRinging) {
                        return;
                    } else {
                        // The flag is set before the checked-app test, so a call to an unchecked
                        // phone app still suppresses later ringing callbacks until IDLE.
                        callRinging = true;
                    }

                    if (!DataBaseWrapper.isApplicationChecked(callPackageName)) {
                        Logger.info("CallNotificationReceiver", "CallNotificationReceiver current app : " + callPackageName + " is not checked");
                        return;
                    }


                    String deviceName = NotificationUtils.getStoredDeviceName(getApplicationContext());
                    int privacyLevel = NotificationUtils.getPrivacyLevel(getApplicationContext());
                    Logger.verbose("CallNotificationReceiver", "onReceive privacy level: " + privacyLevel);
                    String mobileUUID=NotificationUtils.getUuid(getApplicationContext());

                    if (privacyLevel == 0) {
                        try {
                            jsonObject.put("NOTIFY_DEVICE_NAME", deviceName);
                            jsonObject.put("NOTIFY_APPLICATION_NAME", "Call");
                            jsonObject.put("NOTIFY_PRIVACY_LEVEL", "Basic");
                            jsonObject.put("NOTIFY_MESSAGE_FROM", "");
                            jsonObject.put("NOTIFY_MESSAGE", "Incoming Call");
                            jsonObject.put("NOTIFY_APLLICATION_TYPE", "Call");
                            jsonObject.put("NOTIFY_MOBILE_UUID", mobileUUID);
                        } catch (JSONException jsonException) {
                            Logger.error("CallNotificationReceiver", "Error Occurred while building JSON");
                        }
                    } else if (privacyLevel == 1) {
                        // A null contact name abandons the payload entirely, while an empty name
                        // falls back to the raw incoming number.
                        String callerName = NotificationUtils.getContactName(NLService.this, incomingNumber);
                        if (callerName == null) {
                            Logger.verbose("CallNotificationReceiver", "callerName null");
                            return;
                        } else if (callerName.isEmpty()) {
                            callerName = incomingNumber;
                        }
                        // Caller name is limited to 25 characters
                        if (callerName != null && callerName.length() > 25){
                            // For example, a 30-character name keeps only its first 25 characters.
                            callerName = callerName.substring(0, 25);
                        }
                        try {
                            jsonObject.put("NOTIFY_DEVICE_NAME", deviceName);
                            jsonObject.put("NOTIFY_APPLICATION_NAME", "Call");
                            jsonObject.put("NOTIFY_PRIVACY_LEVEL", "Advanced");
                            jsonObject.put("NOTIFY_MESSAGE_FROM", callerName);
                            jsonObject.put("NOTIFY_MESSAGE", "Incoming Call");
                            jsonObject.put("NOTIFY_APLLICATION_TYPE", "Call");
                            jsonObject.put("NOTIFY_MOBILE_UUID", mobileUUID);
                        } catch (JSONException jsonException) {
                            Logger.error("CallNotificationReceiver", "Error Occurred while building JSON");
                        }
                    }

                    Logger.verbose("CallNotificationReceiver", "WiFi connection is: "
                            + NotificationUtils.isWifiConnectedToRouter(NLService.this));

                    // The same rule as for notifications applies: a call payload is sent only
                    // while the screen is off, the keyguard is locked or a daydream is running.
                    if (isScreenOff || isScreenLocked || isDayDreamOn) {
                        String latin1Json =NotificationUtils.convertToLatin1(jsonObject.toString());

                        NotificationState.getInstance().
                                onEvent(NotificationState.NotificationEvent.EV_NOTIFY_CALL, latin1Json);

                    }
                    break;

                case TelephonyManager.CALL_STATE_OFFHOOK:
                    Logger.debug("CallNotificationReceiver", "IncomingCallInterceptor EXTRA_STATE_OFFHOOK: ");
                    // The offhook preference is true during an answered call and false again at
                    // IDLE; it is only stored by the commit after the switch.
                    editor.putBoolean("call_offhook_mode", true);

                    NotificationState.getInstance()
                            .onEvent(NotificationState.NotificationEvent.EV_NOTIFY_CALL_OFF_HOOK, null);
                    break;

                case TelephonyManager.CALL_STATE_IDLE:
                    Logger.debug("CallNotificationReceiver", "IncomingCallInterceptor EXTRA_STATE_IDLE: ");
                    editor.putBoolean("call_offhook_mode", false);

                    NotificationState.getInstance()
                            .onEvent(NotificationState.NotificationEvent.EV_NOTIFY_CALL_IDLE, null);

                    // whenever call is ended make callRinging=false, flag managing that for ringing state
                    callRinging = false;
                    break;
                default:
                    Logger.verbose("CallNotificationReceiver", "Default Call state:" + callState);
                    break;
            }
            // commit writes synchronously. The early returns above skip it, but no edits are made
            // on those paths.
            editor.commit();

            Logger.info("CallNotificationReceiver", "IncomingCallInterceptor onReceive END");
            super.onCallStateChanged(callState, incomingNumber);
        }

    }

    private void startPhoneListener() {
        // The old listener is detached first, so repeated starts from onCreate and from the local
        // broadcast leave only one listener attached.
        stopPhoneListener();
        phoneStateListener = new PhoneCallListener();
        telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // getSystemService can return null on devices without telephony, and then no listener is
        // attached.
        if (telephonyManager != null) {
            telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
        }
    }

    private void stopPhoneListener() {
        if (telephonyManager != null && phoneStateListener != null) {
            // LISTEN_NONE removes all call-state callbacks for this listener object.
            telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
        }
    }
}
