package com.draratro.sid.notifybravia.state;

/**
 * The Settings state.
 */
public final class SettingsState {

    /**
     * The Enum for settings action.
     *
     */
    public static enum SettingsAction {
        SETT_OFF,
        SETT_ON
    }

    /**
     * The Enum for settings status.
     *
     */
    public static enum SettingsStatus {
        OFF,
        ON
    }

    private static SettingsState mInstance;
    private SettingsStatus state;

    /**
     * Instantiates a new settings state.
     */
    private SettingsState() {
        state = SettingsStatus.OFF;
    }

    /**
     * Created on first use; synchronized so concurrent first calls get one instance. Starts OFF
     * until NotificationState's initialization applies the main setting flag.
     */
    public static synchronized SettingsState getInstance() {
        if(mInstance == null) {
            mInstance = new SettingsState();
        }

        return mInstance;
    }

    /**
     * This will callback as per state change.
     *
     * @param action the action
     */
    public void onAction(SettingsAction action) {
        // Always followed by EV_ACCS_WIFI_SET, even when the action repeats the current state, so
        // NotificationState recomputes and rebroadcasts.
        switch (action) {

            case SETT_OFF:
                turnOff();
                break;
            case SETT_ON:
                turnOn();
                break;
        }

        // Notify to Notification State
        NotificationState.getInstance().onEvent(NotificationState.NotificationEvent.EV_ACCS_WIFI_SET, null);
    }

    /**
     * Turn on.
     */
    public void turnOn() {
        // Only OFF moves to ON; a second SETT_ON keeps ON.
        SettingsStatus nextState = state;

        switch(state) {
            case ON:
                // Do nothing.
                break;
            case OFF:
                nextState = SettingsStatus.ON;
                break;
        }

        state = nextState;
    }

    /**
     * Turn off.
     */
    public void turnOff() {
        // Only ON moves to OFF.
        SettingsStatus nextState = state;

        switch(state) {
            case OFF:
                // Do nothing.
                break;
            case ON:
                nextState = SettingsStatus.OFF;
                break;
        }

        state = nextState;
    }

    /**
     * Gets the state.
     *
     * @return the state
     */
    public SettingsStatus getState() {
        return state;
    }
}
