/*
 * Replaces a data set's description with the one held by this change. The single field is exposed
 * as a data-object property, so the change can be stored and rebuilt through newDataObject and the
 * initializer. change() passes the description to the DataSet and prints a message, without
 * reading or touching the unit's models. The flags mark it as a structure change that needs no
 * model reading, and change() returns null rather than an inverse.
 */
package com.torvibex.orbit.system.dataset.operation.change;

import com.torvibex.orbit.core.dataset.DataSet;
import com.torvibex.orbit.core.dataset.DataSetDescription;
import com.torvibex.orbit.core.dataset.DataSetGroup;
import com.torvibex.orbit.core.dataset.DataSetUnit;
import com.torvibex.tool.dataobject.DataPropertyDefinition;
import com.torvibex.tool.dataobject.DataPropertyDefinitionList;
import com.torvibex.tool.dataobject.I_DataObject;
import com.torvibex.tool.dataobject.I_DataObjectInitializer;
import com.torvibex.tool.dataobject.I_PropertyValueGetter;
import com.torvibex.tool.dataobject.I_PropertyValueSetter;
import com.torvibex.tool.dataobject.InvalidPropertyValueException;
import com.torvibex.tool.dataobject.PropertyNotFoundException;
import com.torvibex.tool.message.Message;

/**
 * This class enables to update the dataset description of a dataset.
 *
 */

public final class UpdateDataSetDescription implements DataSetChange
{
    /**
     * Matched by identity in the getter and setter, so this instance must be the one passed in.
     */
    private final static DataPropertyDefinition dataSetDescriptionDefinition;

    static
    {
        dataSetDescriptionDefinition = new DataPropertyDefinition("DataSetDescription", "d",
            DataSetDescription.class.getName(), false);
    }

    private final static DataPropertyDefinition[] propertyDefinitions =
            new DataPropertyDefinition[] {
                    dataSetDescriptionDefinition
                };

    /**
     * Not final because setPropertyValue replaces it when the change is rebuilt.
     */
    private DataSetDescription dataSetDescription;

    public UpdateDataSetDescription(DataSetDescription dataSetDescription)
    {
        this.dataSetDescription = dataSetDescription;
    }

    public final static I_DataObject newDataObject(I_DataObjectInitializer init)
    {
        // Starts with a null description that the initializer fills in through setPropertyValue.
        return init.setPropertyValues(new UpdateDataSetDescription(null));
    }

    public final DataPropertyDefinitionList getPropertyDefinitions()
    {
        return new DataPropertyDefinitionList(0, propertyDefinitions, null, null);
    }

    public final void getPropertyValue(DataPropertyDefinition definition, I_PropertyValueSetter peger)
            throws PropertyNotFoundException
    {
        if(definition == dataSetDescriptionDefinition)
        {
            peger.setObject(dataSetDescription);
            return;
        }
        throw new PropertyNotFoundException(definition);
    }

    public final void setPropertyValue(DataPropertyDefinition definition, I_PropertyValueGetter getter)
            throws PropertyNotFoundException, InvalidPropertyValueException
    {
        if(definition == dataSetDescriptionDefinition)
        {
            // The value is cast, so an object of another type raises ClassCastException here.
            dataSetDescription = (DataSetDescription)getter.getObject();
            return;
        }
        throw new PropertyNotFoundException(definition);
    }

//-- END OF PEGER CODE --//

    public final String getDescription()
    {
        return "Updating dataset description";
    }

    /**
     * Reported as a structure change, not a content or display change.
     */
    public final boolean isStructureChange()
    {
        return true;
    }

    public final boolean isContentChange()
    {
        return false;
    }

    public final boolean isDisplayChange()
    {
        return false;
    }

    public final boolean readModels()
    {
        // False because change() works on the DataSet alone and never reads the unit's models.
        return false;
    }

    public final DataSetChange change(DataSetUnit dataSetUnit, DataSet dataset,
        DataSetGroup dataSetGroup)
        throws Exception
    {
        Message.print("UpdateDataSetDescription", "Updating dataset description of '" +
            dataset.getDataSetName() + "'");
        // The held description object is passed to the data set as it is.
        dataset.setDataSetDescription(dataSetDescription);
        // Returns null rather than an inverse change.
        return null;
    }
}
