package com.torvibex.app.ext.catalog;

import com.torvibex.app.ext.catalog.asset.model.AssetResource;
import com.torvibex.app.ext.catalog.asset.server.ContentAssetResourceList;
import com.torvibex.app.ext.catalog.asset.server.ContentAssetResourceObject;
import com.torvibex.app.ext.catalog.control.CatalogPreferencesPanel;
import com.torvibex.app.ext.catalog.control.ControlCenter;
import com.torvibex.app.ext.catalog.filter.CatalogGenericFilter;
import com.torvibex.app.ext.catalog.generic.server.ContentGenericResourceList;
import com.torvibex.app.ext.catalog.generic.server.ContentGenericResourceObject;
import com.torvibex.app.ext.catalog.mapping.model.MappingResource;
import com.torvibex.app.ext.catalog.mapping.server.ContentMappingResourceList;
import com.torvibex.app.ext.catalog.mapping.server.ContentMappingResourceObject;
import com.torvibex.app.ext.catalog.request.GetContentReply;
import com.torvibex.app.ext.catalog.request.GetContentsReply;
import com.torvibex.app.ext.catalog.upload.CloudUploadAssetResource;
import com.torvibex.app.ext.catalog.upload.CloudUploadGenericResource;
import com.torvibex.app.ext.catalog.upload.CloudUploadMappingResource;
import com.torvibex.app.ext.delivery.publics.IChangeDataTypeListener;
import com.torvibex.app.ext.delivery2.publics.IChangeDataTypeListener2;
import com.torvibex.app.ext.panorama.PanoramaExtensionUtils;
import com.torvibex.app.ext.panorama.publics.ICatalogMappingListener;
import com.torvibex.app.ext.panorama.publics.IPanoramaExtension;
import com.torvibex.app.ext.panorama.publics.IPanoramaViewer;
import com.torvibex.app.ext.panorama.publics.IProjectListener;
import com.torvibex.app.ext.panorama.publics.ITrajectoryListener;
import com.torvibex.app.ext.publisher.declaration.ProjectDeclaration;
import com.torvibex.app.framework.AbstractExtension;
import com.torvibex.app.framework.Application;
import com.torvibex.app.framework.workspace.DefaultSideBarArea;
import com.torvibex.app.framework.workspace.PluginPanel;
import com.torvibex.app.framework.workspace.SideBarArea;
import com.torvibex.app.framework.workspace.SideBarAreaListener;
import com.torvibex.app.framework.workspace.Workspace;
import com.torvibex.orbit.core.rendergl.util.GLUtils;
import com.torvibex.orbit.system.client.I_OrbitClient;
import com.torvibex.orbitx.uif.catalog.manager.CatalogManager;
import com.torvibex.orbitx.uif.catalog.manager.ICatalogListener;
import com.torvibex.orbitx.uif.cloud_upload.manager.CloudUploadManager;
import com.torvibex.orbitx.uif.cloud_upload.manager.ICloudUploadListener;
import com.torvibex.orbitx.uif.cloud_upload.manager.UploadResource;
import com.torvibex.orbitx.uif.mapping.AssetInventoryManager;
import com.torvibex.orbitx.uif.util.UIFDesktop;
import com.torvibex.tool.Files;
import com.torvibex.tool.asset.AssetUtils;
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

/**
 * Class which defines the catalog extension.
 * 
 */
public final class CatalogExtension extends AbstractExtension
  implements IChangeDataTypeListener, IChangeDataTypeListener2,
  ICatalogMappingListener, IProjectListener, ITrajectoryListener,
  SideBarAreaListener, ICatalogListener, ICloudUploadListener {

/** Defines the application container */
private Application application;	

  /** Name of the extension */
  private String extensionName;
  
  /** Version of the extension */
  private String extensionVersion;
  
  /** Type of the extension */
  private String extensionType;
  
  /** Service used for the catalog requests */
  private I_Service service;
  
  /** Stores the catalog configuration */
  private DataKey configuration;
  
  /** License request for the catalog */
  private LicenseRequest licenseRequest;
  
  /** Indicates if feature extraction catalog has been activated */
  private boolean featureExtractionProduct;
  
  /** Control all the changes sent by other extension */
  private ControlCenter controlCenter;

  /** Centralizes all the methods between client and server */
  private CatalogExtern catalogExtern;
  
  /** Catalog preferences panel */
  private CatalogPreferencesPanel preferencesPanel; 
  
  /** Plugin panel for the preferences setting */
  private PluginPanel pluginPanel;
  
  /** True while the upload resources are being refreshed */
  private boolean uploadRefreshing;
  
  @Override
  public String getExtensionName() {
    return extensionName;
  }
  
  @Override
  public String getExtensionType() {
    return extensionType;
  }
  
  @Override
  public void saveToWorkspace(String extensionName, DataKey dataKey) {
	  
	// nothing to do

  }
  
  @Override
  public void loadFromWorkspace(String extensionName, DataKey dataKey) {
    
  // Restore the group name after loading a workspace
  if (AssetInventoryManager.ASSETS_AVAILABLE) {
    // controlCenter is set in createExtension, so this call dereferences null if it runs earlier.
    controlCenter.setGroupNameAfterLoadingWorkspace();
  }
  }

  @Override
  public Object getComponent(String id) {
    
	// not used here	
	  
	return null;  

  }

  @Override
  public void activateWizard(String wizardName) {

	// nothing to do here  
	  
  }
  
  @Override
  public Object doAction(String actionName, Object... args)
          throws Exception {
    // Delegates to the sidebar helper with the catalog's own sidebar panel. args are not used, and
    // the result is whatever checkAction returns for actionName.
    return DefaultSideBarArea.checkAction(actionName, getWorkspace(), controlCenter.getSidebarPluginPanel());
  }

  @Override
  public void createExtension(Application application,
          I_Service service, String extensionName, String extensionVersion, String extensionType,
          int serviceMode, DataKey configuration, Properties fancyElementProperties) throws Exception {
    
	  this.application = application;
	  this.service = service;
	  this.extensionName = extensionName;
	  this.extensionVersion = extensionVersion;
	  this.extensionType = extensionType;
	  
	  this.configuration = configuration;
	  
	  // Test the license request to know if feature extraction catalog 
	  // has been activated
	  // It launches an exception if the feature extraction product id (278)
	  // hasn't been declared in the licence
	  String requestId = "263";
	  // The catalog license is requested with id "263". If this constructor throws,
	  // createExtension stops here, before the control center and panels below are built.
	  licenseRequest = new LicenseRequest(requestId, "Catalog", null);
	  // Evaluated once at creation. isFeatureExtractionProduct only returns this stored flag, so a
	  // later license change is not seen.
	  featureExtractionProduct = hasFeatureExtractionLicense();
	  Message.print("CatalogExtension",
			  "Feature Extraction Catalog? " + featureExtractionProduct);
	  
	  // Init and launch the control
      controlCenter = new ControlCenter(this);
      
      // The control center must already exist here, since CatalogExtern and the preferences panel
      // are both built from it.
      catalogExtern = new CatalogExtern(controlCenter);
      
      // Add preferences setting for the catalog
      preferencesPanel = new CatalogPreferencesPanel(controlCenter);
      
      final String shortLabel = Settings.getLanguage("catalog.preferences.short_label", "Catalog");
      final String label = Settings.getLanguage("catalog.preferences.label", "Catalog");
      final String iconName = Settings.getLanguage("catalog.preferences.icon", "prefs_catalog.png");
      // The panel is only built here. openExtension adds it to the preference window and
      // closeExtension removes it.
      pluginPanel = new PluginPanel(this, preferencesPanel.getComponent())
    		 .setShortLabel(shortLabel).setLabel(label).setIcon(Resources.getImageIcon(iconName));
      
  }

  @Override
  public void openExtension() throws Exception {
    
    Message.print("CatalogExtension", "Open catalog extension");
    
    // Set the tab panels according to the linked panorama panels
    // after loading a workspace
    controlCenter.setTabPanelAtStartup();
    
    // Each panorama viewer that exists is subscribed to catalog and project events. Extensions
    // whose viewer is null at this point are skipped and are not subscribed later by this method.
    IPanoramaExtension[] panoramaExtensions = getPanoramaExtensions();
    if (panoramaExtensions != null) {
      for (int i = 0; i < panoramaExtensions.length; i++) {
        IPanoramaExtension panoramaExtension = panoramaExtensions[i];
        IPanoramaViewer panoramaViewer = panoramaExtension.getPanoramaViewer();
        if (panoramaViewer != null) {
          panoramaViewer.addCatalogListener(this);
          panoramaViewer.addProjectListener(this);
        }
      }
    }
    
    // Add listeners into desktop
    catalogExtern.addChangeDataTypeListener(this, this);
    
    // The cloud upload manager may be absent, and then no upload callbacks reach this extension.
    // The catalog manager below is used without such a check.
    if (getCloudUploadManager2() != null) {
      getCloudUploadManager2().addUploadListener(this);
    }
    
    getCatalogManager2().addCatalogListener(this);
    
    // Add panel in preferences settings
    getWorkspace().getPreferencePanel().addManagePanel(pluginPanel, 6);
    
    // Sidebar changes arrive in changedVisiblePanel, which shows the catalog tab.
    getWorkspace().getSidebarArea().addListener(this);
    
  }
  
  @Override
  public void closeExtension() throws Exception {
    
    Message.print("CatalogExtension", "Close catalog extension");
    
    // Mirrors openExtension step for step, so every listener added there is removed here.
    IPanoramaExtension[] panoramaExtensions = getPanoramaExtensions();
    
    if (panoramaExtensions != null) {
      for (int i = 0; i < panoramaExtensions.length; i++) {
        IPanoramaExtension panoramaExtension = panoramaExtensions[i];
        IPanoramaViewer panoramaViewer = panoramaExtension.getPanoramaViewer();
        if (panoramaViewer != null) {
          panoramaViewer.removeCatalogListener(this);
          panoramaViewer.removeProjectListener(this);
        }
      }
    }
    
    // Remove listeners from desktop
    catalogExtern.removeChangeDataTypeListener(this, this);
  
    if (getCloudUploadManager2() != null) {
      getCloudUploadManager2().removeUploadListener(this);
    }
    
    // Unlike the add call, this removal takes no listener argument.
    getCatalogManager2().removeCatalogListener();
    
    // Remove panel in preferences settings
    getWorkspace().getPreferencePanel().removePanel(pluginPanel);
    
    getWorkspace().getSidebarArea().removeListener(this);
    
  }
  
  /**
   * Test whether the Feature Extraction Catalog license has been activated
   * @return - True if the catalog is Feature Extraction
   */
  private static boolean hasFeatureExtractionLicense() {
	  try {
		  // Building the request is the whole test. Any exception, whatever its cause, is read as
		  // "no feature extraction license", and the request object is discarded.
		  String requestId = "278";
		  new LicenseRequest(requestId, "Feature Extraction Catalog", null); 
		  return true;
	  } catch (Exception e) {
		  return false;
	  }
  }
  
  /**
   * Indicates if feature extraction catalog has been activated
   * @return - True if the catalog license is Feature Extraction
   */
  public boolean isFeatureExtractionProduct() {
	  return featureExtractionProduct;
  }

  /**
   * Get the application.
   */
  public Application getApplication() {
    return application;
  }
  
  /**
   * Get the desktop component.
   * @return
   */
  public UIFDesktop getDesktop() {
    return application.getDesktop();
  }

  /**
   * Get the workspace component.
   * @return
   */
  public Workspace getWorkspace() {
    return application.getWorkspace();
  }

  /**
   * Get Orbit server client.
   * @return
   */
  public I_OrbitClient getOrbitClient() {
    return application.getOrbitClient();
  }

  /**
   * Get server login id.
   * @return
   */
  private String getServerLoginId() {
    String loginId = application.getServerLogin().getLoginId();
    return loginId;
  }

  
  /**
   * Gets the cloud upload manager.
   * @return
   */
  private CloudUploadManager getCloudUploadManager2() {
    return application.getDesktop().getCloudUploadManager();
  }
  
  /**
   * Gets the catalog manager.
   * @return
   */
  private CatalogManager getCatalogManager2() {
    return application.getDesktop().getCatalogManager();
  }
  
  /**
   * Gets the current panorama extensions
   * @return
   */
  public IPanoramaExtension[] getPanoramaExtensions() {
    return PanoramaExtensionUtils.getPanoramaExtensions(application);
  }
 
  /**
   * Gets the catalog extern
   * @return
   */
  public CatalogExtern getCatalogExtern() {
    return catalogExtern;
  }
  
  /**
   * Gets the preferences panel
   * @return
   */
  public CatalogPreferencesPanel getPreferencesPanel() {
	  return preferencesPanel;
	  
  }
  
  
  
  
  
  
  
  /*****************************************************************************
   * Cloud upload methods 
   ****************************************************************************/

  
  /**
   * Signal the cloud upload manager to refresh upload resources
   */
  public void doRefreshUploadResources() {
    if (getCloudUploadManager2() != null) {
      // While set, showResource ignores every call. Selections fired while refreshUploadResources
      // runs therefore do not open or move the catalog tab.
      uploadRefreshing = true;
      getCloudUploadManager2().refreshUploadResources();
      uploadRefreshing = false;
    }
  }
  
  
  
  
  /*****************************************************************************
   * Control layer function API 
   ****************************************************************************/
  
  /**
   * Gets all the asset resources from each catalog tab
   * @return - Lists of asset resources from catalog tabs
   */
  public ArrayList<AssetResource> getAllAssetResources() {
    return controlCenter.getAllAssetResources();
  }
  
  /**
   * Gets only opened asset resources from each catalog tab
   * @return - Lists of opened asset resources from catalog tabs
   */
  public ArrayList<AssetResource> getOpenedAssetResources() {
    return controlCenter.getOpenedAssetResources();
  }
  
  
  
  
  
  /*****************************************************************************
   * Server layer function API 
   ****************************************************************************/
  
  /**
   * Add content for generic resource type in server
   */
  public String addContentGenericResource(String groupName, String graphName) {
    // Generic resources use the "catalog_resources" catalog and assets use "catalog_assets". The
    // mapping methods take the catalog type from the caller instead.
    return CatalogRequests.addContent(service, getServerLoginId(),
        "catalog_resources", groupName, graphName);
  }
  
  /**
   * Add content for asset resource type in server
   */
  public String addContentAssetResource(String assetName) {
    // Assets have no graph name, so the last argument is null.
    return CatalogRequests.addContent(service, getServerLoginId(),
        "catalog_assets", assetName, null);
  }
  
  /**
   * Gets the contents for generic resource type in server
   */
  public ContentGenericResourceObject[] getContentsGenericResources(boolean archived) {
    // Null is returned both when there is no reply and when the reply carries no generic list, so
    // callers cannot tell these two cases apart.
    GetContentsReply reply = CatalogRequests.getContents(
        service, getServerLoginId(), "catalog_resources", null, archived);
    if (reply == null) {
      return null;
    }
    ContentGenericResourceList contentGenericResourceList =
        reply.getContentGenericResourceList();
    if (contentGenericResourceList == null) {
      return null;
    }
    return contentGenericResourceList.getContents();
  }
  
  /**
   * Gets the contents for asset resource type in server
   */
  public ContentAssetResourceObject[] getContentsAssetResources(boolean archived) {
    GetContentsReply reply = CatalogRequests.getContents(
        service, getServerLoginId(), "catalog_assets", null, archived);
    if (reply == null) {
      return null;
    }
    ContentAssetResourceList contentAssetResourceList =
        reply.getContentAssetResourceList();
    if (contentAssetResourceList == null) {
      return null;
    }
    return contentAssetResourceList.getContents();
  }
  
  /**
   * Gets the contents for mapping resource type in server
   */
  public ContentMappingResourceObject[] getContentsMappingResources(String catalogType,
  		ProjectDeclaration[] projectDeclarations, boolean archived) {
	  
    // The declarations are passed through to the query. The generic and asset variants pass null
    // here.
    GetContentsReply reply = CatalogRequests.getContents(service, getServerLoginId(), catalogType, projectDeclarations, archived);
    if (reply == null) {
      return null;
    }
    ContentMappingResourceList contentMappingResourceList =
        reply.getContentMappingResourceList();
    if (contentMappingResourceList == null) {
      return null;
    }
    return contentMappingResourceList.getContents();
  }
  
  /**
   * Gets the content for generic resource type in server
   */
  public ContentGenericResourceObject getContentGenericResource(
      ProjectDeclaration projectDeclaration, String groupName) {
    GetContentReply reply = CatalogRequests.getContent(
        service, getServerLoginId(), "catalog_resources", projectDeclaration, groupName);
    if (reply == null) {
      return null;
    }
    return reply.getContentGenericResourceObject();
  }
  
  /**
   * Gets the content for asset resource type in server
   */
  public ContentAssetResourceObject getContentAssetResource(
      ProjectDeclaration projectDeclaration, String assetName) {
    GetContentReply reply = CatalogRequests.getContent(
        service, getServerLoginId(), "catalog_assets", projectDeclaration, assetName);
    if (reply == null) {
      return null;
    }
    return reply.getContentAssetResourceObject();
  }
  
  /**
   * Gets the content for mapping resource type in server
   */
  public ContentMappingResourceObject getContentMappingResource(
  		String catalogType, ProjectDeclaration projectDeclaration) {
	  
	// Test whether the project declaration exists
    if(!catalogExtern.isMappingResource(catalogType, projectDeclaration)) {
      return null;
    }
    // Reached only when the declaration is known to catalogExtern, so an unknown declaration costs
    // no server request.
    GetContentReply reply = CatalogRequests.getContent(service, getServerLoginId(), catalogType, projectDeclaration, null);
    if (reply == null) {
      return null;
    }
    return reply.getContentMappingResourceObject();
  }
  
  /**
   * Update the archive flag for generic resource type in server
   * @param label - name of the selected generic resource
   * @param flag - new archive flag
   */
  public void updateArchiveGenericResource(
      ProjectDeclaration projectDeclaration, boolean flag, String label) {
    CatalogRequests.updateArchive(
        service, getServerLoginId(), "catalog_resources", projectDeclaration, flag, label);
  }
  
  /**
   * Update the archive flag for asset resource type in server
   * @param label - name of the selected asset resource
   * @param flag - new archive flag
   */
  public void updateArchiveAssetResource(
      ProjectDeclaration projectDeclaration, boolean flag, String label) {
    CatalogRequests.updateArchive(
        service, getServerLoginId(), "catalog_assets", projectDeclaration, flag, label);
  }
  
  /**
   * Update the archive flag for mapping resource type in server
   * @param catalogType - type of the mapping catalog
   * @param projectDeclaration - selected project declaration (mapping resource)
   * @param flag - new archive flag
   */
  public void updateArchiveMappingResource(
  		String catalogType, ProjectDeclaration projectDeclaration, boolean flag) {
	  
    CatalogRequests.updateArchive(service, getServerLoginId(), catalogType, projectDeclaration, flag, null);
  }
  
  /**
   * Update the  color for generic resource type in server
   * @param label - name of the selected generic resource
   */
  public void updateColorGenericResource(
      ProjectDeclaration projectDeclaration, String color, String label) {
    CatalogRequests.updateColor(
        service, getServerLoginId(), "catalog_resources", projectDeclaration, color, label);
  }
  
  /**
   * Update the  color for asset resource type in server
   * @param label - name of the selected asset resource
   */
  public void updateColorAssetResource(
      ProjectDeclaration projectDeclaration, String color, String label) {
    CatalogRequests.updateColor(
        service, getServerLoginId(), "catalog_assets", projectDeclaration, color, label);
  }
  
  /**
   * Update the  color for mapping resource type in server
   * @param catalogType - type of the mapping catalog
   * @param projectDeclaration - selected project declaration (mapping resource)
   */
  public void updateColorMappingResource(
  		String catalogType, ProjectDeclaration projectDeclaration, String color) {
	  
    CatalogRequests.updateColor(service, getServerLoginId(), catalogType, projectDeclaration, color, null);
  }
  
  /**
   * Update the content for generic resource type in server
   */
  public void updateContentGenericResource(ProjectDeclaration projectDeclaration, String graphName) {
    CatalogRequests.updateContent(
        service, getServerLoginId(), "catalog_resources", projectDeclaration, graphName);
  }
  
  /**
   * Update the content for asset resource type in server
   */
  public void updateContentAssetResource(ProjectDeclaration projectDeclaration, String assetName) {
    CatalogRequests.updateContent(
        service, getServerLoginId(), "catalog_assets", projectDeclaration, assetName);
  }
  
  /**
   * Update the content for mapping resource type in server
   * @param catalogType - type of the mapping catalog
   * @param projectDeclaration - selected project declaration (mapping resource)
   */
  public void updateContentMappingResource(String catalogType, ProjectDeclaration projectDeclaration) {
	  
    CatalogRequests.updateContent(service, getServerLoginId(), catalogType, projectDeclaration, null);
    
  }
  
  /**
   * Remove content for generic resource type in server
   */
  public void removeContentGenericResources(ProjectDeclaration projectDeclaration, String label) {
    CatalogRequests.removeContent(
        service, getServerLoginId(), "catalog_resources", projectDeclaration, label);
  }
  
  /**
   * Remove content for asset resource type in server
   */
  public void removeContentAssetResource(ProjectDeclaration projectDeclaration, String label) {
    CatalogRequests.removeContent(
        service, getServerLoginId(), "catalog_assets", projectDeclaration, label);
  }
  
  /**
   * Remove content for mapping resource type in server
   * @param catalogType - type of the mapping catalog
   * @param projectDeclaration - selected project declaration (mapping resource)
   */
  public void removeContentMappingResource(String catalogType, ProjectDeclaration projectDeclaration) {
	  
    // The returned status decides the follow-up. Only "run" also removes the declaration from the
    // delivery extension. Other non-null values are only logged, and null does nothing.
    String status = CatalogRequests.removeContent(service, getServerLoginId(), catalogType, projectDeclaration, null);
    
    if (status != null) {
      Message.print("CatalogExtension", "Remove declaration in delivery extension ("
          + status + ")");
      if (status.equals("run")) {
        catalogExtern.removeDeliveryMappingResource(projectDeclaration);
      }
    }
    
  }
  
  /**
   * Gets the unarchived list for generic resource type in server
   */
  public ProjectDeclaration[] getUnarchivedGenericResources() {
    // The generic and asset variants pass null declarations, unlike the mapping variant.
    return CatalogRequests.getUnarchivedList(
        service, getServerLoginId(), "catalog_resources", null);
  }
  
  /**
   * Gets the unarchived list for asset resource type in server
   */
  public ProjectDeclaration[] getUnarchivedAssetResources() {
    return CatalogRequests.getUnarchivedList(
        service, getServerLoginId(), "catalog_assets", null);
  }
  
  /**
   * Gets the unarchived list for mapping resource type in server
   * @param catalogType - type of the mapping catalog
   * @param projectDeclarations - the input project declarations
   */
  public ProjectDeclaration[] getUnarchivedMappingResources(
  		String catalogType, ProjectDeclaration[] projectDeclarations) {
	  
    return CatalogRequests.getUnarchivedList(service, getServerLoginId(), catalogType, projectDeclarations);
  }
  
  /**
   * Get the existing project declarations for a specified catalog type 
   * @param catalogType - type of catalog
   * @return - Project declaration corresponding to the specified catalog type
   */
  public ProjectDeclaration[] getExistingMappingResources(String catalogType) {
	  
    return CatalogRequests.getExistingDeclarations(service, getServerLoginId(), catalogType);
    
  }

  
  
  
  
  
  /*****************************************************************************
   * Catalog Listener 
   ****************************************************************************/
  
	/**
	 * Add a selected resource path (generic resource) in the catalog
	 * @param selectedPath - path of the selected geographic file (resource) (including placeholder)
	 */
  @Override
  public void addToCatalog(String selectedPath, String applicationName, boolean errorDialogOpen) {
    
	Message.print("CatalogExtension",
	   	 "Add to catalog : " + selectedPath + " (username = " + applicationName + ")");
	 
	// path has any placeholder replaced and is used for the format and duplicate checks.
	// selectedPath keeps the placeholder; it is the value tested for existence and the value
	// stored by addGenericResource.
	String path = selectedPath;
	
	// Test whether the selected path includes a placeholder
	// In that case, the placeholder has to be replaced 
	if (GLUtils.endsWithPlaceholder(selectedPath)) {
		path = GLUtils.replacePlaceHolder(path);
	}
	 
    // Determine whether catalog import upload is simplified
    // (some storage formats may not be allowed in that case)
    boolean simplifiedImportUpload = controlCenter.isSimplifiedImportUpload();
	// Test wether the storage format is supported by the catalog manager
	String storageFormat = Files.getExtension(path);
	// The format check runs first, so an unsupported format is reported even when the file is also
	// missing.
	if (!CatalogGenericFilter.canAddToCatalog(simplifiedImportUpload, storageFormat)) {
		Message.print("CatalogExtension",
		"Resource storage format is not supported to add catalog : " + storageFormat);
		if (errorDialogOpen) {
			String title = Settings.getLanguage("catalog.add.resource.dialog.title",
				"Add Resource to Catalog");
			String message = Settings.getLanguage("catalog.add.resource.dialog.message.not_supported",
				"Resource storage format is not supported to add catalog") + " : " + storageFormat;
			MessageDialog.showErrorDialog(null, message, title);
		}
		return;
	} 
	
	// Test whether the resource is temporary
	// (the file does not exist and the path has no placeholder)
	if (!GLUtils.endsWithPlaceholder(selectedPath) && !FileSystem.exists(selectedPath)) {
		Message.print("CatalogExtension",
				"Not ready to use resource (temporary layer).");
		if (errorDialogOpen) {
			String title = Settings.getLanguage("catalog.add.resource.dialog.title",
				"Add Resource to Catalog");
			String message = Settings.getLanguage("catalog.add.resource.dialog.message.temp_layer",
				"Not ready to use resource (temporary layer).");
			MessageDialog.showErrorDialog(null, message, title);
		}
		return;
	}
	 
	// Test whether the resource has been already added
	boolean resourceAlreadyAdded = controlCenter.genericResourceAlreadyAdded(path);
	if (resourceAlreadyAdded) {
		Message.print("CatalogExtension",
				"Generic Resource already added!");
		// Only when the catalog tab is visible
		if (controlCenter.isCatalogTabVisible()) {
			String resourceTypes = controlCenter.getSelectedResourceType();
			// The existing entry is shown only when the tab is visible and the generic type is
			// selected. Otherwise the duplicate is only logged.
			if (resourceTypes.equals("resource_generic")) {
				Message.print("CatalogExtension",
				 	 "Try to show a Generic Resource in the table if available");
				controlCenter.showGenericResourceInTableIfAvailable(path);
			}
		 }
	  } else {
		  Message.print("CatalogExtension",
			 	 "Add Generic Resource to catalog");
		  	// Opens the Catalog panel
			controlCenter.showCatalogTab();
			 // Selects the Generic resource (item of the catalog panel tree)
			String oselGenericResource = "resource_generic";
			controlCenter.setResourceType(oselGenericResource);
			// Stores the original selectedPath, placeholder included, not the resolved path.
			controlCenter.addGenericResource(selectedPath, applicationName);
	   }
    
  }
  
  

  
  
  /*****************************************************************************
   * Desktop Listeners 
   ****************************************************************************/
  
  /**
   * Repaints the tables when the data type changes
   */
  @Override
  public void changeDataType(boolean triggerListener) {
    // Repaint the tables
    controlCenter.repaintTables();
  }
  
  
  @Override
  public void changeDataType2(boolean triggerListener) {
    // Repaint the tables
    controlCenter.repaintTables();
    
  }

  /**
   * Only uses in order to show the trajectory
   * when the slider changes
   */
  @Override
  public void changedSlider(ORangeSlider paramORangeSlider) {
    catalogExtern.selectCheckBoxShowTrajectory();
  }
  
  

  
  
  /*****************************************************************************
   * Panorama extension listeners 
   ****************************************************************************/
  
  @Override
  public void changeRuns(
      IPanoramaViewer panoramaViewer, ProjectDeclaration[] runs) {
    
    // The catalog type is resolved from the viewer that raised the event and applies to every run
    // below.
    String catalogType = CatalogTypes.getCatalogType(controlCenter, panoramaViewer);
    Message.print("CatalogExtension",
        "Changing Mapping Resources : "
            + runs.length + " (" + catalogType + ")");
    
    // Updates all runs in the server
    for (int i = 0; i < runs.length; i++) {
      // Sends one server request per run. An empty array sends none, but the tables are still
      // refreshed.
      updateContentMappingResource(catalogType, runs[i]);
    }
    controlCenter.refreshMappingTablesFromListenersAfterChanging(
    		catalogType, runs);
  }

  @Override
  public void removeRuns(IPanoramaViewer panoramaViewer, ProjectDeclaration[] runs) {
    
    String catalogType = CatalogTypes.getCatalogType(controlCenter, panoramaViewer);
    Message.print("CatalogExtension",
        "Removing Mapping Resources : " + runs.length + " (" + catalogType + ")");
    
    // Removes all runs from the server
    for (int i = 0; i < runs.length; i++) {
      // Each removal may also drop the declaration from the delivery extension, depending on the
      // status the server returns.
      removeContentMappingResource(catalogType, runs[i]);
    }
    controlCenter.refreshMappingTablesFromListenersAfterRemoving(runs);
  }
  
  @Override
  public void archive(IPanoramaViewer panoramaViewer, ProjectDeclaration run,
      boolean flag) {
    
    String catalogType = CatalogTypes.getCatalogType(controlCenter, panoramaViewer);
    Message.print("CatalogExtension",
        "Archive Mapping Resource : "
            + run.getName() + " (" + catalogType + ")");
    updateArchiveMappingResource(catalogType, run, flag);
    // The single run is wrapped in a one-element array so it can share the array-based refresh
    // path.
    controlCenter.refreshMappingTablesFromListenersAfterArchivering(new ProjectDeclaration[]{run});
  }

  /**
   * Refresh all tables
   */
  @Override
  public void changedProject(IPanoramaViewer panoramaViewer) {
    // Set the tab panel corresponding to the panorama opened
    // (and the generic panel)
    controlCenter.setControlPanels();

    // Repaint tables
    controlCenter.repaintTables();
    
    // Panels are set and tables repainted first. Then the trajectory listener is attached for this
    // viewer's catalog type, on every project change.
    String catalogType = CatalogTypes.getCatalogType(controlCenter, panoramaViewer);
    catalogExtern.addTrajectoryListener(
        catalogType, this);

  }
  
  
  

  
  
  /*****************************************************************************
   * Sidebar listeners 
   ****************************************************************************/
  
  /**
   * Shows the catalog tab when the catalog sidebar panel is selected
   */
  @Override
  public void changedVisiblePanel(SideBarArea area, PluginPanel panel, boolean load) {
    
    // Changes reported while loading are ignored, so restoring a workspace does not force the
    // catalog tab open.
    if (load) {
      return;
    }
    
    // This is an identity comparison, so only the control center's own sidebar panel opens the
    // tab.
    if (panel == controlCenter.getSidebarPluginPanel()) {
      controlCenter.showCatalogTab();
    }
    
  }

  
  
  
  
  
  /*****************************************************************************
   * Cloud upload listeners 
   ****************************************************************************/

  /**
   * Gets the upload resource files from catalog manager
   */
  @Override
  public UploadResource[] getUploadResources(
      String catalogType, boolean getMandatoryFiles) {
    
    // Catalog types are matched by exact, case-sensitive name. Any other value gets null.
    if (catalogType.equals("Mapping")) {
      return CloudUploadMappingResource.getResourceFiles(controlCenter);
      
    } else if (catalogType.equals("Generic")) {
      return CloudUploadGenericResource.getResourceFiles(controlCenter, getMandatoryFiles);
      
    } else if (catalogType.equals("Asset")) {
      return CloudUploadAssetResource.getResourceFiles(controlCenter);
    }
    
    return null;
  }

  /**
   * Gets the meta data on the upload resource file from the catalog manager
   * Looks for the Content Type when the file is not registered in the cloud
   */
  @Override
  public Properties getMetaData(String catalogType, String fileName, String contentType) {
    
    if (catalogType.equals("Mapping")) {
      // Mapping metadata is only produced for .omr files; other files get null.
      if (fileName.endsWith(".omr")) {
        Properties metaData = CloudUploadMappingResource.getMetaData(fileName);
        if (metaData == null) {
          // This is a new resource...
          metaData = new Properties();
        }
        // The rules below apply only when the stored metadata has no content type. The caller's
        // contentType is used, or "mms" if it is null. A configured "Content.Type.<intern name>"
        // value then replaces either choice. Example: with contentType null, "mms" is chosen; if
        // the configuration child for its intern name holds a value, that value is written
        // instead.
        String metaContentType = metaData.getProperty("content_type", null);
        if (metaContentType == null) {
          metaContentType = contentType;
          if (metaContentType == null) {
            // Apply the default content type
            metaContentType = "mms";
          }
          // With no configuration, no matching child or no value, a warning is logged and the
          // value chosen above is kept.
          if (configuration == null) {
            Message.printWarning("CatalogExtension", "No catalog extension configuration");
          } else {
            String internName = CloudUploadManager.getInternNameFromDefaultContentType(metaContentType);
           DataKey contentTypeConfig = configuration.getChild(
            		"Content.Type." + internName);
            if (contentTypeConfig == null) {
              Message.printWarning("CatalogExtension", "No 'Content Type' configuration");
            } else {
              String contentTypeValue = contentTypeConfig.getValue();
              if (contentTypeValue == null) {
                Message.printWarning("CatalogExtension", "No 'Content Type' value");
              } else {
                metaContentType = contentTypeValue;
              }
            }
          }
          // Written only when the metadata had no content type, so an existing stored value is
          // never overwritten here.
          metaData.setProperty("content_type", metaContentType);
        }
        return metaData;
      }
      
    } else if (catalogType.equals("Generic")) {
      // An "asset" content type switches to the asset resource file in the graph file's directory.
      // Its content_type is forced to "reference" even if that metadata already holds one.
      if (contentType != null && contentType.equals("asset")) {
        File graphFile = new File(fileName);
        File parentFile = graphFile.getParentFile();
        File assetResourceFile = AssetUtils.getAssetResourceFile(parentFile);
        // When that asset resource file does not exist, execution falls through to the final
        // return of null.
        if (assetResourceFile.exists()) {
          Properties metaData = CloudUploadAssetResource.getMetaData(controlCenter, assetResourceFile.getPath());
          if (metaData == null) {
            // This is a new resource...
            metaData = new Properties();
          }
          metaData.setProperty("content_type", "reference");
          return metaData;
        }
      } else {
        Properties metaData = CloudUploadGenericResource.getMetaData(controlCenter, fileName);
        if (metaData == null) {
          // This is a new resource...
          metaData = new Properties();
        }
        // For generic files the default is "reference" when neither the metadata nor the caller
        // gives a content type.
        String metaContentType = metaData.getProperty("content_type", null);
        if (metaContentType == null) {
          if (contentType != null) {
            metaData.setProperty("content_type", contentType);
          } else {
            metaData.setProperty("content_type", "reference");
          }
        }
        return metaData;
      }
    } else if (catalogType.equals("Asset")) {
      if (fileName.endsWith(".oar")) {
        Properties metaData = CloudUploadAssetResource.getMetaData(controlCenter, fileName);
        if (metaData == null) {
          // This is a new resource...
          metaData = new Properties();
        }
        // For asset files the default is "asset" when neither the metadata nor the caller gives a
        // content type.
        String metaContentType = metaData.getProperty("content_type", null);
        if (metaContentType == null) {
          if (contentType != null) {
            metaData.setProperty("content_type", contentType);
          } else {
            metaData.setProperty("content_type", "asset");
          }
        }
        return metaData;
      }
    }
    
    return null;
  }

  /**
   * Registers the upload resource from the cloud upload manager
   */
  @Override
  public void resourceRegistered(
      String catalogType, String filePath, String resourceId, String resourceKey) {
    
    // Registration is recorded with the user login name, not the server login id used for catalog
    // requests.
    String userName = getApplication().getUserLoginName();
    
    if (catalogType.equals("Mapping")) {
      if (filePath.endsWith(".omr")) {
        CloudUploadMappingResource.resourceRegistered(filePath, userName, resourceId, resourceKey);
        // Updates the content in catalog (since project declaration
        // has been saved in the cloud)
        Message.print("CatalogExtension", "Update resource in catalog after register cloud resource");
        // After registering, the first mapping resource with the same project file is sent to the
        // server again through changeRuns, which also refreshes the tables. Later matches are not
        // visited. When the list is null, nothing is updated.
        ArrayList<MappingResource> mappingResources = controlCenter.getAllMappingResources();
        if (mappingResources != null) {
          // Catalog tab is opened
          for (int i = 0; i < mappingResources.size(); i++) {
            MappingResource mappingResource = mappingResources.get(i);
            if (mappingResource.sameProjectFile(filePath)) {
              Message.print("CatalogExtension", "Update content '" + filePath + "'");
              changeRuns(CatalogTypes.getPanoramaViewer(controlCenter,
            		  mappingResource.getCatalogType()), 
              		  new ProjectDeclaration[]{mappingResource.getProjectDeclaration()});
              return;
            }
          }
        }
      }
    } else if (catalogType.equals("Generic")) {
      // Generic registration is not filtered by file extension, unlike mapping (.omr) and asset
      // (.oar) registration.
      CloudUploadGenericResource.resourceRegistered(filePath, userName, resourceId, resourceKey);
      
    } else if (catalogType.equals("Asset")) {
      if (filePath.endsWith(".oar")) {
        CloudUploadAssetResource.resourceRegistered(filePath, userName, resourceId, resourceKey);
      }
    }
  }

  /**
   * Shows the resource (from selection) in the catalog tab
   */
  @Override
  public void showResource(boolean onlyDisplayIfTabOpen, String catalogType, String file) {
    
    // Ignores all the calls made while the upload resources are refreshed
    if (uploadRefreshing) {
      // This check comes before the tab check, so calls made during an upload refresh are dropped
      // even when the tab is open.
      Message.print("CatalogExtension", "Ignore resource selection from upload!");
      return;
    }
    
    if (onlyDisplayIfTabOpen && !controlCenter.isCatalogTabVisible()) {
      Message.print("CatalogExtension", "Catalog tab is not open!");
      return;
    }
    
    // Mapping files are shown only when a loaded mapping resource matches them. Generic files are
    // shown unconditionally, and asset files only when they end in .oar.
    if (catalogType.equals("Mapping")) {
      if (file.endsWith(".omr")) {
        ArrayList<MappingResource> mappingResources = controlCenter.getAllMappingResources();
        if (mappingResources != null) {
          // Catalog tab is opened
          for (int i = 0; i < mappingResources.size(); i++) {
            MappingResource mappingResource = mappingResources.get(i);
            if (mappingResource.sameProjectFile(file)) {
              controlCenter.showCatalogTab();
              // The resource type must be set before the table lookup so the matching table is the
              // one searched.
              controlCenter.setResourceType("resource_mapping");
              controlCenter.showMappingResourceInTable(file);
              return;
            }
          }
        }
      }
      
    } else if (catalogType.equals("Generic")) {
      controlCenter.showCatalogTab();
      controlCenter.setResourceType("resource_generic");
      controlCenter.showGenericResourceInTable(file);
      
    } else if (catalogType.equals("Asset")) {
      if (file.endsWith(".oar")) {
        controlCenter.showCatalogTab();
        controlCenter.setResourceType("resource_asset");
        controlCenter.showAssetResourceInTable(file);
      }
    }
    
  }

  
}
