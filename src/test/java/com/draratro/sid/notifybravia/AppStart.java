/*
 * Boots the application under Robolectric, opens SetupWizardWelcomeScreen and prints what it
 * shows: the application class, the screen's title, its welcome text, the prefilled phone name and
 * the button label. It then prints the title, message and two buttons of any dialog still showing.
 * It asserts nothing and only reports.
 */
package com.draratro.sid.notifybravia;

import android.app.AlertDialog;
import android.app.Application;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.draratro.sid.notifybravia.setup.SetupWizardWelcomeScreen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import static org.robolectric.Shadows.shadowOf;

/**
 * The README's start: Robolectric plays the phone, the manifest's NotificationApplication starts,
 * the launcher activity opens, and what the screen and its dialog show is printed.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() {
        // Robolectric has already created the application for the test by the time this runs, so
        // it is read before the activity is built.
        Application app = RuntimeEnvironment.getApplication();
        SetupWizardWelcomeScreen screen = Robolectric.setupActivity(SetupWizardWelcomeScreen.class);
        // Runs the main-looper work posted during setup, so text filled in and any dialog shown
        // after onCreate appear in the printout.
        shadowOf(screen.getMainLooper()).idle();
        System.out.println("application: " + app.getClass().getName());
        System.out.println("screen: " + screen.getClass().getSimpleName() + " \"" + screen.getTitle() + "\"");
        System.out.println("  " + ((TextView) screen.findViewById(R.id.welcome_msg_content_tv)).getText());
        System.out.println("  phone name: [" + ((EditText) screen.findViewById(R.id.device_name_et)).getText() + "]");
        System.out.println("  button: " + ((Button) screen.findViewById(R.id.button_continue)).getText());
        // getLatestDialog can return null when no dialog was shown; the null and isShowing checks
        // then skip the dialog lines.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("dialog: " + shadowOf(dialog).getTitle());
            System.out.println("  " + shadowOf(dialog).getMessage());
            System.out.println("  [" + dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText() + "] ["
                    + dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText() + "]");
        }
    }
}
