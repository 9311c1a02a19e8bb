/*
 * Wraps one DataSet, already resolved by an EOSSession, as a DataLayer named after that set, whose
 * peekDataSet returns the set itself.
 */
package com.torvibex.orbitx.server.repository;

import com.torvibex.orbit.core.dataset.DataSet;
import com.torvibex.orbit.system.repository.DataLayer;

/**
 * This is a layer link for an OrbitServer
 * <p/>
 * This Layer is very simple.
 */
public class EOSLayer extends DataLayer {

    private EOSSession session;
    private DataSet dataSet;

    public EOSLayer(EOSSession session, DataSet dataSet) {
        super(dataSet.getDataSetName(), dataSet.getDataSetName(), null);
        this.session = session;
        this.dataSet = dataSet;
    }

    /**
     * The status is constant: the set is complete when passed to the constructor, so the layer
     * never loads and always reports ready.
     */
    public boolean isLoading() {
        return false;
    }

    public boolean isReady() {
        return true;
    }

    public boolean isFailed() {
        return false;
    }

    @Override
    public DataSet peekDataSet() {
        return dataSet;
    }
}
