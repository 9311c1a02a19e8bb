package com.torvibex.app.ext.catalog.control;

import com.torvibex.app.ext.catalog.CatalogExtension;
import com.torvibex.app.ext.catalog.CatalogExtern;
import com.torvibex.app.ext.catalog.asset.model.AssetResource;
import com.torvibex.app.ext.catalog.generic.model.GenericResource;
import com.torvibex.app.ext.catalog.mapping.model.MappingResource;
import com.torvibex.app.ext.catalog.overlay.MapOverlayObject;
import com.torvibex.app.ext.catalog.overlay.Mapcanvas2DLabelOverlay;
import com.torvibex.app.ext.catalog.overlay.Mapcanvas2DOverlay;
import com.torvibex.app.ext.catalog.overlay.Mapcanvas3DLabelOverlay;
import com.torvibex.app.ext.catalog.overlay.Mapcanvas3DOverlay;
import com.torvibex.app.ext.catalog.overlay.MapcanvasGLLabelOverlay;
import com.torvibex.app.ext.catalog.overlay.MapcanvasGLOverlay;
import com.torvibex.app.ext.catalog.overlay.MapcanvasOverlayUtil;
import com.torvibex.app.ext.publisher.declaration.ProjectDeclaration;
import com.torvibex.app.framework.workspace.PluginPanel;
import com.torvibex.app.framework.workspace.SideBarArea;
import com.torvibex.app.framework.workspace.TabArea;
import com.torvibex.app.framework.workspace.Workspace;
import com.torvibex.orbit.core.object.spatial.CRSSpatialBounds;
import com.torvibex.orbit.system.client.I_OrbitClient;
import com.torvibex.orbitx.uif.util.UIFDesktop;
import com.torvibex.orbitx.uif.viewer.action.ZoomBoundsAction;
import com.torvibex.orbitx.uif.viewport.KeyboardManager;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.preference.PreferenceManager;
import com.torvibex.tool.setting.Settings;
import com.torvibex.tool.start.Start;

import java.awt.Color;
import java.awt.Component;
import java.util.ArrayList;

import javax.swing.JCheckBox;
import javax.swing.JComponent;

/**
 * Single access point for the catalog panels and overlays. Most methods forward to the
 * CatalogPluginPanel, the preferences panel or the overlay of the active view.
 */
public final class ControlCenter {
	
	/**
	 * Read once when the class loads, so a later language change does not relabel the tab.
	 */
	private static final String catalogTabLabel = Settings.getLanguage("catalog.tab.catalog", "Resources Catalog"); //$NON-NLS-1$ //$NON-NLS-2$
	
	private CatalogExtension extension; //The extension connected to this ControlCenter
	private CatalogPluginPanel catalogPanel; //The CatalogPluginPanel
	private TabArea tabArea; //The TabArea where the tab panel is added in it
	private PluginPanel tabPanel; //The tab panel in the TabArea (allows the display of the catalog by tab)
	private DetailPanel detailPanel; //The panel that will display a detail of the resource selected, sidebar area
	private SideBarArea sideBarArea; //The SideBarArea where the sidebar panel is added in it
	private PluginPanel sidebarPanel; //The sidebar panel in the SideBarArea (allows the display of the detail of the selected resource by tab)
	private Mapcanvas2DOverlay overlay2D; //The overlay of the 2D view
	private Mapcanvas3DOverlay overlay3D; //The overlay of the 3D view
	private MapcanvasGLOverlay overlayGL; //The overlay of the GL view
	/**
	 * Stays null until createOverlayObjectList is first called.
	 */
	private ArrayList<MapOverlayObject> overlayObjects; //The list of MapOverlayObject to manage all overlay
	
	
	
	/**
	 * Constructor that instantiates the objects useful for the plugin.
	 * @param extension the extension connected to this control center
	 */
	public ControlCenter(CatalogExtension extension) {
		// Must be assigned first: getWorkspace and getDesktop, used just below, read this field.
		this.extension = extension;
		
		//detailPanel
		detailPanel = new DetailPanel(this);
		
		//The CatalogPluginPanel
		catalogPanel = new CatalogPluginPanel(this);
		
		//tab area and tab panel
		tabArea = getWorkspace().getTabArea();
		// The detail and catalog panels already exist at this point, since their components are
		// wrapped into the PluginPanels built next.
		sideBarArea = getWorkspace().getSidebarArea();
		
		//on crée le panel principal
		tabPanel = new PluginPanel(extension, catalogPanel.getComponent()).setLabel(catalogTabLabel);
		tabPanel.setInternName("catalog"); //$NON-NLS-1$
		// showCatalogTab and isCatalogTabVisible work on this same tabPanel instance, so it must
		// be the one added here.
		tabArea.addPanel(tabPanel);
		
		//sidebar panel
		sidebarPanel = new PluginPanel(extension, detailPanel.getComponent()).setLabel(Settings.getLanguage("catalog.sidebar.title", "MM Catalog")); //$NON-NLS-1$ //$NON-NLS-2$
		sidebarPanel.setInternName("catalog"); //$NON-NLS-1$
		sideBarArea.addPanel(sidebarPanel);
		
				
		//Management of the draw of the geometries of the MappingResources selected
		if(getDesktop().getViewportComponent2D() != null) {
			//If there is one 2D View (ViewportComponent2D), we add the Mapcanvas2DOverlay
			overlay2D = new Mapcanvas2DOverlay(this);
		}
		// Each overlay is created only when its view component exists at construction time. A
		// field whose view was absent stays null, and the per-view methods below require that the
		// active view's component existed when this object was built.
		if(getDesktop().getViewerComponent3D() != null) {
			//If there is one 3D view (ViewerComponent3D), we add the Mapcanvas3DOverlay
			overlay3D = new Mapcanvas3DOverlay(this);
		}
		if(getDesktop().getViewerComponentGL() != null) {
			//If there is one GL view (ViewerComponentGL), we add the MapcanvasGLOverlay
			overlayGL = new MapcanvasGLOverlay(this);
		}
				
		//Management of the label of the names of the MappingResources
		if(getDesktop().getViewportComponent2D() != null) {
			//If there is one 2D View (ViewportComponent2D), we add the Mapcanvas2DLabelOverlay
			new Mapcanvas2DLabelOverlay(this);
		}
		// Label overlays are created for the same views as the geometry overlays, but no reference
		// to them is kept. This class cannot reach them afterward.
		if(getDesktop().getViewerComponent3D() != null) {
			//If there is one 3D view (ViewerComponent3D), we add the Mapcanvas3DLabelOverlay
			new Mapcanvas3DLabelOverlay(this);
		}
		if(getDesktop().getViewerComponentGL() != null) {
			//If there is one GL view (ViewerComponentGL), we add the MapcanvasGLLabelOverlay
			new MapcanvasGLLabelOverlay(this);
		}
	}
	

	
	/******General*******/
	/**
	 * Gets the extension connected to this ControlCenter.
	 * @return the connected extension to this ControlCenter
	 */
	public final CatalogExtension getExtension() {
		return extension;
	}
	
	/**
	 * Gets the Workbench frame (UIFDesktop) of the application.
	 * @return the Workbench frame (UIFDesktop) of the application
	 */
	public final UIFDesktop getDesktop() {
		return extension.getDesktop();
	}
	
	/**
	 * Gets the Workspace (Platform Workspace) of the application.
	 * @return the Workspace (Platform Workspace) of the application
	 */
	public final Workspace getWorkspace() {
		return extension.getWorkspace();
	}
	
	/**
	 * Gets the I_OrbitClient of the application (call the getOrbitclient method of the CatalogExtension class).
	 * @return the I_OrbitClient of the application
	 */
	public final I_OrbitClient getOrbitClient() {
		return extension.getOrbitClient();
	}
	
	/**
	 * Gets the PreferenceManager to manage the preferences of the application (call the getPreferenceManager method of the UIFDesktop class).
	 * @return the PreferenceManager to manage the preferences of the application
	 */
	public final PreferenceManager getPreferenceManager() {
		return getDesktop().getPreferenceManager();
	}
	
	/**
	 * Gets the KeyboardManager to handle keyboard for the application (call the getKeyboardManager method of the UIFDesktop class).
	 * @return the KeyboardManager to handle keyboard for the application
	 */
	public final KeyboardManager getKeyboardManager() {
		return getDesktop().getKeyboardManager();
	}
		
	/**
	 * Returns <code>true</code> if Orbit system runs in import upload mode (instead raw data set access).
	 * @return <code>true</code> if Orbit system runs in import upload mode
	 */
	public final boolean isImportUpload() {
		return getDesktop().isImportUpload();
	}
	
	/**
	 * Returns <code>true</code> if the application is a simplified application
	 * and if Orbit system runs in import upload mode (instead raw data set access).
	 * @return <code>true</code> if the application is a simplified application
	 * and if Orbit system runs in import upload mode
	 */
	public final boolean isSimplifiedImportUpload() {
		// True only when both conditions hold; the simplified-application check is made only in
		// import upload mode.
		if(isImportUpload()) {
			if(Start.isSimplifiedApplication()) {
				return true;
			}
	    }
		return false;
	}
	
	/**
	 * Gets the tab PluginPanel in the TabArea of the application.
	 * @return the tab PluginPanel in the TabArea of the application
	 */
	public final PluginPanel getTabPluginPanel() {
		return tabPanel;
	}
	
	/**
	 * Gets the sidebar PluginPanel in the SideBarArea of the application.
	 * @return the sidebar PluginPanel in the SideBarArea of the application
	 */
	public final PluginPanel getSidebarPluginPanel() {
		return sidebarPanel;
	}
	
	
	
	/*****CatalogExtern*****/
	/**
	 * Gets the CatalogExtern of the application (call the getCatalogExtern method of the CatalogExtension class).
	 * @return the CatalogExtern of the application
	 */
	public final CatalogExtern getCatalogExtern() {
		return extension.getCatalogExtern();
	}
	
	
	
	/*****CatalogPreferencesPanel*****/
	/**
	 * Gets the CatalogPreferencesPanel of the application (call the getPreferencesPanel method of the CatalogExtension class).
	 * @return the CatalogPreferencesPanel of the application
	 */
	public final CatalogPreferencesPanel getPreferencesPanel() {
		return extension.getPreferencesPanel();
	}
	
	
	
	/*****DetailPanel*****/
	/**
	 * Repaints the component of the DetailPanel.
	 */
	public final void repaintDetailPanel() {
		// Revalidate comes before repaint so the layout is recomputed before the panel is painted
		// again.
		JComponent component = detailPanel.getComponent();
		component.revalidate();
		component.repaint();
	}
	
	

	/*****CatalogPluginPanel*****/
	/**
	 * Returns <code>true</code> if the CatalogPluginPanel is busy (with processes or actions).
	 * @return <code>true</code> if the CatalogPluginPanel is busy (with processes or actions)
	 */
	public final boolean busyWithProcessOrAction() {
		return catalogPanel.busyWithProcessOrAction();
	}
	
	/**
	 * Sets the state (disable or enable) of the components of the preferences panel, the DetailPanel and the CatalogPluginPanel.
	 */
	public final void setControlPanels() {
		// Updates run in this order: the preferences panel first, then the detail panel, then the
		// catalog panel.
		getPreferencesPanel().enabledComponents();
		detailPanel.setPanel();
		enabledComponentsPluginPanel();
	}
	
	/**
	 * Sets the tab panel at the application startup.
	 */
	public final void setTabPanelAtStartup() {
		catalogPanel.setPanelAtStartup();
	}
	
	/**
	 * Sets the group name of the datasets of the Orbit system after loading the workspace for assets.
	 */
	public final void setGroupNameAfterLoadingWorkspace() {
		catalogPanel.setGroupNameAfterLoadingWorkspace();
	}
	
	/**
	 * Repaints the tables of the CatalogPluginPanel.
	 */
	public final void repaintTables() {
		catalogPanel.repaintTables();
	}
	
	/**
	 * Gets the color for the background of the table rows.
	 * @param defaultColor the default color
	 * @return the color for the background of the table rows
	 */
	public final Color getTableBackgroundColor(Color defaultColor) {
		return catalogPanel.getTableBackgroundColor(defaultColor);
	}
	
	/**
	 * Returns <code>true</code> if an Generic Resource with this name have been already added to the catalog.
	 * @param resName the name of a resource
	 * @return <code>true</code> if an Generic Resource with this name have been already added to the catalog
	 */
	public final boolean genericResourceAlreadyAdded(String resName) {
		return catalogPanel.genericResourceAlreadyAdded(resName);
	}
	
	/**
	 * Sets the state (disable or enable) of the components of the CatalogPluginPanel considering the selected resource type.
	 */
	public final void enabledComponentsPluginPanel() {
		catalogPanel.enabledComponents();
	}
	
	/**
	 * Updates the type of the resource chosen by the user.
	 * @param resourceType the select type of the resource
	 */
	public final void setResourceType(String resourceType) {
		catalogPanel.setResourceType(resourceType);
	}
	
	/**
	 * Gets the type of the resource chosen by the user.
	 * @return the type of the resource chosen by the user
	 */
	public final String getSelectedResourceType() {
		return catalogPanel.getSelectedResourceType();
	}
	
	/**
	 * Displays the Generic Resource in the table in the GenericResourceTab of the CatalogTabbedPanel.
	 * @param dataSetName the name of a dataset
	 */
	public final void showGenericResourceInTable(String dataSetName) {
		catalogPanel.showGenericResourceInTable(dataSetName);
	}
	
	/**
	 * Displays the Generic Resource asociated to a dataset in the table in the GenericResourceTab of the CatalogTabbedPanel,
	 * if it is available.
	 * @param dataSetName the name of a dataset
	 */
	public final void showGenericResourceInTableIfAvailable(String dataSetName) {
		catalogPanel.showGenericResourceInTableIfAvailable(dataSetName);
	}
	
	/**
	 * Adds the selected dataset as a Generic Resource (without considering its characteristics) in the table of the GenericResourceTab.
	 * @param selectedDataSetFullPathName the full path name of the selected dataset
	 * @param groupName the group name of the dataset
	 */
	public final void addGenericResource(String selectedDataSetFullPathName, String groupName) {
		catalogPanel.addGenericResource(selectedDataSetFullPathName, groupName);
	}
	
	/**
	 * Gets the list of GenericResource objects currently displayed in the table in the GenericResourceTab.
	 * @return the list of GenericResource objects currently displayed in the table in the GenericResourceTab
	 */
	public final ArrayList<GenericResource> getGenericResourcesInTable() {
		return catalogPanel.getGenericResourcesInTable();
	}
	
	/**
	 * Gets the list of GenericResource objects of all datasets in the table in the GenericResourceTab.
	 * @return the list of GenericResource objects of all datasets in the table in the GenericResourceTab
	 */
	public final ArrayList<GenericResource> getAllGenericResources() {
		return catalogPanel.getAllGenericResources();
	}
	
	/**
	 * Displays the Asset Resource and the Generic Resources of its contents
	 * in the tables (one in the AssetResourceTab and one or more in the GenericResourceTab) of the CatalogTabbedPanel.
	 * @param assetFileName the String object that contains the full name of a file associated to an asset
	 */
	public final void showAssetResourceInTable(String assetFileName) {
		catalogPanel.showAssetResourceInTable(assetFileName);
	}
	
	/**
	 * Adds an Asset Resource in the Catalog.
	 * @param assetFileName the String object that contains the full name of a file associated to an asset
	 */
	public final void addAssetResource(String assetFileName) {
		Message.print("ControlCenter", 
				      "Add Asset Resource to Catalog"); //$NON-NLS-1$ //$NON-NLS-2$
		// The catalog tab is brought forward and the asset type selected before the resource is
		// added, so the asset view is on screen when it appears.
		showCatalogTab();
		setResourceType("resource_asset"); //$NON-NLS-1$
		catalogPanel.addAssetResource(assetFileName);
	}
	
	/**
	 * Gets the list of AssetResource objects currently displayed in the table in the AssetResourceTab.
	 * @return the list of AssetResource objects currently displayed in the table in the AssetResourceTab
	 */
	public final ArrayList<AssetResource> getAssetResourcesInTable() {
		return catalogPanel.getAssetResourcesInTable();
	}

	/**
	 * Gets the list of AssetResource objects of all in the table in the AssetResourceTab.
	 * @return the list of AssetResource objects of all in the table in the AssetResourceTab
	 */
	public final ArrayList<AssetResource> getAllAssetResources() {
		return catalogPanel.getAllAssetResources();
	}
	
	/**
	 * Gets the list of opened AssetResource objects of all in the table in the AssetResourceTab.
	 * @return the list of opened AssetResource objects of all in the table in the AssetResourceTab
	 */
	public final ArrayList<AssetResource> getOpenedAssetResources() {
		return catalogPanel.getOpenedAssetResources();
	}
	
	/**
	 * Gets the selected MappingResource object of the CatalogPluginPanel.
	 * @return the selected MappingResource object of the CatalogPluginPanel
	 */
	public final MappingResource getSelectedMappingResource() {
		return catalogPanel.getSelectedMappingResource();
	}
	
	/**
	 * Gets the list of MappingResource objects currently displayed in the tables.
	 * @return the list of MappingResource objects currently displayed in the tables
	 */
	public final ArrayList<MappingResource> getMappingResourcesInTable() {
		return catalogPanel.getMappingResourcesInTable();
	}
	
	/**
	 * Gets the list of MappingResource objects of all the resources of the catalog
	 * @return the list of MappingResource objects of all the resources of the catalog
	 */
	public final ArrayList<MappingResource> getAllMappingResources() {
		return catalogPanel.getAllMappingResources();
	}
	
	/**
	 * Updates the mapping tables after a change notification.
	 * @param notificationType the type of notification for the update of the catalog panel
	 * @param objectDec the declarations concerned by the notification
	 */
	public final void refreshMappingTablesFromListenersAfterChanging(String notificationType, ProjectDeclaration[] objectDec) {
		catalogPanel.refreshMappingTablesFromListenersAfterChanging(notificationType, objectDec);
	}
	
	/**
	 * Updates the mapping tables after a remove notification.
	 * @param objectDec the declarations concerned by the notification
	 */
	public final void refreshMappingTablesFromListenersAfterRemoving(ProjectDeclaration[] objectDec) {
		catalogPanel.refreshMappingTablesFromListenersAfterRemoving(objectDec);
	}
	
	/**
	 * Updates the mapping tables after an archive notification.
	 * @param objectDec the declarations concerned by the notification
	 */
	public final void refreshMappingTablesFromListenersAfterArchivering(ProjectDeclaration[] objectDec) {
		catalogPanel.refreshMappingTablesFromListenersAfterArchivering(objectDec);
	}
	
	/**
	 * Changes a MappingResource from a declaration.
	 * @param objectDec the declaration of the MappingResource to change
	 */
	public final void changeMappingResource(ProjectDeclaration objectDec) {
		catalogPanel.changeMappingResource(objectDec);
	}
	
	/**
	 * Displays a MappingResource in the table in the MappingResourcesTab of the CatalogTabbedPanel.
	 * @param datasetElementId the id of the dataset element of a MappingResource
	 */
	public final void showMappingResourceInTable(String datasetElementId) {
		catalogPanel.showMappingResourceInTable(datasetElementId);
	}
	
	/**
	 * Creates the list of all the overlays (MapOverlayObject) to draw the geometries associated to the MappingResources of the Catalog extension.
	 */
	public final void createOverlayObjectList() {
		// The list is replaced before the panels are updated and the view repainted, so those
		// steps run against the new list rather than the previous one.
		overlayObjects = MapcanvasOverlayUtil.createList(this);
		
		//Update the state of the components of the CatalogPreferencesPanel and the CatalogPluginPanel
		setControlPanels();
		
		//We update the Mapcanvas (2D, 3D or GL)
		repaintMapcanvas();
	}
	
	/**
	 * Gets the list of MapOverlayObject of all the overlays to draw the geometries associated to the MappingResources of the Catalog extension.
	 * @return the list of MapOverlayObject of all the overlays to draw the geometries associated to the MappingResources of the Catalog extension
	 */
	public final ArrayList<MapOverlayObject> getOverlayObjects() {
		// Null until createOverlayObjectList has run at least once; the constructor never fills
		// this field.
		return overlayObjects;
	}
	
	/**
	 * Returns <code>true</code> if the "overlayObject" is selected in the CatalogPluginPanel.
	 * @param overlayObject the MapOverlayObject object containing the information of geometries in a MappingResource
	 * @return <code>true</code> if the "overlayObject" is selected in the CatalogPluginPanel
	 */
	public final boolean isSelectedOverlayObject(MapOverlayObject overlayObject) {
		return catalogPanel.isSelectedOverlayObject(overlayObject);
	}
	
	/**
	 * Gets the list of MapOverlayObject of all the MappingResources selected.
	 * @return the list of MapOverlayObject of all the MappingResources selected
	 */
	public final ArrayList<MapOverlayObject> getSelectedOverlayObjects() {
		// Passes the current field, which is still null before createOverlayObjectList has run.
		return catalogPanel.getSelectedOverlayObjects(overlayObjects);
	}
	
	/**
	 * "Selects" or "deselects" the rows in the tables of the CatalogPluginPanel
	 * that correspond to the MapOverlayObject object list "overlayObjectList".
	 * @param overlayObjectList the list of MapOverlayObject of all the geometries we want to "select" or "deselect"
	 * @param select "TRUE" if the geometries are "selected" or "FALSE" if they are "deselected"
	 */
	public final void selectRowsInTable(ArrayList<MapOverlayObject> overlayObjectList, boolean select) {
		catalogPanel.selectRowsInTable(overlayObjectList, select);
	}
	
	/**
	 * Returns <code>true</code> if the coverages are displayed on the map canvas.
	 * @return <code>true</code> if the coverages are displayed on the map canvas
	 */
	public final boolean displayCoveragesOnMap() {
		return catalogPanel.displayCoveragesOnMap();
	}
	
	/**
	 * Shows the "Catalog" tab of the tab area (TabArea) of the workspace frame (Workspace).
	 */
	public final void showCatalogTab() {
		tabArea.showPanel(tabPanel);
	}
	
	/**
	 * Returns <code>true</code> if the "Catalog" component is visible on the tab area (TabArea) of the workspace frame (Workspace).
	 * @return <code>true</code> if the "Catalog" component is visible on the tab area (TabArea) of the workspace frame (Workspace)
	 */
	public final boolean isCatalogTabVisible() {
		return tabArea.isShowingPanel(tabPanel);
	}
	
	
	
	/*****META DATA*****/	
	/**
	 * Returns <code>true</code> if the orphan mapping resources coloring is used in the catalog.
	 * @return <code>true</code> if the orphan mapping resources coloring is used in the catalog
	 */
	public final boolean useOrphanMappingResourcesColoring() {
		return getPreferencesPanel().useOrphanMappingResourcesColoring();
	}
	
	/**
	 * Returns <code>true</code> if the individual mapping resources coloring is used in the catalog.
	 * @return <code>true</code> if the individual mapping resources coloring is used in the catalog
	 */
	public final boolean useIndividualMappingResourcesColoring() {
		return getPreferencesPanel().useIndividualMappingResourcesColoring();
	}
	
	/**
	 * Returns <code>true</code> if the mapping resources must be show in colors depending on its status in the catalog panel.
	 * @return <code>true</code> if the mapping resources must be show in colors depending on its status in the catalog panel
	 */
	public final boolean useStatusMappingResourcesColoring() {
		return getPreferencesPanel().useStatusMappingResourcesColoring();
	}
	
	/**
	 * Returns <code>true</code> if the mapping resources names can be shown as labels, or not.
	 * @return <code>true</code> if the mapping resources names can be shown as labels, or not
	 */
	public final boolean showNameLabels() {
		return getPreferencesPanel().showNameLabels();
	}
	
	/**
	 * Returns <code>true</code> if the listed resources have to be shown.
	 * @return <code>true</code> if the listed resources have to be shown
	 */
	public final boolean showListedResources() {
		return getPreferencesPanel().showListedResources();
	}
	
	/**
	 * Returns <code>true</code> if the selected resources have to be shown.
	 * @return <code>true</code> if the selected resources have to be shown
	 */
	public final boolean showSelectedResources() {
		return getPreferencesPanel().showSelectedResources();
	}
		
	
	
	/*****ANIMATION*****/
	/**
	 * Gets the JCheckBoxShowTrajectory of the CatalogPreferencesPanel
	 * @return the JCheckBoxShowTrajectory of the CatalogPreferencesPanel
	 */
	public final JCheckBox getCheckBoxShowTrajectory() {
		return getPreferencesPanel().getCheckBoxShowTrajectory();
	}
	
	/**
	 * Selects or deselects the JCheckBoxShowTrajectory of the CatalogPreferencesPanel.
	 * @param selected "TRUE" to select the JCheckBoxShowTrajectory, "FALSE" to deselect
	 */
	public final void selectCheckBoxShowTrajectory(boolean selected) {
		getPreferencesPanel().selectCheckBoxShowTrajectory(selected);
	}
	
	
	
	/*****3D AND GL VIEWS*****/	
	/**
	 * Calls the "startSelecting" method of the overlay of the current view (2D, 3D or GL).
	 */
	public final void startSelecting() {
		// Shared dispatch rule for this section: GL is tested before 3D, so if both flags are set
		// the GL overlay wins. Any other state falls back to the 2D overlay, which must then have
		// been created in the constructor.
		UIFDesktop desktop = getDesktop();
		if(desktop.isViewGL()) {
			overlayGL.startSelecting();
		}
		else if(desktop.isView3D()) {
			overlay3D.startSelecting();
		}
		else {
			overlay2D.startSelecting();
		}
	}
	
	/**
	 * Calls the "stopSelecting" method of the overlay of the current view (2D, 3D or GL).
	 */
	public final void stopSelecting() {
		// The overlay is chosen from the view that is active now, not the one active at
		// startSelecting. If the view is switched between the two calls, the stop goes to a
		// different overlay than the start.
		UIFDesktop desktop = getDesktop();
		if(desktop.isViewGL()) {
			overlayGL.stopSelecting();
		}
		else if(desktop.isView3D()) {
			overlay3D.stopSelecting();
		}
		else {
			overlay2D.stopSelecting();
		}
	}
	
	/**
	 * Gets the list of MapOverlayObject objects associated to the list of MappingResource given in parameter.
	 * @param mapResList the list of mapping resources
	 * @return the list of MapOverlayObject objects associated to the list of MappingResource given in parameter
	 */
	public final ArrayList<MapOverlayObject> getOverlayObjectsWithMappingResources(ArrayList<MappingResource> mapResList) {
		// The result comes from the overlay of the active view only; the overlays of the other
		// views are not consulted.
		UIFDesktop desktop = getDesktop();
		if(desktop.isViewGL()) {
			return overlayGL.getOverlayObjectsWithMappingResources(mapResList);
		}
		else if(desktop.isView3D()) {
			return overlay3D.getOverlayObjectsWithMappingResources(mapResList);
		}
		else {
			return overlay2D.getOverlayObjectsWithMappingResources(mapResList);
		}
	}
	
	/**
	 * Gets the list of MapOverlayObject objects associated to the list of GenericResource given in parameter.
	 * @param genResList the list of generic resources
	 * @return the list of MapOverlayObject objects associated to the list of GenericResource given in parameter
	 */
	public final ArrayList<MapOverlayObject> getOverlayObjectsWithGenericResources(ArrayList<GenericResource> genResList) {
		UIFDesktop desktop = getDesktop();
		if(desktop.isViewGL()) {
			return overlayGL.getOverlayObjectsWithGenericResources(genResList);
		}
		else if(desktop.isView3D()) {
			return overlay3D.getOverlayObjectsWithGenericResources(genResList);
		}
		else {
			return overlay2D.getOverlayObjectsWithGenericResources(genResList);
		}
	}
	
	/**
	 * Gets the list of MapOverlayObject objects associated to the list of AssetResource given in parameter.
	 * @param assResList the list of asset resources
	 * @return the list of MapOverlayObject objects associated to the list of AssetResource given in parameter
	 */
	public final ArrayList<MapOverlayObject> getOverlayObjectsWithAssetResources(ArrayList<AssetResource> assResList) {
		UIFDesktop desktop = getDesktop();
		if(desktop.isViewGL()) {
			return overlayGL.getOverlayObjectsWithAssetResources(assResList);
		}
		else if(desktop.isView3D()) {
			return overlay3D.getOverlayObjectsWithAssetResources(assResList);
		}
		else {
			return overlay2D.getOverlayObjectsWithAssetResources(assResList);
		}
	}
	
	/**
	 * Returns <code>true</code> if the catalog tab is visible and the overlay function of the current view is activated.
	 * @return <code>true</code> if the catalog tab is visible and the overlay function of the current view is activated
	 */
	public final boolean showingNameLabels() {
		// Visibility is read first, but the overlay flag of the active view is queried in every
		// case. The result is true only when both are true.
		boolean catalogTabVisible = isCatalogTabVisible();
		boolean thisFunctionActivated = false;
		
		UIFDesktop desktop = getDesktop();
		if(desktop.isViewGL()) {
			thisFunctionActivated = overlayGL.isThisFunctionActivated();
		}
		else if(desktop.isView3D()) {
			thisFunctionActivated = overlay3D.isThisFunctionActivated();
		}
		else {
			thisFunctionActivated = overlay2D.isThisFunctionActivated();
		}
		
		if(catalogTabVisible && thisFunctionActivated) {
			return true;
		}
		return false;
	}
	
	/**
	 * Returns the CRS (Coordinate Reference System) code of the current view (2D, 3D or GL) of the platform.
	 * @return the CRS (Coordinate Reference System) code of the current view (2D, 3D or GL) of the platform
	 */
	public final String getViewCRS() {
		// Falls through to the 2D viewport when neither GL nor 3D is active, so a 2D viewport
		// component is required in that state.
		UIFDesktop desktop = getDesktop();
		if(desktop.isViewGL()) {
			return desktop.getViewerComponentGL().getViewDefinition().getCRS();
		}
		else if(desktop.isView3D()) {
			return desktop.getViewerComponent3D().getViewDefinition().getCRS();
		}
		return desktop.getViewportComponent2D().getViewDefinition().getCRS();
	}
	
	/**
	 * Returns the Component of the current view (2D, 3D or GL) of the platform.
	 * @return the Component of the current view (2D, 3D or GL) of the platform
	 */
	public final Component getViewComponent() {
		// Same fall-through as getViewCRS: without GL or 3D active, the 2D viewport component must
		// exist.
		UIFDesktop desktop = getDesktop();
		if(desktop.isViewGL()) {
			return desktop.getViewerComponentGL().getComponent();
		}
		else if(desktop.isView3D()) {
			return desktop.getViewerComponent3D().getComponent();
		}
		return desktop.getViewportComponent2D().getComponent();
	}
	
	/**
	 * Repaints the current view (2D, 3D or GL) of the platform.
	 */
	public final void repaintMapcanvas() {
		// Only the active view is rendered; the other views keep their last rendering until they
		// are rendered again.
		UIFDesktop desktop = getDesktop();
		if(desktop.isViewGL()) {
			desktop.getViewerComponentGL().render();
		}
		else if(desktop.isView3D()) {
			desktop.getViewerComponent3D().render();
		}
		else {
			desktop.getViewportComponent2D().render();
		}
	}
	
	/**
	 * Sets the current view (2D, 3D or GL) of the platform with the bounds given in parameter.
	 * @param bounds the bounds to set to the view
	 */
	public final void setMapcanvasWithBounds(CRSSpatialBounds bounds) {
		UIFDesktop desktop = getDesktop();
		// The GL and 3D views share one zoom call; the 2D viewport needs its own variant of it.
		if(desktop.isViewGL()) {
			//We set the GL view with the bounds
			ZoomBoundsAction.doTopWithBounds(desktop.getViewerComponentGL(), bounds);
		}
		else if(desktop.isView3D()) {
			//We set the 3D view with the bounds
			ZoomBoundsAction.doTopWithBounds(desktop.getViewerComponent3D(), bounds);
		}
		else {
			//We set the 2D view with the bounds
			ZoomBoundsAction.doTopWithBoundsMap2D(desktop.getViewportComponent2D(), bounds);
		}
	}


}
