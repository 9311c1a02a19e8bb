package com.torvibex.app.ext.floorplan_builder;

import com.torvibex.orbit.system.client.I_DataSet;
import com.torvibex.orbit.system.client.I_DataSetListener;
import com.torvibex.orbit.system.client.I_OrbitClient;
import com.torvibex.orbitx.uif.util.ResourceUtils;

/**
 * Dataset listener of an orbit client that calls {@link #init(I_OrbitClient)} whenever the set of
 * datasets the floor plan rests on has changed: a dataset opened, copied or closed, or a point
 * cloud changed. Changes of other datasets (the floor plan being drawn) call nothing, so that
 * editing does not render the reference view again at every change.
 */
abstract class OrbitClientAdapter implements I_DataSetListener {

    /** The client of the dataset being closed, told once it has been closed. */
    private I_OrbitClient closingClient;

    /**
     * Called with the client once its datasets have changed.
     *
     * @param client The orbit client.
     */
    public abstract void init(I_OrbitClient client);

    /**
     * @param dataSet The dataset opened.
     */
    @Override
    public void openedDataSet(I_DataSet dataSet) {
        init(dataSet.getOrbitClient());
    }

    /**
     * The dataset is still open here: its client is kept and told once the dataset is closed.
     *
     * @param dataSet The dataset being closed.
     */
    @Override
    public void closingDataSet(I_DataSet dataSet) {
        closingClient = dataSet.getOrbitClient();
    }

    /**
     * @param name The name of the dataset closed.
     */
    @Override
    public void closedDataSet(String name) {
        /* Closing without a closing call before it (another listener order) has no client to tell. */
        I_OrbitClient client = closingClient;
        closingClient = null;
        if (client != null) {
            init(client);
        }
    }

    /**
     * @param dataSet The dataset changed.
     */
    @Override
    public void changedDataSet(I_DataSet dataSet) {
        if (ResourceUtils.isPointCloudDataSet(dataSet)) {
            init(dataSet.getOrbitClient());
        }
    }

    /**
     * @param source The dataset copied.
     * @param copy The copy.
     */
    @Override
    public void copiedDataSet(I_DataSet source, I_DataSet copy) {
        init(copy.getOrbitClient());
    }

}
