package com.torvibex.app.ext.panorama.trajectory;

import com.torvibex.orbit.core.coordinate.Coordinate;
import com.torvibex.orbit.core.coordinate.CoordinateModel;
import com.torvibex.orbit.core.dataset.ResourceDataSet;
import com.torvibex.orbit.core.model.Model;
import com.torvibex.orbit.core.model.definition.AttributeDefinition;
import com.torvibex.orbit.core.model.definition.AttributeSetDefinition;
import com.torvibex.orbit.core.model.definition.ModelDefinition;
import com.torvibex.orbit.core.object.SpatialInformationObject;
import com.torvibex.orbit.core.object.spatial.SpatialLine;
import com.torvibex.orbit.core.object.spatial.SpatialObject;
import com.torvibex.orbit.core.object.attribute.AttributeSet;
import com.torvibex.orbit.core.object.spatial.SpatialPoint;
import com.torvibex.orbit.system.dataset.descriptor.coordinate.DataSetCRS;
import com.torvibex.tool.Numbers;
import com.torvibex.tool.io.FileSystem;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.progress.ProgressMonitor;

import java.util.ArrayList;

/**
 * Reads the points of a trajectory from a vector dataset file that a resource driver reads: the
 * CSV file of an import (columns X, Y, Z and attributes such as GPSTime and Error) or the
 * trajectory file of a project. Each point object, in file order, is one trajectory point; the
 * attributes are found by name, ignoring case, in any attribute set. A line object gives one
 * point a vertex, without time or error.
 * <p>
 * The trajectory file of a project holds one point model "Trajectory" with the attribute set
 * "Attributes": GPSTime (text), Error, TA_DX, TA_DY and TA_DZ.
 */
public class DataSetReader {
    /** Name of the model of a trajectory file. */
    public static final String MODEL_NAME = "Trajectory";
    /** Name of the attribute set of a trajectory file. */
    public static final String SET_NAME = "Attributes";
    /** Attribute names of a trajectory file. */
    public static final String ATTRIBUTE_GPS_TIME = "GPSTime";
    public static final String ATTRIBUTE_ERROR = "Error";
    public static final String ATTRIBUTE_TA_DX = "TA_DX";
    public static final String ATTRIBUTE_TA_DY = "TA_DY";
    public static final String ATTRIBUTE_TA_DZ = "TA_DZ";

    /** Names accepted for each attribute on reading, compared ignoring case. */
    private static final String[] TIME_NAMES = {ATTRIBUTE_GPS_TIME, "GPS_Time", "GPST", "Time", "Timestamp", "T"};
    private static final String[] ERROR_NAMES = {ATTRIBUTE_ERROR, "E", "SD", "StdDev", "Accuracy"};
    private static final String[] DX_NAMES = {ATTRIBUTE_TA_DX, "DX"};
    private static final String[] DY_NAMES = {ATTRIBUTE_TA_DY, "DY"};
    private static final String[] DZ_NAMES = {ATTRIBUTE_TA_DZ, "DZ"};

    private final String fileName;
    private ResourceDataSet dataSet;
    private Model[] models;

    /**
     * Open a trajectory dataset file.
     * @param fileName the file
     * @throws Exception when no driver reads the file or reading fails
     */
    public DataSetReader(String fileName) throws Exception {
        if (!FileSystem.exists(fileName)) {
            throw new IllegalArgumentException("DataSetReader : File '" + fileName + "' not found");
        }
        this.fileName = fileName;
        this.dataSet = new ResourceDataSet(fileName);
        this.models = this.dataSet.getModelBuffer();
        if (this.models == null) {
            this.models = new Model[0];
        }
    }

    /**
     * Get the file read.
     * @return file name
     */
    public final String getFileName() {
        return fileName;
    }

    /**
     * Read all point objects of the file as trajectory points, in file order; objects that are no
     * points are skipped.
     * @return the points
     */
    public final ArrayList<TPoint> readPoints() {
        ArrayList<TPoint> points = new ArrayList<TPoint>();
        for (Model model : models) {
            ModelDefinition definition = model.getDefinition();
            for (int i = 0; i < model.getObjectCount(); i++) {
                SpatialInformationObject object = model.getObject(i);
                SpatialObject spatialObject = object.getSpatialObject();
                /* A trajectory drawn as a line: one point a vertex, without attributes. */
                if (spatialObject instanceof SpatialLine) {
                    for (Coordinate vertex : ((SpatialLine) spatialObject).getPath().listCoordinates()) {
                        points.add(new TPoint(vertex.getX(), vertex.getY(), CoordinateModel.hasZ(vertex) ? vertex.getZ() : 0.0, 0.0, null));
                    }
                    continue;
                }
                if (!(spatialObject instanceof SpatialPoint)) {
                    continue;
                }
                Coordinate coordinate = ((SpatialPoint) spatialObject).getCoordinate(0);
                double z = CoordinateModel.hasZ(coordinate) ? coordinate.getZ() : 0.0;
                String time = text(definition, object, TIME_NAMES);
                TPoint point = new TPoint(coordinate.getX(), coordinate.getY(), z,
                        Numbers.getDouble(text(definition, object, ERROR_NAMES), 0.0), time);
                point.ta_dx = Numbers.getDouble(text(definition, object, DX_NAMES), 0.0);
                point.ta_dy = Numbers.getDouble(text(definition, object, DY_NAMES), 0.0);
                point.ta_dz = Numbers.getDouble(text(definition, object, DZ_NAMES), 0.0);
                points.add(point);
            }
        }
        return points;
    }

    /* The value of the first attribute with one of the names, as text (null when absent). */
    private static String text(ModelDefinition definition, SpatialInformationObject object, String[] names) {
        for (int s = 0; s < definition.getAttributeSetCount(); s++) {
            AttributeSetDefinition set = definition.getAttributeSet(s);
            for (String name : names) {
                for (int a = 0; a < set.size(); a++) {
                    AttributeDefinition attribute = set.get(a);
                    if (attribute.getName().equalsIgnoreCase(name)) {
                        Object value = object.getAttribute(definition, set.getName(), attribute.getName());
                        return (value == null) ? null : value.toString().trim();
                    }
                }
            }
        }
        return null;
    }

    /**
     * Close the file.
     */
    public final void close() {
        if (dataSet != null) {
            dataSet.close();
        }
        dataSet = null;
        models = new Model[0];
    }

    /**
     * Read the trajectory of a trajectory file, its CRS taken from the file's descriptor.
     * @param fileName the file
     * @param minimumDistance points closer than this to the point kept before them are left out
     * @return the trajectory
     * @throws Exception when the file cannot be read
     */
    public static Object readFromFile(String fileName, double minimumDistance) throws Exception {
        String crs = DataSetCRS.getResourceCRS(fileName);
        DataSetReader reader = new DataSetReader(fileName);
        try {
            Trajectory trajectory = new Trajectory();
            trajectory.read(reader, minimumDistance, false, crs);
            return trajectory;
        } finally {
            reader.close();
        }
    }

    /**
     * Write a trajectory to a trajectory file, replacing it, with the CRS of the trajectory in
     * the file's descriptor.
     * @param fileName the file (its directory is created when missing)
     * @param trajectory the trajectory
     * @param monitor progress monitor (may be null); a cancel leaves the file unwritten
     * @throws Exception when the file cannot be written
     */
    public static void writeToFile(String fileName, Trajectory trajectory, ProgressMonitor monitor) throws Exception {
        /* Model with one point object a trajectory point. */
        AttributeSetDefinition set = new AttributeSetDefinition(1, SET_NAME);
        set.add(new AttributeDefinition(ATTRIBUTE_GPS_TIME, null, 8, null));
        set.add(new AttributeDefinition(ATTRIBUTE_ERROR, null, 7, null));
        set.add(new AttributeDefinition(ATTRIBUTE_TA_DX, null, 7, null));
        set.add(new AttributeDefinition(ATTRIBUTE_TA_DY, null, 7, null));
        set.add(new AttributeDefinition(ATTRIBUTE_TA_DZ, null, 7, null));
        ModelDefinition definition = new ModelDefinition(1, MODEL_NAME, CoordinateModel.CM_3D, 1, ModelDefinition.POINT);
        definition.addAttributeSet(set);
        Model model = Model.create(definition);
        ArrayList<TPoint> points = trajectory.getPointList();
        for (int i = 0; i < points.size(); i++) {
            if (monitor != null && monitor.shouldCancel()) {
                Message.printWarning("DataSetReader", "Writing of trajectory '" + fileName + "' cancelled");
                return;
            }
            TPoint point = points.get(i);
            Coordinate coordinate = CoordinateModel.CM_3D.createXYZ(point.x, point.y, point.z);
            Object[] values = {point.getGPSTime(), Double.valueOf(point.e), Double.valueOf(point.ta_dx),
                Double.valueOf(point.ta_dy), Double.valueOf(point.ta_dz)};
            model.addObject(new SpatialInformationObject(i + 1, SpatialPoint.create(CoordinateModel.CM_3D, coordinate),
                    new AttributeSet[] {new AttributeSet(set.getId(), 1, values)}), false);
        }
        /* The directory, the file and its CRS. */
        java.io.File parent = new java.io.File(fileName).getAbsoluteFile().getParentFile();
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
        ResourceDataSet dataSet = new ResourceDataSet(fileName);
        try {
            dataSet.setModelBuffer(new Model[] {model}, true);
        } finally {
            dataSet.close();
        }
        if (trajectory.getCRS() != null) {
            DataSetCRS.setResourceCRS(fileName, trajectory.getCRS());
        }
        Message.print("DataSetReader", "Wrote " + points.size() + " trajectory points to '" + fileName + "'");
    }
}
