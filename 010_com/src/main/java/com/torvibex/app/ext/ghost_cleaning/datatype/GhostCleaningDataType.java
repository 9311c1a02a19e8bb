/*
 * Manages one ghost-cleaning project tied to a point-cloud data set: the open methods find or
 * create a "ghostcleaning" extension directory beside the point-cloud file, pick a project
 * directory inside it, create the parameters, fence, dem and analyze subdirectories, and then
 * create or load the project file. The instance state (dataSet, projectDirectory, projectFile,
 * groundReference, ghostDetector) is filled in that order, and most getters dereference it, so
 * they only work after a successful open. The project file holds the GroundReference code through
 * RangeOfInterest, while detector parameters live in a separate parameters file that
 * checkParametersFile builds from older flat project properties when it is missing. Static helpers
 * compute the same paths from a given project directory or file, so callers can inspect projects
 * without opening them.
 */
package com.torvibex.app.ext.ghost_cleaning.datatype;

import com.torvibex.app.ext.feature_detection.ghosts.GhostsDetector;
import com.torvibex.app.ext.ghost_cleaning.control.ControlPanel;
import com.torvibex.app.ext.ghost_cleaning.model.GhostDetector;
import com.torvibex.detection.DetectionPropertyDefinition;
import com.torvibex.detection.model.IParameterListener;
import com.torvibex.detection.model.PreferenceDetector;
import com.torvibex.detection.model.PropertiesUtils;
import com.torvibex.detection.multiset.publics.DetectionUtils;
import com.torvibex.orbit.core.spath.SPath;
import com.torvibex.orbit.system.client.I_DataSet;
import com.torvibex.orbit.system.client.I_OrbitClient;
import com.torvibex.orbitx.interactive.path3D.fence.FenceController;
import com.torvibex.orbitx.interactive.path3D.range.RangeOfInterest;
import com.torvibex.orbitx.uif.util.project.ManageProjectUtils;
import com.torvibex.orbitx.uif.util.project.OpenProject;
import com.torvibex.tool.Files;
import com.torvibex.tool.Numbers;
import com.torvibex.tool.io.FileMonitor;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.resource.Resources;
import com.torvibex.tool.ui.OrbitComponents;

import java.awt.Color;
import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;

import javax.swing.JPanel;

public final class GhostCleaningDataType {
    
    /**
     * Type key passed to ManageProjectUtils to locate the project file, read its source file and
     * list project files.
     */
    public static final String TYPE = "ogc";
    /**
     * Name passed as the title whenever the project file or its properties are written.
     */
    public static final String NAME = "Orbit Ghost Cleaning";
    public static final String USERNAME = "Ghost Cleaning";
    
    /**
     * Fixed name of the DEM file, resolved inside the dem directory by getDemFile.
     */
    public static final String DEM_FILE = "ghostcleaning_dem.omi";
    
    /**
     * Ground reference codes; the chosen code decides which parameter definition list
     * getDetectionPropertyDefinitions returns.
     */
    public static final int GROUND_REFERENCE_DEM_PARAMETERS = 0;
    public static final int GROUND_REFERENCE_DEM_FILE = 1;
    public static final int GROUND_REFERENCE_FIXED_HEIGHT = 2;
    /**
     * Default code (0, DEM parameters), used whenever a stored GroundReference is missing or
     * cannot be parsed as an integer.
     */
    public static final int GROUND_REFERENCE = GROUND_REFERENCE_DEM_PARAMETERS;

    public static final java.awt.Color INCLUDED_FENCE_COLOR = java.awt.Color.BLUE;
    public static final java.awt.Color EXCLUDED_FENCE_COLOR = java.awt.Color.GRAY.darker();
 
    /**
     * Source of the preference manager, the default GroundReference property, the
     * range-of-interest component and the extension directory.
     */
    private ControlPanel controlPanel;
    /**
     * Does the actual reading and writing of the project file and holds the included and excluded
     * fences.
     */
    private RangeOfInterest rangeOfInterest;
    /**
     * Set by each open method and cleared by closeProject; getPointCloudDataSetName and
     * getPointCloudFile dereference it, so they need an open project.
     */
    private I_DataSet dataSet;
    /**
     * Rebuilt on every open from the control panel's preferences; null before opening and after
     * closeProject, which getGhostParametersPanel checks.
     */
    private GhostDetector ghostDetector;
    /**
     * Set by the open methods from the project directory, or given directly by the task manager
     * path.
     */
    private File projectFile;
    /**
     * Written by the open methods; getExtensionDirectory does not read it and asks the control
     * panel instead.
     */
    private File extensionDirectory;
    private File projectDirectory;
    /**
     * One of the three GROUND_REFERENCE codes, set from the project file on load and written back
     * by saveProjectFile.
     */
    private int groundReference;

    // ---- constructor ----------------------------------
    
    public GhostCleaningDataType(ControlPanel controlPanel) {
        this.controlPanel = controlPanel;
        // The range of interest is bound to the control panel's component, so the constructor
        // needs a fully built control panel.
        this.rangeOfInterest = new RangeOfInterest(this.controlPanel.getRangeOfInterestComponent());
        this.rangeOfInterest.setDefaultInputOptionOnArea();
    }
    
    /**
     * Returns the control panel's directory, not the extensionDirectory field set while opening.
     */
    public final File getExtensionDirectory() {
        return this.controlPanel.getExtensionDirectory();
    }

    // ---- open - close - save - copy project file ----------------------------------
    
    public final void closeProject() {
        // Clears the selection panel and drops the detector and data set so the getters that
        // dereference them fail until the next open.
        this.controlPanel.clearPointCloudSelectionPanel();
        this.ghostDetector = null;
        this.dataSet = null;
        // projectDirectory is not cleared here, so the directory released is that of the project
        // just closed.
        DetectionUtils.releaseDirectory(this.getProjectDirectory());
    }

    /**
     * Interactive open for a data set already chosen; create is passed to checkProjectDirectory to
     * decide whether a new project directory may be made. Any failed step returns false and leaves
     * the fields set so far in place.
     */
    public final boolean openProject(I_DataSet dataSet, boolean create) {
        if(dataSet==null) {
            return false;
        }
        this.dataSet = dataSet;
        // ---------------------------------
        // check source file (cc-file) and check/create ghost-cleaning dir
        // ---------------------------------
        File file = this.getPointCloudFile();
        if(!file.exists()) {
            return false;
        }
        Message.print("GhostCleaningDataType", "PointCloud-directory : "+file.getParentFile().getPath());
        // Finds or creates the "ghostcleaning" extension directory next to the point-cloud file;
        // null means it could not be obtained and opening stops.
        this.extensionDirectory = ManageProjectUtils.createExtensionDirectory(file, "ghostcleaning", ControlPanel.GHOST_CLEANING_DIALOG_TITLE);
        if(this.extensionDirectory==null) {
            return false;
        }
        ManageProjectUtils.printExtensionDir(this.extensionDirectory);
        // ---------------------------------
        // check/create gc project dir
        // ---------------------------------
        this.projectDirectory = ManageProjectUtils.checkProjectDirectory(this.extensionDirectory, create, ControlPanel.GHOST_CLEANING_DIALOG_TITLE);
        if(this.projectDirectory==null) {
            return false;
        }
        ManageProjectUtils.printProjectDir(this.projectDirectory);
        // ---------------------------------
        // create detector
        // ---------------------------------
        this.ghostDetector = new GhostDetector(new PreferenceDetector(this.controlPanel.getPreferenceManager()));
        // ---------------------------------
        // create directories
        // ---------------------------------
        this.createParametersDirectory();  //create the parameters directory
        this.createFenceDirectory();   //creates the fence directory
        this.createDemDirectory();     //creates the dem directory
        this.createAnalyzeDirectory();  //creates the analyze directory
        // ---------------------------------
        // init project file
        // ---------------------------------
        this.projectFile = this.getOGCFile();
        // Creates the project file when absent or loads it, which also sets groundReference.
        this.initProjectFile();
        // ---------------------------------
        // check parameters-file
        // ---------------------------------
        this.checkParametersFile();   //ensure that the parameters-file exists with a basic structure
        return true;
    }    
    
    /**
     * Open for a project file chosen by path: the source resource is resolved against the client
     * and the loaded data set list, and the lookup variants getExtensionDirectory and
     * getProjectDirectory replace the create variants. Any exception is logged and reported as
     * false.
     */
    public final boolean openProject(File file, String sourceFile) {
        try {
            Message.print("GhostCleaningDataType", "Open project with source file : "+sourceFile);
            I_DataSet dataSet = ManageProjectUtils.checkSourceResource(sourceFile, this.controlPanel.getOrbitClient(), this.controlPanel.getDataSetList(), ControlPanel.GHOST_CLEANING_DIALOG_TITLE);
            if(dataSet==null) {
                return false;
            }
            this.dataSet = dataSet;
            // ---------------------------------
            // check source file (cc-file) and check/create ghost-cleaning dir
            // ---------------------------------
            File pointCloudFile = this.getPointCloudFile();
            Message.print("GhostCleaningDataType", "PointCloud-directory : "+pointCloudFile.getParentFile().getPath());
            this.extensionDirectory = ManageProjectUtils.getExtensionDirectory(pointCloudFile, "ghostcleaning", ControlPanel.GHOST_CLEANING_DIALOG_TITLE);
            if(this.extensionDirectory==null) {
                return false;
            }
            ManageProjectUtils.printExtensionDir(this.extensionDirectory);
            // ---------------------------------
            // check/create gc project dir
            // ---------------------------------
            this.projectDirectory = ManageProjectUtils.getProjectDirectory(this.extensionDirectory, file, ControlPanel.GHOST_CLEANING_DIALOG_TITLE);
            if(this.projectDirectory==null) {
                return false;
            }
            ManageProjectUtils.printProjectDir(this.projectDirectory);
            // ---------------------------------
            // create detector
            // ---------------------------------
            this.ghostDetector = new GhostDetector(new PreferenceDetector(this.controlPanel.getPreferenceManager()));
            // ---------------------------------
            // create directories
            // ---------------------------------
            this.createParametersDirectory();  //creates the parameters directory
            this.createFenceDirectory();   //creates the fence directory
            this.createDemDirectory();     //creates the dem directory
            this.createAnalyzeDirectory();  //creates the analyze directory
            // ---------------------------------
            // init project file
            // ---------------------------------
            this.projectFile = this.getOGCFile();
            this.initProjectFile();
            // ---------------------------------
            // check parameters-file
            // ---------------------------------
            this.checkParametersFile();   //ensure that the parameters-file exists with a basic structure
            return true;
        } catch (Exception ex) {
            Message.printError("GhostCleaningDataType", ex, "Error while open project");
            return false;
        }
    }

    /**
     * Non-interactive open used by the task manager: nothing is created, and each missing piece
     * (source file, data set, extension, project or analyze directory, range of interest) ends the
     * open with false. The project file is loaded instead of being initialised.
     */
    public final boolean openProjectFromTaskManager(I_OrbitClient orbitClient, File projectFile) {
        try {
            // Stored first because the source file name is read from the project file.
            this.projectFile = projectFile;
            // ---------------------------------
            // check source file
            // ---------------------------------
            String sourceFile = GhostCleaningDataType.getSourceFile(this.projectFile);
            if(!ManageProjectUtils.hasSourceFile(sourceFile)) {
                return false;
            }
            // Opens the source data set through the client rather than picking it from the control
            // panel's list.
            this.dataSet = orbitClient.openDataSet(sourceFile);
            if(!ManageProjectUtils.cantOpenSourceDataSet(this.dataSet)) {
                return false;
            }
            // ---------------------------------
            // check source directory
            // ---------------------------------
            File file = this.getPointCloudFile();
            // The extension directory is composed from its name beside the point-cloud file
            // instead of created, so it must already exist.
            File ccDir = file.getParentFile();
            String name = ManageProjectUtils.getExtensionDirectoryName(file, "ghostcleaning");
            file = new File(ccDir, name);
            if(!ManageProjectUtils.hasSourceDirectory(file)) {
                return false;
            }
            this.extensionDirectory = file;
            // ---------------------------------
            // check project directory
            // ---------------------------------
            this.projectDirectory = ManageProjectUtils.getProjectDirectory(this.extensionDirectory, this.projectFile, null);
            if(!ManageProjectUtils.hasProjectDirectory(this.projectDirectory)) {
                return false;
            }
            // ---------------------------------
            // check range of interest
            // ---------------------------------
            if(!this.rangeOfInterest.checkInputOption(this.projectFile, orbitClient, false, true, false)) {
                return false;
            }
            // ---------------------------------
            // check analyze directory
            // ---------------------------------
            file = this.getAnalyzeDirectory();
            if(!ManageProjectUtils.hasAnalyzeDirectory(file)) {
                return false;
            }
            // ---------------------------------
            // create detector
            // ---------------------------------
            this.ghostDetector = new GhostDetector(new PreferenceDetector(this.controlPanel.getPreferenceManager()));
            Message.print("GhostCleaningDataType", "Detector : "+this.ghostDetector.getLabel());
            // ---------------------------------
            // load project file
            // ---------------------------------
            this.loadProjectFile(this.projectFile);
            // ---------------------------------
            // check parameters-file
            // ---------------------------------
            this.checkParametersFile();   //ensure that the parameters-file exists with a basic structure
            // ---------------------------------
            Message.print("GhostCleaningDataType", "Datatype is opened");
            return true;
        } catch (Exception e) {
            Message.printError("GhostCleaningDataType", e, "Error while open project from task manager");
            return false;
        }
    }
    
    /**
     * Static so the source file can be read from a project file before any instance opens it.
     */
    public static String getSourceFile(File projectFile) {
        return ManageProjectUtils.getSourceFile(projectFile, GhostCleaningDataType.TYPE, "ghostcleaning");
    }

    public final File getProjectFile() {
        return this.projectFile;
    }

    /**
     * An existing project file keeps its stored values; only a missing one is created from the
     * control panel's defaults.
     */
    private void initProjectFile() {
        if(!this.projectFile.exists()) {
            this.createProjectFile();
        }
        else {
            this.loadProjectFile(this.projectFile);
        }
    }
    
    private void createProjectFile() {
        // The default comes from the control panel property "GroundReference", itself defaulting
        // to "0"; text that is not an integer falls back to GROUND_REFERENCE. For example, a
        // property "2" starts the project with a fixed ground height.
        this.groundReference = Numbers.getInteger(controlPanel.getProperty("GroundReference", "0"), GROUND_REFERENCE);
        LinkedHashMap<String,Object> map = new LinkedHashMap<>();
        // Stored as text, which is what loadProjectFile and getGroundReference parse back.
        map.put("GroundReference", ""+this.groundReference);
        this.rangeOfInterest.createProjectFile(projectFile, this.getPointCloudDataSetName(), map, GhostCleaningDataType.NAME);
    }
    
    private void loadProjectFile(File projectFile) {
        // Reset to the default first, so a project file without a GroundReference entry yields 0
        // rather than the previous project's value.
        this.groundReference = GROUND_REFERENCE;
        // A null map from the range of interest leaves groundReference at the default.
        LinkedHashMap<String,Object> map = this.rangeOfInterest.loadProjectFile(projectFile);
        if(map!=null) {
            Object object;
            Set<String> keys = map.keySet();
            String key;
            Iterator<String> iterator = keys.iterator();
            while(iterator.hasNext()) {
                key = iterator.next();
                // Every other key in the map belongs to the range of interest and is ignored here.
                if(key.equals( "GroundReference")) {
                    object = map.getOrDefault(key, "");
                    // A null stored value becomes "", which does not parse and so falls back to
                    // GROUND_REFERENCE; a stored "1" gives the DEM file mode.
                    if(object==null) {
                        object = "";
                    }
                    this.groundReference = Numbers.getInteger(object.toString(), GROUND_REFERENCE);                
                }
            }
        }
    }
    
    /**
     * Writes GroundReference together with whatever the range of interest adds; saveAs is passed
     * through to it.
     */
    public final void saveProjectFile(boolean saveAs) {
        // save the projectFile
        LinkedHashMap<String,Object> map = new LinkedHashMap<>();
        map.put("GroundReference", ""+this.groundReference);
        this.rangeOfInterest.saveProjectFile(projectFile, this.getPointCloudDataSetName(), map, GhostCleaningDataType.NAME, saveAs);
    }
    
    /**
     * Loads GroundReference and the range-of-interest values from another project file into this
     * instance, then writes them to this project's own file; a null file does nothing.
     */
    public final void copyProjectFile(File file) {
        if(file==null) {
            return;
        }
        this.loadProjectFile(file);
        this.saveProjectFile(false);
    }
    
// ---- detector ------------------------------------------------------------------------------------
    
    public final GhostDetector getDetector(){
        return this.ghostDetector;
    }

// ---- parameters --------------------------------------------------------------------------------------

    public final JPanel getGhostParametersPanel(IParameterListener listener) {
        if(this.ghostDetector==null) {
            Message.printWarning("GhostCleaningDataType", "Ghost detector is null");
            return OrbitComponents.createPanel();
        }
        //create the detector parameterlist
        DetectionPropertyDefinition[] parameterList = getDetectionPropertyDefinitions(this.groundReference);
        boolean ok = this.ghostDetector.createParameterListFromDetector(parameterList);
        if(!ok) {
            Message.printWarning("GhostCleaningDataType", "Can't get the parameter list from detector");
            return OrbitComponents.createPanel();
        }
        //set the main panels edit modes
        this.ghostDetector.setEditModes(listener);
        // create the table panels
        this.ghostDetector.createTablePanels();
        // set parameter with file
        this.ghostDetector.setParametersAndComponentsWithFile(this.getParametersFile());
        // return the parameters-panel
        return this.ghostDetector.getPanel();
    }

    /**
     * Reads GroundReference straight from a project file on disk without opening it; no
     * properties, an unparsable value or an exception all give 0.
     */
    public static int getGroundReference(File projectFile) {
        try {
            Properties properties = Resources.getProperties(projectFile.getPath());
            if(properties==null) {
                return GhostCleaningDataType.GROUND_REFERENCE;
            }
            return Numbers.getInteger(properties.getProperty("GroundReference"), GhostCleaningDataType.GROUND_REFERENCE);
        } catch (Exception e) {
            Message.printError("GhostCleaningDataType", e, "Error reading ground reference from properties.");
            return GhostCleaningDataType.GROUND_REFERENCE;
        }
    }
    
    /**
     * Returns seven values in a fixed order: DEM cell size, noise thickness, horizontal
     * neighborhood, vertical neighborhood, ground margin, maximum ghost height and fixed ground
     * height. The parameters file in the project's parameters directory is preferred, and the
     * legacy keys of the project file are used only when that file is missing.
     */
    public static Double[] getProjectProperties(File projectFile) {
        try {
            File parametersDir = PropertiesUtils.getParametersDirectory(projectFile.getParentFile());
            File parameterFile = GhostCleaningDataType.getParametersFile(parametersDir);
            if(parameterFile.exists()) {
                TreeMap<String, Object> map = PropertiesUtils.getSavedParameters(parameterFile.getPath());
                if(map == null) {
                    return null;
                }
                // A missing key turns into the text "null", which is parsed with -1 as fallback,
                // so a key absent from the parameters file shows up as -1.
                double dtmCellSize = Numbers.getDouble(""+map.get("demcreator.pixel_size"), -1);
                double noiseThickness = Numbers.getDouble(""+map.get("demcreator.noise_thickness"), -1);
                double horizontalNeighborhood = Numbers.getDouble(""+map.get("demcreator.horizontal_neighborhood"), -1);
                double verticalNeighborhood = Numbers.getDouble(""+map.get("demcreator.vertical_neighborhood"), -1);
                double marginGround = Numbers.getDouble(""+map.get("detector.ground_margin"), -1);
                double maxHeightGhost = Numbers.getDouble(""+map.get("detector.ground_offset_max"), -1);
                double fixedGroundHeight = Numbers.getDouble(""+map.get("detector.fixed_ground_height"), -1);
                return new Double[]{dtmCellSize, noiseThickness, horizontalNeighborhood, verticalNeighborhood, marginGround, maxHeightGhost, fixedGroundHeight};
            }
            // Legacy layout: each value has its own default, for example a missing DtmCellSize
            // gives 0.1 and a missing HorizontalNeighborhood gives 5.
            Properties properties = Resources.getProperties(projectFile.getPath());
            if(properties==null) {
                return null;
            }
            double dtmCellSize = Numbers.getDouble(properties.getProperty("DtmCellSize"), 0.1);
            double noiseThickness = Numbers.getDouble(properties.getProperty("NoiseThickness"), 0.5);
            double horizontalNeighborhood = Numbers.getDouble(properties.getProperty("HorizontalNeighborhood"), 5);
            double verticalNeighborhood = Numbers.getDouble(properties.getProperty("VerticalNeighborhood"), 0.2);
            double marginGround = Numbers.getDouble(properties.getProperty("MarginGround"), 0.1);
            double maxHeightGhost = Numbers.getDouble(properties.getProperty("MaxHeightGhost"), 1);
            double fixedGroundHeight = Numbers.getDouble(properties.getProperty("FixedGroundHeight"), 0);
            return new Double[]{dtmCellSize, noiseThickness, horizontalNeighborhood, verticalNeighborhood, marginGround, maxHeightGhost, fixedGroundHeight};
        } catch (Exception e) {
            Message.printError("GhostCleaningDataType", e, "Error reading project properties.");
            return null;
        }
    }
    
// ---- point-cloud dataset ------------------------------------------------------------------------

    public final I_DataSet getPointCloudDataSet() {
        return this.dataSet;
    }
    
    public final String getPointCloudDataSetName() {
        // Throws if no data set is open, since getPointCloudDataSet returns the field as is.
        return this.getPointCloudDataSet().getDataSetName();
    }
    
    public final File getPointCloudFile() {
        // The data set name doubles as the point-cloud file path.
        return new File(this.getPointCloudDataSetName());
    }
    
   // ---- parameters directory and parameters file ----------------------------------------------------
    
    private void createParametersDirectory() {
        File dir = this.getParametersDirectory();
        if(!dir.exists()) {
            dir.mkdir();
        }
    }
    
    public final File getParametersDirectory() {
        return PropertiesUtils.getParametersDirectory(this.getProjectDirectory());
    }
    
    public final File getParametersFile() {
        return GhostCleaningDataType.getParametersFile(this.getParametersDirectory());
    }
    
    public static File getParametersFile(File parametersDir) {
        return PropertiesUtils.getParametersFile(parametersDir);
    }
    
    /**
     * Maps the ground reference code to the detector's definition list and keeps only editable
     * entries; a code other than 0, 1 or 2 yields an empty array, which leads to an empty
     * parameter set.
     */
    private static DetectionPropertyDefinition[] getDetectionPropertyDefinitions(int groundReference) {
        DetectionPropertyDefinition[] list = null;
        if(groundReference==GROUND_REFERENCE_DEM_PARAMETERS) {
            list = GhostsDetector.getDetectionPropertyList_FromDEMParameters();
        }
        else if(groundReference==GROUND_REFERENCE_DEM_FILE) {
            list = GhostsDetector.getDetectionPropertyList_FromDEMFile();
        }
        else if(groundReference==GROUND_REFERENCE_FIXED_HEIGHT) {
            list = GhostsDetector.getDetectionPropertyList_FromFixedGroundHeight();
        }
        // keep only the editable parameters
        ArrayList<DetectionPropertyDefinition> parameters = new ArrayList<>();
        if(list!=null) {
            DetectionPropertyDefinition pd;
            for(int i=0; i<list.length; i++) {
                pd = list[i];
                if(pd.isEditable()) {
                    parameters.add(pd);
                }
            }
        }
        return parameters.toArray(new DetectionPropertyDefinition[0]);
    }

    /**
     * Returns the project value as text only when it parses to a non-negative number, otherwise
     * the default; the number is re-rendered, so "5" comes back as "5.0" and "0.1" stays "0.1".
     */
    private static Object getPropertyValue(Properties properties, String key, Object defaultValue) {
        String str = properties.getProperty(key, null);
        if(str==null) {
            return defaultValue;
        }
        double d = Numbers.getDouble(str, -1);
        if(d<0) {
            return defaultValue;
        }
        return ""+d;
    }
    
    /**
     * Migrates older projects: when no parameters file exists yet, it builds one from the
     * definition defaults, overriding them with the matching flat keys of the project file, then
     * strips those keys from the project file. An existing parameters file leaves everything
     * untouched, and errors are only logged.
     */
    private void checkParametersFile() {
        try {
            if(this.projectFile==null) {
                //project file is not set
                return;
            }
            // create the parameters-directory
            this.createParametersDirectory();
            // check parameters-file
            File parameterFile = this.getParametersFile();
            if(parameterFile.exists()) {
                // file exists --> do nothing
                return;
            }
            // get properties from project file
            Properties properties = Resources.getProperties(this.projectFile.getPath());
            if(properties==null) {
                // properties file is null --> do nothing
                return;
            }
            // Read from the file on disk rather than the groundReference field, so the mode stored
            // in the project decides which definitions are written.
            int groundReference = Numbers.getInteger(properties.getProperty("GroundReference"), GhostCleaningDataType.GROUND_REFERENCE);
            // get the parameter list
            DetectionPropertyDefinition[] list = getDetectionPropertyDefinitions(groundReference);
            DetectionPropertyDefinition pd;
            String key;
            Object value;
            // create parameter list with values from project file
            TreeMap<String,Object> parameters = new TreeMap<>();
            // Each definition keeps its own default unless a legacy key with a valid value exists;
            // for example DtmCellSize "0.25" replaces the default of demcreator.pixel_size with
            // "0.25".
            for(int i=0; i<list.length; i++) {
                pd = list[i];
                key = pd.getName();
                value = pd.getValue();
                if(key.equals("demcreator.pixel_size")) {
                    // older properties
                    value = getPropertyValue(properties, "DtmCellSize", value);
                }
                else if(key.equals("demcreator.target_invalid_value")) {
                    value = getPropertyValue(properties, "InvalidValue", value);
                }
                else if(key.equals("demcreator.noise_thickness")) {
                    value = getPropertyValue(properties, "NoiseThickness", value);
                }
                else if(key.equals("demcreator.horizontal_neighborhood")) {
                    value = getPropertyValue(properties, "HorizontalNeighborhood", value);
                }
                else if(key.equals("demcreator.vertical_neighborhood")) {
                    value = getPropertyValue(properties, "VerticalNeighborhood", value);
                }
                else if(key.equals("detector.ground_margin")) {
                    // older properties
                    value = getPropertyValue(properties, "MarginGround", value);
                }
                else if(key.equals("detector.ground_offset_max")) {
                    // older properties
                    value = getPropertyValue(properties, "MaxHeightGhost", value);
                }
                else if(key.equals("detector.fixed_ground_height")) {
                    value = getPropertyValue(properties, "FixedGroundHeight", value);
                }
                // Definitions without a legacy counterpart are still written with their default,
                // so the new file holds every definition of the mode.
                parameters.put(key, value);
            }
            // clear older Properties
            properties.remove("DtmCellSize");
            properties.remove("InvalidValue");
            properties.remove("NoiseThickness");
            properties.remove("HorizontalNeighborhood");
            properties.remove("VerticalNeighborhood");
            properties.remove("MarginGround");
            properties.remove("MaxHeightGhost");
            properties.remove("FixedGroundHeight");
            properties.remove("DeleteSelection");
            // save projecty-file
            Resources.setProperties(this.projectFile.getPath(), properties, GhostCleaningDataType.NAME);
            // create parameters-file
            PropertiesUtils.createAndWritePropertiesFile(parameterFile.getAbsolutePath(), parameters);
        } catch (Exception e) {
            Message.printError("GhostCleaningDataType", e, "Error while check parameters file");
        }
    }

    /**
     * Rebuilds the parameters file for the current groundReference: each definition takes its
     * saved value when present and its default otherwise, and saved keys that are not in the
     * current definition list are dropped.
     */
    public final void resetParametersFile() {
        // get the parameter list
        DetectionPropertyDefinition[] list = getDetectionPropertyDefinitions(this.groundReference);
        File parameterFile = this.getParametersFile();
        // get saved parameters
        TreeMap<String,Object> savedParameters = PropertiesUtils.getSavedParameters(parameterFile.getAbsolutePath());
        TreeMap<String,Object> parameters = new TreeMap<>();
        DetectionPropertyDefinition pd;
        String key;
        Object defaultValue;
        Object value;
        // create new parameter list with saved value or default value
        for(int i=0; i<list.length; i++) {
            pd = list[i];
            key = pd.getName();
            defaultValue = pd.getValue();
            value = defaultValue;
            // With no saved parameters every definition gets its default.
            if(savedParameters!=null) {
                if(key!=null) {
                    value = savedParameters.get(key);
                    // A key that is saved with a null value, or not saved at all, falls back to
                    // the default.
                    if(value==null) {
                       value = defaultValue;
                    }
                }
            }
            parameters.put(key, value);
        }
        //create new parameters-file
        PropertiesUtils.createAndWritePropertiesFile(parameterFile.getAbsolutePath(), parameters);
    }

//------ fence ------------------------------------------------------------------------------------------  

    private void createFenceDirectory() {
        File dir = this.getFenceDirectory();
        if(!dir.exists()) {
            dir.mkdir();
        }
    }

    public final File getFenceDirectory() {
        return GhostCleaningDataType.getFenceDirectory(this.getProjectDirectory());
    }

    /**
     * The fence directory layout inside the project directory is decided by FenceController.
     */
    public static File getFenceDirectory(File projectDir) {
        return FenceController.getFenceDirectory(projectDir);
    }

// ---- DEM-directory ----------------------------------------------------------------------------------
    
    private void createDemDirectory() {
        File dir = this.getDemDirectory();
        if(!dir.exists()) {
            dir.mkdir();
        }
    }

    public final File getDemDirectory() {
        return GhostCleaningDataType.getDemDirectory(this.getProjectDirectory());
    }

    public final File getDemFile() {
        return GhostCleaningDataType.getDemFile(this.getDemDirectory());
    }

    public static File getDemFile(File demDir) {
        return new File(demDir, GhostCleaningDataType.DEM_FILE);
    }

    /**
     * The DEM directory is the "dem" subdirectory of the project directory.
     */
    public static File getDemDirectory(File projectDir) {
        return new File(projectDir, "dem");
    }

    public final boolean hasDemFile() {
        return this.getDemFile().exists();
    }

    /**
     * Static form for checking a project's DEM file without opening the project.
     */
    public static boolean hasDemFile(File projectDir) {
        return GhostCleaningDataType.getDemFile(GhostCleaningDataType.getDemDirectory(projectDir)).exists();
    }

// ---- analyze directory ---------------------------------------------------------------------------
    
    private void createAnalyzeDirectory() {
        File dir = this.getAnalyzeDirectory();
        if(!dir.exists()) {
            dir.mkdir();
        }
    }
    
    public final File getAnalyzeDirectory() {
        // The analyze directory layout inside the project directory is decided by
        // ManageProjectUtils.
        return ManageProjectUtils.getAnalyzeDirectory(this.getProjectDirectory());
    }

    /**
     * Deletes the files inside the DEM directory but not the directory itself; each file is
     * released from the file monitor before deleting it. The first file that cannot be deleted
     * throws, which is caught and logged, so later files stay in place.
     */
    public static void deleteDemDirectory(File demDir) {
        try {
            Message.print("GhostCleaningDataType", "Clear the 'dem' directory");
            File[] files = demDir.listFiles();
            File file;
            boolean ok;
            for(int i=0; i<files.length; i++) {
                file = files[i];
                FileMonitor.releaseFile(file.getPath());
                ok = file.delete();
                if(!ok) {
                    throw new RuntimeException("GhostCleaningDataType : Unable to delete file '"+file.getPath()+"'");
                }
            }
        } catch (Exception e) {
            Message.printError("GhostCleaningDataType", e, "Error while delete the files in the dem directory");
            return;
        }
    }

    
// ---- fence-file -------------------------------------------------------------------------------------

    public final void setIncludedFence(I_DataSet dataSet) {
        // The fence getters and setters below pass straight through to the range of interest,
        // which owns the fence state and its coordinate reference systems.
        this.rangeOfInterest.setIncludedFence(dataSet);
    }
    
    public final void setExcludedFence(I_DataSet dataSet) {
        this.rangeOfInterest.setExcludedFence(dataSet);
    }
    
    public final boolean hasIncludedFence() {
        return this.rangeOfInterest.hasIncludedFence();
    }
    
    public final boolean hasExcludedFence() {
        return this.rangeOfInterest.hasExcludedFence();
    }
    
    public final SPath getIncludedFence() {
        return this.rangeOfInterest.getIncludedFence();
    }
    
    public final SPath getExcludedFence() {
        return this.rangeOfInterest.getExcludedFence();
    }
    
    public final String getIncludedFenceArea() {
        return this.rangeOfInterest.getIncludedFenceArea();
    }
    
    public final String getExcludedFenceArea() {
        return this.rangeOfInterest.getExcludedFenceArea();
    }
    
    public final String getFenceIncludedCRS() {
        return this.rangeOfInterest.getFenceIncludedCRS();
    }
    
    public final String getFenceExcludedCRS() {
        return this.rangeOfInterest.getFenceExcludedCRS();
    }

// ---- project file -------------------------------------------------------------------------------------

    public final File getOGCFile() {
        // Needs projectDirectory, so it only gives a path after the directory step of an open.
        return GhostCleaningDataType.getOGCFile(this.getProjectDirectory());
    }
    
    public static File getOGCFile(File projectDir) {
        return ManageProjectUtils.getProjectFile(projectDir, GhostCleaningDataType.TYPE);
    }

// ---- project directory -------------------------------------------------------------------------------

    public final File getProjectDirectory() {
        return this.projectDirectory;
    }

// ---- get ogc files ------------------------------------------------------------------------------------
    
    public final String getRecentFileName() {
        // get recent-file name
        return this.getProjectDirectory().getPath();
    }

    public static File getPathOgcFile(String path) {
        // Resolves a project file of this type for the given path through ManageProjectUtils.
        return ManageProjectUtils.getPathFile(path, GhostCleaningDataType.TYPE);
    }

    public final boolean sameOgcFile(File file) {
        return ManageProjectUtils.sameProjectFile(this.projectFile, file);
    }
    
    public final boolean isOgcFileOpen(File file) {
        return ManageProjectUtils.isProjectFileOpen(this.projectFile, file);
    }
    
    public final String getNameProject() {
        return ManageProjectUtils.getNameProject(this.projectFile);
    }
    
    /**
     * Lists the project files of this type found under the "ghostcleaning" extension directories
     * for the path.
     */
    public static ArrayList<OpenProject> getOgcFiles(String path) {
        return ManageProjectUtils.getProjectFiles(path, "ghostcleaning", GhostCleaningDataType.TYPE);
    }
    
// ---- point-cloud-selection file -----------------------------------------------------------------------  
    
    public final boolean hasOPSFile() {
        return this.getOPSFile().exists();
    }
    
    public final File getOPSFile() {
        return GhostCleaningDataType.getOPSFile(this.getAnalyzeDirectory());
    }

    public static File getOPSFile(File analyzeDir) {
        // Fixed name of the point-cloud selection file inside the analyze directory.
        return new File(analyzeDir, "ghostcleaning_selection.ops");
    }

    /**
     * Fixed names of the included and excluded area files, also kept in the analyze directory.
     */
    public static File getIncludedAreaOVFFile(File analyzeDir) {
        return new File(analyzeDir, "ghostcleaning_area_included.ovf");
    }
    
    public static File getExcludedAreaOVFFile(File analyzeDir) {
        return new File(analyzeDir, "ghostcleaning_area_excluded.ovf");
    }

    public static File getOPSFileWithProjectFile(File projectFile) {
        // The parent of the project file is taken as the project directory.
        return GhostCleaningDataType.getOPSFile(ManageProjectUtils.getAnalyzeDirectory(projectFile.getParentFile()));
    }

    // ---- get request parameters ---------------------------------------------------------------------

    public static TreeMap<String,Object> getRequestParameters(File parameterFile, String dem, String demDir) {
        TreeMap<String,Object> parameters = PropertiesUtils.getSavedParameters(parameterFile.getPath());
        if(dem!=null) {
            parameters.put("detector.dem_file_path", dem);
        }
        if(demDir!=null) {
            parameters.put("detector.dem_dir_path", demDir);
        }
        return parameters;
    }
    
    public static File getOPDFile(File source) {
        // Looks for a file with the same path and the extension replaced by "opd", for example
        // "scan.cc" gives "scan.opd"; null when that file does not exist.
        String opdPath = Files.replaceExtension(source.getPath(), "opd");
        File opdFile;
        if((opdFile = new File(opdPath)).exists()) {
            return opdFile;
        }
        return null;
    }

// ---- groundReference -------------------------------------------------------------------------------------
    
    public final int getGroundReference() {
        return this.groundReference;
    }
    
    /**
     * Changes only the in-memory code; saveProjectFile writes it, and resetParametersFile and
     * getGhostParametersPanel use it to choose the definitions.
     */
    public final void setGroundReference(int groundReference) {
        this.groundReference = groundReference;
    }

    /**
     * Returns the selection file of a project directory, or null when the analyze directory or the
     * file is missing.
     */
    public static File hasOPSFile(File projectDir) {
       File dir = ManageProjectUtils.getAnalyzeDirectory(projectDir);
       if(dir.exists()) {
            File file = GhostCleaningDataType.getOPSFile(dir);
            if(file.exists()) {
                return file;
            }
       }
       return null;
    }
    
    /**
     * Collects the selection files of every project directory found for the point-cloud file,
     * skipping directories without one.
     */
    public static File[] getOPSFiles(File ccFile){
        ArrayList<File> list = new ArrayList<>();
        File[] dirs = getProjectDirectories(ccFile);
        File dir;
        File file;
        for(int i=0; i<dirs.length; i++) {
            dir = dirs[i];
            file = GhostCleaningDataType.hasOPSFile(dir);
            if(file!=null) {
                list.add(file);
            }
        }
        Message.print("GhostCleaningDataType", "Number of ops-files for point cloud file '"+ccFile.getPath()+"'");
        return list.toArray(new File[0]);
    }
    
    /**
     * Scans the "ghostcleaning" extension directory beside the point-cloud file and keeps
     * subdirectories whose names pass checkNameProject; a missing point-cloud file or extension
     * directory gives an empty array.
     */
    public static File[] getProjectDirectories(File ccFile){
        File[] files;
        ArrayList<File> list = new ArrayList<>();
        if(ccFile.exists()) {
            File ccDir = ccFile.getParentFile();
            String dirName = ManageProjectUtils.getExtensionDirectoryName(ccFile, "ghostcleaning");
            File analyseDir = new File(ccDir, dirName);
            if(analyseDir.exists()) {
                files = analyseDir.listFiles();
                File dir;
                boolean ok;
                for(int i=0; i<files.length; i++) {
                    dir = files[i];
                    if(dir.isDirectory()) {
                        ok = ManageProjectUtils.checkNameProject(dir.getName());
                        if(ok) {
                            list.add(dir);
                        }
                    }
                }
            }
        }
        Message.print("GhostCleaningDataType", "Number of project directories for point cloud file '"+ccFile.getPath()+"'");
        return list.toArray(new File[0]);
    }
}
