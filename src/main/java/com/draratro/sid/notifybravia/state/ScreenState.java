/*
 * Holds one lazily created ON/OFF flag for the screen, behind a synchronized getInstance. onAction
 * maps SCREEN_ON and SCREEN_OFF to turnOn and turnOff, each of which changes the flag only when it
 * differs from the target, and getState reads it.
 */
package com.draratro.sid.notifybravia.state;

/**
 * Screen state.
 *
 */
public final class ScreenState {

    /**
     * The Enum ScreenStatus.
     *
     */
    public static enum ScreenStatus {
        OFF,
        ON
    }

    /**
     * The Enum ScreenAction.
     *
     */
    public static enum ScreenAction {
        SCREEN_OFF,
        SCREEN_ON
    }

    private static ScreenState mInstance;
    private ScreenStatus state;

    private ScreenState() {
        // Starts ON, while the Wi-Fi, settings and accessibility holders in this package start
        // OFF.
        state = ScreenStatus.ON;
    }

    public static synchronized ScreenState getInstance() {
        if(mInstance == null) {
            mInstance = new ScreenState();
        }

        return mInstance;
    }

    private void turnOn() {
        switch (state) {
            case ON:
                // Do nothing.
                break;
            case OFF:
                state = ScreenStatus.ON;
                break;
        }
    }

    private void turnOff() {
        switch (state) {
            case ON:
                state = ScreenStatus.OFF;
                break;
            case OFF:
                // Do nothing.
                break;
        }
    }

    /**
     * Changes only this flag; unlike the Wi-Fi, settings and accessibility holders, it sends no
     * event to NotificationState.
     */
    public void onAction(ScreenAction action) {
        switch (action) {
            case SCREEN_ON:
                turnOn();
                break;

            case SCREEN_OFF:
                turnOff();
                break;
        }
    }

    public ScreenStatus getState() {
        return state;
    }
}
