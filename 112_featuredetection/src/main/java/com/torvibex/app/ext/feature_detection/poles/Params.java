/*
 * Holds the tunable settings of a pole detector: grid, slice, diameter, ground, tree, sign and
 * fence thresholds, output file names, trajectory limits, input paths and classification filters,
 * all kept in mutable protected fields. The constructor calls reset, which writes the defaults.
 * setDetectionParameters then overwrites fields from a string-keyed map, reading each key in its
 * own try block, so an exception from one entry leaves that field as it was and does not stop the
 * others. Both property-list methods build their definitions from the current fields, so they show
 * the defaults before setDetectionParameters runs and the supplied values after it. Percent-style
 * fields are stored after Percents.convertFromPercent and turned back with
 * Percents.convertToPercent when listed.
 */
package com.torvibex.app.ext.feature_detection.poles;

import com.torvibex.app.ext.feature_detection.detection.Parameters;
import com.torvibex.app.ext.feature_detection.math_tools.Percents;
import com.torvibex.detection.DetectionPropertyDefinition;
import com.torvibex.detection.util.parameters.ParametersUtils;
import com.torvibex.orbit.core.coordinate.Coordinate;
import com.torvibex.tool.Numbers;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Storing the parameters definition and reader
 */
public class Params implements Parameters {
    // Values
    protected double _gridCellSize = 2;
    /**
     * Fields ending in _p hold values after Percents.convertFromPercent. The definition lists
     * convert them back with convertToPercent and tag them with the "%" unit, so reading and
     * listing form a round trip through the two conversions.
     */
    protected double _gridCellOverlap_p = 0;
    /**
     * Point-count thresholds are int and are parsed with Numbers.getInteger, which matches the "#"
     * unit they carry in the definition lists.
     */
    protected int _gridCellMinPts = 200;
    protected double _histogramCell = 0.1;
    protected int _poleMinPts = 200;
    protected double _poleNeighborhood = 0.5;
    protected double _poleSliceZRange = 0.2;
    protected double _poleSliceOverlap_p = 0.3;
    protected double _poleMaxEmptySpacePercent_p = 0.3;
    protected double _poleMinZRange = 1;
    protected double _poleMaxZRange = 5;
    protected double _poleMinDiam = 0.05;
    protected double _poleMaxDiam = 0.3;
    protected double _proximityDist = 0.2;
    protected double _groundMargin = 0.5;
    /**
     * Switch for the ground-distance rule. In both definition lists it names GROUNDMAXDIST as its
     * only dependent key.
     */
    protected boolean _removeFarFromGround = true;
    protected double _groundMaxDist = 2;
    protected double _circlesMinRatio = 0.3;
    protected double _maskCellSize = 0.05;
    protected double _maxLargeSlices_p = 0.3;
    protected double _maskMinMatch_p = 0.5;



    /**
     * In both lists the tree keys are attached to this switch as dependents: four of them in
     * getDetectionPropertyList, three in getDetectionPropertyListMeasureFunction, where
     * TREE_PROX_DIST is absent.
     */
    protected boolean _removeTrees = true;
    protected double _treeMinStalk = 1;
    protected double _treeSlice = 0.2;
    protected double _treeProxDist = 0.5;
    protected double _treeMinRatioDiam = 0.3;
    /**
     * Of the three filter switches, this is the only one that defaults to false, both here and in
     * reset.
     */
    protected boolean _removeSigns = false;
    protected double _signMaxThick = 0.15;
    protected double _signMinDiam = 0.3;
    /**
     * _signMaxHeight_p is the only percent field whose parse passes a fallback to
     * Numbers.getDouble; see the read in setDetectionParameters.
     */
    protected double _signMaxHeight_p = 0.5;

    protected double _fencesMinLargeSlices_p = 0.6;

    /**
     * Optional point whose CRS is kept separately as text in _testCoordinateCRS. Both are null
     * after reset.
     */
    protected Coordinate _testCoordinate;
    protected String _testCoordinateCRS;

    /**
     * Output locations. reset gives them bare default names, and only a non-empty String under the
     * matching literal detector.* key replaces them.
     */
    protected String _detected_features_ovfpath;
    protected String _selection_allfeatures_opspath;
    protected String _selection_perfeature_dirpath;
    protected String _candidates_ovfpath;

    /*------------------------------*/
    /*--------- Constants ----------*/
    /*------------------------------*/
    protected String _targetDirPath; // The directory where the selection will be written

    /**
     * Most input paths below are normalised so that an empty string becomes null, which makes
     * "given but blank" look the same as "never given" after reset.
     */
    protected String _trajectoryPath;
    protected String _targetSelectionPathMF; // Path of the file describing the measure function used
    protected String _trajectoryAreasPath;
    protected String _areasPath;
    protected String _extensionDir;
    protected String _targetCRS;
    /**
     * The min limits are boxed Double while the max limits are primitive double. reset sets both
     * min fields to 0.0, so they are not null after construction.
     */
    protected double _trajectory_left_max;
    protected Double _trajectory_left_min;
    protected double _trajectory_right_max;
    protected Double _trajectory_right_min;
    /**
     * _ground_from_trajectory is listed only by getDetectionPropertyList, never by the
     * measure-function list.
     */
    protected double _trajectorySection;
    protected double _ground_from_trajectory;
    /**
     * Output switches, both false after reset. In both lists they sit in the "output" group rather
     * than "algorithm".
     */
    protected boolean _getSelection;
    protected boolean _getPointCloud;
    /**
     * Blank seed-point paths become null, the same as the other input paths.
     */
    protected String _seedPointsPath;
    // Lists of classification classes to include/exclude
    protected Integer[] classificationInclude;
    protected Integer[] classificationExclude;
    /*------------------------------*/

    protected String _pointCloudSelection;


    /**
     * Creates the parameters with their default values
     */
    public Params(){
        // The field initializers cover only the thresholds. Without this call the four output
        // names would be null, _trajectory_left_max and _trajectorySection would be 0.0 instead of
        // 10.0 and 5.0, and the boxed _trajectory_left_min would be null instead of 0.0.
        reset();
    }

    /**
     * Defining the parameters
     *
     * @param parameters
     */
    @Override
    public void setDetectionParameters(Map<String, Object> parameters) {
        // OVF output file
        String ftName;
        // Each entry below is read, parsed and assigned inside its own try with an empty catch. A
        // missing key makes toString throw, and a wrong type makes the cast throw, so the field
        // keeps its current value: the default after reset, or whatever an earlier call set.
        try {
            // A non-String value fails the cast, and an empty string is skipped. For example, ""
            // leaves detectedFeatures.ovf from reset in place, while "out.ovf" replaces it.
            if((ftName = (String) parameters.get("detector.results_path"))!=null) {
                if(!ftName.isEmpty()) {
                    _detected_features_ovfpath = ftName;
                }
            }
        }catch (Exception ignored){}
        // Test coordinate
        try {
            // This read has no null check and no toString. A null from the map casts cleanly and
            // is stored, so a map without this key clears a coordinate set by an earlier call,
            // while a value of another type throws and keeps the old one.
            _testCoordinate = (Coordinate) parameters.get(ParamsDefinition.TEST_COORDINATE);
        }catch (Exception ignored){}
        // Test coordinate CRS
        try {
            // toString on whatever object is stored gives the CRS text. Unlike the coordinate
            // above, a null entry throws here and keeps the prior CRS.
            _testCoordinateCRS = parameters.get(ParamsDefinition.TEST_COORDINATE_CRS).toString();
        }catch (Exception ignored){}
        // Output paths for selections
        try {
            // The four output paths are read from literal detector.* keys rather than
            // ParamsDefinition constants, with the same non-empty rule.
            if((ftName = (String) parameters.get("detector.ops_all_path"))!=null) {
                if(!ftName.isEmpty()) {
                    _selection_allfeatures_opspath = ftName;
                }
            }
        }catch (Exception ignored){}
        try {
            // Per-feature selection directory. It keeps the default "selections" unless a
            // non-empty String arrives.
            if((ftName = (String) parameters.get("detector.ops_each_dir_path"))!=null) {
                if(!ftName.isEmpty()) {
                    _selection_perfeature_dirpath = ftName;
                }
            }
        }catch (Exception ignored){}
        try {
            // Candidate output path. It keeps candidateFeatures.ovf unless a non-empty String
            // arrives.
            if((ftName = (String) parameters.get("detector.candidate_path"))!=null) {
                if(!ftName.isEmpty()) {
                    _candidates_ovfpath = ftName;
                }
            }
        }catch (Exception ignored){}
        // Values
        try {
            // Scalar values go through toString, so the map may hold either a number or its text.
            // The current field value is handed to Numbers.getDouble or getInteger as the fallback
            // argument.
            _gridCellSize = Numbers.getDouble(parameters.get(ParamsDefinition.GRIDCELLSIZE).toString(), _gridCellSize);
        }catch (Exception ignored){}
        try {
            // Percent entries: the parsed number passes through Percents.convertFromPercent before
            // it is stored. Unlike the scalar reads, Numbers.getDouble receives no fallback here.
            _gridCellOverlap_p = Percents.convertFromPercent(Numbers.getDouble(parameters.get(ParamsDefinition.GRIDCELLOVERLAP).toString()));
        }catch (Exception ignored){}
        try {
            // _gridCellMinPts and _poleMinPts are int, so they are read with Numbers.getInteger
            // rather than getDouble.
            _gridCellMinPts = Numbers.getInteger(parameters.get(ParamsDefinition.GRIDCELLMINPTS).toString(), _gridCellMinPts);
        }catch (Exception ignored){}
        try {
            _histogramCell = Numbers.getDouble(parameters.get(ParamsDefinition.HISTOGRAMCELL).toString(), _histogramCell);
        }catch (Exception ignored){}
        try {
            _poleMinPts = Numbers.getInteger(parameters.get(ParamsDefinition.POLEMINPTS).toString(), _poleMinPts);
        }catch (Exception ignored){}
        try {
            _poleNeighborhood = Numbers.getDouble(parameters.get(ParamsDefinition.POLENEIGHBORHOOD).toString(), _poleNeighborhood);
        }catch (Exception ignored){}
        try {
            _poleSliceZRange = Numbers.getDouble(parameters.get(ParamsDefinition.POLESLICEZRANGE).toString(), _poleSliceZRange);
        }catch (Exception ignored){}
        try {
            _poleSliceOverlap_p = Percents.convertFromPercent(Numbers.getDouble(parameters.get(ParamsDefinition.POLESLICEOVERLAP).toString()));
        }catch (Exception ignored){}
        try {
            _poleMaxEmptySpacePercent_p = Percents.convertFromPercent(Numbers.getDouble(parameters.get(ParamsDefinition.POLEMAXEMPTYSPACEPERCENT).toString()));
        }catch (Exception ignored){}
        try {
            // Min and max pairs, such as the z ranges and the diameters, are read independently.
            // Their relative order is whatever the map supplies.
            _poleMinZRange = Numbers.getDouble(parameters.get(ParamsDefinition.POLEMINZRANGE).toString(), _poleMinZRange);
        }catch (Exception ignored){}
        try {
            _poleMaxZRange = Numbers.getDouble(parameters.get(ParamsDefinition.POLEMAXZRANGE).toString(), _poleMaxZRange);
        }catch (Exception ignored){}
        try {
            _poleMinDiam = Numbers.getDouble(parameters.get(ParamsDefinition.POLEMINDIAM).toString(), _poleMinDiam);
        }catch (Exception ignored){}
        try {
            _poleMaxDiam = Numbers.getDouble(parameters.get(ParamsDefinition.POLEMAXDIAM).toString(), _poleMaxDiam);
        }catch (Exception ignored){}
        try {
            _proximityDist = Numbers.getDouble(parameters.get(ParamsDefinition.PROXIMITYDIST).toString(), _proximityDist);
        }catch (Exception ignored){}
        try {
            _groundMargin = Numbers.getDouble(parameters.get(ParamsDefinition.GROUNDMARGIN).toString(), _groundMargin);
        }catch (Exception ignored){}
        try {
            // The constant spelled REMOVEFARFROMGROND is the key for _removeFarFromGround.
            // Booleans are read through Numbers.getBoolean with the current value as fallback.
            _removeFarFromGround = Numbers.getBoolean(parameters.get(ParamsDefinition.REMOVEFARFROMGROND).toString(), _removeFarFromGround);
        }catch (Exception ignored){}
        try {
            _groundMaxDist = Numbers.getDouble(parameters.get(ParamsDefinition.GROUNDMAXDIST).toString(), _groundMaxDist);
        }catch (Exception ignored){}
        try {
            _circlesMinRatio = Numbers.getDouble(parameters.get(ParamsDefinition.CIRCLEMINRATIO).toString(), _circlesMinRatio);
        }catch (Exception ignored){}
        try {
            _maskCellSize = Numbers.getDouble(parameters.get(ParamsDefinition.MASKCELLSIZE).toString(), _maskCellSize);
        }catch (Exception ignored){}
        try {
            _maxLargeSlices_p = Percents.convertFromPercent(Numbers.getDouble(parameters.get(ParamsDefinition.MAXLARGESLICES).toString()));
        }catch (Exception ignored){}
        try {
            _maskMinMatch_p = Percents.convertFromPercent(Numbers.getDouble(parameters.get(ParamsDefinition.MASKMINMATCHPERCENT).toString()));
        }catch (Exception ignored){}
        // Trees values
        try {
            // The tree switch and its four numeric settings are read independently of one another,
            // so numeric tree values are stored even while _removeTrees is false.
            _removeTrees = Numbers.getBoolean(parameters.get(ParamsDefinition.REMOVETREES).toString(), _removeTrees);
        }catch (Exception ignored){}
        try {
            _treeMinStalk = Numbers.getDouble(parameters.get(ParamsDefinition.TREEMINSTALK).toString(), _treeMinStalk);
        }catch (Exception ignored){}
        try {
            _treeSlice = Numbers.getDouble(parameters.get(ParamsDefinition.TREESLICE).toString(), _treeSlice);
        }catch (Exception ignored){}
        try {
            _treeProxDist = Numbers.getDouble(parameters.get(ParamsDefinition.TREE_PROX_DIST).toString(), _treeProxDist);
        }catch (Exception ignored){}
        try {
            _treeMinRatioDiam = Numbers.getDouble(parameters.get(ParamsDefinition.TREEMINRATIODIAMS).toString(), _treeMinRatioDiam);
        }catch (Exception ignored){}
        // Signs values
        try {
            // As with trees, the sign thresholds below are read whether or not _removeSigns is
            // true.
            _removeSigns = Numbers.getBoolean(parameters.get(ParamsDefinition.REMOVESIGNS).toString(), _removeSigns);
        }catch (Exception ignored){}
        try {
            _signMaxThick = Numbers.getDouble(parameters.get(ParamsDefinition.SIGNMAXTHICKNESS).toString(), _signMaxThick);
        }catch (Exception ignored){}
        try {
            _signMinDiam = Numbers.getDouble(parameters.get(ParamsDefinition.SIGNMINDIAM).toString(), _signMinDiam);
        }catch (Exception ignored){}
        try {
            // The stored fraction is turned back into a percent with convertToPercent and given to
            // Numbers.getDouble as fallback, and the result goes through convertFromPercent again.
            // An unusable text therefore writes back the value the field already held, passed
            // through both conversions.
            _signMaxHeight_p = Percents.convertFromPercent(Numbers.getDouble(parameters.get(ParamsDefinition.SIGNMAXHEIGHT).toString(), Percents.convertToPercent(_signMaxHeight_p)));
        }catch (Exception ignored){}
        // Fences values
        try {
            // Fence threshold, stored after convertFromPercent and read without a fallback, like
            // the other _p fields apart from the sign height.
            _fencesMinLargeSlices_p = Percents.convertFromPercent(Numbers.getDouble(parameters.get(ParamsDefinition.FENCESMINLARGEPERCENT).toString()));
        }catch (Exception ignored){}
        /*--------------------------------------------*/
        /*---------------- Constants -----------------*/
        /*--------------------------------------------*/
        // Target directory where to write the selection
        try {
            // Blank target directory becomes null. A null entry throws from toString before the
            // emptiness check, so the current value is kept.
            _targetDirPath = parameters.get(ParamsDefinition.TARGET_DIRPATH).toString();
            if (_targetDirPath.isEmpty()) {
                _targetDirPath = null;
            }
        } catch(Exception ignored){}
        // Path of the file modeling the trajectory
        try {
            // Example of the blank rule: "" stores null, "a.txt" is stored as given, and an absent
            // key throws from toString and leaves the previous value.
            _trajectoryPath = parameters.get(ParamsDefinition.TRAJECTORY_PATH).toString();
            if( _trajectoryPath.isEmpty()){
                _trajectoryPath = null;
            }
        } catch(Exception ignored){}
        // Path of the selection file describing the filters used to select the detected poles
        try {
            // _targetSelectionPathMF is read here but appears in neither definition list.
            _targetSelectionPathMF = parameters.get(ParamsDefinition.TARGET_SELECTION).toString();
            if (_targetSelectionPathMF.isEmpty()) {
                _targetSelectionPathMF = null;
            }
        } catch(Exception ignored){}
        // Path of the file modeling the trajectory areas (for the ground extraction)
        try {
            _trajectoryAreasPath = parameters.get(ParamsDefinition.TRAJECTORY_AREAS_PATH).toString();
            if( _trajectoryAreasPath.isEmpty()){
                _trajectoryAreasPath = null;
            }
        } catch(Exception ignored){}
        // Path of the file modeling the test area
        try {
            _areasPath = parameters.get(ParamsDefinition.AREAS_PATH).toString();
            if( _areasPath.isEmpty()){
                _areasPath = null;
            }
        } catch(Exception ignored){}
        // The extension Directory (for resources)
        try {
            // _extensionDir and _targetCRS skip the blank-to-null step, so an empty string is
            // stored as it is.
            _extensionDir = parameters.get(ParamsDefinition.EXTENSION_DIR).toString();
        } catch(Exception ignored){}
        // Target CRS
        try {
            _targetCRS = parameters.get(ParamsDefinition.TARGET_CRS).toString();
        } catch(Exception ignored){}
        // Area limits on the left
        try {
            // Trajectory limits are parsed with no fallback and are not compared with each other.
            // The min fields are boxed Double, so the parsed value is autoboxed on assignment.
            _trajectory_left_max = Numbers.getDouble(parameters.get(ParamsDefinition.TRAJECTORY_LEFT_MAX).toString());
        } catch(Exception ignored){}
        try {
            _trajectory_left_min = Numbers.getDouble(parameters.get(ParamsDefinition.TRAJECTORY_LEFT_MIN).toString());
        } catch(Exception ignored){}
        // Area limits on the right
        try {
            _trajectory_right_max = Numbers.getDouble(parameters.get(ParamsDefinition.TRAJECTORY_RIGHT_MAX).toString());
        } catch(Exception ignored){}
        try {
            _trajectory_right_min = Numbers.getDouble(parameters.get(ParamsDefinition.TRAJECTORY_RIGHT_MIN).toString());
        } catch(Exception ignored){}
        // Length of a trajectory section (each n meters)
        try {
            // Parsed without fallback, like the trajectory limits. The default of 5.0 comes from
            // reset.
            _trajectorySection = Numbers.getDouble(parameters.get(ParamsDefinition.TRAJECTORY_SECTION).toString());
        } catch(Exception ignored){}
        // Gap between the trajectory and the ground points
        try {
            _ground_from_trajectory = Numbers.getDouble(parameters.get(ParamsDefinition.GROUND_FROM_TRAJECTORY).toString());
        } catch(Exception ignored){}
        // Getting a selection file describing the detected poles
        try {
            // Output switches use Numbers.getBoolean with the current value as fallback. A null
            // entry throws before the call and leaves them false after reset.
            _getSelection = Numbers.getBoolean(parameters.get(ParamsDefinition.GET_SELECTION).toString(),_getSelection);
        } catch(Exception ignored){}
        // Getting a pointcloud writing the detected poles (as coloured pointcloud)
        try {
            _getPointCloud = Numbers.getBoolean(parameters.get(ParamsDefinition.GET_POINTCLOUD).toString(),_getPointCloud);
        } catch(Exception ignored){}
        // The seed points (ie coordinates of probable poles coming from an other detection study)
        try {
            _seedPointsPath = parameters.get(ParamsDefinition.SEED_POINTS).toString();
            if( _seedPointsPath.isEmpty()){
                _seedPointsPath = null;
            }
        } catch(Exception ignored){}
        // The pointcloud classification values to detect
        try {
            // The include and exclude arrays use the same literal keys as the definition lists. A
            // failed read keeps the earlier array, which is null after reset.
            classificationInclude = ParametersUtils.getClassificationClasses( parameters.get("detector.classification_classes_include").toString());
        } catch(Exception ignored){}
        try {
            classificationExclude = ParametersUtils.getClassificationClasses( parameters.get("detector.classification_classes_exclude").toString());
        } catch(Exception ignored){}
        try {
            // _pointCloudSelection follows the blank-to-null rule but has no entry in either
            // definition list.
            _pointCloudSelection = parameters.get(ParamsDefinition.POINT_CLOUD_SELECTION).toString();
            if( _pointCloudSelection.isEmpty()){
                _pointCloudSelection = null;
            }
        } catch(Exception ignored){}
    }

    /**
     * Reset the default values
     */
    @Override
    public void reset(){
        // Restores the thresholds to the same values as the field initializers and also sets the
        // defaults those initializers lack. _gridCellOverlap_p is written as the float literal 0f,
        // which widens to 0.0.
        _gridCellSize = 2;
        _gridCellOverlap_p = 0f;
        _gridCellMinPts = 200;
        _histogramCell = 0.1;
        _poleMinPts = 200;
        _poleNeighborhood = 0.5;
        _poleSliceZRange = 0.2;
        _poleSliceOverlap_p = 0.3;
        _poleMaxEmptySpacePercent_p = 0.3;
        _poleMinZRange = 1.0;
        _poleMaxZRange = 5;
        _poleMinDiam = 0.05;
        _poleMaxDiam = 0.3;
        _proximityDist = 0.2;
        _groundMargin = 0.5;
        _removeFarFromGround = true;
        _groundMaxDist = 2.0;
        _circlesMinRatio = 0.3;
        _maskCellSize = 0.05;
        _maxLargeSlices_p = 0.3;
        _maskMinMatch_p = 0.5;
        // Trees values
        _removeTrees = true;
        // Tree defaults: _treeMinStalk 1, slice 0.2, proximity 0.5, diameter ratio 0.3.
        _treeMinStalk = 1;
        _treeSlice = 0.2;
        _treeProxDist = 0.5;
        _treeMinRatioDiam = 0.3;
        // Signs values
        _removeSigns = false;
        _signMaxThick = 0.15;
        _signMinDiam = 0.3;
        _signMaxHeight_p = 0.5;
        // Fences values
        _fencesMinLargeSlices_p = 0.6;

        // Test coordinate and path
        _testCoordinate = null;
        _testCoordinateCRS = null;
        // These four names are the values setDetectionParameters keeps when the detector.* keys
        // are absent or blank.
        _detected_features_ovfpath = "detectedFeatures.ovf";
        _selection_allfeatures_opspath = "detectedFeatures.ops";
        _selection_perfeature_dirpath = "selections";
        _candidates_ovfpath = "candidateFeatures.ovf";
        /*--------------------------------------------*/
        /*---------------- Constants -----------------*/
        /*--------------------------------------------*/
        _targetDirPath = null; // The directory where the selection will be written
        _trajectoryPath = null;
        _trajectoryAreasPath = null;
        _areasPath = null;
        _extensionDir = null;
        _targetCRS = null;
        // Trajectory default values
        _trajectory_left_max = 10.0;
        // Both min fields are boxed but set to 0.0 here, not null. Each max is 10.0.
        _trajectory_left_min = 0.0;
        _trajectory_right_max = 10.0;
        _trajectory_right_min = 0.0;
        _trajectorySection = 5.0;
        _ground_from_trajectory = 0.0;
        // No selection by default
        _getSelection = false;
        // No pointcloud by default
        _getPointCloud = false;
        // No seed points by default
        _targetSelectionPathMF = null;
        // The remaining inputs go back to null, so optional paths and classification filters count
        // as unset until setDetectionParameters supplies them.
        _seedPointsPath = null;
        // Clearing both arrays here means a second configuration pass does not inherit class
        // filters from the first, provided reset runs between the passes.
        classificationInclude=null;
        classificationExclude=null;
        _pointCloudSelection = null;
        /*--------------------------------------------*/
    }

    /**
     * Returning the list of the detection properties fed from the detection methods (not from the trajectory or from
     * the global points cloud.
     * The following parameters are defined :
     * - grid cell size (double)
     * - grid cell overlap % (double)
     * - minimum points number in a grid cell (integer)
     * - pole minimum points number
     * - pole neighborhood (double)
     * - slice ZRange (double)
     * - minimum pole ZRange (double)
     * - maximum pole ZRange (double)
     * - minimum pole diameter (double)
     * - maximum pole diameter (double)
     * @return
     */
    @Override
    public DetectionPropertyDefinition[] getDetectionPropertyListMeasureFunction() {
        // List of parameters
        List<DetectionPropertyDefinition> properties = new ArrayList<DetectionPropertyDefinition>();
        // Each definition takes the field's current value, so the list echoes the defaults after
        // reset or the values from the last setDetectionParameters call. Percent fields are
        // converted back with convertToPercent and tagged "%".
        properties.add(new DetectionPropertyDefinition("automated","algorithm", null,
                ParamsDefinition.GRIDCELLSIZE, "7", _gridCellSize,"m",true,false,null,null));
        properties.add(new DetectionPropertyDefinition("automated","algorithm", null,
                ParamsDefinition.GRIDCELLOVERLAP, "7", Percents.convertToPercent(_gridCellOverlap_p),"%",true,false,null,null));
        properties.add(new DetectionPropertyDefinition("automated","algorithm", null,
                ParamsDefinition.GRIDCELLMINPTS, "4", _gridCellMinPts,"#",true,false,null,null));
        properties.add(new DetectionPropertyDefinition("automated","algorithm", null,
                ParamsDefinition.HISTOGRAMCELL, "7", _histogramCell,"m",true,false,null,null));
        properties.add(new DetectionPropertyDefinition("automated","algorithm", null,
                ParamsDefinition.POLEMINPTS, "4", _poleMinPts,"#",true,false,null,null));
        properties.add(new DetectionPropertyDefinition("automated","algorithm", null,
                ParamsDefinition.POLENEIGHBORHOOD, "7", _poleNeighborhood,"m",true,false,null,null));
        properties.add(new DetectionPropertyDefinition("automated","algorithm", null,
                ParamsDefinition.POLESLICEZRANGE, "7", _poleSliceZRange,"m",true,false,null,null));
        properties.add(new DetectionPropertyDefinition("automated","algorithm", null,
                ParamsDefinition.POLESLICEOVERLAP, "7", Percents.convertToPercent(_poleSliceOverlap_p),"%",true,false,null,null));
        properties.add(new DetectionPropertyDefinition("automated","algorithm", null,
                ParamsDefinition.POLEMAXEMPTYSPACEPERCENT, "7", Percents.convertToPercent(_poleMaxEmptySpacePercent_p),"%",true,false,null,null));
        properties.add(new DetectionPropertyDefinition("automated","algorithm", null,
                ParamsDefinition.POLEMINZRANGE, "7", _poleMinZRange,"m",true,false,null,null));
        properties.add(new DetectionPropertyDefinition("automated","algorithm", null,
                ParamsDefinition.POLEMAXZRANGE, "7", _poleMaxZRange,"m",true,false,null,null));
        properties.add(new DetectionPropertyDefinition("automated","algorithm", null,
                ParamsDefinition.POLEMINDIAM, "7", _poleMinDiam,"m",true,false,null,null));
        properties.add(new DetectionPropertyDefinition("automated","algorithm", null,
                ParamsDefinition.POLEMAXDIAM, "7", _poleMaxDiam,"m",true,false,null,null));
        properties.add(new DetectionPropertyDefinition("automated","algorithm", null,
                ParamsDefinition.PROXIMITYDIST, "7", _proximityDist,"m",true,false,null,null));
        properties.add(new DetectionPropertyDefinition("automated","algorithm", null,
                ParamsDefinition.GROUNDMARGIN, "7", _groundMargin,"m",true,false,null,null));
        // Boolean switches take an array of dependent keys as their last argument. Every key named
        // in those arrays has its own entry with true as the ninth argument, as GROUNDMAXDIST does
        // just below.
        properties.add(new DetectionPropertyDefinition("automated","algorithm", null,
                ParamsDefinition.REMOVEFARFROMGROND, "1", _removeFarFromGround,null,true,false,null, new String[]{ParamsDefinition.GROUNDMAXDIST}));
        properties.add(new DetectionPropertyDefinition("automated","algorithm", null,
                ParamsDefinition.GROUNDMAXDIST, "7", _groundMaxDist,"m",true,true,null,null));
        properties.add(new DetectionPropertyDefinition("automated","algorithm", null,
                ParamsDefinition.CIRCLEMINRATIO, "7", _circlesMinRatio,"m",true,false,null,null));
        properties.add(new DetectionPropertyDefinition("automated","algorithm", null,
                ParamsDefinition.MASKCELLSIZE, "7", _maskCellSize,"m",true,false,null,null));
        properties.add(new DetectionPropertyDefinition("automated","algorithm", null,
                ParamsDefinition.MAXLARGESLICES, "7", Percents.convertToPercent(_maxLargeSlices_p),"%",true,false,null,null));
        properties.add(new DetectionPropertyDefinition("automated","algorithm", null,
                ParamsDefinition.MASKMINMATCHPERCENT, "7", Percents.convertToPercent(_maskMinMatch_p),"%",true,false,null,null));
        // Trees
        properties.add(new DetectionPropertyDefinition("automated","algorithm", null,
                ParamsDefinition.REMOVETREES, "1", _removeTrees,null,true,false,null, new String[]{ParamsDefinition.TREEMINSTALK,ParamsDefinition.TREESLICE,ParamsDefinition.TREEMINRATIODIAMS}));
        // TREE_PROX_DIST has its own entry below with true as the ninth argument, but the
        // REMOVETREES array in this method names only the other three tree keys.
        properties.add(new DetectionPropertyDefinition("automated","algorithm", null,
                ParamsDefinition.TREEMINSTALK, "7", _treeMinStalk,"m",true,true,null,null));
        properties.add(new DetectionPropertyDefinition("automated","algorithm", null,
                ParamsDefinition.TREESLICE, "7", _treeSlice,"m",true,true,null,null));
        properties.add(new DetectionPropertyDefinition("automated","algorithm", null,
                ParamsDefinition.TREE_PROX_DIST, "7", _treeProxDist,"m",true,true,null,null));
        properties.add(new DetectionPropertyDefinition("automated","algorithm", null,
                ParamsDefinition.TREEMINRATIODIAMS, "7", _treeMinRatioDiam,"m",true,true,null,null));
        // Signs
        properties.add(new DetectionPropertyDefinition("automated","algorithm", null,
                ParamsDefinition.REMOVESIGNS, "1", _removeSigns,null,true,false,null, new String[]{ParamsDefinition.SIGNMAXTHICKNESS,ParamsDefinition.SIGNMINDIAM,ParamsDefinition.SIGNMAXHEIGHT}));
        properties.add(new DetectionPropertyDefinition("automated","algorithm", null,
                ParamsDefinition.SIGNMAXTHICKNESS, "7", _signMaxThick,"m",true,true,null,null));
        properties.add(new DetectionPropertyDefinition("automated","algorithm", null,
                ParamsDefinition.SIGNMINDIAM, "7", _signMinDiam,"m",true,true,null,null));
        properties.add(new DetectionPropertyDefinition("automated","algorithm", null,
                ParamsDefinition.SIGNMAXHEIGHT, "7", Percents.convertToPercent(_signMaxHeight_p),"%",true,true,null,null));

        // The fence threshold stands alone: false as the ninth argument and no parent switch names
        // it.
        properties.add(new DetectionPropertyDefinition("automated","algorithm", null,
                ParamsDefinition.FENCESMINLARGEPERCENT, "7", Percents.convertToPercent(_fencesMinLargeSlices_p),"%",true,false,null,null));
        // Output parameters
        properties.add(new DetectionPropertyDefinition("automated", "output", null,
                ParamsDefinition.GET_SELECTION, "1", _getSelection, null, true, false, null, null));
        // Both output entries carry the current booleans and no unit.
        properties.add(new DetectionPropertyDefinition("automated", "output", null,
                ParamsDefinition.GET_POINTCLOUD, "1", _getPointCloud, null, true, false, null, null));

        // Pointcloud classification classes parameters
        properties.add(new DetectionPropertyDefinition("automated","algorithm","detector.classification_classes_title","9", null, null,true));
        // The include and exclude entries pass an empty string where the other entries pass a
        // field value, and true as the ninth argument without any switch naming them. The title
        // entry above uses a shorter constructor with no value.
        properties.add(new DetectionPropertyDefinition("automated","algorithm", null,
                "detector.classification_classes_include","104","",null,true,true,null,null));
        properties.add(new DetectionPropertyDefinition("automated","algorithm", null,
                "detector.classification_classes_exclude","104","",null,true,true,null,null));

        // toArray into a presized new array keeps insertion order, so the add sequence above fixes
        // the order in which the definitions are listed.
        return properties.toArray(new DetectionPropertyDefinition[properties.size()]);
    }

    /**
     * Returning the list of the detection properties fed from the detection methods  (and from the trajectory)
     * The following parameters are defined :
     * - grid cell size (double)
     * - grid cell overlap % (double)
     * - minimum points number in a grid cell (integer)
     * - pole minimum points number
     * - pole neighborhood (double)
     * - slice ZRange (double)
     * - minimum pole ZRange (double)
     * - maximum pole ZRange (double)
     * - minimum pole diameter (double)
     * - maximum pole diameter (double)
     * @return
     */
    @Override
    public DetectionPropertyDefinition[] getDetectionPropertyList() {
        // Builds the same keys, values and order as getDetectionPropertyListMeasureFunction, plus
        // a leading GROUND_FROM_TRAJECTORY entry. Its REMOVETREES entry also names four dependents
        // instead of three.
        List<DetectionPropertyDefinition> properties = new ArrayList<DetectionPropertyDefinition>();
        // Only this entry passes a String array in the third position, holding the literal
        // poledetector.ground_from_trajectory, and it has a null unit.
        properties.add(new DetectionPropertyDefinition("automated","algorithm", new String[]{"poledetector.ground_from_trajectory"},
                ParamsDefinition.GROUND_FROM_TRAJECTORY, "7", _ground_from_trajectory,null,true,false,null,null));

        properties.add(new DetectionPropertyDefinition("automated","algorithm", null,
                ParamsDefinition.GRIDCELLSIZE, "7", _gridCellSize,"m",true,false,null,null));
        properties.add(new DetectionPropertyDefinition("automated","algorithm", null,
                ParamsDefinition.GRIDCELLOVERLAP, "7", Percents.convertToPercent(_gridCellOverlap_p),"%",true,false,null,null));
        properties.add(new DetectionPropertyDefinition("automated","algorithm", null,
                ParamsDefinition.GRIDCELLMINPTS, "4", _gridCellMinPts,"#",true,false,null,null));
        properties.add(new DetectionPropertyDefinition("automated","algorithm", null,
                ParamsDefinition.HISTOGRAMCELL, "7", _histogramCell,"m",true,false,null,null));
        properties.add(new DetectionPropertyDefinition("automated","algorithm", null,
                ParamsDefinition.POLEMINPTS, "4", _poleMinPts,"#",true,false,null,null));
        properties.add(new DetectionPropertyDefinition("automated","algorithm", null,
                ParamsDefinition.POLENEIGHBORHOOD, "7", _poleNeighborhood,"m",true,false,null,null));
        properties.add(new DetectionPropertyDefinition("automated","algorithm", null,
                ParamsDefinition.POLESLICEZRANGE, "7", _poleSliceZRange,"m",true,false,null,null));
        properties.add(new DetectionPropertyDefinition("automated","algorithm", null,
                ParamsDefinition.POLESLICEOVERLAP, "7", Percents.convertToPercent(_poleSliceOverlap_p),"%",true,false,null,null));
        properties.add(new DetectionPropertyDefinition("automated","algorithm", null,
                ParamsDefinition.POLEMAXEMPTYSPACEPERCENT, "7", Percents.convertToPercent(_poleMaxEmptySpacePercent_p),"%",true,false,null,null));
        properties.add(new DetectionPropertyDefinition("automated","algorithm", null,
                ParamsDefinition.POLEMINZRANGE, "7", _poleMinZRange,"m",true,false,null,null));
        properties.add(new DetectionPropertyDefinition("automated","algorithm", null,
                ParamsDefinition.POLEMAXZRANGE, "7", _poleMaxZRange,"m",true,false,null,null));
        properties.add(new DetectionPropertyDefinition("automated","algorithm", null,
                ParamsDefinition.POLEMINDIAM, "7", _poleMinDiam,"m",true,false,null,null));
        properties.add(new DetectionPropertyDefinition("automated","algorithm", null,
                ParamsDefinition.POLEMAXDIAM, "7", _poleMaxDiam,"m",true,false,null,null));
        properties.add(new DetectionPropertyDefinition("automated","algorithm", null,
                ParamsDefinition.PROXIMITYDIST, "7", _proximityDist,"m",true,false,null,null));
        properties.add(new DetectionPropertyDefinition("automated","algorithm", null,
                ParamsDefinition.GROUNDMARGIN, "7", _groundMargin,"m",true,false,null,null));
        properties.add(new DetectionPropertyDefinition("automated","algorithm", null,
                ParamsDefinition.REMOVEFARFROMGROND, "1", _removeFarFromGround,null,true,false,null, new String[]{ParamsDefinition.GROUNDMAXDIST}));
        properties.add(new DetectionPropertyDefinition("automated","algorithm", null,
                ParamsDefinition.GROUNDMAXDIST, "7", _groundMaxDist,"m",true,true,null,null));
        properties.add(new DetectionPropertyDefinition("automated","algorithm", null,
                ParamsDefinition.CIRCLEMINRATIO, "7", _circlesMinRatio,"m",true,false,null,null));
        properties.add(new DetectionPropertyDefinition("automated","algorithm", null,
                ParamsDefinition.MASKCELLSIZE, "7", _maskCellSize,"m",true,false,null,null));
        properties.add(new DetectionPropertyDefinition("automated","algorithm", null,
                ParamsDefinition.MAXLARGESLICES, "7", Percents.convertToPercent(_maxLargeSlices_p),"%",true,false,null,null));
        properties.add(new DetectionPropertyDefinition("automated","algorithm", null,
                ParamsDefinition.MASKMINMATCHPERCENT, "7", Percents.convertToPercent(_maskMinMatch_p),"%",true,false,null,null));
        // Trees
        properties.add(new DetectionPropertyDefinition("automated","algorithm", null,
                ParamsDefinition.REMOVETREES, "1", _removeTrees,null,true,false,null,
                new String[]{ParamsDefinition.TREEMINSTALK,ParamsDefinition.TREESLICE,ParamsDefinition.TREEMINRATIODIAMS,ParamsDefinition.TREE_PROX_DIST}));
        // Here the REMOVETREES array above includes TREE_PROX_DIST, so it names all four tree
        // entries that carry true as the ninth argument.
        properties.add(new DetectionPropertyDefinition("automated","algorithm", null,
                ParamsDefinition.TREEMINSTALK, "7", _treeMinStalk,"m",true,true,null,null));
        properties.add(new DetectionPropertyDefinition("automated","algorithm", null,
                ParamsDefinition.TREESLICE, "7", _treeSlice,"m",true,true,null,null));
        properties.add(new DetectionPropertyDefinition("automated","algorithm", null,
                ParamsDefinition.TREE_PROX_DIST, "7", _treeProxDist,"m",true,true,null,null));
        properties.add(new DetectionPropertyDefinition("automated","algorithm", null,
                ParamsDefinition.TREEMINRATIODIAMS, "7", _treeMinRatioDiam,"m",true,true,null,null));
        // Signs
        properties.add(new DetectionPropertyDefinition("automated","algorithm", null,
                ParamsDefinition.REMOVESIGNS, "1", _removeSigns,null,true,false,null, new String[]{ParamsDefinition.SIGNMAXTHICKNESS,ParamsDefinition.SIGNMINDIAM,ParamsDefinition.SIGNMAXHEIGHT}));
        properties.add(new DetectionPropertyDefinition("automated","algorithm", null,
                ParamsDefinition.SIGNMAXTHICKNESS, "7", _signMaxThick,"m",true,true,null,null));
        properties.add(new DetectionPropertyDefinition("automated","algorithm", null,
                ParamsDefinition.SIGNMINDIAM, "7", _signMinDiam,"m",true,true,null,null));
        properties.add(new DetectionPropertyDefinition("automated","algorithm", null,
                ParamsDefinition.SIGNMAXHEIGHT, "7", Percents.convertToPercent(_signMaxHeight_p),"%",true,true,null,null));

        properties.add(new DetectionPropertyDefinition("automated","algorithm", null,
                ParamsDefinition.FENCESMINLARGEPERCENT, "7", Percents.convertToPercent(_fencesMinLargeSlices_p),"%",true,false,null,null));
        // Output parameters
        properties.add(new DetectionPropertyDefinition("automated", "output", null,
                ParamsDefinition.GET_SELECTION, "1", _getSelection, null, true, false, null, null));
        properties.add(new DetectionPropertyDefinition("automated", "output", null,
                ParamsDefinition.GET_POINTCLOUD, "1", _getPointCloud, null, true, false, null, null));

        // Pointcloud classification classes parameters
        properties.add(new DetectionPropertyDefinition("automated","algorithm","detector.classification_classes_title","9", null, null,true));
        properties.add(new DetectionPropertyDefinition("automated","algorithm", null,
                "detector.classification_classes_include","104","",null,true,true,null,null));
        properties.add(new DetectionPropertyDefinition("automated","algorithm", null,
                "detector.classification_classes_exclude","104","",null,true,true,null,null));

        // Each call builds new definitions and a new array from the fields, so a caller changing
        // the returned array does not touch this object's state.
        return properties.toArray(new DetectionPropertyDefinition[properties.size()]);
    }

}
