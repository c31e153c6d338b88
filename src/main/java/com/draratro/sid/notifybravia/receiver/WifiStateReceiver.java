/*
 * Turns Wi-Fi and connectivity broadcasts into WifiState actions. Any of three actions triggers a
 * fresh check of whether Wi-Fi is enabled. If it is, WIFI_ON is sent first, then WIFI_CONNECT or
 * WIFI_DISCONNECT depending on whether the Wi-Fi network is connected; otherwise only WIFI_OFF is
 * sent.
 */
package com.draratro.sid.notifybravia.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;

import com.draratro.sid.notifybravia.state.WifiState;
import com.draratro.sid.notifybravia.state.WifiState.WifiAction;
import com.draratro.sid.notifybravia.util.Logger;
import com.draratro.sid.notifybravia.util.NotificationUtils;

public class WifiStateReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		// This method is called when the BroadcastReceiver is receiving an Intent broadcast.
		Logger.info("WifiStateReceiver", " onReceive");
		if (null == context || null == intent) {
			Logger.warn("WifiStateReceiver",
					"WifiStateReceiver context or intent is null");
			return;
		}
		String action = intent.getAction();

		// A broadcast without an action cannot be matched, so it is dropped before any state is
		// touched.
		if (null == action)  {
			Logger.warn("WifiStateReceiver", "WifiStateReceiver action not found");
			return;
		}

		if (action.equals(WifiManager.NETWORK_STATE_CHANGED_ACTION)
				|| (action.equals(WifiManager.WIFI_STATE_CHANGED_ACTION))
				|| (action.equals(ConnectivityManager.CONNECTIVITY_ACTION))) {
			// The state is read from the system rather than from intent extras, so all three
			// actions lead to the same checks.
			boolean isWifiEnabled = NotificationUtils.isWifiEnabled(context);
			Logger.info("WifiStateReceiver", " onReceive isWifiEnable " + isWifiEnabled);
			if (isWifiEnabled) {
				WifiState.getInstance().onAction(WifiAction.WIFI_ON);
				final ConnectivityManager connMgr = (ConnectivityManager) context
						.getSystemService(Context.CONNECTIVITY_SERVICE);
				final NetworkInfo wifi = connMgr
						.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

				// Without Wi-Fi network info, WIFI_ON has already been sent but no connect or
				// disconnect action follows.
				if (null == wifi) {
					Logger.warn("WifiStateReceiver",
							"Network information not avaliable or null");
					return;
				}
				if (wifi.isConnected()) {
					WifiState.getInstance().onAction(WifiAction.WIFI_CONNECT);
					Logger.info("WifiStateReceiver", " Wifi Connected ");
				} else {
					Logger.info("WifiStateReceiver", " Wifi Disconnected ");
					WifiState.getInstance().onAction(WifiAction.WIFI_DISCONNECT);
				}
			} else {
				WifiState.getInstance().onAction(WifiAction.WIFI_OFF);
			}
		}
	}
}
