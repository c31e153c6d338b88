package com.draratro.sid.notifybravia.model;

/**
 * One row of the application list: the app's label, its package name and its selection state.
 */
public class NotificationInfo {
    /**
     * Fields are final, so an instance never changes after construction.
     */
    private final CharSequence title;
    private final CharSequence packageName;
    private final int selectionState;

    /**
     * Empty value with a null title and package name and a selection state of zero.
     */
    public NotificationInfo() {
        title = null;
        packageName = null;
        selectionState = 0;
    }

    public NotificationInfo(CharSequence title, CharSequence packageName, int selectionState) {
        this.title = title;
        this.packageName = packageName;
        this.selectionState = selectionState;
    }

    public CharSequence getTitle() {
        return title;
    }

    public CharSequence getPackageName() {
        return packageName;
    }

    public int getSelectionState() {
        return selectionState;
    }
}
