package com.torvibex.orbitx.server.client;

import com.torvibex.orbit.system.dataset.operation.DataSetOperation;
import com.torvibex.orbit.system.dataset.operation.DataSetOperationResult;
import com.torvibex.orbitx.server.request.DataSetOperationReply;
import com.torvibex.orbitx.server.request.DataSetOperationRequest;
import com.torvibex.tool.network.I_Service;
import com.torvibex.tool.network.Network;

/**
 * The connection of a client to the "OrbitServer" service of a remote service container, for a
 * login made on that container.
 */
public final class ServerConnection {

    /** The name of the orbit server service. */
    private static final String SERVICE_NAME = "OrbitServer";

    private final String serverAddress;
    private final String loginIdentifier;
    private final I_Service service;

    /**
     * Opens the connection.
     *
     * @param serverAddress   the address of the container, "dox://host:port"
     * @param loginIdentifier the identifier of a login on the container
     */
    public ServerConnection(String serverAddress, String loginIdentifier) throws Exception {
        this.serverAddress = serverAddress;
        this.loginIdentifier = loginIdentifier;
        this.service = Network.openService(serverAddress, SERVICE_NAME);
    }

    /**
     * @return the address of the container
     */
    public String getServerAddress() {
        return serverAddress;
    }

    /**
     * @return the identifier of the login
     */
    public String getLoginIdentifier() {
        return loginIdentifier;
    }

    /**
     * Runs a dataset operation on the server for the login.
     *
     * @param operation the operation
     * @return its result
     * @throws Exception when the server refuses or fails the operation
     */
    public DataSetOperationResult runOperation(DataSetOperation operation) throws Exception {
        Object reply = service.process(new DataSetOperationRequest(loginIdentifier, operation));
        if (!(reply instanceof DataSetOperationReply)) {
            throw new RuntimeException("ServerConnection : Unexpected reply of '" + serverAddress + "': " + reply);
        }
        return ((DataSetOperationReply) reply).getResult();
    }

    /**
     * Closes the connection; it cannot run operations afterwards.
     */
    public void close() throws Exception {
        service.close();
    }
}
