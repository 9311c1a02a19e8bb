/*
 * Asks for a connection test of one named data source on behalf of a login, as a data object with
 * two string properties. The login identifier and the data source name can be set through the
 * first constructor, or filled in by a reader through setPropertyValue. They are written out again
 * through getPropertyValue, and each definition is recognised only by reference.
 */
package com.torvibex.services.database.request;

import com.torvibex.tool.dataobject.DataPropertyDefinition;
import com.torvibex.tool.dataobject.DataPropertyDefinitionList;
import com.torvibex.tool.dataobject.I_DataObject;
import com.torvibex.tool.dataobject.I_DataObjectInitializer;
import com.torvibex.tool.dataobject.I_PropertyValueGetter;
import com.torvibex.tool.dataobject.I_PropertyValueSetter;
import com.torvibex.tool.dataobject.InvalidPropertyValueException;
import com.torvibex.tool.dataobject.PropertyNotFoundException;

/**
 * Request of an administrator to test the connection of a data source; it is answered with a
 * {@link TestDataSourceReply}.
 */
public final class TestDataSourceRequest implements I_DataObject {
    /**
     * These definitions are static and shared; the property methods accept exactly these objects
     * and no equal copies.
     */
    private static final DataPropertyDefinition loginIdentifierDefinition = new DataPropertyDefinition("LoginIdentifier", "l", "9", false);
    private static final DataPropertyDefinition dataSourceNameDefinition = new DataPropertyDefinition("DataSourceName", "n", "9", false);
    private static final DataPropertyDefinition[] propertyDefinitions = new DataPropertyDefinition[]{loginIdentifierDefinition, dataSourceNameDefinition};

    private String loginIdentifier;
    private String dataSourceName;

    /**
     * Creates a request for a data source.
     */
    public TestDataSourceRequest(String loginIdentifier, String dataSourceName) {
        // Both values are stored as given, and neither constructor checks them for null or
        // emptiness.
        this.loginIdentifier = loginIdentifier;
        this.dataSourceName = dataSourceName;
    }

    /**
     * Constructor for data object readers.
     */
    public TestDataSourceRequest(I_DataObjectInitializer initializer) throws Exception {
        // Both fields stay null unless the initializer sets them; any exception it raises ends
        // construction.
        initializer.setPropertyValues(this);
    }

    /**
     * Return the login identifier
     */
    public final String getLoginIdentifier() {
        return loginIdentifier;
    }

    /**
     * Return the data source name
     */
    public final String getDataSourceName() {
        return dataSourceName;
    }

    /**
     * Builds a new list on every call, wrapping the same static array with the login identifier
     * first and the data source name second.
     */
    public final DataPropertyDefinitionList getPropertyDefinitions() {
        return new DataPropertyDefinitionList(0, propertyDefinitions, null, null);
    }

    public final void getPropertyValue(DataPropertyDefinition definition, I_PropertyValueSetter setter)
            throws PropertyNotFoundException {
        // Both properties go out as strings; a definition that is not one of the two static ones
        // throws PropertyNotFoundException.
        if (definition == loginIdentifierDefinition)
            setter.setString(loginIdentifier);
        else if (definition == dataSourceNameDefinition)
            setter.setString(dataSourceName);
        else
            throw new PropertyNotFoundException(definition);
    }

    public final void setPropertyValue(DataPropertyDefinition definition, I_PropertyValueGetter getter)
            throws PropertyNotFoundException, InvalidPropertyValueException {
        // Replaces the field named by the definition with the getter's string, leaving the other
        // field as it was.
        if (definition == loginIdentifierDefinition)
            loginIdentifier = getter.getString();
        else if (definition == dataSourceNameDefinition)
            dataSourceName = getter.getString();
        else
            throw new PropertyNotFoundException(definition);
    }
}
