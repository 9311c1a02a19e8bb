package com.torvibex.app.ext.panorama.project;

import com.torvibex.app.ext.panorama.datatype.MoMaDataType;
import com.torvibex.app.ext.panorama.service.ServerProject;
import com.torvibex.app.ext.publisher.declaration.ProjectDeclaration;
import com.torvibex.orbit.core.legend.Legend;
import com.torvibex.orbit.core.legend.LegendStore;
import com.torvibex.orbit.system.client.I_DataSet;
import com.torvibex.orbit.system.client.I_OrbitClient;
import com.torvibex.orbitx.uif.util.UIFDesktop;
import com.torvibex.tool.Files;
import com.torvibex.tool.login.ServerLogin;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.network.I_Service;
import com.torvibex.tool.resource.Resources;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Properties;

/**
 * Manages the current panoramic project (Mapping Resource) of a client or of a server. It knows
 * the extension home, the desktop (null on a server) and the directories that hold the project
 * and run declarations. This class is not thread safe.
 */
public final class ProjectManager {

    /**
     * Mode of a manager that serves a desktop client.
     */
    public static final int CLIENT_MODE = 1;

    /**
     * Mode of a manager that serves a server or a group of runs.
     */
    public static final int SERVER_MODE = 2;

    /**
     * File name of the default photo position legend in the extension resource map.
     */
    public static final String PHOTO_LEGEND_FILE_NAME = "Photo Positions.olg";

    private int mode;
    private Context context;
    private String extensionHome;
    private UIFDesktop desktop;
    private String operatorName;
    private File projectListDirectory;
    private File runListDirectory;
    private Project project;

    /**
     * Create a new project manager.
     *
     * @param mode                 CLIENT_MODE or SERVER_MODE.
     * @param context              The context giving the orbit client, the login and the server.
     * @param extensionHome        The home directory of the extension.
     * @param desktop              The desktop, or null without one.
     * @param operatorName         The operator name, or null.
     * @param projectListDirectory The directory with the project declarations ("*.ini").
     * @param runListDirectory     The directory with the run declarations ("*.ini").
     */
    public ProjectManager(int mode, Context context, String extensionHome, UIFDesktop desktop,
                          String operatorName, File projectListDirectory, File runListDirectory) {
        /* Only the arguments are stored: no project is current until setProject. */
        this.mode = mode;
        this.context = context;
        this.extensionHome = extensionHome;
        this.desktop = desktop;
        this.operatorName = operatorName;
        this.projectListDirectory = projectListDirectory;
        this.runListDirectory = runListDirectory;
    }

    /**
     * @return CLIENT_MODE or SERVER_MODE.
     */
    public final int getMode() {
        return this.mode;
    }

    /**
     * @return The context of this manager.
     */
    public final Context getContext() {
        return this.context;
    }

    /**
     * @return The home directory of the extension.
     */
    public final String getExtensionHome() {
        return this.extensionHome;
    }

    /**
     * Get the resource map of the extension ("resource" in the extension home).
     *
     * @return The map, that may not exist.
     */
    public final File getExtensionResourceMap() {
        return new File(this.extensionHome == null ? "." : this.extensionHome, "resource");
    }

    /**
     * @return The desktop, or null on a server.
     */
    public final UIFDesktop getDesktop() {
        return this.desktop;
    }

    /**
     * @return The operator name, or null.
     */
    public final String getOperatorName() {
        return this.operatorName;
    }

    /**
     * @return The directory holding the project declarations.
     */
    public final File getProjectListDirectory() {
        return this.projectListDirectory;
    }

    /**
     * @return The directory holding the run declarations.
     */
    public final File getRunListDirectory() {
        return this.runListDirectory;
    }

    /**
     * @return The orbit client of the context.
     */
    public final I_OrbitClient getOrbitClient() {
        return this.context.getOrbitClient();
    }

    /**
     * @return The current project, or null.
     */
    public final Project getProject() {
        return this.project;
    }

    /**
     * Set the current project. The previous one is not closed.
     *
     * @param project The new current project.
     */
    public final void setProject(Project project) {
        this.project = project;
    }

    /**
     * Close the current project (its type first) and clear it. Does nothing without one.
     */
    public final void closeProject() {
        if (this.project == null) {
            return;
        }
        /* Close the type; a failure is logged so that the project is still closed. */
        try {
            if (this.project.getType() != null) {
                this.project.getType().close();
            }
        } catch (Exception e) {
            Message.printError("ProjectManager", e, "Error while closing project type");
        }
        /* Close the project. */
        try {
            this.project.close();
        } catch (Exception e) {
            Message.printError("ProjectManager", e, "Error while closing project");
        }
        this.project = null;
    }

    /**
     * List the project declarations ("name.ini" files with a "ProjectFile" property) of a
     * directory, sorted by name. A missing directory gives an empty list.
     *
     * @param parentDir The declaration directory.
     * @return The declarations.
     * @throws Exception If a declaration cannot be read.
     */
    public static ProjectDeclaration[] listProjects(File parentDir) throws Exception {
        File[] files = (parentDir == null) ? null : parentDir.listFiles();
        if (files == null) {
            return new ProjectDeclaration[0];
        }
        Arrays.sort(files);
        ArrayList<ProjectDeclaration> list = new ArrayList<ProjectDeclaration>();
        for (File file : files) {
            /* Only ini files directly in the directory. */
            if (file.isDirectory() || !file.getName().toLowerCase().endsWith(".ini")) {
                continue;
            }
            String name = Files.trimExtension(file.getName());
            Properties properties = Resources.getProperties(file.getPath());
            if (properties == null) {
                Message.printError("ProjectManager", "Cannot read declaration '" + file + "'");
                continue;
            }
            /* A declaration without a project file is skipped. */
            String projectFile = properties.getProperty("ProjectFile", "");
            if (projectFile.trim().length() == 0) {
                Message.printError("ProjectManager", "Declaration '" + file + "' has no project file");
                continue;
            }
            list.add(new ProjectDeclaration(name, properties));
        }
        return list.toArray(new ProjectDeclaration[0]);
    }

    /**
     * Does a project of the given name (exact) exist in a declaration directory?
     *
     * @param parentDir   The declaration directory.
     * @param projectName The project name.
     * @return True if it exists.
     * @throws Exception If the directory cannot be read.
     */
    public static boolean isProjectExistant(File parentDir, String projectName) throws Exception {
        return ProjectDeclaration.find(listProjects(parentDir), projectName) != null;
    }

    /**
     * Is a project of the given name (exact, case-sensitive) among the server projects?
     *
     * @param projects    The server projects.
     * @param projectName The name.
     * @return True if found.
     */
    public static boolean isProjectInList(ServerProject[] projects, String projectName) {
        for (ServerProject project : projects) {
            if (project.getProjectName().equals(projectName)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Read the default photo position legend of a resource map.
     *
     * @param resourceMap The resource map.
     * @return The legend, or null if the map has none.
     * @throws Exception If the legend cannot be read.
     */
    public static Legend readPhotoLegend(File resourceMap) throws Exception {
        File file = new File(resourceMap, PHOTO_LEGEND_FILE_NAME);
        if (!file.exists()) {
            return null;
        }
        return LegendStore.readLegend(file.getPath());
    }

    /**
     * Context of a project manager: what the projects it opens need from their owner.
     */
    public interface Context {

        /**
         * @return The orbit client that opens the project data sets.
         */
        I_OrbitClient getOrbitClient();

        /**
         * Open a data set of a project.
         *
         * @param project     The project.
         * @param name        The data set (file) name.
         * @param location    The location of the data set, if any.
         * @return The opened data set.
         * @throws Exception If it cannot be opened.
         */
        I_DataSet addDataSet(Project project, String name, String location) throws Exception;

        /**
         * @return The server login, or null when working locally.
         */
        ServerLogin getServerLogin();

        /**
         * @return The server giving access to the extension resources, or null.
         */
        I_Service getExtensionServer();

        /**
         * @return The data type showing the project, or null.
         */
        MoMaDataType getMoMaDataType();
    }
}
