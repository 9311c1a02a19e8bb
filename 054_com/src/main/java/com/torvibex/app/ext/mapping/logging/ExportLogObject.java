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
 * Log entry of an export between runs: the run exported from, or the run exported to.
 */
public final class ExportLogObject implements I_DataObject {

    private static final DataPropertyDefinition infoDefinition = new DataPropertyDefinition("info", "inf", InfoLogObject.class.getName(), false);
    private static final DataPropertyDefinition runFromDefinition = new DataPropertyDefinition("run_from", "p0", "9", false);
    private static final DataPropertyDefinition runToDefinition = new DataPropertyDefinition("run_to", "p1", "9", false);
    private static final DataPropertyDefinition[] definitions = { infoDefinition, runFromDefinition, runToDefinition };

    /** Who made the entry, and when. */
    private InfoLogObject info;
    /** The project file of the run exported from. */
    private String runFrom = "";
    /** The project file of the run exported to. */
    private String runTo = "";

    /**
     * Creates an entry made now.
     * @param user the user who made the entry
     * @param runFrom the project file of the run exported from
     * @param runTo the project file of the run exported to
     */
    public ExportLogObject(String user, String runFrom, String runTo) {
        this.info = new InfoLogObject(user);
        this.runFrom = (runFrom == null) ? "" : runFrom;
        this.runTo = (runTo == null) ? "" : runTo;
    }

    /**
     * Creates an entry from its stored properties.
     * @param initializer the initializer
     * @throws Exception when a property cannot be set
     */
    public ExportLogObject(I_DataObjectInitializer initializer) throws Exception {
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
        else if (definition == runFromDefinition) {
            valueSetter.setString(runFrom);
        }
        else if (definition == runToDefinition) {
            valueSetter.setString(runTo);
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
        else if (definition == runFromDefinition) {
            runFrom = valueGetter.isNull() ? "" : valueGetter.getString();
        }
        else if (definition == runToDefinition) {
            runTo = valueGetter.isNull() ? "" : valueGetter.getString();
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
     * Get the project file of the run exported from.
     * @return the project file of the run exported from, empty when not given
     */
    public String getRunFrom() {
        return runFrom;
    }

    /**
     * Get the project file of the run exported to.
     * @return the project file of the run exported to, empty when not given
     */
    public String getRunTo() {
        return runTo;
    }

    /**
     * Get the column headers of the entry, parallel to {@link #getObjects()}.
     * @return the headers
     */
    public String[] getHeaders() {
        ArrayList<String> headers = new ArrayList<String>();
        headers.add("Run from");
        headers.add("Run to");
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
        objects.add(runFrom);
        objects.add(runTo);
        for (String object : info.getObjects()) {
            objects.add(object);
        }
        return objects.toArray(new String[0]);
    }
}
