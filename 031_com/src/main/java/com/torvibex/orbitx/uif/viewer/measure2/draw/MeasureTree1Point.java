/*
 * Turns a single click into a semi-automated tree measurement and shows its result.
 * drawMeasurement runs on each repaint and works in phases. With results it draws them. While the
 * detector runs it draws intermediate output. When the detector finishes it copies the returned
 * coordinates and circles into fields, attaches them to the measure object and sets labels. With
 * exactly one pending click it starts detection. The crs field is the shared result flag:
 * hasResults, the info panel, drawing and attribute formulas all branch on it, and clearResults
 * resets it with every other field. The reported height comes from the tree line, or from the
 * trunk line when no tree line exists.
 */
package com.torvibex.orbitx.uif.viewer.measure2.draw;

import com.torvibex.detection.DetectionManager;
import com.torvibex.detection.DetectorManager;
import com.torvibex.detection.util.parameters.ParametersUtils;
import com.torvibex.orbit.core.coordinate.CRSCoordinate;
import com.torvibex.orbit.core.coordinate.transform.CRSTransform;
import com.torvibex.orbit.core.geom.OPoint3D;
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
import com.torvibex.tool.message.Message;
import com.torvibex.tool.setting.Settings;

import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.awt.geom.AffineTransform;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.TreeMap;

/**
 * Measure of a tree from 1 point (one mouse click) with semi-automated detection.
 * The results:
 * - x, y, z: position of the measured point
 * - height: length of the tree line (or of the trunk line when no tree line is available)
 * - error
 */
public class MeasureTree1Point extends MeasureControl {
    /**
     * Supplies CRS choices, formatting, unit conversion, view refresh and linear-reference or
     * center-Z values used throughout this control.
     */
    private MeasureManager measureManager;
    /**
     * Wraps the asynchronous detection; its busy and hasResults states decide which branch
     * drawMeasurement takes.
     */
    private SemiAutomated semiAutomated;
    /**
     * Non-null exactly when results are held; set to MeasureManager.INTERN_CRS when a detection is
     * consumed, and every stored point, line and circle below is expressed in it.
     */
    private String crs;

    /**
     * Point measure object built from the detector's result in crs; set in the same step as crs,
     * so it is non-null whenever hasResults is true, and it receives the detected geometry as
     * spatial attributes.
     */
    private MeasureObject measureObject;

    /**
     * Tree top and bottom from the "top_coordinate" and "bottom_coordinate" responses; each stays
     * null when the detector returns no CRSCoordinate for that key.
     */
    private OPoint3D topPoint;
    private OPoint3D bottomPoint;
    /**
     * Built bottom-to-top only when both tree points exist; it is the preferred source for height
     * and for the distance formulas.
     */
    private SpatialLine treeLine;
    /**
     * Trunk endpoints from the "top_sub_coordinate" and "bottom_sub_coordinate" responses, null
     * when absent.
     */
    private OPoint3D trunkTopPoint;
    private OPoint3D trunkBottomPoint;
    /**
     * Built only when both trunk points exist; used for height only when treeLine is null.
     */
    private SpatialLine trunkLine;
    /**
     * Circles from the "top_diameter" and "bottom_diameter" responses, cast to SpatialArea; drawn
     * in the viewer and on the 2D map.
     */
    private SpatialArea topDiameter;
    private SpatialArea bottomDiameter;
    /**
     * Path of the exported view when per-feature selections are configured, otherwise null; handed
     * to the detector as "detector.ops_path" and later to setPointCloudSelection.
     */
    private String selectionFile;
    /**
     * Display texts keyed by name; setLabels writes only "height", and getInfoProperties reads it.
     */
    private HashMap<String, String> labels;
    /**
     * Set by setSaved, cleared by clearSaved and by clearResults.
     */
    private boolean saved;

    public MeasureTree1Point(MeasureManager measureManager) {
        this.measureManager = measureManager;
        // The detector is bound to the tree feature type for this control's whole lifetime.
        this.semiAutomated = new SemiAutomated(measureManager, DetectorManager.FEATURETYPE_TREE);
        labels = new HashMap<String, String>();
    }

    @Override
    public int getType() {
        return MeasureControlType.POINT;
    }

    @Override
    public int getMeasureType() {
        // Asks DetectorManager for the spatial type of the tree feature, passing 0 as the second
        // argument.
        int featureType = DetectorManager.getSpatialType(DetectorManager.FEATURETYPE_TREE, 0);
        return featureType;
    }

    @Override
    public int getMode() {
        return 63;
    }

    @Override
    public String getDescription() {
        return MeasureTree1Point.getTitle();
    }

    public static String getTitle() {
        return Settings.getLanguage("ext_panorama.measure.control.panel.title.tree_1point", "Tree with 1 click");
    }

    @Override
    public boolean acceptsMeasureClick() {
        // Refusing clicks while detection runs keeps a second click from starting a new detection
        // over the first.
        if (semiAutomated.busy()) {
            return false;
        }
        return true;
    }

    @Override
    public void clearResults(int frequency) {
        // Stops any running detection before the fields are reset; with crs back to null,
        // hasResults turns false and later repaints use the detection and click branches again.
        semiAutomated.stop();
        crs = null;
        measureObject = null;

        topPoint = null;
        bottomPoint = null;
        treeLine = null;

        trunkTopPoint = null;
        trunkBottomPoint = null;
        trunkLine = null;

        topDiameter = null;
        bottomDiameter = null;

        selectionFile = null;
        labels.clear();
        saved = false;
    }

    @Override
    public ArrayList<InfoProperty> getInfoProperties(double error, boolean activeMeasure) {
        // The empty layout mirrors the filled one row for row: X, Y, Z, Height, feature detected,
        // linear reference, center Z range, then Error or a default row. Keeping the order
        // identical keeps panel rows aligned before and after a result arrives.
        if (hasResults() == false) {
            ArrayList<InfoProperty> list = new ArrayList<InfoProperty>();
            list.add(InfoProperty.createEmpty(Settings.getLanguage("ext_panorama.measure.control.panel.label.x",
                    "X")));
            list.add(InfoProperty.createEmpty(Settings.getLanguage("ext_panorama.measure.control.panel.label.y",
                    "Y")));
            list.add(InfoProperty.createEmpty(Settings.getLanguage("ext_panorama.measure.control.panel.label.z",
                    "Z")));
            list.add(InfoProperty.createEmpty(Settings.getLanguage("ext_panorama.measure.control.panel.label.height",
                    "Height")));
            semiAutomated.addFeatureDetectedInfoProperty(list, true);
            measureManager.addLinearReferenceInfoProperty(list, true);
            measureManager.addCenterZRangeInfoProperty(list, true);
            if (!activeMeasure) {
                list.add(InfoProperty.createEmpty(Settings.getLanguage("ext_panorama.measure.control.panel.label.error",
                        "Error")));
            } else {
                InfoProperty defaultProperty = InfoProperty.getDefaultInfoProperty();
                list.add(defaultProperty);
            }
            // Pads with default rows up to MeasureManager.MAX_LABELS_RESULT; if the list already
            // has that many or more, nothing is added and nothing is removed.
            for (int i = list.size(); i < MeasureManager.MAX_LABELS_RESULT; i++) {
                InfoProperty defaultProperty = InfoProperty.getDefaultInfoProperty();
                list.add(defaultProperty);
            }
            return list;
        }

        // Horizontal and vertical CRSs may differ, so the point is transformed twice: X and Y come
        // from the horizontal result, Z from the vertical one.
        String crsHorizontal = DrawUtil.getHorizontalCRS(measureManager);
        String crsVertical = DrawUtil.getVerticalCRS(measureManager);
        // A missing "height" label means setLabels found neither a tree line nor a trunk line, and
        // "/" is shown instead.
        String height = labels.get("height");
        if (height == null) {
            height = "/";
        }

        OPoint3D opointHorizontal = measureObject.transformToPoint(crsHorizontal);
        OPoint3D opointVertical = measureObject.transformToPoint(crsVertical);
        // The vertical Z passes through measureManager.getZValue before it is formatted with 3
        // decimals.
        double z = measureManager.getZValue(opointVertical.getZ());

        ArrayList<InfoProperty> list = new ArrayList<InfoProperty>();
        // X and Y use a decimal count chosen for the horizontal CRS, while Z below always uses 3.
        list.add(new InfoProperty("x", Settings.getLanguage("ext_panorama.measure.control.panel.label.x",
                "X"),
                measureManager.formatOrdinate(opointHorizontal.getX(), UnitManager.getDecimalsWithCRS(crsHorizontal)),
                ""));
        list.add(new InfoProperty("y", Settings.getLanguage("ext_panorama.measure.control.panel.label.y",
                "Y"),
                measureManager.formatOrdinate(opointHorizontal.getY(), UnitManager.getDecimalsWithCRS(crsHorizontal)),
                ""));
        list.add(new InfoProperty("z", Settings.getLanguage("ext_panorama.measure.control.panel.label.z",
                "Z"),
                measureManager.formatOrdinate(z, 3), ""));
        // The height text was already produced by getUnitValue1 in setLabels; only the
        // display-unit suffix is added here.
        list.add(new InfoProperty("height", Settings.getLanguage("ext_panorama.measure.control.panel.label.height",
                "Height"),
                height, UnitManager.getSuffixUnit(measureManager.getDisplayUnit())));

        // The false argument selects the filled variant of these shared rows, whereas true is
        // passed in the empty layout above.
        semiAutomated.addFeatureDetectedInfoProperty(list, false);
        measureManager.addLinearReferenceInfoProperty(list, false);
        measureManager.addCenterZRangeInfoProperty(list, false);
        // Error is shown only for an inactive measure; an active one gets a default row in its
        // place so the row count stays the same.
        if (!activeMeasure) {
            list.add(new InfoProperty("errorXYZ", Settings.getLanguage("ext_panorama.measure.control.panel.label.error",
                    "Error"), Numbers.doubleToString(error, 3), ""));
        } else {
            InfoProperty defaultProperty = InfoProperty.getDefaultInfoProperty();
            list.add(defaultProperty);
        }
        for (int i = list.size(); i < MeasureManager.MAX_LABELS_RESULT; i++) {
            InfoProperty defaultProperty = InfoProperty.getDefaultInfoProperty();
            list.add(defaultProperty);
        }
        return list;
    }

    @Override
    public void setLabels() {
        // Rebuilt from scratch on each call, so an old height cannot survive when neither line
        // exists.
        labels.clear();
        Object attributesHeight = null;
        String textHeight = null;
        // Tree line takes priority. For example, with both lines present the tree length is shown,
        // with only the trunk line the trunk length is shown, and with neither no "height" key is
        // written.
        if (treeLine != null) {
            attributesHeight = DrawUtil.getDistanceXYZ(crs, treeLine);
            // getDistanceXYZ is typed as Object here and cast to Double for getUnitValue1, which
            // receives 3 and false.
            textHeight = measureManager.getUnitValue1((Double) attributesHeight, 3, false);
            labels.put("height", textHeight);
        } else if (trunkLine != null) {
            attributesHeight = DrawUtil.getDistanceXYZ(crs, trunkLine);
            textHeight = measureManager.getUnitValue1((Double) attributesHeight, 3, false);
            labels.put("height", textHeight);
        }

        // Reads measureObject, so this needs results to be present; drawMeasurement calls it only
        // after measureObject has been assigned.
        measureManager.setBoundsCoordinate(measureObject.getCRSCoordinate());

    }

    @Override
    public boolean hasResults() {
        // Only crs decides; because crs and measureObject are set together, true also means
        // measureObject can be read.
        if (crs == null) {
            return false;
        }
        return true;
    }

    @Override
    public void drawMeasurement(Graphics2D g, ViewerComponent viewerComponent,
            PointMeasurement[] pms, ViewerMeasurement[] vms,
            ViewProjection vp, String crsDrawing, OPoint3D cameraPosition,
            Point mousePositionMapViewer, Rectangle zone,
            GraphicAttributes attributes, boolean contours, boolean hsl, boolean isNextClickRemove) {

        // Results branch. Stored geometry stays in crs and is transformed into crsDrawing on every
        // paint, so the view projection can change without altering the stored values.
        if (hasResults()) {
            //RUN WHEN RESULTS ARE PRESENT
            OPoint3D opoint = measureObject.transformToPoint(crsDrawing);
            // The main handle marks the measured point itself, using the handler image and
            // composite from attributes.
            DrawGraphicsUtil.drawHandleImageWithWorldPosition(opoint, vp, g, zone,
                    attributes.getHandler(), attributes.getHandlerComposite());

            // The segment is rebuilt from the two points on each paint rather than taken from
            // treeLine, so it is drawn whenever both points exist.
            if (topPoint != null && bottomPoint != null) {
                SpatialLine line = DrawUtil.createSpatialLineFromPointPair(topPoint, bottomPoint);
                SpatialObject lineDrawing = line.transformCRS(crs, crsDrawing);
                DrawGraphicsUtil.drawSpatialLine(lineDrawing, vp, g, attributes.getLineColor(),
                        attributes.getLineComposite(), attributes.getLineStroke());
            }
            if (trunkTopPoint != null && trunkBottomPoint != null) {
                SpatialLine line = DrawUtil.createSpatialLineFromPointPair(trunkTopPoint, trunkBottomPoint);
                SpatialObject lineDrawing = line.transformCRS(crs, crsDrawing);
                DrawGraphicsUtil.drawSpatialLine(lineDrawing, vp, g, attributes.getLineColor(),
                        attributes.getLineComposite(), attributes.getLineStroke());
            }
            // Each endpoint gets a gray vertex handle at full opacity on its own, even when its
            // partner point is missing.
            if (topPoint != null) {
                OPoint3D pointTop = CRSTransform.transformPoint(topPoint, crs, crsDrawing);
                DrawGraphicsUtil.drawHandleImageWithWorldPosition(pointTop, vp, g, zone,
                        attributes.getVertexHandlerGray(), 1.0f);
            }
            if (bottomPoint != null) {
                OPoint3D pointBottom = CRSTransform.transformPoint(bottomPoint, crs, crsDrawing);
                DrawGraphicsUtil.drawHandleImageWithWorldPosition(pointBottom, vp, g, zone,
                        attributes.getVertexHandlerGray(), 1.0f);
            }
            if (trunkTopPoint != null) {
                OPoint3D pointTop = CRSTransform.transformPoint(trunkTopPoint, crs, crsDrawing);
                DrawGraphicsUtil.drawHandleImageWithWorldPosition(pointTop, vp, g, zone,
                        attributes.getVertexHandlerGray(), 1.0f);
            }
            if (trunkBottomPoint != null) {
                OPoint3D pointBottom = CRSTransform.transformPoint(trunkBottomPoint, crs, crsDrawing);
                DrawGraphicsUtil.drawHandleImageWithWorldPosition(pointBottom, vp, g, zone,
                        attributes.getVertexHandlerGray(), 1.0f);
            }

            // Circles are transformed from crs into the drawing CRS and drawn with the default
            // fill and circle colours.
            if (topDiameter != null) {
                SpatialArea circle = topDiameter;
                circle = circle.transformCRS(crs, crsDrawing);
                DrawGraphicsUtil.drawSpatialArea(circle, vp, g,
                        GraphicAttributes.FILL_COLOR_DEFAULT, 0.0f, GraphicAttributes.CIRCLE_COLOR_DEFAULT, 1.0f, 1.0f);
            }

            if (bottomDiameter != null) {
                SpatialArea circle = bottomDiameter;
                circle = circle.transformCRS(crs, crsDrawing);
                DrawGraphicsUtil.drawSpatialArea(circle, vp, g,
                        GraphicAttributes.FILL_COLOR_DEFAULT, 0.0f, GraphicAttributes.CIRCLE_COLOR_DEFAULT, 1.0f, 1.0f);
            }
            // Returning here keeps the detection and click branches from running once results
            // exist.
            return;
        }

        //CHECK IF DETECTION IS STILL RUNNING
        if (semiAutomated.drawIntermediateResults(g, vp)) {
            return;
        }

        // Results are consumed inside the paint call. This runs once per detection, because crs is
        // set below and the detector's results are cleared at the end, so the next paint takes the
        // results branch.
        if (semiAutomated.hasResults()) {
            //RUN WHEN RESULT IS AVAILABLE
            crs = MeasureManager.INTERN_CRS;
            measureObject = MeasureObjectUtil.createMeasureObjectPoint(semiAutomated.getMeasureObject(),
                    crs);

            // Each response is optional; a null or non-CRSCoordinate value leaves the field null.
            // Found coordinates are transformed into crs before becoming points.
            Object response = semiAutomated.getResponseValue("top_coordinate");
            // Logs each raw response via Message.print for diagnosis.
            Message.print("MeasureTree1Point", "Top coordinate (tree) = " + response);
            if ((response != null) && response instanceof CRSCoordinate) {
                topPoint = OPoint3D.fromCoordinate(((CRSCoordinate) response).transformTo(crs).getCoordinate(), true);
            }
            response = semiAutomated.getResponseValue("bottom_coordinate");
            Message.print("MeasureTree1Point", "Bottom coordinate (tree) = " + response);
            if ((response != null) && response instanceof CRSCoordinate) {
                bottomPoint = OPoint3D.fromCoordinate(((CRSCoordinate) response).transformTo(crs).getCoordinate(), true);
            }
            // The tree line runs bottom to top and exists only when both ends were found.
            if (topPoint != null && bottomPoint != null) {
                treeLine = DrawUtil.createSpatialLineFromPointPair(bottomPoint, topPoint);
            }

            response = semiAutomated.getResponseValue("top_sub_coordinate");
            Message.print("MeasureTree1Point", "Top coordinate (trunk) = " + response);
            if ((response != null) && response instanceof CRSCoordinate) {
                trunkTopPoint = OPoint3D.fromCoordinate(((CRSCoordinate) response).transformTo(crs).getCoordinate(), true);
            }
            response = semiAutomated.getResponseValue("bottom_sub_coordinate");
            Message.print("MeasureTree1Point", "Bottom coordinate (trunk) = " + response);
            if ((response != null) && response instanceof CRSCoordinate) {
                trunkBottomPoint = OPoint3D.fromCoordinate(((CRSCoordinate) response).transformTo(crs).getCoordinate(), true);
            }
            if (trunkTopPoint != null && trunkBottomPoint != null) {
                trunkLine = DrawUtil.createSpatialLineFromPointPair(trunkBottomPoint, trunkTopPoint);

            }

            response = semiAutomated.getResponseValue("top_diameter");
            // For the circles only presence is logged, not their geometry.
            Message.print("MeasureTree1Point", "Top diameter = " + (response != null));
            if ((response != null) && response instanceof CRSSpatialObject) {
                // The object is cast to SpatialArea after transformation; any other spatial type
                // there would throw ClassCastException.
                topDiameter = (SpatialArea) ((CRSSpatialObject) response).transformTo(crs).getObject();
            }
            response = semiAutomated.getResponseValue("bottom_diameter");
            Message.print("MeasureTree1Point", "Bottom diameter = " + (response != null));
            if ((response != null) && response instanceof CRSSpatialObject) {
                bottomDiameter = (SpatialArea) ((CRSSpatialObject) response).transformTo(crs).getObject();
            }

            // Registers the point cloud selection for this measurement, using the detector's point
            // cloud file and the exported selection path, which may be null.
            measureManager.setPointCloudSelection(
                    semiAutomated.getPointCloudFileName(), selectionFile, measureObject);

            // Stores the detected geometry on the measure object under "top_coordinate",
            // "bottom_coordinate", "top_diameter", "bottom_diameter", "trunk" and "tree". Trunk
            // endpoints are stored only through the "trunk" line.
            if (topPoint != null) {
                measureObject.addSpatialAttribute("top_coordinate", new CRSCoordinate(
                        crs, topPoint.getCoordinate()));
            }
            if (bottomPoint != null) {
                measureObject.addSpatialAttribute("bottom_coordinate", new CRSCoordinate(
                        crs, bottomPoint.getCoordinate()));
            }
            if (topDiameter != null) {
                // The attribute receives the result of copy() rather than the field itself, and
                // the same is done for both lines below.
                SpatialObject diameter = topDiameter.copy();
                measureObject.addSpatialAttribute("top_diameter", new CRSSpatialObject(
                        crs, diameter));
            }
            if (bottomDiameter != null) {
                SpatialObject diameter = bottomDiameter.copy();
                measureObject.addSpatialAttribute("bottom_diameter", new CRSSpatialObject(
                        crs, diameter));
            }
            if (trunkLine != null) {
                CRSSpatialObject line = new CRSSpatialObject(crs, trunkLine.copy());
                measureObject.addSpatialAttribute("trunk", line);
            }

            if (treeLine != null) {
                CRSSpatialObject line = new CRSSpatialObject(crs, treeLine.copy());
                measureObject.addSpatialAttribute("tree", line);
            }

            // Order matters. The detector results are cleared so they are not consumed again,
            // views are focused on the point, and labels are built (which needs measureObject).
            // The refresh then repaints through the results branch.
            semiAutomated.clearResults();
            measureManager.focusAllViews(measureObject.getCRSCoordinate());
            setLabels();
            measureManager.refresh(true);
            return;
        }

        //RUN WHEN USER NEEDS TO CLICK
        if (pms.length == 1) {
            // If the click cannot be resolved to a world position the list is not of size 1, and
            // no detection starts.
            ArrayList<OPoint3D> opoints = DrawUtil.getWorldPositions(pms, crsDrawing);

            if (opoints.size() == 1) {
                OPoint3D point = opoints.get(0);
                // Reset on each start so a path exported for an earlier detection is not reused.
                selectionFile = null;
                // A selection is exported only when configured for the tree feature; the current
                // view is written to the next selection location before detection starts.
                if (ParametersUtils.createSelectionPerFeature(DetectorManager.FEATURETYPE_TREE)) {
                    selectionFile = DetectionManager.getNextSelectionFileLocation(DetectorManager.FEATURETYPE_TREE);
                    measureManager.exportView(selectionFile);
                }
                // The "detector.ops_path" property is passed only when a selection file exists, so
                // the detector otherwise gets an empty property map.
                TreeMap<String, String> selectionProperties = new TreeMap<String, String>();
                if (selectionFile != null) {
                    selectionProperties.put("detector.ops_path", selectionFile);
                }
                // The single point is passed in the drawing CRS; later repaints then see the
                // detector busy or holding results.
                semiAutomated.start(new OPoint3D[]{point}, crsDrawing, selectionProperties);
                return;
            }
        }

        //Highlight points for double measure
        if (!measureManager.isMeasureIn1Viewer()) {
            DrawGraphicsUtil.drawHandleImagesWhenMeasuresIn2Viewers(vms, vp, g, zone, attributes.getHandler(), attributes.getHandlerComposite());
        }
    }

    @Override
    public String getCRS() {
        return crs;
    }

    /**
     * Always false.
     */
    @Override
    public boolean canStopMeasurement() {
        return false;
    }

    @Override
    public boolean isMeasureOnMap2DPossible() {
        // Always false, even though drawOnMap2D below draws results when they exist.
        return false;
    }

    @Override
    public void getMeasureMap2Actions(Measure2DActions actions) {
        //nothing to return
    }

    @Override
    public void drawOnMap2D(Graphics2D g, PointMeasurement[] pms, ViewDefinition vd, AffineTransform toPixel, OPoint3D cameraPosition, GraphicAttributes attributes) {
        // Draws only when results exist: the point handle plus the two circles, all transformed
        // into the map view's CRS.
        if (hasResults()) {
            //RUN WHEN RESULTS ARE PRESENT
            final String crs = vd.getCRS();
            OPoint3D opoint = measureObject.transformToPoint(crs);
            DrawGraphicsUtil.drawImageOnMap2D(g, toPixel, opoint,
                    attributes.getHandler(), attributes.getHandlerComposite());

            if (topDiameter != null) {
                SpatialArea circle = topDiameter;
                circle = circle.transformCRS(this.crs, crs);
                DrawGraphicsUtil.drawSpatialAreaOnMap2D(circle, toPixel, g,
                        GraphicAttributes.FILL_COLOR_DEFAULT, 0.0f, GraphicAttributes.CIRCLE_COLOR_DEFAULT, 1.0f, 1.0f);
            }

            if (bottomDiameter != null) {
                SpatialArea circle = bottomDiameter;
                circle = circle.transformCRS(this.crs, crs);
                DrawGraphicsUtil.drawSpatialAreaOnMap2D(circle, toPixel, g,
                        GraphicAttributes.FILL_COLOR_DEFAULT, 0.0f, GraphicAttributes.CIRCLE_COLOR_DEFAULT, 1.0f, 1.0f);
            }
        }
    }

    @Override
    public MeasureObject[] getMeasureObjects() {
        // Returns null rather than an empty array.
        return null;
    }

    @Override
    public MeasureObject getSpatialObject(String attribute) {
        // Without results this returns null; otherwise the point measure object for the attribute
        // is derived from measureObject.
        if (hasResults()) {
            return MeasureObjectUtil.getMeasureObjectPointFromMeasureObjectPoint(measureObject, attribute);
        }
        return null;
    }

    @Override
    public MeasureObject getSpatialObject2(int configurationType, String attribute) {
        return null;
    }

    @Override
    public ArrayList<MeasureObject> getSpatialObjects(int configurationType, String attribute) {
        // Without results this returns null, not an empty list.
        if (hasResults()) {
            return MeasureObjectUtil.getListMeasureObjectPointsFromMeasureObjectPoint(measureObject, attribute);
        }
        return null;
    }

    @Override
    public ArrayList<MeasureObject> getDetectedFeatures() {
        return null;
    }

    @Override
    public boolean checkWhenMeasureIn2Viewers(List<ViewerMeasurement> viewerMeasurements) {
        // True as soon as any viewer measurement exists; false only for an empty list.
        if (viewerMeasurements.size() > 0) {
            return true;
        }
        return false;
    }

    @Override
    public boolean canReplaceMeasureHandle(ViewerComponent viewer, ViewerMeasurement[] vms, MouseEvent event) {
        // Handles are never replaced or removed for this control, so the matching action methods
        // do nothing.
        return false;
    }

    @Override
    public void replaceMeasureHandle(ViewerComponent viewer, ViewerMeasurement[] vms, MouseEvent event) {
        //nothing to do
    }

    @Override
    public boolean canRemoveMeasureHandle(ViewerComponent viewer, MouseEvent event) {
        return false;
    }

    @Override
    public void removeMeasureHandle(ViewerComponent viewer, MouseEvent event) {
        //nothing to do
    }

    @Override
    public boolean canStopMeasurementAfterDoubleClick(List<PointMeasurement> pms) {
        // Always false.
        return false;
    }

    @Override
    public boolean aboveLineSegment(final ViewerComponent viewerComponent, final ViewerMeasurement[] vms, final MouseEvent event) {
        // Always false, so addPointWhenAboveLineSegment below is never triggered by a segment hit
        // here.
        return false;
    }

    @Override
    public boolean addPointWhenAboveLineSegment(final MapViewer mapViewer, final ViewerMeasurement[] vms, final MouseEvent event) {
        return false;
    }

    @Override
    public void setSaved() {
        // Marks the current result as saved until clearSaved or clearResults resets it.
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
    public void setNewSpatialObject(final String attribute, final SpatialObject spatialObject) {
        //nothing to do
    }

    @Override
    public void changedMeasureOptions() {
        //nothing to do
    }

    @Override
    public SpatialBox getDisplayBox(String crs) {
        // Returns null; no display box is kept for this control.
        return null;
    }

    @Override
    public void setDisplayBox(SpatialBox box) {
        //nothing to do
    }

    @Override
    public void createPointCloudSelection() {
        //nothing to do
    }

    @Override
    public DisplayHotspotList getDisplayHandles(String crs) {
        // Returns null; no draggable handles are offered.
        return null;
    }

    @Override
    public ArrayList<OPoint3D> getPixelPoints() {
        // Returns null.
        return null;
    }

    @Override
    public Double getAttributeFormula(int selectedFunction, String targetCRS, MapViewer mapViewer) {
        // Without results every function yields null, even the linear-reference ones that do not
        // depend on this geometry.
        if (!hasResults()) {
            return null;
        }
        switch (selectedFunction) {
            case MeasureAttributeFunction.POINT1_X:
                // Point 1 is the measured point, read from measureObject in the requested target
                // CRS.
                return new Double(MeasureObjectUtil.getPointX(measureObject, targetCRS));
            case MeasureAttributeFunction.POINT1_Y:
                return new Double(MeasureObjectUtil.getPointY(measureObject, targetCRS));
            case MeasureAttributeFunction.POINT1_Z:
                return new Double(MeasureObjectUtil.getPointZ(measureObject, targetCRS));
            case MeasureAttributeFunction.POINT1_GROUND_HEIGHT:
                // Ground height comes from the map viewer, given the point's Z in the target CRS.
                return DrawUtil.getGroundHeight(mapViewer, MeasureObjectUtil.getPointZ(measureObject, targetCRS));
            case MeasureAttributeFunction.POINT2_X:
                return null;
            case MeasureAttributeFunction.POINT2_Y:
                return null;
            case MeasureAttributeFunction.POINT2_Z:
                return null;
            case MeasureAttributeFunction.POINT2_GROUND_HEIGHT:
                return null;
            case MeasureAttributeFunction.DISTANCE_XYZ:
                // Distances use the tree line when present and otherwise the trunk line, measured
                // in the internal crs field rather than targetCRS; the same choice is made for
                // DISTANCE_Z below.
                if (treeLine != null) {
                    return DrawUtil.getDistanceXYZ(crs, treeLine);
                }
                return DrawUtil.getDistanceXYZ(crs, trunkLine);
            case MeasureAttributeFunction.DISTANCE_XY:
                return null;
            case MeasureAttributeFunction.DISTANCE_X:
                return null;
            case MeasureAttributeFunction.DISTANCE_Y:
                return null;
            case MeasureAttributeFunction.DISTANCE_Z:
                if (treeLine != null) {
                    return DrawUtil.getDistanceZ(crs, treeLine);
                }
                return DrawUtil.getDistanceZ(crs, trunkLine);
            case MeasureAttributeFunction.LENGTH_XYZ:
                return null;
            case MeasureAttributeFunction.LENGTH_XY:
                return null;
            case MeasureAttributeFunction.LENGTH_Z:
                return null;
            case MeasureAttributeFunction.AREA_XYZ:
                return null;
            case MeasureAttributeFunction.AREA_XY:
                return null;
            case MeasureAttributeFunction.SLOPE:
                return null;
            case MeasureAttributeFunction.SLANT:
                return null;
            case MeasureAttributeFunction.DISTANCE_OVER_CURVE:
                return null;
            case MeasureAttributeFunction.CLEARANCE:
                return null;
            case MeasureAttributeFunction.SPAN:
                return null;
            case MeasureAttributeFunction.LREF_LENGTH:
                // Linear-reference and center-Z values come from measureManager and are returned
                // whenever results exist.
                return measureManager.getLinearReferenceAttributeFormulaLength();
            case MeasureAttributeFunction.WIDTH_RAIL:
                return null;
            case MeasureAttributeFunction.LENGTH_XYZ_2:
                return null;
            case MeasureAttributeFunction.LENGTH_XY_2:
                return null;
            case MeasureAttributeFunction.LENGTH_Z_2:
                return null;
            case MeasureAttributeFunction.RADIUS_CIRCLE:
                return null;
            case MeasureAttributeFunction.CENTER_POINT_X:
                return null;
            case MeasureAttributeFunction.CENTER_POINT_Y:
                return null;
            case MeasureAttributeFunction.CENTER_POINT_Z:
                return null;
            case MeasureAttributeFunction.LREF_DISTANCE_XYZ:
                return measureManager.getLinearReferenceAttributeFormulaDistanceXYZ();
            case MeasureAttributeFunction.LREF_DISTANCE_XY:
                return measureManager.getLinearReferenceAttributeFormulaDistanceXY();
            case MeasureAttributeFunction.LREF_DISTANCE_Z:
                return measureManager.getLinearReferenceAttributeFormulaDistanceZ();
            case MeasureAttributeFunction.LREF_TIMESTAMP:
                return measureManager.getLinearReferenceAttributeFormulaTimestamp();
            case MeasureAttributeFunction.CENTER_Z_RANGE:
                return measureManager.getCenterZRangeAttributeFormula();
            case MeasureAttributeFunction.CENTER_Z_MIN:
                return measureManager.getCenterZMinAttributeFormula();
            case MeasureAttributeFunction.CENTER_Z_MAX:
                return measureManager.getCenterZMaxAttributeFormula();
            // Only one point is measured, so points 2 through 20 have no value.
            case MeasureAttributeFunction.POINT3_X:
                return null;
            case MeasureAttributeFunction.POINT4_X:
                return null;
            case MeasureAttributeFunction.POINT5_X:
                return null;
            case MeasureAttributeFunction.POINT6_X:
                return null;
            case MeasureAttributeFunction.POINT7_X:
                return null;
            case MeasureAttributeFunction.POINT8_X:
                return null;
            case MeasureAttributeFunction.POINT9_X:
                return null;
            case MeasureAttributeFunction.POINT10_X:
                return null;
            case MeasureAttributeFunction.POINT11_X:
                return null;
            case MeasureAttributeFunction.POINT12_X:
                return null;
            case MeasureAttributeFunction.POINT13_X:
                return null;
            case MeasureAttributeFunction.POINT14_X:
                return null;
            case MeasureAttributeFunction.POINT15_X:
                return null;
            case MeasureAttributeFunction.POINT16_X:
                return null;
            case MeasureAttributeFunction.POINT17_X:
                return null;
            case MeasureAttributeFunction.POINT18_X:
                return null;
            case MeasureAttributeFunction.POINT19_X:
                return null;
            case MeasureAttributeFunction.POINT20_X:
                return null;
            case MeasureAttributeFunction.POINT3_Y:
                return null;
            case MeasureAttributeFunction.POINT4_Y:
                return null;
            case MeasureAttributeFunction.POINT5_Y:
                return null;
            case MeasureAttributeFunction.POINT6_Y:
                return null;
            case MeasureAttributeFunction.POINT7_Y:
                return null;
            case MeasureAttributeFunction.POINT8_Y:
                return null;
            case MeasureAttributeFunction.POINT9_Y:
                return null;
            case MeasureAttributeFunction.POINT10_Y:
                return null;
            case MeasureAttributeFunction.POINT11_Y:
                return null;
            case MeasureAttributeFunction.POINT12_Y:
                return null;
            case MeasureAttributeFunction.POINT13_Y:
                return null;
            case MeasureAttributeFunction.POINT14_Y:
                return null;
            case MeasureAttributeFunction.POINT15_Y:
                return null;
            case MeasureAttributeFunction.POINT16_Y:
                return null;
            case MeasureAttributeFunction.POINT17_Y:
                return null;
            case MeasureAttributeFunction.POINT18_Y:
                return null;
            case MeasureAttributeFunction.POINT19_Y:
                return null;
            case MeasureAttributeFunction.POINT20_Y:
                return null;
            case MeasureAttributeFunction.POINT3_Z:
                return null;
            case MeasureAttributeFunction.POINT4_Z:
                return null;
            case MeasureAttributeFunction.POINT5_Z:
                return null;
            case MeasureAttributeFunction.POINT6_Z:
                return null;
            case MeasureAttributeFunction.POINT7_Z:
                return null;
            case MeasureAttributeFunction.POINT8_Z:
                return null;
            case MeasureAttributeFunction.POINT9_Z:
                return null;
            case MeasureAttributeFunction.POINT10_Z:
                return null;
            case MeasureAttributeFunction.POINT11_Z:
                return null;
            case MeasureAttributeFunction.POINT12_Z:
                return null;
            case MeasureAttributeFunction.POINT13_Z:
                return null;
            case MeasureAttributeFunction.POINT14_Z:
                return null;
            case MeasureAttributeFunction.POINT15_Z:
                return null;
            case MeasureAttributeFunction.POINT16_Z:
                return null;
            case MeasureAttributeFunction.POINT17_Z:
                return null;
            case MeasureAttributeFunction.POINT18_Z:
                return null;
            case MeasureAttributeFunction.POINT19_Z:
                return null;
            case MeasureAttributeFunction.POINT20_Z:
                return null;
            case MeasureAttributeFunction.ANGLE:
                return null;
            // Unlisted functions also end in null.
            default:
                break;
        }
        return null;
    }

    @Override
    public Integer getAttributeFormulaInt(int selectedFunction) {
        // Every case returns null, including ATTACHMENTS.
        if (!hasResults()) {
            return null;
        }
        switch (selectedFunction) {
            case MeasureAttributeFunction.ATTACHMENTS:
                return null;
            default:
                break;
        }
        return null;
    }

    /**
     * Offers point 1 X, Y, Z, ground height and DISTANCE_Z for every geomType; getAttributeFormula
     * can also compute DISTANCE_XYZ and the linear-reference and center-Z values, but this list
     * does not include them.
     */
    public static ArrayList<Integer> getMeasureAttributeFunctions(int geomType) {
        ArrayList<Integer> list = new ArrayList<Integer>();
        list.add(MeasureAttributeFunction.POINT1_X);
        list.add(MeasureAttributeFunction.POINT1_Y);
        list.add(MeasureAttributeFunction.POINT1_Z);
        list.add(MeasureAttributeFunction.POINT1_GROUND_HEIGHT);
        list.add(MeasureAttributeFunction.DISTANCE_Z);

        return list;
    }

}
