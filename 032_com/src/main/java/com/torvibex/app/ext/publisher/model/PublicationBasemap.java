/*
 * Holds the three text fields of a publication basemap and exposes them as data-object properties.
 * getPropertyDefinitions publishes the static definitions, and getPropertyValue and
 * setPropertyValue route each definition to its field by reference identity, so a caller must pass
 * the very instances found in that list.
 */
package com.torvibex.app.ext.publisher.model;

import com.torvibex.tool.dataobject.DataPropertyDefinition;
import com.torvibex.tool.dataobject.DataPropertyDefinitionList;
import com.torvibex.tool.dataobject.I_DataObject;
import com.torvibex.tool.dataobject.I_DataObjectInitializer;
import com.torvibex.tool.dataobject.I_PropertyValueGetter;
import com.torvibex.tool.dataobject.I_PropertyValueSetter;
import com.torvibex.tool.dataobject.InvalidPropertyValueException;
import com.torvibex.tool.dataobject.PropertyNotFoundException;

public final class PublicationBasemap implements I_DataObject{
	
	public String name;
	public String workspaceName;
	public String dataSetListName;
	
	/**
	 * The constructor sets no field itself; all three fields stay null unless the initializer
	 * assigns them.
	 */
	public PublicationBasemap(I_DataObjectInitializer aInitializer) throws Exception{
		aInitializer.setPropertyValues(this);
	}

	public final DataPropertyDefinitionList getPropertyDefinitions() {		
		return new DataPropertyDefinitionList(0,definitions,null,null);
	}//end getPropertyDefinitions()
	
	/**
	 * Definitions are compared with ==, not equals, so any other definition, even one with the
	 * same name, raises PropertyNotFoundException.
	 */
	public final void  getPropertyValue(DataPropertyDefinition a_CurrentPropertyDefinition,I_PropertyValueSetter a_Retriever)throws PropertyNotFoundException{
		if (a_CurrentPropertyDefinition==nameDefinition) {
			a_Retriever.setString(name);	
		}
		else if (a_CurrentPropertyDefinition==workspaceNameDefinition) {
			a_Retriever.setString(workspaceName);	
		}
		else if (a_CurrentPropertyDefinition==dataSetListNameDefinition) {
			a_Retriever.setString(dataSetListName);	
		}
		else throw new PropertyNotFoundException(a_CurrentPropertyDefinition);
	}

	/**
	 * Stores the getter's string as is, null included; the same identity rule and exception apply
	 * as when reading.
	 */
	public final void setPropertyValue(DataPropertyDefinition a_CurrentPropertyDefinition,I_PropertyValueGetter some_Values)throws PropertyNotFoundException,InvalidPropertyValueException{
		if (a_CurrentPropertyDefinition==nameDefinition) {						
			name=some_Values.getString();
		}
		else if (a_CurrentPropertyDefinition==workspaceNameDefinition) {						
			workspaceName=some_Values.getString();
		}
		else if (a_CurrentPropertyDefinition==dataSetListNameDefinition) {						
			dataSetListName=some_Values.getString();
		}
		else throw new PropertyNotFoundException(a_CurrentPropertyDefinition);
		
	}
	
	private static final DataPropertyDefinition nameDefinition=new DataPropertyDefinition("Name","t","9",false);
	private static final DataPropertyDefinition workspaceNameDefinition=new DataPropertyDefinition("WorkspaceName","r","9",false);
	private static final DataPropertyDefinition dataSetListNameDefinition=new DataPropertyDefinition("DataSetListName","d","9",false);
	
	/**
	 * This array has to stay below the three definitions: static fields initialise in textual
	 * order, so moving it above them would fill it with nulls.
	 */
	private static final DataPropertyDefinition[] definitions=new DataPropertyDefinition[]{
		nameDefinition,workspaceNameDefinition,dataSetListNameDefinition    		          
	};
	
	public final String getName()
	{
		return name;
	}

	public final String getWorkspaceName()
	{
		return workspaceName;
	}

	public final String getDataSetListName()
	{
		return dataSetListName;
	}



}
