package com.torvibex.plugin.wms.model;

import com.torvibex.plugin.wsc.model.WSCVersion;
import com.torvibex.plugin.wsc.util.XMLUtil;

import java.util.List;

import org.w3c.dom.Element;

/**
 * Class for the "Dimension" element.
 */
public final class WMSDimension {
    /**
     * Thin wrapper over one "Dimension" element. The version decides which attributes are read.
     */
    private Element element;
    private WSCVersion version;

    /**
     * Instanciates the object.
     *
     * @param element The "Dimension" element.
     * @param version The WMS version.
     */
    public WMSDimension(Element element, WSCVersion version) {
        this.element = element;
        this.version = version;
    }

    /**
     * Gets the "dimension" element.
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
     * Gets the value of the "name" attribute.
     */
    public final String getName() {
        return XMLUtil.getAttribute(element, "name", null);
    }

    /**
     * Gets the value of the "units" attribute.
     */
    public final String getUnits() {
        return XMLUtil.getAttribute(element, "units", null);
    }

    /**
     * Gets the value of the "unitSymbol" attribute.
     */
    public final String getUnitSymbol() {
        return XMLUtil.getAttribute(element, "unitSymbol", null);
    }

    /**
     * Gets the value of the "default" attribute.
     */
    public final String getDefault() {
        // Before 1.2.0 this attribute is not read at all, so the result is null even if the XML
        // has one.
        if (version.before(WMSVersion.V120)) {
            return null;
        }
        return XMLUtil.getAttribute(element, "default", null);
    }

    /**
     * Gets the value of the "multipleValues" attribute.
     */
    public final boolean getMultipleValues() {
        // Before 1.2.0 the result is always false, whatever the XML holds. The same applies to the
        // next two flags.
        if (version.before(WMSVersion.V120)) {
            return false;
        }
        return XMLUtil.getBooleanAttribute(element, "multipleValues", false);
    }

    /**
     * Gets the value of the "nearestValue" attribute.
     */
    public final boolean getNearestValue() {
        if (version.before(WMSVersion.V120)) {
            return false;
        }
        return XMLUtil.getBooleanAttribute(element, "nearestValue", false);
    }

    /**
     * Gets the value of the "current" attribute.
     */
    public final boolean getCurrent() {
        if (version.before(WMSVersion.V120)) {
            return false;
        }
        return XMLUtil.getBooleanAttribute(element, "current", false);
    }

    /**
     * Add an element to the list, replacing the one with the same name.
     *
     * @param list    List to edit.
     * @param element Element to add.
     */
    public static void add(List<WMSDimension> list, WMSDimension element) {
        // Names are matched case-insensitively, and the first match is replaced in place. Every
        // entry already in the list needs a non-null name, because equalsIgnoreCase is called on
        // it. A new element with a null name never matches, so it is appended.
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i).getName().equalsIgnoreCase(element.getName())) {
                list.set(i, element);
                return;
            }
        }
        list.add(element);
    }
}
