package com.torvibex.app.ext.clash_detection2.slice.function;

import com.torvibex.app.ext.clash_detection2.control.ShapeManager;
import com.torvibex.app.ext.clash_detection2.slice.SliceViewer;
import com.torvibex.orbit.core.coordinate.Coordinate;
import com.torvibex.orbit.core.coordinate.CoordinateIterator;
import com.torvibex.orbit.core.geom.OPoint3D;
import com.torvibex.orbit.core.geom.ReferenceFrame;
import com.torvibex.orbit.core.render.ViewProjection;
import com.torvibex.orbit.core.spath.SPath;
import com.torvibex.tool.cursor.CursorFactory;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.mouse.MouseMove;

import java.awt.Cursor;
import java.awt.Point;
import java.awt.event.MouseEvent;

/**
 * Movement function for the selected slice object, in the XY plane.
 *
 */
final class GestureMoveXY extends MouseMove {

	private  PositionShapeFunction shapeFunction;
/**	 
	 * the viewer in which this function is used (usefull to get access to some many of the functions inner workings).
	 */
	private SliceViewer viewer;	

	/**
	 * The cursor to use when neither over the selected shape nor over a hotspot.
	 */
	private  Cursor xyMovementCursor;

	/**
	 * The cursor to use when over the selected shape, which can be moved in the XY plane.
	 */
	private  Cursor movingXYCursor = new Cursor(Cursor.MOVE_CURSOR);
	private Cursor overHotspotCursor = new Cursor(Cursor.DEFAULT_CURSOR);

	public GestureMoveXY(PositionShapeFunction shapeFunction, SliceViewer viewer) {
		this.shapeFunction = shapeFunction;
		this.viewer = viewer;
		this.xyMovementCursor =
				CursorFactory.create("cursor_pan.gif",
				new Cursor(Cursor.HAND_CURSOR),
				"Position Shape");
	}

	@Override
	public String getName() {
		return "MoveXY";
	}

	@Override
	public boolean isActive() {
		return true;
	}

	/**
	 * Returns <code>true</code> if p is in the current selected shape (if any, else return <code>false</code>).
	 *
	 * The shape is projected on the current view before the check.
	 *
	 * @param p the point in pixel coordinates
	 * @return whether p lies inside the projected selected shape
	 */
	private boolean isOverShape(Point p){
		try{
			// While the text field is visible, the shape never counts as hovered, so the move
			// cursor is not offered.
			if(shapeFunction.isTextfieldVisible()){
				return false;
			}
			ShapeManager shapeManager = viewer.getShapeManager();
			if(shapeManager==null){
				return false;
			}
			ReferenceFrame refFrame = shapeManager.getReferenceFrame();
			if(refFrame==null){
				return false;
			}
			String crs = shapeManager.getMetricCRS();
			if(crs==null){
				return false;
			}
			SPath sp = shapeManager.getSelectedShape();
			if(sp==null){
				return false;
			}

			// determine if p is in the selected polygon as displayed by the current view.
			ViewProjection vd = viewer.getViewerComponent().getDisplayViewProjection();
			if (vd == null) {
				return false;
			}

			// Projecting rewrites coordinates in place, so work on a copy to leave the manager's
			// selected shape in world coordinates.
			sp = sp.copy(true);
			// project each coordinate of the copy into pixel space
			{
				CoordinateIterator it = sp.getCoordinateIterator();
				while (it.hasNext()) {
					Coordinate c = it.next();
					OPoint3D p3d = SliceViewer.getWorldPosition(refFrame, c);
					// Vertices come from the metric CRS and must be in the view's CRS before pixel
					// projection.
					p3d = SliceViewer.transformPointToTargetCRS(p3d, crs, vd.getCRS());
					OPoint3D worldCoordinate = OPoint3D.create();
					// If any vertex cannot be projected to a pixel, the whole test reports not
					// over the shape.
					if (!vd.worldToPixel(p3d, worldCoordinate)) {
						return false;
					}
					c.setX(worldCoordinate.getX());
					c.setY(worldCoordinate.getY());
					c.setZ(worldCoordinate.getZ());
				}
			}
			// if p in inside, return true
			boolean inside = sp.contains(p.getX(), p.getY());
			return inside;
		}
		catch(Exception e){
			// Any failure is reported and falls through to false, so a mouse move never throws.
			Message.printError("GestureMoveXY", e, "Error while check shape");
		}
		return false;
	}

	@Override
	public void mouseMoved(MouseEvent e) {
		Point p = e.getPoint();
		boolean overShape = isOverShape(p);
		// The hover flag is updated on every move, including when it becomes false.
		shapeFunction.setHasShape(overShape);
		if (overShape) {
			/*
			 * over the shape
			 */
			shapeFunction.setDefaultCursor(this.movingXYCursor);
		}
		else {
			// Hotspots are checked only when not over the shape, so the shape takes precedence.
			boolean overCorner = shapeFunction.insideHotspots(p.x, p.y);
			if(overCorner){
				shapeFunction.setDefaultCursor(overHotspotCursor);
			}
			else{
				shapeFunction.setDefaultCursor(xyMovementCursor);
			}

		}
		// Applies the default cursor just chosen.
		viewer.getViewerComponent().resetCursor();
	}

}
