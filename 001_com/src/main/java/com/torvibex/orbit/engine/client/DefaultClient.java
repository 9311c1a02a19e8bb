package com.torvibex.orbit.engine.client;

import com.torvibex.orbit.core.dataset.DataSet;
import com.torvibex.orbit.core.dataset.DataSetDescription;
import com.torvibex.orbit.core.dataset.DataSetGroup;
import com.torvibex.orbit.core.dataset.DataSetLocation;
import com.torvibex.orbit.core.dataset.DataSetPermissions;
import com.torvibex.orbit.core.datatype.DataType;
import com.torvibex.orbit.core.object.ObjectHolder;
import com.torvibex.orbit.core.object.ObjectReference;
import com.torvibex.orbit.core.render.RenderManager;
import com.torvibex.orbit.core.render.ViewDefinition;
import com.torvibex.orbit.core.render.display.DisplayBuffer;
import com.torvibex.orbit.core.render.graphics.ViewGraphics;
import com.torvibex.orbit.core.render.layer.LayerList;
import com.torvibex.orbit.system.client.I_DataSet;
import com.torvibex.orbit.system.client.I_DataSetListener2;
import com.torvibex.orbit.system.client.I_DataSetListener;
import com.torvibex.orbit.system.client.I_OrbitClient;
import com.torvibex.orbit.system.client.I_Viewport;
import com.torvibex.orbit.system.client.OrbitServerFactory;
import com.torvibex.orbit.system.dataset.driver.ResourceDriverInfo;
import com.torvibex.orbit.system.dataset.driver.ResourceDriverManager;
import com.torvibex.orbit.system.dataset.operation.DataSetOperation;
import com.torvibex.orbit.system.dataset.operation.DataSetOperationResult;
import com.torvibex.tool.message.Message;

import java.util.ArrayList;
import java.util.TreeMap;

/**
 * The orbit client of the engine. Datasets come from its local server and from servers it connects
 * to through {@link OrbitServerFactory}; it also holds the data types added to it. As a dataset
 * group it spans all its open datasets, which is how its viewports render them.
 */
public final class DefaultClient implements I_OrbitClient, DataSetGroup {

    /** Event told to listeners once a dataset is open. */
    static final int EVENT_OPENED = 1;
    /** Event told to listeners before a dataset closes. */
    static final int EVENT_CLOSING = 2;
    /** Event told to listeners once a dataset is closed. */
    static final int EVENT_CLOSED = 6;
    /** Event told to listeners once a dataset has been copied to another one. */
    static final int EVENT_COPIED = 3;
    /** Event told to listeners once a dataset has changed. */
    static final int EVENT_CHANGED = 5;

    private LocalDataSetServer localServer;
    /** Servers the client connected to, closed with the client. */
    private final ArrayList<DataSetGroup> connectedServers = new ArrayList<DataSetGroup>();
    /** Data types added to the client. */
    private final ArrayList<DataType> dataTypes = new ArrayList<DataType>();
    /** Open datasets, in opening order. */
    private final ArrayList<DefaultDataSet> dataSets = new ArrayList<DefaultDataSet>();
    private final ArrayList<I_DataSetListener2> listeners = new ArrayList<I_DataSetListener2>();
    private final ArrayList<DefaultViewport> viewports = new ArrayList<DefaultViewport>();

    /**
     * Creates a closed client.
     */
    public DefaultClient() {
    }

    /** Throws unless the client is open. */
    private void checkOpen() {
        if (localServer == null) throw new IllegalStateException("DefaultClient : The client is not open");
    }

    @Override
    public final synchronized void open() {
        if (localServer == null) localServer = new LocalDataSetServer();
    }

    /**
     * Closes the viewports, then the datasets, the data types, the connected servers and the local
     * server. A failure is logged and the rest is still closed.
     */
    @Override
    public final void close() {
        if (isClosed()) return;
        for (DefaultViewport viewport : listViewports()) {
            viewport.close();
        }
        for (I_DataSet dataSet : listDataSets()) {
            try {
                closeDataSet(dataSet.getDataSetName());
            } catch (Exception e) {
                Message.printError("DefaultClient", e, "Error while closing dataset '" + dataSet.getDataSetName() + "'");
            }
        }
        DataSetGroup[] servers;
        DataType[] types;
        LocalDataSetServer local;
        synchronized (this) {
            servers = connectedServers.toArray(new DataSetGroup[0]);
            connectedServers.clear();
            types = dataTypes.toArray(new DataType[0]);
            dataTypes.clear();
            local = localServer;
            localServer = null;
        }
        for (DataType dataType : types) {
            try {
                dataType.closeGroup();
            } catch (Exception e) {
                Message.printError("DefaultClient", e, "Error while closing data type " + dataType.getLocation());
            }
        }
        for (DataSetGroup server : servers) {
            try {
                server.closeGroup();
            } catch (Exception e) {
                Message.printError("DefaultClient", e, "Error while closing server " + server.getLocation());
            }
        }
        try {
            local.closeGroup();
        } catch (Exception e) {
            Message.printError("DefaultClient", e, "Error while closing the local server");
        }
    }

    @Override
    public final synchronized boolean isClosed() {
        return localServer == null;
    }

    // Datasets --------------------------------------------------------------

    /** Wraps a dataset of a server, registers it and tells the listeners. */
    private DefaultDataSet register(DataSetGroup server, DataSet dataSet) {
        DefaultDataSet opened = new DefaultDataSet(this, server, dataSet);
        synchronized (this) {
            dataSets.add(opened);
        }
        fireEvent(EVENT_OPENED, opened, null, null);
        return opened;
    }

    @Override
    public final I_DataSet openDataSet(String name) throws Exception {
        return openDataSetWithPermissions(name, DataSetPermissions.FULL_EDITING);
    }

    @Override
    public final I_DataSet openDataSetWithPermissions(String name, DataSetPermissions permissions) throws Exception {
        checkOpen();
        I_DataSet dataSet = findDataSet(name);
        if (dataSet != null) return dataSet;
        return register(localServer, localServer.openDataSetWithPermissions(name, permissions));
    }

    @Override
    public final I_DataSet openDataSet(String name, DataSetLocation location, String login, String password, String extra) throws Exception {
        checkOpen();
        if ((location == null) || location.isLocal()) return openDataSet(name);
        I_DataSet dataSet = findDataSet(name);
        if (dataSet != null) return dataSet;
        DataSetGroup server = findDataSetServer(location);
        if (server == null) server = openDataSetServer(location, login, password, extra);
        return register(server, server.openDataSet(name));
    }

    /**
     * A dataset added to the local server is held by it from then on; any other server becomes
     * known to the client but stays owned by the caller.
     */
    @Override
    public final I_DataSet addDataSet(DataSetGroup server, DataSet dataSet) throws Exception {
        checkOpen();
        if (findDataSet(dataSet.getDataSetName()) != null) {
            throw new RuntimeException("DefaultClient : A dataset named '" + dataSet.getDataSetName() + "' is already open");
        }
        if (server == localServer) localServer.addDataSet(dataSet);
        return register(server, dataSet);
    }

    @Override
    public final synchronized I_DataSet findDataSet(String name) {
        for (DefaultDataSet dataSet : dataSets) {
            if (dataSet.getDataSetName().equals(name)) return dataSet;
        }
        return null;
    }

    @Override
    public final I_DataSet getDataSet(String name) {
        I_DataSet dataSet = findDataSet(name);
        if (dataSet == null) throw new RuntimeException("DefaultClient : Dataset '" + name + "' is not open");
        return dataSet;
    }

    /**
     * The listeners are told before the dataset closes. Datasets of the local server and of
     * servers the client connected to are closed on their server; those of data types and of
     * servers owned by the caller are only released.
     */
    @Override
    public final void closeDataSet(String name) throws Exception {
        DefaultDataSet dataSet = (DefaultDataSet) findDataSet(name);
        if (dataSet == null) return;
        fireEvent(EVENT_CLOSING, dataSet, null, null);
        DataSetGroup server = dataSet.getDataSetServer();
        boolean owned;
        synchronized (this) {
            dataSets.remove(dataSet);
            owned = (server == localServer) || connectedServers.contains(server);
        }
        dataSet.release();
        if (owned) server.closeDataSet(name);
        fireEvent(EVENT_CLOSED, dataSet, null, null);
    }

    @Override
    public final synchronized int getDataSetCount() {
        return dataSets.size();
    }

    @Override
    public final synchronized I_DataSet getDataSet(int index) {
        return dataSets.get(index);
    }

    @Override
    public final synchronized I_DataSet[] listDataSets() {
        return dataSets.toArray(new I_DataSet[0]);
    }

    /**
     * The objects are grouped by dataset, in the order the datasets first appear.
     */
    @Override
    public final ObjectHolder[] getObjects(ObjectReference[] references) throws Exception {
        ArrayList<ObjectHolder> holders = new ArrayList<ObjectHolder>();
        for (String name : ObjectReference.getDataSets(references)) {
            I_DataSet dataSet = getDataSet(name);
            for (ObjectHolder holder : dataSet.getObjects(ObjectReference.listDataSet(references, name))) {
                holders.add(holder);
            }
        }
        return holders.toArray(new ObjectHolder[0]);
    }

    // Servers --------------------------------------------------------------

    @Override
    public final synchronized DataSetGroup getLocalDataSetServer() {
        checkOpen();
        return localServer;
    }

    @Override
    public final synchronized DataSetGroup findDataSetServer(DataSetLocation location) {
        checkOpen();
        if (location.isLocal()) return localServer;
        for (DataSetGroup server : connectedServers) {
            if (location.same(server.getLocation())) return server;
        }
        return null;
    }

    @Override
    public final DataSetGroup openDataSetServer(DataSetLocation location, String login, String password, String extra) throws Exception {
        checkOpen();
        DataSetGroup server = findDataSetServer(location);
        if (server != null) return server;
        server = OrbitServerFactory.createGroup(location, login, password, extra);
        synchronized (this) {
            connectedServers.add(server);
        }
        return server;
    }

    /**
     * The client holds the data type until it is removed or the client closes.
     */
    @Override
    public final synchronized void addDataType(DataType dataType) {
        checkOpen();
        if (!dataTypes.contains(dataType)) dataTypes.add(dataType);
    }

    /**
     * The data type is closed once removed; one the client does not hold is left alone.
     */
    @Override
    public final void removeDataType(DataType dataType) throws Exception {
        synchronized (this) {
            if (!dataTypes.remove(dataType)) return;
        }
        dataType.closeGroup();
    }

    // Events --------------------------------------------------------------

    @Override
    public final void addDataSetListener(I_DataSetListener2 listener) {
        synchronized (listeners) {
            if (!listeners.contains(listener)) listeners.add(listener);
        }
    }

    @Override
    public final void removeDataSetListener(I_DataSetListener2 listener) {
        synchronized (listeners) {
            listeners.remove(listener);
        }
    }

    /**
     * Tells the listeners of a dataset event. Changes and copies are only told to full
     * {@link I_DataSetListener} listeners, and a change also invalidates the viewports. A failing
     * listener is logged and the others are still told.
     * @param event EVENT_OPENED, EVENT_CLOSING, EVENT_CLOSED, EVENT_COPIED or EVENT_CHANGED
     * @param dataSet The dataset (for a copy, the dataset copied)
     * @param copy The copy, for EVENT_COPIED
     * @param source Listener that caused the event and is not told of it (may be null)
     */
    final void fireEvent(int event, I_DataSet dataSet, I_DataSet copy, I_DataSetListener2 source) {
        I_DataSetListener2[] list;
        synchronized (listeners) {
            list = listeners.toArray(new I_DataSetListener2[0]);
        }
        for (I_DataSetListener2 listener : list) {
            if (listener == source) continue;
            try {
                switch (event) {
                    case EVENT_OPENED:
                        listener.openedDataSet(dataSet);
                        break;
                    case EVENT_CLOSING:
                        listener.closingDataSet(dataSet);
                        break;
                    case EVENT_CLOSED:
                        if (listener instanceof I_DataSetListener) ((I_DataSetListener) listener).closedDataSet(dataSet.getDataSetName());
                        break;
                    case EVENT_COPIED:
                        if (listener instanceof I_DataSetListener) ((I_DataSetListener) listener).copiedDataSet(dataSet, copy);
                        break;
                    case EVENT_CHANGED:
                        if (listener instanceof I_DataSetListener) ((I_DataSetListener) listener).changedDataSet(dataSet);
                        break;
                    default:
                        throw new IllegalArgumentException("DefaultClient : Unknown dataset event " + event);
                }
            } catch (RuntimeException e) {
                Message.printError("DefaultClient", e, "Error in dataset listener");
            }
        }
        if (event == EVENT_CHANGED) {
            for (DefaultViewport viewport : listViewports()) {
                viewport.invalidate();
            }
        }
    }

    // Viewports --------------------------------------------------------------

    private synchronized DefaultViewport[] listViewports() {
        return viewports.toArray(new DefaultViewport[0]);
    }

    /**
     * An open viewport of the same name is closed and replaced.
     */
    @Override
    public final I_Viewport openViewport(String name, ViewDefinition viewDefinition) {
        checkOpen();
        if (name != null) closeViewport(name);
        DefaultViewport viewport = new DefaultViewport(this, name, viewDefinition);
        synchronized (this) {
            viewports.add(viewport);
        }
        return viewport;
    }

    @Override
    public final void closeViewport(String name) {
        for (DefaultViewport viewport : listViewports()) {
            if ((name != null) && name.equals(viewport.getViewName())) viewport.close();
        }
    }

    /** Forgets a viewport that closed. */
    final synchronized void removeViewport(DefaultViewport viewport) {
        viewports.remove(viewport);
    }

    @Override
    public final ResourceDriverInfo[] getResourceDriverInfo() {
        return ResourceDriverManager.getResourceDriverInfo();
    }

    // Dataset group over the open datasets ---------------------------------------

    /**
     * @return null: the client spans datasets of several servers
     */
    @Override
    public final DataSetLocation getLocation() {
        return null;
    }

    /**
     * Runs an operation on the server of the first dataset it names.
     */
    @Override
    public final DataSetOperationResult runOperation(DataSetOperation operation) throws Exception {
        String[] names = operation.getDataSetNames();
        if ((names == null) || (names.length == 0)) {
            throw new RuntimeException("DefaultClient : Missing dataset specification for operation '" + operation.getClass().getName() + "'");
        }
        return getDataSet(names[0]).getDataSetServer().runOperation(operation);
    }

    @Override
    public final void render(String requestId, ViewDefinition view, LayerList layers, ViewGraphics graphics) throws Exception {
        RenderManager.createForView(view).render(this, layers, graphics);
    }

    @Override
    public final void renderDisplayBuffer(String requestId, RenderManager renderManager, ViewDefinition view, LayerList layers,
                                          DisplayBuffer displayBuffer, TreeMap<String, Object> shared) throws Exception {
        renderManager.renderDisplayBuffer(this, layers, displayBuffer, shared);
    }

    @Override
    public final DataSetDescription[] listAllDescriptions() throws Exception {
        I_DataSet[] list = listDataSets();
        DataSetDescription[] descriptions = new DataSetDescription[list.length];
        for (int i = 0; i < list.length; i++) descriptions[i] = list[i].getDataSetDescription();
        return descriptions;
    }

    @Override
    public final DataSetPermissions[] listAllPermissions() throws Exception {
        I_DataSet[] list = listDataSets();
        DataSetPermissions[] permissions = new DataSetPermissions[list.length];
        for (int i = 0; i < list.length; i++) permissions[i] = list[i].getDataSetPermissions();
        return permissions;
    }

    /**
     * Closes the client.
     */
    @Override
    public final void closeGroup() {
        close();
    }

    @Override
    public final String toString() {
        return "[DefaultClient:datasets=" + getDataSetCount() + "]";
    }
}
