package com.torvibex.detection;

import com.torvibex.orbit.core.model.definition.ModelDefinition;
import com.torvibex.orbit.core.object.SpatialInformationObject;

import java.util.Map;
import java.util.TreeMap;

/**
 * One feature found by a detector: the information object with its model definition and CRS,
 * the detector's properties of the feature and the detection quality.
 */
public final class DetectedFeature {

    /** Model definition of the object */
    private final ModelDefinition model;
    /** CRS of the object coordinates */
    private final String objectCRS;
    /** The detected object */
    private final SpatialInformationObject object;
    /** Detector properties of the feature (may be null) */
    private final TreeMap<String, Object> properties;
    /** Detection quality (percentage) */
    private final double quality;

    /**
     * Create a detected feature.
     *
     * @param model      model definition of the object
     * @param objectCRS  CRS of the object
     * @param object     detected object
     * @param properties detector properties of the feature, or null
     * @param quality    detection quality (0..100)
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public DetectedFeature(ModelDefinition model, String objectCRS, SpatialInformationObject object,
                           Map<?, ?> properties, double quality) {
        this.model = model;
        this.objectCRS = objectCRS;
        this.object = object;
        // A sorted map is kept by reference; any other map is copied into one.
        if (properties == null || properties instanceof TreeMap)
            this.properties = (TreeMap) properties;
        else
            this.properties = new TreeMap(properties);
        this.quality = quality;
    }

    /**
     * Get the model definition of the object.
     *
     * @return model definition
     */
    public ModelDefinition getModel() {
        return model;
    }

    /**
     * Get the CRS of the object.
     *
     * @return CRS
     */
    public String getObjectCRS() {
        return objectCRS;
    }

    /**
     * Get the detected object.
     *
     * @return information object
     */
    public SpatialInformationObject getObject() {
        return object;
    }

    /**
     * Get the detector properties of the feature.
     *
     * @return properties, or null
     */
    public TreeMap<String, Object> getProperties() {
        return properties;
    }

    /**
     * Get the detection quality.
     *
     * @return quality (0..100)
     */
    public double getQuality() {
        return quality;
    }
}
