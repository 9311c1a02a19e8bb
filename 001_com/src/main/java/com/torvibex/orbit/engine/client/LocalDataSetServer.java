/*
 * Keeps the client's local datasets in a list and finds them by exact name. Opening a name that is
 * not listed wraps it in a resource dataset with the requested permissions and appends it, while
 * addDataSet appends a ready dataset and rejects a duplicate name. Closing removes the entry under
 * the lock and then closes the dataset outside it. Before an operation runs, each dataset it names
 * must be listed, and rendering hands this group to a render manager as its data source.
 */
package com.torvibex.orbit.engine.client;

import com.torvibex.orbit.core.dataset.DataSet;
import com.torvibex.orbit.core.dataset.DataSetDescription;
import com.torvibex.orbit.core.dataset.DataSetGroup;
import com.torvibex.orbit.core.dataset.DataSetLocation;
import com.torvibex.orbit.core.dataset.DataSetPermissions;
import com.torvibex.orbit.core.dataset.ResourceDataSet;
import com.torvibex.orbit.core.render.RenderManager;
import com.torvibex.orbit.core.render.ViewDefinition;
import com.torvibex.orbit.core.render.display.DisplayBuffer;
import com.torvibex.orbit.core.render.graphics.ViewGraphics;
import com.torvibex.orbit.core.render.layer.LayerList;
import com.torvibex.orbit.system.dataset.operation.DataSetOperation;
import com.torvibex.orbit.system.dataset.operation.DataSetOperationResult;
import com.torvibex.tool.message.Message;

import java.util.ArrayList;
import java.util.TreeMap;

/**
 * The local dataset server of a {@link DefaultClient}: it opens resources (files, databases) by
 * name through their resource drivers, and also holds datasets the client adds to it, such as
 * datasets built in memory.
 */
final class LocalDataSetServer implements DataSetGroup {

    /** Location of every local server. */
    private static final DataSetLocation LOCATION = new DataSetLocation("LOCAL", "local", "local");

    /** Datasets in opening order; names are unique. */
    private final ArrayList<DataSet> dataSets = new ArrayList<DataSet>();

    @Override
    public final DataSetLocation getLocation() {
        return LOCATION;
    }

    @Override
    public final synchronized DataSet[] listDataSets() {
        return dataSets.toArray(new DataSet[0]);
    }

    @Override
    public final synchronized DataSet findDataSet(String name) {
        for (DataSet dataSet : dataSets) {
            // Exact, case-sensitive match on the stored name; the first match is returned.
            if (dataSet.getDataSetName().equals(name)) return dataSet;
        }
        return null;
    }

    @Override
    public final DataSet getDataSet(String name) {
        // A miss becomes a RuntimeException, which runOperation relies on to check the names.
        DataSet dataSet = findDataSet(name);
        if (dataSet == null) {
            throw new RuntimeException("LocalDataSetServer : Dataset '" + name + "' not found");
        }
        return dataSet;
    }

    /**
     * Opens a resource with full editing permissions; an open dataset is returned as it is.
     */
    @Override
    public final DataSet openDataSet(String name) throws Exception {
        // The permissions take effect only when this call creates the dataset.
        return openDataSetWithPermissions(name, DataSetPermissions.FULL_EDITING);
    }

    /**
     * Opens a resource with given permissions; an open dataset is returned as it is, whatever
     * its permissions.
     */
    @Override
    public final synchronized DataSet openDataSetWithPermissions(String name, DataSetPermissions permissions) throws Exception {
        // The whole method holds the lock, so two threads opening the same name create only one
        // dataset.
        DataSet dataSet = findDataSet(name);
        if (dataSet == null) {
            Message.print("LocalDataSetServer", "Opening dataset '" + name + "'");
            // The name serves both as the resource name and for the new description.
            dataSet = new ResourceDataSet(new DataSetDescription(name), null, permissions, name, null, null, null);
            dataSets.add(dataSet);
        }
        return dataSet;
    }

    /**
     * Adds a dataset built elsewhere.
     * @param dataSet The dataset
     */
    final synchronized void addDataSet(DataSet dataSet) {
        // The check and the add run under the same lock, which keeps names unique.
        if (findDataSet(dataSet.getDataSetName()) != null) {
            throw new RuntimeException("LocalDataSetServer : A dataset named '" + dataSet.getDataSetName() + "' is already open");
        }
        dataSets.add(dataSet);
    }

    @Override
    public final void closeDataSet(String name) throws Exception {
        DataSet dataSet;
        synchronized (this) {
            // An unknown name is ignored; removal holds the lock, but the close below does not, so
            // other calls are not blocked by a slow close.
            if ((dataSet = findDataSet(name)) == null) return;
            dataSets.remove(dataSet);
        }
        // A failing close still leaves the dataset removed from the list, and its exception
        // reaches the caller.
        dataSet.close();
    }

    @Override
    public final void closeGroup() throws Exception {
        // Loops over a copy because closeDataSet shrinks the list; a failure is logged and the
        // remaining datasets are still closed.
        for (DataSet dataSet : listDataSets()) {
            try {
                closeDataSet(dataSet.getDataSetName());
            } catch (Exception e) {
                Message.printError("LocalDataSetServer", e, "Error while closing dataset '" + dataSet.getDataSetName() + "'");
            }
        }
    }

    /**
     * Every dataset the operation names must be open here.
     */
    @Override
    public final DataSetOperationResult runOperation(DataSetOperation operation) throws Exception {
        String[] names = operation.getDataSetNames();
        // A null or empty list of names is rejected before any lookup.
        if ((names == null) || (names.length == 0)) {
            throw new RuntimeException("LocalDataSetServer : Missing dataset specification for operation '" + operation.getClass().getName() + "'");
        }
        // The first name that is not open throws, so the operation does not run.
        for (String name : names) {
            getDataSet(name);
        }
        return operation.runOperation(this);
    }

    @Override
    public final void render(String requestId, ViewDefinition view, LayerList layers, ViewGraphics graphics) throws Exception {
        RenderManager.createForView(view).render(this, layers, graphics);
    }

    @Override
    public final void renderDisplayBuffer(String requestId, RenderManager renderManager, ViewDefinition view, LayerList layers,
                                          DisplayBuffer displayBuffer, TreeMap<String, Object> shared) throws Exception {
        // The caller's render manager is used as given, with this group as the data source.
        renderManager.renderDisplayBuffer(this, layers, displayBuffer, shared);
    }

    @Override
    public final DataSetDescription[] listAllDescriptions() throws Exception {
        // One copy is taken, so index i of the result belongs to the dataset at index i of that
        // copy; a separate call to listAllPermissions may see a different list if datasets were
        // opened or closed in between.
        DataSet[] list = listDataSets();
        DataSetDescription[] descriptions = new DataSetDescription[list.length];
        for (int i = 0; i < list.length; i++) descriptions[i] = list[i].getDataSetDescription();
        return descriptions;
    }

    @Override
    public final DataSetPermissions[] listAllPermissions() throws Exception {
        DataSet[] list = listDataSets();
        DataSetPermissions[] permissions = new DataSetPermissions[list.length];
        for (int i = 0; i < list.length; i++) permissions[i] = list[i].getDataSetPermissions();
        return permissions;
    }
}
