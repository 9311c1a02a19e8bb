package com.torvibex.app.ext.clash_detection2.control;

import com.torvibex.app.ext.clash_detection2.datatype.ClashDetectionDataType;
import com.torvibex.app.ext.clash_detection2.slice.SliceViewer;
import com.torvibex.detection.model.PropertiesUtils;
import com.torvibex.detection.util.clash.ClashLine;
import com.torvibex.detection.util.clash.ClashUtils;
import com.torvibex.detection.util.parameters.ParametersUtils;
import com.torvibex.detection.util.shape.ShapeParameters;
import com.torvibex.orbit.core.coordinate.Coordinate;
import com.torvibex.orbit.core.coordinate.CoordinateModel;
import com.torvibex.orbit.core.coordinate.system.CRS;
import com.torvibex.orbit.core.coordinate.system.CRSFactory;
import com.torvibex.orbit.core.coordinate.system.projection.LocalGeoGraphicPlane;
import com.torvibex.orbit.core.geom.OLine3D;
import com.torvibex.orbit.core.geom.OPoint3D;
import com.torvibex.orbit.core.geom.ReferenceFrame;
import com.torvibex.orbit.core.object.spatial.CRSSpatialObject;
import com.torvibex.orbit.core.object.spatial.SpatialArea;
import com.torvibex.orbit.core.object.spatial.SpatialLine;
import com.torvibex.orbit.core.object.spatial.SpatialPoint;
import com.torvibex.orbit.core.spath.SPath;
import com.torvibex.orbit.tool.spatial.parallel.Parallel;
import com.torvibex.orbitx.interactive.path3D.ControlManager;
import com.torvibex.orbitx.interactive.path3D.draw.OverlayDrawObject;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.resource.Resources;

import java.awt.Color;
import java.awt.Image;
import java.io.File;
import java.util.ArrayList;
import java.util.TreeMap;

/**
 * The ShapeManager class manages the shapes and the reference frame.
 */

public final class ShapeManager {

    /** Unique class name for proper use of messages */
    private static final String clazz = "ShapeManager";

    /** Color of the hit shapes (red). */
    public static final Color CLASH_COLOR_HIT = Color.RED;

    /** Color of the near-hit shapes (dark orange). */
    public static final Color CLASH_COLOR_NEAR_HIT = Color.ORANGE.darker();

    /** Color of the watch list shapes (yellow). */
    public static final Color CLASH_COLOR_WATCH_LIST = Color.YELLOW;

    /** Current clash detection data type. */
    private ClashDetectionDataType dataType;

    /** User-selected shape. */
    private SPath selectedShape;

    /** Hit shape. */
    private SPath hitShape;

    /** Near-hit shape. */
    private SPath nearHitShape;

    /** Watch list shape. */
    private SPath watchListShape;

    /** Metric coordinate reference system of the clash detection process. */
    private String metricCRS;

    /** Current reference frame. */
    private ReferenceFrame referenceFrame;

    /** Clash line where is the origin point of the current reference frame. */
    private ClashLine currentLine;

    /** Offset position along the centerline. */
    private double pathPosition;

    /** Pending offset position along the centerline. */
    private Double pendingPosition;

    /** Difference point between current and previous reference frames. */
    private OPoint3D differencePoint;

    /** Origin point of the current reference frame. */
    private OPoint3D metricPoint;

    /** Roll angle of the current reference frame. */
    private Double currentRoll;

    /** List of the clash lines split into segments in metric units. */
    private ArrayList<ClashLine> metricLines;

    /** Indicates if the bottom side of the Z coordinates has to be cut. */
    private boolean cutBottom;

    /** Image for the reference frame to display on the screen. */
    private Image overlayImage;


    /**
     * Creates a ShapeManager object.
     * @param dataType Current clash detection data type.
     */

    public ShapeManager(ClashDetectionDataType dataType) {
        this.dataType = dataType;

        this.metricLines = new ArrayList<ClashLine>();
        this.cutBottom = false;

        this.overlayImage = Resources.getImage("vertex_handler_green.png");
    }

    /**
     * Gets the overlay image of the reference frame.
     * @return Overlay image of the reference frame.
     */

    public Image getImageOverlay() {
        return this.overlayImage;
    }

    /**
     * Close all shapes and attributes.
     * Remove the metric coordinate reference system from the list of local coordinate reference systems.
     */

    public void close() {
        this.selectedShape = null;

        this.hitShape = null;
        this.nearHitShape = null;
        this.watchListShape = null;

        // The local CRS is dropped while its name is still known. Afterwards the name is cleared.
        if (this.metricCRS != null) LocalGeoGraphicPlane.dropLocalCRS(CRSFactory.findCRS(this.metricCRS), true);

        this.metricCRS = null;

        this.referenceFrame = null;

        this.currentLine = null;

        this.pathPosition = 0;

        this.pendingPosition = null;

        this.differencePoint = null;

        this.metricPoint = null;

        this.currentRoll = null;

        this.metricLines.clear();

        this.cutBottom = false;
    }

    /**
     * Returns true if there are some visible shapes.
     * @return True if there are some visible shapes.
     */

    public boolean hasVisibleShapes() {
        if (this.hitShape != null) return true;
        if (this.nearHitShape != null) return true;
        if (this.watchListShape != null) return true;
        return false;
    }

    /**
     * Set the result shapes of the overlay.
     * @param shapeFile User-selected shape file.
     */

    public void setSelectedShapes(File shapeFile) {
        try {
            // Earlier results are cleared first, so an early return or an exception leaves no
            // result shapes visible.
            this.hitShape = null;
            this.nearHitShape = null;
            this.watchListShape = null;

            SPath selectedPath;
            if ((selectedPath = ShapeParameters.getShapePathAndCheckPosition(shapeFile)) == null) return;

            TreeMap parameters = PropertiesUtils.getSavedParameters(this.dataType.getParametersFile().getPath());

            boolean hasHitShape = ParametersUtils.allHits(parameters);
            boolean hasNearHitShape = ParametersUtils.nearHitsInclude(parameters);
            boolean hasWatchListShape = ParametersUtils.watchListInclude(parameters);

            double nearHitsMargin = ParametersUtils.getNearHitsMargin(parameters);
            double watchListMargin = ParametersUtils.getWatchListMargin(parameters);

            // When both outlines are requested, the near-hit margin must be strictly smaller than
            // the watch-list margin. Otherwise no shape is built and cutBottom keeps its previous
            // value.
            if (hasNearHitShape && hasWatchListShape && nearHitsMargin >= watchListMargin) {
                Message.printError(clazz, "Near-hits-margin must be less than watch-list-margin : "+nearHitsMargin+" <--> "+watchListMargin);
                return;
            }

            if (hasHitShape) {
                this.hitShape = selectedPath.copy(true);
            }

            if (hasNearHitShape) {
                this.nearHitShape = Parallel.create(selectedPath, true, nearHitsMargin, 2);
            }

            if (hasWatchListShape) {
                this.watchListShape = Parallel.create(selectedPath, true, watchListMargin, 2);
            }

            this.cutBottom = ParametersUtils.cutBottom(parameters);
        }
        catch (Exception e) {
            Message.printError(clazz, e, "Error while set selected shapes");
        }
    }

    /**
     * Set the cut bottom parameter.
     */

    public void setParameterCutBottom() {
        try {
            TreeMap parameters = PropertiesUtils.getSavedParameters(this.dataType.getParametersFile().getPath());
            this.cutBottom = ParametersUtils.cutBottom(parameters);
        }
        catch (Exception e) {
            Message.printError(clazz, e, "Error while set parameter 'cut bottom'");
        }
    }

    /**
     * Refresh the user-selected shape.
     * @param shapeFile User-selected shape file.
     */

    public void refreshSelectedShape(File shapeFile) {
        try {
            this.selectedShape = null;

            SPath selectedPath;
            if ((selectedPath = ShapeParameters.getShapePathAndCheckPosition(shapeFile)) == null) return;

            this.selectedShape = selectedPath.copy(true);
        }
        catch (Exception e) {
            Message.printError(clazz, e, "Error while set selected shape");
        }
    }

    /**
     * Clear the user-selected shape.
     */

    public void clearSelectedShape() {
        this.selectedShape = null;
    }

    /**
     * Gets the user-selected shape.
     * @return User-selected shape.
     */

    public SPath getSelectedShape() {
        return this.selectedShape;
    }

    /**
     * Creates a metric clash line; the roll of the second half of the saved line is taken from its end.
     */

    private static ClashLine createClashLine(ClashLine saveClashLine, OLine3D metricLine, String metricCRS, double length, double currentPosition) {
        // Lines without a roll produce segments without a roll as well.
        if (saveClashLine.hasRoll()) {
            double currentRoll = saveClashLine.getRoll1();
            if (currentPosition >= length) {
                currentRoll = saveClashLine.getRoll2();
            }
            return new ClashLine(metricLine, metricCRS, currentRoll);
        }

        return new ClashLine(metricLine, metricCRS);
    }

    /**
     * Create the list of clash lines in metric units.
     */

    public void createMetricLineList() {
        this.metricLines.clear();

        SpatialLine centerline = this.dataType.getTrajectLine();
        String centerlineCRS = this.dataType.getTrajectCRS();
        if (centerline == null || centerlineCRS == null) return;

        File clashLinesFile;
        if ((clashLinesFile = this.dataType.getTrajectFile()) == null) return;

        // Drops the local CRS of any previous call before a new one is created around the
        // centerline's bounding-box center, so repeated calls do not keep old registrations. If no
        // clash lines are read, the new CRS stays set and the list stays empty.
        if (this.metricCRS != null) {
            LocalGeoGraphicPlane.dropLocalCRS(CRSFactory.findCRS(this.metricCRS), true);
        }

        OPoint3D center = centerline.getBounds().getCenterPoint3D();

        this.metricCRS = LocalGeoGraphicPlane.createMetricCRS(centerlineCRS, center);

        ArrayList<ClashLine> metricLines;
        // This local list holds the saved lines. The field this.metricLines receives their 1 m
        // segments.
        if ((metricLines = ClashUtils.getClashLines(clashLinesFile.getPath(), this.metricCRS)) == null) return;

        // Split each saved clash line into segments of one meter
        for (int i=0; i<metricLines.size(); i++) {
            ClashLine saveClashLine = metricLines.get(i);
            OLine3D metricLine = saveClashLine.getLine();

            OPoint3D startPoint,endPoint;

            startPoint = metricLine.getPoint0();

            OPoint3D currentPoint;

            double offsetLine = 1;

            double length = metricLine.getLength();

            // Half of the saved line's length. Segments whose end offset reaches it take the saved
            // line's second roll. For a 3.5 m line, half is 1.75, so the segment ending at 1 m
            // keeps roll1 and the segments ending at 2 m, 3 m and 3.5 m take roll2.
            double potentialLength = length/2;

            // Adds one 1 m segment per whole meter strictly inside the line. A 3 m line gives
            // segments 0-1 and 1-2 here, and the tail 2-3 is added below.
            while (length > offsetLine) {
                currentPoint = metricLine.getPointAtDistance(offsetLine);

                OLine3D clashLine = OLine3D.fromPoints(startPoint, currentPoint);

                this.metricLines.add(createClashLine(saveClashLine,clashLine, this.metricCRS, potentialLength, offsetLine));

                offsetLine = offsetLine +1;

                startPoint = currentPoint.copy(true);
            }

            // Fails only when the saved line has zero length, because then the loop never ran and
            // startPoint is still getPoint1().
            if (!startPoint.isEqual(metricLine.getPoint1())) {
                endPoint = metricLine.getPoint1();

                OLine3D clashLine = OLine3D.fromPoints(startPoint, endPoint);

                // A remainder of one millimeter or less is dropped instead of adding a near-zero
                // segment. The previous segment then ends at the last whole meter instead of at
                // getPoint1().
                if (clashLine.getLength() > 0.001) {
                    // offsetLine has already moved past the last whole meter, so it is at least
                    // the full length and always at least half of it. The tail segment therefore
                    // always takes the second roll, even when the line is one meter or shorter and
                    // the loop never ran.
                    this.metricLines.add(createClashLine(saveClashLine,clashLine, this.metricCRS, potentialLength, offsetLine));
                }
            }
        }

        Message.print(clazz, metricLines.size()+" saved clash lines converted to "+this.metricLines.size()+" clash lines.");
    }

    /**
     * Return the number of clash lines in metric units.
     * @return Number of clash lines in metric units.
     */

    public int getNumberOfMetricLines() {
        return this.metricLines.size();
    }

    public ArrayList<ClashLine> getClashLines(){
        // Returns the internal list itself. createMetricLineList() and close() clear and refill it
        // in place.
        return this.metricLines;
    }

    /**
     * Creates a reference frame at the given point, oriented along the clash line.
     */

    private static ReferenceFrame createReferenceFrame(ClashLine clashLine, OPoint3D point, Double roll) {
        OLine3D line = clashLine.getLine();

        // Pan and tilt follow the line direction, so the frame's orientation depends only on the
        // line, not on the point.
        double pan  = ReferenceFrame.getPanAngle(line.getDirection());
        double tilt = ReferenceFrame.getTiltAngle(line.getDirection());

        // Lines without a roll get a roll of 0.
        if (roll == null) roll = 0.;

        return new ReferenceFrame(point, pan, tilt, roll);
    }

    /**
     * Gets the metric coordinate reference system of the clash detection process.
     * @return Metric coordinate reference system of the clash detection process.
     */

    public String getMetricCRS() {
        return this.metricCRS;
    }

    /**
     * Gets the current reference frame.
     * @return Current reference frame.
     */

    public ReferenceFrame getReferenceFrame() {
        return this.referenceFrame;
    }

    /**
     * Gets the clash line in metric units where is the origin point of the current reference frame.
     * @return Clash line in metric units where is the origin point of the current reference frame.
     */

    public OLine3D getMetricLine() {
        if (this.currentLine == null) return null;

        return this.currentLine.getLine();
    }

    /**
     * Gets the direction of the metric line reprojected to the target CRS.
     * This direction is parallel to the normal to the slice.
     * @param targetCRS Target coordinate reference system.
     * @return Normal to the slice in the target coordinate reference system.
     */

    public OPoint3D getSliceNormalDirection(String targetCRS) {
        if (targetCRS == null) return null;

        OLine3D metricLine;
        if ((metricLine = getMetricLine()) == null) return null;

        Coordinate p1 = ControlManager.transformCoordinateTo(metricLine.getPoint0().getCoordinate(), this.metricCRS, targetCRS);
        Coordinate p2 = ControlManager.transformCoordinateTo(metricLine.getPoint1().getCoordinate(), this.metricCRS, targetCRS);

        // Both endpoints are reprojected and the line is built from end to start. The returned
        // direction therefore points against the metric line's direction.
        OLine3D line = OLine3D.fromCoordinates(p2, p1);

        return line.getDirection();
    }

    /**
     * Gets the origin point of the current reference frame reprojected to the target CRS.
     * @param targetCRS Target coordinate reference system.
     * @return Origin point in the target coordinate reference system.
     */

    public OPoint3D getCenterPoint(String targetCRS) {
        if (targetCRS == null) return null;

        OPoint3D metricPoint;
        if ((metricPoint = getMetricPoint()) == null) return null;

        return SliceViewer.transformPointToTargetCRS(metricPoint, this.metricCRS, targetCRS);
    }

    /**
     * Gets an approximate center point of the slice reprojected to the target CRS.
     * The center point has an altitude included inside the shape that will be analyzed.
     * @param targetCRS Target coordinate reference system.
     * @return Approximate center point of the slice in the target coordinate reference system.
     */

    public OPoint3D getCenterPointInsideTheShape(String targetCRS) {
        if (targetCRS == null) return null;

        OPoint3D metricPoint;
        if ((metricPoint = getMetricPoint()) == null) return null;

        SPath pathToAnalyse = null;
        // Prefers the watch-list outline, then near-hit, then hit. This is the reverse of the
        // order getOverlayShapes uses to pick the shape that sets the cut elevation.
        if (this.watchListShape != null) {
            pathToAnalyse = this.watchListShape;
        }
        else if (this.nearHitShape != null) {
            pathToAnalyse = this.nearHitShape;
        }
        else if (this.hitShape != null) {
            pathToAnalyse = this.hitShape;
        }

        double[] zValues = SliceViewer.getZValues(this, pathToAnalyse, metricPoint.getZ());
        if (zValues == null) {
            return SliceViewer.transformPointToTargetCRS(metricPoint, this.metricCRS, targetCRS);
        }

        double altitude = zValues[1]+zValues[0]/2.;
        OPoint3D altitudePoint = new OPoint3D(metricPoint.getX(), metricPoint.getY(), altitude, false);

        return SliceViewer.transformPointToTargetCRS(altitudePoint, this.metricCRS, targetCRS);
    }

    /**
     * Gets the difference point reprojected to the target CRS.
     * @param targetCRS Target coordinates reference system.
     * @return Difference point in the target coordinate reference system.
     */

    public OPoint3D getDifferencePoint(String targetCRS) {
        if (this.differencePoint == null || targetCRS == null) return null;

        // For any metric target CRS, the difference in this manager's metric CRS is returned
        // untransformed.
        if (CRS.isMetricCRS(targetCRS)) return this.differencePoint;

        return SliceViewer.transformPointToTargetCRS(this.differencePoint, this.metricCRS, targetCRS);
    }

    /**
     * Gets the origin point of the current reference frame.
     * @return Origin point of the current reference frame.
     */

    public OPoint3D getMetricPoint() {
        return this.metricPoint;
    }

    /**
     * Returns true if a reference frame already exists, otherwise return false.
     * @return True if a reference frame already exists, otherwise return false.
     */

    public boolean hasReferenceFrame() {
        if (this.referenceFrame != null) return true;

        return false;
    }

    /**
     * Create a new reference frame.
     * Origin point corresponds to the beginning of the centerline at the selected index.
     * @param index Index of the beginning of the selected centerline.
     */

    public void createReferenceFrameWithIndex(int index) {
        Message.print(clazz, "Create new reference frame with index = "+index);

        // All state is reset before the index is validated. An invalid index therefore leaves no
        // frame and no origin, and the next successful call computes no difference point.
        this.referenceFrame = null;

        this.currentLine = null;

        this.pathPosition = 0;

        this.pendingPosition = null;

        this.differencePoint = null;

        OPoint3D oldMetricPoint = null;
        if (this.metricPoint != null) {
            oldMetricPoint = this.metricPoint.copy(true);
        }

        this.metricPoint = null;

        this.currentRoll = null;

        int numberOfLines;
        if ((numberOfLines = this.metricLines.size()) == 0) return;

        // Valid indexes are 0 to numberOfLines inclusive. numberOfLines itself means the end point
        // of the last line.
        if (numberOfLines < index) return;

        if (index < 0) return;

        // Select the line at the index and sum the lengths of the lines before it

        if (numberOfLines != index) {
            this.currentLine = this.metricLines.get(index);
            this.metricPoint = this.currentLine.getLine().getPoint0();
            this.currentRoll = this.currentLine.getRoll1();

            double position = 0;
            for (int i=0; i<numberOfLines; i++) {
                ClashLine metricLine = this.metricLines.get(i);
                if (index == i) break;
                position += metricLine.getLengthLine();
            }
            this.pathPosition = position;
        }
        else {
            this.currentLine = this.metricLines.get(numberOfLines-1);
            this.metricPoint = this.currentLine.getLine().getPoint1();
            this.currentRoll = this.currentLine.getRoll2();

            double position = 0;
            for (int i=0; i<numberOfLines; i++) {
                ClashLine metricLine = this.metricLines.get(i);
                position += metricLine.getLengthLine();
            }
            this.pathPosition = position;
        }

        this.referenceFrame = createReferenceFrame(this.currentLine, this.metricPoint, this.currentRoll);

        if (oldMetricPoint != null) {
            // Displacement of the new origin from the previous one, in metric units.
            this.differencePoint = this.metricPoint.subtract(oldMetricPoint);
        }
    }

    /**
     * Create a new reference frame.
     * Origin point is calculated according the position along the centerline.
     * @param position Decal distance of the origin point related to the existing origin point.
     */

    public void createReferenceFrameWithPosition(double position) {
        int numberOfLines;
        if ((numberOfLines = this.metricLines.size()) == 0) {
            Message.printError(clazz, "No clash lines available!");
            return;
        }

        Message.print(clazz, "Create new reference frame with position = "+position);

        this.referenceFrame = null;

        this.currentLine = null;

        this.differencePoint = null;

        OPoint3D oldMetricPoint = null;
        if (this.metricPoint != null) {
            oldMetricPoint = this.metricPoint.copy(true);
        }

        this.metricPoint = null;

        this.currentRoll = null;

        double distance;
        // The position is relative to the committed pathPosition, not to pendingPosition. Several
        // calls before setNewPathPosition() are all measured from the same base. A total below
        // zero is clamped to the start of the first line.
        if ((distance = this.pathPosition+position) < 0) {
            this.currentLine = this.metricLines.get(0);
            this.metricPoint = this.currentLine.getLine().getPoint0();
            this.currentRoll = this.currentLine.getRoll1();
            this.pendingPosition = 0.0;
            this.dataType.setNewShapePosition(0);
        }
        else {
            int j=-1;

            double dist=0;
            for (int i=0; i<numberOfLines; i++) {
                ClashLine metricLine = this.metricLines.get(i);
                double lengthLine = metricLine.getLengthLine();
                // Half-open interval [dist, dist+length). A distance exactly on a boundary selects
                // the following line at its start point. Example with 1 m segments, pathPosition 2
                // and position 0.7: distance 2.7 selects line 2, 0.7 m along it.
                if (distance >= dist && distance < dist+lengthLine) {
                    this.currentLine = metricLine;
                    this.metricPoint = this.currentLine.getLine().getPointAtDistance(distance-dist);
                    // The roll of the line's start is used even when the origin lies partway along
                    // the line.
                    this.currentRoll = this.currentLine.getRoll1();
                    j=i;
                    break;
                }
                dist+=lengthLine;
            }

            // The distance is past the end of the last line. It is clamped to the end point, and
            // the shape position is set to numberOfLines, the same "after the last line" index
            // that createReferenceFrameWithIndex accepts.
            if (this.currentLine == null) {
                this.currentLine = this.metricLines.get(numberOfLines-1);
                this.metricPoint = this.currentLine.getLine().getPoint1();
                this.currentRoll = this.currentLine.getRoll2();

                this.pendingPosition = dist;

                this.dataType.setNewShapePosition(numberOfLines);
            }
            else {
                // Stored only as pending. pathPosition changes only when setNewPathPosition() is
                // called.
                this.pendingPosition = distance;

                this.dataType.setNewShapePosition(j);
            }
        }

        this.referenceFrame = createReferenceFrame(this.currentLine, this.metricPoint, this.currentRoll);

        if (oldMetricPoint != null) {
            this.differencePoint = this.metricPoint.subtract(oldMetricPoint);
        }
    }

    /**
     * Update the offset position along the centerline.
     */

    public void setNewPathPosition() {
        // Does nothing unless a createReferenceFrameWithPosition call has stored a pending
        // position since the last commit.
        if (this.pendingPosition == null) return;
        this.pathPosition = this.pendingPosition;
        Message.print(clazz, "Set new path position = "+this.pathPosition);
        this.pendingPosition = null;
    }

    /**
     * Gets the world Z coordinate of the lower corner of the shape bounds placed in the reference frame.
     */

    private static double getPathElevation(ReferenceFrame referenceFrame, SPath shape) {
        double xmin = shape.getBounds2D().getMinX();
        double ymin = shape.getBounds2D().getMinY();

        // The 2D shape x maps to frame x and the shape y maps to frame z, with frame y = 0, so the
        // shape lies in the frame's x-z plane. The point is converted in place and its world Z is
        // returned.
        OPoint3D p = new OPoint3D(xmin, 0, ymin, true);

        referenceFrame.frameToWorld(p, p);

        return p.getZ();
    }

    /**
     * Gets a list of shapes overlay for slices.
     * @return List of shapes overlay for slices.
     */

    public ArrayList<OverlayDrawObject> getSliceShape() {
        if (this.metricCRS == null) {
            Message.printError(clazz, "No metric CRS!");
            return null;
        }

        if (this.referenceFrame == null) {
            Message.printError(clazz, "No reference frame!");
            return null;
        }

        ArrayList<OverlayDrawObject> shapes = new ArrayList<OverlayDrawObject>();

        // The selected shape is drawn with the hit color.
        if (this.selectedShape != null) {
            SpatialArea spatialArea = new SpatialArea(this.selectedShape);
            CRSSpatialObject crsSObject = new CRSSpatialObject(this.metricCRS, spatialArea);
            OverlayDrawObject drawObject = new OverlayDrawObject(crsSObject);
            drawObject.setReferenceFrame(this.referenceFrame);

            drawObject.setColor(CLASH_COLOR_HIT);
            shapes.add(drawObject);
        }

        return shapes;
    }

    /**
     * Gets a list of shapes overlay for the drawing area.
     * @return List of shapes overlay for the drawing area.
     */

    public ArrayList<OverlayDrawObject> getOverlayShapes() {
        if (this.metricCRS == null) {
            Message.printError(clazz, "No metric CRS!");
            return null;
        }

        if (this.referenceFrame == null) {
            Message.printError(clazz, "No reference frame!");
            return null;
        }

        SPath shapeToCut = null;
        // The first present shape among hit, near-hit and watch list supplies one elevation. All
        // three overlays get that same cut value.
        if (this.cutBottom) {
            if (this.hitShape != null) {
                shapeToCut = this.hitShape.copy(true);
            }
            else if (this.nearHitShape != null) {
                shapeToCut = this.nearHitShape.copy(true);
            }
            else if (this.watchListShape != null) {
                shapeToCut = this.watchListShape.copy(true);
            }
        }

        ArrayList<OverlayDrawObject> shapes = new ArrayList<OverlayDrawObject>();

        if (this.hitShape != null) {
            SpatialArea spatialArea = new SpatialArea(this.hitShape);
            CRSSpatialObject crsSObject = new CRSSpatialObject(this.metricCRS, spatialArea);
            OverlayDrawObject drawObject = new OverlayDrawObject(crsSObject);
            drawObject.setReferenceFrame(this.referenceFrame);

            drawObject.setColor(CLASH_COLOR_HIT);

            if (shapeToCut != null) {
                double elevation = getPathElevation(this.referenceFrame, shapeToCut);
                drawObject.setValue(elevation);
            }

            shapes.add(drawObject);
        }

        if (this.nearHitShape != null) {
            SpatialArea spatialArea = new SpatialArea(this.nearHitShape);
            CRSSpatialObject crsSObject = new CRSSpatialObject(this.metricCRS, spatialArea);
            OverlayDrawObject drawObject = new OverlayDrawObject(crsSObject);
            drawObject.setReferenceFrame(this.referenceFrame);

            drawObject.setColor(CLASH_COLOR_NEAR_HIT);

            if (shapeToCut != null) {
                double elevation = getPathElevation(this.referenceFrame, shapeToCut);
                drawObject.setValue(elevation);
            }

            shapes.add(drawObject);
        }

        if (this.watchListShape != null) {
            SpatialArea spatialArea = new SpatialArea(this.watchListShape);
            CRSSpatialObject crsSObject = new CRSSpatialObject(this.metricCRS, spatialArea);
            OverlayDrawObject drawObject = new OverlayDrawObject(crsSObject);
            drawObject.setReferenceFrame(this.referenceFrame);

            drawObject.setColor(CLASH_COLOR_WATCH_LIST);

            if (shapeToCut != null) {
                double elevation = getPathElevation(this.referenceFrame, shapeToCut);
                drawObject.setValue(elevation);
            }

            shapes.add(drawObject);
        }

        return shapes;
    }

    /**
     * Gets the reference frame origin point overlay for the drawing area.
     * @return Reference frame origin point overlay for the drawing area.
     */

    public OverlayDrawObject getOverlayPoint() {
        if (this.metricPoint == null) return null;

        SpatialPoint spatialPoint = SpatialPoint.create(CoordinateModel.CM_3D, this.metricPoint.getCoordinate());
        CRSSpatialObject crsSObject = new CRSSpatialObject(this.metricCRS, spatialPoint);
        OverlayDrawObject drawObject = new OverlayDrawObject(crsSObject);
        drawObject.setImage(this.overlayImage);

        return drawObject;
    }

}
