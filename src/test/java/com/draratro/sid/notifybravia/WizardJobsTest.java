/*
 * Walks the setup wizard from the welcome screen: the EULA and device name, the Wi-Fi step
 * following Wi-Fi broadcasts, and the notification-listener step handing over to the settings
 * screen. Each step is judged by the activity it starts next, what it shows and the result code it
 * finishes with. idle() runs after dialog clicks so posted work is done before the checks. The
 * first test also checks the app table that the welcome screen fills.
 */
package com.draratro.sid.notifybravia;

import android.app.AlertDialog;
import android.app.Activity;
import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import com.draratro.sid.notifybravia.model.NLService;
import com.draratro.sid.notifybravia.setup.SetupWizardAccessibilityService;
import com.draratro.sid.notifybravia.setup.SetupWizardTvConnection;
import com.draratro.sid.notifybravia.ui.SettingsActivity;
import org.robolectric.shadows.ShadowWifiInfo;
import static org.junit.Assert.assertFalse;
import android.content.Intent;
import android.widget.EditText;

import com.draratro.sid.notifybravia.model.PrivacyOption;
import com.draratro.sid.notifybravia.setup.SetupWizardWelcomeScreen;
import com.draratro.sid.notifybravia.setup.SetupWizardWifi;
import com.draratro.sid.notifybravia.storage.DataBaseWrapper;
import com.draratro.sid.notifybravia.util.NotificationUtils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The setup wizard's jobs, from the launcher on. */
public class WizardJobsTest extends AppTest {

    /** J1: first launch, EULA, phone name, the app table. */
    @Test
    public void firstLaunchAcceptsEulaChecksNameAndFillsAppTable() throws Exception {
        // Installed before the welcome screen opens, so the app is there when the app table is
        // filled.
        installLaunchableApp("com.example.chat", "Chat");
        // Any AsyncTask work the screen starts now runs at once on the calling thread, so the app
        // table is filled before the checks at the end.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        SetupWizardWelcomeScreen screen = Robolectric.setupActivity(SetupWizardWelcomeScreen.class);

        AlertDialog eula = latestDialog();
        assertEquals(app.getString(R.string.eula_title), shadowOf(eula).getTitle().toString());
        // Accepting stores the choice; idle runs the click handling, and isEulaAccepted then reads
        // it back.
        eula.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(SetupWizardWelcomeScreen.isEulaAccepted(app));

        EditText name = screen.findViewById(R.id.device_name_et);
        String original = name.getText().toString();
        // This name is 34 characters, over the 25 that the error string names. It is refused with
        // a toast, the field goes back to its original text, and no next step starts.
        name.setText("a name that is much longer than 25");
        screen.findViewById(R.id.button_continue).performClick();
        assertEquals(app.getString(R.string.screen_welcome_device_name_max_error), ShadowToast.getTextOfLatestToast());
        assertEquals(original, name.getText().toString());
        assertEquals(null, shadowOf(screen).getNextStartedActivity());

        // Leading and trailing spaces are trimmed before storing, and the 13-character result is
        // within the limit.
        name.setText("  Kitchen phone ");
        screen.findViewById(R.id.button_continue).performClick();
        Intent next = shadowOf(screen).getNextStartedActivity();
        assertEquals(SetupWizardWifi.class.getName(), next.getComponent().getClassName());
        assertEquals("Kitchen phone", NotificationUtils.getStoredDeviceName(app));

        // Type 1 holds only the app's own dummy package; type 3 holds the launchable app installed
        // above, stored checked.
        List<PrivacyOption> phone = DataBaseWrapper.getApplicationsByType(1);
        assertEquals(1, phone.size());
        assertEquals("com.draratro.sid.notifybravia.dummy", phone.get(0).getPackageName());
        List<PrivacyOption> apps = DataBaseWrapper.getApplicationsByType(3);
        assertEquals(1, apps.size());
        assertEquals("Chat", apps.get(0).getTitle());
        assertTrue(DataBaseWrapper.isApplicationChecked("com.example.chat"));
    }

    /** J1: a finished setup opens the settings screen instead of the wizard. */
    @Test
    public void finishedSetupOpensSettings() {
        // With first setup marked complete, the welcome screen starts SettingsActivity and
        // finishes instead of showing the wizard.
        NotificationUtils.saveFirstSetupCompleted(app, true);
        SetupWizardWelcomeScreen screen = Robolectric.setupActivity(SetupWizardWelcomeScreen.class);
        assertEquals(SettingsActivity.class.getName(),
                shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }

    /** J1: rejecting the EULA stores it and closes the wizard. */
    @Test
    public void rejectingTheEulaCloses() {
        SetupWizardWelcomeScreen screen = Robolectric.setupActivity(SetupWizardWelcomeScreen.class);
        // The negative EULA button closes the screen and leaves isEulaAccepted false.
        latestDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertFalse(SetupWizardWelcomeScreen.isEulaAccepted(app));
        assertTrue(screen.isFinishing());
    }

    /**
     * getCreatedFromResId gives the resource id the drawable was loaded from, so the check is by
     * which image was set, not by its pixels.
     */
    private static int imageOf(SetupWizardWifi step) {
        return shadowOf(((ImageView) step.findViewById(R.id.network_connection_img)).getDrawable()).getCreatedFromResId();
    }

    private static String statusOf(SetupWizardWifi step) {
        return ((TextView) step.findViewById(R.id.network_current_status)).getText().toString();
    }

    /**
     * Both the enabled state and the connection are set before the broadcast, so whatever the step
     * reads when WIFI_STATE_CHANGED_ACTION arrives is already the new state.
     */
    private void wifiChanged(boolean enabled, boolean connected) {
        ((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(enabled);
        setWifiConnected(connected);
        systemBroadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION));
    }

    /** J2: off, on and connected each show their state; Next only while connected. */
    @Test
    public void wifiStepFollowsTheWifi() {
        ((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(false);
        // Wi-Fi is switched off before the step starts, so the first state shown is the off one.
        SetupWizardWifi step = Robolectric.setupActivity(SetupWizardWifi.class);
        View next = step.findViewById(R.id.button_next);
        assertEquals(app.getString(R.string.wifi_network_off_text), statusOf(step));
        assertEquals(R.drawable.mobile_nb_image_wifi_off, imageOf(step));
        assertFalse(next.isEnabled());

        wifiChanged(true, false);
        assertEquals(app.getString(R.string.wifi_network_not_connected_text), statusOf(step));
        assertEquals(R.drawable.mobile_nb_image_wifi_unknown, imageOf(step));
        assertFalse(next.isEnabled());

        // Connection info with SSID Home is set before the broadcast, so the connected status text
        // can name the network.
        WifiInfo home = ShadowWifiInfo.newInstance();
        shadowOf(home).setSSID("Home");
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(home);
        wifiChanged(true, true);
        assertTrue(statusOf(step).contains("Home"));
        assertEquals(R.drawable.mobile_nb_image_wifi_on, imageOf(step));
        assertTrue(next.isEnabled());
        // Next is clicked only now that it is enabled; the step then starts
        // SetupWizardTvConnection.
        next.performClick();
        assertEquals(SetupWizardTvConnection.class.getName(),
                shadowOf(step).getNextStartedActivity().getComponent().getClassName());
    }

    /** J2: the Wi-Fi settings button opens them; Exit asks, even after the step is recreated, and OK ends the wizard. */
    @Test
    public void wifiStepOpensSettingsAndExits() {
        // A controller, not setupActivity, so the same step can be recreated later, as on a
        // configuration change.
        ActivityController<SetupWizardWifi> controller = Robolectric.buildActivity(SetupWizardWifi.class).setup();
        SetupWizardWifi step = controller.get();
        ArrayList<View> buttons = new ArrayList<>();
        // The button is found by its visible text, so changing that string breaks the lookup.
        step.getWindow().getDecorView().findViewsWithText(buttons, "Wi-Fi settings", View.FIND_VIEWS_WITH_TEXT);
        buttons.get(0).performClick();
        assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(step).getNextStartedActivity().getAction());

        step.findViewById(R.id.button_exit).performClick();
        idle();
        // Exit was clicked on the first instance. After recreate, the latest dialog is not
        // showing, and Exit on the new instance must ask again.
        step = controller.recreate().get();
        assertFalse(latestDialog().isShowing());
        step.findViewById(R.id.button_exit).performClick();
        latestDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // OK in the exit dialog finishes the step with result code 321.
        assertEquals(321, shadowOf(step).getResultCode());
        assertTrue(step.isFinishing());
    }

    /** J4: Next opens the listener settings; back with the listener connected opens the settings screen, whose exit ends this step too. */
    @Test
    public void accessStepOpensSettingsOnceTheListenerIsConnected() {
        SetupWizardAccessibilityService step = Robolectric.setupActivity(SetupWizardAccessibilityService.class);
        step.findViewById(R.id.button_next).performClick();
        Intent listenerSettings = shadowOf(step).getNextStartedActivity();
        assertEquals(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS, listenerSettings.getAction());

        // RESULT_CANCELED comes back while the listener is not yet connected, so the step toasts
        // that the service is off and stays open.
        shadowOf(step).receiveResult(listenerSettings, Activity.RESULT_CANCELED, null);
        assertEquals(app.getString(R.string.notification_service_setup_off), ShadowToast.getTextOfLatestToast());
        assertFalse(step.isFinishing());

        step.findViewById(R.id.button_next).performClick();
        listenerSettings = shadowOf(step).getNextStartedActivity();
        // Connecting NLService before the second result is what makes the step go on to
        // SettingsActivity instead of the toast.
        Robolectric.setupService(NLService.class).onListenerConnected();
        shadowOf(step).receiveResult(listenerSettings, Activity.RESULT_CANCELED, null);
        Intent settings = shadowOf(step).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), settings.getComponent().getClassName());
        assertFalse(step.isFinishing());
        // When the settings screen returns 321, this step finishes with the same code, so the
        // result passes back along the wizard.
        shadowOf(step).receiveResult(settings, 321, null);
        assertEquals(321, shadowOf(step).getResultCode());
        assertTrue(step.isFinishing());
    }
}
