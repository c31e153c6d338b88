/*
 * Runs the first wizard screen. On creation it either forwards a user whose setup is already done
 * to SettingsActivity, or shows the layout, the EULA dialog and a device name field. In both cases
 * it starts a background task that fills the application table, but only when the table is empty:
 * first a placeholder phone row, then one row per installed package that passes the filter. The
 * continue button saves the trimmed name and opens the Wi-Fi step or the TV connection step with
 * request code 123, depending on whether Wi-Fi is connected to a router. A 321 result coming back
 * under that code finishes this screen too, so an exit confirmed further down the chain closes the
 * whole wizard.
 */
package com.draratro.sid.notifybravia.setup;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.draratro.sid.notifybravia.R;
import com.draratro.sid.notifybravia.model.PrivacyOption;
import com.draratro.sid.notifybravia.storage.DataBaseWrapper;
import com.draratro.sid.notifybravia.ui.NotificationApplication;
import com.draratro.sid.notifybravia.ui.SettingsActivity;
import com.draratro.sid.notifybravia.util.Constants;
import com.draratro.sid.notifybravia.util.Logger;
import com.draratro.sid.notifybravia.util.NotificationUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * First setup wizard screen: EULA, device name and initial application list.
 */
public class SetupWizardWelcomeScreen extends Activity {

    private static final String TAG = "SetupWizardWelcomeScreen";
    /**
     * Application context, set first thing in onCreate; the background task reads it, so it must
     * be assigned before the task is started.
     */
    private Context appContext;
    /**
     * Application label read from labelRes in onCreate and formatted into the welcome message.
     */
    private String appLabel;
    /**
     * Assigned in setupViews; nameWatcher reads it, which works because the watcher only fires on
     * user edits made after setupViews has returned.
     */
    private Button continueButton;
    /**
     * Cached EULA fragment, reused or looked up by tag so that only one dialog is shown.
     */
    private EulaDialogFragment eulaDialog = null;

    /**
     * Enables the continue button only while the name has a non-whitespace character: "   " trims
     * to length 0 and disables it, while " TV " enables it. The initial setText in setupViews does
     * not reach it, because the watcher is attached afterwards.
     */
    private final TextWatcher nameWatcher = new TextWatcher() {

        @Override
        public void beforeTextChanged(final CharSequence s, final int start,
                                      final int count, final int after) {

        }

        @Override
        public void onTextChanged(final CharSequence s, final int start,
                                  final int before, final int count) {

        }

        @Override
        public void afterTextChanged(final Editable s) {
            final String nameValue = s.toString();
            Logger.verbose(TAG,
                    "onEditorLitener nameValue: " + nameValue);
            if (nameValue.trim().length() == 0) {
                continueButton.setEnabled(false);
            } else {
                continueButton.setEnabled(true);
            }
        }

    };


    /**
     * Modal EULA dialog, public and static so the framework can re-create it after the activity is
     * rebuilt. Accept stores true. Reject stores false and finishes the hosting activity.
     * Cancelling, for example with Back, finishes the activity without writing the preference, so
     * the dialog appears again on the next launch.
     */
    public static class EulaDialogFragment extends DialogFragment {
        @Override
        public Dialog onCreateDialog(final Bundle savedInstanceState) {
            Logger.verbose(TAG, "NotifyDialog onCreateDialog");

            // A fixed app name fills the placeholder of the EULA message string.
            final String dialogMsg = String.format(
                    getString(R.string.screen_welcome_eula_msg), "Notify BRAVIA");
            return new AlertDialog.Builder(getActivity(), AlertDialog.THEME_HOLO_LIGHT)
                    .setMessage(dialogMsg).setTitle(getString(R.string.eula_title))
                    .setPositiveButton(getString(R.string.button_accept), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(final DialogInterface dialog, final int id) {
                            // AlertDialog's default handling dismisses the dialog after this, and
                            // the user stays on the welcome screen.
                            setEulaAccepted(getActivity(), true);
                        }
                    }).setNegativeButton(getString(R.string.button_reject), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(final DialogInterface dialog, final int id) {
                            // Stores false explicitly, then closes both the dialog and the screen;
                            // isEulaAccepted keeps returning false, so the dialog shows again on
                            // the next start.
                            setEulaAccepted(getActivity(), false);
                            if (dialog != null) {
                                dialog.dismiss();
                            }
                            getActivity().finish();
                        }
                    }).create();
        }

        @Override
        public void onCancel(final DialogInterface d) {
            super.onCancel(d);
            if (d != null) {
                d.dismiss();
            }
            getActivity().finish();
        }
    }

    /**
     * Writes the flag under the key eula_launch in the default shared preferences. commit writes
     * synchronously, so a following isEulaAccepted call sees the new value.
     */
    public static void setEulaAccepted(final Context context, final boolean isEulaAccepted) {
        final Context appContext = context.getApplicationContext();
        PreferenceManager.getDefaultSharedPreferences(appContext)
                .edit()
                .putBoolean("eula_launch",
                        isEulaAccepted).commit();
    }

    /**
     * Reads the same key with a default of false, so until accept has been pressed setupViews
     * shows the dialog.
     */
    public static boolean isEulaAccepted(final Context context) {
        final Context appContext = context.getApplicationContext();
        return PreferenceManager.getDefaultSharedPreferences(appContext)
                .getBoolean("eula_launch", false);

    }

    /**
     * Runs on the AsyncTask worker thread. If the application table already has rows, nothing is
     * read or written, so packages installed later are not added here. On the first fill the
     * placeholder phone row is inserted before the scanned apps.
     */
    private void loadPackages() {
        Logger.verbose(TAG, "getPackagesDetail");
        if (!DataBaseWrapper.isApplicationTableEmpty()) {
            Logger.verbose(TAG, "getPackagesDetail Application Table already has data.");
        } else {
            Logger.verbose(TAG, "getPackagesDetail Application Table is Empty. First time saving");
            storeDummyPhoneApp();
            collectInstalledApps();
            Logger.verbose(TAG, "getPackagesDetail END");
        }
    }

    /**
     * Scans the installed packages and stores a PrivacyOption for each one that passes the filter
     * below. This app's own package and the names in Constants.callAppPackageNames are skipped up
     * front. A package whose ApplicationInfo lookup throws NameNotFoundException is logged and
     * skipped, and the loop moves on to the next package.
     */
    private void collectInstalledApps() {
        final String packageName = appContext.getPackageName();
        final List<String> callAppPackages = getCallPackageNames();
        final Set<String> inCallServicePackages = NotificationApplication.getInCallServicePackages();
        final PackageManager pm = this.appContext.getPackageManager();
        final List<PackageInfo> packList = pm.getInstalledPackages(0);
        // When no packages come back nothing is stored here, but the placeholder row from
        // storeDummyPhoneApp is already in the table.
        if (packList == null || packList.isEmpty()) {
            return;
        }
        final List<PrivacyOption> installedApps = new ArrayList<PrivacyOption>();
        Logger.verbose(TAG, "getPackagesDetail START " + packList.size());
        for (int i = 0; i < packList.size(); i++) {
            final PackageInfo pi = packList.get(i);
            try {
                if (pi.packageName.equals(packageName) || callAppPackages.contains(pi.packageName)) {
                    Logger.verbose(TAG, "This is either call or Current NotifyBRAVIA Application");
                    Logger.verbose(TAG, "AppName: " + pi.applicationInfo.loadLabel(pm).toString()
                            + " , packageName: " + pi.packageName);
                    continue;
                }
                ApplicationInfo ai = pm.getApplicationInfo(
                        pi.packageName, 0);
                Logger.verbose(TAG, "AppName: " + pi.applicationInfo.loadLabel(pm).toString()
                        + " , packageName: " + pi.packageName);
                // A null launch intent means the package can only get a row through the
                // not-installed branch below. For example, a launchable package with
                // FLAG_PERSISTENT set is dropped, while a package without FLAG_INSTALLED is kept
                // even when it has no launch intent.
                final Intent launchIntent = NotificationUtils.getLaunchIntent(appContext, pi.packageName);
                // Launchable, non-persistent apps outside the excluded set, or apps not flagged as installed
                if ((launchIntent != null &&
                        !inCallServicePackages.contains(pi.packageName)
                        && (ai.flags & ApplicationInfo.FLAG_PERSISTENT) == 0
                ) ||
                        (ai.flags & ApplicationInfo.FLAG_INSTALLED) == 0
                        ) {
                    // Every scanned row starts with selection state 1 and app type 3, whereas the
                    // placeholder phone row uses type 1.
                    PrivacyOption app = new PrivacyOption();
                    app.setTitle(pi.applicationInfo.loadLabel(pm).toString());
                    app.setPackageName(pi.packageName);
                    app.setSelectionState(1);
                    app.setAppType(3);
                    installedApps.add(app);
                }
            } catch (PackageManager.NameNotFoundException e) {
                Logger.error(TAG, "NameNotFoundException");
            }
        }
        storeInstalledApps(installedApps);
    }

    /**
     * Records the placeholder package name as the phone package and inserts one row for it, titled
     * from the phone app string resource, ahead of the scanned apps.
     */
    private void storeDummyPhoneApp() {
        NotificationUtils.savePhonePackageName(appContext, "com.draratro.sid.notifybravia.dummy");
        PrivacyOption app = new PrivacyOption();
        app.setTitle(getString(R.string.phone_app_name));
        app.setPackageName("com.draratro.sid.notifybravia.dummy");
        app.setSelectionState(1);
        app.setAppType(1);
        final List<PrivacyOption> installedApps = new ArrayList<PrivacyOption>();
        installedApps.add(app);
        storeInstalledApps(installedApps);
    }

    /**
     * Inserts rows one at a time in list order; an empty list inserts nothing.
     */
    private void storeInstalledApps(final List<PrivacyOption> installedApps) {
        Logger.verbose(TAG, "storeInstalledAppToDataBase installedApps size: " + installedApps.size());
        for (final PrivacyOption installedApp : installedApps) {
            Logger.verbose(TAG, "storeInstalledAppToDataBase AppName: " + installedApp.getTitle());
            DataBaseWrapper.insertApplication(installedApp);
        }
    }

    /**
     * Builds the wizard UI: the EULA dialog when it has not been accepted yet, the device name
     * field prefilled from storage, the welcome text and the continue handler.
     */
    private void setupViews() {
        // isAdded guards against showing a second copy when setupViews runs again on the same
        // instance, or when the framework has restored the dialog into a recreated one.
        if (!isEulaAccepted(appContext)) {
            if (eulaDialog == null) {
                eulaDialog = (EulaDialogFragment) getFragmentManager()
                        .findFragmentByTag(EulaDialogFragment.class.getName());
            }
            if (eulaDialog == null) {
                eulaDialog = new EulaDialogFragment();
            }
            if (!eulaDialog.isAdded())
                eulaDialog.show(getFragmentManager(), EulaDialogFragment.class.getName());
        }
        // Keeps the keyboard hidden when the screen opens; the touch listener switches the mode to
        // unspecified so the keyboard can appear once the user taps the field.
        getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        final EditText nameField = (EditText) findViewById(R.id.device_name_et);
        nameField.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                nameField.requestLayout();
                getWindow().setSoftInputMode(
                        WindowManager.LayoutParams.SOFT_INPUT_STATE_UNSPECIFIED);
                // Returning false lets the EditText handle the touch as usual, so focus and cursor
                // placement still happen.
                return false;
            }
        });
        nameField.setText(NotificationUtils.getStoredDeviceName(appContext));
        // Places the cursor at the end of the restored name.
        nameField.setSelection(nameField.getText().length());
        nameField.addTextChangedListener(nameWatcher);
        final TextView welcomeMsgText = (TextView) findViewById(R.id.welcome_msg_content_tv);
        final String welcomeMsg = String.format(getString(R.string.welcome_msg_content), appLabel);
        welcomeMsgText.setText(welcomeMsg);
        // Snapshot of the stored name at setup time; the click handler falls back to it when a new
        // name is rejected.
        final String originalName = nameField.getText().toString();
        continueButton = (Button) findViewById(R.id.button_continue);
        continueButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View v) {
                final String enteredName = nameField.getText().toString()
                        .trim();
                // The emptiness and length checks run only when the trimmed text differs from the
                // snapshot. Example: with the snapshot "Living Room", an entry of "  " trims to
                // empty, so the snapshot is restored and saved and a toast is shown. A
                // 26-character entry is restored the same way, while 25 characters pass.
                if (!originalName.equals(enteredName)) {
                    if (enteredName == null || enteredName.isEmpty()) {
                        nameField.setText(originalName);
                        NotificationUtils.saveDeviceName(getApplicationContext(), originalName);
                        Toast.makeText(
                                getApplicationContext(),
                                getString(R.string.screen_welcome_device_name_empty_error),
                                Toast.LENGTH_LONG).show();
                        return;
                    } else if (enteredName.length() > 25) {
                        nameField.setText(originalName);
                        NotificationUtils.saveDeviceName(getApplicationContext(), originalName);
                        Toast.makeText(
                                getApplicationContext(),
                                getString(R.string.screen_welcome_device_name_max_error),
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                }
                // On acceptance the field shows the trimmed name, and that name is saved before
                // navigating.
                nameField.setText(enteredName);
                NotificationUtils.saveDeviceName(getApplicationContext(), enteredName);
                final Intent intent;
                // Without a Wi-Fi router connection the Wi-Fi step comes next; otherwise that step
                // is skipped.
                if (!NotificationUtils.isWifiConnectedToRouter(getApplicationContext())) {
                    intent = new Intent(
                            SetupWizardWelcomeScreen.this,
                            SetupWizardWifi.class);
                } else {
                    intent = new Intent(
                            SetupWizardWelcomeScreen.this,
                            SetupWizardTvConnection.class);
                }
                // Request code 123 pairs with onActivityResult, which closes this screen when the
                // result is 321.
                startActivityForResult(
                        intent,
                        123);
            }

        });
    }

    List<String> getCallPackageNames() {
        // Returns a new mutable list on every call, so callers cannot change
        // Constants.callAppPackageNames through it.
        final List<String> callAppPackages = new ArrayList<String>(Constants.callAppPackageNames.length);
        for (String callAppPackage : Constants.callAppPackageNames) {
            callAppPackages.add(callAppPackage);
        }
        Logger.verbose(TAG, "getCallPackagesName callAppPackages: " + callAppPackages);
        return callAppPackages;
    }

    /**
     * Finishes only for request 123 with result 321. Any other result, including the cancelled
     * result from a plain Back press on the next screen, leaves this screen open.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        Logger.verbose(TAG, "onActivityResult " + requestCode + "-" + resultCode);
        if (123 == requestCode
                && 321 == resultCode) {
            Logger.verbose(TAG, "finishing app");
            finish();
        }
    }

    /**
     * The task is started before the branch below, so the application table is filled even when
     * the user is sent straight to settings.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        appContext = getApplicationContext();
        final ApplicationInfo applicationInfo = appContext.getApplicationInfo();
        final int stringId = applicationInfo.labelRes;
        appLabel = appContext.getString(stringId);
        boolean firstSetupStatus = NotificationUtils.isFirstSetupCompleted(appContext);
        boolean resetupStatus = NotificationUtils.isResetupInProgress(appContext);
        Logger.verbose(TAG, "onCreate resetupStatus: " + resetupStatus
                + " firstSetupStatus: " + firstSetupStatus);
        new LoadApplicationsTask().execute();

        // A completed first setup with no resetup pending goes to settings and takes this screen
        // off the back stack; otherwise the resetup flag is cleared and the wizard is shown.
        if (firstSetupStatus && !resetupStatus) {
            Logger.verbose(TAG, "Launching Settings");
            final Intent intent = new Intent(this, SettingsActivity.class);
            startActivity(intent);
            finish();
        } else {
            NotificationUtils.saveResetupInProgress(appContext, false);
            setContentView(R.layout.activity_wizard);
            setupViews();
        }

    }

    /**
     * Moves the package scan off the main thread; it returns nothing and has no completion
     * callback, so the UI does not wait for it.
     */
    private class LoadApplicationsTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... voids) {
            Logger.verbose(TAG, "LoadApplications doInbackground");
            loadPackages();
            Logger.verbose(TAG, "LoadApplications doInbackground END");
            return null;
        }
    }

}
