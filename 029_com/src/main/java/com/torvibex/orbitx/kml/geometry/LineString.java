/*
 * Holds a KML LineString as a coordinate array plus three optional settings, moved to and from a
 * DOM element. Fluent builders set the settings; serialize writes the coordinates first and then
 * only the settings that were set, and deserialize reads them back the same way.
 */
package com.torvibex.orbitx.kml.geometry;

import com.torvibex.orbit.core.coordinate.Coordinate;
import com.torvibex.orbitx.kml.AltitudeMode;
import com.torvibex.orbitx.kml.KMLCoordinate;
import com.torvibex.tool.Numbers;
import com.torvibex.tool.XMLDocuments;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class LineString extends Geometry {

    private Coordinate[] coordinates;
    private AltitudeMode altitudeMode;
    /**
     * Boxed so that null means unset; serialize leaves out the element for a null value instead of
     * writing 0.
     */
    private Boolean extrude;
    private Boolean tessellate;

    /**
     * Keeps the passed array itself, so later changes to that array show up here and in the
     * output.
     */
    public static LineString createFromCoordinates(Coordinate[] coordinates){
        LineString res = new LineString();
        res.coordinates = coordinates;
        return res;
    }

    public Coordinate[] getCoordinates() {
        return coordinates;
    }

    public LineString altitudeMode(AltitudeMode altitudeMode) {
        this.altitudeMode = altitudeMode;
        return this;
    }

    public LineString extrude(boolean extrude) {
        this.extrude = extrude;
        return this;
    }

    public LineString tessellate(boolean tessellate) {
        this.tessellate = tessellate;
        return this;
    }


    @Override
    public String getElementName() {
        return "LineString";
    }

    @Override
    public Node serialize(Node parent) {
        Element res = (Element) super.serialize(parent);
        // The coordinates element is written on every call, unlike the optional settings below.
        XMLDocuments.appendElement(res, "coordinates", KMLCoordinate.toString(coordinates));
        if (altitudeMode != null) {
            XMLDocuments.appendElement(res, "altitudeMode", "" + altitudeMode);
        }
        if (extrude != null) {
            XMLDocuments.appendElement(res, "extrude", extrude ? "1" : "0");
        }
        if (tessellate != null) {
            XMLDocuments.appendElement(res, "tessellate", tessellate ? "1" : "0");
        }
        return res;
    }

    @Override
    public void deserialize(Node parent) throws Exception {
        super.deserialize(parent);
        // Coordinates are replaced on every read, while each setting below changes only if its
        // element is present and otherwise keeps its earlier value.
        coordinates =  KMLCoordinate.parse( XMLDocuments.getChildValue(parent, "coordinates", ""));

         String uAltitudeMode = XMLDocuments.getChildValue(parent, "altitudeMode", null);
         if (uAltitudeMode != null) {
             // valueOf needs the text to match an AltitudeMode constant name exactly, or it throws
             // IllegalArgumentException.
             altitudeMode = AltitudeMode.valueOf(uAltitudeMode);
         }

         String uExtrude = XMLDocuments.getChildValue(parent, "extrude", null);
         if (uExtrude != null) {
             // Only text that Numbers.getInteger reads as 1 gives true; 0, other numbers and text
             // that falls back to the default 0 give false.
             extrude = new Boolean(Numbers.getInteger(uExtrude,0)==1);
         }

         String uTessellate = XMLDocuments.getChildValue(parent, "tessellate", null);
         if (uTessellate != null) {
             tessellate = new Boolean(Numbers.getInteger(uTessellate,0)==1);
         }
    }


}
