package com.torvibex.plugin.wfs.model;

import com.torvibex.plugin.wsc.model.WSCVersion;
import com.torvibex.plugin.wsc.util.XMLUtil;

import org.w3c.dom.Element;

/**
 * List of the feature types that a WFS service offers.
 */
public final class WFSFeatureTypeList {
    /** FeatureTypeList element, or null when the document has none. */
    private Element element;
    /** WFS version. */
    private WSCVersion version;

    /**
     * Creates a feature type list.
     * @param element FeatureTypeList element, or null.
     * @param version WFS version.
     */
    public WFSFeatureTypeList(final Element element, final WSCVersion version) {
        this.element = element;
        this.version = version;
    }

    /**
     * Gets the feature types, in document order.
     * @return The feature types; empty when the document has no feature type list.
     */
    public WFSFeatureType[] getFeatureTypes() {
        if (this.element == null) {
            return new WFSFeatureType[0];
        }
        Element[] elements = XMLUtil.getChildren(this.element, "FeatureType");
        WFSFeatureType[] featureTypes = new WFSFeatureType[elements.length];
        for (int i = 0; i < elements.length; i++) {
            featureTypes[i] = new WFSFeatureType(elements[i], this.version);
        }
        return featureTypes;
    }
}
