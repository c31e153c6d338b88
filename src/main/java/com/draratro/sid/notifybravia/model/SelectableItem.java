/*
 * Holds one list row as three final values fixed at construction: the display name, a selected
 * flag and the id. Nothing can change them later, so a different selection needs a new item.
 */
package com.draratro.sid.notifybravia.model;

/**
 * One row of the TV list: the TV's name, whether it is the chosen one, and its id (uuid).
 */
public class SelectableItem {
    private final String name;
    private final boolean selected;
    private final String id;

    public SelectableItem(final String name, final boolean selected, final String id) {
        this.name = name;
        this.selected = selected;
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public boolean isSelected() {
        return selected;
    }

    public String getId() {
        return id;
    }
}
