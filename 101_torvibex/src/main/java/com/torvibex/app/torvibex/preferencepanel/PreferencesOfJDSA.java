package com.torvibex.app.torvibex.preferencepanel;

import com.torvibex.toolx.jdsa.JDSAPanel;

import javax.swing.JComponent;

/**
 * Databases preferences page: the database connections and their drivers, edited in the
 * connection panel of the database access part.
 */
public class PreferencesOfJDSA {

    private final JDSAPanel panel;

    /**
     * Create the page.
     */
    public PreferencesOfJDSA() {
        panel = new JDSAPanel();
    }

    /** @return the component of the page */
    public JComponent getComponent() {
        return panel.getComponent();
    }
}
