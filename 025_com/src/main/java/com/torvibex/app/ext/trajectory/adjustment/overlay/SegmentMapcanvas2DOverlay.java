package com.torvibex.app.ext.trajectory.adjustment.overlay;

import com.torvibex.app.ext.trajectory.adjustment.control.ControlCenterAdjustment;
import com.torvibex.app.ext.trajectory.adjustment.model.PointCloudSegment;
import com.torvibex.app.ext.trajectory.adjustment.model.UnprocessedSegment;
import com.torvibex.app.ext.trajectory.tab.GraphViewport;
import com.torvibex.orbit.core.coordinate.CRSCoordinate;
import com.torvibex.orbit.core.coordinate.Coordinate;
import com.torvibex.orbit.core.coordinate.CoordinateModel;
import com.torvibex.orbit.core.coordinate.ext3d.Coord3dDouble;
import com.torvibex.orbit.core.geom.OPoint2D;
import com.torvibex.orbit.core.render.ViewDefinition;
import com.torvibex.orbit.core.spath.SPart;
import com.torvibex.orbit.core.spath.SPath;
import com.torvibex.orbit.system.client.I_ViewportOverlay;
import com.torvibex.orbitx.interactive.path3D.model.TrajectoryLine;
import com.torvibex.orbitx.uif.viewport.I_ViewportComponent;
import com.torvibex.orbitx.uif.viewport.standard.ViewportComponent;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Stroke;
import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.TreeMap;

/**
 * Create overlays in the mapcanvas to show opened segments and adjusted segments.
 */
public final class SegmentMapcanvas2DOverlay implements I_ViewportOverlay {
    private ControlCenterAdjustment controlCenter;

    /**
     * The mapcanvas draws outlines only, so this 8-unit stroke sets the visible width of every
     * segment.
     */
    private final static BasicStroke outlineStroke = new BasicStroke(8f);
    private final static Composite segmentComposite = AlphaComposite.getInstance(AlphaComposite.SRC_OVER,0.8f);

    /**
     * Constructing the overlay registers it with the control center's viewport. That viewport must
     * already exist at this point.
     */
    public SegmentMapcanvas2DOverlay(ControlCenterAdjustment controlcenter) {
        this.controlCenter = controlcenter;
        //subscribe to overlay rendering.
        this.controlCenter.getViewportComponent().addOverlay(this);
    }

    /**
     * Put this overlay on top of all other overlays
     */
    public void moveOverlayToFront(){
        // Reordering is only possible on a ViewportComponent. Any other viewport implementation
        // leaves the order unchanged.
        I_ViewportComponent vp = controlCenter.getViewportComponent();
        //If an invocation with an instance of the ViewportComponent
        if(vp instanceof ViewportComponent){
            ((ViewportComponent)vp).moveOverlayToFront(this);
        }
    }


    /**
     * Builds one two-point part per trajectory line, from the line whose [time1, time2) holds
     * minTime through the line whose (time1, time2] holds maxTime. spath == null also marks that
     * the start has not been found yet. It returns null unless the start line or a later line closes the range, so a
     * partly matched range is never drawn. This differs from the 3D overlay, which keeps every
     * line after the start.
     */
    private static SPath buildTimeRangePath(ViewDefinition viewDefinition, double[] minMaxTime,
                                            ArrayList<TrajectoryLine> ommtaFiles) {
        SPath spath = null;
        boolean followSegments = false;
        double minTime = minMaxTime[0];
        double maxTime = minMaxTime[1];

        for(int s=0; s < ommtaFiles.size(); s++){

            TrajectoryLine ommtaFile = ommtaFiles.get(s);
            double fileMinTime = ommtaFile.getGPSTime1();
            double fileMaxTime = ommtaFile.getGPSTime2();

            //Check if time fits into file times.
            if( spath == null && minTime < fileMaxTime && minTime >= fileMinTime){

                //Found segment with time match at minTime
                //Start to iterate the ommta Lines from this file until
                //we match the maxTime interval.
                followSegments = true;

                //Build a SPath object for storing the future displayed segment.
                spath = new SPath(CoordinateModel.CM_2D);
                //..then I create one SPart that represents the ommtaFile
                spath.addPart(buildLinePart(viewDefinition,ommtaFile));
                //The maxTime may fall within this same line.
                if(maxTime > fileMinTime && maxTime <= fileMaxTime){
                    return spath;
                }


            }else if( followSegments && maxTime > fileMinTime && maxTime <= fileMaxTime){
                //Found the file where maxtime  matches.
                //We add the last line and then we have to exit.
                spath.addPart(buildLinePart(viewDefinition,ommtaFile));
                // Returning here stops any later lines from joining the range.
                return spath;
            }else{
                if(followSegments){
                    //This is a following segment that is in the selected area.
                    //Add it!

                    //Add the start and end position.
                    spath.addPart(buildLinePart(viewDefinition,ommtaFile));
                }
            }
        }

        //The end of the time range was not matched
        return null;
    }

    /**
     * Produces a single straight part between the line's two view coordinates, in render space.
     * The coordinates are read in the view CRS and then mapped through the system-to-render
     * transform.
     */
    private static SPart buildLinePart(ViewDefinition viewDefinition, TrajectoryLine ommtaFile){
        Coord3dDouble coord1 = ommtaFile.getViewCoord1(viewDefinition.getCRS());
        Coord3dDouble coord2 = ommtaFile.getViewCoord2(viewDefinition.getCRS());

        //Apply projection
        Point2D.Double projA = new Point2D.Double(coord1.getX(),coord1.getY());
        // The transform writes its result back into projA, so no extra point is allocated.
        viewDefinition.getWorkSet().getSystemToRenderTransform().transform(projA,projA);

        //position a
        OPoint2D posA = new OPoint2D(projA.getX(), projA.getY(), false);

        //Add the start and end position.
        Point2D.Double projB = new Point2D.Double(coord2.getX(),coord2.getY());
        viewDefinition.getWorkSet().getSystemToRenderTransform().transform(projB,projB);

        //position b
        OPoint2D posB = new OPoint2D(projB.getX(), projB.getY(), false);

        //Draw a line between the two positions.
        SPart part = new SPart(CoordinateModel.CM_2D);
        part.moveTo(posA.getCoordinate());
        part.lineTo(posB.getCoordinate());

        return part;
    }

    /**
     * Both checks must pass before any projection: without a system area or a CRS, neither
     * transform below can run.
     */
    @Override
    public void renderViewportOverlay(Graphics2D g2, ViewDefinition viewDefinition, TreeMap<String, Object> params) {

        //If no system area has been found for the view.
        //Stop rendering.
        if(!viewDefinition.hasSystemArea()) return;

        //If no definition of the CRS - coordinate reference system.
        //Stop here, we cannot project
        if(viewDefinition.getCRS() == null) return;

        boolean showAdjustedSegment = controlCenter.showOpenedSegmentOnMapcanvas();
        boolean showAllSegmentsOnMapcanvas = controlCenter.showAllSegmentsOnMapcanvas();

        if(!showAdjustedSegment && !showAllSegmentsOnMapcanvas){
            return;
        }

        ArrayList<TrajectoryLine> ommtaFiles = controlCenter.getTrajectoryLines();
        if(ommtaFiles == null || ommtaFiles.size() == 0){
            return;
        }

        //---------------- RENDERING -----------------

        Stroke initStroke = g2.getStroke();
        // Saved here and restored in finally, so overlays drawn after this one keep the caller's
        // graphics state.
        RenderingHints initRenderingHints = g2.getRenderingHints();
        Color initColor = g2.getColor();
        Composite initComposite = g2.getComposite();

        try{
            //Setup the stroke and the anti aliasing mode rendering
            g2.setStroke(outlineStroke);
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

            //--------------------------- Adjusted + remove segments ---------------------------//
            //Adjusted segments are drawn first so missing segments are drawn on top of them.

            ArrayList<PointCloudSegment> lstAdjustedSegments  = controlCenter.getAdjustedPointCloudSegments();
            for (int i = 0; i < lstAdjustedSegments.size(); i++) {
                PointCloudSegment segment = lstAdjustedSegments.get(i);
                if(!ControlCenterAdjustment.showSegment(controlCenter, segment.getOmmtaFileSegment(), showAdjustedSegment, showAllSegmentsOnMapcanvas)){
                    continue;
                }
                //This is an adjusted or removed segment. We use it's time range (min,max)
                //to draw the segment.
                double[] minMaxTime = segment.getTimeRange();
                //Sanity check on the time range
                if(minMaxTime==null) continue;

                //Building the final 2D segment for future display.
                SPath path = buildTimeRangePath(viewDefinition, minMaxTime, ommtaFiles);

                // A null path means the time range was not fully matched on the lines. The segment
                // is skipped rather than drawn partially.
                if(path!=null){
                    Composite segComposite;
                    Color segColor;
                    if(segment.isRemovedSegment()){
                        segComposite = segmentComposite;
                        segColor = GraphViewport.REMOVED_STRETCHES_COLOR;
                    }else{
                        segComposite = segmentComposite;
                        segColor = GraphViewport.ADJUSTED_STRETCHES_COLOR_PROCESSED;
                    }
                    g2.setComposite(segComposite);
                    g2.setColor(segColor);
                    g2.draw(path);
                }

            }

            //--------------------------- Unadjusted segments ---------------------------//
            //Unadjusted segments are the segment of the file that don't have adjusted results.

            ArrayList<UnprocessedSegment> lstUnadjustedSegments  = controlCenter.getUnprocessedSegments();
            // Drawn after the adjusted segments, so these lines sit on top where they overlap.
            for (int i = 0; i < lstUnadjustedSegments.size(); i++) {
                UnprocessedSegment segment = lstUnadjustedSegments.get(i);
                if(!ControlCenterAdjustment.showSegment(controlCenter, segment.getOmmtaFile(), showAdjustedSegment, showAllSegmentsOnMapcanvas)){
                    continue;
                }

                CRSCoordinate[] positionRange = segment.getPositionRange();
                //This is am unadjusted segment. We use it's position range
                //to draw the segment on the mapcanvas.

                //this is a collection of 2d segments bounds position
                SPath spath = new SPath(CoordinateModel.CM_2D);

                // n positions give n-1 parts, one per consecutive pair. With fewer than two
                // positions spath stays empty.
                for (int p = 0; p < positionRange.length; p++) {

                    //SKIP the last because it has already been defined by the last position
                    if(p != positionRange.length-1){
                        CRSCoordinate posA = positionRange[p];
                        CRSCoordinate posB = positionRange[p+1];

                        // Positions are moved to the view CRS first. The system-to-render
                        // transform expects view CRS input.
                        CRSCoordinate transPosA = posA.transformTo(viewDefinition.getCRS());
                        CRSCoordinate transPosB = posB.transformTo(viewDefinition.getCRS());

                        Coordinate transPosBa = transPosA.getCoordinate();
                        Coordinate transPosBb = transPosB.getCoordinate();

                        //Apply projection
                        Point2D.Double projA = new Point2D.Double(transPosBa.getX(),transPosBa.getY());
                        viewDefinition.getWorkSet().getSystemToRenderTransform().transform(projA,projA);

                        //position a
                        OPoint2D pA = new OPoint2D(projA.getX(), projA.getY(), false);

                        //Add the start and end position.
                        Point2D.Double projB = new Point2D.Double(transPosBb.getX(),transPosBb.getY());
                        viewDefinition.getWorkSet().getSystemToRenderTransform().transform(projB,projB);

                        //position b
                        OPoint2D pB = new OPoint2D(projB.getX(), projB.getY(), false);

                        //Draw a line between the two positions.
                        SPart part = new SPart(CoordinateModel.CM_2D);
                        part.moveTo(pA.getCoordinate());
                        part.lineTo(pB.getCoordinate());

                        spath.addPart(part);
                    }

                }

                // Set again for every segment, because the colour below changes per segment.
                g2.setComposite(segmentComposite);

                if(segment.isMissingSegment()){
                    g2.setColor(GraphViewport.MISSING_STRETCHES_COLOR);
                }else{
                    g2.setColor(controlCenter.getSelectedColor());
                }

                //Draw the segment
                g2.draw(spath);

            }

            //--------------------------- Gray range segments ---------------------------//
            //The point cloud time range is drawn with the selected color.

            Double[] grayTimeRange  = controlCenter.getPointCloudTimeRange();
            // Drawn last, so the point cloud time range sits above all other segments.
            if(grayTimeRange != null){

                // Copied into a primitive array because buildTimeRangePath takes double[]. The
                // source must hold min then max at indexes 0 and 1.
                double[] minMaxTime = new double[]{grayTimeRange[0],grayTimeRange[1]};

                //Building the final 2D segment for future display.
                SPath spath = buildTimeRangePath(viewDefinition, minMaxTime, ommtaFiles);

                if(spath!= null){
                    Composite segComposite = segmentComposite;
                    Color segColor = controlCenter.getSelectedColor();
                    g2.setComposite(segComposite);
                    g2.setColor(segColor);

                    g2.draw(spath);
                }
            }

        }finally{
            g2.setStroke(initStroke);
            g2.setRenderingHints(initRenderingHints);
            g2.setColor(initColor);
            g2.setComposite(initComposite);
        }

    }

}
