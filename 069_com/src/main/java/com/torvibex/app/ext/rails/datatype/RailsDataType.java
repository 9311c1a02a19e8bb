/*
 * Ties a source point-cloud dataset to a rail detector, a project directory on disk and a .ora
 * project file, so a rails detection project can be created, reopened, saved and closed. Opening
 * runs in a fixed order: source dataset, semi-automated rail detector, detector configuration,
 * extension directory, project directory, its traject/analyze/parameters subdirectories, detector
 * parameters, load or create the project file, a private orbit client, then the analysis datasets.
 * Band, trim, trajectory and project-file work is handed to the RangeOfInterest built in the
 * constructor, which gets this object back as its trim-manager listener. Most getters read fields
 * that only an open sets, such as projectDirectory, railDetector and pointCloudDataSet.
 */
package com.torvibex.app.ext.rails.datatype;

import com.torvibex.app.ext.rails.control.ControlPanel;
import com.torvibex.app.ext.rails.model.RailDetector;
import com.torvibex.detection.DetectorManager;
import com.torvibex.detection.FeatureDetector;
import com.torvibex.detection.model.IParameterListener;
import com.torvibex.detection.model.PreferenceDetector;
import com.torvibex.detection.model.PropertiesUtils;
import com.torvibex.detection.multiset.publics.DetectionUtils;
import com.torvibex.detection.util.trim.TrimDetection;
import com.torvibex.orbit.core.object.spatial.CRSSpatialObject;
import com.torvibex.orbit.core.object.spatial.SpatialLine;
import com.torvibex.orbit.system.client.I_DataSet;
import com.torvibex.orbit.system.client.I_OrbitClient;
import com.torvibex.orbit.system.client.OrbitClientFactory;
import com.torvibex.orbitx.interactive.path3D.TrajectoryTrimManager;
import com.torvibex.orbitx.interactive.path3D.path.PathController;
import com.torvibex.orbitx.interactive.path3D.publics.ITrajectoryTrimManagerListener;
import com.torvibex.orbitx.interactive.path3D.range.RangeOfInterest;
import com.torvibex.orbitx.uif.util.project.ManageProjectUtils;
import com.torvibex.orbitx.uif.util.project.OpenProject;
import com.torvibex.tool.datakey.DataKey;
import com.torvibex.tool.message.Message;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Implements the trim-manager listener so the trajectory trim code can ask this project for its
 * trajectory line, its CRS and a directory for areas.
 */
public final class RailsDataType implements ITrajectoryTrimManagerListener {
   /**
    * Project file type handed to every ManageProjectUtils lookup here: path resolution,
    * open-project listing, project-file location and reading the source name.
    */
   public static final String TYPE = "ora";
   /**
    * Label written into the project file by create, save and trim-detection save.
    */
   public static final String NAME = "Orbit Rails";
   public static final String USERNAME = "Rails";
   /**
    * Shared source of the control panel's orbit client, dataset list, preferences, detector
    * properties and trajectory trim type.
    */
   private ControlPanel controlPanel;
   private RangeOfInterest rangeOfInterest;
   /**
    * Private client opened at the end of either openProject method and closed by closeProject;
    * dataset open/close and lookup go through the control panel's client instead, while object
    * counts use this one.
    */
   private I_OrbitClient orbitClient;
   /**
    * Set by each open method and set to null by closeProject, so feature-type lookups throw
    * NullPointerException outside an open project.
    */
   private RailDetector railDetector;
   // Source point cloud
   private I_DataSet pointCloudDataSet;
   /**
    * The .ora file: derived from projectDirectory in openProject, or passed in directly by
    * openProjectFromTaskManager.
    */
   private File projectFile;
   /**
    * The rails directory created or found beside the point-cloud file while opening;
    * getExtensionDirectory() does not read it but asks the control panel.
    */
   private File extensionDirectory;
   /**
    * Root for the traject, analyze and parameters subdirectories and for the .ora file; stays null
    * until an open reaches the project-directory step.
    */
   private File projectDirectory;

   public RailsDataType(ControlPanel controlPanel) {
      this.controlPanel = controlPanel;
      // The RangeOfInterest gets the control panel's range component and trim mode, plus this
      // object as its trim-manager listener, so it exists before any project is open.
      rangeOfInterest = new RangeOfInterest(this.controlPanel.getRangeOfInterestComponent(), this.controlPanel.getTrajectoryTrimMode(),
              this);
   }

   /**
    * Returns the rails extension directory.
    */
   public final File getExtensionDirectory() {
      return controlPanel.getExtensionDirectory();
   }

   public final RailDetector getDetector() {
      return railDetector;
   }

   public final String getFeatureType() {
      // Throws NullPointerException when no open method has created the detector, or after
      // closeProject.
      return railDetector.getFeatureType();
   }

   /**
    * A failure is logged and orbitClient is cleared, so both openProject methods return false.
    * closeProject checks for null before closing it.
    */
   private void openOrbitClient() {
      try {
         orbitClient = OrbitClientFactory.create();
         orbitClient.open();
      } catch (Exception ex) {
         Message.printError("RailsDataType", ex, "Error while open orbit client");
         orbitClient = null;
      }
   }

   /**
    * Resolves a path for the given name with the "ora" type; static because it needs no open
    * project.
    */
   public static File getPathOraFile(String filename) {
      return ManageProjectUtils.getPathFile(filename, TYPE);
   }

   /**
    * Compares against the project file of the current project, which is null until an open sets
    * it.
    */
   public final boolean sameOraFile(File file) {
      return ManageProjectUtils.sameProjectFile(this.projectFile, file);
   }

   public final boolean isOraFileOpen(File file) {
      return ManageProjectUtils.isProjectFileOpen(this.projectFile, file);
   }

   public final String getNameProject() {
      return ManageProjectUtils.getNameProject(this.projectFile);
   }

   /**
    * Lists projects registered under key, filtered by the "rails" extension name and the "ora"
    * type.
    */
   public static ArrayList<OpenProject> getOraFiles(String key) {
      return ManageProjectUtils.getProjectFiles(key, "rails", TYPE);
   }

   public final File getORAFile() {
      // Depends on projectDirectory, so it is only meaningful after an open has set that field.
      return getORAFile(getProjectDirectory());
   }

   public static File getORAFile(File projectDirectory) {
      return ManageProjectUtils.getProjectFile(projectDirectory, TYPE);
   }

   public final TrimDetection getTrimDetection() {
      return rangeOfInterest.getTrimDetection();
   }

   /* ==========================================================================
   Band-RangeOfInterest
   ========================================================================== */
   public final HashMap<String, CRSSpatialObject> getBands() {
      return rangeOfInterest.getBands();
   }

   public final TrajectoryTrimManager getTrajectoryTrimManager() {
      return rangeOfInterest.getTrajectoryTrimManager();
   }

   public final void setBandFocus(String band) {
      rangeOfInterest.setBandFocus(band);
   }

   public final void setFocusGained(String band) {
      rangeOfInterest.setFocusGained(band);
   }

   public final void checkCalculateTrajectoryBands() {
      rangeOfInterest.checkCalculateTrajectoryBands();
   }

   public final void refreshTrajectoryBands(String band) {
      rangeOfInterest.refreshTrajectoryBands(band);
   }

   /**
    * Returns false only when the properties contain no detector group; each openProject then shows
    * an error dialog and aborts. On success the detector builds its own parameter list, marks the
    * editable ones from the properties, sorts by that list and builds its panels, in that order.
    */
   private static boolean configureDetector(DataKey pref, RailDetector detector, IParameterListener parameterListener) {
      DataKey[] detectorGroupPref;
      // Assigns and tests in one step; a null group means no detector properties exist at all.
      if ((detectorGroupPref = PropertiesUtils.getDetectorsProperties(pref)) == null) {
         Message.printWarning("RailsDataType", "No detectors-properties found");
         return false;
      } else {
         detector.createParameterListFromDetector();
         // Picks, from the group, the properties entry whose key matches the detector's feature
         // type.
         DataKey detectorPref = PropertiesUtils.getDetectorProperties(detectorGroupPref, detector.getFeatureType());
         ArrayList parameterList = PropertiesUtils.getEditableParametersList(detectorPref);
         detector.setEditModes(parameterListener, parameterList);
         detector.sortParameterList(parameterList);
         detector.createPanels();
         return true;
      }
   }

   public final void closeDataSets() {
      // Uses the control panel's client and the analyze directory, so both railDetector and
      // projectDirectory must still be set.
      DetectionUtils.closeDataSetsAdvanced(controlPanel.getOrbitClient(), railDetector.getFeatureType(), this.getAnalyzeDirectory());
   }

   public final void openDataSets() {
      DetectionUtils.openDataSetsAdvanced(controlPanel.getOrbitClient(), railDetector.getFeatureType(), this.getAnalyzeDirectory());
      // The main analysis dataset is found only after the open call, then made the active entry in
      // the control panel's dataset list.
      I_DataSet analyzedetectionrails_ds = DetectionUtils.findMainDataSetAdvanced(controlPanel.getOrbitClient(), railDetector.getFeatureType(),
              this.getAnalyzeDirectory());
      ManageProjectUtils.activateDataSetInDataSetList(this.controlPanel.getDataSetList(), analyzedetectionrails_ds);
   }

   /**
    * Datasets are closed first, while railDetector is still set, because closeDataSets reads its
    * feature type. projectDirectory is left in place so the release at the end still has a
    * directory; an error while closing the private client is logged and the release still runs.
    */
   public final void closeProject() {
      // Close dataset
      closeDataSets();
      // Remove detector
      railDetector = null;
      // Remove dataset for point cloud
      pointCloudDataSet = null;
      // Close orbit client
      try {
         if (orbitClient != null) {
            orbitClient.close();
         }
      } catch (Exception ex) {
         Message.printError("RailsDataType", ex, "Error while close orbit client");
      }
      // Release project directory
      DetectionUtils.releaseDirectory(getProjectDirectory());
   }

   /**
    * Opens or starts a project for a dataset already in hand; createNewProjectDirectory is passed
    * to checkProjectDirectory. Each failed step returns false at once, and fields set by earlier
    * steps, such as pointCloudDataSet and railDetector, keep their values.
    */
   public final boolean openProject(I_DataSet sourcePointCloudDataSet, IParameterListener parameterListener, boolean createNewProjectDirectory) {
      if (sourcePointCloudDataSet == null) {
         Message.printError("RailsDataType", "Point Cloud dataset is 'null'");
         return false;
      } else {
         pointCloudDataSet = sourcePointCloudDataSet;
         File sourcePointCloudFile = getPointCloudFile();
         // The dataset name is read as a file path, so this checks the point-cloud file on disk
         // before any detector work.
         if (!sourcePointCloudFile.exists()) {
            Message.printError("RailsDataType", "Point Cloud dataset not exists");
            return false;
         } else {
            // Only the "semi_automated" rail detector is requested; a null result shows a dialog
            // and stops the open.
            FeatureDetector featureDetector = DetectorManager.getFeatureDetector(DetectorManager.FEATURETYPE_RAIL, "semi_automated");
            if (featureDetector == null) {
               ManageProjectUtils.showErrorNoFeatureDetector(ControlPanel.RAILS_DIALOG_TITLE);
               return false;
            } else {
               railDetector = new RailDetector(featureDetector, new PreferenceDetector(controlPanel.getPreferenceManager()));
               Message.print("RailsDataType", "Rail detector : " + railDetector.getLabel());
               if (!configureDetector(controlPanel.getProperties(), railDetector, parameterListener)) {
                  ManageProjectUtils.showErrorNoDetectorParameters(ControlPanel.RAILS_DIALOG_TITLE);
                  return false;
               } else {
                  Message.print("RailsDataType", "PointCloud-directory : " + sourcePointCloudFile.getParentFile().getPath());
                  // Creates the rails extension directory next to the point cloud; the other
                  // openProject only looks it up.
                  extensionDirectory = ManageProjectUtils.createExtensionDirectory(sourcePointCloudFile, "rails", ControlPanel.RAILS_DIALOG_TITLE);
                  if (extensionDirectory == null) {
                     return false;
                  } else {
                     ManageProjectUtils.printExtensionDir(extensionDirectory);
                     projectDirectory = ManageProjectUtils.checkProjectDirectory(extensionDirectory, createNewProjectDirectory, ControlPanel.RAILS_DIALOG_TITLE);
                     if (projectDirectory == null) {
                        return false;
                     } else {
                        ManageProjectUtils.printProjectDir(projectDirectory);
                        // Subdirectories are made before loading parameters, because the
                        // parameters file path lies inside the parameters directory.
                        createTrajectDirectory();
                        createAnalyzeDirectory();
                        createParametersDirectory();
                        loadDetectorParameters(railDetector);
                        // The project file is derived only now, once projectDirectory is known.
                        projectFile = getORAFile();
                        loadOrCreateProjectFile();
                        // The private client opens after the directories and project file are
                        // written, so a failure here returns false with those already on disk.
                        openOrbitClient();
                        if (orbitClient == null) {
                           return false;
                        }
                        openDataSets();
                        return true;
                     }
                  }
               }
            }
         }
      }
   }

   /**
    * Reopens a project by dataset name: the dataset is resolved through the control panel's client
    * and dataset list, and the project directory is located from sourceDirectory instead of
    * created. Any exception in the sequence is logged and turned into false.
    */
   public final boolean openProject(File sourceDirectory, String sourcePointCloudDataSetName, IParameterListener parameterListener) {
      try {
         Message.print("RailsDataType", "Open project with source file '" + sourcePointCloudDataSetName + "'");
         I_DataSet sourcePointCloudDataSet = ManageProjectUtils.checkSourceResource(sourcePointCloudDataSetName, controlPanel.getOrbitClient(),
                 controlPanel.getDataSetList(), ControlPanel.RAILS_DIALOG_TITLE);
         if (sourcePointCloudDataSet == null) {
            return false;
         } else {
            pointCloudDataSet = sourcePointCloudDataSet;
            FeatureDetector featureDetector = DetectorManager.getFeatureDetector(DetectorManager.FEATURETYPE_RAIL, "semi_automated");
            if (featureDetector == null) {
               ManageProjectUtils.showErrorNoFeatureDetector(ControlPanel.RAILS_DIALOG_TITLE);
               return false;
            } else {
               railDetector = new RailDetector(featureDetector, new PreferenceDetector(controlPanel.getPreferenceManager()));
               Message.print("RailsDataType", "Rail detector : " + railDetector.getLabel());
               if (!configureDetector(controlPanel.getProperties(), railDetector, parameterListener)) {
                  ManageProjectUtils.showErrorNoDetectorParameters(ControlPanel.RAILS_DIALOG_TITLE);
                  return false;
               } else {
                  // Unlike the other openProject, the point-cloud file is not checked for
                  // existence here.
                  File sourcePointCloudFile = getPointCloudFile();
                  Message.print("RailsDataType", "PointCloud-directory : " + sourcePointCloudFile.getParentFile().getPath());
                  extensionDirectory = ManageProjectUtils.getExtensionDirectory(sourcePointCloudFile, "rails", ControlPanel.RAILS_DIALOG_TITLE);
                  if (extensionDirectory == null) {
                     return false;
                  } else {
                     ManageProjectUtils.printExtensionDir(extensionDirectory);
                     projectDirectory = ManageProjectUtils.getProjectDirectory(extensionDirectory, sourceDirectory, ControlPanel.RAILS_DIALOG_TITLE);
                     if (projectDirectory == null) {
                        return false;
                     } else {
                        ManageProjectUtils.printProjectDir(projectDirectory);
                        createTrajectDirectory();
                        createAnalyzeDirectory();
                        createParametersDirectory();
                        loadDetectorParameters(railDetector);
                        projectFile = getORAFile();
                        loadOrCreateProjectFile();
                        openOrbitClient();
                        if (orbitClient == null) {
                           return false;
                        }
                        openDataSets();
                        return true;
                     }
                  }
               }
            }
         }
      } catch (Exception ex) {
         Message.printError("RailsDataType", ex, "Error while open project");
         return false;
      }
   }

   /**
    * Opens the project from the task manager.
    */
   public final boolean openProjectFromTaskManager(I_OrbitClient client, File projectFile) {
      try {
         // Stored before the checks because the project directory and the input-option check below
         // read this field.
         this.projectFile = projectFile;
         String sourcePointCloudDataSetName = getSourceFile(projectFile);
         if (!ManageProjectUtils.hasSourceFile(sourcePointCloudDataSetName)) {
            return false;
         } else {
            // Opens the source through the client given by the caller, not through the control
            // panel's.
            pointCloudDataSet = client.openDataSet(sourcePointCloudDataSetName);
            // The open continues only when cantOpenSourceDataSet returns true for the dataset.
            if (!ManageProjectUtils.cantOpenSourceDataSet(pointCloudDataSet)) {
               return false;
            } else {
               // 1 DETECTOR
               FeatureDetector featureDetector = DetectorManager.getFeatureDetector(DetectorManager.FEATURETYPE_RAIL, "semi_automated");
               if (featureDetector == null) {
                  return false;
               } else {
                  railDetector = new RailDetector(featureDetector, new PreferenceDetector(controlPanel.getPreferenceManager()));
                  Message.print("RailsDataType", "Rail detector : " + railDetector.getLabel());
                  // 1 EXTENSION
                  File sourceFile = getPointCloudFile();
                  File sourceParentFile = sourceFile.getParentFile();
                  // The extension directory path is built from its name beside the source file and
                  // only checked, never created.
                  File extensionDirectory = new File(sourceParentFile, ManageProjectUtils.getExtensionDirectoryName(sourceFile, "rails"));
                  if (!ManageProjectUtils.hasSourceDirectory(extensionDirectory)) {
                     return false;
                  } else {
                     this.extensionDirectory = extensionDirectory;
                     // 1 PROJECTDIRECTORY
                     projectDirectory = ManageProjectUtils.getProjectDirectory(this.extensionDirectory, this.projectFile, null);
                     if (!ManageProjectUtils.hasProjectDirectory(projectDirectory)) {
                        return false;
                     } else {
                        // 1 ORA FILE
                        if (!rangeOfInterest.checkInputOption(this.projectFile, client, false, false, false)) {
                           return false;
                        } else {
                           // 1 ANALYZE DIR
                           if (!ManageProjectUtils.hasAnalyzeDirectory(getAnalyzeDirectory())) {
                              return false;
                           } else {
                              // 1 PARAMETER DIR-FILE
                              File parameterDirectory = getParametersDirectory();
                              if (!PropertiesUtils.hasParametersDirectory(parameterDirectory)) {
                                 return false;
                              } else if (!PropertiesUtils.hasParametersFile((parameterDirectory = getParametersFile(parameterDirectory)))) {
                                 return false;
                              } else {
                                 // 1 OPEN PROJECT
                                 loadProjectFile();
                                 Message.print("RailsDataType", "Datatype is opened");
                                 return true;
                              }
                           }
                        }
                     }
                  }
               }
            }
         }
      } catch (Exception ex) {
         Message.printError("RailsDataType", ex, "Error while open project from task manager");
         return false;
      }
   }

   /**
    * Returns the source file.
    */
   public static String getSourceFile(File projectFile) {
      // Reads the source dataset name recorded in the project file; openProjectFromTaskManager
      // passes it to openDataSet.
      return ManageProjectUtils.getSourceFile(projectFile, TYPE, "rails");
   }

   /* ==========================================================================
   Trajectory directory
   ========================================================================== */
   private void createTrajectDirectory() {
      // mkdir creates only the last level, so the project directory must already exist; its result
      // is not checked.
      File trajectDirectory = getTrajectDirectory();
      if (!trajectDirectory.exists()) {
         trajectDirectory.mkdir();
      }
   }

   /**
    * Gets the trajectory directory.
    */
   public final File getTrajectDirectory() {
      return getTrajectDirectory(getProjectDirectory());
   }

   /**
    * Gets the trajectory directory.
    */
   public static File getTrajectDirectory(File projectDirectory) {
      // The path under the project directory comes from PathController, so the path module and
      // this project agree on it.
      return PathController.getTrajectDirectory(projectDirectory);
   }

   /* ==========================================================================
   Analyze directory
   ========================================================================== */
   /**
    * Creates the analyze directory.
    */
   private void createAnalyzeDirectory() {
      File analyzeDirectory = getAnalyzeDirectory();
      if (!analyzeDirectory.exists()) {
         analyzeDirectory.mkdir();
      }
   }

   public final File getAnalyzeDirectory() {
      // Analysis outputs and the main analysis dataset live here; dataset open/close and
      // detected-file checks all read from it.
      return ManageProjectUtils.getAnalyzeDirectory(getProjectDirectory());
   }

   /* ==========================================================================
   Parameters directory and file
   ========================================================================== */
   /**
    * Create parameter directory.
    */
   private void createParametersDirectory() {
      File parameterDirectory = getParametersDirectory();
      if (!parameterDirectory.exists()) {
         parameterDirectory.mkdir();
      }
   }

   /**
    * Gets directory to save the parameters file.
    */
   public final File getParametersDirectory() {
      // Both the new-project path and the task-manager check resolve the parameters directory
      // through this same call.
      return PropertiesUtils.getParametersDirectory(getProjectDirectory());
   }

   /**
    * Gets the parameters file.
    */
   public final File getParametersFile() {
      return getParametersFile(getParametersDirectory());
   }

   public static File getParametersFile(File parameterDirectory) {
      return PropertiesUtils.getParametersFile(parameterDirectory);
   }

   /**
    * Picks the source by whether the project already holds a parameters file: a new project takes
    * parameters from the user data path with the project file path given, a reopened one reads the
    * project's own file.
    */
   private void loadDetectorParameters(RailDetector detector) {
      File parameterFile = getParametersFile();
      if (!parameterFile.exists()) {
         detector.setParameterListFromParametersInUserDataPath(parameterFile);
      } else {
         detector.setParameterListFromParametersInProjectDirectory(parameterFile);
      }
   }

   /* ==========================================================================
   Project ORA file
   ========================================================================== */
   private void loadOrCreateProjectFile() {
      // A missing .ora file means a new project, so it is written from current state; an existing
      // one is read back into the RangeOfInterest.
      if (!projectFile.exists()) {
         createProjectFile();
      } else {
         loadProjectFile();
      }
   }

   public final File getProjectFile() {
      return projectFile;
   }

   /**
    * Creates the .ora project file.
    */
   private void createProjectFile() {
      // Records the point-cloud dataset name and the control panel's current trim type into the
      // new project file.
      rangeOfInterest.createProjectFile(projectFile, getPointCloudDataSetName(), controlPanel.getTrajectoryTrimType(), null, NAME);
   }

   private void loadProjectFile() {
      rangeOfInterest.loadProjectFile(projectFile);
   }

   public final void saveProjectFile(boolean deleteRange) {
      // deleteRange is only forwarded; the RangeOfInterest decides what it removes.
      rangeOfInterest.saveProjectFile(projectFile, getPointCloudDataSetName(), controlPanel.getTrajectoryTrimType(), null, NAME, deleteRange);
   }

   /**
    * Writes only the trim detection, with the current trim type, into the same project file.
    */
   public final void saveTrimDetection() {
      rangeOfInterest.saveTrimDetection(projectFile, controlPanel.getTrajectoryTrimType(), NAME);
   }

   /* ==========================================================================
   Source Point Cloud method
   ========================================================================== */
   public final I_DataSet getPointCloudDataSet() {
      return pointCloudDataSet;
   }

   public final String getPointCloudCRS() throws Exception {
      // Throws NullPointerException before a dataset is set; exceptions from the description
      // lookup pass to the caller.
      return pointCloudDataSet.getDataSetDescription().getCRS();
   }

   public final String getPointCloudDataSetName() {
      return pointCloudDataSet.getDataSetName();
   }

   public final File getPointCloudFile() {
      // Treats the dataset name as a path, e.g. a name "/data/scan.las" gives that file, whose
      // parent directory holds the rails extension directory.
      return new File(getPointCloudDataSetName());
   }

   public final File getProjectDirectory() {
      return projectDirectory;
   }

   public final String getRecentFileName() {
      // The recent-file entry is the project directory path, not the .ora file path.
      return getProjectDirectory().getPath();
   }

   /* ==========================================================================
   RangeOfInterest trajectory
   ========================================================================== */
   public final void setTraject(I_DataSet pathDataSet, boolean inputOption) {
      // inputOption is passed through to the RangeOfInterest, which holds the trajectory.
      rangeOfInterest.setPath(pathDataSet, inputOption);
   }

   public final boolean hasTraject() {
      return rangeOfInterest.hasPath();
   }

   public final String getTraject() {
      return rangeOfInterest.getPath();
   }

   /* ==========================================================================
   Detected rail
   ========================================================================== */
   public static boolean hasDetectedFileWithProjectFile(File projectFile) {
      // Works without an open project: the analyze directory is taken from the project file's
      // parent, with the fixed rail feature type instead of the detector's.
      File analyzeDirectory = ManageProjectUtils.getAnalyzeDirectory(projectFile.getParentFile());
      return DetectionUtils.hasDetectedFile(DetectorManager.FEATURETYPE_RAIL, analyzeDirectory);
   }

   public final boolean hasDetectedFile() {
      return DetectionUtils.hasDetectedFile(getFeatureType(), getAnalyzeDirectory());
   }

   public final boolean hasCandidatesFile() {
      return DetectionUtils.hasCandidatesFile(getFeatureType(), getAnalyzeDirectory());
   }

   public final String getNumberOfDetectedObjects() {
      // Counts through the private client, with the feature type and analyze directory of the open
      // project.
      return DetectionUtils.getNumberOfDetectedObjects(orbitClient, getFeatureType(), this.getAnalyzeDirectory(), null);
   }

   public final String getNumberOfCandidateObjects() {
      return DetectionUtils.getNumberOfCandidateObjects(orbitClient, getFeatureType(), this.getAnalyzeDirectory(), null);
   }

   public final int getTrimType() {
      return controlPanel.getTrajectoryTrimType();
   }

   // Areas are not saved
   @Override
   public final File getDirectoryToSaveAreas() {
      return null;
   }

   @Override
   public final SpatialLine getTrajectoryLine() {
      // Trim-manager callback answered from the trajectory held by the RangeOfInterest.
      return rangeOfInterest.getPathLine();
   }

   @Override
   public final String getTrajectoryCRS() {
      // CRS of that same trajectory, also read from the RangeOfInterest.
      return rangeOfInterest.getPathCRS();
   }
}
