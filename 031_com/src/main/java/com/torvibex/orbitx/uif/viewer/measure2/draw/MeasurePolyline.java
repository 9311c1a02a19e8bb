/*
 * Drives one polyline measurement in the 3D viewers and on the 2D map. While no result exists, the
 * draw methods render the clicked points as a growing line. Once at least two world positions are
 * available and the measure state allows it, they build the result in MeasureManager.INTERN_CRS,
 * focus the views, fill the length labels and ask the manager to refresh. After that, every draw
 * and query converts the stored object into the requested coordinate system on demand. The crs
 * field doubles as the result flag, so clearing it makes the control collect points again. The
 * static methods draw or hit-test any SpatialLine without touching instance state.
 */
package com.torvibex.orbitx.uif.viewer.measure2.draw;

import com.torvibex.orbit.core.coordinate.system.util.DisplayCRSUtil;
import com.torvibex.orbit.core.geom.OPoint3D;
import com.torvibex.orbit.core.object.spatial.SpatialBounds;
import com.torvibex.orbit.core.object.spatial.SpatialBox;
import com.torvibex.orbit.core.object.spatial.SpatialLine;
import com.torvibex.orbit.core.object.spatial.SpatialObject;
import com.torvibex.orbit.core.render.ObjectProjection;
import com.torvibex.orbit.core.render.ViewDefinition;
import com.torvibex.orbit.core.render.ViewProjection;
import com.torvibex.orbit.core.render.display.DisplayHotspotHandler;
import com.torvibex.orbit.core.render.display.DisplayHotspotList;
import com.torvibex.orbit.core.spath.SPath;
import com.torvibex.orbitx.uif.util.unit.UnitManager;
import com.torvibex.orbitx.uif.viewer.MapViewer;
import com.torvibex.orbitx.uif.viewer.ViewerComponent;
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
import com.torvibex.tool.Numbers;
import com.torvibex.tool.setting.Settings;

import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.awt.geom.AffineTransform;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Holds at most one polyline result. crs and measureObject are assigned together in every build
 * path and cleared together in clearResults. labelTexts caches the formatted lengths that
 * getInfoProperties and the label drawing read by key.
 */
public class MeasurePolyline extends MeasureControl {

    /**
     * Supplies unit formatting, view focusing, refresh, bounds display and the linear-reference
     * and center-Z values. The constructor also hands it to editUtil.
     */
    private MeasureManager manager;

    /**
     * Non-null exactly when a result exists, because hasResults tests this field. Whenever it is
     * set it holds MeasureManager.INTERN_CRS, and getAttributeFormula uses it as the source CRS
     * when converting vertex coordinates.
     */
    private String crs;
    /**
     * Result geometry in the CRS held by crs. Draws and queries convert it to the caller's
     * coordinate system with transformTo or MeasureObjectUtil and never overwrite it with a
     * converted copy.
     */
    private MeasureObject measureObject;

    /**
     * Formatted lengths under the keys lengthXYZ, lengthXY and lengthZ. setLabels clears the map
     * before filling it, so values from an earlier result never survive a new one.
     */
    private HashMap<String, String> labelTexts;

    /**
     * Set by setSaved and reset by both clearSaved and clearResults, so a fresh measurement always
     * starts unsaved.
     */
    private boolean saved;

    /**
     * Receives the manager and this control at construction. The handle and segment editing
     * methods below forward to it unchanged.
     */
    private EditUtil editUtil;

    /**
     * Creates the edit helper before any input arrives. crs is left null, so the control starts
     * with no result and the first draw call collects points.
     */
    public MeasurePolyline(MeasureManager manager) {
        this.manager = manager;
        this.editUtil = new EditUtil(manager, this, true);

        labelTexts = new HashMap<String, String>();
    }

    @Override
    public int getType() {
        return MeasureControlType.LINE;
    }

    @Override
    public int getMeasureType() {
        return 5;
    }

    @Override
    public int getMode() {
        return 10;
    }

    /**
     * Reuses the static title, so the description and the panel title always show the same
     * localized text.
     */
    @Override
    public String getDescription() {
        return getTitle();
    }

    /**
     * Static so callers can get the title without an instance. The language key is passed together
     * with Polyline as the second argument.
     */
    public static String getTitle() {
        return Settings.getLanguage("ext_panorama.measure.control.panel.title.polyline","Polyline");
    }

    @Override
    public boolean acceptsMeasureClick() {
        return true;
    }

    /**
     * measureCase is ignored: every case drops the whole polyline. Nulling crs makes hasResults
     * false, so the next draw call goes back to collecting points. Clearing labelTexts and saved
     * ensures nothing from the old line leaks into the new one.
     */
    @Override
    public void clearResults(int measureCase) {

        crs = null;
        measureObject = null;
        labelTexts.clear();

        saved = false;
    }

    /**
     * Returns the result rows in a fixed order: Length XY, Length XYZ, Length Z, the manager's
     * linear-reference and center-Z rows, then Error or a default row, padded to
     * MAX_LABELS_RESULT. Without a result the same labels appear with empty values. The panel
     * therefore keeps the same layout before and after a line is completed.
     */
    @Override
    public ArrayList<InfoProperty> getInfoProperties(double error, boolean defaultMode) {

        if(!hasResults())
        {
            // The second argument true to the manager calls marks the empty variant. The filled
            // branch passes false, so both branches get the same manager rows.
            ArrayList<InfoProperty> props = new ArrayList<InfoProperty>();
            props.add(InfoProperty.createEmpty(Settings.getLanguage("ext_panorama.measure.control.panel.label.lenxy","Length XY")));
            props.add(InfoProperty.createEmpty(Settings.getLanguage("ext_panorama.measure.control.panel.label.lenxyz","Length XYZ")));
            props.add(InfoProperty.createEmpty(Settings.getLanguage("ext_panorama.measure.control.panel.label.lenz","Length Z")));
            manager.addLinearReferenceInfoProperty(props, true);
            manager.addCenterZRangeInfoProperty(props, true);

            // defaultMode swaps the error row for a default row. The row count is the same in both
            // modes, so later rows never move.
            if(!defaultMode)
                props.add(InfoProperty.createEmpty(Settings.getLanguage("ext_panorama.measure.control.panel.label.error","Error")));
            else
                props.add(InfoProperty.getDefaultInfoProperty());

            // Pads with default rows. For example, with a limit of 8 and six rows already present,
            // rows 6 and 7 are appended. A list already at or over the limit is returned
            // unchanged, never truncated.
            for(int i = props.size(); i < MeasureManager.MAX_LABELS_RESULT; i++)
                props.add(InfoProperty.getDefaultInfoProperty());

            return props;
        }
        else
        {
            // Reads the strings cached by setLabels. A key missing from the map would give null
            // here, which is why every assignment of measureObject in this class is followed by
            // setLabels.
            String valLenXYZ = labelTexts.get("lengthXYZ");
            String valLenXY = labelTexts.get("lengthXY");
            String valLenZ = labelTexts.get("lengthZ");

            ArrayList<InfoProperty> props = new ArrayList<InfoProperty>();
            // The unit suffix is read from the manager on every call. The value text is whatever
            // setLabels cached last, so both must be refreshed together after a unit change.
            props.add(new InfoProperty("lengthXY", Settings.getLanguage("ext_panorama.measure.control.panel.label.lenxy","Length XY"),
                    valLenXY, UnitManager.getSuffixUnit(manager.getDisplayUnit())));
            props.add(new InfoProperty("lengthXYZ", Settings.getLanguage("ext_panorama.measure.control.panel.label.lenxyz","Length XYZ"),
                    valLenXYZ, UnitManager.getSuffixUnit(manager.getDisplayUnit())));
            props.add(new InfoProperty("lengthZ", Settings.getLanguage("ext_panorama.measure.control.panel.label.lenz","Length Z"),
                    valLenZ, UnitManager.getSuffixUnit(manager.getDisplayUnit())));
            manager.addLinearReferenceInfoProperty(props, false);
            manager.addCenterZRangeInfoProperty(props, false);

            // The error value comes from the caller and is formatted here with an empty unit
            // suffix, unlike the three length rows.
            if(!defaultMode)
                props.add(new InfoProperty("errorXYZ", Settings.getLanguage("ext_panorama.measure.control.panel.label.error","Error"),
                        Numbers.doubleToString(error, 3), ""));
            else
                props.add(InfoProperty.getDefaultInfoProperty());

            for(int i = props.size(); i < MeasureManager.MAX_LABELS_RESULT; i++)
                props.add(InfoProperty.getDefaultInfoProperty());

            return props;
        }
    }

    /**
     * Precondition: measureObject is set. Computes all three lengths in INTERN_CRS in one call.
     * The returned array holds XYZ at index 0, XY at 1 and Z at 2. Each length is formatted and
     * stored under its key, then the object's bounds coordinate is pushed to the manager.
     */
    @Override
    public void setLabels() {

        labelTexts.clear();

        // Lengths are measured in INTERN_CRS, whatever view created the measurement, so the panel
        // values do not change with the display CRS.
        double[] lens = MeasureObjectUtil.calculateLengths(measureObject, MeasureManager.INTERN_CRS);
        // Each value is formatted with the arguments 3 and false. The on-line length texts in the
        // draw methods pass 2 and true instead.
        String lengthXYZText = manager.getUnitValue1(lens[0], 3, false);
        labelTexts.put("lengthXYZ", lengthXYZText);

        String lengthXYText = manager.getUnitValue1(lens[1], 3, false);
        labelTexts.put("lengthXY", lengthXYText);

        String lengthZText = manager.getUnitValue1(lens[2], 3, false);
        labelTexts.put("lengthZ", lengthZText);

        // Keeps the manager's bounds readout in step with the geometry that was just labelled.
        manager.setBoundsCoordinate(measureObject.getCRSCoordinateFromBounds());
    }

    /**
     * Moves every view to a coordinate derived from the result. Only the click-driven build paths
     * call it; setNewSpatialObject does not.
     */
    private void focusViews() {

        manager.focusAllViews(measureObject.getCRSCoordinateForFocusViews(manager));
    }

    /**
     * Keyed on crs rather than measureObject. That is equivalent here because the two are always
     * set and cleared together.
     */
    @Override
    public boolean hasResults() {
        if(crs != null)
            return true;
        else
            return false;
    }

    /**
     * Hit test for a stored line in a 3D view. It returns true only for a SpatialLine that passes
     * DrawUtil.canHovering, projects into the view, and has extended screen bounds containing
     * point. Any other object type or a null projection gives false.
     */
    public static boolean cursorSpatialObject(ViewProjection viewProj, OPoint3D posScreen, SpatialObject spatialObject, Point point) {

        if(spatialObject instanceof SpatialLine) {

            // canHovering is checked first; when it fails, the projection below is never computed.
            if (!DrawUtil.canHovering(posScreen, spatialObject))
                return false;

            // Projecting puts the path in screen space, so the bounds test compares pixels with
            // the mouse point.
            SpatialObject spatialObjectProj = ObjectProjection.projectSpatialObject(spatialObject, null, viewProj);
            if(spatialObjectProj != null) {
                SpatialBounds extendSpatialBounds = DrawUtil.getExtendSpatialBoundsSpath(spatialObjectProj.getPath());
                // This is a box test: a point anywhere inside the line's extended rectangle counts
                // as a hit, not only points close to the line itself.
                return extendSpatialBounds.containsXY(point.getX(), point.getY());
            }
            return false;
        }
        return false;
    }

    /**
     * Draws any stored SpatialLine in a 3D view, independent of this instance's result; non-line
     * objects are ignored. The order is line, arrowheads, length and angle texts, hover frame,
     * then hotspot, tooltip and hyperlink label, so later items paint over earlier ones.
     */
    public static void drawSpatialObject(MeasureManager manager, Graphics2D g2, ViewProjection viewProjection, SpatialObject spatialObject,
                                         Rectangle viewScreen, GraphicAttributes attr, boolean isHover,
                                         DisplayHotspotHandler hotspotHandler, String coordInfo, DisplayHotspotList hotspots,
                                         Point pointLabelHyperlink) {

        if(spatialObject instanceof SpatialLine) {

            SpatialLine spatialLine = (SpatialLine) spatialObject;

            //draw line
            DrawGraphicsUtil.drawSpatialLine(spatialLine, viewProjection, g2, attr.getLineColor(), attr.getLineComposite(), attr.getLineStroke());

            // Each arrowhead is drawn from the segment that getNewPart returns for one end: true
            // here, false for the last arrowhead below. The two boolean flags passed to
            // drawArrowheads are swapped between the two cases. A null segment draws nothing.
            if(attr.getShowFirstArrowhead()) {
                SpatialLine spatialLineSegment = DrawUtil.getNewPart(spatialLine, true);
                if (spatialLineSegment != null) {
                    DrawGraphicsUtil.drawArrowheads(g2, viewProjection, DrawUtil.getPosition(spatialLineSegment, true),
                            DrawUtil.getPosition(spatialLineSegment, false), true, false, attr.getLineColor(), attr.getLineComposite());
                }
            }
            if(attr.getShowLastArrowhead()) {
                SpatialLine spatialLineSegment = DrawUtil.getNewPart(spatialLine, false);
                if (spatialLineSegment != null) {
                    DrawGraphicsUtil.drawArrowheads(g2, viewProjection, DrawUtil.getPosition(spatialLineSegment, true),
                            DrawUtil.getPosition(spatialLineSegment, false), false, true, attr.getLineColor(), attr.getLineComposite());
                }
            }

            if(attr.getShowLengthValue()) {
                // The line's coordinates are in the view CRS. Converting to INTERN_CRS before
                // measuring gives the length in the same CRS the result lengths use, whatever the
                // view projection.
                SpatialLine spatialLineInternal = spatialLine.transformCRS(viewProjection.getCRS(), MeasureManager.INTERN_CRS);
                double length = DrawUtil.getDistanceXYZ(MeasureManager.INTERN_CRS, spatialLineInternal);
                // Formatted with 2 and true, unlike the 3 and false used for the cached result
                // labels.
                DrawGraphicsUtil.drawLineValue(spatialLine, viewProjection, g2, manager.getUnitValue1(length, 2, true), attr.getTextColorText(), attr.getTextFont(), attr.getLabelComposite());
            }

            // Angle texts are drawn directly from the view-CRS line; only the length needs the CRS
            // conversion.
            if(attr.getShowAngleValuesLine()) {
                DrawGraphicsUtil.drawAnglesValue(spatialLine, viewProjection, g2, attr.getTextColorText(), attr.getTextFont(), attr.getLabelComposite());
            }

            // The hover frame uses the same projected, extended bounds as cursorSpatialObject, so
            // it outlines exactly the area that reacts to the mouse.
            if(isHover) {
                SpatialObject spatialObjectProj = ObjectProjection.projectSpatialObject(spatialObject, null, viewProjection);
                if(spatialObjectProj != null) {
                    SpatialBounds extendSpatialBounds = DrawUtil.getExtendSpatialBoundsSpath(spatialObjectProj.getPath());
                    DrawGraphicsUtil.drawHoverBounds(g2, extendSpatialBounds);
                }
            }

            //hotspots
            if(hotspots != null) {
                // A hotspot is registered only when the projected line lies inside viewScreen, so
                // off-screen lines add no clickable area. Its bounds match the hover box.
                SpatialObject spatialObject2 = ObjectProjection.projectSpatialObject(spatialObject, null, viewProjection);
                if (DrawUtil.insideSpatialObject(viewScreen, spatialObject2)) {
                    SpatialBounds extendSpatialBounds = DrawUtil.getExtendSpatialBoundsSpath(spatialObject2.getPath());
                    hotspots.add(DrawUtil.getDisplayHotspotWithBounds(hotspotHandler, coordInfo, extendSpatialBounds));
                }
            }

            // The tooltip is drawn whenever a point is passed, regardless of hover state.
            if(pointLabelHyperlink != null) {
                DrawGraphicsUtil.drawTooltipWithPoint(g2, pointLabelHyperlink, attr);
            }

            //hyperlinks
            if(attr.hasHyperlinkLabel()) {
                // Repeats the projection and on-screen test, so the hyperlink label is placed
                // against the same extended bounds as the hotspot.
                SpatialObject spatialObject2 = ObjectProjection.projectSpatialObject(spatialObject, null, viewProjection);
                if (DrawUtil.insideSpatialObject(viewScreen, spatialObject2)) {
                    SpatialBounds extendSpatialBounds = DrawUtil.getExtendSpatialBoundsSpath(spatialObject2.getPath());
                    DrawGraphicsUtil.drawLabelPoint(g2, extendSpatialBounds, attr.getHyperlinkLabel(), attr);
                }
            }
        }
    }

    /**
     * Serves two phases. With a result it redraws the stored line. Without one it decides whether
     * the clicked points are enough for a line. If so, it builds the result during this paint call
     * and asks the manager to refresh; otherwise it draws the points and connecting lines
     * collected so far.
     */
    @Override
    public void drawMeasurement(Graphics2D g2, ViewerComponent viewerComponent, PointMeasurement[] pointMeas, ViewerMeasurement[] measSquared,
                                ViewProjection viewProjection, String coordInfo, OPoint3D posScreen, Point pointLabelHyperlink,
                                Rectangle viewerBounds, GraphicAttributes attr, boolean isDrawHandles, boolean isHover, boolean isActive) {

        // The result stays in INTERN_CRS. Each paint converts it to coordInfo, and everything in
        // this branch draws that converted copy.
        if(hasResults()) {
            //draw line
            SpatialObject spatialObject = measureObject.transformTo(coordInfo).getObject();
            DrawGraphicsUtil.drawSpatialLine(spatialObject, viewProjection, g2, attr.getLineColor(), attr.getLineComposite(), attr.getLineStroke());

            if(attr.getShowFirstArrowhead()) {
                SpatialLine spatialLineSegment = DrawUtil.getNewPart(spatialObject, true);
                if (spatialLineSegment != null) {
                    DrawGraphicsUtil.drawArrowheads(g2, viewProjection, DrawUtil.getPosition(spatialLineSegment, true),
                            DrawUtil.getPosition(spatialLineSegment, false), true, false, attr.getLineColor(), attr.getLineComposite());
                }
            }
            // The last arrowhead uses the segment getNewPart returns for false, with the flag pair
            // swapped relative to the first arrowhead.
            if(attr.getShowLastArrowhead()) {
                SpatialLine spatialLineSegment = DrawUtil.getNewPart(spatialObject, false);
                if (spatialLineSegment != null) {
                    DrawGraphicsUtil.drawArrowheads(g2, viewProjection, DrawUtil.getPosition(spatialLineSegment, true),
                            DrawUtil.getPosition(spatialLineSegment, false), false, true, attr.getLineColor(), attr.getLineComposite());
                }
            }

            //draw handles
            DrawGraphicsUtil.drawSpatialPoints(spatialObject, viewProjection, g2, attr.getHandler(), attr.getHandlerComposite());

            //draw labels
            if(attr.showLabels())
                DrawGraphicsUtil.drawLineLabel(manager, spatialObject, viewProjection, g2, DrawUtil.getLabel(manager, labelTexts, "lengthXYZ", 1), attr.getTextColorLabels(), attr.getFontLabels(),
                        attr.getFillColorLabels(), attr.getFillCompositeLabels(), attr.getOutlineColorLabels(), attr.getOutlineCompositeLabels(), attr.getOutlineStrokeLabels());

            if(attr.getShowLengthValue()) {
                // The on-line length is taken from MeasureObjectUtil.getDistanceXYZ on the stored
                // object. The label above shows the cached lengthXYZ text from setLabels instead.
                double length = MeasureObjectUtil.getDistanceXYZ(measureObject);
                DrawGraphicsUtil.drawLineValue(spatialObject, viewProjection, g2, manager.getUnitValue1(length, 2, true), attr.getTextColorText(), attr.getTextFont(), attr.getLabelComposite());
            }

            // Angles are drawn on the converted copy, so they follow the current view's
            // coordinates.
            if(attr.getShowAngleValuesLine()) {
                DrawGraphicsUtil.drawAnglesValue(spatialObject, viewProjection, g2, attr.getTextColorText(), attr.getTextFont(), attr.getLabelComposite());
            }

            //hyperlinks
            if(attr.hasHyperlinkLabel()) {
                // Only a null projection suppresses the hyperlink label here. Unlike the static
                // variant, there is no on-screen test.
                SpatialObject spatialObject2 = ObjectProjection.projectSpatialObject(spatialObject, null, viewProjection);
                if(spatialObject2 != null) {
                    SpatialBounds extendSpatialBounds = DrawUtil.getExtendSpatialBoundsSpath(spatialObject2.getPath());
                    DrawGraphicsUtil.drawLabelPoint(g2, extendSpatialBounds, attr.getHyperlinkLabel(), attr);
                }
            }
        }
        else {
            // Starts false, so any failed condition below falls through to drawing the partial
            // line.
            boolean canCreateMeasureLine = false;
            ArrayList worldPositions = null;

            // Two points are the minimum. With a single click the line is never built, and the
            // else branch only draws what was clicked so far.
            if(pointMeas.length >= 2) {
                worldPositions = DrawUtil.getWorldPositions(pointMeas, coordInfo);
                // Re-checks the count on the positions actually returned for coordInfo, so the
                // line is built only from at least two positions.
                if(worldPositions.size() >= 2) {
                    // While the measure is active, a line may be built only once the two-viewer
                    // check passes. When the measure is not active, two positions are enough.
                    if(manager.getMeasureActive()) {
                        if(DrawUtil.measureIn2ViewersOK(manager, measSquared, pointMeas))
                            canCreateMeasureLine = true;
                    }
                    else {
                        canCreateMeasureLine = true;
                    }
                }
            }

            if(canCreateMeasureLine) {

                // Set before anything else because hasResults keys on it. From the next paint on,
                // this control draws the stored result instead of the clicked points.
                crs = MeasureManager.INTERN_CRS;
                // Converts the clicked positions from coordInfo into the internal CRS now held in
                // crs.
                measureObject = MeasureObjectUtil.getMeasureObjectLineFromMultiple3DPoints(worldPositions, coordInfo, crs);

                // Order matters: the object must exist before focusViews and setLabels read it.
                // refresh comes last, so the manager refreshes with the labels already filled.
                focusViews();
                setLabels();

                manager.refresh(true);
            }
            else {

                // With two viewers, the lines and handles are drawn from measSquared rather than
                // from world positions.
                if(!manager.isMeasureIn1Viewer()) {

                    //draw lines between points on two views
                    DrawGraphicsUtil.drawLinesWhenMeasureIn2Viewers(measSquared, viewProjection, g2, pointLabelHyperlink, attr.getLineColor(), attr.getLineComposite(),
                            attr.getLineStroke(), null);

                    //draw handles images
                    DrawGraphicsUtil.drawHandleImagesWhenMeasuresIn2Viewers(measSquared, viewProjection, g2, viewerBounds, attr.getHandler(), attr.getHandlerComposite());
                }
                else {

                    // The positions are fetched again here because worldPositions stays null when
                    // fewer than two points were clicked.
                    ArrayList points = DrawUtil.getWorldPositions(pointMeas, coordInfo);

                    //draw lines between points in map3d
                    DrawGraphicsUtil.drawLinesWhenMeasureIn1Viewer(points, viewProjection, g2, posScreen, attr.getLineColor(), attr.getLineComposite(),
                            attr.getLineStroke(), false);

                    DrawGraphicsUtil.drawHandleImagesWhenMeasureIn1Viewer(points, viewProjection, g2, viewerBounds, attr.getHandler(), attr.getHandlerComposite());
                }
            }
        }
    }

    /**
     * Null while no result exists, so it signals the same state as hasResults.
     */
    @Override
    public String getCRS() {
        return crs;
    }

    @Override
    public boolean canStopMeasurement() {
        return true;
    }

    @Override
    public boolean isMeasureOnMap2DPossible() {
        return true;
    }

    @Override
    public void getMeasureMap2Actions(Measure2DActions measure2DActions) {
        // Every 2D-map action is enabled for this control.
        measure2DActions.setAll();
    }

    /**
     * 2D-map counterpart of cursorSpatialObject. The path is mapped to screen pixels with
     * transform2D instead of a view projection, and a null transformed path counts as a miss.
     */
    public static boolean cursorSpatialObjectOnMap2D(AffineTransform transform2D, OPoint3D posScreen, SpatialObject spatialObject, Point point) {
        if(spatialObject instanceof SpatialLine) {

            if (!DrawUtil.canHovering(posScreen, spatialObject))
                return false;

            SpatialLine spatialLine = (SpatialLine)spatialObject;

            // Only the path is transformed; the box test below uses its extended bounds exactly as
            // in the 3D hit test.
            SPath spathProj = DrawUtil.transformSPath(spatialLine.getPath(), transform2D);
            if(spathProj != null) {
                SpatialBounds extendSpatialBounds = DrawUtil.getExtendSpatialBoundsSpath(spathProj);
                return extendSpatialBounds.containsXY(point.getX(), point.getY());
            }
            return false;
        }
        return false;
    }

    /**
     * Draws a stored SpatialLine on the 2D map in the same order as drawSpatialObject. The
     * visibility test for hotspots and hyperlink labels checks the untransformed object against
     * viewSpatialBounds, while every drawn box uses the path transformed by transform2D. Hotspots
     * are added with a null handler, unlike the 3D variant.
     */
    public static void drawSpatialObjectOnMap2D(MeasureManager manager, Graphics2D g2, AffineTransform transform2D, String crsView,
                                                SpatialObject spatialObject, SpatialBounds viewSpatialBounds,
                                                GraphicAttributes attr, boolean isHover, String coordInfo, DisplayHotspotList hotspots, Point pointLabelHyperlink) {

        if(spatialObject instanceof SpatialLine) {

            SpatialLine spatialLine = (SpatialLine) spatialObject;

            DrawGraphicsUtil.drawSpatialLineOnMap2D(spatialLine, transform2D, g2, attr.getLineColor(), attr.getLineComposite(), attr.getLineStroke());

            // Arrowheads follow the same getNewPart end selection and flag pairs as the 3D
            // drawing, but are placed with transform2D.
            if(attr.getShowFirstArrowhead()) {
                SpatialLine spatialLineSegment = DrawUtil.getNewPart(spatialLine, true);
                if (spatialLineSegment != null) {
                    DrawGraphicsUtil.drawArrowheadsOnMap2D(g2, transform2D, DrawUtil.getPosition(spatialLineSegment, true),
                            DrawUtil.getPosition(spatialLineSegment, false), true, false, attr.getLineColor(), attr.getLineComposite());
                }
            }
            if(attr.getShowLastArrowhead()) {
                SpatialLine spatialLineSegment = DrawUtil.getNewPart(spatialLine, false);
                if (spatialLineSegment != null) {
                    DrawGraphicsUtil.drawArrowheadsOnMap2D(g2, transform2D, DrawUtil.getPosition(spatialLineSegment, true),
                            DrawUtil.getPosition(spatialLineSegment, false), false, true, attr.getLineColor(), attr.getLineComposite());
                }
            }

            if(attr.getShowLengthValue()) {
                // crsView is the CRS of the line's coordinates. Converting to INTERN_CRS before
                // measuring keeps the shown length independent of the map's CRS.
                SpatialLine spatialLineInternal = spatialLine.transformCRS(crsView, MeasureManager.INTERN_CRS);
                double length = DrawUtil.getDistanceXYZ(MeasureManager.INTERN_CRS, spatialLineInternal);
                String lengthText = manager.getUnitValue1(length, 2, true);
                DrawGraphicsUtil.drawLineValueOnMap2D(spatialLine, transform2D, g2, lengthText, attr.getTextColorText(), attr.getTextFont(), attr.getLabelComposite());
            }

            if(attr.getShowAngleValuesLine()) {
                DrawGraphicsUtil.drawAnglesValueOnMap2D(spatialLine, transform2D, g2, attr.getTextColorText(), attr.getTextFont(), attr.getLabelComposite());
            }

            // The hover frame uses the same transformed, extended bounds as
            // cursorSpatialObjectOnMap2D.
            if(isHover) {
                SPath spath = DrawUtil.transformSPath(spatialLine.getPath(), transform2D);
                if(spath != null) {
                    SpatialBounds extendSpatialBounds = DrawUtil.getExtendSpatialBoundsSpath(spath);
                    DrawGraphicsUtil.drawHoverBounds(g2, extendSpatialBounds);
                }
            }

            //hotspots
            if(hotspots != null) {
                // The inside test runs in world coordinates against viewSpatialBounds, before any
                // transform, so lines outside the map extent are skipped cheaply.
                if(DrawUtil.insideSpatialObject2(viewSpatialBounds, spatialObject)) {
                    SPath spath = DrawUtil.transformSPath(spatialLine.getPath(), transform2D);
                    if(spath != null) {
                        SpatialBounds extendSpatialBounds = DrawUtil.getExtendSpatialBoundsSpath(spath);
                        hotspots.add(DrawUtil.getDisplayHotspotWithBounds(null, coordInfo, extendSpatialBounds));
                    }
                }
            }

            if(pointLabelHyperlink != null) {
                DrawGraphicsUtil.drawTooltipWithPoint(g2, pointLabelHyperlink, attr);
            }

            //hyperlinks
            if(attr.hasHyperlinkLabel()) {
                // The hyperlink label uses the same world-coordinate visibility test and
                // transformed bounds as the hotspot above.
                if(DrawUtil.insideSpatialObject2(viewSpatialBounds, spatialObject)) {
                    SPath spath = DrawUtil.transformSPath(spatialLine.getPath(), transform2D);
                    if(spath != null) {
                        SpatialBounds extendSpatialBounds = DrawUtil.getExtendSpatialBoundsSpath(spath);
                        DrawGraphicsUtil.drawLabelPoint(g2, extendSpatialBounds, attr.getHyperlinkLabel(), attr);
                    }
                }
            }
        }
    }

    /**
     * 2D-map version of drawMeasurement, with the coordinate system taken from
     * viewDefinition.getCRS(). Here a line is built only when the manager reports the measure as
     * not active. While it is active, the clicked points are drawn as an open polyline.
     */
    @Override
    public void drawOnMap2D(Graphics2D g2, PointMeasurement[] pointsMeas, ViewDefinition viewDefinition, AffineTransform transform2D, OPoint3D posScreen,
                            GraphicAttributes attr) {

        if(hasResults()) {
            //draw line
            SpatialObject spatialObject = measureObject.transformTo(viewDefinition.getCRS()).getObject();
            // The stored result is converted to the map CRS and drawn with transform2D.
            // Arrowheads, handles, labels and texts below all use this converted copy.
            DrawGraphicsUtil.drawSpatialLineOnMap2D(spatialObject, transform2D, g2, attr.getLineColor(), attr.getLineComposite(), attr.getLineStroke());

            if(attr.getShowFirstArrowhead()) {
                SpatialLine spatialLineSegment = DrawUtil.getNewPart(spatialObject, true);
                if (spatialLineSegment != null) {
                    DrawGraphicsUtil.drawArrowheadsOnMap2D(g2, transform2D, DrawUtil.getPosition(spatialLineSegment, true),
                            DrawUtil.getPosition(spatialLineSegment, false), true, false, attr.getLineColor(), attr.getLineComposite());
                }
            }
            if(attr.getShowLastArrowhead()) {
                SpatialLine spatialLineSegment = DrawUtil.getNewPart(spatialObject, false);
                if (spatialLineSegment != null) {
                    DrawGraphicsUtil.drawArrowheadsOnMap2D(g2, transform2D, DrawUtil.getPosition(spatialLineSegment, true),
                            DrawUtil.getPosition(spatialLineSegment, false), false, true, attr.getLineColor(), attr.getLineComposite());
                }
            }

            //draw handles
            DrawGraphicsUtil.drawSpatialObjectOnMap2D(spatialObject, transform2D, g2, attr.getHandler(), attr.getHandlerComposite());

            //draw labels
            if(attr.showLabels())
                DrawGraphicsUtil.drawLineLabelOnMap2D(spatialObject, transform2D, g2, DrawUtil.getLabel(manager, labelTexts, "lengthXYZ", 1), attr.getTextColorLabels(), attr.getFontLabels(),
                        attr.getFillColorLabels(), attr.getFillCompositeLabels(), attr.getOutlineColorLabels(), attr.getOutlineCompositeLabels(),
                        attr.getOutlineStrokeLabels());

            // As in the 3D path, the on-line length comes from MeasureObjectUtil on the stored
            // object, while the label uses the cached lengthXYZ text.
            if(attr.getShowLengthValue()) {
                double length = MeasureObjectUtil.getDistanceXYZ(measureObject);
                DrawGraphicsUtil.drawLineValueOnMap2D(spatialObject, transform2D, g2, manager.getUnitValue1(length, 2, true), attr.getTextColorText(), attr.getTextFont(), attr.getLabelComposite());
            }

            if(attr.getShowAngleValuesLine()) {
                DrawGraphicsUtil.drawAnglesValueOnMap2D(spatialObject, transform2D, g2, attr.getTextColorText(), attr.getTextFont(), attr.getLabelComposite());
            }

            //hyperlinks
            if(attr.hasHyperlinkLabel()) {
                // Places the hyperlink label against the transformed path's extended bounds; a
                // null transformed path skips it.
                SPath spath = DrawUtil.transformSPath(spatialObject.getPath(), transform2D);
                if(spath != null) {

                    SpatialBounds extendSpatialBounds = DrawUtil.getExtendSpatialBoundsSpath(spath);
                    DrawGraphicsUtil.drawLabelPoint(g2, extendSpatialBounds, attr.getHyperlinkLabel(), attr);
                }
            }
        }
        else {
            boolean canCreateMeasureLine = false;
            ArrayList worldPositions = null;

            // Example: two clicks while the measure is still active leave canCreateMeasureLine
            // false, so the else branch draws them. The first paint after the measure stops builds
            // the line.
            if(pointsMeas.length >= 2) {
                String coordInfo = viewDefinition.getCRS();
                worldPositions = DrawUtil.getWorldPositions(pointsMeas, coordInfo);
                if(worldPositions.size() >= 2) {
                    // No two-viewer check exists on this path; only the active flag decides.
                    if(!manager.getMeasureActive()) {
                        canCreateMeasureLine = true;
                    }
                }
            }

            if(canCreateMeasureLine) {

                // Same build sequence as drawMeasurement: crs first, then the object converted
                // from the map CRS, then focus, labels and refresh.
                crs = MeasureManager.INTERN_CRS;
                measureObject = MeasureObjectUtil.getMeasureObjectLineFromMultiple3DPoints(worldPositions, viewDefinition.getCRS(), crs);

                focusViews();
                setLabels();

                manager.refresh(true);
            }
            else {
                //draw the points and lines measured so far
                ArrayList subLine = DrawUtil.getWorldPositions(pointsMeas, viewDefinition.getCRS());

                // The points are re-read in the map CRS here because worldPositions is filled only
                // when at least two points exist.
                DrawGraphicsUtil.drawSpatialObjectPointsOnMap2D(subLine, transform2D, g2, attr.getLineColor(), attr.getLineComposite(), attr.getLineStroke(),
                        attr.getHandler(), attr.getHandlerComposite(), posScreen, false);
            }
        }
    }

    /**
     * Returns null, not an empty array, when nothing is measured. Otherwise it returns a new
     * one-element array holding the stored object itself, which is in INTERN_CRS.
     */
    @Override
    public MeasureObject[] getMeasureObjects() {
        if(measureObject == null)
            return null;

        return new MeasureObject[]{measureObject};
    }

    /**
     * Returns the result converted to coordInfo through MeasureObjectUtil, or null without a
     * result.
     */
    @Override
    public MeasureObject getSpatialObject(String coordInfo) {
        if(hasResults())
            return MeasureObjectUtil.getMeasureObjectLineFromMeasureObjectLine(measureObject, coordInfo);

        return null;
    }

    /**
     * Returns null for every measure case and coordinate system.
     */
    @Override
    public MeasureObject getSpatialObject2(int measureCase, String coordInfo) {
        return null;
    }

    /**
     * Returns null, not an empty list, when no result exists.
     */
    @Override
    public ArrayList<MeasureObject> getSpatialObjects(int measureCase, String coordInfo) {
        if(hasResults())
            return MeasureObjectUtil.getListMeasureObjectLinesFromMeasureObjectLine(measureObject, coordInfo);

        return null;
    }

    @Override
    public ArrayList<MeasureObject> getDetectedFeatures() {
        return null;
    }

    @Override
    public boolean checkWhenMeasureIn2Viewers(List<ViewerMeasurement> mapViewerMeasList) {
        return false;
    }

    /**
     * Handle editing goes to editUtil, which was given this control and the manager at
     * construction.
     */
    @Override
    public boolean canReplaceMeasureHandle(ViewerComponent viewerDraw, ViewerMeasurement[] measSquaresOneHandle, MouseEvent event) {
        return editUtil.canReplaceMeasureHandle(viewerDraw, measSquaresOneHandle, event);
    }

    @Override
    public void replaceMeasureHandle(ViewerComponent viewerDraw, ViewerMeasurement[] measSquaresOneHandle, MouseEvent event) {

        editUtil.replaceMeasureHandle(viewerDraw, measSquaresOneHandle, event);
    }

    @Override
    public boolean canRemoveMeasureHandle(ViewerComponent viewerDraw, MouseEvent event) {

        return editUtil.canRemoveMeasureHandle(viewerDraw, event, 2);
    }

    @Override
    public void removeMeasureHandle(ViewerComponent viewerDraw, MouseEvent event) {

        editUtil.removeMeasureHandle(viewerDraw, event);
    }

    /**
     * Requires at least two points, the same minimum the draw methods need to build a line. For
     * example, a list of one point returns false and a list of two or more returns true.
     */
    @Override
    public boolean canStopMeasurementAfterDoubleClick(List<PointMeasurement> pointMeas) {

        if(pointMeas.size() >= 2)
            return true;

        return false;
    }

    /**
     * Segment hover testing and point insertion are forwarded to editUtil unchanged.
     */
    @Override
    public boolean aboveLineSegment(ViewerComponent viewerDraw, ViewerMeasurement[] measSquaredOneLine, MouseEvent mouseEvent) {

        return editUtil.aboveLineSegment(viewerDraw, measSquaredOneLine, mouseEvent);
    }

    @Override
    public boolean addPointWhenAboveLineSegment(MapViewer mapViewer, ViewerMeasurement[] measSquaredOneLine, MouseEvent e) {

        return editUtil.addPointWhenAboveLineSegment(mapViewer, measSquaredOneLine, e);
    }

    @Override
    public void setSaved() {
        saved = true;
    }

    @Override
    public void clearSaved() {
        saved = false;
    }

    @Override
    public boolean isSaved() {
        return saved;
    }

    /**
     * Replaces the result with newSpatialObject converted from coordInfo to INTERN_CRS, then
     * rebuilds the labels. Any other object type is ignored and leaves an existing result
     * untouched. Unlike the click path, it neither focuses the views nor asks the manager to
     * refresh.
     */
    @Override
    public void setNewSpatialObject(String coordInfo, SpatialObject newSpatialObject) {

        if(newSpatialObject instanceof SpatialLine) {

            crs = MeasureManager.INTERN_CRS;
            measureObject = MeasureObjectUtil.getMeasureObjectLineFromSpatialLine((SpatialLine) newSpatialObject, coordInfo, crs);

            // Needed after every replacement so the panel and line labels show the new lengths
            // rather than the cached ones.
            setLabels();
        }
    }

    @Override
    public void changedMeasureOptions() {

    }

    /**
     * This control keeps no display box: the getter returns null and the setter discards its
     * argument.
     */
    @Override
    public SpatialBox getDisplayBox(String coordInfo) {
        return null;
    }

    @Override
    public void setDisplayBox(SpatialBox displayBox) {

    }

    @Override
    public void createPointCloudSelection() {

    }

    /**
     * Returns null rather than an empty list, both here and for the pixel points below.
     */
    @Override
    public DisplayHotspotList getDisplayHandles(String coordInfo) {
        return null;
    }

    @Override
    public ArrayList<OPoint3D> getPixelPoints() {
        return null;
    }

    /**
     * Returns one attribute value for the current result. It returns null when there is no result
     * or when the code does not apply to a polyline. Vertex coordinates are converted per call
     * from crs into coordInfo, lengths are measured in INTERN_CRS, and linear-reference and
     * center-Z values come from the manager without the line being passed.
     */
    @Override
    public Double getAttributeFormula(int attributeFunction, String coordInfo, MapViewer mapViewer) {

        // The check comes first because every branch below reads crs or measureObject.
        if(!hasResults()) {
            return null;
        }

        //Start point
        if(attributeFunction == MeasureAttributeFunction.POINT1_X) {
            // POINTn maps to vertex index n-1. For example, POINT1_X reads index 0 and POINT2_X
            // reads index 1.
            return new Double(DisplayCRSUtil.getPointX(crs, MeasureObjectUtil.getPositionIndex(measureObject, 0), coordInfo));
        }
        else if(attributeFunction == MeasureAttributeFunction.POINT1_Y) {
            return new Double(DisplayCRSUtil.getPointY(crs, MeasureObjectUtil.getPositionIndex(measureObject, 0), coordInfo));
        }
        else if(attributeFunction == MeasureAttributeFunction.POINT1_Z) {
            return new Double(DisplayCRSUtil.getPointZ(crs, MeasureObjectUtil.getPositionIndex(measureObject, 0), coordInfo));
        }
        else if(attributeFunction == MeasureAttributeFunction.POINT1_GROUND_HEIGHT) {
            // Ground height takes the point's Z in coordInfo and resolves it through mapViewer.
            return DrawUtil.getGroundHeight(mapViewer, DisplayCRSUtil.getPointZ(crs, MeasureObjectUtil.getPositionIndex(measureObject, 0), coordInfo));
        }

        //Second point
        else if(attributeFunction == MeasureAttributeFunction.POINT2_X) {
            return new Double(DisplayCRSUtil.getPointX(crs, MeasureObjectUtil.getPositionIndex(measureObject, 1), coordInfo));
        }
        else if(attributeFunction == MeasureAttributeFunction.POINT2_Y) {
            return new Double(DisplayCRSUtil.getPointY(crs, MeasureObjectUtil.getPositionIndex(measureObject, 1), coordInfo));
        }
        else if(attributeFunction == MeasureAttributeFunction.POINT2_Z) {
            return new Double(DisplayCRSUtil.getPointZ(crs, MeasureObjectUtil.getPositionIndex(measureObject, 1), coordInfo));
        }
        else if(attributeFunction == MeasureAttributeFunction.POINT2_GROUND_HEIGHT) {
            return DrawUtil.getGroundHeight(mapViewer, DisplayCRSUtil.getPointZ(crs, MeasureObjectUtil.getPositionIndex(measureObject, 1), coordInfo));
        }

        //Distances
        else if(attributeFunction == MeasureAttributeFunction.DISTANCE_XYZ) {
            // The distance attributes call MeasureObjectUtil without a CRS argument, while the
            // length attributes below pass INTERN_CRS explicitly.
            return MeasureObjectUtil.getDistanceXYZ(measureObject);
        }
        else if(attributeFunction == MeasureAttributeFunction.DISTANCE_XY) {
            return MeasureObjectUtil.getDistanceXY(measureObject);
        }
        else if(attributeFunction == MeasureAttributeFunction.DISTANCE_X) {
            return MeasureObjectUtil.getDistanceX(measureObject);
        }
        else if(attributeFunction == MeasureAttributeFunction.DISTANCE_Y) {
            return MeasureObjectUtil.getDistanceY(measureObject);
        }
        else if(attributeFunction == MeasureAttributeFunction.DISTANCE_Z) {
            return MeasureObjectUtil.getDistanceZ(measureObject);
        }

        //Lengths
        else if(attributeFunction == MeasureAttributeFunction.LENGTH_XYZ) {
            return MeasureObjectUtil.getLengthXYZ(measureObject, MeasureManager.INTERN_CRS);
        }
        else if(attributeFunction == MeasureAttributeFunction.LENGTH_XY) {
            return MeasureObjectUtil.getLengthXY(measureObject, MeasureManager.INTERN_CRS);
        }
        else if(attributeFunction == MeasureAttributeFunction.LENGTH_Z) {
            return MeasureObjectUtil.getLengthZ(measureObject, MeasureManager.INTERN_CRS);
        }

        else if(attributeFunction == MeasureAttributeFunction.AREA_XYZ) {
            // The area, curve, clearance, span, rail width, second-length, circle and center-point
            // codes all return null for this control.
            return null;
        }
        else if(attributeFunction == MeasureAttributeFunction.AREA_XY) {
            return null;
        }

        //Slope and slant
        else if(attributeFunction == MeasureAttributeFunction.SLOPE) {
            // Slope and slant are both computed from the stored object by MeasureObjectUtil.
            return  MeasureObjectUtil.getSlope(measureObject);
        }
        else if(attributeFunction == MeasureAttributeFunction.SLANT) {
            return  MeasureObjectUtil.getSlant(measureObject);
        }
        else if(attributeFunction == MeasureAttributeFunction.DISTANCE_OVER_CURVE) {
            return   null;
        }
        else if(attributeFunction == MeasureAttributeFunction.CLEARANCE) {
            return   null;
        }
        else if(attributeFunction == MeasureAttributeFunction.SPAN) {
            return   null;
        }

        //Linear reference length
        else if(attributeFunction == MeasureAttributeFunction.LREF_LENGTH) {
            // Comes from the manager; the line itself is not passed.
            return manager.getLinearReferenceAttributeFormulaLength();
        } else if(attributeFunction == MeasureAttributeFunction.WIDTH_RAIL) {
            return null;
        } else if(attributeFunction == MeasureAttributeFunction.LENGTH_XYZ_2) {
            return null;
        } else if(attributeFunction == MeasureAttributeFunction.LENGTH_XY_2) {
            return null;
        } else if(attributeFunction == MeasureAttributeFunction.LENGTH_Z_2) {
            return null;
        } else if(attributeFunction == MeasureAttributeFunction.RADIUS_CIRCLE) {
            return null;
        } else if(attributeFunction == MeasureAttributeFunction.CENTER_POINT_X) {
            return null;
        } else if(attributeFunction == MeasureAttributeFunction.CENTER_POINT_Y) {
            return null;
        } else if(attributeFunction == MeasureAttributeFunction.CENTER_POINT_Z) {
            return null;
        }

        //Linear reference distances
        else if(attributeFunction == MeasureAttributeFunction.LREF_DISTANCE_XYZ) {
            return manager.getLinearReferenceAttributeFormulaDistanceXYZ();
        } else if(attributeFunction == MeasureAttributeFunction.LREF_DISTANCE_XY) {
            return manager.getLinearReferenceAttributeFormulaDistanceXY();
        } else if(attributeFunction == MeasureAttributeFunction.LREF_DISTANCE_Z) {
            return manager.getLinearReferenceAttributeFormulaDistanceZ();
        }

        //Linear reference timestamp
        else if(attributeFunction == MeasureAttributeFunction.LREF_TIMESTAMP) {
            return manager.getLinearReferenceAttributeFormulaTimestamp();
        }

            //Center z value
        else if(attributeFunction == MeasureAttributeFunction.CENTER_Z_RANGE) {
            // The center-Z values also come from the manager, matching the center-Z row that
            // getInfoProperties requests.
            return manager.getCenterZRangeAttributeFormula();
        }
        else if(attributeFunction == MeasureAttributeFunction.CENTER_Z_MIN) {
            return  manager.getCenterZMinAttributeFormula();
        }
        else if(attributeFunction == MeasureAttributeFunction.CENTER_Z_MAX) {
            return  manager.getCenterZMaxAttributeFormula();
        }

        //Coordinates
        else if(attributeFunction == MeasureAttributeFunction.POINT3_X) {
            // The X, Y and Z groups below each cover POINT3 to POINT20, mapped to indices 2
            // through 19.
            return new Double(DisplayCRSUtil.getPointX(crs, MeasureObjectUtil.getPositionIndex(measureObject, 2), coordInfo));
        }
        else if(attributeFunction == MeasureAttributeFunction.POINT4_X) {
            return new Double(DisplayCRSUtil.getPointX(crs, MeasureObjectUtil.getPositionIndex(measureObject, 3), coordInfo));
        }
        else if(attributeFunction == MeasureAttributeFunction.POINT5_X) {
            return new Double(DisplayCRSUtil.getPointX(crs, MeasureObjectUtil.getPositionIndex(measureObject, 4), coordInfo));
        }
        else if(attributeFunction == MeasureAttributeFunction.POINT6_X) {
            return new Double(DisplayCRSUtil.getPointX(crs, MeasureObjectUtil.getPositionIndex(measureObject, 5), coordInfo));
        }
        else if(attributeFunction == MeasureAttributeFunction.POINT7_X) {
            return new Double(DisplayCRSUtil.getPointX(crs, MeasureObjectUtil.getPositionIndex(measureObject, 6), coordInfo));
        }
        else if(attributeFunction == MeasureAttributeFunction.POINT8_X) {
            return new Double(DisplayCRSUtil.getPointX(crs, MeasureObjectUtil.getPositionIndex(measureObject, 7), coordInfo));
        }
        else if(attributeFunction == MeasureAttributeFunction.POINT9_X) {
            return new Double(DisplayCRSUtil.getPointX(crs, MeasureObjectUtil.getPositionIndex(measureObject, 8), coordInfo));
        }
        else if(attributeFunction == MeasureAttributeFunction.POINT10_X) {
            return new Double(DisplayCRSUtil.getPointX(crs, MeasureObjectUtil.getPositionIndex(measureObject, 9), coordInfo));
        }
        else if(attributeFunction == MeasureAttributeFunction.POINT11_X) {
            return new Double(DisplayCRSUtil.getPointX(crs, MeasureObjectUtil.getPositionIndex(measureObject, 10), coordInfo));
        }
        else if(attributeFunction == MeasureAttributeFunction.POINT12_X) {
            return new Double(DisplayCRSUtil.getPointX(crs, MeasureObjectUtil.getPositionIndex(measureObject, 11), coordInfo));
        }
        else if(attributeFunction == MeasureAttributeFunction.POINT13_X) {
            return new Double(DisplayCRSUtil.getPointX(crs, MeasureObjectUtil.getPositionIndex(measureObject, 12), coordInfo));
        }
        else if(attributeFunction == MeasureAttributeFunction.POINT14_X) {
            return new Double(DisplayCRSUtil.getPointX(crs, MeasureObjectUtil.getPositionIndex(measureObject, 13), coordInfo));
        }
        else if(attributeFunction == MeasureAttributeFunction.POINT15_X) {
            return new Double(DisplayCRSUtil.getPointX(crs, MeasureObjectUtil.getPositionIndex(measureObject, 14), coordInfo));
        }
        else if(attributeFunction == MeasureAttributeFunction.POINT16_X) {
            return new Double(DisplayCRSUtil.getPointX(crs, MeasureObjectUtil.getPositionIndex(measureObject, 15), coordInfo));
        }
        else if(attributeFunction == MeasureAttributeFunction.POINT17_X) {
            return new Double(DisplayCRSUtil.getPointX(crs, MeasureObjectUtil.getPositionIndex(measureObject, 16), coordInfo));
        }
        else if(attributeFunction == MeasureAttributeFunction.POINT18_X) {
            return new Double(DisplayCRSUtil.getPointX(crs, MeasureObjectUtil.getPositionIndex(measureObject, 17), coordInfo));
        }
        else if(attributeFunction == MeasureAttributeFunction.POINT19_X) {
            return new Double(DisplayCRSUtil.getPointX(crs, MeasureObjectUtil.getPositionIndex(measureObject, 18), coordInfo));
        }
        else if(attributeFunction == MeasureAttributeFunction.POINT20_X) {
            return new Double(DisplayCRSUtil.getPointX(crs, MeasureObjectUtil.getPositionIndex(measureObject, 19), coordInfo));
        }

        else if(attributeFunction == MeasureAttributeFunction.POINT3_Y) {
            return new Double(DisplayCRSUtil.getPointY(crs, MeasureObjectUtil.getPositionIndex(measureObject, 2), coordInfo));
        }
        else if(attributeFunction == MeasureAttributeFunction.POINT4_Y) {
            return new Double(DisplayCRSUtil.getPointY(crs, MeasureObjectUtil.getPositionIndex(measureObject, 3), coordInfo));
        }
        else if(attributeFunction == MeasureAttributeFunction.POINT5_Y) {
            return new Double(DisplayCRSUtil.getPointY(crs, MeasureObjectUtil.getPositionIndex(measureObject, 4), coordInfo));
        }
        else if(attributeFunction == MeasureAttributeFunction.POINT6_Y) {
            return new Double(DisplayCRSUtil.getPointY(crs, MeasureObjectUtil.getPositionIndex(measureObject, 5), coordInfo));
        }
        else if(attributeFunction == MeasureAttributeFunction.POINT7_Y) {
            return new Double(DisplayCRSUtil.getPointY(crs, MeasureObjectUtil.getPositionIndex(measureObject, 6), coordInfo));
        }
        else if(attributeFunction == MeasureAttributeFunction.POINT8_Y) {
            return new Double(DisplayCRSUtil.getPointY(crs, MeasureObjectUtil.getPositionIndex(measureObject, 7), coordInfo));
        }
        else if(attributeFunction == MeasureAttributeFunction.POINT9_Y) {
            return new Double(DisplayCRSUtil.getPointY(crs, MeasureObjectUtil.getPositionIndex(measureObject, 8), coordInfo));
        }
        else if(attributeFunction == MeasureAttributeFunction.POINT10_Y) {
            return new Double(DisplayCRSUtil.getPointY(crs, MeasureObjectUtil.getPositionIndex(measureObject, 9), coordInfo));
        }
        else if(attributeFunction == MeasureAttributeFunction.POINT11_Y) {
            return new Double(DisplayCRSUtil.getPointY(crs, MeasureObjectUtil.getPositionIndex(measureObject, 10), coordInfo));
        }
        else if(attributeFunction == MeasureAttributeFunction.POINT12_Y) {
            return new Double(DisplayCRSUtil.getPointY(crs, MeasureObjectUtil.getPositionIndex(measureObject, 11), coordInfo));
        }
        else if(attributeFunction == MeasureAttributeFunction.POINT13_Y) {
            return new Double(DisplayCRSUtil.getPointY(crs, MeasureObjectUtil.getPositionIndex(measureObject, 12), coordInfo));
        }
        else if(attributeFunction == MeasureAttributeFunction.POINT14_Y) {
            return new Double(DisplayCRSUtil.getPointY(crs, MeasureObjectUtil.getPositionIndex(measureObject, 13), coordInfo));
        }
        else if(attributeFunction == MeasureAttributeFunction.POINT15_Y) {
            return new Double(DisplayCRSUtil.getPointY(crs, MeasureObjectUtil.getPositionIndex(measureObject, 14), coordInfo));
        }
        else if(attributeFunction == MeasureAttributeFunction.POINT16_Y) {
            return new Double(DisplayCRSUtil.getPointY(crs, MeasureObjectUtil.getPositionIndex(measureObject, 15), coordInfo));
        }
        else if(attributeFunction == MeasureAttributeFunction.POINT17_Y) {
            return new Double(DisplayCRSUtil.getPointY(crs, MeasureObjectUtil.getPositionIndex(measureObject, 16), coordInfo));
        }
        else if(attributeFunction == MeasureAttributeFunction.POINT18_Y) {
            return new Double(DisplayCRSUtil.getPointY(crs, MeasureObjectUtil.getPositionIndex(measureObject, 17), coordInfo));
        }
        else if(attributeFunction == MeasureAttributeFunction.POINT19_Y) {
            return new Double(DisplayCRSUtil.getPointY(crs, MeasureObjectUtil.getPositionIndex(measureObject, 18), coordInfo));
        }
        else if(attributeFunction == MeasureAttributeFunction.POINT20_Y) {
            return new Double(DisplayCRSUtil.getPointY(crs, MeasureObjectUtil.getPositionIndex(measureObject, 19), coordInfo));
        }

        else if(attributeFunction == MeasureAttributeFunction.POINT3_Z) {
            return new Double(DisplayCRSUtil.getPointZ(crs, MeasureObjectUtil.getPositionIndex(measureObject, 2), coordInfo));
        }
        else if(attributeFunction == MeasureAttributeFunction.POINT4_Z) {
            return new Double(DisplayCRSUtil.getPointZ(crs, MeasureObjectUtil.getPositionIndex(measureObject, 3), coordInfo));
        }
        else if(attributeFunction == MeasureAttributeFunction.POINT5_Z) {
            return new Double(DisplayCRSUtil.getPointZ(crs, MeasureObjectUtil.getPositionIndex(measureObject, 4), coordInfo));
        }
        else if(attributeFunction == MeasureAttributeFunction.POINT6_Z) {
            return new Double(DisplayCRSUtil.getPointZ(crs, MeasureObjectUtil.getPositionIndex(measureObject, 5), coordInfo));
        }
        else if(attributeFunction == MeasureAttributeFunction.POINT7_Z) {
            return new Double(DisplayCRSUtil.getPointZ(crs, MeasureObjectUtil.getPositionIndex(measureObject, 6), coordInfo));
        }
        else if(attributeFunction == MeasureAttributeFunction.POINT8_Z) {
            return new Double(DisplayCRSUtil.getPointZ(crs, MeasureObjectUtil.getPositionIndex(measureObject, 7), coordInfo));
        }
        else if(attributeFunction == MeasureAttributeFunction.POINT9_Z) {
            return new Double(DisplayCRSUtil.getPointZ(crs, MeasureObjectUtil.getPositionIndex(measureObject, 8), coordInfo));
        }
        else if(attributeFunction == MeasureAttributeFunction.POINT10_Z) {
            return new Double(DisplayCRSUtil.getPointZ(crs, MeasureObjectUtil.getPositionIndex(measureObject, 9), coordInfo));
        }
        else if(attributeFunction == MeasureAttributeFunction.POINT11_Z) {
            return new Double(DisplayCRSUtil.getPointZ(crs, MeasureObjectUtil.getPositionIndex(measureObject, 10), coordInfo));
        }
        else if(attributeFunction == MeasureAttributeFunction.POINT12_Z) {
            return new Double(DisplayCRSUtil.getPointZ(crs, MeasureObjectUtil.getPositionIndex(measureObject, 11), coordInfo));
        }
        else if(attributeFunction == MeasureAttributeFunction.POINT13_Z) {
            return new Double(DisplayCRSUtil.getPointZ(crs, MeasureObjectUtil.getPositionIndex(measureObject, 12), coordInfo));
        }
        else if(attributeFunction == MeasureAttributeFunction.POINT14_Z) {
            return new Double(DisplayCRSUtil.getPointZ(crs, MeasureObjectUtil.getPositionIndex(measureObject, 13), coordInfo));
        }
        else if(attributeFunction == MeasureAttributeFunction.POINT15_Z) {
            return new Double(DisplayCRSUtil.getPointZ(crs, MeasureObjectUtil.getPositionIndex(measureObject, 14), coordInfo));
        }
        else if(attributeFunction == MeasureAttributeFunction.POINT16_Z) {
            return new Double(DisplayCRSUtil.getPointZ(crs, MeasureObjectUtil.getPositionIndex(measureObject, 15), coordInfo));
        }
        else if(attributeFunction == MeasureAttributeFunction.POINT17_Z) {
            return new Double(DisplayCRSUtil.getPointZ(crs, MeasureObjectUtil.getPositionIndex(measureObject, 16), coordInfo));
        }
        else if(attributeFunction == MeasureAttributeFunction.POINT18_Z) {
            return new Double(DisplayCRSUtil.getPointZ(crs, MeasureObjectUtil.getPositionIndex(measureObject, 17), coordInfo));
        }
        else if(attributeFunction == MeasureAttributeFunction.POINT19_Z) {
            return new Double(DisplayCRSUtil.getPointZ(crs, MeasureObjectUtil.getPositionIndex(measureObject, 18), coordInfo));
        }
        else if(attributeFunction == MeasureAttributeFunction.POINT20_Z) {
            return new Double(DisplayCRSUtil.getPointZ(crs, MeasureObjectUtil.getPositionIndex(measureObject, 19), coordInfo));
        }

        else if(attributeFunction == MeasureAttributeFunction.ANGLE) {
            // ANGLE returns null, like any code not matched above.
            return null;
        }

        // Any code not listed above falls through to null.
        return null;
    }

    /**
     * Every path returns null, with or without a result, including for ATTACHMENTS.
     */
    @Override
    public Integer getAttributeFormulaInt(int attributeFunction) {
        if(!hasResults()) {
            return null;
        }

        if(attributeFunction == MeasureAttributeFunction.ATTACHMENTS) {
            return null;
        }

        return null;
    }

    /**
     * Returns null rather than a list of supported functions.
     */
    public static ArrayList<Integer> getMeasureAttributeFunctions() {
        return null;
    }
}
