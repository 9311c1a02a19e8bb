/*
 * Drives the contour lines extension end to end and checks its parts one by one. The first test
 * builds a desktop from real viewport and browser parts plus dynamic proxies, opens the extension,
 * makes a project from a generated TIN, stores and rereads the contour step, triangulates, traces
 * lines, writes the legend, creates the contour dataset, then repeats the project setup for a
 * generated point cloud. The other two tests call Triangulator, ContourGenerator and
 * ContourLinesExtension.createContours directly on small hand-made point sets whose contours can
 * be worked out by hand. The helpers slope, application and proxy supply the input files and the
 * program the panel needs.
 */
package com.torvibex.app.ext.contour_lines;

import com.torvibex.app.ext.contour_lines.contour.ContourGenerator;
import com.torvibex.app.ext.contour_lines.control.ControlPanel;
import com.torvibex.app.ext.contour_lines.datatype.ContourLinesDataType;
import com.torvibex.app.ext.contour_lines.legend.ContourLegend;
import com.torvibex.app.ext.contour_lines.model.Triangulator;
import com.torvibex.app.framework.AppExtensionManager;
import com.torvibex.app.framework.Application;
import com.torvibex.app.framework.workspace.DefaultSideBarArea;
import com.torvibex.app.framework.workspace.Workspace;
import com.torvibex.orbit.core.coordinate.Coordinate;
import com.torvibex.orbit.core.coordinate.CoordinateModel;
import com.torvibex.orbit.core.geom.OPoint3D;
import com.torvibex.orbit.core.legend.Legend;
import com.torvibex.orbit.core.legend.LegendStore;
import com.torvibex.orbit.core.model.Model;
import com.torvibex.orbit.core.render.ViewDefinition;
import com.torvibex.orbit.core.spath.SPath;
import com.torvibex.orbit.system.client.I_OrbitClient;
import com.torvibex.orbit.system.client.I_DataSet;
import com.torvibex.orbit.core.dataset.DataSetDescription;
import com.torvibex.orbitx.pointcloud.format.opc.OPCFile;
import com.torvibex.orbitx.pointcloud.model.PointCloudProvider;
import com.torvibex.orbitx.pointcloud.util.StandardReaders;
import com.torvibex.orbit.system.client.OrbitClientFactory;
import com.torvibex.orbit.system.dataset.descriptor.contenttype.ContentType;
import com.torvibex.orbit.system.dataset.driver.ResourceDriverManager;
import com.torvibex.orbit.tool.tin.TIN;
import com.torvibex.orbitx.driver.ovf.OVFDriver;
import com.torvibex.orbitx.driver.ovf.OVFFile;
import com.torvibex.orbitx.interactive.fence.function.FenceFunctionGroup;
import com.torvibex.orbitx.uif.dataseteditor.DataSetEditor;
import com.torvibex.orbitx.uif.datasetlist.DataSetList;
import com.torvibex.orbitx.uif.selection.ObjectList;
import com.torvibex.orbitx.uif.selection.SelectionManager;
import com.torvibex.orbitx.uif.resourcebrowser.ResourceBrowser;
import com.torvibex.orbitx.uif.resourcebrowser.resource.ResourceList;
import com.torvibex.orbitx.uif.util.UIFDesktop;
import com.torvibex.orbitx.uif.util.progress.DefaultProgressMonitor;
import com.torvibex.orbitx.uif.viewer.ViewerComponent;
import com.torvibex.orbitx.uif.viewport.ViewportFunctionManager;
import com.torvibex.orbitx.uif.viewport.standard.StandardFunctionGroup;
import com.torvibex.orbitx.uif.viewport.standard.ViewportComponent;
import com.torvibex.tool.extension.ExtensionManager;
import com.torvibex.tool.preference.PreferenceManager;
import com.torvibex.tool.start.Start;

import java.awt.geom.AffineTransform;
import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.function.Function;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Contour lines as the side bar panel makes them: a TIN chosen opens a project beside it (with its
 * contour step in the project file), its vertices are triangulated and the lines traced at the
 * multiples of the step, one line object per height, with the legend of the extension. Needs a
 * display (the panel).
 */
class ContourLinesTest {

    /**
     * A fresh directory from JUnit: it is the system path given to Start and holds the TIN, the
     * projects, the grid and the point cloud.
     */
    @TempDir
    Path dir;

    @Test
    void contourLinesOfATinAndOfAPointCloudInAProject() throws Exception {
        // Start is initialized before the extension manager, with the temporary directory as
        // system path.
        Start.init(new String[] {"-systempath:" + dir});
        ExtensionManager.initialize();
        assertTrue(Arrays.asList(AppExtensionManager.getExtensionClassNames()).contains(ContourLinesExtension.class.getName()));
        // Lets the client open the .ovf files written below; the finally block removes the driver
        // again even when an assertion fails.
        ResourceDriverManager.addDriver(OVFDriver.class.getName());
        I_OrbitClient client = OrbitClientFactory.create();
        client.open();
        try {
            /* The extension opened on the desktop: its panel is on the side bar. */
            DefaultSideBarArea[] sidebar = new DefaultSideBarArea[1];
            // A one-element array because the Workspace proxy is made before the side bar area it
            // returns, and the area's constructor needs that workspace; the proxy reads sidebar[0]
            // only when called.
            AppExtensionManager manager = new AppExtensionManager(application(client, sidebar));
            manager.createExtension(ContourLinesExtension.class.getName(), null, "contour_lines", dir.resolve("ext").toString(),
                    null, 0, null, null);
            manager.openExtensions();
            // Opening the extension must have put items in at least one of the three side bar
            // sections.
            assertTrue(sidebar[0].hasItemsExtensions() || sidebar[0].hasItemsManage() || sidebar[0].hasItemsExtract());
            ContourLinesExtension extension = (ContourLinesExtension) manager.findExtension("contour_lines");
            // The panel is a private field of the extension, so it is read by reflection.
            java.lang.reflect.Field field = ContourLinesExtension.class.getDeclaredField("controlPanel");
            field.setAccessible(true);
            ControlPanel panel = (ControlPanel) field.get(extension);

            /* The TIN option is on the panel. */
            java.lang.reflect.Field tinBox = ControlPanel.class.getDeclaredField("calculateTinCheckBox");
            tinBox.setAccessible(true);
            // The TIN check box must lie inside the panel's component tree, not merely exist as a
            // field.
            assertTrue(javax.swing.SwingUtilities.isDescendingFrom((java.awt.Component) tinBox.get(panel), panel.getComponent()));

            /* A TIN sloping from 0 m (x = 0) to 2 m (x = 20) chosen: its project is made beside it. */
            String tin = slope(dir.resolve("slope.ovf").toString());
            panel.openProjectWithDataSet(client.openDataSet(tin));
            ContourLinesDataType project = panel.getDataType();
            assertNotNull(project);
            assertFalse(project.isPointCloudDataSetType());
            // The project goes beside the TIN in "slope.contour_lines/project_01", the project
            // file points back to the TIN, and a new project starts with a step of 1.0.
            assertEquals(dir.resolve("slope.contour_lines/project_01").toFile(), project.getProjectDirectory());
            assertEquals(tin, ContourLinesDataType.getSourceFile(project.getOCLFile()));
            assertEquals(1.0, project.getContourStepSize());

            /* The step is kept in the project file. */
            project.setContourStepSize(0.5);
            File projectFile = project.getOCLFile();
            // Closing clears the data type, so reopening from the project file proves the step 0.5
            // was written to it.
            panel.closeMenuAction();
            assertNull(panel.getDataType());
            panel.openProject(projectFile);
            project = panel.getDataType();
            assertEquals(0.5, project.getContourStepSize());

            /* The points: the TIN's vertices; the heights: the steps between its lowest and highest point. */
            assertNull(project.createPointList(0.5, project.calculateWithTin(), false, null));
            assertEquals(21 * 11, project.getPoint3DList().size());
            assertArrayEquals(new Double[] {0.5, 1.0, 1.5}, project.getCalculatedHeights());

            /* The lines: one per height, across the TIN where x = 10 * height. */
            Triangulator.Result triangles = Triangulator.get(null).triangulate(project.getPoint3DList(), true, null);
            ContourGenerator generator = new ContourGenerator(triangles);
            assertTrue(generator.calculateContours(project.getCalculatedHeights(), null));
            HashMap<Double, SPath[]> lines = new HashMap<>();
            for (Double height : project.getCalculatedHeights()) {
                lines.put(height, generator.getPathsFor(height, CoordinateModel.CM_3D));
            }
            // One object per height, so three objects for three heights.
            Model model = ControlPanel.generateContourModel(lines);
            assertEquals(3, model.getObjectCount());
            for (int i = 0; i < model.getObjectCount(); i++) {
                // The height is the first attribute of the object. Since the TIN height is x / 10,
                // every point of the 1.5 line must lie at z = 1.5 and x = 15.
                double height = Double.parseDouble(String.valueOf(model.getObject(i).getAttributeSetAt(0).getRawObject(0)));
                for (Coordinate c : model.getObject(i).getSpatialObject().listCoordinates()) {
                    assertEquals(height, c.getZ(), 1e-9);
                    assertEquals(10 * height, c.getX(), 1e-9);
                }
            }

            /* The legend: the extension's template beside the lines, on the height. */
            assertNull(ContourLegend.create(project, extension.getOlgFile(), "Height"));
            File template = extension.getOlgFile();
            template.getParentFile().mkdirs();
            // The template's name holds the placeholder; create copies it beside the dataset and
            // replaces the placeholder, giving "Contours Height", in "contour_lines.olg" of the
            // project directory.
            LegendStore.writeLegend(template.getPath(), "Contour lines", new Legend("Contours [Attribute.Name]", false, new com.torvibex.orbit.core.legend.LegendSetup[0]), false);
            assertEquals("Contours Height", ContourLegend.create(project, template, "Height").getName());
            assertTrue(new File(project.getProjectDirectory(), "contour_lines.olg").isFile());

            /* The contours made: their data set opens from the workspace list of the resource browser. */
            java.lang.reflect.Method create = ControlPanel.class.getDeclaredMethod("createContours", ContourLinesDataType.class,
                    boolean.class, File.class, DefaultProgressMonitor.class);
            create.setAccessible(true);
            // The method is private and static, hence reflection and a null receiver; null means
            // success. The client then finds its output dataset with one object per height, three
            // in all.
            assertNull(create.invoke(null, project, true, template, new DefaultProgressMonitor()));
            I_DataSet contours = client.findDataSet(project.getOutputOVFLocation());
            assertNotNull(contours);
            assertEquals(3, contours.getObjectCount());

            /* A point cloud: its points as they are, or the heights of a TIN made of it. */
            File grid = dir.resolve("cloud.testgrid").toFile();
            // A text grid of 20 by 10 points at 0.5 spacing, 200 points, converted to a point
            // cloud file through the standard readers.
            java.nio.file.Files.write(grid.toPath(), "origin.x=500\norigin.y=800\ncount.x=20\ncount.y=10\nspacing=0.5\n".getBytes("UTF-8"));
            String opc = dir.resolve("cloud.opc").toString();
            PointCloudProvider source = StandardReaders.getProvider(grid.getPath(), null);
            assertNull(OPCFile.writeFile(opc, "28992", source, new java.util.Properties(), null));
            source.close();
            DataSetDescription description = new DataSetDescription(opc);
            description.setDataType("PointCloud");
            description.setCRS("28992");
            // The data set only needs a name and a description for the panel to make a project;
            // every other method answers null or false.
            panel.openProjectWithDataSet(proxy(I_DataSet.class, name -> name.equals("getDataSetName") ? opc
                    : name.equals("getDataSetDescription") ? description : null));
            project = panel.getDataType();
            assertTrue(project.isPointCloudDataSet());
            // A new point cloud project starts at filter level 0.
            assertEquals(0, project.getFilterLevel());
            // Without a TIN the 200 grid points are taken as they are; with one, the points come
            // from a TIN saved as "tin.ovf" in the project directory, whose count is only checked
            // to be positive.
            assertNull(project.createPointList(1.0, false, false, null));
            assertEquals(200, project.getPoint3DList().size());
            assertNull(project.createPointList(1.0, true, false, null));
            assertTrue(project.getPoint3DList().size() > 0);
            assertTrue(new File(project.getProjectDirectory(), "tin.ovf").isFile());
            manager.closeExtensions();
        } finally {
            // Runs even when an assertion fails, so no open client or added driver carries over to
            // the next test.
            client.close();
            ResourceDriverManager.removeDriver(OVFDriver.class.getName());
        }
    }

    @Test
    void contoursOfPointsAtOneHeight() {
        /* A cone: its top at 2 m, its foot 0 m at 4 m around. */
        ArrayList<OPoint3D> points = new ArrayList<>();
        // The apex at height 2 in the centre, then 16 rim points at height 0 on a circle of radius
        // 4, every 22.5 degrees.
        points.add(new OPoint3D(0, 0, 2, false));
        for (int i = 0; i < 16; i++) {
            double a = i * Math.PI / 8;
            points.add(new OPoint3D(4 * Math.cos(a), 4 * Math.sin(a), 0, false));
        }
        // The line at 1.0 crosses each of the 16 apex-to-rim edges halfway, at radius 2, so it is
        // one closed ring of 16 points.
        Model model = ContourLinesExtension.createContours(points, 1.0);
        assertEquals(1, model.getObjectCount());
        SPath ring = model.getObject(0).getSpatialObject().getPath();
        assertEquals(1, ring.getPartCount());
        assertTrue(ring.getPart(0).isClosed());
        assertEquals(16, ring.getPart(0).getCoordinateCount());
        for (int i = 0; i < ring.getPart(0).getCoordinateCount(); i++) {
            Coordinate c = ring.getPart(0).getCoordinate(i);
            assertEquals(1.0, c.getZ(), 1e-9);
            // The expected radius 2 cos(pi/16), about 1.96, and the tolerance together accept any
            // distance from about 1.96 to 2.01, covering both a crossing on an edge (radius 2) and
            // the middle of a chord between two crossings.
            assertEquals(2.0 * Math.cos(Math.PI / 16), Math.hypot(c.getX(), c.getY()), 0.01 + 2.0 * (1 - Math.cos(Math.PI / 16)));
        }
        // No points give no model at all, not an empty one.
        assertNull(ContourLinesExtension.createContours(new ArrayList<>(), 1.0));
    }

    @Test
    void triangulationAndTracingRules() {
        /* Points at one position: their mean height, or the first. */
        List<OPoint3D> square = new ArrayList<>(List.of(new OPoint3D(0, 0, 0, false), new OPoint3D(2, 0, 0, false),
                new OPoint3D(2, 2, 0, false), new OPoint3D(0, 2, 0, false), new OPoint3D(1, 1, 2, false), new OPoint3D(1, 1, 4, false)));
        // Four corners at 0 and two points at (1, 1) with heights 2 and 4: merged, the centre is
        // their mean 3; unmerged, the first, 2. The five positions give four triangles around the
        // centre.
        assertEquals(3.0, centre(Triangulator.get(null).triangulate(square, true, null)));
        assertEquals(2.0, centre(Triangulator.get(null).triangulate(square, false, null)));
        assertEquals(4, Triangulator.get(null).triangulate(square, true, null).getTriangleCount());
        /* Too few positions, or all on one line: no triangles. */
        assertNull(Triangulator.get(null).triangulate(square.subList(0, 2), true, null));
        assertNull(Triangulator.get(null).triangulate(List.of(new OPoint3D(0, 0, 0, false), new OPoint3D(1, 1, 0, false),
                new OPoint3D(2, 2, 0, false)), true, null));

        /* Around the peak the line closes; on a slope it stays open; nothing without heights. */
        ContourGenerator peak = new ContourGenerator(Triangulator.get(null).triangulate(square, true, null));
        // With corners at 0 and the centre at 3, the line at 1.0 crosses all four centre edges and
        // closes around the peak; 7.0 is above every vertex, so it gives no path, and an empty
        // height list makes calculateContours return false.
        assertTrue(peak.calculateContours(new Double[] {1.0}, null));
        assertTrue(peak.getPathsFor(1.0, CoordinateModel.CM_3D)[0].getPart(0).isClosed());
        assertEquals(0, peak.getPathsFor(7.0, CoordinateModel.CM_3D).length);
        assertFalse(peak.calculateContours(new Double[0], null));
        // Height equals x here, so the line at 1.0 runs along x = 1 from y = 0 to y = 2: open, its
        // two ends 2 apart in y.
        List<OPoint3D> slope = List.of(new OPoint3D(0, 0, 0, false), new OPoint3D(2, 0, 2, false), new OPoint3D(2, 2, 2, false),
                new OPoint3D(0, 2, 0, false));
        ContourGenerator generator = new ContourGenerator(Triangulator.get(null).triangulate(slope, true, null));
        assertTrue(generator.calculateContours(new Double[] {1.0}, null));
        SPath[] line = generator.getPathsFor(1.0, CoordinateModel.CM_2D);
        assertEquals(1, line.length);
        assertFalse(line[0].getPart(0).isClosed());
        assertEquals(2.0, Math.abs(line[0].getPart(0).getCoordinate(0).getY() - line[0].getPart(0).getCoordinate(line[0].getPart(0).getCoordinateCount() - 1).getY()), 1e-9);

        /* Point clouds and TINs make projects; other datasets do not. */
        assertTrue(ContourLinesDataType.correctDataSetType("PointCloud"));
        assertTrue(ContourLinesDataType.correctDataSetType("TIN"));
        assertFalse(ContourLinesDataType.correctDataSetType("Raster"));
        assertFalse(ContourLinesDataType.correctDataSetType(null));
    }

    /* The height of the vertex at (1, 1). */
    private static double centre(Triangulator.Result result) {
        // Exact comparison works because the triangulator keeps the x and y of the first point at
        // each position unchanged.
        for (OPoint3D p : result.getVertices()) {
            if (p.getX() == 1 && p.getY() == 1) {
                return p.getZ();
            }
        }
        // A missing centre fails the test instead of returning a height.
        throw new AssertionError("no centre");
    }

    /** A TIN of 1 m cells, 20 m by 10 m, its height x / 10. */
    private static String slope(String file) throws Exception {
        // One sample per grid node, row by row (index y * 21 + x), over 20 m by 10 m of 1 m cells.
        double[] samples = new double[21 * 11];
        for (int y = 0; y < 11; y++) {
            for (int x = 0; x < 21; x++) {
                samples[y * 21 + x] = x / 10.0;
            }
        }
        Model model = Model.create(TIN.createModelDefinition());
        // The transform maps column x to x and row y to 10 - y, so row 0 is the northern edge at y
        // = 10.
        TIN.addTrianglesFromRaster(model, samples, 21, 11, TIN.INVALID_HEIGHT, new AffineTransform(1, 0, 0, -1, 0, 10));
        OVFFile.writeFile(file, 1, false, false, false, new Model[] {model});
        // Marks the file as a TIN so the panel accepts it as a project source.
        ContentType.setResourceDataType(file, "TIN");
        return file;
    }

    /** The program: a desktop with a map, the fence drawing, and a side bar. */
    private Application application(I_OrbitClient client, DefaultSideBarArea[] sidebar) throws Exception {
        // Builds the real desktop parts the panel uses: preferences, dataset list, a resource
        // browser with the workspace list, a 2D map with standard and fence functions, an editor
        // and selection; the 3D viewer is a proxy that answers nothing.
        UIFDesktop desktop = new UIFDesktop();
        desktop.setPreferenceManager(new PreferenceManager());
        desktop.setDataSetList(new DataSetList(client, false));
        ResourceBrowser browser = new ResourceBrowser(client, desktop.getDataSetList(), null);
        browser.getBrowser().addWorkspaceTopic(new ResourceList());
        desktop.setResourceBrowser(browser);
        ViewDefinition view = new ViewDefinition(200, 100, 0, ViewDefinition.DEFAULT_RESOLUTION);
        view.setBoxSystemArea(0, 0, 200, 100, 0.0);
        ViewportComponent map = new ViewportComponent(client.openViewport("map", view), false, false);
        ViewportFunctionManager mapFunctions = new ViewportFunctionManager(map);
        new StandardFunctionGroup(mapFunctions, null);
        desktop.setViewportComponent2D(map);
        desktop.setViewportFunctionManager2D(mapFunctions);
        desktop.setViewerComponent3D(proxy(ViewerComponent.class, name -> null));
        DataSetEditor editor = new DataSetEditor(mapFunctions, client, ObjectList.forView("selection", map, null, null));
        desktop.setDataSetEditor(editor);
        mapFunctions.add(new FenceFunctionGroup(editor, 0));
        desktop.setSelectionManager(new SelectionManager(desktop));
        Workspace workspace = proxy(Workspace.class, name -> name.equals("getSidebarArea") ? sidebar[0] : null);
        sidebar[0] = new DefaultSideBarArea(workspace);
        // The application answers only the workspace, desktop and client; any other call gets null
        // or false.
        return proxy(Application.class, name -> name.equals("getWorkspace") ? workspace
                : name.equals("getDesktop") ? desktop : name.equals("getOrbitClient") ? client : null);
    }

    @SuppressWarnings("unchecked")
    private static <T> T proxy(Class<T> type, Function<String, Object> answer) {
        // Calls are answered by method name only, whatever the arguments.
        return (T) Proxy.newProxyInstance(ContourLinesTest.class.getClassLoader(), new Class<?>[] {type}, (p, method, args) -> {
            Object value = answer.apply(method.getName());
            // A null answer for a boolean method becomes false, since a proxy handler that returns
            // null for a primitive return type makes the call throw a NullPointerException.
            return value != null ? value : method.getReturnType() == boolean.class ? Boolean.FALSE : null;
        });
    }
}
