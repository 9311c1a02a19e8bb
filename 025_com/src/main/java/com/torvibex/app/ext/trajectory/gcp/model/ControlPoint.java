/*
 * Holds one ground control point: a reference position, an optional measured position and the
 * deviation between them, plus a timestamp, a trajectory flag and an optional quality. The
 * deviation comes either from setMeasuredPosition, which computes a metric distance between the
 * two positions, or from setDeviation, which parses a given value; the measurePoint flag records
 * which source set it. The per-axis getters bring the measured position into the reference CRS and
 * return X, Y, Z, horizontal or 3D distances, each as formatted text and as raw double text.
 */
package com.torvibex.app.ext.trajectory.gcp.model;

import com.torvibex.app.ext.trajectory.adjustment.control.CRSCheck;
import com.torvibex.orbit.core.coordinate.CRSCoordinate;
import com.torvibex.orbit.core.coordinate.Coordinate;
import com.torvibex.orbit.core.coordinate.ext3d.Coord3dDouble;
import com.torvibex.orbit.core.coordinate.system.CRS;
import com.torvibex.orbit.core.coordinate.system.projection.LocalGeoGraphicPlane;
import com.torvibex.tool.Numbers;

import java.util.List;

/**
 * Ground control point
 */
public final class ControlPoint {

    private long objectId;
    private String name;
    private String id;
    /**
     * Reference position; its CRS is the frame the measured position is transformed into before
     * per-axis deviations are taken.
     */
    private CRSCoordinate position;
    private CRSCoordinate projectedPosition;
    /**
     * CRS ID chosen by CRSCheck.getLocalCRS; it stays null until calculateProjectedPosition runs,
     * and so does projectedPosition.
     */
    private String projectedCRS;
    private CRSCoordinate measuredPosition;
    /**
     * Either a metric distance computed in setMeasuredPosition or a value parsed in setDeviation;
     * it stays 0.0 until one of them runs.
     */
    private double deviation;
    /**
     * True when the deviation belongs to a measured position (set in the constructor and by
     * setMeasuredPosition), false after setDeviation.
     */
    private boolean measurePoint;
    private boolean trajectoryPoint;
    private double timestamp;
    /**
     * Null means no quality; the label getters then return "/" or an empty string.
     */
    private Double quality;

    /**
     * @param objectId long
     * @param name String
     * @param id id
     * @param trajectoryPoint Boolean
     * @param timestamp double
     * @param position CRSCoordinate
     */
    public ControlPoint(long objectId, String name, String id,
            boolean trajectoryPoint, double timestamp,
            CRSCoordinate position) {
        this.objectId = objectId;
        this.name = name;
        this.id = id;
        this.trajectoryPoint = trajectoryPoint;
        this.timestamp = timestamp;
        this.position = position;
        // A new point starts as a measure point with no measured position. Until a position is
        // set, getDeviation2 shows "-" and getDeviationExport returns an empty string.
        measurePoint = true;
        quality = null;
    }

    /**
     * @return long objectId
     */
    public final long getObjectId() {
        return objectId;
    }

    /**
     * @return String name
     */
    public final String getName() {
        return name;
    }

    /**
     * @return id String
     */
    public final String getId() {
        return id;
    }

    /**
     * @return Boolean
     */
    public final boolean hasTrajectoryPoint() {
        return trajectoryPoint;
    }

    /**
     * @param trajectoryPoint Boolean
     */
    public final void setTrajectoryPoint(boolean trajectoryPoint) {
        this.trajectoryPoint = trajectoryPoint;
    }

    /**
     * @return double timestamp
     */
    public final double getTimestamp() {
        return timestamp;
    }

    /**
     * @param timestamp double
     */
    public final void setTimestamp(double timestamp) {
        this.timestamp = timestamp;
    }

    /**
     * @return deviation double
     */
    public final double getDeviation() {
        return deviation;
    }

    /**
     * Sets the deviation directly, marking the point as having no measure point
     */
    public final void setDeviation(String deviationStr) {
        // The flag is cleared before parsing. A string that Double.parseDouble rejects therefore
        // throws NumberFormatException with measurePoint already false and deviation unchanged.
        measurePoint = false;
        deviation = Double.parseDouble(deviationStr);
    }

    /**
     * @return CRSCoordinate position
     */
    public final CRSCoordinate getPosition() {
        return position;
    }

    /**
     * getPosition
     * @return Coordinate position
     */
    public final Coordinate getPosition(String crsID) {
        // Transforms to the requested CRS and unwraps the plain coordinate, dropping the CRS tag.
        return position.transformTo(crsID).getCoordinate();
    }

    public final Coord3dDouble getCoord() {
        // Reads X, Y and Z from position in its own CRS; no transformation is applied.
        return new Coord3dDouble(position.getCoordinate().getX(),
                position.getCoordinate().getY(),
                position.getCoordinate().getZ());
    }

    public final CRSCoordinate getProjectedPosition() {
        return projectedPosition;
    }

    /**
     * Computes the position in the local CRS given by CRSCheck
     */
    public final void calculateProjectedPosition() {
        String initCRS = position.getCRS();
        projectedCRS = CRSCheck
                .getLocalCRS(initCRS, position.getCoordinate());
        // When the local CRS equals the position's CRS, a copy of the position is stored;
        // otherwise the transformed coordinate is stored.
        if (initCRS.equals(projectedCRS)) {
            projectedPosition = position.copy();
        } else {
            projectedPosition = position.transformTo(projectedCRS);
        }
    }

    public final String getProjectedCRS() {
        return projectedCRS;
    }

    public final CRSCoordinate getMeasuredPosition() {
        return measuredPosition;
    }

    /**
     * Measured Point deviation
     * @return String
     */
    public final String getDeviation2() {
        // A measure point without a measured position shows "-". In every other case, including a
        // deviation set directly, the stored deviation is formatted with precision argument 3.
        if (measurePoint) {
            if (measuredPosition == null) {
                return "-";
            }
            return Numbers.doubleToString(deviation, 3);
        }
        return Numbers.doubleToString(deviation, 3);
    }

    public final String getDeviationExport() {
        // Same cases as getDeviation2, but the missing-measurement case gives an empty string for
        // export.
        if (measurePoint) {
            if (measuredPosition == null) {
                return "";
            } else {
                return Numbers.doubleToString(deviation, 3);
            }
        }
        return Numbers.doubleToString(deviation, 3);
    }

    /**
     * Sets the measured position and recomputes the deviation
     * @param measuredPosition CRSCoordinate
     */
    public final void setMeasuredPosition(
            CRSCoordinate measuredPosition) {
        this.measuredPosition = measuredPosition;
        // Passing null clears the measurement: deviation becomes 0.0 while measurePoint is still
        // set to true, so the display getters treat the point as awaiting a measurement.
        if (this.measuredPosition != null) {
            deviation = LocalGeoGraphicPlane
                    .getMetricDistance(position, this.measuredPosition, false);
        } else {
            deviation = 0.0;
        }
        measurePoint = true;
    }

    /**
     * @return Boolean
     */
    public final boolean hasMeasurePoint() {
        return measurePoint;
    }

    /**
     * Adds the reference and measured positions in a local metric plane
     * @param allReference List Coordinate
     * @param allMeasurement List Coordinate
     */
    public final void fillMetricCoordinates(
            List<Coordinate> allReference, List<Coordinate> allMeasurement) {
        // Both lists are appended together or not at all, so entries at the same index always
        // belong to the same point.
        if (position != null && measuredPosition != null) {
            CRSCoordinate lonLatReference = position.transformTo("4326");
            CRSCoordinate lonLatMeasurement = measuredPosition.transformTo("4326");
            // The local plane is anchored at the reference's own X and Y in CRS "4326", so both
            // metric points are expressed relative to the reference location.
            LocalGeoGraphicPlane localGeographic = new LocalGeoGraphicPlane(
                    "4326", lonLatReference.getCoordinate().getX(),
                    lonLatReference.getCoordinate().getY());
            allReference.add(localGeographic.toMetric(lonLatReference.getCoordinate()));
            allMeasurement.add(localGeographic.toMetric(lonLatMeasurement.getCoordinate()));
        }
    }

    /**
     * Distance along x
     * @param crsID String
     * @param coordinate CRSCoordinate
     * @param coord CRSCoordinate
     * @return absolute x difference
     */
    private static double distanceX(String crsID, CRSCoordinate coordinate,
            CRSCoordinate coord) {
        CRS crs = CRS.getCRS(crsID);
        // For a non-geographic CRS the raw X values are subtracted directly. For a geographic one,
        // both points go to CRS "4326" and are mapped into a local plane anchored at the
        // reference, and their metric X values are subtracted. Example in a projected CRS:
        // reference X 1000.0 and measured X 1000.4 give 0.4.
        if (!crs.isGeoGraphic()) {
            Coordinate c1 =
                    coordinate.getCoordinate();
            Coordinate c2 = coord.getCoordinate();
            return Math.abs(c1.getX() - c2.getX());
        }

        CRSCoordinate lonLatReference =
                coordinate.transformTo("4326");
        CRSCoordinate lonLatMeasurement =
                coord.transformTo("4326");
        LocalGeoGraphicPlane localGeographic =
                new LocalGeoGraphicPlane("4326",
                        lonLatReference.getCoordinate().getX(),
                        lonLatReference.getCoordinate().getY());
        Coord3dDouble p1 = localGeographic
                .toMetric(lonLatReference.getCoordinate());
        Coord3dDouble p2 = localGeographic
                .toMetric(lonLatMeasurement.getCoordinate());
        return Math.abs(p1.getX() - p2.getX());
    }

    /**
     * Deviation X
     * @return formatted x deviation
     */
    public final String getDeviationX() {
        // Both positions are required; if either is missing this returns an empty string, whereas
        // getD_X returns null.
        if (position == null) {
            return "";
        }
        if (measuredPosition == null) {
            return "";
        }
        String crsID = position.getCRS();
        CRSCoordinate coordinate = position.copy();
        CRSCoordinate coord = measuredPosition.copy();
        // The measured point is brought into the reference CRS so both coordinates are compared in
        // the same frame; with a null CRS ID it is left untransformed.
        if (crsID != null) {
            coord = coord.transformTo(crsID);
        }
        double d = distanceX(crsID, coordinate, coord);
        return Numbers.doubleToString(d, 3);
    }

    /**
     * DX between measured and reference x
     * @return x deviation
     */
    public final String getD_X() {
        if (position == null) {
            return null;
        }
        if (measuredPosition == null) {
            return null;
        }
        String crsID =
                position.getCRS();
        CRSCoordinate coordinate =
                position.copy();
        CRSCoordinate coord =
                measuredPosition.copy();
        if (crsID != null) {
            coord = coord.transformTo(crsID);
        }
        double d = distanceX(crsID, coordinate, coord);
        // Unformatted: string concatenation gives the full double text, unlike the rounded
        // getDeviationX.
        return d + "";
    }

    /**
     * Distance along y
     * @param crsID String
     * @param coordinate CRSCoordinate
     * @param coord CRSCoordinate
     * @return absolute y difference
     */
    private static double distanceY(String crsID, CRSCoordinate coordinate,
            CRSCoordinate coord) {
        CRS crs = CRS.getCRS(crsID);
        // Same approach as distanceX, applied to Y.
        if (!crs.isGeoGraphic()) {
            Coordinate c1 =
                    coordinate.getCoordinate();
            Coordinate c2 = coord.getCoordinate();
            return Math.abs(c1.getY() - c2.getY());
        }

        CRSCoordinate lonLatReference =
                coordinate.transformTo("4326");
        CRSCoordinate lonLatMeasurement =
                coord.transformTo("4326");
        LocalGeoGraphicPlane localGeographic =
                new LocalGeoGraphicPlane("4326",
                        lonLatReference.getCoordinate().getX(),
                        lonLatReference.getCoordinate().getY());
        Coord3dDouble p1 = localGeographic
                .toMetric(lonLatReference.getCoordinate());
        Coord3dDouble p2 = localGeographic
                .toMetric(lonLatMeasurement.getCoordinate());
        return Math.abs(p1.getY() - p2.getY());
    }

    /**
     * Deviation y
     * @return formatted y deviation
     */
    public final String getDeviationY() {
        if (position == null) {
            return "";
        }
        if (measuredPosition == null) {
            return "";
        }
        String crsID = position.getCRS();
        CRSCoordinate coordinate = position.copy();
        CRSCoordinate coord =
                measuredPosition.copy();
        if (crsID != null) {
            coord = coord.transformTo(crsID);
        }
        double d = distanceY(crsID, coordinate, coord);
        return Numbers.doubleToString(d, 3);
    }

    /**
     * DY between measured and reference y
     * @return y deviation
     */
    public final String getD_Y() {
        if (position == null) {
            return null;
        }
        if (measuredPosition == null) {
            return null;
        }
        String crsID = position.getCRS();
        CRSCoordinate coordinate = position.copy();
        CRSCoordinate coord =
                measuredPosition.copy();
        if (crsID != null) {
            coord = coord.transformTo(crsID);
        }
        double d = distanceY(crsID, coordinate, coord);
        return d + "";
    }

    /**
     * Deviation z
     * @return z deviation
     */
    public final String getDeviationZ() {
        if (position == null) {
            return "";
        }
        if (measuredPosition == null) {
            return "";
        }
        String crsID = position.getCRS();
        CRSCoordinate coordinate =
                position.copy();
        CRSCoordinate coord =
                measuredPosition.copy();
        if (crsID != null) {
            coord = coord.transformTo(crsID);
        }
        // Overwrites X and Y on the reference copy with the measured X and Y, so the two points
        // differ only in height. Example in a projected CRS: reference (10, 20, 5) and measured
        // (11, 22, 7) become (11, 22, 5) against (11, 22, 7), differing only by 2 in Z.
        coordinate.getCoordinate()
                .setX(coord.getCoordinate().getX());
        coordinate.getCoordinate()
                .setY(coord.getCoordinate().getY());
        return Numbers.doubleToString(LocalGeoGraphicPlane
                .getMetricDistance(coordinate, coord, false), 3);
    }


    /**
     * DZ between measured and reference z
     * @return z deviation
     */
    public final String getD_Z() {
        if (position == null) {
            return null;
        }
        if (measuredPosition == null) {
            return null;
        }
        String crsID = position.getCRS();
        CRSCoordinate coordinate =
                position.copy();
        CRSCoordinate coord =
                measuredPosition.copy();
        if (crsID != null) {
            coord = coord.transformTo(crsID);
        }
        // As in getDeviationZ, only Z differs after this step, but the distance is returned as raw
        // double text.
        coordinate.getCoordinate()
                .setX(coord.getCoordinate().getX());
        coordinate.getCoordinate()
                .setY(coord.getCoordinate().getY());
        return LocalGeoGraphicPlane
                .getMetricDistance(coordinate, coord, false) + "";
    }

    public final String getDeviationXY() {
        if (position == null) {
            return "";
        }
        if (measuredPosition == null) {
            return "";
        }
        String crsID = position.getCRS();
        CRSCoordinate coordinate =
                position.copy();
        CRSCoordinate coord =
                measuredPosition.copy();
        if (crsID != null) {
            coord = coord.transformTo(crsID);
        }
        // Setting the copy's Z to the measured Z removes the height difference, leaving only the
        // horizontal offset. For example, (10, 20, 5) against (13, 24, 9) becomes (10, 20, 9)
        // against (13, 24, 9), which differ only by 3 in X and 4 in Y.
        coordinate.getCoordinate()
                .setZ(coord.getCoordinate().getZ());
        double deviation = LocalGeoGraphicPlane
                .getMetricDistance(coordinate, coord, false);
        return Numbers.doubleToString(deviation, 3);
    }

    /**
     * DXY between measured and reference, ignoring z
     * @return horizontal deviation
     */
    public final String getD_XY() {
        if (position == null) {
            return null;
        }
        if (measuredPosition == null) {
            return null;
        }
        String crsID =
                position.getCRS();
        CRSCoordinate coordinate =
                position.copy();
        CRSCoordinate coord =
                measuredPosition.copy();
        if (crsID != null) {
            coord = coord.transformTo(crsID);
        }
        coordinate.getCoordinate()
                .setZ(coord.getCoordinate().getZ());
        double d = LocalGeoGraphicPlane.getMetricDistance(coordinate, coord, false);
        return d + "";
    }

    public final String getDeviationXYZ() {
        if (position == null) {
            return "";
        }
        if (measuredPosition == null) {
            return "";
        }
        // Measured directly between the two stored positions, with no transformation into a common
        // CRS in this method.
        double deviation = LocalGeoGraphicPlane.getMetricDistance(
                position, measuredPosition, false);
        return Numbers.doubleToString(deviation, 3);
    }

    /**
     * DXYZ between measured and reference
     * @return 3D deviation
     */
    public final String getD_XYZ() {
        if (position == null) {
            return null;
        }
        if (measuredPosition == null) {
            return null;
        }
        return LocalGeoGraphicPlane.getMetricDistance(position, measuredPosition,
                false) + "";
    }

    /**
     * @return Quality
     */
    public final String getQualityLabel() {
        if (quality == null) {
            // Shown as "/" in the table tooltip when no quality is set.
            return "/";
        }
        return Numbers.doubleToString(quality, 3);
    }

    public final String getQuality() {
        if (quality == null) {
            return "";
        }
        // Uses Double.toString, so unlike getQualityLabel the value is not rounded.
        return quality.toString() + "";
    }

    /**
     * @param quality Double
     */
    public final void setCalculatedQuality(Double quality) {
        // Stores the value as given; unlike setQuality, a negative value is not rejected.
        this.quality = quality;
    }

    /**
     * Negative or unparsable values clear the quality
     * @param districtQualityStr String
     */
    public final void setQuality(String districtQualityStr) {
        if (districtQualityStr == null) {
            quality = null;
            return;
        }
        // -1.0 is passed as the fallback value, and the check below turns any negative result into
        // no quality, while zero is kept. Example: "0.75" stores 0.75, and "-2" stores null.
        double q = Numbers.getDouble(districtQualityStr, -1.0);
        if (q < 0) {
            quality = null;
        } else {
            quality = q;
        }
    }
}
