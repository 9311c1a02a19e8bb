package com.torvibex.tool.network;

/**
 * Client side handle of a service that runs in a (remote) service container.
 */
public interface I_Service {
	/**
	 * Sends a request to the service and returns its reply.
	 * @param request the request object (a data object that the transport can carry).
	 * @return the reply object, or null if the service gave no reply.
	 */
	Object process(Object request) throws Exception;

	/**
	 * Closes this handle; it can not process requests afterwards.
	 */
	void close() throws Exception;
}
