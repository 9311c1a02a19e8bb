package com.torvibex.app.ext.panorama;

import com.torvibex.app.ext.mapping.request.AddProjectReply;
import com.torvibex.app.ext.mapping.request.AddProjectRequest;
import com.torvibex.app.ext.mapping.request.AddRunReply;
import com.torvibex.app.ext.mapping.request.AddRunRequest;
import com.torvibex.app.ext.mapping.request.GetDataPathReply;
import com.torvibex.app.ext.mapping.request.GetDataPathRequest;
import com.torvibex.app.ext.mapping.request.GetProjectReply;
import com.torvibex.app.ext.mapping.request.GetProjectRequest;
import com.torvibex.app.ext.mapping.request.GetRunReply;
import com.torvibex.app.ext.mapping.request.GetRunRequest;
import com.torvibex.app.ext.mapping.request.ListProjectsReply;
import com.torvibex.app.ext.mapping.request.ListProjectsRequest;
import com.torvibex.app.ext.mapping.request.ListRunsReply;
import com.torvibex.app.ext.mapping.request.ListRunsRequest;
import com.torvibex.app.ext.mapping.request.ListUserGroupNamesReply;
import com.torvibex.app.ext.mapping.request.ListUserGroupNamesRequest;
import com.torvibex.app.ext.mapping.request.RemoveProjectReply;
import com.torvibex.app.ext.mapping.request.RemoveProjectRequest;
import com.torvibex.app.ext.mapping.request.RemoveRunReply;
import com.torvibex.app.ext.mapping.request.RemoveRunRequest;
import com.torvibex.app.ext.panorama.project.Project;
import com.torvibex.app.ext.panorama.project.ProjectManager;
import com.torvibex.app.ext.panorama.project.group.GroupProject;
import com.torvibex.app.ext.panorama.publics.IPanoramaServer;
import com.torvibex.app.ext.panorama.publics.IPanoramaServiceListener;
import com.torvibex.app.ext.panorama.service.CoverageService;
import com.torvibex.app.ext.panorama.service.PanoramaService;
import com.torvibex.app.ext.panorama.service.PhotoPositionService;
import com.torvibex.app.ext.panorama.service.PointCloudService;
import com.torvibex.app.ext.panorama.service.ServerProject;
import com.torvibex.app.ext.panorama.service.ServerProjectManager;
import com.torvibex.app.ext.panorama.service.SessionManager;
import com.torvibex.app.ext.panorama.util.CloudUploadMappingRunUtils;
import com.torvibex.app.ext.publisher.PublisherPlugin;
import com.torvibex.app.ext.publisher.PublisherService;
import com.torvibex.app.ext.publisher.config.ProjectConfiguration;
import com.torvibex.app.ext.publisher.config.ProjectMetadata;
import com.torvibex.app.ext.publisher.config.ProjectRunMetadata;
import com.torvibex.app.ext.publisher.config.ProjectRunMetadataField;
import com.torvibex.app.ext.publisher.config.PublisherPluginConfiguration;
import com.torvibex.app.ext.publisher.declaration.ProjectDeclaration;
import com.torvibex.app.ext.publisher.log.Logging;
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
import com.torvibex.orbit.core.object.spatial.CRSSpatialBounds;
import com.torvibex.orbit.system.client.I_DataSet;
import com.torvibex.orbitx.server.publics.IOrbitServer;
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
import com.torvibex.tool.start.Start;
import com.torvibex.tool.test.TestResult;
import com.torvibex.tool.test.Testable;
import com.torvibex.tool.timer.SystemTimer;
import com.torvibex.tool.timer.Timer;
import com.torvibex.toolx.license.LicenseRequest;
import com.torvibex.toolx.network.interfaces.http.server.HTTPService;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * This is the server side of the panorama publisher plugin.
 * The purpose of this class is two-fold:
 * 1) it manages the list of projects that exist on the server,
 * associated to users and groups that can access them,
 * 2) it provides the 'Mapping' services, to allow clients
 * to browse the server projects and their associated
 * data (such as panoramas, planar photos, point clouds).
 */
public final class PanoramaServer
        implements IPanoramaServer, PublisherPlugin, MemoryUser, I_ServiceListener, I_ServiceProvider, Testable, Timer.Listener, LicenseRequest.Listener {

    /**
     * The enclosing service container.
     */
    private I_ServiceContainer serviceContainer;

    /**
     * The declaration for this service.
     */
    private ServiceDeclaration serviceDeclaration;

    /**
     * The data path of this service.
     */
    private ServiceDataPath serviceDataPath;

    /**
     * The manager of the projects and runs on the server.
     */
    private ServerProjectManager serverProjectManager;

    /**
     * The publisher configuration, which is a list of projects and the users and
     * groups that are allowed access to them.
     */
    private PublisherPluginConfiguration configuration;

    /**
     * The panorama service.
     */
    private PanoramaService panoramaService;

    /**
     * The photo position service.
     */
    private PhotoPositionService photoPositionService;

    /**
     * The point cloud service.
     */
    private PointCloudService pointCloudService;

    /**
     * The coverage service.
     */
    private CoverageService coverageService;

    /**
     * The license monitor that checks whether this service can be run.
     */
    private LicenseRequest licenseRequest;

    /**
     * The session manager.
     */
    private SessionManager sessionManager;

    /**
     * The 'HTTPService'.
     */
    private HTTPService httpService;

    /**
     * The 'OrbitServer' service.
     */
    private IOrbitServer orbitServer;

    /**
     * The 'PublisherService'.
     */
    private I_PublisherService publisherService;

    /**
     * The publication type for this plugin.
     */
    private String publishType;

    /**
     * Whether the server has registered its services with the HTTP service.
     */
    private boolean servicesAdded;

    /**
     * The list of parties that want to be notified about
     * use of the panorama service.
     */
    private ArrayList<IPanoramaServiceListener> panoramaServiceListeners;

    /**
     * Initialise the panorama server component.
     */
    public PanoramaServer() {
        MemoryMonitor.addUser(this);
    }

    /**
     * Load this 'service provider'.
     *
     * @param serviceContainer   The service container using this service.
     * @param serviceDeclaration The declaration made by the container when using this service.
     * @throws Exception If an error occurs preventing this service from loading.
     */
    public void load(I_ServiceContainer serviceContainer, ServiceDeclaration serviceDeclaration) throws Exception {
        this.serviceContainer = serviceContainer;
        this.serviceDeclaration = serviceDeclaration;
        this.serviceDataPath = new ServiceDataPath(serviceDeclaration);
        Message.print("PanoramaServer", "Data directory is " + this.serviceDataPath.getPath());
        this.publishType = this.serviceDeclaration.getConfiguration().getChildValue("PublishType", "Panorama");
        Message.print("PanoramaServer", "Publish type = " + this.publishType);

        // Load the publisher plugin configuration.

        PublisherPluginConfiguration cfg;
        File file;
        file = new File(this.serviceDataPath.getPath(), "configuration.xml");
        if (file.exists()) {
            DataKey cfgKey = new DataKey("Configuration", "");
            DataKey[] projectKeys = DataKeyStore.getReadInstance(file.getName()).readFromFile(file.getPath(), file.getPath());
            cfgKey.addChildren(projectKeys);
            cfg = (PublisherPluginConfiguration) DataKeyReader.create(cfgKey, PublisherPluginConfiguration.class.getCanonicalName());
        } else {
            cfg = new PublisherPluginConfiguration(new ProjectConfiguration[0]);
        }

        // Ensure that the configuration includes all the projects that exist
        // on the server, via addition of missing ones to the configuration.
        ServerProjectManager spm = this.getServerProjectManager();

        ServerProject[] serverProjects = spm.listProjects();
        addMissingProjects(cfg, serverProjects);
        this.configuration = cfg;
        this.serviceContainer.addListener(this);

        SystemTimer.getTimer15().addListener(this);

        this.panoramaService = new PanoramaService(this.serviceContainer, this.getServerProjectManager(), null);
        this.photoPositionService = new PhotoPositionService(this.serviceContainer, this.getServerProjectManager());
        this.pointCloudService = new PointCloudService(this.serviceContainer, this.getServerProjectManager());
        this.coverageService = new CoverageService(this.serviceContainer, this.getServerProjectManager());

        /* Pass any cached listeners on to the panorama service. */
        this.addPanoramaServiceListener(null);
        this.lookupServices();
        this.registerServices();

        // Open a licence monitor.
        try {
            this.licenseRequest = new LicenseRequest("252", "ext_mobile_mapping_publishing", this);
        } catch (RuntimeException re) {
            Message.printError("PanoramaServer", "Failed to load MM publishing license 252, error: " + re.getMessage());
        }
    }

    /**
     * Unload this 'service provider'.
     *
     * @throws Exception If an error occurs preventing this service from unloading (usually,
     *                   this is because the service cannot safely be removed from the service container).
     */
    public void unload() throws Exception {

        // Stop listening out for changes to the service container.
        this.serviceContainer.removeListener(this);
        SystemTimer.getTimer15().removeListener(this);

        // Close the license monitor.
        if (this.licenseRequest != null) {
            this.licenseRequest.close();
            this.licenseRequest = null;
        }

        // Forget any other services.
        this.httpService = null;
        this.orbitServer = null;
        this.publisherService = null;

        // Re-evaluate the service state now the other services are gone.
        this.registerServices();

        // Unlink structures.
        this.serviceContainer = null;
        this.serviceDeclaration = null;
    }

    /************************************************************************
     ************************************************************************/

    /**
     * Lookup any references to external service we need.
     */
    private void lookupServices() {
        this.httpService = this.findService("HTTPService");
        this.orbitServer = this.findService("OrbitServer");
        I_PublisherService publisherService = this.findService("PublisherService");
        // A new publisher service brings its own log manager, so the sessions start anew with it.
        if (publisherService != this.publisherService) this.sessionManager = null;
        this.publisherService = publisherService;
    }

    /**
     * Ensure all relevant services are available before enabling various
     * optional services.
     */
    private void registerServices() {
        if (this.orbitServer == null) return;
        if (this.httpService == null) return;
        if (this.publisherService == null) return;
        if (this.licenseRequest == null) return;

        if (this.sessionManager == null) {
            this.sessionManager = new SessionManager(this.publisherService.getLogManager());
        }
        this.updateLicenseLimits();

        /* Block if already in the correct state. */
        if (this.servicesAdded) return;

        try {

            Message.print("PanoramaServer", "Adding the 'Mapping' services");
            this.httpService.getProtocolHandler().addOperation(this.panoramaService);
            this.httpService.getProtocolHandler().addOperation(this.photoPositionService);
            this.httpService.getProtocolHandler().addOperation(this.pointCloudService);
            this.httpService.getProtocolHandler().addOperation(this.coverageService);
            this.publisherService.addPlugin(this);
            this.servicesAdded = true;
        } catch (Exception ep) {
            Message.printError("PanoramaServer", "Error adding 'Mapping' service.");
        }

        return;
    }

    /**
     * Invoked when a new service has been made available for use.
     *
     * @param container The container that the service was added.
     * @param service   The service that has become available.
     * @throws Exception If this service cannot use the new service
     *                   for some reason.
     */
    public void loadedService(I_ServiceContainer container, I_ServiceProvider service)
            throws Exception {
        this.lookupServices();
        this.registerServices();
        return;
    }

    /**
     * Invoked when a service has been removed the service container that
     * was previously added. This should release references to that
     * service.
     *
     * @param container The container that the service was removed.
     * @param service   The service that has been removed.
     * @throws Exception If this service cannot use the new service
     *                   for some reason.
     */
    public void unloadedService(I_ServiceContainer container, I_ServiceProvider service)
            throws Exception {
        this.lookupServices();
        this.registerServices();
        return;
    }

    /************************************************************************
     ************************************************************************/

    /**
     * Get the server project manager, which allows listing of the projects /
     * runs that are available to publish on this server.
     *
     * @return A manager of projects.
     */
    private ServerProjectManager getServerProjectManager() {
        if (this.serverProjectManager == null) {

            /* We use lazy initialisation, since the service data path is only
             * available once the service has been loaded.
             */

            this.serverProjectManager = new ServerProjectManager(this,
                    new File(this.serviceDataPath.getPath(), "projects"),
                    new File(this.serviceDataPath.getPath(), "runs"));
        }
        return this.serverProjectManager;
    }

    /************************************************************************
     ** Access to the panorama service.
     ************************************************************************/

    /**
     * Add a listener for use of the panorama service.
     *
     * @param listener The listener to add, or null to add none but initialise it.
     */
    @Override
    public void addPanoramaServiceListener(IPanoramaServiceListener listener) {
        if (this.panoramaService == null) {

            /* We can cache the listener for now, and then add it
             * later when the panorama service is available...
             */

            if (this.panoramaServiceListeners == null) {
                this.panoramaServiceListeners = new ArrayList<IPanoramaServiceListener>();
            }
            if (listener != null) {
                this.panoramaServiceListeners.add(listener);
            }
        } else {

            /* Add the listener, and clear the cache if we had one. */

            if (listener != null) {
                this.panoramaService.addListener(listener);
            }

            if (this.panoramaServiceListeners != null) {
                for (IPanoramaServiceListener listener2 : this.panoramaServiceListeners) {
                    this.panoramaService.addListener(listener2);
                }

                this.panoramaServiceListeners = null;
            }
        }
    }

    /**
     * Remove a listener for use of the panorama service.
     *
     * @param listener The listener to remove.
     */
    @Override
    public void removePanoramaServiceListener(IPanoramaServiceListener listener) {
        this.panoramaService.removeListener(listener);
    }

    /************************************************************************
     ** Interface IPanoramaServer
     ************************************************************************/

    /**
     * Get the publisher service.
     *
     * @return The publisher service.
     */
    @Override
    public I_PublisherService getPublisherService() {
        return this.publisherService;
    }

    /**
     * Check whether the given login has access to a particular project.
     *
     * @param projectName The name of the project to check.
     * @param login       The login to check access for.
     * @return Whether the login has user access to the project.
     */
    @Override
    public boolean hasProjectAccess(String projectName, Login login) {

        try {
            IUserService userService = (IUserService) this.serviceContainer.find("UserService");
            if (userService == null) {
                Message.printError("PanoramaServer", "Failed to find the 'UserService' service");
                return (false);
            }

            // Access rules are specified either via the user, or via a user group.

            IUser user = login.getUser();
            String[] userGroupNames = login.getUserGroupNames();

            ProjectConfiguration project = this.configuration.findProject(projectName);
            if (project == null) return (false);

            List projectUsers = project.getUsers();
            List projectUserGroups = project.getUserGroups();

            if ((user != null) && (projectUsers != null)) {
                if (projectUsers.contains(user.getName())) return (true);
            }

            if ((userGroupNames != null) && (projectUserGroups != null)) {
                for (Object testUserGroupName : projectUserGroups) {
                    String testUserGroups = (String) testUserGroupName;
                    for (String userGroupName : userGroupNames) {
                        if (userGroupName.equals(testUserGroups)) {
                            return (true);
                        }
                    }
                }
            }
        } catch (Exception ex) {
            Message.printError("PanoramaServer", ex, "Error while using user service.");
        }

        return (false);
    }

    /**
     * Add any missing projects entries to a loaded publisher configuration.
     *
     * @param cfg      A publisher plugin configuration entry.
     * @param projects The list of projects loaded in the server manager.
     * @throws Exception If a new configuration entry is required but cannot be stored.
     */
    private static void addMissingProjects(PublisherPluginConfiguration cfg,
                                           ServerProject[] projects)
            throws Exception {

        List projectsList = new ArrayList();

        projectsList.addAll(Arrays.asList(cfg.getProjects()));

        // Delete configuration entries that are no longer required.

        for (int p = projectsList.size() - 1; p >= 0; p--) {
            ProjectConfiguration project = (ProjectConfiguration) projectsList.get(p);
            if (!ProjectManager.isProjectInList(projects, project.getName())) {
                projectsList.remove(p);
            }
        }

        // Create configuration entries for new projects.

        boolean found = false;

        for (ServerProject projObj : projects) {
            found = false;
            for (int p = projectsList.size() - 1; p >= 0; p--) {
                ProjectConfiguration project = (ProjectConfiguration) projectsList.get(p);
                if (project.getName().equals(projObj.getProjectName())) {
                    found = true;
                    break;
                }
            }

            if (!found) {
                ProjectConfiguration cp = new ProjectConfiguration(projObj.getProjectName(), null, null);
                projectsList.add(cp);
            }
        }

        // Store the updated configuration.

        cfg.setProjects((ProjectConfiguration[]) projectsList.toArray(new ProjectConfiguration[0]));

        return;
    }

    /**
     * Remove any unused project entries from a loaded publisher configuration.
     *
     * @param cfg      A publisher plugin configuration entry.
     * @param projects The list of projects loaded in the server manager.
     * @throws Exception If a new configuration entry is required but cannot be stored.
     */
    private static void removeUnusedProjects(PublisherPluginConfiguration cfg,
                                             ServerProject[] projects)
            throws Exception {

        List projectsList = new ArrayList();

        projectsList.addAll(Arrays.asList(cfg.getProjects()));

        // Delete configuration entries that are no longer required
        // either because they have no corresponding project, or
        // they have no users / user groups.

        for (int p = projectsList.size() - 1; p >= 0; p--) {
            ProjectConfiguration project = (ProjectConfiguration) projectsList.get(p);
            if (!ProjectManager.isProjectInList(projects, project.getName())) {
                projectsList.remove(p);
            } else if ((project.getUsers().size() == 0) &&
                       (project.getUserGroups().size() == 0)) {
                projectsList.remove(p);
            }
        }

        // Store the updated configuration.

        cfg.setProjects((ProjectConfiguration[]) projectsList.toArray(new ProjectConfiguration[0]));

        return;
    }

    /************************************************************************
     ** This method handles the 'ListProject' request.
     ************************************************************************/

    /**
     * Respond to a request to list the project declarations on the server.
     *
     * @param listProjectsRequest The details of the list request.
     * @return The reply providing a list of projects.
     * @throws Exception If an error occurred listing the projects that are available.
     */
    private ListProjectsReply handleListProjects(ListProjectsRequest listProjectsRequest)
            throws Exception {

        // Obtain the list of available projects.

        String loginId = listProjectsRequest.getLoginIdentifier();
        ProjectDeclaration[] projects = this.listDeclarations("projects", listProjectsRequest.getCheckProjectFileExists());

        return (new ListProjectsReply(projects));
    }

    /************************************************************************
     ** This method handles the 'GetProject' request.
     ************************************************************************/

    /**
     * Respond to a request to provide details of a specific mapping project.
     *
     * @param getProjectRequest The details of the project request.
     * @return The reply providing details of a project.
     * @throws Exception If an error occurred listing the projects that are available.
     */
    private GetProjectReply handleGetProject(GetProjectRequest getProjectRequest)
            throws Exception {

        // Obtain the details of this project.

        String loginId = getProjectRequest.getLoginIdentifier();
        ProjectDeclaration project = this.findDeclaration("projects", getProjectRequest.getProjectFile());

        return (new GetProjectReply(project));
    }

    /************************************************************************
     ** This method handles the 'ListRuns' request.
     ************************************************************************/

    /**
     * Respond to a request to list the run declarations on the server.
     *
     * @param listRunsRequest The details of the list request.
     * @return The reply providing the run information.
     * @throws Exception If an error occurred listing the runs that are available.
     */
    private ListRunsReply handleListRuns(ListRunsRequest listRunsRequest)
            throws Exception {

        // Obtain the list of available runs.

        String loginId = listRunsRequest.getLoginIdentifier();
        ProjectDeclaration[] runs = this.listDeclarations("runs", listRunsRequest.getCheckProjectFileExists());

        return (new ListRunsReply(runs));
    }

    /************************************************************************
     ** This method handles the 'GetRun' request.
     ************************************************************************/

    /**
     * Respond to a request to provide details of a specific run.
     *
     * @param getRunRequest The details of the run request.
     * @return The reply providing details of a run.
     * @throws Exception If an error occurred listing the runs that are available.
     */
    private GetRunReply handleGetRun(GetRunRequest getRunRequest)
            throws Exception {

        // Obtain the details of this run.

        String loginId = getRunRequest.getLoginIdentifier();
        ProjectDeclaration run = this.findDeclaration("runs", getRunRequest.getProjectFile());

        return (new GetRunReply(run));
    }

    /**
     * Get all the declarations (collection of properties) that exist
     * within the service data directory.
     *
     * @param declarationDirectoryName The directory within the service
     *                                 data directory to search.
     * @param checkProjectFilesExist   Whether to check whether the specified project files really exist.
     * @return The list of declarations.
     * @throws Exception If an error occurs reading the service data directory.
     */
    private ProjectDeclaration[] listDeclarations(String declarationDirectoryName,
                                                  boolean checkProjectFilesExist)
            throws Exception {

        // Obtain the full list of data declarations.

        File dataPath = this.serviceDataPath.getPath();
        File dataDir = new File(dataPath, declarationDirectoryName);

        ProjectDeclaration[] declarations = ProjectManager.listProjects(dataDir);

        // Optionally determine whether the project ini files correspond
        // to file system files.

        if (checkProjectFilesExist) {
            for (ProjectDeclaration declaration : declarations) {
                declaration.updateProjectFileExists();
            }
        }

        return (declarations);
    }

    /**
     * List the declarations stored on the server in the given group.
     *
     * @param login             The login of the user requesting access.
     * @param declarationGroup  The directory of declarations to list.
     * @param isResourcesLoaded Whether to check that the project files of the declarations exist.
     * @return The list of declarations.
     * @throws Exception If an error occurs obtaining the declarations.
     */
    public ProjectDeclaration[] listProjects(Login login,
                                             String declarationGroup,
                                             boolean isResourcesLoaded)
            throws Exception {

        String loginId = login.getLoginId();
        ProjectDeclaration[] declarations = this.listDeclarations(declarationGroup, isResourcesLoaded);

        return (declarations);
    }

    /**
     * Obtain the details of additional resources of a project run.
     *
     * @param projectDeclaration The declaration of the project run.
     * @return The additional resources of the given run.
     */
    public Properties getProjectResourceMetaData(ProjectDeclaration projectDeclaration) {

        Properties properties = CloudUploadMappingRunUtils.getMetaData(projectDeclaration.getProjectFile());
        return (properties);
    }

    /**
     * Find the declaration associated to the specified project file.
     *
     * @param declarationDirectoryName The directory within the service
     *                                 data directory to search.
     * @param projectPath              The path to the mapping project to find.
     * @return The declaration of the project file, or null if it does not exist.
     * @throws Exception If an error occurs reading the service data directory.
     */
    private ProjectDeclaration findDeclaration(String declarationDirectoryName,
                                               String projectPath)
            throws Exception {

        // Obtain the full list of data declarations.

        File dataPath = this.serviceDataPath.getPath();
        File dataDir = new File(dataPath, declarationDirectoryName);

        ProjectDeclaration[] projects = ProjectManager.listProjects(dataDir);

        // Find the declaration that corresponds to the given project file.

        ProjectDeclaration declaration = null;

        for (int p = 0; p < projects.length; p++) {
            declaration = projects[p];
            if (declaration.getProjectFile().equals(projectPath)) return (declaration);
        }

        return (null);
    }

    /**
     * Get meta-data for the specified project.
     *
     * @param loginIdentifier The login identifier.
     * @param projectName     The project name.
     * @return The metadata for the specified project.
     * @throws Exception If an error occurs.
     */
    private ProjectMetadata getProjectMetadata(String loginIdentifier, String projectName)
            throws Exception {

        // Check the user is an administrator.

        PublisherService.adminCheck(this.serviceContainer, loginIdentifier);

        // Get the project.

        ServerProjectManager pm = this.getServerProjectManager();
        ServerProject project = pm.getProject(projectName);
        if (project == null) {
            Message.printWarning("PanoramaServer", "Project '" + projectName + "' not found.");
            return (new ProjectMetadata(projectName));
        }

        long photoCount = -1;
        long planarImageCount = -1;
        long pointCloudCount = -1;

        // Create the meta data for the project.

        ProjectMetadata metadata = new ProjectMetadata(projectName);

        // Iterate the runs in the project.

        if (project.getProject().getType() instanceof GroupProject) {
            GroupProject groupProject = (GroupProject) project.getProject().getType();
            String[] runNames = groupProject.getListOfRuns();
            for (String runName : runNames) {

                // Get the run.
                photoCount = -1;
                planarImageCount = -1;
                pointCloudCount = -1;

                Project run = groupProject.findRun(runName);
                Message.printDebug("PanoramaServer", "Mapping Resource '" + runName + "'");
                boolean available = (run != null) && run.getDeclaration().getProjectFileExists();
                if (run != null) {
                    Message.printDebug("PanoramaServer", "" + run.getDeclaration().getProperties().toString());
                }
                String path = null;
                if (available) {
                    path = run.getDeclaration().getProjectFile();
                    try {
                        I_DataSet photosDataSet = run.getType().getDataSet("Panorama");
                        if (photosDataSet != null) {
                            photoCount = photosDataSet.getObjectCount();
                        }

                        I_DataSet planarImagesDataSet = run.getType().getDataSet("Planar");
                        if (planarImagesDataSet != null) {
                            planarImageCount = planarImagesDataSet.getObjectCount();
                        }

                        I_DataSet pointCloudsDataSet = run.getType().getDataSet("PointCloud");
                        if (pointCloudsDataSet != null) {
                            pointCloudCount = pointCloudsDataSet.getObjectCount();
                        }
                    } catch (Exception ex) {
                        Message.printError("PanoramaServer", ex, "An error occurred while accessing the number of photos in the project.");
                    }
                }
                ProjectRunMetadata runMetadata = new ProjectRunMetadata(available, runName, path);
                runMetadata.addField(new ProjectRunMetadataField("SphericalCount", (byte) 5, photoCount));
                runMetadata.addField(new ProjectRunMetadataField("PlanarCount", (byte) 5, planarImageCount));
                runMetadata.addField(new ProjectRunMetadataField("PointcloudCount", (byte) 5, pointCloudCount));
                metadata.addRun(runMetadata);
            }
        } else {

            // Get the only run generated from the project.
            photoCount = -1;
            planarImageCount = -1;
            pointCloudCount = -1;
            Project run = project.getProject();
            boolean available = (run != null) && run.getDeclaration().getProjectFileExists();
            try {
                I_DataSet photosDataSet = run.getType().getDataSet("Panorama");
                if (photosDataSet != null) {
                    photoCount = photosDataSet.getObjectCount();
                }

                I_DataSet planarImagesDataSet = run.getType().getDataSet("Planar");
                if (planarImagesDataSet != null) {
                    planarImageCount = planarImagesDataSet.getObjectCount();
                }

                I_DataSet pointCloudsDataSet = run.getType().getDataSet("PointCloud");
                if (pointCloudsDataSet != null) {
                    pointCloudCount = pointCloudsDataSet.getObjectCount();
                }
            } catch (Exception ex) {
                Message.printError("PanoramaServer", ex, "An error occurred while accessing the number of photos in the project.");
            }

            ProjectRunMetadata runMetadata = new ProjectRunMetadata(available, projectName, run.getDeclaration().getProjectFile());
            runMetadata.addField(new ProjectRunMetadataField("PanoramaCount", (byte) 5, photoCount));
            runMetadata.addField(new ProjectRunMetadataField("PlanarCount", (byte) 5, planarImageCount));
            runMetadata.addField(new ProjectRunMetadataField("PointcloudCount", (byte) 5, pointCloudCount));
            metadata.addRun(runMetadata);
        }

        // Return the meta-data.
        return (metadata);
    }

    /************************************************************************
     ** This method handles the 'AddProject' and 'AddRun' requests.
     ************************************************************************/

    /**
     * Respond to a request to add a new project specification
     * record to the server.
     *
     * @param projectDeclaration The description of the project.
     * @param declarationDirectoryName The FOLDER to save the declaration
     *                                 to (not a full path).
     * @throws Exception If an error occurs with the server.
     */
    private void saveDeclaration(ProjectDeclaration projectDeclaration,
                                 String declarationDirectoryName)
            throws Exception {

        // Construct the filename to save the declaration to.

        File dataPath = this.serviceDataPath.getPath();
        File dataDir = new File(dataPath, declarationDirectoryName);
        if (!dataDir.exists()) dataDir.mkdirs();
        File declarationFile = declarationFile(dataDir, projectDeclaration.getName());

        // Store the new project declaration.

        Resources.setProperties(declarationFile.getPath(),
                projectDeclaration.getProperties(),
                "Mapping Dataset");

        this.getServerProjectManager().invalidateProjectList();
    }

    /************************************************************************
     ** This method handles the 'Remove Project' request.
     ************************************************************************/

    /**
     * Respond to a request to delete an existing set of mapping projects.
     *
     * @param removeProjectRequest Provides the list of projects to remove.
     * @return The reply confirming project removal.
     * @throws Exception If an error occurs with the server.
     */
    private RemoveProjectReply handleRemoveProject(RemoveProjectRequest removeProjectRequest)
            throws Exception {

        this.removeDeclarations(removeProjectRequest.getProjectNames(), "projects");
        return (new RemoveProjectReply());
    }

    /************************************************************************
     ** This method handles the 'Remove Run' request.
     ************************************************************************/

    /**
     * Respond to a request to delete an existing set of mapping runs.
     *
     * @param removeRunRequest Provides the list of runs to remove.
     * @return The reply confirming run removal.
     * @throws Exception If an error occurs with the server.
     */
    private RemoveRunReply handleRemoveRun(RemoveRunRequest removeRunRequest)
            throws Exception {

        this.removeDeclarations(removeRunRequest.getRunNames(), "runs");
        return (new RemoveRunReply());
    }

    /**
     * Remove the set of declarations specified from the server,
     * using the specified folder.
     *
     * @param names                    The list of declarations to remove.
     * @param declarationDirectoryName The FOLDER to remove from, assumed
     *                                 to be within the service data path.
     * @throws Exception If an error occurs with the server.
     */
    private void removeDeclarations(String[] names,
                                    String declarationDirectoryName)
            throws Exception {

        // Construct the directory to remove from.

        File dataPath = this.serviceDataPath.getPath();
        File dataDir = new File(dataPath, declarationDirectoryName);

        // Delete the specified declaration files.

        File file;
        boolean deleted;
        for (String name : names) {
            file = declarationFile(dataDir, name);
            deleted = file.delete();
            if (!deleted) {
                throw new Exception("Failed to remove project '" + name + "' from directory '" + dataDir + "'");
            }
        }

        this.getServerProjectManager().invalidateProjectList();
    }

    /**
     * Resolve the declaration file of the given name within a declaration folder.
     *
     * @param dataDir The declaration folder.
     * @param name    The name of the declaration.
     * @return The declaration file, located within the declaration folder.
     * @throws IOException If the name refers to a location outside the folder.
     */
    private static File declarationFile(File dataDir, String name) throws IOException {
        File file = new File(dataDir, name + ".ini");
        String dirPath = dataDir.getCanonicalPath();
        if (!dirPath.endsWith(File.separator)) dirPath += File.separator;
        if (!file.getCanonicalPath().startsWith(dirPath)) {
            throw new IOException("Declaration '" + name + "' is not within directory '" + dataDir + "'");
        }
        return (file);
    }

    /************************************************************************
     ** This method handles all the PanoramaServer requests.
     ************************************************************************/

    /**
     * Process an input request.
     *
     * @param request The request to process.
     * @return The reply matching the type of the request.
     * @throws Exception If the request cannot be processed.
     */
    public Object process(Object request)
            throws Exception {

        // ** Check Request

        if (request instanceof CheckRequest) {
            CheckReply reply = new CheckReply();
            return (reply);
        }

        // ** Get the version for this component.

        if (request instanceof GetVersionRequest) {
            GetVersionReply reply = new GetVersionReply(Versions.CURRENT_VERSION);
            return (reply);
        }

        // ** Get the data path (on the server).

        if (request instanceof GetDataPathRequest) {
            GetDataPathReply reply = new GetDataPathReply(this.serviceDataPath.getPath().getCanonicalPath());
            return (reply);
        }

        // ** The list of user groups of a user, given their session id.

        if (request instanceof ListUserGroupNamesRequest) {
            ListUserGroupNamesRequest listUserGroupNames = (ListUserGroupNamesRequest) request;

            ILoginService login = (ILoginService) this.serviceContainer.find("LoginService");
            if (login == null) {
                Message.printError("PanoramaServer", "Failed to find the 'LoginService' service");
                return (null);
            }

            Login loginObject = login.findLogin(listUserGroupNames.getLoginIdentifier());
            if (loginObject == null) {
                Message.printError("PanoramaServer", "Failed to find the login");
                return (null);
            }

            String groupNames[] = loginObject.getUserGroupNames();
            ListUserGroupNamesReply reply = new ListUserGroupNamesReply(groupNames);
            return (reply);
        }

        //** Respond with a list of used / available publication project files.

        if (request instanceof ListProjectsRequest) {
            return (this.handleListProjects((ListProjectsRequest) request));
        }

        if (request instanceof AddProjectRequest) {
            AddProjectRequest addProjectRequest = (AddProjectRequest) request;
            ProjectDeclaration projectDeclaration = addProjectRequest.getProjectDeclaration();
            this.saveDeclaration(projectDeclaration, "projects");
            AddProjectReply reply = new AddProjectReply();
            return (reply);
        }

        if (request instanceof RemoveProjectRequest) {
            return (this.handleRemoveProject((RemoveProjectRequest) request));
        }

        // ** Respond with a list of available runs.

        if (request instanceof ListRunsRequest) {
            return (this.handleListRuns((ListRunsRequest) request));
        }

        if (request instanceof AddRunRequest) {
            AddRunRequest addRunRequest = (AddRunRequest) request;
            ProjectDeclaration run = addRunRequest.getProjectDeclaration();
            this.saveDeclaration(run, "runs");
            AddRunReply reply = new AddRunReply();
            return (reply);
        }

        if (request instanceof RemoveRunRequest) {
            return (this.handleRemoveRun((RemoveRunRequest) request));
        }

        if (request instanceof GetRunRequest) {
            return (this.handleGetRun((GetRunRequest) request));
        }

        // ** Respond to a request to get the details of a specific mapping project.

        if (request instanceof GetProjectRequest) {
            return (this.handleGetProject((GetProjectRequest) request));
        }

        // ** Respond to a request to get the plugin configuration.

        if (request instanceof GetConfigurationRequest) {

            PublisherPluginConfiguration cfg = this.configuration;
            File dir = this.serviceDataPath.getPath();
            File file = new File(dir, "projects");

            // Ensure that the configuration includes all the projects that exist
            // on the server, via addition of missing ones to the configuration.
            ServerProjectManager spm = this.getServerProjectManager();

            ServerProject[] projects = spm.listProjects();
            addMissingProjects(cfg, projects);

            GetConfigurationReply reply = new GetConfigurationReply(cfg);
            return (reply);
        }

        // ** Respond to a request to update the plugin configuration.

        if (request instanceof SetConfigurationRequest) {
            SetConfigurationRequest setConfiguration = (SetConfigurationRequest) request;

            PublisherService.adminCheck(this.serviceContainer, setConfiguration.getLoginIdentifier());

            if (setConfiguration.getConfiguration() == null) {
                throw new RuntimeException("Cannot save null configuration.");
            }
            this.configuration = setConfiguration.getConfiguration();

            PublisherPluginConfiguration cfg = new PublisherPluginConfiguration(this.configuration);

            // Remove any project entries that no longer exist on the server,
            // or which exist but which have no users / user groups assigned to them.

            ServerProjectManager spm = this.getServerProjectManager();
            ServerProject[] projects = spm.listProjects();
            removeUnusedProjects(cfg, projects);

            // Store the updated plugin configuration.

            File file = new File(this.serviceDataPath.getPath(), "configuration.xml");
            DataKey dataKey = DataKeyWriter.getProperties(cfg);
            dataKey.setName("Configuration");
            DataKeyStore.getWriteInstance(file.getName()).
                    writeToFile(file.getPath(), "Mapping Panorama Configuration", new DataKey[]{dataKey});
            SetConfigurationReply reply = new SetConfigurationReply();

            return (reply);
        }

        // ** Respond to a request to reset / refresh the state of a project.

        if (request instanceof ResetProjectRequest) {
            ResetProjectRequest resetProjectRequest = (ResetProjectRequest) request;

            PublisherService.adminCheck(this.serviceContainer,
                    resetProjectRequest.getLoginIdentifier());

            Message.print("PanoramaServer", "Received request to reset projects " +
                          "(all=" + resetProjectRequest.getResetAll() + "," +
                          "pattern='" + resetProjectRequest.getProjectNamePattern() + "')");

            String[] projectNames = null;
            if (!resetProjectRequest.getResetAll()) {
                projectNames = new String[]{resetProjectRequest.getProjectNamePattern()};
            }

            ServerProjectManager spm = this.getServerProjectManager();
            spm.resetProjects(projectNames);
            ResetProjectReply reply = new ResetProjectReply();
            return (reply);
        }

        // ** Respond to a request to reload the list of server projects into memory.

        if (request instanceof RefreshProjectListRequest) {
            RefreshProjectListRequest refreshProjectRequest = (RefreshProjectListRequest) request;

            PublisherService.adminCheck(this.serviceContainer,
                    refreshProjectRequest.getLoginIdentifier());

            ServerProjectManager spm = this.getServerProjectManager();
            spm.invalidateProjectList();

            RefreshProjectListReply reply = new RefreshProjectListReply();
            return (reply);
        }

        // ** Respond to a request for the meta-data of a project.
        if (request instanceof GetProjectMetadataRequest) {
            GetProjectMetadataRequest getProjectMetadataRequest = (GetProjectMetadataRequest) request;
            ProjectMetadata metadata = this.getProjectMetadata(getProjectMetadataRequest.getLoginIdentifier(),
                    getProjectMetadataRequest.getProjectName());
            return (new GetProjectMetadataReply(metadata));
        }

        throw new RuntimeException("PanoramaServer : Cannot handle the given request : " + request);
    }

    /**
     * Request an object to estimate the current memory usage.
     *
     * @param sizeEstimate The allocator to update.
     */
    @Override
    public void addMemoryUse(MemoryUse sizeEstimate) {

        if (this.serverProjectManager != null) {
            this.serverProjectManager.addMemoryUse(sizeEstimate.add("PanoramaProjects"));
        }

        if (this.panoramaService != null) {
            this.panoramaService.addMemoryUse(sizeEstimate.add("PanoramaService"));
        }

        return;
    }

    /************************************************************************
     ** Support for computing server use metrics, such as concurrent users,
     ** memory use, and data throughput.
     ***********************************************************************/

    /**
     * Return the license limit on the maximum throughput volume.
     *
     * @param lr The license monitor containing the license key.
     * @return The maximum throughput volume, or null if the license is not valid.
     */
    private static Integer throughputLimit(LicenseRequest lr) {
        if (!lr.isValid()) return (null);
        return (LicenseTags.getThroughputVolume(lr.getLicenseKey()));
    }

    /**
     * Return the concurrent login limit from the license associated to
     * the provided license request.
     *
     * @param lr The license monitor.
     * @return The concurrent login limit, or null if the license is not valid.
     */
    private static Integer concurrentLoginLimit(LicenseRequest lr) {
        if (!lr.isValid()) return (null);
        return (LicenseTags.getConcurrentLogins(lr.getLicenseKey(), lr.getModuleId()));
    }

    /**
     * Apply the limits of the current license to the panorama service
     * and the session manager.
     */
    private void updateLicenseLimits() {

        // Set the new thresholds.

        if (this.panoramaService != null) {
            this.panoramaService.setMaximumThroughputRate(throughputLimit(this.licenseRequest));
        }

        if (this.sessionManager != null) {
            this.sessionManager.setMaximumSessions(concurrentLoginLimit(this.licenseRequest));
        }
    }

    /**
     * Invoked when the license changes state. The panorama service is adjusted
     * accordingly.
     *
     * @param request The request subject.
     * @param isValid This indicates the new state of the license.
     */
    public void changedLicenseState(LicenseRequest request, boolean isValid) {
        this.registerServices();
    }

    /************************************************************************
     ** Interface IPublisherPlugin
     ************************************************************************/

    /**
     * Get the publication type for this publisher plugin.
     *
     * @return The publication type, which determines how it
     * works with the publisher.
     */
    public String getPublishType() {
        return this.publishType;
    }

    /**
     * Determine whether the given project is visible to the given client.
     *
     * @param project The project to test against.
     * @param login   The login being checked.
     * @return Whether the project is accessible to the login.
     * @throws Exception If an error occurs checking the project.
     */
    public boolean hasUserAccess(PublicationProject project,
                                 Login login)
            throws Exception {
        ProjectConfiguration pc = this.configuration.findProject(project.getProjectName());
        return (this.hasUserAccess(pc, login));
    }

    /**
     * Determine whether the given project is visible to the given client.
     *
     * @param projectDeclaration The project declaration to test against.
     * @param login              The login being checked.
     * @return Whether the project is accessible to the login.
     * @throws Exception If an error occurs checking the project.
     */
    public boolean hasUserAccess(ProjectDeclaration projectDeclaration,
                                 Login login)
            throws Exception {
        ProjectConfiguration pc = this.configuration.findProject(projectDeclaration.getName());
        return (this.hasUserAccess(pc, login));
    }

    /**
     * Determine whether the given login has access to a project.
     *
     * @param project The project configuration to test.
     * @param login   The login object.
     * @return The result is true if the login has access to
     * the given project, based on its credentials.
     * @throws Exception If an error occurs checking the project.
     */
    public boolean hasUserAccess(ProjectConfiguration project,
                                 Login login)
            throws Exception {

        IUser user = login.getUser();
        if (project != null) {

            List users = project.getUsers();
            List groups = project.getUserGroups();

            // Determine whether the user is specified by name,
            // as compared to the session logged in username.

            if ((users != null) &&
                (users.contains(login.getUserName()))) {
                return (true);
            }

            // Determine whether the user is a member of any of the
            // user groups that are specified.

            if (groups != null) {
                for (Object o : groups) {
                    String group = (String) o;
                    if (user.isMemberOf(group)) {
                        return (true);
                    }
                }
            }
        }

        // Failed to find any access rule.
        return (false);
    }

    /**
     * Check whether or not this request should be allowed to proceed. This is
     * invoked prior to processing any panorama requests, and will either allow
     * or prevent servicing of the requests.
     *
     * @param project       The panoramic project being accessed.
     * @param login         The user requesting access.
     * @param requestHeader The request header.
     * @param query         The unparsed request text.
     * @return Whether the server should process the request.
     */
    public boolean checkAccess(PublicationSetup project,
                               Login login,
                               RequestHeaderReader requestHeader,
                               HTTPQuery query) {

        return (this.sessionManager.validateUse(project,
                login, requestHeader, query));
    }

    /**
     * Get a coordinate which is believed to be a useful startup coordinate
     * for the launching the given set of projects.
     *
     * @param project The project to find the startup coordinate for.
     * @return The startup coordinate, or null to be unspecified.
     */
    public CRSCoordinate getStartupCoordinate(PublicationSetup project) {
        try {
            List ps = project.getProjects();
            if (ps.size() == 0) {
                throw new Exception("No projects in publication.");
            }
            PublicationProject pp = (PublicationProject) ps.get(0);

            ServerProject sp = this.serverProjectManager.getProject(pp.getProjectName());
            if (sp == null) {
                throw new Exception("Server project '" + pp.getProjectName() + "' not found.");
            }

            Project p = sp.getProject();
            if (p.getType() instanceof GroupProject) {
                GroupProject gp = (GroupProject) p.getType();
                Project[] run = gp.getRuns();
                if (run.length > 0) {
                    p = run[0];
                }
            }

            CRSSpatialBounds cb = p.getEnvelopeBounds();
            return (new CRSCoordinate(cb.getCRS(), cb.getBounds().getCenter2D()));

        } catch (Exception ex) {
            Message.printError("PanoramaServer", ex, "Error finding a suitable startup coordinate.");
            return (null);
        }
    }

    /**
     * Verify that the license request is currently valid.
     *
     * @return Whether the license is valid.
     */
    public boolean checkLicense() {
        return (this.licenseRequest.isValid());
    }

    /************************************************************************
     ** Computing Server Metrics
     ************************************************************************/

    /**
     * Convert bytes to megabytes.
     *
     * @param bytes The number of bytes.
     * @return The number of megabytes.
     */
    private static Integer toMegabytes(Long bytes) {
        return (Math.round(bytes.longValue() / (1024.0f * 1024.0f)));
    }

    private Long lastThroughputVolume = new Long(0);
    private Long lastHttpIn = new Long(0);
    private Long lastHttpOut = new Long(0);

    /**
     * Compute and push a metrics record to the log manager.
     *
     * @param timer The timer that went off.
     */
    public void timerEvent(Timer timer) {
        if (this.serverProjectManager == null) return;
        if (this.serverProjectManager.getPublisherService() == null) return;
        if (this.serverProjectManager.getPublisherService().getLogManager() == null) return;

        // Gather server metrics.

        Long memoryJvm = Runtime.getRuntime().totalMemory();
        Long memoryUsePanoramaProjects = new Long(0);
        Long memoryUsePanoramaService = new Long(0);
        Long httpIn = new Long(0);
        Long httpOut = new Long(0);
        Long throughputVolume = new Long(0);

        // HTTP throughput.

        if (this.httpService != null) {
            httpIn = this.httpService.getPortServer().getInSizeCounter().get();
            httpOut = this.httpService.getPortServer().getOutSizeCounter().get();
        }

        // Panorama service throughput (not HTTP throughput).

        if (this.panoramaService != null) {
            throughputVolume = this.panoramaService.getPanoramaSizeCounter().get();
        }

        // Determine the JVM memory usage.

        MemoryUse mu;
        mu = new MemoryUse("Dummy");
        if (this.panoramaService != null) {
            this.panoramaService.addMemoryUse(mu);
        }
        memoryUsePanoramaService =
                new Long(mu.getTotalSize());

        mu = new MemoryUse("Dummy");
        if (this.serverProjectManager != null) {
            this.serverProjectManager.addMemoryUse(mu);
        }
        memoryUsePanoramaProjects =
                new Long(mu.getTotalSize());

        // Log the melded server metrics.

        Map record = Logging.getBasicRecord(null, null, null);
        record.put("uptime", new Long(Start.getUpTime() / 1000L));
        if (this.sessionManager != null) {
            record.put("concurrent_users", this.sessionManager.getSessions().getRate());
        }
        record.put("memory_server", toMegabytes(memoryJvm));
        record.put("memory_panorama_projects", toMegabytes(memoryUsePanoramaProjects));
        record.put("memory_panorama_service", toMegabytes(memoryUsePanoramaService));
        record.put("throughput_volume", new Integer(new Long(throughputVolume.longValue() -
                                                             this.lastThroughputVolume.longValue()).intValue()));
        record.put("throughput_http_in", toMegabytes(new Long(httpIn.longValue() -
                                                              this.lastHttpIn.longValue())));
        record.put("throughput_http_out", toMegabytes(new Long(httpOut.longValue() -
                                                               this.lastHttpOut.longValue())));

        this.serverProjectManager.getPublisherService().getLogManager().pushRecord("log_mm_publisher_current_use", record);

        // Cache the current values for next time.

        this.lastThroughputVolume = throughputVolume;
        this.lastHttpIn = httpIn;
        this.lastHttpOut = httpOut;
    }

    /************************************************************************
     ** Helper method to find services by name.
     ************************************************************************/

    /**
     * Find the named service in the service container.
     *
     * @param serviceName The name of the service to use to find the required
     *                    service.
     * @return A reference to the located service, or null if it could not
     * be found.
     */
    private <T extends I_ServiceProvider> T findService(String serviceName) {

        // Obtain the service to lookup using the configuration, using the default
        // name if it has not been set.

        String serviceNameInner = this.serviceDeclaration.getConfiguration().getChildValue(serviceName + "Name", serviceName);
        T service = null;
        try {
            service = (T) this.serviceContainer.find(serviceNameInner);
            if (service == null) {
                Message.printError("PanoramaServer", "Unable to find service '" + serviceNameInner + "'");
            }
        } catch (Exception ex) {
            Message.printError("PanoramaServer", ex, "Error while finding the '" + serviceNameInner + "' service.");
        }

        return (service);
    }

    /************************************************************************
     ** Tests
     ************************************************************************/

    /**
     * Run the tests whose full name equals the supplied pattern, or all
     * tests if the pattern is "*", and add any results to the provided
     * list.
     *
     * @param resultDirectory The prefix of the test names of this module.
     * @param testNamePattern The full name of the test to run, or "*" for all.
     * @param testReply       The list of results to add to. Do not add any results
     *                        not selected by the pattern.
     */
    public void runTests(String resultDirectory, String testNamePattern,
                         List<TestResult> testReply) {

        String module = resultDirectory + ".PanoramaServer";
        ServerProject[] projects = this.serverProjectManager.peekProjects();

        // :: LicenseValid

        if (testNamePattern.equals(module + ".LicenseValid") ||
            testNamePattern.equals("*")) {
            String reply = "false";
            if ((this.licenseRequest != null) &&
                (this.licenseRequest.isValid())) {
                reply = "true";
            }
            testReply.add(new TestResult(module, "LicenseValid", reply, null));
        }

        // :: ServicesOnline

        if (testNamePattern.equals(module + ".ServicesOnline") ||
            testNamePattern.equals("*")) {
            String reply = this.servicesAdded + "";
            testReply.add(new TestResult(module, "ServicesOnline", reply, null));
        }

        // :: ServiceDataPath

        if (testNamePattern.equals(module + ".ServiceDataPath") ||
            testNamePattern.equals("*")) {
            String reply = "";
            if (this.serviceDataPath != null) {
                reply = this.serviceDataPath.getPath() + "";
            }
            testReply.add(new TestResult(module, "ServiceDataPath", reply, null));
        }

        // :: ServiceDataPathExists

        if (testNamePattern.equals(module + ".ServiceDataPathExists") ||
            testNamePattern.equals("*")) {
            String reply = "false";
            if (this.serviceDataPath != null) {
                reply = this.serviceDataPath.getPath().exists() + "";
            }
            testReply.add(new TestResult(module, "ServiceDataPathExists", reply, null));
        }

        // :: OpenProjectCount

        if (testNamePattern.equals(module + ".OpenProjectCount") ||
            testNamePattern.equals("*")) {
            String reply = projects.length + "";
            testReply.add(new TestResult(module, "OpenProjectCount", reply, null));
        }

        // :: ExistingProjectCount

        if (testNamePattern.equals(module + ".ExistingProjectCount") ||
            testNamePattern.equals("*")) {
            String reply = ServerProjectManager.countExisting(projects) + "";
            testReply.add(new TestResult(module, "ExistingProjectCount", reply, null));
        }
    }

}
