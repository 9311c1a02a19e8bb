package com.torvibex.detection;

import com.torvibex.orbit.core.model.definition.ModelDefinition;
import com.torvibex.orbit.core.object.SpatialInformationObject;

import java.util.ArrayList;

/**
 * The results of a detection, written to a project dataset by the multiset services: the
 * objects of one model definition in one CRS.
 */
public final class DetectedProject {

    /** Model definition of the objects */
    private final ModelDefinition modelDefinition;
    /** CRS of the objects */
    private final String crs;
    /** Detected objects */
    private final ArrayList<SpatialInformationObject> objects = new ArrayList<SpatialInformationObject>();
    /** Write also a CSV file of the objects */
    private boolean createCsvOutput = false;
    /** Directory of the extension, which holds the description and legend files, or null */
    private String extensionDirectory = null;

    /**
     * Create an empty project.
     *
     * @param modelDefinition model definition of the objects
     * @param crs             CRS of the objects
     */
    public DetectedProject(ModelDefinition modelDefinition, String crs) {
        this.modelDefinition = modelDefinition;
        this.crs = crs;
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
     * Get the CRS of the objects.
     *
     * @return CRS
     */
    public String getCRS() {
        return crs;
    }

    /**
     * Add a detected object.
     *
     * @param object object
     */
    public void addObject(SpatialInformationObject object) {
        objects.add(object);
    }

    /**
     * Get the detected objects.
     *
     * @return objects
     */
    public ArrayList<SpatialInformationObject> getObjects() {
        return objects;
    }

    /**
     * Checks if a CSV file of the objects is written too.
     *
     * @return CSV output?
     */
    public boolean getCreateCsvOutput() {
        return createCsvOutput;
    }

    /**
     * Set if a CSV file of the objects is written too.
     *
     * @param createCsvOutput CSV output?
     */
    public void setCreateCsvOutput(boolean createCsvOutput) {
        this.createCsvOutput = createCsvOutput;
    }

    /**
     * Get the directory of the extension, which holds the description and legend files.
     *
     * @return directory, or null
     */
    public String getExtensionDirectory() {
        return extensionDirectory;
    }

    /**
     * Set the directory of the extension, which holds the description and legend files.
     *
     * @param extensionDirectory directory, or null
     */
    public void setExtensionDirectory(String extensionDirectory) {
        this.extensionDirectory = extensionDirectory;
    }
}
