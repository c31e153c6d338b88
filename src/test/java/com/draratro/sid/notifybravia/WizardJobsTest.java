package com.draratro.sid.notifybravia;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.draratro.sid.notifybravia.model.PrivacyOption;
import com.draratro.sid.notifybravia.setup.SetupWizardWelcomeScreen;
import com.draratro.sid.notifybravia.setup.SetupWizardWifi;
import com.draratro.sid.notifybravia.storage.DataBaseWrapper;
import com.draratro.sid.notifybravia.util.NotificationUtils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The setup wizard's jobs, from the launcher on. */
public class WizardJobsTest extends AppTest {

    /** J1: first launch, EULA, phone name, the app table. */
    @Test
    public void firstLaunchAcceptsEulaChecksNameAndFillsAppTable() throws Exception {
        installLaunchableApp("com.example.chat", "Chat");
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        SetupWizardWelcomeScreen screen = Robolectric.setupActivity(SetupWizardWelcomeScreen.class);

        AlertDialog eula = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.eula_title), shadowOf(eula).getTitle().toString());
        eula.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(SetupWizardWelcomeScreen.isEulaAccepted(app));

        EditText name = screen.findViewById(R.id.device_name_et);
        String original = name.getText().toString();
        name.setText("a name that is much longer than 25");
        screen.findViewById(R.id.button_continue).performClick();
        assertEquals(app.getString(R.string.screen_welcome_device_name_max_error), ShadowToast.getTextOfLatestToast());
        assertEquals(original, name.getText().toString());
        assertEquals(null, shadowOf(screen).getNextStartedActivity());

        name.setText("  Kitchen phone ");
        screen.findViewById(R.id.button_continue).performClick();
        Intent next = shadowOf(screen).getNextStartedActivity();
        assertEquals(SetupWizardWifi.class.getName(), next.getComponent().getClassName());
        assertEquals("Kitchen phone", NotificationUtils.getStoredDeviceName(app));

        List<PrivacyOption> phone = DataBaseWrapper.getApplicationsByType(1);
        assertEquals(1, phone.size());
        assertEquals("com.draratro.sid.notifybravia.dummy", phone.get(0).getDescription());
        List<PrivacyOption> apps = DataBaseWrapper.getApplicationsByType(3);
        assertEquals(1, apps.size());
        assertEquals("Chat", apps.get(0).getTitle());
        assertTrue(DataBaseWrapper.isApplicationChecked("com.example.chat"));
    }
}
