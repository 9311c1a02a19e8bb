/*
 * Holds the settings of one workspace extension (class name, type, name, service name, user level,
 * a DataKey of properties and a Properties table of language text) and exposes them in two ways:
 * through plain getters and setters, and through the generic I_DataObject property protocol. A
 * fixed static array of seven definitions describes the properties. getPropertyValue and
 * setPropertyValue pick the field by comparing the passed definition by reference against those
 * static instances. The initializer constructor fills the fields by letting the initializer call
 * back into setPropertyValue. The static find scans a list for an extension whose name matches.
 */
package com.torvibex.services.workspace.model;

import com.torvibex.tool.datakey.DataKey;
import com.torvibex.tool.dataobject.DataPropertyDefinition;
import com.torvibex.tool.dataobject.DataPropertyDefinitionList;
import com.torvibex.tool.dataobject.I_DataObject;
import com.torvibex.tool.dataobject.I_DataObjectInitializer;
import com.torvibex.tool.dataobject.I_PropertyValueGetter;
import com.torvibex.tool.dataobject.I_PropertyValueSetter;
import com.torvibex.tool.dataobject.InvalidPropertyValueException;
import com.torvibex.tool.dataobject.PropertyNotFoundException;
import com.torvibex.tool.dataobject.standard.DataKeyDataObject;
import com.torvibex.tool.dataobject.standard.PropertiesDataObject;

import java.util.ArrayList;
import java.util.Properties;

/**
 * Describes a workspace extension as a data object.
 */
public final class WorkspaceExtension implements I_DataObject {
    /**
     * getPropertyValue and setPropertyValue compare these instances by identity, so callers must
     * pass the very objects reported by getPropertyDefinitions; an equal but distinct definition
     * ends in PropertyNotFoundException.
     */
    private static final DataPropertyDefinition extensionClassNameDefinition = new DataPropertyDefinition("ExtensionClassName", "c", "9", false);
    private static final DataPropertyDefinition extensionTypeDefinition = new DataPropertyDefinition("ExtensionType", "t", "9", false);
    private static final DataPropertyDefinition extensionNameDefinition = new DataPropertyDefinition("ExtensionName", "n", "9", false);
    private static final DataPropertyDefinition serviceNameDefinition = new DataPropertyDefinition("ServiceName", "s", "9", false);
    private static final DataPropertyDefinition userLevelDefinition = new DataPropertyDefinition("UserLevel", "u", "9", false);
    /**
     * The two non-string properties declare wrapper classes as their type, so their values cross
     * the protocol as DataKeyDataObject and PropertiesDataObject rather than as raw DataKey and
     * Properties.
     */
    private static final DataPropertyDefinition propertiesDefinition = new DataPropertyDefinition("Properties", "p", DataKeyDataObject.class.getName(), false);
    private static final DataPropertyDefinition languagePropertiesDefinition = new DataPropertyDefinition("LanguageProperties", "l", PropertiesDataObject.class.getName(), false);    
    /**
     * The order of this array is the order in which getPropertyDefinitions reports the seven
     * properties.
     */
    private static final DataPropertyDefinition[] propertyDefinitions = new DataPropertyDefinition[]{extensionClassNameDefinition, extensionTypeDefinition, extensionNameDefinition, serviceNameDefinition, userLevelDefinition, propertiesDefinition, languagePropertiesDefinition};

    private String extensionClassName;
    private String extensionType;
    private String extensionName;
    private String serviceName;
    private String userLevel;
    private DataKey properties;
    private Properties languageProperties;

    /**
     * Create a WorkspaceExtension from the given values.
     */
    public WorkspaceExtension(String extensionClassName, String extensionType, String extensionName, String serviceName, String userLevel, DataKey properties, Properties languageProperties) {
        // The DataKey and Properties arguments are stored by reference without copying, so later
        // changes the caller makes to them show through this extension.
        this.extensionClassName = extensionClassName;
        this.extensionType = extensionType;
        this.extensionName = extensionName;
        this.serviceName = serviceName;
        this.userLevel = userLevel;
        this.properties = properties;
        this.languageProperties = languageProperties;
    }

    /**
     * Initialize a Workspace extension from a DataObjectInitializer
     *
     * @param initializer
     * @throws Exception
     */
    public WorkspaceExtension(I_DataObjectInitializer initializer) throws Exception {
        // Every field starts null and gets a value only when the initializer calls
        // setPropertyValue for it, so any property the initializer skips stays null; an exception
        // from the initializer propagates out of the constructor.
        initializer.setPropertyValues(this);
    }

    public final DataPropertyDefinitionList getPropertyDefinitions() {
        // A new list object is built on each call, but it always wraps the same shared static
        // array.
        return new DataPropertyDefinitionList(0, propertyDefinitions, null, null);
    }

    public final void getPropertyValue(DataPropertyDefinition definition, I_PropertyValueSetter setter)
            throws PropertyNotFoundException {
        // Each branch is chosen by reference equality with one static definition; a definition
        // matching none of the seven falls through to the PropertyNotFoundException at the end.
        if (definition == extensionClassNameDefinition)
            setter.setString(extensionClassName);
        else if (definition == extensionTypeDefinition)
            setter.setString(extensionType);
        else if (definition == extensionNameDefinition)
            setter.setString(extensionName);
        else if (definition == serviceNameDefinition)
            setter.setString(serviceName);    
        else if (definition == userLevelDefinition)
            setter.setString(userLevel);
        else if (definition == propertiesDefinition)
            setter.setObject(properties == null ? null : new DataKeyDataObject(properties));
        else if (definition == languagePropertiesDefinition)
            setter.setObject(new PropertiesDataObject(languageProperties));
        else
            throw new PropertyNotFoundException(definition);
    }

    public final void setPropertyValue(DataPropertyDefinition definition, I_PropertyValueGetter getter)
            throws PropertyNotFoundException, InvalidPropertyValueException {
        if (definition == extensionClassNameDefinition)
            extensionClassName = getter.getString();
        else if (definition == extensionTypeDefinition)
            extensionType = getter.getString();
        else if (definition == extensionNameDefinition)
            extensionName = getter.getString();
        else if (definition == serviceNameDefinition)
            serviceName = getter.getString();
        else if (definition == userLevelDefinition)
            userLevel = getter.getString();
        else if (definition == propertiesDefinition)
            properties = DataKeyDataObject.getADataKey((DataKeyDataObject)getter.getObject());
        else if (definition == languagePropertiesDefinition)
            languageProperties = PropertiesDataObject.getPropertiesOf((PropertiesDataObject)getter.getObject());
        else
            throw new PropertyNotFoundException(definition);
    }

    /**
     * Return the extensionClassName
     */
    public final String getExtensionClassName() {
        return extensionClassName;
    }

    /**
     * Set a new extension class name
     */
    public final void setExtensionClassName(String extensionClassName) {
        this.extensionClassName = extensionClassName;
    }

    /**
     * Return the extension type
     */
    public final String getExtensionType() {
        return extensionType;
    }

    /**
     * Set a new extension type
     */
    public final void setExtensionType(String extensionType) {
        this.extensionType = extensionType;
    }

    /**
     * Return the extension name
     */
    public final String getExtensionName() {
        return extensionName;
    }

    /**
     * Set the new extension name
     */
    public final void setExtensionName(String extensionName) {
        this.extensionName = extensionName;
    }

    /**
     * 
     * @return the serviceName
     */
    public final String getServiceName() {
        return serviceName;
    }

    /**
     * Set a new service name
     */
    public final void setServiceName(String serviceName) {
        this.serviceName = serviceName;
    }

    /**
     * Return the user level
     */
    public final String getUserLevel() {
        return userLevel;
    }

    /**
     * Set a new user level
     */
    public final void setUserLevel(String userLevel) {
        this.userLevel = userLevel;
    }

    /**
     * Return properties dataKey
     */
    public final DataKey getProperties() {
        // Returns the stored reference itself, so changes made to the returned DataKey alter this
        // extension.
        return properties;
    }

    /**
     * Set new properties dataKey
     */
    public final void setProperties(DataKey properties) {
        this.properties = properties;
    }

    /**
     * Return language properties
     */
    public final Properties getLanguageProperties() {
        // Returns the stored table itself, so entries added through the result become part of this
        // extension.
        return languageProperties;
    }
    
    /**
     * Set the new language properties
     */
    public final void setLanguageProperties(Properties languageProperties) {
        this.languageProperties = languageProperties;
    }

    /**
     * Returns the first workspace extension whose name equals the given name,
     * ignoring case, or null if there is none.
     *
     * @param srcWorkspaceExtension The ArrayList to search
     */
    public static WorkspaceExtension find(ArrayList<WorkspaceExtension> srcWorkspaceExtension, String filename) {
        // Searches in list order and stops at the first hit, so when two extensions share a name
        // ignoring case, the earlier one wins.
        for (WorkspaceExtension wsExt : srcWorkspaceExtension) {
            // The call is made on the stored name, so an element with a null extension name
            // checked before a match throws NullPointerException, while a null filename simply
            // matches nothing. For example, searching for "reports" returns an element named
            // "Reports".
            if (wsExt.getExtensionName().equalsIgnoreCase(filename)) {
                return wsExt;
            }
        }

        // Also the result for an empty list.
        return null;
    }

}
