package com.torvibex.app.ext.template2d;

import com.torvibex.app.ext.template2d.control.ControlPanel;
import com.torvibex.app.framework.AbstractExtension;
import com.torvibex.app.framework.Application;
import com.torvibex.app.framework.workspace.PluginPanel;
import com.torvibex.app.framework.workspace.SideBarArea;
import com.torvibex.app.framework.workspace.SideBarAreaListener;
import com.torvibex.app.framework.workspace.Workspace;
import com.torvibex.detection.DetectorManager;
import com.torvibex.orbitx.uif.util.UIFDesktop;
import com.torvibex.tool.datakey.DataKey;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.network.I_Service;
import com.torvibex.toolx.license.LicenseRequest;

import java.io.File;
import java.util.Properties;

/**
 * The 'template 2D' extension, shown as a panel in the side bar when licensed.
 */

public final class Template2DExtension extends AbstractExtension implements SideBarAreaListener {

	private Application application;

	private String extensionName;
	private String extensionDirectory;
	private String extensionType;
	private DataKey properties;
	private LicenseRequest license;

	//
	// Side bar panel
	//
	private ControlPanel controlPanel;
	private SideBarArea sidebarArea;
	private PluginPanel pluginPanel;


	@Override
	public final void saveToWorkspace(String workspaceName, DataKey workspace) {
	}

	@Override
	public final void loadFromWorkspace(String workspaceName, DataKey workspace) {
	}


	@Override
	public final Object getComponent(String id) {
		return null;
	}

	@Override
	public final void activateWizard(String id) {
	}

	@Override
	public final Object doAction(String actionID, Object... properties) throws Exception {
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

	@Override
	public final File getExtensionDirectory() {
		// This must only be called after createExtension. Before that the path is null and the
		// File constructor throws NullPointerException.
		return new File(extensionDirectory);
	}

	@Override
	public final void createExtension(Application application, I_Service service,
			                          String extensionName,
			                          String extensionDirectory,
			                          String extensionType,
			                          int extensionNumber, DataKey workspace, Properties arguments) throws Exception {

		this.application = application;
		this.extensionName = extensionName;
		this.extensionDirectory = extensionDirectory;
		this.extensionType = extensionType;
		// The workspace key passed in is kept as the extension's properties and returned by
		// getProperties(). It may be null.
		properties = workspace;

		Message.print("Template2DExtension", "The properties of the 'template 2D' extension are : ");
		if(properties != null) { 
			properties.print();
		}

		//
		// Request the license
		//
		license = DetectorManager.getSemiAutomatedLicenseRequest();
		// A null license leaves the extension inert: openExtension adds no side bar panel and
		// closeExtension does nothing.
		if (license != null) {
			Message.print("Template2DExtension", "Found the license of the 'template 2D' extension");
		}		

	}

	@Override
	public final void openExtension() throws Exception {

		//
		// Show the plug-in menu item in the sidebar only when the license was found.
		//
		if (license != null) {

			//
			// Add control panel and show it in the side bar
			//
			controlPanel = new ControlPanel(this);
			// getWorkspace() goes through the application stored in createExtension, so this must
			// run after it.
			sidebarArea = getWorkspace().getSidebarArea();
			String tooltip = ControlPanel.TEMPLATE_2D_NAME;
			pluginPanel = new PluginPanel(this, controlPanel.getComponent()).setLabel(tooltip);
			sidebarArea.addPanel(pluginPanel);
			// The listener hears about every panel in the shared side bar, so changedVisiblePanel
			// filters by identity.
			sidebarArea.addListener(this);
		}
	}

	@Override
	public final void closeExtension() throws Exception {

		//
		// The control panel exists only when the license was found.
		//
		if (license != null) {

			// The panel is null when openExtension never ran after a licensed createExtension.
			if (controlPanel != null) {

				sidebarArea.removeListener(this);
				sidebarArea.removePanel(pluginPanel);
				controlPanel.close();

			}
		}

	}

	public final Application getApplication() {
		return application;
	}

	public final Workspace getWorkspace() {
		return getApplication().getWorkspace();
	}

	public final UIFDesktop getDesktop() {
		return getApplication().getDesktop();
	}

	public final DataKey getProperties() {
		return properties;
	}


	//
	// SideBarAreaListener interface
	//

	@Override
	public final void changedVisiblePanel(SideBarArea sidebarArea, PluginPanel panel, boolean visible) {
		if (!visible) {
			// The flag is true only for a resize, so this reacts when this extension's own panel
			// becomes the visible one. Panels of other extensions are ignored.
			if (pluginPanel == panel) {
				// Reselect the data set in the combo box of the control panel.
				controlPanel.selectDataSetInComboBoxWhenOpeningSidebarFirstTime();
			}
		}

	}

}
