/*
 * Holds a legacy processor request as two properties: a service (share) name string and a nested
 * request data object. Instances come only from the reader constructor. The getters then expose
 * both fields to the code that dispatches the request, and both accessor methods pick the field by
 * reference comparison with the static definitions.
 */
package com.torvibex.toolx.network.interfaces.dox.legacy;

import com.torvibex.tool.dataobject.DataPropertyDefinition;
import com.torvibex.tool.dataobject.DataPropertyDefinitionList;
import com.torvibex.tool.dataobject.I_DataObject;
import com.torvibex.tool.dataobject.I_DataObjectInitializer;
import com.torvibex.tool.dataobject.I_PropertyValueGetter;
import com.torvibex.tool.dataobject.I_PropertyValueSetter;
import com.torvibex.tool.dataobject.InvalidPropertyValueException;
import com.torvibex.tool.dataobject.PropertyNotFoundException;

/**
 * Request of the legacy processor protocol: a request object for a named service (share).
 * It is answered with a {@link ProcessorReply}.
 */
public final class ProcessorRequest implements I_DataObject {
    /**
     * This and requestObjectDefinition are the only instances the accessors recognise; the
     * definitions array lists the share name first.
     */
    private static final DataPropertyDefinition shareNameDefinition = new DataPropertyDefinition("ShareName", "s", "9", false);
    private static final DataPropertyDefinition requestObjectDefinition = new DataPropertyDefinition("RequestObject", "r", I_DataObject.class.getName(), false);
    private static final DataPropertyDefinition[] definitions = { shareNameDefinition, requestObjectDefinition };

    /**
     * Null until the initializer sets it, so getShareName can return null.
     */
    private String shareName;
    private I_DataObject requestObject;

    /**
     * Constructor for data object readers.
     */
    public ProcessorRequest(I_DataObjectInitializer initializer) throws Exception {
        // The only constructor, so all field values come from the initializer; if it throws, no
        // instance is made.
        initializer.setPropertyValues(this);
    }

    /**
     * Gets the name of the service (share).
     */
    public String getShareName() {
        return shareName;
    }

    /**
     * Gets the request for the service.
     */
    public I_DataObject getRequestObject() {
        // Returns the stored reference itself, so changes made to that object are seen through
        // this request.
        return requestObject;
    }

    @Override
    public DataPropertyDefinitionList getPropertyDefinitions() {
        // Builds a new list on each call around the shared two-entry array.
        return new DataPropertyDefinitionList(0, definitions, null, null);
    }

    @Override
    public void getPropertyValue(DataPropertyDefinition definition, I_PropertyValueSetter setter) throws PropertyNotFoundException {
        // Identity tests: a definition from anywhere else, even one named ShareName, throws
        // PropertyNotFoundException.
        if (definition == shareNameDefinition)
            setter.setString(shareName);
        else if (definition == requestObjectDefinition)
            setter.setObject(requestObject);
        else
            throw new PropertyNotFoundException(definition);
    }

    @Override
    public void setPropertyValue(DataPropertyDefinition definition, I_PropertyValueGetter getter) throws PropertyNotFoundException, InvalidPropertyValueException {
        // Each call sets one field; a definition not from this class throws before any field
        // changes.
        if (definition == shareNameDefinition)
            shareName = getter.getString();
        else if (definition == requestObjectDefinition)
            requestObject = getter.getObject();
        else
            throw new PropertyNotFoundException(definition);
    }
}
