/*
 * Each test runs the parallel extraction inside a minimal program assembled here rather than a
 * full start-up. open() initialises the tool with the temporary directory as system path,
 * registers the OVF driver and opens a client. It then builds the application from real desktop
 * parts and dynamic proxies, creates and opens the extension, and takes its control panel by
 * reflection; close() undoes this in reverse. The paths and recordable lines are OVF datasets
 * written into the temporary directory, all in one CRS code. Proxies answer only the method names
 * given to them; anything else returns false, an empty array or null.
 */
package com.torvibex.app.ext.parallel_extraction;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torvibex.app.ext.parallel_extraction.control.ControlPanel;
import com.torvibex.app.ext.parallel_extraction.datatype.ParallelExtractionDataType;
import com.torvibex.app.ext.parallel_extraction.manager.MoveDetectorManager;
import com.torvibex.app.ext.parallel_extraction.model.FeatureCoordinate;
import com.torvibex.app.framework.AppExtensionManager;
import com.torvibex.app.framework.Application;
import com.torvibex.app.framework.workspace.DefaultPreferencePanel;
import com.torvibex.app.framework.workspace.DefaultSideBarArea;
import com.torvibex.app.framework.workspace.DefaultTabArea;
import com.torvibex.app.framework.workspace.Workspace;
import com.torvibex.orbit.core.coordinate.CRSCoordinate;
import com.torvibex.orbit.core.coordinate.Coordinate;
import com.torvibex.orbit.core.coordinate.CoordinateModel;
import com.torvibex.orbit.core.coordinate.ext3d.Coord3dDouble;
import com.torvibex.orbit.core.dataset.DataSetDescription;
import com.torvibex.orbit.core.dataset.DataSetPermissions;
import com.torvibex.orbit.core.dataset.MemoryDataSet;
import com.torvibex.orbit.core.geom.OLine3D;
import com.torvibex.orbit.core.geom.OPlane3D;
import com.torvibex.orbit.core.geom.OPoint3D;
import com.torvibex.orbit.core.model.Model;
import com.torvibex.orbit.core.model.definition.ModelDefinition;
import com.torvibex.orbit.core.object.SpatialInformationObject;
import com.torvibex.orbit.core.object.attribute.AttributeSet;
import com.torvibex.orbit.core.object.spatial.SpatialBounds;
import com.torvibex.orbit.core.object.spatial.SpatialLine;
import com.torvibex.orbit.core.object.spatial.SpatialPoint;
import com.torvibex.orbit.core.render.ViewDefinition;
import com.torvibex.orbit.core.spath.SPart;
import com.torvibex.orbit.core.spath.SPath;
import com.torvibex.orbit.system.client.I_DataSet;
import com.torvibex.orbit.system.client.I_OrbitClient;
import com.torvibex.orbit.system.client.I_Viewport;
import com.torvibex.orbit.system.client.I_ViewportOverlay;
import com.torvibex.orbit.system.client.OrbitClientFactory;
import com.torvibex.orbit.system.dataset.descriptor.coordinate.DataSetCRS;
import com.torvibex.orbit.system.dataset.driver.ResourceDriverManager;
import com.torvibex.orbitx.driver.ovf.OVFDriver;
import com.torvibex.orbitx.interactive.fence.function.FenceFunctionGroup;
import com.torvibex.orbitx.uif.dataseteditor.DataSetEditor;
import com.torvibex.orbitx.uif.datasetlist.DataSetList;
import com.torvibex.orbitx.uif.selection.ObjectList;
import com.torvibex.orbitx.uif.selection.SelectionManager;
import com.torvibex.orbitx.uif.task.manager.TaskManager;
import com.torvibex.orbitx.uif.util.UIFDesktop;
import com.torvibex.orbitx.uif.viewer.BasicViewerGroup;
import com.torvibex.orbitx.uif.viewer.BasicViewerPreferences;
import com.torvibex.orbitx.uif.viewer.Viewer;
import com.torvibex.orbitx.uif.viewer.ViewerComponent;
import com.torvibex.orbitx.uif.viewer.measure2.MeasureManager;
import com.torvibex.orbitx.uif.viewer.viewing.ViewingManager;
import com.torvibex.orbitx.uif.viewport.KeyboardManager;
import com.torvibex.orbitx.uif.viewport.ViewportFunctionManager;
import com.torvibex.orbitx.uif.viewport.standard.StandardFunctionGroup;
import com.torvibex.orbitx.uif.viewport.standard.ViewportComponent;
import com.torvibex.tool.extension.ExtensionManager;
import com.torvibex.tool.preference.PreferenceManager;
import com.torvibex.tool.start.Start;

import java.awt.Graphics2D;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.TreeMap;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Parallel extraction in the program: the extension opens with its panel; along a path of 40 m
 * going east, slices are made, two kerbs are started in the first slice, carried on to the next
 * slice 4 m further, one is moved onto the kerb, and both are written as lines to the recordable
 * line dataset. Then the rules: direction points, interrupted lines, the newest slice deleted,
 * the steps at the end of the path, groups moved by a detected movement, new points removed.
 * Needs a display (the panels).
 */
class ParallelExtractionTest {

    /**
     * The one CRS code for every coordinate, both datasets and all the slice and point queries, so
     * all values in the assertions are in the same system.
     */
    static final String CRS = "28992";

    /**
     * JUnit gives each test a fresh directory; it serves as system path, holds the extension's
     * folder and receives the OVF files, so tests share no files.
     */
    @TempDir
    Path dir;

    /**
     * Set in open() and closed in close(); client also backs the datasets, viewports and data list
     * built in application().
     */
    private I_OrbitClient client;
    private AppExtensionManager manager;
    private ControlPanel panel;

    /**
     * The order matters: the extension class must be registered by ExtensionManager.initialize()
     * before it can be created, the driver must be known before OVF files are written or opened,
     * and the client must be open before application() opens viewports on it.
     */
    @BeforeEach
    void open() throws Exception {
        Start.init(new String[] {"-systempath:" + dir});
        ExtensionManager.initialize();
        // Fails fast when the extension's registration was not found, instead of failing later in
        // createExtension.
        assertTrue(Arrays.asList(AppExtensionManager.getExtensionClassNames()).contains(ParallelExtractionExtension.class.getName()));
        ResourceDriverManager.addDriver(OVFDriver.class.getName());
        client = OrbitClientFactory.create();
        client.open();
        manager = new AppExtensionManager(application(client));
        // Gives the extension dir/ext as its path; the name "parallel_extraction" is the one
        // findExtension looks up two lines on.
        manager.createExtension(ParallelExtractionExtension.class.getName(), null, "parallel_extraction", dir.resolve("ext").toString(), null, 0,
                null, null);
        manager.openExtensions();
        // The panel sits in a private field "controlPanel", read through the field() helper.
        panel = (ControlPanel) field(manager.findExtension("parallel_extraction"), "controlPanel");
        assertNotNull(panel);
    }

    /**
     * Extensions are closed before the client they use; removing the driver undoes the addDriver
     * of open().
     */
    @AfterEach
    void close() throws Exception {
        manager.closeExtensions();
        client.close();
        ResourceDriverManager.removeDriver(OVFDriver.class.getName());
    }

    /**
     * Builds the data type straight from two coordinates, the same 40 m east path as
     * pathDataSet(), without the panel choosing a dataset; used where no dataset or 3D map is
     * needed.
     */
    private ParallelExtractionDataType extraction() {
        return new ParallelExtractionDataType(panel, new CRSCoordinate[] {
                new CRSCoordinate(CRS, new Coord3dDouble(100000, 400000, 10)), new CRSCoordinate(CRS, new Coord3dDouble(100040, 400000, 10))});
    }

    /**
     * Height 10 matches the path, so every point placed lies level with it.
     */
    private static CRSCoordinate at(double x, double y) {
        return new CRSCoordinate(CRS, new Coord3dDouble(x, y, 10));
    }

    @Test
    void kerbsAlongAPathAreWrittenAsLines() throws Exception {
        /* The path chosen in the panel, the 3D map looking at it: the extraction starts with its first slice. */
        Viewer map3D = panel.getMap3DViewer();
        map3D.setViewPosition(CRS, new OPoint3D(100000, 400000, 30, false), 90, -30, 0, 60, false);
        // Choosing the path dataset is what creates the panel's data type; its length is 100040 −
        // 100000 = 40 m.
        panel.changedDataSet(null, pathDataSet(), true, 0.0);
        ParallelExtractionDataType extraction = panel.getDataType();
        assertNotNull(extraction);
        assertEquals(40.0, extraction.getPathLength(), 0.01);

        /* The first slice at the start of the path, across it: from 10 m left (north) to 10 m right. */
        OLine3D first = extraction.getSavedSlice(CRS);
        assertEquals(1, extraction.getSliceCounter());
        // The slice is across an east-going path, so both ends keep x 100000; point0 is the north
        // end (y 400010) and point1 the south end (y 399990).
        assertEquals(100000, first.getPoint0().getX(), 0.01);
        assertEquals(400010, first.getPoint0().getY(), 0.01);
        assertEquals(399990, first.getPoint1().getY(), 0.01);

        /* Two kerbs started in the first slice, 3 m either side of the path. */
        assertTrue(extraction.checkLineWhenStartSlice());
        // Each addCoordinate goes to the line created just before it, giving one point per kerb at
        // y 400003 and y 399997.
        extraction.createLine();
        extraction.addCoordinate(at(100000, 400003), true, false);
        extraction.createLine();
        extraction.addCoordinate(at(100000, 399997), true, false);
        // New points stay unsaved until saveFeaturePoints() further down.
        assertFalse(extraction.getSliceObject().isSaved());

        /* The 3D map shows the slice (orange) and the kerbs' points (red), seen from 20 m before the path. */
        map3D.setViewPosition(CRS, new OPoint3D(99980, 400000, 20, false), 90, -20, 0, 60, false);
        // The image size matches getRenderViewProjection(200, 100), so the overlay draws in the
        // image's pixel space.
        BufferedImage image = new BufferedImage(200, 100, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        ((I_ViewportOverlay) field(panel, "featureMap3DOverlay")).renderViewportOverlay(g,
                ViewDefinition.createFromProjection(map3D.getRenderViewProjection(200, 100)), new TreeMap<>());
        g.dispose();
        // count() compares only the low 24 bits, so the alpha of TYPE_INT_RGB pixels does not
        // matter.
        assertTrue(count(image, 0xFF8000) > 0, "the slice is drawn");
        assertTrue(count(image, 0xFF0000) > 0, "the points are drawn");

        /* The next slice 4 m on: both kerbs are carried on beside the path. */
        assertTrue(extraction.checkNextSliceStep());
        // Step, new slice and saveNewPoints go in this order: the slice 4 m on is made, then the
        // open lines' points are carried onto it.
        extraction.goNextSliceStep();
        OLine3D second = extraction.getNewSlice(CRS, 4.0);
        extraction.saveNewPoints(CRS, second);
        assertEquals(2, extraction.getSliceCounter());
        assertFalse(extraction.checkLineWhenStartSlice());
        assertTrue(extraction.checkLineWhenLastSlice());
        ArrayList<FeatureCoordinate> carried = extraction.getFeatureCoordinatesSlice(CRS);
        assertEquals(2, carried.size());
        // Carried points keep their offset from the path: x 100000 + 4 = 100004, y unchanged at
        // 400003 for the north kerb, which comes first in the list.
        assertEquals(100004, carried.get(0).getCoordinate().getX(), 0.01);
        assertEquals(400003, carried.get(0).getCoordinate().getY(), 0.01);

        /* The first kerb moved onto the kerb, the points saved. */
        extraction.refreshCoordinate(carried.get(0).getPointId(), at(100004, 400003.5), false);
        extraction.saveFeaturePoints();
        assertTrue(extraction.getSliceObject().isSaved());
        // Saving writes POINTS_FILE into the extension's path directory.
        assertTrue(new File(panel.getExtension().getPathDirectory(), ParallelExtractionDataType.POINTS_FILE).isFile());

        /* Both written to the recordable line dataset. */
        assertTrue(extraction.canStopAll());
        I_DataSet kerbs = lineDataSet();
        // saveStructure returns the number of lines written; model 1 is the only model of
        // lineDataSet().
        assertEquals(2, extraction.saveStructure(kerbs));
        Model model = kerbs.getModel(1L);
        assertEquals(2, model.getObjectCount());
        // A kerb holds its first-slice point and its moved second-slice point: (100000, 400003)
        // then (100004, 400003.5).
        Coordinate[] kerb = model.getObject(0).getSpatialObject().listCoordinates();
        assertEquals(2, kerb.length);
        assertEquals(400003, kerb[0].getY(), 0.01);
        assertEquals(100004, kerb[1].getX(), 0.01);
        assertEquals(400003.5, kerb[1].getY(), 0.01);
        extraction.closeDataType();
    }

    @Test
    void extractionRules() throws Exception {
        ParallelExtractionDataType extraction = extraction();
        // On a fresh data type the first slice is at distance 0; the 4.0 only counts for later
        // slices.
        extraction.getNewSlice(CRS, 4.0);
        extraction.createLine();
        extraction.addCoordinate(at(100000, 400003), true, false);
        extraction.createLine();
        extraction.addCoordinate(at(100000, 399997), true, false);
        extraction.goNextSliceStep();
        extraction.saveNewPoints(CRS, extraction.getNewSlice(CRS, 4.0));
        ArrayList<FeatureCoordinate> second = extraction.getFeatureCoordinatesSlice(CRS);

        /* A direction point goes on the way its line goes; an interrupted line is not carried on. */
        extraction.refreshCoordinate(second.get(0).getPointId(), at(100004, 400004), true);
        // The interrupted south kerb is not carried, leaving one point in the third slice.
        extraction.changeInterruptStatus(second.get(1), true);
        extraction.goNextSliceStep();
        extraction.saveNewPoints(CRS, extraction.getNewSlice(CRS, 2.0));
        ArrayList<FeatureCoordinate> third = extraction.getFeatureCoordinatesSlice(CRS);
        assertEquals(1, third.size());
        assertEquals(100006, third.get(0).getCoordinate().getX(), 0.01);
        assertEquals(400004.5, third.get(0).getCoordinate().getY(), 0.01);

        /* A new point can be removed until it is saved; a saved one cannot. */
        assertTrue(extraction.featurePointInNewList(third.get(0).getPointId()));
        extraction.saveFeaturePoints();
        assertFalse(extraction.featurePointInNewList(third.get(0).getPointId()));

        /* Only the newest slice is deleted, with its points. */
        extraction.goPreviousSlice();
        assertNull(extraction.deleteSlice());
        extraction.goLastSlice();
        assertNotNull(extraction.deleteSlice());
        assertEquals(2, extraction.getSliceCounter());
        assertTrue(extraction.isMaximumSliceActive());

        /* A group moved by the movement detected in the plane of its slice. */
        extraction.setGroup(second.get(0));
        extraction.setGroup(second.get(1));
        // The plane is vertical through x 100004, where the second slice lies; the offset of 0.5
        // in its second axis lifts the point from height 10 to 10.5.
        OPlane3D plane = new OPlane3D(new OPoint3D(100004, 400010, 10, false), new OPoint3D(100004, 399990, 10, false),
                new OPoint3D(100004, 400010, 11, false));
        extraction.updatePositionAfterDetection(2, "1", new Point2D.Double(0, 0.5), CRS, plane);
        assertEquals(10.5, extraction.getCurrentCoordinate(CRS, second.get(1).getPointId()).getZ(), 0.01);
        assertEquals(2, extraction.getFeaturePointIds(1).size());

        /* In a geographic CRS a group's movement is looked for within the margin asked, in degrees. */
        SpatialPoint group = SpatialPoint.create(CoordinateModel.CM_3D, new Coord3dDouble(5, 52, 10));
        SpatialBounds near = MoveDetectorManager.getSpatialBounds("4326", group, 0.1);
        // The Z size is twice the margin, 2 × 0.1 = 0.2, and the Y size scales with the margin, so
        // margin 1 gives ten times that of 0.1.
        assertEquals(0.2, near.getSizeZ(), 1e-9);
        assertEquals(MoveDetectorManager.getSpatialBounds("4326", group, 1).getSizeY() / 10, near.getSizeY(), 1e-12);

        /* Near the end of the path, only the steps that stay on it can be made. */
        for (int i = 0; i < 8; i++) extraction.getNewSlice(CRS, 4.0);
        assertEquals(36.0, extraction.getSliceObject().getDistance(), 0.01);
        boolean[] steps = extraction.canGoNextSteps();
        assertTrue(steps[0] && steps[1] && steps[2]);
        // At 39 m only 1 m of path is left, and only the first of the three steps stays allowed.
        extraction.getNewSlice(CRS, 3.0);
        steps = extraction.canGoNextSteps();
        assertTrue(steps[0]);
        assertFalse(steps[1] || steps[2]);
        extraction.closeDataType();
    }

    /**
     * Counts pixels of one colour, ignoring the top (alpha) byte.
     */
    private static int count(BufferedImage image, int rgb) {
        int count = 0;
        for (int y = 0; y < image.getHeight(); y++)
            for (int x = 0; x < image.getWidth(); x++) if ((image.getRGB(x, y) & 0xFFFFFF) == rgb) count++;
        return count;
    }

    /** The path: a line of 40 m going east. */
    I_DataSet pathDataSet() throws Exception {
        // The file is written first, its CRS then set on the resource, and only then is it opened
        // through the client, so the opened dataset carries the CRS.
        File file = dir.resolve("path.ovf").toFile();
        Model model = Model.create(new ModelDefinition(1L, "Path", CoordinateModel.CM_3D, 5, ModelDefinition.LINE));
        model.addObject(new SpatialInformationObject(1, new SpatialLine(SPath.fromPart(SPart.fromCoordinates(new Coordinate[] {
                new Coord3dDouble(100000, 400000, 10), new Coord3dDouble(100040, 400000, 10)}, false))), new AttributeSet[0]), true);
        // The path is read only; the recordable kerb dataset below gets full editing so
        // saveStructure can add lines.
        MemoryDataSet dataSet = new MemoryDataSet(new DataSetDescription(file.getName()), DataSetPermissions.NO_EDITING, new Model[] {model}, null);
        dataSet.getDataSetDescription().setCRS(CRS);
        OrbitClientFactory.writeDataSet(file.getPath(), dataSet);
        DataSetCRS.setResourceCRS(file.getPath(), CRS);
        return client.openDataSet(file.getPath());
    }

    /** The recordable dataset: one model of lines. */
    I_DataSet lineDataSet() throws Exception {
        File file = dir.resolve("kerbs.ovf").toFile();
        Model model = Model.create(new ModelDefinition(1L, "Kerbs", CoordinateModel.CM_3D, 5, ModelDefinition.LINE));
        MemoryDataSet dataSet = new MemoryDataSet(new DataSetDescription(file.getName()), DataSetPermissions.FULL_EDITING, new Model[] {model}, null);
        dataSet.getDataSetDescription().setCRS(CRS);
        OrbitClientFactory.writeDataSet(file.getPath(), dataSet);
        DataSetCRS.setResourceCRS(file.getPath(), CRS);
        return client.openDataSet(file.getPath());
    }

    /** The program's application: a desktop with its maps, tasks and functions, a side bar, tabs and preferences. */
    static Application application(I_OrbitClient client) throws Exception {
        // Real desktop parts give the extension a map, functions, editor, selection and viewing;
        // the 3D viewer component, workspace and application are proxies that answer only the
        // getters named below.
        UIFDesktop desktop = new UIFDesktop();
        desktop.setPreferenceManager(new PreferenceManager());
        desktop.setTaskManager(new TaskManager());
        desktop.setDataSetList(new DataSetList(client, false));
        ViewportComponent map = new ViewportComponent(client.openViewport("map",
                new ViewDefinition(200, 100, 0, ViewDefinition.DEFAULT_RESOLUTION)), false, false);
        desktop.setViewportComponent2D(map);
        ViewportFunctionManager functions = new ViewportFunctionManager(map);
        StandardFunctionGroup standard = new StandardFunctionGroup(functions, null);
        desktop.setViewportFunctionManager2D(functions);
        desktop.setMeasureManager(new MeasureManager(new BasicViewerGroup(), standard, desktop, null));
        DataSetEditor editor = new DataSetEditor(functions, client, ObjectList.forView("selection", map, null, null));
        desktop.setDataSetEditor(editor);
        functions.add(new FenceFunctionGroup(editor, 0));
        desktop.setSelectionManager(new SelectionManager(desktop));
        desktop.setKeyboardManager(new KeyboardManager(desktop));
        desktop.setViewingManager(new ViewingManager(desktop, new BasicViewerGroup()));
        Viewer viewer = new Viewer(new BasicViewerGroup(), new BasicViewerPreferences());
        viewer.setOrbitClient(client);
        viewer.setViewFunctionManager(new ViewportFunctionManager(desktop.getPreferenceManager(), map));
        I_Viewport viewport3D = client.openViewport("viewer3D", new ViewDefinition(200, 100, 0, ViewDefinition.DEFAULT_RESOLUTION));
        // getViewer and getMapViewer both return the one viewer, getViewport the 3D viewport;
        // other methods get the proxy's defaults.
        ViewerComponent view3D = proxy(ViewerComponent.class, name -> name.equals("getViewer") || name.equals("getMapViewer") ? viewer
                : name.equals("getViewport") ? viewport3D : null);
        viewer.setViewComponent(view3D);
        desktop.setViewerComponent3D(view3D);
        // One-element holders let the workspace proxy return the side bar and tabs created after
        // it, since the side bar needs the workspace in its constructor.
        DefaultSideBarArea[] sidebar = new DefaultSideBarArea[1];
        DefaultTabArea[] tabs = new DefaultTabArea[1];
        DefaultPreferencePanel preferences = new DefaultPreferencePanel(null);
        Workspace workspace = proxy(Workspace.class, name -> name.equals("getSidebarArea") ? sidebar[0]
                : name.equals("getTabArea") ? tabs[0] : name.equals("getPreferencePanel") ? preferences : null);
        sidebar[0] = new DefaultSideBarArea(workspace);
        tabs[0] = new DefaultTabArea(false);
        return proxy(Application.class, name -> name.equals("getWorkspace") ? workspace
                : name.equals("getDesktop") ? desktop : name.equals("getOrbitClient") ? client : null);
    }

    /**
     * getDeclaredField looks only in the object's own class, so a field declared in a superclass
     * throws NoSuchFieldException.
     */
    static Object field(Object owner, String name) throws Exception {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    @SuppressWarnings("unchecked")
    static <T> T proxy(Class<T> type, java.util.function.Function<String, Object> answer) {
        // A null answer becomes FALSE for boolean results, which cannot be null, and an empty
        // array for array results, so callers can iterate without null checks.
        return (T) Proxy.newProxyInstance(ParallelExtractionTest.class.getClassLoader(), new Class<?>[] {type}, (p, method, args) -> {
            Object value = answer.apply(method.getName());
            Class<?> result = method.getReturnType();
            return value != null ? value : result == boolean.class ? Boolean.FALSE
                    : result.isArray() ? java.lang.reflect.Array.newInstance(result.getComponentType(), 0) : null;
        });
    }
}
