package com.torvibex.mapping3d.model.user;

import com.torvibex.tool.Numbers;
import com.torvibex.tool.datakey.DataKey;
import com.torvibex.tool.datakey.JSON;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * Plain data holder for a user of the 3D mapping service that converts to and from a DataKey tree.
 * Fields are public and may be null; the serialiser writes only non-null fields.
 */
public final class User {

    public Long id = null;
    public Long orbit_id = null;
    public String username = null;
    public String email = null;
    public String first_name = null;
    public String last_name = null;
    public String description = null;
    public String status = null;
    public String language = null;
    /** The stored password (kept by the publisher's user store, never sent by the cloud). */
    public String password = null;
    /** Time of the last password change (milliseconds since 1970). */
    public Long passwordLastModified = null;
    /** Time of the last login (milliseconds since 1970). */
    public Long lastLogin = null;
    /** The workspace the user works in. */
    public Long workspaceId = null;
    public Organisation organisation = null;
    public ArrayList<UserGroup> userGroups = null;
    /** The user preferences, name to value. */
    public Properties preferences = null;

    /**
     * Creates a user with all fields null.
     */
    public User() {
        clear();
    }

    /**
     * Sets all fields to null.
     */
    public final void clear() {
        this.id = null;
        this.orbit_id = null;
        this.username = null;
        this.email = null;
        this.first_name = null;
        this.last_name = null;
        this.description = null;
        this.status = null;
        this.language = null;
        this.password = null;
        this.passwordLastModified = null;
        this.lastLogin = null;
        this.workspaceId = null;
        this.organisation = null;
        this.userGroups = null;
        this.preferences = null;
    }

    /**
     * Sets a preference of the user; the preferences are created on first use.
     *
     * @param name the preference name
     * @param value the preference value
     */
    public final void setPreference(String name, String value) {
        if (this.preferences == null) this.preferences = new Properties();
        this.preferences.setProperty(name, value);
    }

    @Override
    public String toString() {
        return "User[id=" + this.id + ",username='" + this.username + "']";
    }

    /**
     * Writes the non-null fields as children of root.
     *
     * @param root the key to fill
     * @return root
     */
    public DataKey toDataKey(DataKey root) {
        if (this.id != null)                    root.addChild(new DataKey("id", this.id.toString()));
        if (this.orbit_id != null)              root.addChild(new DataKey("orbit_id", this.orbit_id.toString()));
        if (this.username != null)              root.addChild(new DataKey("username", this.username));
        if (this.email != null)                 root.addChild(new DataKey("email", this.email));
        if (this.first_name != null)            root.addChild(new DataKey("first_name", this.first_name));
        if (this.last_name != null)             root.addChild(new DataKey("last_name", this.last_name));
        if (this.description != null)          root.addChild(new DataKey("description", this.description));
        if (this.status != null)                root.addChild(new DataKey("status", this.status));
        if (this.language != null)              root.addChild(new DataKey("language", this.language));
        if (this.password != null)              root.addChild(new DataKey("password", this.password));
        if (this.passwordLastModified != null)  root.addChild(new DataKey("password_last_modified", this.passwordLastModified.toString()));
        if (this.lastLogin != null)             root.addChild(new DataKey("last_login", this.lastLogin.toString()));
        if (this.workspaceId != null)           root.addChild(new DataKey("workspace_id", this.workspaceId.toString()));
        if (this.organisation != null)          this.organisation.toDataKey(root.addChild(new DataKey("organisation", "")));

        // Write the user groups
        List<DataKey> groupKeys = null;
        if (this.userGroups != null) {
            groupKeys = new ArrayList<DataKey>();
            for (UserGroup userGroup : this.userGroups) {
                groupKeys.add(userGroup.toDataKey(root.addChild(new DataKey("user_group", ""))));
            }
        }
        JSON.setArrayListValue(root, "user_group", groupKeys);

        // Write the preferences as name/value pairs
        List<DataKey> preferenceKeys = null;
        if (this.preferences != null) {
            preferenceKeys = new ArrayList<DataKey>();
            for (String name : this.preferences.stringPropertyNames()) {
                DataKey preferenceKey = root.addChild(new DataKey("user_preference", ""));
                preferenceKey.addChild(new DataKey("name", name));
                preferenceKey.addChild(new DataKey("value", this.preferences.getProperty(name)));
                preferenceKeys.add(preferenceKey);
            }
        }
        JSON.setArrayListValue(root, "user_preference", preferenceKeys);
        return root;
    }

    /**
     * Reads a user from a key written by toDataKey; absent keys read as null.
     *
     * @param root the key, or null
     * @return the user, or null for a null key
     */
    public static User fromDataKey(DataKey root) {
        if (root == null) return null;

        User user = new User();
        user.id = Numbers.parseLong(root.getChildValue("id", null));
        user.orbit_id = Numbers.parseLong(root.getChildValue("orbit_id", null));
        user.username = root.getChildValue("username", null);
        user.email = root.getChildValue("email", null);
        user.first_name = root.getChildValue("first_name", null);
        user.last_name = root.getChildValue("last_name", null);
        user.description = root.getChildValue("description", null);
        user.status = root.getChildValue("status", null);
        user.language = root.getChildValue("language", null);
        user.password = root.getChildValue("password", null);
        user.passwordLastModified = Numbers.parseLong(root.getChildValue("password_last_modified", null));
        user.lastLogin = Numbers.parseLong(root.getChildValue("last_login", null));
        user.workspaceId = Numbers.parseLong(root.getChildValue("workspace_id", null));
        user.organisation = Organisation.fromDataKey(root.getChild("organisation"));

        // Read the user groups
        DataKey[] groupKeys = JSON.getArrayValueLegacy(root, "user_group");
        if (groupKeys != null) {
            user.userGroups = new ArrayList<UserGroup>();
            for (DataKey groupKey : groupKeys) user.userGroups.add(UserGroup.fromDataKey(groupKey));
        }

        // Read the preferences
        DataKey[] preferenceKeys = JSON.getArrayValueLegacy(root, "user_preference");
        if (preferenceKeys != null) {
            for (DataKey preferenceKey : preferenceKeys) {
                user.setPreference(preferenceKey.getChildValue("name", ""), preferenceKey.getChildValue("value", ""));
            }
        }
        return user;
    }
}
