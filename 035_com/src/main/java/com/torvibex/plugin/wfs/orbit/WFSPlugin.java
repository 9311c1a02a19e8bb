package com.torvibex.plugin.wfs.orbit;

import com.torvibex.orbit.core.dataset.DataSetGroup;
import com.torvibex.orbit.core.dataset.DataSetLocation;
import com.torvibex.orbit.system.client.OrbitServerFactory;
import com.torvibex.plugin.wsc.util.EditLoginDialog;
import com.torvibex.tool.login.ServerLogin;

import java.awt.Component;
import java.util.Properties;

/**
 * Plugin for Orbit. A plugin is used to register customizations (dataset groups, 
 * commands etc) at startup time.
 *
 */
public final class WFSPlugin implements OrbitServerFactory.Plugin {

    @Override
    public final String getServerType() {
        return "WFS";
    }

    @Override
    public final boolean hasServerType(String serverType) {
        // The comparison ignores case, so "wfs" also matches.
        return serverType.equalsIgnoreCase("WFS");
    }

    /**
     * This method is called if a connection wants to be edited.
     * Return false if the connection should not be modified.
     * @param owner The calling (parent) component to use for dialogs.
     * @param connProperties Connection properties that can be modified.
     * @param editLogin Whether to edit the login and password.
     * @param editRegistry Not used.
     */
    @Override
    public final boolean editConnectionProperties(java.awt.Component owner, Properties connProperties, boolean editLogin, boolean editRegistry) {
        EditLoginDialog dlg = new EditLoginDialog(owner);
        return dlg.show(connProperties, editLogin);
    }

    @Override
    public final DataSetGroup createGroup(DataSetLocation location, String login, String password, String EXTRA) throws Exception {
        Properties properties = new Properties();
        String singleDataSetName = null;
        // The new Properties object serves as the request parameters. The read properties are
        // null, so every flag keeps its default.
        WFSDataSetGroup wfsgroup = new WFSDataSetGroup(location, properties, null, singleDataSetName);
        // Credentials are set before connect() so the capabilities request is already authorized.
        wfsgroup.setCredentials(login, password);
        wfsgroup.connect();
        return wfsgroup;
    }

    @Override
    public final DataSetGroup createGroup(DataSetLocation location, ServerLogin nativeLogin) throws Exception {
        // Only login and password connections are supported for WFS.
        throw new RuntimeException("WFSPlugin : Cannot connect to a WFS server from a standard login");
    }

}
