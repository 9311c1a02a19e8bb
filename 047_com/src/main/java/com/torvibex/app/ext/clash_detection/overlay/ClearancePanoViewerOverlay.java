/*
 * Draws clash-detection clearance results over a viewer viewport. renderViewportOverlay takes the
 * viewer from the parameter map, skips static views and hands the view projection to
 * renderClearance, which reads the point-cloud CRS and the clearance objects from the shared
 * ControlPanel. Each object is drawn as its cloud points or as a centered type icon with an
 * optional number label, depending on selection highlighting and whether its sequence is selected.
 * Every world position is transformed from the point-cloud CRS to the projection CRS before
 * becoming a pixel, and positions outside the view are skipped.
 */
package com.torvibex.app.ext.clash_detection.overlay;

import com.torvibex.app.ext.clash_detection.control.ControlPanel;
import com.torvibex.orbit.core.coordinate.CRSCoordinate;
import com.torvibex.orbit.core.coordinate.ext3d.Coord3dDouble;
import com.torvibex.orbit.core.geom.OPoint3D;
import com.torvibex.orbit.core.object.spatial.SpatialBounds;
import com.torvibex.orbit.core.render.ViewDefinition;
import com.torvibex.orbit.core.render.ViewProjection;
import com.torvibex.orbit.system.client.I_ViewportOverlay;
import com.torvibex.orbitx.pointcloud.model.CloudPoint;
import com.torvibex.orbitx.pointcloud.tool.clearance.ClearanceObject;
import com.torvibex.orbitx.uif.viewer.ViewerComponent;
import com.torvibex.tool.message.Message;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Composite;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.Stroke;
import java.util.ArrayList;
import java.util.TreeMap;

public final class ClearancePanoViewerOverlay implements I_ViewportOverlay {

        /**
         * Shared by all instances; created once in the static block and set on the graphics before
         * each number label.
         */
        private static final Font labelFont;

        /**
         * Supplies CRS, objects, display flags and selection; read afresh on every repaint.
         */
        private ControlPanel controlPanel;

        static {
                labelFont = new Font("Dialog", Font.BOLD, 14);
        }

        public ClearancePanoViewerOverlay(ControlPanel controlPanel) {
                this.controlPanel = controlPanel;
        }

        /**
         * Render the list of points stored in the type clearance object.
         *
         * @param g2
         * @param clearanceObject
         * @param projection
         * @param pointcloudCRS
         */
        private static void drawPointsForType(Graphics2D g2, ClearanceObject clearanceObject, ViewProjection projection, String pointcloudCRS) {

                // Only the exact, case-sensitive types "Hit", "Near" and "Watch" are drawn, all by
                // the same path; any other type draws nothing.
                String type = clearanceObject.getType();
                if (type.equals("Hit")) {
                        drawPoints(g2, clearanceObject, projection, pointcloudCRS);
                }
                if (type.equals("Near")) {
                        drawPoints(g2, clearanceObject, projection, pointcloudCRS);
                }
                if (type.equals("Watch")) {
                        drawPoints(g2, clearanceObject, projection, pointcloudCRS);
                }
        }

        private static void drawPoints(Graphics2D g2, ClearanceObject clearanceObject, ViewProjection projection, String pointcloudCRS) {
                // Set the color
                Color color = clearanceObject.getOverlayColor();
                // All points of one object share the object's overlay color.
                g2.setColor(color);

                // Raw list cast element by element; a non-CloudPoint entry throws
                // ClassCastException, which renderClearance catches and logs.
                ArrayList points = clearanceObject.getList();
                for (int i = 0; i < points.size(); i++) {
                        CloudPoint point = (CloudPoint) points.get(i);

                        // Get the point world location
                        OPoint3D p = point.getOPoint3D();

                        // A new point is built from the cloud point's coordinates, transformed
                        // from the point-cloud CRS into the projection CRS, and written back into
                        // that new point, so the cloud point itself is not written to.
                        OPoint3D p1 = new OPoint3D(p.getX(), p.getY(), p.getZ(), true);
                        OPoint3D result = OPoint3D.fromCoordinate(new CRSCoordinate(pointcloudCRS, p1.getCoordinate()).transformTo(projection.getCRS()).getCoordinate(), false);
                        p1.set(result);

                        // Transform this world point into a viewport position
                        OPoint3D outpixel = OPoint3D.create();
                        // worldToPixel fills outpixel and reports visibility; it is given a copy
                        // of p1.
                        boolean isinview = projection.worldToPixel(p1.copy(true), outpixel);

                        // The pixel is visible
                        if (isinview) {
                                // Truncating casts; e.g. pixel (10.7, 4.2) becomes (10, 4), and
                                // the 2x2 square covers x 9 to 10 and y 3 to 4.
                                int x = (int) outpixel.getX();
                                int y = (int) outpixel.getY();

                                // Draw a small square around the pixel
                                g2.fillRect(x - 1, y - 1, 2, 2);
                        }
                }
        }

        /**
         * Render the overlay image of the type clearance object.
         *
         * @param g2
         * @param clearanceObject
         * @param projection
         * @param pointcloudCRS
         * @param showLabel
         */
        private static void drawImagesForType(Graphics2D g2, ClearanceObject clearanceObject, ViewProjection projection, String pointcloudCRS, boolean showLabel) {

                // Same filter as drawPointsForType: only "Hit", "Near" and "Watch" get an icon.
                String type = clearanceObject.getType();
                if (type.equals("Hit")) {
                        drawLabeledImage(g2, clearanceObject, projection, pointcloudCRS, showLabel);
                }

                if (type.equals("Near")) {
                        drawLabeledImage(g2, clearanceObject, projection, pointcloudCRS, showLabel);
                }

                if (type.equals("Watch")) {
                        drawLabeledImage(g2, clearanceObject, projection, pointcloudCRS, showLabel);
                }
        }

        private static void drawLabeledImage(Graphics2D g2, ClearanceObject clearanceObject, ViewProjection projection, String pointcloudCRS, boolean showLabel) {
                Color color = clearanceObject.getOverlayColor();
                // The color set here also colors the number label drawn below.
                g2.setColor(color);

                // The icon is looked up by type; when none exists, nothing is drawn for the
                // object, not even its label.
                Image image = ControlPanel.getImageOverlay(clearanceObject.getType());
                if (image == null){
                        return;
                }
                // Negative half-size offsets center the image; e.g. a 16x16 icon at pixel (100,
                // 50) is drawn from (92, 42).
                int imgcx = -image.getWidth(null) / 2;
                int imgcy = -image.getHeight(null) / 2;

                // The icon is anchored at the center of the object's bounds rather than at any
                // single cloud point.
                SpatialBounds bounds = clearanceObject.getSpatialBounds();
                Coord3dDouble coord = bounds.getCenter3D();

                OPoint3D p = new OPoint3D(coord.getX(), coord.getY(), coord.getZ(), true);
                OPoint3D result = OPoint3D.fromCoordinate(new CRSCoordinate(pointcloudCRS, p.getCoordinate()).transformTo(projection.getCRS()).getCoordinate(), false);
                p.set(result);

                // Transform this world point into a viewport position
                OPoint3D outpixel = OPoint3D.create();
                boolean isinview = projection.worldToPixel(p.copy(true), outpixel);

                // The pixel is visible
                if (isinview) {
                        int x = (int) outpixel.getX();
                        int y = (int) outpixel.getY();

                        // Draw the image centered on the pixel
                        g2.drawImage(image, imgcx + x, imgcy + y, null);
                        // The label starts 5 pixels right of the anchor on baseline y, e.g. at
                        // (105, 50) for the icon above.
                        if (showLabel) {
                                // Draw the number label
                                String label = clearanceObject.getNumber();
                                g2.setFont(labelFont);
                                g2.drawString(label, x + 5, y);
                        }
                }
        }

        /**
         * Render the clearance overlay components.
         *
         * @param g2
         * @param projection
         */
        private void renderClearance(Graphics2D g2, ViewProjection projection) {
                // Draw our clearance overlay
                Composite original_composite = g2.getComposite();
                // Composite, hints and stroke are saved here and restored in finally, also after
                // the early return or an exception, so later painting on the same Graphics2D keeps
                // its settings.
                RenderingHints original_hints = g2.getRenderingHints();
                Stroke original_stroke = g2.getStroke();

                try {
                        // Configure the Graphics2D
                        g2.setStroke(new BasicStroke(1.0f));
                        g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 1.0f));
                        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

                        String pointcloudCRS = controlPanel.getPointcloudCRS();
                        // Without a CRS no position can be transformed, so nothing is drawn.
                        if (pointcloudCRS == null) {
                                // No pointcloud CRS available
                                return;
                        }

                        // Get the list of ClearanceObject objects
                        ClearanceObject[] clearanceObjects = controlPanel.getOverlayClearanceObjects();
                        // A null array draws nothing; an empty one loops zero times.
                        if (clearanceObjects != null) {
                                // Display labels ?
                                boolean showLabel = controlPanel.showLabels();
                                boolean highlightSelection = controlPanel.highlightSelection();

                                for (int i = 0; i < clearanceObjects.length; i++) {
                                        ClearanceObject clearanceObject = clearanceObjects[i];

                                        // Get the sequence identifier of the object
                                        String sequence = clearanceObject.getSequence();

                                        // Under highlighting, a selected sequence shows its raw
                                        // points instead of its icon; every other object, and all
                                        // objects when highlighting is off, shows the icon.
                                        if (highlightSelection) {
                                                if (controlPanel.isSequenceSelected(sequence)) {
                                                        drawPointsForType(g2, clearanceObject, projection, pointcloudCRS);
                                                } else {
                                                        drawImagesForType(g2, clearanceObject, projection, pointcloudCRS, showLabel);
                                                }
                                        } else {
                                                drawImagesForType(g2, clearanceObject, projection, pointcloudCRS, showLabel);
                                        }
                                }
                        }

                } catch (Exception e) {
                        // Any exception stops drawing the remaining objects for this frame and is
                        // logged instead of reaching the viewer.
                        Message.printError("ClearancePanoViewerOverlay", e, "Error while render clearance overlay");
                } finally {
                        // Restore the Graphics2D settings
                        g2.setComposite(original_composite);
                        g2.setRenderingHints(original_hints);
                        g2.setStroke(original_stroke);
                }
        }

    /**
     * Entry point called by the viewer; reads the VIEWER, STATIC and DIMENSION entries from parms,
     * each cast to its expected type, before drawing.
     */
    @Override
    public final void renderViewportOverlay(Graphics2D g2d, ViewDefinition definition, TreeMap<String, Object> parms) {
        // Get the parameters
        ViewerComponent viewer_component = (ViewerComponent) parms.get("VIEWER");

        // A missing VIEWER entry ends rendering; a value of another type throws ClassCastException
        // at the cast above.
        if (viewer_component == null) {
            // No valid viewer instance
            return;
        }

        // Is the view static?
        Boolean is_static = (Boolean) parms.get("STATIC");
        // A missing STATIC entry counts as non-static, so the overlay is drawn.
        if (is_static == null) {
            // Not available, use non-static
            is_static = Boolean.FALSE;
        }

        // Get the viewport component and the current dimensions
        Component component = viewer_component.getComponent();
        Dimension dimension = (Dimension) parms.get("DIMENSION");
        // Falls back to the component's current size when DIMENSION is absent.
        if (dimension == null) {
            dimension = new Dimension(component.getWidth(), component.getHeight());
        }

        // Only non-static views get the clearance overlay.
        if (!is_static) {
            // Render the clearance overlay components
            renderClearance(g2d, definition.getProjection());
        }
    }
}
