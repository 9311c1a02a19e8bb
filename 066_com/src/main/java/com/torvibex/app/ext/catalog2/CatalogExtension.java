package com.torvibex.app.ext.catalog2;

import com.torvibex.app.ext.catalog2.control.CatalogPreferencesPanel;
import com.torvibex.app.ext.catalog2.control.CatalogResourceFilter;
import com.torvibex.app.ext.catalog2.control.CatalogTab;
import com.torvibex.app.ext.catalog2.control.CloudUploadMappingRun;
import com.torvibex.app.ext.catalog2.control.CloudUploadResource;
import com.torvibex.app.ext.catalog2.control.ControlCenter;
import com.torvibex.app.ext.catalog2.mapping.model.MappingRunData;
import com.torvibex.app.ext.catalog2.mapping.server.ContentMappingRunGroupList;
import com.torvibex.app.ext.catalog2.mapping.server.ContentMappingRunGroupObject;
import com.torvibex.app.ext.catalog2.mapping.server.ContentMappingRunList;
import com.torvibex.app.ext.catalog2.mapping.server.ContentMappingRunObject;
import com.torvibex.app.ext.catalog2.model.CatalogTypeViewer;
import com.torvibex.app.ext.catalog2.request.GetContentReply;
import com.torvibex.app.ext.catalog2.request.GetContentsReply;
import com.torvibex.app.ext.catalog2.resources.model.ResourceData;
import com.torvibex.app.ext.catalog2.resources.server.ContentResourceList;
import com.torvibex.app.ext.catalog2.resources.server.ContentResourceObject;
import com.torvibex.app.ext.consolidation.publics.IConsolidationExtension;
import com.torvibex.app.ext.delivery.DeliveryExtension;
import com.torvibex.app.ext.delivery2.Delivery2Extension;
import com.torvibex.app.ext.panorama.PanoramaExtensionUtils;
import com.torvibex.app.ext.panorama.publics.IPanoramaExtension;
import com.torvibex.app.ext.panorama.publics.IPanoramaViewer;
import com.torvibex.app.ext.panorama.publics.ITrajectoryListener;
import com.torvibex.app.ext.publisher.declaration.ProjectDeclaration;
import com.torvibex.app.ext.trajectory.publics.ITrajectoryExtension;
import com.torvibex.app.framework.AbstractExtension;
import com.torvibex.app.framework.Application;
import com.torvibex.app.framework.workspace.DefaultSideBarArea;
import com.torvibex.app.framework.workspace.PluginPanel;
import com.torvibex.app.framework.workspace.SideBarArea;
import com.torvibex.app.framework.workspace.SideBarAreaListener;
import com.torvibex.app.framework.workspace.Workspace;
import com.torvibex.orbit.core.rendergl.util.GLUtils;
import com.torvibex.orbit.system.client.I_OrbitClient;
import com.torvibex.orbitx.uif.catalog.manager.ICatalogListener;
import com.torvibex.orbitx.uif.cloud_upload.manager.CloudUploadManager;
import com.torvibex.orbitx.uif.cloud_upload.manager.ICloudUploadListener;
import com.torvibex.orbitx.uif.cloud_upload.manager.UploadResource;
import com.torvibex.orbitx.uif.util.UIFDesktop;
import com.torvibex.tool.Files;
import com.torvibex.tool.action.ToolAction;
import com.torvibex.tool.action.ToolActionFactory;
import com.torvibex.tool.datakey.DataKey;
import com.torvibex.tool.dialog.MessageDialog;
import com.torvibex.tool.io.FileSystem;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.network.I_Service;
import com.torvibex.tool.resource.Resources;
import com.torvibex.tool.setting.Settings;
import com.torvibex.tool.ui.component.ORangeSlider;
import com.torvibex.toolx.license.LicenseRequest;

import java.io.File;
import java.util.ArrayList;
import java.util.Properties;

import javax.swing.JComponent;

/**
 * Catalog extension
 *
 */
public final class CatalogExtension extends AbstractExtension implements ITrajectoryListener,
	SideBarAreaListener, ICatalogListener, ICloudUploadListener {

	/** The application. */
	private Application application;

	/** The extension name. */
	private String extensionName;

	/** The extension label. */
	private String extensionLabel;

	/** The extension type. */
	private String extensionType;

	/** The service. */
	private I_Service service;

	/** Catalog configuration */
	private DataKey configuration;

	/** The license request. */
	private LicenseRequest licenseRequest;

	/** - CatalogTypeViewers. */
	private CatalogTypeViewer[] catalogTypeViewers;

	/** The catalog menu action. */
	private ToolAction catalogAction = ToolActionFactory.create("", "catalog.menu", "MM Catalog", null,
		null);

	/** The catalog extern. */
	private CatalogExtern catalogExtern;

	/** The control center. */
	private ControlCenter controlCenter;

	/** - Catalog preferences. */
	private CatalogPreferencesPanel preferencesPanel;

	/** - - Catalog preferences panel. */
	private PluginPanel preferencesPluginPanel;

	/** The sidebar panel. */
	private PluginPanel sidebarPanel;

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getExtensionName() {
		return extensionName;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getExtensionType() {
		return extensionType;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void saveToWorkspace(String myLocalDirectory, DataKey root) {
		// Not used
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void loadFromWorkspace(String myLocalDirectory, DataKey root) {
		// Not used
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Object getComponent(String name) {
		return null;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void activateWizard(String wizard) {
		// Not used
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Object doAction(String cmd, Object... args) throws Exception {
		return(DefaultSideBarArea.checkAction(cmd, getWorkspace(), sidebarPanel));
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void createExtension(Application application, I_Service service, String extensionName,
		String extensionLabel, String extensionType, int index, DataKey config, Properties prop)
		throws Exception {
		this.application = application;
		this.service = service;
		this.extensionName = extensionName;
		this.extensionLabel = extensionLabel;
		this.extensionType = extensionType;
		this.configuration = config;
		this.licenseRequest = new LicenseRequest("263", "Catalog", null);
		this.catalogExtern = new CatalogExtern(this);
		this.controlCenter = new ControlCenter(this);

		// ----------------------------
		// Plugin panel - preferences
		// ----------------------------

		this.preferencesPanel = new CatalogPreferencesPanel(this);
		this.preferencesPluginPanel = new PluginPanel(this, preferencesPanel.getComponent())
			.setShortLabel(Settings.getLanguage("catalog.preferences.short_label", "Catalog"))
			.setLabel(Settings.getLanguage("catalog.preferences.label", "Catalog"))
			.setIcon(Resources.getImageIcon(Settings.getLanguage("catalog.preferences.icon",
			"prefs_catalog.png")));

		// ----------------------------
		// Plugin panel
		// ----------------------------

		// Plugin panel - sidebar
		this.sidebarPanel = new PluginPanel(this, controlCenter.getComponent())
			.copyFromAction(catalogAction).setShortLabel(Settings.getLanguage(
			"catalog.sidebar.title", "MM Catalog"));
		this.sidebarPanel.setInternName("catalog");
		// The panel is added here, before openExtension. The listener lets changedVisiblePanel
		// react to it.
		getWorkspace().getSidebarArea().addPanel(sidebarPanel);
		getWorkspace().getSidebarArea().addListener(this);
	}

	/**
	 * Repaint panel.
	 */
	public void repaintPanel() {
		// revalidate comes first so the layout is redone before the repaint shows it.
		JComponent c = controlCenter.getComponent();
		c.revalidate();
		c.repaint();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void openExtension() throws Exception {
		Message.print("CatalogExtension", "Open catalog extension");

		// ---------------------
		// Catalog type viewers
		// ---------------------

		ArrayList<CatalogTypeViewer> list = new ArrayList<>();

		IPanoramaExtension[] po;

		// The helper may return null, in which case only the resources viewer is created. Each
		// viewer is typed by the first flag that holds, in this order, so one reporting several
		// flags lands in the earlier type. Viewers matching none are logged and left out.
		if ((po = PanoramaExtensionUtils.getPanoramaExtensions(application)) != null) {
			for (int i = 0; i < po.length; i++) {

				IPanoramaExtension panoramaExtension = po[i];
				IPanoramaViewer panoramaViewer = panoramaExtension.getPanoramaViewer();

				if (panoramaViewer.isMobileMapping()) {
					list.add(new CatalogTypeViewer("catalog_mobile_mapping", panoramaViewer, "mms",
						panoramaViewer.getMappingDescription()));
				}
				else if (panoramaViewer.isUASMapping()) {
					list.add(new CatalogTypeViewer("catalog_uas_mapping", panoramaViewer, "uas",
						panoramaViewer.getMappingDescription()));
				}
				else if (panoramaViewer.isIndoorMapping()) {
					list.add(new CatalogTypeViewer("catalog_indoor_mapping", panoramaViewer, "indoor",
						panoramaViewer.getMappingDescription()));
				}
				else if (panoramaViewer.isObliqueMapping()) {
					list.add(new CatalogTypeViewer("catalog_oblique_mapping", panoramaViewer, "oblique",
						panoramaViewer.getMappingDescription()));
				}
				else if (panoramaViewer.isTerrestrialMapping()) {
					list.add(new CatalogTypeViewer("catalog_terrestrial_mapping", panoramaViewer, "terrestrial",
						panoramaViewer.getMappingDescription()));
				}
				else {
					Message.printError("CatalogExtension", "Wrong panorama extension!!");
				}
			}
		}

		// The resources entry is always appended last and has no panorama viewer. The array
		// therefore holds at least one entry, and loops that test getPanoramaViewer() != null skip
		// this one.
		list.add(new CatalogTypeViewer("catalog_resources", null, "reference", Settings.getLanguage(
			"catalog.type.resources", "Reference Resources")));
		// This field stays null until openExtension runs. The lookup and listener methods that
		// loop over it need openExtension to have completed first.
		this.catalogTypeViewers = list.toArray(new CatalogTypeViewer[0]);
		Message.print("CatalogExtension", "- Number of catalog-type viewers : " + catalogTypeViewers.length);

		// ---------------------
		// Panels
		// ---------------------

		controlCenter.setPanels();

		// ---------------------
		// Listeners
		// ---------------------

		controlCenter.addListeners();

		// ---------------------
		// Cloud upload manager
		// ---------------------

		if (getCloudUploadManager2() != null) {
			// The upload listener is registered only when the desktop provides a cloud upload
			// manager.
			getCloudUploadManager2().addUploadListener(this);
		}
		application.getDesktop().getCatalogManager().addCatalogListener(this);
		Message.print("CatalogExtension", "Catalog extension is opened");

		// ---------------------
		// Plugin panel
		// ---------------------

		// Preferences panel
		getWorkspace().getPreferencePanel().addManagePanel(preferencesPluginPanel, 6);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void closeExtension() throws Exception {
		if (getCloudUploadManager2() != null) {
			getCloudUploadManager2().removeUploadListener(this);
		}
		application.getDesktop().getCatalogManager().removeCatalogListener();
		getWorkspace().getSidebarArea().removeListener(this);
		getWorkspace().getSidebarArea().removePanel(sidebarPanel);
		getWorkspace().getSidebarArea().removeAll(this);
	}

	/**
	 * Gets the application.
	 *
	 * @return the application
	 */
	public Application getApplication() {
		return application;
	}

	/**
	 * Gets the desktop.
	 *
	 * @return the desktop
	 */
	public UIFDesktop getDesktop() {
		return application.getDesktop();
	}

	/**
	 * Gets the workspace.
	 *
	 * @return the workspace
	 */
	public Workspace getWorkspace() {
		return application.getWorkspace();
	}

	/**
	 * Gets the orbit client.
	 *
	 * @return the orbit client
	 */
	public I_OrbitClient getOrbitClient() {
		return application.getOrbitClient();
	}

	/**
	 * Gets the control center.
	 *
	 * @return the control center
	 */
	public ControlCenter getControlCenter() {
		return(controlCenter);
	}

	/**
	 * Gets the preferences panel.
	 *
	 * @return the preferences panel
	 */
	public CatalogPreferencesPanel getPreferencesPanel() {
		return(preferencesPanel);
	}

	/**
	 * Gets the catalog extern.
	 *
	 * @return the catalog extern
	 */
	public CatalogExtern getCatalogExtern() {
		return(catalogExtern);
	}

	/**
	 * Gets the login id.
	 *
	 * @return the login id
	 */
	public String getLoginId() {
		// Read on every call, so each request carries the login current at that moment.
		return(application.getServerLogin().getLoginId());
	}

	//********************************************
	// Primary catalog type (panorama extensions)
	//********************************************

	/**
	 * Gets the catalog type with primary mapping extension.
	 *
	 * @return The catalog type with primary mapping extension
	 */
	public String getCatalogTypeWithPrimaryMappingExtension() {

		IPanoramaViewer sv;

		// With no default viewer, or one matching no flag, the result falls back to
		// "catalog_mobile_mapping". This happens even when no such viewer was registered, so
		// hasCatalogType can be false for the returned type.
		if ((sv = PanoramaExtensionUtils.getDefaultPanoramaViewer(application)) != null) {
			if (sv.isMobileMapping()) {
				return("catalog_mobile_mapping");
			}
			else if (sv.isUASMapping()) {
				return("catalog_uas_mapping");
			}
			else if (sv.isIndoorMapping()) {
				return("catalog_indoor_mapping");
			}
			else if (sv.isObliqueMapping()) {
				return("catalog_oblique_mapping");
			}
			else if (sv.isTerrestrialMapping()) {
				return("catalog_terrestrial_mapping");
			}
		}
		return("catalog_mobile_mapping");
	}

	//*******************
	// Other extensions
	//*******************

	/**
	 * Gets the consolidation extension.
	 *
	 * @return the consolidation extension
	 */
	public IConsolidationExtension getConsolidationExtension() {
		return((IConsolidationExtension) application.findExtension(IConsolidationExtension.class));
	}

	/**
	 * Gets the trajectory extension.
	 *
	 * @return the trajectory extension
	 */
	public ITrajectoryExtension getTrajectoryExtension() {
		return((ITrajectoryExtension) application.findExtension(ITrajectoryExtension.class));
	}

	/**
	 * Gets the delivery extension.
	 *
	 * @return the delivery extension
	 */
	public DeliveryExtension getDeliveryExtension() {
		return((DeliveryExtension) application.findExtension(DeliveryExtension.class));
	}

	/**
	 * Gets the delivery2 extension.
	 *
	 * @return the delivery2 extension
	 */
	public Delivery2Extension getDelivery2Extension() {
		return((Delivery2Extension) application.findExtension(Delivery2Extension.class));
	}

	//**********************
	// Cloud Upload Manager
	//**********************

	/**
	 * Gets the cloud upload manager.
	 *
	 * @return the cloud upload manager
	 */
	private CloudUploadManager getCloudUploadManager2() {
		return(application.getDesktop().getCloudUploadManager());
	}

	//**********************
	// - Catalog-type viewers
	//**********************

	/**
	 * Gets the catalog type viewers.
	 *
	 * @return the catalog type viewers
	 */
	public CatalogTypeViewer[] getCatalogTypeViewers() {
		return catalogTypeViewers;
	}

	/**
	 * Gets catalog-type viewer.
	 *
	 * @param catalogType The requested catalog type
	 * @return null if catalog type is not valid
	 */
	public IPanoramaViewer getPanoramaViewer(String catalogType) {

		// null comes back for a null or unknown type. It also comes back for "catalog_resources",
		// whose entry has no panorama viewer; hasCatalogType tells these cases apart.
		if (catalogType == null) {
			return(null);
		}

		for (int i = 0; i < catalogTypeViewers.length; i++) {
			CatalogTypeViewer v = catalogTypeViewers[i];
			if (v.isCatalogType(catalogType)) {
				return(v.getPanoramaViewer());
			}
		}
		return(null);
	}

	/**
	 * Gets catalog type (associated to panorama viewer).
	 *
	 * @param panoramaViewer The panorama viewer
	 * @return The associated catalog type (if exists)
	 */
	public String getCatalogType(IPanoramaViewer panoramaViewer) {

		CatalogTypeViewer v;
		for (int i = 0; i < catalogTypeViewers.length; i++) {
			// The first matching viewer wins.
			if ((v = catalogTypeViewers[i]).isPanoramaViewer(panoramaViewer)) {
				return(v.getCatalogType());
			}
		}
		return(null);
	}

	/**
	 * Checks for existing catalog type.
	 *
	 * @param catalogType The requested catalog type
	 * @return true, if exists
	 */
	public boolean hasCatalogType(String catalogType) {

		if (catalogType == null) {
			return(false);
		}
		for (int i = 0; i < catalogTypeViewers.length; i++) {
			CatalogTypeViewer v = catalogTypeViewers[i];
			if (v.isCatalogType(catalogType)) {
				return(true);
			}
		}
		return(false);
	}

	//********************
	// - Catalog elements
	//********************

	/**
	 * Gets the mapping runs.
	 *
	 * @param catalogType The catalog type
	 * @return the list of mapping runs
	 */
	public ArrayList<MappingRunData> getAllMappingRuns(String catalogType) {
		return(controlCenter.getAllMappingRuns(catalogType));
	}

	/**
	 * Gets the resources.
	 *
	 * @param catalogType The requested catalog type
	 * @return the list of resources
	 */
	public ArrayList<ResourceData> getAllResources(String catalogType) {
		return(controlCenter.getAllResources(catalogType));
	}

	/**
	 * Adds trajectory listener.
	 *
	 * @param catalogType The requested catalog type
	 */
	public void addTrajectoryListener(String catalogType) {
		catalogExtern.addTrajectoryListener(catalogType, this);
	}

	//***************
	// Display panel
	//***************

	/**
	 * Checks if is panel visible.
	 *
	 * @return true, if is panel visible
	 */
	public boolean isPanelVisible() {

		if (!(getWorkspace().isElementVisible("torvibex_extension"))) {
			return(false);
		}

		PluginPanel p;
		if ((p = getWorkspace().getSidebarArea().getVisiblePanel()) == null) {
			return(false);
		}
		// Reference comparison: true only when the workspace element is shown and the sidebar
		// currently displays this exact panel.
		return(p == sidebarPanel);
	}

	/**
	 * Checks if is tab visible.
	 *
	 * @return true, if is tab visible
	 */
	public boolean isTabVisible() {
		return(controlCenter.isCatalogTabVisible());
	}

	//*************************
	// Requests Catalog Editor
	//*************************

	/**
	 * Adds the content resources.
	 *
	 * @param filePath The resource file
	 * @param newLocation Null only if no new resource location
	 * @return The request result
	 */
	public String addContentResources(String filePath, String newLocation) {
		// Resource requests always use the fixed type "catalog_resources" and pass a file path.
		// Mapping requests take the type from the caller and pass null instead.
		return(CatalogRequests.addContent(service, getLoginId(), "catalog_resources", filePath,
			newLocation));
	}

	/**
	 * Update the project declaration (mapping run and run-group)
	 *
	 * @param catalogType The catalog type
	 * @param declaration The project declaration
	 */
	public void updateContentMapping(String catalogType, ProjectDeclaration declaration) {
		CatalogRequests.updateContent(service, getLoginId(), catalogType, declaration, null);
	}

	/**
	 * Update the project declaration (resources)
	 *
	 * @param declaration The project declaration
	 * @param filePath The resource file
	 */
	public void updateContentResources(ProjectDeclaration declaration, String filePath) {
		CatalogRequests.updateContent(service, getLoginId(), "catalog_resources", declaration,
			filePath);
	}

	/**
	 * Removes the content declaration (mapping run).
	 *
	 * @param catalogType The catalog type
	 * @param declaration The requested declaration
	 */
	public void removeContentMapping(String catalogType, ProjectDeclaration declaration) {

		// <CatalogRequests>
		String opt;
		// removeContent reports which kind of declaration it removed. Only "run" and "run-group"
		// are mirrored into the delivery side; null or any other value leaves it untouched.
		if ((opt = CatalogRequests.removeContent(service, getLoginId(), catalogType, declaration, null)) != null) {

			// <Options>
			Message.print("CatalogExtension", "Remove declaration in delivery extension "
				+ "(" + opt + ")");

			// <Remove>
			if (opt.equals("run")) {
				controlCenter.removeDeliveryRun(declaration);
			}
			else if (opt.equals("run-group")) {
				controlCenter.removeDeliveryRunGroup(declaration);
			}
		}
	}

	/**
	 * Removes the content declaration (resources).
	 *
	 * @param declaration The requested declaration
	 * @param filePath The resource file
	 */
	public void removeContentResources(ProjectDeclaration declaration, String filePath) {

		// <CatalogRequests>
		CatalogRequests.removeContent(service, getLoginId(), "catalog_resources", declaration, filePath);
	}

	/**
	 * Update the "archive" parameter (mapping run and run-group)
	 *
	 * @param catalogType The catalog type
	 * @param declaration The project declaration
	 * @param archive The new "archive" parameter
	 */
	public void updateArchiveMapping(String catalogType, ProjectDeclaration declaration, boolean archive) {
		CatalogRequests.updateArchive(service, getLoginId(), catalogType, declaration, archive, null);
	}

	/**
	 * Update the "archive" parameter (resources)
	 *
	 * @param declaration The project declaration
	 * @param archive The new "archive" parameter
	 * @param filePath The resource file
	 */
	public void updateArchiveResources(ProjectDeclaration declaration, boolean archive, String filePath) {
		CatalogRequests.updateArchive(service, getLoginId(), "catalog_resources", declaration, archive, filePath);
	}

	/**
	 * Update the color (mapping run and run-group).
	 *
	 * @param catalogType The catalog type
	 * @param declaration The project declaration
	 * @param colorStr The new color as String representation
	 */
	public void updateColorMapping(String catalogType, ProjectDeclaration declaration, String colorStr) {
		CatalogRequests.updateColor(service, getLoginId(), catalogType, declaration, colorStr, null);
	}

	/**
	 * Update the color (resources).
	 *
	 * @param declaration The project declaration
	 * @param colorStr The new color as String representation
	 * @param filePath The resource file
	 */
	public void updateColorResources(ProjectDeclaration declaration, String colorStr, String filePath) {
		CatalogRequests.updateColor(service, getLoginId(), "catalog_resources", declaration, colorStr, filePath);
	}

	//*****************
	// ORequest Client
	//*****************

	/**
	 * Gets the mapping runs contents.
	 *
	 * @param catalogType The requested catalog type
	 * @param declarations (all = null)
	 * @param allParameters true if we need all parameters
	 * @return The mapping runs contents
	 */
	public ContentMappingRunObject[] getRunContentsMapping(String catalogType,
		ProjectDeclaration[] declarations, boolean allParameters) {

		// <CatalogRequests>
		GetContentsReply gcr;
		// null covers both a failed request and a reply without a run list; callers cannot tell
		// which happened.
		if ((gcr = CatalogRequests.getContents(service, getLoginId(), catalogType, "table_type_run",
			declarations, null, allParameters)) == null) {
			return(null);
		}

		ContentMappingRunList cmgl;
		if ((cmgl = gcr.getContentMappingRunList()) == null) {
			return(null);
		}
		return(cmgl.getContents());
	}

	/**
	 * Gets the mapping run-groups contents.
	 *
	 * @param catalogType The requested catalog type
	 * @param declarations (all = null)
	 * @param allParameters true if we need all parameters
	 * @return The mapping run-groups contents
	 */
	public ContentMappingRunGroupObject[] getRunGroupContentsMapping(String catalogType,
		ProjectDeclaration[] declarations, boolean allParameters) {

		// <CatalogRequests>
		ProjectDeclaration[] runDeclarations = catalogExtern.getMappingRuns(catalogType);
		GetContentsReply gcr;
		// Unlike the run query, this one also sends every known run declaration of the type, read
		// from catalogExtern before the request.
		if ((gcr = CatalogRequests.getContents(service, getLoginId(), catalogType, "table_type_run_group",
			declarations, runDeclarations, allParameters)) == null) {
			return(null);
		}

		ContentMappingRunGroupList cmgl;
		if ((cmgl = gcr.getContentMappingRunGroupList()) == null) {
			return(null);
		}
		return(cmgl.getContents());
	}

	/**
	 * Gets the resources contents.
	 *
	 * @param allParameters true if we need all parameters
	 * @return The resources contents
	 */
	public ContentResourceObject[] getContentsResources(boolean allParameters) {

		// <CatalogRequests>
		GetContentsReply gcr;
		if ((gcr = CatalogRequests.getContents(service, getLoginId(), "catalog_resources", null,
			null, null, allParameters)) == null) {
			return(null);
		}

		ContentResourceList crl;
		if ((crl = gcr.getContentResourceList()) == null) {
			return(null);
		}
		return(crl.getContents());
	}

	/**
	 * Gets the content of a requested run declaration.
	 *
	 * @param catalogType The requested catalog type
	 * @param declaration The requested run declaration
	 * @return the run content if there is an available mapping run
	 */
	public ContentMappingRunObject getRunContentMapping(String catalogType, ProjectDeclaration declaration) {

		// A declaration not known locally as a run of this type returns null without a server
		// request.
		if (!(catalogExtern.isMappingRun(catalogType, declaration))) {
			return(null);
		}

		// <CatalogRequests>
		GetContentReply gcr;
		if ((gcr = CatalogRequests.getContent(service, getLoginId(), catalogType, "table_type_run",
			declaration, null)) == null) {
			return(null);
		}
		return(gcr.getContentMappingRunObject());
	}

	/**
	 * Gets the content of a requested run-group declaration.
	 *
	 * @param catalogType The requested catalog type
	 * @param declaration The requested run-group declaration
	 * @return the run-group content if there is an available mapping run-group
	 */
	public ContentMappingRunGroupObject getRunGroupContentMapping(String catalogType, ProjectDeclaration declaration) {

		if (!(catalogExtern.isMappingRunGroup(catalogType, declaration))) {
			return(null);
		}

		// <CatalogRequests>
		GetContentReply gcr;
		if ((gcr = CatalogRequests.getContent(service, getLoginId(), catalogType, "table_type_run_group",
			declaration, null)) == null) {
			return(null);
		}
		return(gcr.getContentMappingRunGroupObject());
	}

	/**
	 * Gets the content of a requested resource declaration.
	 *
	 * @param declaration The requested resource declaration
	 * @param newLocation The resource location
	 * @return the resource content
	 */
	public ContentResourceObject getContentResource(ProjectDeclaration declaration, String newLocation) {

		// <CatalogRequests>
		GetContentReply gcr;
		// For resources the table type is null, and the last argument carries newLocation where
		// run queries pass null.
		if ((gcr = CatalogRequests.getContent(service, getLoginId(), "catalog_resources", null,
			declaration, newLocation)) == null) {
			return(null);
		}
		return(gcr.getContentResourceObject());
	}

	/**
	 * Gets the unarchived runs.
	 *
	 * @param catalogType The catalog type
	 * @param declarations The requested declarations
	 * @return The unarchived runs
	 */
	public ProjectDeclaration[] getUnarchivedRuns(String catalogType, ProjectDeclaration[] declarations) {
		return(CatalogRequests.getUnarchivedList(service, getLoginId(), catalogType, "table_type_run", declarations));
	}

	/**
	 * Gets the unarchived run-groups.
	 *
	 * @param catalogType The catalog type
	 * @param declarations The requested declarations
	 * @return The unarchived run-groups
	 */
	public ProjectDeclaration[] getUnarchivedRunGroups(String catalogType, ProjectDeclaration[] declarations) {
		return(CatalogRequests.getUnarchivedList(service, getLoginId(), catalogType, "table_type_run_group", declarations));
	}

	/**
	 * Gets the unarchived resources.
	 *
	 * @return The unarchived resources
	 */
	public ProjectDeclaration[] getUnarchivedResources() {
		return(CatalogRequests.getUnarchivedList(service, getLoginId(), "catalog_resources", null, null));
	}

	/**
	 * Gets the declaration of existing mapping runs.
	 *
	 * @param catalogType The catalog type
	 * @return The declaration of existing mapping runs
	 */
	public ProjectDeclaration[] getExistingMappingRuns(String catalogType) {
		return(CatalogRequests.getExistingDeclarations(service, getLoginId(), catalogType, "table_type_run"));
	}

	/**
	 * Gets the declaration of existing mapping run-groups.
	 *
	 * @param catalogType The catalog type
	 * @return The declaration of existing mapping run-groups
	 */
	public ProjectDeclaration[] getExistingMappingRunGroups(String catalogType) {
		return(CatalogRequests.getExistingDeclarations(service, getLoginId(), catalogType, "table_type_run_group"));
	}

	//*********************
	// Trajectory listener
	//*********************

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void changedSlider(ORangeSlider rangeSlider) {
		CatalogTypeViewer ctv;
		for (int i = 0; i < catalogTypeViewers.length; i++) {
			// Any slider change refreshes the trajectory checkbox of every mapping type, whichever
			// slider moved; the resources entry is skipped.
			if ((ctv = catalogTypeViewers[i]).getPanoramaViewer() != null) {
				catalogExtern.selectCheckBoxShowTrajectory(ctv.getCatalogType());
			}
		}
	}

	//*********************
	// Cloud Upload Listener
	//*********************

	/**
	 * {@inheritDoc}
	 */
	@Override
	public UploadResource[] getUploadResources(String uploadType, boolean unregistered) {

		// uploadType must not be null; an unknown type yields null.
		if (uploadType.equals("Mapping")) {
			return(CloudUploadMappingRun.getResourceFiles(this));
		}
		else if (uploadType.equals("Generic")) {
			return(CloudUploadResource.getResourceFiles(this, unregistered));
		}
		else {
			return(null);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Properties getMetaData(String uploadType, String resourceFile, String defaultContentType) {

		if (uploadType.equals("Mapping")) {

			// Mapping uploads get metadata only for .omr files; any other file falls through to
			// the final null.
			if (resourceFile.endsWith(".omr")) {

				// <Options>
				Properties prop = CloudUploadMappingRun.getMetaData(resourceFile);
				String contenttype;
				// Precedence for content_type: a value already in the file metadata wins.
				// Otherwise the value starts from defaultContentType, or "mms" when that is null,
				// and a "Content.Type.<id>" configuration value replaces it. Example: with no
				// metadata value, a null default and a configuration child holding "X", the result
				// is "X". With no such child it stays "mms".
				if ((contenttype = prop.getProperty("content_type", null)) == null) {
					if (defaultContentType == null) {
						defaultContentType = "mms"; // Default
					}
					contenttype = defaultContentType;

					// <Configuration>
					if (configuration != null) {

						String id = CloudUploadManager.
							getInternNameFromDefaultContentType(defaultContentType);
						DataKey o = configuration.getChild("Content.Type." + id);
						if (o == null) {
							Message.printWarning("CatalogExtension", "No 'Content Type' configuration");
						}
						else if ((contenttype = o.getValue()) == null) {
							Message.printWarning("CatalogExtension", "No 'Content Type' value");
							contenttype = defaultContentType;
						}
					}
					else {
						Message.printWarning("CatalogExtension", "No catalog extension configuration");
					}
					// Written back only when the metadata lacked it, so the returned Properties
					// always carries a content_type for .omr files.
					prop.setProperty("content_type", contenttype);
				}
				return(prop);
			}
		}
		else if (uploadType.equals("Generic")) {

			// <Options>
			Properties prop = CloudUploadResource.getMetaData(this, resourceFile);
			String contenttype;
			// Generic resources get no configuration lookup. Without a metadata value or a default
			// they are typed "reference".
			if ((contenttype = prop.getProperty("content_type", null)) == null) {
				if (defaultContentType != null) {
					contenttype = defaultContentType;
				}
				else {
					contenttype = "reference";
				}
				prop.setProperty("content_type", contenttype);
			}
			return(prop);
		}
		return(null);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void resourceRegistered(String uploadType, String resourceFile, String cloudId, String contentType) {

		// This is the user login name, not the server login id used for catalog requests.
		String userName = getApplication().getUserLoginName();
		// uploadType doubles as catalogType. It holds "Mapping" or "Generic", not one of the
		// "catalog_*" types.
		String catalogType = uploadType;
		if (uploadType.equals("Mapping")) {

			if (resourceFile.endsWith(".omr")) {
				CloudUploadMappingRun.resourceRegistered(resourceFile, userName, cloudId, contentType);

				// <Update>
				String filePath = resourceFile;
				Message.print("CatalogExtension", "Update resource in catalog after register "
					+ "cloud resource");
				// Always true here, since both conditions were already checked above.
				if (catalogType.equals("Mapping") && filePath.endsWith(".omr")) {
					// Only viewers with a panorama viewer are searched. The first run whose
					// project file equals resourceFile as a string is refreshed and the method
					// returns, so at most one run is updated.
					for (int i = 0; i < catalogTypeViewers.length; i++) {
						CatalogTypeViewer v = catalogTypeViewers[i];
						if (v.getPanoramaViewer() != null) {
							ArrayList<MappingRunData> Ms;
							if ((Ms = getAllMappingRuns(v.getCatalogType())) != null) {
								for (int j = 0; j < Ms.size(); j++) {
									// <If we find it>
									MappingRunData m = Ms.get(j);
									String file2 = m.getProjectFile();
									if (file2.equals(filePath)) {
										Message.print("CatalogExtension", "Update content '" + file2 + "'");
										ProjectDeclaration[] pd = {m.getProjectDeclaration()};
										controlCenter.changeRuns(v.getPanoramaViewer(), pd);
										return;
									}
								}
							}
						}
					}
				}
			}
		}
		else if (uploadType.equals("Generic")) {
			CloudUploadResource.resourceRegistered(resourceFile, userName, cloudId, contentType);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void showResource(boolean showDetails, String catalogType, String resourceFile) {
		// Here catalogType arrives as an upload type, "Mapping" or "Generic". It is reassigned
		// below to the real catalog type of the viewer being searched.
		if (catalogType.equals("Mapping")) {
			if (resourceFile.endsWith(".omr")) {
				CatalogTab ct;
				for (int i = 0; i < catalogTypeViewers.length; i++) {
					CatalogTypeViewer v = catalogTypeViewers[i];
					if (v.getPanoramaViewer() != null) {
						catalogType = v.getCatalogType();
						ArrayList<MappingRunData> Ms;
						if ((Ms = getAllMappingRuns(catalogType)) != null) {
							for (int j = 0; j < Ms.size(); j++) {
								// <If we find it>
								MappingRunData m = Ms.get(j);
								String file2 = m.getProjectFile();
								// The first run whose project file equals resourceFile ends the
								// search, even when no tab exists for its type. The match is exact
								// string equality, with no path normalisation.
								if (file2.equals(resourceFile)) {
									if ((ct = controlCenter.getCatalogTab(catalogType)) != null) {
										controlCenter.setSelectedCatalogType(catalogType);
										// In fast mode the overlay selection is skipped and only
										// the tab is shown.
										if (!(ct.getFastMode())) {
											ct.setSelectedOverlayObjectsWithResourceLocation(resourceFile);
										}
										controlCenter.showCatalogTab();
									}
									return;
								}
							}
						}
					}
				}
			}
		}
		else if (catalogType.equals("Generic")) {
			CatalogTab ct;
			if ((ct = controlCenter.getCatalogTab("catalog_resources")) != null) {
				controlCenter.setSelectedCatalogType(ct.getCatalogType());
				if (!(ct.getFastMode())) {
					ct.setSelectedOverlayObjectsWithResourceLocation(resourceFile);
				}
				controlCenter.showCatalogTab();
			}
		}
	}

	//*********************
	// Cloud upload manager (Global)
	//*********************

	/**
	 * Do refresh upload resources.
	 */
	public void doRefreshUploadResources() {
		// With no cloud upload manager this call does nothing.
		if (getCloudUploadManager2() != null) {
			getCloudUploadManager2().refreshUploadResources();
		}
	}

	//*********************
	// Side bar listener (visibility of tab)
	//*********************

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void changedVisiblePanel(SideBarArea source, PluginPanel panel, boolean value) {

		// Acts only when value is false, and only for this extension's sidebar panel; other panels
		// are ignored.
		if (value) {
			return;
		}

		if (panel == sidebarPanel) {
			controlCenter.showCatalogTab();
		}
	}

	//*********************
	// Catalog listener
	//*********************

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void addToCatalog(String filePath, String userName, boolean showDialog) {

		Message.print("CatalogExtension", "Add to catalog : " + filePath + " (username = " +
			userName + ")");

		// <Resolve placeholder>
		String originalFilePath = filePath;
		// The resolved path drives the format filter, the duplicate check and the selection. The
		// raw filePath is what gets checked for existence and handed to addResource.
		if (GLUtils.endsWithPlaceholder(filePath)) {
			originalFilePath = GLUtils.replacePlaceHolder(filePath);
		}

		// <Filter>
		boolean fastMode = controlCenter.isSimplifiedImportUpload();
		String extension = Files.getExtension(originalFilePath);
		// fastMode comes from the simplified import setting and is passed to the filter, so the
		// accepted extensions can depend on it. Rejected formats stop here, with a dialog only
		// when showDialog is set.
		if (!(CatalogResourceFilter.canAddToCatalog(fastMode, extension))) {
			Message.print("CatalogExtension", "Resource storage format is not supported to add catalog : " +
				extension);
			if (showDialog) {
				String title = Settings.getLanguage("catalog.add.resource.dialog.title", "Add Resource to " +
					"Catalog");
				String message = Settings.getLanguage("catalog.add.resource.dialog.message.not_supported",
					"Resource storage format is not supported to add catalog");
				message = message + " : " + extension;
				MessageDialog.showErrorDialog(null, message, title);
			}
			return;
		}

		// Existence is tested only for paths without a placeholder, and then on the raw path.
		if (!(GLUtils.endsWithPlaceholder(filePath))) {
			if (!(FileSystem.exists(filePath))) {
				Message.print("CatalogExtension", "Not ready to use resource (temporary layer).");
				if (showDialog) {
					String title = Settings.getLanguage("catalog.add.resource.dialog.title", "Add Resource " +
						"to Catalog");
					String message = Settings.getLanguage("catalog.add.resource.dialog.message.temp_layer",
						"Not ready to use resource (temporary layer).");
					MessageDialog.showErrorDialog(null, message, title);
				}
				return;
			}
		}

		// <Check if resource exists (originalFilePath is valid)>
		boolean routeExists = false;
		String route = originalFilePath;
		ArrayList<ResourceData> dm;
		// A null resource list leaves routeExists false, so the resource is added.
		if ((dm = getAllResources("catalog_resources")) != null) {
			// Both paths go through java.io.File.getPath, so separator differences do not hide a
			// duplicate; on Unix "a//b/" and "a/b" compare equal. This is not canonical: "a/./b"
			// or a change of letter case still counts as a new resource.
			route = (new File(route)).getPath();
			for (int j = 0; j < dm.size(); j++) {
				if (route.equals((new File(dm.get(j).getResourceFile())).getPath())) {
					routeExists = true;
					break;
				}
			}
		}

		// <Add or show>
		CatalogTab ct;
		if (routeExists) {
			Message.print("CatalogExtension", "Resource already added!");

			// <Show>
			controlCenter.showCatalogTab();
			// The tab must be shown and "catalog_resources" selected before getSelectedCatalogTab
			// below, which reads this selection.
			controlCenter.setSelectedCatalogType("catalog_resources");
			if ((ct = controlCenter.getSelectedCatalogTab()) != null) {
				if (!(ct.getFastMode())) {
					ct.setSelectedOverlayObjectsWithResourceLocation(originalFilePath);
				}
				else {
					// In fast mode no overlay selection is made; the table row for the path is
					// remembered instead.
					ct.saveRowIndexFromResourceTable(originalFilePath);
				}
			}
		}
		else {
			Message.print("CatalogExtension", "Add resource");

			// <Add>
			controlCenter.showCatalogTab();
			controlCenter.setSelectedCatalogType("catalog_resources");
			// Receives the raw path, placeholder included, while the selection below uses the
			// resolved path.
			controlCenter.addResource(filePath, userName);

			// <Show>
			if ((ct = controlCenter.getSelectedCatalogTab()) != null) {
				if (!(ct.getFastMode())) {
					ct.setSelectedOverlayObjectsWithResourceLocation(originalFilePath);
				}
				else {
					ct.saveRowIndexFromResourceTable(originalFilePath);
				}
			}

			// <Refresh>
			doRefreshUploadResources();
		}
	}
}
