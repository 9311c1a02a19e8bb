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
 * Image availability of a mapping resource: for the spherical and planar images, the counts (as decimal text) of photo positions, of image files on disk, of photo positions with their image on disk and of image files without a photo position.
 */
public final class ImageObject implements I_DataObject {

    private static final DataPropertyDefinition sphericalImagesPhotoPositionsDefinition = new DataPropertyDefinition("spherical_images_photo_positions", "p0", "9", false);
    private static final DataPropertyDefinition sphericalImagesOriginalFilesOnDiskDefinition = new DataPropertyDefinition("spherical_images_original_files_on_disk", "p1", "9", false);
    private static final DataPropertyDefinition sphericalImagesOriginalPhotoPositionsFoundOnDiskDefinition = new DataPropertyDefinition("spherical_images_original_photo_positions_found_on_disk", "p2", "9", false);
    private static final DataPropertyDefinition sphericalImagesOriginalImageFilesNoPhotoPositionDefinition = new DataPropertyDefinition("spherical_images_original_image_files_no_photo_position", "p3", "9", false);
    private static final DataPropertyDefinition sphericalImagesProcessedFilesOnDiskDefinition = new DataPropertyDefinition("spherical_images_processed_files_on_disk", "p4", "9", false);
    private static final DataPropertyDefinition sphericalImagesProcessedPhotoPositionsFoundOnDiskDefinition = new DataPropertyDefinition("spherical_images_processed_photo_positions_found_on_disk", "p5", "9", false);
    private static final DataPropertyDefinition sphericalImagesProcessedImageFilesNoPhotoPositionDefinition = new DataPropertyDefinition("spherical_images_processed_image_files_no_photo_position", "p6", "9", false);
    private static final DataPropertyDefinition planarImagesPhotoPositionsDefinition = new DataPropertyDefinition("planar_images_photo_positions", "p7", "9", false);
    private static final DataPropertyDefinition planarImagesOriginalFilesOnDiskDefinition = new DataPropertyDefinition("planar_images_original_files_on_disk", "p8", "9", false);
    private static final DataPropertyDefinition planarImagesOriginalPhotoPositionsFoundOnDiskDefinition = new DataPropertyDefinition("planar_images_original_photo_positions_found_on_disk", "p9", "9", false);
    private static final DataPropertyDefinition planarImagesOriginalImageFilesNoPhotoPositionDefinition = new DataPropertyDefinition("planar_images_original_image_files_no_photo_position", "p10", "9", false);
    private static final DataPropertyDefinition planarImagesProcessedFilesOnDiskDefinition = new DataPropertyDefinition("planar_images_processed_files_on_disk", "p11", "9", false);
    private static final DataPropertyDefinition planarImagesProcessedPhotoPositionsFoundOnDiskDefinition = new DataPropertyDefinition("planar_images_processed_photo_positions_found_on_disk", "p12", "9", false);
    private static final DataPropertyDefinition planarImagesProcessedImageFilesNoPhotoPositionDefinition = new DataPropertyDefinition("planar_images_processed_image_files_no_photo_position", "p13", "9", false);
    private static final DataPropertyDefinition[] definitions = {
            sphericalImagesPhotoPositionsDefinition, sphericalImagesOriginalFilesOnDiskDefinition,
            sphericalImagesOriginalPhotoPositionsFoundOnDiskDefinition,
            sphericalImagesOriginalImageFilesNoPhotoPositionDefinition,
            sphericalImagesProcessedFilesOnDiskDefinition,
            sphericalImagesProcessedPhotoPositionsFoundOnDiskDefinition,
            sphericalImagesProcessedImageFilesNoPhotoPositionDefinition, planarImagesPhotoPositionsDefinition,
            planarImagesOriginalFilesOnDiskDefinition,
            planarImagesOriginalPhotoPositionsFoundOnDiskDefinition,
            planarImagesOriginalImageFilesNoPhotoPositionDefinition,
            planarImagesProcessedFilesOnDiskDefinition,
            planarImagesProcessedPhotoPositionsFoundOnDiskDefinition,
            planarImagesProcessedImageFilesNoPhotoPositionDefinition
    };

    /** The spherical images photo positions. */
    private String sphericalImagesPhotoPositions = "";
    /** The spherical images original files on disk. */
    private String sphericalImagesOriginalFilesOnDisk = "";
    /** The spherical images original photo positions found on disk. */
    private String sphericalImagesOriginalPhotoPositionsFoundOnDisk = "";
    /** The spherical images original image files no photo position. */
    private String sphericalImagesOriginalImageFilesNoPhotoPosition = "";
    /** The spherical images processed files on disk. */
    private String sphericalImagesProcessedFilesOnDisk = "";
    /** The spherical images processed photo positions found on disk. */
    private String sphericalImagesProcessedPhotoPositionsFoundOnDisk = "";
    /** The spherical images processed image files no photo position. */
    private String sphericalImagesProcessedImageFilesNoPhotoPosition = "";
    /** The planar images photo positions. */
    private String planarImagesPhotoPositions = "";
    /** The planar images original files on disk. */
    private String planarImagesOriginalFilesOnDisk = "";
    /** The planar images original photo positions found on disk. */
    private String planarImagesOriginalPhotoPositionsFoundOnDisk = "";
    /** The planar images original image files no photo position. */
    private String planarImagesOriginalImageFilesNoPhotoPosition = "";
    /** The planar images processed files on disk. */
    private String planarImagesProcessedFilesOnDisk = "";
    /** The planar images processed photo positions found on disk. */
    private String planarImagesProcessedPhotoPositionsFoundOnDisk = "";
    /** The planar images processed image files no photo position. */
    private String planarImagesProcessedImageFilesNoPhotoPosition = "";

    /**
     * Creates the object with empty values.
     */
    public ImageObject() {
    }

    /**
     * Creates the object from its stored properties; a property not stored keeps its empty value.
     * @param initializer the initializer
     * @throws Exception when a property cannot be set
     */
    public ImageObject(I_DataObjectInitializer initializer) throws Exception {
        initializer.setPropertyValues(this);
    }

    @Override
    public DataPropertyDefinitionList getPropertyDefinitions() {
        return new DataPropertyDefinitionList(0, definitions, null, null);
    }

    @Override
    public void getPropertyValue(DataPropertyDefinition definition, I_PropertyValueSetter valueSetter) throws PropertyNotFoundException {
        if (definition == sphericalImagesPhotoPositionsDefinition) {
            valueSetter.setString(sphericalImagesPhotoPositions);
        }
        else if (definition == sphericalImagesOriginalFilesOnDiskDefinition) {
            valueSetter.setString(sphericalImagesOriginalFilesOnDisk);
        }
        else if (definition == sphericalImagesOriginalPhotoPositionsFoundOnDiskDefinition) {
            valueSetter.setString(sphericalImagesOriginalPhotoPositionsFoundOnDisk);
        }
        else if (definition == sphericalImagesOriginalImageFilesNoPhotoPositionDefinition) {
            valueSetter.setString(sphericalImagesOriginalImageFilesNoPhotoPosition);
        }
        else if (definition == sphericalImagesProcessedFilesOnDiskDefinition) {
            valueSetter.setString(sphericalImagesProcessedFilesOnDisk);
        }
        else if (definition == sphericalImagesProcessedPhotoPositionsFoundOnDiskDefinition) {
            valueSetter.setString(sphericalImagesProcessedPhotoPositionsFoundOnDisk);
        }
        else if (definition == sphericalImagesProcessedImageFilesNoPhotoPositionDefinition) {
            valueSetter.setString(sphericalImagesProcessedImageFilesNoPhotoPosition);
        }
        else if (definition == planarImagesPhotoPositionsDefinition) {
            valueSetter.setString(planarImagesPhotoPositions);
        }
        else if (definition == planarImagesOriginalFilesOnDiskDefinition) {
            valueSetter.setString(planarImagesOriginalFilesOnDisk);
        }
        else if (definition == planarImagesOriginalPhotoPositionsFoundOnDiskDefinition) {
            valueSetter.setString(planarImagesOriginalPhotoPositionsFoundOnDisk);
        }
        else if (definition == planarImagesOriginalImageFilesNoPhotoPositionDefinition) {
            valueSetter.setString(planarImagesOriginalImageFilesNoPhotoPosition);
        }
        else if (definition == planarImagesProcessedFilesOnDiskDefinition) {
            valueSetter.setString(planarImagesProcessedFilesOnDisk);
        }
        else if (definition == planarImagesProcessedPhotoPositionsFoundOnDiskDefinition) {
            valueSetter.setString(planarImagesProcessedPhotoPositionsFoundOnDisk);
        }
        else if (definition == planarImagesProcessedImageFilesNoPhotoPositionDefinition) {
            valueSetter.setString(planarImagesProcessedImageFilesNoPhotoPosition);
        }
        else {
            throw new PropertyNotFoundException(definition);
        }
    }

    @Override
    public void setPropertyValue(DataPropertyDefinition definition, I_PropertyValueGetter valueGetter) throws PropertyNotFoundException, InvalidPropertyValueException {
        if (definition == sphericalImagesPhotoPositionsDefinition) {
            sphericalImagesPhotoPositions = valueGetter.isNull() ? "" : valueGetter.getString();
        }
        else if (definition == sphericalImagesOriginalFilesOnDiskDefinition) {
            sphericalImagesOriginalFilesOnDisk = valueGetter.isNull() ? "" : valueGetter.getString();
        }
        else if (definition == sphericalImagesOriginalPhotoPositionsFoundOnDiskDefinition) {
            sphericalImagesOriginalPhotoPositionsFoundOnDisk = valueGetter.isNull() ? "" : valueGetter.getString();
        }
        else if (definition == sphericalImagesOriginalImageFilesNoPhotoPositionDefinition) {
            sphericalImagesOriginalImageFilesNoPhotoPosition = valueGetter.isNull() ? "" : valueGetter.getString();
        }
        else if (definition == sphericalImagesProcessedFilesOnDiskDefinition) {
            sphericalImagesProcessedFilesOnDisk = valueGetter.isNull() ? "" : valueGetter.getString();
        }
        else if (definition == sphericalImagesProcessedPhotoPositionsFoundOnDiskDefinition) {
            sphericalImagesProcessedPhotoPositionsFoundOnDisk = valueGetter.isNull() ? "" : valueGetter.getString();
        }
        else if (definition == sphericalImagesProcessedImageFilesNoPhotoPositionDefinition) {
            sphericalImagesProcessedImageFilesNoPhotoPosition = valueGetter.isNull() ? "" : valueGetter.getString();
        }
        else if (definition == planarImagesPhotoPositionsDefinition) {
            planarImagesPhotoPositions = valueGetter.isNull() ? "" : valueGetter.getString();
        }
        else if (definition == planarImagesOriginalFilesOnDiskDefinition) {
            planarImagesOriginalFilesOnDisk = valueGetter.isNull() ? "" : valueGetter.getString();
        }
        else if (definition == planarImagesOriginalPhotoPositionsFoundOnDiskDefinition) {
            planarImagesOriginalPhotoPositionsFoundOnDisk = valueGetter.isNull() ? "" : valueGetter.getString();
        }
        else if (definition == planarImagesOriginalImageFilesNoPhotoPositionDefinition) {
            planarImagesOriginalImageFilesNoPhotoPosition = valueGetter.isNull() ? "" : valueGetter.getString();
        }
        else if (definition == planarImagesProcessedFilesOnDiskDefinition) {
            planarImagesProcessedFilesOnDisk = valueGetter.isNull() ? "" : valueGetter.getString();
        }
        else if (definition == planarImagesProcessedPhotoPositionsFoundOnDiskDefinition) {
            planarImagesProcessedPhotoPositionsFoundOnDisk = valueGetter.isNull() ? "" : valueGetter.getString();
        }
        else if (definition == planarImagesProcessedImageFilesNoPhotoPositionDefinition) {
            planarImagesProcessedImageFilesNoPhotoPosition = valueGetter.isNull() ? "" : valueGetter.getString();
        }
        else {
            throw new PropertyNotFoundException(definition);
        }
    }

    /**
     * Get the spherical images photo positions.
     * @return the spherical images photo positions
     */
    public String getSphericalImagesPhotoPositions() {
        return sphericalImagesPhotoPositions;
    }

    /**
     * Set the spherical images photo positions.
     * @param value the spherical images photo positions; null is kept as empty
     */
    public void setSphericalImagesPhotoPositions(String value) {
        sphericalImagesPhotoPositions = (value == null) ? "" : value;
    }

    /**
     * Get the spherical images original files on disk.
     * @return the spherical images original files on disk
     */
    public String getSphericalImagesOriginalFilesOnDisk() {
        return sphericalImagesOriginalFilesOnDisk;
    }

    /**
     * Set the spherical images original files on disk.
     * @param value the spherical images original files on disk; null is kept as empty
     */
    public void setSphericalImagesOriginalFilesOnDisk(String value) {
        sphericalImagesOriginalFilesOnDisk = (value == null) ? "" : value;
    }

    /**
     * Get the spherical images original photo positions found on disk.
     * @return the spherical images original photo positions found on disk
     */
    public String getSphericalImagesOriginalPhotoPositionsFoundOnDisk() {
        return sphericalImagesOriginalPhotoPositionsFoundOnDisk;
    }

    /**
     * Set the spherical images original photo positions found on disk.
     * @param value the spherical images original photo positions found on disk; null is kept as empty
     */
    public void setSphericalImagesOriginalPhotoPositionsFoundOnDisk(String value) {
        sphericalImagesOriginalPhotoPositionsFoundOnDisk = (value == null) ? "" : value;
    }

    /**
     * Get the spherical images original image files no photo position.
     * @return the spherical images original image files no photo position
     */
    public String getSphericalImagesOriginalImageFilesNoPhotoPosition() {
        return sphericalImagesOriginalImageFilesNoPhotoPosition;
    }

    /**
     * Set the spherical images original image files no photo position.
     * @param value the spherical images original image files no photo position; null is kept as empty
     */
    public void setSphericalImagesOriginalImageFilesNoPhotoPosition(String value) {
        sphericalImagesOriginalImageFilesNoPhotoPosition = (value == null) ? "" : value;
    }

    /**
     * Get the spherical images processed files on disk.
     * @return the spherical images processed files on disk
     */
    public String getSphericalImagesProcessedFilesOnDisk() {
        return sphericalImagesProcessedFilesOnDisk;
    }

    /**
     * Set the spherical images processed files on disk.
     * @param value the spherical images processed files on disk; null is kept as empty
     */
    public void setSphericalImagesProcessedFilesOnDisk(String value) {
        sphericalImagesProcessedFilesOnDisk = (value == null) ? "" : value;
    }

    /**
     * Get the spherical images processed photo positions found on disk.
     * @return the spherical images processed photo positions found on disk
     */
    public String getSphericalImagesProcessedPhotoPositionsFoundOnDisk() {
        return sphericalImagesProcessedPhotoPositionsFoundOnDisk;
    }

    /**
     * Set the spherical images processed photo positions found on disk.
     * @param value the spherical images processed photo positions found on disk; null is kept as empty
     */
    public void setSphericalImagesProcessedPhotoPositionsFoundOnDisk(String value) {
        sphericalImagesProcessedPhotoPositionsFoundOnDisk = (value == null) ? "" : value;
    }

    /**
     * Get the spherical images processed image files no photo position.
     * @return the spherical images processed image files no photo position
     */
    public String getSphericalImagesProcessedImageFilesNoPhotoPosition() {
        return sphericalImagesProcessedImageFilesNoPhotoPosition;
    }

    /**
     * Set the spherical images processed image files no photo position.
     * @param value the spherical images processed image files no photo position; null is kept as empty
     */
    public void setSphericalImagesProcessedImageFilesNoPhotoPosition(String value) {
        sphericalImagesProcessedImageFilesNoPhotoPosition = (value == null) ? "" : value;
    }

    /**
     * Get the planar images photo positions.
     * @return the planar images photo positions
     */
    public String getPlanarImagesPhotoPositions() {
        return planarImagesPhotoPositions;
    }

    /**
     * Set the planar images photo positions.
     * @param value the planar images photo positions; null is kept as empty
     */
    public void setPlanarImagesPhotoPositions(String value) {
        planarImagesPhotoPositions = (value == null) ? "" : value;
    }

    /**
     * Get the planar images original files on disk.
     * @return the planar images original files on disk
     */
    public String getPlanarImagesOriginalFilesOnDisk() {
        return planarImagesOriginalFilesOnDisk;
    }

    /**
     * Set the planar images original files on disk.
     * @param value the planar images original files on disk; null is kept as empty
     */
    public void setPlanarImagesOriginalFilesOnDisk(String value) {
        planarImagesOriginalFilesOnDisk = (value == null) ? "" : value;
    }

    /**
     * Get the planar images original photo positions found on disk.
     * @return the planar images original photo positions found on disk
     */
    public String getPlanarImagesOriginalPhotoPositionsFoundOnDisk() {
        return planarImagesOriginalPhotoPositionsFoundOnDisk;
    }

    /**
     * Set the planar images original photo positions found on disk.
     * @param value the planar images original photo positions found on disk; null is kept as empty
     */
    public void setPlanarImagesOriginalPhotoPositionsFoundOnDisk(String value) {
        planarImagesOriginalPhotoPositionsFoundOnDisk = (value == null) ? "" : value;
    }

    /**
     * Get the planar images original image files no photo position.
     * @return the planar images original image files no photo position
     */
    public String getPlanarImagesOriginalImageFilesNoPhotoPosition() {
        return planarImagesOriginalImageFilesNoPhotoPosition;
    }

    /**
     * Set the planar images original image files no photo position.
     * @param value the planar images original image files no photo position; null is kept as empty
     */
    public void setPlanarImagesOriginalImageFilesNoPhotoPosition(String value) {
        planarImagesOriginalImageFilesNoPhotoPosition = (value == null) ? "" : value;
    }

    /**
     * Get the planar images processed files on disk.
     * @return the planar images processed files on disk
     */
    public String getPlanarImagesProcessedFilesOnDisk() {
        return planarImagesProcessedFilesOnDisk;
    }

    /**
     * Set the planar images processed files on disk.
     * @param value the planar images processed files on disk; null is kept as empty
     */
    public void setPlanarImagesProcessedFilesOnDisk(String value) {
        planarImagesProcessedFilesOnDisk = (value == null) ? "" : value;
    }

    /**
     * Get the planar images processed photo positions found on disk.
     * @return the planar images processed photo positions found on disk
     */
    public String getPlanarImagesProcessedPhotoPositionsFoundOnDisk() {
        return planarImagesProcessedPhotoPositionsFoundOnDisk;
    }

    /**
     * Set the planar images processed photo positions found on disk.
     * @param value the planar images processed photo positions found on disk; null is kept as empty
     */
    public void setPlanarImagesProcessedPhotoPositionsFoundOnDisk(String value) {
        planarImagesProcessedPhotoPositionsFoundOnDisk = (value == null) ? "" : value;
    }

    /**
     * Get the planar images processed image files no photo position.
     * @return the planar images processed image files no photo position
     */
    public String getPlanarImagesProcessedImageFilesNoPhotoPosition() {
        return planarImagesProcessedImageFilesNoPhotoPosition;
    }

    /**
     * Set the planar images processed image files no photo position.
     * @param value the planar images processed image files no photo position; null is kept as empty
     */
    public void setPlanarImagesProcessedImageFilesNoPhotoPosition(String value) {
        planarImagesProcessedImageFilesNoPhotoPosition = (value == null) ? "" : value;
    }
}
