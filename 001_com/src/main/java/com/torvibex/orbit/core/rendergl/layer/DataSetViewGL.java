package com.torvibex.orbit.core.rendergl.layer;

import com.torvibex.orbit.system.viewer.IMapViewer;

import java.util.ArrayList;
import java.util.List;

/**
 * The view layers a driver created for a data set in one viewer.
 */
public final class DataSetViewGL {

    private final DataSetGL dataSet;
    private final IMapViewer viewer;
    private final ArrayList<ViewLayer> layers;

    /**
     * Create an empty view.
     */
    public DataSetViewGL(DataSetGL dataSet, IMapViewer viewer) {
        this.dataSet = dataSet;
        this.viewer = viewer;
        this.layers = new ArrayList<ViewLayer>();
    }

    /**
     * Create a view of a single layer.
     */
    public static DataSetViewGL wrapLayer(DataSetGL dataSet, IMapViewer viewer, ViewLayer layer) {
        DataSetViewGL view = new DataSetViewGL(dataSet, viewer);
        view.addLayer(layer);
        return view;
    }

    /**
     * Get the data set.
     */
    public DataSetGL getDataSet() {
        return dataSet;
    }

    /**
     * Get the viewer.
     */
    public IMapViewer getViewer() {
        return viewer;
    }

    /**
     * Add a layer.
     */
    public void addLayer(ViewLayer layer) {
        layers.add(layer);
    }

    /**
     * Add layers.
     */
    public void addLayers(List<ViewLayer> layers) {
        this.layers.addAll(layers);
    }

    /**
     * List the layers.
     */
    public ArrayList<ViewLayer> listLayers() {
        return new ArrayList<ViewLayer>(layers);
    }
}
