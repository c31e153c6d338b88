package com.draratro.sid.notifybravia;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.draratro.sid.notifybravia.model.NLService;
import com.draratro.sid.notifybravia.setup.SetupWizardTvList;
import com.draratro.sid.notifybravia.state.AccessibilityState;
import com.draratro.sid.notifybravia.state.DaydreamState;
import com.draratro.sid.notifybravia.state.NotificationState;
import com.draratro.sid.notifybravia.state.ScreenState;
import com.draratro.sid.notifybravia.state.SettingsState;
import com.draratro.sid.notifybravia.state.WifiState;
import com.draratro.sid.notifybravia.ui.NotificationApplication;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Base of the job tests: the manifest's NotificationApplication under Robolectric. The app keeps
 * its state in static singletons, which outlive a test inside Robolectric's sandbox, so they are
 * cleared after each test and the next test's application builds them afresh.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    protected final Application app = RuntimeEnvironment.getApplication();

    @After
    public void clearSingletons() throws Exception {
        clear(NotificationState.class, "mInstance");
        clear(NotificationState.class, "accessibilityState");
        clear(WifiState.class, "mInstance");
        clear(AccessibilityState.class, "mInstance");
        clear(SettingsState.class, "mInstance");
        clear(ScreenState.class, "mInstance");
        clear(DaydreamState.class, "mInstance");
        clear(NotificationApplication.class, "inCallServicePackages");
        clear(LocalBroadcastManager.class, "mInstance");
        clear(SetupWizardTvList.class, "savedTvId");
        Field ringing = NLService.class.getDeclaredField("callRinging");
        ringing.setAccessible(true);
        ringing.set(null, false);
    }

    private static void clear(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, null);
    }

    /** Idles the main looper until the condition holds, for at most 15 s. */
    protected static void await(String what, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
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
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true,
                connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED));
    }

    /** Installs an app with a launcher activity. */
    protected void installLaunchableApp(String packageName, String label) {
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
