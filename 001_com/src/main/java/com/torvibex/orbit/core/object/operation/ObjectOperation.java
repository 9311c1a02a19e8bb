package com.torvibex.orbit.core.object.operation;

import com.torvibex.orbit.core.dataset.DataSet;
import com.torvibex.orbit.core.model.definition.ModelDefinition;
import com.torvibex.orbit.core.object.ObjectList;

/**
 * An operation run over the objects of a model, block by block, by
 * DataSet.runObjectOperation: start, then process each block until it asks to stop, then stop.
 */
public interface ObjectOperation {
    /**
     * Starts the operation on a model.
     * @return a state passed to the other calls
     * @throws Exception when the operation cannot start
     */
    Object startObjectProcessing(DataSet dataSet, ModelDefinition modelDefinition, Object[] arguments) throws Exception;

    /**
     * Processes a block of objects.
     * @return true to stop before the next block
     * @throws Exception when the processing fails
     */
    boolean processObjects(DataSet dataSet, ModelDefinition modelDefinition, ObjectList objects, Object[] arguments, Object state) throws Exception;

    /**
     * Ends the operation.
     * @return the result of the operation
     * @throws Exception when the operation fails
     */
    Object stopObjectProcessing(DataSet dataSet, ModelDefinition modelDefinition, Object[] arguments, Object state) throws Exception;
}
