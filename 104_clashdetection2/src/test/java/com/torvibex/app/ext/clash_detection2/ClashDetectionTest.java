/*
 * Runs the clash detection extension inside an application built from proxies and real desktop
 * parts, and checks the detector's inputs on a real point cloud and vector files. The main test
 * creates the application with application(), opens the extension through AppExtensionManager,
 * then uses set() and field() to inject and inspect private fields. It builds the cloud with
 * pointCloud() and the trajectory and shape with write(), and calls the analysis twice, once
 * before those files exist and once after. The other tests cover the command-line tool and the
 * height range of a shape. Every file goes under the per-test temporary directory.
 */
package com.torvibex.app.ext.clash_detection2;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torvibex.app.ext.clash_detection2.analyze.AnalyzeClashDetection;
import com.torvibex.app.ext.clash_detection2.analyze.ToolClashDetection;
import com.torvibex.app.ext.clash_detection2.control.ControlPanel;
import com.torvibex.app.ext.clash_detection2.control.ShapeManager;
import com.torvibex.app.ext.clash_detection2.datatype.ClashDetectionDataType;
import com.torvibex.app.ext.clash_detection2.slice.SliceComponent;
import com.torvibex.app.ext.clash_detection2.slice.SliceViewer;
import com.torvibex.app.framework.AppExtensionManager;
import com.torvibex.app.framework.Application;
import com.torvibex.app.framework.workspace.DefaultPreferencePanel;
import com.torvibex.app.framework.workspace.DefaultSideBarArea;
import com.torvibex.app.framework.workspace.DefaultTabArea;
import com.torvibex.app.framework.workspace.Workspace;
import com.torvibex.detection.DetectorManager;
import com.torvibex.orbit.core.coordinate.Coordinate;
import com.torvibex.orbit.core.coordinate.CoordinateModel;
import com.torvibex.orbit.core.coordinate.ext2d.Coord2dDouble;
import com.torvibex.orbit.core.coordinate.ext3d.Coord3dDouble;
import com.torvibex.orbit.core.dataset.DataSetDescription;
import com.torvibex.orbit.core.dataset.DataSetPermissions;
import com.torvibex.orbit.core.dataset.MemoryDataSet;
import com.torvibex.orbit.core.geom.OPoint3D;
import com.torvibex.orbit.core.geom.ReferenceFrame;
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
import com.torvibex.orbitx.uif.viewport.KeyboardManager;
import com.torvibex.orbitx.uif.viewport.ViewportFunctionManager;
import com.torvibex.orbitx.uif.viewer.viewing.ViewingManager;
import com.torvibex.orbitx.uif.viewport.standard.StandardFunctionGroup;
import com.torvibex.orbitx.uif.viewport.standard.ViewportComponent;
import com.torvibex.tool.datakey.DataKey;
import com.torvibex.tool.extension.ExtensionManager;
import com.torvibex.tool.preference.PreferenceManager;
import com.torvibex.orbitx.uif.util.progress.DefaultProgressMonitor;
import com.torvibex.tool.start.Start;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Properties;
import java.util.TreeMap;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Clash detection in the program: the extension opens on the desktop, the point cloud chosen
 * opens a project beside it, and the analysis hands the clash detector the point cloud, the
 * trajectory and the shape of the project with the project's parameters, the results going to
 * its analyze directory. Without a trajectory or shape nothing is detected; the command-line tool
 * refuses to run without its licence. Needs a display (the panels).
 */
class ClashDetectionTest {

    /**
     * The same CRS string is given to the OPC cloud, to each vector file's description and to its
     * resource, so every input of the analysis is in one coordinate system.
     */
    static final String CRS = "28992";

    /**
     * JUnit gives each test method a new empty directory here, so the system path and all written
     * files of one test never meet those of another.
     */
    @TempDir
    Path dir;

    @Test
    void clashesOfAProjectAreDetectedAlongItsTrajectory() throws Exception {
        // The program's system path is the test's own temporary directory, so settings and
        // extensions are looked up there and not in a shared location.
        Start.init(new String[] {"-systempath:" + dir});
        ExtensionManager.initialize();
        // Checks that the extension class is registered before the manager is asked to create it
        // by that name.
        assertTrue(Arrays.asList(AppExtensionManager.getExtensionClassNames()).contains(ClashDetectionExtension.class.getName()));
        /* The test's clash detector, the only detector of the program. */
        for (String detector : DetectorManager.listDetectors()) DetectorManager.removeDetector(detector);
        // TestClashDetector keeps its last parameters and data sets in static fields, which the
        // assertions further down read after the second analysis.
        DetectorManager.addDetector(TestClashDetector.class.getName());
        // Registers the OVF driver for the .ovf vector files the test writes; the finally block
        // removes it again even when an assertion fails.
        ResourceDriverManager.addDriver(OVFDriver.class.getName());
        // The client is opened before the application is built, because application() hands it to
        // the data set list, the viewports and the viewer.
        I_OrbitClient client = OrbitClientFactory.create();
        client.open();
        try {
            AppExtensionManager manager = new AppExtensionManager(application(client));
            // Creates the extension with the id "clash_detection", the id findExtension uses
            // below, and gives it the editable parameter built by properties().
            manager.createExtension(ClashDetectionExtension.class.getName(), null, "clash_detection", dir.resolve("ext").toString(), null, 0,
                    properties(), null);
            manager.openExtensions();
            /* Module 289 needs a licence, which no test has: the extension opens without its panels. */
            ClashDetectionExtension extension = (ClashDetectionExtension) manager.findExtension("clash_detection");
            // A null control panel shows that opening stopped before the panels were built.
            assertNull(field(extension, "controlPanel"));

            /* Behind the check: the slice and the side bar panel, as the extension builds them. */
            SliceComponent slice = new SliceComponent(extension);
            set(extension, "sliceComponent", slice);
            // The extension is registered as the slice's path listener, as the extension would do
            // itself when building the slice.
            slice.addSlicePathListener(extension);
            ControlPanel panel = new ControlPanel(extension);
            set(extension, "controlPanel", panel);

            /* The point cloud chosen: its project is made beside it. */
            String cloud = pointCloud();
            // Opening the data set through the panel creates the project, whose project file the
            // next assertions check.
            panel.openProjectWithDataSet(client.openDataSet(cloud));
            ClashDetectionDataType project = panel.getDataType();
            assertNotNull(project);
            assertTrue(project.getProjectFile().isFile());
            // ClashDetector.getLabel returns the feature detector's name, so this checks that the
            // project's detector is the test detector.
            assertEquals("Clash Detector", project.getDetector().getLabel());

            /* Without a trajectory and shape, nothing is detected. */
            TreeMap<String, Object> parameters = new TreeMap<>();
            // The one parameter set here is also the editable one named in properties(); its
            // string value is compared with what the detector receives.
            parameters.put("clash_detector.step", "0.25");
            // The project has neither a trajectory nor a shape yet, so the analysis must return
            // false and run nothing.
            assertFalse(AnalyzeClashDetection.analyze(panel, project, parameters, new DefaultProgressMonitor()));

            /* The trajectory along y = 5 and the shape, as the panel saves them in the project. */
            File trajectory = new File(project.getTrajectDirectory(), "path.ovf");
            // mkdirs returns false when the directory already exists, which is why its result is
            // not checked here.
            trajectory.getParentFile().mkdirs();
            // A straight 3D line at y = 5 and z = 0 from x = -2 to x = 12, 14 m long and so longer
            // than the 10 m side of the block.
            write(trajectory, ModelDefinition.LINE, CoordinateModel.CM_3D, new SpatialLine(SPath.fromPart(SPart.fromCoordinates(
                    new Coordinate[] {new Coord3dDouble(-2, 5, 0), new Coord3dDouble(12, 5, 0)}, false))));
            File shape = new File(project.getShapeDirectory(), "shape.ovf");
            shape.getParentFile().mkdirs();
            // A closed 2D rectangle from x = -1 to 1 and y = 2 to 4, 2 m wide and 2 m high, given
            // in the shape's own coordinates.
            write(shape, ModelDefinition.AREA, CoordinateModel.CM_2D, new SpatialArea(SPath.fromPart(SPart.fromCoordinates(
                    new Coordinate[] {new Coord2dDouble(-1, 2), new Coord2dDouble(1, 2), new Coord2dDouble(1, 4), new Coord2dDouble(-1, 4)}, true))));
            // The written shape file is registered with the project before the second analysis,
            // which depends on it.
            project.setShapeFile();
            // With both files in place, the analysis must now succeed.
            assertTrue(AnalyzeClashDetection.analyze(panel, project, parameters, new DefaultProgressMonitor()));
            // The detector must receive the exact paths of the files written above, together with
            // the editable parameter.
            assertEquals(trajectory.getPath(), TestClashDetector.lastRun.get("detector.trajectory_path"));
            assertEquals(shape.getPath(), TestClashDetector.lastRun.get("detector.shape_path"));
            assertEquals("0.25", TestClashDetector.lastRun.get("clash_detector.step"));
            // The first data set handed to the detector must be the point cloud the project was
            // opened with.
            assertEquals(cloud, TestClashDetector.lastDataSets.get(0).getDataSetName());
            // The results file must appear in the project's analyze directory.
            assertTrue(new File(project.getAnalyzeDirectory(), "clashes.txt").isFile());
            // The extensions are closed inside the try, so the client is still open while they
            // shut down.
            manager.closeExtensions();
        } finally {
            // Closes the client and removes the driver whether or not the test passed.
            client.close();
            ResourceDriverManager.removeDriver(OVFDriver.class.getName());
        }
    }

    @Test
    void toolRefusesWithoutItsLicence() throws Exception {
        // A real cloud and template are made, so that the licence check alone decides whether the
        // tool runs.
        String cloud = pointCloud();
        File template = dir.resolve("template").toFile();
        // mkdirs returns true only when it created the directories, so this checks that the
        // template and its analyze directory are new.
        assertTrue(new File(template, "analyze").mkdirs());
        File target = dir.resolve("target").toFile();
        ToolClashDetection.main(new String[] {"-systempath:" + dir, "-source_opc_file:" + cloud,
                "-source_project_template:" + template, "-target_directory:" + target});
        // The target directory must not exist, showing that the tool stopped before writing any
        // output.
        assertFalse(target.exists());
    }

    @Test
    void heightsOfAShapeFromGroundLevelGiveItsHeightRange() throws Exception {
        /* A shape 2 m high standing on height 0, in a frame at the origin. */
        ShapeManager shapes = new ShapeManager(null);
        // ShapeManager is built with null and has no frame, so a frame at the origin with zero
        // angles is set by reflection.
        Field frame = ShapeManager.class.getDeclaredField("referenceFrame");
        frame.setAccessible(true);
        frame.set(shapes, new ReferenceFrame(new OPoint3D(0, 0, 0, false), 0, 0, 0));
        // A closed shape from height 0 to 2 m, 2 m wide.
        SPath shape = SPath.fromPart(SPart.fromCoordinates(
                new Coordinate[] {new Coord2dDouble(-1, 0), new Coord2dDouble(1, 0), new Coord2dDouble(1, 2), new Coord2dDouble(-1, 2)}, true));
        // getZValues returns the top first and the bottom second: for this shape z[0] is 2 and
        // z[1] is 0.
        double[] z = SliceViewer.getZValues(shapes, shape, 1);
        assertEquals(2.0, z[0], 1e-9);
        assertEquals(0.0, z[1], 1e-9);
    }

    /** Writes a block of points 10 x 10 x 6 m as an OPC point cloud. */
    String pointCloud() throws Exception {
        File grid = dir.resolve("block.testgrid").toFile();
        // 40 x 40 x 24 points at 0.25 m spacing give a block of 10 x 10 x 6 m.
        Files.writeString(grid.toPath(), "count.x=40\ncount.y=40\ncount.z=24\nspacing=0.25\n");
        File opc = dir.resolve("block.opc").toFile();
        PointCloudProvider source = StandardReaders.getProvider(grid.getPath(), null);
        // The test expects writeFile to return null when the cloud is written.
        assertNull(OPCFile.writeFile(opc.getPath(), CRS, source, new Properties(), null));
        // The grid provider is closed once its points have been copied into the OPC file.
        source.close();
        return opc.getPath();
    }

    /** Writes one object as a vector file in the CRS of the tests. */
    static void write(File file, int type, CoordinateModel coordinates, SpatialObject object) throws Exception {
        // A single-model definition whose geometry type is area or line, taken from the type
        // argument.
        Model model = Model.create(new ModelDefinition(1L, "Model", coordinates, type == ModelDefinition.AREA ? 6 : 5, type));
        model.addObject(new SpatialInformationObject(1, object, new AttributeSet[0]), true);
        MemoryDataSet dataSet = new MemoryDataSet(new DataSetDescription(file.getName()), DataSetPermissions.NO_EDITING, new Model[] {model}, null);
        // The CRS is set on the data set's description before writing and on the written resource
        // afterwards.
        dataSet.getDataSetDescription().setCRS(CRS);
        OrbitClientFactory.writeDataSet(file.getPath(), dataSet);
        DataSetCRS.setResourceCRS(file.getPath(), CRS);
    }

    /** The extension's settings: the clash detector's editable parameters. */
    private static DataKey properties() {
        // Builds the key tree properties, detectors, clash_detection, editable, with one parameter
        // entry whose value is clash_detector.step.
        DataKey properties = new DataKey("properties", null);
        DataKey editable = properties.addChild(new DataKey("detectors", null)).addChild(new DataKey("clash_detection", null))
                .addChild(new DataKey("editable", null));
        editable.addChild(new DataKey("parameter", "clash_detector.step"));
        return properties;
    }

    /** The program's application: a desktop with its map, tasks and functions, a side bar, tabs and preferences. */
    static Application application(I_OrbitClient client) throws Exception {
        // A desktop with real preference, task and data set list managers, a 200 x 100 map
        // viewport and its function manager.
        UIFDesktop desktop = new UIFDesktop();
        desktop.setPreferenceManager(new PreferenceManager());
        desktop.setTaskManager(new TaskManager());
        desktop.setDataSetList(new DataSetList(client, false));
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
        // The 3D view component is a proxy that returns the real viewer for getViewer and
        // getMapViewer, so the viewer and its view component refer to each other.
        ViewerComponent view3D = proxy(ViewerComponent.class, name -> name.equals("getViewer") || name.equals("getMapViewer") ? viewer : null);
        viewer.setViewComponent(view3D);
        desktop.setViewerComponent3D(view3D);
        // One-element arrays let the workspace proxy's lambda return the side bar and tab areas,
        // which are created only after the workspace exists.
        DefaultSideBarArea[] sidebar = new DefaultSideBarArea[1];
        DefaultTabArea[] tabs = new DefaultTabArea[1];
        DefaultPreferencePanel preferences = new DefaultPreferencePanel(null);
        Workspace workspace = proxy(Workspace.class, name -> name.equals("getSidebarArea") ? sidebar[0]
                : name.equals("getTabArea") ? tabs[0] : name.equals("getPreferencePanel") ? preferences : null);
        sidebar[0] = new DefaultSideBarArea(workspace);
        tabs[0] = new DefaultTabArea(false);
        // The application proxy hands out the workspace, the desktop and the client; every other
        // method gets the defaults of proxy().
        return proxy(Application.class, name -> name.equals("getWorkspace") ? workspace
                : name.equals("getDesktop") ? desktop : name.equals("getOrbitClient") ? client : null);
    }

    /**
     * getDeclaredField looks only at the object's own class, so a field declared in a superclass
     * is not found.
     */
    static void set(Object owner, String name, Object value) throws Exception {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        field.set(owner, value);
    }

    static Object field(Object owner, String name) throws Exception {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    @SuppressWarnings("unchecked")
    static <T> T proxy(Class<T> type, java.util.function.Function<String, Object> answer) {
        // The handler chooses its answer by method name alone, so overloads get the same value; a
        // null answer becomes false for a boolean result, an empty array for an array result and
        // null otherwise, so Workspace.getSidebarArea returns sidebar[0] and any other boolean
        // method returns false.
        return (T) Proxy.newProxyInstance(ClashDetectionTest.class.getClassLoader(), new Class<?>[] {type}, (p, method, args) -> {
            Object value = answer.apply(method.getName());
            Class<?> result = method.getReturnType();
            return value != null ? value : result == boolean.class ? Boolean.FALSE
                    : result.isArray() ? java.lang.reflect.Array.newInstance(result.getComponentType(), 0) : null;
        });
    }
}
