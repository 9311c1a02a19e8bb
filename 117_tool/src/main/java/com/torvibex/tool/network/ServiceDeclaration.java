package com.torvibex.tool.network;

import com.torvibex.tool.datakey.DataKey;

import java.io.File;
import java.util.Properties;

/**
 * The declaration of a service in a service container: its name, the class that provides it,
 * its start parameters ("key=value" texts), its configuration and its home directory.
 */
public final class ServiceDeclaration {
	private final String name;
	private final String className;
	private final String[] parameters;
	private final DataKey configuration;
	private final File homeDirectory;

	/**
	 * Constructor.
	 * @param name the service name.
	 * @param className the class name of the {@link I_ServiceProvider}.
	 * @param parameters the start parameters, "key=value" each; null means none.
	 * @param configuration the configuration key; null means an empty configuration.
	 * @param homeDirectory the home directory of the service (holds its service.ini).
	 */
	public ServiceDeclaration(String name, String className, String[] parameters, DataKey configuration, File homeDirectory) {
		this.name = name;
		this.className = className;
		this.parameters = (parameters == null) ? new String[0] : parameters.clone();
		this.configuration = (configuration == null) ? new DataKey("CONFIGURATION", "") : configuration;
		this.homeDirectory = homeDirectory;
	}

	/**
	 * Gets the service name.
	 */
	public String getName() {
		return name;
	}

	/**
	 * Gets the class name of the service provider.
	 */
	public String getClassName() {
		return className;
	}

	/**
	 * Gets the configuration key (never null).
	 */
	public DataKey getConfiguration() {
		return configuration;
	}

	/**
	 * Gets the home directory of the service.
	 */
	public File getHomeDirectory() {
		return homeDirectory;
	}

	/**
	 * Gets the start parameters as properties: "key=value" gives key with value, a text without
	 * '=' gives the key with an empty value. Keys and values are trimmed; a new object is returned
	 * on each call.
	 */
	public Properties getStartProperties() {
		Properties properties = new Properties();
		for (String parameter : parameters) {
			if (parameter == null) continue;
			int x = parameter.indexOf('=');
			String key = (x < 0) ? parameter : parameter.substring(0, x);
			String value = (x < 0) ? "" : parameter.substring(x + 1);
			if (key.trim().length() == 0) continue;
			properties.setProperty(key.trim(), value.trim());
		}
		return properties;
	}

	@Override
	public String toString() {
		return "ServiceDeclaration[" + name + "," + className + "]";
	}
}
