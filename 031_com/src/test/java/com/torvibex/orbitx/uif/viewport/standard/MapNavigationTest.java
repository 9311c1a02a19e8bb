package com.torvibex.orbitx.uif.viewport.standard;

import static com.torvibex.orbitx.uif.MapWindow.drawn;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import com.torvibex.orbitx.uif.MapWindow;
import com.torvibex.orbitx.uif.datasetlist.DataSetList;
import com.torvibex.orbitx.uif.selection.ObjectWrapper;

import java.awt.GraphicsEnvironment;
import java.awt.event.MouseEvent;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The map viewer shows a dataset made by the test, and the standard functions pan it with a drag
 * and zoom it in with a click, as a user does with the mouse. Needs a display (the dataset list).
 */
class MapNavigationTest {

    @TempDir
    Path dir;

    @Test
    void showsADataSetThenPansAndZoomsWithTheMouse() throws Exception {
        assumeFalse(GraphicsEnvironment.isHeadless());
        try (MapWindow map = new MapWindow(null, 0, 0)) {
            /* Two upright legs, at world x 100 and 120. */
            map.show(map.open(dir, "u.ovf", MapWindow.lines(1, 100, 0, 100, 100, 120, 100, 120, 0)));
            BufferedImage image = map.paint();
            assertTrue(drawn(image, 100, 50) && drawn(image, 120, 50));
            assertFalse(drawn(image, 110, 50));

            StandardFunctionGroup group = new StandardFunctionGroup(map.manager, new DataSetList(map.client, true));
            map.manager.setActiveFunction(null);
            assertTrue(map.manager.isActiveFunction(group.getPanFunction()));

            /* Drag 30 pixels to the right: the map follows the mouse. */
            map.mouse(MouseEvent.MOUSE_PRESSED, 50, 50, 1);
            map.mouse(MouseEvent.MOUSE_DRAGGED, 65, 50, 1);
            map.mouse(MouseEvent.MOUSE_DRAGGED, 80, 50, 1);
            map.mouse(MouseEvent.MOUSE_RELEASED, 80, 50, 1);
            image = map.paint();
            assertTrue(drawn(image, 130, 50) && drawn(image, 150, 50));
            assertFalse(drawn(image, 100, 50));

            /* A click with the zoom in function centres the view on the left leg, twice as large. */
            group.getZoomInFunction().getAction().doAction();
            map.click(130, 50, 1);
            image = map.paint();
            assertTrue(drawn(image, 100, 50) && drawn(image, 140, 50));
            assertFalse(drawn(image, 120, 50));
            Point2D.Double left = map.component.componentToSystem(new Point2D.Double(0, 50));
            assertEquals(50, left.x, 1e-6);
            assertEquals(50, left.y, 1e-6);
        }
    }

    @Test
    void aLevelLineDragSelectsTheLineItCrosses() throws Exception {
        assumeFalse(GraphicsEnvironment.isHeadless());
        try (MapWindow map = new MapWindow(null, 0, 0)) {
            map.show(map.open(dir, "u.ovf", MapWindow.lines(1, 100, 0, 100, 100, 120, 100, 120, 0)));
            map.paint();
            StandardFunctionGroup group = new StandardFunctionGroup(map.manager, new DataSetList(map.client, true));
            SelectFunction select = group.getSelectFunction();
            select.setSelectionFilter(SelectFunction.ALL_DATASETS);
            List<ObjectWrapper[]> found = new ArrayList<ObjectWrapper[]>();
            select.addListener((objects, addToSelection, toggleSelection) -> found.add(objects));
            select.getLineAction().doAction();

            /* A level line drag across both legs: its height is 0 pixels, its width 60. */
            map.mouse(MouseEvent.MOUSE_PRESSED, 80, 50, 1);
            map.mouse(MouseEvent.MOUSE_DRAGGED, 110, 50, 1);
            map.mouse(MouseEvent.MOUSE_DRAGGED, 140, 50, 1);
            map.mouse(MouseEvent.MOUSE_RELEASED, 140, 50, 1);
            assertEquals(1, found.size());
            assertEquals(1, found.get(0).length);
        }
    }
}
