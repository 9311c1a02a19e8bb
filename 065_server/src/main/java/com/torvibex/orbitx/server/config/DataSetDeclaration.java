package com.torvibex.orbitx.server.config;

import com.torvibex.orbit.core.dataset.DataSet;
import com.torvibex.orbit.core.dataset.DataSetLocation;

/**
 * The declaration of a dataset the server serves: its name, who may use it, and how it is opened.
 */
public abstract class DataSetDeclaration {

    private final String name;
    private final DataSetPermissionList permissionList;

    /**
     * @param name           the dataset name
     * @param permissionList who may use the dataset
     */
    protected DataSetDeclaration(String name, DataSetPermissionList permissionList) {
        if ((name == null) || (name.length() == 0)) {
            throw new IllegalArgumentException("DataSetDeclaration : The dataset name is missing");
        }
        if (permissionList == null) {
            throw new IllegalArgumentException("DataSetDeclaration : Dataset '" + name + "' has no permission list");
        }
        this.name = name;
        this.permissionList = permissionList;
    }

    /**
     * @return the dataset name
     */
    public final String getName() {
        return name;
    }

    /**
     * @return who may use the dataset
     */
    public final DataSetPermissionList getPermissionList() {
        return permissionList;
    }

    /**
     * @return where the dataset is
     */
    public abstract DataSetLocation getLocation();

    /**
     * Opens the dataset; the caller closes it.
     *
     * @return the dataset, named as declared
     * @throws Exception when it cannot be opened
     */
    public abstract DataSet openDataSet() throws Exception;
}
