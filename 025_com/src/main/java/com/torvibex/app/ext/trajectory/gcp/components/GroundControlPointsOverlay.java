package com.torvibex.app.ext.trajectory.gcp.components;

import com.torvibex.app.ext.trajectory.TrajectoryExtension;
import com.torvibex.app.ext.trajectory.gcp.model.ControlPoint;
import com.torvibex.orbit.core.coordinate.Coordinate;
import com.torvibex.orbit.core.coordinate.CoordinateModel;
import com.torvibex.orbit.core.coordinate.CoordinateUtils;
import com.torvibex.orbit.core.coordinate.ext2d.Coord2dDouble;
import com.torvibex.orbit.core.geom.OPoint2D;
import com.torvibex.orbit.core.geom.OPoint3D;
import com.torvibex.orbit.core.render.ViewDefinition;
import com.torvibex.orbit.core.render.ViewProjection;
import com.torvibex.orbit.core.render.buffer.ViewBuffer;
import com.torvibex.orbit.core.render.display.DisplayBuffer;
import com.torvibex.orbit.core.render.display.DisplayBufferMono;
import com.torvibex.orbit.core.render.display.DisplayBufferOverlay;
import com.torvibex.orbit.core.render.display.DisplayBufferStereo;
import com.torvibex.orbit.core.render.graphics.ViewGraphics;
import com.torvibex.orbit.core.spath.SPath;
import com.torvibex.orbit.system.client.I_ViewportOverlay;
import com.torvibex.orbitx.uif.viewport.standard.ViewportPropertiesUtil;
import com.torvibex.tool.resource.Resources;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.font.FontRenderContext;
import java.awt.font.TextLayout;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.util.Map;
import java.util.TreeMap;

/**
 * This class allows the display of ground control points in a buffer and when
 * the view is animated. It can be also display in a viewport as an overlay
 * because this class is an I_ViewportOverlay.One instance of this class is associated
 * to one viewport.
 *
 * In order to display the ground control points, the grounds control points
 * component must be visible and it must contains some points to display.
 *
 */
public final class GroundControlPointsOverlay
    implements DisplayBufferOverlay, I_ViewportOverlay {
    
    private GroundControlPoints points;
    
    // Ground control point render image.
    private static BufferedImage undefinedImage = null;
    /**
     * These images are shared by all overlay instances and loaded on first use.
     */
    private static BufferedImage okImage = null;
    private static BufferedImage notOkImage = null;
    
    private static final Color arrowColor = Color.YELLOW;
    
    private boolean ignoreViewDepth = false;
    
    /**
     * Construct an overlay to display the ground control points.
     * @param points Ground control points managed by the user.
     * @param ignoreViewDepth If true then the view depth is ignored and the
     * point names are drawn depending on the pixel size, else the view depth
     * is used to filter the displayed ground control points.
     */
    GroundControlPointsOverlay(GroundControlPoints points, boolean ignoreViewDepth) {
        this.points = points;
        this.ignoreViewDepth = ignoreViewDepth;
    }
    
    /**
     * A null result is not cached, so loading is tried again on the next call.
     */
    private static BufferedImage getOkImage() {
        if (okImage != null) {
            return okImage;
        }
        okImage = Resources.getBufferedImage("mm_gcp_ok.png");
        return okImage;
    }
    
    private static BufferedImage getNotOkImage() {
        if (notOkImage != null) {
            return notOkImage;
        }
        notOkImage = Resources.getBufferedImage("mm_gcp_nok.png");
        return notOkImage;
    }
    
    private static void drawPointName(ViewGraphics viewGraphics,
                          ControlPoint point, OPoint3D point3D) {
       
        Font font1 = new Font("Arial", Font.PLAIN, 12);
        // Font rendering context
        FontRenderContext renderContext = 
                new FontRenderContext(viewGraphics.getTransform(), true, true);
        String name = point.getName();
        TextLayout glyphLayout =
                new TextLayout(name, font1, renderContext);
        viewGraphics.setColor(Color.BLACK);
        // The label is drawn 5 pixels right of and 5 pixels above the point's pixel position, so
        // it sits beside the icon.
        viewGraphics.drawText(null, point3D.getX() + 5, point3D.getY() - 5, 0,
                              glyphLayout);
    }
   
    /**
     * Paint ground control points.
     *
     * @param points Ground control points to draw.
     * @param definition View definition, or null to use the view buffer projection.
     * @param viewBuff View buffer instance.
     * @param viewGraphics Graphics to draw on, or null to draw on the view buffer.
     * @param ignoreViewDepth If true the view depth is not used.
     */
    private static void drawPoints(GroundControlPoints points, 
            ViewDefinition definition, ViewBuffer viewBuff, 
            ViewGraphics viewGraphics, boolean ignoreViewDepth) {
        
        if (!points.showGroundControlPointsOnOverlay()) {
            return;
        }
        
        // View projection
        ViewProjection viewProjection = (definition == null) ?
                viewBuff.getProjection() : definition.getProjection();
        // Display buffers have no view definition and are drawn as 3D views.
        boolean is3D = (definition == null) || definition.is3D();

        // Colored image
        boolean calculatePosition = false;
        // With no caller graphics, the drawing goes into the view buffer's colour image. The
        // graphics created here belong to this method and are disposed at the end, as tracked by
        // calculatePosition.
        if (viewGraphics == null) {
            BufferedImage colorImage = viewBuff.getColorBuffer().getImageRGB();
            viewGraphics = new ViewGraphics(colorImage);
            calculatePosition = true;
        }
        
        TrajectoryExtension te = points.getTrajectoryExtension();
        
        // Draw depth in meter
        double drawViewDepth = te.getViewDepth();
        
        boolean showAdjustedData = points.showAdjustedData();
        
        for (ControlPoint point : points.getPointList()) {
            
            boolean calculation = points.isPointOK(point);
            
            // Display point state
            boolean display = true;
            // Display filters: "none" hides every point, "all measured" hides points without a
            // measured position, and "outside tolerance" hides points that pass isPointOK.
            if (points.showNoneGCPs()) {
                display = false;
            } else if (points.showAllMeasuredGCPs() &&
                       point.getMeasuredPosition() == null) {
                display = false;
            } else if (points.showGCPsOutsideTolerance() && calculation) {
                display = false;
            }            

            if (display) {
                // Transform the point position into the projection CRS
                String crs = viewProjection.getCRS();
                // The position is transformed into the projection CRS on every paint.
                Coordinate polygonCoord = point.getPosition().
                        transformTo(crs).getCoordinate();

                // Point coordinate in the raster
                OPoint3D point3D = OPoint3D.fromCoordinate(polygonCoord, true);

                // The depth cut applies only in 3D and only when the view depth is non-zero, so 0
                // means no limit. Points farther than that many meters from the projection origin
                // are skipped.
                if (!ignoreViewDepth && is3D && drawViewDepth != 0) {
                    // Space distance into the view
                    double distance = point3D.getDistance(
                        viewProjection.getOrigin());
                    if (distance > drawViewDepth) {
                        continue;
                    }
                }

                // In 3D, a point that cannot be projected to pixels is skipped entirely, with no
                // icon and no name.
                if (is3D) {
                    // Transform the position to viewport coordinates
                    boolean ok = viewProjection.worldToPixel(point3D, point3D);
                    if (!ok) {
                        continue;
                    }

                } else {
                
                    // In 2D, the work set's system-to-render transform is used and the result is
                    // rounded to whole pixels, so 12.6 becomes 13.
                    Point2D.Double sourcePoint = new Point2D.Double();
                    Point2D.Double destinationPoint = new Point2D.Double();

                    sourcePoint.x = point3D.getX();
                    sourcePoint.y = point3D.getY();

                    AffineTransform systemToGCanvasTransform = 
                            definition.getWorkSet().getSystemToRenderTransform();

                    systemToGCanvasTransform.transform(sourcePoint, 
                                                       destinationPoint);

                    int xCanvas = (int)Math.round(destinationPoint.x);
                    int yCanvas = (int)Math.round(destinationPoint.y);

                    point3D.setX(xCanvas);
                    point3D.setY(yCanvas);
                }
                
                // Default image
                BufferedImage renderImage = undefinedImage;
                // A point with a measure point but no measured position keeps this undefined
                // image.
                if (undefinedImage == null) {
                    renderImage = Resources.getBufferedImage("mm_gcp_undefined.png");
                    undefinedImage = renderImage;
                }
                
                boolean displayToMeasured = point.hasMeasurePoint();

                OPoint3D measuredPoint3D = null;
                if (displayToMeasured) {
                    // Measured point.
                    if (point.getMeasuredPosition() != null) {
                        Coordinate measuredCoordinate = point.getMeasuredPosition().
                                transformTo(viewProjection.getCRS()).getCoordinate();
                        measuredPoint3D = OPoint3D.fromCoordinate(measuredCoordinate,true);                    

                        // Transform the position to viewport coordinates
                        boolean ok = viewProjection.worldToPixel(measuredPoint3D,
                                                               measuredPoint3D);
                        // measuredPoint3D stays set even when projection fails. In that case the
                        // ok/not-ok image is still chosen, but no arrow is drawn. The arrow
                        // appears only in 3D with adjusted data hidden.
                        if (ok && is3D && !showAdjustedData) {
                            // Display a vector between the measured and the computed point
                            OPoint2D pointSrc = point3D.to2D();
                            OPoint2D pointDest = measuredPoint3D.to2D();
                            // The distance is in pixels. Below 30 pixels the arrow is omitted.
                            double distance = pointSrc.getDistance(pointDest);
                            // Draw the arrow only if the points are far enough apart.
                            if (!(distance < 30)) {
                            
                                // Arrow shape.
                                SPath path = new SPath(CoordinateModel.CM_2D);
                                // The arrow lies along the x axis. It starts 12 pixels from the
                                // point so it does not cover the icon, has a 3-pixel-wide shaft,
                                // and a head 12 pixels long and 14 wide. For a distance of 40, the
                                // shaft runs from 12 to 28 and the head from 28 to 40.
                                path.moveTo(new Coord2dDouble(12, -1.5));
                                path.lineTo(new Coord2dDouble(distance - 12, -1.5));

                                path.lineTo(new Coord2dDouble(distance - 12, -7));
                                path.lineTo(new Coord2dDouble(distance, 0));
                                path.lineTo(new Coord2dDouble(distance - 12, 7));
                                path.lineTo(new Coord2dDouble(distance - 12, 1.5));
                                
                                path.lineTo(new Coord2dDouble(12, 1.5));
                                path.close();
                                
                                // Rotate the shape to draw it
                                double angle = pointDest.subtract(pointSrc).getAngle();
                                // Concatenating gives translate·rotate, so the shape is rotated
                                // about its own origin first and then moved to the computed point.
                                AffineTransform tr = AffineTransform.getTranslateInstance(
                                        pointSrc.getX(), pointSrc.getY());
                                tr.concatenate(AffineTransform.getRotateInstance(angle));
                                
                                // Aliasing
                                viewGraphics.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                                                              RenderingHints.VALUE_ANTIALIAS_ON);

                                viewGraphics.setStroke(new BasicStroke(1));
                                viewGraphics.setColor(arrowColor);
                                // The transform is restored so later icons and names are drawn
                                // unrotated. The colour, stroke and antialiasing set above are not
                                // restored.
                                AffineTransform old = viewGraphics.getTransform();                            
                                viewGraphics.setTransform(tr);
                                viewGraphics.fillShape(path);
                                viewGraphics.setTransform(old);                              
                            }
                        }
                    }
            
                    if (measuredPoint3D != null) {
                        // Select the image.
                        if (points.isPointOK(point)) {
                            renderImage = getOkImage();
                        } else {
                            renderImage = getNotOkImage();
                        }
                    }
                } else {
                    // Measured point is not defined.
                    if (points.isPointOK(point)) {
                        renderImage = getOkImage();
                    } else {
                        renderImage = getNotOkImage();
                    }
                }
                
                // Paint the image
                viewGraphics.drawImage(null, AffineTransform.getTranslateInstance(
                        (int)point3D.getX() - renderImage.getWidth() /2,
                        (int)point3D.getY() - renderImage.getHeight() /2), 0, renderImage);
                
                // Names are drawn only when the pixel size at the point's distance is at most 0.8,
                // in the raster's units.
                if (ignoreViewDepth) {
                    
                    // Space distance into the view
                    double distance = CoordinateUtils.distance3D(polygonCoord, 
                        viewProjection.getOrigin().getCoordinate());
                    
                    // Pixel size
                    double pixelSize = viewProjection.getRaster()
                        .getPixelSizeAtDistance(distance);

                    // Point name
                    if (pixelSize <= 0.8) {
                        drawPointName(viewGraphics, point, point3D);
                    }
                } else {
                    // Draw 2D names at a constant scale
                    double scale = (definition == null) ? 0 : definition.getScale();
                    // Otherwise names appear only in 2D views at a scale of at least 0.0004, never
                    // in 3D.
                    if (!is3D && scale >= 0.0004) {
                        drawPointName(viewGraphics, point, point3D);
                    }
                }
            }
        }

        // Only graphics created by this method are disposed. The caller's graphics are left open.
        if (calculatePosition) {
            viewGraphics.dispose();
        }
    }

    /**
     * Paint the ground control points in a 2D view.
     * @param g2d Graphic surface.
     * @param definition View definition.
     * @param hints Rendering hints.
     */
    @Override
    public final void renderViewportOverlay(Graphics2D g2d,
                                            ViewDefinition definition,
                                            TreeMap hints) {

        // Check if the view is visible
        if (ViewportPropertiesUtil.hiddenOnMap2D(hints)) {
            // Nothing is drawn when the viewport properties hide this overlay on the 2D map.
            return;
        }

        // Graphics to work with
        ViewGraphics viewGraphics = new ViewGraphics(g2d);

        // Draw the ground control points.
        drawPoints(points, definition, null, viewGraphics, ignoreViewDepth);
    }

    /**
     * Paint ground control points in a double or mono view.
     * @param displayBuffer Staged scene buffer.
     * @param parameters Hints.
     */
    @Override
    public final void renderOverlay(DisplayBuffer displayBuffer,
                                    Map<String, Object> parameters) {
 
        // With no points there is nothing to draw, for either buffer type.
        if (points.getPointList().size() == 0) {
            return;
        }

        // Mono buffers are drawn once. Stereo buffers are drawn into the left and right buffers
        // separately with the same settings. Any other buffer type draws nothing.
        if ((Object) displayBuffer instanceof DisplayBufferMono) {
            // DisplayBufferMono
            DisplayBufferMono displayBufferMono =
                    (DisplayBufferMono) (Object) displayBuffer;
            // View buffer
            ViewBuffer viewBuffer = displayBufferMono.getViewBuffer();
            
            // A null definition makes drawPoints take the projection from the view buffer.
            drawPoints(points, null, viewBuffer, null, ignoreViewDepth);
        } else if ((Object) displayBuffer instanceof DisplayBufferStereo) {
            // DisplayBufferStereo
            DisplayBufferStereo displayBufferStereo =
                    (DisplayBufferStereo) (Object) displayBuffer;

            ViewBuffer viewBuffer = displayBufferStereo.getLeftViewBuffer();
            
            drawPoints(points, null, viewBuffer, null, ignoreViewDepth);
            
            viewBuffer = displayBufferStereo.getRightViewBuffer();
            
            drawPoints(points, null, viewBuffer, null, ignoreViewDepth);
        }
    }
}
