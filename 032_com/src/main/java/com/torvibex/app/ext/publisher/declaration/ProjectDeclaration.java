/*
 * Represents one project as a name plus a Properties bag, readable and writable by the data-object
 * framework through two static definitions matched by reference. The project file path and a
 * cached existence flag are not fields. They are string entries in that bag under ProjectFile and
 * ProjectFileExists, so they travel with the properties when the object is serialized.
 * updateProjectFileExists must run before getProjectFileExists for the flag to reflect the file
 * system. The static helpers build a bag holding a project file entry and search an array by name.
 */
package com.torvibex.app.ext.publisher.declaration;

import com.torvibex.tool.Numbers;
import com.torvibex.tool.dataobject.DataPropertyDefinition;
import com.torvibex.tool.dataobject.DataPropertyDefinitionList;
import com.torvibex.tool.dataobject.I_DataObject;
import com.torvibex.tool.dataobject.I_DataObjectInitializer;
import com.torvibex.tool.dataobject.I_PropertyValueGetter;
import com.torvibex.tool.dataobject.I_PropertyValueSetter;
import com.torvibex.tool.dataobject.InvalidPropertyValueException;
import com.torvibex.tool.dataobject.PropertyNotFoundException;
import com.torvibex.tool.dataobject.standard.PropertiesDataObject;
import com.torvibex.tool.io.FileSystem;

import java.util.Properties;

public final class ProjectDeclaration
	implements I_DataObject
{
	private static final DataPropertyDefinition nameProperty = new DataPropertyDefinition("Name", "n", "9", false);
	private static final DataPropertyDefinition propertiesProperty = new DataPropertyDefinition("Properties", "p", PropertiesDataObject.class.getCanonicalName(), false);
	private static final DataPropertyDefinition[] definitions = new DataPropertyDefinition[]
		{
			nameProperty, propertiesProperty
		};
	
	private String name;
	private Properties properties;
		
	/**
	 * Create a new ProjectDeclaration.
	 * @param name
	 * 		Name of the Project.
	 * @param properties
	 * 		The properties associated to this project.
	 */
	public ProjectDeclaration(String name, Properties properties)
	{
		// Keeps the given Properties instance itself, so later writes by setProjectFile or
		// updateProjectFileExists are visible to whoever passed it in.
		this.name = name;
		this.properties = properties;
	}
	
	/**
	 * Create a new ProjectDeclaration with data found in the initializer.
	 * @param initializer 
	 * 		Initialization data
	 * @throws Exception 
	 * 		Error while initializing data object.
	 */
	public ProjectDeclaration(I_DataObjectInitializer initializer)
		throws Exception
	{
		initializer.setPropertyValues(this);
	}

	@Override
	public final DataPropertyDefinitionList getPropertyDefinitions()
	{
		return new DataPropertyDefinitionList(0, definitions, null, null);
	}

	@Override
	public final void getPropertyValue(DataPropertyDefinition property,I_PropertyValueSetter setter)
		throws PropertyNotFoundException
	{
		if(property == propertiesProperty)
		{
			// A fresh PropertiesDataObject wraps the bag on each read. setPropertyValue casts the
			// getter's object back to that type, so any other type there throws
			// ClassCastException.
			setter.setObject(new PropertiesDataObject(properties));
		}
		else if(property == nameProperty)
		{
			setter.setString(name);
		}
		else
		{
			throw new PropertyNotFoundException(property);
		}

	}

	@Override
	public final void setPropertyValue(DataPropertyDefinition property,I_PropertyValueGetter getter)
		throws PropertyNotFoundException, InvalidPropertyValueException
	{
		if(property == propertiesProperty)
		{
			properties = ((PropertiesDataObject)getter.getObject()).getProperties();
		}
		else if(property == nameProperty)
		{
			name = getter.getString();
		}
		else
		{
			throw new PropertyNotFoundException(property);
		}
	}

	public final String getName()
	{
		return name;
	}

	public final void setName(String name)
	{
		this.name = name;
	}

	public final Properties getProperties()
	{
		return properties;
	}

	public final String getProjectFile()
	{
		// A missing key yields the empty string, which updateProjectFileExists treats as no file.
		return properties.getProperty("ProjectFile", "");
	}

	public final void setProjectFile(String projectName)
	{
		properties.setProperty("ProjectFile", projectName);
	}
    
    public final boolean getProjectFileExists()
    {
        // Reads the text last stored by updateProjectFileExists. If none was stored, the empty
        // string is passed with false as the fallback.
        return Numbers.getBoolean(properties.getProperty("ProjectFileExists", ""), false);
    }
     
     public final void updateProjectFileExists()
     {
        boolean exists = false;
        String path = getProjectFile();
        // Example: with ProjectFile absent the path is the empty string, the length test fails, no
        // file system lookup happens and false is stored.
        if(path.length() > 0)
        {
            exists = FileSystem.fileExists(path);
        }
        // The boolean is stored as the text true or false, the form getProjectFileExists reads
        // back.
        properties.setProperty("ProjectFileExists", "" + exists);     
    }
    
	public static ProjectDeclaration find(ProjectDeclaration[] list, String name)
	{
		// Linear, case-insensitive scan that returns the first hit in array order. With names
		// Sales then SALES, find(list, "sales") returns Sales. No match returns null.
		for(ProjectDeclaration declaration : list)
		{
			if(declaration.getName().equalsIgnoreCase(name))
			{
				return declaration;
			}
		}
		return null;
	}

	/**
	 * Helper to create the properties required for the projects.
	 * @param file 
	 * 		Path of the project file.
	 * @return 
	 * 		Required properties.
	 */
	public static Properties createProperties(String file)
	{
		Properties properties = new Properties();
		// Only ProjectFile is set, so ProjectFileExists stays absent until updateProjectFileExists
		// runs.
		properties.setProperty("ProjectFile", file);
		return properties;
	}

}
