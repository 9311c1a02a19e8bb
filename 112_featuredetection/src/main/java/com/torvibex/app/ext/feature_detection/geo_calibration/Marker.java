package com.torvibex.app.ext.feature_detection.geo_calibration;

import com.torvibex.app.ext.feature_detection.math_tools.Equation2D;
import com.torvibex.detection.FeatureAttributes;
import com.torvibex.orbit.core.coordinate.Coordinate;
import com.torvibex.orbit.core.coordinate.CoordinateModel;
import com.torvibex.orbit.core.coordinate.ext3d.Coord3dDouble;
import com.torvibex.orbit.core.model.Model;
import com.torvibex.orbit.core.model.definition.AttributeDefinition;
import com.torvibex.orbit.core.model.definition.AttributeSetDefinition;
import com.torvibex.orbit.core.model.definition.ModelDefinition;
import com.torvibex.orbit.core.spath.SPart;
import com.torvibex.orbit.core.spath.SPath;
import com.torvibex.orbitx.pointcloud.model.CloudPoint;

import java.util.List;

/**
 * A calibration mark: a rectangle of the mark size (its long side the height) at a centre and an
 * angle, fitted on the reflective points of a calibration point; with the points found inside it,
 * the share of them that are highly reflective and the quality of the detection.
 */
public class Marker implements Cloneable {

    private final double width;
    private final double height;
    private final CalibrationPoint calibrationPoint;

    /* Centre and angle (of the long side, counter-clockwise from the X axis). */
    private double x;
    private double y;
    private double z;
    private double angle = Math.PI / 2;

    private int numPointsInside;
    private double percentHighReflectivePts;
    private double detectionQuality;

    /**
     * A mark at the calibration point, its long side along the Y axis.
     * @param width the width of the mark (m)
     * @param height the height (length) of the mark (m)
     * @param calibrationPoint the calibration point
     */
    public Marker(double width, double height, CalibrationPoint calibrationPoint) {
        this.width = width;
        this.height = height;
        this.calibrationPoint = calibrationPoint;
        Coordinate c = calibrationPoint.getCoordinate();
        this.x = c.getX();
        this.y = c.getY();
        this.z = c.getZ();
    }

    /** @return the length of the diagonal of the mark */
    protected double getDiagonal() {
        return Math.hypot(width, height);
    }

    /**
     * Moves the mark in plan.
     * @param x the new centre x
     * @param y the new centre y
     */
    protected void translateTo(double x, double y) {
        this.x = x;
        this.y = y;
    }

    /** @return the centre of the mark, at the height of its points */
    protected Coord3dDouble getCenter() {
        return new Coord3dDouble(x, y, z);
    }

    /** @return the outline of the mark, closed, at the height of its centre */
    protected SPart getSPart() {
        double ux = Math.cos(angle), uy = Math.sin(angle);      // along the long side
        double vx = -uy, vy = ux;                                // across
        double h = 0.5 * height, w = 0.5 * width;
        Coord3dDouble[] corners = {
                new Coord3dDouble(x + ux * h + vx * w, y + uy * h + vy * w, z),
                new Coord3dDouble(x - ux * h + vx * w, y - uy * h + vy * w, z),
                new Coord3dDouble(x - ux * h - vx * w, y - uy * h - vy * w, z),
                new Coord3dDouble(x + ux * h - vx * w, y + uy * h - vy * w, z)};
        return Utils.getSPart(corners);
    }

    /**
     * @param coordinates points
     * @return how many lie inside the mark, in plan
     */
    protected int getNumPointsInside(List<Coord3dDouble> coordinates) {
        SPath path = SPath.fromPart(getSPart());
        int count = 0;
        for (Coord3dDouble c : coordinates) {
            if (path.contains(c.getX(), c.getY())) count++;
        }
        return count;
    }

    /**
     * Fits the mark on a cluster of reflective points: turned along their main direction and
     * centred on the middle of their extent along and across it, at their mean height.
     * @param cluster the points
     */
    protected void adjustToPoints(List<Coord3dDouble> cluster) {
        if (cluster == null || cluster.isEmpty()) return;
        if (cluster.size() >= 2) {
            /* The main direction: two points of the fitted line one unit apart along it. */
            Equation2D line = new Equation2D(cluster);
            Coord3dDouble a = line.getCloserOnLine(cluster.get(0));
            double t = line.getPosition(a);
            Coord3dDouble probeX = new Coord3dDouble(a.getX() + 1, a.getY(), a.getZ());
            Coord3dDouble probeY = new Coord3dDouble(a.getX(), a.getY() + 1, a.getZ());
            Coord3dDouble probe = Math.abs(line.getPosition(probeX) - t) >= Math.abs(line.getPosition(probeY) - t) ? probeX : probeY;
            Coord3dDouble b = line.getCloserOnLine(probe);
            double dx = b.getX() - a.getX(), dy = b.getY() - a.getY();
            if (Math.hypot(dx, dy) > 1e-9) angle = Math.atan2(dy, dx);
        }
        double ux = Math.cos(angle), uy = Math.sin(angle);
        double minU = Double.MAX_VALUE, maxU = -Double.MAX_VALUE, minV = Double.MAX_VALUE, maxV = -Double.MAX_VALUE, zSum = 0;
        for (Coord3dDouble c : cluster) {
            double u = c.getX() * ux + c.getY() * uy;
            double v = -c.getX() * uy + c.getY() * ux;
            minU = Math.min(minU, u);
            maxU = Math.max(maxU, u);
            minV = Math.min(minV, v);
            maxV = Math.max(maxV, v);
            zSum += c.getZ();
        }
        double u = 0.5 * (minU + maxU), v = 0.5 * (minV + maxV);
        x = u * ux - v * uy;
        y = u * uy + v * ux;
        z = zSum / cluster.size();
    }

    /**
     * The share of points that are at least as bright as a threshold.
     * @param threshold the intensity threshold
     * @param points the points (inside the mark)
     * @return the share, 0 to 1 (0 for no points)
     */
    protected double getPercentHighReflectivePts(double threshold, List<CloudPoint> points) {
        if (points == null || points.isEmpty()) return 0;
        int high = 0;
        for (CloudPoint p : points) {
            if (p.getIntensity() >= threshold) high++;
        }
        return high / (double) points.size();
    }

    /**
     * Counts the points of the neighbourhood inside the mark and the share of them at least as
     * bright as the reflectivity threshold.
     * @param neighborhood the points around the calibration point
     * @param reflectivityThreshold the threshold, null to count every point as reflective
     */
    protected void setNumberOfPoints(List<CloudPoint> neighborhood, Integer reflectivityThreshold) {
        SPath path = SPath.fromPart(getSPart());
        int inside = 0, high = 0;
        for (CloudPoint p : neighborhood) {
            if (!path.contains(p.getX(), p.getY())) continue;
            inside++;
            if (reflectivityThreshold == null || p.getIntensity() >= reflectivityThreshold) high++;
        }
        numPointsInside = inside;
        percentHighReflectivePts = inside == 0 ? 0 : high / (double) inside;
    }

    /** @return the points of the neighbourhood inside the mark */
    protected int getNumPointsInside() {
        return numPointsInside;
    }

    /** @return the share of them that are highly reflective, 0 to 1 */
    protected double getPercentHighReflectivePts() {
        return percentHighReflectivePts;
    }

    /** @param quality the quality of the detection, 0 to 1 */
    protected void setDetectionQuality(double quality) {
        this.detectionQuality = quality;
    }

    /** @return the quality of the detection, 0 to 1 */
    protected double getDetectionQuality() {
        return detectionQuality;
    }

    @Override
    public Marker clone() {
        try {
            return (Marker) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The values of the mark in the order of the model: the calibration point id, the angle of the
     * mark from north, the points inside, the share of highly reflective points and the quality.
     * @return the values
     */
    protected Object[] getLegend() {
        double bearing = Math.toDegrees(Math.PI / 2 - angle) % 180;
        if (bearing < 0) bearing += 180;
        return new Object[] {calibrationPoint.getID(), bearing, numPointsInside, 100 * percentHighReflectivePts, 100 * detectionQuality};
    }

    /**
     * The model of calibrated marks (points): the id attribute of the calibration points (the
     * general ID attribute when they have none), the angle, the points inside, the share of highly
     * reflective points and the quality.
     * @param idDefinition the id attribute of the calibration points, or null
     * @return the model
     */
    protected static Model getModel(AttributeDefinition idDefinition) {
        AttributeSetDefinition asd = new AttributeSetDefinition(AttributeSetDefinition.DEFAULT_ATTRIBUTESET_ID, "Attributes");
        asd.add(idDefinition != null ? idDefinition : FeatureAttributes.ID_ATTRIBUTE);
        asd.add(FeatureAttributes.ANGLE_NORTH_ATTRIBUTE);
        asd.add(FeatureAttributes.POINTS_COUNT_ATTRIBUTE);
        asd.add(FeatureAttributes.HIGH_INTENSITY_POINTS_PERCENTAGE_ATTRIBUTE);
        asd.add(FeatureAttributes.MATCH_PERCENTAGE_ATTRIBUTE);
        return Model.create(ModelDefinition.create(1L, "Model", CoordinateModel.CM_3D, 1, 0, new AttributeSetDefinition[] {asd}));
    }
}
