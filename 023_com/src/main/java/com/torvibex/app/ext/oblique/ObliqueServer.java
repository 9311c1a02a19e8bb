package com.torvibex.app.ext.oblique;

import com.torvibex.app.ext.mapping.request.AddProjectReply;
import com.torvibex.app.ext.mapping.request.AddProjectRequest;
import com.torvibex.app.ext.mapping.request.GetDataPathReply;
import com.torvibex.app.ext.mapping.request.GetDataPathRequest;
import com.torvibex.app.ext.mapping.request.GetProjectReply;
import com.torvibex.app.ext.mapping.request.GetProjectRequest;
import com.torvibex.app.ext.mapping.request.ListProjectsReply;
import com.torvibex.app.ext.mapping.request.ListProjectsRequest;
import com.torvibex.app.ext.mapping.request.ListUserGroupNamesReply;
import com.torvibex.app.ext.mapping.request.ListUserGroupNamesRequest;
import com.torvibex.app.ext.mapping.request.RemoveProjectReply;
import com.torvibex.app.ext.mapping.request.RemoveProjectRequest;
import com.torvibex.app.ext.oblique.project.Project;
import com.torvibex.app.ext.oblique.project.ProjectManager;
import com.torvibex.app.ext.oblique.service.I_ObliqueServiceContext;
import com.torvibex.app.ext.oblique.service.MeasureService;
import com.torvibex.app.ext.oblique.service.PhotoPositionService;
import com.torvibex.app.ext.oblique.service.PhotoService;
import com.torvibex.app.ext.oblique.service.ServerProject;
import com.torvibex.app.ext.oblique.service.ServerProjectManager;
import com.torvibex.app.ext.oblique.service.SessionManager;
import com.torvibex.app.ext.oblique.util.CloudUploadObliqueProjectUtils;
import com.torvibex.app.ext.publisher.PublisherPlugin;
import com.torvibex.app.ext.publisher.PublisherService;
import com.torvibex.app.ext.publisher.config.ProjectConfiguration;
import com.torvibex.app.ext.publisher.config.ProjectMetadata;
import com.torvibex.app.ext.publisher.config.ProjectRunMetadata;
import com.torvibex.app.ext.publisher.config.ProjectRunMetadataField;
import com.torvibex.app.ext.publisher.config.PublisherPluginConfiguration;
import com.torvibex.app.ext.publisher.declaration.ProjectDeclaration;
import com.torvibex.app.ext.publisher.model.PublicationProject;
import com.torvibex.app.ext.publisher.model.PublicationSetup;
import com.torvibex.app.ext.publisher.publics.I_PublisherService;
import com.torvibex.app.ext.publisher.request.GetConfigurationReply;
import com.torvibex.app.ext.publisher.request.GetConfigurationRequest;
import com.torvibex.app.ext.publisher.request.GetProjectMetadataReply;
import com.torvibex.app.ext.publisher.request.GetProjectMetadataRequest;
import com.torvibex.app.ext.publisher.request.RefreshProjectListReply;
import com.torvibex.app.ext.publisher.request.RefreshProjectListRequest;
import com.torvibex.app.ext.publisher.request.ResetProjectReply;
import com.torvibex.app.ext.publisher.request.ResetProjectRequest;
import com.torvibex.app.ext.publisher.request.SetConfigurationReply;
import com.torvibex.app.ext.publisher.request.SetConfigurationRequest;
import com.torvibex.orbit.core.coordinate.CRSCoordinate;
import com.torvibex.orbit.core.dataset.DataSet;
import com.torvibex.orbit.core.object.spatial.CRSSpatialBounds;
import com.torvibex.orbitx.tool_photo.datatype.PhotoSetDataType;
import com.torvibex.services.login.publics.ILoginService;
import com.torvibex.services.login.publics.Login;
import com.torvibex.services.user.publics.IUser;
import com.torvibex.services.user.publics.IUserService;
import com.torvibex.tool.Versions;
import com.torvibex.tool.datakey.DataKey;
import com.torvibex.tool.datakey.DataKeyStore;
import com.torvibex.tool.dataobject.datakey.DataKeyReader;
import com.torvibex.tool.dataobject.datakey.DataKeyWriter;
import com.torvibex.tool.http.query.HTTPQuery;
import com.torvibex.tool.http.streams.RequestHeaderReader;
import com.torvibex.tool.license.LicenseTags;
import com.torvibex.tool.memory.MemoryMonitor;
import com.torvibex.tool.memory.MemoryUse;
import com.torvibex.tool.memory.MemoryUser;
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
import com.torvibex.tool.resource.Resources;
import com.torvibex.toolx.license.LicenseRequest;
import com.torvibex.toolx.network.interfaces.http.server.HTTPService;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

/**
 * Server side implementation for an oblique publishing service.
 */
public final class ObliqueServer implements I_ObliqueServiceContext,
		PublisherPlugin, MemoryUser,
		I_ServiceListener, I_ServiceProvider, LicenseRequest.Listener {

	private I_ServiceContainer container;
	private ServiceDeclaration declaration;
	private ServiceDataPath dataPath;
	private Properties startProperties;
	private ServerProjectManager projectManager;
	private PublisherPluginConfiguration configuration;
	private PhotoService photoService;
	private PhotoPositionService photoPositionService;
	private MeasureService measureService;

	private LicenseRequest license;
	private SessionManager sessionManager;

	/** Reference to the HTTP web server. */
	private HTTPService httpService;

	/** Reference to the publisher service. */
	private I_PublisherService publisherService;

	/** Flag indicating if the Oblique services have been registered. */
	private boolean started;

	/**
	 * Constructor.
	 */
	public ObliqueServer() {
		MemoryMonitor.addUser(this);
	}

	public final void load(I_ServiceContainer container,
			ServiceDeclaration declaration) throws Exception {
		this.container = container;
		this.declaration = declaration;
		this.dataPath = new ServiceDataPath(this.declaration);
		this.startProperties = declaration.getStartProperties();

		Message.print("ObliqueServer", "Data directory is "
				+ this.dataPath.getPath());

		File configurationFile = new File(dataPath.getPath(),
				"configuration.xml");
		PublisherPluginConfiguration config = null;
		if (configurationFile.exists()) {
			DataKey configurationKey = new DataKey("Configuration", "");
			configurationKey.addChildren(DataKeyStore.getReadInstance(
					configurationFile.getName()).readFromFile(
					configurationFile.getPath(), configurationFile.getPath()));
			config = (PublisherPluginConfiguration) DataKeyReader.create(
					configurationKey, PublisherPluginConfiguration.class
							.getCanonicalName());
		} else {
			config = new PublisherPluginConfiguration(
					new ProjectConfiguration[0]);
		}

		// automatically add configurations for new projects
		addMissingProjects(config, getProjectManager().listProjects());

		this.configuration = config;

		this.container.addListener(this);

		this.photoService = new PhotoService(container, getProjectManager(), 1);
		this.photoPositionService = new PhotoPositionService(this.container,
				getProjectManager());
		this.measureService = new MeasureService(this.container,
				getProjectManager());

		// try finding the http service
		this.httpService = this.findService("HTTPService");
		this.publisherService = this.findService("PublisherService");

		try {
			license = new LicenseRequest("259", "ext_obliques_publishing", this);
		} catch (RuntimeException error) {
			Message.printError("ObliqueServer",
					"Failed to load Oblique publishing license 259, error: "
							+ error.getMessage());
		}

		this.registerServices();
	}

	/**
	 * Returns a project manager for this publisher.
	 * 
	 * @return N/A.
	 */
	private ServerProjectManager getProjectManager() {
		if (this.projectManager == null) {
			this.projectManager = new ServerProjectManager(this, new File(
					this.dataPath.getPath(), "projects"));
		}
		return this.projectManager;
	}

	public final void unload() throws Exception {
		this.container.removeListener(this);

		if (this.license != null) {
			license.close();
			license = null;
		}

		this.httpService = null;
		this.publisherService = null;
		this.registerServices();

		this.container = null;
		this.declaration = null;
	}

	/**
	 * Registers the various services provided by this class with the web-server
	 * and the publisher service.
	 */
	private void registerServices() {
		if (this.httpService == null) {
			return;
		} else if (this.publisherService == null) {
			return;
		} else if (this.license == null) {
			return;
		}

		if (this.sessionManager == null) {
			this.sessionManager = new SessionManager();
		}
		this.applyLicenseLimits();

		if (this.started) {
			return;
		}
		try {
			Message.print("ObliqueServer", "Adding the 'Oblique' services");
			this.httpService.getProtocolHandler().addOperation(photoService);
			this.httpService.getProtocolHandler().addOperation(
					photoPositionService);
			this.httpService.getProtocolHandler().addOperation(measureService);
			this.publisherService.addPlugin(this);
			this.started = true;
		} catch (final Exception e) {
			Message.printError("ObliqueServer",
					"Error adding 'Mobile Mapping' service.");
		}
	}

	/**
	 * Applies the throughput and concurrent session limits given by the
	 * license.
	 */
	private void applyLicenseLimits() {

		if (this.photoService != null) {
			this.photoService
					.setMaximumThroughputRate(getThroughputLimit(license));
		}

		if (this.sessionManager != null) {
			this.sessionManager
					.setMaximumSessions(getConcurrentLoginLimit(license));
		}
	}

	/**
	 * Finds a service interface in the current service declaration and returns
	 * it. If not found, null is returned.
	 * 
	 * <p>
	 * This method looks for a parameter with the same name as the given service
	 * parameter name, with "Name" appended to it, in the declaration. If found,
	 * that name is used to look for a service in the service container. If the
	 * parameter was not found, then a default name, equal to the given
	 * parameter name, is used to search the container.
	 * 
	 * @param <T>
	 *            Java type of the result of the lookup.
	 * @param serviceParameterName
	 *            Default name of the service to find, for instance
	 *            "HTTPService".
	 * 
	 * @return The service found, or null if not.
	 */
	private <T extends I_ServiceProvider> T findService(
			final String serviceParameterName) {
		final String serviceName = this.declaration.getConfiguration()
				.getChildValue(serviceParameterName + "Name",
						serviceParameterName);
		try {
			T returnValue = (T) this.container.find(serviceName);
			if (returnValue == null) {
				Message.printError("ObliqueServer",
						"Unable to find service '" + serviceName + "'");
			}
			return returnValue;
		} catch (Exception e) {
			Message.printError("ObliqueServer", e,
					"Error while finding the '" + serviceName + "' service.");
		}
		return null;
	}

	public final I_PublisherService getPublisherService() {
		return this.findService("PublisherService");
	}

	public final void loadedService(final I_ServiceContainer container,
			final I_ServiceProvider service) throws Exception {
		if (service instanceof HTTPService) {
			this.registerServices();
		}
		if (service instanceof PublisherService) {
			this.registerServices();
		}
	}

	public final void unloadedService(final I_ServiceContainer container,
			final I_ServiceProvider service) throws Exception {
	}

	/**
	 * Updates the project configuration file with a list of projects. Any
	 * project found in the list of project is added to the configuration file
	 * if it is not already in there.
	 * 
	 * @param configuration
	 *            The configuration being updated.
	 * @param projects
	 *            The projects currently on server.
	 * @throws Exception
	 *             If an error occurs while updating the list.
	 */
	private static void addMissingProjects(
			PublisherPluginConfiguration configuration,
			ServerProject[] projects) throws Exception {
		List<ProjectConfiguration> temp = new ArrayList<ProjectConfiguration>();
		temp.addAll(Arrays.asList(configuration.getProjects()));

		// remove projects from configuration that are not in project list
		for (int i = temp.size() - 1; i >= 0; i--) {
			String name = temp.get(i).getName();
			if (!ServerProjectManager.isProjectInList(projects, name)) {
				temp.remove(i);
			}
		}

		for (ServerProject sp : projects) {
			boolean found = false;

			for (int i = temp.size() - 1; i >= 0; i--) {
				ProjectConfiguration pc = temp.get(i);
				if (pc.getName().equals(sp.getName())) {
					found = true;
					break;
				}
			}

			if (!found) {
				// builds an empty project configuration file
				ProjectConfiguration pc = new ProjectConfiguration(
						sp.getName(), null, null);
				// add the empty project configuration in configuration file
				temp.add(pc);
			}
		}
		configuration.setProjects(temp.toArray(new ProjectConfiguration[] {}));
	}

	/**
	 * Updates the project configuration file with a list of projects by keeping
	 * only the project users or user groups.
	 * 
	 * @param configuration
	 *            The configuration being updated.
	 * @param projects
	 *            The projects currently on server.
	 * @throws Exception
	 *             If an error occurs while updating the list.
	 */
	private static void removeUnusedProjects(
			PublisherPluginConfiguration configuration,
			ServerProject[] projects) throws Exception {
		List<ProjectConfiguration> temp = new ArrayList<ProjectConfiguration>();
		temp.addAll(Arrays.asList(configuration.getProjects()));

		// remove projects from configuration that are not on the server or
		// don't have any user or user group
		for (int i = temp.size() - 1; i >= 0; i--) {
			ProjectConfiguration pc = temp.get(i);

			if (!ServerProjectManager.isProjectInList(projects, pc.getName())) {
				temp.remove(i);
			} else if ((pc.getUsers().size() == 0)
					&& (pc.getUserGroups().size() == 0)) {
				temp.remove(i);
			}
		}

		configuration.setProjects(temp.toArray(new ProjectConfiguration[] {}));
	}

	/**
	 * Returns metadata about a project run and adds it to the given metadata.
	 * 
	 * @param metaData
	 *            Metadata being built.
	 * @param project
	 *            Project being checked.
	 * @param runName
	 *            Run being accessed (N, E, S, or W).
	 */
	private static void addRunMetadata(final ProjectMetadata metaData,
			final ServerProject project, final String runName) {

		PhotoSetDataType projectRun = project.getProject(runName);

		if (projectRun != null) {

			long planarCount = -1;

			try {
				DataSet photographic = projectRun.getProject()
						.getPhotoDataSet();
				if (photographic != null) {
					planarCount = photographic.getObjectCount();
				}
			} catch (Exception e) {
				Message.printError("ObliqueServer", e,
						"Error retrieving project metadata on oblique project '"
								+ project.getName() + "'.");
			}

			ProjectRunMetadata runMetaData = new ProjectRunMetadata(true,
					runName, project.getProjectFileName());
			runMetaData.addField(new ProjectRunMetadataField("PlanarCount",
					(byte) 5, planarCount));
			metaData.addRun(runMetaData);

		} else {
			metaData
					.addRun(new ProjectRunMetadata(false, runName, null));
		}
	}

	/**
	 * Returns metadata associated to a project.
	 * 
	 * @param loginIdentifier
	 *            Login to check for access.
	 * @param projectName
	 *            Name of the project being accessed.
	 * @return Oblique project related metadata.
	 * @throws Exception
	 *            If an error occurs.
	 */
	private ProjectMetadata getProjectMetadata(String loginIdentifier,
			String projectName) throws Exception {

		PublisherService.adminCheck(container, loginIdentifier);
		ServerProject project = getProjectManager().getProject(projectName);

		if (project == null) {
			Message.printWarning("ObliqueServer", "Project '" + projectName
					+ "' not found.");
			return new ProjectMetadata(projectName);
		}

		ProjectMetadata metaData = new ProjectMetadata(projectName);

		addRunMetadata(metaData, project, "N");
		addRunMetadata(metaData, project, "E");
		addRunMetadata(metaData, project, "S");
		addRunMetadata(metaData, project, "W");

		return metaData;
	}

	/**
	 * Processes the 'List Projects' request.
	 * 
	 * @param request
	 *            N/A.
	 * @return N/A.
	 * @throws Exception
	 *             N/A.
	 */
	private ListProjectsReply handleListProjects(final ListProjectsRequest request)
			throws Exception {
		request.getLoginIdentifier();
		boolean checkFiles = request.getCheckProjectFileExists();
		ProjectDeclaration[] list = loadProjectDeclarations("projects",
				checkFiles);
		return new ListProjectsReply(list);
	}

	/**
	 * loads project declarations.
	 * 
	 * @param url
	 *            Name of the directory to look into, relative to the data path.
	 * @param checkFiles
	 *            Flag indicating if the projects should be checked for actual
	 *            availability.
	 * @return List of available projects.
	 * @throws Exception
	 *             If an error occurs.
	 */
	private ProjectDeclaration[] loadProjectDeclarations(String url,
			boolean checkFiles) throws Exception {

		ProjectDeclaration[] list = ProjectManager.listProjects(new File(
				this.dataPath.getPath(), url));
		if (checkFiles) {
			for (ProjectDeclaration pd : list) {
				pd.updateProjectFileExists();
			}
		}
		return list;
	}

	public final ProjectDeclaration[] listProjects(final Login login,
			final String url, final boolean checkFiles) throws Exception {
		login.getLoginId();

		return this.loadProjectDeclarations(url, checkFiles);
	}

	/**
	 * returns the metaData associated to the given project.
	 * 
	 * @param dec
	 *            Project declaration for the project being queried.
	 * @return Its metaData.
	 */
	public final Properties getProjectResourceMetaData(final ProjectDeclaration dec) {
		return CloudUploadObliqueProjectUtils.getMetaData(dec.getProjectFile());
	}

	/**
	 * Processes the 'Remove Projects' request.
	 * 
	 * @param request
	 *            N/A.
	 * @return Success state.
	 * @throws Exception
	 *             If an error occurs.
	 */
	private RemoveProjectReply handleRemoveProjects(
			final RemoveProjectRequest request) throws Exception {
		String[] projects = request.getProjectNames();
		this.removeProjects("projects", projects);
		return new RemoveProjectReply();
	}

	private void removeProjects(String url, String[] projectNames)
			throws Exception {
		File projectsDir = new File(this.dataPath.getPath(), url);
		for (String project : projectNames) {
			final File projectHost = projectFileInside(projectsDir, project);
			if (!projectHost.delete()) {
				throw new Exception("Failed to remove project '" + project
						+ "' from directory '" + projectsDir + "'");
			}
		}
		getProjectManager().invalidateProjectList();
	}

	/**
	 * Returns the project file for the given project name, making sure it
	 * lies within the given directory.
	 * 
	 * @param directory
	 *            Directory holding the project files.
	 * @param projectName
	 *            Name of the project.
	 * @return The project file.
	 * @throws Exception
	 *             If the file would lie outside the directory.
	 */
	private static File projectFileInside(final File directory,
			final String projectName) throws Exception {
		final File target = new File(directory, projectName + ".ini");
		String basePath = directory.getCanonicalPath();
		if (!basePath.endsWith(File.separator)) {
			basePath = basePath + File.separator;
		}
		if (!target.getCanonicalPath().startsWith(basePath)) {
			throw new Exception("Invalid project name '" + projectName + "'");
		}
		return target;
	}

	/**
	 * Processes the 'Get Project' request.
	 * 
	 * @param request
	 *            Get Project request.
	 * @return N/A.
	 * @throws Exception
	 *             If an error occurs.
	 */
	private GetProjectReply handleGetProject(final GetProjectRequest request)
			throws Exception {
		request.getLoginIdentifier();

		final String projectFile = request.getProjectFile();
		final ProjectDeclaration[] list = ProjectManager
				.listProjects(new File(this.dataPath.getPath(), "projects"));

		ProjectDeclaration project = null;
		for (int i = 0; i < list.length; i++) {
			ProjectDeclaration target = list[i];
			if (target.getProjectFile().equals(projectFile)) {
				project = target;
				break;
			}
		}

		return new GetProjectReply(project);
	}

	public final Object process(final Object message) throws Exception {
		if (message instanceof CheckRequest) {
			return new CheckReply();
		} else if (message instanceof GetVersionRequest) {
			return new GetVersionReply(Versions.CURRENT_VERSION);
		} else if (message instanceof GetDataPathRequest) {
			return new GetDataPathReply(this.dataPath.getPath()
					.getCanonicalPath());
		} else if (message instanceof ListUserGroupNamesRequest) {
			ListUserGroupNamesRequest request = (ListUserGroupNamesRequest) message;
			final ILoginService loginService = (ILoginService) this.container
					.find("LoginService");
			if (loginService == null) {
				Message.printError("ObliqueServer",
						"Failed to find the 'LoginService' service");
				return null;
			}

			// Find the login.
			final Login login = loginService.findLogin(request
					.getLoginIdentifier());
			if (login == null) {
				Message.printError("ObliqueServer", "Failed to find the login");
				return null;
			}

			final String[] groups = login.getUserGroupNames();

			return new ListUserGroupNamesReply(groups);
		} else if (message instanceof ListProjectsRequest) {
			return this.handleListProjects((ListProjectsRequest) message);
		} else if (message instanceof AddProjectRequest) {
			AddProjectRequest request = (AddProjectRequest) message;
			addProject(request.getProjectDeclaration(), "projects");
			return new AddProjectReply();
		} else if (message instanceof RemoveProjectRequest) {
			return this.handleRemoveProjects((RemoveProjectRequest) message);
		} else if (message instanceof GetProjectRequest) {
			return this.handleGetProject((GetProjectRequest) message);
		} else if (message instanceof GetConfigurationRequest) {
			File projectFile = new File(dataPath.getPath(), "projects");

			// update configuration with projects
			addMissingProjects(this.configuration, this.getProjectManager()
					.listProjects());
			return new GetConfigurationReply(this.configuration);
		} else if (message instanceof SetConfigurationRequest) {
			SetConfigurationRequest request = (SetConfigurationRequest) message;

			if (request.getConfiguration() == null) {
				throw new RuntimeException("Cannot save null configuration.");
			}
			this.configuration = request.getConfiguration();

			// remove projects that don't have any users or user groups
			PublisherPluginConfiguration newConfiguration = new PublisherPluginConfiguration(
					this.configuration);
			removeUnusedProjects(newConfiguration, this.getProjectManager()
					.listProjects());

			File file = new File(this.dataPath.getPath(),
					"configuration.xml");
			DataKey rootKey = DataKeyWriter.getProperties(newConfiguration);
			rootKey.setName("Configuration");
			DataKeyStore.getWriteInstance(file.getName()).writeToFile(
					file.getPath(), "Oblique Configuration",
					new DataKey[] { rootKey });

			return new SetConfigurationReply();
		} else if (message instanceof ResetProjectRequest) {
			final ResetProjectRequest request = (ResetProjectRequest) message;
			PublisherService.adminCheck(container, request.getLoginIdentifier());

			Message.print("ObliqueServer",
					"Received request to reset projects (all="
							+ request.getResetAll() + ",pattern='"
							+ request.getProjectNamePattern() + "')");

			final String[] projectNamePatterns = request.getResetAll() ? null
					: new String[] { request.getProjectNamePattern() };

			getProjectManager().resetProjects(projectNamePatterns);

			return new ResetProjectReply();
		} else if (message instanceof RefreshProjectListRequest) {
			final RefreshProjectListRequest request = (RefreshProjectListRequest) message;
			PublisherService.adminCheck(container, request.getLoginIdentifier());

			getProjectManager().invalidateProjectList();

			return new RefreshProjectListReply();
		} else if (message instanceof GetProjectMetadataRequest) {
			final GetProjectMetadataRequest request = (GetProjectMetadataRequest) message;
			return new GetProjectMetadataReply(getProjectMetadata(request
					.getLoginIdentifier(), request.getProjectName()));
		} else {
			throw new RuntimeException(
					"ObliqueServer : Cannot handle the given request : "
							+ message);
		}
	}

	/**
	 * Adds a project to this publisher instance.
	 * 
	 * @param declaration
	 *            Projet declaration.
	 * @param url
	 *            Name of the directory, relative to the data path, where the
	 *            project file is written.
	 * @throws Exception
	 *             If an error occurs.
	 */
	private void addProject(final ProjectDeclaration declaration, String url)
			throws Exception {
		File file = new File(this.dataPath.getPath(), url);
		if (!file.exists()) {
			file.mkdirs();
		}

		final File projectFile = projectFileInside(file,
				declaration.getName());
		Resources.setProperties(projectFile.getPath(), declaration
				.getProperties(), "Oblique Dataset");

		this.getProjectManager().invalidateProjectList();
	}

	@Override
	public final I_PublisherService getPublisherServiceContext() {
		return (I_PublisherService) this.container.find("PublisherService");
	}

	@Override
	public final boolean hasProjectAccess(final String projectName, final Login login) {
		// We have to find if the given login is part of one of the user groups
		// that was given to project 'projectName'
		try {
			final IUserService userService = (IUserService) this.container
					.find("UserService");
			if (userService == null) {
				Message.printError("ObliqueServer",
						"Failed to find the 'UserService' service");
				return false;
			}
			IUser user = login.getUser();
			final String[] loginGroups = login.getUserGroupNames();
			// Has access if the user is listed for the project or one of the
			// login groups is one of the project groups.
			final ProjectConfiguration projectConfig = this.configuration
					.findProject(projectName);
			if (projectConfig == null) {
				return false;
			}
			List usersConfig = projectConfig.getUsers();
			List allowedGroups = projectConfig.getUserGroups();

			// check if the user is authorized to access this project
			if ((user != null) && (usersConfig != null)
					&& usersConfig.contains(user.getName())) {
				return true;
			}

			if ((loginGroups == null) || (allowedGroups == null)) {
				return false;
			}
			for (final Object getUserGroup : allowedGroups) {
				String allowedGroup = (String) getUserGroup;
				for (final String loginGroup : loginGroups) {
					if (loginGroup.equals(allowedGroup)) {
						return true;
					}
				}
			}
			return false;
		} catch (Exception e) {
			Message.printError("ObliqueServer", e,
					"Error while using user service.");
			return false;
		}
	}

	@Override
	public final void logGetImage(final String projectName,
			final Login login, final String photo, final String address,
			final int parameters, final int size1, final boolean allowLog) {
		getPublisherServiceContext();
	}

	/**
	 * Returns the optional peak throughput rate that is allocated by the
	 * license.
	 * 
	 * @param license
	 *            Product license.
	 * @return Throughput volume, if any. A null value indicates there is no
	 *         limit.
	 */
	private static Integer getThroughputLimit(final LicenseRequest license) {
		if (!license.isValid()) {
			return null;
		}

		// Get the throughput volume (in bytes) that is a tag in the license
		// key.
		return LicenseTags.getThroughputVolume(license.getLicenseKey());
	}

	/**
	 * Returns the number of concurrent login given in the license key.
	 * 
	 * @param license
	 *            Product license.
	 * @return Number of sessions in the form of an integer. Null if not valid.
	 */
	private static Integer getConcurrentLoginLimit(final LicenseRequest license) {
		if (!license.isValid()) {
			return null;
		}

		// Get the number of concurrent logins that is a tag in the license
		// key.
		return LicenseTags.getConcurrentLogins(license.getLicenseKey(), license
				.getModuleId());
	}

	public final void changedLicenseState(final LicenseRequest license,
			final boolean isValid) {
		Message.printDebug("ObliqueServer", "License changed: " + this.license);
		this.registerServices();
	}

	public final String getPublishType() {
		return "Oblique";
	}

	public final boolean hasUserAccess(final PublicationProject project,
			final Login login) throws Exception {

		ProjectConfiguration projectConfig = this.configuration
				.findProject(project.getProjectName());
		if (projectConfig == null) {
			Message.printError("ObliqueServer", "Oblique project '"
					+ project.getProjectName() + "' not found");
		}

		return this.hasUserAccess(projectConfig, login);
	}

	/**
	 * Checks if the given login has access to the given project.
	 * 
	 * @param project
	 *            Project to check for access.
	 * @param login
	 *            Login being validated.
	 * @return Result of the evaluation.
	 * @throws Exception
	 *             If an error occurs.
	 */
	public final boolean hasUserAccess(final ProjectDeclaration project,
			final Login login) throws Exception {

		ProjectConfiguration projectConfig = this.configuration
				.findProject(project.getName());
		if (projectConfig == null) {
			Message.printError("ObliqueServer", "Oblique project '"
					+ project.getName() + "' not found");
		}

		return this.hasUserAccess(projectConfig, login);
	}

	/**
	 * Checks if the given login has access to the given project.
	 * 
	 * @param project
	 *            Project to check for access.
	 * @param login
	 *            Login being validated.
	 * @return Result of the evaluation.
	 * @throws Exception
	 *             If an error occurs.
	 */
	public final boolean hasUserAccess(final ProjectConfiguration project,
			final Login login) throws Exception {

		IUser user = login.getUser();

		if (project != null) {
			List allowedUsers = project.getUsers();
			List allowedGroups = project.getUserGroups();

			// check if the user is authorized to access this project
			if ((allowedUsers != null)
					&& allowedUsers.contains(login.getUserName())) {
				return true;
			}

			if (allowedGroups != null) {
				for (final Object getUserGroup : allowedGroups) {
					String allowedGroup = (String) getUserGroup;
					if (user.isMemberOf(allowedGroup)) {
						return true;
					}
				}
			}
		}
		return false;
	}

	@Override
	public final void addMemoryUse(final MemoryUse use) {
		if (this.projectManager != null) {
			this.projectManager.addMemoryUse(use.add("ObliqueProjects"));
		}
		if (this.photoService != null) {
			this.photoService.addMemoryUse(use.add("ObliquePhotoService"));
		}
	}

	public final boolean checkAccess(final PublicationSetup instance,
			final Login login, final RequestHeaderReader request,
			final HTTPQuery query) {

		return this.sessionManager.validateUse(instance, login, request, query);
	}

	public final CRSCoordinate getStartupCoordinate(final PublicationSetup instance) {
		try {
			List<PublicationProject> projects = instance.getProjects();
			if (projects.size() == 0) {
				throw new Exception("No projects in publication.");
			}
			PublicationProject firstProject = projects.get(0);
			ServerProject serverProject = this.projectManager
					.getProject(firstProject.getProjectName());
			if (serverProject == null) {
				throw new Exception("Server project '"
						+ firstProject.getProjectName() + "' not found.");
			}
			final Project project = serverProject.getProject();
			CRSSpatialBounds bounds = project.getEnvelopeBounds();

			if (!bounds.getBounds().isValid()) {
				return null;
			}

			return new CRSCoordinate(bounds.getCRS(), bounds.getBounds()
					.getCenter2D());
		} catch (Exception e) {
			Message.printError("ObliqueServer", e,
					"Error finding a suitable startup coordinate.");
		}
		return null;
	}

	public final boolean checkLicense() {
		return this.license.isValid();
	}
}
