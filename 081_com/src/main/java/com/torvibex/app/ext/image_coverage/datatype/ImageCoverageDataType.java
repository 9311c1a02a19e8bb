package com.torvibex.app.ext.image_coverage.datatype;

import com.torvibex.app.ext.image_coverage.control.ControlPanel;
import com.torvibex.app.ext.image_coverage.model.ImageCoverageDetector;
import com.torvibex.app.ext.panorama.project.Project;
import com.torvibex.app.ext.panorama.service.ServerProject;
import com.torvibex.detection.DetectorManager;
import com.torvibex.detection.FeatureDetector;
import com.torvibex.detection.model.DetectorAllParametersWindow2;
import com.torvibex.detection.model.DetectorObject;
import com.torvibex.detection.model.IParameterListener;
import com.torvibex.detection.model.PreferenceDetector;
import com.torvibex.detection.model.PropertiesUtils;
import com.torvibex.detection.multiset.publics.DetectionUtils;
import com.torvibex.detection.multiset.publics.MultisetReadAdvanced;
import com.torvibex.orbit.core.object.spatial.CRSSpatialObject;
import com.torvibex.orbit.system.client.I_DataSet;
import com.torvibex.orbit.system.client.I_OrbitClient;
import com.torvibex.orbit.system.client.OrbitClientFactory;
import com.torvibex.orbitx.interactive.path3D.areas.AreasOfInterest;
import com.torvibex.orbitx.interactive.path3D.range.RangeOfInterest;
import com.torvibex.orbitx.uif.selection.ObjectList;
import com.torvibex.orbitx.uif.util.project.ManageProjectUtils;
import com.torvibex.tool.datakey.DataKey;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.preference.PreferenceManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Properties;
import java.util.TreeMap;

/**
 * Data related to image coverage computed.
 */
public final class ImageCoverageDataType {

    // Datatype fields
    private ControlPanel controlPanel;
    private I_OrbitClient orbitClient;
    private ImageCoverageDetector imageCoverageDetector;
    private I_DataSet pointCloudDataSet;
    private String projectFileName;
    private File parametersFile;

    // Target data
    private String targetLocation;
    private String targetCRS;

    // Range of interest
    private RangeOfInterest rangeOfInterest;

    /**
     * Default constructor.
     *
     * @param controlPanel
     */
    public ImageCoverageDataType(final ControlPanel controlPanel) {
        this.controlPanel = controlPanel;
        // The range of interest is bound to the panel's component once, at construction, and is
        // not reset by closeProject.
        this.rangeOfInterest = new RangeOfInterest(controlPanel.getRangeOfInterestComponent());
        this.rangeOfInterest.setDefaultInputOptionOnMultipleAreas();
    }
    
    public final File getExtensionDirectory() {
        return controlPanel.getExtensionDirectory();
    }

    // -------------------------------------------
    //
    // Image coverage detector
    //
    // -------------------------------------------

    
    
    
    public final String getFeatureType() {
        // Requires a detector, which is set only by a successful open and cleared by closeProject.
        // Calling it without one throws NullPointerException, and so do every method built on it.
        return imageCoverageDetector.getFeatureType();
    }

    // -------------------------------------------
    //
    // Manage DataSet target
    //
    // -------------------------------------------

    /**
     * Close the data sets related to the image coverage.
     */
    public final void closeDataSets() {
        // Must run while the detector, project file name and target location are still set,
        // because the feature type and write directory are derived from them. closeProject relies
        // on this by calling it before clearing those fields.
        DetectionUtils.closeDataSetsAdvanced(controlPanel.getOrbitClient(),
                getFeatureType(),
                 getTargetWriteDirectory());
        setAttributeRenderParameters(true);
    }

    /**
     * Open the data sets related to the image coverage, then activate the main
     * data set.
     */
    public final void openDataSets() {
        DetectionUtils.openDataSetsAdvanced(controlPanel.getOrbitClient(),
                 getFeatureType(),
                 getTargetWriteDirectory());

        // Activate the main data set in the data set tree.

        I_DataSet mainDataSet = DetectionUtils.findMainDataSetAdvanced(controlPanel.getOrbitClient(),
                getFeatureType(),                
                 getTargetWriteDirectory());

        // The main data set is looked up only after all data sets are opened, so it can be
        // activated in the list.
        ManageProjectUtils.activateDataSetInDataSetList(controlPanel.getDataSetList(), mainDataSet);

        setAttributeRenderParameters(false);
    }

    /**
     * Close a project.
     */
    public final void closeProject() {

        // Close the data sets related to the image coverage
        closeDataSets();

        // Close the datatype of project.
        projectFileName = null;
        pointCloudDataSet = null;
        imageCoverageDetector = null;
        this.parametersFile = null;
        
        this.targetLocation = null;
        this.targetCRS = null;
        // The client is closed after the fields are cleared. A close failure is only logged, so
        // the datatype still ends up closed.
        try {
            if (orbitClient != null) {
                orbitClient.close();
            }
        } catch (Exception ex) {
            Message.printError(ImageCoverageDataType.class.getSimpleName(), ex, "Error while close orbit client");
        }

    }

    /**
     * Create a new project from a project file.
     *
     * @param project
     * @return
     */
    public final boolean openProject(
            final Project project,
            final File newParametersFile,
            final IParameterListener parentWindow) {

        // Any unexpected exception is logged and reported as a failed open. Fields assigned before
        // it remain set.
        try {
            // Open the datatype of project.
            if (project == null) {
                Message.printError(ImageCoverageDataType.class.getSimpleName(), "No project");
                return false;
            }

            // Fields assigned from here on stay set if a later step returns false. Only
            // closeProject clears them.
            this.projectFileName = project.getProjectFileName();

            // Get the source data set (required)
            this.pointCloudDataSet = project.getDataSet("PointCloud");
            if (pointCloudDataSet == null) {
                Message.printError(ImageCoverageDataType.class.getSimpleName(),
                        "Point Cloud dataset not exists");
                return false;
            }

            // Create a new image coverage detector
            FeatureDetector featureDetector = DetectorManager.getFeatureDetector(
                    DetectorManager.FEATURETYPE_IMAGE_COVERAGE, "automated");
            if (featureDetector == null) {
                ManageProjectUtils.showErrorNoFeatureDetector(ControlPanel.IMAGE_COVERAGE_DIALOG_TITLE);
                return false;
            }
            PreferenceDetector prefManager = new PreferenceDetector(this.controlPanel.getPreferenceManager());
            this.imageCoverageDetector = new ImageCoverageDetector(featureDetector, prefManager);

            Message.print(ImageCoverageDataType.class.getSimpleName(),
                    "Image coverage detector : " + imageCoverageDetector.getLabel());

            // Initialize the parameters window.
            boolean detectorParametersOK = false;
            DataKey DK = controlPanel.getProperties();
            ImageCoverageDetector dObject = this.imageCoverageDetector;

            IParameterListener listener = parentWindow;

            // Initialize the detector parameters
            DataKey[] elements = PropertiesUtils.getDetectorsProperties(DK);
            if (elements == null) {
                Message.printWarning(ImageCoverageDataType.class.getSimpleName(), "No detectors-properties found");
            } else {
                // These steps keep their order: the parameter list is built, edit modes are
                // applied, the list is sorted, and only then are the panels created.
                dObject.createParameterListFromDetector();
                DataKey dProperties = PropertiesUtils.getDetectorProperties(elements, dObject.getFeatureType());
                ArrayList parameters = PropertiesUtils.getEditableParametersList(dProperties);
                dObject.setEditModes(listener, parameters);
                dObject.sortParameterList(parameters);
                // Create the parameters panels.
                dObject.createPanels();
                detectorParametersOK = true;
            }

            // Only the branch with detector properties sets the flag, so a missing
            // detectors-properties entry fails the open after the warning is logged.
            if (!detectorParametersOK) {
                ManageProjectUtils.showErrorNoDetectorParameters(ControlPanel.IMAGE_COVERAGE_DIALOG_TITLE);
                return false;
            }

            // Create the orbit client
            try {
                // A failure here is only logged. The open still goes on and can return true with
                // orbitClient unusable, which the area-of-interest and detected-object methods
                // depend on.
                orbitClient = OrbitClientFactory.create();
                orbitClient.open();
            } catch (Exception ex) {
                Message.printError("ImageCoverageDataType", ex, "Error while open orbit client");
            }

            // Set the target location (parent of project file) 
            this.targetLocation = new File(this.projectFileName).getParentFile().getAbsolutePath();
            
            String dsCRS = pointCloudDataSet.getDataSetDescription().getCRS();
            // A missing CRS becomes an empty string, so targetCRS is non-null after a successful
            // open. getProperties can then store it, and hasTargetCRS returns true even though no
            // CRS is known.
            if(dsCRS==null)
                dsCRS = "";
            this.targetCRS = dsCRS;            
            return true;
        } catch (Exception ex) {
            Message.printError(ImageCoverageDataType.class.getSimpleName(), ex, "Error while open datatype.");
            return false;
        }

    }

    /**
     * Open the datatype from the project file found in task manager properties.
     *
     * @param projectFileName
     * @param properties
     * @return
     */
    public final boolean openProjectFromTaskManager(String projectFileName, Properties properties) {
        // Unlike openProject, this path builds no parameter panels and never opens orbitClient.
        // The target location and CRS come only from the properties and are null when the keys are
        // absent.
        try {
            // Open the datatype of project.
            this.projectFileName = projectFileName;

            // Check for required sources from the current project file
            if (!ManageProjectUtils.hasSourceFile(this.projectFileName)) {
                return false;
            }
            // Get the server project from project file name.
            ServerProject serverProject = ServerProject.loadProject(this.projectFileName);
            if (serverProject == null) {
                Message.printError(ImageCoverageDataType.class.getSimpleName(), "No server project found.");
                return false;
            }
            // Get the project from the server project.
            Project project = serverProject.getProject();
            if (project == null) {
                Message.printError(ImageCoverageDataType.class.getSimpleName(), "No project found.");
                return false;
            }
            // Get the source data set.
            pointCloudDataSet = project.getDataSet("PointCloud");
            if (!ManageProjectUtils.cantOpenSourceDataSet(pointCloudDataSet)) {
                return false;
            }

            // Get the image coverage detector.
            FeatureDetector featureDetector = DetectorManager.getFeatureDetector(
                    DetectorManager.FEATURETYPE_IMAGE_COVERAGE, "automated");
            if (featureDetector == null) {
                return false;
            }
            PreferenceDetector prefManager = new PreferenceDetector(this.controlPanel.getPreferenceManager());
            this.imageCoverageDetector = new ImageCoverageDetector(featureDetector, prefManager);

            Message.print(ImageCoverageDataType.class.getSimpleName(),
                    "Image coverage detector : " + imageCoverageDetector.getLabel());

            // Set the target location and CRS from the properties.
            this.targetLocation = getPropertyTargetLocation(properties);
            // Either value may be null here, in which case hasTargetLocation or hasTargetCRS
            // report false.
            this.targetCRS = getPropertyTargetCRS(properties);
            
            Message.print(ImageCoverageDataType.class.getSimpleName(), "Datatype is opened");
            return true;

        } catch (Exception ex) {
            Message.printError(ImageCoverageDataType.class.getSimpleName(), ex, "Error while open project from task manager");
            return false;
        }
    }

    //
    // Manage attribute render parameters.
    //
    /**
     * Set the render parameters related to points of point cloud selected.
     *
     * @param reset
     */
    public final void setAttributeRenderParameters(boolean reset) {
    }

    // -------------------------------------------
    //
    // Properties of datatype.
    //
    // -------------------------------------------
    public static final String PROPERTY_TARGET_LOCATION = "target_location";
    public static final String PROPERTY_TARGET_CRS = "target_crs";

    public final Properties getProperties() {
        Properties props = new Properties();
        // Properties.setProperty rejects null values with a NullPointerException, so both
        // targetLocation and targetCRS must be non-null here. After openProject the CRS is never
        // null, but after openProjectFromTaskManager either field may be.
        props.setProperty(PROPERTY_TARGET_LOCATION, targetLocation);
        props.setProperty(PROPERTY_TARGET_CRS, targetCRS);
        return props;
    }
         
    public static String getPropertyTargetLocation(Properties props) {
        // getProperty returns a value only if it is a String, and it also searches the defaults of
        // props.
        return props.getProperty(PROPERTY_TARGET_LOCATION, null);
    }
    
    public static String getPropertyTargetCRS(Properties props) {
        return props.getProperty(PROPERTY_TARGET_CRS, null);
    }

    public static String getTargetLocation(Properties props) {
        // Unlike getPropertyTargetLocation, this reads the raw table entry. It accepts non-String
        // values through toString and ignores any defaults chained to props.
        Object obj = props.get(PROPERTY_TARGET_LOCATION);
        if (obj == null) {
            return null;
        }
        return obj.toString();
    }

    
    /**
     * Return the output directory to write data related to the detection
     * process.
     *
     * @return
     */
    public final File getTargetWriteDirectory() {
        return ManageProjectUtils.getExtensionTargetDirectory(
                (targetLocation == null) ? null : new File(targetLocation),
                this.projectFileName,
                "image_coverage");
    }

    /**
     * Return the source point cloud DataSet.
     *
     * @return
     */
    public final I_DataSet getPointCloudDataSet() {
        return this.pointCloudDataSet;
    }

    public final String getProjectFileName() {
        return this.projectFileName;
    }

    /**
     * Return the image coverage detector.
     *
     * @return
     */
    public final ImageCoverageDetector getDetector() {
        return this.imageCoverageDetector;
    }

    public final File getParametersFile(final PreferenceManager preferenceManager) {
        // The file is computed once and cached. Later calls ignore the preferenceManager argument
        // until closeProject resets the cache, and the first call needs a detector.
        if (this.parametersFile == null) {
            PreferenceDetector prefDetector = new PreferenceDetector(preferenceManager);
            this.parametersFile = PropertiesUtils.getDetectorFile(
                    new DetectorObject(this.imageCoverageDetector.getFeatureDetector(), prefDetector));
        }
        return this.parametersFile;
    }

    /**
     * Return the whole set of image coverage detector parameters.
     *
     * @return
     */
    public final TreeMap<String, Object> getDetectorParameters(final DetectorAllParametersWindow2 dw) {
        TreeMap<String, Object> modifParams = dw.getAllParameters();
        // The parameters are logged and then returned as the window's own map.
        PropertiesUtils.printParameters(modifParams);
        return modifParams;
    }

    // ----------------------------------
    //
    // Manage areas of interest (AOI)
    //
    // ----------------------------------
    
    public static File getAreasOfInterestFile(File aoiDirectory) {
        return AreasOfInterest.getAreasOfInterestFile(aoiDirectory);
    }

    public final File getAreasOfInterestFile() {
        File targetWriteDirectory = getTargetWriteDirectory();
        // Without a write directory there is no areas-of-interest file, and null is returned.
        if (targetWriteDirectory == null) {
            return null;
        }
        return getAreasOfInterestFile(AreasOfInterest.getAreaDirectory(targetWriteDirectory));
    }

    public final boolean hasAreasOfInterest() {
        // Counts the areas held in the range of interest in memory, not those saved in the file.
        if (this.getNumberOfAreasOfInterest() > 0) {
            return true;
        } else {
            return false;
        }
    }

    public final int getNumberOfAreasOfInterest() {
        return getAreasOfInterest().size();
    }
    
    public final String getAreas() {
        return rangeOfInterest.getLabelAreas();
    }

    public final ArrayList<CRSSpatialObject> getAreasOfInterest() {
        return rangeOfInterest.getAreasOfInterest();
    }

    public final String saveAreasOfInterest(File aoiFile) {
        return AreasOfInterest.saveAreasOfInterest(orbitClient, aoiFile, getAreasOfInterest());
    }

    public final String saveAreasOfInterest() {
        return saveAreasOfInterest(getAreasOfInterestFile());
    }

    public final void setAreasOfInterest() {
        AreasOfInterest.setAreasOfInterest(orbitClient, getAreasOfInterestFile(), getAreasOfInterest());
    }

    public final void removeAreasOfInterest() {
        AreasOfInterest.removeAreasOfInterest(getAreasOfInterest());
    }

    public final String addAreasOfInterest(final File selectedFile) {

        // Remove all the areas of interest already added.
        removeAreasOfInterest();

        // Check the selected file corresponding to areas of interest (AOI).
        String errorMessage = AreasOfInterest.checkAreasOfInterest(orbitClient, selectedFile);
        if (errorMessage != null) {
            return errorMessage;
        }

        // Load AOI and add them as areas of interest.
        return AreasOfInterest.addAreasOfInterest(orbitClient, selectedFile, getAreasOfInterest());
    }

    public final String addAreasOfInterest(final ObjectList selectedObjectList) {

        // Remove all the areas of interest already added.
        removeAreasOfInterest();

        // Check the selected list object corresponding to areas of interest (AOI).
        String errorMessage = AreasOfInterest.checkAreasOfInterest(selectedObjectList);
        if (errorMessage != null) {
            return errorMessage;
        }

        // Add AOI as areas of interest.
        return AreasOfInterest.addAreasOfInterest(selectedObjectList, getAreasOfInterest());
    }
    
    // ----------------------------------
    //
    // Target location to write data
    //
    // ----------------------------------
        
    public final void setTargetLocation(String targetLocation) {
        this.targetLocation = targetLocation;
    }
    
    public final String getTargetLocation() {
        return this.targetLocation;
    }
    
    public final boolean hasTargetLocation() {
        // Only null counts as unset, so an empty string is reported as a location.
        if (this.targetLocation != null) {
            return true;
        } else {
            return false;
        }
    }

    // ----------------------------------
    //
     // Target coordinate reference system
    //
    // ----------------------------------
        
    public final void setTargetCRS(String targetCRS) {
        this.targetCRS = targetCRS;
    }
    
    public final String getTargetCRS() {
        return this.targetCRS;
    }
    
    public final boolean hasTargetCRS() {
        if (this.targetCRS != null) {
            return true;
        } else {
            return false;
        }
    }
    
    // ----------------------------------
    //
    // Results areas
    //
    // ----------------------------------
  
    /**
     * Detect if a detection has already been done by the image coverage
     * extension.
     *
     * @param targetLocation
     * @param projectFileName
     * @return
     */
    public static boolean hasDetectedFileWithProjectFile(String targetLocation, String projectFileName) {        
        File targetWriteDirectory = ManageProjectUtils.getExtensionTargetDirectory(
                 new File(targetLocation),
                 projectFileName,
                 "image_coverage");
        String featureType = DetectorManager.FEATURETYPE_IMAGE_COVERAGE;
        return DetectionUtils.hasDetectedFile(featureType, targetWriteDirectory);
    }

    /**
     * Get if a detection has already been done.
     *
     * @return
     */
    public final boolean hasDetectedFile() {
        return DetectionUtils.hasDetectedFile(getFeatureType(), this.getTargetWriteDirectory());
    }

  
    /**
     * Return the number of detected objects.
     *
     * @return
     */
    public final String getNumberOfDetectedObjects() {
        String[] intersectObjects = null;
        return DetectionUtils.getNumberOfDetectedObjects(
                this.orbitClient, 
                this.getFeatureType(), 
                getTargetWriteDirectory(), 
                intersectObjects);
    }

    
    // Main detection files    
     
         /**
     * Return true if the main opa file exists.
     *
     * @return
     */
    public final boolean hasMainOpaFile() {
        File mainOpa = getMainOpaFile();
        // Returns false both when no write directory can be derived and when the file is absent.
        if (mainOpa == null) {
            return false;
        }
        return mainOpa.exists();
    }

    /**
     * Return the master opa file
     *
     * @return
     */
    public final File getMainOpaFile() {
        File targetWriteDirectory = getTargetWriteDirectory();
        if (targetWriteDirectory == null) {
            return null;
        }
        return MultisetReadAdvanced.getProjectMainAttributeFile(targetWriteDirectory, false);
    }

}
