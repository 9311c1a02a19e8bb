/*
 * Splits line geometry at the points where lines cross or nearly touch, so that the resulting
 * pieces meet only at their ends. Each public makePlanigraph variant puts its input into a list
 * and hands it to cutPaths or cutObjects; these first gather crossing coordinates for every pair
 * of inputs whose bounds, widened by the tolerance dxy, overlap, then cut each input at those
 * coordinates. Crossings come from getIntersections, which tests every segment of one path against
 * every segment of another; cutting goes from path to part to one coordinate at a time. cutPaths
 * gathers crossings in parallel blocks through TaskManager, while cutObjects works sequentially
 * and numbers new pieces from a shared MLong counter.
 */
package com.torvibex.orbitx.interactive.edit.function.point;

import com.torvibex.orbit.core.coordinate.Coordinate;
import com.torvibex.orbit.core.geom.OBounds2D;
import com.torvibex.orbit.core.geom.OLine2D;
import com.torvibex.orbit.core.geom.OPoint2D;
import com.torvibex.orbit.core.model.Model;
import com.torvibex.orbit.core.model.definition.ModelDefinition;
import com.torvibex.orbit.core.object.SpatialInformationObject;
import com.torvibex.orbit.core.object.spatial.SpatialBounds;
import com.torvibex.orbit.core.object.spatial.SpatialLine;
import com.torvibex.orbit.core.object.spatial.SpatialObject;
import com.torvibex.orbit.core.object.spatial.SpatialPath;
import com.torvibex.orbit.core.spath.SPart;
import com.torvibex.orbit.core.spath.SPath;
import com.torvibex.orbit.core.spath.segment.LineSegment;
import com.torvibex.orbit.core.spath.segment.LineSegmentIterator;
import com.torvibex.orbit.system.client.I_DataSet;
import com.torvibex.orbitx.uif.selection.ObjectWrapper;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.mutable.MLong;
import com.torvibex.tool.progress.ProgressMonitor;
import com.torvibex.tool.task.TaskManager;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Helper methods for making planigraph.
 */
public final class Planigraph {

    /**
     * Get the line segments of a part.
     *
     * @param part SPart.
     * @return LineSegment.
     */
    private static LineSegment[] toSegments(SPart part) {
        // Collects the segments in iteration order so that callers can index them and tell the
        // first segment (index 0) from the last (length - 1), which decides where extrapolation
        // past a part's end is allowed.
        ArrayList segs = new ArrayList();
        LineSegmentIterator it = LineSegmentIterator.fromPart(part, 0);
        while (it.hasNext()) {
            segs.add(it.next());
        }
        return (LineSegment[]) segs.toArray(new LineSegment[0]);
    }

    /**
     * Return true if two values create an interval smaller than a tolerance.
     *
     * @param line    OLine2D.
     * @param p       double.
     * @param pRef    double.
     * @param dxyTest double.
     * @return boolean.
     */
    private static boolean isWithinTolerance(OLine2D line, double p, double pRef, double dxyTest) {
        // The parameter gap is scaled by the line length to give a distance in coordinate units;
        // e.g. length 10, p -0.05 and pRef 0 give 0.5, which passes for dxy 1 but not for dxy 0.5,
        // since the comparison is strict.
        double dist = line.getLength() * Math.abs(p - pRef);
        if (dist < dxyTest) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Find the intersection coordinates of two parts.
     *
     * @param part0 SPart.
     * @param part1 SPart.
     * @param dxy   double.
     * @return Coordinate[].
     */
    private static Coordinate[] findIntersectionCoordinates(SPart part0, SPart part1, double dxy) {
        // Get line segments
        LineSegment[] segs0 = toSegments(part0);
        LineSegment[] segs1 = toSegments(part1);

        // Find intersections
        ArrayList coordinates = new ArrayList();
        // Each segment of part0 is tested against each segment of part1, so the work grows with
        // the product of their segment counts. The list is not deduplicated here; repeated points
        // are dropped later by addUniqueCoordinate.
        for (int iSeg0 = 0; iSeg0 < segs0.length; iSeg0++) {
            LineSegment seg0 = segs0[iSeg0];
            // Segments for which isVertical is true take no part in the test, and the same holds
            // for part1's segments below.
            if (seg0.isVertical()) {
                continue;
            }
            Coordinate p00 = seg0.getPoint0();
            Coordinate p01 = seg0.getPoint1();
            OLine2D line0 = OLine2D.fromSegment(seg0);
            // The first and last flags let a crossing lie beyond the part's own free ends within
            // dxy; an inner segment must contain the crossing itself.
            boolean bLine0FirstSegment = (iSeg0 == 0);
            boolean bLine0LastSegment = (iSeg0 == segs0.length - 1);

            for (int iSeg1 = 0; iSeg1 < segs1.length; iSeg1++) {
                LineSegment seg1 = segs1[iSeg1];
                if (seg1.isVertical()) {
                    continue;
                }
                Coordinate p10 = seg1.getPoint0();
                Coordinate p11 = seg1.getPoint1();
                OLine2D line1 = OLine2D.fromSegment(seg1);
                boolean bLine1FirstSegment = (iSeg1 == 0);
                boolean bLine1LastSegment = (iSeg1 == segs1.length - 1);

                // Shared vertex: keep it unless it is an end point of both parts
                if (p00.isEqual2D(p10) || p00.isEqual2D(p11)) {
                    // A vertex of seg0 shared with seg1 is reported unless it is an end of both
                    // parts. E.g. a line ending on a vertex in the middle of another yields that
                    // vertex, because it is an end of part1 only; two lines that merely share an
                    // end point are not reported by this check. Only seg0's own end points are
                    // compared, and its start is tried before its end.
                    boolean bIsPart0StartOrEndPoint = part0.getStartCoordinate().isEqual2D(p00) || part0.getEndCoordinate().isEqual2D(p00);
                    boolean bIsPart1StartOrEndPoint = part1.getStartCoordinate().isEqual2D(p00) || part1.getEndCoordinate().isEqual2D(p00);
                    if (!bIsPart0StartOrEndPoint || !bIsPart1StartOrEndPoint) {
                        coordinates.add(seg0.getPoint0());
                    }
                } else if (p01.isEqual2D(p10) || p01.isEqual2D(p11)) {
                    boolean bIsPart0StartOrEndPoint = part0.getStartCoordinate().isEqual2D(p01) || part0.getEndCoordinate().isEqual2D(p01);
                    boolean bIsPart1StartOrEndPoint = part1.getStartCoordinate().isEqual2D(p01) || part1.getEndCoordinate().isEqual2D(p01);
                    if (!bIsPart0StartOrEndPoint || !bIsPart1StartOrEndPoint) {
                        coordinates.add(seg0.getPoint1());
                    }
                } else {
                    // A null result skips the pair. Both directions are asked because the code
                    // treats each value as a parameter along its own line: lim0 along line0, lim1
                    // along line1.
                    Double p0Cross = line0.checkIntersection(line1);
                    if (p0Cross != null) {
                        Double p1Cross = line1.checkIntersection(line0);
                        if (p1Cross != null) {
                            double lim0 = p0Cross.doubleValue();
                            double lim1 = p1Cross.doubleValue();

                            //If lim0 is not in the interval [0 1], check if
                            //lim0 is inside the tolerance dxy.
                            boolean ok0 = ((lim0 >= 0) && (lim0 <= 1)) ||
                                    (bLine0FirstSegment && Planigraph.isWithinTolerance(line0, lim0, 0, dxy)) ||
                                    (bLine0LastSegment && Planigraph.isWithinTolerance(line0, lim0, 1, dxy));

                            // A crossing counts only when it lies on both segments or within dxy
                            // beyond a free part end. E.g. part1's last segment of length 20 stops
                            // 0.4 short of part0: lim1 is 1.02, 20 * 0.02 = 0.4 < dxy 1, so the
                            // point is accepted and the undershoot will be closed.
                            boolean ok1 = ((lim1 >= 0) && (lim1 <= 1)) ||
                                    (bLine1FirstSegment && Planigraph.isWithinTolerance(line1, lim1, 0, dxy)) ||
                                    (bLine1LastSegment && Planigraph.isWithinTolerance(line1, lim1, 1, dxy));

                            boolean okToAddCoord = ok0 && ok1;

                            if (okToAddCoord) {
                                // The point is taken on seg0's line, so it can lie just beyond
                                // part0's end when ok0 relied on the tolerance.
                                Coordinate c = seg0.getPoint(lim0);
                                coordinates.add(c);
                            }
                        }
                    }
                }
            }
        }
        return (Coordinate[]) coordinates.toArray(new Coordinate[0]);
    }

    /**
     * Return the intersections of two paths.
     *
     * @param path0 SPath.
     * @param path1 SPath.
     * @param dxy   double.
     * @return Coordinate[].
     */
    public static Coordinate[] getIntersections(SPath path0, SPath path1, double dxy) {
        // Every part of path0 is paired with every part of path1; parts of the same path are not
        // compared with each other. Results are concatenated without removing duplicates.
        ArrayList coords = new ArrayList();
        for (int iPart0 = 0; iPart0 < path0.getPartCount(); iPart0++) {
            SPart part0 = path0.getPart(iPart0);
            for (int iPart1 = 0; iPart1 < path1.getPartCount(); iPart1++) {
                SPart part1 = path1.getPart(iPart1);
                Coordinate[] coords2 = findIntersectionCoordinates(part0, part1, dxy);
                for (int i = 0; i < coords2.length; i++) {
                    coords.add(coords2[i]);
                }
            }
        }
        return (Coordinate[]) coords.toArray(new Coordinate[0]);
    }

    /**
     * Add a new unique coordinate in the array list.
     *
     * @param coords ArrayList.
     * @param coord  Coordinate.
     */
    private static void addUniqueCoordinate(ArrayList<Coordinate> coords, Coordinate coord) {
        // Linear scan with 2D equality, so n additions cost about n²/2 comparisons; the first
        // stored copy of a point is the one kept.
        for (int i = 0; i < coords.size(); i++) {
            Coordinate c = coords.get(i);
            if (c.isEqual2D(coord)) {
                return;
            }
        }
        coords.add(coord);
    }

    /**
     * Collect intersections within a limited range.
     *
     * @param objects ArrayList.
     * @param beginI  int.
     * @param endI    int.
     * @param dxy     double.
     * @param coords  ArrayList.
     */
    static void collectIntersectionsInRange(ArrayList<SpatialPath> objects, int beginI, int endI, double dxy, ArrayList<Coordinate> coords) {
        // Rows beginI to endI-1 are paired with every later object in the whole list (j > i), so
        // ranges that together cover 0..size examine each unordered pair exactly once; early
        // ranges carry more pairs than late ones.
        for (int i = beginI; i < endI; i++) {
            SpatialPath obj0 = objects.get(i);
            SpatialBounds bounds0 = obj0.getBounds();
            // obj0's bounds are widened by dxy on every side so that pairs whose gap is below the
            // tolerance, which may still meet through end extension, are not filtered out.
            // Example: x from 0 to 10 with dxy 0.5 becomes -0.5 to 10.5.
            SpatialBounds expandedBounds0 =
                    SpatialBounds.fromXY(bounds0.getMinX() - dxy, bounds0.getMinY() - dxy, bounds0.getMaxX() + dxy, bounds0.getMaxY() + dxy);

            for (int j = i + 1; j < objects.size(); j++) {
                SpatialPath obj1 = objects.get(j);
                SpatialBounds bounds1 = obj1.getBounds();
                if (!bounds1.hasOverlap2D(expandedBounds0)) {
                    continue;
                }
                Coordinate[] iCoords = getIntersections(obj0.getPath(), obj1.getPath(), dxy);
                if (iCoords.length != 0) {
                    // The lock covers the whole check-then-add of addUniqueCoordinate, so callers
                    // sharing this list cannot interleave, store the same point twice or corrupt
                    // the list.
                    synchronized (coords) {
                        for (int c = 0; c < iCoords.length; c++) {
                            addUniqueCoordinate(coords, iCoords[c]);
                        }
                    }
                }
            }
        }
    }

    /**
     * Find all intersection points.
     *
     * @param objects ArrayList.
     * @param dxy     double.
     * @param pm      ProgressMonitor.
     * @return Coordinate[].
     */
    private static Coordinate[] findAllIntersections(ArrayList<SpatialPath> objects, double dxy, ProgressMonitor pm) {
        ArrayList coords = new ArrayList();

        // Split into about 100 blocks
        int blockSize = objects.size() / 100;
        // With fewer than 100 objects the division gives 0, which would make the task-count
        // division below fail; one object per block is the floor.
        if (blockSize == 0) {
            blockSize = 1;
        }
        // Ceiling division: 250 objects give blockSize 2 and 125 tasks; 1050 give blockSize 10 and
        // 105 tasks, the last covering 1040..1049; an empty list gives (0 - 1) / 1 + 1 = 0 tasks.
        int nTasks = (objects.size() - 1) / blockSize + 1;
        // One counter, one monitor and one coords list are handed to every task.
        AtomicInteger idx = new AtomicInteger(0);
        if (pm != null) {
            pm.newTask("Finding intersections", 0, objects.size());
        }

        // Wrap tasks
        ArrayList tasks = new ArrayList(nTasks);
        for (int iTask = 0; iTask < nTasks; iTask++) {
            int beginI = iTask * blockSize;
            int endI = beginI + blockSize;
            // Clamps the last block when the size is not a multiple of blockSize.
            if (endI > objects.size()) {
                endI = objects.size();
            }
            tasks.add(new FindIntersectionTask(
                    objects,
                    dxy,
                    beginI, endI,
                    idx,
                    pm,
                    coords));
        }

        // Run tasks
        Message.print("Planigraph", "Finding intersections (" + objects.size() + " lines)");
        long t0 = System.currentTimeMillis();
        try {
            // The result list is read right after this call, so the tasks' additions must be
            // complete when it returns.
            TaskManager.run("Planigraph", tasks);
        } catch (Exception e) {
            // A failed run is logged and then thrown, so no partial result is returned.
            Message.printError("Planigraph", e, "Error while running task");
            // Restores the interrupt flag that catching InterruptedException clears, so callers up
            // the stack can still see the interrupt.
            if (e instanceof InterruptedException) {
                Thread.currentThread().interrupt();
            }
            throw new IllegalStateException("Finding intersections failed", e);
        }

        // Result
        long t1 = System.currentTimeMillis();
        Message.print("Planigraph", "Found " + coords.size() + " intersections in " + (t1 - t0) + " ms");

        return (Coordinate[]) coords.toArray(new Coordinate[0]);
    }

    /**
     * Split a part at a coordinate.
     *
     * @param part  SPart.
     * @param coord Coordinate.
     * @param dxy   double.
     * @return SPart[].
     */
    private static SPart[] splitPartAtCoordinate(SPart part, Coordinate coord, double dxy) {
        // Ignore coordinates at part endpoints (no split needed)
        if (part.getStartCoordinate().isEqual2D(coord)) {
            // A coordinate on either end needs no cut; null tells the caller the part is
            // unchanged, the same value used when no segment holds the coordinate.
            return null;
        } else if (part.getEndCoordinate().isEqual2D(coord)) {
            return null;
        } else {
            OPoint2D o2dCoord = OPoint2D.fromCoordinate(coord, false);
            // Segments are walked from the start and each branch below returns, so one call makes
            // at most one cut; a coordinate on an inner vertex is met first as pb of the segment
            // ending there.
            Coordinate[] coords = part.listCoordinates();
            for (int i = 0; i < coords.length - 1; i++) {
                Coordinate pa = coords[i];
                Coordinate pb = coords[i + 1];

                // Ignore zero-length segments
                if (pb.isEqual2D(pa)) {
                    // Zero-length segments have no direction to project onto.
                    continue;
                }

                // Compute projection of coordinate on segment
                boolean firstSegment = (i == 0);
                boolean lastSegment = (i == coords.length - 2);
                OLine2D seg = OLine2D.fromCoordinates(pa, pb);
                // The code treats u 0 as pa and 1 as pb; values outside 0..1 are judged by the
                // tolerance checks below.
                double u = seg.getProjection(o2dCoord);

                double dist = seg.getPoint(u).getDistance(o2dCoord);
                // Only coordinates within 1e-9 of the projected point go on; one further away is
                // never used to cut, whatever dxy is.
                if (dist > 1e-9) {
                    continue;
                }

                // ok0 and ok1 are tested before the interior case, so a point near a free end
                // moves that end instead of cutting. Example: first segment length 10, dxy 1, u
                // 0.05 gives 0.5 < 1, so the start moves to the point and the 0.5 stub is dropped;
                // u -0.05 extends the start by 0.5 instead.
                boolean ok0 = firstSegment && isWithinTolerance(seg, u, 0, dxy);
                boolean ok1 = lastSegment && isWithinTolerance(seg, u, 1, dxy);
                boolean ok01 = (u >= 0 && u <= 1);

                // Split segment i near extremity
                if (ok0) {
                    if (i == 0) {
                        // Returns one part whose first point is replaced by coord, keeping
                        // coords[1] onwards.
                        SPart part2 = new SPart(part.getCoordinateModel());
                        part2.moveTo(coord.copy());
                        for (int iPt2 = 1; iPt2 < coords.length; iPt2++) {
                            part2.lineTo(coords[iPt2]);
                        }
                        return new SPart[]{part2};
                    } else {
                        SPart part0 = new SPart(part.getCoordinateModel());
                        for (int iPt0 = 0; iPt0 < i; iPt0++) {
                            if (iPt0 == 0) {
                                part0.moveTo(coords[iPt0]);
                            } else {
                                part0.lineTo(coords[iPt0]);
                            }
                        }
                        part0.lineTo(coord.copy());
                        SPart part1 = new SPart(part.getCoordinateModel());
                        part1.moveTo(coord.copy());
                        for (int iPt1 = i + 1; iPt1 < coords.length; iPt1++) {
                            part1.lineTo(coords[iPt1]);
                        }
                        return new SPart[]{part0, part1};
                    }
                } else if (ok1) {
                    if (i == coords.length - 2) {
                        // Returns one part whose last point is replaced by coord: all points but
                        // the last, then coord.
                        SPart part0 = new SPart(part.getCoordinateModel());
                        for (int iPt0 = 0; iPt0 < coords.length - 1; iPt0++) {
                            if (iPt0 == 0) {
                                part0.moveTo(coords[iPt0]);
                            } else {
                                part0.lineTo(coords[iPt0]);
                            }
                        }
                        part0.lineTo(coord.copy());
                        return new SPart[]{part0};
                    } else {
                        SPart part0 = new SPart(part.getCoordinateModel());
                        for (int iPt0 = 0; iPt0 <= i; iPt0++) {
                            if (iPt0 == 0) {
                                part0.moveTo(coords[iPt0]);
                            } else {
                                part0.lineTo(coords[iPt0]);
                            }
                        }
                        part0.lineTo(coord.copy());
                        SPart part1 = new SPart(part.getCoordinateModel());
                        part1.moveTo(coord.copy());
                        for (int iPt1 = i + 2; iPt1 < coords.length; iPt1++) {
                            part1.lineTo(coords[iPt1]);
                        }
                        return new SPart[]{part0, part1};
                    }
                } // Split segment i at exact position
                else if (pb.isEqual2D(coord)) {
                    // Checked before the interior case because with coord equal to pb, u is 1 and
                    // the interior branch would start the second piece with pb twice, a
                    // zero-length segment. Both pieces share pb: the first ends there and the
                    // second resumes at coords[i+2].
                    SPart part0 = new SPart(part.getCoordinateModel());
                    for (int iPt0 = 0; iPt0 <= i; iPt0++) {
                        if (iPt0 == 0) {
                            part0.moveTo(coords[iPt0]);
                        } else {
                            part0.lineTo(coords[iPt0]);
                        }
                    }
                    part0.lineTo(pb.copy());
                    SPart part1 = new SPart(part.getCoordinateModel());
                    part1.moveTo(pb.copy());
                    for (int iPt1 = i + 2; iPt1 < coords.length; iPt1++) {
                        part1.lineTo(coords[iPt1]);
                    }
                    return new SPart[]{part0, part1};
                } else if (ok01) {
                    // A point inside segment i: the first piece keeps points 0..i and ends at
                    // coord, the second starts at coord and keeps the rest. E.g. points A, B, C
                    // with coord between B and C (i = 1) give A, B, coord and coord, C.
                    SPart part0 = new SPart(part.getCoordinateModel());
                    for (int iPt0 = 0; iPt0 <= i; iPt0++) {
                        if (iPt0 == 0) {
                            part0.moveTo(coords[iPt0]);
                        } else {
                            part0.lineTo(coords[iPt0]);
                        }
                    }
                    part0.lineTo(coord.copy());
                    SPart part1 = new SPart(part.getCoordinateModel());
                    part1.moveTo(coord.copy());
                    for (int iPt1 = i + 1; iPt1 < coords.length; iPt1++) {
                        part1.lineTo(coords[iPt1]);
                    }
                    return new SPart[]{part0, part1};
                }
            }
            // Reached when no segment holds the coordinate within 1e-9, or its u lies outside 0..1
            // beyond what the tolerance allows.
            return null;
        }
    }

    /**
     * Split a part at several coordinates.
     *
     * @param part   SPart.
     * @param bounds SpatialBounds.
     * @param coords Coordinate[].
     * @param dxy    double.
     * @return SPart[].
     */
    private static SPart[] splitPartAtCoordinates(SPart part, SpatialBounds bounds, Coordinate[] coords, double dxy) {
        // The list holds the current pieces, starting with the whole part; a piece that is cut is
        // replaced by its children at the end of the list, so the order of pieces does not follow
        // the line.
        ArrayList parts = new ArrayList();
        parts.add(part);
        boolean splitted = false;
        for (int iCoord = 0; iCoord < coords.length; iCoord++) {
            Coordinate coord = coords[iCoord];
            // Coordinates whose dxy box misses the bounds are skipped without trying any piece;
            // the bounds are those passed in, not those of the pieces made so far.
            if (!bounds.hasOverlapXY(coord.getX() - dxy, coord.getY() - dxy, coord.getX() + dxy, coord.getY() + dxy)) {
                continue;
            }
            for (int iPart = 0; iPart < parts.size(); iPart++) {
                SPart part0 = (SPart) parts.get(iPart);
                // A coordinate changes at most one piece: the first that accepts it, after which
                // the loop breaks, which also keeps the index valid after the list is changed.
                SPart[] childParts = splitPartAtCoordinate(part0, coord, dxy);
                if (childParts != null) {
                    parts.remove(iPart);
                    for (int iPart2 = 0; iPart2 < childParts.length; iPart2++) {
                        SPart childPart = childParts[iPart2];
                        parts.add(childPart);
                    }
                    // A result that only moves an end (one child) also counts as a change.
                    splitted = true;
                    break;
                }
            }
        }

        // Not splitted
        if (!splitted) {
            // null means no coordinate changed the part, so the caller can keep its original.
            return null;
        }

        return (SPart[]) parts.toArray(new SPart[0]);
    }

    /**
     * Split a path at several coordinates.
     *
     * @param path   SPath.
     * @param bounds SpatialBounds.
     * @param coords Coordinate[].
     * @param dxy    double.
     * @return SPart[].
     */
    private static SPart[] splitPathAtCoordinates(SPath path, SpatialBounds bounds, Coordinate[] coords, double dxy) {
        ArrayList parts = new ArrayList();
        boolean splitted = false;
        for (int iPart = 0; iPart < path.getPartCount(); iPart++) {
            // Each part is converted with toLinePart(0) before cutting, but an unchanged part is
            // added as stored in the path rather than the converted copy.
            SPart part = path.getPart(iPart).toLinePart(0);
            SPart[] childParts = splitPartAtCoordinates(part, bounds, coords, dxy);
            if (childParts == null) {
                parts.add(path.getPart(iPart));
            } else {
                for (int iPart2 = 0; iPart2 < childParts.length; iPart2++) {
                    SPart childPart = childParts[iPart2];
                    parts.add(childPart);
                }
                // Pieces from all parts go into one flat list; the grouping into the parts of the
                // original path is not kept.
                splitted = true;
            }
        }
        // Not splitted
        if (!splitted) {
            // A path with several parts is returned as null, and so kept whole, unless at least
            // one of its parts changed.
            return null;
        }
        return (SPart[]) parts.toArray(new SPart[0]);
    }

    /**
     * Split an object at several coordinates.
     *
     * @param spatialObject SpatialInformationObject.
     * @param coords        Coordinate[].
     * @param idCounter     MLong
     * @param dxy           double.
     * @return SpatialInformationObject[].
     */
    private static SpatialInformationObject[] splitObjectAtCoordinates(SpatialInformationObject spatialObject, Coordinate[] coords, MLong idCounter, double dxy) {
        SPart[] childParts = splitPathAtCoordinates(
                spatialObject.getSpatialObject().getPath(),
                spatialObject.getSpatialObject().getBounds(),
                coords, dxy);
        // null means the object is kept as it is.
        if (childParts == null) {
            return null;
        }
        SpatialInformationObject[] childObjects = new SpatialInformationObject[childParts.length];
        for (int iPart = 0; iPart < childParts.length; iPart++) {
            // The counter is raised before each use, so IDs follow on from its value: with 41 in
            // it, three pieces get 42, 43 and 44 and the counter ends at 44. Every piece,
            // including parts of a multi-part object that were not cut, becomes a new object.
            long childId = idCounter.get() + 1;
            idCounter.set(childId);
            // The piece starts as a copy of the source and gets its own ID and a single-part line
            // geometry.
            SpatialInformationObject childObject = spatialObject.copy(true);
            childObject.setObjectId(childId);
            childObject.setSpatialObject(new SpatialLine(SPath.fromPart(childParts[iPart])));
            childObjects[iPart] = childObject;
        }
        return childObjects;
    }

    /**
     * Cut paths.
     *
     * @param paths      ArrayList.
     * @param outputList ArrayList.
     * @param dxy        double.
     * @param pm         ProgressMonitor.
     */
    private static void cutPaths(ArrayList<SPath> paths, ArrayList<SPath> outputList, double dxy, ProgressMonitor pm) {
        // Create bounded object
        Message.print("Planigraph", "Creating bounded list of  " + paths.size() + " lines");
        // The paths are wrapped as SpatialLine objects so the intersection search can use their
        // bounds.
        ArrayList<SpatialPath> spatialObjects = new ArrayList<SpatialPath>(paths.size());
        for (int i = 0; i < paths.size(); i++) {
            spatialObjects.add(new SpatialLine(paths.get(i)));
        }

        // Find intersections
        Message.print("Planigraph", "Finding intersection points of " + paths.size() + " lines (threshold " + dxy + ")");
        // All crossing points are found before any cutting, so every path is cut against points
        // from the uncut input.
        Coordinate[] coords = findAllIntersections(spatialObjects, dxy, pm);
        Message.print("Planigraph", "Found " + coords.length + " intersection points");

        // Cut individual components
        Message.print("Planigraph", "Cutting " + paths.size() + " objects");
        if (pm != null) {
            pm.newTask("Cutting objects", 0, paths.size());
        }
        // Every path is tested against the full coordinate list, filtered by its own 2D bounds
        // against each coordinate's dxy box.
        for (int i = 0; i < paths.size(); i++) {
            SPath path = paths.get(i);
            SPart[] parts2 = Planigraph.splitPathAtCoordinates(path,
                    path.addBounds2D(new OBounds2D()).toSpatialBounds(), coords, dxy);
            // A path with nothing to change is passed through as the same instance; otherwise each
            // piece becomes its own single-part path.
            if (parts2 == null) {
                outputList.add(path);
            } else {
                for (int iPart2 = 0; iPart2 < parts2.length; iPart2++) {
                    outputList.add(SPath.fromPart(parts2[iPart2]));
                }
            }
            // Logs progress every 1000 paths, skipping index 0.
            if (i % 1000 == 0 && i > 0) {
                Message.print("Planigraph", "Cut " + i + " lines (into " + outputList.size() + " parts)");
            }
            if (pm != null) {
                pm.position(i);
            }
        }
        Message.print("Planigraph", "Cut " + paths.size() + " lines into " + outputList.size() + " parts");
    }

    /**
     * Cut objects.
     *
     * @param objects    ArrayList.
     * @param outputList ArrayList.
     * @param idCounter  MLong.
     * @param dxy        double.
     */
    private static void cutObjects(ArrayList<ObjectWrapper> objects, ArrayList<ObjectWrapper> outputList, MLong idCounter, double dxy) {
        // Find intersections
        Message.print("Planigraph", "Finding intersection points of " + objects.size() + " objects (threshold " + dxy + ")");
        // Sequential search over all pairs (iObject1 > iObject0), with the same widened-bounds
        // filter as collectIntersectionsInRange, merging points one by one through
        // addUniqueCoordinate.
        Coordinate[] coords;
        {
            ArrayList<Coordinate> coords2 = new ArrayList<Coordinate>();
            for (int iObject0 = 0; iObject0 < objects.size(); iObject0++) {
                ObjectWrapper object0 = objects.get(iObject0);
                SpatialObject spatial0 = object0.getObject().getSpatialObject();
                SpatialBounds bounds0 = spatial0.getBounds();
                SpatialBounds expandedBounds0 =
                        SpatialBounds.fromXY(
                                bounds0.getMinX() - dxy, bounds0.getMinY() - dxy,
                                bounds0.getMaxX() + dxy, bounds0.getMaxY() + dxy);
                for (int iObject1 = iObject0 + 1; iObject1 < objects.size(); iObject1++) {
                    ObjectWrapper object1 = objects.get(iObject1);
                    SpatialObject spatial1 = object1.getObject().getSpatialObject();
                    SpatialBounds bounds1 = spatial1.getBounds();
                    if (!bounds1.hasOverlap2D(expandedBounds0)) {
                        continue;
                    }
                    Coordinate[] coords3 = getIntersections(spatial0.getPath(), spatial1.getPath(), dxy);
                    for (int iCoord3 = 0; iCoord3 < coords3.length; iCoord3++) {
                        addUniqueCoordinate(coords2, coords3[iCoord3]);
                    }
                }
                if (iObject0 % 1000 == 0 && iObject0 > 0) {
                    Message.print("Planigraph", "Processed " + iObject0 + " objects (" + coords2.size() + " intersections)");
                }
            }
            // coords now holds each crossing once, by 2D equality.
            coords = coords2.toArray(new Coordinate[0]);
        }
        Message.print("Planigraph", "Found " + coords.length + " intersection points");

        // Cut individual components
        Message.print("Planigraph", "Cutting " + objects.size() + " objects");
        for (int i = 0; i < objects.size(); i++) {
            ObjectWrapper object = objects.get(i);
            ModelDefinition md = object.getModelDefinition();
            SpatialInformationObject spatialObject = object.getObject();
            // Each object is cut against all points; pieces keep the source's data set and model
            // definition.
            SpatialInformationObject[] childObjects = splitObjectAtCoordinates(spatialObject, coords, idCounter, dxy);
            if (childObjects == null) {
                // Unchanged objects are passed through as the same wrapper.
                outputList.add(object);
            } else {
                for (int iObject2 = 0; iObject2 < childObjects.length; iObject2++) {
                    SpatialInformationObject childObject = childObjects[iObject2];
                    outputList.add(new ObjectWrapper(object.getDataSet(), md, childObject));
                }
            }
            if (i % 1000 == 0 && i > 0) {
                Message.print("Planigraph", "Cut " + i + " objects (into " + outputList.size() + " parts)");
            }
        }
        Message.print("Planigraph", "Cut " + objects.size() + " objects into " + outputList.size() + " parts");
    }

    /**
     * Make a planigraph.
     *
     * @param oldObjects SPath[].
     * @param dxy        double.
     * @param pm         ProgressMonitor.
     * @return SPath[].
     */
    public static SPath[] makePlanigraph(SPath[] oldObjects, double dxy, ProgressMonitor pm) {
        // Copy input paths
        ArrayList<SPath> paths0 = new ArrayList<SPath>(oldObjects.length);
        // Copies references into a list; the input array is not modified and paths that are not
        // cut come back as the same instances.
        for (int i = 0; i < oldObjects.length; i++) {
            paths0.add(oldObjects[i]);
        }

        // Cut paths
        ArrayList<SPath> paths2 = new ArrayList<SPath>(oldObjects.length);
        cutPaths(paths0, paths2, dxy, pm);

        // Return array
        return paths2.toArray(new SPath[0]);
    }

    /**
     * Make a planigraph.
     *
     * @param ds        I_DataSet.
     * @param mOldLines Model.
     * @param dxy       double.
     * @param pm        ProgressMonitor.
     */
    public static void makePlanigraph(I_DataSet ds, Model mOldLines, double dxy, ProgressMonitor pm) {
        // Each model object is wrapped with the model's definition and the given data set.
        ArrayList<ObjectWrapper> paths0 = new ArrayList<ObjectWrapper>(mOldLines.getObjectCount());
        for (int i = 0; i < mOldLines.getObjectCount(); i++) {
            paths0.add(new ObjectWrapper(ds, mOldLines.getDefinition(), mOldLines.getObject(i)));
        }

        // Cut paths
        ArrayList<ObjectWrapper> paths2 = new ArrayList<ObjectWrapper>(mOldLines.getObjectCount());
        // New IDs follow the model's highest existing ID, so pieces do not reuse IDs already in
        // the model.
        cutObjects(paths0, paths2, new MLong(mOldLines.getMaxObjectId()), dxy);

        // Replace model objects
        mOldLines.clearObjects();
        // Cutting reads the model's objects, so clearing must come after it; then every result,
        // cut or not, is added back, leaving the pieces in place of their originals.
        for (int i = 0; i < paths2.size(); i++) {
            ObjectWrapper obj = paths2.get(i);
            SpatialInformationObject soi = obj.getObject();
            mOldLines.addObject(soi, true);
        }
    }

    /**
     * Make a planigraph.
     *
     * @param ds         I_DataSet.
     * @param md         ModelDefinition.
     * @param oldObjects SpatialInformationObject[].
     * @param dxy        double.
     * @param pm         ProgressMonitor.
     * @return SpatialInformationObject[].
     */
    public static SpatialInformationObject[] makePlanigraph(I_DataSet ds, ModelDefinition md, SpatialInformationObject[] oldObjects, double dxy, ProgressMonitor pm) {
        // Find last used ID
        long lastUsedId = 0;
        // The scan starts from 0, so with IDs 5, 12 and 7 the pieces are numbered 13, 14 and on;
        // an empty array gives an empty result.
        for (int i = 0; i < oldObjects.length; i++) {
            lastUsedId = Math.max(oldObjects[i].getObjectId(), lastUsedId);
        }

        // Cut paths
        ArrayList<ObjectWrapper> paths2 = new ArrayList<ObjectWrapper>(oldObjects.length);
        {
            // Wrap arguments
            ArrayList<ObjectWrapper> paths0 = new ArrayList<ObjectWrapper>(oldObjects.length);
            for (int i = 0; i < oldObjects.length; i++) {
                paths0.add(new ObjectWrapper(ds, md, oldObjects[i]));
            }

            // Cut paths
            cutObjects(paths0, paths2, new MLong(lastUsedId), dxy);
        }

        // Unwrap objects
        SpatialInformationObject[] newObjects = new SpatialInformationObject[paths2.size()];
        for (int i = 0; i < paths2.size(); i++) {
            // Unchanged objects come back as the same instances; pieces are new copies.
            newObjects[i] = paths2.get(i).getObject();

        }

        // Return result
        return newObjects;
    }

    /**
     * Make a planigraph.
     *
     * @param oldObjects ObjectWrapper[].
     * @param dxy        double.
     * @param pm         ProgressMonitor.
     * @return ObjectWrapper[].
     */
    public static ObjectWrapper[] makePlanigraph(ObjectWrapper[] oldObjects, double dxy, ProgressMonitor pm) {
        // Find last used ID
        long lastUsedId = 0;
        // Same numbering as the array variant, with each ID read through its wrapper.
        for (int i = 0; i < oldObjects.length; i++) {
            lastUsedId = Math.max(oldObjects[i].getObject().getObjectId(), lastUsedId);
        }

        // Cut paths
        ArrayList<ObjectWrapper> paths2 = new ArrayList<ObjectWrapper>(oldObjects.length);
        {
            // Wrap arguments
            ArrayList<ObjectWrapper> paths0 = new ArrayList<ObjectWrapper>(oldObjects.length);
            for (int i = 0; i < oldObjects.length; i++) {
                // The wrappers are passed on as given, so each keeps its own data set and model
                // definition, which its pieces inherit.
                paths0.add(oldObjects[i]);
            }

            // Cut paths
            cutObjects(paths0, paths2, new MLong(lastUsedId), dxy);
        }

        // Return result
        return paths2.toArray(new ObjectWrapper[0]);
    }

    /**
     * Constructor for static use.
     */
    private Planigraph() {
    }
}
