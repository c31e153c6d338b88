/*
 * Runs the wizard step that explains how to connect to a TV. Next opens SetupWizardTvList with the
 * TV_LIST_SETUP extra set to true and request code 123. Exit asks for confirmation and finishes
 * with result 321. A 321 result coming back from the TV list is passed on so the whole wizard
 * closes.
 */
package com.draratro.sid.notifybravia.setup;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.draratro.sid.notifybravia.R;
import com.draratro.sid.notifybravia.util.AlertDialogFragment;
import com.draratro.sid.notifybravia.util.Logger;

public class SetupWizardTvConnection extends Activity {

    /**
     * Confirming exit sets result 321 before finishing, so the step that started this screen can
     * close in turn.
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
     * Cancel does nothing beyond closing the dialog.
     */
    private final DialogInterface.OnClickListener cancelListener = new
            DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int i) {
                }
            };

    /**
     * Only the exit result from the TV list screen is acted on. Pressing back there returns a
     * different result, and this screen stays open.
     */
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode,
                          final Intent intent) {
        if (123 == requestCode
                && 321 == resultCode) {
            Logger.verbose("SetupWizardHowToConnect", "finishing app");
            setResult(321);
            finish();
        }
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wizard_tv_connection);

        final Button buttonNext = (Button) findViewById(R.id.button_next);
        buttonNext.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent i = new Intent(SetupWizardTvConnection.this, SetupWizardTvList.class);
                        // The TV list reads this extra in onCreate. On its first onStart it then
                        // clears the stored devices and starts a new search.
                        i.putExtra("TV_LIST_SETUP",
                                true);
                        startActivityForResult(i, 123);
                    }
                }
        );


        final Button buttonExit = (Button) findViewById(R.id.button_exit);
        buttonExit.setOnClickListener(
                new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {

                        final String title = getString(R.string.alert_title_alert);
                        final String message = getString(R.string.alert_box_message);
                        final String[] buttons = {
                                getString(R.string.button_ok),
                                getString(R.string.button_cancel)
                        };
                        final AlertDialogFragment confirm =
                                new AlertDialogFragment(
                                        SetupWizardTvConnection.this,
                                        title,
                                        message,
                                        buttons[0],
                                        buttons[1],
                                        null,
                                        exitListener,
                                        cancelListener);
                        // The dialog title also serves as the fragment tag.
                        confirm.show(getFragmentManager(), title);
                    }
                }
        );

    }

}
