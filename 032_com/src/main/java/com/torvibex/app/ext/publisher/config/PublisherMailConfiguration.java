package com.torvibex.app.ext.publisher.config;

import com.torvibex.tool.dataobject.DataPropertyDefinition;
import com.torvibex.tool.dataobject.DataPropertyDefinitionList;
import com.torvibex.tool.dataobject.I_DataObject;
import com.torvibex.tool.dataobject.I_DataObjectInitializer;
import com.torvibex.tool.dataobject.I_PropertyValueGetter;
import com.torvibex.tool.dataobject.I_PropertyValueSetter;
import com.torvibex.tool.dataobject.InvalidPropertyValueException;
import com.torvibex.tool.dataobject.PropertyNotFoundException;
import com.torvibex.tool.dataobject.standard.PropertiesDataObject;

import java.util.Properties;

public class PublisherMailConfiguration
	implements I_DataObject
{
	/**
	 * As in the other data objects, lookups below match these definitions by reference.
	 */
	private static final DataPropertyDefinition sslTrustAllHostsProperty = new DataPropertyDefinition("SSLTrustAllHosts", "stah", "1", false);
	/**
	 * This type string is the canonical class name of PropertiesDataObject. That wrapper is
	 * created on read and unwrapped on write.
	 */
	private static final DataPropertyDefinition javaMailPropertiesProperty = new DataPropertyDefinition("JavamailProperties", "mp", PropertiesDataObject.class.getCanonicalName(), false);
	private static final DataPropertyDefinition usernameProperty = new DataPropertyDefinition("Username", "u", "9", false);
	private static final DataPropertyDefinition passwordProperty = new DataPropertyDefinition("Password", "p", "9", false);
	private static final DataPropertyDefinition confirmReportServerProperty = new DataPropertyDefinition("ConfirmReportServer", "crs", "9", false);
	private static final DataPropertyDefinition publisherMailProperty = new DataPropertyDefinition("PublisherMail", "pm", "9", false);
	private static final DataPropertyDefinition helpdeskMailProperty = new DataPropertyDefinition("HelpdeskMail", "hm", "9", false);

	private static final DataPropertyDefinition[] definitions = new DataPropertyDefinition[]
		{
			sslTrustAllHostsProperty, javaMailPropertiesProperty, usernameProperty,
			passwordProperty, confirmReportServerProperty, publisherMailProperty,
			helpdeskMailProperty
		};
	
	private boolean sslTrustAllHosts;
	/**
	 * This is non-null after the default constructor. After the initializer constructor it is null
	 * unless the initializer sets JavamailProperties.
	 */
	private Properties javaMailProperties;
	private String username;
	private String password;
	private String confirmReportServer;
	private String publisherMail;
	private String helpdeskMail;

	/**
	 * Default constructor.
	 */
	public PublisherMailConfiguration()
	{
		sslTrustAllHosts = false;
		// The string fields stay null here, so callers of getUsername, getPassword and the mail
		// getters must handle null.
		javaMailProperties = new Properties();
	}

	/**
	 * Copy constructor; the java mail properties object is shared.
	 */
	public PublisherMailConfiguration(PublisherMailConfiguration configuration)
	{
		this.sslTrustAllHosts = configuration.sslTrustAllHosts;
		// Shared reference: a change made through getJavaMailProperties on either instance is seen
		// by both.
		this.javaMailProperties = configuration.javaMailProperties;
		this.username = configuration.username;
		this.password = configuration.password;
		this.confirmReportServer = configuration.confirmReportServer;
		this.publisherMail = configuration.publisherMail;
		this.helpdeskMail = configuration.helpdeskMail;
	}

	/**
	 * Initialize the current object state from the initializer.
	 * @param initializer 
	 * 		Initialization provider.
	 * @throws Exception 
	 * 		Error while initializing data.
	 */
	public PublisherMailConfiguration(I_DataObjectInitializer initializer)
		throws Exception
	{
		// Unlike the default constructor, this one does not pre-create javaMailProperties, and
		// sslTrustAllHosts keeps the default false unless set.
		initializer.setPropertyValues(this);
	}

	/**
	 * Return a list containing all the publisher's properties.
	 * @return
	 * 		property description list.
	 */
	@Override
	public DataPropertyDefinitionList getPropertyDefinitions() 
	{
		return new DataPropertyDefinitionList(0, definitions, null, null);
	}

	/**
	 * Pass the value of a property to the setter.
	 * @param property 
	 * 		Property to serialize.
	 * @param setter
	 *		Object in which to save the property value.
	 * @throws PropertyNotFoundException
	 * 		No property found.
	 */
	@Override
	public void getPropertyValue(DataPropertyDefinition property,I_PropertyValueSetter setter)
		throws PropertyNotFoundException
	{
		if(property == sslTrustAllHostsProperty)
		{
			setter.setBoolean(sslTrustAllHosts);
		}
		else if(property == javaMailPropertiesProperty)
		{
			// A new wrapper around the live Properties object is built on every call.
			setter.setObject(new PropertiesDataObject(javaMailProperties));
		}
		else if(property == usernameProperty)
		{
			setter.setString(username);
		}
		else if(property == passwordProperty)
		{
			setter.setString(password);
		}
		else if(property == confirmReportServerProperty)
		{
			setter.setString(confirmReportServer);
		}
		else if(property == publisherMailProperty)
		{
			setter.setString(publisherMail);
		}
		else if(property == helpdeskMailProperty)
		{
			setter.setString(helpdeskMail);
		}
		else
			throw new PropertyNotFoundException(property);
		
	}

	/**
	 * Set a property value.
	 * @param property 
	 * 		Property data.
	 * @param getter
	 *		Object from which we'll extract the property value.
	 * @throws PropertyNotFoundException 
	 * 		No property found.
	 * @throws InvalidPropertyValueException 
	 * 		Invalid property value.
	 */
	@Override
	public void setPropertyValue(DataPropertyDefinition property, I_PropertyValueGetter getter)
		throws PropertyNotFoundException, InvalidPropertyValueException
	{
		if(property == sslTrustAllHostsProperty)
		{
			sslTrustAllHosts = getter.getBoolean();
		}
		else if(property == javaMailPropertiesProperty)
		{
			// The cast throws ClassCastException if the getter yields any other type. The
			// Properties held by the wrapper are kept as they are.
			javaMailProperties = ((PropertiesDataObject)getter.getObject()).getProperties();
		}
		else if(property == usernameProperty)
		{
			username = getter.getString();
		}
		else if(property == passwordProperty)
		{
			password = getter.getString();
		}
		else if(property == confirmReportServerProperty)
		{
			confirmReportServer = getter.getString();
		}
		else if(property == publisherMailProperty)
		{
			publisherMail = getter.getString();
		}
		else if(property == helpdeskMailProperty)
		{
			helpdeskMail = getter.getString();
		}
		else
			throw new PropertyNotFoundException(property);
		
	}

	/**
	 * Get the java mail properties.
	 * @return 
	 * 		Java mail properties.
	 */
	public Properties getJavaMailProperties()
	{
		return javaMailProperties;
	}

	/**
	 * Should SSL trust all hosts?
	 * @return 
	 * 		The SSL trust all hosts flag.
	 */
	public Boolean getSSLTrustAllHosts()
	{
		// The primitive field is autoboxed, so this never returns null.
		return sslTrustAllHosts;
	}

	/**
	 * Get the username of the mail server.
	 * @return 
	 * 		Username.
	 */
	public String getUsername()
	{
		return username;
	}

	/**
	 * Get the password of the mail server.
	 * @return 
	 * 		Password.
	 */
	public String getPassword()
	{
		return password;
	}

	/**
	 * Get the name of the confirm report server.
	 * @return 
	 * 		Confirm report server name.
	 */
	public String getConfirmReportServer()
	{
		return confirmReportServer;
	}

	/**
	 * Get the mail address used to publish the mails.
	 * @return 
	 * 		Publisher mail.
	 */
	public String getPublisherMail()
	{
		return publisherMail;
	}

	/**
	 * Get the mail address of the helpdesk.
	 * @return 
	 * 		Helpdesk mail.
	 */
	public String getHelpdeskMail()
	{
		return helpdeskMail;
	}
}
