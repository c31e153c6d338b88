/*
 * Shows the wizard's Wi-Fi step and keeps its status area in line with the device's Wi-Fi state. A
 * receiver is registered in onStart and unregistered in onStop, and it calls updateWifiStatus on
 * Wi-Fi and connectivity broadcasts. The same method also runs on start and after the user returns
 * from system Wi-Fi settings. The next button, enabled only while connected to a router, opens the
 * TV connection step with request code 123, and confirming exit sets result 321 and finishes. A
 * 321 result returned under code 123 is passed up with setResult, so the welcome screen closes as
 * well.
 */
package com.draratro.sid.notifybravia.setup;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.draratro.sid.notifybravia.R;
import com.draratro.sid.notifybravia.util.AlertDialogFragment;
import com.draratro.sid.notifybravia.util.Logger;
import com.draratro.sid.notifybravia.util.NotificationUtils;

public class SetupWizardWifi extends Activity {

    private static final String TAG = "SetupWizardWifi";

    /**
     * True only between this instance's onStart and onStop, and view updates are skipped outside
     * that window.
     */
    private boolean isVisible = false;

    private RelativeLayout statusLayout;

    private Button nextButton;

    private ImageView statusImage;

    /**
     * Opens the TV connection step; its result arrives in onActivityResult under code 123.
     */
    private final View.OnClickListener nextClickListener = new View.OnClickListener() {

        @Override
        public void onClick(final View v) {
            final Intent intent = new Intent(
                    SetupWizardWifi.this,
                    SetupWizardTvConnection.class);
            startActivityForResult(intent, 123);
        }
    };
    /**
     * Asks for confirmation before leaving the wizard; the alert title string is used as the
     * fragment tag.
     */
    private final View.OnClickListener exitClickListener = new View.OnClickListener() {

        @Override
        public void onClick(final View v) {
            final AlertDialogFragment exitDialog = new AlertDialogFragment(
                    SetupWizardWifi.this,
                    getString(R.string.alert_title_alert),
                    getString(R.string.alert_box_message),
                    getString(R.string.button_ok),
                    getString(R.string.button_cancel),
                    null,
                    exitConfirmListener,
                    exitCancelListener);

            exitDialog.show(getFragmentManager(),
                    getString(R.string.alert_title_alert));
        }
    };

    /**
     * Result 321 tells the calling welcome screen to finish as well, so confirming exit closes the
     * whole wizard.
     */
    private final DialogInterface.OnClickListener exitConfirmListener = new DialogInterface.OnClickListener() {

        @Override
        public void onClick(final DialogInterface dialog, final int id) {
            setResult(321);
            finish();
        }
    };

    /**
     * Cancel takes no action, so the user stays on this step.
     */
    private final DialogInterface.OnClickListener exitCancelListener = new DialogInterface.OnClickListener() {

        @Override
        public void onClick(final DialogInterface dialog, final int id) {

        }
    };

    /**
     * Recreated in each onStart and unregistered in onStop, so each visible period has its own
     * registration.
     */
    private WifiStateReceiver wifiReceiver;

    private void registerWifiReceiver() {
        wifiReceiver = new WifiStateReceiver();
        final IntentFilter filter = new IntentFilter();
        filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        registerReceiverWithFilter(wifiReceiver, filter);
    }

    /**
     * Only broadcasts from senders holding permission.ALLOW_BROADCAST are delivered. The null
     * handler argument makes onReceive run on the main thread, which updateWifiStatus needs
     * because it changes views.
     */
    private void registerReceiverWithFilter(
            final BroadcastReceiver broadcastReceiver,
            final IntentFilter filter) {

        Logger.info(TAG, "registerReceiver");
        // Null arguments make this a no-op, and nothing is registered.
        if (broadcastReceiver == null || filter == null) {
            return;
        }
        registerReceiver(broadcastReceiver, filter,
                "permission.ALLOW_BROADCAST", null);
    }

    /**
     * Has three display states. With Wi-Fi off it shows the off layout; with Wi-Fi on but not
     * connected to a router it shows the not-connected layout; when connected it shows the SSID in
     * the connected layout. In the connected case the not-connected view is drawn first and then
     * replaced at once. View changes are skipped while isVisible is false, but the connection
     * state is still logged whenever Wi-Fi is on.
     */
    private void updateWifiStatus() {
        if (NotificationUtils.isWifiEnabled(this)) {
            if (isVisible) {
                nextButton.setEnabled(false);
                nextButton.setTextColor(getResources().getColor(
                        R.color.button_disabled_color));
                final View view = getLayoutInflater().inflate(R.layout.wifi_on_layout, null);
                final TextView statusText = (TextView) view.findViewById(R.id.network_current_status);
                statusText.setText(R.string.wifi_network_not_connected_text);
                // removeAllViews before addView leaves exactly one status view in the layout.
                statusLayout.removeAllViews();
                statusLayout.addView(view);
                statusImage.setImageResource(R.drawable.mobile_nb_image_wifi_unknown);
            }
            String log;
            if (NotificationUtils.isWifiConnectedToRouter(this)) {
                if (isVisible) {
                    nextButton.setEnabled(true);
                    nextButton.setTextColor(getResources().getColor(
                            R.color.color_c5));
                    // The SSID from NotificationUtils fills the placeholder of the success string.
                    final String statusTitle = String.format(
                            getString(R.string.wifi_screen_success_connect),
                            NotificationUtils.getWifiSsid(this));
                    final View view = getLayoutInflater().inflate(R.layout.wifi_connected_layout, null);
                    final TextView statusText = (TextView) view.findViewById(R.id.network_current_status);
                    statusText.setText(statusTitle);
                    statusLayout.removeAllViews();
                    statusLayout.addView(view);
                    statusImage.setImageResource(R.drawable.mobile_nb_image_wifi_on);
                }
                log = " Wifi Connected ";
            } else {
                log = " Wifi Disconnected ";
            }
            Logger.info(TAG, log);
        } else if (isVisible) {
            nextButton.setEnabled(false);
            nextButton.setTextColor(getResources().getColor(
                    R.color.button_disabled_color));
            final View view = getLayoutInflater().inflate(R.layout.wifi_off_layout, null);
            final TextView statusText = (TextView) view.findViewById(R.id.network_current_status);
            statusText.setText(R.string.wifi_network_off_text);
            statusLayout.removeAllViews();
            statusLayout.addView(view);
            statusImage.setImageResource(R.drawable.mobile_nb_image_wifi_off);
        }
    }

    /**
     * Code 124 is the return from system Wi-Fi settings and triggers a refresh. Code 123 with
     * result 321 passes 321 on to the welcome screen and finishes.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        Logger.verbose(TAG, "onActivityResult " + requestCode + "-" + resultCode);
        if (124 == requestCode) {
            updateWifiStatus();
        } else if (123 == requestCode && 321 == resultCode) {
            Logger.verbose(TAG, "finishing app");
            setResult(321);
            finish();
        }

    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wizard_wifi);
        Logger.verbose(TAG, "onCreate");
        nextButton = (Button) findViewById(R.id.button_next);
        nextButton.setOnClickListener(nextClickListener);
        ((Button) findViewById(R.id.button_exit)).setOnClickListener(exitClickListener);
        statusImage = (ImageView) findViewById(R.id.network_connection_img);
        statusLayout = (RelativeLayout) findViewById(R.id.network_status_layout);
    }

    @Override
    protected void onStart() {
        super.onStart();
        Logger.verbose(TAG, "onStart");
        registerWifiReceiver();
        // isVisible is set before the first update so that this update draws the views.
        isVisible = true;
        updateWifiStatus();

    }

    @Override
    protected void onStop() {
        Logger.verbose(TAG, "onStop");
        // Unregisters the receiver added in onStart; clearing isVisible stops view updates until
        // the next start.
        unregisterReceiver(wifiReceiver);
        isVisible = false;
        super.onStop();
    }

    /**
     * Refreshes the status for any of the three registered actions; the action check matches the
     * filter set in registerWifiReceiver.
     */
    private class WifiStateReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            Logger.info("LocalWifiStateReceiver", " onReceive");
            final String action = intent.getAction();
            if (action.equals(WifiManager.NETWORK_STATE_CHANGED_ACTION) ||
                    action.equals(WifiManager.WIFI_STATE_CHANGED_ACTION) ||
                    action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                updateWifiStatus();
            }
        }
    }

    /**
     * Opens system Wi-Fi settings with request code 124, so onActivityResult refreshes the status
     * when the user comes back.
     */
    public void onWifiSettingClick(final View view) {
        final Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
        startActivityForResult(intent, 124);
    }
}
