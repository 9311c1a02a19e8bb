package com.torvibex.plugin.wms.model;

import com.torvibex.plugin.wsc.model.WSCVersion;
import com.torvibex.plugin.wsc.util.CRSPreferences;
import com.torvibex.plugin.wsc.util.XMLUtil;
import com.torvibex.tool.XMLDocuments;

import org.w3c.dom.Element;

/**
 * Class for the "Capability" element.
 */
public final class WMSCapability {
    /**
     * Thin wrapper over the "Capability" element. The preferences are only passed on to the
     * layers.
     */
    private Element element;
    private WSCVersion version;
    private CRSPreferences preferences;

    /**
     * Instanciates the object.
     *
     * @param element     The "Capability" element.
     * @param version     The WMS version.
     * @param preferences CRS preferences.
     */
    public WMSCapability(Element element,
                         WSCVersion version,
                         CRSPreferences preferences) {
        this.element = element;
        this.version = version;
        this.preferences = preferences;
    }

    /**
     * Gets the "Capability" element.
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
     * Gets the "Request" element.
     */
    public final Element getRequest() {
        return XMLUtil.getChild(element, "Request");
    }

    /**
     * Gets the HTTP URL of a request in the "Request" element.
     *
     * @param request Request name: "GetCapabilities", "GetMap", ...
     * @param subtype HTTP method element name, such as "Get"
     * @param defURL  URL by default if not found.
     */
    public final String getRequestURL(String request,
                                      String subtype,
                                      String defURL) {
        // Walks Request/<request>/DCPType/HTTP/<subtype>/OnlineResource. If any step is missing,
        // defURL is returned. For example, ("GetMap", "Get", d) reads the href under
        // Request/GetMap/DCPType/HTTP/Get.
        Element requestElement = getRequest();
        if (requestElement == null) {
            return defURL;
        }
        requestElement = XMLDocuments.getChildElement(requestElement, request);
        if (requestElement == null) {
            return defURL;
        }
        requestElement = XMLDocuments.getChildElement(requestElement, "DCPType");
        if (requestElement == null) {
            return defURL;
        }
        requestElement = XMLDocuments.getChildElement(requestElement, "HTTP");
        if (requestElement == null) {
            return defURL;
        }
        requestElement = XMLDocuments.getChildElement(requestElement, subtype);
        if (requestElement == null) {
            return defURL;
        }
        requestElement = XMLDocuments.getChildElement(requestElement, "OnlineResource");
        if (requestElement == null) {
            return defURL;
        }
        // The attribute is looked up by the literal name "xlink:href".
        return XMLDocuments.getAttributeValue(requestElement, "xlink:href", defURL);
    }

    /**
     * Gets the "Exception" element.
     */
    public final Element getException() {
        return XMLUtil.getChild(element, "Exception");
    }

    /**
     * Gets the list of vendor specific capabilities elements.
     */
    public final Element[] getExtendedCapabilities() {
        // The element name depends on the version: "VendorSpecificCapabilities" before 1.3.0,
        // "_ExtendedCapabilities" after.
        String path = version.before(WMSVersion.V130) ? "VendorSpecificCapabilities" : "_ExtendedCapabilities";
        return XMLUtil.getChildren(element, path);
    }

    /**
     * Get the root layer.
     */
    public final WMSLayer getLayer() {
        Element element = XMLUtil.getChild(this.element, "Layer");
        if (element == null) {
            return null;
        }
        // The root layer has a null parent, which is where every inherited lookup in WMSLayer
        // stops.
        return new WMSLayer(null, element, version, preferences);
    }
}
