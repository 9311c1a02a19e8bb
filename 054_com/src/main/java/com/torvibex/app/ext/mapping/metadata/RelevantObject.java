package com.torvibex.app.ext.mapping.metadata;

import com.torvibex.tool.dataobject.DataPropertyDefinition;
import com.torvibex.tool.dataobject.DataPropertyDefinitionList;
import com.torvibex.tool.dataobject.I_DataObject;
import com.torvibex.tool.dataobject.I_DataObjectInitializer;
import com.torvibex.tool.dataobject.I_PropertyValueGetter;
import com.torvibex.tool.dataobject.I_PropertyValueSetter;
import com.torvibex.tool.dataobject.InvalidPropertyValueException;
import com.torvibex.tool.dataobject.PropertyNotFoundException;

/**
 * The files of a mapping resource that are relevant for a delivery, with their volume.
 */
public final class RelevantObject implements I_DataObject {

    private static final DataPropertyDefinition filesDefinition = new DataPropertyDefinition("files", "p0", "9", false);
    private static final DataPropertyDefinition volumeDefinition = new DataPropertyDefinition("volume", "p1", "9", false);
    private static final DataPropertyDefinition volumeSizeDefinition = new DataPropertyDefinition("volume_size", "p2", "9", false);
    private static final DataPropertyDefinition[] definitions = { filesDefinition, volumeDefinition, volumeSizeDefinition };

    /** The relevant files. */
    private String files = "";
    /** The volume of the relevant files. */
    private String volume = "";
    /** The readable size of the relevant files. */
    private String volumeSize = "";

    /**
     * Creates the object with empty values.
     */
    public RelevantObject() {
    }

    /**
     * Creates the object from its stored properties; a property not stored keeps its empty value.
     * @param initializer the initializer
     * @throws Exception when a property cannot be set
     */
    public RelevantObject(I_DataObjectInitializer initializer) throws Exception {
        initializer.setPropertyValues(this);
    }

    @Override
    public DataPropertyDefinitionList getPropertyDefinitions() {
        return new DataPropertyDefinitionList(0, definitions, null, null);
    }

    @Override
    public void getPropertyValue(DataPropertyDefinition definition, I_PropertyValueSetter valueSetter) throws PropertyNotFoundException {
        if (definition == filesDefinition) {
            valueSetter.setString(files);
        }
        else if (definition == volumeDefinition) {
            valueSetter.setString(volume);
        }
        else if (definition == volumeSizeDefinition) {
            valueSetter.setString(volumeSize);
        }
        else {
            throw new PropertyNotFoundException(definition);
        }
    }

    @Override
    public void setPropertyValue(DataPropertyDefinition definition, I_PropertyValueGetter valueGetter) throws PropertyNotFoundException, InvalidPropertyValueException {
        if (definition == filesDefinition) {
            files = valueGetter.isNull() ? "" : valueGetter.getString();
        }
        else if (definition == volumeDefinition) {
            volume = valueGetter.isNull() ? "" : valueGetter.getString();
        }
        else if (definition == volumeSizeDefinition) {
            volumeSize = valueGetter.isNull() ? "" : valueGetter.getString();
        }
        else {
            throw new PropertyNotFoundException(definition);
        }
    }

    /**
     * Set the relevant files.
     * @param value the relevant files; null is kept as empty
     */
    public void setFiles(String value) {
        files = (value == null) ? "" : value;
    }

    /**
     * Get the volume of the relevant files.
     * @return the volume of the relevant files
     */
    public String getVolume() {
        return volume;
    }

    /**
     * Set the volume of the relevant files.
     * @param value the volume of the relevant files; null is kept as empty
     */
    public void setVolume(String value) {
        volume = (value == null) ? "" : value;
    }

    /**
     * Get the readable size of the relevant files.
     * @return the readable size of the relevant files
     */
    public String getVolumeSize() {
        return volumeSize;
    }

    /**
     * Set the readable size of the relevant files.
     * @param value the readable size of the relevant files; null is kept as empty
     */
    public void setVolumeSize(String value) {
        volumeSize = (value == null) ? "" : value;
    }
}
