/*
 * Describes one published data set for the WFS configuration: its name, abstract text and an
 * optional limit on the area of requested bounds. The static property definitions let the generic
 * data object reader and writer fill and read the three public fields. allowsBounds applies the
 * area limit to a requested extent.
 */
package com.torvibex.orbitx.ogc_wfs.config;

import com.torvibex.orbit.core.object.spatial.SpatialBounds;
import com.torvibex.tool.dataobject.DataPropertyDefinition;
import com.torvibex.tool.dataobject.DataPropertyDefinitionList;
import com.torvibex.tool.dataobject.I_DataObject;
import com.torvibex.tool.dataobject.I_DataObjectInitializer;
import com.torvibex.tool.dataobject.I_PropertyValueGetter;
import com.torvibex.tool.dataobject.I_PropertyValueSetter;
import com.torvibex.tool.dataobject.InvalidPropertyValueException;
import com.torvibex.tool.dataobject.PropertyNotFoundException;
import com.torvibex.tool.message.Message;

public class DataSetConfiguration implements I_DataObject
{
    /**
     * Each definition pairs a stored name with a short key; the getter and setter compare against
     * these exact objects by reference.
     */
    private static final DataPropertyDefinition dataSetNameProperty   = new DataPropertyDefinition("DataSetName", "ds", "9", false);
    private static final DataPropertyDefinition abstractProperty      = new DataPropertyDefinition("Abstract", "a", "9", false);
    private static final DataPropertyDefinition maxAreaProperty       = new DataPropertyDefinition("MaximumArea", "bbx", "7", false);

    private static final DataPropertyDefinition[] propertyDefinitions =
            {
                    dataSetNameProperty, abstractProperty, maxAreaProperty
            };

    /**
     * Creates an empty instance and lets the initializer fill its properties, returning whatever
     * the initializer returns.
     */
    public static I_DataObject newDataObject(I_DataObjectInitializer initializer)
    {
        return initializer.setPropertyValues(new DataSetConfiguration());
    }

    public String dataSetName;
    public String abstractText;
    public Double maxArea;

    @Override
    public DataPropertyDefinitionList getPropertyDefinitions()
    {
        return new DataPropertyDefinitionList(0, propertyDefinitions,null, null);
    }

    @Override
    public void getPropertyValue(DataPropertyDefinition property, I_PropertyValueSetter value) throws PropertyNotFoundException
    {
        // Matches by object identity, so only the three static definitions are recognised; any
        // other definition, even one with an equal name, raises PropertyNotFoundException.
        if (property == dataSetNameProperty)
        {
            value.setString(dataSetName);
        }
        else
        if (property == abstractProperty)
        {
            value.setString(abstractText);
        }
        else
        if (property == maxAreaProperty)
        {
            Double maxArea = this.maxArea != null ? this.maxArea : null;

            value.setDouble(maxArea);
        }
        else
            throw new PropertyNotFoundException(property);
    }

    @Override
    public void setPropertyValue(DataPropertyDefinition property, I_PropertyValueGetter value) throws PropertyNotFoundException, InvalidPropertyValueException
    {
        if (property == dataSetNameProperty)
        {
            dataSetName = value.getString();
        }
        else
        if (property == abstractProperty)
        {
            abstractText = value.getString();
        }
        else
        if (property == maxAreaProperty)
        {
            // A null stored value clears the limit, which makes allowsBounds accept every extent.
            maxArea = value.isNull() ? null : value.getDouble();
        }
        else
            throw new PropertyNotFoundException(property);
    }

    /**
     * Returns the abstract text of this data set.
     * @return The abstract text.
     */
    public String getAbstract()
    {
        return abstractText;
    }

    /**
     * Returns true if the given bounds can be returned from this data set.
     * @param bounds    The bounds.
     * @return True if the bounds can be returned.
     */
    public boolean allowsBounds(SpatialBounds bounds)
    {
        // Without a limit, any bounds are accepted, including null; once a limit is set, null or
        // invalid bounds are refused.
        if (maxArea == null)
            return true;

        if (bounds == null)
            return false;

        if (bounds.isInvalid())
            return false;

        // Area is width times height in the bounds' own units, e.g. a 20 by 10 extent gives 200,
        // which passes a limit of 200 but fails a limit of 150 and logs an error.
        double area = bounds.getSizeX() * bounds.getSizeY();

        boolean isValid = area <= maxArea;

        if (! isValid)
            Message.printError("DataSetConfiguration", null, "Bounds are too large : " + area + " > " + maxArea);

        return isValid;
    }
}
