package com.torvibex.tool.network;

/**
 * Listener to the services that a service container loads and unloads.
 */
public interface I_ServiceListener {
	/**
	 * Called after a service has been loaded.
	 * @param container the container.
	 * @param service the loaded service, or null once a whole batch of services has been loaded.
	 */
	void loadedService(I_ServiceContainer container, I_ServiceProvider service) throws Exception;

	/**
	 * Called when a service is being unloaded.
	 * @param container the container.
	 * @param service the service that is unloaded.
	 */
	void unloadedService(I_ServiceContainer container, I_ServiceProvider service) throws Exception;
}
