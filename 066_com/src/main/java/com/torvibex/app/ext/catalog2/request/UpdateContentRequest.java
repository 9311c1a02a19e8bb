/*
 * Request that carries the data for a content update: a login identifier, catalog type, project
 * declaration and resource directory name. It is either built from values or filled by passing the
 * empty object to an I_DataObjectInitializer. Four static definitions act as keys:
 * setPropertyValue and getPropertyValue map each one to its field, and getPropertyDefinitions
 * publishes them in a fixed order.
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

public class UpdateContentRequest implements I_DataObject
{
	
	/**
	 * Static keys shared by all instances. Lookup compares them by identity, so callers must use
	 * these exact objects.
	 */
	private static final DataPropertyDefinition loginIdentifierDefinition;
	private static final DataPropertyDefinition catalogTypeDefinition;
	private static final DataPropertyDefinition declarationDefinition;
	private static final DataPropertyDefinition resourceDirNameDefinition;
	
	private static final DataPropertyDefinition[] propertyDefinitions;
	
	static
	{
		// These definitions use single-letter second arguments, while the color request uses two
		// letters for the matching fields. Only declaration is given a class name; the three
		// string fields pass "9".
		loginIdentifierDefinition = new DataPropertyDefinition("LoginIdentifier", "i", "9", false);
		catalogTypeDefinition = new DataPropertyDefinition("CatalogType", "c", "9", false);
		declarationDefinition = new DataPropertyDefinition("Declaration", "d", ProjectDeclaration.class.getName(), false);
		resourceDirNameDefinition = new DataPropertyDefinition("ResourceDirName", "r", "9", false);
		
		// Order here is the order of the published definition list: login identifier, catalog
		// type, declaration, resource directory name.
		propertyDefinitions = new DataPropertyDefinition[]{loginIdentifierDefinition,catalogTypeDefinition,declarationDefinition,
				resourceDirNameDefinition};
	}
	
	private String loginIdentifier;
	private String catalogType;
	private ProjectDeclaration declaration;
	private String resourceDirName;
	
	/**
	 * Arguments are stored as given with no check, so a null argument leaves that field null.
	 */
	public UpdateContentRequest(String p_loginIdentifier, String p_catalogType, ProjectDeclaration p_declaration,
	String p_resourceDirName)
	{
		loginIdentifier = p_loginIdentifier;
		catalogType = p_catalogType;
		declaration = p_declaration;
		resourceDirName = p_resourceDirName;
	}
	
	/**
	 * Fields stay null until the initializer sets them. Any exception it throws leaves the
	 * constructor.
	 */
	public UpdateContentRequest(I_DataObjectInitializer p_initializer)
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
		// An identity (==) match decides the field. A definition not among the four static ones
		// raises PropertyNotFoundException instead of being ignored.
		if(p_propertyDefinition == declarationDefinition)
			declaration = (ProjectDeclaration)p_propertyValueGetter.getObject(); 
		else if(p_propertyDefinition == catalogTypeDefinition) 
			catalogType = p_propertyValueGetter.getString(); 
		else if(p_propertyDefinition == loginIdentifierDefinition) 
			loginIdentifier = p_propertyValueGetter.getString(); 
		else if(p_propertyDefinition == resourceDirNameDefinition) 
			resourceDirName = p_propertyValueGetter.getString();
		else
			throw new PropertyNotFoundException(p_propertyDefinition);
	}

	@Override
	public void getPropertyValue(DataPropertyDefinition p_propertyDefinition, I_PropertyValueSetter p_propertyValueSetter)
	throws PropertyNotFoundException
	{
		// Uses the same identity checks as setPropertyValue, writing the declaration with
		// setObject and the strings with setString.
		if(p_propertyDefinition == declarationDefinition)
			p_propertyValueSetter.setObject(declaration);
		else if(p_propertyDefinition == catalogTypeDefinition) 
			p_propertyValueSetter.setString(catalogType);
		else if(p_propertyDefinition == loginIdentifierDefinition) 
			p_propertyValueSetter.setString(loginIdentifier);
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

	public String getResourceDirName()
	{
		return resourceDirName;
	}
	
}
