/*
 * Drives the forwarding path end to end. Each test starts a TvStandIn and pairs and switches on
 * through pairAndSwitchOn. It then feeds the app posted notifications, call-state changes,
 * broadcasts or menu clicks, and checks what the TV received or what the app stored.
 * receivedExactly counts the TV's messages, listenLocally captures local broadcasts, and Contacts
 * answers phone-number lookups so a call can carry a name.
 */
package com.draratro.sid.notifybravia;

import android.Manifest;
import android.app.KeyguardManager;
import android.app.Notification;
import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.os.UserHandle;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.service.notification.StatusBarNotification;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.TelephonyManager;
import android.widget.Switch;

import com.draratro.sid.notifybravia.model.DeviceInfo;
import com.draratro.sid.notifybravia.model.NLService;
import com.draratro.sid.notifybravia.model.PrivacyOption;
import com.draratro.sid.notifybravia.state.DaydreamState;
import com.draratro.sid.notifybravia.state.NotificationState;
import com.draratro.sid.notifybravia.state.ScreenState;
import com.draratro.sid.notifybravia.state.WifiState;
import com.draratro.sid.notifybravia.storage.DataBaseWrapper;
import com.draratro.sid.notifybravia.ui.SettingsActivity;
import com.draratro.sid.notifybravia.util.NotificationUtils;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowContentResolver;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import tv.TvStandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

/** Forwarding notifications and calls to the TV stand-in. */
public class ForwardJobsTest extends AppTest {

    private static final String PHONE = "com.draratro.sid.notifybravia.dummy";

    /**
     * Builds a notification on the messages channel and wraps it as posted by pkg with id 1 for
     * user 0. The value when serves both as the notification time and as the post time.
     */
    private StatusBarNotification post(String pkg, long when, String title, String text) {
        Notification n = new Notification.Builder(app, "messages")
                .setContentTitle(title).setContentText(text).setWhen(when).build();
        return new StatusBarNotification(pkg, pkg, 1, null, 0, 0, n, UserHandle.of(0), null, when);
    }

    private void broadcast(String action) {
        systemBroadcast(new Intent(action));
    }

    /** Waits until the TV has n messages, then a little more so that a stray one would show. */
    private List<String> receivedExactly(int n) throws Exception {
        await(n + " messages on the TV", () -> tv.received().size() >= n);
        // With n equal to 0 the await returns on its first check, so this 300 ms sleep alone gives
        // an unwanted message time to arrive before the size check.
        Thread.sleep(300);
        // The received list's text is the failure message, so a mismatch shows every payload the
        // TV got.
        assertEquals(tv.received().toString(), n, tv.received().size());
        return tv.received();
    }

    /** J12: a checked app's notification reaches the TV while the screen is off. */
    @Test
    public void checkedAppsNotificationReachesTheTvWhileScreenIsOff() throws Exception {
        tv = TvStandIn.start("Living room TV", "tv-1", KEY, 0, "NotifyBraviaRel");
        pairAndSwitchOn("tv-1");
        installLaunchableApp("com.example.chat", "Chat");
        // Chat is stored with 1 and Mail with 0 in the same position; only Chat's notifications
        // are expected on the TV below.
        DataBaseWrapper.insertApplication(new PrivacyOption("Chat", "com.example.chat", 1, 3));
        DataBaseWrapper.insertApplication(new PrivacyOption("Mail", "com.example.mail", 0, 3));
        NotificationUtils.savePrivacyLevel(app, 1);

        // Posted while the screen is still on, so it must not reach the TV; only one message is
        // expected from the four posts.
        listener.onNotificationPosted(post("com.example.chat", 1000, "Anna", "Lunch?"));
        broadcast(Intent.ACTION_SCREEN_OFF);
        listener.onNotificationPosted(post("com.example.mail", 2000, "Bob", "Report"));
        // A repeat of the first post, with the same when, title and text, now with the screen off.
        // It is not sent either, so only the At noon post arrives.
        listener.onNotificationPosted(post("com.example.chat", 1000, "Anna", "Lunch?"));
        listener.onNotificationPosted(post("com.example.chat", 3000, "Anna", "At noon"));
        JSONObject advanced = new JSONObject(receivedExactly(1).get(0));
        assertEquals("Advanced", advanced.getString("NOTIFY_PRIVACY_LEVEL"));
        assertEquals("Chat", advanced.getString("NOTIFY_APPLICATION_NAME"));
        // Level 1 gives the Advanced payload, whose message is "Message from " plus the title, a
        // newline, then the text.
        assertEquals("Message from Anna\nAt noon", advanced.getString("NOTIFY_MESSAGE"));

        // Lowering the level to 0 makes the next post arrive as Basic with an empty message; it is
        // the second TV message, at index 1.
        NotificationUtils.savePrivacyLevel(app, 0);
        listener.onNotificationPosted(post("com.example.chat", 4000, "Anna", "Sorry"));
        JSONObject basic = new JSONObject(receivedExactly(2).get(1));
        assertEquals("Basic", basic.getString("NOTIFY_PRIVACY_LEVEL"));
        assertEquals("", basic.getString("NOTIFY_MESSAGE"));
    }

    /** J13: ringing sends one "Incoming Call" per call, off-hook holds calls back, idle resets. */
    @Test
    public void incomingCallsReachTheTvOncePerCall() throws Exception {
        tv = TvStandIn.start("Living room TV", "tv-1", KEY, 0, "NotifyBraviaRel");
        pairAndSwitchOn("tv-1");
        // The phone package with its PrivacyOption entry, level 1 and the contacts permission are
        // all in place before any call state changes, so a call can be sent with the caller's
        // looked-up name.
        NotificationUtils.savePhonePackageName(app, PHONE);
        DataBaseWrapper.insertApplication(new PrivacyOption("Phone", PHONE, 1, 1));
        NotificationUtils.savePrivacyLevel(app, 1);
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);
        // Contacts is registered for the contacts authority, so a lookup of 5551234 returns Anna
        // and any other number returns no row.
        ShadowContentResolver.registerProviderInternal(ContactsContract.AUTHORITY, new Contacts());
        shadowOf((KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE)).setinRestrictedInputMode(true);
        TelephonyManager phone = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);

        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_RINGING, "5551234");
        // A second RINGING with the same number must add nothing; receivedExactly(1) checks that a
        // single call message arrived.
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_RINGING, "5551234");
        JSONObject call = new JSONObject(receivedExactly(1).get(0));
        assertEquals("Incoming Call", call.getString("NOTIFY_MESSAGE"));
        // The sender field carries the contact name from Contacts, not the dialled number.
        assertEquals("Anna", call.getString("NOTIFY_MESSAGE_FROM"));

        // OFFHOOK then IDLE ends the first call, and the next OFFHOOK starts another. A RINGING
        // for 5550000 during it sends nothing, so the count stays at 1.
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_OFFHOOK, null);
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_IDLE, null);
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_OFFHOOK, null);
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_RINGING, "5550000");
        receivedExactly(1);

        // After IDLE the same RINGING is sent. 5550000 has no contact row, so the sender field
        // holds the raw number.
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_IDLE, null);
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_RINGING, "5550000");
        assertEquals("5550000", new JSONObject(receivedExactly(2).get(1)).getString("NOTIFY_MESSAGE_FROM"));
    }

    /** J13: a listener unbound before it connected stops watching calls without failing. */
    @Test
    public void unbindBeforeConnectingStopsTheCallListener() {
        // No TV and no pairing here: the service is built and unbound without onListenerConnected
        // ever running.
        NotificationUtils.savePhonePackageName(app, PHONE);
        Robolectric.setupService(NLService.class).onUnbind(null);
        TelephonyManager phone = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_OFFHOOK, null);
        // call_offhook_mode staying false in the default preferences shows that nothing reacted to
        // the OFFHOOK after the unbind.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("call_offhook_mode", false));
    }

    /** J14: a failed send marks the TV disconnected and searches again on the same Wi-Fi. */
    @Test
    public void failedSendMarksTheTvGoneAndSearchesAgain() throws Exception {
        tv = TvStandIn.start("Living room TV", "tv-1", KEY, 0, "NotifyBraviaRel");
        SettingsActivity settings = pairAndSwitchOn("tv-1");
        // Registered before the send, so the DISCOVERED_DEVICE message is captured whenever the
        // new search reports it.
        List<String> results = listenLocally("com.draratro.findia.NOTIFICATION");
        // The TvStandIn answers later posts with HTTP 500, which turns the menu's test send into a
        // failed send.
        tv.answerPostsWith(500);
        shadowOf(settings).clickMenuItem(R.id.action_send_test_message);
        await("the TV to be marked gone", () -> DataBaseWrapper.getConnectedState("tv-1") == 0);
        await("a new search to find the TV", () -> {
            // Advancing the main looper's clock by 100 ms on each poll lets delayed steps run;
            // idle alone runs only what is already due.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return results.contains("DISCOVERED_DEVICE");
        });
    }

    /** J14: a send to a stored TV URL that can't be opened marks the TV disconnected too. */
    @Test
    public void sendToAnUnopenableUrlMarksTheTvGone() throws Exception {
        tv = TvStandIn.start("Living room TV", "tv-1", KEY, 0, "NotifyBraviaRel");
        SettingsActivity settings = pairAndSwitchOn("tv-1");
        // Stores tv-1 again with the appUrl text null after pairing, so the send from the menu
        // goes to a URL that can't be opened.
        DataBaseWrapper.insertDialDevice(new DeviceInfo("tv-1", "null", "Living room TV", "Stand-in", "TV-1", 0, 0));
        shadowOf(settings).clickMenuItem(R.id.action_send_test_message);
        await("the TV to be marked gone", () -> DataBaseWrapper.getConnectedState("tv-1") == 0);
    }

    /** J14: on another Wi-Fi the TV is marked disconnected and nothing is sent. */
    @Test
    public void anotherWifiMarksTheTvGoneWithoutSending() throws Exception {
        tv = TvStandIn.start("Living room TV", "tv-1", KEY, 0, "NotifyBraviaRel");
        pairAndSwitchOn("tv-1");
        List<String> changes = listenLocally("com.draratro.dtv.notification.intent.action.DEVICECONNECTION");
        DataBaseWrapper.insertApplication(new PrivacyOption("Chat", "com.example.chat", 1, 3));
        // Saving a different last router BSSID means the current one, HOME_BSSID, no longer
        // matches it.
        NotificationUtils.saveLastConnectedRouterBssid(app, "0a:00:00:00:00:99");
        broadcast(Intent.ACTION_SCREEN_OFF);
        listener.onNotificationPosted(post("com.example.chat", 1000, "Anna", "Lunch?"));
        // Runs the posted work, so the stored state and the DEVICECONNECTION broadcast are in
        // place before the checks.
        idle();
        assertEquals(0, DataBaseWrapper.getConnectedState("tv-1"));
        assertFalse(changes.isEmpty());
        // receivedExactly(0) still sleeps 300 ms, so a late send would still be caught.
        receivedExactly(0);
    }

    /** J14: the Wi-Fi, screen and daydream broadcasts move their states; ON needs all three inputs. */
    @Test
    public void receiversMoveTheStates() throws Exception {
        tv = TvStandIn.start("Living room TV", "tv-1", KEY, 0, "NotifyBraviaRel");
        SettingsActivity settings = pairAndSwitchOn("tv-1");
        // After the disconnect broadcast, WifiState is expected to stay ON while NotificationState
        // goes OFF; the two states are tracked separately.
        setWifiConnected(false);
        broadcast(ConnectivityManager.CONNECTIVITY_ACTION);
        assertEquals(WifiState.WifiStatus.ON, WifiState.getInstance().getState());
        assertEquals(NotificationState.NotificationStatus.OFF, NotificationState.getInstance().getState());
        setWifiConnected(true);
        broadcast(ConnectivityManager.CONNECTIVITY_ACTION);
        assertEquals(NotificationState.NotificationStatus.ON, NotificationState.getInstance().getState());

        ((Switch) settings.findViewById(R.id.setup_switch)).setChecked(false);
        assertEquals(NotificationState.NotificationStatus.OFF, NotificationState.getInstance().getState());
        ((Switch) settings.findViewById(R.id.setup_switch)).setChecked(true);
        assertEquals(NotificationState.NotificationStatus.ON, NotificationState.getInstance().getState());

        // Screen and daydream states each follow their own broadcast, one intent per change;
        // systemBroadcast idles, so each state is set before its assertion.
        broadcast(Intent.ACTION_SCREEN_OFF);
        assertEquals(ScreenState.ScreenStatus.OFF, ScreenState.getInstance().getState());
        broadcast(Intent.ACTION_SCREEN_ON);
        assertEquals(ScreenState.ScreenStatus.ON, ScreenState.getInstance().getState());
        broadcast(Intent.ACTION_DREAMING_STARTED);
        assertEquals(DaydreamState.DaydreamStatus.ON, DaydreamState.getInstance().getState());
        broadcast(Intent.ACTION_DREAMING_STOPPED);
        assertEquals(DaydreamState.DaydreamStatus.OFF, DaydreamState.getInstance().getState());

        // Unbinding the listener alone turns notifications OFF, whatever Wi-Fi, the switch and the
        // screen report.
        listener.onUnbind(null);
        assertEquals(NotificationState.NotificationStatus.OFF, NotificationState.getInstance().getState());
    }

    /**
     * Registers a local receiver for the action and records each NOTIFICATION_MESSAGE extra;
     * String.valueOf turns a missing extra into the text null. The list is copy-on-write, so a
     * poll can iterate it while a receiver adds to it.
     */
    private List<String> listenLocally(String action) {
        List<String> got = new CopyOnWriteArrayList<>();
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                got.add(String.valueOf(intent.getStringExtra("NOTIFICATION_MESSAGE")));
            }
        }, new IntentFilter(action));
        return got;
    }

    /** The phone's contacts: one, Anna at 5551234. */
    public static class Contacts extends ContentProvider {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Answers every query with a single DISPLAY_NAME column. The number is the URI's last
            // path segment, and only 5551234 gets a row, so any other number yields an empty
            // cursor.
            MatrixCursor cursor = new MatrixCursor(new String[] {ContactsContract.PhoneLookup.DISPLAY_NAME});
            if ("5551234".equals(uri.getLastPathSegment())) {
                cursor.addRow(new Object[] {"Anna"});
            }
            return cursor;
        }

        @Override
        public boolean onCreate() {
            // Returns true so the provider counts as loaded; the write methods below change
            // nothing and report no rows.
            return true;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}
