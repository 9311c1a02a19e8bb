/*
 * Estimates how grouped features moved between the previous slice and the current slice of a
 * parallel extraction, and writes each detected shift back into the extraction data.
 * detectMovement loads each slice's line, view clip and feature coordinates, and builds a plane
 * from each line. It uses getSpatialPoints to group both slices' features under matching keys. For
 * each key in the first slice, it pads bounds with getSpatialBounds, turns them into plane
 * rectangles with projectBounds, and loads nearby cloud points with readPointsInBounds. It then
 * passes both sets to the profile-movement detector. The two link maps are created once per run
 * and shared by every detector call.
 */
package com.torvibex.app.ext.parallel_extraction.manager;

import com.torvibex.app.ext.parallel_extraction.datatype.ParallelExtractionDataType;
import com.torvibex.app.ext.parallel_extraction.model.FeatureCoordinate;
import com.torvibex.detection.DetectorManager;
import com.torvibex.detection.FeatureDetector;
import com.torvibex.detection.ProfileMovementDetector;
import com.torvibex.orbit.core.coordinate.CRSCoordinate;
import com.torvibex.orbit.core.coordinate.Coordinate;
import com.torvibex.orbit.core.coordinate.CoordinateModel;
import com.torvibex.orbit.core.coordinate.ext3d.Coord3dDouble;
import com.torvibex.orbit.core.coordinate.system.CRS;
import com.torvibex.orbit.core.coordinate.system.CRSFactory;
import com.torvibex.orbit.core.coordinate.system.projection.LocalGeoGraphicPlane;
import com.torvibex.orbit.core.geom.OLine3D;
import com.torvibex.orbit.core.geom.OPlane3D;
import com.torvibex.orbit.core.geom.OPoint3D;
import com.torvibex.orbit.core.object.spatial.SpatialBounds;
import com.torvibex.orbit.core.object.spatial.SpatialPoint;
import com.torvibex.orbit.core.render.ViewClip;
import com.torvibex.orbit.core.render.ViewDefinition;
import com.torvibex.orbit.system.client.I_DataSet;
import com.torvibex.orbitx.pointcloud.orbit.PointReader;
import com.torvibex.orbitx.uif.viewer.slice.SliceViewer;
import com.torvibex.tool.message.Message;

import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;

public class MoveDetectorManager {
    /**
     * Key prefix for a feature whose group id is 0; such a feature gets its own entry, keyed by
     * its line id, instead of being merged into a group.
     */
    public static final String PREFIX_ONE_POINT = "line_id_";

    /**
     * Compares the slice before getSliceCounter with the slice at getSliceCounter. Any missing
     * input ends the whole run after logging an error, while a problem with one group only skips
     * that group.
     */
    public static void detectMovement(SliceViewer sliceViewer, ParallelExtractionDataType parallelExtractionDataType) {
        try {
            I_DataSet opcD = parallelExtractionDataType.getSelectedOpcDataSetInDatasetList();

            if (opcD==null) {
                Message.printError("MoveDetectorManager", "No point cloud dataset found");
                return;
            }

            String crs = opcD.getDataSetDescription().getCRS();

            Message.print("MoveDetectorManager", "USED CRS is : " + crs);


            FeatureDetector featureDetector = DetectorManager.getFeatureDetector(DetectorManager.FEATURETYPE_FEATURE_WINDOW,"ProfileMovement");

            // The instanceof test is already false for null, so after this check the cast below
            // cannot fail.
            if ((featureDetector==null) || !(featureDetector instanceof ProfileMovementDetector)) {
                Message.printError("MoveDetectorManager", "No profile-movement detector found");
                return;
            }

            ProfileMovementDetector profileMovementDetector = (ProfileMovementDetector) featureDetector;

            // Get the first slice
            int sliceId1 = parallelExtractionDataType.getSliceCounter();

            Message.print("MoveDetectorManager", "Second slice : " + sliceId1);

            // For example, a counter of 5 compares slice 4 (source) with slice 5 (target), which
            // is recomputed below as sliceId1 + 1.
            sliceId1--;

            Message.print("MoveDetectorManager", "First slice : " + sliceId1);

            // Get the first line
            OLine3D line1 = parallelExtractionDataType.getLineWithSliceId(crs, sliceId1);

            if (line1 == null) {
                Message.printError("MoveDetectorManager", "Error while get first line");
                return;
            }

            // Get the first view clip
            ViewClip viewClip1 = parallelExtractionDataType.getViewClipWithSliceId(sliceId1);

            if (viewClip1 == null) {
                Message.printError("MoveDetectorManager", "Error while get first view clip");
                return;
            }

            // Get the first plane
            OPlane3D plane1 = new OPlane3D(line1.getPoint0(),line1.getPoint1(),line1.getPoint0().move(0,0, 1));

            // Get the points in the first slice
            ArrayList<FeatureCoordinate> slicePoints1 = parallelExtractionDataType.getFeatureCoordinatesSlice(sliceId1, crs);

            // Get the second slice
            int sliceId2 = sliceId1 + 1;

            // Get the second line
            OLine3D line2 = parallelExtractionDataType.getLineWithSliceId(crs, sliceId2);

            if (line2 == null) {
                Message.printError("MoveDetectorManager", "Error while get second line");
                return;
            }

            // Get the second view clip
            ViewClip viewClip2 = parallelExtractionDataType.getViewClipWithSliceId(sliceId2);

            if (viewClip2 == null) {
                Message.printError("MoveDetectorManager", "Error while get second view clip");
                return;
            }

            // Get the second plane
            OPlane3D plane2 = new OPlane3D(line2.getPoint0(),line2.getPoint1(),line2.getPoint0().move(0,0, 1));

            // Get the points in the second slice
            ArrayList<FeatureCoordinate> slicePoints2 = parallelExtractionDataType.getFeatureCoordinatesSlice(sliceId2, crs);


            HashMap<String,SpatialPoint> groups1 = getSpatialPoints(slicePoints1);
            HashMap<String,SpatialPoint> groups2 = getSpatialPoints(slicePoints2);

            // Groups are paired by key, so differing counts cannot all pair up; equal counts still
            // allow different keys, which the null checks in the loop catch.
            if (groups1.size() != groups2.size()) {
                Message.printError("MoveDetectorManager", "Wrong size of groups");
                Message.printError("MoveDetectorManager", "1) " + groups1.size());
                Message.printError("MoveDetectorManager", "2) " + groups2.size());
                return;
            }

            // These maps are created once and passed to the detector for every group, so whatever
            // it stores in them carries over from group to group in this run.
            HashMap<String, Object> linkTranslationPoint1 = new HashMap<>();
            HashMap<String, Object> linkTranslationPoint2 = new HashMap<>();


            Set<String> keys = groups1.keySet();

            for (String key : keys) {
                Message.print("MoveDetectorManager", "-Group key is '" + key + "'");

                SpatialPoint spatialPointSource = groups1.get(key);

                if (spatialPointSource==null) {
                    Message.printError("MoveDetectorManager", "Error while get first spatial point");
                    continue;
                }

                SpatialPoint spatialPointTarget = groups2.get(key);

                if (spatialPointTarget==null) {
                    Message.printError("MoveDetectorManager", "Error while get second spatial point");
                    continue;
                }

                // Source and target rectangles use a 0.1 margin, but target points are read from a
                // box with a margin of 1, so points are searched in a wider area where the group
                // may have moved.
                SpatialBounds spatialBounds1 = getSpatialBounds(crs, spatialPointSource, 0.1);

                if (spatialBounds1.isEmpty()) {
                    Message.printError("MoveDetectorManager", "First spatial bounds (small) is empty");
                    continue;
                }

                SpatialBounds spatialBounds2 = getSpatialBounds(crs, spatialPointTarget, 0.1);

                if (spatialBounds2.isEmpty()) {
                    Message.printError("MoveDetectorManager", "Second spatial bounds (small) is empty");
                    continue;
                }

                SpatialBounds spatialBounds2Large = getSpatialBounds(crs, spatialPointTarget, 1);

                if (spatialBounds2Large.isEmpty()) {
                    Message.printError("MoveDetectorManager", "Second spatial bounds (large) is empty");
                    continue;
                }

                Rectangle2D.Double rectSource = projectBounds(plane1, spatialBounds1);

                Rectangle2D.Double rectTarget = projectBounds(plane2, spatialBounds2);

                // Source points come from the small box in slice 1, while target points below come
                // from the large box in slice 2.
                ArrayList<OPoint3D> sourcePoints = readPointsInBounds(opcD, sliceViewer, viewClip1, spatialBounds1);

                if (sourcePoints.size()==0) {
                    Message.printError("MoveDetectorManager", "First point list is empty");
                    continue;
                }

                ArrayList<OPoint3D> targetPoints = readPointsInBounds(opcD, sliceViewer, viewClip2, spatialBounds2Large);

                if (targetPoints.size()==0) {
                    Message.printError("MoveDetectorManager", "Second point list is empty");
                    continue;
                }

                Point2D transPoint = profileMovementDetector.detectMovement(plane1,sourcePoints, rectSource, plane2, targetPoints, rectTarget, linkTranslationPoint1, linkTranslationPoint2, null);

                Message.print("MoveDetectorManager", "The movement is : " + transPoint);

                // A null result leaves the group's position in slice 2 unchanged; otherwise the
                // shift, measured relative to plane2, is applied to that group.
                if (transPoint!=null) {
                    parallelExtractionDataType.updatePositionAfterDetection(sliceId2, key, transPoint, crs,  plane2);
                }

            }
        } catch (Exception e) {
            // An exception from any step stops the run, so groups not yet processed get no update.
            Message.printError("MoveDetectorManager", e, "Error while detect movement");
        }
    }

    /**
     * Applies the given clip to the copy() of the viewer's view definition, reads every point
     * visible under it, and keeps only points inside the bounds in 3D. The result may be empty,
     * which the caller treats as a skip.
     */
    private static ArrayList<OPoint3D> readPointsInBounds(I_DataSet opcD, SliceViewer sliceViewer, ViewClip viewClip1, SpatialBounds spatialBounds2Large) throws Exception {
        ViewDefinition viewDef = sliceViewer.getSliceViewer().getViewComponent().getViewDefinition().copy();

        viewDef.setViewClip(viewClip1);

        ArrayList<Coordinate> points = PointReader.readViewPoints(opcD, viewDef);

        ArrayList<OPoint3D> finalList = new ArrayList<>();

        for (int i = 0; i < points.size(); i++) {
            Coordinate point = points.get(i);

            if (spatialBounds2Large.contains3D(point)) {
                finalList.add(OPoint3D.fromCoordinate(point, true));
            }
        }

        return finalList;
    }

    /**
     * Projects only the min and max corners of the bounds onto the plane. Each axis is then
     * ordered so the width and height are never negative. For example, projections (3,5) and (1,6)
     * give x=1, y=5, width 2, height 1.
     */
    private static Rectangle2D.Double projectBounds(OPlane3D plane1, SpatialBounds spatialBounds1) throws Exception {
        OPoint3D minProject = OPoint3D.create();

        plane1.getProjectionTo(OPoint3D.fromCoordinate(spatialBounds1.getMin3D(), true), minProject);

        OPoint3D maxProject = OPoint3D.create();

        plane1.getProjectionTo(OPoint3D.fromCoordinate(spatialBounds1.getMax3D(), true), maxProject);

        double minX = Math.min(minProject.getX(), maxProject.getX());
        double minY = Math.min(minProject.getY(), maxProject.getY());
        double maxX = Math.max(minProject.getX(), maxProject.getX());
        double maxY = Math.max(minProject.getY(), maxProject.getY());

        Rectangle2D.Double rectSource = new Rectangle2D.Double(minX, minY, maxX - minX, maxY - minY);
        return rectSource;
    }

    /**
     * Pads a group's bounds by a margin given in meters. For a projected CRS, extendMargin is
     * applied to a copy. For any other CRS, the margin is converted to degrees at the bounds'
     * center for X and Y and used as-is for Z.
     */
    public static SpatialBounds getSpatialBounds(String crs, SpatialPoint spatialPoint, double marginInMeters) {
        SpatialBounds sb = spatialPoint.getBounds();
        CRS crsO = CRSFactory.findCRS(crs);
        boolean flat = crsO.isProjected();

        SpatialBounds sbFinal = new SpatialBounds();

        // A geographic CRS is padded by the margin converted to degrees, and by the margin in Z.
        if (!flat) {
            Coord3dDouble centerCoord = sb.getCenter3D();

            CRSCoordinate cc = new CRSCoordinate(crs, centerCoord);

            // The center is transformed to EPSG:4326 so the local plane can be built at that
            // point's X and Y, which sets the metre-per-radian scale for that location.
            CRSCoordinate ll =  cc.transformTo("4326");

            LocalGeoGraphicPlane plan =  new LocalGeoGraphicPlane("4326", ll.getCoordinate().getX(), ll.getCoordinate().getY());

            //Transform meter to degree
            double dX = marginInMeters / (plan.getMeterPerRadLon() / (180.0d / Math.PI));
            double dY = marginInMeters / (plan.getMeterPerRadLat() / (180.0d / Math.PI));

            // Both sides of each axis are padded, so every axis grows by twice its margin.
            sbFinal = SpatialBounds.fromXYZ(sb.getMinX() - dX, sb.getMinY() - dY, sb.getMinZ() - marginInMeters, sb.getMaxX() + dX, sb.getMaxY() + dY, sb.getMaxZ() + marginInMeters);
        } else {
            // The copy is added to an empty bounds and then padded, so the group's own bounds are
            // left as they were.
            sbFinal.add(sb.copy());
            sbFinal.extendMargin(marginInMeters, true);
        }

        return sbFinal;
    }

    public static HashMap<String,SpatialPoint> getSpatialPoints(ArrayList<FeatureCoordinate> points) {
        HashMap<String,SpatialPoint> finalResult = new HashMap<>();

        for (int i = 0; i < points.size(); i++) {
            FeatureCoordinate featureCoordinate = points.get(i);
            int groupId = featureCoordinate.getGroupId();
            if (groupId!=0) {
                SpatialPoint sp = finalResult.get("" + groupId);

                if (sp==null) {
                    SpatialPoint spNew = SpatialPoint.create(CoordinateModel.CM_3D, featureCoordinate.getCoordinate());
                    finalResult.put("" + groupId, spNew);
                } else {
                    //Merge
                    Coordinate[] coords = sp.listCoordinates();

                    ArrayList<Coordinate> finalList = new ArrayList<>();

                    for (int j = 0; j < coords.length; j++) {
                        finalList.add(coords[j]);
                    }

                    finalList.add(featureCoordinate.getCoordinate());

                    sp.setCoordinates(finalList.toArray(new Coordinate[0]));
                }
            } else {
                SpatialPoint spNew = SpatialPoint.create(CoordinateModel.CM_3D, featureCoordinate.getCoordinate());
                // Two group-0 features with the same line id share a key, so the later one
                // replaces the earlier.
                finalResult.put(PREFIX_ONE_POINT + featureCoordinate.getLineId(), spNew);
            }
        }

        return finalResult;
    }
}
