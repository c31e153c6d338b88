/*
 * Immutable title and message pair shown as one row of the privacy level list.
 */
package com.draratro.sid.notifybravia.model;

public class PrivacyItem {
    private final CharSequence title;
    private final CharSequence message;

    public PrivacyItem(final CharSequence title, final CharSequence message) {
        this.title = title;
        this.message = message;
    }

    public CharSequence getTitle() {
        return title;
    }

    public CharSequence getMessage() {
        return message;
    }
}
