package com.torvibex.orbitx.server.plugin;

import com.torvibex.orbit.core.dataset.DataSet;
import com.torvibex.orbitx.server.OrbitServerContext;
import com.torvibex.orbitx.server.config.DataSetDeclaration;
import com.torvibex.orbitx.server.config.LocalDataSetDeclarationList;
import com.torvibex.services.login.publics.Login;

import java.util.ArrayList;

/**
 * A plugin of the orbit server that declares datasets at run time, besides those of the server
 * configuration, and may provide them itself. The server loads the plugins named in its
 * configuration ("Plugin" keys, classes with a public constructor without arguments); other
 * plugins attach themselves with {@link OrbitServerContext#addDynamicConfiguration}.
 */
public interface DynamicConfigurationPlugin {

    /**
     * Called once when the plugin is added to the server.
     *
     * @param context      the server
     * @param dataSetNames the names of the datasets of the server configuration
     */
    void initialize(OrbitServerContext context, String[] dataSetNames) throws Exception;

    /**
     * Adds declarations of local datasets for a login.
     *
     * @param login        the login
     * @param dataSetNames the names asked for, or null for all datasets
     * @param declarations the declarations so far, to add to (a name is declared once)
     */
    void listDataSets(Login login, String[] dataSetNames, LocalDataSetDeclarationList declarations) throws Exception;

    /**
     * Adds declarations of datasets that are opened by the declaration itself.
     *
     * @param login            the login
     * @param dataSetNames     the names asked for, or null for all datasets
     * @param declaredDataSets the declarations so far, to add to
     */
    void listRemoteDataSets(Login login, String[] dataSetNames, ArrayList<DataSetDeclaration> declaredDataSets) throws Exception;

    /**
     * Provides a declared dataset, instead of the server opening it from its declaration.
     *
     * @param login       the login
     * @param dataSetName the dataset name
     * @return the dataset, named dataSetName, or null when the plugin does not provide it
     */
    DataSet hasDataSet(Login login, String dataSetName) throws Exception;
}
