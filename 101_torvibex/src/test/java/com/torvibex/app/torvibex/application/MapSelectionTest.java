/*
 * Starts the program for each test with a three-object GeoJSON data set in CRS 28992 already
 * dropped onto the map. Each test then drives the 2D or 3D map with synthetic mouse events and
 * checks the desktop's selection, the painted selection colour, the effects of saved preferences
 * or a 3D point measurement. start fills mainModule, viewModule and select, and every test reads
 * them, so it must run first. mouse builds each event; events go either straight to a map
 * component or, through click, to the enclosing window, which routes them to the component under
 * the point. Work on components runs inside invokeAndWait, and selection flushes the event queue
 * before it reads.
 */
package com.torvibex.app.torvibex.application;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import com.torvibex.app.framework.Application;
import com.torvibex.app.torvibex.preferencepanel.UIFPreferenceManager;
import com.torvibex.orbit.core.model.definition.ModelDefinition;
import com.torvibex.orbitx.uif.selection.ObjectList;
import com.torvibex.orbitx.uif.viewer.cursor.ViewCursorProperties;
import com.torvibex.orbitx.uif.viewer.measure2.MeasureControlType;
import com.torvibex.orbitx.uif.viewer.measure2.MeasureManager;
import com.torvibex.orbitx.uif.viewport.Hover3DPreferences;
import com.torvibex.orbitx.uif.viewport.I_ViewportComponent;
import com.torvibex.orbitx.uif.viewport.standard.SelectFunction;
import com.torvibex.tool.preference.PreferenceManager;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.GraphicsEnvironment;
import java.awt.Point;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;

import javax.swing.AbstractButton;
import javax.swing.JComponent;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Selection on the map with the mouse: a rectangle and an area drawn with the area bar select the
 * objects of a data set in the desktop's selection. They need a display.
 */
class MapSelectionTest {

    /** A point, a line and an area in RD New, 200 m across. */
    private static final String GEOJSON = "{\"type\":\"FeatureCollection\",\"features\":["
            + "{\"type\":\"Feature\",\"geometry\":{\"type\":\"Point\",\"coordinates\":[121000,487000]},\"properties\":{}},"
            + "{\"type\":\"Feature\",\"geometry\":{\"type\":\"LineString\",\"coordinates\":[[120900,486900],[121100,487100]]},\"properties\":{}},"
            + "{\"type\":\"Feature\",\"geometry\":{\"type\":\"Polygon\",\"coordinates\":[[[120950,487050],[121050,487050],"
            + "[121050,486950],[120950,487050]]]},\"properties\":{}}]}";

    /**
     * JUnit gives each test its own folder, so the config, the data set and the saved preferences
     * never carry over between tests.
     */
    @TempDir
    Path dir;

    /**
     * Filled by start; it is null only when start was skipped before the program came up, which
     * stop checks.
     */
    private MainModule mainModule;
    private ViewModule viewModule;
    /**
     * The 2D map's select function; each test picks the rectangle, line or area mode by passing
     * the matching action to actionPerformed.
     */
    private SelectFunction select;

    /** Start the explorer in its window with the data set opened. */
    @BeforeEach
    void start() throws Exception {
        assumeFalse(GraphicsEnvironment.isHeadless(), "the program shows its map: a display is needed");
        // The ini file points the user and system data folders into the temporary folder, with
        // backslashes turned into slashes so Windows paths survive.
        Path config = Files.createDirectories(dir.resolve("config")).resolve("torvibex.ini");
        Files.write(config, ("torvibex.product.identifier=269\n"
                + "system.userdatapath=" + dir.resolve("user").toString().replace('\\', '/') + "/\n"
                + "system.systemdatapath=" + dir.resolve("system").toString().replace('\\', '/') + "/\n")
                .getBytes(StandardCharsets.ISO_8859_1));
        Application application = ApplicationStarter.start(null, new String[] { "-systempath:" + dir, "-automated" });
        mainModule = ((TorviBexApplication) application).getMainModule();
        viewModule = mainModule.getViewModule();
        // The .ord sidecar with the same base name names CRS 28992 for the coordinates in GEOJSON.
        // It is written before the drop so it is already there when the set opens.
        Path geojson = Files.write(dir.resolve("reg.geojson"), GEOJSON.getBytes(StandardCharsets.UTF_8));
        Files.write(dir.resolve("reg.ord"), "DataSetCRS=28992\n".getBytes(StandardCharsets.ISO_8859_1));
        /* The program opens and closes on the event thread, as a drop and the window do. */
        SwingUtilities.invokeAndWait(() -> viewModule.dropFile(geojson.toString()));
        select = viewModule.getDesktop().getStandardFunctionGroup().getSelectFunction();
    }

    @AfterEach
    void stop() throws Exception {
        if (mainModule != null) {
            // Closing on the event thread leaves no Swing work of this program running into the
            // next test.
            SwingUtilities.invokeAndWait(() -> mainModule.closeSessionInternal(true, false));
        }
    }

    @Test
    void aRectangleDraggedOverTheMapSelectsTheObjects() throws Exception {
        // The size is read before the events. The drag goes from 2 px inside the top-left corner
        // to 2 px inside the bottom-right corner, so the rectangle covers almost the whole map.
        JComponent map = (JComponent) viewModule.getDesktop().getViewportComponent2D().getComponent();
        int w = map.getWidth();
        int h = map.getHeight();
        SwingUtilities.invokeAndWait(() -> {
            select.actionPerformed(select.getRectangleAction());
            map.dispatchEvent(mouse(map, MouseEvent.MOUSE_PRESSED, 2, 2));
            map.dispatchEvent(mouse(map, MouseEvent.MOUSE_DRAGGED, w - 2, h - 2));
            map.dispatchEvent(mouse(map, MouseEvent.MOUSE_RELEASED, w - 2, h - 2));
        });
        // The expected 3 are the point, the line and the polygon of GEOJSON.
        assertEquals(3, selection().size());
    }

    @Test
    void aLineSelectsTheObjectsItMeetsNotThoseOfItsBox() throws Exception {
        I_ViewportComponent map2D = viewModule.getDesktop().getViewportComponent2D();
        JComponent map = (JComponent) map2D.getComponent();
        SwingUtilities.invokeAndWait(() -> {
            /* Across the line object, inside the triangle's box but beside the triangle and the point. */
            Point2D.Double a = map2D.systemToComponent(new Point2D.Double(120960, 486980));
            // Map coordinates become component pixels. The drag from (120960, 486980) to (120980,
            // 486960) crosses the line object, whose points all have y − x = 366000, at (120970,
            // 486970). The two drag ends give 366020 and 365980, one on each side of the line.
            Point2D.Double b = map2D.systemToComponent(new Point2D.Double(120980, 486960));
            select.actionPerformed(select.getLineAction());
            // The casts drop the fractional part of each pixel coordinate.
            map.dispatchEvent(mouse(map, MouseEvent.MOUSE_PRESSED, (int) a.x, (int) a.y));
            map.dispatchEvent(mouse(map, MouseEvent.MOUSE_DRAGGED, (int) b.x, (int) b.y));
            map.dispatchEvent(mouse(map, MouseEvent.MOUSE_RELEASED, (int) b.x, (int) b.y));
        });
        assertEquals(1, selection().size());
        // The one selected object must be the line, checked through its model definition's spatial
        // geometry.
        assertEquals(ModelDefinition.LINE, selection().get(0).getModelDefinition().getSpatialGeometry());
    }

    @Test
    void theAreaBarTakesClicksOnItsButtons() throws Exception {
        // Area mode is chosen first because findButton looks for the Finish button in the widget
        // container; a null result would fail at finish.getWidth().
        SwingUtilities.invokeAndWait(() -> select.actionPerformed(select.getAreaAction()));
        JComponent map = (JComponent) viewModule.getDesktop().getViewportComponent2D().getComponent();
        int w = map.getWidth();
        int h = map.getHeight();
        AbstractButton finish = findButton(viewModule.getDesktop().getViewportWidgetContainer().getComponent(), "Finish");
        /* Four clicks on the map draw a band across the data set; a click on Finish selects in it. */
        SwingUtilities.invokeAndWait(() -> {
            // The clicks go to the window, which passes them to the component on top at that
            // point, just as it does for Finish. On an 800 x 600 map the band runs through
            // (2,150), (798,150), (798,450) and (2,450).
            click(map, 2, h / 4);
            click(map, w - 2, h / 4);
            click(map, w - 2, 3 * h / 4);
            click(map, 2, 3 * h / 4);
            click(finish, finish.getWidth() / 2, finish.getHeight() / 2);
        });
        // Once Finish has been clicked, the area bar no longer shows.
        assertFalse(finish.isShowing());
        assertEquals(3, selection().size());
    }

    /** Preferences saved as the Preferences window saves them take effect at once. */
    @Test
    void savedPreferencesReachTheSelectionDrawnAndTheLayout() throws Exception {
        I_ViewportComponent map2D = viewModule.getDesktop().getViewportComponent2D();
        JComponent map = (JComponent) map2D.getComponent();
        Color green = new Color(0, 200, 0);
        // TYPE_INT_RGB pixels read back fully opaque, so getRGB can be compared with Color.getRGB:
        // 0xFF00C800 for this green.
        BufferedImage image = new BufferedImage(map.getWidth(), map.getHeight(), BufferedImage.TYPE_INT_RGB);
        // A one-element array lets the event-thread lambda hand the point back to the test thread.
        Point2D.Double[] start = new Point2D.Double[1];
        SwingUtilities.invokeAndWait(() -> {
            UIFPreferenceManager preferences = mainModule.getPreferences();
            // The values are set and then saved, as the Preferences window does; nothing restarts
            // before the paint below.
            preferences.setSelectionHighlight(green);
            preferences.setShowVertices(true);
            preferences.savePreferences();
            select.actionPerformed(select.getRectangleAction());
            map.dispatchEvent(mouse(map, MouseEvent.MOUSE_PRESSED, 2, 2));
            map.dispatchEvent(mouse(map, MouseEvent.MOUSE_DRAGGED, map.getWidth() - 2, map.getHeight() - 2));
            map.dispatchEvent(mouse(map, MouseEvent.MOUSE_RELEASED, map.getWidth() - 2, map.getHeight() - 2));
            // The pixel checked later lies 3 px to the left of this point and 1 to 2 px below it.
            // For example, a start at (100.4, 200.6) gives x = ceil(97.4) = 98 and y =
            // floor(203.6) − 1 = 202.
            start[0] = map2D.systemToComponent(new Point2D.Double(120900, 486900));
            // The map is painted into the image after the rectangle selection, so the selected
            // objects are drawn with the new highlight colour.
            map.paint(image.getGraphics());
            mainModule.getActionCenter().actionPerformed(mainModule.getActionCenter().getMaximizeMap());
        });
        /* A pixel of the vertex mark at the start of the line, beyond the line's round end. */
        assertEquals(green.getRGB(), image.getRGB((int) Math.ceil(start[0].x - 3), (int) Math.floor(start[0].y + 3) - 1));
        // After Maximize Map, the workspace's detail panel no longer shows.
        assertFalse(mainModule.getWorkspace().getDetailPanel().getComponent().isShowing());
    }

    /** Preferences saved while Map 3D is the shown map are stored and reach the 2D map's functions. */
    @Test
    void preferencesSavedWithMap3DShownAreStoredAndReachThe2DSelect() throws Exception {
        SwingUtilities.invokeAndWait(() -> {
            // Map 3D is made the shown map before the preference is saved; that is the case under
            // test.
            mainModule.getWorkspace().setViewportMode(TorviBexWorkspace.VIEWPORT_MAP3D);
            UIFPreferenceManager preferences = mainModule.getPreferences();
            preferences.setSelectSingleDataSet(true);
            preferences.savePreferences();
        });
        // The 2D select function's filter changes even though the 2D map is not the one shown.
        assertEquals(SelectFunction.ACTIVE_DATASET, select.getSelectionFilter());
        // The whole temporary folder is walked, and any regular file holding the key passes.
        // try-with-resources closes the stream's directory handles.
        try (Stream<Path> files = Files.walk(dir)) {
            assertTrue(files.filter(Files::isRegularFile).anyMatch(file -> read(file).contains("SelectionLimitToDataset=true")));
        }
    }

    /** A click of Measure > Point on Map 3D measures, also when a paint during the press drew the rotate pin there. */
    @Test
    void aClickOnMap3DAfterThePinWasDrawnDuringThePressMeasuresAPoint() throws Exception {
        MeasureManager measure = viewModule.getDesktop().getMeasureManager();
        JComponent map = (JComponent) viewModule.getViewer3D().getViewComponent();
        /* The data set has no depths in Map 3D: the point is measured on the ground height. */
        PreferenceManager preferences = viewModule.getDesktop().getPreferenceManager();
        preferences.getPackage("hover").put(Hover3DPreferences.MEASURE_TECHNIQUE, ViewCursorProperties.MEASURE_TYPE_GROUND_SURFACE_INTERSECTION);
        // The signal after the put tells the listeners of the hover package about the new measure
        // technique.
        preferences.signalPackageChanged("hover");
        // The mode switch and the start of the measure run in one task. The mouse events come in a
        // second task, so any work the first task queued runs in between.
        SwingUtilities.invokeAndWait(() -> {
            mainModule.getWorkspace().setViewportMode(TorviBexWorkspace.VIEWPORT_MAP3D);
            measure.start(MeasureControlType.POINT);
        });
        SwingUtilities.invokeAndWait(() -> {
            int x = map.getWidth() / 2;
            int y = map.getHeight() / 2;
            map.dispatchEvent(mouse(map, MouseEvent.MOUSE_PRESSED, x, y));
            // Painting between press and release is the case under test; the image itself is
            // thrown away.
            map.paint(new BufferedImage(map.getWidth(), map.getHeight(), BufferedImage.TYPE_INT_RGB).getGraphics());
            map.dispatchEvent(mouse(map, MouseEvent.MOUSE_RELEASED, x, y));
            map.dispatchEvent(mouse(map, MouseEvent.MOUSE_CLICKED, x, y));
        });
        // The press, paint, release and click together record exactly one measurement.
        assertEquals(1, measure.sizeViewerMeasurements());
    }

    /**
     * ISO-8859-1 decodes every byte, so any file in the folder can be read. The IOException is
     * wrapped unchecked so the method fits inside the stream filter lambda.
     */
    private static String read(Path file) {
        try {
            return new String(Files.readAllBytes(file), StandardCharsets.ISO_8859_1);
        } catch (java.io.IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
    }

    /**
     * The empty task returns only after every event queued before it has run, including work the
     * mouse events queued, so the list is read once that work has settled.
     */
    private ObjectList selection() throws Exception {
        SwingUtilities.invokeAndWait(() -> { });
        return viewModule.getDesktop().getSelectionManager().getSelectedObjects();
    }

    /** A left click at a point of a component, given to its window as the mouse gives it. */
    private static void click(Component component, int x, int y) {
        // The point is converted into the window's coordinates because the events are sent to the
        // window rather than to the component.
        Window window = SwingUtilities.getWindowAncestor(component);
        Point p = SwingUtilities.convertPoint(component, x, y, window);
        // Press, release and click, in that order, as a real left click produces them.
        for (int id : new int[] { MouseEvent.MOUSE_PRESSED, MouseEvent.MOUSE_RELEASED, MouseEvent.MOUSE_CLICKED }) {
            window.dispatchEvent(mouse(window, id, p.x, p.y));
        }
    }

    /** A left-button mouse event at a point of a component. */
    private static MouseEvent mouse(Component component, int id, int x, int y) {
        // The button-1 down mask is set only for presses and drags. Drags carry NOBUTTON because
        // no button changes state; releases and clicks carry BUTTON1 with no modifier. The click
        // count is 1 and popupTrigger is false.
        boolean down = id == MouseEvent.MOUSE_PRESSED || id == MouseEvent.MOUSE_DRAGGED;
        return new MouseEvent(component, id, System.currentTimeMillis(), down ? InputEvent.BUTTON1_DOWN_MASK : 0,
                x, y, 1, false, (id == MouseEvent.MOUSE_DRAGGED) ? MouseEvent.NOBUTTON : MouseEvent.BUTTON1);
    }

    /**
     * Depth-first search that returns the first button in component order whose text equals the
     * given text exactly, or null when there is none.
     */
    private static AbstractButton findButton(Component component, String text) {
        if (component instanceof AbstractButton && text.equals(((AbstractButton) component).getText())) {
            return (AbstractButton) component;
        }
        if (component instanceof Container) {
            for (Component child : ((Container) component).getComponents()) {
                AbstractButton button = findButton(child, text);
                if (button != null) {
                    return button;
                }
            }
        }
        return null;
    }
}
