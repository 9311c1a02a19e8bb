package com.torvibex.app.ext.trajectory.adjustment.overlay;

import com.torvibex.app.ext.trajectory.adjustment.control.ControlCenterAdjustment;
import com.torvibex.app.ext.trajectory.adjustment.model.PointCloudSegment;
import com.torvibex.app.ext.trajectory.adjustment.model.UnprocessedSegment;
import com.torvibex.app.ext.trajectory.tab.GraphViewport;
import com.torvibex.orbit.core.coordinate.CRSCoordinate;
import com.torvibex.orbit.core.coordinate.Coordinate;
import com.torvibex.orbit.core.coordinate.CoordinateModel;
import com.torvibex.orbit.core.coordinate.ext3d.Coord3dDouble;
import com.torvibex.orbit.core.geom.OLine2D;
import com.torvibex.orbit.core.geom.OPoint2D;
import com.torvibex.orbit.core.object.spatial.SpatialArea;
import com.torvibex.orbit.core.object.spatial.SpatialObject;
import com.torvibex.orbit.core.object.spatial.SpatialPath;
import com.torvibex.orbit.core.render.ObjectProjection;
import com.torvibex.orbit.core.render.ViewDefinition;
import com.torvibex.orbit.core.render.ViewProjection;
import com.torvibex.orbit.core.spath.SPath;
import com.torvibex.orbit.system.client.I_ViewportOverlay;
import com.torvibex.orbitx.interactive.path3D.model.TrajectoryLine;
import com.torvibex.orbitx.uif.viewer.ViewerComponent;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Stroke;
import java.util.ArrayList;
import java.util.TreeMap;

/**
 * Fills a band around each trajectory stretch in the free-moving 3D viewer: adjusted and removed
 * segments by time range, unprocessed ones by position range. It draws nothing for static renders
 * or when both display flags are off.
 */
public final class Segment3DOverlay implements I_ViewportOverlay {
    private ControlCenterAdjustment controlCenter;
    /**
     * Shared by every segment fill. It is source-over at 0.8 alpha, so the trajectory under a band
     * stays faintly visible.
     */
    private final static Composite segmentComposite = AlphaComposite.getInstance(AlphaComposite.SRC_OVER,0.8f);

    public Segment3DOverlay(ControlCenterAdjustment controlcenter) {
        this.controlCenter = controlcenter;
    }


    /**
     * Use the Projector to compute a shape projection and
     * perform the rendering at the same time !
     */
    private static void fillSpatialObject(Graphics2D g,
                                          SpatialObject so,
                                          ViewProjection view2proj,
                                          Composite composite,
                                          Color outlineColor)
    {
        //Get the projected path
        SpatialPath path = (SpatialPath)ObjectProjection.projectSpatialObject(so,null, view2proj);
        //If no projection - just ignore.
        if(path==null) return;

        // The composite and colour are left set on g. The caller's finally block restores them
        // after all segments are drawn.
        g.setComposite(composite);
        g.setColor(outlineColor);
        g.fill(path.getPath());

    }

    /**
     * Appends exactly two points to each list per call, one for each end of the line. This keeps
     * lstPosLeft and lstPosRight the same size, which buildSegmentPath needs. The band half-width
     * is the 1.0 offset used below, measured along the perpendicular.
     */
    private static void addSegmentEdgePoints(ViewProjection view2proj,
                                                    TrajectoryLine ommtaFile,
                                                    ArrayList<Coord3dDouble> lstPosLeft,
                                                    ArrayList<Coord3dDouble> lstPosRight){


        // Both view coordinates of the line are read in this CRS. They are then moved into the
        // projection CRS so the perpendicular offsets are computed in view coordinates.
        String sourceCrsCode = ommtaFile.getCRS();

        CRSCoordinate c1 = new CRSCoordinate(sourceCrsCode, ommtaFile.getViewCoord1());
        CRSCoordinate c2 = new CRSCoordinate(sourceCrsCode, ommtaFile.getViewCoord2());

        // Z comes from these transformed positions. Only X/Y are offset, so each band corner keeps
        // the height of its trajectory end.
        CRSCoordinate transPos1 = c1.transformTo(view2proj.getCRS());
        CRSCoordinate transPos2 = c2.transformTo(view2proj.getCRS());

        Coordinate transPosB1 = transPos1.getCoordinate();
        Coordinate transPosB2 = transPos2.getCoordinate();

        //Store positionA and positionB for creating a segment A to B
        OPoint2D pA = new OPoint2D(transPosB1.getX(), transPosB1.getY(), false);
        OPoint2D pB = new OPoint2D(transPosB2.getX(), transPosB2.getY(), false);

        //Create a line going from the position A to B
        OLine2D lineAB = new OLine2D(pA, pB, true);

        //Create a perpendicular to our line AB in Position A
        OLine2D perpendicularA = lineAB.getPerpendicular(pA);
        //Create a perpendicular to our line AB in Position B
        OLine2D perpendicularB = lineAB.getPerpendicular(pB);

        ///////////////// RECT POINTS /////////////////

        /*
         * A1 ---------- B1
         * A2 ---------- B2
         */

        //Create a line going from pA to the perpendicular line, then get the 2 points at 1 and -1
        //the meters distance from the pA. 1 -> A1 and -1 -> A2
        OLine2D line1A1 = new OLine2D(pA, perpendicularA.getPoint1(), false);
        // +1.0 and -1.0 give points on opposite sides of the line. A1 goes to the left list and A2
        // to the right list.
        OPoint2D pA1 = line1A1.getPointAtDistance(1.0);
        OPoint2D pA2 = line1A1.getPointAtDistance(-1.0);

        //Create a line going from pB to the perpendicular line, then get the 2 points at 1 and -1
        //the meters distance from the pB. 1 -> B1 and -1 -> B2
        OLine2D line2B1 = new OLine2D(pB, perpendicularB.getPoint1(), false);
        OPoint2D pB1 = line2B1.getPointAtDistance(1.0);
        OPoint2D pB2 = line2B1.getPointAtDistance(-1.0);

        //Put the 4 points into an array
        lstPosLeft.add(new Coord3dDouble(pA1.getX(), pA1.getY(), transPosB1.getZ()));
        // Points are appended A then B, so both lists follow the line's direction.
        // buildSegmentPath relies on this to walk the right side in reverse.
        lstPosRight.add(new Coord3dDouble(pA2.getX(), pA2.getY(), transPosB1.getZ()));
        lstPosLeft.add(new Coord3dDouble(pB1.getX(), pB1.getY(), transPosB2.getZ()));
        lstPosRight.add(new Coord3dDouble(pB2.getX(), pB2.getY(), transPosB2.getZ()));
    }

    /**
     * Walks the lines in list order, which assumes they are sorted by GPS time. The walk starts at
     * the line whose [time1, time2) holds minTime and adds every following line. It stops after
     * the line whose (time1, time2] holds maxTime. If no line holds minTime, the lists stay empty.
     * If no later line holds maxTime, every line after the start is added. minMaxTime must hold
     * min at index 0 and max at index 1.
     */
    private static void collectSegmentEdges(ViewProjection view2proj,
                                                     double[] minMaxTime,
                                                     ArrayList<TrajectoryLine> ommtaFiles,
                                                     ArrayList<Coord3dDouble> lstPosLeft,
                                                     ArrayList<Coord3dDouble> lstPosRight ){

        boolean followSegments = false;
        double minTime = minMaxTime[0];
        double maxTime = minMaxTime[1];

        for(int s=0; s < ommtaFiles.size(); s++){

            TrajectoryLine ommtaFile = ommtaFiles.get(s);
            double fileMinTime = ommtaFile.getGPSTime1();
            double fileMaxTime = ommtaFile.getGPSTime2();

            //Check if time fits into file times.
            if( !followSegments && minTime < fileMaxTime && minTime >= fileMinTime){

                //Found segment with time match at minTime
                //Start to iterate the ommta Lines from this file until
                //we match the maxTime interval.
                followSegments = true;

                //Add the start and end position.
                addSegmentEdgePoints(view2proj, ommtaFile, lstPosLeft, lstPosRight);
                // The start line may also hold maxTime; then it is the whole range.
                if(maxTime <= fileMaxTime){
                    break;
                }

            }else if( followSegments && maxTime > fileMinTime && maxTime <= fileMaxTime){
                //Found the file where maxtime  matches.
                //We add the last edge points and then we have to exit.
                addSegmentEdgePoints(view2proj, ommtaFile, lstPosLeft, lstPosRight);
                // The line holding maxTime is the last one in the range. Lines after it must not
                // widen the band.
                break;
            }else{
                if(followSegments){
                    //This is a following segment that is in the selected area.
                    //Add it!

                     //Add the start and end position.
                    addSegmentEdgePoints(view2proj, ommtaFile, lstPosLeft, lstPosRight);
                }
            }
        }

    }

    /**
     * For n positions this builds n-1 consecutive pairs, each adding two points per list. Inner
     * positions therefore appear twice: as the end of one pair and the start of the next. Fewer
     * than two positions add nothing, and the caller then skips the segment.
     */
    private static void addPositionEdgePoints(ViewProjection view2proj,
                                       CRSCoordinate[] pointCloudPositions,
                                       ArrayList<Coord3dDouble> lstPosLeft,
                                       ArrayList<Coord3dDouble> lstPosRight){

        for (int p = 0; p < pointCloudPositions.length; p++) {

            // The last position has no successor. It was already used as posB of the previous
            // pair.
            if(p != pointCloudPositions.length-1){
                CRSCoordinate posA = pointCloudPositions[p];
                CRSCoordinate posB = pointCloudPositions[p+1];

                CRSCoordinate transPosA = posA.transformTo(view2proj.getCRS());
                CRSCoordinate transPosB = posB.transformTo(view2proj.getCRS());

                Coordinate transPosBa = transPosA.getCoordinate();
                Coordinate transPosBb = transPosB.getCoordinate();

                //Store positionA and positionB for creating a segment A to B
                OPoint2D pA = new OPoint2D(transPosBa.getX(), transPosBa.getY(), false);
                OPoint2D pB = new OPoint2D(transPosBb.getX(), transPosBb.getY(), false);

                //Create a line going fro the position A to B
                OLine2D lineAB = new OLine2D(pA, pB, true);

                //Create a perpendicular to our line AB in Position A
                OLine2D perpendicularA = lineAB.getPerpendicular(pA);
                //Create a perpendicular to our line AB in Position B
                OLine2D perpendicularB = lineAB.getPerpendicular(pB);

                ///////////////// RECT POINTS /////////////////

                /*
                 * A1 ---------- B1
                 * A2 ---------- B2
                 */

                //Create a line going from pA to the perpendicular line, then get the 2 points at 1 and -1
                //the meters distance from the pA. 1 -> A1 and -1 -> A2
                OLine2D line1A1 = new OLine2D(pA, perpendicularA.getPoint1(), false);
                OPoint2D pA1 = line1A1.getPointAtDistance(1.0);
                OPoint2D pA2 = line1A1.getPointAtDistance(-1.0);

                //Create a line going from pB to the perpendicular line, then get the 2 points at 1 and -1
                //the meters distance from the pB. 1 -> B1 and -1 -> B2
                OLine2D line2B1 = new OLine2D(pB, perpendicularB.getPoint1(), false);
                OPoint2D pB1 = line2B1.getPointAtDistance(1.0);
                OPoint2D pB2 = line2B1.getPointAtDistance(-1.0);

                //Put the 4 points into an array
                lstPosLeft.add(new Coord3dDouble(pA1.getX(), pA1.getY(), transPosBa.getZ()));
                lstPosRight.add(new Coord3dDouble(pA2.getX(), pA2.getY(), transPosBa.getZ()));
                lstPosLeft.add(new Coord3dDouble(pB1.getX(), pB1.getY(), transPosBb.getZ()));
                lstPosRight.add(new Coord3dDouble(pB2.getX(), pB2.getY(), transPosBb.getZ()));

            }

        }
    }

    /**
     * Joins the two sides into one closed ring: left forwards, then right backwards. Example: left
     * L0..L3 and right R0..R3 give L0 L1 L2 L3 R3 R2 R1 R0, then close. Lists of different sizes
     * cannot be paired into a ring, so null is returned.
     */
    private static SPath buildSegmentPath(ArrayList<Coord3dDouble> lstPosLeft, ArrayList<Coord3dDouble> lstPosRight){

        //Is this an valid array ?
        if(lstPosLeft.size() != lstPosRight.size()){
            return null;
        }

        //Create our segment as a closed 3D path: the left side forwards,
        //then the right side backwards.
        SPath spath = new SPath(CoordinateModel.CM_3D);

        //Draw our surface using the position array
        for(int i=0; i < lstPosLeft.size(); i++){

            // The first left point starts the ring. Every later point, including all right-side
            // points, continues it.
            if(i==0) spath.moveTo(lstPosLeft.get(i));
            else  spath.lineTo(lstPosLeft.get(i));

        }

        // Reverse order brings the outline back along the other side instead of crossing the band.
        for(int i= lstPosRight.size()-1; i >= 0; i--){
            spath.lineTo(lstPosRight.get(i));
        }

        //Close the surface
        spath.close();

        return spath;

    }

    /**
     * Each early return below leaves g2 untouched. The graphics state is only changed inside the
     * try block.
     */
    @Override
    public void renderViewportOverlay(Graphics2D g2, ViewDefinition viewDefinition, TreeMap<String, Object> params) {

        boolean showAdjustedSegment = controlCenter.showOpenedSegmentOnMapcanvas();
        boolean showAllSegmentsOnMapcanvas = controlCenter.showAllSegmentsOnMapcanvas();

        if(!showAdjustedSegment && !showAllSegmentsOnMapcanvas){
            return;
        }

        ArrayList<TrajectoryLine> ommtaFiles = controlCenter.getTrajectoryLines();
        // Without trajectory lines no time range can be mapped to positions, so nothing can be
        // drawn.
        if(ommtaFiles == null || ommtaFiles.size() == 0){
            return;
        }

        //Retrieving the viewer
        ViewerComponent viewer = (ViewerComponent)params.get("VIEWER");
        if(viewer==null){
            return;
        }

        // Fixed viewers get no bands here.
        if(!viewer.getViewer().isFreeMoving()){
            //Only show on a free moving view
            return;
        }

        //Get whether this operation has been asked for a static view
        Boolean isStatic = (Boolean)params.get("STATIC");
        // A missing STATIC entry counts as a non-static render.
        if(isStatic == null) isStatic = Boolean.FALSE;
        //If that's true then stop here.
        if(isStatic) return;

        //---------------- RENDERING -----------------

        ViewProjection view2proj = viewDefinition.getProjection();

        // Saved here and restored in finally, so overlays drawn after this one keep the caller's
        // stroke, hints, colour and composite, even if drawing throws.
        Stroke initStroke = g2.getStroke();
        RenderingHints initRenderingHints = g2.getRenderingHints();
        Color initColor = g2.getColor();
        Composite initComposite = g2.getComposite();

        try{
            //Setup the anti aliasing mode rendering
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

            //--------------------------- Adjusted + remove segments ---------------------------//
            //Adjusted segments are drawn first so missing segments are drawn on top of them.

            ArrayList<PointCloudSegment> lstAdjustedSegments  = controlCenter.getAdjustedPointCloudSegments();
            for (int i = 0; i < lstAdjustedSegments.size(); i++) {
                PointCloudSegment segment = lstAdjustedSegments.get(i);
                // Which segments appear depends on the opened-segment and all-segments flags,
                // through showSegment.
                if(!ControlCenterAdjustment.showSegment(controlCenter, segment.getOmmtaFileSegment(), showAdjustedSegment, showAllSegmentsOnMapcanvas)){
                    continue;
                }
                //This is an adjusted or removed segment. We use it's time range (min,max)
                //to draw the segment area.
                double[] minMaxTime = segment.getTimeRange();
                //Sanity check on the time range
                if(minMaxTime==null) continue;

                ArrayList<Coord3dDouble> lstPosLeft = new ArrayList<Coord3dDouble>();
                ArrayList<Coord3dDouble> lstPosRight = new ArrayList<Coord3dDouble>();
                collectSegmentEdges(view2proj, minMaxTime, ommtaFiles, lstPosLeft, lstPosRight);

                // Empty lists mean no line holds the segment's minTime, so there is no band to
                // draw.
                if(lstPosLeft.size() == 0 || lstPosRight.size() == 0){
                    continue;
                }

                // Both kinds use the same composite. Only the colour tells removed and adjusted
                // segments apart.
                Composite segComposite;
                Color segColor;
                if(segment.isRemovedSegment()){
                    //This is a removed segment. Draw it with the removed color
                    segComposite = segmentComposite;
                    segColor = GraphViewport.REMOVED_STRETCHES_COLOR;
                }else{
                    //This is an adjusted segment. Draw it with the adjusted color
                    segComposite = segmentComposite;
                    segColor = GraphViewport.ADJUSTED_STRETCHES_COLOR_PROCESSED;
                }

                //Building the segment area for display.
                SPath spath = buildSegmentPath(lstPosLeft, lstPosRight);
                if(spath == null){
                    continue;
                }
                // The path is still in projection CRS coordinates. fillSpatialObject projects it
                // to screen space when it fills.
                SpatialArea area = new SpatialArea(spath);
                fillSpatialObject(g2, area, view2proj, segComposite, segColor);
            }

            //--------------------------- Unadjusted segments ---------------------------//
            //Unadjusted segments are the segment of the file that don't have adjusted results.

            ArrayList<UnprocessedSegment> lstUnadjustedSegments  = controlCenter.getUnprocessedSegments();
            // Drawn after the adjusted segments, so these fills sit on top where they overlap.
            for (int i = 0; i < lstUnadjustedSegments.size(); i++) {
                UnprocessedSegment segment = lstUnadjustedSegments.get(i);
                if(!ControlCenterAdjustment.showSegment(controlCenter, segment.getOmmtaFile(), showAdjustedSegment, showAllSegmentsOnMapcanvas)){
                    continue;
                }

                CRSCoordinate[] positionRange = segment.getPositionRange();

                ArrayList<Coord3dDouble> lstPosLeft = new ArrayList<Coord3dDouble>();
                ArrayList<Coord3dDouble> lstPosRight = new ArrayList<Coord3dDouble>();
                addPositionEdgePoints(view2proj, positionRange, lstPosLeft, lstPosRight);

                if(lstPosLeft.size() == 0 || lstPosRight.size() == 0){
                    continue;
                }

                //Building the segment area for display.
                SPath spath = buildSegmentPath(lstPosLeft, lstPosRight);
                if(spath == null){
                    continue;
                }
                SpatialArea area = new SpatialArea(spath);
                Composite segComposite = segmentComposite;
                // The selected colour is the default. Missing segments override it with their own
                // colour.
                Color segColor = controlCenter.getSelectedColor();
                if(segment.isMissingSegment()){
                     segColor = GraphViewport.MISSING_STRETCHES_COLOR;
                }

                fillSpatialObject(g2, area, view2proj, segComposite, segColor);
            }

        }finally{
            g2.setStroke(initStroke);
            g2.setRenderingHints(initRenderingHints);
            g2.setColor(initColor);
            g2.setComposite(initComposite);
        }

    }

}
