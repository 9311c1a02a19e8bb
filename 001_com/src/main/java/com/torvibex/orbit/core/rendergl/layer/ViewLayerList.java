package com.torvibex.orbit.core.rendergl.layer;

import java.util.ArrayList;
import java.util.List;

/**
 * The layers of a 3D view, drawn in order: the backdrop, the base maps, then the other layers.
 */
public final class ViewLayerList {

    private ViewLayer backdropLayer;
    private final ArrayList<ViewLayer> basemapLayers;
    private final ArrayList<ViewLayer> layers;

    /**
     * Create an empty list.
     */
    public ViewLayerList() {
        this.backdropLayer = null;
        this.basemapLayers = new ArrayList<ViewLayer>();
        this.layers = new ArrayList<ViewLayer>();
    }

    /**
     * Get the backdrop layer, or null.
     */
    public synchronized ViewLayer getBackdropLayer() {
        return backdropLayer;
    }

    /**
     * Set the backdrop layer (null for none).
     */
    public synchronized void setBackdropLayer(ViewLayer layer) {
        this.backdropLayer = layer;
    }

    /**
     * Add base map layers.
     */
    public synchronized void addBasemapLayers(List<ViewLayer> layers) {
        for (ViewLayer layer : layers)
            if (layer != null)
                basemapLayers.add(layer);
    }

    /**
     * Get the base map layers.
     */
    public synchronized ArrayList<ViewLayer> getBasemapLayers() {
        return new ArrayList<ViewLayer>(basemapLayers);
    }

    /**
     * Add a layer.
     */
    public synchronized void addLayer(ViewLayer layer) {
        if (layer != null)
            layers.add(layer);
    }

    /**
     * Add layers.
     */
    public synchronized void addLayers(List<ViewLayer> layers) {
        for (ViewLayer layer : layers)
            addLayer(layer);
    }

    /**
     * Remove layers.
     */
    public synchronized void removeLayers(List<ViewLayer> layers) {
        this.layers.removeAll(layers);
    }

    /**
     * Count all layers, backdrop and base maps included.
     */
    public synchronized int getLayerCount() {
        return (backdropLayer == null ? 0 : 1) + basemapLayers.size() + layers.size();
    }

    /**
     * List all layers in drawing order.
     */
    public synchronized ViewLayer[] listLayers() {
        ArrayList<ViewLayer> all = new ArrayList<ViewLayer>();
        if (backdropLayer != null)
            all.add(backdropLayer);
        all.addAll(basemapLayers);
        all.addAll(layers);
        return all.toArray(new ViewLayer[0]);
    }
}
