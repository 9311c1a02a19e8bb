package com.torvibex.orbit.system.client;

/**
 * Listener told when datasets are opened, changed, copied and closed in an orbit client.
 */
public interface I_DataSetListener extends I_DataSetListener2 {

    /**
     * Called after the content, structure or display of a dataset has changed.
     * @param dataSet The dataset
     */
    void changedDataSet(I_DataSet dataSet);

    /**
     * Called after a dataset has been copied to another one.
     * @param source The dataset copied
     * @param copy The copy
     */
    void copiedDataSet(I_DataSet source, I_DataSet copy);

    /**
     * Tells that a dataset was closed and removed from the client. A listener that keeps nothing
     * for the dataset has nothing to do.
     * @param name the name of the closed dataset
     */
    default void closedDataSet(String name) {
    }
}
