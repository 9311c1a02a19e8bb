/*
 * Mouse handling for measuring in the 2D viewport: clicks place measure points, double clicks or
 * the popup item stop a measurement, and dragging, right-clicking or clicking on existing handles
 * and edges moves, removes or inserts points. Each mouse move finds the handle and the edge under
 * the cursor and stores them in replaceIndex and addPointIndex, and the later press, drag, click
 * and release events act on those two fields. Two data shapes are handled throughout: while the
 * manager has no results, the points are a list of ViewerMeasurement entries; once it has results,
 * they are the coordinates of a SpatialObject stored for the view's CRS. Every change is written
 * back through the MeasureManager, which then fires events, refreshes and repaints.
 */
package com.torvibex.orbitx.uif.viewer.measure2;

import com.torvibex.orbit.core.coordinate.CRSCoordinate;
import com.torvibex.orbit.core.coordinate.Coordinate;
import com.torvibex.orbit.core.coordinate.CoordinateModel;
import com.torvibex.orbit.core.coordinate.ext2d.Coord2dDouble;
import com.torvibex.orbit.core.geom.OLine2D;
import com.torvibex.orbit.core.geom.OPoint2D;
import com.torvibex.orbit.core.geom.OPoint3D;
import com.torvibex.orbit.core.object.spatial.SpatialArea;
import com.torvibex.orbit.core.object.spatial.SpatialLine;
import com.torvibex.orbit.core.object.spatial.SpatialObject;
import com.torvibex.orbit.core.render.ViewDefinition;
import com.torvibex.orbit.core.render.ViewProjection;
import com.torvibex.orbit.core.spath.SPath;
import com.torvibex.orbit.tool.spatial.area.AreaContains;
import com.torvibex.orbitx.uif.util.MouseDragMove;
import com.torvibex.orbitx.uif.viewer.MapViewer;
import com.torvibex.orbitx.uif.viewer.measure2.draw.DrawUtil;
import com.torvibex.orbitx.uif.viewer.measure2.model.MeasureObject;
import com.torvibex.orbitx.uif.viewport.AbstractFunction;
import com.torvibex.orbitx.uif.viewport.I_ViewportComponent;
import com.torvibex.orbitx.uif.viewport.ViewportFunction;
import com.torvibex.orbitx.uif.viewport.ViewportFunctionGroup;
import com.torvibex.orbitx.uif.viewport.standard.PlacePointFunction;
import com.torvibex.orbitx.uif.viewport.standard.StandardFunctionGroup;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.setting.Settings;
import com.torvibex.tool.ui.OrbitComponents;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;

/**
 * The measure-function for the 2D viewport
 * <p>
 * Handles the mouse-clicks, the dragging of measure-handles and the stop-measurement popup
 */
public final class MeasureFunction2D extends AbstractFunction
        implements ViewportFunction, ActionListener,
        MouseListener, MouseMotionListener {

    /**
     * The name of the function
     */
    public static final String NAME = "Measure 2D";

    /**
     * The measure-manager
     */
    private MeasureManager measureManager;

    /**
     * The standard-function-group
     */
    private StandardFunctionGroup functionGroup;

    /**
     * The viewport-component
     */
    private I_ViewportComponent viewportComponent;

    /**
     * The mouse-drag-move
     */
    private MouseDragMove mouseDragMove;

    /**
     * The stop-measurement popup-menu-item
     */
    private JMenuItem stopMenuItem;

    /**
     * The map-viewer
     */
    private MapViewer map3DViewer;

    /**
     * The viewer-measurement
     */
    private ViewerMeasurement popupMeasurement;

    /**
     * The last mouse-event
     */
    private MouseEvent lastMouseEvent;

    /**
     * The index of the coordinate which we can replace
     */
    private int replaceIndex;

    /**
     * The index of the entry, when we can add a point above its measure-line
     */
	private int addPointIndex;

    /***
     * allow default popup
     */
    private boolean defaultPopupAllowed;

    /**
     * Constructor
     *
     * @param measureManager The measure-manager
     */
    public MeasureFunction2D(MeasureManager measureManager) {
        // Set up from the manager: the function group and the 2D viewport component are read once
        // here and kept for the life of the function.
        super();
        this.measureManager = measureManager;
        functionGroup = this.measureManager.getStandardFunctionGroup();
        viewportComponent = this.measureManager.getViewportComponent2D();
        // Registers this function with the standard group, so the group's manager can later make
        // it the active function and call activate and deactivate.
        functionGroup.addFunction(this);
        // The drag-move helper is bound to the same viewport component, so that mouse drags which
        // are not moving a handle pan the map.
        mouseDragMove = new MouseDragMove(viewportComponent);
        // The menu item's label is looked up in the language settings, and the English text is
        // used when no translation exists.
        stopMenuItem = OrbitComponents.createMenuItem(Settings.getLanguage("core_uif.measure.function.stop", "Stop measurement"));
        stopMenuItem.addActionListener(this);
        // -1 in both indices means the cursor is over no handle and no edge; mouseMoved overwrites
        // them on every move.
        replaceIndex = -1;
        addPointIndex = -1;
    }

    @Override
    public final ViewportFunctionGroup getGroup() {
        return functionGroup;
    }

    @Override
    public final String getName() {
        return NAME;
    }

    /**
     * The label depends on the manager's ground-height flag and is read on each call, so it
     * follows that flag when it changes.
     */
    @Override
    public final String getDisplayName() {
        return measureManager.getUseGroundHeightAsDefault() ? "Annotate 2D" : NAME;
    }


    @Override
    public final void addToPopup(JPopupMenu menu) {
        // Only the active function adds items, because every registered function is offered the
        // same popup menu.
        if (!functionGroup.getManager().isActiveFunction(this)) {
            return;
        }
        if (measureManager.canStopMeasurement()==false) {			// stop-menu-item
            return;
        }
        // Both fields are cleared first, so a popup that adds no item leaves map3DViewer null and
        // actionPerformed then ignores the stop command.
        map3DViewer = null;						// default: the map-viewer
        popupMeasurement = null;				// default: the popup-measurement
        // In always-stop mode the item is added without a measurement, so stopMeasure later
        // receives null. Otherwise it is added only while no results exist, together with a point
        // built from the last mouse press.
        if (measureManager.showAlwaysStopMeasurement()) {				// always
            map3DViewer = measureManager.getMap3DViewer();				// get the map-viewer
            menu.add(stopMenuItem, 0);									// add the popup-menu-item at position 0
        } else if (measureManager.hasResults()) {						// results?
            Message.print("MeasureFunction2D", "Add no popup because already results");
        } else {
            // add the stop-command with a measurement at the last pressed position
            map3DViewer = measureManager.getMap3DViewer();				// get the map-viewer
            // lastMouseEvent is set in mousePressed; if no press has been recorded,
            // createMeasurement returns null and the stop item still appears.
            popupMeasurement = createMeasurement(lastMouseEvent);		// create a measurement at the last pressed position
            menu.add(stopMenuItem, 0);									// add the popup-menu-item at position 0
        }
    }


    /**
     * Returns the flag kept by the mouse handlers: false while the cursor is over a handle or
     * during a drag, true again after a release.
     */
    @Override
    public final boolean allowsDefaultPopup() {
        return defaultPopupAllowed;
    }

    /**
     * Does nothing; this function keeps no enabled state of its own.
     */
    @Override
    public final void setEnabled(boolean enabled) {
    }

    @Override
    public final void activate() {
        // The listeners are attached only between activate and deactivate, so the mouse handlers
        // receive events only while this function is active.
        viewportComponent.getComponent().addMouseListener(this);
        viewportComponent.getComponent().addMouseMotionListener(this);
    }

    @Override
    public final void deactivate() {
        viewportComponent.getComponent().removeMouseListener(this);
        viewportComponent.getComponent().removeMouseMotionListener(this);
    }

    @Override
    public final Cursor getActiveCursor() {
        // The cursor comes from the shared measure state and is not fixed for this function.
        return measureManager.getMeasureState().getActiveCursor();
    }

    /**
     * Create a measurement
     *
     * @param event The mouse-event
     * @return The viewer-measurement
     */
    private ViewerMeasurement createMeasurement(MouseEvent event) {
        // create viewer-measurement
    	
        if (event != null) {
        	// Returns a point only when map measuring is allowed, a map viewer exists and the
        	// manager can give a cursor position; otherwise it logs the reason and returns null.
        	if(measureManager.isMeasureOnMap2DPossible()){
		    	
	        	// This local variable hides the field of the same name, so the popup's map3DViewer
	        	// field is not changed here.
	        	MapViewer map3DViewer = measureManager.getMap3DViewer();
	
		        if (map3DViewer != null) {
			    	Component component = viewportComponent.getComponent();
			        ViewDefinition viewDefinition = viewportComponent.getViewDefinition();
			        // The world position is the manager's cursor position in the view's CRS, not
			        // the pixel of the event itself.
			        CRSCoordinate cursor = measureManager.getCursorPosition(component, viewDefinition.getCRS());
			
			        if (cursor != null) {
			        	Message.print("MeasureFunction2D", "Create viewer measurement");
			            ViewProjection viewProjection = viewDefinition.getProjection();
			            // The event pixel is stored with z = 0 next to the world point, and mode
			            // 36 in mouseMoved later compares these pixels.
			            OPoint3D pixel = new OPoint3D(event.getX(), event.getY(), 0.0d, false);
			            OPoint3D position = OPoint3D.fromCoordinate(cursor.getCoordinate(), false);
			            // The measurement keeps the viewer's projection, whose CRS is later used
			            // to move its world position between CRSs.
			            ViewerMeasurement viewerMeasurement = new ViewerMeasurement(map3DViewer, viewProjection,
			                    pixel, position);
			            viewerMeasurement.setViewerComponent(component);
			            return viewerMeasurement;														// return the viewer-measurement
			        } else {
			        	Message.printWarning("MeasureFunction2D", "No cursor position created!");
			        }
			    } else {
			    	Message.printWarning("MeasureFunction2D", "No Map3D found!");
			    }
        	}else{
        		Message.printWarning("MeasureFunction2D", "Not possible to measure on Map 2D!");
        	}
        }
        return null;																		// generell: return null
    }

    /**
     * Get the handle-index
     * when the mouse is moved over a handle of the measure-object
     *
     * @param measureManager    The measure-manager
     * @param viewportComponent The viewport-component
     * @param object            The spatial-object
     * @param event             The mouse-event
     * @return The handle-index
     */
    private static int findHandleIndex(MeasureManager measureManager, I_ViewportComponent viewportComponent, SpatialObject object, MouseEvent event) {
        // In mode 34 the result is 0 for the centroid and 1 for any outline coordinate, which is
        // how mouseDragged tells a move of the centre from a change of the radius. In other modes
        // it is the index of the first coordinate within reach.
        int mode = measureManager.getMode();
        if (mode == 34) {    // circle-measurement
            // check center
            Point2D.Double center = PlacePointFunction.systemToScreen(viewportComponent, object.getCentroid());
            if (DrawUtil.checkMeasurementWithScreen(center, event)) {
                return 0;
            }
            // check at the horizontal distance
            Coordinate[] coordinate = object.listCoordinates();
            // Every outline point maps to the same handle 1; the index of the point hit is not
            // kept.
            for (int c = 0; c < coordinate.length; c++) {
                Point2D.Double effect = PlacePointFunction.systemToScreen(viewportComponent, coordinate[c]);
                if (DrawUtil.checkMeasurementWithScreen(effect, event)) {
                    return 1;
                }
            }
        } else {
            // Coordinates are checked in order, so when handles overlap on screen the lowest index
            // wins.
            Coordinate[] coordinate = object.listCoordinates();
            for (int c = 0; c < coordinate.length; c++) {
                Point2D.Double effect = PlacePointFunction.systemToScreen(viewportComponent, coordinate[c]);
                if (DrawUtil.checkMeasurementWithScreen(effect, event)) {
                    return c;
                }
            }
        }
        // nothing found
        return -1;
    }

    /**
     * Find out, if a measurement can be replaced
     *
     * @param event The mouse-event
     * @return 0-n, if replacing a measurement is allowed
     */
    private int findReplaceIndex(MouseEvent event) {
        // no results?
        if (measureManager.hasResults() == false) {
            // Without results, each entry is projected from its own CRS into the view's CRS and
            // then to screen pixels, and the first one near the mouse gives the index.
            List<ViewerMeasurement> viewerMeasurements = measureManager.getAllViewerMeasurements();
            String replaceCRS = viewportComponent.getViewDefinition().getCRS();
            for (int m = 0; m < viewerMeasurements.size(); m++) {
                ViewerMeasurement entry = viewerMeasurements.get(m);    // entry
                String measurementCRS = entry.getProjection().getCRS();     // its CRS
                OPoint3D world = entry.getWorldPosition();            // its world-position
                if (world != null) {
                    // Each entry can have its own CRS, so the world position is transformed into
                    // the view's CRS before systemToScreen is called.
                    Coordinate coordinate = new CRSCoordinate(measurementCRS, world.getCoordinate()).transformTo(replaceCRS).getCoordinate();
                    Point2D.Double effect = PlacePointFunction.systemToScreen(viewportComponent, coordinate);
                    // Entries without a world position are skipped, so the returned index still
                    // points into the full list.
                    if (DrawUtil.checkMeasurementWithScreen(effect, event)) {
                        return m;
                    }
                }
            }
            // nothing found in the complete list
        } else {
            // we have a spatial-object for this CRS
            String crs = viewportComponent.getViewDefinition().getCRS();
            // With results, the handles are the coordinates of the spatial object stored for the
            // current view CRS; when there is none, -1 is returned.
            MeasureObject object = measureManager.getSpatialObject(crs);
            if (object != null) {
            	return findHandleIndex(measureManager, viewportComponent, object.getSpatialObject(), event);
            }
        }
        // no found index
        return -1;
    }

    /**
     * Create the path, which is over a measurement-edge
     * @param pixel1  The pixel1
     * @param pixel2  The pixel2
     * @return the path, which is a narrow rectangle around the edge
     */
    private static SPath createSegmentPath(Point2D.Double pixel1, Point2D.Double pixel2) {
        // Builds a screen-space hit area around the edge from pixel1 to pixel2: a closed
        // quadrilateral whose corners lie at distances +2 and -2 on the perpendiculars through
        // each end.
        OPoint2D p1 = new OPoint2D(pixel1.x, pixel1.y, false);
        OPoint2D p2 = new OPoint2D(pixel2.x, pixel2.y, false);
        // A zero-length edge has no direction for a perpendicular, so null is returned and callers
        // skip that edge.
        if (p1.isEqual(p2)) {
            return null;
        }
        OLine2D line = new OLine2D(p1, p2, false);
        // The perpendicular through each end point fixes the direction in which the corners are
        // offset.
        OLine2D startNormal = line.getPerpendicular(p1);
        OLine2D normal1 = new OLine2D(p1, startNormal.getPoint1(), false);
        OPoint2D n1s = normal1.getPointAtDistance(+2);
        OPoint2D n1e = normal1.getPointAtDistance(-2);
        OLine2D endNormal = line.getPerpendicular(p2);
        OLine2D normal2 = new OLine2D(p2, endNormal.getPoint1(), false);
        OPoint2D n2s = normal2.getPointAtDistance(+2);
        OPoint2D n2e = normal2.getPointAtDistance(-2);
        // The corners are visited n1s, n1e, n2e, n2s, so that the outline runs around the band
        // without crossing itself.
        SPath path = new SPath(CoordinateModel.CM_2D);
        path.moveTo(n1s.getCoordinate());
        path.lineTo(n1e.getCoordinate());
        path.lineTo(n2e.getCoordinate());
        path.lineTo(n2s.getCoordinate());
        path.close();
        return path;
    }

    /**
     * Find out, if we are above a measure-line
     *
     * @param viewportComponent The viewport-component
     * @param object            The spatial-object
     * @param event             The mouse-event
     * @return The index when we are above a measurement
     */
    public static int aboveMeasureLine(I_ViewportComponent viewportComponent, SpatialObject object, MouseEvent event) {
        // Returns the index of the first edge under the mouse; edge c runs from coordinate c to c
        // + 1, and the last index tests the closing edge back to coordinate 0. Example with 3
        // points: hits give 0 for edge 0–1, 1 for edge 1–2 and 2 for edge 2–0.
        Coordinate[] coordinate = object.listCoordinates();
        // With no coordinates there are no edges; a single coordinate gives one zero-length edge,
        // which createSegmentPath rejects.
        if (coordinate.length == 0) {
            return -1;
        }

        for (int c = 0; c < coordinate.length; c++) {
            // The closing edge is tested for lines as well as areas.
            if (c == coordinate.length - 1) {
                SPath entry;
                // The hit test runs on raw event pixels, so both ends are converted to screen
                // space first.
                if ((entry = createSegmentPath(PlacePointFunction.systemToScreen(viewportComponent, coordinate[0]),
                        PlacePointFunction.systemToScreen(viewportComponent, coordinate[c]))) != null)
                    if (AreaContains.contains(entry, event.getX(), event.getY())) {
                        return c;
                    }
            } else {
                SPath entry;
                if ((entry = createSegmentPath(PlacePointFunction.systemToScreen(viewportComponent, coordinate[c]),
                        PlacePointFunction.systemToScreen(viewportComponent, coordinate[c + 1]))) != null)
                    if (AreaContains.contains(entry, event.getX(), event.getY())) {
                        return c;
                    }
            }

        }
        // nothing found
        return -1;
    }

    /**
     * Find out, if a new point can be added
     *
     * @param event The mouse-event
     * @return 0-n, if adding a new point for a measurement is allowed
     */
    private int findAddPointIndex(MouseEvent event) {
        // no results?
        if (measureManager.hasResults() == false) {
            // Without results, only consecutive entries m and m + 1 form edges, with no closing
            // edge; the returned m means the new point goes after entry m.
            List<ViewerMeasurement> viewerMeasurements = measureManager.getAllViewerMeasurements();
            String replaceCRS = viewportComponent.getViewDefinition().getCRS();
            // For an empty list the bound is -1, and for one entry it is 0, so the loop does not
            // run in either case.
            for (int m = 0; m < viewerMeasurements.size() - 1; m++) {
                if ((m + 1) < viewerMeasurements.size()) {
                    ViewerMeasurement restart = viewerMeasurements.get(m);              // restart
                    SPath path = null;
                    String restartCRS = restart.getProjection().getCRS();
                    OPoint3D worldR = restart.getWorldPosition();
                    if (worldR != null) {
                        // Both ends are transformed into the view CRS first, because neighbouring
                        // entries can use different CRSs.
                        Coordinate coordinateR = new CRSCoordinate(restartCRS, worldR.getCoordinate()).transformTo(replaceCRS).getCoordinate();
                        Point2D.Double effectR = PlacePointFunction.systemToScreen(viewportComponent, coordinateR);

                        ViewerMeasurement end = viewerMeasurements.get(m + 1);              // end
                        String endCRS = end.getProjection().getCRS();
                        OPoint3D worldE = end.getWorldPosition();
                        if (worldR != null && worldE != null) {
                            Coordinate coordinateE = new CRSCoordinate(endCRS, worldE.getCoordinate()).transformTo(replaceCRS).getCoordinate();
                            Point2D.Double effectE = PlacePointFunction.systemToScreen(viewportComponent, coordinateE);
                            SPath entry;
                            // A zero-length edge gives a null path and is skipped rather than
                            // matched.
                            if ((entry = createSegmentPath(effectR, effectE)) != null)
                                if (AreaContains.contains(entry, event.getX(), event.getY()))
                                    return m;
                        }
                    }
                }
            }
            // nothing found in the complete list
        } else {
            // we have a spatial-object for this CRS
            String crs = viewportComponent.getViewDefinition().getCRS();
            // With results, the edge test works on the stored spatial object's coordinates,
            // including the closing edge.
            MeasureObject object = measureManager.getSpatialObject(crs);
            if (object != null) {
                return aboveMeasureLine(viewportComponent, object.getSpatialObject(), event);
            }
        }
        // no found index
        return -1;
    }

    /**
     * Add a point to the measurement-line
     *
     * @param event The mouse-event
     */
    public final void addPointWhenAboveMeasureLine(MouseEvent event) {
        // Needs addPointIndex from the last mouseMoved and a point from createMeasurement; if
        // either is missing, nothing changes.
        if (addPointIndex >= 0) {
            ViewerMeasurement measurement;
            if ((measurement = createMeasurement(event)) != null) {
                // no results?
                if (measureManager.hasResults() == false) {
                    // A new list is built and given back to the manager, with the new point right
                    // after entry addPointIndex. Example: [A, B, C] with index 1 becomes [A, B, X,
                    // C].
                    List<ViewerMeasurement> viewerMeasurements = measureManager.getAllViewerMeasurements();
                    List<ViewerMeasurement> newViewerMeasurement = new ArrayList<ViewerMeasurement>();
                    for (int m = 0; m < viewerMeasurements.size(); m++) {
                        newViewerMeasurement.add(viewerMeasurements.get(m));
                        if (m == addPointIndex) {
                            newViewerMeasurement.add(measurement);
                        }
                    }
                    measureManager.setViewerMeasurements(newViewerMeasurement);
                } else {
                    // we have a spatial-object for this CRS
                    String crs = viewportComponent.getViewDefinition().getCRS();
                    // With results, the point is inserted into the stored object; the last
                    // argument is true for a SpatialLine and false for a SpatialArea.
                    MeasureObject object = measureManager.getSpatialObject(crs);
                    if (object != null) {
                        SpatialObject spatialObject = object.getSpatialObject();
                        SpatialObject newSpatialObject = null;
                        // Objects that are neither lines nor areas stay null and are not written
                        // back.
                        if (spatialObject instanceof SpatialLine) {
                            newSpatialObject = DrawUtil.addPointWhenAboveMeasureLine(addPointIndex, spatialObject, measurement.getWorldPosition(), true);
                        } else {
                            if (spatialObject instanceof SpatialArea) {
                                newSpatialObject = DrawUtil.addPointWhenAboveMeasureLine(addPointIndex, spatialObject, measurement.getWorldPosition(), false);
                            }
                        }
                        if (newSpatialObject != null) {
                            measureManager.setNewSpatialObject(crs, newSpatialObject);
                        }
                    }
                }
            }
        }
    }

    @Override
    public final void mouseReleased(MouseEvent event) {
        // The same active-function check is made in the other button handlers, so they do nothing
        // while another function is active.
        if (!functionGroup.getManager().isActiveFunction(this)) {
            return;
        }
        // Set back to true after each release, because mouseDragged turns it off.
        defaultPopupAllowed = true;
        // A release in replace mode ends a handle drag: it fires the object event and repaints
        // once. Otherwise the release ends a pan.
        if (measureManager.getMeasureState().getMeasureReplaceMode()) {							// replacement?
            // send an event to all listeners
            measureManager.fireMeasureObject();
            // refresh the measurement
            measureManager.refreshDisplay();
            boolean stopMeasure3D = false;
            measureManager.repaintAllViewers(false, stopMeasure3D);
            return;
        }
        // o/w normally
        MouseDragMove.mouseReleasedPan(mouseDragMove, viewportComponent, event);
    }

    @Override
    public final void mouseClicked(MouseEvent event) {
        if (!functionGroup.getManager().isActiveFunction(this)) {
            return;
        }
        // The checks run in a fixed order: measure-click acceptance, map selection, double-click
        // stop, right-click removal, left-click insertion and finally a plain new point. The first
        // check that matches ends the handler.
        if (measureManager.acceptsMeasureClick() == false) {
            Message.printWarning("MeasureFunction2D", "Don't accept any measure mouse clicks");
            return;
        }
        // A selection on the map takes the click first, so no point is measured.
        if (measureManager.hasSelectionOnMap2D()) {
        	measureManager.doSelectOnMap2D();
            return;
        }
        // On a double click the first click has already been handled as a single click; this one
        // only stops the measurement.
        if ((event.getClickCount() == 2) && (measureManager.canStopMeasurementAfterDoubleClick())) {
            // stop the measurement
            Message.print("MeasureFunction2D", "Stop measurement after double click");
            measureManager.stopMeasure(null);
            return;
        }

        // The actions say whether replacing, removing and adding points are allowed here; the
        // mouse handlers read them on each event.
        Measure2DActions actions = measureManager.getMeasureMap2Actions();

        // right-mouse-button?
        if (SwingUtilities.isRightMouseButton(event) && actions.getCanRemove() && measureManager.getMeasureState().getMeasureReplaceMode()) {
            // Removal uses the index found in the last mouseMoved. When it is -1 the events below
            // still fire, but nothing is removed.
            if (replaceIndex >= 0) {
                if (measureManager.hasResults() == false) {
                    List<ViewerMeasurement> viewerMeasurements = measureManager.getAllViewerMeasurements();
                    // At least one entry is always kept: with one entry a right-click removes
                    // nothing.
                    if (viewerMeasurements.size() > 1) {		// we remove the item by a right-click
                        measureManager.removeViewerMeasurement(replaceIndex);	// remove the viewer-measurement
                    }
                } else {
                    // we have a spatial-object for this CRS
                    String crs = viewportComponent.getViewDefinition().getCRS();
                    MeasureObject object = measureManager.getSpatialObject(crs);
                    if (object != null) {
                        SpatialObject spatialObject = object.getSpatialObject();
                        SpatialObject newSpatialObject = null;
                        if (spatialObject instanceof SpatialLine) {
                            Coordinate[] coordinate = spatialObject.listCoordinates();
                            // A line keeps at least 2 coordinates and an area at least 3, so
                            // removal needs more than that.
                            if (coordinate.length > 2) {
                                newSpatialObject = DrawUtil.removeMeasureHandle(replaceIndex, spatialObject, true);
                            }
                        } else {
                            if (spatialObject instanceof SpatialArea) {
                                Coordinate[] coordinate = spatialObject.listCoordinates();
                                if (coordinate.length > 3) {
                                    newSpatialObject = DrawUtil.removeMeasureHandle(replaceIndex, spatialObject, false);
                                }
                            }
                        }
                        if (newSpatialObject != null) {
                            measureManager.setNewSpatialObject(crs, newSpatialObject);
                        }
                    }
                }
            }
            // These events and the repaint run after every right-click in replace mode, whether or
            // not a point was removed.
            measureManager.fireReplaceMeasure();
            // send an event to all listeners
            measureManager.fireMeasureObject();
            // refresh the measurement
            measureManager.refreshDisplay();

            // need to be repainted
            boolean stopMeasure3D = false;
            measureManager.repaintAllViewers(false, stopMeasure3D);
        } else {
            // left button? with add point button activated? the mouse above the measurement?
            if (SwingUtilities.isLeftMouseButton(event) && actions.getCanAddPoint() && measureManager.getMeasureState().getMeasureAddPointMode()) {
                // Inserts at the edge found in mouseMoved, then fires and repaints.
                addPointWhenAboveMeasureLine(event);
                // send an event to all listeners
                measureManager.fireMeasureObject();
                // refresh the measurement
                measureManager.refreshDisplay();
                // need to be repainted
                boolean stopMeasure3D = false;
                measureManager.repaintAllViewers(false, stopMeasure3D);
            } else {
                if (SwingUtilities.isLeftMouseButton(event)) {
                    // A plain left click builds a new point and gives it to the 3D measure
                    // function. The value is null when createMeasurement fails.
                    ViewerMeasurement viewerMeasurement = createMeasurement(event);
                    measureManager.getMeasureFunction3D().addMeasurement(viewerMeasurement);
                }
            }
        }

    }


    @Override
    public final void mouseEntered(MouseEvent e) {
    }


    /**
     * Clears both indices and the shared modes, so no handle or edge stays marked once the cursor
     * leaves the viewport.
     */
    @Override
    public final void mouseExited(MouseEvent e) {
        replaceIndex = -1;
		addPointIndex = -1;
        measureManager.getMeasureState().setMouseMap2D(null);		// reset the mouse-map2d-position
        measureManager.getMeasureState().setMeasureReplaceMode(false);
        measureManager.getMeasureState().setMeasureAddPointMode(false);
        measureManager.getMeasureState().setBusyMeasureReplaceMode(false);
        measureManager.clearSelectionOnMap2D();
        // The select mode is read again after the selection is cleared, so it follows the
        // manager's actual selection state.
        measureManager.getMeasureState().setMeasureSelectMode(measureManager.hasSelectionOnMap2D());
    }

    @Override
    public final void mousePressed(MouseEvent event) {
        if (!functionGroup.getManager().isActiveFunction(this)) {
            return;
        }
        // Kept so that addToPopup can put a point at the press position.
        lastMouseEvent = event;
        // Over a handle the press does not start a pan, so the drag that follows moves the handle
        // instead.
        if (!measureManager.getMeasureState().getMeasureReplaceMode())
            mouseDragMove.mousePressed(event);
    }

    @Override
    public final void mouseMoved(MouseEvent event) {
        // The cursor's system position is shared only while there are no results, and mouseExited
        // sets it back to null.
        if (measureManager.hasResults() == false) {
            MeasureState m = measureManager.getMeasureState();
            // transform mouse pixel on the map2d to system-coordinate
            Point2D.Double system = PlacePointFunction.screenToSystem(viewportComponent, event.getPoint(), false);
            m.setMouseMap2D(new OPoint3D(system.x, system.y, 0, true));
        }
        Measure2DActions actions = measureManager.getMeasureMap2Actions();
        // Both indices are recalculated from scratch on each move, and each search runs only when
        // the actions allow it.
        replaceIndex = -1;
        if (actions.getCanReplace() || actions.getCanRemove()) {
            replaceIndex = findReplaceIndex(event);
        }
		addPointIndex = -1;
        if (actions.getCanAddPoint()) {
		    addPointIndex = findAddPointIndex(event);
		}
        // These modes tell mouseDragged, mouseClicked and mouseReleased what the next press means.
        measureManager.getMeasureState().setMeasureReplaceMode(replaceIndex >= 0);
        measureManager.getMeasureState().setMeasureAddPointMode(addPointIndex >= 0);
        // The default popup is turned off while the cursor is over a handle, so that a right-click
        // there removes the point.
        defaultPopupAllowed = !(replaceIndex >= 0);
        measureManager.getMeasureState().setBusyMeasureReplaceMode(false);
        // The selection check runs on every move, and its result sets the select mode that
        // mouseClicked reads.
        measureManager.tryToSelectOnMap2D(event.getPoint());
        measureManager.getMeasureState().setMeasureSelectMode(measureManager.hasSelectionOnMap2D());
        // mode 36: add a new point while moving, once the mouse is more than 20 pixels away from the last one
        if (measureManager.getMode() == 36 && measureManager.getMeasureActive()) {
            // In mode 36 a point is added while the mouse moves. Example: last pixel (100,100) and
            // cursor (115,115) are about 21.2 pixels apart, which is more than 20, so a point is
            // added; at (110,110), about 14.1 pixels, nothing is added.
            ViewerMeasurement lastMeasurement = measureManager.getLastViewerMeasurement();
            if (lastMeasurement != null) {
                OPoint3D lastPixel = lastMeasurement.getPixel();
                ViewerMeasurement measurement = createMeasurement(event);
                // Comparing against the last stored pixel means points are spaced more than 20
                // pixels apart along the cursor path.
                if (measurement != null && lastPixel.getDistance(measurement.getPixel()) > 20.0) {
                    measureManager.getMeasureState().setMeasureReplaceMode(false);
                    measureManager.measuredPoint(measurement);
                    measureManager.refreshDisplay();
                }
            }
        }
    }


    @Override
    public final void mouseDragged(MouseEvent event) {
        if (!functionGroup.getManager().isActiveFunction(this)) {
            return;
        }
        // A drag turns off the default popup until the next release.
        defaultPopupAllowed = false;

        Measure2DActions actions = measureManager.getMeasureMap2Actions();
        // A handle is moved only when replacing is allowed and the cursor was over a handle at the
        // last move; otherwise the drag pans.
        if (actions.getCanReplace() && measureManager.getMeasureState().getMeasureReplaceMode()) {
            // The busy flag stays set until the next mouseMoved or mouseExited clears it.
            measureManager.getMeasureState().setBusyMeasureReplaceMode(true);    // replacing is in progress
            if (replaceIndex >= 0) {
                if (measureManager.hasResults() == false) {
                    List<ViewerMeasurement> viewerMeasurements = measureManager.getAllViewerMeasurements();
                    // replaceIndex comes from findReplaceIndex over the same list, so it counts
                    // skipped null entries and matches this list position.
                    ViewerMeasurement item = viewerMeasurements.get(replaceIndex);    // entry
                    OPoint3D world = item.getWorldPosition();                    // its world-position
                    if (world != null) {
                        // The cursor is taken into the view CRS and then back into the entry's own
                        // CRS, keeping the entry's original z. The entry is changed in place.
                        Point2D.Double system = PlacePointFunction.screenToSystem(viewportComponent, event.getPoint(), false);
                        String viewCRS = viewportComponent.getViewDefinition().getCRS();
                        Coordinate moved = new CRSCoordinate(viewCRS, new OPoint3D(system.getX(), system.getY(), world.getZ(), false).getCoordinate())
                                .transformTo(item.getProjection().getCRS()).getCoordinate();
                        item.setWorldPosition(OPoint3D.fromCoordinate(moved, false));
                        item.setPixel(new OPoint3D(event.getX(), event.getY(), 0, false));
                    }
                } else {
                    String crs = viewportComponent.getViewDefinition().getCRS();
                    MeasureObject object = measureManager.getSpatialObject(crs);
                    if (object != null) {
                        SpatialObject spatialObject = object.getSpatialObject();
                        Point2D.Double system = PlacePointFunction.screenToSystem(viewportComponent, event.getPoint(), false);
                        SpatialObject newObject;
                        Coordinate[] coordinate = spatialObject.listCoordinates();
                        int mode = measureManager.getMode();
                        // Mode 23 moves every coordinate to the cursor while keeping each z; the
                        // object is changed in place and stored again.
                        if (mode == 23) {    // all coordinates are moved to the new position
                            for (int c = 0; c < coordinate.length; c++) {
                                Coordinate which = coordinate[c];
                                OPoint3D pixel = new OPoint3D(system.x, system.y, which.getZ(), true);
                                pixel.copyToCoordinate(which);
                            }
                            newObject = spatialObject;
                        } else {
                            // Mode 34 builds a new horizontal circle at the height of coordinate
                            // 0, using the handle codes from findHandleIndex.
                            if (mode == 34) {    // circle-measurement
                                Coord2dDouble newMidPointRef = spatialObject.getCentroid();
                                // Handle 0 (the centre) moves the circle to the cursor and keeps
                                // the radius from the old centroid to coordinate 0.
                                if (replaceIndex == 0) {
                                    double z = coordinate[0].getZ();
                                    OPoint3D oldMidPoint2dRef = new OPoint3D(newMidPointRef.getX(), newMidPointRef.getY(), z, true);
                                    OPoint3D outPoint = OPoint3D.fromCoordinate(coordinate[0], true);
                                    double newRadius = oldMidPoint2dRef.getDistance2D(outPoint);
                                    OPoint3D newMidPoint = new OPoint3D(system.x, system.y, z, true);
                                    newObject = DrawUtil.createCircleAreaHorizontal(newMidPoint, newRadius, z);
                                } else {
                                    // Any other handle keeps the centre, and the new radius is the
                                    // 2D distance from the old centroid to the cursor. Example:
                                    // centre (0,0) and cursor (3,4) give radius 5.
                                    double z = coordinate[0].getZ();
                                    OPoint3D oldMidPoint2dRef = new OPoint3D(newMidPointRef.getX(), newMidPointRef.getY(), z, true);
                                    OPoint3D newVertexRef = new OPoint3D(system.x, system.y, z, true);
                                    double newRadius = oldMidPoint2dRef.getDistance2D(newVertexRef);
                                    newObject = DrawUtil.createCircleAreaHorizontal(oldMidPoint2dRef, newRadius, z);
                                }
                            } else {
                                // other measurements
                                Coordinate handleCoordinate = coordinate[replaceIndex];
                                // In all other modes only the dragged coordinate moves to the
                                // cursor, keeping its z.
                                OPoint3D pixel = new OPoint3D(system.x, system.y, handleCoordinate.getZ(), true);
                                pixel.copyToCoordinate(handleCoordinate);
                                newObject = spatialObject;
                            }
                        }
                        // The changed or new object is stored for the view CRS, so that the other
                        // viewers can read it.
                        measureManager.setNewSpatialObject(crs, newObject);

                    }
                }
            }

            // A replace event fires on every drag step, and the object event fires once, in
            // mouseReleased.
            measureManager.fireReplaceMeasure();

            // refresh the measurement
            measureManager.refreshDisplay();

            // need to be repainted
            boolean stopMeasure3D = false;
            measureManager.repaintAllViewers(false, stopMeasure3D);
        } else {
            // Without an active handle the drag pans the viewport.
            mouseDragMove.mouseDragged(event);
        }
    }

    /**
     * Stop the action-event
     */
    @Override
    public final void actionPerformed(ActionEvent event) {
        // The menu item is the only action source handled here.
        if (event.getSource() == stopMenuItem) {        // stop-menu?
            // map3DViewer is set only when addToPopup added the item, so a null value means the
            // command did not come from this popup.
            if (map3DViewer == null) {
                return;                                    // no map-viewer available
            }
            // Cleared so that a later popup does not reuse this press position.
            lastMouseEvent = null;
            Message.print("MeasureFunction2D", "Stop measurement after stop-menu-item");
            // popupMeasurement is null in always-stop mode or when no point could be built at the
            // press.
            measureManager.stopMeasure(popupMeasurement);    // the last measurement
        }
    }


}
