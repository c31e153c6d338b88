package com.draratro.sid.notifybravia.state;

/**
 * The Accessibility state.
 */
public final class AccessibilityState {

    /**
     * The Enum for accessibility action.
     *
     */
    public static enum AccessibilityAction {
        ACC_OFF,
        ACC_ON
    }

    /**
     * The Enum for accessibility status.
     *
     */
    public static enum AccessibilityStatus {
        OFF,
        ON
    }

    private static AccessibilityState mInstance;
    private AccessibilityStatus state;

    /**
     * Instantiates a new accessibility state.
     */
    private AccessibilityState() {
        state = AccessibilityStatus.OFF;
    }

    /**
     * Created on first use; synchronized so concurrent first calls get one instance. It starts OFF
     * until NotificationState's initialization applies the device setting.
     */
    public static synchronized AccessibilityState getInstance() {
        if(mInstance == null) {
            mInstance = new AccessibilityState();
        }

        return mInstance;
    }

    /**
     * This will callback as per state change.
     *
     * @param action the action
     */
    public void onAction(AccessibilityAction action) {
        // Every action, including a repeat that changes nothing, ends by sending EV_ACCS_WIFI_SET
        // so NotificationState recomputes its status.
        switch (action) {

            case ACC_OFF:
                turnOff();
                break;
            case ACC_ON:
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
        // Only OFF moves to ON; turning on while ON keeps the state.
        AccessibilityStatus nextState = state;

        switch(state) {
            case ON:
                // Do nothing.
                break;
            case OFF:
                nextState = AccessibilityStatus.ON;
                break;
        }

        state = nextState;
    }

    /**
     * Turn off.
     */
    public void turnOff() {
        // Only ON moves to OFF.
        AccessibilityStatus nextState = state;

        switch(state) {
            case OFF:
                // Do nothing.
                break;
            case ON:
                nextState = AccessibilityStatus.OFF;
                break;
        }

        state = nextState;
    }

    /**
     * Gets the state.
     *
     * @return the state
     */
    public AccessibilityStatus getState() {
        return state;
    }
}
