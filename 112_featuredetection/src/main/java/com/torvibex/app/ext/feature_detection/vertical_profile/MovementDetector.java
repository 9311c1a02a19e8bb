/*
 * Estimates how far a window on a reference profile has shifted in the 2D frame of a second plane,
 * doing all the work inside the constructors and keeping the result in one field. Reference
 * points, plane and window go into a ReferenceShape, which yields a Grid laid on the second plane
 * and window. The second plane's points are projected into that plane's 2D frame, and the Grid
 * picks the best offset for them. detectMovement is the only interface method that runs this path;
 * most other FeatureDetector methods return fixed null, false, empty or localized values. main and
 * getSettings load two point files, fit a plane to each, and predict the second window for a test
 * run.
 */
package com.torvibex.app.ext.feature_detection.vertical_profile;

import com.torvibex.app.ext.feature_detection.math_tools.Points2D;
import com.torvibex.app.ext.feature_detection.math_tools.Points3D;
import com.torvibex.detection.DetectedFeature;
import com.torvibex.detection.DetectionPropertyDefinition;
import com.torvibex.detection.DetectorManager;
import com.torvibex.detection.FeatureDetector;
import com.torvibex.detection.ProfileMovementDetector;
import com.torvibex.detection.util.attachment.AttachmentObject;
import com.torvibex.orbit.core.coordinate.Coordinate;
import com.torvibex.orbit.core.coordinate.CoordinateModel;
import com.torvibex.orbit.core.coordinate.CoordinateUtils;
import com.torvibex.orbit.core.coordinate.ext2d.Coord2dDouble;
import com.torvibex.orbit.core.coordinate.ext3d.Coord3dDouble;
import com.torvibex.orbit.core.dataset.DataSetDescription;
import com.torvibex.orbit.core.dataset.DataSetPermissions;
import com.torvibex.orbit.core.dataset.MemoryDataSet;
import com.torvibex.orbit.core.geom.OPlane3D;
import com.torvibex.orbit.core.geom.OPoint3D;
import com.torvibex.orbit.core.model.Model;
import com.torvibex.orbit.core.model.definition.AttributeDefinition;
import com.torvibex.orbit.core.model.definition.AttributeSetDefinition;
import com.torvibex.orbit.core.model.definition.ModelDefinition;
import com.torvibex.orbit.core.object.SpatialInformationObject;
import com.torvibex.orbit.core.object.spatial.SpatialArea;
import com.torvibex.orbit.core.object.spatial.SpatialBounds;
import com.torvibex.orbit.core.object.spatial.SpatialBox;
import com.torvibex.orbit.core.object.spatial.SpatialLine;
import com.torvibex.orbit.core.object.spatial.SpatialPoint;
import com.torvibex.orbit.core.render.ViewDefinition;
import com.torvibex.orbit.system.client.I_DataSet;
import com.torvibex.orbitx.pointcloud.model.CloudPoint;
import com.torvibex.tool.argument.Arguments;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.progress.ProgressMonitor;
import com.torvibex.tool.setting.Settings;
import com.torvibex.tool.start.Start;

import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class MovementDetector implements ProfileMovementDetector, FeatureDetector {

    /**
     * Module tag passed to Message.print and Message.printError so that console output from this
     * detector can be told apart.
     */
    protected static String MODULE = "ProfileMovementDetector";
    /**
     * Offset found by the constructors that take point lists; it stays null on instances made with
     * the no-argument constructor.
     */
    private Point2D movement;
    /**
     * Tolerance handed to ReferenceShape. Field initializers run before constructor bodies, so
     * this value is already set when the constructors read it.
     */
    private double tolerance = 0.03;


    /**
     * Builds a stateless instance. Only the interface methods that return constants or localized
     * names are useful on it, and getMovement returns null.
     */
    public MovementDetector() {

    }


    /**
     * Runs the full pipeline once: filter, grid, project, search. It throws whatever
     * ReferenceShape, Grid or the projection throws.
     */
    public MovementDetector(OPlane3D plane1, ArrayList<OPoint3D> points1, Rectangle2D window1, OPlane3D plane2,
                            ArrayList<OPoint3D> points2, Rectangle2D window2) throws Exception {

        // Must run before the projection, because it deletes entries from the caller's points2
        // list and only the remaining points should be analyzed.
        removeDistantPoints(plane1, points1, plane2, points2);
        // Grid on reference profile
        ReferenceShape rs = new ReferenceShape(plane1, points1, window1, tolerance);
        // The grid comes from the reference shape but is expressed on plane2 and limited to
        // window2, so it can be compared with points projected on that same plane.
        Grid grid = rs.getGridOnPlane(plane2, window2, false);
        // Points to analyze
        List<Coord2dDouble> points = projectPointsTo(points2, plane2);
        // Compute best movement
        Message.print(MODULE, "Detecting best window movement... ");
        // The points passed here are plane2 coordinates, so the returned offset is in plane2
        // units, not absolute distance.
        movement = grid.findBestMovementForWindow(points);

    }

    /**
     * Same grid-and-search pipeline as the six-argument constructor, but removeDistantPoints is
     * not called, so every point in points2 is projected and searched.
     */
    public MovementDetector(OPlane3D plane1, ArrayList<OPoint3D> points1, Rectangle2D window1, OPlane3D plane2,
                            ArrayList<OPoint3D> points2, Rectangle2D window2, String nameDebugFile) throws Exception {


        // Grid on reference profile
        ReferenceShape rs = new ReferenceShape(plane1, points1, window1, tolerance);
        Grid grid = rs.getGridOnPlane(plane2, window2, false);
        // Points to analyze
        List<Coord2dDouble> points = projectPointsTo(points2, plane2);


        for (OPoint3D point1 : points1) {

            for (OPoint3D point2 : points2) {

                if (point1.getX() == point2.getX() && point1.getY() == point2.getY()) {
                    double z1 = point1.getZ();
                    double z2 = point2.getZ();

                }


            }
        }
        // Compute best movement
        Message.print(MODULE, "Detecting best window movement... ");
        movement = grid.findBestMovementForWindow(points);

        // A null name skips the file output entirely, and detectMovement relies on that by passing
        // null.
        if (nameDebugFile != null) {
            // Builds an in-memory data set holding one model with a 3D coordinate model and the
            // default attribute set, then saves it under nameDebugFile.
            AttributeSetDefinition paSet = new AttributeSetDefinition(AttributeSetDefinition.DEFAULT_ATTRIBUTESET_ID, "Attributes");
            ModelDefinition defV = ModelDefinition.create(1L, "Model", CoordinateModel.CM_3D, 1, 0, new AttributeSetDefinition[]{paSet});
            Model[] modelsV = new Model[]{Model.create(defV)};

            MemoryDataSet ds = new MemoryDataSet(new DataSetDescription(nameDebugFile),
                    DataSetPermissions.FULL_EDITING, modelsV, null);
            ds.saveFile(nameDebugFile, false, false);

        }

    }


    /**
     * The threshold is the largest distance of any reference point from plane1. A second-profile
     * point is dropped when it lies farther from plane2 than that. Example: reference distances
     * 0.1, 0.4 and 0.2 give a threshold of 0.4, so a point at 0.3 is kept and one at 0.5 is
     * removed. With an empty points1 the threshold stays 0, and every point off plane2 is removed.
     */
    private static void removeDistantPoints(OPlane3D plane1, List<OPoint3D> points1, OPlane3D plane2,
                                            List<OPoint3D> points2) {
        double minDist = 0;
        for (OPoint3D point1 : points1) {

            if (plane1.getDistance(point1) > minDist) {
                minDist = plane1.getDistance(point1);
            }
        }

        // Points are collected first and removed afterwards, because removing from points2 while
        // iterating it with a for-each loop would throw ConcurrentModificationException.
        List<OPoint3D> removeP2 = new ArrayList<>();
        for (OPoint3D point2 : points2) {

            if (plane2.getDistance(point2) > minDist) {
                removeP2.add(point2);

            }
        }
        // removeAll matches by equals and changes the caller's list in place.
        points2.removeAll(removeP2);
    }

    /**
     * Compute the projection of coordinates on the specified plane
     */
    protected static List<Coord2dDouble> projectPointsTo(List<OPoint3D> coords, OPlane3D plane) {
        // Output order follows the input order, one entry per input point, so an empty input gives
        // an empty list.
        List<Coord2dDouble> outList = new ArrayList<Coord2dDouble>();
        // One scratch point is reused for every projection. This is enough because X and Y are
        // copied into a fresh Coord2dDouble each time, and the Z of the result is discarded.
        OPoint3D outCoord = OPoint3D.create();
        for (OPoint3D inCoord : coords) {
            plane.getProjectionTo(inCoord, outCoord);
            outList.add(new Coord2dDouble(outCoord.getX(), outCoord.getY()));
        }
        return outList;
    }

    /**
     * Turns an absolute length into plane units by dividing by the distance from point0 to point1.
     * Example: an axis length of 4 and an absolute width of 2 give 0.5. A zero axis length yields
     * Infinity or NaN, since this is double division.
     */
    protected static double convert2PlaneWidth(OPlane3D plane, double absWidth) {
        return absWidth * 1 / CoordinateUtils.distance3D(plane.getPoint0().getCoordinate(),
                plane.getPoint1().getCoordinate());
    }

    /**
     * Same as the width conversion, but it measures along the point0 to point2 axis.
     */
    protected static double convert2PlaneHeight(OPlane3D plane, double absHeight) {
        return absHeight * 1 / CoordinateUtils.distance3D(plane.getPoint0().getCoordinate(),
                plane.getPoint2().getCoordinate());
    }

    /**
     * Inverse of convert2PlaneWidth: it multiplies by the point0 to point1 distance, so 0.5 on a
     * 4-long axis gives 2.
     */
    protected static double convert2AbsoluteWidth(OPlane3D plane, double planeWidth) {
        return planeWidth * CoordinateUtils.distance3D(plane.getPoint0().getCoordinate(),
                plane.getPoint1().getCoordinate());
    }

    /**
     * Inverse of convert2PlaneHeight, using the point0 to point2 distance.
     */
    protected static double convert2AbsoluteHeight(OPlane3D plane, double planeHeight) {
        return planeHeight * CoordinateUtils.distance3D(plane.getPoint0().getCoordinate(),
                plane.getPoint2().getCoordinate());
    }

    /**
     * Returns the stored offset as it is, not a copy, so callers share the same Point2D object.
     */
    protected Point2D getMovement() {
        return movement;
    }

    @Override
    public boolean canDetectFeatures(String featureType, String sourceType) {
        // Both arguments must be non-null, since equals is called on them. Only the window feature
        // type paired with the source "ProfileMovement" is accepted.
        if (featureType.equals(DetectorManager.FEATURETYPE_FEATURE_WINDOW)
                && sourceType.equals("ProfileMovement")) {
            return true;
        }
        return false;
    }


    @Override
    public ArrayList<DetectedFeature> detectFeatures(String featureType,
                                                     String sourceType, ArrayList<I_DataSet> sources,
                                                     Object userResponse, String sourceAuthority,
                                                     Map<String, Object> angleProperties,
                                                     Map<String, Object> spatialProperties,
                                                     ProgressMonitor progress) throws Exception {

        // Returns null for every input, so callers must not iterate the result.
        return null;
    }


    @Override
    public ArrayList<DetectedFeature> detectFeatures(String featureType, I_DataSet sourceSet,
                                                     Object userResponse, String sourceAuthority,
                                                     Map<String, Object> angleProperties,
                                                     Map<String, Object> spatialProperties,
                                                     ProgressMonitor progress) throws Exception {

        return null;
    }

    /**
     * properties, preferences and progress are ignored, and the caller's points2 list is not
     * filtered on this path.
     */
    @Override
    public java.awt.geom.Point2D detectMovement(OPlane3D plane1, ArrayList<OPoint3D> points1,
                                                Rectangle2D window1, OPlane3D plane2, ArrayList<OPoint3D> points2,
                                                Rectangle2D window2, Map<String, Object> properties,
                                                Map<String, Object> preferences, ProgressMonitor progress) {


        //Detect movement without writing a debug file
        MovementDetector m = null;
        try {
            // Passing null as the debug name makes the constructor skip writing any file.
            m = new MovementDetector(plane1, points1, window1, plane2, points2, window2, null);
        } catch (Exception e) {
            // The failure is printed and swallowed, m stays null, and the method returns null
            // instead of throwing.
            e.printStackTrace();
        }
        if (m != null) {
            return m.getMovement();
        }

        return null;
    }


    /**
     * Utility for test
     */
    public static void main(String[] args) throws Exception {


        try {
            // Start.init must run before anything else, because the setting loading and the
            // constructor below use the framework it prepares.
            Arguments arguments = new Arguments(args);
            Start.init(arguments);
            // Keys missing from this map come back as null from get, so the constructor then
            // receives null arguments and its exception is reported below.
            TreeMap<String, Object> properties = getSettings(arguments);

            System.out.println(" cheguei aqui");
            // The casts are unchecked, and the TARGET argument becomes the debug file name, so a
            // value there makes the constructor save the data set.
            MovementDetector md = new MovementDetector((OPlane3D) properties.get("PLANE1"),
                    (ArrayList<OPoint3D>) properties.get("POINTS1"), (Rectangle2D) properties.get("WINDOW1"),
                    (OPlane3D) properties.get("PLANE2"), (ArrayList<OPoint3D>) properties.get("POINTS2"),
                    (Rectangle2D) properties.get("WINDOW2"), arguments.getValue("TARGET"));

            // Exit code 0 marks success and 1 marks any exception caught below.
            Start.exit(0);


        } catch (Exception e) {
            Message.printError(MODULE, e, "Error while detecting traffic signs");
            Start.exit(1);
        }


    }


    /**
     * Fills the keys POINTS1, PLANE1, WINDOW1, POINTS2, PLANE2 and WINDOW2. Each half runs in its
     * own try block, so a failure only prints a message and leaves the keys that were not yet
     * stored missing. The second half reads WINDOW1 and PLANE1, so it cannot finish its window
     * step if the first half failed.
     */
    public static TreeMap<String, Object> getSettings(Arguments arguments) {

        TreeMap<String, Object> properties = new TreeMap<>();

        try {
            //POINTS1 AND PLANE1
            List<SpatialInformationObject> soList1 = MemoryDataSet.loadFile(arguments.getValue("POINTS1")).getModels()[0].listObjects();
            List<Coordinate> coords1 = new ArrayList<>();
            // for each SIO object, we add all the associated coordinates and we add them in a crdList array
            for (SpatialInformationObject so : soList1) {
                coords1.addAll(Arrays.asList(so.getSpatialObject().listCoordinates()));
            }

            // We pick up each Coordinate from crdList and we convert it into point3D to add it in Points
            // This will list Z values as well.
            ArrayList<OPoint3D> points1 = new ArrayList<OPoint3D>();
            for (Coordinate coord : coords1) {
                points1.add(OPoint3D.fromCoordinate(coord, false));

            }

            properties.put("POINTS1", points1);


            // *** Compute the vertical profile from a set of points and the profile origin coordinates.

            // Ends line represents the 2DPoints of horizontal length of the ReferenceShape beneath
            List<Point2D> endsLine1 = Points2D.getEndsLine(toCloudPoints(coords1.toArray(new Coordinate[coords1.size()])));
            // Transforms endsLine points into 3DCoords in order to create the 3DPlane
            Coord3dDouble[] coordsPlane1 = Points3D.convertToCoordinates(endsLine1.toArray(new Point2D[0]));
            // The bounding box supplies the Z range that gives the plane its height.
            SpatialBounds sb = SpatialBounds.fromCoordinateList(coords1.toArray(new Coordinate[coords1.size()]));

            // We store every point in the Points2 array of OPoint3D
            // OPoint3D(xPoints, ypoints, Z value should be the min/maxZ value )



            OPoint3D[] points2User = new OPoint3D[3];
            // Two corners sit at minimum Z on each line end, and the third sits above the first
            // end at maximum Z. This makes the plane vertical through the line, with point1 along
            // the line and point2 upward.
            points2User[0] = new OPoint3D(coordsPlane1[0].getX(), coordsPlane1[0].getY(), sb.getMinZ(), false);
            points2User[1] = new OPoint3D(coordsPlane1[1].getX(), coordsPlane1[1].getY(), sb.getMinZ(), false);
            points2User[2] = new OPoint3D(coordsPlane1[0].getX(), coordsPlane1[0].getY(), sb.getMaxZ(), false);



            properties.put("PLANE1", new OPlane3D(points2User[0], points2User[1], points2User[2]));

            double width1 = 1;
            double height1 = 2;
            // The window starts at x 0 and is 1 wide, and it spans y from -1 to 1, so it is
            // centred vertically on the plane origin.
            Rectangle2D window1 = new Rectangle2D.Double(0, -height1 / 2, width1, height1);
            properties.put("WINDOW1", window1);
            System.out.println(" POINTS1 SUCCESS");
            System.out.println(" PLANE1 SUCCESS");

        } catch (Exception e) {
            // A failure leaves POINTS1, PLANE1 and WINDOW1 absent if it happens before they are
            // stored.
            System.out.println(" POINTS1 INSUCCESS");
            System.out.println(" PLANE1 INSUCCESS");

        }

        try {
            //POINTS2 AND PLANE2
            List<SpatialInformationObject> soList2 = MemoryDataSet.loadFile(arguments.getValue("POINTS2")).getModels()[0].listObjects();
            List<Coordinate> coords2 = new ArrayList<>();
            // for each SIO object, we add all the associated coordinates and we add them in a crdList array
            for (SpatialInformationObject so : soList2) {
                coords2.addAll(Arrays.asList(so.getSpatialObject().listCoordinates()));
            }

            // We pick up each Coordinate from crdList and we convert it into point3D to add it in Points
            // This will list Z values as well.
            ArrayList<OPoint3D> points2 = new ArrayList<OPoint3D>();
            for (Coordinate coord : coords2) {
                points2.add(OPoint3D.fromCoordinate(coord, false));

            }
            properties.put("POINTS2", points2);

            List<Point2D> endsLine2 = Points2D.getEndsLine(toCloudPoints(coords2.toArray(new Coordinate[coords2.size()])));
            // Transforms endsLine points into 3DCoords in order to create the 3DPlane
            Coord3dDouble[] coordsPlane2 = Points3D.convertToCoordinates(endsLine2.toArray(new Point2D[0]));

            SpatialBounds sb = SpatialBounds.fromCoordinateList(coords2.toArray(new Coordinate[coords2.size()]));

            // We store every point in the Points2 array of OPoint3D
            // OPoint3D(xPoints, ypoints, Z value should be the min/mxZ value )

            OPoint3D[] points2User = new OPoint3D[3];
            points2User[0] = new OPoint3D(coordsPlane2[0].getX(), coordsPlane2[0].getY(), sb.getMinZ(), false);
            points2User[1] = new OPoint3D(coordsPlane2[1].getX(), coordsPlane2[1].getY(), sb.getMinZ(), false);
            points2User[2] = new OPoint3D(coordsPlane2[0].getX(), coordsPlane2[0].getY(), sb.getMaxZ(), false);



            OPlane3D PLANE2 = new OPlane3D(points2User[0], points2User[1], points2User[2]);
            // POINTS2 and PLANE2 are stored before the window step, so they stay in the map even
            // if that later step throws.
            properties.put("PLANE2", PLANE2);
            System.out.println(" POINTS2 SUCCESS");
            System.out.println(" PLANE2 SUCCESS");

            Rectangle2D window2Predicted;

            // previous
            Rectangle2D srWindow = (Rectangle2D) properties.get("WINDOW1");
            OPlane3D srPlane = (OPlane3D) properties.get("PLANE1");
            OPlane3D plane = (OPlane3D) properties.get("PLANE2");
            double movedWidth, movedHeight;//desired size in plane
            double movedWidthAbs, movedHeightAbs;//desired size in 3Dspace
            OPoint3D moved3DPositionOrigin;//3D desired position origin
            OPoint3D moved2DPositionOrigin;//2D desired position origin

            // compute desired size in absolute unit
            movedWidthAbs = convert2AbsoluteWidth(srPlane, srWindow.getWidth());
            movedHeightAbs = convert2AbsoluteHeight(srPlane, srWindow.getHeight());

            // compute desired 3d position
            OPoint3D result = OPoint3D.create();

            // The window origin in plane1 units becomes a 3D point, with 0 as the third argument.
            srPlane.getPlanePointTo(srWindow.getX(), srWindow.getY(), 0, result);
            moved3DPositionOrigin = result;

            // compute desired 2d position
            result = OPoint3D.create();
            // Projecting that 3D point on plane2 gives the predicted origin, and only its X and Y
            // are used below.
            plane.getProjectionTo(moved3DPositionOrigin, result);
            moved2DPositionOrigin = result;

            // compute desired size in 2d unit
            movedWidth = convert2PlaneWidth(plane, movedWidthAbs);
            movedHeight = convert2PlaneHeight(plane, movedHeightAbs);

            window2Predicted = new Rectangle2D.Double(moved2DPositionOrigin.getX(), moved2DPositionOrigin.getY(),
                    movedWidth, movedHeight);


            // shift the predicted window
            window2Predicted = Grid.move(window2Predicted, new Point2D.Double(0.05, 0.05));

            properties.put("WINDOW2", window2Predicted);

        } catch (Exception e) {
            System.out.println(" POINTS2 INSUCCESS");
            System.out.println(" PLANE2 INSUCCESS");

        }


        System.out.println(" r e t u r n objects");
        return properties;
    }


    /**
     * Copies X, Y and Z of each coordinate into a new CloudPoint, keeping the input order, for use
     * by Points2D.getEndsLine.
     */
    private static List<CloudPoint> toCloudPoints(Coordinate[] coordinates) {
        List<CloudPoint> cd = new ArrayList<>();
        for (Coordinate c : coordinates) {
            CloudPoint cp = new CloudPoint();
            cp.setX(c.getX());
            cp.setY(c.getY());
            cp.setZ(c.getZ());
            cd.add(cp);
        }
        return cd;
    }


    @Override
    public String getIntermediateResults(ArrayList<DetectedFeature> features,
                                         ArrayList<SpatialInformationObject> objects, ArrayList<SpatialPoint> points,
                                         ArrayList<SpatialLine> lines, ArrayList<SpatialArea> areas) {

        // Returns null for every input.
        return null;
    }

    @Override
    public DetectionPropertyDefinition[] getDetectionPropertyListPreferencePanel() {
        // Returns an empty array rather than null, so callers can loop over it directly.
        return new DetectionPropertyDefinition[0];
    }

    @Override
    public DetectionPropertyDefinition[] getDetectionPropertyList() {
        return new DetectionPropertyDefinition[0];
    }

    @Override
    public boolean displayProgressbar() {

        return false;
    }

    @Override
    public AttributeDefinition[] getAttributeDefinitionList(int spatialType) {

        // Returns null for every spatial type.
        return null;
    }

    @Override
    public String getName() {

        // Looks up the localized name by key and falls back to the given English text when the key
        // is absent.
        return Settings.getLanguage("feature_detection.movement.name", "Movement Detection");
    }


    @Override
    public String getFeatureName() {

        return Settings.getLanguage("feature_detection.movement.feature_name", "Movement");
    }

    @Override
    public String getFeaturesName() {

        return Settings.getLanguage("feature_detection.movement.features_name", "Movements");
    }

    @Override
    public ArrayList<AttachmentObject> getAttachments(File file) {

        return null;
    }

    @Override
    public String getFeatureType() {

        // Matches the feature type accepted by canDetectFeatures.
        return DetectorManager.FEATURETYPE_FEATURE_WINDOW;
    }

    @Override
    public boolean detectObjects(String featureType, String sourceType,
                                 ArrayList<I_DataSet> sources, Map<String, Object> properties,
                                 Map<String, Object> preferences, ProgressMonitor progress)
            throws Exception {

        // Returns false for every input and does no detection.
        return false;
    }

    @Override
    public boolean createSelectionFile(I_DataSet dataSet, File file, SpatialBox spatialBox,
                                       ViewDefinition viewDefinition, Map<String, Object> variables, ProgressMonitor progress)
            throws Exception {

        // Returns false without writing to the file.
        return false;
    }

    @Override
    public boolean clearGround(File pointCloudLas, File currentObjects, ViewDefinition viewDefinition,
                               Map<String, Object> variables, ProgressMonitor progress) throws Exception {

        // Returns false and leaves both files untouched.
        return false;
    }

}
