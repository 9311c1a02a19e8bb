package com.torvibex.app.ext.photolocator.util.kml;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;

/**
 * A feature that holds other features, written after its own children.
 */
public abstract class Container extends Feature {

    private final List<Feature> features = new ArrayList<Feature>();

    /**
     * Adds a feature at the end.
     *
     * @param feature The feature.
     * @return This container.
     */
    public Container feature(Feature feature) {
        this.features.add(feature);
        return this;
    }

    /**
     * @return The features held, in their order.
     */
    public List<Feature> getFeatures() {
        return new ArrayList<Feature>(this.features);
    }

    @Override
    protected void addContent(Element element) {
        for (Feature feature : this.features) {
            feature.addToNode(element);
        }
    }
}
