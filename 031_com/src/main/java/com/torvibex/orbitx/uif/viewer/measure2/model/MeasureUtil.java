package com.torvibex.orbitx.uif.viewer.measure2.model;

import com.torvibex.orbit.core.coordinate.CRSCoordinate;
import com.torvibex.orbit.core.coordinate.Coordinate;
import com.torvibex.orbit.core.coordinate.CoordinateModel;
import com.torvibex.orbit.core.geom.OPoint3D;
import com.torvibex.orbit.core.object.spatial.SpatialArea;
import com.torvibex.orbit.core.object.spatial.SpatialLine;
import com.torvibex.orbit.core.object.spatial.SpatialObject;
import com.torvibex.orbit.core.object.spatial.SpatialPoint;
import com.torvibex.orbit.core.spath.SPart;
import com.torvibex.orbit.core.spath.SPath;
import com.torvibex.orbitx.uif.viewer.ViewerComponent;
import com.torvibex.orbitx.uif.viewer.measure2.PointMeasurement;
import com.torvibex.orbitx.uif.viewer.measure2.PointMeasurementCursor3D;
import com.torvibex.orbitx.uif.viewer.measure2.PointMeasurementTriangulation;
import com.torvibex.orbitx.uif.viewer.measure2.ViewerMeasurement;
import com.torvibex.tool.message.Message;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 
 * Collection of small utilities to (1) create spatial objects (point, line or 
 * area) out of measurements, and (2) do measurement aggregations.
 * 
 */
public class MeasureUtil {
    
    /**
     * Creates a new PointMeasurement (depending on the value of the cursor3D
     * parameter, either a PointMeasurementCursor3D or a PointMeasurementTriangulation
     * instance).
     * 
     * @param cursor3D true to create a 3D cursor point, false to create a
     *                 triangulation point.
     */
    public static PointMeasurement createPointMeasurement(boolean cursor3D) {
        if (cursor3D) {
            return new PointMeasurementCursor3D();
        } else {
            return new PointMeasurementTriangulation();
        }
    }
    
    /**
     * Transforms from the source CRS to the target CRS the parts of an SPath.
     */
    public static SpatialObject createSpatialObject(SPart[] parts, String crsSource, String crsTarget) {
        Message.print("MeasureUtil", "Transform CRS '" + crsSource + "' to '" + crsTarget + "'");
        
        SPath spath = null; // path of the spatial object
        
        for (int i = 0; i < parts.length; i++) {
            SPart part = parts[i]; // i-th part
            
            Coordinate source = part.getStartCoordinate();
            
            CRSCoordinate sourceCRS = new CRSCoordinate(crsSource, source);
            CRSCoordinate targetCRS = sourceCRS.transformTo(crsTarget);
            
            // destination part :
            SPart partTarget = new SPart(CoordinateModel.getInstanceForCoordinate(source)); 
            
            Coordinate[] coordsSource = part.listCoordinates();
            
            for (int j = 0; j < coordsSource.length; j++) {
                if (j == 0) {
                    // The first vertex comes from the part's start coordinate transformed above,
                    // not from coordsSource[0], so the start coordinate becomes the first vertex
                    // of the target part.
                    partTarget.moveTo(targetCRS.getCoordinate());
                    
                } else {
                    Coordinate c = coordsSource[j];
                    sourceCRS = new CRSCoordinate(crsSource, c);
                    CRSCoordinate ct = sourceCRS.transformTo(crsTarget);
                    partTarget.lineTo(ct.getCoordinate());
                }
            }
            
            // first time : variable "spath" is null. Part is assigned to the path.
            // second time and after : "spath" is not null. Another part is added to the path.
            if (spath == null) {
                spath = SPath.fromPart(partTarget);
            } else {
                spath.addPart(partTarget);
            }
        }
                
        // The result is always a SpatialLine, whatever geometry the parts came from.
        SpatialLine res = new SpatialLine(spath);
        return res;
    }
    
    /**
     * Returns a list of point-measurements structured from a list of 
     * viewer-measurements hashed by the associated view component.
     */
    public static List<PointMeasurement> getPointMeasurements(Map<ViewerComponent, List<ViewerMeasurement>> hashtable, boolean cursor3D) {
        // Groups the viewer-measurements of all viewers by index into point-measurements.
        
        List<PointMeasurement> list = new ArrayList<PointMeasurement>();
        
        // Copying the keys gives indexed access and keeps one fixed order across the loops below.
        List<ViewerComponent> components = new ArrayList<ViewerComponent>();
        // The key set's iteration order fixes the order of the viewers, and so the order in which
        // their measurements are added to each point-measurement.
        for (ViewerComponent c : hashtable.keySet()) {
            components.add(c);
        }
        
        int components_number = components.size();
        
        if (components_number == 0) {
            Message.print("MeasureUtil", "No photo viewers");
        } else {
            // Maximum number of measurements over all viewers.
            int measurements_number = 0;
            
            for (int i = 0; i < components_number; i++) {
                ViewerComponent component = components.get(i);
                // The largest per-viewer count is the number of point-measurements to build.
                measurements_number = Math.max(measurements_number,
                        hashtable.get(component).size());
            }
            List<ViewerMeasurement> measurements;
            
            if (measurements_number == 0) {
                Message.print("MeasureUtil", "No points measured");
            } else {
                for (int i = 0; i < components_number; i++) {
                    ViewerComponent component = components.get(i);
                    measurements = hashtable.get(component);
                    
                    // Every viewer must have the maximum count. On the first mismatch the list is
                    // still empty, so an empty list is returned.
                    if (measurements.size() != measurements_number) {
                        Message.print("MeasureUtil", "Different point count in viewers");
                        Message.print("MeasureUtil", "Number of point-measurements : " + list.size());
                        return list;
                    }
                }
                
                for (int i = 0; i < measurements_number; i++) {
                    PointMeasurement pmeasure = MeasureUtil.createPointMeasurement(cursor3D);
                    
                    for (ViewerComponent component : components) {
                        // After the count check above every viewer has measurements_number
                        // entries, so this guard always holds here.
                        if (i < (hashtable.get(component).size())) {
                            ViewerMeasurement vmeasure = hashtable.get(component).get(i);
                            pmeasure.add(vmeasure, false);
                        }
                    }
                    
                    list.add(pmeasure);
                }
            }
        }
        
        Message.print("MeasureUtil", "Number of point-measurements : " + list.size());
        
        return list;
    }
    
    /**
     * Gets the point-measurements from a list of viewer-measurements.
     * 
     * @param viewerList list of viewer-measurements
     * @param cursor3D cursor or triangulation ?
     * 
     * @return list of point-measurements
     */
    public static List<PointMeasurement> getListPointMeasurements(List<ViewerMeasurement> viewerList, boolean cursor3D) { 
        
        // Calls the overload with allowNbDiff false, so in triangulation mode every viewer must
        // hold the same number of measurements.
        ArrayList<PointMeasurement> ret = getListPointMeasurements(viewerList, cursor3D, false);
        
        Message.print("MeasureUtil", "Number of point-measurements : " + ret.size());
        
        return ret;
    }
    
    /**
     * Creates a spatial object (point, line or area) from a hashtable.
     * 
     * @param crs CRS code
     * @param type type of the new spatial object (point, line or area).
     * @param coordinateModel model of the coordinates
     * @param hashtable structured collection of the semi-points
     * @param cursor3D cursor or triangulation ?
     * @param listOfPositions returned list coordinates
     * @param pointNumber number of points
     * 
     * @return the new spatial object
     */
    public static SpatialObject createSpatialObject(
            String crs, int type, CoordinateModel coordinateModel, 
            Map<ViewerComponent, List<ViewerMeasurement>> hashtable, 
            boolean cursor3D, List<OPoint3D> listOfPositions, 
            int pointNumber) {
        
        // Basically, this method just transforms the structure of the argument
        // into another structure, then calls createSpatialObjectFromPointMeasurements.
        
        List<PointMeasurement> pmeasureList = getPointMeasurements(hashtable, cursor3D);
        
        // The hashtable is first regrouped by index into point-measurements. A count mismatch
        // there gives an empty list, which then yields null.
        return createSpatialObjectFromPointMeasurements(crs, type, coordinateModel, 
                pmeasureList, cursor3D, listOfPositions, pointNumber);
    }
    
    /**
     * Creates a spatial object (point, line or area) from a list of measurements
     * on a single view : the difference with the method above is that 
     * createSpatialObject here transforms viewer-measurements into point-
     * measurements then calls createSpatialObjectFromPointMeasurements.
     * 
     * @param crs CRS code
     * @param type type of the new spatial object (point, line or area)
     * @param coordinateModel model of coordinate
     * @param listOfViewerMeasurements list of measurements
     * @param cursor3D cursor or triangulation ?
     * @param listOfPositions returned list of coordinates
     * @param pointNumber number of points
     * 
     * @return the new spatial object
     */
    public static SpatialObject createSpatialObject(String crs, int type, CoordinateModel coordinateModel,
        List<ViewerMeasurement> listOfViewerMeasurements, boolean cursor3D, List<OPoint3D> listOfPositions, int pointNumber) {  
        
        // The measurements are split by viewer only in triangulation mode; in 3D cursor mode each
        // becomes its own point.
        List<PointMeasurement> pmeasureList = getListPointMeasurements(listOfViewerMeasurements, cursor3D);
        
        return createSpatialObjectFromPointMeasurements(crs, type, coordinateModel, 
                pmeasureList, cursor3D, listOfPositions, pointNumber);
    }
    
    /**
     * Returns the average of the errors (only the x axis is considered).
     */
    public static double getAverageError(String crs, List<PointMeasurement> listOfPointMeasurements) {
        
        // An empty list returns 0 before any division.
        if (listOfPointMeasurements.size() == 0) {
            return 0.;
        }
        
        double average = 0;
        int validPointNumber = 0;
        
        for (int i = 0; i < listOfPointMeasurements.size(); i++) {  
            OPoint3D geometricPosition = OPoint3D.create();
            OPoint3D geometricPrecision = OPoint3D.create();
            
            PointMeasurement m = listOfPointMeasurements.get(i);
            
            // Only valid measurements enter both the sum and the count. For example, x precisions
            // 0.2 and 0.4 plus one invalid measurement give (0.2 + 0.4) / 2 = 0.3.
            boolean valid = m.getPosition(crs, geometricPosition, geometricPrecision);
            
            if (valid == true) {
                validPointNumber++;
                
                // Calculates the sum at first.
                average += geometricPrecision.getX();
            }
        }
        if (validPointNumber == 0) {
            return 0.;
        }
        
        average = average / validPointNumber; // Calculates the average value.

        return average;
    }
    
    /**
     * Returns the average of the errors in one of the following axis : x, y, z.
     */
    public static double getAverageError2(String crs, List<PointMeasurement> listOfPointMeasurements, String axis) {
        
        if (listOfPointMeasurements.size() == 0) { 
            return 0.;
        }
        
        // A null axis returns 0 before any position is computed.
        if (axis == null) { 
            return 0.; 
        }
        
        double average = 0;
        
        int validPointNumber = 0;
        
        for (int i = 0; i < listOfPointMeasurements.size(); i++) {
            OPoint3D geometricPosition = OPoint3D.create();
            OPoint3D geometricPrecision = OPoint3D.create();
            
            PointMeasurement m = listOfPointMeasurements.get(i); 
            
            boolean valid = m.getPosition(crs, geometricPosition, geometricPrecision);
            
            if (valid) {
                validPointNumber++;
                
                // The comparison is case-sensitive. An axis other than "x", "y" or "z" still
                // counts valid points but adds nothing to the sum.
                if (axis.equals("x")) {
                    average += geometricPrecision.getX();
                } else if (axis.equals("y")) {
                    average += geometricPrecision.getY();
                } else if (axis.equals("z")) {
                    average += geometricPrecision.getZ();
                } 
            }
        }
        if (validPointNumber == 0) {
            return 0.;
        }
        average = average / validPointNumber; // Calculates the average value.

        return average;
    }
    
    /**
     * Creates coordinates from a list of point-measurements.
     * 
     * @param listOfPositions IN and OUT parameter
     */
    public static Coordinate[] createCoordinates(String crs, CoordinateModel coordinateModel, 
        List<PointMeasurement> listOfPointMeasurements,
        List<OPoint3D> listOfPositions) {
        
        Coordinate[] res = new Coordinate[listOfPointMeasurements.size()];
        
        for (int i = 0; i < res.length; i++) {
            // A new OPoint3D is needed on every pass because geometricPosition itself is stored in
            // listOfPositions; one reused object would make every entry the same point.
            OPoint3D geometricPosition = OPoint3D.create();
            OPoint3D geometricPrecision = OPoint3D.create();
            
            PointMeasurement m = listOfPointMeasurements.get(i);
            
            boolean valid = m.getPosition(crs, geometricPosition, geometricPrecision);
            
            // One invalid measurement discards the whole array, so callers get null rather than a
            // partial result.
            if (!valid) { 
                Message.print("MeasureUtil", "Invalid measurement");
                return null; 
            }
            
            Coordinate coordinate = coordinateModel.createXYZ(geometricPosition.getX(),
                geometricPosition.getY(), geometricPosition.getZ());
            
            res[i] = coordinate;
            // Adds the position to listOfPositions.
            listOfPositions.add(geometricPosition);
        }
        
        Message.print("MeasureUtil", "Created " + res.length + " coordinates");
        
        return res;
    }
    
    /**
     * Creates paths from coordinates.
     * 
     * @param closePath true to close the path, false not to close
     * 
     * @return the path
     */
    public static SPath createPath(CoordinateModel coordinateModel, Coordinate[] coordinates, boolean closePath) {
        
        SPart spart = new SPart(coordinateModel);
        // Needs at least one coordinate, otherwise coordinates[0] throws
        // ArrayIndexOutOfBoundsException. The callers in this class pass at least 2 for a line and
        // 3 for an area.
        spart.moveTo(coordinates[0]);
        
        for (int i = 1; i < coordinates.length; i++) {
            spart.lineTo(coordinates[i]);
        }
        
        if (closePath) {
            // Only areas (type 6) are closed; lines (type 5) stay open.
            spart.close();
        }
        
        SPath path = SPath.fromPart(spart);
        return path;
    }
    
    /**
     * Creates a spatial object (point, line or area) from a list of point-
     * measurements.
     * 
     * @param type 1 for a point, 5 for a line, 6 for an area
     * @param listOfPositions IN OUT parameter
     */
    public static SpatialObject createSpatialObjectFromPointMeasurements(
            String crs, int type, CoordinateModel coordinateModel, 
            List<PointMeasurement> measureList, boolean cursor3D, 
            List<OPoint3D> listOfPositions, int pointNumber) {
        
        if (measureList == null || measureList.size() == 0) {
            Message.print("MeasureUtil", "No points measured");
            return null;
        }
        
        // A pointNumber of 0 accepts any count; any other value must equal the number of
        // measurements exactly, otherwise null is returned without a message.
        if (pointNumber != 0 && pointNumber != measureList.size()) {
            return null;
        }
        
        // listOfPositions is appended to, not cleared. If a later measurement is invalid, the
        // positions already added for the earlier ones stay in the list even though null is
        // returned.
        Coordinate[] coordinates = createCoordinates(crs, coordinateModel, 
                measureList, listOfPositions);
        
        if (coordinates == null) {
            Message.print("MeasureUtil", "Unable to create coordinates");
            return null;
        }
        
        if (type == 1) {
            
            if (coordinates.length <= 0) {
                Message.print("MeasureUtil", "Too few coordinates");
                return null;
            }
            
            // Every coordinate goes into the point object, so several measurements give several
            // coordinates.
            return new SpatialPoint(coordinateModel, coordinates);
        } else if (type == 5) {

            // A line needs at least 2 vertices.
            if (coordinates.length < 2) {
                Message.print("MeasureUtil", "Too few coordinates");
                return null;
            }
            
            SPath path = createPath(coordinateModel, coordinates, false);
            return new SpatialLine(path);
        } else if (type == 6) {
            
            // An area needs at least 3 vertices before it is closed.
            if (coordinates.length < 3) {
                Message.print("MeasureUtil", "Too few coordinates");
                return null;
            }
            
            SPath path = createPath(coordinateModel, coordinates, true);
            return new SpatialArea(path);
        } else {
            Message.print("MeasureUtil", "Invalid spatial object type " + type);
            
            return null;
        }
    }
    
    /**
     * Returns a list of viewer-measurements associated with a photo viewer.
     */
    public static ArrayList<ViewerMeasurement> getListViewerMeasurements(List<ViewerMeasurement> allMeasurements, ViewerComponent viewComponent) {
        
        ArrayList<ViewerMeasurement> list = new ArrayList<ViewerMeasurement>();
        
        // Matching measurements keep their order from allMeasurements, and that order is the index
        // used for grouping.
        for (int i = 0; i < allMeasurements.size(); i++) {
            ViewerMeasurement vm = allMeasurements.get(i);
            
            if (vm.sameViewComponent(viewComponent)) {
                list.add(vm);
            }
        }
        
        return list;
    }
    
    /**
     * Returns a new list of the viewer-measurements that are not associated
     * with the given view component; the given list is left unchanged.
     */
    public static List<ViewerMeasurement> removeViewerMeasurements(List<ViewerMeasurement> allMeasurements, ViewerComponent viewComponent) {
        
        List<ViewerMeasurement> list = new ArrayList<ViewerMeasurement>();
        
        for (int i = 0; i < allMeasurements.size(); i++) {
            ViewerMeasurement vm = allMeasurements.get(i);
            
            // Builds a new list; allMeasurements is not modified.
            if (!vm.sameViewComponent(viewComponent)) {
                list.add(vm);
            }
        }
        
        return list;
    }
    
    /**
     * Gets the point-measurements from a list of viewer-measurements.
     * 
     * @param viewerList list of viewer-measurements
     * @param cursor3D cursor or triangulation ?
     * @param allowNbDiff allow different numbers ?
     * 
     * @return list of point-measurements
     */
    public static ArrayList<PointMeasurement> getListPointMeasurements(List<ViewerMeasurement> viewerList, boolean cursor3D, boolean allowNbDiff) {
        
        ArrayList<PointMeasurement> list = new ArrayList<PointMeasurement>();
        
        if (viewerList.size() == 0) {
            return list;
        }
        
        if (cursor3D) {
            
            // In 3D cursor mode each viewer-measurement becomes its own point-measurement,
            // whatever viewer it belongs to, and allowNbDiff has no effect.
            for (int i = 0; i < viewerList.size(); i++) {
                ViewerMeasurement vm = viewerList.get(i);
                
                PointMeasurement m = MeasureUtil.createPointMeasurement(cursor3D);
                
                m.add(vm, false);
                list.add(m);
            }
        } else { // TriPoints
            // Viewers are collected in the order they first appear in viewerList, and duplicates
            // are detected with equals.
            ArrayList<ViewerComponent> components = new ArrayList<ViewerComponent>();
            
            for (int i = 0; i < viewerList.size(); i++) {
                ViewerMeasurement vm = viewerList.get(i);
                
                if (!components.contains(vm.getViewComponent())) {
                    components.add(vm.getViewComponent());
                }
            }
            
            int cn = components.size();
            
            if (cn == 0) {
                Message.print("MeasureUtil", "No photo viewers");
                return list;
            }
            
            // Looking for the maximum number of measurements
            int nb = 0;
            
            for (int i = 0; i < cn; i++) {
                ViewerComponent photo = components.get(i);
                ArrayList<ViewerMeasurement> photoList = getListViewerMeasurements(viewerList, photo);
                
                nb = Math.max(nb, photoList.size());
            }
            
            if (nb == 0) {
                Message.print("MeasureUtil", "No points measured");
                return list;
            }
            
            // When counts must match, any viewer below the maximum aborts the call, and the list
            // returned at that point is still empty.
            if (!allowNbDiff) {
                for (int i = 0; i < cn; i++) {
                    ViewerComponent photo = components.get(i);
                    ArrayList<ViewerMeasurement> photoList = getListViewerMeasurements(viewerList, photo);
                    
                    if (photoList.size() != nb) {
                        Message.print("MeasureUtil", "Different point count in viewers");
                        return list;
                    }
                }
            }
            
            // Groups the i-th measurement of every viewer into one point-measurement, following
            // each viewer's order in viewerList. With allowNbDiff, a viewer with fewer
            // measurements only joins the first ones: if viewer A has 3 and viewer B has 2, this
            // yields 3 point-measurements and the third holds only A's measurement.
            for (int i = 0; i < nb; i++) {
                PointMeasurement m = MeasureUtil.createPointMeasurement(cursor3D);
                
                for (ViewerComponent photo : components) {
                    ArrayList<ViewerMeasurement> photoList = getListViewerMeasurements(viewerList, photo);
                    
                    if (i < photoList.size()) {
                        ViewerMeasurement vm = photoList.get(i);
                        m.add(vm, false);
                    }
                }
                list.add(m);
            }
        }
        
        return list;
    }
    
    /**
     * Checks whether a photo measurement is valid or not. Basically it checks 
     * if the point-measurement associated with the viewer-measurement passed 
     * as an argument can retrieve a 3D position.
     */
    public static boolean isInvalidPhotoMeasurement(ViewerMeasurement vm, boolean cursor3D, String crs) {
        // Only 3D cursor measurements are checked; in triangulation mode this always returns
        // false.
        if (cursor3D) {
            PointMeasurement m = MeasureUtil.createPointMeasurement(true);
            // The viewer-measurement is wrapped alone in a fresh cursor point-measurement. Only
            // the validity flag is used, and the computed position and precision are discarded.
            m.add(vm, false);
            
            boolean isOK = m.getPosition(crs, OPoint3D.create(), OPoint3D.create());
        
            if (!isOK) {
                Message.print("MeasureUtil", "Point measurement rejected");

                return true;
            }
        }
        
        return false;
    }
}
