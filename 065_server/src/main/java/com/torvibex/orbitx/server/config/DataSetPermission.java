package com.torvibex.orbitx.server.config;

import com.torvibex.tool.datakey.DataKey;

/**
 * A permission on a dataset of the server: the access it grants ("viewable" or "editable") and to
 * whom, a user group and/or a user (null for everyone).
 */
public final class DataSetPermission {

    /** Access to view a dataset. */
    public static final String VIEWABLE = "viewable";

    /** Access to view and edit a dataset. */
    public static final String EDITABLE = "editable";

    private final String access;
    private final String groupName;
    private final String userName;

    /**
     * Creates a permission.
     *
     * @param access    "viewable" or "editable" (any case)
     * @param groupName the user group it is granted to, or null for any group
     * @param userName  the user it is granted to, or null for any user
     */
    public DataSetPermission(String access, String groupName, String userName) {
        if (!VIEWABLE.equalsIgnoreCase(access) && !EDITABLE.equalsIgnoreCase(access)) {
            throw new IllegalArgumentException("DataSetPermission : Unknown access '" + access
                    + "' (expected '" + VIEWABLE + "' or '" + EDITABLE + "')");
        }
        this.access = access;
        this.groupName = empty(groupName) ? null : groupName;
        this.userName = empty(userName) ? null : userName;
    }

    /**
     * Reads a permission key: its value is the access, its children "Group" and "User" (both
     * optional) tell to whom it is granted.
     *
     * @param key the "Permission" key
     * @return the permission
     */
    public static DataSetPermission read(DataKey key) {
        return new DataSetPermission(key.getValue(), key.getChildValue("Group", null), key.getChildValue("User", null));
    }

    private static boolean empty(String text) {
        return (text == null) || (text.trim().length() == 0);
    }

    /**
     * @return true when the permission grants editing
     */
    public boolean isEditable() {
        return EDITABLE.equalsIgnoreCase(access);
    }

    /**
     * Tells whether the permission is granted to a user.
     *
     * @param groups the groups of the user (may be null)
     * @param user   the user name
     * @return true when both the group and the user match (a missing one matches all)
     */
    public boolean appliesTo(String[] groups, String user) {
        if ((userName != null) && !userName.equalsIgnoreCase(user)) {
            return false;
        }
        if (groupName == null) {
            return true;
        }
        if (groups != null) {
            for (String group : groups) {
                if (groupName.equalsIgnoreCase(group)) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public String toString() {
        return "[DataSetPermission:access='" + access + "',group='" + groupName + "',user='" + userName + "']";
    }
}
