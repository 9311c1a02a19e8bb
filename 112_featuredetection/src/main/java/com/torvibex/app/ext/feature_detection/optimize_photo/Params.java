/*
 * Holds the settings of the optimized photo creator. reset() fills in the defaults at
 * construction. getDetectionPropertyList() exposes the current values as property definitions, and
 * setDetectionParameters() reads a key-to-value selection back into the fields. Each key is read
 * in its own try block. For most keys, a missing or unreadable entry throws inside its block, so
 * that field keeps its previous value while the other fields still update.
 */
package com.torvibex.app.ext.feature_detection.optimize_photo;

import com.torvibex.app.ext.feature_detection.detection.Parameters;
import com.torvibex.detection.DetectionPropertyDefinition;
import com.torvibex.detection.detector.model.DepthImage;
import com.torvibex.detection.util.parameters.ParametersUtils;
import com.torvibex.tool.Numbers;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Algorithm parameters of the optimized photo creator
 *
 */
public class Params implements Parameters {
    //input data
    protected DepthImage[] _images;
    protected String _maskFilename;
    protected boolean _usePointCloud;
    protected boolean _useOrthophoto;
    protected String _orthophotoFilename;
    //parameters related
    protected int _pixelStep;
    protected double _searchDistMax;
    protected double _searchThicknessStep;
    protected double _clusterSize;
    protected int _clusterPtsMin;

    //filter related
    protected Integer[] classificationInclude;
    protected Integer[] classificationExclude;

    //keys
    //input data
    protected static String IMAGES = "detector.depth_images";
    protected static String MASK_FILENAME = "optimized_photo_creator.mask_filename";

    protected static String USE_POINTCLOUD_COLOR = "optimized_photo_creator.use_pointcloud_color";

    protected static String USE_ORTHO_PHOTO = "optimized_photo_creator.use_ortho_photo";

    protected static String ORTHO_PHOTO_FILENAME = "optimized_photo_creator.ortho_photo_filename";
    //parameters
    protected static String PIXEL_STEP = "optimized_photo_creator.pixel_step";
    protected static String SEARCH_DIST_MAX = "optimized_photo_creator.search_dist_max";
    protected static String SEARCH_THICKNESS_STEP = "optimized_photo_creator.search_thickness_step";
    protected static String CLUSTER_SIZE = "optimized_photo_creator.cluster_size";

    protected static String CLUSTER_PTS_MIN = "optimized_photo_creator.cluster_pts_min";

    /**
     * Default constructor
     */
    public Params() {
        // The defaults have to be set here, because getDetectionPropertyList() reads the fields as
        // the current values it shows.
        reset();
    }

    @Override
    public DetectionPropertyDefinition[] getDetectionPropertyListMeasureFunction() {
        //no parameters for measure function
        return null;
    }

    @Override
    public DetectionPropertyDefinition[] getDetectionPropertyList() {
        //color sources (mutually exclusive)
        List<DetectionPropertyDefinition> list = new ArrayList<DetectionPropertyDefinition>();
        // Each flag names the other in its last array, and the pairing is written both ways. If a
        // third color source is added, every existing entry must also list it.
        list.add(new DetectionPropertyDefinition("automated", "algorithm", null, USE_POINTCLOUD_COLOR, "101", _usePointCloud, null, true, false, null, new String[]{}, new String[]{USE_ORTHO_PHOTO}));
        list.add(new DetectionPropertyDefinition("automated", "algorithm", null, USE_ORTHO_PHOTO, "101", _useOrthophoto, null, true, false, null, new String[]{}, new String[]{USE_POINTCLOUD_COLOR}));
        //parameters
        list.add(new DetectionPropertyDefinition("automated", "algorithm", PIXEL_STEP, "4", _pixelStep, "#", true));
        list.add(new DetectionPropertyDefinition("automated", "algorithm", SEARCH_DIST_MAX, "7", _searchDistMax, "m", true));
        list.add(new DetectionPropertyDefinition("automated", "algorithm", SEARCH_THICKNESS_STEP, "7", _searchThicknessStep, "m", true));
        list.add(new DetectionPropertyDefinition("automated", "algorithm", CLUSTER_SIZE, "7", _clusterSize, "m", true));
        list.add(new DetectionPropertyDefinition("automated", "algorithm", CLUSTER_PTS_MIN, "4", _clusterPtsMin, "#", true));

        //filter params
        list.add(new DetectionPropertyDefinition("automated", "algorithm", "detector.classification_classes_title", "9", null, null, true));
        list.add(new DetectionPropertyDefinition("automated", "algorithm", null, "detector.classification_classes_include", "104", "", null, true, true, null, null));
        list.add(new DetectionPropertyDefinition("automated", "algorithm", null, "detector.classification_classes_exclude", "104", "", null, true, true, null, null));

        // The array is sized from the list, so adding or removing an entry above needs no other
        // change here.
        return list.toArray(new DetectionPropertyDefinition[list.size()]);
    }

    @Override
    public void setDetectionParameters(Map<String, Object> selection) {
        try {
            // If the key is absent, get returns null and the cast still succeeds, so _images
            // becomes null rather than keeping its old value. A value of another type throws a
            // ClassCastException, which is caught, leaving the previous array.
            _images = (DepthImage[]) selection.get(IMAGES);
        } catch (Exception e) {
        }
        try {
            // An absent key makes toString() throw a NullPointerException, which is caught. The
            // mask filename then stays as it was, for example null after reset().
            _maskFilename = selection.get(MASK_FILENAME).toString();
        } catch (Exception e) {
        }
        try {
            // The current field value is passed as the second argument to Numbers.getBoolean.
            // Reading one flag does not clear or set the other.
            _usePointCloud = Numbers.getBoolean(selection.get(USE_POINTCLOUD_COLOR).toString(), _usePointCloud);
        } catch (Exception e) {
        }

        try {
            _useOrthophoto = Numbers.getBoolean(selection.get(USE_ORTHO_PHOTO).toString(), _useOrthophoto);
        } catch (Exception e) {
        }
        try {
            _orthophotoFilename = selection.get(ORTHO_PHOTO_FILENAME).toString();
        } catch (Exception e) {
        }
        try {
            // The integer reads pass the current value to Numbers.getInteger, as _clusterPtsMin
            // does below.
            _pixelStep = Numbers.getInteger(selection.get(PIXEL_STEP).toString(), _pixelStep);
        } catch (Exception e) {
        }
        try {
            // Unlike the integer reads, no current value is passed to getDouble. Any exception it
            // throws is caught, leaving the field unchanged.
            _searchDistMax = Numbers.getDouble(selection.get(SEARCH_DIST_MAX).toString());
        } catch (Exception e) {
        }

        try {
            _searchThicknessStep = Numbers.getDouble(selection.get(SEARCH_THICKNESS_STEP).toString());
        } catch (Exception e) {
        }

        try {
            _clusterSize = Numbers.getDouble(selection.get(CLUSTER_SIZE).toString());
        } catch (Exception e) {
        }

        try {
            _clusterPtsMin = Numbers.getInteger(selection.get(CLUSTER_PTS_MIN).toString(), _clusterPtsMin);
        } catch (Exception e) {
        }

        try {
            //filter parameters
            classificationInclude = ParametersUtils.getClassificationClasses(selection.get("detector.classification_classes_include").toString());
        } catch (Exception e) {
        }
        try {
            classificationExclude = ParametersUtils.getClassificationClasses(selection.get("detector.classification_classes_exclude").toString());
        } catch (Exception e) {
        }
    }

    @Override
    public void reset() {
        // After reset(), the inputs, filenames and class filters are null. Point-cloud coloring is
        // on and ortho photo coloring is off.
        _images = null;
        _maskFilename = null;
        _usePointCloud = true;
        _useOrthophoto = false;
        _orthophotoFilename = null;
        // Example: a 20-pixel step, a 20.0 m maximum search distance, a 0.1 m thickness step and
        // cluster size, and a minimum of 1 point per cluster.
        _pixelStep = 20;
        _searchDistMax = 20.0d;
        _searchThicknessStep = 0.1d;
        _clusterSize = 0.1d;
        _clusterPtsMin = 1;

        classificationInclude = null;
        classificationExclude = null;
    }
}
