package com.torvibex.app.ext.image_coverage;

import com.torvibex.app.ext.image_coverage.control.ControlPanel;
import com.torvibex.app.ext.panorama.PanoramaExtensionUtils;
import com.torvibex.app.ext.panorama.publics.IPanoramaExtension;
import com.torvibex.app.framework.AbstractExtension;
import com.torvibex.app.framework.Application;
import com.torvibex.app.framework.workspace.PluginPanel;
import com.torvibex.app.framework.workspace.SideBarArea;
import com.torvibex.app.framework.workspace.SideBarAreaListener;
import com.torvibex.app.framework.workspace.Workspace;
import com.torvibex.orbitx.uif.util.UIFDesktop;
import com.torvibex.tool.datakey.DataKey;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.network.I_Service;

import java.io.File;
import java.util.Properties;

/**
 * This Extension displays a user interface in a sidebar containing all the 
 * elements necessary to analyze the image coverage.
 * This Extension depends on two other extensions: 'mapping' and 'mobile_mapping'.
 */

public final class ImageCoverageExtension extends AbstractExtension implements SideBarAreaListener {	
	/**
	 * These fields are set only by createExtension. Until then the getters return null, and
	 * getExtensionDirectory throws from new File(null).
	 */
	private Application application;	
	private String extensionName;	
	private String extensionDirectoryPath;	
	private String extensionType;
	private DataKey properties;	
	/**
	 * A non-null controlPanel also marks the extension as already opened (see openExtension).
	 */
	private ControlPanel controlPanel;	
	private SideBarArea sideBarArea;	
	private PluginPanel pluginPanel;

	/**
	 * Default constructor for objects of type ImageCoverageExtension.
	 */
	public ImageCoverageExtension() {}		

		
	@Override
	public final String getExtensionName() {
		return extensionName;
	}	

	@Override
	public final String getExtensionType() {
		return extensionType;
	}	

	@Override
	public final File getExtensionDirectory() {
		return new File(extensionDirectoryPath);
	}	

	@Override
	public final void saveToWorkspace(String id, DataKey data) {}	

	@Override
	public final void loadFromWorkspace(String id, DataKey data) {}	
	
	@Override
	public final Object getComponent(String name) {
		return null;
	}
	
	@Override
	public final void activateWizard(String wizardName) {}
	
	@Override
	public final Object doAction(String action, Object... arguments) throws Exception {
		return null;		
	}

	@Override
	public final void createExtension(Application application, I_Service service, String extensionName, String extensionDirectoryPath,
									  String extensionType, int numThreads,
									  DataKey properties, Properties extensionProperties) throws Exception {
		// Keep parameters
		this.application = application;
		this.extensionName = extensionName;
		this.extensionDirectoryPath = extensionDirectoryPath;
		this.extensionType = extensionType;
		this.properties = properties;		
		
        Message.print("ImageCoverageExtension", "The properties of the 'image coverage' extension are : ");
        // Properties are optional; they are printed only when supplied.
        if (properties != null) properties.print();
	}

	@Override
	public final void openExtension() throws Exception {
		// A second call returns early, so the sidebar never gets a duplicate panel or listener.
		if (controlPanel != null) return;
		
		sideBarArea = getWorkspace().getSidebarArea();
		
		// Create the control panel of this tool
	    controlPanel = new ControlPanel(this);
	    
		// Kept so that changedVisiblePanel can recognise this extension's own panel by reference.
		pluginPanel = new PluginPanel(this, controlPanel.getComponent()).setLabel(ControlPanel.IMAGE_COVERAGE_NAME);
		
		// Add the control panel of this tool		
		sideBarArea.addPanel(pluginPanel);
		
		// Listen changes in the sidebar
	    sideBarArea.addListener(this);
	}

	/**
	 * controlPanel is not reset here, so a later openExtension still returns early.
	 */
	@Override
	public final void closeExtension() throws Exception {
		if (controlPanel != null) {
			sideBarArea.removeListener(this);
			sideBarArea.removePanel(pluginPanel);
		}
	}		
	
	/**
	 * Gets the application.
	 * 
	 * @return the application
	 */
	public final Application getApplication() {
		return application;
	}

	/**
	 * Gets the workspace.
	 * 
	 * @return the workspace
	 */
	public final Workspace getWorkspace() {
		// Requires createExtension to have stored the application; otherwise this dereferences
		// null.
		return getApplication().getWorkspace();
	}

	/**
	 * Gets the desktop.
	 * 
	 * @return the desktop
	 */
	public final UIFDesktop getDesktop() {
		return getApplication().getDesktop();
	}

	/**
	 * Gets the properties of this extension.
	 * 
	 * @return the properties
	 */
	public final DataKey getProperties() {
		return properties;
	}

	/**
	 * Gets the panorama extensions defined in the application
	 * 
	 * @return the panorama extensions
	 */
	public final IPanoramaExtension[] getPanoramaExtensions() {
		return PanoramaExtensionUtils.getPanoramaExtensions(application);
	}	

	/**
	 * Changes the source selection for extensions of type 'mapping run'
	 * based.
	 * 
	 * @param selectExtension - to select the extension
	 * 
	 * @return the result of the source selection change
	 */
	public final String changeSourceSelectionForMappingRunBasedExtensions(boolean selectExtension) {
		return PanoramaExtensionUtils.changeSourceSelectionForMappingRunBasedExtensions(application, 
																						   selectExtension);		
	}

	@Override
	public final void changedVisiblePanel(SideBarArea sideBarArea, PluginPanel pluginPanel, boolean empty) {
		// With an empty sidebar there is no visible panel, so nothing is refreshed.
		if (empty) return;
		
		// Only this extension's own panel triggers a refresh; other panels becoming visible are
		// ignored.
		if (pluginPanel == this.pluginPanel) {
			if (controlPanel != null) controlPanel.doRefreshPanel();
		}
	}		
}
