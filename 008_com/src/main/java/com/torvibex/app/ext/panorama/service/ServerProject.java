package com.torvibex.app.ext.panorama.service;

import com.torvibex.app.ext.panorama.datatype.MoMaDataType;
import com.torvibex.app.ext.panorama.project.Project;
import com.torvibex.app.ext.panorama.project.ProjectManager;
import com.torvibex.app.ext.panorama.util.ResourceMapper;
import com.torvibex.app.ext.publisher.declaration.ProjectDeclaration;
import com.torvibex.orbit.core.dataset.DataSetPermissions;
import com.torvibex.orbit.system.client.I_DataSet;
import com.torvibex.orbit.system.client.I_OrbitClient;
import com.torvibex.orbit.system.client.OrbitClientFactory;
import com.torvibex.tool.Files;
import com.torvibex.tool.io.FileSystem;
import com.torvibex.tool.login.ServerLogin;
import com.torvibex.tool.memory.MemoryUse;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.network.I_Service;
import com.torvibex.tool.setting.Settings;

import java.io.File;

/**
 * A panoramic project (Mapping Resource) opened without a desktop, for a server, a tool or a
 * script. The project is opened lazily on first use, with its own orbit client, and can be
 * unloaded to free memory; it is then opened again on the next use.
 */
public final class ServerProject implements ProjectManager.Context {

    /**
     * Home of the extension on a server.
     */
    private static final String EXTENSION_HOME = "<SYSTEMPATH>/ext/panorama/";

    private ProjectDeclaration declaration;
    private File projectListDirectory;
    private File runListDirectory;

    /**
     * Guards opening and unloading.
     */
    private final Object lock = new Object();
    private I_OrbitClient orbitClient;
    private ProjectManager projectManager;
    private Project project;

    /**
     * Last access time, read by checkUnloadProject.
     */
    private long lastAccessTime;

    /**
     * Create a server project; nothing is opened yet.
     *
     * @param declaration          The project declaration (name and project file).
     * @param projectListDirectory The directory with the project declarations, or null.
     * @param runListDirectory     The directory with the run declarations (for group projects), or null.
     */
    public ServerProject(ProjectDeclaration declaration, File projectListDirectory, File runListDirectory) {
        this.declaration = declaration;
        this.projectListDirectory = projectListDirectory;
        this.runListDirectory = runListDirectory;
    }

    /**
     * Create a server project for a project file (or project directory). The project is named
     * after the directory holding the file.
     *
     * @param projectFile The project file (an omr file) or its directory.
     * @return The server project, not yet opened.
     * @throws Exception If the file does not exist.
     */
    public static ServerProject loadProject(String projectFile) throws Exception {
        String path = Settings.replaceMetaMappings(projectFile);
        if (!FileSystem.exists(path)) {
            throw new Exception("ServerProject : project file '" + path + "' not found");
        }
        File file = new File(path).getAbsoluteFile();
        /* The name is the project directory's name. */
        File directory = file.isDirectory() ? file : file.getParentFile();
        String name = (directory == null) ? Files.trimExtension(file.getName()) : directory.getName();
        ProjectDeclaration declaration = new ProjectDeclaration(name, ProjectDeclaration.createProperties(file.getPath()));
        declaration.updateProjectFileExists();
        return new ServerProject(declaration, null, null);
    }

    /**
     * @return The declaration of the project.
     */
    public final ProjectDeclaration getDeclaration() {
        return this.declaration;
    }

    /**
     * @return The name of the project.
     */
    public final String getProjectName() {
        return this.declaration.getName();
    }

    /**
     * @return The project file name, meta mappings replaced.
     */
    public final String getProjectFileName() {
        return Settings.replaceMetaMappings(this.declaration.getProjectFile());
    }

    /**
     * @return True when the project is open.
     */
    public final boolean isLoaded() {
        return this.project != null;
    }

    /**
     * Get the project, opening it on first use.
     *
     * @return The opened project.
     */
    public final Project getProject() {
        this.lastAccessTime = System.currentTimeMillis();
        Project opened = this.project;
        if (opened != null) {
            return opened;
        }
        synchronized (this.lock) {
            if (this.project != null) {
                return this.project;
            }
            try {
                Message.print("ServerProject", "Loading project '" + getProjectName() + "' from '" + getProjectFileName() + "'");
                /* Open the orbit client the project data sets are opened with. */
                this.orbitClient = OrbitClientFactory.create();
                this.orbitClient.open();
                /* Open the project in a manager of its own, in server mode. */
                this.projectManager = new ProjectManager(ProjectManager.SERVER_MODE, this,
                    Settings.replaceMetaMappings(EXTENSION_HOME), null, null,
                    this.projectListDirectory, this.runListDirectory);
                Project newProject = new Project(this.projectManager, this.declaration, new ResourceMapper());
                this.projectManager.setProject(newProject);
                this.project = newProject;
                return newProject;
            } catch (Exception ex) {
                /* Failures are rethrown unchecked so that the callers need not declare them. */
                closeClient();
                throw new RuntimeException("ServerProject : Error while opening project '" + getProjectName() + "'", ex);
            }
        }
    }

    /**
     * Close the project and its client; the next getProject opens it again.
     */
    public final void unloadProject() {
        synchronized (this.lock) {
            if (this.project != null) {
                Message.print("ServerProject", "Unloading project '" + getProjectName() + "'");
            }
            ProjectManager manager = this.projectManager;
            this.projectManager = null;
            this.project = null;
            if (manager != null) {
                manager.closeProject();
            }
            closeClient();
        }
    }

    /**
     * Close the project (same as unloadProject).
     */
    public final void close() {
        unloadProject();
    }

    /**
     * Unload the project when it was not used for longer than the time to live.
     *
     * @param currentTime The current time (ms).
     * @param ttl         The time to live (ms).
     */
    public final void checkUnloadProject(long currentTime, long ttl) {
        if (this.project == null || this.lastAccessTime == 0) {
            return;
        }
        if (currentTime - this.lastAccessTime < ttl) {
            return;
        }
        unloadProject();
    }

    /**
     * Add the memory use of the open project.
     *
     * @param use The memory use to add to.
     */
    public final void addMemoryUse(MemoryUse use) {
        Project opened = this.project;
        if (opened != null) {
            opened.addMemoryUse(use);
        }
    }

    /* Close the orbit client. */
    private void closeClient() {
        I_OrbitClient client = this.orbitClient;
        this.orbitClient = null;
        if (client != null) {
            try {
                client.close();
            } catch (Exception e) {
                Message.printError("ServerProject", e, "Error while closing the orbit client");
            }
        }
    }

    @Override
    public final I_OrbitClient getOrbitClient() {
        return this.orbitClient;
    }

    @Override
    public final I_DataSet addDataSet(Project project, String name, String location) throws Exception {
        return this.orbitClient.openDataSetWithPermissions(name, DataSetPermissions.NO_EDITING);
    }

    /**
     * A server project uses no server login: its files are local.
     */
    @Override
    public final ServerLogin getServerLogin() {
        return null;
    }

    /**
     * A server project has no extension server.
     */
    @Override
    public final I_Service getExtensionServer() {
        return null;
    }

    /**
     * A server project is not shown by a data type.
     */
    @Override
    public final MoMaDataType getMoMaDataType() {
        return null;
    }
}
