package com.draratro.sid.notifybravia.server;

import android.content.Context;

import com.draratro.sid.notifybravia.model.CConnector;
import com.draratro.sid.notifybravia.model.DiscoveryListener;
import com.draratro.sid.notifybravia.util.Logger;

/**
 * <p>
 * Singleton that opens and drives the connection.
 * </p>
 */
public final class CCordinator {

    /**
     * This is static and shared by every caller. Only initializeConnection assigns it.
     */
    private static DiscoveryListener connection;

    private static final CCordinator instance = new CCordinator();

    /**
     * Constructor of CCordinator.
     */
    private CCordinator() {
    }

    /**
     * Singleton method. CCoordinator
     */
    public static CCordinator getInstance() {
        return instance;
    }

    /**
     * Method to initialize the connection
     *
     * @param context
     *            Context of Android application
     *
     */
    public static void initializeConnection(Context context) {

    	String TAG = "CCordinator";
        Logger.info(TAG, "initializeConnection START ");
        if (context != null) {
            // A null context skips this, so any earlier connection stays in place.
            connection = CConnector.open(context);
            if (connection != null) {
                // The new connection gets initialize() immediately after it is opened.
                connection.initialize();
            }
        }
        Logger.info(TAG, "initializeConnection END");
    }

    /**
     * Method to connect using the connection opened in initializeConnection.
     *
     */
    public void connect() {
        // initializeConnection must have run first with a non-null context and a successful open.
        // Otherwise connection is null here.
        connection.startDiscovery();
    }

}
