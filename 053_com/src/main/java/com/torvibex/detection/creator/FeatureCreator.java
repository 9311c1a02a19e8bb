package com.torvibex.detection.creator;

import com.torvibex.detection.DetectionPropertyDefinition;
import com.torvibex.tool.progress.ProgressMonitor;

import java.util.Map;

/**
 * The Feature Creator interface. A feature creator provides
 * the necessary functionality to create orthophoto, elevation model
 * or segmentation file.
 * <p>
 * Implementations are registered by class name in the creator manager
 * class and looked up by their type.
 */
public interface FeatureCreator {

    /////
    // "name"  is the user friendly name of this creator
    /////

    /**
     * Return the user friendly name of the creator.
     *
     * @return The name as string.
     */
    public String getName();

    /////
    // "type" is the type of the creator, matched against the
    // static types in CreatorManager class
    /////

    /**
     * Return the creator type.
     * 
     * @return The type of this creator as string.
     */
    public String getType();


    /////
    // Property definitions access
    /////

    /**
     * Return a list property definitions that must be provided by the source
     * geometries.
     *
     * @param languageCode A two letters string representing the language 
     *  of the user for the description in the language.
     * @return An array of DetectionPropertyDefinition objects.
     */
    public DetectionPropertyDefinition [] getDetectionPropertySourceList(String languageCode);

    /**
     * Return a list property definitions that are provided for target 
     * geometries.
     *
     * @param languageCode A two letters string representing the language 
     *  of the user for the description in the language.
     * @return An array of DetectionPropertyDefinition objects.
     */
    public DetectionPropertyDefinition [] getDetectionPropertyTargetList(String languageCode);


    /////
    // Property values definitions
    /////

    /**
     * Call the creator. The result of the creation operation
     * must be put in the targetProperties of the creator.
     * 
     * @param sourceProperties The map of source properties set by the user.
     * @param targetProperties The map of properties representing the result file(s).
     * @param monitor The progress monitor for this creator, can be null.
     * @return The creator response.
     * @throws Exception In case of error.
     */
    public String doAction(Map<String, Object> sourceProperties,
                           Map<String, Object> targetProperties,
                           ProgressMonitor monitor)
            throws Exception;
}
