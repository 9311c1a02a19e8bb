/*
 * Holds only string constants: the keys under which the pole detector's settings are looked up in
 * a property map. Keys shared with other detectors are taken from DetectionParameters, so they
 * keep whatever text that class gives them. The rest are literal strings prefixed with
 * "poledetector.". The constants are listed in alphabetical order of their names, not grouped by
 * use, and the class has no state or methods.
 */
package com.torvibex.app.ext.feature_detection.poles;

import com.torvibex.detection.DetectionParameters;

/**
 * Keys of the pole detector's settings in the detection property map (also the keys of their
 * descriptions); the shared ones are those of DetectionParameters.
 */
public class ParamsDefinition {

    /**
     * Aliases such as this one carry no key text of their own, so changing the constant in
     * DetectionParameters changes the key read here too.
     */
    public static final String AREAS_PATH = DetectionParameters.AREAS_PATH;
    /**
     * Own keys are matched as exact text, so renaming a literal makes any settings map or
     * description stored under the old string stop matching.
     */
    public static final String CIRCLEMINRATIO = "poledetector.circleminratio";
    public static final String EXTENSION_DIR = DetectionParameters.EXTENSION_DIRECTORY;
    public static final String FENCESMINLARGEPERCENT = "poledetector.fencesminlargepercent";
    public static final String GET_POINTCLOUD = DetectionParameters.CREATE_POINTCLOUD_FEATURE;
    public static final String GET_SELECTION = DetectionParameters.CREATE_SELECTION_PERFEATURE;
    public static final String GRIDCELLMINPTS = "poledetector.gridcellminpts";
    public static final String GRIDCELLOVERLAP = "poledetector.gridcelloverlap";
    public static final String GRIDCELLSIZE = "poledetector.gridcellsize";
    public static final String GROUNDMARGIN = DetectionParameters.GROUND_MARGIN;
    public static final String GROUNDMAXDIST = "poledetector.groundmaxdist";
    public static final String GROUND_FROM_TRAJECTORY = DetectionParameters.POLE_GROUND_FROM_TRAJECTORY;
    public static final String HISTOGRAMCELL = "poledetector.histogramcell";
    public static final String MASKCELLSIZE = "poledetector.maskcellsize";
    public static final String MASKMINMATCHPERCENT = "poledetector.maskminmatchpercent";
    public static final String MAXLARGESLICES = "poledetector.maxlargeslices";
    public static final String POINT_CLOUD_SELECTION = DetectionParameters.POINT_CLOUD_SELECTION;
    public static final String POLEMAXDIAM = "poledetector.polemaxdiam";
    public static final String POLEMAXEMPTYSPACEPERCENT = "poledetector.polemaxemptyspacepercent";
    public static final String POLEMAXZRANGE = "poledetector.polemaxzrange";
    public static final String POLEMINDIAM = "poledetector.polemindiam";
    public static final String POLEMINPTS = "poledetector.poleminpts";
    public static final String POLEMINZRANGE = "poledetector.poleminzrange";
    public static final String POLENEIGHBORHOOD = "poledetector.poleneighborhood";
    public static final String POLESLICEOVERLAP = "poledetector.polesliceoverlap";
    public static final String POLESLICEZRANGE = "poledetector.poleslicezrange";
    public static final String PROXIMITYDIST = "poledetector.proximitydist";
    /**
     * The key text is spelt exactly as the constant name, and a map must use this spelling for the
     * setting to be found.
     */
    public static final String REMOVEFARFROMGROND = "poledetector.removefarfromgrond";
    public static final String REMOVESIGNS = "poledetector.removesigns";
    public static final String REMOVETREES = "poledetector.removetrees";
    /**
     * The constant name here differs from the DetectionParameters name it aliases, so search by
     * either when tracing where the setting is read.
     */
    public static final String SEED_POINTS = DetectionParameters.POINTS_PATH;
    public static final String SIGNMAXHEIGHT = "poledetector.signmaxheight";
    public static final String SIGNMAXTHICKNESS = "poledetector.signmaxthickness";
    public static final String SIGNMINDIAM = "poledetector.signmindiam";
    public static final String TARGET_CRS = DetectionParameters.RESULTS_TARGET_CRS;
    public static final String TARGET_DIRPATH = DetectionParameters.RESULTS_TARGET_DIRPATH;
    public static final String TARGET_SELECTION = DetectionParameters.SELECTION_OPS_PATH;
    public static final String TEST_COORDINATE = DetectionParameters.TEST_COORDINATES;
    public static final String TEST_COORDINATE_CRS = DetectionParameters.TEST_COORDINATES_CRS;
    public static final String TRAJECTORY_AREAS_PATH = DetectionParameters.TRAJECTORY_AREAS_PATH;
    /**
     * The left and right trajectory limits come as separate min and max keys, four in all, each an
     * alias of a DetectionParameters constant.
     */
    public static final String TRAJECTORY_LEFT_MAX = DetectionParameters.HOR_LEFT_MAX;
    public static final String TRAJECTORY_LEFT_MIN = DetectionParameters.HOR_LEFT_MIN;
    public static final String TRAJECTORY_PATH = DetectionParameters.TRAJECTORY_PATH;
    public static final String TRAJECTORY_RIGHT_MAX = DetectionParameters.HOR_RIGHT_MAX;
    public static final String TRAJECTORY_RIGHT_MIN = DetectionParameters.HOR_RIGHT_MIN;
    public static final String TRAJECTORY_SECTION = DetectionParameters.SEGMENT_SIZE;
    public static final String TREEMINRATIODIAMS = "poledetector.treeminratiodiams";
    public static final String TREEMINSTALK = "poledetector.treeminstalk";
    public static final String TREESLICE = "poledetector.treeslice";
    /**
     * Unlike the other own keys, this one keeps underscores in its text, so it must be written
     * with them in any settings map.
     */
    public static final String TREE_PROX_DIST = "poledetector.tree_prox_dist";
}
