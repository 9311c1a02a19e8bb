package com.torvibex.app.ext.publisher.mapping;

import com.torvibex.app.ext.publisher.model.PublicationSetup;
import com.torvibex.mapping3d.model.resource.Resource;
import com.torvibex.mapping3d.model.user.Organisation;
import com.torvibex.mapping3d.model.user.User;
import com.torvibex.services.login.publics.Login;
import com.torvibex.tool.Times;
import com.torvibex.tool.message.Message;

import java.util.ArrayList;
import java.util.Collections;

/**
 * A mapping session contains a snapshot of the resources available in the
 * application when a user logs on the mapping module.
 * 
 */
final class MappingSession implements StorageServiceSession {

	/**
	 * The mapping service associated with the mapping session.
	 */
	private MappingService service;

	/**
	 * The user associated with the session.
	 */
	private Login login;

	/**
	 * The captured resources.
	 */
	private ArrayList<AResource> resources;

	/**
	 * The identifier counter.
	 */
	private int identifierCounter;

	/**
	 * Last time when the session was accessed.
	 */
	private double lastAccessTime;

	/**
	 * User linked to the mapping session.
	 */
	private User user;

	/**
	 * Setup for the publication.
	 */
	private PublicationSetup setup;

	/**
	 * Publication id.
	 */
	private int setupId;

	/**
	 * Create a new mapping session.
	 * 
	 * @param service
	 *            The parent mapping service.
	 * @param login
	 *            User logged in the session.
	 */
	MappingSession(MappingService service, Login login) throws Exception {
		// The organisation and user are fixed: organisation id 2 and user id 1 are the values
		// emitted in the publication JSON. Only the first name comes from the login.
		this.service = service;
		this.login = login;
		this.lastAccessTime = Times.currentTime();
		this.resources = new ArrayList<AResource>();
		this.identifierCounter = 0;
		Organisation organisation = new Organisation();
		organisation.id = 2L;
		organisation.name = "Example Organisation";
		organisation.status = "active";
		organisation.payments_ok = Boolean.TRUE;
		this.user = new User();
		this.user.id = 1L;
		this.user.orbit_id = 1L;
		this.user.first_name = this.login.getUserName();
		this.user.organisation = organisation;
		this.user.status = "active";
		this.user.setPreference("", "");
	}

	@Override
	public final void updateAccessTime() {
		this.lastAccessTime = Times.currentTime();
	}

	@Override
	public final Resource findResource(Long storage_id) {
		AResource resource = getResourceById(storage_id);
		if (resource != null) {
			return resource.getResource();
		}
		return null;
	}

	@Override
	public final String getAccessToken() {
		// The login id is the access token under which the service stores this session.
		return this.login.getLoginId();
	}

	@Override
	public final User getUser() {
		return this.user;
	}

	@Override
	public final String toAbsoluteFileName(Long storage_space_id,
			String declaration_filename) {
		// The storage space id is looked up among resource identifiers, so each resource acts as
		// its own storage space.
		AResource resource = getResourceById(storage_space_id);
		if (resource == null) {
			throw new RuntimeException(
					"MappingSession : Failed to find mapping resource '"
							+ storage_space_id + "'");
		}
		// Maps a declaration name to the resource directory by swapping prefixes. With declaration
		// directory "decl/" and resource directory "/data/r1/", "decl/a/b.json" becomes
		// "/data/r1/a/b.json". A name outside the prefix, or whose remainder holds a '..' segment,
		// throws.
		if (!declaration_filename.startsWith(resource.getDeclarationDirectory())) {
			throw new RuntimeException(
					"MappingSession : Resource (declaration) filename '"
							+ declaration_filename + "' should start with prefix '"
							+ resource.getDeclarationDirectory() + "'");
		}
		String relativeName = declaration_filename.substring(resource
				.getDeclarationDirectory().length());
		if (hasParentSegment(relativeName)) {
			throw new RuntimeException(
					"MappingSession : Resource (declaration) filename '"
							+ declaration_filename
							+ "' should not leave the resource directory");
		}
		return resource.getResourceDirectory()
				+ declaration_filename.substring(resource
						.getDeclarationDirectory().length());
	}

	@Override
	public final String fromAbsoluteFileName(Long storage_space_id,
			String resource_filename) {
		AResource resource = getResourceById(storage_space_id);
		if (resource == null) {
			throw new RuntimeException(
					"MappingSession : Failed to find mapping resource '"
							+ storage_space_id + "'");
		}
		// This is the reverse of toAbsoluteFileName: with the same directories,
		// "/data/r1/a/b.json" maps back to "decl/a/b.json".
		if (!resource_filename.startsWith(resource.getResourceDirectory())) {
			throw new RuntimeException(
					"MappingSession : Resource filename '"
							+ resource_filename + "' should start with prefix '"
							+ resource.getResourceDirectory() + "'");
		}
		return resource.getDeclarationDirectory()
				+ resource_filename.substring(resource.getResourceDirectory()
						.length());
	}

	/**
	 * Check whether a relative file name contains a parent directory segment.
	 * 
	 * @param name
	 *            File name to check.
	 * @return True if a '..' segment is present.
	 */
	private static boolean hasParentSegment(String name) {
		for (String part : name.split("[/\\\\]")) {
			if (part.equals("..")) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Get the parent mapping service.
	 * 
	 * @return The mapping service.
	 */
	final MappingService getService() {
		return this.service;
	}

	/**
	 * Get a free resource identifier.
	 * <p>
	 * Identifiers are not reused and integrity between two sessions is not
	 * ensured.
	 * 
	 * @param resourceFileName
	 *            File name of the resource.
	 * @return The resource identifier.
	 */
	public final Long getFreeResourceIdentifier(String resourceFileName) {
		// Ids start at 1 and grow by one per call, shared by the datasets and projects of the
		// session: three calls give 1, 2, 3.
		Long id = 1L + this.identifierCounter++;
		Message.print("MappingSession", "Identifier for '" + resourceFileName
				+ "' : " + id);
		return id;
	}

	/**
	 * Add a new resource.
	 * 
	 * @param resource
	 *            Resource to add.
	 */
	final void addResource(AResource resource) {
		this.resources.add(resource);
	}

	/**
	 * Get all the known resources.
	 * 
	 * @return All the known resources.
	 */
	final ArrayList<AResource> getResources() {
		// The session's own list is returned, so changes made through it alter the session.
		return this.resources;
	}

	/**
	 * Check if a resource is already contained a group of resources.
	 * 
	 * @param resource
	 *            Resource to test.
	 * @return True if the resource is contained in a group.
	 */
	final boolean containsResource(AResource resource) {
		// A resource counts as grouped only when a group in this session's list contains it; any
		// other resource is top level.
		for (AResource item : this.resources) {
			if (item instanceof AResourceGroup) {
				if (((AResourceGroup) item).containsResource(resource)) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Get all resources outside a group.
	 * 
	 * @return The resources.
	 */
	final ArrayList<AResource> getTopLevelResources() {
		ArrayList<AResource> resources = new ArrayList<AResource>();
		for (AResource resource : this.resources) {
			if (!containsResource(resource)) {
				resources.add(resource);
			}
		}
		return resources;
	}

	/**
	 * Get a resource stored in a session by its identifier.
	 * 
	 * @param resourceId
	 *            Identifier of the resource to find.
	 * @return The resource if found and null otherwise.
	 */
	final AResource getResourceById(Long resourceId) {
		// Linear scan in which the first resource with the id wins.
		for (AResource resource : this.resources) {
			if (resource.getResource().id.longValue() == resourceId
					.longValue()) {
				return resource;
			}
		}
		return null;
	}

	/**
	 * Get the basemap resource.
	 * 
	 * @return The resource if found and null otherwise.
	 */
	final AResource getBasemap() {
		// The first match in current list order wins, so the order set by sortResources decides
		// among several.
		for (AResource resource : this.resources) {
			if (resource.isBasemap()) {
				return resource;
			}
		}
		return null;
	}

	/**
	 * Get the DEM resource.
	 * 
	 * @return The resource if found and null otherwise.
	 */
	final AResource getDem() {
		// Uses the same first-match rule as getBasemap.
		for (AResource resource : this.resources) {
			if (resource.isDem()) {
				return resource;
			}
		}
		return null;
	}

	/**
	 * Sort the resources in the mapping session.
	 * 
	 * @param key
	 *            Value used to sort the resources.
	 */
	final void sortResources(String key) {
		// A null key leaves the order unchanged.
		if (key == null) {
			return;
		}
		Collections.sort(this.resources, new ResourceSorter(key));
	}

	final Login getLogin() {
		return this.login;
	}

	final Organisation getOrganisation() {
		return this.user.organisation;
	}

	final PublicationSetup getSetup() {
		return this.setup;
	}

	final int getSetupId() {
		return this.setupId;
	}

	/**
	 * Until this is called, setup is null and no publication or workspace can be created.
	 */
	final void setPublication(PublicationSetup setup, int setupId) {
		this.setup = setup;
		this.setupId = setupId;
	}

	final MappingPublication createPublication(Long id) {
		if (setup == null) {
			return null;
		}
		// Only id 1 is served, matching the id written by MappingPublication.toJson.
		if (id.longValue() == 1L) {
			return new MappingPublication(this, setup);
		}
		return null;
	}

	final MappingWorkspace createWorkspace(Long id) {
		if (setup == null) {
			return null;
		}
		if (id.longValue() == 1L) {
			return new MappingWorkspace(this, setup);
		}
		return null;
	}

}
