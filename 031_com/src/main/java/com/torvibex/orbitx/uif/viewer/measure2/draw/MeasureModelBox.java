/*
 * Measures a 3D box in the map viewers and keeps it as a SpatialBoxObject that later drawing,
 * dragging and labels read. drawMeasurement drives the work: depending on the manager's 1-, 2- or
 * 3-click draw mode, once enough clicks exist it builds the box, hands its labels, size and center
 * to the MeasureManager through setLabels, and then clears the clicks. With fewer clicks it draws
 * a preview and records the preview corners in a list that drawOnMap2D later reads to draw the
 * same preview on the 2D map. The boxObject field is the shared state that hasResults, and every
 * method that checks it, uses to decide whether a result exists. clearResults empties that field
 * together with the labels, preview corners and per-viewer hotspot lists. Static helpers draw and
 * hit-test stored eight-corner box annotations in 3D views and on the 2D map, and the instance
 * acts as the hotspot handler for the box's drag handles.
 */
package com.torvibex.orbitx.uif.viewer.measure2.draw;

import com.torvibex.orbit.core.coordinate.CRSCoordinate;
import com.torvibex.orbit.core.coordinate.Coordinate;
import com.torvibex.orbit.core.coordinate.ext2d.Coord2dDouble;
import com.torvibex.orbit.core.geom.OPoint3D;
import com.torvibex.orbit.core.object.spatial.SpatialArea;
import com.torvibex.orbit.core.object.spatial.SpatialBounds;
import com.torvibex.orbit.core.object.spatial.SpatialBox;
import com.torvibex.orbit.core.object.spatial.SpatialLine;
import com.torvibex.orbit.core.object.spatial.SpatialObject;
import com.torvibex.orbit.core.object.spatial.SpatialPoint;
import com.torvibex.orbit.core.render.ObjectProjection;
import com.torvibex.orbit.core.render.ViewDefinition;
import com.torvibex.orbit.core.render.ViewProjection;
import com.torvibex.orbit.core.render.display.DisplayHotspot;
import com.torvibex.orbit.core.render.display.DisplayHotspotHandler;
import com.torvibex.orbit.core.render.display.DisplayHotspotList;
import com.torvibex.orbit.core.spath.SPath;
import com.torvibex.orbit.tool.spatial.area.AreaContains;
import com.torvibex.orbitx.uif.util.unit.UnitManager;
import com.torvibex.orbitx.uif.viewer.MapViewer;
import com.torvibex.orbitx.uif.viewer.ViewerComponent;
import com.torvibex.orbitx.uif.viewer.handler.DragBoxHandle;
import com.torvibex.orbitx.uif.viewer.measure2.Measure2DActions;
import com.torvibex.orbitx.uif.viewer.measure2.MeasureControl;
import com.torvibex.orbitx.uif.viewer.measure2.MeasureControlType;
import com.torvibex.orbitx.uif.viewer.measure2.MeasureManager;
import com.torvibex.orbitx.uif.viewer.measure2.PointMeasurement;
import com.torvibex.orbitx.uif.viewer.measure2.ViewerMeasurement;
import com.torvibex.orbitx.uif.viewer.measure2.attribute.MeasureAttributeFunction;
import com.torvibex.orbitx.uif.viewer.measure2.graphics.GraphicAttributes;
import com.torvibex.orbitx.uif.viewer.measure2.info.InfoProperty;
import com.torvibex.orbitx.uif.viewer.measure2.model.MeasureObject;
import com.torvibex.orbitx.uif.viewer.measure2.model.SpatialBoxObject;
import com.torvibex.tool.Numbers;
import com.torvibex.tool.setting.Settings;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.awt.geom.AffineTransform;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Besides being a measure control, the instance is passed to DragBoxHandle.drawClipBox as the
 * hotspot handler for a stored box, so the cursor and click callbacks at the end of the class
 * apply to that box's handles.
 */
public class MeasureModelBox extends MeasureControl implements DisplayHotspotHandler {

    /**
     * Manager that receives the labels, size, center and focus requests, and supplies draw modes,
     * display units, overlay hotspots and symbol placement checks; set once in the constructor.
     */
    private MeasureManager measureManager;

    /**
     * The finished box measurement; null means no result, and hasResults and every
     * result-dependent method branch on this.
     */
    private SpatialBoxObject boxObject;

    /**
     * Preview corners from the last 3D preview draw, in the target CRS: one entry for the origin
     * only, two for a rubber-band line, four for a box footprint; drawOnMap2D draws them and
     * clearResults empties them.
     */
    private ArrayList<CRSCoordinate> coordinates;

    /**
     * Hotspot lists of the box handles, one per viewer id, filled by drawMeasurement when a result
     * is drawn and returned by getDisplayHandles.
     */
    private HashMap<String, DisplayHotspotList> hotspotLists;

    /**
     * Formatted result values keyed by the same ids that getInfoProperties reads, so a key changed
     * in setLabels must be changed there too, including the mixed case of SizeX, SizeY and SizeZ.
     */
    private HashMap<String, String> labels;

    /**
     * Saved flag, toggled through setSaved and clearSaved and reset to false by clearResults.
     */
    private boolean saved;

    /**
     * The three collections are created here once and are only ever cleared afterwards, never
     * replaced, so references handed out by getDisplayHandles stay the same objects across draws.
     */
    public MeasureModelBox(MeasureManager measureManager) {
        super();
        this.measureManager = measureManager;
        this.coordinates = new ArrayList<CRSCoordinate>();
        this.hotspotLists = new HashMap<String, DisplayHotspotList>();
        this.labels = new HashMap<String, String>();
    }

    @Override
    public int getType() {
        return MeasureControlType.BOX;
    }

    @Override
    public int getMeasureType() {
        return 0;
    }

    @Override
    public int getMode() {
        return 51;
    }

    @Override
    public String getDescription() {
        // The description shown for this control is the same localized title as getTitle.
        return getTitle();
    }

    public static String getTitle() {
        // Looks up the localized title by key, with the English text passed as the second
        // argument.
        return Settings.getLanguage("ext_panorama.measure.control.panel.title.box", "Squared box");
    }

    @Override
    public boolean acceptsMeasureClick() {
        return true;
    }

    /**
     * The mode argument is not read: every call resets the same state.
     */
    @Override
    public void clearResults(int mode) {
        // Dropping the box makes hasResults false, so the next draw falls back to the click-driven
        // branches of drawMeasurement.
        this.boxObject = null;
        this.coordinates.clear();
        this.hotspotLists.clear();
        this.labels.clear();
        this.saved = false;
        // The manager's object size is reset as well, and the drag box panel is asked to refresh
        // its size display so it no longer shows the old box.
        this.measureManager.setObjectSize(null);
        this.measureManager.getDragBoxPanel().setSizeDisplayBox();
    }

    @Override
    public ArrayList<InfoProperty> getInfoProperties(double error, boolean noError) {
        // Without a result every row is an empty placeholder with only its localized label; the
        // manager helpers get true for this empty case.
        if (!hasResults()) {
            ArrayList<InfoProperty> list = new ArrayList<InfoProperty>();
            list.add(InfoProperty.createEmpty(
                    Settings.getLanguage("ext_panorama.measure.control.panel.label.volume", "Volume")));
            list.add(InfoProperty.createEmpty(
                    Settings.getLanguage("ext_panorama.measure.control.panel.label.baseline1", "Baseline1")));
            list.add(InfoProperty.createEmpty(
                    Settings.getLanguage("ext_panorama.measure.control.panel.label.baseline2", "Baseline2")));
            list.add(InfoProperty.createEmpty(
                    Settings.getLanguage("ext_panorama.measure.control.panel.label.height", "Height")));
            list.add(InfoProperty.createEmpty(
                    Settings.getLanguage("ext_panorama.measure.control.panel.label.sizeX", "Size X")));
            list.add(InfoProperty.createEmpty(
                    Settings.getLanguage("ext_panorama.measure.control.panel.label.sizeY", "Size Y")));
            list.add(InfoProperty.createEmpty(
                    Settings.getLanguage("ext_panorama.measure.control.panel.label.sizeZ", "Size Z")));
            measureManager.addLinearReferenceInfoProperty(list, true);
            measureManager.addCenterZRangeInfoProperty(list, true);
            // Error labels
            if (!noError) {
                list.add(InfoProperty.createEmpty(Settings.getLanguage("ext_panorama.measure.control.panel.label.error",
                        "Error")));
            } else {
                list.add(InfoProperty.getDefaultInfoProperty());
            }
            // Pads the list to the limit; when the list already reaches or passes the limit the
            // loop adds nothing. For example, with a limit of 12 and 10 rows, two default rows are
            // appended.
            for (int t = list.size(); t < MeasureManager.MAX_LABELS_RESULT; t++) {
                list.add(InfoProperty.getDefaultInfoProperty());
            }
            return list;
        } else {
            // Values come from the labels map filled by setLabels; a key missing from the map
            // gives a null value string.
            String volumeS = this.labels.get("volume");
            String baseLine1S = this.labels.get("baseline1");
            String baseLine2S = this.labels.get("baseline2");
            String heightS = this.labels.get("height");
            String sizeXS = this.labels.get("SizeX");
            String sizeYS = this.labels.get("SizeY");
            String sizeZS = this.labels.get("SizeZ");
            ArrayList<InfoProperty> list = new ArrayList<InfoProperty>();
            // Volume takes the cubic unit suffix of the manager's display unit, while baselines
            // and height take the linear suffix.
            list.add(new InfoProperty("volume",
                    Settings.getLanguage("ext_panorama.measure.control.panel.label.volume", "Volume"), volumeS,
                    UnitManager.getSuffixUnit3(measureManager.getDisplayUnit())));
            list.add(new InfoProperty("baseline1",
                    Settings.getLanguage("ext_panorama.measure.control.panel.label.baseline1", "Baseline1"), baseLine1S,
                    UnitManager.getSuffixUnit(measureManager.getDisplayUnit())));
            list.add(new InfoProperty("baseline2",
                    Settings.getLanguage("ext_panorama.measure.control.panel.label.baseline2", "Baseline2"), baseLine2S,
                    UnitManager.getSuffixUnit(measureManager.getDisplayUnit())));
            list.add(new InfoProperty("height",
                    Settings.getLanguage("ext_panorama.measure.control.panel.label.height", "Height"), heightS,
                    UnitManager.getSuffixUnit(measureManager.getDisplayUnit())));
            // The three size rows get an empty unit suffix.
            list.add(new InfoProperty("SizeX",
                    Settings.getLanguage("ext_panorama.measure.control.panel.label.sizeX", "Size X"), sizeXS, ""));
            list.add(new InfoProperty("SizeY",
                    Settings.getLanguage("ext_panorama.measure.control.panel.label.sizeY", "Size Y"), sizeYS, ""));
            list.add(new InfoProperty("SizeZ",
                    Settings.getLanguage("ext_panorama.measure.control.panel.label.sizeZ", "Size Z"), sizeZS, ""));
            measureManager.addLinearReferenceInfoProperty(list, false);
            measureManager.addCenterZRangeInfoProperty(list, false);
            // The error value is formatted through Numbers.doubleToString with 3 as its second
            // argument.
            if (!noError) {
                list.add(new InfoProperty("errorXYZ",
                        Settings.getLanguage("ext_panorama.measure.control.panel.label.error", "Error"),
                        Numbers.doubleToString(error, 3), ""));
            } else {
                list.add(InfoProperty.getDefaultInfoProperty());
            }
            for (int t = list.size(); t < MeasureManager.MAX_LABELS_RESULT; t++) {
                list.add(InfoProperty.getDefaultInfoProperty());
            }
            return list;
        }
    }

    /**
     * Update the informations about the 3D box measurement
     */
    @Override
    public void setLabels() {
        // Requires boxObject to be non-null; callers assign it just before calling. The map is
        // cleared first so no value from an earlier box survives.
        this.labels.clear();
        this.labels.put("volume", this.boxObject.getVolume(this.measureManager));
        this.labels.put("baseline1", this.boxObject.getBaseline1(this.measureManager));
        this.labels.put("baseline2", this.boxObject.getBaseline2(this.measureManager));
        this.labels.put("height", this.boxObject.getHeight(this.measureManager));
        // Labels with the 3 sizes of the box
        this.labels.put("SizeX", this.boxObject.getSizeX(this.measureManager));
        this.labels.put("SizeY", this.boxObject.getSizeY(this.measureManager));
        this.labels.put("SizeZ", this.boxObject.getSizeZ(this.measureManager));

        // Pushes the box center and box to the manager and refreshes the drag box panel, so the
        // size display follows each new or resized box; clearResults undoes the size part.
        this.measureManager.setBoundsCoordinate(this.boxObject.getBoundsCenter());
        this.measureManager.setObjectSize(this.boxObject.getSpatialBox());
        this.measureManager.getDragBoxPanel().setSizeDisplayBox();
    }

    private void focusViewsOnBox() {
        // Asks the manager to focus all views on the center of the current box; needs boxObject
        // set.
        this.measureManager.focusAllViews(this.boxObject.getBoundsCenter());
    }

    @Override
    public boolean hasResults() {
        // A result exists exactly when boxObject is non-null.
        if (this.boxObject != null) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Hit test for a stored box annotation in a 3D view: only SpatialPoint objects are tested, and
     * objects that DrawUtil.canHovering rejects for the eye location report no hit.
     */
    public static boolean cursorSpatialObject(ViewProjection projection, OPoint3D eyeLocation,
                                              SpatialObject so, Point mapPoint) {
        if (so instanceof SpatialPoint) {
            boolean inFrontView = DrawUtil.canHovering(eyeLocation, so);
            if (!inFrontView) {
                return false;
            }
            // Projects the object to screen space; a null projection gives no hit.
            SpatialObject proSo = ObjectProjection.projectSpatialObject(so, null, projection);
            if (proSo != null) {
                SpatialBounds spatialBounds = DrawUtil.getExtendSpatialBoundsSpatialObject(proSo);
                // Compares the mouse point with the extended bounds of the projected corners in
                // screen X and Y only, so any point inside their enclosing rectangle counts as a
                // hit.
                return spatialBounds.containsXY(mapPoint.getX(), mapPoint.getY());
            }
        }
        return false;
    }

    /**
     * Draws a stored box annotation in a 3D view, and optionally registers its hotspot, tooltip
     * and hyperlink label; objects that are not SpatialPoints are ignored.
     */
    public static void drawSpatialObject(MeasureManager measureManager,
                                         Graphics2D graphics, ViewerComponent viewerComponent,
                                         ViewProjection projection, SpatialObject so2, Rectangle rectangle,
                                         GraphicAttributes attributes, boolean hover,
                                         DisplayHotspotHandler displayHotspotHandler,
                                         String hotspotListId, DisplayHotspotList glhotspots,
                                         Point mapPoint) {
        if (so2 instanceof SpatialPoint) {
            SpatialPoint sp2 = (SpatialPoint) so2;
            int count2 = sp2.getCoordinateCount();
            // Only points with exactly eight coordinates, the box corners, are drawn; any other
            // count draws nothing.
            if (count2 == 8) {
                // Rebuilds the SpatialBox from the corners in the projection's CRS.
                SpatialBox box = DrawBoxUtil.getSpatialBoxAnnotations(sp2, projection.getCRS(), null);
                Color color = GraphicAttributes.COLOR_SPATIAL_BOX;
                // Normal drawing uses the box color at alpha 0.5; hovering switches to the hover
                // color at full alpha 1.0.
                float alpha = 0.5f;
                if (hover) {
                    color = GraphicAttributes.COLOR_HOVER;
                    alpha = 1.0f;
                }
                // With a model resource, the symbol placement is checked against this box first.
                if (attributes.hasModelResourceId()) {
                    String modelResourceId = attributes.getModelResourceId();
                    String symbolPlacementId = attributes.getSymbolPlacementId();
                    measureManager.checkSymbolPlacement(viewerComponent.getMapViewer(), box,
                    modelResourceId, symbolPlacementId);

                    // Without a GL renderer the box outline is always drawn; with one, the outline
                    // appears only while hovered.
                    if (viewerComponent.getGLRenderManager() == null) {
                        DragBoxHandle.drawClipBox(graphics, viewerComponent, projection, null, null,
                                box, alpha, color, 1.5f, attributes.getHandlerComposite(),
                                null, false, false, false, null);
                    } else {
                        // Draw the box only when the mouse is on
                        if (hover) {
                            DragBoxHandle.drawClipBox(graphics, viewerComponent, projection, null, null,
                                    box, alpha, color, 1.5f, attributes.getHandlerComposite(),
                                    null, false, false, false, null);
                        }
                    }
                } else {
                    // Without a model resource the box is always drawn and its center gets the
                    // "<Choose Model>" placeholder text, in the hover color when hovered.
                    DragBoxHandle.drawClipBox(graphics, viewerComponent, projection, null, null,
                            box, alpha, color, 1.5f, attributes.getHandlerComposite(),
                            null, false, false, false, null);
                    // Draw centered text in the MBR
                    OPoint3D centerOfBox = box.getBoxCenterPoint();
                    Color colorText = attributes.getTextColorText();
                    if (hover) {
                        colorText = GraphicAttributes.COLOR_HOVER;
                    }
                    DrawGraphicsUtil.drawTextWithoutBox(graphics, projection, centerOfBox,
                            "<Choose Model>",
                            colorText);
                }

                // A hotspot is added only when a hotspot list was given and the projected box lies
                // inside the visible rectangle; it carries the extended screen bounds and the
                // caller's handler and list id.
                if (glhotspots != null) {
                    SpatialObject proSo = ObjectProjection.projectSpatialObject(so2, null, projection);
                    if (DrawUtil.insideSpatialObject(rectangle, proSo)) {
                        SpatialBounds spatialBounds = DrawUtil.getExtendSpatialBoundsSpatialObject(proSo);
                        glhotspots.add(DrawUtil.getDisplayHotspotWithBounds(displayHotspotHandler, hotspotListId, spatialBounds));
                    }
                }

                // A mouse point, when given, draws the attributes' tooltip at that point.
                if (mapPoint != null) {
                    DrawGraphicsUtil.drawTooltipWithPoint(graphics, mapPoint, attributes);
                }

                // The hyperlink label is placed from the projected box line, and only when that
                // line lies inside the visible rectangle.
                if (attributes.hasHyperlinkLabel()) {
                    SpatialObject proSo = ObjectProjection.projectSpatialObject(box.getSpatialLine(), null, projection);
                    if (DrawUtil.insideSpatialObject(rectangle, proSo)) {
                        SpatialBounds spatialBounds = DrawUtil.getExtendSpatialBoundsSpatialObject(proSo);
                        DrawGraphicsUtil.drawLabelPoint(graphics, spatialBounds, attributes.getHyperlinkLabel(), attributes);
                    }
                }
            }
        }
    }

    /**
     * Draws the stored box when a result exists; otherwise it reads the current clicks for the
     * manager's draw mode. A complete set of clicks builds the box, and a partial set draws a
     * preview and rewrites the preview corner list. Each branch needs the point and viewer
     * measurement arrays to have the same length it expects, so mismatched lengths draw nothing.
     */
    @Override
    public void drawMeasurement(Graphics2D graphics, ViewerComponent viewerComponent,
                                PointMeasurement[] pointMeasurements, ViewerMeasurement[] viewerMeasurements,
                                ViewProjection projection, String targetCRS,
                                OPoint3D eyeLocation, Point mapPoint, Rectangle rectangle,
                                GraphicAttributes attributes, boolean hasMeasure, boolean firstPointEstablished,
                                boolean hoveredInFront) {
        if (hasResults()) {
            // Stored result and does not use the viewerMeasurements
            String viewerId = viewerComponent.getMapViewer().getViewerId();
            DisplayHotspotList tempList = this.measureManager.getMeasureOverlay().getOverlayHotspotList();
            DisplayHotspotList hotspotList = this.hotspotLists.get(viewerId);
            if (hotspotList == null) {
                hotspotList = new DisplayHotspotList();
                this.hotspotLists.put(viewerId, hotspotList);
            } else {
                hotspotList.clear();
            }
            // The stored box is transformed into the draw's target CRS each time, so one result
            // can be drawn in viewers with different CRSs.
            SpatialBox box = this.boxObject.getTransformedSpatialBox(targetCRS);

            // Update the symbol position with the model available
            String modelResourceId = attributes.getModelResourceId();
            String symbolPlacementId = attributes.getSymbolPlacementId();
            // The symbol placement is checked on every draw of the result, so a model change in
            // the attributes is applied against the current box.
            measureManager.checkSymbolPlacement(viewerComponent.getMapViewer(), box,
                    modelResourceId, symbolPlacementId);

            // Alpha is 0.25 with a GL renderer and 0.5 without one.
            float alpha = 0.25f;
            // Without a GL renderer the box is drawn more opaque
            if (viewerComponent.getGLRenderManager() == null) {
                alpha = 0.5f;
            }
            // Symbol placement without a model: show a placeholder text
            if (!attributes.hasModelResourceId() && attributes.hasSymbolPlacementId()) {
                // Draw centered text in the MBR
                OPoint3D centerOfBox = box.getBoxCenterPoint();
                // Placeholder text at the box center is drawn only when symbol placement is set
                // but no model resource is.
                DrawGraphicsUtil.drawTextWithoutBox(graphics, projection, centerOfBox,
                        "<Choose Model>",
                        attributes.getTextColorText());
            }
            // Unlike the preview calls, this one passes the overlay list, this viewer's hotspot
            // list and this instance as handler, so the result's handles become interactive
            // hotspots served by this class's cursor and click methods.
            DragBoxHandle.drawClipBox(graphics, viewerComponent, projection, tempList,
                    hotspotList, box, alpha, GraphicAttributes.COLOR_SPATIAL_BOX, 1.5f, attributes.getHandlerComposite(),
                    this, true, measureManager.getShowBoxSizes(), measureManager.getKeep3DRatio(),
                    null);

            // The hyperlink label uses the extended bounds of the projected box line's path; a
            // null projection skips it.
            if (attributes.hasHyperlinkLabel()) {
                SpatialObject proSo = ObjectProjection.projectSpatialObject(box.getSpatialLine(), null, projection);
                if (proSo != null) {
                    SpatialBounds spatialBounds = DrawUtil.getExtendSpatialBoundsSpath(proSo.getPath());
                    DrawGraphicsUtil.drawLabelPoint(graphics, spatialBounds, attributes.getHyperlinkLabel(), attributes);
                }
            }
        } else if (this.measureManager.is3ClicksDrawMode()) {
            // Third click done: the three clicks define the box.
            if (pointMeasurements.length == 3 && viewerMeasurements.length == 3) {
                // The branch continues only when every measurement produced a world position,
                // checked by the exact size of the list.
                ArrayList<OPoint3D> points = DrawUtil.getWorldPositions(pointMeasurements, targetCRS);
                if (points.size() == 3) {
                    OPoint3D origin = points.get(0);
                    OPoint3D end = points.get(1);
                    OPoint3D controlPoint = points.get(2);

                    // The second point is replaced with the result of intersecting the second
                    // viewer measurement against the line from the origin, and the third point is
                    // then placed on a plane through that adjusted point using the third viewer
                    // measurement.
                    end = DrawUtil.getIntersectionPointWithViewerMeasurement2(this.measureManager, projection, origin, viewerMeasurements[1], end);
                    controlPoint = DrawUtil.getPlanePointWithViewerMeasurement2(end, projection, viewerMeasurements[2], controlPoint);
                    SpatialBoxObject sbo = DrawBoxUtil.createSpatialBoxObjectWith3Points(targetCRS, origin, end, controlPoint);
                    // Stores the box, focuses all views on its center and publishes its labels
                    // before refreshing the manager; setLabels needs boxObject assigned first.
                    boxObject = sbo;
                    focusViewsOnBox();
                    setLabels();
                    measureManager.refresh(true);

                    // The symbol placement is checked against the new box in the target CRS before
                    // the clicks are cleared.
                    SpatialBox box = sbo.getTransformedSpatialBox(targetCRS);
                    String modelResourceId = attributes.getModelResourceId();
                    String symbolPlacementId = attributes.getSymbolPlacementId();
                    measureManager.checkSymbolPlacement(viewerComponent.getMapViewer(), box,
                    modelResourceId, symbolPlacementId);

                    // The viewer measurements are cleared in the manager, then clearResults resets
                    // this control's labels, corners, hotspots and saved flag.
                    measureManager.clearViewerMeasurements();
                    clearResults(-1);
                }
            } else if (pointMeasurements.length == 2 && viewerMeasurements.length == 2) {
                // Two of three clicks: the mouse position, when present, acts as a moving third
                // point.
                ArrayList<OPoint3D> points = DrawUtil.getWorldPositions(pointMeasurements, targetCRS);
                if (points.size() == 2) {
                    OPoint3D origin = points.get(0);
                    OPoint3D end = points.get(1);
                    // The second point gets the same viewer measurement adjustment as in the
                    // finished three-click case, so the preview matches the box the third click
                    // would create.
                    end = DrawUtil.getIntersectionPointWithViewerMeasurement2(this.measureManager, projection, origin, viewerMeasurements[1], end);
                    if (mapPoint != null) {
                        // The mouse point is turned into a world point on a plane through the
                        // adjusted end point.
                        OPoint3D controlPoint3D = DrawUtil.getPlanePoint(end, projection, mapPoint);
                        SpatialBoxObject sbo = DrawBoxUtil.createSpatialBoxObjectWith3Points(targetCRS, origin, end, controlPoint3D);
                        // When no box can be built from the three points, the preview falls back
                        // to the origin-to-end line.
                        if (sbo != null) {
                            SpatialBox box = sbo.getTransformedSpatialBox(targetCRS);
                            // Preview boxes pass no hotspot lists and no handler, so they cannot
                            // be dragged.
                            DragBoxHandle.drawClipBox(graphics, viewerComponent, projection, null,
                                    null, box, 0.25f, GraphicAttributes.COLOR_SPATIAL_BOX, 1.5f, attributes.getHandlerComposite(),
                                    null, true, measureManager.getShowBoxSizes(), measureManager.getKeep3DRatio(),
                                    null);

                            // The first four corners of the transformed box are kept as the
                            // preview footprint for drawOnMap2D.
                            SpatialPoint sp3 = DrawBoxUtil.getTransformedSpatialPoint(box, null);
                            Coordinate p0 = sp3.getCoordinate(0);
                            Coordinate p1 = sp3.getCoordinate(1);
                            Coordinate p2 = sp3.getCoordinate(2);
                            Coordinate p3 = sp3.getCoordinate(3);
                            coordinates.clear();
                            coordinates.add(new CRSCoordinate(targetCRS, p0));
                            coordinates.add(new CRSCoordinate(targetCRS, p1));
                            coordinates.add(new CRSCoordinate(targetCRS, p2));
                            coordinates.add(new CRSCoordinate(targetCRS, p3));
                        } else {
                            // Line fallback: draws the segment and its end handles, and stores the
                            // two end points as preview corners.
                            SpatialLine line = DrawUtil.createSpatialLineFromPointPair(origin, end);
                            DrawGraphicsUtil.drawSpatialLine(line, projection, graphics,
                                    GraphicAttributes.COLOR_SPATIAL_BOX, 0.25f, 1.5f);
                            DrawGraphicsUtil.drawSpatialPoints(line, projection, graphics,
                                    attributes.getHandler(), attributes.getHandlerComposite());
                            coordinates.clear();
                            coordinates.add(new CRSCoordinate(targetCRS, origin.getCoordinate()));
                            coordinates.add(new CRSCoordinate(targetCRS, end.getCoordinate()));
                        }
                    } else {
                        // No mouse point: only the origin-to-end line is drawn, and coordinates
                        // holds those two points.
                        SpatialLine line = DrawUtil.createSpatialLineFromPointPair(origin, end);
                        DrawGraphicsUtil.drawSpatialLine(line, projection, graphics,
                                GraphicAttributes.COLOR_SPATIAL_BOX, 0.25f, 1.5f);
                        DrawGraphicsUtil.drawSpatialPoints(line, projection, graphics,
                                attributes.getHandler(), attributes.getHandlerComposite());
                        coordinates.clear();
                        coordinates.add(new CRSCoordinate(targetCRS, origin.getCoordinate()));
                        coordinates.add(new CRSCoordinate(targetCRS, end.getCoordinate()));
                    }
                }
            } else if (pointMeasurements.length == 1 && viewerMeasurements.length == 1) {
                // First of three clicks: a rubber-band line runs from the origin toward the mouse.
                ArrayList<OPoint3D> points = DrawUtil.getWorldPositions(pointMeasurements, targetCRS);
                if (points.size() == 1) {
                    OPoint3D origin = points.get(0);
                    // With no mouse point, or no height point under it, only the origin handle is
                    // drawn, and coordinates holds a single entry.
                    OPoint3D end = mapPoint != null ? DrawUtil.getIntersectionPoint(measureManager, projection, origin, mapPoint) : null;
                    if (end != null) {
                        SpatialLine line = DrawUtil.createSpatialLineFromPointPair(origin, end);
                        DrawGraphicsUtil.drawSpatialLine(line, projection, graphics,
                                GraphicAttributes.COLOR_SPATIAL_BOX, 0.25f, 1.5f);
                        DrawGraphicsUtil.drawSpatialPoints(line, projection, graphics,
                                attributes.getHandler(), attributes.getHandlerComposite());
                        coordinates.clear();
                        coordinates.add(new CRSCoordinate(targetCRS, origin.getCoordinate()));
                        coordinates.add(new CRSCoordinate(targetCRS, end.getCoordinate()));
                    } else {
                        DrawGraphicsUtil.drawSpatialPoint(origin, projection, graphics,
                                attributes.getHandler(), attributes.getHandlerComposite());
                        coordinates.clear();
                        coordinates.add(new CRSCoordinate(targetCRS, origin.getCoordinate()));
                    }
                }
            }
        } else if (this.measureManager.is2ClicksDrawMode()) {
            // Second click done: the two points are opposite corners of the box.
            if (pointMeasurements.length == 2 && viewerMeasurements.length == 2) {
                ArrayList<OPoint3D> points = DrawUtil.getWorldPositions(pointMeasurements, targetCRS);
                if (points.size() == 2) {
                    OPoint3D origin = points.get(0);
                    OPoint3D end = points.get(1);
                    // Same completion sequence as the three-click mode: store, focus, publish
                    // labels, refresh, check symbol placement, then clear the clicks and local
                    // state.
                    SpatialBoxObject sbo = DrawBoxUtil.createSpatialBoxObjectWith2Points(targetCRS, origin, end);
                    boxObject = sbo;
                    focusViewsOnBox();
                    setLabels();
                    measureManager.refresh(true);

                    SpatialBox box = sbo.getTransformedSpatialBox(targetCRS);
                    String modelResourceId = attributes.getModelResourceId();
                    String symbolPlacementId = attributes.getSymbolPlacementId();
                    measureManager.checkSymbolPlacement(viewerComponent.getMapViewer(), box,
                            modelResourceId, symbolPlacementId);

                    measureManager.clearViewerMeasurements();
                    clearResults(-1);
                }
            } else if (pointMeasurements.length == 1 && viewerMeasurements.length == 1) {
                // One of two clicks: the eye location stands in for the missing second corner in
                // the preview.
                ArrayList<OPoint3D> points = DrawUtil.getWorldPositions(pointMeasurements, targetCRS);
                if (points.size() == 1) {
                    OPoint3D origin = points.get(0);
                    if (eyeLocation != null) {
                        SpatialBoxObject sbo = DrawBoxUtil.createSpatialBoxObjectWith2Points(targetCRS, origin, eyeLocation);
                        // When no box can be built, the preview falls back to a line from the
                        // origin to the eye location.
                        if (sbo != null) {
                            SpatialBox box = sbo.getTransformedSpatialBox(targetCRS);
                            DragBoxHandle.drawClipBox(graphics, viewerComponent, projection, null, null,
                                    box, 0.25f, GraphicAttributes.COLOR_SPATIAL_BOX, 1.5f, attributes.getHandlerComposite(),
                                    null, true, measureManager.getShowBoxSizes(), measureManager.getKeep3DRatio(),
                                    null);

                            // The first four corners of the preview box are kept for drawOnMap2D,
                            // as in the three-click preview.
                            SpatialPoint sp3 = DrawBoxUtil.getTransformedSpatialPoint(box, null);
                            Coordinate p0 = sp3.getCoordinate(0);
                            Coordinate p1 = sp3.getCoordinate(1);
                            Coordinate p2 = sp3.getCoordinate(2);
                            Coordinate p3 = sp3.getCoordinate(3);
                            coordinates.clear();
                            coordinates.add(new CRSCoordinate(targetCRS, p0));
                            coordinates.add(new CRSCoordinate(targetCRS, p1));
                            coordinates.add(new CRSCoordinate(targetCRS, p2));
                            coordinates.add(new CRSCoordinate(targetCRS, p3));
                        } else {
                            SpatialLine line = DrawUtil.createSpatialLineFromPointPair(origin, eyeLocation);
                            DrawGraphicsUtil.drawSpatialLine(line, projection, graphics,
                                    GraphicAttributes.COLOR_SPATIAL_BOX, 0.25f, 1.5f);
                            DrawGraphicsUtil.drawSpatialPoints(line, projection, graphics,
                                    attributes.getHandler(), attributes.getHandlerComposite());
                            coordinates.clear();
                            coordinates.add(new CRSCoordinate(targetCRS, origin.getCoordinate()));
                            coordinates.add(new CRSCoordinate(targetCRS, eyeLocation.getCoordinate()));
                        }
                    } else {
                        // Without an eye location only the origin handle is drawn, and coordinates
                        // holds one entry.
                        DrawGraphicsUtil.drawSpatialPoint(origin, projection, graphics,
                                attributes.getHandler(), attributes.getHandlerComposite());
                        coordinates.clear();
                        coordinates.add(new CRSCoordinate(targetCRS, origin.getCoordinate()));
                    }
                }
            }
        } else if (this.measureManager.is1ClickDrawMode()) {
            // The single click completes the box at once.
            if (pointMeasurements.length == 1 && viewerMeasurements.length == 1) {
                ArrayList<OPoint3D> points = DrawUtil.getWorldPositions(pointMeasurements, targetCRS);
                if (points.size() == 1) {
                    OPoint3D origin = points.get(0);
                    String modelResourceId = attributes.getModelResourceId();
                    // The box size comes from the model manager for the attributes' model resource
                    // in this viewer, and the click gives its position.
                    SpatialBoxObject sbo = DrawBoxUtil.createSpatialBoxObjectWith1Point(targetCRS, origin,
                            this.measureManager.getMeasureModelManager().getSizeSpatialBox(viewerComponent.getMapViewer(), modelResourceId),
                            viewerComponent);
                    // Completes with the same store, focus, label, refresh, symbol placement and
                    // clearing sequence as the other modes.
                    boxObject = sbo;
                    focusViewsOnBox();
                    setLabels();
                    measureManager.refresh(true);

                    SpatialBox box = sbo.getTransformedSpatialBox(targetCRS);
                    String symbolPlacementId = attributes.getSymbolPlacementId();
                    measureManager.checkSymbolPlacement(viewerComponent.getMapViewer(), box,
                    modelResourceId, symbolPlacementId);

                    measureManager.clearViewerMeasurements();
                    clearResults(-1);
                }
            }
        }
    }

    @Override
    public String getCRS() {
        // The CRS of the stored box, or null when there is no result.
        if (boxObject == null) {
            return null;
        } else {
            return boxObject.getCRS();
        }
    }

    @Override
    public boolean canStopMeasurement() {
        return false;
    }

    // ------------------------------ Map 2D ---------------------------------------
    @Override
    public boolean isMeasureOnMap2DPossible() {
        return false;
    }

    @Override
    public void getMeasureMap2Actions(Measure2DActions measureActions) {
    }

    /**
     * Hit test for a stored box annotation on the 2D map: the first four corners form the
     * footprint, which is transformed to screen space and tested with a point-in-area check.
     */
    public static boolean cursorSpatialObjectOnMap2D(AffineTransform affineTransform, OPoint3D eyeLocation,
                                                     SpatialObject so, Point mapPoint) {
        if (so instanceof SpatialPoint) {
            // Objects that DrawUtil.canHovering rejects for the eye location report no hit, as in
            // the 3D test.
            boolean inFrontView = DrawUtil.canHovering(eyeLocation, so);
            if (!inFrontView) {
                return false;
            }
            SpatialPoint sp2 = (SpatialPoint) so;
            Coordinate p0 = sp2.getCoordinate(0);
            Coordinate p1 = sp2.getCoordinate(1);
            Coordinate p2 = sp2.getCoordinate(2);
            Coordinate p3 = sp2.getCoordinate(3);
            // The corners go in as 0, 1, 3, 2, the same order used wherever a footprint is built
            // in this class; keep the order in step across these places.
            SpatialArea sa = DrawUtil.createSpatialAreaFromPointTripletCoordinates(p0, p1, p3, p2);
            SPath spath = sa.getPath();
            // The footprint path is mapped to screen pixels with the affine transform; a null
            // result gives no hit.
            spath = DrawUtil.transformSPath(spath, affineTransform);
            if (spath != null) {
                // Unlike the 3D test, which uses a bounding rectangle, this tests the footprint
                // polygon itself.
                return AreaContains.isPointInsideAreaPath(mapPoint.getX(), mapPoint.getY(), spath);
            }
        }
        return false;
    }

    /**
     * Draws a stored box annotation on the 2D map as its footprint, built from the first four
     * corners of a SpatialPoint; other object types are ignored.
     */
    public static void drawSpatialObjectOnMap2D(MeasureManager measureManager,
                                                Graphics2D graphics, AffineTransform affineTransform,
                                                String targetCRS, SpatialObject so1, SpatialBounds displayBounds,
                                                GraphicAttributes attributes, boolean hover,
                                                String hotspotListId, DisplayHotspotList tooltipHotspots,
                                                Point mapPoint) {
        if (so1 instanceof SpatialPoint) {
            SpatialPoint sp1 = (SpatialPoint) so1;
            Coordinate p0 = sp1.getCoordinate(0);
            Coordinate p1 = sp1.getCoordinate(1);
            Coordinate p2 = sp1.getCoordinate(2);
            Coordinate p3 = sp1.getCoordinate(3);
            SpatialArea sa = DrawUtil.createSpatialAreaFromPointTripletCoordinates(p0, p1, p3, p2);
            Color color = GraphicAttributes.COLOR_SPATIAL_BOX;
            // The outline uses the box color at alpha 0.5, or the hover color at 1.0 when hovered.
            float alpha = 0.5f;
            if (hover) {
                color = GraphicAttributes.COLOR_HOVER;
                alpha = 1.0f;
            }
            DrawGraphicsUtil.drawSpatialAreaOnMap2D(sa, affineTransform, graphics,
                    GraphicAttributes.FILL_COLOR_DEFAULT, 0.0f, color, alpha, 1.5f);
            // Draw centered text in the MBR
            if (!attributes.hasModelResourceId() && attributes.hasSymbolPlacementId()) {
                // Placeholder text goes at the 3D center of the footprint bounds, in the hover
                // color when hovered.
                OPoint3D center3D = sa.getBounds().getCenterPoint3D();
                Color colorText = attributes.getTextColorText();
                if (hover) {
                    colorText = GraphicAttributes.COLOR_HOVER;
                }
                DrawGraphicsUtil.drawTextWithoutBoxOnMap2D(graphics, affineTransform, center3D,
                        "<Choose Model>",
                        colorText);
            }

            // A tooltip hotspot is added only when a list is given and the footprint lies within
            // the display bounds; it is created with a null handler, whereas the 3D version passes
            // the caller's handler.
            if (tooltipHotspots != null) {
                if (DrawUtil.insideSpatialObject2(displayBounds, sa)) {
                    SPath spath = DrawUtil.transformSPath(sa.getPath(), affineTransform);
                    if (spath != null) {
                        SpatialBounds spatialBounds = DrawUtil.getExtendSpatialBoundsSpath(spath);
                        tooltipHotspots.add(DrawUtil.getDisplayHotspotWithBounds(null, hotspotListId, spatialBounds));
                    }
                }
            }

            // A mouse point, when given, draws the attributes' tooltip at that point.
            if (mapPoint != null) {
                DrawGraphicsUtil.drawTooltipWithPoint(graphics, mapPoint, attributes);
            }

            // The hyperlink label is placed from the screen bounds of the transformed footprint,
            // under the same display-bounds check as the hotspot.
            if (attributes.hasHyperlinkLabel()) {
                if (DrawUtil.insideSpatialObject2(displayBounds, sa)) {
                    SPath spath = DrawUtil.transformSPath(sa.getPath(), affineTransform);
                    if (spath != null) {
                        SpatialBounds spatialBounds = DrawUtil.getExtendSpatialBoundsSpath(spath);
                        DrawGraphicsUtil.drawLabelPoint(graphics, spatialBounds, attributes.getHyperlinkLabel(), attributes);
                    }
                }
            }
        }
    }

    /**
     * Draws the 2D map view of the box. A stored result is drawn from boxObject in the view's CRS.
     * Otherwise the corner list left by the last 3D preview draw is drawn, so a 3D draw has to run
     * first for anything to appear here. The count of stored corners picks the shape: 1 draws a
     * handle, 2 a line and 4 a footprint; 0 or 3 draws nothing.
     */
    @Override
    public void drawOnMap2D(Graphics2D graphics, PointMeasurement[] pointMeasurements, ViewDefinition viewDefinition,
                            AffineTransform affineTransform, OPoint3D eyeLocation, GraphicAttributes attributes) {
        if (hasResults()) {
            // Stored result and does not use the viewerMeasurements
            SpatialPoint sp1 = this.boxObject.getTransformedSpatialPoint(viewDefinition.getCRS());
            // The first four corners of the box, in the view's CRS, form the footprint in the
            // usual 0, 1, 3, 2 order.
            Coordinate p0 = sp1.getCoordinate(0);
            Coordinate p1 = sp1.getCoordinate(1);
            Coordinate p2 = sp1.getCoordinate(2);
            Coordinate p3 = sp1.getCoordinate(3);
            SpatialArea sa = DrawUtil.createSpatialAreaFromPointTripletCoordinates(p0, p1, p3, p2);
            DrawGraphicsUtil.drawSpatialAreaOnMap2D(sa, affineTransform, graphics,
                    GraphicAttributes.FILL_COLOR_DEFAULT, 0.0f, GraphicAttributes.COLOR_SPATIAL_BOX, 0.5f, 1.5f);
            // Corner handles are drawn over the footprint, and a green handle marks the 2D center
            // of its bounds.
            DrawGraphicsUtil.drawSpatialObjectOnMap2D(sa, affineTransform, graphics,
                    attributes.getHandler(), attributes.getHandlerComposite());
            Coord2dDouble center2D = sa.getBounds().getCenter2D();
            DrawGraphicsUtil.drawSpatialCoordinateOnMap2D(center2D, affineTransform, graphics,
                    attributes.getVertexHandlerGreen(), attributes.getHandlerComposite());
            // Draw centered text in the MBR
            if (!attributes.hasModelResourceId() && attributes.hasSymbolPlacementId()) {
                OPoint3D center3D = sa.getBounds().getCenterPoint3D();
                DrawGraphicsUtil.drawTextWithoutBoxOnMap2D(graphics, affineTransform, center3D,
                        "<Choose Model>",
                        attributes.getTextColorText());
            }

            if (attributes.hasHyperlinkLabel()) {
                SPath spath = DrawUtil.transformSPath(sa.getPath(), affineTransform);
                if (spath != null) {
                    SpatialBounds spatialBounds = DrawUtil.getExtendSpatialBoundsSpath(spath);
                    DrawGraphicsUtil.drawLabelPoint(graphics, spatialBounds, attributes.getHyperlinkLabel(), attributes);
                }
            }
        } else if (coordinates.size() == 1) {
            // Preview corners are stored in the target CRS of the 3D draw and are transformed to
            // the view's CRS here.
            Coordinate pt1 = this.coordinates.get(0).transformTo(viewDefinition.getCRS()).getCoordinate();
            DrawGraphicsUtil.drawSpatialCoordinateOnMap2D(pt1, affineTransform, graphics,
                    attributes.getHandler(), attributes.getHandlerComposite());

        } else if (coordinates.size() == 2) {
            // Two corners: a line with a handle at each end.
            Coordinate pt1 = this.coordinates.get(0).transformTo(viewDefinition.getCRS()).getCoordinate();
            Coordinate pt2 = this.coordinates.get(1).transformTo(viewDefinition.getCRS()).getCoordinate();
            SpatialLine line = DrawUtil.createSpatialLineFromCoordinatePair(pt1, pt2);
            DrawGraphicsUtil.drawSpatialLineOnMap2D(line, affineTransform, graphics,
                    GraphicAttributes.COLOR_SPATIAL_BOX, 0.5f, 1.5f);
            DrawGraphicsUtil.drawSpatialCoordinateOnMap2D(pt1, affineTransform, graphics,
                    attributes.getHandler(), attributes.getHandlerComposite());
            DrawGraphicsUtil.drawSpatialCoordinateOnMap2D(pt2, affineTransform, graphics,
                    attributes.getHandler(), attributes.getHandlerComposite());
        } else if (coordinates.size() == 4) {
            // Four corners: the preview footprint, four corner handles and a green center handle,
            // as for a stored result.
            Coordinate pt1 = this.coordinates.get(0).transformTo(viewDefinition.getCRS()).getCoordinate();
            Coordinate pt2 = this.coordinates.get(1).transformTo(viewDefinition.getCRS()).getCoordinate();
            Coordinate pt3 = this.coordinates.get(2).transformTo(viewDefinition.getCRS()).getCoordinate();
            Coordinate pt4 = this.coordinates.get(3).transformTo(viewDefinition.getCRS()).getCoordinate();
            SpatialArea sa = DrawUtil.createSpatialAreaFromPointTripletCoordinates(pt1, pt2, pt4, pt3);
            DrawGraphicsUtil.drawSpatialAreaOnMap2D(sa, affineTransform, graphics,
                    GraphicAttributes.FILL_COLOR_DEFAULT, 0.0f, GraphicAttributes.COLOR_SPATIAL_BOX, 0.5f, 1.5f);
            DrawGraphicsUtil.drawSpatialCoordinateOnMap2D(pt1, affineTransform, graphics,
                    attributes.getHandler(), attributes.getHandlerComposite());
            DrawGraphicsUtil.drawSpatialCoordinateOnMap2D(pt2, affineTransform, graphics,
                    attributes.getHandler(), attributes.getHandlerComposite());
            DrawGraphicsUtil.drawSpatialCoordinateOnMap2D(pt3, affineTransform, graphics,
                    attributes.getHandler(), attributes.getHandlerComposite());
            DrawGraphicsUtil.drawSpatialCoordinateOnMap2D(pt4, affineTransform, graphics,
                    attributes.getHandler(), attributes.getHandlerComposite());
            Coord2dDouble center2D = sa.getBounds().getCenter2D();
            DrawGraphicsUtil.drawSpatialCoordinateOnMap2D(center2D, affineTransform, graphics,
                    attributes.getVertexHandlerGreen(), attributes.getHandlerComposite());
        }
    }

    // ------------------------------- Data object ----------------------------------
    @Override
    public MeasureObject[] getMeasureObjects() {
        // Returns null; the result is exposed only through getSpatialObject.
        return null;
    }

    @Override
    public MeasureObject getSpatialObject(String targetCRS) {
        if (!hasResults()) {
            return null;
        } else {
            // Converts the stored box through MeasureObjectUtil for the requested CRS.
            return MeasureObjectUtil.getSpatialObject(this.boxObject, targetCRS);
        }
    }

    @Override
    public MeasureObject getSpatialObject2(int index, String targetCRS) {
        return null;
    }

    @Override
    public ArrayList<MeasureObject> getSpatialObjects(int minimalZ, String targetCRS) {
        return null;
    }

    @Override
    public ArrayList<MeasureObject> getDetectedFeatures() {
        return null;
    }

    // ------------------------------ Mouse click -----------------------------------
    @Override
    public boolean checkWhenMeasureIn2Viewers(List<ViewerMeasurement> list) {
        // Decides whether enough viewer measurements exist to finish: at least three in the
        // three-click mode, at least two in the two-click mode, and at least one otherwise. For
        // example, one measurement in the two-click mode returns false.
        if (this.measureManager.is3ClicksDrawMode()) {
            if (list.size() >= 3) {
                return true;
            } else {
                return false;
            }
        } else if (this.measureManager.is2ClicksDrawMode()) {
            if (list.size() >= 2) {
                return true;
            } else {
                return false;
            }
        } else {
            if (list.size() > 0) {
                return true;
            } else {
                return false;
            }
        }
    }

    @Override
    public boolean canReplaceMeasureHandle(ViewerComponent viewerComponent, ViewerMeasurement[] viewerMeasurements, MouseEvent mouseEvent) {
        return false;
    }

    @Override
    public void replaceMeasureHandle(ViewerComponent viewerComponent, ViewerMeasurement[] viewerMeasurements, MouseEvent mouseEvent) {
    }

    @Override
    public boolean canRemoveMeasureHandle(ViewerComponent viewerComponent, MouseEvent mouseEvent) {
        return false;
    }

    @Override
    public void removeMeasureHandle(ViewerComponent viewerComponent, MouseEvent mouseEvent) {
    }

    @Override
    public boolean canStopMeasurementAfterDoubleClick(List<PointMeasurement> list) {
        return false;
    }

    @Override
    public boolean aboveLineSegment(ViewerComponent viewerComponent, ViewerMeasurement[] viewerMeasurements, MouseEvent mouseEvent) {
        return false;
    }

    // Add a measure point on an existing line
    @Override
    public boolean addPointWhenAboveLineSegment(MapViewer mapViewer, ViewerMeasurement[] viewerMeasurements, MouseEvent mouseEvent2) {
        return false;
    }

    @Override
    public void setSaved() {
        this.saved = true;
    }

    @Override
    public void clearSaved() {
        this.saved = false;
    }

    @Override
    public boolean isSaved() {
        return this.saved;
    }

    // ------------------ 3D box -------------------------------
    @Override
    public void setNewSpatialObject(String crs, SpatialObject so) {
        // Rebuilds the box from annotation data; labels are refreshed only when that produced a
        // box, because setLabels needs a non-null boxObject.
        boxObject = SpatialBoxObject.getSpatialBoxObjectAnnotations(crs, so);
        if (hasResults()) {
            setLabels();
        }
    }

    @Override
    public void changedMeasureOptions() {
    }

    // For drag and resize box
    @Override
    public SpatialBox getDisplayBox(String targetCRS) {
        if (!hasResults()) {
            return null;
        } else {
            return this.boxObject.getTransformedSpatialBox(targetCRS);
        }
    }

    // For drag and resize box
    @Override
    public void setDisplayBox(SpatialBox box) {
        // A dragged or resized box replaces the stored result, and the labels and manager size
        // display are refreshed from it.
        this.boxObject = new SpatialBoxObject(box);
        if (hasResults()) {
            setLabels();
        }
    }

    @Override
    public void createPointCloudSelection() {
    }

    @Override
    public DisplayHotspotList getDisplayHandles(String ids) {
        // Returns the hotspot list that drawMeasurement filled for this viewer id, or null if no
        // result has been drawn in that viewer yet.
        return this.hotspotLists.get(ids);
    }

    @Override
    public ArrayList<OPoint3D> getPixelPoints() {
        return null;
    }

    // Delegates the formula to the box object; null when there is no result
    @Override
    public Double getAttributeFormula(int id, String targetCRS, MapViewer mapViewer) {
        if (!hasResults()) {
            return null;
        } else {
            // The manager, target CRS and viewer are passed through to the box object, which
            // computes the value.
            return this.boxObject.getAttributeFormula(this.measureManager,
            id, targetCRS, mapViewer);
        }
    }

    @Override
    public Integer getAttributeFormulaInt(int id) {
        if (!hasResults()) {
            return null;
        }
        if (id == MeasureAttributeFunction.ATTACHMENTS) {
            return null;
        }
        return null;
    }

    public static ArrayList<Integer> getMeasureAttributeFunctions() {
        return null;
    }

    @Override
    public boolean hasCursor(DisplayHotspot hs) {
        // Every hotspot handled here reports a cursor.
        return true;
    }

    @Override
    public Cursor getCursor(DisplayHotspot hs) {
        // The cursor comes from DragBoxHandle for the given hotspot, matching the handles that
        // drawClipBox registered in drawMeasurement.
        return DragBoxHandle.getCursor(hs);
    }

    @Override
    public void mouseEntered(DisplayHotspot hs, MouseEvent mouseEvent) {
    }

    @Override
    public void mouseExited(DisplayHotspot hs, MouseEvent mouseEvent) {
    }

    @Override
    public void mouseMoved(DisplayHotspot hs, MouseEvent mouseEvent) {
    }

    @Override
    public boolean acceptsClick(DisplayHotspot hs, MouseEvent e) {
        // Clicks on every hotspot handled here are accepted.
        return true;
    }

    @Override
    public void doClick(DisplayHotspot hs, MouseEvent mouseEvent) {
    }
}
