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
 * Request of the legacy agent protocol, sent by old clients to a DOX service. Its type is 1 for a
 * check, 2 to load a service (share) with a class name and parameters, 3 and 4 for the retired
 * object requests. It is answered with an {@link AgentReply}.
 */
public final class AgentRequest implements I_DataObject {
    private static final DataPropertyDefinition typeDefinition = new DataPropertyDefinition("Type", "t", "2", false);
    private static final DataPropertyDefinition shareNameDefinition = new DataPropertyDefinition("ShareName", "s", "9", false);
    private static final DataPropertyDefinition classNameDefinition = new DataPropertyDefinition("ClassName", "c", "9", false);
    private static final DataPropertyDefinition parametersDefinition = new DataPropertyDefinition("Parameters", "p", "9", true);
    private static final DataPropertyDefinition[] definitions = { typeDefinition, shareNameDefinition, classNameDefinition, parametersDefinition };

    private byte type;
    private String shareName;
    private String className;
    private String[] parameters;

    /**
     * Constructor for data object readers.
     */
    public AgentRequest(I_DataObjectInitializer initializer) throws Exception {
        initializer.setPropertyValues(this);
    }

    /**
     * Gets the request type.
     */
    public byte getType() {
        return type;
    }

    /**
     * Gets the name of the service (share).
     */
    public String getShareName() {
        return shareName;
    }

    /**
     * Gets the class name of the service provider.
     */
    public String getClassName() {
        return className;
    }

    /**
     * Gets the start parameters of the service.
     */
    public String[] getParameters() {
        return parameters;
    }

    @Override
    public DataPropertyDefinitionList getPropertyDefinitions() {
        return new DataPropertyDefinitionList(0, definitions, null, null);
    }

    @Override
    public void getPropertyValue(DataPropertyDefinition definition, I_PropertyValueSetter setter) throws PropertyNotFoundException {
        if (definition == typeDefinition)
            setter.setByte(type);
        else if (definition == shareNameDefinition)
            setter.setString(shareName);
        else if (definition == classNameDefinition)
            setter.setString(className);
        else if (definition == parametersDefinition)
            setter.setStrings(parameters);
        else
            throw new PropertyNotFoundException(definition);
    }

    @Override
    public void setPropertyValue(DataPropertyDefinition definition, I_PropertyValueGetter getter) throws PropertyNotFoundException, InvalidPropertyValueException {
        if (definition == typeDefinition)
            type = getter.getByte();
        else if (definition == shareNameDefinition)
            shareName = getter.getString();
        else if (definition == classNameDefinition)
            className = getter.getString();
        else if (definition == parametersDefinition)
            parameters = getter.getStrings();
        else
            throw new PropertyNotFoundException(definition);
    }
}
