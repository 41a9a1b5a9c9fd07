package com.welvotra.dairyqueen.mydq.model.history;

import java.util.ArrayList;
import java.util.List;

/**
 * One page of a History: its items in the order they were added.
 */
public class HistoryPage {

    private final List<HistoryItem> items = new ArrayList<>();

    public void addItem(HistoryItem item) {
        items.add(item);
    }
}
