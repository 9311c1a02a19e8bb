package com.torvibex.orbitx.server.data;

import com.torvibex.orbit.core.dataset.DataSet;
import com.torvibex.orbit.core.dataset.DataSetDescription;
import com.torvibex.orbit.core.dataset.DataSetPermissions;
import com.torvibex.orbit.core.dataset.WrapperDataSet;
import com.torvibex.orbit.core.legend.Legend;
import com.torvibex.orbit.system.dataset.operation.change.DataSetChangeList;
import com.torvibex.tool.status.StatusList;

/**
 * A dataset of the server as one login sees it: the shared dataset with the permissions of the
 * login, which changes must pass. Closing it leaves the shared dataset open.
 */
public final class UserDataSet extends WrapperDataSet {

    private final EOSDataSet dataSet;
    private final DataSetPermissions permissions;

    /**
     * @param dataSet     the shared dataset
     * @param permissions what the login may change
     */
    UserDataSet(EOSDataSet dataSet, DataSetPermissions permissions) {
        this.dataSet = dataSet;
        this.permissions = permissions;
    }

    @Override
    protected DataSet getWrappedDataSet() {
        return dataSet;
    }

    @Override
    public DataSetPermissions getDataSetPermissions() {
        return permissions;
    }

    /* Throws when the login may not make a kind of change. */
    private void check(boolean allowed, String what) {
        checkOpen();
        if (!allowed) {
            throw new RuntimeException("UserDataSet : The " + what + " of dataset '" + getDataSetName() + "' may not be changed");
        }
    }

    @Override
    public void setDataSetDescription(DataSetDescription description) throws Exception {
        check(permissions.isStructureEditable(), "description");
        super.setDataSetDescription(description);
    }

    @Override
    public boolean canApplyChanges() throws Exception {
        return permissions.isContentEditable() && super.canApplyChanges();
    }

    @Override
    public DataSetChangeList applyChanges(DataSetChangeList changes, boolean applyToRemote, StatusList status) throws Exception {
        check(permissions.isContentEditable(), "content");
        return super.applyChanges(changes, applyToRemote, status);
    }

    @Override
    public boolean canSetContent() throws Exception {
        return permissions.isContentEditable() && super.canSetContent();
    }

    @Override
    public void setContent(DataSet content, boolean append, StatusList status) throws Exception {
        check(permissions.isContentEditable(), "content");
        super.setContent(content, append, status);
    }

    @Override
    public void setLegend(Legend legend) throws Exception {
        check(permissions.isDisplayEditable(), "legend");
        super.setLegend(legend);
    }
}
