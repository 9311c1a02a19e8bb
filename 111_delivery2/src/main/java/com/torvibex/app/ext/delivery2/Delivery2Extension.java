package com.torvibex.app.ext.delivery2;

import com.torvibex.app.ext.delivery2.control.ControlCenter;
import com.torvibex.app.ext.delivery2.publics.IChangeDataTypeListener2;
import com.torvibex.app.ext.panorama.PanoramaExtensionUtils;
import com.torvibex.app.ext.panorama.datatype.MoMaDataType;
import com.torvibex.app.ext.panorama.project.Project;
import com.torvibex.app.ext.panorama.project.group.GroupProject;
import com.torvibex.app.ext.panorama.publics.IPanoramaExtension;
import com.torvibex.app.ext.panorama.publics.IPanoramaViewer;
import com.torvibex.app.ext.publisher.declaration.ProjectDeclaration;
import com.torvibex.app.framework.AbstractExtension;
import com.torvibex.app.framework.Application;
import com.torvibex.app.framework.workspace.PluginPanel;
import com.torvibex.app.framework.workspace.SideBarArea;
import com.torvibex.app.framework.workspace.SideBarAreaListener;
import com.torvibex.app.framework.workspace.Workspace;
import com.torvibex.orbit.core.render.ViewDefinition;
import com.torvibex.orbitx.uif.task.manager.TaskManager;
import com.torvibex.orbitx.uif.util.UIFDesktop;
import com.torvibex.tool.action.ToolAction;
import com.torvibex.tool.action.ToolActionFactory;
import com.torvibex.tool.datakey.DataKey;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.network.I_Service;
import com.torvibex.tool.setting.Settings;
import com.torvibex.toolx.license.LicenseRequest;

import java.io.File;
import java.util.ArrayList;
import java.util.Properties;

/**
 * 
 * Delivery extension is a delivery manager.
 *
 */
public final class Delivery2Extension extends AbstractExtension implements
		SideBarAreaListener {

	private Application application;
	private String identifier;
	private String extensionDirectoryPath;
	private String extensionType;
	private LicenseRequest licenseRequest;
	private SideBarArea sideBarArea;
	private final ToolAction menuAction;
	private ControlCenter controlCenter;
	private PluginPanel pluginPanel;
	private File deliveryDirectory;
	private boolean panelHidden;
	private ArrayList<IChangeDataTypeListener2> changeDataTypeListeners;

	/**
	 * Constructor
	 */
	public Delivery2Extension() {
		// The menu action is made once. The plugin panel copies its label and settings from it.
		menuAction = ToolActionFactory.create("", "delivery.menu", "Delivery", null, null);
	}

	@Override
	public String getExtensionName() {
		// This name is also the folder name under the user data path, both here and in
		// getPathDirectory. Changing it moves where delivery data is looked for.
		return "delivery";
	}

	@Override
	public String getExtensionType() {
		return extensionType;
	}

	@Override
	public void saveToWorkspace(String uuidString, DataKey dataKey) {
		// Nothing to save
	}

	@Override
	public void loadFromWorkspace(String uuidString, DataKey dataKey) {
		// Nothing to load
	}

	@Override
	public Object getComponent(String identifier) {
		return null;
	}

	@Override
	public void activateWizard(String wizardKey) {
		// Nothing to activate
	}

	@Override
	public Object doAction(String action, Object... parameters) throws Exception {
		return null;
	}

	@Override
	public void createExtension(Application application, I_Service i_Service, String identifier,
			String extensionDirectoryPath, String extensionType, int version, DataKey dataKey, Properties properties)
			throws Exception {

		this.application = application;
		this.identifier = identifier;
		this.extensionDirectoryPath = extensionDirectoryPath;
		this.extensionType = extensionType;

		licenseRequest = new LicenseRequest("277", "Orbit Delivery", null);
		// The listener list is made only in createExtension. Adding or removing listeners before
		// then fails on the null list.
		changeDataTypeListeners = new ArrayList<IChangeDataTypeListener2>();

		// The delivery directory stays null when the user data folder is missing or the subfolder
		// cannot be made. mkdir creates only one level, so the parent must already exist.
		final File userDataDirectory = new File(Settings.replaceMetaMappings(
				"<USERDATAPATH>"));
		if (userDataDirectory.exists()) {
			final File extensionDirectory = new File(userDataDirectory, getExtensionName());
			if (!extensionDirectory.exists()) {
				final boolean created = extensionDirectory.mkdir();
				if (created) {
					deliveryDirectory = extensionDirectory;
				}
			} else {
				deliveryDirectory = extensionDirectory;
			}
		}

		controlCenter = new ControlCenter(this);

		Workspace workspace;
		// The control center must exist before the panel, since the panel wraps its component.
		pluginPanel = new PluginPanel(this, controlCenter.getComponent()).copyFromAction(menuAction)
				.setShortLabel(ControlCenter.DELIVERY_NAME);
		workspace = getWorkspace();
		sideBarArea = workspace.getSidebarArea();
		// The panel is added before this extension starts listening to the sidebar.
		sideBarArea.addPanel(pluginPanel);
		sideBarArea.addListener(this);
	}

	@Override
	public void openExtension() throws Exception {
		// Control center listeners are attached on open, not on create, so nothing reacts before
		// the extension is opened.
		controlCenter.addListeners();
	}

	@Override
	public void closeExtension() throws Exception {
		// Only the sidebar listener and entries tied to this extension are removed. The control
		// center listeners added in openExtension are not touched here.
		sideBarArea.removeListener(this);
		sideBarArea.removePanel(pluginPanel);
		sideBarArea.removeAll(this);
	}

	@Override
	public File getExtensionDirectory() {
		// A new File is built on each call, with no check that the path exists.
		return new File(extensionDirectoryPath);
	}

	/**
	 * Get the application.
	 *
	 * @return the application
	 */
	public Application getApplication() {
		return application;
	}

	/**
	 * Get the desktop.
	 *
	 * @return the desktop
	 */
	public UIFDesktop getDesktop() {
		return getApplication().getDesktop();
	}

	/**
	 * Get the workspace.
	 *
	 * @return the workspace
	 */
	public Workspace getWorkspace() {
		return getApplication().getWorkspace();
	}

	/**
	 * Get the view definition.
	 *
	 * @return view definition
	 */
	public ViewDefinition getViewDefinition() {
		return getDesktop().getViewportComponent2D().getViewDefinition();
	}

	/**
	 * Get the view definition 3D.
	 *
	 * @return view definition 3D
	 */
	public ViewDefinition getViewDefinition3D() {
		return getDesktop().getViewerComponent3D().getViewDefinition();
	}

	/**
	 * Get the delivery directory.
	 *
	 * @return the delivery directory
	 */
	public File getDeliveryDirectory() {
		return deliveryDirectory;
	}

	/**
	 * Get the task management.
	 *
	 * @return the task manager
	 */
	public TaskManager getTaskManager() {
		return getDesktop().getTaskManager();
	}

	/**
	 * Get the path directory.
	 *
	 * @return if the directory exists returns it. If it doesn't, tries to
	 *         create it. If this operation fails then returns <code>null</code>.
	 */
	public File getPathDirectory() {
		// Unlike the delivery directory, this is checked on every call. Because mkdir makes a
		// single level, creation fails, and null is returned, when the delivery folder itself is
		// missing.
		final String path = "<USERDATAPATH>/" + getExtensionName() + "/path";
		final File directory = new File(Settings.replaceMetaMappings(path));
		if (!directory.exists()) {
			final boolean created = directory.mkdir();
			Message.print("Delivery2Extension", "Create path directory '"
					+ directory.getPath() + "' : Created? " + created);
			if (!created) {
				// The creation fails.
				return null;
			}
		}
		return directory;
	}

	/**
	 * Get the panorama viewer.
	 *
	 * @return the panorama viewer
	 */
	public IPanoramaViewer getStructurePanoramaViewer() {
		// The control center is null until createExtension runs, so calls made before that give no
		// viewer.
		if (controlCenter == null) {
			return null;
		}
		return controlCenter.getStructurePanoramaViewer();
	}

	/**
	 * Get the adjusted height from the panorama viewer
	 * @param depth the depth to adjust
	 * @return the height adjusted
	 */
	public double getHeightAdjustment(double depth) {
		// The viewer may be null here, and it is passed on unchanged.
		IPanoramaViewer panoramaViewer;
		panoramaViewer = getStructurePanoramaViewer();
		return MoMaDataType.getHeightAdjustment(panoramaViewer, depth);
	}

	/**
	 * Get the open project.
	 *
	 * @return the open project or <code>null</code> if the panorama viewer is <code>null</code>.
	 * @throws Exception if the panorama viewer fails to return the project
	 */
	public Project getOpenProject() throws Exception {
		final IPanoramaViewer panoramaViewer = getStructurePanoramaViewer();

		// No viewer means no open project, rather than an error.
		if (panoramaViewer == null) {
			return null;
		}

		final Project project = panoramaViewer.getProject();

		return project;

	}

	/**
	 * Find a run or a run-group project from the given name in the panorama.
	 * 
	 * @param projectName the project name
	 * @return If it exists return it. Otherwise returns <code>null</code>.
	 */
	public ProjectDeclaration findRunGroup(String projectName) throws Exception {
		final IPanoramaViewer panoramaViewer = getStructurePanoramaViewer();
		if (panoramaViewer == null) {
			return null;
		}
		final ProjectDeclaration project = panoramaViewer.findProject(projectName);
		return project;
	}

	/**
	 * Find a run from the given name in the panorama.
	 * 
	 * @param projectName the project name
	 * @return If it exists return it. Otherwise returns <code>null</code>.
	 */
	public ProjectDeclaration findRun(String projectName) throws Exception {
		final IPanoramaViewer panoramaViewer = getStructurePanoramaViewer();
		if (panoramaViewer == null) {
			return null;
		}
		final ProjectDeclaration project = panoramaViewer.findRun(projectName);
		return project;
	}

	/**
	 * Get a run from the given name in the panorama.
	 * 
	 * @param projectName the run name
	 * @return If it exists returns it. Otherwise returns <code>null</code>.
	 */
	public Project getRun(String projectName) {
		// Unlike findRun, failures are logged here and turned into null instead of being thrown.
		try {
			final IPanoramaViewer panoramaViewer = getStructurePanoramaViewer();
			if (panoramaViewer == null) {
				return null;
			}
			final Project project = panoramaViewer.getRun(projectName);
			return project;
		} catch (Exception e) {
			Message.printError("Delivery2Extension", e, "Error while get Mapping Resource from panorama");
		}
		return null;
	}

	/**
	 * Find a run from the panoramas.
	 * 
	 * @param projectDeclaration the project declaration
	 * @return If it exists returns it. Otherwise returns <code>null</code>.
	 */
	public Project getRun(ProjectDeclaration projectDeclaration) {
		try {
			// The first panorama that holds the run wins, so the order of the extensions decides
			// which copy is returned. An exception from any viewer ends the search, is logged, and
			// gives null.
			final IPanoramaExtension[] extensions = getPanoramaExtensions();
			for (int i = 0; i < extensions.length; i++) {
				final IPanoramaExtension extension = extensions[i];
				final IPanoramaViewer panoramaViewer = extension.getPanoramaViewer();
				final Project project = panoramaViewer.getRun(projectDeclaration.getProjectFile());
				if (project != null) {
					return project;
				}
			}
			return null;
		} catch (Exception e) {
			Message.printError("Delivery2Extension", e, "Error while get Mapping Resource from panoramas");
		}
		return null;
	}

	/**
	 * Get the run-group resource from the panoramas.
	 * 
	 * @param projectDeclaration the project declaration
	 * @return The project if exists or <code>null</code>.
	 */
	public Project getRunGroup(ProjectDeclaration projectDeclaration) {
		try {
			// As in getRun, the first panorama holding the project wins, and any exception ends
			// the search with null.
			final IPanoramaExtension[] extensions = getPanoramaExtensions();
			for (int i = 0; i < extensions.length; i++) {
				final IPanoramaExtension extension = extensions[i];
				final IPanoramaViewer panoramaViewer = extension.getPanoramaViewer();
				final Project project = panoramaViewer.getProject(projectDeclaration
						.getProjectFile());
				if (project != null) {
					return project;
				}
			}
			return null;
		} catch (Exception e) {
			Message.printError("Delivery2Extension", e, "Error while get run-group from panoramas");
		}
		return null;
	}

	/**
	 * Get the runs of the given run-group.
	 * 
	 * @param runGroupResource the run-group resource
	 * @return the runs of the run-group, or an empty array if the resource,
	 *         the panorama viewer or the run-group project is missing.
	 */
	public Project[] getRuns(ProjectDeclaration runGroupResource) throws Exception {
		// Each missing piece gives an empty array rather than null, so callers can loop over the
		// result directly.
		if (runGroupResource == null) {
			return new Project[0];
		}
		final IPanoramaViewer panoramaViewer = getStructurePanoramaViewer();
		if (panoramaViewer == null) {
			return new Project[0];
		}
		final Project runGroupProject = panoramaViewer
				.getProject(runGroupResource.getProjectFile());
		if (runGroupProject == null) {
			return new Project[0];
		}
		// The declaration must point at a run-group project. Any other project type makes this
		// cast throw, and the exception reaches the caller.
		final GroupProject projectLoaded = (GroupProject) runGroupProject.getType();
		final Project[] resources = projectLoaded.getRuns();
		return resources;
	}

	/**
	 * Get the panorama extensions.
	 * 
	 * @return the panorama extensions
	 */
	public IPanoramaExtension[] getPanoramaExtensions() {
		return PanoramaExtensionUtils.getPanoramaExtensions(application);
	}

	/**
	 * Check if the given name is a delivered run.
	 *
	 * @param name the run name
	 * @return the boolean of deliveryRun in control center
	 */
	public boolean isDeliveryRun(String name) {
		// This and the following delivery list methods pass straight to the control center. They
		// fail if called before createExtension.
		return controlCenter.isDeliveryRun(name);
	}

	/**
	 * Add the given run to the delivery run list.
	 *
	 * @param runResource the run resource
	 */
	public void addDeliveryRun(ProjectDeclaration runResource) {
		controlCenter.addDeliveryRun(runResource);
	}

	/**
	 * Add the given runs to the delivery run list.
	 *
	 * @param selectedResources the run resources
	 */
	public void addDeliveryRuns(ProjectDeclaration[] selectedResources) {
		controlCenter.addDeliveryRuns(selectedResources);
	}

	/**
	 * Remove the given run to the delivery run list.
	 *
	 * @param runResource the run resource
	 */
	public void removeDeliveryRun(ProjectDeclaration runResource) {
		controlCenter.removeDeliveryRun(runResource);
	}

	/**
	 * Remove the given runs from the delivery run list.
	 *
	 * @param selectedResources the run resources
	 */
	public void removeDeliveryRuns(ProjectDeclaration[] selectedResources) {
		controlCenter.removeDeliveryRuns(selectedResources);
	}

	/**
	 * Check if the given name is a delivered run-group.
	 *
	 * @param name the run-group name
	 * @return the boolean of delivery run-group in control center
	 */
	public boolean isDeliveryRunGroup(String name) {
		return controlCenter.isDeliveryRunGroup(name);
	}

	/**
	 * Add the given run-group to the delivery run-group list.
	 *
	 * @param runGroupResource the run-group resource
	 */
	public void addDeliveryRunGroup(ProjectDeclaration runGroupResource) {
		controlCenter.addDeliveryRunGroup(runGroupResource);
	}

	/**
	 * Remove the given run-group to the delivery run-group list.
	 *
	 * @param runGroupResource the run-group resource
	 */
	public void removeDeliveryRunGroup(ProjectDeclaration runGroupResource) {
		controlCenter.removeDeliveryRunGroup(runGroupResource);
	}

	/**
	 * Remove runs and run-groups from delivery.
	 */
	public void clearDeliveryLists() {
		controlCenter.clearDeliveryLists();
	}

	/**
	 * Check if the delivery run list and the run-groups list are not empty.
	 *
	 * @return the boolean of if (has delivery run list not empty or has delivery
	 *         run-group list not empty)
	 */
	public boolean hasDeliveryLists() {
		return controlCenter.hasDeliveryLists();
	}

	/**
	 * Check if the delivery data type is choose in the control center.
	 *
	 * @return the boolean is delivery data type is choose
	 */
	public boolean hasDeliveryDataType() {
		return controlCenter.hasDeliveryDataType();
	}

	@Override
	public void changedVisiblePanel(SideBarArea sideBarArea, PluginPanel pluginPanel,
			boolean visible) {
		// Showing this panel clears the hidden flag. Hides of other extensions' panels are ignored.
		if (visible) {
			if (this.pluginPanel == pluginPanel) {
				panelHidden = false;
			}
			return;
		}
		if (this.pluginPanel == pluginPanel) {
			// Only the first hide after a show turns the control center panels off. Showing this
			// panel sets panelHidden back to false, so repeated hides in a row do nothing here.
			if (panelHidden) {
				return;
			}
			panelHidden = true;
			controlCenter.setPanels(false);
		}
	}

	/**
	 * Add a change data type listener
	 * @param listener the listener to add
	 */
	public void addChangeDataTypeListener(IChangeDataTypeListener2 listener) {
		changeDataTypeListeners.add(listener);
	}

	/**
	 * Remove a change data type listener
	 * @param listener the listener to remove
	 */
	public void removeChangeDataTypeListener(IChangeDataTypeListener2 listener) {
		changeDataTypeListeners.remove(listener);

	}

	/**
	 * Inform all the change data type listener.
	 * @param add the value passed on to each listener
	 */
	public void informChangeDataTypeListeners(boolean add) {
		// Listeners are called from a snapshot. A listener may then add or remove listeners during
		// the call without breaking the iteration.
		final IChangeDataTypeListener2[] listeners = changeDataTypeListeners
				.toArray(new IChangeDataTypeListener2[0]);
		for (IChangeDataTypeListener2 listener : listeners) {
			listener.changeDataType2(add);
		}
	}

}
