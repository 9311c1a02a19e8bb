/*
 * Measures a guardrail from one picked point: it builds a search area around a linear reference
 * line, runs semi-automatic detection in it, and keeps the detected line as the result.
 * drawMeasurement runs the whole flow on each redraw. With no point yet, it previews the search
 * area under the mouse. With one point, it looks up the linear reference line there, builds the
 * area with createSearchArea and starts SemiAutomated. It then draws intermediate output until
 * detection has a result, which it copies into measureObject in MeasureManager.INTERN_CRS. A
 * non-null crs is the result flag read by hasResults and the getters, while setLabels fills
 * labelValues for getInfoProperties; clearResults stops detection and resets all of this state.
 */
package com.torvibex.orbitx.uif.viewer.measure2.draw;

import com.torvibex.detection.DetectorManager;
import com.torvibex.detection.util.parameters.ParametersUtils;
import com.torvibex.orbit.core.coordinate.CRSCoordinate;
import com.torvibex.orbit.core.coordinate.Coordinate;
import com.torvibex.orbit.core.coordinate.ext3d.Coord3dDouble;
import com.torvibex.orbit.core.coordinate.system.util.DisplayCRSUtil;
import com.torvibex.orbit.core.coordinate.transform.CRSTransform;
import com.torvibex.orbit.core.geom.OLine2D;
import com.torvibex.orbit.core.geom.OPoint2D;
import com.torvibex.orbit.core.geom.OPoint3D;
import com.torvibex.orbit.core.geom.ReferenceFrame3D;
import com.torvibex.orbit.core.object.spatial.CRSSpatialObject;
import com.torvibex.orbit.core.object.spatial.SpatialArea;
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
import java.util.Map;
import java.util.TreeMap;

/**
 * Results come only from detection, never from the user finishing a click sequence, which is why
 * canStopMeasurement and the double-click variant both return false.
 */
public class MeasureGuardrail1Point extends MeasureControl {
    /**
     * Source of CRS, unit, focus, refresh and linear reference services; the same instance is
     * handed to editUtil and semiAutomated.
     */
    private MeasureManager measureManager;
    /**
     * Runs guardrail detection; its busy state gates clicks and its finished result becomes
     * measureObject.
     */
    private SemiAutomated semiAutomated;

    /**
     * Set to MeasureManager.INTERN_CRS when a detection result is taken over, null otherwise;
     * hasResults tests only this field, so it is set together with measureObject.
     */
    private String crs;
    private MeasureObject measureObject;
    /**
     * Formatted lengths keyed lengthXYZ, lengthXY and lengthZ; written by setLabels and read by
     * getInfoProperties, so it stays empty until results exist.
     */
    private HashMap<String, String> labelValues;
    /**
     * Toggled by setSaved and clearSaved, and reset to false by clearResults.
     */
    private boolean saved;
    /**
     * Handle editing helper that all handle and segment methods below delegate to.
     */
    private EditUtil editUtil;

    public MeasureGuardrail1Point(MeasureManager measureManager) {
        this.measureManager = measureManager;
        // The helper gets the manager and this control; the false flag is passed through
        // unchanged.
        editUtil = new EditUtil(measureManager, this, false);
        // Detection is bound to the guardrail feature type, the same type getMeasureType uses.
        semiAutomated = new SemiAutomated(measureManager,
                DetectorManager.FEATURETYPE_GUARDRAIL);
        labelValues = new HashMap<String, String>();
    }

    @Override
    public int getType() {
        return MeasureControlType.LINE;
    }

    @Override
    public int getMeasureType() {
        return DetectorManager.getSpatialType(DetectorManager.FEATURETYPE_GUARDRAIL, 0);
    }

    @Override
    public int getMode() {
        return 53;
    }

    @Override
    public String getDescription() {
        // The description is the same localized text that the static getTitle returns without
        // needing an instance.
        return getTitle();
    }

    public static String getTitle() {
        // The second argument is the default text passed to Settings.getLanguage along with the
        // key.
        return Settings.getLanguage("ext_panorama.measure.control.panel.title.guardrail_1point", "Guardrail with 1 point");
    }

    @Override
    public boolean acceptsMeasureClick() {
        // Clicks are refused while detection is running, so a new point cannot start another run
        // midway.
        if (!semiAutomated.busy()) {
            return true;
        }
        return false;
    }

    @Override
    public void clearResults(int dataType) {
        // Detection is stopped first; a run left going could otherwise later fill the results
        // again through the completion branch of drawMeasurement.
        semiAutomated.stop();
        // Clearing crs alone makes hasResults false; the other fields are reset so no stale line
        // or labels remain.
        crs = null;
        measureObject = null;
        labelValues.clear();
        this.saved = false;
    }

    @Override
    public ArrayList<InfoProperty> getInfoProperties(double errorLimit, boolean showMinMax) {
        // Without results the panel still gets the same rows in the same order, with empty values,
        // so each row keeps its position once results arrive.
        if (!hasResults()) {
            ArrayList<InfoProperty> infoProperties = new ArrayList<InfoProperty>();
            infoProperties.add(InfoProperty.createEmpty(Settings.getLanguage("ext_panorama.measure.control.panel.label.length.xy", "Length XY")));
            infoProperties.add(InfoProperty.createEmpty(Settings.getLanguage("ext_panorama.measure.control.panel.label.length.xyz", "Length XYZ")));
            infoProperties.add(InfoProperty.createEmpty(Settings.getLanguage("ext_panorama.measure.control.panel.label.length.z", "Length Z")));
            // The flag is true here and false in the filled branch below, matching the empty and
            // filled row sets.
            measureManager.addLinearReferenceInfoProperty(infoProperties, true);
            measureManager.addCenterZRangeInfoProperty(infoProperties, true);
            // With showMinMax the error row becomes a default placeholder, so the row count stays
            // the same either way.
            if (!showMinMax) {
                infoProperties.add(InfoProperty.createEmpty(Settings.getLanguage("ext_panorama.measure.control.panel.label.error", "Error")));
            } else {
                infoProperties.add(InfoProperty.getDefaultInfoProperty());
            }
            // Pads up to MeasureManager.MAX_LABELS_RESULT rows; if the list already has that many
            // or more, nothing is added.
            for (int i = infoProperties.size(); i < MeasureManager.MAX_LABELS_RESULT; i++) {
                infoProperties.add(InfoProperty.getDefaultInfoProperty());
            }
            return infoProperties;
        }

        // These strings were unit-converted and formatted by setLabels.
        String lenxyz = labelValues.get("lengthXYZ");
        String lenxy = labelValues.get("lengthXY");
        String lenz = labelValues.get("lengthZ");

        ArrayList<InfoProperty> infoProperties = new ArrayList<InfoProperty>();
        // Each row takes its unit suffix from the manager's display unit at the time the panel is
        // built.
        infoProperties.add(new InfoProperty("lengthXY",
                Settings.getLanguage("ext_panorama.measure.control.panel.label.lenxy", "Length XY"),
                lenxy, UnitManager.getSuffixUnit(measureManager.getDisplayUnit())));
        infoProperties.add(new InfoProperty("lengthXYZ",
                Settings.getLanguage("ext_panorama.measure.control.panel.label.lenxyz", "Length XYZ"),
                lenxyz, UnitManager.getSuffixUnit(measureManager.getDisplayUnit())));
        infoProperties.add(new InfoProperty("lengthZ",
                Settings.getLanguage("ext_panorama.measure.control.panel.label.lenz", "Length Z"),
                lenz, UnitManager.getSuffixUnit(measureManager.getDisplayUnit())));
        measureManager.addLinearReferenceInfoProperty(infoProperties, false);
        measureManager.addCenterZRangeInfoProperty(infoProperties, false);
        if (!showMinMax) {
            // The error row shows errorLimit with three decimals and no unit suffix.
            infoProperties.add(new InfoProperty("errorXYZ",
                    Settings.getLanguage("ext_panorama.measure.control.panel.label.error", "Error"),
                    Numbers.doubleToString(errorLimit, 3), ""));
        } else {
            infoProperties.add(InfoProperty.getDefaultInfoProperty());
        }
        for (int i = infoProperties.size(); i < MeasureManager.MAX_LABELS_RESULT; i++) {
            infoProperties.add(InfoProperty.getDefaultInfoProperty());
        }
        return infoProperties;
    }

    @Override
    public void setLabels() {
        labelValues.clear();
        // Lengths are taken in MeasureManager.INTERN_CRS; index 0 is XYZ, 1 is XY and 2 is Z, as
        // read below. measureObject has to be set before this call, which drawMeasurement does.
        double[] length = MeasureObjectUtil.calculateLengths(measureObject, MeasureManager.INTERN_CRS);

        // Each length is formatted by the manager with three decimals.
        String lenxyz = measureManager.getUnitValue1(length[0], 3, false);
        labelValues.put("lengthXYZ", lenxyz);

        String lenxy = measureManager.getUnitValue1(length[1], 3, false);
        labelValues.put("lengthXY", lenxy);

        String lenz = measureManager.getUnitValue1(length[2], 3, false);
        labelValues.put("lengthZ", lenz);
        // Also hands the result bounds to the manager; drawMeasurement calls this right after
        // assigning measureObject.
        measureManager.setBoundsCoordinate(measureObject.getCRSCoordinateFromBounds());
    }

    @Override
    public boolean hasResults() {
        if (crs != null) {
            return true;
        }
        return false;
    }

    /**
     * Builds a vertical search rectangle around the end of the given line, in the local plane of its start point.
     */
    private static SpatialArea createSearchArea(SpatialLine line, double searchWidth, double searchHeight) {
        // p1 is read with the flag false and p2 with true; the rectangle is centred on p1.
        boolean readTop = false;
        boolean readBottom = true;
        OPoint3D p1 = DrawUtil.getPosition(line, readTop);
        OPoint3D p2 = DrawUtil.getPosition(line, readBottom);

        // A local frame at p1 lets the rectangle be built from plain 2D offsets and Z bounds, then
        // mapped back to global coordinates.
        ReferenceFrame3D referenceFrame = DisplayCRSUtil.getTargetPlaneWithPosition(MeasureManager.INTERN_CRS, p1);

        Coord3dDouble ldcentret = referenceFrame.globalToLocalCoordinate(p2.getCoordinate());
        Coordinate coordReproject = referenceFrame.globalToLocalCoordinate(p1.getCoordinate());

        OPoint2D ldcentreb2D = OPoint2D.fromCoordinate(coordReproject, true);
        OPoint2D ldcentret2D = OPoint2D.fromCoordinate(ldcentret, true);

        // Both ends get p1's local Z; only their 2D positions feed the line, and o0's Z is the
        // centre height of the box.
        OPoint3D o0 = OPoint3D.fromPoint2D(ldcentreb2D, coordReproject.getZ(), true);
        OPoint3D o1 = OPoint3D.fromPoint2D(ldcentret2D, coordReproject.getZ(), true);

        // The line runs from o1 to o0, so parameter 1 is o0 (p1) and values above 1 lie beyond it.
        OLine2D line2d = new OLine2D(o1.to2D(), o0.to2D(), false);

        // Turns half the width into a fraction of the line length. For example, width 2.0 and
        // length 10.0 give dist 0.1, so the points at 0.9 and 1.1 lie one unit before and after o0
        // along the line.
        double dist = searchWidth * 0.5 / line2d.getLength();

        OPoint2D p_0 = line2d.getPoint(1d - dist);
        OPoint2D p_1 = line2d.getPoint(1d + dist);

        // The height is split evenly around o0's Z; for example, height 3.0 at Z 5.0 gives bounds
        // 3.5 and 6.5.
        double zMin = o0.getZ() - (searchHeight * 0.5d);
        double zMax = o0.getZ() + (searchHeight * 0.5d);
        // p0 and p1b stand at p_0, while p2b and p3 stand at p_1, each pair bottom then top.
        OPoint3D p0 = OPoint3D.fromPoint2D(p_0, zMin, true);
        OPoint3D p1b = OPoint3D.fromPoint2D(p_0, zMax, true);
        OPoint3D p2b = OPoint3D.fromPoint2D(p_1, zMin, true);
        OPoint3D p3 = OPoint3D.fromPoint2D(p_1, zMax, true);

        // The corners go back to global INTERN_CRS coordinates before the area is built.
        p0 = referenceFrame.localToGlobal(p0);
        p1b = referenceFrame.localToGlobal(p1b);
        p2b = referenceFrame.localToGlobal(p2b);
        p3 = referenceFrame.localToGlobal(p3);

        // Passing p0, p1b, p3, p2b walks the rectangle edge by edge (bottom, top, top, bottom)
        // rather than crossing it diagonally.
        return DrawUtil.createSpatialAreaFromPointTriplet(p0, p1b, p3, p2b);
    }

    @Override
    public void drawMeasurement(Graphics2D g2d, ViewerComponent component, PointMeasurement[] measurements,
                                ViewerMeasurement[] viewerMeasurements, ViewProjection viewProjection, String displayCRS,
                                OPoint3D mouseCoord, Point mousePoint,
                                Rectangle clipBounds, GraphicAttributes graphicAttributes,
                                boolean drawSpatialPoints, boolean drawTransparentRectangle,
                                boolean useAntialiasing) {
        // Once results exist, only the detected line and its handles are drawn and nothing below
        // runs, so detection is not started again.
        if (hasResults()) {
            // measureObject stays in INTERN_CRS and is transformed into the view's CRS on each
            // draw.
            SpatialObject line = measureObject.transformTo(displayCRS).getObject();

            DrawGraphicsUtil.drawSpatialLine(line, viewProjection, g2d,
                    graphicAttributes.getLineColor(), graphicAttributes.getLineComposite(),
                    graphicAttributes.getLineStroke());

            // Handle images for the line's points are drawn with the mouse position passed along.
            DrawGraphicsUtil.drawLimitedSpatialPoints(component, line, viewProjection, mousePoint, g2d, graphicAttributes.getHandler(),
                    graphicAttributes.getHandlerComposite(), graphicAttributes.getLimitedImageValue());

            return;
        }
        // While detection is drawing intermediate output, this frame ends here; its result is
        // picked up on a later redraw.
        if (semiAutomated.drawIntermediateResults(g2d, viewProjection)) {
            return;
        }
        // The detection result is converted into a line in INTERN_CRS before semiAutomated is
        // cleared; setting crs sends all later redraws to the branch above.
        if (semiAutomated.hasResults()) {
            crs = MeasureManager.INTERN_CRS;
            measureObject = MeasureObjectUtil.createMeasureObjectLine(semiAutomated.getMeasureObject(), crs);
            semiAutomated.clearResults();
            // Views are focused on the new line, setLabels then reads measureObject, and
            // refresh(true) redraws so the result appears.
            measureManager.focusAllViews(measureObject.getCRSCoordinateForFocusViews(measureManager));
            setLabels();
            measureManager.refresh(true);
            return;
        }
        // Exactly one placed point starts detection; with zero or several points the area is only
        // previewed at the mouse.
        if (measurements.length == 1) {
            ArrayList<OPoint3D> points = DrawUtil.getWorldPositions(measurements, displayCRS);
            // If the point yields no world position, control falls through to the handle drawing
            // below.
            if (points.size() == 1) {
                OPoint3D op = points.get(0);

                MeasureManager mm = measureManager;
                // The linear reference lookup works in INTERN_CRS, so the point is converted from
                // the display CRS first.
                OPoint3D px = CRSTransform.transformPoint(op, displayCRS, MeasureManager.INTERN_CRS);
                CRSCoordinate coord = new CRSCoordinate(MeasureManager.INTERN_CRS, px.getCoordinate());

                Object[] obj = mm.getLinearReferenceObject(coord);
                // With no linear reference object at the point nothing is started, but the method
                // still returns.
                if (obj != null) {
                    double searchAreaWidth = ParametersUtils.getSearchAreaWidthGuardrail();
                    double searchAreaHeight = ParametersUtils.getSearchAreaHeightGuardrail();

                    // The first element holds the reference line; the casts assume a
                    // CRSSpatialObject wrapping a SpatialLine.
                    CRSSpatialObject cso = (CRSSpatialObject) obj[0];

                    SpatialLine between = (SpatialLine) cso.getObject();
                    // The area is built in INTERN_CRS and converted to the display CRS, which is
                    // also the CRS given to semiAutomated.start.
                    SpatialArea s_area = createSearchArea(between, searchAreaWidth, searchAreaHeight);
                    s_area = s_area.transformCRS(MeasureManager.INTERN_CRS, displayCRS);
                    // The detector receives the linear reference dataset name under the key
                    // detector.trajectory_path.
                    String responseBodyFilePath = measureManager.getLinearReferenceDataSetName();
                    Map<String, String> prop = new TreeMap<String, String>();
                    prop.put("detector.trajectory_path", responseBodyFilePath);
                    semiAutomated.start(s_area, displayCRS, prop);
                }
                return;
            }
        } else {
            // The same search area is computed at the mouse position on every redraw, but here it
            // is only drawn, not used for detection.
            if (mouseCoord != null) {
                MeasureManager mm = measureManager;
                OPoint3D px = CRSTransform.transformPoint(mouseCoord, displayCRS, MeasureManager.INTERN_CRS);
                CRSCoordinate coord = new CRSCoordinate(MeasureManager.INTERN_CRS, px.getCoordinate());
                Object[] obj = mm.getLinearReferenceObject(coord);
                if (obj != null) {
                    double searchAreaWidth = ParametersUtils.getSearchAreaWidthGuardrail();
                    double searchAreaHeight = ParametersUtils.getSearchAreaHeightGuardrail();

                    CRSSpatialObject cso = (CRSSpatialObject) obj[0];

                    SpatialLine between = (SpatialLine) cso.getObject();
                    SpatialArea s_area = createSearchArea(between, searchAreaWidth, searchAreaHeight);
                    s_area = s_area.transformCRS(MeasureManager.INTERN_CRS, displayCRS);
                    // The fill uses the perpendicular-area color, while the outline color and
                    // composite come from graphicAttributes.
                    DrawGraphicsUtil.drawSpatialArea(s_area, viewProjection, g2d,
                            GraphicAttributes.COLOR_PERPENDICULAR_AREA, 0.4F,
                            graphicAttributes.getOutlineAreaColor(),
                            graphicAttributes.getLineComposite(), 0.0F);
                }
            }
        }

        // In two-viewer mode handle images are drawn as well; every early return above skips this.
        if (!measureManager.isMeasureIn1Viewer()) {
            DrawGraphicsUtil.drawHandleImagesWhenMeasuresIn2Viewers(viewerMeasurements, viewProjection, g2d,
                    clipBounds, graphicAttributes.getHandler(), graphicAttributes.getHandlerComposite());
        }
    }

    @Override
    public String getCRS() {
        return crs;
    }

    @Override
    public boolean canStopMeasurement() {
        return false;
    }

    @Override
    public boolean isMeasureOnMap2DPossible() {
        return false;
    }

    @Override
    public void getMeasureMap2Actions(Measure2DActions measure2DActions) {
    }

    @Override
    public void drawOnMap2D(Graphics2D g2d, PointMeasurement[] measurements, ViewDefinition viewDefinition,
                            AffineTransform worldMap2d, OPoint3D mouseCoord, GraphicAttributes ga) {
        // Only a finished line is drawn on the 2D map; there is no search-area preview there.
        if (hasResults()) {
            SpatialObject line = measureObject.transformTo(viewDefinition.getCRS()).getObject();
            DrawGraphicsUtil.drawSpatialLineOnMap2D(line, worldMap2d, g2d,
                    ga.getLineColor(), ga.getLineComposite(),
                    ga.getLineStroke());
        }
    }

    @Override
    public MeasureObject[] getMeasureObjects() {
        // Always holds one element, which is null before results exist.
        return new MeasureObject[]{measureObject};
    }

    @Override
    public MeasureObject getSpatialObject(String displayCRS) {
        // The stored line is converted into the requested CRS; without results the caller gets
        // null.
        if (hasResults()) {
            return MeasureObjectUtil.getMeasureObjectLineFromMeasureObjectLine(measureObject, displayCRS);
        } else {
            return null;
        }
    }

    @Override
    public MeasureObject getSpatialObject2(int index, String displayCRS) {
        return null;
    }

    @Override
    public ArrayList<MeasureObject> getSpatialObjects(int objectType, String displayCRS) {
        // Returns null rather than an empty list when there are no results.
        if (hasResults()) {
            return MeasureObjectUtil.getListMeasureObjectLinesFromMeasureObjectLine(measureObject, displayCRS);
        } else {
            return null;
        }
    }

    @Override
    public ArrayList<MeasureObject> getDetectedFeatures() {
        return null;
    }

    @Override
    public boolean checkWhenMeasureIn2Viewers(List<ViewerMeasurement> measurements) {
        // Any viewer measurement at all is enough for the check to pass.
        if (measurements.size() > 0) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public boolean canReplaceMeasureHandle(ViewerComponent component, ViewerMeasurement[] measurements,
                                           MouseEvent e) {
        // Handle editing is fully delegated to editUtil, which also received this control at
        // construction.
        return editUtil.canReplaceMeasureHandle(component, measurements, e);
    }

    @Override
    public void replaceMeasureHandle(ViewerComponent component, ViewerMeasurement[] measurements,
                                     MouseEvent e) {
        editUtil.replaceMeasureHandle(component, measurements, e);
    }

    @Override
    public boolean canRemoveMeasureHandle(ViewerComponent component, MouseEvent e) {
        return editUtil.canRemoveMeasureHandle(component, e, 2);
    }

    @Override
    public void removeMeasureHandle(ViewerComponent component, MouseEvent e) {
        editUtil.removeMeasureHandle(component, e);
    }

    @Override
    public boolean canStopMeasurementAfterDoubleClick(List<PointMeasurement> pointMeasurements) {
        return false;
    }

    @Override
    public boolean aboveLineSegment(ViewerComponent component, ViewerMeasurement[] measurements, MouseEvent e) {
        return editUtil.aboveLineSegment(component, measurements, e);
    }

    @Override
    public boolean addPointWhenAboveLineSegment(MapViewer mapViewer, ViewerMeasurement[] measurements, MouseEvent e) {
        return editUtil.addPointWhenAboveLineSegment(mapViewer, measurements, e);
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

    @Override
    public void setNewSpatialObject(String displayCRS, SpatialObject spatialObject) {
    }

    @Override
    public void changedMeasureOptions() {
    }

    @Override
    public SpatialBox getDisplayBox(String displayCRS) {
        return null;
    }

    @Override
    public void setDisplayBox(SpatialBox bounds) {
    }

    @Override
    public void createPointCloudSelection() {
    }

    @Override
    public DisplayHotspotList getDisplayHandles(String displayCRS) {
        return null;
    }

    @Override
    public ArrayList<OPoint3D> getPixelPoints() {
        return null;
    }

    @Override
    public Double getAttributeFormula(int index, String displayCRS, MapViewer mapviewer) {
        // Without results every attribute is null, even the ones the manager could answer.
        if (!hasResults()) {
            return null;
        }
        // Point, distance, area and other shape attributes do not apply to this line result and
        // give null, as does any index not listed.
        if (index == MeasureAttributeFunction.POINT1_X) {
            return null;
        } else
        if (index == MeasureAttributeFunction.POINT1_Y) {
            return null;
        } else
        if (index == MeasureAttributeFunction.POINT1_Z) {
            return null;
        } else
        if (index == MeasureAttributeFunction.POINT1_GROUND_HEIGHT) {
            return null;
        } else
        if (index == MeasureAttributeFunction.POINT2_X) {
            return null;
        } else
        if (index == MeasureAttributeFunction.POINT2_Y) {
            return null;
        } else
        if (index == MeasureAttributeFunction.POINT2_Z) {
            return null;
        } else
        if (index == MeasureAttributeFunction.POINT2_GROUND_HEIGHT) {
            return null;
        } else
        if (index == MeasureAttributeFunction.DISTANCE_XYZ) {
            return null;
        } else
        if (index == MeasureAttributeFunction.DISTANCE_XY) {
            return null;
        } else
        if (index == MeasureAttributeFunction.DISTANCE_X) {
            return null;
        } else
        if (index == MeasureAttributeFunction.DISTANCE_Y) {
            return null;
        } else
        if (index == MeasureAttributeFunction.DISTANCE_Z) {
            return null;
        } else
        if (index == MeasureAttributeFunction.LENGTH_XYZ) {
            // Line lengths are computed from measureObject in INTERN_CRS, the same way setLabels
            // does.
            return MeasureObjectUtil.getLengthXYZ(measureObject, MeasureManager.INTERN_CRS);
        } else
        if (index == MeasureAttributeFunction.LENGTH_XY) {
            return MeasureObjectUtil.getLengthXY(measureObject, MeasureManager.INTERN_CRS);
        } else
        if (index == MeasureAttributeFunction.LENGTH_Z) {
            return MeasureObjectUtil.getLengthZ(measureObject, MeasureManager.INTERN_CRS);
        } else
        if (index == MeasureAttributeFunction.AREA_XYZ) {
            return null;
        } else
        if (index == MeasureAttributeFunction.AREA_XY) {
            return null;
        } else
        if (index == MeasureAttributeFunction.SLOPE) {
            return null;
        } else
        if (index == MeasureAttributeFunction.SLANT) {
            return null;
        } else
        if (index == MeasureAttributeFunction.DISTANCE_OVER_CURVE) {
            return null;
        } else
        if (index == MeasureAttributeFunction.CLEARANCE) {
            return null;
        } else
        if (index == MeasureAttributeFunction.SPAN) {
            return null;
        } else
        if (index == MeasureAttributeFunction.LREF_LENGTH) {
            // Linear reference values come from the manager, not from the detected line.
            return measureManager.getLinearReferenceAttributeFormulaLength();
        } else
        if (index == MeasureAttributeFunction.WIDTH_RAIL) {
            return null;
        } else
        if (index == MeasureAttributeFunction.LENGTH_XYZ_2) {
            return null;
        } else
        if (index == MeasureAttributeFunction.LENGTH_XY_2) {
            return null;
        } else
        if (index == MeasureAttributeFunction.LENGTH_Z_2) {
            return null;
        } else
        if (index == MeasureAttributeFunction.RADIUS_CIRCLE) {
            return null;
        } else
        if (index == MeasureAttributeFunction.CENTER_POINT_X) {
            return null;
        } else
        if (index == MeasureAttributeFunction.CENTER_POINT_Y) {
            return null;
        } else
        if (index == MeasureAttributeFunction.CENTER_POINT_Z) {
            return null;
        } else
        if (index == MeasureAttributeFunction.LREF_DISTANCE_XYZ) {
            return measureManager.getLinearReferenceAttributeFormulaDistanceXYZ();
        } else
        if (index == MeasureAttributeFunction.LREF_DISTANCE_XY) {
            return measureManager.getLinearReferenceAttributeFormulaDistanceXY();
        } else
        if (index == MeasureAttributeFunction.LREF_DISTANCE_Z) {
            return measureManager.getLinearReferenceAttributeFormulaDistanceZ();
        } else
        if (index == MeasureAttributeFunction.LREF_TIMESTAMP) {
            return measureManager.getLinearReferenceAttributeFormulaTimestamp();
        } else
        if (index == MeasureAttributeFunction.CENTER_Z_RANGE) {
            // Centre Z range, minimum and maximum are also answered by the manager.
            return measureManager.getCenterZRangeAttributeFormula();
        } else
        if (index == MeasureAttributeFunction.CENTER_Z_MIN) {
            return measureManager.getCenterZMinAttributeFormula();
        } else
        if (index == MeasureAttributeFunction.CENTER_Z_MAX) {
            return measureManager.getCenterZMaxAttributeFormula();
        } else
        if (index == MeasureAttributeFunction.POINT3_X) {
            return null;
        } else
        if (index == MeasureAttributeFunction.POINT4_X) {
            return null;
        } else
        if (index == MeasureAttributeFunction.POINT5_X) {
            return null;
        } else
        if (index == MeasureAttributeFunction.POINT6_X) {
            return null;
        } else
        if (index == MeasureAttributeFunction.POINT7_X) {
            return null;
        } else
        if (index == MeasureAttributeFunction.POINT8_X) {
            return null;
        } else
        if (index == MeasureAttributeFunction.POINT9_X) {
            return null;
        } else
        if (index == MeasureAttributeFunction.POINT10_X) {
            return null;
        } else
        if (index == MeasureAttributeFunction.POINT11_X) {
            return null;
        } else
        if (index == MeasureAttributeFunction.POINT12_X) {
            return null;
        } else
        if (index == MeasureAttributeFunction.POINT13_X) {
            return null;
        } else
        if (index == MeasureAttributeFunction.POINT14_X) {
            return null;
        } else
        if (index == MeasureAttributeFunction.POINT15_X) {
            return null;
        } else
        if (index == MeasureAttributeFunction.POINT16_X) {
            return null;
        } else
        if (index == MeasureAttributeFunction.POINT17_X) {
            return null;
        } else
        if (index == MeasureAttributeFunction.POINT18_X) {
            return null;
        } else
        if (index == MeasureAttributeFunction.POINT19_X) {
            return null;
        } else
        if (index == MeasureAttributeFunction.POINT20_X) {
            return null;
        } else
        if (index == MeasureAttributeFunction.POINT3_Y) {
            return null;
        } else
        if (index == MeasureAttributeFunction.POINT4_Y) {
            return null;
        } else
        if (index == MeasureAttributeFunction.POINT5_Y) {
            return null;
        } else
        if (index == MeasureAttributeFunction.POINT6_Y) {
            return null;
        } else
        if (index == MeasureAttributeFunction.POINT7_Y) {
            return null;
        } else
        if (index == MeasureAttributeFunction.POINT8_Y) {
            return null;
        } else
        if (index == MeasureAttributeFunction.POINT9_Y) {
            return null;
        } else
        if (index == MeasureAttributeFunction.POINT10_Y) {
            return null;
        } else
        if (index == MeasureAttributeFunction.POINT11_Y) {
            return null;
        } else
        if (index == MeasureAttributeFunction.POINT12_Y) {
            return null;
        } else
        if (index == MeasureAttributeFunction.POINT13_Y) {
            return null;
        } else
        if (index == MeasureAttributeFunction.POINT14_Y) {
            return null;
        } else
        if (index == MeasureAttributeFunction.POINT15_Y) {
            return null;
        } else
        if (index == MeasureAttributeFunction.POINT16_Y) {
            return null;
        } else
        if (index == MeasureAttributeFunction.POINT17_Y) {
            return null;
        } else
        if (index == MeasureAttributeFunction.POINT18_Y) {
            return null;
        } else
        if (index == MeasureAttributeFunction.POINT19_Y) {
            return null;
        } else
        if (index == MeasureAttributeFunction.POINT20_Y) {
            return null;
        } else
        if (index == MeasureAttributeFunction.POINT3_Z) {
            return null;
        } else
        if (index == MeasureAttributeFunction.POINT4_Z) {
            return null;
        } else
        if (index == MeasureAttributeFunction.POINT5_Z) {
            return null;
        } else
        if (index == MeasureAttributeFunction.POINT6_Z) {
            return null;
        } else
        if (index == MeasureAttributeFunction.POINT7_Z) {
            return null;
        } else
        if (index == MeasureAttributeFunction.POINT8_Z) {
            return null;
        } else
        if (index == MeasureAttributeFunction.POINT9_Z) {
            return null;
        } else
        if (index == MeasureAttributeFunction.POINT10_Z) {
            return null;
        } else
        if (index == MeasureAttributeFunction.POINT11_Z) {
            return null;
        } else
        if (index == MeasureAttributeFunction.POINT12_Z) {
            return null;
        } else
        if (index == MeasureAttributeFunction.POINT13_Z) {
            return null;
        } else
        if (index == MeasureAttributeFunction.POINT14_Z) {
            return null;
        } else
        if (index == MeasureAttributeFunction.POINT15_Z) {
            return null;
        } else
        if (index == MeasureAttributeFunction.POINT16_Z) {
            return null;
        } else
        if (index == MeasureAttributeFunction.POINT17_Z) {
            return null;
        } else
        if (index == MeasureAttributeFunction.POINT18_Z) {
            return null;
        } else
        if (index == MeasureAttributeFunction.POINT19_Z) {
            return null;
        } else
        if (index == MeasureAttributeFunction.POINT20_Z) {
            return null;
        } else
        if (index == MeasureAttributeFunction.ANGLE) {
            return null;
        } else
            return null;
    }

    @Override
    public Integer getAttributeFormulaInt(int index) {
        // Without results, and for ATTACHMENTS or any other index, null is returned.
        if (!hasResults()) {
            return null;
        }
        if (index == MeasureAttributeFunction.ATTACHMENTS) {
            return null;
        } else
            return null;
    }

    /**
     * Lists the three length functions for every mode; they match the indices that
     * getAttributeFormula answers from the line itself.
     */
    public static ArrayList<Integer> getMeasureAttributeFunctions(int mode) {
        ArrayList<Integer> pop = new ArrayList<Integer>();
        pop.add(MeasureAttributeFunction.LENGTH_XYZ);
        pop.add(MeasureAttributeFunction.LENGTH_XY);
        pop.add(MeasureAttributeFunction.LENGTH_Z);
        return pop;
    }
}
