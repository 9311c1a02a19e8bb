package com.torvibex.orbit.system.dataset.operation;

import com.torvibex.tool.dataobject.I_DataObject;

/**
 * Result of a {@link DataSetOperation}. Results are data objects, so that a remote group can
 * send them back.
 */
public interface DataSetOperationResult extends I_DataObject {
}
