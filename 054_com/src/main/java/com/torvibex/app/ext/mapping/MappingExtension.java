package com.torvibex.app.ext.mapping;

import com.torvibex.app.ext.mapping.client.AssetsPreferencesPanel;
import com.torvibex.app.ext.mapping.client.ImagePixelPreferencesPanel;
import com.torvibex.app.ext.mapping.client.MappingPreferencesPanel;
import com.torvibex.app.ext.mapping.client.RearrangeView;
import com.torvibex.app.ext.mapping.client.RearrangeViewsManager;
import com.torvibex.app.ext.mapping.wizard.AddMappingResourcesWizard;
import com.torvibex.app.ext.mapping.wizard.CreateMappingResourceWizard;
import com.torvibex.app.ext.mapping.wizard.IMappingWizardListener;
import com.torvibex.app.ext.mapping.wizard.MappingWizardManager;
import com.torvibex.app.framework.AbstractExtension;
import com.torvibex.app.framework.Application;
import com.torvibex.app.framework.workspace.PluginPanel;
import com.torvibex.app.framework.workspace.Workspace;
import com.torvibex.orbit.core.coordinate.CRSCoordinate;
import com.torvibex.orbitx.uif.mapping.AssetInventoryManager;
import com.torvibex.orbitx.uif.mapping.IMappingDownListener;
import com.torvibex.orbitx.uif.mapping.ThemeInventoryManager;
import com.torvibex.orbitx.uif.util.UIFDesktop;
import com.torvibex.orbitx.uif.util.project.ManageProjectUtils;
import com.torvibex.orbitx.uif.viewer.Viewer;
import com.torvibex.orbitx.uif.viewer.viewing.ViewingManager;
import com.torvibex.orbitx.uif.viewport.KeyboardManager;
import com.torvibex.orbitx.uif.viewport.ViewportFunctionManager;
import com.torvibex.tool.datakey.DataKey;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.network.I_Service;
import com.torvibex.tool.preference.PreferenceManager;
import com.torvibex.tool.resource.Resources;
import com.torvibex.tool.setting.Settings;

import java.awt.Color;
import java.awt.Component;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.io.File;
import java.util.ArrayList;
import java.util.Properties;

import javax.swing.JButton;
import javax.swing.JPanel;

/**
 * The mapping extension: provides the mapping, assets and image annotation
 * preferences and the mapping resource wizards.
 */
public final class MappingExtension extends AbstractExtension implements IMappingDownListener {

    /**
     * activateWizard matches these names with equals, so callers must pass exactly these strings;
     * other names are ignored.
     */
    public static String WIZARD_CREATE_MAPPING_RESOURCE = "create_mapping_resource";
    public static String WIZARD_ADD_MAPPING_RESOURCES = "add_mapping_resources";
	
	private Application application;
	private DataKey dataKey;
    private String extensionName;
    private String extensionType;
	
	private MappingWizardManager mappingWizardManager;
	private RearrangeViewsManager rearrangeViewsManager;
	
	private MappingPreferencesPanel mappingPreferencesPanel;
	private AssetsPreferencesPanel assetsPreferencesPanel;
	private ImagePixelPreferencesPanel imagePixelPreferencesPanel;
	private PluginPanel mappingPluginPanel;
	private PluginPanel assetsPluginPanel;
	private PluginPanel imagePixelPluginPanel;

	private CreateMappingResourceWizard createMappingResourceWizard;
	private AddMappingResourcesWizard addMappingResourcesWizard;

	private boolean imagePixelEditorAvailable;
	private boolean blurringAvailable;

	/**
	 * The MappingExtension constructor
	 */
	public MappingExtension() {
		
	}

	@Override
	public final void createExtension(Application application, 
			I_Service service,
			String extensionName,
			String resourceLabel,
			String extensionType,
			int number,
			DataKey dataKey,
			Properties content) throws Exception{

		// Stored before any manager or panel below receives this, so getApplication, getDesktop
		// and getWorkspace already return values once this is handed out.
		this.application= application;
		this.extensionName = extensionName;
		this.extensionType = extensionType;
		this.dataKey = dataKey;
		
		// Create the MappingWizardManager instance
		mappingWizardManager = new MappingWizardManager();
		
		// Create the RearrangeViewsManager instance
		rearrangeViewsManager = new RearrangeViewsManager(this);
		
		// Create the MappingPreferencesPanel instance
		mappingPreferencesPanel = new MappingPreferencesPanel(this, rearrangeViewsManager);
		
		// Create the AssetsPreferencesPanel instance
		assetsPreferencesPanel = new AssetsPreferencesPanel(this);

		// Create the ImagePixelPreferencesPanel instance
		imagePixelPreferencesPanel = new ImagePixelPreferencesPanel(this);

		// Create the PluginPanels
		mappingPluginPanel = new PluginPanel(this, mappingPreferencesPanel.getComponent()).
				setShortLabel(Settings.getLanguage("mapping.preferences.mapping.short_label" , "Mapping")).
				setLabel(Settings.getLanguage("mapping.preferences.mapping.label" , "Mapping")).
				setIcon(Resources.getImageIcon(Settings.getLanguage("mapping.preferences.mapping.icon" 
						, "prefs_mapping.png")));
		// The assets panel is always created, even when openExtension does not show it, because
		// the snapshot getters read it unconditionally.
		assetsPluginPanel = new PluginPanel(this, assetsPreferencesPanel.getComponent()).
				setShortLabel(Settings.getLanguage("mapping.preferences.short_label" , "Assets")).
				setLabel(Settings.getLanguage("mapping.preferences.label" , "Asset Inventory")).
				setIcon(Resources.getImageIcon(Settings.getLanguage("mapping.preferences.icon" 
						, "prefs_assets.png")));
		assetsPluginPanel.setInternName("assets");
		imagePixelPluginPanel = new PluginPanel(this, imagePixelPreferencesPanel.getComponent()).
				setShortLabel(Settings.getLanguage("mapping.preferences.image_pixel.short_label" , "Image Anno.")).
				setLabel(Settings.getLanguage("mapping.preferences.image_pixel.label" , "Image Annotations")).
				setIcon(Resources.getImageIcon(Settings.getLanguage("mapping.preferences.image_pixel.icon" 
						, "prefs_image_pixel.png")));
		// Only the assets and image pixel panels get an intern name; the mapping panel is added
		// without one.
		imagePixelPluginPanel.setInternName("image_pixel");
		
		// Set the settings
		imagePixelEditorAvailable = false;
		// Both features start off. Only setSettingImagePixelEditorAvailable and
		// setSettingBlurringAvailable turn them on, and nothing here turns them off again.
		blurringAvailable = false;
		
		// The panel is told the initial editor state here. setSettingImagePixelEditorAvailable
		// repeats this call so the panel follows later changes.
		imagePixelPreferencesPanel.setPanels(imagePixelEditorAvailable);
	}

	/**
	 * Requires createExtension to have run first, since it adds the panels built there.
	 * Registering as down listener is what routes the mapping manager's wizard requests to
	 * showWizardCreateMappingResource and showWizardAddMappingResources.
	 */
	@Override
	public final void openExtension() throws Exception{
		// Add the mapping preferences panel
		getWorkspace().getPreferencePanel().addManagePanel(mappingPluginPanel, 8);
		// Add the image pixel (annotations) preferences panel
		getWorkspace().getPreferencePanel().addExtractPanel(imagePixelPluginPanel, 21);
		// Add the assets preferences panel
		if(AssetInventoryManager.ASSETS_AVAILABLE || ThemeInventoryManager.THEMES_AVAILABLE){
			// The assets panel is shown only when assets or themes are available. It exists either
			// way, so its getters still answer when it is hidden.
			getWorkspace().getPreferencePanel().addExtractPanel(assetsPluginPanel, 16);
		}
		// Add as DownListener to the MappingManager
		getDesktop().getMappingManager().addDownListener(this);
	}
	
	/**
	 * Does nothing. The down listener added in openExtension stays registered and the panels stay
	 * added.
	 */
	@Override
	public final void closeExtension()throws Exception{
		
	}
	
	@Override
	public final void activateWizard(String wizardName) {
		// A null name returns at once. An unrecognised name falls through both branches with no
		// effect.
		if (wizardName == null)
			return;
		if (wizardName.equals(WIZARD_CREATE_MAPPING_RESOURCE)) {
			// The wizard is created once and then reused. start() runs on every activation, before
			// the workspace is given the wizard.
			getCreateMappingResourceWizard().start();
			getWorkspace().setWizard(getCreateMappingResourceWizard());
		}
		else if (wizardName.equals(WIZARD_ADD_MAPPING_RESOURCES)) {
			getAddMappingResourcesWizard().start();
			getWorkspace().setWizard(getAddMappingResourcesWizard());
		}
	}

    /**
     * Returns null for every name; this extension exposes no components by name.
     */
    @Override
    public final Object getComponent(String name) {        
        return null;
    }

	@Override
    public final String getExtensionName() {
        return extensionName;
    }

    @Override
    public final String getExtensionType() {
        return extensionType;
    }
	
	/**
	 * No workspace state is read or written by this extension; this method and saveToWorkspace are
	 * empty.
	 */
	@Override
	public final void loadFromWorkspace(String extensionType, DataKey expand) {
		
	}

	@Override
	public final void saveToWorkspace(String extensionType, DataKey trash) {
		
	}
	
	/**
	 * Documents the current Application of the extension.
	 * 
	 * @return The application to which the current extension belongs.
	 */
	public final Application getApplication() {
		return application;
	}
	
	/**
	 * Documents the  desktop of the application to which the current extension belongs
	 * 
	 * @return The desktop.
	 */
	public final UIFDesktop getDesktop() {
		// Requires createExtension to have set application; before that, this and every getter
		// built on it throws a NullPointerException.
		return application.getDesktop();
	}
	
	/**
	 * Documents the current Workspace of the application to whom the extension belongs.
	 * 
	 * @return The workspace.
	 */
	public final Workspace getWorkspace() {
		return application.getWorkspace();
	}

	/**
	 * Get the preference manager.
	 *
	 * @return The preference manager.
	 */
	public final PreferenceManager getPreferenceManager() {
		return getDesktop().getPreferenceManager();
	}
	
	/**
	 * Get the viewing manager.
	 *
	 * @return The viewing manager.
	 */
	public final ViewingManager getViewingManager() {
		return getDesktop().getViewingManager();
	}

	/**
	 * Get the viewport function manager.
	 *
	 * @return The viewport function manager.
	 */
	public final ViewportFunctionManager getViewportFunctionManager() {
		return getDesktop().getViewportFunctionManager();
	}
	
	/**
	 * Get the viewport keyboard manager.
	 *
	 * @return The viewport keyboard manager.
	 */
	public final KeyboardManager getKeyboardManager() {
		return getViewportFunctionManager().getKeyboardManager();
	}
	
	/**
	 * Get the mapping wizard manager.
	 *
	 * @return The mapping wizard manager.
	 */
	public final MappingWizardManager getMappingWizardManager() {
		return mappingWizardManager;
	}
	
	/**
	 * Adds a wizard notification listener to the mapping wizard manager.
	 * 
	 * @param mappingType The mapping type.
	 * @param wizardListener The listener to add.
	 */
	public final void addWizardListener(String mappingType, IMappingWizardListener wizardListener) {
		mappingWizardManager.addWizardListener(mappingType, wizardListener);
	}

	/**
	 * Removes a wizard notification listener from the mapping wizard manager.
	 * 
	 * @param mappingType The mapping type.
	 * @param wizardListener The listener to remove.
	 */
	public final void removeWizardListener(String mappingType, IMappingWizardListener wizardListener) {
		mappingWizardManager.removeWizardListener(mappingType, wizardListener);
	}
	
	/**
	 * Get the 'Create MappingResource' wizard.
	 * 
	 * @return The 'Create MappingResource' wizard.
	 */
	private CreateMappingResourceWizard getCreateMappingResourceWizard() {
		// Created on the first activation and kept for the life of the extension, so state held by
		// the wizard persists between activations.
		if (createMappingResourceWizard == null)
			createMappingResourceWizard = new CreateMappingResourceWizard(this);
		return createMappingResourceWizard;
	}

	/**
	 * Get the 'Add MappingResources' wizard.
	 * 
	 * @return The 'Add MappingResources' wizard.
	 */
	private AddMappingResourcesWizard getAddMappingResourcesWizard() {
		if (addMappingResourcesWizard == null)
			addMappingResourcesWizard = new AddMappingResourcesWizard(this);
		return addMappingResourcesWizard;
	}

	/**
	 * Set that the blurring function is available.
	 */
	public final void setSettingBlurringAvailable() {
		// A one-way switch: once set, blurring stays available for the life of the extension.
		blurringAvailable = true;
	}
	
	/**
	 * Returns if the blurring function is available.
	 * 
	 * @return If the blurring function is available.
	 */
	public final boolean isBlurringAvailable() {
		return blurringAvailable;
	}	

	/**
	 * Get the snapshot width in pixels.
	 * 
	 * @return The snapshot width in pixels.
	 */
	public final int getSnapshotWidthInPixels() {
		// The snapshot settings come from the assets preferences panel, whether or not
		// openExtension added that panel to the preferences.
		return assetsPreferencesPanel.getSnapshotWidthInPixels();
	}
	
	/**
	 * Get the snapshot height in pixels.
	 * 
	 * @return The snapshot height in pixels.
	 */
	public final int getSnapshotHeightInPixels() {
		return assetsPreferencesPanel.getSnapshotHeightInPixels();
	}
	
	/**
	 * Get the snapshot quality.
	 * 
	 * @return The snapshot quality.
	 */
	public final int getSnapshotQuality() {
		return assetsPreferencesPanel.getSnapshotQuality();
	}
	
	/**
	 * Get the snapshot overlay.
	 * 
	 * @return The snapshot overlay.
	 */
	public final int getSnapshotOverlay() {
		return assetsPreferencesPanel.getSnapshotOverlay();
	}
	
	/**
	 * Get the generate measure snapshot.
	 * 
	 * @return The generate measure snapshot.
	 */
	public final boolean getGenerateMeasureSnapshot() {
		return assetsPreferencesPanel.getGenerateMeasureSnapshot();
	}
	
	/**
	 * Get the overlay attribute table.
	 * 
	 * @return The overlay attribute table.
	 */
	public final boolean getOverlayAttributeTable() {
		return assetsPreferencesPanel.getOverlayAttributeTable();
	}	

	/**
	 * Get the panel with the assets preferences.
	 * 
	 * @return The panel with the assets preferences.
	 */
	public static JPanel getPanelAssetsPreferences(UIFDesktop desktop) {
		// Static, so the desktop must be passed in; it needs no extension instance and does not
		// depend on createExtension.
		return ManageProjectUtils.getPanelPreferences(desktop.getShowPreferencesAssets(), 
				Settings.getLanguage("mapping.preferences.assets", "Assets Preferences"));
	}
	
	

	
	/**
	 * Set the visible component of an extension.
	 * 
	 * @param extensionName The extension name.
	 */
	public final void setExtensionComponentVisible(String extensionName) {
		mappingPreferencesPanel.setExtensionComponentVisible(extensionName);
	}

	/**
	 * Get the default extension.
	 *
	 * @return The default mapping extension.
	 */
	public final String getDefaultExtension() {
		return mappingPreferencesPanel.getDefaultMappingExtension();
	}
	
	/**
	 * Get if views can be synchronized.
	 * 
	 * @return If the views can be synchronized. 
	 */
	public final boolean canSyncViews() {
		return mappingPreferencesPanel.canSyncViews();
	}
	
	/**
	 * Get if mapping resources can be synchronized.
	 * 
	 * @return If the mapping resources can be synchronized.
	 */
	public final boolean canSyncMaps() {
		return mappingPreferencesPanel.canSyncMaps();
	}
	
	/**
	 * Get if the mapping resource can follow the zoom.
	 * 
	 * @return If the mapping resource can follow the zoom.
	 */
	public final boolean canFollowZoom() {
		return mappingPreferencesPanel.canFollowZoom();
	}
	
	/**
	 * Get if the mapping resource must force equal zoom.
	 * 
	 * @return If the mapping resource must force equal zoom.
	 */
	public final boolean canForceEqualZoom() {
		return mappingPreferencesPanel.canForceEqualZoom();
	}
	
	/**
	 * Get if the views can show in tabs.
	 * 
	 * @return if the views can show in tabs.
	 */
	public final String showViewsInTab() {
		return mappingPreferencesPanel.showViewsInTab();
	}
	
	/**
	 * Get if the viewing direction can be displayed.
	 * 
	 * @return If the viewing direction can be displayed.
	 */
	public final boolean canDisplayViewingDirection() {
		return mappingPreferencesPanel.canDisplayViewingDirection();
	}

	/**
	 * Get if the views can be rearranged.
	 * 
	 * @return If the views can be rearranged.
	 */
	public final boolean canRearrangeViews() {
		return mappingPreferencesPanel.canRearrangeViews();
	}
	
	/**
	 * Deselect the toggle button for the automatic rearrange views.
	 */
	public final void deselectToggleRearrangeViews() {
		mappingPreferencesPanel.deselectToggleRearrangeViews();
	}
	
	/**
	 * Get if the image must be opened at the selection.
	 * 
	 * @return If the image must be opened at the selection.
	 */
	public final boolean openImageAtSelection() {
		return mappingPreferencesPanel.openImageAtSelection();
	}
	
	/**
	 * Get if the MappingResource is visible at the open mapping resource.
	 * 
	 * @param mappingType The mapping type.
	 * @return True if the MappingResource is visible at the open mapping resource.
	 */
	public final boolean isVisibleAtOpenMappingResource(String mappingType) {
		return mappingPreferencesPanel.visibleOpenMappingResource(mappingType);
	}
	
	/**
	 * Set that the image pixel editor is available.
	 */
	public final void setSettingImagePixelEditorAvailable() {
		// The flag is set before the panel is updated, so the panel always receives true. There is
		// no matching call that sets it back to false.
		imagePixelEditorAvailable = true;
		imagePixelPreferencesPanel.setPanels(imagePixelEditorAvailable);
	}	

	/**
	 * Get if the image pixels can be displayed.
	 * 
	 * @return True if the image pixels can be displayed.
	 */
	public final boolean showImagePixels() {
		return imagePixelPreferencesPanel.showImagePixels();
	}
	
	/**
	 * Get if the tags for the image pixels can be displayed.
	 * 
	 * @return True if the tags for the image pixels can be displayed.
	 */
	public final boolean showTagsImagePixels() {
		return imagePixelPreferencesPanel.showTagsImagePixels();
	}
	
	/**
	 * Get the image pixel color.
	 * 
	 * @return The image pixel color.
	 */
	public final Color getImagePixelColor() {
		return imagePixelPreferencesPanel.getImagePixelColor();
	}
	
	/**
	 * Get if the segmentations can be displayed.
	 * 
	 * @return True if the segmentations can be displayed.
	 */
	public final boolean showSegmentations() {
		return imagePixelPreferencesPanel.showSegmentations();
	}
	
	/**
	 * Get the segmentation color.
	 * 
	 * @return The segmentation color.
	 */
	public final Color getSegmentationColor() {
		return imagePixelPreferencesPanel.getSegmentationColor();
	}

	/**
	 * Get the segmentation transparency.
	 * 
	 * @return The segmentation transparency.
	 */
	public final double getSegmentationTransparency() {
		return imagePixelPreferencesPanel.getSegmentationTransparency();
	}
	
	/**
	 * Get if the pixel values can be displayed.
	 * 
	 * @return If the pixel values can be displayed.
	 */
	public final boolean displayPixelValues() {
		return imagePixelPreferencesPanel.displayPixelValues();
	}

	/**
	 * Get the rectangle 1 for the click selection.
	 * 
	 * @param pImagePixelCoord The image pixel coordinate.
	 * @param minZoom The minimum zoom.
	 * @return The rectangle for the click selection.
	 */
	public final Rectangle2D.Double getPixelRectangle1(Point2D.Double pImagePixelCoord, double minZoom) {
		// The rectangle is computed by the image pixel preferences panel from its own settings;
		// the pixel coordinate and minZoom are passed through unchanged. The three methods below
		// delegate in the same way.
		return imagePixelPreferencesPanel.getPixelRectangle1(pImagePixelCoord, minZoom);
	}
	
	/**
	 * Get the (ctrl) rectangle 1 for the click selection.
	 * 
	 * @param pImagePixelCoord The image pixel coordinate.
	 * @param minZoom The minimum zoom.
	 * @return The (ctrl) rectangle for the click selection.
	 */
	public final Rectangle2D.Double getPixelRectangle1Ctrl(Point2D.Double pImagePixelCoord, double minZoom) {
		return imagePixelPreferencesPanel.getPixelRectangle1Ctrl(pImagePixelCoord, minZoom);
	}
	
	/**
	 * Get the rectangle 2 for the selection for displaying the pixel values.
	 * 
	 * @param pImagePixelCoord The image pixel coordinate.
	 * @param minZoom The minimum zoom.
	 * @return The rectangle 2 for the selection for displaying the pixel values.
	 */
	public final Rectangle2D.Double getPixelRectangle2(Point2D.Double pImagePixelCoord, double minZoom) {
		return imagePixelPreferencesPanel.getPixelRectangle2(pImagePixelCoord, minZoom);
	}
	
	/**
	 * Get the (ctrl) rectangle 2 for the selection for displaying the pixel values.
	 * 
	 * @param pImagePixelCoord The image pixel coordinate.
	 * @param minZoom The minimum zoom.
	 * @return The (ctrl) rectangle 2 for the selection for displaying the pixel values.
	 */
	public final Rectangle2D.Double getPixelRectangle2Ctrl(Point2D.Double pImagePixelCoord, double minZoom) {
		return imagePixelPreferencesPanel.getPixelRectangle2Ctrl(pImagePixelCoord, minZoom);
	}
	
	/**
	 * Set the rearrange views for the mapping resource.
	 * 
	 * @param mappingType The mapping type.
	 * @param rearrangeViews The rearrange views.
	 */
	public final void setRearrangeViews(String mappingType, ArrayList<RearrangeView> rearrangeViews) {
		rearrangeViewsManager.setRearrangeViews(mappingType, rearrangeViews);
	}
	
	/**
	 * Set maximize or restore a viewer.
	 * 
	 * @param viewer The viewer.
	 */
	public final void setMaximizeOrRestoreView(Component viewer) {
		rearrangeViewsManager.setMaximizeOrRestoreView(viewer);
	}

	/**
	 * Get if the rearrange views are maximized.
	 * 
	 * @return If the rearrange views are maximized.
	 */
	public final boolean isRearrangeViewsMaximized() {
		return rearrangeViewsManager.isRearrangeViewsMaximized();
	}
	
	/**
	 * Get the reattach button.
	 * 
	 * @return The reattach button.
	 */
	public final JButton getReattachButton() {
		return rearrangeViewsManager.getReattachButton();
	}

	/**
	 * This extension never runs an open of the primary mapping extension.
	 */
	@Override
	public final boolean runOpenPrimaryMappingExtension(){
		return false;
	}

	// IMappingDownListener
	@Override
	public final boolean showWizardCreateMappingResource() {
		Message.print("MappingExtension","Show the wizard 'Create Mapping Resource'");
		// WIZARD_CREATE_MAPPING_RESOURCE always matches in activateWizard, so true means the
		// wizard was started and handed to the workspace.
		activateWizard(WIZARD_CREATE_MAPPING_RESOURCE);
		return true;
	}

	// IMappingDownListener
	@Override
	public final boolean showWizardAddMappingResources() {
		Message.print("MappingExtension","Show the wizard 'Add Mapping Resources'");
		activateWizard(WIZARD_ADD_MAPPING_RESOURCES);
		return true;
	}

	/**
	 * This method and the remaining listener callbacks below do nothing here: they return null or
	 * false, or have an empty body.
	 */
	@Override
	public final CRSCoordinate openPhotoBySearchValue(String searchField, String searchValue) {
		return null;
	}

	@Override
	public final void openPhotosBySearchValues(String [] searchValues, CRSCoordinate coord) {
	}

	@Override
	public final File getProjectFile(String mappingResourceName) {
		return null;
	}

	@Override
	public final boolean closeRunOfCertainMappingType(String mappingType) {
		return false;
	}

	@Override
	public final Properties getMetadataProperties(String mapp) {
		return null;
	}

	@Override
	public final boolean saveMetadataProperties(String mapp, Properties props) {
		return false;
	}

	@Override
	public final String[] getTimeRange(String mapp, String runNumber) {
		return null;
	}
	
	@Override
	public final Double getClipDistance(Viewer viewerSource) {
		return null;
	}
}
