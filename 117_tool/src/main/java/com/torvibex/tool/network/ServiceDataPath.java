package com.torvibex.tool.network;

import com.torvibex.tool.message.Message;
import com.torvibex.tool.setting.Settings;

import java.io.File;

/**
 * The data directory of a service: the start parameter "datapath" (meta mappings such as
 * &lt;SYSTEMDATAPATH&gt; are replaced) or else the home directory of the service.
 * The directory is created when it does not exist yet.
 */
public final class ServiceDataPath {
	private final File path;

	/**
	 * Resolves (and creates) the data directory of a service.
	 */
	public ServiceDataPath(ServiceDeclaration declaration) {
		String dataPath = declaration.getStartProperties().getProperty("datapath");
		if (dataPath != null && dataPath.length() > 0)
			path = new File(Settings.replaceMetaMappings(dataPath));
		else
			path = declaration.getHomeDirectory();
		if (path != null && !path.exists() && !path.mkdirs())
			Message.printError("ServiceDataPath", "Unable to create data directory '" + path + "' of service '" + declaration.getName() + "'");
	}

	/**
	 * Gets the data directory.
	 */
	public File getPath() {
		return path;
	}
}
