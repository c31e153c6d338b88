package com.draratro.sid.notifybravia.state;

/**
 * The Daydream state.
 *
 */
public final class DaydreamState {

    /**
     * The Enum DaydreamAction.
     *
     */
    public static enum DaydreamAction {
        DAYDREAM_OFF,
        DAYDREAM_ON
    }

    /**
     * The Enum DaydreamStatus.
     *
     */
    public static enum DaydreamStatus {
        OFF,
        ON
    }

    private static DaydreamState mInstance = null;
    private DaydreamStatus state;

    /**
     * Instantiates a new daydream state.
     */
    private DaydreamState() {
        state = DaydreamStatus.OFF;
    }

    /**
     * Created on first use; synchronized so concurrent first calls get one instance, which starts
     * OFF.
     */
    public static synchronized DaydreamState getInstance() {
        if(mInstance == null) {
            mInstance = new DaydreamState();
        }

        return mInstance;
    }

    /**
     * Turn on.
     */
    private void turnOn() {
        // Turning on while ON, or off while OFF, leaves the state as is.
        switch (state) {
            case ON:
                // Do nothing.
                break;
            case OFF:
                state = DaydreamStatus.ON;
                break;
        }
    }

    /**
     * Turn off.
     */
    private void turnOff() {
        switch (state) {
            case ON:
                state = DaydreamStatus.OFF;
                break;
            case OFF:
                // Do nothing.
                break;
        }
    }

    /**
     * This will callback as per state change.
     *
     * @param action the daydream action
     */
    public void onAction(DaydreamAction action) {
        // Unlike the accessibility, settings and Wi-Fi states, this does not notify
        // NotificationState, whose updateState never reads the daydream status.
        switch (action) {
            case DAYDREAM_OFF:
                turnOff();
                break;

            case DAYDREAM_ON:
                turnOn();
                break;
        }
    }

    /**
     * Gets the state.
     *
     * @return the daydream state
     */
    public DaydreamStatus getState() {
        return state;
    }
}
