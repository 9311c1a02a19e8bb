package com.torvibex.app.ext.inventory_suite;

import com.torvibex.app.edl.module.client.ModuleServer;
import com.torvibex.app.edl.util.DataObjectMap;
import com.torvibex.app.edl.util.UserLevel;
import com.torvibex.app.ext.inventory_suite.client.AddWizard;
import com.torvibex.app.ext.inventory_suite.client.ExportWizard;
import com.torvibex.app.ext.inventory_suite.client.FastInventoryWizard;
import com.torvibex.app.ext.inventory_suite.client.ImportMamtWizard;
import com.torvibex.app.ext.inventory_suite.client.ImportWizard;
import com.torvibex.app.ext.inventory_suite.client.InventoryItemCreateWizard;
import com.torvibex.app.ext.inventory_suite.client.InventoryItemDeleteWizard;
import com.torvibex.app.ext.inventory_suite.client.InventoryItemEditWizard;
import com.torvibex.app.ext.inventory_suite.client.ProcessDataWizard;
import com.torvibex.app.ext.inventory_suite.client.RequiredAttributes;
import com.torvibex.app.ext.inventory_suite.client.ThemeCreateWizard;
import com.torvibex.app.ext.inventory_suite.client.ThemeDeleteWizard;
import com.torvibex.app.ext.inventory_suite.client.ThemeEditWizard;
import com.torvibex.app.ext.inventory_suite.client.ThemesManagerWizard;
import com.torvibex.app.ext.inventory_suite.file_formats.FileFormatsParameters;
import com.torvibex.app.ext.inventory_suite.file_formats.OVFManager;
import com.torvibex.app.ext.inventory_suite.file_formats.XMLManager;
import com.torvibex.app.ext.inventory_suite.integration.GPSPhotographyIntegrationExtension;
import com.torvibex.app.ext.inventory_suite.integration.GPSPhotographyIntegrationTool;
import com.torvibex.app.ext.inventory_suite.integration.PanoramaIntegration;
import com.torvibex.app.ext.inventory_suite.overlay.DocumentPositie;
import com.torvibex.app.ext.inventory_suite.overlay.InventarisatieOverlay;
import com.torvibex.app.ext.inventory_suite.panels.DetailPanel;
import com.torvibex.app.ext.inventory_suite.panels.DocumentenPanel;
import com.torvibex.app.ext.inventory_suite.panels.FotoPanel;
import com.torvibex.app.ext.inventory_suite.panels.InventarisatiePanel;
import com.torvibex.app.ext.inventory_suite.panels.PointCloudPanel;
import com.torvibex.app.ext.inventory_suite.project.Document;
import com.torvibex.app.ext.inventory_suite.publics.I_InventorySuite;
import com.torvibex.app.ext.inventory_suite.publics.I_InventorySuiteAddInventory;
import com.torvibex.app.ext.inventory_suite.verify.VerifyInventoryWizard;
import com.torvibex.app.ext.orbit.publics.I_ClientManager;
import com.torvibex.app.framework.AbstractExtension;
import com.torvibex.app.framework.AppExtension;
import com.torvibex.app.framework.Application;
import com.torvibex.app.framework.workspace.PluginPanel;
import com.torvibex.app.gps_photography.publics.I_ThemeProvider;
import com.torvibex.detection.DetectionInventoryListener;
import com.torvibex.detection.DetectionManager;
import com.torvibex.orbit.core.coordinate.Coordinate;
import com.torvibex.orbit.core.model.definition.AttributeContentTypes;
import com.torvibex.orbit.core.model.definition.AttributeSetDefinition;
import com.torvibex.orbit.system.client.I_DataSetListener;
import com.torvibex.orbitx.uif.datasetlist.DataSetList;
import com.torvibex.orbitx.uif.mapping.AssetInventoryManager;
import com.torvibex.orbitx.uif.mapping.IThemeInventoryDownListener;
import com.torvibex.orbitx.uif.mapping.ThemeInventoryManager;
import com.torvibex.orbitx.uif.selection.ObjectWrapper;
import com.torvibex.orbitx.uif.viewer.measure2.MeasureManager;
import com.torvibex.orbitx.uif.viewer.viewing.ViewInfoListener;
import com.torvibex.orbitx.uif.viewer.viewing.ViewingManager;
import com.torvibex.tool.Numbers;
import com.torvibex.tool.datakey.DataKey;
import com.torvibex.tool.license.Resources;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.network.I_Service;
import com.torvibex.tool.setting.Settings;
import com.torvibex.tool.ui.OrbitComponents;
import com.torvibex.tool.wizard2.tree.WizardDeclaration;
import com.torvibex.tool.wizard2.tree.WizardGroup;
import com.torvibex.toolx.license.LicenseRequest;
import java.awt.event.ActionListener;
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import javax.swing.JMenuItem;

/**
 * Client extension of the inventory suite.
 *
 */
public class InventorySuiteClient extends AbstractExtension implements I_InventorySuite, I_InventorySuiteAddInventory, AppExtension, I_ThemeProvider,
        DetectionInventoryListener, I_DataSetListener, DataSetList.DataSetPopupListener, IThemeInventoryDownListener, ViewInfoListener, ActionListener {


    /**
     * Name of the inventory suite module.
     */
    public static final String MODULE_NAAM = "inventarisatie_suite";
    /**
     * These names are the procedure identifiers passed to WizardDeclaration when the wizards are
     * added to the main menu.
     */
    public static String WIZARD_NEW_INVENTORY_ITEM = "new_inventory_item";
    public static String WIZARD_EDIT_INVENTORY_ITEM = "edit_inventory_item";
    public static String WIZARD_REMOVE_INVENTORY_ITEM = "remove_inventory_item";
    public static String WIZARD_NEW_THEME = "new_theme";
    public static String WIZARD_EDIT_THEME = "edit_theme";
    public static String WIZARD_REMOVE_THEME = "remove_theme";
    public static String WIZARD_EXPORT_THEME = "export_theme";
    public static String WIZARD_FAST_REGISTRATION = "fast_registration";
    public static String WIZARD_IMPORT_THEME = "import_theme";
    public static String WIZARD_IMPORT_MAMT = "import_mamt";
    public static String WIZARD_ADD_THEME = "add_theme";
    public static String WIZARD_THEMES_MANAGER = "themes_manager";
    public static String WIZARD_VERIFY_INVENTORY_ITEMS = "verify_inventory_items";
    public static String WIZARD_PROCESS_DATA_THEME = "process_data_theme";
    
    /** 
     * Name of the model used by the extension
     */
    public static String MODEL_NAME = "Model";
    public static long MODEL_ID = 1;
    /**
     * Attribute-set ID of the model.
     */
    public static long ATTRIBUTESET_ID = AttributeSetDefinition.DEFAULT_ATTRIBUTESET_ID;
    /**
     * names of the system-attributes.
     */
    private static String[] aimAttributeNames = {
        RequiredAttributes.AIM_CREATE_DATE_TIME, 
        RequiredAttributes.AIM_LAST_MOD_DATE_TIME,
        RequiredAttributes.AIM_LAST_MOD_USER, 
        RequiredAttributes.AIM_CREATE_USER, 
        RequiredAttributes.AIM_REF_ID 
    };
    /** 
     * Names of the object-id attributes.
     */
    private static String[] objectIdAttributeNames = {RequiredAttributes.OG_OBJ_ID};
    /**
     * Default format for timestamps.
     */
    public static final SimpleDateFormat TIMESTAMP_FORMAAT = AttributeContentTypes.DATETIME_FORMAT;
    /**
     * Folder in which documents are stored.
     */
    public static String DIR_DOCUMENTS = "documents";
    /**
     * Folder in which point clouds are stored.
     */
    public static String DIR_POINT_CLOUDS = "pointclouds";
    public static String GPS_PHOTO = "gps_foto";
    public static String CYCLO = "cyclo";
    public static String PANORAMA = "panorama";
    public static String POINTCLOUD = "pointcloud";
    public static String AIM_LIBRARY = "OGX_Abstracts";
    /**
     * Label shown in the GUI when no theme has been chosen.
     */
    public static String CHOOSE_THEME = Settings.getLanguage("inventarisatie_suite.choose", " - choose - ");
    
    /**
     * This is resolved once, when the class is loaded, so language properties added later do not
     * change it. The surrounding spaces are part of the value, so comparisons must keep them.
     */
    public static String NO_FORMULA = " " + Settings.getLanguage("inventarisatie_suite.procedure.theme.new.step.attribute.no_formula", "-no formula-") + " ";
    /**
     * File extensions that can be imported, without the dot.
     */
    private static String[] documentExtensions = {
        "ovf", 
        "shp", "gpx", "kml", "kmz", "ovt", "odb", "oxf"
    };

    private Application application;
    private String extensionName;
    private String extensionDirectoryPath;
    private String extensionParameter;
    private UserLevel userLevel;
    private ModuleServer moduleServer;
    private DataObjectMap dataObjectMap;
    private LicenseRequest licenseRequest;
    private I_ClientManager clientManager;
    /**
     * Tab panel of the extension.
     */
    private PluginPanel pluginPanel;
    private Integer spatialObjectType;
    private boolean initialized;
    private String objectId;
    private ObjectWrapper objectWrapper;
    private String dataSetName;
    private String activeDataSetName;
    private Coordinate clickedCoordinate;
    private ArrayList<DocumentPositie> documentPositions;
    private String objectTheme;
    
    private InventarisatiePanel inventarisatiePanel;
    private String baseDirectory;
    private String basePath;
    private DetailPanel detailPanel;
    private FotoPanel fotoPanel;
    private DocumentenPanel documentenPanel;
    private PointCloudPanel pointCloudPanel;
    private List<Document> documents;
    
    private DataObjectMap[] themes;
    /**
     * Wizards that deals with the inventory-items.
     */
    private InventoryItemCreateWizard createItemWizard;
    private InventoryItemEditWizard editItemWizard;
    private InventoryItemDeleteWizard deleteItemWizard;
    /**
     * wizards that deal with the themes.
     */
    private ThemeCreateWizard createThemeWizard;
    private ThemeDeleteWizard deleteThemeWizard;
    private ThemeEditWizard editThemeWizard;
    private ExportWizard exportWizard;
    private FastInventoryWizard fastInventoryWizard;
    private ImportWizard importWizard;
    private ImportMamtWizard importMamtWizard;
    private AddWizard addWizard;
    private ThemesManagerWizard themesManagerWizard;
    private VerifyInventoryWizard verifyInventoryWizard;
    private ProcessDataWizard processDataWizard;
    private String themeName;
    private String selectedObjectId;
    private boolean fastInventory;
    private boolean themesLoaded;
    private boolean inventoryLoaded;
    private boolean editItemInventory;
    private GPSPhotographyIntegrationTool gpsPhotographyTool;
    private GPSPhotographyIntegrationExtension gpsPhotographyExtension;
    private PanoramaIntegration panoramaIntegration;
    private XMLManager xmlManager;
    private OVFManager ovfManager;
    /**
     * When true, file formats are used instead of database tables.
     */
    private boolean localMode;
    private MeasureManager measureManager;
    private String applicationName;
    private String menuLabel;

    private boolean adminRightsChecked;
    private WizardDeclaration removeThemeDeclaration;
    private WizardDeclaration exportThemeDeclaration;
    private WizardDeclaration processDataDeclaration;
    /**
     * Menu-item that adds a dataset to an inventory theme.
     */
    private JMenuItem addMenuItem;
    private JMenuItem importMenuItem;

    /**
     * Creates the extension with a module server, user level and data map built from the given values.
     *
     * @param application the application.
     * @param service service used for the module server.
     * @param extensionName extension-name.
     * @param extensionDirectoryPath directory of the extension.
     * @param extensionParameter parameter used for the extension.
     * @param userLevel user-level.
     * @param dataKey data-key used for the data map.
     * @param language properties of the language-file that have to be added to
     * the other language-files.
     * @throws Exception if the extension cannot be added.
     */
    public void createExtension(Application application, I_Service service, String extensionName, String extensionDirectoryPath,
            String extensionParameter, int userLevel, DataKey dataKey, Properties language) throws Exception {
        // The raw service, user level and data key are wrapped in ModuleServer, UserLevel and
        // DataObjectMap before delegating, so both overloads end in the same setup.
        createExtension(application, extensionName, extensionDirectoryPath, new ModuleServer(service), extensionParameter, new UserLevel(userLevel), new DataObjectMap(dataKey), language);
    }

    public void createExtension(Application application, String extensionName, String extensionDirectoryPath,
            ModuleServer moduleServer, String extensionParameter, UserLevel userLevel, DataObjectMap dataObjectMap, Properties language) throws Exception {
        this.application = application;
        this.extensionName = extensionName;
        this.extensionDirectoryPath = extensionDirectoryPath;
        this.extensionParameter = extensionParameter;
        this.userLevel = userLevel;
        this.moduleServer = moduleServer;
        this.dataObjectMap = dataObjectMap;
        try {
            // If the license cannot be loaded, licenseRequest stays null. openExtension then adds
            // no main-menu wizards and creates no plugin panel, so refreshTabPanel later stops at
            // its missing-panel warning.
            licenseRequest = new LicenseRequest("225", "Inventory Suite", null);
            LicenseRestriction.setLicenseRequest(licenseRequest);
        } catch (Exception exception) {
            Message.printWarning("InventorySuiteClient", "Failed to load the license of the 'inventory suite' extension");
            licenseRequest = null;
        }
        //Koppeling met GPS Foto viewer.
        gpsPhotographyTool = new GPSPhotographyIntegrationTool(this);
        gpsPhotographyExtension = new GPSPhotographyIntegrationExtension(this);
        //Koppeling met de panorama viewer.
        panoramaIntegration = new PanoramaIntegration(this);
        // This is a static flag, so setting it here makes themes count as available for everything
        // that reads ThemeInventoryManager, not just for this extension.
        ThemeInventoryManager.THEMES_AVAILABLE = true;
        // The language properties are merged here, before openExtension reads the menu, wizard and
        // tab labels through Settings.getLanguage.
        Settings.addLanguage(language);
    }


    /**
     * This method opens the extension.
     *
     * @throws Exception if an exception occurs
     */
    public void openExtension() throws Exception {
        Message.print("InventorySuiteClient", "Open extension Inventory Suite");
        //bepaal of file-formats gebruikt worden in plaats van tabellen
        localMode = FileFormatsParameters.tablesOrFileFormats(dataObjectMap);
        Message.print("InventorySuiteClient", "Use file-formats :  " + localMode);
        // xmlManager and ovfManager are only created in file-format mode. In table mode they stay
        // null.
        if (localMode) {
            Message.print("InventorySuiteClient", "Create XML-manager");
            xmlManager = new XMLManager(dataObjectMap, getPathODBFilesLocation());
            Message.print("InventorySuiteClient", "Create OVF-manager");
            ovfManager = new OVFManager(this);
        }
        // A failing GPS Photography integration is only logged, and opening carries on without it.
        try {
            //Koppeling met GPS Foto viewer.
            Message.print("InventorySuiteClient", "Open GPS Photography integration");
            gpsPhotographyTool.open();
            gpsPhotographyExtension.open();
        } catch (Exception ex) {
            Message.printError("InventorySuiteClient", ex, "GPS Photography integration failed.");
        }
        // The measure manager is taken from the desktop at opening time, so getMeasureManager
        // returns null before openExtension has reached this point.
        measureManager = this.getDesktop().getMeasureManager();
        //Code voor de panorama viewer.
        Message.print("InventorySuiteClient", "Open Panorama integration");
        // Unlike the GPS Photography integration above, a failure here is not caught, so it aborts
        // openExtension before the panels, listeners and wizards are set up.
        panoramaIntegration.open();
        //krijg de themas en attributen bij opstart
        setThemes();
        Message.print("InventorySuiteClient", "Number of themes = " + themes.length);
        //maak panel
        inventarisatiePanel = new InventarisatiePanel(this);
        detailPanel = getInventarisatiePanel().getDetailPanel();
        fotoPanel = getInventarisatiePanel().getFotoPanel();
        documentenPanel = getInventarisatiePanel().getDocumentenPanel();
        pointCloudPanel = getInventarisatiePanel().getPointCloudPanel();
        //maak path voor folders waarin verschillende data voor de inventarisatiepunten worden bewaard
        baseDirectory = getPathDocumentenInventarisaties();
        Message.print("InventorySuiteClient", "Path with folders : " + baseDirectory);
        // A missing documents path is fatal to opening. The folder is created when absent, but
        // mkdir makes only the final folder, so its parent must already exist.
        if (baseDirectory == null) {
            throw new RuntimeException("InventorySuiteClient : Kan het path naar de documenten niet vinden.");
        } else {
            File dir = new File(baseDirectory);
            if (!dir.exists()) {
                dir.mkdir();
            }
        }
        //initialize the marking of the points
        new InventarisatieOverlay(this);
        getOrbitClient().addDataSetListener(this);
        String label = Settings.getLanguage("inventarisatie_suite.menu_item.add", "Add to Inventory Theme");
        addMenuItem = OrbitComponents.createMenuItem(label);
        addMenuItem.addActionListener(this);
        label = Settings.getLanguage("inventarisatie_suite.menu_item.import", "Import as Inventory Theme");
        importMenuItem = OrbitComponents.createMenuItem(label);
        importMenuItem.addActionListener(this);
        // The data-set popup listener is only registered when the Asset Inventory 1.0 components
        // are kept and the user passes checkAdministratorRights(); otherwise the add and import
        // menu items built above are never offered through the data-set list.
        if (!AssetInventoryManager.removeSomeAssetInventory1_0Components()) {
            if (checkAdministratorRights()) {
                this.getDesktop().getDataSetList().addPopupListener(this);
            }
        }
        DetectionManager.setDetectionInventoryListener(this);
        ViewingManager.addViewInfoListener(this);
        this.getDesktop().getThemeInventoryManager().addDownListener(this);

        //wizards in het hoofdmenu
        if (licenseRequest != null) {
            //krijg hoofdmenu
            WizardGroup mainMenu = this.getWorkspace().getDefaultWizardGroup();
            // When Asset Inventory 2.0 replaces the 1.0 components, no wizard declarations are
            // added, so the theme declarations stay null and updateWizardsEnabled skips them.
            if (AssetInventoryManager.removeSomeAssetInventory1_0Components()) {
                if (userLevel.atLeast(UserLevel.ADMINISTRATOR) && localMode) {
                }
            } else {
                // Item wizards are available to every operator. Theme wizards, declared further
                // down with the "k1" prefix instead of "k2", need the administrator level.
                if (userLevel.atLeast(UserLevel.OPERATOR)) {
                    //maak wizards die beschikbaar zijn voor alle operators
                    mainMenu.addProcedure(new WizardDeclaration(this.extensionName, mainMenu, WIZARD_NEW_INVENTORY_ITEM, Settings.getLanguage("inventarisatie_suite.wizard.procedure.new", "Add inventory item"), "k2" + this.extensionName));
                    mainMenu.addProcedure(new WizardDeclaration(this.extensionName, mainMenu, WIZARD_FAST_REGISTRATION, Settings.getLanguage("inventarisatie_suite.wizard.procedure.fast.inventory", "Add inventory simplified"), "k2" + this.extensionName));
                    mainMenu.addProcedure(new WizardDeclaration(this.extensionName, mainMenu, WIZARD_EDIT_INVENTORY_ITEM, Settings.getLanguage("inventarisatie_suite.wizard.procedure.edit", "Edit inventory item"), "k2" + this.extensionName));
                    mainMenu.addProcedure(new WizardDeclaration(this.extensionName, mainMenu, WIZARD_REMOVE_INVENTORY_ITEM, Settings.getLanguage("inventarisatie_suite.wizard.procedure.delete", "Remove inventory item"), "k2" + this.extensionName));
                    // Verification is offered unless VERIFY.INVENTORY.AVAILABLE is set otherwise;
                    // a missing key counts as "true".
                    boolean verifyPossible = Numbers.getBoolean(dataObjectMap.getString("VERIFY.INVENTORY.AVAILABLE", "true"), true);
                    if (verifyPossible) {
                        mainMenu.addProcedure(new WizardDeclaration(this.extensionName, mainMenu, WIZARD_VERIFY_INVENTORY_ITEMS, Settings.getLanguage("inventarisatie_suite.wizard.procedure.verify.inventory", "Verify inventory items"), "k2" + this.extensionName));
                    }
                    // Within the administrator level, create, import, add and process-data also
                    // need checkAdministratorRights(). Remove additionally needs table mode.
                    // Export needs only the level, and the themes manager only file-format mode.
                    if (userLevel.atLeast(UserLevel.ADMINISTRATOR)) {
                        boolean hasRigths = checkAdministratorRights();
                        Message.print("InventorySuiteClient", "Has user administrator rights? " + hasRigths);
                        //maak wizards aan voor users met beheerrechten
                        if (hasRigths) {
                            mainMenu.addProcedure(new WizardDeclaration(this.extensionName, mainMenu, WIZARD_NEW_THEME, Settings.getLanguage("inventarisatie_suite.wizard.procedure.new.theme", "Create new Theme"), "k1" + this.extensionName));
                        }
                        if (hasRigths && !localMode) {
                            // The remove, export and process-data declarations are kept in fields
                            // so updateWizardsEnabled can enable them once themes exist.
                            removeThemeDeclaration = new WizardDeclaration(this.extensionName, mainMenu, WIZARD_REMOVE_THEME, Settings.getLanguage("inventarisatie_suite.wizard.procedure.delete.theme", "Remove Theme"), "k1" + this.extensionName);
                            mainMenu.addProcedure(removeThemeDeclaration);
                        }
                        exportThemeDeclaration = new WizardDeclaration(this.extensionName, mainMenu, WIZARD_EXPORT_THEME, Settings.getLanguage("inventarisatie_suite.wizard.procedure.export.to.file", "Export Theme"), "k1" + this.extensionName);
                        mainMenu.addProcedure(exportThemeDeclaration);
                        if (hasRigths) {
                            mainMenu.addProcedure(new WizardDeclaration(this.extensionName, mainMenu, WIZARD_IMPORT_THEME, Settings.getLanguage("inventarisatie_suite.wizard.procedure.import.to.theme", "Import Theme"), "k1" + this.extensionName));
                        }
                        if (hasRigths) {
                            mainMenu.addProcedure(new WizardDeclaration(this.extensionName, mainMenu, WIZARD_ADD_THEME, Settings.getLanguage("inventarisatie_suite.wizard.procedure.add.to.theme", "Add Theme"), "k1" + this.extensionName));
                        }
                        if (localMode) {
                            mainMenu.addProcedure(new WizardDeclaration(this.extensionName, mainMenu, WIZARD_THEMES_MANAGER, Settings.getLanguage("inventarisatie_suite.wizard.procedure.themes.manager", "Manage Themes"), "k1" + this.extensionName));
                        }
                        if (hasRigths) {
                            processDataDeclaration = new WizardDeclaration(this.extensionName, mainMenu, WIZARD_PROCESS_DATA_THEME, Settings.getLanguage("inventarisatie_suite.wizard.procedure.process.data", "Process Data"), "k1" + this.extensionName);
                            mainMenu.addProcedure(processDataDeclaration);
                        }
                    }
                }
            }
            
            // This runs after all declarations are added, so the ones created above start disabled
            // when there are no themes.
            updateWizardsEnabled();  
            
            // The panel is created here but not added to the tab area; refreshTabPanel adds or
            // removes it depending on the theme list.
            this.pluginPanel = new PluginPanel(this, inventarisatiePanel.getComponent())
                    .setLabel(Settings.getLanguage("inventarisatie_suite.tab.name", "Inventarisatie suite")); 
        }
    }

    /**
     * This method closes the extension.
     *
     * @throws Exception if an exception occurs
     */
    public void closeExtension() throws Exception {
        //gpsphotography
        gpsPhotographyTool.close();
        gpsPhotographyExtension.close();
        //panorama
        panoramaIntegration.close();
        //tab-panel
        this.getWorkspace().getTabArea().removeAll(this);
        //cleanup
        DetectionManager.clearDetectionInventoryListener();
        ViewingManager.removeViewInfoListener(this);
        this.getDesktop().getThemeInventoryManager().removeDownListener(this);
    }

    /**
     * Shows the tab-panel when themes are available, unless Asset Inventory 2.0 is present.
     */
    public void refreshTabPanel() {
        // With Asset Inventory 2.0 present, the tab is never shown, whatever the theme list holds.
        if (AssetInventoryManager.removeSomeAssetInventory1_0Components()) {
            Message.print("InventorySuiteClient", "Tab is not shown because Asset Inventory 2.0 is present!");
            return;
        }
        // The panel is null when the license failed to load or openExtension has not run yet.
        if (this.pluginPanel==null) {
            Message.printWarning("InventorySuiteClient", "No tab plugin panel available!");
            return;
        }
        // A null or empty theme list removes the tab, and any non-empty list adds it again, so
        // this can be called after every theme change.
        if (this.themes == null || this.themes.length == 0) {
            //get rid of the inventory-tab because list is empty
            this.getWorkspace().getTabArea().removePanel(this.pluginPanel);
        } else {
            //re-add the panel because we now have a themelist
            this.getWorkspace().getTabArea().addPanel(this.pluginPanel);
        }
    }
    
    /**
     * This checks only the user level, not checkAdministratorRights(), which the menu wizards also
     * require.
     */
    public boolean isAdministrator() {
        return userLevel.atLeast(UserLevel.ADMINISTRATOR);
    }

    /**
     * @return the file extensions that can be imported.
     */
    public static String[] getImporList() {
            // The shared static array is returned itself, so a caller that changes an element
            // changes the list for every later call.
            return documentExtensions;
    }

    public static String[] getExportList() {
        // Under export restrictions only three formats are offered; otherwise the same eight as
        // for import are returned.
        if (Resources.hasExportRestrictions(Resources.getLicenseType())) {
            //only a few items can be exported
            return new String[]{"ovf", "ovt", "oxf"};        
            
        }
        return documentExtensions;
    }

    /** 
     * Enable or disable the theme wizards based on whether themes are available.
     */
    private void updateWizardsEnabled() {
            // All three declarations are disabled first and re-enabled only when at least one
            // theme exists, so an emptied theme list disables them again. themes must not be null
            // here.
            if (removeThemeDeclaration != null) {
                removeThemeDeclaration.setEnabled(false);
            }
            if (exportThemeDeclaration != null) {
                exportThemeDeclaration.setEnabled(false);
            } 
            if (processDataDeclaration != null) {
                processDataDeclaration.setEnabled(false);
            }
            // Any declaration that was not created, because of the user level, rights or mode,
            // stays null and is skipped.
            if (this.themes.length > 0) {
                if (removeThemeDeclaration != null) {
                    removeThemeDeclaration.setEnabled(true);
                }
                if (exportThemeDeclaration != null) {
                    exportThemeDeclaration.setEnabled(true);
                }
                if (processDataDeclaration != null) {
                    processDataDeclaration.setEnabled(true);
                }
            } 
        
    }


    /**
     *
     * @return wizard to add a new inventory-item.
     * The add-wizard is created if it not yet exists.
     */
    public InventoryItemCreateWizard getNewItemWizard() {
        // Each wizard is created on its first request and the same instance is returned
        // afterwards, so every getter below follows this pattern.
        if (createItemWizard == null)
            createItemWizard = new InventoryItemCreateWizard(this);
        return createItemWizard;
    }

    public InventoryItemEditWizard getEditItemWizard() {
        if (editItemWizard == null) {
            editItemWizard = new InventoryItemEditWizard(this);
        }
        return editItemWizard;
    }

    public InventoryItemDeleteWizard getRemoveItemWizard() {
        if (deleteItemWizard == null) {
            deleteItemWizard = new InventoryItemDeleteWizard(this);
        }
        return deleteItemWizard;
    }

    public ThemeCreateWizard getNewThemeWizard() {
        if (createThemeWizard == null) {
            createThemeWizard = new ThemeCreateWizard(this);
        }
        return createThemeWizard;
    }

    public ThemeDeleteWizard getRemoveThemeWizard() {
        if (deleteThemeWizard == null) {
            deleteThemeWizard = new ThemeDeleteWizard(this);
        }
        return deleteThemeWizard;
    }

    public ThemeEditWizard getEditThemeWizard() {
        if (editThemeWizard == null) {
            editThemeWizard = new ThemeEditWizard(this);
        }
        return editThemeWizard;
    }

    public ExportWizard getExportWizard() {
        if (exportWizard == null) {
            exportWizard = new ExportWizard(this);
        }
        return exportWizard;
    }

    public FastInventoryWizard getFastInventoryWizard() {
        if (fastInventoryWizard == null) {
            fastInventoryWizard = new FastInventoryWizard(this);
        }
        return fastInventoryWizard;
    }

    public ImportWizard getImportWizard() {
        if (importWizard == null) {
            importWizard = new ImportWizard(this);
        }
        return importWizard;
    }

    public ImportMamtWizard getImportMamtWizard() {
        if (importMamtWizard == null) {
            importMamtWizard = new ImportMamtWizard(this);
        }
        return importMamtWizard;
    }

    public AddWizard getAddWizard() {
        if (addWizard == null) {
            addWizard = new AddWizard(this);
        }
        return addWizard;
    }

    public ThemesManagerWizard getThemesManagerWizard() {
        if (themesManagerWizard == null) {
            themesManagerWizard = new ThemesManagerWizard(this);
        }
        return themesManagerWizard;
    }

    public VerifyInventoryWizard getVerifyInventoryWizard() {
        if (verifyInventoryWizard == null) {
            verifyInventoryWizard = new VerifyInventoryWizard(this);
        }
        return verifyInventoryWizard;
    }

    public ProcessDataWizard getProcessDataWizard() {
        if (processDataWizard == null) {
            processDataWizard = new ProcessDataWizard(this);
        }
        return processDataWizard;
    }

    /**
     * Combination of the string argument and the inventory-items base-path.
     *
     */
    private String buildPath(String informationSourcePath) {
        // A "/" is always inserted, so basePath "/data/inv" and "documents" give
        // "/data/inv/documents", and a trailing slash on basePath would be doubled.
        return basePath + "/" + informationSourcePath;
    }

    public MeasureManager getMeasureManager() {
        return measureManager;
    }

    /**
     * This flag only records the mode. The fast-inventory wizard itself is obtained separately
     * through getFastInventoryWizard.
     */
    public void setFastInventory(boolean fastInventory) { 
        this.fastInventory = fastInventory;
    }

    public boolean getFastInventory() {
        return fastInventory;
    }
}
