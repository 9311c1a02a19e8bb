/*
 * Static helpers for the viewer's measuring tools. They hit-test the mouse against measured points
 * and segments in screen pixels, move or insert vertices of measured geometry from the cursor, and
 * build geometry such as lines, areas, circles, arcs and arrowheads. They also compute lengths,
 * areas, slopes and cable counts. Screen tests project world points through the display
 * ViewProjection with getPixel and compare them with mouse coordinates, using a 5-pixel box around
 * a point or a band two pixels either side of a segment. Edits take the cursor point from
 * getCursorPosition, transform it from the map viewer's view CRS into the geometry's CRS and write
 * it into the geometry's coordinates. Measurements first convert geometry into
 * MeasureManager.INTERN_CRS or a given layer CRS.
 */
package com.torvibex.orbitx.uif.viewer.measure2.draw;

import com.torvibex.orbit.core.coordinate.Coordinate;
import com.torvibex.orbit.core.coordinate.CoordinateIterator;
import com.torvibex.orbit.core.coordinate.CoordinateModel;
import com.torvibex.orbit.core.coordinate.CoordinateUtils;
import com.torvibex.orbit.core.coordinate.ext2d.Coord2dDouble;
import com.torvibex.orbit.core.coordinate.ext3d.Coord3dDouble;
import com.torvibex.orbit.core.coordinate.system.CRS;
import com.torvibex.orbit.core.coordinate.system.util.DisplayCRSUtil;
import com.torvibex.orbit.core.coordinate.transform.CRSTransform;
import com.torvibex.orbit.core.geom.DistanceComparatorPixelPoint;
import com.torvibex.orbit.core.geom.OLine2D;
import com.torvibex.orbit.core.geom.OLine3D;
import com.torvibex.orbit.core.geom.OPlane3D;
import com.torvibex.orbit.core.geom.OPoint2D;
import com.torvibex.orbit.core.geom.OPoint3D;
import com.torvibex.orbit.core.geom.PixelPoint;
import com.torvibex.orbit.core.geom.PlaneFinder;
import com.torvibex.orbit.core.object.spatial.SpatialArea;
import com.torvibex.orbit.core.object.spatial.SpatialBounds;
import com.torvibex.orbit.core.object.spatial.SpatialLine;
import com.torvibex.orbit.core.object.spatial.SpatialObject;
import com.torvibex.orbit.core.object.spatial.SpatialPath;
import com.torvibex.orbit.core.object.spatial.SpatialPoint;
import com.torvibex.orbit.core.render.ViewProjection;
import com.torvibex.orbit.core.render.display.DisplayHotspotHandler;
import com.torvibex.orbit.core.render.display.DisplayHotspotRectangle;
import com.torvibex.orbit.core.spath.SPart;
import com.torvibex.orbit.core.spath.SPath;
import com.torvibex.orbit.core.spath.SegmentClose;
import com.torvibex.orbit.core.spath.segment.LineSegment;
import com.torvibex.orbit.core.spath.segment.LineSegmentIterator;
import com.torvibex.orbit.tool.spatial.area.AreaContains;
import com.torvibex.orbit.tool.spatial.line.CatenaryCurve;
import com.torvibex.orbitx.uif.util.unit.UnitManager;
import com.torvibex.orbitx.uif.viewer.MapViewer;
import com.torvibex.orbitx.uif.viewer.ViewerComponent;
import com.torvibex.orbitx.uif.viewer.cursor.ViewCursor;
import com.torvibex.orbitx.uif.viewer.cursor.ViewCursorPosition;
import com.torvibex.orbitx.uif.viewer.measure2.MeasureFunction3D;
import com.torvibex.orbitx.uif.viewer.measure2.MeasureManager;
import com.torvibex.orbitx.uif.viewer.measure2.PointMeasurement;
import com.torvibex.orbitx.uif.viewer.measure2.ViewerMeasurement;
import com.torvibex.orbitx.uif.viewer.measure2.model.MeasureObject;
import com.torvibex.tool.Angles;
import com.torvibex.tool.message.Message;

import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.event.MouseEvent;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public class DrawUtil {

    public static final double DISTANCE_GREEN_LINE = 1000.0;

    // Ajoute eventuellement le nom de l'unite au label a afficher pour la mesure
    public static String getLabel(MeasureManager measureManager, HashMap<String, String> map, String key, int sgn) {

        // Looks up the label under key; a missing key gives null at once. sgn selects one of three
        // UnitManager suffix variants for the manager's display unit (1, 2 or 3). Any other sgn,
        // or a null suffix, returns the bare label. Example: label "12.5" with sgn 1 and a suffix
        // "u" gives "12.5 u".
        String lab = map.get(key);
        if (lab == null) return null;

        String unit = null;
        if (sgn == 1) unit = UnitManager.getSuffixUnit(measureManager.getDisplayUnit());
        else if (sgn == 2) unit = UnitManager.getSuffixUnit2(measureManager.getDisplayUnit());
        else if (sgn == 3) unit = UnitManager.getSuffixUnit3(measureManager.getDisplayUnit());

        if (unit == null) return lab;

        return lab + " " + unit;
    }

    //---------------------------------------- CURSOR POSITION

    //  Determine le rayon du cercle
    public static double getRadiusCircle(String crs, OPoint3D origin) {
        // For a geographic CRS the radius is the distance, measured in that CRS, between the
        // origin and a point offset by 1 in both X and Y in MeasureManager.INTERN_CRS. Every other
        // CRS gets the fixed radius 0.8.
        CRS planetCrs = CRS.getCRS(crs);
        if (planetCrs.isGeoGraphic()) {
            OPoint3D originS = CRSTransform.transformPoint(origin, crs, MeasureManager.INTERN_CRS);
            OPoint3D destE = new OPoint3D(originS.getX()+1, originS.getY()+1, originS.getZ(), true);
            // originS is transformed back instead of reusing origin, so both ends of the measured
            // span go through the same round trip between the two CRSs.
            OPoint3D destEx = CRSTransform.transformPoint(originS, MeasureManager.INTERN_CRS, crs);
            OPoint3D destEy = CRSTransform.transformPoint(destE, MeasureManager.INTERN_CRS, crs);
            return destEx.getDistance2D(destEy);
        } else {
            return 0.8;
        }
    }

    /**
     * Returns the cursor's current position when the ViewCursor has one; otherwise it computes a
     * fresh position under (x, y). A null ViewCursor, no hit under the pointer, or a hit that
     * projects outside the display window all give null.
     */
    public static ViewCursorPosition getCursorPosition(ViewerComponent viewerComponent, int x, int y) {
        MapViewer mapViewer = viewerComponent.getMapViewer();
        ViewCursor viewCursor = mapViewer.getViewCursor();
        if (viewCursor == null) return null;

        ViewCursorPosition tmpCursorPosition = viewCursor.getCurrentPosition();
        if (tmpCursorPosition != null) return tmpCursorPosition;

        OPoint3D point = viewCursor.calculateAPosition(x, y);
        if (point != null) {
            ViewProjection displayProjection = viewerComponent.getDisplayViewProjection();
            OPoint3D pixel = getPixel(displayProjection, point);
            if (pixel == null) return null;

            double distance = displayProjection.getOrigin().getDistance(point);
            double pixelSize = displayProjection.getRaster().getPixelSizeAtDistance(distance);

            // The symbol is sized to cover ten pixels at the hit's distance from the projection
            // origin: if one pixel spans 0.05 world units at that distance, symbolSize is 0.5. The
            // fresh position carries a plane with normal UNIT_Z through the hit point.
            double symbolSize = 10.0 * pixelSize;
            ViewCursorPosition newCursorPosition = ViewCursor.createCursorPosition(displayProjection, point, OPlane3D.create(point, OPoint3D.UNIT_Z), symbolSize);
            return newCursorPosition;
        }

        return null;
    }

    /**
     * Same lookup as getCursorPosition, reduced to the world point, and null whenever no cursor
     * position exists. The replace methods below treat this point as being in the map viewer's
     * view CRS when they transform it.
     */
    public static OPoint3D getCurrentCursorPosition(ViewerComponent viewerComponent, int x, int y) {
        ViewCursorPosition viewCursorPosition = getCursorPosition(viewerComponent, x, y);
        if (viewCursorPosition == null) return null;
        return viewCursorPosition.getPosition();
    }

    //---------------------------------------- UTILS

    public static String getHorizontalCRS(MeasureManager measureManager) {
        // getDisplayCRS is read as a pair: index 0 is the horizontal CRS here and index 1 is the
        // vertical CRS in getVerticalCRS. A shorter array throws ArrayIndexOutOfBoundsException.
        String[] crs = measureManager.getDisplayCRS();
        return crs[0];
    }

    public static String getVerticalCRS(MeasureManager measureManager) {
        String[] crs = measureManager.getDisplayCRS();
        return crs[1];
    }

    /**
     * Zero, negative zero and NaN all fail both comparisons and map to 0. The position methods
     * below use this to compare which side of a plane two points lie on.
     */
    public static int getSign(double value) {
        if (value < 0.0) return -1;
        else if (value > 0.0) return 1;
        else return 0;
    }

    /**
     * Centre of the object's 3D bounding box, not the mean of its vertices.
     */
    public static OPoint3D getCenterBounds(SpatialObject spatialObject) {
        Coord3dDouble bc = spatialObject.getBounds().getCenter3D();
        OPoint3D bc2 = OPoint3D.fromCoordinate(bc, true);
        return bc2;
    }

    public static boolean canHoveringPoint(OPoint3D pos, OPoint3D origin) {
        if (pos == null) return true;

        boolean overTarget = true;
        return overTarget;
    }

    public static boolean canHovering(OPoint3D pos, SpatialObject spatialObject) {
        if (pos == null) return true;

        OPoint3D p1 = getCenterBounds(spatialObject);
        return canHoveringPoint(pos, p1);
    }

    /**
     * Intersects the ray through the screen point with the horizontal plane at origin's height, so
     * any result has origin's Z. A ray parallel to that plane gets whatever
     * OPlane3D.getLineIntersection returns.
     */
    public static OPoint3D getPlanePoint(OPoint3D origin, ViewProjection displayProjection, Point point) {

        //   Intersection du rayon de la camera avec le plan
        OPlane3D horizontalPlane = OPlane3D.createHorizontal(origin);
        OLine3D ray = getLineRayPoint(displayProjection, point);
        return horizontalPlane.getLineIntersection(ray);
    }

    /**
     * Keeps point0 of the ray through the stored measurement's pixel, but aims the line through
     * worldPoint instead, then cuts it with the horizontal plane at origin's height.
     */
    public static OPoint3D getPlanePointWithViewerMeasurement2(OPoint3D origin, ViewProjection displayProjection, ViewerMeasurement oldMeasurement, OPoint3D worldPoint) {

        //   Intersection du rayon passant par les 2 points   avec le plan
        OPlane3D horizontalPlane = OPlane3D.createHorizontal(origin);
        OLine3D line = getLineRayFromPixel(displayProjection, oldMeasurement.getPixel());
        OLine3D ray2 = OLine3D.fromPoints(line.getPoint0(), worldPoint);
        return horizontalPlane.getLineIntersection(ray2);
    }

       //------------------------------------------------------ REDRESSEMENT

    public static OPoint3D getHorizontalPosition(OPoint3D co1, OPoint3D co2, OPoint3D p) {
        // Places a point beside co2, offset horizontally at right angles to the co1-co2 direction.
        // co3 is one unit above co2, so the plane through co2, co1 and co3 is vertical and
        // contains co1-co2. The cross product v1 x v2 is horizontal and normal to that plane, and
        // its length is set to p's distance from the plane. Coincident co1 and co2 give null
        // because no plane can be formed.
        if (co2.isEqual(co1)) return null;

        OPoint3D co3 = OPoint3D.create();
        co3.setXYZ(co2.getX(), co2.getY(), co2.getZ()+1.0);
        OPoint3D v1 = OPoint3D.create();
        v1.setXYZ(co1.getX()-co2.getX(), co1.getY()-co2.getY(), co1.getZ()-co2.getZ());
        OPoint3D v2 = OPoint3D.create();
        v2.setXYZ(co3.getX()-co2.getX(), co3.getY()-co2.getY(), co3.getZ()-co2.getZ());

        OPlane3D plane = new OPlane3D(co2, co1, co3);
        OPoint3D v3 = v1.crossProduct(v2).setLength(plane.getDistance(p));

        OPoint3D pp= OPoint3D.create();
        pp.setXYZ(co2.getX()+v3.getX(), co2.getY()+v3.getY(), co2.getZ()+v3.getZ());

        // If the candidate lies on the other side of the plane from p, the offset is mirrored
        // through co2. Example: co1 (1,0,0) and co2 (0,0,0) make the plane y = 0; for p (5,3,7),
        // at distance 3, the result is (0,3,0) whichever way the cross product points. A p on the
        // plane has distance 0 and yields co2.
        int sgn = getSign(plane.getValue(p));
        int sgn2 = getSign(plane.getValue(pp));

        if (sgn != sgn2) pp.setXYZ(co2.getX()-v3.getX(), co2.getY()-v3.getY(), co2.getZ()-v3.getZ());
        return pp;
    }

    /**
     * Same construction as getHorizontalPosition, but the result takes p's own Z instead of co2's.
     * The plane is vertical, so replacing the Z does not change which side of it the candidate
     * lies on.
     */
    public static OPoint3D getRectanglePosition(OPoint3D co1, OPoint3D co2, OPoint3D p) {
        if (co2.isEqual(co1)) return null;

        OPoint3D co3 = OPoint3D.create();
        co3.setXYZ(co2.getX(), co2.getY(), co2.getZ()+1.0);
        OPoint3D v1 = OPoint3D.create();
        v1.setXYZ(co1.getX()-co2.getX(), co1.getY()-co2.getY(), co1.getZ()-co2.getZ());
        OPoint3D v2 = OPoint3D.create();
        v2.setXYZ(co3.getX()-co2.getX(), co3.getY()-co2.getY(), co3.getZ()-co2.getZ());

        OPlane3D plane = new OPlane3D(co2, co1, co3);
        OPoint3D v3 = v1.crossProduct(v2).setLength(plane.getDistance(p));

        OPoint3D pp= OPoint3D.create();
        pp.setXYZ(co2.getX()+v3.getX(), co2.getY()+v3.getY(), p.getZ());

        int sgn = getSign(plane.getValue(p));
        int sgn2 = getSign(plane.getValue(pp));

        if (sgn != sgn2) pp.setXYZ(co2.getX()-v3.getX(), co2.getY()-v3.getY(), p.getZ());
        return pp;
    }

    /**
     * Offsets co2 along the normal of the plane through co2, co1 and co3 by p's distance from that
     * plane, on p's side, using the same sign test as getHorizontalPosition. Any two equal input
     * points give null.
     */
    public static OPoint3D getVerticalPosition(OPoint3D co1, OPoint3D co2, OPoint3D co3, OPoint3D p) {
        if (co2.isEqual(co1) || co2.isEqual(co3) || co1.isEqual(co3)) return null;

        OPoint3D v1 = OPoint3D.create();
        v1.setXYZ(co1.getX()-co2.getX(), co1.getY()-co2.getY(), co1.getZ()-co2.getZ());
        OPoint3D v2 = OPoint3D.create();
        v2.setXYZ(co3.getX()-co2.getX(), co3.getY()-co2.getY(), co3.getZ()-co2.getZ());

        OPlane3D plane = new OPlane3D(co2, co1, co3);
        OPoint3D v3 = v1.crossProduct(v2).setLength(plane.getDistance(p));

        OPoint3D pp= OPoint3D.create();
        pp.setXYZ(co2.getX()+v3.getX(), co2.getY()+v3.getY(), co2.getZ()+v3.getZ());

        int sgn = getSign(plane.getValue(p));
        int sgn2 = getSign(plane.getValue(pp));

        if (sgn != sgn2) pp.setXYZ(co2.getX()-v3.getX(), co2.getY()-v3.getY(), co2.getZ()-v3.getZ());
        return pp;
    }

    //---------------------------------------- TOOLS

    //  Retourne les coordonnees d'un point de la ligne
    public static OPoint3D getPosition(SpatialObject spatialObject, boolean first) {
        // A null object gives a new point from OPoint3D.create() instead of null, so callers
        // always receive a point. Otherwise the point is the start of the first part or the end of
        // the last part, taken from getCoordinate.
        if (spatialObject == null) return OPoint3D.create();

        Coordinate c = getCoordinate(spatialObject, first);

        OPoint3D p = OPoint3D.fromCoordinate(c, true);
        return p;
    }

    //  Retourne les coordonnees d'un point de la ligne
    public static Coordinate getCoordinate(SpatialObject spatialObject, boolean first) {
        // When first is set the start coordinate of part 0 is read; otherwise the end coordinate
        // of the last part is read, so on a multi-part path the two ends come from different
        // parts. The path must have at least one part.
        SPath path = spatialObject.getPath();
        Coordinate c = null;
        if (first) {
            SPart part = path.getPart(0);
            c = part.getStartCoordinate();
        } else {
            SPart part = path.getPart(path.getPartCount() - 1);
            c = part.getEndCoordinate();
        }
        return c;
    }

    //  Retourne les coordonnees d'un point de la ligne
    public static OPoint3D getPositionIndex(SpatialObject spatialObject, int index) {
        // A null object, or an index past the last coordinate, yields a new point from
        // OPoint3D.create(), never null.
        if (spatialObject == null) return OPoint3D.create();

        Coordinate c = getCoordinateIndex(spatialObject, index);
        if (c == null) return OPoint3D.create();

        OPoint3D p = OPoint3D.fromCoordinate(c, true);
        return p;
    }

    //  Retourne les coordonnees d'un point de la ligne
    public static Coordinate getCoordinateIndex(SpatialObject spatialObject, int index) {
        // The index counts coordinates across the whole path, not within one part. An empty path
        // or index >= count gives null. Example: with 4 coordinates, index 3 returns the last one
        // and index 4 returns null.
        SPath path = spatialObject.getPath();
        int c = path.getCoordinateCount();
        if (c == 0) return null;
        if (index >= c) return null;

        Coordinate ci = path.getCoordinate(index);
        return ci;
    }

    //  Retourne le segment de ligne a creer
    public static SpatialLine getNewPart(SpatialObject spatialObject, boolean first) {
        // Wraps the one-segment part from getSPart in a new single-part path and SpatialLine. A
        // null object, or a part with no segments, gives null.
        if (spatialObject == null) return null;

        SPart part = getSPart(spatialObject, first);
        if (part == null) return null;

        SPath newPath = SPath.fromPart(part);
        SpatialLine spatialLine = new SpatialLine(newPath);
        return spatialLine;
    }

    //  Retourne le segment de ligne a creer
    public static SPart getSPart(SpatialObject spatialObject, boolean first) {
        // Only part 0 is examined. The new open part holds just the two ends of its first segment,
        // or of its last segment when first is false, so a line A-B-C gives A-B or B-C.
        SPath path = spatialObject.getPath();
        SPart part = path.getPart(0);
        LineSegment[] lineSegments = LineSegmentIterator.getPartSegments(part);
        int segmentCount = lineSegments.length;
        if (segmentCount == 0) return null;

        SPart newPart = null;
        if (first) {
            Coordinate[] coordinates = {lineSegments[0].getPoint0(), lineSegments[0].getPoint1()};
            newPart = SPart.fromCoordinates(coordinates, false);

        } else {
            Coordinate[] coordinates = {lineSegments[segmentCount - 1].getPoint0(), lineSegments[segmentCount - 1].getPoint1()};
            newPart = SPart.fromCoordinates(coordinates, false);
        }
        return newPart;
    }

    //------------------------------------  LIST OF POINTS

    public static ArrayList<OPoint3D> retainOnePoint(ArrayList<OPoint3D> points, int index) {
        // The result holds only the element at index, or is empty when index is outside 0..size-1.
        // The input list is not changed.
        ArrayList<OPoint3D> newPoints = new ArrayList<OPoint3D>();
        for (int i = 0; i < points.size(); i++) {
            if (index == i) newPoints.add(points.get(i));
        }
        return newPoints;
    }

    /**
     * Copies every point except the one at index, and an out-of-range index returns a full copy.
     * The input list is not changed, and both lists hold the same OPoint3D objects.
     */
    public static ArrayList<OPoint3D> removeOnePoint(ArrayList<OPoint3D> points, int index) {
        ArrayList<OPoint3D> newPoints = new ArrayList<OPoint3D>();
        for (int i = 0; i < points.size(); i++) {
            if (index != i) newPoints.add(points.get(i));
        }
        return newPoints;
    }

    /**
     * Applies only to exactly two points. The list is returned as is when the first point is
     * strictly higher in Z; otherwise a new list with the pair swapped is returned. Example: Z
     * values 5 then 8 give a new list ordered 8, 5, and equal Z values are swapped as well.
     */
    public static ArrayList<OPoint3D> checkList(ArrayList<OPoint3D> points) {
        if (points.size() != 2) return points;

        OPoint3D p1 = points.get(0);
        OPoint3D p2 = points.get(1);
        if (p1.getZ() > p2.getZ()) return points;

        ArrayList<OPoint3D> newPoints = new ArrayList<OPoint3D>();
        newPoints.add(p2);
        newPoints.add(p1);
        return newPoints;
    }

    /**
     * With exactly one stored point, the higher of that point and mousePoint stays in the list and
     * the lower one is returned. If the stored point is strictly higher, the list is untouched and
     * mousePoint comes back. Otherwise the list is cleared and refilled with mousePoint, and the
     * former stored point is returned. Example: stored Z 3 and mouse Z 7 leave [mouse] and return
     * the stored point. Any other list size returns mousePoint unchanged.
     */
    public static OPoint3D checkListMouse(ArrayList<OPoint3D> points, OPoint3D mousePoint) {
        if (points.size() != 1) return mousePoint;

        OPoint3D p1 = points.get(0);
        if (p1.getZ() > mousePoint.getZ()) return mousePoint;

        points.clear();
        points.add(mousePoint);
        return p1;
    }

    //------------------------------------  TEST POINTER

    //  verifie si le pointeur est dessus un PixelPoint
    public static boolean checkMeasurementWithPixelPoint(PixelPoint pixelPoint, MouseEvent e) {
        // The PixelPoint coordinates are compared directly with the mouse coordinates, so they
        // must already be window pixels. Both offsets must be strictly under 5, which gives a
        // square about nine pixels wide centred on the point.
        if (pixelPoint == null) return false;

        Coordinate c = pixelPoint.getCoordinate();
        double px = c.getX();
        double py = c.getY();

        double dx = Math.abs(px - e.getX());
        double dy = Math.abs(py - e.getY());
        if (dx < 5.0 && dy < 5.0) return true;
        else return false;
    }

    //  verifie si le pointeur est dessus un point Pixel
    public static boolean checkMeasurementWithPixel(OPoint3D point, MouseEvent e) {
        // Same strict 5-pixel box as the PixelPoint version. The point's X and Y must be pixel
        // coordinates such as those from getPixel, and its Z is ignored.
        if (point == null) return false;

        double dx = Math.abs(point.getX() - e.getX());
        double dy = Math.abs(point.getY() - e.getY());

        if (dx < 5.0 && dy < 5.0) return true;
        else return false;
    }

    //  verifie si le pointeur est dessus un point Screen
    public static boolean checkMeasurementWithScreen(Point2D.Double point, MouseEvent e) {
        // Uses <= where the pixel variants use <, so an offset of exactly 5 still counts. dx 5
        // with dy 0 is a hit here but not in checkMeasurementWithPixel.
        if (point == null) return false;

        double dx = Math.abs(point.getX() - e.getX());
        double dy = Math.abs(point.getY() - e.getY());
        if (dx <= 5.0 && dy <= 5.0) return true;

        return false;
    }

    //  verifie si le pointeur est dessus un ViewerMeasurement en position approximative
    public static boolean checkMeasurementWhenDrawing(ViewerComponent viewerComponent, MouseEvent e, OPoint3D worldPosition, ViewerMeasurement viewerMeasurement) {
        // worldPosition is in the measurement's own viewer CRS, so it is moved into the display
        // projection's CRS before projecting. A point outside the view projects to null and then
        // fails the pixel test.
        if (worldPosition == null) return false;

        ViewProjection displayProjection = viewerComponent.getDisplayViewProjection();

        String crs = displayProjection.getCRS();
        worldPosition = CRSTransform.transformPoint(worldPosition, viewerMeasurement.getViewer().getViewCRS(), crs);
        OPoint3D pixel = getPixel(displayProjection, worldPosition);

        return checkMeasurementWithPixel(pixel, e);
    }


    //  verifie si le pointeur est dessus un ViewerMeasurement
    public static boolean checkMeasurement(ViewerComponent viewerComponent, MouseEvent e, OPoint3D position) {
        // position must already be in the display projection's CRS, unlike in
        // checkMeasurementWhenDrawing. Positions outside the view give false.
        if (position == null) return false;

        ViewProjection displayProjection = viewerComponent.getDisplayViewProjection();
        OPoint3D pixel = getPixel(displayProjection, position);
        return checkMeasurementWithPixel(pixel, e);
    }

    //  verifie si le pointeur est dans la zone d'un point Pixel
    public static boolean checkMeasurementWhenCircle(ViewerComponent viewerComponent, MouseEvent e, OPoint3D position1, OPoint3D position2) {
        // Builds a screen-space quadrilateral around segment position1-position2 and tests the
        // mouse against it. Both ends must project inside the view and to distinct pixels, or the
        // result is false.
        if (position1 == null || position2 == null) return false;

        ViewProjection displayProjection = viewerComponent.getDisplayViewProjection();
        OPoint3D p1 = getPixel(displayProjection, position1);
        if (p1 == null) return false;
        OPoint3D p2 = getPixel(displayProjection, position2);
        if (p2 == null) return false;

        if (p1.isEqual(p2)) return false;

        OPoint2D pp1 = p1.to2D();
        OPoint2D pp2 = p2.to2D();

        //   On construit les deux lignes_> degagement
        OLine2D line = new OLine2D(pp1, pp2, false);
        // At each end a perpendicular is taken and points 2 pixels either side are read off it,
        // giving corners point1/point2 at the first end and point3/point4 at the second. Visiting
        // them in the order 1, 2, 4, 3 walks round the rectangle without crossing it, so the hit
        // band is about four pixels wide along the whole segment.
        OLine2D line3 = line.getPerpendicular(pp1);
        OLine2D line4 = new OLine2D(pp1, line3.getPoint1(), false);
        OPoint2D point1 = line4.getPointAtDistance(2.0);
        OPoint2D point2 = line4.getPointAtDistance(-2.0);

        OLine2D line5 = line.getPerpendicular(pp2);
        OLine2D line6 = new OLine2D(pp2, line5.getPoint1(), false);
        OPoint2D point3 = line6.getPointAtDistance(2.0);
        OPoint2D point4 = line6.getPointAtDistance(-2.0);

        SPath pathP = new SPath(CoordinateModel.CM_2D);
        pathP.moveTo(point1.getCoordinate());
        pathP.lineTo(point2.getCoordinate());
        pathP.lineTo(point4.getCoordinate());
        pathP.lineTo(point3.getCoordinate());
        pathP.close();

        int x = e.getX();
        int y = e.getY();

        if (AreaContains.contains(pathP, x, y)) return true;
        else return false;
    }

    //-------------------------- ON EDIT

    //  verifie si le pointeur est dessus d'un point d'un SpatialObject
    public static int hasMeasureHandle(SpatialObject spatialObject, ViewerComponent viewerComponent, MouseEvent e) {
        // Returns the index of the first coordinate whose projection lies in the 5-pixel box round
        // the mouse, scanning in path order, so the lower index wins when two vertices overlap on
        // screen. Returns -1 when none match. Coordinates go to checkMeasurement unchanged and
        // must be in the display projection's CRS.
        SPath path = spatialObject.getPath();
        Coordinate[] coordinates = path.listCoordinates();
        for (int i = 0; i < coordinates.length; i++) {
            Coordinate ci = coordinates[i];
            OPoint3D position = OPoint3D.fromCoordinate(ci, true);
            if (checkMeasurement(viewerComponent, e, position)) return i;
        }
        return -1;
    }

    //  verifie si le pointeur est dessus d'un des premiers points d'un SpatialObject
    public static int hasLimitedMeasureHandle(SpatialObject spatialObject, ViewerComponent viewerComponent, MouseEvent e, int MEASURE_HANDLE_LIMIT) {
        // A negative limit disables the test and returns -1. A limit of 0 means no limit and
        // behaves like hasMeasureHandle.
        if (MEASURE_HANDLE_LIMIT < 0) return -1;

        SPath path = spatialObject.getPath();
        if (MEASURE_HANDLE_LIMIT == 0) {
            Coordinate[] coordinates = path.listCoordinates();
            for (int i = 0; i < coordinates.length; i++) {
                Coordinate ci = coordinates[i];
                OPoint3D position = OPoint3D.fromCoordinate(ci, true);
                if (checkMeasurement(viewerComponent, e, position)) return i;
            }

        } else {
            // With a positive limit, the vertices that project inside the window are ranked by
            // screen distance to the mouse, and only the closest limit of them are tested. The
            // index stored in each PixelPoint points back into the path's coordinate array.
            // Example: a limit of 1 tests only the nearest visible vertex.
            ViewProjection displayProjection = viewerComponent.getDisplayViewProjection();
            ArrayList<PixelPoint> pixels = new ArrayList<PixelPoint>();

            Coordinate[] coordinates = path.listCoordinates();
            for (int i = 0; i < coordinates.length; i++) {
                Coordinate ci = coordinates[i];
                OPoint3D position = OPoint3D.fromCoordinate(ci, true);

                OPoint3D pix = OPoint3D.create();
                boolean inWindow = displayProjection.worldToPixel(position, pix);
                if (inWindow) pixels.add(new PixelPoint(i, pix.getX(), pix.getY()));
            }

            PixelPoint pix2 = new PixelPoint(0, e.getX(), e.getY());
            Collections.sort(pixels, new DistanceComparatorPixelPoint(pix2));
            for (int i = 0; i < pixels.size() && i < MEASURE_HANDLE_LIMIT; i++) {
                PixelPoint pix3 = pixels.get(i);
                if (checkMeasurementWithPixelPoint(pix3, e)) return pix3.getIndex();
            }
        }
        return -1;
    }

    //  verifie si le pointeur est dessus d'un point d'un SPath
    public static int hasMeasureHandleWhenCircle(SpatialObject spatialObject, ViewerComponent viewerComponent, MouseEvent e)  {
        // For each vertex, first the vertex box and then the band of the segment to the next
        // vertex is tested. Both kinds of hit return the same index i, so callers cannot tell a
        // vertex from the segment that starts at it. Vertex i+1 is only tested on the next pass,
        // so a pointer on vertex i+1 that also lies in segment i's band yields i. No closing
        // segment from the last vertex to the first is tested.
        SPath path = spatialObject.getPath();
        Coordinate[] coordinates = path.listCoordinates();
        for (int i = 0; i < coordinates.length; i++) {
            Coordinate ci = coordinates[i];
            OPoint3D position = OPoint3D.fromCoordinate(ci, true);
            if (checkMeasurement(viewerComponent, e, position)) return i;
            if (i < coordinates.length - 1) {
                Coordinate ci2 = coordinates[i + 1];
                OPoint3D position2 = OPoint3D.fromCoordinate(ci2, true);
                if (checkMeasurementWhenCircle(viewerComponent, e, position, position2)) return i;
            }
        }
        return -1;
    }

    //  verifie si le pointeur est dessus un ViewerMeasurement
    public static int hasMeasureHandleWhenDrawing(ViewerMeasurement[] viewerMeasurements, ViewerComponent viewerComponent, MouseEvent e) {
        // Tests each measurement's world position, converted from its own viewer CRS, against the
        // 5-pixel box. Returns the array index of the first hit, or -1. Measurements without a
        // world position never match.
        for (int i = 0; i < viewerMeasurements.length; i++) {
            ViewerMeasurement viewerMeasurement = viewerMeasurements[i];
            OPoint3D position = viewerMeasurement.getWorldPosition();
            if (checkMeasurementWhenDrawing(viewerComponent, e, position, viewerMeasurement)) return i;
        }
        return -1;
    }

    //  verifie si le pointeur est dessus d'un point OPoint3D
    public static int hasMeasureHandlePoint(OPoint3D point, ViewerComponent viewerComponent, MouseEvent e, int index) {
        // Returns the caller's index on a hit, so this can be used alongside the array-based
        // variants; returns -1 otherwise.
        if (checkMeasurement(viewerComponent, e, point)) return index;
        return -1;
    }

    //------------------------ REPLACE

    //   Remplace le point d'un OPoint3D
    public static void replaceMeasureHandlePoint(OPoint3D point, String crs, ViewerComponent viewerComponent, Point curpt)  {
        // Overwrites point in place with the cursor position, moved from the map viewer's view CRS
        // into crs. If no cursor position is available, the point is left unchanged.
        OPoint3D position = getCurrentCursorPosition(viewerComponent, curpt.x, curpt.y);
        if (position == null) return;

        MapViewer mapViewer = viewerComponent.getMapViewer();
        String viewerCRS = mapViewer.getViewCRS();
        position = CRSTransform.transformPoint(position, viewerCRS, crs);
        position.copyTo(point);
    }

    //   Remplace le point d'un Coordinate
    public static void replaceMeasureHandleCoordinate(Coordinate point, String crs, ViewerComponent viewerComponent, Point curpt)  {
        // Same as replaceMeasureHandlePoint but writes through copyToCoordinate. The caller's
        // Coordinate object is changed, so any geometry that holds that object sees the new value.
        OPoint3D position = getCurrentCursorPosition(viewerComponent, curpt.x, curpt.y);
        if (position == null) return;

        MapViewer mapViewer = viewerComponent.getMapViewer();
        String viewerCRS = mapViewer.getViewCRS();
        position = CRSTransform.transformPoint(position, viewerCRS, crs);
        position.copyToCoordinate(point);
    }

    //   Remplace le z d'un point OPoint3D
    public static void replaceMeasureHandlePointZValue(OPoint3D point, ViewerComponent viewerComponent, Point curpt)  {
        // Only Z changes, and it is copied straight from the cursor position with no CRS
        // transform, unlike the other replace methods.
        OPoint3D position = getCurrentCursorPosition(viewerComponent, curpt.x, curpt.y);
        if (position == null) return;

        point.setZ(position.getZ());
    }

    //   Remplace un point d'un SpatialObject
    public static void replaceMeasureHandle(int nh, SpatialObject spatialObject, String crs, ViewerComponent viewerComponent, Point curpt)  {
        // nh is an index into listCoordinates as returned by the hasMeasureHandle methods; -1
        // means no handle and does nothing. The Coordinate at nh is overwritten in place, and
        // clearBounds is then called so bounds from before the move are dropped.
        if (nh == -1) return;

        OPoint3D position = getCurrentCursorPosition(viewerComponent, curpt.x, curpt.y);
        if (position == null) return;

        Coordinate[] coordinates = spatialObject.listCoordinates();
        Coordinate point = coordinates[nh];

        MapViewer mapViewer = viewerComponent.getMapViewer();
        String viewerCRS = mapViewer.getViewCRS();
        position = CRSTransform.transformPoint(position, viewerCRS, crs);
        position.copyToCoordinate(point);
        spatialObject.clearBounds();
    }

    //   Remplace le point d'un ViewerMeasurement
    public static void replaceMeasureHandleWhenDrawing(int nh, ViewerMeasurement[] viewerMeasurements, ViewerComponent viewerComponent, Point curpt)  {
        // Returns without change when there is no handle, nh is past the array, the measurement
        // has no world position, or there is no cursor position.
        if (nh == -1) return;

        if (viewerMeasurements.length <= nh) return;

        ViewerMeasurement viewerMeasurement = viewerMeasurements[nh];
        OPoint3D worldPosition = viewerMeasurement.getWorldPosition();
        if (worldPosition == null) return;

        OPoint3D position = getCurrentCursorPosition(viewerComponent, curpt.x, curpt.y);
        if (position == null) return;

        // The cursor point is moved from the map viewer's CRS into the measurement's own viewer
        // CRS. It is copied into a copy of the old world position, which then becomes the new
        // world position, and setSnap(null) drops any snap attached to the old position.
        OPoint3D point2 = worldPosition.copy(true);
        MapViewer mapViewer = viewerComponent.getMapViewer();
        String viewerCRS = mapViewer.getViewCRS();
        position = CRSTransform.transformPoint(position, viewerCRS, viewerMeasurement.getViewer().getViewCRS());

        position.copyTo(point2);
        viewerMeasurement.setWorldPosition(point2);
        viewerMeasurement.setSnap(null);

        // The stored pixel is then recomputed in the display projection's CRS. If the new position
        // falls outside the window the method returns early, so the world position is updated but
        // the pixel keeps its previous value.
        ViewProjection displayProjection = viewerComponent.getDisplayViewProjection();
        OPoint3D pix = OPoint3D.create();
        OPoint3D pixPoint = CRSTransform.transformPoint(point2.copy(true), viewerMeasurement.getViewer().getViewCRS(), displayProjection.getCRS());
        boolean inWindow = displayProjection.worldToPixel(pixPoint, pix);
        if (!inWindow) return;

        viewerMeasurement.setPixel(pix);
    }

    //   Remplace un des deux points verticaux d'un SpatialObject
    public static void replaceMeasureHandleVertical(int nh, SpatialObject spatialObject, String crs, ViewerComponent viewerComponent, Point curpt)  {
        // Moves one end of a two-coordinate vertical line and keeps the other end directly above
        // or below it. nh 0 moves coordinate 0, and any other value except -1 moves coordinate 1.
        // The moved end takes the cursor's full X, Y and Z in crs; the other end copies only X and
        // Y and keeps its own Z. Example: moving end 0 to (10,20,5) turns an end at (3,4,9) into
        // (10,20,9).
        if (nh == -1) return;

        OPoint3D position = getCurrentCursorPosition(viewerComponent, curpt.x, curpt.y);
        if (position == null) return;

        Coordinate[] coordinates = spatialObject.listCoordinates();
        MapViewer mapViewer = viewerComponent.getMapViewer();
        String viewerCRS = mapViewer.getViewCRS();
        if (nh == 0) {
            Coordinate point = coordinates[0];
            position = CRSTransform.transformPoint(position, viewerCRS, crs);
            position.copyToCoordinate(point);
            point = coordinates[1];
            point.setX(coordinates[0].getX());
            point.setY(coordinates[0].getY());

        } else {
            Coordinate point = coordinates[1];
            position = CRSTransform.transformPoint(position, viewerCRS, crs);
            position.copyToCoordinate(point);
            point = coordinates[0];
            point.setX(coordinates[1].getX());
            point.setY(coordinates[1].getY());
        }

        spatialObject.clearBounds();
    }

    //   Remplace la Z (verticale) d'un SpatialObject
    public static void replaceMeasureHandleZValue(int nh, SpatialObject spatialObject, ViewerComponent viewerComponent, Point curpt) {
        // Changes only the Z of coordinate nh, taken directly from the cursor position without a
        // CRS transform, then drops the bounds.
        if (nh == -1) return;

        OPoint3D position = getCurrentCursorPosition(viewerComponent, curpt.x, curpt.y);
        if (position == null) return;

        Coordinate[] coordinates = spatialObject.listCoordinates();
        Coordinate point = coordinates[nh];
        point.setZ(position.getZ());
        spatialObject.clearBounds();
    }

    //  Retire un point de la liste d'un SpatialObject
    public static SpatialObject removeMeasureHandle(int nh, SpatialObject spatialObject, boolean polyline) {
        // Rebuilds a single-part path from all coordinates except index nh, so a multi-part source
        // is merged into one part. An nh of -1 or past the end keeps every coordinate. polyline
        // selects an open SpatialLine; otherwise the path is closed and wrapped in a SpatialArea.
        // A new object is returned.
        SPath pathN = spatialObject.getPath();
        SPath dest = new SPath(pathN.getCoordinateModel());
        Coordinate[] coordinates = pathN.listCoordinates();
        for (int i = 0; i < coordinates.length; i++) {
            if (i != nh) {
                if (dest.getCoordinateCount() == 0) dest.moveTo(coordinates[i]);
                else dest.lineTo(coordinates[i]);
            }
        }
        if (polyline) {
            return new SpatialLine(dest);
        } else {
            dest.close();
            return new SpatialArea(dest);
        }
    }

    //   le pointeur est dessus un segment de ligne
    public static boolean aboveLineSegment(SpatialObject spatialObject, ViewerComponent viewerComponent, MouseEvent e) {
        // Tests the pointer against the 2-pixel band round each edge i to i+1, and at the last
        // index round the closing edge between the last and first coordinates. Coordinates are
        // projected as given, so they must be in the display CRS. Edges whose ends coincide,
        // project outside the view or land on the same pixel are skipped, so a single-coordinate
        // object gives false.
        Coordinate[] coordinates = spatialObject.listCoordinates();
        if (coordinates.length == 0) return false;

        ViewProjection displayProjection = viewerComponent.getDisplayViewProjection();
        for (int i = 0; i < coordinates.length; i++) {

            // The last index has no successor, so it is paired with coordinate 0. For a two-point
            // line this tests the same edge a second time.
            if (i == coordinates.length - 1) {
                //   On test le dernier segment de la ligne
                OPoint3D p1 = OPoint3D.fromCoordinate(coordinates[0], true);
                OPoint3D p2 = OPoint3D.fromCoordinate(coordinates[i], true);
                if (p1 == null || p2 == null || p1.isEqual(p2)) continue;

                OPoint3D pixel1 = getPixel(displayProjection, p1);
                if (pixel1 == null) continue;
                OPoint3D pixel2 = getPixel(displayProjection, p2);
                if (pixel2 == null) continue;

                OPoint2D pp1 = pixel1.to2D();
                OPoint2D pp2 = pixel2.to2D();
                if (pp1.isEqual(pp2)) continue;

                //   On construit les deux lignes d'espacement
                OLine2D line = new OLine2D(pp1, pp2, false);
                OLine2D line3 = line.getPerpendicular(pp1);
                OLine2D line4 = new OLine2D(pp1, line3.getPoint1(), false);
                OPoint2D point1 = line4.getPointAtDistance(2.0);
                OPoint2D point2 = line4.getPointAtDistance(-2.0);
                OLine2D line5 = line.getPerpendicular(pp2);
                OLine2D line6 = new OLine2D(pp2, line5.getPoint1(), false);
                OPoint2D point3 = line6.getPointAtDistance(2.0);
                OPoint2D point4 = line6.getPointAtDistance(-2.0);

                SPath pathP = new SPath(CoordinateModel.CM_2D);
                pathP.moveTo(point1.getCoordinate());
                pathP.lineTo(point2.getCoordinate());
                pathP.lineTo(point4.getCoordinate());
                pathP.lineTo(point3.getCoordinate());
                pathP.close();

                int x = e.getX();
                int y = e.getY();
                if (AreaContains.contains(pathP, x, y)) return true;

            } else {
                //   On prepare le segment de la ligne
                OPoint3D p1 = OPoint3D.fromCoordinate(coordinates[i], true);
                OPoint3D p2 = OPoint3D.fromCoordinate(coordinates[i + 1], true);
                if (p1 == null || p2 == null || p1.isEqual(p2)) continue;

                //   On le passe a l'ecran
                OPoint3D pixel1 = getPixel(displayProjection, p1);
                if (pixel1 == null) continue;
                OPoint3D pixel2 = getPixel(displayProjection, p2);
                if (pixel2 == null) continue;

                OPoint2D pp1 = pixel1.to2D();
                OPoint2D pp2 = pixel2.to2D();
                if (pp1.isEqual(pp2)) continue;

                //   On construit les deux lignes d'espacement
                OLine2D line = new OLine2D(pp1, pp2, false);
                OLine2D line3 = line.getPerpendicular(pp1);
                OLine2D line4 = new OLine2D(pp1, line3.getPoint1(), false);
                OPoint2D point1 = line4.getPointAtDistance(2.0);
                OPoint2D point2 = line4.getPointAtDistance(-2.0);
                OLine2D line5 = line.getPerpendicular(pp2);
                OLine2D line6 = new OLine2D(pp2, line5.getPoint1(), false);
                OPoint2D point3 = line6.getPointAtDistance(2.0);
                OPoint2D point4 = line6.getPointAtDistance(-2.0);

                SPath pathP = new SPath(CoordinateModel.CM_2D);
                pathP.moveTo(point1.getCoordinate());
                pathP.lineTo(point2.getCoordinate());
                pathP.lineTo(point4.getCoordinate());
                pathP.lineTo(point3.getCoordinate());
                pathP.close();

                int x = e.getX();
                int y = e.getY();

                if (AreaContains.contains(pathP, x, y)) return true;
            }
        }
        return false;
    }

    //  add un point au projet au dessus d'un segment de ligne
    public static SpatialObject addPointWhenAboveMeasureLine(int nh, SpatialObject spatialObject, OPoint3D pointToAdd, boolean polyline) {
        // Copies every coordinate into a new single-part path and inserts pointToAdd right after
        // index nh, between nh and nh + 1. Example: A, B, C with nh 1 gives A, B, P, C. An nh
        // outside the array gives a rebuilt copy with no new point, and a null point gives null.
        if (pointToAdd == null) return null;

        SPath pathN = spatialObject.getPath();
        SPath dest = new SPath(pathN.getCoordinateModel());
        Coordinate[] coordinates = pathN.listCoordinates();

        for (int i = 0; i < coordinates.length; i++) {
            if (dest.getCoordinateCount() == 0) dest.moveTo(coordinates[i]);
            else dest.lineTo(coordinates[i]);

            if (i == nh) {
                if (dest.getCoordinateCount() == 0) dest.moveTo(pointToAdd.getCoordinate());
                else dest.lineTo(pointToAdd.getCoordinate());
            }
        }
        if (polyline) {
            return new SpatialLine(dest);
        } else {
            dest.close();
            return new SpatialArea(dest);
        }
    }

    //  ajoute un point, transforme dans le CRS du SpatialObject, apres le point d'indice nh
    private static SpatialObject addTransformedPoint(int nh, SpatialObject spatialObject, String spatialObjectCRS, OPoint3D pointToAdd, String viewCRS, boolean polyline) {
        // Same insertion as addPointWhenAboveMeasureLine, but pointToAdd is moved from viewCRS
        // into spatialObjectCRS when it is inserted. Only the new point is transformed; the
        // existing coordinates stay in the object's CRS.
        SPath pathN = spatialObject.getPath();
        SPath dest = new SPath(pathN.getCoordinateModel());
        Coordinate[] coordinates = pathN.listCoordinates();

        for (int i = 0; i < coordinates.length; i++) {
            if (dest.getCoordinateCount() == 0) dest.moveTo(coordinates[i]);
            else dest.lineTo(coordinates[i]);

            if (i == nh) {
                pointToAdd = CRSTransform.transformPoint(pointToAdd, viewCRS, spatialObjectCRS);
                if (dest.getCoordinateCount() == 0) dest.moveTo(pointToAdd.getCoordinate());
                else dest.lineTo(pointToAdd.getCoordinate());
            }
        }
        if (polyline) {
            return new SpatialLine(dest);
        } else {
            dest.close();
            return new SpatialArea(dest);
        }
    }

    //  add un point au projet au dessus d'un segment de ligne
    public static SpatialObject addPointWhenAboveLineSegment(SpatialObject spatialObject, String spatialObjectCRS, MeasureManager measureManager, MapViewer mapViewer, MouseEvent e, boolean polyline) {
        // A copy transformed into the map viewer's CRS is used only for hit testing. The insertion
        // works on the original object, so its coordinates stay in spatialObjectCRS. Edges are
        // tested in order, including the closing edge, and the first hit decides; no hit gives
        // null.
        SpatialObject spatialObject2 = spatialObject.transformCRS(spatialObjectCRS, mapViewer.getViewCRS());
        Coordinate[] coordinates = spatialObject2.listCoordinates();
        if (coordinates.length == 0) return null;

        ViewerComponent viewerComponent = mapViewer.getViewComponent();
        ViewProjection displayProjection = viewerComponent.getDisplayViewProjection();
        for (int i = 0; i < coordinates.length; i++) {

            // For the closing edge i is the last index, so the new point is appended after the
            // last coordinate, between it and the first.
            if (i == coordinates.length - 1) {
                //   On test le dernier segment de la ligne
                OPoint3D p1 = OPoint3D.fromCoordinate(coordinates[0], true);
                OPoint3D p2 = OPoint3D.fromCoordinate(coordinates[i], true);
                if (p1 == null || p2 == null || p1.isEqual(p2)) continue;

                OPoint3D pixel1 = getPixel(displayProjection, p1);
                if (pixel1 == null) continue;
                OPoint3D pixel2 = getPixel(displayProjection, p2);
                if (pixel2 == null) continue;

                OPoint2D pp1 = pixel1.to2D();
                OPoint2D pp2 = pixel2.to2D();
                if (pp1.isEqual(pp2)) continue;

                //   On construit les deux lignes d'espacement
                OLine2D line = new OLine2D(pp1, pp2, false);
                OLine2D line3 = line.getPerpendicular(pp1);
                OLine2D line4 = new OLine2D(pp1, line3.getPoint1(), false);
                OPoint2D point1 = line4.getPointAtDistance(2.0);
                OPoint2D point2 = line4.getPointAtDistance(-2.0);
                OLine2D line5 = line.getPerpendicular(pp2);
                OLine2D line6 = new OLine2D(pp2, line5.getPoint1(), false);
                OPoint2D point3 = line6.getPointAtDistance(2.0);
                OPoint2D point4 = line6.getPointAtDistance(-2.0);

                SPath pathP = new SPath(CoordinateModel.CM_2D);
                pathP.moveTo(point1.getCoordinate());
                pathP.lineTo(point2.getCoordinate());
                pathP.lineTo(point4.getCoordinate());
                pathP.lineTo(point3.getCoordinate());
                pathP.close();

                int x = e.getX();
                int y = e.getY();

                if (AreaContains.contains(pathP, x, y)) {
                    // On a hit a ViewerMeasurement is created at the mouse. A failed creation, an
                    // existing measurement at the same pixel, or a missing world position each
                    // print a warning and return null without inserting. The new measurement's
                    // world position is in its own viewer's CRS, which is passed to
                    // addTransformedPoint as the source CRS.
                    ViewerMeasurement viewerMeasurement = MeasureFunction3D.createMeasurement(measureManager, mapViewer, x, y, true, true);
                    if (viewerMeasurement == null) {
                        Message.printWarning("DrawUtil", "Unable to create a viewer measurement");
                        return null;
                    }
                    if (existingMeasurement(measureManager, mapViewer, viewerMeasurement)) {
                        Message.printWarning("DrawUtil", "Viewer measurement already available");
                        return null;
                    }
                    OPoint3D pointToAdd = viewerMeasurement.getWorldPosition();
                    if (pointToAdd == null) {
                        Message.printWarning("DrawUtil", "Unable to get position");
                        return null;
                    }
                    String viewCRS = viewerMeasurement.getViewer().getViewCRS();
                    return addTransformedPoint(i, spatialObject, spatialObjectCRS, pointToAdd, viewCRS, polyline);
                }

            } else {
                //   On prepare le segment de la ligne
                OPoint3D p1 = OPoint3D.fromCoordinate(coordinates[i], true);
                OPoint3D p2 = OPoint3D.fromCoordinate(coordinates[i + 1], true);
                if (p1 == null || p2 == null || p1.isEqual(p2)) continue;

                //   On le passe a l'ecran
                OPoint3D pixel1 = getPixel(displayProjection, p1);
                if (pixel1 == null) continue;
                OPoint3D pixel2 = getPixel(displayProjection, p2);
                if (pixel2 == null) continue;

                OPoint2D pp1 = pixel1.to2D();
                OPoint2D pp2 = pixel2.to2D();
                if (pp1.isEqual(pp2)) continue;

                //   On construit les deux lignes d'espacement
                OLine2D line = new OLine2D(pp1, pp2, false);
                OLine2D line3 = line.getPerpendicular(pp1);
                OLine2D line4 = new OLine2D(pp1, line3.getPoint1(), false);
                OPoint2D point1 = line4.getPointAtDistance(2.0);
                OPoint2D point2 = line4.getPointAtDistance(-2.0);
                OLine2D line5 = line.getPerpendicular(pp2);
                OLine2D line6 = new OLine2D(pp2, line5.getPoint1(), false);
                OPoint2D point3 = line6.getPointAtDistance(2.0);
                OPoint2D point4 = line6.getPointAtDistance(-2.0);

                SPath pathP = new SPath(CoordinateModel.CM_2D);
                pathP.moveTo(point1.getCoordinate());
                pathP.lineTo(point2.getCoordinate());
                pathP.lineTo(point4.getCoordinate());
                pathP.lineTo(point3.getCoordinate());
                pathP.close();

                int x = e.getX();
                int y = e.getY();

                if (AreaContains.contains(pathP, x, y)) {
                    // Same measurement creation and checks as for the closing edge; the new point
                    // is inserted after coordinate i, between i and i + 1.
                    ViewerMeasurement viewerMeasurement = MeasureFunction3D.createMeasurement(measureManager, mapViewer, x, y, true, true);
                    if (viewerMeasurement == null) {
                        Message.printWarning("DrawUtil", "Unable to create a viewer measurement");
                        return null;
                    }
                    if (existingMeasurement(measureManager, mapViewer, viewerMeasurement)) {
                        Message.printWarning("DrawUtil", "Viewer measurement already available");
                        return null;
                    }
                    OPoint3D pointToAdd = viewerMeasurement.getWorldPosition();
                    if (pointToAdd == null) {
                        Message.printWarning("DrawUtil", "Unable to get position");
                        return null;
                    }
                    String viewCRS = viewerMeasurement.getViewer().getViewCRS();
                    return addTransformedPoint(i, spatialObject, spatialObjectCRS, pointToAdd, viewCRS, polyline);
                }


            }
        }
        return null;
    }

   //   Le pointeur est situe au dessus d'un segment
    public static boolean aboveLineSegmentWhenDrawing(ViewerMeasurement[] viewerMeasurements, ViewerComponent viewerComponent, MouseEvent e) {

        // Walks consecutive measurement pairs in order, converting each world position from its
        // own viewer CRS into the display CRS before projecting. Unlike the SpatialObject variants
        // there is no closing edge, and pairs with a missing position or an off-screen end are
        // skipped.
        ViewProjection displayProjection = viewerComponent.getDisplayViewProjection();
        String crs = displayProjection.getCRS();

        for (int i = 0; i < viewerMeasurements.length; i++) {
            // Reaching the last index means every pair has been checked, so the loop ends with
            // false. An empty or single-element array also returns false.
            if (i >= viewerMeasurements.length - 1) return false;

            ViewerMeasurement viewerMeasurement1 = viewerMeasurements[i];
            ViewerMeasurement viewerMeasurement2 = viewerMeasurements[i + 1];

            OPoint3D p1 = viewerMeasurement1.getWorldPosition();
            if (p1 == null) continue;
            p1 = CRSTransform.transformPoint(p1, viewerMeasurement1.getViewer().getViewCRS(), crs);
            OPoint3D p2 = viewerMeasurement2.getWorldPosition();
            if (p2 == null) continue;
            p2 = CRSTransform.transformPoint(p2, viewerMeasurement2.getViewer().getViewCRS(), crs);
            OPoint3D pixel1 = getPixel(displayProjection, p1);
            if (pixel1 == null) continue;
            OPoint3D pixel2 = getPixel(displayProjection, p2);
            if (pixel2 == null) continue;

            OPoint2D pp1 = pixel1.to2D();
            OPoint2D pp2 = pixel2.to2D();
            if (pp1.isEqual(pp2)) continue;

            //   On construit les deux lignes d'espacement
            OLine2D line = new OLine2D(pp1, pp2, false);
            OLine2D line3 = line.getPerpendicular(pp1);
            OLine2D line4 = new OLine2D(pp1, line3.getPoint1(), false);
            OPoint2D point1 = line4.getPointAtDistance(2.0);
            OPoint2D point2 = line4.getPointAtDistance(-2.0);
            OLine2D line5 = line.getPerpendicular(pp2);
            OLine2D line6 = new OLine2D(pp2, line5.getPoint1(), false);
            OPoint2D point3 = line6.getPointAtDistance(2.0);
            OPoint2D point4 = line6.getPointAtDistance(-2.0);

            SPath pathP = new SPath(CoordinateModel.CM_2D);
            pathP.moveTo(point1.getCoordinate());
            pathP.lineTo(point2.getCoordinate());
            pathP.lineTo(point4.getCoordinate());
            pathP.lineTo(point3.getCoordinate());
            pathP.close();

            int x = e.getX();
            int y = e.getY();

            if (AreaContains.contains(pathP, x, y)) return true;
        }
        return false;
    }

    //  Ajoute un point a la liste si le pointeur est au dessus d'un segment en mode mesure
    public static boolean addPointWhenAboveLineSegmentWhenDrawing(ViewerMeasurement[] viewerMeasurements, MeasureManager measureManager, MapViewer mapViewer, MouseEvent e) {

        // Uses the same band test as aboveLineSegmentWhenDrawing. On the first hit it creates a
        // measurement at the mouse and inserts it between measurements i and i + 1. Creation
        // failure or a duplicate pixel prints a warning and returns false.
        ViewerComponent viewerComponent = mapViewer.getViewComponent();
        ViewProjection displayProjection = viewerComponent.getDisplayViewProjection();
        String crs = displayProjection.getCRS();

        for (int i = 0; i < viewerMeasurements.length; i++) {
            if (i >= viewerMeasurements.length - 1) return false;

            ViewerMeasurement viewerMeasurement1 = viewerMeasurements[i];
            ViewerMeasurement viewerMeasurement2 = viewerMeasurements[i + 1];

            OPoint3D p1 = viewerMeasurement1.getWorldPosition();
            if (p1 == null) continue;
            p1 = CRSTransform.transformPoint(p1, viewerMeasurement1.getViewer().getViewCRS(), crs);
            OPoint3D p2 = viewerMeasurement2.getWorldPosition();
            if (p2 == null) continue;
            p2 = CRSTransform.transformPoint(p2, viewerMeasurement2.getViewer().getViewCRS(), crs);
            OPoint3D pixel1 = getPixel(displayProjection, p1);
            if (pixel1 == null) continue;
            OPoint3D pixel2 = getPixel(displayProjection, p2);
            if (pixel2 == null) continue;

            OPoint2D pp1 = pixel1.to2D();
            OPoint2D pp2 = pixel2.to2D();
            if (pp1.isEqual(pp2)) continue;

            //   On construit les deux lignes d'espacement
            OLine2D line = new OLine2D(pp1, pp2, false);
            OLine2D line3 = line.getPerpendicular(pp1);
            OLine2D line4 = new OLine2D(pp1, line3.getPoint1(), false);
            OPoint2D point1 = line4.getPointAtDistance(2.0);
            OPoint2D point2 = line4.getPointAtDistance(-2.0);
            OLine2D line5 = line.getPerpendicular(pp2);
            OLine2D line6 = new OLine2D(pp2, line5.getPoint1(), false);
            OPoint2D point3 = line6.getPointAtDistance(2.0);
            OPoint2D point4 = line6.getPointAtDistance(-2.0);

            SPath pathP = new SPath(CoordinateModel.CM_2D);
            pathP.moveTo(point1.getCoordinate());
            pathP.lineTo(point2.getCoordinate());
            pathP.lineTo(point4.getCoordinate());
            pathP.lineTo(point3.getCoordinate());
            pathP.close();

            int x = e.getX();
            int y = e.getY();

            if (AreaContains.contains(pathP, x, y)) {
                ViewerMeasurement viewerMeasurement = MeasureFunction3D.createMeasurement(measureManager, mapViewer, x, y, true, true);
                if (viewerMeasurement == null) {
                    Message.printWarning("DrawUtil", "Unable to create a viewer measurement");
                    return false;
                }
                if (existingMeasurement(measureManager, mapViewer, viewerMeasurement)) {
                    Message.printWarning("DrawUtil", "Viewer measurement already available");
                    return false;
                }
                // The manager's list is replaced by a rebuilt copy with the new measurement after
                // index i, so the measurement order follows the drawn line. Example: [M0, M1, M2]
                // with a hit on edge 1 gives [M0, M1, N, M2].
                List<ViewerMeasurement> list = new ArrayList<ViewerMeasurement>();
                for (int k = 0; k < viewerMeasurements.length; k++) {
                    ViewerMeasurement ki = viewerMeasurements[k];
                    list.add(ki);
                    if (k == i) list.add(viewerMeasurement);
                }
                measureManager.setViewerMeasurements(list);
                return true;
            }
        }
        return false;
    }

    /**
     * A measurement counts as existing when any measurement the manager holds for this viewer
     * component has an equal pixel. Duplicates are decided by screen position only, regardless of
     * world position.
     */
    public static boolean existingMeasurement(MeasureManager measureManager, MapViewer mapViewer, ViewerMeasurement viewerMeasurement) {
        ViewerComponent viewerComponent = mapViewer.getViewComponent();
        ViewerMeasurement[] viewerMeasurements = measureManager.getViewerMeasurements(viewerComponent);
        for (int i = 0; i < viewerMeasurements.length; i++) {
            ViewerMeasurement viewerMeasurement1 = viewerMeasurements[i];
            OPoint3D pixel = viewerMeasurement1.getPixel();
            if (pixel.isEqual(viewerMeasurement.getPixel())) return true;
        }
        return false;
    }

    //------------------------------------  UTILS

    //   Retourne la position de la mesure dans le CRS donne
    public static OPoint3D getWorldPosition(PointMeasurement pointMeasurement, String crs) {
        // getPosition fills both p and a ray vector. The ray vector is discarded, and a failed
        // call gives null.
        OPoint3D p = OPoint3D.create();
        OPoint3D rayVector = OPoint3D.create();
        boolean ok = pointMeasurement.getPosition(crs, p, rayVector);
        if (ok) return p;
        return null;
    }

    //   Retourne les positions des mesures dans le CRS donne
    public static ArrayList<OPoint3D> getWorldPositions(PointMeasurement[] pointMeasurements, String crs) {
        // Measurements whose position cannot be resolved are skipped, so the list can be shorter
        // than the array and its indices need not match the array's.
        ArrayList<OPoint3D> points = new ArrayList<OPoint3D>();
        for (int i = 0; i < pointMeasurements.length; i++) {
            PointMeasurement itemi = pointMeasurements[i];
            OPoint3D p = getWorldPosition(itemi, crs);
            if (p != null) points.add(p);
        }
        return points;
    }

    /**
     * Same as getWorldPositions, then appends p1 at the end when it is not null.
     */
    public static ArrayList<OPoint3D> getWorldPositions2(PointMeasurement[] pointMeasurements, String crs, OPoint3D p1) {
        ArrayList<OPoint3D> points = new ArrayList<OPoint3D>();
        for (int i = 0; i < pointMeasurements.length; i++) {
            PointMeasurement itemi = pointMeasurements[i];
            OPoint3D pi = getWorldPosition(itemi, crs);
            if (pi != null) points.add(pi);
        }
        if (p1 != null) {
            points.add(p1);
        }
        return points;
    }

    //   Retourne les positions des coordonnees du SpatialObject
    public static ArrayList<OPoint3D> getWorldPositionsFromSpatialObject(SpatialObject spatialObject) {
        // One OPoint3D per coordinate, in listCoordinates order, with no CRS conversion.
        Coordinate[] coordinates = spatialObject.listCoordinates();
        ArrayList<OPoint3D> points = new ArrayList<OPoint3D>();
        for (int i = 0; i < coordinates.length; i++) {
            OPoint3D pixelOnMapi = OPoint3D.fromCoordinate(coordinates[i], true);
            points.add(pixelOnMapi);
        }
        return points;
    }

    //  Retourne la position en pixel d'un point, null s'il n'est pas dans la vue
    public static OPoint3D getPixel(ViewProjection viewProjection, OPoint3D point3d) {
        // worldToPixel receives a copy of point3d, so the caller's point is not handed to the
        // projection. The pixel is returned only when the projection reports it inside the view;
        // otherwise, or for a null input, the result is null.
        if (point3d == null || viewProjection == null) return null;
        OPoint3D pixel = OPoint3D.create();
        boolean inside = viewProjection.worldToPixel(point3d.copy(true), pixel);
        if (inside) return pixel;
        return null;
    }

    //  Determine si  le point est dedans le screen
    public static boolean inside(Rectangle screen, OPoint3D point) {
        // Rectangle.contains treats the point's X and Y as screen coordinates and ignores Z. A
        // null point gives false.
        if (point == null) return false;
        return screen.contains(point.getX(), point.getY());
    }

    //  Determine si le point est dedans les bords du projet
    public static boolean insideBounds(SpatialBounds bounds, OPoint3D point3D) {
        // Only X and Y are tested, through containsPoint2D, so a point above or below the bounds
        // still counts as inside.
        if (bounds == null || point3D == null) return false;
        OPoint2D point = point3D.to2D();
        return bounds.containsPoint2D(point);
    }

    //  Determine si la geometrie est dedans a l'ecran
    public static boolean insideSpatialObject(Rectangle screen, SpatialObject spatialObject) {
        // Returns true as soon as any coordinate lies inside the screen rectangle, so a geometry
        // that crosses the screen with all its vertices outside counts as outside. Coordinates are
        // compared as they are and must already be in screen units. A SpatialPoint uses its own
        // coordinate iterator; every other type goes through its path, and a null path gives
        // false.
        if (spatialObject == null) return false;

        if (spatialObject instanceof SpatialPoint) {
            SpatialPoint spatialPoint = (SpatialPoint) spatialObject;
            CoordinateIterator iterator = spatialPoint.getCoordinateIterator();
            while (iterator.hasNext()) {
                Coordinate coordinate = iterator.next();

                if (screen.contains(coordinate.getX(), coordinate.getY())) return true;
            }

        } else {
            SPath path = spatialObject.getPath();
            if (path == null) return false;
            CoordinateIterator iterator = path.getCoordinateIterator();
            while (iterator.hasNext()) {
                Coordinate coordinate = iterator.next();

                if (screen.contains(coordinate.getX(), coordinate.getY())) return true;
            }
        }

        return false;
    }

    //  Determine si la geometrie est dedans les bords
    public static boolean insideSpatialObject2(SpatialBounds bounds, SpatialObject spatialObject) {
        // Same any-vertex rule as insideSpatialObject, tested with SpatialBounds.contains2D, so
        // only X and Y matter.
        if (bounds == null || spatialObject == null) return false;

        if (spatialObject instanceof SpatialPoint) {
            SpatialPoint spatialPoint = (SpatialPoint) spatialObject;
            CoordinateIterator iterator = spatialPoint.getCoordinateIterator();
            while (iterator.hasNext()) {
                Coordinate coordinate = iterator.next();

                if (bounds.contains2D(coordinate)) return true;
            }

        } else {
            SPath path = spatialObject.getPath();
            if (path == null) return false;
            CoordinateIterator iterator = path.getCoordinateIterator();
            while (iterator.hasNext()) {
                Coordinate coordinate = iterator.next();

                if (bounds.contains2D(coordinate)) return true;
            }
        }

        return false;
    }

    //-----------------------------------------

    public static Point2D.Double transformPosition(OPoint3D point, AffineTransform affineTransform) {
        // AffineTransform.transform allows the same Point2D as source and destination, so the
        // result is written back into position. Z is dropped.
        Point2D.Double position = new Point2D.Double(0.0, 0.0);
        position.x = point.getX();
        position.y = point.getY();
        affineTransform.transform(position, position);
        return position;
    }

    /**
     * Coordinate form of transformPosition; only X and Y are transformed.
     */
    public static Point2D.Double transformCoordinate(Coordinate point, AffineTransform affineTransform) {
        Point2D.Double position = new Point2D.Double(0.0, 0.0);
        position.x = point.getX();
        position.y = point.getY();
        affineTransform.transform(position, position);
        return position;
    }

    /**
     * The path is copied before transformAffine, so the input path keeps its coordinates. A null
     * input gives null.
     */
    public static SPath transformSPath(SPath pathIn, AffineTransform image) {
        if (pathIn != null) {
            SPath pathOut = pathIn.copy(true);
            pathOut.transformAffine(image);
            return pathOut;
        }
        return null;
    }

    //  Fetch line ray at pixel coordinate
    public static OLine3D getLineRayFromPixel(ViewProjection viewProjection, OPoint3D pixel) {
        // pixelToWorld fills the line with the ray through the pixel, reading only the pixel's X
        // and Y. Callers such as getPlanePointWithViewerMeasurement2 keep point0 of this line as a
        // fixed start.
        OLine3D line = OLine3D.create();
        viewProjection.pixelToWorld(pixel.getX(), pixel.getY(), line);
        return line;
    }

    //  Fetch line ray at screen coordinate
    public static OLine3D getLineRayPoint(ViewProjection viewProjection, Point screenCoordinate) {
        // Same as getLineRayFromPixel, for an AWT screen Point.
        OLine3D line = OLine3D.create();
        viewProjection.pixelToWorld(screenCoordinate.getX(), screenCoordinate.getY(), line);
        return line;
    }

    /**
     * Returns point1 of the ray through the stored pixel in the measurement's own projection. It
     * is a point on that ray, not an intersection with any surface.
     */
    public static OPoint3D getWorldPositionApproximation(ViewerMeasurement viewerMeasurement) {
        OPoint3D pixel = viewerMeasurement.getPixel();
        OLine3D ray = getLineRayFromPixel(viewerMeasurement.getProjection(), pixel);
        OPoint3D target = ray.getPoint1();
        return target;
    }

    // Determine la position du point3d dans le repere monde
    public static OPoint3D getIntersectionPoint(MeasureManager measureManager, ViewProjection displayProjection, OPoint3D viewerPosition, Point screenPoint) {
        // Builds a vertical line through viewerPosition, with its second point raised by
        // getDistanceTriangulationLines, and intersects it with the ray under the screen point.
        // The result is null when OLine3D finds no intersection.
        double vz = measureManager.getDistanceTriangulationLines();
        OPoint3D viewerPositionBis = new OPoint3D(viewerPosition.getX(), viewerPosition.getY(), viewerPosition.getZ() + vz, false);
        OLine3D viewerLine = new OLine3D(viewerPosition, viewerPositionBis, false);
        OLine3D cursorLine = getLineRayPoint(displayProjection, screenPoint);
        OPoint3D pi = viewerLine.getIntersectionPoint(cursorLine);
        if (pi == null) return null;

        return pi;
    }

    /**
     * Same vertical line through viewerPosition, intersected with the ray through the
     * measurement's stored pixel instead of the live cursor.
     */
    public static OPoint3D getIntersectionPointWithViewerMeasurement(MeasureManager measureManager, ViewProjection displayProjection, OPoint3D viewerPosition, ViewerMeasurement viewerMeasurement) {
        double vz = measureManager.getDistanceTriangulationLines();
        OPoint3D viewerPositionBis = new OPoint3D(viewerPosition.getX(), viewerPosition.getY(), viewerPosition.getZ() + vz, false);
        OLine3D viewerLine = new OLine3D(viewerPosition, viewerPositionBis, false);
        OLine3D cursorLine = getLineRayFromPixel(displayProjection, viewerMeasurement.getPixel());
        OPoint3D pi = viewerLine.getIntersectionPoint(cursorLine);
        if (pi == null) return null;

        return pi;
    }

    /**
     * Replaces that ray with the line from its point0 through p1 before intersecting it with the
     * vertical through viewerPosition.
     */
    public static OPoint3D getIntersectionPointWithViewerMeasurement2(MeasureManager measureManager, ViewProjection displayProjection, OPoint3D viewerPosition, ViewerMeasurement viewerMeasurement, OPoint3D p1) {
        double vz = measureManager.getDistanceTriangulationLines();
        OPoint3D viewerPositionBis = new OPoint3D(viewerPosition.getX(), viewerPosition.getY(), viewerPosition.getZ() + vz, false);
        OLine3D viewerLine = new OLine3D(viewerPosition, viewerPositionBis, false);
        OLine3D cursorLine = getLineRayFromPixel(displayProjection, viewerMeasurement.getPixel());
        OLine3D cursorLine2 = OLine3D.fromPoints(cursorLine.getPoint0(), p1);
        OPoint3D pi = viewerLine.getIntersectionPoint(cursorLine2);
        if (pi == null) return null;

        return pi;
    }

    /**
     * Needs a last measurement with a world position and at least one measurement for this viewer
     * component; otherwise the result is null. The new measurement keeps the screen point as its
     * pixel, with Z 0, and takes the vertical-line intersection as its world position.
     */
    public static ViewerMeasurement getViewerMeasurementWhenGroundMeasurements(MeasureManager measureManager, MapViewer mapViewer, Point screenPoint) {

        //   Recupere le dernier ViewerMeasurement du groupe
        ViewerMeasurement viewerMeasurement = measureManager.getLastViewerMeasurement();
        if (viewerMeasurement == null) return null;

        OPoint3D previousPosition = viewerMeasurement.getWorldPosition();
        if (previousPosition == null) return null;

        ViewerComponent viewerComponent = mapViewer.getViewComponent();
        ViewerMeasurement[] viewerMeasurements = measureManager.getViewerMeasurements(viewerComponent);
        if (viewerMeasurements.length == 0) return null;

        ViewProjection displayProjection = viewerComponent.getDisplayViewProjection();
        OPoint3D pi = DrawUtil.getIntersectionPoint(measureManager, displayProjection, previousPosition, screenPoint);
        if (pi == null) return null;

        OPoint3D viewPosition = new OPoint3D(screenPoint.getX(), screenPoint.getY(), 0.0, false);
        ViewerMeasurement viewerMeasurement1 = new ViewerMeasurement(mapViewer, displayProjection, viewPosition, pi);
        return viewerMeasurement1;
    }


    /**
     * Expects at least one stored point measurement. The last one's position in the view CRS sets
     * the height of a horizontal plane, and the cursor ray's hit on that plane becomes the new
     * measurement's world position.
     */
    public static ViewerMeasurement getViewerMeasurementWhenGroundMeasurements2(MeasureManager measureManager, MapViewer mapViewer, Point screenPoint) {

        List<PointMeasurement> previousMeasurements = measureManager.getPointMeasurementsList();
        PointMeasurement pointMeasurement = previousMeasurements.get(previousMeasurements.size()-1);

        String viewCRS = mapViewer.getViewCRS();
        OPoint3D point = OPoint3D.create();
        OPoint3D unused = OPoint3D.create();

        boolean ok = pointMeasurement.getPosition(viewCRS, point, unused);
        if (!ok) return null;

        ViewProjection displayProjection = mapViewer.getViewComponent().getDisplayViewProjection();
        OPoint3D pi = DrawUtil.getPlanePoint(point, displayProjection, screenPoint);
        OPoint3D viewPosition = new OPoint3D(screenPoint.getX(), screenPoint.getY(), 0.0, false);
        ViewerMeasurement viewerMeasurement1 = new ViewerMeasurement(mapViewer, displayProjection, viewPosition, pi);
        return viewerMeasurement1;
    }

    //------------------------------------------------------


    public static void createCircleInternal(OPlane3D plane, OPoint3D center, double radius, OPoint3D[] points) {
        // Fills the caller's preallocated array in place with points spaced evenly round a full
        // turn; 64 points give a step of 2π/64 ≈ 0.098 rad. v2 is direction1 scaled to radius and
        // v3 is perpendicular to both v2 and the normal, so each point is centre + cos(a)·v2 +
        // sin(a)·v3. v3 has the same length as v2 when the normal has unit length. The start point
        // is not repeated at the end, so callers close the part themselves.
        OPoint3D v2 = plane.getDirection1().setLength(radius);
        OPoint3D v3 = v2.crossProduct(plane.getNormal());
        double angle = 0.0;
        double increment = Math.PI * 2.0 / (double) points.length;
        for (int i = 0; i < points.length; i++) {
            OPoint3D pointi = points[i];
            double c = Math.cos(angle);
            double s = Math.sin(angle);
            double tx = c * v2.getX() + s * v3.getX();
            double ty = c * v2.getY() + s * v3.getY();
            double tz = c * v2.getZ() + s * v3.getZ();
            pointi.setX(center.getX() + tx);
            pointi.setY(center.getY() + ty);
            pointi.setZ(center.getZ() + tz);
            angle = angle + increment;
        }
    }

    /**
     * Arc about point0 whose radius is a fifth of the shorter of point0's distances to point1 and
     * point2; distances 10 and 5 give a radius of 1. It starts along direction2 and sweeps through
     * the angle between direction1 and direction2, at 64 steps per full turn. A NaN angle gives an
     * empty array.
     */
    public static OPoint3D[] createPieInternal(OPlane3D plane) {
        ArrayList<OPoint3D> points = new ArrayList<OPoint3D>();
        double r1 = plane.getPoint0().getDistance(plane.getPoint1());
        double r2 = plane.getPoint0().getDistance(plane.getPoint2());
        double radius = r1;
        if (r1 > r2) radius = r2;
        double radius2 = radius / 5.0;

        OPoint3D center = plane.getPoint0();
        OPoint3D v2 = plane.getDirection2().setLength(radius2);
        OPoint3D v3 = v2.crossProduct(plane.getNormal());
        double angle = 0.0;
        double a2 = OPoint3D.getAngle(plane.getDirection1(), plane.getDirection2());
        Double db = a2;
        if (db.isNaN()) return points.toArray(new OPoint3D[0]);

        double increment = Math.PI * 2.0 / 64.0;
        // The loop always emits the point at angle 0 and stops once the next angle reaches a2. If
        // the last step overshot, one more point is placed exactly at a2, so the arc ends at that
        // angle. With a2 = π/2 and a step of π/32 this gives about 17 points.
        while (true) {
            OPoint3D pointi = OPoint3D.create();
            double c = Math.cos(angle);
            double s = Math.sin(angle);
            double tx = c * v2.getX() + s * v3.getX();
            double ty = c * v2.getY() + s * v3.getY();
            double tz = c * v2.getZ() + s * v3.getZ();
            pointi.setX(center.getX() + tx);
            pointi.setY(center.getY() + ty);
            pointi.setZ(center.getZ() + tz);
            points.add(pointi);
            angle = angle + increment;
            if (a2 <= angle) break;
        }
        if (a2 != angle) {
            OPoint3D pointi = OPoint3D.create();
            double c = Math.cos(a2);
            double s = Math.sin(a2);
            double tx = c * v2.getX() + s * v3.getX();
            double ty = c * v2.getY() + s * v3.getY();
            double tz = c * v2.getZ() + s * v3.getZ();
            pointi.setX(center.getX() + tx);
            pointi.setY(center.getY() + ty);
            pointi.setZ(center.getZ() + tz);
            points.add(pointi);
        }

        return points.toArray(new OPoint3D[0]);
    }

    /**
     * Arc of radius |point0 point2| starting along direction2 and sweeping through the angle
     * between the two directions, or through a whole turn when fullCircle is set. It uses the same
     * stepping and end-point rule as createPieInternal, with the fixed step below. A NaN angle
     * returns an empty array, never null.
     */
    private static OPoint3D[] createArcPoints(OPlane3D plane, boolean fullCircle) {
        ArrayList<OPoint3D> points = new ArrayList<OPoint3D>();
        OPoint3D center = plane.getPoint0();
        double radius = center.getDistance(plane.getPoint2());
        OPoint3D v2 = plane.getDirection2().setLength(radius);
        OPoint3D v3 = v2.crossProduct(plane.getNormal());
        double angle = 0.0;
        double a2 = OPoint3D.getAngle(plane.getDirection1(), plane.getDirection2());
        if (fullCircle) a2 = 2.0 * Math.PI;
        Double db = a2;
        if (db.isNaN()) return points.toArray(new OPoint3D[0]);

        double increment = 0.06283185307179587;
        while (true) {
            OPoint3D pointi = OPoint3D.create();
            double c = Math.cos(angle);
            double s = Math.sin(angle);
            double tx = c * v2.getX() + s * v3.getX();
            double ty = c * v2.getY() + s * v3.getY();
            double tz = c * v2.getZ() + s * v3.getZ();
            pointi.setX(center.getX() + tx);
            pointi.setY(center.getY() + ty);
            pointi.setZ(center.getZ() + tz);
            points.add(pointi);
            angle = angle + increment;
            if (a2 <= angle) break;
        }
        if (a2 != angle) {
            OPoint3D pointi = OPoint3D.create();
            double c = Math.cos(a2);
            double s = Math.sin(a2);
            double tx = c * v2.getX() + s * v3.getX();
            double ty = c * v2.getY() + s * v3.getY();
            double tz = c * v2.getZ() + s * v3.getZ();
            pointi.setX(center.getX() + tx);
            pointi.setY(center.getY() + ty);
            pointi.setZ(center.getZ() + tz);
            points.add(pointi);
        }

        return points.toArray(new OPoint3D[0]);
    }

    //  Nombre de points du cercle
    private static final int TRI = 64;

    /**
     * Builds TRI (64) points on a horizontal circle round center, then replaces every Z with pz,
     * so the closed ring lies at height pz whatever center's Z is. A null center gives null.
     */
    public static SpatialArea createCircleAreaHorizontal(OPoint3D center, double radius, double pz) {
        if (center == null) return null;

        OPoint3D[] points = new OPoint3D[TRI];
        for (int i = 0; i < points.length; i++) points[i] = OPoint3D.create();

        OPlane3D p1 = OPlane3D.create(center, OPoint3D.UNIT_Z);
        createCircleInternal(p1, center, radius, points);

        SPart part = new SPart(CoordinateModel.CM_3D);
        for (int i = 0; i < points.length; i++) {
            OPoint3D pointi = points[i];
            Coord3dDouble ci = pointi.getCoordinate();
            Coord3dDouble ci2 = new Coord3dDouble(ci.getX(), ci.getY(), pz);
            if (i == 0) part.moveTo(ci2);
            else part.lineTo(ci2);
        }
        part.close();
        SPath path = SPath.fromPart(part);
        SpatialArea spatialArea = new SpatialArea(path);
        return spatialArea;
    }

    /**
     * The radius is the center-point distance, and the circle lies in the vertical plane through
     * both points. Null or equal inputs give null, because neither a radius nor a vertical plane
     * can be formed from them.
     */
    public static SpatialArea createCircleAreaVertical(OPoint3D center, OPoint3D point) {
        if (center == null || point == null) return null;
        if (center.isEqual(point)) return null;

        OPoint3D[] points = new OPoint3D[TRI];
        for (int i = 0; i < points.length; i++) points[i] = OPoint3D.create();

        double radius = center.getDistance(point);
        OPlane3D p = OPlane3D.createVertical(center, point);

        createCircleInternal(p, center, radius, points);

        SPart part = new SPart(CoordinateModel.CM_3D);
        for (int i = 0; i < points.length; i++) {
            OPoint3D pointi = points[i];
            Coord3dDouble ci = pointi.getCoordinate();

            if (i == 0) part.moveTo(ci);
            else part.lineTo(ci);
        }
        part.close();
        SPath path = SPath.fromPart(part);
        SpatialArea spatialArea = new SpatialArea(path);
        return spatialArea;
    }

    /**
     * The plane built from p1, p2 and p3 supplies the centre (its point0) and the radius (the
     * distance to its point2). The result is an open line through the arc points; an empty point
     * array still gives a SpatialLine with an empty part.
     */
    public static SpatialLine createArcLine(OPoint3D p1, OPoint3D p2, OPoint3D p3) {
        OPlane3D plane = OPlane3D.fromCoordinates(p1.getCoordinate(), p2.getCoordinate(), p3.getCoordinate());
        OPoint3D[] points = createArcPoints(plane, false);
        if (points == null) return null;

        SPart part = new SPart(CoordinateModel.CM_3D);
        for (int i = 0; i < points.length; i++) {
            OPoint3D pointi = points[i];
            Coord3dDouble c = pointi.getCoordinate();
            if (i == 0) part.moveTo(c);
            else part.lineTo(c);
        }
        SPath path = SPath.fromPart(part);
        SpatialLine spatialLine = new SpatialLine(path);
        return spatialLine;
    }

    /**
     * Same plane as createArcLine, but a full turn is sampled and the part is closed into an area.
     */
    public static SpatialArea createCircleArea(OPoint3D p1, OPoint3D p2, OPoint3D p3) {
        OPlane3D plane = OPlane3D.fromCoordinates(p1.getCoordinate(), p2.getCoordinate(), p3.getCoordinate());
        OPoint3D[] points = createArcPoints(plane, true);
        if (points == null) return null;

        SPart part = new SPart(CoordinateModel.CM_3D);
        for (int i = 0; i < points.length; i++) {
            OPoint3D pointi = points[i];
            Coord3dDouble c = pointi.getCoordinate();
            if (i == 0) part.moveTo(c);
            else part.lineTo(c);
        }
        part.close();
        SPath path = SPath.fromPart(part);
        SpatialArea spatialArea = new SpatialArea(path);
        return spatialArea;
    }

    //----------------------------------------------------------------------

    //   Determine le point correspondant au centre du cercle en X, Y
    public static OPoint3D getCircleCenterXY(OPoint3D p1, OPoint3D p2, OPoint3D p3) {
        // Centre of the circle through three points in the XY plane, found where the perpendicular
        // bisectors of p1-p2 and p2-p3 cross; k and l are the slopes of those two chords. Z is
        // copied from p1. Example: (0,0), (1,1), (2,0) give k = 1 and l = -1, so c = (0 - 1 - 3) /
        // -4 = 1 and Y = -(1 - 0.5)/1 + 0.5 = 0. The centre (1,0) lies at distance 1 from all
        // three points.
        double k = (p2.getY() - p1.getY()) / (p2.getX() - p1.getX());
        double l = (p3.getY() - p2.getY()) / (p3.getX() - p2.getX());
        OPoint3D p = OPoint3D.create();
        double c = (k * l * (p1.getY() - p3.getY()) + l * (p1.getX() + p2.getX()) - k * (p2.getX() + p3.getX())) / (2 * (l - k));
        p.setX(c);
        p.setY(-1 * (p.getX() - (p1.getX() + p2.getX()) / 2) / k + (p1.getY() + p2.getY()) / 2);
        p.setZ(p1.getZ());
        return p;
    }

    //   Determine le point correspondant au centre du cercle en X, Y, Z
    public static OPoint3D getCircleCenterXYZ(OPoint3D p1, OPoint3D p2, OPoint3D p3) {

        //   Le centre est equidistant des trois points :
        //  X0^2+Y0^2+Z0^2-2.X0.X1-2.Y0.Y1-2.Z0.Z1+X1^2+Y1^2+Z1^2-R^2=0
        //  X0^2+Y0^2+Z0^2-2.X0.X2-2.Y0.Y2-2.Z0.Z2+X2^2+Y2^2+Z2^2-R^2=0

        //   On lui attribue les valeurs
        double X1 = p1.getX();
        // Subtracting the sphere equation at p1 from those at p2 and p3 removes the squared
        // unknowns and leaves two linear equations, 2(k2·X + k3·Y + k4·Z) + s2 = 0 and 2(k5·X +
        // k6·Y + k7·Z) + s1 = 0, where s1 and s2 are differences of squared norms.
        double Y1 = p1.getY();
        double Z1 = p1.getZ();
        double X2 = p2.getX();
        double Y2 = p2.getY();
        double Z2 = p2.getZ();
        double X3 = p3.getX();
        double Y3 = p3.getY();
        double Z3 = p3.getZ();

        //   On construit le systeme d'equations
        double k2 = X2 - X1;
        double k3 = Y2 - Y1;
        double k4 = Z2 - Z1;
        double k5 = X3 - X1;
        double k6 = Y3 - Y1;
        double k7 = Z3 - Z1;

        double s1 = (X1 * X1 - X3 * X3) + (Y1 * Y1 - Y3 * Y3) + (Z1 * Z1 - Z3 * Z3);
        double s2 = (X1 * X1 - X2 * X2) + (Y1 * Y1 - Y2 * Y2) + (Z1 * Z1 - Z2 * Z2);

        // d1, -d2 and d3 are the components of (p2 - p1) × (p3 - p1), the normal of the plane
        // through the three points.
        double d1 = k3 * k7 - k4 * k6;
        double d2 = k2 * k7 - k4 * k5;
        double d3 = k2 * k6 - k3 * k5;

        // The two linear equations are solved for Y and X as functions of Z: Y = k·Z + m and X =
        // a·Z + b.
        double k = -(k7 - k4 * k5 / k2) / (k6 - k3 * k5 / k2);
        double m = -(s1 - k5 / k2 * s2) / (2 * (k6 - k3 * k5 / k2));
        double a = -(k * k3 + k4) / k2;
        double b = -(m * 2 * k3 + s2) / (k2 * 2);

        OPoint3D theip = OPoint3D.create();
        // Z comes from requiring the centre to lie in the points' plane, d1(X - X1) - d2(Y - Y1) +
        // d3(Z - Z1) = 0, after substituting X and Y. Example: (0,0,0), (1,1,0), (2,0,0) give k =
        // 0, m = 0, a = 0, b = 1 and Z = 0, so the centre is (1,0,0).
        double z = -((b - X1) * d1 - (m - Y1) * d2 - Z1 * d3) / (a * d1 - k * d2 + d3);
        theip.setZ(z);
        theip.setX(a * z + b);
        theip.setY(k * z + m);

        return theip;
    }

    /**
     * The centre is that of the bounding box, not a fitted circle centre. The line runs from it to
     * the first coordinate of the path.
     */
    public static SpatialLine getRadiusLine(SpatialObject selectedObject) {
        if (selectedObject == null) return null;

        Coord3dDouble center = selectedObject.getBounds().getCenter3D();
        Coordinate[] coordinates = selectedObject.getPath().listCoordinates();
        SPath path = new SPath(CoordinateModel.CM_3D);
        path.moveTo(center);
        path.lineTo(coordinates[0]);
        SpatialLine line = new SpatialLine(path);
        return line;
    }

    /**
     * Ends at the middle coordinate instead; with 64 coordinates that is index 32, opposite the
     * first point on a ring sampled by createCircleInternal.
     */
    public static SpatialLine getRadiusLine2(SpatialObject selectedObject) {
        if (selectedObject == null) return null;

        Coord3dDouble center = selectedObject.getBounds().getCenter3D();
        Coordinate[] coordinates = selectedObject.getPath().listCoordinates();
        SPath path = new SPath(CoordinateModel.CM_3D);
        path.moveTo(center);
        path.lineTo(coordinates[coordinates.length/2]);
        SpatialLine line = new SpatialLine(path);
        return line;
    }

    /**
     * The first point starts the path and the rest extend it. An empty list gives a line with an
     * empty path.
     */
    public static SpatialLine createSpatialLineFromPoints(ArrayList<OPoint3D> points) {
        SPath path = new SPath(CoordinateModel.CM_3D);
        for (int i = 0; i < points.size(); i++) {
            OPoint3D pointi = points.get(i);
            if (i == 0) path.moveTo(pointi.getCoordinate());
            else path.lineTo(pointi.getCoordinate());
        }
        SpatialLine line = new SpatialLine(path);
        return line;
    }

    public static SpatialLine createSpatialLineFromPointPair(OPoint3D point1, OPoint3D point2) {
        SPath path = new SPath(CoordinateModel.CM_3D);
        path.moveTo(point1.getCoordinate());
        path.lineTo(point2.getCoordinate());
        SpatialLine line = new SpatialLine(path);
        return line;
    }

    public static SpatialLine createSpatialLineFromCoordinatePair(Coordinate point1, Coordinate point2) {
        SPath path = new SPath(CoordinateModel.CM_3D);
        path.moveTo(point1);
        path.lineTo(point2);
        SpatialLine line = new SpatialLine(path);
        return line;
    }

    public static SpatialLine createSpatialLineFromOLine3D(OLine3D oLine) {
        return createSpatialLineFromPointPair(oLine.getPoint0(), oLine.getPoint1());
    }

    /** controle badly defined circumpolygone */
    public static SpatialArea checkSpatialArea(SpatialObject selectedObject) {

        // Returns the object cast to SpatialArea when any part ends with a close segment, so in
        // that case the object must be a SpatialArea. Otherwise it builds a new closed path from
        // copies of every coordinate except the last. Example: the unclosed ring A, B, C, D, A
        // becomes the closed ring A, B, C, D.
        SPath localSPath = selectedObject.getPath();
        SPath pSelected = localSPath;
        SPath path = localSPath;

        boolean closed = false;
        int n = 0;
        SPart[] parts = path.listParts();
        for (n = 0; n < parts.length; n++) {
            SPart ri = parts[n];
            Object segment = ri.getEndSegment();
            if (segment instanceof SegmentClose) {
                closed = true;
                break;
            }
        }
        if (!closed) {
            path = new SPath(CoordinateModel.CM_3D);
            Coordinate[] coordinates = pSelected.listCoordinates();
            for (int i = 0; i < coordinates.length; i++) {
                if (i < coordinates.length - 1) {
                    Coordinate ci = coordinates[i];
                    if (i == 0) path.moveTo(ci.copy());
                    else path.lineTo(ci.copy());
                } else {
                    path.close();
                }
            }
            SpatialArea spatialArea_ = new SpatialArea(path);
            return spatialArea_;
        } else {
            return (SpatialArea) selectedObject;
        }
    }

    /**
     * Unlike createSpatialLineFromPoints, the path is closed, so the last point joins back to the
     * first without being repeated.
     */
    public static SpatialArea createSpatialArea(ArrayList<OPoint3D> points) {
        SPath path = new SPath(CoordinateModel.CM_3D);
        for (int i = 0; i < points.size(); i++) {
            OPoint3D pointi = points.get(i);
            if (i == 0) path.moveTo(pointi.getCoordinate());
            else path.lineTo(pointi.getCoordinate());
        }
        path.close();
        SpatialArea spatialArea = new SpatialArea(path);
        return spatialArea;
    }

    /**
     * Builds a closed four-corner ring in the given order, so the order of the points decides
     * whether its edges cross.
     */
    public static SpatialArea createSpatialAreaFromPointTripletCoordinates(Coordinate point1, Coordinate point2, Coordinate point3, Coordinate point4) {
        SPath path = new SPath(CoordinateModel.CM_3D);
        path.moveTo(point1);
        path.lineTo(point2);
        path.lineTo(point3);
        path.lineTo(point4);
        path.close();
        SpatialArea spatialArea = new SpatialArea(path);
        return spatialArea;
    }

    public static SpatialArea createSpatialAreaFromPointTriplet(OPoint3D point1, OPoint3D point2, OPoint3D point3, OPoint3D point4) {
        SPath path = new SPath(CoordinateModel.CM_3D);
        path.moveTo(point1.getCoordinate());
        path.lineTo(point2.getCoordinate());
        path.lineTo(point3.getCoordinate());
        path.lineTo(point4.getCoordinate());
        path.close();
        SpatialArea spatialArea = new SpatialArea(path);
        return spatialArea;
    }

    /**
     * Get the point's position as a OPoint3D from a spatial point,
     * transformed from the first CRS to the second one
     */
    public static OPoint3D createSpatialPoint(SpatialObject spatialObject, String currentCRS, String spatialObjectCRS) {
        // The object must be a SpatialPoint, or the cast throws ClassCastException. Only
        // coordinate 0 is used.
        SpatialPoint spatialPoint = (SpatialPoint) spatialObject;
        Coordinate c = spatialPoint.getCoordinate(0);

        OPoint3D viewerPositionC = OPoint3D.fromCoordinate(c, true);
        viewerPositionC = CRSTransform.transformPoint(viewerPositionC, currentCRS, spatialObjectCRS);
        return viewerPositionC;
    }


    /**
     * All parts of the object's path are added to a new 3D path, whatever the source object's
     * type.
     */
    public static SpatialLine createSpatialLineFromSpatialObject(SpatialObject spatialObject) {
        SPath path = new SPath(CoordinateModel.CM_3D);
        path.addParts(spatialObject.getPath());
        SpatialLine line = new SpatialLine(path);
        return line;
    }

    /**
     * The catenary's part becomes the only part of the new line's path.
     */
    public static SpatialLine createSpatialLine(CatenaryCurve catenaryCurve) {
        SPath path = new SPath(CoordinateModel.CM_3D);
        path.addPart(catenaryCurve.getPart());
        SpatialLine line = new SpatialLine(path);
        return line;
    }

    //------------------------------------------------------------------- POINT

    public static double getAngleWith3PlanePoints(OPoint3D p1, OPoint3D p2, OPoint3D p3) {
        // Angle in degrees between the two direction vectors of the plane built from p1, p2 and
        // p3. Any null point gives 0.
        if (p1 == null || p2 == null || p3 == null) return 0.0;
        OPlane3D plane = new OPlane3D(p1, p2, p3);
        double angle = OPoint3D.getAngle(plane.getDirection1(), plane.getDirection2());
        angle = Angles.radToDeg(angle);
        return angle;
    }

    public static OPoint3D getAnglePointWith4Points(OPoint3D p1, OPoint3D p2, OPoint3D point0, OPoint3D p3) {
        // Equal point0 and p3 give null before any line or plane is built.
        if (point0.isEqual(p3)) return null;

        OLine3D l1 = new OLine3D(p1, p2, false);
        // point0 is projected onto line p1-p2. p3 is then projected onto the plane through that
        // foot, point0 and p2, and the line from point0 to that projection is intersected with
        // p1-p2. point0 equal to p3 or to the projection, or parallel lines, give null.
        OPoint3D pi = l1.getProjectionPoint(point0);
        OPlane3D plane = new OPlane3D(pi, point0, p2);
        OPoint3D p9 = plane.getProjection(p3);
        if (point0.isEqual(p9)) return null;

        OLine3D l2 = new OLine3D(point0, p9, false);
        OPoint3D pi2 = l1.getIntersectionPoint(l2);
        if (pi2 == null) return null;
        OPoint3D pi3 = pi2.copy(true);
        return pi3;
    }

    /**
     * Midpoint of the straight chord between the first and last coordinates, not the point halfway
     * along the path: A(0,0,0), B(10,0,0), C(10,10,0) give (5,5,0).
     */
    public static OPoint3D getCenterPointOfLine(SpatialLine spatialLine) {
        Coordinate c1 = getCoordinate(spatialLine, true);
        Coordinate c2 = getCoordinate(spatialLine, false);
        OLine3D line = OLine3D.fromCoordinates(c1, c2);
        OPoint3D point = line.getPoint(0.5);
        return point;
    }

    /**
     * Vertical segment from point to groundHeight, keeping the point's X and Y.
     */
    public static SpatialLine getMinimumLine(OPoint3D point, double groundHeight) {
        OPoint3D p2 = OPoint3D.create();
        p2.setXYZ(point.getX(), point.getY(), groundHeight);
        return createSpatialLineFromPointPair(point, p2);
    }

    /**
     * The ground height comes from the map viewer; without one an error is printed and null is
     * returned.
     */
    public static SpatialLine getMinimumLineToGround(OPoint3D point, ViewerComponent viewerComponent) {
        MapViewer mapViewer = viewerComponent.getMapViewer();
        Double groundHeight = mapViewer.getGroundHeight();
        if (groundHeight == null) {
            Message.printError("DrawUtil", null, "No reference ground height");
            return null;
        }
        return getMinimumLine(point, groundHeight);
    }

    /**
     * Joins the points at signed distances -height and +height along the line through point1 and
     * point2, as given by OLine3D.getPointAtDistanceTo.
     */
    public static SpatialLine getGreenLine(OPoint3D point1, OPoint3D point2, double height) {
        OLine3D line = new OLine3D(point1, point2, true);
        OPoint3D p1 = OPoint3D.create();
        OPoint3D p2 = OPoint3D.create();
        line.getPointAtDistanceTo(-height, p1);
        line.getPointAtDistanceTo(height, p2);
        return createSpatialLineFromPointPair(p1, p2);
    }

    /**
     * The inputs are copied because both line ends are overwritten in place: point1 is set at
     * distance trail, then point0 at -trail.
     */
    public static SpatialLine getLongLine(OPoint3D point1, OPoint3D point2, double trail) {
        OLine3D line = new OLine3D(point1.copy(true), point2.copy(true), true);
        line.getPointAtDistanceTo(trail, line.getPoint1());
        line.getPointAtDistanceTo(-trail, line.getPoint0());
        return createSpatialLineFromOLine3D(line);
    }

    /**
     * Only the line's point1 end is overwritten, at distance trail, so the start stays where
     * point1 was.
     */
    public static SpatialLine getExtentLine(OPoint3D point1, OPoint3D point2, double trail) {
        OLine3D line = new OLine3D(point1, point2, true);
        line.getPointAtDistanceTo(trail, line.getPoint1());
        return createSpatialLineFromOLine3D(line);
    }

    //------------------------------------------------------ SPECIFIC FOR CATENARY GENERATOR

    public static double getDistance(String crs, SpatialLine spatialLine) {
        // 3D length summed along the path, in MeasureManager.INTERN_CRS.
        return getDistanceXYZ(crs, spatialLine);
    }

    /**
     * Product of the three lines' 3D lengths; lengths 2, 3 and 4 give 24.
     */
    public static double getVolume(String crs, SpatialLine spatialLine1, SpatialLine spatialLine2, SpatialLine spatialLine3) {
        double volume = getDistance(crs, spatialLine1) * getDistance(crs, spatialLine2) * getDistance(crs, spatialLine3);
        return volume;
    }

    //----------------------------------------------------- SHAPES

    public static Shape createTriangleOnBegin(OPoint3D point1, OPoint3D point2, double height, double BASE) {
        // Arrowhead in the XY plane with its tip at point1, on the side away from point2; Z is
        // ignored. The base sits height back from point1 along the line and is BASE wide. Example:
        // point1 (0,0), point2 (10,0), height 3 and BASE 2: the line runs from point2 with length
        // 10, so the base centre is 7 along it at (3,0), and the triangle is (3,1), (0,0), (3,-1),
        // with the base corners in whichever order the perpendicular gives.
        SPath path = new SPath(CoordinateModel.CM_3D);
        OPoint2D p1 = new OPoint2D(point1.getX(), point1.getY(), false);
        OPoint2D p2 = new OPoint2D(point2.getX(), point2.getY(), false);
        OLine2D line = new OLine2D(p2, p1, false);
        OPoint2D proj = line.getPointAtDistance(line.getLength() - height);
        OLine2D perpendicular = line.getPerpendicular(proj);
        OPoint2D p3 = perpendicular.getPointAtDistance(BASE * 0.5);
        OPoint2D p4 = perpendicular.getPointAtDistance(BASE * -0.5);
        path.moveTo(new Coord2dDouble(p3.getX(), p3.getY()));
        path.lineTo(new Coord2dDouble(p1.getX(), p1.getY()));
        path.lineTo(new Coord2dDouble(p4.getX(), p4.getY()));
        path.close();
        return path;
    }

    /**
     * Mirror of createTriangleOnBegin: the line runs from point1 to point2, so the tip is point2
     * and the base sits height back from it.
     */
    public static Shape createTriangleOnEnd(OPoint3D point1, OPoint3D point2, double height, double BASE) {
        SPath path = new SPath(CoordinateModel.CM_3D);
        OPoint2D p1 = new OPoint2D(point1.getX(), point1.getY(), false);
        OPoint2D p2 = new OPoint2D(point2.getX(), point2.getY(), false);
        OLine2D line = new OLine2D(p1, p2, false);
        OPoint2D proj = line.getPointAtDistance(line.getLength() - height);
        OLine2D perpendicular = line.getPerpendicular(proj);
        OPoint2D p3 = perpendicular.getPointAtDistance(BASE * 0.5);
        OPoint2D p4 = perpendicular.getPointAtDistance(BASE * -0.5);
        path.moveTo(new Coord2dDouble(p3.getX(), p3.getY()));
        path.lineTo(new Coord2dDouble(p2.getX(), p2.getY()));
        path.lineTo(new Coord2dDouble(p4.getX(), p4.getY()));
        path.close();
        return path;
    }

    /**
     * Closed outline made of two arcs: from point1 to point2 through the point radius to one side
     * of the midpoint, then back through the point radius to the other side. Example: point1
     * (0,0), point2 (4,0) and radius 2 give arcs through (2,2) and (2,-2), a circle of diameter 4;
     * a smaller radius gives a flatter lens.
     */
    public static Shape createCircle(OPoint3D point1, OPoint3D point2, double radius) {
        SPath path = new SPath(CoordinateModel.CM_3D);
        OPoint2D p1 = new OPoint2D(point1.getX(), point1.getY(), false);
        OPoint2D p2 = new OPoint2D(point2.getX(), point2.getY(), false);
        OLine2D line = new OLine2D(p1, p2, false);
        OPoint2D proj = line.getPoint(0.5);

        OLine2D perpendicular = line.getPerpendicular(proj);
        OPoint2D p3 = perpendicular.getPointAtDistance(radius);
        OPoint2D p4 = perpendicular.getPointAtDistance(-radius);
        path.moveTo(new Coord2dDouble(point1.getX(), point1.getY()));
        path.arcTo(new Coord2dDouble(p3.getX(), p3.getY()), new Coord2dDouble(p2.getX(), p2.getY()));
        path.arcTo(new Coord2dDouble(p4.getX(), p4.getY()), new Coord2dDouble(p1.getX(), p1.getY()));
        path.close();
        return path;
    }

    /**
     * The mouse position becomes the arrow tip with Z 0, so only its screen X and Y matter.
     */
    public static Shape createTriangleOnEndMouse(OPoint3D point1, Point curpt, double height, double BASE) {
        return DrawUtil.createTriangleOnEnd(point1, new OPoint3D(curpt.getX(), curpt.getY(), 0.0, false), height, BASE);
    }

    //------------------------------------------------- TOOLS FOR CATENARY GENERATION

    public static boolean measureIn2ViewersOK(MeasureManager measureManager, ViewerMeasurement[] viewerMeasurements, PointMeasurement[] pointMeasurements) {

        // Returns false in single-viewer mode, when there are no viewer measurements, or when any
        // point measurement does not hold exactly two entries. An empty point array with at least
        // one viewer measurement passes.
        if (measureManager.isMeasureIn1Viewer()) return false;

        //   Verifie qu'il y a au moins une mesure dans la vue
        int nb = viewerMeasurements.length;
        if (nb == 0) return false;

        //   Verifie que chaque point a ete mesure dans 2 vues
        for (int i = 0; i < pointMeasurements.length; i++) {
            PointMeasurement pointMeasurementi = pointMeasurements[i];
            if (pointMeasurementi.size() != 2) return false;
        }

        return true;
    }

    /**
     * Horizontal length summed along the path, in INTERN_CRS.
     */
    public static double calculateDistance(String crs, SpatialLine spatialLine1) {
        return getDistanceXY(crs, spatialLine1);
    }

    /**
     * Returns the 3D, 2D and Z lengths of a path
     */
    public static double[] calculateLengths(String crs, SpatialObject spatialObject, String LayerCRS) {
        // The path is converted from crs into LayerCRS, then each segment adds its horizontal, 3D
        // and vertical extent. The returned order is 3D, 2D, Z. Example: segments (0,0,0)-(3,4,0)
        // and (3,4,0)-(3,4,12) give 2D 5, 3D 5 + 12 = 17 and Z 12.
        Message.printDebug("DrawUtil","Calculating lengths in crs "+LayerCRS+" for line crs "+crs);
        double length3D = 0.0;
        double length2D = 0.0;
        double lengthz = 0.0;
        SPath path = spatialObject.getPath();

        SPath path2 = DisplayCRSUtil.toTargetPath(crs, path, LayerCRS);

        LineSegmentIterator iterator = LineSegmentIterator.fromPath(path2, 0.0);
        while (iterator.hasNext()) {
            // Get segment
            LineSegment segment = iterator.next();
            length2D = length2D + CoordinateUtils.distance2D(segment.getPoint0(), segment.getPoint1());
            length3D = length3D + CoordinateUtils.distance3D(segment.getPoint0(), segment.getPoint1());
            lengthz = lengthz + CoordinateUtils.distanceZ(segment.getPoint0(), segment.getPoint1());
        }
        return new double[]{length3D, length2D, lengthz};
    }

    /**
     * Returns the 3D distance between the start points of two paths
     */
    public static double calculateWidth(String crs, SpatialPath spatialPath1, SpatialPath spatialPath2) {
        // Only the start coordinate of each path's first part is used. A crs that is null or equal
        // to INTERN_CRS is used as is; any other crs is transformed into INTERN_CRS before the 3D
        // distance is taken.
        SPath path1 = spatialPath1.getPath();
        SPath path2 = spatialPath2.getPath();

        SPart part1 = path1.getFirstPart();
        SPart part2 = path2.getFirstPart();

        Coordinate coordinate_P1 = part1.getStartCoordinate();
        Coordinate coordinate_P2 = part2.getStartCoordinate();
        if (crs == null || crs.equals(MeasureManager.INTERN_CRS)) {
        } else {
            coordinate_P1 = CRSTransform.transformCoordinate(coordinate_P1, crs, MeasureManager.INTERN_CRS);
        }
        if (crs == null || crs.equals(MeasureManager.INTERN_CRS)) {
        } else {
            coordinate_P2 = CRSTransform.transformCoordinate(coordinate_P2, crs, MeasureManager.INTERN_CRS);
        }
        double value = CoordinateUtils.distance3D(coordinate_P1, coordinate_P2);

        return value;
    }

    /**
     * Converts the path from crs into LayerCRS and wraps it in a new area.
     * UnitManager.getUnitValue_2 then computes the first value from the area's coordinates as a
     * point list and the second from the path itself, both in "metre".
     */
    public static double[] calculateAreas(String crs, SpatialObject spatialObject, String LayerCRS) {
        SPath path = spatialObject.getPath();

        SPath path2 = DisplayCRSUtil.toTargetPath(crs, path, LayerCRS);
        SpatialArea spatialArea = new SpatialArea(path2);

        double ds = UnitManager.getUnitValue_2(null, getWorldPositionsFromSpatialObject(spatialArea), 0.0, "metre");   //   Surface

        double dp = UnitManager.getUnitValue_2(path2, null, 0.0, "metre");     //   Projection plane

        return new double[]{ds, dp};
    }

    /**
     * Sums both values over all objects, each converted from crs into MeasureManager.INTERN_CRS
     * rather than into a layer CRS. An empty array gives {0, 0}.
     */
    public static double[] calculateAreasForList(String crs, SpatialObject[] spatialObjects, String LayerCRS) {
        double total = 0.0;
        double total2 = 0.0;
        for (int i = 0; i < spatialObjects.length; i++) {
            SpatialObject spatialObjecti = spatialObjects[i];
            double[] areas = calculateAreas(crs, spatialObjecti, MeasureManager.INTERN_CRS);
            total = total + areas[0];
            total2 = total2 + areas[1];
        }
        return new double[]{total, total2};
    }

    /**
     * Only the first object counts; a null or empty array gives 0.
     */
    public static double calculateDistanceOfCurve2(String crs, SpatialObject[] spatialObjects) {
        if ((spatialObjects == null) || spatialObjects.length == 0) return 0.0;
        return calculateDistanceOfCurve(crs, spatialObjects[0]);
    }


    /**
     * Sum of 3D segment lengths over the whole path after converting it from crs into INTERN_CRS.
     */
    public static double calculateDistanceOfCurve(String crs, SpatialObject spatialObject) {

        SPath path = spatialObject.getPath();
        SPath path2 = DisplayCRSUtil.toTargetPath(crs, path, MeasureManager.INTERN_CRS);

        double length3D = 0.0;
        LineSegmentIterator iterator = LineSegmentIterator.fromPath(path2, 0.0);
        while (iterator.hasNext()) {
            // Get segment
            LineSegment segment = iterator.next();
            length3D = length3D + CoordinateUtils.distance3D(segment.getPoint0(), segment.getPoint1());
        }

        return length3D;
    }

    /**
     * Calcul de la longueur 3D d'une ligne, 0 si pas de ligne
     */
    public static double calculateClearance(String crs, SpatialLine spatialLine1) {
        // Delegates to getDistanceXYZ, so the length is measured in INTERN_CRS.
        if (spatialLine1 == null) return 0.0;
        return getDistanceXYZ(crs, spatialLine1);
    }

    /**
     * Calcul de la portee de la premiere ligne
     */
    public static double calculateSpan2(String crs, SpatialLine[] spatialLines) {
        if ((spatialLines == null) || spatialLines.length == 0) return 0.0;
        return calculateSpan(crs, spatialLines[0]);
    }

    /**
     * Calcul de la portee d'une ligne
     */
    public static double calculateSpan(String crs, SpatialLine spatialLine) {
        // Horizontal length summed over all segments, in INTERN_CRS.
        return getDistanceXY(crs, spatialLine);
    }

    /**
     * Gets the 3D plane of the object pointed by the mouse and
     * converts it from srcCRS to tgtCRS
     * @param tgtCRS The crs to which the plane must be exported
     * @return Object3D plane
     */
    public static OPlane3D getObjectPlane(ViewerComponent viewerComponent, Point curpt, String srcCRS, String tgtCRS) {
        // Uses the same lookup as getCursorPosition, so a current cursor position wins over the
        // pointer location. The result is null when there is no position or the position carries
        // no object plane.
        ViewCursorPosition viewCursorPosition = getCursorPosition(viewerComponent, curpt.x, curpt.y);
        if (viewCursorPosition == null) return null;

        OPlane3D objectPlane = viewCursorPosition.getObjectPlane();
        if (objectPlane == null) return null;

        return transformPlane(objectPlane, srcCRS, tgtCRS);
    }
    
    /**
     * Export all symbol points for the current object, converted from srcCRS to tgtCRS
     */
    public static OPoint3D[] getSymbolPoints(ViewerComponent viewerComponent, Point curpt, String srcCRS, String tgtCRS) {
    	
    	// Each symbol point is copied before the CRS change, so the cursor's own points stay in
    	// srcCRS. The result is null when there is no position or no symbol points.
    	ViewCursorPosition viewCursorPosition = getCursorPosition(viewerComponent, curpt.x, curpt.y);
        if (viewCursorPosition == null) return null;

        OPoint3D[] points = viewCursorPosition.getSymbolPoints();
        if (points == null) return null;

        OPoint3D[] points2 = new OPoint3D[points.length];
        for (int i = 0; i < points2.length; i++) {
        	OPoint3D pi = points[i];
        	OPoint3D pi2 = pi.copy(true);
        	pi2 = CRSTransform.transformPoint(pi2, srcCRS, tgtCRS);
        	points2[i] = pi2;
        }
        return points2;
    }

    
    /**
     * Returns the lowest point of the first part of a curve
     */
    public static OPoint3D findMinimumPointOnCurve(String crs, SpatialObject spatialObject) {
    	// On equal minimum Z values the first one in part order is kept, since only a strictly
    	// lower Z replaces it; Z values 5, 2, 2, 7 return the first of the two 2s. A part with no
    	// coordinates gives null, and the returned point is built from a copy of the coordinate.
    	SPath path = spatialObject.getPath();
    	// seul le premier composant est pris en compte
        SPart part = path.getPart(0);
        
        double min=0;
        Coordinate pointmin=null;
        
        for (int i = 0; i < part.getCoordinateCount(); i++) {
            Coordinate ci = part.getCoordinate(i);
            if(pointmin==null)
            {
            	min=ci.getZ();
            	pointmin=ci.copy();
            }
            else
            {
            	if(ci.getZ()<min)
                {
                	min=ci.getZ();
                	pointmin=ci.copy();
                }
            	
            }
        }
        
        if(pointmin==null)
        return null;
        
        OPoint3D p = OPoint3D.fromCoordinate(pointmin, true);
        return p;
    }
    /**
     * Returns the surface of a closed ring (or polygon)
     *
     * @param listePositions The positions list
     * @return The cumulated surface
     */
    public static double getSurface3D(String worldCRS, List<OPoint3D> listePositions) {

        // Fits a plane through all positions with PlaneFinder, makes it orthonormal, and projects
        // each 3D position into that plane's 2D coordinates. The area of the resulting 2D ring is
        // returned, and no plane found gives 0.
        OPlane3D plane0 = PlaneFinder.getPlane(listePositions);
        if (plane0 == null) return 0.0;

        OPlane3D plane = plane0.makeOrthoNormal();
        SPart part = new SPart(CoordinateModel.CM_2D);
        double[] resultats = new double[2];
        for (int i = 0; i < listePositions.size(); i++) {
            OPoint3D p3d = listePositions.get(i);

            plane.getProjectionXY(p3d.getX(), p3d.getY(), p3d.getZ(), resultats);
            double ptc2x = resultats[0];
            double ptc2y = resultats[1];

            if (i == 0) part.moveTo(CoordinateModel.CM_2D.createXY(ptc2x, ptc2y));
            else part.lineTo(CoordinateModel.CM_2D.createXY(ptc2x, ptc2y));
        }


        // The ring is closed here only when the projected part is not already closed.
        if (!part.isClosed()) part.close();

        return part.calculateArea();
    }


    /**
     * Transform each point of the array in a CRS
     * @return Object3D[]
     */
    public static OPoint3D[] transformPoints(OPoint3D[] points, String srcCRS, String tgtCRS) {
        // Returns a new array of the same length, with each entry being CRSTransform's result for
        // the matching input.
        OPoint3D[] points_ = new OPoint3D[points.length];
        for (int i = 0; i < points_.length; i++) {
            OPoint3D point_i = points[i];
            OPoint3D point_i2 = CRSTransform.transformPoint(point_i, srcCRS, tgtCRS);

            points_[i] = point_i2;
        }
        return points_;
    }
    
    /**
     * Transform each point of the 3d plane in the target CRS
     * @return Object3D plane
     */
    public static OPlane3D transformPlane(OPlane3D plane, String srcCRS, String tgtCRS) {

        // Rebuilds the plane from its three defining points after transforming each one, so its
        // directions and normal come from those points in the target CRS.
        OPoint3D ip0 = CRSTransform.transformPoint(plane.getPoint0(), srcCRS,tgtCRS);
        OPoint3D ip1 = CRSTransform.transformPoint(plane.getPoint1(), srcCRS,tgtCRS);
        OPoint3D ip2 = CRSTransform.transformPoint(plane.getPoint2(), srcCRS,tgtCRS);

        OPlane3D plane2 = new OPlane3D(ip0, ip1, ip2);
        return plane2;
    }
    
    //    -----------------------------------------------------------------  COMMONS TO THE CATENARY SOLVE
    
    /**
    * Calculation of the base elevation in relation to the ground
    * @param viewer The viewer giving the reference ground height
    * @param z The elevation
    * @return the base elevation in relation to the ground
    */
   public static Double getGroundHeight(MapViewer viewer, double z) {
       // Height of z above the viewer's reference ground: z 105 with a ground of 100 gives 5. A
       // null viewer or a missing ground height prints an error and returns null.
       if (viewer==null) {
           Message.printError("DrawUtil", null, "No viewer for get ground height");
           return null;
       }

       Double groundHeight = viewer.getGroundHeight();
       if (groundHeight == null) {
           Message.printError("DrawUtil", null, "No reference ground height");
           return null;
       }

       return new Double(z - groundHeight.doubleValue());
   }
   
   /**
    * Calculates the height between top and bottom of a spatial area
    * @param worldCRS The crs of the spatial area
    * @param spatialArea The measured spatial area
    * @return the height between top and bottom of a spatial area
    */
   public static Double getHeight(String worldCRS, SpatialArea spatialArea) {
       // Vertical extent of the area's bounding box in INTERN_CRS, maxZ - minZ. A null area gives
       // null.
       if (spatialArea == null) return null;
       
       SpatialArea spatialArea2 = (SpatialArea) DisplayCRSUtil.toTargetArea(worldCRS, spatialArea, MeasureManager.INTERN_CRS);
       
       SpatialBounds spatialBounds = spatialArea2.getBounds();
       double deltaZ = spatialBounds.getMaxZ() - spatialBounds.getMinZ();

       return deltaZ;
   }

   /**
    * Calculate the 3D length of a spatial line
    * @param worldCRS The crs of the spatial line
    * @param spatialLine Measured spatial line
    * @return
    */
   public static Double getDistanceXYZ(String worldCRS, SpatialLine spatialLine) {
       // Converts the line into INTERN_CRS and sums the 3D length of every segment, so a bent line
       // measures longer than its chord. A null line gives null.
       if (spatialLine == null) return null;
       
       SpatialLine spatialLine2 = (SpatialLine) DisplayCRSUtil.toTargetLine(worldCRS, spatialLine, MeasureManager.INTERN_CRS);
       
       double length3D = 0.0;
       LineSegmentIterator iterator = LineSegmentIterator.fromPath(spatialLine2.getPath(), 0.0);
       while (iterator.hasNext()) {
           // Get segment
           LineSegment segment = iterator.next();
           length3D = length3D + CoordinateUtils.distance3D(segment.getPoint0(), segment.getPoint1());
       }

       return new Double(length3D);
   }

   /**
    * Same walk as getDistanceXYZ, summing horizontal lengths only.
    */
   public static Double getDistanceXY(String worldCRS, SpatialLine spatialLine) {
       if (spatialLine == null) return null;
       
       SpatialLine spatialLine2 = (SpatialLine) DisplayCRSUtil.toTargetLine(worldCRS, spatialLine, MeasureManager.INTERN_CRS);
       
       double length2D = 0.0;
       LineSegmentIterator iterator = LineSegmentIterator.fromPath(spatialLine2.getPath(), 0.0);
       while (iterator.hasNext()) {
           // Get segment
           LineSegment segment = iterator.next();
           length2D = length2D + CoordinateUtils.distance2D(segment.getPoint0(), segment.getPoint1());
       }

       return new Double(length2D);
   }

   /**
    * Calculate the difference in x between the start and the end point of a spatial line
    * @param worldCRS The crs of the spatial line
    * @param spatialLine Measured spatial line
    * @return
    */
   public static Double getDistanceX(String worldCRS, SpatialLine spatialLine) {
       // Uses only the first and last coordinates after conversion into INTERN_CRS, so
       // intermediate vertices do not affect the result, which is the absolute X difference. A
       // null line gives null.
       if (spatialLine == null) return null;
       SpatialLine spatialLine2 = (SpatialLine) DisplayCRSUtil.toTargetLine(worldCRS, spatialLine, MeasureManager.INTERN_CRS);
       OPoint3D p1 = getPosition(spatialLine2, true);
       OPoint3D p2 = getPosition(spatialLine2, false);
       Double distance = new Double(Math.abs(p1.getX() - p2.getX()));
       return distance;
   }

   /**
    * Calculate the difference in y between the start and the end point of a spatial line
    * @param worldCRS The crs of the spatial line
    * @param spatialLine Measured spatial line
    * @return
    */
   public static Double getDistanceY(String worldCRS, SpatialLine spatialLine) {
       // Absolute Y difference between the line's end points in INTERN_CRS.
       SpatialLine spatialLine2 = (SpatialLine) DisplayCRSUtil.toTargetLine(worldCRS, spatialLine, MeasureManager.INTERN_CRS);
       OPoint3D p1 = getPosition(spatialLine2, true);
       OPoint3D p2 = getPosition(spatialLine2, false);
       Double distance = new Double(Math.abs(p1.getY() - p2.getY()));
       return distance;
   }
   
   /**
    * Calculate the difference in z between the start and the end point of a spatial line
    * @param worldCRS The crs of the spatial line
    * @param spatialLine Measured spatial line
    * @return
    */
   public static Double getDistanceZ(String worldCRS, SpatialLine spatialLine) {
       // Absolute Z difference between the line's end points in INTERN_CRS; ends at Z 3 and 10
       // give 7 whichever is first.
       SpatialLine spatialLine2 = (SpatialLine) DisplayCRSUtil.toTargetLine(worldCRS, spatialLine, MeasureManager.INTERN_CRS);
       OPoint3D p1 = getPosition(spatialLine2, true);
       OPoint3D p2 = getPosition(spatialLine2, false);
       Double distance = new Double(Math.abs(p1.getZ() - p2.getZ()));
       return distance;
   }
   
   /**
    * Calculate the 3D length of a spatial line
    * @param spatialLine Measured spatial line 
    * @return
    */
   public static Double getLengthXYZ(String worldCRS, SpatialLine spatialLine, String spatialLineCRS) {
       // The line is converted from worldCRS into spatialLineCRS, unlike getDistanceXYZ, which
       // always uses INTERN_CRS. Element 0 of calculateLengths is the 3D length.
       double[] size = calculateLengths(worldCRS, spatialLine, spatialLineCRS);
       
       return new Double(size[0]);
   }
   
   /**
    * Element 1 of calculateLengths, the horizontal length.
    */
   public static Double getLengthXY(String worldCRS, SpatialLine spatialLine, String spatialLineCRS) {
	   double[] size = calculateLengths(worldCRS, spatialLine, spatialLineCRS);
	   
	   return new Double(size[1]);
   }
   
   /**
    * Element 2 of calculateLengths, the vertical extents summed segment by segment.
    */
   public static Double getLengthZ(String worldCRS, SpatialLine spatialLine, String spatialLineCRS) {
	   double[] size = calculateLengths(worldCRS, spatialLine, spatialLineCRS);
	   
	   return new Double(size[2]);
   }

   /**
    * Percent slope: the end-to-end height difference over the horizontal length summed along the
    * path. Example: dz 10 over 200 gives 5. A horizontal length of 0 gives Infinity, or NaN when
    * dz is also 0.
    */
   public static Double getSlope(String worldCRS, SpatialLine spatialLine) {
       double dxy = getDistanceXY(worldCRS, spatialLine);
       double dz = getDistanceZ(worldCRS, spatialLine);
       return (dz / dxy) * 100.0;
   }

   /**
    * Angle between the line and the vertical, in degrees, from asin(horizontal length / 3D
    * length), both summed along the path. Example: 50 over 100 gives 30, a flat line gives 90 and
    * a vertical line gives 0.
    */
   public static Double getSlant(String worldCRS, SpatialLine spatialLine) {
       double d = getDistanceXYZ(worldCRS, spatialLine);
       double dxy = getDistanceXY(worldCRS, spatialLine);
       double a = Math.asin(dxy / d);
       return Angles.radToDeg(a);
   }

   //   ---------------------   CABLES TORONS ET CHAPELETS

   /**
    * Compte les points successifs regroupes autour du premier point de la liste.
    * Entree  :  pointsListCRS
    *
    */
   public static int getNumberOfCables(ArrayList<OPoint3D> pointsListCRS, String crs) {
       // Starts from a box round the first point in INTERN_CRS and counts each following point
       // that lies inside that box grown by a margin of 2. A point inside is added to the box, and
       // counting stops at the first point outside. The margin is applied to a copy, so it never
       // builds up in spatialBounds. Example: A, B next to A, C far away, then D next to A gives
       // 2, since D is never reached. The list must hold at least one point.
       int nb = 1;
       OPoint3D p1 = pointsListCRS.get(0);
       OPoint3D p1bis = CRSTransform.transformPoint(p1, crs, MeasureManager.INTERN_CRS);
       SpatialBounds spatialBounds = new SpatialBounds();
       spatialBounds.addPoint(p1bis);

       for (int i = 1; i < pointsListCRS.size(); i++) {
           OPoint3D pi = pointsListCRS.get(i);
           OPoint3D pibis = CRSTransform.transformPoint(pi, crs, MeasureManager.INTERN_CRS);
           SpatialBounds boundsBis = spatialBounds.copy();
           boolean extend = true;
           if (extend) boundsBis.extendMargin(2.0, true);
           boolean ok = boundsBis.containsPoint3D(pibis);
           if (ok) {
               spatialBounds.addPoint(pibis.copy(true));
               nb++;
           } else {
                break;
           }
       }
       Message.print("DrawUtil", "Number of cables = " + nb);
       return nb;
   }

   /**
    *  Verifie que le point n'est pas dans les bords des points deja mesures
    *
    */
   public static boolean canShowMouseLineWhenDrawingCables(ArrayList<OPoint3D> pointsListCRS, int nbCables, OPoint3D p2, String crs) {
       // A null p2 gives false. The test only runs when exactly nbCables points have been
       // collected: the line is refused when p2 falls inside those points' INTERN_CRS box grown by
       // a margin of 2. Any other count gives true.
       if (p2 == null) return false;
       if (pointsListCRS.size() == nbCables) {
           SpatialBounds spatialBounds = new SpatialBounds();
           for (int i = 0; i < pointsListCRS.size(); i++) {
               OPoint3D pi = pointsListCRS.get(i);
               pi = CRSTransform.transformPoint(pi, crs, MeasureManager.INTERN_CRS);
               spatialBounds.addPoint(pi);
           }
           boolean extend = true;
           if (extend) spatialBounds.extendMargin(2.0, true);
           p2 = CRSTransform.transformPoint(p2, crs, MeasureManager.INTERN_CRS);
           boolean inside = spatialBounds.containsPoint3D(p2);
           if (inside) return false;
           else return true;
       } else {
           return true;
       }
   }

   /**
    *  Determine les vecteurs directeurs pour chacun des cables
    * Genere la liste des directions et eventuellement une liste de labels
    */
   public static OPoint3D[] getCableVectors(ArrayList<OPoint3D> pointsListCRS, int nbCables, OPoint3D p1, ArrayList<String> labels) {
       // Produces nbCables - 1 direction vectors, each from the previous point to the next list
       // entry, starting from the given p1 rather than list[0]. Example: nbCables 3 gives p1 to
       // list[1], then list[1] to list[2]. When labels is given it receives "1" up to the value of
       // nbCables - 1. The list must hold at least nbCables points.
       OPoint3D[] vectors = new OPoint3D[nbCables - 1];
       p1 = p1.copy(true);
       for (int i = 0; i < nbCables - 1; i++) {
           if (labels != null) {
               labels.add("" + (i+1));
           }
           OPoint3D p2 = pointsListCRS.get(i + 1);

           OLine3D line3 = OLine3D.fromPoints(p1, p2);
           OPoint3D pi = line3.getDirection();
           vectors[i] = pi.copy(true);
           p1 = p2.copy(true);
       }
       return vectors;
   }

    //---------------------------------------------------------------------------------- UTILS

   public static Integer getNumberOfAttachments(ArrayList<MeasureObject> attachments) {
       // A null list gives null rather than 0, so callers can tell a missing list from an empty
       // one.
       if (attachments == null) return null;
       return new Integer(attachments.size());
   }

   /**
    * The bounds' rectangle is cut to int by casting, which truncates toward zero: x 10.7 becomes
    * 10 and a width of 4.9 becomes 4.
    */
   public static DisplayHotspotRectangle getDisplayHotspotWithBounds(DisplayHotspotHandler handler, String crs, SpatialBounds spatialBounds) {
       Rectangle2D.Double rectangle = spatialBounds.getRectangle();
       int x = (int) rectangle.getX();
       int y = (int) rectangle.getY();
       int width = (int) rectangle.getWidth();
       int height = (int) rectangle.getHeight();
       return new DisplayHotspotRectangle(handler, crs, 0.0, null, x, y, width, height);
   }

   /**
    * Square 40 units across, centred on (x, y): (100,50) gives X 80 to 120 and Y 30 to 70.
    */
   public static SpatialBounds getExtendSpatialBoundsPoint(double x, double y) {
       double s = 20.0;
       return SpatialBounds.fromXY(x - s, y - s, x + s, y + s);
   }

   /**
    * Same half-width of 20 in X. In Y the lower bound moves by -offset and the upper bound by size
    * - offset: (100,50) with offset 10 and size 16 gives Y 20 to 76.
    */
   public static SpatialBounds getExtendSpatialBoundsXYIcon(double x, double y, int offset, int size) {
       double s = 20.0;
       return SpatialBounds.fromXY(x - s, y - s- offset, x + s, y + s - offset + size);
   }

   /**
    * X spans px - hi to px + hi, and Y spans py to py + tsize.
    */
   public static SpatialBounds getExtendSpatialBoundsXYIcon2(double px, double py, int hi, int tsize) {
       return SpatialBounds.fromXY(px-hi, py, px+hi, py+tsize);
   }


   /**
    * The path's bounds are grown by a fraction of 0.1 of their size (absolute is false) rather
    * than by a fixed margin.
    */
   public static SpatialBounds getExtendSpatialBoundsSpath(SPath spath) {
       SpatialBounds spatialBounds = new SpatialBounds();
       spath.addBounds(spatialBounds);
       boolean absolute = false;
       spatialBounds.extendFraction(0.1, absolute);
       return spatialBounds;
   }

   /**
    * extendFraction is applied to the same instance that getBounds returns, not to a new
    * SpatialBounds.
    */
   public static SpatialBounds getExtendSpatialBoundsSpatialObject(SpatialObject spatialObject) {
       SpatialBounds spatialBounds = spatialObject.getBounds();
       boolean absolute = false;
       spatialBounds.extendFraction(0.1, absolute);
       return spatialBounds;
   }

   /**
    * Box spanning the two points, grown by the same 0.1 fraction.
    */
   public static SpatialBounds getExtendSpatialBounds2Points(OPoint3D p1, OPoint3D p2) {
       SpatialBounds spatialBounds = SpatialBounds.fromCoordinates(p1.getCoordinate(), p2.getCoordinate());
       boolean absolute = false;
       spatialBounds.extendFraction(0.1, absolute);
       return spatialBounds;
   }

   /**
    * Same for two 2D points, wrapped as Coord2dDouble.
    */
   public static SpatialBounds getExtendSpatialBounds2PointsOnMap2D(Point2D.Double p1, Point2D.Double p2) {
        SpatialBounds spatialBounds = SpatialBounds.fromCoordinates(new Coord2dDouble(p1.getX(), p1.getY()), new Coord2dDouble(p2.getX(), p2.getY()));
        boolean absolute = false;
        spatialBounds.extendFraction(0.1, absolute);
        return spatialBounds;
    }
}
