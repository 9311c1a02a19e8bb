package com.torvibex.app.ext.oblique.project;

import com.torvibex.app.ext.oblique.datatype.ObliqueDataType;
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
import java.util.Properties;

/**
 * Manages a single project. This class is not thread safe.
 */
public final class ProjectManager {

    // == Constants ============================================================================================

    /**
     * Username for the planar geographic coordinates.
     */
    public static final String PLANAR_PHOTO_USERNAME = "Planar Positions";

    // == Properties ===========================================================================================

    public static final int CLIENT_MODE = 1;
    public static final int SERVER_MODE = 2;

    // == Local variables ======================================================================================

    private Context context;

    private String extensionDirectory;

    private UIFDesktop desktop;

    private String operatorName;
    private File projectListDirectory;

    private Project project;

    // == Constructors =========================================================================================

    /**
     * Creates a new project manager.
     */
    public ProjectManager(Context context,
                          String extensionDirectory,
                          UIFDesktop desktop,
                          String operatorName,
                          File projectListDirectory) throws Exception {

        // Only stores the arguments. No project is current until setProject is called.
        this.context = context;
        this.extensionDirectory = extensionDirectory;
        this.desktop = desktop;
        this.operatorName = operatorName;
        this.projectListDirectory = projectListDirectory;

    }

    // == Methods ==============================================================================================

    /**
     * Returns the context of the project manager.
     *
     * @return The context.
     */
    public final Context getContext() {
        return this.context;
    }

    /**
     * Returns the extension resource map.
     *
     * @return The extension resource map, that may not exist.
     */
    public final File getExtensionResourceMap() {
        // Only builds the path "resource" under the extension directory. Nothing is created or
        // checked, so callers must test exists().
        return new File(this.extensionDirectory, "resource");
    }

    /**
     * Returns the operator name.
     *
     * @return The operator name.
     */
    public final String getOperatorName() {
        return this.operatorName;
    }

    /**
     * Returns the directory containing the project list files.
     *
     * @return The directory containing the project list files.
     */
    public final File getProjectListDirectory() {
        return this.projectListDirectory;
    }

    /**
     * Returns the OrbitClient instance.
     *
     * @return The OrbitClient instance.
     */
    public final I_OrbitClient getOrbitClient() {
        // Delegates to the context given at construction, which is not null-checked.
        return this.context.getOrbitClient();
    }

    /**
     * Returns the ObliqueDataType instance.
     *
     * @return The ObliqueDataType instance.
     */
    public final ObliqueDataType getObliqueDataType() {
        return this.context.getObliqueDataType();
    }

    public final UIFDesktop getDesktop() {
        return this.desktop;
    }

    /**
     * Returns the current project.
     *
     * @return The current project.
     */
    public final Project getProject() {
        return this.project;
    }

    /**
     * Sets the current project.
     *
     * @param project The current project.
     */
    public final void setProject(Project project) {
        // The previous project, if any, is not closed here. closeProject is the only method shown
        // that closes one.
        this.project = project;
    }

    /**
     * Closes the current project.
     */
    public final void closeProject() {

        // With no current project this does nothing, so calling it twice does no harm.
        if (this.project == null)
            return;

        // (1) Close the type
        try {
            // A failure closing the type is logged and swallowed, so the project is still closed
            // and cleared. An exception from project.close() propagates and leaves the project
            // set.
            this.project.getType().close();
        } catch (Exception e) {
            Message.printError("ProjectManager",e, "Error while closing project type");
        }

        // (2) Close the project
        this.project.close();

        // (3) Clear the current project
        this.project = null;

    }

    /**
     * Returns the list of projects in the given directory.
     *
     * @param parentDir The project list directory.
     * @return An array of project declaration, one for each project.
     * @throws Exception If an error occurs while reading the project list directory.
     */
    public static ProjectDeclaration[] listProjects(File parentDir) throws Exception {

        // (1) Find project files
        File[] dirs = parentDir.listFiles();

        // listFiles gives null when the path is not a readable directory. This is treated as an
        // empty project list.
        if (dirs == null) {
            return new ProjectDeclaration[0];
        }

        ArrayList<ProjectDeclaration> list = new ArrayList<ProjectDeclaration>();

        for (File file : dirs) {

            // Only files directly in parentDir are considered. Subdirectories are never searched.
            if (file.isDirectory()) {
                continue;
            }

            // The match is case-sensitive, so "x.INI" is not listed.
            if (!file.getName().endsWith(".ini"))
                continue;

            // The project name is the file name without its extension, e.g. "City.ini" gives
            // "City".
            String name = Files.trimExtension(file.getName());

            // (2) Get properties
            Properties properties = Resources.getProperties(file.getPath());

            // (3) Check project file
            String clientMapPath = properties.getProperty("ProjectFile", "");

            // ProjectFile must be non-blank and end with "orbit_oblique.oop". Otherwise the file
            // is logged and skipped instead of failing the whole listing. The suffix test is on
            // the untrimmed value, so trailing spaces reject it.
            if (clientMapPath.trim().length() == 0 || !clientMapPath.endsWith("orbit_oblique.oop")) {
                Message.printError("ProjectManager","Project file '" + clientMapPath + "' incorrect");
                continue;
            }

            // (4) Add new project declaration
            ProjectDeclaration declaration = new ProjectDeclaration(name, properties);
            list.add(declaration);

        }

        // Order follows listFiles, which does not guarantee any order.
        return list.toArray(new ProjectDeclaration[0]);

    }

    /**
     * Test if project exists
     *
     * @param parentDir   The project list directory.
     * @param projectName The project name to find
     * @return True if a project with the given name exists.
     * @throws Exception If an error occurs while reading the project list directory.
     */
    public static boolean isProjectExistant(File parentDir, String projectName) throws Exception {
        boolean find = false;

        // Rereads every .ini file on each call. Names compare exactly and case-sensitively, and
        // files rejected by listProjects never match.
        for (ProjectDeclaration declaration : listProjects(parentDir)) {
            if (declaration.getName().equals(projectName)) {
                find = true;
                break;
            }
        }

        return find;
    }

    /**
     * Read the photo legend stored in the given directory
     *
     * @param clientMapDir The client map directory
     * @return The legend, or null if the legend file does not exist.
     * @throws Exception If the legend cannot be read.
     */
    public static Legend readPhotoLegend(File clientMapDir) throws Exception {
        // The legend has a fixed file name in clientMapDir. A missing file yields null, while read
        // errors from LegendStore propagate.
        File file = new File(clientMapDir, "Oblique Positions.olg");
        if (!file.exists())
            return null;

        return LegendStore.readLegend(file.getPath());

    }


    // == Sub-classes ==========================================================================================

    /**
     * Context for the creation of oblique projects.
     */
    public interface Context {

        /**
         * Returns the OrbitClient instance.
         *
         * @return The OrbitClient instance.
         */
        I_OrbitClient getOrbitClient();

        /**
         * Adds a new data set.
         *
         * @param project     Current project
         * @param name        The local data set name.
         * @param mappingType The mapping type.
         * @return The new data set.
         * @throws Exception If an error occurs while creating the new data set.
         */
        I_DataSet addDataSet(Project project, String name, String mappingType) throws Exception;

        /**
         * Returns the server login.
         *
         * @return The server login.
         */
        ServerLogin getServerLogin();

        /**
         * Returns the server that allows to access the extension resources.
         *
         * @return The server.
         */
        I_Service getExtensionServer();

        /**
         * Returns the ObliqueDataType instance.
         *
         * @return The ObliqueDataType instance.
         */
        ObliqueDataType getObliqueDataType();

    }

}
