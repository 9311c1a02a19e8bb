/*
 * Manages one cross-section (profile) project built on a point-cloud source. Opening a project
 * builds the cross-section detector, reads the point cloud's CRS and derives a local metric CRS,
 * sets up the extension, project, path, analyze and parameters directories, and then loads or
 * writes the detector parameters and the project settings. Most path getters resolve against
 * projectDirectory, so they only work after an openProject overload has set it.
 * getGenericParameters merges the flags, saved parameters and settings into one detector parameter
 * map, and the per-section getters name the result files. closeProject undoes the opening: it
 * drops the metric CRS, closes datasets and the client, and clears the detector and selections.
 */
package com.torvibex.app.ext.cross_sections.datatype;

import com.torvibex.app.ext.cross_sections.control.ControlPanel;
import com.torvibex.app.ext.cross_sections.manager.SettingsManager;
import com.torvibex.app.ext.cross_sections.model.CrossSectionDetector;
import com.torvibex.app.ext.cross_sections.models.SettingsItem;
import com.torvibex.detection.DetectorManager;
import com.torvibex.detection.FeatureDetector;
import com.torvibex.detection.model.IParameterListener;
import com.torvibex.detection.model.PreferenceDetector;
import com.torvibex.detection.model.PropertiesUtils;
import com.torvibex.detection.multiset.publics.DetectionUtils;
import com.torvibex.detection.multiset.publics.MultisetReadSimplified;
import com.torvibex.orbit.core.coordinate.system.CRSFactory;
import com.torvibex.orbit.core.coordinate.system.projection.LocalGeoGraphicPlane;
import com.torvibex.orbit.core.legend.Legend;
import com.torvibex.orbit.core.object.spatial.CRSSpatialObject;
import com.torvibex.orbit.core.object.spatial.SpatialArea;
import com.torvibex.orbit.core.object.spatial.SpatialBounds;
import com.torvibex.orbit.core.object.spatial.SpatialLine;
import com.torvibex.orbit.core.render.modifier.ModifierSet;
import com.torvibex.orbit.system.client.I_DataSet;
import com.torvibex.orbit.system.client.I_OrbitClient;
import com.torvibex.orbit.system.client.OrbitClientFactory;
import com.torvibex.orbitx.interactive.path3D.draw.OverlayDrawObject;
import com.torvibex.orbitx.interactive.path3D.draw.OverlayDrawUtils;
import com.torvibex.orbitx.interactive.path3D.range.RangeOfInterest;
import com.torvibex.orbitx.interactive.path3D.selected.GetSelectedObjectsUtils;
import com.torvibex.orbitx.pointcloud.datatype.PointCloudLayer;
import com.torvibex.orbitx.pointcloud.datatype.render.PointCloudStyle;
import com.torvibex.orbitx.uif.util.project.ManageProjectUtils;
import com.torvibex.orbitx.uif.util.project.OpenProject;
import com.torvibex.tool.Numbers;
import com.torvibex.tool.datakey.DataKey;
import com.torvibex.tool.message.Message;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Set;
import java.util.TreeMap;

public final class SectionsDataType {

    /**
     * Passed as the type to ManageProjectUtils when the project file is located or listed, in
     * getOPRFile, getPathOprFile, getSourceFile and getOprFiles.
     */
    public static final String TYPE ="opr";
    public static final String NAME ="Orbit Profiles";
    public static final String USERNAME ="Profiles";
    /**
     * Name of the extension directory made next to, or checked against, the point-cloud file. It
     * is also passed as the directory key when sources and project files are looked up.
     */
    public static final String DIRECTORY ="profiles";

    /**
     * Stored in the settings item as a decimal string ("0" or "1") and parsed back with
     * Numbers.getInteger in updateGetSelectedObjects.
     */
    public static final int PROFILE_TYPE_ALONG_PATH =0;
    public static final int PROFILE_TYPE_RANDOM_PROFILE =1;

    /**
     * Client this class opens itself in the constructor, used by openDataSet and closeDataSet.
     * closeDataSets, openDataSets and getModifierSetPointCloud use the control panel's client
     * instead.
     */
    private I_OrbitClient orbitClient;
    /**
     * Reads and writes the project file's settings map, and is bound to the control panel's
     * range-of-interest component.
     */
    private RangeOfInterest rangeOfInterest;

    private File projectFile;
    private File projectDirectory;
    private File extensionDirectory;

    private File opcFile;
    private ControlPanel controlPanel;
    private CrossSectionDetector detector;

    //project settings

    private SettingsManager settingsManager;

    /**
     * Loaded by updateGetSelectedObjects. Only one of the two lists is non-null at a time, and
     * neither is loaded unless the profile type is along-path and the width option selects lines
     * or areas.
     */
    private ArrayList<CRSSpatialObject> selectedLines;
    private ArrayList<CRSSpatialObject> selectedAreas;


    /**
     * Filled by loadPointCloudCRS. A null pointCloudCRS makes openProject fail. metricCRS is a
     * local plane created around the cloud's centre, and closeProject drops it again.
     */
    private String pointCloudCRS;
    private String metricCRS;
    private String pointCloudUsername;



    /**
     * Sets the range of interest to path input by default and creates and opens the private orbit
     * client. If opening the client fails, the error is only logged, so orbitClient can be null or
     * left unopened.
     */
    public SectionsDataType(ControlPanel controlPanel){
        this.controlPanel =controlPanel;

        rangeOfInterest =new RangeOfInterest(this.controlPanel.getRangeOfInterestComponent());
        rangeOfInterest.setDefaultInputOptionOnPath();

        try {
            orbitClient = OrbitClientFactory.create();
            orbitClient.open();
        }catch (Exception ex){
            Message.printError("SectionsDataType", ex, "Error while opening orbit client");
        }

    }

    /**
     * Returns the three per-section result files in a fixed order: index 0 is the profile, 1 the
     * profile slopes and 2 the simplified profile slopes. All three resolve under the analyze
     * directory, so a project must be open.
     */
    public static File[] getSubResultFiles(SectionsDataType sectionsDataType, int idSection){
        File[] files=new File[3];
        files[0]=new File(sectionsDataType.getProfileOvfFileName(idSection));
        files[1]=new File(sectionsDataType.getProfileSlopesOvfFileName(idSection));
        files[2]=new File(sectionsDataType.getProfileSlopesSimplifiedOvfFileName(idSection));
        return files;
    }

    public final File getExtensionDirectory(){
        return controlPanel.getExtensionDirectory();
    }


    public final CrossSectionDetector getDetector(){
        return detector;
    }
    /**
     * Dereferences detector, so it needs a successful openProject and must not be called after
     * closeProject has cleared the detector.
     */
    public final String getFeatureType(){
        return detector.getFeatureType();
    }

    public final boolean fromLeftToRight(){
        return controlPanel.pointSequenceFromLeftToRight();
    }

    /**
     * Reuses a dataset the client already holds under this name, so opening it twice gives one
     * handle. Any exception is logged and null is returned, so callers must check for null.
     */
    public final I_DataSet openDataSet(String nameDataSet){
        I_DataSet dataSet;
        try {
            //check if already opened
            dataSet = orbitClient.findDataSet(nameDataSet);
            if(dataSet != null) {
                return dataSet;
            }
            return orbitClient.openDataSet(nameDataSet);
        }catch (Exception ex){
            Message.printError("SectionsDataType", ex, "Error while open dataset");
        }
        return null;
    }

    /**
     * Errors are logged and not rethrown, so a failed close goes unnoticed by the caller.
     */
    public final void closeDataSet(String nameDataSet){
        try {
            orbitClient.closeDataSet(nameDataSet);
        }catch (Exception ex){
            Message.printError("SectionsDataType", ex, "Error while close dataset");
        }
    }

    /**
     * Uses the feature type and the analyze directory, so it needs both the detector and
     * projectDirectory to be set.
     */
    public final void closeDataSets(){

        DetectionUtils.closeDataSetsSimplified(controlPanel.getOrbitClient(), getFeatureType(), getAnalyzeDirectory());
    }


    /**
     * After opening the detection result datasets, the main one is made the active entry in the
     * control panel's dataset list.
     */
    public final void openDataSets(){

        DetectionUtils.openDataSetsSimplified(controlPanel.getOrbitClient(), getFeatureType(),getAnalyzeDirectory());

        I_DataSet dataSetMain=DetectionUtils.findMainDataSetSimplified(controlPanel.getOrbitClient(), getFeatureType(),getAnalyzeDirectory());
        ManageProjectUtils.activateDataSetInDataSetList(controlPanel.getDataSetList(), dataSetMain);
    }


    /**
     * Returns false only when the properties hold no detectors-properties. The steps must stay in
     * this order: the parameter list is built from the detector, then edit modes are applied and
     * the list is sorted by the editable names, and only then are the panels built from the sorted
     * list.
     */
    private static boolean initDetectorParameters(DataKey properties, CrossSectionDetector detector, IParameterListener listener){

        DataKey[] detectorsProperties=PropertiesUtils.getDetectorsProperties(properties);
        if(detectorsProperties == null){
            Message.printWarning("SectionsDataType", "No detectors-properties found");
            return false;
        }

        detector.createParameterListFromDetector();

        DataKey detectorProperties= PropertiesUtils.getDetectorProperties(detectorsProperties, detector.getFeatureType());

        ArrayList<String> listEditables=PropertiesUtils.getEditableParametersList(detectorProperties);

        detector.setEditModes(listener, listEditables);
        detector.sortParameterList(listEditables);
        detector.createPanels();

        return true;
    }


    /**
     * closeDataSets runs before detector is set to null, because getFeatureType dereferences the
     * detector. The project directory is released last, since getProjectDirectory still has to
     * return it.
     */
    public final void closeProject(){


        //Check it before drop local systems
        if(metricCRS != null){
            // The second argument is passed as true, and metricCRS is cleared straight after, so a
            // second closeProject call does not drop it again.
            LocalGeoGraphicPlane.dropLocalCRS(CRSFactory.findCRS(metricCRS), true);
        }
        metricCRS =null;


        closeDataSets();



        try {
            // Closes the private client opened in the constructor. A failure is logged and the
            // rest of the cleanup still runs.
            if(orbitClient != null){

                orbitClient.close();
            }
        }catch (Exception ex){
            Message.printError("SectionsDataType", ex, "Error while closing orbit client");
        }

        detector =null;
        selectedLines =null;
        selectedAreas =null;

        DetectionUtils.releaseDirectory(getProjectDirectory());

    }


    /**
     * Opens or creates a project for a point-cloud file. Each failing step shows its dialog and
     * returns false, leaving the fields set so far, such as opcFile and detector, in place. The
     * project file is created empty when missing, which makes initProjectSettings write the
     * default settings into it. createDirectory is passed to checkProjectDirectory.
     */
    public final boolean openProject(File opcFile, IParameterListener iParameterListener,boolean createDirectory)throws Exception{

        //init
        this.opcFile =opcFile;

        //-------------------------------------------
        // - Create detector
        //-------------------------------------------

        FeatureDetector featureDetector= DetectorManager.getFeatureDetector(DetectorManager.FEATURETYPE_CROSS_SECTION, "automated");
        if(featureDetector ==null){
            ManageProjectUtils.showErrorNoFeatureDetector(ControlPanel.CROSS_SECTIONS_DIALOG_TITLE);
            return false;
        }

        detector =new CrossSectionDetector(featureDetector, new PreferenceDetector(controlPanel.getPreferenceManager()));
        Message.print("SectionsDataType", "Cross section detector : "+detector.getLabel());

        // Without detectors-properties the detector has no editable parameter list or panels, so
        // opening stops here.
        boolean ok=initDetectorParameters(controlPanel.getProperties(), detector,  iParameterListener);
        if(!ok){
            ManageProjectUtils.showErrorNoDetectorParameters(ControlPanel.CROSS_SECTIONS_DIALOG_TITLE);
            return false;
        }

        //-------------------------------------------
        // - Get the point-cloud CRS
        //-------------------------------------------

        loadPointCloudCRS();
        if(pointCloudCRS ==null){
            ManageProjectUtils.showErrorNoSourceCRS(ControlPanel.CROSS_SECTIONS_DIALOG_TITLE);
            return false;
        }


        //-------------------------------------------
        // - Get the project-directory
        //-------------------------------------------


        Message.print("SectionsDataType", "Point Cloud-directory : "+opcFile.getParentFile().getPath());

        // - Create the extension-directory
        extensionDirectory= ManageProjectUtils.createExtensionDirectory(opcFile, DIRECTORY, ControlPanel.CROSS_SECTIONS_DIALOG_TITLE);
        // createExtensionDirectory returns null on failure, and that is the only failure signal
        // checked here.
        if (extensionDirectory ==null) {
            return false;
        }
        ManageProjectUtils.printExtensionDir(extensionDirectory);


        // - Get the project-directory
        projectDirectory= ManageProjectUtils.checkProjectDirectory(extensionDirectory, createDirectory, ControlPanel.CROSS_SECTIONS_DIALOG_TITLE);
        if (projectDirectory ==null) {
            return false;
        }
        ManageProjectUtils.printProjectDir(projectDirectory);

        projectFile=getOPRFile(projectDirectory);
        //-------------------------------------------
        // - Get the OPR project-file
        //-------------------------------------------

        if(!projectFile.exists()) {
            // createNewFile returns false if the file could not be created, and the exists() check
            // above rules out the case where it already exists.
            boolean ok2 = projectFile.createNewFile();

            if (!ok2) {
                ManageProjectUtils.showErrorNoProjectFileCreated(ControlPanel.CROSS_SECTIONS_DIALOG_TITLE);
                return false;
            }
        }


        //-------------------------------------------
        // - Create folders
        //-------------------------------------------

        createPathDirectory();
        // The directories must exist before initParameters runs, because it may write the
        // parameters file into the parameters directory.
        createAnalyzeDirectory();
        createParametersDirectory();
        initParameters(detector);


        //-------------------------------------------
        // - Read the properties of the project-file
        //-------------------------------------------

        settingsManager=new SettingsManager();

        // settingsManager must be created first, because both createProjectFile and
        // loadProjectFile pass their map to it.
        initProjectSettings();


        //-------------------------------------------
        // - Get selected objects
        //-------------------------------------------
        updateGetSelectedObjects();

        // Runs after updateGetSelectedObjects, which needs the settings item loaded just above.
        openDataSets();

        return true;
    }








    /**
     * Reopens a project from an existing project file. The source must first resolve to a dataset
     * through checkSourceResource. The project directory is derived from oprFile instead of being
     * created, and the extension directory is checked against both the project directory and the
     * point-cloud file. The project file is not created here: if it is missing or empty,
     * initProjectSettings writes the defaults. Any exception is logged and returns false.
     */
    public final boolean openProject(File oprFile, String opcFileName, IParameterListener iParameterListener){
        I_DataSet dataSet;
        try {


            Message.print("SectionsDataType", "Open project with source file : "+opcFileName);
            dataSet = ManageProjectUtils.checkSourceResource(opcFileName, controlPanel.getOrbitClient(), controlPanel.getDataSetList(), ControlPanel.CROSS_SECTIONS_DIALOG_TITLE);
            if(dataSet ==null){
                return false;
            }
            opcFile =new File(opcFileName);

            //-------------------------------------------
            // - Create detector
            //-------------------------------------------

            FeatureDetector featureDetector= DetectorManager.getFeatureDetector(DetectorManager.FEATURETYPE_CROSS_SECTION, "automated");
            if(featureDetector ==null){
                ManageProjectUtils.showErrorNoFeatureDetector(ControlPanel.CROSS_SECTIONS_DIALOG_TITLE);
                return false;
            }

            detector =new CrossSectionDetector(featureDetector, new PreferenceDetector(controlPanel.getPreferenceManager()));
            Message.print("SectionsDataType", "Cross section detector : "+detector.getLabel());

            boolean ok=initDetectorParameters(controlPanel.getProperties(), detector,  iParameterListener);
            if(!ok){
                ManageProjectUtils.showErrorNoDetectorParameters(ControlPanel.CROSS_SECTIONS_DIALOG_TITLE);
                return false;
            }

            //-------------------------------------------
            // - Get the point-cloud CRS
            //-------------------------------------------

            loadPointCloudCRS();
            if(pointCloudCRS ==null){
                ManageProjectUtils.showErrorNoSourceCRS(ControlPanel.CROSS_SECTIONS_DIALOG_TITLE);
                return false;
            }


            //-------------------------------------------
            // - Get the project-directory
            //-------------------------------------------


            projectFile=oprFile;

            // projectFile is assigned before this check, so it keeps the new file even when the
            // check fails and false is returned.
            projectDirectory= ManageProjectUtils.checkNameProject(projectFile, ControlPanel.CROSS_SECTIONS_DIALOG_TITLE);
            if (projectDirectory ==null) {
                return false;
            }
            ManageProjectUtils.printProjectDir(projectDirectory);


            // - Create the extension-directory
            extensionDirectory= ManageProjectUtils.checkExtensionDirectory(projectDirectory, opcFile, DIRECTORY, ControlPanel.CROSS_SECTIONS_DIALOG_TITLE);
            if (extensionDirectory ==null) {
                return false;
            }
            ManageProjectUtils.printExtensionDir(extensionDirectory);



            //-------------------------------------------
            // - Create folders
            //-------------------------------------------

            createPathDirectory();
            createAnalyzeDirectory();
            createParametersDirectory();
            // On a reopen the parameters file usually exists already, so initParameters loads it
            // into the detector and does not overwrite it.
            initParameters(detector);




            //-------------------------------------------
            // - Read the properties of the project-file
            //-------------------------------------------


            settingsManager=new SettingsManager();
            initProjectSettings();

            //-------------------------------------------
            // - Get selected objects
            //-------------------------------------------
            updateGetSelectedObjects();

            openDataSets();

            return true;
        }catch (Exception ex){
            Message.printError("SectionsDataType", ex, "Error while open project");
            return false;
        }
    }



    /**
     * Builds the detector parameter map in three layers, and later puts overwrite earlier ones
     * with the same key. First come the fixed flags, written as "true" or "false" strings. Second,
     * only when detectProfiles is set, every saved parameter from the parameters file. Third, when
     * settingsItem is given, the section height and class filters. A negative prepareOneSection
     * leaves that key out: -1 adds nothing, while 4 adds "4".
     */
    public final TreeMap<String, Object> getGenericParameters(boolean createSections, boolean prepareSections,
                                                              int prepareOneSection, boolean detectProfiles, boolean reCalculateSlopes, SettingsItem settingsItem
                                                              ){
            TreeMap<String, Object> treeMap =new TreeMap<String, Object>();


            treeMap.put("detectedFeatures.results_target_dirpath", getAnalyzeDirectory().getPath());
            treeMap.put("detector.extension_directory", getExtensionDirectory().getPath());

            treeMap.put("cross_sections_detector.create_sections", ""+createSections);
            treeMap.put("cross_sections_detector.prepare_sections", ""+prepareSections);
            if(prepareOneSection>=0){
                treeMap.put("cross_sections_detector.prepare_one_section", ""+prepareOneSection);
            }
            treeMap.put("cross_sections_detector.detect_profiles", ""+detectProfiles);
            treeMap.put("cross_sections_detector.recalculate_slopes", ""+reCalculateSlopes);

            // create_ops_each follows prepareSections, so the per-section selection output is
            // requested only when sections are prepared. create_opc_feature is always "false".
            treeMap.put("detector.create_ops_each", ""+prepareSections);
            treeMap.put("detector.create_opc_feature", "false");



            if(detectProfiles){
                 File file=getParametersFile();
                 // Needs the parameters file from initParameters. Saved entries can overwrite the
                 // flags put above if they share a key.
                 TreeMap<String,Object> treeMapInFile=PropertiesUtils.getSavedParameters(file.getPath());


                    Set<String> keys = treeMapInFile.keySet();
                    for (String key : keys) {
                        treeMap.put(key, treeMapInFile.get(key));
                    }

            }


            if(settingsItem!=null)
            {
                // Unlike the other values this is put as a number. The stored height string is
                // parsed by Numbers.getDouble with 1.0 as the fallback argument.
                treeMap.put("cross_sections_detector.section_height", Numbers.getDouble(settingsItem.getSectionHeight(), 1.0));

                treeMap.put("detector.classification_classes_include", settingsItem.getClassesInclude());
                treeMap.put("detector.classification_classes_exclude", settingsItem.getClassesExclude());
            }

            return treeMap;


    }

    public static String getSourceFile(File directory){
        return ManageProjectUtils.getSourceFile(directory, TYPE, DIRECTORY);
    }

    public final File getOpcFile(){
        return opcFile;
    }

    /**
     * Dereferences opcFile, so it needs a successful start of an openProject overload.
     */
    public final String getOpcFileName(){
        return opcFile.getPath();
    }

    /**
     * The suffix check is case-sensitive, so "cloud.opc" passes and "cloud.OPC" does not.
     */
    public static boolean checkOpc(String opcFileName){
        return opcFileName.endsWith(".opc");
    }


    public final String getPointCloudCRS(){
        return pointCloudCRS;
    }
    public final String getMetricCRS(){
        return metricCRS;
    }

    public final String getPointCloudUsername(){
        return pointCloudUsername;
    }




    /**
     * Returns null when no dataset is selected, when its legend is missing or empty, or when an
     * exception is thrown. Otherwise it returns the modifier set of the first legend entry only.
     */
    public final ModifierSet getModifierSetPointCloud(){

        try{
            //get the dataSet in the dataSet list
            I_DataSet dataSet=controlPanel.getSelectedDataSet();
            if (dataSet==null){
                return null;
            }
            Legend legend = dataSet.getLegend();
            if (legend==null || legend.size()==0){
                return null;
            }
            return legend.get(0).getModifierSet();
        }catch (Exception ex){
            Message.printError("SectionsDataType", ex, "Error while get modifier-set of the pointcloud dataset");
            return null;
        }
    }

    /**
     * Keys in the modifier set are read with the "PointCloud." prefix, and null is passed for the
     * second argument.
     */
    public final PointCloudLayer.RenderParameters getRenderParametersPointCloud(ModifierSet modifierSet){
        return PointCloudStyle.createParameters(modifierSet, null, "PointCloud.");
    }


    public final File getProjectDirectory(){
        return projectDirectory;
    }

    /**
     * File.mkdir creates only the last level, so the project directory must already exist. Its
     * result is not checked.
     */
    private void createAnalyzeDirectory(){

        File file =getAnalyzeDirectory();
        if(!file.exists()){
            file.mkdir();
        }
    }

    public final File getAnalyzeDirectory(){

        return ManageProjectUtils.getAnalyzeDirectory(getProjectDirectory());
    }


    private void createParametersDirectory(){

        File file =PropertiesUtils.getParametersDirectory(getProjectDirectory());
        if(!file.exists()){
            file.mkdir();
        }
    }

    private File getParametersDirectory(){
        return PropertiesUtils.getParametersDirectory(getProjectDirectory());
    }

    public final File getParametersFile(){
        return PropertiesUtils.getParametersFile(getParametersDirectory());
    }

    /**
     * On the first open the detector's current parameters are written as the file. On later opens
     * the file is read back into the detector, so edited parameters persist across sessions.
     */
    private void initParameters(CrossSectionDetector detector){
        File parametersFile=getParametersFile();

        if(!parametersFile.exists()){
            //Create and write properties-file
            TreeMap<String, Object> parameters=detector.getParameters();
            PropertiesUtils.createAndWritePropertiesFile(parametersFile.getAbsolutePath(), parameters);
        }
        else{
            //read the parameters from the properties-file
            detector.setParameterListFromParametersInProjectDirectory(parametersFile);
        }
    }






    private void createPathDirectory(){
        File file =getPathDirectory();
        if(!file.exists()){
            file.mkdir();
        }
    }
    public final File getPathDirectory(){
        // Resolves against projectDirectory and is named "path". free_section.ovf is kept inside
        // it.
        return new File(getProjectDirectory(), "path");
    }

    public final File getFileWithFreeSection(){
        return new File(getPathDirectory(), "free_section.ovf");
    }

    /**
     * The sections vector file is looked up in the analyze directory. deleteSectionsDataSet
     * deletes it.
     */
    public final File getFileSectionsDataSet(){
        return MultisetReadSimplified.getProjectVectorFile(getAnalyzeDirectory(), "sections.ovf");
    }

    public final File getFileLinesDataSet(){
        // Index 0 selects the lines file and 1 the areas file, the same indices
        // updateGetSelectedObjects uses to read them back.
        return GetSelectedObjectsUtils.getFilePath(getProjectDirectory(), 0);
    }
    public final File getFileAreasDataSet(){
        return GetSelectedObjectsUtils.getFilePath(getProjectDirectory(), 1);
    }

    public final void save2LineObjectsToFile(String nameProjectFile, SpatialLine leftLine, SpatialLine rightLine){
        GetSelectedObjectsUtils.save2LineObjectsToFile(getProjectDirectory(), nameProjectFile, leftLine, rightLine);
    }

    public final void save1AreaObjectToFile(String nameProjectFile, SpatialArea areaObject){
        GetSelectedObjectsUtils.save1AreaObjectToFile(getProjectDirectory(), nameProjectFile, areaObject);
    }

    public final String getNameProject(){
        return ManageProjectUtils.getNameProject(projectFile);
    }


    public final File getProjectFile(){
        return projectFile;
    }

    /**
     * A missing or empty file is written with the default settings. Otherwise the stored settings
     * are read from it.
     */
    private void initProjectSettings(){
        if(!projectFile.exists() || projectFile.length()==0){
            createProjectFile();
        }
        else{
            loadProjectFile();
        }
    }

    /**
     * Writes the default settings together with the point-cloud path and NAME into the project
     * file. The same map instance then becomes the settings manager's items.
     */
    private void createProjectFile(){
        LinkedHashMap<String, Object> map=SettingsManager.getDefaultValues();
        rangeOfInterest.createProjectFile(projectFile, getOpcFileName(), map, NAME);
        settingsManager.setItems(map);
    }
    private void loadProjectFile(){
        LinkedHashMap<String, Object> map=rangeOfInterest.loadProjectFile(projectFile);
        settingsManager.setItems(map);
    }

    /**
     * Persists the settings manager's current items. Setters on the SettingsItem only reach disk
     * through this call. The flag is passed straight to the range of interest.
     */
    public final void saveProjectFile(boolean showInfoDialogIsProtected){
        LinkedHashMap<String, Object> map=settingsManager.getItems();
        rangeOfInterest.saveProjectFile(projectFile, getOpcFileName(),map, NAME, showInfoDialogIsProtected);
    }


    /**
     * Each per-section file is resolved by MultisetReadSimplified.getProjectSubFile from the
     * analyze directory, the "sections" group, the section id and a leaf file name.
     */
    public final String getSelectionOpsFileName(int idSection){
        File file=MultisetReadSimplified.getProjectSubFile(getAnalyzeDirectory(), "sections", idSection, "selection.ops");
        return file.getPath();
    }

    public final String getProfileOvfFileName(int idSection){
        File file=MultisetReadSimplified.getProjectSubFile(getAnalyzeDirectory(), "sections", idSection, "profile.ovf");
        return file.getPath();
    }

    public final String getProfileSlopesOvfFileName(int idSection){
        File file=MultisetReadSimplified.getProjectSubFile(getAnalyzeDirectory(), "sections", idSection, "profile_slopes.ovf");
        return file.getPath();
    }

    public final String getProfileSlopesSimplifiedOvfFileName(int idSection){
        File file=MultisetReadSimplified.getProjectSubFile(getAnalyzeDirectory(), "sections", idSection, "profile_slopes_simplified.ovf");
        return file.getPath();
    }


    public final void deleteSectionsDataSet(){
        DetectionUtils.deleteFiles(getFileSectionsDataSet());
    }

    /**
     * Deletes the files one level inside each subdirectory of projectDirectory/sections, then the
     * subdirectory, then sections itself. Plain files lying directly in sections, and deeper
     * nesting, are not removed. File.delete does not remove a non-empty directory, so sections
     * then stays in place. A missing sections directory returns at once.
     */
    public static void deleteSectionDirectories(File projectDirectory){
        File directory=new File(projectDirectory, "sections");
        if(!directory.exists()){
            return;
        }

        File[] files=directory.listFiles();
        for(int i=0; i<files.length; ++i){
            File f= files[i];
            if(f.isDirectory()){
                    File[] files2=f.listFiles();
                    for(int j=0; j<files2.length; ++j){
                        DetectionUtils.deleteFile(files2[j]);
                    }
                    DetectionUtils.deleteFile(f);
            }
        }

        directory.delete();
    }




    public static File getOPRFile(File projectDirectory){
        return ManageProjectUtils.getProjectFile(projectDirectory, TYPE);
    }

    public static File getPathOprFile(String nameProject){
        return ManageProjectUtils.getPathFile(nameProject, TYPE);
    }


    public final boolean sameOprFile(File oprFile){
        return ManageProjectUtils.sameProjectFile(projectFile, oprFile);
    }

    public final boolean isOprFileOpen(File oprFile){
        return ManageProjectUtils.isProjectFileOpen(projectFile, oprFile);
    }

    /**
     * Returns the project directory's path, not the project file's.
     */
    public final String getRecentFileName(){
        return getProjectDirectory().getPath();
    }


    /**
     * Clears all three CRS fields first, so any failure leaves them null and openProject can
     * detect it. The metric CRS is created around the 3D centre of the dataset's bounds. The
     * dataset is closed in finally only if it was obtained, whether the read succeeded or threw.
     */
    private void loadPointCloudCRS(){
        pointCloudCRS =null;
        metricCRS =null;
        pointCloudUsername =null;

        I_DataSet dataSet =null;

        try{
            dataSet=openDataSet(opcFile.getPath());
            if(dataSet!=null && dataSet.getDataSetDescription().getCRS()!=null){
                pointCloudCRS =dataSet.getDataSetDescription().getCRS();
                SpatialBounds spatialBounds=dataSet.getBounds();
                metricCRS= LocalGeoGraphicPlane.createMetricCRS(pointCloudCRS, spatialBounds.getCenter3D());


                pointCloudUsername =dataSet.getDataSetDescription().getUserName();
            }

        }catch (Exception ex){
            Message.printError("SectionsDataType", ex, "Error while get CRS of the pointcloud");
        }finally{
            if(dataSet!=null){
                closeDataSet(opcFile.getPath());
            }
        }
    }





    public static ArrayList<OpenProject> getOprFiles(String opcFileName){
        return ManageProjectUtils.getProjectFiles(opcFileName, DIRECTORY, TYPE);
    }


    public final SettingsItem getSettingsItem(){
        return settingsManager.getSettingsItem();
    }

    /**
     * Parses the stored width option with 0 as the fallback argument. updateGetSelectedObjects
     * checks the same field for the values 2 and 3.
     */
    public final int getWidthOption(){
        SettingsItem  settingsItem=getSettingsItem();
        //KEY_SECTION_WIDTH_OPTION
        String sectionWidthOption = settingsItem.getSectionWidthOption();
        return Numbers.getInteger(sectionWidthOption, 0);
    }


    /**
     * Changes the shared settings item in place and writes the whole project file at once. The
     * same holds for saveWidthOption.
     */
    public final void saveTypeProfile(int type){
        SettingsItem  settingsItem=getSettingsItem();
        settingsItem.setTypeProfile(""+type);

        saveProjectFile(false);
    }
    public final void saveWidthOption(int widthOption){
        SettingsItem  settingsItem=getSettingsItem();
        settingsItem.setSectionWidthOption("" + widthOption);

        saveProjectFile(false);
    }


    public final ArrayList<OverlayDrawObject> getSelectedLines(){
        return OverlayDrawUtils.getListDrawObjects(selectedLines);
    }
    public final ArrayList<OverlayDrawObject> getSelectedAreas(){
        return OverlayDrawUtils.getListDrawObjects(selectedAreas);
    }

    /**
     * Resets both selections first, so stale objects from an earlier setting never survive. The
     * type is parsed with -1 as the fallback argument, so an unreadable value matches neither
     * profile type and both selections stay null. For example, type "0" with width option "3"
     * loads only the areas file, at index 1.
     */
    public final void updateGetSelectedObjects(){

        selectedLines =null;
        selectedAreas =null;

        SettingsItem  settingsItem=getSettingsItem();

        int typeProfile = Numbers.getInteger(settingsItem.getTypeProfile(), -1);

        if (typeProfile == PROFILE_TYPE_ALONG_PATH) {
            int widthOption = Numbers.getInteger(settingsItem.getSectionWidthOption(), 0);

            // width option 2: lines, 3: areas
            if (widthOption == 2) {
                selectedLines = GetSelectedObjectsUtils.getSpatialObjects(getProjectDirectory(), 0);
                return;
            }
            if (widthOption == 3) {
                selectedAreas = GetSelectedObjectsUtils.getSpatialObjects(getProjectDirectory(), 1);
                return;
            }
        }
    }





    /**
     * Sets the profile type to along-path and every along-path field, then saves. The selected
     * lines and areas are not reloaded here, so a changed width option takes effect only after
     * updateGetSelectedObjects is called.
     */
    public final void setSettingsManagerAlongPath(String repeatOffset, String repeatInterval, String sectionWidthOption,
                                                  String sectionFixedWidth, String sectionOffsetLeftWidth, String sectionOffsetRightWidth,
                                                  String sectionThickness, String sectionHeight,
                                                  String classesInclude, String classesExclude,
                                                  String overlayNext, String overlayNextColor, String overlayPrevious, String overlayPreviousColor,
                                                  String showDistancesAndSlopes, String showPointCloud ,String showWidthObjects,  String showProfileBoundingBox, String showProfile,

                                                  String pointSequenceFromLeftToRight
    ){


        SettingsItem  settingsItem=getSettingsItem();

        settingsItem.setTypeProfile("" + PROFILE_TYPE_ALONG_PATH);
        settingsItem.setRepeatOffset(repeatOffset);
        settingsItem.setRepeatInterval(repeatInterval);
        settingsItem.setSectionWidthOption(sectionWidthOption);
        settingsItem.setSectionFixedWidth(sectionFixedWidth);
        settingsItem.setSectionOffsetLeftWidth(sectionOffsetLeftWidth);
        settingsItem.setSectionOffsetRightWidth(sectionOffsetRightWidth);
        settingsItem.setSectionThickness(sectionThickness);
        settingsItem.setSectionHeight(sectionHeight);

        settingsItem.setClassesInclude(classesInclude);
        settingsItem.setClassesExclude(classesExclude);


        settingsItem.setOverlayNext(overlayNext);
        settingsItem.setOverlayNextColor(overlayNextColor);
        settingsItem.setOverlayPrevious(overlayPrevious);
        settingsItem.setOverlayPreviousColor(overlayPreviousColor);

        settingsItem.setShowDistancesAndSlopes(showDistancesAndSlopes);
        settingsItem.setShowPointCloud(showPointCloud);
        settingsItem.setShowWidthObjects(showWidthObjects);
        settingsItem.setShowProfileBoundingBox(showProfileBoundingBox);
        settingsItem.setShowProfile(showProfile);

        settingsItem.setPointSequenceFromLeftToRight(pointSequenceFromLeftToRight);

        saveProjectFile(false);

    }

    /**
     * Sets the type to random profile and only the shared fields. Repeat, width, overlay and
     * width-object fields keep their stored values in the saved file.
     */
    public final void setSettingsManagerRandom(String sectionThickness, String sectionHeight,
                                               String classesInclude, String classesExclude,
                                               String showDistancesAndSlopes, String showPointCloud,   String showProfileBoundingBox, String showProfile,
                                               String pointSequenceFromLeftToRight
    ) {

        SettingsItem  settingsItem=getSettingsItem();

        settingsItem.setTypeProfile("" + PROFILE_TYPE_RANDOM_PROFILE);
        settingsItem.setSectionThickness(sectionThickness);
        settingsItem.setSectionHeight(sectionHeight);

        settingsItem.setClassesInclude(classesInclude);
        settingsItem.setClassesExclude(classesExclude);

        settingsItem.setShowDistancesAndSlopes(showDistancesAndSlopes);
        settingsItem.setShowPointCloud(showPointCloud);
        settingsItem.setShowProfileBoundingBox(showProfileBoundingBox);
        settingsItem.setShowProfile(showProfile);

        settingsItem.setPointSequenceFromLeftToRight(pointSequenceFromLeftToRight);

        saveProjectFile(false);

    }




}
