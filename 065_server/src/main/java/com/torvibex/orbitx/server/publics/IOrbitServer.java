package com.torvibex.orbitx.server.publics;

import com.torvibex.orbit.core.dataset.DataSetGroup;
import com.torvibex.tool.network.I_ServiceProvider;

/**
 * The orbit server, the service "OrbitServer" of a service container: it serves its datasets to
 * the logins of the "LoginService". Other services open contexts on it; clients send it
 * requests (a {@link com.torvibex.orbitx.server.request.DataSetOperationRequest} is answered with
 * a {@link com.torvibex.orbitx.server.request.DataSetOperationReply}).
 */
public interface IOrbitServer extends I_ServiceProvider {

    /**
     * Opens the datasets a login may use.
     *
     * @param loginIdentifier the identifier of an open login
     * @param dataSetNames    the datasets wanted, or null for all (names the login may not use
     *                        are left out)
     * @param timestamp       true to count this as a use of the datasets, which keeps them open
     * @param applicationName the name of the caller, for messages
     * @return the datasets, to give back to {@link #closeContext}
     * @throws Exception when the login is not open
     */
    DataSetGroup openContext(String loginIdentifier, String[] dataSetNames, boolean timestamp,
                             String applicationName) throws Exception;

    /**
     * Closes a context made by {@link #openContext}.
     *
     * @param loginIdentifier the identifier of the login
     * @param context         the context
     */
    void closeContext(String loginIdentifier, DataSetGroup context) throws Exception;
}
