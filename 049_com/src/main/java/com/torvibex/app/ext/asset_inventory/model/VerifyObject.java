package com.torvibex.app.ext.asset_inventory.model;

import com.torvibex.app.ext.catalog.control.AssetControls;
import com.torvibex.orbit.core.model.definition.ModelDefinition;
import com.torvibex.orbit.core.object.SpatialInformationObject;

import java.util.Date;

/**
 * An object to manage the verify object in the asset inventory extension
 */
public class VerifyObject {

    /**
     * The asset object id
     */
    private long assetObjectId;

    /**
     * The count
     */
    private long count;

    /**
     * Is the object is accepted
     */
    private boolean accepted;

    /**
     * Is the object is rejected
     */
    private boolean rejected;

    /**
     * Is the object is to review
     */
    private boolean toReview;

    /**
     * The creation date time
     */
    private Date createdDateTime;

    /**
     * The last modified date time
     */
    private Date lastModifiedDateTime;

    /**
     * The last verified date time
     */
    private Date verifiedDateTime;

    /**
     * Constructor by default
     *
     * @param assetObjectId The aseet object id
     */
    public VerifyObject(long assetObjectId) {
        this.assetObjectId = assetObjectId;
    }

    /**
     * Get the asset object Id
     *
     * @return The asset object ID
     */
    public long getAssetObjectId() {
        return this.assetObjectId;
    }

    /**
     * Get the count
     *
     * @return The count
     */
    public long getCount() {
        return this.count;
    }

    /**
     * Set the count value
     *
     * @param count The count
     */
    public void setCount(long count) {
        this.count = count;
    }

    /**
     * Is the object is rejected
     *
     * @return True the object is rejected
     */
    public boolean isRejected() {
        return this.rejected;
    }

    /***
     * Set is rejected
     *
     * @param rejected Is rejected
     */
    public void setRejected(boolean rejected) {
        this.rejected = rejected;
    }

    /**
     * Is the object is accepted
     *
     * @return True the object is accepted
     */
    public boolean isAccepted() {
        return this.accepted;
    }

    /***
     * Set is accepted
     *
     * @param accepted  Is accepted
     */
    public void setAccepted(boolean accepted) {
        this.accepted = accepted;
    }

    /**
     * Is the object is to review
     *
     * @return True the object is to review
     */
    public boolean isToReview() {
        return this.toReview;
    }

    /***
     * Set is to review
     *
     * @param toReview  Is to review
     */
    public void setToReview(boolean toReview) {
        this.toReview = toReview;
    }

    /**
     * This is empty
     *
     * @return True this object is completely blank
     */
    public boolean isEmpty() {
        // Only the three status flags are checked. Count and dates do not affect emptiness.
        if (this.accepted == false && this.rejected == false && this.toReview == false) {
            return true;
        } else{
            return false;
        }
    }

    /**
     * Get the created date time
     *
     * @return The date time or null
     */
    public Date getCreatedDateTime() {
        return this.createdDateTime;
    }

    /**
     * Get the Last modified date time
     *
     * @return The date time or null
     */
    public Date getLastModifiedDateTime() {
        return this.lastModifiedDateTime;
    }

    /**
     * Get the verified date time
     *
     * @return The date time or null
     */
    public Date getVerifiedDateTime() {
        return this.verifiedDateTime;
    }

    /**
     * Is a verify date time is defined
     *
     * @return True the date time is defined
     */
    public boolean hasVerifiedDateTime() {
        if (this.verifiedDateTime != null) {
            return true;
        } else{
            return false;
        }
    }

    /**
     * Set the 3 dates time
     *
     * @param modelDefinition  The model definition
     * @param siObject The object
     */
    public void setDateTimes(ModelDefinition modelDefinition, SpatialInformationObject siObject) {
        //We call to asset controls
        this.createdDateTime = AssetControls.getCreatedDateTime(modelDefinition, siObject);
        // The three dates are always overwritten, with null wherever AssetControls returns null.
        this.lastModifiedDateTime = AssetControls.getLastModifiedDateTime(modelDefinition, siObject);
        this.verifiedDateTime = AssetControls.getVerifyDateTime(modelDefinition, siObject);
    }

    /**
     * Set the verify status
     *
     * @param modelDefinition  The model definition
     * @param siObject The object
     */
    public void setVerifyStatus(ModelDefinition modelDefinition, SpatialInformationObject siObject) {
        // Flags are only ever set to true here, never cleared, so calling this twice can leave
        // more than one flag set.
        String status = AssetControls.getVerifyStatus(modelDefinition, siObject);
        //We check
        if (status == null) {
            return;
        }
        //Is it accepted
        if (AssetControls.isStatusAccepted(status)) {
            this.accepted = true;
            return;
        }
        //Is it rejected?
        if (AssetControls.isStatusRejected(status)) {
            this.rejected = true;
            return;
        }
        //Is it to review
        if (AssetControls.isStatusToReview(status)) {
            this.toReview = true;
            return;
        }
    }

    /**
     * Create a copy of this object
     *
     * @return The copy
     */
    public VerifyObject copyVerifyObject() {
        VerifyObject r = new VerifyObject(this.assetObjectId);
        //Copy
        r.count = this.count;
        r.accepted = this.accepted;
        r.rejected = this.rejected;
        r.toReview = this.toReview;
        // Date is mutable and only the reference is copied, so changing a date object in place
        // affects both copies.
        r.createdDateTime = this.createdDateTime;
        r.lastModifiedDateTime = this.lastModifiedDateTime;
        r.verifiedDateTime = this.verifiedDateTime;
        //return the result
        return r;
    }
}
