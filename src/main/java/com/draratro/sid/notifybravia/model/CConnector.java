package com.draratro.sid.notifybravia.model;

import android.content.Context;

import com.draratro.sid.notifybravia.util.Logger;

/**
 * This is the static entry point to the single CWiFi instance. open hands over the context, which
 * initialize needs before it can build anything.
 */
public final class CConnector {

	/* get the static handle */
	static public DiscoveryListener getProtocolInstance() {

		Logger.verbose("CConnector","CConnector getProtocolInstance ");
		return CWiFi.getInstance();
	}

	/* get the static handle */
	static public DiscoveryListener open(Context context) {

		Logger.verbose("CConnector","CConnector open");
		DiscoveryListener instance = CWiFi.getInstance();
		if (instance != null) {
			/* hand the context to the protocol instance */
			instance.setContext(context);
		}
		Logger.verbose("CConnector","CConnector open "+instance);
		Logger.verbose("CConnector","CConnector context "+context);

		return instance;

	}

}
