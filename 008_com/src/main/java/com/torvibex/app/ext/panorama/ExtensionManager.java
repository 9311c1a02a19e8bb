package com.torvibex.app.ext.panorama;

import com.torvibex.app.edl.module.client.ModuleServer;
import com.torvibex.app.edl.util.UserLevel;
import com.torvibex.app.ext.mapping.MappingExtension;
import com.torvibex.app.ext.mapping.MappingManager;
import com.torvibex.app.ext.mapping.client.ImagePixelPreferencesListener;
import com.torvibex.app.ext.mapping.client.ImagePixelPreferencesManager;
import com.torvibex.app.ext.mapping.client.MappingPreferencesListener;
import com.torvibex.app.ext.mapping.client.MappingPreferencesManager;
import com.torvibex.app.ext.mapping.client.RearrangeView;
import com.torvibex.app.ext.mapping.license_restrictions.DataLicenseTypeRestrictions;
import com.torvibex.app.ext.mapping.metadata.CalculatedInfo;
import com.torvibex.app.ext.mapping.util.MappingUtil;
import com.torvibex.app.ext.mapping.util.underground.UndergroundUtil;
import com.torvibex.app.ext.mapping.wizard.IMappingWizardListener;
import com.torvibex.app.ext.panorama.client.MappingSidebar;
import com.torvibex.app.ext.panorama.client.PanoramaViewer;
import com.torvibex.app.ext.panorama.datatype.MoMaDataType;
import com.torvibex.app.ext.panorama.project.Project;
import com.torvibex.app.ext.panorama.project.ProjectChecks;
import com.torvibex.app.ext.panorama.project.ProjectManager;
import com.torvibex.app.ext.panorama.project.wizard.ChooseRunStep;
import com.torvibex.app.ext.panorama.publics.IPanoramaExtension;
import com.torvibex.app.ext.panorama.publics.IPanoramaViewer;
import com.torvibex.app.ext.panorama.util.consolidation.ManageImagesAtConsolidation;
import com.torvibex.app.ext.panorama.util.detection.PixelsManager;
import com.torvibex.app.ext.panorama.util.optimize.OptimizeRun;
import com.torvibex.app.ext.panorama.util.underground.UndergroundTab;
import com.torvibex.app.ext.publisher.declaration.ProjectDeclaration;
import com.torvibex.app.framework.AbstractExtension;
import com.torvibex.app.framework.AppExtension;
import com.torvibex.app.framework.Application;
import com.torvibex.app.framework.workspace.DefaultSideBarArea;
import com.torvibex.app.framework.workspace.PluginPanel;
import com.torvibex.app.framework.workspace.Workspace;
import com.torvibex.detection.util.mask.MaskParameters;
import com.torvibex.orbit.core.coordinate.CRSCoordinate;
import com.torvibex.orbit.core.coordinate.Coordinate;
import com.torvibex.orbit.core.dataset.DataSetGroup;
import com.torvibex.orbit.core.dataset.DataSetLocation;
import com.torvibex.orbit.core.model.definition.ModelDefinition;
import com.torvibex.orbit.core.object.SpatialInformationObject;
import com.torvibex.orbit.core.object.spatial.SpatialBounds;
import com.torvibex.orbit.core.object.spatial.SpatialObject;
import com.torvibex.orbit.system.client.I_DataSet;
import com.torvibex.orbit.system.client.I_OrbitClient;
import com.torvibex.orbitx.pointcloud.datatype.PointCloudDataType;
import com.torvibex.orbitx.pointcloud.datatype.PointCloudLayer;
import com.torvibex.orbitx.pointcloud.model.PointCloudSelectionParameters;
import com.torvibex.orbitx.pointcloud.model.StandardAttributes;
import com.torvibex.orbitx.uif.application.UsesDataSets;
import com.torvibex.orbitx.uif.cloud_upload.manager.CloudUploadManager;
import com.torvibex.orbitx.uif.dataseteditor.DataSetEditor;
import com.torvibex.orbitx.uif.datasetlist.DataSetItem;
import com.torvibex.orbitx.uif.datasetlist.DataSetList;
import com.torvibex.orbitx.uif.mapping.IMappingDownListener;
import com.torvibex.orbitx.uif.objectinspector.ObjectInspector;
import com.torvibex.orbitx.uif.resourcebrowser.ResourceBrowser;
import com.torvibex.orbitx.uif.resourcebrowser.resource.Resource;
import com.torvibex.orbitx.uif.resourcebrowser.resource.ResourceLocation;
import com.torvibex.orbitx.uif.selection.ObjectList;
import com.torvibex.orbitx.uif.selection.ObjectListListener;
import com.torvibex.orbitx.uif.selection.ObjectWrapper;
import com.torvibex.orbitx.uif.util.UIFDesktop;
import com.torvibex.orbitx.uif.viewer.Viewer;
import com.torvibex.orbitx.uif.viewer.measure2.PointMeasurement;
import com.torvibex.orbitx.uif.viewer.viewing.ViewingPointCloudSelectionListener;
import com.torvibex.orbitx.uif.viewport.I_ViewportComponent;
import com.torvibex.orbitx.uif.viewport.KeyboardManager;
import com.torvibex.orbitx.uif.viewport.NavigationKeystrokeWizard;
import com.torvibex.orbitx.uif.viewport.standard.SelectFunction;
import com.torvibex.orbitx.uif.viewport.standard.StandardFunctionGroup;
import com.torvibex.tool.Numbers;
import com.torvibex.tool.Strings;
import com.torvibex.tool.datakey.DataKey;
import com.torvibex.tool.dialog.MessageDialog;
import com.torvibex.tool.layout.HorizontalLayout;
import com.torvibex.tool.login.ServerLogin;
import com.torvibex.tool.mapping.MoMaNames;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.network.I_Service;
import com.torvibex.tool.resource.Resources;
import com.torvibex.tool.setting.Settings;
import com.torvibex.tool.ui.OrbitComponents;
import com.torvibex.tool.wizard2.StandardWizard;
import com.torvibex.tool.wizard2.tree.WizardDeclaration;
import com.torvibex.tool.wizard2.tree.WizardGroup;
import com.torvibex.toolx.license.LicenseRequest;

import java.awt.Color;
import java.awt.Component;
import java.io.File;
import java.util.ArrayList;
import java.util.Properties;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

/**
 * This class acts as the ExtensionManager for the Panorama Extension.
 */
public final class ExtensionManager extends AbstractExtension implements MappingManager.Context, ImagePixelPreferencesListener, 
	MappingPreferencesListener, IMappingWizardListener, PanoramaViewer.Context, ProjectManager.Context, IPanoramaExtension, AppExtension,
	UsesDataSets, DataSetList.DropFileExtensionListener, IMappingDownListener, ObjectListListener, ViewingPointCloudSelectionListener,
	StandardWizard.Context
{
	/** The UserLevel of this plugin. */
	private UserLevel userLevel;

	/** The application running this extension. */
	private Application application;

	/** The DataKey that holds the settings of the extension. */
	private DataKey dataKey;

	/** The extensionName of this extension. */
	private String extensionName;

	/** The server used by the extension. */
	private I_Service extensionServer;

	/** The path of the home directory of this extension. */
	private String extensionHome;

	/** The extension type */
	private String extensionType;
	
	/** The workspace project file. */
	private String projectFilePath;

	/** The (manager) LicenseRequest of this plugin. */
	private LicenseRequest licenseRequest;

	/** The MappingManager. */
	private MappingManager mappingManager;

	/** The MappingExtension. */
	private MappingExtension mappingExtension;

	/** The contents of the 'configuration.ini' file. */
	private Properties properties;
	
	/** The panorama viewer. */
	private PanoramaViewer panoramaViewer;

	/** The project label. */
	private JLabel projectLabel;

	/** The panorama tab panel. */
	private PluginPanel panoramaTab;

	/** The extension user interface. */
	private MappingSidebar mappingSidebar;

	/** The sidebar panel. */
	private PluginPanel sidebarPanel;

	/** The underground tab user interface. */
	private UndergroundTab undergroundTab;

	/** The underground tab. */
	private PluginPanel undergroundPanel;
	
	/**
	 * The data type of the currently open project, or null when none is open. openProjectDataType
	 * sets it, while closeProjectDataType and openWorkspaceProject clear it. The project getters,
	 * the wizard states and the photo and time-range lookups all read it.
	 */
	private MoMaDataType projectDataType;
	
	/** The preferences panel. */
	private PluginPanel preferencesPanel;
	
	/** WizardDeclaration: mapping resource optimization. */
	private WizardDeclaration optimizeWizard;

	/** WizardDeclaration: mapping resource editing. */
	private WizardDeclaration editWizard;

	/** WizardDeclaration: mapping resource closure. */
	private WizardDeclaration closeWizard;
	
	/** WizardDeclaration: ProcessImagery. */
	private WizardDeclaration processImageryWizard;

	/** WizardDeclaration: GenerateData. */
	private WizardDeclaration generateDataWizard;

	/**
	 * Creates a new ExtensionManager object.
	 */
	public ExtensionManager()
	{
	}

	/**
	 * Returns the desktop.
	 */
	@Override
	public final UIFDesktop getDesktop()
	{
		return application.getDesktop();
	}

	/**
	 * Returns the workspace.
	 * @return Workspace
	 */
	public final Workspace getWorkspace()
	{
		return application.getWorkspace();
	}
	
	@Override
	public final MappingSidebar getMappingSidebar()
	{
		return mappingSidebar;
	}
	
	public final KeyboardManager getKeyboardManager()
	{
		return getDesktop().getKeyboardManager();
	}
	
	/**
	 * Opens a new project.
	 * @param	projFile			The project to open.
	 * @param 	visibleDataSetNames	The list of name of visible datasets.
	 * @throws	Exception
	 */
	private void openProjectWithList(String projFile, ArrayList<String> visibleDataSetNames) throws Exception
	{
		I_OrbitClient orbitClient = getOrbitClient();
		openProjectDataType(projFile, orbitClient, visibleDataSetNames);
	}
	
	/**
	 * Creates the viewer.
	 */
	private void createViewer()
	{
		try
		{
			Message.print("ExtensionManager", "Creating the panorama viewer");
			
			// The configuration is read once and cached. A missing or unreadable file yields an
			// empty Properties, so the viewer never receives null.
			if (properties == null)
			{
				// The file resolves to config/configuration.ini under the extension home, so
				// extensionHome must already be set.
				File propFile = new File(extensionHome, "/config/configuration.ini");
				properties = Resources.getProperties(propFile.getPath());
				
				if (properties == null)
					properties = new Properties();
			}
			
			// This one object serves as three of the viewer's contexts.
			panoramaViewer = new PanoramaViewer(this, properties, null, getDesktop(), this, this);
			
			// A project path recorded earlier is opened as soon as the viewer exists.
			if (projectFilePath != null)
				openWorkspaceProject(projectFilePath, null);
			
			// Fill the first action panel
			{
				JPanel panel = OrbitComponents.createPanel(new HorizontalLayout(0, 0.5F));
				
				panel.add(panoramaViewer.getAction("select"));
				panel.add(panoramaViewer.getAction("focus"), HorizontalLayout.place(5));
				panel.add(panoramaViewer.getAction("clear"), HorizontalLayout.place(5));
		
				// Fill the second action panel
				JPanel panel2 = OrbitComponents.createPanel(new HorizontalLayout(0, 0.5F));
				
				// A label of spaces indents the second panel.
				panel2.add(OrbitComponents.createLabel("       "));
				panel2.add(panoramaViewer.getAction("gammaSlider"), HorizontalLayout.place(10));
				
				// The timer actions are offered only in debug mode.
				if (Settings.isDebug())
				{
					panel2.add(panoramaViewer.getAction("with_timer"), HorizontalLayout.place(10));
					panel2.add(panoramaViewer.getAction("without_timer"), HorizontalLayout.place(10));
					panel2.add(panoramaViewer.getAction("with_timer_panorama"), HorizontalLayout.place(10));
					panel2.add(panoramaViewer.getAction("without_timer_panorama"), HorizontalLayout.place(10));
				}
				
				// Each action panel is emptied before it is filled, so a repeated call replaces
				// the actions instead of adding a second set.
				panoramaViewer.getActionPanel1().removeAll();
				panoramaViewer.getActionPanel1().add(panel);
				panoramaViewer.getActionPanel2().removeAll();
				panoramaViewer.getActionPanel2().add(panel2);
			}
			
			// Fill the fourth action panel
			{
				projectLabel = OrbitComponents.createLabel();
				
				projectLabel.setBorder(new EmptyBorder(0, 0, 0, 5));
				
				panoramaViewer.getActionPanel4().removeAll();
				panoramaViewer.getActionPanel4().add(projectLabel);
			}
			
			// Add the preferences panel
			preferencesPanel = new PluginPanel(this, panoramaViewer.getPreferencesPanel().getComponent())
				.setShortLabel(getMappingLanguage("preferences.short_label", "Mobile"))
				.setLabel(getMappingLanguage("preferences.label", "Mobile Mapping"))
				.setIcon(getMappingIcon("preferences.icon", Settings.getLanguage("ext_panorama.preferences.icon", "prefs_panorama.png")));
		}
		catch (Exception e)
		{
			// Failures are only logged. panoramaViewer, projectLabel or preferencesPanel can then
			// be null, and getViewer and getPanoramaViewer return null.
			Message.printError("ExtensionManager", e, "Error while creating the viewer");
		}
	}
	
	/**
	 * Creates a new Extension.
	 * @param  application			An instance of the running application.
	 * @param  extensionServer		The server hosting the extension.
	 * @param  typeName				The name of the Extension that has to be created.
	 * @param  dir					The home directory of the extension.
	 * @param  serverHome			The type of the extension.
	 * @param  userLevel			The user level.
	 * @param  data					A DataKey holding the properties of the Extension.
	 * @param  configuration		A Properties object holding the configuration of the tool/plugin.
	 * @throws Exception			If this Extension could not be created.
	 */
	public final void createExtension(Application application, I_Service extensionServer, String typeName, String dir, String serverHome, int userLevel, DataKey data, Properties configuration) throws Exception
	{
		// application must be assigned before anything else. getDesktop, getWorkspace and
		// getOrbitClient all dereference it.
		this.application = application;
		this.dataKey = data;
		
		Message.print("ExtensionManager", "The properties of the panorama extension are:");
		
		if (data != null)
			data.print();

		// Create the system module server
		this.extensionServer = extensionServer;
		
		ModuleServer msrvr = new ModuleServer(this.extensionServer);
		
		this.extensionName = typeName;
		this.extensionHome = dir;
		
		Message.print("ExtensionManager", "Home directory is " + dir);
		
		this.extensionType = serverHome;

		// Set user level
		this.userLevel = new UserLevel(userLevel);

		Message.print("ExtensionManager", "UserLevel is " + this.userLevel.getName());
		
		// Create the MappingManager
		mappingManager = new MappingManager(dataKey);
		
		// Get the Mobile Mapping license
		try
		{
			// The 'manager' license is requested first. Only if that request throws is the
			// 'feature extraction' license tried. When both throw, licenseRequest stays null, and
			// openExtension, loadFromWorkspace and saveToWorkspace then return at once, so no tab,
			// sidebar or wizards are created.
			licenseRequest = new LicenseRequest("217", "Orbit Mobile Mapping", null);
			LicenseRestriction.setLicenseRequest(licenseRequest, true);
			
			Message.print("ExtensionManager", "Found the 'manager' license of the panorama extension");
		}
		catch (Exception e)
		{
			Message.printWarning("ExtensionManager", "Failed to load the 'manager' license of the panorama extension");
			
			// Get the Mobile Mapping feature extraction license
			try
			{
				licenseRequest = new LicenseRequest("278", "Orbit Mobile Mapping", null);
				LicenseRestriction.setLicenseRequest(licenseRequest, false);
				
				Message.print("ExtensionManager", "Found the 'feature extraction' license of the panorama extension");
			}
			catch (Exception e2)
			{
				Message.printWarning("ExtensionManager", "Failed to load the 'feature extraction' license of the panorama extension");
				licenseRequest = null;
			}
		}
		
		// Create the panorama viewer if not already exists
		if (panoramaViewer == null)
			createViewer();
		
		// Add the DataSetListener to the OrbitClient
		application.getOrbitClient().addDataSetListener(new DataSetListener()
		{
			public void connectedDataSetServer(DataSetGroup group)
			{
			}
			
			public void disconnectedDataSetServer(DataSetGroup group)
			{
			}
			
			public void openedDataSet(I_DataSet dataSet)
			{
			}
			
			public void closedDataSet(String dataSet)
			{
				// Only dataset closing is acted on. Closing the project's Panorama dataset closes
				// the whole project.
				closedDataSetCheck(dataSet);
			}

			public void renamedDataSet(String oldDataSet, String newDataSet)
			{
			}
		});
		
		// These registrations deliver the mapping-down, point cloud selection and object selection
		// callbacks handled further below.
		getDesktop().getMappingManager().addDownListener(this);
		getDesktop().getViewingManager().addPointCloudSelectionListener(this);
		
		getDesktop().getSelectedObjectList().addListener(this);
	}
	
	/**
	 * Initializes the Extension.
	 * @throws Exception If this Extension could not be opened.
	 */
	public final void openExtension() throws Exception
	{
		// Check if mapping for out user?
		if (licenseRequest == null)
			return;
		
		// Add Mobile Mapping preferences
		int index = mappingManager.getPreferenceIndex();
		// preferencesPanel and panoramaViewer are built in createViewer. Both are null here if
		// viewer creation failed.
		getWorkspace().getPreferencePanel().addManagePanel(preferencesPanel, index);
			
		// Add the tab panel
		String label = getMappingLanguage("tab.name", "Mobile Mapping");
		
		panoramaTab = new PluginPanel(this, panoramaViewer.getComponent())
			.setLabel(label);
		
		// Add the sidebar panel
		mappingSidebar = new MappingSidebar(this);
		
		String sidelabel = getMappingLanguage("sidebar.name", "Mobile Mapping");
		
		sidebarPanel = new PluginPanel(this, mappingSidebar.getComponent())
			.setLabel(sidelabel);
		
		getWorkspace().getSidebarArea().addPanel(sidebarPanel);
		
		undergroundTab = new UndergroundTab(panoramaViewer);
		
		String undergroundlabel = Settings.getLanguage("ext_panorama.underground.tab.name", "Underground");
		undergroundPanel = new PluginPanel(this, undergroundTab.getComponent()).setLabel(undergroundlabel);
		
		// Add wizard
		UserLevel userLevel = this.userLevel;
		WizardGroup wizardGroup = getWorkspace().getDefaultWizardGroup();
		
		// Import-upload mode declares the same wizards as normal mode, except that
		// GenerateDataMappingResource is never declared there. Administrators get the full set,
		// operators only the close wizard, and lower levels none.
		if (!getDesktop().isImportUpload())
		{
			if (userLevel.atLeast(UserLevel.ADMINISTRATOR))
			{
				optimizeWizard = new WizardDeclaration(extensionName, wizardGroup, "OptimizeMappingResource", Settings.getLanguage("ext_panorama.mapping_resource.optimize.username", "Import & Process Mapping Resource"));
				editWizard = new WizardDeclaration(extensionName, wizardGroup, "EditMappingResource", Settings.getLanguage("ext_panorama.mapping_resource.edit.username", "Edit Mapping Resource"));
				closeWizard = new WizardDeclaration(extensionName, wizardGroup, "CloseMappingResource", Settings.getLanguage("ext_panorama.mapping_resource.close.username", "Close Mapping Resource"));
				processImageryWizard = new WizardDeclaration(extensionName, wizardGroup, "ProcessImageryMappingResource", Settings.getLanguage("ext_panorama.mapping_resource.process.imagery.username", "Process Imagery Mapping Resource"));
				generateDataWizard = new WizardDeclaration(extensionName, wizardGroup, "GenerateDataMappingResource", getMappingDescription() + " - " + Settings.getLanguage("ext_panorama.mapping_resource.generate.data.username", "Generate Data Mapping Resource"));
			}
			else if (userLevel.atLeast(UserLevel.OPERATOR))
			{
				closeWizard = new WizardDeclaration(extensionName, wizardGroup, "CloseMappingResource", Settings.getLanguage("ext_panorama.mapping_resource.close.username", "Close Mapping Resource"));
			}
			
			// The wizards start disabled until a project is open. setProjectLabel repeats this
			// update whenever the project name is set.
			updateWizardStates();
		}
		else
		{
			if (userLevel.atLeast(UserLevel.ADMINISTRATOR))
			{
				optimizeWizard = new WizardDeclaration(extensionName, wizardGroup, "OptimizeMappingResource", Settings.getLanguage("ext_panorama.mapping_resource.optimize.username", "Import & Process Mapping Resource"));
				editWizard = new WizardDeclaration(extensionName, wizardGroup, "EditMappingResource", Settings.getLanguage("ext_panorama.mapping_resource.edit.username", "Edit Mapping Resource"));
				closeWizard = new WizardDeclaration(extensionName, wizardGroup, "CloseMappingResource", Settings.getLanguage("ext_panorama.mapping_resource.close.username", "Close Mapping Resource"));
				processImageryWizard = new WizardDeclaration(extensionName, wizardGroup, "ProcessImageryMappingResource", Settings.getLanguage("ext_panorama.mapping_resource.process.imagery.username", "Process Imagery Mapping Resource"));
			}
			else if (userLevel.atLeast(UserLevel.OPERATOR))
			{
				closeWizard = new WizardDeclaration(extensionName, wizardGroup, "CloseMappingResource", Settings.getLanguage("ext_panorama.mapping_resource.close.username", "Close Mapping Resource"));
			}
			
			updateWizardStates();
		}
		
		// initialize default mask directory
		MaskParameters.fillUserMaskDirectory(getExtensionHome().getName());
		
		// Ensure the catalog gets its tasks
		if (panoramaViewer != null)
			panoramaViewer.prepareTaskManager();
		
		// The mapping extension is told which mapping type's component to show. Without a mapping
		// extension, this step and the wizard listener below are skipped.
		MappingExtension extension = getMappingExtension();
		
		if (extension != null)
			extension.setExtensionComponentVisible(getMappingType());

		getDesktop().getDataSetList().addDropFileExtensionListener(this);
		MappingPreferencesManager.addMappingPreferencesListener(this);
		ImagePixelPreferencesManager.addImagePixelPreferencesListener(this);
		
		if (getMappingExtension() != null)
			getMappingExtension().addWizardListener(getMappingType(), this);
	}
	
	/**
	 * Closes the extension.
	 * @throws Exception Throws if there are any errors while closing.
	 */
	public final void closeExtension() throws Exception
	{
	}
	
	/**
	 * Enables and disables the mapping wizards.
	 */
	private void updateWizardStates()
	{
		try
		{
			// Every declared wizard is disabled first, so none stays enabled from an earlier
			// project. Wizards never declared for this user level are null and are skipped
			// throughout.
			Message.print("ExtensionManager", "Enable/disable the 'mapping' wizards");
			
			// Disable the wizards by default
			if (optimizeWizard != null)
				optimizeWizard.setEnabled(false);
			
			if (editWizard != null)
				editWizard.setEnabled(false);
			
			if (closeWizard != null)
				closeWizard.setEnabled(false);
			
			if (processImageryWizard != null)
				processImageryWizard.setEnabled(false);
			
			if (generateDataWizard != null)
				generateDataWizard.setEnabled(false);
			
			// Without an open project, all wizards remain disabled.
			if (projectDataType == null || projectDataType.getProject() == null)
				return;
			
			Project project = projectDataType.getProject();
			
			if (optimizeWizard != null)
			{
				// The optimize wizard needs something to optimize in the project. Edit and close
				// need only an open project.
				boolean optimisable = OptimizeRun.hasOptimizeObjects(project);
				optimizeWizard.setEnabled(optimisable);
			}
			
			if (editWizard != null)
				editWizard.setEnabled(true);
			
			if (closeWizard != null)
				closeWizard.setEnabled(true);
			
			if (processImageryWizard != null)
			{
				// Imagery processing is unavailable for version-1 projects. Otherwise it needs at
				// least one of the Panorama and Planar datasets.
				if (project.isVersion1())
				{
					processImageryWizard.setEnabled(false);
				}
				else
				{
					I_DataSet dataSet1 = project.getDataSet("Panorama");
					I_DataSet dataSet2 = project.getDataSet("Planar");
					
					if (dataSet1 == null && dataSet2 == null)
						processImageryWizard.setEnabled(false);
					else
						processImageryWizard.setEnabled(true);
				}
			}
			
			// generateDataWizard is declared only for administrators outside import-upload mode,
			// so for everyone else the method ends here.
			if (generateDataWizard == null)
				return;
			
			I_DataSet pcDataSet = project.getDataSet("PointCloud");
			I_DataSet panoDataSet = project.getDataSet("Panorama");
			I_DataSet planarDataSet = project.getDataSet("Planar");
			
			// Any one of the PointCloud, Panorama or Planar datasets is enough to generate data.
			if (pcDataSet != null || panoDataSet != null || planarDataSet != null)
				generateDataWizard.setEnabled(true);
			else
				generateDataWizard.setEnabled(false);
		}
		catch (Exception e)
		{
			Message.printError("ExtensionManager", e, "Error while enabled/disabled the 'mapping' wizards");
		}
	}
	
	@Override
	public final String getExtensionName()
	{
		return extensionName;
	}
	
	/**
	 * Returns the extension type.
	 * @return String
	 */
	public final String getExtensionType()
	{
		return extensionType;
	}
	
	/**
	 * This method is called by the framework whenever it loads
	 * a workspace.
	 * @param workspacePath	The path of the workspace.
	 * @param data			The DataKey containing the project properties.
	 */
	public final void loadFromWorkspace(String workspacePath, DataKey data)
	{
		// Check if mapping for out user?
		if (licenseRequest == null)
			return;
		
		// Close any open project
		closeOpenProject();
		// The previous project is closed and the recorded path cleared before the new workspace is
		// read. A workspace without mapping data therefore leaves no project open.
		projectFilePath = null;
		
		// Load workspace data
		if (data == null)
			return;
		
		// Mapping settings live under a child named by mappingManager.getWorkspaceName(). Without
		// that child, nothing more is loaded.
		DataKey mappingDataKey = data.getChild(mappingManager.getWorkspaceName());
		
		if (mappingDataKey == null)
			return;
			
		// Load the project
		DataKey projKey = mappingDataKey.getChild("ProjectFile");
		String projFileName;
		
		// A missing or blank ProjectFile entry leaves projectFilePath null, and no project is
		// opened. Otherwise the stored path is resolved against the workspace location.
		if ((projKey != null) && ((projFileName = projKey.getValue()) != null) && (projFileName.trim().length() > 0))
		{
			projectFilePath = application.makeAbsoluteFromWorkspace(workspacePath, projKey.getValue());	
		}
		
		Message.print("ExtensionManager", mappingManager.getWorkspaceName()+" : Workspace project file = " + projectFilePath);
		
		if (projectFilePath != null)
		{
			// Open this project
			ArrayList<String> list = null;
			
			DataKey visible = mappingDataKey.getChild("VisibleDataSets");
			
			if (visible != null)
			{
				String value = visible.getValue();
				
				if (value != null)
					list = Strings.splitAsList(value, ";");
				
				// Names are split on ";", so "a;b" gives [a, b]. An empty list is treated like a
				// missing one: null is passed on, meaning there is no list.
				if (list != null && list.size() == 0)
					list = null;
			}
			
			openWorkspaceProject(projectFilePath, list);
			
			// The label is set only if the open succeeded. openWorkspaceProject logs failures
			// rather than throwing.
			if (projectDataType != null)
			{
				Project project = projectDataType.getProject();
				
				if (project != null)
					setProjectName(project.getDeclaration().getName());
			}
		}		
		
		// The name of the extension that contains the DataSets to
		// show in the viewer
		DataKey ext = mappingDataKey.getChild("DataSetsVisibleExtension");
		
		if (ext != null)
		{
			String value = ext.getValue();
			
			// panoramaViewer must exist here. The value is applied whether or not a project was
			// opened.
			if (value != null)
				panoramaViewer.getObjectOverlayUpdater().setDataSetsVisibleExtension(value);
		}
	}
	
	/**
	 * This method is called by the framework whenever it saves
	 * a workspace.
	 * @param workspacePath	The path of the workspace.
	 * @param data			The DataKey into which the project properties are saved.
	 */
	public final void saveToWorkspace(String workspacePath, DataKey data)
	{
		// Check if mapping for out user?
		if (licenseRequest == null)
			return;
		
		// Save workspace data
		DataKey mappingDataKey = data.getChild(mappingManager.getWorkspaceName());
		
		// An existing mapping child is reused, otherwise one is added. Unlike loadFromWorkspace,
		// data must not be null.
		if (mappingDataKey == null)
			mappingDataKey = data.addChild(new DataKey(mappingManager.getWorkspaceName(), ""));
		
		// Save the location of the project
		Project project = (projectDataType == null) ? null : projectDataType.getProject();
			
		if (project != null)
		{
			// The project path is stored relative to the workspace, the inverse of
			// makeAbsoluteFromWorkspace in loadFromWorkspace.
			String rfile = application.makeRelativeToWorkspace(workspacePath, project.getProjectFile().getPath());
			DataKey projKey = mappingDataKey.addChild(new DataKey("ProjectFile", ""+rfile));
			ArrayList<String> list = projectDataType.getVisibleDataSets();
			
			// An empty list is not written, since loadFromWorkspace would read it back as no list.
			// Names are joined with ";", e.g. [a, b] becomes "a;b".
			if (list.size() > 0)
			{
				String value = Strings.joinList(list, ";");
				DataKey visible = mappingDataKey.addChild(new DataKey("VisibleDataSets", value));
			}
		}
		
		// The name of the extension that contains the DataSets to
		// show in the viewer
		String ext = panoramaViewer.getObjectOverlayUpdater().getDataSetsVisibleExtension();
		
		if (ext != null)
			mappingDataKey.addChild(new DataKey("DataSetsVisibleExtension", ext));
	}

	/**
	 * Returns the Application.
	 * @return Application
	 */
	@Override
	public final Application getApplication()
	{
		return application;
	}
	
	/**
	 * Returns the system server used by this extension.
	 * @return I_Service
	 */
	@Override
	public final I_Service getExtensionServer()
	{
		return extensionServer;
	}
	
	/**
	 * Returns the extension home directory as a File.
	 * @return File
	 */
	@Override
	public final File getExtensionHome()
	{
		// extensionHome must have been set by createExtension. Each call returns a new File.
		return new File(extensionHome);
	}
	
	public final Object getComponent(String name)
	{
		// Only "ViewerGroup" yields a component, and name must not be null.
		if (name.equals("ViewerGroup"))
			return panoramaViewer;
		
		return null;
	}

	/**
	 * Activates an action with the given name.
	 * @param name The name of the action to be activated.
	 * @param params Parameter
	 * @throws Exception Throws if there are any errors while activating the action.
	 * @return Object
	 */
	public final Object doAction(String name, Object... params) throws Exception
	{
		return DefaultSideBarArea.checkAction(name, getWorkspace(), sidebarPanel);
	}
	
	public final void activateWizard(String wizard)
	{
		// wizard must not be null. The optimize, close, imagery and generate-data wizards run only
		// when declared and enabled for the current user and project. The others always run.
		if (wizard.equals("OpenMappingResource"))
		{
			panoramaViewer.openRun();
		}
		else if (wizard.equals("CloseMappingResource"))
		{
			if (closeWizard != null && closeWizard.isEnabled())
				panoramaViewer.closeRun();
		}
		else if (wizard.equals("ImportMappingResource"))
		{
			panoramaViewer.importRun();
		}
		else if (wizard.equals("AddMappingResource"))
		{
			panoramaViewer.addRun(null);
		}
		else if (wizard.equals("OptimizeMappingResource"))
		{
			if (optimizeWizard != null && optimizeWizard.isEnabled())
				panoramaViewer.optimizeRun();
		}
		else if (wizard.equals("EditMappingResource"))
		{
			panoramaViewer.editRun(false, null, false);
		}
		else if (wizard.equals("RemoveMappingResource"))
		{
			panoramaViewer.removeRun();
		}
		else if (wizard.equals("ProcessImageryMappingResource"))
		{
			if (processImageryWizard != null && processImageryWizard.isEnabled())
				panoramaViewer.processImageryRun();
		}
		else if (wizard.equals("GenerateDataMappingResource"))
		{
			if (generateDataWizard != null && generateDataWizard.isEnabled())
				panoramaViewer.generateDataMappingResource();
		}
	}
	
	@Override
	public final void openWizard(String wizard, String pageName)
	{
		activateWizard(wizard);
		
		if (pageName == null)
			return;
		
		// Only the generate-data wizard supports a start page, and only "Template".
		if (wizard.equals("GenerateDataMappingResource"))
		{
			if (pageName.equals("Template"))
				panoramaViewer.showTemplateStep();
		}
	}
	
	/**
	 * Sets the text in the project label.
	 * @param text The text to be set on the label.
	 */
	public final void setProjectLabel(String text)
	{
		projectLabel.setText(text);
		
		// Setting the label also recalculates the wizard states and repaints the wizard tree, so
		// every caller of setProjectName refreshes the wizards as well. projectLabel must exist,
		// which needs createViewer to have succeeded.
		updateWizardStates();
		
		// Ensure the workspace wizards are updated
		getWorkspace().repaintWizardTree();
	}
	
	/**
	 * Returns the PanoramaViewer component.
	 * @return PanoramaViewer
	 */
	private PanoramaViewer getViewer()
	{
		if (panoramaViewer == null)
			createViewer();
		
		return panoramaViewer;
	}
	
	/**
	 * Opens the given project, closing the currently open project first
	 * unless it is the same one.
	 * @param projectPath			The path of the project file.
	 * @param visibleDataSetNames	The list of name of visible datasets.
	 */
	private void openWorkspaceProject(String projectPath, ArrayList<String> visibleDataSetNames)
	{
		try
		{
			if (projectDataType != null)
			{
				Project oldProject = projectDataType.getProject();
				
				if (oldProject != null)
				{
					// Reopening the same project file does nothing. The paths are compared
					// ignoring case.
					if (oldProject.getProjectFile().getPath().equalsIgnoreCase(projectPath))
						return;
					
					// Close viewers and close the project
					panoramaViewer.closeAllViewers();
					// The viewers are closed before the group. projectDataType is cleared before
					// listeners are informed, so they see no project open between the old and the
					// new one.
					projectDataType.closeGroup();
					projectDataType = null;
					
					// Enable/disable components as required
					panoramaViewer.informProjectListeners();
					panoramaViewer.enabledComponents();
				}
			}
			
			openProjectWithList(projectPath, visibleDataSetNames);
		}
		catch (Exception e)
		{
			// Failures are logged, not thrown. Callers must check projectDataType to learn whether
			// the open worked.
			Message.printError("ExtensionManager", e, "Error while opening project '"+projectPath+"'");
		}
	}
	
	private void closeOpenProject()
	{
		try
		{
			Project oldProject = getProject();
			
			if (oldProject != null)
			{
				File projectFile = oldProject.getProjectFile();
				
				// A project without a project file is not closed here.
				if (projectFile != null)
				{
					Message.print("ExtensionManager", "Closing the current project");
					panoramaViewer.closeCurrentProject();
				}
			}
		}
		catch (Exception e)
		{
			Message.printError("ExtensionManager", e, "Error while closing project");
		}
	}
	
	/**
	 * Checks whether a dataset closed might be the panorama photo dataset.
	 * @param name The name of the closed dataset.
	 */
	protected final void closedDataSetCheck(String name)
	{
		if (projectDataType != null)
		{
			I_DataSet panoDataSet = null;
			
			try
			{
				// An exception from this lookup leaves panoDataSet null, and the project stays
				// open.
				panoDataSet = projectDataType.getProject().getType().getDataSet("Panorama");
			}
			catch (Exception e)
			{
				Message.printError("ExtensionManager", e, "Error while getting dataset");
			}
			
			// Dataset names are compared ignoring case. Once the project's Panorama dataset is
			// closed, its viewers and data type are closed too.
			if (panoDataSet != null && panoDataSet.getDataSetName().equalsIgnoreCase(name))
			{
				Message.printWarning("ExtensionManager", "The panorama photo dataset has been closed, so we close the current Mapping Resource");
				panoramaViewer.closeAllViewers();
				closeProjectDataType();
			}
		}
	}
	
// public interface StandardWizard.Context
	
	/**
	 * Shows the given wizard at the given location
	 * as a popup menu.
	 * @param	wizard	The wizard that has to be shown.
	 * @param	comp	The component used as location indication, or null if the wizard has to be closed.
	 */
	@Override
	public final void showWizard(StandardWizard wizard, JComponent comp)
	{
		// A null component means the wizard is closing. The catalog is told about the workspace's
		// current wizard before setWizard(null) clears it, so this order must be kept.
		if (comp == null)
		{
			// Close the wizard
			if (panoramaViewer != null)
				panoramaViewer.informCatalogWhenClosingWizard(getWorkspace().getWizard());
			
			getWorkspace().setWizard(null);
			// Keystrokes are added on show and removed on close for the same navigation component,
			// so each show needs a matching close.
			NavigationKeystrokeWizard.removeKeystrokes(getKeyboardManager(), wizard.getNavigationComponent());
		}
		else
		{
			// Show the wizard
			getWorkspace().setWizard(wizard);
			NavigationKeystrokeWizard.addKeystrokes(getKeyboardManager(), wizard.getNavigationComponent());
		}
	}
	
	/**
	 * Returns whether the given wizard is showing or not.
	 * @param	wizard	The wizard.
	 */
	@Override
	public final boolean isShowingWizard(StandardWizard wizard, JComponent comp)
	{
		// This is an identity comparison with the workspace's current wizard; comp is not
		// consulted.
		if (getWorkspace().getWizard() == wizard)
			return true;
		
		return false;
	}
	
	/**
	 * Declares an extra width for the specified wizard, when in
	 * extended mode.
	 * @param	wizard	The wizard.
	 * @param	width	The width of the wizard when in extended mode.
	 */
	public final void setExtendedWizardWidth(StandardWizard wizard, int width)
	{
	}

	/**
	 * Shows the ObjectInspector window.
	 * @param panoramaViewer The panorama viewer component requesting the ObjectInspector.
	 */
	@Override
	public final void showObjectInspector(PanoramaViewer panoramaViewer)
	{
		ObjectInspector oi = getDesktop().getObjectInspector();
		
		if (oi != null && oi.getWindow() != null)
			oi.getWindow().getWindow().setVisible(true);
	}
	
	/**
	 * Returns the MainViewportComponent.
	 * @param panoramaViewer The panorama viewer component requesting the MainViewportComponent.
	 * @return I_ViewportComponent
	 */
	@Override
	public final I_ViewportComponent getMainViewportComponent(PanoramaViewer panoramaViewer)
	{
		return application.getViewManager().getViewportComponent();
	}

	/**
	 * Returns the active DataSetEditor of this application.
	 * @param panoramaViewer The panorama viewer component requesting the DataSetEditor.
	 * @return DataSetEditor
	 */
	@Override
	public final DataSetEditor getDataSetEditor(PanoramaViewer panoramaViewer)
	{
		return getDesktop().getDataSetEditor();
	}
	
	/**
	 * Returns an array with the visible and active DataSets
	 * inspected by the SelectionFunction.
	 * @param panoramaViewer The panorama viewer component requesting the DataSets.
	 * @return I_DataSet[]
	 */
	@Override
	public final I_DataSet[] getSelectionDataSets(PanoramaViewer panoramaViewer)
	{
		SelectFunction f = null;
		StandardFunctionGroup sfg = getDesktop().getStandardFunctionGroup();
		
		// An empty array, never null, is returned when there is no function group or select
		// function.
		if (sfg == null)
			return new I_DataSet[0];
		
		f = sfg.getSelectFunction();
		
		if (f == null)
			return new I_DataSet[0];
		
		DataSetItem[] dataSetItems = f.getSelectionDataSets();
		
		// The result holds one dataset per selection item, in the same order.
		I_DataSet[] dataSets = new I_DataSet[dataSetItems.length];
		
		for (int i=0; i<dataSetItems.length; i++)
			dataSets[i] = dataSetItems[i].getDataSet();
		
		return dataSets;
	}

	/**
	 * This method is in order to customize the new added entity in the
	 * DataSetEditor.
	 * @param msp		The PanoramaViewer that is used.
	 * @param dataSet	The DataSet in which the entity is added.
	 * @param modelDef	The ModelDefinition of the added entity.
	 * @param entity	The added entity to customize.
	 * @param pointOnObject The location of the intersection point
	 * 		  (or null if not available)
	 * @return boolean	Returns true if the model could be customized; false if
	 * 			 		the model should be removed from the DataSet.
	 */
	@Override
	public final boolean customizeNewObject(PanoramaViewer msp, I_DataSet dataSet,
		ModelDefinition modelDef, SpatialInformationObject entity, PointMeasurement pointOnObject)
	{
		// If you don't want the model to be added, return false
		return true;
	}
	
	/**
	 * This method is called whenever the user has made a selection
	 * and generates an image of the selection.
	 * @param msp			The PanoramaViewer that is used.
	 * @param orbitViewer	The orbitViewer component.
	 * @return boolean		Returns false if this method is not implemented.
	 */
	@Override
	public final boolean requestSnapshot(PanoramaViewer msp, Viewer orbitViewer)
	{
		// Return false if no implementation is given
		return false;
	}
	
	/**
	 * This method is in order to make custom measurements.
	 * @param msp	The PanoramaViewer that is used.
	 * @return boolean	Returns true if a custom measurement has been performed,
	 * 					false otherwise.
	 */
	@Override
	public final boolean measure(PanoramaViewer msp)
	{
		// Return false if no custom measurement has been made
		return false;
	}
	
	/**
	 * This method is in order to determine if a measurement is in progress.
	 * @param msp	The PanoramaViewer that is used.
	 * @return boolean	Returns true if a measurement is in progress,
	 * 					false otherwise.
	 */
	@Override
	public final boolean isMeasuring(PanoramaViewer msp)
	{
		return false;
	}
	
	/**
	 * This method returns the root directory of the Mapping Resources.
	 * @return File	The production root directory or null if this is not available.
	 */
	@Override
	public final File getProductionRootDirectory()
	{
		return null;
	}
	
	/**
	 * Opens a project.
	 * @param	path		The location of the project.
	 * @param	orbitClient	The OrbitClient of the catalog.
	 * @param	visibleDataSets	The 'active' list of visible datasets from the workspace, or null
	 * 							if there is no list.
	 */
	@Override
	public final MoMaDataType openProjectDataType(String path, I_OrbitClient orbitClient, ArrayList<String> visibleDataSets) throws Exception
	{
		// Open the project
		projectDataType = MoMaDataType.openProject(path, application, extensionServer, extensionName, this, panoramaViewer, visibleDataSets);
		
		// Set the default render parameters
		projectDataType.getPanoramaRenderParameters().setShowCloseButton(false);
		// Each project opens with the point cloud layer hidden and without a close button on the
		// panorama.
		projectDataType.getPointCloudRenderParameters().setVisible(false);
		projectDataType.getPointCloudRenderParameters().setFillDepthBuffer(panoramaViewer.getFillDepthBufferDefault());
		
		// Get the vertical offset range of the object overlay
		double dmin = Numbers.getDouble(projectDataType.getProject().getProjectProperties().getProperty("data2d.overlay.min.offset"), -5.0);
		// If the project properties lack the offset keys, the overlay range defaults to -5.0
		// through 5.0.
		double dmax = Numbers.getDouble(projectDataType.getProject().getProjectProperties().getProperty("data2d.overlay.max.offset"), 5.0);
		
		panoramaViewer.getObjectOverlayParameters().setVerticalOffsetRange(dmin, dmax);
		// The tab is added on every open and removed by closeProjectDataType. panoramaTab is built
		// in openExtension, so that must have run.
		getWorkspace().getTabArea().addPanel(panoramaTab);
		
		// Enable/disable components as required
		panoramaViewer.informProjectListeners();
		// Listeners are informed only after projectDataType was assigned above, so they see the
		// new project.
		panoramaViewer.enabledComponents();
		panoramaViewer.setMeasureControlPanel(projectDataType.getProject());
		
		// Set the required tabs and panels
		setUndergroundTab();
		
		// Show the list of deleted photos in the manage cameras panel, if available
		ManageImagesAtConsolidation manageImageryPanel = panoramaViewer.getManageImagesAtConsolidation();
		
		// The deleted-images list is filled only when the viewer provides that panel.
		if (manageImageryPanel != null)
			manageImageryPanel.fillInTheListWithDeletedImages();
		
		// If the pixel config file is not yet present -> create it
		PixelsManager.setImagePixelConfigFiles(projectDataType.getProject(), getExtensionHome());
		
		// projectDataType is assigned before all later steps. If any of them throws, the exception
		// propagates with projectDataType already pointing at the new project.
		return projectDataType;
	}

	/**
	 * This method requests that the specified group is closed.
	 */
	@Override
	public final void closeProjectDataType()
	{
		if (projectDataType != null)
		{
			// getProject() must be non-null whenever projectDataType is set, or this log line
			// throws.
			Message.print("ExtensionManager", "Closing project '"+projectDataType.getProject().getProjectFileName()+"'");
			
			try
			{
				projectDataType.closeGroup();
			}
			catch (Exception e)
			{
				Message.printError("ExtensionManager", e, "Error while closing project");
			}
			
			// projectDataType is cleared even when closeGroup throws, so no half-closed project is
			// kept.
			projectDataType = null;
		}
		
		if (panoramaViewer != null)
		{
			// The tab is removed before listeners and the mapping manager hear of the close. All
			// of this needs the viewer.
			getWorkspace().getTabArea().removePanel(panoramaTab);
			// Inform project listeners
			panoramaViewer.informProjectListeners();
			// Inform Mapping Manager that the project has been closed
			getDesktop().getMappingManager().projectClosed(getMappingType());
			// Activate all components again
			panoramaViewer.enabledComponents();
		}
	}
	
	/**
	 * This method returns the MoMaDataType for managing the panorama view.
	 * @return	MoMaDataType
	 */
	@Override
	public final MoMaDataType getProjectDataType()
	{
		return projectDataType;
	}

	/**
	 * This method returns the ProjectManager, if there is one.
	 * @return	ProjectManager
	 */
	@Override
	public final ProjectManager getProjectManager()
	{
		// null when no project is open.
		if (projectDataType == null)
			return null;
		
		return projectDataType.getProject().getManager();
	}

	/**
	 * This method returns the project currently open.
	 * @return	Project
	 */
	@Override
	public final Project getProject()
	{
		if (projectDataType == null)
			return null;
		
		return projectDataType.getProject();
	}
	
	/**
	 * Returns the PluginPanel associated to the panorama tab.
	 * @return PluginPanel
	 */
	@Override
	public final PluginPanel getPanoramaTab()
	{
		return panoramaTab;
	}
	
// public interface ProjectManager.Context
	
	/**
	 * This method is used in order to add an existing DataSet to the
	 * current application.
	 * @param resType	The type of managing resource of the DataSet to add.
	 * @param dataSet	The name of DataSet that has to be added.
	 * @throws Exception Throws if any errors occur while adding the resource type.
	 */
	@Override
	public final void addDataSet(String resType, String dataSet) throws Exception
	{
		ResourceBrowser browser = getDesktop().getResourceBrowser();
		
		browser.getWorkspaceList().add(new Resource(resType));
	}
	
	/**
	 * This method is used in order to add an existing DataSet to the
	 * current application.
	 * @param resType	The type of managing resource of the DataSet to add.
	 * @param dataSet	The name of DataSet that has to be added.
	 * @param location	The location of where the DataSet has to be added.
	 * @param userName	Username of the connection.
	 * @param userPassword	Password of the connection.
	 * @param databaseName	The name of the database.
	 * @throws Exception Throws if any errors occur while adding the resource type.
	 */
	@Override
	public final void addDataSet(String resType, String dataSet, DataSetLocation location, String userName, String userPassword, String databaseName) throws Exception
	{
		// Without a location, no connection is attempted. An existing server for the location is
		// reused, and a connection with the given credentials is opened only when none is found.
		if (location != null)
		{
			// First find DataSetServer, if not found, then connect
			DataSetGroup server = getDesktop().getOrbitClient().findDataSetServer(location);
			
			// Connect to server
			if (server == null)
			{
				Message.print("ExtensionManager", "Connecting to dataset server " + location);
				
				getDesktop().getOrbitClient().openDataSetServer(location, userName, userPassword, databaseName);
			}
		}
		
		ResourceBrowser browser = getDesktop().getResourceBrowser();
		
		browser.getWorkspaceList().add(new Resource(dataSet, "", "", resType, new ResourceLocation(location)));
	}
	
	/**
	 * This method requests that the name of the current run is set.
	 * @param name	The name of the current project.
	 */
	@Override
	public final void setProjectName(String name)
	{
		setProjectLabel(name);
	}
	
	/**
	 * This method returns the properties DataKey of this panorama extension.
	 * @return	The properties DataKey of the panorama extension.
	 */
	@Override
	public final DataKey getExtensionProperties()
	{
		return dataKey;
	}
	
	/**
	 * This opens the preferences window.
	 */
	@Override
	public final void showPanoramaPreferencesPanel()
	{
		getWorkspace().getPreferencePanel().showPanel(preferencesPanel);
	}
	
	/**
	 * Returns the MappingExtension.
	 */
	private MappingExtension getMappingExtension()
	{
		if (mappingExtension == null)
		{
			// The found extension is cached. While none exists, every call searches again and logs
			// the warning again.
			mappingExtension = (MappingExtension)getApplication().findExtension(MappingExtension.class);
			
			if (mappingExtension == null)
				Message.printWarning("ExtensionManager", "No 'Mapping Extension'");
		}
		
		return mappingExtension;
	}
	
	/**
	 * Returns whether this extension is the 'primary' MappingExtension.
	 */
	private boolean isDefaultMappingExtension()
	{
		MappingExtension ex = getMappingExtension();
		
		if (ex == null)
			return false;
		
		String pname = ex.getDefaultExtension();
		
		// This extension is primary when the mapping extension's default names this mapping type.
		if (pname != null && pname.equals(getMappingType()))
			return true;
		
		return false;
	}

	/**
	 * Returns whether the extension listens to coupling ObjectViewChangedEvents.
	 */
	@Override
	public final boolean canSyncViews()
	{
		MappingExtension ext = getMappingExtension();
		
		if (ext == null)
			return false;
		
		return ext.canSyncViews();
	}

	/**
	 * Returns whether the extension listens to coupling ObjectMapChangedEvents.
	 */
	@Override
	public final boolean canSyncMaps()
	{
		MappingExtension ext = getMappingExtension();
		
		if (ext == null)
			return false;
		
		return ext.canSyncMaps();
	}
	
	/**
	 * Returns whether the extension listens to scene view changes when no new position has been selected.
	 */
	@Override
	public final boolean canFollowZoom()
	{
		MappingExtension ext = getMappingExtension();
		
		if (ext == null)
			return false;
		
		return ext.canFollowZoom();
	}

	/**
	 * Returns whether the panorama extension can force an equal zoom.
	 */
	@Override
	public final boolean canForceEqualZoom()
	{
		MappingExtension ext = getMappingExtension();
		
		if (ext == null)
			return false;
		
		return ext.canForceEqualZoom();
	}

	/**
	 * Returns how the extension wants to show its views in the tab.
	 */
	@Override
	public final String showViewsInTab()
	{
		MappingExtension ext = getMappingExtension();
		
		// "horizontal" is the layout used without a mapping extension.
		if (ext == null)
			return "horizontal";
		
		return ext.showViewsInTab();
	}
	
	/**
	 * Returns whether the viewing direction can be displayed.
	 */
	@Override
	public final boolean canDisplayViewingDirection()
	{
		MappingExtension ext = getMappingExtension();
		
		if (ext == null)
			return false;
		
		return ext.canDisplayViewingDirection();
	}

	/**
	 * Returns whether the current view can be rearranged to one of the panorama extension views.
	 */
	@Override
	public final boolean canRearrangeViews()
	{
		MappingExtension ext = getMappingExtension();
		
		if (ext == null)
			return false;
		
		return ext.canRearrangeViews();
	}
	
	/**
	 * Rearranges the views through the MappingExtension.
	 * @param	list	How to rearrange the views.
	 */
	@Override
	public final void setRearrangeViews(ArrayList<RearrangeView> list)
	{
		MappingExtension ext = getMappingExtension();
		
		if (ext != null)
			ext.setRearrangeViews(getMappingType(), list);
	}
	
	@Override
	public final void setMaximizeOrRestoreView(Component view)
	{
		MappingExtension ext = getMappingExtension();
		if (ext != null)
			ext.setMaximizeOrRestoreView(view);
	}
	
	/**
	 * Returns whether the rearranged views are maximized.
	 * @return false when there is no MappingExtension.
	 */
	@Override
	public final boolean isRearrangeViewsMaximized()
	{
		MappingExtension ext = getMappingExtension();
		
		if (ext != null)
			return ext.isRearrangeViewsMaximized();
		else
			return false;
	}
	
	@Override
	public final JButton getReattachButton()
	{
		MappingExtension ext = getMappingExtension();
		
		if (ext != null)
			return ext.getReattachButton();
		else
			return null;
	}
	
	/**
	 * Returns whether to show the pixels of the depth strip.
	 */
	@Override
	public final boolean showImagePixels()
	{
		MappingExtension ext = getMappingExtension();

		if (ext == null)
			return false;

		return ext.showImagePixels();
	}

	/**
	 * Returns whether to show the pixels with tags.
	 */
	@Override
	public final boolean showTagsImagePixels()
	{
		MappingExtension ext = getMappingExtension();
		
		// Unlike the other flags, tags are shown by default when there is no mapping extension.
		if (ext == null)
			return true;
		
		return ext.showTagsImagePixels();
	}
	
	/**
	 * Returns the color of the pixels, if shown at depth strip or images.
	 */
	@Override
	public final Color getImagePixelColor()
	{
		MappingExtension ext = getMappingExtension();
		
		if (ext == null)
			return ImagePixelPreferencesManager.DEFAULT_IMAGE_PIXEL_COLOR;
		
		return ext.getImagePixelColor();
	}

	/**
	 * Returns whether to show the segmentation as colored image  in the Mapping views.
	 */
	@Override
	public final boolean showSegmentations()
	{
		MappingExtension ext = getMappingExtension();
		
		if (ext == null)
			return false;
		
		return ext.showSegmentations();
	}
	
	/**
	 * Returns the color of the segmentation points in the Mapping views.
	 */
	@Override
	public final Color getSegmentationColor()
	{
		MappingExtension ext = getMappingExtension();
		
		if (ext == null)
			return ImagePixelPreferencesManager.DEFAULT_SEGMENTATION_COLOR;
		
		return ext.getSegmentationColor();
	}
	
	/**
	 * Returns the transparency of the segmentation points in the Mapping views.
	 */
	@Override
	public final double getSegmentationTransparency()
	{
		MappingExtension ext = getMappingExtension();
		
		// Without a mapping extension, segmentation transparency falls back to 0.2.
		if (ext == null)
			return 0.2;
		
		return ext.getSegmentationTransparency();
	}

	/**
	 * Returns whether the blurring extension is available.
	 */
	@Override
	public final boolean isBlurAndEraseExtensionAvailable()
	{
		MappingExtension ext = getMappingExtension();
		
		if (ext == null)
			return false;
		
		return ext.isBlurringAvailable();
	}

	/**
	 * Return whether the dataset may be already opened when we open an Mapping Resource.
	 * @param dataSet The type of dataset that we would like to open.
	 * @return true if it may be open and false otherwise.
	 */
	@Override
	public final boolean isVisibleAtOpenMappingResource(String dataSet)
	{
		MappingExtension ext = getMappingExtension();
		
		if (ext == null)
			return false;
		
		return ext.isVisibleAtOpenMappingResource(dataSet);
	}
	
	@Override
	public final I_OrbitClient getOrbitClient()
	{
		return getDesktop().getViewport().getOrbitClient();
	}
	
	@Override
	public final I_DataSet addDataSet(Project project, String resourceType, String dataSetName) throws Exception
	{
		addDataSet(resourceType, dataSetName);
		return getOrbitClient().findDataSet(resourceType);
	}
	
	@Override
	public final ServerLogin getServerLogin()
	{	
		return application.getServerLogin();
	}
	
	/**
	 * This method returns no MoMaDataType.
	 * @return	null
	 */
	@Override
	public final MoMaDataType getMoMaDataType()
	{
		// Always null. The open project's data type comes from getProjectDataType.
		return null;
	}
	
	/**
	 * This method returns the I_PanoramaViewer component.
	 * @return	I_PanoramaViewer
	 */
	@Override
	public final IPanoramaViewer getPanoramaViewer()
	{
		// The viewer is created on first use. The result is null if creation failed.
		if (panoramaViewer == null)
			createViewer();
		
		return panoramaViewer;
	}

	public final boolean hasOpenedDataSet(String dataSetName)
	{
		if (projectDataType != null)
		{
			if (projectDataType.hasOpenedDataSet(dataSetName))
				return true;
		}
		
		return false;
	}
	
	public final boolean isDataSetVisible(String name)
	{
		return panoramaViewer.getObjectOverlayUpdater().isDataSetVisible(name);
	}

	public final void setDataSetVisible(String name, boolean value)
	{
		panoramaViewer.getObjectOverlayUpdater().setDataSetVisible(name, value);
	}

	@Override
	public final String getMappingType()
	{
		return mappingManager.getMappingType();
	}

	@Override
	public final String getMappingDescription()
	{
		return mappingManager.getMappingDescription();
	}

	@Override
	public final String getPackageName()
	{
		return mappingManager.getPackageName();
	}

	@Override
	public final boolean isMobileMapping()
	{
		return mappingManager.isMobileMapping();
	}

	@Override
	public final boolean isUASMapping()
	{
		return mappingManager.isUASMapping();
	}

	@Override
	public final boolean isIndoorMapping()
	{
		return mappingManager.isIndoorMapping();
	}

	@Override
	public final boolean isObliqueMapping()
	{
		return mappingManager.isObliqueMapping();
	}

	@Override
	public final boolean isTerrestrialMapping()
	{
		return mappingManager.isTerrestrialMapping();
	}

	@Override
	public final String getMappingLanguage(String key, String defaultValue)
	{
		return mappingManager.getMappingLanguage(key, defaultValue);
	}

	public final ImageIcon getMappingIcon(String key, String defaultValue)
	{
		return mappingManager.getMappingIcon(key, defaultValue);
	}

	@Override
	public final boolean checkMappingType(File mapDirectory)
	{
		return mappingManager.checkMappingType(mapDirectory);
	}
	
	/**
	 * Return whether this panorama extension allows to open the import process wizard.
	 * @return true if it allows to open this wizard else false.
	 */
	@Override
	public final boolean canOpenImportProcessWizard()
	{
		// Import and process are allowed exactly when the optimize wizard is declared and enabled.
		// That means an administrator with an optimisable project open.
		if (optimizeWizard != null && optimizeWizard.isEnabled())
			return true;
		
		return false;
	}
	
	/**
	 * Opens a mapping resource file.
	 * @param filename The file of the mapping resource.
	 * @return true when the file could be opened else false.
	 */
	private boolean openMappingResourceFile(String filename)
	{
		try
		{
			// Check if this is a compatible data type
			File file = new File(filename);
			File mapParent = file.getParentFile();
			
			// The run is identified by its directory. The dropped file's parent must pass the data
			// license check, and its name becomes the run name used below.
			if (!DataLicenseTypeRestrictions.checkMappingDirectory(mapParent))
			{
				Message.printError("ExtensionManager", "Invalid project directory");
				return false;
			}
			
			// Currently open dataTypes
			PanoramaViewer msp = (PanoramaViewer)getPanoramaViewer();
			
			// When the viewer refuses another run, the drop still counts as handled, so true is
			// returned without opening anything.
			if (!msp.canOpenAnotherRun())
				return true;
			
			ProjectDeclaration[] declarations = msp.getRuns();
			String runName =  mapParent.getName();
			String oldProject = msp.isNameRunAlreadyInUse(declarations, runName);
			String oldProject2 = msp.isLocationRunAlreadyInUse(declarations, file.getPath());
			Message.print("ExtensionManager", "Is name Mapping Resource already in use = " + oldProject);
			Message.print("ExtensionManager", "Is location Mapping Resource already in use = " + oldProject2);
			
			// Four outcomes follow from the two lookups. If both name and location are in use, the
			// run is already declared, so it is only opened, unless it is the current project. If
			// only the name is in use, the file is passed to addRun(file). If neither is in use, a
			// new declaration is built, added and opened, then handed to the optimize wizard. If
			// only the location is in use, false is returned.
			if (oldProject != null && oldProject2 != null)
			{
				// Just open the Mapping Resource
				Message.print("ExtensionManager", "Open Mapping Resource");
				
				if (!ChooseRunStep.isCurrentProject(msp, file))
				{
					msp.openRun(file.getAbsolutePath(), true, false, true);
					return true;
				}
				else
				{
					// There is no action for this case!
					Message.print("ExtensionManager", "Mapping Resource is already open");
					return true;
				}
			}
			else if (oldProject != null)
			{
				// The name exists already, but from different project
				Message.print("ExtensionManager", "Replace Mapping Resource");
				msp.addRun(file);
				return true;
			}
			else if (oldProject == null && oldProject2 == null)
			{
				// The name and location do not exists yet
				// Must add the Mapping Resource first
				Message.print("ExtensionManager", "Add Mapping Resource and Open Mapping Resource");
				// The new declaration stores the file path under the key "ProjectFile" and takes
				// the directory name as its run name.
				Properties prj = new Properties();
				prj.setProperty("ProjectFile", file.getPath());
				ProjectDeclaration projDecl = new ProjectDeclaration(runName, prj);
				Message.print("ExtensionManager", "Adding declaration");
				msp.addRun(projDecl, true);
				
				// Open the Mapping Resource
				Project project = ChooseRunStep.openProject(msp, projDecl, true, false);
				
				// The log entry and the optimize wizard follow only a successful open. If
				// openProject returns null, true is still returned.
				if (project != null)
				{
					// Store the symbol for an import object in the mapping resource file
					String userName = msp.getContext().getApplication().getUserLoginName();
					MappingUtil.writeAddLogObject(project.getProjectDirectory(), userName);
					
					// Open the OptimizeRun wizard
					openWizard("OptimizeMappingResource", null);
				}
				
				return true;
			}
			else
			{
				return false;
			}
		}
		catch (Exception e)
		{
			Message.printError("ExtensionManager", e, "Error while open Mapping Resource when drop file.");
			return false;
		}
	}

	/**
	 * Import and open a *.omr file when dropped on the dataset window.
	 * @param filename The file that has been dropped.
	 * @return True if we should continue handling the file, false if we need to stop it.
	 */
	public final boolean dropFile(String filename)
	{
		try
		{
			// Open a mapping resource.
			if (filename != null && MoMaNames.endsWithOmrFile(filename))
			{
				// An .omr file is taken by this extension only when its properties match the
				// mapping type of mappingManager. The checks run in a fixed order and the first
				// match wins. A file matching none is refused with false.
				Properties props = Resources.getProperties(filename);
				boolean opened;
				
				if (mappingManager.isIndoorMapping() && CloudUploadManager.checkIndoorMapping(props))
				{
					Message.print("ExtensionManager", "Open INDOOR Mapping Resource");
					opened = openMappingResourceFile(filename);
				}
				else if (mappingManager.isUASMapping() && CloudUploadManager.checkUASMapping(props))
				{
					Message.print("ExtensionManager", "Open UAS Mapping Resource");
					opened = openMappingResourceFile(filename);
				}
				else if (mappingManager.isObliqueMapping() && CloudUploadManager.checkObliqueMapping(props))
				{
					Message.print("ExtensionManager", "Open OBLIQUE Mapping Resource");
					opened = openMappingResourceFile(filename);
				}
				else if (mappingManager.isTerrestrialMapping() && CloudUploadManager.checkTerrestrialMapping(props))
				{
					Message.print("ExtensionManager", "Open TERRESTRIAL Mapping Resource");
					opened = openMappingResourceFile(filename);
				}
				else if (mappingManager.isMobileMapping() && CloudUploadManager.checkMobileMapping(props))
				{
					Message.print("ExtensionManager", "Open MOBILE Mapping Resource");
					opened = openMappingResourceFile(filename);
				}
				else
				{
					Message.printWarning("ExtensionManager", "'" + filename +
						"' is not from content-type '" + mappingManager.getMappingType() + "'");
					
					return false;
				}
				
				// Once an .omr file has passed the content-type check, true is returned even when
				// opening failed. The failure is reported through the log and a warning dialog
				// instead.
				if (!opened)
				{
					Message.printError("ExtensionManager", "The omr file cannot be opened.");
					
					String title = Settings.getLanguage("ext_panorama.open.omr.title", "Open Mapping Resource");
					String OpenMessage = Settings.getLanguage("ext_panorama.open.omr.message", "The omr file cannot be opened. Please consult logfile.");
					MessageDialog.showWarningDialog(panoramaViewer.getComponent(), OpenMessage, title);
				}
				
				return true;
			}
			else if (filename != null && filename.endsWith("orbit_oblique.oop"))
			{
				// Try to open an OOP file
				boolean opened = false;
				
				// The .oop route applies to oblique mapping only. For any other mapping type the
				// file is refused with false and no dialog is shown.
				if (mappingManager.isObliqueMapping())
				{
					File f = new File(filename);
					// An .omr file already present in the same directory takes precedence. Only
					// when it is absent is one created from the .oop file.
					File omrFile = MoMaNames.getOmrFileInDirectory(f.getParentFile());
					
					if (!omrFile.exists())
						omrFile = PanoramaExtensionUtils.createOmrFromOop(f);
					
					if (omrFile != null && omrFile.exists())
					{
						Message.print("ExtensionManager", "Open OBLIQUE Mapping Resource");
						opened = openMappingResourceFile(omrFile.getAbsolutePath());
					}
					
					if (!opened)
					{
						Message.printError("ExtensionManager", "The oop file cannot be opened.");
						
						String title = Settings.getLanguage("ext_panorama.open.oop.title", "Open Mapping Resource");
						String OpenMessage = Settings.getLanguage("ext_panorama.open.oop.message", "The oop file cannot be opened. Please consult logfile.");
						MessageDialog.showWarningDialog(panoramaViewer.getComponent(), OpenMessage, title);
					}
				}
				else
				{
					Message.printWarning("ExtensionManager", "'orbit_oblique.oop' is not from content-type '" +
						mappingManager.getMappingType() + "'");
					
					return false;
				}
				
				return true;
			}
			else
			{
				return false;
			}
		}
		catch (Exception e)
		{
			// Any exception while handling a drop is logged and reported as false.
			Message.printError("ExtensionManager", e, "Error while drop file.");
			return false;
		}
	}
	
// public interface MappingPreferencesListener

	/**
	 * Updates when mapping preferences have changed.
	 * @param property Update either 'ViewsInTab', 'DisplayViewingDirection', ...
	 */
	public final void mappingPreferenceChanged(String property)
	{
		// property must not be null, and unknown names are ignored. "DefaultExtension" acts only
		// when this is now the primary extension.
		if (property.equals("ViewsInTab"))
		{
			getViewer().refreshPanelViewers();
		}
		else if (property.equals("DisplayViewingDirection"))
		{
			getViewer().renderViewers(true);
		}
		else if (property.equals("RearrangeViews"))
		{
			// Reorder all viewers to panel view
			getViewer().refreshPanelViewers();
		}
		else if (property.equals("MaximizeRestoreViews"))
		{
			getViewer().updateToolbarViewers();
		}
		else if (property.equals("DefaultExtension"))
		{
			// Don't set or close anything as long as it is not the default extension
			if (isDefaultMappingExtension() == true)
			{
				// Setting the type for Mapping -> Objects and Mapping -> Search
				getDesktop().getMappingManager().primaryMappingExtensionChanged(getMappingType());
			}
		}
	}
	
// public interface ImagePixelPreferencesListener

	/**
	 * Updates when pixels are changed at the depth strip pixels preferences.
	 * @param property Update either 'ShowImagePixels', ImagePixelColor', ...
	 */
	public final void imagePixelPreferenceChanged(String property)
	{
		// Pixel visibility and colour need only a re-render. The segmentation settings reload the
		// photos instead.
		if (property.equals("ShowImagePixels"))
		{
			getViewer().renderViewers(true);
		}
		else if (property.equals("ShowTagsImagePixels"))
		{
			getViewer().renderViewers(true);
		}
		else if (property.equals("ImagePixelColor"))
		{
			// Render the viewers again
			getViewer().renderViewers(true);
			
			return;
		}
		else if (property.equals("ShowSegmentations"))
		{
			// Clear the image and reload the image pixels
			getViewer().reloadPhotos();
			
			return;
		}
		else if (property.equals("SegmentationColor"))
		{
			// Clear the image and reload the image pixels
			getViewer().reloadPhotos();
			
			return;
		}
		else if (property.equals("SegmentationTransparency"))
		{
			// Clear the image and reload the image pixels
			getViewer().reloadPhotos();
			
			return;
		}
	}

// public interface IMappingDownListener
	
	/**
	 * Returns the project file of the Mapping Resource that is opened. When this run is not open or
	 * the requested mapping type is not correct then we will return null.
	 * @param mappingType The mapping type that we would like to know the project file from.
	 * @return The project file from the run that is currently open.
	 */
	public final File getProjectFile(String mappingType)
	{
		if (mappingType != null && mappingType.equals(getMappingType()))
		{
			Project project = getProject();
			
			if (project != null)
				return project.getProjectFile();
		}
		
		return null;
	}
	
	/**
	 * This will close the currently open run when the given mapping type is our mapping type
	 * and the run can be closed. When the mapping type is different then
	 * we will not do anything.
	 * @param mappingType The mapping type of the run to close.
	 * @return true when this is our type and false otherwise.
	 */
	public final boolean closeRunOfCertainMappingType(String mappingType)
	{
		if (mappingType != null && mappingType.equals(getMappingType()))
		{
			// true is returned for this mapping type even when the viewer refuses to close the
			// run.
			if (panoramaViewer.canCloseRun())
				closeOpenProject();
			
			return true;
		}
		else
		{
			return false;
		}
	}
	
	/**
	 * Searches for the first photo, panorama or planar, that has a matching mapping type and the search value.
	 * When there is a photo we will open the first photo found.
	 * @param mappingType		The type of mapping resource we are looking for.
	 * @param searchValue		The value that we are looking for.
	 * @return					The CRSCoordinate of the opened photo, else null.
	 */
	public final CRSCoordinate openPhotoBySearchValue(String mappingType, String searchValue)
	{
		if (mappingType != null && mappingType.equals(getMappingType()))
		{
			try
			{
				Project project = getProject();
				
				if (project == null)
					return null;
				
				// Find photo in the panorama dataset
				I_DataSet panoramaDataSet = project.getDataSet("Panorama");
				// Panorama is searched first. Planar is searched only if no panorama photo
				// matches, and at most one photo is opened.
				ObjectWrapper wrapper = Project.findPhotoInDataSet(panoramaDataSet, searchValue);
				
				if (wrapper != null)
				{
					CRSCoordinate location = project.getPhotoPosition2(wrapper);
					
					// Create the PhotoViewer
					panoramaViewer.toFront();
					// Any earlier photo viewers are replaced by this single one.
					panoramaViewer.removeAllPhotoViewers();
					panoramaViewer.addPhotoViewer(project, "Panorama", panoramaDataSet, location, wrapper, null);
					
					return location;
				}
				
				I_DataSet planarDataSet = project.getDataSet("Planar");
				wrapper = Project.findPhotoInDataSet(planarDataSet, searchValue);
				
				if (wrapper != null)
				{
					CRSCoordinate location = project.getPhotoPosition2(wrapper);
					
					// Create the PhotoViewer
					panoramaViewer.toFront();
					panoramaViewer.removeAllPhotoViewers();
					panoramaViewer.addPhotoViewer(project, "Planar", planarDataSet, location, wrapper, null);
					
					return location;
				}
			}
			catch (Exception e)
			{
				Message.printError("ExtensionManager", e, "Error while opening photo by search value");
			}
			
			return null;
		}
		else
		{
			return null;
		}
	}
	
	/**
	 * Searches for all the photos, panorama and planar, that match the search values
	 * and opens all the photos found.
	 * @param searchValues		The values that we are looking for.
	 * @param initialLocation	The location passed to the photo viewers.
	 */
	public final void openPhotosBySearchValues(String[] searchValues, CRSCoordinate initialLocation)
	{
		// make sure we only open the photo when selecting the primary extension
		if (isDefaultMappingExtension())
		{
			try
			{
				Project project = getProject();
				
				if (project == null)
					return;
				
				I_DataSet panoramaDataSet = project.getDataSet("Panorama");
				I_DataSet planarDataSet = project.getDataSet("Planar");
				// Existing photo viewers are removed once, at the first match, and later matches
				// add to them. With no match at all, the current viewers stay. Each value may
				// contribute one Panorama and one Planar viewer.
				boolean first = true;
				
				// A null array throws inside the try and is only logged.
				for (int i=0; i<searchValues.length; i++)
				{
					String searchValue = searchValues[i];
					// Find photo in the panorama dataset
					ObjectWrapper wrapper = Project.findPhotoInDataSet(panoramaDataSet, searchValue);
					
					if (wrapper != null)
					{
						CRSCoordinate location = project.getPhotoPosition2(wrapper);
						
						// Create the PhotoViewer
						panoramaViewer.toFront();
						if (first)
						{
							panoramaViewer.removeAllPhotoViewers();
							first = false;
						}
						
						panoramaViewer.addPhotoViewer(project, "Panorama", panoramaDataSet, location, wrapper, initialLocation);
					}
					
					wrapper = Project.findPhotoInDataSet(planarDataSet, searchValue);
					
					if (wrapper != null)
					{
						CRSCoordinate location = project.getPhotoPosition2(wrapper);
						
						// Create the PhotoViewer
						panoramaViewer.toFront();
						if (first)
						{
							panoramaViewer.removeAllPhotoViewers();
							first = false;
						}
						
						panoramaViewer.addPhotoViewer(project, "Planar", planarDataSet, location, wrapper, initialLocation);
					}
				}
			}
			catch (Exception e)
			{
				Message.printError("ExtensionManager", e, "Error while opening photos by search values");
			}
			
			return;
		}
		else
		{
			return;
		}
	}
	/**
	 * Return whether this is the primary mapping extension and a run is open.
	 * @return true when a run is open, else false.
	 */
	public final boolean runOpenPrimaryMappingExtension()
	{
		if (isDefaultMappingExtension())
		{
			// Check if a project is open
			Project project = getProject();
			
			if (project != null)
			{
				return true;
			}
			else
			{
				return false;
			}
		}
		else
		{
			// Do not open the Mapping extension
			return false;
		}
	}
	
	/**
	 * Returns the metadata properties of the open Mapping Resource when the requested mapping type is our type.
	 * When there is no project open or the mapping type is different then we will return null.
	 * @param mappingType		The type of mapping resource we are looking for.
	 * @return The properties when there is a file open and the mapping type is correct else null.
	 */
	public final Properties getMetadataProperties(String mappingType)
	{
		if (mappingType != null && mappingType.equals(getMappingType()))
		{
			Project project = getProject();
			
			if (project != null)
			{
				return MappingUtil.getMetadataProperties(project.getProjectFileName());
			}
			else
			{
				return null;
			}
		}
		else
		{
			return null;
		}
	}

	/**
	 * Stores the properties with the latest metadata.
	 * When there is no project open or the mapping type is different then we will do nothing.
	 * @param mappingType		The type of mapping resource we are looking for.
	 * @param metaProperties	The properties with the latest metadata.
	 * @return true when we have written the metadata otherwise false.
	 */
	public final boolean saveMetadataProperties(String mappingType, Properties metaProperties)
	{
		if (mappingType != null && mappingType.equals(getMappingType()))
		{
			Project project = getProject();
			
			if (project != null)
			{
				MappingUtil.saveMetadataProperties(project.getProjectFileName(), metaProperties);

				return true;
			}
			else
			{
				return false;
			}
		}
		else
		{
			return false;
		}
	}
	
	/**
	 * Returns the oldest and newest timestamp in the requested output time format.
	 * @param mappingType		The type of mapping resource we are looking for.
	 * @param outputTimeFormat	The time format that we would like to have the time returned.
	 * @return An array with the start and end timestamp in the requested time format.
	 */
	public final String[] getTimeRange(String mappingType, String outputTimeFormat)
	{
		try
		{
			if (mappingType != null && mappingType.equals(getMappingType()))
			{
				Project project = getProject();
				
				if (project == null)
					return null;
				
				String[] minMaxTimestamps = null;
				
				// Check if we have Point Cloud timestamps and use those.
				I_DataSet pcDataSet = project.getDataSet("PointCloud");
				
				if (pcDataSet != null)
				{
					String pointCloudName = pcDataSet.getDataSetName();
					boolean hasTimestamps = CalculatedInfo.getPointCloudTimestamp(pointCloudName);
					
					Message.print("ExtensionManager", "Has Point Cloud timestamp? " + hasTimestamps);
					
					if (hasTimestamps)
						minMaxTimestamps = StandardAttributes.getPointCloudTimeRange(pointCloudName);
				}
				
				// Check if we have Panorama timestamps and use those.
				if (minMaxTimestamps == null)
				{
					I_DataSet panDataSet = project.getDataSet("Panorama");
					
					if (panDataSet != null)
					{
						boolean hasTimestamps = ProjectChecks.getPhotoTimestamp(project, panDataSet);
						
						Message.print("ExtensionManager", "Has Panorama timestamp? " + hasTimestamps);
						
						if (hasTimestamps)
							minMaxTimestamps = ProjectChecks.getPhotoTimestampMinMax(project, panDataSet);
					}
				}
				
				// Check if we have Planar timestamps and use those.
				if (minMaxTimestamps == null)
				{
					I_DataSet plDataSet = project.getDataSet("Planar");
					
					if (plDataSet != null)
					{
						boolean hasTimestamps = ProjectChecks.getPhotoTimestamp(project, plDataSet);
						
						Message.print("ExtensionManager", "Has Planar timestamp? " + hasTimestamps);
						
						if (hasTimestamps)
							minMaxTimestamps = ProjectChecks.getPhotoTimestampMinMax(project, plDataSet);
					}
				}
				
				if (minMaxTimestamps == null)
					return null;
				
				// Format the timestamps in the requested time format
				String minTime = StandardAttributes.getDateFormat(minMaxTimestamps[0], outputTimeFormat);
				
				Message.print("ExtensionManager", "Timestamp (min) " + minMaxTimestamps[0] + " formatted to " + minTime);
				
				// Index 0 holds the oldest timestamp and index 1 the newest. If either end cannot
				// be formatted, the whole range is null.
				if (minTime == null)
					return null;
				
				String maxTime = StandardAttributes.getDateFormat(minMaxTimestamps[1], outputTimeFormat);
				
				Message.print("ExtensionManager", "Timestamp (max) " + minMaxTimestamps[1] + " formatted to " + maxTime);
				
				if (maxTime == null)
					return null;
				
				return new String[] { minTime, maxTime };
			}
			else
			{
				return null;
			}
		}
		catch (Exception e)
		{
			Message.printError("ExtensionManager", e, "Error while get time-range.");
			return null;
		}
	}
	
	/**
	 * Return the clip distance for the specified Viewer.
	 * @param viewer	The Viewer.
	 * @return The clip distance of the Point Cloud, 0 when not available, or null when the viewer is not ours.
	 */
	public final Double getClipDistance(Viewer viewer)
	{
		// null means the viewer is not one of this extension's photo viewers. 0.0 means it is, but
		// no project or no point cloud is open. getViewer may create the panorama viewer here.
		if (viewer != null && getViewer().findPhotoViewer(viewer) != null)
		{
			if (projectDataType != null)
			{
				PointCloudDataType type = projectDataType.getPointCloudDataType();
				
				if (type != null)
				{
					PointCloudLayer.RenderParameters params = type.getRenderParameters();
					
					return params.getDistance();
				}
				else
				{
					return 0.0;
				}
			}
			else
			{
				return 0.0;
			}
		}
		else
		{
			return null;
		}
	}
	
	/**
	 * Show the wizard Create Mapping Resource. The create wizard is not applicable for us.
	 * @return true when we may add a new Mapping Resource else false.
	 */
	public final boolean showWizardCreateMappingResource()
	{
		return false;
	}

	/**
	 * Show the wizard Add Mapping Resources. The add wizard is not applicable for us.
	 * @return true when we may add a List of Mapping Resources else false.
	 */
	public final boolean showWizardAddMappingResources()
	{
		return false;
	}
	
	/**
	 * Informs the MappingExtension that project has changed the primary Point Cloud DataSet.
	 */
	public final void changedPrimaryPointCloudDataSet()
	{
	}
	
	/**
	 * Sets the selection into the Point Cloud RenderParameters.
	 * @param dataSetName	The name of the primary Point Cloud dataSet to make sure we are changing the right parameters.
	 * @param selection		Object containing the polygon or ellipse
	 */
	public final void refreshPointCloudSelectionParameters(String dataSetName, PointCloudSelectionParameters selection)
	{
		if (projectDataType == null)
			return;
		
		PointCloudDataType pcDataType = projectDataType.getPointCloudDataType();
		
		if (pcDataType == null)
			return;
		
		PointCloudLayer.RenderParameters params = pcDataType.getRenderParameters();
		
		// The selection is cleared when the named dataset is not available in the current point
		// cloud type, so a selection made for another dataset is not kept.
		if (pcDataType.isPointCloudAvailable(dataSetName) == false)
		{
			// Clear the selection
			params.setSelection(null);
			
			return;
		}
		
		params.setSelection(selection);
	}
	
	/**
	 * Called when the selected objects have changed.
	 * @param objectList All the objects that have been selected.
	 */
	public final void changedObjects(ObjectList objectList)
	{
	}
	
	/**
	 * As soon as an object is selected then we may opens a new panorama viewing position.
	 * @param objectList All the objects that have been selected.
	 */
	public final void changedActiveObject(final ObjectList objectList)
	{
		if (objectList == null)
			return;
		
		ObjectWrapper ow = objectList.getActiveObject();
		
		if (ow == null)
			return;
		
		try
		{
			I_DataSet dataSet = ow.getDataSet();	
			
			if (dataSet == null)
				return;
			
			if (dataSet.getDataSetDescription() == null)
				return;
			
			// Get crs
			String crs = dataSet.getDataSetDescription().getCRS();
			
			if (crs == null)
				return;
			
			ModelDefinition modelDef = ow.getModelDefinition();
			
			if (modelDef == null)
				return;
			
			// Only the primary mapping extension reacts, with a project open and the
			// open-image-at-selection preference on. The checks on the object itself come first.
			if (!isDefaultMappingExtension())
				return;
			
			if (getProject() == null)
				return;
			
			// getMappingExtension cannot return null here. isDefaultMappingExtension returned true
			// only after finding it, and it is then cached.
			if (!getMappingExtension().openImageAtSelection())
				return;
			
			SpatialInformationObject entity = ow.getObject();
			SpatialObject so = entity.getSpatialObject();
			
			if (so == null)
				return;
			
			SpatialBounds bounds = so.getBounds();
			
			if (bounds == null)
				return;
			
			Coordinate coord;
			
			// Objects whose coordinate model has a Z component use the 3D bounds center, others
			// the 2D center. The center is paired with the dataset's CRS.
			if (modelDef.getCoordinateModel().hasComponentZ())
				coord = bounds.getCenter3D();
			else
				coord = bounds.getCenter2D();
			
			CRSCoordinate location = new CRSCoordinate(crs, coord);
			
			// Create the PhotoViewer
			Message.print("ExtensionManager", "Open a new Mapping View with location : " + location);
			panoramaViewer.toFront();
			// Existing photo viewers are replaced by the photos around the new location.
			panoramaViewer.removeAllPhotoViewers();
			panoramaViewer.addPhotos(location);
		}
		catch (Exception e)
		{
			Message.printError("ExtensionManager", e, "Open image at selection.");
			return;
		}
	}
	
	/**
	 * Update the underground tab. Check if the GPR directory
	 * exists and add the 'Underground' tab accordingly.
	 */
	public final void setUndergroundTab()
	{
		if (projectDataType != null)
		{
			Project project = projectDataType.getProject();
			File projectDirectory = project.getProjectDirectory();
			
			// The Underground tab is shown only when the project directory holds a GPR directory.
			// It is removed otherwise, including when no project is open. undergroundTab is
			// created in openExtension, so this must not run before it.
			if (UndergroundUtil.hasGprDirectory(projectDirectory) == false)
			{
				undergroundTab.setTab(null);
				getWorkspace().getTabArea().removePanel(undergroundPanel);
			}
			else
			{
				undergroundTab.setTab("underground");
				getWorkspace().getTabArea().addPanel(undergroundPanel);
			}
		}
		else
		{
			undergroundTab.setTab(null);
			getWorkspace().getTabArea().removePanel(undergroundPanel);
		}
	}
	
	/**
	 * When we are the requested content type, then check if this is
	 * a directory of the content type.
	 * @param contentType		The Mapping Resource content type e.g. MobileMapping.
	 * @param directory			The directory that we are checking for mapping data.
	 * @return True if the directory is compatible with the content type, else false. Or null when we aren't the content type.
	 */
	public final Boolean checkMappingType(String contentType, File directory)
	{
		// A null Boolean means the content type is not this extension's. FALSE means it is, but
		// the directory does not match.
		if (MappingManager.sameMappingTypes(contentType, getMappingType()) == false)
			return null;
		
		return checkMappingType(directory);
	}
	
	/**
	 * Returns if the Mapping Resource content type template is available at
	 * our program directory.
	 * @param contentType		The Mapping Resource content type e.g. MobileMapping.
	 * @param templateName		The name of the template that we are testing.
	 * @return True when the template exists, else false. Or null when we aren't the content type.
	 */
	public final Boolean isTemplateInProgramDirectory(String contentType, String templateName)
	{
		if (MappingManager.sameMappingTypes(contentType, getMappingType()) == false)
			return null;
		
		return getViewer().isTemplateInProgramDirectory(templateName);
	}
	
	/**
	 * When we are the requested content type, then check if the
	 * project name is used already.
	 * @param contentType		The Mapping Resource content type e.g. MobileMapping.
	 * @param mapName		The name of the Mapping Resource.
	 * @return True when the project name is used, else false. Or null when we are the wrong content type.
	 */
	public final Boolean isNameMappingResourceAlreadyInUse(String contentType, String mapName)
	{
		if (MappingManager.sameMappingTypes(contentType, getMappingType()) == false)
			return null;
		
		return (getViewer().isNameRunAlreadyInUse(getViewer().getRuns(), mapName) != null);
	}
	
	/**
	 * When we are the requested content type, then check if the
	 * project location is used already.
	 * @param contentType		The Mapping Resource content type e.g. MobileMapping.
	 * @param mapDirectory		The directory of the Mapping Resource.
	 * @return True when the location is used, else false. Or null when we are the wrong content type.
	 */
	public final Boolean isLocationMappingResourceAlreadyInUse(String contentType, String mapDirectory)
	{
		if (MappingManager.sameMappingTypes(contentType, getMappingType()) == false)
			return null;
		
		return (getViewer().isLocationRunAlreadyInUse(getViewer().getRuns(), mapDirectory) != null);
	}
	
	/**
	 * Returns a list of project templates.
	 * @param contentType		The Mapping Resource content type e.g. MobileMapping.
	 * @return A list of project templates, or null.
	 */
	public final File[] getProjectTemplates(String contentType)
	{
		if (MappingManager.sameMappingTypes(contentType, getMappingType()) == false)
			return null;
		
		return getViewer().getProjectTemplates();
	}
	
	/**
	 * Returns the project template.
	 * @param contentType		The Mapping Resource content type e.g. MobileMapping.
	 * @param templateName	The name of the template.
	 * @return The project template of the file with the given name, else null.
	 */
	public final File getProjectTemplate(String contentType, String templateName)
	{
		if (MappingManager.sameMappingTypes(contentType, getMappingType()) == false)
			return null;
		
		return getViewer().getProjectTemplate(templateName);
	}
	
	/**
	 * Adds and opens a Mapping Resource.
	 * @param contentType		The Mapping Resource content type e.g. MobileMapping.
	 * @param declaration		The description of the Mapping Resource to add.
	 * @return The directory of the opened Mapping Resource, else null.
	 */
	public final File addAndOpenMappingResource(String contentType, ProjectDeclaration declaration)
	{
		if (MappingManager.sameMappingTypes(contentType, getMappingType()) == false)
			return null;
		
		try
		{
			// Add it to the list
			getViewer().addRun(declaration, true);
			
			// The declaration is added before it is opened. If the open returns null, it stays
			// listed and null is returned.
			Project project = ChooseRunStep.openProject(getViewer(), declaration, true, true);
			
			if (project == null)
				return null;
			
			return project.getProjectDirectory();
		}
		catch (Exception e)
		{
			Message.printError("ExtensionManager", e, "Error while adding and opening mapping resource.");
			
			return null;
		}
	}
	
	/**
	 * Adds a Mapping Resource. The Mapping Resource is only added to the list, not opened.
	 * @param contentType		The Mapping Resource content type e.g. MobileMapping.
	 * @param declaration		The description of the Mapping Resource to add.
	 * @return The project file of the added Mapping Resource, else null.
	 */
	public final File addMappingResource(String contentType, ProjectDeclaration declaration)
	{
		if (MappingManager.sameMappingTypes(contentType, getMappingType()) == false)
			return null;
		
		try
		{
			getViewer().addRun(declaration, true);
			
			// The added run is looked up again by its project file. null means it could not be
			// found after adding.
			Project project = getViewer().getRun(declaration.getProjectFile());
			
			if (project == null)
				return null;
			
			return project.getProjectFile();
		}
		catch (Exception e)
		{
			Message.printError("ExtensionManager", e, "Error while adding mapping resource.");
			
			return null;
		}
	}
	
	/**
	 * Tries to find a Mapping Resource and opens this Mapping Resource.
	 * @param contentType		The Mapping Resource content type e.g. MobileMapping.
	 * @param mapName		The name of the Mapping Resource to open.
	 * @return The directory of the opened Mapping Resource, else null.
	 */
	public final File tryToOpenMappingResource(String contentType, String mapName)
	{
		if (MappingManager.sameMappingTypes(contentType, getMappingType()) == false)
			return null;
		
		try
		{
			// Get the declaration
			ProjectDeclaration[] runs = getViewer().getRuns();
			
			if (runs != null)
			{
				for (int i=0; i<runs.length; i++)
				{
					ProjectDeclaration declaration = runs[i];
					// Run names are matched ignoring case. If a matching name fails to open, later
					// declarations with the same name are still tried.
					String runName = declaration.getName();
					
					// Check if this is the project to open
					if (runName.equalsIgnoreCase(mapName))
					{
						// Open the project
						Project project = getProject();
						
						if (project != null)
						{
							File projectFile = project.getProjectFile();
							
							// If the match is already the current project, null is returned rather
							// than its directory. This path comparison is case-sensitive.
							if (projectFile.getPath().equals(declaration.getProjectFile()))
								return null;
						}
						
						project = ChooseRunStep.openProject(getViewer(), declaration, true, true);
						
						if (project != null)
							return project.getProjectDirectory();
					}
				}
			}
			
			return null;
		}
		catch (Exception e)
		{
			Message.printError("ExtensionManager", e, "Error while opening mapping resource.");
			
			return null;
		}
	}
	
	/**
	 * Removes a Mapping Resource. When the Mapping Resource is still open, then it will close it first before removing.
	 * @param contentType		The Mapping Resource content type e.g. MobileMapping.
	 * @param mapName		The name of the Mapping Resource to remove.
	 * @return True when it got removed else false.
	 */
	public final Boolean removeMappingResource(String contentType, String mapName)
	{
		if (MappingManager.sameMappingTypes(contentType, getMappingType()) == false)
			return null;
		
		try
		{
			PanoramaViewer parent = getViewer();
			ProjectDeclaration[] runs = parent.getRuns();
			
			if (runs != null)
			{
				for (int i=0; i<runs.length; i++)
				{
					ProjectDeclaration declaration = runs[i];
					String runName = declaration.getName();
					
					// Check if this is the project to close
					if (runName.equalsIgnoreCase(mapName))
					{
						// Close the project
						Project project = getProject();
						
						if (project != null)
						{
							File projectFile = project.getProjectFile();
							
							// The open project is closed only when its file path equals the
							// declaration's exactly. Either way, the first run whose name matches,
							// ignoring case, is removed and TRUE returned.
							if (projectFile.getPath().equals(declaration.getProjectFile()))
								parent.closeProject();
						}

						parent.removeRun(declaration);
						
						return Boolean.TRUE;
					}
				}
			}
			
			// FALSE means no declaration has that name.
			return Boolean.FALSE;
		}
		catch (Exception e)
		{
			Message.printError("ExtensionManager", e, "Error while removing mapping resource");
			return Boolean.FALSE;
		}
	}
	
	/**
	 * Closes and removes a Mapping Resource. When the Mapping Resource is still open, and the user presses the continue,
	 * then it will close it first before removing.
	 * @param contentType		The Mapping Resource content type e.g. MobileMapping.
	 * @param mapName		The declaration of the Mapping Resource to remove.
	 * @return True when it could be removed else false.
	 */
	public final Boolean closeAndRemoveMappingResource(String contentType, ProjectDeclaration mapName)
	{
		if (MappingManager.sameMappingTypes(contentType, getMappingType()) == false)
			return null;
		
		try
		{
			PanoramaViewer parent = getViewer();
			
			// Check if project is still open
			if (ChooseRunStep.isCurrentProject(parent, mapName))
			{
				Message.print("ExtensionManager", "Mapping Resource '" + mapName.getName() + "' is open");
				
				// Ask for closing the MappingResource
				String title = Settings.getLanguage("ext_panorama.remove.run.title", "Remove Mapping Resource");
				String message =  Settings.getLanguage("ext_panorama.remove.run.message1", "You are about to remove the currently opened Mapping Resource.") + "\n" +
					Settings.getLanguage("ext_panorama.remove.run.message2", "If continued this Mapping Resource will be closed and removed.");
				// Only an answer of 1 proceeds. Otherwise the resource stays open and listed, and
				// FALSE is returned.
				int option = MessageDialog.showQuestionDialog(parent.getComponent(), message, title, 2);
				
				if (option != 1)
					return Boolean.FALSE;
				
				// Close the MappingResource
				Message.print("ExtensionManager", "Closing the current Mapping Resource");
				parent.closeCurrentProject();
			}
			
			// Remove the Mapping Resource
			parent.removeRun(mapName);
			
			return Boolean.TRUE;
		}
		catch (Exception e)
		{
			Message.printError("ExtensionManager", e, "Error while closing and removing mapping resource");	
			return Boolean.FALSE;
		}
	}
	
	public final boolean startEditMappingResource(String contentType)
	{
		if (MappingManager.sameMappingTypes(contentType, getMappingType()) == false)
			return false;
		
		// true is returned for this mapping type regardless of what setup does.
		getViewer().setup(false, null, false);
		
		return true;
	}
	
	public final boolean tryToOpenWizardOptimizeMappingResource(String contentType)
	{
		if (MappingManager.sameMappingTypes(contentType, getMappingType()) == false)
			return false;
		
		openWizard("OptimizeMappingResource", null);
		
		return true;
	}
}
