/*
 * Request that carries the data for a color change: a login identifier, catalog type, project
 * declaration, color and resource directory name. It is built either directly from values or by
 * passing the empty object to an I_DataObjectInitializer. setPropertyValue and getPropertyValue
 * route each of the five shared static definitions to its field. The fields can therefore be read
 * and written generically by definition, while the plain getters serve direct callers.
 */
package com.torvibex.app.ext.catalog2.request;

import com.torvibex.app.ext.publisher.declaration.ProjectDeclaration;
import com.torvibex.tool.dataobject.DataPropertyDefinition;
import com.torvibex.tool.dataobject.DataPropertyDefinitionList;
import com.torvibex.tool.dataobject.I_DataObject;
import com.torvibex.tool.dataobject.I_DataObjectInitializer;
import com.torvibex.tool.dataobject.I_PropertyValueGetter;
import com.torvibex.tool.dataobject.I_PropertyValueSetter;
import com.torvibex.tool.dataobject.InvalidPropertyValueException;
import com.torvibex.tool.dataobject.PropertyNotFoundException;

public class UpdateColorRequest implements I_DataObject
{
	
	/**
	 * One definition per field. These static instances are the keys that setPropertyValue and
	 * getPropertyValue compare by identity.
	 */
	private static final DataPropertyDefinition loginIdentifierDefinition;
	private static final DataPropertyDefinition catalogTypeDefinition;
	private static final DataPropertyDefinition declarationDefinition;
	private static final DataPropertyDefinition colorDefinition;
	private static final DataPropertyDefinition resourceDirNameDefinition;
	private static final DataPropertyDefinition[] propertyDefinitions;
	
	static
	{
		// Only the declaration definition is given a class name, ProjectDeclaration's. The four
		// string fields all pass "9", which matches declaration being the one value read with
		// getObject rather than getString.
		loginIdentifierDefinition = new DataPropertyDefinition("LoginIdentifier", "li", "9", false);
		catalogTypeDefinition = new DataPropertyDefinition("CatalogType", "ct", "9", false);
		declarationDefinition = new DataPropertyDefinition("Declaration", "de", ProjectDeclaration.class.getName(), false);
		colorDefinition = new DataPropertyDefinition("Color", "cl", "9", false);
		resourceDirNameDefinition = new DataPropertyDefinition("ResourceDirName", "rd", "9", false);
		
		// The array order fixes the order of the returned definition list: login identifier,
		// catalog type, declaration, color, resource directory name.
		propertyDefinitions = new DataPropertyDefinition[]{loginIdentifierDefinition,catalogTypeDefinition,declarationDefinition,colorDefinition,resourceDirNameDefinition};
	}
	
	private String loginIdentifier;
	private String catalogType;
	private ProjectDeclaration declaration;
	private String color;
	private String resourceDirName;
	
	/**
	 * Each argument is stored as given with no check, so a null argument leaves that field null.
	 */
	public UpdateColorRequest(String p_loginIdentifier, String p_catalogType, ProjectDeclaration p_declaration,
	String p_color, String p_resourceDirName)
	{
		loginIdentifier = p_loginIdentifier;
		catalogType = p_catalogType;
		declaration = p_declaration;
		color = p_color;
		resourceDirName = p_resourceDirName;
	}
	
	/**
	 * All fields start null and are then set through the initializer. Any exception it throws
	 * propagates out of the constructor.
	 */
	public UpdateColorRequest(I_DataObjectInitializer p_initializer)
	throws Exception
	{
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
		// Matching is by reference (==), so only the exact static definitions above are
		// recognised. An equal-looking definition built elsewhere falls through to
		// PropertyNotFoundException.
		if(p_propertyDefinition == declarationDefinition)
			declaration = (ProjectDeclaration)p_propertyValueGetter.getObject(); 
		else if(p_propertyDefinition == catalogTypeDefinition) 
			catalogType = p_propertyValueGetter.getString(); 
		else if(p_propertyDefinition == loginIdentifierDefinition) 
			loginIdentifier = p_propertyValueGetter.getString(); 
		else if(p_propertyDefinition == colorDefinition) 
			color = p_propertyValueGetter.getString();
		else if(p_propertyDefinition == resourceDirNameDefinition) 
			resourceDirName = p_propertyValueGetter.getString();
		else
			throw new PropertyNotFoundException(p_propertyDefinition);
	}

	@Override
	public void getPropertyValue(DataPropertyDefinition p_propertyDefinition, I_PropertyValueSetter p_propertyValueSetter)
	throws PropertyNotFoundException
	{
		// Mirror of setPropertyValue: the same identity checks pass the declaration through
		// setObject and the four strings through setString.
		if(p_propertyDefinition == declarationDefinition)
			p_propertyValueSetter.setObject(declaration);
		else if(p_propertyDefinition == catalogTypeDefinition) 
			p_propertyValueSetter.setString(catalogType);
		else if(p_propertyDefinition == loginIdentifierDefinition) 
			p_propertyValueSetter.setString(loginIdentifier);
		else if(p_propertyDefinition == colorDefinition) 
			p_propertyValueSetter.setString(color);
		else if(p_propertyDefinition == resourceDirNameDefinition) 
			p_propertyValueSetter.setString(resourceDirName);
		else
			throw new PropertyNotFoundException(p_propertyDefinition);
	}

	public String getLoginIdentifier()
	{
		return loginIdentifier;
	}

	public String getCatalogType()
	{
		return catalogType;
	}

	public ProjectDeclaration getDeclaration()
	{
		return declaration;
	}

	public String getColor()
	{
		return color;
	}

	public String getResourceDirName()
	{
		return resourceDirName;
	}
	
}
