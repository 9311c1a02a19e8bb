package com.torvibex.orbit.core.model.definition.join;

import com.torvibex.orbit.core.model.definition.ModelDefinition;
import com.torvibex.tool.Types;
import com.torvibex.tool.dataobject.DataPropertyDefinition;
import com.torvibex.tool.dataobject.DataPropertyDefinitionList;
import com.torvibex.tool.dataobject.I_DataObject;
import com.torvibex.tool.dataobject.I_DataObjectInitializer;
import com.torvibex.tool.dataobject.I_PropertyValueGetter;
import com.torvibex.tool.dataobject.I_PropertyValueSetter;
import com.torvibex.tool.dataobject.InvalidPropertyValueException;
import com.torvibex.tool.dataobject.PropertyNotFoundException;

/**
 * Joins the rows of a source table into an attribute set of a model (the target set), matching
 * model attributes with table columns.
 */
public final class JoinDefinition implements I_DataObject {
    private static final DataPropertyDefinition sourceTableProperty = new DataPropertyDefinition("SourceTableName", "t", "9", false);
    private static final DataPropertyDefinition targetSetIdProperty = new DataPropertyDefinition("TargetAttributeSetId", "i", "5", false);
    private static final DataPropertyDefinition targetSetNameProperty = new DataPropertyDefinition("TargetAttributeSetName", "n", "9", false);
    private static final DataPropertyDefinition fieldProperty = new DataPropertyDefinition("JoinedField", "f",
            JoinedAttributeDefinition.class.getName(), true);
    private static final DataPropertyDefinition[] propertyDefinitions = {sourceTableProperty, targetSetIdProperty,
        targetSetNameProperty, fieldProperty};

    private String sourceTableName;
    private long targetAttributeSetId;
    private String targetAttributeSetName;
    private JoinedAttributeDefinition[] joinedFields = new JoinedAttributeDefinition[0];

    private JoinDefinition() {
    }

    /** Creates a join filled by an initializer. */
    public static I_DataObject newDataObject(I_DataObjectInitializer initializer) {
        return initializer.setPropertyValues(new JoinDefinition());
    }

    public DataPropertyDefinitionList getPropertyDefinitions() {
        return new DataPropertyDefinitionList(0, propertyDefinitions, null, null);
    }

    public void getPropertyValue(DataPropertyDefinition definition, I_PropertyValueSetter setter) throws PropertyNotFoundException {
        if (definition == sourceTableProperty)
            setter.setString(sourceTableName);
        else if (definition == targetSetIdProperty)
            setter.setLong(targetAttributeSetId);
        else if (definition == targetSetNameProperty)
            setter.setString(targetAttributeSetName);
        else if (definition == fieldProperty)
            setter.setObjects(joinedFields);
        else
            throw new PropertyNotFoundException(definition);
    }

    public void setPropertyValue(DataPropertyDefinition definition, I_PropertyValueGetter getter) throws PropertyNotFoundException, InvalidPropertyValueException {
        if (definition == sourceTableProperty)
            sourceTableName = getter.getString();
        else if (definition == targetSetIdProperty)
            targetAttributeSetId = getter.getLong();
        else if (definition == targetSetNameProperty)
            targetAttributeSetName = getter.getString();
        else if (definition == fieldProperty) {
            I_DataObject[] objects = getter.getObjects();
            joinedFields = objects == null ? new JoinedAttributeDefinition[0] : Types.getTypedArray(objects, new JoinedAttributeDefinition[objects.length]);
        } else
            throw new PropertyNotFoundException(definition);
    }

    /**
     * Tests if an attribute set of a model is filled by a join.
     * @param model the model definition
     * @param attributeSetName the set name
     * @return true when a join targets the set
     */
    public static boolean isJoined(ModelDefinition model, String attributeSetName) {
        return model.findJoinDefinition(attributeSetName) != null;
    }

    /** @return the name of the joined table */
    public String getSourceTableName() {
        return sourceTableName;
    }

    /** @return the id of the attribute set receiving the rows */
    public long getTargetAttributeSetId() {
        return targetAttributeSetId;
    }

    /** @return the name of the attribute set receiving the rows */
    public String getTargetAttributeSetName() {
        return targetAttributeSetName;
    }

    /** @return the key fields */
    public JoinedAttributeDefinition[] getJoinedFields() {
        return joinedFields;
    }

    /** @return a copy */
    public JoinDefinition copy() {
        JoinDefinition copy = new JoinDefinition();
        copy.sourceTableName = sourceTableName;
        copy.targetAttributeSetId = targetAttributeSetId;
        copy.targetAttributeSetName = targetAttributeSetName;
        copy.joinedFields = new JoinedAttributeDefinition[joinedFields.length];
        for (int i = 0; i < joinedFields.length; i++)
            copy.joinedFields[i] = joinedFields[i].copy();
        return copy;
    }
}
