package com.torvibex.plugin.wsc.model;

import com.torvibex.plugin.ogc.model.OGCPosition2D;

import org.w3c.dom.Element;

/**
 * This class manages the WGS84 bounding box nodes, whose corners are written as longitude then
 * latitude.
 */
public final class WSCWGS84BoundingBox extends WSCBoundingBox {

    /**
     * Creates a WGS84 bounding box bean.
     * @param element WGS84BoundingBox element.
     * @param version Capabilities version.
     */
    public WSCWGS84BoundingBox(final Element element, final WSCVersion version) {
        super(element, version);
    }

    /**
     * Gets the lower corner.
     * @return The south-west position, or null when the corner is missing.
     */
    public OGCPosition2D getLowerCorner() {
        double[] corner = getCorner("LowerCorner");
        return (corner == null) ? null : new OGCPosition2D(corner[0], corner[1]);
    }

    /**
     * Gets the upper corner.
     * @return The north-east position, or null when the corner is missing.
     */
    public OGCPosition2D getUpperCorner() {
        double[] corner = getCorner("UpperCorner");
        return (corner == null) ? null : new OGCPosition2D(corner[0], corner[1]);
    }
}
