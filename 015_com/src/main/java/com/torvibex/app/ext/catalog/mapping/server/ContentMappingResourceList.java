/*
 * Holds an ordered list of mapping content entries and exposes it through the data-object property
 * protocol as one multi-valued property, "Contents" (alias "c"). The list is built from another
 * list, an array or an initializer. It is then read or replaced either through the typed accessors
 * or through getPropertyValue and setPropertyValue, which all work on the same public contents
 * list.
 */
package com.torvibex.app.ext.catalog.mapping.server;

import com.torvibex.tool.Types;
import com.torvibex.tool.dataobject.DataPropertyDefinition;
import com.torvibex.tool.dataobject.DataPropertyDefinitionList;
import com.torvibex.tool.dataobject.I_DataObject;
import com.torvibex.tool.dataobject.I_DataObjectInitializer;
import com.torvibex.tool.dataobject.I_PropertyValueGetter;
import com.torvibex.tool.dataobject.I_PropertyValueSetter;
import com.torvibex.tool.dataobject.InvalidPropertyValueException;
import com.torvibex.tool.dataobject.PropertyNotFoundException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class ContentMappingResourceList implements I_DataObject
{
	
	/**
	 * The get and set dispatch compares definitions by reference, so only this exact instance
	 * selects the contents list.
	 */
	private final static DataPropertyDefinition contentsDefinition = new DataPropertyDefinition (
			/*name*/					"Contents", 
			/*alias*/					"c", 
			/*typeName*/				ContentMappingResourceObject.class.getCanonicalName(), 
			/*isMultiple*/				true
			);

	private final static DataPropertyDefinition propertyDefinitions[] = {
		contentsDefinition
	};
	

	
	/**
	 * Public and shared by every accessor. After the initializer constructor it stays null until
	 * something assigns it, which is why setContents and setContent create a list when none
	 * exists.
	 */
	public List<ContentMappingResourceObject> contents;

	
	
	public ContentMappingResourceList (ContentMappingResourceList source)
	{
		// The new list holds the same element objects as the source, so a change to an element
		// shows in both lists, while adding or removing entries does not. The source and its
		// contents must be non-null.
		this.contents = new ArrayList<ContentMappingResourceObject> (source.contents.size());
		for (ContentMappingResourceObject contentsItem : source.contents) {
			this.contents.add (contentsItem);
		}

		
		
	}
		
	public ContentMappingResourceList ()
	{
		this.contents = new ArrayList<ContentMappingResourceObject> ();
		
	}
	public ContentMappingResourceList (
		ContentMappingResourceObject[] contents) 		
	{
		
		this.contents = new ArrayList<ContentMappingResourceObject> ();
		// Routed through setContents so that a null array is refused with a RuntimeException.
		this.setContents (contents);
				
	}
	
	
	
	@SuppressWarnings("unchecked")
	public ContentMappingResourceList (I_DataObjectInitializer dataObjectInitializer) throws Exception 
	{

		 dataObjectInitializer.setPropertyValues (this);

	}

	
	public final DataPropertyDefinitionList getPropertyDefinitions() 
	{
		
		
		return new DataPropertyDefinitionList (0, propertyDefinitions, null, null);
		
			
	}
	
	public final void getPropertyValue (DataPropertyDefinition definition, I_PropertyValueSetter propertyValueSetter) throws PropertyNotFoundException 
	{

		if (definition == contentsDefinition) {
			// The caller receives a fresh Object array, so changing that array does not alter this
			// list.
			propertyValueSetter.setObjects (contents.toArray());
			return;
		}
		
		
		throw new PropertyNotFoundException (definition);

	}

	@SuppressWarnings("unchecked")
	public final void setPropertyValue (DataPropertyDefinition definition, I_PropertyValueGetter propertyValueGetter) throws PropertyNotFoundException, InvalidPropertyValueException 
	{

		

		if (definition == contentsDefinition) {
			// The whole list is replaced rather than merged with earlier entries.
			contents = Types.getTypedList (propertyValueGetter.getObjects(), new ContentMappingResourceObject[0]);
			return;
		}
		
		
		throw new PropertyNotFoundException (definition);

	}


	
	public final ContentMappingResourceObject[] getContents() 
	{
		return contents.toArray ( new ContentMappingResourceObject[0]);
	}
	
	public final void setContents(ContentMappingResourceObject[] contents2) 
	{
		
		if (contents2 == null) {
			throw new RuntimeException ("The list of contents cannot be null.");
		}
		
		if (this.contents == null) {
			this.contents = new ArrayList<ContentMappingResourceObject> ();
		} else {
			// Clearing before adding makes this a replace: setting [a, b] after [c] leaves [a, b].
			// Null elements inside the array are kept; only a null array is refused.
			this.contents.clear ();
		}
		
		this.contents.addAll (Arrays.asList (contents2));
	}

	public final void setContent (ContentMappingResourceObject content) {
		if (content == null) {
			throw new RuntimeException("The content cannot be null.");
		}
		if (contents == null) {
			this.contents = new ArrayList<ContentMappingResourceObject> ();
		}
		// Appends without a duplicate check, so adding the same entry twice stores it twice.
		this.contents.add (content);
	}
	
	
}
