/*
 * Carries a DataObject plus an int gemeenteNIS as a request the dataobject framework can read and
 * fill generically. The two static definitions are listed in requestProperties in a fixed order:
 * gemeenteNIS first, then the carried object. getPropertyValue and setPropertyValue dispatch on
 * those exact instances. The initializer constructor rebuilds an instance through
 * setPropertyValue.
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

public class ModuleRequest
    implements I_DataObject
{
    /**
     * Describes gemeenteNIS; its value is read with setInt and written with getInt below.
     */
    private static final DataPropertyDefinition gemeenteNisProperty = new DataPropertyDefinition(
        "GemeenteNIS", "n", "4", false);

    private static final DataPropertyDefinition requestProperty = new DataPropertyDefinition(
        "Request", "r", DataObject.class.getName(), false);

    /**
     * This order is the order in which getPropertyDefinitions reports the properties.
     */
    private static final DataPropertyDefinition[] requestProperties = new DataPropertyDefinition[]{
        gemeenteNisProperty, requestProperty};

    private int gemeenteNIS;

    /** The dataobject carried by this request. Can be null. */
    private DataObject dataObject;

    public ModuleRequest(DataObject d)
    {
        // gemeenteNIS defaults to 0 when only a DataObject is given.
        this(0, d);
    }

    public ModuleRequest(int g, DataObject d)
    {
        gemeenteNIS = g;
        dataObject = d;
    }

    /** Constructor for dataobject initializers. */
    public ModuleRequest(I_DataObjectInitializer init) throws Exception
    {
        // Fields keep their defaults, 0 and null, unless the initializer sets them through
        // setPropertyValue.
        init.setPropertyValues(this);
    }

    @Override
    public DataPropertyDefinitionList getPropertyDefinitions()
    {
        return new DataPropertyDefinitionList(0, requestProperties, null, null);
    }

    @Override
    public void getPropertyValue(DataPropertyDefinition def, I_PropertyValueSetter s)
        throws PropertyNotFoundException
    {
        // Definitions are matched by identity, so a copy with the same names falls through to
        // PropertyNotFoundException.
        if (def == gemeenteNisProperty)
        {
            s.setInt(gemeenteNIS);
        }
        else if (def == requestProperty)
        {
            s.setObject(dataObject);
        }
        else
        {
            throw new PropertyNotFoundException(def);
        }
    }

    @Override
    public void setPropertyValue(DataPropertyDefinition def, I_PropertyValueGetter g)
        throws PropertyNotFoundException, InvalidPropertyValueException
    {
        if (def == gemeenteNisProperty)
        {
            gemeenteNIS = g.getInt();
        }
        else if (def == requestProperty)
        {
            // A null value is accepted; a value that is not a DataObject fails with
            // ClassCastException.
            dataObject = (DataObject) g.getObject();
        }
        else
        {
            throw new PropertyNotFoundException(def);
        }
    }

    public int getGemeenteNIS()
    {
        return gemeenteNIS;
    }

    public DataObject getDataObject()
    {
        return dataObject;
    }
}
