package com.torvibex.orbitx.uif.viewport;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.torvibex.orbit.core.coordinate.Coordinate;
import com.torvibex.orbit.core.coordinate.ext2d.Coord2dDouble;
import com.torvibex.orbit.core.render.ViewDefinition;
import com.torvibex.orbitx.uif.MapWindow;
import com.torvibex.tool.preference.PreferenceManager;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Snapping tolerance: a coordinate snaps to the nearest vertex shown on the map, or offered by a
 * provider, within the preferred number of pixels (5) at the scale of the view; farther away, or
 * with snapping off, it stays where it is.
 */
class SnapManagerTest {

    @TempDir
    Path dir;

    private static void assertAt(double x, double y, Coordinate c) {
        assertEquals(x, c.getX(), 1e-9);
        assertEquals(y, c.getY(), 1e-9);
    }

    private static Coordinate xy(double x, double y) {
        return new Coord2dDouble(x, y);
    }

    @Test
    void snapsWithinThePreferredPixelsAtTheScaleOfTheView() throws Exception {
        try (MapWindow map = new MapWindow(null, 0, 0)) {
            map.show(map.open(dir, "line.ovf", MapWindow.lines(1, 50, 50, 150, 50)));
            PreferenceManager preferences = new PreferenceManager();
            SnapManager snap = new ViewportFunctionManager(preferences, map.component).getSnapManager();

            /* One unit a pixel: 5 units, the edge included. */
            assertEquals(5, snap.getMaximumDistance(), 1e-9);
            assertAt(50, 50, snap.findSnap(xy(53, 54), null));
            assertAt(54, 54, snap.findSnap(xy(54, 54), null));

            /* A provider's coordinate nearer than the vertex wins. */
            SnapManager.Provider provider = (manager, c, distance) -> xy(52, 52);
            snap.addProvider(provider);
            assertAt(52, 52, snap.findSnap(xy(53, 53), null));
            snap.removeProvider(provider);

            /* Zoomed out twice, the 5 pixels reach twice as far. */
            ViewDefinition view = map.viewport.getViewDefinition();
            view.zoomToPoint(100, 50, 0.5);
            map.viewport.setViewDefinition(view);
            assertEquals(10, snap.getMaximumDistance(), 1e-9);
            assertAt(50, 50, snap.findSnap(xy(57, 56), null));

            /* Snapping switched off in the preferences. */
            preferences.getPackage(PreferenceManager.PACKAGE_SNAP).put(SnapPreferences.ENABLED, false);
            preferences.signalPackageChanged(PreferenceManager.PACKAGE_SNAP);
            assertAt(51, 51, snap.findSnap(xy(51, 51), null));
        }
    }
}
