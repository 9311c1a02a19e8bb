/*
 * Gives a client the DataSetGroup interface over a ServerConnection. Opening a dataset runs three
 * remote operations (description, models, legend) and wraps their results in a MemoryDataSet that
 * cannot be edited; the list of open copies is guarded by the instance lock. Rendering draws those
 * local copies, while runOperation and the connection go to the server. closeGroup closes each
 * open copy and then the connection.
 */
package com.torvibex.orbitx.server.client;

import com.torvibex.orbit.core.dataset.DataSet;
import com.torvibex.orbit.core.dataset.DataSetDescription;
import com.torvibex.orbit.core.dataset.DataSetGroup;
import com.torvibex.orbit.core.dataset.DataSetLocation;
import com.torvibex.orbit.core.dataset.DataSetPermissions;
import com.torvibex.orbit.core.dataset.MemoryDataSet;
import com.torvibex.orbit.core.legend.Legend;
import com.torvibex.orbit.core.model.Model;
import com.torvibex.orbit.core.render.RenderManager;
import com.torvibex.orbit.core.render.ViewDefinition;
import com.torvibex.orbit.core.render.display.DisplayBuffer;
import com.torvibex.orbit.core.render.graphics.ViewGraphics;
import com.torvibex.orbit.core.render.layer.LayerList;
import com.torvibex.orbit.system.dataset.operation.DataSetOperation;
import com.torvibex.orbit.system.dataset.operation.DataSetOperationResult;
import com.torvibex.orbit.system.dataset.operation.GetDataSetDescriptionOperation;
import com.torvibex.orbit.system.dataset.operation.GetDataSetDescriptionResult;
import com.torvibex.orbit.system.dataset.operation.GetLegendOperation;
import com.torvibex.orbit.system.dataset.operation.GetLegendResult;
import com.torvibex.orbit.system.dataset.operation.GetModelsOperation;
import com.torvibex.orbit.system.dataset.operation.GetModelsResult;
import com.torvibex.tool.message.Message;

import java.util.ArrayList;
import java.util.TreeMap;

/**
 * The datasets of a remote orbit server, on a client. Opening a dataset copies it from the server
 * into memory, where it is drawn; the copy is read-only, as changes cannot be sent back.
 * Operations run on the server.
 */
public final class EOSDataSetGroup implements DataSetGroup {

    private final ServerConnection connection;
    private final DataSetLocation location;

    /** The open datasets, in opening order; names are unique. */
    private final ArrayList<DataSet> dataSets = new ArrayList<DataSet>();

    /**
     * @param connection the connection to the server
     */
    public EOSDataSetGroup(ServerConnection connection) {
        this.connection = connection;
        // The location names the kind "EOS" and the server address, taken once from the
        // connection.
        this.location = new DataSetLocation("EOS", connection.getServerAddress(), null);
    }

    /**
     * @return the connection to the server
     */
    public ServerConnection getServerConnection() {
        return connection;
    }

    @Override
    public DataSetLocation getLocation() {
        return location;
    }

    @Override
    public synchronized DataSet[] listDataSets() {
        // Returns a copy, so callers can iterate, or close datasets, without holding the lock.
        return dataSets.toArray(new DataSet[0]);
    }

    @Override
    public synchronized DataSet findDataSet(String name) {
        // A linear search by exact name; a null name matches nothing, so the result is null.
        for (DataSet dataSet : dataSets) {
            if (dataSet.getDataSetName().equals(name)) {
                return dataSet;
            }
        }
        return null;
    }

    @Override
    public DataSet getDataSet(String name) {
        DataSet dataSet = findDataSet(name);
        if (dataSet == null) {
            throw new RuntimeException("EOSDataSetGroup : Dataset '" + name + "' is not open");
        }
        return dataSet;
    }

    @Override
    public DataSet openDataSet(String name) throws Exception {
        return openDataSetWithPermissions(name, DataSetPermissions.NO_EDITING);
    }

    /**
     * Copies a dataset from the server; an open dataset is returned as it is. The copy cannot be
     * edited, whatever the permissions asked for.
     */
    @Override
    public synchronized DataSet openDataSetWithPermissions(String name, DataSetPermissions permissions) throws Exception {
        // The whole method holds the lock during the three remote calls, so two threads opening
        // the same name cannot both fetch it and add duplicates.
        DataSet dataSet = findDataSet(name);
        if (dataSet == null) {
            Message.print("EOSDataSetGroup", "Reading dataset '" + name + "' from '" + connection.getServerAddress() + "'");
            DataSetDescription description = ((GetDataSetDescriptionResult) connection.runOperation(
                    new GetDataSetDescriptionOperation(name))).getDescription();
            Model[] models = ((GetModelsResult) connection.runOperation(new GetModelsOperation(name, true, 0L, null))).getModels();
            Legend legend = ((GetLegendResult) connection.runOperation(new GetLegendOperation(name))).getLegend();
            // The permissions argument is not used: every copy gets NO_EDITING.
            dataSet = new MemoryDataSet(description, DataSetPermissions.NO_EDITING, models, legend, name, null, null);
            dataSets.add(dataSet);
        }
        return dataSet;
    }

    @Override
    public void closeDataSet(String name) throws Exception {
        DataSet dataSet;
        // The dataset is removed under the lock but closed outside it, so closing does not block
        // the other methods; a name that is not open is ignored.
        synchronized (this) {
            if ((dataSet = findDataSet(name)) == null) {
                return;
            }
            dataSets.remove(dataSet);
        }
        dataSet.close();
    }

    /**
     * Closes the datasets and the connection.
     */
    @Override
    public void closeGroup() throws Exception {
        // Iterates over a snapshot, because closeDataSet removes entries from the list.
        for (DataSet dataSet : listDataSets()) {
            closeDataSet(dataSet.getDataSetName());
        }
        // The connection closes after the datasets, and once it is closed, runOperation and
        // openDataSet cannot reach the server.
        connection.close();
    }

    /**
     * Runs an operation on the server, on the datasets there.
     */
    @Override
    public DataSetOperationResult runOperation(DataSetOperation operation) throws Exception {
        // The operation goes straight to the server and neither reads nor changes the local
        // copies.
        return connection.runOperation(operation);
    }

    @Override
    public void render(String crs, ViewDefinition view, LayerList layers, ViewGraphics graphics) throws Exception {
        // Rendering reads the local copies in this group through a render manager made for the
        // view.
        RenderManager.createForView(view).render(this, layers, graphics);
    }

    @Override
    public void renderDisplayBuffer(String crs, RenderManager renderManager, ViewDefinition view, LayerList layers,
                                    DisplayBuffer displayBuffer, TreeMap<String, Object> shared) throws Exception {
        renderManager.renderDisplayBuffer(this, layers, displayBuffer, shared);
    }

    @Override
    public DataSetDescription[] listAllDescriptions() throws Exception {
        // Describes only the datasets opened here, not every dataset on the server, taken from a
        // snapshot.
        DataSet[] list = listDataSets();
        DataSetDescription[] descriptions = new DataSetDescription[list.length];
        for (int i = 0; i < list.length; i++) {
            descriptions[i] = list[i].getDataSetDescription();
        }
        return descriptions;
    }

    @Override
    public DataSetPermissions[] listAllPermissions() throws Exception {
        // The copies are opened with NO_EDITING, so these are the permissions the group holds
        // locally.
        DataSet[] list = listDataSets();
        DataSetPermissions[] permissions = new DataSetPermissions[list.length];
        for (int i = 0; i < list.length; i++) {
            permissions[i] = list[i].getDataSetPermissions();
        }
        return permissions;
    }
}
