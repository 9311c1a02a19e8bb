package com.torvibex.orbitx.uif.resourcebrowser.browser;

import com.torvibex.orbit.system.client.I_DataSet;
import com.torvibex.orbit.system.client.I_DataSetListener2;
import com.torvibex.orbit.system.client.I_OrbitClient;
import com.torvibex.orbitx.uif.resourcebrowser.resource.Resource;
import com.torvibex.orbitx.uif.resourcebrowser.resource.ResourceList;

import javax.swing.SwingUtilities;

/**
 * Keeps a resource list (the workspace) holding the data sets opened in an orbit client: the
 * data sets open now and each one opened later are added to it, and the browser table is read
 * again. Resources are not removed when their data set closes.
 */
public final class OrbitClientResourceList implements I_DataSetListener2 {

    private final ResourceList list;
    private final Runnable reload;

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
        if (client != null) {
            I_DataSet[] open = client.listDataSets();
            for (int i = 0; open != null && i < open.length; i++) {
                list.add(new Resource(open[i].getDataSetName()));
            }
            client.addDataSetListener(this);
        }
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
