package com.torvibex.app.ext.publisher.config;

import com.torvibex.tool.dataobject.DataPropertyDefinition;
import com.torvibex.tool.dataobject.DataPropertyDefinitionList;
import com.torvibex.tool.dataobject.I_DataObject;
import com.torvibex.tool.dataobject.I_DataObjectInitializer;
import com.torvibex.tool.dataobject.I_PropertyValueGetter;
import com.torvibex.tool.dataobject.I_PropertyValueSetter;
import com.torvibex.tool.dataobject.InvalidPropertyValueException;
import com.torvibex.tool.dataobject.PropertyNotFoundException;

public class PublisherPluginConfiguration
	implements I_DataObject
{
	/**
	 * This type string is the canonical class name of ProjectConfigurationList, the nested object
	 * stored under this property.
	 */
	private static final DataPropertyDefinition projectsProperty = new DataPropertyDefinition("Projects", "p", ProjectConfigurationList.class.getCanonicalName(), false);

	private static final DataPropertyDefinition[] definitions = new DataPropertyDefinition[]
		{
			projectsProperty
		};

	/**
	 * This stays null after the initializer constructor if Projects is never set, and getProjects
	 * and findProject then throw NullPointerException.
	 */
	public ProjectConfigurationList projects;

	public PublisherPluginConfiguration(PublisherPluginConfiguration configuration)
	{
		// This gives the copy its own list object instead of sharing the source's, unlike the mail
		// configuration copy.
		this.projects = new ProjectConfigurationList(configuration.projects);
	}

	public PublisherPluginConfiguration(ProjectConfiguration[] list)
	{
		setProjects(list);
	}

	/**
	 * Construct the data object with the initializer data.
	 * @param initializer 
	 * 		Initialization data.
	 * @throws Exception 
	 * 		Error while initializing the data object.
	 */
	public PublisherPluginConfiguration(I_DataObjectInitializer initializer)
		throws Exception
	{
		initializer.setPropertyValues(this);
	}

	/**
	 * Returns a list of the properties used to save this class.
	 * @return 
	 * 		Property definition list.
	 */
	@Override
	public DataPropertyDefinitionList getPropertyDefinitions()
	{
		return new DataPropertyDefinitionList(0, definitions, null, null);
	}

	@Override
	public void getPropertyValue(DataPropertyDefinition property,I_PropertyValueSetter setter)
		throws PropertyNotFoundException
	{		
		if(property == projectsProperty)
		{
			setter.setObject(projects);
		}
		else
			throw new PropertyNotFoundException(property);
	}

	@Override
	public void setPropertyValue(DataPropertyDefinition property, I_PropertyValueGetter getter)
		throws PropertyNotFoundException, InvalidPropertyValueException
	{
		if(property == projectsProperty)
		{
			// The incoming list object is not kept. Its array is passed into this object's own
			// list through setProjects.
			setProjects((ProjectConfigurationList)getter.getObject());
		}
		else
			throw new PropertyNotFoundException(property);
	}

	/**
	 * Get the configuration of each project object in an array.
	 * @return 
	 * 		Array of project configurations.
	 */
	public ProjectConfiguration[] getProjects()
	{
		return  projects.getProjects();
	}

	/**
	 * Change the list of project configurations.
	 * @param list 
	 * 		List of Project configurations.
	 */
	public void setProjects(ProjectConfigurationList list)
	{
		setProjects(list.getProjects());
	}

	/**
	 * Change the list of project configurations.
	 * @param list 
	 * 		List of Project configurations.
	 */
	public void setProjects(ProjectConfiguration[] list)
	{
		// The list is created lazily so every path shares one setter. Later calls refill this same
		// list object instead of replacing it.
		if(projects == null)
		{
			projects = new ProjectConfigurationList(new ProjectConfiguration[0]);
		}
		projects.setProjects(list);
	}

	/**
	 * Find a project with the name given as an argument inside the list of projects.
	 * @param name 
	 * 		Project name to find.
	 * @return 
	 * 		Matching project configuration.
	 */
	public ProjectConfiguration findProject(String name)
	{
		return projects.findProject(name);
	}
}
