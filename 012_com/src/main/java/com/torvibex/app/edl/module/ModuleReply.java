/*
 * Carries a single DataObject as a reply that the dataobject framework can read and fill
 * generically. One static property definition describes the carried field. getPropertyValue and
 * setPropertyValue dispatch on that definition. The initializer constructor lets the framework
 * rebuild an instance through setPropertyValue. The carried object may be null in every path.
 */
package com.torvibex.app.edl.module;

import com.torvibex.app.edl.util.DataObject;
import com.torvibex.tool.dataobject.DataPropertyDefinition;
import com.torvibex.tool.dataobject.DataPropertyDefinitionList;
import com.torvibex.tool.dataobject.I_DataObject;
import com.torvibex.tool.dataobject.I_DataObjectInitializer;
import com.torvibex.tool.dataobject.I_PropertyValueGetter;
import com.torvibex.tool.dataobject.I_PropertyValueSetter;
import com.torvibex.tool.dataobject.InvalidPropertyValueException;
import com.torvibex.tool.dataobject.PropertyNotFoundException;

public class ModuleReply
    implements I_DataObject
{
    /**
     * Descriptor for the carried object; both accessors compare definitions by identity, so
     * callers must pass this exact instance, not an equal copy.
     */
    private static final DataPropertyDefinition replyProperty = new DataPropertyDefinition(
        "Reply", "r", DataObject.class.getName(), false);

    private static final DataPropertyDefinition[] replyProperties = new DataPropertyDefinition[]{
        replyProperty};

    /** The dataobject carried by this reply. Can be null. */
    private DataObject dataObject;

    public ModuleReply(DataObject d)
    {
        dataObject = d;
    }

    /** Constructor for dataobject initializers. */
    public ModuleReply(I_DataObjectInitializer init) throws Exception
    {
        init.setPropertyValues(this);
    }

    @Override
    public DataPropertyDefinitionList getPropertyDefinitions()
    {
        // A new list is built on each call around the shared static array.
        return new DataPropertyDefinitionList(0, replyProperties, null, null);
    }

    @Override
    public void getPropertyValue(DataPropertyDefinition def, I_PropertyValueSetter s)
        throws PropertyNotFoundException
    {
        if (def == replyProperty)
        {
            s.setObject(dataObject);
        }
        else
        {
            // Any other definition is rejected, including ModuleRequest's requestProperty, even
            // though it has the same short name "r".
            throw new PropertyNotFoundException(def);
        }
    }

    @Override
    public void setPropertyValue(DataPropertyDefinition def, I_PropertyValueGetter g)
        throws PropertyNotFoundException, InvalidPropertyValueException
    {
        if (def == replyProperty)
        {
            // A null value is stored as is; a value that is not a DataObject fails with
            // ClassCastException.
            dataObject = (DataObject) g.getObject();
        }
        else
        {
            throw new PropertyNotFoundException(def);
        }
    }

    public DataObject getDataObject()
    {
        return dataObject;
    }
}
