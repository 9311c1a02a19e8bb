/*
 * Reply data object with no properties: its definition list is empty, and any property set or read
 * by definition fails with PropertyNotFoundException. It can be built empty or passed to an
 * initializer.
 */
package com.torvibex.app.ext.catalog.request;

import com.torvibex.tool.dataobject.DataPropertyDefinition;
import com.torvibex.tool.dataobject.DataPropertyDefinitionList;
import com.torvibex.tool.dataobject.I_DataObject;
import com.torvibex.tool.dataobject.I_DataObjectInitializer;
import com.torvibex.tool.dataobject.I_PropertyValueGetter;
import com.torvibex.tool.dataobject.I_PropertyValueSetter;
import com.torvibex.tool.dataobject.InvalidPropertyValueException;
import com.torvibex.tool.dataobject.PropertyNotFoundException;

public class UpdateColorReply implements I_DataObject
{
	
	private static final DataPropertyDefinition[] propertyDefinitions; 
	
	static
	{
		// Zero-length array, shared by all instances, so the reply describes no properties.
		propertyDefinitions = new DataPropertyDefinition[0];
	}
	
	public UpdateColorReply()
	{
		
	}
	
	public UpdateColorReply(I_DataObjectInitializer p_initializer)
	throws Exception
	{
		// The half-built instance goes to the initializer, and any exception it throws aborts
		// construction.
		p_initializer.setPropertyValues(this);
	}

	@Override
	public DataPropertyDefinitionList getPropertyDefinitions()
	{
		return new DataPropertyDefinitionList(0, propertyDefinitions, null, null);
	}

	@Override
	public void setPropertyValue(DataPropertyDefinition p_propertyDefinition, I_PropertyValueGetter p_propertyValueGetter)
	throws PropertyNotFoundException, InvalidPropertyValueException
	{
		// With no properties defined, every definition is refused whatever the getter holds.
		throw new PropertyNotFoundException(p_propertyDefinition);
	}

	@Override
	public void getPropertyValue(DataPropertyDefinition p_propertyDefinition, I_PropertyValueSetter p_propertyValueSetter)
	throws PropertyNotFoundException
	{
		throw new PropertyNotFoundException(p_propertyDefinition);
	}

}
