package com.torvibex.app.torvibex.application;

import com.torvibex.app.framework.AppExtension;
import com.torvibex.app.framework.AppExtensionManager;
import com.torvibex.app.framework.ExtensionTypes;
import com.torvibex.app.torvibex.preferencepanel.UIFPreferenceManager;
import com.torvibex.orbit.core.render.ViewDefinition;
import com.torvibex.orbit.core.rendergl.util.GLUtils;
import com.torvibex.orbit.system.client.I_DataSet;
import com.torvibex.orbit.system.dataset.driver.ResourceDriverManager;
import com.torvibex.orbitx.uif.datasetlist.DataSetListItem;
import com.torvibex.orbitx.uif.task.manager.TaskManager;
import com.torvibex.services.workspace.model.WorkspaceExtension;
import com.torvibex.tool.Components;
import com.torvibex.tool.Files;
import com.torvibex.tool.application.ToolAppExtension;
import com.torvibex.tool.application.ToolApplication;
import com.torvibex.tool.application.ToolApplicationListener;
import com.torvibex.tool.application.UserLevels;
import com.torvibex.tool.argument.Arguments;
import com.torvibex.tool.datakey.DataKey;
import com.torvibex.tool.datakey.DataKeyStore;
import com.torvibex.tool.dialog.MessageDialog;
import com.torvibex.tool.login.ServerLogin;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.preference.PreferenceManager;
import com.torvibex.tool.preference.PreferencePackage;
import com.torvibex.tool.resource.Resources;
import com.torvibex.tool.setting.Settings;
import com.torvibex.tool.start.Start;
import com.torvibex.toolx.license.LicenseRequest;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

/**
 * The main module of the program: it holds the parts of the session (the application, its
 * preferences, the map, the action center with the menus and tool bars, the workspace of the
 * main window and the extensions), opens and closes the session, and reads and writes the
 * workspace files (".ogw").
 */
public final class MainModule {

    /** The argument naming a workspace or data file to open once the session is open. */
    static final String ARGUMENT_OPEN = "open";

    /** The folder of the workspace in use, against which workspace paths are made relative. */
    private static String workspaceFolder;

    private final ApplicationStarter launchContext;
    private final PreferenceManager preferenceManager;
    private final UIFPreferenceManager preferences;
    private final TorviBexApplication application;
    private final SessionManager sessionManager;
    private ViewModule viewModule;
    private ActionCenter actionCenter;
    private TorviBexWorkspace workspace;
    private AppExtensionManager extensionManager;
    /** The workspace file in use (null for a new workspace). */
    private String workspaceFile;
    /** A file to open (from the argument "open"): a data file opens before the extensions, and shows once the session is open. */
    private String startFile;

    /**
     * Create the main module: the preferences and the application (with its frame when the
     * program runs on its own).
     *
     * @param launchContext the starter of the program (product, arguments, licence)
     */
    MainModule(ApplicationStarter launchContext) {
        this.launchContext = launchContext;

        /* The preferences, kept in the user data folder. */
        preferenceManager = new PreferenceManager(new PreferenceFile(getPreferenceFileName()));
        PreferenceFile.load(preferenceManager, getPreferenceFileName());
        PreferenceManager.setDefaults(preferenceManager);
        preferences = new UIFPreferenceManager(preferenceManager);

        /* The application. */
        application = new TorviBexApplication(this);
        sessionManager = new SessionManager();
    }

    /** The file the preferences are kept in. */
    private static String getPreferenceFileName() {
        return Settings.replaceMetaMappings(Settings.get("torvibex.preferences.file", "<USERDATAPATH>/torvibex.preferences"));
    }

    /**
     * Apply the program arguments: "open" names a workspace or data file, shown once the session
     * is open (a data file is open before the extensions).
     *
     * @param arguments the program arguments
     */
    void applyArguments(Arguments arguments) {
        startFile = arguments.getValue(ARGUMENT_OPEN);
        if (startFile != null && startFile.trim().length() == 0) {
            startFile = null;
        }
        Message.print("MainModule", "Product " + launchContext.getProductIdentifier() + " (" + launchContext.getProductName()
                + "), automated " + launchContext.isAutomated() + ", file to open " + startFile);
    }

    /**
     * Create the components of the main window: the map, the action center with the menus and
     * tool bars, and the workspace that lays them out.
     *
     * @throws Exception when the map cannot be created
     */
    void createBasicComponents() throws Exception {
        /* The map and the datasets. */
        viewModule = new ViewModule(this);
        viewModule.create();

        /* The workspace of the main window (the tools reach it through the application). */
        workspace = new TorviBexWorkspace(application, this);
        application.setWorkspace(workspace);

        /* The actions, menus and tool bars. */
        actionCenter = new ActionCenter();
        actionCenter.initialize(this);
        viewModule.createDragDrop();

        /* The layout of the main window. */
        workspace.create();

        /* The extensions; their events go to the listeners of the application. */
        extensionManager = new AppExtensionManager(application);
        extensionManager.addListener(new ExtensionEvents());

        /* Closing the frame closes the application. */
        JFrame frame = application.getFrame();
        if (frame != null) {
            frame.setTitle(launchContext.getProductName());
            frame.addWindowListener(new WindowAdapter() {
                @Override
                public void windowClosing(WindowEvent e) {
                    closeApplication();
                }
            });
        }
    }

    // -----------------------------------------------------------------------------------------
    // Parts of the session
    // -----------------------------------------------------------------------------------------

    /** @return the starter of the program */
    public ApplicationStarter getLaunchContext() {
        return launchContext;
    }

    /** @return the application */
    public TorviBexApplication getApplication() {
        return application;
    }

    /** @return the frame of the program (null when embedded) */
    public JFrame getFrame() {
        return application.getFrame();
    }

    /** @return the main window once it exists, else null (for the licence dialogs) */
    public JFrame getApplicationWindow() {
        return (workspace == null) ? null : application.getFrame();
    }

    /** @return the session manager */
    public SessionManager getSessionManager() {
        return sessionManager;
    }

    /** @return the map part of the main window */
    public ViewModule getViewModule() {
        return viewModule;
    }

    /** @return the action center */
    public ActionCenter getActionCenter() {
        return actionCenter;
    }

    /** @return the workspace of the main window */
    public TorviBexWorkspace getWorkspace() {
        return workspace;
    }

    /** @return the workspace of the main window, as its main panel */
    public TorviBexWorkspace getMainPanel() {
        return workspace;
    }

    /** @return the workspace of the main window, as the module that lays it out */
    public TorviBexWorkspace getWorkspaceModule() {
        return workspace;
    }

    /** @return the workspace of the main window */
    public TorviBexWorkspace getTorviBexWorkspace() {
        return workspace;
    }

    /** @return the workspace of the main window, which keeps the visibility of its elements */
    public TorviBexWorkspace getVisibilitySettings() {
        return workspace;
    }

    /** @return the preference manager */
    public PreferenceManager getPreferenceManager() {
        return preferenceManager;
    }

    /** @return the preferences of the program */
    public UIFPreferenceManager getPreferences() {
        return preferences;
    }

    /** @return true if the licence editor warns at the start about a licence that ends soon */
    public boolean getShowLicenseWarningAtStartup() {
        return preferences.getShowLicenseWarningAtStartup();
    }

    /** @return the licence request of the product (null when the product needs none) */
    public LicenseRequest getLicenseRequest() {
        return launchContext.getLicenseRequest();
    }

    /** @return the login on a server (null for a local session) */
    public ServerLogin getServerLogin() {
        return sessionManager.getServerLogin();
    }

    /** @return the task manager */
    public TaskManager getTaskManager() {
        return viewModule.getDesktop().getTaskManager();
    }

    /**
     * Get a component of the main window by name: "QueryBuilder" (the query builder of the Query
     * Builder window, which the user edits), "DataSetList", "Desktop" or "OrbitClient".
     *
     * @param internName the name
     * @return the component, or null for an unknown name
     */
    public Object getComponent(String internName) {
        if ("QueryBuilder".equals(internName)) {
            return actionCenter.getQueryBuilder().getQueryBuilder();
        } else if ("DataSetList".equals(internName)) {
            return viewModule.getDataSetList();
        } else if ("Desktop".equals(internName)) {
            return viewModule.getDesktop();
        } else if ("OrbitClient".equals(internName)) {
            return viewModule.getOrbitClient();
        }
        return null;
    }

    // -----------------------------------------------------------------------------------------
    // Product
    // -----------------------------------------------------------------------------------------

    /** @return true for the explorer (product 269) */
    public boolean isExplorer() {
        return launchContext.isExplorer();
    }

    /** @return true for the import and upload product (291) */
    public boolean isImportUpload() {
        return launchContext.isImportUpload();
    }

    /** @return true for the client product (106) */
    public boolean isOrbitClient() {
        return launchContext.isOrbitClient();
    }

    /** @return true if the product has the advanced tools (all but the explorer) */
    public boolean productAllowsAdvancedTools() {
        return !isExplorer();
    }

    /** @return true if the product edits the content of datasets (all but the explorer and import) */
    public boolean productAllowsContentEditing() {
        return !isExplorer() && !isImportUpload();
    }

    /** @return true if the product edits the legends of datasets (all but import) */
    public boolean productAllowsLegendEditing() {
        return !isImportUpload();
    }

    /** @return true if the product edits the structure of datasets (all but the explorer and import) */
    public boolean productAllowsStructEditing() {
        return !isExplorer() && !isImportUpload();
    }

    // -----------------------------------------------------------------------------------------
    // Extensions
    // -----------------------------------------------------------------------------------------

    /** @return the extensions of the session, in the order created */
    public AppExtension[] listExtensions() {
        return (extensionManager == null) ? new AppExtension[0] : extensionManager.listExtensions();
    }

    /**
     * Find an extension by name.
     *
     * @param internName the extension name
     * @return the extension, or null
     */
    public AppExtension findExtension(String internName) {
        return (extensionManager == null) ? null : extensionManager.findExtension(internName);
    }

    /**
     * Create and open the extensions of the program. An extension defined in the folder
     * {@code <SYSTEMPATH>/services/ext_NAME} is named NAME and gets the class, type, user level,
     * properties, language texts and service of its definition (see {@link ExtensionDefinitions}).
     * The other extensions registered by the parts of the program (found by ExtensionManager when
     * the program started) are named by their class; the setting "extension.NAME.type" gives
     * their type (default, manage or extract).
     */
    private void openExtensions() {
        String directory = Settings.replaceMetaMappings(Settings.get(Start.EXTENSION_DIR, "<SYSTEMPATH>/extensions"));
        String workspaceName = (workspaceFile == null) ? null : new File(workspaceFile).getName().replaceFirst("\\.[^.]*$", "");
        Set<String> defined = new HashSet<String>();

        /* The extensions of the definitions. */
        for (WorkspaceExtension definition : ExtensionDefinitions.read(workspaceName)) {
            String className = definition.getExtensionClassName();
            String name = definition.getExtensionName();
            defined.add(className);
            AppExtensionManager.addExtension(className);
            try {
                String type = definition.getExtensionType();
                extensionManager.createExtension(className, ExtensionDefinitions.openService(definition.getServiceName()), name,
                        directory + File.separator + name,
                        (type != null) ? type : Settings.get("extension." + name + ".type", ExtensionTypes.TYPE_DEFAULT),
                        UserLevels.parse(definition.getUserLevel()), definition.getProperties(), definition.getLanguageProperties());
            } catch (Exception e) {
                Message.printError("MainModule", e, "Unable to create extension " + className);
            }
        }

        /* The other extensions on the class path. */
        for (String className : AppExtensionManager.getExtensionClassNames()) {
            if (defined.contains(className)) {
                continue;
            }
            String name = className.substring(className.lastIndexOf('.') + 1);
            try {
                extensionManager.createExtension(className, null, name, directory + File.separator + name,
                        Settings.get("extension." + name + ".type", ExtensionTypes.TYPE_DEFAULT), 0, null, null);
            } catch (Exception e) {
                Message.printError("MainModule", e, "Unable to create extension " + className);
            }
        }
        extensionManager.openExtensions();
    }

    // -----------------------------------------------------------------------------------------
    // Workspace files
    // -----------------------------------------------------------------------------------------

    /**
     * Make a path relative to the folder of the workspace in use.
     *
     * @param absolutePath the path
     * @param type         the kind of file (kept for the callers; all kinds use the workspace folder)
     * @return the relative path, or the absolute path when it is not below the workspace folder
     */
    public static String makeRelativeToWorkspace(String absolutePath, String type) {
        if (absolutePath == null || workspaceFolder == null) {
            return absolutePath;
        }
        String folder = new File(workspaceFolder).toPath().toAbsolutePath().normalize() + File.separator;
        String path = new File(absolutePath).toPath().toAbsolutePath().normalize().toString();
        return path.startsWith(folder) ? path.substring(folder.length()) : path;
    }

    /**
     * Make a path absolute from the folder of the workspace in use.
     *
     * @param relativePath the path
     * @param type         the kind of file (kept for the callers; all kinds use the workspace folder)
     * @return the absolute path (the path itself when it is absolute or there is no workspace folder)
     */
    public static String makeAbsoluteFromWorkspace(String relativePath, String type) {
        if (relativePath == null || workspaceFolder == null || new File(relativePath).isAbsolute()) {
            return relativePath;
        }
        return new File(workspaceFolder, relativePath).getPath();
    }

    /**
     * Start a new workspace: every dataset is closed and the layout is set back.
     */
    public void newWorkspace() {
        resetWorkspace();
        workspaceFile = null;
        workspaceFolder = null;
        while (viewModule.getWorkspaceResources().count() > 0) {
            viewModule.getWorkspaceResources().remove(viewModule.getWorkspaceResources().get(0));
        }
        application.getFrame().setTitle(launchContext.getProductName());
    }

    /**
     * Close every dataset and set the layout back to the map with the dataset list.
     */
    public void resetWorkspace() {
        try {
            viewModule.closeAllDataSets();
        } catch (Exception e) {
            Message.printError("MainModule", e, "Error while closing the datasets");
        }
        workspace.setPanelMode(0);
        workspace.setDataSetListVisible(true);
    }

    /**
     * Open a workspace file: the datasets it lists are opened (paths relative to the file) and
     * the map shows the view it saved. The extensions read their part of it.
     *
     * @param fileName the workspace file
     * @return true if the workspace was read
     */
    public boolean openWorkspace(String fileName) {
        /* The file holds one key "Workspace", as writeWorkspace writes it. */
        DataKey file = DataKeyStore.readFile2(fileName);
        DataKey root = file == null ? null : file.getFirstChild("Workspace");
        if (root == null) {
            Message.printError("MainModule", "Unable to read workspace '" + fileName + "'");
            MessageDialog.showErrorDialog(getFrame(), Settings.getLanguage("torvibex.workspace.open.error",
                    "The workspace cannot be read."), Settings.getLanguage("torvibex.workspace.open.title", "Open Workspace"));
            return false;
        }
        resetWorkspace();
        workspaceFile = fileName;
        workspaceFolder = Resources.getBase(new File(fileName).getAbsolutePath());

        /* The datasets: each one opened goes on top of the list, so the last one written (the bottom one) opens first. */
        DataKey[] dataSetKeys = root.getChildren("DataSet");
        for (int i = dataSetKeys.length - 1; i >= 0; i--) {
            DataKey key = dataSetKeys[i];
            String path = makeAbsoluteFromWorkspace(key.getValue(), "dataset");
            try {
                if (GLUtils.isGLDataSet(path)) {
                    /* A GL dataset opens as a dropped file does, shown, under its placeholder. */
                    viewModule.dropFile(path);
                    continue;
                }
                I_DataSet dataSet = viewModule.getOrbitClient().openDataSet(path);
                viewModule.getDataSetList().update();
                DataSetListItem item = viewModule.getDataSetList().find(dataSet);
                if (item != null) {
                    item.setVisible(key.getChildBooleanValue("Visible", true));
                }
            } catch (Exception e) {
                Message.printError("MainModule", e, "Unable to open dataset '" + path + "' of the workspace");
            }
        }

        /* The view. */
        DataKey viewKey = root.getFirstChild("View");
        if (viewKey != null) {
            ViewDefinition view = viewModule.getViewport().getViewDefinition();
            String crs = viewKey.getChildValue("CRS", null);
            if (crs != null) {
                view.setCRS(crs);
            }
            double scale = viewKey.getChildDoubleValue("Scale", 0.0);
            if (scale > 0.0) {
                view.setPointSystemArea(viewKey.getChildDoubleValue("OriginX", 0.0), viewKey.getChildDoubleValue("OriginY", 0.0),
                        scale, viewKey.getChildDoubleValue("Orientation", ViewDefinition.ORIENTATION_TOP));
            }
            viewModule.getViewport().setViewDefinition(view);
        }

        /* The extensions. */
        String folder = workspaceFolder;
        for (AppExtension extension : listExtensions()) {
            DataKey key = root.getFirstChild("Extension." + extension.getExtensionName());
            if (key != null) {
                extension.loadFromWorkspace(folder, key);
            }
        }
        application.getFrame().setTitle(launchContext.getProductName() + " - " + new File(fileName).getName());
        Message.print("MainModule", "Opened workspace '" + fileName + "'");
        return true;
    }

    /**
     * Save the workspace to its file; a new workspace asks for a file first.
     */
    public void saveWorkspace() {
        saveWorkspace(workspaceFile);
    }

    /**
     * Save the workspace to a file the user picks, which is the workspace file from then on.
     */
    public void saveWorkspaceAs() {
        saveWorkspace(null);
    }

    /**
     * Save the workspace to a file, which is the workspace file from then on and named in the
     * window title.
     *
     * @param fileName the file (null to ask for one)
     */
    private void saveWorkspace(String fileName) {
        if (fileName == null) {
            fileName = com.torvibex.orbitx.uif.util.FileSelection.selectWriteFile(
                    Settings.getLanguage("torvibex.workspace.save.title", "Save Workspace"), getFrame(), null,
                    new String[] { "ogw" }, new String[] { "Orbit GIS Workspace" });
            if (fileName == null) {
                return;
            }
            if (!Files.hasExtension(fileName, "ogw")) {
                fileName = fileName + ".ogw";
            }
        }
        try {
            writeWorkspace(fileName);
            workspaceFile = fileName;
            application.getFrame().setTitle(launchContext.getProductName() + " - " + new File(fileName).getName());
        } catch (Exception e) {
            Message.printError("MainModule", e, "Unable to save workspace '" + fileName + "'");
            MessageDialog.showErrorDialog(getFrame(), Settings.getLanguage("torvibex.workspace.save.error",
                    "The workspace cannot be saved."), Settings.getLanguage("torvibex.workspace.save.title", "Save Workspace"));
        }
    }

    /**
     * Write the workspace: the open datasets (paths relative to the file) with their visibility,
     * the view of the map, and what each extension keeps.
     *
     * @param fileName the workspace file
     * @throws Exception when the file cannot be written
     */
    void writeWorkspace(String fileName) throws Exception {
        workspaceFolder = Resources.getBase(new File(fileName).getAbsolutePath());
        DataKey root = new DataKey("Workspace", launchContext.getProductIdentifier());
        for (int i = 0; i < viewModule.getDataSetList().size(); i++) {
            DataSetListItem item = viewModule.getDataSetList().get(i);
            DataKey key = root.addChild(new DataKey("DataSet",
                    makeRelativeToWorkspace(GLUtils.replacePlaceHolder(item.getDataSet().getDataSetName()), "dataset")));
            key.setChildValue("Visible", String.valueOf(item.isVisible()));
        }
        ViewDefinition view = viewModule.getViewport().getViewDefinition();
        DataKey viewKey = root.addChild(new DataKey("View", null));
        if (view.getCRS() != null) {
            viewKey.setChildValue("CRS", view.getCRS());
        }
        if (view.hasSystemArea()) {
            viewKey.setChildValue("OriginX", String.valueOf(view.getOriginX()));
            viewKey.setChildValue("OriginY", String.valueOf(view.getOriginY()));
            viewKey.setChildValue("Scale", String.valueOf(view.getScale()));
            viewKey.setChildValue("Orientation", String.valueOf(view.getOrientation()));
        }
        for (AppExtension extension : listExtensions()) {
            DataKey key = root.addChild(new DataKey("Extension." + extension.getExtensionName(), null));
            extension.saveToWorkspace(workspaceFolder, key);
        }
        DataKeyStore.writeFile2(fileName, "Orbit GIS Workspace", root);
        Message.print("MainModule", "Saved workspace '" + fileName + "'");
    }

    /**
     * After a workspace was opened: the layout follows the preferences again and the extension
     * side bar and tabs are updated.
     */
    public void setDiplayLayoutAndExtensionsAfterLoadingWorkspace() {
        workspace.setPanelMode(preferences.getWindowUiLayoutMode());
        workspace.setDataSetListVisible(preferences.getWindowUiHideShowDataSetList());
        workspace.updateSideBar("default", false);
        viewModule.refreshView();
    }

    // -----------------------------------------------------------------------------------------
    // Other products
    // -----------------------------------------------------------------------------------------

    /**
     * Start the client product (106) in a new program with the same settings file.
     */
    public void showClient() {
        startProduct("106");
    }

    /**
     * Start the import and upload product (291) in a new program with the same settings file.
     */
    public void importUpload() {
        startProduct("291");
    }

    /**
     * Open local files: the user picks files, which are opened as if dropped on the map.
     */
    public void importLocal() {
        String fileName = com.torvibex.orbitx.uif.util.FileSelection.selectReadFile(
                Settings.getLanguage("torvibex.import.local.title", "Import Local Data"), getFrame(), null, null);
        if (fileName != null) {
            viewModule.dropFile(fileName);
        }
    }

    /**
     * Start a product in a new program: a copy of the settings file in use names the product,
     * and the program starts with it on the same class path and system path.
     */
    private void startProduct(String productId) {
        try {
            Properties settings = new Properties();
            String config = launchContext.getArguments().getValue("config", "config/torvibex.ini");
            File configFile = new File(config);
            if (!configFile.exists()) {
                configFile = new File(Settings.getMetaMapping("<SYSTEMPATH>", "."), config);
            }
            Properties read = Resources.getProperties(configFile.getPath());
            if (read != null) {
                settings.putAll(read);
            }
            settings.setProperty("torvibex.product.identifier", productId);
            File productConfig = File.createTempFile("torvibex-" + productId, ".ini");
            productConfig.deleteOnExit();
            Resources.setProperties(productConfig.getPath(), settings, "Settings of product " + productId);

            String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
            ProcessBuilder builder = new ProcessBuilder(java, "-cp", getClassPath(),
                    ApplicationStarter.class.getName(), "-config:" + productConfig.getPath(),
                    "-systempath:" + Settings.getMetaMapping("<SYSTEMPATH>", "."));
            builder.inheritIO();
            builder.start();
            Message.print("MainModule", "Started product " + productId);
        } catch (Exception e) {
            Message.printError("MainModule", e, "Unable to start product " + productId);
            MessageDialog.showErrorDialog(getFrame(), Settings.getLanguage("torvibex.product.start.error",
                    "The product cannot be started."), "Error");
        }
    }

    /**
     * The class path of the program: the entries of the class loaders that loaded it (a launcher
     * such as Maven's exec:java runs it in a loader of its own), else the class path of the JVM.
     */
    private static String getClassPath() {
        StringBuilder path = new StringBuilder();
        for (ClassLoader loader = MainModule.class.getClassLoader(); loader != null; loader = loader.getParent()) {
            if (loader instanceof java.net.URLClassLoader) {
                for (java.net.URL url : ((java.net.URLClassLoader) loader).getURLs()) {
                    try {
                        path.append(new File(url.toURI()).getPath()).append(File.pathSeparator);
                    } catch (Exception e) {
                        Message.printWarning("MainModule", "Skipping class path entry " + url);
                    }
                }
            }
        }
        path.append(System.getProperty("java.class.path"));
        return path.toString();
    }

    // -----------------------------------------------------------------------------------------
    // Closing
    // -----------------------------------------------------------------------------------------

    /**
     * Close the application: the session is closed (unsaved datasets are asked about) and the
     * program ends when it runs on its own.
     */
    public void closeApplication() {
        closeSessionInternal(false, launchContext.isStandalone());
    }

    /**
     * Close the session.
     *
     * @param force true to close without asking about unsaved datasets
     * @param exit  true to end the program afterwards
     */
    void closeSessionInternal(boolean force, boolean exit) {
        if (!sessionManager.closeSession(force, false)) {
            return;
        }
        if (exit) {
            Start.exit(0);
        }
    }

    // -----------------------------------------------------------------------------------------
    // Session
    // -----------------------------------------------------------------------------------------

    /**
     * Opens and closes the session: the licence of the product, the extensions, the main window,
     * and the login on a server (a local session has none).
     */
    public final class SessionManager {

        private ServerLogin serverLogin;
        private boolean open;
        /* The data file named at the start, opened before the extensions. */
        private I_DataSet startDataSet;

        private SessionManager() {
        }

        /**
         * Open the session: a product that needs a licence gets its licence request checked
         * (without a valid licence the program ends), the extensions are created and opened and
         * the main window shows.
         */
        public void openSession() {
            /* The licence of the product. */
            int productId = Integer.parseInt(launchContext.getProductIdentifier());
            if (ApplicationStarter.productNeedsLicense(productId)) {
                Message.print("MainModule", "Product " + productId + " needs a licence");
                launchContext.createLicenseRequest();
                launchContext.checkApplicationLicense();
            }

            /* The workspace, the extensions and the window. */
            application.dispatchApplicationFrameShowing();
            workspace.openBeforeExtensions();
            openStartDataSet();
            openExtensions();
            workspace.openAfterExtensions();
            workspace.setPanelMode(preferences.getWindowUiLayoutMode());
            workspace.setDataSetListVisible(preferences.getWindowUiHideShowDataSetList());
            JFrame frame = application.getFrame();
            if (frame != null) {
                frame.setSize(Math.max(frame.getWidth(), 1280), Math.max(frame.getHeight(), 800));
                Components.centerOnScreen(frame);
                if (Settings.get(Start.WINDOW_MAXIMIZED, "false").equalsIgnoreCase("true")) {
                    frame.setExtendedState(JFrame.MAXIMIZED_BOTH);
                }
                frame.setVisible(true);
            }
            open = true;
            application.dispatchApplicationFrameShowed();
            Message.print("MainModule", "Session open (" + listExtensions().length + " extensions)");

            /* The file named at the start. */
            if (startFile != null) {
                final String file = startFile;
                SwingUtilities.invokeLater(new Runnable() {
                    @Override
                    public void run() {
                        if (Files.hasExtension(file, "ogw")) {
                            if (openWorkspace(file)) {
                                setDiplayLayoutAndExtensionsAfterLoadingWorkspace();
                            }
                        } else {
                            viewModule.dropFile(file);
                            /* Opened before the map had its size: the map shows it now. */
                            if (startDataSet != null) {
                                viewModule.showDataSet(startDataSet);
                            }
                        }
                    }
                });
            }
        }

        /**
         * Open the data file named at the start before the extensions, as the datasets of a
         * session are: the extensions look their datasets up in the client when they open (the
         * searches, the working area). The file is shown on the map once the window shows.
         */
        private void openStartDataSet() {
            if (startFile == null || Files.hasExtension(startFile, "ogw")
                    || ResourceDriverManager.findReadDriver(ResourceDriverManager.getResourceDriverInfo(), startFile) == null) {
                return;
            }
            try {
                startDataSet = viewModule.getOrbitClient().openDataSet(new File(startFile).getPath());
            } catch (Exception e) {
                Message.printError("MainModule", e, "Unable to open '" + startFile + "'");
            }
        }

        /**
         * Close the session: unsaved datasets are asked about unless forced, the extensions are
         * closed, the licence request is dropped and the window is hidden.
         *
         * @param force  true to close without asking
         * @param reopen true to open a new session afterwards (log in again)
         * @return false when the user cancelled
         */
        public boolean closeSession(boolean force, boolean reopen) {
            if (!open) {
                return true;
            }
            if (!force && hasUnsavedDataSets()) {
                int answer = MessageDialog.showQuestionDialog(getFrame(),
                        Settings.getLanguage("torvibex.session.close.unsaved", "Some datasets have unsaved changes. Close anyway?"),
                        Settings.getLanguage("torvibex.session.close.title", "Close"), 1);
                if (answer != 1) {
                    return false;
                }
            }
            Message.print("MainModule", "Closing session");
            extensionManager.closeExtensions();
            try {
                preferences.savePreferences();
            } catch (RuntimeException e) {
                Message.printError("MainModule", e, "Unable to save the preferences");
            }
            launchContext.destroyLicense();
            serverLogin = null;
            open = false;
            if (reopen) {
                workspace.openBeforeExtensions();
                openExtensions();
                workspace.openAfterExtensions();
                open = true;
            } else {
                JFrame frame = application.getFrame();
                if (frame != null) {
                    frame.setVisible(false);
                }
                viewModule.close();
            }
            return true;
        }

        /** @return true while the session is open */
        public boolean isOpen() {
            return open;
        }

        /** @return the login on a server, or null for a local session */
        public ServerLogin getServerLogin() {
            return serverLogin;
        }

        /**
         * Get the properties of the login on a server ("ServerLocation", "UserName",
         * "GroupName", "LoginId").
         *
         * @return the properties, or null for a local session
         */
        public Properties getLoginProperties() {
            if (serverLogin == null) {
                return null;
            }
            Properties properties = new Properties();
            properties.setProperty("ServerLocation", serverLogin.getServerLocation());
            properties.setProperty("UserName", serverLogin.getUserName());
            properties.setProperty("GroupName", serverLogin.getGroupName());
            properties.setProperty("LoginId", serverLogin.getLoginId());
            return properties;
        }

        /** @return true if an open dataset has unsaved changes */
        private boolean hasUnsavedDataSets() {
            for (I_DataSet dataSet : viewModule.getOrbitClient().listDataSets()) {
                if (dataSet.hasChanged()) {
                    return true;
                }
            }
            return false;
        }
    }

    /** Passes the events of the extension manager to the listeners of the application. */
    private final class ExtensionEvents implements ToolApplicationListener {

        @Override
        public void applicationFrameShowing(ToolApplication app) {
            application.dispatchApplicationFrameShowing();
        }

        @Override
        public void applicationFrameShowed(ToolApplication app) {
            application.dispatchApplicationFrameShowed();
        }

        @Override
        public void applicationExtensionCreated(ToolApplication app, ToolAppExtension extension) {
            application.dispatchApplicationExtensionCreated((AppExtension) extension);
        }

        @Override
        public void applicationExtensionOpening(ToolApplication app, ToolAppExtension extension) {
            application.dispatchApplicationExtensionOpening((AppExtension) extension);
        }

        @Override
        public void applicationExtensionOpened(ToolApplication app, ToolAppExtension extension) {
            application.dispatchApplicationExtensionOpened((AppExtension) extension);
        }

        @Override
        public void applicationExtensionsOpened(ToolApplication app) {
            application.dispatchApplicationExtensionsOpened();
        }

        @Override
        public void applicationExtensionClosing(ToolApplication app, ToolAppExtension extension) {
            application.dispatchApplicationExtensionClosing((AppExtension) extension);
        }

        @Override
        public void applicationExtensionClosed(ToolApplication app, ToolAppExtension extension) {
            application.dispatchApplicationExtensionClosed((AppExtension) extension);
        }
    }

    /**
     * Keeps the preferences in a file: one line a value, "PACKAGE/KEY=VALUE".
     */
    private static final class PreferenceFile implements PreferenceManager.BackingStore {

        private final String fileName;

        PreferenceFile(String fileName) {
            this.fileName = fileName;
        }

        /** Read the preferences of the file into the packages of a preference manager. */
        static void load(PreferenceManager manager, String fileName) {
            if (!new File(fileName).exists()) {
                return;
            }
            Properties all = Resources.getProperties(fileName);
            if (all == null) {
                return;
            }
            java.util.Map<String, Properties> byPackage = new java.util.TreeMap<String, Properties>();
            for (String name : all.stringPropertyNames()) {
                int slash = name.lastIndexOf('/');
                if (slash > 0) {
                    byPackage.computeIfAbsent(name.substring(0, slash), k -> new Properties())
                            .setProperty(name.substring(slash + 1), all.getProperty(name));
                }
            }
            for (java.util.Map.Entry<String, Properties> entry : byPackage.entrySet()) {
                manager.getPackage(entry.getKey()).setProperties(entry.getValue());
            }
            Message.print("MainModule", "Read preferences from '" + fileName + "'");
        }

        @Override
        public void flush(PreferenceManager manager) {
            Properties all = new Properties();
            for (String packageName : manager.getPackageNames()) {
                PreferencePackage preferencePackage = manager.getPackage(packageName);
                Properties values = preferencePackage.getProperties();
                for (String key : values.stringPropertyNames()) {
                    all.setProperty(packageName + "/" + key, values.getProperty(key));
                }
            }
            Resources.setProperties(fileName, all, "Preferences");
        }
    }
}
