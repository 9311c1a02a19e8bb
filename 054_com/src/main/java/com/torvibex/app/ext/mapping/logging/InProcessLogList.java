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
 * The in process entries of the log of a mapping resource, oldest first.
 */
public final class InProcessLogList implements I_DataObject {

    private static final DataPropertyDefinition entriesDefinition = new DataPropertyDefinition("entry", "e", InProcessLogObject.class.getName(), true);
    private static final DataPropertyDefinition[] definitions = { entriesDefinition };

    /** The entries. */
    private final ArrayList<InProcessLogObject> entries = new ArrayList<InProcessLogObject>();

    /**
     * Creates an empty list.
     */
    public InProcessLogList() {
    }

    /**
     * Creates the list from its stored properties.
     * @param initializer the initializer
     * @throws Exception when a property cannot be set
     */
    public InProcessLogList(I_DataObjectInitializer initializer) throws Exception {
        initializer.setPropertyValues(this);
    }

    @Override
    public DataPropertyDefinitionList getPropertyDefinitions() {
        return new DataPropertyDefinitionList(0, definitions, null, null);
    }

    @Override
    public void getPropertyValue(DataPropertyDefinition definition, I_PropertyValueSetter valueSetter) throws PropertyNotFoundException {
        if (definition == entriesDefinition) {
            valueSetter.setObjects(entries.toArray());
        }
        else {
            throw new PropertyNotFoundException(definition);
        }
    }

    @Override
    public void setPropertyValue(DataPropertyDefinition definition, I_PropertyValueGetter valueGetter) throws PropertyNotFoundException, InvalidPropertyValueException {
        if (definition == entriesDefinition) {
            entries.clear();
            I_DataObject[] values = valueGetter.getObjects();
            if (values != null) {
                for (I_DataObject value : values) {
                    entries.add((InProcessLogObject) value);
                }
            }
        }
        else {
            throw new PropertyNotFoundException(definition);
        }
    }

    /**
     * Add an entry at the end.
     * @param entry the entry
     */
    public void add(InProcessLogObject entry) {
        entries.add(entry);
    }

    /**
     * Get the entries.
     * @return the entries, oldest first
     */
    public InProcessLogObject[] getInProcessObjects() {
        return entries.toArray(new InProcessLogObject[0]);
    }
}
