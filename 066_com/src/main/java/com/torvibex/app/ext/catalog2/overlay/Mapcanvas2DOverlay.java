/*
 * Draws the catalog tab's overlay objects onto the 2D map canvas and turns clicks on that canvas
 * into table selections. The constructor registers this overlay with the 2D viewport and sets up a
 * point-placing function that draws nothing itself and only feeds clicks to pointPlaced;
 * startSelecting and stopSelecting switch that function on and off. createList must fill
 * overlayObjects before the first render or click, because renderViewportOverlay and pointPlaced
 * both read its size. On each render every object's stored pixel outline is cleared and rebuilt by
 * drawOverlayObject, unselected objects first and selected ones on top. pointPlaced tests the
 * converted click point against each object and stores the resulting selection in catalogTab,
 * replacing it or toggling members by number when ctrl is down.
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
import com.torvibex.orbitx.uif.viewport.I_ViewportComponent;
import com.torvibex.orbitx.uif.viewport.ViewportFunctionManager;
import com.torvibex.orbitx.uif.viewport.standard.PanFunction;
import com.torvibex.orbitx.uif.viewport.standard.PlacePointFunction;
import com.torvibex.orbitx.uif.viewport.standard.PlacePointFunctionListener;
import com.torvibex.orbitx.uif.viewport.standard.ViewportPropertiesUtil;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.setting.Settings;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Composite;
import java.awt.Cursor;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Stroke;
import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.TreeMap;

/**
 * This class is used to create an I_ViewportOverlay for the 2D Mapcanvas
 *
 */
public final class Mapcanvas2DOverlay implements I_ViewportOverlay,
        PlacePointFunctionListener {

    /**
     * Catalog control center reference
     */
    private ControlCenter controlCenter;

    /**
     * Catalog tab reference
     */
    private CatalogTab catalogTab;

    /**
     * List of overlay objects
     */
    private ArrayList<MapOverlayObject> overlayObjects;

    /**
     * Function used to place points
     */
    private PlacePointFunction placePointFunction;

    /**
     * Constructor
     *
     * @param controlCenter
     * @param catalogTab
     */
    public Mapcanvas2DOverlay(ControlCenter controlCenter, CatalogTab catalogTab) {

        // Both references are kept for rendering and click handling; controlCenter is used at once
        // below to reach the 2D viewport and the standard function group.
        this.controlCenter = controlCenter;
        this.catalogTab = catalogTab;

        //Add overlay to 2D mapcanvas
        I_ViewportComponent viewportComponent2D = this.controlCenter.getViewportComponent2D();
        // From here on the viewport can call renderViewportOverlay, so createList has to be called
        // before the first frame, while overlayObjects is still unset.
        viewportComponent2D.addOverlay(this);

        //Initialize point placer
        placePointFunction = new PlacePointFunction(controlCenter.getStandardFunctionGroup(), viewportComponent2D, this);
        // The point function is used only as a click source for pointPlaced, so its own point,
        // move-line, drag-line and rectangle drawing is switched off and only this overlay's
        // shapes appear on the canvas.
        placePointFunction.setDrawPoints(false);
        placePointFunction.setDrawMoveLines(false);
        placePointFunction.setDrawDragLines(false);
        placePointFunction.setDrawMoveRectangle(false);
        // Only the exact type "catalog_resources" gets the reference-resources label; every other
        // catalog type gets the mapping label. equals is called on the returned type, so the tab
        // must report a non-null type.
        if (this.catalogTab.getCatalogType().equals("catalog_resources")) {
            placePointFunction.setDisplayName(Settings.getLanguage(
                    "catalog.select.reference_resources.display_name",
                    "Select Reference Resources"));
        } else //for mapping tab
        {
            placePointFunction.setDisplayName(Settings.getLanguage(
                    "catalog.select.mapping_resources.display_name",
                    "Select Mapping Resources"));
        }
        // While the function is active the canvas keeps the ordinary arrow cursor instead of a
        // placing cursor.
        Cursor cursor = new Cursor(Cursor.DEFAULT_CURSOR);
        placePointFunction.setActiveCursor(cursor);
    }

    /**
     * Start the placing function
     */
    public void startSelecting() {
        // Hands the placing function to the viewport so that clicks on the 2D canvas are reported
        // to pointPlaced.
        placePointFunction.start();
    }

    /**
     * Stop the placing function and switch automatically to pan function if
     * this function was selected
     */
    public void stopSelecting() {
        // The switch to panning happens only when the placing function is the active one; if some
        // other viewport function is active it is left untouched. The pan function is found by
        // class and cast to PanFunction.
        ViewportFunctionManager vfm = controlCenter.getViewportFunctionManager();
        if (vfm.isActiveFunction(placePointFunction)) {
            PanFunction panFunction = (PanFunction) vfm.findFunction(
                    PanFunction.class);
            vfm.setActiveFunction(panFunction);
        }
    }

    /**
     * Check if this function is activated
     */
    public boolean isThisFunctionActivated() {
        // Asks the same function manager that stopSelecting uses, so the answer matches what
        // stopSelecting would act on.
        ViewportFunctionManager vfm = controlCenter.getViewportFunctionManager();
        return (vfm.isActiveFunction(placePointFunction));
    }

    /**
     * Create the list of overlay objects for the catalog tab
     */
    public void createList() {
        // Rebuilds the whole list from the catalog tab and replaces the previous one; the three
        // filter methods below, the renderer and pointPlaced all read the new list.
        ArrayList<MapOverlayObject> overlayObjects = 
            MapcanvasOverlayUtil.createList(catalogTab);
        this.overlayObjects = overlayObjects;
    }
    
    /**
     * getter for overlay objects
     * @return ArrayList<MapOverlayObject>
     */
    public ArrayList<MapOverlayObject> getOverlayObjects() {
        // Returns the field itself, so callers see and share the list that is rendered and
        // hit-tested.
        return overlayObjects;
    }    

    /**
     * Get overlay objects based on mapping run data
     *
     * @param mappingRunDataList
     */
    public ArrayList<MapOverlayObject> getOverlayObjectsWithMappingRunData(
            ArrayList<MappingRunData> mappingRunDataList) {
        // Filtering is delegated to MapcanvasOverlayUtil and runs over the current overlayObjects,
        // so its result depends on the last createList call.
        return MapcanvasOverlayUtil.getOverlayObjectsWithMappingRunData(
                overlayObjects, mappingRunDataList);
    }

    /**
     * Get overlay objects based on mapping run group data
     *
     * @param mappingRunGroupDataList
     */
    public ArrayList<MapOverlayObject> getOverlayObjectsWithMappingRunGroupData(
            ArrayList<MappingRunGroupData> mappingRunGroupDataList) {
        // Same delegation as the mapping-run filter, matching against group data instead.
        return MapcanvasOverlayUtil.getOverlayObjectsWithMappingRunGroupData(
                overlayObjects, mappingRunGroupDataList);
    }

    /**
     * Get overlay objects based on resource data
     *
     * @param resourceDataList
     */
    public ArrayList<MapOverlayObject> getOverlayObjectsWithResourceData(
            ArrayList<ResourceData> resourceDataList) {
        // Same delegation, matching overlay objects against resource rows.
        return MapcanvasOverlayUtil.getOverlayObjectsWithResourceData(overlayObjects, resourceDataList);
    }

    /**
     * Draw an overlay object
     *
     * @param g
     * @param vd
     * @param controlCenter
     * @param catalogTab
     * @param overlayObject
     * @param selectedOverlayObject
     */
    private static void drawOverlayObject(Graphics2D g,
            ViewDefinition vd,
            ControlCenter controlCenter,
            CatalogTab catalogTab,
            MapOverlayObject overlayObject,
            boolean selectedOverlayObject) {
        // One colour, chosen by ControlCenter from tab, object and selection state, is set for the
        // whole object; composite and stroke are set separately in each branch below.
        g.setColor(ControlCenter.getColor(controlCenter, catalogTab,
                overlayObject, selectedOverlayObject));

        // coordList gathers label coordinates from createLine2D and addCoordinateLabels2D across
        // all branches; after drawing, a non-empty list places the name label.
        ArrayList<Coordinate> coordList = new ArrayList<Coordinate>();
        //Save overlay object segments
        SPath objectSegments = new SPath(CoordinateModel.CM_2D);

        // A non-null list of content mapping-run objects means the object is drawn from mapping
        // data; a null list sends it to the row-table branch further down.
        ArrayList<ContentMappingRunObject> mappingRunObjectList =
                overlayObject.getListContentRunObject();

        // Each run object is drawn either as trajectories, when it has a trajectory list, or as
        // bounds labels plus an area envelope when it has none.
        if (mappingRunObjectList != null) {
            //Draw details from mapping map
            for (int j = 0; j < mappingRunObjectList.size(); j++) {

                //Content mapping run object
                ContentMappingRunObject contentMappingRunObject =
                        mappingRunObjectList.get(j);
                //Draw simplified trajectories
                ObjectTrajectoryList objectTrajectoryList =
                        contentMappingRunObject.getObjectTrajectoryList();

                // The trajectory branch draws lines only; bounds labels are added only in the
                // branch without trajectories.
                if (objectTrajectoryList != null) {

                    // Trajectories
                    CRSSpatialObject[] crsSpatialObj = objectTrajectoryList.
                            getCrsSpatialObjects();

                    // Each trajectory is transformed and cast to SpatialLine, so a spatial object
                    // of any other shape here would throw ClassCastException.
                    for (int i = 0; i < crsSpatialObj.length; i++) {

                        // Get the ith spatial line/trajectory
                        CRSSpatialObject crsSpat = crsSpatialObj[i];

                        //Drawing information
                        g.setComposite(AlphaComposite.getInstance(
                                AlphaComposite.SRC_OVER, 0.5f));
                        // Trajectories get a 6-pixel half-transparent stroke, twice the width used
                        // for areas and bounds.
                        g.setStroke(new BasicStroke(6));

                        //Transform coord
                        Point2D.Double testPoint = new Point2D.Double();
                        // Transforming into the view's CRS first lets createLine2D and
                        // isSegmentVisible work in the same coordinates as the view.
                        CRSSpatialObject transformedCrsSpat =
                                crsSpat.transformTo(vd.getCRS());

                        SpatialLine line = (SpatialLine) transformedCrsSpat.
                                getObject();
                        // path is the source being iterated; tempPath collects the converted 2D
                        // parts that are actually drawn.
                        SPath path = line.getPath();
                        SPath tempPath = new SPath(CoordinateModel.CM_2D);

                        //Check if trajectory should be drawn
                        boolean drawNow = false;

                        //Iterate through each segment of the line
                        LineSegmentIterator lineSegmentIterator =
                                LineSegmentIterator.fromPath(path, 0);
                        // part is kept outside the loop so that after it ends the last segment's
                        // end point can be added to the outline.
                        SPart part = null;
                        // One visible segment is enough to draw the whole trajectory; every
                        // segment is still converted and added to both tempPath and objectSegments
                        // either way.
                        while (lineSegmentIterator.hasNext()) {
                            LineSegment lineSegment = lineSegmentIterator.next();

                            //Create line in 2d
                            part = MapcanvasOverlayUtil.createLine2D(lineSegment,
                                    vd, coordList);

                            // Check if the segment is drawn now
                            boolean visible = MapcanvasOverlayUtil.isSegmentVisible(
                                    lineSegment, vd, testPoint);
                            // drawNow only ever turns true, so it records whether any segment of
                            // this trajectory was visible.
                            if (visible) {
                                drawNow = true;
                            }

                            //Save segment
                            tempPath.addPart(part);

                            //Draw coord
                            if (objectSegments.isEmpty()) {
                                // objectSegments is shared by every trajectory and area of this
                                // object: the first start point opens it with moveTo and all later
                                // start points continue with lineTo. Example: trajectory A with
                                // segments a1, a2 and then B with b1 gives moveTo a1 start, lineTo
                                // a2 start, lineTo a2 end, close, then lineTo b1 start, lineTo b1
                                // end, close.
                                objectSegments.moveTo(part.getStartCoordinate());
                            } else {
                                objectSegments.lineTo(part.getStartCoordinate());
                            }
                        }
                        // The loop adds only start points, so the last segment's end is appended
                        // here; the null check covers a path that yielded no segments.
                        if (!objectSegments.isEmpty()) {
                            if (part != null) {
                                objectSegments.lineTo(part.getEndCoordinate());
                            }
                            objectSegments.close();
                        }

                        //Draw trajectory
                        if (drawNow && MapcanvasOverlayUtil.canOverlaySimplifiedTrajectory(
                                controlCenter, overlayObject)) {
                            // Drawing also needs canOverlaySimplifiedTrajectory, but
                            // objectSegments has been extended regardless, so the stored outline
                            // includes trajectories that were not drawn.
                            g.draw(tempPath);
                        }
                    }
                } else {

                    //Draw boundary area
                    g.setComposite(AlphaComposite.getInstance(
                            AlphaComposite.SRC_OVER, 0.5f));
                    // Areas and bounds use a 3-pixel half-transparent stroke.
                    g.setStroke(new BasicStroke(3));

                    // Bounds here only provide label coordinates; no bounds rectangle is drawn in
                    // this branch.
                    CRSSpatialBounds bounds = contentMappingRunObject.
                            getBoundsEnvelope();

                    if (bounds != null) {
                        CRSSpatialBounds crsBounds =
                                bounds.transformTo(vd.getCRS());
                        SpatialBounds boundsObject = crsBounds.getBounds();

                        // Invalid bounds end the whole method, not just this run object: the
                        // remaining run objects, the name label and setPixelOverlay are all
                        // skipped, so the object keeps the outline cleared by the renderer.
                        if (!MapcanvasOverlayUtil.validSpatialBounds2D(vd, boundsObject)) {
                            return;
                        }

                        // Bounds corner coordinates are added to coordList for the name label.
                        MapcanvasOverlayUtil.addCoordinateLabels2D(vd, coordList,
                                boundsObject);
                    }

                    //Draw simplified spatial areas
                    if (MapcanvasOverlayUtil.canOverlaySimplifiedTrajectory(
                            controlCenter, overlayObject)) {
                        // The area envelope is drawn only when the control center allows
                        // simplified overlays for this object, so without that permission nothing
                        // is added to objectSegments here.
                        CRSSpatialObject areaEnvelope =
                                contentMappingRunObject.getAreaEnvelope();

                        if (areaEnvelope != null) {
                            //Transform coord
                            Point2D.Double testPoint = new Point2D.Double();
                            CRSSpatialObject transformedCrsSpat =
                                    areaEnvelope.transformTo(vd.getCRS());

                            // The transformed envelope is cast to SpatialArea, so envelopes must
                            // be areas.
                            SpatialArea area = (SpatialArea) transformedCrsSpat.
                                    getObject();
                            SPath path = area.getPath();
                            SPath tempPath = new SPath(CoordinateModel.CM_2D);

                            //Check if trajectory should be drawn
                            boolean drawNow = false;

                            //Iterate through each segment of the line
                            LineSegmentIterator lineSegmentIterator =
                                    LineSegmentIterator.fromPath(path, 0);
                            SPart part = null;
                            while (lineSegmentIterator.hasNext()) {
                                LineSegment lineSegment = lineSegmentIterator.
                                        next();

                                //Create line in 2d
                                part = MapcanvasOverlayUtil.createLine2D(lineSegment,
                                        vd, coordList);

                                // Check if the segment is drawn now
                                boolean visible = MapcanvasOverlayUtil.isSegmentVisible(
                                        lineSegment, vd, testPoint);
                                if (visible) {
                                    drawNow = true;
                                }

                                //Save segment
                                tempPath.addPart(part);

                                //Draw coord
                                if (objectSegments.isEmpty()) {
                                    objectSegments.moveTo(
                                            part.getStartCoordinate());
                                } else {
                                    objectSegments.lineTo(
                                            part.getStartCoordinate());
                                }
                            }
                            if (!objectSegments.isEmpty()) {
                                if (part != null) {
                                    objectSegments.lineTo(part.getEndCoordinate());
                                }
                                objectSegments.close();
                            }

                            //Draw trajectory
                            if (drawNow) {
                                g.draw(tempPath);
                            }
                        }
                    }
                }
            }
        } else { //Draw details from row table

            //Draw boundary area
            g.setComposite(AlphaComposite.getInstance(
                    AlphaComposite.SRC_OVER, 0.5f));
            // Row-table objects get the same 3-pixel half-transparent stroke as mapping areas.
            g.setStroke(new BasicStroke(3));

            // Row-table bounds, like mapping bounds, only supply label coordinates and a validity
            // check.
            CRSSpatialBounds bounds = overlayObject.getBoundsEnvelope();

            if (bounds != null) {
                CRSSpatialBounds crsBounds =
                        bounds.transformTo(vd.getCRS());
                SpatialBounds boundsObject = crsBounds.getBounds();

                // Same early exit as the mapping branch: invalid bounds skip the envelope, the
                // bounds, the name label and the stored outline.
                if (!MapcanvasOverlayUtil.validSpatialBounds2D(vd, boundsObject)) {
                    return;
                }

                MapcanvasOverlayUtil.addCoordinateLabels2D(vd, coordList,
                        boundsObject);
            }

            //Draw envelope
            CRSSpatialObject areaEnvelope =
                    overlayObject.getAreaEnvelope();

            // The envelope is drawn first, then the bounds on top, and both extend the same
            // objectSegments outline.
            if (areaEnvelope != null) {
                //Transform coord
                Point2D.Double testPoint = new Point2D.Double();

                CRSSpatialObject transformedCrsSpat =
                        areaEnvelope.transformTo(vd.getCRS());

                SpatialArea area = (SpatialArea) transformedCrsSpat.getObject();
                SPath path = area.getPath();
                SPath tempPath = new SPath(CoordinateModel.CM_2D);

                //Check if trajectory should be drawn
                boolean drawNow = false;

                //Iterate through each segment of the line
                LineSegmentIterator lineSegmentIterator =
                        LineSegmentIterator.fromPath(path, 0);
                SPart part = null;
                while (lineSegmentIterator.hasNext()) {
                    LineSegment lineSegment = lineSegmentIterator.next();

                    //Create line in 2d
                    part = MapcanvasOverlayUtil.createLine2D(lineSegment,
                            vd, coordList);

                    // Check if the segment is drawn now
                    boolean visible = MapcanvasOverlayUtil.isSegmentVisible(
                            lineSegment, vd, testPoint);
                    if (visible) {
                        drawNow = true;
                    }

                    //Save segment
                    tempPath.addPart(part);

                    //Draw coord
                    if (objectSegments.isEmpty()) {
                        objectSegments.moveTo(part.getStartCoordinate());
                    } else {
                        objectSegments.lineTo(part.getStartCoordinate());
                    }
                }
                if (!objectSegments.isEmpty()) {
                    if (part != null) {
                        objectSegments.lineTo(part.getEndCoordinate());
                    }
                    objectSegments.close();
                }

                //Draw trajectory
                if (!drawNow) {
                    return;
                }
                g.draw(tempPath);
            }

            //Draw bounds
            CRSSpatialObject objectBounds =
                    overlayObject.getBounds();

            // The bounds object is treated as an area and drawn after the envelope.
            if (objectBounds != null) {
                //Transform coord
                Point2D.Double testPoint = new Point2D.Double();
                CRSSpatialObject transformedCrsSpat =
                        objectBounds.transformTo(vd.getCRS());

                SpatialArea area = (SpatialArea) transformedCrsSpat.getObject();
                SPath path = area.getPath();
                SPath tempPath = new SPath(CoordinateModel.CM_2D);

                //Check if trajectory should be drawn
                boolean drawNow = false;

                //Iterate through each segment of the line
                LineSegmentIterator lineSegmentIterator =
                        LineSegmentIterator.fromPath(path, 0);
                SPart part = null;
                while (lineSegmentIterator.hasNext()) {
                    LineSegment lineSegment = lineSegmentIterator.next();

                    //Create line in 2d
                    part = MapcanvasOverlayUtil.createLine2D(lineSegment,
                            vd, coordList);

                    // Check if the segment is drawn now
                    boolean visible = MapcanvasOverlayUtil.isSegmentVisible(
                            lineSegment, vd, testPoint);
                    if (visible) {
                        drawNow = true;
                    }

                    //Save segment
                    tempPath.addPart(part);

                    //Draw coord
                    if (objectSegments.isEmpty()) {
                        objectSegments.moveTo(part.getStartCoordinate());
                    } else {
                        objectSegments.lineTo(part.getStartCoordinate());
                    }
                }
                if (!objectSegments.isEmpty()) {
                    if (part != null) {
                        objectSegments.lineTo(part.getEndCoordinate());
                    }
                    objectSegments.close();
                }

                //Draw trajectory
                if (!drawNow) {
                    // An invisible bounds outline likewise returns early, leaving no stored
                    // outline and no label.
                    return;
                }
                g.draw(tempPath);
            }
        }

        //Save label coordinate points
        if (coordList.size() > 0) {
            //Draw name
            if (controlCenter.showNameLabels()) {
                // The label point is built from all gathered coordinates with the 3D coordinate
                // model; it is drawn only when the control center shows name labels.
                SpatialPoint spatPoint = new SpatialPoint(
                        CoordinateModel.CM_3D,
                        coordList.toArray(new Coordinate[0]));
                MapcanvasOverlayUtil.drawNameLabel2D(g, vd, overlayObject,
                        spatPoint);
            }
        }
        // Reached only when no early return fired; the outline stored here replaces the one
        // cleared by the renderer.
        overlayObject.setPixelOverlay(objectSegments);
    }

    /*
     * From I_ViewportOverlay interface
     */
    @Override
    public void renderViewportOverlay(Graphics2D g, ViewDefinition vd,
            TreeMap<String, Object> viewProperties) {
        //If there is no system area then quit;
        if (!vd.hasSystemArea() || vd.getCRS() == null) {
            // Both checks are needed because every shape is transformed with vd.getCRS() and the
            // view must have a system area to draw into.
            return;
        }
        //If mapcanvas is hidden then quit
        if (ViewportPropertiesUtil.hiddenOnMap2D(viewProperties)) {
            // The view properties can mark the 2D map as hidden, in which case nothing is drawn
            // and stored outlines are left as they were.
            return;
        }
        // No objects are found to be overlayed
        if (overlayObjects.size() == 0) {
            // overlayObjects must already be set by createList; an empty list draws nothing and
            // leaves old outlines in place.
            return;
        }
        //The catalog tab is not chosen
        if (!controlCenter.isSelectedCatalogTab(catalogTab)) {
            // Only the currently selected catalog tab draws, so tabs sharing the canvas do not
            // paint over each other.
            return;
        }
        //If table type isn't set yet then quit
        String tableType;
        // Each object is compared against this table type before drawing.
        if ((tableType = controlCenter.getTableType()) == null) {
            return;
        }
        //Save last graphics state
        Composite lastComposite = g.getComposite();
        Stroke lastStroke = g.getStroke();

        // Read once per frame so that every object in this pass follows the same setting.
        boolean onlySelection = controlCenter.showSelectionOnly();

        //Draw unselected objects
        for (int i = 0; i < overlayObjects.size(); i++) {

            //Get overlay object
            MapOverlayObject overlayObject = overlayObjects.get(i);

            //Clear last pixel overlay
            overlayObject.clearPixelOverlay();

            //If show selection only then don't draw unselected object
            if (onlySelection) {
                // The outline is cleared before this check, so with selection-only on, unselected
                // objects lose their old outlines and cannot be hit in pointPlaced.
                continue;
            }

            //Table type isn't matched
            if (!ControlCenter.checkTableType(tableType, overlayObject)) {
                // Objects of another table type are skipped and keep the cleared, empty outline.
                continue;
            }

            //Determine if the object is selected or not
            boolean selectedOverlayObject =
                    catalogTab.isSelectedOverlayObject(overlayObject);

            //Selected objects are drawn afterwards
            if (selectedOverlayObject) {
                // Selected objects are deferred to the second loop so they are painted over
                // unselected ones.
                continue;
            }

            // Only unselected, matching objects reach this call.
            drawOverlayObject(g, vd, controlCenter, catalogTab,
                    overlayObject, selectedOverlayObject);
        }

        //Get selected overlay objects
        ArrayList<MapOverlayObject> selectedOverlayObjects =
                catalogTab.getSelectedOverlayObjects();

        //Draw selected object
        if (selectedOverlayObjects != null) {
            // The selection comes from catalogTab, not from overlayObjects; each selected object's
            // outline is cleared again and redrawn.
            for (int i = 0; i < selectedOverlayObjects.size(); i++) {

                //Get overlay object
                MapOverlayObject overlayObject = selectedOverlayObjects.get(i);

                //Clear last pixel overlay
                overlayObject.clearPixelOverlay();

                //Table type isn't matched
                if (!ControlCenter.checkTableType(tableType, overlayObject)) {
                    // A selected object of another table type stays undrawn with an empty outline.
                    continue;
                }

                // Passed true directly, since every object in this list is selected by definition.
                drawOverlayObject(g, vd, controlCenter, catalogTab,
                        overlayObject, true);
            }
        }

        //Restore last graphics state
        g.setComposite(lastComposite);
        // Restoring here keeps later overlays from inheriting the last half-transparent composite
        // and stroke width.
        g.setStroke(lastStroke);
    }

    /**
     * Collects every overlay object whose area contains the click, so overlapping objects are all
     * picked, then either replaces the selection or toggles the hits in and out of it, syncs the
     * table rows and refreshes the control panels.
     */
    @Override
    public void pointPlaced(PlacePointFunction source, Point2D.Double viewP) {

        //Selected overlay objects
        ArrayList<MapOverlayObject> cOverlayObjects = new ArrayList<MapOverlayObject>();

        //Intersection between the point and the objects that the point is inside them
        ViewDefinition vdFS = controlCenter.getViewportComponent2D().getViewDefinition();
        // The click arrives in view coordinates and is moved with the 2D view's system-to-render
        // transform into the space insideArea tests.
        Point2D.Double vdFSP = new Point2D.Double();
        vdFS.getWorkSet().getSystemToRenderTransform().transform(viewP, vdFSP);

        // Every object in the list is tested, with no check of table type, visibility or
        // selection-only mode.
        for (int i = 0; i < overlayObjects.size(); i++) {
            MapOverlayObject overlayObject = overlayObjects.get(i);
            if (overlayObject.insideArea(vdFSP)) {
                Message.print("Mapcanvas2DOverlay", "Overlay object is clicked");
                cOverlayObjects.add(overlayObject);
            }
        }

        // The ctrl state is read from the control center rather than from the click.
        boolean ctrlIsDown = controlCenter.getCtrlStatus();

        Message.print("Mapcanvas2DOverlay",
                "-Overlay objects : " + cOverlayObjects.size() + " (ctrl : " + ctrlIsDown + ")");

        //If ctrl IS NOT pressed then clear the current selections
        if (!ctrlIsDown) {

            //Save the chosen overlay object
            if (cOverlayObjects.size() > 0) {
                // Without ctrl the hits become the whole selection and their rows are selected; a
                // click that hits nothing clears both the selection and the table rows.
                catalogTab.setSelectedOverlayObjects(cOverlayObjects);
                catalogTab.selectRowsInTable(cOverlayObjects, true);
            } else {
                catalogTab.setSelectedOverlayObjects(null);
                catalogTab.selectRowsInTable(null, false);
            }
        } //If ctrl is pressed
        else {
            //Get current selections
            ArrayList<MapOverlayObject> currSelectedOverlayObjects =
                    catalogTab.getSelectedOverlayObjects();

            //New list of combined current and chosen overlay objects
            ArrayList<MapOverlayObject> newCSelectedOverlayObjects =
                    new ArrayList<MapOverlayObject>();
            // The current selection is copied so the new list can be edited without changing the
            // list held by catalogTab until it is set again.
            if (currSelectedOverlayObjects != null) { //Copy old ones
                for (int i = 0; i < currSelectedOverlayObjects.size(); i++) {
                    MapOverlayObject overlayObject = currSelectedOverlayObjects.get(i);
                    newCSelectedOverlayObjects.add(overlayObject);
                }
            }

            //Check whether the chosen objects are already selected. If yes then deselect them
            for (int i = 0; i < cOverlayObjects.size(); i++) {
                // Each hit toggles against the old selection: a match removes it, no match adds
                // it.
                MapOverlayObject currOverlayObject = cOverlayObjects.get(i);

                // With no current selection every hit is simply added.
                if (currSelectedOverlayObjects == null || currSelectedOverlayObjects.size() == 0) {
                    newCSelectedOverlayObjects.add(currOverlayObject);
                } else {

                    boolean removed = false;
                    // Matching is by getNumber, not identity. Example: current selection {1, 3},
                    // hits {3, 5}: 3 is found and removed, 5 is not found and added, giving {1,
                    // 5}.
                    for (int j = 0; j < currSelectedOverlayObjects.size(); j++) {
                        MapOverlayObject selectedOverlayObject = currSelectedOverlayObjects.get(j);

                        //It is already on the list. Remove it from new list
                        if (currOverlayObject.getNumber() == selectedOverlayObject.getNumber()) {
                            // The old selection's own element is removed from the copy, so the
                            // removal finds the instance that was copied in.
                            newCSelectedOverlayObjects.remove(selectedOverlayObject);
                            removed = true;
                            break;
                        }
                    }

                    //It isn't on the list yet. Add it to the list
                    if (!removed) {
                        // Hits not already selected are appended after the kept old entries.
                        newCSelectedOverlayObjects.add(currOverlayObject);
                    }
                }
            }
            // A toggle that empties the selection clears it with null, the same as a click on
            // empty space without ctrl.
            if (newCSelectedOverlayObjects.size() > 0) {
                catalogTab.setSelectedOverlayObjects(newCSelectedOverlayObjects);

                catalogTab.selectRowsInTable(newCSelectedOverlayObjects, true);
            } else {
                catalogTab.setSelectedOverlayObjects(null);

                catalogTab.selectRowsInTable(null, false);
            }
        }

        //Update buttons
        controlCenter.setControlPanels();
    }

    /**
     * Always allows left-button dragging while the placing function is active.
     */
    @Override
    public boolean canDraggingWithLeftMouseButton(PlacePointFunction source) {
        return (true);
    }

    /**
     * Dragging and plain clicks are ignored; selection changes only through pointPlaced.
     */
    @Override
    public void pointDragged(PlacePointFunction source, Point lastP,
            Point currP) {
    }

    @Override
    public void pointClicked(PlacePointFunction source) {
    }
}
