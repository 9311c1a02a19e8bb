/*
 * Draws a 2D map overlay for the panorama viewers: for each open viewer it paints its position, a
 * view-direction sector or the ground footprint of its image, nearby workspace photo markers,
 * hotspot geometry and the active photo, plus trajectory and deleted-image markers. The
 * constructor loads configuration, then registers the object as an overlay and as a listener on
 * the given viewer's 2D viewport. renderViewportOverlay is the paint entry point: it draws the
 * trajectory, then deleted images, then calls drawPhotoOverlays, which chooses what to draw from
 * the viewer's mapping mode (UAS, oblique or ground). The static helpers move positions into the
 * view's CRS, then through the work set's system-to-render affine transform into overlay pixels.
 * viewportPreRender runs before a frame and asks the project type to fetch online photo positions
 * for the visible bounds when the map is zoomed in far enough.
 */
package com.torvibex.app.ext.panorama.client.overlay;

import com.torvibex.app.ext.panorama.client.PanoramaViewer;
import com.torvibex.app.ext.panorama.client.PhotoSpatialViewer;
import com.torvibex.app.ext.panorama.client.image.ImageViewer;
import com.torvibex.app.ext.panorama.datatype.LayerTrajectory;
import com.torvibex.app.ext.panorama.project.Project;
import com.torvibex.app.ext.panorama.publics.IPhotoViewer;
import com.torvibex.app.ext.panorama.trajectory.TrajectoryOverlay;
import com.torvibex.app.ext.panorama.util.consolidation.ManageImagesAtConsolidation;
import com.torvibex.app.ext.panorama.util.viewing.ViewingMappingManager;
import com.torvibex.orbit.core.coordinate.CRSCoordinate;
import com.torvibex.orbit.core.coordinate.Coordinate;
import com.torvibex.orbit.core.coordinate.CoordinateModel;
import com.torvibex.orbit.core.coordinate.ext2d.Coord2dDouble;
import com.torvibex.orbit.core.coordinate.ext3d.Coord3dDouble;
import com.torvibex.orbit.core.coordinate.system.CRSFactory;
import com.torvibex.orbit.core.coordinate.system.projection.LocalGeoGraphicPlane;
import com.torvibex.orbit.core.coordinate.transform.CRSTransform;
import com.torvibex.orbit.core.geom.OLine2D;
import com.torvibex.orbit.core.geom.OLine3D;
import com.torvibex.orbit.core.geom.OPlane3D;
import com.torvibex.orbit.core.geom.OPoint2D;
import com.torvibex.orbit.core.geom.OPoint3D;
import com.torvibex.orbit.core.object.spatial.CRSSpatialObject;
import com.torvibex.orbit.core.object.spatial.SpatialLine;
import com.torvibex.orbit.core.object.spatial.SpatialObject;
import com.torvibex.orbit.core.render.ViewDefinition;
import com.torvibex.orbit.core.render.ViewProjection;
import com.torvibex.orbit.core.rendergl.RenderModes;
import com.torvibex.orbit.core.spath.SPart;
import com.torvibex.orbit.core.spath.SPath;
import com.torvibex.orbit.core.spath.segment.LineSegment;
import com.torvibex.orbit.core.spath.segment.LineSegmentIterator;
import com.torvibex.orbit.system.client.I_Viewport;
import com.torvibex.orbit.system.client.I_ViewportOverlay;
import com.torvibex.orbit.system.client.ViewportListener;
import com.torvibex.orbitx.photo.photo.PhotoProjection;
import com.torvibex.orbitx.uif.selection.ObjectList;
import com.torvibex.orbitx.uif.selection.ObjectWrapper;
import com.torvibex.orbitx.uif.viewer.Viewer;
import com.torvibex.orbitx.uif.viewer.viewing.ViewingManager;
import com.torvibex.orbitx.uif.viewport.standard.BackgroundColorFunction;
import com.torvibex.orbitx.uif.viewport.standard.ViewportPropertiesUtil;
import com.torvibex.tool.Angles;
import com.torvibex.tool.Colors;
import com.torvibex.tool.Numbers;
import com.torvibex.tool.message.Message;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Stroke;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.util.HashMap;
import java.util.Set;
import java.util.TreeMap;

/**
 * This class is a 2D overlay printing current photography position and
 * direction on screen.
 * 
 */
public final class Panorama2DOverlay implements I_ViewportOverlay,
		ViewportListener {

	// Panorama configuration properties
	public static final String DIRECTION_SEGMENT_COLOR = "DIRECTION.SEGMENT.COLOR",
			DIRECTION_SEGMENT_RADIUS1 = "DIRECTION.SEGMENT.RADIUS1",
			DIRECTION_SEGMENT_RADIUS2 = "DIRECTION.SEGMENT.RADIUS2",
			DIRECTION_SEGMENT_RADIUS_UNIT = "DIRECTION.SEGMENT.RADIUS.UNIT";

	// work 2D coordinate model
	private final static CoordinateModel coordinateModel = CoordinateModel.CM_2D;

	// parent panorama viewer
	private PanoramaViewer panoramaViewer;

	/**
	 * Fill colour of the direction sector and the darker colour used for its outline and direction
	 * tick; both are set by resetConfiguration.
	 */
	private Color directionColor, directionShadowColor;
	/**
	 * Inner and outer radius of the direction sector, 8 and 40 by default, in the unit held by
	 * directionRadiusUnit.
	 */
	private double directionRadius1, directionRadius2;
	/**
	 * Only the value "system" (case ignored) changes drawing: drawPhotoDirection then divides both
	 * radii by the render-to-system scale. Any other value, including the default "pixel", uses
	 * the radii as given.
	 */
	private String directionRadiusUnit;

	/**
	 * Source-over composite at 0.9 alpha, applied for the whole of drawPhotoOverlays; the marker,
	 * frame-free and focus helpers override it with full opacity while they draw.
	 */
	private AlphaComposite overlayComposite;

	/**
	 * Bold 10-point font for viewer ID labels, set on the graphics in drawPhotoOverlays and
	 * restored afterwards.
	 */
	private Font labelFont;

	// photo trajectory renderer
	private TrajectoryOverlay trajectoryOverlay;

	// constructor
	public Panorama2DOverlay(PanoramaViewer panoramaViewer) {
		// receive and store viewer object
		this.panoramaViewer = panoramaViewer;
		// load configuration parameters
		resetConfiguration();
		// create alpha compositing
		overlayComposite = AlphaComposite.getInstance(AlphaComposite.SRC_OVER,
				0.9f);
		// create label font
		labelFont = new Font("Arial", Font.BOLD, 10);
		// add itself to the viewer overlays
		this.panoramaViewer.getViewportComponent2D().addOverlay(this);
		// add itself as viewport listener
		this.panoramaViewer.getViewportComponent2D().getViewport()
				.addListener(this);
	}

	/**
	 * Resets configuration of panorama overlay.
	 */
	public final void resetConfiguration() {
		// marker colors
		directionColor = Colors.parseColor(
				panoramaViewer.getConfiguration().getProperty(
						DIRECTION_SEGMENT_COLOR), Color.green);
		// The shadow colour is derived from the parsed colour each time, so it follows any change
		// to the configured colour after a reset.
		directionShadowColor = directionColor.darker();
		// marker radius
		directionRadius1 = Numbers.getDouble(
				panoramaViewer.getConfiguration().getProperty(
						DIRECTION_SEGMENT_RADIUS1), 8.0);
		// As with the colour, the second argument is the fallback value passed when the property
		// is read.
		directionRadius2 = Numbers.getDouble(
				panoramaViewer.getConfiguration().getProperty(
						DIRECTION_SEGMENT_RADIUS2), 40.0);
		// marker radius unit
		directionRadiusUnit = panoramaViewer.getConfiguration().getProperty(
				DIRECTION_SEGMENT_RADIUS_UNIT, "pixel");
	}

	/*
	 * Returns offset coordinate (in system area) by given distance and angle
	 * from given orgin point.
	 */
	private static Coord2dDouble offsetPoint(Point2D.Double origin,
			double angle, double radius) {
		// Polar offset: x = ox + r·cos(a), y = oy + r·sin(a), with angle 0 along +x. Example:
		// origin (100,100), angle π/2, radius 40 gives (100,140).
		final double dx2 = origin.getX() + radius * Math.cos(angle), dy2 = origin
				.getY() + radius * Math.sin(angle);
		return new Coord2dDouble(dx2, dy2);
	}

	/*
	 * Creates a SPath for given origin, radius, and angles (in radians).
	 */
	private static SPath createSectorPath(Point2D.Double origin,
			double radius1, double radius2, double angle, double fov) {
		// pre-set angle values
		final double angle1 = angle - (fov * 0.5), angle2 = angle
				+ (fov * 0.5);
		// pre-set coordinates
		final Coord2dDouble coord11 = offsetPoint(origin, angle1, radius1), coord12 = offsetPoint(
				origin, angle1, radius2), coord21 = offsetPoint(origin, angle2,
				radius1), coord22 = offsetPoint(origin, angle2, radius2), coord30 = offsetPoint(
				origin, angle, radius1), coord31 = offsetPoint(origin, angle,
				radius2);
		// create path of the sector
		SPart part = new SPart(coordinateModel);
		// The outline runs from the inner point on edge angle2 out to the outer radius, arcs to
		// the outer point on edge angle1, comes back in to the inner radius and arcs back to the
		// start. Example: angle 0 and fov π/2 put the edges at −π/4 and +π/4. With radius1 of 0,
		// as drawPlanarPhotoLine passes, both inner points sit on the origin, so the shape is a
		// pie wedge.
		part.moveTo(coord21);
		part.lineTo(coord22);
		// Each arc is given the point on the middle direction first and the end point second.
		part.arcTo(coord31, coord12);
		part.lineTo(coord11);
		part.arcTo(coord30, coord21);
		return SPath.fromPart(part);
	}

	/*
	 * Converts given pixel coordinates in the view component to coordinates on
	 * given plane.
	 */
	private static Coord2dDouble pixelToPlanePoint(ViewDefinition viewDef,
			ViewProjection viewProj, OPlane3D plane2D, int x, int y) {
		// create line3D along given pixel in system projection
		final OLine3D line3D = OLine3D.create();
		// Fills line3D with the ray through the given pixel, expressed in the photo projection's
		// CRS.
		viewProj.pixelToWorld(x, y, line3D);
		// find intersection with given plane
		final OPoint3D point3D = plane2D.getLineIntersection(line3D);
		// With no intersection the caller gets null; drawPhotoFrame then abandons the whole frame.
		if (point3D == null) {
			return null;
		}
		// transform point3D to system projection
		final Coord3dDouble coord3d = point3D.getCoordinate();
		// The hit point is in the photo projection's CRS and must be moved into the map view's CRS
		// before the view's affine transform applies.
		CRSCoordinate crsPointIn = new CRSCoordinate(viewProj.getCRS(), coord3d);
		CRSCoordinate crsPointOut = crsPointIn
				.transformTo(viewDef.getCRS());
		Point2D.Double point2D = new Point2D.Double();
		// Z is dropped here; only the planar position is drawn.
		point2D.x = crsPointOut.getCoordinate().getX();
		point2D.y = crsPointOut.getCoordinate().getY();
		// transform point2D to system area
		final AffineTransform affineTransform = viewDef.getWorkSet()
				.getSystemToRenderTransform();
		// Maps the view-CRS position to overlay pixel coordinates in place.
		affineTransform.transform(point2D, point2D);
		return new Coord2dDouble(point2D.x, point2D.y);
	}

	/*
	 * Draws photography direction.
	 */
	private static void drawPhotoDirection(Graphics2D graphics,
			ViewDefinition viewDef, ViewProjection viewProj,
			PhotoSpatialViewer photoViewer, Point2D.Double origin,
			double radius1, double radius2, String radiusUnit, Color fillColor,
			Color shadowColor, boolean noImage) {
		// prepare render parameters
		final double viewDirection = ((viewProj.getRasterCenterPan() - 90.0) / 180 * Math.PI)
				- viewDef.getOrientation();
		// The direction above is the pan in degrees minus 90, in radians, minus the map
		// orientation. With orientation 0, pan 90 gives 0 (along +x) and pan 180 gives π/2. The
		// horizontal field of view, converted to radians, becomes the full opening of the sector.
		final double fov = (viewProj.getRaster().getFieldOfViewX() / 180 * Math.PI);
		double rad1 = radius1, rad2 = radius2;
		// scale radius using system to render scale
		if (radiusUnit.equalsIgnoreCase("system")) {
			// In "system" units the radii are map lengths; dividing by this scale turns them into
			// render lengths, so with a scale of 2 an outer radius of 40 becomes 20.
			double renderToSystemScale = viewDef.getWorkSet()
					.getRenderToSystemScale();
			rad1 = rad1 / renderToSystemScale;
			rad2 = rad2 / renderToSystemScale;
		}
		// prepare path object
		final SPath path = createSectorPath(origin, rad1, rad2, viewDirection,
				fov);
		// prepare graphic objects
		graphics.setColor(fillColor);
		// The sector is filled first and outlined after, so the outline stays visible over the
		// fill.
		graphics.fill(path);
		graphics.setColor(shadowColor);
		graphics.draw(path);
		// draw direction point
		final Coord2dDouble coord1 = offsetPoint(origin, viewDirection,
				rad2 * 0.8), coord2 = offsetPoint(origin, viewDirection,
				rad2 * 1.05);
		// Tick along the view direction from 80% to 105% of the outer radius; with rad2 of 40 it
		// runs from 32 to 42, crossing the outer edge.
		graphics.drawLine((int) coord1.getX(), (int) coord1.getY(),
				(int) coord2.getX(), (int) coord2.getY());
		// draw photo viewer ID
		Coord2dDouble labelPoint;
		// The label sits on the opposite side of the view direction (angle + π): on the origin
		// itself when there is no image, or 10 units behind it otherwise.
		if (noImage) {
			labelPoint = offsetPoint(origin, viewDirection + Math.PI, 0);
		} else {
			labelPoint = offsetPoint(origin, viewDirection + Math.PI, 10);
		}
		// Concatenation with an empty string turns the viewer ID into text.
		final String label = photoViewer.getViewerId() + "";
		graphics.setColor(BackgroundColorFunction.getLabelColor(viewDef
				.getBackground()));
		// The text baseline is shifted 3 left and 4 down from the label point.
		graphics.drawString(label, (int) labelPoint.getX() - 3,
				(int) labelPoint.getY() + 4);
	}

	/*
	 * Draws photo frame at ground level.
	 */
	private static void drawPhotoFrame(Graphics2D graphics,
			ViewDefinition viewDef, PhotoSpatialViewer photoViewer) {
		// check viewer calibration
		final ObjectWrapper photoWrapper = photoViewer.getPhoto();
		// The view projection, photo position and ground height all come from the photo's spatial
		// viewer.
		final Viewer spatialViewer = photoViewer.getSpatialViewer();
		final Project project = photoViewer.getProject();
		// get view projection
		final ViewProjection viewProj = spatialViewer.getViewComponent()
				.getDisplayViewProjection();
		// Without a display projection there are no pixel rays to cast, so no frame is drawn.
		if (viewProj == null) {
			return;
		}
		// get photo Z coordinate
		final OPoint3D pointZ = project.getPhotoPosition3(photoWrapper,
				viewProj.getCRS());
		// Position is requested in the projection's own CRS so that it matches the rays from
		// pixelToPlanePoint.
		if (pointZ == null) {
			return;
		}
		// Z is replaced by the ground height, so the plane lies on the ground rather than at
		// camera height.
		pointZ.setZ(spatialViewer.getGroundHeight());
		// create horizontal plane at this z
		final OPlane3D plane3D = OPlane3D.createHorizontal(pointZ);
		if (plane3D == null) {
			return;
		}
		// prepare view projection size gap
		final int width = viewProj.getWidth(), height = viewProj.getHeight();
		// get photography frame corners
		final Coord2dDouble corner1 = pixelToPlanePoint(viewDef, viewProj,
				plane3D, 0, 0);
		// The four image corners (0,0), (w,0), (w,h) and (0,h) are cast onto the ground plane in
		// turn. If any ray misses the plane the frame is skipped entirely rather than drawn with
		// missing corners.
		if (corner1 == null) {
			return;
		}
		final Coord2dDouble corner2 = pixelToPlanePoint(viewDef, viewProj,
				plane3D, width, 0);
		if (corner2 == null) {
			return;
		}
		final Coord2dDouble corner3 = pixelToPlanePoint(viewDef, viewProj,
				plane3D, width, height);
		if (corner3 == null) {
			return;
		}
		final Coord2dDouble corner4 = pixelToPlanePoint(viewDef, viewProj,
				plane3D, 0, height);
		if (corner4 == null) {
			return;
		}
		// create the photo frame path
		final SPath path = new SPath(coordinateModel);
		// The corners are joined in image order and the path is closed into a quadrilateral.
		path.moveTo(corner1);
		path.lineTo(corner2);
		path.lineTo(corner3);
		path.lineTo(corner4);
		path.close();
		// draw photo frame
		final Color oldColor = graphics.getColor();
		// Only the outline is drawn, in the photo fill colour; the colour is restored afterwards
		// while the stroke comes from the caller.
		graphics.setColor(ViewingManager.PHOTO_FILL_COLOR);
		graphics.draw(path);
		// reset old graphic configuration
		graphics.setColor(oldColor);
	}

	/*
	 * Draws photography focus objects.
	 */
	private static void drawFocusObjects(Graphics2D graphics,
			ViewDefinition viewDef, CRSSpatialObject[] focusObjectList,
			Color focusColor) {
		// Colour, stroke and composite are saved here and restored in finally, whether or not
		// drawing fails.
		final Color lastColor = graphics.getColor();
		final Stroke lastStroke = graphics.getStroke();
		final Composite lastComposite = graphics.getComposite();
		// An exception on any object ends the loop for the remaining objects; it is logged, not
		// rethrown.
		try {
			graphics.setColor(focusColor);
			// A 2.5-pixel fully opaque stroke overrides the caller's thin, translucent settings.
			graphics.setStroke(new BasicStroke(2.5f));
			graphics.setComposite(AlphaComposite.getInstance(
					AlphaComposite.SRC_OVER, 1.0f));
			// get 2D CRS
			final String viewCRS = viewDef.getCRS();
			// get affine transform
			final AffineTransform affineTransform = viewDef.getWorkSet()
					.getSystemToRenderTransform();
			// draw object list
			for (int l = 0; l < focusObjectList.length; l++) {
				// get the selected object
				final CRSSpatialObject selectedObject = focusObjectList[l];
				// Each object is reprojected into the view CRS before its coordinates are used.
				final CRSSpatialObject transformedObject = selectedObject
						.transformTo(viewCRS);
				final SpatialObject geometry = transformedObject.getObject();
				// Only line geometries are drawn; any other geometry type is passed over without
				// output.
				if (geometry instanceof SpatialLine) {
					final SpatialLine line = (SpatialLine) geometry;
					final SPath path = line.getPath();
					// Each returned segment is drawn as one straight line between its two end
					// points, after both are mapped to pixels.
					final LineSegment[] segments = LineSegmentIterator
							.getPathSegments(path);
					for (int i = 0; i < segments.length; i++) {
						final LineSegment s = segments[i];
						final Coordinate c1 = s.getPoint0();
						final Coordinate c2 = s.getPoint1();
						final Point2D.Double p1 = new Point2D.Double(c1.getX(),
								c1.getY());
						final Point2D.Double p2 = new Point2D.Double(c2.getX(),
								c2.getY());
						// transform points
						affineTransform.transform(p1, p1);
						affineTransform.transform(p2, p2);
						// draw line
						graphics.drawLine((int) p1.getX(), (int) p1.getY(),
								(int) p2.getX(), (int) p2.getY());
					}
				}
			}
		} catch (Exception err) {
			// The failure is logged and drawing of the rest of the overlay goes on.
			Message.printError("Panorama2DOverlay", err,
					"Errow while draw focus objects");
		} finally {
			// restore graphics
			graphics.setColor(lastColor);
			graphics.setStroke(lastStroke);
			graphics.setComposite(lastComposite);
		}
	}

	/*
	 * Draws photography marker.
	 */
	private static void drawPhotoMarker(Graphics2D graphics,
			ViewDefinition viewDef, Project project,
			ObjectWrapper photoWrapper, Color color, int radius) {
		// get photo position
		final String targetCRS = viewDef.getCRS();
		// Without a known position for the photo, nothing is drawn.
		final OPoint3D position3 = project.getPhotoPosition3(photoWrapper,
				targetCRS);
		if (position3 == null) {
			return;
		}
		// Only X and Y are used; the pixel centre is truncated to int.
		final Point2D.Double point = new Point2D.Double(position3.getX(),
				position3.getY());
		final AffineTransform affineTransform = viewDef.getWorkSet()
				.getSystemToRenderTransform();
		affineTransform.transform(point, point);
		// Truncation, not rounding: 12.9 becomes 12.
		final int x = (int) point.getX();
		final int y = (int) point.getY();
		// backup graphic parameters
		final Composite lastComposite = graphics.getComposite();
		final Color lastColor = graphics.getColor();
		final Stroke lastStroke = graphics.getStroke();
		// draw photo marker
		graphics.setComposite(AlphaComposite.getInstance(
				AlphaComposite.SRC_OVER, 1.0f));
		// radius << 1 is the diameter, so radius 4 gives an 8×8 oval at (x−4, y−4). An explicit
		// colour draws a plain filled disc; a null colour draws the standard photo fill with a
		// 2-pixel outline.
		if (color != null) {
			graphics.setColor(color);
			graphics.fillOval(x - radius, y - radius, radius << 1, radius << 1);
		} else {
			graphics.setColor(ViewingManager.PHOTO_FILL_COLOR);
			graphics.fillOval(x - radius, y - radius, radius << 1, radius << 1);
			graphics.setColor(ViewingManager.PHOTO_OUTLINE_COLOR);
			graphics.setStroke(new BasicStroke(2.0f));
			graphics.drawOval(x - radius, y - radius, radius << 1, radius << 1);
		}

		// restore backup-ed graphic parameters
		graphics.setComposite(lastComposite);
		// Composite, colour and stroke are put back so that callers keep their own settings.
		graphics.setColor(lastColor);
		graphics.setStroke(lastStroke);
	}

	/*
	 * Draws a planar photo as a short line across its viewing axis, with a
	 * small sector showing its direction.
	 */
	private static void drawPlanarPhotoLine(Graphics2D graphics,
			ViewDefinition viewDef, Project project,
			ObjectWrapper photoWrapper, Color color) {
		// Declared outside the try so the finally block can drop the temporary local CRS even when
		// a later step throws.
		String metricCRS = null;
		try {
			final String targetCRS = viewDef.getCRS();
			// If position3 is null, the next call throws; the catch logs it and the finally still
			// runs.
			final OPoint3D position3 = project.getPhotoPosition3(photoWrapper,
					targetCRS);
			// local metric CRS around the photo position
			metricCRS = LocalGeoGraphicPlane.createMetricCRS(
					targetCRS, position3.getCoordinate());
			// The projection is built in the local metric CRS, so the vector lengths and distances
			// below are in that CRS's units.
			final PhotoProjection photoProjection = project.getType()
					.getPhotoProjection(null, photoWrapper, metricCRS, false,
							false);
			if (photoProjection != null) {
				// backup graphic parameters
				final Color lastColor = graphics.getColor();
				final Stroke lastStroke = graphics.getStroke();
				final Composite lastComposite = graphics.getComposite();
				// point one unit ahead of the photo position
				final OPoint3D forwardVector = photoProjection
						.getForwardVector();
				// The forward vector is scaled to length 1 and moved to the photo position, giving
				// a point one unit ahead of the camera.
				forwardVector._setLength(1.0);
				forwardVector._add(photoProjection.getPosition());
				// The photo position is moved into the same metric CRS so that the axis line runs
				// from the camera to that forward point.
				final OPoint3D metricPosition = CRSTransform.transformPoint(
						position3, targetCRS, metricCRS);
				final OLine2D axisLine = OLine2D.fromPoints(
						metricPosition.to2D(), forwardVector.to2D());
				// The perpendicular crosses the axis at the forward point; ends at +0.5 and −0.5
				// give a one-unit line centred there.
				final OLine2D perpendicular = axisLine
						.getPerpendicular(forwardVector.to2D());
				final OPoint2D lineEnd1 = perpendicular.getPointAtDistance(0.5);
				final OPoint2D lineEnd2 = perpendicular
						.getPointAtDistance(-0.5);
				// Both line ends go back into the view CRS, then through the affine transform into
				// pixels.
				final Coordinate coord1 = CRSTransform.transformCoordinate(
						lineEnd1.getCoordinate(), metricCRS, targetCRS);
				final Coordinate coord2 = CRSTransform.transformCoordinate(
						lineEnd2.getCoordinate(), metricCRS, targetCRS);
				final AffineTransform affineTransform = viewDef.getWorkSet()
						.getSystemToRenderTransform();
				final Point2D.Double p1 = new Point2D.Double(coord1.getX(),
						coord1.getY());
				final Point2D.Double p2 = new Point2D.Double(coord2.getX(),
						coord2.getY());
				affineTransform.transform(p1, p1);
				affineTransform.transform(p2, p2);
				// draw photo line
				graphics.setColor(color);
				// 3-pixel opaque stroke for the photo line.
				graphics.setStroke(new BasicStroke(3.0f));
				graphics.setComposite(AlphaComposite.getInstance(
						AlphaComposite.SRC_OVER, 1.0f));
				graphics.drawLine((int) p1.getX(), (int) p1.getY(),
						(int) p2.getX(), (int) p2.getY());
				// draw photo direction sector
				final Point2D.Double point = new Point2D.Double(
						position3.getX(), position3.getY());
				affineTransform.transform(point, point);
				// Solid wedge from radius 0 to 15 pixels with a 45° opening, pointing at (pan −
				// 90)° in radians; pan 90 points along +x.
				graphics.fill(createSectorPath(point, 0.0, 15.0,
						(photoProjection.getPan() - 90.0) / 180 * Math.PI,
						Angles.degToRad(45.0)));
				// restore graphic parameters
				graphics.setColor(lastColor);
				graphics.setStroke(lastStroke);
				graphics.setComposite(lastComposite);
			}
		} catch (Exception err) {
			// The failure is logged and the temporary CRS is still dropped below.
			Message.printError("Panorama2DOverlay", err,
					"Errow while draw photo line");
		} finally {
			// Only a CRS that was actually created is dropped; a failure while dropping is logged
			// separately.
			if (metricCRS != null) {
				try {
					// The CRS object is looked up by the name returned when it was created.
					LocalGeoGraphicPlane.dropLocalCRS(
							CRSFactory.findCRS(metricCRS), true);
				} catch (Exception err) {
					Message.printError("Panorama2DOverlay", err,
							"Errow while draw photo line");
				}
			}
		}
	}

	/*
	 * Draw photography markers of workspace photos.
	 */
	private static void drawAlternativePhotos(Graphics2D graphics,
			ViewDefinition viewDef, PhotoSpatialViewer photoViewer,
			ObjectWrapper[] wsPhotoList) throws Exception {
		// The active photo is read once so that each workspace photo can be compared against it.
		final ObjectWrapper activePhotoWrapper = photoViewer.getPhoto();
		final Project project = photoViewer.getProject();
		// A null list draws nothing.
		if (wsPhotoList != null) {
			for (int l = 0; l < wsPhotoList.length; l++) {
				// get the selected object
				final ObjectWrapper photoWrapper = wsPhotoList[l];
				// skip the active photo
				if (!PanoramaViewer.checkTwoWrappersIfTheSame(photoWrapper,
						activePhotoWrapper)) {
					// Other workspace photos get a 4-pixel marker in the default photo colours.
					// The active photo is skipped here; for UAS and oblique mapping it is drawn
					// later in the selection colour.
					drawPhotoMarker(graphics, viewDef, project, photoWrapper,
							null, 4);
				}
			}
		}
	}

	/*
	 * Draw photography overlays.
	 */
	private void drawPhotoOverlays(Graphics2D graphics, ViewDefinition viewDef) {
		// With no viewers, nothing is drawn and the graphics state is left untouched.
		final int viewerCount = panoramaViewer.getViewerCount();
		if (viewerCount == 0) {
			return;
		}
		// prepare render parameters
		final boolean cdGroundMapping = PanoramaViewer
				.isGroundMapping(panoramaViewer);
		// Mapping modes are read once per paint and used for every viewer in both loops.
		final boolean cdUASMapping = panoramaViewer.isUASMapping();
		final boolean cdOMapping = panoramaViewer.isObliqueMapping();
		final AffineTransform systemTransform = viewDef.getWorkSet()
				.getSystemToRenderTransform();
		// Reused buffers: vePoint holds the viewer position in the view CRS and scPoint holds it
		// in pixels. scPoint is passed as the sector origin.
		final Point2D.Double vePoint = new Point2D.Double(), scPoint = new Point2D.Double();
		// backup graphics
		final Stroke lastStroke = graphics.getStroke();
		// Stroke, font and composite are saved here and restored at the end of the method.
		final Font lastFont = graphics.getFont();
		final Composite lastComposite = graphics.getComposite();
		// set drawing parameters
		graphics.setStroke(new BasicStroke(0.5f));
		graphics.setFont(labelFont);
		graphics.setComposite(overlayComposite);
		graphics.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
				RenderingHints.VALUE_ANTIALIAS_ON);
		// draw photography direction
		for (int i = 0; i < viewerCount; i++) {
			// Each viewer has its own try, so a failure is logged and the loop moves to the next
			// viewer.
			try {
				// get photo viewer and wrapper
				final IPhotoViewer photoViewer = panoramaViewer.getViewer(i);
				// create photo spatial viewer
				PhotoSpatialViewer photoSpatialViewer = new PhotoSpatialViewer(
						photoViewer.getSpatialViewer());
				// Viewer position in the map view's CRS, later converted to pixels.
				final Coordinate viewCoordinate = photoSpatialViewer
						.getSpatialViewer().getViewPosition(viewDef.getCRS());
				final ViewProjection viewProjection = photoSpatialViewer
						.getSpatialViewer().getViewComponent()
						.getDisplayViewProjection();
				// A viewer with no display projection is skipped in this pass.
				if (viewProjection == null) {
					continue;
				}
				// transform screen coordinate
				vePoint.x = viewCoordinate.getX();
				vePoint.y = viewCoordinate.getY();
				systemTransform.transform(vePoint, scPoint);
				// draw viewer marker depending on mapping type
				final ImageViewer imageViewer = photoViewer.getImageViewer();
				// When the viewer's image is showing, only its ID is drawn, 8 pixels right and 2
				// down from its position, with no sector, frame or hotspot.
				if (imageViewer.isShowing()) {
					// show viewer ID next to current position
					final String label = photoViewer.getViewerId() + "";
					graphics.setColor(BackgroundColorFunction
							.getLabelColor(viewDef.getBackground()));
					graphics.drawString(label, (int) scPoint.x + 8,
							(int) scPoint.y + 2);
				} else {
					// noImage is true when the spatial viewer has no photo data loaded.
					final boolean noImage = photoSpatialViewer.getPhotoData() == null;
					// Modes are tested in the order UAS, oblique, ground; only the first true
					// branch runs. If none holds, nothing is drawn for this viewer.
					if (cdUASMapping) {
						if (!noImage) {
							// depending on photography axis
							final boolean cdPhotoFrame = RenderModes
									.isTiltNadir(viewProjection.getTilt())
									|| RenderModes.isTiltOblique(viewProjection
											.getTilt());
							// For nadir or oblique tilt, the ground footprint of the image is
							// drawn; any other tilt gets the direction sector.
							if (cdPhotoFrame) {
								// draw photo frame
								drawPhotoFrame(graphics, viewDef,
										photoSpatialViewer);
							} else {
								// draw photo direction
								drawPhotoDirection(graphics, viewDef,
										viewProjection, photoSpatialViewer,
										scPoint, directionRadius1,
										directionRadius2, directionRadiusUnit,
										directionColor, directionShadowColor,
										noImage);
							}
							// draw workspace photos
							drawAlternativePhotos(graphics, viewDef,
									photoSpatialViewer,
									photoViewer.getAlternativePhotos());
						} else {
							// draw photo direction
							drawPhotoDirection(graphics, viewDef,
									viewProjection, photoSpatialViewer, scPoint,
									directionRadius1, directionRadius2,
									directionRadiusUnit, directionColor,
									directionShadowColor, noImage);
						}
						// draw hotspot objects
						final CRSSpatialObject[] hotspotObjects = panoramaViewer
								.getDisplayHotspotObjects();
						// Hotspot geometry is drawn in the display colour; for UAS this happens
						// whether or not a photo is loaded.
						if (hotspotObjects.length > 0) {
							drawFocusObjects(graphics, viewDef, hotspotObjects,
									ViewingManager.DISPLAY_COLOR);
						}
						// draw hotspot photo
						final ObjectWrapper hotspot = panoramaViewer
								.getDisplayHotspot();
						// A single hotspot photo is marked with a 5-pixel disc in the display
						// colour.
						if (hotspot != null) {
							drawPhotoMarker(graphics, viewDef,
									panoramaViewer.getProject(), hotspot,
									ViewingManager.DISPLAY_COLOR, 5);
						}
					} else if (cdOMapping) {
						// Oblique mapping without an image shows the sector; with an image it
						// shows the ground frame plus workspace photo markers.
						if (noImage) {
							// draw photo direction
							drawPhotoDirection(graphics, viewDef,
									viewProjection, photoSpatialViewer, scPoint,
									directionRadius1, directionRadius2,
									directionRadiusUnit, directionColor,
									directionShadowColor, noImage);
						} else {
							// draw photo frame
							drawPhotoFrame(graphics, viewDef,
									photoSpatialViewer);
							// draw workspace photos
							drawAlternativePhotos(graphics, viewDef,
									photoSpatialViewer,
									photoViewer.getAlternativePhotos());
						}
						// draw hotspot objects
						final CRSSpatialObject[] hotspotObjects = panoramaViewer
								.getDisplayHotspotObjects();
						// Same hotspot drawing as in the UAS branch.
						if (hotspotObjects.length > 0) {
							drawFocusObjects(graphics, viewDef, hotspotObjects,
									ViewingManager.DISPLAY_COLOR);
						}
						// draw hotspot photo
						final ObjectWrapper hotspot = panoramaViewer
								.getDisplayHotspot();
						// Same hotspot marker as in the UAS branch.
						if (hotspot != null) {
							drawPhotoMarker(graphics, viewDef,
									panoramaViewer.getProject(), hotspot,
									ViewingManager.DISPLAY_COLOR, 5);
						}
					} else if (cdGroundMapping) {
						// draw photo direction
						drawPhotoDirection(graphics, viewDef, viewProjection,
								photoSpatialViewer, scPoint, directionRadius1,
								directionRadius2, directionRadiusUnit,
								directionColor, directionShadowColor, noImage);
						// draw workspace photos
						drawAlternativePhotos(graphics, viewDef,
								photoSpatialViewer,
								photoViewer.getAlternativePhotos());
						// draw hotspot objects
						final CRSSpatialObject[] hotspotObjects = panoramaViewer
								.getDisplayHotspotObjects();
						if (hotspotObjects.length > 0) {
							drawFocusObjects(graphics, viewDef, hotspotObjects,
									ViewingManager.DISPLAY_COLOR);
						}
						// draw hotspot photo
						final ObjectWrapper hotspot = panoramaViewer
								.getDisplayHotspot();
						if (hotspot != null) {
							// In ground mapping, a planar hotspot photo is drawn as a short cross
							// line with a direction wedge; any other hotspot is drawn as a disc.
							if (ViewingMappingManager.isPlanarPhoto(hotspot)) {
								drawPlanarPhotoLine(graphics, viewDef,
										panoramaViewer.getProject(), hotspot,
										ViewingManager.DISPLAY_COLOR);
							} else {
								drawPhotoMarker(graphics, viewDef,
										panoramaViewer.getProject(), hotspot,
										ViewingManager.DISPLAY_COLOR, 5);
							}
						}
					}
				}
			} catch (Exception err) {
				// The error is logged and the next viewer is still drawn.
				Message.printError("Panorama2DOverlay", err,
						"Error while rendering direction line");
			}
		}

		// draw active photos
		int accuracy = 5;

		// This second pass runs only for UAS and oblique mapping. It paints each viewer's active
		// photo after everything else, so that marker sits on top, in the selected object list's
		// active colour with a 5-pixel radius.
		if (cdUASMapping || cdOMapping) {
			for (int i = 0; i < viewerCount; i++) {
				try {
					// get photo viewer and wrapper
					final IPhotoViewer photoViewer = panoramaViewer
							.getViewer(i);
					// create photo spatial viewer
					PhotoSpatialViewer photoSpatialViewer = new PhotoSpatialViewer(
							photoViewer.getSpatialViewer());
					final ViewProjection viewProjection = photoSpatialViewer
							.getSpatialViewer().getViewComponent()
							.getDisplayViewProjection();
					if (viewProjection == null) {
						continue;
					}
					// Only viewers with loaded photo data get an active marker.
					if (photoSpatialViewer.getPhotoData() != null) {
						// prepare data
						ObjectList iTypeObjectList = panoramaViewer
								.getSelectedObjectList();
						final Color iSelectedColor = iTypeObjectList
								.getActiveObjectColor();
						// draw active photo
						drawPhotoMarker(graphics, viewDef, photoSpatialViewer
								.getProject(), photoSpatialViewer.getPhoto(),
								iSelectedColor, accuracy);
					}
				} catch (Exception err) {
					// The error is logged and the remaining viewers are still processed.
					Message.printError("Panorama2DOverlay", err,
							"Error while rendering active photos");
				}
			}
		}
		// reset graphics
		graphics.setStroke(lastStroke);
		// Restores the font and composite saved before the first loop.
		graphics.setFont(lastFont);
		graphics.setComposite(lastComposite);
	}

	/**
	 * Returns the overlay created by the most recent paint that showed the trajectory; it is null
	 * until that happens.
	 */
	public final TrajectoryOverlay getTrajectoryOverlay() {
		return trajectoryOverlay;
	}

	/**
	 * Paint order is trajectory, then deleted images, then photo overlays, so the later layers sit
	 * on top.
	 */
	public final void renderViewportOverlay(Graphics2D graphics,
			ViewDefinition viewDef, TreeMap config) {
		// Without a view CRS no position can be projected, so nothing is drawn.
		if (viewDef.getCRS() == null) {
			return;
		}
		// The viewport configuration can hide this overlay on the 2D map.
		if (ViewportPropertiesUtil.hiddenOnMap2D(config)) {
			return;
		}
		// get current project
		final Project project = panoramaViewer.getProject();
		if (project != null) {
			// Trajectory visibility and render settings come from the project data type.
			final LayerTrajectory.RenderParameters trajectoryRender = panoramaViewer
					.getProjectDataType().getTrajectoryRenderParameters();
			// When the trajectory is shown, a new TrajectoryOverlay is built on each paint with
			// the current project and settings, and the field is replaced.
			if (trajectoryRender.isVisible()
					&& TrajectoryOverlay.canShowTrajectoryOverlay(
							panoramaViewer, project)) {
				trajectoryOverlay = new TrajectoryOverlay(project,
						trajectoryRender);
				trajectoryOverlay.renderViewportOverlay(graphics, viewDef,
						config);
			}
		}
		// draw deleted images
		final ManageImagesAtConsolidation manageImagesAtConsolidation = panoramaViewer
				.getManageImagesAtConsolidation();
		// The map is keyed by image key strings with CRSCoordinate values; the casts below depend
		// on that.
		if (manageImagesAtConsolidation != null) {
			final HashMap deletedImageMap = manageImagesAtConsolidation
					.getDeletedImages();
			if (deletedImageMap != null && deletedImageMap.size() != 0) {
				final String targetCRS = viewDef.getCRS();
				// paint deleted image area
				final Set imageKeySet = deletedImageMap.keySet();
				for (final Object imageKeyObject : imageKeySet) {
					final String imageKey = (String) imageKeyObject;
					// Each deleted image is checked on its own, so some keys may be skipped.
					if (ManageImagesAtConsolidation.canShowDeletedImages(
							panoramaViewer, imageKey)) {
						final CRSCoordinate crsCoordinate = (CRSCoordinate) deletedImageMap
								.get(imageKey);
						// The stored position is reprojected into the view CRS, then mapped to
						// pixels.
						final Coordinate coordinate = crsCoordinate
								.transformTo(targetCRS).getCoordinate();
						final Point2D.Double point = new Point2D.Double(
								coordinate.getX(), coordinate.getY());
						final AffineTransform affineTransform = viewDef
								.getWorkSet().getSystemToRenderTransform();
						affineTransform.transform(point, point);
						// draw deleted image point
						final Color color = graphics.getColor();
						final Composite composite = graphics.getComposite();
						graphics.setColor(ViewingManager.DELETED_IMAGE_COLOR);
						graphics.setComposite(AlphaComposite.getInstance(
								AlphaComposite.SRC_OVER, 1.0f));
						// A 10-pixel opaque disc centred on the image position.
						graphics.fillOval((int) point.getX() - 5,
								(int) point.getY() - 5, 10, 10);
						// Colour and composite are restored after each point.
						graphics.setColor(color);
						graphics.setComposite(composite);
					}
				}
			}
		}
		// render photography overlays
		drawPhotoOverlays(graphics, viewDef);
	}

	/**
	 * Runs before each viewport render and refreshes the project's online photo positions for the
	 * visible area.
	 */
	public final void viewportPreRender(I_Viewport viewport) {
		try {
			final Project project = panoramaViewer.getContext().getProject();
			// Without a project or project type there is nothing to refresh.
			if (project == null || (project.getType() == null)) {
				return;
			}
			final ViewDefinition viewDef = viewport.getViewDefinition();
			// Both a system area and a work set are needed, because the bounds and scale come from
			// them.
			if (!viewDef.hasSystemArea()) {
				return;
			}
			if (viewDef.getWorkSet() == null) {
				return;
			}
			boolean cdGeoGraphic = false;
			// The geographic flag is false when the view has no CRS.
			if (viewDef.getCRS() != null) {
				cdGeoGraphic = CRSFactory.getCRS(viewDef.getCRS())
						.isGeoGraphic();
			}
			// check servicing for online project
			if (!project.getType().hasOnlinePhotos()) {
				return;
			}
			// Reached only for projects with online photos.
			double orbitScale = viewDef.getInverseScale();
			if (cdGeoGraphic) {
				// For a geographic CRS the inverse scale is multiplied by this factor; an inverse
				// scale of 0.02 then gives about 2222, which is under the threshold.
				orbitScale *= 111111.11111111111;
			}
			// A refresh happens only at 1:2500 or closer; at 1:5000 only a "no refresh" message is
			// logged.
			if (orbitScale <= 2500.0) {
				Message.print("Panorama2DOverlay",
						"Refresh of the online photo positions (scale 1/"
								+ (int) orbitScale + ")");
				final String targetCRS = viewDef.getCRS();
				// Photos are looked up for the work set's current spatial bounds in the view's
				// CRS.
				project.getType().findPhotos("Panorama", null, targetCRS,
						viewDef.getWorkSet().getSpatialBounds(), true);
			} else {
				Message.print("Panorama2DOverlay",
						"No refresh of online photo positions (scale 1/"
								+ (int) orbitScale + ")");
			}
		} catch (Exception err) {
			// Errors are logged so that rendering can go on.
			Message.printError("Panorama2DOverlay", err,
					"Error while refreshing view");
		}
	}

	/**
	 * Nothing is done after rendering.
	 */
	public final void viewportPostRender(I_Viewport viewport) {
	}

}
