/*
 * Holds one map project's name together with the user names and user-group names attached to it,
 * and exposes them as the properties Name, User and UserGroup of the data-object framework. The
 * framework reads through getPropertyValue and writes through setPropertyValue, and both pick the
 * field by which static definition they are given. Every constructor path creates both lists
 * before anything else runs, so the setters and getters never meet a null list.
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

import java.util.ArrayList;
import java.util.List;

/**
 * This class is used to configure a map project. The configuration is used to
 * check the user access to each map project.
 *
 */
public class ProjectConfiguration implements I_DataObject {

    /**
     * The last flag is false for Name, which travels as a single string, and true for User and
     * UserGroup, which travel as string arrays.
     */
    private static final DataPropertyDefinition nameDefinition = new DataPropertyDefinition("Name", "i", 9+"", false);
    private static final DataPropertyDefinition userDefinition = new DataPropertyDefinition("User", "u", 9+"", true);
    private static final DataPropertyDefinition userGroupDefinition = new DataPropertyDefinition("UserGroup", "g", 9+"", true);
    private static final DataPropertyDefinition[] definitions = { nameDefinition, userDefinition, userGroupDefinition };
	private String name;
    private List<String> users;
	private List<String> userGroups;

    /**
     * Copies the entries into new lists, so later changes to the source's lists do not reach this
     * copy; the strings themselves are shared.
     */
    public ProjectConfiguration(ProjectConfiguration value) {
        this.name = value.name;
        this.users = new ArrayList<String>(value.users.size());
        this.users.addAll(value.users);
        this.userGroups = new ArrayList<String>(value.userGroups.size());
        this.userGroups.addAll(value.userGroups);
    }

	public ProjectConfiguration() {
        users = new ArrayList<String>();
        userGroups = new ArrayList<String>();
	}

    public ProjectConfiguration(String name, List<String> users, List<String> userGroups) {
        this();
        setName(name);
        setUsers(users);
        setUserGroups(userGroups);
    }

    /**
     * this() must run first because setPropertyValues calls setUsers and setUserGroups, which
     * clear the lists and would fail if they were still null.
     */
    public ProjectConfiguration(I_DataObjectInitializer input) throws Exception {
	    this();
        input.setPropertyValues(this);
    }

    @Override
    public DataPropertyDefinitionList getPropertyDefinitions() {
        return new DataPropertyDefinitionList(0, definitions, null, null);
    }

    @Override
    public void getPropertyValue(DataPropertyDefinition dpd, I_PropertyValueSetter dpvs) throws PropertyNotFoundException {
        // Comparison is by identity, so only the static definitions handed out by
        // getPropertyDefinitions match; any other instance, even one with the same name, ends in
        // PropertyNotFoundException.
        if(dpd == nameDefinition) {
            dpvs.setString(name);
        } else if (dpd == userDefinition) {
            dpvs.setStrings(users.toArray(new String[0]));
        } else if (dpd == userGroupDefinition) {
            dpvs.setStrings(userGroups.toArray(new String[0]));
        } else {
            throw new PropertyNotFoundException(dpd);
        }
    }

    @Override
    public void setPropertyValue(DataPropertyDefinition dpd, I_PropertyValueGetter dpvg) throws PropertyNotFoundException, InvalidPropertyValueException {
        if(dpd == nameDefinition) {
            setName(dpvg.getString());
        } else if (dpd ==userDefinition) {
            setUsers(dpvg.getStringList());
        } else if (dpd == userGroupDefinition) {
            setUserGroups(dpvg.getStringList());
        } else {
            throw new PropertyNotFoundException(dpd);
        }
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /**
     * Replaces the content rather than the list, so the caller's list is never kept. Null leaves
     * the list empty: setUsers(null) after two users leaves zero users.
     */
    public void setUsers(List<String> users) {
        this.users.clear();
        if(users!=null) {
            this.users.addAll(users);
        }
    }

    /**
     * Returns the internal list itself, so changes made through it alter this configuration.
     */
    public List<String> getUsers() {
        return users;
    }

    public void setUserGroups(List<String> values) {
        this.userGroups.clear();
        if(values!=null) {
            this.userGroups.addAll(values);
        }
    }

    public List<String> getUserGroups() {
        return this.userGroups;
    }
}
