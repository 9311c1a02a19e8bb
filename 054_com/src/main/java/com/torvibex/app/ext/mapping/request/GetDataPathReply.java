package com.torvibex.app.ext.mapping.request;

import com.torvibex.tool.dataobject.DataPropertyDefinition;
import com.torvibex.tool.dataobject.DataPropertyDefinitionList;
import com.torvibex.tool.dataobject.I_DataObject;
import com.torvibex.tool.dataobject.I_DataObjectInitializer;
import com.torvibex.tool.dataobject.I_PropertyValueGetter;
import com.torvibex.tool.dataobject.I_PropertyValueSetter;
import com.torvibex.tool.dataobject.InvalidPropertyValueException;
import com.torvibex.tool.dataobject.PropertyNotFoundException;

/**
 * Reply to a GetDataPathRequest: the data path on the server.
 */
public final class GetDataPathReply implements I_DataObject {

    private static final DataPropertyDefinition pathProperty = new DataPropertyDefinition("Path", "p", "9", false);
    private static final DataPropertyDefinition[] propertyDefinitions = { pathProperty };

    /** The canonical data path on the server. */
    private String path;

    /**
     * Creates the reply.
     * @param path the canonical data path on the server
     */
    public GetDataPathReply(String path) {
        this.path = path;
    }

    /**
     * Creates the reply from its stored properties.
     * @param initializer the initializer
     * @throws Exception when a property cannot be set
     */
    public GetDataPathReply(I_DataObjectInitializer initializer) throws Exception {
        initializer.setPropertyValues(this);
    }

    /**
     * Get the canonical data path on the server.
     * @return the canonical data path on the server
     */
    public String getPath() {
        return path;
    }

    @Override
    public DataPropertyDefinitionList getPropertyDefinitions() {
        return new DataPropertyDefinitionList(0, propertyDefinitions, null, null);
    }

    @Override
    public void getPropertyValue(DataPropertyDefinition propertyDefinition, I_PropertyValueSetter valueSetter) throws PropertyNotFoundException {
        if (propertyDefinition == pathProperty) {
            valueSetter.setString(path);
        }
        else {
            throw new PropertyNotFoundException(propertyDefinition);
        }
    }

    @Override
    public void setPropertyValue(DataPropertyDefinition propertyDefinition, I_PropertyValueGetter valueGetter) throws PropertyNotFoundException, InvalidPropertyValueException {
        if (propertyDefinition == pathProperty) {
            path = valueGetter.getString();
        }
        else {
            throw new PropertyNotFoundException(propertyDefinition);
        }
    }
}
