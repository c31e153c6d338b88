package com.draratro.sid.notifybravia.model;

/**
 * Holder for one privacy choice. The no-arg constructor leaves title and description null and
 * level and index zero. Setters do no validation.
 */
public class PrivacyOption {
    private int level;
    private String title;
    private String description;
    private int index;

    public PrivacyOption() {
    }

    public PrivacyOption(final String title, final String description, final int level, final int index) {
        this.title = title;
        this.description = description;
        this.level = level;
        this.index = index;
    }

    public void setLevel(final int level) {
        this.level = level;
    }

    public void setTitle(final String title) {
        this.title = title;
    }

    public void setIndex(final int index) {
        this.index = index;
    }

    public void setDescription(final String description) {
        this.description = description;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public int getLevel() {
        return level;
    }

    public int getIndex() {
        return index;
    }
}
