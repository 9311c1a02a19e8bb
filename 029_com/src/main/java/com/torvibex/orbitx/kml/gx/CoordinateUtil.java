/*
 * Converts a three-component coordinate between its space-separated text form and a Coord3dDouble,
 * like the Angles parser but with a check for null input.
 */
package com.torvibex.orbitx.kml.gx;

import com.torvibex.orbit.core.coordinate.Coordinate;
import com.torvibex.orbit.core.coordinate.ext3d.Coord3dDouble;
import com.torvibex.tool.Strings;
import com.torvibex.tool.XMLDocuments;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Node;

public class CoordinateUtil {

    /**
     * Null or blank text yields null. "1.5 2 3" gives x 1.5, y 2 and z 3, and any tokens after the
     * third are ignored.
     */
    public static Coordinate parse(String s) {
        if (s == null) {
            return null;
        }
        s = Strings.trim(s);
        if (Strings.getLength(s) == 0) {
            return null;
        }
        String[] coords = Strings.split(s, " ");
        double x = Double.parseDouble(coords[0]);
        double y = Double.parseDouble(coords[1]);
        double z = Double.parseDouble(coords[2]);
        return new Coord3dDouble(x, y, z);
    }
    
    /**
     * Null maps to the empty string, which parse turns back into null.
     */
    public static String toString(Coordinate coordinate) {
        if(coordinate == null) {
            return "";
        }
        return coordinate.getX() + " " + coordinate.getY() + " " + coordinate.getZ();
    }

    /**
     * Produces one list entry per node, in node order.
     */
    public static List<Coordinate> parseList(Node[] children) {
        List<Coordinate> ret = new ArrayList<>();
        for (Node node : children) {
            ret.add(parse(XMLDocuments.getTextValue(node, null)));
        }
        return ret;
    }
    
}
