package com.torvibex.app.ext.panorama.trajectory;

import com.torvibex.app.ext.panorama.project.Project;
import com.torvibex.orbit.core.coordinate.Coordinate;
import com.torvibex.orbit.core.coordinate.CoordinateModel;
import com.torvibex.orbit.core.coordinate.ext3d.Coord3dDouble;
import com.torvibex.orbit.core.coordinate.system.MetricFrame;
import com.torvibex.orbit.core.coordinate.transform.CRSTransform;
import com.torvibex.orbit.core.dataset.DataSet;
import com.torvibex.orbit.core.dataset.DataSetDescription;
import com.torvibex.orbit.core.dataset.DataSetPermissions;
import com.torvibex.orbit.core.dataset.MemoryDataSet;
import com.torvibex.orbit.core.geom.OLine3D;
import com.torvibex.orbit.core.geom.OPoint3D;
import com.torvibex.orbit.core.model.Model;
import com.torvibex.orbit.core.model.ModelIterator;
import com.torvibex.orbit.core.model.definition.AttributeDefinition;
import com.torvibex.orbit.core.model.definition.AttributeSetDefinition;
import com.torvibex.orbit.core.model.definition.ModelDefinition;
import com.torvibex.orbit.core.object.SpatialInformationObject;
import com.torvibex.orbit.core.object.attribute.AttributeSet;
import com.torvibex.orbit.core.object.spatial.SpatialLine;
import com.torvibex.orbit.core.object.spatial.SpatialObject;
import com.torvibex.orbit.core.spath.SPart;
import com.torvibex.orbit.core.spath.SPath;
import com.torvibex.orbit.system.client.I_DataSet;
import com.torvibex.orbit.system.dataset.descriptor.coordinate.DataSetCRS;
import com.torvibex.orbitx.driver.ovt.OVTDataSet;
import com.torvibex.orbitx.interactive.path3D.model.DataSetPathLine;
import com.torvibex.orbitx.uif.selection.ObjectWrapper;
import com.torvibex.tool.Numbers;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.progress.ProgressMonitor;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * The simplified trajectory of a run: the trajectory as a few lines, one a continuous part, with
 * the points kept at least a separation apart. It is written to the simplified trajectory file
 * of the project (an OVT file with the line model "TrajectorySimplified" and the attributes
 * StartTime and EndTime) and gives the path lines the extensions build their paths from.
 */
public final class SimplifiedTrajectory {
    /** Model name of the simplified trajectory file. */
    public static final String MODEL_NAME = "TrajectorySimplified";
    /** Default minimum distance (metres) between kept points. */
    public static final double DEFAULT_POINT_SEPARATION = 5.0;
    /** Default gap (metres) between two points that starts a new part. */
    public static final double DEFAULT_PART_SEPARATION = 50.0;

    private SimplifiedTrajectory() {
    }

    /**
     * Create the simplified trajectory file of a project from its trajectories.
     * @param project the project
     * @param monitor progress monitor (may be null)
     * @return true when the file was written, false when the project has no trajectory or on
     *         error (logged)
     */
    public static boolean createSimplifiedTrajectory(Project project, ProgressMonitor monitor) {
        try {
            Trajectory[] trajectories = project.getType().getTrajectories();
            if (trajectories == null || trajectories.length == 0) {
                Message.printWarning("SimplifiedTrajectory", "No trajectory to simplify in project '" + project.getProjectFile() + "'");
                return false;
            }
            return write(project, trajectories, monitor);
        } catch (Exception exception) {
            Message.printError("SimplifiedTrajectory", exception, "Error while creating the simplified trajectory");
            return false;
        }
    }

    /**
     * Create the simplified trajectory file of a project from the positions of its panorama
     * photos, taken in timestamp order, for runs without a trajectory.
     * @param project the project
     * @param monitor progress monitor (may be null)
     * @return true when the file was written, false when there are no photo positions or on
     *         error (logged)
     */
    public static boolean createFromPhotoPositions(final Project project, ProgressMonitor monitor) {
        try {
            I_DataSet photoDataSet = project.getType().getDataSet("Panorama");
            if (photoDataSet == null) {
                photoDataSet = project.getType().getDataSet("Planar");
            }
            if (photoDataSet == null) {
                Message.printWarning("SimplifiedTrajectory", "No photo positions in project '" + project.getProjectFile() + "'");
                return false;
            }
            ObjectWrapper[] photos = Project.getPhotosFromDataSet(photoDataSet, null, null);
            /* Photos in the order they were taken. */
            final ArrayList<String> times = new ArrayList<String>();
            ArrayList<Integer> order = new ArrayList<Integer>();
            for (int i = 0; i < photos.length; i++) {
                times.add(project.getRawTimestamp(photos[i]));
                order.add(Integer.valueOf(i));
            }
            Collections.sort(order, new Comparator<Integer>() {
                @Override
                public int compare(Integer i1, Integer i2) {
                    return Double.compare(Numbers.getDouble(times.get(i1.intValue()), 0.0), Numbers.getDouble(times.get(i2.intValue()), 0.0));
                }
            });
            Trajectory trajectory = new Trajectory();
            trajectory.setCRS(photoDataSet.getDataSetDescription().getCRS());
            for (Integer index : order) {
                Coord3dDouble position = project.getPhotoPosition(photos[index.intValue()]);
                trajectory.addPoint(new TPoint(position.getX(), position.getY(), position.getZ(), 0.0, times.get(index.intValue())));
            }
            if (trajectory.getPointList().size() < 2) {
                Message.printWarning("SimplifiedTrajectory", "Fewer than two photo positions in project '" + project.getProjectFile() + "'");
                return false;
            }
            return write(project, new Trajectory[] {trajectory}, monitor);
        } catch (Exception exception) {
            Message.printError("SimplifiedTrajectory", exception, "Error while creating the simplified trajectory from photo positions");
            return false;
        }
    }

    /* Write the simplified lines of the trajectories to the simplified trajectory file. */
    private static boolean write(Project project, Trajectory[] trajectories, ProgressMonitor monitor) throws Exception {
        double pointSeparation = Numbers.getDouble(project.getProjectProperties().getProperty("simplified.trajectory.point.separation"), DEFAULT_POINT_SEPARATION);
        double partSeparation = Numbers.getDouble(project.getProjectProperties().getProperty("simplified.trajectory.part.separation"), DEFAULT_PART_SEPARATION);
        String crs = trajectories[0].getCRS();
        ArrayList<ArrayList<TPoint>> parts = new ArrayList<ArrayList<TPoint>>();
        for (Trajectory trajectory : trajectories) {
            if (monitor != null && monitor.shouldCancel()) {
                return false;
            }
            Trajectory inCRS = toCRS(trajectory, crs);
            parts.addAll(simplify(inCRS.getPointList(), crs, pointSeparation, partSeparation));
        }
        /* One line object a part, with its first and last GPS time. */
        AttributeSetDefinition set = new AttributeSetDefinition(1, "Attributes");
        set.add(new AttributeDefinition("StartTime", null, 8, null));
        set.add(new AttributeDefinition("EndTime", null, 8, null));
        ModelDefinition definition = new ModelDefinition(1, MODEL_NAME, CoordinateModel.CM_3D, 5, ModelDefinition.LINE);
        definition.addAttributeSet(set);
        Model model = Model.create(definition);
        for (ArrayList<TPoint> part : parts) {
            Coordinate[] coordinates = new Coordinate[part.size()];
            for (int i = 0; i < coordinates.length; i++) {
                TPoint point = part.get(i);
                coordinates[i] = CoordinateModel.CM_3D.createXYZ(point.x, point.y, point.z);
            }
            SPath path = SPath.fromPart(SPart.fromCoordinates(coordinates, false));
            Object[] values = {part.get(0).getGPSTime(), part.get(part.size() - 1).getGPSTime()};
            model.addObject(new SpatialInformationObject(model.getObjectCount() + 1, new SpatialLine(path),
                    new AttributeSet[] {new AttributeSet(set.getId(), 1, values)}), false);
        }
        File file = project.getSimplifiedTrajectoryFile();
        if (!file.getParentFile().exists()) {
            file.getParentFile().mkdirs();
        }
        if (crs != null) {
            DataSetCRS.setResourceCRS(file.getPath(), crs);
        }
        DataSetDescription description = new DataSetDescription(file.getPath());
        description.setCRS(crs);
        MemoryDataSet dataSet = new MemoryDataSet(description, DataSetPermissions.NO_EDITING, new Model[] {model}, null);
        OVTDataSet ovt = new OVTDataSet(file.getPath());
        try {
            ovt.setContent(dataSet, false, null);
        } finally {
            ovt.close();
        }
        Message.print("SimplifiedTrajectory", "Wrote " + parts.size() + " simplified trajectory part(s) to '" + file + "'");
        return true;
    }

    /* The trajectory in a CRS (itself when no transformation is needed). */
    private static Trajectory toCRS(Trajectory trajectory, String crs) {
        if (crs == null || trajectory.getCRS() == null || crs.equalsIgnoreCase(trajectory.getCRS())) {
            return trajectory;
        }
        CRSTransform transform = new CRSTransform(trajectory.getCRS(), crs);
        Trajectory result = new Trajectory();
        result.setCRS(crs);
        for (int i = 0; i < trajectory.getPointList().size(); i++) {
            TPoint point = trajectory.getPointList().get(i);
            Coord3dDouble position = trajectory.getPoint(i, transform);
            TPoint copy = new TPoint(position.getX(), position.getY(), position.getZ(), point.e, point.getGPSTime());
            copy.ta_dx = point.ta_dx;
            copy.ta_dy = point.ta_dy;
            copy.ta_dz = point.ta_dz;
            result.addPoint(copy);
        }
        return result;
    }

    /* Metric 2D distance between two points of a CRS (plain distance when the CRS is unknown). */
    private static double distance(TPoint p0, TPoint p1, String crs) {
        if (crs == null) {
            return Math.hypot(p1.x - p0.x, p1.y - p0.y);
        }
        MetricFrame frame = new MetricFrame(crs, new Coord3dDouble(p0.x, p0.y, p0.z));
        return Math.hypot(frame.toMetricX(p1.x), frame.toMetricY(p1.y));
    }

    /**
     * Split points into parts at gaps longer than the part separation and keep, within a part,
     * the points at least the point separation from the point kept before them (the last point
     * of a part is always kept). Parts of fewer than two points are dropped.
     * @param points the points
     * @param crs CRS of the points (for metric distances)
     * @param pointSeparation minimum distance between kept points (metres)
     * @param partSeparation gap that starts a new part (metres)
     * @return the parts
     */
    static ArrayList<ArrayList<TPoint>> simplify(ArrayList<TPoint> points, String crs, double pointSeparation, double partSeparation) {
        ArrayList<ArrayList<TPoint>> parts = new ArrayList<ArrayList<TPoint>>();
        ArrayList<TPoint> part = new ArrayList<TPoint>();
        TPoint previous = null;
        for (TPoint point : points) {
            if (previous != null && distance(previous, point, crs) > partSeparation) {
                closePart(parts, part, previous);
                part = new ArrayList<TPoint>();
            }
            if (part.isEmpty() || distance(part.get(part.size() - 1), point, crs) >= pointSeparation) {
                part.add(point);
            }
            previous = point;
        }
        if (previous != null) {
            closePart(parts, part, previous);
        }
        return parts;
    }

    /* Ends a part with its last point and keeps it when it makes a line. */
    private static void closePart(ArrayList<ArrayList<TPoint>> parts, ArrayList<TPoint> part, TPoint last) {
        if (!part.isEmpty() && part.get(part.size() - 1) != last) {
            part.add(last);
        }
        if (part.size() >= 2) {
            parts.add(part);
        }
    }

    /**
     * Get the length of the lines of a simplified trajectory dataset, in metres.
     * @param dataSet the dataset
     * @param crs CRS of the dataset
     * @return the length
     * @throws Exception when the dataset cannot be read
     */
    public static double calculateDistance(DataSet dataSet, String crs) throws Exception {
        double length = 0.0;
        for (SpatialLine line : readLines(dataSet)) {
            SPath path = line.getPath();
            for (int p = 0; p < path.getPartCount(); p++) {
                Coordinate[] coordinates = path.getPart(p).listCoordinates();
                for (int i = 1; i < coordinates.length; i++) {
                    TPoint p0 = new TPoint(coordinates[i - 1].getX(), coordinates[i - 1].getY(), 0, 0, null);
                    TPoint p1 = new TPoint(coordinates[i].getX(), coordinates[i].getY(), 0, 0, null);
                    length += distance(p0, p1, crs);
                }
            }
        }
        return length;
    }

    /**
     * Read the lines of a dataset.
     * @param dataSet the dataset
     * @return the line objects of all its models
     * @throws Exception when the dataset cannot be read
     */
    static ArrayList<SpatialLine> readLines(DataSet dataSet) throws Exception {
        ArrayList<SpatialLine> lines = new ArrayList<SpatialLine>();
        for (ModelDefinition definition : dataSet.getModelDefinitions()) {
            ModelIterator iterator = dataSet.getModel(definition.getId(), null, true, false, null);
            if (iterator == null) {
                continue;
            }
            try {
                Model model;
                while ((model = iterator.nextBlock()) != null) {
                    for (int i = 0; i < model.getObjectCount(); i++) {
                        SpatialObject spatialObject = model.getObject(i).getSpatialObject();
                        if (spatialObject instanceof SpatialLine) {
                            lines.add((SpatialLine) spatialObject);
                        }
                    }
                }
            } finally {
                iterator.close();
            }
        }
        return lines;
    }

    /**
     * Get the path lines of trajectories: one line a pair of consecutive (kept) points, lowered
     * to the ground by the camera height.
     * @param trajectories the trajectories (null gives no lines)
     * @param crs CRS of the lines (null for the CRS of each trajectory)
     * @param simplify true to keep only points at least the default point separation apart
     * @param heightAdjustment height of the trajectory above the ground, subtracted from Z
     * @return the lines
     */
    public static ArrayList<DataSetPathLine> getDataSetPathLines(Trajectory[] trajectories, String crs, boolean simplify, double heightAdjustment) {
        ArrayList<DataSetPathLine> lines = new ArrayList<DataSetPathLine>();
        if (trajectories == null) {
            return lines;
        }
        for (Trajectory trajectory : trajectories) {
            if (trajectory == null) {
                continue;
            }
            Trajectory inCRS = toCRS(trajectory, crs);
            String lineCRS = inCRS.getCRS();
            ArrayList<ArrayList<TPoint>> parts;
            if (simplify) {
                parts = simplify(inCRS.getPointList(), lineCRS, DEFAULT_POINT_SEPARATION, Double.MAX_VALUE);
            } else {
                parts = new ArrayList<ArrayList<TPoint>>();
                parts.add(inCRS.getPointList());
            }
            for (ArrayList<TPoint> part : parts) {
                for (int i = 1; i < part.size(); i++) {
                    TPoint p0 = part.get(i - 1), p1 = part.get(i);
                    OLine3D line = new OLine3D(new OPoint3D(p0.x, p0.y, p0.z - heightAdjustment, false),
                            new OPoint3D(p1.x, p1.y, p1.z - heightAdjustment, false), false);
                    lines.add(new DataSetPathLine(line, lineCRS, p0.getGPSTime(), p1.getGPSTime()));
                }
            }
        }
        return lines;
    }
}
