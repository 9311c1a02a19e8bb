package com.torvibex.detection;

import com.torvibex.detection.util.attachment.AttachmentObject;
import com.torvibex.orbit.core.model.definition.AttributeDefinition;
import com.torvibex.orbit.core.object.SpatialInformationObject;
import com.torvibex.orbit.core.object.spatial.SpatialArea;
import com.torvibex.orbit.core.object.spatial.SpatialBox;
import com.torvibex.orbit.core.object.spatial.SpatialLine;
import com.torvibex.orbit.core.object.spatial.SpatialPoint;
import com.torvibex.orbit.core.render.ViewDefinition;
import com.torvibex.orbit.system.client.I_DataSet;
import com.torvibex.tool.progress.ProgressMonitor;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;

public interface FeatureDetector {

    /**
     * Get the name of the detector.
     *
     * @return Name
     */
    public String getName();

    /**
     * Get the name of the feature.
     *
     * @return Feature name
     */
    public String getFeatureName();

    /**
     * Get the names of the features.
     *
     * @return Features name
     */
    public String getFeaturesName();

    /**
     * Get the feature type of the features.
     *
     * @return Feature type
     */
    public String getFeatureType();

    /**
     * Get the list of detection properties that can be displayed in the preference panel.
     *
     * @return List of detection properties
     */
    public DetectionPropertyDefinition[] getDetectionPropertyListPreferencePanel();

    /**
     * Get the list of detection properties.
     *
     * @return List of detection properties
     */
    public DetectionPropertyDefinition[] getDetectionPropertyList();

    /**
     * Get the list of attribute definitions.
     *
     * @param spatialType Spatial type
     * @return List of attribute definitions
     */
    public AttributeDefinition[] getAttributeDefinitionList(int spatialType);

    /**
     * Check if object detection can be done on a specific feature type.
     *
     * @param featureType  Feature type
     * @param detectMethod Detection method
     * @return If this detector can detect features of this type
     */
    public boolean canDetectFeatures(String featureType, String detectMethod);

    /**
     * Detect all the features based on the preferences and the objects.
     *
     * @param featureType  Feature Type
     * @param detectMethod Detection method
     * @param dataSets     Data sets
     * @param spatial      Selection
     * @param featureName  Feature name
     * @param preferences  Preferences about the detection
     * @param variables    Run variables
     * @param progress     Progress monitor
     * @return Detected features
     * @throws Exception
     */
    public ArrayList<DetectedFeature> detectFeatures(String featureType, String detectMethod,
                                                     ArrayList<I_DataSet> dataSets, Object spatial, String featureName,
                                                     Map<String, Object> preferences, Map<String, Object> variables,
                                                     ProgressMonitor progress) throws Exception;

    /**
     * Detect all the features based on the preferences and the objects.
     *
     * @param featureType Feature type
     * @param dataSet     Data set
     * @param objects     List of objects
     * @param featureName Feature name
     * @param preferences Preferences
     * @param variables   Variable
     * @param progress    Progress monitor
     * @return Detected features
     * @throws Exception
     */
    public ArrayList<DetectedFeature> detectFeatures(String featureType, I_DataSet dataSet,
                                                     Object objects, String featureName, Map<String, Object> preferences,
                                                     Map<String, Object> variables, ProgressMonitor progress)
            throws Exception;

    /**
     * Get an intermediate result showing the features.
     *
     * @param features Features
     * @param objects  Objects
     * @param points   Points
     * @param lines    Lines
     * @param areas    Areas
     * @return Intermediate result or NULL
     */
    public String getIntermediateResults(ArrayList<DetectedFeature> features, ArrayList<SpatialInformationObject> objects,
                                         ArrayList<SpatialPoint> points, ArrayList<SpatialLine> lines,
                                         ArrayList<SpatialArea> areas);

    /**
     * Display a progress bar to indicate the progress of the processing.
     *
     * @return If the progress bar should be displayed
     */
    public boolean displayProgressbar();

    /**
     * Create attachment objects based on the imported features.
     *
     * @param file File containing the detected features
     * @return List of imported attachment objects
     */
    public ArrayList<AttachmentObject> getAttachments(File file);

    /**
     * Detect all the objects based on the preferences and the objects.
     *
     * @param detectionType Detection Type
     * @param detectMethod Detection method
     * @param dataSets     Data sets
     * @param preferences  Preferences about the detection
     * @param variables    Run variables
     * @param progress     Progress monitor
     * @return Detected objects
     * @throws Exception
     */
    public boolean detectObjects(String detectionType, String detectMethod,
                                                     ArrayList<I_DataSet> dataSets,
                                                     Map<String, Object> preferences, Map<String, Object> variables,
                                                     ProgressMonitor progress) throws Exception;

    /**
     * Create a selection file for a data set within a box.
     *
     * @param dataSet        Data set
     * @param file           Output file
     * @param spatialBox     Selection box
     * @param viewDefinition View definition
     * @param variables      Additional variables
     * @param progress       Progress monitor
     * @return If the file was created
     * @throws Exception
     */
    public boolean createSelectionFile(I_DataSet dataSet, File file, SpatialBox spatialBox,
                                       ViewDefinition viewDefinition, Map<String, Object> variables,
                                       ProgressMonitor progress) throws Exception;

    /**
     * Extract the ground (on-ground objects) from point cloud data.
     *
     * @param pointCloudLas  Point cloud LAS file
     * @param currentObjects Current detected objects / the objects to clear (incl. above ground)
     * @param viewDefinition View definition
     * @param variables      Additional variables
     * @param progress       Progress monitor
     * @throws Exception
     */
    public boolean clearGround(File pointCloudLas, File currentObjects, ViewDefinition viewDefinition, Map<String, Object> variables, ProgressMonitor progress) throws  Exception;
}
