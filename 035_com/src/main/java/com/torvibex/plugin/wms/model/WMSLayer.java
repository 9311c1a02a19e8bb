package com.torvibex.plugin.wms.model;

import com.torvibex.orbit.core.coordinate.ext2d.Coord2dDouble;
import com.torvibex.orbit.core.coordinate.system.CRSFactory;
import com.torvibex.orbit.core.object.spatial.SpatialBounds;
import com.torvibex.plugin.wsc.model.WSCVersion;
import com.torvibex.plugin.wsc.util.CRSPreferences;
import com.torvibex.plugin.wsc.util.CRSUtil;
import com.torvibex.plugin.wsc.util.XMLUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;

import org.w3c.dom.Element;

/**
 * Class for the "Layer" element.
 */
public final class WMSLayer {
    /**
     * The parent link drives inheritance. Most lookups below walk up to the root or merge the
     * ancestors' values first.
     */
    private WMSLayer parent;
    private Element element;
    private WSCVersion version;
    private CRSPreferences preferences;

    /**
     * Instanciates the object.
     *
     * @param parent      Can be null for a root layer.
     * @param element     The "Layer" element.
     * @param version     The WMS version.
     * @param preferences CRS preferences.
     */
    public WMSLayer(WMSLayer parent,
                    Element element,
                    WSCVersion version,
                    CRSPreferences preferences) {
        this.parent = parent;
        this.element = element;
        this.version = version;
        this.preferences = preferences;
    }

    /**
     * Gets the parent layer. Can be null for a root one.
     */
    public final WMSLayer getParent() {
        return parent;
    }

    /**
     * Gets the "layer" element.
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
     * Gets the list of children layers (may be empty).
     */
    public final WMSLayer[] getChildren() {
        // Fresh wrappers are built on each call, so two calls never return the same WMSLayer
        // objects.
        Element[] xml = XMLUtil.getChildren(element, "Layer");
        WMSLayer[] result = new WMSLayer[xml.length];
        for (int i = 0; i < xml.length; i++) {
            result[i] = new WMSLayer(this, xml[i], version, preferences);
        }
        return result;
    }

    /**
     * Finds a layer with a given name (case-insensitive).
     * This layer is checked first, then its children depth-first; the first match is returned.
     *
     * @param name Name to search.
     * @return The layer found, else null.
     */
    public final WMSLayer findByName(String name) {
        // Layers without a Name are skipped but still searched below. The search is depth-first
        // and this layer comes first.
        String layerName = getName();
        if (layerName != null && layerName.equalsIgnoreCase(name)) {
            return this;
        }
        WMSLayer[] children = getChildren();
        for (int i = 0; i < children.length; i++) {
            WMSLayer result = children[i].findByName(name);
            if (result != null) {
                return result;
            }
        }
        return null;
    }

    /**
     * Finds a layer with a given title (case-insensitive).
     * This layer is checked first, then its children depth-first; the first match is returned.
     *
     * @param title Title to search.
     * @return The layer found, else null.
     */
    public final WMSLayer findByTitle(String title) {
        String layerTitle = getTitle();
        if (layerTitle != null && layerTitle.equalsIgnoreCase(title)) {
            return this;
        }
        WMSLayer[] children = getChildren();
        for (int i = 0; i < children.length; i++) {
            WMSLayer result = children[i].findByTitle(title);
            if (result != null) {
                return result;
            }
        }
        return null;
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
     * Adds the CRS from a string.
     *
     * @param result Result string list.
     * @param crs    String containing one or more SRSs.
     */
    private static void addUniqueToken(List<String> result,
                                       String crs) {
        // Null and blank input add nothing.
        if (crs == null) {
            return;
        }
        crs = crs.trim();
        if (crs.length() == 0) {
            return;
        }

        // If 1 SRS left
        if (crs.indexOf(' ') < 0) {
            boolean found = false;
            for (Iterator<String> iterator = result.iterator(); iterator.hasNext(); ) {
                String other = iterator.next();
                if (other.equalsIgnoreCase(crs)) {
                    found = true;
                    break;
                }
            }
            if (!found) {
                result.add(crs);
            }
            return;
        }

        // Else multiple SRS, each separated with ' ' to be treated
        StringTokenizer tokens = new StringTokenizer(crs, " ");
        while (tokens.hasMoreTokens()) {
            addUniqueToken(result, tokens.nextToken());
        }
    }

    /**
     * Gets the list of CRSs/SRSs from <layer>'s [SRS] or ([CRS],...) elements.
     *
     * @param result List<String>.
     */
    public final void getCRS(List<String> result) {
        // Appends to result without clearing it. This layer's codes come first, then each
        // ancestor's, with duplicates dropped case-insensitively.
        WMSLayer current = this;
        while (true) {
            // Add SRS/CRS
            if (current.version.before(WMSVersion.V111)) {
                // Add each SRS once
                String[] srss = XMLUtil.getChildValues(current.element, "SRS");
                for (int i = 0; i < srss.length; i++) {
                    addUniqueToken(result, srss[i]);
                }
            } else {
                // 1.1.1 up to 1.2.0 also reads "SRS"; only from 1.2.0 on is the element "CRS".
                if (current.version.before(WMSVersion.V120)) {
                    // Add each SRS once
                    String[] srss = XMLUtil.getChildValues(current.element, "SRS");
                    for (int i = 0; i < srss.length; i++) {
                        addUniqueToken(result, srss[i]);
                    }
                } else {
                    // Add each CRS once
                    String[] crss = XMLUtil.getChildValues(current.element, "CRS");
                    for (int i = 0; i < crss.length; i++) {
                        addUniqueToken(result, crss[i]);
                    }
                }
            }

            // A geographic box implies the geographic CRS
            if (current.getGeographicBoundingBox() != null) {
                // The lower-case form cannot duplicate an existing "EPSG:4326", because
                // addUniqueToken compares ignoring case. getGeographicBoundingBox already climbs
                // the ancestors, so an inherited box also triggers this.
                addUniqueToken(result, "epsg:4326");
            }

            // Try parent
            if (current.parent == null) {
                return;
            }
            current = current.parent;
        }
    }

    /**
     * Gets the "GeographicBoundingBox" element, else the "LatLonBoundingBox" element for v1.0.0 & 1.1.1.
     *
     * @return Can return null for no box found.
     */
    public final WMSGeographicBoundingBox getGeographicBoundingBox() {
        WMSLayer current = this;
        while (true) {
            // The nearest box in the ancestry wins. Each layer's own version picks the element
            // name.
            String boxName = current.version.before(WMSVersion.V120) ? "LatLonBoundingBox" : "EX_GeographicBoundingBox";
            Element boxElement = XMLUtil.getChild(current.element, boxName);
            if (boxElement != null) {
                return new WMSGeographicBoundingBox(boxElement, current.version);
            }

            // Try parent
            if (current.parent == null) {
                return null;
            }
            current = current.parent;
        }
    }

    /**
     * Gets the list of "BoundingBox" elements.
     */
    public final void getBoundingBox(List<WMSBoundingBox> result) {
        // Parent elements first
        if (parent != null) {
            // Ancestors come first, so WMSBoundingBox.add lets this layer's box for a CRS replace
            // an inherited one at the same position.
            parent.getBoundingBox(result);
        }
        Element[] elements = XMLUtil.getChildren(element, "BoundingBox");
        for (int i = 0; i < elements.length; i++) {
            WMSBoundingBox.add(result, new WMSBoundingBoxCRS(elements[i], version, preferences));
        }
    }

    /**
     * Gets the bounds of this layer in the CRS with the given numeric code.
     *
     * @param crs Numeric CRS code.
     */
    public final SpatialBounds getBoundsForCRS(String crs) {
        // Returns null when no box matches and no geographic box exists anywhere in the ancestry.
        SpatialBounds result = null;

        // The code must be valid
		CRSFactory.isSwappedCRS(Integer.parseInt(crs));

        // Try using boxes
        List<WMSBoundingBox> boxes = new ArrayList<WMSBoundingBox>();
        getBoundingBox(boxes);
        WMSBoundingBox box = WMSBoundingBox.find(boxes, crs);
        if (box != null) {
            result = box.getBounds();
            // When the axis order is reversed, x and y are swapped on both corners. For example, a
            // box stored as min (35,-10) max (50,5) becomes min (-10,35) max (5,50).
            if (CRSUtil.isAxisOrderReversed(version, null, crs, preferences)) {
                Coord2dDouble min = result.getMin2D();
                Coord2dDouble max = result.getMax2D();
                result.clear();
                result.addXY(min.getY(), min.getX());
                result.addXY(max.getY(), max.getX());
            }
        }

        // Nothing found : try geographic
        if (result == null && getGeographicBoundingBox() != null) {
            WMSGeographicBoundingBox geo = getGeographicBoundingBox();
            result = geo.getBounds();
            // Geographic limits are in 4326 with longitude as x, and are reprojected into the
            // requested CRS.
            result.transformCRS("4326", crs);
        }

        return result;
    }

    /**
     * Gets the list of "Dimension" elements.
     *
     * @param result List<WMSDimension>.
     */
    public final void getDimension(List<WMSDimension> result) {
        // Parent elements first
        if (parent != null) {
            // Ancestors come first. A dimension with the same name (ignoring case) in a nearer
            // layer replaces the inherited one.
            parent.getDimension(result);
        }
        Element[] elements = XMLUtil.getChildren(element, "Dimension");
        for (int i = 0; i < elements.length; i++) {
            WMSDimension.add(result, new WMSDimension(elements[i], version));
        }
    }

    /**
     * Gets the "Attribution" element.
     *
     * @return Can return null for no object found.
     */
    public final Element getAttribution() {
        WMSLayer current = this;
        while (true) {
            // Search from child
            Element element = XMLUtil.getChild(current.element, "Attribution");
            if (element != null) {
                return element;
            }

            // Else search parent
            if (current.parent == null) {
                return null;
            }
            current = current.parent;
        }
    }

    /**
     * Gets the list of "AuthorityURL" elements.
     *
     * @param result List<Element>.
     */
    public final void getAuthorityURL(List<Element> result) {
        // Parent elements first
        if (parent != null) {
            // Ancestors come first, and entries are appended without removing duplicates.
            parent.getAuthorityURL(result);
        }
        Element[] elements = XMLUtil.getChildren(element, "AuthorityURL");
        for (int i = 0; i < elements.length; i++) {
            result.add(elements[i]);
        }
    }

    /**
     * Gets the list of "Identifier" elements.
     *
     * @param result List<Element>.
     */
    public final void getIdentifier(List<Element> result) {
        // Not inherited: only this layer's own elements are added. The same holds for MetadataURL,
        // DataURL and FeatureListURL.
        Element[] elements = XMLUtil.getChildren(element, "Identifier");
        for (int i = 0; i < elements.length; i++) {
            result.add(elements[i]);
        }
    }

    /**
     * Gets the list of "MetadataURL" elements.
     *
     * @param result List<Element>.
     */
    public final void getMetadataURL(List<Element> result) {
        Element[] elements = XMLUtil.getChildren(element, "MetadataURL");
        for (int i = 0; i < elements.length; i++) {
            result.add(elements[i]);
        }
    }

    /**
     * Gets the list of "DataURL" elements.
     *
     * @param result List<Element>.
     */
    public final void getDataURL(List<Element> result) {
        Element[] elements = XMLUtil.getChildren(element, "DataURL");
        for (int i = 0; i < elements.length; i++) {
            result.add(elements[i]);
        }
    }

    /**
     * Gets the list of "FeatureListURL" elements.
     *
     * @param result List<Element>.
     */
    public final void getFeatureListURL(List<Element> result) {
        Element[] elements = XMLUtil.getChildren(element, "FeatureListURL");
        for (int i = 0; i < elements.length; i++) {
            result.add(elements[i]);
        }
    }

    /**
     * Gets the list of "Style" elements.
     *
     * @param result List<WMSStyle>.
     */
    public final void getStyle(List<WMSStyle> result) {
        // Parent elements first
        if (parent != null) {
            // Ancestors come first. Styles are appended, not replaced, so a name can occur more
            // than once.
            parent.getStyle(result);
        }
        Element[] elements = XMLUtil.getChildren(element, "Style");
        for (int i = 0; i < elements.length; i++) {
            result.add(new WMSStyle(elements[i], version));
        }
    }

    /**
     * Gets the value of the "MinScaleDenominator" element.
     *
     * @return Null for no children found.
     */
    public final String getMinScaleDenominator() {
        WMSLayer current = this;
        while (true) {
            // Find
            if (current.version.before(WMSVersion.V120)) {
                Element child = XMLUtil.getChild(current.element, "ScaleHint");
                if (child != null) {
                    return XMLUtil.getAttribute(child, "min", null);
                }
            } else {
                String result = XMLUtil.getChildValue(current.element, "MinScaleDenominator");
                if (result != null) {
                    return result;
                }
            }

            // Else search parent
            if (current.parent == null) {
                return null;
            }
            current = current.parent;
        }
    }

    /**
     * Gets the value of the "MaxScaleDenominator" element.
     *
     * @return Null for no children found.
     */
    public final String getMaxScaleDenominator() {
        WMSLayer current = this;
        while (true) {
            // Find
            if (current.version.before(WMSVersion.V120)) {
                Element child = XMLUtil.getChild(current.element, "ScaleHint");
                if (child != null) {
                    return XMLUtil.getAttribute(child, "max", null);
                }
            } else {
                String result = XMLUtil.getChildValue(current.element, "MaxScaleDenominator");
                if (result != null) {
                    return result;
                }
            }

            // Else search parent
            if (current.parent == null) {
                return null;
            }
            current = current.parent;
        }
    }

    /**
     * Gets an integer attribute in the tree.
     */
    private int getIntAttribute(String name) {
        // The nearest layer that has the attribute wins. The result is 0 when no layer in the
        // ancestry has it.
        WMSLayer current = this;
        while (true) {
            String value = XMLUtil.getAttribute(current.element, name, null);
            if (value != null) {
                // Textual boolean values are read as 1 or 0.
                if (value.trim().equalsIgnoreCase("true")) {
                    return 1;
                }
                if (value.trim().equalsIgnoreCase("false")) {
                    return 0;
                }
                return Integer.parseInt(value);
            }

            if (current.parent == null) {
                return 0;
            }
            current = current.parent;
        }
    }

    /**
     * Gets the value of the "queryable" attribute from the tree.
     */
    public final int getQueryable() {
        return getIntAttribute("queryable");
    }

    /**
     * Gets the value of the "cascaded" attribute from the tree.
     */
    public final int getCascaded() {
        return getIntAttribute("cascaded");
    }

    /**
     * Gets the value of the "opaque" attribute from the tree.
     */
    public final int getOpaque() {
        return getIntAttribute("opaque");
    }

    /**
     * Gets the value of the "noSubsets" attribute from the tree.
     */
    public final int getNoSubsets() {
        return getIntAttribute("noSubsets");
    }

    /**
     * Gets the value of the "fixedWidth" attribute from the tree.
     */
    public final int getFixedWidth() {
        return getIntAttribute("fixedWidth");
    }

    /**
     * Gets the value of the "fixedHeight" attribute from the tree.
     */
    public final int getFixedHeight() {
        return getIntAttribute("fixedHeight");
    }
}
