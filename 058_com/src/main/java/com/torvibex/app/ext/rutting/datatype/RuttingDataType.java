/*
 * Holds the state of one rutting project built on a point-cloud dataset. That state includes the
 * detector, the project directory tree, managers for areas of interest and hits, an orbit client,
 * and a local path. Each of the three open methods works in the same order: it attaches the
 * dataset, builds a RuttingDetector, and resolves the extension and project directories. The two
 * openProject methods then also create the subdirectories, load parameters, create or load the
 * project file, open a client and open the datasets. Most file getters derive their paths from
 * projectDirectory, so they only work after an open method has assigned it. Range, band and
 * trajectory state is delegated to a RangeOfInterest built in the constructor with this object
 * passed in. closeProject closes the datasets, drops the detector and dataset, closes the client
 * and releases the project directory.
 */
package com.torvibex.app.ext.rutting.datatype;

import com.torvibex.app.ext.rutting.control.ControlPanel;
import com.torvibex.app.ext.rutting.manager.AreasOfInterestManager;
import com.torvibex.app.ext.rutting.manager.HitsManager;
import com.torvibex.app.ext.rutting.model.RuttingDetector;
import com.torvibex.app.ext.rutting.model.RuttingResult;
import com.torvibex.detection.DetectorManager;
import com.torvibex.detection.FeatureDetector;
import com.torvibex.detection.model.IParameterListener;
import com.torvibex.detection.model.PreferenceDetector;
import com.torvibex.detection.model.PropertiesUtils;
import com.torvibex.detection.multiset.publics.DetectionUtils;
import com.torvibex.detection.multiset.publics.MultisetReadSimplified;
import com.torvibex.detection.util.trim.TrimDetection;
import com.torvibex.orbit.core.coordinate.Coordinate;
import com.torvibex.orbit.core.coordinate.CoordinateIterator;
import com.torvibex.orbit.core.legend.Legend;
import com.torvibex.orbit.core.object.spatial.CRSSpatialBounds;
import com.torvibex.orbit.core.object.spatial.CRSSpatialObject;
import com.torvibex.orbit.core.object.spatial.SpatialLine;
import com.torvibex.orbit.core.render.modifier.ModifierSet;
import com.torvibex.orbit.core.spath.SPath;
import com.torvibex.orbit.system.client.I_DataSet;
import com.torvibex.orbit.system.client.I_OrbitClient;
import com.torvibex.orbit.system.client.OrbitClientFactory;
import com.torvibex.orbitx.interactive.path3D.ControlManager;
import com.torvibex.orbitx.interactive.path3D.TrajectoryTrimManager;
import com.torvibex.orbitx.interactive.path3D.areas.AreasOfInterest;
import com.torvibex.orbitx.interactive.path3D.path.PathController;
import com.torvibex.orbitx.interactive.path3D.publics.ITrajectoryTrimManagerListener;
import com.torvibex.orbitx.interactive.path3D.range.RangeOfInterest;
import com.torvibex.orbitx.uif.selection.ObjectList;
import com.torvibex.orbitx.uif.util.project.ManageProjectUtils;
import com.torvibex.orbitx.uif.util.project.OpenProject;
import com.torvibex.tool.datakey.DataKey;
import com.torvibex.tool.message.Message;

import java.awt.Image;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

public final class RuttingDataType implements ITrajectoryTrimManagerListener
{
 /**
  * Used as the project type key when ManageProjectUtils locates, lists and names project files,
  * and when it reads the source file name back from a project file.
  */
 public final static String TYPE = "ort"; 
 /**
  * Forwarded to RangeOfInterest as the label whenever the project file or trim detection is
  * created or saved.
  */
 public final static String NAME = "Orbit Rutting";
 public final static String USERNAME = "Rutting";
 /**
  * Supplies the preferences, detector properties, trim type and mode, dataset list and a second
  * orbit client; it is the only field set by the constructor.
  */
 private ControlPanel controlPanel;
 private RangeOfInterest rangeOfInterest;
 /**
  * Opened by openOrbitClient and left null if that fails. Hits and areas of interest use this
  * client, while the analyze-directory datasets are opened and closed through the control panel's
  * client.
  */
 private I_OrbitClient orbitClient;
 private RuttingDetector ruttingDetector;
 /**
  * Assigned early in every open method, before any later check can fail; getPointCloudFile and
  * every path derived from it depend on it.
  */
 private I_DataSet pointCloudDataSet;
 private File projectFile;
 private HitsManager hitsManager;
 private AreasOfInterestManager areasOfInterestManager;
 /**
  * path and pathCRS are assigned together by setPath and kept apart from the trajectory held by
  * rangeOfInterest.
  */
 private SPath path;
 private String pathCRS;
 /**
  * Both directories stay null until an open method resolves them; the analyze, parameters, area
  * and traject paths are all derived from projectDirectory.
  */
 private File extensionDirectory;
 private File projectDirectory;

 public final File getExtensionDirectory()
 {
  // Reads the directory from the control panel, not the extensionDirectory field that the open
  // methods assign.
  return controlPanel.getExtensionDirectory();
 }
 public final RuttingDetector getDetector()
 {
  return ruttingDetector;
 }  
 public final String getFeatureType()
 {
  return ruttingDetector.getFeatureType(); 
 }
 private void openOrbitClient()
 {
  try
  {
   // Each call creates and opens a fresh client through the factory.
   orbitClient=OrbitClientFactory.create();
   orbitClient.open();
  }
  catch(Exception e)
  {
   Message.printError("RuttingDataType", e, "Error while open orbit client");
   // Any creation or open failure is logged and leaves the field null, which is the signal the
   // open methods test.
   orbitClient=null;
  } 
 }
 public final boolean optionPath()
 {
  return rangeOfInterest.optionPath();
 }
 public final boolean optionMultipleAreas()
 {
  return rangeOfInterest.optionMultipleAreas();
 }
 public static boolean optionPath(File pointCloudFile)
 {
  // The static variants answer the same questions from a point cloud file alone, without an open
  // project.
  return RangeOfInterest.optionPath(pointCloudFile);
 }
 public static boolean optionMultipleAreas(File pointCloudFile)
 {
  return RangeOfInterest.optionMultipleAreas(pointCloudFile);
 }
 public static File getPathOrtFile(String dataSetName)
 {
  // Looks up the project file of the given type for a dataset name, without needing an open
  // project.
  return ManageProjectUtils.getPathFile(dataSetName, TYPE);
 }
 public final boolean sameOrtFile(File ortFile)
 {
  return ManageProjectUtils.sameProjectFile(projectFile, ortFile);
 }
 public final boolean isOrtFileOpen(File ortFile)
 {
  return ManageProjectUtils.isProjectFileOpen(projectFile, ortFile);
 }
 public final String getNameProject()
 {
  return ManageProjectUtils.getNameProject(projectFile);
 }
 public final File getProjectFile()
 {
  return projectFile;
 } 
 public final boolean hasParentOPAFile()
 {
  // Tests for a file named rutting.opa in the same directory as the point cloud file, not inside
  // the project tree.
  return getParentOPAFile().exists();
 }
 public final File getParentOPAFile()
 {
  return getParentOPAFile(getPointCloudFile());
 }
 public static File getParentOPAFile(File pointCloudFile)
 {
  return new File(pointCloudFile.getParentFile(), "rutting.opa");
 }
 public static File getExistingParentOPAFile(File pointCloudFile)
 {
  File parentOPAFile=getParentOPAFile(pointCloudFile);
  // Returns the file only when it exists and null otherwise, so callers can test for null instead
  // of calling exists.
  if( (parentOPAFile.exists())==true )
   return parentOPAFile;
  return null;
 }
 public static File getOPAFile(File analyzeDirectory)
 {
  // The OPA and OPS getters come in pairs: a static form takes an analyze directory, and an
  // instance form uses the current project's analyze directory. The "main" files are distinct from
  // the per-id variants.
  return MultisetReadSimplified.getProjectMainAttributeFile(analyzeDirectory);
 }
 public final boolean hasOPAFile()
 {
  return hasOPAFile(getAnalyzeDirectory());
 }
 public static boolean hasOPAFile(File analyzeDirectory)
 {
  File opaFile=getOPAFile(analyzeDirectory);
  // Equivalent to returning opaFile.exists(); the same pattern repeats in the other has methods.
  if( opaFile.exists()==true )
   return true;
  return false;
 }
 public final File getOPAFile()
 {
  return getOPAFile(getAnalyzeDirectory());
 }
 public static File getOPAFileWithId(File analyzeDirectory,int id)
 {
  return MultisetReadSimplified.getProjectAttributeFile(analyzeDirectory,id);
 }
 public final File getOPAFileWithId(int id)
 {
  return getOPAFileWithId(getAnalyzeDirectory(),id);
 }
 public final boolean hasOPAFileWithId(int id)
 {
  File opaFile=getOPAFileWithId(id);
  if( opaFile.exists()==true )
   return true;
  return false;
 }
 public final boolean hasOPSFile()
 {
  File opsFile=getOPSFile();
  if( opsFile.exists()==true )
   return true;
  return false;
 }
 public static File getOPSFile(File analyzeDirectory)
 {
  return MultisetReadSimplified.getProjectMainSelectionFile(analyzeDirectory);
 }
 public final File getOPSFile()
 {
  return getOPSFile(getAnalyzeDirectory());
 }
 public static File getOPSFileWithId(File analyzeDirectory,int id)
 {
  return MultisetReadSimplified.getProjectSelectionFile(analyzeDirectory,id);
 }
 public final File getOPSFileWithId(int id)
 {
  return getOPSFileWithId(getAnalyzeDirectory(),id);
 }
 public final boolean hasOPSFileWithId(int id)
 {
  File opsFile=getOPSFileWithId(id);
  if( opsFile.exists()==true )
   return true;
  return false;
 }
 /**
  * Returns the rutting projects of the dataset.
  */
 public static ArrayList<OpenProject> getOrtFiles(String dataSetName)
 {
  // Lists existing projects for the dataset under the "rutting" extension name and the ort type.
  return ManageProjectUtils.getProjectFiles(dataSetName, "rutting", TYPE);
 }
 public final File getORTFile()
 {
  return getORTFile(getProjectDirectory());
 }
 public static File getORTFile(File projectDirectory)
 {
  // The instance form passes the current project directory, so it yields the project file that the
  // open methods assign to projectFile.
  return ManageProjectUtils.getProjectFile(projectDirectory, TYPE);
 }
 public final TrimDetection getTrimDetection()
 {
  // The trim, band and focus methods below forward straight to rangeOfInterest, which owns that
  // state.
  return rangeOfInterest.getTrimDetection();
 }
 public final HashMap<String,CRSSpatialObject> getBands()
 {
  return rangeOfInterest.getBands();
 }
 public final TrajectoryTrimManager getTrajectoryTrimManager()
 {
  return rangeOfInterest.getTrajectoryTrimManager();
 }
 public final void setBandFocus(String bandName)
 {
  rangeOfInterest.setBandFocus(bandName);
 }
 public final void setFocusGained(String bandName)
 {
  rangeOfInterest.setFocusGained(bandName);
 }
 public final void checkCalculateTrajectoryBands()
 {
  rangeOfInterest.checkCalculateTrajectoryBands();
 }
 public final void refreshTrajectoryBands(String bandName)
 {
  rangeOfInterest.refreshTrajectoryBands(bandName);
 }
 /**
  * Setup detector parameters.
  */
 private static boolean setupDetectorParameters(DataKey properties,RuttingDetector detector,IParameterListener parameterListener)
 {
  // Every step after the parameter list is created works on that list, so the order is fixed. Edit
  // modes come from the editable list, then the list is sorted, and the detail panels are built
  // last from the sorted result.
  DataKey detectorsProperties[];
  boolean loaded;
  DataKey detectorProperties;
  ArrayList parametersList;
  // Get the detectors properties.
  if( (detectorsProperties=PropertiesUtils.getDetectorsProperties(properties))==null )
  {
   Message.printWarning("RuttingDataType","No detectors-properties found");
   // A false result makes both openProject methods show an error and abort before any directory
   // work.
   return false; 
  }
  // Create the feature parameter-list.
  if( (loaded=detector.createParameterListFromDetector())==false )
  {
   Message.printWarning("RuttingDataType","Can't get the parameter list from detector");
   return false;
  }
  // Get the detector properties. 
  detectorProperties=PropertiesUtils.getDetectorProperties(detectorsProperties,detector.getFeatureType());
  // Get the editable parameter-list. 
  parametersList=PropertiesUtils.getEditableParametersList(detectorProperties); 
  // Set the edit modes of the detector.
  detector.setEditModes(parameterListener,parametersList);
  // Sort the feature parameter-list.
  detector.sortParameterList(parametersList);
  // Construct the panels for details parameters.
  detector.createPanels(); 
  return true;
 }
 /**
  * Close project.
  */
 public final void closeProject()
 {
  // Close datasets
  closeDataSets();
  // Release detector.
  ruttingDetector=null;
  // Release point cloud dataset.
  pointCloudDataSet=null;
  // Datasets are closed before the detector is released, because closeDataSets reads the feature
  // type from ruttingDetector. A failure while closing the client is only logged, so the project
  // directory is still released afterwards.
  try
  {
   if( orbitClient!=null )
    orbitClient.close();
  }
  catch(Exception e)
  {
   Message.printError("RuttingDataType", e, "Error while close orbit client");
  } 
    
  DetectionUtils.releaseDirectory(getProjectDirectory());
 }
 /**
  * Open Project.
  */
 public final boolean openProject(I_DataSet pointCloudDataSet,IParameterListener parameterListener,boolean createDirectory)
 {
  // Opens or creates a project for a dataset the caller already holds, with createDirectory
  // forwarded to checkProjectDirectory. Each failed step returns false at once, and fields
  // assigned by earlier steps keep their values.
  FeatureDetector featureDetector;
  DataKey properties; 
  File pointCloudFile;  
  boolean loaded;
  // 1) Check --> Point Cloud DataSet.
  if( pointCloudDataSet==null )
  {
   Message.printError("RuttingDataType", "Point Cloud dataset is 'null'");
   return false;
  }  
  // Must be assigned before getPointCloudFile, which builds the file from this dataset's name, so
  // the dataset name has to be a filesystem path.
  this.pointCloudDataSet=pointCloudDataSet;
  // Check the pointcloud file existence.
  pointCloudFile=getPointCloudFile();
  if( pointCloudFile.exists()==false )
  {
   Message.printError("RuttingDataType", "Point Cloud dataset not exists");
   return false;
  }  
  // 2) Check --> Rutting detector.
  featureDetector=DetectorManager.getFeatureDetector(DetectorManager.FEATURETYPE_RUTTING,"rutting");
  if( featureDetector==null )
  {
   ManageProjectUtils.showErrorNoFeatureDetector(ControlPanel.RUTTING_DIALOG_TITLE);
   return false;
  }
  // Create Rutting detector.
  ruttingDetector=new RuttingDetector(featureDetector,new PreferenceDetector(controlPanel.getPreferenceManager()));
  Message.print("RuttingDataType", "Rutting detector : "+ruttingDetector.getLabel());
  // Rutting detector is created, setup parameters and all.
  properties=controlPanel.getProperties();
  loaded=setupDetectorParameters(properties,ruttingDetector,parameterListener);
  if( loaded==false )
  {
   ManageProjectUtils.showErrorNoDetectorParameters(ControlPanel.RUTTING_DIALOG_TITLE);
   return false; 
  }
  // 3) Create --> Directory
  Message.print("RuttingDataType", "PointCloud-directory : "+pointCloudFile.getParentFile().getPath());
  // The extension directory sits beside the point cloud file and its name is derived from the file
  // and "rutting"; a null result means the helper failed and the open stops.
  extensionDirectory=ManageProjectUtils.createExtensionDirectory(pointCloudFile,"rutting",ControlPanel.RUTTING_DIALOG_TITLE);
  if( extensionDirectory==null )
   return false;
  ManageProjectUtils.printExtensionDir(extensionDirectory);
   
  projectDirectory=ManageProjectUtils.checkProjectDirectory(extensionDirectory,createDirectory,ControlPanel.RUTTING_DIALOG_TITLE);
  if( projectDirectory==null )
   return false;
  ManageProjectUtils.printProjectDir(projectDirectory);
  // These subdirectories are resolved from projectDirectory, so they must come after it is
  // assigned. Each mkdir creates only the last level and its result is not checked.
  createAnalyzeDirectory();
  createParametersDirectory();
  createAreaDirectory();
  createTrajectDirectory();
  // 4) Create --> Parameters File; Load. 
  loadDetectorParameters(ruttingDetector);
  // Both managers are bound to the analyze directory created above; closeDataSets and openDataSets
  // rely on them being non-null.
  areasOfInterestManager=new AreasOfInterestManager(controlPanel,getAnalyzeDirectory());
  hitsManager=new HitsManager(getAnalyzeDirectory());
  // 5) Open Project || Load
  projectFile=getORTFile();
  initProjectFile();
  // If the client cannot be created or opened, the failure is logged and false is returned before
  // openDataSets runs.
  openOrbitClient();
  if( orbitClient==null )
   return false;
  // Runs last because it needs the managers, the detector's feature type and a non-null
  // orbitClient.
  openDataSets();
  // End; Everything is ok.
  return true;
 }
 /**
  * Open existing project.
  */
 public final boolean openProject(File extensionDirectory,String projectName,IParameterListener parameterListener)
 {
  // Opens an existing project named by its source resource. The whole sequence is wrapped in one
  // try block, so any exception is logged and reported as false rather than propagated.
  FeatureDetector featureDetector;
  DataKey properties; 
  File pointCloudFile;  
  boolean loaded;
  I_DataSet pointCloudDataSet;
  
  try
  {
   Message.print("RuttingDataType", "Open project with source file : "+projectName);
   // Resolves the point-cloud dataset through the control panel's client and dataset list; a null
   // result ends the open.
   if( (pointCloudDataSet=ManageProjectUtils.checkSourceResource(projectName,controlPanel.getOrbitClient(),controlPanel.getDataSetList(),ControlPanel.RUTTING_DIALOG_TITLE))==null )
    return false;
   this.pointCloudDataSet=pointCloudDataSet;
   // 2) Check --> Rutting detector.
   featureDetector=DetectorManager.getFeatureDetector(DetectorManager.FEATURETYPE_RUTTING,"rutting");
   if( featureDetector==null )
   {
    ManageProjectUtils.showErrorNoFeatureDetector(ControlPanel.RUTTING_DIALOG_TITLE);
    return false;
   }
   // Create Rutting detector.
   ruttingDetector=new RuttingDetector(featureDetector,new PreferenceDetector(controlPanel.getPreferenceManager()));
   Message.print("RuttingDataType", "Rutting detector : "+ruttingDetector.getLabel());
   // Rutting detector is created, setup parameters and all.
   properties=controlPanel.getProperties();
   loaded=setupDetectorParameters(properties,ruttingDetector,parameterListener);
   if( loaded==false )
   {
    ManageProjectUtils.showErrorNoDetectorParameters(ControlPanel.RUTTING_DIALOG_TITLE);
    return false; 
   }
   // 3) Create --> Directory
   pointCloudFile=getPointCloudFile();
   Message.print("RuttingDataType", "PointCloud-directory : "+pointCloudFile.getParentFile().getPath());
   // Get extension directory
   this.extensionDirectory=ManageProjectUtils.getExtensionDirectory(pointCloudFile,"rutting",ControlPanel.RUTTING_DIALOG_TITLE);
   if( this.extensionDirectory==null )
    return false;
   ManageProjectUtils.printExtensionDir(this.extensionDirectory);

   // The first argument is the freshly resolved extension-directory field; the second is this
   // method's extensionDirectory parameter.
   this.projectDirectory=ManageProjectUtils.getProjectDirectory(this.extensionDirectory,extensionDirectory,ControlPanel.RUTTING_DIALOG_TITLE);
   if( this.projectDirectory==null )
    return false;
   ManageProjectUtils.printProjectDir(this.projectDirectory);
   
   createAnalyzeDirectory();
   createParametersDirectory();
   createAreaDirectory();
   createTrajectDirectory();
   // 4) Create --> Parameters File; Load. 
   loadDetectorParameters(ruttingDetector);
   areasOfInterestManager=new AreasOfInterestManager(controlPanel,getAnalyzeDirectory());
   hitsManager=new HitsManager(getAnalyzeDirectory());
   // 5) Open Project || Load
   projectFile=getORTFile();
   initProjectFile();
   openOrbitClient();
   if( orbitClient==null )
    return false;
   openDataSets();
   // End; Everything is ok.
   return true;
  }
  catch(Exception e)
  {
   Message.printError("RuttingDataType", e, "Error while open project");
  }
  return false; 
 }
 /**
  * Open project from task-manager.
  */
 public final boolean openProjectFromTaskManager(I_OrbitClient orbitClient,File projectFile)
 {
  // Reopens a project from its project file using a caller-supplied client. It only checks that
  // the extension, project, analyze and parameters directories and the parameters file already
  // exist, and never creates them. It does not set up or load detector parameters, build the
  // managers, assign this.orbitClient or open datasets; it ends by loading the project file into
  // rangeOfInterest.
  File parametersFile;
  File pointCloudFile;
  File parentDirectory;
  File parametersDirectory;
  File analyzeDirectory;
  String sourceFileName;
  FeatureDetector featureDetector;
  String extensionDirectoryName;
  File extensionDirectory;
  
  try
  {
   //1) Set project.
   this.projectFile=projectFile;
   
   //2) Open dataset point-cloud.
   sourceFileName=getSourceFile(this.projectFile);
   if( ManageProjectUtils.hasSourceFile(sourceFileName)==false )
    return false;
   this.pointCloudDataSet=orbitClient.openDataSet(sourceFileName);
   // The open proceeds only when this helper returns true for the opened dataset.
   if( ManageProjectUtils.cantOpenSourceDataSet(this.pointCloudDataSet)==false )
    return false;
   
  //3) Open the rutting detector.
   featureDetector=DetectorManager.getFeatureDetector(DetectorManager.FEATURETYPE_RUTTING,"rutting"); 
   if( featureDetector==null )
    return false;
   this.ruttingDetector=new RuttingDetector(featureDetector,new PreferenceDetector(this.controlPanel.getPreferenceManager()));
   Message.print("RuttingDataType", "Rutting detector : "+this.ruttingDetector.getLabel());

   //4) Check analyze-directory.
   pointCloudFile=getPointCloudFile();
   parentDirectory=pointCloudFile.getParentFile();
   extensionDirectoryName=ManageProjectUtils.getExtensionDirectoryName(pointCloudFile,"rutting");
   // The extension directory path is built here without calling the createExtensionDirectory or
   // getExtensionDirectory helpers used by the other open methods.
   extensionDirectory=new File(parentDirectory,extensionDirectoryName);
   // Check source directory.
   if( (ManageProjectUtils.hasSourceDirectory(extensionDirectory))==false )
    return false; 
   this.extensionDirectory=extensionDirectory;
   
   projectDirectory=ManageProjectUtils.getProjectDirectory(this.extensionDirectory,this.projectFile,null);
   if( (ManageProjectUtils.hasProjectDirectory(projectDirectory))==false )
    return false;
   // Check point to get option range.
   if( rangeOfInterest.checkInputOption(this.projectFile,orbitClient,false,false,true)==false )
    return false;
   analyzeDirectory=getAnalyzeDirectory();
   if( (ManageProjectUtils.hasAnalyzeDirectory(analyzeDirectory))==false )
    return false;
   
   //5) Check parameters directory.
   parametersDirectory=getParametersDirectory();
   if( (PropertiesUtils.hasParametersDirectory(parametersDirectory))==false )
    return false;
   
   // 6) Check --> Parameters File; Load. 
   parametersFile=getParametersFile(parametersDirectory);
   if( (PropertiesUtils.hasParametersFile(parametersFile))==false )
    return false;
   
   // 7) Load the project file.
   loadProjectFile();
   Message.print("RuttingDataType", "Datatype is opened");  
   return true;
  }
  catch(Exception e)
  {
   Message.printError("RuttingDataType", e, "Error while open project from task manager");
   return false;   
  } 
 }
 /**
  * Get source file of the project.
  */
 public static String getSourceFile(File projectFile)
 {
  // Reads the point-cloud source name stored in a project file of the ort type under the "rutting"
  // name.
  return ManageProjectUtils.getSourceFile(projectFile,TYPE,"rutting");
 }
 private void createAreaDirectory()
 {
  File areaDirectory;
   
  // Like the other create methods, this only creates the directory when it is missing, and it
  // needs the project directory to exist already.
  areaDirectory=getAreaDirectory();
  if( areaDirectory.exists()==false )
   areaDirectory.mkdir();
 }
 public final File getAreaDirectory()
 {
  return getAreaDirectory(getProjectDirectory());
 }
 public static File getAreaDirectory(File projectDirectory)
 {
  // The area and traject directory layouts are defined by AreasOfInterest and PathController, not
  // by this class.
  return AreasOfInterest.getAreaDirectory(projectDirectory);
 }
 private void createTrajectDirectory()
 {
  File trajectDirectory;
   
  trajectDirectory=getTrajectDirectory();
  if( trajectDirectory.exists()==false )
   trajectDirectory.mkdir();
 }
 public final File getTrajectDirectory()
 {
  return getTrajectDirectory(getProjectDirectory());
 }
 public static File getTrajectDirectory(File projectDirectory)
 {
  return PathController.getTrajectDirectory(projectDirectory);
 }
 private void createAnalyzeDirectory()
 {
  File analyzeDirectory;
  
  analyzeDirectory=getAnalyzeDirectory();
  if( analyzeDirectory.exists()==false )
   analyzeDirectory.mkdir();
 }
 public final File getAnalyzeDirectory()
 {
  return getAnalyzeDirectory(getProjectDirectory());
 }
 public static File getAnalyzeDirectory(File projectDirectory)
 {
  return ManageProjectUtils.getAnalyzeDirectory(projectDirectory);
 }
 private void createParametersDirectory()
 {
  File parametersDirectory;
   
  parametersDirectory=getParametersDirectory();
  if( parametersDirectory.exists()==false )
   parametersDirectory.mkdir();
 }
 public final File getParametersDirectory()
 {  
  return PropertiesUtils.getParametersDirectory(getProjectDirectory());
 }
 public final File getParametersFile()
 {
  return getParametersFile(getParametersDirectory());
 }
 public static File getParametersFile(File parametersDirectory)
 {
  return PropertiesUtils.getParametersFile(parametersDirectory);
 }
 private void loadDetectorParameters(RuttingDetector detector)
 {
  File parametersFile;
   
  // A parameters file already present in the project wins. Otherwise the detector is filled from
  // the user data path, with the project path passed along.
  parametersFile=getParametersFile();
  if( (parametersFile.exists())==true )
   detector.setParameterListFromParametersInProjectDirectory(parametersFile);
  else
   detector.setParameterListFromParametersInUserDataPath(parametersFile);
 }
 public static File getAreasOfInterestFile(File areaDirectory)
 {
  return AreasOfInterest.getAreasOfInterestFile(areaDirectory);
 }
 public static File getAreasOfInterestFileWithProjectDirectory(File projectDirectory)
 {
  return getAreasOfInterestFile(getAreaDirectory(projectDirectory));
 }
 public final File getAreasOfInterestFile()
 {
  return getAreasOfInterestFile(getAreaDirectory());
 }
 public final boolean hasAreasOfInterest()
 {
  // True only for a positive count, so an empty list of areas reads as having none.
  if( getNumberOfAreasOfInterest()>0 )
   return true;
  return false; 
 }
 public final int getNumberOfAreasOfInterest()
 {
  return getAreasOfInterest().size(); 
 }
 public final String getAreas()
 {
  return rangeOfInterest.getLabelAreas();
 }
 public final ArrayList<CRSSpatialObject> getAreasOfInterest()
 {
  return rangeOfInterest.getAreasOfInterest();
 }
 public final void setAreasOfInterest()
 {
  // Persists the current in-memory areas to the areas file using the project's orbit client.
  AreasOfInterest.setAreasOfInterest(orbitClient,getAreasOfInterestFile(),getAreasOfInterest());
 }
 public final void removeAreasOfInterest()
 {
  AreasOfInterest.removeAreasOfInterest(getAreasOfInterestFile(),getAreasOfInterest());
 }
 public final String addAreasOfInterest(File sourceDataSetFile)
 {
  String message;
  
  // Existing areas are removed before the new source is validated, so a failed check returns its
  // message with the previous areas already removed.
  removeAreasOfInterest();
  if( (message=AreasOfInterest.checkAreasOfInterest(orbitClient,sourceDataSetFile))!=null )
   return message; 
  // A non-null string from the check is returned as-is; otherwise the result of the add is
  // returned.
  return AreasOfInterest.addAreasOfInterest(orbitClient,getAreasOfInterestFile(),sourceDataSetFile,getAreasOfInterest());
 }
 public final String addAreasOfInterest(ObjectList areasOfInterest)
 {
  String message;
  
  removeAreasOfInterest();
  if( (message=AreasOfInterest.checkAreasOfInterest(areasOfInterest))!=null )
   return message;
  return AreasOfInterest.addAreasOfInterest(orbitClient,getAreasOfInterestFile(),areasOfInterest,getAreasOfInterest());   
 }
 public final CRSSpatialBounds getBoundsAreasOfInterest()
 {
  return AreasOfInterest.getBoundsAreasOfInterest(orbitClient,getAreasOfInterestFile()); 
 }
 private void initProjectFile()
 {
  // Whether the project file exists on disk decides between creating a new one and loading the
  // stored state into rangeOfInterest.
  if( projectFile.exists()==false )
   createProjectFile();
  else
   loadProjectFile();
 }
 private void createProjectFile()
 {
  // The dataset name, current trim type and NAME are written into the new project file.
  rangeOfInterest.createProjectFile(projectFile,getPointCloudDataSetName(),controlPanel.getTrajectoryTrimType(),null,NAME);
 }
 private void loadProjectFile()
 {
  rangeOfInterest.loadProjectFile(projectFile);
 }
 public final void saveProjectFile(boolean all)
 {
  // The all flag is forwarded unchanged to rangeOfInterest.
  rangeOfInterest.saveProjectFile(projectFile,getPointCloudDataSetName(),controlPanel.getTrajectoryTrimType(),null,NAME,all);
 }  
 public final void saveTrimDetection()
 {
  rangeOfInterest.saveTrimDetection(projectFile,controlPanel.getTrajectoryTrimType(),NAME);
 }
 /**
  * Get date analyze.
  */
 public static String getDateAnalyze(File annexFile)
 {
  return RangeOfInterest.getDateAnalyze(annexFile);
 }
 public final I_DataSet getPointCloudDataSet()
 {
  return pointCloudDataSet;
 }
 public final String getPointCloudCRS() throws Exception
 {
  // Propagates any exception raised while reading the dataset description.
  return pointCloudDataSet.getDataSetDescription().getCRS();
 }
 /**
  * Get modifier-set of the point cloud.
  */
 public final ModifierSet getModifierSetPointCloud()
 {
  ModifierSet modifierSet;
  Legend legend;
  
  // Returns null when there is no dataset, it is closed, it has no legend or the legend is empty.
  // Otherwise it takes the modifier set of the first legend entry, and any exception is logged and
  // also yields null.
  try
  {
   if( ((pointCloudDataSet==null))||(pointCloudDataSet.isClosed()==true) )
    return null;
   if( (legend=pointCloudDataSet.getLegend())==null )
    return null;
   if( (legend.size()==0) )
    return null;
   modifierSet=legend.get(0).getModifierSet();
   return modifierSet;
  }
  catch(Exception e)
  {
   Message.printError("RuttingDataType", e, "Error while get modifier-set of the point cloud dataset");
   return null;
  }
 }
 public final String getPointCloudDataSetName()
 {
  // Needs pointCloudDataSet to be set, which only the open methods do.
  return getPointCloudDataSet().getDataSetName();
 }
 public final File getPointCloudFile()
 {
  String dataSetName;
  
  dataSetName=getPointCloudDataSetName();
  // The dataset name is used directly as a file path.
  return new File(dataSetName);
 }
 public final File getProjectDirectory()
 {
  return projectDirectory;
 }
 public final String getRecentFileName()
 {
  // The recent-file entry is the project directory path, not the project file.
  return getProjectDirectory().getPath();
 }
 public final boolean isProjectOpened(String projectName)
 {
  String name;
  
  // A null name is never treated as open. The comparison uses String.equals against the name
  // derived from projectFile, so it is case-sensitive.
  if( projectName==null )
   return false;
  name=ManageProjectUtils.getNameProject(projectFile);
  if( projectName.equals(name)==true )
   return true;
  return false;
 }
 public final void setTraject(I_DataSet trajectDataSet,boolean undo)
 {
  // The trajectory lives in rangeOfInterest and is separate from the local path that setPath
  // assigns.
  rangeOfInterest.setPath(trajectDataSet,undo);
 }
 public final boolean hasTraject()
 {
  return rangeOfInterest.hasPath();
 }
 public final String getTraject()
 {
  return rangeOfInterest.getPath();
 }
 public static File getResultsFile(File analyzeDirectory)
 {
  // Resolves the simplified rutting results file inside the given analyze directory.
  return DetectionUtils.getProjectFileSimplified(DetectorManager.FEATURETYPE_RUTTING,analyzeDirectory);
 }
 public static File getResultsWithProjectFile(File projectFile)
 {
  File analyzeDirectory;
  
  // The project file's parent is taken as the project directory. For example, a project file
  // proj/x.ort resolves to the results file in proj's analyze directory.
  analyzeDirectory=getAnalyzeDirectory(projectFile.getParentFile());
  return getResultsFile(analyzeDirectory);
 }
 public final boolean hasRuttingResults()
 {
  ArrayList<RuttingResult> ruttingResults;
  
  // hitsManager is built only by the openProject methods. A null or empty result list both give
  // false.
  if( (ruttingResults=hitsManager.getRuttingResults())==null )
   return false;
  if( ruttingResults.size()>0 )
   return true;
  return false;
 }
 public final ArrayList<RuttingResult> getRuttingResults()
 {
  return hitsManager.getRuttingResults();
 }
 /**
  * Close all data sets.
  */
 public final void closeDataSets()
 {
  // The areas datasets are closed first, then the hit results are cleared. The analyze-directory
  // datasets are closed last through the control panel's client, using the detector's feature
  // type.
  areasOfInterestManager.closeDataSets();
  hitsManager.clear();
  DetectionUtils.closeDataSetsSimplified(controlPanel.getOrbitClient(),getFeatureType(),getAnalyzeDirectory());
 }
 /**
  * Open all data sets.
  */
 public final void openDataSets()
 {
  I_DataSet mainDataSet;
  
  // The hit results are rebuilt with this object's orbit client. The analyze-directory datasets
  // are opened through the control panel's client and must be open before the main dataset can be
  // looked up and activated in the dataset list.
  areasOfInterestManager.openDataSets();
  hitsManager.clear();
  hitsManager.createRuttingResults(orbitClient);
  DetectionUtils.openDataSetsSimplified(controlPanel.getOrbitClient(),getFeatureType(),getAnalyzeDirectory());
  // Activate the main dataset.
  mainDataSet=DetectionUtils.findMainDataSetSimplified(controlPanel.getOrbitClient(),getFeatureType(),getAnalyzeDirectory());
  ManageProjectUtils.activateDataSetInDataSetList(controlPanel.getDataSetList(),mainDataSet);
 }
 public RuttingDataType(ControlPanel controlPanel)
 {
  // Only the control panel and rangeOfInterest are set here; everything else waits for an open
  // method. rangeOfInterest receives this object and starts with the default input option on path.
  this.controlPanel=controlPanel;
  rangeOfInterest=new RangeOfInterest(this.controlPanel.getRangeOfInterestComponent(),this.controlPanel.getTrajectoryTrimMode(),this); 
  rangeOfInterest.setDefaultInputOptionOnPath();
 }
 /**
  * Set path.
  */
 public final void setPath(I_DataSet pathDataSet,boolean multipleSpacePath)
 {
  try
  {
   // A null dataset clears both path and pathCRS; otherwise both are read from the dataset, and
   // any exception is logged without being rethrown.
   if( pathDataSet==null )
   {
    this.path=null;
    this.pathCRS=null;   
   }
   else
   {   
    this.path=PathController.getPath(pathDataSet);
    this.pathCRS=pathDataSet.getDataSetDescription().getCRS();    
   }
  }
  catch(Exception e)
  {
   Message.printError("RuttingDataType", e, "Error while set path");
  } 
 }
 /**
  * Has path.
  */
 public final boolean hasPath()
 {
  // Reflects only the local path set by setPath, not the trajectory held by rangeOfInterest.
  if( this.path!=null )
   return true;
  return false;
 }
 /**
  * Get path-line.
  */
 public final SpatialLine getPathLine()
 {
  if( this.path==null )
   return null;    
  // Wraps the current path in a new line on each call; null when no path is set.
  return new SpatialLine(this.path);
 }
 public final SpatialLine getPathLineWithGroundMargin()
 {
  double verGroundOffset;
  TrimDetection trimDetection;
  SPath pathWithMargin;
  Coordinate coordinate;
  CoordinateIterator coordinateIterator;
  
  // Returns null when there is no path, no trim detection, or a vertical ground offset of exactly
  // 0.
  if( this.path==null ) return null;
  if( (trimDetection=getTrimDetection())==null ) return null;
  if( (verGroundOffset=trimDetection.getVerGroundOffset())==0 ) return null;
  
  // The offset is added to every coordinate's Z on the copy. For example, with an offset of 0.3 a
  // point at z 12.0 ends at 12.3.
  pathWithMargin=path.copy(true);
  coordinateIterator=pathWithMargin.getCoordinateIterator();
  while( coordinateIterator.hasNext()==true )
  {
   coordinate=coordinateIterator.next();
   coordinate.setZ(coordinate.getZ()+verGroundOffset);
  }
  
  return new SpatialLine(pathWithMargin);
 }
 /**
  * Get path crs.
  */
 public final String getPathCRS()
 {
  return pathCRS;
 }
 /**
  * Get path.
  */
 public final String getPath()
 {
  // The text is produced by ControlManager from the path and its CRS together.
  return  ControlManager.getPathLength(path,pathCRS);
 }
 /**
  * Get image-overlay.
  */
 public final Image getImageOverlay()
 {
  // Null before an openProject call has created the hits manager.
  if( hitsManager==null )
   return null;
  return hitsManager.getImageOverlay();
 }
 public final int getTrimType()
 {
  return controlPanel.getTrajectoryTrimType();
 }
 public final SpatialLine getTrajectoryLine()
 {
  // Trajectory line and CRS come from rangeOfInterest, unlike getPathLine and getPathCRS, which
  // use the local path.
  return rangeOfInterest.getPathLine();
 }
 public final String getTrajectoryCRS()
 {
  return rangeOfInterest.getPathCRS();
 }
 public final File getDirectoryToSaveAreas()
 {
  // Areas are saved into the traject directory, not the area directory.
  return getTrajectDirectory();
 }
 /**
  * Get project-directories.
  */
 private static File[] getProjectDirectories(File pointCloudFile)
 {
  ArrayList<File> projectDirectories;
  File analyzeDirectoryArray[];
  File analyzeDirectory;
  String extensionDirectoryName;
  File parentDirectory;
  File extensionDirectory;
  boolean isProjectDirectory;
  
  // Collects the immediate subdirectories of the extension directory beside the point cloud file
  // whose names pass checkNameProject. If the point cloud file or the extension directory is
  // missing, the result is an empty array.
  projectDirectories=new ArrayList<File>();
  
  if( pointCloudFile.exists()==true )
  {
   parentDirectory=pointCloudFile.getParentFile();
   // Extension directory.
   extensionDirectoryName=ManageProjectUtils.getExtensionDirectoryName(pointCloudFile,"rutting");
   extensionDirectory=new File(parentDirectory,extensionDirectoryName);
   // extension directory
   if( extensionDirectory.exists()==true )
   {
    analyzeDirectoryArray=extensionDirectory.listFiles();
    for(int i=0;i<analyzeDirectoryArray.length;i++)
    {
     analyzeDirectory=analyzeDirectoryArray[i];
     // Plain files in the extension directory are skipped; only directories with a valid project
     // name are kept.
     if( analyzeDirectory.isDirectory()==true )
     {
      isProjectDirectory=ManageProjectUtils.checkNameProject(analyzeDirectory.getName());
      if( isProjectDirectory==false ) continue;
      projectDirectories.add(analyzeDirectory);
     }
    }
   }
  }
  Message.print("RuttingDataType", "Number of project directories for point cloud file '"+pointCloudFile.getPath()+"'");
  return projectDirectories.toArray(new File[0]);
 }
 /**
  * Get opa-files.
  */
 public static File[] getOPAFiles(File pointCloudFile)
 {
  ArrayList<File> opaFiles;  
  File projectDirectories[];
  File projectDirectory;
  File analyzeDirectory;
  File opaFile;
  
  // Keeps a main OPA file only when both the analyze directory and the file exist. For example,
  // with three project directories, one without an analyze directory and one without the file, one
  // file is returned.
  opaFiles=new ArrayList<File>();
  projectDirectories=getProjectDirectories(pointCloudFile);
  for(int i=0;i<projectDirectories.length;i++)
  {
   projectDirectory=projectDirectories[i];
   if( (analyzeDirectory=getAnalyzeDirectory(projectDirectory)).exists()==true )
    if( (opaFile=getOPAFile(analyzeDirectory)).exists()==true )
     opaFiles.add(opaFile);
  }
  Message.print("RuttingDataType", "Number of opa-files for point cloud file '"+pointCloudFile.getPath()+"'"); 
  return opaFiles.toArray(new File[0]);
 }
 public static File[] getSubResultFiles(File directory)
 {
  // Always returns a one-element array naming the per-area vector file in the given directory; the
  // file's existence is not checked.
  return new File[]{MultisetReadSimplified.getProjectVectorFile(directory,"rutting_per_area.ovf")};
 }
}
