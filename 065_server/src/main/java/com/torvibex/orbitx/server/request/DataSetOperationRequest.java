package com.torvibex.orbitx.server.request;

import com.torvibex.orbit.system.dataset.operation.DataSetOperation;
import com.torvibex.tool.dataobject.DataPropertyDefinition;
import com.torvibex.tool.dataobject.DataPropertyDefinitionList;
import com.torvibex.tool.dataobject.I_DataObject;
import com.torvibex.tool.dataobject.I_DataObjectInitializer;
import com.torvibex.tool.dataobject.I_PropertyValueGetter;
import com.torvibex.tool.dataobject.I_PropertyValueSetter;
import com.torvibex.tool.dataobject.InvalidPropertyValueException;
import com.torvibex.tool.dataobject.PropertyNotFoundException;

/**
 * Request to the orbit server to run a dataset operation for a login, on the datasets the login
 * may use; it is answered with a {@link DataSetOperationReply}.
 */
public final class DataSetOperationRequest implements I_DataObject {
    private static final DataPropertyDefinition loginIdentifierDefinition = new DataPropertyDefinition("LoginIdentifier", "l", "9", false);
    private static final DataPropertyDefinition operationDefinition = new DataPropertyDefinition("Operation", "o", DataSetOperation.class.getName(), false);
    private static final DataPropertyDefinition[] propertyDefinitions = new DataPropertyDefinition[]{loginIdentifierDefinition, operationDefinition};

    private String loginIdentifier;
    private DataSetOperation operation;

    /**
     * Creates a request.
     *
     * @param loginIdentifier the identifier of an open login
     * @param operation       the operation
     */
    public DataSetOperationRequest(String loginIdentifier, DataSetOperation operation) {
        this.loginIdentifier = loginIdentifier;
        this.operation = operation;
    }

    /**
     * Constructor for data object readers.
     */
    public DataSetOperationRequest(I_DataObjectInitializer initializer) throws Exception {
        initializer.setPropertyValues(this);
    }

    /**
     * Return the login identifier
     */
    public final String getLoginIdentifier() {
        return loginIdentifier;
    }

    /**
     * Return the operation
     */
    public final DataSetOperation getOperation() {
        return operation;
    }

    public final DataPropertyDefinitionList getPropertyDefinitions() {
        return new DataPropertyDefinitionList(0, propertyDefinitions, null, null);
    }

    public final void getPropertyValue(DataPropertyDefinition definition, I_PropertyValueSetter setter)
            throws PropertyNotFoundException {
        if (definition == loginIdentifierDefinition)
            setter.setString(loginIdentifier);
        else if (definition == operationDefinition)
            setter.setObject(operation);
        else
            throw new PropertyNotFoundException(definition);
    }

    public final void setPropertyValue(DataPropertyDefinition definition, I_PropertyValueGetter getter)
            throws PropertyNotFoundException, InvalidPropertyValueException {
        if (definition == loginIdentifierDefinition)
            loginIdentifier = getter.getString();
        else if (definition == operationDefinition) {
            Object value = getter.getObject();
            // Only operations can be run; any other object makes the request unreadable.
            if ((value != null) && !(value instanceof DataSetOperation))
                throw new InvalidPropertyValueException(definition, "Not a dataset operation: " + value.getClass().getName());
            operation = (DataSetOperation) value;
        } else
            throw new PropertyNotFoundException(definition);
    }
}
