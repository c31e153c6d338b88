/*
 * An immutable record of one TV's identity and app URL, in which only the reachability state can
 * change after construction. The constructor takes every field by position: uuid, appUrl, name,
 * manufacturer, model, state, previous.
 */
package com.draratro.sid.notifybravia.model;

/**
 * One DIAL device (TV) as DataBaseWrapper stores it in dial_devices. State is 1 while the TV
 * answers, 0 otherwise; previous is 1 for the TV the user paired.
 */
public class DeviceInfo {
    private final String uuid;
    private final String appUrl;
    private final String name;
    private final String manufacturer;
    private final String model;
    /**
     * The one non-final field, so setState can update a loaded record in place while every other
     * value stays as it was built.
     */
    private int state;
    private final int previous;

    public DeviceInfo(final String uuid, final String appUrl, final String name, final String manufacturer,
                      final String model, final int state, final int previous) {
        this.uuid = uuid;
        this.appUrl = appUrl;
        this.name = name;
        this.manufacturer = manufacturer;
        this.model = model;
        this.state = state;
        this.previous = previous;
    }

    public String getUuid() {
        return uuid;
    }

    public String getAppUrl() {
        return appUrl;
    }

    public String getName() {
        return name;
    }

    public String getManufacturer() {
        return manufacturer;
    }

    public String getModel() {
        return model;
    }

    public int getState() {
        return state;
    }

    public void setState(final int state) {
        this.state = state;
    }

    public int getPrevious() {
        return previous;
    }
}
