/*
 * Settings for finding photos inside an area, with kind, direction, tag, time and camera filters.
 */
package com.torvibex.orbitx.publisher.mobile;

import com.torvibex.orbit.core.object.spatial.CRSSpatialBounds;
import com.torvibex.orbitx.publisher.publics.TimePeriod;

public class FindPhotosInAreaParameters {

    public CRSSpatialBounds bounds;
    public boolean returnSphericals = false;
    public boolean returnPlanars = false;
    public boolean returnObjectsInCircle;
    public String directionFilter = null;
    public String tagFilter = null;
    public TimePeriod timeFilter = null;
    public String[] cameraFilter = null;

    /**
     * Both group flags start false, as uninitialized Java boolean fields do.
     */
    public boolean tagFilterApplyOnResourceGroupChildren;
    public boolean timeFilterApplyOnResourceGroupChildren;

    /**
     * Copy Attributes From FindClosestPhotoParameters
     */
    public void copyFrom(FindClosestPhotoParameters parameters) {
        // Copies only the kind and filter settings, while bounds, returnObjectsInCircle and
        // cameraFilter keep their own values. timeFilter ends up shared by reference with the
        // source.
        this.returnSphericals = parameters.returnSphericals;
        this.returnPlanars = parameters.returnPlanars;
        this.directionFilter = parameters.directionFilter;
        this.tagFilter = parameters.tagFilter;
        this.tagFilterApplyOnResourceGroupChildren = parameters.tagFilterApplyOnResourceGroupChildren;
        this.timeFilter = parameters.timeFilter;
        this.timeFilterApplyOnResourceGroupChildren = parameters.timeFilterApplyOnResourceGroupChildren;
    }
}
