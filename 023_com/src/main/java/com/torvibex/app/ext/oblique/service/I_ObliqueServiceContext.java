package com.torvibex.app.ext.oblique.service;

import com.torvibex.app.ext.publisher.publics.I_PublisherService;
import com.torvibex.services.login.publics.Login;

/**
 * This interface contains the declaration of the methods that must be defined
 * by the class to be used as a context for a oblique service.
 */
public interface I_ObliqueServiceContext {
	/**
	 * Application name constant shared by every implementation of this context.
	 */
	public final static String APPLICATION_NAME = "ObliquePublisher";
	
	/**
	 * Publisher service that the oblique service works against.
	 */
	public I_PublisherService getPublisherServiceContext();
	
	/**
	 * Check whether the given user has access to the given project
	 * @param projectName
	 * @param login
	 * @return true if the user has access to the project
	 */
	public boolean hasProjectAccess(String projectName, Login login);
	
	/**
	 * Allows application to keep a log of the access in the service.
	 * 
	 * @param projectName
	 * @param login
	 * @param ipAddress
	 * @param serviceUserAgent
	 * @param width
	 * @param height
	 * @param isTile
	 */
	public void logGetImage(String projectName, Login login, String ipAddress, String serviceUserAgent,
			int width, int height, boolean isTile);
}
