/*
 * Checks ConstructionPreferenceManager only through its setters and getters. One test gives a
 * manager without a store out-of-range, null and blank values and reads back what it keeps. The
 * other shares one PreferenceManager between two managers, saves through one and reads through the
 * other, whose change listener records each call.
 */
package com.torvibex.orbitx.interactive.construction.preference;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.torvibex.tool.preference.PreferenceManager;

import java.awt.Color;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The rules of the construction preferences: values are kept in range, the folder falls back to
 * one that exists, and a save reaches other managers of the same preferences and the listeners.
 */
class ConstructionPreferenceManagerTest {

    @TempDir
    Path dir;

    @Test
    void keepsValuesInRangeAndFallsBackToAnExistingFolder() {
        // Even with a null store the manager returns what was set, corrected where needed, as the
        // assertions below show.
        ConstructionPreferenceManager preferences = new ConstructionPreferenceManager(null);

        preferences.setIntersectionMethod(ConstructionPreferenceManager.INTERSECTION_VISIBLE_DATASETS);
        // The visible-datasets constant reads back as 12, while an unknown code such as 99 is
        // replaced by INTERSECTION_SELECTION rather than kept.
        assertEquals(12, preferences.getIntersectionMethod());
        preferences.setIntersectionMethod(99);
        assertEquals(ConstructionPreferenceManager.INTERSECTION_SELECTION, preferences.getIntersectionMethod());

        // The proximity is clamped: 0 is raised to 1 and 500 is cut to 50.
        preferences.setSnapProximity(0);
        assertEquals(1, preferences.getSnapProximity());
        preferences.setSnapProximity(500);
        assertEquals(50, preferences.getSnapProximity());

        preferences.setConstructionColor(null);
        assertEquals(ConstructionPreferenceManager.DEFAULT_CONSTRUCTION_COLOR, preferences.getConstructionColor());

        /* A missing folder gives the home folder when one that exists is asked for. */
        String missing = dir.resolve("gone").toString();
        preferences.setConstructionPath(missing);
        // With false the stored text comes back unchanged even though the folder does not exist;
        // with true it is replaced by the user.home property, while the existing temp folder is
        // returned as it is.
        assertEquals(missing, preferences.getConstructionPath(false));
        assertEquals(System.getProperty("user.home"), preferences.getConstructionPath(true));
        preferences.setConstructionPath(dir.toString());
        assertEquals(dir.toString(), preferences.getConstructionPath(true));
        // Blank text counts as no folder, so the getter gives null.
        preferences.setConstructionPath("  ");
        assertNull(preferences.getConstructionPath(false));
    }

    @Test
    void aSaveReachesTheListenersAndTheOtherManagers() {
        PreferenceManager store = new PreferenceManager();
        // Both managers read and write the same store, so only the save links them.
        ConstructionPreferenceManager editing = new ConstructionPreferenceManager(store);
        ConstructionPreferenceManager shown = new ConstructionPreferenceManager(store);
        List<ConstructionPreferenceManager> told = new ArrayList<ConstructionPreferenceManager>();
        shown.addChangeListener(told::add);

        editing.setConstructionColor(new Color(10, 20, 30));
        editing.setSnapToCLN(false);
        editing.setSnapProximity(8);
        editing.setIntersectionMethod(ConstructionPreferenceManager.INTERSECTION_SELECTED_DATASET);
        editing.setConstructionPath(dir.toString());
        editing.savePreferences();

        // One save fires the listener once, not once per setter, and the second manager then reads
        // all five values; the selected-dataset constant reads as 11.
        assertEquals(1, told.size());
        assertEquals(new Color(10, 20, 30), shown.getConstructionColor());
        assertFalse(shown.mustSnapToCLN());
        assertEquals(8, shown.getSnapProximity());
        assertEquals(11, shown.getIntersectionMethod());
        assertEquals(dir.toString(), shown.getConstructionPath(false));

        /* A value out of range stored by hand is brought back in range when read. */
        store.getPackage(PreferenceManager.PACKAGE_CON).put("SnapProximity", 900);
        // The value is written into the package directly and the change is signalled without any
        // setter, so the second manager still clamps it when it reads it.
        store.signalPackageChanged(PreferenceManager.PACKAGE_CON);
        assertEquals(ConstructionPreferenceManager.MAX_SNAP_PROXIMITY, shown.getSnapProximity());
    }
}
