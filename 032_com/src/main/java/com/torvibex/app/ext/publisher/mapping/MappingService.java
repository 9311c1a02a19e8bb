/*
 * Registers mapping sessions by access token and answers storage-service callbacks on their
 * behalf. load attaches a MappingOperations handler to each configured HTTP service and makes this
 * object the context of the "MappingServiceStorage" service. Incoming calls look up the session by
 * token and delegate to it. Missing sessions are reported through status_code as 404, or by a
 * RuntimeException for file-name mapping. Every access to the session map synchronises on the map
 * itself.
 */
package com.torvibex.app.ext.publisher.mapping;

import com.torvibex.mapping3d.model.resource.Resource;
import com.torvibex.mapping3d.model.resource.StorageSpace;
import com.torvibex.mapping3d.model.user.User;
import com.torvibex.mapping3d.service.storage.StorageContext;
import com.torvibex.mapping3d.service.storage.StorageService;
import com.torvibex.tool.Strings;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.mutable.MInteger;
import com.torvibex.tool.network.I_ServiceContainer;
import com.torvibex.tool.network.I_ServiceProvider;
import com.torvibex.tool.network.ServiceDataPath;
import com.torvibex.tool.network.ServiceDeclaration;
import com.torvibex.tool.setting.Settings;
import com.torvibex.toolx.network.interfaces.http.server.HTTPService;

import java.util.TreeMap;

/**
 * The mapping service manages storage sessions.
 * 
 */
public final class MappingService implements StorageContext, I_ServiceProvider {

	/**
	 * The service container to which the service is attached.
	 */
	private I_ServiceContainer container;

	/**
	 * The declaration under which the service was loaded.
	 */
	private ServiceDeclaration declaration;

	/**
	 * The storage path associate to the service.
	 */
	private ServiceDataPath dataPath;

	/**
	 * The storage sessions contained within the service.
	 */
	private TreeMap<String, StorageServiceSession> sessions;

	/**
	 * Get the container to which the service is attached.
	 * 
	 * @return The container.
	 */
	final I_ServiceContainer getContainer() {
		return this.container;
	}

	/**
	 * Create the mapping service.
	 */
	public MappingService() {
		// The map exists from construction, so sessions can be added before load; load and unload
		// both clear it.
		this.sessions = new TreeMap<String, StorageServiceSession>();
	}

	/**
	 * Add a new session.
	 * 
	 * @param session
	 *            New session.
	 */
	public final void addSession(StorageServiceSession session) {
		synchronized (this.sessions) {
			// A session with the same access token replaces the earlier entry.
			this.sessions.put(session.getAccessToken(), session);
		}
	}

	/**
	 * Remove an existing session.
	 * 
	 * @param session
	 *            Session to remove.
	 */
	public final void removeSession(StorageServiceSession session) {
		synchronized (this.sessions) {
			this.sessions.remove(session.getAccessToken());
		}
	}

	/**
	 * Find a session.
	 * <p>
	 * Update the session last access time.
	 * 
	 * @param token
	 *            Session token.
	 * @return The session if found and null otherwise.
	 */
	public final StorageServiceSession findSession(String token) {
		synchronized (this.sessions) {
			// A successful lookup also refreshes the session's access time.
			StorageServiceSession session = this.sessions.get(token);
			if (session != null) {
				session.updateAccessTime();
			}
			return session;
		}
	}

	/**
	 * Find a mapping session.
	 * <p>
	 * Update the session last access time.
	 * 
	 * @param token
	 *            Session token.
	 * @return The session if found and null otherwise.
	 */
	final MappingSession findMappingSession(String token) {
		synchronized (this.sessions) {
			StorageServiceSession session = this.sessions.get(token);
			// The instanceof test is also false for null, so a missing token and a non-mapping
			// session both return null without refreshing the access time.
			if (!(session instanceof MappingSession)) {
				return null;
			}
			if (session != null) {
				session.updateAccessTime();
			}
			return (MappingSession) session;
		}
	}

	@Override
	public final void load(I_ServiceContainer parent,
			ServiceDeclaration declaration) throws Exception {
		Message.print("MappingService", "Loading the mapping service");
		this.container = parent;
		this.declaration = declaration;
		this.dataPath = new ServiceDataPath(declaration);
		synchronized (this.sessions) {
			this.sessions.clear();
		}
		// The property defaults to "HttpsService" and may list several names separated by commas.
		String httpNames = declaration.getStartProperties().getProperty(
				"http-service-name", "HttpsService");
		Message.print("MappingService",
				"The mapping service configuration uses http service names '"
						+ httpNames + "'");
		// An explicitly empty property attaches the operations to no HTTP service.
		if (httpNames.length() > 0) {
			String[] httpNameTab = Strings.split(httpNames, ",");
			for (String httpName : httpNameTab) {
				// Each named service gets its own MappingOperations instance bound to this
				// service; names not found in the container are logged and skipped.
				HTTPService http = (HTTPService) this.container.find(httpName);
				if (http == null) {
					Message.printError("MappingService",
							"Failed to find the HTTP service '" + httpName
									+ "' to attach to");
					continue;
				}
				http.getProtocolHandler().addOperation(
						new MappingOperations(this));
				Message.print("MappingService",
						"Added mapping operations to HTTP service '"
								+ httpName + "'");
			}
		}
		StorageService storage = (StorageService) this.container
				.find("MappingServiceStorage");
		// A missing storage service is only logged, so load still completes without the storage
		// context set.
		if (storage == null) {
			Message.printError("MappingService",
					"Failed to find the storage service");
		} else {
			storage.setContext(this);
		}
	}

	@Override
	public final void unload() throws Exception {
		Message.print("MappingService", "Unloading the mapping service");
		this.container = null;
		this.declaration = null;
		synchronized (this.sessions) {
			this.sessions.clear();
		}
	}

	@Override
	public final Object process(Object object) throws Exception {
		// Null requests yield null; any other object is rejected with an exception naming its
		// class.
		if (object == null) {
			return null;
		}
		throw new RuntimeException(
				"MappingService : Illegal request (class is '"
						+ object.getClass().getName() + "')");
	}

	@Override
	public final User getUserInfo(String access_token, MInteger status_code)
			throws Exception {
		StorageServiceSession session = findSession(access_token);
		if (session == null) {
			Message.printError("MappingService",
					"Failed to find mapping session '" + access_token + "'");
			status_code.set(404);
			return null;
		}
		// A session without a user is still answered with status 200, but with
		// StorageService.USER_CONCURRENT.
		if (session.getUser() == null) {
			status_code.set(200);
			return StorageService.USER_CONCURRENT;
		}
		status_code.set(200);
		return session.getUser();
	}

	@Override
	public final Resource getResource(String access_token, Long storage_id,
			Long level, MInteger status_code) throws Exception {
		StorageServiceSession session = findSession(access_token);
		if (session == null) {
			Message.printError("MappingService",
					"Failed to find mapping session '" + access_token + "'");
			status_code.set(404);
			return null;
		}
		Resource resource = session.findResource(storage_id);
		if (resource == null) {
			Message.printError("MappingService",
					"Failed to find mapping resource '" + storage_id + "'");
			status_code.set(404);
			return null;
		}
		status_code.set(200);
		return resource;
	}

	@Override
	public final StorageSpace getStorageSpace(String access_token,
			Resource entity, User user, MInteger status_code) throws Exception {
		// Only the AResource.STORAGE_SPACE_ID space is answered, as a newly built space with code
		// and name "publisher"; any other id gives null.
		if (entity.storage_spaceId.longValue() == AResource.STORAGE_SPACE_ID
				.longValue()) {
			StorageSpace space = new StorageSpace();
			space.id = AResource.STORAGE_SPACE_ID;
			space.code = "publisher";
			space.name = "publisher";
			return space;
		}
		return null;
	}

	@Override
	public final String toAbsoluteFileName(String storage_id,
			Long storage_space_id, String declaration_filename)
			throws Exception {
		// System resources resolve under the system path; for example "styles/a.json" becomes that
		// path plus "styles/a.json", while "../a.json" throws.
		if (storage_space_id.equals(Resource.SYSTEM_RESOURCE_ID)) {
			String systemPath = Settings
					.replaceMetaMappings("<SYSTEMPATH>/");
			if (hasParentSegment(declaration_filename)) {
				throw new RuntimeException(
						"MappingService : Declaration filename '"
								+ declaration_filename
								+ "' should not leave the system directory");
			}
			return systemPath + declaration_filename;
		} else {
			// For other spaces, storage_id is treated as a session token, and the session maps its
			// declaration directory to its resource directory.
			StorageServiceSession session = findSession(storage_id);
			if (session == null) {
				throw new RuntimeException(
						"MappingService : Failed to find mapping session '"
								+ storage_id + "'");
			}
			return session.toAbsoluteFileName(storage_space_id,
					declaration_filename);
		}
	}

	@Override
	public final String fromAbsoluteFileName(String storage_id,
			Long storage_space_id, String resource_filename) throws Exception {
		if (storage_space_id.equals(Resource.SYSTEM_RESOURCE_ID)) {
			String systemPath = Settings
					.replaceMetaMappings("<SYSTEMPATH>/");
			// Assumes resource_filename begins with the system path, and cuts off that many
			// leading characters.
			return resource_filename.substring(systemPath.length());
		} else {
			StorageServiceSession session = findSession(storage_id);
			if (session == null) {
				throw new RuntimeException(
						"MappingService : Failed to find mapping session '"
								+ storage_id + "'");
			}
			return session.fromAbsoluteFileName(storage_space_id,
					resource_filename);
		}
	}

	@Override
	public final boolean allowsResourceUploads() {
		return false;
	}

	private static boolean hasParentSegment(String name) {
		// Splits on forward and back slashes and matches whole segments, so "a/../b" is true but
		// "a..b" is false.
		for (String part : name.split("[/\\\\]")) {
			if (part.equals("..")) {
				return true;
			}
		}
		return false;
	}

}
