package com.torvibex.app.ext.feature_detection;

import com.torvibex.orbit.core.coordinate.CoordinateModel;
import com.torvibex.orbit.core.dataset.DataSetDescription;
import com.torvibex.orbit.core.dataset.DataSetPermissions;
import com.torvibex.orbit.core.dataset.MemoryDataSet;
import com.torvibex.orbit.core.model.Model;
import com.torvibex.orbit.core.model.definition.AttributeSetDefinition;
import com.torvibex.orbit.core.model.definition.ModelDefinition;
import com.torvibex.orbit.core.object.SpatialInformationObject;
import com.torvibex.orbit.core.object.attribute.AttributeSet;
import com.torvibex.orbit.core.object.spatial.SpatialBounds;
import com.torvibex.orbit.core.object.spatial.SpatialObject;
import com.torvibex.orbit.system.client.I_DataSet;
import com.torvibex.orbit.system.client.OrbitClientFactory;
import com.torvibex.orbit.system.dataset.descriptor.coordinate.DataSetCRS;
import com.torvibex.orbit.system.dataset.driver.ResourceDriverManager;
import com.torvibex.orbitx.driver.ovf.OVFDriver;
import com.torvibex.orbitx.pointcloud.format.opc.OPCFile;
import com.torvibex.orbitx.pointcloud.formula.AttributeFormula;
import com.torvibex.orbitx.pointcloud.model.AttributeValue;
import com.torvibex.orbitx.pointcloud.model.BlockIndex;
import com.torvibex.orbitx.pointcloud.model.CloudPoint;
import com.torvibex.orbitx.pointcloud.model.PointAttribute;
import com.torvibex.orbitx.pointcloud.model.PointCloudProvider;
import com.torvibex.orbitx.pointcloud.model.PointCloudReader;
import com.torvibex.orbitx.pointcloud.model.PointCloudReaderMR;
import com.torvibex.orbitx.pointcloud.model.ReadRequest;
import com.torvibex.orbitx.pointcloud.model.StandardAttributes;
import com.torvibex.orbitx.pointcloud.model.TileIndex;
import com.torvibex.orbitx.pointcloud.util.StandardProvider;
import com.torvibex.orbitx.pointcloud.util.StandardReaders;

import java.io.File;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.function.Predicate;

/**
 * Data the detector tests make: point clouds of shapes placed in a metric CRS, selections of them,
 * vector files, and a point cloud opened as the program hands data sets to detectors.
 */
public final class TestClouds {

    /** A metric CRS (Dutch national grid); the shapes lie around its origin below. */
    public static final String CRS = "28992";
    public static final double X0 = 155000;
    public static final double Y0 = 463000;

    private TestClouds() {
    }

    /** Registers the OVF driver, as the program does when it starts. */
    public static void registerDrivers() {
        ResourceDriverManager.addDriver(OVFDriver.class.getName());
    }

    /** Points {x, y, z[, class]} relative to the origin. */
    public static final class Points {
        public final List<double[]> list = new ArrayList<double[]>();

        /** A horizontal grid from (x0, y0) to (x1, y1), at a height, of a class. */
        public Points grid(double x0, double y0, double x1, double y1, double step, double z, int cls) {
            for (double x = x0; x <= x1 + 1e-9; x += step)
                for (double y = y0; y <= y1 + 1e-9; y += step)
                    list.add(new double[] { x, y, z, cls });
            return this;
        }

        /** A vertical cylinder (a pole, a trunk) of a radius, from z0 to z1. */
        public Points cylinder(double x, double y, double r, double z0, double z1, double step, int cls) {
            /* Points 1.5 cm apart around, as a close scan gives them. */
            int around = Math.max(16, (int) Math.ceil(2 * Math.PI * r / 0.015));
            for (double z = z0; z <= z1 + 1e-9; z += step)
                for (int a = 0; a < around; a++)
                    list.add(new double[] { x + r * Math.cos(2 * Math.PI * a / around), y + r * Math.sin(2 * Math.PI * a / around), z, cls });
            return this;
        }

        /** Points of a surface z = f(x, y) over a rectangle. */
        public Points surface(double x0, double y0, double x1, double y1, double step, java.util.function.DoubleBinaryOperator z, int cls) {
            for (double x = x0; x <= x1 + 1e-9; x += step)
                for (double y = y0; y <= y1 + 1e-9; y += step)
                    list.add(new double[] { x, y, z.applyAsDouble(x, y), cls });
            return this;
        }

        /** One point. */
        public Points add(double x, double y, double z, int cls) {
            list.add(new double[] { x, y, z, cls });
            return this;
        }
    }

    /* A provider of given points, with intensity and classification. */
    private static final class ListProvider implements PointCloudProvider {
        private static final PointAttribute[] ATTRIBUTES = { StandardAttributes.INTENSITY, StandardAttributes.CLASSIFICATION };
        private final List<double[]> points;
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

        public CloudPoint nextPoint() {
            if (next >= points.size())
                return null;
            double[] p = points.get(next);
            CloudPoint point = CloudPoint.create(0, X0 + p[0], Y0 + p[1], p[2], 0, 100);
            point.setIndex(next++);
            AttributeValue intensity = new AttributeValue();
            intensity.setInt2(100);
            AttributeValue classification = new AttributeValue();
            classification.setInt1(p.length > 3 ? (int) p[3] : 0);
            point.setAttributes(ATTRIBUTES, new AttributeValue[] { intensity, classification });
            return point;
        }

        public long skipPoints(long skip) {
            long skipped = Math.min(skip, points.size() - next);
            next += (int) skipped;
            return skipped;
        }
    }

    /** Writes points as an OPC point cloud in {@link #CRS}. */
    public static String writeOpc(File file, Points points) throws Exception {
        file.getParentFile().mkdirs();
        Object error = OPCFile.writeFile(file.getPath(), CRS, new ListProvider(points.list), new Properties(), null);
        if (error != null)
            throw new RuntimeException("OPC not written: " + error);
        DataSetCRS.setResourceCRS(file.getPath(), CRS);
        return file.getPath();
    }

    /** Writes the selection (.ops) of the points of a point cloud that a test passes. */
    public static String writeSelection(String opc, File ops, Predicate<CloudPoint> test) throws Exception {
        AttributeFormula formula = new AttributeFormula() {
            public PointAttribute getFormulaAttribute() {
                return new PointAttribute("Selection", "", 1, FALSE);
            }

            public AttributeValue getDefaultAttributeValue() {
                return FALSE;
            }

            public void prepareFor(PointCloudReaderMR reader, int level) {
            }

            public boolean needsGeometry() {
                return true;
            }

            public boolean needsAttribute(int index, PointAttribute attribute) {
                return false;
            }

            public boolean isDefaultBlock(BlockIndex block) {
                return false;
            }

            public boolean isDefaultTile(BlockIndex block, TileIndex tile) {
                return false;
            }

            public void getFormulaValue(BlockIndex block, TileIndex tile, CloudPoint p, AttributeValue v) {
                v.setBoolean(test.test(p));
            }
        };
        OPCFile.createSelectionFile(opc, ops.getPath(), formula.getFormulaAttribute(), formula, null);
        return ops.getPath();
    }

    /** The points {x, y, z} (relative to the origin) of a point cloud, within a selection or all. */
    public static List<double[]> readPoints(String opc, String ops) throws Exception {
        List<double[]> result = new ArrayList<double[]>();
        PointCloudReader reader = ops == null ? StandardReaders.getReader(opc) : OPCFile.createReader(opc, ops);
        PointCloudProvider provider = StandardProvider.create(reader, true, ReadRequest.READ_ALL);
        CloudPoint p;
        while ((p = provider.nextPoint()) != null)
            result.add(new double[] { p.getX() - X0, p.getY() - Y0, p.getZ() });
        provider.close();
        return result;
    }

    /** Writes spatial objects (coordinates relative to the origin are the caller's) as an OVF file in {@link #CRS}. */
    public static String writeVectors(File file, int type, int geometry, SpatialObject... objects) throws Exception {
        AttributeSetDefinition set = new AttributeSetDefinition(1, "Attributes");
        Model model = Model.create(ModelDefinition.create(1L, "Model", CoordinateModel.CM_3D, type, geometry, new AttributeSetDefinition[] { set }));
        long id = 1;
        for (SpatialObject o : objects)
            model.addObject(SpatialInformationObject.create(id++, o, AttributeSet.create(set, 0L, new Object[0], false)), false);
        MemoryDataSet dataSet = new MemoryDataSet(new DataSetDescription(file.getName()), DataSetPermissions.FULL_EDITING, new Model[] { model }, null);
        dataSet.getDataSetDescription().setCRS(CRS);
        OrbitClientFactory.writeDataSet(file.getPath(), dataSet);
        DataSetCRS.setResourceCRS(file.getPath(), CRS);
        return file.getPath();
    }

    /** A point cloud as the data set that the program hands to a detector: its name (path) and bounds. */
    public static I_DataSet dataSet(String opc) throws Exception {
        PointCloudReader reader = StandardReaders.getReader(opc);
        SpatialBounds bounds = reader.getPointBounds();
        reader.close();
        return (I_DataSet) Proxy.newProxyInstance(TestClouds.class.getClassLoader(), new Class<?>[] { I_DataSet.class }, (proxy, method, args) -> {
            switch (method.getName()) {
            case "getDataSetName":
            case "getResourceName":
                return opc;
            case "getBounds":
                return bounds.copy();
            case "toString":
                return opc;
            case "hashCode":
                return opc.hashCode();
            case "equals":
                return proxy == args[0];
            default:
                if (method.isDefault())
                    return java.lang.invoke.MethodHandles.privateLookupIn(I_DataSet.class, java.lang.invoke.MethodHandles.lookup())
                            .unreflectSpecial(method, I_DataSet.class).bindTo(proxy).invokeWithArguments(args);
                return null;
            }
        });
    }
}
