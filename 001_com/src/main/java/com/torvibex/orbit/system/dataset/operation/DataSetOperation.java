package com.torvibex.orbit.system.dataset.operation;

import com.torvibex.orbit.core.dataset.DataSetGroup;
import com.torvibex.tool.dataobject.I_DataObject;

/**
 * An operation run by a dataset group on one or more of its datasets. Operations are data
 * objects, so that a client can send them to a remote group.
 */
public interface DataSetOperation extends I_DataObject {

    /**
     * @return Names of the datasets the operation works on; the group checks that it holds them
     */
    String[] getDataSetNames();

    /**
     * Runs the operation.
     * @param group Group holding the datasets
     * @return Result of the operation, or null if the operation has no result
     * @throws Exception If the operation fails
     */
    DataSetOperationResult runOperation(DataSetGroup group) throws Exception;
}
