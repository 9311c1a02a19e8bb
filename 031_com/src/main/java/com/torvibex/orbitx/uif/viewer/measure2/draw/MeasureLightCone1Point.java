/*
 * A one-click light-cone measurement. The clicked world position goes to a semi-automated
 * detection, and the detector's answer becomes a point measurement with a top point, a bottom
 * point, an axis line and a bottom area. drawMeasurement drives the flow on each repaint. If
 * results exist, it only draws them. While the detection runs, the detector draws its progress.
 * When detection results arrive, they are copied into fields in the internal CRS and attached to
 * the measure object. With exactly one clicked point and nothing else pending, a detection is
 * started. A non-null crs is the only results flag; clearResults resets every field and stops the
 * detection.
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
 * Measure of the light cone with one click.
 */
public class MeasureLightCone1Point extends MeasureControl {

    /** Manager of measure in the viewers. */
	private MeasureManager manager;

    /** Semi-automated detection of the light cone. */
    private SemiAutomated semiAutomated;

    /** Coordinate reference system of the measure results. */
    private String crs;

    /** Point measure. */
    private MeasureObject measureObject;

    /** Point of the top of cone. */
    private OPoint3D topPoint;

    /** Point of the bottom of the cone. */
    private OPoint3D bottomPoint;

    /** Line between the bottom point and the top point. */
    private SpatialLine axisLine;

    /** Area of the light cone at the bottom. */
    private SpatialArea bottomDiameter;

    /** Path of the exported selection file. */
    private String selectionPath;

    /** Table with indicators on the measure. */
    private HashMap<String, String> labels;

    /** Indicator if already saved. */
    private boolean saved;

    /**
     * Constructor.
     * @param manager Manager of measure in the viewers.
     */
    public MeasureLightCone1Point(MeasureManager manager) {
        // The manager is kept for formatting, unit conversion, view refresh, focusing and point
        // cloud selection calls made throughout the control.
        this.manager = manager;
        // The detector is bound to the light cone feature type once and reused for every
        // measurement. clearResults stops it rather than replacing it, and drawMeasurement clears
        // its results after copying them.
        this.semiAutomated = new SemiAutomated(this.manager, DetectorManager.FEATURETYPE_LIGHT_CONE);
        // Filled only by setLabels, which stores the formatted axis length under the key "height";
        // getInfoProperties reads that key back.
        this.labels = new HashMap<String, String>();
    }

    //Getters and setters

    @Override
    public int getType() {
        // A point control type: the measurement needs a single click, and the rest comes from the
        // detector.
        return MeasureControlType.POINT;
    }

    @Override
    public int getMeasureType() {
        // The spatial type is asked from the detector manager for the light cone feature type with
        // index 0, so it follows the detector configuration rather than a constant here.
        return DetectorManager.getSpatialType(DetectorManager.FEATURETYPE_LIGHT_CONE, 0);
    }

    @Override
    public int getMode() {
        return 64;
    }

    @Override
    public String getDescription() {
        // The description is the same localized text as the static title.
        return getTitle();
    }

    /**
     * Get instruction to measure by one click.
     * @return Instruction to measure by one click.
     */
    public static String getTitle() {
        // The localized text is looked up by key, and the English default is used when the key has
        // no translation.
        return Settings.getLanguage("ext_panorama.measure.control.panel.title.light_cone_1point", "Light cone with 1 click");
    }

    //Public methods

    @Override
    public boolean acceptsMeasureClick() {
    	// Accept click if not busy
        if (semiAutomated.busy()) {
            // Clicks are refused while busy() reports a running detection, so a new start is not
            // requested before drawMeasurement has consumed the current detection's results.
            return false;
        }
        return true;
    }

    @Override
    public boolean canStopMeasurement() {
        // Always false: the measurement is never ended by a stop request here.
        return false;
    }

    @Override
    public String getCRS() {
        // Null until drawMeasurement consumes detection results, then MeasureManager.INTERN_CRS;
        // every stored point, line and area is expressed in it.
        return crs;
    }

    @Override
    public void clearResults(int mouseButton) {
        // Stops any running detection before the fields are reset, so a detection started for an
        // earlier click is not left running while the control reports no results.
        semiAutomated.stop();
        // Setting crs to null makes hasResults false. From here on, the info panel, formulas and
        // spatial object getters all take their empty branches.
        crs = null;
        measureObject = null;
        topPoint = null;
        bottomPoint = null;
        bottomDiameter = null;
        axisLine = null;
        selectionPath = null;
        labels.clear();
        // The saved flag is reset with the results, so a new measurement always starts unsaved.
        saved = false;
    }

    @Override
    public ArrayList<InfoProperty> getInfoProperties(double radiusRGeoref, boolean measureRealTime) {
        // Both branches build the same row layout in the same order: X, Y, Z, Height, linear
        // reference rows, center Z range rows, then the error row or a placeholder, padded to
        // MAX_LABELS_RESULT. The panel keeps its shape whether results exist or not.
        if (hasResults()) {
        	// Measure
            // Horizontal and vertical CRS
            String horizontalCRS = DrawUtil.getHorizontalCRS(manager);
            // X and Y are expressed in the horizontal CRS and Z in the vertical CRS, which the
            // manager may configure separately.
            String verticalCRS = DrawUtil.getVerticalCRS(manager);

            // Height of the cone
            String heightCone = labels.get("height");
            // No height label exists when setLabels found no axis line, which happens when the
            // detector returned no top or no bottom. The row then shows "/".
            if (heightCone == null) {
                heightCone = "/";
            }

            // Point
            OPoint3D pointH = measureObject.transformToPoint(horizontalCRS);
            // The same measured point is transformed twice. X and Y are taken from pointH, and
            // only the Z of pointV is used, after the manager's Z adjustment.
            OPoint3D pointV = measureObject.transformToPoint(verticalCRS);

            // Z value
            double zValue = manager.getZValue(pointV.getZ());

            // Values of labels
            ArrayList<InfoProperty> values = new ArrayList<InfoProperty>();
            
            // X and Y use the number of decimals tied to the horizontal CRS, and Z uses 3. The
            // height string is already formatted by setLabels and only gets the display unit
            // suffix here.
            values.add(new InfoProperty("x", Settings.getLanguage("ext_panorama.measure.control.panel.label.x", "X"),
                    manager.formatOrdinate(pointH.getX(), UnitManager.getDecimalsWithCRS(horizontalCRS)), ""));
            values.add(new InfoProperty("y", Settings.getLanguage("ext_panorama.measure.control.panel.label.y", "Y"),
                    manager.formatOrdinate(pointH.getY(), UnitManager.getDecimalsWithCRS(horizontalCRS)), ""));
            values.add(new InfoProperty("z", Settings.getLanguage("ext_panorama.measure.control.panel.label.z", "Z"),
            		manager.formatOrdinate(zValue, 3), ""));
            values.add(new InfoProperty("height", Settings.getLanguage("ext_panorama.measure.control.panel.label.height", "Height"),
            		heightCone, UnitManager.getSuffixUnit(manager.getDisplayUnit())));
            
            // Measure on center of the linear reference
            manager.addLinearReferenceInfoProperty(values, false);

            // Measure of the center computed on Z range in intersected features
            manager.addCenterZRangeInfoProperty(values, false);
            
            // In real-time mode the error row is replaced by a default placeholder, so the row
            // count is the same in both modes.
            if (measureRealTime) {
            	// No error label in real time
            	values.add(InfoProperty.getDefaultInfoProperty());
            } else {
            	// Label of error
            	values.add(new InfoProperty("errorXYZ", Settings.getLanguage("ext_panorama.measure.control.panel.label.error", "Error"),
            			Numbers.doubleToString(radiusRGeoref, 3), ""));
            }

            // Fill if fewer labels
            int nbValues = values.size();
            // Pads with default rows up to the fixed count. For example, with 7 rows and
            // MAX_LABELS_RESULT of 10, i runs 7, 8, 9 and three defaults are appended. With 10 or
            // more rows, nothing is added and nothing is removed.
            for (int i=nbValues ; i<MeasureManager.MAX_LABELS_RESULT ; i++) {
                values.add(InfoProperty.getDefaultInfoProperty());
            }

            return values;
        } else {
            // Empty labels
            // Values of labels
            ArrayList<InfoProperty> values = new ArrayList<InfoProperty>();
            // Empty rows keep the localized titles so the panel shows labels without values before
            // any detection.
            values.add(InfoProperty.createEmpty(Settings.getLanguage("ext_panorama.measure.control.panel.label.x", "X")));
            values.add(InfoProperty.createEmpty(Settings.getLanguage("ext_panorama.measure.control.panel.label.y", "Y")));
            values.add(InfoProperty.createEmpty(Settings.getLanguage("ext_panorama.measure.control.panel.label.z", "Z")));
            values.add(InfoProperty.createEmpty(Settings.getLanguage("ext_panorama.measure.control.panel.label.height", "Height")));

            // Labels of the linear reference and the center Z range
            manager.addLinearReferenceInfoProperty(values, true);
            // Both manager helpers are called with true in this empty branch and with false in the
            // filled branch, which keeps their rows in the same position.
            manager.addCenterZRangeInfoProperty(values, true);

            // Error label
            if (measureRealTime) {
            	// No error label in real time
            	values.add(InfoProperty.getDefaultInfoProperty());
            } else {
            	// Label of error
            	values.add(InfoProperty.createEmpty(Settings.getLanguage("ext_panorama.measure.control.panel.label.error", "Error")));
            }

            // Fill if fewer labels
            int nbValues = values.size();
            // Same padding as in the filled branch, so both layouts reach MAX_LABELS_RESULT rows.
            for (int i=nbValues ; i<MeasureManager.MAX_LABELS_RESULT ; i++) {
                values.add(InfoProperty.getDefaultInfoProperty());
            }

            return values;
        }
    }

    /**
     * Must only be called once measureObject exists, because the bounds step dereferences it.
     * drawMeasurement calls it right after building the measure object and its attributes.
     */
    @Override
    public void setLabels() {
        // Reset labels
        labels.clear();

        // axisLine exists only when both top and bottom points were returned, so the height label
        // is set only in that case.
        if (axisLine != null) {
            // Length of the axis line
            double distanceVerticalLine = DrawUtil.getDistanceXYZ(crs, axisLine);
            // The 3D length of the axis line, measured in crs, is turned by the manager into a
            // display-unit string.
            String distanceVerticalLineLabel = manager.getUnitValue1(distanceVerticalLine, 3, false);
            labels.put("height", distanceVerticalLineLabel);
        }

        // Set the bounds on the measure coordinate
        manager.setBoundsCoordinate(measureObject.getCRSCoordinate());
    }

    @Override
    public boolean hasResults() {
        // crs is assigned only in drawMeasurement's result branch, just before measureObject, and
        // cleared in clearResults, so it serves as the single results flag.
        if (crs != null) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Only the first point's coordinates and ground height, the two axis-line distances, and the
     * linear reference and center Z range values delegated to the manager give a number. Every
     * other formula id, including unknown ids, returns null.
     */
    @Override
    public Double getAttributeFormula(int formulaId, String id, MapViewer mapViewer) {
        // Check results
        if (!hasResults()) {
            return null;
        }

        // Check the formula

        if (formulaId == MeasureAttributeFunction.POINT1_X) {
            // Point coordinates are read from the measure object by MeasureObjectUtil for the
            // given id.
            return MeasureObjectUtil.getPointX(measureObject, id);
        } else if (formulaId == MeasureAttributeFunction.POINT1_Y) {
            return MeasureObjectUtil.getPointY(measureObject, id);
        } else if (formulaId == MeasureAttributeFunction.POINT1_Z) {
            return MeasureObjectUtil.getPointZ(measureObject, id);
        } else if (formulaId == MeasureAttributeFunction.POINT1_GROUND_HEIGHT) {
            // The ground height is derived from the point's Z through the map viewer.
            double pointZ = MeasureObjectUtil.getPointZ(measureObject, id);
            return DrawUtil.getGroundHeight(mapViewer, pointZ);
        } else if (formulaId == MeasureAttributeFunction.POINT2_X) {
            // Second-point, XY and single-axis distances, lengths, areas, slope, slant, clearance,
            // span and the other multi-point formulas have no counterpart in this one-point
            // measure and answer null.
            return null;
        } else if (formulaId == MeasureAttributeFunction.POINT2_Y) {
            return null;
        } else if (formulaId == MeasureAttributeFunction.POINT2_Z) {
            return null;
        } else if (formulaId == MeasureAttributeFunction.POINT2_GROUND_HEIGHT) {
            return null;
        } else if (formulaId == MeasureAttributeFunction.DISTANCE_XYZ) {
            // Distances are taken from the axis line between the bottom and top points in crs.
            // DISTANCE_XYZ uses its full 3D length, the same value the height label shows, and
            // DISTANCE_Z uses its Z distance.
            return DrawUtil.getDistanceXYZ(crs, axisLine);
        } else if (formulaId == MeasureAttributeFunction.DISTANCE_XY) {
            return null;
        } else if (formulaId == MeasureAttributeFunction.DISTANCE_X) {
            return null;
        } else if (formulaId == MeasureAttributeFunction.DISTANCE_Y) {
            return null;
        } else if (formulaId == MeasureAttributeFunction.DISTANCE_Z) {
            return DrawUtil.getDistanceZ(crs, axisLine);
        } else if (formulaId == MeasureAttributeFunction.LENGTH_XYZ) {
            return null;
        } else if (formulaId == MeasureAttributeFunction.LENGTH_XY) {
            return null;
        } else if (formulaId == MeasureAttributeFunction.LENGTH_Z) {
            return null;
        } else if (formulaId == MeasureAttributeFunction.AREA_XYZ) {
            return null;
        } else if (formulaId == MeasureAttributeFunction.AREA_XY) {
            return null;
        } else if (formulaId == MeasureAttributeFunction.SLOPE) {
            return null;
        } else if (formulaId == MeasureAttributeFunction.SLANT) {
            return null;
        } else if (formulaId == MeasureAttributeFunction.DISTANCE_OVER_CURVE) {
            return null;
        } else if (formulaId == MeasureAttributeFunction.CLEARANCE) {
            return null;
        } else if (formulaId == MeasureAttributeFunction.SPAN) {
            return null;
        } else if (formulaId == MeasureAttributeFunction.LREF_LENGTH) {
            // Length of the reference line
            return manager.getLinearReferenceAttributeFormulaLength();
        } else if (formulaId == MeasureAttributeFunction.WIDTH_RAIL) {
            return null;
        } else if (formulaId == MeasureAttributeFunction.LENGTH_XYZ_2) {
            return null;
        } else if (formulaId == MeasureAttributeFunction.LENGTH_XY_2) {
            return null;
        } else if (formulaId == MeasureAttributeFunction.LENGTH_Z_2) {
            return null;
        } else if (formulaId == MeasureAttributeFunction.RADIUS_CIRCLE) {
            return null;
        } else if (formulaId == MeasureAttributeFunction.CENTER_POINT_X) {
            return null;
        } else if (formulaId == MeasureAttributeFunction.CENTER_POINT_Y) {
            return null;
        } else if (formulaId == MeasureAttributeFunction.CENTER_POINT_Z) {
            return null;
        } else if (formulaId == MeasureAttributeFunction.LREF_DISTANCE_XYZ) {
            // Length on the reference line
            return manager.getLinearReferenceAttributeFormulaDistanceXYZ();
        } else if (formulaId == MeasureAttributeFunction.LREF_DISTANCE_XY) {
            // Length XY on the reference line
            return manager.getLinearReferenceAttributeFormulaDistanceXY();
        } else if (formulaId == MeasureAttributeFunction.LREF_DISTANCE_Z) {
            // Length Z on the reference line
            return manager.getLinearReferenceAttributeFormulaDistanceZ();
        } else if (formulaId == MeasureAttributeFunction.LREF_TIMESTAMP) {
            // Timestamp on the reference line
            return manager.getLinearReferenceAttributeFormulaTimestamp();
        } else if (formulaId == MeasureAttributeFunction.CENTER_Z_RANGE) {
            //Range of Z at projection on intersected features
            return manager.getCenterZRangeAttributeFormula();
        } else if (formulaId == MeasureAttributeFunction.CENTER_Z_MIN) {
            //Z min of the range of Z at projection on intersected features
            return manager.getCenterZMinAttributeFormula();
        } else if (formulaId == MeasureAttributeFunction.CENTER_Z_MAX) {
            //Z max of the range of Z at projection on intersected features
            return manager.getCenterZMaxAttributeFormula();
        } else if (formulaId == MeasureAttributeFunction.POINT3_X) {
            // Points 3 to 20 in X, Y and Z and the angle also answer null.
            return null;
        } else if (formulaId == MeasureAttributeFunction.POINT4_X) {
            return null;
        } else if (formulaId == MeasureAttributeFunction.POINT5_X) {
            return null;
        } else if (formulaId == MeasureAttributeFunction.POINT6_X) {
            return null;
        } else if (formulaId == MeasureAttributeFunction.POINT7_X) {
            return null;
        } else if (formulaId == MeasureAttributeFunction.POINT8_X) {
            return null;
        } else if (formulaId == MeasureAttributeFunction.POINT9_X) {
            return null;
        } else if (formulaId == MeasureAttributeFunction.POINT10_X) {
            return null;
        } else if (formulaId == MeasureAttributeFunction.POINT11_X) {
            return null;
        } else if (formulaId == MeasureAttributeFunction.POINT12_X) {
            return null;
        } else if (formulaId == MeasureAttributeFunction.POINT13_X) {
            return null;
        } else if (formulaId == MeasureAttributeFunction.POINT14_X) {
            return null;
        } else if (formulaId == MeasureAttributeFunction.POINT15_X) {
            return null;
        } else if (formulaId == MeasureAttributeFunction.POINT16_X) {
            return null;
        } else if (formulaId == MeasureAttributeFunction.POINT17_X) {
            return null;
        } else if (formulaId == MeasureAttributeFunction.POINT18_X) {
            return null;
        } else if (formulaId == MeasureAttributeFunction.POINT19_X) {
            return null;
        } else if (formulaId == MeasureAttributeFunction.POINT20_X) {
            return null;
        } else if (formulaId == MeasureAttributeFunction.POINT3_Y) {
            return null;
        } else if (formulaId == MeasureAttributeFunction.POINT4_Y) {
            return null;
        } else if (formulaId == MeasureAttributeFunction.POINT5_Y) {
            return null;
        } else if (formulaId == MeasureAttributeFunction.POINT6_Y) {
            return null;
        } else if (formulaId == MeasureAttributeFunction.POINT7_Y) {
            return null;
        } else if (formulaId == MeasureAttributeFunction.POINT8_Y) {
            return null;
        } else if (formulaId == MeasureAttributeFunction.POINT9_Y) {
            return null;
        } else if (formulaId == MeasureAttributeFunction.POINT10_Y) {
            return null;
        } else if (formulaId == MeasureAttributeFunction.POINT11_Y) {
            return null;
        } else if (formulaId == MeasureAttributeFunction.POINT12_Y) {
            return null;
        } else if (formulaId == MeasureAttributeFunction.POINT13_Y) {
            return null;
        } else if (formulaId == MeasureAttributeFunction.POINT14_Y) {
            return null;
        } else if (formulaId == MeasureAttributeFunction.POINT15_Y) {
            return null;
        } else if (formulaId == MeasureAttributeFunction.POINT16_Y) {
            return null;
        } else if (formulaId == MeasureAttributeFunction.POINT17_Y) {
            return null;
        } else if (formulaId == MeasureAttributeFunction.POINT18_Y) {
            return null;
        } else if (formulaId == MeasureAttributeFunction.POINT19_Y) {
            return null;
        } else if (formulaId == MeasureAttributeFunction.POINT20_Y) {
            return null;
        } else if (formulaId == MeasureAttributeFunction.POINT3_Z) {
            return null;
        } else if (formulaId == MeasureAttributeFunction.POINT4_Z) {
            return null;
        } else if (formulaId == MeasureAttributeFunction.POINT5_Z) {
            return null;
        } else if (formulaId == MeasureAttributeFunction.POINT6_Z) {
            return null;
        } else if (formulaId == MeasureAttributeFunction.POINT7_Z) {
            return null;
        } else if (formulaId == MeasureAttributeFunction.POINT8_Z) {
            return null;
        } else if (formulaId == MeasureAttributeFunction.POINT9_Z) {
            return null;
        } else if (formulaId == MeasureAttributeFunction.POINT10_Z) {
            return null;
        } else if (formulaId == MeasureAttributeFunction.POINT11_Z) {
            return null;
        } else if (formulaId == MeasureAttributeFunction.POINT12_Z) {
            return null;
        } else if (formulaId == MeasureAttributeFunction.POINT13_Z) {
            return null;
        } else if (formulaId == MeasureAttributeFunction.POINT14_Z) {
            return null;
        } else if (formulaId == MeasureAttributeFunction.POINT15_Z) {
            return null;
        } else if (formulaId == MeasureAttributeFunction.POINT16_Z) {
            return null;
        } else if (formulaId == MeasureAttributeFunction.POINT17_Z) {
            return null;
        } else if (formulaId == MeasureAttributeFunction.POINT18_Z) {
            return null;
        } else if (formulaId == MeasureAttributeFunction.POINT19_Z) {
            return null;
        } else if (formulaId == MeasureAttributeFunction.POINT20_Z) {
            return null;
        } else if (formulaId == MeasureAttributeFunction.ANGLE) {
            return null;
        }

        // Any id not matched above also answers null.
        return null;
    }

    @Override
    public Integer getAttributeFormulaInt(int formulaId) {
        // Check the results
        if (!hasResults()) {
            // With or without results, every path of this method returns null. Attachments are not
            // provided by this measure.
            return null;
        }

        // Get the attribute formula
        if (formulaId == MeasureAttributeFunction.ATTACHMENTS) {
            return null;
        }

        return null;
    }

    //Specific methods

    /**
     * Give the formula ids usable for this measure.
     * @param nbPoints Number of points required.
     * @return List of usable formula ids.
     */
    public static ArrayList<Integer> getMeasureAttributeFunctions(int nbPoints) {
        // Formula of one point
        ArrayList<Integer> functions = new ArrayList<Integer>();

        // Point measure
        functions.add(MeasureAttributeFunction.POINT1_X);
        // The nbPoints argument is not used. The list always holds the four first-point formulas
        // and the two axis-line distances, the same ids that getAttributeFormula computes from
        // this control's own fields.
        functions.add(MeasureAttributeFunction.POINT1_Y);
        functions.add(MeasureAttributeFunction.POINT1_Z);
        functions.add(MeasureAttributeFunction.POINT1_GROUND_HEIGHT);

        // Measure of the axis line
        functions.add(MeasureAttributeFunction.DISTANCE_XYZ);
        // These two match the DISTANCE_XYZ and DISTANCE_Z cases in getAttributeFormula that read
        // axisLine.
        functions.add(MeasureAttributeFunction.DISTANCE_Z);

        return functions;
    }

    @Override
    public DisplayHotspotList getDisplayHandles(String id) {
        // No editable handles are exposed. Results come only from the detector, and the replace
        // and remove handle checks below always answer false.
        return null;
    }

    @Override
    public ArrayList<OPoint3D> getPixelPoints() {
        // No pixel points are kept; the geometry is held in world coordinates in crs.
        return null;
    }

    @Override
    public MeasureObject getSpatialObject(String id) {
        // Check if run
        if (!hasResults()) {
            return null;
        }

        // Get the measure object
        MeasureObject measureObjectEx = MeasureObjectUtil.getMeasureObjectPointFromMeasureObjectPoint(measureObject, id);

        return measureObjectEx;
    }

    @Override
    public MeasureObject getSpatialObject2(int functionId, String id) {
        // Not necessary here
        return null;
    }

    @Override
    public ArrayList<MeasureObject> getSpatialObjects(int functionId, String id) {
        // Check if run
        if (!hasResults()) {
            return null;
        }

        // Get the measure objects
        ArrayList<MeasureObject> measureObjectsEx = MeasureObjectUtil.getListMeasureObjectPointsFromMeasureObjectPoint(measureObject, id);

        return measureObjectsEx;
    }

    @Override
    public MeasureObject[] getMeasureObjects() {
        // No measure objects or detected features are returned by these two getters.
        return null;
    }

    @Override
    public ArrayList<MeasureObject> getDetectedFeatures() {
        return null;
    }

    /**
     * Draw the measure.
     * @param g2d Graphical component.
     * @param viewer Viewer component.
     * @param measurements Points of measure.
     * @param viewerMeasurements Points of measure in the viewers.
     * @param viewProjection Definition of the viewer.
     * @param viewCrs Coordinate reference system of the viewer.
     * @param worldPos Position of the mouse pointer.
     * @param pixelMousePos Position of the mouse pointer in pixels.
     * @param viewportRect Size of the view.
     * @param attributes Attributes to draw the graphics.
     * @param active Indicator of active measure.
     * @param measureRealTime Indicator of real time measure.
     * @param isMeasuringFlag Indicator when measuring.
     */
    @Override
    public void drawMeasurement(Graphics2D g2d, ViewerComponent viewer,
    		PointMeasurement[] measurements, ViewerMeasurement[] viewerMeasurements,
    		ViewProjection viewProjection, String viewCrs, OPoint3D worldPos,
    		Point pixelMousePos, Rectangle viewportRect, GraphicAttributes attributes,
    		boolean active, boolean measureRealTime, boolean isMeasuringFlag) {
    	// Declared before the branch chain because it is assigned inside the last else-if
    	// condition and then reused in that branch. The order of the chain matters. Stored results
    	// win, then the detector's in-progress drawing, then consuming finished detection results,
    	// then starting a detection from exactly one click, and finally drawing the handles in
    	// other viewers.
    	ArrayList<OPoint3D> worldPositions;
    	// Check run
    	if (hasResults()) {
    		// Draw point, line and area
    		OPoint3D point = measureObject.transformToPoint(viewCrs);
    		// The measured point is drawn with the main handle image, in the view's CRS.
    		DrawGraphicsUtil.drawHandleImageWithWorldPosition(point, viewProjection, g2d, viewportRect, attributes.getHandler(), attributes.getHandlerComposite());
    		
            // The stored points stay in crs and are transformed to viewCrs on every repaint, so
            // the drawing follows whichever viewer is painting. The line is built top to bottom
            // here, while axisLine runs bottom to top; the segment is the same.
            if (topPoint != null && bottomPoint != null) {
                // Draw the line
                SpatialLine line = DrawUtil.createSpatialLineFromPointPair(topPoint, bottomPoint);
                SpatialObject object = line.transformCRS(crs, viewCrs);

                // Draw
                DrawGraphicsUtil.drawSpatialLine(object, viewProjection, g2d, attributes.getLineColor(), attributes.getLineComposite(), attributes.getLineStroke());
            }

            if (topPoint != null) {
                // Top and bottom points get the gray vertex handle at full opacity to set them
                // apart from the measured point's handle.
                OPoint3D pixelPointTransform = CRSTransform.transformPoint(topPoint, crs, viewCrs);

                // Draw
                DrawGraphicsUtil.drawHandleImageWithWorldPosition(pixelPointTransform, viewProjection, g2d, viewportRect, attributes.getVertexHandlerGray(), 1F);
            }

            if (bottomPoint != null) {
                OPoint3D pixelPointTransform = CRSTransform.transformPoint(bottomPoint, crs, viewCrs);

                // Draw
                DrawGraphicsUtil.drawHandleImageWithWorldPosition(pixelPointTransform, viewProjection, g2d, viewportRect, attributes.getVertexHandlerGray(), 1F);
            }

            // The bottom area is transformed from crs to the view's CRS and drawn with the default
            // fill and circle colors.
            if (bottomDiameter != null) {
                // Draw the diameter
                SpatialArea areaTransform = bottomDiameter.transformCRS(crs, viewCrs);
                
                // Draw
                DrawGraphicsUtil.drawSpatialArea(areaTransform, viewProjection, g2d, GraphicAttributes.FILL_COLOR_DEFAULT,
                        0.0F, GraphicAttributes.CIRCLE_COLOR_DEFAULT, 1.0F, 1.0F);
            }
    		
    	} else if (semiAutomated.drawIntermediateResults(g2d, viewProjection)) {
    		// No drawing, waiting for the detection of the light cone
    		
    	} else if (semiAutomated.hasResults()) {
    		// The detection is computed
    		
            // Get the intern CRS
            crs = MeasureManager.INTERN_CRS;

            // Create a measure object (point)
            MeasureObject measureObject3DModel = semiAutomated.getMeasureObject();
            // crs is set to the internal CRS just before this line. From the next repaint on,
            // hasResults is true and drawMeasurement takes the drawing branch instead of
            // processing results again.
            measureObject = MeasureObjectUtil.createMeasureObjectPoint(measureObject3DModel, crs);
            
            // Get the 2 points
            Object pointPT3D = semiAutomated.getResponseValue("top_coordinate");
            // The raw detector value is logged before it is checked, so absent or unexpected
            // values also appear in the log.
            Message.print("MeasureLightCone1Point", "Top coordinate = " + pointPT3D);
            
            // Only a CRSCoordinate is accepted. Any other value leaves topPoint null, which skips
            // the axis line, the height label, the drawn line and the top attribute.
            if (pointPT3D != null && pointPT3D instanceof CRSCoordinate) {                
                // Create a point
            	CRSCoordinate pt3DCRS = (CRSCoordinate) pointPT3D;
                topPoint = OPoint3D.fromCoordinate(pt3DCRS.transformTo(crs).getCoordinate(), true);
            }
            
            Object pointPB3D = semiAutomated.getResponseValue("bottom_coordinate");
            Message.print("MeasureLightCone1Point", "Bottom coordinate = " + pointPB3D);
            
            if (pointPB3D != null && pointPB3D instanceof CRSCoordinate) {                
                // Create a point
            	CRSCoordinate pb3DCRS = (CRSCoordinate) pointPB3D;
                // The bottom coordinate is transformed into crs in the same way as the top one.
                bottomPoint = OPoint3D.fromCoordinate(pb3DCRS.transformTo(crs).getCoordinate(), true);
            }

            // The axis needs both ends. With either one missing, axisLine stays null and the
            // distance formulas read a null line.
            if (topPoint != null && bottomPoint != null) {
                // Create the line
                axisLine = DrawUtil.createSpatialLineFromPointPair(bottomPoint, topPoint);
            }

            // Get the spatial object representing the diameter
            Object objectDiameter = semiAutomated.getResponseValue("bottom_diameter");
            Message.print("MeasureLightCone1Point", "Bottom diameter = " + objectDiameter);
            
            if (objectDiameter != null && objectDiameter instanceof CRSSpatialObject) {
            	CRSSpatialObject objectDiameterCRS = (CRSSpatialObject) objectDiameter;
            	// The detector's bottom_diameter object must be a SpatialArea once transformed to
            	// crs, because the cast requires it. A CRSSpatialObject holding another geometry
            	// type fails here.
            	bottomDiameter = (SpatialArea) objectDiameterCRS.transformTo(crs).getObject();
            }

            // Set the point cloud selection
            manager.setPointCloudSelection(semiAutomated.getPointCloudFileName(), selectionPath, measureObject);

            // Add results of detection on the measure object
            if (topPoint != null) {
                // The point cloud selection call above uses the selection path set when this
                // detection was started, which is null when no selection file was exported. The
                // results are then stored on the measure object as attributes in crs, under the
                // same keys the detector response used.
                CRSCoordinate pt3DCRS = new CRSCoordinate(crs, topPoint.getCoordinate());
                measureObject.addSpatialAttribute("top_coordinate", pt3DCRS);
            }

            if (bottomPoint != null) {
                CRSCoordinate pb3DCRS = new CRSCoordinate(crs, bottomPoint.getCoordinate());
                measureObject.addSpatialAttribute("bottom_coordinate", pb3DCRS);
            }

            // Spatial bottom diameter
            if (bottomDiameter != null) {
                // The bottom area is stored by value through copy(), wrapped with crs.
                CRSSpatialObject objectDiameterCRS = new CRSSpatialObject(crs, bottomDiameter.copy());
                measureObject.addSpatialAttribute("bottom_diameter", objectDiameterCRS);
            }
            
            // Axis line
            if (axisLine != null) {
            	// The axis line is stored under the key "line". After the attributes are set, the
            	// detector's results are cleared so the next repaint does not consume them again.
            	// The other views are then focused on the point, and setLabels runs once
            	// measureObject and axisLine are final before the refresh.
            	CRSSpatialObject lineCRS = new CRSSpatialObject(crs, axisLine.copy());
            	measureObject.addSpatialAttribute("line", lineCRS);
            }

            // Reset the detection results
            semiAutomated.clearResults();

            // Zoom+centering on the result in other views
            manager.focusAllViews(measureObject.getCRSCoordinate());

            // Set label indicators
            setLabels();

            // Refresh
            manager.refresh(true);
    		
    	} else if (measurements.length == 1 && (worldPositions = DrawUtil.getWorldPositions(measurements, viewCrs)).size() == 1) {
    		// Start a detection

    		// First point
        	OPoint3D posWorldPoint = worldPositions.get(0);

            // Export selection if needed for this feature type
            selectionPath = null;

            // Parameters decide whether this feature type needs an exported selection file.
            // selectionPath was reset just above, so a path from an earlier detection is never
            // passed on.
            boolean createSelectionLocal = ParametersUtils.createSelectionPerFeature(DetectorManager.FEATURETYPE_LIGHT_CONE);
            if (createSelectionLocal) {
                // Selection file location
                selectionPath = DetectionManager.getNextSelectionFileLocation(DetectorManager.FEATURETYPE_LIGHT_CONE);

                // Export the view to the selection file
                manager.exportView(selectionPath);
            }

            // Start the detection
            OPoint3D[] points = new OPoint3D[1];
            // The single clicked world position, already in viewCrs, is the only input point.
            // viewCrs is passed with it so the detector knows its system.
            points[0] = posWorldPoint;
            TreeMap<String, String> extraOptionsMap = new TreeMap<String, String>();
            
            // Selection path
            if (selectionPath != null) {
                // The option is added only when a selection file was exported; otherwise the
                // detector receives an empty option map.
                extraOptionsMap.put("detector.ops_path", selectionPath);
            }
            
            // From now on busy() makes acceptsMeasureClick refuse clicks. Repaints go through the
            // intermediate-drawing branch until the detector reports results.
            semiAutomated.start(points, viewCrs, extraOptionsMap);
    		
    	} else {
    		// Draw the measure at all views
    		if (!manager.isMeasureIn1Viewer()) {
    			// With no results and no single point to start from, handles are drawn in the
    			// other viewers only when the measure is not limited to one viewer.
    			DrawGraphicsUtil.drawHandleImagesWhenMeasuresIn2Viewers(viewerMeasurements, viewProjection, g2d, viewportRect, attributes.getHandler(), attributes.getHandlerComposite());
    		}
    	}
    }

    @Override
    public boolean canStopMeasurementAfterDoubleClick(List<PointMeasurement> measurementList) {
        // A double click never ends this measurement.
        return false;
    }

    @Override
    public boolean canReplaceMeasureHandle(ViewerComponent viewer, ViewerMeasurement[] viewerMeasurements, MouseEvent previousMouseEvent) {
        // Handles can never be moved, so replaceMeasureHandle below has nothing to do.
        return false;
    }

    @Override
    public void replaceMeasureHandle(ViewerComponent viewer, ViewerMeasurement[] viewerMeasurements, MouseEvent previousMouseEvent) {
    }

    @Override
    public boolean canRemoveMeasureHandle(ViewerComponent viewer, MouseEvent mouseEvent) {
        // Handles can never be removed, and removeMeasureHandle below does nothing.
        return false;
    }

    @Override
    public void removeMeasureHandle(ViewerComponent viewer, MouseEvent mouseEvent) {
    }

    @Override
    public boolean addPointWhenAboveLineSegment(MapViewer mapViewer, ViewerMeasurement[] viewerMeasurements, MouseEvent mouseEvent) {
        // No points are inserted on line segments; the geometry comes from the detector only.
        return false;
    }

    @Override
    public boolean aboveLineSegment(ViewerComponent viewer, ViewerMeasurement[] viewerMeasurements, MouseEvent mouseEvent) {
        return false;
    }

    @Override
    public void setNewSpatialObject(String id, SpatialObject spatialObject) {
    }

    @Override
    public void createPointCloudSelection() {
    }

    @Override
    public void setSaved() {
    	// Set by the caller after saving and reset by clearSaved or clearResults.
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
    public void changedMeasureOptions() {
    }
    
    @Override
    public boolean checkWhenMeasureIn2Viewers(List<ViewerMeasurement> viewerMeasurementList) {
    	// True as soon as any viewer measurement is present; the list contents are not inspected.
    	if (viewerMeasurementList.size() > 0) {
    		return true;
    	} else {
    		return false;
    	}
    }
    
    @Override
    public boolean isMeasureOnMap2DPossible() {
    	// Always false, even though drawOnMap2D below draws the stored result.
    	return false;
    }
    
    @Override
    public void drawOnMap2D(Graphics2D g2d, PointMeasurement[] pointMeasurements, ViewDefinition viewDef,
    		AffineTransform pixelTransformation, OPoint3D pixelMousePos, GraphicAttributes attributes) {
    	// Only the measured point and the bottom area are drawn on the 2D map, in the map view's
    	// CRS. The axis line and its end points are not drawn here.
    	if (hasResults()) {
    		// The handler on the coordinate of the measure
        	OPoint3D point3DPixel = measureObject.transformToPoint(viewDef.getCRS());
            DrawGraphicsUtil.drawImageOnMap2D(g2d, pixelTransformation, point3DPixel, attributes.getHandler(), attributes.getHandlerComposite());

            if (bottomDiameter != null) {
            	// Draw the circle at bottom of light cone
                // Transform area
            	SpatialArea areaTransform = bottomDiameter.transformCRS(crs, viewDef.getCRS());

            	// Draw the areas
                DrawGraphicsUtil.drawSpatialAreaOnMap2D(areaTransform, pixelTransformation, g2d, GraphicAttributes.FILL_COLOR_DEFAULT,
                        0.0F, GraphicAttributes.CIRCLE_COLOR_DEFAULT, 1.0F, 1.0F);
            }
    	}
    }
    
    @Override
    public void getMeasureMap2Actions(Measure2DActions measureMap2Actions) {
    }
    
    @Override
	public SpatialBox getDisplayBox(String id) {
		// No display box is kept; setDisplayBox ignores its argument.
		return null;
	}
	
	@Override
	public void setDisplayBox(SpatialBox box) {
	}

}
