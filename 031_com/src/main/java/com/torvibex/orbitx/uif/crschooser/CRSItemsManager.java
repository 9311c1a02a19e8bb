package com.torvibex.orbitx.uif.crschooser;

import java.util.ArrayList;

/**
 * Remembers the coordinate reference systems chosen lately, so that the {@link CRSChooser}
 * offers them first.
 */
public final class CRSItemsManager {

    /** The number of codes kept */
    private static final int MAX_RECENT = 10;

    private final ArrayList<String> recent = new ArrayList<String>();

    /** Get the codes chosen lately, the most recent first. */
    public synchronized String[] getRecentCRSs() {
        return recent.toArray(new String[0]);
    }

    /** Record a chosen code; it moves to the front, and the oldest code drops off the end. */
    public synchronized void addRecentCRS(String code) {
        if (code == null || code.trim().length() == 0) {
            return;
        }
        recent.remove(code);
        recent.add(0, code);
        while (recent.size() > MAX_RECENT) {
            recent.remove(recent.size() - 1);
        }
    }

}
