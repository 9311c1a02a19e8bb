/*
 * Implements a two-point distance measure for the viewers. It reports distance XYZ, XY and Z,
 * slope and slant for a line stored in the manager's internal CRS. While crs is null,
 * drawMeasurement only previews the clicks, in one viewer or across two. Once exactly two world
 * positions arrive, it builds measureObject, focuses the views, fills labelValues through
 * setLabels and asks for a refresh; every later draw re-projects the stored line into the caller's
 * CRS. getInfoProperties reads labelValues and getAttributeFormula reads measureObject,
 * clearResults resets all result state, and setNewSpatialObject swaps in an edited line. Handle
 * moves go to EditUtil, while handle removal, segment insertion and 2D-map actions are turned
 * down.
 */
package com.torvibex.orbitx.uif.viewer.measure2.draw;

import com.torvibex.orbit.core.coordinate.system.util.DisplayCRSUtil;
import com.torvibex.orbit.core.geom.OPoint3D;
import com.torvibex.orbit.core.object.spatial.SpatialBox;
import com.torvibex.orbit.core.object.spatial.SpatialLine;
import com.torvibex.orbit.core.object.spatial.SpatialObject;
import com.torvibex.orbit.core.render.ViewDefinition;
import com.torvibex.orbit.core.render.ViewProjection;
import com.torvibex.orbit.core.render.display.DisplayHotspotList;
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
 * Many overrides below just return false, null or do nothing; they tell the measure framework
 * which optional features this control does not take part in, so changing one of them switches
 * that feature on for this control.
 */
public class MeasureDistanceTri extends MeasureControl {

    /**
     * Shared manager that formats values in its display unit, adds the linear-reference and
     * center-Z rows, focuses the views and triggers refreshes; set once in the constructor and
     * never replaced.
     */
    private MeasureManager measureManager;

    // Coordinate reference system
    private String crs;

    // Measure object
    private MeasureObject measureObject;

    // Hashmap with label values
    private HashMap<String, String> labelValues;

    /**
     * Flag toggled by setSaved and clearSaved and reset by clearResults; nothing else in this
     * class reads it.
     */
    private boolean saved;

    // Helper class for editing.
    private EditUtil editUtil;

    /**
     * The manager must be non-null, because setLabels, getInfoProperties and drawMeasurement all
     * call it without checks.
     */
    public MeasureDistanceTri(MeasureManager measureManager) {
		this.measureManager = measureManager;

        // The helper gets this control and the manager so it can carry out the
        // replaceMeasureHandle and canReplaceMeasureHandle requests that are forwarded to it
        // below.
        editUtil = new EditUtil(measureManager, this, false);

        // Created once here and only cleared afterwards, so the map is never null. setLabels fills
        // it under the keys distanceXYZ, distanceXY, distanceZ, slope and slant.
        labelValues = new HashMap<String, String>();
	}

    @Override
    public int getType() {
        return MeasureControlType.DISTANCE;
    }

    @Override
    public int getMeasureType() {
        return 5;
    }

    @Override
    public int getMode() {
        return 9;
    }

    @Override
    public String getDescription() {
        // The description is the same localized text as the static title, so both change together
        // when the language entry changes.
        return getTitle();
    }

    public static String getTitle() {
        // The key is looked up through Settings, with the English text passed as the second
        // argument.
        return Settings.getLanguage("ext_panorama.measure.control.panel.title.distance.tri", "Distance Tri");
    }

    @Override
    public boolean acceptsMeasureClick() {
        return true;
    }

    @Override
    public void clearResults(int tabIndex) {
        crs = null;
        measureObject = null;
        labelValues.clear();
        saved = false;
    }

    @Override
    public ArrayList<InfoProperty> getInfoProperties(double error, boolean emptyError) {
        // Without results the panel still gets the same labels in the same order, each created
        // empty, so its layout matches the filled case row for row.
        if (!hasResults()) {
            ArrayList<InfoProperty> infoProperties = new ArrayList<InfoProperty>();
            infoProperties.add(InfoProperty.createEmpty(Settings.getLanguage("ext_panorama.measure.control.panel.label.distance.xyz", "Distance XYZ")));
            infoProperties.add(InfoProperty.createEmpty(Settings.getLanguage("ext_panorama.measure.control.panel.label.distance.xy", "Distance XY")));
            infoProperties.add(InfoProperty.createEmpty(Settings.getLanguage("ext_panorama.measure.control.panel.label.distance.z", "Distance Z")));
            infoProperties.add(InfoProperty.createEmpty(Settings.getLanguage("ext_panorama.measure.control.panel.label.slope", "Slope")));
            infoProperties.add(InfoProperty.createEmpty(Settings.getLanguage("ext_panorama.measure.control.panel.label.slant", "Slant")));
            // The manager rows are added with true here and with false in the filled branch below,
            // matching the empty and filled states of this list.
            measureManager.addLinearReferenceInfoProperty(infoProperties, true);
            measureManager.addCenterZRangeInfoProperty(infoProperties, true);
            // When emptyError is true the error row is replaced by a default property, so the row
            // count stays the same either way.
            if (!emptyError) {
                infoProperties.add(InfoProperty.createEmpty(Settings.getLanguage("ext_panorama.measure.control.panel.label.error", "Error")));
            } else {
                infoProperties.add(InfoProperty.getDefaultInfoProperty());
            }
            // The loop pads with default properties up to MAX_LABELS_RESULT. If MAX_LABELS_RESULT
            // were 10 and the manager had added two rows, the list would hold 8 and two defaults
            // would be added. A list already at or above the limit is left as is and never
            // trimmed.
            for (int x=infoProperties.size() ; x < MeasureManager.MAX_LABELS_RESULT ; x++) {
                infoProperties.add(InfoProperty.getDefaultInfoProperty());
            }

            return infoProperties;
        }

        // Distance XYZ, distance XY, distance Z, slope and slant angle
        String distanceXYZText =  labelValues.get("distanceXYZ");
        // Both places that set crs call setLabels right after, so whenever hasResults is true
        // these lookups find all five keys. A missing key would give null through HashMap.get.
        String distanceXYText =  labelValues.get("distanceXY");
        String distanceZText =  labelValues.get("distanceZ");
        String slopeText =  labelValues.get("slope");
        String slantText =  labelValues.get("slant");
        ArrayList<InfoProperty> infoProperties = new ArrayList<InfoProperty>();
        // The three distance rows take their suffix from the manager's display unit. Slope and
        // slant use fixed "%" and "deg" suffixes.
        infoProperties.add(new InfoProperty("distanceXYZ", Settings.getLanguage("ext_panorama.measure.control.panel.label.distance.xyz", "Distance XYZ"), distanceXYZText, UnitManager.getSuffixUnit(measureManager.getDisplayUnit())));
        infoProperties.add(new InfoProperty("distanceXY", Settings.getLanguage("ext_panorama.measure.control.panel.label.distance.xy", "Distance XY"), distanceXYText, UnitManager.getSuffixUnit(measureManager.getDisplayUnit())));
        infoProperties.add(new InfoProperty("distanceZ", Settings.getLanguage("ext_panorama.measure.control.panel.label.distance.z", "Distance Z"), distanceZText, UnitManager.getSuffixUnit(measureManager.getDisplayUnit())));
        infoProperties.add(new InfoProperty("slope", Settings.getLanguage("ext_panorama.measure.control.panel.label.slope", "Slope"), slopeText, "%"));
        infoProperties.add(new InfoProperty("slant", Settings.getLanguage("ext_panorama.measure.control.panel.label.slant", "Slant"), slantText, "deg"));
        measureManager.addLinearReferenceInfoProperty(infoProperties, false);
        measureManager.addCenterZRangeInfoProperty(infoProperties, false);
        if (!emptyError) {
            // The error passed in by the caller is formatted here with 3 as the digits argument.
            // It is not stored in labelValues.
            infoProperties.add(new InfoProperty("errorXYZ", Settings.getLanguage("ext_panorama.measure.control.panel.label.error", "Error"), Numbers.doubleToString(error, 3), ""));
        } else {
            infoProperties.add(InfoProperty.getDefaultInfoProperty());
        }
        for (int x=infoProperties.size() ; x < MeasureManager.MAX_LABELS_RESULT ; x++) {
            infoProperties.add(InfoProperty.getDefaultInfoProperty());
        }

        return infoProperties;
    }

    @Override
    public void setLabels() {
        // Clearing first means no value from an earlier line survives if a key were ever left out
        // below.
        labelValues.clear();

        // measureObject must be set before this method runs: every call below reads it, and the
        // last line dereferences it directly.
        double distanceXYZ = MeasureObjectUtil.getDistanceXYZ(measureObject);
        // Distances are formatted by the manager whose display unit also supplies the suffix in
        // getInfoProperties, so the number and its unit label stay consistent.
        String distanceXYZText = measureManager.getUnitValue1(distanceXYZ, 3, false);
        labelValues.put("distanceXYZ", distanceXYZText);

        double distanceXY = MeasureObjectUtil.getDistanceXY(measureObject);
        String distanceXYText = measureManager.getUnitValue1(distanceXY, 3, false);
        labelValues.put("distanceXY", distanceXYText);

        double distanceZ = MeasureObjectUtil.getDistanceZ(measureObject);
        String distanceZText = measureManager.getUnitValue1(distanceZ, 3, false);
        labelValues.put("distanceZ", distanceZText);

        double slope = MeasureObjectUtil.getSlope(measureObject);
        String slopeText = "/";
        // Slopes above 1000 are shown as "/": 1500 gives "/", while 12.5 is formatted with 3 as
        // the digits argument. NaN and positive infinity also fail the <= test, so they become "/"
        // as well.
        if (slope <= 1000.0) {
            slopeText = Numbers.doubleToString(slope, 3);
        }
        labelValues.put("slope", slopeText);

        double slant = MeasureObjectUtil.getSlant(measureObject);
        String slantText = Numbers.doubleToString(slant, 3);
        labelValues.put("slant", slantText);

        // Besides the labels, the manager is given the CRS coordinate from the line's bounds each
        // time the labels are rebuilt.
        measureManager.setBoundsCoordinate(measureObject.getCRSCoordinateFromBounds());
    }

    @Override
    public boolean hasResults() {
        // crs is the only result flag. In every shown path it is set together with measureObject
        // and cleared together with it, so a true result means measureObject is non-null.
        if (crs != null) {
            return true;
        }
        return false;
    }
    
    @Override
    public void drawMeasurement(Graphics2D graphics, ViewerComponent viewerComponent, PointMeasurement[] measurements, ViewerMeasurement[] viewerMeasurements,
                                ViewProjection viewProjection, String displayCRS, OPoint3D mouseWorld, Point mousePos, Rectangle drawingBounds,
                                GraphicAttributes graphicAttributes, boolean draw2DPrecision, boolean firstDraw, boolean drawHotspotOnly) {
        if (hasResults()) {
            // The stored line stays in the internal CRS. Each draw transforms it into the display
            // CRS of the view being painted, so one result serves views in different CRSs.
            SpatialObject spatialObject = measureObject.transformTo(displayCRS).getObject();

            // Draw measure based on CRS
            DrawGraphicsUtil.drawSpatialLine(spatialObject, viewProjection, graphics, graphicAttributes.getLineColor(),
                                            graphicAttributes.getLineComposite(), graphicAttributes.getLineStroke());

            // Draw distance XY
            DrawGraphicsUtil.drawLowestSpatialLine(measureManager, spatialObject, viewProjection, graphics, DrawUtil.getLabel(measureManager, labelValues, "distanceXY", 1), graphicAttributes.getLineColor(),
								            	graphicAttributes.getLineComposite(), graphicAttributes.getLineStroke(), graphicAttributes.getShowLabels(),
                                                graphicAttributes.getTextColorLabels(), graphicAttributes.getFontLabels(),
                                                graphicAttributes.getFillColorLabels(), graphicAttributes.getFillCompositeLabels(),
                                                graphicAttributes.getOutlineColorLabels(), graphicAttributes.getOutlineCompositeLabels(),
                                                graphicAttributes.getOutlineStrokeLabels());

            // Draw distance Z
            DrawGraphicsUtil.drawHighestSpatialLine(measureManager, spatialObject, viewProjection, graphics, DrawUtil.getLabel(measureManager, labelValues, "distanceZ", 1), graphicAttributes.getLineColor(),
								            	graphicAttributes.getLineComposite(), graphicAttributes.getLineStroke(), graphicAttributes.getShowLabels(),
                                                graphicAttributes.getTextColorLabels(), graphicAttributes.getFontLabels(),
                                                graphicAttributes.getFillColorLabels(), graphicAttributes.getFillCompositeLabels(),
                                                graphicAttributes.getOutlineColorLabels(), graphicAttributes.getOutlineCompositeLabels(),
                                                graphicAttributes.getOutlineStrokeLabels());

            // Draw dots on positions
            DrawGraphicsUtil.drawSpatialPoints(spatialObject, viewProjection, graphics, graphicAttributes.getHandler(), graphicAttributes.getHandlerComposite());

            // Draw distance XYZ
            if (graphicAttributes.showLabels()) {
                // The XYZ label is drawn only when showLabels() is true. The XY and Z labels above
                // instead hand the show-labels flag to their helpers.
                DrawGraphicsUtil.drawLineLabel(measureManager, spatialObject, viewProjection, graphics, DrawUtil.getLabel(measureManager, labelValues, "distanceXYZ", 1), graphicAttributes.getTextColorLabels(),
                                                graphicAttributes.getFontLabels(), graphicAttributes.getFillColorLabels(),
                                                graphicAttributes.getFillCompositeLabels(), graphicAttributes.getOutlineColorLabels(),
                                                graphicAttributes.getOutlineCompositeLabels(), graphicAttributes.getOutlineStrokeLabels());
            }
        } else {
            // 2 points left clicked?
            ArrayList<OPoint3D> clickedWorldPositions = null;
            // A result needs exactly two clicks. Any other count leaves the list null and falls
            // through to the preview branch.
            if (measurements.length == 2) {
                // Get worldpositions
                clickedWorldPositions = DrawUtil.getWorldPositions(measurements, displayCRS);
            }
            // The size check is repeated on the converted list; if conversion yields other than
            // two positions, no result is built and the preview branch runs instead.
            if (clickedWorldPositions != null && clickedWorldPositions.size() == 2) {
                // The line is built from the checked list, not from the raw clicked positions.
                ArrayList<OPoint3D> checkedWorldPositions = DrawUtil.checkList(clickedWorldPositions);

                // crs has to be set before the next call, which takes it as the target CRS.
                // Setting it also makes hasResults true, so later draws take the first branch.
                crs = MeasureManager.INTERN_CRS;

                // Get LINE measure MeasureObject based on this data
                measureObject =  MeasureObjectUtil.getMeasureObjectLineFromMultiple3DPoints(checkedWorldPositions, displayCRS, crs);

                // Focus all views
                measureManager.focusAllViews(measureObject.getCRSCoordinateForFocusViews(measureManager));

                // Labels are built only after measureObject exists, because setLabels reads it
                // directly.
                setLabels();

                // The refresh comes last, so anything redrawn by it already sees the finished line
                // and its labels.
                measureManager.refresh(true);
            } else {
                // Measure possible in one view
                if (measureManager.isMeasureIn1Viewer()) {
                    // Get worldpositions
                    ArrayList<OPoint3D> worldPositions = DrawUtil.getWorldPositions(measurements, displayCRS);

                    // The live preview needs both a mouse position and exactly one clicked point.
                    // Otherwise at most the single handle is drawn below.
                    if (mouseWorld != null && worldPositions.size() == 1) {
                        // A copy of the clicked point is taken before checkListMouse is called,
                        // and the handle is drawn at this copy rather than at the list entry.
                        OPoint3D origWorldPos = worldPositions.get(0).copy(false);

                        // The three preview lines below mirror the finished drawing: the lowest
                        // and highest lines that carry the XY and Z labels, plus the direct line
                        // between the points.
                        OPoint3D checkedMouseWorldPosition = DrawUtil.checkListMouse(worldPositions, mouseWorld);

                        // Draw line from lowest clicked world position to the lowest mouse current world position
                        DrawGraphicsUtil.drawLowestLineWhenMeasureIn1Viewer(worldPositions, viewProjection, graphics, checkedMouseWorldPosition,
								graphicAttributes.getLineColor(), graphicAttributes.getLineComposite(), graphicAttributes.getLineStroke());

                        // Draw line from highest clicked world position to the highest mouse current world position
                        DrawGraphicsUtil.drawHighestLineWhenMeasureIn1Viewer(worldPositions, viewProjection, graphics, checkedMouseWorldPosition,
								graphicAttributes.getLineColor(), graphicAttributes.getLineComposite(), graphicAttributes.getLineStroke());

                        // Draw line from clicked world position to the mouse current world position
                        DrawGraphicsUtil.drawLinesWhenMeasureIn1Viewer(worldPositions, viewProjection, graphics, checkedMouseWorldPosition,
								graphicAttributes.getLineColor(), graphicAttributes.getLineComposite(), graphicAttributes.getLineStroke(),
                                false);

                        // Draw first point if left clicked
                        DrawGraphicsUtil.drawHandleImageWithWorldPosition(origWorldPos, viewProjection, graphics, drawingBounds,
						                        graphicAttributes.getHandler(), graphicAttributes.getHandlerComposite());

                    } else {
                        // With no clicked point nothing is drawn; with one, only its handle is
                        // shown because there is no mouse position to draw towards.
                        if (worldPositions.size() == 1) {
                            // Draw point handle
                            DrawGraphicsUtil.drawHandleImagesWhenMeasureIn1Viewer(worldPositions, viewProjection, graphics, drawingBounds,
                                                                                    graphicAttributes.getHandler(), graphicAttributes.getHandlerComposite());
                        }
                    }
                } else {
                    // Measure possible in multiple views
                    // Draw lines between handles for a single measure over 2 different views
                    DrawGraphicsUtil.drawLinesWhenMeasureIn2Viewers(viewerMeasurements, viewProjection, graphics, mousePos, graphicAttributes.getLineColor(),
                            graphicAttributes.getLineComposite(), graphicAttributes.getLineStroke(), 2);

                    // Draw the handles in the images of the viewers
                    DrawGraphicsUtil.drawHandleImagesWhenMeasuresIn2Viewers(viewerMeasurements, viewProjection, graphics, drawingBounds,
							                                                graphicAttributes.getHandler(), graphicAttributes.getHandlerComposite());
                }
            }
        }
    }

    @Override
    public String getCRS() {
        // Returns null until a result exists and MeasureManager.INTERN_CRS afterwards, since those
        // are the only values ever assigned to crs.
        return crs;
    }

    @Override
    public boolean canStopMeasurement() {
        return false;
    }

    @Override
    public boolean isMeasureOnMap2DPossible() {
        // drawOnMap2D below is still implemented, but this control reports that 2D-map measuring
        // is not possible.
        return false;
    }

    @Override
    public void getMeasureMap2Actions(Measure2DActions measure2DActions) {

    }

    @Override
    public void drawOnMap2D(Graphics2D graphics, PointMeasurement[] measurements, ViewDefinition viewDefinitionMap2D, AffineTransform transformMap2D,
                            OPoint3D mouseWorld, GraphicAttributes graphicAttributes) {
        if (hasResults()) {
            // As in drawMeasurement, the internal-CRS line is transformed on each call, here into
            // the map view's CRS.
            SpatialObject spatialObject = measureObject.transformTo(viewDefinitionMap2D.getCRS()).getObject();

            // Draw measure based on CRS
            DrawGraphicsUtil.drawSpatialLineOnMap2D(spatialObject, transformMap2D, graphics, graphicAttributes.getLineColor(),
                                            graphicAttributes.getLineComposite(), graphicAttributes.getLineStroke());

            // Draw dots on positions
            DrawGraphicsUtil.drawSpatialObjectOnMap2D(spatialObject, transformMap2D, graphics, graphicAttributes.getHandler(), graphicAttributes.getHandlerComposite());
        } else {
            // Draw handle
            ArrayList<OPoint3D> worldPositions = DrawUtil.getWorldPositions(measurements, viewDefinitionMap2D.getCRS());

            // Before a result exists, the converted clicked points and the current mouse world
            // position are handed to one helper that draws the handles and lines.
            DrawGraphicsUtil.drawSpatialObjectPointsOnMap2D(worldPositions, transformMap2D, graphics, graphicAttributes.getLineColor(),
                    graphicAttributes.getLineComposite(), graphicAttributes.getLineStroke(), graphicAttributes.getHandler(),
                    graphicAttributes.getHandlerComposite(), mouseWorld, false);
        }
    }

    @Override
    public MeasureObject[] getMeasureObjects() {
        // Callers get null, not an empty array, when there is no result.
        if (measureObject == null) {
            return null;
        }

        return new MeasureObject[] {measureObject};
    }

    @Override
    public MeasureObject getSpatialObject(String crs) {
        if (hasResults()) {
            // The stored line is converted into the requested CRS by MeasureObjectUtil; the field
            // itself is not changed.
            return MeasureObjectUtil.getMeasureObjectLineFromMeasureObjectLine(measureObject, crs);
        }
        return null;
    }

    @Override
    public MeasureObject getSpatialObject2(int spatialType, String editCRS) {
        // Both arguments are ignored and null is returned in every case.
        return null;
    }

    @Override
    public ArrayList<MeasureObject> getSpatialObjects(int measureCalculationType, String editCRS) {
        // measureCalculationType is not used. Callers get null when there is no result, otherwise
        // the list MeasureObjectUtil builds from the stored line in editCRS.
        if (hasResults()) {
            return MeasureObjectUtil.getListMeasureObjectLinesFromMeasureObjectLine(measureObject, editCRS);
        }
        
        return null;
    }

    @Override
    public ArrayList<MeasureObject> getDetectedFeatures() {
        // There are no detected features
        return null;
    }

    @Override
    public boolean checkWhenMeasureIn2Viewers(List<ViewerMeasurement> viewerMeasurements) {
        // The measure counts as complete across viewers once the list holds two or more entries;
        // zero or one entry gives false.
        if (viewerMeasurements.size() >= 2) {
            return true;
        }
        return false;
    }

    @Override
    public boolean canReplaceMeasureHandle(ViewerComponent component, ViewerMeasurement[] viewerMeasurements, MouseEvent event) {
        // Both handle-replacement calls go to the EditUtil created in the constructor, so the
        // editing rules live there, not here.
        return editUtil.canReplaceMeasureHandle(component, viewerMeasurements, event);
    }

    @Override
    public void replaceMeasureHandle(ViewerComponent component, ViewerMeasurement[] viewerMeasurements, MouseEvent event) {
        editUtil.replaceMeasureHandle(component, viewerMeasurements, event);
    }

    @Override
    public boolean canRemoveMeasureHandle(ViewerComponent component, MouseEvent event) {
        // Handles cannot be removed, so the two-point line always keeps both of its ends.
        return false;
    }

    @Override
    public void removeMeasureHandle(ViewerComponent component, MouseEvent event) {

    }

    @Override
    public boolean canStopMeasurementAfterDoubleClick(List<PointMeasurement> listMeasurements) {
        // Double-clicks never end this measure; it finishes only when the second point produces a
        // result in drawMeasurement.
        return false;
    }

    @Override
    public boolean aboveLineSegment(ViewerComponent component, ViewerMeasurement[] viewerMeasurements, MouseEvent event) {
        // Returning false here, and below, keeps the framework from inserting extra points into
        // the line.
        return false;
    }

    @Override
    public boolean addPointWhenAboveLineSegment(MapViewer activeMapViewer, ViewerMeasurement[] viewerMeasurements, MouseEvent event) {
        return false;
    }

    @Override
    public void setSaved() {
        // The saved flag is only stored here; clearResults also resets it when the result is
        // discarded.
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

    @Override
    public void setNewSpatialObject(String crs, SpatialObject spatialObject) {
        // Only a SpatialLine is accepted; any other spatial object is ignored and the current
        // result stays unchanged.
        if (spatialObject instanceof SpatialLine) {
            // The field is set first because the next call passes it as the target CRS, while the
            // parameter crs, which shadows the field, is the source CRS of the given line.
            this.crs = MeasureManager.INTERN_CRS;
            measureObject = MeasureObjectUtil.getMeasureObjectLineFromSpatialLine((SpatialLine)spatialObject, crs, this.crs);
            // As in drawMeasurement, labels are rebuilt right after the new line is stored,
            // keeping labelValues consistent with measureObject.
            setLabels();
        }
    }

    @Override
    public void changedMeasureOptions() {

    }

    @Override
    public SpatialBox getDisplayBox(String crs) {
        // No display box is offered, and setDisplayBox below ignores its argument.
        return null;
    }

    @Override
    public void setDisplayBox(SpatialBox box) {

    }

    @Override
    public void createPointCloudSelection() {

    }

    @Override
    public DisplayHotspotList getDisplayHandles(String crs) {
        // There are no resize hotspots
        return null;
    }

    @Override
    public ArrayList<OPoint3D> getPixelPoints() {
        // There are no pixel points
        return null;
    }

    @Override
    public Double getAttributeFormula(int attributeCharacter, String displayCRS, MapViewer mapViewer) {
        // Every attribute code gives null until a result exists.
        if (!hasResults()) {
            return null;
        }

        // Point coordinates are converted from the internal CRS into displayCRS. getPosition with
        // true gives the first point and with false the last, so points 1 and 2 are the two ends
        // of the line.
        if (attributeCharacter == MeasureAttributeFunction.POINT1_X) {
            // X value of the first point
            return new Double(DisplayCRSUtil.getPointX(crs, MeasureObjectUtil.getPosition(measureObject, true), displayCRS));
        } else if (attributeCharacter == MeasureAttributeFunction.POINT1_Y) {
            // Y value of the first point
            return new Double(DisplayCRSUtil.getPointY(crs, MeasureObjectUtil.getPosition(measureObject, true), displayCRS));
        } else if (attributeCharacter == MeasureAttributeFunction.POINT1_Z) {
            // Z value of the first point
            return new Double(DisplayCRSUtil.getPointZ(crs, MeasureObjectUtil.getPosition(measureObject, true), displayCRS));
        } else if (attributeCharacter == MeasureAttributeFunction.POINT1_GROUND_HEIGHT) {
            // Ground height of the first point
            return DrawUtil.getGroundHeight(mapViewer, DisplayCRSUtil.getPointZ(crs, MeasureObjectUtil.getPosition(measureObject, true), displayCRS));
        } else if (attributeCharacter == MeasureAttributeFunction.POINT2_X) {
            // X value of the last point
            return new Double(DisplayCRSUtil.getPointX(crs, MeasureObjectUtil.getPosition(measureObject, false), displayCRS));
        } else if (attributeCharacter == MeasureAttributeFunction.POINT2_Y) {
            // Y value of the last point
            return new Double(DisplayCRSUtil.getPointY(crs, MeasureObjectUtil.getPosition(measureObject, false), displayCRS));
        } else if (attributeCharacter == MeasureAttributeFunction.POINT2_Z) {
            // Z value of the last point
            return new Double(DisplayCRSUtil.getPointZ(crs, MeasureObjectUtil.getPosition(measureObject, false), displayCRS));
        } else if (attributeCharacter == MeasureAttributeFunction.POINT2_GROUND_HEIGHT) {
            // Ground height of the last point
            return DrawUtil.getGroundHeight(mapViewer, DisplayCRSUtil.getPointZ(crs, MeasureObjectUtil.getPosition(measureObject, false), displayCRS));
        } else if (attributeCharacter == MeasureAttributeFunction.DISTANCE_XYZ) {
            // Distance Tri
            return MeasureObjectUtil.getDistanceXYZ(measureObject);
        } else if (attributeCharacter == MeasureAttributeFunction.DISTANCE_XY) {
            // Distance XY
            return MeasureObjectUtil.getDistanceXY(measureObject);
        } else if (attributeCharacter == MeasureAttributeFunction.DISTANCE_X) {
            // Distance X
            return MeasureObjectUtil.getDistanceX(measureObject);
        } else if (attributeCharacter == MeasureAttributeFunction.DISTANCE_Y) {
            // Distance Y
            return MeasureObjectUtil.getDistanceY(measureObject);
        } else if (attributeCharacter == MeasureAttributeFunction.DISTANCE_Z) {
            // Distance Z
            return MeasureObjectUtil.getDistanceZ(measureObject);
        } else if (attributeCharacter == MeasureAttributeFunction.LENGTH_XYZ) {
            // Length Tri
            return MeasureObjectUtil.getLengthXYZ(measureObject, MeasureManager.INTERN_CRS);
        } else if (attributeCharacter == MeasureAttributeFunction.LENGTH_XY) {
            // Length XY
            return MeasureObjectUtil.getLengthXY(measureObject, MeasureManager.INTERN_CRS);
        } else if (attributeCharacter == MeasureAttributeFunction.LENGTH_Z) {
            // Length Z
            return MeasureObjectUtil.getLengthZ(measureObject, MeasureManager.INTERN_CRS);
        } else if (attributeCharacter == MeasureAttributeFunction.AREA_XYZ) {
            // The area, curve, clearance, span, rail-width, second-length, circle and angle codes
            // all give null for this control, so callers must treat null as "no value".
            return null;
        } else if (attributeCharacter == MeasureAttributeFunction.AREA_XY) {
            return null;
        } else if (attributeCharacter == MeasureAttributeFunction.SLOPE) {
            // Slope
            return MeasureObjectUtil.getSlope(measureObject);
        } else if (attributeCharacter == MeasureAttributeFunction.SLANT) {
            // Slant
            return MeasureObjectUtil.getSlant(measureObject);
        } else if (attributeCharacter == MeasureAttributeFunction.DISTANCE_OVER_CURVE) {
            return null;
        } else if (attributeCharacter == MeasureAttributeFunction.CLEARANCE) {
            return null;
        } else if (attributeCharacter == MeasureAttributeFunction.SPAN) {
            return null;
        } else if (attributeCharacter == MeasureAttributeFunction.LREF_LENGTH) {
            // Linear Reference Length
            return measureManager.getLinearReferenceAttributeFormulaLength();
        } else if (attributeCharacter == MeasureAttributeFunction.WIDTH_RAIL) {
            return null;
        } else if (attributeCharacter == MeasureAttributeFunction.LENGTH_XYZ_2) {
            return null;
        } else if (attributeCharacter == MeasureAttributeFunction.LENGTH_XY_2) {
            return null;
        } else if (attributeCharacter == MeasureAttributeFunction.LENGTH_Z_2) {
            return null;
        } else if (attributeCharacter == MeasureAttributeFunction.RADIUS_CIRCLE) {
            return null;
        } else if (attributeCharacter == MeasureAttributeFunction.CENTER_POINT_X) {
            return null;
        } else if (attributeCharacter == MeasureAttributeFunction.CENTER_POINT_Y) {
            return null;
        } else if (attributeCharacter == MeasureAttributeFunction.CENTER_POINT_Z) {
            return null;
        } else if (attributeCharacter == MeasureAttributeFunction.LREF_DISTANCE_XYZ) {
            // Linear Reference Distance XYZ
            return measureManager.getLinearReferenceAttributeFormulaDistanceXYZ();
        } else if (attributeCharacter == MeasureAttributeFunction.LREF_DISTANCE_XY) {
            // Linear Reference Distance XY
            return measureManager.getLinearReferenceAttributeFormulaDistanceXY();
        } else if (attributeCharacter == MeasureAttributeFunction.LREF_DISTANCE_Z) {
            // Linear Reference Distance Z
            return measureManager.getLinearReferenceAttributeFormulaDistanceZ();
        } else if (attributeCharacter == MeasureAttributeFunction.LREF_TIMESTAMP) {
            // Linear Reference Timestamp
            return measureManager.getLinearReferenceAttributeFormulaTimestamp();
        } else if (attributeCharacter == MeasureAttributeFunction.CENTER_Z_RANGE) {
            // Center Z Range Range
            return measureManager.getCenterZRangeAttributeFormula();
        } else if (attributeCharacter == MeasureAttributeFunction.CENTER_Z_MIN) {
            // Center Z Range Min
            return measureManager.getCenterZMinAttributeFormula();
        } else if (attributeCharacter == MeasureAttributeFunction.CENTER_Z_MAX) {
            // Center Z Range Max
            return measureManager.getCenterZMaxAttributeFormula();
        } else if (attributeCharacter == MeasureAttributeFunction.POINT3_X) {
            // Only the two ends of the line are exposed; every code for points 3 to 20 gives null.
            return null;
        } else if (attributeCharacter == MeasureAttributeFunction.POINT4_X) {
            return null;
        } else if (attributeCharacter == MeasureAttributeFunction.POINT5_X) {
            return null;
        } else if (attributeCharacter == MeasureAttributeFunction.POINT6_X) {
            return null;
        } else if (attributeCharacter == MeasureAttributeFunction.POINT7_X) {
            return null;
        } else if (attributeCharacter == MeasureAttributeFunction.POINT8_X) {
            return null;
        } else if (attributeCharacter == MeasureAttributeFunction.POINT9_X) {
            return null;
        } else if (attributeCharacter == MeasureAttributeFunction.POINT10_X) {
            return null;
        } else if (attributeCharacter == MeasureAttributeFunction.POINT11_X) {
            return null;
        } else if (attributeCharacter == MeasureAttributeFunction.POINT12_X) {
            return null;
        } else if (attributeCharacter == MeasureAttributeFunction.POINT13_X) {
            return null;
        } else if (attributeCharacter == MeasureAttributeFunction.POINT14_X) {
            return null;
        } else if (attributeCharacter == MeasureAttributeFunction.POINT15_X) {
            return null;
        } else if (attributeCharacter == MeasureAttributeFunction.POINT16_X) {
            return null;
        } else if (attributeCharacter == MeasureAttributeFunction.POINT17_X) {
            return null;
        } else if (attributeCharacter == MeasureAttributeFunction.POINT18_X) {
            return null;
        } else if (attributeCharacter == MeasureAttributeFunction.POINT19_X) {
            return null;
        } else if (attributeCharacter == MeasureAttributeFunction.POINT20_X) {
            return null;
        } else if (attributeCharacter == MeasureAttributeFunction.POINT3_Y) {
            return null;
        } else if (attributeCharacter == MeasureAttributeFunction.POINT4_Y) {
            return null;
        } else if (attributeCharacter == MeasureAttributeFunction.POINT5_Y) {
            return null;
        } else if (attributeCharacter == MeasureAttributeFunction.POINT6_Y) {
            return null;
        } else if (attributeCharacter == MeasureAttributeFunction.POINT7_Y) {
            return null;
        } else if (attributeCharacter == MeasureAttributeFunction.POINT8_Y) {
            return null;
        } else if (attributeCharacter == MeasureAttributeFunction.POINT9_Y) {
            return null;
        } else if (attributeCharacter == MeasureAttributeFunction.POINT10_Y) {
            return null;
        } else if (attributeCharacter == MeasureAttributeFunction.POINT11_Y) {
            return null;
        } else if (attributeCharacter == MeasureAttributeFunction.POINT12_Y) {
            return null;
        } else if (attributeCharacter == MeasureAttributeFunction.POINT13_Y) {
            return null;
        } else if (attributeCharacter == MeasureAttributeFunction.POINT14_Y) {
            return null;
        } else if (attributeCharacter == MeasureAttributeFunction.POINT15_Y) {
            return null;
        } else if (attributeCharacter == MeasureAttributeFunction.POINT16_Y) {
            return null;
        } else if (attributeCharacter == MeasureAttributeFunction.POINT17_Y) {
            return null;
        } else if (attributeCharacter == MeasureAttributeFunction.POINT18_Y) {
            return null;
        } else if (attributeCharacter == MeasureAttributeFunction.POINT19_Y) {
            return null;
        } else if (attributeCharacter == MeasureAttributeFunction.POINT20_Y) {
            return null;
        } else if (attributeCharacter == MeasureAttributeFunction.POINT3_Z) {
            return null;
        } else if (attributeCharacter == MeasureAttributeFunction.POINT4_Z) {
            return null;
        } else if (attributeCharacter == MeasureAttributeFunction.POINT5_Z) {
            return null;
        } else if (attributeCharacter == MeasureAttributeFunction.POINT6_Z) {
            return null;
        } else if (attributeCharacter == MeasureAttributeFunction.POINT7_Z) {
            return null;
        } else if (attributeCharacter == MeasureAttributeFunction.POINT8_Z) {
            return null;
        } else if (attributeCharacter == MeasureAttributeFunction.POINT9_Z) {
            return null;
        } else if (attributeCharacter == MeasureAttributeFunction.POINT10_Z) {
            return null;
        } else if (attributeCharacter == MeasureAttributeFunction.POINT11_Z) {
            return null;
        } else if (attributeCharacter == MeasureAttributeFunction.POINT12_Z) {
            return null;
        } else if (attributeCharacter == MeasureAttributeFunction.POINT13_Z) {
            return null;
        } else if (attributeCharacter == MeasureAttributeFunction.POINT14_Z) {
            return null;
        } else if (attributeCharacter == MeasureAttributeFunction.POINT15_Z) {
            return null;
        } else if (attributeCharacter == MeasureAttributeFunction.POINT16_Z) {
            return null;
        } else if (attributeCharacter == MeasureAttributeFunction.POINT17_Z) {
            return null;
        } else if (attributeCharacter == MeasureAttributeFunction.POINT18_Z) {
            return null;
        } else if (attributeCharacter == MeasureAttributeFunction.POINT19_Z) {
            return null;
        } else if (attributeCharacter == MeasureAttributeFunction.POINT20_Z) {
            return null;
        } else if (attributeCharacter == MeasureAttributeFunction.ANGLE) {
            return null;
        } else {
            // Any code not matched above also gives null.
            return null;
        }
    }

    @Override
    public Integer getAttributeFormulaInt(int attributeCharacter) {
        // This method returns null in every path, with or without a result.
        if (!hasResults()) {
            return null;
        }

        if (attributeCharacter == MeasureAttributeFunction.ATTACHMENTS) {
            return null;
        } else {
            return null;
        }
    }

    public static ArrayList<Integer> getMeasureAttributeFunctions() {
        // The list of supported attribute functions is null, not an empty list, so callers must
        // check for null.
        return null;
    }

}
