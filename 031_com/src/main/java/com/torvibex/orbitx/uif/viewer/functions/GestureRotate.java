package com.torvibex.orbitx.uif.viewer.functions;

import com.torvibex.orbit.core.coordinate.CRSCoordinate;
import com.torvibex.orbit.core.coordinate.ext3d.Coord3dDouble;
import com.torvibex.orbit.core.coordinate.system.CRS;
import com.torvibex.orbit.core.coordinate.system.Ellipsoid;
import com.torvibex.orbit.core.geom.LTransform3D;
import com.torvibex.orbit.core.geom.OLine3D;
import com.torvibex.orbit.core.geom.OPoint3D;
import com.torvibex.orbit.core.geom.Rotation3D;
import com.torvibex.orbit.core.geom.Transform3D;
import com.torvibex.orbit.core.render.ViewDefinition;
import com.torvibex.orbit.core.render.ViewProjection;
import com.torvibex.orbit.core.render.ViewRaster;
import com.torvibex.orbit.core.render.ViewRasterParallel;
import com.torvibex.orbit.core.render.ViewRasterPerspective;
import com.torvibex.orbit.core.render.display.DisplayHotspot;
import com.torvibex.orbit.core.render.display.DisplayHotspotCircle;
import com.torvibex.orbit.core.render.display.DisplayHotspotHandler;
import com.torvibex.orbit.core.render.display.DisplayHotspotList;
import com.torvibex.orbit.system.client.I_ViewportOverlay;
import com.torvibex.orbitx.uif.viewer.MapViewer;
import com.torvibex.orbitx.uif.viewport.ViewportFunction;
import com.torvibex.tool.Strings;
import com.torvibex.tool.animation.Animator;
import com.torvibex.tool.animation.MotionCache;
import com.torvibex.tool.animation.StandardEasing;
import com.torvibex.tool.awt.GraphicsWebCanvas2D;
import com.torvibex.tool.awt.WebCanvas2DUtil;
import com.torvibex.tool.mouse.MouseDrag;
import com.torvibex.tool.resource.Resources;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.event.MouseEvent;
import java.awt.geom.Point2D;
import java.util.TreeMap;

/**
 * Map gesture handler "Rotate".
 */
public final class GestureRotate extends MouseDrag implements DisplayHotspotHandler, I_ViewportOverlay {
	
	
	/**
	 * pressX/pressY and projection are captured on press, and every drag is computed from this
	 * press state, not added up from earlier drag events.
	 */
	private MapViewer viewer;
	private ViewportFunction viewportFunction;
	private int pressX, pressY;
	private ViewProjection projection;
	/**
	 * anchorX/anchorY is the pixel picked as pivot. A null anchorPoint means rotation around the
	 * view position.
	 */
	private int anchorX, anchorY;
	private OPoint3D anchorPoint;
	private int dragCount;
	private MotionCache motionCache;
	private MapViewerActuator actuator;
	private Image rotateIcon;
	private boolean rotateAroundCenter, rotateAroundIntersection, rotateAroundViewPosition;


	/**
	 * Registers itself as a dynamic overlay so the rotation pin is drawn while a rotation point
	 * exists.
	 */
	public GestureRotate(MapViewer viewer, ViewportFunction viewportFunction) {
		this.viewer = viewer;
		this.viewportFunction = viewportFunction;
		rotateAroundCenter = false;
		motionCache = new MotionCache();
		actuator = new MapViewerActuator(viewer);
		viewer.getViewComponent().addDynamicViewOverlay(this);
		rotateIcon = Resources.getImage("3D-rotate.png");
	}

	@Override
	public final String getName() {
		return "Rotate";
	}

	public final boolean isActive() {
		return true;
	}

	
	/**
	 * Stops any running inertia tween even when the press is then refused. The three rotate flags
	 * set here are read later by mousePressed, so this must run first.
	 */
	public final boolean acceptsPress(MouseEvent mouseEvent) {
		Animator.getInstance().stop(MapViewerActuator.generateTweenObjectId(viewer));
		if (!viewer.hasViewPosition()) return false;  // has to be set
		if (viewer.hasFixedProjection()) return false;
		if (viewer.isFreeMoving2D()) return false;
		if (Strings.equals("slice", viewer.getRenderMode())) return false;
		rotateAroundCenter = GestureNavigation.isActionButton(viewer, mouseEvent,
				GestureNavigation.ACTION_ROTATE_CENTER_INTERSECTION);
		rotateAroundIntersection = GestureNavigation.isActionButton(viewer, mouseEvent,
				GestureNavigation.ACTION_ROTATE_CURSOR_INTERSECTION);
		rotateAroundViewPosition = GestureNavigation.isActionButton(viewer, mouseEvent,
				GestureNavigation.ACTION_ROTATE_VIEW_POSITION);
		// With a fixed position the pan actions are accepted as well. None of the rotate flags may
		// be set then, and the drag follows the angle path.
		if (viewer.hasFixedPosition()) {
			// with a fixed position, pan buttons rotate the view as well
			boolean pan = GestureNavigation.isActionButton(viewer, mouseEvent,
					GestureNavigation.ACTION_PAN_AND_HEIGHT);
			boolean panXY = GestureNavigation.isActionButton(viewer, mouseEvent,
					GestureNavigation.ACTION_PAN_ONLY);
			if (pan || panXY || rotateAroundCenter || rotateAroundIntersection || rotateAroundViewPosition)
				return true;
			return false;
		}  else {
			// only the rotate buttons
			if (!rotateAroundCenter && !rotateAroundIntersection && !rotateAroundViewPosition)
				return false;
		}
		return true;
	}

	/**
	 * Stops the tween again because a press can arrive without acceptsPress being called just
	 * before.
	 */
	public final void mousePressed(MouseEvent mouseEvent) {
		Animator.getInstance().stop(MapViewerActuator.generateTweenObjectId(viewer));
		pressX = mouseEvent.getX();
		pressY = mouseEvent.getY();
		projection = viewer.getViewComponent().getDisplayViewProjection();
		if (rotateAroundViewPosition) {
			this.anchorPoint = null; // NULL means rotate around view position
		} else if (viewer.isFreeMoving()) {
			if (rotateAroundCenter) {
				// Centre of the raster, e.g. 800x600 gives pivot 400,300.
				anchorX = projection.getRaster().getWidth() / 2;
				anchorY = projection.getRaster().getHeight() / 2;	
			} else if (rotateAroundIntersection) {
				anchorX = pressX;
				anchorY = pressY;
			}
			OPoint3D position = viewer.getViewCursor().calculateAPosition(anchorX, anchorY);
			// LockZ swaps the meaning of control. Without LockZ a picked point is used unless
			// control is held. With LockZ it is used only with control held and a hit. Otherwise
			// AnchorPosition is cleared, so no older anchor stays in force.
			boolean consistentReferenceOnSurface = viewer.getProperty("LockZ") != null;
			if ((position != null && consistentReferenceOnSurface && mouseEvent.isControlDown()) ||
					(!consistentReferenceOnSurface && !mouseEvent.isControlDown())) {
				this.anchorPoint = position;		 		
			} else {
				this.anchorPoint = null; 
				viewer.setProperty("AnchorPosition", null);
			}
		}
		// First sample, so the release velocity covers the whole gesture.
		motionCache.add(mouseEvent.getX(), mouseEvent.getY());
		// fast render mode while dragging
		viewer.getViewComponent().setFastRender(true);
	}

	public final void mouseDragged(MouseEvent mouseEvent) {
		motionCache.add(mouseEvent.getX(), mouseEvent.getY());
		// Only every third drag event updates the view.
		if (++dragCount < 3) return;  // only act on every third drag event
		dragCount = 0;

		// globe view: dragging moves the view position over the ellipsoid
		boolean globeView = GestureMoveXY.isGlobeView(projection);
		// Holding control in a globe view skips moving over the ellipsoid and rotates the angles
		// instead.
		if (globeView && !mouseEvent.isControlDown()) {
			int dx = mouseEvent.getX() - pressX;
			int dy = mouseEvent.getY() - pressY;
			CRS crs = CRS.findCRS(projection.getCRS());
			Ellipsoid ellipsoid = crs.getEllipsoid();
			// Stays 0 for other raster types, so the position does not move.
			double radiansPerPixel = 0;
			if (projection.getRaster() instanceof ViewRasterParallel) {
				// parallel projection view
				ViewRasterParallel raster = (ViewRasterParallel) projection.getRaster();
				double pixelSize = raster.getPixelSize();
				// Converts one pixel of ground size into an angle at the earth centre, e.g. 1000 m
				// / 6378137 m gives about 1.57e-4 rad (about 0.009 degrees).
				radiansPerPixel = Math.atan2(pixelSize, ellipsoid.getA());
			}
			if (projection.getRaster() instanceof ViewRasterPerspective) {
				// perspective field of view
				ViewRasterPerspective raster = (ViewRasterPerspective)projection.getRaster();
				Coord3dDouble reldist = projection.getOrigin().getCoordinate();
				// Converts to geographic in place. Z, the height above the ellipsoid, is then used
				// as the viewing distance for the pixel size.
				crs.getEllipsoid().toGeoGraphic(reldist, reldist);
				double pixelSize = raster.getPixelSizeAtDistance(reldist.getZ());
				radiansPerPixel = Math.atan2(pixelSize, ellipsoid.getA());
			}
			Coord3dDouble geo = new Coord3dDouble(0, 0, 0);
			ellipsoid.toGeoGraphic(projection.getOrigin().getCoordinate(), geo);
			// new longitude and latitude in degrees
			double lon = 57.29577951308232 * (geo.getX() - dx * radiansPerPixel);
			double lat = 57.29577951308232 * (geo.getY() + dy * radiansPerPixel);
			// keep longitude within -180..180 and latitude within -85..85
			if (lon < -180) lon += 360;
			if (lon > 180) lon -= 360;
			if (lat > 85) lat = 85;
			if (lat < -85) lat = -85;
			// Back to radians, since toGeoCentric takes the same units that toGeoGraphic produced.
			geo.setX(lon * 0.017453292519943295);
			geo.setY(lat * 0.017453292519943295);
			// 3D change of position
			Coord3dDouble geoCentric = new Coord3dDouble(0, 0, 0);
			ellipsoid.toGeoCentric(geo, geoCentric);
			ViewProjection focused = projection.newOrigin(OPoint3D.fromCoordinate(geoCentric, false)).focusTo(OPoint3D.ZERO);
			// force update view projection to viewer
			viewer.setViewPositionAndAngles(focused.getCRS(), focused.getOrigin(), focused.getPan(),
					focused.getTilt(), focused.getRoll(), 0,
					true);
			return;		
		}

		OPoint3D point = getRotationPoint();
		if (viewer.isFreeMoving() && point != null) {
			// orbit the view around the rotation point, tilt kept within -85..85 degrees
			int dx = mouseEvent.getX() - pressX;
			int dy = mouseEvent.getY() - pressY;
			if (viewer.isInverseTilt()) dy = -dy;
			// When the press is above the pivot, horizontal motion is reversed so the view follows
			// the cursor on that side.
			if (pressY < anchorY) dx = -dx;
			// 0.2 per pixel: a 50 px drag gives a change of 10, in the same units as getTilt() and
			// the 85 limit.
			double panChange = -0.2 * dx;
			double tiltChange = -0.2 * dy;
			// adjust for limits
			double currentTiltAngle = projection.getTilt();
			if (tiltChange > 0) {
				// Clamps only the part that would cross the limit, e.g. tilt 80 with +10 becomes
				// +5. If the tilt is already past 85, the change becomes 0 and never pushes back.
				if (currentTiltAngle + tiltChange > 85 ) tiltChange = Math.max(85 - currentTiltAngle, 0);
			} else {
				if (currentTiltAngle + tiltChange < -85) tiltChange = Math.min(-85 - currentTiltAngle, 0);
			}
			// tilt is locked while LockZ is set
			if (viewer.getProperty("LockZ") != null)
				tiltChange = 0;
			// project change
			ViewProjection orbited = orbitAroundPoint(point, projection, panChange, tiltChange);
			viewer.setViewPositionAndAngles(orbited.getCRS(), orbited.getOrigin(), orbited.getPan(),
					orbited.getTilt(), orbited.getRoll(), 0,
					true);
		}  else {
			// rotate view angles so that the dragged point follows the cursor
			ViewProjection viewProjection = viewer.getViewComponent().getDisplayViewProjection();
			ViewProjection dragged = projectionForDrag(projection, pressX, pressY,
					viewProjection, mouseEvent.getX(), mouseEvent.getY(),
					viewer.isInverseTilt());
			// force update view projection to viewer
			viewer.setViewAngles(dragged.getPan(), dragged.getTilt(), dragged.getRoll(), 0, true);
		}
	}

	public final void mouseReleased(MouseEvent mouseEvent) {
		motionCache.add(mouseEvent.getX(), mouseEvent.getY());

		// velocity to step influence
		final Point2D.Double velocity = motionCache.getVelocity();
		// Inertia applies only to fixed-position views and only above the threshold. Otherwise
		// fast rendering ends here and listeners are notified.
		if (velocity != null && Math.abs(velocity.x) * 1000 > 5 && viewer.hasFixedPosition()) {
			// continue the pan rotation in fixed position views
			ViewRaster vr = viewer.getViewComponent().getDisplayViewProjection().getRaster();
			// Pixels per time become angle per time through field of view per pixel.
			velocity.x *= vr.getFieldOfViewX() / vr.getWidth();
			velocity.y *= vr.getFieldOfViewY() / vr.getHeight();
			// convert speed to pan angle change
			velocity.x = -velocity.x;
			// Example: velocity.x of -0.2 becomes 0.2 after the sign flip and gives a pan change
			// of 50. The result is clamped to plus or minus 180, and a one-second ease-out tween
			// runs with the tilt unchanged.
			double panChange = velocity.x * 1000 / 4;
			// clamp
			if (panChange < -180) panChange = -180;
			if (panChange > 180) panChange = 180;
			// start tween
			String[] names = new String[] { "pan", "tilt" };
			double[] initValues = new double[] { viewer.getViewPan(), viewer.getViewTilt() };
			double[] endValues = new double[] { viewer.getViewPan() + panChange, viewer.getViewTilt() };
			Animator.getInstance().tween(MapViewerActuator.generateTweenObjectId(viewer), names,
					initValues, endValues, 1000,
					StandardEasing.exponentialOut, actuator);
		} else {
			viewer.getViewComponent().setFastRender(false);
			viewer.fireViewPositionUpdateEvent();
		}
		motionCache.clear();
		// Clearing the anchor hides the pin after release unless an AnchorPosition property is
		// set.
		anchorPoint = null;
		viewer.getViewComponent().render(true);
	}


	
	/*---------------------------------------------------------------------------------------
			Rotation point position
	   ---------------------------------------------------------------------------------------*/
	
	public final OPoint3D getRotationPoint() {
	    // A viewer AnchorPosition, converted to the view CRS, takes priority over the point picked
	    // on press. May return null.
	    OPoint3D position = null;
   		// viewer anchor position point definition available ?
		CRSCoordinate anchorPosition = (CRSCoordinate) viewer.getProperty("AnchorPosition");
		if (anchorPosition != null) {
			position = OPoint3D.fromCoordinate(anchorPosition.transformTo(viewer.getViewCRS()).getCoordinate(), false);
		}
		// if no anchor position available, use the point picked on press (may be null)
		if (position == null)
			position = anchorPoint;
		return position;
	}

	
	/*---------------------------------------------------------------------------------------
			DRAG COORDINATE
	   ---------------------------------------------------------------------------------------*/

	private static OPoint3D pixelDirection(ViewProjection viewProjection, double x, double y) {
		// deprojected unit
		OLine3D line = OLine3D.create();
		viewProjection.pixelToWorld(x, y, line);
		final OPoint3D direction = line.getPointAtDistance(1).subtract(line.getPoint0());
		return direction;
	}

	/**
	 * Pan/tilt-only rotation that maps fromDirection onto toDirection, built by undoing the from
	 * pan and tilt, then applying the to tilt and pan. Roll is never introduced.
	 */
	private static Rotation3D rotationBetween(OPoint3D fromDirection, OPoint3D toDirection) {
		// pan/tilt rotation between the two directions
		final Rotation3D sourceToEyeDirection = Rotation3D.create();
		sourceToEyeDirection.mul( Rotation3D.getRotationZ(-ViewProjection.getPanAngle(toDirection)) );
		sourceToEyeDirection.mul( Rotation3D.getRotationX(ViewProjection.getTiltAngle(toDirection)) );
		sourceToEyeDirection.mul( Rotation3D.getRotationX(-ViewProjection.getTiltAngle(fromDirection)) );
		sourceToEyeDirection.mul( Rotation3D.getRotationZ(ViewProjection.getPanAngle(fromDirection)) );
		return sourceToEyeDirection;
	}

	static ViewProjection projectionForDrag(ViewProjection sourceViewProjection, double sourceX, double sourceY,
												   ViewProjection viewProjection, double viewX, double viewY, boolean inverseTilt) {
		// deprojected units
		final OPoint3D sourceDirection = pixelDirection(sourceViewProjection, sourceX, sourceY);
		// The rotation maps the current cursor ray onto the press ray. Applied to the centre ray,
		// it gives a view where the pressed direction stays under the cursor.
		final OPoint3D currentDirection = pixelDirection(viewProjection, viewX, viewY);
		// calculate current transform
		Rotation3D sourceToEyeDirection = rotationBetween(currentDirection, sourceDirection);
		// calculate new projection center
		OPoint3D directionAtCenter = pixelDirection(viewProjection, 0.5 * viewProjection.getRaster().getWidth(),
				0.5 * viewProjection.getRaster().getHeight());
		OPoint3D newDirection = directionAtCenter.copy(true);
		sourceToEyeDirection.rotate(newDirection);
		// set pan and tilt angle
		double pan = ViewProjection.getPanAngle(newDirection);
		double tilt = ViewProjection.getTiltAngle(newDirection);
		// Mirrors the tilt change around the press tilt, e.g. press 30 and computed 40 gives 20.
		if (inverseTilt) tilt = sourceViewProjection.getTilt() - (tilt - sourceViewProjection.getTilt()); // vertical mouse move changes tilt swap order
		String crs = sourceViewProjection.getCRS(); if (crs == null) crs = "";
		// For CRS "4978" the ray-based angles are replaced by linear factors: a drag of 100 px
		// right and 100 px down gives pan -40 and tilt +25, with tilt clamped to plus or minus 90.
		// A null CRS is treated as "".
		if (crs.equals("4978")) {
			final double panSpeedFactorDeg = 0.4;
			final double tiltSpeedFactorDeg = 0.25;
			pan = sourceViewProjection.getPan() - panSpeedFactorDeg * (viewX - sourceX);
			tilt = sourceViewProjection.getTilt() + tiltSpeedFactorDeg * (viewY - sourceY);
			if (tilt < -90) tilt = -90;
			else if (tilt > 90) tilt = 90;
		}
		// apply effect
		return sourceViewProjection.changeAngles(pan, tilt, sourceViewProjection.getRoll());
	}

	/*---------------------------------------------------------------------------------------
			Movement manipulation
	   ---------------------------------------------------------------------------------------*/

	/**
	 * Perform list of transformations in the following order: around point apply the tilt change on the right axis
	 * of the view, then rotate the pan angle around the Z axis.
	 * @param orbitPoint Point around to orbit.
	 * @param projection The original projection to modify.
	 * @param panChange The pan angle change amount.
	 * @param tiltChange The tilt angle change amount.
	 * @return Newly orbited projection.
	 */
	static ViewProjection orbitAroundPoint(OPoint3D orbitPoint, ViewProjection projection, double panChange, double tiltChange) {
		// mutable copies of the view points
		OPoint3D newOrigin = projection.getOrigin().asMutable();
		OPoint3D newForward = projection.getForwardPoint().asMutable();
		OPoint3D newUp = projection.getUpPoint().asMutable();
		OPoint3D newRight = projection.getRightPoint().asMutable();
		// up and down rotation
		LTransform3D tiltChar = new LTransform3D();
		tiltChar.preConcatenate(Transform3D.createTranslation(orbitPoint.getX(), orbitPoint.getY(), orbitPoint.getZ()));
		tiltChar.preConcatenate(Transform3D.createAxisRotation(newRight.subtract(newOrigin), tiltChange));
		tiltChar.preConcatenate(Transform3D.createTranslation(-orbitPoint.getX(), -orbitPoint.getY(), -orbitPoint.getZ()));
		// Origin, forward and up points move together so the view keeps its heading relative to
		// the pivot. Tilt is applied before pan.
		tiltChar.transform(newOrigin, newOrigin);
		tiltChar.transform(newForward, newForward);
		tiltChar.transform(newUp, newUp);
		// left and right rotation
		LTransform3D panChar = new LTransform3D();
		panChar.preConcatenate(Transform3D.createTranslation(orbitPoint.getX(), orbitPoint.getY(), orbitPoint.getZ()));
		// Pan turns about the world Z axis, not the view's up axis.
		panChar.preConcatenate(Transform3D.createRotationZ(panChange));
		panChar.preConcatenate(Transform3D.createTranslation(-orbitPoint.getX(), -orbitPoint.getY(), -orbitPoint.getZ()));
		panChar.transform(newOrigin, newOrigin);
		panChar.transform(newForward, newForward);
		panChar.transform(newUp, newUp);
		// The new angles come from the forward and up differences after both rotations, so the
		// stored angles match the moved origin.
		projection = projection.newOrigin(newOrigin);
		double[] angles = ViewProjection.fromForwardAndUpVectors( newForward.subtract(newOrigin), newUp.subtract(newOrigin));
		projection = projection.changeAngles(angles[0], angles[1], angles[2]);
		return projection;
	}

	/*---------------------------------------------------------------------------------------
	  	Resource action adjustments and painting
	   ---------------------------------------------------------------------------------------*/

	/**
	 * Draws the rotation anchor point icon and registers its hotspot.
	 * @param gg 2D graphic.
	 * @param view View definition.
	 * @param data Render data holding the hotspot list.
	 */
	@Override
	public final void renderViewportOverlay(Graphics2D gg, ViewDefinition view, TreeMap<String, Object> data) {
		// Draws nothing and registers no hotspot while there is no rotation point or no icon. data
		// must hold a DisplayHotspotList under "HotspotList".
		OPoint3D rotationPoint = getRotationPoint();
		if (rotationPoint != null) {
			Image image = rotateIcon;
			if (image == null) return;
			// draw image on screen
			ViewProjection viewProjection = view.getProjection();
			OPoint3D anchorPos = OPoint3D.create();
			boolean visibleRotatePin = viewProjection.worldToPixel(rotationPoint.copy(true), anchorPos);
			if (visibleRotatePin) {
				float x = (float) anchorPos.getX();
				float y = (float) anchorPos.getY();
				float pinWidth = (float) image.getWidth(null);
				float pinHeight = (float) image.getHeight(null);
				// Centres the icon on the point, e.g. a 32x32 icon is drawn from x-16, y-16.
				float dx = -pinWidth / 2f;
				float dy = -pinHeight / 2f;
				final GraphicsWebCanvas2D gc = new GraphicsWebCanvas2D(gg);
				if (gc.isAvailable()) {
					gc.setShadowBlur(4); // white glow around the pin
					gc.setShadowOffset(0, 0);
					gc.setShadowColor(WebCanvas2DUtil.getColorRGB(Color.WHITE));
					gc.setImageSmoothingEnabled(false);
					gc.drawImage(image, x + dx, y + dy, pinWidth, pinHeight);
					gc.setShadowBlur(0); // remove shadow influence on other elements
					gc.setImageSmoothingEnabled(true);
				} else {
					// plain AWT fallback
					gg.drawImage(image, (int)(x + dx), (int)(y + dy), (int)pinWidth, (int)pinHeight, null);
				}

			}

			// get list of hotspots to pass status to this viewer
			DisplayHotspotList list = (DisplayHotspotList) data.get("HotspotList");
			// The hotspot is a 16-pixel circle at the pin, tested separately from the icon so
			// clicks work even when the icon is not drawn.
			boolean visibleHotspot = view.getProjection().worldCoordinateToPixel(rotationPoint.getCoordinate(), anchorPos);
			if (visibleHotspot) {
				list.add(new DisplayHotspotCircle(this, "identifier", 0, "name",
						(int)anchorPos.getX(), (int)anchorPos.getY(), 16));
			}

		}
	}


	/*---------------------------------------------------------------------------------------
	  Reference drawing cycle part of collision and event definition handling API
	   ---------------------------------------------------------------------------------------*/

	@Override
	public final boolean hasCursor(DisplayHotspot hotspot) {
		return true;
	}
	@Override
	public final Cursor getCursor(DisplayHotspot hotspot) {
		return new Cursor(Cursor.HAND_CURSOR);
	}
	@Override
	public final void mouseEntered(DisplayHotspot hotspot, MouseEvent mouseEvent) {
	}
	@Override
	public final void mouseExited(DisplayHotspot hotspot, MouseEvent mouseEvent) {
	}
	@Override
	public final void mouseMoved(DisplayHotspot hotspot, MouseEvent mouseEvent) {
	}
	@Override
	public final boolean acceptsClick(DisplayHotspot hotspot, MouseEvent mouseEvent) {
		// The pin takes a click only while it is shown; the hotspot of a pin drawn during a press stays until the next paint.
		return getRotationPoint() != null;
	}
	/**
	 * Clicking the pin clears the viewer anchor, so rotation falls back to the point picked on
	 * press.
	 */
	@Override
	public final void doClick(DisplayHotspot hotspot, MouseEvent mouseEvent) {
		// clicking the anchor pin clears the anchor point
		GestureFocusTo.clearViewerAnchorPoint(viewer);
	}


	


}
