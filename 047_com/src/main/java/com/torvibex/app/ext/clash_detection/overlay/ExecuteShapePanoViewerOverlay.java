package com.torvibex.app.ext.clash_detection.overlay;

import com.torvibex.app.ext.clash_detection.control.ControlPanel;
import com.torvibex.app.ext.clash_detection.control.ExecutePanel;
import com.torvibex.orbit.core.coordinate.CRSCoordinate;
import com.torvibex.orbit.core.coordinate.Coordinate;
import com.torvibex.orbit.core.geom.OLine3D;
import com.torvibex.orbit.core.geom.OPoint3D;
import com.torvibex.orbit.core.geom.ReferenceFrame;
import com.torvibex.orbit.core.render.ViewDefinition;
import com.torvibex.orbit.core.render.ViewProjection;
import com.torvibex.orbit.core.spath.SPart;
import com.torvibex.orbit.core.spath.SPath;
import com.torvibex.orbit.system.client.I_ViewportOverlay;
import com.torvibex.orbitx.uif.viewer.ViewerComponent;
import com.torvibex.tool.message.Message;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Composite;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.Stroke;
import java.util.ArrayList;
import java.util.TreeMap;

/**
 * Viewport overlay drawing the selected clash shapes and the execute point in
 * the panorama viewer.
 */
public final class ExecuteShapePanoViewerOverlay implements I_ViewportOverlay {

    private ControlPanel controlPanel;

    public ExecuteShapePanoViewerOverlay(ControlPanel controlPanel) {
        this.controlPanel = controlPanel;
    }

    /**
     * Draw the closed outline connecting the given points on the image. The
     * cornerpixels are in SCREEN PIXELS.
     */
    private static void drawClosedOutline(Graphics2D g2d, ArrayList<OPoint3D> cornerpixels) {
        // For n points this draws n-1 segments plus one from the first to the last point to close
        // the ring. An empty list draws nothing, and a single point draws a zero-length line onto
        // itself.
        for (int i = 0; i < cornerpixels.size(); i++) {
            if (i == cornerpixels.size() - 1) {
                // close outline by connecting last and zero entries.
                OPoint3D p1 = cornerpixels.get(0);
                OPoint3D p2 = cornerpixels.get(cornerpixels.size() - 1);
                // The (int) casts truncate toward zero rather than round, e.g. 10.9 becomes pixel
                // 10.
                g2d.drawLine((int) p1.getX(), (int) p1.getY(), (int) p2.getX(), (int) p2.getY());
                break;
            } else {
                OPoint3D p1 = cornerpixels.get(i);
                OPoint3D p2 = cornerpixels.get(i + 1);
                g2d.drawLine((int) p1.getX(), (int) p1.getY(), (int) p2.getX(), (int) p2.getY());
            }
        }
    }

    /**
     * Draw line segment between two points in the world frame, clipped at the
     * given depth.
     * 
     * @param ecExecutePanel
     * @param g2d
     * @param referenceFrame
     * @param c1
     * @param c2
     * @param projection
     * @param clipDepth
     */
    private static void drawClippedSegment(ControlPanel ecExecutePanel, Graphics2D g2d,
	    ReferenceFrame referenceFrame, Coordinate c1, Coordinate c2,
	    ViewProjection projection, double clipDepth) {

	// Both ends are moved into world coordinates first, so that clipDepth is compared against
	// world Z.
	OPoint3D wp1 = ecExecutePanel.getWorldPosition(referenceFrame, c1);
	OPoint3D wp2 = ecExecutePanel.getWorldPosition(referenceFrame, c2);

	// Clipp Segment Test
	if (wp1.getZ() < clipDepth && wp2.getZ() < clipDepth) {
	    // The segment lies entirely below the clip depth, so nothing is drawn.
	    return;
	} else {
	    // At least 1 Vertex is above ground.
	    if (wp1.getZ() < clipDepth) {
		// Interpolate Point at Z=clipDepth
		OLine3D segment = new OLine3D(wp1, wp2, false);
		segment.getPointAtZTo(clipDepth, wp1);
	    }
	    // The both-below case has already returned, so at most one endpoint is ever replaced here.
	    if (wp2.getZ() < clipDepth) {
		// Interpolate Point at Z=clipDepth
		OLine3D segment = new OLine3D(wp1, wp2, false);
		segment.getPointAtZTo(clipDepth, wp2);
	    }
	}

	// Draw Clipped Segment
	OPoint3D w1 = wp1.copy(true);
	OPoint3D w2 = wp2.copy(true);

	OPoint3D p1 = OPoint3D.create();
	boolean b1 = projection.worldToPixel(w1, p1);

	OPoint3D p2 = OPoint3D.create();
	boolean b2 = projection.worldToPixel(w2, p2);

	// A segment is drawn only if both ends project; one end outside the projection drops the whole
	// segment.
	if (b1 && b2) {
	    // Visible Segment
	    g2d.drawLine((int) p1.getX(), (int) p1.getY(), (int) p2.getX(), (int) p2.getY());
	}
    }

    private static void drawShapePath(ControlPanel ecExecutePanel, Graphics2D g2d, SPath shape,
	    ReferenceFrame referenceFrame, ViewProjection projection, Color color, double clipDepth) {

	// Clipped mode draws each segment on its own, so it can be cut at clipDepth. Full mode draws
	// the whole outline without clipping.
	if (ecExecutePanel.cutBottomExecute()) {
	    // Draw segment by segment
	    g2d.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 1.0f));
	    g2d.setColor(color);
	    for (int j = 0; j < shape.getPartCount(); j++) {
		SPart part = shape.getPart(j);
		for (int i = 0; i < part.getCoordinateCount(); i++) {
		    // The last index draws the closing segment from the first to the last coordinate of
		    // this part, so each part is closed on its own.
		    if (i == part.getCoordinateCount() - 1) {
			// Last Segment
			drawClippedSegment(ecExecutePanel, g2d, referenceFrame,
				part.getCoordinate(0),
				part.getCoordinate(part.getCoordinateCount() - 1), projection,
				clipDepth);
			break;
		    } else {
			// Draw Inner Segment
			drawClippedSegment(ecExecutePanel, g2d, referenceFrame,
				part.getCoordinate(i), part.getCoordinate(i + 1), projection,
				clipDepth);
		    }
		}
	    }
	} else {
	    // Full Shape Draw, each part closed on its own
	    for (int j = 0; j < shape.getPartCount(); j++) {
		SPart part = shape.getPart(j);
		// Transform Coordinates in World Frame
		ArrayList<OPoint3D> shapePathWorld = new ArrayList<OPoint3D>();
		for (int i = 0; i < part.getCoordinateCount(); i++) {
		    Coordinate coord = part.getCoordinate(i);
		    OPoint3D wp = ecExecutePanel.getWorldPosition(referenceFrame, coord);
		    OPoint3D w = wp.copy(true);
		    OPoint3D p = OPoint3D.create();
		    boolean b = projection.worldToPixel(w, p);
		    if (b) {
			// The list holds pixel positions. Points that fail to project are skipped, so the
			// outline joins their visible neighbours directly.
			shapePathWorld.add(p);
		    }
		}

		// Draw Closed Outline
		g2d.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 1.0f));
		g2d.setColor(color);
		drawClosedOutline(g2d, shapePathWorld);
	    }

	}

    }

    public final void renderViewportOverlay(Graphics2D g2d, ViewDefinition vd,
	    TreeMap<String, Object> context) {
	/** Image Overlay handlers set in Context */
	ViewerComponent compOverlay = (ViewerComponent) context.get("VIEWER");
	// The overlay needs the VIEWER entry in the context and draws nothing without it.
	if (compOverlay == null) {
	    return;
	}

	/** Get Is Static */
	boolean bIsStatic = false;
	// A missing STATIC entry is treated as a dynamic view.
	Boolean bIsStaticKey = (Boolean) context.get("STATIC");
	if (bIsStaticKey != null) {
	    bIsStatic = bIsStaticKey.booleanValue();
	}

	/** Get Dimension of Overlay Area */
	Component c = compOverlay.getComponent();
	Dimension d = (Dimension) context.get("DIMENSION");
	if (d == null) {
	    d = new Dimension(c.getWidth(), c.getHeight());
	}

	if (controlPanel.getClashDetectionDataType() == null) {
	    return;
	}

	if (bIsStatic) {
	    return; // not in Static views
	} else {

	    //
	    // Render Dynamic Overlays
	    //

	    /** Get Projection */
	    ViewProjection projection = vd.getProjection();

	    /** Paint */
	    Graphics2D g = g2d;

	    // Store the graphics configuration so we can restore it afterwards.
	    Composite oldComposite = g.getComposite();
	    // These settings are restored in the finally block, which also runs on the early returns
	    // and errors below.
	    RenderingHints oldHints = g.getRenderingHints();
	    Stroke oldStroke = g.getStroke();

	    try {
		g.setStroke(new BasicStroke(1));
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

		// Get Shape Path Hit
		SPath hitShape = controlPanel.getSelectedShapeHit();
		if (hitShape == null) {
		    return;
		}

		// Get Shape Reference Point
		OPoint3D pointPathExecute = controlPanel.getMetricPointPathExecute();
		if (pointPathExecute == null) {
		    return;
		}

		// Get Metric Trajectory CRS
		String metricPanoramaCRS = controlPanel.getTrajectManager().getMetricCRS();
		if (metricPanoramaCRS == null) {
		    return;
		}

		// Get Orbit Trajectory CRS
		String orbitPanoramaCRS = projection.getCRS();

		// Transform Point to World
		OPoint3D pointPathWorld = new OPoint3D(pointPathExecute.getX(),
			pointPathExecute.getY(), pointPathExecute.getZ(), true);
		// Move to Panoramic Orbit CRS
		CRSCoordinate orbitCoordShape = new CRSCoordinate(metricPanoramaCRS,
			pointPathWorld.getCoordinate());
		// The execute point is given in the trajectory's metric CRS and must be in the
		// projection's CRS before it can be projected.
		Coordinate panoPointOrbit = orbitCoordShape.transformTo(orbitPanoramaCRS)
			.getCoordinate();
		pointPathWorld.set(OPoint3D.fromCoordinate(panoPointOrbit, false));

		// Default Reference Point of Shape Trajectory in Pixel View
		OPoint3D pointPathPixel = OPoint3D.create();

		// If the execute point is not visible, none of the shapes are drawn either.
		if (!projection.worldToPixel(pointPathWorld.copy(true), pointPathPixel)) {
		    return;
		}

		// Reference Frame computation based on Point and Shape Line Object
		// Get Shape Trajectory Line
		OLine3D trajectLine = controlPanel.getTrajectManager().getMetricProjectionLine(
			pointPathExecute);
		if (trajectLine == null) {
		    return;
		}
		ReferenceFrame referenceFrame = controlPanel.getReferenceFrame(trajectLine,
			pointPathWorld);

		// Depth Clipping with Ground
		OPoint3D minPointFrame = new OPoint3D(hitShape.getBounds2D().getMinX(), 0,
			hitShape.getBounds2D().getMinY(), true);
		OPoint3D minPoint = minPointFrame.copy(true);
		referenceFrame.frameToWorld(minPointFrame, minPoint);

		// The world Z of the shape's lowest bound corner becomes the clip depth shared by all
		// three shape paths.
		double clipDepth = minPoint.getZ();

		//
		// Draw Translated Shape Path in Pano View
		//

		// Draw Shape Path Hit
		if (controlPanel.showHits()) {
		    drawShapePath(controlPanel, g, hitShape, referenceFrame, projection,
			    ExecutePanel.COLOR_HIT, clipDepth);
		}
		// Draw Shape Path Near Hit

		SPath nearHitShape = controlPanel.getSelectedShapeNearHit();
		if (nearHitShape != null) {
		    if (controlPanel.showNearHits()) {
			drawShapePath(controlPanel, g, nearHitShape, referenceFrame,
				projection, ExecutePanel.COLOR_NEAR_HIT, clipDepth);
		    }
		}

		// Draw Shape Path Watch List
		SPath watchListShape = controlPanel.getSelectedShapeWatchList();
		if (watchListShape != null) {
		    if (controlPanel.showWatchList()) {
			drawShapePath(controlPanel, g, watchListShape, referenceFrame, projection,
				ExecutePanel.COLOR_WATCH_LIST, clipDepth);
		    }
		}

		// Draw Color Image
		Image img = ControlPanel.getImagePoint();
		// Negative half sizes centre the image on the point; a 16x16 image is drawn from (x-8,
		// y-8).
		int imgwidth2 = -(img.getWidth(null) / 2);
		int imgheight2 = -(img.getHeight(null) / 2);
		g.drawImage(img, (int) pointPathPixel.getX() + imgwidth2,
			(int) pointPathPixel.getY() + imgheight2, null);
	    } catch (Exception e) {
		// Errors are logged and not rethrown, so one failing frame does not break the viewer's
		// rendering.
		Message.printError("ExecuteShapePanoViewerOverlay", e, "Error while render view overlay");
	    } finally {
		// Restore graphic configuration
		g.setComposite(oldComposite);
		g.setRenderingHints(oldHints);
		g.setStroke(oldStroke);
	    }
	}
    }
}
