/*
 * Exercises the settings screen the way a user would. Tests open SettingsActivity and click its
 * rows and menu items. They then read the dialog that appears through latestDialog, or the
 * activity started next through getNextStartedActivity. Some tests pair a TvStandIn first to watch
 * the paired TV's status; others only set preferences, Wi-Fi and the listener grant and check the
 * codes and dialogs that follow. text reads a TextView by id from the open screen.
 */
package com.draratro.sid.notifybravia;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.draratro.sid.notifybravia.model.DeviceInfo;
import com.draratro.sid.notifybravia.model.NLService;
import com.draratro.sid.notifybravia.model.NotificationInfo;
import com.draratro.sid.notifybravia.model.PrivacyOption;
import com.draratro.sid.notifybravia.setup.SetupWizardAccessibilityService;
import com.draratro.sid.notifybravia.setup.SetupWizardWelcomeScreen;
import com.draratro.sid.notifybravia.storage.DataBaseWrapper;
import com.draratro.sid.notifybravia.ui.InstalledApplistActivity;
import com.draratro.sid.notifybravia.ui.LegalInfoActivity;
import com.draratro.sid.notifybravia.ui.SettingsActivity;
import com.draratro.sid.notifybravia.util.NotificationUtils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import tv.TvStandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The settings screen and what its rows and menu open. */
public class SettingsJobsTest extends AppTest {

    private static String text(SettingsActivity settings, int id) {
        return ((TextView) settings.findViewById(id)).getText().toString();
    }

    /** J5: the paired TV's name and status follow the status probe and DEVICECONNECTION. */
    @Test
    public void pairedTvStatusFollowsTheProbe() throws Exception {
        tv = TvStandIn.start("Living room TV", "tv-1", KEY, 0, "NotifyBraviaRel");
        SettingsActivity settings = pairAndSwitchOn("tv-1");
        // The status array holds the disconnected text at index 0 and the connected text at index
        // 1, and the two waits below use them that way.
        String[] status = app.getResources().getStringArray(R.array.paired_devices_status);
        await("connected", () -> text(settings, R.id.paired_tv_device_subtitle).equals(status[1]));
        assertEquals("Living room TV", text(settings, R.id.paired_tv_device_title));
        assertTrue(NotificationUtils.getMainSettingStatus(app));

        tv.stop();
        // Stopping the TV changes nothing on screen until the next probe; moving the clock forward
        // 5 s lets a probe due in that time run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        await("disconnected", () -> text(settings, R.id.paired_tv_device_subtitle).equals(status[0]));
    }

    /** J5: a stored TV URL that can't be opened shows the TV disconnected after the next probe. */
    @Test
    public void unopenableTvUrlShowsDisconnected() throws Exception {
        tv = TvStandIn.start("Living room TV", "tv-1", KEY, 0, "NotifyBraviaRel");
        SettingsActivity settings = pairAndSwitchOn("tv-1");
        // Replaces the stored entry with the appUrl text null after pairing, so only probes run
        // after this point see the bad URL.
        DataBaseWrapper.insertDialDevice(new DeviceInfo("tv-1", "null", "Living room TV", "Stand-in", "TV-1", 0, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        String disconnected = app.getResources().getStringArray(R.array.paired_devices_status)[0];
        await("disconnected", () -> text(settings, R.id.paired_tv_device_subtitle).equals(disconnected));
    }

    /** J5: the listener switched off gives code 100, whose dialog leads back to the access step. */
    @Test
    public void listenerOffShowsTheErrorAndLeadsBackToSetup() {
        // The switch is on and Wi-Fi is connected, but no listener is enabled in secure settings,
        // which is the code 100 case in pairedDeviceStatusCodes.
        NotificationUtils.saveMainSettingStatus(app, true);
        setWifiConnected(true);
        SettingsActivity settings = Robolectric.setupActivity(SettingsActivity.class);
        AlertDialog error = latestDialog();
        // The message format fills both of its placeholders with the app name Notify BRAVIA.
        assertEquals(String.format(app.getString(R.string.error_paired_device_disconnected_acc_setting_off),
                "Notify BRAVIA", "Notify BRAVIA"), shadowOf(error).getMessage().toString());
        error.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(SetupWizardAccessibilityService.class.getName(),
                shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
    }

    /** J5: the codes of getPairedDeviceStatus for each mix of listener, switch and Wi-Fi. */
    @Test
    public void pairedDeviceStatusCodes() {
        // With the listener enabled the codes are: 0 when the switch and Wi-Fi are on, 101 with
        // the switch off, 102 with Wi-Fi off, 106 with both off. With it disabled, the same cases
        // give 100, 107, 103 and 104.
        Settings.Secure.putString(app.getContentResolver(), "enabled_notification_listeners",
                new ComponentName(app, NLService.class).flattenToString());
        // listener on
        assertCode(101, false, true);
        assertCode(106, false, false);
        assertCode(0, true, true);
        assertCode(102, true, false);
        // An empty value lists no enabled listener.
        Settings.Secure.putString(app.getContentResolver(), "enabled_notification_listeners", "");
        assertCode(107, false, true);
        assertCode(104, false, false);
        assertCode(100, true, true);
        assertCode(103, true, false);
    }

    private void assertCode(int code, boolean switchOn, boolean wifi) {
        // Both inputs are set before each read, so the cases don't depend on the order they run
        // in.
        NotificationUtils.saveMainSettingStatus(app, switchOn);
        setWifiConnected(wifi);
        assertEquals(code, NotificationUtils.getPairedDeviceStatus(app));
    }

    /** J6: the privacy dialog lists both levels; OK saves the choice; Advanced asks for permissions. */
    @Test
    public void privacyLevelIsChosenAndSaved() {
        // Stores a phone package and its PrivacyOption entry before the screen opens, so picking
        // Advanced has a phone app to ask permissions for.
        NotificationUtils.savePhonePackageName(app, "com.draratro.sid.notifybravia.dummy");
        DataBaseWrapper.insertApplication(new PrivacyOption("Phone", "com.draratro.sid.notifybravia.dummy", 1, 1));
        SettingsActivity settings = Robolectric.setupActivity(SettingsActivity.class);
        settings.findViewById(R.id.privacy_level_layout).performClick();
        AlertDialog dialog = latestDialog();
        ListView levels = dialog.findViewById(R.id.privacy_listView);
        assertEquals(2, levels.getAdapter().getCount());
        // Clicking row 1 picks the second level. OK saves it as 1, and the subtitle shows
        // privacyLevelsDesc[1].
        levels.getChildAt(1).performClick();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // latestDialog now returns the permission dialog opened by OK, not the privacy dialog.
        AlertDialog ask = latestDialog();
        assertEquals(1, NotificationUtils.getPrivacyLevel(app));
        assertEquals(app.getResources().getStringArray(R.array.privacyLevelsDesc)[1],
                text(settings, R.id.privacy_level_subtitle));
        assertEquals(app.getString(R.string.permission_message_p), shadowOf(ask).getMessage().toString());
    }

    /** J6: OK without a new choice keeps the stored level, even in a new process. */
    @Test
    public void privacyOkWithoutChoiceKeepsTheLevel() {
        NotificationUtils.savePrivacyLevel(app, 1);
        // The static level is set to 0 while 1 is stored; pressing OK with no row clicked must
        // leave 1 stored, not the static 0.
        SettingsActivity.setPrivacyLevel(0);
        SettingsActivity settings = Robolectric.setupActivity(SettingsActivity.class);
        settings.findViewById(R.id.privacy_level_layout).performClick();
        latestDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(1, NotificationUtils.getPrivacyLevel(app));
    }

    /** J7: the app list shows the phone first; a row toggles and stores its app; select-all sets all. */
    @Test
    public void appsAreChosen() {
        // Three apps, all stored checked: the phone package, Zed, and lowercase alpha. The list is
        // expected to put Phone first and alpha before Zed, so its order ignores letter case,
        // since plain character order would put Zed before alpha.
        DataBaseWrapper.insertApplication(new PrivacyOption("Phone", "com.draratro.sid.notifybravia.dummy", 1, 1));
        DataBaseWrapper.insertApplication(new PrivacyOption("Zed", "com.example.zed", 1, 3));
        DataBaseWrapper.insertApplication(new PrivacyOption("alpha", "com.example.alpha", 1, 3));
        SettingsActivity settings = Robolectric.setupActivity(SettingsActivity.class);
        settings.findViewById(R.id.application_selection_layout).performClick();
        Intent open = shadowOf(settings).getNextStartedActivity();
        // The list activity is built from the intent the settings row started, so it gets that
        // intent's extras.
        InstalledApplistActivity list = Robolectric.buildActivity(InstalledApplistActivity.class, open).setup().get();
        idle();
        ListView apps = list.findViewById(R.id.app_list);
        CheckBox all = list.findViewById(R.id.itemselectall);
        // Row 0 is Phone, row 1 is alpha and row 2 is Zed; with all three checked, select-all
        // starts checked.
        assertEquals("Phone", ((NotificationInfo) apps.getAdapter().getItem(0)).getTitle());
        assertEquals("alpha", ((NotificationInfo) apps.getAdapter().getItem(1)).getTitle());
        assertTrue(all.isChecked());

        // Row 2 is Zed. One unchecked row is enough to clear select-all, and checking the row
        // again sets select-all again.
        apps.getChildAt(2).performClick();
        assertFalse(DataBaseWrapper.isApplicationChecked("com.example.zed"));
        assertTrue(DataBaseWrapper.isApplicationChecked("com.example.alpha"));
        assertFalse(all.isChecked());
        apps.getChildAt(2).performClick();
        assertTrue(DataBaseWrapper.isApplicationChecked("com.example.zed"));
        assertTrue(all.isChecked());

        // Unchecking select-all unchecks every stored app, the phone package included.
        all.setChecked(false);
        String[] packages = {"com.draratro.sid.notifybravia.dummy", "com.example.alpha", "com.example.zed"};
        for (String pkg : packages) {
            assertFalse(pkg, DataBaseWrapper.isApplicationChecked(pkg));
        }

        // Checking select-all and then clicking each row once turns every app off, after which
        // select-all reads unchecked.
        all.setChecked(true);
        for (int row = 0; row < packages.length; row++) {
            apps.getChildAt(row).performClick();
        }
        assertFalse(all.isChecked());
        for (String pkg : packages) {
            assertFalse(pkg, DataBaseWrapper.isApplicationChecked(pkg));
        }
    }

    /** J8: a new name is saved and shown; an empty one restores the old with the toast. */
    @Test
    public void phoneIsRenamed() {
        SettingsActivity settings = Robolectric.setupActivity(SettingsActivity.class);
        shadowOf(settings).clickMenuItem(R.id.action_rename);
        AlertDialog rename = latestDialog();
        // The rename dialog's custom view is the EditText itself.
        EditText name = (EditText) shadowOf(rename).getView();
        name.setText("Den phone");
        rename.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("Den phone", NotificationUtils.getStoredDeviceName(app));
        assertEquals("Den phone", text(settings, R.id.device_title));

        shadowOf(settings).clickMenuItem(R.id.action_rename);
        rename = latestDialog();
        name = (EditText) shadowOf(rename).getView();
        // Text of spaces only counts as empty: OK is disabled, and a forced click keeps Den phone
        // and shows the empty-name toast.
        name.setText("  ");
        assertFalse(rename.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
        rename.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("Den phone", NotificationUtils.getStoredDeviceName(app));
        assertEquals(app.getString(R.string.screen_welcome_device_name_empty_error), ShadowToast.getTextOfLatestToast());
    }

    /** J10: help shows the version; legal lists four items, each opening its text. */
    @Test
    public void helpAndLegal() {
        SettingsActivity settings = Robolectric.setupActivity(SettingsActivity.class);
        shadowOf(settings).clickMenuItem(R.id.action_help);
        // help_title_text is filled with the version text 1.0.
        assertEquals(String.format(app.getString(R.string.help_title_text), "1.0"),
                shadowOf(latestDialog()).getTitle().toString());

        shadowOf(settings).clickMenuItem(R.id.action_legal);
        Intent open = shadowOf(settings).getNextStartedActivity();
        LegalInfoActivity legal = Robolectric.buildActivity(LegalInfoActivity.class, open).setup().get();
        idle();
        ListView items = legal.findViewById(R.id.legallist);
        assertEquals(4, items.getAdapter().getCount());
        // The four message strings in list order; each is formatted with app_name and compared
        // with the dialog its item opens.
        int[] texts = {R.string.legal_alert_license, R.string.legal_alert_tou, R.string.legal_alert_privacy,
                R.string.legal_alert_ti};
        for (int i = 0; i < texts.length; i++) {
            // performItemClick goes through the list's item-click listener, and latestDialog idles
            // before it reads the dialog that opened.
            shadowOf(items).performItemClick(i);
            assertEquals(String.format(app.getString(texts[i]), app.getString(R.string.app_name)),
                    shadowOf(latestDialog()).getMessage().toString());
        }
    }

    /** J11: Setup starts the wizard afresh and closes the settings screen. */
    @Test
    public void setupAgainStartsTheWizard() {
        SettingsActivity settings = Robolectric.setupActivity(SettingsActivity.class);
        shadowOf(settings).clickMenuItem(R.id.action_setup);
        // The wizard intent carries FLAG_ACTIVITY_CLEAR_TASK and the settings screen finishes, so
        // the wizard starts with nothing behind it.
        Intent wizard = shadowOf(settings).getNextStartedActivity();
        assertEquals(SetupWizardWelcomeScreen.class.getName(), wizard.getComponent().getClassName());
        assertTrue((wizard.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        assertTrue(settings.isFinishing());

        // Built from that same intent, the welcome screen stays open and isResetupInProgress reads
        // false after its setup.
        SetupWizardWelcomeScreen welcome = Robolectric.buildActivity(SetupWizardWelcomeScreen.class, wizard).setup().get();
        assertTrue(welcome.findViewById(R.id.button_continue) != null);
        assertFalse(welcome.isFinishing());
        assertFalse(NotificationUtils.isResetupInProgress(app));
    }
}
