package com.torvibex.app.ext.mapping.logging;

import com.torvibex.tool.dataobject.DataPropertyDefinition;
import com.torvibex.tool.dataobject.DataPropertyDefinitionList;
import com.torvibex.tool.dataobject.I_DataObject;
import com.torvibex.tool.dataobject.I_DataObjectInitializer;
import com.torvibex.tool.dataobject.I_PropertyValueGetter;
import com.torvibex.tool.dataobject.I_PropertyValueSetter;
import com.torvibex.tool.dataobject.InvalidPropertyValueException;
import com.torvibex.tool.dataobject.PropertyNotFoundException;

import java.util.ArrayList;

/**
 * Log entry of the start of a process on a mapping resource.
 */
public final class InProcessLogObject implements I_DataObject {

    private static final DataPropertyDefinition infoDefinition = new DataPropertyDefinition("info", "inf", InfoLogObject.class.getName(), false);
    private static final DataPropertyDefinition processDefinition = new DataPropertyDefinition("process", "p0", "9", false);
    private static final DataPropertyDefinition[] definitions = { infoDefinition, processDefinition };

    /** Who made the entry, and when. */
    private InfoLogObject info;
    /** The name of the process. */
    private String process = "";

    /**
     * Creates an entry made now.
     * @param user the user who made the entry
     * @param process the name of the process
     */
    public InProcessLogObject(String user, String process) {
        this.info = new InfoLogObject(user);
        this.process = (process == null) ? "" : process;
    }

    /**
     * Creates an entry from its stored properties.
     * @param initializer the initializer
     * @throws Exception when a property cannot be set
     */
    public InProcessLogObject(I_DataObjectInitializer initializer) throws Exception {
        initializer.setPropertyValues(this);
    }

    @Override
    public DataPropertyDefinitionList getPropertyDefinitions() {
        return new DataPropertyDefinitionList(0, definitions, null, null);
    }

    @Override
    public void getPropertyValue(DataPropertyDefinition definition, I_PropertyValueSetter valueSetter) throws PropertyNotFoundException {
        if (definition == infoDefinition) {
            valueSetter.setObject(info);
        }
        else if (definition == processDefinition) {
            valueSetter.setString(process);
        }
        else {
            throw new PropertyNotFoundException(definition);
        }
    }

    @Override
    public void setPropertyValue(DataPropertyDefinition definition, I_PropertyValueGetter valueGetter) throws PropertyNotFoundException, InvalidPropertyValueException {
        if (definition == infoDefinition) {
            info = (InfoLogObject) valueGetter.getObject();
        }
        else if (definition == processDefinition) {
            process = valueGetter.isNull() ? "" : valueGetter.getString();
        }
        else {
            throw new PropertyNotFoundException(definition);
        }
    }

    /**
     * Get who made the entry, and when.
     * @return the info
     */
    public InfoLogObject getInfo() {
        return info;
    }

    /**
     * Get the column headers of the entry, parallel to {@link #getObjects()}.
     * @return the headers
     */
    public String[] getHeaders() {
        ArrayList<String> headers = new ArrayList<String>();
        headers.add("Process");
        for (String header : info.getHeaders()) {
            headers.add(header);
        }
        return headers.toArray(new String[0]);
    }

    /**
     * Get the values of the entry, parallel to {@link #getHeaders()}.
     * @return the values
     */
    public String[] getObjects() {
        ArrayList<String> objects = new ArrayList<String>();
        objects.add(process);
        for (String object : info.getObjects()) {
            objects.add(object);
        }
        return objects.toArray(new String[0]);
    }
}
