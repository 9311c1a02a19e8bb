package com.torvibex.detection;

import com.torvibex.orbit.core.model.definition.ModelDefinition;
import com.torvibex.orbit.core.object.SpatialInformationObject;

import java.io.File;
import java.util.ArrayList;

/**
 * A group of detected features, stored together by {@link DetectionManager} with one group id.
 */
public final class DetectedGroup {

    /** Group id */
    private final int groupId;
    /** Date and time the group was created */
    private final String createdDate;
    /** Model definition of the objects */
    private final ModelDefinition modelDefinition;
    /** Objects of the group */
    private final ArrayList<SpatialInformationObject> objects = new ArrayList<SpatialInformationObject>();
    /** Directory with the imagery of the group, or null */
    private File imageryDir = null;

    /**
     * Create an empty group.
     *
     * @param groupId         group id
     * @param createdDate     creation date and time
     * @param modelDefinition model definition of the objects
     */
    public DetectedGroup(int groupId, String createdDate, ModelDefinition modelDefinition) {
        this.groupId = groupId;
        this.createdDate = createdDate;
        this.modelDefinition = modelDefinition;
    }

    /**
     * Get the group id.
     *
     * @return group id
     */
    public int getGroupId() {
        return groupId;
    }

    /**
     * Get the creation date and time.
     *
     * @return date and time text
     */
    public String getCreatedDate() {
        return createdDate;
    }

    /**
     * Get the model definition of the objects.
     *
     * @return model definition
     */
    public ModelDefinition getModelDefinition() {
        return modelDefinition;
    }

    /**
     * Get the CRS of the objects; the detection datasets are always stored in this CRS.
     *
     * @return CRS
     */
    public String getCRS() {
        return DetectionAttributes.DETECTION_CRS;
    }

    /**
     * Checks if the objects of this group are points.
     *
     * @return point model?
     */
    public boolean isPointModel() {
        return modelDefinition != null && modelDefinition.getSpatialGeometry() == ModelDefinition.POINT;
    }

    /**
     * Add an object to the group.
     *
     * @param object object
     */
    public void addObject(SpatialInformationObject object) {
        objects.add(object);
    }

    /**
     * Get the objects of the group.
     *
     * @return objects
     */
    public ArrayList<SpatialInformationObject> getObjects() {
        return objects;
    }

    /**
     * Get the first object of the group.
     *
     * @return object, or null for an empty group
     */
    public SpatialInformationObject getSpatialInformationObject() {
        if (objects.isEmpty())
            return null;
        return objects.get(0);
    }

    /**
     * Get the names of the detector attributes of the objects, each name once, in the order
     * they are first found.
     *
     * @return attribute names
     */
    public String[] getAttributeNames() {
        ArrayList<String> names = new ArrayList<String>();
        for (SpatialInformationObject object : objects) {
            for (String name : DetectionAttributes.getDetectorXMLParameters(modelDefinition, object)) {
                if (!names.contains(name))
                    names.add(name);
            }
        }
        return names.toArray(new String[0]);
    }

    /**
     * Get the directory with the imagery of the group.
     *
     * @return directory, or null
     */
    public File getImageryDir() {
        return imageryDir;
    }

    /**
     * Set the directory with the imagery of the group.
     *
     * @param imageryDir directory, or null
     */
    public void setImageryDir(File imageryDir) {
        this.imageryDir = imageryDir;
    }
}
