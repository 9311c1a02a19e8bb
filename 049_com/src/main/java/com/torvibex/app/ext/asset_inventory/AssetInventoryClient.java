package com.torvibex.app.ext.asset_inventory;

import com.torvibex.app.edl.util.DataObjectMap;
import com.torvibex.app.edl.util.UserLevel;
import com.torvibex.app.ext.asset_inventory.listeners.SelectAssetObjectListener;
import com.torvibex.app.ext.asset_inventory.manager.AssetMapManager;
import com.torvibex.app.ext.asset_inventory.manager.AssetMappingManager;
import com.torvibex.app.ext.asset_inventory.manager.AssetObjectManager;
import com.torvibex.app.ext.asset_inventory.manager.AssetResourceManager;
import com.torvibex.app.ext.asset_inventory.manager.SelectAssetObjects;
import com.torvibex.app.ext.asset_inventory.model.AssetObject;
import com.torvibex.app.ext.asset_inventory.overlays.AssetObjectOverlayMap2D;
import com.torvibex.app.ext.asset_inventory.overlays.AssetObjectOverlayView3D;
import com.torvibex.app.ext.asset_inventory.tab.InspectorTab;
import com.torvibex.app.ext.asset_inventory.wizards.CreateAssetObjectsWizard;
import com.torvibex.app.ext.asset_inventory.wizards.CreateAssetResourceWizard;
import com.torvibex.app.ext.asset_inventory.wizards.GenerateDataWizard;
import com.torvibex.app.ext.asset_inventory.wizards.ImportAssetResourceWizard;
import com.torvibex.app.ext.asset_inventory.wizards.InsertAssetResourceWizard;
import com.torvibex.app.ext.asset_inventory.wizards.RemoveAssetObjectsWizard;
import com.torvibex.app.ext.asset_inventory.wizards.VerifyAssetObjectsWizard;
import com.torvibex.app.ext.catalog.CatalogExtension;
import com.torvibex.app.ext.catalog.asset.model.AssetResource;
import com.torvibex.app.ext.catalog.control.AssetControls;
import com.torvibex.app.ext.inventory_suite.InventorySuiteClient;
import com.torvibex.app.ext.mapping.MappingExtension;
import com.torvibex.app.ext.orbit.publics.DocumentViewManager;
import com.torvibex.app.ext.orbit.publics.I_OrbitModuleClient;
import com.torvibex.app.framework.AbstractExtension;
import com.torvibex.app.framework.Application;
import com.torvibex.app.framework.workspace.PluginPanel;
import com.torvibex.app.framework.workspace.Workspace;
import com.torvibex.detection.detector.model.PointCloudPointer;
import com.torvibex.orbit.core.coordinate.CRSCoordinate;
import com.torvibex.orbit.core.model.Model;
import com.torvibex.orbit.core.model.definition.AttributeDefinition;
import com.torvibex.orbit.core.model.definition.AttributeSetDefinition;
import com.torvibex.orbit.core.model.definition.ModelDefinition;
import com.torvibex.orbit.core.object.SpatialInformationObject;
import com.torvibex.orbit.core.object.spatial.CRSSpatialBounds;
import com.torvibex.orbit.core.render.ViewDefinition;
import com.torvibex.orbit.system.client.I_DataSet;
import com.torvibex.orbit.system.client.I_OrbitClient;
import com.torvibex.orbit.system.client.OrbitClientFactory;
import com.torvibex.orbitx.uif.catalog.manager.OpenCloseAssetListener;
import com.torvibex.orbitx.uif.dataseteditor.DataSetEditor;
import com.torvibex.orbitx.uif.datasetlist.DataSetItem;
import com.torvibex.orbitx.uif.datasetlist.DataSetList;
import com.torvibex.orbitx.uif.mapping.AssetInventoryManager;
import com.torvibex.orbitx.uif.mapping.IAssetInventoryDownListener;
import com.torvibex.orbitx.uif.objectinspector.ObjectInspector;
import com.torvibex.orbitx.uif.selection.ObjectList;
import com.torvibex.orbitx.uif.util.UIFDesktop;
import com.torvibex.orbitx.uif.viewer.ViewerComponent;
import com.torvibex.orbitx.uif.viewer.measure2.MeasureManager;
import com.torvibex.orbitx.uif.viewer.measure2.model.MeasureObject;
import com.torvibex.orbitx.uif.viewer.viewing.ViewInfo;
import com.torvibex.orbitx.uif.viewer.viewing.ViewInfoListener;
import com.torvibex.orbitx.uif.viewer.viewing.ViewingManager;
import com.torvibex.orbitx.uif.viewport.I_ViewportComponent;
import com.torvibex.orbitx.uif.viewport.KeyboardManager;
import com.torvibex.orbitx.uif.viewport.ViewportFunctionManager;
import com.torvibex.tool.Numbers;
import com.torvibex.tool.action.ToolAction;
import com.torvibex.tool.application.ToolWorkspace;
import com.torvibex.tool.application.WorkspaceElementListener;
import com.torvibex.tool.asset.AssetUtils;
import com.torvibex.tool.datakey.DataKey;
import com.torvibex.tool.dialog.MessageDialog;
import com.torvibex.tool.license.Resources;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.network.I_Service;
import com.torvibex.tool.setting.Settings;
import com.torvibex.tool.wizard2.tree.WizardDeclaration;
import com.torvibex.tool.wizard2.tree.WizardGroup;
import com.torvibex.toolx.license.LicenseRequest;

import java.awt.Container;
import java.io.File;
import java.util.ArrayList;
import java.util.Properties;

/**
 * The main class to start this extension like a plugin.
 */

public class AssetInventoryClient extends AbstractExtension implements
		SelectAssetObjectListener, OpenCloseAssetListener,
		IAssetInventoryDownListener, ViewInfoListener, WorkspaceElementListener {

	/**
	 * The internal name of the Asset Library.
	 */
	public static String AIM_LIBRARY = "OGX_Abstracts";

	/**
	 * Empty choice for an ComboBox to choose an item from the items in the ComboBox.
	 */
	public static String CHOOSE = Settings.getLanguage(
			"asset_inventory.assets.choose", " - Choose - ");

	/**
	 * Empty formula for an ComboBox to choose a formula from the formulas in the ComboBox.
	 */
	public static String NO_FORMULA = " "
			+ Settings.getLanguage("asset_inventory.assets.no_formula",
					"- No formula -") + " ";

	/**
	 * The message title in an warning dialog box.
	 */
	public static String WARNING_TITLE = Settings.getLanguage(
			"asset_inventory.assets.warning.title", "Warning Asset Inventory");

	/**
	 * The message title in an error dialog box.
	 */
	public static String ERROR_TITLE = Settings.getLanguage(
			"asset_inventory.assets.error.title", "Error Asset Inventory");

	/**
	 * The message title in an info dialog box.
	 */
	public static String INFO_TITLE = Settings.getLanguage(
			"asset_inventory.assets.info.title", "Info Asset Inventory");

	/**
	 * The message about the available options in a table.
	 */
	public static String TABLE_OPTIONS = Settings.getLanguage(
			"asset_inventory.assets.table.options",
			"Select a row and click the right mouse button for options.");
	
	/**
	 * The message about the available options in a photo table.
	 */
	public static String TABLE_PHOTO_OPTIONS = Settings.getLanguage(
			"asset_inventory.assets.table.photo.options",
			"Select a photo and click the right mouse button for options.");

	/**
	 * The tooltip for choosing directory.
	 */
	public static String TOOLTIP_CHOOSE_DIRECTORY = Settings
			.getLanguage("asset_inventory.procedure.textfield.directory.tooltip",
					"Choose directory where the Asset resource can be saved.");

	/**
	 * The wizard ID for the creation wizard.
	 */
	public static String WIZARD_CREATE_ASSET_RESOURCE = "create_asset_resource";

	/**
	 * The wizard ID for the import wizard.
	 */
	public static String WIZARD_IMPORT_ASSET_RESOURCE = "import_asset_resource";

	/**
	 * The wizard ID for the insert wizard.
	 */
	public static String WIZARD_INSERT_ASSET_RESOURCE = "insert_asset_resource";

	/**
	 * The wizard ID for the generate wizard.
	 */
	public static String WIZARD_GENERATE_DATA_ASSET_RESOURCE = "generate_data_asset_resource";

	/**
	 * The wizard ID for the 'create asset objects' wizard.
	 */
	public static String WIZARD_CREATE_ASSET_OBJECTS = "create_asset_objects";

	/**
	 * The wizard ID for the 'verify asset objects' wizard.
	 */
	public static String WIZARD_VERIFY_ASSET_OBJECTS = "verify_asset_objects";

	/**
	 * The wizard ID for the 'remove asset objects' wizard.
	 */
	public static String WIZARD_REMOVE_ASSET_OBJECTS = "remove_asset_objects";

	/**
	 * Main application.
	 */
	private Application application;

	/**
	 * The name of the extension.
	 */
	private String extensionName;

	/**
	 * The directory path of the extension.
	 */
	private String extensionDirectoryPath;

	/**
	 * Extension type.
	 */
	private String extensionType;

	/**
	 * The user level.
	 */
	private UserLevel userLevel;

	/**
	 * The configuration.
	 */
	private DataObjectMap configuration;
	
	/**
	 * The license request.
	 */
	private LicenseRequest licenseRequest;
	
	/**
	 * TRUE if this extension is fully licensed.
	 */
	private boolean fullLicensedProduct;

	/**
	 * The class that keeps track of the selected asset object.
	 */
	private SelectAssetObjects selectAssetObjects;

	/**
	 * The class to manage assets and update data of assets.
	 */
	private AssetResourceManager assetResourceManager;

	/**
	 * The class to manage mapping.
	 */
	private AssetMappingManager assetMappingManager;

	/**
	 * The class to manage assets and overlays.
	 */
	private AssetMapManager assetMapManager;

	/**
	 * The inspector tab to show the properties of the asset resource and the
	 * registration of an asset object.
	 */
	private InspectorTab inspectorTab;

	/**
	 * The wizard declaration for the creation wizard.
	 */
	private WizardDeclaration createAssetResourceDeclaration;

	/**
	 * The wizard declaration for the import wizard.
	 */
	private WizardDeclaration importAssetResourceDeclaration;

	/**
	 * The wizard declaration for the insert wizard.
	 */
	private WizardDeclaration insertAssetResourceDeclaration;

	/**
	 * The wizard declaration for the generate wizard.
	 */
	private WizardDeclaration generateDataDeclaration;

	/**
	 * The wizard declaration for the 'create asset objects' wizard.
	 */
	private WizardDeclaration createAssetObjectsDeclaration;

	/**
	 * The wizard declaration for the 'verify asset objects' wizard.
	 */
	private WizardDeclaration verifyAssetObjectsDeclaration;

	/**
	 * The wizard declaration for the 'remove asset objects' wizard.
	 */
	private WizardDeclaration removeAssetObjectsDeclaration;

	/**
	 * The create asset resource wizard.
	 */
	private CreateAssetResourceWizard createAssetResourceWizard;

	/**
	 * The import asset resource wizard.
	 */
	private ImportAssetResourceWizard importAssetResourceWizard;

	/**
	 * The insert to asset resource wizard.
	 */
	private InsertAssetResourceWizard insertAssetResourceWizard;

	/**
	 * The generate data wizard.
	 */
	private GenerateDataWizard generateDataWizard;

	/**
	 * The 'create asset objects' wizard.
	 */
	private CreateAssetObjectsWizard createAssetObjectsWizard;

	/**
	 * The 'verify asset objects' wizard.
	 */
	private VerifyAssetObjectsWizard verifyAssetObjectsWizard;

	/**
	 * The 'remove asset objects' wizard.
	 */
	private RemoveAssetObjectsWizard removeAssetObjectsWizard;

	/**
	 * True when this tab needs to be refreshed with the parameters.
	 */
	private boolean withParameter;

	public AssetInventoryClient() {
	}

	@Override
	public void createExtension(Application application,
			I_Service service, String extensionName,
			String extensionDirectoryPath, String extensionType, int userLevel,
			DataKey dataKey, Properties properties) throws Exception {
		this.application = application;
		this.extensionName = extensionName;
		this.extensionDirectoryPath = extensionDirectoryPath;
		this.extensionType = extensionType;
		// The int level is wrapped once here; openExtension compares it against ADMINISTRATOR with
		// atLeast.
		this.userLevel = new UserLevel(userLevel);
		this.configuration = (dataKey == null) ? new DataObjectMap() : new DataObjectMap(dataKey);
		// If the license request fails, licenseRequest stays null. openExtension and
		// closeExtension then do nothing, no overlays are made and ASSETS_AVAILABLE is not set.
		try {
			this.licenseRequest = new LicenseRequest("225", "Asset Inventory", null);
		} catch (Exception e) {
			Message.printWarning("AssetInventoryClient", "Failed to load the license of the 'asset inventory' extension");
			this.licenseRequest = null;
		}
		// The managers and the inspector tab are created whatever the license, so their getters
		// return non-null objects once this method has run.
		this.selectAssetObjects = new SelectAssetObjects(this);
		this.assetResourceManager = new AssetResourceManager(this);
		this.assetMappingManager = new AssetMappingManager(this);
		this.assetMapManager = new AssetMapManager(this);
		this.inspectorTab = new InspectorTab(this);
		if (this.licenseRequest != null) {
			// An overlay is made for each viewport the desktop has, and the 3D and GL viewers use
			// the same overlay class. The overlay objects are not kept in a field.
			I_ViewportComponent viewportComponent2D = getDesktop()
					.getViewportComponent2D();
			if (viewportComponent2D != null) {
				new AssetObjectOverlayMap2D(this, viewportComponent2D);
			}

			ViewerComponent viewerComponent3D = getDesktop()
					.getViewerComponent3D();
			if (viewerComponent3D != null) {
				new AssetObjectOverlayView3D(this, viewerComponent3D);
			}

			ViewerComponent viewerComponentGL = getDesktop()
					.getViewerComponentGL();
			if (viewerComponentGL != null) {
				new AssetObjectOverlayView3D(this, viewerComponentGL);
			}
			// This static flag is shared with AssetInventoryManager and is set only here, only
			// when the license request loaded.
			AssetInventoryManager.ASSETS_AVAILABLE = true;
		}
	}

	@Override
	public void openExtension() throws Exception {
		if (this.licenseRequest != null) {
			// This is read at open time, so isFullLicensedProduct() returns false before
			// openExtension and whenever the license request failed.
			this.fullLicensedProduct = Resources.checkFullLicensedProduct(false);
			this.selectAssetObjects.start();
			this.assetMappingManager.open();
			this.assetMapManager.open();
			UserLevel _userLevel = this.userLevel;
			WizardGroup _wizardGroupBuilderTools = getWorkspace()
					.getDefaultWizardGroup();
			// Users below ADMINISTRATOR get no declarations, so every declaration and wizard field
			// stays null for them.
			if (_userLevel.atLeast(UserLevel.ADMINISTRATOR)) {
				this.createAssetResourceDeclaration = new WizardDeclaration(
						this.extensionName,
						_wizardGroupBuilderTools,
						WIZARD_CREATE_ASSET_RESOURCE,
						Settings.getLanguage(
								"asset_inventory.assets.procedure.create_resource",
								"Create Asset Resource"));
				this.importAssetResourceDeclaration = new WizardDeclaration(
						this.extensionName,
						_wizardGroupBuilderTools,
						WIZARD_IMPORT_ASSET_RESOURCE,
						Settings.getLanguage(
								"asset_inventory.assets.procedure.import_resource",
								"Import as Asset Resource"));
				this.insertAssetResourceDeclaration = new WizardDeclaration(
						this.extensionName,
						_wizardGroupBuilderTools,
						WIZARD_INSERT_ASSET_RESOURCE,
						Settings.getLanguage(
								"asset_inventory.assets.procedure.insert_resource",
								"Insert to Asset Resource"));
				this.generateDataDeclaration = new WizardDeclaration(
						this.extensionName,
						_wizardGroupBuilderTools,
						WIZARD_GENERATE_DATA_ASSET_RESOURCE,
						Settings.getLanguage(
								"asset_inventory.assets.procedure.generate_data",
								"Generate Data"));
				this.createAssetObjectsDeclaration = new WizardDeclaration(
						this.extensionName,
						_wizardGroupBuilderTools,
						WIZARD_CREATE_ASSET_OBJECTS,
						Settings.getLanguage(
								"asset_inventory.assets.procedure.create_objects",
								"Create Asset Objects"));
				_wizardGroupBuilderTools
						.addProcedure(this.createAssetObjectsDeclaration);
				this.verifyAssetObjectsDeclaration = new WizardDeclaration(
						this.extensionName,
						_wizardGroupBuilderTools,
						WIZARD_VERIFY_ASSET_OBJECTS,
						Settings.getLanguage(
								"asset_inventory.assets.procedure.verify_objects",
								"Verify Asset Objects"));
				_wizardGroupBuilderTools
						.addProcedure(this.verifyAssetObjectsDeclaration);
				// The remove declaration is made only when the debug setting parses as true. A
				// missing value falls back to false.
				if (Numbers.getBoolean(
						Settings.get(Settings.DEBUG_MAARTEN2, null), false)) {
					this.removeAssetObjectsDeclaration = new WizardDeclaration(
							this.extensionName,
							_wizardGroupBuilderTools,
							WIZARD_REMOVE_ASSET_OBJECTS,
							Settings.getLanguage(
									"asset_inventory.assets.procedure.remove_objects",
									"Remove Asset Objects"));
					_wizardGroupBuilderTools
							.addProcedure(this.removeAssetObjectsDeclaration);
				}
			}
			// This is called after all declarations exist, so each one starts out enabled or
			// disabled to match the opened asset resources.
			updateWizardStates();
			String tabTitle = Settings.getLanguage(
					"asset_inventory.tab.inspector.name", "Asset Inspector");
			PluginPanel panel = new PluginPanel(this,
					this.inspectorTab.getComponent()).setLabel(tabTitle);
			getWorkspace().getTabArea().addPanel(panel);
			// Listeners are registered only after the tab is in place, because the selection and
			// open/close events refresh the inspector tab.
			getDesktop().getCatalogManager().addListener(this);
			this.selectAssetObjects.addListener(this);
			getDesktop().getAssetInventoryManager().addDownListener(this);
			getWorkspace().addElementListener(this);
			ViewingManager.addViewInfoListener(this);
			// The tab is filled once at start, without updating links.
			refreshInspectorTabWithoutParameter();
		}

	}

	@Override
	public void closeExtension() throws Exception {
		if (this.licenseRequest != null) {
			// This mirrors openExtension and uses the same license check, so nothing is stopped or
			// removed that was never started or added.
			this.selectAssetObjects.stop();
			this.assetMappingManager.close();
			this.assetMapManager.close();
			getWorkspace().getTabArea().removeAll(this);
			getDesktop().getCatalogManager().removeListener(this);
			this.selectAssetObjects.removeListener(this);
			getDesktop().getAssetInventoryManager().removeDownListener(this);
			getWorkspace().removeElementListener(this);
			ViewingManager.removeViewInfoListener(this);
		}
	}

	@Override
	public String getExtensionName() {
		return this.extensionName;
	}

	@Override
	public String getExtensionType() {
		return this.extensionType;
	}

	@Override
	public File getExtensionDirectory() {
		// A new File is built from the stored path on each call, with no existence check.
		return new File(this.extensionDirectoryPath);
	}

	@Override
	public void saveToWorkspace(String path, DataKey dataKey) {
	}

	@Override
	public void loadFromWorkspace(String path, DataKey dataKey) {
	}

	@Override
	public Object getComponent(String componentName) {
		// Null is returned for every component name.
		return null;
	}

	/**
	 * Returns TRUE if this extension is fully licensed.
	 * @return TRUE if this extension is fully licensed.
	 */
	public boolean isFullLicensedProduct() {
		return this.fullLicensedProduct;
	}
	
	/**
	 * Opens the wizard 'Create Asset Objects' and activates it.
	 */
	public void openWizardCreateAssetObjects() {
		Message.print("AssetInventoryClient",
				"Open the 'Create Asset Objects' wizard");
		activateWizard(WIZARD_CREATE_ASSET_OBJECTS);
	}

	/**
	 * Opens the wizard 'Verify Asset Objects' and activates it.
	 */
	public void openWizardVerifyAssetObjects() {
		Message.print("AssetInventoryClient",
				"Open the 'Verify Asset Objects' wizard");
		activateWizard(WIZARD_VERIFY_ASSET_OBJECTS);
	}

	/**
	 * Activates the wizard with the given procedure identifier.
	 */
	public void activateWizard(String procedureId) {
		// A null id is ignored in the same way as an unknown one.
		if (procedureId == null) {
			return;
		}
		// A wizard starts only when its declaration exists and is enabled. Declarations exist only
		// after openExtension, only for users of at least ADMINISTRATOR level, and the remove
		// declaration only when the debug setting is on. For anyone else, and for unknown ids,
		// this method does nothing.
		if (procedureId.equals(WIZARD_CREATE_ASSET_RESOURCE)) {
			if (this.createAssetResourceDeclaration != null
					&& this.createAssetResourceDeclaration.isEnabled()) {
				// start() is called before the wizard is handed to the workspace. The getter
				// creates the wizard on first use.
				getCreateAssetResourceWizard().start();
				getWorkspace().setWizard(getCreateAssetResourceWizard());
			}
		} 
		else if (procedureId.equals(WIZARD_IMPORT_ASSET_RESOURCE)) {
			if (this.importAssetResourceDeclaration != null
					&& this.importAssetResourceDeclaration.isEnabled()) {
				getImportAssetResourceWizard().start();
				getWorkspace().setWizard(getImportAssetResourceWizard());
			}
		}
		else if (procedureId.equals(WIZARD_INSERT_ASSET_RESOURCE)) {
			if (this.insertAssetResourceDeclaration != null
					&& this.insertAssetResourceDeclaration.isEnabled()) {
				getInsertAssetResourceWizard().start();
				getWorkspace().setWizard(getInsertAssetResourceWizard());
			}
		} else if (procedureId.equals(WIZARD_GENERATE_DATA_ASSET_RESOURCE)) {
			if (this.generateDataDeclaration != null
					&& this.generateDataDeclaration.isEnabled()) {
				getGenerateDataWizard().start();
				getWorkspace().setWizard(getGenerateDataWizard());
			}
		} else if (procedureId.equals(WIZARD_CREATE_ASSET_OBJECTS)) {
			if (this.createAssetObjectsDeclaration != null
					&& this.createAssetObjectsDeclaration.isEnabled()) {
				getCreateAssetObjectsWizard().start();
				getWorkspace().setWizard(getCreateAssetObjectsWizard());
			}
		} else if (procedureId.equals(WIZARD_VERIFY_ASSET_OBJECTS)) {
			if (this.verifyAssetObjectsDeclaration != null
					&& this.verifyAssetObjectsDeclaration.isEnabled()) {
				getVerifyAssetObjectsWizard().start();
				getWorkspace().setWizard(getVerifyAssetObjectsWizard());
			}
		} else if (procedureId.equals(WIZARD_REMOVE_ASSET_OBJECTS)) {
			if (this.removeAssetObjectsDeclaration != null
					&& this.removeAssetObjectsDeclaration.isEnabled()) {
				getRemoveAssetObjectsWizard().start();
				getWorkspace().setWizard(getRemoveAssetObjectsWizard());
			}
		}
	}

	/**
	 * Returns the main application.
	 * 
	 * @return The main application.
	 */
	public Application getApplication() {
		return this.application;
	}

	/**
	 * Returns the desktop from the main application.
	 * 
	 * @return The desktop from the main application.
	 */
	public UIFDesktop getDesktop() {
		return getApplication().getDesktop();
	}

	/**
	 * Returns the workspace from the main application.
	 * 
	 * @return The workspace from the main application.
	 */
	public Workspace getWorkspace() {
		return getApplication().getWorkspace();
	}

	/**
	 * Returns the Orbit client from the main application.
	 * 
	 * @return The Orbit client from the main application.
	 */
	public I_OrbitClient getOrbitClient() {
		return getApplication().getOrbitClient();
	}

	/**
	 * Returns the container from the main application.
	 * 
	 * @return The container from the main application.
	 */
	public Container getContainer() {
		return getApplication().getContainer();
	}

	/**
	 * Returns the data set list.
	 * 
	 * @return The data set list.
	 */
	public DataSetList getDataSetList() {
		return getDesktop().getDataSetList();
	}

	/**
	 * Returns the selected object list.
	 * 
	 * @return The selected object list.
	 */
	public ObjectList getSelectedObjectList() {
		return getDesktop().getSelectedObjectList();
	}

	/**
	 * Returns the object inspector.
	 * 
	 * @return The object inspector.
	 */
	public ObjectInspector getObjectInspector() {
		return getDesktop().getObjectInspector();
	}

	/**
	 * Returns the 'orbitmodule' extension.
	 * 
	 * @return The 'orbitmodule' extension.
	 */
	public I_OrbitModuleClient getOrbitModuleClient() {
		return (I_OrbitModuleClient) getApplication().findExtension(
				I_OrbitModuleClient.class);
	}

	/**
	 * Returns the 'catalog' extension.
	 * 
	 * @return The 'catalog' extension.
	 */
	public CatalogExtension getCatalogExtension() {
		return (CatalogExtension) getApplication().findExtension(
				CatalogExtension.class);
	}

	/**
	 * Returns the 'inventory suite' extension.
	 * 
	 * @return The 'inventory suite' extension.
	 */
	public InventorySuiteClient getInventorySuiteExtension() {
		return (InventorySuiteClient) getApplication().findExtension(
				InventorySuiteClient.class);
	}

	/**
	 * Returns the document view manager.
	 * 
	 * @return The document view manager.
	 */
	public DocumentViewManager getDocumentViewManager() {
		return getOrbitModuleClient().getClientManager()
				.getDocumentViewManager();
	}

	/**
	 * Focuses on the position and the bounds in all views.
	 * 
	 * @param position
	 *            The position.
	 * @param spatialBounds
	 *            The spatial bounds
	 */
	public void focusAllViews(CRSCoordinate position,
			CRSSpatialBounds spatialBounds) {
		getDesktop().getViewingManager().focusAllViews(position, spatialBounds, true, false);
	}

	/**
	 * Returns the ViewportFunctionManager of the desktop.
	 * 
	 * @return The ViewportFunctionManager of the desktop.
	 */
	public ViewportFunctionManager getViewportFunctionManager() {
		return getDesktop().getViewportFunctionManager();
	}

	/**
	 * Returns the view definition of the desktop.
	 * 
	 * @return The view definition of the desktop.
	 */
	public ViewDefinition getViewDefinition() {
		return getViewportFunctionManager().getViewDefinition();
	}

	/**
	 * Returns the viewport component.
	 * 
	 * @return The viewport component.
	 */
	public I_ViewportComponent getViewportComponent() {
		return getViewportFunctionManager().getViewportComponent();
	}

	/**
	 * Returns the KeyboardManager of the desktop.
	 * 
	 * @return The KeyboardManager of the desktop.
	 */
	public KeyboardManager getKeyboardManager() {
		return getViewportFunctionManager().getKeyboardManager();
	}

	/**
	 * Adds the action to the keyboard manager of the desktop if the action has a
	 * mnemonic.
	 * 
	 * @param action
	 *            The action.
	 */
	public void addActionToKeyboardManager(ToolAction action) {
		// Actions without a mnemonic are never registered. The remove method uses the same check,
		// so add and remove stay paired.
		if (action.getMnemonic() != null) {
			getKeyboardManager().add(action);
		}
	}

	/**
	 * Removes the action from the keyboard manager of the desktop if the action
	 * has a mnemonic.
	 * 
	 * @param action
	 *            The action.
	 */
	public void removeActionFromKeyboardManager(ToolAction action) {
		if (action.getMnemonic() != null) {
			getKeyboardManager().remove(action);
		}
	}

	/**
	 * Returns the measure manager.
	 * 
	 * @return The measure manager.
	 */
	public MeasureManager getMeasureManager() {
		return getDesktop().getMeasureManager();
	}

	/**
	 * Returns the data set editor.
	 * 
	 * @return The data set editor.
	 */
	public DataSetEditor getDataSetEditor() {
		return getDesktop().getDataSetEditor();
	}

	/**
	 * Makes the measure sidebar visible.
	 */
	public void showMeasureSidebar() {
		boolean visible = getWorkspace().isElementVisible(
				"torvibex_measure");
		// The element is set only when it is not already visible.
		if (!visible) {
			getWorkspace().setElementVisible("torvibex_measure");
		}
	}

	/**
	 * Makes the measure sidebar invisible.
	 */
	public void hideMeasureSidebar() {
		boolean visible = getWorkspace().isElementVisible(
				"torvibex_measure");
		if (visible) {
			// Null is passed instead of the element id. This happens only when the measure element
			// is visible, so another visible element is left alone.
			getWorkspace().setElementVisible(null);
		}
	}

	/**
	 * Returns the configuration.
	 * 
	 * @return The configuration.
	 */
	public DataObjectMap getConfiguration() {
		return this.configuration;
	}

	/**
	 * Returns all the asset resources from the catalog.
	 * 
	 * @return All the asset resources.
	 */
	public ArrayList<AssetResource> getAllAssetResources() {
		return getCatalogExtension().getAllAssetResources();
	}

	/**
	 * Finds the asset resource via the name. The name of the asset resource is
	 * case-sensitive.
	 * 
	 * @param assetResourceName
	 *            The name of the asset resource.
	 * @return The asset resource or NULL if not found.
	 */
	public AssetResource findAssetResourceViaName(String assetResourceName) {
		ArrayList<AssetResource> assetResources = getAllAssetResources();
		for (int i = 0; i < assetResources.size(); i++) {
			AssetResource assetResource = assetResources.get(i);
			String name = assetResource.getName();
			// This is an exact, case-sensitive comparison, and the first match in catalog order
			// wins. A null argument never matches, so the result is null.
			if (name.equals(assetResourceName)) {
				return assetResource;
			}
		}
		return null;
	}

	/**
	 * Finds the asset resource via the data set name.
	 * 
	 * @param assetResourceDataSetName
	 *            The name of the data set of the asset resource.
	 * @return The asset resource or NULL if not found.
	 */
	public AssetResource findAssetResourceViaDataSetName(
			String assetResourceDataSetName) {
		ArrayList<AssetResource> assetResources = getAllAssetResources();
		for (int i = 0; i < assetResources.size(); i++) {
			AssetResource assetResource = assetResources.get(i);
			// Whether two data set names match is decided by AssetControls.sameAssetDataSetName;
			// the first match wins.
			if (AssetControls.sameAssetDataSetName(assetResourceDataSetName,
					assetResource.getDataSetName())) {
				return assetResource;
			}
		}
		return null;
	}

	/**
	 * Returns all the asset resources that are opened.
	 * 
	 * @return The asset resources that are opened.
	 */
	public ArrayList<AssetResource> getOpenedAssetResources() {
		return getCatalogExtension().getOpenedAssetResources();
	}

	/**
	 * Finds the opened asset resource via the data set name.
	 * 
	 * @param assetResourceDataSetName
	 *            The name of the data set of the asset resource.
	 * @return The asset resource or NULL if not found or if it was found but
	 *         not opened.
	 */
	public AssetResource findOpenedAssetResourceViaDataSetName(
			String assetResourceDataSetName) {
		// Only opened resources are searched, so a resource that exists but is closed gives null.
		ArrayList<AssetResource> openedAssetResources = getOpenedAssetResources();
		for (int i = 0; i < openedAssetResources.size(); i++) {
			AssetResource assetResource = openedAssetResources.get(i);
			if (AssetControls.sameAssetDataSetName(assetResourceDataSetName,
					assetResource.getDataSetName())) {
				return assetResource;
			}
		}
		return null;
	}

	/**
	 * Adds an asset resource via a file.
	 * 
	 * @param file
	 *            The file.
	 */
	public void addAssetResource(File file) {
		try {
			// Null files, missing paths and directories are ignored without a message.
			if (file == null || !file.isFile()) {
				return;
			}
			Object[] args = new Object[1];
			args[0] = file.getAbsolutePath();
			// The absolute path is handed to the application action named "dropFile".
			getApplication().doAction("dropFile", args);
		} catch (Exception e) {
			// Failures are logged and not thrown to the caller.
			Message.printError("AssetInventoryClient", e,
					"Error while adding asset resource.");
		}
	}

	/**
	 * Returns the selected asset object.
	 * 
	 * @return The selected asset object.
	 */
	public AssetObject getSelectedAssetObject() {
		return this.selectAssetObjects.getAssetObject();
	}

	/**
	 * Fires the event 'select asset object'.
	 */
	public void doSelectAssetObject() {
		this.selectAssetObjects.fireSelectAssetObject();
	}

	/**
	 * Sets the flag to ignore the events when selecting an asset object.
	 * 
	 * @param ignoreSelectingObjects
	 *            TRUE to ignore the events, FALSE to add the events again.
	 */
	public void setParameterIgnoreSelectingObjects(
			boolean ignoreSelectingObjects) {
		this.selectAssetObjects
				.setParameterIgnoreSelectingObjects(ignoreSelectingObjects);
	}

	/**
	 * Returns the class to manage assets and update data of assets.
	 * 
	 * @return The class to manage assets and update data of assets..
	 */
	public AssetResourceManager getAssetResourceManager() {
		return this.assetResourceManager;
	}

	/**
	 * Returns the class to manage mapping.
	 * 
	 * @return The class to manage mapping.
	 */
	public AssetMappingManager getAssetMappingManager() {
		return this.assetMappingManager;
	}

	/**
	 * Returns the class to manage assets and overlays.
	 * 
	 * @return The class to manage assets and overlays.
	 */
	public AssetMapManager getAssetMapManager() {
		return this.assetMapManager;
	}

	/**
	 * Returns the inspector tab to show the properties of the asset resource
	 * and the registration of an asset object.
	 * 
	 * @return The inspector tab.
	 */
	public InspectorTab getInspectorTab() {
		return this.inspectorTab;
	}

	/**
	 * Refreshes the inspector tab.
	 */
	private void refreshInspectorTab() {
		AssetObject assetObject = this.getSelectedAssetObject();
		// Links are updated only when the flag is set and an object is selected. Without a
		// selection the tab is still refreshed.
		if (this.withParameter && assetObject != null) {
			assetObject.updateLinks();
		}
		this.inspectorTab.refreshTab();
	}

	/**
	 * Refreshes the inspector tab without updating the links.
	 */
	public void refreshInspectorTabWithoutParameter() {
		refreshInspectorTab();
	}

	/**
	 * Refreshes the inspector tab with the parameter, so the links of the
	 * selected asset object are updated.
	 */
	public void refreshInspectorTabWithParameter() {
		// The flag is true only for the length of this call, so refreshInspectorTab() updates the
		// links of the selected object only when reached from here.
		this.withParameter = true;
		refreshInspectorTab();
		this.withParameter = false;
	}

	/**
	 * Returns the wizard to create an asset resource. If the wizard has not
	 * been created yet, this wizard will be created.
	 * 
	 * @return The wizard to create an asset resource.
	 */
	private CreateAssetResourceWizard getCreateAssetResourceWizard() {
		// The wizard is created on first request and then kept. The null checks in the event
		// methods depend on wizards that were never requested staying null.
		if (this.createAssetResourceWizard == null) {
			this.createAssetResourceWizard = new CreateAssetResourceWizard(
					this);
		}
		return this.createAssetResourceWizard;
	}

	/**
	 * Returns the wizard to import a data set as an asset resource. If
	 * the wizard has not been created yet, this wizard will be created.
	 * 
	 * @return The wizard to import a data set as an asset resource.
	 */
	private ImportAssetResourceWizard getImportAssetResourceWizard() {
		if (this.importAssetResourceWizard == null) {
			this.importAssetResourceWizard = new ImportAssetResourceWizard(this);
		}
		return this.importAssetResourceWizard;
	}

	/**
	 * Returns the wizard to insert a data set into an existing asset resource. If
	 * the wizard has not been created yet, this wizard will be created.
	 * 
	 * @return The wizard to insert a data set into an existing asset resource.
	 */
	private InsertAssetResourceWizard getInsertAssetResourceWizard() {
		if (this.insertAssetResourceWizard == null) {
			this.insertAssetResourceWizard = new InsertAssetResourceWizard(this);
		}
		return this.insertAssetResourceWizard;
	}

	/**
	 * Returns the wizard to generate data. If the wizard has not been created
	 * yet, this wizard will be created.
	 * 
	 * @return The wizard to generate data.
	 */
	private GenerateDataWizard getGenerateDataWizard() {
		if (this.generateDataWizard == null) {
			this.generateDataWizard = new GenerateDataWizard(this);
		}
		return this.generateDataWizard;
	}

	/**
	 * Returns the wizard to create asset objects. If the wizard has not been
	 * created yet, this wizard will be created.
	 * 
	 * @return The wizard to create asset objects.
	 */
	private CreateAssetObjectsWizard getCreateAssetObjectsWizard() {
		if (this.createAssetObjectsWizard == null) {
			this.createAssetObjectsWizard = new CreateAssetObjectsWizard(this);
		}
		return this.createAssetObjectsWizard;
	}

	/**
	 * Returns the wizard to verify asset objects. If the wizard has not been
	 * created yet, this wizard will be created.
	 * 
	 * @return The wizard to verify asset objects.
	 */
	private VerifyAssetObjectsWizard getVerifyAssetObjectsWizard() {
		if (this.verifyAssetObjectsWizard == null) {
			this.verifyAssetObjectsWizard = new VerifyAssetObjectsWizard(this);
		}
		return this.verifyAssetObjectsWizard;
	}

	/**
	 * Returns the wizard to remove asset objects. If the wizard has not been
	 * created yet, this wizard will be created.
	 * 
	 * @return The wizard to remove asset objects.
	 */
	private RemoveAssetObjectsWizard getRemoveAssetObjectsWizard() {
		if (this.removeAssetObjectsWizard == null) {
			this.removeAssetObjectsWizard = new RemoveAssetObjectsWizard(this);
		}
		return this.removeAssetObjectsWizard;
	}

	/**
	 * Updates the visual states of the wizards.
	 */
	private void updateWizardStates() {
		// Create, import and insert need no opened asset resource, so they are always enabled once
		// declared.
		if (this.createAssetResourceDeclaration != null) {
			this.createAssetResourceDeclaration.setEnabled(true);
		}
		if (this.importAssetResourceDeclaration != null) {
			this.importAssetResourceDeclaration.setEnabled(true);
		}
		if (this.insertAssetResourceDeclaration != null) {
			this.insertAssetResourceDeclaration.setEnabled(true);
		}
		// The other four need at least one opened asset resource. With zero they are disabled,
		// which also makes activateWizard refuse them.
		int nbOpenedAssetResources = getOpenedAssetResources().size();
		if (nbOpenedAssetResources > 0) {
			if (this.generateDataDeclaration != null) {
				this.generateDataDeclaration.setEnabled(true);
			}
			if (this.createAssetObjectsDeclaration != null) {
				this.createAssetObjectsDeclaration.setEnabled(true);
			}
			if (this.verifyAssetObjectsDeclaration != null) {
				this.verifyAssetObjectsDeclaration.setEnabled(true);
			}
			if (this.removeAssetObjectsDeclaration != null) {
				this.removeAssetObjectsDeclaration.setEnabled(true);
			}
		} else {
			if (this.generateDataDeclaration != null) {
				this.generateDataDeclaration.setEnabled(false);
			}
			if (this.createAssetObjectsDeclaration != null) {
				this.createAssetObjectsDeclaration.setEnabled(false);
			}
			if (this.verifyAssetObjectsDeclaration != null) {
				this.verifyAssetObjectsDeclaration.setEnabled(false);
			}
			if (this.removeAssetObjectsDeclaration != null) {
				this.removeAssetObjectsDeclaration.setEnabled(false);
			}
		}
		// The tree is repainted so the new enabled states show at once.
		getWorkspace().repaintWizardTree();
	}

	/**
	 * Tells the extension that an asset resource is opened or closed. In
	 * this method will the procedures be updated.
	 */
	@Override
	public void fireOpenCloseAssetResource() {
		// This runs first, so the declarations reflect the new number of opened asset resources
		// before any combo box is refilled.
		updateWizardStates();
		// The else-if chain refills only the first showing wizard in this order. The create and
		// import wizards are not refilled here.
		if (this.generateDataWizard != null
				&& this.generateDataWizard.getComponent().isShowing()) {
			this.generateDataWizard.refillComboBoxAssetResources();
		} else if (this.createAssetObjectsWizard != null
				&& this.createAssetObjectsWizard.getComponent().isShowing()) {
			this.createAssetObjectsWizard.refillComboBoxAssetResources();
		} else if (this.verifyAssetObjectsWizard != null
				&& this.verifyAssetObjectsWizard.getComponent().isShowing()) {
			this.verifyAssetObjectsWizard.refillComboBoxAssetResources();
		} else if (this.removeAssetObjectsWizard != null
				&& this.removeAssetObjectsWizard.getComponent().isShowing()) {
			this.removeAssetObjectsWizard.refillComboBoxAssetResources();
		} else if (this.insertAssetResourceWizard != null
				&& this.insertAssetResourceWizard.getComponent().isShowing()) {
			this.insertAssetResourceWizard.refillComboBoxAssetResources();
		}
	}

	/**
	 * Checks the wizards when deleting some asset objects.
	 * 
	 * @param indexes
	 *            The indexes of the asset objects that will be removed.
	 */
	public void checkWizardsWhenDeletingAssetObjects(ArrayList<Integer> indexes) {
		// Only the create and verify wizards receive the indexes, and only the first one showing.
		// With neither showing the call does nothing.
		if (this.createAssetObjectsWizard != null
				&& this.createAssetObjectsWizard.getComponent().isShowing()) {
			this.createAssetObjectsWizard
					.checkWizardWhenDeletingAssetObjects(indexes);
		} else if (this.verifyAssetObjectsWizard != null
				&& this.verifyAssetObjectsWizard.getComponent().isShowing()) {
			this.verifyAssetObjectsWizard
					.checkWizardWhenDeletingAssetObjects(indexes);
		}
	}

	/**
	 * Tells the extension that an asset object is selected.
	 * 
	 * @param withParameter
	 *            TRUE to refresh the inspector tab with the parameter.
	 */
	@Override
	public void fireSelectAssetObject(boolean withParameter) {
		// The order is: the inspector tab, then the mapping state, then the first showing wizard
		// of create or verify.
		if (withParameter) {
			refreshInspectorTabWithParameter();
		} else {
			refreshInspectorTabWithoutParameter();
		}
		this.assetMappingManager.updateState();
		if (this.createAssetObjectsWizard != null
				&& this.createAssetObjectsWizard.getComponent().isShowing()) {
			this.createAssetObjectsWizard
					.checkWizardWhenChangingSelectedAssetObject();
		} else if (this.verifyAssetObjectsWizard != null
				&& this.verifyAssetObjectsWizard.getComponent().isShowing()) {
			this.verifyAssetObjectsWizard
					.checkWizardWhenChangingSelectedAssetObject();
		}
	}

	/**
	 * This method will show the 'Create Asset Resource' wizard.
	 * 
	 * @param file
	 *            The file that should be opened as default for this
	 *            wizard.
	 */
	@Override
	public void showCreateAssetResourceWizard(final File file) {
		Message.print("AssetInventoryClient",
				"Open the 'Create Asset Resource' wizard");
		activateWizard(WIZARD_CREATE_ASSET_RESOURCE);
		// The same checks as in activateWizard decide whether the file is passed on, so it is only
		// set on a wizard that was just started. A null file is not passed.
		if (file != null && this.createAssetResourceDeclaration != null
				&& this.createAssetResourceDeclaration.isEnabled()) {
			getCreateAssetResourceWizard().setResourceFile(file);
		}
	}

	/**
	 * This method will show the 'Import as Asset Resource' wizard.
	 * 
	 * @param dataSetItem
	 *            The data set item that should be opened as default for this
	 *            wizard.
	 */
	@Override
	public void showImportAssetResourceWizard(final DataSetItem dataSetItem) {
		Message.print("AssetInventoryClient",
				"Open the 'Import as Asset Resource' wizard");
		activateWizard(WIZARD_IMPORT_ASSET_RESOURCE);
		// Same rule as for the create wizard: the data set item reaches only a wizard whose
		// declaration exists and is enabled.
		if (dataSetItem != null && this.importAssetResourceDeclaration != null
				&& this.importAssetResourceDeclaration.isEnabled()) {
			getImportAssetResourceWizard().setDataSetItem(dataSetItem);
		}
	}

	/**
	 * This method will show the 'Insert to Asset Resource' wizard.
	 * 
	 * @param dataSetItem
	 *            The data set item that should be opened as default for this
	 *            wizard.
	 */
	@Override
	public void showInsertAssetResourceWizard(final DataSetItem dataSetItem) {
		Message.print("AssetInventoryClient",
				"Open the 'Insert to Asset Resource' wizard");
		activateWizard(WIZARD_INSERT_ASSET_RESOURCE);
		if (dataSetItem != null && this.insertAssetResourceDeclaration != null
				&& this.insertAssetResourceDeclaration.isEnabled()) {
			getInsertAssetResourceWizard().setDataSetItem(dataSetItem);
		}
	}

	/**
	 * This method will show the 'Generate Data' wizard.
	 * 
	 * @param file
	 *            The file that should be opened as default for this
	 *            wizard.
	 */
	@Override
	public void showGenerateDataWizard(final File file) {
		Message.print("AssetInventoryClient", "Open the 'Generate Data' wizard");
		activateWizard(WIZARD_GENERATE_DATA_ASSET_RESOURCE);
		if (file != null && this.generateDataDeclaration != null
				&& this.generateDataDeclaration.isEnabled()) {
			getGenerateDataWizard().setResourceFile(file);
		}
	}

	/**
	 * This method tries to create an asset object from the given
	 * asset object measures.
	 * 
	 * @param dataSet
	 *            The data set of the asset resource.
	 * @param objectIdDefinition
	 *            The object id definition.
	 * @param measures
	 *            The measures for the asset object.
	 * @return TRUE when an asset object is created.
	 */
	public boolean addedCopyToFeatures(I_DataSet dataSet,
			AttributeSetDefinition objectIdDefinition, MeasureObject[] measures) {
		return AssetObjectManager.addedCopyToFeatures(this, dataSet,
				objectIdDefinition, measures);
	}

	/**
	 * Checks whether we can close an asset resource, e.g., when GenerateDataWizard is opened.
	 * 
	 * @param assetResourceName
	 *            The name of the asset resource that will closed.
	 * @param showDialog
	 *            TRUE to show an dialog box when an asset resource can not be
	 *            closed.
	 * @return TRUE when the asset resource can be closed, FALSE when an open
	 *         procedure prevents it.
	 */
	public boolean canCloseAssetResource(String assetResourceName,
			boolean showDialog) {
		// Only the generate-data and remove wizards can block closing, and only while they are
		// showing. The generate-data wizard is checked first, and the remove wizard only when the
		// first is not showing.
		boolean ignore = false;
		if (this.generateDataWizard != null
				&& this.generateDataWizard.getComponent().isShowing()) {
			if (!this.generateDataWizard
					.canCloseAssetResourceInOrbit(assetResourceName)) {
				ignore = true;
			}
		} else if (this.removeAssetObjectsWizard != null
				&& this.removeAssetObjectsWizard.getComponent().isShowing()) {
			if (!this.removeAssetObjectsWizard
					.canCloseAssetResourceInOrbit(assetResourceName)) {
				ignore = true;
			}
		}
		if (ignore) {
			Message.printError("AssetInventoryClient",
					"Can't close asset resource because procedure is open!");
			if (showDialog) {
				String title = Settings.getLanguage(
						"asset_inventory.close.asset.title",
						"Close Asset Resource");
				String message = Settings
						.getLanguage("asset_inventory.close.asset.message",
								"Close the opened procedure prior to close Asset resource.");
				// The dialog is opened without a parent component.
				MessageDialog.showWarningDialog(null, message, title);
			}
			// False is returned whether or not a dialog was shown, and the error is logged in both
			// cases.
			return false;
		}
		return true;
	}

	@Override
	public void changedWorkspaceElement(ToolWorkspace workspace,
			String parameter, String value) {
		// Both parameter and value must be non-null; any parameter other than "updateWizard" is
		// ignored.
		if (parameter == null || value == null) {
			return;
		}
		// For "updateWizard" the value is compared with each wizard's internal name, and every
		// other wizard that is showing is stopped. This leaves at most the newly chosen wizard of
		// this extension on screen. Wizards that were never created are still null and are
		// skipped.
		if (parameter.equals("updateWizard")) {
			Message.print("AssetInventoryClient", "Change wizard = " + value);
			if (this.createAssetResourceWizard != null) {
				if (!value.equals(this.createAssetResourceWizard
						.getInternalName())) {
					if (this.createAssetResourceWizard.getComponent()
							.isShowing()) {
						Message.print("AssetInventoryClient", "Stop '"
								+ this.createAssetResourceWizard
										.getInternalName() + "'");
						this.createAssetResourceWizard.stop(false);
					}
				}
			}
			if (this.importAssetResourceWizard != null) {
				if (!value.equals(this.importAssetResourceWizard
						.getInternalName())) {
					if (this.importAssetResourceWizard.getComponent()
							.isShowing()) {
						Message.print("AssetInventoryClient", "Stop '"
								+ this.importAssetResourceWizard
										.getInternalName() + "'");
						this.importAssetResourceWizard.stop(false);
					}
				}
			}
			if (this.insertAssetResourceWizard != null) {
				if (!value.equals(this.insertAssetResourceWizard
						.getInternalName())) {
					if (this.insertAssetResourceWizard.getComponent()
							.isShowing()) {
						Message.print("AssetInventoryClient", "Stop '"
								+ this.insertAssetResourceWizard
										.getInternalName() + "'");
						this.insertAssetResourceWizard.stop(false);
					}
				}
			}
			if (this.generateDataWizard != null) {
				if (!value.equals(this.generateDataWizard.getInternalName())) {
					if (this.generateDataWizard.getComponent().isShowing()) {
						Message.print("AssetInventoryClient", "Stop '"
								+ this.generateDataWizard.getInternalName()
								+ "'");
						this.generateDataWizard.stop(false);
					}
				}
			}
			if (this.createAssetObjectsWizard != null) {
				if (!value.equals(this.createAssetObjectsWizard
						.getInternalName())) {
					if (this.createAssetObjectsWizard.getComponent()
							.isShowing()) {
						Message.print("AssetInventoryClient", "Stop '"
								+ this.createAssetObjectsWizard
										.getInternalName() + "'");
						this.createAssetObjectsWizard.stop(false);
					}
				}
			}
			if (this.verifyAssetObjectsWizard != null) {
				if (!value.equals(this.verifyAssetObjectsWizard
						.getInternalName())) {
					if (this.verifyAssetObjectsWizard.getComponent()
							.isShowing()) {
						Message.print("AssetInventoryClient", "Stop '"
								+ this.verifyAssetObjectsWizard
										.getInternalName() + "'");
						this.verifyAssetObjectsWizard.stop(false);
					}
				}
			}
			if (this.removeAssetObjectsWizard != null) {
				if (!value.equals(this.removeAssetObjectsWizard
						.getInternalName())) {
					if (this.removeAssetObjectsWizard.getComponent()
							.isShowing()) {
						Message.print("AssetInventoryClient", "Stop '"
								+ this.removeAssetObjectsWizard
										.getInternalName() + "'");
						this.removeAssetObjectsWizard.stop(false);
					}
				}
			}
		}
	}

	/**
	 * Copies the attributes from a spatial information object to a
	 * pointcloudposition.<br>
	 * Conversion is done to transform the attribute table to the list in the
	 * pointcloudposition.
	 * 
	 * @param model
	 *            The model where the attributes are defined.
	 * @param object
	 *            The object from which the attributes should be copied.
	 * @param pcp
	 *            The pointcloudposition in which the attributes should be
	 *            copied.
	 */
	private static void copyAttributesToPointer(ModelDefinition model,
			SpatialInformationObject object, PointCloudPointer pcp) {
		AttributeSetDefinition definition = null;
		AttributeDefinition attribute = null;
		Object value = null;
		String attributeName = null;

		// Only attributes of the set returned by AssetControls are copied; a null or empty set
		// copies nothing.
		definition = AssetControls.getAttributeSetDefinition(model);
		if (definition == null || definition.size() == 0) {
			return;
		}

		// Values are looked up by set name and attribute name and added to the pointer in
		// definition order.
		for (int i = 0; i < definition.size(); i++) {
			attribute = definition.get(i);
			attributeName = attribute.getName();
			value = object.getAttribute(model, definition.getName(),
					attributeName);
			pcp.addAttribute(attribute, value);
		}
	}

	/**
	 * Opens a data set and gets pointcloudpointers from it. The spatial items
	 * must point to an asset and this asset must contain pointcloud files.
	 * 
	 * @param assetDataSetName
	 *            The dataSet to be searched in the catalog.
	 * @return The list of pointcloudpointers found in the dataset.
	 */
	public ArrayList<PointCloudPointer> getPointCloudPointers(
			String assetDataSetName) {
		// Every early exit and every caught exception returns this list, so callers always get a
		// list and never null. An empty list means either that nothing was found or that a step
		// failed; only the log tells which.
		ArrayList<PointCloudPointer> result = new ArrayList<PointCloudPointer>();
		I_OrbitClient orbitClient = null;

		try {
			Message.print("AssetInventoryClient", "Get pointcloud pointers");
			if (assetDataSetName == null) {
				Message.printError("AssetInventoryClient", "No datasetname!");
				return result;
			}
			Message.print("AssetInventoryClient", "Asset datasetname = "
					+ assetDataSetName);
			// The lookup covers all asset resources in the catalog, opened or not.
			AssetResource assetResource = findAssetResourceViaDataSetName(assetDataSetName);
			if (assetResource == null) {
				Message.printError("AssetInventoryClient",
						"No asset resource found!");
				return result;
			}
			Message.print("AssetInventoryClient", "Asset resource = "
					+ assetResource.getName());
			File assetDir = assetResource.getDirectory();
			if (assetDir == null) {
				Message.printError("AssetInventoryClient",
						"No asset directory found!");
				return result;
			}
			Message.print("AssetInventoryClient", "Asset directory = "
					+ assetDir.getPath());
			// A separate client is made from the factory here instead of using getOrbitClient().
			// The data set opened below therefore belongs to this call and is closed with it.
			orbitClient = OrbitClientFactory.create();
			orbitClient.open();
			I_DataSet dataSet = orbitClient.openDataSet(assetDataSetName);
			// A data set that cannot be opened yields an empty list without an error being logged.
			if (dataSet != null) {
				String crs = dataSet.getDataSetDescription().getCRS();
				Model model = AssetControls.getModel(dataSet);
				ModelDefinition modelDefinition = model.getDefinition();
				SpatialInformationObject[] objects = model.getObjects();
				// One pointer is added for each point cloud file of each object, and all of them
				// share that object's position and attributes. For example, three objects with 2,
				// 0 and 1 files give 3 pointers; an object without files adds none.
				for (int i = 0; i < objects.length; i++) {
					SpatialInformationObject object = objects[i];
					// The id comes from the attribute named by the asset resource. It is this id,
					// not the loop index, that selects the point cloud files in the asset
					// directory.
					int assetObjectId = AssetControls.getAssetObjectId(
							modelDefinition, object,
							assetResource.getObjectIdAttributeName());
					Message.print("AssetInventoryClient", "Asset object id = "
							+ assetObjectId);
					CRSCoordinate coord = AssetObjectManager.getPosition(crs,
							object);
					File[] laserScanFiles = AssetUtils.getPointCloudFiles(
							assetDir, assetObjectId);
					Message.print("AssetInventoryClient",
							"Number of pointcloud files : "
									+ laserScanFiles.length);
					for (int j = 0; j < laserScanFiles.length; j++) {
						File laserScanFile = laserScanFiles[j];
						String path = laserScanFile.getPath();
						PointCloudPointer pfp = new PointCloudPointer(path);
						pfp.setPosition(coord);
						copyAttributesToPointer(modelDefinition, object, pfp);
						result.add(pfp);
					}
				}
				orbitClient.closeDataSet(assetDataSetName);
			}
			orbitClient.close();
		} catch (Exception e) {
			Message.printError("AssetInventoryClient", e,
					"Error while getting point cloud pointers");
		} finally {
			// The finally block closes the client on every path, including when an exception
			// skipped the close of the data set.
			if (orbitClient != null) {
				try {
					orbitClient.close();
				} catch (Exception e) {
					e.printStackTrace();
				}

			}
		}
		return result;
	}
	
	@Override
	public void refreshViewInfo(ViewInfo viewInfo) {
		if (viewInfo == null) {
			return;
		}
		try {
			// View changes are passed on only while the create or verify wizard is showing and the
			// mapping extension exists with its overlay attribute table on. In every other case,
			// and for a null view, nothing happens.
			boolean fineToWork = false;
			if (this.createAssetObjectsWizard != null
					&& this.createAssetObjectsWizard.getComponent().isShowing()) {
				fineToWork = true;
			} else if (this.verifyAssetObjectsWizard != null
					&& this.verifyAssetObjectsWizard.getComponent().isShowing()) {
				fineToWork = true;
			}
			if (!fineToWork) {
				return;
			}
			MappingExtension mappingPlugin = (MappingExtension) getApplication()
					.findExtension(MappingExtension.class);
			if (mappingPlugin == null) {
				return;
			}
			boolean showOverlays = mappingPlugin.getOverlayAttributeTable();
			if (!showOverlays) {
				return;
			}
			this.selectAssetObjects.checkViewInfo(viewInfo);
		} catch (Exception e) {
			// Exceptions are logged and not rethrown, so a failure here does not reach the caller
			// of the listener.
			Message.printError("AssetInventoryClient", e,
					"Error while check view info.");
		}
	}
}
