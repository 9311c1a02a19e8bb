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
 * Information on one planar image directory (planar1 to planar10) of a mapping resource; the values are text.
 */
public final class PlanarConfiguration implements I_DataObject {

    private static final DataPropertyDefinition planarNameDefinition = new DataPropertyDefinition("planar_name", "p0", "9", false);
    private static final DataPropertyDefinition photoPositionsDefinition = new DataPropertyDefinition("photo_positions", "p1", "9", false);
    private static final DataPropertyDefinition originalCountDefinition = new DataPropertyDefinition("original_count", "p2", "9", false);
    private static final DataPropertyDefinition originalVolumeDefinition = new DataPropertyDefinition("original_volume", "p3", "9", false);
    private static final DataPropertyDefinition originalFiletypeDefinition = new DataPropertyDefinition("original_filetype", "p4", "9", false);
    private static final DataPropertyDefinition processedCountDefinition = new DataPropertyDefinition("processed_count", "p5", "9", false);
    private static final DataPropertyDefinition processedVolumeDefinition = new DataPropertyDefinition("processed_volume", "p6", "9", false);
    private static final DataPropertyDefinition processedFiletypeDefinition = new DataPropertyDefinition("processed_filetype", "p7", "9", false);
    private static final DataPropertyDefinition[] definitions = {
            planarNameDefinition, photoPositionsDefinition, originalCountDefinition, originalVolumeDefinition,
            originalFiletypeDefinition, processedCountDefinition, processedVolumeDefinition,
            processedFiletypeDefinition
    };

    /** The name of the planar image directory. */
    private String planarName = "";
    /** The number of photo positions. */
    private String photoPositions = "";
    /** The number of original image files. */
    private String originalCount = "";
    /** The size in bytes of the original image files. */
    private String originalVolume = "";
    /** The file type of the original images. */
    private String originalFiletype = "";
    /** The number of processed image files. */
    private String processedCount = "";
    /** The size in bytes of the processed image files. */
    private String processedVolume = "";
    /** The file type of the processed images. */
    private String processedFiletype = "";

    /**
     * Creates the object with empty values.
     */
    public PlanarConfiguration() {
    }

    /**
     * Creates the object from its stored properties; a property not stored keeps its empty value.
     * @param initializer the initializer
     * @throws Exception when a property cannot be set
     */
    public PlanarConfiguration(I_DataObjectInitializer initializer) throws Exception {
        initializer.setPropertyValues(this);
    }

    @Override
    public DataPropertyDefinitionList getPropertyDefinitions() {
        return new DataPropertyDefinitionList(0, definitions, null, null);
    }

    @Override
    public void getPropertyValue(DataPropertyDefinition definition, I_PropertyValueSetter valueSetter) throws PropertyNotFoundException {
        if (definition == planarNameDefinition) {
            valueSetter.setString(planarName);
        }
        else if (definition == photoPositionsDefinition) {
            valueSetter.setString(photoPositions);
        }
        else if (definition == originalCountDefinition) {
            valueSetter.setString(originalCount);
        }
        else if (definition == originalVolumeDefinition) {
            valueSetter.setString(originalVolume);
        }
        else if (definition == originalFiletypeDefinition) {
            valueSetter.setString(originalFiletype);
        }
        else if (definition == processedCountDefinition) {
            valueSetter.setString(processedCount);
        }
        else if (definition == processedVolumeDefinition) {
            valueSetter.setString(processedVolume);
        }
        else if (definition == processedFiletypeDefinition) {
            valueSetter.setString(processedFiletype);
        }
        else {
            throw new PropertyNotFoundException(definition);
        }
    }

    @Override
    public void setPropertyValue(DataPropertyDefinition definition, I_PropertyValueGetter valueGetter) throws PropertyNotFoundException, InvalidPropertyValueException {
        if (definition == planarNameDefinition) {
            planarName = valueGetter.isNull() ? "" : valueGetter.getString();
        }
        else if (definition == photoPositionsDefinition) {
            photoPositions = valueGetter.isNull() ? "" : valueGetter.getString();
        }
        else if (definition == originalCountDefinition) {
            originalCount = valueGetter.isNull() ? "" : valueGetter.getString();
        }
        else if (definition == originalVolumeDefinition) {
            originalVolume = valueGetter.isNull() ? "" : valueGetter.getString();
        }
        else if (definition == originalFiletypeDefinition) {
            originalFiletype = valueGetter.isNull() ? "" : valueGetter.getString();
        }
        else if (definition == processedCountDefinition) {
            processedCount = valueGetter.isNull() ? "" : valueGetter.getString();
        }
        else if (definition == processedVolumeDefinition) {
            processedVolume = valueGetter.isNull() ? "" : valueGetter.getString();
        }
        else if (definition == processedFiletypeDefinition) {
            processedFiletype = valueGetter.isNull() ? "" : valueGetter.getString();
        }
        else {
            throw new PropertyNotFoundException(definition);
        }
    }

    /**
     * Get the name of the planar image directory.
     * @return the name of the planar image directory
     */
    public String getPlanarName() {
        return planarName;
    }

    /**
     * Set the name of the planar image directory.
     * @param value the name of the planar image directory; null is kept as empty
     */
    public void setPlanarName(String value) {
        planarName = (value == null) ? "" : value;
    }

    /**
     * Get the number of photo positions.
     * @return the number of photo positions
     */
    public String getPhotoPositions() {
        return photoPositions;
    }

    /**
     * Set the number of photo positions.
     * @param value the number of photo positions; null is kept as empty
     */
    public void setPhotoPositions(String value) {
        photoPositions = (value == null) ? "" : value;
    }

    /**
     * Get the number of original image files.
     * @return the number of original image files
     */
    public String getOriginalCount() {
        return originalCount;
    }

    /**
     * Set the number of original image files.
     * @param value the number of original image files; null is kept as empty
     */
    public void setOriginalCount(String value) {
        originalCount = (value == null) ? "" : value;
    }

    /**
     * Set the number of original image files.
     * @param value the number of original image files
     */
    public void setOriginalCount(int value) {
        originalCount = String.valueOf(value);
    }

    /**
     * Get the size in bytes of the original image files.
     * @return the size in bytes of the original image files
     */
    public String getOriginalVolume() {
        return originalVolume;
    }

    /**
     * Set the size in bytes of the original image files.
     * @param value the size in bytes of the original image files; null is kept as empty
     */
    public void setOriginalVolume(String value) {
        originalVolume = (value == null) ? "" : value;
    }

    /**
     * Get the file type of the original images.
     * @return the file type of the original images
     */
    public String getOriginalFiletype() {
        return originalFiletype;
    }

    /**
     * Set the file type of the original images.
     * @param value the file type of the original images; null is kept as empty
     */
    public void setOriginalFiletype(String value) {
        originalFiletype = (value == null) ? "" : value;
    }

    /**
     * Get the number of processed image files.
     * @return the number of processed image files
     */
    public String getProcessedCount() {
        return processedCount;
    }

    /**
     * Set the number of processed image files.
     * @param value the number of processed image files; null is kept as empty
     */
    public void setProcessedCount(String value) {
        processedCount = (value == null) ? "" : value;
    }

    /**
     * Set the number of processed image files.
     * @param value the number of processed image files
     */
    public void setProcessedCount(int value) {
        processedCount = String.valueOf(value);
    }

    /**
     * Get the size in bytes of the processed image files.
     * @return the size in bytes of the processed image files
     */
    public String getProcessedVolume() {
        return processedVolume;
    }

    /**
     * Set the size in bytes of the processed image files.
     * @param value the size in bytes of the processed image files; null is kept as empty
     */
    public void setProcessedVolume(String value) {
        processedVolume = (value == null) ? "" : value;
    }

    /**
     * Get the file type of the processed images.
     * @return the file type of the processed images
     */
    public String getProcessedFiletype() {
        return processedFiletype;
    }

    /**
     * Set the file type of the processed images.
     * @param value the file type of the processed images; null is kept as empty
     */
    public void setProcessedFiletype(String value) {
        processedFiletype = (value == null) ? "" : value;
    }
}
