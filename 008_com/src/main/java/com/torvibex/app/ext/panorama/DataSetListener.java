package com.torvibex.app.ext.panorama;

import com.torvibex.orbit.system.client.I_DataSet;
import com.torvibex.orbit.system.client.I_DataSetListener2;

/**
 * A dataset listener of an orbit client told the name of each dataset being closed: the closing
 * of a dataset is passed on as closedDataSet with the dataset name.
 */
public abstract class DataSetListener implements I_DataSetListener2 {

    /**
     * A dataset is being closed.
     * @param name the name of the dataset
     */
    public abstract void closedDataSet(String name);

    /**
     * Passes the closing on to closedDataSet with the name of the dataset.
     */
    @Override
    public final void closingDataSet(I_DataSet dataSet) {
        closedDataSet(dataSet.getDataSetName());
    }
}
