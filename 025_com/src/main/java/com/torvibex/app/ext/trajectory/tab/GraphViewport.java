/*
 * Builds and paints a scrollable graph of trajectory data against time, and answers mouse-position
 * queries about what lies under a given x. calculateListControlPointTrajectory fills the ground
 * control point list from the control center. processGraph then turns trajectory lines, control
 * points, adjustments and segments into pixel-space model objects, and sets each control point's
 * x, so it has to run after the first method. Every stored x is an absolute graph pixel: the time
 * fraction times the tab's preferred width. Query, paint and hover code subtract the tab's
 * scrollbar value to get the on-screen x. mouseMoved records which control point is hovered, and
 * paintComponent uses that to draw its id next to the cursor.
 */
package com.torvibex.app.ext.trajectory.tab;

import com.torvibex.app.ext.panorama.datatype.LayerTrajectory;
import com.torvibex.app.ext.panorama.project.Project;
import com.torvibex.app.ext.trajectory.adjustment.control.ControlCenterAdjustment;
import com.torvibex.app.ext.trajectory.adjustment.model.PointCloudSegment;
import com.torvibex.app.ext.trajectory.adjustment.model.TimePosition;
import com.torvibex.app.ext.trajectory.adjustment.model.TimestampControl;
import com.torvibex.app.ext.trajectory.adjustment.model.UnprocessedSegment;
import com.torvibex.app.ext.trajectory.gcp.components.GroundControlPoints;
import com.torvibex.app.ext.trajectory.gcp.model.ControlPoint;
import com.torvibex.app.ext.trajectory.tab.models.GCP;
import com.torvibex.app.ext.trajectory.tab.models.GCPPoint;
import com.torvibex.app.ext.trajectory.tab.models.HitPoint;
import com.torvibex.app.ext.trajectory.tab.models.Stretches;
import com.torvibex.app.ext.trajectory.tab.models.ThresholdMax;
import com.torvibex.app.ext.trajectory.tab.models.ThresholdMin;
import com.torvibex.app.ext.trajectory.tab.models.TrajectoryAdjusted;
import com.torvibex.app.ext.trajectory.tab.models.TrajectoryDistance;
import com.torvibex.app.ext.trajectory.tab.models.TrajectoryOriginal;
import com.torvibex.app.ext.trajectory.tab.models.TrajectoryPath;
import com.torvibex.orbit.core.coordinate.Coordinate;
import com.torvibex.orbit.core.coordinate.ext3d.Coord3dDouble;
import com.torvibex.orbit.core.coordinate.system.CRS;
import com.torvibex.orbit.core.coordinate.system.projection.LocalGeoGraphicPlane;
import com.torvibex.orbit.core.geom.OLine3D;
import com.torvibex.orbit.core.geom.OPoint3D;
import com.torvibex.orbit.core.model.Model;
import com.torvibex.orbitx.interactive.path3D.model.DataSetPathLine;
import com.torvibex.orbitx.interactive.path3D.model.TrajectoryLine;
import com.torvibex.orbitx.pointcloud.tool.trajectory.TAdjustment;
import com.torvibex.orbitx.pointcloud.tool.trajectory.TAdjustments;
import com.torvibex.tool.message.Message;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.Stroke;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionListener;
import java.util.ArrayList;

import javax.swing.JComponent;

/**
 * A Swing component that is also its own mouse motion listener. It keeps its drawable state in
 * lists that processGraph replaces on each call; only the GCP list is rebuilt separately.
 */
public class GraphViewport extends JComponent implements MouseMotionListener {

    public static final String TRAJECTORY_PATH_LEFT = "TRAJECTORY_PATH_LEFT";
    public static final String TRAJECTORY_PATH_RIGHT = "TRAJECTORY_PATH_RIGHT";
    public static final String TRAJECTORY_PATH_MIDDLE = "TRAJECTORY_PATH_MIDDLE";

    // hit points
    public static final int HIT_POINTS_SIZE = 4;
    public static final Color HIT_POINTS_COLOR_FILL = Color.RED;
    public static final Color HIT_POINTS_COLOR_OUTLINE = Color.BLACK;
    /**
     * SRC_OVER with alpha 0.5 blends the hit point marker at half opacity over whatever is already
     * painted beneath it.
     */
    public static final Composite HIT_POINTS_COMPOSITE = AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.5f);

    // GCP points
    public static final int GCP_POINTS_SIZE = 3;
    public static final BasicStroke GCP_POINTS_STROKE = new BasicStroke(3f);
    /**
     * This group holds the colours and strokes for control point markers, residual points and the
     * hover label; paintComponent picks GCP_COLOR_SELECTED, GCP_COLOR or GCP_COLOR_NOT_MEARSURED2
     * for the hover text.
     */
    public static final Color GCP_POINTS_COLOR_OK = Color.GREEN.darker();
    public static final Color GCP_POINTS_COLOR_NOK = Color.RED;
    public static final Color GCP_COLOR = Color.BLUE;
    public static final Color GCP_COLOR_NOT_MEARSURED = Color.LIGHT_GRAY;
    public static final Color GCP_COLOR_NOT_MEARSURED2 = Color.GRAY;
    public static final Color GCP_COLOR_SELECTED = Color.BLACK;
    public static final BasicStroke GCP_STROKE = new BasicStroke(1.5f);
    public static final BasicStroke GCP_STROKE_NOT_MEASURED = new BasicStroke(1.5f);
    public static final BasicStroke GCP_STROKE_SELECTED = new BasicStroke(1.5f);

    // threshold
    public static final Color THRESHOLD_MAX_COLOR = new Color(0xFFCC00FF);
    public static final Color THRESHOLD_MIN_COLOR = Color.GREEN;
    public static final BasicStroke THRESHOLD_STROKE = new BasicStroke(1f);

    // trajectory part composite and stroke
    public static final BasicStroke TRAJECTORY_PART_STROKE = new BasicStroke(3f);
    /**
     * A selected part of the trajectory is drawn at 0.4 alpha, so the error lines beneath it stay
     * visible.
     */
    public static final Composite TRAJECTORY_PART_COMPOSITE = AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.4f);

    // adjusted trajectory
    public static final Color ADJUSTED_TRAJECTORY_COLOR = new Color(51, 51, 255);
    public static final Composite ADJUSTED_TRAJECTORY_COMPOSITE = AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.9f);
    /**
     * The adjusted trajectory shares its blue with processed stretches, but it is drawn nearly
     * opaque at 0.9 alpha.
     */
    public static final BasicStroke TRAJECTORY_ADJUSTED_STROKE = new BasicStroke(1.5f);

    // original trajectory
    public static final BasicStroke TRAJECTORY_ORIGINAL_STROKE = new BasicStroke(3f);
    public static final Composite TRAJECTORY_ORIGINAL_COMPOSITE = AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.6f);

    //stretches
    public static final Color ADJUSTED_STRETCHES_COLOR_PROCESSED = new Color(51, 51, 255);
    public static final Composite ADJUSTED_STRETCHES_COMPOSITE_PROCESSED = AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.75f);
    /**
     * Each of the stretch composites below uses 0.75 alpha, so removed, missing and processed
     * stretches differ only in colour.
     */
    public static final Composite ADJUSTED_STRETCHES_COMPOSITE_UNPROCESSED = AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.75f);
    public static final Color REMOVED_STRETCHES_COLOR = Color.RED;
    public static final Composite REMOVED_STRETCHES_COMPOSITE = AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.75f);
    public static final Color MISSING_STRETCHES_COLOR = Color.GRAY;
    public static final Composite MISSING_STRETCHES_COMPOSITE = AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.75f);

    //trajectory distance(GPS coordinate and view coordinate)
    public static final Color DISTANCE_TRAJECTORY_COLOR = Color.GRAY;

    // point cloud time range
    public static final Composite POINTCLOUD_TIME_RANGE_COMPOSITE = AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.5f);

    // in pixels
    public static final int SPACE_GCP = 2;
    /**
     * Both values are pixel counts, not time units.
     */
    public static final int SEGMENT_HEIGHT = 12;

    /**
     * Source of the scrollbar value, visible amount, preferred width, mouse state strings and axis
     * panels used throughout.
     */
    private GraphTab tab;
    /**
     * Read from the tab once in the constructor; every data query in this class goes through this
     * reference.
     */
    private ControlCenterAdjustment controlCenter;

    // contains all the stretches
    private ArrayList<Stretches> stretches;

    // contains all the drawn gcps on the trajectory line
    private ArrayList<GCP> gcps;

    // contains all the position of the intersection on the hitpoints panel and the graph viewport
    private ArrayList<HitPoint> hitPoints;

    // contains all the gcp residuals
    private ArrayList<GCPPoint> gcpPoints;

    /**
     * Null until processGraph finds at least one dataset path line. getX1TrajectorPath and
     * getX2TrajectorPath require it to be non-null.
     */
    private TrajectoryPath trajectoryPath;

    /**
     * Both threshold lines stay null when processGraph returns early, that is, when there are no
     * render parameters or the height is zero, and paintComponent then skips them.
     */
    private ThresholdMin thresholdMin;
    private ThresholdMax thresholdMax;

    // contains all the error polygon
    private ArrayList<TrajectoryOriginal> trajectoryOriginals;

    // contains all the adjusted trajectory lines
    private ArrayList<TrajectoryAdjusted> trajectoryAdjusteds;

    // contains all the trajectory distance lines, between GPS coordinate and view coordinate
    private ArrayList<TrajectoryDistance> trajectoryDistances;

    // in case the mouse is hovering over a GCP
    private GCP hoveredGcp;

    // the mouse point at the moment hoveredGCP is true
    private Point mousePoint;

    /**
     * Starts with empty lists and null path and thresholds, so nothing but the background is drawn
     * until calculateListControlPointTrajectory and processGraph have run.
     */
    public GraphViewport (GraphTab tab) {

        this.tab = tab;
        this.controlCenter = this.tab.getControlCenterAdjustment();

        this.stretches = new ArrayList<>();
        this.gcps = new ArrayList<>();
        this.hitPoints = new ArrayList<>();
        this.gcpPoints = new ArrayList<>();
        this.trajectoryPath = null;
        this.thresholdMin = null;
        this.thresholdMax = null;
        this.trajectoryOriginals = new ArrayList<>();
        this.trajectoryAdjusteds = new ArrayList<>();
        this.trajectoryDistances = new ArrayList<>();

        // Self-registration is what makes mouseMoved run, and that drives the GCP hover label.
        this.addMouseMotionListener(this);

    }

    /*
     * TRAJECTORY PATH
     */
    public String insideAreaLeftOrMiddleOrRightTrajectoryPath (Point p) {

        // Returns null before processGraph has built a path or when the control center has no path
        // lines.
        if (this.trajectoryPath == null) return null;

        // The scrollbar value is passed on so the path's stored absolute x can be compared with
        // the on-screen point p.
        return this.trajectoryPath.insideAreaLeftOrMiddleOrRight(p, this.tab.getValueScrollbar());

    }

    /**
     * Returns the path's left x for the current scrollbar value; trajectoryPath must be non-null.
     */
    public int getX1TrajectorPath () {
        return this.trajectoryPath.getX1(this.tab.getValueScrollbar());
    }

    public int getX2TrajectorPath () {
        return this.trajectoryPath.getX2(this.tab.getValueScrollbar());
    }

    /*
     * HIT POINTS
     */

    public int sizeHitPoints () {
        return this.hitPoints.size();
    }

    public HitPoint getHitPoint (int index) {
        // An empty list yields null. Otherwise the index must lie within 0..size-1, or
        // ArrayList.get throws IndexOutOfBoundsException.
        if (this.hitPoints.size() == 0) return null;
        return this.hitPoints.get(index);
    }

    /*
     * GROUND CONTROL POINTS (GCP)
     */

    public int sizeGCPs () {
        return this.gcps.size();
    }

    public GCP getGCP (int index) {
        // Same contract as getHitPoint: null when the list is empty, otherwise the index must be
        // in range.
        if (this.gcps.size() == 0) return null;
        return this.gcps.get(index);
    }

    /**
     * Returns the first GCP, in list order, whose inside test accepts the on-screen x position;
     * returns null when none does. Display filters are not applied here.
     */
    public GCP getSelectedGCP (int position) {

        GCP gcp;
        boolean in_gcp;
        for (int i=0; i<this.gcps.size(); ++i) {
            gcp = this.gcps.get(i);
            if (in_gcp = gcp.inside(position, this.tab.getValueScrollbar())) return gcp;
        }

        return null;

    }

    /**
     * Linear search that returns the first GCP whose id equals idGcp, or null if none matches; an
     * id held by several entries returns only the earliest.
     */
    public GCP getGCPWithId (String idGcp) {

        GCP gcp;
        for (int i=0; i<this.gcps.size(); ++i) {
            gcp = this.gcps.get(i);
            if (gcp.getIdGcp().equals(idGcp)) return gcp;
        }

        return null;

    }

    /*
     * STRETCHES
     */

    public Stretches getSelectedStretches (Point p) {

        // Returns the first stretch, in list order, that contains p at the current scroll; returns
        // null when p lies over no stretch.
        Stretches stretches;
        boolean inside;
        for (int i=0; i<this.stretches.size(); ++i) {
            stretches = this.stretches.get(i);
            if ( (inside = stretches.inside(p, this.tab.getValueScrollbar())) ) return stretches;
        }

        return null;

    }

    /**
     * numberSegment must be non-null, because equals is called on it. "START" maps to graph x 0
     * shifted by the scrollbar; with a scrollbar value of 120 it returns -120. Any other value is
     * matched against stretch numbers, and the visible right edge of the first match is returned,
     * so a new segment begins where that stretch ends. The result is null when nothing matches.
     */
    public Integer getFirstXOfNewSegment (String numberSegment) {
        if (numberSegment.equals("START")) {
            // return the very first part of the graph
            return getXValue(0, this.tab.getValueScrollbar());
        }

        // search for stretches with that number
        Stretches stretches;
        for (int i=0; i<this.stretches.size(); ++i) {
            stretches = this.stretches.get(i);
            if (numberSegment.equals(stretches.getNumber()))
                return new Integer(stretches.getX2(this.tab.getValueScrollbar()));
        }

        return null;

    }

    /**
     * "END" returns the preferred width as it is, without subtracting the scrollbar value. A
     * stretch number returns the visible left edge of the first matching stretch, so a new segment
     * ends where that stretch begins. The result is null when nothing matches.
     */
    public Integer getLastXOfNewSegment (String numberSegment) {
        if (numberSegment.equals("END")) {
            // return the very last part of the graph
            return new Integer(this.tab.getPreferredSizeWidth());

        }

        // search for stretches with that number
        Stretches stretches;
        for (int i=0; i<this.stretches.size(); ++i) {
            stretches = this.stretches.get(i);
            if (numberSegment.equals(stretches.getNumber()))
                return new Integer(stretches.getX1(this.tab.getValueScrollbar()));
        }

        return null;

    }

    /**
     * Returns a pair {segment from pointBefore, segment from pointAfter} for a new segment at p,
     * and null when p lies inside an existing stretch. A value of 0 from pointBefore or pointAfter
     * is treated as "no point".
     */
    public String[] getSegmentNumbersBetweenPoint (Point p) {

        Stretches stretches = getSelectedStretches(p);
        if (stretches != null) {
            // dont allow new segment in a selected stretches
            return null;
        }

        // With no stretches at all, the pair is simply {"END", "START"}.
        if (this.stretches.size() == 0) {
            // no stretches, so the very first point is START and LAST POINT is END
            return new String[] {"END", "START"};
        }

        String numberSegment1 = null;
        String numberSegment2 = null;
        // in case there are stretches, also check if the new stretches will not overlap with
        // others that already exist
        Stretches stretches2;
        int pointAfter, pointBefore;
        Integer pointAfterInt = null, pointBeforeInt = null;

        // For each side, a stored 0 or null is replaced by any value, and after that only a
        // smaller non-zero value replaces it. For example, pointBefore results 0, 40 and 15 from
        // stretches A, B and C end with 15 and C's number.
        for (int i=0; i<this.stretches.size(); ++i) {

            stretches2 = this.stretches.get(i);

            // get the point always most right before
            pointBefore = stretches2.pointBefore(p.x, this.tab.getValueScrollbar());

            if (pointBeforeInt == null || pointBeforeInt.intValue() == 0) {
                pointBeforeInt = new Integer(pointBefore);
                numberSegment1 = stretches2.getNumber();
            } else {
                if (pointBefore != 0 && pointBeforeInt.intValue() > pointBefore) {
                    pointBeforeInt = new Integer(pointBefore);
                    numberSegment1 = stretches2.getNumber();
                }
            }

            // get the point always most left after
            pointAfter = stretches2.pointAfter(p.x, this.tab.getValueScrollbar());

            if (pointAfterInt == null || pointAfterInt.intValue() == 0) {
                pointAfterInt = new Integer(pointAfter);
                numberSegment2 = stretches2.getNumber();
            } else {
                if (pointAfter != 0 && pointAfterInt.intValue() > pointAfter) {
                    pointAfterInt = new Integer(pointAfter);
                    numberSegment2 = stretches2.getNumber();
                }
            }

        }

        // Still zero or null after the loop means no stretch gave a before point, so the first
        // entry falls back to "END".
        if (pointBeforeInt == null || pointBeforeInt.intValue() == 0)
            // it means the new point is at the end
            numberSegment1 = "END";

        // Likewise, when no stretch gave an after point, the second entry falls back to "START".
        if (pointAfterInt == null || pointAfterInt.intValue() == 0)
            // it means the new point is at the start
            numberSegment2 = "START";

        return new String[] {numberSegment1, numberSegment2};

    }

    /*
     * TRAJECTORY ORIGINAL
     */

    public TrajectoryOriginal getTrajectoryOriginal (int position) {

        // Returns the first original-error object whose inside test accepts the on-screen x, or
        // null if none does.
        TrajectoryOriginal trajectoryOriginal;
        boolean inside;
        for (int i=0; i<this.trajectoryOriginals.size(); ++i) {
            trajectoryOriginal = this.trajectoryOriginals.get(i);
            if (inside = trajectoryOriginal.inside(position, this.tab.getValueScrollbar())) return trajectoryOriginal;
        }

        return null;

    }

    /**
     * Returns the trajectory line behind the original-error shape at that x, or null when the x
     * hits no shape.
     */
    public TrajectoryLine getTrajectoryLine (int position) {

        TrajectoryOriginal trajectoryOriginal = getTrajectoryOriginal(position);
        if (trajectoryOriginal != null) return trajectoryOriginal.getTrajectoryLine();

        return null;

    }

    /**
     * Collects the trajectory lines of every original-error shape that inside(x1, x2, ...) reports
     * for this x range. Each line is checked against the unprocessed segments of other ommta
     * files, in list order, and only the first matching segment is applied. A line wholly inside a
     * segment is dropped. A line that starts inside a segment keeps only its part after the
     * segment ends, and one that ends inside keeps only its part before the segment starts. A
     * segment lying strictly inside a line matches none of the cases, so that line is kept whole.
     */
    public ArrayList<TrajectoryLine> getTrajectoryLines (int x1, int x2) {

        TrajectoryLine trajLine, trajLineAdjusted;

        ArrayList<TrajectoryLine> trajLines = new ArrayList<TrajectoryLine>();

        try {

            // get 1st trajectory line
            TrajectoryOriginal trajectoryOriginal;
            double startTime, endTime;
            for (int i=0; i<this.trajectoryOriginals.size(); ++i) {
                trajectoryOriginal = this.trajectoryOriginals.get(i);

                trajLine = trajectoryOriginal.inside(x1, x2, this.tab.getValueScrollbar());
                if (trajLine != null) {

                    // check if it overlaps stretches
                    ArrayList<UnprocessedSegment> unprocessedSegments = this.controlCenter.getUnprocessedSegments();
                    boolean overlapsStretches = false;
                    double startTime1 = -1, endTime1 = -1;
                    for (int j=0; j<unprocessedSegments.size(); ++j) {
                        UnprocessedSegment unprocessedSegment = unprocessedSegments.get(j);
                        // Segments belonging to the same ommta file as the control center are not
                        // used for clipping.
                        if (!this.controlCenter.sameOmmtaFile(unprocessedSegment.getOmmtaFile())) {
                            double[] timeStretches = unprocessedSegment.getTimeRange();
                            // Only a time range with exactly two entries, start and end, is used;
                            // any other range leaves this segment out of the check.
                            if (timeStretches != null && timeStretches.length == 2) {
                                startTime = timeStretches[0];
                                endTime = timeStretches[1];
                                if (trajLine.getGPSTime1() >= startTime && trajLine.getGPSTime2() <= endTime) {
                                    // A line lying wholly inside the stretch is dropped.
                                    overlapsStretches = true;
                                    break;
                                } else if (trajLine.getGPSTime1() >= startTime && trajLine.getGPSTime1() < endTime) {
                                    // Reached when the line starts inside the segment, at or after
                                    // its start and before its end, and ends beyond it, so its
                                    // head is cut away.
                                    overlapsStretches = true;
                                    startTime1 = trajLine.getGPSTime1();
                                    endTime1 = trajLine.getGPSTime2();
                                    // get new trajLine without the stretches

                                    double upFraction = (endTime1 - endTime) / (endTime1 - startTime1);

                                    // get the 2 view coordinates, and get the point at this upper fraction
                                    Coord3dDouble viewCoord1 = trajLine.getViewCoord1();
                                    Coord3dDouble viewCoord2 = trajLine.getViewCoord2();
                                    OPoint3D viewPoint1 = new OPoint3D(viewCoord1.getX(), viewCoord1.getY(), viewCoord1.getZ(), false);
                                    OPoint3D viewPoint2 = new OPoint3D(viewCoord2.getX(), viewCoord2.getY(), viewCoord2.getZ(), false);
                                    OLine3D viewLine = new OLine3D(viewPoint1, viewPoint2, false);

                                    // 1.0 - upFraction equals (endTime - startTime1) / (endTime1 -
                                    // startTime1), the share of the line's time that falls before
                                    // the cut. For a line at 100..110 and a segment at 95..104,
                                    // upFraction is 0.6, so 0.4 is passed.
                                    OPoint3D viewPoint = viewLine.getPoint(1.0 - upFraction);
                                    Coord3dDouble viewCoord = new Coord3dDouble(viewPoint.getX(), viewPoint.getY(), viewPoint.getZ());

                                    // The clipped line keeps the ID, CRS, second view coordinate
                                    // and both offsets, and now runs in time from the segment's
                                    // end, endTime, to the original end.
                                    trajLineAdjusted = new TrajectoryLine(trajLine.getID(), trajLine.getCRS(),
                                            viewCoord,
                                            trajLine.getViewCoord2(),
                                            0, 0,
                                            endTime,
                                            endTime1,
                                            trajLine.getOffsetCoord1(), trajLine.getOffsetCoord2());

                                    trajLines.add(trajLineAdjusted);
                                    // Stops at the first segment that clips this line; later
                                    // segments are not checked against it.
                                    break;
                                } else if (trajLine.getGPSTime2() > startTime && trajLine.getGPSTime2() <= endTime) {
                                    // Reached when the line ends inside the segment, after its
                                    // start and at or before its end, so its tail is cut away.
                                    overlapsStretches = true;
                                    // get new trajLine without the stretches

                                    endTime1 = trajLine.getGPSTime2();
                                    startTime1 = trajLine.getGPSTime1();
                                    double lowerFraction = (endTime1 - startTime) / (endTime1 - startTime1);

                                    // get the 2 view coordinates, and get the point at this lower fraction
                                    Coord3dDouble viewCoord1 = trajLine.getViewCoord1();
                                    Coord3dDouble viewCoord2 = trajLine.getViewCoord2();
                                    OPoint3D viewPoint1 = new OPoint3D(viewCoord1.getX(), viewCoord1.getY(), viewCoord1.getZ(), false);
                                    OPoint3D viewPoint2 = new OPoint3D(viewCoord2.getX(), viewCoord2.getY(), viewCoord2.getZ(), false);
                                    OLine3D viewLine = new OLine3D(viewPoint1, viewPoint2, false);

                                    // 1.0 - lowerFraction equals (startTime - startTime1) /
                                    // (endTime1 - startTime1). For a line at 100..110 and a
                                    // segment at 106..120, lowerFraction is 0.4, so 0.6 is passed,
                                    // and the new line runs 100..106.
                                    OPoint3D viewPoint = viewLine.getPoint(1.0 - lowerFraction);
                                    Coord3dDouble viewCoord = new Coord3dDouble(viewPoint.getX(), viewPoint.getY(), viewPoint.getZ());

                                    trajLineAdjusted = new TrajectoryLine(trajLine.getID(), trajLine.getCRS(),
                                            trajLine.getViewCoord1(),
                                            viewCoord,
                                            0, 0,
                                            startTime1,
                                            startTime,
                                            trajLine.getOffsetCoord1(), trajLine.getOffsetCoord2());

                                    trajLines.add(trajLineAdjusted);
                                    break;

                                }
                            }
                        }
                    }

                    // A line that no segment clipped or dropped is added unchanged.
                    if (overlapsStretches == false)
                        trajLines.add(trajLine);

                }
            }

        } catch (Exception e) {
            // Any exception is logged, and the lines collected so far are returned rather than an
            // empty list.
            Message.printError(GraphViewport.class.getSimpleName(), e, "Error while get trajectory lines between 2 " +
                    "x-positions");
            return trajLines;
        }

        return trajLines;

    }

    /**
     * Replaces the GCP list. For each control point, ControlCenterAdjustment.getTimeControlPoint
     * finds zero or more timestamp matches on the given lines, and each match becomes one GCP
     * holding its line, projection point, control point and time. When getControlPoints returns
     * null, the list stays empty. No x is set here, so processGraph must run afterwards.
     */
    public void calculateListControlPointTrajectory (ArrayList<TrajectoryLine> trajLines) {

        Message.print(GraphViewport.class.getSimpleName(), "CALCULATE control points on trajectory : " + trajLines.size());

        // Cleared up front, so an earlier result never mixes with the new one, even when there are
        // no control points.
        this.gcps.clear();

        // the control points
        ArrayList<ControlPoint> controlPoints = this.controlCenter.getControlPoints();

        // The model of the run's GCP data set is looked up once and passed to every time match
        // below.
        Model model = GroundControlPoints.getModel(this.controlCenter.getRunGcpDataSet());

        TimestampControl[] timestampControls;
        TimestampControl timestampControl;
        ControlPoint controlPoint;
        GCP gcp;

        if (controlPoints != null) {

            Message.print(GraphViewport.class.getSimpleName(), "- Start calculating Time Control Points");

            for (int i=0; i<controlPoints.size(); ++i) {

                // get the closes line to the control points, loop over all the trajectory lines
                // if time for that line exists where the gcp is
                controlPoint = controlPoints.get(i);

                timestampControls = ControlCenterAdjustment.getTimeControlPoint(model, trajLines, controlPoint);

                // A null result means this control point adds no GCP.
                if (timestampControls != null) {
                    for (int j=0; j<timestampControls.length; ++j) {
                        timestampControl = timestampControls[j];

                        TrajectoryLine trajectoryLine = timestampControl.getTrajectoryLine();
                        OPoint3D projectionPoint = timestampControl.getProjectionPoint();
                        double timeGcp = timestampControl.getTimestamp();

                        gcp = new GCP(trajectoryLine, projectionPoint, controlPoint, timeGcp);
                        gcps.add(gcp);

                    }

                }

            }

            Message.print(GraphViewport.class.getSimpleName(), "- Stop calculating Time Control Points");

        }

        Message.print(GraphViewport.class.getSimpleName(), "Number of GCP's : " + gcps.size());

    }

    /**
     * Maps an error value to the colour that the render parameters assign to it.
     */
    public static Color getColor (LayerTrajectory.RenderParameters renderParameters, double value) {
        return renderParameters.getErrorColor(value);
    }

    /**
     * Rebuilds every drawable list except gcps from the control center's current data. Graph x is
     * a time position over the total time, times the preferred width. Graph y maps error values
     * between the display minimum and maximum, and residual and offset distances between 0 and the
     * largest measured deviation. Finally it hands the axis labels their ranges. It does not
     * repaint.
     */
    public void processGraph () {

        // reset the list
        this.stretches = new ArrayList<>();
        this.hitPoints = new ArrayList<>();
        this.gcpPoints = new ArrayList<>();
        this.trajectoryPath = null;
        this.thresholdMin = null;
        this.thresholdMax = null;
        this.trajectoryOriginals = new ArrayList<>();
        this.trajectoryAdjusteds = new ArrayList<>();
        this.trajectoryDistances = new ArrayList<>();

        LayerTrajectory.RenderParameters renderParameters = this.controlCenter.getTrajectoryRenderParameters();

        // Without render parameters, every list is left empty and the thresholds stay null.
        if (renderParameters == null) return;

        int width = this.tab.getPreferredSizeWidth();

        int height = (int) getSize().getHeight();

        // Before the component has been laid out, its height is 0; nothing is built then, so the
        // method has to be called again once a size exists.
        if (height == 0) return;

        double threshold1 = renderParameters.getDisplayValue1();
        double threshold2 = renderParameters.getDisplayValue2();
        double thresholdMin = renderParameters.getDisplayValueMin();
        double thresholdMax = renderParameters.getDisplayValueMax();
        double totalTime = this.controlCenter.getTime();

        // threshold1 becomes the minimum threshold line and threshold2 the maximum line, both
        // scaled within the display minimum and maximum.
        int y = getYPosition(threshold1, thresholdMin, thresholdMax, height);
        int y2 = getYPosition(threshold2, thresholdMin, thresholdMax, height);

        this.thresholdMax = new ThresholdMax(y2, width, threshold2);
        this.thresholdMin = new ThresholdMin(y, width, threshold1);

        ArrayList<DataSetPathLine> line = this.controlCenter.getDataSetPathLines();
        // The path spans from the first path line's start GPS time to the last path line's end GPS
        // time; a single line is enough here.
        if (line != null && line.size() > 0) {
            DataSetPathLine dataSetPathLine = line.get(0);
            DataSetPathLine dataSetPathLine2 = line.get(line.size()-1);

            String GPSTimeStart = dataSetPathLine.getGPSTime1();
            double timePosition1 = this.controlCenter.getTimePosition(GPSTimeStart);
            int x1 = getXPosition(timePosition1, totalTime, width);

            String GPSTimeEnd = dataSetPathLine2.getGPSTime2();
            double timePosition2 = this.controlCenter.getTimePosition(GPSTimeEnd);
            int x2 = getXPosition(timePosition2, totalTime, width);

            this.trajectoryPath = new TrajectoryPath(x1, x2, height);
        }

        ArrayList<TrajectoryLine> trajectoryLines = this.controlCenter.getTrajectoryLines();

        TAdjustments adjustments = this.controlCenter.getAllAdjustments();
        double timePosition1, error1, error2;
        double time1, time2, fraction, value, time;
        double[] times;
        int y1, y3;
        int x1, x2, x3;
        int hitPointX, hitPointY;
        int heightSegment;
        Color color1, color2;

        TrajectoryOriginal trajOriginal;
        TrajectoryLine trajLine;

        // get realLength of trajectory in this view (in meters)
        double trajectoryLength = 0.0;
        double valueScrollbar = this.tab.getValueScrollbar();
        int visibleAmountScrollbar = this.tab.getVisibleAmountScrollbar();
        int xStartC, xEndC;

        // get Y with highest value, to draw y position of gcp
        double maxYValueGCP = 0;
        GCP gcp;
        double deviationValue;
        GCPPoint gcpPoint;
        ControlPoint controlPoint;
        HitPoint hitPoint;

        // Every GCP gets its x from its own time, measured or not, which hover and marker drawing
        // rely on. Only GCPs with a measured position add a residual point and take part in the
        // maximum.
        for (int i=0; i<this.gcps.size(); ++i) {

            gcp = this.gcps.get(i);

            double timeGCP = gcp.getTimeGCP();

            timePosition1 = this.controlCenter.getTimePosition(timeGCP);
            x3 = getXPosition(timePosition1, totalTime, width);

            gcp.setX(x3);

            if ( (controlPoint = gcp.getControlPoint()).getMeasuredPosition() != null ) {

                // only collect measured gcp's
                deviationValue = controlPoint.getDeviation();
                if (maxYValueGCP < deviationValue) maxYValueGCP = deviationValue;

                // collect distances and create them if possible later
                gcpPoint = new GCPPoint(gcp, x3, deviationValue);
                this.gcpPoints.add(gcpPoint);

            }

        }

        // set Y of all the measured distances
        for (int i=0; i<this.gcpPoints.size(); ++i) {

            gcpPoint = this.gcpPoints.get(i);

            y3 = getYPosition(gcpPoint.getDistance(), 0, maxYValueGCP, height);

            gcpPoint.setY(y3);

        }

        // Times come from getTimePositions for the line: 30 of a total of 120 at width 1000 gives
        // x 250. Errors map to y: error 0.15 with a display range of 0.1..0.3 at height 200 gives
        // y 50.
        for (int i=0; i<trajectoryLines.size(); ++i) {

            trajLine = trajectoryLines.get(i);

            times = this.controlCenter.getTimePositions(trajLine);
            time1 = times[0];
            x1 = getXPosition(time1, totalTime, width);
            error1 = trajLine.getError1();
            y1 = getYPosition(error1, renderParameters.getDisplayValueMin(), renderParameters.getDisplayValueMax(), height);

            time2 = times[1];
            x2 = getXPosition(time2, totalTime, width);
            error2 = trajLine.getError2();
            y2 = getYPosition(error2, renderParameters.getDisplayValueMin(), renderParameters.getDisplayValueMax(), height);

            color1 = getColor(renderParameters, trajLine.getError1());
            color2 = getColor(renderParameters, trajLine.getError2());

            // hit points and difference between max and min (the hit points)
            time = this.controlCenter.getStartTime();
            // The else branch runs only when error1 < threshold2 < error2, strictly, so only a
            // rising crossing of the maximum threshold makes a hit point. Any NaN error fails
            // these tests, so no hit point is made.
            if (error1 >= error2 || !(threshold2 > error1) || !(threshold2 < error2) || error1 > error2) {
                // threshold not crossed inside this line, or nan in the errors
                hitPoint = null;
            } else {
                // error1 + value * fraction equals threshold2, so hitPointY equals the maximum
                // threshold line's y. The x is at the middle of the line's GPS times, measured
                // from the control center's start time: times 1000..1010 with start 900 give 105.
                value = error2 - error1;
                fraction = (threshold2 - error1) / value;
                heightSegment = height;
                hitPointY = getYPosition(error1 + (value * fraction), renderParameters.getDisplayValueMin(), renderParameters.getDisplayValueMax(), heightSegment);
                time1 = trajLine.getGPSTime1() - time;
                time2 = trajLine.getGPSTime2() - time;
                time = time1 + ((time2 - time1) / 2);
                hitPointX = getXPosition(time, totalTime, width);
                hitPoint = new HitPoint(hitPointX, hitPointY);
            }

            if (hitPoint != null) {
                // a hitpoint has been made, so add the hitpoint
                hitPoint.setTrajectoryLine(trajLine);
                this.hitPoints.add(hitPoint);
            }

            // errors original
            trajOriginal = new TrajectoryOriginal(x1, y1, x2, y2, color1, color2, trajLine);
            this.trajectoryOriginals.add(trajOriginal);

            // get the complete length of trajectory lines that are visible in the screen
            xStartC = getXValue(x1, valueScrollbar);
            xEndC = getXValue(x2, valueScrollbar);
            trajectoryLength += (xStartC < 0 || xStartC >= visibleAmountScrollbar || xEndC < 0 || xEndC > visibleAmountScrollbar)
                    ? 0
                    : trajLine.getTime();

            // adjusted
            if (adjustments != null) {

                TAdjustment[] tAdjustments = adjustments.getAdjustments();
                TAdjustment tAdjustment;
                OPoint3D pointIn, pointOut;
                boolean zero1, zero2;
                TrajectoryAdjusted adjusted0;
                for (int j=0; j<tAdjustments.length; ++j) {

                    tAdjustment = tAdjustments[j];

                    // get position at begin of line
                    pointIn = OPoint3D.create();
                    tAdjustment.getAdjustment(trajLine.getGPSTime1(), pointIn);
                    zero1 = pointIn.isZero();

                    // get position at end of line
                    pointOut = OPoint3D.create();
                    tAdjustment.getAdjustment(trajLine.getGPSTime2(), pointOut);
                    zero2 = pointOut.isZero();

                    if (zero1 && zero2) continue;

                    // there is an adjusted position, so draw it
                    OPoint3D pInPointCloudGPS = toMetricPoint3D(trajLine.getCRS(), trajLine.getViewCoord1());
                    OPoint3D pAdjusted = pInPointCloudGPS.add(pointIn);
                    double dist = pInPointCloudGPS.getDistance(pAdjusted);
                    y1 = getYPosition(dist, 0, maxYValueGCP, height);

                    pInPointCloudGPS = toMetricPoint3D(trajLine.getCRS(), trajLine.getViewCoord2());
                    pAdjusted = pInPointCloudGPS.add(pointOut);
                    dist = pInPointCloudGPS.getDistance(pAdjusted);
                    y2 = getYPosition(dist, 0, maxYValueGCP, height);

                    // for x1 and x2, use same as original trajectories

                    adjusted0 = new TrajectoryAdjusted(x1, y1, x2, y2);
                    this.trajectoryAdjusteds.add(adjusted0);

                    break;

                }


            }

            // add also the gps-view distances
            OPoint3D pointIn = trajLine.getOffsetCoord1();
            boolean zero1 = pointIn.isZero();
            OPoint3D pointOut = trajLine.getOffsetCoord2();
            boolean zero2 = pointOut.isZero();
            if (!zero1 || !zero2) {

                // there is a difference between view and gps coordinate, so draw it
                OPoint3D pInPointCloudGPS = toMetricPoint3D(trajLine.getCRS(), trajLine.getViewCoord1());

                OPoint3D pAdjusted = pInPointCloudGPS.add(pointIn);
                double dist = pInPointCloudGPS.getDistance(pAdjusted);
                y1 = getYPosition(dist, 0, maxYValueGCP, height);

                pInPointCloudGPS = toMetricPoint3D(trajLine.getCRS(), trajLine.getViewCoord2());
                pAdjusted = pInPointCloudGPS.add(pointOut);
                dist = pInPointCloudGPS.getDistance(pAdjusted);
                y2 = getYPosition(dist, 0, maxYValueGCP, height);

                TrajectoryDistance trajDistance = new TrajectoryDistance(x1, y1, x2, y2);
                this.trajectoryDistances.add(trajDistance);

            }

        }

        ArrayList<PointCloudSegment> pcSegments = this.controlCenter.getAdjustedPointCloudSegments();
        PointCloudSegment pcSegment;
        for (int i=0; i<pcSegments.size(); ++i) {

            pcSegment = pcSegments.get(i);
            times = pcSegment.getTimeRange();

            // Adjusted segments without a time range add no stretch; the others become stretches
            // carrying their removed flag, ommta file and segment number.
            if (times != null) {

                Stretches st1;

                time1 = times[0];
                x1 = getXPosition(this.controlCenter.getTimePosition(time1), totalTime, width);

                time2 = times[1];
                x2 = getXPosition(this.controlCenter.getTimePosition(time2), totalTime, width);

                // save the stretches position and color on ArrayList, so we can access it at MouseEvent
                // and can select them at the graph viewport
                // also can draw them at the stretches panel at left
                st1 = new Stretches(x1, x2, height, pcSegment.isRemovedSegment(), false, pcSegment.getOmmtaFileSegment(), pcSegment.getNumberOfSegment(), false);
                this.stretches.add(st1);

            }

        }

        ArrayList<UnprocessedSegment> unprocessedSegments = this.controlCenter.getUnprocessedSegments();
        UnprocessedSegment unprocessedSegment;
        Stretches st;
        for (int i=0; i<unprocessedSegments.size(); ++i) {

            unprocessedSegment = unprocessedSegments.get(i);
            // Unlike adjusted segments, unprocessed segments are not null-checked here, so their
            // time range must have at least two entries. They carry the missing flag instead of
            // the removed one.
            times = unprocessedSegment.getTimeRange();

            time1 = times[0];
            x1 = getXPosition(this.controlCenter.getTimePosition(time1), totalTime, width);

            time2 = times[1];
            x2 = getXPosition(this.controlCenter.getTimePosition(time2), totalTime, width);

            // save this tretches on the ArrayList, so we can access it at MouseEvent and can select them
            st = new Stretches(x1, x2, height, false, true, unprocessedSegment.getOmmtaFile(), unprocessedSegment.getNumberOfSegment(), unprocessedSegment.isMissingSegment());
            this.stretches.add(st);

        }

        // The vertical labels receive maxYValueGCP, the same bound used for residual and offset y,
        // plus the summed getTime() of the visible lines.
        this.tab.setAxisLabels(renderParameters, trajectoryLength, maxYValueGCP);

    }

    /**
     * Points in a geographic CRS are converted through a local plane built at the point's own x
     * and y; coordinates in any other CRS are copied into a new point as they are.
     */
    private static OPoint3D toMetricPoint3D (String crsName, Coordinate point) {
        CRS crs = CRS.getCRS(crsName);
        if (crs.isGeoGraphic()) {
            double x = point.getX();
            double y = point.getY();
            LocalGeoGraphicPlane geoG = new LocalGeoGraphicPlane(crsName, x, y);
            Coordinate p = geoG.toMetric(point);
            OPoint3D retour = new OPoint3D(p.getX(), p.getY(), p.getZ(), false);
            return retour;
        } else {
            return new OPoint3D(point.getX(), point.getY(), point.getZ(), false);
        }

    }

    /**
     * Truncates toward zero: 30 / 120 * 1000 gives 250. A totalTime of 0 gives a double infinity
     * or NaN, which the int cast turns into Integer.MAX_VALUE, Integer.MIN_VALUE or 0.
     */
    public static int getXPosition (double timePosition, double totalTime, int width) {

        // get the position of the line on the x-axis
        double fraction = timePosition / totalTime;

        return (int) (fraction * width);

    }

    /**
     * Linear, truncating map: value 0.15 in 0.1..0.3 at height 200 gives 50. Values outside the
     * range give y below 0 or above the height, and equal min and max behave like the zero total
     * time in getXPosition.
     */
    public static int getYPosition (double value, double thresholdMin, double thresholdMax, int height) {

        // get the normalized value, between minThreshold and maxThreshold
        double fractionY = (value - thresholdMin) / (thresholdMax - thresholdMin);

        // get the y-value, this time not flip the y-value (like always done), because
        // not to go left to right from positive to negative, but from negative to positive
        return (int) (fractionY * height);

    }

    /**
     * Converts an absolute graph x to an on-screen x; 250 minus 120.5 gives 129.5, which truncates
     * to 129.
     */
    public static int getXValue (int x1, double valueScrollbar) {
        return (int) (x1 - valueScrollbar);
    }

    /**
     * Same shift as getXValue, but without truncating the result.
     */
    public static double getXValueDouble (int x1, double valueScrollbar) {
        return x1 - valueScrollbar;
    }

    /**
     * Returns the signed distance from y1 to y2.
     */
    public static int getYValue (int y1, int y2) {
        return y2 - y1;
    }

    /**
     * Unlike getXValue, this multiplies x by the scrollbar value rather than subtracting it, and
     * the product is truncated.
     */
    public static int getWValue (int x1, double valueScrollbar) {
        return (int) (x1 * valueScrollbar);
    }

    /**
     * Each display mode is checked in turn, and a GCP is hidden as soon as one applies: no GCPs at
     * all, unmeasured points in the measured-only mode, and points that pass the tolerance check
     * in the outside-tolerance mode.
     */
    public static boolean showControlPoint (ControlCenterAdjustment controlCenter, GCP gcp) {

        if ( controlCenter.showNoneGCPs() ) return false;

        if (controlCenter.showAllMeasuredGCPs() && !gcp.isMeasured()) return false;

        if (controlCenter.showGCPsOutsideTolerance() && controlCenter.isPointOK(gcp.getControlPoint())) return false;

        return true;

    }

    /**
     * Paints in layers, each later layer on top: white background, path or selection band,
     * thresholds, GCP markers, GCP names, error shapes, adjusted lines, offset lines, hit points,
     * residual points, stretches, point cloud time band, map time lines, and last the hover label.
     */
    @Override
    protected void paintComponent (Graphics g) {

        Graphics2D g2d = (Graphics2D) g;

        super.paintComponent(g);

        Project moMaRun = this.controlCenter.getMoMaRun();
        // Without a project, only the superclass painting happens.
        if (moMaRun == null) {
            return;
        }

        int width = this.tab.getPreferredSizeWidth();
        int height = (int) getSize().getHeight();

        g2d.setColor(Color.WHITE);
        // Fills the full preferred width from x 0 rather than the visible part.
        g2d.fillRect(0, 0 , width, height);

        g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

        LayerTrajectory.RenderParameters renderParameters = this.controlCenter.getTrajectoryRenderParameters();

        if (renderParameters == null) return;

        double valueScrollbar = this.tab.getValueScrollbar();

        double totalTime = this.controlCenter.getTime();

        // draw the trajectory path
        TrajectoryPath trajectoryPartSelected = null;
        // The tab reports mouse positions as strings. When non-null, they must hold integer text,
        // or Integer.parseInt throws NumberFormatException during painting.
        String leftMiddleRight = this.tab.isLeftMiddleRightSelection();
        String mouseMovedX = this.tab.getMovedX();
        String mouseDraggedX = this.tab.getDraggedX();
        String mousePressedX = this.tab.getPressedX();
        int draggedX = 0;
        boolean trajectoryPartSelection = this.controlCenter.isSelectTrajectory();

        // In trajectory selection mode, a path is built from the path component's selection on
        // each paint and never stored; it needs at least two selected lines.
        if (trajectoryPartSelection) {

            // get the complete trajectory path
            ArrayList<DataSetPathLine> line = this.controlCenter.getPathComponent().getSelectedPath();

            if (line != null && line.size() > 1) {
                DataSetPathLine dataSetPathLine = line.get(0);
                DataSetPathLine dataSetPathLine2 = line.get(line.size()-1);

                String GPSTimeStart = dataSetPathLine.getGPSTime1();
                double timePosition1 = this.controlCenter.getTimePosition(GPSTimeStart);
                int x1 = getXPosition(timePosition1, totalTime, width);

                String GPSTimeEnd = dataSetPathLine2.getGPSTime2();
                double timePosition2 = this.controlCenter.getTimePosition(GPSTimeEnd);
                int x2 = getXPosition(timePosition2, totalTime, width);

                trajectoryPartSelected = new TrajectoryPath(x1, x2, height);
                trajectoryPartSelected.draw(this.controlCenter, g2d, valueScrollbar);

            }

        } else if (this.trajectoryPath != null) {
            // the trajectory path is visible
            if (leftMiddleRight != null) {

                // draw only when p position is different than pressed position
                if (mouseDraggedX != null) {
                    draggedX = Integer.parseInt(mouseDraggedX);

                    this.trajectoryPath.drawWhenLeftMiddleRightSelection(this.controlCenter, g2d, valueScrollbar, leftMiddleRight, draggedX);

                } else {

                    this.trajectoryPath.draw(this.controlCenter, g2d, valueScrollbar);

                }

            } else if (this.controlCenter.isSelectPartSelected() && mouseMovedX != null) {
                // no draggedX, so presumably not left, middle or right selected

                if (mousePressedX != null) {

                    int startX = Integer.parseInt(mousePressedX);
                    int currentX = Integer.parseInt(mouseMovedX);

                    // The band is always drawn from the smaller to the larger x; equal pressed and
                    // current x draw no band.
                    if (startX < currentX) {

                        TrajectoryPath.drawWhenTrajectoryPartSelection(this.controlCenter, g2d, valueScrollbar, startX, currentX, height);

                    } else if (startX > currentX) {
                        TrajectoryPath.drawWhenTrajectoryPartSelection(this.controlCenter, g2d, valueScrollbar, currentX, startX, height);

                    }

                } else {
                    // only draw trajectory path
                    this.trajectoryPath.draw(this.controlCenter, g2d, valueScrollbar);

                }

            } else {
                // only draw trajectory path
                this.trajectoryPath.draw(this.controlCenter, g2d, valueScrollbar);

            }

        } else if (leftMiddleRight == null && this.controlCenter.isSelectPartSelected() && mouseMovedX != null && mousePressedX != null) {
            // just want to draw the trajectory part selected with a velocity

            int startX = Integer.parseInt(mousePressedX);
            int currentX = Integer.parseInt(mouseMovedX);

            if (startX < currentX) {

                TrajectoryPath.drawWhenTrajectoryPartSelection(this.controlCenter, g2d, valueScrollbar, startX, currentX, height);

            } else if (startX > currentX) {
                TrajectoryPath.drawWhenTrajectoryPartSelection(this.controlCenter, g2d, valueScrollbar, currentX, startX, height);

            }

        }

        if (this.thresholdMax != null) this.thresholdMax.draw(g2d, height);
        if (this.thresholdMin != null) this.thresholdMin.draw(g2d, height);

        // Two passes over the same filtered GCPs: the first draws markers and the second names, so
        // no marker covers a name.
        if (this.gcps.size() > 0) {

            GCP gcp;
            for (int i=0; i<this.gcps.size(); ++i) {

                gcp = this.gcps.get(i);

                // GCPs whose id the control center does not list are neither drawn nor hoverable.
                if (!this.controlCenter.isPointInList(gcp.getIdGcp())) continue;

                if (!showControlPoint(this.controlCenter, gcp)) continue;

                // draw the gcp
                gcp.draw(this.controlCenter, g2d, valueScrollbar, height, false);

            }

            for (int i=0; i<this.gcps.size(); ++i) {

                gcp = this.gcps.get(i);

                if (!this.controlCenter.isPointInList(gcp.getIdGcp())) continue;

                if (!showControlPoint(this.controlCenter, gcp)) continue;

                // draw the name of gcp
                gcp.draw(this.controlCenter, g2d, valueScrollbar, height, true);

            }

        }

        if (this.trajectoryOriginals.size() > 0) {

            // draw all polygons having the original error
            TrajectoryOriginal trajectoryOriginal;
            for (int i=0; i<this.trajectoryOriginals.size(); ++i) {
                trajectoryOriginal = this.trajectoryOriginals.get(i);
                trajectoryOriginal.draw(g2d, renderParameters, valueScrollbar, height);
            }

        }

        if(this.trajectoryAdjusteds.size() > 0) {
            TrajectoryAdjusted adjusted;
            for (int i=0; i<this.trajectoryAdjusteds.size(); ++i) {
                adjusted = this.trajectoryAdjusteds.get(i);
                adjusted.draw(g2d, valueScrollbar, height);
            }

        }

        if (this.trajectoryDistances.size() > 0) {
            TrajectoryDistance distances;
            for (int i=0; i<this.trajectoryDistances.size(); ++i) {
                distances = this.trajectoryDistances.get(i);
                distances.draw(g2d, valueScrollbar, height);
            }

        }

        // draws points where the threshold-line touches the error-polygon
        if (this.hitPoints.size() > 0 && this.tab.isHitPointsSelected()) {

            HitPoint hitPoint;
            for (int i=0; i<this.hitPoints.size(); ++i) {
                hitPoint = this.hitPoints.get(i);
                hitPoint.draw(g2d, valueScrollbar, height);
            }

        }

        // draw the gcp points that are shown
        if (this.gcpPoints.size() > 0) {

            GCPPoint gcpPoint;
            for (int i=0; i<this.gcpPoints.size(); ++i) {
                gcpPoint = this.gcpPoints.get(i);

                // Residual points use the display mode filter only; the id list check used for
                // markers is not applied here.
                if (!showControlPoint(this.controlCenter, gcpPoint.getGCP())) continue;

                // draw the gcp
                gcpPoint.draw(this.controlCenter, g2d, valueScrollbar, height);

            }

        }

        if (this.stretches.size() > 0) {

            Stretches stretches;
            for (int i=0; i<this.stretches.size(); ++i) {
                stretches = this.stretches.get(i);
                stretches.draw(this.controlCenter, g2d, valueScrollbar);
            }

        }

        // draw the time range of the selected point cloud as a transparent rectangle
        Double[] timeRange = this.controlCenter.getPointCloudTimeRange();
        // Both entries are unboxed from Double, so neither may be null. Both x values are shifted
        // to screen, and the band covers the full height.
        if (timeRange != null) {
            int x1 = getXPosition(this.controlCenter.getTimePosition(timeRange[0]), totalTime, width);
            x1 = getXValue(x1, valueScrollbar);
            int x2 = getXPosition(this.controlCenter.getTimePosition(timeRange[1]), totalTime, width);
            x2 = getXValue(x2, valueScrollbar);
            int w = x2 - x1;

            // Colour and composite are restored afterwards so the translucent band does not affect
            // the later layers.
            Color color = g2d.getColor();
            Composite composite = g2d.getComposite();
            g2d.setColor(this.controlCenter.getSelectedColor());
            g2d.setComposite(GraphViewport.POINTCLOUD_TIME_RANGE_COMPOSITE);
            g2d.fillRect(x1, 0, w, height);
            g2d.setColor(color);
            g2d.setComposite(composite);

        }

        // repaint the axis panels, so they stay in sync with the graph
        this.tab.getHorizontalPanel().repaint();
        this.tab.getVerticalPanel().repaint();

        // draw a vertical line at each map time position
        ArrayList<TimePosition> timesMapPositions = this.controlCenter.getTimesMapPosition();
        // Each map time position is drawn as a 2-pixel black vertical line over the full height,
        // with the colour and stroke restored after every line.
        if (timesMapPositions.size() > 0) {

            TimePosition timeMapPosition;
            double doubleTime;
            int x;
            for (int i=0; i<timesMapPositions.size(); ++i) {
                timeMapPosition = timesMapPositions.get(i);
                doubleTime = timeMapPosition.getTime();
                x = getXPosition(this.controlCenter.getTimePosition(doubleTime), totalTime, width);
                x = getXValue(x, valueScrollbar);
                // draw line
                Color border2DColor = g2d.getColor();
                Stroke stroke2D = g2d.getStroke();
                g2d.setColor(Color.BLACK);
                g2d.setStroke(new BasicStroke(2f));
                g2d.drawLine(x, 0, x, height);
                g2d.setColor(border2DColor);
                g2d.setStroke(stroke2D);

            }

        }

        // draw the tooltip of the gcp hovering
        if (this.hoveredGcp != null) {

            String idGCP = this.hoveredGcp.getIdGcp();

            Color border2DColor = g2d.getColor();
            Stroke stroke2D = g2d.getStroke();

            if ( this.controlCenter.isPointSelected(idGCP) ) g2d.setColor(GraphViewport.GCP_COLOR_SELECTED);
            else if (this.hoveredGcp.isMeasured()) g2d.setColor(GraphViewport.GCP_COLOR);
            else g2d.setColor(GraphViewport.GCP_COLOR_NOT_MEARSURED2);

            g2d.setStroke(new BasicStroke(1f));

            // write the id of the gcp
            g2d.drawString(idGCP, this.mousePoint.x, this.mousePoint.y);

            g2d.setColor(border2DColor);
            g2d.setStroke(stroke2D);

        }

    }

    /**
     * Drags change neither the hover state nor the label.
     */
    @Override
    public void mouseDragged (MouseEvent e) {

    }

    /**
     * Clears the hover, then takes the first GCP that passes the same list and display filters as
     * drawing and whose on-screen x is within one pixel of the cursor. With x 300 and scrollbar
     * 100, cursor x 199, 200 or 201 matches. It repaints on every move so the label follows or
     * disappears.
     */
    @Override
    public void mouseMoved (MouseEvent e) {

        this.hoveredGcp = null;
        this.mousePoint = e.getPoint();

        // check if mouse is over a gcp
        if (this.gcps.size() > 0) {

            int x = e.getX();
            GCP gcp;
            for (int i=0; i<this.gcps.size(); ++i) {
                gcp = this.gcps.get(i);

                if (!this.controlCenter.isPointInList(gcp.getIdGcp())) continue;

                if ( !showControlPoint(this.controlCenter, gcp)) continue;

                int gcpX = gcp.getX();
                gcpX = getXValue(gcpX, this.tab.getValueScrollbar());

                if (x > gcpX-2 && x < gcpX+2) {
                    this.hoveredGcp = gcp;
                    break;
                }
            }

        }

        super.repaint();

    }
}
