package com.torvibex.plugin.wms.model;

import com.torvibex.plugin.wsc.model.WSCVersion;
import com.torvibex.plugin.wsc.util.CRSPreferences;
import com.torvibex.plugin.wsc.util.XMLUtil;

import org.w3c.dom.Element;

/**
 * Class for the "WMS_Capabilities" document element.
 */
public final class WMSCapabilities {
    /**
     * Thin wrapper over the DOM element. Nothing is cached; every getter reads the element again.
     */
    private Element element;
    private WSCVersion version;
    private CRSPreferences preferences;

    /**
     * Instanciates the object.
     *
     * @param element     The "WMS_Capabilities" element.
     * @param version     The WMS version.
     * @param preferences CRS preferences.
     */
    public WMSCapabilities(Element element,
                           WSCVersion version,
                           CRSPreferences preferences) {
        this.element = element;
        this.version = version;
        this.preferences = preferences;
    }

    /**
     * Gets the "WMS_Capabilities" element.
     */
    public final Element getElement() {
        return element;
    }

    /**
     * Gets the WMS version.
     */
    public final WSCVersion getVersion() {
        return version;
    }

    /**
     * Gets the "Service" object.
     */
    public final WMSService getService() {
        // A new WMSService is built on each call. Returns null when the document has no "Service"
        // child.
        Element element = XMLUtil.getChild(this.element, "Service");
        if (element == null) {
            return null;
        }
        return new WMSService(element, version);
    }

    /**
     * Gets the "Capability" object.
     */
    public final WMSCapability getCapability() {
        Element element = XMLUtil.getChild(this.element, "Capability");
        if (element == null) {
            return null;
        }
        // The preferences are passed on so that every layer below can use them for axis-order
        // checks.
        return new WMSCapability(element, version, preferences);
    }

    /**
     * Gets the value of the "UpdateSequence" attribute.
     */
    public final String getUpdateSequence() {
        return XMLUtil.getAttribute(element, "UpdateSequence", null);
    }

}
