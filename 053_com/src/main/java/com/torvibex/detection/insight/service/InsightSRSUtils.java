package com.torvibex.detection.insight.service;

import com.torvibex.tool.XMLDocuments;

import java.util.HashMap;

import org.w3c.dom.Element;

/**
 * The spatial reference systems of insight scenes. A scene lists them in a
 * "SpatialReferenceSystems" element, as "SRS" elements with an "id" attribute and a
 * "Definition" child; a collection refers to one with an "SRSId" child. A version 1 scene holds
 * its definition in an "SRSDefinition" child of its "Learning" element. The local east-north-up
 * system at a geographic origin is defined as "ENU:latitude,longitude".
 */
public final class InsightSRSUtils {

    /** Start of an east-north-up definition */
    private static final String ENU = "ENU:";

    private InsightSRSUtils() {
    }

    /**
     * Get the east-north-up definition at an origin.
     *
     * @param longitude longitude of the origin (degrees)
     * @param latitude  latitude of the origin (degrees)
     * @return definition "ENU:latitude,longitude"
     */
    public static String getSrsDefinition(double longitude, double latitude) {
        return ENU + latitude + "," + longitude;
    }

    /**
     * Checks if a definition is an east-north-up definition.
     *
     * @param srsDefinition definition
     * @return ENU definition?
     */
    public static boolean startSrsDefinitionWithENU(String srsDefinition) {
        return srsDefinition != null && srsDefinition.trim().toUpperCase().startsWith(ENU);
    }

    /**
     * Get the origin of an east-north-up definition.
     *
     * @param srsDefinition definition "ENU:latitude,longitude"
     * @return latitude and longitude texts, in this order
     */
    public static String[] getLatLonValues(String srsDefinition) {
        String values = srsDefinition.trim().substring(ENU.length());
        String[] latLon = values.split(",");
        if (latLon.length != 2)
            throw new IllegalArgumentException("InsightSRSUtils : Wrong ENU definition '" + srsDefinition + "'");
        return new String[]{latLon[0].trim(), latLon[1].trim()};
    }

    /**
     * Get the SRS definition of a version 1 scene ("SRSDefinition" child of the element).
     *
     * @param element element holding the definition
     * @return definition, or an empty text if there is none
     */
    public static String getSrsDefinition(Element element) {
        return XMLDocuments.getChildValue(element, "SRSDefinition", "").trim();
    }

    /**
     * Append the SRS definition of a version 1 scene to an element.
     *
     * @param element       parent element
     * @param srsDefinition definition
     */
    public static void appendSrsDefinitionElement(Element element, String srsDefinition) {
        XMLDocuments.appendElement(element, "SRSDefinition", srsDefinition);
    }

    /**
     * Append the list of spatial reference systems.
     *
     * @param element parent element
     * @return the "SpatialReferenceSystems" element
     */
    public static Element appendSpatialReferenceSystemsElement(Element element) {
        return XMLDocuments.appendElement(element, "SpatialReferenceSystems", null);
    }

    /**
     * Append one spatial reference system to the list.
     *
     * @param srsList       "SpatialReferenceSystems" element
     * @param id            SRS id
     * @param srsDefinition definition
     */
    public static void appendSrsElement(Element srsList, String id, String srsDefinition) {
        Element srs = XMLDocuments.appendElement(srsList, "SRS", null);
        srs.setAttribute("id", id);
        XMLDocuments.appendElement(srs, "Definition", srsDefinition);
    }

    /**
     * Append the reference of a collection to its spatial reference system.
     *
     * @param element collection element
     * @param id      SRS id
     */
    public static void appendSrsIdElement(Element element, String id) {
        XMLDocuments.appendElement(element, "SRSId", id);
    }

    /**
     * Get the SRS id a collection refers to.
     *
     * @param element collection element
     * @return SRS id, or null
     */
    public static String getSrsId(Element element) {
        String id = XMLDocuments.getChildValue(element, "SRSId", null);
        return id == null ? null : id.trim();
    }

    /**
     * Read the spatial reference systems of a scene.
     *
     * @param root scene root element
     * @return definitions by SRS id (empty if there are none)
     */
    public static HashMap<String, String> readSrsDefinitions(Element root) {
        HashMap<String, String> definitions = new HashMap<String, String>();
        Element list = XMLDocuments.getChildElement(root, "SpatialReferenceSystems");
        if (list == null)
            return definitions;
        for (Element srs : XMLDocuments.getChildren2(list, "SRS")) {
            String id = srs.getAttribute("id");
            String definition = XMLDocuments.getChildValue(srs, "Definition", "").trim();
            if (definition.length() > 0)
                definitions.put(id, definition);
        }
        return definitions;
    }
}
