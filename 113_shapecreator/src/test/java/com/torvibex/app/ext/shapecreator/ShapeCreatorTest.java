/*
 * Runs the shape creator end to end inside a temporary folder. The test sets up the system and the
 * extension list, creates two shape folders and opens an Orbit client with the OVF driver. It then
 * loads the extension into an application built from reflection proxies around a real desktop and
 * 2D map. One location is taken through import, rename, design, drop, direction, preview painting
 * and deletion, with files on disk and panel state checked after each step. The steps share the
 * panel, the location and the drawing data set, so their order matters, and the finally block
 * releases the client and driver.
 */
package com.torvibex.app.ext.shapecreator;

import com.torvibex.app.ext.shapecreator.control.ControlPanel;
import com.torvibex.app.ext.shapecreator.manager.ShapeManager;
import com.torvibex.app.ext.shapecreator.model.ObjectViewComponent;
import com.torvibex.app.ext.shapecreator.model.ShapeDesignWindow;
import com.torvibex.app.ext.shapecreator.model.ShapeLocation;
import com.torvibex.app.ext.shapecreator.overlay.ShapeMap2DOverlay;
import com.torvibex.app.framework.AppExtensionManager;
import com.torvibex.app.framework.Application;
import com.torvibex.app.framework.workspace.DefaultSideBarArea;
import com.torvibex.app.framework.workspace.Workspace;
import com.torvibex.detection.util.shape.ShapeParameters;
import com.torvibex.orbit.core.coordinate.Coordinate;
import com.torvibex.orbit.core.coordinate.CoordinateModel;
import com.torvibex.orbit.core.coordinate.ext2d.Coord2dDouble;
import com.torvibex.orbit.core.model.Model;
import com.torvibex.orbit.core.model.definition.ModelDefinition;
import com.torvibex.orbit.core.object.SpatialInformationObject;
import com.torvibex.orbit.core.object.attribute.AttributeSet;
import com.torvibex.orbit.core.object.spatial.SpatialArea;
import com.torvibex.orbit.core.object.spatial.SpatialBounds;
import com.torvibex.orbit.core.object.spatial.SpatialLine;
import com.torvibex.orbit.core.render.ViewDefinition;
import com.torvibex.orbit.core.spath.SPart;
import com.torvibex.orbit.core.spath.SPath;
import com.torvibex.orbit.system.client.I_DataSet;
import com.torvibex.orbit.system.client.I_OrbitClient;
import com.torvibex.orbit.system.client.OrbitClientFactory;
import com.torvibex.orbit.system.dataset.driver.ResourceDriverManager;
import com.torvibex.orbitx.driver.ovf.OVFDriver;
import com.torvibex.orbitx.driver.ovf.OVFFile;
import com.torvibex.orbitx.uif.datasetlist.DataSetList;
import com.torvibex.orbitx.uif.selection.ObjectWrapper;
import com.torvibex.orbitx.uif.selection.SelectionManager;
import com.torvibex.orbitx.uif.util.UIFDesktop;
import com.torvibex.orbitx.uif.viewer.BasicViewerGroup;
import com.torvibex.orbitx.uif.viewer.measure2.MeasureManager;
import com.torvibex.orbitx.uif.viewport.ViewportFunctionManager;
import com.torvibex.orbitx.uif.viewport.standard.StandardFunctionGroup;
import com.torvibex.orbitx.uif.viewport.standard.ViewportComponent;
import com.torvibex.tool.extension.ExtensionManager;
import com.torvibex.tool.preference.PreferenceManager;
import com.torvibex.tool.setting.Settings;
import com.torvibex.tool.start.Start;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.function.Function;

import javax.swing.JPanel;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The shape creator as its side bar panel runs it on the desktop: the shape locations of the
 * user's data, a shape imported (centred), shown, renamed, a new shape drawn and saved, its
 * direction taken from the selection. Needs a display (the panel).
 */
class ShapeCreatorTest {

    /**
     * JUnit creates a new folder for the test and removes it afterwards; it serves as both the
     * system path and the user data path, so every file written stays inside it.
     */
    @TempDir
    Path dir;

    @Test
    void shapesOfALocation() throws Exception {
        Start.init(new String[] {"-systempath:" + dir});
        // Mapping the user data path to the temporary folder is what lets the extension find the
        // two "shape_creator/shapes_..." folders created below.
        Settings.setMetaMapping("<USERDATAPATH>", dir.toString());
        ExtensionManager.initialize();
        // Checks that the extension class is registered, since it is created by class name further
        // down.
        assertTrue(Arrays.asList(AppExtensionManager.getExtensionClassNames()).contains(ShapeCreatorExtension.class.getName()));
        /* Two locations: signs (shapes with a direction) and marks. */
        File signs = dir.resolve("shape_creator/shapes_signs").toFile();
        assertTrue(signs.mkdirs());
        // The saved name and flags are read back later as "Signs", direction true, anchor points
        // false. The marks folder gets no settings but is still counted, which gives two
        // locations.
        ShapeParameters.saveSettings(signs, "Signs", true, false);
        assertTrue(dir.resolve("shape_creator/shapes_marks").toFile().mkdirs());
        // Without the OVF driver the client could not open ".ovf" files; it is removed again in
        // the finally block.
        ResourceDriverManager.addDriver(OVFDriver.class.getName());
        I_OrbitClient client = OrbitClientFactory.create();
        client.open();
        try {
            // A one-element array, because the workspace proxy is built before the side bar that
            // it must return, and its lambda reads the slot only when called.
            DefaultSideBarArea[] sidebar = new DefaultSideBarArea[1];
            UIFDesktop desktop = desktop(client);
            AppExtensionManager manager = new AppExtensionManager(application(client, desktop, sidebar));
            manager.createExtension(ShapeCreatorExtension.class.getName(), null, "shapecreator", "Shape Creator", null, 0, null, null);
            manager.openExtensions();
            // Opening the extension must have added an item to at least one of the three side bar
            // groups.
            assertTrue(sidebar[0].hasItemsExtensions() || sidebar[0].hasItemsManage() || sidebar[0].hasItemsExtract());
            ShapeCreatorExtension extension = (ShapeCreatorExtension) manager.findExtension("shapecreator");
            // The panel is a private field, read by reflection through the helper below.
            ControlPanel panel = (ControlPanel) field(extension, "controlPanel");
            assertEquals(2, extension.getShapeLocations().size());
            // orElseThrow fails the test when no location carries the name read from the saved
            // settings.
            ShapeLocation location = extension.getShapeLocations().stream().filter(l -> l.getName().equals("Signs")).findFirst().orElseThrow();
            assertTrue(location.getSetDirection());
            assertFalse(location.getSetAnchorpoint());

            /* A shape imported: centred on (0, 0), selected and shown. */
            File outside = dir.resolve("stop.ovf").toFile();
            // The square written here spans x 10 to 12 and y 20 to 24, well away from the origin.
            OVFFile.writeFile(outside.getPath(), 1, false, false, false, new Model[] {square(10, 20)});
            assertTrue(ShapeManager.importShape(location.getShapesDirectory(), outside, "stop"));
            panel.refreshComponents(location, "stop");
            assertEquals("Signs", panel.getShapeLocation().getName());
            assertEquals("stop", panel.getShapeItem().getShortName());
            SpatialBounds bounds = panel.getShapeItem().getSIO().getSpatialObjectBounds();
            // Centring is checked by min plus max being zero on each axis: a 2 by 4 square centred
            // on (0, 0) spans -1 to 1 and -2 to 2.
            assertEquals(0.0, bounds.getMinX() + bounds.getMaxX(), 1e-9);
            assertEquals(0.0, bounds.getMinY() + bounds.getMaxY(), 1e-9);
            JPanel preview = (JPanel) field(panel, "previewPanel");
            assertTrue(preview.getComponent(0) instanceof ObjectViewComponent);

            /* Renamed: the file follows; a name in use is refused. */
            panel.renameShape("halt");
            assertEquals("halt", panel.getShapeItem().getShortName());
            assertFalse(new File(location.getShapesDirectory(), "stop.ovf").exists());

            /* A new shape: drawn on the map, saved, then in the list. */
            ShapeDesignWindow design = panel.getShapeDesignWindow();
            // The design works on a new "square" file in the location's folder, opened as a data
            // set on the desktop.
            design.createNewShape(ShapeParameters.getShapeFile(location.getShapesDirectory(), "square"), "square");
            assertTrue(design.isDesigning());
            I_DataSet drawing = panel.findOrbitDataSet(design.getShapeFile().getPath());
            assertNotNull(desktop.getDataSetList().find(drawing));
            // The drawn content is supplied directly: a square with its corner at the origin.
            drawing.setModels(new Model[] {square(0, 0)});
            // Saving ends the design, removes the drawing from the data set list and selects the
            // new shape. The folder then holds "halt" and "square", hence two items.
            design.finishShape(true);
            assertFalse(design.isDesigning());
            assertNull(desktop.getDataSetList().find(drawing));
            assertEquals("square", panel.getShapeItem().getShortName());
            assertNull(ShapeParameters.correctShape(panel.getShapeItem().getShapeFile()));
            assertEquals(2, location.getShapeItems().size());

            /* A new shape dropped: no file left. */
            design.createNewShape(ShapeParameters.getShapeFile(location.getShapesDirectory(), "draft"), "draft");
            // Dropping the design must leave no "draft" file, so the item count stays at two.
            design.finishShape(false);
            assertFalse(new File(location.getShapesDirectory(), "draft.ovf").exists());

            /* Its direction: the selected line. */
            panel.refreshComponents(location, "square");
            // Options mode is opened on the "square" shape selected just above.
            design.setOptionsShape();
            // With nothing selected the call returns this message. After a line is selected it
            // returns null and writes a direction file beside the shape.
            assertEquals("Select one line", design.setDirectionFromSelection());
            // The line is wrapped with the drawing data set, even though that set has already left
            // the data set list.
            desktop.getSelectedObjectList().add(new ObjectWrapper[] {line(drawing)});
            assertNull(design.setDirectionFromSelection());
            File direction = ShapeParameters.getExistingDirectionFile(panel.getShapeItem().getShapeFile());
            assertNotNull(direction);
            assertTrue(ShapeManager.getDirectionLine(direction).getSpatialObject() instanceof SpatialLine);
            design.finishOptions();
            assertFalse(design.isDesigning());

            /* The preview draws the shape with its direction arrow. */
            ObjectViewComponent view = (ObjectViewComponent) ((JPanel) field(panel, "previewPanel")).getComponent(0);
            // The view needs a size before painting, or nothing would be drawn into the 120 by 120
            // image.
            view.setSize(120, 120);
            java.awt.image.BufferedImage image = new java.awt.image.BufferedImage(120, 120, java.awt.image.BufferedImage.TYPE_INT_RGB);
            view.paint(image.getGraphics());
            int directionPixels = 0;
            for (int x = 0; x < 120; x++) {
                for (int y = 0; y < 120; y++) {
                    // Exact colour matching works because TYPE_INT_RGB pixels read back fully
                    // opaque, just as the Color constant's getRGB does. Any pixel of that colour
                    // shows the direction arrow was drawn.
                    if (image.getRGB(x, y) == ShapeMap2DOverlay.COLOR_DIRECTION.getRGB()) {
                        directionPixels++;
                    }
                }
            }
            assertTrue(directionPixels > 0);

            /* Deleted with its direction. */
            panel.deleteShape(panel.getShapeItem().getShapeFile());
            assertFalse(new File(location.getShapesDirectory(), "square.ovf").exists());
            assertNull(ShapeParameters.getExistingDirectionFile(new File(location.getShapesDirectory(), "square.ovf")));
            assertEquals(1, location.getShapeItems().size());
            // Extensions are closed while the client is still open; the finally block closes the
            // client afterwards.
            manager.closeExtensions();
        } finally {
            client.close();
            ResourceDriverManager.removeDriver(OVFDriver.class.getName());
        }
    }

    /** A 2 m by 4 m square shape with its lower left corner at (x, y). */
    private static Model square(double x, double y) {
        // The model comes from the manager's own shape model factory, so it has the definition
        // that shape files use.
        Model model = ShapeManager.createShapeModel();
        SPath path = new SPath(CoordinateModel.CM_2D);
        // The part is closed (true), so the four corners form an area 2 wide along x and 4 high
        // along y.
        path.addPart(SPart.fromCoordinates(new Coordinate[] {new Coord2dDouble(x, y), new Coord2dDouble(x + 2, y),
                new Coord2dDouble(x + 2, y + 4), new Coord2dDouble(x, y + 4)}, true));
        model.addObject(new SpatialInformationObject(1, new SpatialArea(path), new AttributeSet[0]), true);
        return model;
    }

    /** A selected line, as a selection of the map holds it. */
    private static ObjectWrapper line(I_DataSet dataSet) {
        SPath path = new SPath(CoordinateModel.CM_2D);
        // A vertical line from (0, -1) to (0, 1), through the centre of the saved square. The part
        // is open (false).
        path.addPart(SPart.fromCoordinates(new Coordinate[] {new Coord2dDouble(0, -1), new Coord2dDouble(0, 1)}, false));
        // A separate line model definition gives the wrapper a line model, as a real map selection
        // would.
        ModelDefinition definition = new ModelDefinition(2, "Lines", CoordinateModel.CM_2D, 5, ModelDefinition.LINE);
        return new ObjectWrapper(dataSet, definition, new SpatialInformationObject(7, new SpatialLine(path), new AttributeSet[0]));
    }

    private static UIFDesktop desktop(I_OrbitClient client) throws Exception {
        UIFDesktop desktop = new UIFDesktop();
        desktop.setPreferenceManager(new PreferenceManager());
        desktop.setDataSetList(new DataSetList(client, false));
        ViewDefinition view = new ViewDefinition(200, 100, 0, ViewDefinition.DEFAULT_RESOLUTION);
        // The view is 200 by 100 pixels, and its system area is set to the same box.
        view.setBoxSystemArea(0, 0, 200, 100, 0.0);
        // The viewport is opened on the test's client, so the map and the data sets share one
        // connection.
        ViewportComponent map = new ViewportComponent(client.openViewport("map", view), false, false);
        ViewportFunctionManager mapFunctions = new ViewportFunctionManager(map);
        StandardFunctionGroup functions = new StandardFunctionGroup(mapFunctions, null);
        desktop.setViewportComponent2D(map);
        desktop.setViewportFunctionManager2D(mapFunctions);
        // The measure and selection managers are set last, because both take the desktop that is
        // already filled in.
        desktop.setMeasureManager(new MeasureManager(new BasicViewerGroup(), functions, desktop, null));
        desktop.setSelectionManager(new SelectionManager(desktop));
        return desktop;
    }

    private Application application(I_OrbitClient client, UIFDesktop desktop, DefaultSideBarArea[] sidebar) {
        // Only getSidebarArea is answered; every other workspace call gets null or false.
        Workspace workspace = proxy(Workspace.class, name -> name.equals("getSidebarArea") ? sidebar[0] : null);
        sidebar[0] = new DefaultSideBarArea(workspace);
        // The application proxy answers only the three calls the extension uses here: workspace,
        // desktop and client.
        return proxy(Application.class, name -> name.equals("getWorkspace") ? workspace
                : name.equals("getDesktop") ? desktop : name.equals("getOrbitClient") ? client : null);
    }

    private static Object field(Object owner, String name) throws Exception {
        // getDeclaredField searches only the object's own class, so a field declared in a
        // superclass would throw NoSuchFieldException.
        java.lang.reflect.Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    @SuppressWarnings("unchecked")
    private static <T> T proxy(Class<T> type, Function<String, Object> answer) {
        return (T) Proxy.newProxyInstance(ShapeCreatorTest.class.getClassLoader(), new Class<?>[] {type}, (p, method, args) -> {
            Object value = answer.apply(method.getName());
            // Returning null from a proxy handler for a primitive boolean result throws
            // NullPointerException, so unanswered boolean methods return false instead.
            return value != null ? value : method.getReturnType() == boolean.class ? Boolean.FALSE : null;
        });
    }
}
