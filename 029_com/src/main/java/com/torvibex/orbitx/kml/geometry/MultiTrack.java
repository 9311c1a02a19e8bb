/*
 * Holds a set of Track geometries with an optional altitude mode and interpolate flag, in the
 * extension namespace given by getElementNamespace. Serialize writes altitudeMode, then
 * interpolate, then each track nested inside this element; deserialize reads the same children and
 * builds one Track per Track child.
 */
package com.torvibex.orbitx.kml.geometry;

import com.torvibex.orbitx.kml.AltitudeMode;
import com.torvibex.tool.Numbers;
import com.torvibex.tool.XMLDocuments;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class MultiTrack extends Geometry {

    private AltitudeMode altitudeMode;
    /**
     * Null means unset: serialize skips it and getInterpolate reports false.
     */
    private Boolean interpolate;
    /**
     * Created lazily by track or deserialize, so getTracks returns null until a first track has
     * been added.
     */
    private List<Track> tracks;

    /**
     * A null flag reads as false here instead of causing a NullPointerException on unboxing.
     */
    public boolean getInterpolate() {
        return interpolate != null && interpolate;
    }

    public MultiTrack interpolate(boolean interpolate) {
        this.interpolate = interpolate;
        return this;
    }

    public List<Track> getTracks() {
        return tracks;
    }

    public MultiTrack track(Track track) {
        if( tracks == null )
            tracks = new ArrayList<Track>();
        tracks.add(track);
        return this;
    }

    @Override
    public String getElementNamespace() {
        return "http://www.google.com/kml/ext/2.2";
    }

    @Override
    public String getElementName() {
        return "MultiTrack";
    }

    @Override
    public Node serialize(Node parent) {
        Element res = (Element)super.serialize(parent);
        if( altitudeMode != null ) {
            XMLDocuments.appendElement(res, "altitudeMode", ""+altitudeMode);
        }
        if( interpolate != null ) {
            XMLDocuments.appendElement( res, "interpolate",  interpolate ? "1" : "0" );
        }
        // Tracks go last, after the scalar settings, each serialized as a child of this element.
        if( tracks != null ) {
            for( Track track : tracks ) {
                track.serialize(res);
            }
        }
        return res;
    }

    @Override
    public void deserialize(Node parent) throws Exception {
        super.deserialize(parent);
        String intext;
        intext = XMLDocuments.getChildValue( parent, "altitudeMode", null );
        if( intext != null ) {
            altitudeMode = AltitudeMode.valueOf(intext);
        }
        intext = XMLDocuments.getChildValue( parent, "interpolate", null);
        if( intext != null ) {
            // True only when the text parses to exactly 1.
            interpolate = new Boolean(Numbers.getInteger(intext, 0) == 1);
        }
        // Each Track child is read by a fresh Track's own deserialize; the list is created only
        // when a first child is found.
        for( Node node : XMLDocuments.getChildren( parent, "Track" ) ) {
            Track track = new Track();
            track.deserialize(node);
            if( tracks == null )
                tracks = new ArrayList<Track>();
            tracks.add(track);
        }
    }
}
