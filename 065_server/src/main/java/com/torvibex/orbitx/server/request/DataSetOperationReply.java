/*
 * Carries the result of a dataset operation as a data object with a single property, "Result", so
 * that the data object writers and readers can send it back to a client. getPropertyDefinitions
 * exposes that one definition. getPropertyValue and setPropertyValue both dispatch on it. A reader
 * builds the reply through the initializer constructor, which fills the result by calling
 * setPropertyValue.
 */
package com.torvibex.orbitx.server.request;

import com.torvibex.orbit.system.dataset.operation.DataSetOperationResult;
import com.torvibex.tool.dataobject.DataPropertyDefinition;
import com.torvibex.tool.dataobject.DataPropertyDefinitionList;
import com.torvibex.tool.dataobject.I_DataObject;
import com.torvibex.tool.dataobject.I_DataObjectInitializer;
import com.torvibex.tool.dataobject.I_PropertyValueGetter;
import com.torvibex.tool.dataobject.I_PropertyValueSetter;
import com.torvibex.tool.dataobject.InvalidPropertyValueException;
import com.torvibex.tool.dataobject.PropertyNotFoundException;

/**
 * Reply to a {@link DataSetOperationRequest}: the result of the operation.
 */
public final class DataSetOperationReply implements I_DataObject {
    /**
     * Properties are matched by reference (==) against this static instance, so a caller must pass
     * this very object; an equal but distinct definition gets PropertyNotFoundException.
     */
    private static final DataPropertyDefinition resultDefinition = new DataPropertyDefinition("Result", "r", DataSetOperationResult.class.getName(), false);
    private static final DataPropertyDefinition[] propertyDefinitions = new DataPropertyDefinition[]{resultDefinition};

    private DataSetOperationResult result;

    /**
     * Creates a reply.
     *
     * @param result the result, or null for an operation without result
     */
    public DataSetOperationReply(DataSetOperationResult result) {
        this.result = result;
    }

    /**
     * Constructor for data object readers.
     */
    public DataSetOperationReply(I_DataObjectInitializer initializer) throws Exception {
        // The result stays null until the initializer calls setPropertyValue with
        // resultDefinition.
        initializer.setPropertyValues(this);
    }

    /**
     * Return the result of the operation
     */
    public final DataSetOperationResult getResult() {
        return result;
    }

    public final DataPropertyDefinitionList getPropertyDefinitions() {
        return new DataPropertyDefinitionList(0, propertyDefinitions, null, null);
    }

    public final void getPropertyValue(DataPropertyDefinition definition, I_PropertyValueSetter setter)
            throws PropertyNotFoundException {
        if (definition == resultDefinition)
            setter.setObject(result);
        else
            throw new PropertyNotFoundException(definition);
    }

    public final void setPropertyValue(DataPropertyDefinition definition, I_PropertyValueGetter getter)
            throws PropertyNotFoundException, InvalidPropertyValueException {
        if (definition == resultDefinition) {
            Object value = getter.getObject();
            // A null value passes and is stored, just as the first constructor accepts null for an
            // operation without result; any other object that is not a DataSetOperationResult is
            // refused here, so the cast below cannot throw ClassCastException.
            if ((value != null) && !(value instanceof DataSetOperationResult))
                throw new InvalidPropertyValueException(definition, "Not a dataset operation result: " + value.getClass().getName());
            result = (DataSetOperationResult) value;
        } else
            throw new PropertyNotFoundException(definition);
    }
}
