/*
 * Reads a layer's geographic extent, always reported under EPSG:4326. Before WMS 1.2.0 the limits
 * come from the minx, miny, maxx and maxy attributes of "LatLonBoundingBox"; from 1.2.0 on they
 * come from the text of the west, south, east and north bound children of
 * "EX_GeographicBoundingBox". WMSLayer uses this box to add the geographic CRS and as a fallback
 * when no "BoundingBox" matches a requested CRS.
 */
package com.torvibex.plugin.wms.model;

import com.torvibex.plugin.wsc.model.WSCVersion;
import com.torvibex.plugin.wsc.util.XMLUtil;
import com.torvibex.tool.Numbers;

import org.w3c.dom.Element;

/**
 * Common interface access to different versions of the EX_Geographic access.
 * Beware of CRS string parsing and axis order in versions 1.3.0 !
 */
public final class WMSGeographicBoundingBox extends WMSBoundingBox {
    /**
     * Geographic CRS.
     */
    public static final String GEOGRAPHIC_CRS = "EPSG:4326";

    /**
     * Instanciates the object.
     */
    public WMSGeographicBoundingBox(Element element, WSCVersion version) {
        super(element, version);
    }

    /**
     * Gets the CRS (4326).
     */
    @Override
    public final String getCRS() {
        return GEOGRAPHIC_CRS;
    }

    /**
     * Gets the limits.
     */
    @Override
    public final double[] getLimits() {
        double minx;
        double miny;
        double maxx;
        double maxy;
        if (version.before(WMSVersion.V120)) {
            minx = Numbers.getDouble(XMLUtil.getAttribute(xmlElement, "minx", null));
            miny = Numbers.getDouble(XMLUtil.getAttribute(xmlElement, "miny", null));
            maxx = Numbers.getDouble(XMLUtil.getAttribute(xmlElement, "maxx", null));
            maxy = Numbers.getDouble(XMLUtil.getAttribute(xmlElement, "maxy", null));
        } else {
            // Longitude is x and latitude is y, so west -10, south 35, east 5 and north 60 give
            // the limits {-10, 35, 5, 60}.
            minx = Numbers.getDouble(XMLUtil.getValue(XMLUtil.getChild(xmlElement, "westBoundLongitude"), null));
            miny = Numbers.getDouble(XMLUtil.getValue(XMLUtil.getChild(xmlElement, "southBoundLatitude"), null));
            maxx = Numbers.getDouble(XMLUtil.getValue(XMLUtil.getChild(xmlElement, "eastBoundLongitude"), null));
            maxy = Numbers.getDouble(XMLUtil.getValue(XMLUtil.getChild(xmlElement, "northBoundLatitude"), null));
        }
        return new double[]{minx, miny, maxx, maxy};
    }
}
