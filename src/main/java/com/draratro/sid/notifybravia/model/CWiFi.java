package com.draratro.sid.notifybravia.model;

import android.content.Context;

import com.draratro.sid.notifybravia.util.Logger;

public final class CWiFi implements DiscoveryListener {

	/**
	 * This is an eager singleton, and every caller shares its state.
	 */
	private static final CWiFi instance = new CWiFi();
	private CDevice device = null;
	private DialFinder dialFinder;
	private boolean initialized;
	private Context context;

	private CWiFi() {

	}

	/* get the CWiFi instance */
	public static CWiFi getInstance() {
		return instance;

	}

	@Override
	public void setContext(Context context)
	{
		this.context = context;
	}
	
	/* send data to the remote device */
	@Override
	public void sendDataToRemoteDevice(String message,int type) {

		Logger.info("CWiFi", "sendDataToRemoteDevice");
		// Sends are skipped until initialize has created the device.
		if (device != null) {
			if(context != null){
        		device.sendDataToRemoteDevice(context,message,type);
        	}
		}
	}

	@Override
	public void initialize() {

		/* create the device and the DIAL finder */
		Logger.info("CWiFi", "initializeWifi cntxt "+context);
		// setContext must run first; without a context, nothing is created.
		if(context != null) {
			device = new CDevice(context);
			dialFinder = new DialFinder(device, context);
			initialized = true;
		}
		Logger.info("CWiFi", "initializeWifiDirect END");
	}

	@Override
	public void startDiscovery() {
			
		Logger.info("CWiFi", "initiateDiscovery");
		// dialFinder is set only by initialize. Calling this earlier throws
		// NullPointerException.
		dialFinder.start();
		Logger.info("CWiFi", "initiateDiscovery END");
	}


}
