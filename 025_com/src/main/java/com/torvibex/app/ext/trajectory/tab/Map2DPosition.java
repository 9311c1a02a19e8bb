/*
 * Follows the mouse over the 2D viewport and finds which trajectory lines lie under the pointer,
 * turning the pointer into an interpolated GPS time for each one. Every mouse move clears and
 * rebuilds the list of time positions, removes the focus popup item and adds it back only when
 * something matched, then repaints the graph tab and the viewport. A mouse release copies the
 * current list into a selection. Choosing the menu item then focuses the graph tab on the first
 * selected time. The constructor registers this instance as a mouse and motion listener on the
 * viewport component, so no events arrive before it finishes.
 */
package com.torvibex.app.ext.trajectory.tab;

import com.torvibex.app.ext.panorama.client.overlay.Panorama2DOverlay;
import com.torvibex.app.ext.panorama.trajectory.TrajectoryOverlay;
import com.torvibex.app.ext.trajectory.adjustment.control.ControlCenterAdjustment;
import com.torvibex.app.ext.trajectory.adjustment.model.TimePosition;
import com.torvibex.orbit.core.coordinate.CoordinateModel;
import com.torvibex.orbit.core.coordinate.ext2d.Coord2dDouble;
import com.torvibex.orbit.core.coordinate.ext3d.Coord3dDouble;
import com.torvibex.orbit.core.geom.OLine2D;
import com.torvibex.orbit.core.geom.OPoint2D;
import com.torvibex.orbit.core.render.ViewDefinition;
import com.torvibex.orbit.core.spath.SPath;
import com.torvibex.orbit.system.client.I_ViewportOverlay;
import com.torvibex.orbit.tool.spatial.area.Areas;
import com.torvibex.orbitx.interactive.path3D.model.TrajectoryLine;
import com.torvibex.orbitx.uif.viewport.I_ViewportComponent;
import com.torvibex.orbitx.uif.viewport.ViewportFunctionManager;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.setting.Settings;
import com.torvibex.tool.ui.OrbitComponents;

import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.util.ArrayList;

import javax.swing.JMenuItem;

/**
 * Analyze the mouse position on a 2D map (Panorama and trajectory)
 */
public final class Map2DPosition implements ActionListener, MouseListener, MouseMotionListener {
    /**
     * Source of the viewport, the popup function manager, the trajectory lines, the graph tab and
     * the tab visibility flag read on every event.
     */
    private ControlCenterAdjustment controlCenter;
    private I_ViewportComponent viewport;
    private ViewportFunctionManager viewportFunctions;
    /**
     * Added to the viewport popup only while at least one time position is under the pointer. The
     * same object is the event source that actionPerformed checks.
     */
    private JMenuItem focusMenuItem;
    /**
     * Rebuilt on every mouse move, with one entry per trajectory line whose band contains the
     * pointer. getTimePositions returns this list itself, so callers see each later rebuild.
     */
    private ArrayList<TimePosition> timePositions;
    /**
     * Snapshot taken on mouse release. It stays null until the first release, and while null the
     * menu action only ignores the click.
     */
    private ArrayList<TimePosition> selectedTimePositions;

    /**
     * Map 2D position class, catch events between mouse position on the trajectory and the graph
     * panel.
     *
     * @param controlCenter Control center for trajectories
     */
    public Map2DPosition(ControlCenterAdjustment controlCenter) throws Exception {
        this.controlCenter = controlCenter;
        timePositions = new ArrayList<TimePosition>();

        viewport = this.controlCenter.getViewportComponent();
        viewportFunctions = this.controlCenter.getViewportFunctionManager2D();
        
        focusMenuItem = OrbitComponents.createMenuItem(Settings.getLanguage("trajectory.map_position.menu_item.focus",
                "Focus trajectory graph"));
        focusMenuItem.addActionListener(this);

        viewport.getComponent().addMouseMotionListener(this);
        viewport.getComponent().addMouseListener(this);

    }

    /**
     * Get the list of time position
     *
     * @return
     */
    public final ArrayList<TimePosition> getTimePositions() {
        return timePositions;
    }

    /**
     * Refresh the current viewport.
     */
    private void refreshView() {
        // Called whenever the time position list may have changed. It repaints the graph tab and
        // then renders the 2D viewport, so both are redrawn after a move.
        controlCenter.getGraphTab().repaintGraph(false);
        viewport.render();
    }
    
    /**
     * Test whether a position should be displayed on screen
     * 
     * @param point
     * @param p_view
     * @return 
     */
    private static boolean isInView(Coord3dDouble point, ViewDefinition p_view, Point2D.Double scratchCoordinate) {
    	// Maps the point's x and y through the work set's system-to-render transform and truncates
    	// them to int pixels; z is ignored. The result is true only for pixels in [0, width) by
    	// [0, height). With width 800, x 799.7 becomes 799 and passes, while 800.2 becomes 800 and
    	// fails. Truncation also turns -0.5 into 0, which passes. The scratch point is
    	// overwritten, so callers can reuse one object for every check.
    	scratchCoordinate.x = point.getX();
    	scratchCoordinate.y = point.getY();

    	p_view.getWorkSet().getSystemToRenderTransform().transform(scratchCoordinate, scratchCoordinate);
    	
    	int x_0 = (int) scratchCoordinate.x;
    	int y_0 = (int) scratchCoordinate.y;
    	
        return x_0 >= 0 && y_0 >= 0 && x_0 < p_view.getViewWidth() && y_0 < p_view.getViewHeight();
    }

    @Override
    public final void mouseMoved(MouseEvent e) {

        // Records whether the previous move had found positions. Early exits repaint only in that
        // case, which erases the old result without redrawing on every idle move.
        boolean recomputeView = timePositions.size() > 0;

        // Clearing the list and removing the menu item first means no exit path leaves stale
        // positions or a stale menu entry.
        timePositions.clear();
        viewportFunctions.removePopupMenuItem(focusMenuItem);
        // When the graph tab is hidden, the method returns without repainting, even if it has just
        // cleared positions.
        if (!controlCenter.isTrajectoryGraphTabVisible()) {
            return;
        }

        I_ViewportComponent viewportComponent = viewport;
        I_ViewportOverlay[] i_viewportOverlays = viewportComponent.getOverlays();

        if (i_viewportOverlays == null || i_viewportOverlays.length == 0) {
            if (recomputeView) {
                refreshView();
            }
            return;
        }

        Panorama2DOverlay panorama2DOverlay = null;

        // Only the first Panorama2DOverlay found is used; any later ones are ignored.
        for (I_ViewportOverlay i_viewportOverlay : i_viewportOverlays) {
            if (i_viewportOverlay instanceof Panorama2DOverlay) {
                panorama2DOverlay = (Panorama2DOverlay) i_viewportOverlay;
                break;
            }
        }

        if (panorama2DOverlay == null) {
            if (recomputeView) {
                refreshView();
            }
            return;
        }


        TrajectoryOverlay trajectoryOverlay = panorama2DOverlay.getTrajectoryOverlay();

        if (trajectoryOverlay == null) {
            if (recomputeView) {
                refreshView();
            }
            return;
        }
        SPath trajectorybounds = trajectoryOverlay.getSPath();

        if (trajectorybounds == null) {
            if (recomputeView) {
                refreshView();
            }
            return;
        }

        Point pos = e.getPoint();

        // A quick test against the whole trajectory outline, made before the per-line work. A
        // pointer outside it clears the result.
        if (!trajectorybounds.contains(pos)) {
            if (recomputeView) {
                refreshView();
            }
            return;
        }

        // Get the coordinate within the viewport
        ViewDefinition viewDefinition = viewport.getViewDefinition();
        Coord2dDouble coordinate = new Coord2dDouble(pos.getX(), pos.getY());

        // View size extension
        double ext = 10 * viewDefinition.getWorkSet().getRenderToSystemScale(); // 10 pixels

        // The ext value above converts 10 pixels into system units. At a scale of 0.5 units per
        // pixel, ext is 5, so each band reaches 10 pixels to either side of its line.
        ArrayList<TrajectoryLine> trajectoryLines = controlCenter.getTrajectoryLines();

        // Rather to query every pixel the relative position. We compute for every trajectory
        // the shape 2D between the source and the dest (Such as all computation if a postion is in the shape)
        Point2D.Double scratchCoordinate = new Point2D.Double();
        
        // Builds a band for each trajectory line, but only when both of its endpoints fall inside
        // the view; otherwise trajectoryBound stays null. coord2 is fetched only after coord1
        // passes.
        for (int i = 0; i < trajectoryLines.size(); i++) {
            TrajectoryLine trajectoryLine = trajectoryLines.get(i);

            SPath trajectoryBound = null;

            /**
             * Get the limits of the trajectory in the working space
             */
            
            Coord3dDouble coord1 = trajectoryLine.getViewCoord1(viewDefinition.getCRS());
             
            if(isInView(coord1, viewDefinition, scratchCoordinate)) {
            	Coord3dDouble coord2 = trajectoryLine.getViewCoord2(viewDefinition.getCRS());
            	
            	if(isInView(coord2, viewDefinition, scratchCoordinate)) {
	                OPoint2D vCoord1 = new OPoint2D(coord1.getX(), coord1.getY(),false);
	                OPoint2D vCoord2 = new OPoint2D(coord2.getX(), coord2.getY(),false);
	
	                // Line between coordinate1 and coordinate 2
	                OLine2D line = new OLine2D(vCoord1, vCoord2, false);
	
	                // The perpendiculars through each endpoint give the direction along which that
	                // end's two band corners are placed.
	                OLine2D perp = line.getPerpendicular(vCoord1);
	                OPoint2D perpProC1 = perp.getPoint1();
	
	                OLine2D perp2 = line.getPerpendicular(vCoord2);
	                OPoint2D perpProC2 = perp2.getPoint1();
	
	                OLine2D C1C1up = new OLine2D(vCoord1, perpProC1, false);
	
	                // The corners at distances ext and -ext along C1C1up sit on opposite sides of
	                // the line at vCoord1; lC2 and lC2u do the same at vCoord2.
	                OPoint2D lC1 = C1C1up.getPointAtDistance(ext);
	                OPoint2D lC1u = C1C1up.getPointAtDistance(-ext);
	
	                OLine2D C2C2up = new OLine2D(vCoord2, perpProC2, false);
	
	                OPoint2D lC2 = C2C2up.getPointAtDistance(ext);
	                OPoint2D lC2u = C2C2up.getPointAtDistance(-ext);
	
	                // Convert the coordinate in pixel location before computation
	                AffineTransform worldWindowToRenderTransformation = viewDefinition.getWorkSet().getSystemToRenderTransform();           
	                // The corners are transformed into render pixels so the band can be compared
	                // directly with the mouse point, which is in component pixels.
	                Point2D.Double scratchLC1 = new Point2D.Double(lC1.getX(), lC1.getY());
	                worldWindowToRenderTransformation.transform(scratchLC1, scratchLC1);
	
	                Point2D.Double scratchLC1U = new Point2D.Double(lC1u.getX(), lC1u.getY());
	                worldWindowToRenderTransformation.transform(scratchLC1U, scratchLC1U);
	
	                Point2D.Double scratchLC2 = new Point2D.Double(lC2.getX(), lC2.getY());
	                worldWindowToRenderTransformation.transform(scratchLC2, scratchLC2);
	
	                Point2D.Double scratchLC2U = new Point2D.Double(lC2u.getX(), lC2u.getY());
	                worldWindowToRenderTransformation.transform(scratchLC2U, scratchLC2U);
	                
	                // The corner order LC1, LC2, LC2U, LC1U follows the edge of the rectangle;
	                // swapping two corners would give a self-crossing shape. The final lineTo back
	                // to LC1, followed by close, shuts the ring.
	                trajectoryBound = new SPath(CoordinateModel.CM_2D);
	
	                trajectoryBound.moveTo(new Coord2dDouble(scratchLC1.getX(), scratchLC1.getY()));
	                trajectoryBound.lineTo(new Coord2dDouble(scratchLC2.getX(), scratchLC2.getY()));
	                trajectoryBound.lineTo(new Coord2dDouble(scratchLC2U.getX(), scratchLC2U.getY()));
	                trajectoryBound.lineTo(new Coord2dDouble(scratchLC1U.getX(), scratchLC1U.getY()));
	                trajectoryBound.lineTo(new Coord2dDouble(scratchLC1.getX(), scratchLC1.getY()));
	                
	                trajectoryBound.close();
            	}
            }
            
            // A line whose endpoints are not both on screen never yields a time position, even
            // when the pointer is over it.
            if (trajectoryBound != null) {
                // Check if the current coordinate is in
                boolean inside = Areas.pointInside(coordinate, trajectoryBound, true);

                if (inside) {
                	// Change the system to render transformation by the inverse transform and get the system
                	// coordinate of a pixel
                	Point2D.Double coord = new Point2D.Double(pos.getX(), pos.getY());                   
                	// The pointer goes back into system coordinates so that it shares units with
                	// the line endpoints used for the projection.
                	Point2D.Double res = viewport.componentToSystem(coord);

                    // Project the coordinate to the time line
                	String crs = viewDefinition.getCRS();             
                	// The endpoints are fetched again because coord2 from the band block is out of
                	// scope here.
                	coord1 = trajectoryLine.getViewCoord1(crs);
                	Coord3dDouble coord2 = trajectoryLine.getViewCoord2(crs);                
                
                    OPoint2D projectCoord1 = new OPoint2D(coord1.getX(), coord1.getY(), false);
                    OPoint2D projectCoord2 = new OPoint2D(coord2.getX(), coord2.getY(), false);
                    final OLine2D line = new OLine2D(projectCoord1, projectCoord2, false);

                    // The pointer is projected onto the line, and proj is used as the fraction
                    // between the two GPS times. With times 100 and 104 and proj 0.25, gpsTime is
                    // 100 + 0.25 × 4 = 101.
                    final OPoint2D projectedPosition = line.getProjectionPoint(new OPoint2D(res.getX(), res.getY(), false));
                    final double proj = line.getProjection(projectedPosition);

                    double gpsTime = trajectoryLine.getGPSTime1();
                    gpsTime += proj * (trajectoryLine.getGPSTime2() - gpsTime);

                    TimePosition newPos = new TimePosition(gpsTime, trajectoryLine);
                    timePositions.add(newPos);
                }
            }
        }
        // The focus item is offered only when at least one line matched.
        if (timePositions.size() > 0) {
            viewportFunctions.addPopupMenuItem(focusMenuItem);
        }
        // The view is always repainted after a full pass, even when nothing matched.
        refreshView();
    }

    @Override
    public final void mouseDragged(MouseEvent e) {
    }

    @Override
    public final void mouseClicked(MouseEvent e) {
    }

    @Override
    public final void mouseEntered(MouseEvent e) {
    }

    @Override
    public final void mouseExited(MouseEvent e) {
    }

    @Override
    public final void mousePressed(MouseEvent e) {
    }

    @Override
    public final void mouseReleased(MouseEvent e) {
        // Copying into a new list keeps the selection intact when later moves clear timePositions.
        // This snapshot is what the menu action reads.
        selectedTimePositions = new ArrayList<TimePosition>();
        for (int i = 0; i < timePositions.size(); i++) {
            selectedTimePositions.add(timePositions.get(i));
        }
    }

    @Override
    public final void actionPerformed(ActionEvent e) {
        // If this menu item is selected
        if (focusMenuItem == e.getSource()) {
            // Stays null until a mouse release has happened.
            if (selectedTimePositions != null) {
                Message.print(Map2DPosition.class.getSimpleName(), "Focus Trajectory Graph with " + selectedTimePositions.size() + " time(s)");
                if (selectedTimePositions.size() > 0) {
                    // When several lines overlap under the pointer, only the first match in
                    // trajectory line order is focused.
                    TimePosition timePosition = selectedTimePositions.get(0);
                    double gpsTime = timePosition.getTime();
                    controlCenter.getGraphTab().focusGraph(gpsTime);
                }
            }
        }
    }
}
