package com.torvibex.plugin.wsc.model;

import com.torvibex.orbit.core.object.spatial.SpatialBounds;
import com.torvibex.plugin.wsc.util.XMLUtil;
import com.torvibex.tool.Numbers;
import com.torvibex.tool.Strings;

import org.w3c.dom.Element;

/**
 * This class manages the bounding box nodes (LowerCorner and UpperCorner), common to OWS
 * capabilities documents.
 */
public class WSCBoundingBox {
    /** BoundingBox element. */
    private Element element;
    /** Capabilities version. */
    private WSCVersion version;

    /**
     * Creates a bounding box bean.
     * @param element BoundingBox element.
     * @param version Capabilities version.
     */
    public WSCBoundingBox(final Element element, final WSCVersion version) {
        this.element = element;
        this.version = version;
    }

    /**
     * Gets the value of the "crs" attribute.
     * @return The CRS name, or null.
     */
    public final String getCRS() {
        return XMLUtil.getAttribute(this.element, "crs", null);
    }

    /**
     * Gets the bounds, with the coordinates in the order the corners are written.
     * @return The bounds, invalid when a corner is missing.
     */
    public final SpatialBounds toSpatialBounds() {
        SpatialBounds bounds = new SpatialBounds();
        double[] lower = getCorner("LowerCorner");
        double[] upper = getCorner("UpperCorner");
        if ((lower != null) && (upper != null)) {
            bounds.addXY(lower[0], lower[1]);
            bounds.addXY(upper[0], upper[1]);
        }
        return bounds;
    }

    /**
     * Reads a corner, such as "-10.5 35.0".
     * @param name Corner element name.
     * @return The first two coordinates, or null when the corner is missing or short.
     */
    protected final double[] getCorner(final String name) {
        String value = XMLUtil.getChildValue(this.element, name);
        if (value == null) {
            return null;
        }
        String[] tokens = Strings.split(value, " \t\r\n");
        if (tokens.length < 2) {
            return null;
        }
        return new double[] { Numbers.getDouble(tokens[0], 0.0), Numbers.getDouble(tokens[1], 0.0) };
    }
}
