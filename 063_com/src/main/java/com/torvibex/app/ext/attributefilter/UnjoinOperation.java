/*
 * A dataset change that drops the join definition tied to one named attribute set in one model.
 * The model id and set name are exposed as data properties, so the operation can be built directly
 * or filled through an initializer by way of setPropertyValue. change requires both the model and
 * the attribute set definition to exist and throws DataSetChangeException otherwise. It then
 * removes the join if one is registered under that name.
 */
package com.torvibex.app.ext.attributefilter;

import com.torvibex.orbit.core.dataset.DataSet;
import com.torvibex.orbit.core.dataset.DataSetGroup;
import com.torvibex.orbit.core.dataset.DataSetUnit;
import com.torvibex.orbit.core.model.Model;
import com.torvibex.orbit.core.model.definition.AttributeSetDefinition;
import com.torvibex.orbit.core.model.definition.ModelDefinition;
import com.torvibex.orbit.core.model.definition.join.JoinDefinition;
import com.torvibex.orbit.system.dataset.operation.change.DataSetChange;
import com.torvibex.orbit.system.dataset.operation.change.DataSetChangeException;
import com.torvibex.tool.dataobject.DataPropertyDefinition;
import com.torvibex.tool.dataobject.DataPropertyDefinitionList;
import com.torvibex.tool.dataobject.I_DataObjectInitializer;
import com.torvibex.tool.dataobject.I_PropertyValueGetter;
import com.torvibex.tool.dataobject.I_PropertyValueSetter;
import com.torvibex.tool.dataobject.InvalidPropertyValueException;
import com.torvibex.tool.dataobject.PropertyNotFoundException;

public final class UnjoinOperation
	implements DataSetChange
{

	private static final DataPropertyDefinition MODEL_ID =
		new DataPropertyDefinition("ModelId", "m", "5", false);

	private static final DataPropertyDefinition ATTRIBUTE_SET_NAME =
		new DataPropertyDefinition("AttributeSetName", "s", "9", false);

	
	/**
	 * getPropertyDefinitions lists both entries in this order.
	 */
	private static final DataPropertyDefinition[] PROPERTIES = {
		MODEL_ID, ATTRIBUTE_SET_NAME
	};

	
	private long modelId;
	private String attributeSetName;

	
	public UnjoinOperation(long modelId, String attributeSetName)
	{
		this.modelId = modelId;
		this.attributeSetName = attributeSetName;
	}


	public UnjoinOperation(I_DataObjectInitializer setter)
		throws Exception
    {
		// The initializer calls back into setPropertyValue; fields it does not set keep their
		// defaults, zero and null.
		setter.setPropertyValues(this);
    }

    
	@Override
	public final DataPropertyDefinitionList getPropertyDefinitions()
	{
		return new DataPropertyDefinitionList(
			0, PROPERTIES, null, null
		);
	}

	
	@Override
	public final void getPropertyValue(DataPropertyDefinition propertyDefinition, I_PropertyValueSetter setter)
		throws PropertyNotFoundException
	{	
		// Identity comparison: only the two static definitions above are recognised, and any other
		// definition throws PropertyNotFoundException.
		if (propertyDefinition == MODEL_ID) {
			setter.setLong(modelId);
		} else if (propertyDefinition == ATTRIBUTE_SET_NAME) {
			setter.setString(attributeSetName);
		} else {
			throw new PropertyNotFoundException(propertyDefinition);
		}
	}


	@Override
	public final void setPropertyValue(DataPropertyDefinition propertyDefinition, I_PropertyValueGetter getter)
		throws PropertyNotFoundException, InvalidPropertyValueException
	{
		if (propertyDefinition == MODEL_ID) {
			this.modelId= getter.getLong();
		} else if (propertyDefinition == ATTRIBUTE_SET_NAME) {
			this.attributeSetName = getter.getString();
		} else {
			throw new PropertyNotFoundException(propertyDefinition);
		}
	}

	
	@Override
	public final String getDescription()
	{
		return "Unjoining '"+attributeSetName+"' from model "+modelId;
	}
	
	
	/**
	 * Reported as a structure change because the model definition itself loses a join, unlike
	 * RemoveAttributeSetsOperation, which only alters content.
	 */
	@Override
	public final boolean isStructureChange()
	{
		return true;
	}
	
	
	@Override
	public final boolean isContentChange()
	{
		return true;
	}
	
	
	@Override
	public final boolean isDisplayChange()
	{
		return false;
	}
	
	
	@Override
	public final boolean readModels()
	{
		return true;
	}
	
	
	@Override
	public final DataSetChange change(DataSetUnit dataSetUnit, DataSet source, DataSetGroup outputGroup)
		throws Exception
	{
		String sourceName        = source.getDataSetName();

		Model model;
		if ((model = dataSetUnit.findModel(modelId)) == null) {
			throw new DataSetChangeException("UnjoinOperation : Model "+modelId+" not found in dataset '"+sourceName+"'");
		}
		
		ModelDefinition modelDefinition = model.getDefinition();
		AttributeSetDefinition attributeSetDefinition;
		// The definition is looked up only to confirm the set exists; a missing set fails the
		// change even though the join lookup below uses the name alone.
		if ((attributeSetDefinition = modelDefinition.findAttributeSet(attributeSetName)) == null) {
			throw new DataSetChangeException(
				"UnjoinOperation : AttributeSet '"+attributeSetName+"' not found in model "+modelId+" of dataset '"+sourceName+"'"
			);
		}
		
		JoinDefinition joinDefinition;
		// A set with no join is not an error; the model definition is then left as it was.
		if ((joinDefinition = modelDefinition.findJoinDefinition(attributeSetName)) != null) {
			modelDefinition.removeJoinDefinition(joinDefinition);
		}
				
		// Null is returned on every path that does not throw.
		return null;
	}
}
