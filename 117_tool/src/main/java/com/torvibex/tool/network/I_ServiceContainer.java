package com.torvibex.tool.network;

import com.torvibex.tool.test.Testable;

/**
 * A container that loads and runs services ({@link I_ServiceProvider}).
 * Its tests ({@link Testable#runTests}) cover the container and the testable services in it.
 */
public interface I_ServiceContainer extends Testable {
	/**
	 * Finds a loaded service by name (the letter case is ignored).
	 * @return the service, or null if no service has that name.
	 */
	I_ServiceProvider find(String name);

	/**
	 * Lists the loaded services.
	 */
	I_ServiceProvider[] list();

	/**
	 * Gets the declaration of a loaded service.
	 * @return the declaration, or null if the service is not in this container.
	 */
	ServiceDeclaration getDeclaration(I_ServiceProvider service);

	/**
	 * Creates, loads and adds a service.
	 */
	void load(ServiceDeclaration declaration) throws Exception;

	/**
	 * Adds a listener to the loading and unloading of services.
	 */
	void addListener(I_ServiceListener listener);

	/**
	 * Removes a listener.
	 */
	void removeListener(I_ServiceListener listener);
}
