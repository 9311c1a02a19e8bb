package com.torvibex.app.ext.publisher;

import com.torvibex.app.ext.publisher.declaration.ProjectDeclaration;
import com.torvibex.app.ext.publisher.model.PublicationProject;
import com.torvibex.app.ext.publisher.model.PublicationSetup;
import com.torvibex.orbit.core.coordinate.CRSCoordinate;
import com.torvibex.services.login.publics.Login;
import com.torvibex.tool.http.query.HTTPQuery;
import com.torvibex.tool.http.streams.RequestHeaderReader;

import java.util.Properties;

/**
 * This interface specifies the additional methods that have to be implemented by
 * a map publication host.
 *
 */
public interface PublisherPlugin {

	/**
	 * Identifies the kind of publication this host serves.
	 */
	public String getPublishType();
	
    /**
     * Access can be checked against a loaded project or against its declaration alone.
     * Implementations may throw instead of returning false.
     */
    public boolean hasUserAccess(PublicationProject project, Login user) throws Exception;

    public boolean hasUserAccess(ProjectDeclaration declaration, Login user) throws Exception;

    /**
    * Get the coordinate used to open the map at startup
    *
    * @param publicationSetup Publication config
    * @return Map startup coordinate
    */
    public CRSCoordinate getStartupCoordinate(PublicationSetup publicationSetup);

   /**
    * Check if the user is allowed to use a service
    *
    * @param setup Publication config
    * @param user User connect to the service
    * @param header http header
    * @param query http query
    * @return True to allow to use the service
    */
    public boolean checkAccess(PublicationSetup setup, Login user, RequestHeaderReader header, HTTPQuery query);


    /**
     * Get the project list
     *
     * @param user User that request
     * @param locale Request locale
     * @param orderByRank Whether the projects are ordered by rank
     * @return List of project
     * @throws Exception If the project list cannot be built
     */
    public ProjectDeclaration[] listProjects(Login user, String locale, boolean orderByRank) throws Exception;

    /**
     * Get the properties of the project resource getProperties command
     *
     * @param project Project
     * @return Project properties
     */
    public Properties getProjectResourceMetaData(ProjectDeclaration project);

    /**
     * Check if the publisher plugin have a valid license
     * @return False if the license is not valid
     */
    public boolean checkLicense();
}
