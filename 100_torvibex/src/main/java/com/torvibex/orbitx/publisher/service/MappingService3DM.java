package com.torvibex.orbitx.publisher.service;

import com.torvibex.app.ext.publisher.mapping.MappingService;
import com.torvibex.app.ext.publisher.util.Version;
import com.torvibex.mapping3d.model.bookmark.Bookmark;
import com.torvibex.mapping3d.model.publication.Publication;
import com.torvibex.mapping3d.model.resource.Resource;
import com.torvibex.mapping3d.model.user.User;
import com.torvibex.mapping3d.model.user.UserGroup;
import com.torvibex.orbitx.publisher.log.LogManager;
import com.torvibex.orbitx.publisher.log.Logging;
import com.torvibex.orbitx.publisher.log.LoggingTimer;
import com.torvibex.orbitx.publisher.util.rest.RestException;
import com.torvibex.services.database.DatabaseService;
import com.torvibex.services.database.request.GetConfigurationReply;
import com.torvibex.services.database.request.GetConfigurationRequest;
import com.torvibex.services.database.request.SetConfigurationRequest;
import com.torvibex.services.database.request.TestDataSourceReply;
import com.torvibex.services.database.request.TestDataSourceRequest;
import com.torvibex.services.license.LicenseService;
import com.torvibex.services.login.LoginService;
import com.torvibex.services.login.publics.LoginResult;
import com.torvibex.services.login.request.GetStatusReply;
import com.torvibex.services.login.request.GetStatusRequest;
import com.torvibex.services.user.UserService;
import com.torvibex.tool.Files;
import com.torvibex.tool.Numbers;
import com.torvibex.tool.Strings;
import com.torvibex.tool.Times;
import com.torvibex.tool.Versions;
import com.torvibex.tool.connection.DataSource;
import com.torvibex.tool.connection.DataSourceDriver;
import com.torvibex.tool.io.FileSystem;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.network.CheckReply;
import com.torvibex.tool.network.CheckRequest;
import com.torvibex.tool.network.GetVersionReply;
import com.torvibex.tool.network.GetVersionRequest;
import com.torvibex.tool.network.I_ServiceContainer;
import com.torvibex.tool.network.I_ServiceListener;
import com.torvibex.tool.network.I_ServiceProvider;
import com.torvibex.tool.network.ServiceDataPath;
import com.torvibex.tool.network.ServiceDeclaration;
import com.torvibex.tool.setting.Settings;
import com.torvibex.tool.setting.StringEncoder;
import com.torvibex.tool.start.Start;
import com.torvibex.tool.table.ColumnFilter;
import com.torvibex.tool.table.I_QueryResult;
import com.torvibex.tool.table.I_Table;
import com.torvibex.tool.table.RowFilter;
import com.torvibex.tool.table.RowFilterRestriction;
import com.torvibex.tool.test.TestResult;
import com.torvibex.tool.test.Testable;
import com.torvibex.tool.timer.Timer;
import com.torvibex.toolx.network.interfaces.http.server.HTTPService;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStream;
import java.io.StringReader;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * The 3DM publisher mapping service.
 */
public final class MappingService3DM implements I_ServiceListener,
		I_ServiceProvider, Testable, Timer.Listener {

	/** File for the admin password configuration setting. */
	private static String adminPasswordFileName = "adminpwd.ini";

	/** Configuration key name for the current version of the database. */
	public static final String CONFIG_DATA_VERSION = "data.version";

	/** Configuration key name for logging enabled state. */
	public static final String CONFIG_LOGGING_ENABLED = "logging.enabled";

	/** Configuration key name for logging data source name. */
	public static final String CONFIG_LOGGING_DATASOURCENAME = "logging.datasourcename";

	/** Configuration key name for the admin allowed ips. */
	public static final String CONFIG_ADMIN_IP = "service.admin.ip";

	/** Publication - Support name */
	public static final String CONFIG_PUBLICATION_SUPPORT_NAME = "publication.support.name";

	/** Publication - Support email */
	public static final String CONFIG_PUBLICATION_SUPPORT_EMAIL = "publication.support.email";

	/** Logo link used in organizations. */
	public static final String CONFIG_ORGANISATION_LOGO = "organisation.logo";

	/** Indicates whether warning thresholds have to be monitored. */
	public static final String CONFIG_THRESHOLD_ENABLED = "warning.threshold.enabled";

	/** Bandwidth usage threshold for publications. */
	public static final String CONFIG_THRESHOLD_PUBLICATION = "warning.threshold.publication";

	/** Bandwidth usage threshold for the publisher. */
	public static final String CONFIG_THRESHOLD_PUBLISHER = "warning.threshold.publisher";

	/** Service container reference. */
	private I_ServiceContainer container;

	/** Service declaration for this service. */
	private ServiceDeclaration declaration;

	/** The wwwroot loaded from the HTTP service declaration. */
	private String httpRoot;

	/** The data path used by this service for storing data. */
	private ServiceDataPath dataPath;

	/** True if the services have been successfully put online. */
	private boolean servicesOnline;

	/** The login tracking component. */
	private SessionManager sessionManager;

	/** The log system. */
	private LogManager logManager;

	/** A list of configured entity managers. */
	private Map<Class, EntityManager> entityManagers;

	/** A reference to the mapping service if it is present. */
	private MappingService mappingService;

	/** Mapping operations. */
	private MappingOperations mappingOperations;

	/** "null" admin user object to be used for god-like tasks. */
	private User adminUser;

	/** The service configuration. */
	private Properties configuration;

	/** Timer for logging. */
	private LoggingTimer loggingTimer;

	/** Lock on DB operations. */
	private static Object lock = new Object();

	/** Status of logging creation. */
	private boolean loggingChecked = false;

	/**
	 * Building using default constructor.
	 */
	public MappingService3DM() {
	}

	/**
	 * Returns the service declaration for this service.
	 * 
	 * @return A service declaration.
	 */
	public final ServiceDeclaration getServiceDeclaration() {
		return declaration;
	}

	/**
	 * Returns the log manager instance. It is used to manage logs and display
	 * statistics.
	 * 
	 * @return A log manager reference.
	 */
	public final LogManager getLogManager() {
		return logManager;
	}

	/**
	 * Upgrade outdated data files.
	 * 
	 * @throws Exception
	 *             An exception which occurred while updating data files.
	 */
	private void upgradeDataFiles() throws Exception {
		// The managers must already be loaded; load calls this only after all five are registered
		// and validated.
		PublicationManager publicationManager = (PublicationManager) findEntityManager(Publication.class);
		BookmarkManager bookmarkManager = (BookmarkManager) findEntityManager(Bookmark.class);
		UserManager userManager = (UserManager) findEntityManager(User.class);

		// Get the current version of data files.
		Version currentVersion = Version.parse(configuration.getProperty(
				CONFIG_DATA_VERSION, "0.0.0"));

		// Upgrade 1 : 21.10

		Version upgrade1 = Version.parse("21.10.0");
		// currentVersion defaults to 0.0.0 when data.version is missing, so a new or unreadable
		// configuration runs every step.
		Version upgrade2 = Version.parse("22.5.0");
		Version upgrade3 = Version.parse("22.6.0");
		Version upgrade4 = Version.parse("22.7.0");

		// Each step runs only when the version read at the start is older than that step's
		// version. Each step records its own version when done, so an interrupted run resumes at
		// the first step not yet recorded. Example: a stored "22.5.0" runs only steps 3 and 4.
		if (currentVersion.before(upgrade1)) {

			// This upgrade aims at removing "0" values from concurrent use
			// limits for publications and replacing them by actual "null"
			// values.
			Publication[] publications = publicationManager.list();
			// Zero limits become null, and only publications that actually changed are written,
			// through updateUnsafe.
			for (Publication publication : publications) {
				boolean doRefresh = false;
				if (publication.concurrentUseMin != null
						&& publication.concurrentUseMin == 0) {
					doRefresh = true;
					publication.concurrentUseMin = null;
				}
				if (publication.concurrentUseMax != null
						&& publication.concurrentUseMax == 0) {
					doRefresh = true;
					publication.concurrentUseMax = null;
				}
				try {
					if (doRefresh) {
						publicationManager.updateUnsafe(publication);
					}
				} catch (Exception e) {
					Message.printError("MappingService3DM", e,
							"Error saving publication: " + publication);
				}
			}

			// Store the applied data version.
			Properties newConfig = getConfiguration();
			newConfig.setProperty(CONFIG_DATA_VERSION, upgrade1.toString());
			try {
				updateConfiguration(newConfig);
			} catch (Exception e) {
				Message.printError("MappingService3DM", e,
						"Error updating configuration: " + newConfig);
				// Rethrowing stops the remaining steps and the service load. Per-entity errors in
				// the loop above are only logged, so the version is recorded even if some entries
				// could not be saved.
				throw e;
			}
		}

		// Upgrade 2 : 22.5

		if (currentVersion.before(upgrade2)) {

			// This upgrade aims at filling in the new "user" field of the
			// bookmark object.
			Bookmark[] bookmarks = bookmarkManager.list();
			for (Bookmark bookmark : bookmarks) {
				if (bookmark.createdByUser == null) {
					// Skip bookmarks without a creating user.
					continue;
				}
				try {
					// If the user that created the bookmark is the same as the
					// owner of the publication, there is no need to store the
					// "user" reference in the bookmark object.
					Publication publication = publicationManager
							.findById(bookmark.publication.id);
					// Rule: a bookmark whose creator owns the publication keeps no user reference,
					// and any other bookmark refers to its creator. This step writes only
					// bookmarks that do not already follow the rule.
					if (publication.createdByUser.id == bookmark.createdByUser.id
							&& bookmark.user != null) {
						bookmark.user = null;
						bookmarkManager.update(bookmark);
					} else if (publication.createdByUser.id != bookmark.createdByUser.id
							&& (bookmark.user == null
							|| bookmark.user.id != bookmark.createdByUser.id)) {
						bookmark.user = bookmark.createdByUser;
						bookmarkManager.update(bookmark);
					}
				} catch (Exception e) {
					Message.printError("MappingService3DM", e,
							"Error saving bookmark: " + bookmark);
				}
			}

			// This upgrade aims at filling in the new "passwordLastModified"
			// field for existing users.
			User[] users = (User[]) userManager.list();
			for (User user : users) {
				if (user.passwordLastModified == null) {
					try {
						// Users without the field get the time of the upgrade, not their real
						// password change time.
						user.passwordLastModified = new Long(
								Times.currentTimeMillis());
						userManager.update(user);
					} catch (Exception e) {
						Message.printError("MappingService3DM", e,
								"Error saving user: " + user);
					}
				}
			}

			// Store the applied data version.
			Properties newConfig = getConfiguration();
			newConfig.setProperty(CONFIG_DATA_VERSION, upgrade2.toString());
			try {
				updateConfiguration(newConfig);
			} catch (Exception e) {
				Message.printError("MappingService3DM", e,
						"Error updating configuration: " + newConfig);
				throw e;
			}
		}

		// Upgrade 3 : 22.6

		// Populate last login fields of the user table.
		if (currentVersion.before(upgrade3)) {

			User[] users = (User[]) userManager.list();
			for (User user : users) {

				// Get the table and build the request.
				I_Table table = logManager
						.getTable("log_publisher_publication_logins");
				RowFilter rowFilter = new RowFilter();
				// Matches log rows for this user's username only and reads just the timestamp
				// column.
				String[] array = new String[] { user.username };
				rowFilter.addRestriction(new RowFilterRestriction("username",
						"in", array));
				
				try {
					ColumnFilter columnFilter = new ColumnFilter();
					columnFilter.addColumnName("timestamp");
					I_QueryResult result = table.query(4,
							columnFilter, rowFilter, null);
					// A null result leaves lastLogin as it was.
					if (result != null) {
						user.lastLogin = result.getLong(1);
						userManager.update(user);
					}
				} catch (Exception e) {
					Message.printError("MappingService3DM", e,
							"Error reading publication login table.");
				}

			}

			// Store the applied data version.
			Properties newConfig = getConfiguration();
			newConfig.setProperty(CONFIG_DATA_VERSION, upgrade3.toString());
			try {
				updateConfiguration(newConfig);
			} catch (Exception e) {
				Message.printError("MappingService3DM", e,
						"Error updating configuration: " + newConfig);
				throw e;
			}
		}

		// Upgrade 4 : 22.7

		if (currentVersion.before(upgrade4)) {

			// This upgrade resets the "user" field of the bookmark object.
			Bookmark[] bookmarks = bookmarkManager.list();
			// Same rule as step 2, but every bookmark with a creator is written again, whether or
			// not it already follows the rule.
			for (Bookmark bookmark : bookmarks) {
				if (bookmark.createdByUser == null) {
					// Skip bookmarks without a creating user.
					continue;
				}
				try {
					// If the user that created the bookmark is the same as the
					// owner of the publication, there is no need to store the
					// "user" reference in the bookmark object.
					Publication publication = publicationManager
							.findById(bookmark.publication.id);
					if (publication.createdByUser.id == bookmark.createdByUser.id) {
						bookmark.user = null;
						bookmarkManager.update(bookmark);
					} else {
						bookmark.user = bookmark.createdByUser;
						bookmarkManager.update(bookmark);
					}
				} catch (Exception e) {
					Message.printError("MappingService3DM", e,
							"Error saving bookmark: " + bookmark);
				}
			}

			// Store the applied data version.
			Properties newConfig = getConfiguration();
			newConfig.setProperty(CONFIG_DATA_VERSION, upgrade4.toString());
			try {
				updateConfiguration(newConfig);
			} catch (Exception e) {
				Message.printError("MappingService3DM", e,
						"Error updating configuration: " + newConfig);
				throw e;
			}
		}

		Message.print("MappingService3DM", "Data files ready.");
	}

	/**
	 * Returns a copy of the service configuration. Changing properties of this
	 * object does not imply it being updated in the main configuration file.
	 * 
	 * @return The service configuration.
	 */
	public final Properties getConfiguration() {
		// A clone, so callers can edit it and pass it to updateConfiguration without altering the
		// live configuration before it is saved.
		return (Properties) configuration.clone();
	}

	/**
	 * Updates the service configuration.
	 * 
	 * @param properties
	 *            The new configuration.
	 * @throws Exception
	 *             An exception which occurred while attempting to save the new
	 *             configuration to disk.
	 */
	public final void updateConfiguration(Properties properties)
			throws Exception {
		// Written to disk before the in-memory copy is replaced, so a failed write leaves the
		// current configuration and logging settings unchanged.
		OutputStream out = FileSystem.openOutputStream(dataPath.getPath()
				+ "/configuration.ini");
		try {
			properties.store(out, "3DM Publisher Configuration File");
		} finally {
			out.close();
		}
		configuration = properties;
		// Logging settings follow every saved configuration change.
		applyLoggingConfiguration();
	}

	/**
	 * Applies logging configuration.
	 */
	private void applyLoggingConfiguration() {
		// A missing logging.enabled uses the default false.
		logManager.setEnabled(Numbers.getBoolean(configuration
				.getProperty(CONFIG_LOGGING_ENABLED), false));
		logManager.setDataSourceName(configuration
				.getProperty(CONFIG_LOGGING_DATASOURCENAME));
	}

	/**
	 * Loads the admin password.
	 * 
	 * @return The admin password.
	 */
	public final String loadAdminPwd() throws Exception {
		String pwdFile = new File(dataPath.getPath(), adminPasswordFileName)
				.getAbsolutePath();

		// Load the password file.
		String password = PasswordUtil.hashPassword("" + new SecureRandom().nextDouble());
		if (!FileSystem.fileExists(pwdFile)) {
			Message.printError("MappingService3DM", "Admin password not defined!!");
		} else {
			password = Files.readText(new File(pwdFile));
			// A file written as "plain:<password>" is hashed and rewritten on first load, so the
			// clear text stays on disk only until the service starts.
			if (password.startsWith("plain:")) {
				password = PasswordUtil.hashPassword(password.substring("plain:"
						.length()));
				Files.writeText(new File(pwdFile), password);
			}
		}

		return password;
	}

	/**
	 * Saves the admin password.
	 * 
	 * @param newPassword
	 *            The new admin password.
	 * @throws Exception
	 *             An exception which occurred while storing the new password.
	 */
	public final void saveAdminPassword(String newPassword) throws Exception {
		String pwdFile = new File(dataPath.getPath(), adminPasswordFileName)
				.getAbsolutePath();
		String passwordHash = PasswordUtil.hashPassword(newPassword);
		Files.writeText(new File(pwdFile), passwordHash);
		// Keeps the in-memory admin user in line with the file, so the new password applies
		// without reloading.
		adminUser.password = passwordHash;
	}

	/**
	 * Returns the credentials to use when establishing connections to the EOS.
	 * 
	 * @return String array, where positions 0 and 1 hold the username and
	 *         password to use respectively.
	 */
	public final String[] getEOSCredentials() {
		// Either entry is null when its start property is missing.
		String username = this.declaration.getStartProperties().getProperty(
				"EOSUsername");
		String password = this.declaration.getStartProperties().getProperty(
				"EOSPassword");

		return new String[] { username, password };
	}

	/**
	 * Loads a reference to the mapping service if it is available.
	 * 
	 * @return The mapping service.
	 */
	public final MappingService getMappingServiceAPI() {
		String mappingServiceName = this.declaration.getStartProperties()
				.getProperty("mapping-service-name", "MappingServiceAPI");
		Message.print("MappingService3DM",
				"The mapping service configuration uses mapping service name '"
						+ mappingServiceName + "'");
		if (mappingServiceName != null) {
			MappingService service = (MappingService) this.container
					.find(mappingServiceName);
			// On failure, the mapping service found earlier, possibly null, is returned.
			if (service == null) {
				Message.printError("MappingService3DM",
						"Failed to find the mapping service '"
								+ mappingServiceName + "'");
			} else {
				mappingService = service;
			}
		}

		return mappingService;
	}

	/**
	 * Retrieves and returns the service from the OrbitX container.
	 * 
	 * @return An instance of the DatabaseService.
	 * @throws Exception
	 *             An exception which occurred while querying the server.
	 */
	private DatabaseService getDatabaseService() throws Exception {
		DatabaseService service = (DatabaseService) this.container
				.find("DatabaseService");
		if (service == null) {
			// These getters throw a 404 RestException when the service is absent, unlike
			// getHTTPService, which returns null.
			throw new RestException(404, "not_found",
					"The server cannot find the database service.");
		}

		return service;
	}

	/**
	 * Retrieves and returns the service from the OrbitX container.
	 * 
	 * @return An instance of the LicenseService.
	 * @throws Exception
	 *             An exception which occurred while querying the server.
	 */
	public final LicenseService getLicenseService() throws Exception {
		LicenseService service = (LicenseService) this.container
				.find("LicenseService");
		if (service == null) {
			throw new RestException(404, "not_found",
					"The server cannot find the license service.");
		}

		return service;
	}

	/**
	 * Retrieves and returns the service from the OrbitX container.
	 * 
	 * @return An instance of the UserService.
	 * @throws Exception
	 *             An exception which occurred while querying the server.
	 */
	public final UserService getUserService() throws Exception {
		UserService service = (UserService) this.container.find("UserService");
		if (service == null) {
			throw new RestException(404, "not_found",
					"The server cannot find the user service.");
		}

		return service;
	}

	/**
	 * Retrieves and returns the service from the OrbitX container.
	 * 
	 * @return An instance of the LoginService.
	 * @throws Exception
	 *             An exception which occurred while querying the server.
	 */
	public final LoginService getLoginService() throws Exception {
		LoginService service = (LoginService) this.container
				.find("LoginService");
		if (service == null) {
			throw new RestException(404, "not_found",
					"The server cannot find the login service.");
		}

		return service;
	}

	/**
	 * Retrieves an instance of the WMS publishing service.
	 * 
	 * @return The WMS publishing service instance.
	 */
	public final I_ServiceProvider getWMSPublishingService() throws Exception {
		I_ServiceProvider provider = container.find("WMSService");
		if (provider == null) {
			throw new RestException(404, "not_found",
					"The server cannot find the user service.");
		}

		return provider;
	}

	/**
	 * Retrieves an instance of the WFS publishing service.
	 * 
	 * @return The WFS publishing service instance.
	 */
	public final I_ServiceProvider getWFSPublishingService() throws Exception {
		I_ServiceProvider provider = container.find("WFSService");
		if (provider == null) {
			throw new RestException(404, "not_found",
					"The server cannot find the user service.");
		}

		return provider;
	}

	/**
	 * Looks for the entity manager with the given entity class. It returns null
	 * if it is not found.
	 * 
	 * @param <T>
	 *            Class of the entities managed by the searched manager.
	 * @param entityClass
	 *            Class of the entity.
	 * @return The entity manager, or null if it is not found.
	 */
	public final <T> EntityManager<T> findEntityManager(Class<T> entityClass) {
		return entityManagers.get(entityClass);
	}

	/**
	 * Looks for the entity manager with the given entity name. It returns null
	 * if it is not found.
	 * 
	 * @param <T>
	 *            Class of the entities managed by the searched manager.
	 * @param entityName
	 *            Name of the entity.
	 * @return The entity manager, or null if it is not found.
	 */
	public final <T> EntityManager<T> findEntityManagerByName(String entityName) {
		for (EntityManager entityManager : entityManagers.values()) {
			// Returns the first match in HashMap iteration order, which is unspecified if two
			// managers share a name.
			if (Strings.equals(entityManager.getEntityName(), entityName)) {
				return entityManager;
			}
		}

		return null;
	}

	/**
	 * Returns the session manager. It is used to manage publisher sessions
	 * after logins.
	 * 
	 * @return A reference to the session manager.
	 */
	public final synchronized SessionManager getSessionManager() {
		if (sessionManager == null) {
			sessionManager = new SessionManager(this);
		}
		return sessionManager;
	}

	/**
	 * Returns the supported content types.
	 * 
	 * @return The content types.
	 */
	public final String[] getSupportedContentTypes() {
		// A new array per call, so callers may modify it.
		return new String[] { "application/json", "application/xml" };
	}

	/**
	 * Returns the "data/service_name" directory where service data is to be
	 * stored.
	 * 
	 * @return A directory object.
	 */
	public final File getServiceDataPath() {
		return dataPath.getPath();
	}

	/**
	 * Loads the service: configuration, data directories, entity managers,
	 * logging timer and HTTP operations.
	 */
	public final void load(I_ServiceContainer container,
			ServiceDeclaration declaration) throws Exception {
		this.container = container;
		this.declaration = declaration;
		this.dataPath = new ServiceDataPath(declaration);
		this.declaration = declaration;

		Message.print("MappingService3DM", "Data directory is "
				+ dataPath.getPath());

		// Initialize the log manager. This must be done first...

		File logDir = new File(dataPath.getPath(), "logs");
		// The directory is created before the log manager, which uses it as its backup log
		// directory. An already existing directory is accepted.
		logDir.mkdir();
		logManager = new LogManager();
		logManager.setBackupLogDirectory(logDir);

		// Register new tables with their format.
		Logging.registerDefaultTables(logManager);

		// Declare this service as a listener of the service container.
		this.container.addListener(this);

		// If the file is missing or unreadable, the error is logged and loading continues with an
		// empty configuration. Logging then stays off and every data upgrade step runs.
		configuration = new Properties();
		try {
			BufferedReader reader = FileSystem.readTextFile(dataPath.getPath()
					+ "/configuration.ini");
			configuration.load(reader);
			reader.close();
		} catch (Exception e) {
			Message.printError("MappingService3DM", e,
					"Error loading configuration.");
		}

		// Ensure that data directories are present.
		String pubDir = dataPath.getPath() + "/publications";
		String bookmarksDir = dataPath.getPath() + "/bookmarks";
		String configDir = dataPath.getPath() + "/config";

		if (!FileSystem.exists(pubDir)) {
			new File(pubDir).mkdir();
		}
		if (!FileSystem.exists(bookmarksDir)) {
			new File(bookmarksDir).mkdir();
		}
		if (!FileSystem.exists(configDir)) {
			new File(configDir).mkdir();
		}

		// Setup and load entity managers.

		// Creating a "null" admin user is mandatory for managing resources.
		adminUser = new User();
		// This admin user, with id 0 and the loaded password, is handed to UserManager, so it must
		// exist before any manager is created.
		adminUser.id = 0L;
		adminUser.username = "admin";
		adminUser.password = loadAdminPwd();

		HybridResources.getInstance().init(dataPath);

		entityManagers = new HashMap<Class, EntityManager>();
		// Managers load in this order: users, groups, resources, publications, bookmarks.
		// Cross-manager references are validated only after all five have loaded.
		UserManager userManager = new UserManager(this, adminUser, dataPath
				.getPath()
				+ "/config/user.xml");
		entityManagers.put(User.class, userManager);
		userManager.load();

		UserGroupManager userGroupManager = new UserGroupManager(
				this,
				dataPath.getPath() + "/config/usergroup.xml");
		entityManagers.put(UserGroup.class, userGroupManager);
		userGroupManager.load();

		ResourceManager resourceManager = new ResourceManager(
				this,
				dataPath.getPath() + "/config/resource.xml");
		entityManagers.put(Resource.class, resourceManager);
		resourceManager.load();

		PublicationManager publicationManager = new PublicationManager(this,
				pubDir);
		entityManagers.put(Publication.class, publicationManager);
		publicationManager.load();

		BookmarkManager bookmarkManager = new BookmarkManager(this,
				bookmarksDir);
		entityManagers.put(Bookmark.class, bookmarkManager);
		bookmarkManager.load();

		// Validates inter-manager references.
		publicationManager.validateReferences();
		userGroupManager.validateReferences();
		resourceManager.validateData();

		applyLoggingConfiguration();
		// Needs the loaded managers and the log manager, since step 3 reads a log table, so it
		// stays after both.
		upgradeDataFiles();

		// Start timer...
		loggingTimer = new LoggingTimer(LoggingTimer.INTERVAL_5_MINUTES);
		loggingTimer.addListener(this);
		loggingTimer.start();

		Message.print("MappingService3DM", "Service initialized.");

		// Create the publishing operations...
		mappingOperations = new MappingOperations(this);

		// Check if the http service is available and if one is available, add
		// our http services to it.
		HTTPService httpService = this.getHTTPService();
		// mappingOperations must exist before attaching, because attaching adds it to the HTTP
		// protocol handler.
		if (httpService != null) {
			this.attachHttpService();
		}
	}

	/**
	 * Returns the status of the EOS.
	 * 
	 * @return The login status reply.
	 * @throws Exception
	 *             An exception which occurred while trying to retrieve the
	 *             status.
	 */
	public final GetStatusReply getLoginStatus() throws Exception {
		String[] data = getEOSCredentials();
		LoginService service = getLoginService();

		// A separate EOS login is created for this call and closed in the finally block, even when
		// the status request fails.
		LoginResult result = service.createLogin(data[0], data[1], null, null,
				"EOSConsole", new Properties());
		if (!result.isSuccessful()) {
			// The failure code becomes the string error code of a 403 reply.
			throw new RestException(403, "" + result.getFailureCode(),
					"EOS Login failed: " + result.getFailureString());
		}

		try {
			GetStatusRequest request = new GetStatusRequest(result.getLogin()
					.getLoginId());
			GetStatusReply reply = (GetStatusReply) getLoginService().process(
					request);
			return reply;
		} finally {
			try {
				service.closeLogin(result.getLogin().getLoginId());
			} catch (Exception e) {
				Message.printError("MappingService3DM", e,
						"Error closing login.");
			}
		}
	}

	/**
	 * Removes duplicate drivers and data sources from the database
	 * configuration. Runs only once.
	 */
	protected final void checkDefaultLoggingDatasource() throws Exception {

		// Quick exit once the cleanup has been attempted.
		if (loggingChecked) {
			return;
		}

		// The static lock is shared by all instances and serializes every read-modify-write of the
		// database configuration, so two updates cannot read the same state and overwrite each
		// other.
		synchronized (MappingService3DM.lock) {

			// Set before any work, so the cleanup is attempted once even when the login or the
			// database update fails.
			loggingChecked = true;

			String[] data = getEOSCredentials();
			LoginService service = getLoginService();

			LoginResult result = service.createLogin(data[0], data[1], null,
					null, "EOSConsole", new Properties());
			if (!result.isSuccessful()) {
				throw new RestException(403, "" + result.getFailureCode(),
						"EOS Login failed: " + result.getFailureString());
			}

			try {

				// Read current data sources and drivers
				GetConfigurationRequest getConfigRequest = new GetConfigurationRequest(
						result.getLogin().getLoginId());
				GetConfigurationReply getConfigReply = (GetConfigurationReply) this
						.getDatabaseService().process(getConfigRequest);
				List<DataSourceDriver> dataSourceDrivers = new ArrayList<DataSourceDriver>();
				dataSourceDrivers.addAll(Arrays.asList(getConfigReply
						.getDrivers()));
				List<DataSource> dataSources = new ArrayList<DataSource>();
				dataSources.addAll(Arrays.asList(getConfigReply
						.getDataSources()));

				// Remove any possible duplicate...
				List<String> dsNames = new ArrayList<String>();
				for (DataSourceDriver dsd : dataSourceDrivers) {
					if (dsNames.indexOf(dsd.getName()) == -1) {
						dsNames.add(dsd.getName());
					}
				}
				// Keeps the first entry of each name and drops later ones. dsNames starts with
				// every distinct name once. The first entry with a name removes it from the list,
				// so a later entry with that name is no longer found and is removed. Example:
				// drivers A, B, A give names [A, B]; A is kept ([B]), B is kept ([]), the second A
				// is removed. The order of kept entries is unchanged.
				for (Iterator<DataSourceDriver> iter = dataSourceDrivers
						.iterator(); iter.hasNext();) {
					DataSourceDriver dsd = iter.next();
					if (dsNames.indexOf(dsd.getName()) >= 0) {
						dsNames.remove(dsd.getName());
					} else {
						iter.remove();
						Message.print("MappingService3DM", "Removed duplicate driver '"
								+ dsd.getName() + "'");
					}
				}
				List<String> dsSources = new ArrayList<String>();
				for (DataSource ds : dataSources) {
					if (dsSources.indexOf(ds.getName()) == -1) {
						dsSources.add(ds.getName());
					}
				}
				// Same first-occurrence rule as for drivers, applied to data sources by name.
				for (Iterator<DataSource> iter = dataSources.iterator(); iter
						.hasNext();) {
					DataSource ds = iter.next();
					if (dsSources.indexOf(ds.getName()) >= 0) {
						dsSources.remove(ds.getName());
					} else {
						iter.remove();
						Message.print("MappingService3DM", "Removed duplicate source '"
								+ ds.getName() + "'");
					}
				}

				// Store updated configuration back
				SetConfigurationRequest setConfigRequest = new SetConfigurationRequest(
						result.getLogin().getLoginId(), dataSourceDrivers,
						dataSources);
				this.getDatabaseService().process(setConfigRequest);

			} catch (Exception e) {
				Message.printError("MappingService3DM", e,
						"Error updating the database configuration!");
			} finally {
				try {
					service.closeLogin(result.getLogin().getLoginId());
				} catch (Exception e) {
					Message.printError("MappingService3DM", e,
							"Error closing login.");
				}
			}
		}
	}

	/**
	 * Retrieve the data source drivers
	 * 
	 * 
	 * @param session
	 * @return Array of the data source drivers.
	 * @throws Exception
	 */
	public final DataSourceDriver[] getDataSourceDrivers(
			MappingSession3DM session) throws Exception {
		synchronized (MappingService3DM.lock) {

			String dbLoginId = session.getEOSLoginId();

			GetConfigurationRequest getConfigHTTPRequest = new GetConfigurationRequest(
					dbLoginId);
			GetConfigurationReply getConfigHTTPReply = (GetConfigurationReply) this
					.getDatabaseService().process(getConfigHTTPRequest);
			DataSourceDriver[] drivers = getConfigHTTPReply.getDrivers();

			return drivers;
		}
	}

	/**
	 * Retrieve the data sources
	 * 
	 * @param session
	 * @return Array of data sources
	 * @throws Exception
	 */
	public final DataSource[] getDataSources(MappingSession3DM session)
			throws Exception {
		synchronized (MappingService3DM.lock) {

			String dbLoginId = session.getEOSLoginId();

			GetConfigurationRequest getConfigHTTPRequest = new GetConfigurationRequest(
					dbLoginId);
			GetConfigurationReply getConfigHTTPReply = (GetConfigurationReply) this
					.getDatabaseService().process(getConfigHTTPRequest);
			DataSource[] dataSources = getConfigHTTPReply.getDataSources();

			return dataSources;
		}
	}

	/**
	 * Tests a data source connection
	 * 
	 * @param session
	 * @param dataSourceName
	 * @return TestDataSourceReply
	 * @throws Exception
	 */
	public final TestDataSourceReply testDataSource(MappingSession3DM session,
			String dataSourceName) throws Exception {
		synchronized (MappingService3DM.lock) {

			String dbLoginId = session.getEOSLoginId();

			TestDataSourceRequest testDataSourceRequest = new TestDataSourceRequest(
					dbLoginId, dataSourceName);
			TestDataSourceReply testDataSourceReply = (TestDataSourceReply) this
					.getDatabaseService().process(testDataSourceRequest);

			return testDataSourceReply;
		}
	}

	/**
	 * Create a new data source
	 * 
	 * @param session
	 * @param dataSource
	 * @throws Exception
	 */
	public final void createDataSource(MappingSession3DM session,
			DataSource dataSource) throws Exception {
		synchronized (MappingService3DM.lock) {

			String dbLoginId = session.getEOSLoginId();
			GetConfigurationRequest getConfigRequest = new GetConfigurationRequest(
					dbLoginId);
			GetConfigurationReply getConfigReply = (GetConfigurationReply) this
					.getDatabaseService().process(getConfigRequest);
			// Drivers are passed back unchanged. Arrays.asList gives a fixed-size view, which is
			// enough since only the data source list is modified.
			List<DataSourceDriver> drivers = Arrays.asList(getConfigReply
					.getDrivers());
			List<DataSource> dataSources = new ArrayList<DataSource>();
			dataSources.addAll(Arrays.asList(getConfigReply.getDataSources()));
			// Names are not checked against existing entries, so a repeated name is stored as a
			// second entry.
			dataSources.add(dataSource);

			SetConfigurationRequest setConfigRequest = new SetConfigurationRequest(
					dbLoginId, drivers, dataSources);
			this.getDatabaseService().process(setConfigRequest);
		}
	}

	/**
	 * Update a data source
	 * 
	 * @param session
	 * @param oldDataSource
	 * @param newDataSource
	 * @throws Exception
	 */
	public final void updateDataSource(MappingSession3DM session,
			DataSource oldDataSource, DataSource newDataSource)
			throws Exception {
		synchronized (MappingService3DM.lock) {

			String dbLoginId = session.getEOSLoginId();
			GetConfigurationRequest getConfigRequest = new GetConfigurationRequest(
					dbLoginId);
			GetConfigurationReply getConfigReply = (GetConfigurationReply) this
					.getDatabaseService().process(getConfigRequest);
			List<DataSourceDriver> drivers = Arrays.asList(getConfigReply
					.getDrivers());
			List<DataSource> dataSources = new ArrayList<DataSource>();
			dataSources.addAll(Arrays.asList(getConfigReply.getDataSources()));
			// indexOf relies on DataSource.equals. If oldDataSource is not present, it yields -1
			// and set throws IndexOutOfBoundsException, so no configuration is written.
			dataSources.set(dataSources.indexOf(oldDataSource), newDataSource);

			SetConfigurationRequest setConfigRequest = new SetConfigurationRequest(
					dbLoginId, drivers, dataSources);
			this.getDatabaseService().process(setConfigRequest);
		}
	}

	/**
	 * Delete a data source
	 * 
	 * @param session
	 * @param dataSource
	 * @throws Exception
	 */
	public final void deleteDataSource(MappingSession3DM session,
			DataSource dataSource) throws Exception {
		synchronized (MappingService3DM.lock) {

			String dbLoginId = session.getEOSLoginId();
			GetConfigurationRequest getConfigRequest = new GetConfigurationRequest(
					dbLoginId);
			GetConfigurationReply getConfigReply = (GetConfigurationReply) this
					.getDatabaseService().process(getConfigRequest);
			List<DataSourceDriver> drivers = Arrays.asList(getConfigReply
					.getDrivers());
			List<DataSource> dataSources = new ArrayList<DataSource>();
			dataSources.addAll(Arrays.asList(getConfigReply.getDataSources()));
			// remove(int) is chosen because indexOf returns an int. A data source not in the list
			// gives -1, which throws IndexOutOfBoundsException before anything is written.
			dataSources.remove(dataSources.indexOf(dataSource));

			SetConfigurationRequest setConfigRequest = new SetConfigurationRequest(
					dbLoginId, drivers, dataSources);
			this.getDatabaseService().process(setConfigRequest);
		}
	}

	/**
	 * Unloads the service.
	 */
	public final void unload() throws Exception {
		// Detach services, while the container and declaration still find the HTTP service.
		this.detachServices();

		// Detach from the container...
		this.container.removeListener(this);
		this.container = null;

		// Clean declaration.
		this.declaration = null;
	}

	/**
	 * Associates the subservices with an optional HTTPService if it is running.
	 */
	private void attachHttpService() {
		// Makes attaching idempotent, since it is called both from load and from loadedService.
		if (this.servicesOnline) {
			return;
		}

		// Check to see if there is an http service available and if so, add our
		// services to it...
		HTTPService httpService = getHTTPService();
		if (httpService != null) {
			// servicesOnline is set only after addOperation succeeds, so after a failure a later
			// HTTP service load tries again.
			try {

				// Retrieve the server root.
				httpRoot = Settings.replaceMetaMappings(container.getDeclaration(httpService).getStartProperties()
						.getProperty("http.get.wwwroot", null));
				Message.print("MappingService3DM", "HTTP Root is '" + httpRoot
						+ "'");

				// Adds the HTTP services.
				httpService.getProtocolHandler().addOperation(mappingOperations);

				// Set the state...
				this.servicesOnline = true;

				// Yeh !!! Everything went well...
				Message
						.print("MappingService3DM", "HTTP services succesfully added.");

			} catch (Exception e) {
				Message
						.printError(
								"MappingService3DM",
								e,
								"An error occurred while adding the Publisher HTTP services!");
			}
		}
	}

	/**
	 * Detaches the services from the container.
	 */
	public final void detachServices() {
		// Nothing to remove if the operations were never attached.
		if (!this.servicesOnline) {
			return;
		}

		// Check to see if there is an http service available and if so, remove
		// our services from it...
		HTTPService httpService = getHTTPService();
		if (httpService != null) {
			try {

				// Removes the HTTP services...
				httpService.getProtocolHandler().removeOperation(
						mappingOperations);

				// Set the state...
				this.servicesOnline = false;

				// Yeh !!! Everything went well...
				Message
						.print("MappingService3DM", "HTTP services succesfully removed.");

			} catch (Exception e) {
				Message
						.printError(
								"MappingService3DM",
								e,
								"An error occurred while removing the Publisher HTTP services!");
			}
		}
	}

	/**
	 * Attaches the HTTP operations when an HTTP service gets loaded.
	 */
	public final void loadedService(I_ServiceContainer container,
			I_ServiceProvider service) throws Exception {
		if (service instanceof HTTPService) {
			attachHttpService();
		}
	}

	/**
	 * Called when a service gets unloaded.
	 */
	public final void unloadedService(I_ServiceContainer container,
			I_ServiceProvider service) throws Exception {
		// Nothing to do here...
	}

	/**
	 * Retrieves the HTTPService declared in the service configuration. If there
	 * is none, this method returns null.
	 * 
	 * @return An instance of the HTTPService, or null if there is none running
	 *         in the container.
	 */
	protected final HTTPService getHTTPService() {
		return (HTTPService) findService("HTTPService");
	}

	/**
	 * Retrieves an instance of a service declared in the service configuration
	 * and available in the current service container.
	 * 
	 * @param serviceName
	 *            The short name of the service that is to be retrieved
	 *            (default, service name is regarded as the interface class
	 *            name).
	 * @return An instance of the requested service.
	 */
	@SuppressWarnings("unchecked")
	private <T extends I_ServiceProvider> T findService(String serviceName) {
		// A configuration child named "<serviceName>Name", for example HTTPServiceName, overrides
		// the name looked up in the container. Without it, the name itself is used.
		String tmpServiceName = declaration.getConfiguration().getChildValue(
				serviceName + "Name", serviceName);
		try {
			T service = (T) container.find(tmpServiceName);
			if (service == null) {
				// Warn the log.
				Message.printError("MappingService3DM",
						"Unable to find service '" + tmpServiceName + "'");
			}
			return service;
		} catch (Exception e) {
			Message.printError("MappingService3DM", e,
					"Error while finding the '" + tmpServiceName + "' service.");
			// Lookup errors are logged and treated like a missing service.
			return null;
		}
	}

	/**
	 * Handles check and version requests.
	 */
	@Override
	public final Object process(Object request) throws Exception {

		if (request instanceof CheckRequest) {
			return new CheckReply();
		} else if (request instanceof GetVersionRequest) {
			return new GetVersionReply(Versions.CURRENT_VERSION);
		}

		// Only check and version requests are handled; any other request is rejected.
		throw new RuntimeException(
				"MappingService3DM : Cannot handle the given request : "
						+ request);
	}

	// Throughput monitoring.
	private Long lastInSize = 0L;
	private Long lastOutSize = 0L;

	/**
	 * Method invoked at a specified interval. This is used to write log entries
	 * to the log manager.
	 */
	@Override
	public final void timerEvent(Timer timer) {
		// Get statistics from HTTP server if it is present.
		HTTPService httpService = getHTTPService();
		Long currentIn = 0L;
		Long currentOut = 0L;
		if (httpService != null) {
			currentIn = httpService.getPortServer().getInSizeCounter().get();
			currentOut = httpService.getPortServer().getOutSizeCounter().get();
		}
		// The HTTP counters are cumulative, so each entry holds the bytes since the previous tick.
		// Example: an in-counter of 1000 and then 1600 gives throughput_in 600. Without an HTTP
		// service both current values are 0, so the delta is the negative of the last value.
		Long diffIn = currentIn - lastInSize;
		Long diffOut = currentOut - lastOutSize;

		// Write uptime information.
		Map<String, Object> uptimeEntry = Logging.getBasicLogRecord(null, null,
				null);
		// Divided by 1000 with truncation, for example 90500 gives 90.
		uptimeEntry.put("uptime", Start.getUpTime() / 1000L);
		logManager.pushRecord("log_publisher_up_time", uptimeEntry);

		// Write log entry with deltas.
		Map<String, Object> throughputEntry = Logging.getBasicLogRecord(null,
				null, null);
		throughputEntry.put("throughput_in", diffIn);
		throughputEntry.put("throughput_out", diffOut);
		logManager.pushRecord("log_publisher_throughput", throughputEntry);

		// Store current values for next measurement.
		lastInSize = currentIn;
		lastOutSize = currentOut;
	}

	/**
	 * Checks if the given property defines a geocoding secret. If so, the
	 * process it and return the decoded secret.
	 * 
	 * @param secretName
	 *            The name of the secret. If this is not the name of a
	 *            properly-formed geocoding secret, return null.
	 * @return A String containing the secret.
	 */
	public final String getGeocodingSecret(String secretName) {
		// The expected form is geocoding_<plugin>_<secret>. The plugin ends at the first
		// underscore after the prefix, so plugin names cannot contain underscores but secret names
		// can. Example: "geocoding_demo_api_key" gives plugin "demo" and secret "api_key".
		if (!Strings.startsWith(secretName, "geocoding_")) {
			return null;
		}

		// Start by extracting the plugin name.
		secretName = secretName.substring("geocoding_".length());
		int separator = secretName.indexOf("_");
		if (separator < 0) {
			return null;
		}

		String pluginName = secretName.substring(0, separator);
		secretName = secretName.substring(separator + 1);

		Message.print("MappingService3DM", "Plugin: " + pluginName);
		Message.print("MappingService3DM", "Secret: " + secretName);

		String geocodingSecretName = pluginName;

		// Each plugin has its own file at <data path>/geocoding/<plugin>/configuration.ini, and a
		// missing file returns null.
		String geocodingFile = dataPath.getPath() + "/geocoding/"
				+ geocodingSecretName + "/configuration.ini";
		if (!FileSystem.exists(geocodingFile)) {
			// File does not exist...
			return null;
		}

		Properties properties = new Properties();
		try {
			FileReader reader = new FileReader(new File(geocodingFile));
			try {
				properties.load(reader);
			} finally {
				reader.close();
			}
		} catch (IOException ioe) {
			// A load failure is logged and the lookup continues with empty properties.
			Message.printError("MappingService3DM", ioe,
					"Error loading configuration file.");
		}

		// Decrypt the secrets and return association.
		Properties secrets = new Properties();
		String encryptedSecrets = properties.getProperty("secrets");
		String secretContent = null;
		try {
			secretContent = StringEncoder.decode(encryptedSecrets);
			if (secretContent != null) {
				secrets.load(new StringReader(secretContent));
			}
		} catch (Exception e) {
			Message.printError("MappingService3DM", e,
					"Error decoding secrets!");
		}

		// Null when the secret is not in the decoded set or decoding failed.
		return secrets.getProperty(secretName);
	}

	/**
	 * Returns the service global secrets.
	 * 
	 * @return A properties object.
	 */
	public final Properties getSecrets() {
		// Never null; empty when there are no secrets or decoding fails.
		Properties result = new Properties();

		// Decrypt the secrets and return association.
		String encryptedSecrets = configuration.getProperty("secrets");
		String secretContent = null;
		try {
			secretContent = StringEncoder.decode(encryptedSecrets);
			if (secretContent != null) {
				result.load(new StringReader(secretContent));
			}
		} catch (Exception e) {
			Message.printError("MappingService3DM", e,
					"Error decoding secrets!");
		}

		return result;
	}

	/**
	 * Runs the service tests and adds their results to the given list.
	 */
	public final void runTests(String testFullName, String testShortName,
			List<TestResult> results) {
		// Set usable prefix for reporting results.
		String fullPrefix = testFullName + "." + "MappingService3DM";

		// Obtain a reference to the rezource manager.
		ResourceManager resourceManager = (ResourceManager) findEntityManager(Resource.class);

		// Return the services online status.
		if (testShortName.equals(fullPrefix + ".ServicesOnline")
				|| testShortName.equals("*")) {
			// testShortName "*" returns every result. Otherwise it must equal the full name, for
			// example "Server.MappingService3DM.SessionCount" for testFullName "Server".
			String value = "" + this.servicesOnline;
			results.add(new TestResult(fullPrefix, "ServicesOnline", value,
					null));
		}

		// Return the services data path.
		if (testShortName.equals(fullPrefix + ".ServiceDataPath")
				|| testShortName.equals("*")) {
			// dataPath is null until load has run.
			String value = dataPath == null ? "" : "" + dataPath.getPath();
			results.add(new TestResult(fullPrefix, "ServiceDataPath", value,
					null));
		}

		// Checks if the data path exists.
		if (testShortName.equals(fullPrefix + ".ServiceDataPathExists")
				|| testShortName.equals("*")) {
			String value = dataPath == null ? "false" : ""
					+ dataPath.getPath().exists();
			results.add(new TestResult(fullPrefix, "ServiceDataPathExists",
					value, null));
		}

		// Get the session count.
		if (testShortName.equals(fullPrefix + ".SessionCount")
				|| testShortName.equals("*")) {
			// Creates the session manager if it does not exist yet.
			String value = "" + getSessionManager().getSessionCount();
			results.add(new TestResult(fullPrefix, "SessionCount", value, null));
		}

		// Get the number of existing resources.
		if (testShortName.equals(fullPrefix + ".ExistingResourceCount")
				|| testShortName.equals("*")) {
			String value = "" + resourceManager.countExisting();
			results.add(new TestResult(fullPrefix, "ExistingResourceCount",
					value, null));
		}
	}
}
