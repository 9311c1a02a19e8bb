/*
 * Holds publisher-wide settings: a map-service legacy flag plus nested log and mail
 * configurations, exposed to the data-object framework as the properties MapServiceLegacy,
 * LogConfiguration and MailConfiguration. The default constructor turns legacy mode on and creates
 * fresh default sub-configurations. The copy constructor duplicates both sub-configurations. The
 * initializer constructor starts from Java defaults and takes only what the input supplies.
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

public class PublisherConfiguration implements I_DataObject {
    
	private static final DataPropertyDefinition mapServiceLegacyDefinition = new DataPropertyDefinition("MapServiceLegacy", "w", "1", false);
    private static final DataPropertyDefinition logConfigurationDefinition = new DataPropertyDefinition("LogConfiguration", "a", PublisherLogConfiguration.class.getCanonicalName(), false);
    private static final DataPropertyDefinition mailConfigurationDefinition = new DataPropertyDefinition("MailConfiguration", "m", PublisherMailConfiguration.class.getCanonicalName(), false);
    private static final DataPropertyDefinition[] definitions = { mapServiceLegacyDefinition, logConfigurationDefinition, mailConfigurationDefinition };
    
    /**
     * These fields are public, so code can assign them directly without going through the
     * null-checking setters.
     */
    public boolean mapServiceLegacy;
    public PublisherLogConfiguration logConfiguration;
    public PublisherMailConfiguration mailConfiguration;

    /**
     * Each sub-configuration goes through its own copy constructor, so the copy does not share the
     * log or mail object with the source.
     */
    public PublisherConfiguration(PublisherConfiguration value) {
        mapServiceLegacy = value.mapServiceLegacy;
        logConfiguration = new PublisherLogConfiguration(value.logConfiguration);
        mailConfiguration = new PublisherMailConfiguration(value.mailConfiguration);
    }

	public PublisherConfiguration() {
        mapServiceLegacy = true;
        // Goes through the setters, whose null checks cannot fail here because both arguments are
        // newly created objects.
        setLogConfiguration(new PublisherLogConfiguration());
        setMailConfiguration(new PublisherMailConfiguration());
	}

    /**
     * Unlike the default constructor, nothing is preset here. If the input omits MapServiceLegacy,
     * the flag stays false rather than true, and an omitted log or mail configuration stays null.
     */
    public PublisherConfiguration(I_DataObjectInitializer input) throws Exception {
        input.setPropertyValues(this);
    }

    @Override
    public DataPropertyDefinitionList getPropertyDefinitions() {
        return new DataPropertyDefinitionList(0, definitions, null, null);
    }

    @Override
    public void getPropertyValue(DataPropertyDefinition dpd, I_PropertyValueSetter dpvs) throws PropertyNotFoundException {
    	if (dpd == mapServiceLegacyDefinition) {
            dpvs.setBoolean(mapServiceLegacy);
        } else if (dpd == logConfigurationDefinition) {
            dpvs.setObject(logConfiguration);
        } else if (dpd == mailConfigurationDefinition) {
            dpvs.setObject(mailConfiguration);
        } else {
            throw new PropertyNotFoundException(dpd);
        }
    }

    @Override
    public void setPropertyValue(DataPropertyDefinition dpd, I_PropertyValueGetter dpvg) throws PropertyNotFoundException, InvalidPropertyValueException {
    	if(dpd == mapServiceLegacyDefinition) {
    		mapServiceLegacy = dpvg.getBoolean();
    	} else if (dpd == logConfigurationDefinition) {
            // Assigned directly rather than through setLogConfiguration, so a null from the input
            // is kept as it is. An object of another class makes the cast throw
            // ClassCastException.
            logConfiguration = (PublisherLogConfiguration)dpvg.getObject();
           } else if (dpd == mailConfigurationDefinition) {
            mailConfiguration = (PublisherMailConfiguration)dpvg.getObject();
        } else {
            throw new PropertyNotFoundException(dpd);
        }
    }

    /**
     * Get the log configuration
     * @return Log configuration
     */
    public PublisherLogConfiguration getLogConfiguration() {
        return logConfiguration;
    }

    /**
    * Set the log configuration
    */
    public void setLogConfiguration(PublisherLogConfiguration value) {
        // Rejects null with an unchecked RuntimeException, so callers need no throws clause, and
        // the previous configuration stays in place.
        if(value==null) {
            throw new RuntimeException("The log configuration cannot be null.");
        } else {
            logConfiguration = value;
        }
    }

    /**
     * Get the mail configuration
     * @return Mail configuration
     */
    public PublisherMailConfiguration getMailConfiguration() {
        return mailConfiguration;
    }

    /**
     * Set the mail configuration
     */
    public void setMailConfiguration(PublisherMailConfiguration value) {
        if(value==null) {
            throw new RuntimeException("The log configuration cannot be null.");
        } else {
            mailConfiguration = value;
        }
    }
}
