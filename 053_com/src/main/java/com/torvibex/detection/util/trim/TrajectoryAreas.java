package com.torvibex.detection.util.trim;

import com.torvibex.orbit.core.coordinate.Coordinate;
import com.torvibex.orbit.core.model.Model;
import com.torvibex.orbit.core.object.spatial.SpatialArea;
import com.torvibex.orbit.core.object.spatial.SpatialLine;
import com.torvibex.orbit.core.object.spatial.SpatialObject;
import com.torvibex.orbit.core.object.spatial.SpatialPath;
import com.torvibex.orbit.core.spath.SPart;
import com.torvibex.orbit.core.spath.SPath;
import com.torvibex.orbit.system.client.I_DataSet;
import com.torvibex.orbit.system.client.I_OrbitClient;
import com.torvibex.orbit.system.client.OrbitClientFactory;
import com.torvibex.tool.message.Message;

import java.io.File;
import java.util.ArrayList;

/**
 * The areas along a trajectory where a detection looks: drawn by the user (a trajectory areas
 * dataset beside the path) or bands beside the trajectory lines.
 */
public final class TrajectoryAreas {

    /** File name of the trajectory areas dataset in a trajectory directory */
    private static final String AREAS_FILE_NAME = "path_areas.ovf";

    private TrajectoryAreas() {
    }

    /**
     * Get the trajectory areas dataset of a trajectory directory.
     *
     * @param trajectoryDirectory trajectory directory
     * @return dataset file, or null if there is none
     */
    public static File getFilePathAreas(File trajectoryDirectory) {
        if (trajectoryDirectory == null)
            return null;
        File file = new File(trajectoryDirectory, AREAS_FILE_NAME);
        return file.exists() ? file : null;
    }

    /**
     * Clean the merged path of trajectory lines: parts with less than two coordinates are
     * dropped.
     *
     * @param path merged path, or null
     * @return line, or null when no part is left
     */
    public static SpatialLine checkTrajectoryLine(SPath path) {
        if (path == null)
            return null;
        SPath checked = new SPath(path.getCoordinateModel());
        for (SPart part : path.listParts()) {
            if (part.getCoordinateCount() >= 2)
                checked.addPart(part);
        }
        if (checked.getPartCount() == 0)
            return null;
        return new SpatialLine(checked);
    }

    /**
     * Get the lines of a path dataset as one path.
     *
     * @param pathDataSet path dataset
     * @return path, or null when the dataset has no line
     */
    public static SPath getPath(I_DataSet pathDataSet) {
        SPath result = null;
        try {
            for (Model model : pathDataSet.getModels()) {
                for (int i = 0; i < model.getObjectCount(); i++) {
                    SpatialObject object = model.getObject(i).getSpatialObject();
                    if (!(object instanceof SpatialLine))
                        continue;
                    SPath path = ((SpatialPath) object).getPath();
                    if (result == null)
                        result = new SPath(path.getCoordinateModel());
                    result.addParts(path.copy(true));
                }
            }
        } catch (Exception e) {
            Message.printError("TrajectoryAreas", e, "Error while get path.");
            return null;
        }
        return result;
    }

    /**
     * Get the areas to detect in. When a trajectory areas dataset is given and exists, its areas
     * (in the given CRS) are used. Otherwise each trajectory line gives a band on its left,
     * from leftMin to leftMax, and one on its right, from rightMin to rightMax (distances from
     * the line); a band whose maximum does not exceed its minimum is left out.
     *
     * @param trajectoryAreasPath trajectory areas dataset, or null
     * @param lines               trajectory lines (in the given CRS)
     * @param crs                 CRS of the lines and the areas
     * @param leftMin             start of the left band
     * @param leftMax             end of the left band
     * @param rightMin            start of the right band
     * @param rightMax            end of the right band
     * @return areas (empty if there are none)
     */
    public static SpatialArea[] getTrajectoryAreas(String trajectoryAreasPath, SpatialLine[] lines, String crs,
                                                   double leftMin, double leftMax, double rightMin, double rightMax) {
        ArrayList<SpatialArea> areas = new ArrayList<SpatialArea>();
        if (trajectoryAreasPath != null && new File(trajectoryAreasPath).exists()) {
            readAreas(trajectoryAreasPath, crs, areas);
            return areas.toArray(new SpatialArea[0]);
        }
        if (lines == null)
            return new SpatialArea[0];
        for (SpatialLine line : lines) {
            for (SPart part : line.getPath().listParts()) {
                Coordinate[] points = part.listCoordinates();
                if (points.length < 2)
                    continue;
                if (leftMax > leftMin)
                    areas.add(createBand(part, points, leftMin, leftMax));
                if (rightMax > rightMin)
                    areas.add(createBand(part, points, -rightMax, -rightMin));
            }
        }
        return areas.toArray(new SpatialArea[0]);
    }

    /**
     * Read the areas of a dataset, transformed to a CRS.
     */
    private static void readAreas(String path, String crs, ArrayList<SpatialArea> areas) {
        try {
            I_OrbitClient client = OrbitClientFactory.create();
            client.open();
            I_DataSet dataSet = client.openDataSet(path);
            String sourceCRS = dataSet.getDataSetDescription().getCRS();
            for (Model model : dataSet.getModels()) {
                for (int i = 0; i < model.getObjectCount(); i++) {
                    SpatialObject object = model.getObject(i).getSpatialObject();
                    if (!(object instanceof SpatialArea))
                        continue;
                    if (sourceCRS != null && crs != null && !sourceCRS.equals(crs))
                        object = object.transformCRS(sourceCRS, crs);
                    areas.add((SpatialArea) object);
                }
            }
            client.closeDataSet(path);
            client.close();
        } catch (Exception e) {
            Message.printError("TrajectoryAreas", e, "Error while read trajectory areas '" + path + "'.");
        }
    }

    /**
     * Create the band between two distances to the left of a line part (negative distances are
     * to its right).
     */
    private static SpatialArea createBand(SPart part, Coordinate[] points, double distance1, double distance2) {
        Coordinate[] near = offset(points, distance1);
        Coordinate[] far = offset(points, distance2);
        Coordinate[] ring = new Coordinate[near.length + far.length];
        for (int i = 0; i < near.length; i++)
            ring[i] = near[i];
        for (int i = 0; i < far.length; i++)
            ring[near.length + i] = far[far.length - 1 - i];
        SPath path = new SPath(part.getCoordinateModel());
        path.addPart(SPart.fromCoordinates(ring, true));
        return new SpatialArea(path);
    }

    /**
     * Move the points of a line sideways by a distance (positive to the left), each point along
     * the mean normal of its segments. Z is kept.
     */
    private static Coordinate[] offset(Coordinate[] points, double distance) {
        int n = points.length;
        Coordinate[] result = new Coordinate[n];
        for (int i = 0; i < n; i++) {
            double nx = 0;
            double ny = 0;
            if (i > 0) {
                double[] normal = normal(points[i - 1], points[i]);
                nx += normal[0];
                ny += normal[1];
            }
            if (i < n - 1) {
                double[] normal = normal(points[i], points[i + 1]);
                nx += normal[0];
                ny += normal[1];
            }
            double length = Math.hypot(nx, ny);
            Coordinate c = points[i].copy();
            if (length > 0) {
                c.setX(points[i].getX() + distance * nx / length);
                c.setY(points[i].getY() + distance * ny / length);
            }
            result[i] = c;
        }
        return result;
    }

    /**
     * Get the unit normal to the left of a segment, or (0, 0) for a segment without length.
     */
    private static double[] normal(Coordinate a, Coordinate b) {
        double dx = b.getX() - a.getX();
        double dy = b.getY() - a.getY();
        double length = Math.hypot(dx, dy);
        if (length == 0)
            return new double[]{0, 0};
        return new double[]{-dy / length, dx / length};
    }
}
