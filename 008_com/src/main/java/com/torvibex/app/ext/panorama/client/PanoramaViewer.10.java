package com.torvibex.app.ext.panorama.client;
import com.torvibex.app.ext.mapping.request.GetDataPathReply;
import com.torvibex.app.ext.mapping.request.GetDataPathRequest;
import com.torvibex.app.ext.mapping.request.GetRunReply;
import com.torvibex.app.ext.mapping.request.GetRunRequest;
import com.torvibex.app.ext.mapping.request.ListRunsReply;
import com.torvibex.app.ext.mapping.request.ListRunsRequest;
import com.torvibex.app.ext.mapping.request.RemoveRunRequest;
import com.torvibex.app.ext.mapping.util.MappingUtil;
import com.torvibex.app.ext.panorama.project.Project;
import com.torvibex.app.ext.panorama.project.local.wizard.ImportPointCloud2;
import com.torvibex.app.ext.panorama.publics.ICatalogMappingListener;
import com.torvibex.app.ext.panorama.publics.IPanoramaViewer;
import com.torvibex.app.ext.panorama.service.ServerProject;
import com.torvibex.app.ext.panorama.service.ServerProjectManager;
import com.torvibex.app.ext.panorama.util.ortho.OrthoUtils;
import com.torvibex.app.ext.publisher.declaration.ProjectDeclaration;
import com.torvibex.orbit.core.render.layer.LayerUseContext;
import com.torvibex.orbitx.pointcloud.format.opc.OPCFile;
import com.torvibex.orbitx.uif.task.manager.ITaskListener;
import com.torvibex.orbitx.uif.task.manager.ImportTask;
import com.torvibex.orbitx.uif.task.manager.ProcessTask;
import com.torvibex.orbitx.uif.task.manager.TaskSeriesManager;
import com.torvibex.orbitx.uif.util.UIFDesktop;
import com.torvibex.orbitx.uif.viewer.ViewerGroup;
import com.torvibex.orbitx.uif.viewer.ViewerPreferences;
import com.torvibex.orbitx.uif.viewer.functions.PlacePointFunction3DListener;
import com.torvibex.orbitx.uif.viewer.viewing.ViewGroundPositionProvider;
import com.torvibex.orbitx.uif.viewer.viewing.ViewPointFunctionListener;
import com.torvibex.orbitx.uif.viewport.ViewportFunctionManager;
import com.torvibex.orbitx.uif.viewport.standard.PlacePointFunctionListener;
import com.torvibex.tool.Files;
import com.torvibex.tool.action.ToolAction;
import com.torvibex.tool.cursor.CursorManager;
import com.torvibex.tool.datakey.DataKey;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.network.I_Service;
import com.torvibex.tool.progress.ProgressMonitor;
import com.torvibex.tool.status.Code;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.ArrayList;
import javax.swing.event.ChangeListener;

public final class PanoramaViewer implements IPanoramaViewer, LayerUseContext, ITaskListener, ViewerGroup,
        ViewerPreferences, PlacePointFunction3DListener, ViewGroundPositionProvider, ViewPointFunctionListener,
        ViewportFunctionManager.FunctionListener, PlacePointFunctionListener, ToolAction.ConsumerListener,
        CursorManager.I_CursorSetter, ActionListener, ChangeListener {
    private Context context;
    private UIFDesktop desktop;
    private ToolAction primaryToolAction;
    private ToolAction secondaryToolAction;
    private ToolAction tertiaryToolAction;
    private ICatalogMappingListener catalogMappingListener;

    @Override
    public final void openRunWizard() {
        // Errors from the wizard are logged and swallowed, so callers get no failure signal.
        try {
            openRun();
        } catch (Exception e) {
            Message.printError("PanoramaViewer", e, "Error while open Mapping Resource wizard");
        }
    }

    /**
     * Remove a Mapping Resource.
     */
    @Override
    public final void removeRun(ProjectDeclaration runDeclaration) {
        try {
            // The single run is wrapped so that it takes the same log-write, request and notify
            // path as a batch. Errors are already logged inside removeRuns.
            ProjectDeclaration[] projectDeclarations = new ProjectDeclaration[] { runDeclaration };
            removeRuns(projectDeclarations);

        } catch (Exception e) {
            Message.printError("PanoramaViewer", e, "Error while removing Mapping Resource");
        }
    }

    /**
     * Remove list with Mapping Resources.
     */
    @Override
    public final void removeRuns(ProjectDeclaration[] declarations) {
        // A remove log is written into each run's directory before the single server request is
        // sent. If any declaration throws, no request is sent and the listener is not told. Logs
        // already written for earlier runs remain.
        try {
            // Service connection and login session
            I_Service extensionService = getContext().getExtensionServer();
            String login = getContext().getApplication().getServerLogin().getLoginId();

            // Remove run Request
            String[] runNames = new String[declarations.length];
            for (int i = 0; i < runNames.length; i++) {
                ProjectDeclaration declaration = declarations[i];
                String runName = declaration.getName();
                runNames[i] = runName;
                
                // Write remove log object
                File runDirectory = new File(declaration.getProjectFile()).getParentFile();
                String createUser = getContext().getApplication().getUserLoginName();
                MappingUtil.writeRemoveLogObject(runDirectory, createUser);
            }
            // All names go in one request. The catalog listener is informed only after this call
            // returns without an exception.
            extensionService.process(new RemoveRunRequest(login, runNames));

            // Inform opened catalog listener. remove the selected runs.
            informCatalogListenerWhenRemovingRuns(declarations);
            
        } catch (Exception e) {
            Message.printError("PanoramaViewer", e, "Error while remove list with Mapping Resources");
        }
    }

    /**
     * Get from server the Mapping Resource declaration.
     * 
     * @param mappingRunName
     *            The name of the run or the location of the run.
     * @return The declaration or null
     */
    @Override
    public final ProjectDeclaration findProject(String mappingRunName) {
        // Same request as findRun. The argument may be a name or a location, and it is passed to
        // the server unchanged.
        if (mappingRunName == null)
            return null;
        try {
            // Service connection and login session
            I_Service extensionService = getContext().getExtensionServer();
            String login = getContext().getApplication().getServerLogin().getLoginId();

            // Get one run Request. Return null if run not exists
            String projectLocation = mappingRunName;
            Message.print("PanoramaViewer", "Find Mapping Resource : " + projectLocation);
            GetRunRequest getRequest = new GetRunRequest(login, projectLocation);
            GetRunReply getReply = (GetRunReply) extensionService.process(getRequest);
            ProjectDeclaration declaration = getReply.getProjectDeclaration();
            if (declaration == null)
                return null;
            Message.print("PanoramaViewer", "OK find Mapping Resource");
            return declaration;

        } catch (Exception e) {
            Message.printError("PanoramaViewer", e, "Error while find project");
            return null;
        }
    }

    /**
     * Get from server the Mapping Resource declaration.
     * 
     * @param runName
     *            The name of the run.
     * @return The declaration or null
     */
    @Override
    public final ProjectDeclaration findRun(String runName) {
        if (runName == null)
            return null;
        try {
            // Service connection and login session
            I_Service extensionService = getContext().getExtensionServer();
            String login = getContext().getApplication().getServerLogin().getLoginId();

            // Get one run Request. Return null if run not exists
            GetRunRequest getRequest = new GetRunRequest(login, runName);
            GetRunReply getReply = (GetRunReply) extensionService.process(getRequest);
            ProjectDeclaration declaration = getReply.getProjectDeclaration();
            if (declaration == null)
                return null;
            Message.print("PanoramaViewer", "OK find Mapping Resource");
            return declaration;

        } catch (Exception e) {
            Message.printError("PanoramaViewer", e, "Error while finding Mapping Resource");
            return null;
        }
    }

    /**
     * Check if a Mapping Resource exists on the server.
     * 
     * @param runName
     *            The name of the run.
     * @return If the Mapping Resource exists, or null on error.
     */
    @Override
    public final Boolean isRun(String runName) {
        // The result has three states: true or false from the server, and null when the name is
        // null or the request fails.
        if (runName == null)
            return null;
        try {

            // Service connection and login session
            I_Service extensionService = getContext().getExtensionServer();
            String login = getContext().getApplication().getServerLogin().getLoginId();

            // Get one run Request. Return null if run not exists
            GetRunRequest getRequest = new GetRunRequest(login, runName);
            GetRunReply getReply = (GetRunReply) extensionService.process(getRequest);
            ProjectDeclaration declaration = getReply.getProjectDeclaration();

            if (declaration != null)
                return true;
            else
                return false;

        } catch (Exception e) {
            Message.printError("PanoramaViewer", e, "Error while check Mapping Resource");
            return null;
        }

    }

    /**
     * Get a list with all runs.
     * 
     * @return A list with ProjectDeclarations
     */
    @Override
    public final ProjectDeclaration[] getRuns() {
        // Stays null if the request fails. Callers must treat null as "unknown", not as an empty
        // list.
        ProjectDeclaration[] declarations = null;
        try {
            Message.print("PanoramaViewer", "Get Mapping Resources from server");
            
            // Service connection and login session
            I_Service extensionService = getContext().getExtensionServer();
            String login = getContext().getApplication().getServerLogin().getLoginId();

            // List runs Request
            ListRunsRequest listRequest = new ListRunsRequest(login, false);
            ListRunsReply listReply = (ListRunsReply) extensionService.process(listRequest);
            declarations = listReply.getProjectDeclarations();

        } catch (Exception e) {
            Message.printError("PanoramaViewer", e, "Error while get Mapping Resources");
        }
        return declarations;
    }

    /**
     * Names are compared ignoring case. The returned value is the stored spelling, which may
     * differ in case from runName. runName must be non-null whenever declarations is non-null.
     */
    public final String isNameRunAlreadyInUse(ProjectDeclaration[] declarations, String runName) {
        if (declarations == null) 
            return null;
        Message.print("PanoramaViewer", "Check if the Mapping Resource name '" + runName + "' already in use (" + declarations.length + " runs).");
        for (int i = 0; i < declarations.length; i++) {
            ProjectDeclaration declaration = declarations[i];
            String name = declaration.getName();
            if (runName.equalsIgnoreCase(name))
                return name;
        }
        return null;
    }
    
    /**
     * The location is matched case-insensitively against the declaration's project file as a whole
     * string. Paths that differ only in separators or relative form are not treated as equal.
     */
    public final String isLocationRunAlreadyInUse(ProjectDeclaration[] declarations, String runLocation) {
        if (declarations == null) 
            return null;
        Message.print("PanoramaViewer", "Check if the location of the Mapping Resource already in use (" + declarations.length + " runs) --> " + runLocation);
        for (int i = 0; i < declarations.length; i++) {
            ProjectDeclaration declaration = declarations[i];
            String name = declaration.getName();
            String location = declaration.getProjectFile();
            Message.print("PanoramaViewer", "Check project file if already in use = " + location);
            if (runLocation.equalsIgnoreCase(location)) {
                Message.printError("PanoramaViewer", "The location of the Mapping Resource already in use --> " + name);
                return name;
            }
        }
        return null;
    }


    /**
     * Return the name of the Mapping Resource if we found it already in use otherwise null.
     * 
     * @param runNameOrLocation
     *            The name or absolute path from Mapping Resource.
     * @param isRunName
     *            If runNameOrLocation is the name only (true) otherwise (false) is the absolute path.
     * @return The Mapping Resource declaration name or null.
     */
    @Override
    public final String checkRunAlreadyInUse(String runNameOrLocation, boolean isRunName) throws Exception {
        if (runNameOrLocation == null)
            return null;
        // getRuns returns null when the server call fails. The check then reports null, which
        // means "not in use" even though nothing was compared.
        ProjectDeclaration[] declarations = getRuns();
        if (declarations == null)
            return null;

        if (isRunName) {
            // Check run name is not used already
            String usedRun = isNameRunAlreadyInUse(declarations, runNameOrLocation);
            if (usedRun != null) {
                return usedRun;
            }
        } else {
            // Check the location run is not used already
            String usedRun = isLocationRunAlreadyInUse(declarations, runNameOrLocation);
            if (usedRun != null) {
                return usedRun;
            }
        }
        return null;
    }

    /**
     * Get the server Mapping Resource Project.
     * 
     * @param runName
     *            The name or the location of the run
     * @return The project or null
     */
    @Override
    public final Project getRun(String runName) throws Exception {
        // Unlike the find methods, failures of the data-path request propagate to the caller as
        // exceptions. A lookup miss, a null reply, a missing directory or a failed load yields
        // null.
        ProjectDeclaration declaration = findRun(runName);
        if (declaration == null)
            return null;

        // Return the userdatapath
        I_Service extensionService = getContext().getExtensionServer();
        GetDataPathRequest userdatapath = new GetDataPathRequest();
        GetDataPathReply datapathReply = (GetDataPathReply) extensionService.process(userdatapath);
        if (datapathReply == null)
            return null;

        // The directory of all runs
        File runDirectory = new File(datapathReply.getPath(), "runs");
        if (!runDirectory.exists())
            return null;

        // The run manager
        String name = declaration.getName();
        // Both directory arguments are the "runs" directory here, whereas getProject passes
        // "projects" and "runs".
        ServerProjectManager projectManager = new ServerProjectManager(null, runDirectory, runDirectory);
        ServerProject run = projectManager.loadProject(name);
        if (run == null)
            return null;

        // Get the opc project
        Project serverProject = run.getProject();
        return serverProject;
    }

    /**
     * Get the server Mapping Resource Project.
     * 
     * @param runNameOrLocation
     *            The name or the location of the run
     * @return The project or null
     */
    @Override
    public final Project getProject(String runNameOrLocation) throws Exception {
        ProjectDeclaration declaration = findProject(runNameOrLocation);
        if (declaration == null)
            return null;

        // Return the userdatapath
        I_Service extensionService = getContext().getExtensionServer();
        GetDataPathRequest userdatapath = new GetDataPathRequest();
        GetDataPathReply datapathReply = (GetDataPathReply) extensionService.process(userdatapath);
        if (datapathReply == null)
            return null;

        // The directory of all projects
        File projectDirectory = new File(datapathReply.getPath(), "projects");
        if (!projectDirectory.exists())
            return null;

        // The directory of all runs
        File runDirectory = new File(datapathReply.getPath(), "runs");
        if (!runDirectory.exists())
            return null;

        // The run manager
        String runName = declaration.getName();
        ServerProjectManager projectManager = new ServerProjectManager(null, projectDirectory, runDirectory);
        ServerProject run = projectManager.loadProject(runName);
        if (run == null)
            return null;

        // Get the opc project
        Project serverProject = run.getProject();
        return serverProject;
    }

    /**
     * If the ICatalogMappingListener object is not null inform it of the changed run.
     */
    @Override
    public final void informCatalogListener(Project project) {
        if (project == null)
            return;
        // Without a listener the change is dropped, not queued. The listener always receives a
        // one-element array.
        if (catalogMappingListener == null)
            return;
        ProjectDeclaration declaration = project.getDeclaration();
        ProjectDeclaration[] declarationArray = new ProjectDeclaration[] { declaration };
        catalogMappingListener.changeRuns(this, declarationArray);
    }

    /**
     * If the ICatalogMappingListener object is not null pass the archive state of the declaration on to it.
     */
    @Override
    public final void archive(ProjectDeclaration declaration, boolean archive) {
        if (declaration == null)
            return;
        if (catalogMappingListener == null)
            return;
        // The archive flag is forwarded as given. Without a listener it is dropped.
        catalogMappingListener.archive(this, declaration, archive);
    }
    
    /**
     * Get the preference of fill the depth buffer default.
     */
    public final boolean getFillDepthBufferDefault() {
        // Is the fill depth buffer default property true
        DataKey extensionProperties = context.getExtensionProperties();
        // Defaults to true when the configuration or the key is missing. Only the value "false",
        // in any case, turns it off, and any other value keeps true.
        if (extensionProperties == null) {
            Message.printWarning("PanoramaViewer", "No panorama extension configuration");
            return true;
        }
        DataKey fillDepthBufferN = extensionProperties.getChild("Fill.Depth.Buffer.Default");
        if (fillDepthBufferN == null) {
            Message.printWarning("PanoramaViewer", "No panorama fill-depth-buffer-default configuration");
            return true;
        }
        Message.print("PanoramaViewer", "Panorama fill-depth-buffer-default configuration is '" + fillDepthBufferN.getValue() + "'");
        if (fillDepthBufferN.getValue().equalsIgnoreCase("false")) {
            return false;
        }
        return true;
    }

    /**
     * Get the property 'Project.StorageLocation.Userdatapath'. - true, the user project storage location is in your user-data-path. There
     * the user can save the project file. - false, the project file is always saved in a fixed project location.
     */
    public final boolean isProjectStorageLocationUserdatapath() {
        // Defaults to false when the configuration or the key is missing. Only the value "true",
        // in any case, turns it on.
        DataKey extensionProperties = context.getExtensionProperties();
        if (extensionProperties == null) {
            Message.printWarning("PanoramaViewer", "No panorama extension configuration");
            return false;
        }
        DataKey projectLocation = extensionProperties.getChild("Project.StorageLocation.Userdatapath");
        if (projectLocation == null) {
            Message.printWarning("PanoramaViewer", "No 'Project storage location userdatapath' configuration");
            return false;
        }
        Message.print("PanoramaViewer", "'Project storage location userdatapath' configuration is '" + projectLocation.getValue() + "'");
        if (projectLocation.getValue().equalsIgnoreCase("true")) {
            return true;
        }
        return false;
    }

    /**
     * Get the label of the point cloud or ortho import task.
     */
    public final String getLabel(ProcessTask task) {
        String shortName = getContext().getExtensionHome().getName();

        if (TaskSeriesManager.correctTaskType(task, shortName, "Import_PointCloud")) {
            try {
                File runFile = task.getRunFile();
                if (runFile == null)
                    return "No Mapping Resource file found!";
                String runlocation = runFile.getPath();
                ProjectDeclaration currentProject = findRun(runlocation);
                if (currentProject == null)
                    return "No Mapping Resource '" + runFile.getName() + "' found!";

                // The run directory
                File runPath = runFile.getParentFile();
                String labelStr = "";

                // The directory where we should find the point cloud
                int version = Project.getVersion(runPath);
                File pointcloudDirectory = Project.getPointCloudFileDirectory(version, runPath);
                // If the point cloud directory does not exist, the label stays the empty string
                // rather than null.
                if (pointcloudDirectory.exists()) {
                    boolean isOpc = false;
                    // If even one .opc file is in the directory, only the .opc files there are
                    // counted and the task's source files are ignored.
                    File[] files = pointcloudDirectory.listFiles();
                    long numpoints = 0;
                    for (int i = 0; i < files.length; i++) {
                        File file = files[i];
                        if (file.getPath().endsWith(".opc")) {
                            isOpc = true;
                            numpoints += MappingUtil.getPointCount(file.getPath());
                        }
                    }
                    if (isOpc) {
                        // Integer division truncates to whole millions, so 2,500,000 points shows
                        // as "2m opc" and anything under 1,000,000 shows as "0m opc".
                        labelStr = numpoints / 1000000 + "m opc";
                    } else {
                        // Without .opc output, the label falls back to the task's source files
                        // that still exist. The extension shown is the one from the last existing
                        // file in the list.
                        ArrayList pointcloudFiles = task.getPointcloudFiles();
                        numpoints = 0;
                        String extension = "";
                        for (int i = 0; i < pointcloudFiles.size(); i++) {
                            String file = (String) pointcloudFiles.get(i);
                            File f = new File(file);
                            if (f.exists()) {
                                extension = Files.getExtension(f.getPath());
                                numpoints += MappingUtil.getPointCount(f.getPath());
                            }
                        }
                        // Same truncation as above. If none of the source files exist, the label
                        // is "0m " with an empty extension.
                        labelStr = numpoints / 1000000 + "m " + extension;
                    }
                }
                return labelStr;

            } catch (Exception e) {
                Message.printError("PanoramaViewer", e, "Error while get label 'Import_PointCloud'");
                return "Error";
            }
        }

        if (TaskSeriesManager.correctTaskType(task, shortName, "Import_Ortho")) {
            try {
                File runFile = task.getRunFile();
                if (runFile == null)
                    return "No Mapping Resource file found!";
                String runlocation = runFile.getPath();
                ProjectDeclaration currentProject = findRun(runlocation);
                if (currentProject == null)
                    return "No Mapping Resource '" + runFile.getName() + "' found!";

                // The run directory
                File runPath = runFile.getParentFile();
                if (runPath.exists()) {
                    boolean isOrtho = OrthoUtils.hasOrthoDirectory(runPath);
                    if (isOrtho) {
                        isOrtho = OrthoUtils.hasOrthoFile(runPath);
                        if (isOrtho) {
                            // The ortho directory is checked before the ortho file, so the three
                            // labels tell apart a missing directory, an empty one, and an existing
                            // ortho.
                            return "Ortho exists";
                        } else {
                            return "No ortho found";
                        }
                    } else {
                        return "No ortho directory found";
                    }
                } else {
                    return TaskSeriesManager.MESSAGE_12;
                }
            } catch (Exception e) {
                Message.printError("PanoramaViewer", e, "Error while get label 'Import_Ortho'");
                return "Error";
            }

        }
        // Task types other than the two import types get a null label.
        return null;
    }

    /**
     * Process the related task, to start the import task.
     */
    public final void processTask(ProcessTask task) {
        String shortName = getContext().getExtensionHome().getName();

        if (TaskSeriesManager.correctTaskType(task, shortName, "Import_PointCloud")) {
            try {
                // The run directory
                File runFile = task.getRunFile();
                String runlocation = runFile.getPath();

                // The Mapping Resource declaration
                Message.print("PanoramaViewer", "Find Mapping Resource : " + runlocation);
                ProjectDeclaration projectDeclaration = findRun(runlocation);
                // When the declaration is not found, the method returns without calling
                // setProgress, so the task keeps whatever progress it had.
                if (projectDeclaration == null)
                    return;
                Message.print("PanoramaViewer", "We have a declaration");

                // The Mapping Resource project
                File projectFile = new File(runlocation);
                // A missing run file is reported as PROGRESS_ERROR, which is distinct from the
                // PROGRESS_FAILED used for import failures.
                if (!projectFile.exists()) {
                    Message.printWarning("PanoramaViewer", "Error while importing point cloud file!");
                    task.setProgress(TaskSeriesManager.PROGRESS_ERROR);
                    return;
                }

                // The point cloud files
                String[] pointcloudFiles = task.getPointcloudFileNames();

                // The point cloud output directory
                File projectDirectory = projectFile.getParentFile();
                // The import writes into a "pointcloud" directory next to the run file. The
                // version read from the same directory decides the isVersion2 flag passed to the
                // importer.
                File outputDirectory = new File(projectDirectory, "pointcloud");

                // Get the file version
                int version = Project.getVersion(projectDirectory);
                Message.print("PanoramaViewer", "Version : " + version);
                boolean isVersion2 = Project.isVersion2(version);

                // Import task for point cloud
                ProgressMonitor progressMonitor = task.getProgressMonitor();
                ImportPointCloud2 importPointCloud = new ImportPointCloud2(pointcloudFiles, outputDirectory.getAbsolutePath(), isVersion2,
                        progressMonitor);
                Code result = null;
                try {
                    // Process import task
                    result = importPointCloud.processFiles();
                } catch (Exception e) {
                    Message.printError("PanoramaViewer", e, "Error while importing point cloud");
                    task.setProgress(TaskSeriesManager.PROGRESS_FAILED);
                    return;
                }

                // Imported point cloud successful
                if (result == null) {
                    Message.print("PanoramaViewer", "Imported point cloud successful");

                    // Set success
                    task.setProgress(TaskSeriesManager.PROGRESS_READY);
                    return;
                }
                // Codes are compared by identity, so they must be the shared constants from
                // OPCFile. A CRS error ends as PROGRESS_FAILED, the same as an unknown code, but
                // gets its own log line.
                if (result == OPCFile.CRS_IS_NOT_GEOGRAPHIC) {
                    Message.print("PanoramaViewer", "Importing point cloud failed : " + result);
                    task.setProgress(TaskSeriesManager.PROGRESS_FAILED);
                    return;
                }
                if (result == OPCFile.CANCELLED_BY_USER) {
                    Message.print("PanoramaViewer", "Cancelled the point cloud import");
                    task.setProgress(TaskSeriesManager.PROGRESS_CANCELLED);
                    return;
                }
                Message.print("PanoramaViewer", "Importing point cloud failed : " + result);
                task.setProgress(TaskSeriesManager.PROGRESS_FAILED);
                return;

            } catch (Exception e) {
                Message.printError("PanoramaViewer", e, "Error while process task 'Import_PointCloud'");
                return;
            }
        }

        if (TaskSeriesManager.correctTaskType(task, shortName, "Import_Ortho")) {
            try {
                // The run directory
                File runFile = task.getRunFile();
                String runlocation = runFile.getPath();

                // The Project
                Message.print("PanoramaViewer", "Mapping Resource location : " + runlocation);
                // getRun throws on service errors instead of returning null. Such errors reach the
                // outer catch and set no progress.
                Project applicationProject = getRun(runlocation);
                if (applicationProject == null) {
                    Message.print("PanoramaViewer", "Processing ortho failed, no Mapping Resource found");
                    task.setProgress(TaskSeriesManager.PROGRESS_FAILED);
                    return;
                }

                // Process the import ortho
                ProgressMonitor progressMonitor = task.getProgressMonitor();
                try {
                    ImportTask importTask = task.getImportTask();
                    String directory = importTask.getSourceDirectory();
                    Message.print("PanoramaViewer", "Directory with ortho-image files : " + directory);
                    File projectDirectory = applicationProject.getProjectDirectory();
                    boolean isSuccess = OrthoUtils.createOrthoFile(projectDirectory, directory, progressMonitor);
                    // Every path past this point closes the project exactly once: on a false
                    // result, on an exception, and after success.
                    if (isSuccess == false) {
                        Message.printError("PanoramaViewer", "Process the ortho not successful");
                        task.setProgress(TaskSeriesManager.PROGRESS_FAILED);
                        applicationProject.close();
                        return;
                    }
                } catch (Exception e) {
                    Message.printError("PanoramaViewer", e, "Process the ortho not successful");
                    task.setProgress(TaskSeriesManager.PROGRESS_FAILED);
                    applicationProject.close();
                    return;
                }

                // We should close the project
                applicationProject.close();

                // Set state
                if (progressMonitor.shouldCancel()) {
                    Message.print("PanoramaViewer", "Cancelled the ortho processing");
                    task.setProgress(TaskSeriesManager.PROGRESS_CANCELLED);
                    return;
                }
                Message.print("PanoramaViewer", "Process the ortho successful");
                task.setProgress(TaskSeriesManager.PROGRESS_READY);

            } catch (Exception e) {
                Message.printError("PanoramaViewer", e, "Error while process task 'Import_Ortho'");
            }

        }

    }

    /**
     * Remove the related task; nothing is done for the import task types.
     */
    public final void removeTask(ProcessTask task) {
        String shortName = getContext().getExtensionHome().getName();

        if (!TaskSeriesManager.correctTaskType(task, shortName, "Import_PointCloud")) {
            TaskSeriesManager.correctTaskType(task, shortName, "Import_Ortho");
        }
    }

    /**
     * Add to catalog listener objects.
     */
    @Override
    public final void addCatalogListener(ICatalogMappingListener catalogListener) {
        // There is a single listener slot, so adding a listener replaces the previous one.
        this.catalogMappingListener = catalogListener;
    }

    /**
     * Remove from catalog listener objects.
     */
    @Override
    public final void removeCatalogListener(ICatalogMappingListener catalogListener) {
        // The slot is cleared whatever listener is passed, even one that was never added.
        catalogMappingListener = null;
    }

    /**
     * When using the wizard to add new projects inform the change listener.
     * 
     * @param projectDeclarations
     *            The new projectDeclarations
     */
    public final void informCatalogListenerWhenChangingRuns(ProjectDeclaration[] projectDeclarations) {
        // No catalog managers opened we can not inform
        if (catalogMappingListener == null) {
            return;
        }
        catalogMappingListener.changeRuns(this, projectDeclarations);
    }
}
