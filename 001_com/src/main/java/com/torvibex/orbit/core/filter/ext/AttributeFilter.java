/*
 * Selects the objects of one model of one dataset whose attribute matches a set of values under an
 * operator. The three stages narrow in turn: filterDataSet compares the dataset name ignoring
 * case, and filterModel compares the model id. filterObject checks the id again and then hands the
 * attribute test to an AttributeRestriction built from the current fields. All six fields are data
 * properties, so a filter can be stored and rebuilt through newDataObject, which starts from empty
 * fields and the default operator "IN".
 */
package com.torvibex.orbit.core.filter.ext;

import com.torvibex.orbit.core.dataset.DataSet;
import com.torvibex.orbit.core.filter.ObjectFilter;
import com.torvibex.orbit.core.model.definition.ModelDefinition;
import com.torvibex.orbit.core.object.SpatialInformationObject;
import com.torvibex.orbit.core.object.attribute.AttributeRestriction;
import com.torvibex.orbit.core.object.attribute.AttributeRestrictionItem;
import com.torvibex.tool.dataobject.DataPropertyDefinition;
import com.torvibex.tool.dataobject.DataPropertyDefinitionList;
import com.torvibex.tool.dataobject.I_DataObject;
import com.torvibex.tool.dataobject.I_DataObjectInitializer;
import com.torvibex.tool.dataobject.I_PropertyValueGetter;
import com.torvibex.tool.dataobject.I_PropertyValueSetter;
import com.torvibex.tool.dataobject.InvalidPropertyValueException;
import com.torvibex.tool.dataobject.PropertyNotFoundException;

/**
 * Passes the objects of a model of a dataset having one of some values in an attribute.
 */
public final class AttributeFilter extends ObjectFilter {
    /**
     * Each field has its own property definition, and getPropertyValue and setPropertyValue pick
     * the field by identity with these exact instances.
     */
    private static final DataPropertyDefinition dataSetProperty = new DataPropertyDefinition("DataSetName", "d", "9", false);
    private static final DataPropertyDefinition modelProperty = new DataPropertyDefinition("ModelId", "m", "5", false);
    private static final DataPropertyDefinition setProperty = new DataPropertyDefinition("AttributeSetName", "s", "9", false);
    private static final DataPropertyDefinition attributeProperty = new DataPropertyDefinition("AttributeName", "a", "9", false);
    private static final DataPropertyDefinition valueProperty = new DataPropertyDefinition("Value", "v", "10", true);
    private static final DataPropertyDefinition operatorProperty = new DataPropertyDefinition("Operator", "o", "9", false);
    private static final DataPropertyDefinition[] propertyDefinitions = {dataSetProperty, modelProperty, setProperty, attributeProperty, valueProperty, operatorProperty};

    private String dataSetName;
    private long modelId;
    private String attributeSetName;
    private String attributeName;
    /**
     * Stays "IN" for the five-argument constructor and for newDataObject; only the six-argument
     * constructor or the "Operator" property change it.
     */
    private String operator = "IN";
    private Object[] values;

    /**
     * @param dataSetName the dataset name
     * @param modelId the model id
     * @param attributeSetName the attribute set name ("{MetaAttributes}" for meta attributes)
     * @param attributeName the attribute name
     * @param values the accepted values
     */
    public AttributeFilter(String dataSetName, long modelId, String attributeSetName, String attributeName, Object[] values) {
        this.dataSetName = dataSetName;
        this.modelId = modelId;
        this.attributeSetName = attributeSetName;
        this.attributeName = attributeName;
        // A null array becomes an empty one, as it also does in setPropertyValue, so the
        // restriction built in filterObject never receives null values.
        this.values = values == null ? new Object[0] : values;
    }

    /**
     * @param dataSetName the dataset name
     * @param modelId the model id
     * @param attributeSetName the attribute set name ("{MetaAttributes}" for meta attributes)
     * @param attributeName the attribute name
     * @param operator the comparison with the first value: "==", "<>", "<", ">", "<=", ">="
     * @param values the value to compare with
     */
    public AttributeFilter(String dataSetName, long modelId, String attributeSetName, String attributeName, String operator, Object[] values) {
        this(dataSetName, modelId, attributeSetName, attributeName, values);
        // The delegating constructor has already set "IN", so this assignment replaces it; the
        // values get the same null-to-empty handling.
        this.operator = operator;
    }

    /** Creates a filter filled by an initializer. */
    public static I_DataObject newDataObject(I_DataObjectInitializer initializer) {
        // All fields start null or 0, and the initializer fills them from the stored properties.
        return initializer.setPropertyValues(new AttributeFilter(null, 0, null, null, null));
    }

    public DataPropertyDefinitionList getPropertyDefinitions() {
        return new DataPropertyDefinitionList(0, propertyDefinitions, null, null);
    }

    public void getPropertyValue(DataPropertyDefinition definition, I_PropertyValueSetter setter) throws PropertyNotFoundException {
        if (definition == dataSetProperty) setter.setString(dataSetName);
        else if (definition == modelProperty) setter.setLong(modelId);
        else if (definition == setProperty) setter.setString(attributeSetName);
        else if (definition == attributeProperty) setter.setString(attributeName);
        else if (definition == valueProperty) setter.setVariants(values);
        else if (definition == operatorProperty) setter.setString(operator);
        else throw new PropertyNotFoundException(definition);
    }

    public void setPropertyValue(DataPropertyDefinition definition, I_PropertyValueGetter getter) throws PropertyNotFoundException, InvalidPropertyValueException {
        if (definition == dataSetProperty) dataSetName = getter.getString();
        else if (definition == modelProperty) modelId = getter.getLong();
        else if (definition == setProperty) attributeSetName = getter.getString();
        else if (definition == attributeProperty) attributeName = getter.getString();
        else if (definition == valueProperty) {
            Object[] v = getter.getVariants();
            // Normalized as in the constructor, so a missing stored value list reads as no
            // accepted values.
            values = v == null ? new Object[0] : v;
        } else if (definition == operatorProperty) operator = getter.getString();
        else throw new PropertyNotFoundException(definition);
    }

    @Override
    public boolean filterDataSet(DataSet dataSet) {
        // The dataset name is compared ignoring case, so a dataset named "Roads" passes a filter
        // for "roads".
        return dataSet.getDataSetName().equalsIgnoreCase(dataSetName);
    }

    @Override
    public boolean filterModel(DataSet dataSet, ModelDefinition model) {
        return model.getId() == modelId;
    }

    /**
     * The model id is checked again here so that the object test holds even when a caller skips
     * filterModel. For example, an object of model 7 in a filter for model 5 fails before any
     * attribute is read.
     */
    public boolean filterObject(DataSet dataSet, ModelDefinition model, SpatialInformationObject object) {
        if (model.getId() != modelId)
            return false;
        // A new restriction is built for each object from the current fields, so changes made
        // through setPropertyValue apply to the next object tested.
        AttributeRestriction restriction = new AttributeRestriction(modelId);
        restriction.add(new AttributeRestrictionItem(attributeSetName, attributeName, operator, values, false));
        try {
            return restriction.checkObject(dataSet, model, object);
        } catch (Exception e) {
            // filterObject declares no checked exceptions, so a failure while reading the
            // attribute is wrapped in a RuntimeException that names the attribute and the object
            // id.
            throw new RuntimeException("AttributeFilter : Error while reading attribute '" + attributeSetName + "." + attributeName
                    + "' of object " + object.getObjectId(), e);
        }
    }

    @Override
    public String toString() {
        return "[AttributeFilter:dataset='" + dataSetName + "',model=" + modelId + "," + attributeSetName + "." + attributeName + "]";
    }
}
