/*
 * Static helpers for the measurement tool that work on MeasureObject values, each pairing a CRS
 * string with a spatial geometry plus attributes, properties and selection files. They read
 * positions, lengths, distances, slopes and areas; move, add and remove editing handles; convert
 * between points, lines, areas and box objects; and merge several objects into one. Most geometry
 * work is passed to DrawUtil or DrawBoxUtil: these methods unwrap a MeasureObject into its CRS and
 * SpatialObject, call the helper, and wrap the result again. In the conversion methods a null
 * target CRS keeps the source CRS, while a non-null one transforms the geometry and labels the
 * result with the target. Every merge of several inputs ends in mergeAttributes, and the class
 * holds no state between calls.
 */
package com.torvibex.orbitx.uif.viewer.measure2.draw;

import com.torvibex.detection.FeatureAttributes;
import com.torvibex.orbit.core.coordinate.CRSCoordinate;
import com.torvibex.orbit.core.coordinate.Coordinate;
import com.torvibex.orbit.core.coordinate.CoordinateModel;
import com.torvibex.orbit.core.coordinate.CoordinateUtils;
import com.torvibex.orbit.core.coordinate.system.util.DisplayCRSUtil;
import com.torvibex.orbit.core.coordinate.transform.CRSTransform;
import com.torvibex.orbit.core.geom.OPoint3D;
import com.torvibex.orbit.core.object.spatial.CRSSpatialObject;
import com.torvibex.orbit.core.object.spatial.SpatialArea;
import com.torvibex.orbit.core.object.spatial.SpatialBounds;
import com.torvibex.orbit.core.object.spatial.SpatialLine;
import com.torvibex.orbit.core.object.spatial.SpatialObject;
import com.torvibex.orbit.core.object.spatial.SpatialPoint;
import com.torvibex.orbit.core.spath.SPath;
import com.torvibex.orbit.tool.spatial.line.CatenaryCurve;
import com.torvibex.orbitx.uif.viewer.MapViewer;
import com.torvibex.orbitx.uif.viewer.ViewerComponent;
import com.torvibex.orbitx.uif.viewer.measure2.MeasureManager;
import com.torvibex.orbitx.uif.viewer.measure2.ViewerMeasurement;
import com.torvibex.orbitx.uif.viewer.measure2.model.MeasureObject;
import com.torvibex.orbitx.uif.viewer.measure2.model.SpatialBoxObject;
import com.torvibex.tool.Angles;
import com.torvibex.tool.Numbers;
import com.torvibex.tool.Strings;

import java.awt.Point;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.LinkedHashMap;

/**
 * Only static methods and no fields, so calls may come in any order; everything a method needs
 * arrives through its arguments.
 */
public class MeasureObjectUtil {

    /**
     * Builds a comma-separated text of the distinct values of one attribute across all objects,
     * keeping the order in which values first appear.
     */
    private static String joinUniqueAttributeValues(String attName, MeasureObject[] measureObjects){
        // Starts empty, so the first value that is not blank becomes the text without a leading
        // comma.
        String stValue = "";

        // Tracks the values already taken, missing ones included as "", so each value goes into
        // the text at most once; list.contains is a linear search per object.
        ArrayList<String> list = new ArrayList();
        // Example: values "", "a", "a", "b" give "" (blank start), then "a" replaces the blank
        // text, the second "a" is skipped as a duplicate, and "b" is appended, so the result is
        // "a,b".
        for(int i=0; i<measureObjects.length; i++){
            MeasureObject measureObject = measureObjects[i];
            LinkedHashMap<String, String> att = measureObject.getAttributes();
            // getOrDefault with a null default, then the next line, treat a missing key and a null
            // stored value alike, as the empty string.
            String value = att.getOrDefault(attName, null);
            if(value==null) value = "";

            // Distinct means exact string equality, so "a" and " a" count as two values.
            if(!list.contains(value)){
                // While the text so far is blank after trimming, the current value replaces it
                // instead of being appended, so blank values at the start leave no empty slots.
                if(Strings.getLength(stValue.trim())==0){
                    stValue = value;
                }else{
                    stValue = stValue + "," + value;
                }
                list.add(value);
            }
        }
        // Gives "" when the array is empty or every value is empty.
        return stValue;
    }

    /**
     * Same joining as joinUniqueAttributeValues but without removing duplicates. Example: values
     * "a", "", "b" give "a", then "a," for the empty value, then "a,,b"; leading empty values
     * still vanish because a blank text is replaced rather than extended.
     */
    private static String joinAttributeValues(String attName, MeasureObject[] measureObjects){
        String stValue = "";

        for(int i=0; i<measureObjects.length; i++){
            MeasureObject measureObject = measureObjects[i];
            LinkedHashMap<String, String> att = measureObject.getAttributes();
            String value = att.getOrDefault(attName, null);
            if(value==null) value = "";

            if(Strings.getLength(stValue.trim())==0){
                stValue = value;
            }else{
                stValue = stValue + "," + value;
            }
        }
        return stValue;
    }

    /**
     * Sums one attribute as integers; a missing key or null value counts as "0", and
     * Numbers.getInteger gets 0 as its fallback value.
     */
    private static int sumIntegerAttribute(String attName, MeasureObject[] measureObjects){
        int sumInteger = 0;

        for(int i=0; i<measureObjects.length; i++){
            MeasureObject measureObject = measureObjects[i];
            LinkedHashMap<String, String> att = measureObject.getAttributes();
            String value = att.getOrDefault(attName, null);
            if(value==null) value = "0";

            int integer = Numbers.getInteger(value, 0);
            sumInteger = sumInteger + integer;
        }
        return sumInteger;
    }

    /**
     * Text form of the integer sum, made by string concatenation; e.g. values "3", missing, "4"
     * give "7".
     */
    private static String sumIntegerAttributeText(String attName, MeasureObject[] measureObjects){
        int sumInteger = sumIntegerAttribute(attName, measureObjects);
        return ""+sumInteger;
    }

    /**
     * Integer average over all objects, including those without the attribute.
     */
    private static String averageIntegerAttributeText(String attName, MeasureObject[] measureObjects){
        int sumInteger = sumIntegerAttribute(attName, measureObjects);
        // Java integer division truncates toward zero: values "3", "4" give 7/2 = "3", and "3",
        // missing, "4" give 7/3 = "2". The caller must pass at least one object or the division
        // throws ArithmeticException; mergeAttributes returns early on an empty array.
        return ""+sumInteger/measureObjects.length;
    }

    /**
     * Sums one attribute as doubles; a missing key or null value counts as "0.0", with 0.0 as the
     * Numbers.getDouble fallback.
     */
    private static double sumDoubleAttribute(String attName, MeasureObject[] measureObjects){
        double sumDouble = 0;

        for(int i=0; i<measureObjects.length; i++){
            MeasureObject measureObject = measureObjects[i];
            LinkedHashMap<String, String> att = measureObject.getAttributes();
            String value = att.getOrDefault(attName, null);
            if(value==null) value = "0.0";

            double d = Numbers.getDouble(value, 0.0);
            sumDouble = sumDouble + d;
        }
        return sumDouble;
    }

    private static String sumDoubleAttributeText(String attName, MeasureObject[] measureObjects){
        double sumDouble = sumDoubleAttribute(attName, measureObjects);
        return ""+sumDouble;
    }

    /**
     * Double average whose divisor is the number of objects, not the number that carry a value.
     */
    private static String averageDoubleAttributeText(String attName, MeasureObject[] measureObjects){
        double sumDouble = sumDoubleAttribute(attName, measureObjects);
        // Example: values "1.5", "2.0", missing give 3.5/3 = 1.1666…; with an empty array the
        // division gives NaN rather than throwing.
        return ""+sumDouble/measureObjects.length;
    }

    /**
     * Replaces the target's attributes with a merge of the attributes of all the given objects;
     * the target is usually a new object built from those inputs.
     */
    protected static void mergeAttributes(MeasureObject measureObject, MeasureObject[] measureObjects){
        // A null target or an empty or null input array leaves the target's attributes untouched.
        if(measureObject==null) return;

        // The length check also protects the averaging helpers from dividing by a zero count.
        if(measureObjects==null || measureObjects.length==0) return;
        // Only the keys of the first input are merged, in that map's insertion order; a key held
        // only by later inputs does not reach the result.
        MeasureObject obj0 = measureObjects[0];
        LinkedHashMap<String, String> map = new LinkedHashMap<>();
        LinkedHashMap<String, String> attributes = obj0.getAttributes();
        // For each key the FeatureAttributes predicates are tried in the order shown and the first
        // that matches chooses the merge rule; a key matching none keeps the first object's value.
        for (String attName : attributes.keySet()){
            String attValue = attributes.get(attName);

            // The helper rules read every input, so a key missing from some inputs counts as "" in
            // the joins and as zero in the sums and averages.
            if(FeatureAttributes.mergeAttributeValuesUniqueCommaSeparated(attName)){
                attValue = joinUniqueAttributeValues(attName, measureObjects);
            }else if(FeatureAttributes.mergeAttributeValuesCommaSeparated(attName)){
                attValue = joinAttributeValues(attName, measureObjects);
            }else if(FeatureAttributes.mergeAttributeValuesIntegerSum(attName)){
                attValue = sumIntegerAttributeText(attName, measureObjects);
            }else if(FeatureAttributes.mergeAttributeValuesIntegerAverage(attName)){
                attValue = averageIntegerAttributeText(attName, measureObjects);
            }else if(FeatureAttributes.mergeAttributeValuesDoubleSum(attName)){
                attValue = sumDoubleAttributeText(attName, measureObjects);
            }else if(FeatureAttributes.mergeAttributeValuesDoubleAverage(attName)){
                attValue = averageDoubleAttributeText(attName, measureObjects);
            }

            // A LinkedHashMap keeps the first object's key order in the merged result.
            map.put(attName, attValue);
        }
        // Sets the map built here, so later changes to the inputs' maps do not reach the target
        // through this call.
        measureObject.setAttributes(map);
    }

    /**
     * Returns the coordinate of the spatial object that lies farthest from the
     * world coordinate of the last viewer measurement.
     */
    private static CRSCoordinate findFarthestCoordinate(MeasureManager measureManager, String repositoryCRS, SpatialObject spatialObject) {
        // Without a last measurement, or when it has no world coordinate, there is no reference
        // point and the method returns null.
        ViewerMeasurement viewerMeasurement = measureManager.getLastViewerMeasurement();
        if(viewerMeasurement==null) return null;

        // The world coordinate may be in any CRS; the next step moves it into repositoryCRS so
        // that it and the path coordinates are compared in one system.
        CRSCoordinate view = viewerMeasurement.getWorldCoordinate();
        if (view == null) return null;

        //Get farthest coordinate
        Coordinate viewcoord = view.transformTo(repositoryCRS).getCoordinate();
        // max_dist only has meaning once farthestCoord is set; the null check below seeds it with
        // the first coordinate's distance.
        Coordinate farthestCoord = null;
        double max_dist = 0;
        // The path coordinates are used as they are, with no transform, and the result is labelled
        // repositoryCRS, so the spatial object is taken to be in that CRS already.
        Coordinate[] coords = spatialObject.getPath().listCoordinates();
        for(Coordinate coord : coords) {
            double dist = CoordinateUtils.distance3D(viewcoord, coord);
            // Example: distances 4, 9, 9, 2 give the second coordinate, because only a strictly
            // greater distance replaces the current choice and the earliest of equal maxima is
            // kept.
            if(farthestCoord==null){
                farthestCoord = coord.copy();
                max_dist = dist;
            }else{
                // The chosen coordinate is taken through coord.copy() before it is wrapped in the
                // returned CRSCoordinate.
                if(max_dist<dist){
                    farthestCoord = coord.copy();
                    max_dist = dist;
                }
            }
        }
        // Reached only when the path lists no coordinates.
        if(farthestCoord==null) return null;

        // The result carries repositoryCRS, the same CRS the distances were measured in.
        CRSCoordinate crsCoord = new CRSCoordinate(repositoryCRS, farthestCoord);
        return crsCoord;
    }

    /**
     * For TOP, LEFT, BACK, FRONT View
     */
    public static CRSCoordinate getCRSCoordinateForFocusViews(MeasureManager measureManager, String repositoryCRS, SpatialObject spatialObject){
        // A point uses its first coordinate and needs no measurement, so measureManager is not
        // read in this branch.
        if(spatialObject instanceof SpatialPoint) {
            SpatialPoint spatialPoint = (SpatialPoint) spatialObject;
            return new CRSCoordinate(repositoryCRS, spatialPoint.getCoordinate(0));
        }else if(spatialObject instanceof SpatialLine) {
            // Lines and areas both use the path coordinate farthest from the last measurement's
            // world coordinate, and may give null as findFarthestCoordinate does.
            return findFarthestCoordinate(measureManager,repositoryCRS, spatialObject);
        }else if(spatialObject instanceof SpatialArea) {
            return findFarthestCoordinate(measureManager, repositoryCRS, spatialObject);
        }else{
            // Any other spatial type yields null, so callers must check the result.
            return null;
        }
    }

    /**
     * Pairs DrawUtil's start or end coordinate with the object's own CRS; no transform takes
     * place.
     */
    public static CRSCoordinate getCRSCoordinateStartOrEnd(MeasureObject measureObject, boolean start){
        Coordinate coordinate = DrawUtil.getCoordinate(measureObject.getSpatialObject(), start);
        return new CRSCoordinate(measureObject.getCRS(), coordinate);
    }

    /**
     * Center of the union of all objects' bounds, returned as a 3D coordinate.
     */
    public static CRSCoordinate getCenterBounds(MeasureObject[] measureObjects){
        // A null or empty array gives null, since no bounds can be collected.
        if(measureObjects==null) return null;
        if(measureObjects.length==0) return null;

        // The first object's CRS labels the result; the bounds below are added without any
        // transform, so all inputs are taken to share that CRS.
        MeasureObject obj0 = measureObjects[0];

        // Starts as a fresh SpatialBounds and is grown by each object's bounds in turn.
        SpatialBounds spatialBounds = new SpatialBounds();
        for(int i=0; i<measureObjects.length; i++){
            MeasureObject obj = measureObjects[i];
            SpatialObject spatialObject = obj.getSpatialObject();
            SpatialBounds bounds = spatialObject.getBounds();
            spatialBounds.add(bounds);
        }

        // getCenter3D gives the middle of the combined box; e.g. boxes spanning x 0..2 and x 4..10
        // give x = 5.
        CRSCoordinate center = new CRSCoordinate(obj0.getCRS(), spatialBounds.getCenter3D());
        return center;
    }

    //****************
    //EXTRACT DATA
    //****************

    public static OPoint3D getPositionIndex(MeasureObject measureObject, int index){
        // A null object yields a point from OPoint3D.create() instead of null, so callers can read
        // coordinates without a null check.
        if(measureObject==null) return OPoint3D.create();

        // DrawUtil picks the position by index from the object's geometry.
        return DrawUtil.getPositionIndex(measureObject.getSpatialObject(), index);
    }

    /**
     * The same null handling as getPositionIndex; start chooses the first or the last position.
     */
    public static OPoint3D getPosition(MeasureObject measureObject, boolean start){
        if(measureObject==null) return OPoint3D.create();

        return DrawUtil.getPosition(measureObject.getSpatialObject(), start);
    }

    /**
     * These three readers return 0 for a null object or one without a point, then let
     * DisplayCRSUtil turn the point from the object's CRS into one display-CRS axis.
     */
    public static double getPointX(MeasureObject measureObject, String crsDisplay){
        if(measureObject==null) return 0;

        OPoint3D point = measureObject.getPoint();
        if(point==null) return 0;

        return DisplayCRSUtil.getPointX(measureObject.getCRS(), point, crsDisplay);
    }

    public static double getPointY(MeasureObject measureObject, String crsDisplay){
        if(measureObject==null) return 0;

        OPoint3D point = measureObject.getPoint();
        if(point==null) return 0;

        return DisplayCRSUtil.getPointY(measureObject.getCRS(), point, crsDisplay);
    }

    public static double getPointZ(MeasureObject measureObject, String crsDisplay){
        if(measureObject==null) return 0;

        OPoint3D point = measureObject.getPoint();
        if(point==null) return 0;

        return DisplayCRSUtil.getPointZ(measureObject.getCRS(), point, crsDisplay);
    }

    /**
     * Gives three lengths; the getters below read index 0 as XYZ, 1 as XY and 2 as Z.
     */
    public static double[] calculateLengths(MeasureObject measureObject, String crsDisplay){
        // A null object gives three zeros rather than null, so the getters below can index the
        // array without a check.
        if(measureObject==null) return new double[]{0,0,0};

        String crs = measureObject.getCRS();
        SpatialObject spatialObject = measureObject.getSpatialObject();

        // The object's CRS and the display CRS are both passed so that DrawUtil can measure in the
        // wanted system.
        return DrawUtil.calculateLengths(crs, spatialObject, crsDisplay);
    }

    /**
     * These three getters call calculateLengths each time, so asking for all three lengths
     * computes them three times; a null object gives 0.0, never null.
     */
    public static Double getLengthXYZ(MeasureObject measureObject, String crsDisplay){
        double[] parts = calculateLengths(measureObject, crsDisplay);
        return new Double(parts[0]);
    }

    public static Double getLengthXY(MeasureObject measureObject, String crsDisplay){
        double[] parts = calculateLengths(measureObject, crsDisplay);
        return new Double(parts[1]);
    }

    public static Double getLengthZ(MeasureObject measureObject, String crsDisplay){
        double[] parts = calculateLengths(measureObject, crsDisplay);
        return new Double(parts[2]);
    }

    //XYZ
    public static Double getDistanceXYZ(MeasureObject measureObject){
        // The distance getters return null for a null object or any geometry that is not a
        // SpatialLine, and otherwise pass the line with its CRS to the matching DrawUtil method.
        if(measureObject==null) return null;
        SpatialObject spatialObject = measureObject.getSpatialObject();
        // instanceof is false for null, so a missing geometry also gives null here.
        if(!(spatialObject instanceof SpatialLine)) return null;
        SpatialLine spatialLine = (SpatialLine) spatialObject;

        //distanceXYZ
        return DrawUtil.getDistanceXYZ(measureObject.getCRS(), spatialLine);
    }

    //XY
    public static Double getDistanceXY(MeasureObject measureObject){
        if(measureObject==null) return null;
        SpatialObject spatialObject = measureObject.getSpatialObject();
        if(!(spatialObject instanceof SpatialLine)) return null;
        SpatialLine spatialLine = (SpatialLine) spatialObject;

        //distanceXY
        return DrawUtil.getDistanceXY(measureObject.getCRS(), spatialLine);
    }

    public static Double getDistanceX(MeasureObject measureObject){
        if(measureObject==null) return null;
        SpatialObject spatialObject = measureObject.getSpatialObject();
        if(!(spatialObject instanceof SpatialLine)) return null;
        SpatialLine spatialLine = (SpatialLine) spatialObject;

        //X
        return DrawUtil.getDistanceX(measureObject.getCRS(), spatialLine);
    }

    public static Double getDistanceY(MeasureObject measureObject){
        if(measureObject==null) return null;
        SpatialObject spatialObject = measureObject.getSpatialObject();
        if(!(spatialObject instanceof SpatialLine)) return null;
        SpatialLine spatialLine = (SpatialLine) spatialObject;

        //Y
        return DrawUtil.getDistanceY(measureObject.getCRS(), spatialLine);
    }

    //Z
    public static Double getDistanceZ(MeasureObject measureObject){
        if(measureObject==null) return null;
        SpatialObject spatialObject = measureObject.getSpatialObject();
        if(!(spatialObject instanceof SpatialLine)) return null;
        SpatialLine spatialLine = (SpatialLine) spatialObject;

        //Z
        return DrawUtil.getDistanceZ(measureObject.getCRS(), spatialLine);
    }

    //Slope %
    public static Double getSlope(MeasureObject measureObject){
        // Slope in percent from the vertical and horizontal distances of a line.
        if(measureObject==null) return null;
        // Both results are unboxed into double, so the object must hold a SpatialLine.
        double lengthXY = getDistanceXY(measureObject);
        double lengthZ = getDistanceZ(measureObject);
        // Example: Z = 2 and XY = 50 give 2/50*100 = 4 %. With XY = 0, floating-point division
        // gives Infinity or NaN instead of throwing.
        return lengthZ/lengthXY*100;
    }
    //Slant °
    public static Double getSlant(MeasureObject measureObject){
        // Angle in degrees between the line and the vertical, from its slant and horizontal
        // lengths.
        if(measureObject==null) return null;
        double lengthXYZ = getDistanceXYZ(measureObject);
        double lengthXY = getDistanceXY(measureObject);
        // Horizontal length over slant length is the sine of the angle measured from the vertical.
        double s = lengthXY/lengthXYZ;
        // Example: XY = 3 and XYZ = 5 give s = 0.6, asin gives about 0.6435 rad, and radToDeg
        // gives about 36.87°; a purely vertical line gives 0°.
        double rad = Math.asin(s);
        return Angles.radToDeg(rad);
    }

    //****************
    //EXTRACT BUFFER
    //****************

    public static SpatialLine getRadiusLine(MeasureObject measureObject){
        // DrawUtil derives the line from the object's geometry alone; the CRS is not passed.
        return DrawUtil.getRadiusLine(measureObject.getSpatialObject());
    }

    /**
     * Returns DrawUtil's array unchanged; calculateAreasForList reads its index 0 as perspective
     * area and index 1 as planar area.
     */
    public static double[] calculateAreas(MeasureObject measureObject, String crsDisplay){
        return DrawUtil.calculateAreas(measureObject.getCRS(), measureObject.getSpatialObject(), crsDisplay);
    }

    /**
     * Totals the two area values over all objects, each measured in its own CRS and shown in
     * crsDisplay.
     */
    public static double[] calculateAreasForList(MeasureObject[] measureObjects, String crsDisplay){
        double persp = 0;
        double planar = 0;
        // An empty array gives {0, 0}; a null array throws, since no check comes first.
        for(int i=0; i<measureObjects.length; i++){
            MeasureObject obj = measureObjects[i];
            double[] val = calculateAreas(obj, crsDisplay);
            persp += val[0];
            planar += val[1];
        }
        // Only the first two entries of each area array are summed.
        return new double[]{persp, planar};
    }

    /**
     * Curve length of one object, measured by DrawUtil in the object's CRS.
     */
    public static double calculateDistanceOfCurve(MeasureObject measureObject){
        return DrawUtil.calculateDistanceOfCurve(measureObject.getCRS(), measureObject.getSpatialObject());
    }

    /**
     * Curve length over several objects, all passed to DrawUtil in one call.
     */
    public static double calculateDistanceOfCurve2(MeasureObject[] measureObjects){
        if(measureObjects==null || measureObjects.length==0) return 0;
        SpatialObject[] spatialObjects = new SpatialObject[measureObjects.length];
        for(int i=0; i<measureObjects.length; i++) {
            MeasureObject measureObject = measureObjects[i];
            SpatialObject sp = measureObject.getSpatialObject();
            spatialObjects[i] = sp;
        }
        // The CRS argument is given as null here; the geometries are passed in input order.
        return DrawUtil.calculateDistanceOfCurve2(null, spatialObjects);
    }

    /**
     * The span of one object is its horizontal XY distance.
     */
    public static double calculateSpan(MeasureObject measureObject){
        // The Double from getDistanceXY is unboxed, so the object must hold a SpatialLine.
        return getDistanceXY(measureObject);
    }

    /**
     * Span over several objects, which must all hold SpatialLine geometries.
     */
    public static double calculateSpan2(MeasureObject[] measureObjects){
        if(measureObjects==null || measureObjects.length==0) return 0;
        SpatialLine[] radiusLines = new SpatialLine[measureObjects.length];
        for(int i=0; i<measureObjects.length; i++) {
            MeasureObject measureObject = measureObjects[i];
            SpatialObject spatialObject = measureObject.getSpatialObject();
            // The cast throws ClassCastException if any object holds another geometry type.
            radiusLines[i] = (SpatialLine) spatialObject;
        }
        // The CRS argument is null here as well, as in calculateDistanceOfCurve2.
        return DrawUtil.calculateSpan2(null, radiusLines);
    }

    /**
     * Width between two lines; both objects must hold a SpatialLine or the casts throw.
     */
    public static double calculateWidth(MeasureObject measureObject, MeasureObject measureObject2){
        SpatialLine line1 = (SpatialLine) measureObject.getSpatialObject();
        SpatialLine line2 = (SpatialLine) measureObject2.getSpatialObject();
        // Only the first object's CRS is passed, so both lines are taken to be in that CRS.
        return DrawUtil.calculateWidth(measureObject.getCRS(), line1, line2);
    }

    //*****************
    //AGENT
    //*****************

    public static void replaceMeasureHandle(int indexHandle, MeasureObject measureObject, ViewerComponent mapViewer, Point mousePosition){
        // DrawUtil moves the handle at indexHandle to the spot under the mouse in the viewer,
        // working on the object's own geometry and CRS.
        DrawUtil.replaceMeasureHandle(indexHandle, measureObject.getSpatialObject(), measureObject.getCRS(), mapViewer, mousePosition);
    }

    /**
     * Passes the object's end coordinate (getCoordinate(false)) to DrawUtil to be set from the
     * mouse position.
     */
    public static void replaceMeasureHandleCoordinate(MeasureObject measureObject, ViewerComponent mapViewer, Point mousePosition){
        // The object's CRS goes with the coordinate so DrawUtil can relate viewer and CRS
        // positions.
        DrawUtil.replaceMeasureHandleCoordinate(measureObject.getCoordinate(false), measureObject.getCRS(), mapViewer, mousePosition);
    }

    /**
     * Removes one vertex from a line or area and stores the new geometry in the object passed in.
     */
    public static MeasureObject removeMeasureHandle(int indexHandle, MeasureObject measureObject){
        SpatialObject spatialObject = null;
        // The flag tells DrawUtil whether the geometry is a line (true) or an area (false); other
        // geometry types are left as they are.
        if(measureObject.isSpatialLine()){
            spatialObject = DrawUtil.removeMeasureHandle(indexHandle, measureObject.getSpatialObject(), true);
        }else if(measureObject.isSpatialArea()){
            spatialObject = DrawUtil.removeMeasureHandle(indexHandle, measureObject.getSpatialObject(), false);
        }
        // When DrawUtil gives null, the old geometry stays.
        if(spatialObject!=null){
            measureObject.setSpatialObject(spatialObject);
        }
        // The same instance is returned, so callers may ignore the result or chain on it.
        return measureObject;
    }

    /**
     * Inserts a vertex when the mouse event lies over a segment of a line or area, using the same
     * line/area flag as removeMeasureHandle.
     */
    public static MeasureObject addPointWhenAboveLineSegment(MeasureObject measureObject, MeasureManager measureManager, MapViewer mapViewer, MouseEvent e){
        SpatialObject spatialObject = null;
        if(measureObject.isSpatialLine()){
            spatialObject = DrawUtil.addPointWhenAboveLineSegment(measureObject.getSpatialObject(), measureObject.getCRS(), measureManager, mapViewer, e, true);
        }else if(measureObject.isSpatialArea()){
            spatialObject = DrawUtil.addPointWhenAboveLineSegment(measureObject.getSpatialObject(), measureObject.getCRS(), measureManager, mapViewer, e, false);
        }

        // A null result, as for points, leaves the geometry unchanged; the same instance is
        // returned either way.
        if(spatialObject!=null){
            measureObject.setSpatialObject(spatialObject);
        }
        return measureObject;
    }

    //***************
    //TYPE
    //***************

    public static MeasureObject createNewMeasureObject(String crs, SpatialObject spatialObject, MeasureObject measureObjectToCopy){
        // Builds a new object from the given geometry and CRS, then takes over the parent flag,
        // group id, attributes, properties, selection files and spatial attributes from the object
        // to copy.
        MeasureObject measureObject = new MeasureObject(crs, spatialObject);
        // The object to copy must not be null; each getter result is passed straight to the
        // matching setter.
        measureObject.setParentObject(measureObjectToCopy.isParentObject());
        measureObject.setGroupId(measureObjectToCopy.getGroupId());
        measureObject.setAttributes(measureObjectToCopy.getAttributes());
        measureObject.setProperties(measureObjectToCopy.getProperties());
        measureObject.setSelectionFiles(measureObjectToCopy.getSelectionFiles());
        measureObject.setSpatialAttributes(measureObjectToCopy.getSpatialAttributes());
        return measureObject;
    }

    /**
     * The Point, Line and Area variants run the same steps: transform to crsTarget, then wrap the
     * transformed geometry with the metadata of the untransformed source.
     */
    public static MeasureObject createMeasureObjectPoint(MeasureObject measureObject, String crsTarget){
        //Only Transform
        MeasureObject csObj = measureObject.transformTo(crsTarget);
        // The CRS is read back from the transformed object rather than using crsTarget directly.
        String crs2 = csObj.getCRS();
        SpatialObject spatialObject2 = csObj.getObject();
        // The metadata comes from the original object, not from the transformed one.
        return createNewMeasureObject(crs2, spatialObject2, measureObject);
    }

    public static MeasureObject createMeasureObjectLine(MeasureObject measureObject, String crsTarget){
        //Only Transform
        MeasureObject csObj = measureObject.transformTo(crsTarget);
        String crs2 = csObj.getCRS();
        SpatialObject spatialObject2 = csObj.getObject();
        return createNewMeasureObject(crs2, spatialObject2, measureObject);
    }

    public static MeasureObject createMeasureObjectArea(MeasureObject measureObject, String crsTarget){
        //Only Transform
        MeasureObject csObj = measureObject.transformTo(crsTarget);
        String crs2 = csObj.getCRS();
        SpatialObject spatialObject2 = csObj.getObject();
        return createNewMeasureObject(crs2, spatialObject2, measureObject);
    }

    //Points -> Create MeasureObjectPoint only
    public static MeasureObject getMeasureObjectPointFromMeasureObjectPoint(MeasureObject measureObject, String crsTarget){
        // The single-object and list converters share one rule: a null crsTarget copies the object
        // in its own CRS, while a non-null one copies it transformed to crsTarget.
        if(crsTarget==null){
            //From world
            return measureObject.copyMeasureObject();
        }else{
            //From map
            return measureObject.copyAndTransformMeasureObject(crsTarget);
        }
    }

    //Points -> Create list of MeasureObjectPoint
    public static ArrayList<MeasureObject> getListMeasureObjectPointsFromMeasureObjectPoint(MeasureObject measureObject, String crsTarget){
        // Always holds exactly one element, unlike the multi-object variants, which return null
        // for empty input.
        ArrayList<MeasureObject> list = new ArrayList<>();
        if(crsTarget==null){
            //From world
            list.add(measureObject.copyMeasureObject());
        }else{
            //From map
            list.add(measureObject.copyAndTransformMeasureObject(crsTarget));
        }
        return list;
    }

    /**
     * Merges several point objects into one multi-coordinate SpatialPoint that carries merged
     * attributes.
     */
    public static MeasureObject getMeasureObjectPointFromMultipleMeasureObjectPoints(MeasureObject[] measureObjects, String crsTarget){
        // Null or empty input gives null.
        if(measureObjects==null || measureObjects.length==0) return null;

        // With no target CRS the coordinates are used as they are, so all inputs are taken to
        // share one CRS.
        if(crsTarget==null){ //From world
            String crs2 = null;
            ArrayList<Coordinate> coordsAll = new ArrayList<>();
            for (int i = 0; i < measureObjects.length; i++) {
                MeasureObject measureObject = measureObjects[i];
                // Only each object's first coordinate (getCoordinate(true)) is taken, so an input
                // holding several coordinates adds just one.
                Coordinate coordinate = measureObject.getCoordinate(true);
                coordsAll.add(coordinate);
                // The CRS comes from the first input whose CRS is not null.
                if(crs2==null) crs2 = measureObject.getCRS();
            }
            // Coordinates keep input order; e.g. three inputs give one SpatialPoint with three
            // coordinates.
            MeasureObject measureObject = new MeasureObject(crs2, new SpatialPoint(CoordinateModel.CM_3D, coordsAll.toArray(new Coordinate[0])));

            //Attributes
            mergeAttributes(measureObject, measureObjects);
            // Other metadata such as properties and selection files is not carried over; only
            // attributes are merged.
            return measureObject;
        }else{ //From map
            // Each input is transformed to crsTarget on its own, so the inputs may be in different
            // CRSs here.
            ArrayList<Coordinate> coordsAll = new ArrayList<>();
            for (int i = 0; i < measureObjects.length; i++) {
                MeasureObject measureObject = measureObjects[i];
                // transformToPoint yields the transformed point from which its coordinate is read.
                Coordinate coordinate = measureObject.transformToPoint(crsTarget).getCoordinate();
                coordsAll.add(coordinate);
            }
            // The result is labelled crsTarget since every coordinate was transformed into it.
            MeasureObject measureObject = new MeasureObject(crsTarget, new SpatialPoint(CoordinateModel.CM_3D, coordsAll.toArray(new Coordinate[0])));

            //Attributes
            mergeAttributes(measureObject, measureObjects);
            return measureObject;
        }
    }

    /**
     * Keeps the objects apart: one copied or transformed object per input, in input order.
     */
    public static ArrayList<MeasureObject> getListMeasureObjectPointsFromMultipleMeasureObjectPoints(MeasureObject[] measureObjects, String crsTarget){
        // Null or empty input gives null rather than an empty list.
        if(measureObjects==null || measureObjects.length==0) return null;

        ArrayList<MeasureObject> list = new ArrayList<>();
        if(crsTarget==null){ //From world
            for (int i = 0; i < measureObjects.length; i++) {
                MeasureObject measureObject = measureObjects[i];
                list.add(measureObject.copyMeasureObject());
            }
        }else{ //From map
            for (int i = 0; i < measureObjects.length; i++) {
                MeasureObject measureObject = measureObjects[i];
                list.add(measureObject.copyAndTransformMeasureObject(crsTarget));
            }
        }
        return list;
    }

    //Lines -> Create MeasureObjectPoint only
    public static MeasureObject getMeasureObjectPointFromMeasureObjectLine(MeasureObject measureObject, String crsTarget, boolean start){
        // Turns a line into a one-coordinate point at its start or end, keeping the rest of the
        // copied object.
        if(crsTarget==null){
            //From world
            MeasureObject measureObject2 = measureObject.copyMeasureObject();
            // The end point is read after the copy or transform, so in the map branch it is
            // already in crsTarget.
            CRSCoordinate coordinate = measureObject2.getCRSCoordinateStartOrEnd(start);
            // The new SpatialPoint replaces the line geometry in the copy; the source object is
            // not changed.
            SpatialPoint spatialPoint = SpatialPoint.create(CoordinateModel.CM_3D, coordinate.getCoordinate());
            measureObject2.setSpatialObject(spatialPoint);
            return measureObject2;
        }else{
            //From map
            MeasureObject measureObject2 = measureObject.copyAndTransformMeasureObject(crsTarget);
            CRSCoordinate coordinate = measureObject2.getCRSCoordinateStartOrEnd(start);
            SpatialPoint spatialPoint = SpatialPoint.create(CoordinateModel.CM_3D, coordinate.getCoordinate());
            measureObject2.setSpatialObject(spatialPoint);
            return measureObject2;
        }
    }

    //Lines -> Create list of MeasureObjectPoint
    public static ArrayList<MeasureObject> getListMeasureObjectPointsFromMeasureObjectLine(MeasureObject measureObject, String crsTarget, boolean start){
        // Wraps the single-point conversion in a one-element list.
        ArrayList<MeasureObject> list = new ArrayList<>();
        // The same crsTarget and start rules apply as in
        // getMeasureObjectPointFromMeasureObjectLine.
        MeasureObject measureObjectPoint = getMeasureObjectPointFromMeasureObjectLine(measureObject, crsTarget, start);
        list.add(measureObjectPoint);
        return list;
    }

    //Areas -> Create MeasureObjectArea
    public static MeasureObject getMeasureObjectAreaFromMultipleMeasureObjectAreas(MeasureObject[] measureObjects, String crsTarget){
        // Merges several area objects into one SpatialArea whose SPath holds every input's parts.
        if(measureObjects==null || measureObjects.length==0) return null;

        // With no target CRS the parts are combined as they are, so all inputs are taken to share
        // the first non-null CRS.
        if(crsTarget==null){ //From world
            String crs2 = null;
            // A fresh 3D path collects the parts, in input order.
            SPath path = new SPath(CoordinateModel.CM_3D);
            for (int i = 0; i < measureObjects.length; i++) {
                MeasureObject measureObject = measureObjects[i];
                SPath p = measureObject.getSPath();
                // addParts appends the parts of each input path, so e.g. two single-ring areas
                // give a path of two parts.
                path.addParts(p);
                // Only the first non-null CRS is kept and used as the label or as the source of
                // the transform.
                if(crs2==null) crs2 = measureObject.getCRS();
            }
            // The attributes are merged next, in the same way as for points.
            MeasureObject measureObject = new MeasureObject(crs2, new SpatialArea(path));

            //Attributes
            mergeAttributes(measureObject, measureObjects);
            return measureObject;
        }else{ //From map
            String crs2 = null;
            SPath path = new SPath(CoordinateModel.CM_3D);
            for (int i = 0; i < measureObjects.length; i++) {
                MeasureObject measureObject = measureObjects[i];
                SPath p = measureObject.getSPath();
                path.addParts(p);
                if(crs2==null) crs2 = measureObject.getCRS();
            }
            // In the map branch the merged area is built first and transformed once as a whole.
            SpatialArea spatialArea0 = new SpatialArea(path);
            // The whole merged path goes from the first input's CRS to crsTarget, so inputs in
            // another CRS are transformed as if they were in that one.
            SpatialArea area = spatialArea0.transformCRS(crs2, crsTarget);
            MeasureObject measureObject = new MeasureObject(crsTarget, area);

            //Attributes
            mergeAttributes(measureObject, measureObjects);
            return measureObject;
        }
    }

    /**
     * The per-object list variants for areas, lines and points all share the rule that null or
     * empty input gives null and otherwise each input is copied or transformed on its own.
     */
    public static ArrayList<MeasureObject> getListMeasureObjectAreaFromMultipleMeasureObjectAreas(MeasureObject[] measureObjects, String crsTarget){
        if(measureObjects==null || measureObjects.length==0) return null;

        ArrayList<MeasureObject> list = new ArrayList<>();
        if(crsTarget==null){ //From world
            for (int i = 0; i < measureObjects.length; i++) {
                MeasureObject measureObject = measureObjects[i];
                list.add(measureObject.copyMeasureObject());
            }
        }else{ //From map
            for (int i = 0; i < measureObjects.length; i++) {
                MeasureObject measureObject = measureObjects[i];
                list.add(measureObject.copyAndTransformMeasureObject(crsTarget));
            }
        }
        return list;
    }

    /**
     * Copies a line in its own CRS, or copies it transformed when crsTarget is given.
     */
    public static MeasureObject getMeasureObjectLineFromMeasureObjectLine(MeasureObject measureObject, String crsTarget){
        if(crsTarget==null){
            //From world
            return measureObject.copyMeasureObject();
        }else{
            //From map
            return measureObject.copyAndTransformMeasureObject(crsTarget);
        }
    }

    /**
     * One-element list form of the single line conversion.
     */
    public static ArrayList<MeasureObject> getListMeasureObjectLinesFromMeasureObjectLine(MeasureObject measureObject, String crsTarget){
        ArrayList<MeasureObject> list = new ArrayList<>();
        if(crsTarget==null){
            //From world
            list.add(measureObject.copyMeasureObject());
        }else{
            //From map
            list.add(measureObject.copyAndTransformMeasureObject(crsTarget));
        }
        return list;
    }

    /**
     * The area counterpart of getMeasureObjectLineFromMeasureObjectLine, with the same null-target
     * rule.
     */
    public static MeasureObject getMeasureObjectAreaFromMeasureObjectArea(MeasureObject measureObject, String crsTarget){
        if(crsTarget==null){
            //From world
            return measureObject.copyMeasureObject();
        }else{
            //From map
            return measureObject.copyAndTransformMeasureObject(crsTarget);
        }
    }

    /**
     * One-element list form of the single area conversion.
     */
    public static ArrayList<MeasureObject> getListMeasureObjectAreasFromMeasureObjectArea(MeasureObject measureObject, String crsTarget){
        ArrayList<MeasureObject> list = new ArrayList<>();
        if(crsTarget==null){
            //From world
            list.add(measureObject.copyMeasureObject());
        }else{
            //From map
            list.add(measureObject.copyAndTransformMeasureObject(crsTarget));
        }
        return list;
    }

    /**
     * Line counterpart of the area merge: parts are appended into one SpatialLine and attributes
     * are merged.
     */
    public static MeasureObject getMeasureObjectLineFromMultipleMeasureObjectLines(MeasureObject[] measureObjects, String crsTarget){
        if(measureObjects==null || measureObjects.length==0) return null;

        if(crsTarget==null){ //From world
            String crs2 = null;
            SPath path = new SPath(CoordinateModel.CM_3D);
            for (int i = 0; i < measureObjects.length; i++) {
                MeasureObject measureObject = measureObjects[i];
                SPath p = measureObject.getSPath();
                path.addParts(p);
                if(crs2==null) crs2 = measureObject.getCRS();
            }
            // No transform in the world branch; the result carries the first non-null input CRS.
            MeasureObject measureObject = new MeasureObject(crs2, new SpatialLine(path));

            //Attributes
            mergeAttributes(measureObject, measureObjects);
            return measureObject;
        }else{ //From map
            String crs2 = null;
            SPath path = new SPath(CoordinateModel.CM_3D);
            for (int i = 0; i < measureObjects.length; i++) {
                MeasureObject measureObject = measureObjects[i];
                SPath p = measureObject.getSPath();
                path.addParts(p);
                if(crs2==null) crs2 = measureObject.getCRS();
            }
            // As with areas, the merged line is transformed once from the first input's CRS.
            SpatialLine spatialLine0 = new SpatialLine(path);
            // transformCRS returns a SpatialLine here, which is wrapped with crsTarget as its
            // label.
            SpatialLine area = spatialLine0.transformCRS(crs2, crsTarget);
            MeasureObject measureObject = new MeasureObject(crsTarget, area);

            //Attributes
            mergeAttributes(measureObject, measureObjects);
            return measureObject;
        }
    }

    /**
     * Per-object list variant for lines, with the same null-or-empty rule as the others.
     */
    public static ArrayList<MeasureObject> getListMeasureObjectLinesFromMultipleMeasureObjectLines(MeasureObject[] measureObjects, String crsTarget){
        if(measureObjects==null || measureObjects.length==0) return null;

        ArrayList<MeasureObject> list = new ArrayList<>();
        if(crsTarget==null){ //From world
            for (int i = 0; i < measureObjects.length; i++) {
                MeasureObject measureObject = measureObjects[i];
                list.add(measureObject.copyMeasureObject());
            }
        }else{ //From map
            for (int i = 0; i < measureObjects.length; i++) {
                MeasureObject measureObject = measureObjects[i];
                list.add(measureObject.copyAndTransformMeasureObject(crsTarget));
            }
        }
        return list;
    }

    /**
     * Returns an array matching the input's length and order, each element a transformed copy.
     */
    public static MeasureObject[] getMultipleMeasureObjectAreasFromMultipleMeasureObjectAreas(MeasureObject[] measureObjects, String crsTarget){
        // There is no null-or-empty check: an empty array gives an empty array.
        MeasureObject[] outputs = new MeasureObject[measureObjects.length];
        for(int i=0; i<measureObjects.length; i++) {
            MeasureObject measureObject = measureObjects[i];
            // crsTarget goes straight to copyAndTransformMeasureObject, with no branch for null.
            outputs[i] = measureObject.copyAndTransformMeasureObject(crsTarget);
        }
        return outputs;
    }

    /**
     * Builds a point object at a line's start or end, then keeps it in the line's CRS or
     * transforms it into crsOrigin.
     */
    public static MeasureObject getMeasureObjectPointFromSpatialLine(SpatialLine spatialLine, String spatialLineCRS, String crsOrigin, boolean start){
        if(crsOrigin==null) { //From world
            // DrawUtil picks the first or the last position depending on start.
            OPoint3D opoint42 = DrawUtil.getPosition(spatialLine, start);
            SpatialPoint spatialPoint = SpatialPoint.create(CoordinateModel.CM_3D, opoint42.getCoordinate());
            return new MeasureObject(spatialLineCRS, spatialPoint);
        }else{ //From map
            OPoint3D opoint42 = DrawUtil.getPosition(spatialLine, start);
            // Only the single point is transformed, not the whole line.
            OPoint3D client = CRSTransform.transformPoint(opoint42, spatialLineCRS, crsOrigin);
            SpatialPoint spatialPoint = SpatialPoint.create(CoordinateModel.CM_3D, client.getCoordinate());
            return new MeasureObject(crsOrigin, spatialPoint);
        }
    }

    /**
     * Wraps one 3D point given in points1CRS as a point object, transformed into crsOrigin when
     * that is not null.
     */
    public static MeasureObject getMeasureObjectPointFrom3DPoint(OPoint3D points1, String points1CRS, String crsOrigin) {
        if(crsOrigin==null) { //From world
            SpatialPoint sp = SpatialPoint.create(CoordinateModel.CM_3D, points1.getCoordinate());
            MeasureObject objectPoint0 = new MeasureObject(points1CRS, sp);
            return objectPoint0;
        }else{ //From map
            // CRSTransform maps the point from its own CRS into crsOrigin before it is wrapped.
            OPoint3D points1_2 = CRSTransform.transformPoint(points1, points1CRS, crsOrigin);
            SpatialPoint sp = SpatialPoint.create(CoordinateModel.CM_3D, points1_2.getCoordinate());
            MeasureObject objectPoint0 = new MeasureObject(crsOrigin, sp);
            return objectPoint0;
        }
    }

    public static MeasureObject getMeasureObjectPointFromSpatialPoint(SpatialPoint spatialPoint, String spatialPointCRS, String crsOrigin){
        if(crsOrigin==null) { //From world
            // Every coordinate is copied here, as the map branch transforms the whole point with
            // all its coordinates.
            Coordinate[] coords = spatialPoint.getPath().listCoordinates();
            Coordinate[] copies = new Coordinate[coords.length];
            for(int i=0; i<coords.length; i++) copies[i] = coords[i].copy();
            SpatialPoint spatialPoint2 = new SpatialPoint(CoordinateModel.CM_3D, copies);
            return new MeasureObject(spatialPointCRS, spatialPoint2);
        }else{ //From map
            // transformCRS is applied to the whole SpatialPoint, so every coordinate is moved into
            // crsOrigin.
            SpatialObject spatialPoint2 = spatialPoint.transformCRS(spatialPointCRS, crsOrigin);
            return new MeasureObject(crsOrigin, spatialPoint2);
        }
    }

    /**
     * Builds a single SpatialPoint that holds all given points as coordinates, unlike the list
     * variant, which makes one object per point.
     */
    public static MeasureObject getMeasureObjectPointFromMultiple3DPoints(OPoint3D[] points, String pointsCRS, String crsOrigin) {
        // Null or empty input gives null.
        if(points==null || points.length==0) return null;

        if(crsOrigin==null) { //From world

            ArrayList<Coordinate> list = new ArrayList<>();
            for(int i=0; i<points.length; i++){
                OPoint3D opoint = points[i];
                Coordinate coord = opoint.getCoordinate();
                list.add(coord);
            }

            // Coordinates keep input order; e.g. three points give one SpatialPoint with three
            // coordinates.
            SpatialPoint sp = new SpatialPoint(CoordinateModel.CM_3D, list.toArray(new Coordinate[0]));
            MeasureObject objectPoint0 = new MeasureObject(pointsCRS, sp);
            return objectPoint0;
        }else{ //From map

            ArrayList<Coordinate> list = new ArrayList<>();
            for(int i=0; i<points.length; i++){
                OPoint3D opoint = points[i];
                // Each point is transformed on its own before its coordinate is collected.
                OPoint3D points1_2 = CRSTransform.transformPoint(opoint, pointsCRS, crsOrigin);
                Coordinate coord = points1_2.getCoordinate();
                list.add(coord);
            }

            SpatialPoint sp = new SpatialPoint(CoordinateModel.CM_3D, list.toArray(new Coordinate[0]));
            MeasureObject objectPoint0 = new MeasureObject(crsOrigin, sp);
            return objectPoint0;
        }
    }

    /**
     * One point object per input point, each labelled with pointsCRS or transformed into
     * crsOrigin.
     */
    public static ArrayList<MeasureObject> getListMeasureObjectPointsFromMultiple3DPoints(OPoint3D[] points, String pointsCRS, String crsOrigin) {
        // Null or empty input gives null rather than an empty list.
        if(points==null || points.length==0) return null;

        ArrayList<MeasureObject> list = new ArrayList<>();
        if(crsOrigin==null) { //From world
            for(int i=0; i<points.length; i++) {
                OPoint3D opoint = points[i];
                SpatialPoint sp = SpatialPoint.create(CoordinateModel.CM_3D, opoint.getCoordinate());
                MeasureObject objectPoint0 = new MeasureObject(pointsCRS, sp);
                list.add(objectPoint0);
            }
        }else{ //From map: to client
            for(int i=0; i<points.length; i++) {
                OPoint3D opoint = points[i];
                OPoint3D transformedOpoint = CRSTransform.transformPoint(opoint, pointsCRS, crsOrigin);
                SpatialPoint sp = SpatialPoint.create(CoordinateModel.CM_3D, transformedOpoint.getCoordinate());
                MeasureObject transformedSO = new MeasureObject(crsOrigin, sp);
                list.add(transformedSO);
            }
        }
        return list;
    }

    /**
     * Builds an area from four points, the start corner, two base points and a free point, through
     * DrawUtil, then keeps it in pointsCRS or transforms it into crsOrigin.
     */
    public static MeasureObject getMeasureObjectAreaFromPointTriplet(OPoint3D cornerDepart, OPoint3D bas1, OPoint3D bas2, OPoint3D freePoint, String pointsCRS, String crsOrigin) {
        // The area is built in pointsCRS first, so the transform, when there is one, acts on the
        // finished area.
        SpatialArea spatialArea = DrawUtil.createSpatialAreaFromPointTriplet(cornerDepart, bas1, bas2, freePoint);
        if(crsOrigin==null){
            //world
            MeasureObject wMeasureObject = new MeasureObject(pointsCRS, spatialArea);
            return wMeasureObject;
        }else{
            //client
            SpatialObject oSpatialArea = spatialArea.transformCRS(pointsCRS, crsOrigin);
            // The transformed area is labelled crsOrigin.
            MeasureObject cMeasureObject = new MeasureObject(crsOrigin, oSpatialArea);
            return cMeasureObject;
        }
    }

    /**
     * Same pattern as the four-point builder, but DrawUtil creates the area from a whole list of
     * points.
     */
    public static MeasureObject getMeasureObjectAreaFromMultiple3DPoints(ArrayList<OPoint3D> opoints, String pointsCRS, String crsOrigin) {
        // The points are taken to be in pointsCRS.
        SpatialArea spatialArea = DrawUtil.createSpatialArea(opoints);
        if(crsOrigin==null){
            //world
            MeasureObject wMeasureObject = new MeasureObject(pointsCRS, spatialArea);
            return wMeasureObject;
        }else{
            //client
            SpatialObject oSpatialArea = spatialArea.transformCRS(pointsCRS, crsOrigin);
            MeasureObject cMeasureObject = new MeasureObject(crsOrigin, oSpatialArea);
            return cMeasureObject;
        }
    }

    /**
     * Copies an area in its own CRS or transforms it into crsOrigin.
     */
    public static MeasureObject getMeasureObjectAreaFromSpatialArea(SpatialArea spatialArea, String spatialAreaCRS, String crsOrigin) {
        if(crsOrigin==null){
            //world
            SpatialArea spatialArea2 = new SpatialArea(spatialArea.getPath().copy(true));
            MeasureObject measureObject = new MeasureObject(spatialAreaCRS, spatialArea2);
            return measureObject;
        }else{
            //client
            SpatialObject spatialArea2 = spatialArea.transformCRS(spatialAreaCRS, crsOrigin);
            MeasureObject measureObject = new MeasureObject(crsOrigin, spatialArea2);
            return measureObject;
        }
    }

    /**
     * Transforms the geometry from crsSource to crsTarget, lets DrawUtil check it and turn it into
     * an area, and labels the result crsTarget.
     */
    public static MeasureObject checkSpatialArea(SpatialObject spatialObject, String crsSource, String crsTarget) {
        //world
        SpatialObject spatialObject2 = spatialObject.transformCRS(crsSource, crsTarget);
        // The check runs on the transformed geometry, so it works in crsTarget coordinates.
        SpatialArea spatialArea = DrawUtil.checkSpatialArea(spatialObject2);

        //client
        MeasureObject cMeasureObject = new MeasureObject(crsTarget, spatialArea);
        // crsTarget has no null branch, unlike the other builders here.
        return cMeasureObject;
    }

    /**
     * Turns a catenary curve into a SpatialLine through DrawUtil, then applies the usual
     * null-target rule.
     */
    public static MeasureObject createSpatialLine(CatenaryCurve spatialCatenaryCurve, String crsSource, String crsTarget){
        // The line is taken to be in crsSource, which labels it when crsTarget is null.
        SpatialLine spatialLine = DrawUtil.createSpatialLine(spatialCatenaryCurve);
        // Here a null crsTarget means no transform; the other builders use a null crsOrigin for
        // the same purpose.
        if(crsTarget==null){
            //world
            MeasureObject wMeasureObject = new MeasureObject(crsSource, spatialLine);
            return wMeasureObject;
        }else{
            //client
            SpatialObject oSpatialLine = spatialLine.transformCRS(crsSource, crsTarget);
            MeasureObject cMeasureObject = new MeasureObject(crsTarget, oSpatialLine);
            return cMeasureObject;
        }
    }

    /**
     * Transforms a CRS-tagged object into crs2 and wraps it as a line object.
     */
    public static MeasureObject getMeasureObjectLineFromCRSSpatialObject(CRSSpatialObject CRSSpatialObject, String crs2){
        // transformTo moves the geometry from its own CRS into crs2.
        CRSSpatialObject CRSSpatialObject2 = CRSSpatialObject.transformTo(crs2);
        SpatialObject spatialObject3 = CRSSpatialObject2.getObject();
        // The cast throws ClassCastException when the object is not a SpatialLine.
        return new MeasureObject(crs2, (SpatialLine) spatialObject3);
    }

    /**
     * Builds a two-point line through DrawUtil, in opoint42CRS, or transforms it into crsOrigin.
     */
    public static MeasureObject getMeasureObjectLineFromPointPair(OPoint3D opoint42, OPoint3D opoint43, String opoint42CRS, String crsOrigin){
        // Both points are taken to be in opoint42CRS.
        SpatialLine spatialLine = DrawUtil.createSpatialLineFromPointPair(opoint42, opoint43);
        if(crsOrigin==null){
            //WORLD
            MeasureObject wMeasureObject = new MeasureObject(opoint42CRS, spatialLine);
            return wMeasureObject;
        }else{
            //CLIENT
            SpatialObject oSpatialLine = spatialLine.transformCRS(opoint42CRS, crsOrigin);
            MeasureObject cMeasureObject = new MeasureObject(crsOrigin, oSpatialLine);
            return cMeasureObject;
        }
    }

    /**
     * Builds a line through all listed points, in order, through DrawUtil.
     */
    public static MeasureObject getMeasureObjectLineFromMultiple3DPoints(ArrayList<OPoint3D> opoints, String pointsCRS, String crsOrigin){
        // The usual null-crsOrigin rule follows: keep pointsCRS, or transform the whole line.
        SpatialLine spatialLine = DrawUtil.createSpatialLineFromPoints(opoints);
        if(crsOrigin==null){
            //world
            MeasureObject wMeasureObject = new MeasureObject(pointsCRS, spatialLine);
            return wMeasureObject;
        }else{
            //client
            SpatialObject oSpatialLine = spatialLine.transformCRS(pointsCRS, crsOrigin);
            MeasureObject cMeasureObject = new MeasureObject(crsOrigin, oSpatialLine);
            return cMeasureObject;
        }
    }

    /**
     * Copies a line in its own CRS through getPath().copy(true), or transforms it into crsOrigin.
     */
    public static MeasureObject getMeasureObjectLineFromSpatialLine(SpatialLine spatialLine, String spatialLineCRS, String crsOrigin) {
        // In both branches the result gets a new SpatialLine rather than the input instance.
        if(crsOrigin==null){
            //world
            return new MeasureObject(spatialLineCRS, new SpatialLine(spatialLine.getPath().copy(true)));
        }else{
            //client
            SpatialObject spatialLine2 = spatialLine.transformCRS(spatialLineCRS, crsOrigin);
            MeasureObject measureObject = new MeasureObject(crsOrigin, spatialLine2);
            return measureObject;
        }
    }

    //***********************
    //MeasureObject <-> SpatialBox
    //***********************

    public static SpatialBoxObject createSpatialBox(MeasureObject measureObject, String crs2) {

        // Converts an area object into a box object in crs2.
        MeasureObject so2 = measureObject.transformTo(crs2);
        // The cast throws ClassCastException unless the transformed object holds a SpatialArea.
        SpatialArea spatialArea = (SpatialArea) so2.getObject();
        // DrawBoxUtil builds the box from the transformed area and its CRS.
        SpatialBoxObject spatialBoxObject = DrawBoxUtil.fromSpatialArea(so2.getCRS(), spatialArea);
        // Only attributes and selection files are carried over; properties, group id and parent
        // flag are not.
        spatialBoxObject.setAttributes(measureObject.getAttributes());
        spatialBoxObject.setSelectionFiles(measureObject.getSelectionFiles());

        // The box's CRS is the one read back from the transformed object.
        return spatialBoxObject;
    }

    /**
     * Turns a box into a point object: in the box's own CRS when crsDisplay is null, otherwise in
     * crsDisplay.
     */
    public static MeasureObject getSpatialObject(SpatialBoxObject spatialBoxObject, String crsDisplay) {
        MeasureObject measureObject;
        // getTransformedSpatialBox gets null in the world branch, and the result is then labelled
        // with the box's own CRS.
        if(crsDisplay==null){
            //world
            measureObject = new MeasureObject(spatialBoxObject.getCRS(), spatialBoxObject.getTransformedSpatialBox(null).getSpatialPoint());
        }else{
            //client
            measureObject = new MeasureObject(crsDisplay, spatialBoxObject.getTransformedSpatialBox(crsDisplay).getSpatialPoint());
        }
        // The box's attributes and selection files go onto the new point object.
        measureObject.setAttributes(spatialBoxObject.getAttributes());
        measureObject.setSelectionFiles(spatialBoxObject.getSelectionFiles());
        return measureObject;
    }

    // spatialObjectType: 5 = line, 6 = area, 1 = point
    public static MeasureObject getSpatialObjectWithSpatialType(SpatialBoxObject spatialBoxObject, int spatialObjectType, String crsDisplay) {
        // Stays null when spatialObjectType is not 5, 6 or 1, and null is then returned.
        MeasureObject measureObject = null;

        // Each type code picks the matching box accessor; every branch labels the result with the
        // box's CRS when crsDisplay is null and with crsDisplay otherwise.
        if(spatialObjectType==5){
            if(crsDisplay==null){
                //world
                measureObject = new MeasureObject(spatialBoxObject.getCRS(), spatialBoxObject.getTransformedSpatialBox(null).getSpatialLine());
            }else{
                //client
                measureObject = new MeasureObject(crsDisplay, spatialBoxObject.getTransformedSpatialBox(crsDisplay).getSpatialLine());
            }
        }else if(spatialObjectType==6){
            if(crsDisplay==null){
                //world
                measureObject = new MeasureObject(spatialBoxObject.getCRS(), spatialBoxObject.getTransformedSpatialBox(null).getSpatialArea());
            }else{
                //client
                measureObject = new MeasureObject(crsDisplay, spatialBoxObject.getTransformedSpatialBox(crsDisplay).getSpatialArea());
            }
        }else if(spatialObjectType==1){
            if(crsDisplay==null){
                //world
                measureObject = new MeasureObject(spatialBoxObject.getCRS(), spatialBoxObject.getTransformedSpatialBox(null).getSpatialPoint());
            }else{
                //client
                measureObject = new MeasureObject(crsDisplay, spatialBoxObject.getTransformedSpatialBox(crsDisplay).getSpatialPoint());
            }
        }

        // Metadata is copied only when a known type code built an object.
        if(measureObject!=null) {
            measureObject.setAttributes(spatialBoxObject.getAttributes());
            measureObject.setSelectionFiles(spatialBoxObject.getSelectionFiles());
        }
        // Callers must check for null, which an unknown type code gives.
        return measureObject;

    }

    // spatialObjectType: 5 = line, 6 = area, 1 = point
    public static ArrayList<MeasureObject> getSpatialObjects(SpatialBoxObject spatialBoxObject, int spatialObjectType, String crsDisplay) {

        // Collects every geometry of the chosen kind from the box; an unknown type code leaves
        // this list empty, so an empty list is returned.
        ArrayList<SpatialObject> list = new ArrayList<>();

        // getTransformedSpatialBox is called with crsDisplay even when it is null, in each branch
        // alike.
        if(spatialObjectType==5){
            list.addAll(spatialBoxObject.getTransformedSpatialBox(crsDisplay).getSpatialLines());
        }else if(spatialObjectType==6){
            list.addAll(spatialBoxObject.getTransformedSpatialBox(crsDisplay).getSpatialAreas());
        }else if(spatialObjectType==1){
            list.addAll(spatialBoxObject.getTransformedSpatialBox(crsDisplay).getSpatialPoints());
        }

        // One MeasureObject per collected geometry, in the order the box returns them.
        ArrayList<MeasureObject> out = new ArrayList<>();
        for(int j=0; j<list.size(); j++) {
            MeasureObject measureObject ;
            // The label follows the same rule: the box's CRS when crsDisplay is null, otherwise
            // crsDisplay.
            if(crsDisplay==null){
                //world
                measureObject = new MeasureObject(spatialBoxObject.getCRS(), list.get(j));
            }else{
                //client
                measureObject = new MeasureObject(crsDisplay, list.get(j));
            }
            // Each result receives the box's attributes; selection files are not set here, unlike
            // in getSpatialObjectWithSpatialType.
            measureObject.setAttributes(spatialBoxObject.getAttributes());
            out.add(measureObject);
        }
        // Never null; empty when the box gives no geometries of the chosen kind.
        return out;
    }


}
