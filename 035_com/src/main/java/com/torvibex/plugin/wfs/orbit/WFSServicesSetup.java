/*
 * Holds changeable flags for which WFS operations accept GET or POST requests, plus an optional
 * feature limit, the supported versions and named constraint values; every operation flag starts
 * true.
 */
package com.torvibex.plugin.wfs.orbit;

import com.torvibex.plugin.wfs.model.WFSVersion;
import com.torvibex.plugin.wsc.model.WSCVersion;

import java.util.HashMap;
import java.util.Map;

/**
 * Controller data class.
 * Information about the WFS server:
 * --what operations are offered?
 * --what maximum feature count?
 * --what filter constraints?
 */
public class WFSServicesSetup {
    
    public boolean hasGetCapabilitiesGet = true;
    public boolean hasGetCapabilitiesPost = true;
    public boolean hasDescribeFeatureTypeGet = true;
    public boolean hasDescribeFeatureTypePost = true;
    public boolean hasGetFeaturesGet = true;
    public boolean hasGetFeaturesPost = true;
    public boolean hasTrasactionPost = true;

    /**
     * Stays null until assigned, because a boxed Integer has no default number.
     */
    public Integer defaultMaxFeatures;
    public WSCVersion[] supportedVersions = WFSVersion.getSupported();
    public Map<String,String[]> constraints = new HashMap<String,String[]>();
    
    /**
     * Sets only the four POST flags, so the GET flags keep their current values.
     */
    public void setPost(boolean isPost) {
        this.hasGetCapabilitiesPost = isPost;
        this.hasDescribeFeatureTypePost = isPost;
        this.hasGetFeaturesPost = isPost;
        this.hasTrasactionPost = isPost;
    }
}
