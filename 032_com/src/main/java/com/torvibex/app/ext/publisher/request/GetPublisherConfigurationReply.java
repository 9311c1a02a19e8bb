/*
 * Carries one publisher configuration as a single object-valued property, so generic data-object
 * code can read and write it. getPropertyDefinitions lists that one definition. getPropertyValue
 * and setPropertyValue move the configuration out of and into the shared field only when handed
 * that same static definition instance. getConfiguration reads the same field directly. An
 * instance is built either from a configuration already at hand or by handing the empty object to
 * an I_DataObjectInitializer.
 */
package com.torvibex.app.ext.publisher.request;

import com.torvibex.app.ext.publisher.config.PublisherConfiguration;
import com.torvibex.tool.dataobject.DataPropertyDefinition;
import com.torvibex.tool.dataobject.DataPropertyDefinitionList;
import com.torvibex.tool.dataobject.I_DataObject;
import com.torvibex.tool.dataobject.I_DataObjectInitializer;
import com.torvibex.tool.dataobject.I_PropertyValueGetter;
import com.torvibex.tool.dataobject.I_PropertyValueSetter;
import com.torvibex.tool.dataobject.InvalidPropertyValueException;
import com.torvibex.tool.dataobject.PropertyNotFoundException;

/**
 * This class holds a publisher configuration.
 */
public class GetPublisherConfigurationReply implements I_DataObject {

    /**
     * The publisher configuration.
     */
    private static final DataPropertyDefinition configurationDefinition = new DataPropertyDefinition(
        "Configuration",
        "r",
        PublisherConfiguration.class.getName(),
        false
    );

    /**
     * Reused by every call to getPropertyDefinitions, so the listed definition is always the exact
     * static instance that the identity checks below recognise.
     */
    private static final DataPropertyDefinition[] configurationDefinitions = new DataPropertyDefinition[] {
        configurationDefinition
    };

    /**
     * The publisher configuration.
     */
    private PublisherConfiguration configuration;

    /**
     * Instantiates a new publisher configuration.
     * @param configuration The publisher configuration.
     */
    public GetPublisherConfigurationReply(PublisherConfiguration configuration) {

        this.configuration = configuration;

    }

    /**
     * Instantiates a new publisher configuration reply.
     * @param o The I_DataObjectInitializer instance to use.
     * @throws Exception Any exception that can occur.
     */
    public GetPublisherConfigurationReply(I_DataObjectInitializer o) throws Exception {

        // Passes the not-yet-filled object to the initializer; configuration stays null unless the
        // initializer sets it, and any exception it throws aborts construction.
        o.setPropertyValues(this);

    }

    @Override
    public DataPropertyDefinitionList getPropertyDefinitions() {

        return new DataPropertyDefinitionList(0, configurationDefinitions, null, null);

    }

    @Override
    public void getPropertyValue(DataPropertyDefinition definition, I_PropertyValueSetter o) throws PropertyNotFoundException {

        // Reference comparison: a definition with the same name but created elsewhere does not
        // match and ends in PropertyNotFoundException.
        if(definition == configurationDefinition) {

            // Hands over the stored reference, which is null if no configuration was ever
            // supplied.
            o.setObject(configuration);

        } else {

            throw new PropertyNotFoundException(definition);

        }
    }

    @Override
    public void setPropertyValue(DataPropertyDefinition definition, I_PropertyValueGetter o) throws PropertyNotFoundException, InvalidPropertyValueException {

        if(definition == configurationDefinition) {

            // The cast assumes the getter yields a PublisherConfiguration; another object type
            // raises ClassCastException, while null is simply stored.
            configuration = (PublisherConfiguration)o.getObject();

        } else {

            throw new PropertyNotFoundException(definition);

        }
    }

    /**
     * Gets the publisher configuration.
     * @return The publisher configuration.
     */
    public PublisherConfiguration getConfiguration() {

        return(configuration);

    }
}
