/*
 * Groups any number of geometries under one MultiGeometry element, writing each child inside this
 * element and rebuilding the list from whichever child tags match the Geometry subtype map.
 */
package com.torvibex.orbitx.kml.geometry;

import com.torvibex.orbitx.kml.I_KMLElement;
import com.torvibex.orbitx.kml.ReadUtilities;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Node;

public class MultiGeometry extends Geometry {

    private List<Geometry> geometries;

    public MultiGeometry() {
        geometries = new ArrayList<Geometry>();
    }

    public List<Geometry> getGeometries() {
        return geometries;
    }
    /**
     * Adds to the list in place; children are written in insertion order.
     */
    public void geometry(Geometry geometry ) {
        geometries.add(geometry);
    }

    @Override
    public String getElementName() {
        return "MultiGeometry";
    }

    @Override
    public Node serialize(Node parent) {
        Node res = super.serialize(parent);
        for (Geometry geometry : geometries) {
            geometry.serialize(res);
        }
        return res;
    }

    @Override
    public void deserialize(Node parent) throws Exception {
        super.deserialize(parent);
        // The old list is emptied before being replaced, so a list obtained earlier from
        // getGeometries ends up empty instead of keeping the previous children.
        geometries.clear();
        geometries = new ArrayList<Geometry>();
        for(I_KMLElement e : ReadUtilities.readChildListMap(parent, Geometry.getSubtypeMap())) {
            geometries.add((Geometry) e);
        }
    }
}
