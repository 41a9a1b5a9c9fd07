/*
 * Builds an ordered list of pages, each holding items made of icon, title and description resource
 * ids, tagged with an app version. add always appends to the newest page, creating the first page
 * if none exists. nextPage starts a fresh page, so later adds go there.
 */
package com.welvotra.dairyqueen.mydq.model.history;

import java.util.ArrayList;
import java.util.List;

public class History {

    private final String version;
    private final List<HistoryPage> pages;

    public History(String appVersion) {
        this.version = appVersion;
        pages = new ArrayList<>();
    }

    /**
     * Calls chain, so add(a, b).nextPage().add(c, d) gives two pages with one item each.
     */
    public History add(int drawableId,int titleId, int descriptionId) {
        getOrCreatePage().addItem(new HistoryItem(drawableId,titleId, descriptionId));
        return this;
    }

    public History add(int titleId, int descriptionId) {
        // An icon id of 0 marks an item with no icon.
        return add(0,titleId, descriptionId);
    }

    public History nextPage() {
        pages.add(new HistoryPage());
        return this;
    }

    private HistoryPage getOrCreatePage() {
        if (pages.isEmpty()) {
            nextPage();
        }

        // The last page is the target; nextPage above guarantees at least one page exists.
        return pages.get(pages.size() - 1);
    }

    public List<HistoryPage> getPages() {
        return pages;
    }

    public int getPageCount() {
        return pages == null ? 0 : pages.size();
    }

    public String getVersion() {
        return version;
    }
}
