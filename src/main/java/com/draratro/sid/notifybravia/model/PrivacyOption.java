package com.draratro.sid.notifybravia.model;

/**
 * Holder for one application row of all_apps. The no-arg constructor leaves title and package
 * name null and selection state and app type zero. Setters do no validation.
 */
public class PrivacyOption {
    private int selectionState;
    private String title;
    private String packageName;
    private int appType;

    public PrivacyOption() {
    }

    public PrivacyOption(final String title, final String packageName, final int selectionState, final int appType) {
        this.title = title;
        this.packageName = packageName;
        this.selectionState = selectionState;
        this.appType = appType;
    }

    public void setSelectionState(final int selectionState) {
        this.selectionState = selectionState;
    }

    public void setTitle(final String title) {
        this.title = title;
    }

    public void setAppType(final int appType) {
        this.appType = appType;
    }

    public void setPackageName(final String packageName) {
        this.packageName = packageName;
    }

    public String getTitle() {
        return title;
    }

    public String getPackageName() {
        return packageName;
    }

    public int getSelectionState() {
        return selectionState;
    }

    public int getAppType() {
        return appType;
    }
}
