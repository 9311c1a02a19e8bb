/*
 * Builds a 3D center line between two input lines and hands it back as a detected feature.
 * doAction reads the source objects, an optional target CRS and a sampling step from the parameter
 * map. loadSourceLines then brings both lines into the first line's CRS. buildCenterLine samples
 * each line at the step spacing in a local plane CRS, projects every sample onto the other line
 * and keeps the midpoint. The longer midpoint list, trimmed to the ends of the shorter one, is
 * moved back to the source CRS and, if a target was given, into the target CRS.
 */
package com.torvibex.app.ext.feature_detection.center_line;

import com.torvibex.app.ext.feature_detection.math_tools.LineUtils;
import com.torvibex.detection.DetectedFeature;
import com.torvibex.detection.DetectionPropertyDefinition;
import com.torvibex.detection.creator.CreatorManager;
import com.torvibex.detection.creator.FeatureCreator;
import com.torvibex.orbit.core.coordinate.Coordinate;
import com.torvibex.orbit.core.coordinate.CoordinateModel;
import com.torvibex.orbit.core.coordinate.CoordinateUtils;
import com.torvibex.orbit.core.coordinate.system.projection.LocalGeoGraphicPlane;
import com.torvibex.orbit.core.geom.OLine3D;
import com.torvibex.orbit.core.geom.OPoint3D;
import com.torvibex.orbit.core.model.Model;
import com.torvibex.orbit.core.model.definition.AttributeSetDefinition;
import com.torvibex.orbit.core.model.definition.ModelDefinition;
import com.torvibex.orbit.core.object.SpatialInformationObject;
import com.torvibex.orbit.core.object.attribute.AttributeSet;
import com.torvibex.orbit.core.object.spatial.CRSSpatialObject;
import com.torvibex.orbit.core.object.spatial.SpatialLine;
import com.torvibex.orbit.core.spath.SPart;
import com.torvibex.orbit.core.spath.SPath;
import com.torvibex.tool.Numbers;
import com.torvibex.tool.Strings;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.progress.ProgressMonitor;
import com.torvibex.tool.setting.Settings;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class CenterLineCreator implements FeatureCreator {

    protected static String MODULE = "CenterLineCreator";
    protected static String TYPE = CreatorManager.TYPE_CENTER_LINE;
    /**
     * Set at the start of each doAction and may be null; each use checks for null before asking
     * whether to stop or cancel.
     */
    protected ProgressMonitor monitor;
    /**
     * Local plane CRS chosen from the first coordinate of the first line; sampling, projection and
     * trimming all happen in it.
     */
    protected String CREATOR_CRS;
    /**
     * CRS of the first source line, set by loadSourceLines and read afterwards by doAction to
     * choose the output CRS, so doAction must call loadSourceLines first.
     */
    protected String SOURCE_CRS;

    private CRSSpatialObject[] sourceObjects;
    private String targetCrs;
    protected double _lineStep; //step, as distance, between two successive points

    //Keys
    private static String SOURCES_KEY = "creator.center_line";
    private static String TARGET_CRS_KEY = "detector.results_target_crs";
    private static String LINE_STEP_KEY = "detector.line_dist_points";
    private static String RESPONSE_KEY = "creator.response";

    /**
     * Starts from the same defaults that each doAction restores.
     */
    public CenterLineCreator() {
        reset();
    }

    private void reset() {
        // Restoring these defaults means a key missing from a later call falls back to no target
        // CRS and a 1 m step, not to the previous call's value.
        this.targetCrs = null;
        this._lineStep = 1;
    }

    /**
     * Gets the name of this creator.
     */
    @Override
    public String getName() {
        return Settings.getLanguage("feature_detection.center_line.name", "Center Line Creator");
    }

    @Override
    public String getType() {
        return TYPE;
    }

    /**
     * Gets the properties for the sources allowed.
     */
    @Override
    public DetectionPropertyDefinition[] getDetectionPropertySourceList(String typeMethod) {
        List<DetectionPropertyDefinition> properties = new ArrayList<DetectionPropertyDefinition>();
        // Offers only the step setting, with the current _lineStep as its value in metres;
        // typeMethod is not consulted.
        properties.add(new DetectionPropertyDefinition(
                "semi_automated", "algorithm", CenterLineCreator.LINE_STEP_KEY,
                "7", this._lineStep, "m", true));
        return properties.toArray(new DetectionPropertyDefinition[properties.size()]);
    }

    /**
     * Gets the properties for the targets allowed.
     *
     * @param typeMethod used method
     */
    @Override
    public DetectionPropertyDefinition[] getDetectionPropertyTargetList(String typeMethod) {
        // No target properties are offered, and the caller receives null rather than an empty
        // array.
        return null;
    }

    /**
     * Executes the CenterLine creation.
     *
     * @param sparameters  Input parameters.
     * @param tparamers output parameters, receiving the detected feature
     * @param progressMonitor
     * @return an error message, or null on success
     */
    @Override
    public String doAction(Map<String, Object> sparameters, Map<String, Object> tparamers, ProgressMonitor progressMonitor) throws Exception {

        Message.print(MODULE, "Starting creation of center line.");
        this.reset();
        this.monitor = progressMonitor;


        try {
            // A missing key gives null here, which loadSourceLines rejects with its two-lines
            // message.
            this.sourceObjects = (CRSSpatialObject[]) sparameters.get(SOURCES_KEY);
        } catch (Exception ex) {
        }

        try {
            // A missing key makes toString throw, which leaves targetCrs null; an empty string is
            // also turned into null, so the result stays in the source CRS.
            this.targetCrs = sparameters.get(TARGET_CRS_KEY).toString();
            if (this.targetCrs.isEmpty()) this.targetCrs = null;
        } catch (Exception ex) {
        }

        try {
            // A missing key makes toString throw and the step stays at 1 from reset; a step of 0
            // makes buildCenterLine derive one from the lines.
            this._lineStep = Numbers.getDouble(sparameters.get(LINE_STEP_KEY).toString());
        } catch (Exception ex) {
        }

        //call main method
        SpatialLine centerLine = this.loadSourceLines();

        if (centerLine == null) return "Error creating center line.";

        // With no target CRS the source CRS is recorded as the target, so the feature below is
        // labelled with the CRS its coordinates are in.
        if (this.targetCrs != null && this.targetCrs != this.SOURCE_CRS) {
            centerLine = centerLine.transformCRS(this.SOURCE_CRS, this.targetCrs);
        } else {
            this.targetCrs = this.SOURCE_CRS;
        }


        //finally store results.
        AttributeSet[] attributeSets = new AttributeSet[0];
        Map<String, Object> parameters = new TreeMap<String, Object>();
        AttributeSetDefinition standardDef = new AttributeSetDefinition(
                AttributeSetDefinition.DEFAULT_ATTRIBUTESET_ID, "Attributes");

        ModelDefinition lineModelDef = ModelDefinition.create(1l, "Model", CoordinateModel.CM_3D,
                5, 1,
                new AttributeSetDefinition[]{standardDef});


        // The line is wrapped in a spatial object with id 1, no attribute sets and an empty
        // parameter map; the caller reads it from tparamers under RESPONSE_KEY.
        DetectedFeature dtFeature = new DetectedFeature(
                Model.create(lineModelDef).getDefinition(), this.targetCrs,
                new SpatialInformationObject(1l, centerLine, attributeSets),
                parameters, 100);
        tparamers.put(RESPONSE_KEY, dtFeature);

        if (this.monitor!=null) this.monitor.finishTask();
        return null;
    }

    /**
     * Loads the two source lines, creates the center
     * line using both input lines and returns it.
     */
    private SpatialLine loadSourceLines() {

        CRSSpatialObject[] bdLines = this.sourceObjects;

        SpatialLine line1 = null;
        String crs1 = null;
        SpatialLine line2 = null;
        String crs2 = null;

        try {
            // Any exception here, such as a null array, fewer than two entries or an object that
            // is not a SpatialLine, leaves the line and CRS null for the check below.
            line1 = (SpatialLine) bdLines[0].getObject();
            crs1 = bdLines[0].getCRS();
        } catch (Exception ex) {
        }
        try {
            line2 = (SpatialLine) bdLines[1].getObject();
            crs2 = bdLines[1].getCRS();
        } catch (Exception ex) {
        }

        if (line1 == null || crs1 == null || line2 == null || crs2 == null) {
            Message.print(MODULE, "Error: Expected 2 lines.");
            return null;
        }

        // The first line's CRS becomes the working CRS, and the second line is transformed into it
        // only when the CRS strings differ.
        this.SOURCE_CRS = crs1;
        if (!Strings.equals(crs1, crs2)) {
            line2 = line2.transformCRS(crs2, crs1);
        }

        SpatialLine centerLine = this.buildCenterLine(line1, line2, crs1);
        return centerLine;
    }

    /**
     * Creates a center line by keeping the midpoint between the two
     * sample lines, projecting points of each line onto the other one.
     */
    private SpatialLine buildCenterLine(SpatialLine line1, SpatialLine line2, String originalCRS) {


        // An empty line has no first coordinate to pick the local CRS from, so it is rejected
        // before any transform.
        if(line1.listCoordinates().length == 0 || line2.listCoordinates().length == 0) {
            Message.print(MODULE, "Line coordinates is empty.");
            return null;
        }

        //project to local CRS
        this.CREATOR_CRS = LocalGeoGraphicPlane.getLocalCRS(originalCRS, line1.listCoordinates()[0]);

        // Both lines move into the local plane CRS built around line1's first coordinate; the
        // result is moved back out of it at the end.
        line1 = line1.transformCRS(originalCRS, this.CREATOR_CRS);
        line2 = line2.transformCRS(originalCRS, this.CREATOR_CRS);

        Coordinate[] coords1 = line1.listCoordinates();
        Coordinate[] coords2 = line2.listCoordinates();

        //calculate this step by finding the smallest distance
        //between two consecutive points and converting it to
        //a distance appropriate for each line.
        if(this._lineStep == 0) {
            // Starting from the largest double lets any nonzero gap replace it, and zero-length
            // gaps from repeated vertices are skipped. With gaps 2, 0 and 3 on line1 and 1.5 on
            // line2 the step becomes 1.5; if every gap is zero the step stays at Double.MAX_VALUE.
            this._lineStep = Double.MAX_VALUE;
            for(int i=0; i<coords1.length-1; i++) {
                double dist = CoordinateUtils.distance3D(coords1[i], coords1[i+1]);
                if(dist!=0 && dist<this._lineStep) {
                    this._lineStep = dist;
                }
            }
            for(int i=0; i<coords2.length-1; i++) {
                double dist = CoordinateUtils.distance3D(coords2[i], coords2[i+1]);
                if (dist != 0 && dist < this._lineStep) {
                    this._lineStep = dist;
                }
            }
        }


        // distFromStart is the distance covered since the last sample, carried across segment
        // boundaries so the spacing runs on from one segment into the next; lastPercentageLine1
        // holds the parameter of the last sample on the current segment and is reused for line2.
        double distFromStart=0, lastPercentageLine1 = 0;
        //Generate points for line1-line2 and line2-line1. Then finally we'll
        //join the two lines choosing the line with the greater amount of points.
        List<Coordinate> centerToLine1End = new ArrayList<>();

        {
            OLine3D segLine1 = null;
            for (int i = 0; i < coords1.length - 1; i++) {

                if (this.monitor != null) {
                    // Stopping or cancelling returns null, which doAction reports as its error
                    // message.
                    if (this.monitor.shouldCancel() || this.monitor.shouldStop()) return null;
                }

                segLine1 = null;
                try {
                    segLine1 = OLine3D.fromCoordinates(coords1[i], coords1[i + 1]);
                } catch (Exception e) {
                }

                // A segment OLine3D cannot build is skipped before the carry step, so its length
                // is not added to distFromStart.
                if (segLine1 == null) continue;

                double step = LineUtils.convertToLineDistance(segLine1, this._lineStep);
                // The first sample sits where the carried distance reaches one full step. With a
                // step of 0.25 and a carried 0.1, disp is 0.15 and samples fall at 0.15, 0.40,
                // 0.65 and 0.90.
                double disp = step - LineUtils.convertToLineDistance(segLine1, distFromStart);

                // Zero marks that no sample has fallen on this segment yet; the carry step after
                // the loop tests for it.
                lastPercentageLine1 = 0;
                //Use new midpoint to calculate line on line2. If there's anything, add it to the center line
                for (double j = disp; j <= 1; j += step) {

                    lastPercentageLine1 = j;

                    OPoint3D ptFromLine1 = segLine1.getPoint(j);
                    // A null projection adds no midpoint, so the list can hold fewer points than
                    // there are samples.
                    OPoint3D projToLine2 = projectToLine(ptFromLine1, line2);

                    if (projToLine2 != null) {
                        // The midpoint of the sample and its projection is the center point; the
                        // order of the two ends does not change the midpoint.
                        OLine3D segCenter = new OLine3D(ptFromLine1, projToLine2, true);
                        OPoint3D midPoint = segCenter.getPoint(0.5);
                        centerToLine1End.add(midPoint.getCoordinate());
                    }
                }

                //carry the remaining distance of this segment over to the next one
                distFromStart = (lastPercentageLine1 == 0)
                        ? distFromStart + LineUtils.convertFromLineDistance(segLine1, 1)
                        : LineUtils.convertFromLineDistance(segLine1, 1 - lastPercentageLine1);

            }//new line1

        }//local line1 -> line2

        //same for line 2, projecting onto line 1
        distFromStart = 0;
        // The second pass mirrors the first with the roles swapped, so a separate list of center
        // points runs along line2.
        List<Coordinate> centerToLine2End = new ArrayList<>();
        {
            OLine3D segLine2 = null;
            for (int i = 0; i < coords2.length - 1; i++) {

                if (this.monitor != null) {
                    if (this.monitor.shouldCancel() || this.monitor.shouldStop()) return null;
                }

                segLine2 = null;
                try {
                    segLine2 = OLine3D.fromCoordinates(coords2[i], coords2[i + 1]);
                } catch (Exception e) {
                }

                if (segLine2 == null) continue;

                double step = LineUtils.convertToLineDistance(segLine2, this._lineStep);
                // Same offset as in the line1 pass: a carried 0.1 against a step of 0.25 puts the
                // first sample at 0.15.
                double disp = step - LineUtils.convertToLineDistance(segLine2, distFromStart);

                lastPercentageLine1 = 0;
                //Use new midpoint to calculate line on line1. If there's anything, add it to the center line.
                for (double j = disp; j <= 1; j += step) {

                    lastPercentageLine1 = j;

                    OPoint3D ptFromLine2 = segLine2.getPoint(j);
                    OPoint3D projToLine1 = projectToLine(ptFromLine2, line1);

                    if (projToLine1 != null) {
                        OLine3D segCenter = new OLine3D(projToLine1, ptFromLine2, true);
                        OPoint3D midPoint = segCenter.getPoint(0.5);
                        centerToLine2End.add(midPoint.getCoordinate());
                    }
                }

                // If no sample fell on the segment, its whole length is added to the carried
                // distance; otherwise only the part after the last sample is carried. With a last
                // sample at 0.90, the next segment starts with the length of the final 0.10 of
                // this one.
                distFromStart = (lastPercentageLine1 == 0)
                        ? distFromStart + LineUtils.convertFromLineDistance(segLine2, 1)
                        : LineUtils.convertFromLineDistance(segLine2, 1 - lastPercentageLine1);

            }//new line2
        }//local line2 -> line1

        // Only cancellation is checked here, so a stop request made after the last segment still
        // lets the result be built.
        if (this.monitor != null && this.monitor.shouldCancel()) return null;

        if (centerToLine1End.isEmpty() || centerToLine2End.isEmpty()) {
            Message.print(MODULE, "No center points could be computed.");
            return null;
        }

        //keep the line with more points, trimmed to the span of the other one
        List<Coordinate> finalCoordinates;
        // The list with more midpoints is kept and cut to the span of the other list; when the
        // counts are equal the line2-based list is used.
        if (centerToLine1End.size() > centerToLine2End.size()) {
            finalCoordinates = trimToSpan(centerToLine1End, centerToLine2End);
        } else {
            finalCoordinates = trimToSpan(centerToLine2End, centerToLine1End);
        }


        SpatialLine finalLine = new SpatialLine(SPath.fromPart(SPart.fromCoordinates(
                finalCoordinates.toArray(new Coordinate[finalCoordinates.size()]), false)));

        // The center line is returned in the CRS the lines were loaded in; doAction applies any
        // target CRS afterwards.
        finalLine = finalLine.transformCRS(this.CREATOR_CRS, originalCRS);

        return finalLine;
    }


    /*
     * Returns a new list of coordinates trimmed to the extent of the
     * submitted span points
     */
    private static List<Coordinate> trimToSpan(List<Coordinate> coords, List<Coordinate> spanPoints) {

        //ensure the list order is correct
        Coordinate topDefined = coords.get(0);
        Coordinate c1 = spanPoints.get(0);
        Coordinate c2 = spanPoints.get(spanPoints.size() - 1);
        // The span end nearer, in 2D, to the first kept coordinate becomes c1, so the copied range
        // runs in the same direction as coords.
        if (CoordinateUtils.distance2D(topDefined, c1) >
                CoordinateUtils.distance2D(topDefined, c2)) {
            //invert coordinate order
            c1 = spanPoints.get(spanPoints.size() - 1);
            c2 = spanPoints.get(0);
        }

        //get coordinates which are the closest to both of the submitted coordinates
        int startPosition = 0;
        double d = Double.MAX_VALUE, td;
        // Strict less-than keeps the first index on ties, both here and in the search for c2
        // below.
        for (int i = 0; i < coords.size(); i++) {
            td = CoordinateUtils.distance2D(coords.get(i), c1);
            if (td < d) {
                d = td;
                startPosition = i;
            }
        }
        int endPosition = 0;
        d = Double.MAX_VALUE;
        for (int i = 0; i < coords.size(); i++) {
            td = CoordinateUtils.distance2D(coords.get(i), c2);
            if (td < d) {
                d = td;
                endPosition = i;
            }
        }

        List<Coordinate> newCoords = new ArrayList<Coordinate>();
        // The copy is inclusive: if the span ends match indices 2 and 8 of a ten-point list, seven
        // points are kept. If endPosition comes before startPosition, nothing is copied.
        for (int i = startPosition; i <= endPosition; i++) {
            newCoords.add(coords.get(i));
        }

        return newCoords;

    }

    /*
     * Projects a point onto the segment of the line next to the line's closest vertex
     */
    private static OPoint3D projectToLine(OPoint3D point, SpatialLine line) {
        Coordinate[] coords = line.listCoordinates();
        int closestIndex = -1;
        double minDist = Double.MAX_VALUE;
        // The nearest vertex is found by 3D distance, and the first one wins on ties.
        for (int i = 0; i < coords.length; i++) {
            double dist = CoordinateUtils.distance3D(coords[i], point.getCoordinate());
            if (dist < minDist) {
                minDist = dist;
                closestIndex = i;
            }
        }

        if (closestIndex == 0) {
            // This needs at least two vertices; a point nearest the first vertex is projected onto
            // the first segment only, and the last vertex works the same way with the last
            // segment.
            OLine3D firstSeg = OLine3D.fromCoordinates(coords[0], coords[1]);
            return firstSeg.getProjectionPoint(point);
        }
        if (closestIndex == coords.length - 1) {
            OLine3D lastSeg = OLine3D.fromCoordinates(coords[coords.length - 2],
                    coords[coords.length - 1]);
            return lastSeg.getProjectionPoint(point);
        }

        OLine3D prevSeg = OLine3D.fromCoordinates(coords[closestIndex - 1], coords[closestIndex]);
        OLine3D nextSeg = OLine3D.fromCoordinates(coords[closestIndex], coords[closestIndex + 1]);
        // Positions from 0 to 1 lie within a segment, so each test below checks whether the
        // point's foot falls inside the previous and the next segment.
        double prevPos = prevSeg.getProjection(point);
        double nextPos = nextSeg.getProjection(point);

        //only the next segment contains the projection
        if ((prevPos < 0.0 || prevPos > 1.0) && nextPos >= 0.0 && nextPos <= 1.0) {
            return nextSeg.getPoint(nextPos);
        }
        //only the previous segment contains the projection
        if ((nextPos < 0.0 || nextPos > 1.0) && prevPos >= 0.0 && prevPos <= 1.0) {
            return prevSeg.getPoint(prevPos);
        }

        //neither segment contains the projection: use the shared vertex
        if ((prevPos < 0.0 || prevPos > 1.0) && (nextPos < 0.0 || nextPos > 1.0)) {
            // This happens for a point beyond the outer side of a corner, past the end of one
            // segment and before the start of the other; it then snaps to the shared vertex, which
            // is the end of prevSeg.
            return prevSeg.getPoint(1.0);
        }

        //otherwise take the closer of both projections
        OPoint3D prevPoint = prevSeg.getPoint(prevPos);
        OPoint3D nextPoint = nextSeg.getPoint(nextPos);
        // When both feet lie within their segments, the one nearer to the point wins; on equal
        // distance the next segment's point is returned.
        if (prevPoint.getDistance(point) < nextPoint.getDistance(point)) {
            return prevPoint;
        }
        return nextPoint;
    }

}//class
