package com.torvibex.orbitx.server.data;

import com.torvibex.orbit.core.dataset.DataSet;
import com.torvibex.orbit.core.dataset.DataSetLocation;
import com.torvibex.orbitx.server.OrbitServerContext;
import com.torvibex.orbitx.server.config.DataSetDeclaration;
import com.torvibex.orbitx.server.config.LocalDataSetDeclaration;
import com.torvibex.orbitx.server.config.LocalDataSetDeclarationList;
import com.torvibex.orbitx.server.plugin.DynamicConfigurationPlugin;
import com.torvibex.services.login.publics.Login;
import com.torvibex.tool.message.Message;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The datasets of the orbit server: those declared in its configuration and by its plugins. A
 * dataset is opened when a login first uses it and stays open, shared by all logins, until it
 * has not been used for a while.
 */
public final class ServerDataManager {

    private final OrbitServerContext context;
    private final LocalDataSetDeclarationList declarations;
    private final List<DynamicConfigurationPlugin> plugins = new CopyOnWriteArrayList<DynamicConfigurationPlugin>();

    /** The open datasets by name; guarded by itself. */
    private final LinkedHashMap<String, EOSDataSet> dataSets = new LinkedHashMap<String, EOSDataSet>();

    /**
     * @param context      the server
     * @param declarations the datasets of the server configuration
     */
    public ServerDataManager(OrbitServerContext context, LocalDataSetDeclarationList declarations) {
        this.context = context;
        this.declarations = declarations;
    }

    /**
     * Initializes a plugin with the names of the configured datasets, then adds it.
     *
     * @param plugin the plugin
     * @throws Exception when the plugin fails to initialize (it is then not added)
     */
    public void addPlugin(DynamicConfigurationPlugin plugin) throws Exception {
        LocalDataSetDeclaration[] list = declarations.list();
        String[] names = new String[list.length];
        for (int i = 0; i < names.length; i++) {
            names[i] = list[i].getName();
        }
        plugin.initialize(context, names);
        plugins.add(plugin);
    }

    /**
     * Opens the datasets a login may use.
     *
     * @param login        the login
     * @param dataSetNames the datasets wanted, or null for all
     * @param timestamp    true to record a use of the datasets
     * @return the datasets of the login
     */
    public UserDataManager openContext(Login login, String[] dataSetNames, boolean timestamp) throws Exception {
        /* The declarations: the configured ones, then those of the plugins. */
        LocalDataSetDeclarationList local = declarations.copy();
        ArrayList<DataSetDeclaration> others = new ArrayList<DataSetDeclaration>();
        for (DynamicConfigurationPlugin plugin : plugins) {
            plugin.listDataSets(login, dataSetNames, local);
            plugin.listRemoteDataSets(login, dataSetNames, others);
        }
        ArrayList<DataSetDeclaration> all = new ArrayList<DataSetDeclaration>(Arrays.asList(local.list()));
        all.addAll(others);

        /* The datasets wanted that the login may use; the first declaration of a name wins. */
        List<String> wanted = (dataSetNames == null) ? null : Arrays.asList(dataSetNames);
        LinkedHashMap<String, EOSDataSet> sets = new LinkedHashMap<String, EOSDataSet>();
        for (DataSetDeclaration declaration : all) {
            String name = declaration.getName();
            if (sets.containsKey(name) || ((wanted != null) && !wanted.contains(name))) {
                continue;
            }
            if (declaration.getPermissionList().find(name, login.getUserGroupNames(), login.getUserName(), login.getWorkspace()) == null) {
                continue;
            }
            EOSDataSet set = getDataSet(login, declaration);
            if (set != null) {
                if (timestamp) {
                    set.updateAccessTime();
                }
                sets.put(name, set);
            }
        }
        return new UserDataManager(context, login, sets.values().toArray(new EOSDataSet[0]));
    }

    /* The open dataset of a declaration, opened when needed; null when it fails to open. */
    private EOSDataSet getDataSet(Login login, DataSetDeclaration declaration) {
        String name = declaration.getName();
        synchronized (dataSets) {
            EOSDataSet set = dataSets.get(name);
            if ((set != null) && !set.isClosed()) {
                return set;
            }
            try {
                DataSet dataSet = null;
                DataSetLocation location = declaration.getLocation();
                for (DynamicConfigurationPlugin plugin : plugins) {
                    if ((dataSet = plugin.hasDataSet(login, name)) != null) {
                        location = new DataSetLocation("PLUGIN", plugin.getClass().getName(), null);
                        break;
                    }
                }
                if (dataSet == null) {
                    dataSet = declaration.openDataSet();
                }
                Message.print("ServerDataManager", "Opened dataset '" + name + "' at " + location);
                set = new EOSDataSet(name, dataSet, location, declaration.getPermissionList());
                dataSets.put(name, set);
                return set;
            } catch (Exception ex) {
                Message.printError("ServerDataManager", ex, "Error while opening dataset '" + name + "'");
                return null;
            }
        }
    }

    /**
     * Closes the datasets not used for some time.
     *
     * @param maximumIdleTime the time, in milliseconds
     */
    public void closeIdleDataSets(long maximumIdleTime) {
        long limit = System.currentTimeMillis() - maximumIdleTime;
        ArrayList<EOSDataSet> idle = new ArrayList<EOSDataSet>();
        synchronized (dataSets) {
            for (Iterator<EOSDataSet> iterator = dataSets.values().iterator(); iterator.hasNext(); ) {
                EOSDataSet set = iterator.next();
                if (set.getAccessTime() < limit) {
                    iterator.remove();
                    idle.add(set);
                }
            }
        }
        for (EOSDataSet set : idle) {
            close(set, "idle ");
        }
    }

    /**
     * Closes all datasets.
     */
    public void close() {
        ArrayList<EOSDataSet> all;
        synchronized (dataSets) {
            all = new ArrayList<EOSDataSet>(dataSets.values());
            dataSets.clear();
        }
        for (EOSDataSet set : all) {
            close(set, "");
        }
    }

    private static void close(EOSDataSet set, String what) {
        try {
            Message.print("ServerDataManager", "Closing " + what + "dataset '" + set.getDataSetName() + "'");
            set.close();
        } catch (Exception ex) {
            Message.printError("ServerDataManager", ex, "Error while closing dataset '" + set.getDataSetName() + "'");
        }
    }
}
