package com.torvibex.app.framework.workspace;

import javax.swing.JComponent;

/**
 * Listener of the item shown by a <code>SearchPanel</code>.
 */
public interface SearchPanelListener {

    /**
     * Method called when another item is shown.
     *
     * @param previous The component shown before (null if none)
     * @param current  The component shown now
     */
    void changedSearchPanel(JComponent previous, JComponent current);
}
