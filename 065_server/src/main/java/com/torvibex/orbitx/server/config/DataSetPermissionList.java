package com.torvibex.orbitx.server.config;

import com.torvibex.services.workspace.model.Workspace;
import com.torvibex.tool.datakey.DataKey;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The permissions of a dataset. A user may use the dataset only when one of them is granted to
 * him, and, for a login into a workspace, when the workspace holds the dataset.
 */
public final class DataSetPermissionList {

    private final List<DataSetPermission> permissions = new CopyOnWriteArrayList<DataSetPermission>();

    /**
     * Creates an empty list: it grants nothing.
     */
    public DataSetPermissionList() {
    }

    /**
     * Reads the "Permission" children of a key.
     *
     * @param key the key holding the permissions
     * @return the list
     */
    public static DataSetPermissionList read(DataKey key) {
        DataSetPermissionList list = new DataSetPermissionList();
        for (DataKey child : key.getChildren("Permission")) {
            list.add(DataSetPermission.read(child));
        }
        return list;
    }

    /**
     * @param permission the permission to add at the end
     */
    public void add(DataSetPermission permission) {
        if (permission == null) {
            throw new IllegalArgumentException("DataSetPermissionList : The permission is null");
        }
        permissions.add(permission);
    }

    /**
     * Finds the permission a user has on a dataset. An "editable" permission is preferred over a
     * "viewable" one.
     *
     * @param dataSetName the dataset name
     * @param groups      the groups of the user (may be null)
     * @param user        the user name
     * @param workspace   the workspace of the login, or null when the login has none
     * @return the permission, or null when the user may not use the dataset
     */
    public DataSetPermission find(String dataSetName, String[] groups, String user, Workspace workspace) {
        // A login into a workspace only sees the datasets of that workspace.
        if ((workspace != null) && (workspace.findDataSet(dataSetName) == null)) {
            return null;
        }
        DataSetPermission found = null;
        for (DataSetPermission permission : permissions) {
            if (permission.appliesTo(groups, user)) {
                if (permission.isEditable()) {
                    return permission;
                }
                if (found == null) {
                    found = permission;
                }
            }
        }
        return found;
    }
}
