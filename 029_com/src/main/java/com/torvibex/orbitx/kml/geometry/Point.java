/*
 * Holds a KML Point as a coordinate array, usually of one entry, with optional altitudeMode and
 * extrude settings. Factories build it from x and y, from one coordinate or from an array;
 * serialize writes the coordinates and then the settings that are set, and deserialize reads them
 * back.
 */
package com.torvibex.orbitx.kml.geometry;

import com.torvibex.orbit.core.coordinate.Coordinate;
import com.torvibex.orbit.core.coordinate.ext2d.Coord2dDouble;
import com.torvibex.orbitx.kml.AltitudeMode;
import com.torvibex.orbitx.kml.KMLCoordinate;
import com.torvibex.tool.Numbers;
import com.torvibex.tool.XMLDocuments;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class Point extends Geometry {

    /**
     * An array even for one position; createFromXY and createFromCoordinate wrap their input as a
     * one-element array.
     */
    private Coordinate[] coordinates;
    private AltitudeMode altitudeMode;
    private Boolean extrude;

    /**
     * Builds a two-dimensional Coord2dDouble, so no altitude value is held.
     */
    public static Point createFromXY(double x, double y){
        Point res = new Point();
        res.coordinates = new Coordinate[] { new Coord2dDouble(x, y) } ;
        return res;
    }

    public static Point createFromCoordinate(Coordinate coord) {
        Point res = new Point();
        res.coordinates = new Coordinate[] { coord } ;
        return res;
    }

    /**
     * Takes the caller's array as it is, without copying, and accepts any length.
     */
    public static Point createFromCoordinates(Coordinate[] coords) {
        Point res = new Point();
        res.coordinates = coords;
        return res;
    }

    public Coordinate[] getCoordinates() {
        return coordinates;
    }

    public Point altitudeMode(AltitudeMode altitudeMode) {
        this.altitudeMode = altitudeMode;
        return this;
    }

    public Point extrude(boolean extrude) {
        this.extrude = extrude;
        return this;
    }

    @Override
    public String getElementName() {
        return "Point";
    }

    @Override
    public Node serialize(Node parent) {
        Element res = (Element) super.serialize(parent);
        XMLDocuments.appendElement(res, "coordinates", KMLCoordinate.toString(coordinates));
        if (altitudeMode != null) {
            XMLDocuments.appendElement(res, "altitudeMode", "" + altitudeMode);
        }
        if (extrude != null) {
            XMLDocuments.appendElement(res, "extrude", extrude ? "1" : "0");
        }
        return res;
    }

    @Override
    public void deserialize(Node parent) throws Exception {
        super.deserialize(parent);
        // Coordinates text that parses to no entries leaves the current coordinates untouched,
        // unlike LineString and LinearRing, which always replace theirs.
        Coordinate[] coords = KMLCoordinate.parse(XMLDocuments.getChildValue(parent, "coordinates", ""));
        if( coords.length > 0 )
            coordinates = coords;

        String uAltitudeMode = XMLDocuments.getChildValue(parent, "altitudeMode", null);
        if (uAltitudeMode != null) {
            // Throws IllegalArgumentException for text that is not an AltitudeMode constant name.
            altitudeMode = AltitudeMode.valueOf(uAltitudeMode);

        }

        String uExtrude = XMLDocuments.getChildValue(parent, "extrude", null);
        if (uExtrude != null) {
            // Text read as 1 sets true; anything else sets false.
            extrude = new Boolean(Numbers.getInteger(uExtrude,0)==1);
        }

    }
}
