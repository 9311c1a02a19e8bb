package com.torvibex.app.ext.trajectory.adjustment.overlay;

import com.torvibex.app.ext.panorama.trajectory.TPoint;
import com.torvibex.app.ext.panorama.trajectory.Trajectory;
import com.torvibex.app.ext.trajectory.TrajectoryExtension;
import com.torvibex.app.ext.trajectory.adjustment.control.ControlCenterAdjustment;
import com.torvibex.app.ext.trajectory.adjustment.datatype.TrajectoryDataType;
import com.torvibex.orbit.core.coordinate.CoordinateModel;
import com.torvibex.orbit.core.coordinate.CoordinateUtils;
import com.torvibex.orbit.core.coordinate.ext3d.Coord3dDouble;
import com.torvibex.orbit.core.coordinate.transform.CRSTransform;
import com.torvibex.orbit.core.geom.OLine2D;
import com.torvibex.orbit.core.geom.OLine3D;
import com.torvibex.orbit.core.geom.OPoint2D;
import com.torvibex.orbit.core.geom.OPoint3D;
import com.torvibex.orbit.core.object.spatial.SpatialArea;
import com.torvibex.orbit.core.object.spatial.SpatialObject;
import com.torvibex.orbit.core.object.spatial.SpatialPath;
import com.torvibex.orbit.core.render.ObjectProjection;
import com.torvibex.orbit.core.render.ViewDefinition;
import com.torvibex.orbit.core.render.ViewProjection;
import com.torvibex.orbit.core.spath.SPart;
import com.torvibex.orbit.core.spath.SPath;
import com.torvibex.orbit.system.client.I_ViewportOverlay;
import com.torvibex.orbitx.pointcloud.tool.trajectory.TAdjustment;
import com.torvibex.orbitx.uif.viewer.ViewerComponent;
import com.torvibex.tool.message.Message;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.TreeMap;

/**
 * Viewport overlay that previews the adjusted trajectory
 * in the 3D map canvas.
 */
public final class 
PreviewAdjustedTrajectoryMapcanvas3DOverlay 
implements I_ViewportOverlay {

	/**
	 * Overlay color.
	 */
	private final static Color overlayColor = new Color ( 51 , 51 , 255 ) ;

	/**
	 * Reference to a 3D trajectory adjustment control center.
	 */
	private ControlCenterAdjustment controlCenter = null;
	
	/**
	 * Create and install a trajectory adjustment overlay 
	 * for the 3D scene.
	 * @param controlCenter A trajectory adjustment control center.
	 */
	public PreviewAdjustedTrajectoryMapcanvas3DOverlay ( 
		ControlCenterAdjustment controlCenter )
	{
		this.controlCenter = controlCenter ;
		// Registers itself with the viewer, so controlCenter must not be null.
		this.controlCenter.getViewerComponent().addOverlay ( this ) ;
	}

	/**
	 * Check if a trajectory point is in view.
	 * @param trajectory The trajectory.
	 * @param adjustment The trajectory adjustment.
	 * @param index The trajectory point index.
	 * @param transform Optional transform from the trajectory
	 * CRS to the view projection CRS. Can be null if no 
	 * transform is required.
	 * @param projection Camera view projection in the view 
	 * projection CRS.
	 * @param p A memory slot to store the projected point.
	 * @param bounds The viewport rectangle.
	 * @param removedSegment Flag value to indicate if a 
	 * trajectory segment was removed.
	 */
	private static boolean isPointInView (
		Trajectory trajectory , TAdjustment adjustment , int index ,
		CRSTransform transform , ViewProjection projection , OPoint3D p ,
		Rectangle2D.Double bounds , boolean removedSegment )
	{
		OPoint3D q ;
		if ((q = getAdjustedPosition (
			adjustment,trajectory.getPointList().get ( index ) ,
			removedSegment)) == null )
		{
			// No adjustment
			return false ;
		}
		Coord3dDouble m = new Coord3dDouble (0,0,0) ;
		trajectory.getPoint ( index , m , transform ) ;
		// Returns a new coordinate holding the point moved by its adjustment offset.
		m = addOffset ( m , q ) ;
		p.setX(m.getX()) ; p.setY(m.getY()) ; p.setZ(m.getZ()) ;
		// Projects in place into p. False means the point is behind the camera.
		boolean onScreen = projection.worldToPixel ( p , p ) ;
		// Z is cleared so the squared distance in findVisibleSegment is measured in screen pixels
		// only.
		p.setZ ( 0.0 ) ;
		if ( onScreen == false ) {
			// Behind screen, clipped
			return false ;
		}
		return bounds.contains ( p.getX() , p.getY() ) ;
	}

	/**
	 * Find a segment of trajectory points that is visible along the 
	 * viewport.
	 * @param trajectory The trajectory.
	 * @param adjustment The trajectory adjustment.
	 * @param minIndex Minimum trajectory index to look for a segment 
	 * of trajectory points visible on the screen.
	 * @param transform Optional transform from the trajectory CRS to 
	 * the view projection CRS. Can be null if no transform is required.
	 * @param projection Camera view projection in the view projection CRS.
	 * @param maxDistSquared Maximal squared pixel distance between two 
	 * visible points when joining a single segment.
	 * @param bounds The viewport rectangle.
	 * @return An array containing the starting and ending indexes of 
	 * the trajectory point segment, or null if none was found.
	 */
	private static int[] findVisibleSegment (
		Trajectory trajectory , TAdjustment adjustment , int minIndex ,
		CRSTransform transform , ViewProjection projection , 
		double maxDistSquared , Rectangle2D.Double bounds , 
		boolean removedSegment )
	{
		// p0 only advances while both points are outside. While both are inside and close, p0
		// stays fixed, so the distance is measured from the segment start rather than from the
		// previous point. The segment then grows until a point lies connectionSizePixels away from
		// its start or leaves the view.
		int p0 = minIndex ;
		OPoint3D m1 = OPoint3D.create() ;
		OPoint3D m2 = OPoint3D.create() ;
		for ( int index = minIndex + 1 ; index < trajectory.getPointList().size() ; ++index )
		{
			// Check 2 consecutive points
			boolean inView1 = isPointInView ( 
				trajectory , adjustment , p0 , transform , 
				projection , m1 , bounds , removedSegment ) ;
			boolean inView2 = isPointInView ( 
				trajectory , adjustment , index , transform , 
				projection , m2 , bounds , removedSegment ) ;
			// A pair with both ends outside is skipped even if the line between them crosses the
			// viewport.
			if ( inView1 == false && inView2 == false ) {
				// Outside the viewport
				p0 = p0 + 1 ;
				continue ;
			}
			else if ( inView1 == false ) {
				// Moving inside the viewport
				return new int [] { p0 , index } ;
			}
			else if ( inView2 == false ) {
				// Moving outside the viewport
				return new int [] { p0 , index } ;
			}
			// Both points are inside the viewport
			double dist2 = m2.getSquaredDistance ( m1 ) ;
			if ( dist2 < maxDistSquared ) {
				// Continue next point
				continue ;
			}
			else {
				// Large distance between points
				return new int [] { p0 , index } ;
			}
		}
		// Also reached at once when minIndex is the last point index, which ends the caller's
		// loop.
		return null ;
	}

	/**
	 * Create a perpendicular 3D line from 3 3d points.
	 * @param p0 First 3D point to use for computing the orthogonal.
	 * @param p1 Central 3D point used for computing the orthogonal.
	 * @param p2 Last 3D point to use for computing the orthogonal.
	 * @return A 3D line perpendicular in the XY plane through the 
	 * central point at its height, or null if the points are degenerate.
	 */
	private static OLine3D createPerpendicularLine ( 
		Coord3dDouble p0 , Coord3dDouble p1 , Coord3dDouble p2 )
	{
		// A missing neighbour is mirrored through p1, e.g. p1=(10,0,0) and p2=(12,0,0) give
		// p0=(8,0,0). If both neighbours are null this throws; callers always pass a non-null p2
		// for u1 and a non-null p0 for u2.
		if ( p0 == null ) {
			// Predict
			p0 = new Coord3dDouble ( 
				p1.getX() - ( p2.getX() - p1.getX() ) ,
				p1.getY() - ( p2.getY() - p1.getY() ) , 
				p1.getZ() - ( p2.getZ() - p1.getZ() ) 
			) ;
		}
		if ( p2 == null ) {
			// Predict
			p2 = new Coord3dDouble ( 
				p1.getX() - ( p0.getX() - p1.getX() ) , 
				p1.getY() - ( p0.getY() - p1.getY() ) , 
				p1.getZ() - ( p0.getZ() - p1.getZ() ) 
			) ;
		}
		OPoint2D op0 = OPoint2D.fromCoordinate ( p0 , false ) ;
		OPoint2D op1 = OPoint2D.fromCoordinate ( p1 , false ) ;
		OPoint2D op2 = OPoint2D.fromCoordinate ( p2 , false ) ;
		if ( op0.isEqual ( op1 ) ) {
			// Degenerate
			return null ;
		}
		if ( op2.isEqual ( op1 ) ) {
			// Degenerate
			return null ;
		}
		OLine2D l1 = new OLine2D ( op1 , op0 , false ) ;
		OLine2D l2 = new OLine2D ( op1 , op2 , false ) ;
		OPoint2D p3 = l1.getPointAtDistance ( 1 ) ;
		OPoint2D p4 = l2.getPointAtDistance ( 1 ) ;
		OLine2D l3 = new OLine2D ( p3 , p4 , false ) ;
		// The perpendicular to the chord between the two unit points bisects the corner at p1, so
		// neighbouring bands share one cross line at each joint and meet without gaps or overlaps.
		l3 = l3.getPerpendicular ( op1 ) ;
		OPoint3D p5 = new OPoint3D ( l3.getPoint0().getX() , l3.getPoint0().getY() , p1.getZ() , false ) ;
		OPoint3D p6 = new OPoint3D ( l3.getPoint1().getX() , l3.getPoint1().getY() , p1.getZ() , false ) ;
		return new OLine3D ( p5 , p6 , false ) ;
	}

	/**
	 * Get the adjustment offset for a trajectory point.
	 * @param adjustment The trajectory adjustment.
	 * @param point A trajectory point.
	 * @param removedSegment Flag value to indicate if a 
	 * trajectory segment was removed.
	 * @return The adjustment offset of the point, or null if 
	 * none applies.
	 */
	private static OPoint3D getAdjustedPosition ( 
		TAdjustment adjustment , TPoint point , 
		boolean removedSegment )
	{
		// Trajectory point
		if ( point == null ) {
			return null ;
		}
		String gpsTime ;
		if ( (gpsTime = point.getGPSTime()) == null || 
			gpsTime.trim().length() == 0 )
		{
			return null ;
		}
		// ... with t-value
		double t ;
		// A parsed time of exactly 0.0 is treated as missing, so such a point is never adjusted.
		if ( ( t = TrajectoryExtension.getGPSTime ( gpsTime ) ) == 0.0 ) {
			return null ;
		}
		else if ( removedSegment ) {
			// With removed segments, times known to the adjustment mark removed points and get no
			// offset, so they are not drawn.
			if ( adjustment.hasT(t) ) {
				// Positions along removed segments are null
				return null ;
			}
		}
		// Adjust
		OPoint3D q = OPoint3D.create() ;
		adjustment.getAdjustment ( t , q ) ;
		return q ;
	}

	/**
	 * Fill a closed surface inside the viewport.
	 * @param g Graphics environment.
	 * @param object Spatial object to project.
	 * @param projection View projection used to project the 3D data.
	 * @param composite Rendering composite.
	 * @param color Rendering color.
	 */
	private static void fillSpatialObject ( 
		Graphics2D g , SpatialObject object , 
		ViewProjection projection , Composite composite , Color color )
	{
		SpatialPath path ;
		// The projection may return null, e.g. when the shape cannot be projected; nothing is then
		// filled.
		if ( ( path = (SpatialPath) (Object) ObjectProjection.projectSpatialObject ( 
			object , null , projection ) ) == null )
		{
			return ;
		}
		// Composite and color stay set on g after return; the caller restores the composite.
		g.setComposite ( composite ) ;
		g.setColor ( color ) ;
		g.fill ( path.getPath() ) ;
	}

	/**
	 * Add a world offset to an existing world coordinate.
	 * @param w A world coordinate.
	 * @param offset An offset.
	 * @return The sum of the world coordinate plus the offset.
	 */
	private static Coord3dDouble addOffset ( 
		Coord3dDouble w , OPoint3D offset )
	{
		double tx = w.getX() + offset.getX() ;
		double ty = w.getY() + offset.getY() ;
		double tz = w.getZ() + offset.getZ() ;
		Coord3dDouble t = new Coord3dDouble ( tx , ty , tz ) ;
		return t ;
	}

	@Override
	public final void renderViewportOverlay(
		Graphics2D g , ViewDefinition view , TreeMap<String,Object> environment)
	{
		if ( controlCenter.isPreviewAdjustedTrajectory() == false ) {
			// No preview mode
			return ;
		}
		// Get data type
		TrajectoryDataType dataType ;
		if ( (dataType = controlCenter.getTrajectoryDataType()) == null ) {
			return ;
		}
		// Get viewer component
		ViewerComponent viewerComponent ;
		// The overlay is drawn only when the environment provides a viewer under VIEWER.
		if ( (viewerComponent = 
			(ViewerComponent) environment.get("VIEWER")) == null )
		{
			return ;
		}
		// Check mode
		Boolean is2D ;
		// A missing STATIC entry counts as 3D. When it is true the overlay draws nothing.
		if ( ( is2D = (Boolean) environment.get("STATIC") ) == null ) {
			is2D = false ;
		}
		if ( is2D != false ) {
			// Not in the proper mode
			return ;
		}
		// Get current view projection
		ViewProjection viewProjection = view.getProjection() ;

		TrajectoryDataType type2 = dataType;
		PreviewAdjustedTrajectoryMapcanvas3DOverlay overlay = this;
		ViewProjection p2 = viewProjection;
		
		// Saved for restoring after drawing. The early returns inside the try happen before
		// fillSpatialObject first changes the composite.
		Composite xor = g.getComposite() ;
		// The band is drawn at 40% opacity; the arrows are opaque.
		Composite lin0 = AlphaComposite.getInstance ( AlphaComposite.SRC_OVER , 0.4f ) ;
		Composite lin5 = AlphaComposite.getInstance ( AlphaComposite.SRC_OVER , 1.0f ) ;
		try {
			// Render preview of adjustment operations
			// Get trajectories
			Trajectory[] trajectories = null ;
			try {
				trajectories = overlay.controlCenter.getTrajectories() ;
			}
			catch ( Exception e ) {
				Message.printError ( 
					"PreviewAdjustedTrajectory3DOverlay" , e , 
					"Error while getting trajectories" ) ;
			}
			if ( trajectories == null || trajectories.length == 0 ) {
				// No trajectories
				return ;
			}
			// Get point adjustment parameters
			String adjustmentMode = ControlCenterAdjustment.getAdjustmentMode ( type2 ) ;
			Integer[] cap_mode = ControlCenterAdjustment.getCapModes ( type2 ) ;
			String method = ControlCenterAdjustment.getInterpolationMethod ( type2 ) ;
			TAdjustment[] adjustmentArray ;
			// Exactly one adjustment is required; more than one draws nothing.
			if ( ( adjustmentArray = overlay.controlCenter.getAdjustments ( adjustmentMode ,cap_mode,method ) ) == null ) {
				// No trajectory adjustment
				return ;
			}
			else if ( adjustmentArray.length != 1 ) {
				// Bad adjustment array
				return ;
			}
			TAdjustment adjustment = adjustmentArray [ 0 ] ;
			boolean removedSegment = type2.isRemovedSegment() ;
			// In removed-segment mode an empty adjustment is still drawn, because there hasT marks
			// points to hide rather than offsets to apply.
			if ( removedSegment == false && adjustment.size() == 0 ) {
				// Null
				return ;
			}
			// Memory slots
			Coord3dDouble vwOrigin = p2.getOrigin().getCoordinate() ;
			// Keeps a 64-pixel margin on every side, e.g. an 800x600 view gives a rectangle from
			// (-64,-64) sized 928x728. Points just off screen still join segments.
			Rectangle2D.Double bounds = new Rectangle2D.Double ( 
				-64 , -64 , p2.getWidth()+128 , p2.getHeight()+128 ) ;
			// Maximal number of pixels between two points 
			// before closing a segment of trajectory.
			double connectionSizePixels = overlay.controlCenter.getTrajectoryOverlaySizePixels() ;
			// Squared once so findVisibleSegment compares squared pixel distances without a square
			// root, e.g. 20 pixels gives 400.
			double connectionSizePixels2 = connectionSizePixels * connectionSizePixels ;
			for ( Trajectory trajectory : trajectories )
			{
				// Transform
				ArrayList<TPoint> pts = trajectory.getPointList() ;
				String fromCRS = trajectory.getCRS() ;
				String toCRS = p2.getCRS() ;
				CRSTransform transform = null ;
				// CRS names are compared ignoring case. A null transform makes getPoint use the
				// stored coordinates unchanged.
				if ( toCRS.equalsIgnoreCase ( fromCRS ) == false ) {
					transform = new CRSTransform ( fromCRS , toCRS ) ;
				}
				// Chunks along viewport
				int p0 = 0 ;
				int[] pi ;
				ArrayList<int[]> segmentArray = new ArrayList<int[]>() ;
				while ( 
					( pi = findVisibleSegment ( 
						trajectory , 
						adjustment , 
						p0 , 
						transform , 
						p2 , 
						connectionSizePixels2 , 
						bounds , 
						removedSegment ) ) != null )
				{
					segmentArray.add ( pi ) ;
					// The next search starts at this segment's end, so segments chain end to
					// start. The end is always greater than the start, so the loop terminates.
					p0 = pi [ 1 ] ;
				}
				Message.print ( 
					"PreviewAdjustedTrajectory3DOverlay" , 
					"Trajectory size is " + pts.size() ) ;
				Message.print ( 
					"PreviewAdjustedTrajectory3DOverlay" , 
					"Found " + segmentArray.size() + 
					" line segments for view " + p2 ) ;
				for ( int k = 0 , p1 , p2_ ; k < segmentArray.size() ; ++k )
				{
					// Get segment
					pi = segmentArray.get(k) ;
					// Get line segment tracking indexes
					p1 = pi [ 0 ] ;
					p2_ = pi [ 1 ] ;
					// Adjacent segments along current viewport
					// Predict if segments are missing
					int p0_ = -1 ;
					int p3_ = -1 ; 
					if ( k > 0 ) {
						// Previous available segment
						if ( segmentArray.get(k-1) [ 1 ] == p1 ) {
							p0_ = segmentArray.get(k-1) [ 0 ] ;
						}
					}
					if ( k < segmentArray.size() - 1 ) {
						// Next available segment
						if ( segmentArray.get(k+1) [ 0 ] == p2_ ) {
							p3_ = segmentArray.get(k+1) [ 1 ] ;
						}
					}
					// Adjustment offsets of both segment ends
					OPoint3D q1 = getAdjustedPosition ( 
						adjustment , pts.get(p1) , removedSegment ) ;
					OPoint3D q2 = getAdjustedPosition ( 
						adjustment , pts.get(p2_) , removedSegment );
					if ( q1 == null || q2 == null ) {
						// No adjustment
						continue ;
					}
					// World position
					// Left point
					Coord3dDouble m1 = new Coord3dDouble(0,0,0) ;
					trajectory.getPoint ( p1 , m1 , transform ) ;
					m1 = addOffset ( m1 , q1 ) ;
					// Distance to camera for expected segment
					double d1 = CoordinateUtils.distance3D (m1,vwOrigin);
					// The half-width is three pixels converted to world units at the point's
					// distance, giving a band about six pixels wide on screen. The floor of 0.5
					// keeps the band from collapsing.
					double pixelSize1 = 3.0 * p2.getRaster().getPixelSizeAtDistance(d1);
					if ( pixelSize1 < 0.5 ) {
						// Avoid zero value
						pixelSize1 = 0.5 ;
					}
					// Right point
					Coord3dDouble m2 = new Coord3dDouble(0,0,0) ;
					trajectory.getPoint ( p2_ , m2 , transform ) ;
					m2 = addOffset ( m2 , q2 ) ;
					// Distance to camera
					double d2 = CoordinateUtils.distance3D(m2,vwOrigin);
					double pixelSize2 = 3.0 * p2.getRaster().getPixelSizeAtDistance(d2);
					if ( pixelSize2 < 0.5 ) {
						// Avoid zero value
						pixelSize2 = 0.5 ;
					}
					// Get adjusted POSITION of surrounding points along main path
					double[] h = new double [] { p0_ , p1 , p2_ , p3_ } ;
					Coord3dDouble w0 = null ;
					Coord3dDouble w1 = null ;
					Coord3dDouble w2 = null ;
					Coord3dDouble w3 = null ;
					if ( h[0] >= 0.0 ) {
						int i0 = (int) ( h[0] + 0.5 ) ;
						if ( trajectory.isValidPointIndex(i0) ) {
							OPoint3D p0Adjustment = 
								getAdjustedPosition ( 
									adjustment , pts.get(i0) , removedSegment );
							if ( p0Adjustment == null ) {
								// A neighbour that exists but has no offset drops the whole
								// segment rather than falling back to prediction.
								continue ;
							}
							// Adjusted location
							w0 = new Coord3dDouble(0,0,0) ;
							trajectory.getPoint(i0, w0 , transform );
							w0 = addOffset( w0 , p0Adjustment ) ;
						}
					}
					if ( h[1] >= 0.0 ) {
						int i1 = (int) ( h[1] + 0.5 ) ;
						if ( trajectory.isValidPointIndex(i1) ) {
							OPoint3D p0Adjustment = 
								getAdjustedPosition ( 
									adjustment , pts.get(i1) , removedSegment );
							if ( p0Adjustment == null ) {
								continue ;
							}
							// Adjusted location
							w1 = new Coord3dDouble(0,0,0) ;
							trajectory.getPoint(i1, w1 , transform );
							w1 = addOffset( w1 , p0Adjustment ) ;
						}
					}
					if ( h[2] >= 0.0 ) {
						int i2 = (int) ( h[2] + 0.5 ) ;
						if ( trajectory.isValidPointIndex(i2) ) {
							OPoint3D p0Adjustment = 
								getAdjustedPosition ( 
									adjustment , pts.get(i2) , removedSegment );
							if ( p0Adjustment == null ) {
								continue ;
							}
							// Adjusted location
							w2 = new Coord3dDouble(0,0,0) ;
							trajectory.getPoint(i2, w2 , transform ) ;
							w2 = addOffset ( w2 , p0Adjustment ) ;
						}
					}
					if ( h[3] >= 0.0 ) {
						int i3 = (int) ( h[3] + 0.5 ) ;
						if ( trajectory.isValidPointIndex(i3) ) {
							OPoint3D p0Adjustment = 
								getAdjustedPosition ( 
									adjustment , pts.get(i3) , removedSegment );
							if ( p0Adjustment == null ) {
								continue ;
							}
							// Adjusted location
							w3 = new Coord3dDouble(0,0,0) ;
							trajectory.getPoint(i3, w3 , transform );
							w3 = addOffset( w3 , p0Adjustment ) ;
						}
					}
					// Both segment ends are required
					if ( w1 == null ) {
						continue ;
					}
					if ( w2 == null ) {
						continue ;
					}
					// Perpendicular lines at both segment ends
					OLine3D u1 = createPerpendicularLine ( w0 , w1 , w2 ) ;
					OLine3D u2 = createPerpendicularLine ( w1 , w2 , w3 ) ;
					if ( u1 == null ) {
						continue ;
					}
					if ( u2 == null ) {
						continue ;
					}
					// Project orthogonal of both left and right points
					SPath[] pArray = null ;
					// Offset both ways along each cross line to get the band corners at each end.
					OPoint3D n1_a = u1.getPointAtDistance ( pixelSize1 ) ;
					OPoint3D n1_b = u1.getPointAtDistance ( -pixelSize1 ) ;
					OPoint3D n2_a = u2.getPointAtDistance ( pixelSize2 ) ;
					OPoint3D n2_b = u2.getPointAtDistance ( -pixelSize2 ) ;
					// Build two triangles covering the segment
					SPart s1 = new SPart ( CoordinateModel.CM_3D ) ;
					s1.moveTo ( n1_a.getCoordinate() ) ;
					s1.lineTo ( n1_b.getCoordinate() ) ;
					s1.lineTo ( n2_b.getCoordinate() ) ;
					s1.close() ;
					SPart s2 = new SPart ( CoordinateModel.CM_3D ) ;
					s2.moveTo ( n2_a.getCoordinate() ) ;
					s2.lineTo ( n2_b.getCoordinate() ) ;
					s2.lineTo ( n1_a.getCoordinate() ) ;
					s2.close() ;
					pArray = new SPath[] { 
						SPath.fromPart(s1) , SPath.fromPart(s2) } ;
					// Render
					if ( pArray != null ) {
						// Render segment shape
						fillSpatialObject ( 
							g , new SpatialArea (pArray[0]) , p2 , lin0 , overlayColor ) ;
						fillSpatialObject ( 
							g , new SpatialArea (pArray[1]) , p2 , lin0 , overlayColor ) ;
						// Bold arrow on every fifth segment
						if ( ( k % 5 ) == 0 ) {
							// Bold arrow
							SPath p34 = pArray[1] ;
							// Coordinates 0 and 1 of the second triangle are n2_a and n2_b, so cc
							// is the band centre at the p2_ end. sc below is the centre at the p1
							// end, so the arrow points in the direction of increasing index.
							Coord3dDouble q21 = (Coord3dDouble) p34.getPart(0).getCoordinate(0) ;
							Coord3dDouble q22 = (Coord3dDouble) p34.getPart(0).getCoordinate(1);
							Coord3dDouble cc = new Coord3dDouble ( 
								0.5 * ( q21.getX() + q22.getX() ) , 
								0.5 * ( q21.getY() + q22.getY() ) , 
								0.5 * ( q21.getZ() + q22.getZ() ) ) ;
							// Central point is in the middle of the 2 corner points
							// of the triangle
							p34 = pArray[0] ;
							Coord3dDouble q31 = (Coord3dDouble) p34.getPart(0).getCoordinate(0) ;
							Coord3dDouble q32 = (Coord3dDouble) p34.getPart(0).getCoordinate(1) ;
							Coord3dDouble sc = new Coord3dDouble ( 
								0.5 * ( q31.getX() + q32.getX() ) , 
								0.5 * ( q31.getY() + q32.getY() ) , 
								0.5 * ( q31.getZ() + q32.getZ() ) ) ;
							// Get middle arrow line
							OLine3D l31 = OLine3D.fromCoordinates ( q31 , q21 ) ;
							OLine3D l4  = OLine3D.fromCoordinates ( sc , cc ) ;
							OLine3D l32 = OLine3D.fromCoordinates ( q32 , q22 ) ;
							// Distances
							double dq = CoordinateUtils.distance3D ( q31 , q32 ) ;
							// With pixelSize1=1.5, dq=3. The shoulders sit 0.75 along the band
							// edges, the tip 3.0 along the centre line, and the notch 2.25.
							double l41Distance = dq * ( 0.75 ) ;
							double l42Distance = dq * ( 0.25 ) ;
							SPath arrow = new SPath ( CoordinateModel.CM_3D ) ;
							arrow.moveTo ( l31.getPoint0().getCoordinate() ) ;
							arrow.lineTo ( l31.getPointAtDistance ( l42Distance ).getCoordinate() ) ;
							arrow.lineTo ( l4.getPointAtDistance ( l41Distance+l42Distance ).getCoordinate() ) ;
							arrow.lineTo ( l32.getPointAtDistance ( l42Distance ).getCoordinate() ) ;
							arrow.lineTo ( l32.getPoint0().getCoordinate() ) ;
							arrow.lineTo ( l4.getPointAtDistance ( l41Distance ).getCoordinate() ) ;
							arrow.close() ;
							fillSpatialObject ( 
								g , new SpatialArea (arrow) , p2 , lin5 , overlayColor.darker() ) ;
						}
					}
				}
			}
		}
		catch ( Exception e ) {
			Message.printError ( 
				"PreviewAdjustedTrajectory3DOverlay" , e , 
				 "Error while render preview adjusted trajectory overlay" ) ;
		}
		// Reached after a caught exception too, so later overlays get the original composite. The
		// color set by fillSpatialObject is left as is.
		g.setComposite ( xor ) ;
	}
}
