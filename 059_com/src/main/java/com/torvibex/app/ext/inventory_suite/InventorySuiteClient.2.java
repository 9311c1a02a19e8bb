package com.torvibex.app.ext.inventory_suite;

import com.torvibex.app.edl.module.client.ModuleServer;
import com.torvibex.app.edl.util.DataObjectMap;
import com.torvibex.app.edl.util.ItemHolder;
import com.torvibex.app.ext.bi_report.BIReportClient;
import com.torvibex.app.ext.gps_fotografie.publics.I_GPSPhotography;
import com.torvibex.app.ext.inventory_suite.client.RequiredAttributes;
import com.torvibex.app.ext.inventory_suite.client.XMLParameters;
import com.torvibex.app.ext.inventory_suite.file_formats.OVFManager;
import com.torvibex.app.ext.inventory_suite.integration.GPSPhotographyIntegrationExtension;
import com.torvibex.app.ext.inventory_suite.integration.GPSPhotographyIntegrationTool;
import com.torvibex.app.ext.inventory_suite.panels.DetailPanel;
import com.torvibex.app.ext.inventory_suite.panels.DocumentenPanel;
import com.torvibex.app.ext.inventory_suite.panels.FotoPanel;
import com.torvibex.app.ext.inventory_suite.panels.PointCloudPanel;
import com.torvibex.app.ext.inventory_suite.publics.I_InventorySuite;
import com.torvibex.app.ext.inventory_suite.publics.I_InventorySuiteAddInventory;
import com.torvibex.app.ext.mapping.MappingExtension;
import com.torvibex.app.ext.orbit.publics.I_OrbitModuleClient;
import com.torvibex.app.framework.AbstractExtension;
import com.torvibex.app.framework.AppExtension;
import com.torvibex.app.framework.Application;
import com.torvibex.app.framework.workspace.Workspace;
import com.torvibex.app.gps_photography.GPSPhotography;
import com.torvibex.app.gps_photography.publics.I_ThemeProvider;
import com.torvibex.detection.DetectionInventoryListener;
import com.torvibex.orbit.system.client.I_DataSet;
import com.torvibex.orbit.system.client.I_DataSetListener;
import com.torvibex.orbit.system.client.I_OrbitClient;
import com.torvibex.orbitx.uif.annotation.function.AnnotationFunctionGroup;
import com.torvibex.orbitx.uif.datasetlist.DataSetList;
import com.torvibex.orbitx.uif.mapping.IThemeInventoryDownListener;
import com.torvibex.orbitx.uif.util.UIFDesktop;
import com.torvibex.orbitx.uif.viewer.functions.SelectFunction3D;
import com.torvibex.orbitx.uif.viewer.measure2.MeasureManager;
import com.torvibex.orbitx.uif.viewer.viewing.ViewInfoListener;
import com.torvibex.orbitx.uif.viewport.ViewportFunctionManager;
import com.torvibex.orbitx.uif.viewport.standard.SelectFunction;
import com.torvibex.tool.datakey.DataKey;
import com.torvibex.tool.login.ServerLogin;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.setting.Settings;
import com.torvibex.tool.wizard2.tree.WizardDeclaration;
import java.awt.Container;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Properties;
import java.util.StringTokenizer;

import javax.swing.DefaultComboBoxModel;

/**
 * Client to use the InventoryItems functionality of the ORBIT server
 * inventory items = objecten, terreinen en assets.
 */
public class InventorySuiteClient extends AbstractExtension implements I_InventorySuite, I_InventorySuiteAddInventory,
    AppExtension, I_ThemeProvider, DetectionInventoryListener, I_DataSetListener, DataSetList.DataSetPopupListener,
    IThemeInventoryDownListener, ViewInfoListener, ActionListener {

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
     * The AIM attributes
     */
    private static String[] aimAttributeNames = {RequiredAttributes.AIM_CREATE_DATE_TIME,
        RequiredAttributes.AIM_LAST_MOD_DATE_TIME, RequiredAttributes.AIM_LAST_MOD_USER,
        RequiredAttributes.AIM_CREATE_USER, RequiredAttributes.AIM_REF_ID};

    private Application application;

    private String extensionName;

    private String extensionDirectoryPath;

    private String extensionParameter;

    private ModuleServer moduleServer;

    private String activeDataSetName;

    private DetailPanel detailPanel;

    private FotoPanel fotoPanel;

    private DocumentenPanel documentenPanel;

    private PointCloudPanel pointCloudPanel;

    private DataObjectMap[] themes;

    private String themeName;

    private boolean themesLoaded;

    private boolean inventoryLoaded;

    private boolean editItemInventory;

    private GPSPhotographyIntegrationTool gpsPhotographyTool;

    private GPSPhotographyIntegrationExtension gpsPhotographyExtension;

    private OVFManager ovfManager;

    private boolean localMode;

    private MeasureManager measureManager;

    private WizardDeclaration removeThemeDeclaration;

    private WizardDeclaration exportThemeDeclaration;

    private WizardDeclaration processDataDeclaration;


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
}
