/*
 * Holds the publisher log settings (an on/off switch, a data source name and three log flags) and
 * exposes them to the data-object framework through I_DataObject. Reads and writes go through
 * getPropertyValue and setPropertyValue. Each matches the requested definition against five static
 * definitions by reference and moves the matching field. The no-arg constructor gives a
 * switched-off configuration with an empty data source name. The copy constructor copies all five
 * fields. The initializer constructor starts from Java defaults (false and null) and fills only
 * the properties the initializer sets.
 */
package com.torvibex.app.ext.publisher.config;

import com.torvibex.tool.dataobject.DataPropertyDefinition;
import com.torvibex.tool.dataobject.DataPropertyDefinitionList;
import com.torvibex.tool.dataobject.I_DataObject;
import com.torvibex.tool.dataobject.I_DataObjectInitializer;
import com.torvibex.tool.dataobject.I_PropertyValueGetter;
import com.torvibex.tool.dataobject.I_PropertyValueSetter;
import com.torvibex.tool.dataobject.InvalidPropertyValueException;
import com.torvibex.tool.dataobject.PropertyNotFoundException;

/**
 * This class contains the information relative to publisher log system.
 */
public final class PublisherLogConfiguration
	implements I_DataObject
{
	/**
	 * Every definition is compared by identity, not equality, so callers must pass these exact
	 * instances, as handed out by getPropertyDefinitions.
	 */
	private static final DataPropertyDefinition enabledProperty = new DataPropertyDefinition("Enabled", "e", "1", false);
	private static final DataPropertyDefinition dataSourceNameProperty = new DataPropertyDefinition("DataSourceName", "ds", "9", false);
	private static final DataPropertyDefinition logConcurrentUsersProperty = new DataPropertyDefinition("LogConcurrentUsers", "lc", "1", false);
	private static final DataPropertyDefinition logThroughputVolumeProperty = new DataPropertyDefinition("LogThroughputVolume", "lt", "1", false);
	private static final DataPropertyDefinition logPublicationsProperty = new DataPropertyDefinition("LogPublications", "lp", "1", false);

	/**
	 * A new property needs an entry here, a field, and a matching branch in both getPropertyValue
	 * and setPropertyValue.
	 */
	private static final DataPropertyDefinition[] definitions = new DataPropertyDefinition[]
		{
			enabledProperty, dataSourceNameProperty, logConcurrentUsersProperty,
			logThroughputVolumeProperty, logPublicationsProperty
		};
	
	private boolean enabled;
	private String dataSourceName;
	private boolean logConcurrentUsers;
	private boolean logThroughputVolume;
	private boolean logPublications;
	
	/**
	 * Copies each field one by one; sharing the String is harmless because strings are immutable.
	 * A null argument throws NullPointerException on the first read.
	 */
	public PublisherLogConfiguration(PublisherLogConfiguration configuration)
	{
		this.enabled = configuration.enabled;
		this.dataSourceName = configuration.dataSourceName;
		this.logConcurrentUsers = configuration.logConcurrentUsers;
		this.logThroughputVolume = configuration.logThroughputVolume;
		this.logPublications = configuration.logPublications;
	}
	
	/**
	 * Create a new default empty configuration.
	 */
	public PublisherLogConfiguration()
	{
        // Going through the setters means the empty string passes the null check; the three log
        // flags keep their default false.
        setEnabled(false);
        setDataSourceName("");
	}
	
	/**
	 * Create a new publisher logging configuration from the values
	 * of the initializer.
	 * @param initializer
	 * 		Object initializer.
	 * @throws Exception
	 * 		Error while initializing the object.
	 */
	public PublisherLogConfiguration(I_DataObjectInitializer initializer)
		throws Exception
	{
		// dataSourceName arrives through setPropertyValue, which assigns the getter's string
		// directly, so the null check in setDataSourceName does not apply on this path.
		initializer.setPropertyValues(this);
	}

	@Override
	public final DataPropertyDefinitionList getPropertyDefinitions()
	{
		// A new list is built around the shared static definitions array on every call.
		return new DataPropertyDefinitionList(0, definitions, null, null);
	}

	@Override
	public final void getPropertyValue(DataPropertyDefinition property,I_PropertyValueSetter setter)
		throws PropertyNotFoundException
	{
		// Branch order does not matter because each definition object is distinct. Any other
		// definition, even one with the same name, falls through to PropertyNotFoundException.
		if(property == enabledProperty)
		{
			setter.setBoolean(this.enabled);
		}
		else if(property == dataSourceNameProperty)
		{
			setter.setString(dataSourceName);
		}
		else if(property == logConcurrentUsersProperty)
		{
			setter.setBoolean(logConcurrentUsers);
		}
		else if(property == logThroughputVolumeProperty)
		{
			setter.setBoolean(logThroughputVolume);
		}
		else if(property == logPublicationsProperty)
		{
			setter.setBoolean(logPublications);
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
		// Mirrors getPropertyValue branch for branch, so a value written out for a definition is
		// restored into the same field here.
		if(property == enabledProperty)
		{
			enabled = getter.getBoolean();
		}
		else if(property == dataSourceNameProperty)
		{
			this.dataSourceName = getter.getString();
		}
		else if(property == logConcurrentUsersProperty)
		{
			logConcurrentUsers = getter.getBoolean();
		}
		else if(property == logThroughputVolumeProperty)
		{
			logThroughputVolume = getter.getBoolean();
		}
		else if(property == logPublicationsProperty)
		{
			logPublications = getter.getBoolean();
		}
		else
		{
			throw new PropertyNotFoundException(property);
		}
	}

	/**
	 * @return
	 * 		Is the log system enabled?
	 */
	public final boolean isEnabled()
	{
		return enabled;
	}
	
	/**
	 * Activate the logs.
	 * @param enabled
	 *		Enable or disable the publisher logs.
	 */
	public final void setEnabled(boolean enabled)
	{
		this.enabled = enabled;
	}
	
	/**
	 * Should we log the concurrent users?
	 */
	public final boolean getLogConcurrentUsers() 
	{
		return logConcurrentUsers;
	}

	/**
	 * Should we log the throughput volume?
	 */
	public final boolean getLogThroughputVolume() 
	{
		return logThroughputVolume;
	}

	/**
	 * Should we log the publications?
	 */
	public final boolean getLogPublications() 
	{
		return logPublications;
	}
	
	/**
	 * Obtain the name of the data source.
	 * @return 
	 * 		Data source name.
	 */
	public final String getDataSourceName()
	{
		return dataSourceName;
	}

	/**
	 * Set the data source name.
	 * @param dataSourceName
	 * 		Data source name.
	 */
	public final void setDataSourceName(String dataSourceName)
	{
		// Rejecting null keeps getDataSourceName non-null after this call. The empty string is
		// still accepted, as the no-arg constructor needs.
		if(dataSourceName == null)
		{
			throw new IllegalArgumentException("PublisherLogConfiguration : The datasource name cannot be null");
		}
		this.dataSourceName = dataSourceName;
	}
}
