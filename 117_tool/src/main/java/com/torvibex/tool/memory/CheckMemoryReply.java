package com.torvibex.tool.memory;

import com.torvibex.tool.dataobject.DataPropertyDefinition;
import com.torvibex.tool.dataobject.DataPropertyDefinitionList;
import com.torvibex.tool.dataobject.I_DataObject;
import com.torvibex.tool.dataobject.I_DataObjectInitializer;
import com.torvibex.tool.dataobject.I_PropertyValueGetter;
import com.torvibex.tool.dataobject.I_PropertyValueSetter;
import com.torvibex.tool.dataobject.InvalidPropertyValueException;
import com.torvibex.tool.dataobject.PropertyNotFoundException;

/**
 * Reply to a {@link CheckMemoryRequest}, holding the memory use report as text.
 */
public class CheckMemoryReply implements I_DataObject {

    /**
     * The memory use report, as one string.
     */
    private static final DataPropertyDefinition memoryUseProperty = new DataPropertyDefinition("MemoryUse", "m", "9", false);
    private static final DataPropertyDefinition[] propertyDefinitions = { memoryUseProperty };

    /** The report. */
    private String memoryUse;

    /**
     * Creates a reply.
     * @param memoryUse The memory use report, see {@link MemoryMonitor#listUse()}.
     */
    public CheckMemoryReply(String memoryUse) {
        this.memoryUse = memoryUse;
    }

    /**
     * Creates a reply from its stored form.
     * @param initializer The initializer.
     * @throws Exception When the stored form can not be read.
     */
    public CheckMemoryReply(I_DataObjectInitializer initializer) throws Exception {
        initializer.setPropertyValues(this);
    }

    @Override
    public DataPropertyDefinitionList getPropertyDefinitions() {
        return new DataPropertyDefinitionList(0, propertyDefinitions, null, null);
    }

    @Override
    public void getPropertyValue(DataPropertyDefinition definition, I_PropertyValueSetter setter) throws PropertyNotFoundException {
        if (definition == memoryUseProperty) {
            setter.setString(memoryUse);
        } else {
            throw new PropertyNotFoundException(definition);
        }
    }

    @Override
    public void setPropertyValue(DataPropertyDefinition definition, I_PropertyValueGetter getter) throws PropertyNotFoundException, InvalidPropertyValueException {
        if (definition == memoryUseProperty) {
            memoryUse = getter.getString();
        } else {
            throw new PropertyNotFoundException(definition);
        }
    }
}
