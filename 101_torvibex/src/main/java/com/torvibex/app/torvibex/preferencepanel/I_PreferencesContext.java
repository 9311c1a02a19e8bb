package com.torvibex.app.torvibex.preferencepanel;

import com.torvibex.orbitx.uif.viewport.SnapPreferences;

/**
 * The context of the preference pages: the preferences they show, and where they report a change
 * made by the user.
 */
public interface I_PreferencesContext {

    /**
     * @return the preferences of the program
     */
    UIFPreferenceManager getPreferences();

    /**
     * @return the snap preferences
     */
    SnapPreferences getSnapPreferences();

    /**
     * The user changed a value on a page: the pages are copied to the preferences, which are
     * saved.
     */
    void panelChanged();
}
