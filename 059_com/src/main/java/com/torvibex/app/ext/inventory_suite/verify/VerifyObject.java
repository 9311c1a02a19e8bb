package com.torvibex.app.ext.inventory_suite.verify;

import com.torvibex.app.ext.inventory_suite.InventorySuiteClient;
import com.torvibex.app.ext.inventory_suite.client.RequiredAttributes;
import com.torvibex.orbit.core.model.definition.ModelDefinition;
import com.torvibex.orbit.core.object.SpatialInformationObject;
import java.text.ParseException;
import java.util.Date;

/**
 * One inventory object in the verification list: its object id, its place (count) in the
 * filtered list, its verify status and its create, modify and verify date-times.
 */
public class VerifyObject {

    private final long ogObjectId;
    private long count;
    private boolean accepted;
    private boolean rejected;
    private boolean toReview;
    private Date createDateTime;
    private Date modifyDateTime;
    private Date verifyDateTime;

    /**
     * Creates a verify object for an inventory object.
     * @param ogObjectId the OG_OBJ_ID of the object
     */
    public VerifyObject(long ogObjectId) {
        this.ogObjectId = ogObjectId;
    }

    /** @return the OG_OBJ_ID of the object */
    public long getOgObjectId() { return ogObjectId; }

    /** @return the place of the object in the filtered list, from 1 */
    public long getCount() { return count; }

    /** @param count the place of the object in the filtered list */
    public void setCount(long count) { this.count = count; }

    /** @return whether the object is accepted */
    public boolean isAccepted() { return accepted; }

    /** @param accepted whether the object is accepted */
    public void setAccepted(boolean accepted) { this.accepted = accepted; }

    /** @return whether the object is rejected */
    public boolean isRejected() { return rejected; }

    /** @param rejected whether the object is rejected */
    public void setRejected(boolean rejected) { this.rejected = rejected; }

    /** @return whether the object is to be reviewed */
    public boolean isToReview() { return toReview; }

    /** @param toReview whether the object is to be reviewed */
    public void setToReview(boolean toReview) { this.toReview = toReview; }

    /** @return true when the object has no verify status yet */
    public boolean isEmpty() { return !accepted && !rejected && !toReview; }

    /** @return true when the object was verified at some time */
    public boolean hasVerifiedDateTime() { return verifyDateTime != null; }

    /** @return the create date-time, or null */
    public Date getCreateDateTime() { return createDateTime; }

    /** @return the last-modified date-time, or null */
    public Date getModifyDateTime() { return modifyDateTime; }

    /** @return the verify date-time, or null */
    public Date getVerifyDateTime() { return verifyDateTime; }

    /**
     * Reads the create, last-modified and verify date-times of the object from its AIM attributes.
     * @param definition the model definition of the theme data set
     * @param objectInfo the object
     * @throws ParseException when a date-time value is not in the time-stamp format
     */
    public void setDateTimes(ModelDefinition definition, SpatialInformationObject objectInfo) throws ParseException {
        createDateTime = readDate(definition, objectInfo, RequiredAttributes.AIM_CREATE_DATE_TIME);
        modifyDateTime = readDate(definition, objectInfo, RequiredAttributes.AIM_LAST_MOD_DATE_TIME);
        verifyDateTime = readDate(definition, objectInfo, RequiredAttributes.AIM_VERIFY_DATE_TIME);
    }

    /* A date attribute is a Date, or text in the time-stamp format; empty text is no date. */
    private static Date readDate(ModelDefinition definition, SpatialInformationObject objectInfo, String attribute) throws ParseException {
        Object value = InventorySuiteClient.getAttributeValue(definition, objectInfo, attribute);
        if (value instanceof Date) {
            return (Date) value;
        }
        if (value == null || value.toString().trim().isEmpty()) {
            return null;
        }
        synchronized (InventorySuiteClient.TIMESTAMP_FORMAAT) {
            return InventorySuiteClient.TIMESTAMP_FORMAAT.parse(value.toString().trim());
        }
    }

    /**
     * @return a copy with the same id, count, status and date-times
     */
    public VerifyObject copyVerifyObject() {
        VerifyObject copy = new VerifyObject(ogObjectId);
        copy.count = count;
        copy.accepted = accepted;
        copy.rejected = rejected;
        copy.toReview = toReview;
        copy.createDateTime = createDateTime;
        copy.modifyDateTime = modifyDateTime;
        copy.verifyDateTime = verifyDateTime;
        return copy;
    }
}
