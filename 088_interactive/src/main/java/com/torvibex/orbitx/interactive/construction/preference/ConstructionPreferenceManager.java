package com.torvibex.orbitx.interactive.construction.preference;

import com.torvibex.tool.message.Message;
import com.torvibex.tool.preference.PreferenceManager;
import com.torvibex.tool.preference.PreferencePackage;

import java.awt.Color;
import java.io.File;
import java.util.ArrayList;

/**
 * The construction preferences, kept in the "construction" package of the preference manager:
 * colours, snapping to construction points and lines, the snap proximity, the objects the
 * intersection function uses and the folder of construction files. Values are read when the
 * manager is made and whenever the package changes; setters change them in memory until
 * {@link #savePreferences()} stores them.
 */
public final class ConstructionPreferenceManager implements PreferenceManager.ChangeListener {

    /**
     * Listener for changes of the construction preferences.
     */
    public interface ChangeListener {
        /** Called after the preferences changed. */
        void preferencesChanged(ConstructionPreferenceManager preferences);
    }

    /** Intersection method: intersect with the selected objects. */
    public static final int INTERSECTION_SELECTION = 10;
    /** Intersection method: intersect with the objects of the selected dataset. */
    public static final int INTERSECTION_SELECTED_DATASET = 11;
    /** Intersection method: intersect with the objects of the visible datasets. */
    public static final int INTERSECTION_VISIBLE_DATASETS = 12;

    /** Smallest and largest snap proximity in pixels. */
    public static final int MIN_SNAP_PROXIMITY = 1;
    public static final int MAX_SNAP_PROXIMITY = 50;

    /* Preference keys. */
    static final String CONSTRUCTION_COLOR = "ConstructionColor";
    static final String HIGHLIGHT_COLOR = "HighlightColor";
    static final String SNAP_TO_CPT = "SnapToConstructionPoints";
    static final String SNAP_TO_CLN = "SnapToConstructionLines";
    static final String SNAP_PROXIMITY = "SnapProximity";
    static final String INTERSECTION_METHOD = "IntersectionMethod";
    static final String CONSTRUCTION_PATH = "ConstructionPath";

    /* Defaults. */
    public static final Color DEFAULT_CONSTRUCTION_COLOR = Color.magenta;
    public static final Color DEFAULT_HIGHLIGHT_COLOR = Color.red;
    public static final int DEFAULT_SNAP_PROXIMITY = 5;

    private final PreferenceManager preferenceManager;
    private final ArrayList<ChangeListener> listeners = new ArrayList<ChangeListener>();

    private Color constructionColor = DEFAULT_CONSTRUCTION_COLOR;
    private Color highlightColor = DEFAULT_HIGHLIGHT_COLOR;
    private boolean snapToCPT = true;
    private boolean snapToCLN = true;
    private int snapProximity = DEFAULT_SNAP_PROXIMITY;
    private int intersectionMethod = INTERSECTION_SELECTION;
    private String constructionPath;

    /**
     * @param preferenceManager the preference manager (null: defaults are used and nothing is saved)
     */
    public ConstructionPreferenceManager(PreferenceManager preferenceManager) {
        this.preferenceManager = preferenceManager;
        loadPreferences();
        if (preferenceManager != null) {
            preferenceManager.addChangeListener(this);
        }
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

    /** @return the colour constructions are drawn in */
    public Color getConstructionColor() {
        return constructionColor;
    }

    /** @param color the colour constructions are drawn in (null for the default) */
    public void setConstructionColor(Color color) {
        constructionColor = (color == null) ? DEFAULT_CONSTRUCTION_COLOR : color;
    }

    /** @return the colour selected constructions are drawn in */
    public Color getHighlightColor() {
        return highlightColor;
    }

    /** @param color the colour selected constructions are drawn in (null for the default) */
    public void setHighlightColor(Color color) {
        highlightColor = (color == null) ? DEFAULT_HIGHLIGHT_COLOR : color;
    }

    /** @return true if editing snaps to construction points */
    public boolean mustSnapToCPT() {
        return snapToCPT;
    }

    /** @param snap true if editing snaps to construction points */
    public void setSnapToCPT(boolean snap) {
        snapToCPT = snap;
    }

    /** @return true if editing snaps to construction lines */
    public boolean mustSnapToCLN() {
        return snapToCLN;
    }

    /** @param snap true if editing snaps to construction lines */
    public void setSnapToCLN(boolean snap) {
        snapToCLN = snap;
    }

    /** @return the snap proximity in pixels (also the size of the drawn points) */
    public int getSnapProximity() {
        return snapProximity;
    }

    /** @param pixels the snap proximity in pixels, kept within 1 to 50 */
    public void setSnapProximity(int pixels) {
        snapProximity = Math.max(MIN_SNAP_PROXIMITY, Math.min(MAX_SNAP_PROXIMITY, pixels));
    }

    /**
     * @return the objects intersected with constructions: {@link #INTERSECTION_SELECTION},
     *         {@link #INTERSECTION_SELECTED_DATASET} or {@link #INTERSECTION_VISIBLE_DATASETS}
     */
    public int getIntersectionMethod() {
        return intersectionMethod;
    }

    /** @param method the intersection method; an unknown value selects the selection method */
    public void setIntersectionMethod(int method) {
        intersectionMethod = isIntersectionMethod(method) ? method : INTERSECTION_SELECTION;
    }

    private static boolean isIntersectionMethod(int method) {
        return method == INTERSECTION_SELECTION || method == INTERSECTION_SELECTED_DATASET
                || method == INTERSECTION_VISIBLE_DATASETS;
    }

    /**
     * Get the folder of construction files.
     *
     * @param existing true for a folder that exists: the stored one if it does, else the user's
     *                 home folder
     * @return the folder; with existing false the stored folder (may be null)
     */
    public String getConstructionPath(boolean existing) {
        if (!existing) {
            return constructionPath;
        }
        if (constructionPath != null && new File(constructionPath).isDirectory()) {
            return constructionPath;
        }
        return System.getProperty("user.home");
    }

    /** @param path the folder of construction files (null for none) */
    public void setConstructionPath(String path) {
        constructionPath = (path == null || path.trim().length() == 0) ? null : path;
    }

    /** Read the values from the preference package. */
    private void loadPreferences() {
        if (preferenceManager == null) {
            return;
        }
        PreferencePackage p = preferenceManager.getPackage(PreferenceManager.PACKAGE_CON);
        setConstructionColor(p.getColor(CONSTRUCTION_COLOR, DEFAULT_CONSTRUCTION_COLOR));
        setHighlightColor(p.getColor(HIGHLIGHT_COLOR, DEFAULT_HIGHLIGHT_COLOR));
        snapToCPT = p.getBoolean(SNAP_TO_CPT, true);
        snapToCLN = p.getBoolean(SNAP_TO_CLN, true);
        setSnapProximity(p.getInt(SNAP_PROXIMITY, DEFAULT_SNAP_PROXIMITY));
        setIntersectionMethod(p.getInt(INTERSECTION_METHOD, INTERSECTION_SELECTION));
        setConstructionPath(p.getValue(CONSTRUCTION_PATH));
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
        PreferencePackage p = preferenceManager.getPackage(PreferenceManager.PACKAGE_CON);
        p.put(CONSTRUCTION_COLOR, constructionColor);
        p.put(HIGHLIGHT_COLOR, highlightColor);
        p.put(SNAP_TO_CPT, snapToCPT);
        p.put(SNAP_TO_CLN, snapToCLN);
        p.put(SNAP_PROXIMITY, snapProximity);
        p.put(INTERSECTION_METHOD, intersectionMethod);
        p.put(CONSTRUCTION_PATH, constructionPath);
        preferenceManager.signalPackageChanged(PreferenceManager.PACKAGE_CON);
        try {
            preferenceManager.flush();
        } catch (Exception e) {
            Message.printError("ConstructionPreferenceManager", e, "Error while saving construction preferences");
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
                Message.printError("ConstructionPreferenceManager", e, "Error while informing construction preference listener");
            }
        }
    }

    @Override
    public void packageAdded(PreferenceManager manager, String packageName) {
        // A new package holds no values yet.
    }

    @Override
    public void packageRemoved(PreferenceManager manager, String packageName) {
        // The values in memory stay until the package is written again.
    }

    /** Reload the values and tell the listeners when the construction package changed. */
    @Override
    public void packageChanged(PreferenceManager manager, String packageName) {
        if (PreferenceManager.PACKAGE_CON.equals(packageName)) {
            loadPreferences();
            fireChanged();
        }
    }

    @Override
    public void packageKeyChanged(PreferenceManager manager, String packageName, String keyName) {
        // packageChanged is signalled for the same change.
    }
}
