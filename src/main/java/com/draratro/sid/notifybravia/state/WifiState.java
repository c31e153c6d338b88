/*
 * Tracks Wi-Fi as OFF, ON or CONNECTED in one lazily created instance. onAction routes each
 * WifiAction to its transition and then always sends EV_ACCS_WIFI_SET, so NotificationState
 * re-reads getState, where only CONNECTED lets notifications turn on.
 */
package com.draratro.sid.notifybravia.state;

/**
 * Wi-Fi state.
 *
 */
public final class WifiState {

    /**
     * The Enum WifiStatus.
     *
     */
    public static enum WifiStatus {
        OFF,
        ON,
        CONNECTED
    }

    /**
     * The Enum WifiAction.
     *
     */
    public static enum WifiAction {
        WIFI_OFF,
        WIFI_ON,
        WIFI_CONNECT,
        WIFI_DISCONNECT
    }

    private static WifiState mInstance;
    private WifiStatus state;

    private WifiState() {
        state = WifiStatus.OFF;
    }

    public static synchronized WifiState getInstance() {
        if(mInstance == null) {
            mInstance = new WifiState();
        }

        return mInstance;
    }

    public void onAction(WifiAction action) {
        switch (action) {
            case WIFI_ON:
                turnOn();
                break;

            case WIFI_OFF:
                turnOff();
                break;

            case WIFI_CONNECT:
                connect();
                break;

            case WIFI_DISCONNECT:
                disconnect();
                break;
        }

        // Runs after every action, including ones that leave the state unchanged; the first call
        // may create NotificationState, whose setup itself sends Wi-Fi actions back through
        // onAction.
        NotificationState.getInstance().onEvent(NotificationState.NotificationEvent.EV_ACCS_WIFI_SET, null);
    }

    public void turnOff() {
        switch (state) {
            case ON:
            case CONNECTED:
                state = WifiStatus.OFF;
                break;
            case OFF:
                // Do nothing.
                break;
        }
    }

    /**
     * CONNECTED has no case, so turning on an already connected radio keeps CONNECTED instead of
     * dropping to ON.
     */
    public void turnOn() {
        switch (state) {
            case ON:
                // Do nothing.
                break;
            case OFF:
                state = WifiStatus.ON;
                break;
        }
    }

    /**
     * Only ON or CONNECTED can become CONNECTED; from OFF the state stays OFF.
     */
    public void connect() {
        switch (state) {
            case ON:
            case CONNECTED:
                state = WifiStatus.CONNECTED;
                break;
        }
    }

    /**
     * Only CONNECTED falls back to ON; ON and OFF are left as they are.
     */
    public void disconnect() {
        switch (state) {
            case CONNECTED:
                state = WifiStatus.ON;
                break;
        }
    }

    public WifiStatus getState() {
        return state;
    }
}
