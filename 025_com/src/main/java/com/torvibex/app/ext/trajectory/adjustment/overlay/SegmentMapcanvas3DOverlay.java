/*
 * Draws trajectory segments as thick, translucent lines over a 3D viewer. The constructor
 * registers the overlay with the control center's viewer component. On each render,
 * renderViewportOverlay checks the system area, the two show flags and the trajectory lines, then
 * hands the work to a new GraphicRenderer. That renderer draws three layers in order, each later
 * one painting over the earlier ones: adjusted point cloud segments matched to trajectory lines by
 * GPS time, unprocessed segments built from their position arrays, and the slider time range.
 * Every vertex is projected to pixels through the view projection, and the Graphics2D state is
 * restored afterwards.
 */
package com.torvibex.app.ext.trajectory.adjustment.overlay;

import com.torvibex.app.ext.trajectory.adjustment.control.ControlCenterAdjustment;
import com.torvibex.app.ext.trajectory.adjustment.model.PointCloudSegment;
import com.torvibex.app.ext.trajectory.adjustment.model.UnprocessedSegment;
import com.torvibex.app.ext.trajectory.tab.GraphViewport;
import com.torvibex.orbit.core.coordinate.CRSCoordinate;
import com.torvibex.orbit.core.coordinate.Coordinate;
import com.torvibex.orbit.core.coordinate.CoordinateModel;
import com.torvibex.orbit.core.coordinate.ext3d.Coord3dDouble;
import com.torvibex.orbit.core.geom.OPoint3D;
import com.torvibex.orbit.core.render.ViewDefinition;
import com.torvibex.orbit.core.render.ViewProjection;
import com.torvibex.orbit.core.spath.SPart;
import com.torvibex.orbit.core.spath.SPath;
import com.torvibex.orbit.system.client.I_ViewportOverlay;
import com.torvibex.orbitx.interactive.path3D.model.TrajectoryLine;
import com.torvibex.orbitx.uif.viewer.ViewerComponent;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Stroke;
import java.util.ArrayList;
import java.util.TreeMap;

public final class SegmentMapcanvas3DOverlay implements I_ViewportOverlay {
    /* ********************************************************************** */
    /* Static fields		                                                  */
    /* ********************************************************************** */
    private static final BasicStroke highlightStroke = new BasicStroke(8);
    /**
     * Source-over at 0.8 alpha draws every highlight at 80% opacity, so the view underneath stays
     * faintly visible where lines cover it.
     */
    private static final Composite alphaComposite = AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.8f);

    /* ********************************************************************** */
    /* Fields       		                                                  */
    /* ********************************************************************** */
    private ControlCenterAdjustment controlCenter;

    /* ********************************************************************** */
    /* Constructor		                                                      */
    /* ********************************************************************** */
    /**
     * Creates a new instance of a SegmentMapcanvas3DOverlay object connected to the
     * given control center.
     *
     * @param controlCenter The control center with which the overlay is
     * connected to.
     */
    public SegmentMapcanvas3DOverlay(ControlCenterAdjustment controlCenter) {
        // The field is set before registration because renderViewportOverlay and the renderer read
        // all their data and colors through it; a null control center fails on the next line.
        this.controlCenter = controlCenter;
        // register overlay at viewer component
        this.controlCenter.getViewerComponent().addOverlay(this);
    }

    /* ********************************************************************** */
    /* Public methods		                                                  */
    /* ********************************************************************** */
    /**
     * Moves the overlay to the front of the overlay list.
     */
    public final void moveOverlayToFront() {
        ViewerComponent viewerComponent = this.controlCenter.getViewerComponent();
        viewerComponent.moveOverlayToFront(this);
    }
    /* -------------------------------------------------------------------------- */
    /* Private methods                                                            */
    /* -------------------------------------------------------------------------- */
	/*
	 * Creates an SPath object containing the trajectory lines of the given
	 * time range. Method returns null if the end of the time range is not reached.
	 */
	private static SPath createTimeRangePath(ViewProjection projection, double[] timeRange, ArrayList<TrajectoryLine> trajectoryLines) {
		// Stays null until a line containing the start time is found. If no line closes the range,
		// the loop ends and null is returned, so a range running past the last line draws nothing.
		SPath timeRangeSPath = null;
		// get start, end time
		double startTime = timeRange[0];
		double endTime = timeRange[1];
		// iterate the trajectory lines
		for (int i = 0; i < trajectoryLines.size(); i++) {
			TrajectoryLine trajectoryLine;

			trajectoryLine = trajectoryLines.get(i);
			// get GPS times
			double gpsTime1 = trajectoryLine.getGPSTime1();
			double gpsTime2 = trajectoryLine.getGPSTime2();
			// The start test is half-open, so a start time equal to a shared boundary belongs to
			// the later line: 10 matches [10,20), not [0,10). An end time within the start line
			// closes the path at that line.
			if (timeRangeSPath == null && startTime < gpsTime2 && startTime >= gpsTime1) {
				timeRangeSPath = new SPath(CoordinateModel.CM_3D);
				SPart part;

				// A line that cannot be projected is left out, but the walk goes on, so the path
				// can have gaps or no parts at all.
				if ((part = createLinePart(projection, trajectoryLine)) != null)
					timeRangeSPath.addPart(part);
				// A range lying inside one line, such as [12,18] within [10,20), returns right
				// away as a single-part path.
				if (endTime <= gpsTime2)
					return timeRangeSPath;
			} else if (timeRangeSPath != null && endTime > gpsTime1 && endTime <= gpsTime2) {
				SPart part;

				if ((part = createLinePart(projection, trajectoryLine)) != null)
					timeRangeSPath.addPart(part);

				return timeRangeSPath;
			} else if (timeRangeSPath != null) {
				// Lines wholly between the start line and the closing line are added as they come.
				SPart part = createLinePart(projection, trajectoryLine);
				if (part != null) timeRangeSPath.addPart(part);
			}
		}
		return null;
	}
	/*
	 * Creates a path part for the given trajectory line. Method
	 * returns null if line is not visible.
	 */
	private static SPart createLinePart(ViewProjection projection, TrajectoryLine trajectoryLine) {
		// Both endpoints are fetched in the projection's CRS so worldToPixel receives coordinates
		// in the system it expects.
		Coord3dDouble viewCoord1 = trajectoryLine.getViewCoord1(projection.getCRS());
		Coord3dDouble viewCoord2 = trajectoryLine.getViewCoord2(projection.getCRS());
		OPoint3D p1 = OPoint3D.fromCoordinate(viewCoord1, false);
		OPoint3D pixel1 = OPoint3D.create();
		boolean valid1 = projection.worldToPixel(p1, pixel1);
		OPoint3D p2 = OPoint3D.fromCoordinate(viewCoord2, false);
		OPoint3D pixel2 = OPoint3D.create();
		boolean valid2 = projection.worldToPixel(p2, pixel2);
		// If either endpoint fails to project, the whole line is dropped. No partial segment is
		// clipped.
		if (valid1 && valid2) {
			SPart part = new SPart(CoordinateModel.CM_3D);
			// The part holds pixel coordinates, so the path can be drawn straight onto the
			// screen-space Graphics2D.
			part.moveTo(pixel1.getCoordinate());
			part.lineTo(pixel2.getCoordinate());
			return part;
		}
		return null;
	}
    /* -------------------------------------------------------------------------- */


    /* ********************************************************************** */
    /* Implementation of the I_ViewportOverlay interface                      */
    /* ********************************************************************** */
    /**
     * Renders the segment overlay.
     */
    public final void renderViewportOverlay(Graphics2D g2, ViewDefinition current,
            TreeMap<String, Object> objList) {
        // is system area set ?
        if (!current.hasSystemArea()) {
            // Without a system area nothing is drawn, and the graphics state is never touched.
            return;
        }
        // render only if segments are to be shown
        boolean showOpenedSegment = this.controlCenter.showOpenedSegmentOnMapcanvas();
        boolean showAllSegments = this.controlCenter.showAllSegmentsOnMapcanvas();
        // With both flags off, no segment could pass showSegment, so the rendering is skipped
        // entirely.
        if (!showOpenedSegment && !showAllSegments) {
            return;
        }
		// get trajectory lines
		ArrayList<TrajectoryLine> trajectoryLines;
		// A null or empty list ends the render before any layer is drawn, including the
		// unprocessed segments that do not use these lines.
		if ((trajectoryLines = this.controlCenter.getTrajectoryLines()) == null || (trajectoryLines.size() == 0))
			return;
        // get view projection
        ViewProjection projection = current.getProjection();
        // create graphic object
        GraphicRenderer graphicRenderer = new GraphicRenderer(showOpenedSegment, showAllSegments, trajectoryLines, projection, g2);
        // A fresh renderer per call holds this call's flags, lines, projection and graphics, so
        // all three layers use the same snapshot.
        graphicRenderer.renderGraphics();
    }


    /**
     * An inner class, so it reads the enclosing overlay's controlCenter for segment lists and
     * colors.
     */
    private class GraphicRenderer {
        private final boolean showOpenedSegment;
        private final boolean showAllSegments;
        private final ArrayList<TrajectoryLine> trajectoryLines;
        private final ViewProjection projection;
        private final Graphics2D g2;

        GraphicRenderer(boolean showOpenedSegment, boolean showAllSegments, ArrayList<TrajectoryLine> trajectoryLines, ViewProjection projection, Graphics2D g2) {
            this.showOpenedSegment = showOpenedSegment;
            this.showAllSegments = showAllSegments;
            this.trajectoryLines = trajectoryLines;
            this.projection = projection;
            this.g2 = g2;
        }

        /**
         * Renders the segment overlay.
         */
        public final void renderGraphics() {
            // store graphic object properties
            Stroke defStroke = this.g2.getStroke();
            // The stroke, all rendering hints, the color and the composite are saved so the
            // finally block can put the graphics back for whatever draws next.
            RenderingHints defRenderingHints = this.g2.getRenderingHints();
            Color defColor = this.g2.getColor();
            Composite defComposite = this.g2.getComposite();

            // The try/finally restores the state even when a segment or projection call throws
            // partway through.
            try {
                // set stroke
                this.g2.setStroke(highlightStroke);
                this.g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
    
                // draw adjusted point cloud segment lines
                ArrayList<PointCloudSegment> segments = controlCenter.getAdjustedPointCloudSegments();
                for (int i = 0; i < segments.size(); i++) {
                    PointCloudSegment segment = segments.get(i);
                    // The per-segment decision comes from showSegment, given the segment's file
                    // and both flags.
                    if (ControlCenterAdjustment.showSegment(controlCenter, segment.getOmmtaFileSegment(), this.showOpenedSegment, this.showAllSegments)) {
                        double[] timeRange = segment.getTimeRange();
                        // A segment without a time range cannot be matched to trajectory lines, so
                        // it is skipped.
                        if (timeRange == null) {
                            continue;
                        }
                        // A null path means the start was not found or the end lies beyond the
                        // last line; such a segment is not drawn.
                        SPath path = createTimeRangePath(this.projection, timeRange, this.trajectoryLines);
                        if (path != null) {
                            // Removed and processed segments differ only in color. Both use the
                            // same translucent composite.
                            if (segment.isRemovedSegment()) {
                                this.g2.setComposite(alphaComposite);
                                this.g2.setColor(GraphViewport.REMOVED_STRETCHES_COLOR);
                            } else {
                                this.g2.setComposite(alphaComposite);
                                this.g2.setColor(GraphViewport.ADJUSTED_STRETCHES_COLOR_PROCESSED);
                            }
                            this.g2.draw(path);
                        }
                    }
                }

                // draw unprocessed segment lines
                ArrayList<UnprocessedSegment> unprocessedSegments = controlCenter.getUnprocessedSegments();
                for (int i = 0; i < unprocessedSegments.size(); i++) {
                    UnprocessedSegment segment = unprocessedSegments.get(i);
                    if (ControlCenterAdjustment.showSegment(controlCenter, segment.getOmmtaFile(), this.showOpenedSegment, this.showAllSegments)) {
                        // create unprocessed segment path
                        CRSCoordinate rangePositions[] = segment.getPositionRange();
                        SPath path = new SPath(CoordinateModel.CM_3D);
                        // Each position is joined to the next one, so n positions give n-1 parts;
                        // for example, 4 positions give 3 lines. The last index has no successor
                        // and is skipped.
                        for (int index = 0; index < rangePositions.length; index++) {
                            if (index == (rangePositions.length - 1))
                                continue;

                            // Every pair is transformed to the projection CRS independently, so
                            // interior positions are transformed twice.
                            CRSCoordinate viewCoord1 = rangePositions[index].transformTo(this.projection.getCRS());
                            CRSCoordinate viewCoord2 = rangePositions[index + 1].transformTo(this.projection.getCRS());
                            Coordinate coord1 = viewCoord1.getCoordinate();
                            Coordinate coord2 = viewCoord2.getCoordinate();
                            OPoint3D p1 = OPoint3D.fromCoordinate(coord1, false);
                            OPoint3D xy1 = OPoint3D.create();
                            boolean valid1 = this.projection.worldToPixel(p1, xy1);
                            OPoint3D p2 = OPoint3D.fromCoordinate(coord2, false);
                            OPoint3D xy2 = OPoint3D.create();
                            boolean valid2 = this.projection.worldToPixel(p2, xy2);
                            // As in createLinePart, a pair is used only when both ends project.
                            if (valid1 && valid2) {
                                // create part
                                SPart part = new SPart(CoordinateModel.CM_3D);
                                part.moveTo(xy1.getCoordinate());
                                part.lineTo(xy2.getCoordinate());
                                // add to path
                                if (part != null) path.addPart(part);
                            }
                        }
        
                        // draw segment
                        this.g2.setComposite(alphaComposite);
                        // Missing segments get a fixed color. All other unprocessed segments take
                        // the control center's current selected color.
                        if (segment.isMissingSegment()) {
                            this.g2.setColor(GraphViewport.MISSING_STRETCHES_COLOR);
                        } else {
                            this.g2.setColor(controlCenter.getSelectedColor());
                        }
                        this.g2.draw(path);
                    }
                }

                // slider values range
                Double[] sliderValuesRange = controlCenter.getPointCloudTimeRange();
                if ((sliderValuesRange != null)) {
                    // The boxed slider values are copied into a primitive array because
                    // createTimeRangePath takes double[].
                    double[] timeRange = new double[2];
                    timeRange[0] = sliderValuesRange[0];
                    timeRange[1] = sliderValuesRange[1];
                    SPath path = createTimeRangePath(this.projection, timeRange, this.trajectoryLines);
                    if (path != null) {
                        this.g2.setComposite(alphaComposite);
                        // The slider range uses the selected color and is drawn last, so it lies
                        // on top of the segment layers.
                        this.g2.setColor(controlCenter.getSelectedColor());
                        this.g2.draw(path);
                    }
                }
            } finally {
                // restore graphic object properties
                this.g2.setStroke(defStroke);
                // The saved hints are restored with setRenderingHints, which also clears the
                // antialiasing hint set above.
                this.g2.setRenderingHints(defRenderingHints);
                this.g2.setColor(defColor);
                this.g2.setComposite(defComposite);
            }
        }
    }
}
