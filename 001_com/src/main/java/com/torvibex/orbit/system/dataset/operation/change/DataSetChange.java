package com.torvibex.orbit.system.dataset.operation.change;

import com.torvibex.orbit.core.dataset.DataSet;
import com.torvibex.orbit.core.dataset.DataSetGroup;
import com.torvibex.orbit.core.dataset.DataSetUnit;
import com.torvibex.tool.dataobject.I_DataObject;

/**
 * One change of a dataset: its structure (models, attribute definitions), its content
 * (objects) or its display (legend). Changes are data objects, so that a client can send them
 * to a remote group, and each one returns the change that undoes it.
 */
public interface DataSetChange extends I_DataObject {

    /**
     * @return Text describing the change
     */
    String getDescription();

    /**
     * @return True if the change alters model or attribute definitions
     */
    boolean isStructureChange();

    /**
     * @return True if the change alters objects
     */
    boolean isContentChange();

    /**
     * @return True if the change alters how the dataset is displayed
     */
    boolean isDisplayChange();

    /**
     * @return True if the change needs the current models of the dataset
     */
    boolean readModels();

    /**
     * Applies the change.
     * @param unit Models of the dataset to change
     * @param dataSet Dataset being changed
     * @param group Group the dataset belongs to
     * @return The change that undoes this one, or null if it cannot be undone
     * @throws Exception If the change cannot be applied
     */
    DataSetChange change(DataSetUnit unit, DataSet dataSet, DataSetGroup group) throws Exception;
}
