package com.torvibex.orbit.system.client;

import com.torvibex.orbit.core.dataset.DataSet;
import com.torvibex.orbit.core.dataset.DataSetGroup;
import com.torvibex.orbit.core.dataset.DataSetLocation;
import com.torvibex.orbit.core.dataset.DataSetPermissions;
import com.torvibex.orbit.core.datatype.DataType;
import com.torvibex.orbit.core.object.ObjectHolder;
import com.torvibex.orbit.core.object.ObjectReference;
import com.torvibex.orbit.core.render.ViewDefinition;
import com.torvibex.orbit.system.dataset.driver.ResourceDriverInfo;

/**
 * A session giving access to datasets: those of the local server (resources opened by name,
 * such as files) and those of remote servers, and viewports rendering them.
 */
public interface I_OrbitClient {

    /**
     * Opens the client, with its local server.
     * @throws Exception If the client cannot be opened
     */
    void open() throws Exception;

    /**
     * Closes every viewport, dataset and server of the client.
     * @throws Exception If something cannot be closed
     */
    void close() throws Exception;

    /**
     * @return True if the client is not open
     */
    boolean isClosed();

    /**
     * Opens a dataset of the local server with full permissions, or returns it if it is open.
     * @param name Dataset name, usually a resource path
     * @return The dataset
     * @throws Exception If the dataset cannot be opened
     */
    I_DataSet openDataSet(String name) throws Exception;

    /**
     * Opens a dataset of the local server with given permissions, or returns it if it is open.
     * @param name Dataset name, usually a resource path
     * @param permissions Permissions of the dataset
     * @return The dataset
     * @throws Exception If the dataset cannot be opened
     */
    I_DataSet openDataSetWithPermissions(String name, DataSetPermissions permissions) throws Exception;

    /**
     * Opens a dataset of a server, connecting to the server if needed.
     * @param name Dataset name
     * @param location Location of the server (null for the local server)
     * @param login Login for the server
     * @param password Password for the server
     * @param extra Server specific connection value
     * @return The dataset
     * @throws Exception If the server or dataset cannot be opened
     */
    I_DataSet openDataSet(String name, DataSetLocation location, String login, String password, String extra) throws Exception;

    /**
     * Adds a dataset held by a server to the client.
     * @param server Server holding the dataset
     * @param dataSet The dataset
     * @return The dataset as opened in the client
     * @throws Exception If the dataset cannot be added
     */
    I_DataSet addDataSet(DataSetGroup server, DataSet dataSet) throws Exception;

    /**
     * @param name Dataset name
     * @return The open dataset of that name, or null
     */
    I_DataSet findDataSet(String name);

    /**
     * Closes an open dataset; nothing happens if none has that name.
     * @param name Dataset name
     * @throws Exception If the dataset cannot be closed
     */
    void closeDataSet(String name) throws Exception;

    /**
     * @return Number of open datasets
     */
    int getDataSetCount();

    /**
     * @param index Index of an open dataset, in opening order
     * @return The dataset
     */
    I_DataSet getDataSet(int index);

    /**
     * @return The open datasets, in opening order
     */
    I_DataSet[] listDataSets();

    /**
     * Reads referenced objects of the open datasets.
     * @param references Object references
     * @return The objects, in the order of the references
     * @throws Exception If a dataset is not open or an object cannot be read
     */
    ObjectHolder[] getObjects(ObjectReference[] references) throws Exception;

    /**
     * @return The server holding the local datasets
     */
    DataSetGroup getLocalDataSetServer();

    /**
     * @param location Location of a server
     * @return The connected server at that location, or null
     */
    DataSetGroup findDataSetServer(DataSetLocation location);

    /**
     * Connects to a server.
     * @param location Location of the server
     * @param login Login for the server
     * @param password Password for the server
     * @param extra Server specific connection value
     * @return The server
     * @throws Exception If no plugin handles the server type or the connection fails
     */
    DataSetGroup openDataSetServer(DataSetLocation location, String login, String password, String extra) throws Exception;

    /**
     * Adds a data type to the client, which holds it until it is removed or the client closes.
     * @param dataType The data type
     * @throws Exception If the data type cannot be added
     */
    void addDataType(DataType dataType) throws Exception;

    /**
     * Removes a data type from the client and closes it.
     * @param dataType The data type
     * @throws Exception If the data type cannot be removed
     */
    void removeDataType(DataType dataType) throws Exception;

    /**
     * @param listener Listener told of dataset events
     */
    void addDataSetListener(I_DataSetListener2 listener);

    /**
     * @param listener Listener to remove
     */
    void removeDataSetListener(I_DataSetListener2 listener);

    /**
     * Opens a viewport rendering the client's datasets.
     * @param name Viewport name (null for an unnamed viewport)
     * @param viewDefinition View of the viewport
     * @return The viewport
     * @throws Exception If the viewport cannot be opened
     */
    I_Viewport openViewport(String name, ViewDefinition viewDefinition) throws Exception;

    /**
     * Closes a named viewport; nothing happens if none has that name.
     * @param name Viewport name
     * @throws Exception If the viewport cannot be closed
     */
    void closeViewport(String name) throws Exception;

    /**
     * @return Information on the registered resource drivers
     */
    ResourceDriverInfo[] getResourceDriverInfo();
}
