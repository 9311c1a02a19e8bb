package com.torvibex.orbitx.uif.dataseteditor.util;

import com.torvibex.orbit.core.legend.LegendSetup;
import com.torvibex.orbit.core.model.definition.AttributeDefinition;
import com.torvibex.orbit.core.model.definition.AttributeSetDefinition;
import com.torvibex.orbit.core.model.definition.ModelDefinition;
import com.torvibex.orbit.system.client.I_DataSet;
import com.torvibex.orbit.system.dataset.operation.change.AddAttribute;
import com.torvibex.orbit.system.dataset.operation.change.AddAttributeSet;
import com.torvibex.orbit.system.dataset.operation.change.AddModel;
import com.torvibex.orbit.system.dataset.operation.change.DataSetChange;
import com.torvibex.orbit.system.dataset.operation.change.DataSetChangeList;
import com.torvibex.orbit.system.dataset.operation.change.MoveAttribute;
import com.torvibex.orbit.system.dataset.operation.change.RemoveAttribute;
import com.torvibex.orbit.system.dataset.operation.change.RemoveAttributeSet;
import com.torvibex.orbit.system.dataset.operation.change.RemoveModel;
import com.torvibex.orbit.system.dataset.operation.change.UpdateAttribute;
import com.torvibex.orbit.system.dataset.operation.change.UpdateAttributeSet;
import com.torvibex.orbit.system.dataset.operation.change.UpdateModel;
import com.torvibex.orbitx.uif.dataseteditor.DataSetEditor;

/**
 * This class manages operations of addition, of removal or of updating a dataset
 * structure (add removal or update a model, add removal update an attribute,set...).
 * Each operation is applied to the dataset and then clears the editor's undo history.
 *
 */
public  final  class DataSetStructureChanges {

    /**
     * Dataset editor that launches operations
     */
    private DataSetEditor editor;

    /**
     * Dataset to which operation will be applied
     */
    private I_DataSet dataSet;

    /**
     * Manage the addition, the removal the modification of dataset structure
     * @param editor DataSetEditor that launches operations
     * @param dataSet Dataset to which operations will be applied
     * @throws Exception Editor is null or dataset is null
     */
    public DataSetStructureChanges(DataSetEditor editor,I_DataSet dataSet) throws Exception {
        // Both references are checked once here, so the change methods below can use them without
        // further checks.
        if (editor == null) {
            throw new IllegalArgumentException("DataSetStructureChanges : Dataset editor is null");
        }
        if(dataSet == null){
            throw new IllegalArgumentException("DataSetStructureChanges : Dataset is null");
        }
        this.editor  = editor;
        this.dataSet =dataSet;
    }

    /**
     * Add an attribute to the modelId
     * @param modelId Model identifier
     * @param attributeSetName Attribute set name
     * @param index index of the new attribute
     * @param attributeDefinition Attribute definition
     * @exception Exception Can't change dataset
     */
     public final void addAttribute(long modelId, String attributeSetName, int index,AttributeDefinition attributeDefinition) throws Exception {
                // Every method sends exactly one change, wrapped in a one-element list, to the
                // dataset in a single call.
                final AddAttribute change =
                        new AddAttribute(modelId, attributeSetName, index, attributeDefinition);

                final DataSetChangeList opList =
                        DataSetChangeList.fromArray(new DataSetChange[] { change });
                        try{
                            // The undo history is cleared only after the change call returns
                            // normally. If the dataset rejects the change, the history is kept and
                            // the same exception reaches the caller.
                            dataSet.change(opList, false);
                            editor.getUndoManager().clear();
                        } catch (Exception ex){throw ex;}


     }

    /**
     *  Removes an attribute from the dataset
     * @param modelId  Model identifier
     * @param attributeSetName Attribute set name
     * @param attributeName Attribute identifier
     * @throws Exception Can't change dataset
     */
    public final void removeAttribute(long modelId, String attributeSetName, String attributeName) throws Exception{
        // Same apply-then-clear order as addAttribute. A failed removal leaves the undo history
        // untouched.
        final RemoveAttribute change =
                new RemoveAttribute(modelId, attributeSetName, attributeName);
        final DataSetChangeList opList =
                DataSetChangeList.fromArray(new DataSetChange[] { change });
        try{
            dataSet.change(opList, false);
            editor.getUndoManager().clear();
        } catch (Exception ex){throw ex;}
    }

    /**
     * Update an attribute with its definition
     * @param modelId Model identifier
     * @param attributeSetName Attribute set name
     * @param attributeName Attribute name
     * @param definition Attribute description
     * @throws Exception Can't change dataset
     */
    public final void updateAttribute(long modelId, String attributeSetName, String attributeName, AttributeDefinition definition) throws Exception{
        // The attribute is found by model id, set name and its current name. The new definition
        // then replaces it.
        final UpdateAttribute change =
                new UpdateAttribute(modelId, attributeSetName, attributeName, definition);
        final DataSetChangeList opList =
                DataSetChangeList.fromArray(new DataSetChange[] { change });
        try{
            dataSet.change(opList, false);
            editor.getUndoManager().clear();
        } catch (Exception ex){throw ex;}
    }

    /**
     * Move downward or upward an attribute
     * @param modelId Model id
     * @param attributeSetName Attribute set name of the attribute
     * @param attributeName Name of the attribute
     * @param down True to move downward
     * @throws Exception Can't change dataset
     */
     public final void moveAttribute(long modelId, String attributeSetName, String attributeName, boolean down) throws Exception{
                 // Moves the attribute one step in the direction given by down. The undo history
                 // is cleared only if the move succeeds.
                 final MoveAttribute change =
                         new MoveAttribute(modelId, attributeSetName, attributeName, down);
                final DataSetChangeList opList =
                        DataSetChangeList.fromArray(new DataSetChange[] { change });
                try{
                dataSet.change(opList, false);
                editor.getUndoManager().clear();
        } catch (Exception ex){throw ex;}
     }

    /**
     * Add an attribute set to a model
     * @param modelId Model identifier
     * @param attributeSetDefinition Attribute set description
     * @exception Exception Can't change dataset
     */
    public final void addAttributeSet(long modelId, AttributeSetDefinition attributeSetDefinition) throws Exception {
        // The new set is attached to the model given by modelId. The undo history is cleared only
        // once the dataset accepts it.
        final AddAttributeSet change =
                new AddAttributeSet(modelId, attributeSetDefinition);
        final DataSetChangeList opList =
                DataSetChangeList.fromArray(new DataSetChange[] { change });
        try {
        dataSet.change(opList, false);
        editor.getUndoManager().clear();
        } catch (Exception ex){throw ex;}

    }

    /**
     * Remove an attribute set
     * @param s Not used
     * @param modelId Model identifier
     * @param attributeSetName  Attribute set name
     * @throws Exception Can't change dataset
     */
    public final void removeAttributeSet(String s, long modelId, String attributeSetName) throws Exception {
        final RemoveAttributeSet change =
                new RemoveAttributeSet(modelId, attributeSetName);
        final DataSetChangeList opList =
                DataSetChangeList.fromArray(new DataSetChange[] { change });
        try {
        dataSet.change(opList, false);
        editor.getUndoManager().clear();
        } catch (Exception ex){throw ex;}

    }

    /**
     * Update the definition of an attribute set
     * @param modelId Model identifier
     * @param attributeSetName Attribute set name
     * @param attributeSetDefinition Attribute set definition
     * @throws Exception Can't change dataset
     */
    public final void updateAttributeSet(long modelId, String attributeSetName, AttributeSetDefinition attributeSetDefinition) throws Exception {

        // The set is found by its current name, then updated from the given definition.
        final UpdateAttributeSet change =
                new UpdateAttributeSet(modelId, attributeSetName, attributeSetDefinition);
        final DataSetChangeList opList =
                DataSetChangeList.fromArray(new DataSetChange[] { change });
        try {
        dataSet.change(opList, false);
        editor.getUndoManager().clear();
        } catch (Exception ex){throw ex;}

    }

    /**
     * Add a model to the dataset
     * @param modelDefinition Description of the model
     * @param legendSetup Legend associated to the model
     * @exception Exception Can't change dataset
     */
    public final void addModel(ModelDefinition modelDefinition, LegendSetup legendSetup) throws Exception {
        // The model definition and its legend go to the dataset together, as one change.
        final AddModel change = new AddModel(modelDefinition, legendSetup);
        final DataSetChangeList opList =
                DataSetChangeList.fromArray(new DataSetChange[] { change });
        try {
        dataSet.change(opList, false);
        editor.getUndoManager().clear();
        } catch (Exception ex){throw ex;}

    }

    /**
     * Remove a model from a dataset
     * @param modelId Model identifier
     * @exception Exception Can't change dataset
     */
    public final void removeModel(long modelId) throws Exception {
        // The model is removed by id only. The undo history is cleared after the dataset accepts
        // the removal.
        final RemoveModel change = new RemoveModel(modelId);
        final DataSetChangeList opList =
                DataSetChangeList.fromArray(new DataSetChange[] { change });
        try {
        dataSet.change(opList, false);
        editor.getUndoManager().clear();
        } catch (Exception ex){throw ex;}

    }

   /**
     * Update the definition of a model
     * @param modelId Model identifier
     * @param newDefinition Description of the model
     * @throws Exception Can't change dataset
     */
    public final void updateModel( long modelId, ModelDefinition newDefinition) throws Exception {
        // Same order as the other methods: apply the change first, then clear the undo history.
        final UpdateModel change =
                new UpdateModel(modelId, newDefinition);
        final DataSetChangeList opList =
                DataSetChangeList.fromArray(new DataSetChange[] { change });
        try {
        dataSet.change(opList, false);
        editor.getUndoManager().clear();
           } catch (Exception ex){throw ex;}

    }


   
}
