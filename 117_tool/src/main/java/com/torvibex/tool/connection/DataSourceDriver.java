package com.torvibex.tool.connection;

import com.torvibex.tool.dataobject.DataPropertyDefinition;
import com.torvibex.tool.dataobject.DataPropertyDefinitionList;
import com.torvibex.tool.dataobject.I_DataObject;
import com.torvibex.tool.dataobject.I_DataObjectInitializer;
import com.torvibex.tool.dataobject.I_PropertyValueGetter;
import com.torvibex.tool.dataobject.I_PropertyValueSetter;
import com.torvibex.tool.dataobject.InvalidPropertyValueException;
import com.torvibex.tool.dataobject.PropertyNotFoundException;

/**
 * A named JDBC driver: the driver class, an optional jar to load it from, and a URL template
 * for its data sources.
 */
public class DataSourceDriver implements I_DataObject {
    private static final DataPropertyDefinition nameDefinition = new DataPropertyDefinition("Name", "n", "9", false);
    private static final DataPropertyDefinition descriptionDefinition = new DataPropertyDefinition("Description", "d", "9", false);
    private static final DataPropertyDefinition classNameDefinition = new DataPropertyDefinition("ClassName", "c", "9", false);
    private static final DataPropertyDefinition urlTemplateDefinition = new DataPropertyDefinition("URLTemplate", "ut", "9", false);
    private static final DataPropertyDefinition jarUseDefinition = new DataPropertyDefinition("JarUse", "ju", "1", false);
    private static final DataPropertyDefinition jarLocationDefinition = new DataPropertyDefinition("JarLocation", "jl", "9", false);
    private static final DataPropertyDefinition[] definitions = {
        nameDefinition, descriptionDefinition, classNameDefinition, urlTemplateDefinition, jarUseDefinition, jarLocationDefinition
    };

    private String name;
    private String description;
    private String className;
    private String urlTemplate;
    private boolean jarUse;
    private String jarLocation;

    /**
     * Creates an empty driver.
     */
    public DataSourceDriver() {
    }

    /**
     * Copies a driver.
     * @param other the driver
     */
    public DataSourceDriver(DataSourceDriver other) {
        this.name = other.name;
        this.description = other.description;
        this.className = other.className;
        this.urlTemplate = other.urlTemplate;
        this.jarUse = other.jarUse;
        this.jarLocation = other.jarLocation;
    }

    /**
     * Creates a driver from stored values.
     * @param initializer the initializer
     */
    public DataSourceDriver(I_DataObjectInitializer initializer) {
        initializer.setPropertyValues(this);
    }

    /** @return the name */
    public String getName() { return name; }

    /** @param name the name */
    public void setName(String name) { this.name = name; }

    /** @return the description */
    public String getDescription() { return description; }

    /** @param description the description */
    public void setDescription(String description) { this.description = description; }

    /** @return the java.sql.Driver class name */
    public String getClassName() { return className; }

    /** @param className the java.sql.Driver class name */
    public void setClassName(String className) { this.className = className; }

    /** @return the URL template for data sources of this driver */
    public String getURLTemplate() { return urlTemplate; }

    /** @param urlTemplate the URL template */
    public void setURLTemplate(String urlTemplate) { this.urlTemplate = urlTemplate; }

    /** @return true when the driver is loaded from the jar location */
    public boolean getJarUse() { return jarUse; }

    /** @param jarUse true to load the driver from the jar location */
    public void setJarUse(boolean jarUse) { this.jarUse = jarUse; }

    /** @return the jar file(s), separated by the path separator */
    public String getJarLocation() { return jarLocation; }

    /** @param jarLocation the jar file(s), separated by the path separator */
    public void setJarLocation(String jarLocation) { this.jarLocation = jarLocation; }

    public DataPropertyDefinitionList getPropertyDefinitions() {
        return new DataPropertyDefinitionList(0, definitions, null, null);
    }

    public void getPropertyValue(DataPropertyDefinition definition, I_PropertyValueSetter setter) throws PropertyNotFoundException {
        if (definition == nameDefinition) setter.setString(name);
        else if (definition == descriptionDefinition) setter.setString(description);
        else if (definition == classNameDefinition) setter.setString(className);
        else if (definition == urlTemplateDefinition) setter.setString(urlTemplate);
        else if (definition == jarUseDefinition) setter.setBoolean(jarUse);
        else if (definition == jarLocationDefinition) setter.setString(jarLocation);
        else throw new PropertyNotFoundException(definition);
    }

    public void setPropertyValue(DataPropertyDefinition definition, I_PropertyValueGetter getter) throws PropertyNotFoundException, InvalidPropertyValueException {
        if (definition == nameDefinition) name = getter.getString();
        else if (definition == descriptionDefinition) description = getter.getString();
        else if (definition == classNameDefinition) className = getter.getString();
        else if (definition == urlTemplateDefinition) urlTemplate = getter.getString();
        else if (definition == jarUseDefinition) jarUse = getter.getBoolean();
        else if (definition == jarLocationDefinition) jarLocation = getter.getString();
        else throw new PropertyNotFoundException(definition);
    }

    @Override
    public String toString() {
        return "[DataSourceDriver:name='" + name + "',class='" + className + "']";
    }
}
