package com.torvibex.app.ext.poles;

import com.torvibex.app.ext.poles.control.ControlPanel;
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
 * Extension that adds the poles control panel to the workspace sidebar, but only if a
 * semi-automated detector license request was found in createExtension.
 */
public final class PolesExtension extends AbstractExtension implements SideBarAreaListener
{

	// -- Attributes --

	/**
	 * Attribute for the main application
	 */
	private Application application;

	/**
	 * Name of extension.
	 */
	private String name;

	/**
	 * Directory of extension.
	 */
	private String directory;

	/**
	 * Type of extension.
	 */
	private String type;

	/**
	 * Properties of the extension.
	 */
	private DataKey properties;

	/**
	 * License request of the detector
	 */
	private LicenseRequest licenseRequest;

	/**
	 * Panel
	 */
	private ControlPanel controlPanel;

	// -- SideBar --

	/**
	 * Sidebar for plugin panel
	 */
	private SideBarArea sideBarArea;

	/**
	 * Plugin panel
	 */
	private PluginPanel pluginPanel;

	// -- Create and open --

	/**
	 * Empty constructor.
	 */
	public PolesExtension()
	{
	}

	/**
	 * Initialize the extension.
	 */
	@Override
	public void createExtension(Application application, I_Service mainService,
	                               String extensionName, String extensionDirectory,
	                               String extensionType, int enabled,
	                               DataKey extensionProperties, Properties textProperties)
	throws Exception
	{
		// Main application
		this.application = application;

		// Basic extension data
		this.name = extensionName;
		this.directory = extensionDirectory;
		this.type = extensionType;
		this.properties = extensionProperties;

		Message.print("PolesExtension", "The properties of the 'poles' extension are : ");
		if (extensionProperties != null)
		{
			extensionProperties.print();
		}

		// Get the license request of the detector
		licenseRequest = DetectorManager.getSemiAutomatedLicenseRequest();
		// A null request leaves the extension inert: openExtension and closeExtension both skip
		// all panel work.
		if (licenseRequest != null)
		{
			Message.print("PolesExtension", "Found the license of the 'poles' extension");
		}
	}

	/**
	 * Open the extension.
	 */
	@Override
	public void openExtension() throws Exception
	{
		// Relies on createExtension having run first. Without a license request, no panel, sidebar
		// entry or listener is created.
		if (licenseRequest != null)
		{
			// -- Panel --

			// Create
			controlPanel = new ControlPanel(this);

			// Add to sidebar
			sideBarArea = this.getWorkspace().getSidebarArea();
			pluginPanel = (new PluginPanel(this, controlPanel.getComponent()))
				.setLabel(ControlPanel.POLES_NAME);
			sideBarArea.addPanel(pluginPanel);
			// The listener is added only after pluginPanel is assigned, so changedVisiblePanel
			// always has a panel to compare against.
			sideBarArea.addListener(this);
		}
	}

	/**
	 * Close the extension.
	 */
	@Override
	public void closeExtension() throws Exception
	{
		// controlPanel can still be null here if openExtension never ran, hence the inner check.
		if (licenseRequest != null)
		{
			// -- Panel --

			// Close
			if (controlPanel != null)
			{
				sideBarArea.removeListener(this);
				sideBarArea.removePanel(pluginPanel);
				controlPanel.close();
			}
		}
	}

	/**
	 * Return the main application.
	 */
	public Application getApplication()
	{
		return this.application;
	}

	/**
	 * Return the main workspace.
	 */
	public Workspace getWorkspace()
	{
		return getApplication().getWorkspace();
	}

	/**
	 * Return the desktop of the application.
	 */
	public UIFDesktop getDesktop()
	{
		return getApplication().getDesktop();
	}

	// -- Properties --

	/**
	 * Get name of extension.
	 */
	@Override
	public String getExtensionName()
	{
		return this.name;
	}

	/**
	 * Get type of extension.
	 */
	@Override
	public String getExtensionType()
	{
		return this.type;
	}

	/**
	 * Return the directory of the extension.
	 */
	@Override
	public File getExtensionDirectory() 
	{
		// A new File is built on each call. With a null directory the File constructor throws
		// NullPointerException.
		return new File(this.directory);
	}

	/**
	 * Return properties of the extension.
	 */
	public DataKey getProperties()
	{
		return properties;
	}

	// -- Implementation methods --

	/**
	 * Load info from the workspace.
	 */
	@Override
	public void loadFromWorkspace(String directoryName, DataKey fileEntry)
	{
	}

	/**
	 * Save info to the workspace.
	 */
	@Override
	public void saveToWorkspace(String directoryName, DataKey fileEntry)
	{
	}

	/**
	 * Return the needed component.
	 */
	@Override
	public Object getComponent(String componentType)
	{
		return null;
	}

	/**
	 * Creates and activate an activity wizard.
	 */
	@Override
	public void activateWizard(String wizardName)
	{
	}

	/**
	 * Allows the creation of actions by the extension.
	 */
	@Override
	public Object doAction(String action, Object... arguments) throws Exception
	{
		return null;
	}

	@Override
	public void changedVisiblePanel(SideBarArea sideBarArea, PluginPanel panel, boolean isAdjusting)
	{
		// Intermediate notifications are ignored while the sidebar is adjusting; only the settled
		// selection is handled.
		if (isAdjusting)
		{
			return;
		}

		// Reference comparison, so only this extension's own panel triggers the selection.
		// controlPanel is set here because the listener exists only after openExtension created
		// it.
		if (pluginPanel == panel)
		{
			controlPanel.selectDataSetInComboBoxWhenOpeningSidebarFirstTime();
		}
	}


}
