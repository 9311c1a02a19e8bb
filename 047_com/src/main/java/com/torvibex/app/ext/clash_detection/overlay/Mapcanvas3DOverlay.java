package com.torvibex.app.ext.clash_detection.overlay;

import com.torvibex.app.ext.clash_detection.control.ControlPanel;
import com.torvibex.orbit.core.coordinate.CRSCoordinate;
import com.torvibex.orbit.core.coordinate.Coordinate;
import com.torvibex.orbit.core.coordinate.ext3d.Coord3dDouble;
import com.torvibex.orbit.core.geom.OPoint3D;
import com.torvibex.orbit.core.object.spatial.SpatialBounds;
import com.torvibex.orbit.core.render.ViewDefinition;
import com.torvibex.orbit.core.render.ViewProjection;
import com.torvibex.orbit.system.client.I_ViewportOverlay;
import com.torvibex.orbitx.pointcloud.model.CloudPoint;
import com.torvibex.orbitx.pointcloud.tool.clearance.ClearanceObject;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Composite;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.Stroke;
import java.util.ArrayList;
import java.util.TreeMap;

/**
 * Rendering control class for the 3D scene
 */
public final class Mapcanvas3DOverlay implements I_ViewportOverlay {

    // Font for text labels
    private static final Font labelFont = new Font("Dialog", Font.BOLD, 14);

    private ControlPanel controlPanel;

    public Mapcanvas3DOverlay(ControlPanel controlPanel) {
	this.controlPanel = controlPanel;
	// Constructing the overlay registers it with the 3D viewport, so no separate registration step
	// is needed.
	this.controlPanel.getViewportComponent3D().addOverlay(this);
    }

    /**
     * Draw markers over the points of the object
     * 
     * @param g2d
     * @param cObject
     * @param projection
     * @param pointcloudCRS
     */
    private static void drawObjectPoints(Graphics2D g2d, ClearanceObject cObject,
	    ViewProjection projection, String pointcloudCRS) {

	// Only the case-sensitive types "Hit", "Near" and "Watch" are drawn, and other types are
	// ignored. A null type throws.
	String sType = cObject.getType();

	if (sType.equals("Hit")) {
	    drawPointMarkers(g2d, cObject, projection, pointcloudCRS);
	}

	if (sType.equals("Near")) {
	    drawPointMarkers(g2d, cObject, projection, pointcloudCRS);
	}

	if (sType.equals("Watch")) {
	    drawPointMarkers(g2d, cObject, projection, pointcloudCRS);
	}
    }

    private static void drawPointMarkers(Graphics2D g2d, ClearanceObject cObject,
	    ViewProjection projection, String pointcloudCRS) {

	g2d.setColor(cObject.getOverlayColor());

	// Every list element is cast to CloudPoint; any other element type throws ClassCastException.
	ArrayList points = cObject.getList();
	for (int i = 0; i < points.size(); i++) {
	    CloudPoint cp = (CloudPoint) points.get(i);
	    OPoint3D pworld = cp.getOPoint3D();
	    // Target CRS
	    OPoint3D w = new OPoint3D(pworld.getX(), pworld.getY(), pworld.getZ(), true);
	    CRSCoordinate wcoord = new CRSCoordinate(pointcloudCRS, w.getCoordinate());
	    // Move to Target CRS
	    Coordinate wcoord2 = wcoord.transformTo(projection.getCRS()).getCoordinate();
	    w.set(OPoint3D.fromCoordinate(wcoord2, false));
	    OPoint3D p = OPoint3D.create();
	    boolean b = projection.worldToPixel(w.copy(true), p);
	    if (b) {
		// The 2x2 square starting at (x-1, y-1) covers the pixels x-1..x and y-1..y around the
		// projected point.
		g2d.fillRect((int) p.getX() - 1, (int) p.getY() - 1, 2, 2);
	    }
	}
    }

    /**
     * Draw the object on the given view as a colour image:
     * 
     * @param g2d
     * @param cObject
     * @param projection
     * @param pointcloudCRS
     *            CRS ID of the point cloud
     * @param showLabels
     */
    private static void drawObjectImages(Graphics2D g2d, ClearanceObject cObject,
	    ViewProjection projection, String pointcloudCRS, boolean showLabels) {

	String sType = cObject.getType();

	if (sType.equals("Hit")) {
	    drawLabeledImage(g2d, cObject, projection, pointcloudCRS, showLabels);
	}

	if (sType.equals("Near")) {
	    drawLabeledImage(g2d, cObject, projection, pointcloudCRS, showLabels);
	}

	if (sType.equals("Watch")) {
	    drawLabeledImage(g2d, cObject, projection, pointcloudCRS, showLabels);
	}
    }

    /**
     * Draw simple image and add label if required
     * 
     * @param g2d
     * @param cObject
     * @param projection
     * @param pointcloudCRS
     * @param showLabels
     */
    private static void drawLabeledImage(Graphics2D g2d, ClearanceObject cObject,
	    ViewProjection projection, String pointcloudCRS, boolean showLabels) {

	// This colour applies to the label text. The image is drawn with its own pixels.
	g2d.setColor(cObject.getOverlayColor());

	// Check Overlay Image
	Image img = ControlPanel.getImageOverlay(cObject.getType());
	// A type without an overlay image gets neither a marker nor a label.
	if (img == null) {
	    return;
	}
	int imgwidth2 = -(img.getWidth(null) / 2);
	int imgheight2 = -(img.getHeight(null) / 2);

	// Get Shape Center
	SpatialBounds bounds = cObject.getSpatialBounds();
	// The centre of the object's 3D bounds is used as the anchor for the image and the label.
	Coord3dDouble center = bounds.getCenter3D();
	// Create OPoint3D
	OPoint3D pWorld = new OPoint3D(center.getX(), center.getY(), center.getZ(), true);
	CRSCoordinate wcoord = new CRSCoordinate(pointcloudCRS, pWorld.getCoordinate());
	// Move to View CRS View
	Coordinate wcoord2 = wcoord.transformTo(projection.getCRS()).getCoordinate();
	pWorld.set(OPoint3D.fromCoordinate(wcoord2, false));
	OPoint3D pPixel = OPoint3D.create();
	boolean b = projection.worldToPixel(pWorld.copy(true), pPixel);
	if (b) {
	    int x = (int) pPixel.getX();
	    int y = (int) pPixel.getY();
	    // Draw Shape Image
	    g2d.drawImage(img, x + imgwidth2, (y + imgheight2), null);

	    // Draw Label
	    if (showLabels) {
		String sNumber = cObject.getNumber();
		g2d.setFont(labelFont);
		// The label starts 5 pixels right of the centre, with its baseline on the centre row.
		g2d.drawString(sNumber, x + 5, y);
	    }
	}
    }

    /**
     * Main Overlay entry for Image Clash Detection
     */
    public final void renderViewportOverlay(Graphics2D g2d, ViewDefinition vd,
	    TreeMap<String, Object> context) {
	//
	// render only if the view has a System Area
	//
	if (!vd.hasSystemArea()) {
	    // Views without a system area return before any graphics setting is changed.
	    return;
	}
	Graphics2D g = g2d;

	// Store the graphics configuration so we can restore it afterwards.
	Stroke oldStroke = g.getStroke();
	Composite oldComposite = g.getComposite();
	RenderingHints oldHints = g.getRenderingHints();

	try {

	    // Set Basic configuration for rendering lines.
	    g.setStroke(new BasicStroke(1));
	    g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 1.0f));
	    g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

	    // Get Projection from ViewDefinition
	    ViewProjection projection = vd.getProjection();

	    // Get Points CRS ID
	    String pointcloudCRS = controlPanel.getPointcloudCRS();
	    if (pointcloudCRS == null) {
		// Returning inside try still restores the saved settings in finally.
		return;
	    }

	    // Render Overlay objects
	    ClearanceObject[] cObjects = controlPanel.getOverlayClearanceObjects();
	    if (cObjects != null) {

		boolean showLabels = controlPanel.showLabels();
		boolean highlightIfSelected = controlPanel.highlightSelection();
		for (int i = 0; i < cObjects.length; i++) {
		    ClearanceObject cObject = cObjects[i];
		    String sequence = cObject.getSequence();
		    // With highlighting on, selected sequences show their individual points and the others
		    // show images. With highlighting off, every object shows its image.
		    if (highlightIfSelected) {
			// Highlight Selected objects
			if (controlPanel.isSequenceSelected(sequence)) {
			    // Draw Only points
			    drawObjectPoints(g, cObject, projection, pointcloudCRS);
			} else {
			    // Otherwise Draw Image
			    drawObjectImages(g, cObject, projection, pointcloudCRS, showLabels);
			}
		    } else {
			// Draw Image for all Objects
			drawObjectImages(g, cObject, projection, pointcloudCRS, showLabels);
		    }
		}
	    }
	} finally {
	    // restore drawing configuration
	    g.setStroke(oldStroke);
	    g.setComposite(oldComposite);
	    g.setRenderingHints(oldHints);
	}
    }

}
