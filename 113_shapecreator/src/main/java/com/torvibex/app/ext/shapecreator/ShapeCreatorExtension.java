package com.torvibex.app.ext.shapecreator;

import com.torvibex.app.ext.mapping.MappingExtension;
import com.torvibex.app.ext.shapecreator.control.ControlPanel;
import com.torvibex.app.ext.shapecreator.control.ShapeCreatorPreferencesPanel;
import com.torvibex.app.ext.shapecreator.manager.ShapeManager;
import com.torvibex.app.ext.shapecreator.model.ShapeLocation;
import com.torvibex.app.framework.AbstractExtension;
import com.torvibex.app.framework.Application;
import com.torvibex.app.framework.workspace.PluginPanel;
import com.torvibex.app.framework.workspace.SideBarArea;
import com.torvibex.app.framework.workspace.Workspace;
import com.torvibex.detection.util.shape.ShapeParameters;
import com.torvibex.orbitx.uif.util.UIFDesktop;
import com.torvibex.tool.Numbers;
import com.torvibex.tool.datakey.DataKey;
import com.torvibex.tool.network.I_Service;
import com.torvibex.tool.resource.Resources;
import com.torvibex.tool.setting.Settings;

import java.util.ArrayList;
import java.util.Properties;

import javax.swing.JButton;

/**
 * The main class that starts up the extension
 */

public final class ShapeCreatorExtension extends AbstractExtension {

	// Application instance
	private Application application = null;
	// Extension settings
	private String extensionName = null;
	/**
	 * Set by createExtension; the title is stored alongside the name and type.
	 */
	private String extensionTitle = null;
	private String extensionType = null;
	// Shape manager
	private ShapeManager shapeManager;
	// Control panel (displayed in the control panel area)
	private ControlPanel controlPanel = null;
	//Shape Creator's preferences Panel
	private ShapeCreatorPreferencesPanel preferencesPanel;
	private PluginPanel preferencesPluginPanel;

	/**
	 * The extension's name
	 * 
	 * @return
	 * Extension's name
	 */
	@Override
	public final String getExtensionName() {
		// Null until createExtension has run.
		return extensionName;
	}

	/**
	 * The extension's type
	 * 
	 * @return
	 * Extension's type
	 */
	@Override
	public final String getExtensionType() {
		return extensionType;
	}

	/**
	 * Does nothing; this extension stores no workspace data
	 * 
	 * @param id
	 * Extension Id
	 * @param data
	 * Workspace data
	 */
	@Override
	public final void saveToWorkspace(String id, DataKey data) {
	}
	
	/**
	 * Does nothing; this extension reads no workspace data
	 * 
	 * @param id
	 * Extension Id
	 * @param data
	 * Workspace data
	 */
	@Override
	public final void loadFromWorkspace(String id, DataKey data) {
	}

	/**
	 * No components are provided
	 * 
	 * @return
	 * Always null
	 */
	public final Object getComponent(String name) {
		return null;
	}

	/**
	 * Nothing right now
	 */
	@Override
	public final void activateWizard(String paramString) {
	}

	/**
	 * No actions are handled
	 * 
	 * @return
	 * Always null
	 */
	
	@Override
	public final Object doAction(String step, Object... data) throws Exception {
		return null;
	}


	//=========================
	//-=-=-=-=-=-=-=-=-=-=-=-=-
	//Extension control methods
	//-=-=-=-=-=-=-=-=-=-=-=-=-
	//=========================

	/**
	 * The creation of the extension goes there
	 * 
	 * @param application
	 * Application
	 * @param device
	 * 
	 * @param extensionName
	 * Extension name
	 * @param extensionTitle
	 * Extension title
	 * @param extensionType
	 * Extension type
	 * @param extensionPriority
	 * 
	 * @param data
	 * 
	 * @param props
	 * 
	 */ 
	@Override
	public final void createExtension(Application application, I_Service device, String extensionName, String extensionTitle, 
			String extensionType, int extensionPriority, DataKey data, Properties props) throws Exception {
		// These must be set before openExtension, which reads the workspace through application.
		this.application = application;
		this.extensionName = extensionName;
		this.extensionTitle = extensionTitle;
		this.extensionType = extensionType;
		//check the shapes directories
		ShapeParameters.checkShapesDirectories();
	}

	/**
	 * Opening the extension
	 * 
	 */
	@Override
	public final void openExtension() throws Exception {
		//Open the ShapeManager
		shapeManager = new ShapeManager(this);
		//Add the Plugin panel
		controlPanel = new ControlPanel(this);
		// The side bar panel is added on every call, so openExtension is expected to run once per
		// extension instance.
		Workspace ws = application.getWorkspace();
		SideBarArea sba = ws.getSidebarArea();
		//Add the plugin to the side pane
		PluginPanel pluginPanel = new PluginPanel(this, controlPanel.getComponent());
		pluginPanel.setLabel(ControlPanel.SHAPE_CREATOR_NAME);
		sba.addPanel(pluginPanel);
		//Create the Preference panel if debug mode
		if(Numbers.getBoolean(Settings.get(Settings.DEBUG_MAARTEN, "false"),false)){
			//The preference panel is only added in debug mode
			preferencesPanel = new ShapeCreatorPreferencesPanel(this); 
			// The preferences panel is built only when the debug setting parses as true. Otherwise
			// preferencesPanel stays null, which clearPreferencePanel checks for.
			preferencesPluginPanel = new PluginPanel(this, preferencesPanel.getComponent());
			preferencesPluginPanel.setShortLabel(ControlPanel.SHAPE_CREATOR_LABEL);
			preferencesPluginPanel.setLabel(ControlPanel.SHAPE_CREATOR_NAME);
			preferencesPluginPanel.setIcon(Resources.getImageIcon(
					Settings.getLanguage("shape_creator.preferences.icon", "prefs_shape_creator.gif")));
			// Registers the panel in the workspace preference area.
			getWorkspace().getPreferencePanel().addExtractPanel(preferencesPluginPanel, 24);
		}
	}

	/**
	 * Closing the extension
	 * 
	 */
	@Override
	public final void closeExtension() throws Exception {
		
	}

	/**
	 * Getting the application
	 * 
	 * @return
	 * Application's instance
	 */
	public final Application getApplication() {
		return this.application;
	}

	/**
	 * Get the active desktop
	 * 
	 * @return
	 * The desktop
	 */
	public final UIFDesktop getDesktop() {
		return this.application.getDesktop();
	}

	/**
	 * Get the workspace
	 * 
	 * @return
	 * The workspace
	 */
	public final Workspace getWorkspace() {
		return (this.application.getWorkspace());
	}

	//=========================
	//-=-=-=-=-=-=-=-=-=-=-=-=-
	//	Other methods
	//-=-=-=-=-=-=-=-=-=-=-=-=-
	//=========================

	/**
	 * Get the array of shape locations
	 * 
	 * @return
	 */
	public final ArrayList<ShapeLocation> getShapeLocations() {
		// Valid only after openExtension, since shapeManager is null before that.
		return shapeManager.getList();
	}
	
	/**
	 * Telling the ShapeManager to update the shape locations
	 */
	public final void refreshShapeLocations() {
		// The manager is refreshed first so the control panel is rebuilt from the updated
		// locations. Both fields require openExtension to have run.
		shapeManager.refreshShapeLocations();
		controlPanel.setThisPanel();
	}

	/**
	 * Clear the preferencePanel if it exists
	 */
	public final void clearPreferencePanel() {
		// May be null because the panel exists only in debug mode.
		if(preferencesPanel!=null) {
			preferencesPanel.clearPanel();
		}
	}
	/**
	 * Reattach the mapping windows and all tabs
	 */
	public final void reattachWindows() {
		// The mapping extension may not be loaded. In that case only the tabs are reattached.
		MappingExtension mapping = getApplication().findExtension(MappingExtension.class);
		JButton win = mapping != null ? mapping.getReattachButton() : null;
		if (win!=null){
			// doClick fires the button's action listeners as a user click would.
			win.doClick();
		}
		getWorkspace().getTabArea().reattachAllTabs();
	}

}
