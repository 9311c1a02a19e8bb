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
import com.torvibex.orbit.core.model.definition.AttributeValueList;
import com.torvibex.orbit.core.model.definition.AttributeValueListProvider;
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
import com.torvibex.app.edl.util.ItemHolder;
import com.torvibex.app.ext.bi_report.BIReportClient;
import com.torvibex.app.ext.gps_fotografie.publics.I_GPSPhotography;
import com.torvibex.app.ext.inventory_suite.client.XMLParameters;
import com.torvibex.app.ext.mapping.MappingExtension;
import com.torvibex.app.ext.orbit.publics.I_OrbitModuleClient;
import com.torvibex.app.framework.workspace.Workspace;
import com.torvibex.app.gps_photography.GPSPhotography;
import com.torvibex.orbit.system.client.I_DataSet;
import com.torvibex.orbit.system.client.I_OrbitClient;
import com.torvibex.orbitx.uif.annotation.function.AnnotationFunctionGroup;
import com.torvibex.orbitx.uif.util.UIFDesktop;
import com.torvibex.orbitx.uif.viewer.functions.SelectFunction3D;
import com.torvibex.orbitx.uif.viewport.ViewportFunctionManager;
import com.torvibex.orbitx.uif.viewport.standard.SelectFunction;
import com.torvibex.tool.login.ServerLogin;
import java.awt.Container;
import java.util.Arrays;
import java.util.StringTokenizer;
import javax.swing.DefaultComboBoxModel;
import com.torvibex.app.ext.inventory_suite.client.GetThemeParameter;
import com.torvibex.orbit.core.coordinate.system.Transform;
import com.torvibex.orbit.core.coordinate.transform.CRSTransform;
import com.torvibex.orbit.core.object.spatial.SpatialObjectUtil;
import com.torvibex.orbit.core.spath.SPath;
import com.torvibex.orbitx.uif.viewport.KeyboardManager;
import com.torvibex.tool.action.ToolAction;
import java.util.LinkedHashMap;
import com.torvibex.app.ext.inventory_suite.model.TextureUtils;
import com.torvibex.app.ext.orbit.objects.AreaOperations;
import com.torvibex.app.ext.orbit.objects.LineOperations;
import com.torvibex.app.ext.orbit.objects.PointOperations;
import com.torvibex.app.ext.panorama.PanoramaExtensionUtils;
import com.torvibex.app.ext.panorama.project.Project;
import com.torvibex.app.ext.panorama.publics.IPanoramaViewer;
import com.torvibex.app.ext.panorama.publics.IPhotoViewer;
import com.torvibex.app.ext.photolocator.photo.Photo;
import com.torvibex.orbit.core.coordinate.CoordinateModel;
import com.torvibex.orbit.core.coordinate.ext2d.Coord2dDouble;
import com.torvibex.orbit.core.geom.OPoint3D;
import com.torvibex.orbit.core.model.definition.ModelDefinition;
import com.torvibex.orbit.core.spath.SPart;
import com.torvibex.tool.asset.AssetInventoryNames;
import com.torvibex.tool.asset.AssetUtils;
import com.torvibex.tool.start.Start;
import java.awt.image.BufferedImage;
import java.util.Date;
import com.torvibex.app.edl.util.DataObject;
import com.torvibex.app.ext.inventory_suite.stappen.InventoryObject;
import com.torvibex.orbit.core.legend.Legend;
import com.torvibex.orbit.core.legend.LegendSetup;
import com.torvibex.orbit.core.model.definition.AttributeDefinition;
import com.torvibex.orbit.core.object.SpatialInformationObject;
import com.torvibex.orbit.core.render.ParameterDescription;
import com.torvibex.orbit.core.render.ParameterManager;
import com.torvibex.orbit.core.render.modifier.ModifierSet;
import com.torvibex.orbit.core.render.renderer.Renderer;
import com.torvibex.orbitx.uif.datasetlist.DataSetItem;
import com.torvibex.orbitx.uif.util.ResourceUtils;
import com.torvibex.tool.attributes.SystemAttributesNaming;
import com.torvibex.tool.cursor.CursorManager;
import com.torvibex.tool.Files;
import com.torvibex.tool.image.ImageWriteManager;
import java.io.IOException;
import com.torvibex.app.edl.util.EDLUtils;
import com.torvibex.app.ext.inventory_suite.thema.WorkspaceObject;
import com.torvibex.orbit.core.object.attribute.AttributeRestriction;
import com.torvibex.tool.table.RowFilter;
import com.torvibex.app.ext.inventory_suite.panels.Inventarisatie;
import com.torvibex.app.ext.inventory_suite.panels.InventarisatieModel;
import com.torvibex.app.ext.inventory_suite.project.DocumentModel;
import com.torvibex.orbit.core.coordinate.CRSCoordinate;
import com.torvibex.orbit.core.object.spatial.CRSSpatialBounds;
import com.torvibex.orbit.core.object.spatial.SpatialBounds;
import com.torvibex.orbit.core.render.ViewDefinition;
import com.torvibex.orbitx.uif.annotation.AttributeLink;
import com.torvibex.orbitx.uif.dataseteditor.DataSetEditor;
import com.torvibex.orbitx.uif.selection.ObjectList;
import com.torvibex.orbitx.uif.viewer.action.ZoomBoundsAction;
import com.torvibex.tool.setting.MetaMappings;
import com.torvibex.app.ext.inventory_suite.thema.ThemaAttribuut;
import com.torvibex.orbit.core.dataset.DataSetDescription;
import com.torvibex.orbit.core.dataset.DataSetLocation;
import com.torvibex.orbit.core.legend.LegendStore;
import com.torvibex.orbit.core.render.symbol.SymbolLibrary;
import com.torvibex.orbitx.uif.datasetproperties.create.NameControls;
import com.torvibex.orbitx.uif.datasetproperties.create.SymbolPreparation;
import com.torvibex.app.ext.inventory_suite.project.InventoryDocument;
import com.torvibex.app.ext.inventory_suite.stappen.Attribuut;
import com.torvibex.detection.DetectedGroup;
import com.torvibex.detection.detector.function.DetectorAttributeFunction;
import com.torvibex.detection.detector.function.DetectorAttributeFunctionLibrary;
import com.torvibex.detection.util.snapshots.DetectedSnapshot;
import com.torvibex.orbit.core.coordinate.system.CRS;
import com.torvibex.orbit.core.coordinate.system.CRSFactory;
import com.torvibex.detection.DetectionAttributes;
import com.torvibex.detection.util.snapshots.SnapshotsParameters;
import com.torvibex.orbit.core.functions.AttributeFunction;
import com.torvibex.orbit.core.functions.Expression;
import com.torvibex.orbit.core.model.Model;
import com.torvibex.orbit.core.model.definition.AttributeTypes;
import com.torvibex.orbit.core.object.attribute.AttributeSet;
import com.torvibex.orbit.core.object.attribute.AttributeValue;
import com.torvibex.orbit.core.object.spatial.SpatialArea;
import com.torvibex.orbit.core.object.spatial.SpatialLine;
import com.torvibex.orbit.core.object.spatial.SpatialObject;
import com.torvibex.orbit.core.object.spatial.SpatialPoint;
import com.torvibex.orbit.system.client.OrbitClientFactory;
import java.awt.Component;
import java.util.HashMap;
import javax.swing.JPopupMenu;
import com.torvibex.app.ext.inventory_suite.panels.UpdatePanel;
import com.torvibex.detection.detector.model.PointCloudPointer;
import com.torvibex.orbitx.uif.datasetlist.DataSetListItem;
import com.torvibex.orbitx.uif.viewer.viewing.ViewInfo;
import com.torvibex.tool.dialog.MessageDialog;
import java.awt.event.ActionEvent;

/**
 * Client extension of the inventory suite.
 *
 */
public class InventorySuiteClient extends AbstractExtension implements I_InventorySuite, I_InventorySuiteAddInventory, AppExtension, I_ThemeProvider, DetectionInventoryListener, I_DataSetListener, DataSetList.DataSetPopupListener, IThemeInventoryDownListener, ViewInfoListener, ActionListener {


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
    public static long MODEL_ID = 1L;
    /**
     * Attribute-set ID of the model.
     */
    public static long ATTRIBUTESET_ID = AttributeSetDefinition.DEFAULT_ATTRIBUTESET_ID;
    /**
     * names of the system-attributes.
     */
    private static String[] aimAttributeNames   = new String[] { RequiredAttributes.AIM_CREATE_DATE_TIME, RequiredAttributes.AIM_LAST_MOD_DATE_TIME, RequiredAttributes.AIM_LAST_MOD_USER, RequiredAttributes.AIM_CREATE_USER, RequiredAttributes.AIM_REF_ID };
    /** 
     * Names of the object-id attributes.
     */
    private static String[] objectIdAttributeNames  = new String[] { RequiredAttributes.OG_OBJ_ID };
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
        getOrbitClient().removeDataSetListener(this);
        this.getDesktop().getDataSetList().removePopupListener(this);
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


    /**
     * The verify flag is stored in themesLoaded and read back by getVerifyInventory.
     */
    public void setVerifyInventory(boolean value) {
        themesLoaded = value;
    }

    public boolean getVerifyInventory() {
        return themesLoaded;
    }

    /**
     * The new-item flag is stored in inventoryLoaded and read back by getNewItemInventory.
     */
    public void setNewItemInventory(boolean value) {
        inventoryLoaded = value;
    }

    public boolean getNewItemInventory() {
        return inventoryLoaded;
    }

    public void setEditItemInventory(boolean value) {
        editItemInventory = value;
    }

    public boolean getEditItemInventory() {
        return editItemInventory;
    }

    @Override
    public void activateWizard(String anId) {
        // Measuring is reset before the id is checked, so even a null or unknown id clears the
        // measure state.
        resetMeasureManager();
        if (anId == null) {
            return;
        }
        if (anId.equals(WIZARD_NEW_INVENTORY_ITEM)) {
            getNewItemWizard().start();
            getWorkspace().setWizard(getNewItemWizard());
        } else if (anId.equals(WIZARD_EDIT_INVENTORY_ITEM)) {
            getEditItemWizard().start();
            getWorkspace().setWizard(getEditItemWizard());
        } else if (anId.equals(WIZARD_REMOVE_INVENTORY_ITEM)) {
            getRemoveItemWizard().start();
            getWorkspace().setWizard(getRemoveItemWizard());
        } else if (anId.equals(WIZARD_NEW_THEME)) {
            getNewThemeWizard().start();
            getWorkspace().setWizard(getNewThemeWizard());
        } else if (anId.equals(WIZARD_EDIT_THEME)) {
            getEditThemeWizard().start();
            getWorkspace().setWizard(getEditThemeWizard());
        } else if (anId.equals(WIZARD_REMOVE_THEME)) {
            // Remove, export and process-data wizards start only when their declaration exists and
            // is enabled. Otherwise the request is ignored without any message.
            if ((removeThemeDeclaration != null) && removeThemeDeclaration.isEnabled()) {
                getRemoveThemeWizard().start();
                getWorkspace().setWizard(getRemoveThemeWizard());
            }
        } else if (anId.equals(WIZARD_EXPORT_THEME)) {
            if ((exportThemeDeclaration != null) && exportThemeDeclaration.isEnabled()) {
                getExportWizard().start();
                getWorkspace().setWizard(getExportWizard());
            }
        } else if (anId.equals(WIZARD_FAST_REGISTRATION)) {
            getFastInventoryWizard().start();
            getWorkspace().setWizard(getFastInventoryWizard());
        } else if (anId.equals(WIZARD_IMPORT_THEME)) {
            getImportWizard().start();
            getWorkspace().setWizard(getImportWizard());
        } else if (anId.equals(WIZARD_IMPORT_MAMT)) {
            getImportMamtWizard().start();
            getWorkspace().setWizard(getImportMamtWizard());
        } else if (anId.equals(WIZARD_ADD_THEME)) {
            getAddWizard().start();
            getWorkspace().setWizard(getAddWizard());
        } else if (anId.equals(WIZARD_THEMES_MANAGER)) {
            getThemesManagerWizard().start();
            getWorkspace().setWizard(getThemesManagerWizard());
        } else if (anId.equals(WIZARD_VERIFY_INVENTORY_ITEMS)) {
            getVerifyInventoryWizard().start();
            getWorkspace().setWizard(getVerifyInventoryWizard());
        } else if (anId.equals(WIZARD_PROCESS_DATA_THEME)) {
            if ((processDataDeclaration != null) && processDataDeclaration.isEnabled()) {
                getProcessDataWizard().start();
                getWorkspace().setWizard(getProcessDataWizard());
            }
        }
    }

    public void activateNewInventoryWizard() {
        // Activate the Wizard.
        getNewItemWizard().start();

        getWorkspace().setWizard(getNewItemWizard());
    }

    public void activatedSelectFunction() {

        // The 2D and 3D viewports have different select functions. In 2D the standard function's
        // action is run, and in 3D its start action is run.
        if (!getDesktop().isView3D()) {
            // 2D
            // Activate the standard select function
            SelectFunction select = getClientManager().getStandardFunctions().getSelectFunction();
            select.getAction().doAction();
        } else {
            // 3D
            SelectFunction3D select3D = (SelectFunction3D) getDesktop().getViewportFunctionManager3D()
                .findFunction(SelectFunction3D.class);
            select3D.getStartAction().doAction();

        }
    }

    /**
     * Reset de measure manager.
     */
    public void resetMeasureManager() {
        if (measureManager == null) {
            return;
        }
        // Does nothing until a measure manager has been assigned.
        measureManager.reset(false, -1);
    }

    /**
     * Geeft aan of de lokale FileFormats gebruikt moeten worden.
     */
    public boolean getUseFileFormats() {
        return localMode;
    }

    /**
     * Bewaart het Theme waartoe het geselecteerde inventory item behoort.
     *
     * @param typeInventory
     */
    public void setTypeInventory(String typeInventory) {

        // Holds the theme of the currently selected inventory item. It is only changed through
        // this setter.
        this.themeName = typeInventory;
    }

    /**
     * Geeft de naam van het Theme waartoe het geselecteerde inventory item
     * behoort.
     */
    public String getTypeInventory() {
        return themeName;
    }

    /**
     * Replaces the whole theme array and then refreshes wizard enablement. If getAllThemes throws,
     * the assignment never happens and the previous array stays in place.
     */
    public void setThemes() throws Exception {
        themes = getAllThemes();

        updateWizardsEnabled();
    }

    /**
     * Geeft het aantal geladen themes.
     */
    public int getNumberOfThemes() {
        // Requires setThemes to have run. Until then themes is null, and this method and every
        // loop over themes throw NullPointerException.
        return themes.length;
    }

    public String getExtensionName() {
        return extensionName;
    }

    @Override
    public String getExtensionType() {
        return extensionParameter;
    }

    @Override
    public File getExtensionDirectory() {
        // A new File is built from the stored path on every call.
        return new File(extensionDirectoryPath);
    }

    @Override
    public void saveToWorkspace(String id, DataKey s) {

    }

    @Override
    public void loadFromWorkspace(String id, DataKey s) {

    }

    public Object getComponent(String name) {
        return null;
    }

    public Application getApplication() {
        return application;
    }

    public UIFDesktop getDesktop() {
        return getApplication().getDesktop();
    }

    public Workspace getWorkspace() {
        return getApplication().getWorkspace();
    }

    public I_OrbitClient getOrbitClient() {
        return getApplication().getOrbitClient();
    }

    public ServerLogin getServerLogin() {
        return getApplication().getServerLogin();
    }

    public Container getContainer() {
        return getApplication().getContainer();
    }

    public void showMeasureSidebar() {
        // The measure sidebar is made visible only when it is not already shown.
        boolean wasVisible = getWorkspace().isElementVisible("torvibex_measure");

        if (!wasVisible) {
            getWorkspace().setElementVisible("torvibex_measure");
        }
    }

    public GPSPhotography getGPSPhotography() throws Exception {

        // The GPS photography object is fetched by action name. A null result is passed through,
        // and any other type fails the cast with ClassCastException.
        Object result = getApplication().doAction("getGPSPhotography", new Object[0]);

        if (result == null) {
            return null;
        } else {
            return (GPSPhotography) result;
        }
    }

    public FotoPanel getPhotoPanel() {
        return fotoPanel;
    }

    public DetailPanel getDetailPanel() {
        return detailPanel;
    }

    public DocumentenPanel getDocumentPanel() {
        return documentenPanel;
    }

    public PointCloudPanel getPointCloudPanel() {
        return pointCloudPanel;
    }

    public int getGemeenteNIS() {
        return 0;
    }

    public I_OrbitModuleClient getOrbitModuleClient() {

        return (I_OrbitModuleClient) getApplication().findExtension(I_OrbitModuleClient.class);
    }

    public BIReportClient getBIReportClient() {

        return (BIReportClient) getApplication().findExtension(BIReportClient.class);
    }

    public I_GPSPhotography getIGPSPhotography() {

        return (I_GPSPhotography) getApplication().findExtension(I_GPSPhotography.class);
    }

    private static MappingExtension findMappingExtension(Application anApplication) {

        return (MappingExtension) anApplication.findExtension(MappingExtension.class);
    }

    public GPSPhotography getGPSPhotographyTool() {

        return gpsPhotographyTool.getGPSPhotography();
    }

    public I_GPSPhotography getGPSPhotographyExtension() {
        return gpsPhotographyExtension.getGPSPhotography();
    }

    public AnnotationFunctionGroup getAnnotatieFuncties() {
        ViewportFunctionManager vfm = getDesktop().getViewportFunctionManager2D();

        AnnotationFunctionGroup annotationFunctionGroup = (AnnotationFunctionGroup) vfm
            .findFunctionGroup("AnnotationFunctionGroup");

        return annotationFunctionGroup;
    }

    /**
     * In local mode the stored dataset value is turned into a canonical path through the OVF
     * manager. Any exception is logged and null is returned, and every caller skips themes whose
     * result is null.
     */
    public String getParameterDataSet(DataObjectMap theme) {
        String theme_dataset = null;

        try {
            // Both branches read the same XML dataset parameter. Only local mode resolves it
            // further.
            if (!localMode) {
                theme_dataset = theme.getString(XMLParameters.XML_DATASET);
            } else {
                theme_dataset = theme.getString(XMLParameters.XML_DATASET);
                theme_dataset = ovfManager.getCanonicalPathDataSet(theme_dataset);
            }
        } catch (Exception e) {
            Message.printError("InventorySuiteClient", e, "Error while get parameter DATASET");
        }

        return theme_dataset;
    }

    public ArrayList<String> getListDescriptions() {

        ArrayList<String> alDescriptions = new ArrayList<String>();

        try {
            // Reloads the themes on every call. If loading fails, the exception is logged and an
            // empty list is returned, because the loop never runs.
            setThemes();

            for (int i = 0; i < themes.length; i++) {
                String theme = getParameterDataSet(themes[i]);
                if (theme == null)
                    continue;

                String description = getDescriptionByDataSetName(theme);
                if (description == null)
                    continue;

                alDescriptions.add(description);
            }
        } catch (Exception e) {
            Message.printError("InventorySuiteClient", e, "Error while get list descriptions");
        }

        return alDescriptions;
    }

    public ArrayList<String> getListThemes() {

        ArrayList<String> alThemes = new ArrayList<String>();

        try {
            // Same reload as getListDescriptions. A failed load is logged and yields an empty
            // list.
            setThemes();

            for (int i = 0; i < themes.length; i++) {
                String theme = getParameterDataSet(themes[i]);
                if (theme == null)
                    continue;

                alThemes.add(theme);
            }
        } catch (Exception e) {
            Message.printError("InventorySuiteClient", e, "Error while get list themes");
        }

        return alThemes;
    }

    /**
     * In non-local mode the check uses only the themes loaded by the last setThemes, with an
     * exact, case-sensitive match. Local mode asks the OVF manager instead.
     */
    public boolean isUniqueTheme(String a_newTheme) {

        // theme refers to data_set
        if (!localMode) {
            for (int i = 0; i < themes.length; i++) {
                String theme = getParameterDataSet(themes[i]);
                if (theme == null)
                    continue;

                if (theme.equals(a_newTheme))
                    return false;
            }

            return true;
        } else {

            return ovfManager.isUniqueTheme(a_newTheme);
        }
    }

    /**
     * Normalises before comparing. For example, "Road Signs" becomes "road_signs". Only plain
     * spaces are replaced, and toLowerCase uses the default locale. In non-local mode the
     * normalised name is compared case-sensitively with each theme's dataset name as stored.
     */
    public boolean isUniqueTableByDataSetName(String a_themeDataSetName) {

        // Pasamos el nombre a minusculas y sustituimos los espacios por "_"
        String dataSetName = a_themeDataSetName;
        dataSetName = dataSetName.toLowerCase();

        String theme = dataSetName.replaceAll(" ", "_");

        if (!localMode) {
            for (int i = 0; i < themes.length; i++) {
                String theme_dataset = getParameterDataSet(themes[i]);
                if (theme_dataset == null)
                    continue;

                if (theme_dataset.equals(theme))
                    return false;
            }

            return true;
        } else {

            return ovfManager.isUniqueTableByDataSetName(theme);
        }
    }

    public ArrayList<String> getNamesDatasets() {

        ArrayList<String> datasets = new ArrayList<String>();

        for (int i = 0; i < themes.length; i++) {
            String theme = getParameterDataSet(themes[i]);
            if (theme == null)
                continue;

            datasets.add(theme);
        }

        return datasets;
    }

    /**
     * Returns the argument itself when some loaded theme has that dataset name, otherwise null.
     * Here the theme and the dataset name are the same string.
     */
    public String getDataSetNameByTheme(String a_theme) {

        for (int i = 0; i < themes.length; i++) {
            String theme = getParameterDataSet(themes[i]);
            if (theme == null)
                continue;

            if (theme.equals(a_theme))
                return theme;
        }

        return null;
    }

    /**
     * Returns null when the dataset is unknown, is closed, or has no resource info. Other
     * exceptions are logged, and null is returned.
     */
    public String getTableNameByDataSetName(String dataSetName) {

        String tableName = null;

        try {
            // Comprobamos si existe el Dataset en el arbol de ORBIT...
            I_DataSet dataSet = getOrbitClient().findDataSet(dataSetName);

            if (dataSet == null)
                return null;

            if (dataSet.isClosed())
                return null;

            // Obtenemos su ResourceInfo
            Properties rinfo = dataSet.getResourceInfo();

            if (rinfo == null)
                return null;

            // Only the first table entry of the resource info is read.
            tableName = rinfo.getProperty("TableName.1");
        } catch (Exception e) {
            Message.printError("InventorySuiteClient", e, "Error bij het ophalen van de tabelnaam");
        }

        return tableName;
    }

    /**
     * A description is the dataset's user name. It is returned only when the dataset is open in
     * the ORBIT tree and belongs to a loaded theme.
     */
    public String getDescriptionByDataSetName(String dataSetName) {

        // Comprobamos si existe el Dataset en el arbol de ORBIT...
        I_DataSet dataSet = getOrbitClient().findDataSet(dataSetName);

        if (dataSet == null)
            return null;

        if (dataSet.isClosed())
            return null;

        for (int i = 0; i < themes.length; i++) {
            String theme = getParameterDataSet(themes[i]);
            if (theme == null)
                continue;

            if (dataSetName.equals(theme)) {
                String userName = dataSet.getUserName();
                return userName;
            }
        }

        return null;
    }

    public String getThemeByDataSetName(String dataSetName) {

        String theme = null;

        // Comprobamos si existe el Dataset en el arbol de ORBIT...
        I_DataSet dataSet = null;

        // The assignment inside the condition both looks up and tests the dataset. Missing or
        // closed datasets give null.
        if ((dataSet = getOrbitClient().findDataSet(dataSetName)) == null)
            return null;

        if (dataSet.isClosed())
            return null;

        for (int i = 0; i < themes.length; i++) {
            DataObjectMap theme_map = themes[i];
            String theme_dataset = getParameterDataSet(themes[i]);
            if (theme_dataset == null)
                continue;

            if (theme_dataset.equals(dataSetName)) {
                theme = getParameterDataSet(theme_map);
                break;
            }
        }

        return theme;
    }

    public String getDescriptionByTheme(String theme) {
        if (theme == null)
            return null;

        I_DataSet dataSet;

        for (int i = 0; i < themes.length; i++) {
        	String theme_dataset = getParameterDataSet(themes[i]);
            if (theme_dataset == null)
                continue;

        	// Found
        	if (theme_dataset.equals(theme)) {
        		// The name found here always equals theme. A theme whose dataset is missing or
        		// closed is passed over, so a later duplicate entry can still match.
        		String dataSetName = getDataSetNameByTheme(theme);

        		if (dataSetName == null)
        			continue;

        		// Comprobamos si existe el Dataset en el arbol de ORBIT...
        		if ((dataSet = getOrbitClient().findDataSet(dataSetName)) == null)
        			continue;

        		if (dataSet.isClosed())
        			continue;

        		return dataSet.getUserName();
        	}
        }

        return null;
    }

    public String getThemeByDescription(String description) {

        if (description == null)
            return null;

        I_DataSet dataSet;

        // The first open dataset whose user name equals the description, case-sensitively, decides
        // the result.
        for (int i = 0; i < themes.length; i++) {
            DataObjectMap theme_map = themes[i];
            String theme_dataset = getParameterDataSet(themes[i]);
            if (theme_dataset == null)
                continue;

            // Find the Data Set ...
            dataSet = getOrbitClient().findDataSet(theme_dataset);

            // Data Set Does Not Exist in Orbit Data Project
            if (dataSet == null)
                continue;

            // Is the Data Set Closed...
            if (dataSet.isClosed())
                continue;

			// Found it ...
            if (description.equals(dataSet.getUserName())) {
                String theme = getParameterDataSet(theme_map);
                return theme;
            }
        }

        return null;
    }

    public String getAttributesHiddenByTheme(String theme) {

        String attributes_hidden = null;

        for (int i = 0; i < themes.length; i++) {

            DataObjectMap theme_map = themes[i];
            String theme_dataset = getParameterDataSet(themes[i]);
            if (theme_dataset == null)
                continue;

            // Found it...
            if (theme_dataset.equals(theme)) {

                attributes_hidden = theme_map.getString(XMLParameters.XML_ATTRIBUTES_HIDDEN);
                // Only a matching theme with an empty or missing hidden list gets the default AIM
                // columns. An unknown theme returns null. There is no break, so with duplicate
                // dataset names the last match wins.
                if (attributes_hidden == null || attributes_hidden.length() == 0) {
                    attributes_hidden = RequiredAttributes.AIM_CREATE_USER +
                                    "," + RequiredAttributes.AIM_REF_ID  +
                                    "," + RequiredAttributes.AIM_CREATE_DATE_TIME +
                                    "," + RequiredAttributes.AIM_LAST_MOD_DATE_TIME +
                                    "," + RequiredAttributes.AIM_LAST_MOD_USER +
                                    "," + RequiredAttributes.AIM_VERIFY_DATE_TIME +
                                    "," + RequiredAttributes.AIM_VERIFY_USER +
                                    "," + RequiredAttributes.AIM_VERIFY_STATUS;
                }
            }
        }

        return attributes_hidden;
    }

    public Integer[] getWidthsByTheme(String theme) {
        Integer[] widths = null;

        for (int i = 0; i < themes.length; i++) {
            DataObjectMap theme_map = themes[i];
            String theme_dataset = getParameterDataSet(themes[i]);
            if (theme_dataset == null)
                continue;

            // Found it...
            if (theme_dataset.equals(theme)) {

                // Widths are comma-separated integers, e.g. "80,120,60" gives [80, 120, 60].
                // StringTokenizer drops empty tokens, so "80,,60" gives [80, 60]. Integer.parseInt
                // does not trim, so "80, 120" throws NumberFormatException, and that exception
                // propagates to the caller. The result is null when no theme matches or the theme
                // has no widths.
                String sWidths = theme_map.getString(XMLParameters.XML_WIDTHS);
                if (sWidths != null) {
                    StringTokenizer st = new StringTokenizer(sWidths, ",");
                    ArrayList<Integer> al = new ArrayList<Integer>();
                    while (st.hasMoreTokens()) {
                        al.add(Integer.parseInt(st.nextToken()));
                    }
                    widths = al.toArray(new Integer[0]);
                }

                break;
            }
        }

        return widths;
    }

    /**
     * Requires themes to be loaded. Themes whose dataset is missing, closed or unnamed do not
     * appear in the model.
     */
    public DefaultComboBoxModel getDefaultComboBoxModel() {
 
        ArrayList<String> descriptions = new ArrayList<String>();
 
        for (int i = 0; i < themes.length; i++) {
        	String theme = getParameterDataSet(themes[i]);
            if (theme == null)
                continue;

            String description = getDescriptionByDataSetName(theme);
            if (description == null)
                 continue;

            descriptions.add(description);
        }

        // Sort the descriptions
        String[] sDescs = descriptions.toArray(new String[0]);
        // Natural String order is case-sensitive, so upper-case descriptions sort before
        // lower-case ones.
        Arrays.sort(sDescs);

        DefaultComboBoxModel cbmTypeInventory = new DefaultComboBoxModel();
        // Entry 0 is a placeholder whose value is null, so selecting it means no theme was chosen.
        // The sorted descriptions follow from index 1.
        cbmTypeInventory.addElement(new ItemHolder(null, Settings.getLanguage("inventory_suite.choosetheme.label", "-theme-")));
 
        for (int i = 0; i < sDescs.length; i++)
            cbmTypeInventory.addElement(new ItemHolder(sDescs[i], sDescs[i]));

        return cbmTypeInventory;
    }

    public ArrayList<String> removeInvisibleThemes(ArrayList<String> themes) {

        // Retorno
        ArrayList<String> themes_out = new ArrayList<String>();

        String invisibleThemes = getInvisibleForNewThema();
        // With no invisible themes the caller's own list is returned. Otherwise a new list is
        // built. Callers must not assume they get a copy.
        if (invisibleThemes.length() == 0) {

            return themes;
        }

        // Tokens are compared exactly, with no trimming. For example, "a, b" hides "a" and " b"
        // but not "b".
        StringTokenizer st_invisibleThemes = new StringTokenizer(invisibleThemes, ",");

        ArrayList<String> al_invisibleThemes = new ArrayList<String>();
        while (st_invisibleThemes.hasMoreTokens()) {
            al_invisibleThemes.add(st_invisibleThemes.nextToken());
        }

        // Keep only the themes that are not in the invisible list
        boolean entra;
        // Keeps the input order and drops every theme that equals any invisible token.
        for (int i = 0; i < themes.size(); i++) {
            entra = false;
            String gm = (String) themes.get(i);

            for (int j = 0; j < al_invisibleThemes.size(); j++) {
                if (gm.equals(al_invisibleThemes.get(j))) {
                    entra = true;
                }
            }

            if (entra == false) {
                themes_out.add(gm);
            }
        }

        return themes_out;
    }
    private static String[] requiredAttributes = {RequiredAttributes.AIM_CREATE_DATE_TIME, RequiredAttributes.AIM_LAST_MOD_DATE_TIME,
            RequiredAttributes.AIM_LAST_MOD_USER, RequiredAttributes.AIM_CREATE_USER, RequiredAttributes.AIM_REF_ID};
    private String textValue;
    private DataObjectMap configuratie;

    public ArrayList<String> removeInvisibleDescriptions(ArrayList<String> orgDescriptions)
    {
        ArrayList<String> newDescriptions= new ArrayList<String>();
        String invisibleNewThema= getInvisibleForNewThema();

        // An empty setting returns the caller's list itself; otherwise a new list is built.
        // Callers must not rely on getting a fresh list.
        if (invisibleNewThema.length()==0)
        {
            return orgDescriptions;
        }
        // The setting is a comma-separated list of theme names. StringTokenizer drops empty tokens
        // and does not trim, so "A,,B" gives A and B. "A, B" gives "A" and " B", and " B" matches
        // no theme.
        StringTokenizer st = new StringTokenizer(invisibleNewThema, ",");
        ArrayList<String> themesInvisible= new ArrayList<String>();
        while(st.hasMoreTokens()) {
            themesInvisible.add(st.nextToken());
        }

        for (int i=0; i < orgDescriptions.size(); i++)
        {
            boolean descr_invisible=false;
            String descr=orgDescriptions.get(i);
            // Each description is mapped to its theme and dropped if that theme is listed exactly,
            // case included. Kept descriptions stay in their original order.
            String theme=this.getThemeByDescription(descr);

            for(int j=0; j<themesInvisible.size();j++) {
                if (theme.equals(themesInvisible.get(j)))
                {
                    descr_invisible=true;
                }
            }
            if (!descr_invisible) {
                newDescriptions.add(descr);
            }
        }
        return newDescriptions;
    }
    
    @Override
    public ViewportFunctionManager getViewportFunctionManager()
    {
        return getDesktop().getViewportFunctionManager();
    }

    
    @Override
    public KeyboardManager getKeyboardManager()
    {
        return getViewportFunctionManager().getKeyboardManager();
    }

    @Override
    public void addActionToKeyboardManager(ToolAction action) {
        // Only actions with a mnemonic are registered with the keyboard manager. Removal uses the
        // same test, so add and remove stay symmetric.
        if(action.getMnemonic()!=null) {
            getKeyboardManager().add(action);
        }
    }

    @Override
    public void removeActionFromKeyboardManager(ToolAction action) {
         // Same mnemonic test as addActionToKeyboardManager, so only actions that could have been
         // added are removed.
         if(action.getMnemonic()!=null) {
            getKeyboardManager().remove(action);
        }
    }

    @Override
    public InventarisatiePanel getInventarisatiePanel() {
        return inventarisatiePanel;
    }

    @Override
    public DataObjectMap getConfiguratie() {
        return configuratie;
    }
    
    @Override
    public I_ClientManager getClientManager(){
        // Only a non-null client manager is cached. A null result is fetched again, with a
        // warning, on every call.
        if(clientManager==null){
            clientManager = getOrbitModuleClient().getClientManager();
            if (clientManager==null){
                Message.printWarning("InventorySuiteClient", "Client Manager is null");
                return null;
            }
            
        }
        return clientManager;
    }

    @Override
    public ObjectWrapper getObjectWrapper() {    
        return objectWrapper;
    }

    public void setObjectTheme(String theme) {
        if (theme!=null){
            // The placeholder entry of the theme chooser leaves all state untouched. A null theme,
            // by contrast, is applied and leaves basePath null.
            if (theme.equals(CHOOSE_THEME)){
                return;
            }
        }
        Message.print("InventorySuiteClient", "* Theme is '"+theme+"'");
        this.objectTheme = theme;
        // Each lookup below feeds on the one before. The theme gives dataSetName, and dataSetName
        // gives the spatial type, the checkBoxes result and the CRS dataset, so keep this order.
        dataSetName = getDataSetNameByTheme(theme);
        Message.print("InventorySuiteClient", "- DataSet is '"+dataSetName+"'");
        spatialObjectType = getSpatialObjectTypeByDataSetName(dataSetName);
        Message.print("InventorySuiteClient", "- Spatial type is '"+SpatialObjectUtil.describeType(spatialObjectType)+"'");
        initialized = checkBoxes(dataSetName);
        activeDataSetName=getCRSDataSetByDataSetName(dataSetName);
        Message.print("InventorySuiteClient", "- CRS dataset is '"+activeDataSetName+"'");
        basePath = null;
        if(theme!=null){
            String aime_theme=getTheme(theme);
            String name_theme=GetThemeParameter.getNameTheme(dataObjectMap,applicationName,aime_theme);
            basePath = getPathFile(name_theme);
            File basePathFile = new File(basePath);
            if (!basePathFile.exists()){
                // mkdir creates only the last level of the path, so the parent of basePath must
                // already exist for the folder to appear.
                basePathFile.mkdir();
            }
            Message.print("InventorySuiteClient", "- Theme map ready with location : "+basePathFile.getPath());
        }
    }
    
    

    @Override
    public String getObjectTheme() {
        return objectTheme;
    }

    @Override
    public void setObjectId(String aimObjId,boolean focus) {
        try {
            Message.printDebug("InventorySuiteClient", "Set object-ID : " + aimObjId);
            objectId = aimObjId;
            if (objectId != null) {
                // The lookup uses the current dataSetName, so setObjectTheme must already have run
                // for the theme of this id. Otherwise the wrapper comes from whatever dataset was
                // set before, or is null.
                objectWrapper = findObject(dataSetName, objectId);
            } else {
                objectWrapper = null;
            }
            // The inner try keeps a failure in the panels or the map from skipping the three
            // setObjectChanged calls below. Only an error from findObject or from those calls
            // reaches the outer catch.
            try {
                if (objectId == null) {
                    clearPanels();
                    getClientManager().getQueryObjectList().replace(new ObjectWrapper[0]);
                    repaintMap();
                } else {
                    File basisDirectoriesInventarisatie = getObjectDocumenten(objectTheme, objectId, false);
                    fotoPanel.setDirectory(basisDirectoriesInventarisatie);
                    DetailPanel details = getDetailPanel();
                    details.getUpdatePanel().toonInventaris(objectTheme, objectId, focus);
                    
                    setDocumentList(objectTheme, objectId);
                    
                    File pointCloudDirectory = getPointCloudDirectory(basisDirectoriesInventarisatie);
                    pointCloudPanel.setDirectory(pointCloudDirectory);
                    setLabels(objectTheme, objectId + "");
                    if (objectWrapper != null) {
                        setPositieInventarisatie(objectWrapper.getObject());
                        setLijstMetFotosCyclos(objectTheme, objectId, objectWrapper.getObject());
                        // The query list is replaced only when the object was found. A non-null id
                        // with no matching object leaves the previous list in place.
                        getClientManager().getQueryObjectList().replace(new ObjectWrapper[]{objectWrapper});
                    }
                    repaintMap();
                }
            } catch (Exception ex) {
                Message.printError("InventorySuiteClient", ex, "Error while adjusting to selection.");
            }
            // These calls run whether or not the panel update above failed.
            gpsPhotographyTool.setObjectChanged();
            gpsPhotographyExtension.setObjectChanged();
            panoramaIntegration.setObjectChanged();
        }catch (Exception ex) {
            Message.printError("InventorySuiteClient", ex, "Error while set object id");
        }
    }

    @Override
    public void setSelectedObjectId(String aimObjId) {
        // Only the selection is recorded here. objectId, objectWrapper and the query list are left
        // as they are, and the detail panel is always asked to focus.
        selectedObjectId = aimObjId;
        try {
            if (selectedObjectId == null) {
                clearPanels();
                getClientManager().getQueryObjectList().replace(new ObjectWrapper[0]);
                repaintMap();
            } else {
                File basisDirectoriesInventarisatie = getObjectDocumenten(objectTheme, selectedObjectId, false);
                fotoPanel.setDirectory(basisDirectoriesInventarisatie);
                DetailPanel details = getDetailPanel();
                details.getUpdatePanel().toonInventaris(objectTheme, selectedObjectId, true);
                
                setDocumentList(objectTheme, selectedObjectId);              
                File pointCloudDirectory = getPointCloudDirectory(basisDirectoriesInventarisatie);
                pointCloudPanel.setDirectory(pointCloudDirectory);
                setLabels(objectTheme, selectedObjectId + "");    
          
                ObjectWrapper selectedWrapper = findObject(dataSetName, selectedObjectId);
                if (selectedWrapper != null) {
                    setPositieInventarisatie(selectedWrapper.getObject());
                    setLijstMetFotosCyclos(objectTheme, selectedObjectId, selectedWrapper.getObject());
                }
                repaintMap();
            }
        } catch (Exception ex) {
            Message.printError("InventorySuiteClient", ex, "Error while adjusting to selection.");
        }
        // This is outside the try, so an exception from updateState reaches the caller. Errors
        // from the panel updates above are only logged.
        panoramaIntegration.updateState();
    }

    public PanoramaIntegration getPanoramaIntegration(){
        return this.panoramaIntegration;
    }
    
    @Override
    public String getSelectedObjectId() {
        // When the detail panel does not follow the map selection, the id set through setObjectId
        // is returned instead of the last selected id.
        if(!getDetailPanel().getListenToSelection()){
            return objectId;
        }
        return selectedObjectId;
    }

    @Override
    public void clearPanels() {
        getDetailPanel().clear();
        // clearPanels is the null-id path of setObjectId and setSelectedObjectId. Every panel
        // helper here is called with null.
        setDocumentList(null, null);
        setLabels(null, null);
        fotoPanel.setDirectory(null);
        pointCloudPanel.setDirectory(null);
        setLijstMetFotosCyclos(null, null, null);
    }

    @Override
    public String getObjId() {
        return objectId;
    }

    @Override
    public String getDataSetName() {
        return dataSetName;
    }


    /**
     * Transformeert een coordinaat van 1 CRS naar een andere CRS
     * @param sourceCRS -> CRS van coordinaat in Java/view/localView
     * @param source -> coordinaat
     * @param targetCRS -> CRS van coordinaat in DB
     * @return getransformeerde coordinaat, of null wanneer transformatie niet mogelijk is
     */
    public static Coordinate coordTo(String sourceCRS, Coordinate source, String targetCRS)
    {
        {
            // Returns null, not source, when the CRS pair cannot be transformed.
            Coordinate target=null;
            if (Transform.canTransform(sourceCRS, targetCRS)) {
                CRSTransform transform = new CRSTransform(sourceCRS, targetCRS);
                target = transform.transform(source);
            }
            return target;
        }    
    }

        
    /**
     * Transformeert coordinaten van 1 CRS naar een andere CRS
     * @param sourceCRS -> CRS van coordinaten in Java/view/localView
     * @param source -> coordinaten
     * @param targetCRS -> CRS van coordinaten in DB
     * @return getransformeerde coordinaten, of de originele wanneer transformatie niet mogelijk is
     */
    public static Coordinate[] coordinatesTo(String sourceCRS, Coordinate[] source, String targetCRS) {
        if (Transform.canTransform(sourceCRS, targetCRS)) {
            CRSTransform transform = new CRSTransform(sourceCRS, targetCRS);
            Coordinate[] transformed = new Coordinate[source.length];
            for (int i = 0; i < source.length; i++) {
                transformed[i] = transform.transform(source[i]);
            }
            return transformed;
        } else {
            // The input array itself is returned untransformed, and a caller sees no difference
            // from a successful call.
            return source;
        }
    }
    
    /**
     * Transformeert 1 punt van een sourceCRS naar WGS84
     * @param sourceCRS
     * @param source
     * @return getransformeerde coordinaat, of null wanneer transformatie niet mogelijk is
     */
    public static Coordinate coordToWGS(String sourceCRS, Coordinate source) {
        Coordinate target=null;
        // 4326 is the EPSG code for WGS84. An unsupported source CRS gives null rather than an
        // exception.
        if (Transform.canTransform(sourceCRS, "4326")) {
            CRSTransform transform = new CRSTransform(sourceCRS, "4326");
            target = transform.transform(source);
        }
        return target;
    }

    
    /**
     * Transformeert een contour van sourceCRS naar targetCRS
     * output is null wanneer transformatie niet mogelijk is
     * @param sourceCRS - CRS van contour (in java: view crs)
     * @param source - contour wat moet getransformeerd worden
     * @param targetCRS - CRS van contour (in database)
     * @return getransformeerde copy van contour
     */
    public static SPath contourTo(String sourceCRS, SPath source, String targetCRS)
    {
        // source must be non-null, because copy is called before the canTransform check. The
        // transform is applied to the copy, never to source itself.
        SPath target = source.copy(true);
        if (Transform.canTransform(sourceCRS, targetCRS)) {
            CRSTransform crsTransform = new CRSTransform(sourceCRS, targetCRS);
            target.transform(crsTransform, false);
        } else {
           // Returning null here, unlike contourImport, lets the item methods reject a contour
           // that cannot be projected.
           target=null;
        }
        return target;
    }
    
    /** Transformeert een Coordinaat van WGS84 naar localView CRS
     * 
     * @param localCRS (contour Java/view)
     * @param source Coordinaat (WGS84)
     * @return Coordinaat (daarbij horende locale coordinaatstelsel van de view)
     */
    public static Coordinate coordWGSToView(String localCRS, Coordinate source)
    {
        String WGS_CRS = "4326";
        // Unlike coordToWGS, there is no canTransform check. What happens for an unsupported pair
        // is left to CRSTransform.
        CRSTransform transform = new CRSTransform(WGS_CRS, localCRS);
        return transform.transform(source);
    }
    
    /**
     * Transformeert het punt van de import crs naar tartgetCrs
     * Importing is assumed to be something going from the world outside torvibex. this can have any crs
     * @param importCrs - CRS of the point seen in the localView of orbit (calculated from X/Y) 
     * @param source - the point in the import file
     * @param targetCrs - CRS of the point seen in the database (database)
     * @return Coordinate
     */
    public static Coordinate coordImport(String importCrs, Coordinate source, String targetCrs)
    {

        // As in coordWGSToView, the transform is built without a canTransform check.
        CRSTransform transform = new CRSTransform(importCrs, targetCrs);
        return transform.transform(source);
    }
    
    /**
     * Transforms the polygon/multiline from the import crs to tartgetCrs
     * @param importCrs CRS of the polygon/multiline seen in the localView of orbit (calculated from X/Y)
     * @param source the imported polygon/multiline
     * @param targetCrs CRS of the inventory database(table) crs
     * @return SPath in the targetCrs system, or an untransformed copy when transformation is not possible
     */
    public SPath contourImport(String importCrs, SPath source, String targetCrs)
    {
        // Unlike contourTo, an unsupported CRS pair yields the copy still in importCrs. The caller
        // cannot tell from the result whether it was projected.
        SPath target=source.copy(true);
        if (Transform.canTransform(importCrs, targetCrs)) {
            CRSTransform transform = new CRSTransform(importCrs, targetCrs);
            target.transform(transform, false);
        }
        return target;
    }

    /**
     * Aanmaak van een inventarisatieitem binnen TorviBex databank met PUNT geometrie
     * @param sourceCRS is de CRS waarin de contour gecreeerd wordt in een plugin - is hetzelfde als Java/localView
     * @param itemPoint is de coordinaat
     * @param functionValues is een associatieve array (lijst) die als keys de functienaam heeft,
     * en als values de waarden
     * @return true wanneer het aanmaken lukt; bij mislukken wordt een Exception gegooid
     * @throws Exception
     */
    public boolean createItemPoint(String sourceCRS, Coordinate[] itemPoint, LinkedHashMap<String,String> functionValues) throws Exception {
        //er is geen CHECK op sourceCRS == getApplicationCRS()
        Message.print("InventorySuiteClient", "Create point item");
        // Only datasets with spatial type code 1 accept point items. A null activeDataSetName
        // means no CRS dataset was found for the theme. Both values come from setObjectTheme, so
        // it must have run first.
        if (spatialObjectType!=1)
        {
            throw new RuntimeException("Cannot create point item : Dataset of incompatible type ("+SpatialObjectUtil.describeType(spatialObjectType)+").");
        }
        else if (activeDataSetName==null)
        {
            throw new RuntimeException("Cannot create point item : Dataset of incompatible CRS ("+activeDataSetName+").");
        }
        //en projectie naar CRS DB van Coordinaat
        Coordinate[] itemPointTransformed=coordinatesTo(sourceCRS, itemPoint, activeDataSetName);
        if (itemPointTransformed==null) {
            Message.printError("InventorySuiteClient", "Failed to transform coordinates from "+sourceCRS+" to "+activeDataSetName);
        }
        //controle : transformatie coordinaten is klopt (niet op NULL)
        if (itemPointTransformed == null) {
            throw new RuntimeException("Cannot create point item : No valid coordinates.");
        }

        //creatie nieuwe geometrie
        addObjectPoint(dataSetName, itemPointTransformed);

        //update functie-waardes
        this.getInventarisatiePanel().getDetailPanel().getUpdatePanel().updateFunctionColumns(functionValues);
        Message.print("InventorySuiteClient", "Created point item");
        return true;
    }

    /**
     * Moves the point of the current object; function values are not touched.
     */
    public boolean updateItemPoint(String sourceCRS, Coordinate[] itemPoint) throws Exception {
        //er is geen CHECK op sourceCRS == getApplicationCRS()
        Message.print("InventorySuiteClient", "Update point item");
        if (spatialObjectType!=1)
        {
            throw new RuntimeException("Cannot update point item : Dataset of incompatible type ("+SpatialObjectUtil.describeType(spatialObjectType)+").");
        }
        else if (activeDataSetName==null)
        {
            throw new RuntimeException("Cannot update point item : Dataset of incompatible CRS ("+activeDataSetName+").");
        }
        //en projectie naar CRS DB van Coordinaat
        Coordinate[] itemPointTransformed=coordinatesTo(sourceCRS, itemPoint, activeDataSetName);
        if (itemPointTransformed==null) {
            Message.printError("InventorySuiteClient", "Failed to transform coordinates from "+sourceCRS+" to "+activeDataSetName);
        }
        //controle : transformatie coordinaten is klopt (niet op NULL)
        if (itemPointTransformed == null) {
            throw new RuntimeException("Cannot update point item : No valid coordinates.");
        }

        //update geometrie
        updateObjectPoint(objectTheme, dataSetName, objectId, itemPointTransformed);
       
        Message.print("InventorySuiteClient", "Updated point item");
        return true;
    }

    public boolean updateItemPoint(String sourceCRS, Coordinate[] itemPoint, String themeThema, String dataSetName, String idObject) throws Exception {
        //er is geen CHECK op sourceCRS == getApplicationCRS()

        Message.print("InventorySuiteClient", "Update point item");
        // This overload reads none of the selection fields. The local activeDataSetName and the
        // dataSetName parameter hide the fields, and no spatial type check is made, so the caller
        // must pass a point dataset.
        String activeDataSetName=getCRSDataSetByDataSetName(dataSetName);
        if (activeDataSetName==null)
        {
            throw new RuntimeException("Cannot update point item : Dataset of incompatible CRS ("+activeDataSetName+").");
        }
        
        //en projectie naar CRS DB van Coordinaat
        Coordinate[] itemPointTransformed=coordinatesTo(sourceCRS, itemPoint, activeDataSetName);
        //controle : transformatie coordinaten is klopt (niet op NULL)
        if (itemPointTransformed == null) {
            throw new RuntimeException("Cannot update point item : No valid coordinates.");
        }

        //update geometrie
        updateObjectPoint(themeThema, dataSetName, idObject, itemPointTransformed);

        Message.print("InventorySuiteClient", "Updated point item");
        return true;
    }

    /**
     * Creation of inventory item with Line-Geometry. If creation failed, an exception is thrown.
     * @param sourceCRS - The CRS of the contour of the line (in java: view crs)
     * @param contour - The actual geometry with is created in this method
     * @param functionValues - An associative list (LinkedHashMap) that has as key the name of the function,
     * and as value the value of the function for this gemetry 
     * @return true, This value will never be false: an Exception will be thrown instead
     * @throws Exception - depends on the specific error
     */
    public boolean createItemLine(String sourceCRS, SPath contour, LinkedHashMap<String,String> functionValues) throws Exception {
        //er is geen CHECK op sourceCRS == getApplicationCRS()
        Message.print("InventorySuiteClient", "Create line item");
        // Spatial type code 5 is the only code accepted for line items.
        if (spatialObjectType!=5)
        {
            throw new RuntimeException("Cannot create line item : Dataset of incompatible type ("+SpatialObjectUtil.describeType(spatialObjectType)+").");
        }
        else if (activeDataSetName==null)
        {
            throw new RuntimeException("Cannot create line item : Dataset of incompatible CRS ("+activeDataSetName+").");
        }
        //controle : contour is niet null
        if (contour==null) {
            throw new RuntimeException("Cannot create line item : No valid contour.");
        }

        //en projectie naar CRS DB van contour
        SPath lineTransformed=contourTo(sourceCRS, contour, activeDataSetName);
        if (lineTransformed==null) {
            Message.printError("InventorySuiteClient", "Failed to transform contour from "+sourceCRS+" to "+activeDataSetName);
        }

        //controle : transformatie contour is klopt (niet op NULL)
        if (lineTransformed==null) {
            throw new RuntimeException("Cannot create line item : No valid contour.");
        }    

        // and creation of the geometry in database
        addObjectLine(dataSetName, lineTransformed);

        // and finally the updating of the functions
        this.getInventarisatiePanel().getDetailPanel().getUpdatePanel().updateFunctionColumns(functionValues);
        Message.print("InventorySuiteClient", "Created line item");
        return true;
    }

    /**
     * Update Line-Geometry of inventory item. If failed, exception is thrown.
     * @param sourceCRS - The CRS of the contour of the line (in java: view crs)
     * @param contour - The actual geometry with is created in this method
     * @return always true
     * @throws Exception - depends on the specific error
     */
    public boolean updateItemLine(String sourceCRS, SPath contour) throws Exception {
        //er is geen CHECK op sourceCRS == getApplicationCRS()
        Message.print("InventorySuiteClient", "Update line item");
        // The same type 5 and CRS checks as createItemLine guard the update of the current object.
        if (spatialObjectType!=5)
        {
            throw new RuntimeException("Cannot update line item : Dataset of incompatible type ("+SpatialObjectUtil.describeType(spatialObjectType)+").");
        }
        else if (activeDataSetName==null)
        {
            throw new RuntimeException("Cannot update line item : Dataset of incompatible CRS ("+activeDataSetName+").");
        }
        
        //controle : contour is niet null
        if (contour==null) {
            throw new RuntimeException("Cannot update line item : No valid contour.");
        }    

        // and projection to the crs from the database
        SPath lineTransformed=contourTo(sourceCRS, contour, activeDataSetName);
        if (lineTransformed==null) {
            Message.printError("InventorySuiteClient", "Failed to transform contour from "+sourceCRS+" to "+activeDataSetName);
        }

        if (lineTransformed == null) {
            throw new RuntimeException("Cannot update line item : No valid contour.");
        }    

        //update geometrie
        updateObjectLine(objectTheme, dataSetName, objectId, lineTransformed);

        Message.print("InventorySuiteClient", "Updated line item");
        return true;
    }

    /** Updating geometry of a line in a particular layer.
     *  It is possible that the dataset is from another type then the user might expect (point instead of a polygon for example).
     *  AiM will not check if the dataset is of the same type.
     *  AiM will not check if the crs directly from the database is the same as the input crs. 
     *  So, in every method that uses the updateItemLine method, it is the responsability of the calling side to take care of this.
     *  [every beginning of a plugin is a good moment to check this]
     * 
     * @param sourceCRS - CRS of the geometry that will be created here. This should be == the view/java CRS.
     * @param contour - the contour of the line
     * @param themeThema - The name of the theme
     * @param dataSetName - The name of the dataset relevant for this table in the database
     * @param idObject - AimObjID of the geometry that must be updated
     * @return true - the line has been updated succesfully
     * @throws Exception - depends on the specific error
     */
    public boolean updateItemLine(String sourceCRS, SPath contour, String themeThema, String dataSetName, String idObject) throws Exception {
        //er is geen CHECK op sourceCRS == getApplicationCRS()

        Message.print("InventorySuiteClient", "Update line item");
        // Theme, dataset and id come from the arguments, not from the selection fields. No spatial
        // type check is made, so the caller must pass a line dataset.
        String activeDataSetName=getCRSDataSetByDataSetName(dataSetName);
        if (activeDataSetName==null)
        {
            throw new RuntimeException("Cannot update point item : Dataset of incompatible CRS ("+activeDataSetName+").");
        }

        //controle : contour is niet null
        if (contour==null) {
            throw new RuntimeException("Cannot update line item : No valid contour.");
        }
        //en projectie naar CRS DB van contour
        SPath lineTransformed=contourTo(sourceCRS, contour, activeDataSetName);

        //controle : transformatie contour is klopt (niet op NULL)
        if (lineTransformed == null) {
            throw new RuntimeException("Cannot update line item : No valid contour.");
        }

        //update geometrie
        updateObjectLine(themeThema, dataSetName, idObject, lineTransformed);

        Message.print("InventorySuiteClient", "Updated line item");
        return true;
    }

    /**
     * Creation of Polygon/Area inventory item. If creation failed, an exception is thrown.
     * @param sourceCRS - The CRS of the contour of the polygon (in java: view crs)
     * @param contour - The actual geometry with is created in this method
     * @param functionValues - An associative list (LinkedHashMap) that has as key the name of the function,
     * and as value the value of the function for this gemetry in this feature
     * @return true, This value will never be false: an Exception will be thrown instead
     * @throws Exception - depends on the specific error
     */
    public boolean createItemArea(String sourceCRS, SPath contour, LinkedHashMap<String,String> functionValues) throws Exception {
        //er is geen CHECK op sourceCRS == getApplicationCRS()
        Message.print("InventorySuiteClient", "Create area item");
        // Spatial type code 6 is the only code accepted for area items.
        if (spatialObjectType!=6)
        {
            throw new RuntimeException("Cannot create area item : Dataset of incompatible type ("+SpatialObjectUtil.describeType(spatialObjectType)+").");
        }
        else if (activeDataSetName==null)
        {
            throw new RuntimeException("Cannot create area item : Dataset of incompatible CRS ("+activeDataSetName+").");
        }
        
        //controle : contour is niet null
        if (contour==null) {
            throw new RuntimeException("Cannot create area item : No valid contour.");
        }
        else if(!contour.isClosed())
        {
            // close() changes the caller's contour in place, before contourTo makes its copy. The
            // caller therefore sees it closed even when the creation fails later.
            contour.close();
        }
        //en projectie naar CRS DB van contour
        SPath lineTransformed=contourTo(sourceCRS, contour, activeDataSetName);
        if (lineTransformed==null) {
            Message.printError("InventorySuiteClient", "Failed to transform contour from "+sourceCRS+" to "+activeDataSetName);
        }

        //controle : transformatie contour is klopt (niet op NULL)
        if (lineTransformed == null) {
            throw new RuntimeException("Cannot create area item : No valid contour.");
        }    
        
        //creatie nieuwe geometrie
        addObjectArea(dataSetName, lineTransformed);

        //update functie-waardes
        this.getInventarisatiePanel().getDetailPanel().getUpdatePanel().updateFunctionColumns(functionValues);
        Message.print("InventorySuiteClient", "Created area item");
        return true;
    }

    /**
     * Update Polygon/Area-Geometry of inventory item. If failed, exception is thrown.
     * @param sourceCRS - The CRS of the contour of the line (in java: view crs)
     * @param contour - The actual geometry with is created in this method
     * @return always true
     * @throws Exception - depends on the specific error
     */
    public boolean updateItemArea(String sourceCRS, SPath contour) throws Exception {
        //er is geen CHECK op sourceCRS == getApplicationCRS()
        Message.print("InventorySuiteClient", "Update area item");
        if (spatialObjectType!=6)
        {
            throw new RuntimeException("Cannot update area item : Dataset of incompatible type ("+SpatialObjectUtil.describeType(spatialObjectType)+").");
        }
        else if (activeDataSetName==null)
        {
            throw new RuntimeException("Cannot update area item : Dataset of incompatible CRS ("+activeDataSetName+").");
        }
        
        //controle : contour is niet null
        if (contour==null) {
            throw new RuntimeException("Cannot create area item : No valid contour.");
        }
        else if(!contour.isClosed())
        {
            // As in createItemArea, the caller's contour is closed in place before it is
            // transformed.
            contour.close();
        }
        //en projectie naar CRS DB van contour
        SPath lineTransformed=contourTo(sourceCRS, contour, activeDataSetName);
        if (lineTransformed==null) {
            Message.printError("InventorySuiteClient", "Failed to transform contour from "+sourceCRS+" to "+activeDataSetName);
        }

        //controle : transformatie contour is klopt (niet op NULL)
        if (lineTransformed == null) {
            throw new RuntimeException("Cannot update area item : No valid contour.");
        }    
        
        //update geometrie
        updateObjectArea(objectTheme, dataSetName, objectId, lineTransformed);

        Message.print("InventorySuiteClient", "Updated area item");
        return true;
    }

    /** Updating geometry of a polygon/area in a particular layer.
     *  It is possible that the dataset is from another type then the user might expect (point instead of a polygon for example).
     *  AiM will not check if the dataset is of the same type.
     *  AiM will not check if the crs directly from the database is the same as the input crs. 
     *  So, in every method that uses the updateItemArea method, it is the responsability of the calling side to take care of this.
     *  [every beginning of a plugin is a good moment to check this]
     * 
     * @param sourceCRS - CRS of the geometry that will be created here. This should be == the view/java CRS.
     * @param contour - the contour of the polygon
     * @param themeThema - The name of the theme
     * @param dataSetName - The name of the dataset relevant for this table in the database
     * @param idObject - AimObjID of the geometry that must be updated
     * @return true - the polygon has been updated succesfully
     * @throws Exception - depends on the specific error
     */
    public boolean updateItemArea(String sourceCRS, SPath contour, String themeThema, String dataSetName, String idObject) throws Exception {
        //er is geen CHECK op sourceCRS == getApplicationCRS()
        Message.print("InventorySuiteClient", "Update area item");
        // Like the point and line overloads, theme, dataset and id come from the arguments. No
        // spatial type check is made, so the caller must pass an area dataset.
        String activeDataSetName=getCRSDataSetByDataSetName(dataSetName);
        if (activeDataSetName==null)
        {
            throw new RuntimeException("Cannot update point item : Dataset of incompatible CRS ("+activeDataSetName+").");
        }

        //controle : contour is niet null
        if (contour==null) {
            throw new RuntimeException("Cannot create area item : No valid contour.");
        }
        else if(!contour.isClosed())
        {
            // The caller's contour is closed in place here too, before the CRS check below can
            // fail.
            contour.close();
        }
        //en projectie naar CRS DB van contour
        SPath lineTransformed=contourTo(sourceCRS, contour, activeDataSetName);

        //controle : transformatie contour is klopt (niet op NULL)
        if (lineTransformed == null) {
            throw new RuntimeException("Cannot update area item : No valid contour.");
        }    
        
        //update geometrie
        updateObjectArea(themeThema, dataSetName, idObject, lineTransformed);
          Message.print("InventorySuiteClient", "Updated area item");
        return true;
    }

  /**
   * Voeg een foto-snapshot toe.
   */
  public void addPhotoSnapshot() {

    // The tool and the extension are tried one after the other, each in its own try, so a failure
    // in one still lets the other add its photo.
    GPSPhotography tool;
    if ((tool = getGPSPhotographyTool()) != null) {
      try {
        // Voeg foto toe aan inventarisatie object
        gpsPhotographyTool.setFotoInInventarisatieSuite(objectTheme, objectId,
            tool.getSelectedPhoto());
      } catch (Exception e) {
        Message.printError("InventorySuiteClient", e, "Error adding photo snapshot (Tool)");
      }
    }

    I_GPSPhotography photoExtension;
    if ((photoExtension = getGPSPhotographyExtension()) != null) {
      try {
        // Voeg foto toe aan inventarisatie object
        gpsPhotographyExtension.setFotoInInventarisatieSuite(objectTheme, objectId,
            (Photo) (Object) photoExtension.getPhotoList().getSelectedPhoto());
      } catch (Exception e) {
        Message.printError("InventorySuiteClient", e, "Error adding photo snapshot (Extension)");
      }
    }
  }

  /**
   * Removes every regular file in the directory whose name starts with the prefix. The cyclo entry
   * is removed before the file, so a failed removal leaves the file on disk. Subdirectories are
   * skipped.
   */
  private void removePhotoCycloFiles(String theme, String selectedObjectId, File directory,
                                     String prefix) throws Exception {
    File[] files = directory.listFiles();
    for (int i = 0; i < files.length; i++) {
      File file;
      if ((file = files[i]).isFile()) {

        String name = file.getName();
        if (name.startsWith(prefix)) {
          removePhotoCyclo(theme, selectedObjectId, name);
          file.delete();
        }
      }
    }
  }

  /**
   * Generate a measure result snapshot.
   * @param application Application
   */
  public static boolean getGenerateMeasureSnapshot(Application application) {
    // Without a mapping extension, measure snapshots count as enabled.
    MappingExtension extension;
    if ((extension = findMappingExtension(application)) != null) {
      return extension.getGenerateMeasureSnapshot();
    }
    return true;
  }

  /**
   * Take a viewer snapshot.
   * @param application Application
   * @param viewer Photo viewer
   * @param overlay Show overlay
   */
  private static BufferedImage takeViewerSnapshot(Application application, IPhotoViewer viewer,
      boolean overlay) {

    // With a mapping extension the snapshot uses its configured pixel size; without one the
    // viewer's fixed snapshot size is used.
    MappingExtension extension;
    if ((extension = findMappingExtension(application)) != null) {
      int w = extension.getSnapshotWidthInPixels();
      int h = extension.getSnapshotHeightInPixels();
      Message.print("InventorySuiteClient", "Get dimension snapshot (w=" + w + ", h=" + h +
         ",o=" + overlay + ")");
      return viewer.getDimensionSnapshot(w, h, overlay, true);
    }
    else {
      Message.print("InventorySuiteClient", "Get fixed snapshot");
      return viewer.getFixedSnapshot(overlay, true);
    }
  }

  /**
   * Bewaar snapshots van de panorama viewer.
   * @param updateSelection Selection update flag
   * @param withTexture Generate texture
   * @param snapshotMode Snapshots only mode
   */
  public void addPanoramaSnapshots(IPanoramaViewer panoramaViewer, boolean updateSelection,
                                   boolean withTexture, boolean snapshotMode) {

    Message.printDebug("InventorySuiteClient", "addPanoramaSnapshots (" + updateSelection + ")");

    try {
      // Verificatie object-id en thema uitvoeren?
      String selectedObjectId = getVerifyInventory() ?
          getSelectedObjectId() : objectId;

      // Object-id gevonden?
      if (selectedObjectId == null) {
        Message.printError("InventorySuiteClient", "No object id found!");
        return;
      }

      // Controleer: bestaat inventarisatie directory?
      String dataDir = buildPath(selectedObjectId);
      File invDir;
      // mkdir creates only the last path element, so the parent directory must already exist.
      if (!(invDir = new File(dataDir)).exists()) {
        if (!invDir.mkdir()) {
          Message.printError("InventorySuiteClient",
             "Can't create directory '" + invDir.getPath() + "'" );
          return;
        }
      }

      // Naam van snapshots
      String measurePrefix = AssetInventoryNames.getMeasurePrefixName(selectedObjectId);
      String texturePrefix = AssetInventoryNames.getTexturePrefixName(selectedObjectId);

      // Verwijder alle wel bestaande measure en texture snapshots
      if (!snapshotMode) {
        removePhotoCycloFiles(objectTheme, selectedObjectId, invDir, measurePrefix);
        removePhotoCycloFiles(objectTheme, selectedObjectId, invDir, texturePrefix);
      }

      // Generate measure image?
      if (snapshotMode || getGenerateMeasureSnapshot(application)) {

        // Haal panorama viewer op
        File file = null;
        if (panoramaViewer == null) {
          panoramaViewer = PanoramaExtensionUtils.getDefaultPanoramaViewer(application);
        }

        // View succesvol opgehaald?
        if (panoramaViewer != null) {

          // Overlay mode
          Application app;
          MappingExtension extension;
          // Overlay mode 1 takes one image with overlay, 2 takes two images (with and without
          // overlay), and any other value takes one image without. It is 0 when there is no
          // mapping extension.
          int overlayMode = (extension = findMappingExtension(app = getApplication())) != null ?
              extension.getSnapshotOverlay() : 0;

          Message.print("InventorySuiteClient", "Snapshot overlay option = " + overlayMode);
          boolean overlay = (overlayMode == 1);
          boolean duplicate = (overlayMode == 2);

          Coord2dDouble coordinate;
          String crs;

          // Loop door alle foto-objecten heen
          int count = panoramaViewer.getPhotoViewerCount();
          for (int i = 0; i < count; i++) {

            IPhotoViewer photoViewer;
            if ((photoViewer = panoramaViewer.getPhotoViewer(i)) != null) {
              boolean photoLocation = false;

              String photoId = photoViewer.getPhotoId();
              Message.print("InventorySuiteClient", "Photo-id : " + photoId);
              // A viewer with no photo id has no map object, so the view position and view CRS are
              // used instead of the object's centroid and dataset CRS.
              if (photoId == null) {
                photoLocation = true;
              }

              if (photoLocation) {
                OPoint3D viewPosition = photoViewer.getSpatialViewer().getViewPosition();
                coordinate = new Coord2dDouble(viewPosition.getX(), viewPosition.getY());
                crs = photoViewer.getSpatialViewer().getViewCRS();
              }
              else {
                // Haal coordinaat en CRS van opgehaald object op
                coordinate = photoViewer.getMapObject().getObject().getSpatialObject().getCentroid();
                crs =
                    photoViewer.getMapObject().getDataSet().getDataSetDescription().getCRS();
              }
              // Coordinaat opgehaald?
              if (coordinate == null) {
                Message.print("InventorySuiteClient", "Coordinate is 'null'");
              }
              else {
                // Pan en fov
                double pan = photoViewer.getPan();
                double fov = photoViewer.getFOV();

                // One timestamp and one WGS coordinate are shared by all images taken for this
                // viewer.
                String now = AttributeContentTypes.getDateFormat().format(new Date());
                com.torvibex.orbit.core.coordinate.Coordinate coordWGS = coordToWGS(crs,
                    coordinate);

                if (snapshotMode) {
                  String snapshotPrefix = AssetInventoryNames.getSnapshotPrefixName(selectedObjectId);
                  if (!duplicate) {
                    BufferedImage image = takeViewerSnapshot(getApplication(), photoViewer, overlay);

                    File snapshotFile = AssetUtils.getNextImageFile(invDir, snapshotPrefix);
                    Message.print("InventorySuiteClient", "Location image (snapshot) : " +
                        snapshotFile.getPath());
                    String photoName = snapshotFile.getName();
                    // 'file' records the image the photo panel shows at the end. Across the loop
                    // the last assignment wins.
                    file = setCycloUitsnede(objectTheme, selectedObjectId, photoName, true, pan, fov,
                        now, coordWGS, snapshotFile.getPath(), image, photoLocation);
                  }
                  else {
                    BufferedImage image =
                        takeViewerSnapshot(getApplication(), photoViewer, true);

                    // A new file name is requested for each image, so the two copies do not
                    // overwrite each other.
                    File snapshotFile = AssetUtils.getNextImageFile(invDir, snapshotPrefix);
                    Message.print("InventorySuiteClient",
                        "Location image (snapshot with overlay) : " + snapshotFile.getPath());
                    String photoName = snapshotFile.getName();
                    // In duplicate snapshot mode the panel gets the overlay image. The image
                    // without overlay is stored but not assigned to 'file'.
                    file = setCycloUitsnede(objectTheme, selectedObjectId, photoName, true, pan, fov,
                        now, coordWGS, snapshotFile.getPath(), image, photoLocation);

                    image = takeViewerSnapshot(getApplication(), photoViewer, false);

                    snapshotFile = AssetUtils.getNextImageFile(invDir, snapshotPrefix);
                    Message.print("InventorySuiteClient",
                        "Location image (snapshot without overlay) : " + snapshotFile.getPath());
                    photoName = snapshotFile.getName();
                    setCycloUitsnede(objectTheme, selectedObjectId, photoName, true, pan, fov,
                        now, coordWGS, snapshotFile.getPath(), image, photoLocation);
                  }
                }
                else {
                  if (!duplicate) {

                    BufferedImage image = takeViewerSnapshot(getApplication(), photoViewer, overlay);
                    // foto snapshot toevoegen aan inventarisatie object
                    File snapshotFile = AssetUtils.getNextImageFile(invDir, measurePrefix);
                    Message.print("InventorySuiteClient", "Location image (measure) : " +
                        snapshotFile.getPath());
                    String photoName = snapshotFile.getName();
                    file = setCycloUitsnede(objectTheme, selectedObjectId, photoName, true, pan, fov,
                        now, coordWGS, snapshotFile.getPath(), image, photoLocation);
                  }
                  else {

                    BufferedImage image = takeViewerSnapshot(getApplication(), photoViewer, true);
                    // foto snapshot toevoegen aan inventarisatie object
                    File snapshotFile = AssetUtils.getNextImageFile(invDir, measurePrefix);
                    Message.print("InventorySuiteClient",
                        "Location image (measure with overlay) : " + snapshotFile.getPath());
                    String photoName = snapshotFile.getName();
                    // In duplicate measure mode the overlay image is not assigned to 'file'. The
                    // image without overlay, stored next, is the one shown.
                    setCycloUitsnede(objectTheme, selectedObjectId, photoName, true, pan, fov,
                        now, coordWGS, snapshotFile.getPath(), image, photoLocation);

                    // Create measure snapshot without overlay.
                    image = takeViewerSnapshot(getApplication(), photoViewer, false);

                    // foto snapshot toevoegen aan inventarisatie object
                    snapshotFile = AssetUtils.getNextImageFile(invDir, measurePrefix);
                    Message.print("InventorySuiteClient",
                        "Location image (measure without overlay) : " + snapshotFile.getPath());
                    photoName = snapshotFile.getName();
                    file = setCycloUitsnede(objectTheme, selectedObjectId, photoName, true, pan, fov,
                        now, coordWGS, snapshotFile.getPath(), image, photoLocation);
                  }
                }

                // Generate texture?
                if (withTexture) {
                  // The texture image is stored next to the measure images under its own prefix.
                  // It never becomes the image the panel shows.
                  Project project = panoramaViewer.getProject();
                  BufferedImage image = TextureUtils.getTexture(measureManager, project, photoViewer);

                  // foto snapshot toevoegen aan inventarisatie object
                  File snapshotFile = AssetUtils.getNextImageFile(invDir, texturePrefix);
                  Message.print("InventorySuiteClient", "Location image (texture) : " +
                      snapshotFile.getPath());
                  String photoName = snapshotFile.getName();
                  setCycloUitsnede(objectTheme, selectedObjectId, photoName, true,
                      pan, fov, now, coordWGS, snapshotFile.getPath(), image, photoLocation);
                }
              }
            }
          }
        }

        // Toon laatste snapshot in het fotopanel
        getPhotoPanel().setDirectory(file);
      }
      else {
        // With measure snapshots disabled, the panel shows the directory and the method returns
        // before the detail panel, selection, labels and map are updated.
        Message.printWarning("InventorySuiteClient", "Generate measure snapshots is disabled!");
        getPhotoPanel().setDirectory(invDir);
        return;
      }

      // Haal dataSet-naam op
      String dataSetName = getDataSetNameByTheme(objectTheme);
      // Toon inventarisatie aan de hand van het thema, de inventarisatie (id) en of er een
      // snapshot is.
      getDetailPanel().getUpdatePanel().toonInventaris(objectTheme, selectedObjectId, true);

      // Verwerking selectie toegestaan?
      if (updateSelection) {
        // Without updateSelection the wrapper from an earlier selection is reused. It may belong
        // to a different object than selectedObjectId.
        objectWrapper = findObject(dataSetName, selectedObjectId);
      }
      // Object wrapper gevonden?
      if (objectWrapper != null) {
        // Positie:
        setPositieInventarisatie(objectWrapper.getObject());
        // Lijst met foto's en cyclo-uitsnedes:
        setLijstMetFotosCyclos(objectTheme, selectedObjectId, objectWrapper.getObject());
        // Doorgeven selectie aan selectie-tool
        getClientManager().getSelectedObjectList().replace(new ObjectWrapper[]{objectWrapper});
        // Genereren Query
        getClientManager().getQueryObjectList().replace(new ObjectWrapper[]{objectWrapper});
      }

      // Labels setzen...
      setLabels(objectTheme, selectedObjectId);
      // Vernieuwen kaart
      repaintMap();
    }
    catch (Exception e) {
      // Errors are only logged. Images written before the failure stay on disk and the caller
      // cannot tell that the call failed.
      Message.printError("InventorySuiteClient", e, "An error occurred while saving panorama " +
          "snapshots.");
    }
  }

  /**
   * Copy a path into the given coordinate model, keeping only the x and y of each coordinate.
   * @param model Target coordinate model
   * @param from Source path
   * @return 2D path
   */
  private static SPath toTwoDimensionalPath(CoordinateModel model, SPath from) {
    // Builds a new path with the same part count and closed flags, but drops z. Example: (10, 20,
    // 5) becomes (10, 20). The source path is left unchanged.
    SPath to = new SPath(model);
    for (int i = 0; i < from.getPartCount(); i++) {
      SPart fromPart;
      Coordinate[] fromPartCoords = (fromPart = from.getPart(i)).listCoordinates();
      Coordinate[] toCoords = new Coordinate[fromPartCoords.length];
      for (int j = 0; j < fromPartCoords.length; j++) {
        Coordinate coordinate = fromPartCoords[j];
        toCoords[j] = new Coord2dDouble(coordinate.getX(), coordinate.getY());
      }
      to.addPart(SPart.fromCoordinates(toCoords, fromPart.isClosed()));
    }
    return to;
  }

  /**
   * Voeg een vlak-object toe.
   *
   * @param paths Geometrie van het object
   */
  public void addObjectArea(String dset, SPath paths) throws Exception {
    // Adds one area with the standard attributes and makes it the current object. The dataset name
    // must exist.
    I_DataSet dataSet;
    if ((dataSet = getOrbitClient().findDataSet(dset)) == null) {
      throw new RuntimeException("Cannot find dataset '" + dset + "'");
    }

    ModelDefinition modelDef = dataSet.getModelDefinition(MODEL_ID);
    SPath[] spaths;
    if (modelDef.getCoordinateModel().hasComponent("z")) {
      Message.print("InventorySuiteClient", "Add object area : 3D-model");
      // In a 3D model the caller's path is changed in place. In a 2D model a converted copy is
      // used and the caller's path is not touched.
      paths.changeCoordinateModel(modelDef.getCoordinateModel());
      spaths = new SPath[]{paths};
    }
    else {
      Message.print("InventorySuiteClient", "Add object area : 2D-model");
      SPath convertedSPath =
          toTwoDimensionalPath(modelDef.getCoordinateModel(), paths);
      spaths = new SPath[]{convertedSPath};
    }

    // Maak nieuw attribuut-array aan
    Date now = new Date();
    String timeStamp = TIMESTAMP_FORMAAT.format(now);
    String user = Start.getUsername();
    // The value order must match aimAttributeNames: create time, last-modified time, last-modified
    // user, create user, ref id.
    Object[] data = new Object[]{
      // Nu...
      timeStamp, timeStamp,
      // Gebruiker
      user, user,
      // Object-id
      "0"
    };
    Object[][] attributes = {data};

    // Creeer nieuw element
    String attrSetDef = getAttributeSetDefinitionName(modelDef);
    long[] ids = AreaOperations.addObjects(dataSet, MODEL_ID, attrSetDef, aimAttributeNames,
        null, objectIdAttributeNames, spaths, attributes);

    // Get OG_OBJ_ID
    long id = ids[0];
    if (localMode) {
      // In local mode the id returned by ovfManager replaces the generated id. This must happen
      // before setObjectId so the panels get the final id.
      id = ovfManager.updateOG_OBJ_ID(dset, id);
    }
    setObjectId("" + id, true);
    inventarisatiePanel.getZoekPanel().refreshZoekPanel();

    // Verander dataSet: dataset bevat verandering
    dataSet.fireChangeEvent();

    // Local mode: save dataset
    if (localMode) {
      ovfManager.saveDataSet(dset);
    }
  }

  /**
   * Imports many areas with caller-supplied attribute names and rows, one row per path. Ids are
   * not read back, the current object is left unchanged, and in local mode the object id is not
   * rewritten.
   */
  public void importObjectArea(I_DataSet dataSet, String[] m_attributeName,
      Object[][] m_attributeData, SPath[] m_paths) throws Exception {

    ModelDefinition modelDef = dataSet.getModelDefinition(1L);
    SPath[] spaths = new SPath[m_paths.length];
    if (modelDef.getCoordinateModel().hasComponent("z")) {
      // In a 3D model the caller's paths are changed in place and placed in the new array as the
      // same objects.
      for (int i = 0; i < m_paths.length; i++) {
        spaths[i] = m_paths[i];
        spaths[i].changeCoordinateModel(modelDef.getCoordinateModel());
      }
    }
    else {
      for (int i = 0; i < m_paths.length; i++) {
        spaths[i] = toTwoDimensionalPath(modelDef.getCoordinateModel(), m_paths[i]);
      }
    }
    // Creeer nieuw element
    String attrSetDef = getAttributeSetDefinitionName(modelDef);
    AreaOperations.addObjects(dataSet, MODEL_ID, attrSetDef, m_attributeName, null,
        objectIdAttributeNames, spaths, m_attributeData);

    // Verander dataSet: dataset bevat verandering
    dataSet.fireChangeEvent();

    // Local mode: save dataset
    if (localMode) {
      ovfManager.saveDataSet(dataSet.getDataSetName());
    }
  }

  /**
   * Voeg een lijn-object toe.
   *
   * @param paths Geometrie van het object
   */
  public void addObjectLine(String dset, SPath paths) throws Exception {
    // Same steps as addObjectArea, but for a line. The model definition is looked up with 1L.
    I_DataSet dataSet;
    if ((dataSet = getOrbitClient().findDataSet(dset)) == null) {
      throw new RuntimeException("Cannot find dataset '" + dset + "'");
    }

    ModelDefinition modelDef = dataSet.getModelDefinition(1L);
    SPath[] spaths;
    if (modelDef.getCoordinateModel().hasComponent("z")) {
      Message.print("InventorySuiteClient", "Add object line : 3D-model");
      paths.changeCoordinateModel(modelDef.getCoordinateModel());
      spaths = new SPath[]{paths};
    }
    else {
      Message.print("InventorySuiteClient", "Add object line : 2D-model");
      SPath convertedSPath =
          toTwoDimensionalPath(modelDef.getCoordinateModel(), paths);
      spaths = new SPath[]{convertedSPath};
    }

    // Maak nieuw attribuut-array aan
    Date now = new Date();
    String timeStamp = TIMESTAMP_FORMAAT.format(now);
    String user = Start.getUsername();
    Object[] data = new Object[]{
      // Nu...
      timeStamp, timeStamp,
      // Gebruiker
      user, user,
      // Object-id
      "0"
    };
    Object[][] attData = {data};

    // Creeer nieuw element
    String attrSetDef = getAttributeSetDefinitionName(modelDef);
    long[] ids = LineOperations.addObjects(dataSet, MODEL_ID, attrSetDef, aimAttributeNames,
        null, objectIdAttributeNames, spaths, attData);

    // Get OG_OBJ_ID
    long id = ids[0];
    if (localMode) {
      id = ovfManager.updateOG_OBJ_ID(dset, id);
    }
    setObjectId("" + id, true);
    inventarisatiePanel.getZoekPanel().refreshZoekPanel();

    // Verander dataSet: dataset bevat verandering
    dataSet.fireChangeEvent();

    // Local mode: save dataset
    if (localMode) {
      ovfManager.saveDataSet(dset);
    }
  }

  /**
   * Line counterpart of importObjectArea, with the same rules for attributes, ids and in-place
   * changes to the paths.
   */
  public void importObjectLine(I_DataSet dataSet, String[] m_attributeName,
      Object[][] m_attributeData, SPath[] m_paths) throws Exception {

    ModelDefinition modelDef = dataSet.getModelDefinition(1L);
    SPath[] spaths = new SPath[m_paths.length];
    if (modelDef.getCoordinateModel().hasComponent("z")) {
      for (int i = 0; i < m_paths.length; i++) {
        spaths[i] = m_paths[i];
        spaths[i].changeCoordinateModel(modelDef.getCoordinateModel());
      }
    }
    else {
      for (int i = 0; i < m_paths.length; i++) {
        spaths[i] = toTwoDimensionalPath(modelDef.getCoordinateModel(), m_paths[i]);
      }
    }
    // Creeer nieuw element
    String attrSetDef = getAttributeSetDefinitionName(modelDef);
    LineOperations.addObjects(dataSet, MODEL_ID, attrSetDef, m_attributeName, null,
        objectIdAttributeNames, spaths, m_attributeData);

    // Verander dataSet: dataset bevat verandering
    dataSet.fireChangeEvent();

    // Local mode: save dataset
    if (localMode) {
      ovfManager.saveDataSet(dataSet.getDataSetName());
    }
  }

  /**
   * Voeg een punt-object toe.
   *
   * @param coordinates Coordinaat-array
   */
  public void addObjectPoint(String dset, Coordinate[] coordinates) throws Exception {

    // Adds one point object from the given coordinates and makes it the current object.
    I_DataSet dataSet;
    if ((dataSet = getOrbitClient().findDataSet(dset)) == null) {
      throw new RuntimeException("Cannot find dataset '" + dset + "'");
    }

    Date now = new Date();
    String timeStamp = TIMESTAMP_FORMAAT.format(now);
    String user = Start.getUsername();
    Object[] data = new Object[]{
      // Nu...
      timeStamp, timeStamp,
      // Gebruiker
      user, user,
      // Object-id
      "0"
    };
    Object[][] attData = {data};

    ModelDefinition modelDef = dataSet.getModelDefinition(MODEL_ID);

    Coordinate[] coords = new Coordinate[coordinates.length];
    // In a 3D model the coordinates are copied by reference and not moved to the model's
    // coordinate model, unlike area and line paths.
    if (modelDef.getCoordinateModel().hasComponent("z")) {
      Message.print("InventorySuiteClient", "Add object point : 3D-model");
      for (int i = 0; i < coords.length; i++) {
        coords[i] = coordinates[i];
      }
    }
    else {
      Message.print("InventorySuiteClient", "Add object point : 2D-model");
      for (int i = 0; i < coords.length; i++) {
        Coordinate coordinate = coordinates[i];
        // For a 2D model only x and y are kept. Example: (10, 20, 5) becomes (10, 20).
        coords[i] = new Coord2dDouble(coordinate.getX(), coordinate.getY());
      }
    }

    // Creeer nieuw point object
    String attrSetDef = getAttributeSetDefinitionName(modelDef);
    long[] ids = PointOperations.addObject(dataSet, MODEL_ID, attrSetDef, aimAttributeNames, null,
        objectIdAttributeNames, coords, attData);

    // Get OG_OBJ_ID
    long id = ids[0];
    if (localMode) {
      id = ovfManager.updateOG_OBJ_ID(dset, id);
    }
    setObjectId("" + id, true);
    inventarisatiePanel.getZoekPanel().refreshZoekPanel();

    // Verander dataSet: dataset bevat verandering
    dataSet.fireChangeEvent();

    // Local mode: save dataset
    if (localMode) {
      ovfManager.saveDataSet(dset);
    }
  }
    
    /**
     * Imports point objects into the given dataset.
     *
     * @param ds The dataset to which importing
     * @param attributeNames The inventory attribute names
     * @param values The inventory attribute values
     * @param points The input coordinates
     */
    @Override
    public void importObjectPoint(I_DataSet ds, String[] attributeNames, Object[][] values, Coordinate[] points) throws Exception {
        ModelDefinition md = ds.getModelDefinition(MODEL_ID);
        
        //validation of coordinates
        Coordinate[] newPoints = new Coordinate[points.length];
        // Without a Z component, new 2D coordinates holding only X and Y are built. With Z, the
        // caller's coordinate objects are passed on as they are, and only the array is new.
        if (md.getCoordinateModel().hasComponent("z")){

            for (int i = 0; i < points.length; i++) {
                newPoints[i] = points[i];
            }
        }
        else{
            for (int i = 0; i < points.length; i++) {
                newPoints[i] = new Coord2dDouble(points[i].getX(),points[i].getY());
            }
        }
        
        String attribsetName = getAttributeSetDefinitionName(md);

        PointOperations.addObjects(ds, MODEL_ID, attribsetName, attributeNames, null, objectIdAttributeNames, newPoints, values);

        // Listeners are notified before the local save, so the view shows the import even if the
        // save fails. In local mode every import is written out at once.
        ds.fireChangeEvent();
        if (localMode){
            
            // The dataset is saved by name, so the name must still resolve after the change event.
            ovfManager.saveDataSet(ds.getDataSetName());
        }
    }

    /**
     * Updates an object as an AREA in EDL
     *
     * @param theme The theme name
     * @param dataSetName The dataset name
     * @param OG_OBJ_ID The unique identifier
     * @param path The updated position
     * @throws Exception Throws exception
     */
    @Override
    public void updateObjectArea(String theme, String dataSetName, String OG_OBJ_ID, SPath path) throws Exception {

        // An unknown dataset is an error here, whereas findObject returns null for it.
        I_DataSet ds = getOrbitClient().findDataSet(dataSetName);
        if (ds == null) {
            throw new RuntimeException("Cannot find dataset '" + dataSetName + "'");
        }
        ModelDefinition md = ds.getModelDefinition(MODEL_ID);
        // For a 3D model the given path is converted in place, so the caller's SPath changes. For
        // 2D a separate path is built, and only the local reference is replaced.
        if(md.getCoordinateModel().hasComponent("z")){
            Message.print("InventorySuiteClient","Update object area : 3D-model");
            path.changeCoordinateModel(md.getCoordinateModel());
        }
        else{
            Message.print("InventorySuiteClient","Update object area : 2D-model");
            path = toTwoDimensionalPath(md.getCoordinateModel(),path);
        }
        String attribsetName = getAttributeSetDefinitionName(md);

        AreaOperations.updateSpatialObject(ds, MODEL_ID, attribsetName, objectIdAttributeNames, new Object[] { OG_OBJ_ID }, path);
        // The last-modified stamp is written only after the geometry update returned. If the
        // update throws, the stamp is left as it was.
        updateLastModifiedStamp(dataSetName, theme, OG_OBJ_ID);
        
        ds.fireChangeEvent();
        if (localMode){
            
            ovfManager.saveDataSet(dataSetName);
        }
    }

    /**
     * Updates an object as a LINE in EDL
     *
     * @param theme The theme name
     * @param dataSetName The dataset name
     * @param OG_OBJ_ID The unique identifier
     * @param path The updated position
     * @throws Exception Throws exception
     */
    @Override
    public void updateObjectLine(String theme, String dataSetName, String OG_OBJ_ID, SPath path) throws Exception {

        I_DataSet ds = getOrbitClient().findDataSet(dataSetName);
        if (ds == null) {
            throw new RuntimeException("Cannot find dataset '" + dataSetName + "'");
        }
        ModelDefinition md = ds.getModelDefinition(MODEL_ID);
        if(md.getCoordinateModel().hasComponent("z")){
            Message.print("InventorySuiteClient","Update object line : 3D-model");
            path.changeCoordinateModel(md.getCoordinateModel());
        }
        else{
            Message.print("InventorySuiteClient","Update object line : 2D-model");
            path = toTwoDimensionalPath(md.getCoordinateModel(),path);
        }
        String attribsetName = getAttributeSetDefinitionName(md);

        LineOperations.updateSpatialObject(ds, MODEL_ID, attribsetName, objectIdAttributeNames, new Object[] { OG_OBJ_ID }, path);
        // The order matches the area update: geometry first, then the stamp, the change event and
        // the local save.
        updateLastModifiedStamp(dataSetName, theme, OG_OBJ_ID);
        
        ds.fireChangeEvent();
        if (localMode){
            
            ovfManager.saveDataSet(dataSetName);
        }
    }

    /**
     * Updates an object as a POINT in EDL
     *
     * @param theme The theme name
     * @param dataSetName The dataset name
     * @param OG_OBJ_ID The unique identifier
     * @param points The input coordinates
     * @throws Exception Throws exception
     */
    @Override
    public void updateObjectPoint(String theme, String dataSetName, String OG_OBJ_ID, Coordinate[] points) throws Exception {

        I_DataSet ds = getOrbitClient().findDataSet(dataSetName);
        if (ds == null) {
            throw new RuntimeException("Cannot find dataset '" + dataSetName + "'");
        }
        ModelDefinition md = ds.getModelDefinition(MODEL_ID);
        String attribsetName;
        String tablename = getTableNameByDataSetName(dataSetName);
        //update point with correct z-component.
        if (hasZComponent(dataSetName)){
            for (int i = 0; i < points.length; i++) {
                double zComponent = points[i].getZ();
                Message.print("InventorySuiteClient","Z-component is : " + zComponent);
                // A Z of exactly 0 is treated as missing and replaced by a looked-up value, so a
                // point that really lies at height 0 is also looked up again. The value comes from
                // the module server when online and from the local OVF data in local mode.
                if (zComponent == 0){
                    if (!localMode)
                        zComponent = getZComponent(tablename, theme, OG_OBJ_ID);
                    else{
                        // In local mode OG_OBJ_ID must parse as an int. Any other id throws
                        // NumberFormatException before any point is updated.
                        zComponent = OVFManager.getZComponent(ds, Integer.parseInt(OG_OBJ_ID));
                    }
                    Message.print("InventorySuiteClient","New Z-component is : " + zComponent);
                    // setZ writes into the caller's Coordinate objects, so the caller sees the
                    // corrected heights after this call.
                    points[i].setZ(zComponent);
                }
            }
            attribsetName = getAttributeSetDefinitionName(md);
            PointOperations.updateSpatialObject(ds, MODEL_ID, attribsetName, objectIdAttributeNames, new Object[] { OG_OBJ_ID }, points);
        }else {
            // Z is dropped here, so a 2D dataset never receives a third component.
            Coordinate[] newPoints = new Coordinate[points.length];
            for (int i = 0; i < points.length; i++) {
                Coordinate coordinate = points[i];
                newPoints[i] = new Coord2dDouble(coordinate.getX(),coordinate.getY());
            }
            attribsetName = getAttributeSetDefinitionName(md);

            PointOperations.updateSpatialObject(ds, MODEL_ID, attribsetName, objectIdAttributeNames, new Object[] { OG_OBJ_ID }, newPoints);
        }
        updateLastModifiedStamp(dataSetName, theme, OG_OBJ_ID);

        ds.fireChangeEvent();
        if (localMode){
            
            ovfManager.saveDataSet(dataSetName);
        }
    }

    /**
     * Checks if the dataset has a geometry component "Z".
     *
     * @param dataSetName The dataset name
     * @return Returns true if the geometry has a Z component
     */
    public boolean hasZComponent(String dataSetName) throws Exception{
        I_DataSet ds = getOrbitClient().findDataSet(dataSetName);
        if (ds == null) {
            // A missing dataset counts as having no Z, so callers take the 2D branch for it.
            return false;
        }
        ModelDefinition md = ds.getModelDefinition(MODEL_ID);
        if(md.getCoordinateModel().hasComponent("z"))
            return true;
        return false;
    }

    /**
     * Asks the ModuleServer for the correct Z-component per point
     *
     * @param tablename The table name
     * @param theme The theme name
     * @param OG_OBJ_ID The object id
     * @return Correct Z-component from ModuleServer
     */
    public double getZComponent(String tablename, String theme, String OG_OBJ_ID) throws Exception{

        final String userId = getServerLogin().getLoginId();
        // The request is positional, with six slots set by index. The reply carries the Z value as
        // a double in its slot 0.
        DataObject dobj = new DataObject(6);
            dobj.setInt(0, 20);		// actionKey
            dobj.setString(1, userId);	// login id
            dobj.setString(2, getDataSetNameByTheme(theme));
            dobj.setString(3, tablename);
            dobj.setString(4, theme);
            dobj.setString(5, OG_OBJ_ID);
            
        // The busy cursor is shown only while the blocking server call runs.
        CursorManager.setBusyCursor();

        dobj = moduleServer.process(getGemeenteNIS(), dobj);

        CursorManager.clearBusyCursor();

        //ZComponent
        return dobj.getDouble(0);
    }

    /**
     * Finds an object in the EDL.
     *
     * @param dataSetName The dataset
     * @param OG_OBJ_ID The unique identifier of the object
     * @return The object if found, null otherwise
     */
    public ObjectWrapper findObject(String dataSetName, String OG_OBJ_ID) throws Exception {

        /*
         * Little check up
         */
        if (dataSetName == null) {
            return null;
        }
        if (OG_OBJ_ID == null) {
            return null;
        }

        /*
         * Get the I_DataSet
         */
        I_DataSet ds = getOrbitClient().findDataSet(dataSetName);
        if (ds == null) {
            return null;
        }

        /*
         * Get the theme
         */
        String theme = getThemeByDataSetName(dataSetName);
        if (theme == null) {
            return null;
        }
        Message.printDebug("InventorySuiteClient", "findObject(" + dataSetName + "," + theme + "," + OG_OBJ_ID + ")");

        /*
         * API verwacht ModelDefinition voor finden
         */
        ModelDefinition md = ds.getModelDefinition(MODEL_ID);
        String attribsetName = getAttributeSetDefinitionName(md);

        /*
         * Create an attributes array
         */
        Object[] attrs = new Object[] { OG_OBJ_ID };

        /*
         * Get the spatial object
         */
        int t = getSpatialObjectTypeByDataSetName(dataSetName);
        SpatialInformationObject obj = null;
        // The type codes are 1 for point, 6 for area and 5 for line. Any other value throws
        // instead of returning null. This includes the 0 given when the dataset has no model
        // definition.
        if (t == 1) {
            obj = PointOperations.findObject(ds, MODEL_ID, attribsetName, objectIdAttributeNames, attrs);
            if (obj == null) {
                return null;
            }
            return new ObjectWrapper(ds, ds.getModelDefinition(1), obj);
        } else if (t == 6) {
            obj = AreaOperations.findObject(ds, MODEL_ID, attribsetName, objectIdAttributeNames, attrs);
            if (obj == null) {
                return null;
            }
            return new ObjectWrapper(ds, ds.getModelDefinition(1), obj);
        } else if (t == 5) {
            obj = LineOperations.findObject(ds, MODEL_ID, attribsetName, objectIdAttributeNames, attrs);
            if (obj == null) {
                return null;
            }
            return new ObjectWrapper(ds, ds.getModelDefinition(1), obj);
        } else {
            throw new IllegalArgumentException("Spatial type is not LINE, AREA or POINT! : Type is " + t);
        }
    }

    /**
     * Get OG_OBJ_ID from an ObjectWrapper.
     *
     * @param md Model definition is used to get the attributeset name.
     * @param obj The ObjectWrapper where we want the OG_OBJ_ID.
     * @return Returns the OG_OBJ_ID as a String value. Return null if obj or OG_OBJ_ID is null.
     */
    public static String getOG_OBJ_ID(ModelDefinition md, ObjectWrapper obj) {
        // A null wrapper and a null id both give null. Otherwise the id is returned in its string
        // form.
        if (obj == null) {
            return null;
        }
        Object oid = getOG_OBJ_ID(md, obj.getObject());
        if (oid == null) {
            return null;
        }
        return oid.toString();
    }

    /**
     * Returns the name of the attribute set with id ATTRIBUTESET_ID in the ModelDefinition.
     *
     * @param md The ModelDefinition.
     * @return The name of that attribute set or "Attributes" if it is not found.
     */
    public static String getAttributeSetDefinitionName(ModelDefinition md) {
        // The name "Attributes" is used when no attribute set has ATTRIBUTESET_ID.
        AttributeSetDefinition dsd = md.findAttributeSetId(ATTRIBUTESET_ID);
        if (dsd == null) {
            return "Attributes";
        }
        return dsd.getName();
    }

    /**
     * Get OG_OBJ_ID from a SpatialInformationObject.
     *
     * @param md Model definition is used to get the attributeset name.
     * @param obj The SpatialInformationObject where we want the OG_OBJ_ID.
     * @return Returns the OG_OBJ_ID value, or null if obj or OG_OBJ_ID is null.
     */
    public static Object getOG_OBJ_ID(ModelDefinition md, SpatialInformationObject obj) {
        if (obj == null) {
            return null;
        }
        // The id is read from the attribute set named by getAttributeSetDefinitionName, so it
        // follows the same fallback name.
        Object oid = obj.getAttribute(md, getAttributeSetDefinitionName(md), RequiredAttributes.OG_OBJ_ID);
        if (oid == null) {
            return null;
        }
        return oid;
    }

    /**
     * Returns the value of the given attribute of a SpatialInformationObject.
     *
     * @param md Model definition is used to get the attributeset name.
     * @param obj The SpatialInformationObject
     * @param attributeName The attribute name
     * @return The attribute value
     */
    public static Object getAttributeValue(ModelDefinition md, SpatialInformationObject obj, String attributeName) {
        return obj.getAttribute(md, getAttributeSetDefinitionName(md), attributeName);
    }

    /**
     * Returns the user name of the OG_OBJ_ID attribute.
     *
     * @param md The ModelDefinition
     * @return The user name of the attribute, or the default one if it is not found
     */
    public static String getUsernameOG_OBJ_ID(ModelDefinition md) {
        // There are three fallbacks to the default name: no attribute set, no OG_OBJ_ID attribute
        // in it, or no user name on that attribute.
        String defaultName = SystemAttributesNaming.USERNAME_OG_OBJ_ID;
        AttributeSetDefinition dsd = md.findAttributeSetId(ATTRIBUTESET_ID);
        if (dsd == null) {
            return defaultName;
        }
        AttributeDefinition attributeDefinition = dsd.find(RequiredAttributes.OG_OBJ_ID);
        if (attributeDefinition == null) {
            return defaultName;
        }
        String userName = attributeDefinition.getUserName();
        if (userName == null) {
            userName = defaultName;
        }
        return userName;
    }

    /**
     * Returns the theme of the given object, if the object is found in its dataset.
     *
     * @param obj The ObjectWrapper
     * @return The theme name, or null if not found
     */
    private String getThemeByObject(ObjectWrapper obj) {
        if (obj == null) {
            return null;
        }
        try {
            String dataSetName = obj.getDataSetName();
            if (dataSetName == null) {
                return null;
            }
            I_DataSet ds = getOrbitClient().findDataSet(dataSetName);
            if (ds == null) {
                return null;
            }
            String theme = getThemeByDataSetName(dataSetName);
            if (theme == null) {
                return null;
            }
            ModelDefinition[] mds = ds.getModelDefinitions();
            if (mds == null || mds.length == 0) {
                return null;
            }
            // This uses the first model definition, not a lookup by MODEL_ID. The object's id is
            // read and the object is searched again, so a wrapper whose object is no longer in the
            // dataset gives null.
            ModelDefinition md = mds[0];
            String oid = getOG_OBJ_ID(md, obj);
            if (oid == null) {
                return null;
            }
            String attribsetName = getAttributeSetDefinitionName(md);
            int t = md.getSpatialObjectType();
            if (t == 1) {
                if (PointOperations.findObject(ds, MODEL_ID, attribsetName, objectIdAttributeNames, new Object[] { oid }) == null) {
                    return null;
                }
                return theme;
            }
            if (t == 6) {
                if (AreaOperations.findObject(ds, MODEL_ID, attribsetName, objectIdAttributeNames, new Object[] { oid }) == null) {
                    return null;
                }
                return theme;
            }
            if (t != 5) {
                return null;
            }
            if (LineOperations.findObject(ds, MODEL_ID, attribsetName, objectIdAttributeNames, new Object[] { oid }) != null) {
                return theme;
            }
            return null;
        } catch (Exception ex) {
            Message.printError("InventorySuiteClient", ex, "Error while get theme by object.");
            return null;
        }
    }

    /**
     * Sets the labels of the panels.
     *
     * @param theme The theme name
     * @param label The label text
     */
    public void setLabels(String theme, String label) {
        // The panels show the theme's description, not the theme name itself.
        String description = getDescriptionByTheme(theme);
        fotoPanel.setLabelPanel(description, label);
        documentenPanel.setLabelPanel(description, label);
        detailPanel.setLabelPanel(description, label);
        pointCloudPanel.setLabelPanel(description, label);
    }

    /**
     * Enables or disables the popup menus of the panels.
     *
     * @param enabled True to enable the popup menus
     */
    public void setExtraFunctions(boolean enabled) {
        // Only these three panels are switched; detailPanel keeps its popup state.
        documentenPanel.setPopupMenu(enabled);
        fotoPanel.setPopupMenu(enabled);
        pointCloudPanel.setPopupMenu(enabled);
    }

    /**
     * Selects the dataset group of the inventory.
     */
    public void setDataSetGroupName() {
        String groupsName = getGroupsName();
        if (groupsName == null) {
            return;
        }
        clientManager.selectDataSetGroup(groupsName);
    }

    /**
     * Selects and shows the dataset of the given theme in the dataset list.
     *
     * @param theme The theme name
     */
    public void setDataSetInDataSetList(String theme) {
        // The dataSetName field is set even when the list or the item is missing, so it always
        // holds the dataset of the last requested theme.
        this.dataSetName = getDataSetNameByTheme(theme);
        DataSetList list = clientManager.getDataSetList();
        if (list == null) {
            return;
        }
        DataSetItem item = list.find(this.dataSetName);
        if (item == null) {
            return;
        }
        Message.print("InventorySuiteClient", "DataSetItem : " + item.getDataSetName());
        list.setSelected(item);
        item.setVisible(true);
        list.refreshDisplay();
    }

    /**
     * Fires a change event on the given dataset.
     *
     * @param dataSetName The dataset name
     * @throws Exception Throws exception
     */
    public void fireChangedDataSet(String dataSetName) throws Exception {
        I_DataSet ds = getOrbitClient().findDataSet(dataSetName);
        if (ds == null) {
            throw new RuntimeException("Cannot find dataset '" + dataSetName + "'");
        }
        ds.fireChangeEvent();
    }

    /**
     * Scrolls the dataset list to the top.
     */
    public void scrollToTop() {
        DataSetList list = clientManager.getDataSetList();
        if (list == null) {
            return;
        }
        list.scrollToTop();
    }

    /**
     * Selects and shows the dataset of the given theme in the dataset list,
     * if the theme belongs to one of the given descriptions.
     *
     * @param theme The theme name
     * @param descriptions The theme descriptions
     */
    public void setDataSetList(String theme, ArrayList<String> descriptions) {
        DataSetList list = clientManager.getDataSetList();
        if (list == null) {
            return;
        }
        // Every description whose theme equals the given one selects that dataset. If a matching
        // dataset is not in the list, the method returns without the final refresh.
        for (int i = 0; i < descriptions.size(); i++) {
            String themeByDescription = getThemeByDescription(descriptions.get(i));
            if (theme.equals(themeByDescription)) {
                this.dataSetName = getDataSetNameByTheme(themeByDescription);
                DataSetItem item = list.find(this.dataSetName);
                if (item == null) {
                    return;
                }
                Message.print("InventorySuiteClient", "DataSetItem : " + item.getDataSetName());
                list.setSelected(item);
                item.setVisible(true);
                list.refreshDisplay();
            }
        }
        list.refreshDisplay();
    }

    /**
     * Returns the boxes flag.
     *
     * @return Returns true if boxes are displayed.
     */
    public boolean hasBoxes() {
        return initialized;
    }

    /**
     * Returns the I_DataSet spatial object type.
     *
     * @return Returns 1 for point theme, 5 for line theme and 6 for area theme.
     */
    public int getSpatialObjectType() {
        // 0 means that no spatial object type has been set.
        if (spatialObjectType == null) {
            return 0;
        }
        return spatialObjectType;
    }

    /**
     * Returns the spatial object type.
     *
     * @param dataSetName The name of the dataset
     * @return The spatial object type of the dataset, or 0 if not found
     */
    public int getSpatialObjectTypeByDataSetName(String dataSetName) {
        // This gives 0 for an unknown dataset or one without a model definition.
        ModelDefinition md = getModelDefinition(dataSetName);
        if (md == null) {
            return 0;
        }
        return md.getSpatialObjectType();
    }

    /**
     * Returns the ModelDefinition of the dataset.
     *
     * @param dataSetName The name of the dataset
     * @return Returns the ModelDefinition of the given dataset
     */
    public ModelDefinition getModelDefinition(String dataSetName) {
        I_DataSet ds = getOrbitClient().findDataSet(dataSetName);
        if (ds == null) {
            return null;
        }
        return getModelDefinition(ds);
    }

    /**
     * Returns the ModelDefinition of the dataset.
     *
     * @param ds The I_DataSet
     * @return Returns the ModelDefinition of the given dataset
     */
    public static ModelDefinition getModelDefinition(I_DataSet ds) {
        // A null ds or an empty model definition array makes this throw. Both cases land in the
        // catch below, are logged and give null.
        try {
            ModelDefinition[] mds = ds.getModelDefinitions();
            if (mds == null) {
                return null;
            }
            return mds[0];
        } catch (Exception ex) {
            Message.printError("InventorySuiteClient", ex, "Error while get model definition.");
        }
        return null;
    }

    /**
     * Returns the Coordinate Reference System of the given dataset.
     *
     * @param dataSetName The name of the dataset
     * @return Returns the CRS of the given dataset
     */
    public String getCRSDataSetByDataSetName(String dataSetName) {
        // A missing dataset and any error while reading the description both give null.
        try {
            I_DataSet ds = getOrbitClient().findDataSet(dataSetName);
            if (ds == null) {
                return null;
            }
            return ds.getDataSetDescription().getCRS();
        } catch (Exception ex) {
            Message.printError("InventorySuiteClient", ex, "Error while get the CRS of the dataset.");
        }
        return null;
    }

    /**
     * Checks if the dataset has boxes or not.
     *
     * @param dataSetName The name of the dataset
     * @return Returns true if the given dataset has boxes
     */
    public boolean checkBoxes(String dataSetName) {
        try {
            I_DataSet ds = getOrbitClient().findDataSet(dataSetName);
            if (ds == null) {
                return false;
            }
            // A missing dataset or any error counts as having no boxes.
            return ResourceUtils.isBoxDataSet(ds);
        } catch (Exception ex) {
            Message.printError("InventorySuiteClient", ex, "Error while check boxes.");
        }
        return false;
    }

    /**
     * Get the default value of the given parameter name.
     *
     * @param dataSetName The name of the dataset
     * @param parameterName The name of the parameter
     * @return Default parameter value
     */
    public Object getDefaultParameterValue(String dataSetName, String parameterName) {
        try {
            I_DataSet ds = getOrbitClient().findDataSet(dataSetName);
            if (ds == null) {
                return null;
            }

            Legend legend = ds.getLegend();
            if (legend == null) {
                return null;
            }
            // Only the first legend setup is read. Any missing link from dataset to parameter
            // gives null rather than an error.
            LegendSetup ls = legend.get(0);
            if (ls == null) {
                return null;
            }
            ModifierSet mod = ls.getModifierSet();
            if (mod == null) {
                return null;
            }
            Renderer ren = ls.getRenderer();
            if (ren == null) {
                return null;
            }
            ParameterManager man = ren.getParameterManager();
            if (man == null) {
                return null;
            }
            ParameterDescription pd = man.find(parameterName);
            if (pd == null) {
                return null;
            }
            return mod.getDefaultValue(pd);
        } catch (Exception ex) {
            Message.printError("InventorySuiteClient", ex, "Error while get the default parameter value.");
        }
        return null;
    }

    /**
     * Gives all unique inventory objects ID that are in a SpatialInformationObject.
     *
     * @param md The ModelDefinition of the dataset
     * @param obj The SpatialInformationObject
     * @return Returns all objects values in an array
     */
    public Object[] getObject(ModelDefinition md, SpatialInformationObject obj) {
        // The array always has exactly one element, which is null when the object or its OG_OBJ_ID
        // is missing.
        Object[] result = new Object[1];
        result[0] = getOG_OBJ_ID(md, obj);
        return result;
    }

    /**
     * Removes an object from EDL.
     *
     * @param obj The object that must be removed
     * @return Returns true if the object is successfully removed
     */
    public boolean removeInventoryObject(InventoryObject obj) throws Exception {
        String dataSetName = obj.getDataSetName();
        String OG_OBJ_ID = obj.getObjId();
        return removeInventoryObject(dataSetName, OG_OBJ_ID);
    }

    
    /**
     * Removes an object, its photo records, its documents and its file directory. Returns false
     * without changing anything when an argument is null or no theme, dataset or model definition
     * is found. Spatial types other than 1, 5 and 6 throw, after the panel directories have
     * already been cleared.
     */
    @Override
    public boolean removeInventoryObject(String dataSetName, String objectId) throws Exception
    {
        Message.print("InventorySuiteClient", "Remove inventory-object with datasetname "+dataSetName+" and obj_id "+objectId);
        if(dataSetName==null)
            return false;
        if(objectId==null)
            return false;
        
        //Get the theme:
        String theme = getThemeByDataSetName(dataSetName);
        if(theme==null)
        {
            Message.print("InventorySuiteClient", "No theme found.");
            return false;
        }
        
        
        //Points and pointclouds:
        this.fotoPanel.setDirectory(null);
        // Both panels are pointed away from any directory before the object's files are deleted
        // below.
        this.pointCloudPanel.setDirectory(null);
        
        I_DataSet dataSet = getOrbitClient().findDataSet(dataSetName);
        if(dataSet==null)
        {
            Message.print("InventorySuiteClient", "No dataset found.");
            return false;
        }
        
        ModelDefinition def = getModelDefinition(dataSet);
        if(def==null)
        {
            Message.print("InventorySuiteClient", "No model definition found.");
            return false;
        }
        
        Message.print("InventorySuiteClient", "Name dataset : " + dataSetName);
        int typeObject = getSpatialObjectTypeByDataSetName(dataSetName);
        Message.print("InventorySuiteClient", "Spatial Type : " + typeObject);
        
        
        
        // Type 1 is removed through PointOperations, 6 through AreaOperations and 5 through
        // LineOperations. The file cleanup is the same in all three branches.
        if (typeObject == 1) {
            String imdsPath = buildPath(objectId);
            File dsdir = new File(imdsPath);
            if (dsdir.exists()) {
                final File[] listFiles = dsdir.listFiles();
                for (int y = 0; y < listFiles.length; y++) {
                    // Backslashes become slashes so the split also works on Windows paths. Only
                    // the last segment, the file name, identifies the photo record.
                    final String absolutePath = listFiles[y].getPath().replace("\\", "/");
                    final String[] split = absolutePath.split("/");
                    final String path = split[split.length - 1];
                    this.removePhotoCyclo(theme, objectId, path);
                }
                removeDocuments(theme, objectId);
                setDocumentList(null, null);
                
                // Point cloud files of the object are closed before the whole directory is deleted
                // recursively.
                this.pointCloudPanel.closePointCloudFiles(objectId);
                Files.deleteFile(dsdir, true);
            }
            
            // The dataset record is removed even when the object had no directory. It is skipped
            // only when the object cannot be found.
            ObjectWrapper wrapper = findObject(dataSetName, objectId);
            if (wrapper != null) {
                Object[] attributes = getObject(def, wrapper.getObject());
                String attributeSetDefName = getAttributeSetDefinitionName(def);
                PointOperations.removeObject(dataSet, MODEL_ID, attributeSetDefName, objectIdAttributeNames, attributes);
            }
        }
        else if(typeObject == 6)
        {
            String imdsPath = buildPath(objectId);
            File dsdir = new File(imdsPath);
            if (dsdir.exists()) {
                final File[] listFiles = dsdir.listFiles();
                for (int y = 0; y < listFiles.length; y++) {
                    final String absolutePath = listFiles[y].getPath().replace("\\", "/");
                    final String[] split = absolutePath.split("/");
                    final String path = split[split.length - 1];
                    this.removePhotoCyclo(theme, objectId, path);
                }
                removeDocuments(theme, objectId);
                setDocumentList(null, null);
                
                this.pointCloudPanel.closePointCloudFiles(objectId);
                Files.deleteFile(dsdir, true);
            }
            
            ObjectWrapper wrapper = findObject(dataSetName, objectId);
            if (wrapper != null) {
                Object[] attributes = getObject(def, wrapper.getObject());
                String attributeSetDefName = getAttributeSetDefinitionName(def);
                AreaOperations.removeObject(dataSet, MODEL_ID, attributeSetDefName, objectIdAttributeNames, attributes);
            }
        }
        else if (typeObject == 5) 
        {
            String imdsPath = buildPath(objectId);
            File dsdir = new File(imdsPath);
            if (dsdir.exists()) {
                final File[] listFiles = dsdir.listFiles();
                for (int y = 0; y < listFiles.length; y++) {
                    final String absolutePath = listFiles[y].getPath().replace("\\", "/");
                    final String[] split = absolutePath.split("/");
                    final String path = split[split.length - 1];
                    this.removePhotoCyclo(theme, objectId, path);
                }
                removeDocuments(theme, objectId);
                setDocumentList(null, null);
                
                this.pointCloudPanel.closePointCloudFiles(objectId);
                Files.deleteFile(dsdir, true);
            }
            
            ObjectWrapper wrapper = findObject(dataSetName, objectId);
            if (wrapper != null) {
                    Object[] attributes = getObject(def, wrapper.getObject());
                    String attributeSetDefName = getAttributeSetDefinitionName(def);
                    LineOperations.removeObject(dataSet, MODEL_ID, attributeSetDefName, objectIdAttributeNames, attributes);
            }        
        } 
        else {
            throw new IllegalArgumentException("Spatial type is not LINE, AREA or POINT! : Type is " + typeObject);
        }
        
        inventarisatiePanel.getZoekPanel().refreshZoekPanel();
        
        // Listeners are notified once, after files and record are both gone.
        dataSet.fireChangeEvent();
        
        return true;
    }
    

    
    /**
     * Batch removal. The spatial type is looked up from the dataSetName field and the photo
     * records use the objectTheme field. The dataSet argument is used only for the removal calls
     * and the change event. An empty array still clears the panels, refreshes and fires the change
     * event.
     */
    @Override
    public boolean removeObjecten(I_DataSet dataSet, ModelDefinition def, SpatialInformationObject[] objecten) throws Exception {
        //Points and pointclouds:
        this.fotoPanel.setDirectory(null);
        this.pointCloudPanel.setDirectory(null);
        
        Message.print("InventorySuiteClient", "Name dataset : " + dataSetName);
        int typeObject = getSpatialObjectTypeByDataSetName(dataSetName);
        Message.print("InventorySuiteClient", "Spatial Type : " + typeObject);
        if (typeObject == 1) {
            for (int i = 0; i < objecten.length; i++) {
                // The id is turned into text by concatenation, so a numeric id 42 becomes "42" for
                // buildPath and the photo records.
                String id = "" + getOG_OBJ_ID(def, objecten[i]);
                String imdsPath = buildPath(id);
                File dsdir = new File(imdsPath);
                if (dsdir.exists()) {
                    File[] listFiles = dsdir.listFiles();
                    for (int y = 0; y < listFiles.length; y++) {
                        String absolutePath = listFiles[y].getPath().replace("\\", "/");
                        String[] split = absolutePath.split("/");
                        String path = split[split.length - 1];
                        this.removePhotoCyclo(objectTheme, id, path);
                    }
                    this.removeDocuments(objectTheme, id);
                    setDocumentList(null, null);
                    
                    pointCloudPanel.closePointCloudFiles(id);
                    Files.deleteFile(dsdir, true);
                }
                Object[] attributes = getObject(def, objecten[i]);
                String attributeSetDefName = getAttributeSetDefinitionName(def);
                PointOperations.removeObject(dataSet, MODEL_ID, attributeSetDefName, objectIdAttributeNames, attributes);
            }
        }
        else if(typeObject == 6){
            for (int i = 0; i < objecten.length; i++) {
                String id = "" + getOG_OBJ_ID(def, objecten[i]);
                String imdsPath = buildPath(id);
                File dsdir = new File(imdsPath);
                if (dsdir.exists()) {
                    File[] listFiles = dsdir.listFiles();
                    for (int y = 0; y < listFiles.length; y++) {
                        String absolutePath = listFiles[y].getPath().replace("\\", "/");
                        String[] split = absolutePath.split("/");
                        String path = split[split.length - 1];
                        this.removePhotoCyclo(objectTheme, id, path);
                    }
                    this.removeDocuments(objectTheme, id);
                    setDocumentList(null, null);
                    
                    pointCloudPanel.closePointCloudFiles(id);
                    Files.deleteFile(dsdir, true);
                }
                Object[] attributes = getObject(def, objecten[i]);
                String attributeSetDefName = getAttributeSetDefinitionName(def);
                AreaOperations.removeObject(dataSet, MODEL_ID, attributeSetDefName, objectIdAttributeNames, attributes);
            }
        }
        else if (typeObject == 5) {
            for (int i = 0; i < objecten.length; i++) {
                String id = "" + getOG_OBJ_ID(def, objecten[i]);
                String imdsPath = buildPath(id);
                File dsdir = new File(imdsPath);
                if (dsdir.exists()) {
                    File[] listFiles = dsdir.listFiles();
                    for (int y = 0; y < listFiles.length; y++) {
                        String absolutePath = listFiles[y].getPath().replace("\\", "/");
                        String[] split = absolutePath.split("/");
                        String path = split[split.length - 1];
                        this.removePhotoCyclo(objectTheme, id, path);
                    }
                    this.removeDocuments(objectTheme, id);
                    setDocumentList(null, null);
                    
                    pointCloudPanel.closePointCloudFiles(id);
                    Files.deleteFile(dsdir, true);
                }
                Object[] attributes = getObject(def, objecten[i]);
                String attributeSetDefName = getAttributeSetDefinitionName(def);
                LineOperations.removeObject(dataSet, MODEL_ID, attributeSetDefName, objectIdAttributeNames, attributes);
            }
        } 
        else {
            throw new IllegalArgumentException("Spatial type is not LINE, AREA or POINT! : Type is " + typeObject);
        }
        // Annotations and the search panel are refreshed only after every object is removed.
        getAnnotatieFuncties().newDataSet();
        inventarisatiePanel.getZoekPanel().refreshZoekPanel();
        dataSet.fireChangeEvent();

        return true;
    }
    
    
    /**
     * Removes one photo record, identified by theme, object id and file name. It does not delete
     * the file itself.
     */
    @Override
    public void removePhotoCyclo(String theme, String objectId, String path) throws Exception 
    {
        DataObject data = new DataObject(6);
        // Slot 0 carries the request code for this call, 2. Slots 1 to 5 hold login id, dataset
        // name, theme, object id and file name, in the order the server reads them.
        data.setInt(0, 2);
        data.setString(1, getServerLogin().getLoginId());
        String datsetName = getDataSetNameByTheme(theme);
        data.setString(2, datsetName);
        data.setString(3, theme);
        data.setString(4, objectId);
        data.setString(5, path);
        
        CursorManager.setBusyCursor();
        if (!localMode) 
            moduleServer.process(getGemeenteNIS(), data);
        else 
            xmlManager.removePhotoCycloUitsnede(getTheme(theme), objectId, path);
        
        // The object's last-modified stamp is updated in both modes.
        updateLastModifiedStamp(datsetName, theme, objectId);
        CursorManager.clearBusyCursor();
    }

    @Override
    public void setPhotoCyclo(String theme, String objectId, String photoName, String localFilePath, 
            boolean selected, double angle, double hoek, String photoRemark, Coordinate position, String photoType) throws Exception 
    {
        DataObject dataObject = new DataObject(14);
        // Request code 0 with 14 slots. The slot order must match the server side.
        dataObject.setInt(0, 0);
        
        dataObject.setString(1, getServerLogin().getLoginId());
        String datsetName = getDataSetNameByTheme(theme);
        dataObject.setString(2, datsetName);
        dataObject.setString(3, theme);
        dataObject.setString(4, objectId);
        dataObject.setString(5, photoName);
        dataObject.setString(6, localFilePath);
        dataObject.setBoolean(7, selected);
        dataObject.setDouble(8, angle);
        dataObject.setDouble(9, hoek);
        dataObject.setString(10, photoRemark);
        // Coordinates travel as text made by string concatenation, for example 152000.5 becomes
        // "152000.5". The position must not be null.
        dataObject.setString(11, ""+position.getX());
        dataObject.setString(12, ""+position.getY());
        dataObject.setString(13, photoType);
        
        CursorManager.setBusyCursor();
        if (!localMode) 
            moduleServer.process(getGemeenteNIS(), dataObject);
        else 
            xmlManager.setPhotoCycloUitsnede(getTheme(theme), objectId, photoName, localFilePath, selected, angle, hoek, photoRemark, 
                    ""+position.getX(), ""+position.getY(), photoType);
        
        updateLastModifiedStamp(datsetName, theme, objectId);
        CursorManager.clearBusyCursor();
    }
    

    /**
     * Exceptions are only logged, so callers go on as if the move succeeded.
     */
    @Override
    public void replacePhoto(String destinationFilePath, String originalFilePath) {
        try 
        {
            Message.print("InventorySuiteClient", "Copy " + destinationFilePath + " to " + originalFilePath);
            DataObject dataObject = new DataObject(3);
            // Request code 13. Slot 1 holds the second argument and slot 2 the first.
            dataObject.setInt(0, 13);
            dataObject.setString(1, originalFilePath);
            dataObject.setString(2, destinationFilePath);
        
            if (!localMode) 
                moduleServer.process(getGemeenteNIS(), dataObject);
            else 
                xmlManager.replacePhoto(destinationFilePath, originalFilePath);
        } catch (Exception e) {
            Message.printError("InventorySuiteClient", e, "Error bij het veplaatsen van een foto.");
        }
    }

    @Override
    public void openPhotosTab() {
        // The photo tab is selected inside the inventory panel first, then the panel itself is
        // brought forward in the workspace.
        getInventarisatiePanel().setSelectedTab(fotoPanel.getComponent());
        getWorkspace().setSelectedTab(getInventarisatiePanel().getComponent());
    }
    
    public void openPointCloudsTab() {
        getInventarisatiePanel().setSelectedTab(pointCloudPanel.getComponent());
        getWorkspace().setSelectedTab(getInventarisatiePanel().getComponent());
    }

    /**
     * Returns the part of the canonical image path after the canonical base directory, or null
     * when the image is not under it. For example, base /data/inv and image /data/inv/12/a.jpg
     * give "/12/a.jpg", with the leading separator.
     */
    @Override
    public String getImagePath(String imagePath) throws IOException {
        String relativePath = null;
        File file1 = new File(imagePath);
        String absPath1 = file1.getCanonicalPath();
        File base = new File(baseDirectory);
        String absPathDir = base.getCanonicalPath();
        if (absPath1.startsWith(absPathDir)) {
            relativePath = absPath1.substring(absPathDir.length(), absPath1.length());
        }
        return relativePath;
    }
    

    /**
     * Stores an edited panorama or point cloud snapshot for an object. A null image deletes the
     * file at sourcePath and stores no new record. Any existing record for the name has already
     * been removed by then.
     */
    @Override
    public File setCycloUitsnede(String theme, String id, String photoName, boolean photoSelected, double angleXY, double angleXZ, 
            String photoRemark, Coordinate position, String sourcePath, BufferedImage bimage, boolean saveAsPointCloud) throws Exception 
    {
        String directoryPath = buildPath(id);
        File dsdir = new File(directoryPath);
        if (!dsdir.exists()) {
            // mkdir creates only the last level, so the parent from buildPath must already exist.
            dsdir.mkdir();
        }
        File origFile = new File(directoryPath, photoName);
        
        // The cached thumbnail for this name is dropped because the image under the same name is
        // about to change.
        fotoPanel.getPhotoBrowser().getPhotoList().getThumbnailCache().clear(origFile);
        fotoPanel.getPhotoBrowser().repaint();
        
        boolean mustDeletePhoto = getFotosCyclosUitsnedes(theme, id, photoName);
        String path = origFile.getPath();
        // An existing record for this photo name is removed first, so setPhotoCyclo below adds a
        // single fresh one.
        if (mustDeletePhoto) {
            removePhotoCyclo(theme, id, photoName);
        }
        if (bimage != null) 
        {
            Properties prop = new Properties();
            
            //Get the quality-settings [0 - 100]
            int quality = -1;
            
            //First try if there is a MappingExtension with a snapshot-quality:
            MappingExtension mapExt=null;
            // Snapshot quality from a MappingExtension takes precedence. Otherwise
            // SNAPSHOT_QUALITY from the data object map is used, with 75 as the fallback given to
            // Numbers.getInteger.
            if((mapExt=InventorySuiteClient.findMappingExtension(getApplication()))!=null)
            {
                quality=mapExt.getSnapshotQuality();
            }
            else
            {
                //Default mode.
                String qualityStr = this.dataObjectMap.getString("SNAPSHOT_QUALITY");
                quality = Numbers.getInteger(qualityStr, 75);
            }
            Message.print("InventorySuiteClient", "Write quality snapshot : " + quality);
            prop.setProperty("quality", ""+quality);
            
            // The image is written to sourcePath, while the record stores the path of the file
            // inside the object directory, relative to the base directory.
            ImageWriteManager.write(sourcePath, bimage, prop, null);
            String photoPath = getImagePath(path);
            if(saveAsPointCloud)
                setPhotoCyclo(theme, id, photoName, photoPath, photoSelected, angleXY, angleXZ, photoRemark, position, POINTCLOUD);
            else
                setPhotoCyclo(theme, id, photoName, photoPath, photoSelected, angleXY, angleXZ, photoRemark, position, PANORAMA);            
        } 
        else {
            File file = new File(sourcePath);
            if (file.exists()) {
                file.delete();
            }
        }
        return dsdir;
    }

    /**
     * Same as setCycloUitsnede, but the file at sourcePath is moved into the object directory and
     * stored as GPS_PHOTO.
     */
    @Override
    public File setFotoUitsnede(String theme, String id, String photoName, boolean photoSelected, double angleXY, double angleXZ, 
            String photoRemark, Coordinate position, String sourcePath) throws Exception 
    {
        String directoryPath = buildPath(id);
        File dsdir = new File(directoryPath);
        if (!dsdir.exists()) {
            dsdir.mkdir();
        }
        File origFile = new File(directoryPath, photoName);
        
        fotoPanel.getPhotoBrowser().getPhotoList().getThumbnailCache().clear(origFile);
        fotoPanel.getPhotoBrowser().repaint();
        
        boolean mustDeletePhoto = getFotosCyclosUitsnedes(theme, id, photoName);
        String path = origFile.getPath();
        if (mustDeletePhoto) {
            removePhotoCyclo(theme, id, photoName);
        }
        replacePhoto(sourcePath, path);
        String photoPath = getImagePath(path);
        setPhotoCyclo(theme, id, photoName, photoPath, photoSelected, angleXY, angleXZ, photoRemark, position, GPS_PHOTO);
        return dsdir;
    }

    /**
     * Returns null when the object has no directory. The record is removed only when the file
     * existed. The directory path is returned either way.
     */
    @Override
    public String removeFotoCycloUitsnede(String theme, String id, String path) throws Exception {
        String directoryPath = buildPath(id);
        File dsdir = new File(directoryPath);
        if (!dsdir.exists()) {
            return null;
        }
        File origFile = new File(directoryPath, path);
        if (origFile.exists()) {
            origFile.delete();
            removePhotoCyclo(theme, id, path);
        }
        return directoryPath;
    }
    


    
    
    // ------------------------------------------------------------------
    // -----------------------POINTCLOUDS--------------------------------
    // ------------------------------------------------------------------
    /** 
     * Returns the point cloud subdirectory of the given object directory, or null if it does not exist.
     */
    private static File getPointCloudDirectory(File objectDirectory)
    {
        // Every missing piece gives null. Callers treat null as "no point clouds".
        if(objectDirectory==null)
            return null;
        
        //Check if the imds-directory exists:
        if(!objectDirectory.exists())
            return null;
        
        //Search for the pointclouds subdirectory:
        File pcDir = new File(objectDirectory, DIR_POINT_CLOUDS);
        if(!pcDir.exists())
            return null;
        
        //We might have found a subdirectory.. but is it a directory?
        if(!pcDir.isDirectory())
            return null;
        
        return pcDir;
    }
    
    
    
    /**
     * Deletes the named file together with its .opc, .ord and .olg siblings. For example, pc_3.jpg
     * also removes pc_3.opc, pc_3.ord and pc_3.olg. Nothing is deleted unless the named file
     * exists. The point cloud directory is returned even when nothing was deleted.
     */
    @Override
    public File removePointCloud(String objectID, String filename)
    {
        if(objectID==null)
            return null;
        
        if(filename==null)
            return null;
        
        String directoryPath = buildPath(objectID);
        
        
        File objectDirectory = new File(directoryPath);
        File pointCloudDirectory = getPointCloudDirectory(objectDirectory);
        if (pointCloudDirectory == null) 
            return null;
        
        File orig = new File(pointCloudDirectory, filename);
        if(orig.exists())
        {
            orig.delete();
            
            File orig2 = new File(Files.replaceExtension(orig.getAbsolutePath(), "opc"));
            if(orig2.exists())
                orig2.delete();
            
            orig2 = new File(Files.replaceExtension(orig.getAbsolutePath(), "ord"));
            if(orig2.exists())
                orig2.delete();
            
            orig2 = new File(Files.replaceExtension(orig.getAbsolutePath(), "olg"));
            if(orig2.exists())
                orig2.delete();
        }
        
        return pointCloudDirectory;
    }
    
    @Override
    public File getNewPhotoPointCloudFile(String objectID)
    {
        if(objectID==null)
            return null;
        
        String directoryPath = buildPath(objectID);
        File dsdir = new File(directoryPath);
        if (!dsdir.exists()) 
            dsdir.mkdir();
        
        File pcdir = new File(dsdir, DIR_POINT_CLOUDS);
        if(!pcdir.exists())
            pcdir.mkdir();
        
        
        File nextFile = null;
        nextFile = AssetUtils.getNextImageFile(pcdir, AssetInventoryNames.getPointCloudPrefixName(objectID));
        
        return nextFile;
    }
    
    /**
     * The file name given is the image. The result is its .opc sibling, and only when both files
     * exist.
     */
    @Override
    public File getPointCloudFile(String objectID, String filename)
    {
        //We need an ID an a filename:
        if(objectID==null)
            return null;
        
        if(filename==null)
            return null;
        
        String directoryPath = buildPath(objectID);
        
        File objectDirectory = new File(directoryPath);
        File pointCloudDirectory = getPointCloudDirectory(objectDirectory);
        if( pointCloudDirectory==null)
            return null;
        
        File pcFile = new File(pointCloudDirectory, filename);
        if(!pcFile.exists())
            return null;
        
        //We got the filename, but now we need the .opc file:
        String pointCloudFilename = Files.replaceExtension(pcFile.getAbsolutePath(), "opc");

        File pointCloudFile = new File(pointCloudFilename);
        if(!pointCloudFile.exists())
            return null;
        
        return pointCloudFile;
    }
    
    /**
     * Never returns null. The list is empty when there is no id or no point cloud directory. Only
     * files whose path ends in ".opc", case-sensitive, are collected.
     */
    @Override
    public ArrayList<File> getPointCloudFiles(String objectID)
    {
        ArrayList<File> pointCloudFiles = new ArrayList<File>();
        //We need an ID:
        if(objectID==null)
            return pointCloudFiles;
        
        String directoryPath = buildPath(objectID);
        
        File objectDirectory = new File(directoryPath);
        File pointCloudDirectory = getPointCloudDirectory(objectDirectory);
        if( pointCloudDirectory==null)
            return pointCloudFiles;
        
        //We filter the files. We want the .opc-files:
        File[] files = pointCloudDirectory.listFiles();
        for(int i=0; i<files.length; i++)
        {
            File file = files[i];
            if(file.isDirectory())
                continue;
            

            if(file.getAbsolutePath().endsWith(".opc"))
                pointCloudFiles.add(file);
        }
        
        return pointCloudFiles;
    }
    
    /**
     * Unlike the single-argument version, the object directory here is the theme's file path plus
     * "/" plus objectId, not buildPath.
     */
    @Override
    public ArrayList<File> getPointCloudFiles(String theme, String objectId)
    {
        ArrayList<File> pointCloudFiles = new ArrayList<File>();
        //We need a theme and an objectId:
        if(theme==null)
            return pointCloudFiles;
        
        if(objectId==null)
            return pointCloudFiles;
        
        //Current theme:
        String themeCode = getTheme(theme);
        
        //Get the themeName:
        String tn = GetThemeParameter.getNameTheme(dataObjectMap, applicationName, themeCode);
        
        // bepaal pad theme
        String path = getPathFile(tn);
        
        
        //Create the path to the pointclouds:
        String pointCloudPath = path+"/"+objectId;
    
        File objectPointCloudDirectory = new File(pointCloudPath);
        
        File pointCloudDirectory = getPointCloudDirectory(objectPointCloudDirectory);
        if( pointCloudDirectory==null)
            return pointCloudFiles;
        
        //We filter the files. We want the .opc-files:
        File[] files = pointCloudDirectory.listFiles();
        for(int i=0; i<files.length; i++)
        {
            File file = files[i];
            if(file.isDirectory())
                continue;
            
            if(file.getAbsolutePath().endsWith(".opc"))
                pointCloudFiles.add(file);
        }
        
        return pointCloudFiles;
    }

    private String label;

    public boolean addPointCloud(File file) {
        try {
            // The export target is the input path with its extension replaced by "opc".
            File ovfFile= new File(Files.replaceExtension(file.getAbsolutePath(),"opc"));

            return getDesktop().getViewingManager().exportToLocation(ovfFile.getPath());

        } catch (Exception e) {
            Message.printError("InventorySuiteClient", e, "Error while export selection of the point cloud selection panel to location");
            return false;
        }
    }

    public String getPathDocuments() {
        return baseDirectory;
    }

    public String getPathFile(String filename) {
        // Before a themes.xml location is known, baseDirectory is null and the result starts with
        // "null/".
        return baseDirectory + "/" + filename;
    }

    /**
     * Function to convert the ovf-file name to a theme name.
     *
     * @param themename theme
     * @return String
     */
    public String getTheme(String themename) {
        // In remote mode names pass through unchanged. In local mode the argument is a file path
        // cut to its file name with every ".ovf" removed, e.g. "C:/inv/bomen.ovf" gives "bomen"
        // and "a.ovf.ovf" gives "a".
        if (themename == null) {
            return null;
        }

        if (!localMode) {
            return themename;
        }

        File tmpFile = new File(themename);
        themename = tmpFile.getName();
        String newThemeName = themename.replace(".ovf", "");
        return newThemeName;
    }

    /**
     * The first branch reads the folder of the cached themes.xml path and never asks the server,
     * so getPathThemesFileLocation must have filled applicationName first. A null path makes the
     * File constructor throw NullPointerException, which this method passes on.
     */
    public String getPathDocumentenInventarisaties() throws Exception {
        String result = null;

        if (AssetInventoryManager.removeSomeAssetInventory1_0Components()) {
            return new File(applicationName).getParent();
        } else {

            DataObject obj = new DataObject(1);
            obj.setInt(0, 5);

            DataObject returnObj = null;

        /*
        * Calling the server to process the client request.
        */
            returnObj = moduleServer.process(getGemeenteNIS(), obj);
            result = returnObj.getString(0);

            // if it's a metapad so replace with the local path
            result = Settings.replaceMetaMappings(result);

            // A relative path from the server is made absolute against the working directory.
            File file = new File(result);
            return file.getAbsolutePath();
        }
    }

    public String getPathFiles(String extension) {
        String result = null;
        try {
            // In local mode the extension is not used; every extension gets the odb-files
            // location.
            if (!localMode) {
                DataObject obj = new DataObject(3);
                obj.setInt(0, 22);
                obj.setString(1, getServerLogin().getLoginId());
                obj.setString(2, extension);
                DataObject returnObj = moduleServer.process(getGemeenteNIS(), obj);
                result = returnObj.getString(0);
            } else {
                result = getPathODBFilesLocation();
            }
        } catch (Exception e) {
            // On failure the result stays null.
            Message.printError("InventorySuiteClient", e, "Error while get path files.");
        }
        return result;
    }

    /**
     * Returns the location of the odb-files, asking the server only the first time.
     */
    public String getPathODBFilesLocation() {
        // menuLabel doubles as the cache for this lookup. A failed call leaves it null, so the
        // next call asks the server again, while any returned value is kept for the lifetime of
        // the client.
        if (menuLabel == null) {
            try {
                DataObject obj = new DataObject(1);
                obj.setInt(0, 23);

                DataObject returnObj = null;
                returnObj = moduleServer.process(getGemeenteNIS(), obj);

                menuLabel = returnObj.getString(0);
            } catch (Exception e) {
                Message.printError("InventorySuiteClient", e, "Error while get path odb-files");
            }
        }
        return menuLabel;
    }

    /**
     * Returns the location of the themes.xml file, looking it up only the first time.
     */
    public String getPathThemesFileLocation() {
        // Same caching rule for applicationName: it is looked up again on every call until a
        // lookup succeeds.
        if (applicationName == null) {
            try {
                // Only this branch also moves baseDirectory; the server branch sets
                // applicationName alone.
                if (AssetInventoryManager.removeSomeAssetInventory1_0Components()) {
                    ArrayList<String[]> list = getPathThemesFileLocations();
                    // An empty list, which getPathThemesFileLocations also returns after an error,
                    // leaves the path null, so the lookup is repeated next time.
                    if (list.size() > 0) {
                        // Each entry is a String array whose second element is the themes.xml
                        // path.
                        applicationName = list.get(0)[1];
                        Message.print("InventorySuiteClient", "Set new path to themes.xml : " + applicationName);

                        baseDirectory = new File(applicationName).getParent();

                        Message.print("InventorySuiteClient", "Set new path : " + baseDirectory);
                    }
                } else {
                    DataObject obj = new DataObject(1);
                    obj.setInt(0, 24);
                    DataObject returnObj = moduleServer.process(getGemeenteNIS(), obj);

                    applicationName = returnObj.getString(0);
                }
            } catch (Exception e) {
                Message.printError("InventorySuiteClient", e, "Error while get path themes.xml");
            }
        }
        return applicationName;
    }

    /**
     * Sets a new location of the themes.xml file and reloads the themes.
     */
    public void setPathThemesFileLocation(String location) {
        // Any failure here or in setThemes is only logged; applicationName and baseDirectory keep
        // whatever values were already set before it.
        try {
            // Current object and theme are cleared before the switch, so nothing picked under the
            // previous themes.xml stays selected once the themes are reloaded.
            setObjectId(null, true);
            setObjectTheme(null);

            applicationName = location;

            Message.print("InventorySuiteClient", "Set new path to themes.xml : " + applicationName);

            baseDirectory = new File(applicationName).getParent();

            Message.print("InventorySuiteClient", "Set new path : " + baseDirectory);

            setThemes();

            Message.print("InventorySuiteClient", "Number of themes = " + themes.length);

        } catch (Exception e) {
            Message.printError("InventorySuiteClient", e, "Error while set new path to themes.xml.");
        }
    }


    /**
     * Returns the known locations of themes.xml files, as given by the server.
     */
    public ArrayList<String[]> getPathThemesFileLocations() {
        try {
            ArrayList<String[]> array = new ArrayList<String[]>();

            DataObject obj = new DataObject(1);
            obj.setInt(0, 31);

            DataObject returnObj = null;
            returnObj = moduleServer.process(getGemeenteNIS(), obj);

            // Every slot of the reply is read as a String array. The result is never null; an
            // error yields an empty list.
            for (int i = 0; i < returnObj.size(); i++) {
                String[] s = (String[]) returnObj.getArray(i);
                array.add(s);
            }

            return array;
        } catch (Exception e) {
            Message.printError("InventorySuiteClient", e, "Error while get paths themes.xml");
            return new ArrayList<String[]>();
        }
    }

    public String[] getListDatabases() throws Exception {
        String[] list;

        DataObject obj = new DataObject(1);
        obj.setInt(0, 25);

        // The request is built in both modes but sent only remotely; local mode reads the list
        // from the XML files.
        if (!localMode) {
            DataObject returnObj = null;
            returnObj = moduleServer.process(getGemeenteNIS(), obj);

            list = (String[]) returnObj.getArray(0);
        } else {
            list = xmlManager.getListDatabases();
        }

        return list;
    }

    public WorkspaceObject[] getListWorkspaces() throws Exception {
        ArrayList<WorkspaceObject> list = new ArrayList<WorkspaceObject>();

        // Local mode has no workspaces; the result is then an empty array, never null.
        if (!localMode) {
            DataObject obj = new DataObject(1);
            obj.setInt(0, 26);

            DataObject returnObj = moduleServer.process(getGemeenteNIS(), obj);

            for (int i = 0; i < returnObj.size(); i++) {
                DataObject data = returnObj.getDataObject(i);
                WorkspaceObject work = new WorkspaceObject(data);
                list.add(work);
            }
        }
        return list.toArray(new WorkspaceObject[]{});
    }

    public boolean getFotosCyclosUitsnedes(String theme, String objid, String filename) throws Exception {
        String dataset = getDataSetNameByTheme(theme);
        boolean result = false;

        DataObject obj = new DataObject(6);
        obj.setInt(0, 1);
        obj.setString(1, getServerLogin().getLoginId());
        obj.setString(2, dataset);
        obj.setString(3, theme);
        obj.setString(4, objid);
        obj.setString(5, filename);

        CursorManager.setBusyCursor();

        if (!localMode) {
            DataObject returnObj = null;
            returnObj = moduleServer.process(getGemeenteNIS(), obj);

            result = returnObj.getBoolean(0);
        } else {
            // Local mode looks photos up by bare theme name, so the theme path goes through
            // getTheme first.
            result = xmlManager.getPhotoCycloUitsnede(getTheme(theme), objid, filename);
        }

        CursorManager.clearBusyCursor();

        return result;
    }

    public Object[][] getPosition(String theme, RowFilter filter) throws Exception {
        Object[][] object = null;
        String dataset = getDataSetNameByTheme(theme);

        DataObject obj = new DataObject(4);
        obj.setInt(0, 10);
        obj.setString(1, getServerLogin().getLoginId());
        obj.setString(2, dataset);
        obj.setDataObject(3, EDLUtils.getDataObject(filter));

        CursorManager.setBusyCursor();

        /*
         * Calling the server to process the client request.
         */
        if (!localMode) {
            DataObject returnObj = null;
            returnObj = moduleServer.process(getGemeenteNIS(), obj);
            object = new Object[returnObj.size()][];
            for (int i = 0; i < object.length; i++) {
                object[i] = returnObj.getDataObject(i).toArray();
            }
        } else {
            // Local mode ignores the request object and applies the filter directly to the XML
            // data.
            object = xmlManager.getPosition(filter);
        }

        Message.print("InventorySuiteClient", "Position : Number of objects = " + object.length);

        CursorManager.clearBusyCursor();

        return object;
    }

    /**
     * Returns the position of a single photo of an object, or null when not exactly one is found.
     */
    public Object[] getPosition(String theme, String objid, String filename) throws Exception {

        Message.print("InventorySuiteClient", "Get position : ");
        Message.print("InventorySuiteClient", "Restriction theme : " + theme);
        Message.print("InventorySuiteClient", "Restriction obj_id : " + objid);
        Message.print("InventorySuiteClient", "Restriction name : " + filename);

        RowFilter filter = new RowFilter();
        // isThemeInUse picks which of two photo attribute sets is restricted; both carry theme,
        // object id and name. The theme goes through getTheme, so local mode matches on the bare
        // name.
        if (!isThemeInUse(theme)) {
            filter.addRestriction(RequiredAttributes.PHOTO_CYCLO_THEME, new String[]{getTheme(theme)});
            filter.addRestriction(RequiredAttributes.PHOTO_CYCLO_OBJ_ID, new String[]{objid});
            filter.addRestriction(RequiredAttributes.PHOTO_CYCLO_NAME, new String[]{filename});
        } else {
            filter.addRestriction(RequiredAttributes.PHOTO_CYCLO_THEME_2, new String[]{getTheme(theme)});
            filter.addRestriction(RequiredAttributes.PHOTO_CYCLO_OBJ_ID_2, new String[]{objid});
            filter.addRestriction(RequiredAttributes.PHOTO_CYCLO_NAME_2, new String[]{filename});
        }

        Object[][] result = getPosition(theme, filter);

        // Zero matches and more than one match both give null.
        if (result.length == 1) {
            return result[0];
        }

        return null;
    }

    public static RowFilter getRowFilter(Integer[] obj_ids) throws Exception {
        RowFilter filter = new RowFilter();
        filter.addRestriction(RequiredAttributes.OG_OBJ_ID, obj_ids);
        return filter;
    }

    public RowFilter getRowFilterDocuments(String theme, Integer[] obj_ids) throws Exception {
        RowFilter filter = new RowFilter();
        // Unlike the photo filter, the theme is used here as given, not through getTheme.
        if (!isThemeInUse(theme)) {
            filter.addRestriction(RequiredAttributes.DOCUMENTS_THEME, new String[]{theme});
            filter.addRestriction(RequiredAttributes.DOCUMENTS_OBJ_ID, obj_ids);
        } else {
            filter.addRestriction(RequiredAttributes.DOCUMENTS_THEME_2, new String[]{theme});
            filter.addRestriction(RequiredAttributes.DOCUMENTS_OBJ_ID_2, obj_ids);
        }

        return filter;
    }

    public Object[][] getAttributenRij(String theme, String table, RowFilter filter, String[] attributes) throws Exception {
        Object[][] object = null;
        String dataset = getDataSetNameByTheme(theme);

        DataObject obj = new DataObject(6);
        obj.setInt(0, 11);
        obj.setString(1, getServerLogin().getLoginId());
        obj.setString(2, dataset);
        obj.setString(3, table);
        obj.setDataObject(4, EDLUtils.getDataObject(filter));
        obj.setArray(5, attributes);

        CursorManager.setBusyCursor();

        /*
         * Calling the server to process the client request.
         */
        if (!localMode) {
            DataObject returnObj = null;
            returnObj = moduleServer.process(getGemeenteNIS(), obj);
            object = new Object[returnObj.size()][];
            for (int i = 0; i < object.length; i++) {
                object[i] = returnObj.getDataObject(i).toArray();
            }
        } else {
            // Local mode reads by dataset only; the table argument is not passed on.
            object = ovfManager.getAttributeRow(dataset, filter, attributes);
        }

        Message.print("InventorySuiteClient", "Get attribute : Number of objects = " + object.length);

        CursorManager.clearBusyCursor();
        return object;
    }

    /**
     * Returns the attribute row of a single object, or null when not exactly one is found.
     */
    public Object[] getAttributenRij(String table, String theme, String obj_id, String[] attributes) throws Exception {
        // Note the argument order table, theme, the reverse of the four-argument overload. obj_id
        // must parse as an integer, otherwise NumberFormatException is thrown before any request
        // is made.
        RowFilter filter = getRowFilter(new Integer[]{new Integer(obj_id)});
        Object[][] result = getAttributenRij(theme, table, filter, attributes);

        if (result.length == 1) {
            return result[0];
        }

        return null;
    }

    /**
     * Updates the attribute row of an object and stamps its last modification.
     */
    public void updateAttributenRij(String table, String theme, String obj_id, String[] attributes, Object[] object) throws Exception {
        RowFilter filter = getRowFilter(new Integer[]{new Integer(obj_id)});
        String dataset = getDataSetNameByTheme(theme);

        DataObject obj = new DataObject(7);
        obj.setInt(0, 12);
        obj.setString(1, getServerLogin().getLoginId());
        obj.setString(2, dataset);
        obj.setString(3, table);
        obj.setDataObject(4, EDLUtils.getDataObject(filter));
        obj.setArray(5, attributes);
        obj.setDataObject(6, new DataObject(object));

        CursorManager.setBusyCursor();

        /*
         * Calling the server to process the client request.
         */
        if (!localMode) {
            moduleServer.process(getGemeenteNIS(), obj);
        } else {
            ovfManager.updateAttributeRow(dataset, filter, attributes, object);
        }

        // The stamp is a second, separate write; if the update throws, no stamp is written.
        updateLastModifiedStamp(dataset, theme, obj_id);

        CursorManager.clearBusyCursor();
    }

    private void updateLastModifiedStamp(String dataset, String theme, String obj_id) throws Exception {
        // The stamp goes to the table mapped from the dataset, not to the table the caller
        // updated.
        String table = getTableNameByDataSetName(dataset);
        Date date = new Date();

        // Stamps use the shared model datetime format, so they follow the same pattern as other
        // datetime attributes.
        updateLastModifiedDateAndUser(table, theme, obj_id, TIMESTAMP_FORMAAT.format(date), Start.getUsername());
    }

    public void updateLastModifiedDateAndUser(String table, String theme, String obj_id, String date, String user) throws Exception {
        RowFilter filter = getRowFilter(new Integer[]{new Integer(obj_id)});
        String dataset = getDataSetNameByTheme(theme);

        DataObject obj = new DataObject(7);
        obj.setInt(0, 21);
        obj.setString(1, getServerLogin().getLoginId());
        obj.setString(2, dataset);
        obj.setString(3, table);
        obj.setDataObject(4, EDLUtils.getDataObject(filter));
        obj.setString(5, date);
        obj.setString(6, user);

        CursorManager.setBusyCursor();

        /*
         * Calling the server to process the client request.
         */
        if (!localMode) {
            moduleServer.process(getGemeenteNIS(), obj);
        } else {
            // Local mode gets neither table nor object id separately; the filter alone picks the
            // row.
            ovfManager.updateLastModifiedDateAndUser(dataset, filter, date, user);
        }

        CursorManager.clearBusyCursor();
    }

    public boolean updateVerifyAttributes(String table, String theme, String obj_id, String verified_status,
                                          String verified_user, String verified_date)
            throws Exception {
        RowFilter filter = getRowFilter(new Integer[]{new Integer(obj_id)});
        String dataset = getDataSetNameByTheme(theme);

        // Always sent to the server, also in local mode; the first slot of the reply is the
        // result.
        DataObject obj = new DataObject(8);
        obj.setInt(0, 29);
        obj.setString(1, getServerLogin().getLoginId());
        obj.setString(2, dataset);
        obj.setString(3, table);
        obj.setDataObject(4, EDLUtils.getDataObject(filter));
        obj.setString(5, verified_status);
        obj.setString(6, verified_user);
        obj.setString(7, verified_date);

        CursorManager.setBusyCursor();

        /*
         * Calling the server to process the client request.
         */
        DataObject returnObj = moduleServer.process(getGemeenteNIS(), obj);

        CursorManager.clearBusyCursor();

        return returnObj.getBoolean(0);
    }

    /**
     * Checks whether the user has administrator rights
     *
     * @return boolean
     */
    private boolean checkAdministratorRights() {
        try {
            DataObject obj = new DataObject(8);
            obj.setInt(0, 30);
            obj.setString(1, getServerLogin().getLoginId());
            DataObject returnObj = moduleServer.process(getGemeenteNIS(), obj);

            // A null reply or any error counts as no administrator rights.
            if (returnObj == null) {
                return false;
            }

            return returnObj.getBoolean(0);

        } catch (Exception e) {
            Message.printError("InventorySuiteClient", e, "Error while check the administrator rights");
            return false;
        }
    }

    /**
     * Returns the directory file of an object
     *
     * @return File
     */
    public File getObjectDocumenten(String theme, String objid, boolean clean) {
        File file = null;
        // Null is returned when basePath is unset or its canonical directory does not exist.
        if (basePath == null) {
            return null;
        }
        try {
            file = new File(basePath);
            String dir = file.getCanonicalPath();

            // the base directory must exist
            file = new File(dir);
            if (!file.exists()) {
                return null;
            }
            //return the file based on the objid
            dir = buildPath(objid);
            file = new File(dir);
            // With clean set, a missing object folder is created by mkdir, which makes only the
            // last level, so its parent must already exist; otherwise null is returned.
            if (clean && !file.exists()) {
                file.mkdir();
            }

            if (file.exists()) {
                return file;
            } else {
                return null;
            }
        } catch (Exception e) {
            Message.printError("InventorySuiteClient", e, "Error while get documents.");
        }
        return file;
    }

    /**
     * Finds the data matching the filter, on the server or in the local .ovf files
     */
    public Object[][] zoekData(String theme, RowFilter filter, String inventarisatie, int[] objects, String[] attributes) throws Exception {
        Message.print("InventorySuiteClient", "Find data");
        String dataset = getDataSetNameByTheme(theme);
        Object[][] object = null;

        /*
         * Creation of a message in the appropriate format.
         */
        DataObject obj = new DataObject(7);
        obj.setInt(0, 3);
        obj.setString(1, getServerLogin().getLoginId());
        obj.setString(2, dataset);
        obj.setDataObject(3, EDLUtils.getDataObject(filter));
        obj.setString(4, inventarisatie);
        Integer[] o = new Integer[objects.length];
        for (int v = 0; v < objects.length; v++) {
            o[v] = new Integer(objects[v]);
        }
        obj.setDataObject(5, new DataObject(o));
        obj.setArray(6, attributes);

        CursorManager.setBusyCursor();

        /*
         * Calling the server to process the client request.
         */
        if (!localMode) {
            DataObject returnObj = null;
            returnObj = moduleServer.process(getGemeenteNIS(), obj);
            object = new Object[returnObj.size()][];
            for (int i = 0; i < object.length; i++) {
                object[i] = returnObj.getDataObject(i).toArray();
            }
        } else {
            // Local mode uses only dataset, filter and attributes; inventarisatie and objects
            // reach the server only.
            object = ovfManager.findData(dataset, filter, attributes);
        }

        Message.print("InventorySuiteClient", "Data : Number of objects = " + object.length);
        CursorManager.clearBusyCursor();

        return object;
    }

    /**
     * Find the data of the given object ids in the table.
     */
    public Object[][] zoekInventarisatie(String table, String theme, Integer[] isNa, String[] attributen) throws Exception {
        // The table travels in the inventarisatie slot of zoekData, with no extra object ids.
        Object[][] data = zoekData(theme, getRowFilter(isNa), table, new int[]{}, attributen);
        return data;
    }

    /**
     * Get all objects from the attribute table.
     *
     * @return Object[][]
     */
    public Object[][] getAlleObjectenUitTabel(String theme, String[] attributen) {
        Object[][] data = null;

        String dataset = getDataSetNameByTheme(theme);

        // Null is returned whenever the dataset, its data set, its objects or, in remote mode, the
        // table name is missing, and after a logged error. A missing model definition also leaves
        // null.
        if (dataset == null) {
            return null;
        }

        if (localMode) // local mode
        {
            try {
                I_DataSet set = getOrbitClient().findDataSet(dataset);
                if (set == null) {
                    return null;
                }

                // MODEL_ID is public and not final, so a change anywhere alters which model is
                // read here.
                SpatialInformationObject[] objs = set.getObjects(MODEL_ID, new AttributeRestriction(1L), null);

                if (objs == null || objs.length == 0) {
                    return null;
                }

                ModelDefinition modelDef;
                modelDef = getModelDefinition(set);
                if (modelDef != null) {
                    ArrayList<Integer> values = new ArrayList<>();

                    for (int i = 0; i < objs.length; i++) {
                        values.add((Integer) getOG_OBJ_ID(modelDef, objs[i]));
                    }

                    // The table is null in local mode, where zoekData does not pass it on.
                    data = zoekInventarisatie(null, theme, values.toArray(new Integer[]{}), attributen);
                }
            } catch (Exception e) {
                Message.printError("InventorySuiteClient", e, "Error bij het ophalen van objecten uit dataset " + dataset);
            }
        } else // remote mode
        {
            // Remote mode differs only in needing a table name for the dataset.
            String table = getTableNameByDataSetName(dataset);

            if (table == null) {
                return null;
            }

            try {
                I_DataSet set = getOrbitClient().findDataSet(dataset);
                if (set == null) {
                    return null;
                }

                SpatialInformationObject[] objs = set.getObjects(MODEL_ID, new AttributeRestriction(1L), null);

                if (objs == null || objs.length == 0) {
                    return null;
                }

                ModelDefinition modelDef;
                modelDef = getModelDefinition(set);
                if (modelDef != null) {
                    ArrayList<Integer> values = new ArrayList<>();

                    for (int i = 0; i < objs.length; i++) {
                        values.add((Integer) getOG_OBJ_ID(modelDef, objs[i]));
                    }

                    data = zoekInventarisatie(table, theme, values.toArray(new Integer[]{}), attributen);
                }


            } catch (Exception e) {
                Message.printError("InventorySuiteClient", e, "Error while get objects from dataset " + dataset);
            }
        }
        return data;
    }
	
	/**
	 * Set an inventory-object in the project.
	 * @param theme, theme of the inventory-object = theme with datasourcecode = theme.
	 * @param inventarisatie, inventory-object-to show.
	 * @param zoom, if true, zooms map to inventory-object.
	 */
    public void setInventarisatie(String theme, Inventarisatie inventarisatie, boolean zoom) {
    	try {
        	Message.print("InventorySuiteClient", "-Inventory-object : "+inventarisatie);
        	// A null object clears the detail labels, both media panels, the position, the photo
        	// list and the document list, then repaints. It returns before the selection step, so
        	// the map selection is left as it was.
        	if (inventarisatie == null) {
        		setLabels(null, null);
        		fotoPanel.setDirectory(null);
                pointCloudPanel.setDirectory(null);
        		setPositieInventarisatie(null);
                setLijstMetFotosCyclos(null, null, null);
                setDocumentList(null, null);
        		repaintMap();
        		return;
        	}
			Message.print("InventorySuiteClient", "Theme : "+theme);
			String dataSetName = getDataSetNameByTheme(theme);
			Message.print("InventorySuiteClient", "Name dataset : "+dataSetName);
			
			// OG_OBJ_ID must be present on the object. Its value is the key for the detail panel,
			// the document directory, the map lookup and the photo and document queries below.
			String id = inventarisatie.getField (RequiredAttributes.OG_OBJ_ID).toString ();
			Message.print("InventorySuiteClient", "Object id : "+id);
	       	
        	detailPanel.getUpdatePanel ().toonInventaris(theme, id, true);
			setLabels(theme, id);
		    File f = getObjectDocumenten(theme, id, false);
		    Message.print("InventorySuiteClient", "Directory with photos and cyclos : "+f);
            fotoPanel.setDirectory(f);
            
            // The point-cloud directory is derived from the photo/cyclo directory found above, so
            // the order of these two steps matters.
            File f2 = getPointCloudDirectory(f);
            Message.print("InventorySuiteClient", "Directory with point clouds : "+f2);
            pointCloudPanel.setDirectory(f2);
			
			ObjectWrapper objectToSelect = findObject(dataSetName, id);
			Message.print("InventorySuiteClient", "Object "+objectToSelect);
			setPositieInventarisatie(objectToSelect == null ? null : objectToSelect.getObject());
			setLijstMetFotosCyclos(theme, id, objectToSelect == null ? null : objectToSelect.getObject());
			setDocumentList(theme, id);
			if (zoom) {
				if (objectToSelect != null) {
					ViewDefinition viewDefinition = clientManager.getViewport().getViewDefinition();
					if (viewDefinition.is2D()) {
						// Center the map on the object; keep the current scale when a system area is set
						String crs = objectToSelect.getDataSet().getDataSetDescription().getCRS();
						Coord2dDouble centroid = objectToSelect.getObject().getSpatialObject().getCentroid();
						// The centroid is in the dataset's CRS and is transformed to the view's
						// CRS before centring. Without this, the map would be centred on
						// coordinates from the wrong system.
						Coordinate coordinate = new CRSCoordinate(crs, centroid).transformTo(viewDefinition.getCRS())
								.getCoordinate();
						if (viewDefinition.hasSystemArea()) {
							viewDefinition.setPointSystemArea(coordinate.getX(), coordinate.getY(),
									viewDefinition.getScale(), viewDefinition.getOrientation());
						} else {
							// Without a system area, the fixed scale 0.0001 and orientation 0.0
							// are used, so any current rotation is reset.
							viewDefinition.setPointSystemArea(coordinate.getX(), coordinate.getY(), 0.0001, 0.0);
						}
						clientManager.getViewport().setViewDefinition(viewDefinition);
					} else {
						String crs = objectToSelect.getDataSet().getDataSetDescription().getCRS();
						SpatialBounds bounds = objectToSelect.getObject().getSpatialObject().getBounds();
						CRSSpatialBounds viewBounds = new CRSSpatialBounds(crs, bounds)
								.transformTo(viewDefinition.getCRS());
						ZoomBoundsAction.panToBounds(getDesktop(), viewBounds);
					}
				}
			}
			setDataSetInDataSetList(theme);
			DataSetEditor dataSetEditor = clientManager.getDataSetEditor();

	        ObjectList selectedObjects = dataSetEditor.getUIManager().getSelectionManager().getSelectedObjects();
	        // The current selection is replaced, not extended, by the single object.
	        selectedObjects.replace(objectToSelect == null ? new ObjectWrapper[0] : new ObjectWrapper[]{ objectToSelect});
	        
			repaintMap();
		} catch (Exception e) {
        	Message.printError("InventorySuiteClient", e, "Error while show inventory-object.");
		}  
    }
    /**
	 * Set a list of inventory-objects in the project.
	 * @param theme, theme of the inventory-objects = theme with datasourcecode = theme.
	 * @param inventarisaties, list of inventory-objects to show.
	 */
    public void setInventarisaties(String theme, ArrayList<Inventarisatie> inventarisaties) {
    	try {
        	Message.print("InventorySuiteClient", "-Inventory-objects : "+inventarisaties.size());
			Message.print("InventorySuiteClient", "Theme : "+theme);
			String dataSetName = getDataSetNameByTheme(theme);
			Message.print("InventorySuiteClient", "Name dataset : "+dataSetName);
			ArrayList<ObjectWrapper> objects = new ArrayList<ObjectWrapper>();
			for (int i=0;i<inventarisaties.size();i++){
				Inventarisatie inventarisatie = inventarisaties.get(i);
				String id = inventarisatie.getField (RequiredAttributes.OG_OBJ_ID).toString ();
				Message.print("InventorySuiteClient", "Object id : "+id);
	       	
				ObjectWrapper objectToSelect = findObject(dataSetName, id);
				Message.print("InventorySuiteClient", "Object "+objectToSelect);
				// Ids with no matching map object are skipped. The selection can therefore be
				// smaller than the input list, or empty.
				if (objectToSelect != null) objects.add(objectToSelect);
			}
			
			setDataSetInDataSetList(theme);
			DataSetEditor dataSetEditor = clientManager.getDataSetEditor();

	        ObjectList selectedObjects = dataSetEditor.getUIManager().getSelectionManager().getSelectedObjects();
	        ObjectWrapper[] o = (ObjectWrapper[]) objects.toArray(new ObjectWrapper[0]);
	        Message.print("InventorySuiteClient", "Number of objects to show : "+o.length);
	        selectedObjects.replace(o);
	        // Zooms to the whole new selection rather than to a single object.
	        selectedObjects.zoomTo();
	        
			repaintMap();
		} catch (Exception e) {
        	Message.printError("InventorySuiteClient", e, "Error while show inventory-objects.");
		}  
    }
    /**
     * Repaint the map.
     */
    public void repaintMap(){
    		getApplication().getDesktop().getViewportComponent().render(true);
    }
    
    /**
     * Check if the selected inventory-object has a position on the map.
     * @return boolean, true if inventory-object has a position on the map. Otherwise, false.
     */
    public boolean hasPositieInventarisatie() {
    	// A position exists only after setPositieInventarisatie has been given a non-null object.
    	if (clickedCoordinate != null) return true;
    	return false;
    }
    /**
     * Set the position for an inventory-object on the map.
     * @param objectToSelect, inventory-object to position on the map.
     */
    public void setPositieInventarisatie(SpatialInformationObject objectToSelect) {
		try {
			if (objectToSelect == null) {
				clickedCoordinate = null;
				return;
			}
			// The centroid is stored in the dataset's CRS, without transformation.
			clickedCoordinate = objectToSelect.getSpatialObject().getCentroid();
		} catch (Exception e) {
            	Message.printError("InventorySuiteClient", e, "Error while set position of an inventory-object.");
		}  
    }
    
    /**
     * Search the photos for an inventory-object in a list of records of a table.
     * @param theme, theme of the inventory-object = theme with datasourcecode = theme.
     * @param filter, filter to retrieve a list of records of a table.
     * @return Object[][], array of records of the list of records of the table.
     * @throws Exception
     */
    public Object[][] zoekFotos(String theme, RowFilter filter) throws Exception {
		// Request layout for the module server: slot 0 holds request code 4, slot 1 the login id,
		// slot 2 the dataset name and slot 3 the row filter. Each request method in this class
		// sends its own code (4, 6, 7, 8, 9) and its own slot count.
		DataObject dataObjectModule = new DataObject(4);
		dataObjectModule.setInt(0, 4);
		dataObjectModule.setString(1, getServerLogin().getLoginId());
		dataObjectModule.setString(2, getDataSetNameByTheme(theme));
		dataObjectModule.setDataObject(3, EDLUtils.getDataObject(filter));
		
		CursorManager.setBusyCursor();
		Object[][] values = null;
		// In local mode the XML manager answers instead of the module server. Both paths return
		// one Object[] per record.
		if (!localMode){
			//Send the request to the server-side modules.
			DataObject dataObject = moduleServer.process(getGemeenteNIS(), dataObjectModule);
			// Each element of the response is itself a DataObject holding one record, flattened
			// here into a row.
			values = new Object[dataObject.size()][];
			
			for(int x = 0; x < values.length; x++) {
				values[x] = dataObject.getDataObject(x).toArray();
			}
		}else{
			values = xmlManager.findPhotosCyclos(filter);
		}
		
		Message.print("InventorySuiteClient", "Photos : Number of records = "+values.length);
		CursorManager.clearBusyCursor();
		return values;
	}
    
    /**
     * Get the documents of the selected inventory-object.
     * @return ArrayList<DocumentPositie>, documents of the selected inventory-object
     */
    public ArrayList<DocumentPositie> getLijstMetDocumenten() {
    	return documentPositions;
    }
    /**
     * Make a filter to retrieve the photos and cyclos of an inventory-object.
     * @param theme, theme of the inventory-object = tab with datasourcecode = theme.
     * @param id, OG_OBJ_ID of the inventory-object
     * @return RowFilter, filter that retrieve the photos and cyclos selected by theme and id.
     * @throws Exception
     */
    public RowFilter getRowFilterSnapshots(String theme, String id) throws Exception
	{
    	RowFilter filter = new RowFilter();
    	
    	// When isThemeInUse returns true, the filter uses the second pair of photo/cyclo
    	// attributes (theme and object id) instead of the first. The values are the same in both
    	// cases.
    	if (!isThemeInUse(theme)) {
			filter.addRestriction(RequiredAttributes.PHOTO_CYCLO_THEME, new String[] {getTheme(theme)});
			filter.addRestriction(RequiredAttributes.PHOTO_CYCLO_OBJ_ID, new String[] {id});
    	} else {
    		filter.addRestriction(RequiredAttributes.PHOTO_CYCLO_THEME_2, new String[] {getTheme(theme)});
			filter.addRestriction(RequiredAttributes.PHOTO_CYCLO_OBJ_ID_2, new String[] {id});
    	}
		return filter;
	}
    
    /**
     * Returns null when any lookup fails: no dataset name, no dataset, no theme, no model
     * definitions or no object id. Only the first model definition is used to read the object id.
     * Exceptions are logged and also give null.
     */
    private Object[][] getSnapshots(ObjectWrapper objectWrapper) {
    	Object[][] values = null;
    	if (objectWrapper == null) return null;
    	try {
	    	String dataSetName = objectWrapper.getDataSetName();
	    	if (dataSetName == null) return null;
			I_DataSet dataSet = getOrbitClient().findDataSet(dataSetName);
			
			if (dataSet == null) return null;

			String theme = getThemeByDataSetName(dataSetName);
			if (theme == null) return null;
			ModelDefinition[] modelDefinitions = dataSet.getModelDefinitions();
			if (modelDefinitions == null || modelDefinitions.length == 0) return null;
			
			ModelDefinition def = modelDefinitions[0];		
			String id = getOG_OBJ_ID(def, objectWrapper);
			if (id == null) return null;
			RowFilter filter = getRowFilterSnapshots(theme, id);
	    	values = zoekFotos(theme, filter);
    	} catch(Exception e) {
    		Message.printError("InventorySuiteClient", e, "Error while get inventory-documents");
    	}
		return values;
    }

    /**
     * set the documents of the selected inventory-object in the project.
     * @param theme, theme of the inventory-object = theme with datasourcecode = theme.
     * @param id, OG_OBJ_ID of the selected inventory-object.
     * @param objectWrapper, spatial inventory-object
     */
    public void setLijstMetFotosCyclos(String theme, String id, SpatialInformationObject objectWrapper) {
    	try {
    		documentPositions = new ArrayList<DocumentPositie>(); 
    		if (objectWrapper == null) {
	    		documentPositions = null;
	    		return;
	    	}
	    	Object[][] values = zoekFotos(theme, getRowFilterSnapshots(theme, id));
	    	// An empty result sets documentPositions to null rather than to an empty list, so
	    	// getLijstMetDocumenten returns null both when no object is selected and when it has
	    	// no photos or cyclos. Callers must check for null.
	    	if (values.length == 0) {
	    		documentPositions = null;
	    		return;
	    	}
	    	for(int i = 0; i < values.length; i++) {
		    		// Each row is read by position: 0 document id, 1 orientation, 2 x, 3 y, 4
		    		// document name. Every one of these cells must be non-null, because toString
		    		// is called on each.
		    		String docId = values[i][0].toString();
		    		// 90 is passed as the default orientation, and 0 as the default for each
		    		// coordinate.
		    		double orientation = Numbers.getDouble(values[i][1].toString(), 90);
		    		double x = Numbers.getDouble(values[i][2].toString(), 0);
		    		double y = Numbers.getDouble(values[i][3].toString(), 0);
		    		Coord2dDouble coord = new Coord2dDouble(x,y);
		    		String docName = values[i][4].toString();
		    		DocumentPositie documentPositie = new DocumentPositie(docId, orientation, coord, docName);
		    		documentPositions.add(documentPositie);
	    	}
    	} catch(Exception e) {
    		Message.printError("InventorySuiteClient", e, "Error bij het ophalen van documenten.");
    	}
    }
    
	/**
	 * Reloads the photo, cyclo and document links of the selected inventory-object in the panels,
	 * after new photos or panoramas were made for it.
	 * @return the number of photos and cyclos linked to the selected object, 0 when no object is
	 * 		   selected.
	 */
	public int updateLinksInGUI() {
		String id = getSelectedObjectId();
		if (objectTheme == null || id == null || objectWrapper == null)
			return 0;
		/* Re-read the photo directory and the list of photos and cyclos. */
		fotoPanel.setDirectory(getObjectDocumenten(objectTheme, id, false));
		setLijstMetFotosCyclos(objectTheme, id, objectWrapper.getObject());
		setDocumentList(objectTheme, id);
		repaintMap();
		return (documentPositions == null) ? 0 : documentPositions.size();
	}

	/**
	 * The link points to the annotation attribute of the attribute set with ATTRIBUTESET_ID, at
	 * index 0. findAttributeSetId must find that set, or getName fails.
	 */
	public AttributeLink getAttributeLink(ObjectWrapper objectWrapper) {
		DataSetEditor dataSetEditor = getClientManager().getDataSetEditor();
		
		//AttributeSetDefintion = set of attributes (equivalent to table)
		AttributeSetDefinition attributeSetDefinition = objectWrapper.getModelDefinition().findAttributeSetId(ATTRIBUTESET_ID);
		AttributeLink attributeLink = new AttributeLink(dataSetEditor.getOrbitClient(),
				objectWrapper.getDataSetName(),
				objectWrapper.getModelId(),
				objectWrapper.getObjectId(),
				attributeSetDefinition.getName(),
				RequiredAttributes.AIM_ANNOTATION,
				0);
		return attributeLink;
	}
	
	public String getInvisibleForNewThema() {
    	return dataObjectMap.getString("INVISIBLE.FOR.NEW.THEME", "");
    }
	public String getGroupsName() {
		return dataObjectMap.getString ("DATASETGROUPNAME", "Alles");
	}

	public String getExternalDatabase() {
		return dataObjectMap.getString ("EXTERNAL.DATABASE", "inventory");
    }
	
	public String getOrbitServerLocator() {
		// The configured locator, or its default placeholder, is passed through the settings meta
		// mappings before use.
		return Settings.replaceMetaMappings (dataObjectMap.getString ("ORBITSERVER.LOCATOR", "<DISPATCHERAGENT>"));
	}
	
	public String getOrbitServerUserName() {
		String userName = getApplication().getUserLoginName();
		
		String orbitServerUserName = dataObjectMap.getString ("ORBITSERVER.USERNAME", "<EDLUSERNAME>");
		
		// The <EDLUSERNAME> placeholder is replaced with the application's login name first; any
		// other meta mappings are resolved afterwards.
		orbitServerUserName = MetaMappings.replace(orbitServerUserName, "<EDLUSERNAME>", userName);
		return Settings.replaceMetaMappings(orbitServerUserName);
	}
	
	public String getOrbitServerPassword() {
		String userPassword = getApplication().getUserLoginPassword();

		String orbitServerPassword = dataObjectMap.getString ("ORBITSERVER.PASSWORD", "<EDLPASSWORD>");
		
		// Same two-step substitution as the user name, using the login password.
		orbitServerPassword = MetaMappings.replace(orbitServerPassword, "<EDLPASSWORD>", userPassword);
		return Settings.replaceMetaMappings(orbitServerPassword);
	}
	
	public String getOrbitServerGroupName() {
		String groupName = getApplication().getUserGroupLoginName();

		String orbitServerGroupName = dataObjectMap.getString ("ORBITSERVER.GROUPNAME", "<EDLGROUPNAME>");

		// Same two-step substitution, using the login group name.
		orbitServerGroupName = MetaMappings.replace(orbitServerGroupName, "<EDLGROUPNAME>", groupName);
		return Settings.replaceMetaMappings(orbitServerGroupName);
	}
	
	public Object[][] zoekDocumenten(String theme, String id, int[] documentIds) throws Exception {
        if (theme==null||id==null) return null;
        // The id must be numeric, because new Integer throws NumberFormatException otherwise. A
        // null theme or id returns null before any request is built.
        RowFilter filter = getRowFilterDocuments(getTheme(theme), new Integer[] {new Integer(id)});
		
		DataObject dataObjectModule = new DataObject(5);
		dataObjectModule.setInt(0, 6);
		dataObjectModule.setString(1, getServerLogin().getLoginId());
		dataObjectModule.setString(2, getDataSetNameByTheme(theme));
		dataObjectModule.setDataObject(3, EDLUtils.getDataObject(filter));
		
		// documentIds are boxed into slot 4. setDocumentList passes an empty array here.
		Integer[] ids = new Integer[documentIds.length];
		for(int i = 0; i < documentIds.length; i++) {
			ids[i] = new Integer(documentIds[i]);
		}
		dataObjectModule.setDataObject(4, new DataObject(ids));
		
		CursorManager.setBusyCursor();
		Object[][] values = null;
		if (!localMode){
			//Send the request to the server-side modules.
			
			DataObject dataObject = moduleServer.process(getGemeenteNIS(), dataObjectModule);
			values = new Object[dataObject.size()][];
			
			for(int x = 0; x < values.length; x++) {
				values[x] = dataObject.getDataObject(x).toArray();
			}
		}else{
			values = xmlManager.findDocuments(filter);
		}
		
		CursorManager.clearBusyCursor();
		return values;
    }

	public void addDocument(String theme, String id, Document document) throws Exception {
		DataObject dataObjectModule = new DataObject(4);
		dataObjectModule.setInt(0, 7);
		dataObjectModule.setString(1, getServerLogin().getLoginId());
		String dataSetName = getDataSetNameByTheme(theme);
		dataObjectModule.setString(2, dataSetName);
		dataObjectModule.setDataObject(3, document.getDataObject());
						
		CursorManager.setBusyCursor();
		if (!localMode){
			//Send the request to the server-side modules.
			moduleServer.process(getGemeenteNIS(), dataObjectModule);
		}else{
			xmlManager.addDocument(document.getObject());
		}
		// The last-modified stamp is updated after the change in both server and local mode.
		updateLastModifiedStamp(dataSetName,theme,id);
		CursorManager.clearBusyCursor();
    }
    public void verwijderDocument(Document document) throws Exception {
    	// Theme, id and document id come from the document's own fields. Each must be non-null for
    	// toString to succeed.
    	String theme = document.getField (DocumentModel.THEME[0]).toString ();
        String id = document.getField (DocumentModel.ID[0]).toString ();
        String documentId = document.getField (DocumentModel.DOCUMENTID[0]).toString ();
        DataObject dataObjectModule = new DataObject(6);
		dataObjectModule.setInt(0, 8);
		dataObjectModule.setString(1, getServerLogin().getLoginId());
		String dataSetName = getDataSetNameByTheme(theme);
		dataObjectModule.setString(2, dataSetName);
		dataObjectModule.setString(3, theme);
		dataObjectModule.setString(4, id);
		dataObjectModule.setString(5, documentId);
		
		CursorManager.setBusyCursor();
		if (!localMode){
			//Send the request to the server-side modules.
			moduleServer.process(getGemeenteNIS(), dataObjectModule);
		}else{
			// Locally the mapped theme from getTheme is used, while the server request carries the
			// theme as given.
			xmlManager.deleteDocument(getTheme(theme), id, documentId);
		}
		updateLastModifiedStamp(dataSetName,theme,id);
		CursorManager.clearBusyCursor();
    }
    public void removeDocuments(String theme, String id) throws Exception {
    	DataObject dataObjectModule = new DataObject(5);
		dataObjectModule.setInt(0, 9);
		dataObjectModule.setString(1, getServerLogin().getLoginId());
		String dataSetName = getDataSetNameByTheme(theme);
		dataObjectModule.setString(2, dataSetName);
		dataObjectModule.setString(3, theme);
		dataObjectModule.setString(4, id);
		
		CursorManager.setBusyCursor();
		if (!localMode){
			//Send the request to the server-side modules.
			moduleServer.process(getGemeenteNIS(), dataObjectModule);
		}else{
			xmlManager.deleteDocuments(getTheme(theme), id);
		}
		updateLastModifiedStamp(dataSetName,theme,id);
		CursorManager.clearBusyCursor();
    }
    
    /**
     * Set documents in a document-list.
     * @param theme, theme of the inventory-object = theme with datasourcecode = theme
     * @param id, OG_OBJ_ID of the inventory-object
     */
    public void setDocumentList(String theme, String id){
    	try {
	        Object[][] values = zoekDocumenten(theme, id, new int[]{});
	        List<Document> list = new ArrayList<Document>();
	        // When zoekDocumenten returns null, the panel still receives an empty list, but the
	        // documents field keeps its previous value.
	        if (values != null) {
				for(int i = 0; i < values.length; i++) {
					DocumentModel model = new DocumentModel();
					list.add(new Document(model, values[i]));
				}
				documents = list;
			}
	        ArrayList<Document> listDocuments = (ArrayList<Document>) list;
			getInventarisatiePanel().getDocumentenPanel().changedDocumentList(listDocuments, id);
		} catch (Exception e) {
        	Message.printError("InventorySuiteClient", e, "Error while set list with documents.");
		}  
    }
    
	/**
	 * get list with documents
	 * @return List<Document>, document-list
	 */
    public List<Document> getDocumentList(){
    	return documents;
    }
    /**
	 * get ovf-manager = for parsing .ovf-files.
	 * @return OVFManager, ovf-manager = for parsing .ovf-files.
	 */
    public OVFManager getOVFManager(){
    	return ovfManager;
    }

	//Listeners
    
    /**
	 * Edit inventory-object.
	 */
	@Override
	public boolean newInventoryContour(String category, String id) {		
		try{
			Message.print("InventorySuiteClient", "--EDIT INVENTORY OBJECT--");
			Message.print("InventorySuiteClient", "Description : "+category);
			String theme = getThemeByDescription(category);
			Message.print("InventorySuiteClient", "Theme : "+theme);
			// An unknown description is the only case that returns false.
			if (theme==null) return false;
			setObjectTheme(theme);
			setObjectId(id, true);
			String hiddenAttributeNames = getAttributesHiddenByTheme(theme);
			Integer[] visibleAttributeWidths = getWidthsByTheme(theme);
			InventarisatieModel model = maakModelInventaris(theme, hiddenAttributeNames, visibleAttributeWidths);
			// The table name comes from the dataSetName field, not from the theme resolved above.
			String dataSetName = getTableNameByDataSetName(this.dataSetName);
			
			// The id from the listener must parse as an int. Otherwise the exception is logged in
			// the catch below.
			int OG_OBJ_ID = Integer.parseInt(id);
			Message.print("InventorySuiteClient", "- OBJ_ID : "+OG_OBJ_ID);
			Object[][] values = zoekData(theme, getRowFilter(new Integer[] {OG_OBJ_ID}), dataSetName, new int[] {}, model.getKolomNamen());
			Message.print("InventorySuiteClient", "- Number of objects : "+values.length);
			// Only the first returned row is shown, and the map always zooms to it.
			setInventarisatie(theme, new Inventarisatie(model, values[0]), true);
			activateWizard(WIZARD_EDIT_INVENTORY_ITEM);
		}catch(Exception ex){
			Message.printError("InventorySuiteClient", ex, "Error bij het zetten van een nieuw inventarisatie-object (Leegstand).");
			return true;
		}
		return true;
	}
	
	public ArrayList<String> getDescriptions(){
		ArrayList<String >descriptions = getListDescriptions();
		// Descriptions configured as invisible are filtered out of the full list.
		descriptions = removeInvisibleDescriptions(descriptions);
		return descriptions;
	}

	/**
	 * Returns the list with all the themes.
	 * Invisible themes are not returned.
	 * @return List with all the available themes.
	 */
	public ArrayList<String> getThemes() {
		// Get all the themes, and return them ...
		ArrayList<String> themes	=	removeInvisibleThemes(getListThemes());
		return themes;
	}

	/**
	 * Returns the list with all the themes.
	 * Invisible themes are also returned.
	 * @return List with all the available themes.
	 */
	public ArrayList<String> getThemesWithInvisibleThemes() {
		// Get all the themes, and return them ...
		ArrayList<String> themes	=	getListThemes();
		return themes;
	}

	/**
	 * Returns the list with all the description.
	 * Invisible themes are also returned.
	 * @return List with all the available descriptions.
	 */
	public ArrayList<String> getDescriptionsWithInvisibleDescriptions() {
		// Get all the descriptions, and return them ...
		ArrayList<String> descriptions	=	getListDescriptions();
		return descriptions;
	}

	/**
	 * Returns the list with all the themes of a certain type.
	 * @param spatialObjectType				Type of the object.
	 * @return List with all the available themes.
	 */
	public ArrayList<String> getThemesOfType(int spatialObjectType) {
		// Create the return-variable ...
		ArrayList<String> themes	=	new ArrayList<String>();

		// Determine the geometry-type of each of the themes ...
		DataSetList dataSetList	=	getClientManager().getDataSetList();
		for (String theme : getThemes()) {
			// Get the name of the dataset that is related to the theme ...
			String datasetName	=	getDataSetNameByTheme(theme);
			
			// Get the model for this dataset ...
			DataSetItem item		=	dataSetList.find(datasetName);
			// Themes whose dataset is not in the list, or whose dataset has no model definition,
			// are left out instead of failing the lookup.
			if (item != null) {
				ModelDefinition model	=	getModelDefinition(item.getDataSet());
				if (model != null) {
					// Is this the type that we need ....
					if (model.getSpatialObjectType() == spatialObjectType)
						themes.add(theme);
				}
			}
		}
		
		// Return the result...
		return themes;
	}
	
	/**
	 * Returns the list with all the descriptions of a certain type.
	 * @param spatialObjectType				Type of the object.
	 * @return List with all the available descriptions.
	 */
	public ArrayList<String> getDescriptionsOfType(int spatialObjectType) {
		// Create the return-variable ...
		ArrayList<String> descriptions	=	new ArrayList<String>();

		// Determine the geometry-type of each of the descriptions ...
		DataSetList dataSetList	=	getClientManager().getDataSetList();
		// A description is first mapped to its theme and then to its dataset name, before the same
		// type filter is applied.
		for (String description : getDescriptions()) {
			// Get the name of the dataset that is related to the theme ...
			String datasetName	=	getDataSetNameByTheme(getThemeByDescription(description));
			
			// Get the model for this dataset ...
			DataSetItem item		=	dataSetList.find(datasetName);
			if (item != null) {
				ModelDefinition model	=	getModelDefinition(item.getDataSet());
				if (model != null) {
					// Is this the type that we need ....
					if (model.getSpatialObjectType() == spatialObjectType)
						descriptions.add(description);
				}
			}
		}
		
		// Return the result...
		return descriptions;
	}

	/**
	 * Returns the list with all the descriptions of a certain type,
	 * including the invisible ones.
	 * @param spatialObjectType				Type of the object.
	 * @return List with all the available descriptions.
	 */
	public List<String> getDescriptionsOfTypeWithInvisibleDescriptions(int spatialObjectType) {
		// Create the return-variable ...
		List<String> descriptions	=	new ArrayList<String>();

		// Determine the geometry-type of each of the descriptions ...
		DataSetList dataSetList	=	getClientManager().getDataSetList();
		// Same filter as getDescriptionsOfType, but it starts from the list that includes the
		// invisible descriptions.
		for (String description : getDescriptionsWithInvisibleDescriptions()) {
			// Get the name of the dataset that is related to the theme ...
			String datasetName	=	getDataSetNameByTheme(getThemeByDescription(description));
						
			// Get the model for this dataset ...
			DataSetItem item		=	dataSetList.find(datasetName);
			if (item != null) {
				ModelDefinition model	=	getModelDefinition(item.getDataSet());
				if (model != null) {
					// Is this the type that we need ....
					if (model.getSpatialObjectType() == spatialObjectType)
						descriptions.add(description);
				}
			}
		}
		
		// Return the result...
		return descriptions;
	}

	/**
	 * Returns a list with all the available themes for which a dataset
	 * is currently in the dataset-list, sorted in the order of that list.
	 * @return List with al the themes.
	 * @throws Exception		Error during some operation ...
	 */
	public DataObjectMap[] getAllThemes() throws Exception {
		// We will send the login to reconize the user ...
		DataObject dataObject	=	null;
		// In remote mode, slot 0 carries the request code and slot 1 the login id, the same layout
		// the other server requests use. In local mode the themes come from the OVF manager
		// instead, and the filtering below is the same for both sources.
		if (localMode == false) {
			dataObject	=	new DataObject(2);
			dataObject.setInt(0, 15);
			dataObject.setString(1, getServerLogin().getLoginId());
	
			// Process the method ...
			dataObject	=	moduleServer.process(getGemeenteNIS(), dataObject);	
		}else {
			// We collect the data locally ...
			dataObject	=	ovfManager.getAllThemes();
		}

		// Get a list of all the available dataset-items ...
		List<DataSetItem> dataSetItems	=	getClientManager().getDataSetList().getItems();
		Message.print("InventorySuiteClient", "Number of dataset-items in the list : " + dataSetItems.size());
				
		// Get a filtered list of dataobject-maps ...
		DataObjectMap candidate	=	null;
		String dsName				=	null;
		ArrayList<DataObjectMap> themes	=	new ArrayList<DataObjectMap>();
		for (int i = 0; i < dataObject.size(); i++) {
			// Get the next candidate theme ...
			candidate	=	dataObject.getDataObjectMap(i);
			dsName		=	getParameterDataSet(candidate);
			
			// Is this a theme for which a dataset is currently in the list ...
			if (dsName != null) {
				// The inner loop stops at the first item not visible in the list, so only items
				// before that point can match a theme. A theme matching several such items is
				// added once per match.
				for (int j = 0; j < dataSetItems.size(); j++) {
					DataSetItem item				=	dataSetItems.get(j);
					String itemDSName				=	item.getDataSetName();
					
					// If this item is not visible, then we must leave the loop ...
					if (item.isVisibleInList() == false)
						break;
					
					if (dsName.equals(itemDSName) == true)
						themes.add(candidate);
					
				}
			}
		}
							
		Message.print("InventorySuiteClient", "* Number of themes : " + themes.size());
			
		// Go through all the available themes and the datasetitems ...
		ArrayList<DataObjectMap> themeList	=	new ArrayList<DataObjectMap>();	
		DataSetList dataSetList	=	clientManager.getDataSetList();
		DataSetItem dataSetItem	=	null;
		// This pass walks the dataset-list, so the returned array follows the list order, not the
		// order of the themes returned by the server or the local files. Each item takes at most
		// the first theme with its dataset name.
		for (int i = 0; i < dataSetList.size(); i++) {
			// Is this dataset-item currently in the list of available themes ...
			dataSetItem	=	dataSetItems.get(i);
			if (dataSetItem == null)
				continue;
				
			dsName	=	dataSetItem.getDataSetName();
			if (dsName == null)
				continue;
				
			// Within the list of data-objects, find the data-object where the dataset-name
			// attribute is equal to the dataset-name of the dataset-item ...
			boolean found	=	false;
			for (int j = 0; j < themes.size(); j++){
				// Get the current data-object ...
				candidate	=	themes.get(j);
		
				// Get the name of the dataset, for witch this theme is made ...
				String current_DSName = getParameterDataSet(candidate);
				if (current_DSName == null)
					continue;
			
				// Is this is the dataset of this theme, then we can break the loop ...
				if (current_DSName.equals(dsName) != false) {
					// Items that match a theme are moved into the "theme" group. The check after
					// the loop takes an item back out of that group when no theme matches it any
					// more, so both passes keep the grouping in step with the theme list.
					if (dataSetItem.isThemeItem() == false)
						dataSetItem.setGroupName("theme");
					
					themeList.add(candidate);
					found	=	true;
					break;
				}
			}
			
			// A dataset-item without a matching theme is no longer marked as theme ...
			if (found == false && dataSetItem.isThemeItem() == true)
				dataSetItem.setGroupName(null);
		}
		
		Message.print("InventorySuiteClient", "* Number of sort themes : " + themeList.size());
		return (DataObjectMap[])themeList.toArray(new DataObjectMap[0]);
	}

	/**
	 * Adds a theme (= dataset).
	 * @param description			Description of the theme.
	 * @param dsName				Name of the dataset.
	 * @param tableName				Name of the table.
	 * @param category				Category of the theme.
	 * @param period				Period when the theme was created.
	 * @param dataSetDescription	Description of the dataset.
	 * @param source				Source from were the theme originated.
	 * @param owner					Owner of the data.
	 * @param projection			Map projection.
	 * @param scale					Scale at witch sampling ocurs.
	 * @param copyrights			Copyrights, attached to the theme.
	 * @param paramGroupName		Type of the theme.
	 * @param attributes			List with the attributes.
	 * @param legend				File with the theme-legend.
	 * @param sortOrder				Order defining the sorting of the theme.
	 * @param metaDataShape			Name of the shapefile, from with the metadata was generated.
	 * @param symbolLibrary			Library used when no legend file is given.
	 * @return true of the theme has been added, false otherwise.
	 * @throws Exception		In case of some error.
	 */
	public boolean addTheme(String description, String dsName, 
							String tableName, String category, String period, DataSetDescription dataSetDescription,
							String source, String owner, String projection,
							String scale, String copyrights, String paramGroupName, ArrayList<ThemaAttribuut> attributes,
							String legend, String sortOrder, String metaDataShape, SymbolLibrary symbolLibrary) throws Exception {
    	
    	Message.print("InventorySuiteClient", "Add Theme '" + description + "'");
		
		int attributeCount	=	attributes.size();

		// We will send the login to reconize the user ...
		DataObject dataObject	=	new DataObject(17 + attributeCount);
		dataObject.setInt(0, 16);
		String username = getServerLogin().getLoginId();
		dataObject.setString(1, username);
		dataObject.setString(2, description);
		dataObject.setString(3, dsName);
		dataObject.setString(4, tableName);
		dataObject.setString(5, category);
		dataObject.setString(6, period);
		dataObject.setString(7, source);
		dataObject.setString(8, owner);
		dataObject.setString(9, projection);
		dataObject.setString(10, scale);
		dataObject.setString(11, copyrights);
		dataObject.setString(12, paramGroupName);
		Legend themeLegend;
		// A legend file, when given, takes precedence. Otherwise a legend is built from the symbol
		// library for this dataset name. Either way slot 13 always holds a legend object.
		if (legend!=null){
			themeLegend = LegendStore.readLegend(legend);
		}else{
			themeLegend = SymbolPreparation.getSymbolLegend(dsName, symbolLibrary);
		}
		dataObject.setIDataObject(13, themeLegend);
		dataObject.setString(14, extensionName);
		dataObject.setString(15, sortOrder);
		dataObject.setString(16, metaDataShape);
		
		
		// Walk through all the attributes and set the value ...
		for (int i = 0; i < attributeCount; i++) {
			ThemaAttribuut attribute	=	(ThemaAttribuut)attributes.get(i);
			dataObject.setDataObject(17 + i, attribute.getDataObject());
		}
		
		// Process the method ...
		CursorManager.setBusyCursor();
		boolean result	=	false;
		
		if(localMode == false){
			DataObject reponse	=	moduleServer.process(getGemeenteNIS(),dataObject);
			result	=	reponse.getBoolean(0);
		}else{
			// The local branch receives the raw legend path and the dataset description. The
			// remote request never carries the dataset description.
			result = ovfManager.addTheme(username, description, dsName, tableName, category, period, dataSetDescription, source, owner, projection, scale, copyrights, paramGroupName, legend, attributes, extensionName, sortOrder, metaDataShape, symbolLibrary);
		}
		
		CursorManager.clearBusyCursor();
		
		// Return the result ...
		return result;
	}
	
	/**
	 * Removes a theme, based on the data-name and table-name.
	 * @param description	Description of the theme.
	 * @param dataName		Data-name.
	 * @param tableName		Table-name
	 * @return true if the theme was removed, false otherwise.	
	 * @throws Exception	In case of some error.
	 */
	public boolean removeTheme(String description, String dataName, String tableName) throws Exception {
    	
    	Message.print("InventorySuiteClient", "Remove Theme '" + description + "'");
    	// We will send the login to reconize the user ...
		DataObject dataObject	=	new DataObject(4);
		dataObject.setInt(0, 17);		
		dataObject.setString(1, getServerLogin().getLoginId());	
		dataObject.setString(2, dataName);
		dataObject.setString(3, tableName);
		
		// Process the method ...
		CursorManager.setBusyCursor();
		boolean result	=	false;
		// In local mode only the data-name is used; the table-name is ignored.
		if (localMode==false){
			DataObject response	=	moduleServer.process(getGemeenteNIS(),dataObject);
			result	=	response.getBoolean(0);
		}else {
			// We must remove the data locally ...
			result = ovfManager.removeTheme(dataName);
		}
		CursorManager.clearBusyCursor();
		
		// Return the result ...
		return result;
	}

	/**
	 * Removes a theme-information, based on the theme description.
	 * @param description	Description of the theme.
	 * @return true of the theme has been removed, false otherwise.
	 * @throws Exception	Error during the removal of the theme.
	 */
	public boolean removeTheme(String description) throws Exception {
		// First search for the name of the dataset ...
		String datasetName	=	getDataSetNameByTheme(description);
		// Both lookups must succeed, otherwise false is returned and no request is sent at all.
		if (datasetName == null)
			return false;
			
		// Then, search the name of the table, based on the dataset-name ...
		String tableName	=	getTableNameByDataSetName(datasetName);
		if (tableName == null)
			return false;
			
		// Remove the theme based on the information of the description, dataset-name and table-name ...
		Message.print("InventorySuiteClient", 
						"Remove theme with theme-name '" + description + 
						"', dataset-name '" + datasetName + 
						"' and table-name '" + tableName + "'");		
		return removeTheme(description, datasetName, tableName);
	}

	/**
	 * Update a theme.
	 * @param description			Description of the theme.
	 * @param dsName				Name of the data of the theme.
	 * @param tableName				Name of the table.
	 * @param attributes			List with al the attributes, including their size,
	 * 								type and aliases.
	 * @param legend				Legend of the theme.
	 * @return true when the theme has become sucessfully been updated, false otherwise.
	 * @throws Exception			Error during the update of the theme ...
	 */
	public boolean updateTheme(String description, String dsName, String tableName, 
							   ArrayList<ThemaAttribuut> attributes, String legend) throws Exception {
    	
    	Message.print("InventorySuiteClient", "Update Theme '" + description + "'");
		
		int attributeCount	=	attributes.size();

		// We will send the login to reconize the user ...
		DataObject dataObject	=	new DataObject(5 + attributeCount);
		dataObject.setInt(0, 18);
		dataObject.setString(1, getServerLogin().getLoginId());
		dataObject.setString(2, dsName);
		dataObject.setString(3, tableName);
		dataObject.setString(4, legend);
		
		// Walk through all the attributes and set the value ...
		for (int i = 0; i < attributeCount; i++) {
			ThemaAttribuut attribute	=	(ThemaAttribuut)attributes.get(i);
			dataObject.setDataObject(5 + i, attribute.getDataObject());
		}
		
		// Process the method ...
		CursorManager.setBusyCursor();
		// This method has no local branch, so the request always goes to the module server,
		// whatever the mode.
		DataObject reponse	=	moduleServer.process(getGemeenteNIS(),dataObject);
		
		CursorManager.clearBusyCursor();
		boolean result	=	reponse.getBoolean(0);
		return result;
	}

	/**
	 * Mark the dataset-item of the dataset as part of the "theme" group.
	 * @param ds		Dataset, related to the item.
	 */
	private void markAsTheme(I_DataSet ds) {
		// Get the dataset-item in the list ...
		DataSetItem item	=	getDesktop().getDataSetList().find(ds);
		// Datasets that are not shown in the desktop list are left as they are.
		if (item != null)
			item.setGroupName("theme");
	}
	
	/**
	 * Open a already exiting dataset.
	 * @param dsName		Name of the dataset to open.
	 */
	public I_DataSet openDataSet(String dsName) {
		try {
			// Try to open a dataset with the given name ...
			I_DataSet ds	=	getOrbitClient().openDataSet(dsName);
			// A null result and an exception are both logged and turned into a null return, so
			// callers only need to check for null.
			if (ds != null) {
				markAsTheme(ds);
				return ds;
			}
			
			// Error ...
			Message.printError("InventorySuiteClient", "Cannot open dataset '" + dsName + "'");		
			return null;
		}catch (Exception ex) {
			Message.printError("InventorySuiteClient", ex, "Error while open dataset");			
			return null;
		}
	}

	/**
	 * Add a dataset that relates to a theme to the client-desktop.
	 * @param dsName		Name of the dataset.
	 */
	public void addDataSet(String dsName) {
		try {
			String theName		=	null;
			I_DataSet ds		=	null;
			// In remote mode the dataset is registered with the client manager under an "EOS"
			// location on the login's server. It is then looked up again, because addDataSet here
			// does not hand back the dataset.
			if (localMode == false) {
				// Add the dataset with the used name ...
				Message.print("InventorySuiteClient", "Add dataset with name " + dsName);
				DataSetDescription description	= new DataSetDescription(dsName);
				DataSetLocation addInfo			= new DataSetLocation("EOS", getServerLogin().getServerLocation(), null);
				clientManager.addDataSet(description, addInfo, null, null, null, null, true);
				
				// Get a reference to the dataset ...
				ds	=	getOrbitClient().findDataSet(dsName);
				// This exception is caught below and only logged, so a caller gets no signal that
				// the dataset could not be added.
				if (ds == null)
					throw new RuntimeException("Cannot find dataset '" + dsName + "'");

				// The item is put into the "theme" group before the change event is fired.
				markAsTheme(ds);
				ds.fireChangeEvent();
			}else {
				// Get the local file of the dataset ...
				theName	=	ovfManager.getOVFFile(dsName);
				
				// Open the dataset ...
				Message.print("InventorySuiteClient", "Add dataset with name " + theName);		
				openDataSet(theName);
			}
		}catch (Exception ex) {
			Message.printError("InventorySuiteClient", ex, "Error while add dataset");
		}
	}

	/**
	 * Remove the dataset with the given name.
	 * @param dsName		Name of the dataset to remove.
	 */	
	public void removeDataSet(String dsName) {
		try {
			// Remote datasets are removed through the client manager, while local ones are only
			// closed on the client.
			if (localMode==false){
				Message.print("InventorySuiteClient", "Remove dataset with name " + dsName);
				clientManager.removeDataSet(dsName);
			}else{
				// Remove the dataset ...
				Message.print("InventorySuiteClient", "Remove dataset with name " + dsName);
				
				//Close the dataset
				getOrbitClient().closeDataSet(dsName);
			}
		}catch (Exception ex) {
			Message.printError("InventorySuiteClient", ex, "Error while remove dataset");
		}
	}
	
	/**
	 * Remove all occurancesof data from the theme.
	 * @param dName		Theme-name, for which the data must be removed.
	 * @param tName		Name of the table.
	 * @return true if de data has been removed, false otherwise.
	 * @throws Exception	Error during removing of the theme.
	 */
	public boolean removeAllDataTheme(String dName, String tName) throws Exception {
		
		// We will send the login to reconize the user ...
		DataObject dataObject	=	new DataObject(4);
		dataObject.setInt(0, 19);		
		dataObject.setString(1, getServerLogin().getLoginId());	
		dataObject.setString(2, tName);
		dataObject.setString(3, dName);
		
		// Process the method ...
		DataObject response = null;
		boolean result = false;
		CursorManager.setBusyCursor();
		if(localMode==false){
			response	=	moduleServer.process(getGemeenteNIS(),dataObject);
			result	=	response.getBoolean(0);
		}else{
			xmlManager.removeAllData(dName);
			result = true;
		}
		CursorManager.clearBusyCursor();
		return result;
	}
	
	/**
	 * Retrieves the path of the template-folder from the server.
	 * @return Path of the template-folder.
	 * @throws Exception			In case of some error ...
	 */
	public String getTemplateFolder() throws Exception {
		// Initialize variable and send request
		DataObject dataObject = new DataObject(1);
		dataObject.setInt(0, 27);
		// There is no local branch, so the template folder is always taken from the module server.
		DataObject response = moduleServer.process(getGemeenteNIS(),dataObject);	
		
		// Get the path of the template-folder
		return response.getString(0);		
	}
	
	private boolean isThemeInUse(String theme) throws Exception {
		//initialize and create DataObject
		DataObject dataObject	=	new DataObject(3);
		dataObject.setInt(0, 28);		
		dataObject.setString(1, getServerLogin().getLoginId());	
		dataObject.setString(2, getDataSetNameByTheme(theme));
		
		//local or remote
		if(localMode==false){
			//process the request
			DataObject reponse	=	moduleServer.process(getGemeenteNIS(),dataObject);
			//send the result
			return reponse.getBoolean(0);
		}else{
			return false;
		}
	}

	/**
	 * Remove all the data from the data-folder of a theme.
	 * @param theTheme		Theme for which the data-folder must be removed.
	 * @throws Exception	Error during the removal of the files.
	 */
	public void removeDataFolder(String theTheme) throws Exception {
		// Get the folder, where all the data-of the themes is stored ...
		String folder	=	getPathDocumentenInventarisaties();
		
		// Is the folder known ?
		File file		=	new File(folder);
		String path		=	file.getPath();
		// The folder name comes from getTheme applied to the given theme, and it sits under the
		// inventory documents path.
		String theme	=	path + "/" + getTheme(theTheme);
		
		// Does the folder exist ?
		file			=	new File(theme);
		Message.print("InventorySuiteClient", "Remove data folder : " + file.getPath());		
		if (file.exists() == true) {
			if (file.isDirectory() == true) {
				// Get a list of all the subfolder of the root ...
				File[] files	=	file.listFiles();
				// Deletion goes at most three levels below the theme folder. The return value of
				// File.delete is ignored, and java.io.File cannot delete a non-empty directory, so
				// deeper content leaves its parent folders, and the root, in place without any
				// error.
				for (int i = 0; i < files.length; i++) {
					// Do the same for all the sub-files and folders ...
					File current	=	files[i];
					if (current.isDirectory() == true) {
						// Get a list of all the sub files ...
						File[] theFiles	=	current.listFiles();
						for (int j = 0; j < theFiles.length; j++) {
							// Remove the files ...
							File theFile	=	theFiles[j];
							if (theFile.isDirectory() == true) {
								File[] theElements	=	theFile.listFiles();
								for (int k = 0; k < theElements.length; k++) {
									File theElement	=	theElements[k];
									
									if (theElement.exists() == true)
										theElement.delete();
								}
							}
							if (theFile.exists() == true)
								theFile.delete();
						}
					}
					if (current.exists() == true)
						current.delete();
				}
			}
			
			// Remove the root-folder ...
			file.delete();
		}
	}
	
	/**
	 * Returns a new list with the required attributes, followed by
	 * the given attributes.
	 * @param attributes		List of attributes to append after the required attributes.
	 * @return a new list with the required attributes and the given attributes.
	 */
	public static ArrayList<ThemaAttribuut> addRequiredAttributes(ArrayList<ThemaAttribuut> attributes) {		
		// Start with all the required attributes ...	
		ArrayList<ThemaAttribuut> attrList	=	new ArrayList<ThemaAttribuut>();
		// The ten required attributes always come first, in this fixed order, with the object id
		// first. The given attributes are appended after them in their own order. The input list
		// is left unchanged and nothing is deduplicated, so a required name passed in again
		// appears twice.
		attrList.add(new ThemaAttribuut(RequiredAttributes.OG_OBJ_ID, 
				SystemAttributesNaming.USERNAME_OG_OBJ_ID, 
				RequiredAttributes.ATTRIBUTE_TYPES_INTEGER,
				true, null, null, null, "update"));
		attrList.add(new ThemaAttribuut(RequiredAttributes.AIM_CREATE_DATE_TIME,
				SystemAttributesNaming.USERNAME_AIM_CREATE_DATE_TIME, 
				RequiredAttributes.ATTRIBUTE_TYPES_STRING,
				true, null, null, null, "update"));
		attrList.add(new ThemaAttribuut(
				RequiredAttributes.AIM_CREATE_USER,SystemAttributesNaming.USERNAME_AIM_CREATE_USER, 
				RequiredAttributes.ATTRIBUTE_TYPES_STRING,
				true, null, null, null, "update"));
		attrList.add(new ThemaAttribuut(
				RequiredAttributes.AIM_LAST_MOD_DATE_TIME,SystemAttributesNaming.USERNAME_AIM_LAST_MOD_DATE_TIME, 
				RequiredAttributes.ATTRIBUTE_TYPES_STRING,
				true, null, null, null, "update"));
		attrList.add(new ThemaAttribuut(
				RequiredAttributes.AIM_LAST_MOD_USER,SystemAttributesNaming.USERNAME_AIM_LAST_MOD_USER, 
				RequiredAttributes.ATTRIBUTE_TYPES_STRING,
				true, null, null, null, "update"));
		attrList.add(new ThemaAttribuut(
				RequiredAttributes.AIM_REF_ID,SystemAttributesNaming.USERNAME_AIM_REF_ID, 
				RequiredAttributes.ATTRIBUTE_TYPES_STRING,
				true, null, null, null, "update"));
		attrList.add(new ThemaAttribuut(
				RequiredAttributes.AIM_ANNOTATION,SystemAttributesNaming.USERNAME_AIM_ANNOTATION, 
				RequiredAttributes.ATTRIBUTE_TYPES_STRING, 
				true, null, null, null, "update"));
		attrList.add(new ThemaAttribuut(
				RequiredAttributes.AIM_VERIFY_DATE_TIME, SystemAttributesNaming.USERNAME_AIM_VERIFY_DATE_TIME, 
				RequiredAttributes.ATTRIBUTE_TYPES_STRING,
				true, null, null, null, "update"));
		attrList.add(new ThemaAttribuut(
				RequiredAttributes.AIM_VERIFY_USER, SystemAttributesNaming.USERNAME_AIM_VERIFY_USER, 
				RequiredAttributes.ATTRIBUTE_TYPES_STRING,
				true, null, null, null, "update"));
		attrList.add(new ThemaAttribuut(
				RequiredAttributes.AIM_VERIFY_STATUS, SystemAttributesNaming.USERNAME_AIM_VERIFY_STATUS, 
				RequiredAttributes.ATTRIBUTE_TYPES_STRING,
				true, null, null, null, "update"));
		
		// Add the given attributes ...
		int count	=	attributes.size();
		for (int i = 0; i < count; i++)
			attrList.add((ThemaAttribuut)attributes.get(i));

		return attrList;
	}
	
	/**
	 * Checks the correctness of the 'Inventory'-bits of the model-definition.
	 * @param model			Model that must be checked for 'Inventory'-correctness.
	 * @return currently always false.
	 */
	public boolean checkInventory(ModelDefinition model) {
		// Get all the attributes of the model-definition ...
		for (int i = 0; i < model.getAttributeSetCount(); i++) {
			AttributeSetDefinition attrSet	=	model.getAttributeSet(i);
			for (int j = 0; j < attrSet.size(); j++) {
				AttributeDefinition attr	=	attrSet.get(j);
				String attributeName		=	attr.getName();
				if (attributeName.equals(RequiredAttributes.AIM_ANNOTATION) == true) {
					
				}
				
				if (attributeName.equals(RequiredAttributes.AIM_CREATE_USER) == true) {
					
				}
					
				if (attributeName.equals(RequiredAttributes.AIM_REF_ID) == true) {
					
				}
				
				if (attributeName.equals(RequiredAttributes.OG_OBJ_ID) == true) {
					
				}
				
				if (attributeName.equals(RequiredAttributes.AIM_CREATE_DATE_TIME) == true) {
					
				}
			}
		}
		
		return false;
	}

	/**
	 * Update the values in the temporaty model ...
	 * @param ds			Name of the dataset with the temporary model.
	 * @param attributes	List with the new values.
	 * @throws Exception	In case of some error.
	 */
	public void updateData(String ds, ArrayList<ThemaAttribuut> attributes) throws Exception {
		// Get the model, based on the name ...
		I_DataSet dataSet	=	getOrbitClient().findDataSet(ds);
		if (dataSet == null)
			return;
		
		// Get the model definition ...
		ModelDefinition model	=	getModelDefinition(dataSet);
		if (model == null)
			return;
			
		// Get all the attributes ...
		AttributeSetDefinition attrSet		=	model.getAttributeSet(0);
		// Only the first attribute set of the model is updated. For each model attribute, the
		// first new attribute with the same name supplies the user name.
		for (int i = 0; i < attrSet.size(); i++) {
			AttributeDefinition attr	=	attrSet.get(i);
			String attrName				=	attr.getName();
			boolean found				=	false;
			for (int j = 0; j < attributes.size(); j++) {
				ThemaAttribuut newAttr	=	(ThemaAttribuut)attributes.get(j);
				if (attrName.equals(newAttr.getName()) == false)
					continue;
					
				attr.setUserName(newAttr.getUsername());
				found	=	true;
				break;
			}
			
			// Only attributes without a new value get the annotation content-type ...
			if (found == false && RequiredAttributes.AIM_ANNOTATION.equals(attrName) == true)
				attr.setContentType("annotations");
		}
	}

	/**
	 * Check if the given name is not already in the
	 * list of reserved words.
	 * @param name		Name to test.
	 * @return true if the name is not already used, 
	 * 		   false otherwise.
	 */
	public boolean isNotUsedName (String name) {
		// Is this name already known as a reserved name ...
		String defaultPath	=	"<SYSTEMPATH>/ext/" + extensionName + "/reserved_words.txt";		
		// The "RESERVED.WORDS" property overrides the default file under the extension folder. The
		// path placeholders are resolved before reading, and the file is read again on every call.
		String path			=	dataObjectMap.getString(
										"RESERVED.WORDS", defaultPath);
								
		// Replace all the constants, inside the path ...
		path	=	Settings.replaceMetaMappings(path);
		
		// Get the list of reserved words ...
		String[] reservedWords	=	RequiredAttributes.getReservedWords(path);
		
		// Is the name possible ...
		return NameControls.isNotUsedName(reservedWords, name);
	}


	/**
	 * Checks the given attribute against the required attributes.
	 * @param attributeName		Name of the attribute.
	 * @return false if the attribute is a required attribute,
	 * 		   true otherwise.
	 */
	public static boolean isRequiredAttribute(String attributeName) {
		// Convert the name to lowercase, enabling a case-insensitive search ...
		String [] attributeNames	=	RequiredAttributes.REQUIRED_ATTRIBUTES;
		// The match is case-insensitive, so "Foo" and "FOO" count as the same name. A null name
		// throws a NullPointerException here.
		String name					=	attributeName.toLowerCase();

		// Go through all the required attributes ...
		for (int i = 0; i < attributeNames.length; i++) {
			String attrName	=	attributeNames[i];
			String current	=	attrName.toLowerCase();
			// The result is inverted compared with the method name: false means the name is one of
			// the required attributes.
			if (current.equalsIgnoreCase(name) != false)
				return false;
		}
		
		// Attribute is not a required attribute ...
		return true;
	}

    private void refreshThemeComboBoxes()
    {
        try
        {
            // Resets the theme search selection to its first entry. Failures are logged and not
            // rethrown.
            inventarisatiePanel.getZoekPanel().setFirstItem();
        }
        catch (Exception e)
        {
            Message.printError("InventorySuiteClient", e, "Error while refresh comboboxen themes.");
        }
    }

    public void setIgnoreDataSetList(boolean adminRights)
    {
        adminRightsChecked = adminRights;
    }

    @Override
    public void changedDataSet(I_DataSet dataSet)
    {
        // nothing to do
    }

    @Override
    public void closedDataSet(String name)
    {
        // nothing to do
    }

    /**
     * Exceptions are logged and never passed back to the code that fires the dataset event.
     */
    @Override
    public void closingDataSet(I_DataSet dataSet)
    {
        try
        {
            // setIgnoreDataSetList(true) turns off the theme refresh for dataset open and close
            // events.
            if(adminRightsChecked)
                return;
            String datasetName = dataSet.getDataSetName();
            if(datasetName == null)
                return;
            // A name that isUniqueTheme accepts is not a theme in use, so closing it cannot change
            // the theme list and the refresh is skipped.
            boolean checkUniqueName = isUniqueTheme(datasetName);
            if(checkUniqueName)
                return; // internal function, not real themename
            // The theme list is rebuilt before the combo boxes are reset, so the first item shown
            // comes from the new list.
            setThemes();
            // Refresh gui
            Message.print("InventorySuiteClient","Closing dataset : Refresh combobox themes");
            refreshThemeComboBoxes();
        }
        catch (Exception e)
        {
            Message.printError("InventorySuiteClient", e, "Error while refresh comboboxen themes.");
        }
    }

    @Override
    public void copiedDataSet(I_DataSet db1, I_DataSet db2)
    {
        // nothing to do
    }

    @Override
    public void openedDataSet(I_DataSet dataSet)
    {
        try
        {
            if(adminRightsChecked)
                return;
            String datasetName = dataSet.getDataSetName();
            if(datasetName == null)
                return;
            setThemes();
            // Refresh gui
            Message.print("InventorySuiteClient","Opened dataset : Refresh combobox themes");
            refreshThemeComboBoxes();
        }
        catch (Exception e)
        {
            Message.printError("InventorySuiteClient", e, "Error while refresh comboboxen themes.");
        }
    }

    /**
     * Converts an integer value of an attribute type, to an attribute type string.
     *
     * @param SQL_type The attributetype as integer.
     * @return The attribute type as string.
     */
    public static String getDataTypeAttribute(int SQL_type)
    {
        // Several codes fold into one type string, so getTypeAttribute cannot restore them. For
        // example, 3 gives the integer string, which maps back to 4, and 6 gives the double
        // string, which maps back to 7. Only 1, 4, 7 and 8 survive the round trip unchanged.
        switch (SQL_type)
        {
            case 1: return RequiredAttributes.ATTRIBUTE_TYPES_BOOLEAN;
            case 2: return RequiredAttributes.ATTRIBUTE_TYPES_INTEGER;
            case 3: return RequiredAttributes.ATTRIBUTE_TYPES_INTEGER;
            case 4: return RequiredAttributes.ATTRIBUTE_TYPES_INTEGER;
            case 5: return RequiredAttributes.ATTRIBUTE_TYPES_INTEGER;
            case 6: return RequiredAttributes.ATTRIBUTE_TYPES_DOUBLE;
            case 7: return RequiredAttributes.ATTRIBUTE_TYPES_DOUBLE;
            case 8: return RequiredAttributes.ATTRIBUTE_TYPES_STRING;
            default:
                // Callers in this class either catch this, so makeTheme returns false after its
                // wizard is already open, or let it propagate out of themaAttributesFromGroups.
                throw new IllegalArgumentException("InventorySuiteClient : Unsupported data type " + SQL_type);
        }
    }

    /**
     * Converts an attribute type string, to an integer value.
     *
     * @param ODBC The attribute type as string.
     * @return The attributetype as integer.
     */
    public static int getTypeAttribute(String ODBC)
    {
        if(RequiredAttributes.ATTRIBUTE_TYPES_DOUBLE.equals(ODBC))
            return 7;
        if(RequiredAttributes.ATTRIBUTE_TYPES_INTEGER.equals(ODBC))
            return 4;
        if(RequiredAttributes.ATTRIBUTE_TYPES_BOOLEAN.equals(ODBC))
            return 1;
        // Any string not matched above, including null, maps to 8. That code is the string type in
        // getDataTypeAttribute.
        return 8; // default string
    }

    /**
     * Make inventory-model based on an existing inventory-theme.
     *
     * @param theme The name of the theme.
     * @param notShowing The hidden attributes of the theme.
     * @param columnWidths The column widths of the theme.
     * @return The model, or null when it could not be made.
     */
    public InventarisatieModel maakModelInventaris(String theme, String notShowing, Integer [] columnWidths)
    {
        // Returns null when the theme has no dataset name, when its dataset is not found, or when
        // any step throws.
        InventarisatieModel model = null;
        try
        {
            // Retrieve the dataset
            String datasetName = getDataSetNameByTheme(theme);
            if(datasetName == null)
            {
                Message.print("InventorySuiteClient","No dataset-name for theme '"+theme+"'");
                return null;
            }
            I_DataSet dataset = getOrbitClient().findDataSet(datasetName);
            if(dataset == null)
            {
                Message.print("InventorySuiteClient","Dataset '"+datasetName+"' for theme '"+theme+"' is not found.");
                return null; // Dataset not found
            }
            //Get the model definition
            ModelDefinition modelDefinition=dataset.getModelDefinition(ATTRIBUTESET_ID);
            //Get the desired attribute set in the model
            AttributeSetDefinition attributeSet = modelDefinition.getAttributeSet(0);
            // Make model
            Message.print("InventorySuiteClient","Make model (1)");
            model = new InventarisatieModel(theme,attributeSet,notShowing,columnWidths);
        }
        catch (Exception e)
        {
            Message.printError("InventorySuiteClient", e, "Error bij het aanmaken van een inventaris-model.");
        }
        return model;
    }
    
    /**
     * Sets a new inventory-item in memory. The content of the item has to fullfill
     * the parameters.
     *
     * @param selectedTheme The theme we want to add a new item.
     * @param compressedCyclo The cyclo-file with the photo or panoramic photo.
     * @param coordinate The m(etric) coordinate of the new item.
     * @param directImage The panoramic/camera frustrum projected image. 
     * @param mappingKey The mappings of the cyclo-file to the theme-attributes. 
     * @param mappingValue The values of the cyclo-file to be mapped to the theme.
     * @return If the item could be added.
     */
    @Override
    public boolean newInventory(String selectedTheme, 
            String compressedCyclo, 
            Coordinate coordinate, 
            File directImage, 
            String [] mappingKey, 
            Object [] mappingValue)
    {
        try
        {
            Message.print("InventorySuiteClient","--NEW INVENTORY OBJECT--");
            // Argument-checking
            if (selectedTheme == null)
                return false;
            if ((compressedCyclo == null))
                return false;
            if (coordinate == null)
                return false;
            if (mappingKey == null)
                return false;
            if (mappingValue == null)
                return false;
            // Set theme
            setObjectTheme(selectedTheme);
            // Handle theme type
            int dataType = getSpatialObjectTypeByDataSetName(dataSetName);
            // Only type 1 goes on to create an item, and always as a single point. Type 6 (the
            // 'Area' message), type 5 (the 'Line' message) and every other value return false
            // before anything is written.
            if (dataType == 1)
            {
                // Continu the process to make a new inventory-object
            }
            else if (dataType == 6)
            {
                Message.print("InventorySuiteClient","Theme '"+selectedTheme+"' can not be type 'Area'");
                return false; // not yet supported
            }
            else if (dataType == 5)
            {
                Message.print("InventorySuiteClient","Theme '"+selectedTheme+"' can not be type 'Line'");
                return false; // not yet supported
            }
            else
            {
                return false; // unknown type
            }
            // Add item
            Coordinate [] coordArray = new Coordinate[]{coordinate};
            createItemPoint(compressedCyclo,coordArray,null);
            // Add direct image
            Date nowDate = new Date();
            String nowDateString = AttributeContentTypes.getDateFormat().format(nowDate);
            // createItemPoint must run before this line, because it is what the later steps read
            // objectId from: this photo, the attribute row and the OBJ_ID lookup below all use
            // that field.
            File dbf = setFotoUitsnede(objectTheme, objectId, directImage.getName(), true, 90, 90, nowDateString,coordinate, directImage.getPath());
            Message.print("InventorySuiteClient","- File : "+ dbf.getPath());
            // Set inventory model
            String tableName = getTableNameByDataSetName(dataSetName);
            updateAttributenRij(tableName, objectTheme, objectId, mappingKey, mappingValue);
            String notShowing = getAttributesHiddenByTheme(objectTheme);
            Integer [] columnWidths = getWidthsByTheme(objectTheme);
            InventarisatieModel modelInventaris = maakModelInventaris(objectTheme,notShowing,columnWidths);
            // Get object data
            int orbitIdValue = Integer.parseInt(objectId);
            Message.print("InventorySuiteClient","- OBJ_ID : "+ orbitIdValue);
            RowFilter rowFilter = getRowFilter(new Integer []{orbitIdValue});
            int [] excludeColumnIndex = {};
            Object [][] data = zoekData(objectTheme,rowFilter,tableName,excludeColumnIndex,modelInventaris.getKolomNamen());
            Message.print("InventorySuiteClient","- Number of objects : "+ data.length);
            // Only one object
            Inventarisatie inventarisatie = new Inventarisatie(modelInventaris, data[0]);
            // Set inventarisatie to wizard
            setInventarisatie(objectTheme, inventarisatie,true); // new inventory-item, use attribute-names
            // Open wizard
            activateWizard(WIZARD_EDIT_INVENTORY_ITEM);
            // End ok    
            return true;
        }
        catch (Exception e)
        {
            Message.printError("InventorySuiteClient", e, "Error while creating new inventory-object.");
        }
        return false;
    }

    /**
     * Make a theme based on attributes.
     *
     * @param selectedTheme The theme to create.
     * @param pointType A string indicating the point-type of the theme.
     * @param crs The CRS "URN" of the theme.
     * @param attributes The ThemaAttribuut array with details of the new theme.
     * @return If successfully created.
     */
    @Override
    public boolean makeTheme(String selectedTheme,String pointType,String crs,ThemaAttribuut [] attributes)
    {
        try
        {
            Message.print("InventorySuiteClient","--MAKE THEME with name '"+selectedTheme+"' and spatial type '"+pointType+"'");
            // Open the new theme wizard
            activateWizard(WIZARD_NEW_THEME);
            // The wizard is activated first, so that its steps are available before they are
            // filled in.
            getNewThemeWizard().getDataStap().setTextInThemeTextField(selectedTheme,true);
            getNewThemeWizard().getDataStap().setCRS(crs);
            getNewThemeWizard().getDataStap().selectRadioButton(pointType);
            // Set addtional attribute to the wizard
            if (attributes != null)
            {
                Message.print("InventorySuiteClient","Number of theme attributes to added : " + attributes.length);
                for (int i = 0; i < attributes.length; i++)
                {
                    ThemaAttribuut ta = attributes[i];
                    getNewThemeWizard().getAttribuutStap().addAttribute(ta);
                }
                // setMemoryAttributes runs once after all attributes are added. Without it the
                // added attributes are not kept. With null attributes only the name, CRS and point
                // type are set.
                getNewThemeWizard().getAttribuutStap().setMemoryAttributes(); // IMPORTANT to save changes
            }
            // End ok    
            return true;
        }
        catch (Exception e)
        {
            Message.printError("InventorySuiteClient", e, "Error while create a new theme.");
        }
        return false;
    }
    
    /**
     * Make a theme based on attributes.
     *
     * @param selectedTheme The theme to create.
     * @param attributes The Attribuut arrry with details of the new theme.
     * @return If successfully created.
     */
    @Override
    public boolean makeTheme(String selectedTheme,Attribuut[] attributes)
    {
        try
        {
            Message.print("InventorySuiteClient","--MAKE THEME--");
            // Open the new theme wizard
            activateWizard(WIZARD_NEW_THEME);
            getNewThemeWizard().getDataStap().setTextInThemeTextField(selectedTheme,false);
            // Only the first radio button stays enabled for themes made from Attribuut arrays.
            getNewThemeWizard().getDataStap().enabledRadioButtons(true, false, false);
            // Set addtional attribute to the wizard
            if (attributes != null)
            {
                Message.print("InventorySuiteClient","Number of attributes to added : "+attributes.length);
                for (int i = 0; i < attributes.length; i++)
                {
                    Attribuut a = attributes[i];
                    String name = a.getNaam();
                    String title = a.getTitel();
                    int type = a.getType();
                    // Each attribute type code is converted to a type string here. An unsupported
                    // code throws and makes this method return false, with the wizard already
                    // open.
                    String typeName = getDataTypeAttribute(type);
                    ThemaAttribuut inv_attr = new ThemaAttribuut(name,title,typeName,true,null,null,null,"add");
                    getNewThemeWizard().getAttribuutStap().addAttribute(inv_attr);
                }
                getNewThemeWizard().getAttribuutStap().setMemoryAttributes(); // IMPORTANT to save changes
            }
            // End ok
            return true;
        }
        catch (Exception e)
        {
            Message.printError("InventorySuiteClient", e, "Error while create a new theme.");
        }
        return false;
    }

    /**
     * Get all available inventory-themes.
     *
     * @return the List with all themenames
     */
    @Override
    public List<String> getAvailableThemes()
    {
        return getThemes();
    }

    /**
     * Get all available inventory-documents of the selected object in a mapviewer.
     *
     * @param wrapper The wrapper of the selected object.
     * @return the array with all available documents.
     */
    @Override
    public InventoryDocument[] getInventoryDocuments(ObjectWrapper wrapper)
    {
        // An empty array, never null, is returned when there are no snapshots.
        InventoryDocument [] result = new InventoryDocument[0];
        try
        {
            Object [][] data = getSnapshots(wrapper);
            if(data == null)
                return result; // nothing found
            if(data.length == 0)
                return result; // nothing found
            // Get root hierarchy
            String root = getPathDocumentenInventarisaties();
            // Prepare result
            result = new InventoryDocument[data.length];
            // Process the data
            for(int i=0;i<data.length;i++)
            {
                // Column 4 holds the snapshot type and column 5 the object folder name. Any type
                // other than GPS_PHOTO is reported as "Panorama".
                String type = data[i][4].toString(); // gps_foto OR panorama
                String folderObjectId = data[i][5].toString();

                // The root path is joined without a separator, so getPathDocumentenInventarisaties
                // must already end with one.
                String document = root + folderObjectId;
                File file = new File(document);
                String absolutePath = file.getPath();
                String documentType = "Panorama";
                if (type.equals(GPS_PHOTO))
                {
                    documentType = "Photo";
                }
                // Fill the result
                result[i] = new InventoryDocument(documentType, absolutePath);
            }
            return result;
        }
        catch (Exception e)
        {
            Message.printError("InventorySuiteClient", e,"Error while get list of inventory documents");
        }
        return result;
    }

    /**
     * Get the dataset for this theme.
     *
     * @param theme The name of the theme.
     * @return The dataset of the selected theme, or null when missing or closed.
     */
    @Override
    public I_DataSet getThemeDataSet(String theme)
    {
        // Returns null when the theme is null, has no dataset name, has no open dataset or its
        // dataset is closed. Callers therefore only ever get an open dataset.
        if(theme == null)
        {
            return null;
        }
        String datasetName = getDataSetNameByTheme(theme);
        if(datasetName == null)
        {
            return null;
        }
        I_DataSet dataset = getOrbitClient().findDataSet(datasetName);
        if(dataset == null) 
        {
            return null;
        }
        boolean closed = dataset.isClosed();
        if(closed)
        {
            return null;
        }
        return dataset;
    }

    /**
     * Get the description of the theme.
     *
     * @param theme The name of the theme.
     * @return The description of the theme.
     */
    @Override
    public String getThemeDescription(String theme)
    {
        return getDescriptionByTheme(theme);
    }

    /**
     * Get the name of the theme of the selected object.
     *
     * @param wrapper The wrapper of the selected object.
     * @return The name of the theme.
     */
    @Override
    public String getThemeName(ObjectWrapper wrapper)
    {
        return getThemeByObject(wrapper);
    }

    /**
     * Apply the CRS to the description, when the CRS is known.
     *
     * @param description The dataset description.
     * @param crsNumber The CRS code.
     */
    public static void setDataSetCRS(DataSetDescription description, String crsNumber)
    {
        // An unknown CRS code leaves the description unchanged without any message.
        CRS crs = CRSFactory.findCRS(crsNumber);
        if(crs != null)
        {
            description.setCRS(crsNumber);
        }
    }

    /**
     * Test routine
     *
     * @param wrapper The wrapper of the selected object.
     * @param theme The name of the theme.
     */
    public void testInterface(ObjectWrapper wrapper,String theme)
    {
        Message.print("InventorySuiteClient","TEST with theme : "+theme);
        String description = getThemeDescription(theme);
        Message.print("InventorySuiteClient","Get theme description : "+ description);
        I_DataSet dataset = getThemeDataSet(theme);
        Message.print("InventorySuiteClient","Get theme dataset : "+ dataset);
        List thema = getAvailableThemes();
        Message.print("InventorySuiteClient","Get available themes : "+ thema.size());
        String themeActual = getThemeName(wrapper);
        Message.print("InventorySuiteClient","Get theme name : "+ themeActual);
        InventoryDocument [] objects = getInventoryDocuments(wrapper);
        Message.print("InventorySuiteClient","Get inventory-documents : "+ objects.length);
    }

    /**
     * Make a valid, new theme name.
     * @param themeSuggestion The suggested theme name.
     * @return A theme name that is not in use yet.
     */
    private String uniqueThemeName(String themeSuggestion)
    {
        // The base name is tried as it is first, then numbered from 0. For example, "Road Signs"
        // gives "Road_Signs", then "Road_Signs_0", then "Road_Signs_1", until isUniqueTheme
        // accepts one.
        int count = 0;
        String base = themeSuggestion.replace(" ", "_");
        String result = base;
        boolean check = false;
        while(!(check = isUniqueTheme(result)))
        {
            result = base+"_"+count;
            count++;
        }
        return result;
    }

   /**
    * Get distinct theme attributes for a inventory-theme based on group name
    * and check also the group-attribute-functions.
    *
    * @param availableGroups The available detection-groups.
    * @return Theme attributes from group-attribute and group-attribute-functions.
    */
    private static ArrayList<ThemaAttribuut> themaAttributesFromGroups(ArrayList<DetectedGroup> availableGroups)
    {
       // Name check
       ArrayList<String> distinctAttributes = new ArrayList<String>();
       // Names are made distinct across all groups, keeping the order in which they are first
       // seen.
       for(int k=0;k<availableGroups.size();k++)
       {
           DetectedGroup group = availableGroups.get(k);
           String [] attributes = group.getAttributeNames();
           for(int i=0;i<attributes.length;i++)
           {
               String name = attributes[i];
               if(!isRequiredAttribute(name))
               {
                   Message.printWarning("InventorySuiteClient","Attribute name '"+name+"' is required attribute!");
               }
               else if(!distinctAttributes.contains(name))
                   distinctAttributes.add(name);
           }
       }
       // Add functions
       ArrayList<ThemaAttribuut> result = new ArrayList<ThemaAttribuut>();
       for(int i=0;i<distinctAttributes.size(); i++)
       {
           String groupAttribute = distinctAttributes.get(i);
           // Check the attributefunction (with expression)
           DetectorAttributeFunction daf = DetectorAttributeFunctionLibrary.getFunction(groupAttribute);
           if(daf != null)
           {
               AttributeDefinition ad = daf.getAttributeDefinition();
               String name = ad.getName();
               // Spaces become underscores in the attribute name only. The title keeps the
               // original text.
               name = name.replace(" ", "_");
               String title = ad.getUserName();
               String type = getDataTypeAttribute(ad.getType());
               boolean isNullable = true;
               String sourceTypeNumberStr = ad.getExpression();
               AttributeValueList constraint = null;
               AttributeValueListProvider defaultValue = null;
               String transformation_type = "add";
               ThemaAttribuut ta = new ThemaAttribuut(name,title,type,isNullable,sourceTypeNumberStr,constraint,defaultValue,transformation_type);
               result.add(ta);
           }
           else
           {
               // Just add the name
               String name = groupAttribute;
               name = name.replace(" ", "_");
               String title = groupAttribute;
               // Attributes without a function always get the string type.
               String type = getDataTypeAttribute(8); // todo see if attribute is double or integer
               boolean isNullable = true;
               String sourceTypeNumberStr = null;
               AttributeValueList constraint = null;
               AttributeValueListProvider defaultValue = null;
               String transformation_type = "add";
               result.add(new ThemaAttribuut(name,title,type,isNullable,sourceTypeNumberStr,constraint,defaultValue,transformation_type));
           }
       }
       return result;
    }
    
    /**
     * Copy the snapshots of a detected item to a inventory-item.
     */
    public void copySnapshots(String themeName, File directoryWithDetectedSnapshots, ArrayList<DetectedSnapshot> detectedSnapshots, Object sourceIdValue, int targetIdValue) throws Exception
    {
        if(directoryWithDetectedSnapshots == null)
            return; // no source directory
        if(detectedSnapshots.size() == 0)
            return; // no detected snapshots in source
        // A source id that is not numeric becomes -1. Only snapshots whose id equals this value
        // are copied.
        int sourceIdValueInt = Numbers.getInteger(sourceIdValue.toString(), -1);
        Message.print("InventorySuiteClient", "Copy snapshots for id '" + sourceIdValueInt + "'");
        // Do for each event
        for (int i = 0; i < detectedSnapshots.size(); i++)
        {
            DetectedSnapshot dsp = detectedSnapshots.get(i);
            // Check detected item with id in source
            int eventId = dsp.getId();
            if (eventId == sourceIdValueInt)
            {
                // Source directory with id
                File sourceIdDirectory = new File(directoryWithDetectedSnapshots, sourceIdValueInt + "");
                // A missing source directory or snapshot file skips only that snapshot. The loop
                // goes on with the rest.
                if (!sourceIdDirectory.exists())
                {
                    Message.printWarning("InventorySuiteClient", "No source 'object-id' directory : " + sourceIdDirectory);
                    continue;
                }
                // Get the source snapshot file
                String snapName = dsp.getName();
                File snapshotSourceFile = new File(sourceIdDirectory,snapName);
                if(!snapshotSourceFile.exists())
                {
                    Message.printWarning("InventorySuiteClient", "No source 'snapshot' file : "+snapshotSourceFile);
                    continue;
                }
                String source = snapshotSourceFile.getAbsolutePath();

                // Get fullpath for this theme
                String fullpath = getPathFile(themeName);
                // Make theme dir on the respective location
                File themeFolder = new File(fullpath);
                if(!themeFolder.exists())
                {
                    Message.print("InventorySuiteClient", "Create theme directory : "+themeFolder);
                    // mkdir creates only the last directory level, so the parent of the theme path
                    // must already exist.
                    themeFolder.mkdir();
                }
                // Make object directory on the respective location
                String objIdInt = ""+targetIdValue;
                // Target layout is theme folder, then target id, then the snapshot name. The file
                // keeps its source name.
                File objectFolder = new File(themeFolder,objIdInt);
                if(!objectFolder.exists())
                {
                    Message.print("InventorySuiteClient", "Create object directory : "+objectFolder);
                    objectFolder.mkdir();
                }
                File snapshotTargetFile = new File(objectFolder,snapName);

                // Copy snapshot-file to snapshot new folder (NEW/TARGET)
                String target = snapshotTargetFile.getAbsolutePath();
                Message.print("InventorySuiteClient", "Copy snapshot : from source '"+source+"' to target '"+target+"'");
                Files.copyFile(snapshotSourceFile, snapshotTargetFile, null);

                // Handle administration of theme
                String imagePath = getImagePath(target);
                double hoek = dsp.getPan();
                double hoekOpening = dsp.getFOV();
                String datum_invoer = AttributeContentTypes.getDateFormat().format(new Date());
                String crsInfo = dsp.getCoordCRS();
                Coordinate eventPointMetric = dsp.getCoord();
                // The stored coordinate is converted to WGS from the snapshot's own CRS, not taken
                // from the metric value as it is.
                Coordinate eventPointWGS = coordToWGS(crsInfo, eventPointMetric);

                Message.print("InventorySuiteClient", "Save to linked_photos : "+imagePath);
                // Copied snapshots are always recorded with type PANORAMA.
                setPhotoCyclo(themeName, objIdInt, snapName, imagePath, true, hoek, hoekOpening, datum_invoer, eventPointWGS, PANORAMA);
            }
        }
    }

       /**
        * Creates a theme named after themeName and fills it with the objects of all detected
        * groups, either into a local file (localMode) or into the first available database and
        * workspace. The list must hold at least one group: get(0) on an empty list throws, and
        * like every other exception here it is only logged by the catch at the end, so the caller
        * gets no failure signal. A null list fails the same way.
        */
       public void createNewTheme(String themeName, final ArrayList<DetectedGroup> detectedGroups){

           try{          

               Message.print("InventorySuiteClient", "CREATE NEW THEME : "+themeName+" (use-file-formats = "+localMode+")");

               // Local mode writes the objects straight into the theme's ovf file through a
               // separate client. The other mode inserts rows into a database data set.
               if(localMode){

                   Message.print("InventorySuiteClient", "Number of detected groups : "+detectedGroups.size());

                   ArrayList targetAttributes = themaAttributesFromGroups(detectedGroups);

                   Message.print("InventorySuiteClient", "Number of target attributes : "+targetAttributes.size());

                   // Add required attributes
                   ArrayList themeAttributes = addRequiredAttributes(targetAttributes);

                   Message.print("InventorySuiteClient", "Number of theme attributes : "+themeAttributes.size());

                   // The geometry type and the model definition are taken from the first group
                   // only. All groups are expected to share that geometry type.
                   DetectedGroup gr0 = detectedGroups.get(0);
                   ModelDefinition modelDefinition0 = gr0.getModelDefinition();

                   String nThemeName = uniqueThemeName(themeName);

                   Message.print("InventorySuiteClient", "Theme name = "+nThemeName);

                   // The code, file name, work file and title all use the unique name. The file
                   // name is used again later to find the data set, so they must stay equal. The
                   // description keeps the name as requested.
                   String code = nThemeName;
                   String filename = nThemeName;
                   String workFile = nThemeName;
                   String titel = nThemeName;
                   // This text is compared below with "POINT", "LINE" and "AREA" to pick the
                   // import routine.
                   String geoType = SpatialObjectUtil.describeType(modelDefinition0.getSpatialObjectType());
                   DataSetDescription dbType = null;
                   String crs = "3395";
                   String omschrijving = themeName;
                   String icoon = "32_cir_blue_circle";
                   String library = AIM_LIBRARY;
                   String line_color = "255.204.204.0";
                   String fill_color = "255.204.204.0";
                   String line_style = null; // default line style
                   String dbName = null;
                   String dbSchema = null;

                   boolean ok_add = addTheme(code, filename, workFile, titel, geoType, dbType, crs, omschrijving, icoon,
                   library, line_color, fill_color, themeAttributes, line_style, dbName, dbSchema, null);

                   // Nothing has been opened or copied yet, so returning here leaves no partial
                   // state behind.
                   if(!ok_add){
                       Message.printError("InventorySuiteClient", "No theme added");
                       return;
                   }

                   // Open the theme
                   String fname = ovfManager.getOVFFile(filename);

                   Message.print("InventorySuiteClient", "The ovf file is : "+fname);

                   // This client is used only to write the new objects. It is closed once the
                   // models have been stored, or when the import fails.
                   I_OrbitClient orbitClient = OrbitClientFactory.create();
                   orbitClient.open();
                   try {
                   I_DataSet dataSet = orbitClient.openDataSet(fname);
                   Model model = dataSet.getModel(MODEL_ID);
                   ModelDefinition modelDefinition = model.getDefinition();
                   AttributeSetDefinition attSetDef = modelDefinition.findAttributeSetId(ATTRIBUTESET_ID);

                   // Ids start at 1 and keep counting across all groups, so they are unique within
                   // the theme. For groups of 3 and 2 objects, the ids are 1, 2, 3, then 4, 5. The
                   // same id is passed to copySnapshots, which ties the copied snapshots to the
                   // new object.
                   int idObject = 1;

                   for(int gi=0 ; gi<detectedGroups.size() ; gi++)
                   {
                       DetectedGroup gr = detectedGroups.get(gi);
                       File imageryDir = gr.getImageryDir();

                       Message.print("InventorySuiteClient", "Imagery directory : "+imageryDir);

                       ArrayList detectedSnapshots = SnapshotsParameters.getDetectedSnapshots(imageryDir);

                       Message.print("InventorySuiteClient", "Number of detected snapshots : "+detectedSnapshots.size());

                       ArrayList objects = gr.getObjects();

                       Message.print("InventorySuiteClient", "Number of detected features : "+objects.size());

                       // Import the objects
                       for(int oi=0 ; oi<objects.size() ; oi++)
                       {
                           SpatialInformationObject object0 = (SpatialInformationObject) objects.get(oi);

                           SpatialObject spatialObject = object0.getSpatialObject();

                           Message.print("InventorySuiteClient", "Create new object");

                           // The detected geometry is wrapped in a new object under the sequential
                           // id, not under the detected object's own id.
                           SpatialInformationObject object = new SpatialInformationObject(idObject, spatialObject, null);

                           Message.print("InventorySuiteClient", "Create new attribute set");

                           // Create new attribute set
                           AttributeSet newAttSet = AttributeSet.createDefault(attSetDef, 0L);

                           Message.print("InventorySuiteClient", "Get detector list with detected feature");

                           // Detector values are keyed by name. Non-required attributes are
                           // matched through the function name of their parsed expression, not
                           // through the attribute name.
                           HashMap valueMap = DetectionAttributes.getDetectorList(gr.getModelDefinition(), object0);

                           Message.print("InventorySuiteClient", "Number of detector list : "+valueMap.size());

                           for(int i=0 ; i<attSetDef.size() ; i++)
                           {
                               boolean done = false;

                               AttributeDefinition ad = attSetDef.get(i);
                               String attributeName = ad.getName();

                               if(attributeName.equals(RequiredAttributes.OG_OBJ_ID))
                               {
                                   newAttSet.setObject(attSetDef, i, new Integer(idObject));
                                   done = true;
                               }
                               else if(attributeName.equals(RequiredAttributes.AIM_ANNOTATION))
                               {
                                   newAttSet.setObject(attSetDef, i, "");
                                   done = true;
                               }
                               else if(attributeName.equals(RequiredAttributes.AIM_CREATE_DATE_TIME))
                               {
                                   // Creation time and last modification time are formatted from
                                   // separate Date instances, so they can differ slightly.
                                   newAttSet.setObject(attSetDef, i, TIMESTAMP_FORMAAT.format(new Date()));
                                   done = true;
                               }
                               else if(attributeName.equals(RequiredAttributes.AIM_LAST_MOD_DATE_TIME))
                               {
                                   newAttSet.setObject(attSetDef, i, TIMESTAMP_FORMAAT.format(new Date()));
                                   done = true;
                               }
                               else if(attributeName.equals(RequiredAttributes.AIM_LAST_MOD_USER))
                               {
                                   newAttSet.setObject(attSetDef, i, Start.getUsername());
                                   done = true;
                               }
                               else if(attributeName.equals(RequiredAttributes.AIM_CREATE_USER))
                               {
                                   newAttSet.setObject(attSetDef, i, Start.getUsername());
                                   done = true;
                               }
                               else if(attributeName.equals(RequiredAttributes.AIM_REF_ID))
                               {
                                   newAttSet.setObject(attSetDef, i, "0");
                                   done = true;
                               }
                               else if(attributeName.equals(RequiredAttributes.AIM_VERIFY_DATE_TIME))
                               {
                                   newAttSet.setObject(attSetDef, i, "");
                                   done = true;
                               }
                               else if(attributeName.equals(RequiredAttributes.AIM_VERIFY_USER))
                               {
                                   newAttSet.setObject(attSetDef, i, "");
                                   done = true;
                               }
                               else if(attributeName.equals(RequiredAttributes.AIM_VERIFY_STATUS))
                               {
                                   newAttSet.setObject(attSetDef, i, "");
                                   done = true;
                               }

                               if(done)
                               {
                                   Message.print("InventorySuiteClient", "Required attribute '"+attributeName+"' updated");
                               }
                               else
                               {
                                   Expression exp = ad.getParsedExpression();
                                   Message.print("InventorySuiteClient", "Expression = "+exp);
                                   // In local mode, attributes with no expression, function or
                                   // detector value are skipped. They keep whatever
                                   // AttributeSet.createDefault put there.
                                   if(exp == null)
                                   {
                                       Message.print("InventorySuiteClient", "No expression");
                                       continue;
                                   }

                                   AttributeFunction function = exp.getFunction();
                                   if(function == null)
                                   {
                                       Message.print("InventorySuiteClient", "No attribute function");
                                       continue;
                                   }

                                   String nm = function.getName();

                                   Message.print("InventorySuiteClient", "Name expression '"+nm+"'");

                                   Object value = valueMap.get(nm);

                                   Message.print("InventorySuiteClient", "'"+nm+"' --> attribute value '"+value+"'");

                                   if(value == null)
                                   {
                                       Message.print("InventorySuiteClient", "No detector value available");
                                       continue;
                                   }

                                   // A detector value is converted to the attribute type only when
                                   // it does not already fit that type.
                                   if(!ad.isTypeCompatible(value))
                                   {
                                       value = AttributeValue.convert(value, ad.getType(), null);
                                   }

                                   newAttSet.setObject(attSetDef, i, value);

                                   Message.print("InventorySuiteClient", "Apply the value '"+value+"' to attribute row");
                               }
                           }

                           Message.print("InventorySuiteClient", "Add new attribute set");
                           // Add the new attribute set to the object
                           object.addAttributeSet(newAttSet);

                           Message.print("InventorySuiteClient", "Add new object");
                           // Import the object
                           model.addNewObject(object, true);

                           // The snapshot key comes from the detector values. When it is null, no
                           // snapshots are copied, but the object is kept and the id still
                           // advances.
                           Object key = SnapshotsParameters.getIDObject(valueMap);

                           // Get snapshots
                           if(key != null)
                           {
                               copySnapshots(nThemeName, imageryDir, detectedSnapshots, key, idObject);
                           }
                           else
                           {
                               Message.printWarning("InventorySuiteClient", "No snapshot ID found!");
                           }

                           // The id advances for every object, with or without snapshots, so ids
                           // never repeat within a run.
                           idObject++;
                       }
                   }

                   // The model is written back once, after all groups have been imported.
                   dataSet.setModels(new Model[]{model}, true);
                   } finally {
                   orbitClient.close();
                   }

                   // Update dataset list
                   openDataSet(fname);

                   // Return so the database path below does not run as well.
                   return;
               }

               // Database mode needs at least one database and one workspace. The theme always
               // goes to the first of each (see dbName and dbSchema below).
               String[] databaseNames = getListDatabases();
               if(databaseNames == null || databaseNames.length == 0) {
                    Message.printError("InventorySuiteClient", "No database available");
                    return;
               }
               WorkspaceObject[] ityWorkspaceObjects = getListWorkspaces();
               if(ityWorkspaceObjects == null || ityWorkspaceObjects.length == 0) {
                    Message.printError("InventorySuiteClient", "No workspace available");
                    return;
               }

               Message.print("InventorySuiteClient", "Number of detected groups : "+detectedGroups.size());

               ArrayList targetAttributes = themaAttributesFromGroups(detectedGroups);

               Message.print("InventorySuiteClient", "Number of target attributes : "+targetAttributes.size());

               // Add required attributes
               ArrayList themeAttributes = addRequiredAttributes(targetAttributes);

               Message.print("InventorySuiteClient", "Number of theme attributes : "+themeAttributes.size());

               DetectedGroup gr0 = detectedGroups.get(0);
               ModelDefinition modelDefinition0 = gr0.getModelDefinition();

               String nThemeName = uniqueThemeName(themeName);

               Message.print("InventorySuiteClient", "Theme name = "+nThemeName);

               String code = nThemeName;
               String filename = nThemeName;
               String workFile = nThemeName;
               String titel = nThemeName;
               String geoType = SpatialObjectUtil.describeType(modelDefinition0.getSpatialObjectType());
               DataSetDescription dbType = null;
               String crs = "3395";
               String omschrijving = themeName;
               String icoon = "32_cir_blue_circle";
               String library = AIM_LIBRARY;
               String line_color = "255.204.204.0";
               String fill_color = "255.204.204.0";
               String line_style = null; // default line style
               String dbName = databaseNames[0];
               String dbSchema = ityWorkspaceObjects[0].getName();

               boolean ok_add = addTheme(code, filename, workFile, titel, geoType, dbType, crs, omschrijving, icoon,
               library, line_color, fill_color, themeAttributes, line_style, dbName, dbSchema, null);

               if(!ok_add){
                   Message.printError("InventorySuiteClient", "No theme added");
                   return;
               }

               // Add data set
               addDataSet(filename);

               // Update themes in app client
               setThemes();

               // Open the theme
               I_DataSet dataSet = getOrbitClient().findDataSet(filename);
               Model model = dataSet.getModel(MODEL_ID);
               ModelDefinition modelDefinition = model.getDefinition();
               AttributeSetDefinition attSetDef = modelDefinition.findAttributeSetId(ATTRIBUTESET_ID);

               // Attribute names are collected in attribute set order, and row[i] below uses the
               // same index i. This keeps column names and row values aligned.
               ArrayList<String> list = new ArrayList<String>();
               for(int i=0 ; i<attSetDef.size() ; i++)
               {
                   AttributeDefinition ad = attSetDef.get(i);
                   String attributeName = ad.getName();
                   Message.print("InventorySuiteClient", "Attribute name : "+attributeName);
                   list.add(attributeName);
               }

               ArrayList<Object[]> rows = new ArrayList<Object[]>();

               int idObject = 1;
               for(int gi=0 ; gi<detectedGroups.size() ; gi++){

                   DetectedGroup gr = detectedGroups.get(gi);
                   File imageryDir = gr.getImageryDir();

                   Message.print("InventorySuiteClient", "Imagery directory : "+imageryDir);

                   ArrayList detectedSnapshots = SnapshotsParameters.getDetectedSnapshots(imageryDir);

                   Message.print("InventorySuiteClient", "Number of detected snapshots : "+detectedSnapshots.size());

                   ArrayList objects = gr.getObjects();

                   Message.print("InventorySuiteClient", "Number of detected features : "+objects.size());

                   // Import the objects
                   for(int oi=0 ; oi<objects.size() ; oi++)
                   {
                       SpatialInformationObject object = (SpatialInformationObject) objects.get(oi);

                       Message.print("InventorySuiteClient", "Get detector list with detected feature");

                       HashMap valueMap = DetectionAttributes.getDetectorList(gr.getModelDefinition(), object);

                       Message.print("InventorySuiteClient", "Number of detector list : "+valueMap.size());

                       // One slot per attribute in the set. Each slot is filled by a required
                       // value, a detector value or a type default.
                       Object[] row = new Object[attSetDef.size()];

                       for(int i=0 ; i<attSetDef.size() ; i++)
                       {
                           AttributeDefinition ad = attSetDef.get(i);
                           String attributeName0 = ad.getName();
                           String attributeName = attributeName0;

                           // A null value here means "not a required attribute" and sends the
                           // attribute down the expression path. If Start.getUsername() returns
                           // null, the user attributes are handled like ordinary attributes too.
                           Object value = null;

                           if(attributeName.equals(RequiredAttributes.OG_OBJ_ID))
                           {
                               value = new Integer(idObject);
                           }
                           else if(attributeName.equals(RequiredAttributes.AIM_ANNOTATION))
                           {
                               value = "";
                           }
                           else if(attributeName.equals(RequiredAttributes.AIM_CREATE_DATE_TIME))
                           {
                               value = TIMESTAMP_FORMAAT.format(new Date());
                           }
                           else if(attributeName.equals(RequiredAttributes.AIM_LAST_MOD_DATE_TIME))
                           {
                               value = TIMESTAMP_FORMAAT.format(new Date());
                           }
                           else if(attributeName.equals(RequiredAttributes.AIM_LAST_MOD_USER))
                           {
                               value = Start.getUsername();
                           }
                           else if(attributeName.equals(RequiredAttributes.AIM_CREATE_USER))
                           {
                               value = Start.getUsername();
                           }
                           else if(attributeName.equals(RequiredAttributes.AIM_REF_ID))
                           {
                               value = "0";
                           }
                           else if(attributeName.equals(RequiredAttributes.AIM_VERIFY_DATE_TIME))
                           {
                               value = "";
                           }
                           else if(attributeName.equals(RequiredAttributes.AIM_VERIFY_USER))
                           {
                               value = "";
                           }
                           else if(attributeName.equals(RequiredAttributes.AIM_VERIFY_STATUS))
                           {
                               value = "";
                           }

                           if(value != null)
                           {
                               Message.print("InventorySuiteClient", "Required attribute '"+attributeName0+"' updated with value '"+value+"'");
                               row[i] = value;
                           }
                           else{
                               Expression exp = ad.getParsedExpression();
                               Message.print("InventorySuiteClient", "Expression = "+exp);
                               if(exp == null){
                                   Message.print("InventorySuiteClient", "No expression");
                                   // In database mode every cell gets a value. A missing
                                   // expression, function or detector value yields the type
                                   // default rather than null, so each row keeps one entry per
                                   // attribute.
                                   value = AttributeTypes.getDefaultValue(ad.getType());
                                   row[i] = value;
                                   continue;
                               }

                               AttributeFunction function = exp.getFunction();
                               if(function == null){
                                   Message.print("InventorySuiteClient", "No attribute function");
                                   value = AttributeTypes.getDefaultValue(ad.getType());
                                   row[i] = value;
                                   continue;
                               }

                               String nm = function.getName();

                               Message.print("InventorySuiteClient", "Name expression '"+nm+"'");

                               value = valueMap.get(nm);

                               Message.print("InventorySuiteClient", "'"+nm+"' --> attribute value '"+value+"'");

                               if(value == null){
                                   Message.print("InventorySuiteClient", "No detector value available");
                                   value = AttributeTypes.getDefaultValue(ad.getType());
                                   row[i] = value;
                                   continue;
                               }

                               if(!ad.isTypeCompatible(value)){
                                   value = AttributeValue.convert(value, ad.getType(), null);
                               }

                               row[i] = value;

                               Message.print("InventorySuiteClient", "Apply the value '"+value+"' to attribute row");
                           }
                       }

                       Message.print("InventorySuiteClient", "Add attribute row");
                       rows.add(row);

                       Object key = SnapshotsParameters.getIDObject(valueMap);

                       // Get snapshots
                       if(key != null)
                       {
                           copySnapshots(nThemeName, imageryDir, detectedSnapshots, key, idObject);
                       }
                       else
                       {
                           Message.printWarning("InventorySuiteClient", "No snapshot ID found!");
                       }

                       idObject++;
                   }
               }

               // Rows and geometries are both built by walking the groups and their objects in the
               // same order, so data[k] and the k-th coordinate or path belong to the same object.
               // Any change to one walk must be made to the other.
               if(geoType.equals("POINT"))
               {
                   ArrayList<Coordinate> coords = new ArrayList<Coordinate>();

                   for(int gi=0 ; gi<detectedGroups.size() ; gi++){

                       DetectedGroup gr = detectedGroups.get(gi);

                       ArrayList objects = gr.getObjects();

                       // Import the objects
                       for(int oi=0 ; oi<objects.size() ; oi++){
                           SpatialInformationObject object = (SpatialInformationObject) objects.get(oi);
                           // Every object of every group must hold a SpatialPoint, because the
                           // type was taken from the first group only. Any other type throws
                           // ClassCastException, which is caught below. By then the theme has
                           // already been added and snapshots copied.
                           SpatialPoint spatialObject = (SpatialPoint)object.getSpatialObject();
                           // Only the first coordinate of each point is imported.
                           Coordinate coord = spatialObject.getCoordinate(0);
                           coords.add(coord);
                       }
                   }

                   String[] attributeName = list.toArray(new String[0]);
                   Object[][] data = rows.toArray(new Object[0][]);
                   Coordinate[] coordinates = coords.toArray(new Coordinate[0]);

                   // Import the points
                   importObjectPoint(dataSet, attributeName, data, coordinates);
               }
               else if(geoType.equals("LINE"))
               {
                   ArrayList<SPath> paths = new ArrayList<SPath>();

                   for(int gi=0 ; gi<detectedGroups.size() ; gi++){

                       DetectedGroup gr = detectedGroups.get(gi);

                       ArrayList objects = gr.getObjects();

                       // Import the objects
                       for(int oi=0 ; oi<objects.size() ; oi++){
                           SpatialInformationObject object = (SpatialInformationObject) objects.get(oi);
                           SpatialLine spatialObject = (SpatialLine)object.getSpatialObject();
                           SPath path = spatialObject.getPath();
                           paths.add(path);
                       }
                   }

                   String[] attributeName = list.toArray(new String[0]);
                   Object[][] data = rows.toArray(new Object[0][]);
                   SPath[] spaths = paths.toArray(new SPath[0]);

                   // Import the lines
                   importObjectLine(dataSet, attributeName, data, spaths);
               }
               else if(geoType.equals("AREA"))
               {
                   ArrayList<SPath> paths = new ArrayList<SPath>();

                   for(int gi=0 ; gi<detectedGroups.size() ; gi++){

                       DetectedGroup gr = detectedGroups.get(gi);

                       ArrayList objects = gr.getObjects();

                       // Import the objects
                       for(int oi=0 ; oi<objects.size() ; oi++){
                           SpatialInformationObject object = (SpatialInformationObject) objects.get(oi);
                           SpatialArea spatialObject = (SpatialArea)object.getSpatialObject();
                           SPath path = spatialObject.getPath();
                           paths.add(path);
                       }
                   }

                   String[] attributeName = list.toArray(new String[0]);
                   Object[][] data = rows.toArray(new Object[0][]);
                   SPath[] spaths = paths.toArray(new SPath[0]);

                   // Import the areas
                   importObjectArea(dataSet, attributeName, data, spaths);
               }

           }
           catch(Exception e){
               Message.printError("InventorySuiteClient", e, "Error while creating new theme.");
           }
       }

       /**
        * Compares by identity and looks only at the direct children of the menu, so items inside
        * submenus are not found.
        */
       private static boolean containsMenuItem(final JPopupMenu menu, final JMenuItem menuItem){
           for(int i = 0, nb = menu.getComponentCount(); i < nb; i++){
               final Component component = menu.getComponent(i);
               if(component instanceof JMenuItem){
                   final JMenuItem item = (JMenuItem)component;
                   if(item == menuItem){
                       return true;
                   }
               }
           }
           return false;
       }

    @Override
    public void showingDataSetPopup(JPopupMenu popupMenu, DataSetListItem item) {
        try {
            // The same items are reused for every popup, so each one is added only if the menu
            // does not hold it yet.
            if (!containsMenuItem(popupMenu, importMenuItem))
                popupMenu.add(importMenuItem);
            if (!containsMenuItem(popupMenu, addMenuItem))
                popupMenu.add(addMenuItem);

            // Both items start disabled, so every early return below leaves them disabled. They
            // are enabled together only when all checks pass.
            addMenuItem.setEnabled(false);
            importMenuItem.setEnabled(false);

            I_DataSet dataSet = item.getDataSet();

            if (dataSet.isLocal() == false) {
                return;
            }

            String dataSetName = dataSet.getDataSetName();

            // The dataset name must end in one of the source file format extensions.
            boolean canImport = FileFormatsParameters.checkExtension(FileFormatsParameters.getSourceFormats(), new File(dataSetName));
            if (canImport == false) {
                return;
            }

            ModelDefinition[] defs = dataSet.getModelDefinitions();
            if (defs == null)
                return;

            // Exactly one model definition is required. None, several or null keep both items
            // disabled.
            if (defs.length != 1)
                return;

            addMenuItem.setEnabled(true);
            importMenuItem.setEnabled(true);
        } catch (Exception e) {
            Message.printError(InventorySuiteClient.class.getSimpleName(), e, "Error while add menu items.");
        }
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // One listener serves both menu items, which are told apart by reference.
        if (e.getSource() == addMenuItem) {
            // The enabled state is checked again because the action can arrive without the popup
            // checks having passed.
            if (!addMenuItem.isEnabled()) {
                Message.printError(InventorySuiteClient.class.getSimpleName(), "Menu item 'add theme' is not enabled");
                return;
            }

            // This takes the current selection in the dataset list, not the item the popup was
            // shown for.
            DataSetListItem item = getDesktop().getDataSetList().getSelected();
            if (item == null) {
                Message.printError(InventorySuiteClient.class.getSimpleName(), "No selected dataset-item to 'add theme'");
                return;
            }

            String dataSetName = item.getDataSetName();

            // Without administrator rights the request is only logged and the user sees no dialog.
            boolean hasAdminRights = checkAdministratorRights();
            if (hasAdminRights) {
                Message.print(InventorySuiteClient.class.getSimpleName(), "Open 'add theme' wizard : " + dataSetName);
                getAddWizard().start();
                getWorkspace().setWizard(getAddWizard());
                getAddWizard().setNewResourceFile(dataSetName);
            } else {
                Message.printError(InventorySuiteClient.class.getSimpleName(), "No administrator rights to add theme");
            }
        } else if (e.getSource() == importMenuItem) {
            if (!importMenuItem.isEnabled()) {
                Message.printError(InventorySuiteClient.class.getSimpleName(), "Menu item 'import theme' is not enabled");
                return;
            }

            DataSetListItem item = getDesktop().getDataSetList().getSelected();
            if (item == null) {
                Message.printError(InventorySuiteClient.class.getSimpleName(), "No selected dataset-item to 'import theme'");
                return;
            }

            String dataSetName = item.getDataSetName();

            boolean hasAdminRights = checkAdministratorRights();
            if (hasAdminRights) {
                Message.print(InventorySuiteClient.class.getSimpleName(), "Open 'import theme' wizard : " + dataSetName);
                getImportWizard().start();
                getWorkspace().setWizard(getImportWizard());
                getImportWizard().setNewResourceFile(dataSetName);
            } else {
                Message.printError(InventorySuiteClient.class.getSimpleName(), "No administrator rights to import theme");
            }
        }
    }

    @Override
    public void refreshViewInfo(ViewInfo viewInfo) {
        if (viewInfo == null) {
            return;
        }

        try {
            UpdatePanel updatePanel = this.getDetailPanel().getUpdatePanel();

            if (updatePanel == null) {
                return;
            }

            // The update panel is only checked when the mapping extension is found and its overlay
            // attribute table is on.
            MappingExtension mappingExt = findMappingExtension(this.getApplication());

            if (mappingExt == null) {
                return;
            }

            boolean overlayAttributeTable = mappingExt.getOverlayAttributeTable();

            if (overlayAttributeTable == false) {
                return;
            }

            updatePanel.checkViewInfo(viewInfo);
        } catch (Exception e) {
            Message.printError(InventorySuiteClient.class.getSimpleName(), e, "Error while check view info.");
        }
    }

    @Override
    public boolean canOpenExportWizard() {
        // In local mode export is always allowed. Otherwise it follows the declaration's enabled
        // flag, and is refused when there is no declaration.
        if (localMode == false) {
            if (exportThemeDeclaration == null)
                return false;
            else
                return exportThemeDeclaration.isEnabled();
        }
        return true;
    }

    @Override
    public void openExportWizard(String resourceName) {
        // The resource name is only logged. The wizard is picked by its id alone.
        Message.print(InventorySuiteClient.class.getSimpleName(), "Open the export wizard for theme : " + resourceName);
        activateWizard(WIZARD_EXPORT_THEME);
    }

    @Override
    public void showOpenThemeWizard() {
        Message.print(InventorySuiteClient.class.getSimpleName(), "Open the themes manager wizard");
        activateWizard(WIZARD_THEMES_MANAGER);
    }

    /* A theme may only be closed while no procedure wizard is showing. */
    public boolean canCloseTheme() {
        // Wizards that were never created are null and count as not showing.
        boolean showingWizard = (createItemWizard != null && createItemWizard.getComponent().isShowing()) ||
                (editItemWizard != null && editItemWizard.getComponent().isShowing()) ||
                (deleteItemWizard != null && deleteItemWizard.getComponent().isShowing()) ||
                (createThemeWizard != null && createThemeWizard.getComponent().isShowing()) ||
                (deleteThemeWizard != null && deleteThemeWizard.getComponent().isShowing()) ||
                (editThemeWizard != null && editThemeWizard.getComponent().isShowing()) ||
                (exportWizard != null && exportWizard.getComponent().isShowing()) ||
                (fastInventoryWizard != null && fastInventoryWizard.getComponent().isShowing()) ||
                (importWizard != null && importWizard.getComponent().isShowing()) ||
                (importMamtWizard != null && importMamtWizard.getComponent().isShowing()) ||
                (addWizard != null && addWizard.getComponent().isShowing()) ||
                (themesManagerWizard != null && themesManagerWizard.getComponent().isShowing()) ||
                (verifyInventoryWizard != null && verifyInventoryWizard.getComponent().isShowing()) ||
                (processDataWizard != null && processDataWizard.getComponent().isShowing());

        if (showingWizard == true) {
            Message.printError(InventorySuiteClient.class.getSimpleName(), "Can't close Theme because procedure is open!");
            String title = Settings.getLanguage("inventarisatie_suite.close.theme.title", "Close Theme");
            // The warning dialog has no parent component.
            MessageDialog.showWarningDialog(null, Settings.getLanguage("inventarisatie_suite.close.theme.message.block", "Close the opened procedure prior to close Theme."), title);
            return false;
        }

        return true;
    }

    /**
     * Only the attributes of the set ATTRIBUTESET_ID are copied, in definition order. A missing or
     * empty set leaves the pointer without attributes.
     */
    private static void copyAttributes(ModelDefinition modelDef, SpatialInformationObject spio, PointCloudPointer pcp) {
        AttributeSetDefinition sdef = modelDef.findAttributeSetId(ATTRIBUTESET_ID);

        if (sdef == null)
            return;

        if (sdef.size() == 0)
            return;

        for (int j = 0; j < sdef.size(); j++) {
            AttributeDefinition definition = sdef.get(j);
            String attributeName = definition.getName();

            Object value = spio.getAttribute(modelDef, sdef.getName(), attributeName);
            pcp.addAttribute(definition, value);
        }
    }

    @Override
    public ArrayList<PointCloudPointer> getPointCloudPointers(String dataSetName) {
        ArrayList<PointCloudPointer> pointers = new ArrayList<PointCloudPointer>();

        I_OrbitClient orbitClient = null;
        try {

            if (dataSetName == null) {
                Message.printError(InventorySuiteClient.class.getSimpleName(), "No datasetname!");
                return pointers;
            }

            String themeName = getThemeByDataSetName(dataSetName);
            Message.print(InventorySuiteClient.class.getSimpleName(), "Theme = " + themeName);

            if (themeName == null) {
                Message.printError(InventorySuiteClient.class.getSimpleName(), "No theme!");
                return pointers;
            }

            orbitClient = OrbitClientFactory.create();
            orbitClient.open();

            I_DataSet dataSet = orbitClient.openDataSet(dataSetName);
            if (dataSet != null) {
                String crsString = dataSet.getDataSetDescription().getCRS();

                // Only the model with id MODEL_ID is read from the dataset.
                Model model = dataSet.getModel(MODEL_ID);
                ModelDefinition modelDef = model.getDefinition();

                SpatialInformationObject[] spios = model.getObjects();
                for (int i = 0; i < spios.length; i++) {
                    SpatialInformationObject spio = spios[i];

                    Object idobj = getOG_OBJ_ID(modelDef, spio);
                    // If the object has no id, the string concatenation turns the null into the
                    // text "null", and that text is used to look up point cloud files.
                    String objectId = "" + idobj;

                    // The position stays null for spatial objects that are not points, lines or
                    // areas. The pointers for that object are still created.
                    CRSCoordinate position = null;
                    SpatialObject spatialObject = spio.getSpatialObject();

                    if (spatialObject instanceof SpatialPoint) {
                        SpatialPoint sp = (SpatialPoint) spatialObject;
                        // Points use their first coordinate, while lines and areas use the 3D
                        // centre of their bounding box. That centre need not lie on the object: a
                        // line from (0,0) to (10,0) to (10,10) is placed at (5,5).
                        Coordinate coordinate = sp.getCoordinate(0);
                        position = new CRSCoordinate(crsString, coordinate);
                    } else if (spatialObject instanceof SpatialLine) {
                        SpatialLine sl = (SpatialLine) spatialObject;
                        SpatialBounds bounds = sl.getBounds();
                        position = new CRSCoordinate(crsString, bounds.getCenter3D());
                    } else if (spatialObject instanceof SpatialArea) {
                        SpatialArea sa = (SpatialArea) spatialObject;
                        SpatialBounds bounds = sa.getBounds();
                        position = new CRSCoordinate(crsString, bounds.getCenter3D());
                    }

                    ArrayList<File> files = getPointCloudFiles(themeName, objectId);

                    // Each file gives one pointer, with the same position and a fresh copy of the
                    // attributes. An object with no files adds nothing.
                    for (int cNr = 0; cNr < files.size(); cNr++) {
                        File f = files.get(cNr);
                        PointCloudPointer pcp = new PointCloudPointer(f.getPath());
                        pcp.setPosition(position);

                        copyAttributes(modelDef, spio, pcp);
                        pointers.add(pcp);
                    }
                }

                // The dataset is closed only when it was opened.
                orbitClient.closeDataSet(dataSetName);
            }

            orbitClient.close();
        } catch (Exception e) {
            Message.printError(InventorySuiteClient.class.getSimpleName(), e, "Error while getting point cloud pointers");
        } finally {
            // This closes the client when an exception skipped the close inside the try block. The
            // client is still null if the method returned before it was created.
            if (orbitClient != null) {
                try {
                    orbitClient.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        return pointers;
    }
}
