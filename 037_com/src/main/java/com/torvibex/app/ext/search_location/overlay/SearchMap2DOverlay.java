/*
 * Draws the most recent search result over a 2D viewport: a red pin for each coordinate of a point
 * result, or 2-pixel red lines for each segment of a line result. The owning extension passes
 * itself to the constructor and is asked on every render whether the search panel is visible,
 * while setLocation replaces the object that later renders draw. Each render reprojects the
 * location into the view's CRS, maps its coordinates through the work set's system-to-render
 * transform and puts back the Graphics2D settings it changed. Spatial objects that are neither
 * points nor lines draw nothing.
 */
package com.torvibex.app.ext.search_location.overlay;

import com.torvibex.app.ext.search_location.SearchLocationExtension;
import com.torvibex.orbit.core.coordinate.Coordinate;
import com.torvibex.orbit.core.object.spatial.CRSSpatialObject;
import com.torvibex.orbit.core.object.spatial.SpatialLine;
import com.torvibex.orbit.core.object.spatial.SpatialObject;
import com.torvibex.orbit.core.object.spatial.SpatialPoint;
import com.torvibex.orbit.core.render.ViewDefinition;
import com.torvibex.orbit.core.spath.SPart;
import com.torvibex.orbit.core.spath.SPath;
import com.torvibex.orbit.core.spath.segment.LineSegment;
import com.torvibex.orbit.core.spath.segment.LineSegmentIterator;
import com.torvibex.orbit.system.client.I_ViewportOverlay;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.resource.Resources;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.Stroke;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.util.TreeMap;

/**
 * This class is a MapOverlay which renders the location previously searched
 *
 */
public final class SearchMap2DOverlay implements I_ViewportOverlay {

    /**
     * Asked on every render whether the search panel is visible; nothing is drawn while it is
     * hidden.
     */
    private SearchLocationExtension extension;

    /**
     * Stays null until setLocation is called, and passing null later stops drawing. It is
     * reprojected on each render rather than stored in view coordinates.
     */
    private CRSSpatialObject location;

    /*
    Pin icon
    */
    private Image pinImage;

    /**
     * Constructor
     */
    public SearchMap2DOverlay(final SearchLocationExtension extension){
        this.extension = extension;
        // Loaded once here and reused for every pin drawn by paintIcon.
        pinImage = Resources.getImage("pin_small_red.png");
    }

    /**
     * Set the location to show
     * @param location location to show
     */
    public final void setLocation(final CRSSpatialObject location){
        this.location = location;
    }

    /**
     * Three guards run before any drawing, and the coordinate kind picks the drawing style: points
     * get a pin each, lines get each segment stroked.
     */
    @Override
    public final void renderViewportOverlay(final Graphics2D g, final ViewDefinition viewDescriptor, final TreeMap<String, Object> viewportSet) {
        // When drawing nothing, return immediately
        if (!viewDescriptor.hasSystemArea()) {
            return;
        } if(location == null){
            // Nothing is drawn until setLocation has supplied a location.
            return;
        } if(!extension.isSearchPluginPanelVisible()){
            // The location stays stored while the panel is hidden, so a later render with the
            // panel visible draws it again.
            return;
        }

        AffineTransform at = viewDescriptor.getWorkSet().getSystemToRenderTransform();
        // Saved so the finally block can restore the caller's hints after antialiasing is switched
        // on, even when drawing throws.
        RenderingHints rh = g.getRenderingHints();
        try {
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING,RenderingHints.VALUE_ANTIALIAS_ON);
            // The location is converted into the view's CRS so its coordinates match the space the
            // system-to-render transform expects.
            CRSSpatialObject relocatedSpatialObject = location.transformTo(viewDescriptor.getCRS());
            SpatialObject spatialObject = relocatedSpatialObject.getObject();
            if(spatialObject instanceof SpatialPoint){
                SpatialPoint spatialPoint = (SpatialPoint) spatialObject;
                Coordinate sC;
                for (int c = 0; c < spatialPoint.getCoordinateCount(); c++) {
                    sC = spatialPoint.getCoordinate(c);
                    Point2D.Double pS = new Point2D.Double(0.,0.);
                    pS.x = sC.getX();
                    pS.y = sC.getY();
                    //Transformation of the point
                    at.transform(pS, pS);
                    // Coordinates are rounded to the nearest pixel, e.g. 10.7 becomes 11.
                    paintIcon(g, pinImage, (int) Math.round(pS.x), (int) Math.round(pS.y));
                }

            } else if(spatialObject instanceof SpatialLine){
                SpatialLine spatialLine = (SpatialLine) spatialObject;
                SPath path = spatialLine.getPath();
                // Segments are taken part by part, so lines are drawn only between the two
                // endpoints of each segment inside a part.
                for(int p = 0; p < path.getPartCount(); p++){
                    SPart part = path.getPart(p);
                    LineSegment[] segments = LineSegmentIterator.getPartSegments(part);
                    // Parts that yield no segments are skipped rather than ending the loop.
                    if(segments == null || segments.length == 0){
                        continue;
                    } for(int s = 0; s < segments.length; s++){
                        LineSegment segment = segments[s];
                        Coordinate sC = segment.getPoint0();
                        Point2D.Double pS0 = new Point2D.Double(sC.getX(), sC.getY());
                        Point2D.Double pD0 = new Point2D.Double();
                        at.transform(pS0, pD0);
                        // The cast truncates, so 10.7 becomes 10 here, while pins use rounding and
                        // land on 11.
                        int x1 = (int)pD0.getX();
                        int y1 = (int)pD0.getY();

                        sC = segment.getPoint1();
                        Point2D.Double pS1 = new Point2D.Double(sC.getX(), sC.getY());
                        Point2D.Double pD1 = new Point2D.Double();
                        at.transform(pS1, pD1);
                        int x2 = (int)pD1.getX();
                        int y2 = (int)pD1.getY();

                        // Render line segment in 2D
                        Composite cO = g.getComposite();
                        Stroke sO = g.getStroke();
                        Color cO2 = g.getColor();
                        // The composite, stroke and colour read just above are put back after the
                        // line, so each segment leaves g as it found it. SRC_OVER at alpha 1 draws
                        // fully opaque.
                        g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 1f));
                        g.setStroke(new BasicStroke(2));
                        g.setColor(Color.RED);
                        g.drawLine(x1, y1, x2, y2);
                        g.setComposite(cO);
                        g.setStroke(sO);
                        g.setColor(cO2);
                    }
                }
            }
        } catch (Exception e){
            // Any exception from reprojection or drawing is reported and the rest of this render's
            // overlay is skipped.
            Message.printError(SearchMap2DOverlay.class.getSimpleName(), e, "Error while render viewport overlay");
        } finally {
            g.setRenderingHints(rh);
        }
    }

    /**
     * Paint the point
     * @param g the Graphics2D object
     * @param i the Image object
     * @param x the x pixel position
     * @param y the y pixel position
     */
    private void paintIcon(Graphics2D g, Image i, int x, int y){
        // The composite is forced to opaque SRC_OVER for the image and then restored for the
        // caller.
        Composite cO = g.getComposite();
        g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 1f));
        int w = i.getWidth(null);
        int h = i.getHeight(null);
        // Centres the image on (x, y): a 16×16 pin at (100, 50) is drawn from (92, 42).
        g.drawImage(i, x + (-w/2), y + (-h/2), w, h, null);
        g.setComposite(cO);
    }
}
