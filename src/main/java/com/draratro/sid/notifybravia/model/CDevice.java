/*
 * Turns discovery events and send requests into actions. Results go out as local broadcasts that
 * carry a result string, and outgoing messages go to the last stored DIAL device.
 */
package com.draratro.sid.notifybravia.model;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.draratro.sid.notifybravia.storage.DataBaseWrapper;
import com.draratro.sid.notifybravia.util.Logger;
import com.draratro.sid.notifybravia.util.NotificationSender;

public class CDevice {

	private final LocalBroadcastManager localBroadcast;

	public CDevice(Context context) {

		Logger.info("CDevice", "CDevice cons-" + context);
		localBroadcast = LocalBroadcastManager.getInstance(context);
	}

	public void onPeersAvailable() {

		sendResult("DISCOVERED_DEVICE");
		Logger.info("CDevice", "onPeersAvailable END");
	}

	public void sendDataToRemoteDevice(Context context, final String message, int type){
		
		Logger.info("CDevice", "sendDataToRemoteDevice start");
		
		// When the database holds no previous DIAL device, the message is dropped without any
		// error.
		final DeviceInfo device = DataBaseWrapper.getPreviousDialDevice();
		if (device != null) {
			NotificationSender.sendDataToConnectedDevice(device, message,type);
		}
		Logger.info("CDevice", "sendDataToRemoteDevice END");
	}

	public void sendResult(final String result) {

		Logger.info("CDevice", "sendResult message " + result);

		// Receivers must register in the same process for this action and read the result from the
		// NOTIFICATION_MESSAGE extra.
		Intent intent = new Intent("com.draratro.findia.NOTIFICATION");
		intent.putExtra("NOTIFICATION_MESSAGE", result);
		localBroadcast.sendBroadcast(intent);
	}

	public void reportResult(String message) {
		sendResult(message);
	}

}
