package com.torvibex.orbitx.uif.viewport;

import com.torvibex.tool.preference.PreferenceManager;

/**
 * The 3D hover preferences of a viewport function manager. Listeners registered here get the
 * "hover" preference package when they register and whenever it changes.
 */
public final class Hover3DManager extends Hover3DPreferences {

    /**
     * Create the hover manager.
     * @param preferenceManager - the preference manager holding the "hover" package (may be null)
     */
    public Hover3DManager(PreferenceManager preferenceManager) {
        super(preferenceManager);
    }
}
