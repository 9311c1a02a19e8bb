/*
 * Reads one "BoundingBox" element of a layer: the CRS code comes from the "SRS" attribute before
 * WMS 1.2.0 and from the "CRS" attribute from 1.2.0 on, and the four limits come from its minx,
 * miny, maxx and maxy attributes. The base class turns these limits into bounds and uses the CRS
 * to match or replace boxes in a list.
 */
package com.torvibex.plugin.wms.model;

import com.torvibex.plugin.wsc.model.WSCVersion;
import com.torvibex.plugin.wsc.util.CRSPreferences;
import com.torvibex.plugin.wsc.util.XMLUtil;
import com.torvibex.tool.Numbers;

import org.w3c.dom.Element;

/**
 * Class representing the "BoundingBox" element with its SRS or CRS attribute.
 */
public final class WMSBoundingBoxCRS extends WMSBoundingBox {
    private CRSPreferences preferences;

    /**
     * Instanciates the object.
     */
    public WMSBoundingBoxCRS(Element element,
                             WSCVersion version,
                             CRSPreferences preferences) {
        super(element, version);
        this.preferences = preferences;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final String getCRS() {
        String crs = version.before(WMSVersion.V120) ? "SRS" : "CRS";
        return XMLUtil.getAttribute(xmlElement, crs, null);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final double[] getLimits() {
        // Values are kept in attribute order with no axis swap; WMSLayer.getBoundsForCRS swaps
        // them when the CRS axis order is reversed.
        double minx = Numbers.getDouble(XMLUtil.getAttribute(xmlElement, "minx", null));
        double miny = Numbers.getDouble(XMLUtil.getAttribute(xmlElement, "miny", null));
        double maxx = Numbers.getDouble(XMLUtil.getAttribute(xmlElement, "maxx", null));
        double maxy = Numbers.getDouble(XMLUtil.getAttribute(xmlElement, "maxy", null));
        return new double[]{minx, miny, maxx, maxy};
    }
}
