/*
 * Runs the ghost cleaning extension end to end without a real window. The system path is set to a
 * temporary folder, and a desktop is built with a map viewport, fence functions and a sidebar.
 * Application, Workspace, the 3D viewer and the data sets are dynamic proxies that answer only the
 * methods named in their lambdas. Through the extension's ControlPanel, a generated three-layer
 * point cloud opens a project, a fence file narrows the area, and AnalyzeGhostCleaning writes a
 * selection file that the test reads back point by point. The second test checks that a missing
 * cloud, DEM file or parameters file stops the work. Each test opens and closes its own client and
 * OVF driver.
 */
package com.torvibex.app.ext.ghost_cleaning;

import com.torvibex.app.ext.ghost_cleaning.analyze.AnalyzeGhostCleaning;
import com.torvibex.app.ext.ghost_cleaning.control.ControlPanel;
import com.torvibex.app.ext.ghost_cleaning.datatype.GhostCleaningDataType;
import com.torvibex.app.framework.AppExtensionManager;
import com.torvibex.app.framework.Application;
import com.torvibex.app.framework.workspace.DefaultSideBarArea;
import com.torvibex.app.framework.workspace.Workspace;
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
import com.torvibex.orbit.system.client.I_DataSet;
import com.torvibex.orbit.system.client.I_OrbitClient;
import com.torvibex.orbit.system.client.OrbitClientFactory;
import com.torvibex.orbit.system.dataset.descriptor.ResourceDescriptor;
import com.torvibex.orbit.system.dataset.descriptor.coordinate.DataSetCRS;
import com.torvibex.orbit.system.dataset.driver.ResourceDriverManager;
import com.torvibex.orbitx.driver.ovf.OVFDriver;
import com.torvibex.orbitx.pointcloud.format.opc.OPCFile;
import com.torvibex.orbitx.pointcloud.model.CloudPoint;
import com.torvibex.orbitx.pointcloud.model.PointCloudProvider;
import com.torvibex.orbitx.pointcloud.model.ReadRequest;
import com.torvibex.orbitx.pointcloud.util.StandardProvider;
import com.torvibex.orbitx.pointcloud.util.StandardReaders;
import com.torvibex.orbitx.interactive.fence.function.FenceFunctionGroup;
import com.torvibex.orbitx.uif.dataseteditor.DataSetEditor;
import com.torvibex.orbitx.uif.datasetlist.DataSetList;
import com.torvibex.orbitx.uif.selection.ObjectList;
import com.torvibex.orbitx.uif.selection.SelectionManager;
import com.torvibex.orbitx.uif.task.manager.TaskManager;
import com.torvibex.orbitx.uif.util.UIFDesktop;
import com.torvibex.orbitx.uif.viewer.ViewerComponent;
import com.torvibex.orbitx.uif.viewport.ViewportFunctionManager;
import com.torvibex.orbitx.uif.viewport.standard.ViewportComponent;
import com.torvibex.tool.extension.ExtensionManager;
import com.torvibex.tool.preference.PreferenceManager;
import com.torvibex.tool.progress.ProgressMonitor;
import com.torvibex.tool.setting.Settings;
import com.torvibex.tool.start.Start;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Properties;
import java.util.TreeSet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Ghost cleaning as the side bar panel runs it: a point cloud chosen opens a project beside it,
 * a fence bounds the street, and the analysis selects the points floating above the ground (the
 * ghosts) into the project's selection file; the ground reference stays in the project file.
 */
class GhostCleaningTest {

    @TempDir
    Path dir;

    @Test
    void selectsTheGhostPointsAboveAFixedGroundInsideTheFence() throws Exception {
        // Start.init sets the system path to the temporary folder before anything else starts.
        Start.init(new String[] {"-systempath:" + dir});
        // Running the extension registrations must list GhostCleaningExtension's class name in
        // AppExtensionManager.
        ExtensionManager.initialize();
        assertTrue(Arrays.asList(AppExtensionManager.getExtensionClassNames()).contains(GhostCleaningExtension.class.getName()));
        ResourceDriverManager.addDriver(OVFDriver.class.getName());
        I_OrbitClient client = OrbitClientFactory.create();
        client.open();
        try {
            AppExtensionManager manager = open(client);
            // The control panel is a private field of the extension, reached by reflection.
            ControlPanel panel = (ControlPanel) field(manager.findExtension("ghosts"), "controlPanel");

            /* A street: ground at 0 m, people at 2.5 m, a bridge at 5 m (10 x 10 points, 2.5 m apart). */
            String opc = cloud(dir.resolve("street.opc").toFile());
            // Opening with the cloud creates the project's OGC file, which records the cloud's
            // path as its source.
            panel.openProjectWithDataSet(pointCloud(opc));
            GhostCleaningDataType project = panel.getDataType();
            assertNotNull(project);
            assertTrue(project.getOGCFile().isFile());
            assertEquals(opc, GhostCleaningDataType.getSourceFile(project.getOGCFile()));

            /* No fence yet: nothing is analysed. */
            project.setGroundReference(GhostCleaningDataType.GROUND_REFERENCE_FIXED_HEIGHT);
            // The ground reference is already set, so the false here is caused by the missing
            // fence alone.
            assertFalse(AnalyzeGhostCleaning.analyze(project, new ProgressMonitor()));

            /* A fence over the first 11 m in x: the ghosts inside it are selected. */
            project.setIncludedFence(client.openDataSet(fence(new File(project.getFenceDirectory(), "street.ovf"), 11)));
            assertTrue(AnalyzeGhostCleaning.analyze(project, new ProgressMonitor()));
            assertTrue(project.hasOPSFile());
            TreeSet<String> ghosts = new TreeSet<>();
            PointCloudProvider selected = StandardProvider.create(OPCFile.createReader(opc, project.getOPSFile().getPath()),
                    true, ReadRequest.READ_ALL);
            for (CloudPoint p; (p = selected.nextPoint()) != null; ) {
                // Each point is keyed by its x offset rounded to whole metres and its z;
                // Math.round rounds halves up, so 2.5 gives 3 and 7.5 gives 8.
                ghosts.add(Math.round(p.getX() - X0) + "/" + p.getZ());
            }
            selected.close();
            // Only the 2.5 m layer is selected at the five columns inside the fence; the layers at
            // 0 m and 5 m are left out.
            assertEquals(new TreeSet<>(Arrays.asList("0/2.5", "3/2.5", "5/2.5", "8/2.5", "10/2.5")), ghosts);

            /* The ground reference is kept in the project file and read back on opening. */
            File projectFile = project.getOGCFile();
            // Closing and then reopening with the same cloud must find the same project file and
            // read the stored ground reference from it.
            panel.closeMenuAction();
            assertEquals(GhostCleaningDataType.GROUND_REFERENCE_FIXED_HEIGHT, GhostCleaningDataType.getGroundReference(projectFile));
            panel.openProjectWithDataSet(pointCloud(opc));
            assertEquals(projectFile, panel.getDataType().getOGCFile());
            assertEquals(GhostCleaningDataType.GROUND_REFERENCE_FIXED_HEIGHT, panel.getDataType().getGroundReference());
            // The extensions are closed before the client in the finally block below.
            manager.closeExtensions();
        } finally {
            // The client is closed and the driver removed even when an assertion fails, so the
            // next test starts without them.
            client.close();
            ResourceDriverManager.removeDriver(OVFDriver.class.getName());
        }
    }

    @Test
    void analysisStopsWithoutItsInputs() throws Exception {
        // This test skips ExtensionManager.initialize; open() creates the extension from its class
        // name directly, which is enough here.
        Start.init(new String[] {"-systempath:" + dir});
        ResourceDriverManager.addDriver(OVFDriver.class.getName());
        I_OrbitClient client = OrbitClientFactory.create();
        client.open();
        try {
            AppExtensionManager manager = open(client);
            ControlPanel panel = (ControlPanel) field(manager.findExtension("ghosts"), "controlPanel");

            /* A missing point cloud opens no project. */
            panel.openProjectWithDataSet(pointCloud(dir.resolve("missing.opc").toString()));
            // A cloud file that does not exist leaves no project, so getDataType stays null.
            assertEquals(null, panel.getDataType());

            String opc = cloud(dir.resolve("street.opc").toFile());
            panel.openProjectWithDataSet(pointCloud(opc));
            GhostCleaningDataType project = panel.getDataType();
            // The fence is set first, so the false results below come only from the DEM and
            // parameters checks.
            project.setIncludedFence(client.openDataSet(fence(new File(project.getFenceDirectory(), "street.ovf"), 11)));

            /* By DEM file: a missing DEM file stops the analysis, nothing is written. */
            project.setGroundReference(GhostCleaningDataType.GROUND_REFERENCE_DEM_FILE);
            assertFalse(project.hasDemFile());
            assertFalse(AnalyzeGhostCleaning.analyze(project, new ProgressMonitor()));
            // The failed analysis must not leave a selection file behind.
            assertFalse(project.hasOPSFile());

            /* Without its parameters file nothing is analysed either. */
            project.setGroundReference(GhostCleaningDataType.GROUND_REFERENCE_FIXED_HEIGHT);
            // The delete must succeed, which shows the project had a parameters file.
            assertTrue(project.getParametersFile().delete());
            // With fixed height, which passed in the first test, only the missing parameters file
            // can stop this run.
            assertFalse(AnalyzeGhostCleaning.analyze(project, new ProgressMonitor()));
            manager.closeExtensions();
        } finally {
            client.close();
            ResourceDriverManager.removeDriver(OVFDriver.class.getName());
        }
    }

    /* The street cloud lies in the Dutch grid around this origin. */
    private static final double X0 = 155000;
    /**
     * X0 and Y0 are used both as the grid origin and for the fence corners, which keeps the two
     * aligned.
     */
    private static final double Y0 = 463000;

    /** A point cloud of three layers of 10 x 10 points, 2.5 m apart. */
    private static String cloud(File opc) throws Exception {
        File grid = new File(opc.getParentFile(), "street.testgrid");
        // The grid description gives origin, counts and spacing: 10 x 10 x 3 points, 2.5 m apart,
        // so 300 points.
        Files.write(grid.toPath(), ("origin.x=" + X0 + "\norigin.y=" + Y0 + "\ncount.x=10\ncount.y=10\ncount.z=3\nspacing=2.5\n")
                .getBytes("UTF-8"));
        // StandardReaders reads the grid description as a point source from its path.
        PointCloudProvider source = StandardReaders.getProvider(grid.getPath(), null);
        // The points are written in CRS 28992 with no extra properties, and the test expects
        // writeFile to return null.
        assertEquals(null, OPCFile.writeFile(opc.getPath(), "28992", source, new Properties(), null));
        source.close();
        // The CRS is also recorded for the file itself.
        DataSetCRS.setResourceCRS(opc.getPath(), "28992");
        return opc.getPath();
    }

    /** A point cloud as the data set list hands it over: its file and CRS. */
    private static I_DataSet pointCloud(String opc) {
        DataSetDescription description = new DataSetDescription(opc);
        description.setCRS("28992");
        // Only getDataSetName, getResourceName and getDataSetDescription get an answer; any other
        // method gets null, or false where it returns boolean.
        return proxy(I_DataSet.class, name -> name.equals("getDataSetName") || name.equals("getResourceName") ? opc
                : name.equals("getDataSetDescription") ? description : null);
    }

    /** A fence (one area) over the cloud's first metres in x and its first row in y. */
    private static String fence(File file, double width) throws Exception {
        Model fence = Model.create(new ModelDefinition(1, "Fence", CoordinateModel.CM_3D, 6, ModelDefinition.AREA));
        SPath square = new SPath(CoordinateModel.CM_3D);
        // Four corners at z 0 closed into a ring; for width 11 the area is 12 m by 2 m.
        square.addPart(SPart.fromCoordinates(new Coordinate[] {new Coord3dDouble(X0 - 1, Y0 - 1, 0),
                new Coord3dDouble(X0 + width, Y0 - 1, 0), new Coord3dDouble(X0 + width, Y0 + 1, 0),
                new Coord3dDouble(X0 - 1, Y0 + 1, 0)}, true));
        fence.addObject(new SpatialInformationObject(1, new SpatialArea(square), new AttributeSet[0]), true);
        DataSetDescription description = new DataSetDescription(file.getPath());
        description.setCRS("28992");
        // The model data and then its resource descriptor are written to the same path, both with
        // CRS 28992.
        OrbitClientFactory.writeDataSet(file.getPath(), new MemoryDataSet(description, DataSetPermissions.NO_EDITING,
                new Model[] {fence}, null));
        ResourceDescriptor.writeFile(file.getPath(), description, Model.getDefinitions(new Model[] {fence}));
        return file.getPath();
    }

    /** The extension opened on the side bar of a desktop of the program. */
    private AppExtensionManager open(I_OrbitClient client) throws Exception {
        // <USERDATAPATH> is mapped to the temporary folder so the extension's user files land
        // there.
        Settings.setMetaMapping("<USERDATAPATH>", dir.toString());
        UIFDesktop desktop = new UIFDesktop();
        desktop.setTaskManager(new TaskManager());
        desktop.setPreferenceManager(new PreferenceManager());
        desktop.setDataSetList(new DataSetList(client, false));
        // The 2D map is a 200 x 100 viewport from the client.
        ViewportComponent map = new ViewportComponent(client.openViewport("map",
                new ViewDefinition(200, 100, 0, ViewDefinition.DEFAULT_RESOLUTION)), false, false);
        desktop.setViewportComponent2D(map);
        // The 3D viewer proxy answers null, or false, to every call.
        desktop.setViewerComponent3D(proxy(ViewerComponent.class, name -> null));
        /* The map's functions, with the fence drawing of the program. */
        ViewportFunctionManager functions = new ViewportFunctionManager(map);
        desktop.setViewportFunctionManager2D(functions);
        DataSetEditor editor = new DataSetEditor(functions, client, ObjectList.forView("selection", map, null, null));
        desktop.setDataSetEditor(editor);
        // The fence function group gives the map its fence drawing functions, using the same
        // editor.
        functions.add(new FenceFunctionGroup(editor, 0));
        desktop.setSelectionManager(new SelectionManager(desktop));
        DefaultSideBarArea[] sidebar = new DefaultSideBarArea[1];
        // Workspace and sidebar refer to each other: the one-slot array lets the proxy's lambda
        // return the sidebar that is created after it.
        Workspace workspace = proxy(Workspace.class, name -> name.equals("getSidebarArea") ? sidebar[0] : null);
        sidebar[0] = new DefaultSideBarArea(workspace);
        // The Application proxy answers only getWorkspace, getDesktop and getOrbitClient.
        Application application = proxy(Application.class, name -> name.equals("getWorkspace") ? workspace
                : name.equals("getDesktop") ? desktop : name.equals("getOrbitClient") ? client : null);
        AppExtensionManager manager = new AppExtensionManager(application);
        /* As the program's main module does: no service and no settings. */
        manager.createExtension(GhostCleaningExtension.class.getName(), null, "ghosts", dir.resolve("ext").toString(), null, 0,
                null, null);
        manager.openExtensions();
        // Opening must put the extension's panel on the sidebar.
        assertTrue(sidebar[0].hasItemsExtensions());
        return manager;
    }

    private static Object field(Object owner, String name) throws Exception {
        // getDeclaredField looks only in the object's own class, not in its superclasses, and
        // setAccessible is needed to read a private field.
        java.lang.reflect.Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    @SuppressWarnings("unchecked")
    private static <T> T proxy(Class<T> type, java.util.function.Function<String, Object> answer) {
        // Calls are answered by method name alone, so overloads share an answer. A null answer for
        // a boolean return is turned into false, because a proxy that returns null for a primitive
        // return type throws.
        return (T) Proxy.newProxyInstance(GhostCleaningTest.class.getClassLoader(), new Class<?>[] {type}, (p, method, args) -> {
            Object value = answer.apply(method.getName());
            // Any other primitive return type still gets null, so the lambdas must give answers
            // for those methods.
            return value != null ? value : method.getReturnType() == boolean.class ? Boolean.FALSE : null;
        });
    }
}
