/*
 * Implements a measurement control that builds a 3D box from a single clicked point and reports
 * its volume, two baselines and height. When no box exists and exactly one point arrives in
 * drawMeasurement, the method builds a square of the default width centred on that point, extends
 * it down by the default height and stores it in boxObject. It then computes the labels, focuses
 * and refreshes the viewers and starts the point-cloud extraction. A box can also be set from
 * outside through setNewSpatialObject or setDisplayBox. Most other methods read boxObject for
 * drawing, info fields, export and handles, and clearResults resets it.
 */
package com.torvibex.orbitx.uif.viewer.measure2.draw;

import com.torvibex.detection.util.parameters.ParametersUtils;
import com.torvibex.orbit.core.geom.OPoint3D;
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

/**
 * Whether boxObject is non-null is the only test for "has results". Nearly every query returns
 * null or empty placeholders until a box has been created or assigned.
 */
public class MeasureBox1Point extends MeasureControl {

    //the measure manager
    private MeasureManager measureManager;
    //the class encapsulating the selection of points of the point cloud for the box object
    private BoxSelectionCreator selectionCreator;

    //the box object
    private SpatialBoxObject boxObject;
    //labels for result
    private HashMap<String, String> labels;
    //true if the results were saved, false otherwise
    private boolean saved;

    /**
     * The selection creator is built with the same manager, so extraction works against the same
     * viewers. The labels stay empty until setLabels runs.
     */
    public MeasureBox1Point(MeasureManager measureManager) {
        super();
        this.measureManager = measureManager;
        selectionCreator = new BoxSelectionCreator(this.measureManager);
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
        return 68;
    }

    @Override
    public String getDescription() {
        return getTitle();
    }

    public static String getTitle() {
        return Settings.getLanguage("ext_panorama.measure.control.panel.title.box.1point", "Box with 1 click");
    }

    @Override
    public boolean acceptsMeasureClick() {
        //we click only once to define the measure points
        //no clicks are accepted while the selection creator is busy
        if (selectionCreator.busy()) {
            return false;
        }
        return true;
    }

    @Override
    public void clearResults(int type) {
        // The type argument is not read. Every call stops the selection creator and then resets
        // the box, the labels and the saved flag together, so the control returns to its state
        // before the click.
        selectionCreator.stop();
        boxObject = null;
        labels.clear();
        saved = false;
    }

    /**
     * Get the properties of the results.
     **/
    @Override
    public ArrayList<InfoProperty> getInfoProperties(double errorXYZPoint, boolean isEnabledAutomationControl) {
        //no results
        if (!hasResults()) {
            //we show empty text boxes for the label fields
            //but when the automation control is enabled, the error field contains the default value
            ArrayList<InfoProperty> properties = new ArrayList<>();
            //volume, baselines, height
            properties.add(InfoProperty.createEmpty(Settings.getLanguage("ext_panorama.measure.control.panel.label.volume", "Volume")));
            properties.add(InfoProperty.createEmpty(Settings.getLanguage("ext_panorama.measure.control.panel.label.baseline1", "Baseline1")));
            properties.add(InfoProperty.createEmpty(Settings.getLanguage("ext_panorama.measure.control.panel.label.baseline2", "Baseline2")));
            properties.add(InfoProperty.createEmpty(Settings.getLanguage("ext_panorama.measure.control.panel.label.height", "Height")));
            //linear reference, range
            measureManager.addLinearReferenceInfoProperty(properties, true);
            measureManager.addCenterZRangeInfoProperty(properties, true);
            //error
            if (!isEnabledAutomationControl) {
                //label
                properties.add(InfoProperty.createEmpty(Settings.getLanguage("ext_panorama.measure.control.panel.label.error", "Error")));
            } else {
                // With automation control enabled, the error slot holds the default property
                // instead of an empty Error label.
                properties.add(InfoProperty.getDefaultInfoProperty());
            }
            //fill the remaining fields with defaults
            for (int i = properties.size(); i < MeasureManager.MAX_LABELS_RESULT; ++i) {
                properties.add(InfoProperty.getDefaultInfoProperty());
            }
            return properties;
        }

        //values and units for the result fields
        String volume = labels.get("volume");
        String baseline1 = labels.get("baseline1");
        String baseline2 = labels.get("baseline2");
        String height = labels.get("height");

        ArrayList<InfoProperty> properties = new ArrayList<>();

        //wrap the result data
        //volume, baselines, height
        properties.add(new InfoProperty("volume", Settings.getLanguage("ext_panorama.measure.control.panel.label.volume", "Volume"), volume, UnitManager.getSuffixUnit3(measureManager.getDisplayUnit())));
        properties.add(new InfoProperty("baseline1", Settings.getLanguage("ext_panorama.measure.control.panel.label.baseline1", "Baseline1"), baseline1, UnitManager.getSuffixUnit(measureManager.getDisplayUnit())));
        properties.add(new InfoProperty("baseline2", Settings.getLanguage("ext_panorama.measure.control.panel.label.baseline2", "Baseline2"), baseline2, UnitManager.getSuffixUnit(measureManager.getDisplayUnit())));
        properties.add(new InfoProperty("height", Settings.getLanguage("ext_panorama.measure.control.panel.label.height", "Height"), height, UnitManager.getSuffixUnit(measureManager.getDisplayUnit())));

        //linear reference, range
        measureManager.addLinearReferenceInfoProperty(properties, false);
        measureManager.addCenterZRangeInfoProperty(properties, false);

        //error
        if (!isEnabledAutomationControl) {
            // The error value is formatted with 3 decimal places and shown with an empty unit
            // string.
            properties.add(new InfoProperty("errorXYZ", Settings.getLanguage("ext_panorama.measure.control.panel.label.error", "Error"), Numbers.doubleToString(errorXYZPoint, 3), ""));
        } else {
            properties.add(InfoProperty.getDefaultInfoProperty());
        }

        //fill the remaining fields with defaults
        for (int i = properties.size(); i < MeasureManager.MAX_LABELS_RESULT; ++i) {
            properties.add(InfoProperty.getDefaultInfoProperty());
        }
        return properties;

    }

    /**
     * Set the labels of the results.
     **/
    @Override
    public void setLabels() {
        // This dereferences boxObject, so a box must be assigned first. Each caller here has just
        // assigned one or checked hasResults. Clearing first ensures no value from an earlier box
        // survives.
        labels.clear();
        labels.put("volume", boxObject.getVolume(measureManager));
        labels.put("baseline1", boxObject.getBaseline1(measureManager));
        labels.put("baseline2", boxObject.getBaseline2(measureManager));
        labels.put("height", boxObject.getHeight(measureManager));
        //pass the center of the box bounds to the measure manager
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
     * Draw the measurement.
     **/
    @Override
    public void drawMeasurement(Graphics2D graphics, ViewerComponent component, PointMeasurement[] measurePoints, ViewerMeasurement[] viewerMeasures, ViewProjection sceneView, String crs, OPoint3D planePoint, Point planePixel, Rectangle planeSize,
                                GraphicAttributes general, boolean showHandles, boolean showMeasurement, boolean showEdit) {
        //draw the box	
        if (hasResults()) {
            // An existing box is drawn together with its labels, and the early return skips both
            // the creation path and the two-viewer lines and handles.
            boxObject.drawBoxObjectOn3DView(measureManager, graphics, component, sceneView, crs, general, labels);
            return;
        }
        //a single clicked point creates the box
        if (measurePoints.length == 1) {
            // The box is created only when no box exists yet and exactly one measure point is
            // present. Any other count falls through to the two-viewer drawing.
            double boxWidth = ParametersUtils.getBoxWidth();
            double boxHeight = ParametersUtils.getBoxHeight();
            //world positions of the clicked points
            ArrayList<OPoint3D> corners;
            // The box is built only if the conversion yields exactly one world point. Otherwise
            // control falls through to the drawing below.
            corners = DrawUtil.getWorldPositions(measurePoints, crs);
            //we have a single point and draw a box with default settings
            if (corners.size() == 1) {
                OPoint3D center = corners.get(0);
                //four corner points of the square
                double margin = boxWidth / 2;
                OPoint3D px = center.move(-margin, -margin, 0);
                OPoint3D py = center.move(margin, -margin, 0);
                OPoint3D pz = center.move(margin, margin, 0);
                OPoint3D pu = center.move(-margin, margin, 0);

                //create the points on the bottom of the box
                OPoint3D qx = new OPoint3D(px.getX(), px.getY(), px.getZ() - boxHeight, true);
                OPoint3D qy = new OPoint3D(py.getX(), py.getY(), py.getZ() - boxHeight, true);
                OPoint3D qz = new OPoint3D(pz.getX(), pz.getY(), pz.getZ() - boxHeight, true);
                OPoint3D qu = new OPoint3D(pu.getX(), pu.getY(), pu.getZ() - boxHeight, true);

                //finally we create the box spatial object
                boxObject = DrawBoxUtil.fromPoints(crs, qx, qy, qz, qu, px, py, pz, pu);

                //focus all views on the center of the box
                measureManager.focusAllViews(boxObject.getBoundsCenter());

                // The labels are set before the forced refresh so that the redrawn viewers and the
                // info fields read the new values.
                setLabels();
                //force the refresh of all viewers
                measureManager.refresh(true);
                //automatically extract the point cloud inside the box
                selectionCreator.start(boxObject);
                return;
            }
        }

        // The lines and handle images for the pending viewer measures are drawn only when
        // measuring across two viewers.
        if (!measureManager.isMeasureIn1Viewer()) {
            //lines between points when measuring in 2 viewers
            DrawGraphicsUtil.drawLinesWhenMeasureIn2Viewers(viewerMeasures, sceneView, graphics, planePixel, general.getLineColor(), general.getLineComposite(), general.getLineStroke(), 3);
            //handles when measuring in 2 viewers
            DrawGraphicsUtil.drawHandleImagesWhenMeasuresIn2Viewers(viewerMeasures, sceneView, graphics, planeSize, general.getHandler(), general.getHandlerComposite());
        }
    }

    @Override
    public String getCRS() {
        // There is no CRS until a box exists.
        if (boxObject == null) {
            return null;
        }
        return boxObject.getCRS();
    }

    @Override
    public boolean canStopMeasurement() {
        return false;
    }

    @Override
    public boolean isMeasureOnMap2DPossible() {
        // Measuring on the 2D map is turned off, but drawOnMap2D still draws a box created in the
        // 3D views.
        return false;
    }

    @Override
    public void getMeasureMap2Actions(Measure2DActions measureMap2Actions) {
    }

    @Override
    public void drawOnMap2D(Graphics2D graphics, PointMeasurement[] measurePoints, ViewDefinition drawingContext, AffineTransform transform, OPoint3D cursorCoordinate, GraphicAttributes general) {
        if (hasResults()) {
            boxObject.drawBoxObjectOnMap2D(graphics, drawingContext, transform, general);
        }
    }

    @Override
    public MeasureObject[] getMeasureObjects() {
        return null;
    }

    @Override
    public MeasureObject getSpatialObject(String crs) {
        if (!hasResults()) {
            return null;
        }
        // The conversion to a measure object in the requested CRS is delegated, and the same
        // pattern applies to the two methods below.
        return MeasureObjectUtil.getSpatialObject(boxObject, crs);
    }

    @Override
    public MeasureObject getSpatialObject2(int mode, String crs) {
        if (!hasResults()) {
            return null;
        }
        return MeasureObjectUtil.getSpatialObjectWithSpatialType(boxObject, mode, crs);
    }

    @Override
    public ArrayList<MeasureObject> getSpatialObjects(int pointOnFeature, String crs) {
        if (!hasResults()) {
            return null;
        }
        return MeasureObjectUtil.getSpatialObjects(boxObject, pointOnFeature, crs);
    }

    @Override
    public ArrayList<MeasureObject> getDetectedFeatures() {
        return null;
    }

    /** Check if points or segments of one new measure point can be added to finish a measurement in 2 viewers simultaneously. **/
    @Override
    public boolean checkWhenMeasureIn2Viewers(List<ViewerMeasurement> viewerMeasures) {
        //at least one previous measure
        if (viewerMeasures.size() > 0) {
            return true;
        }
        return false;
    }

    @Override
    public boolean canReplaceMeasureHandle(ViewerComponent component, ViewerMeasurement[] viewerMeasures, MouseEvent e) {
        // Measure handles of this control cannot be replaced or removed, and the matching replace
        // and remove methods do nothing.
        return false;
    }

    @Override
    public void replaceMeasureHandle(ViewerComponent component, ViewerMeasurement[] viewerMeasures, MouseEvent e) {
    }


    @Override
    public boolean canRemoveMeasureHandle(ViewerComponent component, MouseEvent e) {
        return  false;
    }

    @Override
    public void removeMeasureHandle(ViewerComponent component, MouseEvent e) {
    }



    @Override
    public boolean canStopMeasurementAfterDoubleClick(List<PointMeasurement> measurePoints) {
        //never end a measurement after a double click
        return false;
    }

    @Override
    public boolean aboveLineSegment(ViewerComponent component, ViewerMeasurement[] viewerMeasures, MouseEvent e) {
        return false;
    }

    @Override
    public boolean addPointWhenAboveLineSegment(MapViewer viewer, ViewerMeasurement[] viewerMeasures, MouseEvent ev) {
        return false;
    }


    @Override
    public void setSaved() {
        // The saved flag is cleared both by clearSaved and by clearResults.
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
        //set the new spatial object
        boxObject = SpatialBoxObject.getSpatialBoxObject(crs, spatialObject);

        //automatically extract the point cloud inside the box
        selectionCreator.start(boxObject);

        if (hasResults()) {
            setLabels();
        }

    }

    @Override
    public void changedMeasureOptions() {
    }

    @Override
    public SpatialBox getDisplayBox(String crs) {
        //no results
        if (!hasResults()) {
            return null;
        }
        //get the transformed spatial box
        return boxObject.getTransformedSpatialBox(crs);
    }

    @Override
    public void setDisplayBox(SpatialBox spatialBox) {
        // The newly wrapped box is never null, so the labels are always recomputed here. No
        // extraction is started, unlike in setNewSpatialObject.
        boxObject = new SpatialBoxObject(spatialBox);

        if (hasResults()) {
            setLabels();
        }
    }

    @Override
    public void createPointCloudSelection() {
        // The current box is passed as is, so this relies on a box having been created or assigned
        // first.
        selectionCreator.start(boxObject);
    }

    @Override
    public DisplayHotspotList getDisplayHandles(String crs) {
        //no results
        if (!hasResults()) {
            return null;
        }
        // The edit handles come from the box itself, expressed in the given CRS.
        return boxObject.getDisplayHandles(crs);
    }

    @Override
    public ArrayList<OPoint3D> getPixelPoints() {
        return null;
    }

    @Override
    public Double getAttributeFormula(int attributeIndex, String attributeName, MapViewer viewer) {
        if (!hasResults()) {
            return null;
        }
        // Formula evaluation is delegated to the box together with the manager and viewer, and
        // yields null while there is no box.
        return boxObject.getAttributeFormula(measureManager, attributeIndex, attributeName, viewer);
    }

    @Override
    public Integer getAttributeFormulaInt(int attributeIndex) {
        if (!hasResults()) {
            return null;
        }
        if (attributeIndex == MeasureAttributeFunction.ATTACHMENTS) {
            return null;
        }
        return null;
    }

    public static ArrayList<Integer> getMeasureAttributeFunctions() {
        return null;
    }

}
