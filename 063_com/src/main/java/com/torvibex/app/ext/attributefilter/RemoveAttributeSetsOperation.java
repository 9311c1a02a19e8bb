/*
 * A dataset change that thins out one named attribute set on each object of one model. It keeps
 * only the instances of that set that appear in at least one combination the attribute-set filter
 * accepts, and it deletes objects left with none. The model id, set name and filter are exposed as
 * data properties, so the operation can be built directly or rebuilt from an initializer. change
 * looks up the model and the set definition and finds the set's position among the filter's names.
 * It then walks the objects from last to first and calls removeAttributeSets on each one.
 */
package com.torvibex.app.ext.attributefilter;

import com.torvibex.orbit.core.dataset.DataSet;
import com.torvibex.orbit.core.dataset.DataSetDescription;
import com.torvibex.orbit.core.dataset.DataSetGroup;
import com.torvibex.orbit.core.dataset.DataSetUnit;
import com.torvibex.orbit.core.filter.AttributeSetFilter;
import com.torvibex.orbit.core.filter.ext.AttributeSetCombination;
import com.torvibex.orbit.core.model.Model;
import com.torvibex.orbit.core.model.definition.AttributeSetDefinition;
import com.torvibex.orbit.core.model.definition.ModelDefinition;
import com.torvibex.orbit.core.object.SpatialInformationObject;
import com.torvibex.orbit.core.object.attribute.AttributeSet;
import com.torvibex.orbit.system.dataset.operation.change.DataSetChange;
import com.torvibex.orbit.system.dataset.operation.change.DataSetChangeException;
import com.torvibex.tool.dataobject.DataPropertyDefinition;
import com.torvibex.tool.dataobject.DataPropertyDefinitionList;
import com.torvibex.tool.dataobject.I_DataObjectInitializer;
import com.torvibex.tool.dataobject.I_PropertyValueGetter;
import com.torvibex.tool.dataobject.I_PropertyValueSetter;
import com.torvibex.tool.dataobject.InvalidPropertyValueException;
import com.torvibex.tool.dataobject.PropertyNotFoundException;

import java.util.ArrayList;

public final class RemoveAttributeSetsOperation
	implements DataSetChange
{
    
	private static final DataPropertyDefinition MODEL_ID =
		new DataPropertyDefinition("ModelId", "m", "5", false);

	private static final DataPropertyDefinition ATTRIBUTE_SET_NAME =
		new DataPropertyDefinition("AttributeSetName", "s", "9", false);

	private static final DataPropertyDefinition ATTRIBUTE_SET_FILTER =
		new DataPropertyDefinition("AttributeSetFilter", "f", AttributeSetFilter.class.getName(), false);

	
	/**
	 * The order in which getPropertyDefinitions hands out the three properties.
	 */
	private static final DataPropertyDefinition[] PROPERTIES = {
		MODEL_ID, ATTRIBUTE_SET_NAME, ATTRIBUTE_SET_FILTER
	};

	
	private long modelId;
	private String attributeSetName;
	private AttributeSetFilter filter;

	
	public RemoveAttributeSetsOperation(long modelId, String attributeSetName, AttributeSetFilter filter)
	{
		this.modelId = modelId;
		this.attributeSetName = attributeSetName;
		this.filter   = filter;
	}


	/**
	 * The initializer fills the fields by calling back into setPropertyValue; any field it does
	 * not set keeps its default, zero or null.
	 */
	public RemoveAttributeSetsOperation(I_DataObjectInitializer setter)
		throws Exception
    {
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
		// Matches by reference to the static definitions, so an equal but separate definition
		// object falls through to PropertyNotFoundException.
		if (propertyDefinition == MODEL_ID) {
			setter.setLong(modelId);
		} else if (propertyDefinition == ATTRIBUTE_SET_NAME) {
			setter.setString(attributeSetName);
		} else if (propertyDefinition == ATTRIBUTE_SET_FILTER) {
			setter.setObject(filter);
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
		} else if (propertyDefinition == ATTRIBUTE_SET_FILTER) {
			// The cast throws ClassCastException if the stored object is not an
			// AttributeSetFilter.
			this.filter = (AttributeSetFilter) getter.getObject();
		} else {
			throw new PropertyNotFoundException(propertyDefinition);
		}
	}

	
	@Override
	public final String getDescription()
	{
		return "Removing attribute sets '"+attributeSetName+"' from model "+modelId;
	}
	
	
	@Override
	public final boolean isStructureChange()
	{
		return false;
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
	
	
	/**
	 * For example, with filter names {A, B} and this set named B, removeIndex is 1. An accepted
	 * combination [a1, b2] keeps b2, and every other B set of the object that is not kept this way
	 * is removed.
	 */
	private void removeAttributeSets(
		DataSet source, ModelDefinition modelDefinition, AttributeSetDefinition setToRemoveDefinition,
		SpatialInformationObject object, String[] definitionNames, int removeIndex)
		throws Exception
	{
		ArrayList<AttributeSet> toKeep = new ArrayList<AttributeSet>();
		AttributeSetCombination   asc;
		
			// Compute which attribute sets should be kept.
			
		if ((asc = AttributeSetCombination.create(source, modelDefinition, object, definitionNames)) != null) {
			
			int combinationCount= asc.getCombinationCount();
			for (int c=0; c<combinationCount; c++) {
				AttributeSet[] attributeSets = asc.getCombination(c);
				if (filter.filter(source, modelDefinition, object, asc.getDefinitions(), attributeSets)) {
					AttributeSet keptAttributeSet = attributeSets[removeIndex];
					// The same set can appear in several accepted combinations; contains keeps it
					// listed once.
					if (!toKeep.contains(keptAttributeSet)) {
						toKeep.add(keptAttributeSet);
					}
				}
			}
		}

			// All the attribute sets that should be kept are in the 'toKeep' list.
			
		int attSetCount = object.getAttributeSetCount();
		// Walks backwards so that removing index a does not shift the indices still to be visited.
		for (int a=attSetCount-1; a>=0; a--) {
			AttributeSet attributeSet = object.getAttributeSetAt(a);
			// Sets of other definitions are never removed here.
			if (attributeSet.getSetDefinitionId() == setToRemoveDefinition.getId()) {
				if (!toKeep.contains(attributeSet)) {
					object.removeAttributeSet(a);
				}
			}
		}		
	}
	
	
	@Override
	public final DataSetChange change(DataSetUnit dataSetUnit, DataSet source, DataSetGroup outputGroup)
		throws Exception
	{
		String sourceName        = source.getDataSetName();
		DataSetDescription sourceDescription = source.getDataSetDescription();

		Model model;
		if ((model = dataSetUnit.findModel(modelId)) == null) {
			throw new DataSetChangeException("RemoveAttributeSetsOperation : Model "+modelId+" not found in dataset '"+sourceName+"'");
		}
		
		ModelDefinition modelDefinition = model.getDefinition();
		AttributeSetDefinition setToRemoveDefinition;
		if ((setToRemoveDefinition = modelDefinition.findAttributeSet(attributeSetName)) == null) {
			throw new DataSetChangeException(
				"RemoveAttributeSetsOperation : AttributeSet '"+attributeSetName+"' not found in model "+modelId+" of dataset '"+sourceName+"'"
			);
		}
		
		String[] definitionNames;
		int      setToRemoveIndex;
		
		// If the named set is not one of the filter's sets, the model is left unchanged and null
		// is returned.
		if ((setToRemoveIndex = AttributeSetCombination.indexOf(definitionNames= filter.getAttributeSetNames(), attributeSetName)) < 0) {			
			return null;
		}
		
			// Filter the attribute sets of every object and drop objects left without any.
		
		int objectCount = model.getObjectCount();
		// Counts down because removeObjectAt shifts the later objects. Each object is filtered
		// first, then dropped if no set of the removed definition remains.
		for (int o=objectCount-1; o>=0; o--) {
			SpatialInformationObject object = model.getObject(o);
			
			removeAttributeSets(source, modelDefinition, setToRemoveDefinition, object, definitionNames, setToRemoveIndex);
        	if (object.getAttributeSets(source, modelDefinition, setToRemoveDefinition).length == 0) {
				model.removeObjectAt(o);	
        	}
		}
		
		// Null is returned on every path that does not throw.
		return null;
	}
}
