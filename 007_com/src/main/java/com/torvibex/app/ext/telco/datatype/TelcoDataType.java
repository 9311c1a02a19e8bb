/*
 * Holds one telco project opened on a point-cloud data set: the data set, its extension and
 * project directories, the project file and the input mode. The three openProject variants follow
 * the same chain. Each resolves the point-cloud file from the data set name, then finds the
 * extension directory and the project directory, then makes sure the input and analyze directories
 * exist. It then creates or loads the project file, builds a TelcoDataManager and pushes the
 * stored highlight volumes into the TelcoManager. Radius, colour and the display flags are not
 * kept here; they are read from and written to the ControlPanel's TelcoManager. Methods that touch
 * directories, highlight volumes or imports depend on the fields set by a successful open.
 */
package com.torvibex.app.ext.telco.datatype;

import com.torvibex.app.ext.telco.control.ControlPanel;
import com.torvibex.app.ext.telco.data.TelcoDataManager;
import com.torvibex.app.ext.telco.manager.TelcoManager;
import com.torvibex.app.ext.telco.model.TelcoLine;
import com.torvibex.detection.multiset.publics.DetectionUtils;
import com.torvibex.orbit.system.client.I_DataSet;
import com.torvibex.orbit.system.client.I_OrbitClient;
import com.torvibex.orbitx.interactive.path3D.range.RangeOfInterest;
import com.torvibex.orbitx.pointcloud.rendergl.HighlightVolume;
import com.torvibex.orbitx.uif.util.project.ManageProjectUtils;
import com.torvibex.orbitx.uif.util.project.OpenProject;
import com.torvibex.tool.Colors;
import com.torvibex.tool.Numbers;
import com.torvibex.tool.io.FileMonitor;
import com.torvibex.tool.message.Message;

import java.awt.Color;
import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;

/**
 * Mutable per-project state: the directory fields and telcoDataManager are reassigned on every
 * open, so one instance can be reused across projects.
 */
public final class TelcoDataType {
    /**
     * Project-type key passed to ManageProjectUtils to locate the project file, read its source
     * file and list project files.
     */
    public static final String TYPE = "oto";
    public static final String NAME = "Orbit Telco Operations";
    public static final String USERNAME = "Telco";
    /**
     * INPUT_DRAW and INPUT_SELECT are the values held in inputMode and written as the "Input"
     * project parameter.
     */
    public static final int INPUT_DRAW = 0;
    public static final int INPUT_SELECT = 1;
    private ControlPanel controlPanel;
    /**
     * Built from the control panel's range-of-interest component; it does the actual reading and
     * writing of the project file.
     */
    private RangeOfInterest rangeOfInterest;
    private I_DataSet pointCloudDataSet;
    private File projectFile;
    private File extensionDirectory;
    private File projectDirectory;
    /**
     * Null until an open succeeds; closeProject, the import methods and the highlight-volume
     * methods call it directly.
     */
    private TelcoDataManager telcoDataManager;
    private int inputMode;// 0 : draw mode, 1 : select mode

    public TelcoDataType(ControlPanel controlPanel) {
        this.controlPanel = controlPanel;
        // Only the control panel and the range of interest are set here; every other field waits
        // for an openProject call.
        rangeOfInterest = new RangeOfInterest(this.controlPanel.getRangeOfInterestComponent());
    }

    /**
     * Comes from the control panel, not from the extensionDirectory field set during open.
     */
    public final File getExtensionDirectory(){
        return this.controlPanel.getExtensionDirectory();
    }

    /**
     * Highlight volumes are cleared before the data manager is closed, and the project directory
     * is released last; this needs a prior successful open so that telcoDataManager and
     * projectDirectory are set.
     */
    public final void closeProject(){
        this.clearHighlightVolumes(false);
        this.telcoDataManager.close();
        DetectionUtils.releaseDirectory(this.getProjectDirectory());
    }
    
    /**
     * Reads the volumes stored in the analyze directory for the current input mode and replaces
     * the TelcoManager's list; each open ends with this, after the data manager exists.
     */
    public final void setHighlightVolumes(){
        controlPanel.getTelcoManager().setNewListWithHighlightVolumes(this.getHighlightVolumes());
    }

    public final boolean hasHighlightVolumes(){
        return controlPanel.getTelcoManager().hasHighlightVolumes();
    }

    public final boolean hasHighlightVolume(){
        return controlPanel.getTelcoManager().hasHighlightVolume();
    }

    public final void toStartMeasure(){
        controlPanel.getTelcoManager().toStartMeasure();
    }

    public final void startNewHighlightVolume(){
        controlPanel.getTelcoManager().startNewHighlightVolume();
    }

    public final void clearSelectedHighlightVolume(){
        controlPanel.getTelcoManager().clearSelectedHighlightVolume();
    }

    public final void clearHighlightVolumes(boolean isEditable){
        controlPanel.getTelcoManager().clearHighlightVolumes(isEditable);
    }

    public final int getSizeHighlightVolumes(){
        return controlPanel.getTelcoManager().getSizeHighlightVolumes();
    }

    public final void setHighlightObstructions(boolean isHighlightObstructions){
        controlPanel.getTelcoManager().setHighlightObstructions(isHighlightObstructions);
    }

    public final boolean isHighlightObstructions(){
        return controlPanel.getTelcoManager().isHighlightObstructions();
    }

    public final void setDisplayInformation(boolean isDisplayInformation){
        controlPanel.getTelcoManager().setDisplayInformation(isDisplayInformation);
    }

    public final boolean isDisplayInformation(){
        return controlPanel.getTelcoManager().isDisplayInformation();
    }

    public final void setApplyFresnelCalculation(boolean isApplyFresnelCalculation){
        controlPanel.getTelcoManager().setApplyFresnelCalculation(isApplyFresnelCalculation);
    }

    public final boolean isApplyFresnelCalculation(){
        return controlPanel.getTelcoManager().isApplyFresnelCalculation();
    }

    public final void setRadius(double radius){
        controlPanel.getTelcoManager().setRadius(radius);
    }

    public final double getRadius(){
        return controlPanel.getTelcoManager().getRadius();
    }

    public final void setColor(Color color){
        // The colour is stored in the TelcoManager as text, so it round-trips through
        // Colors.toString and Colors.parseColor.
        controlPanel.getTelcoManager().setColor(Colors.toString(color));
    }

    public final Color getColor(){
        // If the stored text does not parse, TelcoManager.COLOR is given as the fallback colour.
        return Colors.parseColor(controlPanel.getTelcoManager().getColor(), TelcoManager.COLOR);
    }

    public final boolean isInputDraw(){
        // Only 0 counts as draw; any other stored value, not just 1, makes this false.
        return (this.inputMode == TelcoDataType.INPUT_DRAW);
    }

    //Input : 0 for drawing and 1 for selection
    public final void setInput(int input){
        // The value is not checked against INPUT_DRAW or INPUT_SELECT.
        this.inputMode = input;
    }

    public final int getInput(){
        return this.inputMode;
    }

    /**
     * Opens from a data set already in the client: it creates the extension directory if needed
     * and lets checkProjectDirectory choose or create the project directory. Each missing piece
     * returns false. Unlike the other two variants, exceptions are not caught here.
     */
    public final boolean openProject(
            I_DataSet pointCloudDataSet,
            boolean autoLoadSourceResource){
        if(pointCloudDataSet == null){
            return false;
        }
        this.pointCloudDataSet = pointCloudDataSet;
        // The data set name is used directly as the file path, so the file check tests that path.
        File pointCloudFile = this.getPointCloudFile();
        if(!pointCloudFile.exists()){
            return false;
        }
        Message.print("TelcoDataType",
                  "PointCloud-directory : " + pointCloudFile.getParentFile().getPath() );
        // The dialog title lets ManageProjectUtils report to the user; a null result means no
        // extension directory is available and the open stops.
        extensionDirectory = ManageProjectUtils.createExtensionDirectory(pointCloudFile,
                              "telco", ControlPanel.TELCO_DIALOG_TITLE);
        if(extensionDirectory == null){
            return false;
        }
        ManageProjectUtils.printExtensionDir(extensionDirectory);
        projectDirectory = ManageProjectUtils.checkProjectDirectory(
                       extensionDirectory, autoLoadSourceResource, ControlPanel.TELCO_DIALOG_TITLE);
        if(projectDirectory == null){
            return false;
        }
        ManageProjectUtils.printProjectDir(projectDirectory);
        //Create Directory for the imported files
        createInputDirectory();
        //Create Directory for the analyze of files
        createAnalyzeDirectory();
        // The project file location is derived from the project directory and TYPE;
        // initProjectFile then creates it or loads it depending on whether it exists.
        projectFile = this.getOTOFile();
        initProjectFile();
        // The manager is created after the parameters are set, because setHighlightVolumes reads
        // volumes through it for the current input mode.
        telcoDataManager = new TelcoDataManager();
        setHighlightVolumes();
        return true;
    }

    //FILE
    public final boolean openProject(
                        File projectFile,
                        String sourceFileName){
        try{
            Message.print("TelcoDataType",
                    "Open project with source file : "+sourceFileName);
            I_DataSet dataSet = ManageProjectUtils.checkSourceResource(
                     sourceFileName, controlPanel.getOrbitClient(), controlPanel.getDataSetList(),
                     ControlPanel.TELCO_DIALOG_TITLE);
            if(dataSet == null){
                return false;
            }
            pointCloudDataSet = dataSet;
            File pointCloudFile = this.getPointCloudFile();
            Message.print("TelcoDataType",
                            "PointCloud-directory : "+pointCloudFile.getParentFile().getPath() );
            extensionDirectory = ManageProjectUtils.getExtensionDirectory(pointCloudFile,
                     "telco", ControlPanel.TELCO_DIALOG_TITLE);
            if(extensionDirectory == null){
                return false;
            }
            ManageProjectUtils.printExtensionDir(extensionDirectory);
            projectDirectory = ManageProjectUtils.getProjectDirectory(extensionDirectory,
                     projectFile, ControlPanel.TELCO_DIALOG_TITLE);
            if(projectDirectory == null){
                return false;
            }
            ManageProjectUtils.printProjectDir(projectDirectory);
            //Create Directory for the imported files
            createInputDirectory();
            //Create Directory for the analyze of files
            createAnalyzeDirectory();
            this.projectFile = this.getOTOFile();
            initProjectFile();
            telcoDataManager = new TelcoDataManager();
            setHighlightVolumes();
            return true;
        }catch(Exception e){
            Message.printError("TelcoDataType",
                          e, "Error while open project");
            return false;
        }
    }

    /**
     * Non-interactive open: the project directory lookup gets a null dialog title, and the input
     * and analyze directories must already exist, since nothing is created. projectFile is
     * assigned first and keeps the new value even when a later check returns false.
     */
    public final boolean openProjectFromTaskManager(
                                 I_OrbitClient oc, File newProjectFile){
        try{
            projectFile = newProjectFile;
            // The source point-cloud name is read from the project file itself, and the data set
            // is then opened through the client by that name.
            String sourceFileName = TelcoDataType.getSourceFile(projectFile);
            if(!ManageProjectUtils.hasSourceFile(sourceFileName)){
                return false;
            }
            pointCloudDataSet = oc.openDataSet(sourceFileName);
            // A false result from cantOpenSourceDataSet aborts the open.
            if(!ManageProjectUtils.cantOpenSourceDataSet(pointCloudDataSet)){
                return false;
            }
            File pointCloudFile = this.getPointCloudFile();
            // The extension directory is expected beside the point-cloud file, named by
            // ManageProjectUtils for the "telco" extension.
            File sourceDirectory = new File(pointCloudFile.getParentFile(),
                               ManageProjectUtils.getExtensionDirectoryName(pointCloudFile, "telco"));
            if(!ManageProjectUtils.hasSourceDirectory(sourceDirectory)){
                return false;
            }
            extensionDirectory = sourceDirectory;
            projectDirectory = ManageProjectUtils.getProjectDirectory(extensionDirectory,
                                                                    projectFile, null);
            if(!ManageProjectUtils.hasProjectDirectory(projectDirectory)){
                return false;
            }
            File inputDirectory = getInputDirectory();
            if(!inputDirectory.exists()){
                Message.printError("TelcoDataType",
                        "Can't find the 'input' directory.");
                return false;
            }
            if(!ManageProjectUtils.hasAnalyzeDirectory(getAnalyzeDirectory())){
                return false;
            }
            // Loaded directly instead of through initProjectFile, because the project file is
            // taken as existing here rather than created.
            loadProjectFile(projectFile);
            telcoDataManager = new TelcoDataManager();
            setHighlightVolumes();
            Message.print("TelcoDataType",
                    "Datatype is opened");
            return true;
        }catch(Exception e){
            Message.printError("TelcoDataType",
                          e, "Error while open project from task manager");
            return false;
        }
    }

    //PROJECT FILE
    public static String getSourceFile(File projectFile){
        return ManageProjectUtils.getSourceFile(projectFile, TYPE, "telco");
    }

    //PROJECT FILE
    public final File getProjectFile(){
        return projectFile;
    }

    /**
     * Runs after projectFile is set; a new project gets default parameters written, an existing
     * one has its parameters applied.
     */
    private void initProjectFile(){
        if(!projectFile.exists()){
            //Create Project-File
            createProjectFile();
        }else{
            //Load Parameters from Project-File
            loadProjectFile(projectFile);
        }
    }

    /**
     * Sets the defaults (draw mode, radius 0.5, TelcoManager.COLOR) and writes them back as
     * strings, for example Input "0" and Radius "0.5", with the data set name and NAME.
     */
    private void createProjectFile(){
        setInput(TelcoDataType.INPUT_DRAW);
        setRadius(0.5);
        setColor(TelcoManager.COLOR);
        LinkedHashMap<String, Object> projectParameters = new LinkedHashMap<>();
        projectParameters.put("Input", ""+this.getInput());
        projectParameters.put("Radius", ""+this.getRadius());
        projectParameters.put("Color", Colors.toString(this.getColor()));
        rangeOfInterest.createProjectFile(projectFile, this.getPointCloudDataSetName(),
                               projectParameters,
                               TelcoDataType.NAME);
    }

    /**
     * Defaults are applied first, so a key absent from the file, or a null map, leaves draw mode,
     * radius 0.5 and the default colour in effect. Keys other than Input, Radius and Color are
     * ignored.
     */
    private void loadProjectFile(File loadProjectFile){
        setInput(TelcoDataType.INPUT_DRAW);
        setRadius(0.5);
        setColor(TelcoManager.COLOR);
         LinkedHashMap<String, Object> projectParameters = rangeOfInterest.loadProjectFile(loadProjectFile);
         if(projectParameters != null){
            Iterator<String> parameters = projectParameters.keySet().iterator();
             while(parameters.hasNext()){
                 String parameter = parameters.next();
                 if(parameter.equals("Input")){
                     // A null value is turned into an empty string so toString cannot fail; the
                     // parser is then given INPUT_DRAW as its fallback.
                     Object value = projectParameters.getOrDefault(parameter, "");
                     if(value == null){
                         value = "";
                     }
                     this.setInput(Numbers.getInteger(value.toString(), TelcoDataType.INPUT_DRAW));
                 }else if(parameter.equals("Radius")){
                     Object value = projectParameters.getOrDefault(parameter, "");
                     if(value == null){
                         value = "";
                     }
                     // Same pattern as Input, with 0.5 as the fallback radius handed to
                     // Numbers.getDouble.
                     this.setRadius(Numbers.getDouble(value.toString(), 0.5));
                 }else if(parameter.equals("Color")){
                     Object value = projectParameters.getOrDefault(parameter, "");
                     if(value == null){
                         value = "";
                     }
                     // The colour text is parsed with TelcoManager.COLOR as the fallback, then
                     // stored back in the TelcoManager through setColor.
                     this.setColor(Colors.parseColor(value.toString(), TelcoManager.COLOR));
                 }
             }
         }
    }

    /**
     * Writes the current input mode plus the radius and colour now held by the TelcoManager;
     * saveAs is passed through to the range of interest.
     */
    public final void saveProjectFile(boolean saveAs){
        LinkedHashMap<String, Object> projectParameters = new LinkedHashMap<>();
        projectParameters.put("Input", ""+this.getInput());
        projectParameters.put("Radius", ""+this.getRadius());
        projectParameters.put("Color", Colors.toString(this.getColor()));
        rangeOfInterest.saveProjectFile(projectFile, this.getPointCloudDataSetName(), projectParameters,
                                        TelcoDataType.NAME, saveAs);
    }

    /**
     * Applies another project file's parameters to this project and then saves them into this
     * project's own file; a null file does nothing.
     */
    public final void copyProjectFile(File copyProjectFile){
        if(copyProjectFile == null){
            return;
        }
        loadProjectFile(copyProjectFile);
        saveProjectFile(false);
    }

    //INPUT1
    public final boolean hasInput1(){
        // Static check on the input directory, so it does not need telcoDataManager to exist.
        return TelcoDataManager.hasInput1File(getInputDirectory());
    }

    public final void importInput1(I_DataSet dataSet){
        telcoDataManager.importInput1(getInputDirectory(), dataSet);
    }

    public final String getNumberOfObjectsInput1(){
        Long number = telcoDataManager.getNumberOfObjectsInput1(getInputDirectory());
        // A null count from the manager is reported as "0" rather than as an error.
        if(number == null){
            return "0";
        }
        return number+"";
    }

    //INPUT2
    public final boolean hasInput2(){
        return TelcoDataManager.hasInput2File(getInputDirectory());
    }

    public final void importInput2(I_DataSet dataSet){
        telcoDataManager.importInput2(getInputDirectory(), dataSet);
    }

    public final String getNumberOfObjectsInput2(){
        Long number = telcoDataManager.getNumberOfObjectsInput2(getInputDirectory());
        if(number == null){
            return "0";
        }
        return number+"";
    }

    public final ArrayList<TelcoLine> getTelcoLines(){
        // Lines are built from the files in the current project's input directory.
        return telcoDataManager.getTelcoLines(getInputDirectory());
    }

    //HighlightVolumes
    public final void saveHighlightVolumes(ArrayList<HighlightVolume> highlightVolumes){
        // Volumes are stored per input mode, so draw and select modes keep separate sets in the
        // analyze directory.
        telcoDataManager.saveHighlightVolumes(getAnalyzeDirectory(), this.getInput(), highlightVolumes);
    }
    
    public final ArrayList<HighlightVolume> getHighlightVolumes(){
        return telcoDataManager.getHighlightVolumes(getAnalyzeDirectory(), this.getInput());
    }
   
    //POINTCLOUD DATASET
    public final I_DataSet getPointCloudDataSet(){
        return pointCloudDataSet;
    }

    public final String getPointCloudDataSetName(){
        return this.getPointCloudDataSet().getDataSetName();
    }

    public final String getPointCloudCRS() throws Exception{
        return this.getPointCloudDataSet().getDataSetDescription().getCRS();
    }

    public final File getPointCloudFile(){
        // The data set name serves as the point-cloud file path.
        return new File(this.getPointCloudDataSetName());
    }
    
    //INPUT DIRECTORY
    private void createInputDirectory(){
        // Only the last level is created; the project directory must already exist.
        File inputDirectory = getInputDirectory();
        if(!inputDirectory.exists()){
            inputDirectory.mkdir();
        }
    }
    
    //INPUT DIRECTORY
    public final File getInputDirectory(){
        File projectDirectory = getProjectDirectory();
        // Derived from the projectDirectory field each time, so it follows the last open.
        return new File(projectDirectory, "input");
    }
    
    /**
     * Each entry is released from FileMonitor before deletion. The first failed delete throws,
     * which is caught below, so the remaining files are left in place and the failure is only
     * logged.
     */
    public static void deleteInputDirectory(File inputDirectory){
        try{
            Message.print("TelcoDataType",
                          "Clear the 'input' directory");
            // listFiles gives null if the path is not a readable directory; the resulting
            // exception lands in the catch and is logged.
            File[] inputFiles = inputDirectory.listFiles();
            for(int i = 0; i < inputFiles.length; i++){
                File inputFile = inputFiles[i];
                if(inputFile.exists()){
                    FileMonitor.releaseFile(inputFile.getPath());
                    boolean delete = inputFile.delete();
                    if(!delete){
                        throw new RuntimeException("TelcoDataType : "
                        		+ "Unable to delete file '"+inputFile.getPath()+"'");
                    }
                }
            }
        }catch(Exception e){
            Message.printError("TelcoDataType",
              e, "Error while delete the files in the 'input' directory");
        }
    }
    
    //ANALYZE FOLDER = FOLD IN WICH WE FIND ALL THE DATA ABOUT THE ANALYSED HIGHLIGHT VOLUMES.
    private void createAnalyzeDirectory(){
        File analyzeDirectory = getAnalyzeDirectory();
        if(!analyzeDirectory.exists()){
            analyzeDirectory.mkdir();
        }
    }
   
    public final File getAnalyzeDirectory(){
        File projectDirectory = getProjectDirectory();
        // The analyze directory name is decided by ManageProjectUtils, not here.
        return ManageProjectUtils.getAnalyzeDirectory(projectDirectory);
    }
    
    //OTO FILE
    public final File getOTOFile(){
        return TelcoDataType.getOTOFile(this.getProjectDirectory());
    }
    /**
     * Static form so a project file can be located from any project directory, for example when
     * listing projects.
     */
    public static File getOTOFile(File projectDirectory){
        return ManageProjectUtils.getProjectFile(projectDirectory, TYPE);
    }

    //PROJECT DIRECTORY
    public final File getProjectDirectory(){
        return projectDirectory;
    }
    
    public final String getRecentFileName(){
        // The recent-file entry stores the project directory path, not the project file path.
        return this.getProjectDirectory().getPath();
    }
    
    public static File getPathOtoFile(String recentName){
        // Turns a recent-file entry back into a project file path using TYPE.
        return ManageProjectUtils.getPathFile(recentName, TelcoDataType.TYPE);
    }
    
    public final boolean sameOtoFile(File otoFile){
        // Both comparisons use the current projectFile, which is null until an open assigns it.
        return ManageProjectUtils.sameProjectFile(this.projectFile, otoFile);
    }
    
    public final boolean isOtoFileOpen(File otoFile){
        return ManageProjectUtils.isProjectFileOpen(this.projectFile, otoFile);
    }
    
    public final String getNameProject(){
        return ManageProjectUtils.getNameProject(this.projectFile);
    }
    
   //OTO ALL FILES   
    public static ArrayList<OpenProject> getOtoFiles(String sourceResource){
        // Lists the telco project files found for a point-cloud resource.
        return ManageProjectUtils.getProjectFiles(sourceResource, "telco", TYPE);
    }
    
    /**
     * Collects the subdirectories of the resource's telco extension directory whose names pass
     * checkNameProject. Plain files are skipped, and a missing resource or extension directory
     * yields an empty array.
     */
    public static File[] getProjectDirectories(File sourceResource){
        ArrayList<File> projectDirs = new ArrayList<>();
        if(sourceResource.exists()){
            File parentDir = sourceResource.getParentFile();
            File extensionDir = new File(parentDir, 
                                 ManageProjectUtils.getExtensionDirectoryName(sourceResource, "telco"));
            if(extensionDir.exists()){
                File[] projectDirectories = extensionDir.listFiles();
                for(int i = 0; i < projectDirectories.length; i++){
                    File file = projectDirectories[i];
                    if(file.isDirectory()){
                        boolean checkNameProject = ManageProjectUtils.checkNameProject(file.getName());
                        if(checkNameProject){
                            projectDirs.add(file);
                        }
                    }
                }
            }
        }
        // Printed on every call, including when the resource does not exist and no directories
        // were collected.
        Message.print("TelcoDataType",
             "Number of project directories for point cloud file '"+sourceResource.getPath()+"'");
        return projectDirs.toArray(new File[0]);
    }
}
