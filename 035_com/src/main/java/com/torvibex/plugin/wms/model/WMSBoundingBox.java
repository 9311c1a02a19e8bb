package com.torvibex.plugin.wms.model;

import com.torvibex.orbit.core.coordinate.ext2d.Coord2dDouble;
import com.torvibex.orbit.core.object.spatial.SpatialBounds;
import com.torvibex.plugin.wsc.model.WSCVersion;
import com.torvibex.plugin.wsc.util.CRSUtil;
import com.torvibex.plugin.wsc.util.XMLUtil;
import com.torvibex.tool.Numbers;

import java.util.List;

import org.w3c.dom.Element;

/**
 * Common interface access to different CRS bounding boxes in different versions of the WMS capabilities document.
 * Beware of CRS string parsing and axis order in versions 1.3.0 !
 */
public abstract class WMSBoundingBox {
    /**
     * The bounding box element.
     */
    protected Element xmlElement;

    /**
     * The WMS version.
     */
    protected WSCVersion version;

     /**
     * Instanciates a WMSBoundingBox.
     */
    public WMSBoundingBox(Element xmlElement, WSCVersion version) {
        this.xmlElement = xmlElement;
        this.version = version;
    }

    /**
     * Gets this bounding box element (SRS or CRS + BoundingBox attributes).
     */
    public Element getElement() {
        return xmlElement;
    }

    /**
     * Gets this bounding box WMSVersion.
     */
    public WSCVersion getVersion() {
        return version;
    }

    /**
     * Gets this bounding box CRS.
     */
    public abstract String getCRS();

    /**
     * Gets this bounding box limits (minx,miny,maxx,maxy).
     */
    public abstract double[] getLimits();

    /**
     * Gets this bounding box bounds.
     */
    public SpatialBounds getBounds() {
        // Needs at least four values. Index 0 and 1 form the min corner, index 2 and 3 the max
        // corner.
        double[] limits = getLimits();
        SpatialBounds result = new SpatialBounds();
        result.addCoordinate(new Coord2dDouble(limits[0], limits[1]));
        result.addCoordinate(new Coord2dDouble(limits[2], limits[3]));
        return result;
    }

    /**
     * Tells whether two CRS are equivalent.
     *
     * @param crs1 The first CRS.
     * @param crs2 The second CRS.
     * @return True if equivalent, else false.
     */
    public static boolean sameCRS(String crs1, String crs2) {
        // A null CRS never matches anything, not even another null.
        if (crs1 == null || crs2 == null) {
            return false;
        }
        crs1 = CRSUtil.parseOrbitCRS(crs1);
        crs2 = CRSUtil.parseOrbitCRS(crs2);
        // After parsing, two null results also count as the same CRS, because of the reference
        // test.
        return (crs1 == crs2) || (crs1 != null && crs2 != null && crs1.equals(crs2));
    }

    /**
     * Gets the resolution as [resx,resy].
     *
     * @return Null if no resolution is available.
     */
    public double[] getResolution() {
        // Both attributes must be present. If either one is missing, the result is null rather
        // than a half-filled array.
        String resx = XMLUtil.getAttribute(xmlElement, "resx", null);
        if (resx == null) {
            return null;
        }
        String resy = XMLUtil.getAttribute(xmlElement, "resy", null);
        if (resy == null) {
            return null;
        }
        return new double[]{Numbers.getDouble(resx), Numbers.getDouble(resy)};
    }

    /**
     * Replaces the bounding box of "list" having the same CRS as "box", else appends "box".
     *
     * @param list List to append.
     * @param box  Object to add.
     */
    public static void add(List<WMSBoundingBox> list, WMSBoundingBox box) {
        // Only the first box with a matching CRS is replaced, and it keeps its position. A later
        // box therefore overrides an earlier one for the same CRS.
        for (int i = 0; i < list.size(); i++) {
            if (sameCRS(list.get(i).getCRS(), box.getCRS())) {
                list.set(i, box);
                return;
            }
        }
        list.add(box);
    }

    /**
     * Finds an element.
     *
     * @param list List to read.
     * @param crs  Searched SRS/CRS.
     * @return The searched object.
     */
    public static WMSBoundingBox find(List<WMSBoundingBox> list, String crs) {
        // Returns the first box whose CRS matches under sameCRS, or null if none does.
        for (int i = 0; i < list.size(); i++) {
            if (sameCRS(list.get(i).getCRS(), crs)) {
                return list.get(i);
            }
        }
        return null;
    }
}
