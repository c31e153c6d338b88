package com.draratro.sid.notifybravia.model;

import android.content.Context;

/**
 * The connection to the TV: it is handed the context, initialized, told to start discovery, and
 * sends each message to the paired TV.
 */
public interface DiscoveryListener {

    void setContext(Context context);

    void startDiscovery();

    void initialize();

    void sendDataToRemoteDevice(String message, int type);
}
