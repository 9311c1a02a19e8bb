/*
 * Runs the slopes extension end to end on files the test writes itself: a synthetic road point
 * cloud, a ramp rectangle and a centre-line segment, each tagged with the CRS code 28992. The main
 * test goes through the steps in order: discovering the extension, opening it on the side bar of a
 * proxied application, choosing the cloud (which creates a project), importing rectangles, then
 * analysing along, across, and with segments. Each step works on the project state left by the one
 * before. The road, pointCloud, ramps, segment and write helpers and the application, field and
 * proxy helpers are shared with SlopesRulesTest. ListProvider hands a list of points to the OPC
 * writer.
 */
package com.torvibex.app.ext.slopes;

import com.torvibex.app.ext.slopes.analyze.AnalyzeCalculateSlopes;
import com.torvibex.app.ext.slopes.control.ControlPanel;
import com.torvibex.app.ext.slopes.datatype.SlopesDataType;
import com.torvibex.app.ext.slopes.manager.SlopesManager;
import com.torvibex.app.framework.AppExtensionManager;
import com.torvibex.app.framework.Application;
import com.torvibex.app.framework.workspace.DefaultSideBarArea;
import com.torvibex.app.framework.workspace.Workspace;
import com.torvibex.orbit.core.coordinate.CoordinateModel;
import com.torvibex.orbit.core.dataset.DataSetDescription;
import com.torvibex.orbit.core.dataset.DataSetPermissions;
import com.torvibex.orbit.core.dataset.MemoryDataSet;
import com.torvibex.orbit.core.model.Model;
import com.torvibex.orbit.core.model.definition.AttributeDefinition;
import com.torvibex.orbit.core.model.definition.AttributeSetDefinition;
import com.torvibex.orbit.core.model.definition.ModelDefinition;
import com.torvibex.orbit.core.object.SpatialInformationObject;
import com.torvibex.orbit.core.object.attribute.AttributeSet;
import com.torvibex.orbit.core.object.spatial.SpatialArea;
import com.torvibex.orbit.core.object.spatial.SpatialLine;
import com.torvibex.orbit.core.spath.SPart;
import com.torvibex.orbit.core.spath.SPath;
import com.torvibex.orbit.system.client.I_DataSet;
import com.torvibex.orbit.system.client.I_OrbitClient;
import com.torvibex.orbit.system.client.OrbitClientFactory;
import com.torvibex.orbit.system.dataset.descriptor.coordinate.DataSetCRS;
import com.torvibex.orbit.system.dataset.driver.ResourceDriverManager;
import com.torvibex.orbitx.driver.ovf.OVFDriver;
import com.torvibex.orbitx.pointcloud.format.opc.OPCFile;
import com.torvibex.orbitx.pointcloud.model.AttributeValue;
import com.torvibex.orbitx.pointcloud.model.CloudPoint;
import com.torvibex.orbitx.pointcloud.model.PointAttribute;
import com.torvibex.orbitx.pointcloud.model.PointCloudProvider;
import com.torvibex.orbitx.pointcloud.model.PointCloudReader;
import com.torvibex.orbitx.pointcloud.model.StandardAttributes;
import com.torvibex.orbitx.pointcloud.orbit.PointCloudDataSet;
import com.torvibex.orbitx.uif.datasetlist.DataSetList;
import com.torvibex.orbitx.uif.task.manager.TaskManager;
import com.torvibex.orbitx.uif.util.UIFDesktop;
import com.torvibex.tool.extension.ExtensionManager;
import com.torvibex.tool.preference.PreferenceManager;
import com.torvibex.tool.progress.ProgressMonitor;
import com.torvibex.tool.start.Start;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Slopes of ramps measured in a point cloud, as the side bar panel of the program runs it: the
 * point cloud chosen opens a project beside it, the ramps' rectangles are imported, and the
 * analysis cuts them into slices along them (and across, when asked) and measures each slice's
 * slope from the points under it. The cloud the test makes is a road rising 5 % towards the east.
 * Needs a display (the panel).
 */
class SlopesTest {

    /** A metric CRS (Dutch national grid). */
    static final String CRS = "28992";

    @TempDir
    Path dir;

    @Test
    void measuresTheSlopesOfRampsInAPointCloud() throws Exception {
        // Points the system path at the temporary directory before the extension and the project
        // are created.
        Start.init(new String[] {"-systempath:" + dir});
        ExtensionManager.initialize();
        // ExtensionManager.initialize runs ExtensionRegistration.register, which must have added
        // SlopesExtension's class name.
        assertTrue(Arrays.asList(AppExtensionManager.getExtensionClassNames()).contains(SlopesExtension.class.getName()));
        ResourceDriverManager.addDriver(OVFDriver.class.getName());
        I_OrbitClient client = OrbitClientFactory.create();
        client.open();
        try {
            /* The extension opens its panel on the side bar of the desktop. */
            DefaultSideBarArea[] sidebar = new DefaultSideBarArea[1];
            AppExtensionManager manager = new AppExtensionManager(application(client, sidebar));
            manager.createExtension(SlopesExtension.class.getName(), null, "slopes", dir.resolve("ext").toString(), null, 0, null, null);
            manager.openExtensions();
            // Only checks that some side-bar group received items, not which one.
            assertTrue(sidebar[0].hasItemsExtensions() || sidebar[0].hasItemsManage() || sidebar[0].hasItemsExtract());
            // The panel is read from the extension's private controlPanel field.
            ControlPanel panel = (ControlPanel) field(manager.findExtension("slopes"), "controlPanel");

            /* The point cloud chosen: a project beside it with the default options. */
            I_DataSet cloud = pointCloud(client, road());
            panel.setPointCloudDataSet(cloud);
            SlopesDataType project = panel.getDataType();
            // The project directory, road.slopes/project_01, is created beside road.opc in the
            // temporary directory.
            assertEquals(dir.resolve("road.slopes/project_01").toFile(), project.getProjectDirectory());
            assertTrue(project.getOSPFile().isFile());
            // A fresh project's default slice length is 1.0 m.
            assertEquals(1.0, project.getSliceLength());

            /* The ramp's rectangle imported; slices of 1 m along it, each rising 5 %. */
            project.importRectangles(client.openDataSet(ramps()));
            // The count comes back as a string.
            assertEquals("1", project.getNumberOfRectangles());
            assertTrue(AnalyzeCalculateSlopes.analyze(project, new ProgressMonitor()));
            List<SpatialInformationObject> slopes = objects(project.getCalculateSlopesFile());
            // The rectangle is 4 m long, from x 100 to 104, so 1 m slices give 4 results.
            assertEquals(4, slopes.size());
            for (SpatialInformationObject slope : slopes) {
                // Each slice rises 0.05 m per 1 m, which is 5 %, checked within 0.2 percentage
                // points.
                assertEquals(5.0, slope(slope, project.getCalculateSlopesFile()), 0.2);
            }

            /* Across too: each slice and its crossing slice, flat across the road. */
            project.setCreateCross(true);
            assertTrue(AnalyzeCalculateSlopes.analyze(project, new ProgressMonitor()));
            slopes = objects(project.getCalculateSlopesFile());
            // Across as well gives 8 results: the 4 slices along the road plus one crossing slice
            // for each.
            assertEquals(8, slopes.size());
            assertEquals(5.0, slope(slopes.get(0), project.getCalculateSlopesFile()), 0.2);
            // Index 0 is a slice along the road and index 1 its crossing slice. The crossing slope
            // is 0 % because the road's z does not change with y.
            assertEquals(0.0, slope(slopes.get(1), project.getCalculateSlopesFile()), 0.2);

            /* Segments imported instead (the rectangles go): measured as they are, without crosses. */
            project.setCreateCross(false);
            project.importSegments(client.openDataSet(segment()));
            // Importing segments removes the rectangles from the project.
            assertFalse(project.hasSourceRectangles());
            assertTrue(AnalyzeCalculateSlopes.analyze(project, new ProgressMonitor()));
            slopes = objects(project.getCalculateSlopesFile());
            // The one 3 m segment is measured as a whole, which gives a single result.
            assertEquals(1, slopes.size());
            assertEquals(5.0, slope(slopes.get(0), project.getCalculateSlopesFile()), 0.2);

            /* The options were saved in the project file, where the tools read them. */
            assertEquals("1.0", SlopesDataType.getCreateParallelSegmentsProperties(project.getProjectFile()).getProperty("sliceLength"));
            assertEquals("25", SlopesDataType.getCalculateSlopesProperties(project.getProjectFile()).getProperty("minimumPoints"));
            manager.closeExtensions();
        } finally {
            client.close();
            ResourceDriverManager.removeDriver(OVFDriver.class.getName());
        }
    }

    /**
     * Both models in the written file share one definition except for the id (1 and 2) and hold
     * the same object. The import must keep them as two models rather than merge them.
     */
    @Test
    void segmentsOfTwoModelsAreImportedAsTwoModels() throws Exception {
        ResourceDriverManager.addDriver(OVFDriver.class.getName());
        I_OrbitClient client = OrbitClientFactory.create();
        client.open();
        SlopesManager slopes = new SlopesManager();
        try {
            Model first = MemoryDataSet.loadFile(segment()).getModels()[0];
            // Copying the definition before changing its id leaves the first model's definition as
            // it was.
            ModelDefinition definition = first.getDefinition().copy();
            definition.setId(2);
            Model second = Model.create(definition);
            second.addObject(first.getObject(0).copy(true), true);
            slopes.importSegmentsFile(dir.toFile(), client.openDataSet(write("two.ovf", first, second)));

            /* Each keeps a model id of its own in the imported file. */
            I_DataSet imported = client.openDataSet(SlopesManager.getSegmentsFile(dir.toFile()).getAbsolutePath());
            // Each model id finds exactly one object in the imported segments file.
            assertEquals(1, imported.getModel(1L).getObjectCount());
            assertEquals(1, imported.getModel(2L).getObjectCount());
        } finally {
            // The SlopesManager is closed before the client, whether or not the asserts passed.
            slopes.close();
            client.close();
            ResourceDriverManager.removeDriver(OVFDriver.class.getName());
        }
    }

    /** The points of a road 4 m long and 1 m wide, rising 5 % towards the east. */
    static List<double[]> road() {
        // A 2 cm grid with x from 100 to 104 and y from 199.5 to 200.5 gives 201 × 51 = 10251
        // points. z is 10 at x = 100 and 10.2 at x = 104.
        List<double[]> road = new ArrayList<>();
        for (int ix = 0; ix <= 200; ix++) {
            for (int iy = -25; iy <= 25; iy++) {
                double x = 100 + ix * 0.02;
                road.add(new double[] {x, 200 + iy * 0.02, 10 + 0.05 * (x - 100)});
            }
        }
        return road;
    }

    /** Writes the points as an OPC point cloud and opens it as the program opens point clouds. */
    I_DataSet pointCloud(I_OrbitClient client, List<double[]> points) throws Exception {
        String file = dir.resolve("road.opc").toString();
        // writeFile returns an error object, and null means the cloud was written.
        Object error = OPCFile.writeFile(file, CRS, new ListProvider(points), new Properties(), null);
        assertNull(error);
        // The CRS is set both on the file and on the dataset description before the cloud is added
        // to the client.
        DataSetCRS.setResourceCRS(file, CRS);
        PointCloudDataSet cloud = new PointCloudDataSet(file);
        cloud.getDataSetDescription().setCRS(CRS);
        // Registers the cloud with the client's local server and returns the client's handle to
        // it.
        return client.addDataSet(client.getLocalDataSetServer(), cloud);
    }

    /** Writes the rectangle of a ramp on the road, 4 m along x and 0.8 m across. */
    String ramps() throws Exception {
        AttributeSetDefinition set = new AttributeSetDefinition(1, "Attributes");
        set.add(new AttributeDefinition("id", null, 8, null));
        ModelDefinition definition = new ModelDefinition(1, "Ramps", CoordinateModel.CM_3D, 2, ModelDefinition.AREA);
        definition.addAttributeSet(set);
        Model model = Model.create(definition);
        SPart part = new SPart(CoordinateModel.CM_3D);
        // The corners' z values, 10.0 at x = 100 and 10.2 at x = 104, follow the road's rise. At y
        // 199.6 to 200.4 the ramp lies 0.1 m inside each edge of the road.
        part.moveTo(CoordinateModel.CM_3D.createXYZ(100, 199.6, 10.0));
        part.lineTo(CoordinateModel.CM_3D.createXYZ(104, 199.6, 10.2));
        part.lineTo(CoordinateModel.CM_3D.createXYZ(104, 200.4, 10.2));
        part.lineTo(CoordinateModel.CM_3D.createXYZ(100, 200.4, 10.0));
        part.close();
        model.addObject(new SpatialInformationObject(1, new SpatialArea(SPath.fromPart(part)),
                new AttributeSet[] {new AttributeSet(1, 1, new Object[] {"R1"})}), true);
        return write("ramps.ovf", model);
    }

    /** Writes a segment along the middle of the road, 3 m long. */
    String segment() throws Exception {
        AttributeSetDefinition set = new AttributeSetDefinition(1, "Attributes");
        set.add(new AttributeDefinition("id", null, 8, null));
        ModelDefinition definition = new ModelDefinition(1, "Segments", CoordinateModel.CM_3D, 2, ModelDefinition.LINE);
        definition.addAttributeSet(set);
        Model model = Model.create(definition);
        SPart part = new SPart(CoordinateModel.CM_3D);
        // The ends sit on the road: 10 + 0.05 × 0.5 = 10.025 and 10 + 0.05 × 3.5 = 10.175.
        part.moveTo(CoordinateModel.CM_3D.createXYZ(100.5, 200, 10.025));
        part.lineTo(CoordinateModel.CM_3D.createXYZ(103.5, 200, 10.175));
        model.addObject(new SpatialInformationObject(1, new SpatialLine(SPath.fromPart(part)),
                new AttributeSet[] {new AttributeSet(1, 1, new Object[] {"S1"})}), true);
        return write("segments.ovf", model);
    }

    /** Writes models as a vector file in the CRS of the tests. */
    String write(String name, Model... models) throws Exception {
        String file = dir.resolve(name).toString();
        // A read-only in-memory dataset holding the models; its description gets the test CRS
        // before it is written.
        MemoryDataSet dataSet = new MemoryDataSet(new DataSetDescription(name), DataSetPermissions.NO_EDITING, models, null);
        dataSet.getDataSetDescription().setCRS(CRS);
        OrbitClientFactory.writeDataSet(file, dataSet);
        // The CRS is also recorded for the written file itself, as pointCloud does for the cloud.
        DataSetCRS.setResourceCRS(file, CRS);
        return file;
    }

    static List<SpatialInformationObject> objects(File file) throws Exception {
        // Reads only the first model of the file, which is where the analysis output is checked.
        return MemoryDataSet.loadFile(file.getPath()).getModels()[0].listObjects();
    }

    static double slope(SpatialInformationObject object, File file) throws Exception {
        ModelDefinition definition = MemoryDataSet.loadFile(file.getPath()).getModels()[0].getDefinition();
        // Concatenating with "" lets a stored number or string both parse. A missing attribute
        // becomes "null", and parsing that throws NumberFormatException.
        return Double.parseDouble("" + object.getAttribute(definition, "Attributes", "slope"));
    }

    /** The program's application with a desktop and a side bar. */
    static Application application(I_OrbitClient client, DefaultSideBarArea[] sidebar) throws Exception {
        UIFDesktop desktop = new UIFDesktop();
        desktop.setPreferenceManager(new PreferenceManager());
        desktop.setTaskManager(new TaskManager());
        desktop.setDataSetList(new DataSetList(client, false));
        // The workspace proxy reads sidebar[0] only when it is called. This lets it return the
        // side bar built on the next line, even though the side bar needs the workspace first.
        Workspace workspace = proxy(Workspace.class, name -> name.equals("getSidebarArea") ? sidebar[0] : null);
        sidebar[0] = new DefaultSideBarArea(workspace);
        // Each other Application method falls back to the defaults in proxy.
        return proxy(Application.class, name -> name.equals("getWorkspace") ? workspace
                : name.equals("getDesktop") ? desktop : name.equals("getOrbitClient") ? client : null);
    }

    static Object field(Object owner, String name) throws Exception {
        // getDeclaredField only finds fields declared by the object's own class, not by its
        // superclasses.
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    @SuppressWarnings("unchecked")
    static <T> T proxy(Class<T> type, java.util.function.Function<String, Object> answer) {
        // Answers go by method name only, so overloads share one answer. With no answer, boolean
        // gets false and array types get an empty array. Any other primitive return type gets
        // null, which throws when unboxed, so such methods must not be reached.
        return (T) Proxy.newProxyInstance(SlopesTest.class.getClassLoader(), new Class<?>[] {type}, (p, method, args) -> {
            Object value = answer.apply(method.getName());
            Class<?> result = method.getReturnType();
            return value != null ? value : result == boolean.class ? Boolean.FALSE
                    : result.isArray() ? java.lang.reflect.Array.newInstance(result.getComponentType(), 0) : null;
        });
    }

    /* A provider of given points (x, y, z), gray. */
    private static final class ListProvider implements PointCloudProvider {
        /**
         * Colour is the only attribute beyond x, y and z.
         */
        private static final PointAttribute[] ATTRIBUTES = {StandardAttributes.COLOR};
        private final List<double[]> points;
        /**
         * The index of the next point to hand out; rewind sets it back to 0.
         */
        private int next;

        ListProvider(List<double[]> points) {
            this.points = points;
        }

        public void close() {
        }

        public void rewind() {
            next = 0;
        }

        public PointCloudReader hasReader() {
            return null;
        }

        public PointAttribute[] getPointAttributes() {
            return ATTRIBUTES;
        }

        public boolean hasPointData(String name) {
            return PointAttribute.hasAttributeName(ATTRIBUTES, name);
        }

        public long getPointCountEstimate() {
            return points.size();
        }

        /**
         * Returns null once every point has been handed out.
         */
        public CloudPoint nextPoint() {
            if (next >= points.size()) return null;
            double[] p = points.get(next);
            // Each point carries its list index and the gray colour 0x808080; next moves on only
            // after the index is set.
            CloudPoint point = CloudPoint.create(next, p[0], p[1], p[2], 0x808080, 0);
            point.setIndex(next++);
            point.setAttributes(ATTRIBUTES, new AttributeValue[] {AttributeValue.createColor(0x808080)});
            return point;
        }

        public long skipPoints(long skip) {
            // The skip is clamped to the points left. For example, with 10251 points and next at
            // 10250, skipping 5 skips 1.
            long skipped = Math.min(skip, points.size() - next);
            next += (int) skipped;
            return skipped;
        }
    }
}
