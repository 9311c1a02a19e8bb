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
 * A named JDBC data source: the URL and login of a database and the name of its driver.
 */
public class DataSource implements I_DataObject {
    private static final DataPropertyDefinition nameDefinition = new DataPropertyDefinition("Name", "n", "9", false);
    private static final DataPropertyDefinition descriptionDefinition = new DataPropertyDefinition("Description", "d", "9", false);
    private static final DataPropertyDefinition driverDefinition = new DataPropertyDefinition("Driver", "dr", "9", false);
    private static final DataPropertyDefinition urlDefinition = new DataPropertyDefinition("URL", "ur", "9", false);
    private static final DataPropertyDefinition userDefinition = new DataPropertyDefinition("User", "us", "9", false);
    private static final DataPropertyDefinition passwordDefinition = new DataPropertyDefinition("Password", "pw", "9", false);
    private static final DataPropertyDefinition[] definitions = {
        nameDefinition, descriptionDefinition, driverDefinition, urlDefinition, userDefinition, passwordDefinition
    };

    private String name;
    private String description;
    private String driverName;
    private String url;
    private String username;
    private String password;

    /**
     * Creates an empty data source.
     */
    public DataSource() {
    }

    /**
     * Copies a data source.
     * @param other the data source
     */
    public DataSource(DataSource other) {
        this.name = other.name;
        this.description = other.description;
        this.driverName = other.driverName;
        this.url = other.url;
        this.username = other.username;
        this.password = other.password;
    }

    /**
     * Creates a data source from stored values.
     * @param initializer the initializer
     */
    public DataSource(I_DataObjectInitializer initializer) {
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

    /** @return the name of the {@link DataSourceDriver} */
    public String getDriverName() { return driverName; }

    /** @param driverName the name of the {@link DataSourceDriver} */
    public void setDriverName(String driverName) { this.driverName = driverName; }

    /** @return the JDBC URL */
    public String getURL() { return url; }

    /** @param url the JDBC URL */
    public void setURL(String url) { this.url = url; }

    /** @return the user name */
    public String getUsername() { return username; }

    /** @param username the user name */
    public void setUser(String username) { this.username = username; }

    /** @return the password */
    public String getPassword() { return password; }

    /** @param password the password */
    public void setPassword(String password) { this.password = password; }

    public DataPropertyDefinitionList getPropertyDefinitions() {
        return new DataPropertyDefinitionList(0, definitions, null, null);
    }

    public void getPropertyValue(DataPropertyDefinition definition, I_PropertyValueSetter setter) throws PropertyNotFoundException {
        if (definition == nameDefinition) setter.setString(name);
        else if (definition == descriptionDefinition) setter.setString(description);
        else if (definition == driverDefinition) setter.setString(driverName);
        else if (definition == urlDefinition) setter.setString(url);
        else if (definition == userDefinition) setter.setString(username);
        else if (definition == passwordDefinition) setter.setString(password);
        else throw new PropertyNotFoundException(definition);
    }

    public void setPropertyValue(DataPropertyDefinition definition, I_PropertyValueGetter getter) throws PropertyNotFoundException, InvalidPropertyValueException {
        if (definition == nameDefinition) name = getter.getString();
        else if (definition == descriptionDefinition) description = getter.getString();
        else if (definition == driverDefinition) driverName = getter.getString();
        else if (definition == urlDefinition) url = getter.getString();
        else if (definition == userDefinition) username = getter.getString();
        else if (definition == passwordDefinition) password = getter.getString();
        else throw new PropertyNotFoundException(definition);
    }

    @Override
    public String toString() {
        return "[DataSource:name='" + name + "',driver='" + driverName + "',url='" + url + "']";
    }
}
