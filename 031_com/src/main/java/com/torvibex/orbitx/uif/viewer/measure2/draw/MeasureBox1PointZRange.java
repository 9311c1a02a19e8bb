/*
 * Implements a box measurement that needs one click. The click is widened into a square footprint
 * at the click's height and handed to a semi-automated detector that finds the box's top and
 * bottom. Its result becomes the finished box. drawMeasurement runs the whole flow on each repaint
 * by checking, in order: a finished box, a detector still running, a detector that has just
 * finished, and a new single click. The fields boxObject, clickCoordinates and labels are shared
 * between these steps, and clearResults resets all of them.
 */
package com.torvibex.orbitx.uif.viewer.measure2.draw;

import com.torvibex.detection.DetectorManager;
import com.torvibex.detection.util.parameters.ParametersUtils;
import com.torvibex.orbit.core.coordinate.CRSCoordinate;
import com.torvibex.orbit.core.geom.OPoint3D;
import com.torvibex.orbit.core.object.spatial.SpatialArea;
import com.torvibex.orbit.core.object.spatial.SpatialBox;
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
import com.torvibex.orbitx.uif.viewer.measure2.model.SpatialBoxObject;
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
import java.util.TreeMap;

/**
 * Draw a Box from one indicated point and determining its Z range.
 *
 */
public class MeasureBox1PointZRange extends MeasureControl {

    /**
     * Passed to both helpers built in the constructor, and used for display units, view focus,
     * refresh and info rows.
     */
    private MeasureManager measureManager;
    /**
     * Started with the footprint area from the single-click branch of drawMeasurement. While it is
     * busy, clicks are refused, and its result is turned into boxObject only once.
     */
    private SemiAutomated semiAutomatedDetector;
    /**
     * Restarted on each new boxObject; while it is busy, new measurement clicks are refused.
     */
    private BoxSelectionCreator boxSelectionCreator;
    /**
     * A non-null value is what hasResults checks, so most getters return null until this is set.
     */
    private SpatialBoxObject boxObject;
    /**
     * Holds the four footprint corners in the click CRS, in the order passed to
     * createSpatialAreaFromPointTriplet. It is read only for the preview drawn while the detector
     * runs, and only when it has exactly four entries.
     */
    private ArrayList<CRSCoordinate> clickCoordinates;
    /**
     * Cached text for the keys volume, baseline1, baseline2 and height. setLabels fills it from
     * boxObject, and getInfoProperties and the 3D box drawing read it.
     */
    private HashMap<String, String> labels;
    /**
     * Set by setSaved, cleared by clearSaved and by clearResults.
     */
    private boolean saved;

    public MeasureBox1PointZRange(MeasureManager measureManager) {
        this.measureManager = measureManager;
        semiAutomatedDetector = new SemiAutomated(measureManager, DetectorManager.FEATURETYPE_BOX);
        boxSelectionCreator = new BoxSelectionCreator(measureManager);
        clickCoordinates = new ArrayList<CRSCoordinate>();
        labels = new HashMap<>();
    }

    @Override
    public int getType() {
        return MeasureControlType.BOX;
    }

    @Override
    public int getMeasureType() {
        return 7;
    }

    @Override
    public int getMode() {
        return 73;
    }

    @Override
    public String getDescription() {
        return getTitle();
    }

    public static String getTitle() {
        return Settings.getLanguage("ext_panorama.measure.control.panel.title.box.1point_zrange",
                "Box with 1 click and Z-range");
    }

    /**
     * Blocks a new click while either helper is running, so a click cannot start a second
     * detection or selection over one in progress.
     */
    @Override
    public boolean acceptsMeasureClick() {
        if (boxSelectionCreator.busy() || semiAutomatedDetector.busy()) {
            return false;
        }
        return true;
    }

    /**
     * Stops both helpers before dropping the state, so neither can deliver results into a cleared
     * measurement; mode is not used.
     */
    @Override
    public void clearResults(int mode) {
        semiAutomatedDetector.stop();
        boxSelectionCreator.stop();
        clickCoordinates.clear();
        boxObject = null;
        labels.clear();
        saved = false;
    }

    /**
     * Both branches build rows in the same order: volume, baseline1, baseline2, height, then the
     * manager's linear reference and center Z-range rows, then error. That keeps each row at the
     * same position whether or not a result exists.
     */
    @Override
    public ArrayList<InfoProperty> getInfoProperties(double errorXYZ, boolean clearLabels) {

        // Without a result, the rows are empty placeholders, and true is passed to the manager's
        // add methods.
        if (!hasResults()) {
            ArrayList<InfoProperty> p = new ArrayList<>();
            p.add(InfoProperty.createEmpty(Settings.getLanguage("ext_panorama.measure.control.panel.label.volume", "Volume")));
            p.add(InfoProperty.createEmpty(Settings.getLanguage("ext_panorama.measure.control.panel.label.baseline1", "Baseline1")));
            p.add(InfoProperty.createEmpty(Settings.getLanguage("ext_panorama.measure.control.panel.label.baseline2", "Baseline2")));
            p.add(InfoProperty.createEmpty(Settings.getLanguage("ext_panorama.measure.control.panel.label.height", "Height")));
            measureManager.addLinearReferenceInfoProperty(p, true);
            measureManager.addCenterZRangeInfoProperty(p, true);
            // When clearLabels is true, the error row is replaced by a default entry instead of
            // being dropped, which keeps the later positions unchanged.
            if (!clearLabels) {
                p.add(InfoProperty.createEmpty(Settings.getLanguage("ext_panorama.measure.control.panel.label.error", "Error")));
            } else {
                p.add(InfoProperty.getDefaultInfoProperty());
            }
            // Pads with default entries up to MAX_LABELS_RESULT; if the list already has that many
            // rows, nothing is added.
            for (int i = p.size(); i < MeasureManager.MAX_LABELS_RESULT; i++) {
                p.add(InfoProperty.getDefaultInfoProperty());
            }
            return p;
        } else {
            String volumeLabel = labels.get("volume");
            String baseline1Label = labels.get("baseline1");
            String baseline2Label = labels.get("baseline2");
            String heightLabel = labels.get("height");

            ArrayList<InfoProperty> p = new ArrayList<>();
            // Volume uses the cubic unit suffix (getSuffixUnit3), while the three lengths use the
            // linear suffix.
            p.add(new InfoProperty("volume",
                    Settings.getLanguage("ext_panorama.measure.control.panel.label.volume", "Volume"),
                    volumeLabel, UnitManager.getSuffixUnit3(measureManager.getDisplayUnit())));
            p.add(new InfoProperty("baseline1",
                    Settings.getLanguage("ext_panorama.measure.control.panel.label.baseline1", "Baseline1"),
                    baseline1Label, UnitManager.getSuffixUnit(measureManager.getDisplayUnit())));
            p.add(new InfoProperty("baseline2",
                    Settings.getLanguage("ext_panorama.measure.control.panel.label.baseline2", "Baseline2"),
                    baseline2Label, UnitManager.getSuffixUnit(measureManager.getDisplayUnit())));
            p.add(new InfoProperty("height",
                    Settings.getLanguage("ext_panorama.measure.control.panel.label.height", "Height"),
                    heightLabel, UnitManager.getSuffixUnit(measureManager.getDisplayUnit())));
            measureManager.addLinearReferenceInfoProperty(p, false);
            measureManager.addCenterZRangeInfoProperty(p, false);
            if (!clearLabels) {
                p.add(new InfoProperty("errorXYZ",
                        Settings.getLanguage("ext_panorama.measure.control.panel.label.error", "Error"),
                        Numbers.doubleToString(errorXYZ, 3), ""));
            } else {
                p.add(InfoProperty.getDefaultInfoProperty());
            }
            for (int i = p.size(); i < MeasureManager.MAX_LABELS_RESULT; i++) {
                p.add(InfoProperty.getDefaultInfoProperty());
            }
            return p;
        }
    }

    /**
     * Needs a non-null boxObject. It rebuilds all four label strings and moves the manager's
     * bounds coordinate to the box center.
     */
    @Override
    public void setLabels() {
        labels.clear();
        labels.put("volume", boxObject.getVolume(measureManager));
        labels.put("baseline1", boxObject.getBaseline1(measureManager));
        labels.put("baseline2", boxObject.getBaseline2(measureManager));
        labels.put("height", boxObject.getHeight(measureManager));
        measureManager.setBoundsCoordinate(boxObject.getBoundsCenter());
    }

    @Override
    public boolean hasResults() {
        if (boxObject != null) {
            return true;
        }
        return false;
    }

    /**
     * The order of the checks below matters: each branch returns, so one repaint does only one
     * step of the flow.
     */
    @Override
    public void drawMeasurement(Graphics2D g, ViewerComponent viewer,
            PointMeasurement[] measurement,
            ViewerMeasurement[] viewerMeasure,
            ViewProjection proj, String crs, OPoint3D mouseP,
            Point mousePoint, Rectangle mouseRect, GraphicAttributes attr,
            boolean isEditing, boolean changeHandleSize, boolean changedMeasureOptions) {

        // A finished box replaces any preview or click drawing.
        if (hasResults()) {
            boxObject.drawBoxObjectOn3DView(measureManager, g, viewer, proj, crs, attr, labels);
            return;
        }

        /*
         * Still when detecting
         */
        if (semiAutomatedDetector.drawIntermediateResults(g, proj)) {
            if (clickCoordinates.size() == 4) {
                //Draw the box area and the up and down arrows

                OPoint3D op = OPoint3D.fromCoordinate(clickCoordinates.get(0).transformTo(proj.getCRS()).getCoordinate(), true);
                OPoint3D op1 = OPoint3D.fromCoordinate(clickCoordinates.get(1).transformTo(proj.getCRS()).getCoordinate(), true);
                OPoint3D op2 = OPoint3D.fromCoordinate(clickCoordinates.get(2).transformTo(proj.getCRS()).getCoordinate(), true);
                OPoint3D op3 = OPoint3D.fromCoordinate(clickCoordinates.get(3).transformTo(proj.getCRS()).getCoordinate(), true);
                SpatialArea area = DrawUtil.createSpatialAreaFromPointTriplet(op, op1, op2, op3);

                DrawGraphicsUtil.drawSpatialArea(area, proj, g,
                        GraphicAttributes.FILL_COLOR_DEFAULT,
                        0f, attr.getLineColor(),
                        attr.getLineComposite(),
                        attr.getLineStroke());

                DrawGraphicsUtil.drawUpArrowInSpatialArea(area, proj, g,
                        attr.getLineColor(), 0.7f, attr.getLineStroke());
                DrawGraphicsUtil.drawDownArrowInSpatialArea(area, proj, g,
                        attr.getLineColor(), 0.7f, attr.getLineStroke());
            }
            return;
        }

        /*
         * If just detected
         */
        if (semiAutomatedDetector.hasResults()) {
            boxObject = MeasureObjectUtil.createSpatialBox(semiAutomatedDetector.getMeasureObject(), crs);
            semiAutomatedDetector.clearResults();
            measureManager.focusAllViews(boxObject.getBoundsCenter());
            setLabels();
            measureManager.refresh(true);
            boxSelectionCreator.start(boxObject);
            return;
        }

        /*
         * Measuring
         */
        if (measurement.length == 1) { //1-click

            //Compute the spatial area automatically
            double side = ParametersUtils.getBoxWidth();

            ArrayList<OPoint3D> ops = DrawUtil.getWorldPositions(measurement, crs);
            // Continues only when the click gives exactly one world position; otherwise the code
            // falls through to the two-viewer drawing.
            if (ops.size() == 1) {

                OPoint3D op = ops.get(0);
                // Half the side is the offset from the click to each edge, for example 1.0 when
                // side is 2.0.
                double side2 = side / 2.0;

                // The corners go lower-left, lower-right, upper-right, upper-left, so the
                // footprint is traced around the click without crossing itself.
                OPoint3D opm2 = op.move(-side2, -side2, 0.0);
                OPoint3D opm3 = op.move(side2, -side2, 0);
                OPoint3D opm4 = op.move(side2, side2, 0);
                OPoint3D opm1 = op.move(-side2, side2, 0.0);

                //All corners at the height of the clicked point
                OPoint3D opz2 = new OPoint3D(opm2.getX(), opm2.getY(), op.getZ(), true);
                OPoint3D opz3 = new OPoint3D(opm3.getX(), opm3.getY(), op.getZ(), true);
                OPoint3D opz4 = new OPoint3D(opm4.getX(), opm4.getY(), op.getZ(), true);
                OPoint3D opz1 = new OPoint3D(opm1.getX(), opm1.getY(), op.getZ(), true);

                // Cleared first so the list holds exactly these four corners, which the preview
                // branch needs.
                clickCoordinates.clear();
                clickCoordinates.add(new CRSCoordinate(crs, opz2.getCoordinate()));
                clickCoordinates.add(new CRSCoordinate(crs, opz3.getCoordinate()));
                clickCoordinates.add(new CRSCoordinate(crs, opz4.getCoordinate()));
                clickCoordinates.add(new CRSCoordinate(crs, opz1.getCoordinate()));

                SpatialArea area;
                area = DrawUtil.createSpatialAreaFromPointTriplet(opz2, opz3, opz4, opz1);

                //Let the detector determine the top and bottom of the box
                SemiAutomated boxDetector = semiAutomatedDetector;
                // This option asks the detector for the top and bottom over the footprint; later
                // repaints then go through the running and just-detected branches.
                TreeMap<String, String> areanParams = new TreeMap<>();
                areanParams.put("boxdetector.option", "get_top_bottom");
                boxDetector.start(area, crs, areanParams);
                // Returns so the two-viewer lines are not drawn over the click that started
                // detection.
                return;
            }
        }

        // When measuring across two viewers, draws the connecting lines and the handle images for
        // the current viewer measurements.
        if (!measureManager.isMeasureIn1Viewer()) {

            DrawGraphicsUtil.drawLinesWhenMeasureIn2Viewers(viewerMeasure, proj, g, mousePoint,
                    attr.getLineColor(), attr.getLineComposite(), attr.getLineStroke(),
                    3);

            DrawGraphicsUtil.drawHandleImagesWhenMeasuresIn2Viewers(viewerMeasure, proj, g, mouseRect,
                    attr.getHandler(), attr.getHandlerComposite());
        }
    }

    @Override
    public String getCRS() {
        // Returns no CRS until a box exists.
        if (boxObject == null) {
            return null;
        }
        return boxObject.getCRS();
    }

    //1 click => no multipoint
    @Override
    public boolean canStopMeasurement() {
        return false;
    }

    @Override
    public boolean isMeasureOnMap2DPossible() {
        // Measuring on the 2D map is refused, although drawOnMap2D still draws a finished box
        // there.
        return false;
    }

    @Override
    public void getMeasureMap2Actions(Measure2DActions m2d) {
    }

    @Override
    public void drawOnMap2D(Graphics2D g, PointMeasurement[] measurement,
            ViewDefinition viewDef, AffineTransform t,
            OPoint3D mouseP, GraphicAttributes attr) {

        // Before a result exists, nothing is drawn on the 2D map.
        if (hasResults()) {
            boxObject.drawBoxObjectOnMap2D(g, viewDef, t, attr);
        }

    }

    @Override
    public MeasureObject[] getMeasureObjects() {
        return null;
    }

    /**
     * The conversion is delegated to MeasureObjectUtil with the requested CRS; null is returned
     * when there is no box.
     */
    @Override
    public MeasureObject getSpatialObject(String crs) {
        if (!hasResults()) {
            return null;
        }
        return MeasureObjectUtil.getSpatialObject(boxObject, crs);
    }

    /**
     * Same as getSpatialObject, but also passes measureType to pick the spatial type.
     */
    @Override
    public MeasureObject getSpatialObject2(int measureType, String crs) {
        if (!hasResults()) {
            return null;
        }
        return MeasureObjectUtil.getSpatialObjectWithSpatialType(boxObject, measureType, crs);
    }

    /**
     * Returns null rather than an empty list when there is no box.
     */
    @Override
    public ArrayList<MeasureObject> getSpatialObjects(int measureType, String crs) {
        if (!hasResults()) {
            return null;
        }
        return MeasureObjectUtil.getSpatialObjects(boxObject, measureType, crs);
    }

    @Override
    public ArrayList<MeasureObject> getDetectedFeatures() {
        return null;
    }

    /**
     * Any non-empty list is accepted, since one click is enough for this measurement.
     */
    @Override
    public boolean checkWhenMeasureIn2Viewers(List<ViewerMeasurement> viewerMeasurements) {
        //At least one measurement is needed
        if (viewerMeasurements.size() > 0) {
            return true;
        }
        return false;
    }

    /**
     * Handles cannot be moved, removed or inserted, so the checks below return false and the
     * actions are empty.
     */
    @Override
    public boolean canReplaceMeasureHandle(ViewerComponent viewer,
            ViewerMeasurement[] viewerMeasurements, MouseEvent event) {
        return false;
    }

    @Override
    public void replaceMeasureHandle(ViewerComponent viewer, ViewerMeasurement[] viewerMeasurements, MouseEvent event) {
    }

    @Override
    public boolean canRemoveMeasureHandle(ViewerComponent viewer, MouseEvent event) {
        return false;
    }

    @Override
    public void removeMeasureHandle(ViewerComponent viewer, MouseEvent event) {
    }

    @Override
    public boolean canStopMeasurementAfterDoubleClick(List<PointMeasurement> pointsList) {
        return false;
    }

    @Override
    public boolean aboveLineSegment(ViewerComponent viewer, ViewerMeasurement[] viewerMeasurements, MouseEvent e) {
        return false;
    }

    @Override
    public boolean addPointWhenAboveLineSegment(MapViewer mapViewer,
            ViewerMeasurement[] viewerMeasurements, MouseEvent e) {
        return false;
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
     * Rebuilds the box from an outside spatial object and restarts the selection with it. Labels
     * are refreshed only if the conversion gave a non-null box.
     */
    @Override
    public void setNewSpatialObject(String crs, SpatialObject object) {
        //Create again the measure object
        boxObject = SpatialBoxObject.getSpatialBoxObject(crs, object);
        boxSelectionCreator.start(boxObject);
        if (hasResults()) {
            setLabels();
        }
    }

    @Override
    public void changedMeasureOptions() {
    }

    @Override
    public SpatialBox getDisplayBox(String crs) {
        if (!hasResults()) {
            return null;
        }
        return boxObject.getTransformedSpatialBox(crs);
    }

    /**
     * Wraps the given box directly, with no CRS conversion, and refreshes the labels.
     */
    @Override
    public void setDisplayBox(SpatialBox box) {
        boxObject = new SpatialBoxObject(box);
        if (hasResults()) {
            setLabels();
        }
    }

    /**
     * Starts the selection again with the current box.
     */
    @Override
    public void createPointCloudSelection() {
        boxSelectionCreator.start(boxObject);
    }

    /**
     * Handles come from the box in the requested CRS, or null when there is no box.
     */
    @Override
    public DisplayHotspotList getDisplayHandles(String crs) {
        if (!hasResults()) {
            return null;
        }
        return boxObject.getDisplayHandles(crs);
    }

    @Override
    public ArrayList<OPoint3D> getPixelPoints() {
        return null;
    }

    /**
     * The formula value is computed by the box with the manager, CRS and viewer passed through;
     * without a box, null is returned.
     */
    @Override
    public Double getAttributeFormula(int formulaAttributeType, String formulaCRS, MapViewer mapViewer) {
        if (!hasResults()) {
            return null;
        }
        return boxObject.getAttributeFormula(measureManager, formulaAttributeType, formulaCRS, mapViewer);
    }

    /**
     * Every attribute type, attachments included, returns null.
     */
    @Override
    public Integer getAttributeFormulaInt(int formulaAttributeType) {
        if (!hasResults()) {
            return null;
        }
        switch (formulaAttributeType) {
            case MeasureAttributeFunction.ATTACHMENTS:
                return null;
            default:
                return null;
        }
    }

    /**
     * Static, and returns null rather than a list of functions.
     */
    public static ArrayList<Integer> getMeasureAttributeFunctions() {
        return null;
    }
}
