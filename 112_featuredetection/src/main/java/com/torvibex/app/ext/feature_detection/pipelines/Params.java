/*
 * Holds the tuning values of the pipeline detector and moves them between three places: the
 * defaults, the property definitions offered for editing, and the property map handed back. The
 * constructor calls reset, so every instance starts from the defaults. setDetectionParameters then
 * overwrites only the fields whose key is present and converts.
 * getDetectionPropertyListMeasureFunction reports the current field values as the defaults of its
 * definitions. Keys come from ParamsDefinition, and a listed value is read back from the same
 * constant it is listed under. Other classes in the package read the fields directly, as Pipeline
 * does with the print flags.
 */
package com.torvibex.app.ext.feature_detection.pipelines;

import com.torvibex.app.ext.feature_detection.detection.Parameters;
import com.torvibex.app.ext.feature_detection.math_tools.Percents;
import com.torvibex.detection.DetectionPropertyDefinition;
import com.torvibex.detection.util.parameters.ParametersUtils;
import com.torvibex.tool.Numbers;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class Params implements Parameters {
    /**
     * This and the next three fields are lengths listed with unit "m"; their starting values are
     * set in reset, not at the declaration.
     */
    double searchRadius;
    double planeThickness;
    double proxDist;
    double step;
    boolean fitCircle;
    /**
     * Kept as a fraction. The property list shows it through Percents.convertToPercent, and
     * setDetectionParameters converts the entered value back with convertFromPercent.
     */
    double matchProfileMin;
    double reposDistMax;
    /**
     * Read from the shared detector.snap_measurement key and reset to false, but it has no entry
     * in the definitions built below, so its value can only arrive through the incoming map.
     */
    boolean snapMeasurement;
    double arcDistance;
    boolean linearSegments;
    /**
     * Listed with unit "deg"; reset starts it at 180.
     */
    double inclinationMax;
    double smoothLineMargin;
    boolean printInclination;

    /**
     * special parameters
     * classificationInclude is the list of the class numbers to keep
     */
    protected Integer[] classificationInclude; //include
    /**
     * Parsed the same way as classificationInclude. Both are null after reset, and both keep their
     * previous array when the key is missing or parsing throws.
     */
    protected Integer[] classificationExclude;//exclude
    /**
     * Null stands for no selection, both after reset and when the map holds an empty string for
     * this key.
     */
    protected String _pointCloudSelection;
    /**
     * Pipeline.createRepresentationLine reads the top, center and bottom flags to decide which
     * lines it builds; reset turns on only the center line.
     */
    protected boolean _printTopLine;
    protected boolean _printCenterLine;
    protected boolean _printBottomLine;
    protected boolean _printLineAsPoints;


    public Params() {
        // Starting from defaults means any key missing from a later setDetectionParameters map
        // leaves its default in place.
        reset();
    }

    @Override
    public DetectionPropertyDefinition[] getDetectionPropertyListMeasureFunction() {
        // Each definition carries the current field value as its default, so calling this after
        // setDetectionParameters shows the values last read rather than the reset values.
        List<DetectionPropertyDefinition> l = new ArrayList<DetectionPropertyDefinition>();
        l.add(new DetectionPropertyDefinition(PipelineDetector.DETECTIONMETHOD, "algorithm", null, ParamsDefinition.SEARCH_RADIUS, "7", searchRadius, "m", true, false, null, null));
        l.add(new DetectionPropertyDefinition(PipelineDetector.DETECTIONMETHOD, "algorithm", null, ParamsDefinition.PLANE_THICKNESS, "7", planeThickness, "m", true, false, null, null));
        l.add(new DetectionPropertyDefinition(PipelineDetector.DETECTIONMETHOD, "algorithm", null, ParamsDefinition.PROX_DIST, "7", proxDist, "m", true, false, null, null));
        l.add(new DetectionPropertyDefinition(PipelineDetector.DETECTIONMETHOD, "algorithm", null, ParamsDefinition.STEP, "7", step, "m", true, false, null, null));
        l.add(new DetectionPropertyDefinition(PipelineDetector.DETECTIONMETHOD, "algorithm", null, ParamsDefinition.FIT_CIRCLE, "1", fitCircle, null, true, false, null, null));
        l.add(new DetectionPropertyDefinition(PipelineDetector.DETECTIONMETHOD, "algorithm", null, ParamsDefinition.MATCH_PROFILE_MIN, "7", Percents.convertToPercent(matchProfileMin), "%", true, false, null, null));
        l.add(new DetectionPropertyDefinition(PipelineDetector.DETECTIONMETHOD, "algorithm", null, ParamsDefinition.REPOS_DIST_MAX, "7", reposDistMax, "m", true, false, null, null));

        l.add(new DetectionPropertyDefinition(PipelineDetector.DETECTIONMETHOD, "output", null, ParamsDefinition.ARC_DISTANCE, "7", arcDistance, "m", true, false, null, null));
        l.add(new DetectionPropertyDefinition(PipelineDetector.DETECTIONMETHOD, "algorithm", null, ParamsDefinition.LINEAR_SEGMENTS, "1", linearSegments, null, true, false, null, null));
        l.add(new DetectionPropertyDefinition(PipelineDetector.DETECTIONMETHOD, "algorithm", null, ParamsDefinition.INCLINATION_MAX, "7", inclinationMax, "deg", true, false, null, null));
        l.add(new DetectionPropertyDefinition(PipelineDetector.DETECTIONMETHOD, "output", null, ParamsDefinition.SMOOTH_LINE_MARGIN, "7", smoothLineMargin, "m", true, false, null, null));
        l.add(new DetectionPropertyDefinition(PipelineDetector.DETECTIONMETHOD, "output", null, ParamsDefinition.PRINT_INCLINATION, "1", printInclination, null, true, false, null, null));


        //SpecialParmeters
        //Classification
        l.add(new DetectionPropertyDefinition(PipelineDetector.DETECTIONMETHOD, "algorithm", "detector.classification_classes_title", "9", null, null, true));
        // The two classification entries start from an empty string, not from the
        // classificationInclude or classificationExclude arrays.
        l.add(new DetectionPropertyDefinition(PipelineDetector.DETECTIONMETHOD, "algorithm", null, ParamsDefinition.CLASSIFICATION_INCLUDE, "104", "", null, true, true, null, null));
        l.add(new DetectionPropertyDefinition(PipelineDetector.DETECTIONMETHOD, "algorithm", null, ParamsDefinition.CLASSIFICATION_EXCLUDE, "104", "", null, true, true, null, null));

        return l.toArray(new DetectionPropertyDefinition[l.size()]);
    }

    @Override
    public DetectionPropertyDefinition[] getDetectionPropertyList() {
        return null;
    }

    @Override
    public void setDetectionParameters(Map<String, Object> properties) {
        // Each key is read in its own try block. A missing key makes get return null and toString
        // throw; that exception, or a failed conversion, is swallowed. The field keeps its
        // previous value, and the remaining keys are still read.
        try {
            searchRadius = Numbers.getDouble(properties.get(ParamsDefinition.SEARCH_RADIUS).toString());
        } catch (Exception e) {
        }
        try {
            planeThickness = Numbers.getDouble(properties.get(ParamsDefinition.PLANE_THICKNESS).toString());
        } catch (Exception e) {
        }
        try {
            proxDist = Numbers.getDouble(properties.get(ParamsDefinition.PROX_DIST).toString());
        } catch (Exception e) {
        }
        try {
            step = Numbers.getDouble(properties.get(ParamsDefinition.STEP).toString());
        } catch (Exception e) {
        }
        try {
            // Here and for every other flag, getBoolean receives the field's current value as its
            // second argument.
            fitCircle = Numbers.getBoolean(properties.get(ParamsDefinition.FIT_CIRCLE).toString(), fitCircle);
        } catch (Exception e) {
        }
        try {
            //Normalize 0..1
            matchProfileMin = Percents.convertFromPercent(Numbers.getDouble(properties.get(ParamsDefinition.MATCH_PROFILE_MIN).toString()));
        } catch (Exception e) {
        }
        try {
            reposDistMax = Numbers.getDouble(properties.get(ParamsDefinition.REPOS_DIST_MAX).toString());
        } catch (Exception e) {
        }
        try {
            snapMeasurement = Numbers.getBoolean(properties.get(ParamsDefinition.SNAP_MEASUREMENT).toString(), snapMeasurement);
        } catch (Exception e) {
        }
        try {
            arcDistance = Numbers.getDouble(properties.get(ParamsDefinition.ARC_DISTANCE).toString());
        } catch (Exception e) {
        }
        try {
            linearSegments = Numbers.getBoolean(properties.get(ParamsDefinition.LINEAR_SEGMENTS).toString(), linearSegments);
        } catch (Exception e) {
        }
        try {
            inclinationMax = Numbers.getDouble(properties.get(ParamsDefinition.INCLINATION_MAX).toString());
        } catch (Exception e) {
        }
        try {
            smoothLineMargin = Numbers.getDouble(properties.get(ParamsDefinition.SMOOTH_LINE_MARGIN).toString());
        } catch (Exception e) {
        }
        try {
            printInclination = Numbers.getBoolean(properties.get(ParamsDefinition.PRINT_INCLINATION).toString(), printInclination);
        } catch (Exception e) {
        }


        //Special Parameters
        try {
            classificationInclude = ParametersUtils.getClassificationClasses(properties.get(ParamsDefinition.CLASSIFICATION_INCLUDE).toString());
        } catch (Exception e) {
        }
        try {
            classificationExclude = ParametersUtils.getClassificationClasses(properties.get(ParamsDefinition.CLASSIFICATION_EXCLUDE).toString());
        } catch (Exception e) {
        }
        try {
            _pointCloudSelection = properties.get(ParamsDefinition.POINT_CLOUD_SELECTION).toString();
            if (_pointCloudSelection.isEmpty())
                _pointCloudSelection = null;

        } catch (Exception e) {
        }
        try {
            _printTopLine = Numbers.getBoolean(properties.get(ParamsDefinition.PRINT_TOP_LINE).toString(), _printTopLine);
        } catch (Exception e) {
        }
        try {
            _printCenterLine = Numbers.getBoolean(properties.get(ParamsDefinition.PRINT_CENTER_LINE).toString(), _printCenterLine);
        } catch (Exception e) {
        }
        try {
            _printBottomLine = Numbers.getBoolean(properties.get(ParamsDefinition.PRINT_BOTTOM_LINE).toString(), _printBottomLine);
        } catch (Exception e) {
        }
        try {
            _printLineAsPoints = Numbers.getBoolean(properties.get(ParamsDefinition.PRINT_LINE_AS_POINTS).toString(), _printLineAsPoints);
        } catch (Exception e) {
        }
    }

    @Override
    public void reset() {
        // Lengths are in metres, matchProfileMin is a fraction and inclinationMax is in degrees,
        // matching the units used in the property list.
        searchRadius = 0.5;
        planeThickness = 0.2;
        proxDist = 0.1;
        step = 0.5;
        fitCircle = true;
        matchProfileMin = 0.5;
        reposDistMax = 0.1;
        snapMeasurement = false;
        arcDistance = 0.5;
        linearSegments =true;
        inclinationMax = 180;
        smoothLineMargin = 0.1;
        printInclination = true;

        // The classification arrays and the selection start as null, which the reading code treats
        // as "not given".
        classificationInclude = null;
        classificationExclude = null;
        _pointCloudSelection = null;
        _printTopLine = false;
        _printCenterLine = true;
        _printBottomLine = false;
        _printLineAsPoints = false;
    }
}
