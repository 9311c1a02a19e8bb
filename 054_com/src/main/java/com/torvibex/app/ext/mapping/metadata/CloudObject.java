package com.torvibex.app.ext.mapping.metadata;

import com.torvibex.tool.Numbers;
import com.torvibex.tool.dataobject.DataPropertyDefinition;
import com.torvibex.tool.dataobject.DataPropertyDefinitionList;
import com.torvibex.tool.dataobject.I_DataObject;
import com.torvibex.tool.dataobject.I_DataObjectInitializer;
import com.torvibex.tool.dataobject.I_PropertyValueGetter;
import com.torvibex.tool.dataobject.I_PropertyValueSetter;
import com.torvibex.tool.dataobject.InvalidPropertyValueException;
import com.torvibex.tool.dataobject.PropertyNotFoundException;
import com.torvibex.tool.setting.Settings;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Result of the check whether a mapping resource can be uploaded to the cloud: the date of the check, the verdict, its reason and a note on the data.
 */
public final class CloudObject implements I_DataObject {

    private static final DataPropertyDefinition checkDateDefinition = new DataPropertyDefinition("check_date", "p0", "9", false);
    private static final DataPropertyDefinition canBeUploadDefinition = new DataPropertyDefinition("can_be_upload", "p1", "9", false);
    private static final DataPropertyDefinition checkReasonDefinition = new DataPropertyDefinition("check_reason", "p2", "9", false);
    private static final DataPropertyDefinition dataControlDefinition = new DataPropertyDefinition("data_control", "p3", "9", false);
    private static final DataPropertyDefinition[] definitions = {
            checkDateDefinition, canBeUploadDefinition, checkReasonDefinition, dataControlDefinition
    };

    /** The date of the check. */
    private String checkDate = "";
    /** The whether the resource can be uploaded ("true" or "false"). */
    private String canBeUpload = "";
    /** The reason why the resource cannot be uploaded. */
    private String checkReason = "";
    /** The note on the data of the resource. */
    private String dataControl = "";

    /**
     * Creates the object with empty values.
     */
    public CloudObject() {
    }

    /**
     * Creates the object from its stored properties; a property not stored keeps its empty value.
     * @param initializer the initializer
     * @throws Exception when a property cannot be set
     */
    public CloudObject(I_DataObjectInitializer initializer) throws Exception {
        initializer.setPropertyValues(this);
    }

    @Override
    public DataPropertyDefinitionList getPropertyDefinitions() {
        return new DataPropertyDefinitionList(0, definitions, null, null);
    }

    @Override
    public void getPropertyValue(DataPropertyDefinition definition, I_PropertyValueSetter valueSetter) throws PropertyNotFoundException {
        if (definition == checkDateDefinition) {
            valueSetter.setString(checkDate);
        }
        else if (definition == canBeUploadDefinition) {
            valueSetter.setString(canBeUpload);
        }
        else if (definition == checkReasonDefinition) {
            valueSetter.setString(checkReason);
        }
        else if (definition == dataControlDefinition) {
            valueSetter.setString(dataControl);
        }
        else {
            throw new PropertyNotFoundException(definition);
        }
    }

    @Override
    public void setPropertyValue(DataPropertyDefinition definition, I_PropertyValueGetter valueGetter) throws PropertyNotFoundException, InvalidPropertyValueException {
        if (definition == checkDateDefinition) {
            checkDate = valueGetter.isNull() ? "" : valueGetter.getString();
        }
        else if (definition == canBeUploadDefinition) {
            canBeUpload = valueGetter.isNull() ? "" : valueGetter.getString();
        }
        else if (definition == checkReasonDefinition) {
            checkReason = valueGetter.isNull() ? "" : valueGetter.getString();
        }
        else if (definition == dataControlDefinition) {
            dataControl = valueGetter.isNull() ? "" : valueGetter.getString();
        }
        else {
            throw new PropertyNotFoundException(definition);
        }
    }

    /**
     * Set the date of the check.
     * @param value the date of the check; null is kept as empty
     */
    public void setCheckDate(String value) {
        checkDate = (value == null) ? "" : value;
    }

    /**
     * Get the whether the resource can be uploaded ("true" or "false").
     * @return the whether the resource can be uploaded ("true" or "false")
     */
    public String getCanBeUpload() {
        return canBeUpload;
    }

    /**
     * Set the whether the resource can be uploaded ("true" or "false").
     * @param value the whether the resource can be uploaded ("true" or "false"); null is kept as empty
     */
    public void setCanBeUpload(String value) {
        canBeUpload = (value == null) ? "" : value;
    }

    /**
     * Get the reason why the resource cannot be uploaded.
     * @return the reason why the resource cannot be uploaded
     */
    public String getCheckReason() {
        return checkReason;
    }

    /**
     * Set the reason why the resource cannot be uploaded.
     * @param value the reason why the resource cannot be uploaded; null is kept as empty
     */
    public void setCheckReason(String value) {
        checkReason = (value == null) ? "" : value;
    }

    /**
     * Get the note on the data of the resource.
     * @return the note on the data of the resource
     */
    public String getDataControl() {
        return dataControl;
    }

    /**
     * Set the note on the data of the resource.
     * @param value the note on the data of the resource; null is kept as empty
     */
    public void setDataControl(String value) {
        dataControl = (value == null) ? "" : value;
    }

    /**
     * Get the current date and time as stored for a check.
     * @return the current date, as yyyy-MM-dd HH:mm:ss
     */
    public static String getDateNow() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
    }

    /**
     * Get the message on processed image files missing for photo positions.
     * @param positionsFoundOnDisk number of photo positions with a processed image on disk, as text
     * @param photoPositions number of photo positions, as text
     * @param percentage share of the photo positions without a processed image, in percent
     * @return the message
     */
    public static String getProcessedMissingImageFilesMessage(String positionsFoundOnDisk, String photoPositions, double percentage) {
        long positions = Numbers.getLong(photoPositions, 0L);
        long missing = positions - Numbers.getLong(positionsFoundOnDisk, 0L);
        return Settings.getLanguage("mapping.cloud.message.missing_image_files", "Optimized image files missing")
                + " : " + missing + " / " + positions + " (" + Numbers.doubleToString(percentage, 2) + " %)";
    }

    /**
     * Get the message on processed image files that have no photo position.
     * @param filesNoPhotoPosition number of processed image files without a photo position, as text
     * @param filesOnDisk number of processed image files on disk, as text
     * @param percentage share of the processed image files without a photo position, in percent
     * @return the message
     */
    public static String getProcessedMissingPhotoPositionsMessage(String filesNoPhotoPosition, String filesOnDisk, double percentage) {
        long files = Numbers.getLong(filesOnDisk, 0L);
        long missing = Numbers.getLong(filesNoPhotoPosition, 0L);
        return Settings.getLanguage("mapping.cloud.message.missing_photo_positions", "Photo positions missing for optimized image files")
                + " : " + missing + " / " + files + " (" + Numbers.doubleToString(percentage, 2) + " %)";
    }

    /**
     * Get the message on photo ids that are not unique.
     * @param spherical true for the spherical images, false for the planar images
     * @return the message
     */
    public static String getNoUniquePhotoIdsMessage(boolean spherical) {
        if (spherical) {
            return Settings.getLanguage("mapping.cloud.message.no_unique_spherical_photo_ids",
                    "Photo ids of the spherical images are not unique (see metadata/no_unique_panorama_photo_ids.txt).");
        }
        return Settings.getLanguage("mapping.cloud.message.no_unique_planar_photo_ids",
                "Photo ids of the planar images are not unique (see metadata/no_unique_planar_photo_ids.txt).");
    }
}
