package com.torvibex.orbitx.server.ios.ext;

import com.torvibex.orbit.core.dataset.DataSetGroup;
import com.torvibex.orbit.system.dataset.operation.DataSetOperation;
import com.torvibex.orbit.system.dataset.operation.DataSetOperationResult;
import com.torvibex.services.login.publics.Login;
import com.torvibex.tool.network.I_ServiceContainer;

import java.util.Properties;

/**
 * The internet orbit server (IOS) as its operations see it: the HTTP front of the orbit server
 * of the same service container.
 */
public interface I_IOSServer {

    /**
     * @return the container of the server, with its login and orbit server services
     */
    I_ServiceContainer getServiceContainer();

    /**
     * @return the configuration of the server (its settings as "name=value" properties)
     */
    Properties getConfiguration();

    /**
     * @param sessionId a session identifier (may be null)
     * @return the open session, or null
     */
    I_IOSSession findSession(String sessionId);

    /**
     * Opens the datasets a login may use on the orbit server.
     *
     * @param login           the login
     * @param dataSetNames    the datasets wanted, or null for all
     * @param timestamp       true to count this as a use of the datasets
     * @param applicationName the name of the caller, for messages
     * @return the datasets, to give back to {@link #closeDataSetContext}
     */
    DataSetGroup openDataSetContext(Login login, String[] dataSetNames, boolean timestamp, String applicationName)
            throws Exception;

    /**
     * Closes a context made by {@link #openDataSetContext}.
     *
     * @param login   the login
     * @param context the context
     */
    void closeDataSetContext(Login login, DataSetGroup context) throws Exception;

    /**
     * Runs a dataset operation on the orbit server for a login.
     *
     * @param login     the login
     * @param operation the operation
     * @return its result
     */
    DataSetOperationResult runDataSetOperation(Login login, DataSetOperation operation) throws Exception;
}
