package com.draratro.sid.notifybravia.model;

/**
 * Class which is used to capture the details of the notification
 */
public class NotificationInfo {
    /**
     * Fields are final, so an instance never changes after construction.
     */
    private final CharSequence title;
    private final CharSequence text;
    private final int count;

    /**
     * Empty value with a null title and text and a count of zero.
     */
    public NotificationInfo() {
        title = null;
        text = null;
        count = 0;
    }

    public NotificationInfo(CharSequence title, CharSequence text, int count) {
        this.title = title;
        this.text = text;
        this.count = count;
    }

    public CharSequence getTitle() {
        return title;
    }

    public CharSequence getText() {
        return text;
    }

    public int getCount() {
        return count;
    }
}
