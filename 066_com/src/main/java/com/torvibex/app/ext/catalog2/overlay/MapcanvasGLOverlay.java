/*
 * Draws catalog entries as outlines on the 3D map viewer and lets the user select them by
 * clicking. The constructor registers the instance as a viewport overlay and builds a
 * point-placing function; createList then fills the object list that renderViewportOverlay and
 * pointPlaced both read, so it must run before either. On each render the drawable objects are
 * redrawn, unselected ones first and selected ones on top, and each gets a fresh pixel-space
 * outline path. A placed point is projected to pixels, tested against each object's area, and
 * turned into a new or Ctrl-toggled selection that is handed back to the catalog tab.
 */
package com.torvibex.app.ext.catalog2.overlay;

import com.torvibex.app.ext.catalog2.control.CatalogTab;
import com.torvibex.app.ext.catalog2.control.ControlCenter;
import com.torvibex.app.ext.catalog2.mapping.model.MappingRunData;
import com.torvibex.app.ext.catalog2.mapping.model.MappingRunGroupData;
import com.torvibex.app.ext.catalog2.mapping.model.ObjectTrajectoryList;
import com.torvibex.app.ext.catalog2.mapping.server.ContentMappingRunObject;
import com.torvibex.app.ext.catalog2.resources.model.ResourceData;
import com.torvibex.orbit.core.coordinate.Coordinate;
import com.torvibex.orbit.core.coordinate.CoordinateModel;
import com.torvibex.orbit.core.geom.OPoint3D;
import com.torvibex.orbit.core.object.spatial.CRSSpatialBounds;
import com.torvibex.orbit.core.object.spatial.CRSSpatialObject;
import com.torvibex.orbit.core.object.spatial.SpatialArea;
import com.torvibex.orbit.core.object.spatial.SpatialBounds;
import com.torvibex.orbit.core.object.spatial.SpatialLine;
import com.torvibex.orbit.core.object.spatial.SpatialPoint;
import com.torvibex.orbit.core.render.ViewDefinition;
import com.torvibex.orbit.core.spath.SPart;
import com.torvibex.orbit.core.spath.SPath;
import com.torvibex.orbit.core.spath.segment.LineSegment;
import com.torvibex.orbit.core.spath.segment.LineSegmentIterator;
import com.torvibex.orbit.system.client.I_ViewportOverlay;
import com.torvibex.orbitx.uif.viewer.Viewer;
import com.torvibex.orbitx.uif.viewer.ViewerComponent;
import com.torvibex.orbitx.uif.viewer.functions.PanFunction3D;
import com.torvibex.orbitx.uif.viewer.functions.PlacePointFunction3D;
import com.torvibex.orbitx.uif.viewer.functions.PlacePointFunction3DListener;
import com.torvibex.orbitx.uif.viewport.ViewportFunctionGroup;
import com.torvibex.orbitx.uif.viewport.ViewportFunctionManager;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.setting.Settings;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Composite;
import java.awt.Cursor;
import java.awt.Graphics2D;
import java.awt.Stroke;
import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.TreeMap;

/**
 * Map canvas GL overlay
 */
public final class MapcanvasGLOverlay implements I_ViewportOverlay, PlacePointFunction3DListener {

    /**
     * Supplies the GL viewer, the function manager, colors, the table type and the display flags
     * read during rendering and selection.
     */
    private ControlCenter controlCenter = null;
    /**
     * Holds the catalog type and the current selection, which renderViewportOverlay reads and
     * pointPlaced writes.
     */
    private CatalogTab catalogTab = null;
    /**
     * Null until createList runs; renderViewportOverlay and pointPlaced call size() on it, so
     * calling either earlier throws a NullPointerException.
     */
    private ArrayList<MapOverlayObject> overlayObjects = null;
    /**
     * Created once in the constructor; stopSelecting and isThisFunctionActivated look this exact
     * instance up in the function manager.
     */
    private PlacePointFunction3D placePointFunction = null;

    /**
     * Constructor
     */
    public MapcanvasGLOverlay(ControlCenter controlCenter, CatalogTab catalogTab) {
        this.controlCenter = controlCenter;
        this.catalogTab = catalogTab;
        /* Set the overlay */
        ViewerComponent viewerComponent = this.controlCenter.getViewerComponentGL();
        // Adds this instance to the viewer component's overlays so it can receive
        // renderViewportOverlay calls; nothing in this class removes it again.
        viewerComponent.addOverlay(this);
        /* Set the place point function */
        Viewer viewer = viewerComponent.getViewer();
        ViewportFunctionGroup vfg = viewer.getDefaultFunction().getGroup();
        // The function joins the same group as the viewer's default function and reports placed
        // points back to this instance through pointPlaced and finishedPointPlacement.
        placePointFunction = new PlacePointFunction3D(viewer, vfg, this);
        // Only the catalog type "catalog_resources" gets the reference-resources name; any other
        // type falls through to the mapping-resources name.
        if (this.catalogTab.getCatalogType().equals("catalog_resources")) {
            placePointFunction.setDisplayName(Settings.getLanguage("catalog.select.reference_resources.display_name", "Select Reference Resources"));
        } else {
            placePointFunction.setDisplayName(Settings.getLanguage("catalog.select.mapping_resources.display_name", "Select Mapping Resources"));
        }
        // Sets the plain arrow cursor to be shown while this function is active.
        placePointFunction.setActiveCursor(new Cursor(Cursor.DEFAULT_CURSOR));
    }

    /**
     * Start the selecting of the overlay objects
     */
    public void startSelecting() {
        // Activation is delegated to the function; the resulting clicks arrive through
        // pointPlaced.
        placePointFunction.doStart();
    }

    /**
     * Stop the selecting of the overlay objects
     */
    public void stopSelecting() {
        ViewportFunctionManager manager = controlCenter.getViewportFunctionManager();
        // Control is handed to the pan function only when this function is the active one, so
        // calling this while another tool is active leaves that tool alone.
        if (manager.isActiveFunction(placePointFunction)) {
            manager.setActiveFunction((PanFunction3D) manager.findFunction(PanFunction3D.class));
        }
    }

    /**
     * Returns whether the place point function is activated or not
     *
     * @return True or false
     */
    public boolean isThisFunctionActivated() {
        ViewportFunctionManager manager = controlCenter.getViewportFunctionManager();
        return manager.isActiveFunction(placePointFunction);
    }

    /**
     * Creates the ArrayList of the map overlay objects
     */
    public void createList() {
        // Replaces the whole list, so objects from an earlier call are no longer drawn in the
        // first render pass nor hit-tested in pointPlaced.
        overlayObjects = MapcanvasOverlayUtil.createList(catalogTab);
    }

    /**
     * Returns the ArrayList of map overlay objects
     */
    public ArrayList<MapOverlayObject> getOverlayObjects() {
        // Returns the live field, not a copy, so changes made by the caller affect what is drawn
        // and hit-tested.
        return overlayObjects;
    }

    /**
     * Returns the overlay objects by reading in the ArrayList of the MappingRunData
     */
    public ArrayList<MapOverlayObject> getOverlayObjectsWithMappingRunData(ArrayList<MappingRunData> mappingRunDataList) {
        // Each of the three filters passes the current list to the utility, so each sees whatever
        // createList last built, or null before it.
        return MapcanvasOverlayUtil.getOverlayObjectsWithMappingRunData(overlayObjects, mappingRunDataList);
    }

    /**
     * Returns the overlay objects by reading in the ArrayList of the MappingRunGroupData
     */
    public ArrayList<MapOverlayObject> getOverlayObjectsWithMappingRunGroupData(ArrayList<MappingRunGroupData> mappingRunGroupDataList) {
        return MapcanvasOverlayUtil.getOverlayObjectsWithMappingRunGroupData(overlayObjects, mappingRunGroupDataList);
    }

    /**
     * Returns the overlay objects by reading in the ArrayList of the ResourceData
     */
    public ArrayList<MapOverlayObject> getOverlayObjectsWithResourceData(ArrayList<ResourceData> resourceDataList) {
        return MapcanvasOverlayUtil.getOverlayObjectsWithResourceData(overlayObjects, resourceDataList);
    }

    /**
     * Draws an overlay object by reading some parameters
     */
    private static void drawOverlayObject(Graphics2D g2, ViewDefinition viewDefinition,
                                          ControlCenter controlCenter, CatalogTab catalogTab, MapOverlayObject overlayObject, boolean isSelectedOverlayObject){
        
        // Sets the color of drawing
        g2.setColor(ControlCenter.getColor(controlCenter, catalogTab, overlayObject, isSelectedOverlayObject));
        
        // Creates a coordinate ArrayList
        ArrayList<Coordinate> selectCoordinateArrayList = new ArrayList<Coordinate>();
        
        // Creates a new SPath
        SPath pixelOverlay = new SPath(CoordinateModel.CM_3D);
        
        // Tries to get the arrayList that contains each ContentMappingRunObject
        ArrayList<ContentMappingRunObject> contentMappingRunObjectList = overlayObject.getListContentRunObject();
        
        // If the arraylIst is not null
        if (contentMappingRunObjectList != null) {
            
            // Browses through all the runObjects
            for (int i = 0; i < contentMappingRunObjectList.size(); i++) {
                // A run object with a trajectory list has each trajectory drawn as a wide line;
                // one without it falls to the else branch that outlines its envelopes instead.
                // Both ways feed the same selectCoordinateArrayList and pixelOverlay, so one
                // overlay object ends with one label and one pixel path spanning all of its runs.
                ContentMappingRunObject contentMappingRunObject = contentMappingRunObjectList.get(i);
                ObjectTrajectoryList objectTrajectoryList = contentMappingRunObject.getObjectTrajectoryList();
                
                // If the trajectoryArrayList is not null
                if (objectTrajectoryList != null) {
                    // The loop assumes the array is non-null and that each object, once moved into
                    // the view's CRS, wraps a SpatialLine; any other geometry fails the cast with
                    // a ClassCastException.
                    CRSSpatialObject[] crsSpatialObjectArray = objectTrajectoryList.getCrsSpatialObjects();
                    
                    // Draws the trajectory as a line
                    for (int j = 0; j < crsSpatialObjectArray.length; j++) {
                        CRSSpatialObject crsSpatialObject = crsSpatialObjectArray[j];
                        // Composite and stroke are set per trajectory and left changed on return;
                        // renderViewportOverlay saves and restores them around all draws.
                        g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.5f));
                        g2.setStroke(new BasicStroke(6f));
                        CRSSpatialObject csoObj = crsSpatialObject.transformTo(viewDefinition.getCRS());
                        Object spObj = csoObj.getObject();
                        SPath sPath = ((SpatialLine) spObj).getPath();
                        
                        SPath lineOverlay = new SPath(CoordinateModel.CM_3D);
                        SPart sPart = null;
                        boolean visible = false;
                        // Each segment becomes a 3D part through createLine3D, which also receives
                        // the coordinate list later used for the name label; a null part means the
                        // segment adds neither drawing nor pixel path.
                        LineSegmentIterator iterator = LineSegmentIterator.fromPath(sPath, 0);
                        while (iterator.hasNext()) {
                            LineSegment seg = iterator.next();
                            sPart = MapcanvasOverlayUtil.createLine3D(seg, viewDefinition, selectCoordinateArrayList);
                            if (sPart != null) {
                                // One visible segment is enough to draw the whole line, including
                                // its parts outside the view.
                                if (MapcanvasOverlayUtil.isSegmentVisible(seg, viewDefinition)) {
                                    visible = true;
                                }
                                lineOverlay.addPart(sPart);
                                // pixelOverlay chains the start of every part: the first start
                                // opens it with moveTo, each later one extends it with lineTo.
                                // Example: parts A, B, C give moveTo A.start, lineTo B.start,
                                // lineTo C.start.
                                if (pixelOverlay.isEmpty()) {
                                    pixelOverlay.moveTo(sPart.getStartCoordinate());
                                } else {
                                    pixelOverlay.lineTo(sPart.getStartCoordinate());
                                }
                            }
                        }
                        
                        // Continuing the example, C.end is appended and the path closed. sPart
                        // holds only the last segment's result, so if that segment gave null the
                        // end point is left out even though earlier parts were added.
                        if (!pixelOverlay.isEmpty()) {
                            if (sPart != null) {
                                pixelOverlay.lineTo(sPart.getEndCoordinate());
                            }
                            pixelOverlay.close();
                        }
                        
                        // The pixel path above is built before this check, so a trajectory that is
                        // out of view or not allowed to be shown still adds to the stored outline.
                        if (visible) {
                            if (MapcanvasOverlayUtil.canOverlaySimplifiedTrajectory(controlCenter, overlayObject)) {
                                g2.draw(lineOverlay);
                            }
                        }
                        
                    }
                    
                } else {
                    // Without trajectories the run object is outlined by its envelopes with a
                    // thinner 3-pixel stroke.
                    g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.5f));
                    g2.setStroke(new BasicStroke(3f));
                    
                    // Adds the coordinate labels of the spatial bounds
                    CRSSpatialBounds crsSpatialBounds = contentMappingRunObject.getBoundsEnvelope();
                    if (crsSpatialBounds != null) {
                        CRSSpatialBounds csSpatialBounds = crsSpatialBounds.transformTo(viewDefinition.getCRS());
                        SpatialBounds spatialBounds = csSpatialBounds.getBounds();
                        // Invalid bounds skip this whole run object, including its area envelope,
                        // and move on to the next one; the method itself carries on.
                        if (!MapcanvasOverlayUtil.validSpatialBounds3D(viewDefinition, spatialBounds)) {
                            continue;
                        }
                        MapcanvasOverlayUtil.addCoordinateLabels3D(viewDefinition, selectCoordinateArrayList, spatialBounds);
                    }
                    
                    // Draws the area envelope as a line
                    CRSSpatialObject crsSpatialObject = null;
                    // Here the permission check comes before any path is built, so a run object
                    // that may not show its simplified trajectory adds nothing to the pixel path,
                    // unlike the trajectory branch. The envelope must wrap a SpatialArea or the
                    // cast below fails.
                    if (MapcanvasOverlayUtil.canOverlaySimplifiedTrajectory(controlCenter, overlayObject)) {
                        crsSpatialObject = contentMappingRunObject.getAreaEnvelope();
                        if (crsSpatialObject != null) {
                            CRSSpatialObject csoObj = crsSpatialObject.transformTo(viewDefinition.getCRS());
                            Object spObj = csoObj.getObject();
                            SPath sPath = ((SpatialArea) spObj).getPath();
                            
                            SPath lineOverlay = new SPath(CoordinateModel.CM_3D);
                            SPart sPart = null;
                            boolean visible = false;
                            LineSegmentIterator iterator = LineSegmentIterator.fromPath(sPath, 0);
                            while (iterator.hasNext()) {
                                LineSegment seg = iterator.next();
                                sPart = MapcanvasOverlayUtil.createLine3D(seg, viewDefinition, selectCoordinateArrayList);
                                if (sPart != null) {
                                    if (MapcanvasOverlayUtil.isSegmentVisible(seg, viewDefinition)) {
                                        visible = true;
                                    }
                                    lineOverlay.addPart(sPart);
                                    // Because pixelOverlay is shared, a later shape's first start
                                    // is joined by lineTo to the previous shape's closed path
                                    // rather than opening a new subpath.
                                    if (pixelOverlay.isEmpty()) {
                                        pixelOverlay.moveTo(sPart.getStartCoordinate());
                                    } else {
                                        pixelOverlay.lineTo(sPart.getStartCoordinate());
                                    }
                                }
                            }
                            
                            if (!pixelOverlay.isEmpty()) {
                                if (sPart != null) {
                                    pixelOverlay.lineTo(sPart.getEndCoordinate());
                                }
                                pixelOverlay.close();
                            }
                            
                            if (visible) {
                                g2.draw(lineOverlay);
                            }
                        }
                    }
                    
                }
            }
            
        } else {
            // Objects with no run list are outlined from their own bounds envelope, area envelope
            // and bounds, in that order.
            g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.5f));
            g2.setStroke(new BasicStroke(3f));
            CRSSpatialBounds crsSpatialBounds = overlayObject.getBoundsEnvelope();
            if (crsSpatialBounds != null) {
                CRSSpatialBounds csSpatialBounds = crsSpatialBounds.transformTo(viewDefinition.getCRS());
                SpatialBounds spatialBounds = csSpatialBounds.getBounds();
                // Unlike the continue above, this return ends the whole draw: no outline, no label
                // and no setPixelOverlay, so the object keeps the cleared pixel path left by
                // renderViewportOverlay.
                if (!MapcanvasOverlayUtil.validSpatialBounds3D(viewDefinition, spatialBounds)) {
                    return;
                }
                MapcanvasOverlayUtil.addCoordinateLabels3D(viewDefinition, selectCoordinateArrayList, spatialBounds);
            }
            CRSSpatialObject crsSpatialObject = overlayObject.getAreaEnvelope();
            if (crsSpatialObject != null) {
                CRSSpatialObject csoObj = crsSpatialObject.transformTo(viewDefinition.getCRS());
                Object spObj = csoObj.getObject();
                SPath sPath = ((SpatialArea) spObj).getPath();
                
                SPath lineOverlay = new SPath(CoordinateModel.CM_3D);
                SPart sPart = null;
                boolean visible = false;
                LineSegmentIterator iterator = LineSegmentIterator.fromPath(sPath, 0);
                while (iterator.hasNext()) {
                    LineSegment seg = iterator.next();
                    sPart = MapcanvasOverlayUtil.createLine3D(seg, viewDefinition, selectCoordinateArrayList);
                    if (sPart != null) {
                        if (MapcanvasOverlayUtil.isSegmentVisible(seg, viewDefinition)) {
                            visible = true;
                        }
                        lineOverlay.addPart(sPart);
                        if (pixelOverlay.isEmpty()) {
                            pixelOverlay.moveTo(sPart.getStartCoordinate());
                        } else {
                            pixelOverlay.lineTo(sPart.getStartCoordinate());
                        }
                    }
                }
                
                if( !pixelOverlay.isEmpty() ){
                    if (sPart != null) {
                        pixelOverlay.lineTo(sPart.getEndCoordinate());
                    }
                    pixelOverlay.close();
                }
                
                // An area envelope fully out of view also returns early, which skips the bounds
                // outline, the label and setPixelOverlay even if those would be visible.
                if( !visible ){
                    return;
                }
                
                g2.draw(lineOverlay);
            }
            // The bounds shape adds its parts to the same pixel path, after the area envelope's
            // closed path.
            crsSpatialObject = overlayObject.getBounds();
            if (crsSpatialObject != null) {
                CRSSpatialObject csoObj = crsSpatialObject.transformTo(viewDefinition.getCRS());
                Object spObj = csoObj.getObject();
                SPath sPath = ((SpatialArea) spObj).getPath();
                
                SPath lineOverlay = new SPath(CoordinateModel.CM_3D);
                SPart sPart = null;
                boolean visible = false;
                LineSegmentIterator iterator = LineSegmentIterator.fromPath(sPath, 0);
                while (iterator.hasNext()) {
                    LineSegment seg = iterator.next();
                    sPart = MapcanvasOverlayUtil.createLine3D(seg, viewDefinition, selectCoordinateArrayList);
                    if (sPart != null) {
                        if (MapcanvasOverlayUtil.isSegmentVisible(seg, viewDefinition)) {
                            visible = true;
                        }
                        lineOverlay.addPart(sPart);
                        if (pixelOverlay.isEmpty()) {
                            pixelOverlay.moveTo(sPart.getStartCoordinate());
                        } else {
                            pixelOverlay.lineTo(sPart.getStartCoordinate());
                        }
                    }
                }
                
                if( !pixelOverlay.isEmpty() ){
                    if (sPart != null) {
                        pixelOverlay.lineTo(sPart.getEndCoordinate());
                    }
                    pixelOverlay.close();
                }
                
                // A bounds shape fully out of view likewise returns before the label and
                // setPixelOverlay.
                if( !visible ){
                    return;
                }
                
                g2.draw(lineOverlay);
            }
        }
        
        // A label is drawn only when some coordinates were collected and name labels are switched
        // on; all collected coordinates go into one multi-coordinate SpatialPoint handed to
        // drawNameLabel3D.
        if (selectCoordinateArrayList.size() > 0 && controlCenter.showNameLabels()) {
            // Writes the name next to the drawing
            Coordinate[] selCoords = new Coordinate[selectCoordinateArrayList.size()];
            for (int j = 0; j < selectCoordinateArrayList.size(); j++) {
                selCoords[j] = selectCoordinateArrayList.get(j);
            }
            
            SpatialPoint labelPoint = new SpatialPoint(CoordinateModel.CM_3D, selCoords);
            MapcanvasOverlayUtil.drawNameLabel3D(g2, viewDefinition, overlayObject, labelPoint);
        }
        
        // Sets the pixelOverlay to the overlayObject
        overlayObject.setPixelOverlay(pixelOverlay);
    }

    /* ********************************************************** */
    /* **************** I_ViewportOverlay Interface ************* */
    /* ********************************************************** */

    @Override
    public void renderViewportOverlay(Graphics2D g2, ViewDefinition viewDefinition,
                                      TreeMap<String, Object> parameters) {
        
        // If the viewport does not have system area or the crs is NULL
        if (!viewDefinition.hasSystemArea() || viewDefinition.getCRS() == null) {
            // Nothing is drawn without a system area or CRS, because every shape is transformed
            // into the view's CRS before drawing.
            return;
        }
        
        // An empty list returns here, before the selected objects' pass as well.
        if (overlayObjects.size() == 0) {
            return;
        }
        
        /* If the catalog tab is not selected */
        if (!controlCenter.isSelectedCatalogTab(catalogTab)) {
            // The overlay of a catalog tab that is not selected draws nothing.
            return;
        }
        
        // Gets the table type; If it is NULL, return;
        String tableType = controlCenter.getTableType();
        // checkTableType below needs the table type; without one nothing is drawn.
        if (tableType == null) {
            return;
        }
        
        // Stores the composite in a new variable
        Composite composite = g2.getComposite();
        // Stores the stroke in a new variable
        Stroke stroke = g2.getStroke();
        
        // Draws all the objects that can be drawn
        boolean selectionOnly = controlCenter.showSelectionOnly();
        // First pass, over unselected objects. Every object's pixel path is cleared, but in
        // selection-only mode none are redrawn, so their paths stay empty until a later render.
        for (int i = 0; i < overlayObjects.size(); i++) {
            MapOverlayObject overlayObject = overlayObjects.get(i);
            // Clears the overlay
            overlayObject.clearPixelOverlay();
            // Selected objects are skipped here and drawn in the second pass, so they are painted
            // over the unselected ones.
            if (!selectionOnly && ControlCenter.checkTableType(tableType, overlayObject)) {
                // Checks if the object is selected or not
                boolean isSelectedOverlayObject = catalogTab.isSelectedOverlayObject(overlayObject);
                // Draws the object
                if (!isSelectedOverlayObject) {
                    drawOverlayObject(g2, viewDefinition, controlCenter, catalogTab, overlayObject, false);
                }
            }
        }
        
        // Draws the selected objects
        ArrayList<MapOverlayObject> selectedOverlayObjects = catalogTab.getSelectedOverlayObjects();
        // The second pass draws selected objects even in selection-only mode, passing true so the
        // selected color is chosen.
        if (selectedOverlayObjects != null) {
            for (int j = 0; j < selectedOverlayObjects.size(); j++) {
                MapOverlayObject selectedOverlayObject = selectedOverlayObjects.get(j);
                // Clears the overlay
                selectedOverlayObject.clearPixelOverlay();
                // Each selected object is cleared again before drawing; one failing the table-type
                // check is left with an empty pixel path.
                if (ControlCenter.checkTableType(tableType, selectedOverlayObject)) {
                    drawOverlayObject(g2, viewDefinition, controlCenter, catalogTab, selectedOverlayObject, true);
                }
            }
        }
        
        // Sets back the composite
        g2.setComposite(composite);
        // Sets back the stroke
        g2.setStroke(stroke);
        
    }

    /* ********************************************************** */
    /* ******* PlacePointFunction3DListener Interface *********** */
    /* ********************************************************** */

    @Override
    public void finishedPointPlacement(PlacePointFunction3D placePointFunction) {
        // Silently ignore
    }

    /**
     * Selects a point
     */
    @Override
    public void pointPlaced(PlacePointFunction3D placePointFunction, OPoint3D point) {
        
        // Gets the view definition
        ViewerComponent viewerComponentGL = controlCenter.getViewerComponentGL();
        // The projection of the current view turns the placed map point into pixel coordinates,
        // the space that insideArea is tested in below.
        ViewDefinition viewDefinition = viewerComponentGL.getViewDefinition();
        // Transforms the OPoint3D into a pixel OPoint3D
        OPoint3D pixelOPoint3D = MapcanvasOverlayUtil.getPixelCoordinate(viewDefinition.getProjection(), point);
        // Creates a new Point2D.Double
        Point2D.Double pixelPoint = new Point2D.Double(pixelOPoint3D.getX(), pixelOPoint3D.getY());
        
        // ArrayList to add the selected overlay objects
        ArrayList<MapOverlayObject> tempOverlayObjects = new ArrayList<MapOverlayObject>();
        
        // Checks if an overlay object is clicked
        for (int i = 0; i < overlayObjects.size(); i++) {
            // Every object whose area contains the point is collected, so a click on overlapping
            // outlines selects all of them, not just one.
            MapOverlayObject overlayObject = overlayObjects.get(i);
            if (overlayObject.insideArea(pixelPoint)) {   // If clicked
                Message.print(getClass().getSimpleName(), "Overlay object is clicked");
                // Adds the object in the selected overlayObjects
                tempOverlayObjects.add(overlayObject);
            }
        }
        
        // Checks if Ctrl is pressed or not
        boolean ctrlStatus = controlCenter.getCtrlStatus();
        Message.print(getClass().getSimpleName(), "Overlay objects : " + tempOverlayObjects.size() + " (ctrl : " + ctrlStatus + ")");
        
        // If Ctrl is NOT selected, the overlay objects are set as NEW selected objects
        if (!ctrlStatus) {
            // A plain click replaces the selection with the hits, and a click on empty space
            // clears both the selection and the selected table rows. Either branch ends with the
            // control panels refreshed and the function's placed points cleared.
            if (tempOverlayObjects.size() > 0) {
                catalogTab.setSelectedOverlayObjects(tempOverlayObjects);
                catalogTab.selectRowsInTable(tempOverlayObjects, true);
            } else {
                catalogTab.setSelectedOverlayObjects(null);
                catalogTab.selectRowsInTable(null, false);
            }
        } else {
            // If Ctrl is selected, clicked objects are toggled in the previous selection
            ArrayList<MapOverlayObject> selectedObjects = catalogTab.getSelectedOverlayObjects();
            // A Ctrl-click starts from a copy of the previous selection and toggles each hit in
            // that copy.
            ArrayList<MapOverlayObject> updatedSelection = new ArrayList<MapOverlayObject>();

            if (selectedObjects != null) {
                for (int i = 0; i < selectedObjects.size(); i++) {
                    updatedSelection.add(selectedObjects.get(i));
                }
            }
            
            // Handles the added objects
            for (int i = 0; i < tempOverlayObjects.size(); i++) {
                MapOverlayObject newSelectedObject = tempOverlayObjects.get(i);
                if (selectedObjects != null && !(selectedObjects.size() == 0)) { // There are already some selected objects
                    boolean matchExists = false;
                    for (int j = 0; j < selectedObjects.size(); j++) {
                        MapOverlayObject prevObj = selectedObjects.get(j);
                        // Hits are matched against the previous selection by getNumber, not by
                        // identity. Example: previous numbers 3 and 5, hits 5 and 7: 5 is removed
                        // and 7 added, giving 3 and 7.
                        if (newSelectedObject.getNumber() == prevObj.getNumber()) {
                            updatedSelection.remove(prevObj);
                            matchExists = true;
                            break;
                        }
                    }
                    if (!matchExists) {
                        updatedSelection.add(newSelectedObject);
                    }
                } else { // There are NOT any selected objects previously
                    updatedSelection.add(newSelectedObject);
                }
            }
            // An emptied selection is stored as null, the same as a plain click on empty space.
            if (updatedSelection.size() > 0) {
                catalogTab.setSelectedOverlayObjects(updatedSelection);
                catalogTab.selectRowsInTable(updatedSelection, true);
            } else {
                catalogTab.setSelectedOverlayObjects(null);
                catalogTab.selectRowsInTable(null, false);
            }
        }
        
        // Sets the control panels
        controlCenter.setControlPanels();
        
        // Clears points
        placePointFunction.clearPoints();
    }
}
