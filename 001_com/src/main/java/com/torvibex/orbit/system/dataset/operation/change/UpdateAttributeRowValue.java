/*
 * Writes one attribute value into one row of one object in one model, and returns an inverse
 * change carrying the value that was there before. The five address fields plus the value are
 * exposed as data-object properties, so a change can be stored and rebuilt through newDataObject.
 * change() resolves the model, the object index, the attribute set definition by name and the
 * attribute index in turn, throwing DataSetChangeException at the first lookup that fails, then
 * scans the object's attribute sets for the one whose definition id and set id match.
 * detectAttributeChange goes the other way: it compares two snapshots of an object's attribute
 * sets and builds a change when exactly one value in exactly one set differs.
 */
package com.torvibex.orbit.system.dataset.operation.change;

import com.torvibex.orbit.core.dataset.DataSet;
import com.torvibex.orbit.core.dataset.DataSetGroup;
import com.torvibex.orbit.core.dataset.DataSetUnit;
import com.torvibex.orbit.core.model.Model;
import com.torvibex.orbit.core.model.definition.AttributeDefinition;
import com.torvibex.orbit.core.model.definition.AttributeSetDefinition;
import com.torvibex.orbit.core.model.definition.ModelDefinition;
import com.torvibex.orbit.core.object.SpatialInformationObject;
import com.torvibex.orbit.core.object.attribute.AttributeSet;
import com.torvibex.orbit.core.object.attribute.AttributeValue;
import com.torvibex.tool.dataobject.DataPropertyDefinition;
import com.torvibex.tool.dataobject.DataPropertyDefinitionList;
import com.torvibex.tool.dataobject.I_DataObject;
import com.torvibex.tool.dataobject.I_DataObjectInitializer;
import com.torvibex.tool.dataobject.I_PropertyValueGetter;
import com.torvibex.tool.dataobject.I_PropertyValueSetter;
import com.torvibex.tool.dataobject.InvalidPropertyValueException;
import com.torvibex.tool.dataobject.PropertyNotFoundException;

/**
 * This class implements a DataSetChange that updates the value of an attribute
 * belonging to a model. This change is invertible. It returns a
 * UpdateAttributeRowValue in which attributeValue is the previous attribute value.
 *
 */

public final class UpdateAttributeRowValue implements DataSetChange
{
    /**
     * One descriptor per field; getPropertyValue and setPropertyValue match them by identity, so
     * these instances must be the ones passed in.
     */
    private final static DataPropertyDefinition modelIdDefinition;
    private final static DataPropertyDefinition objectIdDefinition;
    private final static DataPropertyDefinition attributeSetNameDefinition;
    private final static DataPropertyDefinition attributeNameDefinition;
    private final static DataPropertyDefinition attributeRowIdDefinition;
    private final static DataPropertyDefinition attributeValueDefinition;

    static
    {
        // Each descriptor pairs a long property name with a short key.
        modelIdDefinition = new DataPropertyDefinition("ModelId", "m", "5", false);
        objectIdDefinition = new DataPropertyDefinition("ObjectId", "o", "5", false);
        attributeSetNameDefinition = new DataPropertyDefinition("AttributeSetName", "asn", "9", false);
        attributeNameDefinition = new DataPropertyDefinition("AttributeName", "an", "9", false);
        attributeRowIdDefinition = new DataPropertyDefinition("AttributeRowId", "ari", "5", false);
        attributeValueDefinition = new DataPropertyDefinition("AttributeValue", "av", "10", false);
    }

    /**
     * Backs getPropertyDefinitions; the six descriptors follow the field order.
     */
    private final static DataPropertyDefinition[] propertyDefinitions =
            new DataPropertyDefinition[] {
                    modelIdDefinition,
                    objectIdDefinition,
                    attributeSetNameDefinition,
                    attributeNameDefinition,
                    attributeRowIdDefinition,
                    attributeValueDefinition
                };

    private long modelId;
    private long objectId;
    private String attributeSetName;
    private String attributeName;
    /**
     * Matched against each attribute set's getSetId() in change().
     */
    private long attributeRowId;
    /**
     * Held unconverted; change() converts it to the attribute's type only when it is written. In a
     * returned inverse this is the value read before the overwrite.
     */
    private Object attributeValue;

    public UpdateAttributeRowValue(long modelId, long objectId, String attributeSetName,
        String attributeName, long attributeRowId, Object attributeValue)
    {
        this.modelId = modelId;
        this.objectId = objectId;
        this.attributeSetName = attributeSetName;
        this.attributeName = attributeName;
        this.attributeRowId = attributeRowId;
        this.attributeValue = attributeValue;
    }

    public final static I_DataObject newDataObject(I_DataObjectInitializer init)
    {
        // Starts with zero ids and null names and value; only properties the initializer sets
        // through setPropertyValue are filled in.
        return init.setPropertyValues(new UpdateAttributeRowValue(0, 0, null, null, 0, null));
    }

    public final DataPropertyDefinitionList getPropertyDefinitions()
    {
        return new DataPropertyDefinitionList(0, propertyDefinitions, null, null);
    }

    public final void getPropertyValue(DataPropertyDefinition definition, I_PropertyValueSetter peger)
            throws PropertyNotFoundException
    {
        if(definition == modelIdDefinition)
        {
            peger.setLong(modelId);
            return;
        }
        if(definition == objectIdDefinition)
        {
            peger.setLong(objectId);
            return;
        }
        if(definition == attributeSetNameDefinition)
        {
            peger.setString(attributeSetName);
            return;
        }
        if(definition == attributeNameDefinition)
        {
            peger.setString(attributeName);
            return;
        }
        if(definition == attributeRowIdDefinition)
        {
            peger.setLong(attributeRowId);
            return;
        }
        if(definition == attributeValueDefinition)
        {
            // Written as a variant because the value's type depends on the attribute.
            peger.setVariant(attributeValue);
            return;
        }
        throw new PropertyNotFoundException(definition);
    }

    public final void setPropertyValue(DataPropertyDefinition definition, I_PropertyValueGetter getter)
            throws PropertyNotFoundException, InvalidPropertyValueException
    {
        if(definition == modelIdDefinition)
        {
            modelId = getter.getLong();
            return;
        }
        if(definition == objectIdDefinition)
        {
            objectId = getter.getLong();
            return;
        }
        if(definition == attributeSetNameDefinition)
        {
            attributeSetName = getter.getString();
            return;
        }
        if(definition == attributeNameDefinition)
        {
            attributeName = getter.getString();
            return;
        }
        if(definition == attributeRowIdDefinition)
        {
            attributeRowId = getter.getLong();
            return;
        }
        if(definition == attributeValueDefinition)
        {
            // Read back as a variant to match getPropertyValue, so the stored type is kept.
            attributeValue = getter.getVariant();
            return;
        }
        throw new PropertyNotFoundException(definition);
    }

//-- END OF PEGER CODE --//

    public final long getModelId() { return modelId; }
    public final long getObjectId() { return objectId; }
    public final String getAttributeSetName() { return attributeSetName; }
    public final String getAttributeName() { return attributeName; }
    public final long getAttributeRowId() { return attributeRowId; }
    public final Object getAttributeValue() { return attributeValue; }

    public final String getDescription()
    {
        // A null name or value appears as "null" through string concatenation.
        return "Updating attribute '" + attributeSetName + ":" + attributeName +
                " (" + attributeValue + ") in row " + attributeRowId + " of object " + objectId +
                " in model " + modelId;
    }

    public final boolean isStructureChange()
    {
        return false;
    }

    public final boolean isContentChange()
    {
        return true;
    }

    public final boolean isDisplayChange()
    {
        return false;
    }

    public final boolean readModels()
    {
        return true;
    }

    public final DataSetChange change(DataSetUnit dataSetUnit, DataSet dataset,
        DataSetGroup dataSetGroup)
        throws Exception
    {
        // Lookups run from the model down to the attribute; each miss throws
        // DataSetChangeException before anything is written.
        Model model = dataSetUnit.findModel(modelId);
        if(model == null)
        {
            throw new DataSetChangeException("UpdateAttributeRowValue : Model " + modelId +
                " not found in dataset '" + dataset.getDataSetName() + "'");
        }
        // A negative index means the object id is not in this model.
        int objectIndex = model.findObjectIndex(objectId);
        if(objectIndex < 0)
        {
            throw new DataSetChangeException("UpdateAttributeRowValue : Unable to find object " +
                objectId + " in model " + modelId + " of dataset '" + dataset.getDataSetName() + "'");
        }
        // The set is found by name on the model's definition; the object's own sets are matched
        // later by definition id.
        AttributeSetDefinition attributeSetDefinition = model.getDefinition().findAttributeSet(attributeSetName);
        if(attributeSetDefinition == null)
        {
            throw new DataSetChangeException("UpdateAttributeRowValue : Attributeset '" + attributeSetName +
                "' not found in model " + model.getDefinition());
        }
        // This index is used both to fetch the attribute definition and as the write position in
        // the set.
        int attributeIndex = attributeSetDefinition.indexOf(attributeName);
        if(attributeIndex < 0)
        {
            throw new DataSetChangeException("UpdateAttributeRowValue : Attribute '" + attributeName +
                "' not found in attributeset " + attributeSetDefinition);
        }
        AttributeDefinition attributeDefinition = attributeSetDefinition.get(attributeIndex);
        // Stays null when no attribute set of the object matches the row; the method then writes
        // nothing, throws nothing and the inverse carries null.
        Object stored = null;
        SpatialInformationObject object = model.getObject(objectIndex);
        // The loop does not stop at a match; if several sets share the definition id and row id,
        // each is written and stored ends as the value read from the last.
        for(int setIndex = 0 ; setIndex < object.getAttributeSetCount() ; setIndex++)
        {
            AttributeSet set = object.getAttributeSetAt(setIndex);
            if(set.getSetDefinitionId() == attributeSetDefinition.getId())
            {
                if(set.getSetId() == attributeRowId)
                {
                    // The previous value is read first, passing the attribute's default value, so
                    // the inverse can restore it.
                    stored = set.getObject(object, attributeSetDefinition,
                        attributeName, attributeDefinition.getDefaultValue());
                    // The new value is converted to the attribute's declared type, with the
                    // default value passed to the conversion, before it is stored at
                    // attributeIndex.
                    set.setObject(attributeSetDefinition, attributeIndex,
                        AttributeValue.convert(attributeValue, attributeDefinition.getType(),
                        attributeDefinition.getDefaultValue()));
                }
            }
        }
        // The inverse has the same address and the old value, so applying it writes the previous
        // value back and returns this change's value in turn.
        return new UpdateAttributeRowValue(modelId, objectId, attributeSetName,
            attributeName, attributeRowId, stored);
    }

    /**
     * This method detects if a single attribute has changed between the
     * first set of AttributeSet and the second. If this is the case the
     * name of the AttributeSet and the name of the attribute are extracted
     * and the detected change is returned as an UpdateAttributeRowValue object.
     * The method returns null when:
     * <UL>
     *   <LI>either collection is null.</LI>
     *   <LI>the collections have different lengths.</LI>
     *   <LI>no set, or more than one set, differs between the collections.</LI>
     *   <LI>the differing sets have different sizes.</LI>
     *   <LI>no attribute, or more than one attribute, has changed.</LI>
     * </UL>
     */
    public static UpdateAttributeRowValue detectAttributeChange(ModelDefinition modelDefinition,
        long objectId, AttributeSet[] before, AttributeSet[] after)
    {
        // A null snapshot gives no basis for comparison.
        if((before == null) || (after == null))
        {
            return null;
        }
        // Sets are compared by position, so both snapshots must have the same count.
        if(before.length != after.length)
        {
            return null;
        }
        AttributeSet beginSet = null;
        AttributeSet endSet = null;
        // Finds the single position where the sets differ; for before [A, B, C] and after [A, B2,
        // C] it keeps B and B2, and a second difference returns null at once.
        for(int setIndex = 0 ; setIndex < before.length ; setIndex++)
        {
            if(!before[setIndex].same(after[setIndex]))
            {
                if(beginSet != null)
                {
                    return null;
                }
                beginSet = before[setIndex];
                endSet = after[setIndex];
            }
        }
        // Null here means both snapshots are the same set by set.
        if(beginSet == null)
        {
            return null;
        }
        if(beginSet.size() != endSet.size())
        {
            return null;
        }
        int attributeIndex = -1;
        // Raw values are compared by position with sameValue; a second differing position returns
        // null, so exactly one attribute has changed after this loop.
        for(int objIndex = 0 ; objIndex < beginSet.size() ; objIndex++)
        {
            Object beginObj = beginSet.getRawObject(objIndex);
            Object endObj = endSet.getRawObject(objIndex);
            if(!AttributeValue.sameValue(beginObj, endObj))
            {
                if(attributeIndex >= 0)
                {
                    return null;
                }
                attributeIndex = objIndex;
            }
        }
        if(attributeIndex < 0)
        {
            return null;
        }
        // The set's name comes from the model definition, looked up by the differing set's
        // definition id.
        AttributeSetDefinition setDefinition = modelDefinition.findAttributeSetId
                (beginSet.getSetDefinitionId());
        AttributeDefinition attributeDefinition = setDefinition.get(attributeIndex);
        // The raw after value is kept unconverted; change() converts it when the result is
        // applied.
        Object endObject = endSet.getRawObject(attributeIndex);
        // The model id is taken from the definition passed in, and the row from the before set.
        return new UpdateAttributeRowValue(modelDefinition.getId(), objectId,
                setDefinition.getName(), attributeDefinition.getName(),
                beginSet.getRowId(), endObject);
    }
}
