/*
 * Draws a viewing cone for each non-null photo of the control center onto the map viewport. The
 * constructor sets the default style and then registers the overlay with the viewport, which calls
 * renderViewportOverlay with its Graphics2D and view definition. For each photo, the static
 * getSPath turns the photo's location and direction into a ring-shaped sector in render
 * coordinates. The renderer fills that sector and outlines it with the configured colors under a
 * translucent composite. A photo is skipped when its location is missing, when the view has no
 * CRS, or when no transform into the view CRS is available.
 */
package com.torvibex.app.gps_photography.overlay;

import com.torvibex.app.gps_photography.GPSPhotography;
import com.torvibex.app.gps_photography.model.Photo;
import com.torvibex.orbit.core.coordinate.Coordinate;
import com.torvibex.orbit.core.coordinate.CoordinateModel;
import com.torvibex.orbit.core.coordinate.ext2d.Coord2dDouble;
import com.torvibex.orbit.core.coordinate.system.Transform;
import com.torvibex.orbit.core.coordinate.transform.CRSTransform;
import com.torvibex.orbit.core.render.ViewDefinition;
import com.torvibex.orbit.core.spath.SPart;
import com.torvibex.orbit.core.spath.SPath;
import com.torvibex.orbit.system.client.I_ViewportOverlay;
import com.torvibex.orbitx.uif.viewport.standard.ViewportPropertiesUtil;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.TreeMap;

 /*
 * This class is responsible for rendering the photos ( using their viewing angle
 * with the exact position and the direction, into the map canvas )
 */

public final class MapcanvasOverlay implements I_ViewportOverlay {
	/**
	 * Two-dimensional coordinate model used for every SPart that getSPath builds.
	 */
	private final static CoordinateModel coordinateModel = CoordinateModel.CM_2D;
    private GPSPhotography gpsPhotography;
	private Color fillColor;
	private Color outlineColor;
	private double innerRadius;
	private double outerRadius;
	private AlphaComposite composite;
	private BasicStroke stroke;
	private double viewAngle;

	/*
	 * The constructor accepts the plugin as parameter To send requests to the
	 * plugin
	 */
	public MapcanvasOverlay(GPSPhotography gpsPhotography) {
		// The style is configured before addOverlay so that all fields are filled before the
		// viewport can render this overlay.
		this.gpsPhotography = gpsPhotography;
		resetConfiguration();
		this.gpsPhotography.getViewportComponent().addOverlay(this);
	}

	/**
	 * Restores the default style: inner radius 2, outer radius 10, a 45 degree cone, stroke width
	 * 1, and source-over blending at 80% opacity. The outline color is a darker shade of the fill.
	 */
	public final void resetConfiguration() {
		fillColor = Color.decode("#556B2F");
		outlineColor = fillColor.darker();
		innerRadius = 2;
		outerRadius = 10;
		viewAngle = 45;
		stroke = new BasicStroke(1.0F);
		composite = AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.8F);
	}

    /*
	 * Returns the point at the given angle and distance from the center point
	 */
    private static Coord2dDouble polarPoint(Point2D.Double centerPoint, double angle, double scale) {
        Coord2dDouble result;

        double xx;
        double yy;

        // The angle is in radians from the positive x axis; for example, angle 0 with scale 10
        // gives the center plus (10, 0).
        xx = centerPoint.getX() + scale * Math.cos(angle);
        yy = centerPoint.getY() + scale * Math.sin(angle);
        result = new Coord2dDouble(xx, yy);
        return result;
    }

  /*
	 * Constructs the viewing cone of this photo as an spath in render coordinates
	 */
    public static SPath getSPath(Photo photo, ViewDefinition viewDefinition, double viewAngleDegrees, double innerRadius, double outerRadius) {
        SPath result;

        Coordinate coordinate;
        // A photo without a location, a view without a CRS, or a missing transform from CRS 4326
        // to the view CRS all yield null, which the renderer treats as nothing to draw.
        if ( ( coordinate = photo.getLocation() ) == null ) {
            return null;
        }
        String map2dCRS;
        if ( ( map2dCRS = viewDefinition.getCRS() ) == null ) {
            return null;
        }
        if ( !Transform.canTransform("4326", map2dCRS)) {
            return null;
        }

        // The location is read as CRS 4326, projected into the view CRS, and then mapped by the
        // work set's system-to-render transform to give the cone's apex.
        CRSTransform transform = new CRSTransform("4326", map2dCRS);
        Coordinate coordinate2 = transform.transform(coordinate);

        AffineTransform affineTransform = viewDefinition.getWorkSet().getSystemToRenderTransform();
        Point2D.Double centerPoint = new Point2D.Double();
        affineTransform.transform(new Point2D.Double(coordinate2.getX(), coordinate2.getY()), centerPoint);

        double dA = photo.getDirection();

        // Direction is in degrees, and subtracting 90 makes direction 90 point along +x: with
        // orientation 0, direction 90 gives ang0 = 0 and direction 0 gives -π/2. The view
        // orientation, in radians, is subtracted so the cone turns with the map.
        double ang0 = ( ( dA - 90.0 ) / 180 * Math.PI ) - viewDefinition.getOrientation();
        double dang = viewAngleDegrees / 180 * Math.PI;

        // Both radii are divided by the render-to-system scale; with relScale 2 the defaults
        // become 1 and 5.
        double relScale = viewDefinition.getWorkSet().getRenderToSystemScale();
        double r0 = innerRadius / relScale;
        double r1 = outerRadius / relScale;

        // The cone edges lie half the view angle to either side, so the default 45 degrees gives
        // ang0 ± π/8.
        double ang0_0 = ang0 - dang * 0.5;
        double ang0_1 = ang0 + dang * 0.5;

        Coord2dDouble ptA_0 = polarPoint(centerPoint, ang0_0, r0);
        Coord2dDouble ptA_1 = polarPoint(centerPoint, ang0_0, r1);
        Coord2dDouble ptB_0 = polarPoint(centerPoint, ang0_1, r0);
        Coord2dDouble ptB_1 = polarPoint(centerPoint, ang0_1, r1);

        // These points on the center direction are passed to arcTo together with each arc's end
        // point.
        Coord2dDouble ptC_0 = polarPoint(centerPoint, ang0, r0);
        Coord2dDouble ptC_1 = polarPoint(centerPoint, ang0, r1);

        SPart part;
        part = new SPart(coordinateModel);
        // The outline runs from the inner point of edge B out to the outer ring, arcs across to
        // edge A, returns to the inner ring, and arcs back to the start, closing a ring-shaped
        // sector.
        part.moveTo(ptB_0);
        part.lineTo(ptB_1);
        part.arcTo(ptC_1, ptA_1);
        part.lineTo(ptA_0);
        part.arcTo(ptC_0, ptB_0);
        result = SPath.fromPart(part);

        return result;
    }

    /**
     * Uses this instance's configured view angle and radii.
     */
    public final SPath getSPath(Photo photo, ViewDefinition viewDefinition) {
        return getSPath(photo, viewDefinition, viewAngle, innerRadius, outerRadius);
    }

	@Override
	public final void renderViewportOverlay(Graphics2D graphics, ViewDefinition viewDefinition, TreeMap<String, Object> hints) {
        SPath spath;
		ArrayList<Photo> thePhotos;

		Graphics2D g;
		ViewDefinition vdef;
		MapcanvasOverlay photoRenderer;
        Composite composite1;

		// Nothing is drawn when the view has no system area, when the hints hide the overlay on
		// the 2D map, or when there are no photos.
		if ( ! viewDefinition.hasSystemArea() ) { return; }
		if ( ViewportPropertiesUtil.hiddenOnMap2D(hints) ) { return; }

		thePhotos = gpsPhotography.getControlCenter().getPhotos();
		if ( thePhotos == null || thePhotos.size() == 0 ) { return; }

		g = graphics;
		vdef = viewDefinition;
		photoRenderer = this;

		// The caller's composite is saved and put back in the finally block even if drawing
		// throws; the stroke and color stay as set here.
		composite1 = g.getComposite();
        
        { // use the image
      	  	int i;
	      	Photo photo;

	        g.setStroke(photoRenderer.stroke);
	        g.setComposite(photoRenderer.composite);

	        try {
	        	for(i=0;i<thePhotos.size();i++) {
		        	photo = thePhotos.get(i);
                    // Null entries in the list are skipped.
                    if ( photo == null ) { continue; }

					if ( (spath = getSPath(photo, vdef, photoRenderer.viewAngle, photoRenderer.innerRadius, photoRenderer.outerRadius)) != null ) {
	                    g.setColor(photoRenderer.fillColor);
	                    g.fill(spath);
	                    g.setColor(photoRenderer.outlineColor);
	                    g.draw(spath);
	                }
	            }
	        } finally {
	            g.setComposite(composite1);
	        }
        }

    }

}
