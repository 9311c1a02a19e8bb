/*
 * Integration tests of the clash detection extension on a real Orbit client and Swing components.
 * Each test registers its drivers, calls start to ship a profile and initialise the program under
 * a temporary system path, opens a client, builds the application and creates the extension
 * through AppExtensionManager. Its finally block then closes the client and removes the drivers.
 * The tests drive the panel, toolbar, slice viewer or trajectory manager directly and check files,
 * hits and view positions. Every file is written in one CRS, so the cloud, trajectory and profile
 * share coordinates.
 */
package com.torvibex.app.ext.clash_detection;

import com.torvibex.app.ext.clash_detection.control.ControlPanel;
import com.torvibex.app.ext.clash_detection.datatype.ClashDetectionDataType;
import com.torvibex.app.ext.clash_detection.execute.ExecuteClashDetection;
import com.torvibex.app.ext.clash_detection.manager.HitsManager;
import com.torvibex.app.ext.clash_detection.manager.TrajectManager;
import com.torvibex.app.ext.clash_detection.slice.SliceViewer;
import com.torvibex.app.framework.AppExtensionManager;
import com.torvibex.app.framework.Application;
import com.torvibex.app.framework.workspace.DefaultPreferencePanel;
import com.torvibex.app.framework.workspace.DefaultSideBarArea;
import com.torvibex.app.framework.workspace.DefaultTabArea;
import com.torvibex.app.framework.workspace.Workspace;
import com.torvibex.detection.util.shape.ShapeParameters;
import com.torvibex.orbit.core.coordinate.CRSCoordinate;
import com.torvibex.orbit.core.coordinate.Coordinate;
import com.torvibex.orbit.core.coordinate.CoordinateModel;
import com.torvibex.orbit.core.coordinate.ext2d.Coord2dDouble;
import com.torvibex.orbit.core.coordinate.ext3d.Coord3dDouble;
import com.torvibex.orbit.core.dataset.DataSetDescription;
import com.torvibex.orbit.core.dataset.DataSetPermissions;
import com.torvibex.orbit.core.dataset.MemoryDataSet;
import com.torvibex.orbit.core.geom.OLine3D;
import com.torvibex.orbit.core.geom.OPoint3D;
import com.torvibex.orbit.core.model.Model;
import com.torvibex.orbit.core.model.definition.ModelDefinition;
import com.torvibex.orbit.core.object.SpatialInformationObject;
import com.torvibex.orbit.core.object.attribute.AttributeSet;
import com.torvibex.orbit.core.object.spatial.SpatialArea;
import com.torvibex.orbit.core.object.spatial.SpatialLine;
import com.torvibex.orbit.core.object.spatial.SpatialObject;
import com.torvibex.orbit.core.render.ViewDefinition;
import com.torvibex.orbit.core.spath.SPart;
import com.torvibex.orbit.core.spath.SPath;
import com.torvibex.orbit.system.client.I_OrbitClient;
import com.torvibex.orbit.system.client.OrbitClientFactory;
import com.torvibex.orbit.system.dataset.descriptor.coordinate.DataSetCRS;
import com.torvibex.orbit.system.dataset.driver.ResourceDriverManager;
import com.torvibex.orbitx.driver.ovf.OVFDriver;
import com.torvibex.orbitx.interactive.fence.function.FenceFunctionGroup;
import com.torvibex.orbitx.pointcloud.format.opc.OPCFile;
import com.torvibex.orbitx.pointcloud.model.PointCloudProvider;
import com.torvibex.orbitx.pointcloud.tool.clearance.ClearanceObject;
import com.torvibex.orbitx.pointcloud.util.StandardReaders;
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
import com.torvibex.orbitx.uif.viewport.ViewportFunctionManager;
import com.torvibex.orbitx.uif.viewport.standard.StandardFunctionGroup;
import com.torvibex.orbitx.uif.viewport.standard.ViewportComponent;
import com.torvibex.tool.extension.ExtensionManager;
import com.torvibex.tool.preference.PreferenceManager;
import com.torvibex.tool.start.Start;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Properties;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * A clearance check as the clash detection panel runs it: the point cloud chosen opens a project
 * beside it, the clearance profile shipped with the program is selected, the trajectory is taken
 * in, and the check along the trajectory finds the points inside the profile (hits) and just
 * outside (near hits), kept in the project's hits folder. Needs a display (the panels).
 */
class ClashDetectionTest {

    /**
     * The CRS code given to every data set, cloud and resource the tests write; the project's CRS
     * is checked against it.
     */
    static final String CRS = "28992";

    /**
     * Fresh per test, so start can create the shapes folder each time.
     */
    @TempDir
    Path dir;

    @Test
    void findsThePointsInsideTheClearanceProfileAlongATrajectory() throws Exception {
        /* The program ships a clearance profile 2 m wide, from 2 m to 4 m above the trajectory. */
        ResourceDriverManager.addDriver(OVFDriver.class.getName());
        // Registered for this test only, and removed in its finally block after the client is
        // closed.
        ResourceDriverManager.addDriver(PointCloudFileDriver.class.getName());
        start();
        // start has shipped the profile and registered the extensions, so the clash detection
        // extension must be known.
        assertTrue(Arrays.asList(AppExtensionManager.getExtensionClassNames()).contains(ClashDetectionExtension.class.getName()));
        I_OrbitClient client = OrbitClientFactory.create();
        client.open();
        try {
            AppExtensionManager manager = new AppExtensionManager(application(client));
            manager.createExtension(ClashDetectionExtension.class.getName(), null, "clearance_clash", dir.resolve("ext").toString(), null, 0, null, null);
            manager.openExtensions();
            // The control panel is a private field of the extension, read by reflection.
            ControlPanel panel = (ControlPanel) field(manager.findExtension("clearance_clash"), "controlPanel");

            /* The point cloud chosen: a block of 10 x 10 x 6 m of points 0.25 m apart. */
            String cloud = pointCloud();
            // Opening the cloud creates the project: its file exists, and it takes the cloud's
            // CRS.
            panel.openProjectWithDataSet(client.openDataSet(cloud));
            ClashDetectionDataType project = panel.getClashDetectionDataType();
            assertNotNull(project);
            assertEquals(CRS, project.getPointCloudCRS());
            assertTrue(project.getProjectFile().isFile());

            /* The shipped profile selected; the trajectory along y = 5, at height 0. */
            panel.setPanelsShape();
            // setPanelsShape selects the profile that start shipped, so a hit shape is set.
            assertNotNull(panel.getSelectedShapeHit());
            String trajectory = dir.resolve("trajectory.ovf").toString();
            // The line runs from x = -2 to x = 12 at y = 5 and height 0, passing beyond both ends
            // of the 10 m block along x.
            write(new File(trajectory), ModelDefinition.LINE, CoordinateModel.CM_3D, new SpatialLine(SPath.fromPart(SPart.fromCoordinates(
                    new Coordinate[] {new Coord3dDouble(-2, 5, 0), new Coord3dDouble(12, 5, 0)}, false))));
            panel.getTrajectManager().createNewList(client.openDataSet(trajectory));
            // One line in the file gives one metric path.
            assertEquals(1, panel.getTrajectManager().getMetricSPaths().length);

            /* The check, as the Start button runs it (its thread run here). */
            ExecuteClashDetection execute = panel.getExecutePanel().getExecuteClashDetection();
            // run is called on the test thread instead of a started thread, so its results are in
            // place when it returns; the progress bar is a throwaway one.
            execute.initialize(true, true, false, false, 10, 0.3, 1.0, project.getOpcFileName(), project.getPointCloudCRS(),
                    panel.getTrajectManager().getMetricSPaths(), project.getAnalyzeDirectory(), new JProgressBar());
            execute.run();
            ClearanceObject[] found = panel.getExecutePanel().getClearanceObjects();
            // One hit and one near hit. Their order is not fixed, so each is picked by its type.
            assertEquals(2, found.length);
            ClearanceObject hit = "Hit".equals(found[0].getType()) ? found[0] : found[1];
            ClearanceObject near = hit == found[0] ? found[1] : found[0];
            assertEquals("Near", near.getType());
            // The profile's floor is 2 m above a trajectory at height 0, so the lowest hit point
            // lies at z = 2, within 0.05.
            assertEquals(2.0, hit.getSpatialBounds().getMinZ(), 0.05);
            // Lower bound traced from the grid: 40 points along x, 2 m / 0.25 = 8 across the
            // profile's width, and 8 up its height, so 40 x 8 x 8 = 2560.
            assertTrue(hit.getList().size() > 40 * 8 * 8);
            /* Listed by their distance from the start of the trajectory: the block's middle, about 7 m on. */
            assertEquals(7.0, hit.getDistance(), 1.0);
            // From the trajectory start at x = -2, 7 m reaches x = 5, the block's middle along x.
            assertEquals(7.0, near.getDistance(), 1.0);
            // The found objects come sorted by ascending distance.
            assertTrue(found[0].getDistance() <= found[1].getDistance());

            /* Kept in the project: the hits found again when the project is read back. */
            assertTrue(new File(panel.getHitsDirectory(), "hits.ops").exists());
            // The hits file is named after its kind; reading the project back finds both objects
            // again.
            ClearanceObject[] kept = project.getClearanceObjects();
            assertEquals(2, kept.length);

            /* A hit marked for follow-up and classified: kept with the hit. */
            ClearanceObject keptHit = "Hit".equals(kept[0].getType()) ? kept[0] : kept[1];
            // A hit starts with status "New".
            assertEquals("New", keptHit.getStatus());
            // Status and classification are saved by the hit's sequence and kind; a fresh read of
            // the project shows both changes.
            panel.saveStatus(keptHit.getSequence(), HitsManager.VALUE_FOLLOW_UP, "Hit");
            panel.saveClassification(keptHit.getSequence(), "Vegetation", "Hit");
            kept = project.getClearanceObjects();
            keptHit = "Hit".equals(kept[0].getType()) ? kept[0] : kept[1];
            assertEquals(HitsManager.VALUE_FOLLOW_UP, keptHit.getStatus());
            assertEquals("Vegetation", keptHit.getClassification());
            // Closed inside the try block, so the client is still open while the extension shuts
            // down.
            manager.closeExtensions();
        } finally {
            client.close();
            ResourceDriverManager.removeDriver(PointCloudFileDriver.class.getName());
            ResourceDriverManager.removeDriver(OVFDriver.class.getName());
        }
    }

    /**
     * Opened, before any project, the panel has the first clearance profile of the shapes folder
     * applied, and its start logs no error (selecting the profile is not reported as a user's choice).
     */
    @Test
    void opensWithTheFirstProfileApplied() throws Exception {
        ResourceDriverManager.addDriver(OVFDriver.class.getName());
        start();
        I_OrbitClient client = OrbitClientFactory.create();
        client.open();
        try {
            AppExtensionManager manager = new AppExtensionManager(application(client));
            manager.createExtension(ClashDetectionExtension.class.getName(), null, "clearance_clash", dir.resolve("ext").toString(), null, 0, null, null);
            // System.err is swapped only around openExtensions and restored in finally, so a
            // failing open still gets the real stream back.
            PrintStream err = System.err;
            ByteArrayOutputStream errors = new ByteArrayOutputStream();
            System.setErr(new PrintStream(errors, true));
            try {
                manager.openExtensions();
            } finally {
                System.setErr(err);
            }
            // Any message naming PreparePanel fails the test, with the captured text as the
            // failure message.
            assertFalse(errors.toString().contains("PreparePanel"), errors.toString());
            ControlPanel panel = (ControlPanel) field(manager.findExtension("clearance_clash"), "controlPanel");
            // The first profile of the shapes folder is applied without any user action.
            assertNotNull(panel.getSelectedShapeHit());
            manager.closeExtensions();
        } finally {
            client.close();
            ResourceDriverManager.removeDriver(OVFDriver.class.getName());
        }
    }

    /**
     * In a program with a toolbar, the extension puts its button there, and the button opens the
     * control panel in the side bar.
     */
    @Test
    void toolbarButtonOpensTheControlPanelInTheSideBar() throws Exception {
        ResourceDriverManager.addDriver(OVFDriver.class.getName());
        start();
        I_OrbitClient client = OrbitClientFactory.create();
        client.open();
        try {
            Application program = application(client);
            JPanel toolbar = new JPanel();
            // Only doAction("GetToolBar") is answered here, with the toolbar panel. Every other
            // call, including doAction with other keys, is passed to the base application by
            // reflection.
            Application withToolbar = (Application) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {Application.class},
                    (p, method, args) -> method.getName().equals("doAction") && "GetToolBar".equals(args[0]) ? toolbar : method.invoke(program, args));
            AppExtensionManager manager = new AppExtensionManager(withToolbar);
            manager.createExtension(ClashDetectionExtension.class.getName(), null, "clearance_clash", dir.resolve("ext").toString(), null, 0, null, null);
            manager.openExtensions();
            Object extension = manager.findExtension("clearance_clash");
            DefaultSideBarArea sidebar = (DefaultSideBarArea) program.getWorkspace().getSidebarArea();
            // No panel is shown in the side bar before the click.
            assertNull(sidebar.getVisiblePanel());

            ((JButton) toolbar.getComponent(0)).doClick();
            // The toolbar's first component is the extension's button; doClick fires its action at
            // once, which must show the extension's side bar panel.
            assertSame(field(extension, "sideBarPanel"), sidebar.getVisiblePanel());
            // An empty task run through invokeAndWait waits until the event queue has handled what
            // the click queued, before the extensions close.
            SwingUtilities.invokeAndWait(() -> { });
            manager.closeExtensions();
        } finally {
            client.close();
            ResourceDriverManager.removeDriver(OVFDriver.class.getName());
        }
    }

    /**
     * In the slice with the shape positioning on, a left drag away from the shape pans the view,
     * as its pan cursor shows: 40 pixels to the right move the view 40 m (1 m a pixel) to the left.
     */
    @Test
    void leftDragOffTheShapePansTheSlice() throws Exception {
        ResourceDriverManager.addDriver(OVFDriver.class.getName());
        start();
        I_OrbitClient client = OrbitClientFactory.create();
        client.open();
        try {
            AppExtensionManager manager = new AppExtensionManager(application(client));
            manager.createExtension(ClashDetectionExtension.class.getName(), null, "clearance_clash", dir.resolve("ext").toString(), null, 0, null, null);
            manager.openExtensions();
            // The slice viewer sits two private fields deep: the extension's slice component, then
            // its viewer.
            SliceViewer slice = (SliceViewer) field(field(manager.findExtension("clearance_clash"), "sliceComponent"), "sliceViewer");
            JComponent view = slice.getViewerComponent().getComponent();
            // The view is 200 x 100 with parallel projection, centred at (100, 100), and rendered
            // once so it has a position and scale before any mouse event. The expected result
            // assumes 1 m a pixel.
            view.setSize(200, 100);
            slice.getViewer().setParallelProjection();
            slice.getViewer().setViewPosition(CRS, new OPoint3D(100, 100, 0, true));
            slice.getViewerComponent().renderCurrentView();
            // Shape positioning is turned on; the press at (50, 50) is expected to be off the
            // shape.
            slice.selectPositionShapeOnPath();
            double x = slice.getViewer().getViewPosition().getX();
            // The events go straight to the component on the test thread: press at x 50, drag to x
            // 90, release, a 40 pixel move to the right.
            view.dispatchEvent(new MouseEvent(view, MouseEvent.MOUSE_PRESSED, 0, InputEvent.BUTTON1_DOWN_MASK, 50, 50, 1, false, MouseEvent.BUTTON1));
            view.dispatchEvent(new MouseEvent(view, MouseEvent.MOUSE_DRAGGED, 0, InputEvent.BUTTON1_DOWN_MASK, 90, 50, 0, false, MouseEvent.NOBUTTON));
            view.dispatchEvent(new MouseEvent(view, MouseEvent.MOUSE_RELEASED, 0, 0, 90, 50, 1, false, MouseEvent.BUTTON1));
            // The view moves opposite to the drag: 40 pixels right at 1 m a pixel puts the view 40
            // m to the left.
            assertEquals(x - 40, slice.getViewer().getViewPosition().getX(), 1e-6);
            manager.closeExtensions();
        } finally {
            client.close();
            ResourceDriverManager.removeDriver(OVFDriver.class.getName());
        }
    }

    /**
     * A trajectory that runs out along y = 0 and back along y = 10: a point beside the way back is
     * projected on the way back, the nearest segment, not on the way out.
     */
    @Test
    void projectsOnTheNearestSegmentOfATrajectory() throws Exception {
        ResourceDriverManager.addDriver(OVFDriver.class.getName());
        start();
        I_OrbitClient client = OrbitClientFactory.create();
        client.open();
        try {
            String trajectory = dir.resolve("trajectory.ovf").toString();
            // Four vertices: out along y = 0 to x = 100, across to y = 10, and back to x = 0.
            write(new File(trajectory), ModelDefinition.LINE, CoordinateModel.CM_3D, new SpatialLine(SPath.fromPart(SPart.fromCoordinates(
                    new Coordinate[] {new Coord3dDouble(0, 0, 0), new Coord3dDouble(100, 0, 0), new Coord3dDouble(100, 10, 0),
                            new Coord3dDouble(0, 10, 0)}, false))));
            TrajectManager trajects = new TrajectManager();
            trajects.createNewList(client.openDataSet(trajectory));
            // Traced for (50, 9): 9 m from the way out, 50 m from the cross piece at x = 100 and 1
            // m from the way back. The way back is chosen, so both of its end points have y = 10.
            OLine3D line = trajects.getProjectionLine(new CRSCoordinate(CRS, new Coord3dDouble(50, 9, 0)));
            assertEquals(10.0, line.getPoint0().getY(), 0.01);
            assertEquals(10.0, line.getPoint1().getY(), 0.01);
        } finally {
            client.close();
            ResourceDriverManager.removeDriver(OVFDriver.class.getName());
        }
    }

    /** Starts the program with the clearance profile it ships in its shapes folder. */
    void start() throws Exception {
        // mkdirs must create the folder, so start runs once per test on a fresh temporary
        // directory; a second call would fail here.
        File shapes = dir.resolve("services/ext_clearance_clash/shapes_clearance_clash").toFile();
        assertTrue(shapes.mkdirs());
        // A closed 2D square: x from -1 to 1 across the trajectory, and 2 to 4 in height.
        write(new File(shapes, "profile.ovf"), ModelDefinition.AREA, CoordinateModel.CM_2D, new SpatialArea(SPath.fromPart(SPart.fromCoordinates(
                new Coordinate[] {new Coord2dDouble(-1, 2), new Coord2dDouble(1, 2), new Coord2dDouble(1, 4), new Coord2dDouble(-1, 4)}, true))));
        // The program is initialised on the temporary system path before the shapes folders are
        // checked and the extensions registered.
        Start.init(new String[] {"-systempath:" + dir});
        ShapeParameters.checkShapesDirectories();
        ExtensionManager.initialize();
    }

    /** Writes the block of points as an OPC point cloud. */
    String pointCloud() throws Exception {
        File grid = dir.resolve("block.testgrid").toFile();
        // A grid description of 40 x 40 x 24 points 0.25 m apart, giving the 10 x 10 x 6 m block.
        Files.writeString(grid.toPath(), "count.x=40\ncount.y=40\ncount.z=24\nspacing=0.25\n");
        File opc = dir.resolve("block.opc").toFile();
        PointCloudProvider source = StandardReaders.getProvider(grid.getPath(), null);
        // The grid is read through StandardReaders and written as OPC in the test CRS. writeFile
        // is expected to return null, and the reader is closed afterwards.
        assertNull(OPCFile.writeFile(opc.getPath(), CRS, source, new Properties(), null));
        source.close();
        return opc.getPath();
    }

    /** Writes one object as a vector file in the CRS of the tests. */
    static void write(File file, int type, CoordinateModel coordinates, SpatialObject object) throws Exception {
        // One model with id 1, holding one object with id 1 and no attributes.
        Model model = Model.create(new ModelDefinition(1L, "Model", coordinates, type == ModelDefinition.AREA ? 6 : 5, type));
        model.addObject(new SpatialInformationObject(1, object, new AttributeSet[0]), true);
        MemoryDataSet dataSet = new MemoryDataSet(new DataSetDescription(file.getName()), DataSetPermissions.NO_EDITING, new Model[] {model}, null);
        // The CRS is set on the description and, after writing, recorded for the resource file as
        // well.
        dataSet.getDataSetDescription().setCRS(CRS);
        OrbitClientFactory.writeDataSet(file.getPath(), dataSet);
        DataSetCRS.setResourceCRS(file.getPath(), CRS);
    }

    /** The program's application: a desktop with its map and functions, a side bar, tabs and preferences. */
    static Application application(I_OrbitClient client) throws Exception {
        // A desktop with preferences, tasks, a data set list, a 200 x 100 map viewport with its
        // function manager, an editor with fence functions, selection and measurement.
        UIFDesktop desktop = new UIFDesktop();
        desktop.setPreferenceManager(new PreferenceManager());
        desktop.setTaskManager(new TaskManager());
        desktop.setDataSetList(new DataSetList(client, false));
        ViewportComponent map = new ViewportComponent(client.openViewport("map",
                new ViewDefinition(200, 100, 0, ViewDefinition.DEFAULT_RESOLUTION)), false, false);
        desktop.setViewportComponent2D(map);
        ViewportFunctionManager functions = new ViewportFunctionManager(map);
        desktop.setViewportFunctionManager2D(functions);
        DataSetEditor editor = new DataSetEditor(functions, client, ObjectList.forView("selection", map, null, null));
        desktop.setDataSetEditor(editor);
        functions.add(new FenceFunctionGroup(editor, 0));
        desktop.setSelectionManager(new SelectionManager(desktop));
        desktop.setMeasureManager(new MeasureManager(new BasicViewerGroup(), new StandardFunctionGroup(functions, null), desktop, null));
        /* The 3D view, whose viewer the slice view follows. */
        Viewer viewer = new Viewer(new BasicViewerGroup(), new BasicViewerPreferences());
        // The viewer and its 3D component refer to each other: the proxy returns the viewer from
        // getViewer and getMapViewer, and the viewer is given the proxy as its component.
        viewer.setOrbitClient(client);
        viewer.setViewFunctionManager(new ViewportFunctionManager(desktop.getPreferenceManager(), map));
        ViewerComponent view3D = proxy(ViewerComponent.class, name -> name.equals("getViewer") || name.equals("getMapViewer") ? viewer : null);
        viewer.setViewComponent(view3D);
        desktop.setViewerComponent3D(view3D);
        // One-element arrays let the workspace proxy return the side bar and tab area created
        // after it, since the side bar takes the workspace in its constructor.
        DefaultSideBarArea[] sidebar = new DefaultSideBarArea[1];
        DefaultTabArea[] tabs = new DefaultTabArea[1];
        DefaultPreferencePanel preferences = new DefaultPreferencePanel(null);
        Workspace workspace = proxy(Workspace.class, name -> name.equals("getSidebarArea") ? sidebar[0]
                : name.equals("getTabArea") ? tabs[0] : name.equals("getPreferencePanel") ? preferences : null);
        sidebar[0] = new DefaultSideBarArea(workspace);
        tabs[0] = new DefaultTabArea(false);
        // The application answers only for the workspace, desktop and client; everything else gets
        // the proxy defaults.
        return proxy(Application.class, name -> name.equals("getWorkspace") ? workspace
                : name.equals("getDesktop") ? desktop : name.equals("getOrbitClient") ? client : null);
    }

    static Object field(Object owner, String name) throws Exception {
        // getDeclaredField finds only fields declared in the runtime class itself, not inherited
        // ones.
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    @SuppressWarnings("unchecked")
    static <T> T proxy(Class<T> type, java.util.function.Function<String, Object> answer) {
        // Answers are keyed by method name only. Without an answer, boolean methods get false and
        // array methods an empty array. Any other primitive return type, int included, must be
        // answered, since returning null for it throws NullPointerException.
        return (T) Proxy.newProxyInstance(ClashDetectionTest.class.getClassLoader(), new Class<?>[] {type}, (p, method, args) -> {
            Object value = answer.apply(method.getName());
            Class<?> result = method.getReturnType();
            return value != null ? value : result == boolean.class ? Boolean.FALSE
                    : result.isArray() ? java.lang.reflect.Array.newInstance(result.getComponentType(), 0) : null;
        });
    }
}
