package com.torvibex.toolx.network.container;

import com.torvibex.tool.network.I_ServiceProvider;
import com.torvibex.tool.network.ServiceDeclaration;

/**
 * A service of the service container: its declaration and its provider.
 */
final class ServiceHolder {
	private final ServiceDeclaration declaration;
	private final I_ServiceProvider provider;

	/**
	 * Constructor.
	 * @param declaration the declaration of the service.
	 * @param provider the provider that runs the service.
	 */
	ServiceHolder(ServiceDeclaration declaration, I_ServiceProvider provider) {
		this.declaration = declaration;
		this.provider = provider;
	}

	/**
	 * Gets the declaration of the service.
	 */
	final ServiceDeclaration getDeclaration() {
		return declaration;
	}

	/**
	 * Gets the provider of the service.
	 */
	final I_ServiceProvider getProvider() {
		return provider;
	}
}
