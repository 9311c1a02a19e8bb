package com.torvibex.orbitx.server.data;

import com.torvibex.orbit.core.dataset.DataSet;
import com.torvibex.orbit.core.dataset.DataSetLocation;
import com.torvibex.orbit.core.dataset.WrapperDataSet;
import com.torvibex.orbitx.server.config.DataSetPermissionList;

/**
 * A dataset opened by the server, shared by the logins that may use it. It keeps the time of its
 * last use, so that the server can close it when it has not been used for a while; closing it
 * closes the opened dataset.
 */
public final class EOSDataSet extends WrapperDataSet {

    private final String name;
    private final DataSet dataSet;
    private final DataSetLocation location;
    private final DataSetPermissionList permissionList;
    private volatile long accessTime;

    /**
     * @param name           the dataset name, as declared
     * @param dataSet        the opened dataset, now owned by this one
     * @param location       where the dataset is
     * @param permissionList who may use the dataset
     */
    EOSDataSet(String name, DataSet dataSet, DataSetLocation location, DataSetPermissionList permissionList) {
        this.name = name;
        this.dataSet = dataSet;
        this.location = location;
        this.permissionList = permissionList;
        this.accessTime = System.currentTimeMillis();
    }

    @Override
    protected DataSet getWrappedDataSet() {
        return dataSet;
    }

    @Override
    public String getDataSetName() {
        return name;
    }

    /**
     * @return where the dataset is
     */
    public DataSetLocation getLocation() {
        return location;
    }

    /**
     * @return who may use the dataset
     */
    public DataSetPermissionList getPermissionList() {
        return permissionList;
    }

    /**
     * Records a use of the dataset now.
     */
    public void updateAccessTime() {
        accessTime = System.currentTimeMillis();
    }

    /**
     * @return the time of the last use, in milliseconds
     */
    public long getAccessTime() {
        return accessTime;
    }

    /**
     * Closes this dataset and the opened dataset.
     */
    @Override
    public void close() throws Exception {
        super.close();
        dataSet.close();
    }
}
