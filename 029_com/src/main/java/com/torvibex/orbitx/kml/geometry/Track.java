/*
 * Holds a time-stamped path in the extension namespace: separate lists of coordinates, timestamps
 * and angles, plus optional ExtendedData and an altitude mode. Serialize writes every coord, then
 * every angles, then every when, each in the extension namespace, followed by ExtendedData and
 * altitudeMode; deserialize rebuilds all the lists from the matching children.
 */
package com.torvibex.orbitx.kml.geometry;

import com.torvibex.orbit.core.coordinate.Coordinate;
import com.torvibex.orbitx.kml.AltitudeMode;
import com.torvibex.orbitx.kml.ReadUtilities;
import com.torvibex.orbitx.kml.gx.Angles;
import com.torvibex.orbitx.kml.gx.CoordinateUtil;
import com.torvibex.orbitx.kml.schema.ExtendedData;
import com.torvibex.orbitx.kml.time.DateTime;
import com.torvibex.orbitx.kml.time.TimeResolution;
import com.torvibex.tool.XMLDocuments;
import com.torvibex.tool.generic.Pair;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class Track extends Geometry {

    private AltitudeMode altitudeMode;
    /**
     * No builder sets these lists, so they stay null until deserialize runs, and serialize skips
     * any list that is null.
     */
    private List<Coordinate> coordinates;
    private List<Date> whens;
    private List<Angles> angles;
    private ExtendedData extendedData;

    public List<Angles> getAngles() {
        return angles;
    }

    public List<Date> getWhens() {
        return whens;
    }

    public ExtendedData getExtendedData() {
        return extendedData;
    }

    public List<Coordinate> getCoordinates() {
        return coordinates;
    }

    public Track altitudeMode(AltitudeMode altitudeMode) {
        this.altitudeMode = altitudeMode;
        return this;
    }

    @Override
    public String getElementNamespace() {
        return "http://www.google.com/kml/ext/2.2";
    }

    @Override
    public String getElementName() {
        return "Track";
    }

    @Override
    public Node serialize(Node parent) {
        Element res = (Element)super.serialize(parent);
        if( coordinates != null ) {
            for( Coordinate coord : coordinates ) {
                // Each coordinate becomes its own coord element, formatted by
                // CoordinateUtil.toString.
                XMLDocuments.appendElementNS(res, "http://www.google.com/kml/ext/2.2", "coord", CoordinateUtil.toString(coord));
            }
        }
        if( angles != null ) {
            for( Angles angle : angles ) {
                XMLDocuments.appendElementNS(res, "http://www.google.com/kml/ext/2.2", "angles", angle.toString());
            }
        }
        if( whens != null ) {
            for( Date date : whens ) {
                // Each date is written as its own when element, using the format held by
                // TimeResolution.DateTime.
                XMLDocuments.appendElementNS(res, "http://www.google.com/kml/ext/2.2", "when", TimeResolution.DateTime.getFormat().format(date));
            }
        }
        if( extendedData != null ) {
            extendedData.serialize(res);
        }
        if( altitudeMode != null ) {
            // Unlike the track children above, altitudeMode is appended through appendElement,
            // with no namespace.
            XMLDocuments.appendElement(res, "altitudeMode", ""+altitudeMode);
        }
        return res;
    }

    @Override
    public void deserialize(Node parent) throws Exception {
        super.deserialize(parent);
        // The coordinates list is rebuilt from all coord children on every read.
        coordinates = CoordinateUtil.parseList(XMLDocuments.getChildren(parent, "coord"));
        Node[] whenNodes = XMLDocuments.getChildren(parent, "when");
        List<Date> whenList = new ArrayList<Date>();
        // parse the Date times and add them to the list
        for (Node whenNode : whenNodes) {
            String whenValue = XMLDocuments.getTextValue(whenNode, null);
            Pair reslt = null;
            // parseDateTime returns a Pair whose first element is the Date; a null result drops
            // that entry, so whens can hold fewer entries than coordinates.
            reslt = DateTime.parseDateTime(whenValue);
            if(reslt != null)
                whenList.add((Date) reslt.getElement1());
        }
        // Replaced as a whole, so a read with no when children leaves an empty list, not null.
        this.whens = whenList;

        // Get and parse the Angles nodes
        this.angles = Angles.parseList(XMLDocuments.getChildren(parent, "angles"));

        String intext = XMLDocuments.getChildValue( parent, "altitudeMode", null );
        if( intext != null ) {
            // As in the other geometries, an unknown mode name makes valueOf throw
            // IllegalArgumentException.
            altitudeMode = AltitudeMode.valueOf(intext);
        }
        // The ExtendedData child is read through ReadUtilities by class name and cast back to
        // ExtendedData.
        this.extendedData = (ExtendedData)ReadUtilities.readChild(parent,
                ExtendedData.class.getCanonicalName(),"ExtendedData");
    }
}
