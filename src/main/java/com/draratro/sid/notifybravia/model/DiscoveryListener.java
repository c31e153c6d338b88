package com.draratro.sid.notifybravia.model;

import android.content.Context;

/**
 * Callbacks for the discovery lifecycle: start, stop, timeout and each discovered payload.
 */
public interface DiscoveryListener {

    void onDiscoveryStart(Context context);

    void onDiscoveryStop();

    void onDiscoveryTimeout();

    void onDeviceDiscovered(String payloadType, int payloadLen);
}
