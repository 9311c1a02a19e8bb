package com.torvibex.app.ext.mapping.client;

/**
 * Listener told when a mapping preference changed.
 */
public interface MappingPreferencesListener {

    /**
     * A mapping preference changed.
     * @param property the preference name, one of the names of {@link MappingPreferencesManager},
     *        e.g. "ViewsInTab", "RearrangeViews" or "MaximizeRestoreViews"
     */
    void mappingPreferenceChanged(String property);
}
