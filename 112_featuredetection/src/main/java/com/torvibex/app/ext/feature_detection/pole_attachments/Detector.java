package com.torvibex.app.ext.feature_detection.pole_attachments;

import com.torvibex.app.ext.feature_detection.cables.Cable;
import com.torvibex.app.ext.feature_detection.cables.PPCable;
import com.torvibex.app.ext.feature_detection.math_tools.Clustering;
import com.torvibex.app.ext.feature_detection.math_tools.PointsUtils;
import com.torvibex.detection.DetectedFeature;
import com.torvibex.orbit.core.coordinate.CoordinateModel;
import com.torvibex.orbit.core.coordinate.ext3d.Coord3dDouble;
import com.torvibex.orbit.core.object.SpatialInformationObject;
import com.torvibex.orbit.core.object.spatial.SpatialArea;
import com.torvibex.orbit.core.object.spatial.SpatialBounds;
import com.torvibex.orbit.core.object.spatial.SpatialLine;
import com.torvibex.orbit.core.object.spatial.SpatialPoint;
import com.torvibex.orbit.core.spath.SPath;
import com.torvibex.tool.message.Message;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Finds the pole at a given point and what is fixed to it: the pole is the densest column of
 * points near the point, from its lowest to its highest point; the points around it (within the
 * attachment radius, outside the pole) are grouped into attachments. Groups that run out to the
 * edge of the search, long and thin, are cables when cable attachments are asked for.
 */
public class Detector {

    /* Height above the foot below which points are ground, not attachments. */
    private static final double GROUND_MARGIN = 0.5;

    private final AttachmentsDetector detector;
    private PoleObject pole;

    public Detector(AttachmentsDetector detector) {
        this.detector = detector;
    }

    /** @return the CRS of the detector's point cloud */
    public String getPointCloudCRS() {
        return detector.POINTCLOUD_CRS;
    }

    /** @return the pole of the last detection, or null */
    public PoleObject getPole() {
        return pole;
    }

    /**
     * Detects the pole at a point and its attachments, and hands them to the detector.
     * @param testPole a point at the pole (detector CRS), or null
     * @param outputParameters the response parameters (the pole's coordinates go there later), or null
     */
    public void detectAttachments(Coord3dDouble testPole, Map<String, Object> outputParameters) {
        pole = null;
        if (testPole == null) {
            Message.print(AttachmentsDetector.logTag, "No pole given.");
            return;
        }
        Params params = detector.params;
        double reach = params._poleSearchRadius + params._attachmentRadius;
        SpatialBounds bounds = SpatialBounds.fromXYZ(testPole.getX() - reach, testPole.getY() - reach, testPole.getZ() - 100,
                testPole.getX() + reach, testPole.getY() + reach, testPole.getZ() + 100);
        List<Coord3dDouble> points = Utils.getPoints(detector, bounds);
        if (points == null || points.isEmpty()) {
            Message.print(AttachmentsDetector.logTag, "No points at the pole.");
            return;
        }

        /* Step. The pole: the densest column near the point. */
        Coord3dDouble axis = densestColumn(points, testPole, params._poleSearchRadius, params._poleRadius);
        if (axis == null) {
            Message.print(AttachmentsDetector.logTag, "No pole found near the point.");
            return;
        }
        double bottom = Double.POSITIVE_INFINITY, top = Double.NEGATIVE_INFINITY;
        for (Coord3dDouble p : points) {
            double d = Math.hypot(p.getX() - axis.getX(), p.getY() - axis.getY());
            if (d <= params._poleRadius) {
                bottom = Math.min(bottom, p.getZ());
                top = Math.max(top, p.getZ());
            }
        }
        pole = new PoleObject(new Coord3dDouble(axis.getX(), axis.getY(), bottom), new Coord3dDouble(axis.getX(), axis.getY(), top),
                params._poleRadius, detector.DETECTOR_CRS);

        /* Step. The attachments: groups of points around the pole. */
        List<Coord3dDouble> around = new ArrayList<Coord3dDouble>();
        for (Coord3dDouble p : points) {
            double d = Math.hypot(p.getX() - axis.getX(), p.getY() - axis.getY());
            if (d > params._poleRadius && d <= params._attachmentRadius && p.getZ() > bottom + GROUND_MARGIN)
                around.add(p);
        }
        List<Attachment> attachments = new ArrayList<Attachment>();
        for (List<Coord3dDouble> group : Clustering.getClusters3D(around, params._clusterDistance, params._attachmentPtsMin, detector.getProgressMonitor())) {
            Attachment attachment;
            if (params._getCableAttachments && isCable(group, axis, params._attachmentRadius)) {
                attachment = new Attachment(new Cable(new PPCable(PointsUtils.toCloudPoints(group), group.size()), 1.0));
                attachment.setClearance(new Coord3dDouble(axis.getX(), axis.getY(), bottom), bottom);
                attachment.setRepresentationCoordinate(axis, 0.5 * params._attachmentRadius);
            } else {
                attachment = new Attachment(new ArrayList<Coord3dDouble>(group));
                attachment.setClearance(new Coord3dDouble(axis.getX(), axis.getY(), bottom), bottom);
                attachment.setRepresentationCoordinate(axis, params._poleRadius);
            }
            attachment.setFeatureID(attachments.size() + 1);
            attachments.add(attachment);
            pole.addAttachment(attachment);
        }
        pole.setFeatureID(detector.receivedPoles.size() + 1);
        detector.receivedPoles.add(pole);
        detector.addAttachmentsDetected(attachments);
        Message.print(AttachmentsDetector.logTag, "Pole of " + pole.getHeight() + " m with " + attachments.size() + " attachments.");
        if (outputParameters != null)
            outputParameters.put("attachments_count", attachments.size());
    }

    /* The centre of the densest column (cells of the pole radius) within the search radius. */
    private static Coord3dDouble densestColumn(List<Coord3dDouble> points, Coord3dDouble near, double searchRadius, double poleRadius) {
        Map<String, int[]> counts = new HashMap<String, int[]>();
        for (Coord3dDouble p : points)
            if (Math.hypot(p.getX() - near.getX(), p.getY() - near.getY()) <= searchRadius)
                counts.computeIfAbsent((long) Math.floor(p.getX() / poleRadius) + ":" + (long) Math.floor(p.getY() / poleRadius), k -> new int[1])[0]++;
        String best = null;
        for (Map.Entry<String, int[]> e : counts.entrySet())
            if (best == null || e.getValue()[0] > counts.get(best)[0])
                best = e.getKey();
        if (best == null)
            return null;
        String[] ij = best.split(":");
        double cx = (Long.parseLong(ij[0]) + 0.5) * poleRadius, cy = (Long.parseLong(ij[1]) + 0.5) * poleRadius;
        /* The mean of the points around the cell. */
        double x = 0, y = 0;
        int n = 0;
        for (Coord3dDouble p : points)
            if (Math.hypot(p.getX() - cx, p.getY() - cy) <= poleRadius) {
                x += p.getX();
                y += p.getY();
                n++;
            }
        return n == 0 ? null : new Coord3dDouble(x / n, y / n, near.getZ());
    }

    /* A group is a cable when it runs out to the edge of the search and is long compared to its height. */
    private static boolean isCable(List<Coord3dDouble> group, Coord3dDouble axis, double radius) {
        double far = 0;
        for (Coord3dDouble p : group)
            far = Math.max(far, Math.hypot(p.getX() - axis.getX(), p.getY() - axis.getY()));
        SpatialBounds b = PointsUtils.getBounds(group);
        double length = Math.hypot(b.getSizeX(), b.getSizeY());
        return far >= 0.9 * radius && length > 3 * b.getSizeZ();
    }

    /** Adds the pole's axis and the attachments' positions (detector CRS). */
    public void getIntermediateResults(ArrayList<DetectedFeature> features, ArrayList<SpatialInformationObject> objects,
            ArrayList<SpatialPoint> points, ArrayList<SpatialLine> lines, ArrayList<SpatialArea> areas) {
        if (pole == null)
            return;
        SPath axis = new SPath(CoordinateModel.CM_3D);
        axis.moveTo(pole.getBottomCoordinate().getCoordinate());
        axis.lineTo(pole.getTopCoordinate().getCoordinate());
        lines.add(new SpatialLine(axis));
        for (Attachment attachment : pole.getAttachments())
            if (attachment.getRepresentation() != null)
                points.add(SpatialPoint.create(CoordinateModel.CM_3D, attachment.getRepresentation()));
    }
}
