/*
 * Holds a KML Polygon as one outer LinearRing and an optional list of inner rings, each wrapped in
 * its own boundary element on output. Serialize writes the optional settings first and then the
 * rings; deserialize reads the rings from either of two child layouts and then the settings.
 */
package com.torvibex.orbitx.kml.geometry;

import com.torvibex.orbitx.kml.AltitudeMode;
import com.torvibex.orbitx.kml.ReadUtilities;
import com.torvibex.tool.Numbers;
import com.torvibex.tool.XMLDocuments;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class Polygon extends Geometry {

    /**
     * May be null; serialize then writes no outerBoundaryIs element.
     */
    private LinearRing outerBoundary;
    /**
     * Null until a first inner ring is added or read; clearInnerBoundaryList resets it to null
     * instead of emptying it.
     */
    private List<LinearRing> innerBoundaryList;

    private AltitudeMode altitudeMode;
    private Boolean extrude;
    private Boolean tessellate;

    /**
     * The outer ring is set even when null, and a null inner list adds no holes; one outer ring
     * with a list of two rings gives two innerBoundaryIs entries when written.
     */
    public static Polygon create(LinearRing outer, List<LinearRing> inner) {
        Polygon res = new Polygon();
        res.outerBoundary(outer);
        if(inner != null) {
            for(LinearRing ring : inner) {
                res.innerBoundary(ring);
            }
        }
        return res;
    }

    public LinearRing getOuterBoundary() {
        return outerBoundary;
    }

    public List<LinearRing> getInnerBoundaryList() {
        return innerBoundaryList;
    }

    public void clearInnerBoundaryList() {
        this.innerBoundaryList = null;
    }

    public Polygon altitudeMode(AltitudeMode altitudeMode) {
        this.altitudeMode = altitudeMode;
        return this;
    }

    public Polygon extrude(boolean extrude) {
        this.extrude = extrude;
        return this;
    }

    public Polygon tessellate(boolean tessellate) {
        this.tessellate = tessellate;
        return this;
    }

    public Polygon innerBoundary(LinearRing boundary) {
        if( innerBoundaryList == null )
            innerBoundaryList = new ArrayList<LinearRing>();
        innerBoundaryList.add(boundary);
        return this;
    }

    public Polygon outerBoundary(LinearRing boundary) {
        outerBoundary = boundary;
        return this;
    }

    @Override
    public String getElementName() {
        return "Polygon";
    }

    @Override
    public Node serialize(Node parent) {
        Element res = (Element) super.serialize(parent);
        if( altitudeMode != null ) {
            XMLDocuments.appendElement(res, "altitudeMode", ""+altitudeMode);
        }
        if( extrude != null ) {
            XMLDocuments.appendElement( res, "extrude", extrude ? "1" : "0" );
        }

        if( tessellate != null ) {
            XMLDocuments.appendElement( res, "tessellate", tessellate ? "1" : "0" );
        }

        if (outerBoundary != null) {
            // An empty wrapper element is added first and the ring is then serialized as its
            // child, giving outerBoundaryIs containing LinearRing.
            Element outer =  XMLDocuments.appendElement(res,  "outerBoundaryIs", null);
            outerBoundary.serialize(outer);
        }

        if ( innerBoundaryList != null) {
            for (LinearRing inner : innerBoundaryList) {
                // Each inner ring gets its own innerBoundaryIs wrapper, so three holes produce
                // three wrapper elements.
                Element inn =  XMLDocuments.appendElement(res,  "innerBoundaryIs", null);
                inner.serialize(inn);
            }
        }

        return res;
    }

    @Override
    public void deserialize(Node parent) throws Exception {
        super.deserialize(parent);
        Node[] nodes;
        Node node;

        // First layout: innerBoundaryIs wrappers each holding a LinearRing child; any non-null
        // result builds a new list, even one with no entries.
        nodes = XMLDocuments.getChildren(parent, "innerBoundaryIs");
        if(nodes != null) {
            innerBoundaryList = new ArrayList<LinearRing>();
            for( Node inNode : nodes) {
                innerBoundaryList.add((LinearRing) ReadUtilities.readChild(inNode, LinearRing.class.getCanonicalName(), "LinearRing"));
            }
        }

        node = XMLDocuments.getChild(parent, "outerBoundaryIs");
        if(node != null ){
            outerBoundary = (LinearRing) ReadUtilities.readChild(node, LinearRing.class.getCanonicalName(), "LinearRing");
        }

        // Second layout: innerBoundary children whose ring is read from an innerBoundaryIs element
        // inside; when at least one is found, the list from the first layout is replaced, not
        // extended.
        nodes = XMLDocuments.getChildren(parent, "innerBoundary");
        if(nodes != null && nodes.length > 0) {
            innerBoundaryList = new ArrayList<LinearRing>();
            for( Node inNode : nodes) {
                innerBoundaryList.add((LinearRing) ReadUtilities.readChild(inNode, LinearRing.class.getCanonicalName(), "innerBoundaryIs"));
            }
        }

        // Likewise, an outerBoundary child overrides any outer ring already read from
        // outerBoundaryIs above.
        node = XMLDocuments.getChild(parent, "outerBoundary");
        if(node != null ){
            outerBoundary = (LinearRing) ReadUtilities.readChild(node, LinearRing.class.getCanonicalName(), "outerBoundaryIs");
        }

        // The settings are read after the rings and, as in the other geometries, keep their old
        // values when absent.
        String uAltitudeMode = XMLDocuments.getChildValue(parent, "altitudeMode", null);
        if (uAltitudeMode != null) {
            altitudeMode = AltitudeMode.valueOf(uAltitudeMode);
        }

        String uExtrude = XMLDocuments.getChildValue(parent, "extrude", null);
        if (uExtrude != null) {
            extrude = new Boolean(Numbers.getInteger(uExtrude,0)==1);
        }

        String uTessellate = XMLDocuments.getChildValue(parent, "tessellate", null);
        if (uTessellate != null) {
            tessellate = new Boolean(Numbers.getInteger(uTessellate,0)==1);
        }

    }
}
