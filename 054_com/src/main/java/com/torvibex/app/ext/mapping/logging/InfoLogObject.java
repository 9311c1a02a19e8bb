package com.torvibex.app.ext.mapping.logging;

import com.torvibex.tool.dataobject.DataPropertyDefinition;
import com.torvibex.tool.dataobject.DataPropertyDefinitionList;
import com.torvibex.tool.dataobject.I_DataObject;
import com.torvibex.tool.dataobject.I_DataObjectInitializer;
import com.torvibex.tool.dataobject.I_PropertyValueGetter;
import com.torvibex.tool.dataobject.I_PropertyValueSetter;
import com.torvibex.tool.dataobject.InvalidPropertyValueException;
import com.torvibex.tool.dataobject.PropertyNotFoundException;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Who made a log entry and when: the date, the user of the program and the user of the
 * operating system.
 */
public final class InfoLogObject implements I_DataObject {

    /** Format of the stored dates. */
    static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";

    private static final DataPropertyDefinition dateDefinition = new DataPropertyDefinition("date", "d", "9", false);
    private static final DataPropertyDefinition userDefinition = new DataPropertyDefinition("user", "u", "9", false);
    private static final DataPropertyDefinition userOsDefinition = new DataPropertyDefinition("user_os", "o", "9", false);
    private static final DataPropertyDefinition[] definitions = { dateDefinition, userDefinition, userOsDefinition };

    /** The date, as yyyy-MM-dd HH:mm:ss. */
    private String date = "";
    /** The user of the program. */
    private String user = "";
    /** The user of the operating system. */
    private String userOs = "";

    /**
     * Creates the info of an entry made now by a user.
     * @param user the user of the program
     */
    public InfoLogObject(String user) {
        this.date = new SimpleDateFormat(DATE_FORMAT).format(new Date());
        this.user = (user == null) ? "" : user;
        this.userOs = System.getProperty("user.name", "");
    }

    /**
     * Creates the info from its stored properties.
     * @param initializer the initializer
     * @throws Exception when a property cannot be set
     */
    public InfoLogObject(I_DataObjectInitializer initializer) throws Exception {
        initializer.setPropertyValues(this);
    }

    @Override
    public DataPropertyDefinitionList getPropertyDefinitions() {
        return new DataPropertyDefinitionList(0, definitions, null, null);
    }

    @Override
    public void getPropertyValue(DataPropertyDefinition definition, I_PropertyValueSetter valueSetter) throws PropertyNotFoundException {
        if (definition == dateDefinition) {
            valueSetter.setString(date);
        }
        else if (definition == userDefinition) {
            valueSetter.setString(user);
        }
        else if (definition == userOsDefinition) {
            valueSetter.setString(userOs);
        }
        else {
            throw new PropertyNotFoundException(definition);
        }
    }

    @Override
    public void setPropertyValue(DataPropertyDefinition definition, I_PropertyValueGetter valueGetter) throws PropertyNotFoundException, InvalidPropertyValueException {
        if (definition == dateDefinition) {
            date = valueGetter.isNull() ? "" : valueGetter.getString();
        }
        else if (definition == userDefinition) {
            user = valueGetter.isNull() ? "" : valueGetter.getString();
        }
        else if (definition == userOsDefinition) {
            userOs = valueGetter.isNull() ? "" : valueGetter.getString();
        }
        else {
            throw new PropertyNotFoundException(definition);
        }
    }

    /**
     * Get the date of the entry.
     * @return the date, as yyyy-MM-dd HH:mm:ss
     */
    public String getDate() {
        return date;
    }

    /**
     * Get the user of the operating system who made the entry.
     * @return the user name
     */
    public String getUserOs() {
        return userOs;
    }

    /**
     * Get the column headers, parallel to {@link #getObjects()}.
     * @return the headers
     */
    public String[] getHeaders() {
        return new String[] { "Date", "User", "OS user" };
    }

    /**
     * Get the values, parallel to {@link #getHeaders()}.
     * @return the values
     */
    public String[] getObjects() {
        return new String[] { date, user, userOs };
    }
}
