package com.torvibex.app.ext.template_extraction.datatype;

import com.torvibex.app.ext.template_extraction.control.ControlPanel;
import com.torvibex.app.ext.template_extraction.model.ExtractResult;
import com.torvibex.detection.DetectionAttributes;
import com.torvibex.detection.DetectorManager;
import com.torvibex.detection.FeatureAttributes;
import com.torvibex.detection.multiset.publics.DetectionUtils;
import com.torvibex.orbit.core.coordinate.CRSCoordinate;
import com.torvibex.orbit.core.coordinate.Coordinate;
import com.torvibex.orbit.core.coordinate.CoordinateModel;
import com.torvibex.orbit.core.geom.OPoint3D;
import com.torvibex.orbit.core.model.Model;
import com.torvibex.orbit.core.model.definition.AttributeDefinition;
import com.torvibex.orbit.core.model.definition.AttributeSetDefinition;
import com.torvibex.orbit.core.model.definition.ModelDefinition;
import com.torvibex.orbit.core.object.SpatialInformationObject;
import com.torvibex.orbit.core.object.spatial.CRSSpatialBounds;
import com.torvibex.orbit.core.object.spatial.CRSSpatialObject;
import com.torvibex.orbit.core.object.spatial.SpatialBounds;
import com.torvibex.orbit.core.object.spatial.SpatialPoint;
import com.torvibex.orbit.system.client.I_DataSet;
import com.torvibex.orbit.system.client.I_OrbitClient;
import com.torvibex.orbit.system.client.OrbitClientFactory;
import com.torvibex.orbit.system.dataset.descriptor.coordinate.DataSetCRS;
import com.torvibex.orbitx.interactive.path3D.range.RangeOfInterest;
import com.torvibex.orbitx.uif.util.project.ManageProjectUtils;
import com.torvibex.orbitx.uif.util.project.OpenProject;
import com.torvibex.orbitx.uif.viewer.viewing.ViewingPointCloudSelectionSettings;
import com.torvibex.tool.Files;
import com.torvibex.tool.Numbers;
import com.torvibex.tool.io.FileMonitor;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.resource.Resources;

import java.awt.Color;
import java.io.File;
import java.util.ArrayList;
import java.util.Properties;

/**
 * Main class of the 'Template Extraction' extension :
 * 
 * - Data type TYPE = "ote"
 * - Data type NAME = "Orbit Template Extraction"
 * 
 * Class for the management of a 'Template Extraction' dataType :
 * 
 * Internal objects :
 * ------------------
 * The class contains any number of objects of class 'ExtractResult' (the detected points).
 * The class also contains the list of coordinates defined by the user.
 * 
 * Project file and project directory :
 * ------------------
 * The class manages the file associated with its type of data (Orbit Template Extraction) and the directory
 * "templateextraction" linked to this file.
 * The project file and project directory management is ensured by the static class 'ManageProjectUtils'.
 */
public final class TemplateExtractionDataType {

	// --------------------------------------------------------------------
	// Static properties :
	// --------------------------------------------------------------------

	/**
	 * Type of dataType (used as extension for the project file)
	 */
	public static final String TYPE = "ote";

	/**
	 * Name of dataType (used as dicription for the project file)
	 */
	public static final String NAME = "Orbit Template Extraction";

	/**
	 * Name shown to the user
	 */
	public static final String USERNAME = "Template Extraction";

	/**
	 * Color to use to highlight objects.
	 */
	public static final Color HIGHLIGHT_COLOR = Color.ORANGE;

	/**
	 * Color to use to dimm objects
	 */
	public static final Color DIMMED_COLOR = Color.GRAY;

	// --------------------------------------------------------------------
	// Class properties :
	// --------------------------------------------------------------------

	private ControlPanel controlPanel;
	/**
	 * Holds the settings written to and read from the project (.ote) file.
	 */
	private RangeOfInterest rangeOfInterest;

	private I_OrbitClient orbitClient;

	private I_DataSet pointCloudDataSet;

	private ArrayList<CRSCoordinate> userCoordinates;

	private ArrayList<ExtractResult> detectedPoints;

	private File projectFile;
	private File extensionDirectory;
	private File projectDirectory;

	// --------------------------------------------------------------------
	// Management of dataType :
	// --------------------------------------------------------------------

	public TemplateExtractionDataType(ControlPanel controlPanel) {
		super();
		this.controlPanel = controlPanel;
		// controlPanel must not be null; it is used here.
		this.rangeOfInterest = new RangeOfInterest(this.controlPanel.getRangeOfInterestComponent());
		this.userCoordinates = new ArrayList<CRSCoordinate>();
		this.detectedPoints = new ArrayList<ExtractResult>();
	}

	/**
	 * Returns the control panel's directory, not the extensionDirectory field set by openProject.
	 */
	public final File getExtensionDirectory() {
		return this.controlPanel.getExtensionDirectory();
	}

	public final String getFeatureType() {
		return DetectorManager.FEATURETYPE_TEMPLATE_3D;
	}

	/**
	 * A failure is logged and the field is cleared, so both openProject methods return false.
	 */
	private void openOrbitClient() {
		try {
			this.orbitClient = OrbitClientFactory.create();
			this.orbitClient.open();
		} catch (Exception e) {
			Message.printError("TemplateExtractionDataType", e, "Error while open orbit client");
			this.orbitClient = null;
		}
	}

	/**
	 * Returns null on any failure, and callers check for null before using the result.
	 */
	private I_DataSet openDataSet(String dataSetName) {
		try {
			return this.orbitClient.openDataSet(dataSetName);
		} catch (Exception e) {
			Message.printError("TemplateExtractionDataType", e, "Error while open dataset");
		}
		return null;
	}

	private void closeDataSet(String dataSetName) {
		try {
			this.orbitClient.closeDataSet(dataSetName);
		} catch (Exception e) {
			Message.printError("TemplateExtractionDataType", e, "Error while close dataset");
		}
	}

	/**
	 * clearPointcloudParameters runs while pointCloudDataSet is still set. Both paths reset the
	 * selection panel, because the OPS file passed is null. A failure to close the client is only
	 * logged, so the results directory is still released.
	 */
	public final void closeProject() {

		clearPointcloudParameters();

		this.pointCloudDataSet = null;

		this.userCoordinates.clear();

		this.detectedPoints.clear();

		try {
			this.orbitClient.close();
		} catch (Exception e) {
			Message.printError("TemplateExtractionDataType", e, "Error while close orbit client");
		}

		// Release the files of the results directory.
		DetectionUtils.releaseDirectory(this.getResultsDirectory());
	}

	/**
	 * Sets pointCloudDataSet before any check, so a false return still leaves the new dataset in
	 * the field. Returns false when the dataset is null, its file is missing, or either directory
	 * cannot be obtained. The steps run in a fixed order: directories first, because every derived
	 * path hangs off projectDirectory; then the orbit client, because the fill methods open
	 * datasets through it; the project file comes last.
	 */
	public final boolean openProject(I_DataSet pointCloudDataSet, boolean createDirectories) {

		// Management of the pointcloud parameter :
		if (pointCloudDataSet == null)
			return false;
		this.pointCloudDataSet = pointCloudDataSet;
		File pointCloudFile = getPointCloudFile();
		if (!pointCloudFile.exists()) {
			return false;
		}

		Message.print("TemplateExtractionDataType", "PointCloud-directory : " + pointCloudFile.getParentFile().getPath());

		// Check the extension directory :
		this.extensionDirectory = ManageProjectUtils.createExtensionDirectory(pointCloudFile, "templateextraction",
				ControlPanel.TEMPLATE_EXTRACTION_DIALOG_TITLE);
		if (this.extensionDirectory == null)
			return false;
		ManageProjectUtils.printExtensionDir(this.extensionDirectory);

		// Check the project directory :
		this.projectDirectory = ManageProjectUtils.checkProjectDirectory(this.extensionDirectory, createDirectories,
				ControlPanel.TEMPLATE_EXTRACTION_DIALOG_TITLE);
		if (this.projectDirectory == null)
			return false;
		ManageProjectUtils.printProjectDir(this.projectDirectory);

		// create & check base directories :
		ensureUserCoordinatesDirectory();
		ensureResultsDirectory();

		// open the main resources :
		openOrbitClient();
		if (this.orbitClient == null)
			return false;

		// create the user-coordinates :
		fillUserCoordinates();

		// create the detected points :
		fillDetectedPoints();

		// Open project file (and create it if not exists) :
		this.projectFile = getOTEFile();
		initProjectFile();
		return true;
	}

	/**
	 * Unlike the other openProject, this only looks up existing extension and project directories
	 * instead of creating them, and does not check that the point cloud file exists. Any exception
	 * makes it return false.
	 */
	public final boolean openProject(File projectFile, String sourceResource) {

		// Management of the pointcloud & project parameters :
		try {

			Message.print("TemplateExtractionDataType",
					"Open project with source file : " + sourceResource);

			// Check the source resource :
			I_DataSet pointCloudDataSet = ManageProjectUtils.checkSourceResource(sourceResource, controlPanel.getOrbitClient(),
					controlPanel.getDataSetList(), ControlPanel.TEMPLATE_EXTRACTION_DIALOG_TITLE);
			if (pointCloudDataSet == null)
				return false;
			this.pointCloudDataSet = pointCloudDataSet;

			File pointCloudFile = getPointCloudFile();
			Message.print("TemplateExtractionDataType",
					"PointCloud-directory : " + pointCloudFile.getParentFile().getPath());

			// Check the extension directory :
			this.extensionDirectory = ManageProjectUtils.getExtensionDirectory(pointCloudFile, "templateextraction",
					ControlPanel.TEMPLATE_EXTRACTION_DIALOG_TITLE);
			if (this.extensionDirectory == null)
				return false;
			ManageProjectUtils.printExtensionDir(this.extensionDirectory);

			// Check the project directory :
			this.projectDirectory = ManageProjectUtils.getProjectDirectory(this.extensionDirectory, projectFile,
					ControlPanel.TEMPLATE_EXTRACTION_DIALOG_TITLE);
			if (this.projectDirectory == null)
				return false;
			ManageProjectUtils.printProjectDir(this.projectDirectory);

			// create & check base directories :
			ensureUserCoordinatesDirectory();
			ensureResultsDirectory();

			// open the main resources :
			openOrbitClient();
			if (this.orbitClient == null)
				return false;

			// create the user-coordinates :
			fillUserCoordinates();

			// create the detected points :
			fillDetectedPoints();

			// Open project file (and create it if not exists) :
			this.projectFile = getOTEFile();
			initProjectFile();
			return true;

		} catch (Exception e) {
			Message.printError("TemplateExtractionDataType", e, "Error while open project");
			return false;
		}

	}

	public final File getProjectFile() {
		return this.projectFile;
	}

	/**
	 * An existing project file is loaded; a missing one is created from the current range of
	 * interest.
	 */
	private void initProjectFile() {
		if (!this.projectFile.exists()) createProjectFile();
		else loadProjectFile(this.projectFile);
	}

	private void createProjectFile() {
		this.rangeOfInterest.createProjectFile(this.projectFile, getPointCloudDataSetName(), null, TemplateExtractionDataType.NAME);
	}

	private void loadProjectFile(File ddrFile) {
		this.rangeOfInterest.loadProjectFile(ddrFile);
	}

	public final void saveProjectFile(boolean showMessage) {
		this.rangeOfInterest.saveProjectFile(this.projectFile, getPointCloudDataSetName(), null, TemplateExtractionDataType.NAME, showMessage);
	}

	/**
	 * Loads another project's settings into the range of interest, then writes them to this
	 * project's file; the order matters. A null file is ignored.
	 */
	public final void copyProjectFile(File ddrFile) {
		if (ddrFile == null) {
			return;
		}
		loadProjectFile(ddrFile);
		saveProjectFile(false);
	}



	// -- methods for the Point Cloud

	public static String getSourceFile(File projectFile) {
		return ManageProjectUtils.getSourceFile(projectFile, TemplateExtractionDataType.TYPE, "templateextraction");
	}

	public final I_DataSet getPointCloudDataSet() {
		return this.pointCloudDataSet;
	}

	public final String getPointCloudCRS() throws Exception {
		return this.pointCloudDataSet.getDataSetDescription().getCRS();
	}

	public final String getPointCloudDataSetName() {
		return getPointCloudDataSet().getDataSetName();
	}

	/**
	 * The dataset name is used directly as the file path. A dataset must already be set, or this
	 * throws.
	 */
	public final File getPointCloudFile() {
		return new File(getPointCloudDataSetName());
	}


	// -- init base directories :

	private void ensureUserCoordinatesDirectory() {
		File userCoordinatesDir = getUserCoordinatesDirectory();
		// mkdir creates only the last level, so the project directory must already exist; its
		// result is not checked.
		if (!userCoordinatesDir.exists()) userCoordinatesDir.mkdir();
	}

	private void ensureResultsDirectory() {
		File resultsDirectory = getResultsDirectory();
		if (!resultsDirectory.exists()) resultsDirectory.mkdir();
	}


	// -- get the user coordinates list :

	public final int sizeUserCoordinates() {
		return this.userCoordinates.size();
	}

	/**
	 * Loading of the user coordinates file (*.ovt) 
	 */
	private void fillUserCoordinates() {
		try {
			File userCoordinatesFile = getUserCoordinatesFile();
			if (!userCoordinatesFile.exists()) return;

			I_DataSet userCoordinates = openDataSet(userCoordinatesFile.getAbsolutePath());
			if (userCoordinates == null) return;
			try {
			String crs = userCoordinates.getDataSetDescription().getCRS();
			if (crs != null) {
				ModelDefinition[] modelDefinitions = userCoordinates.getModelDefinitions();
				for (int i = 0; i < modelDefinitions.length; i++) {
					ModelDefinition modelDef = modelDefinitions[i];
					// only 3D point models
					if ((modelDef.getCoordinateModel() == CoordinateModel.CM_3D)
							&&
							(modelDef.getSpatialObjectType() == 1)) {
						Model model = userCoordinates.getModel(modelDef.getId());

						for (int j=0; j<model.getObjectCount(); j++) {
							SpatialInformationObject sio = model.getObject(j);
							// Objects of a type-1 model are cast to SpatialPoint. Any other type
							// throws, which the outer catch logs, and the remaining points are not
							// loaded.
							SpatialPoint point = (SpatialPoint)sio.getSpatialObject();
							CRSCoordinate coordinate = new CRSCoordinate(crs, point.getCoordinate(0));
							this.userCoordinates.add(coordinate);

						}
					}
				}
			}
			else Message.printWarning("TemplateExtractionDataType", "No target CRS for user-coordinates dataset");

			} finally {
			closeDataSet(userCoordinatesFile.getAbsolutePath());
			}
		}
		catch (Exception e) {
			Message.printError("TemplateExtractionDataType", e, "Error while fill user-coordinates.");
		}
	}


	/**
	 * Load the file *.ovt defined by the variable 'pathOVT'
	 */
	public final void setUserCoordinates(String pathOVT) throws Exception {
		if (pathOVT == null) return;
		clearUserCoordinates();

		I_DataSet userCoordinates = openDataSet(pathOVT);
		if (userCoordinates != null) {
			try {

			// The single output model gets id 1 and the same CM_3D coordinate model that the
			// loaders filter on.
			ModelDefinition newModelDefinition = ModelDefinition.create(1L, "Model", CoordinateModel.CM_3D, 1, 0, null);
			Model newModel = Model.create(newModelDefinition);

			String crs = userCoordinates.getDataSetDescription().getCRS();
			if (crs != null) {
				ModelDefinition[] modelDefinitions = userCoordinates.getModelDefinitions();
				for (int i = 0; i < modelDefinitions.length; i++) {
					ModelDefinition modelDef = modelDefinitions[i];
					// only 3D point models
					if ((modelDef.getCoordinateModel() == CoordinateModel.CM_3D)
							&&
							(modelDef.getSpatialObjectType() == 1)) {
						Model model = userCoordinates.getModel(modelDef.getId());

						for (int j=0; j<model.getObjectCount(); j++) {
							SpatialInformationObject sio = model.getObject(j);
							SpatialPoint point = (SpatialPoint)sio.getSpatialObject();
							CRSCoordinate coordinate = new CRSCoordinate(crs, point.getCoordinate(0));
							this.userCoordinates.add(coordinate);

							SpatialPoint spatialPoint = SpatialPoint.create(CoordinateModel.CM_3D, coordinate.getCoordinate());
							// Each new object takes the model's current highest id plus one, so
							// ids stay unique within the new model.
							SpatialInformationObject newSio = SpatialInformationObject.create(newModel.getMaxObjectId() + 1L, spatialPoint, null);
							newModel.addNewObject(newSio, true);
						}
					}
				}
			}
			else Message.printWarning("TemplateExtractionDataType", "No source CRS for user-coordinates dataset");

			File userCoordinatesFile = getUserCoordinatesFile();
			I_DataSet userCoordinatesDataSet = openDataSet(userCoordinatesFile.getAbsolutePath());
			try {

			// User-coordinates dataset - Models
			userCoordinatesDataSet.setModels(new Model[]{newModel});
			userCoordinatesDataSet.save();

			// User-coordinates dataset - CRS
			DataSetCRS.setResourceCRS(userCoordinatesFile.getAbsolutePath(), crs);

			} finally {
			closeDataSet(userCoordinatesFile.getAbsolutePath());
			}
			} finally {
			// The source dataset stays open until the copy has been saved (or has failed) and the
			// project file closed.
			closeDataSet(pathOVT);
			}
		}
	}

	/**
	 * The .ord file shares the .ovt base name: user_coordinates.ovt pairs with
	 * user_coordinates.ord.
	 */
	public final void clearUserCoordinates() {
		this.userCoordinates.clear();

		// Delete *.ovt user coordinates file :
		File UserCoordinatesFile = getUserCoordinatesFile();
		if (UserCoordinatesFile.exists()) UserCoordinatesFile.delete();

		// Delete the *.ord associated to *.ovt :
		File ordFile = new File(Files.replaceExtension(UserCoordinatesFile.getAbsolutePath(), "ord"));
		if (ordFile.exists()) ordFile.delete();
	}

	/**
	 * Return the bounds of the user coordinates
	 */
	public final CRSSpatialBounds getUserCoordinatesBounds() {
		// Returns null for an empty list. The CRS is taken from the first coordinate and
		// coordinates are added untransformed, so all entries are assumed to share that CRS. They
		// do when loaded from one file.
		if (this.userCoordinates.size() == 0) {
			return null;
		}
		else
		{
			String crs = null;
			SpatialBounds result = new SpatialBounds();
			for (int i=0; i<this.userCoordinates.size(); i++) {
				if (crs==null) {
					crs = this.userCoordinates.get(i).getCRS();
				}
				result.addCoordinate(this.userCoordinates.get(i).getCoordinate());
			}
			return new CRSSpatialBounds(crs, result);
		}


	}

	/**
	 * Builds a new list on each call, wrapping each coordinate as a one-point 3D SpatialPoint with
	 * its own CRS.
	 */
	public final ArrayList<CRSSpatialObject> getUserCoordinates() {
		ArrayList<CRSSpatialObject> list = new ArrayList<CRSSpatialObject>();
		for(int i=0;i<this.userCoordinates.size();i++) {
			CRSCoordinate crsc = this.userCoordinates.get(i);
			Coordinate[]  tc = {crsc.getCoordinate()};
			SpatialPoint sp = new SpatialPoint(CoordinateModel.CM_3D,tc);
			CRSSpatialObject cso = new CRSSpatialObject(crsc.getCRS(), sp);
			list.add(cso);
		}
		return list;
	}

	/**
	 * Each coordinate is transformed to targetCRS before conversion; the stored coordinates are
	 * not changed.
	 */
	public final ArrayList<OPoint3D> getTransformedUserCoordinates(String targetCRS) {
		ArrayList<OPoint3D>list = new ArrayList<OPoint3D>();
		for(int i=0;i<this.userCoordinates.size();i++) {
			CRSCoordinate crsc = this.userCoordinates.get(i).transformTo(targetCRS);
			Coordinate tc = crsc.getCoordinate();
			OPoint3D point = OPoint3D.fromCoordinate(tc, true);
			list.add(point);
		}
		return list;
	}


	// ------------------------------------------------------------------------
	// Management of the directories(/files) :
	// ------------------------------- -----------------------------------------

	/**
	 * Return the project file of the current dataType. 
	 */
	public final File getOTEFile() {
		return getOTEFile(getProjectDirectory());
	}

	/**
	 * Return a project file of a dataType in a directory. 
	 * @param projectDirectory
	 */
	public static File getOTEFile(File projectDirectory) {
		return ManageProjectUtils.getProjectFile(projectDirectory, TemplateExtractionDataType.TYPE);
	}

	/**
	 * Return the project directory.
	 */
	public final File getProjectDirectory() {
		return this.projectDirectory;
	}

	/**
	 * Returns the project directory path, not the project file.
	 */
	public final String getRecentFileName() {
		return getProjectDirectory().getPath();
	}

	/**
	 * Retrieve an object of type File from a file 'pathName' if it represents a 'project' file
	 * (extension = "ote").
	 * @param pathname
	 */
	public static File getPathOteFile(String pathname) {
		return ManageProjectUtils.getPathFile(pathname, TemplateExtractionDataType.TYPE);
	}

	/**
	 * Check if the file 'OTEFile' is the same as the project file
	 * associated with the dataType of the object.
	 */
	public final boolean sameOteFile(File OTEFile) {
		return ManageProjectUtils.sameProjectFile(this.projectFile, OTEFile);
	}

	public final boolean isOteFileOpen(File OTEFile) {
		return ManageProjectUtils.isProjectFileOpen(this.projectFile, OTEFile);
	}

	public final String getNameProject() {
		return ManageProjectUtils.getNameProject(this.projectFile);
	}

	public static ArrayList<OpenProject> getOteFiles(String dirName) {
		return ManageProjectUtils.getProjectFiles(dirName, "templateextraction", TemplateExtractionDataType.TYPE);
	}


	// -- directory to save the points : 

	/**
	 * directory inside the project directory containing the "user coordinate" files
	 */
	public final File getUserCoordinatesDirectory() {
		return new File(getProjectDirectory(), "user_coordinates");
	}

	/**
	 * File in which the user coordinates are saved. This file, *.ovt should be a vector file!
	 */
	public final File getUserCoordinatesFile() {
		return new File(getUserCoordinatesDirectory(), "user_coordinates.ovt");
	}


	// -- directory to save the results : 

	/**
	 * Return the 'results' directory.
	 */
	public final File getResultsDirectory() {
		return new File(getProjectDirectory(), "results");
	}

	/**
	 * Check if the 'ops' file exists.
	 */
	public final boolean hasOPSFile() {
		return getOPSFile().exists();
	}

	/**
	 * Return the *.ops file (file may not exist!).
	 */
	public final File getOPSFile() {
		return getOPSFile(getResultsDirectory());
	}

	/**
	 * Return the *.ops file in the results directory (file may not exist!).
	 * @param resultsDirectory
	*/
	public static File getOPSFile(File resultsDirectory) {
		return new File(resultsDirectory, getOPSFileName());
	}

	/**
	 * Return the name of file extension ops.
	 */
	public static String getOPSFileName() {
		return "templateextraction_selection.ops";
	}

	/**
	 * Check if there is a 'result' file.
	 */
	public final boolean hasResultsFile() {
		return getResultsFile().exists();
	}

	/**
	 * Return the file containing the result data in the form *.ovf.
	 */
	public final File getResultsFile() {
		return getResultsFile(getResultsDirectory());
	}

	/**
	 * Return the result file in the 'result' directory (file may not exist!).
	 * @param resultsDirectory
	 */
	public static File getResultsFile(File resultsDirectory) {
		return new File(resultsDirectory, getResultsFileName());
	}

	public static String getResultsFileName() {
		return "templateextraction_results.ovf";
	}

	/**
	 * Return the template-file 'template.ini'.
	 */
	public final File getTemplateFile() {
		return new File(getResultsDirectory(), "template.ini");
	}

	/**
	 * Register in the file 'template.ini' (in the 'results' directory)
	 * the name associated with the template.
	 * @param templateName
	 */
	public final void saveTemplateName(String templateName) {

		try
		{
			File templateFile = getTemplateFile();
			Message.print("TemplateExtractionDataType", "Used Template File = " + templateFile.getAbsolutePath());

			// Only the NAME key is written; failures are logged, not thrown.
			Properties properties = new Properties();
			properties.setProperty("NAME", templateName);
			Resources.setProperties(templateFile.getAbsolutePath(), properties, TemplateExtractionDataType.USERNAME);
		}
		catch (Exception e) {
			Message.printError("TemplateExtractionDataType", e, "Error while save template name.");
		}

	}

	/**
	 * Return the name of the associated template.
	 */
	public final String readTemplateName() {

		try
		{
			File templateFile = getTemplateFile();
			if (!templateFile.exists())
				return null;

			Properties properties = Resources.getProperties(templateFile.getAbsolutePath());
			if (properties == null){
				return null;
			}

			// retrieve the template name in the file 'template'.
			Object name = properties.get("NAME");
			if (name == null)
				return null;
			return (String)name;
		}
		catch (Exception e) {
			Message.printError("TemplateExtractionDataType", e, "Error while read template name.");
		}

		return null;
	}

	/**
	 * Return the "result" points of the model
	 */
	public final ArrayList<ExtractResult> getResults() {
		// Returns the internal list itself, so changes by the caller affect this object.
		return this.detectedPoints;
	}

	/**
	 * Recover the objects detected by the Template Extraction (*.ovf file), 
	 * and save them in the list of detected points
	 */
	public final void fillDetectedPoints() {
		try {

			this.detectedPoints.clear();

			// Gestion du fichier resultats 'results/templateextraction_results.ovf' :
			File resultsFile = getResultsFile();
			if (!resultsFile.exists()) return;

			// charger le dataset :
			I_DataSet resultsDataSet = openDataSet(resultsFile.getPath());
			if (resultsDataSet == null) return;
			try {

			String targetCRS = resultsDataSet.getDataSetDescription().getCRS();
			if (targetCRS != null) {

				// loading the first model (ID = 1) :
				Model model = resultsDataSet.getModel((long)1);
				ModelDefinition modelDef = model.getDefinition();
				AttributeSetDefinition attrSetDef = modelDef.findAttributeSetId(AttributeSetDefinition.DEFAULT_ATTRIBUTESET_ID);
				AttributeDefinition matchPercent = attrSetDef.find(DetectionAttributes.getFD(FeatureAttributes.MATCH_PERCENTAGE_INSIDE));

				for (int i = 0; i < model.getObjectCount(); i++) {

					SpatialInformationObject sio = model.getObject(i);

					SpatialPoint point = (SpatialPoint)sio.getSpatialObject();
					Coordinate coordinate = point.getCoordinate(0);
					CRSCoordinate cc = new CRSCoordinate(targetCRS, coordinate);

					// The score stays "/" when the dataset has no match-percentage attribute or
					// the object has no value for it. Otherwise the value is parsed with 0.0 as
					// the getDouble default and formatted with precision 3.
					String score = "/";
					if (matchPercent != null) {
						Object percent = sio.getAttributeValue(resultsDataSet, modelDef, attrSetDef, matchPercent);
						if (percent != null) {
							double match = Numbers.getDouble(percent.toString(), 0.0);
							score = Numbers.doubleToString(match, 3);
						}
					}
					// The id shown is the 1-based position in the model, so the third object
					// becomes "3". It is not the object's stored id.
					this.detectedPoints.add(new ExtractResult("" +( i+1), score, cc));
				}
			}

			} finally {
			// close the results dataset :
			closeDataSet(resultsFile.getPath());
			}

		} catch (Exception e) {
			Message.printError("TemplateExtractionDataType", e, "Error while check the detected-points.");
		}
	}

	/**
	 * Return the number of "result" points of the model
	 */
	public final long sizeDetectedPoints() {
		return this.detectedPoints.size();
	}

	/**
	 * Return the bounds of points detecetd
	 */
	public final CRSSpatialBounds getDetectedPointsBounds() {
		// The CRS comes from the first result and null is passed as the target CRS for every
		// coordinate. Any exception yields null, the same as an empty list.
		try {
			if (this.detectedPoints.size() == 0) {
				return null;
			}
			else
			{
				String crs = this.detectedPoints.get(0).getCRS();
				SpatialBounds result = new SpatialBounds();
				for (int i=0; i<this.detectedPoints.size(); i++) {
					result.addCoordinate(this.detectedPoints.get(i).getCoordinate(null));
				}
				return new CRSSpatialBounds(crs, result);
			}
		}
		catch(Exception e) 
		{
			return null;
		}
	}



	/**
	 * Return the "result" points of the model
	 */
	public final ArrayList<CRSSpatialObject> getDetectedPoints() {
		ArrayList<CRSSpatialObject> list = new ArrayList<CRSSpatialObject>();
		for(int i = 0; i < this.detectedPoints.size(); i++)
			list.add(this.detectedPoints.get(i).getSpatialObject());
		return list;
	}


	/**
	 * Return the "result" points transformed to a certain coordinate system
	 */
	public final ArrayList<OPoint3D> getTransformedDetectedPoints(String targetCRS) 
	{
		ArrayList<OPoint3D> list = new ArrayList<OPoint3D>();
		for(int i = 0; i < this.detectedPoints.size(); i++)
		{
			Coordinate c=this.detectedPoints.get(i).getCoordinate(targetCRS);
			OPoint3D point=OPoint3D.fromCoordinate(c, true);
			list.add(point);
		}
		return list;
	}

	// -- management of point cloud applier :

	/**
	 * reset pointCloud
	 */
	public final void clearPointcloudParameters() {
		applyPointcloudParameters(this.pointCloudDataSet, null);
	}

	/**
	 * apply pointCloud
	 */
	public final void setPointcloudParameters() {
		applyPointcloudParameters(this.pointCloudDataSet, getOPSFile());
	}

	/**
	 * apply or reset pointCloud parameters for th object 'pcds'
	 * @param pcds - point cloud dataset
	 * @param opsFile - OPS file associated to the pcds
	 */
	private void applyPointcloudParameters(I_DataSet pcds, File opsFile) {

		Message.print("TemplateExtractionDataType", "Set pointcloud parameters");

		try {
			if (pcds==null) {
				this.controlPanel.getExtension().getApplication().doAction("changePointCloudSelectionPanel", new Object[0]);
			}
			else {
				if (opsFile == null || !opsFile.exists())
					this.controlPanel.getExtension().getApplication().doAction("changePointCloudSelectionPanel", new Object[0]);
				else {
					String dataPath = opsFile.getPath();

					// Determine how the selected objects will be rendered :
					boolean selectHighLight = this.controlPanel.highlightSelection();
					boolean selectHideNormal = this.controlPanel.showSelectionNormal();
					boolean selectHidden = this.controlPanel.hiddenSelection();
					String selectedRenFlag;
					if (selectHighLight){
						selectedRenFlag = "SelectHighlight";
					}
					else if (selectHideNormal){
						selectedRenFlag = "SelectNormal";
					}
					else if (selectHidden){
						selectedRenFlag = "SelectHidden";
					}
					else throw new RuntimeException("TemplateExtractionDataType : Unable to set point cloud selection parameters");

					// A highlight color is passed only for the highlight mode, and a dimmed color
					// only for the dimmed mode. Otherwise null is passed.
					Color selectedHighLightColor = null;
					if (selectHighLight)
						selectedHighLightColor = this.controlPanel.getHighlightColor();

					// Determine how the unselected objects will be rendered :
					boolean inverseSelectNormal = this.controlPanel.showDataOutsideSelectionNormal();
					boolean inverseSelectDimmed = this.controlPanel.showDataOutsideSelectionDimmed();
					boolean inverseSelectHidden = this.controlPanel.showDataOutsideSelectionHidden();
					String inverseRenFlag;
					if (inverseSelectNormal)
						inverseRenFlag = "OutsideNormal";
					else if (inverseSelectDimmed)
						inverseRenFlag = "OutsideDimmed";
					else if (inverseSelectHidden)
						inverseRenFlag = "OutsideHidden";
					else throw new RuntimeException("TemplateExtractionDataType : Unable to set point cloud selection parameters");

					Color inverseDimmedColor = null;
					if (inverseSelectDimmed)
						inverseDimmedColor = this.controlPanel.getDimmedColor();

					ViewingPointCloudSelectionSettings settings = new ViewingPointCloudSelectionSettings(false);
					settings.setViewSettings(selectedRenFlag, inverseRenFlag, selectedHighLightColor, inverseDimmedColor);
					this.controlPanel.getExtension().getApplication().doAction("changePointCloudSelectionPanel", new Object[]{pcds, dataPath, settings});
				}
			}
		}
		catch (Exception e) {
			Message.printError("TemplateExtractionDataType", e, "Error while set pointcloud parameters");
		}

	}


	// -- management of the 'results' directory :

	public final void deleteResultsDirectory() {
		try {

			this.detectedPoints.clear();

			File resultsDir = getResultsDirectory();
			if (!resultsDir.exists()) return;

			Message.print("TemplateExtractionDataType", "Clear the 'results' directory");
			File[] files = resultsDir.listFiles();
			for (int i = 0; i < files.length; i++) {
				File file = files[i];
				if (file.exists()) {
					FileMonitor.releaseFile(file.getPath());
					if (!file.delete()) throw new RuntimeException("TemplateExtractionDataType : Unable to delete file '" + file.getPath() + "'");
				}
			}
		}
		catch (Exception e) {
			Message.printError("TemplateExtractionDataType", e, "Error while delete the files in the 'results' directory");
		}
	}

}
