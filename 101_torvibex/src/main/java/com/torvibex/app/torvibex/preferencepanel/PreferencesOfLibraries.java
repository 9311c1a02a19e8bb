package com.torvibex.app.torvibex.preferencepanel;

/**
 * Library preferences: the folder the file library and the file dialogs start in. The folder is
 * not edited on a page; it follows the folder last used in a file dialog, and is kept with the
 * preferences each time they are saved.
 */
public class PreferencesOfLibraries {

    /** The folder last read from the preferences. */
    private String standardFileDirectory;

    /**
     * @param context the context of the preference pages (the page reports no changes of its own)
     */
    public PreferencesOfLibraries(I_PreferencesContext context) {
    }

    /** Read the folder of the file library. */
    public void copyPreferencesToPanel(UIFPreferenceManager preferences) {
        standardFileDirectory = preferences.getStandardFileDirectory();
    }

    /**
     * Store the folder of the file library: the folder last used in a file dialog, else the one
     * read before.
     */
    public void copyPanelToPreferences(UIFPreferenceManager preferences) {
        String current = preferences.getStandardFileDirectory();
        preferences.setStandardFileDirectory((current != null) ? current : standardFileDirectory);
    }
}
