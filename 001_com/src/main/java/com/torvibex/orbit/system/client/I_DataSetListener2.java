package com.torvibex.orbit.system.client;

/**
 * Listener told when datasets are opened and closed in an orbit client.
 */
public interface I_DataSetListener2 {

    /**
     * Called once a dataset has been opened.
     * @param dataSet The dataset
     */
    void openedDataSet(I_DataSet dataSet);

    /**
     * Called before a dataset is closed.
     * @param dataSet The dataset
     */
    void closingDataSet(I_DataSet dataSet);
}
