package com.torvibex.plugin.wmts.model;

import com.torvibex.plugin.wsc.model.WSCOperationsMetadata;
import com.torvibex.plugin.wsc.model.WSCVersion;
import com.torvibex.plugin.wsc.util.XMLUtil;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * WMTS capabilities document ("Capabilities" element).
 */
public class WMTSCapabilities {

    /**
     * Capabilities element
     */
    private Element element;

    /**
     * WMTS version
     */
    private WSCVersion version;

    /**
     * Initialize new WMTS capabilities
     *
     * @param element Capabilities element
     * @param version WMTS version
     */
    public WMTSCapabilities(Element element, WSCVersion version) {
        this.element = element;
        this.version = version;
    }

    /**
     * Gets the version of a capabilities document, from the "version" attribute of its root.
     *
     * @param document Capabilities document
     * @return The version, or null if it is unspecified
     */
    public static WSCVersion getDocumentVersion(Document document) {
        String versionString = XMLUtil.getAttribute(document.getDocumentElement(), "version", null);
        return (versionString != null) ? WSCVersion.parse(versionString) : null;
    }

    /**
     * Gets the WMTS version
     */
    public WSCVersion getVersion() {
        return version;
    }

    /**
     * Gets the operations metadata; its operations are not found when the document has none
     */
    public WSCOperationsMetadata getOperationsMetadata() {
        return new WSCOperationsMetadata(XMLUtil.getChild(this.element, "OperationsMetadata"), version);
    }

    /**
     * Gets the contents (layers and tile matrix sets); they are empty when the document has none
     */
    public WMTSContents getContents() {
        return new WMTSContents(XMLUtil.getChild(this.element, "Contents"), version);
    }
}
