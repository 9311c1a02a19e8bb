/*
 * Models a KML LookAt viewpoint with six optional numeric values set through chained setters.
 * serialize writes one child for each value that has been set, and deserialize refills all six
 * from child elements through ReadUtilities.
 */
package com.torvibex.orbitx.kml.view;

import com.torvibex.orbitx.kml.ReadUtilities;
import com.torvibex.tool.XMLDocuments;

import org.w3c.dom.Node;

public class LookAt extends AbstractView{

    /**
     * The boxed Double lets null mean unset, and serialize skips unset values. The setters take a
     * primitive double, so they can never clear a value back to null.
     */
    private Double longitude;
    private Double latitude;
    private Double altitude;
    private Double range;
    private Double tilt;
    private Double heading;

    public LookAt() {
    }

    public LookAt lon(double longitude) {
        this.longitude = longitude;
        return this;
    }

    public LookAt lat(double latitude) {
        this.latitude = latitude;
        return this;
    }

    public LookAt alt(double altitude) {
        this.altitude = altitude;
        return this;
    }

    public LookAt range(double range) {
        this.range = range;
        return this;
    }

    public LookAt tilt(double tilt) {
        this.tilt = tilt;
        return this;
    }

    public LookAt heading(double heading) {
        this.heading = heading;
        return this;
    }
    
    

    @Override
    public String getElementName() {
        return "LookAt";
    }
    
    @Override
    public Node serialize(Node parent) {        
        Node node = super.serialize(parent);
        // ""+value uses Double.toString, so 12.5 gives "12.5" while 10000000.0 gives "1.0E7".
        if(longitude != null)
            XMLDocuments.appendElement(node, "longitude", ""+longitude);
        if(latitude != null)
            XMLDocuments.appendElement(node, "latitude", ""+latitude);
        if(altitude != null)
            XMLDocuments.appendElement(node, "altitude", ""+altitude);
        if(range != null)
            XMLDocuments.appendElement(node, "range", ""+range);
        if(tilt != null)
            XMLDocuments.appendElement(node, "tilt", ""+tilt);
        if(heading != null)
            XMLDocuments.appendElement(node, "heading", ""+heading);
        return node;
    }
    
    @Override
    public void deserialize(Node node) throws Exception{
        super.deserialize(node);
        // Every field is reassigned here, so values set through the setters before deserializing
        // do not survive.
        longitude = ReadUtilities.readChildDoubleValue(node, "longitude", 0.0);
        latitude = ReadUtilities.readChildDoubleValue(node, "latitude", 0.0);
        altitude = ReadUtilities.readChildDoubleValue(node, "altitude", 0.0);
        range = ReadUtilities.readChildDoubleValue(node, "range", 0.0);
        tilt = ReadUtilities.readChildDoubleValue(node, "tilt", 0.0);
        heading = ReadUtilities.readChildDoubleValue(node, "heading", 0.0);
    }
}
