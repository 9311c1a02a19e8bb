/*
 * Listens for mouse clicks on the GPS photography viewport and, when the active viewport function
 * is a select function, picks the photos whose drawn overlay shape contains the clicked point. The
 * constructor registers the instance as a mouse listener on the viewport's component, so
 * constructing it is all that is needed to enable photo picking. The click is located in system
 * space, moved into render space with the view's system-to-render transform, and tested against
 * each photo's path from the map canvas overlay for the current view definition. Each hit is
 * handed to the control center as the current photo.
 */
package com.torvibex.app.gps_photography.manager;

import com.torvibex.app.gps_photography.GPSPhotography;
import com.torvibex.app.gps_photography.model.Photo;
import com.torvibex.orbit.core.coordinate.ext2d.Coord2dDouble;
import com.torvibex.orbit.core.geom.OPoint2D;
import com.torvibex.orbit.core.render.ViewDefinition;
import com.torvibex.orbit.core.spath.SPath;
import com.torvibex.orbit.tool.spatial.area.Areas;
import com.torvibex.orbitx.uif.measure.MeasureUtil;
import com.torvibex.orbitx.uif.viewport.I_ViewportComponent;
import com.torvibex.orbitx.uif.viewport.ViewportFunction;
import com.torvibex.orbitx.uif.viewport.ViewportFunctionGroup;
import com.torvibex.orbitx.uif.viewport.standard.SelectFunction;
import com.torvibex.tool.message.Message;

import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.util.ArrayList;

public class MouseManager implements MouseListener {
	private GPSPhotography gpsPhotography;
	private ViewportFunctionGroup functionGroup;
	private I_ViewportComponent viewport;
	
	public MouseManager(GPSPhotography gpsPhotography) {
		this.gpsPhotography = gpsPhotography;
		this.functionGroup = this.gpsPhotography.getApplication().getDesktop().getStandardFunctionGroup();
		this.viewport = this.gpsPhotography.getViewportComponent();
		
		// Each constructed instance adds its own listener to the component, so every instance
		// receives every click.
		this.viewport.getComponent().addMouseListener(this);
	}

	@Override
	public void mouseClicked(MouseEvent e) {
		ViewportFunction function = this.viewport.getFunctionManager().getActiveFunction();
		if( function == null ) {
			return;
		}
		
		// Only the select function picks photos; clicks made while any other viewport function is
		// active are ignored.
		if( function instanceof SelectFunction ) {
			ArrayList<Photo> photos = this.gpsPhotography.getControlCenter().getPhotos();
			if( photos == null || photos.size() == 0 ) {
				return;
			}
			
			// Calculate information.
			ViewDefinition viewDefinition = this.viewport.getViewDefinition();
        	AffineTransform systemToRender = viewDefinition.getWorkSet().getSystemToRenderTransform();
			
			// Get point in system space.
			OPoint2D point = MeasureUtil.determinePoint(functionGroup, e, false);
			if( point == null ) {
				return;
			}
			
			// Convert it to render space.
			Point2D.Double srcPoint = new Point2D.Double();
			Point2D.Double destPoint = new Point2D.Double();
			
			srcPoint.x = point.getX();
			srcPoint.y = point.getY();
			
			// The photo shapes are tested in render space, so the system-space click must go
			// through the same transform the view uses before the inside test.
			systemToRender.transform(srcPoint, destPoint);
			
			// Clicked point in render space.
			Coord2dDouble point2d = new Coord2dDouble(destPoint.getX(), destPoint.getY());

			// Loop through all photos.
			for( int i = 0; i < photos.size(); i++ ) {
				// Get photo.
				Photo photo = photos.get(i);
				if( photo == null ) {
					continue;
				}
				
				// Get shape.
				SPath shape = this.gpsPhotography.getMapcanvasOverlay().getSPath(photo, viewDefinition);
				if( shape == null ) {
					continue;
				}
				
				// Check if point is on shape.
				boolean pointInside = Areas.pointInside(point2d, shape, true);
				// The loop does not stop at a hit, so where shapes overlap each matching photo is
				// passed to setPhoto in list order and the last match stays selected.
				if( pointInside == true ) {
					Message.print("MouseManager","We have a photo with name " + photo.getName());
					this.gpsPhotography.getControlCenter().setPhoto(photo);
				}
			}
		}
	}

	@Override
	public void mouseEntered(MouseEvent e) {
	}

	@Override
	public void mouseExited(MouseEvent e) {

	}

	@Override
	public void mousePressed(MouseEvent e) {
	}

	@Override
	public void mouseReleased(MouseEvent e) {
	}
	
}
