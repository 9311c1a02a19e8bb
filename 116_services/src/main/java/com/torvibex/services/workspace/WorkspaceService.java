package com.torvibex.services.workspace;

import com.torvibex.services.login.publics.ILoginService;
import com.torvibex.services.login.publics.Login;
import com.torvibex.services.user.publics.IUser;
import com.torvibex.services.user.publics.IUserService;
import com.torvibex.services.workspace.admin.GetConfigurationReply;
import com.torvibex.services.workspace.admin.GetConfigurationRequest;
import com.torvibex.services.workspace.admin.SetConfigurationReply;
import com.torvibex.services.workspace.admin.SetConfigurationRequest;
import com.torvibex.services.workspace.model.DisplayList;
import com.torvibex.services.workspace.model.DisplayListItem;
import com.torvibex.services.workspace.model.Extension;
import com.torvibex.services.workspace.model.ExtensionUserLevel;
import com.torvibex.services.workspace.model.Workspace;
import com.torvibex.services.workspace.model.WorkspaceDataSet;
import com.torvibex.services.workspace.model.WorkspaceExtension;
import com.torvibex.services.workspace.publics.IWorkspaceService;
import com.torvibex.services.workspace.request.GetWorkspaceReply;
import com.torvibex.services.workspace.request.GetWorkspaceRequest;
import com.torvibex.services.workspace.request.ListWorkspacesReply;
import com.torvibex.services.workspace.request.ListWorkspacesRequest;
import com.torvibex.tool.Strings;
import com.torvibex.tool.Versions;
import com.torvibex.tool.application.UserLevels;
import com.torvibex.tool.datakey.DataKey;
import com.torvibex.tool.datakey.DataKeyStore;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.network.CheckReply;
import com.torvibex.tool.network.CheckRequest;
import com.torvibex.tool.network.GetVersionReply;
import com.torvibex.tool.network.GetVersionRequest;
import com.torvibex.tool.network.I_ServiceContainer;
import com.torvibex.tool.network.I_ServiceProvider;
import com.torvibex.tool.network.ServiceDataPath;
import com.torvibex.tool.network.ServiceDeclaration;
import com.torvibex.tool.setting.Settings;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

/**
 * Serves workspace and extension configuration stored as ".ini" files under the service data path.
 * All file reads and writes of those directories go through the lock.
 */
public final class WorkspaceService implements
IWorkspaceService, I_ServiceProvider {

	/**
	 * Set by load and cleared by unload. process relies on it to reject requests while the service
	 * is not loaded.
	 */
	private I_ServiceContainer container;

	/** The service declaration. */
	private ServiceDeclaration declaration;

	/** The service data path. */
	private ServiceDataPath dataPath;

	/** The workspace definition directory. */
	private File workspaceDir;

	/** The extension definition directory. */
	private File extensionDir;

	/** The working lock. */
	private Object lock = new Object();

	public WorkspaceService() {
	}

	/**
	 * Only the paths are derived here. The directories are not created until the first
	 * configuration write, and their existence is merely logged.
	 */
	@Override
	public final void load(I_ServiceContainer container,
			ServiceDeclaration dec) throws Exception {
		Message.print("WorkspaceService", "Loading the workspace service");

		this.container = container;
		this.declaration = dec;
		this.dataPath = new ServiceDataPath(dec);

		// Assign the workspace directory.
		workspaceDir = new File(dataPath.getPath(), "workspaces");
		Message.print(
				"WorkspaceService",
				"The workspace directory is '" + workspaceDir + "' ("
						+ workspaceDir.exists() + ")");

		// Assign the extension directory.
		extensionDir = new File(dataPath.getPath(), "extensions");
		Message.print(
				"WorkspaceService",
				"The extension directory is '" + extensionDir + "' ("
						+ extensionDir.exists() + ")");
	}

	@Override
	public final void unload() throws Exception {
		// After this, process throws for every request until load runs again.
		Message.print("WorkspaceService", "Unloading the workspace service");
		container = null;
		declaration = null;
		workspaceDir = null;
		dataPath = null;
	}

	/**
	 * Read the configuration for the workspaces from the workspace directory.
	 * 
	 * @return Returns the array of read workspaces.
	 */
	private Workspace[] readWorkspaces() {
		String[] names;
		ArrayList<Workspace> spaces = new ArrayList<Workspace>();

		// List the workspace files.
		names = this.workspaceDir.list();
		// A missing workspace directory lists as no workspaces.
		if (names == null) {
			names = new String[] {};
		}

		// Sort the names.
		Arrays.sort(names);

		Message.print("WorkspaceService", "Listing " + names.length
				+ " workspaces");

		// Read the workspace.
		for (String name : names) {
			// A file that fails to parse is logged and skipped, so it does not hide the remaining
			// workspaces.
			try {
				// We only consider the ini files.
				if (!name.toLowerCase().endsWith(".ini"))
					continue;

				// Read Workspace from file
				File file = new File(this.workspaceDir, name);
				Workspace space = Workspace.readFromFile(file.getPath());
				if (space != null) {
					spaces.add(space);
				} else {
					Message.printError("WorkspaceService",
							"Failed to read workspace file '" + name + "'");
				}
			} catch (Exception exc) {
				Message.printError("WorkspaceService", exc,
						"Error while reading workspace '" + name + "'");
			}
		}

		// Return the workspaces.
		return spaces.toArray(new Workspace[] {});
	}

	/**
	 * Resolve a file name inside the given directory.
	 * 
	 * @param dir
	 *            Base directory.
	 * @param name
	 *            File name.
	 * @return Returns the file inside the directory.
	 * @throws IOException
	 *             If the path could not be resolved.
	 */
	private static File fileInDirectory(File dir, String name)
			throws IOException {
		// A name is accepted only if it canonicalizes to a strict child of the directory. With dir
		// "/data/workspaces", the name "../extensions/a.ini" resolves to "/data/extensions/a.ini"
		// and is rejected. Path.startsWith compares whole name elements, so
		// "/data/workspaces2/a.ini" is not taken as being under "/data/workspaces".
		File base = dir.getCanonicalFile();
		File target = new File(base, name).getCanonicalFile();
		if (target.equals(base) || !target.toPath().startsWith(base.toPath())) {
			throw new IllegalArgumentException("WorkspaceService : "
					+ "Invalid file name '" + name + "'");
		}
		// The canonical form is used only for the check. The returned file keeps the directory as
		// given, joined with the raw name.
		return new File(dir, name);
	}

	/**
	 * Write the configuration for the workspaces to the workspace directory.
	 * 
	 * @param spaces
	 *            Workspaces to store.
	 * @throws Exception
	 *             If the workspace could not be written.
	 */
	private void writeWorkspaces(Workspace[] spaces) throws Exception {
		Message.print("WorkspaceService", "Writing " + spaces.length
				+ " workspaces");

		// Create the workspace directory.
		if (!workspaceDir.exists()) {
			workspaceDir.mkdirs();
		}

		// Resolve the workspace files.
		File[] workspaceFiles = new File[spaces.length];
		for (int i = 0; i < spaces.length; i++) {
			workspaceFiles[i] = fileInDirectory(this.workspaceDir,
					spaces[i].getName() + ".ini");
		}

		// Delete the files.
		for (File file : workspaceDir.listFiles()) {
			file.delete();
		}

		// Iterate the workspaces and write them.
		for (int i = 0; i < spaces.length; i++) {
			Workspace space = spaces[i];

			// Initialize the workspace name.
			String workspaceName = space.getName();
			Message.print("WorkspaceService", "Writing workspace '"
					+ workspaceName + "'");

			// Write the workspace.
			File workspaceFile = workspaceFiles[i];
			Workspace.writeToFile(workspaceFile.getPath(), space);
		}
	}

	/**
	 * Read the configuration for the extentions from the extension directory.
	 * 
	 * @return Returns the array of read extensions.
	 */
	private Extension[] readExtensions() {
		String[] names;
		ArrayList<Extension> extensions = new ArrayList<Extension>();

		// List the extention files.
		names = this.extensionDir.list();
		if (names == null)
			names = new String[] {};

		Message.print("WorkspaceService", "Listing " + names.length
				+ " extensions");

		// Read the extensions.
		for (String name : names) {
			try {
				// We only consider ini files.
				if (!name.toLowerCase().endsWith(".ini"))
					continue;

				// Read the extension file.
				File extfile = new File(this.extensionDir, name);
				Extension extension = Extension.readFromFile(extfile.getPath());
				// Unlike workspaces, an extension file that reads as null is dropped without a log
				// line.
				if (extension != null) {
					extensions.add(extension);
				}

			} catch (Exception exc) {
				Message.printError("WorkspaceService", exc,
						"Error while reading extension '" + name + "'");
			}
		}

		// Return the extensions.
		return extensions.toArray(new Extension[] {});
	}

	/**
	 * Save the extentions.
	 * 
	 * @param exts
	 *            All the extensions to save.
	 * @throws Exception
	 *             If the extention file could not be written.
	 */
	private void writeExtensions(Extension[] exts) throws Exception {
		Message.print("WorkspaceService", "Writing " + exts.length
				+ " extensions");

		// Create the extension directory.
		if (!extensionDir.exists()) {
			extensionDir.mkdirs();
		}

		// Resolve the extension files.
		File[] extensionFiles = new File[exts.length];
		for (int i = 0; i < exts.length; i++) {
			extensionFiles[i] = fileInDirectory(this.extensionDir,
					exts[i].getName() + ".ini");
		}

		// Delete the files.
		for (File file : extensionDir.listFiles()) {
			file.delete();
		}

		// Iterate the extensions and write them.
		for (int i = 0; i < exts.length; i++) {
			Extension ext = exts[i];

			// Assign the extension name.
			String extensionName = ext.getName();
			Message.print("WorkspaceService", "Writing extension '"
					+ extensionName + "'");

			// Write the extension.
			File extensionFile = extensionFiles[i];
			Extension.writeToFile(extensionFile.getPath(), ext);
		}
	}

	/**
	 * Scan the services repository and list all the extension names.
	 * 
	 * @return All the extension names.
	 * @throws Exception
	 *             If the services repository could not be read.
	 */
	private static String[] listExtensionNames() throws Exception {

		// List the services.
		File serviceDir = new File(Settings.replaceMetaMappings("<SYSTEMPATH>/services"));
		String[] names = serviceDir.list();
		if (names == null) {
			names = new String[] {};
		}

		// Filter the names
		ArrayList<String> extensions = new ArrayList<String>();
		// Only directories prefixed "ext_" count, and the 4-character prefix is dropped:
		// "ext_routing" lists as "routing".
		for (String name : names) {
			if (name.startsWith("ext_"))
				extensions.add(name.substring(4));
		}

		// Return the extensions.
		return extensions.toArray(new String[] {});
	}

	/**
	 * Merge the read extensions with the actual extensions available in the
	 * services repository.
	 * 
	 * @param readExts
	 *            All the read extensions.
	 * @param actualExtNames
	 *            All the actual extension names.
	 * @return Returns the merged list of extensions.
	 */
	private static Extension[] mergeExtensions(Extension[] readExts,
			String[] actualExtNames) {

		ArrayList<Extension> extensions = new ArrayList<Extension>();

		// Keeps all the alreay read extensions that are still available.
		for (Extension e : readExts) {
			// Extensions read from disk are kept only while their "ext_" service directory still
			// exists. Those extensions come first in read order, and newly found extensions follow
			// in directory-listing order.
			if (Strings.indexOf(actualExtNames, e.getName()) >= 0) {
				extensions.add(e);
			}
		}

		// Add the extensions not yet read.
		for (String name : actualExtNames) {
			if (Extension.indexOf(readExts, name) < 0) {

				// Add default configuration for this extension.
				ArrayList<ExtensionUserLevel> userLevels = new ArrayList<ExtensionUserLevel>();
				// A newly discovered extension gets a single level entry of "user" and uses its
				// directory name as its display name.
				userLevels.add(new ExtensionUserLevel("", "", "user"));

				// Add the extension.
				extensions.add(new Extension(name, name, userLevels));
			}
		}

		// Return the extensions.
		return extensions.toArray(new Extension[] {});
	}

	/**
	 * Get the extension with the specified name.
	 * 
	 * @param extensionName
	 *            Extension name.
	 * @return Returns the extension.
	 * @throws Exception
	 *             If the extension could not be read.
	 */
	public final Extension findExtension(String extensionName) throws Exception {

		// Check the extension name.
		if (extensionName == null)
			return null;

		// Load the extension file.
		File file = new File(this.extensionDir, extensionName + ".ini");
		// A null name or a missing file gives null rather than an error.
		if (file.exists()) {
			return Extension.readFromFile(file.getPath());
		}

		return null;
	}

	/**
	 * Finds the workspaces of a user.
	 * 
	 * @param userName
	 *            Name of the user.
	 * @param groups
	 *            Groups of the user.
	 * @param names
	 *            Names of the workspace to fill.
	 * @param officialNames
	 *            Official names of the workspace to fill.
	 * @throws Exception
	 *             If the workspace could not be found.
	 */
	@Override
	public final void findWorkspaces(String userName, String[] groups,
			List<String> names, List<String> officialNames) throws Exception {
		// A direct user entry grants access without checking groups. Otherwise any one matching
		// group is enough. The groups array must not be null.
		for (Workspace workspace : this.readWorkspaces()) {
			boolean access = false;

			// Check if the user is in a valid group for this workspace
			if (workspace.hasUser(userName))
				access = true;
			else {
				for (String group : groups) {
					if (workspace.hasUserGroup(group))
						access = true;
				}
			}

			// Add the workspace in the list, when the user has access.
			if (access) {
				// Both lists are appended to together, so index i in names and in officialNames
				// refers to the same workspace.
				names.add(workspace.getName());
				officialNames.add(workspace.getDisplayName());
			}
		}
	}

	/**
	 * Update the configured extensions.
	 * 
	 * @param workspace
	 *            Workspace to configure.
	 * @param loginName
	 *            Login name.
	 * @param groups
	 *            User groups.
	 * @throws Exception
	 *             If the extension could not be opened.
	 */
	private void configureExtensions(Workspace workspace, String loginName,
			List<String> groups) throws Exception {
		for (WorkspaceExtension extension : workspace.getExtensions()) {
			// Each extension has its own try block, so one broken extension is logged and the
			// remaining ones are still configured.
			try {

				// Read the definition of the extension (class, type, properties).
				if (!readExtensionDefinition(extension, workspace.getName()))
					continue;

				// Determine the authorization level of the user for this
				// extension.
				String userLevel = extension.getUserLevel();
				Extension referenceExtension = findExtension(extension.getExtensionName());
				if (referenceExtension != null) {
					String serviceUserLevel = null;

					// Check user group permissions.
					for (ExtensionUserLevel groupLevel : referenceExtension.getUserLevels()) {
						if (groups != null && groupLevel.getUserGroupName() != null && groups.contains(groupLevel
								.getUserGroupName())) {
							String groupPermissionLevel = groupLevel.getUserLevel();

							// the more permissive level is applied
							serviceUserLevel = serviceUserLevel == null ? groupPermissionLevel : groupPermissionLevel == null ? serviceUserLevel : UserLevels.serialize(Math.max(UserLevels.parse(serviceUserLevel), UserLevels.parse(groupPermissionLevel)));
						}
					}

					// The workspace's own level is kept unless the reference extension grants
					// something through a group or the user.
					if (serviceUserLevel != null) {
						userLevel = serviceUserLevel;
					}

					// A level configured for the user himself overrides the
					// group level.
					String userAdministratorLevel = null;

					// Check user permissions
					for (ExtensionUserLevel groupLevel : referenceExtension.getUserLevels()) {
						if (loginName != null && groupLevel.getUserName() != null && loginName.equals(groupLevel.getUserName()))
							userAdministratorLevel = groupLevel.getUserLevel();
					}

					if (userAdministratorLevel != null) {
						userLevel = userAdministratorLevel;
					}

				}
				// The debug line is written before the level is replaced, so it can compare the
				// old value with the new one.
				if (!extension.getUserLevel().equals(userLevel))
					Message.printDebug("WorkspaceService", "Updated level for '" + extension + "' to '" + userLevel + "'");
				extension.setUserLevel(userLevel);

			} catch (Exception exc) {
				Message.printError("WorkspaceService", exc, "Error while configuring extension '" + extension.getExtensionName() + "'");
			}
		}
	}

	/**
	 * Read the definition of an extension from its folder {@code <SYSTEMPATH>/services/ext_NAME}
	 * (NAME is the extension name, with or without the "ext_" prefix): the class name and type
	 * of its "extension.ini" ("ClassName", "Type"; "ServiceName" and "UserLevel" give the service
	 * and the user level of an extension that has none), its properties (the
	 * workspace-specific "properties_WORKSPACE.xml|ini" when there is one, else the general
	 * "properties.xml|ini") and its language properties.
	 *
	 * @param extension
	 *            the extension, named; its definition is set on it.
	 * @param workspaceName
	 *            the workspace name (null or empty for none).
	 * @return false when the folder, its "extension.ini" or its class name is missing (a
	 *         warning says which).
	 * @throws Exception
	 *             If a properties file could not be read.
	 */
	public static boolean readExtensionDefinition(WorkspaceExtension extension, String workspaceName) throws Exception {
		// Resolve the extension name.
		String extensionName = extension.getExtensionName();
		// Names are accepted with or without the "ext_" prefix. The service directory is
		// always "ext_" plus the stripped name.
		if (extensionName.startsWith("ext_"))
			extensionName = extensionName
					.substring(4);

		File extDir = new File(Settings.replaceMetaMappings("<SYSTEMPATH>/services/ext_" + extensionName));

		// Check the extension directory.
		if (!extDir.exists()) {
			Message.printWarning("WorkspaceService", "Skipped extension '" + extensionName + "' : service directory not found");
			return false;
		}

		// Check the extension information.
		Properties props = Strings.readProperties(new File(extDir, "extension.ini").getPath());

		// Check the properties.
		if (props == null) {
			Message.printWarning("WorkspaceService", "Skipped extension '" + extensionName + "' : 'extension.ini' file not found");
			return false;
		}

		// Read property file
		String className = Strings.getProperty(props, "ClassName");

		// ensure classname not null
		if (className == null) {
			Message.printWarning("WorkspaceService", "Skipped extension '" + extensionName + "' : 'ClassName' property not found");
			return false;
		}

		extension.setExtensionClassName(className);

		String type = Strings.getProperty(props, "Type", null);
		extension.setExtensionType(type);

		// The service and the level named by the definition, for an extension that has none.
		if (extension.getServiceName() == null)
			extension.setServiceName(Strings.getProperty(props, "ServiceName", null));
		if (extension.getUserLevel() == null)
			extension.setUserLevel(Strings.getProperty(props, "UserLevel", UserLevels.serialize(0)));

		// Assign the extension properties.
		DataKey extProps = new DataKey("", "");
		String propertiesName = workspaceName;
		File extensionDirectory = extDir;
		boolean hasNamedConfFile = false;
		// A workspace-specific file is tried first: ".xml" before ".ini". For workspace
		// "north" that means "properties_north.xml", then "properties_north.ini".
		if (propertiesName != null && propertiesName.trim().length() != 0) {
			// first test if a workspace-named configuration file exists
			boolean userFileExists = false;
			String fileName = "properties_" + propertiesName + ".xml";
			File configurationFile = new File(extensionDirectory, fileName);
			userFileExists = configurationFile.exists();
			if (!userFileExists) {
				fileName = "properties_" + propertiesName + ".ini";
				configurationFile = new File(extensionDirectory, fileName);
				userFileExists = configurationFile.exists();
			}
			if (userFileExists) {
				Message.print("WorkspaceService", "Read login properties '" + configurationFile.getPath() + "'");

				// Read the file.
				DataKey[] ku = DataKeyStore.readFile(configurationFile.getPath());
				extProps.addChildren(ku);

				hasNamedConfFile = true;
			}
		}
		// we read default prop file only if workspace-named conf file
		// does not exist
		if (!hasNamedConfFile) {
			File propertiesFile = new File(extensionDirectory, "properties.xml");
			if (!propertiesFile.exists()) {
				propertiesFile = new File(extensionDirectory, "properties.ini");
			}
			if (propertiesFile.exists()) {
				// Read the file.
				DataKey[] k = DataKeyStore.readFile(propertiesFile.getPath());
				extProps.addChildren(k);
			}
		}
		extension.setProperties(extProps);

		// Set the language properties that will be read by the client.
		Properties languageProperties = new Properties();
		extension.setLanguageProperties(languageProperties);
		return true;
	}

	/**
	 * Handle the list workspace request.
	 * 
	 * @param req
	 *            List workspace request.
	 * @return List workspace reply.
	 * @throws Exception
	 *             If the workspaces could not be listed.
	 */
	private ListWorkspacesReply handleListWorkspaces(ListWorkspacesRequest req)
			throws Exception {
		// Initialize the configuration.
		String userName = req.getUserName();
		Message.print("WorkspaceService", "Listing workspaces of user '"
				+ userName + "'");

		// Initialize the result lists.
		ArrayList<String> names = new ArrayList<String>();
		ArrayList<String> officialNames = new ArrayList<String>();

		// Get the user service.
		IUserService userService = (IUserService) container
				.find("UserService");
		if (userService == null) {
			throw new RuntimeException("WorkspaceService : "
					+ "Unable to find the 'UserService' service");
		}

		// Get the user object.
		IUser userObject = userService.getUser(userName);
		// An unknown user gets an empty list rather than an error.
		if (userObject == null) {
			return new ListWorkspacesReply(new String[] {}, new String[] {});
		}
		// Retrieves the workspaces of the user.
		String[] groups = userObject.getMemberOf(null);
		Message.print("WorkspaceService", "User '" + userName
				+ "' is member of " + groups.length + " groups");
		for (String group : groups) {
			Message.print("WorkspaceService", "Group '" + group + "'");
		}

		// Retrieves the workspace for the specified user.
		synchronized (lock) {
			this.findWorkspaces(userName, groups, names, officialNames);

			// Assign the reply.
			return new ListWorkspacesReply(
					names.toArray(new String[] {}),
					officialNames.toArray(new String[] {}));
		}
	}

	/**
	 * Handle the GetWorkspace request.
	 * 
	 * @param req
	 *            GetWorkspace request.
	 * @return Returns the configured workspace.
	 * @throws Exception
	 *             If the workspace could not be read.
	 */
	private GetWorkspaceReply handleGetWorkspace(GetWorkspaceRequest req)
			throws Exception {

		// Get the login identifier
		String loginIdentifier = req.getLoginIdentifier();

		// Get the login service.
		ILoginService loginService = (ILoginService) container
				.find("LoginService");
		if (loginService == null) {
			throw new RuntimeException("WorkspaceService : "
					+ "Unable to find the 'LoginService' service");
		}

		IUserService userService = (IUserService) container
				.find("UserService");
		if (userService == null) {
			throw new RuntimeException("WorkspaceService : "
					+ "Unable to find the 'UserService' service");
		}

		// Read the login properties
		Login loginObject = loginService.getLogin(loginIdentifier);
		if (loginObject == null) {
			throw new RuntimeException("WorkspaceService : "
					+ "Unable to find login '" + loginIdentifier + "'");
		}
		String loginName = loginObject.getUserName();

		// Get the user groups.
		IUser userObject = userService.getUser(loginName);
		// A login whose user can no longer be found still gets its workspace, but with no groups,
		// so only user-specific extension levels apply.
		List<String> groups = new ArrayList<String>();
		if (userObject != null) {
			String[] groupArray = userObject.getMemberOf(null);
			groups.addAll(Arrays.asList(groupArray));
		}

		// Initialize the workspace file.
		String workspaceName = loginObject.getWorkspaceName();
		File workspaceFile = new File(this.workspaceDir, workspaceName
				+ ".ini");

		// Check if the workspace exists.
		if (!workspaceFile.exists()) {

			throw new RuntimeException("WorkspaceService : "
					+ "Unable to find workspace '" + workspaceFile.getPath()
					+ "'");
		}

		// Read the workspace.
		synchronized (lock) {
			Workspace workspace = Workspace.readFromFile(workspaceFile
					.getPath());

			// Configure the workspace extensions.
			this.configureExtensions(workspace, loginName, groups);

			// Assign the GetWorkspaceReply.
			GetWorkspaceReply reply = new GetWorkspaceReply(workspace);
			return reply;
		}
	}

	/**
	 * Handle the GetConfiguration request.
	 * 
	 * @param req
	 *            GetConfiguration request.
	 * @return Returns the workspaces and extensions configuration.
	 * @throws Exception
	 *             If the configuration could not be read.
	 */
	private GetConfigurationReply handleGetConfiguration(
			GetConfigurationRequest req) throws Exception {
		// Get the login identifier
		String loginIdentifier = req.getLoginIdentifier();

		ILoginService loginService = (ILoginService) container
				.find("LoginService");
		if (loginService == null) {
			throw new RuntimeException("WorkspaceService : "
					+ "Unable to find the 'LoginService' service");
		}

		// Get the login object.
		Login loginObject = loginService.getLogin(loginIdentifier);
		if (loginObject == null) {
			throw new RuntimeException("WorkspaceService : "
					+ "Unable to find login '" + loginIdentifier + "'");
		}

		IUserService userService = (IUserService) container
				.find("UserService");
		if (userService == null) {
			throw new RuntimeException("WorkspaceService : "
					+ "Unable to find the 'UserService' service");
		}

		IUserService domainService = userService.getDomainService(loginObject
				.getDomainName());
		// Only administrators of the login's own domain may read the full configuration.
		if (!domainService.isAdministrator(loginObject.getUserName())) {
			throw new RuntimeException("WorkspaceService : "
					+ "User '" + loginObject.getUserName()
					+ "' is no administrator");
		}

		Workspace[] workspaces;
		Extension[] extensions;
		// Both directories are read under the lock, so a concurrent configuration write is never
		// seen half done.
		synchronized (lock) {
			// Read the workspaces
			workspaces = this.readWorkspaces();

			// Read the extensions.
			Extension[] readExtensions = readExtensions();

			// Add the actual extensions available in the services repository.
			String[] actualExtensionNames = listExtensionNames();
			extensions = mergeExtensions(readExtensions, actualExtensionNames);
		}
		return new GetConfigurationReply(extensions, workspaces);
	}

	/**
	 * Handle the SetConfiguration request.
	 * 
	 * @param req
	 *            SetConfiguration request.
	 * @return Returns the SetConfiguration reply.
	 * @throws Exception
	 *             If the configuration could not be written.
	 */
	private SetConfigurationReply handleSetConfiguration(
			SetConfigurationRequest req) throws Exception {

		// Get the login identifier
		String loginIdentifier = req.getLoginIdentifier();

		ILoginService loginService = (ILoginService) container
				.find("LoginService");
		if (loginService == null) {
			throw new RuntimeException("WorkspaceService : "
					+ "Unable to find the 'LoginService' service");
		}

		// Get the login object.
		Login loginObject = loginService.getLogin(loginIdentifier);
		if (loginObject == null) {
			throw new RuntimeException("WorkspaceService : "
					+ "Unable to find login '" + loginIdentifier + "'");
		}

		IUserService userService = (IUserService) container
				.find("UserService");
		if (userService == null) {
			throw new RuntimeException("WorkspaceService : "
					+ "Unable to find the 'UserService' service");
		}

		IUserService domainService = userService.getDomainService(loginObject
				.getDomainName());
		// Only administrators of the login's own domain may overwrite the configuration.
		if (!domainService.isAdministrator(loginObject.getUserName())) {
			throw new RuntimeException("WorkspaceService : "
					+ "User '" + loginObject.getUserName()
					+ "' is no administrator");
		}

		synchronized (lock) {
			// Save the workspaces.
			Workspace[] workspaces = req.getWorkspaces();
			Message.print("WorkspaceService", "Setting " + workspaces.length
					+ " workspaces");

			// Save the extensions.
			Extension[] extensions = req.getExtensions();
			Message.print("WorkspaceService", "Setting " + extensions.length
					+ " extensions");
			// Workspaces are written before extensions. If writing the workspaces throws, the
			// extension directory is left as it was.
			writeWorkspaces(workspaces);
			writeExtensions(extensions);

			return new SetConfigurationReply();
		}
	}

	@Override
	public final Object process(Object req) throws Exception {
		// First check the service.
		if (this.container == null) {
			throw new RuntimeException("WorkspaceService : "
					+ "The service has not been loaded");
		}

		// Test if there is no request.
		if (req == null)
			return null;

		// Handle the different requests.
		if (req instanceof CheckRequest) {
			return new CheckReply();

		} else if (req instanceof GetVersionRequest) {
			return new GetVersionReply(Versions.CURRENT_VERSION);
		} else if (req instanceof ListWorkspacesRequest) {
			return this.handleListWorkspaces((ListWorkspacesRequest) req);
		} else if (req instanceof GetWorkspaceRequest) {
			return this.handleGetWorkspace((GetWorkspaceRequest) req);
		} else if (req instanceof GetConfigurationRequest) {
			return this.handleGetConfiguration((GetConfigurationRequest) req);
		} else if (req instanceof SetConfigurationRequest) {
			return this.handleSetConfiguration((SetConfigurationRequest) req);
		}

		// We do not recognize the request type.
		throw new RuntimeException("WorkspaceService : "
				+ "Illegal workspace service request " + "(class is '"
				+ req.getClass().getName() + "')");
	}

	@Override
	public final Workspace findWorkspace(String name) throws Exception {

		// Check the name.
		if (name == null)
			return null;

		// Check the name length.
		if (name.length() == 0)
			return null;

		// Load the workspace file.
		synchronized (lock) {
			File file = new File(this.workspaceDir, name + ".ini");
			if (file.exists()) {
				return Workspace.readFromFile(file.getPath());
			}
		}
		return null;
	}

	/**
	 * List all the workspaces.
	 * 
	 * @return All workspaces.
	 * @throws Exception
	 *             If the workspace could not be listed.
	 */
	@Override
	public final Workspace[] listWorkspaces() throws Exception {
		synchronized (lock) {
			return this.readWorkspaces();
		}
	}

	@Override
	public final void addDataSetForExtension(String dataSetName,
			String userLevel, String extensionName, boolean compositeDataset)
			throws Exception {

		// Check data set name.
		if (dataSetName == null)
			throw new IllegalArgumentException(
					"WorkspaceService : The dataset-name is null");

		// Check permission level.
		if (userLevel == null)
			throw new IllegalArgumentException(
					"WorkspaceService : The permission-level is null");

		// CHeck extension name.
		if (extensionName == null)
			throw new IllegalArgumentException(
					"WorkspaceService : The extension-name is null");

		Message.print("WorkspaceService", "Adding dataset '" + dataSetName
				+ "' (" + userLevel + ") to the workspaces");

		synchronized (lock) {
			// Get the workspaces.
			Workspace[] workspaces = this.readWorkspaces();

			// Iterate the workspace and add the new dataset in those having the
			// given extension.
			for (Workspace ws : workspaces) {
				WorkspaceExtension workspaceExtension = ws
						.findExtension(extensionName);

				// Continue only if the workspace has the given extension.
				if (workspaceExtension == null)
					continue;

				Message.print("WorkspaceService", "Adding dataset '"
						+ dataSetName + "' to workspace '" + ws.getName() + "'");

				// If the dataset already exists, skip workspace.
				if (ws.findDataSet(dataSetName) != null) {
					Message.print("WorkspaceService", "Dataset '" + dataSetName
							+ "' already in " + "workspace '" + ws.getName()
							+ "'");
				} else {

					// Add the dataset in the workspace.
					WorkspaceDataSet workspaceDataSet = new WorkspaceDataSet(
							dataSetName, userLevel);
					ws.getDataSets().add(workspaceDataSet);

					// Add the dataset in all the display of the workspace.
					for (DisplayList list : ws.getDisplays()) {
						DisplayListItem listItem = new DisplayListItem(
								dataSetName, compositeDataset);
						// The new item goes to index 0, so the dataset appears first in every
						// display list.
						list.getItemList().add(0, listItem);
					}

					// Write the workspace.
					Message.print("WorkspaceService", "Writing workspace '"
							+ ws.getName() + "'");
					// Only workspaces that have the extension and lacked the dataset are
					// rewritten. The directory is not emptied, unlike in writeWorkspaces.
					Workspace.writeToFile(new File(this.workspaceDir, ws
							.getName() + ".ini").getPath(), ws);
				}
			}
		}
	}

	/**
	 * Add a new dataset to the given workspace when it has the specified
	 * extension and does not have this dataset yet.
	 * 
	 * @param dataSetName
	 *            Dataset name.
	 * @param pemissionLevel
	 *            Permission level.
	 * @param extensionName
	 *            Extension name.
	 * @param compositeDataset
	 *            Composite dataset ?
	 * @param givenWorkspace
	 *            the given workspace
	 * @throws Exception
	 *             If the dataset could not be added
	 */
	@Override
	public final void addDataSetForExtensionAndWorkspace(String dataSetName,
			String pemissionLevel, String extensionName,
			Workspace givenWorkspace, boolean compositeDataset) throws Exception {
		// Check data set name.
		if (dataSetName == null)
			throw new IllegalArgumentException(
					"WorkspaceService : The dataset-name is null");

		// Check permission level.
		if (pemissionLevel == null)
			throw new IllegalArgumentException(
					"WorkspaceService : The permission-level is null");

		// CHeck extension name.
		if (extensionName == null)
			throw new IllegalArgumentException(
					"WorkspaceService : The extension-name is null");
		// check workspace not null
		if (givenWorkspace == null)
			throw new IllegalArgumentException(
					"WorkspaceService : The workspace is null");

		Message.print("WorkspaceService", "Adding dataset '" + dataSetName
				+ "' (" + pemissionLevel + ") to the workspaces");

		// The given object is changed in place, so the caller sees the added dataset. The file
		// written is the one named after ws.getName(), whether or not that file already existed.
		synchronized (lock) {
			// Get the workspace.
			Workspace ws = givenWorkspace;

			// Add the new dataset if the workspace has the given extension.
			{
				WorkspaceExtension workspaceExtension = ws
						.findExtension(extensionName);

				// if the workspace does not have the given extension, return.
				if (workspaceExtension == null)
					return;

				Message.print("WorkspaceService", "Adding dataset '"
						+ dataSetName + "' to workspace '" + ws.getName() + "'");

				// If the dataset already exists, skip workspace.
				if (ws.findDataSet(dataSetName) != null) {
					Message.print("WorkspaceService", "Dataset '" + dataSetName
							+ "' already in " + "workspace '" + ws.getName()
							+ "'");
					return;
				} else {

					// Add the dataset in the workspace.
					WorkspaceDataSet workspaceDataSet = new WorkspaceDataSet(
							dataSetName, pemissionLevel);
					ws.getDataSets().add(workspaceDataSet);

					// Add the dataset in all the display of the workspace.
					for (DisplayList list : ws.getDisplays()) {
						DisplayListItem listItem = new DisplayListItem(
								dataSetName, compositeDataset);
						list.getItemList().add(0, listItem);
					}

					// Write the workspace.
					Message.print("WorkspaceService", "Writing workspace '"
							+ ws.getName() + "'");
					Workspace.writeToFile(new File(this.workspaceDir, ws
							.getName() + ".ini").getPath(), ws);
					return;
				}
			}
		}
	}

	@Override
	public final void removeDataSet(String dataSetName) throws Exception {

		// Check the data set name.
		if (dataSetName == null)
			throw new IllegalArgumentException(
					"WorkspaceService : The dataset-name is null");

		Message.print("WorkspaceService", "Removing dataset '" + dataSetName
				+ "'.");

		synchronized (lock) {
			// Every workspace is rewritten, including those that never held the dataset.
			Workspace[] workspaces = this.readWorkspaces();

			// Remove the dataset in each workspace.
			for (Workspace ws : workspaces) {

				// Find the workspace dataset and remove it from the workspace.
				WorkspaceDataSet workspaceDataSet = ws
						.findDataSet(dataSetName);
				if (workspaceDataSet != null) {
					ws.removeDataSet(workspaceDataSet);
				}

				// Remove the display list items of the dataset from all the
				// display of the workspace.
				for (DisplayList list : ws.getDisplays()) {
					// In each display list, only the item returned by findDataSet is removed.
					DisplayListItem listItem = list.findDataSet(dataSetName);
					if (listItem != null) {
						list.getItemList().remove(listItem);
					}
				}

				// Write the workspace.
				Message.print("WorkspaceService", "Writing workspace '"
						+ ws.getName() + "'");
				Workspace.writeToFile(new File(this.workspaceDir, ws.getName()
						+ ".ini").getPath(), ws);
			}
		}

	}
}
