package com.torvibex.orbitx.uif.resourcebrowser.browser;

import com.torvibex.orbit.system.client.I_DataSet;
import com.torvibex.orbit.system.client.I_DataSetListener2;
import com.torvibex.orbit.system.client.I_OrbitClient;
import com.torvibex.orbitx.uif.resourcebrowser.resource.Resource;
import com.torvibex.orbitx.uif.resourcebrowser.resource.ResourceList;
import com.torvibex.tool.message.Message;

import java.util.HashSet;

import javax.swing.SwingUtilities;

/**
 * Keeps a resource list (the workspace) holding the data sets opened in an orbit client: the
 * data sets open now and each one opened later are added to it, and the browser table is read
 * again; a resource added to the list whose data set is not open is opened in the client.
 * Resources are not removed when their data set closes.
 */
public final class OrbitClientResourceList implements I_DataSetListener2 {

    private final ResourceList list;
    private final Runnable reload;
    private final I_OrbitClient client;
    /* The resources of the list when it was last seen. */
    private final HashSet<Resource> known = new HashSet<Resource>();

    /**
     * @param client the orbit client
     * @param list the list to fill
     * @param browser the browser showing the list
     */
    public OrbitClientResourceList(I_OrbitClient client, ResourceList list, Browser browser) {
        this(client, list, browser::reloadTable);
    }

    /**
     * @param client the orbit client
     * @param list the list to fill
     * @param reload reads the browser table again
     */
    OrbitClientResourceList(I_OrbitClient client, ResourceList list, Runnable reload) {
        this.list = list;
        this.reload = reload;
        this.client = client;
        if (client != null) {
            I_DataSet[] open = client.listDataSets();
            for (int i = 0; open != null && i < open.length; i++) {
                list.add(new Resource(open[i].getDataSetName()));
            }
            client.addDataSetListener(this);
            list.addListener(this::openAdded);
        }
    }

    /* Opens the data sets of the resources added to the list since it was last seen. */
    private synchronized void openAdded(ResourceList changed) {
        HashSet<Resource> now = new HashSet<Resource>();
        for (int i = 0; i < changed.count(); i++) {
            Resource resource = changed.get(i);
            now.add(resource);
            if (!known.contains(resource) && client.findDataSet(resource.getDataSetName()) == null) {
                try {
                    client.openDataSet(resource.getDataSetName());
                } catch (Exception e) {
                    Message.printError("OrbitClientResourceList", e, "Error while opening '" + resource.getDataSetName() + "'");
                }
            }
        }
        known.clear();
        known.addAll(now);
    }

    /**
     * A data set was opened: it is added to the list.
     */
    @Override
    public void openedDataSet(I_DataSet dataSet) {
        list.add(new Resource(dataSet.getDataSetName()));
        SwingUtilities.invokeLater(reload);
    }

    /**
     * The list keeps the resource of a closing data set.
     */
    @Override
    public void closingDataSet(I_DataSet dataSet) {
    }
}
