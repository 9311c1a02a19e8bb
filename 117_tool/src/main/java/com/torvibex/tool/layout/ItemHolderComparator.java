package com.torvibex.tool.layout;

import java.util.Comparator;

/**
 * Orders item holders by title, ignoring case; holders without title come first.
 */
public class ItemHolderComparator implements Comparator<ItemHolder> {

    @Override
    public int compare(ItemHolder holder1, ItemHolder holder2) {
        String title1 = holder1.getTitle();
        String title2 = holder2.getTitle();
        if (title1 == null || title2 == null) {
            return title1 == null ? (title2 == null ? 0 : -1) : 1;
        }
        return String.CASE_INSENSITIVE_ORDER.compare(title1, title2);
    }
}
