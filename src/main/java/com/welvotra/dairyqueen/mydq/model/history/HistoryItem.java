/*
 * Immutable record of one history entry: an icon resource id (0 when History.add was called
 * without one), a title string id and a description string id.
 */
package com.welvotra.dairyqueen.mydq.model.history;

public class HistoryItem {

    private final int iconResourceId;
    private final int titleId;
    private final int descriptionId;

    public HistoryItem(int iconResourceId,int titleId, int descriptionId) {
        this.iconResourceId = iconResourceId;
        this.titleId = titleId;
        this.descriptionId = descriptionId;

    }

    public int getIconResourceId() {
        return iconResourceId;
    }
    public int getTitleId() {
        return titleId;
    }

    public int getDescriptionId() {
        return descriptionId;
    }

}
