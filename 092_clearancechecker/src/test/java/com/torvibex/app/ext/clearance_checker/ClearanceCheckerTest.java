/*
 * Runs the clearance checker extension inside a program built from real desktop parts and
 * reflection proxies, then drives its analysis against a detector that only records what it
 * receives. Before each test, open() does the following: it initialises the program in a temporary
 * system path, makes the recording detector the only one, opens the extension, injects a control
 * panel into it by reflection, and opens a project on a generated point cloud. The tests then
 * check TestClearanceDetector.lastRun and lastDataSets. These fields are static and outlive a
 * single test, so one test clears lastRun before it checks that no run happened. close() closes
 * the extensions, then the client, and then removes the vector driver.
 */
package com.torvibex.app.ext.clearance_checker;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torvibex.app.ext.clearance_checker.analyze.AnalyzeClearanceChecker;
import com.torvibex.app.ext.clearance_checker.control.ControlPanel;
import com.torvibex.app.ext.clearance_checker.datatype.ClearanceCheckerDataType;
import com.torvibex.app.ext.clearance_checker.manager.HitsManager;
import com.torvibex.app.ext.clearance_checker.model.ClearanceResult;
import com.torvibex.app.framework.AppExtensionManager;
import com.torvibex.app.framework.Application;
import com.torvibex.app.framework.workspace.DefaultPreferencePanel;
import com.torvibex.app.framework.workspace.DefaultSideBarArea;
import com.torvibex.app.framework.workspace.DefaultTabArea;
import com.torvibex.app.framework.workspace.Workspace;
import com.torvibex.detection.DetectionParameters;
import com.torvibex.detection.DetectorManager;
import com.torvibex.orbit.core.coordinate.Coordinate;
import com.torvibex.orbit.core.coordinate.CoordinateModel;
import com.torvibex.orbit.core.coordinate.ext3d.Coord3dDouble;
import com.torvibex.orbit.core.dataset.DataSetDescription;
import com.torvibex.orbit.core.dataset.DataSetPermissions;
import com.torvibex.orbit.core.dataset.MemoryDataSet;
import com.torvibex.orbit.core.model.Model;
import com.torvibex.orbit.core.model.definition.ModelDefinition;
import com.torvibex.orbit.core.object.SpatialInformationObject;
import com.torvibex.orbit.core.object.attribute.AttributeSet;
import com.torvibex.orbit.core.object.spatial.SpatialArea;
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
import com.torvibex.orbitx.pointcloud.util.StandardReaders;
import com.torvibex.orbitx.uif.dataseteditor.DataSetEditor;
import com.torvibex.orbitx.uif.datasetlist.DataSetList;
import com.torvibex.orbitx.uif.selection.ObjectList;
import com.torvibex.orbitx.uif.selection.SelectionManager;
import com.torvibex.orbitx.uif.task.manager.TaskManager;
import com.torvibex.orbitx.uif.util.UIFDesktop;
import com.torvibex.orbitx.uif.util.progress.DefaultProgressMonitor;
import com.torvibex.orbitx.uif.viewer.BasicViewerGroup;
import com.torvibex.orbitx.uif.viewer.BasicViewerPreferences;
import com.torvibex.orbitx.uif.viewer.Viewer;
import com.torvibex.orbitx.uif.viewer.ViewerComponent;
import com.torvibex.orbitx.uif.viewer.viewing.ViewingManager;
import com.torvibex.orbitx.uif.viewport.KeyboardManager;
import com.torvibex.orbitx.uif.viewport.ViewportFunctionManager;
import com.torvibex.orbitx.uif.viewport.standard.StandardFunctionGroup;
import com.torvibex.orbitx.uif.viewport.standard.ViewportComponent;
import com.torvibex.tool.extension.ExtensionManager;
import com.torvibex.tool.preference.PreferenceManager;
import com.torvibex.tool.start.Start;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Properties;
import java.util.TreeMap;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The clearance checker in the program: the extension opens without its panel when the licence
 * is missing; behind that check, a project of a point cloud with an area of interest hands the
 * road clearance detector the group-by, the ground reference, the area and the reference keys,
 * and its results are read back. Without an area, or without the trajectory a ground reference
 * needs, nothing is checked. Needs a display (the panels).
 */
class ClearanceCheckerTest {

    /**
     * CRS code string shared with TestClearanceDetector. The point cloud, the area and the written
     * results all carry it, so a read-back result can be compared against it.
     */
    static final String CRS = "28992";

    /**
     * JUnit gives each test a fresh directory. It serves as the program's system path and holds
     * the extension folder, the grid description, the point cloud and the project files.
     */
    @TempDir
    Path dir;

    /**
     * Opened in open() and closed in close(), so each test has its own client.
     */
    private I_OrbitClient client;
    /**
     * Kept so close() can close the extensions that open() opened.
     */
    private AppExtensionManager manager;
    /**
     * The panel the tests drive; it is built in open() rather than by the extension.
     */
    private ControlPanel panel;

    @BeforeEach
    void open() throws Exception {
        // Start.init runs first, so that the extension and detector setup below sees the temporary
        // system path.
        Start.init(new String[] {"-systempath:" + dir});
        ExtensionManager.initialize();
        // Checks that the extension class is registered at all before it is created by name below.
        assertTrue(Arrays.asList(AppExtensionManager.getExtensionClassNames()).contains(ClearanceCheckerExtension.class.getName()));
        /* The test's road clearance detector, the only detector of the program. */
        DetectorManager.clearDetectors();
        // The detector is registered by class name, not by instance, so the tests see what it
        // received only through its static fields.
        DetectorManager.addDetector(TestClearanceDetector.class.getName());
        // The vector driver lets the .ovf fence and the .ovf results be written and read; close()
        // removes it again.
        ResourceDriverManager.addDriver(OVFDriver.class.getName());
        client = OrbitClientFactory.create();
        // The client must be open before the application proxy hands it to the extension.
        client.open();
        /* Opened as the program opens extensions: no service, no settings. */
        manager = new AppExtensionManager(application(client));
        // Creates the extension under the id "clearance_checker", which findExtension uses below,
        // with its folder at dir/ext.
        manager.createExtension(ClearanceCheckerExtension.class.getName(), null, "clearance_checker", dir.resolve("ext").toString(), null, 0,
                null, null);
        manager.openExtensions();
        /* Without the "Orbit Clearance Checker" licence no panel is built. */
        ClearanceCheckerExtension extension = (ClearanceCheckerExtension) manager.findExtension("clearance_checker");
        // The fields are read by reflection because the extension has no getters for them.
        assertNull(field(extension, "license"));
        assertNull(field(extension, "controlPanel"));
        assertNull(field(extension, "tab"));

        /* Behind the check: the side bar panel, as the extension builds it. */
        panel = new ControlPanel(extension);
        set(extension, "controlPanel", panel);
        // Opens the generated point cloud as a dataset and starts a project on it; both tests
        // begin from this project.
        panel.openProjectWithDataSet(client.openDataSet(pointCloud()));
    }

    @AfterEach
    void close() throws Exception {
        // Extensions are closed while the client they use is still open.
        manager.closeExtensions();
        client.close();
        // Unregisters the driver added in open(), so the next test registers it afresh.
        ResourceDriverManager.removeDriver(OVFDriver.class.getName());
    }

    @Test
    void clearancesOfAnAreaAreCheckedAndReadBack() throws Exception {
        // The project opened in open(); it must exist before any of its directories can be used.
        ClearanceCheckerDataType project = panel.getDataType();
        assertNotNull(project);
        assertTrue(project.getProjectFile().isFile());
        // The label equals TestClearanceDetector.getName(), which shows the project took the only
        // registered detector.
        assertEquals("Road Clearance Detector", project.getDetector().getLabel());

        /* The area of interest, as the fence of the project. */
        File fence = new File(project.getAreaDirectory(), "fence.ovf");
        // The fence is written into the project's area directory before the analysis. The second
        // test shows that without it analyze returns false.
        writeArea(fence);
        panel.getRangeOfInterestComponent().setOptionArea();
        // Choosing the area option is what the project reports through optionArea().
        assertTrue(project.optionArea());

        // Only one parameter is passed, under the key the detector declares in its property list.
        TreeMap<String, Object> parameters = new TreeMap<>();
        parameters.put("road_clearance.minimum_height", "4.5");
        assertTrue(AnalyzeClearanceChecker.analyze(panel, project, parameters, new DefaultProgressMonitor()));
        // With an area chosen and nothing else set, the detector receives: grouping by clusters,
        // the ground from the point cloud, the fence path as AREAS_PATH, the cluster-of-points
        // flag on, and the area and line flags off.
        assertEquals(DetectionParameters.GROUP_BY_CLUSTERS, TestClearanceDetector.lastRun.get(DetectionParameters.GROUP_BY));
        assertEquals(DetectionParameters.CLEARANCE_GROUND_REFERENCE_BY_POINTCLOUD,
                TestClearanceDetector.lastRun.get(DetectionParameters.CLEARANCE_GROUND_REFERENCE));
        assertEquals(fence.getPath(), TestClearanceDetector.lastRun.get(DetectionParameters.AREAS_PATH));
        assertEquals(Boolean.TRUE, TestClearanceDetector.lastRun.get(DetectionParameters.CLEARANCE_CLUSTER_OF_POINTS));
        assertEquals(Boolean.FALSE, TestClearanceDetector.lastRun.get(DetectionParameters.CLEARANCE_AREAS_OF_INTEREST));
        assertEquals(Boolean.FALSE, TestClearanceDetector.lastRun.get(DetectionParameters.CLEARANCE_LINES_OF_INTEREST));
        // No trajectory path is passed, because a point-cloud ground reference does not make
        // isTrajectoryNecessary true in this setup.
        assertNull(TestClearanceDetector.lastRun.get(DetectionParameters.TRAJECTORY_PATH));
        // The value reaches the detector unchanged, as the string "4.5".
        assertEquals("4.5", TestClearanceDetector.lastRun.get("road_clearance.minimum_height"));
        // The first dataset handed to the detector is the project's point cloud.
        assertEquals(project.getPointCloudDataSetName(), TestClearanceDetector.lastDataSets.get(0).getDataSetName());

        /* The results read back, as after an analysis. */
        project.openDataSets();
        // The datasets are opened before the results are built from them.
        project.createClearanceResults();
        ArrayList<ClearanceResult> results = project.getClearanceResults();
        // One result, because the detector writes exactly one point.
        assertEquals(1, results.size());
        // HitsManager reads the analysis directory through the client on its own, and its list
        // must agree with the project's.
        ArrayList<ClearanceResult> read = HitsManager.getListClearanceResults(client, project.getAnalyzeDirectory());
        assertEquals(1, read.size());
        // Id 7 and clearance 4.2 are the attribute values the detector wrote.
        assertEquals("7", results.get(0).getIdLong());
        assertEquals(4.2, results.get(0).getZRange(), 1e-9);
        // The CRS comes from the results file, which the detector tagged with CRS.
        assertEquals(CRS, results.get(0).getCRS());
        assertEquals("7", read.get(0).getIdLong());
    }

    @Test
    void nothingIsCheckedWithoutReferenceGeometryOrTrajectory() throws Exception {
        ClearanceCheckerDataType project = panel.getDataType();
        panel.getRangeOfInterestComponent().setOptionArea();
        // lastRun may still hold another test's inputs. Clearing it lets the assertion after the
        // two refused runs prove the detector was never called.
        TestClearanceDetector.lastRun = null;
        /* No area drawn. */
        assertFalse(AnalyzeClearanceChecker.analyze(panel, project, new TreeMap<>(), new DefaultProgressMonitor()));
        /* An area, but a ground reference taken from the trajectory, which the project lacks. */
        writeArea(new File(project.getAreaDirectory(), "fence.ovf"));
        // Asking for the ground from the trajectory makes the project need one, which this
        // point-cloud project does not have.
        project.setGroundReference(DetectionParameters.CLEARANCE_GROUND_REFERENCE_BY_TRAJECTORY);
        assertTrue(project.isTrajectoryNecessary());
        // analyze refuses although the fence now exists, so the trajectory check alone blocks the
        // run.
        assertFalse(AnalyzeClearanceChecker.analyze(panel, project, new TreeMap<>(), new DefaultProgressMonitor()));
        assertNull(TestClearanceDetector.lastRun);
        /* A fixed height needs no trajectory. */
        project.setGroundReference(DetectionParameters.CLEARANCE_GROUND_REFERENCE_BY_FIXED_HEIGHT);
        // A fixed-height ground reference drops the trajectory requirement.
        assertFalse(project.isTrajectoryNecessary());
        // With the same project and fence the run now succeeds. This confirms that the earlier
        // refusal came only from the ground reference.
        assertTrue(AnalyzeClearanceChecker.analyze(panel, project, new TreeMap<>(), new DefaultProgressMonitor()));
    }

    /** Writes a block of points 10 x 10 x 6 m as an OPC point cloud. */
    private String pointCloud() throws Exception {
        File grid = dir.resolve("block.testgrid").toFile();
        // The grid runs 40 x 40 x 24 points at 0.25 m spacing: 40 x 0.25 = 10 m wide and 24 x 0.25
        // = 6 m high.
        Files.writeString(grid.toPath(), "count.x=40\ncount.y=40\ncount.z=24\nspacing=0.25\n");
        File opc = dir.resolve("block.opc").toFile();
        PointCloudProvider source = StandardReaders.getProvider(grid.getPath(), null);
        // The assertion expects null from writeFile; the cloud is written with the tests' CRS.
        assertNull(OPCFile.writeFile(opc.getPath(), CRS, source, new Properties(), null));
        // The reader of the grid is closed once the point cloud has been written.
        source.close();
        return opc.getPath();
    }

    /** Writes a 3D area over the block as a vector file in the CRS of the tests. */
    private static void writeArea(File file) throws Exception {
        // The square spans x and y from 2 to 8 at z 0, inside the 10 x 10 block, so the detector's
        // point at (5, 5) falls within it.
        SPath square = new SPath(CoordinateModel.CM_3D);
        square.addPart(SPart.fromCoordinates(new Coordinate[] {new Coord3dDouble(2, 2, 0), new Coord3dDouble(8, 2, 0),
                new Coord3dDouble(8, 8, 0), new Coord3dDouble(2, 8, 0)}, true));
        Model model = Model.create(new ModelDefinition(1L, "Fence", CoordinateModel.CM_3D, 6, ModelDefinition.AREA));
        model.addObject(new SpatialInformationObject(1, new SpatialArea(square), new AttributeSet[0]), true);
        MemoryDataSet dataSet = new MemoryDataSet(new DataSetDescription(file.getName()), DataSetPermissions.NO_EDITING, new Model[] {model}, null);
        // The CRS is set on the dataset before writing and on the written file after it, so both
        // the content and the resource report CRS.
        dataSet.getDataSetDescription().setCRS(CRS);
        OrbitClientFactory.writeDataSet(file.getPath(), dataSet);
        DataSetCRS.setResourceCRS(file.getPath(), CRS);
    }

    /** The program's application: a desktop with its map, tasks and functions, a side bar, tabs and preferences. */
    private static Application application(I_OrbitClient client) throws Exception {
        // Real desktop parts are built wherever the extension reaches them; the workspace, the 3D
        // view and the application itself are proxies.
        UIFDesktop desktop = new UIFDesktop();
        desktop.setPreferenceManager(new PreferenceManager());
        desktop.setTaskManager(new TaskManager());
        desktop.setDataSetList(new DataSetList(client, false));
        // The 2D map viewport; the function manager, the dataset editor and the fence functions
        // are all built on it.
        ViewportComponent map = new ViewportComponent(client.openViewport("map",
                new ViewDefinition(200, 100, 0, ViewDefinition.DEFAULT_RESOLUTION)), false, false);
        desktop.setViewportComponent2D(map);
        ViewportFunctionManager functions = new ViewportFunctionManager(map);
        new StandardFunctionGroup(functions, null);
        desktop.setViewportFunctionManager2D(functions);
        DataSetEditor editor = new DataSetEditor(functions, client, ObjectList.forView("selection", map, null, null));
        desktop.setDataSetEditor(editor);
        functions.add(new FenceFunctionGroup(editor, 0));
        desktop.setSelectionManager(new SelectionManager(desktop));
        desktop.setKeyboardManager(new KeyboardManager(desktop));
        desktop.setViewingManager(new ViewingManager(desktop, new BasicViewerGroup()));
        Viewer viewer = new Viewer(new BasicViewerGroup(), new BasicViewerPreferences());
        viewer.setOrbitClient(client);
        viewer.setViewFunctionManager(new ViewportFunctionManager(desktop.getPreferenceManager(), map));
        // The 3D view proxy returns the real viewer for getViewer and getMapViewer, and the viewer
        // is then pointed back at the proxy.
        ViewerComponent view3D = proxy(ViewerComponent.class, name -> name.equals("getViewer") || name.equals("getMapViewer") ? viewer : null);
        viewer.setViewComponent(view3D);
        desktop.setViewerComponent3D(view3D);
        // Single-element arrays let the workspace proxy return panels created after it. The side
        // bar needs that workspace in its constructor, so it can only be built afterwards.
        DefaultSideBarArea[] sidebar = new DefaultSideBarArea[1];
        DefaultTabArea[] tabs = new DefaultTabArea[1];
        DefaultPreferencePanel preferences = new DefaultPreferencePanel(null);
        Workspace workspace = proxy(Workspace.class, name -> name.equals("getSidebarArea") ? sidebar[0]
                : name.equals("getTabArea") ? tabs[0] : name.equals("getPreferencePanel") ? preferences : null);
        sidebar[0] = new DefaultSideBarArea(workspace);
        tabs[0] = new DefaultTabArea(false);
        // Only getWorkspace, getDesktop and getOrbitClient get real answers; every other call
        // falls back to the default in proxy().
        return proxy(Application.class, name -> name.equals("getWorkspace") ? workspace
                : name.equals("getDesktop") ? desktop : name.equals("getOrbitClient") ? client : null);
    }

    /**
     * Writes a private field by reflection; it puts the panel into the extension as if the
     * extension had built it.
     */
    private static void set(Object owner, String name, Object value) throws Exception {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        field.set(owner, value);
    }

    /**
     * Reads a private field by reflection, for the checks of what the extension left unset.
     */
    private static Object field(Object owner, String name) throws Exception {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    @SuppressWarnings("unchecked")
    private static <T> T proxy(Class<T> type, java.util.function.Function<String, Object> answer) {
        // Each call is answered from the method name alone, and its arguments are ignored. For
        // example, Workspace.getTabArea returns tabs[0].
        return (T) Proxy.newProxyInstance(ClearanceCheckerTest.class.getClassLoader(), new Class<?>[] {type}, (p, method, args) -> {
            Object value = answer.apply(method.getName());
            Class<?> result = method.getReturnType();
            // When the answer function gives null, a boolean method returns false, because
            // returning null for a primitive boolean would throw on unboxing. An array method
            // returns an empty array of its component type, and any other method returns null.
            return value != null ? value : result == boolean.class ? Boolean.FALSE
                    : result.isArray() ? java.lang.reflect.Array.newInstance(result.getComponentType(), 0) : null;
        });
    }
}
