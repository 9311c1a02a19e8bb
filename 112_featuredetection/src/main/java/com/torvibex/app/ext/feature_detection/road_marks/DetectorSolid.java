/*
 * Traces a solid road marking through a point cloud, walking window by window from two start
 * points, and returns the pieces as a solid RoadMark. For each window, detect fetches and
 * ground-filters the cloud points and rotates them so the window runs along Y. It cuts them into
 * short slices and asks detectSliceSegment to find the bright stripe across each slice, using an
 * intensity reference carried from the previous window. The accepted points are rotated back and a
 * line is fitted to them, and the Direction is advanced one window beyond the end nearest the
 * current destination. The fields segments, intermediatePoints and closed are filled as windows
 * are accepted and are read after detect returns.
 */
package com.torvibex.app.ext.feature_detection.road_marks;

import com.torvibex.app.ext.feature_detection.math_tools.Equation2D;
import com.torvibex.app.ext.feature_detection.math_tools.Points2D;
import com.torvibex.app.ext.feature_detection.math_tools.Points3D;
import com.torvibex.app.ext.feature_detection.math_tools.Rotations;
import com.torvibex.orbit.core.coordinate.Coordinate;
import com.torvibex.orbit.core.coordinate.CoordinateUtils;
import com.torvibex.orbit.core.coordinate.ext3d.Coord3dDouble;
import com.torvibex.orbit.core.object.spatial.SpatialBounds;
import com.torvibex.orbitx.pointcloud.model.CloudPoint;
import com.torvibex.tool.message.Message;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class DetectorSolid {
    /**
     * Supplies start points, window bounds and point queries, plus the nested detector whose
     * params and monitor drive every step.
     */
    private Detector detector;
    private RoadMark roadMark;
    /**
     * Accepted windows in the original frame, in detection order; stays null until a window passes
     * every exit check, and isClosedLine compares new windows against it.
     */
    private List<List<CloudPoint>> segments;
    /**
     * Midpoint of each accepted window's two ends, for windows whose ends are found; null until
     * the first window is accepted.
     */
    private List<Coord3dDouble> intermediatePoints;
    /**
     * Holds the previous and current destination of the walk; detect advances it once per window.
     */
    private Direction direction;
    /**
     * Set by isClosedLine when a new window overlaps an older one, and passed to the RoadMark.
     */
    private boolean closed;

    public DetectorSolid(Detector detector) throws Exception {
        this.detector = detector;
        // Zeroes the pixel size on the nested detector's params object itself, before any
        // detection runs.
        this.detector.detector.params._pixelSize = 0;
    }

    /**
     * Runs the window loop until a stop condition is hit, then builds the RoadMark. Returns null
     * if the monitor reports a cancel, and falls back to a segment made of the start points if no
     * window was accepted.
     */
    protected RoadMark detect() throws Exception {
        double minWidthMark = detector.detector.params._minWidthMark;
        double maxWidthMark = detector.detector.params._maxWidthMark;
        double miniSegmentLength = detector.detector.params._miniSegmentLength;
        double miniSegmentGroundMargin = detector.detector.params._miniSegmentGroundMargin;
        double horizStep = detector.detector.params._horizStep;
        double threshold = detector.detector.params._percent_max_intensity;
        double maxDistNull = detector.detector.params._maxDistNull;

        // Elements 0 and 1 are read, so at least two start points are required; their 2D distance
        // becomes the window length estdSize.
        Coord3dDouble[] startPoints = detector.getStartPoints();
        direction = new Direction(startPoints[0], startPoints[1]);
        // Starting stripe width is the middle of the allowed range, e.g. 0.1 and 0.2 give 0.15;
        // the first window replaces it with a measured mean.
        double meanWidth = 0.5f * (minWidthMark + maxWidthMark);
        double avgSize;
        double estdSize = Points2D.distance(startPoints[0], startPoints[1]);
        // Reference {max, mean} intensity; null during the first window, so slice detection then
        // treats no step as dim.
        double[] avgIntensities = null;
        nextCandidate:
        for (int idx = 0; ; ++idx) {
            Utils.print(true, " .. while " + idx);
            if(detector.detector.monitorStopOrCancel()){
                break nextCandidate;
            }
            Coord3dDouble[] boundsSegment;
            if (idx == 0) {
                boundsSegment = detector.getBoundsSegment(direction.getPrevDestination(), direction.getDestination(), 0);
            } else {
                boundsSegment = detector.getBoundsSegment(direction.getPrevDestination(), direction.getDestination(), maxWidthMark);
            }
            double angle = new Equation2D(direction.getPrevDestination(), direction.getDestination()).getAngleToY();
            List<CloudPoint> points = detector.getPoints(SpatialBounds.fromCoordinateList(boundsSegment));
            //remove extra points
            points = SegmentAux.removeExtraPoints(points, boundsSegment, angle);
            // An empty window ends the walk; if it is the first one, detect falls back to the
            // start-point segment.
            if (points.size() == 0) {
                Utils.print(true, "  break, points size == 0");
                break nextCandidate;
            }
            // Points are rotated by the travel angle, then cut into slices along Y and scanned
            // across X for the stripe.
            List<CloudPoint> rotPoints = Rotations.rotate(points, angle);
            Coord3dDouble rotatedPrev = Rotations.rotateCoordinates3D(direction.getPrevDestination(), angle);
            List<List<CloudPoint>> fixedSlices = Points2D.getFixedSlicesY(rotPoints, miniSegmentLength);
            // Slices are reordered to start at the end nearest the previous destination, so
            // detection walks outward from there.
            double d1 = Points3D.distance(rotatedPrev, fixedSlices.get(0));
            double d2 = Points3D.distance(rotatedPrev, fixedSlices.get(fixedSlices.size() - 1));
            if (d1 > d2) {
                Collections.reverse(fixedSlices);
            }

            // Ground filter: each slice keeps only points at most miniSegmentGroundMargin above
            // its lowest point, e.g. lowest Z 10.00 with margin 0.05 drops anything above 10.05.
            for (List<CloudPoint> slice : fixedSlices) {
                if (!slice.isEmpty()) {
                    double min = Points3D.getMinZValue(Points3D.convertToCoordinates(slice));
                    List<CloudPoint> invalid = new ArrayList<>();
                    for (CloudPoint cloudPoint : slice) {
                        if (cloudPoint.getZ() > min + miniSegmentGroundMargin) {
                            invalid.add(cloudPoint);
                        }
                    }
                    slice.removeAll(invalid);
                }
            }
            // Local list shadowing the field; it gets one entry per slice, empty when no stripe
            // was found, until a break ends the scan.
            List<List<CloudPoint>> segments = new ArrayList<>();
            List<CloudPoint> startSegment = new ArrayList<>();
            int countNull = 0;
            // Center of the last found stripe, in the rotated frame; reset to null after a miss,
            // so the next slice is searched only around rotatedPrev.
            Coord3dDouble prevPoint = null;
            for (int i = 0; i < fixedSlices.size(); ++i) {
                startSegment.clear();
                if (prevPoint != null) {
                    List<CloudPoint> slide = fixedSlices.get(i);
                    // Tries rotatedPrev first and uses the last stripe center only when that finds
                    // nothing.
                    for (Coord3dDouble coordinate : new Coord3dDouble[]{rotatedPrev, prevPoint,}) {
                        avgIntensities = detectSliceSegment(slide, coordinate, horizStep,
                                threshold, avgIntensities, meanWidth, startSegment);
                        if (startSegment.size() != 0) {
                            break;
                        }
                    }
                } else {
                    avgIntensities = detectSliceSegment(fixedSlices.get(i), rotatedPrev, horizStep,
                            threshold, avgIntensities, meanWidth, startSegment);
                }


                // Consecutive misses end the scan once their total length exceeds maxDistNull,
                // e.g. slices of 0.5 and maxDistNull 2 stop at the fifth miss (2.5 > 2), not the
                // fourth (2.0).
                if (startSegment.size() == 0) {
                    countNull++;
                    if ((double) countNull * miniSegmentLength > maxDistNull) {
                        Utils.print(true, " break, nulls == " + countNull);
                        break;
                    }
                    prevPoint = null;
                } else {
                    // A stripe farther than one slice length from the last non-empty stripe ends
                    // the slice scan; stripes already collected are kept.
                    if (segments.size() > 0 && segments.get(segments.size() - 1).size() > 0) {
                        double dist = Points3D.distance(startSegment, segments.get(segments.size() - 1));
                        double seg = detector.detector.params._miniSegmentLength;
                        if (dist > seg) {
                            Utils.print(true, " break seg detection, mini dist too last > _miniSegment");
                            Utils.print(true, "   mini dist too last " + dist);
                            Utils.print(true, "   mini segment length  " + detector.detector.params._miniSegmentLength);
                            break;
                        }
                    }
                    if (countNull > 0) {
                        countNull = 0;
                    }

                    SpatialBounds bounds = getBounds(startSegment);
                    prevPoint = bounds.getCenter3D();
                }
                // Stores a copy because startSegment is cleared and reused for the next slice.
                segments.add(new ArrayList<>(startSegment));
            }
            // Only the first window calibrates meanWidth: it averages the X extent (across the
            // stripe in the rotated frame) of slices whose width lies within [minWidthMark,
            // maxWidthMark], and keeps the midpoint if none qualifies.
            if (idx == 0) {
                if (segments.size() > 0) {
                    double sum = 0;
                    int count = 0;
                    for (List<CloudPoint> seg : segments) {
                        SpatialBounds bounds = getBounds(seg);
                        if (bounds.isValid()) {
                            double sizeX = bounds.getSizeX();
                            if (sizeX >= minWidthMark && sizeX <= maxWidthMark) {
                                sum += sizeX;
                                count++;
                            }
                        }
                    }
                    if (count > 0) {
                        meanWidth = sum / (1.0 * count);
                    }
                }
            }
            // All kept slice points of this window, still in the rotated frame.
            List<CloudPoint> seg = flattenSegments(segments);

            SpatialBounds segBounds = SpatialBounds.fromCoordinateList(
                    Points3D.convertToCoordinates(seg).toArray(new Coord3dDouble[seg.size()]));
            if (segBounds.isInvalid()) {
                Utils.print(true, "  break, bounds segment is invalid, one segment size = " + seg.size());
                break nextCandidate;
            }

            // Extent along Y in the rotated frame, i.e. the detected length of this window,
            // compared with estdSize before the window is accepted.
            avgSize = segBounds.getSizeY();
            List<CloudPoint> roadmark = Rotations.rotateBack(seg, angle);
            // Fits a line to the stripe in the original frame. The destination is snapped onto it
            // when it lies more than half of maxWidthMark away; otherwise only its Z is replaced,
            // by the height of the end nearest to it.
            Equation2D equation2D = Equation2D.get(roadmark);
            Coord3dDouble coord = equation2D.getCloserOnLine(direction.getDestination());
            CloudPoint[] end = Points3D.getEndsLine(roadmark);
            if (end == null) {
                Utils.print(true, " break, ends segment == null");
                break nextCandidate;
            }
            double z = end[0].getZ();
            double d3 = CoordinateUtils.distance3D(end[0].getCoordinate(), direction.getDestination());
            double d4 = CoordinateUtils.distance3D(end[1].getCoordinate(), direction.getDestination());
            if (d3 > d4) {
                z = end[1].getZ();
            }

            if (Points2D.distance(coord, direction.getDestination()) > maxWidthMark * 0.5) {
                direction.updateDestination(new Coord3dDouble(coord.getX(), coord.getY(), z));
            } else {
                direction.updateDestination(new Coord3dDouble(direction.getDestination().getX(),
                        direction.getDestination().getY(), z));
            }
            // After the swap, c3dMin is the end nearer the current destination and c3dMax the far
            // end.
            Coord3dDouble bounds[] = Points3D.getEndsLineCoordinates(Points3D.convertToCoordinates(roadmark));
            Coord3dDouble c3dMin = bounds[0].copy();
            Coord3dDouble c3dMax = bounds[1].copy();

            if (Points2D.distance(bounds[0], direction.getDestination()) >
                    Points2D.distance(bounds[1], direction.getDestination())) {
                c3dMin = bounds[1].copy();
                c3dMax = bounds[0].copy();
            }
            // Rotates the ends so the fitted line runs along Y. The next destination goes estdSize
            // beyond the near end, away from the far end, with Z extended by the near-minus-far
            // drop; e.g. near Y 8, far Y 4 and size 4 give Y 12, and Z 1.0 and 1.2 give 0.8.
            angle = new Equation2D(bounds[0], bounds[1]).getAngleToY();
            c3dMin = Rotations.rotateCoordinates3D(c3dMin, angle);
            c3dMax = Rotations.rotateCoordinates3D(c3dMax, angle);
            Coord3dDouble c3dNext = new Coord3dDouble(c3dMin.getX(), c3dMin.getY() + estdSize, c3dMin.getZ() + (c3dMin.getZ() - c3dMax.getZ()));
            if (c3dMin.getY() < c3dMax.getY()) {
                c3dNext.setY(c3dMin.getY() - estdSize);
            }
            c3dNext = Rotations.rotateBackCoordinates3D(c3dNext, angle);

            // Snaps the projected point back onto the fitted line in XY before queuing it as the
            // next destination.
            coord = equation2D.getCloserOnLine(c3dNext);
            c3dNext.setX(coord.getX());
            c3dNext.setY(coord.getY());
            direction.addNewDestination(c3dNext);

            // New intensity reference for the next window: the means of the per-slice max and mean
            // intensities, skipping empty slices; left unchanged when every slice was empty.
            double sumX = 0;
            double sumY = 0;
            int count = 0;
            for (List<CloudPoint> segment : segments) {
                double[] data = getIntensityStats(segment);
                if (data != null) {
                    count++;
                    sumX += data[0];
                    sumY += data[1];
                }
            }
            if (count != 0) {
                avgIntensities = new double[]{sumX / count, sumY / count};
            }
            // condition to exit loop
            if (avgSize < threshold * estdSize) {
                Utils.print(true, " break, length dif do length da window");
                Utils.print(true, "    length = " + avgSize + "  window = " + estdSize);
                break nextCandidate;
            }
            // A closing window is not stored; isClosedLine ignores the two most recently stored
            // windows.
            if(isClosedLine(roadmark)){
                Message.print("DetectorRoadMarks", "Stop detection: road marking line is closed.");
                break nextCandidate;
            }
            if (this.segments == null) {
                this.segments = new ArrayList<>();
                if (direction.getSizeLog() == 3) {
                    this.segments.add(Arrays.asList(Points3D.convertToCloudPoints(new Coord3dDouble[]{direction.getStart()})));
                }
            }
            if (intermediatePoints == null) {
                intermediatePoints = new ArrayList<>();
            }
            // Stored even with fewer than two points; only the midpoint below needs two.
            this.segments.add(roadmark);
            if (roadmark.size() < 2) {
                continue;
            }
            Coord3dDouble[] midPoint = SegmentAux.getSegmentEnds(roadmark);
            if (midPoint.length != 2) {
                continue;
            }
            // Midpoint of the two segment ends, so intermediatePoints gains one entry per window
            // whose ends are found.
            CloudPoint pt = new CloudPoint();
            pt.setX(0.5 * (midPoint[0].getX() + midPoint[1].getX()));
            pt.setY(0.5 * (midPoint[0].getY() + midPoint[1].getY()));
            pt.setZ(0.5 * (midPoint[0].getZ() + midPoint[1].getZ()));
            intermediatePoints.add(pt.getCoordinate());

        }
        // Only monitorCancel discards the result; when the loop exits on monitorStopOrCancel
        // without a cancel, the windows gathered so far are returned.
        if(detector.detector.monitorCancel()) {
            return null;
        }
        // segments here is the field, not the loop's local list.
        if(segments == null || segments.isEmpty()){
            Message.print("DetectorRoadMarks", "No segments detected, creating generic solid line segment.");
            if(segments == null) segments = new ArrayList<>();
            segments.add(getGenericSegment(detector.getStartPoints()));
        }
        roadMark = new RoadMark(segments, RoadMark.LINE_TYPE_SOLID, closed);
        return roadMark;
    }

    /**
     * Returns true and sets closed when the 2D bounds of the new points overlap those of any
     * stored window except the last two; with two or fewer stored windows the loop body never
     * runs.
     */
    private boolean isClosedLine(List<CloudPoint> points){
        if(segments != null && !segments.isEmpty()) {
            SpatialBounds bounds = Utils.getBounds(points);
            //skip the last two segments
            for (int i = 0; i < segments.size() - 2; i++) {
                SpatialBounds segBounds = Utils.getBounds(segments.get(i));
                if (segBounds.hasOverlap2D(bounds)) {
                    closed = true;
                    return true;
                }
            }
            return false;
        }else{
            return false;
        }
    }

    /**
     * Finds the stripe across one slice, starting at startPoint's X, and puts its points into
     * currSegment, leaving it empty when none is found. The returned array is the avgIntensities
     * argument on every path.
     */
    private static double[] detectSliceSegment(List<CloudPoint> slice, Coord3dDouble startPoint,
                                               double horizStep, double thresholdMaxIntensity,
                                               double[] avgIntensities, double minSegmentWidth,
                                               List<CloudPoint> currSegment) {
        if (slice.size() == 0) {
            return avgIntensities;
        }

        SpatialBounds bounds = getBounds(slice);
        // Current [left, right] X edges of the stripe; both start at the start point and are
        // widened step by step.
        double[] rangeXV2 = {startPoint.getX(), startPoint.getX()};
        List<CloudPoint> segment = new ArrayList<>();
        boolean rightVoidFound = false;
        double offset = horizStep;
        //right
        double[] localAvgIntensity = avgIntensities;
        // Right scan: each step looks only at points between the current right edge and
        // startX+offset. A step is dim when both its max and mean fall below thresholdMaxIntensity
        // times the reference, e.g. 0.6 with reference 200/120 means max < 120 and mean < 72. The
        // second dim step ends the scan, and any other non-empty step moves the right edge.
        while (true) {
            if (startPoint.getX() + offset >= bounds.getMaxX()) {
                break;
            }
            segment = getPointsInRangeX(slice, rangeXV2[1], startPoint.getX() + offset);
            if (segment.size() > 0) {
                double[] data = getIntensityStats(segment);
                int countEmpty = 0;
                if (localAvgIntensity != null) {
                    if (data[0] < thresholdMaxIntensity * localAvgIntensity[0]) {
                        countEmpty++;
                    }
                    if (data[1] < thresholdMaxIntensity * localAvgIntensity[1]) {
                        countEmpty++;
                    }
                }
                if (countEmpty >= 2) {
                    if (!rightVoidFound) {
                        rightVoidFound = true;
                    } else {
                        break;
                    }
                } else {
                    rangeXV2[1] = startPoint.getX() + offset;
                }
            }
            offset += horizStep;
        }
        //left
        offset = horizStep;
        boolean leftVoidFound = false;
        localAvgIntensity = avgIntensities;
        // The left scan mirrors the right one and skips empty steps. A non-dim step with a higher
        // mean than the local reference, or any non-dim step when there is none, becomes the
        // reference for the rest of this scan only.
        while (true) {
            if (bounds.getMinX() >= startPoint.getX() - offset) {
                break;
            }
            segment = getPointsInRangeX(slice, startPoint.getX() - offset, rangeXV2[0]);
            if (segment.size() == 0) {
                offset += horizStep;
                continue;
            }
            double[] data = getIntensityStats(segment);
            int countEmpty = 0;
            if (localAvgIntensity != null) {
                if (data[0] < thresholdMaxIntensity * localAvgIntensity[0]) {
                    countEmpty++;
                }
                if (data[1] < thresholdMaxIntensity * localAvgIntensity[1]) {
                    countEmpty++;
                }
            }
            if (countEmpty >= 2) {
                if (!leftVoidFound) {
                    leftVoidFound = true;
                } else {
                    break;
                }
            } else {
                if (localAvgIntensity == null || data[1] > localAvgIntensity[1]) {
                    localAvgIntensity = data;
                }
                rangeXV2[0] = startPoint.getX() - offset;
            }
            offset += horizStep;

        }
        // When the width is outside [minSegmentWidth, 1.3×minSegmentWidth], a window exactly
        // minSegmentWidth wide slides from the left edge in horizStep steps while it ends before
        // the right edge. The window whose mean intensity most exceeds the rest of the slice wins,
        // e.g. edges 0 and 0.4, width 0.15 and step 0.1 test windows starting at 0, 0.1 and 0.2. A
        // too-narrow range fits no window and is kept.
        double currentWidth = rangeXV2[1] - rangeXV2[0];
        if (currentWidth > 1.3 * minSegmentWidth || currentWidth < minSegmentWidth) {
            double[] bestDiffRange = null;
            Double bestDiff = null;
            double value = rangeXV2[0];
            while (true) {
                if (value + minSegmentWidth < rangeXV2[1]) {
                    List<CloudPoint> inRange = getPointsInRangeX(slice, value, value + minSegmentWidth);
                    List<CloudPoint> outRange = new ArrayList<>(slice);
                    outRange.removeAll(inRange);
                    double diff = getMeanIntensity(inRange) - getMeanIntensity(outRange);
                    if (bestDiff == null || diff > bestDiff) {
                        bestDiff = diff;
                        bestDiffRange = new double[]{value, value + minSegmentWidth};
                    }
                } else {
                    break;
                }
                value += horizStep;
            }
            if (bestDiffRange != null) {
                rangeXV2 = bestDiffRange.clone();
            }
        }
        // Final check against the caller's reference: the stripe is dropped when both its max and
        // mean are below half the threshold share, e.g. 0.6 with reference 200/120 drops it for
        // max < 60 and mean < 36.
        currSegment.addAll(getPointsInRangeX(slice, rangeXV2[0], rangeXV2[1]));
        double[] data = getIntensityStats(currSegment);
        List<CloudPoint> other = new ArrayList<>(slice);
        other.removeAll(currSegment);
        if (avgIntensities != null && data != null) {
            int countEmpty = 0;
            if (data[0] < 0.5 * thresholdMaxIntensity * avgIntensities[0]) {
                countEmpty++;
            }
            if (data[1] < 0.5 * thresholdMaxIntensity * avgIntensities[1]) {
                countEmpty++;
            }
            if (countEmpty >= 2) {
                currSegment.clear();
                return avgIntensities;
            }
        }
        return avgIntensities;
    }

    /**
     * Inclusive at both ends, so a point on a shared boundary falls into both neighbouring steps.
     */
    private static List<CloudPoint> getPointsInRangeX(List<CloudPoint> slice, double minX, double maxX) {
        List<CloudPoint> currSegment = new ArrayList<>();
        for (CloudPoint cloudPoint : slice) {
            if (cloudPoint.getX() >= minX && cloudPoint.getX() <= maxX) {
                currSegment.add(cloudPoint);
            }
        }
        return currSegment;
    }

    /**
     * An empty list gives 0.0/0.0, which is NaN in Java floating point.
     */
    private static double getMeanIntensity(List<CloudPoint> list) {
        double sum = 0;
        for (CloudPoint cloudPoint : list) {
            sum += (double) cloudPoint.getIntensity();
        }
        return sum / (1.0 * list.size());
    }

    /**
     * Returns {max intensity, mean intensity}, or null for a null or empty list; callers either
     * test for null or pass a non-empty list.
     */
    private static double[] getIntensityStats(List<CloudPoint> list) {
        if (list == null || list.size() == 0) {
            return null;
        } else {
            Integer max = null;
            double sum = 0;
            for (CloudPoint p : list) {
                int intensity = p.getIntensity();
                sum += intensity;
                if (max == null || intensity > max) {
                    max = intensity;
                }
            }
            return new double[]{max, sum / (double) list.size()};
        }

    }

    /**
     * Concatenates the slices in order and skips null entries; empty slices add nothing.
     */
    private static List<CloudPoint> flattenSegments(List<List<CloudPoint>> segments) {
        List<CloudPoint> result = new ArrayList<>();
        for (List<CloudPoint> pList : segments) {
            List<CloudPoint> list = pList;
            if (list != null) {
                result.addAll(list);
            }
        }
        return result;
    }

    /**
     * A null or empty list gives a default-constructed SpatialBounds, which the first-window width
     * calibration filters out with isValid.
     */
    private static SpatialBounds getBounds(List<CloudPoint> list) {
        if (list == null || list.isEmpty()) {
            return new SpatialBounds();
        }
        SpatialBounds spatialBounds = SpatialBounds.fromCoordinateList(Points3D.convertToCoordinates(list).toArray(new Coord3dDouble[list.size()]));
        return spatialBounds;
    }


    /**
     * Null until detect accepts its first window.
     */
    protected List<Coord3dDouble> getIntermediatePoints(){
        return intermediatePoints;
    }

    /**
     * Turns each coordinate into a CloudPoint carrying only X, Y and Z; detect uses this as the
     * fallback segment when no window is accepted.
     */
    protected static List<CloudPoint> getGenericSegment(Coord3dDouble[] coordinates) {
        List<CloudPoint> result = new ArrayList<>();
        for (Coord3dDouble c3d : coordinates) {
            CloudPoint cp = new CloudPoint();
            cp.setX(c3d.getX());
            cp.setY(c3d.getY());
            cp.setZ(c3d.getZ());
            result.add(cp);
        }
        return result;
    }

}
