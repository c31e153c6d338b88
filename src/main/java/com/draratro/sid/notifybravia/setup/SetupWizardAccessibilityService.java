/*
 * Runs the wizard step that asks the user to turn on notification access for this app. Next opens
 * the system notification listener settings with request 124. On return, the state from
 * NotificationState decides the outcome: OFF keeps the screen open with a toast, and anything else
 * moves on to SettingsActivity with request 123. Exit asks for confirmation, then finishes with
 * result 321. A 321 result coming back from SettingsActivity is passed on in the same way, so
 * every wizard screen behind this one closes too.
 */
package com.draratro.sid.notifybravia.setup;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.draratro.sid.notifybravia.R;
import com.draratro.sid.notifybravia.state.AccessibilityState.AccessibilityStatus;
import com.draratro.sid.notifybravia.state.NotificationState;
import com.draratro.sid.notifybravia.ui.SettingsActivity;
import com.draratro.sid.notifybravia.util.AlertDialogFragment;
import com.draratro.sid.notifybravia.util.Logger;
import com.draratro.sid.notifybravia.util.NotificationUtils;

public class SetupWizardAccessibilityService extends Activity {

    /**
     * OK button of the exit dialog. Result 321 is set before finish, so a wizard step that
     * launched this one with request 123 sees 321 and closes as well.
     */
    private final DialogInterface.OnClickListener exitListener = new
            DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int i) {
                    setResult(321);
                    finish();
                }
            };

    /**
     * Cancel only closes the dialog and leaves this wizard step open.
     */
    private final DialogInterface.OnClickListener cancelListener = new
            DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int i) {
                }
            };

    /**
     * Only two request codes are acted on: 124 for the system settings screen and 123 for
     * SettingsActivity. Any other combination returns early and leaves the screen open.
     */
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode,
                          final Intent intent) {
        Logger.verbose("SetupWizardAlertsOnTv",
                "onActivityResult " + requestCode + "-" + resultCode);

        // The Next handler sets this flag to true just before leaving for settings, and it is
        // cleared on every return, whatever the request code.
        NotificationUtils.saveDefaultLaunchFlag(getApplicationContext(), false);

        if (124 == requestCode) {
            Logger.verbose("SetupWizardAlertsOnTv", "Setup complete");
            // The result code from the settings screen is ignored, because that screen does not
            // report whether access was granted. The state read from NotificationState decides the
            // next step instead.
            AccessibilityStatus status = NotificationState.getAccessibilityState().getState();
            Logger.verbose("SetupWizardAlertsOnTv",
                    "Setup complete : " + (status == AccessibilityStatus.ON));
            // When it is OFF, the screen stays open with a toast so the user can press Next again.
            if (status == AccessibilityStatus.OFF) {
                Toast.makeText(this,
                        getString(R.string.notification_service_setup_off), Toast.LENGTH_SHORT)
                        .show();
                return;
            } else {
                NotificationUtils.saveFirstSetupCompleted(getApplicationContext(),
                        false);
                final Intent i = new Intent(this, SettingsActivity.class);

                // Request 123 lets a 321 result from SettingsActivity be recognised below and
                // passed on, so this screen stays open behind it.
                startActivityForResult(i,
                        123);
                return;
            }
        } else if (123 == requestCode
                && 321 == resultCode) {
            Logger.verbose("SetupWizardAlertsOnTv", "finishing app");
            setResult(321);
        } else {
            // For example, request 123 with a result other than 321 (the user backed out of
            // SettingsActivity) lands here, and the wizard step stays visible.
            return;
        }

        // Reached only after an exit result, which closes this screen and, through the 321 set
        // above, each wizard step behind it.
        finish();
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wizard_accessibility_service);
        Logger.verbose("SetupWizardAlertsOnTv", "oncreate");
        final Button buttonExit = (Button) findViewById(R.id.button_exit);
        final TextView tv = (TextView) findViewById(R.id.accessibility_service_setup_note);
        Context context = getApplicationContext();
        // The label of the application is substituted into the format specifier of the setup note
        // string.
        String appName = context.getString(context.getApplicationInfo().labelRes);
        String notificationSetupNote = String.format(getString(R.string.accessibility_service_setup_note), appName);
        tv.setText(notificationSetupNote);

        buttonExit.setOnClickListener(
                new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        Logger.verbose("SetupWizardAlertsOnTv", "Exiting");

                        final String title = getString(R.string.alert_title_alert);
                        final String message = getString(R.string.alert_box_message);
                        final String[] buttons = {
                                getString(R.string.button_ok),
                                getString(R.string.button_cancel)
                        };
                        final AlertDialogFragment confirm =
                                new AlertDialogFragment(
                                        SetupWizardAccessibilityService.this,
                                        title,
                                        message,
                                        buttons[0],
                                        buttons[1],
                                        null,
                                        exitListener,
                                        cancelListener);
                        confirm.show(getFragmentManager(), null);

                    }
                }
        );
        final Button buttonNext = (Button) findViewById(R.id.button_next);
        buttonNext.setOnClickListener(
                new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        Logger.verbose("SetupWizardAlertsOnTv", "nextButton clicked");
                        // Set before leaving the app so it is in place while the settings screen
                        // is showing. onActivityResult clears it again.
                        NotificationUtils.saveDefaultLaunchFlag(getApplicationContext(), true);
                        Intent intent;
                        intent = new Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS);
                        // Request 124 routes the return into the first branch of onActivityResult.
                        startActivityForResult(intent, 124);

                    }
                }
        );
    }

}
