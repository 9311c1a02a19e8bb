package com.torvibex.app.ext.photolocator.util.kml;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * The view of a KML viewer on a place: the point looked at (longitude, latitude in degrees), the
 * direction looked to (heading, degrees clockwise from north), the tilt from straight down and the
 * distance from the point in meters.
 */
public class LookAt extends KMLObject {

    private double lon;
    private double lat;
    private Double heading;
    private Double tilt;
    private Double range;

    /**
     * @param lon The longitude looked at.
     * @return This view.
     */
    public LookAt lon(double lon) {
        this.lon = lon;
        return this;
    }

    /**
     * @param lat The latitude looked at.
     * @return This view.
     */
    public LookAt lat(double lat) {
        this.lat = lat;
        return this;
    }

    /**
     * @param heading The direction looked to, degrees clockwise from north.
     * @return This view.
     */
    public LookAt heading(double heading) {
        this.heading = Double.valueOf(heading);
        return this;
    }

    /**
     * @param tilt The angle from straight down, in degrees.
     * @return This view.
     */
    public LookAt tilt(double tilt) {
        this.tilt = Double.valueOf(tilt);
        return this;
    }

    /**
     * @param range The distance from the point, in meters.
     * @return This view.
     */
    public LookAt range(double range) {
        this.range = Double.valueOf(range);
        return this;
    }

    @Override
    public Element addToNode(Node parent) {
        Element element = append(parent, "LookAt", null);
        append(element, "longitude", number(this.lon));
        append(element, "latitude", number(this.lat));
        if (this.heading != null) {
            append(element, "heading", number(this.heading.doubleValue()));
        }
        if (this.tilt != null) {
            append(element, "tilt", number(this.tilt.doubleValue()));
        }
        if (this.range != null) {
            append(element, "range", number(this.range.doubleValue()));
        }
        return element;
    }
}
