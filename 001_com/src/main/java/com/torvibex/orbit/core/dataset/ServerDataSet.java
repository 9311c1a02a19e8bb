package com.torvibex.orbit.core.dataset;

/**
 * A dataset held by a dataset group (a server), that can tell which.
 */
public interface ServerDataSet extends DataSet {
    /** @return the group holding the dataset, or null when unknown */
    DataSetGroup getServerDataSetGroup() throws Exception;
}
