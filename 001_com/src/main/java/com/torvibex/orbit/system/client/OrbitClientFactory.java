package com.torvibex.orbit.system.client;

import com.torvibex.orbit.core.dataset.DataSet;
import com.torvibex.orbit.core.dataset.ResourceDataSet;
import com.torvibex.orbit.engine.client.DefaultClient;
import com.torvibex.orbit.system.dataset.descriptor.coordinate.DataSetCRS;
import com.torvibex.tool.io.FileSystem;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.status.StatusList;

/**
 * Creates orbit clients, and opens and writes single datasets without managing a client.
 */
public final class OrbitClientFactory {

    /**
     * Creates a client; it must be opened before use.
     * @return A new, closed client
     */
    public static I_OrbitClient create() {
        return new DefaultClient();
    }

    /**
     * Opens a dataset of the local server in a client of its own.
     * @param name Dataset name, usually a resource path
     * @return The dataset; closing it leaves its client open but empty
     * @throws Exception If the dataset cannot be opened
     */
    public static I_DataSet openDataSet(String name) throws Exception {
        I_OrbitClient client = create();
        client.open();
        try {
            return client.openDataSet(name);
        } catch (Exception e) {
            client.close();
            throw e;
        }
    }

    /**
     * Writes a dataset to a resource, with the driver chosen for the resource name. A file keeps the
     * CRS of the dataset description in its resource descriptor.
     * @param name Resource to write, usually a file path
     * @param dataSet Dataset to write
     * @return Problems the driver reported; empty when the dataset was written
     * @throws Exception If no driver can write the resource, or writing fails
     */
    public static StatusList writeDataSet(String name, DataSet dataSet) throws Exception {
        StatusList statusList = new StatusList();
        ResourceDataSet resource = new ResourceDataSet(name);
        try {
            Message.print("OrbitClientFactory", "Writing dataset '" + dataSet.getDataSetName() + "' to '" + name + "'");
            resource.setContent(dataSet, false, statusList);
        } finally {
            resource.close();
        }
        /* The CRS goes to the resource descriptor, as Convert writes it; one the factory cannot read is left out. */
        String crs = dataSet.getDataSetDescription().getCRS();
        if (crs != null && FileSystem.fileExists(name)) {
            try {
                DataSetCRS.setResourceCRS(name, crs);
            } catch (RuntimeException e) {
                Message.printError("OrbitClientFactory", e, "Cannot write the CRS '" + crs + "' of '" + name + "'");
            }
        }
        return statusList;
    }

    private OrbitClientFactory() {
    }
}
