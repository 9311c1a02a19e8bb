package com.torvibex.app.framework.workspace;

import javax.swing.JComponent;

/**
 * The search panel of the workspace: the extensions add their search components as items, and
 * the user picks the item to show.
 */
public interface SearchPanel {

    /**
     * Add an item to the search panel.
     *
     * @param title     The title shown in the item list
     * @param component The component shown when the item is picked
     */
    void addItem(String title, JComponent component);
}
