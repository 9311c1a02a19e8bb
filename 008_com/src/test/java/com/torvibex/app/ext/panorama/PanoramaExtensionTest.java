/*
 * Opens the panorama extension through the application's extension manager, on a map desktop
 * assembled from real managers, while the workspace, application and service interfaces are
 * answered by dynamic proxies. Before each test the CSV and OVF drivers are registered, the user
 * and system paths are mapped into the temporary directory and a client is opened; after it, the
 * client is closed and the drivers are removed. The tab area and side bar proxies record each
 * added panel in the tabs and sidebar lists, so a test can check what the extension added. The
 * underground tests drive the top view with wheel events, while the project tests build a run on
 * disk and open it through MoMaDataType, using a proxy context that forwards unhandled calls to
 * the extension. They then check the trajectory, the photo viewers, a measurement triangulated
 * from two rays, and the ground height taken from a point cloud.
 */
package com.torvibex.app.ext.panorama;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torvibex.app.ext.panorama.client.MappingSidebar;
import com.torvibex.app.ext.panorama.client.PanoramaViewer;
import com.torvibex.app.ext.panorama.client.PhotoSpatialViewer;
import com.torvibex.app.ext.panorama.datatype.MoMaDataType;
import com.torvibex.app.ext.panorama.project.LocalProjectOpenTest;
import com.torvibex.app.ext.panorama.project.Project;
import com.torvibex.app.ext.panorama.project.local.wizard.ImportPhotoPositions2;
import com.torvibex.app.ext.panorama.project.local.wizard.ImportTrajectoryStep2;
import com.torvibex.app.ext.panorama.publics.IPhotoViewer;
import com.torvibex.app.ext.panorama.service.ServerProject;
import com.torvibex.app.ext.panorama.trajectory.Trajectory;
import com.torvibex.app.ext.panorama.util.underground.UndergroundTab;
import com.torvibex.app.ext.panorama.util.underground.UndergroundViewer;
import com.torvibex.app.framework.AppExtensionManager;
import com.torvibex.app.framework.Application;
import com.torvibex.app.framework.workspace.PreferencePanel;
import com.torvibex.app.framework.workspace.SideBarArea;
import com.torvibex.app.framework.workspace.TabArea;
import com.torvibex.app.framework.workspace.Workspace;
import com.torvibex.orbit.core.coordinate.CRSCoordinate;
import com.torvibex.orbit.core.coordinate.ext3d.Coord3dDouble;
import com.torvibex.orbit.core.geom.OPoint3D;
import com.torvibex.orbit.core.render.ViewDefinition;
import com.torvibex.orbit.core.render.ViewProjection;
import com.torvibex.orbit.system.client.I_OrbitClient;
import com.torvibex.orbit.system.client.I_Viewport;
import com.torvibex.orbit.system.client.OrbitClientFactory;
import com.torvibex.orbit.system.dataset.driver.ResourceDriverManager;
import com.torvibex.orbitx.driver.csv.CSVDriver;
import com.torvibex.orbitx.driver.ovf.OVFDriver;
import com.torvibex.orbitx.photo.photo.PhotoImage;
import com.torvibex.orbitx.uif.catalog.manager.CatalogManager;
import com.torvibex.orbitx.uif.cloud_upload.manager.CloudUploadManager;
import com.torvibex.orbitx.uif.task.manager.TaskManager;
import com.torvibex.orbitx.uif.viewer.clip.SliceViewManager;
import com.torvibex.orbitx.uif.viewer.viewing.ViewingManager;
import com.torvibex.orbitx.uif.viewport.KeyboardManager;
import com.torvibex.orbitx.uif.datasetlist.DataSetList;
import com.torvibex.orbitx.uif.datasetlist.container.DataSetListContainer;
import com.torvibex.app.ext.mapping.MappingManager;
import com.torvibex.orbitx.uif.selection.ObjectWrapper;
import com.torvibex.orbitx.uif.selection.SelectionManager;
import com.torvibex.orbitx.uif.util.UIFDesktop;
import com.torvibex.orbitx.uif.viewer.BasicViewerGroup;
import com.torvibex.orbitx.uif.viewer.Viewer;
import com.torvibex.orbitx.pointcloud.format.opc.OPCFile;
import com.torvibex.orbitx.pointcloud.model.PointCloudProvider;
import com.torvibex.orbitx.pointcloud.model.ReadRequest;
import com.torvibex.orbitx.pointcloud.util.StandardReaders;
import com.torvibex.orbitx.uif.viewer.measure2.MeasureManager;
import com.torvibex.orbitx.uif.viewer.viewing.ViewGroundPosition;
import com.torvibex.orbitx.uif.viewer.measure2.PointMeasurementTriangulation;
import com.torvibex.orbitx.uif.viewer.measure2.ViewerMeasurement;
import com.torvibex.orbitx.uif.viewport.ViewportFunctionManager;
import com.torvibex.orbitx.uif.viewport.standard.StandardFunctionGroup;
import com.torvibex.orbitx.uif.viewport.standard.ViewportComponent;
import com.torvibex.tool.extension.ExtensionManager;
import com.torvibex.tool.network.I_Service;
import com.torvibex.tool.preference.PreferenceManager;
import com.torvibex.tool.setting.Settings;
import com.torvibex.tool.status.StatusList;
import com.torvibex.tool.wizard2.StandardWizard;

import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The mobile mapping extension as the program opens it, on the desktop of a map: found through
 * its registration, created and opened, with its panorama viewer. Without a licence it adds no
 * tab and no side bar; the jobs behind the licence (opening a project, showing its photos,
 * measuring in them, the ground height under a position from the project point cloud) are
 * started behind the check.
 */
class PanoramaExtensionTest {

    /**
     * JUnit gives each test a fresh directory, which holds the mapped user and system paths, the
     * run, the CSV drive and the point grid.
     */
    @TempDir
    Path dir;

    /**
     * Opened in the BeforeEach hook and closed in the AfterEach hook; the "map" viewport is opened
     * on it and the application proxy returns it.
     */
    private I_OrbitClient client;
    /**
     * Filled with the first argument of each addPanel call on the tab area; JUnit builds a new
     * test instance for each test, so the list starts empty every time.
     */
    private final List<Object> tabs = new ArrayList<Object>();
    /**
     * Filled the same way by the side bar area's addPanel calls.
     */
    private final List<Object> sidebar = new ArrayList<Object>();

    @BeforeEach
    void drivers() throws Exception {
        // Both drivers are registered before the client is created, and the AfterEach hook removes
        // the same class names, so the registration lasts only for the test.
        ResourceDriverManager.addDriver(CSVDriver.class.getName());
        ResourceDriverManager.addDriver(OVFDriver.class.getName());
        // The extension directory passed to createExtension, dir/system/ext/panorama, lies under
        // this mapped system path.
        Settings.setMetaMapping("<USERDATAPATH>", dir.resolve("user").toString());
        Settings.setMetaMapping("<SYSTEMPATH>", dir.resolve("system").toString());
        client = OrbitClientFactory.create();
        client.open();
    }

    @AfterEach
    void close() throws Exception {
        // Teardown runs in reverse order of setup: the client is closed before its drivers are
        // removed.
        client.close();
        ResourceDriverManager.removeDriver(CSVDriver.class.getName());
        ResourceDriverManager.removeDriver(OVFDriver.class.getName());
    }

    /** A workspace area that records what is added to it. */
    @SuppressWarnings("unchecked")
    private static <T> T recorder(Class<T> type, String add, List<Object> added) {
        // The proxy implements the whole interface, but it records only calls to the method named
        // by add, and it assumes that method takes at least one argument.
        return (T) Proxy.newProxyInstance(PanoramaExtensionTest.class.getClassLoader(), new Class<?>[] {type},
                (p, method, args) -> {
                    if (method.getName().equals(add)) {
                        added.add(args[0]);
                    }
                    // A proxy that returns null for a primitive return type throws
                    // NullPointerException, so boolean methods get FALSE; methods with other
                    // primitive return types must not be called on a recorder.
                    return method.getReturnType() == boolean.class ? Boolean.FALSE : null;
                });
    }

    /** The extension created and opened by the application's extension manager, on a map desktop. */
    private com.torvibex.app.ext.panorama.ExtensionManager openExtension() throws Exception {
        ExtensionManager.initialize();
        // The box is 600100 - 599900 = 200 m wide and 5700050 - 5699950 = 100 m high on a 200 by
        // 100 pixel view, which gives 1 m a pixel, centred on 600000, 5700000, the position the
        // later tests use.
        ViewDefinition view = new ViewDefinition(200, 100, 0, ViewDefinition.DEFAULT_RESOLUTION);
        view.setBoxSystemArea(599900, 5699950, 600100, 5700050, 0.0);
        view.setCRS("32631");
        I_Viewport viewport = client.openViewport("map", view);
        ViewportComponent component = new ViewportComponent(viewport, false, false);
        // The component size matches the pixel size of the view definition.
        component.setSize(200, 100);
        ViewportFunctionManager functions = new ViewportFunctionManager(component);
        // The desktop is filled by hand. The panorama viewer's desktop is this one, and
        // UndergroundTab reads its measure manager and viewport functions from it.
        UIFDesktop desktop = new UIFDesktop();
        desktop.setPreferenceManager(new PreferenceManager());
        desktop.setMappingManager(new com.torvibex.orbitx.uif.mapping.MappingManager());
        desktop.setViewportComponent2D(component);
        desktop.setViewportFunctionManager2D(functions);
        desktop.setKeyboardManager(new KeyboardManager(desktop));
        desktop.setTaskManager(new TaskManager());
        desktop.setCatalogManager(new CatalogManager());
        desktop.setCloudUploadManager(new CloudUploadManager());
        desktop.setSliceViewManager(new SliceViewManager());
        DataSetList dataSetList = new DataSetList(client, true);
        desktop.setDataSetList(dataSetList);
        desktop.setDataSetListContainer(new DataSetListContainer(dataSetList, "Default"));
        // Used only to build the measure manager below.
        StandardFunctionGroup standardFunctions = new StandardFunctionGroup(functions, dataSetList);
        desktop.setSelectionManager(new SelectionManager(desktop));
        // One viewer group is shared by the viewing manager and the measure manager.
        BasicViewerGroup viewerGroup = new BasicViewerGroup();
        desktop.setViewingManager(new ViewingManager(desktop, viewerGroup));
        desktop.setMeasureManager(new MeasureManager(viewerGroup, standardFunctions, desktop, null));

        // Panels added to the tab area and side bar are recorded for the assertions; preference
        // panels go to a list that nothing reads.
        TabArea tabArea = recorder(TabArea.class, "addPanel", tabs);
        SideBarArea sidebarArea = recorder(SideBarArea.class, "addPanel", sidebar);
        PreferencePanel preferencePanel = recorder(PreferencePanel.class, "addManagePanel", new ArrayList<Object>());
        // Answers the four getters the extension is given; any other call gets FALSE or null under
        // the same rule as the recorder.
        Workspace workspace = (Workspace) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {Workspace.class},
                (p, method, args) -> {
                    switch (method.getName()) {
                        case "getMapComponent": return component.getComponent();
                        case "getSidebarArea": return sidebarArea;
                        case "getPreferencePanel": return preferencePanel;
                        case "getTabArea": return tabArea;
                        default: return method.getReturnType() == boolean.class ? Boolean.FALSE : null;
                    }
                });
        // getWorkspace and getToolWorkspace both return the same workspace, and getViewManager
        // returns the 2D viewport function manager.
        Application application = (Application) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {Application.class},
                (p, method, args) -> {
                    switch (method.getName()) {
                        case "getDesktop": return desktop;
                        case "getOrbitClient": return client;
                        case "getDataSetList": return dataSetList;
                        case "getViewManager": return functions;
                        case "getWorkspace": case "getToolWorkspace": return workspace;
                        default: return method.getReturnType() == boolean.class ? Boolean.FALSE : null;
                    }
                });
        // Answers every call with null, so only methods that return objects can be called on this
        // server.
        I_Service server = (I_Service) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {I_Service.class},
                (p, method, args) -> null);
        AppExtensionManager manager = new AppExtensionManager(application);
        // The id "panorama" given here is the one that findExtension looks up below.
        com.torvibex.app.ext.panorama.ExtensionManager extension = (com.torvibex.app.ext.panorama.ExtensionManager) manager.createExtension(
                com.torvibex.app.ext.panorama.ExtensionManager.class.getName(), server, "panorama",
                dir.resolve("system/ext/panorama").toString(), null, 0, null, null);
        // The extension is opened only after it has been created; assertSame checks that the
        // lookup by id returns the very instance created above.
        manager.openExtensions();
        assertSame(extension, manager.findExtension("panorama"));
        return extension;
    }

    @Test
    void extensionOpensInTheProgram() throws Exception {
        // No licence is set up in this test, so only what is added outside the licence check can
        // be seen.
        com.torvibex.app.ext.panorama.ExtensionManager extension = openExtension();
        assertTrue(Arrays.asList(AppExtensionManager.getExtensionClassNames()).contains(
                com.torvibex.app.ext.panorama.ExtensionManager.class.getName()));
        // The panorama viewer exists even though the licensed parts were not added.
        assertNotNull(extension.getPanoramaViewer());
        /* Without a licence: no tab and no side bar. */
        assertTrue(tabs.isEmpty());
        // Both recorders stayed empty, so addPanel was never called on either area.
        assertTrue(sidebar.isEmpty());
    }

    @Test
    void aReopenedUndergroundViewTakesEachWheelStepOnce() throws Exception {
        // Opens the extension first, since the underground tab reaches the measure and viewport
        // managers through the viewer's desktop.
        com.torvibex.app.ext.panorama.ExtensionManager extension = openExtension();
        UndergroundTab tab = new UndergroundTab((PanoramaViewer) extension.getPanoramaViewer());
        // Shown, closed and shown again: setTab calls open only on a change from null to a name
        // and close only on a change from a name to null, so each viewer is opened twice and
        // closed once.
        tab.setTab("underground");
        tab.setTab(null);
        tab.setTab("underground");
        // PLANE_TOP (2) works as a list index because the constructor adds the along, across and
        // top views in that order.
        UndergroundViewer top = tab.getViewers().get(UndergroundTab.PLANE_TOP);
        OPoint3D centre = new OPoint3D(600000.0, 5700000.0, 50.0, false);
        // The distance between the first two corners is used as the side of the box around the
        // centre.
        ArrayList<OPoint3D> corners = top.getViewPoints("32631", centre);
        double side = corners.get(0).getDistance(corners.get(1));
        // One notch: a unit scroll with a scroll amount of 1 and a wheel rotation of 1.
        top.dispatchEvent(new MouseWheelEvent(top, MouseEvent.MOUSE_WHEEL, 0, 0, 10, 10, 0, false,
                MouseWheelEvent.WHEEL_UNIT_SCROLL, 1, 1));
        /* The box grows from 0.2 by one step of 0.1, not by one step for each time the tab was shown. */
        corners = top.getViewPoints("32631", centre);
        // The box side goes from 0.2 to 0.3, a ratio of 1.5; a second step would give 0.4 / 0.2 =
        // 2.
        assertEquals(side * 0.3 / 0.2, corners.get(0).getDistance(corners.get(1)), 1e-6);
        // Closing the tab closes its viewers before the AfterEach hook closes the client.
        tab.setTab(null);
    }

    @Test
    void aFastWheelTurnGrowsTheUndergroundBox() throws Exception {
        com.torvibex.app.ext.panorama.ExtensionManager extension = openExtension();
        UndergroundTab tab = new UndergroundTab((PanoramaViewer) extension.getPanoramaViewer());
        tab.setTab("underground");
        UndergroundViewer top = tab.getViewers().get(UndergroundTab.PLANE_TOP);
        OPoint3D centre = new OPoint3D(600000.0, 5700000.0, 50.0, false);
        ArrayList<OPoint3D> corners = top.getViewPoints("32631", centre);
        double side = corners.get(0).getDistance(corners.get(1));
        // A fast turn: a scroll amount of 3 and a wheel rotation of 2 in one event.
        top.dispatchEvent(new MouseWheelEvent(top, MouseEvent.MOUSE_WHEEL, 0, 0, 10, 10, 0, false,
                MouseWheelEvent.WHEEL_UNIT_SCROLL, 3, 2));
        /* Two notches at once grow the box, as one does. */
        corners = top.getViewPoints("32631", centre);
        // This checks only that the box grew, not by how much.
        assertTrue(corners.get(0).getDistance(corners.get(1)) > side);
        tab.setTab(null);
    }

    @Test
    void projectOpensItsViewersShowThePhotosAndMeasure() throws Exception {
        /* A run made by the test: two panoramas with their positions, and a trajectory drive. */
        File run = LocalProjectOpenTest.makeRun(dir);
        // The run file that both ServerProject and MoMaDataType open.
        File omr = new File(run, "orbit_mm_run.omr");
        // Photos and the trajectory are imported through the loaded server project, and the
        // finally block unloads it even when an assertion fails, before the run is opened again
        // below.
        ServerProject serverProject = ServerProject.loadProject(omr.getPath());
        try {
            StatusList problems = new StatusList();
            // Import problems are gathered in the list, and its text is the assertion message.
            ImportPhotoPositions2.importPhotos("panorama1", serverProject.getProject(), new Properties(), problems, null);
            assertEquals(0, problems.size(), "" + problems);
            File csv = dir.resolve("drive.csv").toFile();
            // Three points 5 m apart along X at a height of 50, with GPS times 1000 to 1002; the
            // fields are separated by semicolons and the lines end in CRLF.
            Files.write(csv.toPath(), ("X;Y;Z;GPSTime;Error\r\n600000;5700000;50;1000;0.02\r\n"
                    + "600005;5700000;50;1001;0.05\r\n600010;5700000;50;1002;0.40\r\n").getBytes(StandardCharsets.UTF_8));
            // The CRS of the CSV resource is set before the import reads it.
            com.torvibex.orbit.system.dataset.descriptor.coordinate.DataSetCRS.setResourceCRS(csv.getPath(), "32631");
            assertTrue(ImportTrajectoryStep2.importTrajectory(serverProject.getProject(), csv.getPath(), null));
        } finally {
            serverProject.unloadProject();
        }

        /*
         * Opened in a panorama viewer of the extension. Opening is behind the licence (the
         * wizard and the tab of the extension), so the test starts after it: the project data
         * type is opened for the viewer as the extension does, its context being the extension.
         */
        com.torvibex.app.ext.panorama.ExtensionManager extension = openExtension();
        // A one-element array lets the proxy's lambda see the data type assigned after the viewer
        // is built; until then getProjectDataType and getProject answer null.
        MoMaDataType[] opened = new MoMaDataType[1];
        MappingSidebar sidebarOfViewer = new MappingSidebar(extension);
        Object context = Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {PanoramaViewer.Context.class, MappingManager.Context.class, StandardWizard.Context.class},
                (p, method, args) -> {
                    switch (method.getName()) {
                        case "getProjectDataType": return opened[0];
                        case "getMappingSidebar": return sidebarOfViewer;
                        case "getProject": return opened[0] == null ? null : opened[0].getProject();
                        // Any other call is forwarded to the extension by reflection, which works
                        // only if the extension is an instance of the interface declaring that
                        // method.
                        default: return method.invoke(extension, args);
                    }
                });
        PanoramaViewer viewer = new PanoramaViewer((PanoramaViewer.Context) context, new Properties(), null, extension.getDesktop(),
                (StandardWizard.Context) context, (MappingManager.Context) context);
        // The viewer is passed here, which is why viewer.getProject is checked below to return the
        // data type's project.
        opened[0] = MoMaDataType.openProject(omr.getPath(), extension.getApplication(), extension.getExtensionServer(), "panorama",
                (MappingManager.Context) context, viewer, null);
        MoMaDataType dataType = opened[0];
        Project project = viewer.getProject();
        assertSame(dataType.getProject(), project);
        Trajectory[] trajectories = dataType.getTrajectories();
        assertEquals(1, trajectories.length);
        // One trajectory holds the three CSV rows in file order, so index 2 holds GPS time 1002.
        assertEquals(3, trajectories[0].getPointList().size());
        assertEquals("1002", trajectories[0].getPointList().get(2).getGPSTime());

        /* Each photo in a viewer of its own: the viewer shows the image of the photo, from its position. */
        ObjectWrapper p1 = Project.findPhotoInDataSet(project.getDataSet("Panorama"), "P1");
        // Both photos come from the Panorama data set written by makeRun and imported above.
        ObjectWrapper p2 = Project.findPhotoInDataSet(project.getDataSet("Panorama"), "P2");
        viewer.addPhotoViewer(p1, null, 90.0);
        viewer.addPhotoViewer(p2, null, 90.0);
        // One photo viewer is added for each of the two calls.
        assertEquals(2, viewer.getViewerCount());
        ArrayList<ViewerMeasurement> rays = new ArrayList<ViewerMeasurement>();
        // The target is 30 m east, 4 m north and 1 m above the first drive point.
        OPoint3D target = new OPoint3D(600030.0, 5700004.0, 51.0, false);
        for (int i = 0; i < 2; i++) {
            IPhotoViewer photoViewer = viewer.getPhotoViewer(i);
            assertEquals(i == 0 ? "P1" : "P2", photoViewer.getPhotoId());
            Viewer spatialViewer = photoViewer.getSpatialViewer();
            PhotoImage image = new PhotoSpatialViewer(spatialViewer).getPanoImage();
            assertNotNull(image);
            // A width of 64 shows that the actual image of the photo was loaded.
            assertEquals(64, image.getWidth());
            ViewProjection projection = spatialViewer.getRenderViewProjection(320, 200);
            CRSCoordinate photoPosition = project.getPhotoPosition2(i == 0 ? p1 : p2).transformTo(projection.getCRS());
            // The render origin matches the photo position within 1e-6, after both are in the
            // projection's CRS.
            assertEquals(0.0, projection.getOrigin().getDistance(OPoint3D.fromCoordinate(photoPosition.getCoordinate(), false)), 1e-6);

            /* Clicking where the target shows gives the ray from the photo through it. */
            OPoint3D world = OPoint3D.fromCoordinate(new CRSCoordinate("32631", new Coord3dDouble(target.getX(), target.getY(), target.getZ()))
                    .transformTo(projection.getCRS()).getCoordinate(), false);
            OPoint3D pixel = OPoint3D.create();
            // The target must fall inside the 320 by 200 render, or no ray can be measured.
            assertTrue(projection.worldToPixel(world, pixel));
            rays.add(new ViewerMeasurement(spatialViewer, projection, pixel, null));
        }
        PointMeasurementTriangulation measurement = new PointMeasurementTriangulation();
        for (ViewerMeasurement ray : rays) {
            // Each ray runs from a photo's position through the pixel where the target shows.
            measurement.add(ray, false);
        }
        OPoint3D measured = OPoint3D.create(), precision = OPoint3D.create();
        // Gives the intersection of the rays in 32631, along with its precision.
        assertTrue(measurement.getPosition("32631", measured, precision));
        // The rays were aimed at the target, so they meet it within 1 mm.
        assertEquals(0.0, measured.getDistance(target), 1e-3);
        // Closes the viewers before closing the project group.
        viewer.closeAllViewers();
        dataType.closeGroup();
    }

    @Test
    void groundHeightUnderAPositionComesFromThePointCloud() throws Exception {
        /* A run with its point cloud: a flat ground of points 1 m apart at 48 m. */
        File run = LocalProjectOpenTest.makeRun(dir);
        // A grid of 30 by 20 points, 1 m apart, at height 48, from 599990, 5699990, covering X
        // 599990 to 600019 and Y 5699990 to 5700009.
        File grid = dir.resolve("ground.testgrid").toFile();
        Files.write(grid.toPath(), "origin.x=599990\norigin.y=5699990\norigin.z=48\ncount.x=30\ncount.y=20\ncount.z=1\nspacing=1\n"
                .getBytes(StandardCharsets.UTF_8));
        // The cloud is written inside the run, and mkdirs creates the pointcloud directory first.
        File cloud = new File(run, "pointcloud/point_cloud.opc");
        cloud.getParentFile().mkdirs();
        // Every grid point is read and written to the OPC file in 32631; the provider is closed
        // once the file is written.
        PointCloudProvider points = StandardReaders.getProvider(grid.getPath(), ReadRequest.READ_ALL);
        OPCFile.writeFile(cloud.getPath(), "32631", points, new Properties(), null);
        points.close();

        /* The project opened for a viewer of the extension, as in the test above. */
        com.torvibex.app.ext.panorama.ExtensionManager extension = openExtension();
        MoMaDataType[] opened = new MoMaDataType[1];
        Object context = Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {PanoramaViewer.Context.class, MappingManager.Context.class, StandardWizard.Context.class},
                (p, method, args) -> method.getName().equals("getProjectDataType") ? opened[0] : method.invoke(extension, args));
        PanoramaViewer viewer = new PanoramaViewer((PanoramaViewer.Context) context, new Properties(), null, extension.getDesktop(),
                (StandardWizard.Context) context, (MappingManager.Context) context);
        opened[0] = MoMaDataType.openProject(new File(run, "orbit_mm_run.omr").getPath(), extension.getApplication(),
                extension.getExtensionServer(), "panorama", (MappingManager.Context) context, viewer, null);

        // The position 600005, 5700002 lies inside the grid; its height is 0, so a height of 48
        // can come only from the cloud.
        ViewGroundPosition ground = viewer.createGroundPositionWithMap2DCoordinate("test",
                new CRSCoordinate("32631", new Coord3dDouble(600005, 5700002, 0)), true, false, new ArrayList<String>());
        assertNotNull(ground, "the point cloud gives the ground under the position");
        // The ground position names the cloud file as its resource.
        assertEquals(cloud.getAbsolutePath(), ground.getResource());
        assertEquals(48.0, ground.getPosition("32631").getCoordinate().getZ(), 1e-3);
        // Closes the project group that openProject opened.
        opened[0].closeGroup();
    }
}
