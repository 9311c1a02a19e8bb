/*
 * Holds a KML LinearRing, the ring type Polygon uses for its outer and inner boundaries, with the
 * same optional altitudeMode, extrude and tessellate settings as LineString. It can be built from
 * a coordinate array or from KML coordinate text, and serialize and deserialize move it to and
 * from a DOM element.
 */
package com.torvibex.orbitx.kml.geometry;

import com.torvibex.orbit.core.coordinate.Coordinate;
import com.torvibex.orbitx.kml.AltitudeMode;
import com.torvibex.orbitx.kml.KMLCoordinate;
import com.torvibex.tool.Numbers;
import com.torvibex.tool.XMLDocuments;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class LinearRing extends Geometry {

    private Coordinate[] coordinates;
    private AltitudeMode altitudeMode;
    /**
     * Null means unset and keeps the setting out of the written element.
     */
    private Boolean extrude;
    private Boolean tessellate;

    /**
     * Stores the caller's array reference directly, with no copy.
     */
    public static LinearRing createFromCoordinates(Coordinate[] coordinates){
        LinearRing res = new LinearRing();
        res.coordinates = coordinates;
        return res;
    }

    public Coordinate[] getCoordinates() {
        return coordinates;
    }

    public LinearRing altitudeMode(AltitudeMode altitudeMode) {
        this.altitudeMode = altitudeMode;
        return this;
    }

    public LinearRing extrude(boolean extrude) {
        this.extrude = extrude;
        return this;
    }

    public LinearRing tessellate(boolean tessellate) {
        this.tessellate = tessellate;
        return this;
    }

    /**
     * Parses KML coordinate text through KMLCoordinate.parse and replaces any coordinates held
     * before, so a ring can be built straight from a coordinates string.
     */
    public LinearRing coordinateString(String str) {
        this.coordinates = KMLCoordinate.parse(str);
        return this;
    }



    @Override
    public String getElementName() {
        return "LinearRing";
    }

    @Override
    public Node serialize(Node parent) {
        Element res = (Element) super.serialize(parent);
        // Written on every call; the settings after it appear only when non-null, in the order
        // altitudeMode, extrude, tessellate.
        XMLDocuments.appendElement( res, "coordinates", KMLCoordinate.toString(coordinates) );
        if( altitudeMode != null ) {
            XMLDocuments.appendElement( res, "altitudeMode", ""+altitudeMode);
        }

        if( extrude != null ) {
            XMLDocuments.appendElement( res, "extrude", extrude ? "1": "0");
        }
        if( tessellate != null ) {
            XMLDocuments.appendElement( res, "tessellate", tessellate ? "1": "0");
        }
        return res;

    }

    @Override
    public void deserialize(Node parent) throws Exception {
        super.deserialize(parent);
        // Always overwrites the coordinates; the settings after it keep their prior values when
        // their elements are missing.
        this.coordinates = KMLCoordinate.parse(XMLDocuments.getChildValue(parent, "coordinates", ""));

        String uAltitudeMode = XMLDocuments.getChildValue(parent, "altitudeMode", null);
        if (uAltitudeMode != null) {
            // An unknown mode name makes valueOf throw, which ends deserialize with extrude and
            // tessellate still unread.
            altitudeMode = AltitudeMode.valueOf(uAltitudeMode);
        }

        String uExtrude = XMLDocuments.getChildValue(parent, "extrude", null);
        if (uExtrude != null) {
            // Maps the integer 1 to true and every other value to false.
            extrude = new Boolean(Numbers.getInteger(uExtrude,0)==1);
        }

        String uTessellate = XMLDocuments.getChildValue(parent, "tessellate", null);
        if (uTessellate != null) {
            tessellate = new Boolean(Numbers.getInteger(uTessellate,0)==1);
        }

}

}
