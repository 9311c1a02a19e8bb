package com.torvibex.app.ext.panorama.project.online;

import com.torvibex.app.ext.mapping.model.MappingUser;
import com.torvibex.app.ext.mapping.util.pointcloud.PointCloudMeasurement;
import com.torvibex.app.ext.panorama.client.PanoramaViewer;
import com.torvibex.app.ext.panorama.project.Project;
import com.torvibex.app.ext.panorama.project.ProjectManager;
import com.torvibex.app.ext.panorama.project.ProjectType;
import com.torvibex.app.ext.panorama.project.local.LocalProject;
import com.torvibex.app.ext.panorama.project.online.wizard.ConfigurePropertiesStep;
import com.torvibex.app.ext.panorama.project.online.wizard.ConfigurePropertiesWizard;
import com.torvibex.app.ext.panorama.trajectory.Trajectory;
import com.torvibex.orbit.core.dataset.DataSetDescription;
import com.torvibex.orbit.core.dataset.DataSetPermissions;
import com.torvibex.orbit.core.legend.Legend;
import com.torvibex.orbit.core.legend.LegendFactory;
import com.torvibex.orbit.core.legend.LegendStore;
import com.torvibex.orbit.core.model.Model;
import com.torvibex.orbit.system.client.I_DataSet;
import com.torvibex.orbit.system.dataset.operation.change.DataSetChangeList;
import com.torvibex.orbit.system.dataset.operation.change.SetModels;
import com.torvibex.orbit.system.dataset.operation.change.UpdateDataSetDescription;
import com.torvibex.orbitx.photo.project.PhotoProject;
import com.torvibex.orbitx.uif.datasetlist.DataSetItem;
import com.torvibex.orbitx.uif.selection.ObjectWrapper;
import com.torvibex.tool.dialog.PropertyDefinition;
import com.torvibex.tool.dialog.PropertyPanel;
import com.torvibex.tool.mapping.MoMaNames;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.mutable.MBoolean;
import com.torvibex.tool.resource.Resources;
import com.torvibex.tool.setting.Settings;
import com.torvibex.tool.status.StatusList;
import com.torvibex.tool.wizard2.StandardWizard;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Properties;

/**
 * Abstract base class for online web panorama.
 */
public abstract
class OnlineProject 
	implements ProjectType, ConfigurePropertiesStep.Context
{
	//
	// CLASS FIELDS
	//

	/**
	 * Scale above which panoramas cannot be displayed
	 */
	public static final double VIEW_SCALE_LIMIT = 2500.0;

	//
	// MEMBER FIELDS
	//
	
	/**
	 * Project manager
	 */
	protected ProjectManager projectManager;

	/**
	 * Parent project if used
	 */
	protected Project project;

	/**
	 * Configuration information
	 */
	protected Properties configuration;

	/**
	 * Photo position CRS
	 */
	protected String photoCRS;

	/**
	 * Photo dataset (memory)
	 */
	protected I_DataSet photoDataSet;

	/**
	 * Photo model (memory)
	 */
	protected Model photoModel;
	
	/**
	 * Import and run wizard
	 */
	private StandardWizard		importRunWizard;

	/**
	 * Panorama configuration wizard 
	 */
	private StandardWizard		propertiesWizard;

	//
	// CONSTRUCTORS
	//

	/**
	 * Setup an online project 
	 * @param projectManager Project manager
	 * @param project Parent project
	 * @param photoCRS Photo positions CRS
	 */
	protected
	OnlineProject(
		ProjectManager projectManager,
		Project project,
		String photoCRS
		)
	{
		// configuration is not set here. createPhotoDataSet2 and saveConfiguration read it, so a
		// subclass must assign it before either runs.
		this.projectManager = projectManager;
		this.project = project;
		this.photoCRS = photoCRS;
	}

	//
	// METHODS (ProjectType) 
	//

	/**
	 * Reset any cached resources
	 * @throws Exception on error
	 */
	public 
	void 
	resetResources() 
		throws Exception 
	{
		// Reset the derived dataset --> recreated automatically when necessary
		try {
			// Only the envelope dataset is closed; the photo dataset stays open. A close error is
			// logged so the reset still completes.
			closeDataSet("Envelope");
		} catch (Exception e) {
			// Ignore
			Message.printError("OnlineProject", e, "Error during close");
		}
	}

	/**
	 * Create the photo dataset
	 * @throws Exception on error
	 */
	protected
	I_DataSet 
	createPhotoDataSet2()
		throws Exception
	{
		// Photo model needed to create the photo dataset
		if (photoModel == null) {
			// No dataset without a photo model. photoDataSet stays null, so getPhotoDataSet tries
			// again on its next call.
			return null;
		}

		// Dataset name
		File dataSetFile = 
			new File(project.getProjectDirectory(), "panorama.photo.position.memory");
		// The dataset name is this file path inside the project directory. The same name is used
		// below to find the dataset list item.
		String dataSetName = dataSetFile.getPath();

		// Creates the new dataset
		I_DataSet ds = projectManager.getContext().getOrbitClient().openDataSetWithPermissions(
			dataSetName, DataSetPermissions.FULL_EDITING);
		DataSetDescription description = ds.getDataSetDescription();
		description.setUserName("Panoramas");
		description.setCRS(photoCRS);
		StatusList status = new StatusList();
		// The description (user name, CRS) is applied before the models are set.
		ds.applyChanges(DataSetChangeList.fromChange(
			new UpdateDataSetDescription(description)), false, status);
		// The shared photoModel instance becomes the dataset's model. Later edits to it take
		// effect in the dataset when a SetModels change is applied.
		ds.applyChanges(DataSetChangeList.fromChange(
			new SetModels(new Model[] { photoModel })), false, new StatusList());

		// Create a default legend
		Legend legend = null;
		// The legend is taken from the first source that works: the configured LegendFile, then
		// the extension resource map, then a default built from the model. A missing or blank
		// property skips the file step.
		String legendName = 
			configuration.getProperty("LegendFile", "").trim();
		// Meta mappings are replaced after trimming. The length check below tests the replaced
		// value.
		legendName = Settings.replaceMetaMappings(legendName);
		Message.print("OnlineProject", 
			"Reading online legend from '" + legendName + "'"); 
		if (legendName.length() > 0) {
			// Try to read the project's legend file
			try {
				// A read error is only logged, and the next legend source is tried.
				legend = LegendStore.readLegend(legendName);
			} catch (Exception e) {
				Message.printError("OnlineProject", 
					e, "Error while reading legend");
			}
			if (legend == null) {
				Message.printWarning("OnlineProject", 
					"Failed to read legend '" + legendName + "'");
			}
		}

		// Try to read map default legend 
		if (legend == null) {
			legend = ProjectManager.readPhotoLegend(projectManager.getExtensionResourceMap());
			if (legend == null) {
				Message.printWarning("OnlineProject", 
					"Failed to read the default legend from resource map '"
						+ projectManager.getExtensionResourceMap() + "'");
			}
		}

		// If no legend could be found --> create a default one
		if (legend == null) {
			Message.printWarning("OnlineProject", 
				"Creating default legend for online photo positions");
			legend = LegendFactory.createDefaultModelsLegend(description,
				new Model[] { photoModel });
		}
		ds.setLegend(legend);

		// Make the dataset visible in the dataset list
		if (projectManager.getDesktop() != null) {
			// If the item is not listed, its visibility is left unchanged.
			DataSetItem item = projectManager.getDesktop().getDataSetList().find(dataSetName);
			if (item != null) {
				item.setVisible(true);
			}
		}

		return ds;
	}

	/**
	 * Clear the photo positions
	 * @throws Exception on error
	 */
	protected
	void
	clearPhotoPositions()
		throws Exception
	{
		if (photoModel != null) {
			photoModel.clearObjects();
		}
		
		// Creating the dataset here also sets the model that was just cleared.
		I_DataSet photoDataSet = getPhotoDataSet(); // May trigger creation
		StatusList status = new StatusList();
		if (photoDataSet != null) {
			photoDataSet.applyChanges(DataSetChangeList.fromChange(
				new SetModels(new Model[] { photoModel })), false, status);
		}
		// The viewport is invalidated before the repaint so that the cleared positions are not
		// drawn from old state.
		if (projectManager.getDesktop() != null) {
			projectManager.getDesktop().getViewport().invalidate();
			projectManager.getDesktop().getViewportComponent().getComponent().repaint();
		}
	}

	//
	// METHODS (ProjectType) 
	//

	/**
	 * Has the project registered online panoramas
	 * @return True if has online panoramas
	 */
	public
	boolean
	hasOnlinePhotos()
	{
		return true; // Online panoramas are registered
	}

	/**
	 * Number of photos in a given dataset
	 * @param dataSetName Name of dataset
	 * @return Count
	 * @throws Exception on error
	 */
	public
	int
	getPhotoCount(
		String dataSetName
		)
		throws Exception
	{
		return 0; // No photo 
	}	

	/**
 	 * Get file names of a photo image
	 * @param photoWrapper Object wrapper of photo
	 * @return Image file names
	 * @throws Exception on error
	 */
	public
	String[]
	getPhotoImageFileNames(
		ObjectWrapper photoWrapper
		)
		throws Exception
	{
		return null;
	}	

	/**
 	 * Get file names of a photo image 
	 * @param photoWrapper Object wrapper of photo
	 * @param cameraType Type of camera A/B
	 * @return Image file names
	 * @throws Exception on error
	 */
	public
	String[]
	getPhotoImageFileNames(
		ObjectWrapper photoWrapper,
		String cameraType
		)
		throws Exception
	{
		return null;
	}	

	/**
	 * Get file names of a photo image 
	 * @param photoWrapper Object wrapper of photo
	 * @param cameraA True if camera A exists
	 * @param cameraB True if camera B exists
	 * @param cameraReferencing True if in camera coordinates
	 * @return Image file names
	 * @throws Exception on error
	 */
	public
	String[]
	getPhotoImageFileNames(
		ObjectWrapper photoWrapper,
		boolean cameraA,
		boolean cameraB,
		MBoolean cameraReferencing
		)
		throws Exception
	{
		return null;
	}	

	/**
	 * Get the virtual panorama for a given ID
	 * @param photoWrapper Object wrapper for the photo
	 * @return Virtual panoramas
	 * @throws Exception on error
	 */
	public
	PhotoProject
	getVirtualPanoramas(
		ObjectWrapper photoWrapper
		)
		throws Exception
	{
		return null;
	}

	/**
	 * Has the photo a point cloud
	 * @param panoramaUser Panorama user account 
	 * @param photoWrapper Object wrapper of the photo
	 * @return True if has a point cloud
	 * @throws Exception on error
	 */
	public
	boolean
	hasPointCloud(
		MappingUser panoramaUser,
		ObjectWrapper photoWrapper
		)
		throws Exception
	{
		return false;
	}

	/**
	 * Get the intersection of a cursor in camera space with the dense point cloud
	 * @param panoramaUser Panorama user account 
	 * @param photoWrapper Object wrapper of the photo
	 * @param u Horizontal coordinate in camera space
	 * @param v  Vertical coordinate in camera space
	 * @return Measurement information
	 * @throws Exception on error
	 */
	public
	PointCloudMeasurement
	getPointCloudIntersection(
		MappingUser panoramaUser,
		ObjectWrapper photoWrapper,
		double u, 
		double v
		)
		throws Exception
	{
		return null;
	}
	
	/**
	 * Get the CRS of a photo in 360 format (u,v coordinates)
	 * @param photoWrapper Object wrapper for photo
	 * @return CRS string
	 */
	public
	String
	getPhotoLocalCRS(
		ObjectWrapper photoWrapper
		)
	{
		String photoId;
		try {
			// Any failure to read PhotoId is rethrown unchecked, with the wrapper included in the
			// message.
			photoId = (String)getPhotoAttribute(photoWrapper, "PhotoId", 
				new MBoolean(false));
		} catch (Exception e) {
			throw new RuntimeException(
				"OnlineProject : Error while getting photoId of " + photoWrapper, e);
		}
		return LocalProject.getPhotoLocalCRS(getType(), photoId, photoWrapper);
	}

	/**
	 * Get the trajectories of a project
	 * @return Trajectories
	 * @throws Exception on error
	 */
	public
	Trajectory[]
	getTrajectories()
		throws Exception
	{
		return null;
	}

	/**
	 * Do some specific operation when the configuration has changed
	 * @throws Exception on error
	 */
	protected
	abstract
	void
	changedConfiguration()
		throws Exception;

	/**
	 * Get the project configuration
	 * @return Configuration
	 */
	public
	Properties
	getConfiguration()
	{
		// Returns an empty Properties when editing is not allowed. This base class always allows
		// editing, so it returns the configuration field.
		if (!canEditProjectProperties()) {
			return new Properties(); // empty
		} 
		else { 
			return configuration;
		}
	}

	/**
	 * Save the configuration
	 */
	public
	void
	saveConfiguration()
	{
		if (!canEditProjectProperties()) {
			Message.printError("OnlineProject", 
				"Cannot save the configuration for non-editable projects");
			return;
		}

		// Write the new project properties
		try {

			// Get project file
			File projectFile = project.getProjectFile();

			// Check for external project file
			if (projectFile.getPath().endsWith(".omr")) {
				// A ".omr" project file does not hold the configuration. The configuration is
				// written to the file named in the project properties, inside the project
				// directory.
				String projectFileName = MoMaNames.getProjectFileFromProperties(
					project.getProjectProperties());
				projectFile = new File(project.getProjectDirectory(), projectFileName);
			}

			// Save the configuration
			if (projectFile.exists()) {
				// Save in external project file
				Message.print("OnlineProject", 
					"Writing configuration '" + projectFile.getPath() + "'");
				// If the file is missing or not writable, nothing is written. The configuration
				// then lives only in memory, but changedConfiguration and clearPhotoPositions
				// still run.
				boolean writable = projectFile.canWrite();
				Message.print("OnlineProject", 
					"Can write configuration file? " + writable);
				if (writable) {
					try {
						Resources.setProperties(
							projectFile.getPath(), 
							configuration, "Orbit Mapping Resource");

					} catch (RuntimeException e) {
						// Resources logs its own write errors; an unexpected failure is absorbed here
						// so that changedConfiguration and clearPhotoPositions still run.
						Message.printError("OnlineProject",
							"Can't write the properties file " 
								+ "--> access token in memory");
					}
				}
			} 

			// Update changes
			changedConfiguration();

			// Clear the photo positions for the time of update
			clearPhotoPositions();

		} catch (Exception e) {
			Message.printError("OnlineProject", e, 
				"Error while writing configuration");
		}

	}

	/**
	 * Get the configuration text (wizard)
	 * @return Configuration text
	 */
	protected
	abstract
	String
	getConfigurationText();

	/**
	 * Get the start configuration properties (wizard)
	 * @return Definition of start properties
	 */
	protected
	abstract
	PropertyDefinition[]
	getConfigurationProperties();

	/**
	 * Get the property panel for the configuration (null to use default panel)
	 * @return Property panel
	 */
	protected
	abstract
	PropertyPanel 
	getPropertyPanel();

	/**
	 * Can edit the project properties 
	 */
	public
	boolean
	canEditProjectProperties()
	{
		return true; // Configuration exists even for shared projects
	}

	/**
	 * Edit the project properties
	 * @param panoramaViewer Panorama viewer
	 */
	public
	void
	editProjectProperties(
		PanoramaViewer panoramaViewer
		)
	{
		// Setup error 
		if (!canEditProjectProperties()) {
			Message.printError("OnlineProject", 
				"Cannot edit the properties of this project");
			return;
		}

		// Create and show the wizard 
		try {
			// The viewer state decides which wizard is shown. Each wizard is built once and cached
			// in its own field, so the panel and introduction are read only on first use.
			boolean addedAutoRun = 
				panoramaViewer.isShowingWizardImportRun();
			Message.print("OnlineProject", 
				"Is showing wizard 'Import Run' ? " + addedAutoRun);
			if (addedAutoRun) {
				if (importRunWizard == null) {
					// A subclass panel is used as given. Null falls back to a panel built from
					// getConfigurationProperties.
					PropertyPanel panel = getPropertyPanel();
					if (panel == null) {
						String introduction = getConfigurationText();
						panel = new PropertyPanel(getConfigurationProperties());
						importRunWizard = ConfigurePropertiesWizard.createWizard(
							panoramaViewer.getWizardContext(), 
							panoramaViewer, 
							panel, 
							introduction, addedAutoRun);
					}
					else {
						String introduction = getConfigurationText();
						importRunWizard = ConfigurePropertiesWizard.createWizard(
							panoramaViewer.getWizardContext(), 
							panoramaViewer, 
							panel, 
							introduction, addedAutoRun);
					}
				}
				// The cached wizard is initialised again on every show.
				ConfigurePropertiesWizard.initialiseWizard(importRunWizard);
				panoramaViewer.getWizardContext().showWizard(importRunWizard, 
					importRunWizard.getComponent());
			}
			else {
				if (propertiesWizard == null) {
					PropertyPanel panel = getPropertyPanel();
					if (panel == null) {
						String introduction = getConfigurationText();
						panel = new PropertyPanel(getConfigurationProperties());
						propertiesWizard = ConfigurePropertiesWizard.createWizard(
							panoramaViewer.getWizardContext(), 
							panoramaViewer, 
							panel, 
							introduction, addedAutoRun);
					}
					else {
						String introduction = getConfigurationText();
						propertiesWizard = ConfigurePropertiesWizard.createWizard(
							panoramaViewer.getWizardContext(), 
							panoramaViewer, 
							panel, 
							introduction, addedAutoRun);
					}
				}
				ConfigurePropertiesWizard.initialiseWizard(propertiesWizard);
				panoramaViewer.getWizardContext().showWizard(propertiesWizard, 
					propertiesWizard.getComponent());
			}

		} catch (Exception e) {
			Message.printError("OnlineProject", e, "Error during setup");
		}
	}

	/**
	 * Show the annotation step
	 * @param map Map name
	 */
	public
	void
	showAnnotationsStep(
		String map,
		boolean addedAutoRun
		)
	{
		// Nothing to do
	}

	/**
	 * Can open another panorama project or image file while wizard is running?
	 * @return True if can open another panorama or image
	 */
	public
	boolean
	canOpenAnotherRunOrProject()
	{
		// Opening is blocked while the component of either wizard is showing.
		if ((propertiesWizard != null) 
			&& propertiesWizard.getComponent().isShowing()) {
			return false;
		}
		if ((importRunWizard != null) 
			&& importRunWizard.getComponent().isShowing()) {
			return false;
		}
		return true;
	}

	/**
	 * Get part of a processed photo
 	 * @param panoramaUser Panorama user
	 * @param photoWrapper Object wrapper of photo
	 * @param width Width of photo part
	 * @param height Height of photo part
	 * @param zoom Zoom factor (0 = original)
	 * @param quality Estimated image quality (0-255)
	 * @param userProperties Use properties
	 * @return Part of processed photo
	 * @throws Exception on error
	 */
	public
	BufferedImage
	getProcessedPhotoPart(
		MappingUser panoramaUser,
		ObjectWrapper photoWrapper,
		int localX,
		int localY,
		int width,
		int height,
		int zoom,
		int quality,
		Properties userProperties
		)
		throws Exception
	{
		return null; // No online photo processing yet
	}

	/**
	 * Get an existing dataset by name
	 * @param dataSetName Name of dataset
	 * @return Found dataset or null
	 * @throws Exception on error
	 */
	@Override
	public
	I_DataSet
	getDataSet(
		String dataSetName
		)
		throws Exception
	{
		// Names are matched ignoring case, and any other name gives null. "Panorama" may create
		// the photo dataset.
		if (dataSetName.equalsIgnoreCase("Panorama")) {
			return getPhotoDataSet();
		}
		if (dataSetName.equalsIgnoreCase("Envelope")) {
			return project.getDefaultEnvelopeDataSet();
		}
		return null;
	}

	/**
	 * Close a dataset by names
	 * @param dataSetName Name of dataset
	 * @throws Exception on error
	 */
	public
	void
	closeDataSet(
		String dataSetName
		)
		throws Exception
	{
		// The field is cleared even when close fails, so the next getPhotoDataSet call builds a
		// fresh dataset.
		if (dataSetName.equalsIgnoreCase("Panorama")) {
			if (photoDataSet != null) {
				try {
					photoDataSet.close();
				} catch (Exception e) {
					Message.printError("OnlineProject", e, 
						"Error while closing photo dataset");
				}
				photoDataSet = null;
			}
			return;
		}
		if (dataSetName.equalsIgnoreCase("Envelope")) {
			// The envelope dataset belongs to the parent project. Unknown names are ignored.
			project.closeDefaultEnvelopeDataSet();
			return;
		}
	}

	//
	// METHODS (private)
	//

	/**
	 * Get the photo dataset (create if necessary)
	 * @return Photo dataset
	 * @throws Exception on error
	 */
	private
	I_DataSet
	getPhotoDataSet()
		throws Exception
	{
		// Created on first use. It stays null while createPhotoDataSet2 returns null, so every
		// call retries.
		if (photoDataSet == null) {

			// Create with the default parameters
			photoDataSet = createPhotoDataSet2();
		}
		return photoDataSet;
	}
}
