package com.torvibex.orbitx.uif.viewport;

import com.torvibex.tool.message.Message;
import com.torvibex.tool.preference.PreferenceManager;
import com.torvibex.tool.preference.PreferencePackage;

import java.util.ArrayList;

/**
 * The snap preferences, kept in the "snap" package of the preference manager. The values are
 * read when the preferences are created and whenever the package changes; setters change the
 * values in memory until {@link #savePreferences()} stores them.
 */
public final class SnapPreferences implements PreferenceManager.ChangeListener {

    /**
     * Listener for changes of the snap preferences.
     */
    public interface ChangeListener {
        /** Called after the preferences changed. */
        public void preferencesChanged(SnapPreferences preferences);
    }

    /** Preference keys */
    public static final String ENABLED = "Enabled";
    public static final String ENABLED_3D = "Enabled3D";
    public static final String MAXIMUM_PIXELS = "MaximumPixels";
    public static final String HIGHLIGHT_SNAP_CANDIDATES = "HighlightSnapCandidates";

    /** Default values */
    public static final boolean DEFAULT_ENABLED = true;
    public static final boolean DEFAULT_ENABLED_3D = false;
    public static final int DEFAULT_MAXIMUM_PIXELS = 5;
    public static final boolean DEFAULT_HIGHLIGHT_SNAP_CANDIDATES = false;

    private PreferenceManager preferenceManager;
    private ArrayList<ChangeListener> listeners;

    private boolean enabled = DEFAULT_ENABLED;
    private boolean enabled3D = DEFAULT_ENABLED_3D;
    private int maximumPixels = DEFAULT_MAXIMUM_PIXELS;
    private boolean highlightSnapCandidates = DEFAULT_HIGHLIGHT_SNAP_CANDIDATES;

    /**
     * Create the snap preferences.
     * @param preferenceManager - the preference manager (may be null: defaults are used and
     * nothing is saved)
     */
    public SnapPreferences(PreferenceManager preferenceManager) {
        this.preferenceManager = preferenceManager;
        this.listeners = new ArrayList<ChangeListener>();
        loadPreferences();
        if (this.preferenceManager != null) {
            this.preferenceManager.addChangeListener(this);
        }
    }

    /** Return true if snapping is on. */
    public boolean isEnabled() {
        return enabled;
    }

    /** Return true if snapping keeps the height of the snapped coordinate. */
    public boolean isEnabled3D() {
        return enabled3D;
    }

    /** Get the snap distance in screen pixels. */
    public int getMaximumPixels() {
        return maximumPixels;
    }

    /** Return true if the snap candidates are highlighted while editing. */
    public boolean getHighlightSnapCandidates() {
        return highlightSnapCandidates;
    }

    /** Set whether the snap candidates are highlighted while editing. */
    public void setHighlightSnapCandidates(boolean highlightSnapCandidates) {
        this.highlightSnapCandidates = highlightSnapCandidates;
    }

    /** Add a change listener. */
    public void addChangeListener(ChangeListener listener) {
        synchronized (listeners) {
            if (listener != null && !listeners.contains(listener)) {
                listeners.add(listener);
            }
        }
    }

    /** Remove a change listener. */
    public void removeChangeListener(ChangeListener listener) {
        synchronized (listeners) {
            listeners.remove(listener);
        }
    }

    /** Read the values from the preference package. */
    private void loadPreferences() {
        if (preferenceManager == null) {
            return;
        }
        PreferencePackage preferences = preferenceManager.getPackage(PreferenceManager.PACKAGE_SNAP);
        enabled = preferences.getBoolean(ENABLED, DEFAULT_ENABLED);
        enabled3D = preferences.getBoolean(ENABLED_3D, DEFAULT_ENABLED_3D);
        maximumPixels = preferences.getInt(MAXIMUM_PIXELS, DEFAULT_MAXIMUM_PIXELS);
        highlightSnapCandidates = preferences.getBoolean(HIGHLIGHT_SNAP_CANDIDATES, DEFAULT_HIGHLIGHT_SNAP_CANDIDATES);
    }

    /**
     * Store the values in the preference package and write the preferences. The listeners are
     * told through the package change.
     */
    public void savePreferences() {
        if (preferenceManager == null) {
            fireChanged();
            return;
        }
        PreferencePackage preferences = preferenceManager.getPackage(PreferenceManager.PACKAGE_SNAP);
        preferences.put(ENABLED, enabled);
        preferences.put(ENABLED_3D, enabled3D);
        preferences.put(MAXIMUM_PIXELS, maximumPixels);
        preferences.put(HIGHLIGHT_SNAP_CANDIDATES, highlightSnapCandidates);
        preferenceManager.signalPackageChanged(PreferenceManager.PACKAGE_SNAP);
        try {
            preferenceManager.flush();
        } catch (Exception e) {
            Message.printError("SnapPreferences", e, "Error while saving snap preferences");
        }
    }

    /** Tell the listeners that the preferences changed. */
    private void fireChanged() {
        ChangeListener[] array;
        synchronized (listeners) {
            array = listeners.toArray(new ChangeListener[0]);
        }
        for (ChangeListener listener : array) {
            try {
                listener.preferencesChanged(this);
            } catch (Exception e) {
                Message.printError("SnapPreferences", e, "Error while informing snap preference listener");
            }
        }
    }

    /** See {@link PreferenceManager.ChangeListener#packageAdded(PreferenceManager, String)} */
    @Override
    public void packageAdded(PreferenceManager manager, String packageName) {
        // A new package holds no values yet.
    }

    /** See {@link PreferenceManager.ChangeListener#packageRemoved(PreferenceManager, String)} */
    @Override
    public void packageRemoved(PreferenceManager manager, String packageName) {
        // The values in memory stay until the package is written again.
    }

    /** Reload the values and tell the listeners when the snap package changed. */
    @Override
    public void packageChanged(PreferenceManager manager, String packageName) {
        if (PreferenceManager.PACKAGE_SNAP.equals(packageName)) {
            loadPreferences();
            fireChanged();
        }
    }

    /** Key changes are followed through {@link #packageChanged(PreferenceManager, String)}. */
    @Override
    public void packageKeyChanged(PreferenceManager manager, String packageName, String keyName) {
        // packageChanged is signalled for the same change.
    }
}
