/*
 * Shared fixture for the job tests. Subclasses start a TvStandIn into tv and call pairAndSwitchOn
 * to store and pair it and bring notifications to ON. They then drive the app through listener
 * calls, broadcasts and looper helpers. Two @After methods stop the TV and reset static fields by
 * reflection; JUnit fixes no order between them, and neither relies on the other. await, idle and
 * latestDialog let background and posted main-looper work finish before assertions read results.
 */
package com.draratro.sid.notifybravia;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;

import com.draratro.sid.notifybravia.model.DeviceInfo;
import com.draratro.sid.notifybravia.model.NLService;
import com.draratro.sid.notifybravia.setup.SetupWizardTvList;
import com.draratro.sid.notifybravia.state.AccessibilityState;
import com.draratro.sid.notifybravia.state.DaydreamState;
import com.draratro.sid.notifybravia.state.NotificationState;
import com.draratro.sid.notifybravia.state.ScreenState;
import com.draratro.sid.notifybravia.state.SettingsState;
import com.draratro.sid.notifybravia.state.WifiState;
import com.draratro.sid.notifybravia.storage.DataBaseWrapper;
import com.draratro.sid.notifybravia.ui.NotificationApplication;
import com.draratro.sid.notifybravia.ui.SettingsActivity;
import com.draratro.sid.notifybravia.util.NotificationUtils;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import tv.TvStandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Base of the job tests: the manifest's NotificationApplication under Robolectric. The app keeps
 * its state in static singletons, which outlive a test inside Robolectric's sandbox, so they are
 * cleared after each test and the next test's application builds them afresh.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    protected static final String KEY = "YOUR_AES_KEY_16B";
    /**
     * The router BSSID that pairAndSwitchOn both reports as current and saves as last connected,
     * so the two match; a test that saves a different BSSID afterwards breaks that match.
     */
    protected static final String HOME_BSSID = "0a:00:00:00:00:01";
    /**
     * Taken from RuntimeEnvironment when the test object is built, so it is the application
     * Robolectric made for the running test.
     */
    protected final Application app = RuntimeEnvironment.getApplication();
    /** The TV stand-in a test starts, stopped after it. */
    protected TvStandIn tv;
    /** The notification listener, once pairAndSwitchOn has connected it. */
    protected NLService listener;

    @After
    public void stopTv() {
        if (tv != null) {
            tv.stop();
        }
    }

    /**
     * Pairs the TV as the TV list's Next stores it, then turns notifications on as a user does:
     * Wi-Fi connected, the listener connected, the settings switch on; waits for the status probe.
     */
    protected SettingsActivity pairAndSwitchOn(String uuid) throws Exception {
        // The app URL points at the TvStandIn's port on loopback. State and previous are stored as
        // 0 first, and the state is set to 1 two lines below.
        DataBaseWrapper.insertDialDevice(new DeviceInfo(uuid, "http://127.0.0.1:" + tv.port() + "/apps/",
                "Living room TV", "Stand-in", "TV-1", 0, 0));
        NotificationUtils.savePreference(app, uuid, "NotifyBraviaRel");
        DataBaseWrapper.setDialDeviceState(uuid, 1);
        NotificationUtils.saveLastConnectedTvUuid(app, uuid);
        // Wi-Fi is reported connected and the current router BSSID is made equal to the saved one;
        // tests that need a mismatch save another BSSID after this returns.
        setWifiConnected(true);
        WifiInfo router = ShadowWifiInfo.newInstance();
        shadowOf(router).setBSSID(HOME_BSSID);
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(router);
        NotificationUtils.saveLastConnectedRouterBssid(app, HOME_BSSID);
        // Lists NLService as an enabled notification listener in secure settings, the record the
        // system keeps when a user grants access.
        Settings.Secure.putString(app.getContentResolver(), "enabled_notification_listeners",
                new ComponentName(app, NLService.class).flattenToString());
        // Robolectric builds and creates the service, but nothing binds it here, so the connect
        // callback is called by hand.
        listener = Robolectric.setupService(NLService.class);
        listener.onListenerConnected();
        // Opening SettingsActivity must leave the state ON; the assertion fails at once if any of
        // the inputs set above is missing.
        SettingsActivity settings = Robolectric.setupActivity(SettingsActivity.class);
        assertEquals(NotificationState.NotificationStatus.ON, NotificationState.getInstance().getState());
        await("the status probe", () -> DataBaseWrapper.getConnectedState(uuid) == 1);
        return settings;
    }


    @After
    public void clearSingletons() throws Exception {
        // Nulling each singleton field makes the next getInstance call build a new instance.
        // Fields are looked up by their declared names, so renaming one in its class makes
        // getDeclaredField throw NoSuchFieldException here.
        clear(NotificationState.class, "mInstance");
        clear(NotificationState.class, "accessibilityState");
        clear(WifiState.class, "mInstance");
        clear(AccessibilityState.class, "mInstance");
        clear(SettingsState.class, "mInstance");
        clear(ScreenState.class, "mInstance");
        clear(DaydreamState.class, "mInstance");
        clear(NotificationApplication.class, "inCallServicePackages");
        // LocalBroadcastManager's instance holds the receivers registered during the test,
        // including those from listenLocally; clearing it drops them all.
        clear(LocalBroadcastManager.class, "mInstance");
        clear(SetupWizardTvList.class, "savedRouterBssid");
        // callRinging is a primitive static boolean, so it is set back to false: Field.set with
        // null would throw for a primitive.
        Field ringing = NLService.class.getDeclaredField("callRinging");
        ringing.setAccessible(true);
        ringing.set(null, false);
        System.clearProperty("encryption.key");
    }

    private static void clear(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, null);
    }

    /** Runs what is due on the main looper. */
    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The dialog shown last, once the main looper has run what is due. */
    protected static AlertDialog latestDialog() {
        idle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** Sends a system broadcast with the permission the app's receivers are registered with. */
    protected void systemBroadcast(Intent intent) {
        // Receivers registered with this permission get the intent only when it is sent with that
        // permission string. Idling afterwards runs them before the caller asserts.
        app.sendBroadcast(intent, "permission.ALLOW_BROADCAST");
        idle();
    }

    /** Idles the main looper until the condition holds, for at most 15 s. */
    protected static void await(String what, BooleanSupplier condition) throws InterruptedException {
        // The deadline is taken once. The condition is always checked before the timeout
        // assertion, so a condition that is already true returns without any sleep.
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            idle();
            if (condition.getAsBoolean()) {
                return;
            }
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    /** Sets the phone's Wi-Fi as connected or not, as ConnectivityManager reports it. */
    protected void setWifiConnected(boolean connected) {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Replaces the Wi-Fi entry of the shadow ConnectivityManager. The detailed and coarse
        // states change together, and the network is marked available in both cases.
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true,
                connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED));
    }

    /** Installs an app with a launcher activity. */
    protected void installLaunchableApp(String packageName, String label) {
        // Registers the package with the installed flag and a plain label, then adds a Main
        // activity that answers MAIN with the LAUNCHER category, so launcher-intent queries find
        // it.
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.nonLocalizedLabel = label;
        info.applicationInfo.flags = ApplicationInfo.FLAG_INSTALLED;
        shadowOf(app.getPackageManager()).installPackage(info);
        ComponentName main = new ComponentName(packageName, packageName + ".Main");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(main);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        try {
            shadowOf(app.getPackageManager()).addIntentFilterForActivity(main, filter);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
