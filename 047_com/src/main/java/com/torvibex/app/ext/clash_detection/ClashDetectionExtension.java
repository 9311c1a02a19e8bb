package com.torvibex.app.ext.clash_detection;

import com.torvibex.app.ext.clash_detection.control.ClashDetectionPreferencesPanel;
import com.torvibex.app.ext.clash_detection.control.ControlPanel;
import com.torvibex.app.ext.clash_detection.datatype.ClashDetectionDataType;
import com.torvibex.app.ext.clash_detection.manager.TrajectManager;
import com.torvibex.app.ext.clash_detection.model.Classification;
import com.torvibex.app.ext.clash_detection.slice.SliceComponent;
import com.torvibex.app.ext.clash_detection.slice.publics.ISliceListener;
import com.torvibex.app.framework.AbstractExtension;
import com.torvibex.app.framework.Application;
import com.torvibex.app.framework.workspace.PluginPanel;
import com.torvibex.app.framework.workspace.SideBarArea;
import com.torvibex.app.framework.workspace.SideBarAreaListener;
import com.torvibex.app.framework.workspace.TabArea;
import com.torvibex.app.framework.workspace.Workspace;
import com.torvibex.detection.util.shape.ShapeParameters;
import com.torvibex.orbit.core.coordinate.CRSCoordinate;
import com.torvibex.orbit.core.spath.SPath;
import com.torvibex.tool.action.ToolAction;
import com.torvibex.tool.datakey.DataKey;
import com.torvibex.tool.layout.HorizontalLayout;
import com.torvibex.tool.network.I_Service;
import com.torvibex.tool.preference.PreferenceManager;
import com.torvibex.tool.resource.Resources;
import com.torvibex.tool.setting.Settings;

import java.io.File;
import java.util.Properties;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JToggleButton;

/**
 * The main class of the Clash Detection Extension.
 *
 */
public final class ClashDetectionExtension extends AbstractExtension implements ISliceListener, SideBarAreaListener, ToolAction.Listener {
	
	/** The application. */
	private Application application;
	
	/** The extension name. */
	private String extensionName;
	
	/** The extension id. */
	private String extensionId;
	
	/** The extension type. */
	private String extensionType;
	
	/** The open action. */
	private ToolAction openAction;
	
	/** The tool bar button. */
	private JButton toolBarButton;
	
	/** The control panel. */
	private ControlPanel controlPanel;
	
	/** The side bar area. */
	private SideBarArea sideBarArea;
	
	/** The side bar panel. */
	private PluginPanel sideBarPanel;
	
	/** The tab area. */
	private TabArea tabArea;
	
	/** The slice panel. */
	private PluginPanel slicePanel;
	
	/** The slice component. */
	private SliceComponent sliceComponent;
	
	/** The preferences panel. */
	private ClashDetectionPreferencesPanel preferencesPanel;
	
	/** The preferences plugin panel. */
	private PluginPanel preferencesPluginPanel;
	

	/**
	 * Gets the classifications.
	 *
	 * @return the classifications
	 */
	public final Classification[] getClassifications() {
		// Delegates to the preferences panel, which exists only once openExtension has run;
		// calling this earlier throws a NullPointerException. The other slice and control
		// delegators below have the same precondition.
		return preferencesPanel.getClassifications();
	}
	
	/**
	 * Checks if is mode position shape activated.
	 *
	 * @return true, if is mode position shape activated
	 */
	public final boolean isModePositionShapeActivated() {
		return sliceComponent.isModePositionShapeActivated();
	}
	
	/**
	 * Sets the slice parameters.
	 *
	 * @param slicePaths the slice paths
	 * @param crs the crs
	 */
	public final void setSliceParameters(SPath[] slicePaths, String crs) {
		sliceComponent.setSliceParameters(slicePaths, crs);
	}
	
	/**
	 * Enabled slice component.
	 *
	 * @param enabled the enabled
	 */
	public final void enabledSliceComponent(boolean enabled) {
		sliceComponent.enabledComponents(enabled);
	}
	
	/**
	 * Gets the toggle button position shape.
	 *
	 * @return the toggle button position shape
	 */
	public final JToggleButton getToggleButtonPositionShape() {
		return sliceComponent.getToggleButtonPositionShape();
	}
	
	/**
	 * Gets the extension name.
	 *
	 * @return the extension name
	 */
	public final String getExtensionName() {
		return extensionName;
	}

	/**
	 * Gets the extension type.
	 *
	 * @return the extension type
	 */
	public final String getExtensionType() {
		return extensionType;
	}

	/**
	 * Saves to workspace.
	 *
	 * @param workspacePath the workspace path
	 * @param xmlNode the xml node
	 */
	public final void saveToWorkspace(String workspacePath, DataKey xmlNode) {
		
	}

	/**
	 * Loads from workspace.
	 *
	 * @param workspacePath the workspace path
	 * @param xmlNode the xml node
	 */
	public final void loadFromWorkspace(String workspacePath, DataKey xmlNode) {
		
	}

	/**
	 * Gets the component.
	 *
	 * @param componentType the component type
	 * @return the component
	 */
	public final Object getComponent(String componentType) {
		return null;
	}

	/**
	 * Activate wizard.
	 *
	 * @param wizardId the wizard id
	 */
	public final void activateWizard(String wizardId) {
		
	}

	/**
	 * Does action.
	 *
	 * @param action the action
	 * @param parameters the parameters
	 * @return the object
	 * @throws Exception the exception
	 */
	public final Object doAction(String action, Object... parameters) throws Exception {
		return null;
	}

	/**
	 * Creates the extension.
	 *
	 * @param application the application
	 * @param networkService the network service
	 * @param extensionName the extension name
	 * @param extensionId the extension id
	 * @param extensionType the extension type
	 * @param position the position
	 * @param xmlNode the xml node
	 * @param extractedInfo the extracted info
	 * @throws Exception the exception
	 */
	public final void createExtension(Application application, I_Service networkService, String extensionName, String extensionId, String extensionType, int position, DataKey xmlNode, Properties extractedInfo) throws Exception {
		// Only stores the arguments and builds no UI. openExtension relies on application being
		// set here, because it calls application.doAction and getWorkspace.
		this.application = application;
		this.extensionName=extensionName;
		this.extensionId=extensionId;
		this.extensionType=extensionType;
	}

	/**
	 * Open extension.
	 *
	 * @throws Exception the exception
	 */
	public final void openExtension() throws Exception {
		// toolbar button
		openAction = ToolAction.create("", "clash_detection.open", "Clash Detection", null, this);
		toolBarButton = openAction.createButton();

		// side bar
		sliceComponent = new SliceComponent(this);
		sliceComponent.addSlicePathListener(this);
		controlPanel = new ControlPanel(this);
		tabArea = getWorkspace().getTabArea();
		slicePanel = new PluginPanel(this, sliceComponent.getComponent())
				.setLabel(ControlPanel.CLASH_DETECTION_NAME);
		preferencesPanel = new ClashDetectionPreferencesPanel(this);
		preferencesPluginPanel = new PluginPanel(this, preferencesPanel.getComponent())
				.setShortLabel(ControlPanel.CLASH_DETECTION_LABEL)
				.setLabel(ControlPanel.CLASH_DETECTION_NAME)
				.setIcon(Resources.getImageIcon(Settings.getLanguage("clash_detection.preferences.icon", "prefs_clash.png")));
		sideBarPanel = new PluginPanel(this, controlPanel.getComponent()).copyFromAction(openAction).setShortLabel(
				ControlPanel.CLASH_DETECTION_NAME);
		sideBarArea = getWorkspace().getSidebarArea();

		// add toolbar button
		JPanel panel;
		// If the application provides a toolbar, only the button is placed there. Otherwise the
		// control panel goes straight into the sidebar as the entry point.
		if ((panel = (JPanel) application.doAction("GetToolBar", new Object[0])) != null) {
			panel.add(toolBarButton, HorizontalLayout.place(20));
		} else {
			sideBarArea.addPanel(sideBarPanel);
		}
		// Registered in both branches, so changedVisiblePanel receives sidebar visibility changes
		// whichever entry point is used.
		sideBarArea.addListener(this);
		// Adds the classification editor to the workspace preference panel.
		getWorkspace().getPreferencePanel().addExtractPanel(preferencesPluginPanel,23);
		controlPanel.addPanoramaListeners();
	}

	/**
	 * Close extension.
	 *
	 * @throws Exception the exception
	 */
	public final void closeExtension() throws Exception {
		if (sideBarArea != null) {
			sideBarArea.removeListener(this);
			sideBarArea.removePanel(sideBarPanel);
		}
	}

	/**
	 * Action performed.
	 *
	 * @param action the action
	 */
	public final void actionPerformed(ToolAction action) {
		// The toolbar button opens the control panel in the sidebar.
		if (action == openAction) {
			sideBarArea.addPanel(sideBarPanel);
			sideBarArea.showPanel(sideBarPanel);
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
		return getApplication().getWorkspace();
	}

	/**
	 * Gets the preference manager.
	 *
	 * @return the preference manager
	 */
	public final PreferenceManager getPreferenceManager() {
		return getApplication().getDesktop().getPreferenceManager();
	}

	/**
	 * Gets the shapes directory.
	 *
	 * @return the shapes directory
	 */
	public final File getShapesDirectory() {
		String path;
		// Returns null when no shapes directory is configured for "clearance_clash", so callers
		// must handle a null result.
		if ((path = ShapeParameters.getShapesDirectory("clearance_clash")) == null) {
			return null;
		} else {
			return new File(path);
		}
	}

	@Override
	public final void changedVisiblePanel(SideBarArea sidebarArea, PluginPanel panel, boolean visible) {
		// Only notifications with visible false are acted on; a notification with visible true
		// returns at once.
		if (visible) {
			return;
		}
		// For the extension's own sidebar panel, the slice tab is added and brought to the front,
		// and the control panel selects its initial data set. For any other panel, the
		// classification window is hidden and the slice tab is removed.
		if (panel == sideBarPanel) {
			tabArea.addPanel(slicePanel);
			tabArea.showPanel(slicePanel);
			controlPanel.selectDataSetInComboBoxWhenOpeningSidebarFirstTime();
		} else {
			controlPanel.getExecutePanel().setClassificationWindowInvisible();
			tabArea.removePanel(slicePanel);
		}
	}

	@Override
	public final void activatedPositionShape(boolean isActivated) {
		// Brings the slice tab to the front before the prepare panel refreshes the shape.
		tabArea.showPanel(slicePanel);
		controlPanel.getPreparePanel().refreshShape();
		// The prepare panel's components are switched with the inverse of the activation flag.
		controlPanel.getPreparePanel().setComponentsWhenPositionShapeOnPath(!isActivated);
	}

	@Override
	public final TrajectManager getTrajectManager() {
		return controlPanel.getTrajectManager();
	}

	@Override
	public final SPath getSelectedShape() {
		return controlPanel.getSelectedShapeHit();
	}

	@Override
	public final ClashDetectionDataType getClashDetectionDataType() {
		return controlPanel.getClashDetectionDataType();
	}

	@Override
	public final void refreshSelectedShape() {
		controlPanel.getPreparePanel().refreshShape();
	}

	@Override
	public final void setNewPointOnPath(CRSCoordinate panoPosition) {
		controlPanel.setNewPointOnPath(panoPosition);
	}
	
	/**
	 * Repaint the table if colors have changed.
	 */
	public final void repaintResultsTable() {
		// Called by the preferences panel after every add, update or remove, so the results table
		// repaints with the new classification colours.
		controlPanel.getExecutePanel().repaintResultsTable();
	}
}
