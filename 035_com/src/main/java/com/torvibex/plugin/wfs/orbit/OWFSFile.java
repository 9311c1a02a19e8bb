/*
 * Opens a WFS data set described by a properties resource or a Properties object and returns it
 * wrapped in a tile cache. openDataSetFile loads the properties and delegates to
 * openPropertiesFile, which builds a WFSDataSetGroup, applies credentials, connects, requires
 * exactly one available data set, sets its fetch flags and picks a tile size strategy.
 */
package com.torvibex.plugin.wfs.orbit;

import com.torvibex.orbit.core.dataset.DataSet;
import com.torvibex.orbit.core.dataset.DataSetLocation;
import com.torvibex.orbit.core.dataset.TileCachedDataSet;
import com.torvibex.orbit.core.dataset.TileSizeCalculator;
import com.torvibex.orbit.core.dataset.TileSizeCalculatorDynamic;
import com.torvibex.orbit.core.dataset.TileSizeCalculatorFixed;
import com.torvibex.tool.Numbers;
import com.torvibex.tool.Strings;
import com.torvibex.tool.login.AccessTokenLogin;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.resource.Resources;

import java.util.Properties;

final public class OWFSFile {

    private OWFSFile() {}

    /**
     * A missing resource raises RuntimeException; no login token is passed, so UserName and
     * Password from the file are used.
     */
    public static DataSet openDataSetFile(String orbitFileName) throws Exception {

        Properties properties = Resources.getProperties(orbitFileName);
        if (properties == null) {
            throw new RuntimeException("OWFSFile : File '"+orbitFileName+"' not found");
        }

        return openPropertiesFile(null, properties);

    }

    /**
     * Every value is trimmed and missing keys fall back to the defaults given in each getProperty
     * call.
     */
    public static DataSet openPropertiesFile(AccessTokenLogin login, Properties properties) throws Exception {

        // servername:
        String serverName = Strings.trim(properties.getProperty("ServerName"  , ""));
        // An empty ServerName is replaced by a generated unique one.
        if (!Strings.hasText(serverName)) {
            serverName = WFSDataSetGroup.generateUniqueServerName();
        }
        // wfs server URL
        String url = Strings.trim(properties.getProperty("ServerURL" , ""));

        // user name:
        String username = Strings.trim(properties.getProperty("UserName"  , ""));

        // password:
        String password = Strings.trim(properties.getProperty("Password"  , ""));

        // dataset name:
        String dataSetName = Strings.trim(properties.getProperty("DataSetName"  , ""));
        // The data set name is qualified by the server name, e.g. ServerName "srv" and DataSetName
        // "roads" give "srv.roads".
        dataSetName = serverName + "." + dataSetName;

        Properties cap = new Properties();

        // instantiate a new dataset group:
        Message.print("OWFSFile", "Connecting to server '"+serverName+"'");
        Message.print("OWFSFile", "Server URL is '"+url+"'");
        // The password is not logged.
        Message.print("OWFSFile", "UserName is '"+username+"'");
        Message.print("OWFSFile", "DataSetName is '"+dataSetName+"'");
        DataSetLocation l = new DataSetLocation("WFS", url, serverName);
        WFSDataSetGroup group = new WFSDataSetGroup(l, cap, properties, dataSetName);

        // set access credentials...
        if (login != null) {
            // A login token takes precedence; username and password are used only when login is
            // null.
            group.setLogin (login);
        } else {
            group.setCredentials(username, password);
        }


        // initialize resources
        group.connect();

        // Read after connect; zero or several data sets both raise RuntimeException.
        WFSDataSet[] sets = group.getAvailableDataSets();
        if (sets.length != 1) {
            throw new RuntimeException("OWFSFile : WFS dataset '" + dataSetName + "' not found on server '" + url + "'");
        }

        // unique dataset to this server:
        WFSDataSet dsWFS = sets[0];

        // check if we should allow filter requests:
        String allow = Strings.trim(properties.getProperty("AllowFilters" , "true"));
        // Only "true", ignoring case, enables a flag; any other text disables it. AllowFilters
        // defaults to true, StaticContent and FetchUsingDefaultSRS to false.
        boolean allowFilters = allow.equalsIgnoreCase("true");
        dsWFS.setAllowFilters(allowFilters);
        Message.print("OWFSFile", "Allow filters? "+allowFilters);

        // change fetch strategy?
        String staticFile = Strings.trim(properties.getProperty("StaticContent","false"));
        boolean staticContent = staticFile.equalsIgnoreCase("true");
        dsWFS.setStaticContent(staticContent);
        Message.print("OWFSFile", "Static content? "+staticContent);

        String srs = Strings.trim(properties.getProperty("FetchUsingDefaultSRS","false"));
        boolean dsrs = srs.equalsIgnoreCase("true");
        dsWFS.setFetchUsingDefaultSRS(dsrs);
        Message.print("OWFSFile", "Fetch using default srs? "+dsrs);

        // override tile-size?
        double tileSize = Numbers.getDouble(
                    Strings.trim(properties.getProperty("CacheTileSize","0.0")),
                    0.0
        );
        Message.print("OWFSFile", "Cache tilesize? "+tileSize);
        // A non-positive tile size, including the default 0.0, selects the dynamic calculator; a
        // positive value such as 500 selects a fixed tile size of 500.
        TileSizeCalculator cal = tileSize <= 0 ?
                TileSizeCalculatorDynamic.createDefault() :
                new TileSizeCalculatorFixed(tileSize);



        // Ok, a unique feature dataset was found

        // wrap it in a tilecache:
        TileCachedDataSet cached = new TileCachedDataSet(dsWFS, cal);

        // finished. Return the decorated set:
        return cached;
    }

}
