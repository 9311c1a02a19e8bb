/*
 * Carries a login identifier and a PublisherConfiguration as a data object with two properties,
 * exposed through static definitions and exchanged via value setter and getter callbacks.
 * Instances come either from direct values or from an I_DataObjectInitializer that calls
 * setPropertyValue on them. Every assignment of the configuration passes through setConfiguration,
 * which refuses null.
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

public class SetPublisherConfigurationRequest implements I_DataObject {
    /**
     * Identity matters: getPropertyValue and setPropertyValue match definitions with ==, not
     * equals.
     */
    private static final DataPropertyDefinition loginIdentifierProperty
            = new DataPropertyDefinition("LoginIdentifier","i","9", false);

    private static final DataPropertyDefinition configurationProperty
            = new DataPropertyDefinition("Configuration","r", PublisherConfiguration.class.getName(), false);

    /**
     * The same array backs each list returned by getPropertyDefinitions.
     */
    private static final DataPropertyDefinition[] propertyDefinitions = new DataPropertyDefinition[]{
            loginIdentifierProperty,
            configurationProperty
    };

    private String loginIdentifier ;
    private PublisherConfiguration configuration;


    public SetPublisherConfigurationRequest(String loginIdentifier, PublisherConfiguration configuration) {
        this.loginIdentifier = loginIdentifier;
        setConfiguration(configuration);
    }

    /**
     * Until the initializer assigns them, both fields remain null; a configuration that is never
     * supplied is not caught, since validation happens only in setConfiguration.
     */
    public SetPublisherConfigurationRequest(I_DataObjectInitializer initializer) throws Exception {
        initializer.setPropertyValues(this);
    }

    @Override
    public DataPropertyDefinitionList getPropertyDefinitions() {
        // Builds a fresh list per call over the shared static array.
        return new DataPropertyDefinitionList(0,propertyDefinitions,null,null);
    }

    @Override
    public void getPropertyValue(DataPropertyDefinition definition, I_PropertyValueSetter valueSetter) throws PropertyNotFoundException {
        // A definition that is equal but not this exact instance reaches the final branch and
        // throws PropertyNotFoundException.
        if (definition == configurationProperty){
            valueSetter.setObject(configuration);
        }else if (definition == loginIdentifierProperty){
            valueSetter.setString(loginIdentifier);
        }else {
            throw new PropertyNotFoundException(definition);
        }


    }

    @Override
    public void setPropertyValue(DataPropertyDefinition definition, I_PropertyValueGetter valueGetter) throws PropertyNotFoundException, InvalidPropertyValueException {
        if (definition == configurationProperty){
            // getObject returning null survives the cast and then triggers the RuntimeException in
            // setConfiguration; an object of the wrong type raises ClassCastException at the cast.
            setConfiguration((PublisherConfiguration)valueGetter.getObject());
        }else if (definition == loginIdentifierProperty){
            // No validation is applied to the identifier.
            loginIdentifier = valueGetter.getString();
        }else {
            throw new PropertyNotFoundException(definition);
        }
    }

    public PublisherConfiguration getConfiguration() {
        return configuration;
    }

    public String getLoginIdentifier() {
        return loginIdentifier;
    }

    private void setConfiguration(PublisherConfiguration configuration) {
        if (configuration == null){
            throw new RuntimeException("The configuration cannot be null." );
        }
        this.configuration = configuration;
    }


}
