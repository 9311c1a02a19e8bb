/*
 * Does the same job as the 2D position tracker for the 3D viewer. It finds the trajectory lines
 * under the mouse and turns the pointer into interpolated GPS times. Each band is built in world
 * units at the endpoint heights and projected to pixels through the view projection. The time is
 * taken from the viewer's 3D cursor position projected onto the 3D line. Each move rebuilds the
 * list and toggles the focus popup item. A release snapshots the list, and the menu action focuses
 * the graph tab on the first snapshot entry. Only the graph tab is repainted here; the viewer is
 * not rendered.
 */
package com.torvibex.app.ext.trajectory.tab;

import com.torvibex.app.ext.panorama.client.overlay.Panorama3DOverlay;
import com.torvibex.app.ext.trajectory.adjustment.control.ControlCenterAdjustment;
import com.torvibex.app.ext.trajectory.adjustment.model.TimePosition;
import com.torvibex.orbit.core.coordinate.Coordinate;
import com.torvibex.orbit.core.coordinate.CoordinateModel;
import com.torvibex.orbit.core.coordinate.CoordinateUtils;
import com.torvibex.orbit.core.coordinate.ext2d.Coord2dDouble;
import com.torvibex.orbit.core.coordinate.ext3d.Coord3dDouble;
import com.torvibex.orbit.core.geom.OLine2D;
import com.torvibex.orbit.core.geom.OLine3D;
import com.torvibex.orbit.core.geom.OPoint2D;
import com.torvibex.orbit.core.geom.OPoint3D;
import com.torvibex.orbit.core.render.ViewDefinition;
import com.torvibex.orbit.core.render.ViewProjection;
import com.torvibex.orbit.core.spath.SPath;
import com.torvibex.orbit.system.client.I_ViewportOverlay;
import com.torvibex.orbitx.interactive.path3D.model.TrajectoryLine;
import com.torvibex.orbitx.uif.viewer.ViewerComponent;
import com.torvibex.orbitx.uif.viewer.ViewerMenuItem;
import com.torvibex.orbitx.uif.viewer.cursor.ViewCursorPosition;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.setting.Settings;
import com.torvibex.tool.ui.OrbitComponents;

import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.util.ArrayList;

import javax.swing.JMenuItem;

/**
 * 3D version of the Map2D Position event for a trajectory
 */
public final class Map3DPosition implements ActionListener, MouseListener, MouseMotionListener {
    /**
     * Supplies the viewer component, the trajectory lines, the graph tab and the tab visibility
     * flag used on every event.
     */
    private ControlCenterAdjustment controlCenter;
    private ViewerComponent viewerComponent;
    /**
     * Wraps the JMenuItem built in the constructor. actionPerformed compares the wrapped item, not
     * this wrapper, with the event source.
     */
    private ViewerMenuItem focusMenuItem;
    /**
     * Rebuilt on every mouse move, and returned directly by getTimePositions.
     */
    private ArrayList<TimePosition> timePositions;
    /**
     * Snapshot taken on mouse release; it stays null until the first release.
     */
    private ArrayList<TimePosition> selectedTimePositions;

    /**
     * Map 3D position class, catch events between mouse position on the trajectory and the graph
     * panel.
     *
     * @param controlCenter Control center for trajectories
     */
    public Map3DPosition(ControlCenterAdjustment controlCenter) throws Exception {
        this.controlCenter = controlCenter;
        timePositions = new ArrayList<TimePosition>();
        viewerComponent = this.controlCenter.getViewerComponent();

        JMenuItem menuItem;
        menuItem = OrbitComponents.createMenuItem(Settings.getLanguage("trajectory.map_position.menu_item.focus",
                "Focus trajectory graph"));
        menuItem.addActionListener(this);

        // Listeners go on the inner JMenuItem, while the viewer popup receives the wrapper.
        focusMenuItem = new ViewerMenuItem(menuItem, true);

        viewerComponent.getComponent().addMouseMotionListener(this);
        viewerComponent.getComponent().addMouseListener(this);
    }

    /**
     * Get the list of time positions.
     */
    public final ArrayList<TimePosition> getTimePositions() {
        return timePositions;
    }

    /**
     * Refresh the current viewport.
     */
    private void refreshView() {
        // Unlike the 2D version, only the graph tab is repainted; the viewer is not asked to
        // render.
        controlCenter.getGraphTab().repaintGraph(false);
    }

    /**
     * Test whether a position should be diplayed on screen
     * 
     * @param point
     * @param projection
     * @return 
     */
    private static boolean isInView(Coord3dDouble point, ViewProjection projection) {
    	// The result is simply whether worldToPixel succeeds. The pixel it produces goes into a
    	// throwaway point and is never checked against the view size.
    	return projection.worldToPixel(new OPoint3D(point.getX(), point.getY(), point.getZ(), false), OPoint3D.create());	
    }

    /**
     * Project a point to a viewport
     * @param projection
     * @param point2D
     * @param height
     * @return 
     */
    private static Coord3dDouble projectToHeight(ViewProjection projection, OPoint2D point2D, double height) {
        // Lifts the 2D point to the given height and projects it to pixels. It returns null when
        // the projection fails. The returned x and y are pixels, and z is whatever worldToPixel
        // writes.
        OPoint3D point = new OPoint3D(point2D.getX(), point2D.getY(), height, false);
    	OPoint3D result = OPoint3D.create();
    	
    	if(!projection.worldToPixel(point, result)) {
    		return null;
    	} else {
    		return new Coord3dDouble(result.getX(), result.getY(), result.getZ());
    	}
    }
    
    @Override
    public final void mouseMoved(MouseEvent e) {
        // As in the 2D version, the method remembers whether anything was shown, then clears the
        // list and removes the menu item before any exit. That way stale entries never survive a
        // move.
        boolean recomputeView = timePositions.size() > 0;
        timePositions.clear();
        viewerComponent.getViewer().removePopupMenuItem(focusMenuItem);
        if (!controlCenter.isTrajectoryGraphTabVisible()) {
            return;
        }

        ViewerComponent dynamicViewComponent = viewerComponent;

        // Looks through the viewer's dynamic view overlays, where only the first Panorama3DOverlay
        // is used.
        I_ViewportOverlay[] iViewportOverlays = dynamicViewComponent.getDynamicViewOverlays();

        if (iViewportOverlays == null || iViewportOverlays.length == 0) {
            if (recomputeView) {
                refreshView();
            }
            return;
        }

        Panorama3DOverlay panorama3DOverlay = null;

        for (I_ViewportOverlay i_viewportOverlay : iViewportOverlays) {
            if (i_viewportOverlay instanceof Panorama3DOverlay) {
                panorama3DOverlay = (Panorama3DOverlay) i_viewportOverlay;
                break;
            }
        }

        if (panorama3DOverlay == null) {
            if (recomputeView) {
                refreshView();
            }
            return;
        }
        // The outline comes straight from the 3D overlay and is tested in component pixels, as a
        // quick rejection before the per-line work.
        SPath trajectorybounds = panorama3DOverlay.getSPath();

        if (trajectorybounds == null) {
            if (recomputeView) {
                refreshView();
            }
            return;
        }

        Point pos = e.getPoint();

        if (!trajectorybounds.contains(pos)) {
            if (recomputeView) {
                refreshView();
            }
            return;
        }

        // Get the coordinate within the viewport
        ViewDefinition viewDefinition = viewerComponent.getViewDefinition();
        ViewProjection projection = viewDefinition.getProjection();
        
        Coordinate coordinate = new Coord2dDouble(pos.getX(), pos.getY());

        ArrayList<TrajectoryLine> trajectoryLines = controlCenter.getTrajectoryLines();
        
        // A band is built only when both endpoints project successfully. coord2 is fetched only
        // after coord1 passes.
        for (int i = 0; i < trajectoryLines.size(); i++) {
            TrajectoryLine trajectoryLine = trajectoryLines.get(i);

            SPath trajectoryBound = null;

            /**
             * Get the limits of the trajectory in the working space
             */
            
            Coord3dDouble coord1 = trajectoryLine.getViewCoord1(projection.getCRS());
            
            if(isInView(coord1, projection)) {
            	Coord3dDouble coord2 = trajectoryLine.getViewCoord2(projection.getCRS());
            	
            	if(isInView(coord2, projection)) {
	            	// The band width depends on the camera distance to coord1 only. If the pixel
	            	// size at that distance is 0.02 world units, ext is 0.2, so the band reaches
	            	// 0.2 units to either side of the line at both ends.
	            	double distance = CoordinateUtils.distance3D(coord1, projection.getOrigin().getCoordinate());
	            	
	            	// View size extension
	            	double ext = 10 * projection.getRaster().getPixelSizeAtDistance(distance); //10 pixels
	            	
	                OPoint2D vCoord1 = new OPoint2D(coord1.getX(), coord1.getY(),false);
	                OPoint2D vCoord2 = new OPoint2D(coord2.getX(), coord2.getY(),false);
	                
	                // Line between coordinate1 and coordinate 2
	                OLine2D line = new OLine2D(vCoord1, vCoord2, false);

	                // The perpendiculars through each endpoint give the direction for that end's
	                // two corners, which sit at ext and -ext along them.
	                OLine2D perp = line.getPerpendicular(vCoord1);
	                OPoint2D perpProC1 = perp.getPoint1();

	                OLine2D perp2 = line.getPerpendicular(vCoord2);
	                OPoint2D perpProC2 = perp2.getPoint1();

	                OLine2D C1C1up = new OLine2D(vCoord1, perpProC1, false);
	                
	                OPoint2D lC1 = C1C1up.getPointAtDistance(ext);
	                OPoint2D lC1u = C1C1up.getPointAtDistance(-ext);

	                OLine2D C2C2up = new OLine2D(vCoord2, perpProC2, false);

	                OPoint2D lC2 = C2C2up.getPointAtDistance(ext);
	                OPoint2D lC2u = C2C2up.getPointAtDistance(-ext);

	                // Corners at the coord1 end use coord1's height, and those at the coord2 end
	                // use coord2's. If any corner fails to project, continue skips this line
	                // entirely, so it gives no time position.
	                Coord3dDouble sLC1 = projectToHeight(projection, lC1, coord1.getZ());                
	                if(sLC1 == null) {
	                	continue;
	                }
	                
	                Coord3dDouble sLC1U = projectToHeight(projection, lC1u, coord1.getZ());                
	                if(sLC1U == null) {
	                	continue;
	                }

	                Coord3dDouble sLC2 = projectToHeight(projection, lC2, coord2.getZ());           
	                if(sLC2 == null) {
	                	continue;
	                }

	                Coord3dDouble sLC2U = projectToHeight(projection, lC2u, coord2.getZ());
	                if(sLC2U == null) {
	                	continue;
	                }

	                // The corners are in the same rectangle order as the 2D band. Here there is no
	                // explicit return to the first corner; close alone shuts the ring.
	                trajectoryBound = new SPath(CoordinateModel.CM_3D);

	                trajectoryBound.moveTo(sLC1);
	                trajectoryBound.lineTo(sLC2);
	                trajectoryBound.lineTo(sLC2U);
	                trajectoryBound.lineTo(sLC1U);
	                
	                trajectoryBound.close();              
            	}
            }
            
            if (trajectoryBound != null) {  
            	// Both the pointer and the projected corners are pixel coordinates, so only their
            	// x and y are compared.
            	boolean inside = trajectoryBound.contains(coordinate.getX(), coordinate.getY());
            	
                if(inside) {
                	// Get the 3D position currently under the view cursor
                	ViewCursorPosition cursor = viewerComponent.getViewer().getViewCursor().getCurrentPosition();
                	OPoint3D res = cursor == null ? null : cursor.getPosition();                	    
                	
                	if(res != null) {
	                	// Project the coordinate to the time line
	                	String crs = viewDefinition.getCRS();               
	                	// The endpoints are fetched again in the view definition's CRS, because
	                	// coord2 from the band block is out of scope here.
	                	coord1 = trajectoryLine.getViewCoord1(crs);
	                	Coord3dDouble coord2 = trajectoryLine.getViewCoord2(crs);                  
	                                
	                    OPoint3D projectCoord1 = new OPoint3D(coord1.getX(), coord1.getY(), coord1.getZ(), false);
	                    OPoint3D projectCoord2 = new OPoint3D(coord2.getX(), coord2.getY(), coord2.getZ(), false);
	                    OLine3D line = new OLine3D(projectCoord1, projectCoord2, false);
	                     
	                    // The cursor point is projected onto the 3D line, and proj is used as the
	                    // time fraction. With GPS times 200 and 210 and proj 0.5, gpsTime is 205.
	                    final OPoint3D projectedPosition = line.getProjectionPoint(res);
	                    final double proj = line.getProjection(projectedPosition);
	
	                    double gpsTime = trajectoryLine.getGPSTime1();
	                    gpsTime += proj * (trajectoryLine.getGPSTime2() - gpsTime);
	
	                    TimePosition newPos = new TimePosition(gpsTime, trajectoryLine);
	                    timePositions.add(newPos);
                	}
                }
            }
        }
        // The focus item is added to the viewer popup only when at least one line matched.
        if (timePositions.size() > 0) {
            viewerComponent.getViewer().addPopupMenuItem(focusMenuItem);
        }
        // The graph tab is always repainted after a full pass, even when no line matched.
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
        // Copying into a new list keeps the selection unchanged when later mouse moves clear
        // timePositions.
        selectedTimePositions = new ArrayList<TimePosition>();
        for (int i = 0; i < timePositions.size(); i++) {
            selectedTimePositions.add(timePositions.get(i));
        }

    }

    @Override
    public final void actionPerformed(ActionEvent e) {
        // If this menu item is selected
        if (focusMenuItem.getMenuItem() == e.getSource()) {
            // Stays null until a mouse release has happened.
            if (selectedTimePositions != null) {
                Message.print(Map3DPosition.class.getSimpleName(), "Focus Trajectory Graph with " + selectedTimePositions.size() + " time(s)");
                if (selectedTimePositions.size() > 0) {
                    // When several lines matched, only the first entry in trajectory line order
                    // sets the focused time.
                    TimePosition timePosition = selectedTimePositions.get(0);
                    double gpsTime = timePosition.getTime();
                    controlCenter.getGraphTab().focusGraph(gpsTime);
                }
            }
        }
    }
}
