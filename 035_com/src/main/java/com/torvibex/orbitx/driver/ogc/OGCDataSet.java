package com.torvibex.orbitx.driver.ogc;

import com.torvibex.orbit.core.dataset.DataSet;
import com.torvibex.orbit.core.dataset.DataSetDescription;
import com.torvibex.orbit.core.dataset.DataSetGroup;
import com.torvibex.orbit.core.dataset.DataSetLocation;
import com.torvibex.orbit.core.legend.Legend;
import com.torvibex.orbit.core.legend.LegendStore;
import com.torvibex.plugin.wfs.orbit.WFSDataSet;
import com.torvibex.plugin.wfs.orbit.WFSDataSetGroup;
import com.torvibex.plugin.wms.orbit.WMSDataSet;
import com.torvibex.plugin.wms.orbit.WMSDataSetGroup;
import com.torvibex.plugin.wmts.orbit.WMTSDataSet;
import com.torvibex.plugin.wmts.orbit.WMTSDataSetGroup;
import com.torvibex.tool.Strings;
import com.torvibex.tool.io.FileSystem;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.resource.Resources;

import java.util.Properties;

/**
 * This class represents a dataset in an OGC resource. Supported services are WFS, WMS and WMTS.
 *
 */
final class OGCDataSet {

    //The properties for the dataset
    private Properties properties;

    //The data set group linked to the OGC resource. Can be a WFSDataSetGroup, a WMTSDataSetGroup or a
    //WMSDataSetGroup.
    private DataSetGroup dataSetGroup;

    //The data set.
    private DataSet dataSet;

    /**
     * Build an OGCDataSet from a setup file
     * @param fileName The setup file
     * @param externalName The external name to give the dataset.
     * @throws Exception an error while opening the file, connecting or finding the dataset.
     */
    OGCDataSet(String fileName, String externalName) throws Exception {

        //Reading the properties for the driver.
        properties = Resources.getProperties(fileName);
        // A null result counts as a missing file, and construction stops before any connection is
        // tried.
        if (properties == null) {
            throw new RuntimeException("OGCDataSet : File '" + fileName + "' not found");
        }

        // Each key is trimmed and defaults to an empty string, so missing keys never give null; an
        // empty ServerType reaches the final else and throws.
        String serverType = properties.getProperty("ServerType", "").trim();

        String serverName;
        // A blank ServerName is replaced by a generated unique name, and the WFS group's generator
        // serves all three service types.
        if (!Strings.hasText(serverName = properties.getProperty("ServerName", "").trim())) {
            serverName = WFSDataSetGroup.generateUniqueServerName();
        }

        String serverUrl = properties.getProperty("ServerURL", "").trim();
        String userName = properties.getProperty("UserName", "").trim();
        String password = properties.getProperty("Password", "").trim();
        // The dataset is addressed as server name, dot, dataset name; ServerName 'srv' and
        // DataSetName 'roads' give 'srv.roads', and a missing DataSetName gives 'srv.'.
        String fullName = serverName + '.'
                + properties.getProperty("DataSetName", "").trim();

        //Additional parameters for the group (always empty here)
        Properties loginProperties = new Properties();

        Message.print("OGCDataSet", "Connecting to server '" + serverName + "' (" + serverType + ")");
        Message.print("OGCDataSet", "Server URL is '" + serverUrl + "'");
        Message.print("OGCDataSet", "UserName is '" + userName + "'");
        Message.print("OGCDataSet", "DataSetName is '" + fullName + "'");

        //Next, create the dataset and the group.

        //First, if using a WFS server, we might also have a static legend file :
        if (serverType.equalsIgnoreCase("WFS")) {

            Legend legend = null;
            String legendPath;
            // The legend file is the setup file with its extension replaced by 'olg'; without one,
            // setLegend is never called.
            if (FileSystem.exists(legendPath = FileSystem.replaceExtension(fileName, "olg"))) {
                legend = LegendStore.readLegend(legendPath);
            }
            if (legend != null) {
                Message.print("OGCDataSet", "Local legend? " + (legend != null));
            }

            DataSetLocation location = new DataSetLocation("WFS", serverUrl, serverName);
            WFSDataSetGroup group;
            (group = new WFSDataSetGroup(location, loginProperties, properties, fullName)).setCredentials(userName,
                    password);
            // The group returned by connect() is the one kept and closed later, while the dataset
            // list below is read from the constructed group.
            dataSetGroup = group.connect();

            // The group is built for fullName and must expose exactly one dataset; zero or several
            // both throw here, without the listing below.
            if (group.getAvailableDataSets().length != 1) {
                close();
                throw new RuntimeException("OGCDataSet : WFS dataset '" + fullName + "' not found");
            }

            WFSDataSet set = group.getAvailableDataSets()[0];
            // AllowFilters defaults to true and the other two to false; any value other than
            // 'true' (ignoring case) means false.
            boolean equalsIgnoreCase = properties.getProperty("AllowFilters", "true").trim()
                    .equalsIgnoreCase("true");
            boolean equalsIgnoreCase1 = properties.getProperty("StaticContent", "false").trim()
                    .equalsIgnoreCase("true");
            boolean equalsIgnoreCase2 = properties.getProperty("FetchUsingDefaultSRS", "false").trim()
                    .equalsIgnoreCase("true");
            set.setExternalName(externalName);
            set.setAllowFilters(equalsIgnoreCase);
            set.setStaticContent(equalsIgnoreCase1);
            set.setFetchUsingDefaultSRS(equalsIgnoreCase2);
            if (legend != null) {
                set.setLegend(legend);
            }
            dataSet = set;
        } else if (serverType.equalsIgnoreCase("WMS")) {
            //If it is a WMS, just create the DataSetGroup, and find the dataset there.
            DataSetLocation location = new DataSetLocation("WMS", serverUrl, serverName);
            dataSetGroup = new WMSDataSetGroup(location, userName, password, loginProperties,
                    properties);
            WMSDataSet set;
            // A WMS or WMTS dataset that is not found is not thrown here; dataSet stays null and
            // the check below reports it.
            if ((set = (WMSDataSet) dataSetGroup.findDataSet(fullName)) != null) {
                set.setExternalName(externalName);
                dataSet = set;
            }
        } else if (serverType.equalsIgnoreCase("WMTS")) {
            //Same procedure as for WMS datasets.
            DataSetLocation location = new DataSetLocation("WMTS", serverUrl, serverName);
            dataSetGroup = new WMTSDataSetGroup(location, userName, password, loginProperties, properties,
                    fullName);
            WMTSDataSet set;
            if ((set = (WMTSDataSet) dataSetGroup.findDataSet(fullName)) != null) {
                set.setExternalName(externalName);
                dataSet = set;
            }
        } else {
            throw new RuntimeException(
                    "OGCDataSet : Unable to open OGC dataset from file '" + fileName + "', type '" + serverType
                            + "'");
        }

        // Lists the server's dataset names to help correct DataSetName, then fails.
        if (dataSet == null) {
            Message.printError("OGCDataSet", "Unable to find dataset '" + fullName + "' on server");
            Message.print("OGCDataSet", "The available datasets are:");

            DataSetDescription[] descriptions;
            int length = (descriptions = dataSetGroup.listAllDescriptions()).length;
            for (int i = 0; i < length; i++) {
                Message.print("OGCDataSet", " Dataset '" + descriptions[i].getDataSetName() + "'");
            }
            close();
            throw new RuntimeException("OGCDataSet : Unable to find dataset '" + fullName + "' on server");
        }
    }

    /**
     * Close both the dataset and its group.
     */
    final void close() {
        // Each close is guarded on its own, so a failing dataset close still lets the group close;
        // errors are printed, not thrown.
        if (dataSet != null) {
            try {
                dataSet.close();
            } catch (Exception e) {
                Message.printError("OGCDataSet", e, "Error while closing dataset");
            }
        }

        // Fields are cleared even after a failed close, so a second call to close does nothing.
        dataSet = null;

        if (dataSetGroup != null) {
            try {
                dataSetGroup.closeGroup();
            } catch (Exception e) {
                Message.printError("OGCDataSet", e, "Error while closing dataset group");
            }
        }

        dataSetGroup = null;
    }

    /**
     * @return the dataset (a WMSDataSet, WMTSDataSet or WFSDataSet)
     */
    final DataSet getDataSet() {
        return dataSet;
    }


}
