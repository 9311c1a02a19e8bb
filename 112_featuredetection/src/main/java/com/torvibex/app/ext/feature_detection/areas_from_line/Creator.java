/*
 * Builds polygon pieces beside a polyline, cut one after another along it. createAreas moves the
 * line into a projected CRS if needed, and samplePointsAlongLine places break points along it.
 * TrajectoryAreas supplies left and right areas for the whole line, and createPolygons cuts them
 * between break points, using offset points from getPerpendicularPoints that are snapped onto the
 * area outlines by getPathPointsBetween. addPathArea trims each new piece against those already
 * kept and sets its z from the line, and the pieces are then transformed back to the target or
 * input CRS. All methods are static, and the only input state is the Params of the
 * AreasFromLineCreator passed in.
 */
package com.torvibex.app.ext.feature_detection.areas_from_line;

import com.torvibex.app.ext.feature_detection.math_tools.LineUtils;
import com.torvibex.app.ext.feature_detection.math_tools.TrajectoryAreas;
import com.torvibex.orbit.core.coordinate.Coordinate;
import com.torvibex.orbit.core.coordinate.CoordinateUtils;
import com.torvibex.orbit.core.coordinate.system.CRS;
import com.torvibex.orbit.core.coordinate.system.projection.LocalGeoGraphicPlane;
import com.torvibex.orbit.core.geom.OLine2D;
import com.torvibex.orbit.core.geom.OLine3D;
import com.torvibex.orbit.core.geom.OPoint2D;
import com.torvibex.orbit.core.geom.OPoint3D;
import com.torvibex.orbit.core.object.spatial.CRSSpatialObject;
import com.torvibex.orbit.core.object.spatial.SpatialArea;
import com.torvibex.orbit.core.object.spatial.SpatialBounds;
import com.torvibex.orbit.core.object.spatial.SpatialLine;
import com.torvibex.orbit.core.spath.SPart;
import com.torvibex.orbit.core.spath.SPath;
import com.torvibex.orbit.tool.spatial.area.Areas;
import com.torvibex.tool.message.Message;

import java.awt.geom.Area;
import java.awt.geom.PathIterator;
import java.util.ArrayList;
import java.util.List;

public class Creator {

    /**
     * Fills list and returns the CRS its areas are in. It requires the parameters to hold a
     * SpatialLine with at least one coordinate, because of the cast and the read of index 0. When
     * no local CRS is found, it returns early and leaves list empty.
     */
    protected static String createAreas(AreasFromLineCreator creator, List<SpatialArea> list) {
        /**
         * get values from the creator parameters
         */
        double leftMin = creator.params._leftMin;
        double leftMax = creator.params._leftMax;
        double rightMin = creator.params._rightMin;
        double rightMax = creator.params._rightMax;
        double areaLength = creator.params._areaLength;
        double gapLength = creator.params._gapLength;
        int widthType = creator.params._widthType;
        String targetCRS = creator.params._targetCRS;

        CRSSpatialObject crsSpatialLine = creator.params._crsSpatialLine;
        SpatialLine lineObject = (SpatialLine) creator.params._crsSpatialLine.getObject();
        String lineCRS = crsSpatialLine.getCRS();
        // build a local UTM crs
        String dataCRS = lineCRS;
        // The first vertex is the point around which a local projected CRS is chosen.
        Coordinate coord0 = lineObject.listCoordinates()[0];
        String projectedCRS = lineCRS;
        // Lengths and offsets are linear distances, so a geographic or missing CRS is swapped for
        // a local projected CRS around the first vertex. If none is found, a message is printed
        // and no areas are created.
        if (projectedCRS == null || CRS.findCRS(projectedCRS).isGeoGraphic()) {
            // Projected CRS values are kept as they are; only null or geographic ones are
            // replaced.
            projectedCRS = LocalGeoGraphicPlane.getLocalCRS(projectedCRS, coord0);
            if (projectedCRS == null) {
                Message.print(AreasFromLineCreator.MODULE, "Error: Could not find UTM CRS code from the geographic CRS.");
                return (targetCRS == null) ? dataCRS : targetCRS;
            }
        }

        // From here on, all geometry is in projectedCRS, so widths and lengths are linear
        // distances; when the line was already projected, both CRS arguments are equal.
        SpatialLine line = lineObject.transformCRS(dataCRS, projectedCRS);

        /** create polygons */
        List<OPoint3D> points = samplePointsAlongLine(line, areaLength, gapLength);
        // Consecutive pairs of these points bound the pieces that createPolygons cuts.
        Message.print(AreasFromLineCreator.MODULE, "Number of line points created: " + points.size() + ".");
        SpatialLine[] trajectoriesLines = new SpatialLine[]{line};
        // The result is read by createPolygons as index 0 for the left side and index 1 for the
        // right side; each spans the whole line between its min and max offsets.
        SpatialArea[] areas = TrajectoryAreas.getTrajectoryAreas(null, trajectoriesLines,
                projectedCRS, leftMin, leftMax, rightMin, rightMax);
        Message.print(AreasFromLineCreator.MODULE, "Number of trajectory lines created: " + areas.length + ".");
        List<SpatialArea> result = createPolygons(widthType, gapLength, rightMax, rightMin, leftMax,
                leftMin, line, areas, points);

        Message.print(AreasFromLineCreator.MODULE, "Number of new areas created: " + result.size() + ".");

        // With no target CRS, the pieces go back to the line's own CRS.
        if (targetCRS == null) {
            targetCRS = dataCRS;
        }

        // Each piece is transformed back from the working CRS, keeping the order createPolygons
        // produced.
        for (SpatialArea area : result) {
            SpatialArea spatialArea = area.transformCRS(projectedCRS, targetCRS);
            list.add(spatialArea);
        }
        return targetCRS;
    }

    /**
     * For each pair of break points, it cuts a left piece between offsets leftMin and leftMax and
     * a right piece between rightMin and rightMax. With a gap, i steps by 2, so pairs (0,1), (2,3)
     * are pieces and (1,2) is a skipped gap; with five points, i takes 0 and 2, and point 4 has no
     * partner. Without a gap, each pair (i,i+1) is a piece and neighbouring pieces share their end
     * points.
     */
    private static List<SpatialArea> createPolygons(int widthType, double gapLength, double rightMax, double rightMin,
                                                    double leftMax, double leftMin, SpatialLine line, SpatialArea[] areas, List<OPoint3D> points) {
        double left;
        double right;
        SPath fullLeft = null;
        SPath fullRight = null;

        // get the paths of the left and right trajectory areas
        if (areas[0] != null)
            fullLeft = areas[0].getPath();
        // A null trajectory area leaves that side without pieces for the whole line.
        if (areas[1] != null)
            fullRight = areas[1].getPath();
        Coordinate[] lineCoords = line.listCoordinates();
        List<SpatialArea> areaList = new ArrayList();
        boolean hasGap = (gapLength != 0);
        int step = (hasGap) ? 2 : 1;
        for (int i = 0; i < points.size() - 1; i += step) {
            // On the left, both offsets come from the left limits; they are negated below, so they
            // fall on the opposite side of the normal from the right offsets.
            left = leftMin;
            right = leftMax;
            // The segment between the two break points later supplies the z values of the piece.
            OLine3D tmpLine = OLine3D.fromPoints(points.get(i), points.get(i + 1));
            SPath left2 = null;
            SPath right2 = null;

            // compute the buffer of portions of the trajectories for left buffer
            OPoint2D[] inters;
            if (i == 0) {
                // inters[0] lies at the inner offset and inters[1] at the outer offset at the
                // piece's start, and inters2 holds the same at its end; either is null when its
                // break point lies on no segment, and then this side gets no piece.
                inters = getPerpendicularPoints(lineCoords, points.get(i).to2D(), left * -1.0, right * -1.0);
            } else {
                OPoint2D p1 = points.get(i - 1).to2D();
                inters = getPerpendicularPoints(lineCoords, points.get(i).to2D(), left * -1.0, right * -1.0);
            }
            OPoint2D[] inters2;
            if (i + 1 == points.size() - 1) {
                OPoint2D p1 = points.get(i).to2D();
                inters2 = getPerpendicularPoints(lineCoords, points.get(i + 1).to2D(), left * -1.0, right * -1.0);
            } else {
                OPoint2D p1 = points.get(i).to2D();
                inters2 = getPerpendicularPoints(lineCoords, points.get(i + 1).to2D(), left * -1.0, right * -1.0);
            }

            if (inters != null && inters2 != null && fullLeft != null) {
                // Both runs, inner and outer, are taken from the left area's outline, each between
                // the offset points at the two ends of the piece.
                OPoint3D[] interFL = getPathPointsBetween(fullLeft, inters[0].to3D(points.get(i).getZ()),
                        inters2[0].to3D(points.get(i + 1).getZ()));
                OPoint3D[] interFR0 = getPathPointsBetween(fullLeft, inters[1].to3D(points.get(i).getZ()),
                        inters2[1].to3D(points.get(i + 1).getZ()));
                if (interFL != null && interFR0 != null) {
                    // The inner run goes forward and the outer run backward, so the ring reads
                    // inner start, inner end, outer end, outer start without crossing; with runs
                    // of 2 and 3 points, the order is FL0, FL1, FR0[2], FR0[1], FR0[0].
                    Coordinate[] coords = new Coordinate[interFL.length + interFR0.length];
                    int count = 0;
                    for (int j = 0; j < interFL.length; j++) {
                        coords[count] = interFL[j].getCoordinate();
                        count++;
                    }
                    for (int j = interFR0.length - 1; j >= 0; j--) {
                        coords[count] = interFR0[j].getCoordinate();
                        count++;
                    }
                    left2 = SPath.fromPart(SPart.fromCoordinates(coords, true));
                }
            }

            // compute the buffer of portions of the trajectories for right buffer
            if (i == 0) {
                // Right offsets are not negated, so they lie on the normal's own side.
                inters = getPerpendicularPoints(lineCoords, points.get(i).to2D(), rightMin, rightMax);
            } else {
                OPoint2D p1 = points.get(i - 1).to2D();
                inters = getPerpendicularPoints(lineCoords, points.get(i).to2D(), rightMin, rightMax);
            }
            if (i + 1 == points.size() - 1) {
                OPoint2D p1 = points.get(i).to2D();
                inters2 = getPerpendicularPoints(lineCoords, points.get(i + 1).to2D(), rightMin, rightMax);
            } else {
                OPoint2D p1 = points.get(i).to2D();
                inters2 = getPerpendicularPoints(lineCoords, points.get(i + 1).to2D(), rightMin, rightMax);
            }
            if (inters != null && inters2 != null && fullRight != null) {
                OPoint3D[] interFR = getPathPointsBetween(fullRight, inters[0].to3D(points.get(i).getZ()),
                        inters2[0].to3D(points.get(i + 1).getZ()));
                OPoint3D[] interFR2 = getPathPointsBetween(fullRight, inters[1].to3D(points.get(i).getZ()),
                        inters2[1].to3D(points.get(i + 1).getZ()));
                if (interFR != null && interFR2 != null) {
                    Coordinate[] coords = new Coordinate[interFR.length + interFR2.length];
                    int count = 0;
                    for (int j = 0; j < interFR.length; j++) {
                        coords[count] = interFR[j].getCoordinate();
                        count++;
                    }
                    for (int j = interFR2.length - 1; j >= 0; j--) {
                        coords[count] = interFR2[j].getCoordinate();
                        count++;
                    }
                    right2 = SPath.fromPart(SPart.fromCoordinates(coords, true));
                }
            }

            // The double width type keeps the left and right pieces separate; every other value
            // joins them.
            if (widthType == Params.WIDTH_TYPE_DOUBLE) {
                // two areas are created: left and right
                if (left2 != null) {
                    addPathArea(tmpLine, left2, areaList);
                }
                if (right2 != null) {
                    addPathArea(tmpLine, right2, areaList);
                }
            } else {
                // one area is created joining the left and right parts
                if (left2 != null && right2 != null) {
                    // Left is added before right, so where the two overlap, addPathArea gives the
                    // shared part to the left piece.
                    SPath path = Areas.join(new SPath[]{left2, right2});
                    // When the join yields several parts, each part becomes its own SpatialArea.
                    if (path.getPartCount() > 1) {
                        for (int j = 0; j < path.getPartCount(); j++) {
                            SPart part = path.getPart(j);
                            addPathArea(tmpLine, SPath.fromPart(part), areaList);
                        }
                    } else {
                        addPathArea(tmpLine, path, areaList);
                    }
                } else if (left2 != null) {
                    // If only one side could be built, it is added alone.
                    addPathArea(tmpLine, left2, areaList);
                } else if (right2 != null) {
                    addPathArea(tmpLine, right2, areaList);
                }
            }
        }
        return areaList;
    }


    /**
     * Lengths are converted per segment into steps of the segment parameter t, which runs from 0
     * to 1, and a point is added at each step. Trace for one segment with an area step of 0.4 and
     * a gap step of 0.2: points fall at t = 0 (area starts), 0.4 (area ends) and 0.6 (next area
     * starts), and t reaches 1.0 and stops. That area is still open, so the line end is appended,
     * giving 0, 0.4, 0.6 and the end.
     */
    private static List<OPoint3D> samplePointsAlongLine(SpatialLine line, double areaLength, double gapLength) {
        Coordinate[] coords = line.listCoordinates();
        List<OPoint3D> points = new ArrayList();
        // True means the interval before the point being added was a gap, so the next step spans
        // an area; the line start counts as the end of a gap.
        boolean inGap = (gapLength > 0);
        // Fixed for the whole call: with a gap of zero or less, every step is an area length and
        // inGap stays false.
        boolean removeGap = inGap;
        // The length of the pending interval already covered on earlier segments; it is zero at
        // first, so the first segment starts at t = 0.
        double p0 = 0;
        OLine3D lineP = null;
        for (int i = 0; i < coords.length - 1; i++) {
            try {
                lineP = OLine3D.fromCoordinates(coords[i], coords[i + 1]);
            } catch (Exception e) {
                lineP = null;
            }
            // A segment that cannot be built is skipped, and p0 and inGap carry over unchanged to
            // the next one.
            if (lineP == null) continue;

            // change areaLength and gapLength to line distance
            double _areaLength0 = LineUtils.convertToLineDistance(lineP, areaLength);
            // Conversions are per segment because each segment has its own length in t units.
            double _gapLength0 = LineUtils.convertToLineDistance(lineP, gapLength);

            // create the first point of the line segment
            double t = (p0 > 0) ?
                    ((inGap) ? (_gapLength0 - LineUtils.convertToLineDistance(lineP, p0)) :
                            (_areaLength0 - LineUtils.convertToLineDistance(lineP, p0))) : 0;
            /* while t < 1 >> create points along line segment i */
            while (t < 1) {
                // The first t on a segment is the pending step minus the part already covered; a
                // pending area step of 0.5 with 0.2 covered puts the first point at t = 0.3.
                OPoint3D p3 = lineP.getPoint(t);
                points.add(p3);
                if (removeGap) {
                    if (inGap) {
                        t = t + _areaLength0;
                        inGap = false;
                    } else {
                        t = t + _gapLength0;
                        inGap = true;
                    }
                } else {
                    t = t + _areaLength0;
                }
            }

            // Compute p0 overlap from point t on the line segment[i]
            p0 = (inGap) ? LineUtils.convertFromLineDistance(lineP, 1 - (t - _gapLength0)) :
                    LineUtils.convertFromLineDistance(lineP, 1 - (t - _areaLength0));
        }
        // Add last point
        if ((points.isEmpty() || CoordinateUtils.distance3D(coords[coords.length - 1], points.get(points.size() - 1).getCoordinate()) > 0) && !inGap) {
            // The end is appended only while an area is open and the end is not already the last
            // point; after a gap it is left off, so points keep pairing as start and end.
            points.add(OPoint3D.fromCoordinate(coords[coords.length - 1], true));
        }

        return points;
    }

    /**
     * Returns the points at offsets left and right on the perpendicular through point on the line,
     * or null when the point lies on no segment. At a vertex where two segments match, the points
     * lie on their bisector, at the mitred corners of the trajectory areas (for a sharp turn the
     * last segment wins). Segments that throw are skipped.
     */
    private static OPoint2D[] getPerpendicularPoints(Coordinate[] lineCoords, OPoint2D point, double left, double right) {
        OLine2D line;
        OPoint2D normal = null;
        // Every segment is checked, so a later segment holding the same point mitres with, or
        // replaces, the normal found so far.
        for (int ii = 0; ii < lineCoords.length - 1; ii++) {
            try {
                line = OLine2D.fromCoordinates(lineCoords[ii], lineCoords[ii + 1]);
                double t = line.getProjection(point);
                // Only a segment that holds the point counts: beside a bend of 90 degrees or more,
                // the point also projects within a segment it does not lie on.
                if (t < 0 || t > 1 || line.getDistance(point) > 1e-6) continue;
                // The offsets below are multiplied by this direction as it stands, so they assume
                // it has unit length.
                OPoint2D n = LineUtils.getPerpendicular(line, t).getDirection();
                // The sum of two unit normals over 1 + their dot product reaches the mitre.
                double cos = (normal == null) ? -1 : 1 + normal.getX() * n.getX() + normal.getY() * n.getY();
                // Example of a 90-degree turn: normals (0,1) and (1,0) give cos = 1 and n = (1,1),
                // so an offset of 2 lands 2√2 from the vertex, on the corner where both offset
                // edges meet. The 0.125 limit means a dot product above -0.875, a turn of under
                // about 151 degrees.
                if (cos > 0.125) {
                    n = new OPoint2D((normal.getX() + n.getX()) / cos, (normal.getY() + n.getY()) / cos, false);
                }
                normal = n;
            } catch (Exception e) {
            }
        }
        if (normal == null) return null;
        // Index 0 sits at offset left and index 1 at offset right along the same normal; negative
        // offsets land on the far side.
        return new OPoint2D[]{new OPoint2D(point.getX() + normal.getX() * left, point.getY() + normal.getY() * left, false),
                new OPoint2D(point.getX() + normal.getX() * right, point.getY() + normal.getY() * right, false)};
    }

    /**
     * It snaps both points onto their nearest path segments and returns the start snap, then the
     * path vertices between the two segments in walking order, then the end snap. The walk follows
     * vertex indices and does not wrap past the ring's first or last vertex. Because the test is a
     * strict <, ties go to the first segment found.
     */
    private static OPoint3D[] getPathPointsBetween(SPath path, OPoint3D startP, OPoint3D endP) {
        Coordinate[] coords = path.listCoordinates();
        OPoint3D point = null;
        OPoint3D point2 = null;
        double smallestDist = Double.MAX_VALUE;
        double smallestDist2 = Double.MAX_VALUE;
        int minIndex = -1;
        int minIndex2 = -1;

        for (int i = 0; i < coords.length - 1; i++) {
            OLine3D line;
            try {
                line = OLine3D.fromCoordinates(coords[i], coords[i + 1]);
            } catch (Exception e) {
                continue;
            }
            double t = line.getProjection(startP);
            double dist = line.getDistance(startP);
            // Outside the segment, the distance is measured to the nearer end, so a segment whose
            // extension passes near the point does not win.
            if (t < 0) dist = startP.getDistance(line.getPoint0());
            if (t > 1) dist = startP.getDistance(line.getPoint1());
            if (dist < smallestDist) {
                smallestDist = dist;
                point = line.getPoint(Math.max(0, Math.min(1, t)));
                minIndex = i;
            }

            t = line.getProjection(endP);
            dist = line.getDistance(endP);
            if (t < 0) dist = endP.getDistance(line.getPoint0());
            if (t > 1) dist = endP.getDistance(line.getPoint1());

            if (dist < smallestDist2) {
                smallestDist2 = dist;
                point2 = line.getPoint(Math.max(0, Math.min(1, t)));
                minIndex2 = i;
            }

        }
        // When both points fall on one segment, only the two snapped points are returned, start
        // first.
        if (minIndex == minIndex2) return new OPoint3D[]{point, point2};

        List<OPoint3D> listPoints = new ArrayList();
        listPoints.add(point);
        // Example: start on segment 2 and end on segment 5 add coords 3, 4 and 5; start on 5 and
        // end on 2 add coords 5, 4 and 3.
        if (minIndex2 > minIndex) {
            for (int i = minIndex + 1; i <= minIndex2; i++) {
                listPoints.add(OPoint3D.fromCoordinate(coords[i], true));
            }
        } else {
            for (int i = minIndex; i > minIndex2; i--) {
                listPoints.add(OPoint3D.fromCoordinate(coords[i], true));
            }
        }
        listPoints.add(point2);
        return listPoints.toArray(new OPoint3D[listPoints.size()]);
    }

    /**
     * The new path is reduced by every earlier area it overlaps with non-zero surface, so areas
     * already in the list keep any shared ground and the new one gets the remainder; if nothing
     * remains, it is dropped. The result is stored as one single-part SpatialArea.
     */
    private static void addPathArea(OLine3D _line3D, SPath pathIn, List<SpatialArea> _areaList) {
        if (pathIn == null) return;
        SPath addThisPath = pathIn;
        SpatialBounds bounds = new SpatialBounds();
        bounds.addCoordinates(addThisPath.listCoordinates());
        // only change this path if it intersects an existing area, to avoid overlaps
        /** do areas overlap? */
        for (SpatialArea areaFeature : _areaList) {
            // Pairs that fail Areas.check, or whose overlap has zero surface, leave the path
            // unchanged.
            if (!Areas.check(addThisPath, true, areaFeature.getPath(), true)) continue;
            SPath overlap = Areas.overlap(addThisPath, areaFeature.getPath());
            double surf = Areas.calculatePathSurfaceArea(overlap);
            if (surf == 0) continue;
            overlap = cleanArea(overlap);
            // The whole existing area is subtracted, not just the measured overlap.
            addThisPath = subtractArea(addThisPath, areaFeature.getPath());
            if (addThisPath == null) return;
        }
        if (addThisPath == null) return;
        // set the z values from the line segment
        Coordinate[] coordsA = addThisPath.listCoordinates();
        // Each vertex takes the z of the piece's line segment at its projection onto that segment.
        for (int ii = 0; ii < coordsA.length; ii++) {
            OPoint3D pointA = OPoint3D.fromCoordinate(coordsA[ii], true);
            double projection = _line3D.getProjection(pointA);
            coordsA[ii].setZ(_line3D.getPointZ(projection));
        }
        SPath spath = SPath.fromPart(SPart.fromCoordinates(coordsA, true));
        _areaList.add(new SpatialArea(spath));
    }

    /**
     * Keeps the first vertex at each 2D position and drops later ones with exactly equal x and y,
     * comparing every vertex with all kept ones; z is ignored. For example, A, B, A, C becomes A,
     * B, C.
     */
    protected static SPath cleanArea(SPath addPath) {
        List<Coordinate> listVerticesClean = new ArrayList();
        for (Coordinate vertex : addPath.listCoordinates()) {
            boolean isUnique = true;
            for (Coordinate _vertice : listVerticesClean) {
                if (CoordinateUtils.distance2D(_vertice, vertex) == 0) {
                    isUnique = false;
                    break;
                }
            }
            if (isUnique) {
                listVerticesClean.add(vertex);
            }
        }
        return SPath.fromPart(SPart.fromCoordinates(
                listVerticesClean.toArray(new Coordinate[listVerticesClean.size()]), true));
    }

    /**
     * Returns front minus subtract, or null when nothing is left. java.awt.geom.Area is planar, so
     * z does not survive the subtraction, and addPathArea sets z again afterwards.
     */
    protected static SPath subtractArea(SPath front, SPath subtract) {
        Area areaThis = new Area(front);
        Area areaTmp = new Area(subtract);
        areaThis.subtract(areaTmp);
        // if nothing remains, there is no resulting path
        if (areaThis.isEmpty()) return null;
        // build the resulting path
        PathIterator it = areaThis.getPathIterator(null);
        // The resulting shape is turned back into an SPath with front's coordinate model.
        SPath spath = new SPath(front.getCoordinateModel(), areaThis);
        return spath;
    }
}
