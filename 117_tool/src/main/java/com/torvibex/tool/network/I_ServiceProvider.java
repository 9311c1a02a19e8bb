package com.torvibex.tool.network;

/**
 * A service that a service container loads and runs.
 * The provider class needs a public constructor without arguments.
 */
public interface I_ServiceProvider {
	/**
	 * Loads the service.
	 * @param container the container that runs the service.
	 * @param declaration the declaration of the service (name, home directory, parameters).
	 */
	void load(I_ServiceContainer container, ServiceDeclaration declaration) throws Exception;

	/**
	 * Unloads the service and frees its resources.
	 */
	void unload() throws Exception;

	/**
	 * Processes a request.
	 * @param request the request object.
	 * @return the reply object.
	 */
	Object process(Object request) throws Exception;
}
