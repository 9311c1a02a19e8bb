package com.torvibex.plugin.wms.model;

import com.torvibex.plugin.wsc.model.WSCVersion;
import com.torvibex.plugin.wsc.util.XMLUtil;

import org.w3c.dom.Element;

/**
 * Class for the "Service" element.
 */
public final class WMSService {
    /**
     * Thin wrapper over the "Service" element. The version gates the limit fields.
     */
    private Element element;
    private WSCVersion version;

    /**
     * Instanciates the object.
     *
     * @param element The "Service" element.
     * @param version The WMS version.
     */
    public WMSService(Element element, WSCVersion version) {
        this.element = element;
        this.version = version;
    }

    /**
     * Gets the "Service" element.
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
     * Gets the value of the "Name" element.
     */
    public final String getName() {
        return XMLUtil.getChildValue(element, "Name");
    }

    /**
     * Gets the value of the "Title" element.
     */
    public final String getTitle() {
        return XMLUtil.getChildValue(element, "Title");
    }

    /**
     * Gets the value of the "Abstract" element.
     */
    public final String getAbstract() {
        return XMLUtil.getChildValue(element, "Abstract");
    }

    /**
     * Gets the "KeywordList" element.
     */
    public final Element getKeywordList() {
        return XMLUtil.getChild(element, "KeywordList");
    }

    /**
     * Gets the "ContactInformation" element.
     */
    public final Element getContactInformation() {
        return XMLUtil.getChild(element, "ContactInformation");
    }

    /**
     * Gets the value of the "LayerLimit" element.
     */
    public final int getLayerLimit() {
        // 0 means both "older than 1.2.0" and "element absent", so callers cannot tell these
        // apart. Non-integer text throws NumberFormatException. The same holds for MaxWidth and
        // MaxHeight.
        if (version.before(WMSVersion.V120)) {
            return 0;
        }
        String result = XMLUtil.getChildValue(element, "LayerLimit");
        return result == null ? 0 : Integer.parseInt(result);
    }

    /**
     * Gets the value of the "MaxWidth" element.
     */
    public final int getMaxWidth() {
        if (version.before(WMSVersion.V120)) {
            return 0;
        }
        String result = XMLUtil.getChildValue(element, "MaxWidth");
        return result == null ? 0 : Integer.parseInt(result);
    }

    /**
     * Gets the value of the "MaxHeight" element.
     */
    public final int getMaxHeight() {
        if (version.before(WMSVersion.V120)) {
            return 0;
        }
        String result = XMLUtil.getChildValue(element, "MaxHeight");
        return result == null ? 0 : Integer.parseInt(result);
    }
}
