package com.torvibex.app.ext.feature_detection.road_marks;

import com.torvibex.app.ext.feature_detection.detection.Parameters;
import com.torvibex.app.ext.feature_detection.math_tools.Percents;
import com.torvibex.detection.DetectionPropertyDefinition;
import com.torvibex.detection.util.parameters.ParametersUtils;
import com.torvibex.tool.Numbers;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * This class stores the parameters of the road mark detection
 */
public class Params implements Parameters{

    /**
     * The width of the rectangle on which the road marks should be found
     */
    protected double _searchMargin;

    /**
     * The maximum width of a road mark
     */
    protected double _maxWidthMark;

    /**
     * The minimum width of a road mark
     */
    protected double _minWidthMark;

    /**
     * The length of the mini-segments
     */
    protected double _miniSegmentLength;

    /**
     * The margin of the mini-segments
     */
    protected double _miniSegmentGroundMargin;

    /**
     * The horizontal step between two road marks.
     */
    protected double _horizStep;

    /**
     * The percentage of the maximum point intensity in order to detect a road mark
     */
    protected double _percent_max_intensity;

    /**
     * The percentage of the maximal number of points in a mini-segment.
     */
    protected double _percent_max_pts;

    /**
     * The maximum number of mini-segments belonging to a dashed road mark
     */
    protected int _maxNulls;

    /**
     * The spacial resolution of the original point cloud
     */
    protected double _pixelSize = 0.0;

    /**
     * The maximum distance between two road marks belonging to a solid line
     */
    protected double _maxDistNull;

    /**
     * The distance to take into account in the creation of the road marks from intensity image
     */
    protected double _distPrintPoints;

    /**
     * The smoothing distance to be taken into account in the creation of the road marks from intensity image
     */
    protected double _smoothLineMargin;

    /**
     * A boolean to define if we want to return segments when dashed line is detected
     */
    protected boolean _returnDashedSegments;

    /**
     * A boolean to define if we want to display the left line of the road marks.
     */
    protected boolean _printLeft;

    /**
     * A boolean to define if we want to display the center line of the road marks.
     */
    protected boolean _printCenter;

    /**
     * A boolean to define if we want to display the right line of the road marks.
     */
    protected boolean _printRight;

    /**
     * A boolean to define if we want to use a manual definition of the road mark
     */
    protected boolean _useFixedMarkWidth;

    /**
     * The width of the fixed road mark
     */
    protected double _fixedMarkWidth;

    /**
     * A boolean to define if we want to automatically calculate the road mark width.
     */
    protected boolean _calculateMarkWidth;

    /**
     * The number of segments to calculate the width.
     */
    protected int _nSegments;

    /**
     * The percentage of points used to define the intensity of the road mark.
     */
    protected double _percentageToDefineMarkIntensity;

    /**
     * The specification of the classification classes applied to be included in the analysis.
     */
    protected Integer[] classificationInclude;

    /**
     * The specification of the classification classes applied to be excluded from the analysis.
     */
    protected Integer[] classificationExclude;

    /**
     * A string with the class or list of classes defining the point cloud to analyze.
     */
    protected String _pointCloudSelection;

    /**
     * Creates a new instance of the parameters.
     */
    public Params (){
        // Defaults come from reset(), so a new instance and a reset instance always start from the
        // same values.
        reset();
    }

    /**
     * Sets the parameters corresponding to the properties of the detectior.
     * @param p
     *      A map with properties.
     */
    @Override
    public void setDetectionParameters(Map<String, Object> p) {
        // Each key is parsed in its own try block. A missing key makes p.get return null and
        // toString throw. That exception, or a parse failure, is swallowed and the field keeps its
        // previous value (the reset() default on a fresh instance). One bad entry never stops the
        // rest from loading, and the order of these blocks does not matter.
        try {_searchMargin = Numbers.getDouble(p.get(ParamsDefinition.SEARCH_MARGIN).toString());}
        catch (Exception e){}
        try {_maxWidthMark = Numbers.getDouble(p.get(ParamsDefinition.MAX_WIDTH_MARK).toString());}
        catch (Exception e){}
        try {_minWidthMark = Numbers.getDouble(p.get(ParamsDefinition.MIN_WIDTH_MARK).toString());}
        catch (Exception e){}
        try {_miniSegmentLength = Numbers.getDouble(p.get(ParamsDefinition.MINISEG_LENGTH).toString());}
        catch (Exception e){}
        try {_miniSegmentGroundMargin = Numbers.getDouble(p.get(ParamsDefinition.MINISEG_GROUND_MARGIN).toString());}
        catch (Exception e){}
        try {_horizStep = Numbers.getDouble(p.get(ParamsDefinition.HORIZ_STEP).toString());}
        catch (Exception e){}
        // Percent fields are stored after Percents.convertFromPercent, and
        // getDetectionPropertyListMeasureFunction shows them again through convertToPercent. Both
        // directions must stay paired, or a value read back and saved again drifts.
        try {_percent_max_intensity = Percents.convertFromPercent(Numbers.getDouble(p.get(ParamsDefinition.PERCENT_MAX_INTENSITY).toString()));}
        catch (Exception e){}
        try {_percent_max_pts = Percents.convertFromPercent(Numbers.getDouble(p.get(ParamsDefinition.PERCENT_MAX_PTS).toString()));}
        catch (Exception e){}
        // getInteger gets the current value as its fallback, so an unparsable count keeps the old
        // one. The boolean reads below use the same pattern.
        try {_maxNulls = Numbers.getInteger(p.get(ParamsDefinition.MAX_NULLS).toString(), _maxNulls);}
        catch (Exception e){}
        // A pixel size of 0 is the reset() default and is kept when the key is missing.
        try {_pixelSize = Numbers.getDouble(p.get(ParamsDefinition.POINTCLOUD_PIXEL_SIZE).toString());}
        catch (Exception e){}
        try {_maxDistNull = Numbers.getDouble(p.get(ParamsDefinition.MAX_DIST_NULL).toString());}
        catch (Exception e){}
        try {_printLeft = Numbers.getBoolean(p.get(ParamsDefinition.PRINT_LEFT_LINE).toString(), _printLeft);}
        catch (Exception e){}
        try {_printCenter = Numbers.getBoolean(p.get(ParamsDefinition.PRINT_CENTER_LINE).toString(), _printCenter);}
        catch (Exception e){}
        try {_printRight = Numbers.getBoolean(p.get(ParamsDefinition.PRINT_RIGHT_LINE).toString(), _printRight);}
        catch (Exception e){}
        try {_useFixedMarkWidth = Numbers.getBoolean(p.get(ParamsDefinition.USE_FIXED_MARK_WIDTH).toString(), _useFixedMarkWidth);}
        catch (Exception e){}
        try {_fixedMarkWidth = Numbers.getDouble(p.get(ParamsDefinition.FIXED_MARK_WIDTH).toString());}
        catch (Exception e){}
        try {_calculateMarkWidth = Numbers.getBoolean(p.get(ParamsDefinition.CALCULATED_MARK_WIDTH).toString(), _calculateMarkWidth);}
        catch (Exception e){}
        try {_nSegments = Numbers.getInteger(p.get(ParamsDefinition.CALCULATED_N_SEGMENTS).toString(), _nSegments);}
        catch (Exception e){}
        try {_percentageToDefineMarkIntensity = Percents.convertFromPercent(Numbers.getDouble(p.get(ParamsDefinition.CALCULATED_PERCENT_POINTS).toString()));}
        catch (Exception e){}
        try {_distPrintPoints = Numbers.getDouble(p.get(ParamsDefinition.DIST_POINTS_LINE).toString());}
        catch (Exception e){}
        try {_smoothLineMargin = Numbers.getDouble(p.get(ParamsDefinition.SMOOTHING).toString()); }
        catch (Exception e){}
        try {_returnDashedSegments = Numbers.getBoolean(p.get(ParamsDefinition.RETURN_DASHED_SEGMENTS).toString(), _returnDashedSegments); }
        catch (Exception e){}
        // The include and exclude arrays are replaced only when the key is present and parses.
        // Otherwise they keep the earlier arrays, which are null after reset().
        try {classificationInclude = ParametersUtils.getClassificationClasses(p.get(ParamsDefinition.CLASSIFICATION_INCLUDE).toString()); }
        catch (Exception e){}
        try {classificationExclude = ParametersUtils.getClassificationClasses(p.get(ParamsDefinition.CLASSIFICATION_EXCLUDE).toString());}
        catch (Exception e){}
        try {
            _pointCloudSelection = p.get(ParamsDefinition.POINT_CLOUD_SELECTION).toString();
            // An empty selection is stored as null, the same as after reset(), so code using this
            // field only needs to check for null.
            if(_pointCloudSelection.isEmpty()) _pointCloudSelection = null;
        } catch (Exception e){}
    }

    /**
     * Resets to default values
     */
    @Override
    public void reset() {
        // These defaults are also what the property list shows before any map has been applied.
        // Changing one changes both the detector's starting state and the value the user first
        // sees.
        _searchMargin = 0.5;
        _maxWidthMark = 0.3;
        _minWidthMark = 0.05;
        _miniSegmentLength = 0.1;
        _miniSegmentGroundMargin = 0.1;
        _horizStep = 0.03;
        // The percent fields hold converted values here, not the figures the user types.
        _percent_max_intensity = 0.8;
        _percent_max_pts = 0.2;
        _maxNulls = 1;
        _pixelSize = 0;
        _maxDistNull = 1;
        _printLeft = false;
        _printCenter = true;
        _printRight = false;
        _useFixedMarkWidth = false;
        _fixedMarkWidth = 0.1;
        _calculateMarkWidth = true;
        _nSegments = 5;
        _percentageToDefineMarkIntensity = 0.3;
        _distPrintPoints = 0;
        _smoothLineMargin = 0.05;
        _returnDashedSegments = false;

        // Null means no classification filter and no point cloud selection.
        classificationInclude = null;
        classificationExclude = null;
        _pointCloudSelection = null;
    }

    /**
     * Gets a list of the properties of this detector.
     * @returns A list of the parameters defining this detector.
     */
    @Override
    public DetectionPropertyDefinition[] getDetectionPropertyListMeasureFunction() {
        //we initialize the list
        List<DetectionPropertyDefinition> p = new ArrayList<>();
        // Shared code passed with every numeric length or percent field. In this list, titles use
        // 9, boolean flags use 1, integer counts use 4, linked toggles use 101 and classification
        // entries use 104.
        final int diminf = 7;

        // The order of additions is the order of the returned array. Each title entry with code 9
        // is followed by the fields added after it.
        p.add(new DetectionPropertyDefinition("semi_automated", "algorithm",
                ParamsDefinition.SEARCH_MARGIN, Integer.toString(diminf), _searchMargin, "m", true));
        p.add(new DetectionPropertyDefinition("semi_automated", "algorithm",
                ParamsDefinition.MAX_WIDTH_MARK, Integer.toString(diminf), _maxWidthMark, "m", true));
        p.add(new DetectionPropertyDefinition("semi_automated", "algorithm",
                ParamsDefinition.MIN_WIDTH_MARK, Integer.toString(diminf), _minWidthMark, "m", true));
        p.add(new DetectionPropertyDefinition("semi_automated", "algorithm",
                ParamsDefinition.MINISEG_LENGTH, Integer.toString(diminf), _miniSegmentLength, "m", true));
        p.add(new DetectionPropertyDefinition("semi_automated", "algorithm",
                ParamsDefinition.MINISEG_GROUND_MARGIN, Integer.toString(diminf), _miniSegmentGroundMargin, "m", true));
        p.add(new DetectionPropertyDefinition("semi_automated", "algorithm",
                ParamsDefinition.HORIZ_STEP, Integer.toString(diminf), _horizStep, "m", true));
        p.add(new DetectionPropertyDefinition("semi_automated", "algorithm",
                ParamsDefinition.PERCENT_MAX_INTENSITY, Integer.toString(diminf), Percents.convertToPercent(_percent_max_intensity), "%", true));

        //Dashed line
        p.add(new DetectionPropertyDefinition("semi_automated", "algorithm",
                "Dashed lines:", Integer.toString( 9), null, null, true));
        // This constructor form takes a null label before the key, unlike the title form above.
        p.add(new DetectionPropertyDefinition("semi_automated", "algorithm",
                null, ParamsDefinition.PERCENT_MAX_PTS, Integer.toString(diminf), Percents.convertToPercent(_percent_max_pts), "%", true, true, null, null));
        // Shown as an integer count with unit "#", matching the integer parse of MAX_NULLS.
        p.add(new DetectionPropertyDefinition("semi_automated", "algorithm",
                null, ParamsDefinition.MAX_NULLS, Integer.toString(4), _maxNulls, "#", true, true, null, null));
        p.add(new DetectionPropertyDefinition("semi_automated", "algorithm",
                null, ParamsDefinition.POINTCLOUD_PIXEL_SIZE, Integer.toString(diminf), _pixelSize, "m", true, true, null, null));
        //solid line
        p.add(new DetectionPropertyDefinition("semi_automated", "algorithm",
                "Solid lines:", Integer.toString( 9), null, null, true));
        p.add(new DetectionPropertyDefinition("semi_automated", "algorithm",
                null, ParamsDefinition.MAX_DIST_NULL, Integer.toString(diminf), _maxDistNull, "m", true, true, null, null));

        //output
        p.add(new DetectionPropertyDefinition("semi_automated", "output",
                null, ParamsDefinition.PRINT_CENTER_LINE, Integer.toString(1), _printCenter, null, true, false, null, null));
        p.add(new DetectionPropertyDefinition("semi_automated", "output",
                null, ParamsDefinition.PRINT_LEFT_LINE, Integer.toString(1), _printLeft, null, true, false, null, null));
        p.add(new DetectionPropertyDefinition("semi_automated", "output",
                null, ParamsDefinition.PRINT_RIGHT_LINE, Integer.toString(1), _printRight, null, true, false, null, null));
        // The two trailing arrays hold keys that belong to this toggle. USE_FIXED_MARK_WIDTH lists
        // FIXED_MARK_WIDTH in one and CALCULATED_MARK_WIDTH in the other, and the
        // CALCULATED_MARK_WIDTH entry mirrors this. Renaming or adding a key means updating both
        // entries.
        p.add(new DetectionPropertyDefinition("semi_automated", "output",
                null, ParamsDefinition.USE_FIXED_MARK_WIDTH, Integer.toString(101), _useFixedMarkWidth, null, true, false, null, new String[]{ParamsDefinition.FIXED_MARK_WIDTH}, new String[] {ParamsDefinition.CALCULATED_MARK_WIDTH}));
        p.add(new DetectionPropertyDefinition("semi_automated", "output",
                null, ParamsDefinition.FIXED_MARK_WIDTH, Integer.toString(diminf), _fixedMarkWidth, "m", true, true, null, null));
        // Lists both fields that only the calculated width uses: the segment count and the percent
        // of points.
        p.add(new DetectionPropertyDefinition("semi_automated", "output",
                null, ParamsDefinition.CALCULATED_MARK_WIDTH, Integer.toString(101), _calculateMarkWidth, null, true, false, null, new String[]{ParamsDefinition.CALCULATED_N_SEGMENTS, ParamsDefinition.CALCULATED_PERCENT_POINTS}, new String[] {ParamsDefinition.USE_FIXED_MARK_WIDTH}));
        p.add(new DetectionPropertyDefinition("semi_automated", "output",
                null, ParamsDefinition.CALCULATED_N_SEGMENTS, Integer.toString(4), _nSegments, "#", true, true, null, null));
        p.add(new DetectionPropertyDefinition("semi_automated", "output",
                null, ParamsDefinition.CALCULATED_PERCENT_POINTS, Integer.toString(diminf), Percents.convertToPercent(_percentageToDefineMarkIntensity), "%", true, true, null, null));

        // The same title text is reused in the output group. Entries are grouped by the second
        // argument, so the algorithm and output titles do not clash.
        p.add(new DetectionPropertyDefinition("semi_automated", "output",
                "Solid lines:", Integer.toString( 9), null, null, true));
        p.add(new DetectionPropertyDefinition("semi_automated", "output",
                null, ParamsDefinition.DIST_POINTS_LINE, Integer.toString(diminf), _distPrintPoints, "m", true, true, null, null));
        p.add(new DetectionPropertyDefinition("semi_automated", "output",
                null, ParamsDefinition.SMOOTHING, Integer.toString(diminf), _smoothLineMargin, "m", true, true, null, null));

        p.add(new DetectionPropertyDefinition("semi_automated", "output",
                "Dashed lines:", Integer.toString( 9), null, null, true));
        // Boolean flag under the dashed-line output title.
        p.add(new DetectionPropertyDefinition("semi_automated", "output",
                null, ParamsDefinition.RETURN_DASHED_SEGMENTS, Integer.toString(1), _returnDashedSegments, null, true, true, null, null));

        //add the reference to the detection classes title
        p.add(new DetectionPropertyDefinition("semi_automated", "algorithm", "detector.classification_classes_title", "9", null, null, true));
        //add the classes to include
        p.add(new DetectionPropertyDefinition("semi_automated", "algorithm", null,
                "detector.classification_classes_include", "104", "", null, true, true, null, null));
        //add the classes to exclude
        p.add(new DetectionPropertyDefinition("semi_automated", "algorithm", null,
                "detector.classification_classes_exclude", "104", "", null, true, true, null, null));

        // Passing an array of exact size lets toArray fill it instead of allocating a new one.
        return p.toArray(new DetectionPropertyDefinition[p.size()]);
    }

    /**
     * Not used by this detector.
     *
     * @returns Always null.
     */
    @Override
    public DetectionPropertyDefinition[] getDetectionPropertyList() {
        // Callers must accept null here and use getDetectionPropertyListMeasureFunction for the
        // actual list.
        return null;
    }
}
