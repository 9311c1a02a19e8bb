package com.torvibex.app.ext.publisher.publics;

import com.torvibex.app.ext.publisher.PublisherPlugin;
import com.torvibex.app.ext.publisher.log.LogManager;
import com.torvibex.app.ext.publisher.model.PublicationGeocodePlugin;
import com.torvibex.app.ext.publisher.model.PublicationLogo;
import com.torvibex.app.ext.publisher.model.PublicationSetup;
import com.torvibex.services.login.publics.Login;

import java.util.List;

/**
 * Interface of the 'publisher' service.
 */
public interface I_PublisherService {
	/**
	 * Application name of the publisher.
	 */
	public final static String APPLICATION_NAME = "Publisher";
	
	/**
	 * Method to get the log manager used by the publisher to manage the publication logs.
	 * @return Public reference of the log manager.
	 */
	public LogManager getLogManager();
	
	/**
	 * Method to add a publisher plugin to the list of plugins used by the publisher.
	 * @param plugin Reference of the publisher plugin added to the list of plugins used by the publisher.
	 */
	public void addPlugin(PublisherPlugin plugin);
	
	/**
	 * Method to remove a publisher plugin from the list of plugins used by the publisher.
	 * @param plugin Reference of the publisher plugin removed from the list of plugins used by the publisher.
	 */
	public void removePlugin(PublisherPlugin plugin);
	
	/**
	 * Method to find a registered publisher plugin.
	 * @param pluginId Name of the plugin to find.
	 * @return Plugin corresponding to given name, or null if not exists or undefined.
	 */
	public PublisherPlugin findPlugin(String pluginId);

	/**
	 * Method to find the definition of a publication using a login and a publication name.
	 * @param loginId Login of the information provider.
	 * @param publicationName Name of the publication to find.
	 * @return Definition of the publication accessible to given login, with given name, null if not found.
	 */
	public PublicationSetup findPublication(Login loginId, String publicationName);
	
	/**
	 * Method to get a list with the definitions of all publications accessible to a given login.
	 * @param loginId Login of the information provider.
	 * @return List of publications accessible to given login.
	 */
	public List<PublicationSetup> listAccessiblePublications(Login loginId);
	
	/**
	 * Method to get a list with the definitions of publication geocoding plugins.
	 * @return List of publication geocoding plugin definitions.
	 */
	public List<PublicationGeocodePlugin> listGeocodePlugins();
	
	/**
	 * Method to get the script source code of a geocode plugin by given name.
	 * @param name Name of the geocode plugin.
	 * @return Source code of the geocode plugin.
	 */
	public String getGeocodePluginScript(String name);
	
	/**
	 * Method to get a list with the definitions of publication logos.
	 * @return List of publication logo definitions.
	 */
	public List<PublicationLogo> listLogos();
	
	/**
	 * Method to find a logo by given name.
	 * @param name Name of the logo in defined logos.
	 * @return Logo corresponding to given name.
	 */
	public PublicationLogo findLogo(String name);
	
	/**
	 * Method to get the server receiving problem reports.
	 * @return Problem report server.
	 */
	public String getProblemReportServer();
}
