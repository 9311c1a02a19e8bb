/*
 * Routes saving and describing of task-manager entries to one handler object per task type, chosen
 * by matching the TYPE_ strings, and keeps an in-memory list of saved ImportTask entries in step
 * with an XML file in the user data folder. loadTasks rebuilds that list from the file, and
 * saveTasks rewrites the whole file from a list. Handlers call the static saveSettings helper,
 * which assigns the next numeric id, rejects entries that sameImportTask finds already present,
 * appends the new entry and persists the list. Each task id can also own a folder beside the XML
 * file, where the TaskIdFile helpers write and read parameter and properties files; removing a
 * task deletes that folder. saveTask ends by re-initialising the tab with the returned id so that
 * entry gets selected.
 */
package com.torvibex.orbitx.uif.task.manager;

import com.torvibex.detection.model.PropertiesUtils;
import com.torvibex.orbitx.uif.task.manager.items.TaskAutomatedExtraction;
import com.torvibex.orbitx.uif.task.manager.items.TaskClashDetection;
import com.torvibex.orbitx.uif.task.manager.items.TaskClearanceChecker;
import com.torvibex.orbitx.uif.task.manager.items.TaskCloudJob;
import com.torvibex.orbitx.uif.task.manager.items.TaskColorizePointCloud;
import com.torvibex.orbitx.uif.task.manager.items.TaskColorizePointCloudFromOrtho;
import com.torvibex.orbitx.uif.task.manager.items.TaskConsolidateRun;
import com.torvibex.orbitx.uif.task.manager.items.TaskContextInsights;
import com.torvibex.orbitx.uif.task.manager.items.TaskContextShareJob;
import com.torvibex.orbitx.uif.task.manager.items.TaskContourLines;
import com.torvibex.orbitx.uif.task.manager.items.TaskDelivery;
import com.torvibex.orbitx.uif.task.manager.items.TaskExportPartAsNewRun;
import com.torvibex.orbitx.uif.task.manager.items.TaskGhostCleaning;
import com.torvibex.orbitx.uif.task.manager.items.TaskImageCoverage;
import com.torvibex.orbitx.uif.task.manager.items.TaskImagePixelDetection;
import com.torvibex.orbitx.uif.task.manager.items.TaskImportGpr;
import com.torvibex.orbitx.uif.task.manager.items.TaskImportOrtho;
import com.torvibex.orbitx.uif.task.manager.items.TaskImportPointCloud;
import com.torvibex.orbitx.uif.task.manager.items.TaskOptimizeAnnotations;
import com.torvibex.orbitx.uif.task.manager.items.TaskOptimizeRun;
import com.torvibex.orbitx.uif.task.manager.items.TaskPointCloudChange;
import com.torvibex.orbitx.uif.task.manager.items.TaskPointCloudDetection;
import com.torvibex.orbitx.uif.task.manager.items.TaskPoles;
import com.torvibex.orbitx.uif.task.manager.items.TaskProcessDepthImages;
import com.torvibex.orbitx.uif.task.manager.items.TaskProcessImageryOblique;
import com.torvibex.orbitx.uif.task.manager.items.TaskProcessImageryPanorama;
import com.torvibex.orbitx.uif.task.manager.items.TaskProcessImagesFromPointCloud;
import com.torvibex.orbitx.uif.task.manager.items.TaskProcessOrthoPointCloud;
import com.torvibex.orbitx.uif.task.manager.items.TaskProcessPanoramaOrtho;
import com.torvibex.orbitx.uif.task.manager.items.TaskProcessPanoramaPlanargroups;
import com.torvibex.orbitx.uif.task.manager.items.TaskProcessPlanarsFromPanorama;
import com.torvibex.orbitx.uif.task.manager.items.TaskRails;
import com.torvibex.orbitx.uif.task.manager.items.TaskReflectors;
import com.torvibex.orbitx.uif.task.manager.items.TaskRutting;
import com.torvibex.orbitx.uif.task.manager.items.TaskSlopes;
import com.torvibex.orbitx.uif.task.manager.items.TaskTemplate2D;
import com.torvibex.orbitx.uif.task.manager.items.TaskTrafficSigns;
import com.torvibex.orbitx.uif.task.manager.items.TaskTrees;
import com.torvibex.orbitx.uif.util.project.ManageProjectUtils;
import com.torvibex.tool.Files;
import com.torvibex.tool.Numbers;
import com.torvibex.tool.XMLDocuments;
import com.torvibex.tool.dialog.MessageDialog;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.setting.Settings;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Properties;
import java.util.TreeMap;

import javax.swing.JPanel;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Class to manage all saved tasks.
 * 
 */
public final class TaskSeriesManager {
    
    /**
     * Single static formatter shared by every caller in this class, pattern day-month-year then
     * 24-hour hours and minutes; saveDateImport and saveSettings use it to turn a Date into the
     * text stored in each entry's Date element.
     */
    public static final SimpleDateFormat DATEFORMAT = new SimpleDateFormat("dd-MM-yyyy HH:mm");
    
    /**
     * Result labels come from the language settings, with the English text as the fallback.
     * saveDateImport stores PROGRESS_DONE as an entry's Result, so the XML file holds the label of
     * whichever language was active when it was written.
     */
    public static final String PROGRESS_DONE = Settings.getLanguage("task_manager.series.progress.done", "Done");
    public static final String PROGRESS_READY  = Settings.getLanguage("task_manager.series.progress.ready", "Ready");
    public static final String PROGRESS_FAILED  = Settings.getLanguage("task_manager.series.progress.failed", "Failed");
    public static final String PROGRESS_CANCELLED  = Settings.getLanguage("task_manager.series.progress.cancelled", "Cancelled");
    public static final String PROGRESS_STOPPED  = Settings.getLanguage("task_manager.series.progress.stopped", "Stopped");
    public static final String PROGRESS_IMPORTING  = Settings.getLanguage("task_manager.series.progress.importing", "Importing");
    public static final String PROGRESS_WAITING  = Settings.getLanguage("task_manager.series.progress.waiting", "Waiting");
    public static final String PROGRESS_ERROR  = Settings.getLanguage("task_manager.series.progress.error", "Error");
    
    /**
     * Status and error texts are looked up in the language settings with English fallbacks and
     * exposed as public constants, so other classes can show them.
     */
    public static final String MESSAGE_1 = Settings.getLanguage("task_manager.task.label1", "Location is empty");
    public static final String MESSAGE_2 = Settings.getLanguage("task_manager.task.label2", "Project file not exists");
    public static final String MESSAGE_3 = Settings.getLanguage("task_manager.task.label3", "Planned");
    public static final String MESSAGE_4 = Settings.getLanguage("task_manager.task.label4", "Analyzed");
    public static final String MESSAGE_5 = Settings.getLanguage("task_manager.task.label5", "Job file not exists");
    public static final String MESSAGE_6 = Settings.getLanguage("task_manager.task.label6", "You can run this job");
    public static final String MESSAGE_7 = Settings.getLanguage("task_manager.task.label7", "Empty");
    public static final String MESSAGE_8 = Settings.getLanguage("task_manager.task.label8", "Consolidated");
    public static final String MESSAGE_9 = Settings.getLanguage("task_manager.task.label9", "Delivered");
    public static final String MESSAGE_10 = Settings.getLanguage("task_manager.task.label10", "No properties found");
    public static final String MESSAGE_11 = Settings.getLanguage("task_manager.task.label11", "No target location");
    public static final String MESSAGE_12 = Settings.getLanguage("task_manager.task.label12", "Mapping Resource not exists");
    
    /**
     * Type keys. saveTask and getTaskDescription compare the incoming type against these with
     * equals, and saveSettings stores the type as the Type element of each entry. Changing a value
     * therefore stops entries already in the XML file from matching their handler.
     */
    public static final String TYPE_IMPORT_POINTCLOUD = "Import_PointCloud";
    public static final String TYPE_PROCESS_IMAGERY_PANORAMA = "Process_Imagery_Panorama";
    public static final String TYPE_PROCESS_IMAGERY_OBLIQUE = "Process_Imagery_Oblique";
    public static final String TYPE_CONSOLIDATE_RUN = "Consolidate_Run";
    public static final String TYPE_EXPORT_PART_AS_NEW_RUN = "Export_Part_As_New_Run";
    public static final String TYPE_DELIVERY = "Delivery";
    public static final String TYPE_CLOUD_JOB = "CloudJob";
    public static final String TYPE_GHOST_CLEANING = "GhostCleaning";
    public static final String TYPE_PROCESS_PANORAMA_PLANARGROUPS = "Process_Panorama_Planargroups";
    public static final String TYPE_PROCESS_PANORAMA_ORTHO = "Process_Panorama_Ortho";
    public static final String TYPE_AUTOMATED_EXTRACTION = "AutomatedExtraction";
    public static final String TYPE_CLEARANCE_CHECKER = "ClearanceChecker";
    public static final String TYPE_SLOPES = "Slopes";
    public static final String TYPE_IMPORT_GPR = "Import_Gpr";
    public static final String TYPE_RUTTING = "Rutting";
    public static final String TYPE_COLORIZE_POINTCLOUD = "Colorize_PointCloud";
    public static final String TYPE_PROCESS_ORTHO_POINTCLOUD = "Process_Ortho_PointCloud";
    public static final String TYPE_OPTIMIZE_RUN = "Optimize_Run";
    public static final String TYPE_IMPORT_ORTHO = "Import_Ortho";
    public static final String TYPE_TREES = "Trees";
    public static final String TYPE_POLES = "Poles";
    public static final String TYPE_TRAFFIC_SIGNS = "Traffic_Signs";
    public static final String TYPE_TEMPLATE_2D = "Template_2D";
    public static final String TYPE_RAILS = "Rails";
    public static final String TYPE_CLASH_DETECTION = "ClashDetection";
    public static final String TYPE_POINT_CLOUD_CHANGE = "Point_Cloud_Change";
    public static final String TYPE_CONTEXTSHARE_JOB = "ContextShareJob";
    public static final String TYPE_IMAGE_PIXEL_DETECTION = "Image_Pixel_Detection";
    public static final String TYPE_IMAGE_COVERAGE = "Image_Coverage";
    public static final String TYPE_PROCESS_PLANARS_FROM_PANORAMA = "Process_Planars_From_Panorama";
    public static final String TYPE_CONTOUR_LINES = "Contour_Lines";
    public static final String TYPE_REFLECTORS = "Reflectors";
    public static final String TYPE_PROCESS_IMAGES_FROM_POINTCLOUD = "Process_Images_From_PointCloud";
    public static final String TYPE_CONTEXT_INSIGHTS = "ContextInsights";
    public static final String TYPE_OPTIMIZE_ANNOTATIONS = "Optimize_Annotations";
    public static final String TYPE_PROCESS_PANORAMAS_FROM_POINTCLOUD = "Process_Panoramas_From_PointCloud";
    public static final String TYPE_POINT_CLOUD_DETECTION = "Point_Cloud_Detection";
    public static final String TYPE_PROCESS_DEPTH_IMAGES = "Process_Depth_Images";
    public static final String TYPE_COLORIZE_POINTCLOUD_FROM_ORTHO = "Colorize_PointCloud_From_Ortho";
    public static final String TYPE_LINE_OF_SIGHT = "Line_Of_Sight";
    
    /**
     * Owner handed in by the constructor and returned unchanged by getTaskManager.
     */
    private TaskManager taskManager;//Reference to the taskmanager
    /**
     * Tab built last in the constructor; getMainComponent and init only delegate to it.
     */
    private TaskManagerTab managerTab;
    /**
     * One handler per task type, each created once in the constructor with this manager as its
     * owner. saveTask and getTaskDescription pick the handler whose TYPE_ key equals the given
     * type.
     */
    private TaskImportPointCloud importPointCloudTask;
    private TaskProcessImageryOblique imageryObliqueTask;
    private TaskProcessImageryPanorama imageryPanoramaTask;
    private TaskConsolidateRun consolidateRunTask;
    private TaskExportPartAsNewRun exportPartAsNewRunTask;
    private TaskDelivery deliveryTask;
    private TaskCloudJob cloudJobTask;
    private TaskGhostCleaning ghostCleaningTask;
    private TaskProcessPanoramaPlanargroups panoramaPlanargroupsTask;
    private TaskProcessPanoramaOrtho panoramaOrthoTask;
    private TaskAutomatedExtraction automatedExtractionTask;
    private TaskClearanceChecker clearanceCheckerTask;
    private TaskSlopes slopesTask;
    private TaskImportGpr importGprTask;
    private TaskRutting ruttingTask;
    private TaskColorizePointCloud colorizePointCloudTask;
    private TaskProcessOrthoPointCloud orthoPointCloudTask;
    private TaskOptimizeRun optimizeRunTask;
    private TaskImportOrtho importOrthoTask;
    private TaskTrees treesTask;
    private TaskPoles polesTask;
    private TaskTrafficSigns trafficSignsTask;
    private TaskTemplate2D template2DTask;
    private TaskRails railsTask;
    private TaskClashDetection clashDetectionTask;
    private TaskPointCloudChange pointCloudChangeTask;
    private TaskContextShareJob contextShareJobTask;
    private TaskImagePixelDetection imagePixelDetectionTask;
    private TaskImageCoverage imageCoverageTask;
    private TaskProcessPlanarsFromPanorama planarsFromPanoramaTask;
    private TaskContourLines contourLinesTask;
    private TaskReflectors reflectorsTask;
    private TaskProcessImagesFromPointCloud imagesFromPointCloudTask;
    private TaskContextInsights contextInsightsTask;
    private TaskOptimizeAnnotations optimizeAnnotationsTask;
    private TaskPointCloudDetection pointCloudDetectionTask;
    private TaskProcessDepthImages depthImagesTask;
    private TaskColorizePointCloudFromOrtho colorizePointCloudFromOrthoTask;
    
    /**
     * Constructor
     * @param taskManager 
     */
    public TaskSeriesManager(TaskManager taskManager){
        // Stored first so the handlers created below can already reach the owning TaskManager
        // through getTaskManager.
        this.taskManager = taskManager;
        
        // Handlers get this manager before the tasks list and the tab exist. Until the constructor
        // finishes, tasks is still null, so a handler constructor must not call getImportTasks,
        // getNextId or anything else that reads the list.
        importPointCloudTask = new TaskImportPointCloud(this);
        imageryObliqueTask  = new TaskProcessImageryOblique(this);
        imageryPanoramaTask = new TaskProcessImageryPanorama(this);
        consolidateRunTask = new TaskConsolidateRun(this);
        exportPartAsNewRunTask = new TaskExportPartAsNewRun(this);
        deliveryTask = new TaskDelivery(this);
        cloudJobTask = new TaskCloudJob(this);
        ghostCleaningTask = new TaskGhostCleaning(this);
        panoramaPlanargroupsTask = new TaskProcessPanoramaPlanargroups(this);
        panoramaOrthoTask = new TaskProcessPanoramaOrtho(this);
        automatedExtractionTask = new TaskAutomatedExtraction(this);
        clearanceCheckerTask = new TaskClearanceChecker(this);
        slopesTask = new TaskSlopes(this);
        importGprTask = new TaskImportGpr(this);
        ruttingTask = new TaskRutting(this);
        colorizePointCloudTask = new TaskColorizePointCloud(this);
        orthoPointCloudTask = new TaskProcessOrthoPointCloud(this);
        optimizeRunTask = new TaskOptimizeRun(this);
        importOrthoTask = new TaskImportOrtho(this);
        treesTask = new TaskTrees(this);
        polesTask = new TaskPoles(this);
        trafficSignsTask = new TaskTrafficSigns(this);
        template2DTask = new TaskTemplate2D(this);
        railsTask = new TaskRails(this);
        clashDetectionTask = new TaskClashDetection(this);
        pointCloudChangeTask = new TaskPointCloudChange(this);
        contextShareJobTask = new TaskContextShareJob(this);
        imagePixelDetectionTask = new TaskImagePixelDetection(this);
        imageCoverageTask = new TaskImageCoverage(this);
        planarsFromPanoramaTask = new TaskProcessPlanarsFromPanorama(this);
        contourLinesTask = new TaskContourLines(this);
        reflectorsTask = new TaskReflectors(this);
        imagesFromPointCloudTask = new TaskProcessImagesFromPointCloud(this);
        contextInsightsTask = new TaskContextInsights(this);
        optimizeAnnotationsTask = new TaskOptimizeAnnotations(this);
        pointCloudDetectionTask = new TaskPointCloudDetection(this);
        depthImagesTask = new TaskProcessDepthImages(this);
        colorizePointCloudFromOrthoTask = new TaskColorizePointCloudFromOrtho(this);
        
        // Created before the tab, so when the tab's constructor receives this manager the list is
        // already non-null. It stays empty until loadTasks fills it from the XML file.
        tasks = new ArrayList<ImportTask>();
        
        // Built last, after every handler and the task list exist, because it receives this fully
        // set-up manager.
        managerTab = new TaskManagerTab(this);
    }
    
    /**
     * Hands out the tab's Swing panel so the caller can place it in its own layout.
     */
    public final JPanel getMainComponent(){
        return managerTab.getMainComponent();
    }
    
    /**
     * Passes the id of the entry to select to the tab. saveTask calls this with the id its handler
     * returned, and that id may be null.
     */
    public final void init(String selectedId){
        managerTab.init(selectedId);
    }

    public final TaskManager getTaskManager(){
        return taskManager;
    }
    
    /**
     * Sends a save request to the handler whose TYPE_ key equals type and returns that handler's
     * id. A null type returns null before init, so the tab is not refreshed. A non-null type with
     * no matching branch leaves newId null and still reaches init. Handlers take different
     * arguments: most get id, location, settings and date; some skip settings; two also get the
     * type string.
     */
    public final String saveTask(String id, String type, String location, Object settings, Date date){
        if(type == null){
            return null;
        }
        
        String newId = null;
        
        // The keys are distinct strings, so at most one branch of this chain runs for a given
        // type.
        if(type.equals(TYPE_IMPORT_POINTCLOUD)){
            newId = importPointCloudTask.saveTask(id, location, settings, date);
        }
        else if(type.equals(TYPE_PROCESS_IMAGERY_PANORAMA)){
            // This handler and the optimize-annotations handler are the two that are also given
            // the type string.
            newId = imageryPanoramaTask.saveTask(id, type, location, settings, date);
        }
        else if(type.equals(TYPE_PROCESS_IMAGERY_OBLIQUE)){
            newId = imageryObliqueTask.saveTask(id, location, settings, date);
        }
        else if(type.equals(TYPE_CONSOLIDATE_RUN)){
            newId = consolidateRunTask.saveTask(id, location, settings, date);
        }
        else if(type.equals(TYPE_EXPORT_PART_AS_NEW_RUN)){
            // Three-argument handlers such as this one get no settings object, so whatever
            // settings the caller passed is dropped on these branches.
            newId = exportPartAsNewRunTask.saveTask(id, location, date);
        }
        else if(type.equals(TYPE_DELIVERY)){
            newId = deliveryTask.saveTask(id, location, date);
        }
        else if(type.equals(TYPE_CLOUD_JOB)){
            newId = cloudJobTask.saveTask(id, location, settings, date);
        }
        else if(type.equals(TYPE_GHOST_CLEANING)){
            newId = ghostCleaningTask.saveTask(id, location, settings, date);
        }
        else if(type.equals(TYPE_PROCESS_PANORAMA_PLANARGROUPS)){
            newId = panoramaPlanargroupsTask.saveTask(id, location, settings, date);
        }
        else if(type.equals(TYPE_PROCESS_PANORAMA_ORTHO)){
            newId = panoramaOrthoTask.saveTask(id, location, settings, date);
        }
        else if(type.equals(TYPE_AUTOMATED_EXTRACTION)){
            newId = automatedExtractionTask.saveTask(id, location, settings, date);
        }
        else if(type.equals(TYPE_CLEARANCE_CHECKER)){
            newId = clearanceCheckerTask.saveTask(id, location, settings, date);
        }
        else if(type.equals(TYPE_SLOPES)){
            newId = slopesTask.saveTask(id, location, settings, date);
        }
        else if(type.equals(TYPE_IMPORT_GPR)){
            newId = importGprTask.saveTask(id, location, date);
        }
        else if(type.equals(TYPE_RUTTING)){
            newId = ruttingTask.saveTask(id, location, settings, date);
        }
        else if(type.equals(TYPE_COLORIZE_POINTCLOUD)){
            newId = colorizePointCloudTask.saveTask(id, location, settings, date);
        }
        else if(type.equals(TYPE_PROCESS_ORTHO_POINTCLOUD)){
            newId = orthoPointCloudTask.saveTask(id, location, settings, date);
        }
        else if(type.equals(TYPE_OPTIMIZE_RUN)){
            newId = optimizeRunTask.saveTask(id, location, date);
        }
        else if(type.equals(TYPE_IMPORT_ORTHO)){
            newId = importOrthoTask.saveTask(id, location, settings, date);
        }
        else if(type.equals(TYPE_TREES)){
            newId = treesTask.saveTask(id, location, settings, date);
        }
        else if(type.equals(TYPE_POLES)){
            newId = polesTask.saveTask(id, location, settings, date);
        }
        else if(type.equals(TYPE_TRAFFIC_SIGNS)){
            newId = trafficSignsTask.saveTask(id, location, settings, date);
        }
        else if(type.equals(TYPE_TEMPLATE_2D)){
            newId = template2DTask.saveTask(id, location, settings, date);
        }
        else if(type.equals(TYPE_RAILS)){
            newId = railsTask.saveTask(id, location, settings, date);
        }
        else if(type.equals(TYPE_CLASH_DETECTION)){
            newId = clashDetectionTask.saveTask(id, location, settings, date);
        }
        else if(type.equals(TYPE_POINT_CLOUD_CHANGE)){
            newId = pointCloudChangeTask.saveTask(id, location, settings, date);
        }
        else if(type.equals(TYPE_CONTEXTSHARE_JOB)){
            newId = contextShareJobTask.saveTask(id, location, settings, date);
        }
        else if(type.equals(TYPE_IMAGE_PIXEL_DETECTION)){
            newId = imagePixelDetectionTask.saveTask(id, location, date);
        }
        else if(type.equals(TYPE_IMAGE_COVERAGE)){
            newId = imageCoverageTask.saveTask(id, location, date);
        }
        else if(type.equals(TYPE_PROCESS_PLANARS_FROM_PANORAMA)){
            newId = planarsFromPanoramaTask.saveTask(id, location, date);
        }
        else if(type.equals(TYPE_CONTOUR_LINES)){
            newId = contourLinesTask.saveTask(id, location, settings, date);
        }
        else if(type.equals(TYPE_REFLECTORS)){
            newId = reflectorsTask.saveTask(id, location, settings, date);
        }
        else if(type.equals(TYPE_PROCESS_IMAGES_FROM_POINTCLOUD)){
            newId = imagesFromPointCloudTask.saveTask(id, location, date);
        }
        else if(type.equals(TYPE_CONTEXT_INSIGHTS)){
            newId = contextInsightsTask.saveTask(id, location, date);
        }
        else if(type.equals(TYPE_OPTIMIZE_ANNOTATIONS)){
            newId = optimizeAnnotationsTask.saveTask(id, type, location, settings, date);
        }
        else if(type.equals(TYPE_POINT_CLOUD_DETECTION)){
            newId = pointCloudDetectionTask.saveTask(id, location, date);
        }
        else if(type.equals(TYPE_PROCESS_DEPTH_IMAGES)){
            newId = depthImagesTask.saveTask(id, location, settings, date);
        }
        else if(type.equals(TYPE_COLORIZE_POINTCLOUD_FROM_ORTHO)){
            newId = colorizePointCloudFromOrthoTask.saveTask(id, location, date);
        }
        // Runs for every non-null type, including types with no branch and handlers that return
        // null (saveSettings returns null for a duplicate). In those cases the tab is
        // re-initialised with a null selection.
        init(newId);//Select the new task
        return newId;
    }
    
    /**
     * Returns the description text from the handler for this type, or null when no branch matches.
     * type must be non-null: unlike saveTask there is no null check, so equals on a null type
     * throws a NullPointerException.
     */
    public final String getTaskDescription(String type, ProcessTask processTask){
        if(type.equals(TYPE_IMPORT_POINTCLOUD)){
            return importPointCloudTask.getTaskDescription(processTask);
        }
        else if(type.equals(TYPE_PROCESS_IMAGERY_PANORAMA)){
            return imageryPanoramaTask.getTaskDescription(processTask);
        }
        else if(type.equals(TYPE_PROCESS_IMAGERY_OBLIQUE)){
            return imageryObliqueTask.getTaskDescription(processTask);
        }
        else if(type.equals(TYPE_CONSOLIDATE_RUN)){
            return consolidateRunTask.getTaskDescription(processTask);
        }
        else if(type.equals(TYPE_EXPORT_PART_AS_NEW_RUN)){
            return exportPartAsNewRunTask.getTaskDescription(processTask);
        }
        else if(type.equals(TYPE_DELIVERY)){
            return deliveryTask.getTaskDescription(processTask);
        }
        else if(type.equals(TYPE_CLOUD_JOB)){
            return cloudJobTask.getTaskDescription(processTask);
        }
        else if(type.equals(TYPE_GHOST_CLEANING)){
            return ghostCleaningTask.getTaskDescription(processTask);
        }
        else if(type.equals(TYPE_PROCESS_PANORAMA_PLANARGROUPS)){
            return panoramaPlanargroupsTask.getTaskDescription(processTask);
        }
        else if(type.equals(TYPE_PROCESS_PANORAMA_ORTHO)){
            return panoramaOrthoTask.getTaskDescription(processTask);
        }
        else if(type.equals(TYPE_AUTOMATED_EXTRACTION)){
            return automatedExtractionTask.getTaskDescription(processTask);
        }
        else if(type.equals(TYPE_CLEARANCE_CHECKER)){
            return clearanceCheckerTask.getTaskDescription(processTask);
        }
        else if(type.equals(TYPE_SLOPES)){
            return slopesTask.getTaskDescription(processTask);
        }
        else if(type.equals(TYPE_IMPORT_GPR)){
            return importGprTask.getTaskDescription(processTask);
        }
        else if(type.equals(TYPE_RUTTING)){
            return ruttingTask.getTaskDescription(processTask);
        }
        else if(type.equals(TYPE_COLORIZE_POINTCLOUD)){
            return colorizePointCloudTask.getTaskDescription(processTask);
        }
        else if(type.equals(TYPE_PROCESS_ORTHO_POINTCLOUD)){
            return orthoPointCloudTask.getTaskDescription(processTask);
        }
        else if(type.equals(TYPE_OPTIMIZE_RUN)){
            return optimizeRunTask.getTaskDescription(processTask);
        }
        else if(type.equals(TYPE_IMPORT_ORTHO)){
            return importOrthoTask.getTaskDescription(processTask);
        }
        else if(type.equals(TYPE_TREES)){
            return treesTask.getTaskDescription(processTask);
        }
        else if(type.equals(TYPE_POLES)){
            return polesTask.getTaskDescription(processTask);
        }
        else if(type.equals(TYPE_TRAFFIC_SIGNS)){
            return trafficSignsTask.getTaskDescription(processTask);
        }
        else if(type.equals(TYPE_TEMPLATE_2D)){
            return template2DTask.getTaskDescription(processTask);
        }
        else if(type.equals(TYPE_RAILS)){
            return railsTask.getTaskDescription(processTask);
        }
        else if(type.equals(TYPE_CLASH_DETECTION)){
            return clashDetectionTask.getTaskDescription(processTask);
        }
        else if(type.equals(TYPE_POINT_CLOUD_CHANGE)){
            return pointCloudChangeTask.getTaskDescription(processTask);
        }
        else if(type.equals(TYPE_CONTEXTSHARE_JOB)){
            return contextShareJobTask.getTaskDescription(processTask);
        }
        else if(type.equals(TYPE_IMAGE_PIXEL_DETECTION)){
            return imagePixelDetectionTask.getTaskDescription(processTask);
        }
        else if(type.equals(TYPE_IMAGE_COVERAGE)){
            return imageCoverageTask.getTaskDescription(processTask);
        }
        else if(type.equals(TYPE_PROCESS_PLANARS_FROM_PANORAMA)){
            return planarsFromPanoramaTask.getTaskDescription(processTask);
        }
        else if(type.equals(TYPE_CONTOUR_LINES)){
            return contourLinesTask.getTaskDescription(processTask);
        }
        else if(type.equals(TYPE_REFLECTORS)){
            return reflectorsTask.getTaskDescription(processTask);
        }
        else if(type.equals(TYPE_PROCESS_IMAGES_FROM_POINTCLOUD)){
            return imagesFromPointCloudTask.getTaskDescription(processTask);
        }
        else if(type.equals(TYPE_CONTEXT_INSIGHTS)){
            return contextInsightsTask.getTaskDescription(processTask);
        }
        else if(type.equals(TYPE_OPTIMIZE_ANNOTATIONS)){
            return optimizeAnnotationsTask.getTaskDescription(processTask);
        }
        else if(type.equals(TYPE_POINT_CLOUD_DETECTION)){
            return pointCloudDetectionTask.getTaskDescription(processTask);
        }
        else if(type.equals(TYPE_PROCESS_DEPTH_IMAGES)){
            return depthImagesTask.getTaskDescription(processTask);
        }
        else if(type.equals(TYPE_COLORIZE_POINTCLOUD_FROM_ORTHO)){
            return colorizePointCloudFromOrthoTask.getTaskDescription(processTask);
        }
        
        // Reached for any type without a branch above; callers get null instead of a description.
        return null;
    }
    
    //Manage saved settings
    
    private ArrayList<ImportTask> tasks;
    
    /**
     * Returns one more than the largest non-negative numeric id in the list, as text. For ids "3",
     * "1", "7" the loop ends with next = 7 and the result is "8". An empty list, or one with no
     * usable id, gives "1". The result is only meaningful after loadTasks has filled the list,
     * otherwise ids can repeat those already in the file.
     */
    public final String getNextId(){
        int next = 0;
        
        for(int i=0; i<tasks.size(); i++){
            ImportTask t = tasks.get(i);
            // -1 is the fallback handed to Numbers.getInteger, so any id that resolves below zero
            // is skipped and neither raises nor lowers the result.
            int id = Numbers.getInteger(t.getId(), -1);
            if(id < 0){
                continue;
            }
            else if(id >= next){
                next = id;
            }
        }
        
        return "" + (next+1);
    }
    
    /**
     * Returns the live list itself. saveSettings appends to it and saveDateImport changes its
     * entries in place. removeImportSettings replaces the field with a new list, so a reference
     * taken earlier keeps the old entries after a removal.
     */
    public final ArrayList<ImportTask> getImportTasks(){
        return tasks;
    }
    
    /**
     * Linear search for the first entry whose id equals taskId exactly (case and spacing count).
     * Returns null for a null taskId or when no entry matches.
     */
    public final ImportTask getImportTasks(String taskId){
        if(taskId == null){
            return null;
        }
        
        for(int i=0; i<tasks.size(); i++){
            ImportTask it = tasks.get(i);
            if(taskId.equals(it.getId())){
                return it;
            }
        }
        
        return null;
    }
    
    /**
     * Decides whether two entries describe the same task: same type and same location path, plus
     * an extra key for two types. it0's type and location file must be non-null, since equals and
     * getPath are called on them. When the entries match and showDialog is true, an information
     * dialog is shown before true is returned. Example: two import-point-cloud entries with equal
     * location paths match, whatever their ids or dates.
     */
    public static boolean sameImportTask(ImportTask it0, ImportTask it1, boolean showDialog){
        String type = it0.getType();

        if(!type.equals(it1.getType())){
            return false;
        }

        String location0 = it0.getLocationFile().getPath();
        String location1 = it1.getLocationFile().getPath();
        if(!location0.equals(location1)){
            return false;
        }
        
        // For consolidate-run entries the new location must also match, so the same run
        // consolidated to two different targets counts as two tasks. it0's new location must be
        // non-null here, because equals is called on it.
        if(type.equals(TaskSeriesManager.TYPE_CONSOLIDATE_RUN)){
            String nl0 = it0.getNewLocation();
            String nl1 = it1.getNewLocation();
            if(!nl0.equals(nl1)){
                return false;
            }
        }
        else if(type.equals(TYPE_PROCESS_IMAGERY_PANORAMA)){
            // Null values are turned into "" on both sides, so for panorama entries null and empty
            // match each other. "cam1" against null gives "cam1" vs "" and no match.
            String r0 = it0.getValue();
            if(r0 == null){
                r0 = "";
            }
            String r1 = it1.getValue();
            if(r1 == null){
                r1 = "";
            }
            if(!r0.equals(r1)){
                return false;
            }
        }
        
        // The dialog appears only on a match. Its text says the task is not added, but the adding
        // or refusing is done by the caller, as in saveSettings. A null parent is passed to the
        // dialog.
        if(showDialog){
            String title = Settings.getLanguage("task_manager.series.task_present.title", "Task Manager");
            String message = Settings.getLanguage("task_manager.series.task present.message", "This Task already exists in the Task Manager. \nThe Task is not added to the Task Manager.");
            MessageDialog.showInfoDialog(null, message, title);
        }
        
        return true;
    }
    
    /**
     * Checks that the task's extension and task type equal the expected values, in that order, and
     * logs the type only on success. Both getters on task must return non-null, since equals is
     * called on their results.
     */
    public static boolean correctTaskType(ProcessTask task, String extension, String taskType){
        String et = task.getExtension();
        
        if(!et.equals(extension)){
            return false;
        }
        
        String tt = task.getTaskType();
        if(!tt.equals(taskType)){
            return false;
        }
        
        Message.print("TaskSeriesManager", "Process Task : " +  task.getTaskType());
        
        return true;
    }
    
    //Save date
    
    public final void saveDateImport(ImportTask it, Date date){
        // Stamps the first stored entry matching it with the formatted date and the Done label. A
        // null date is stored as an empty string. The whole list is written back to the file even
        // when no entry matched.
        Message.print("TaskSeriesManager", "Saving date for task");
        for(int i=0; i<tasks.size(); i++){
            ImportTask t = tasks.get(i);
            
            // Matching goes through sameImportTask with the dialog off, so entries are found by
            // type and location (plus the extra key for two types), not by id.
            if(!sameImportTask(it, t, false)){
                continue;
            }
            
            String date_ = "";
            if(date != null){
                date_ = DATEFORMAT.format(date);
            }
            
            t.setDate(date_);
            t.setResult(TaskSeriesManager.PROGRESS_DONE);
            // Stops at the first match, so later entries that also match keep their old date and
            // result.
            break;
        }
        // saveTasks rewrites the entire file from the list, not just the changed entry.
        saveTasks(tasks);
    }

    //Manage tasks (configuration files)
    
    
    public final void removeImportSettings(ImportTask itRemove){
        // Builds a new list with every entry that matches itRemove left out, so all matching
        // entries are dropped, not only the first one.
        ArrayList<ImportTask> newTasks = new ArrayList<ImportTask>();
        
        // Logs the count before removal.
        Message.print("TaskSeriesManager", "Remove tasks (count : "+ tasks.size() + ")");
        for(int i=0; i<tasks.size(); i++){
            ImportTask it = tasks.get(i);
            if(sameImportTask(itRemove, it, false)){
                continue;
            }
            newTasks.add(it);
        }
        
        //Delete task-id file and folder
        File taskManagerFile = new File(getTaskManagerPath());
        // The id folder is deleted only if the XML file exists. The folder chosen is the one named
        // by itRemove's own id.
        if(taskManagerFile.exists()){

            File taskWithIdFile = new File(taskManagerFile.getParentFile(), itRemove.getId());
            if(taskWithIdFile.exists()){
                // Deletion goes through Files.deleteFile with its flag set to true.
                Files.deleteFile(taskWithIdFile, true);
            }
        }
        
        // The field is replaced before saving, so the file and the field agree afterwards.
        tasks = newTasks;
        saveTasks(tasks);
    }
    
    /**
     * Resolves the <USERDATAPATH> meta mapping into the full path of task_manager.xml. As a side
     * effect, every call creates the task_manager folder if it is missing. mkdir creates one level
     * only, so if the user data folder itself is missing the folder is not created. The XML file
     * itself is never created here; callers test exists() themselves.
     */
    private static String getTaskManagerPath(){
        String path = Settings.replaceMetaMappings("<USERDATAPATH>/task_manager/task_manager.xml");
        File file = new File(path);
        File parent = file.getParentFile();
        if(!parent.exists()){
            parent.mkdir();
        }
        Message.print("TaskSeriesManager", "User location : " +  file.getPath());
        return file.getPath();
    }
    
    /**
     * The id folder sits next to the XML file, inside the same task_manager folder. The result of
     * mkdir is not checked, so the returned File may not exist if creation failed.
     */
    private static File getOrCreateTaskIdDir(File taskManagerFile, String taskId){
        File taskWithIdDir = taskManagerFile.getParentFile();
        //task-id
        File taskIdFile = new File(taskWithIdDir, taskId);
        if(!taskIdFile.exists()){
            taskIdFile.mkdir();
        }
        return taskIdFile;
    }
    
    /**
     * Returns the path of a named file inside the task's id folder, or null for a blank id, a
     * blank file name or a missing XML file. It creates the id folder but not the file. Example:
     * id "3" and name "out.txt" give task_manager/3/out.txt next to the XML file.
     */
    public static File getTargetTaskIdFile(String taskId, String fileName){
        
        if(taskId == null || taskId.trim().length() == 0){
            return null;
        }
        if(fileName == null || fileName.trim().length() == 0){
            return null;
        }

        File taskManager = new File(getTaskManagerPath());
        if(!taskManager.exists()){
            return null;
        }
        
        File taskWithIdFile = getOrCreateTaskIdDir(taskManager, taskId);
        File targetTaskIdDir = new File(taskWithIdFile, fileName);

        return targetTaskIdDir;
    }
    
    //----------------------------------------------------------------------------------------------------------------------------------
    //Save and read settings with taskid
    
    public static File saveParametersTaskIdFile(String taskId, TreeMap<String, Object> parametersMap){
        // Returns null without writing for a blank id or a null or empty map. Because the XML file
        // must already exist, parameters cannot be stored before the task list has been saved at
        // least once.
        if(taskId == null || taskId.trim().length() == 0){
            return null;
        }
        if(parametersMap == null || parametersMap.isEmpty()){
            return null;
        }
        File taskManager = new File(getTaskManagerPath());
        
        if(!taskManager.exists()){
            return null;
        }
        
        File taskWithIdFile = getOrCreateTaskIdDir(taskManager, taskId);
        // The file name inside the id folder comes from PropertiesUtils.getParametersFile.
        // getParametersWithTaskId uses the same call, so writer and reader agree on the location.
        File file = PropertiesUtils.getParametersFile(taskWithIdFile);
        
        //save-parameters
        PropertiesUtils.createAndWritePropertiesFile(file.getPath(), parametersMap);
        
        return file;
    }

    /**
     * Reading counterpart of saveParametersTaskIdFile. Unlike the writer it never creates the id
     * folder; it returns null when the id is blank or when the XML file, the id folder or the
     * parameters file is missing. Any exception is logged and turned into null, so callers cannot
     * tell a read failure from absent parameters.
     */
    public static TreeMap<String, Object> getParametersWithTaskId(String taskId){
        try{
            if(taskId == null || taskId.trim().length() == 0){
                return null;
            }

            File manager = new File(getTaskManagerPath());
            if(!manager.exists()){
                return null;
            }

            File taskWithIdFile = new File(manager.getParentFile(), taskId);
            if(!taskWithIdFile.exists()){
                return null;
            }

            File parametersFile = PropertiesUtils.getParametersFile(taskWithIdFile);
            if(!parametersFile.exists()){
                return null;
            }
            return PropertiesUtils.getSavedParameters(parametersFile.getPath());
        }catch(Exception ex){
            Message.printError("TaskSeriesManager", ex, "Error while get parameters with task-id.");
            return null;
        }
    }
    
    //----------------------------------------------------------------------------------------------------------------------------------
    
    public static File savePropertiesTaskIdFile(String taskId, Properties properties){
        // Properties counterpart of saveParametersTaskIdFile: same blank-id, empty-input and
        // missing-XML checks, then the id folder is created and ManageProjectUtils.saveProperties
        // writes into it. The returned file is whatever saveProperties returns.
        if(taskId == null || taskId.trim().length() == 0){
            return null;
        }
        if(properties == null || properties.isEmpty()){
            return null;
        }
        
        File taskManagerFile = new File(getTaskManagerPath());
        
        if(!taskManagerFile.exists()){
            return null;
        }
        
        File taskWithIdFile = getOrCreateTaskIdDir(taskManagerFile, taskId);
        
        File file = ManageProjectUtils.saveProperties(taskWithIdFile, properties);
        
        return file;
    }
    
    /**
     * Reading counterpart of savePropertiesTaskIdFile. It creates nothing and returns null for a
     * blank id, a missing XML file or a missing id folder. There is no try/catch here, so anything
     * thrown by ManageProjectUtils.getProperties reaches the caller.
     */
    public static Properties getPropertiesWithTaskId(String taskId){
        if(taskId == null || taskId.trim().length() == 0){
            return null;
        }
       
        File taskManagerFile = new File(getTaskManagerPath());
        
        //if the config file does not exist
        if(!taskManagerFile.exists()){
            return null;
        }
        
        File taskWithIdFile = new File(taskManagerFile.getParentFile(), taskId);
        if(!taskWithIdFile.exists()){
            return null;
        }
        
        Properties properties = ManageProjectUtils.getProperties(taskWithIdFile);

        return properties;
    }
    
    //----------------------------------------------------------------------------------------------------------------------------------
    public final void loadTasks(){
        // Cleared first, so when the XML file is missing or unreadable the list ends up empty
        // instead of keeping stale entries.
        tasks.clear();
        
        String locationPath = getTaskManagerPath();
        File locationFile = new File(locationPath);
        
        if(locationFile.exists()){
        try{
            // If readDocument returns null, root stays null and the loop is skipped, leaving the
            // list empty.
            Document doc = XMLDocuments.readDocument(locationPath);
            Node root = null;
            if(doc != null){
                root = XMLDocuments.getChild(doc, "Tasks");
            }
            
            if(root != null){
            // Each Task element becomes at most one ImportTask, kept in document order.
            Node[] children = XMLDocuments.getChildren(root, "Task");
            // Declared once outside the loop. For each entry, every variable is either reassigned
            // or the entry is skipped with continue, so no value carries over from the previous
            // entry.
            String id, extension, type;
            ArrayList<String> pointcloudfiles;

            String location; 
            String date; 
            String result; 
            String imagery; 
            String applyBlur; 
            String applyObjects; 
            String applySegmentations; 
            String newLocation; 
            String archiveOriginalRun; 
            String removeOriginalRun; 
            String moveImages; 
            String applyMask; 
            String jpegQuality; 
            String resolution; 
            String name; 
            String action; 
            String crs; 
            String pixelSize; 
            String radius; 
            String color; 
            String transparency; 
            String colorBy; 
            String value; 
            String maskFile; 
            String maskColor; 
            String sourceDirectory; 
            String overwriteExisting; 
            
            for(Node child : children){
                Node[] subNodes = XMLDocuments.getChildren(child, "Id");
                
                // A missing or repeated Id falls back to the list position plus one. Example:
                // after two accepted entries, a third with no Id gets "3".
                if(subNodes == null || subNodes.length != 1){
                    id = ""+ (tasks.size()+1);
                }
                else{
                    Node node = subNodes[0];
                    id = node.getTextContent();
                }
                subNodes = XMLDocuments.getChildren(child, "Extension");
                
                // Extension, Type, Properties and Location are mandatory. If any of them is absent
                // or repeated, the whole entry is skipped.
                if(subNodes == null || subNodes.length != 1){
                    continue;
                }
                else{
                    Node node = subNodes[0];
                    extension = node.getTextContent();
                }
                subNodes = XMLDocuments.getChildren(child, "Type");
                
                if(subNodes == null || subNodes.length != 1){
                    continue;
                }
                else{
                    Node node = subNodes[0];
                    type = node.getTextContent();
                }
                subNodes = XMLDocuments.getChildren(child, "Properties");
                
                if(subNodes == null || subNodes.length != 1){
                    continue;
                }
                Node properties = subNodes[0];            
                subNodes = XMLDocuments.getChildren(properties, "Location");
                
                if(subNodes == null || subNodes.length != 1){
                    continue;
                }
                else{
                    Node node = subNodes[0];
                    location = node.getTextContent();
                }
                
                //transform file to string. 
                subNodes = XMLDocuments.getChildren(properties, "PointcloudFile");
                
                // Any number of PointcloudFile elements is accepted, in document order. Having
                // none gives an empty list rather than null, which saveTasks and the description
                // helpers rely on.
                if(subNodes == null){
                    pointcloudfiles = new ArrayList<String>();
                }
                else{
                    pointcloudfiles = new ArrayList<String>();
                    for(Node pointcloudfile : subNodes){
                        String pointcloudfilePath = pointcloudfile.getTextContent();
                        pointcloudfiles.add(pointcloudfilePath);
                    }
                }
                
                subNodes = XMLDocuments.getChildren(properties, "Date");
                
                // Date and Result default to an empty string when absent or repeated.
                if(subNodes == null || subNodes.length != 1){
                    date = "";
                }
                else{
                    Node node = subNodes[0];
                    date = node.getTextContent();
                }
                subNodes = XMLDocuments.getChildren(properties, "Result");
                
                if(subNodes == null || subNodes.length != 1){
                    result = "";
                }
                else{
                    Node node = subNodes[0];
                    result = node.getTextContent();
                }
                
                subNodes = XMLDocuments.getChildren(properties, "Imagery");
                
                // The four flags default to "false" rather than null, because saveTasks calls
                // equals("true") on them. saveTasks writes a flag only when it is "true", so an
                // absent element reads back as "false".
                if(subNodes == null || subNodes.length != 1){
                    imagery = "false";
                }
                else{
                    Node node = subNodes[0];
                    imagery = node.getTextContent();
                }
                
                subNodes = XMLDocuments.getChildren(properties, "ApplyBlurring");
                
                if(subNodes == null || subNodes.length != 1){
                    applyBlur = "false";
                }
                else{
                    Node node = subNodes[0];
                    applyBlur = node.getTextContent();
                }
                
                subNodes = XMLDocuments.getChildren(properties, "ApplyObjects");
                
                if(subNodes == null || subNodes.length != 1){
                    applyObjects = "false";
                }
                else{
                    Node node = subNodes[0];
                    applyObjects = node.getTextContent();
                }
                
                subNodes = XMLDocuments.getChildren(properties, "ApplySegmentations");
                
                if(subNodes == null || subNodes.length != 1){
                    applySegmentations = "false";
                }
                else{
                    Node node = subNodes[0];
                    applySegmentations = node.getTextContent();
                }
                
                subNodes = XMLDocuments.getChildren(properties, "NewLocation");
                
                // The remaining optional values default to null. saveTasks writes them only when
                // non-null, so an absent value comes back as null after a save and reload.
                if(subNodes == null || subNodes.length != 1){
                    newLocation = null;
                }
                else{
                    Node node = subNodes[0];
                    newLocation = node.getTextContent();
                }
                
                subNodes = XMLDocuments.getChildren(properties, "ArchiveOriginalRun");
                
                if(subNodes == null || subNodes.length != 1){
                    archiveOriginalRun = null;
                }
                else{
                    Node node = subNodes[0];
                    archiveOriginalRun = node.getTextContent();
                }
                
                subNodes = XMLDocuments.getChildren(properties, "RemoveOriginalRun");
                
                if(subNodes == null || subNodes.length != 1){
                    removeOriginalRun = null;
                }
                else{
                    Node node = subNodes[0];
                    removeOriginalRun = node.getTextContent();
                }

                subNodes = XMLDocuments.getChildren(properties, "MoveImages");
                
                if(subNodes == null || subNodes.length != 1){
                    moveImages = null;
                }
                else{
                    Node node = subNodes[0];
                    moveImages = node.getTextContent();
                }
                
                subNodes = XMLDocuments.getChildren(properties, "ApplyMask");
                
                if(subNodes == null || subNodes.length != 1){
                    applyMask = null;
                }
                else{
                    Node node = subNodes[0];
                    applyMask = node.getTextContent();
                }
                
                subNodes = XMLDocuments.getChildren(properties, "JpegQuality");
                
                if(subNodes == null || subNodes.length != 1){
                    jpegQuality = null;
                }
                else{
                    Node node = subNodes[0];
                    jpegQuality = node.getTextContent();
                }
         
                subNodes = XMLDocuments.getChildren(properties, "Resolution");
                
                if(subNodes == null || subNodes.length != 1){
                    resolution = null;
                }
                else{
                    Node node = subNodes[0];
                    resolution = node.getTextContent();
                }
                
                subNodes = XMLDocuments.getChildren(properties, "Name");
                
                if(subNodes == null || subNodes.length != 1){
                    name = null;
                }
                else{
                    Node node = subNodes[0];
                    name = node.getTextContent();
                }
                
                subNodes = XMLDocuments.getChildren(properties, "Action");
                
                if(subNodes == null || subNodes.length != 1){
                    action = null;
                }
                else{
                    Node node = subNodes[0];
                    action = node.getTextContent();
                }
                
                subNodes = XMLDocuments.getChildren(properties, "CRS");
                
                if(subNodes == null || subNodes.length != 1){
                    crs = null;
                }
                else{
                    Node node = subNodes[0];
                    crs = node.getTextContent();
                }
                      
                subNodes = XMLDocuments.getChildren(properties, "PixelSize");
                
                if(subNodes == null || subNodes.length != 1){
                    pixelSize = null;
                }
                else{
                    Node node = subNodes[0];
                    pixelSize = node.getTextContent();
                } 
                
                subNodes = XMLDocuments.getChildren(properties, "Radius");
                
                if(subNodes == null || subNodes.length != 1){
                    radius = null;
                }
                else{
                    Node node = subNodes[0];
                    radius = node.getTextContent();
                }
                
                subNodes = XMLDocuments.getChildren(properties, "Color");
                
                if(subNodes == null || subNodes.length != 1){
                    color = null;
                }
                else{
                    Node node = subNodes[0];
                    color = node.getTextContent();
                }
                
                subNodes = XMLDocuments.getChildren(properties, "Transparency");
                
                if(subNodes == null || subNodes.length != 1){
                    transparency = null;
                }
                else{
                    Node node = subNodes[0];
                    transparency = node.getTextContent();
                }
                
                subNodes = XMLDocuments.getChildren(properties, "ColorBy");
                
                if(subNodes == null || subNodes.length != 1){
                    colorBy = null;
                }
                else{
                    Node node = subNodes[0];
                    colorBy = node.getTextContent();
                } 
                
                subNodes = XMLDocuments.getChildren(properties, "Value");
                
                if(subNodes == null || subNodes.length != 1){
                    value = null;
                }
                else{
                    Node node = subNodes[0];
                    value = node.getTextContent();
                } 
                
                subNodes = XMLDocuments.getChildren(properties, "MaskFile");
                
                if(subNodes == null || subNodes.length != 1){
                    maskFile = null;
                }
                else{
                    Node node = subNodes[0];
                    maskFile  = node.getTextContent();
                } 
                
                subNodes = XMLDocuments.getChildren(properties, "MaskColor");
                
                if(subNodes == null || subNodes.length != 1){
                    maskColor = null;
                }
                else{
                    Node node = subNodes[0];
                    maskColor = node.getTextContent();
                } 
                
                subNodes = XMLDocuments.getChildren(properties, "SourceDirectory");
                
                if(subNodes == null || subNodes.length != 1){
                    sourceDirectory = null;
                }
                else{
                    Node node = subNodes[0];
                    sourceDirectory  = node.getTextContent();
                } 
                
                // OverwriteExisting follows the flag rule: it defaults to "false" and is written
                // only when "true".
                subNodes = XMLDocuments.getChildren(properties, "OverwriteExisting");
                if(subNodes == null || subNodes.length != 1){
                    overwriteExisting = "false";
                }
                else{
                Node node = subNodes[0];
                overwriteExisting = node.getTextContent();
                }
                Message.print("TaskSeriesManager", "Add task with task-id = " + id);
                // All of these arguments are Strings passed by position (apart from the file
                // list), so a swap still compiles. Their order must match the ImportTask
                // constructor exactly.
                ImportTask task = new ImportTask(id, extension, type, location, date, result, pointcloudfiles, imagery, applyBlur, applyObjects, applySegmentations, newLocation, archiveOriginalRun, removeOriginalRun, moveImages, applyMask, jpegQuality, resolution, name, action, crs, pixelSize, radius, color, transparency, colorBy, value, maskFile, maskColor, sourceDirectory, overwriteExisting);
                
                tasks.add(task);
            }
            }

        }
        catch(Exception e){
            // The error is logged and not rethrown. Entries added before the failure stay in the
            // list.
            Message.printError("TaskSeriesManager", e, "Error reading task settings");
        }
        }
        // Also logs when the count is 0, for example when the file is missing.
        Message.print("TaskSeriesManager", "Number of tasks : " + tasks.size());
    }
    
    /**
     * Writes the given tasks to the task manager XML file.
     * @param tasks 
     */
    public static void saveTasks(ArrayList<ImportTask> tasks){
        // Builds a new document from the given list on every call and writes it over the file, so
        // entries not in the list disappear from disk. getTaskManagerPath creates the folder
        // first. The method is static and never reads the field; callers pass the list to save.
        String locationPath = getTaskManagerPath();
        try{
            Document doc = XMLDocuments.newDocument();
            Element root = XMLDocuments.appendElement(doc, "Tasks", null);
            
            Message.print("TaskSeriesManager", "Save tasks (count : "+ tasks.size() + ")");
            for(ImportTask task : tasks){
                // The layout mirrors what loadTasks expects: Id, Type and Extension directly under
                // Task, everything else under Properties.
                Element xmlTask = XMLDocuments.appendElement(root, "Task", null);
                //Write Id, Type and Extension
                XMLDocuments.appendElement(xmlTask, "Id", task.getId());
                XMLDocuments.appendElement(xmlTask, "Type", task.getType());
                XMLDocuments.appendElement(xmlTask, "Extension", task.getExtension());
                
                Element properties = XMLDocuments.appendElement(xmlTask, "Properties", null);
                //Write Location, date and result
                XMLDocuments.appendElement(properties, "Location", task.getLocation());
                
                XMLDocuments.appendElement(properties, "Date", task.getDate());
                
                XMLDocuments.appendElement(properties, "Result", task.getResult());
                
                //Write all pointcloudfiles of the task
                ArrayList<String> pointcloudfiles = task.getPointcloudFiles();
                // getPointcloudFiles must return a non-null list. Each path becomes its own
                // PointcloudFile element, in list order.
                for(int j=0; j<pointcloudfiles.size(); j++){
                    String pointcloudFile = pointcloudfiles.get(j);
                    XMLDocuments.appendElement(properties, "PointcloudFile", pointcloudFile);
                }
                
                //Imagery flag
                String imagery = task.getImagery();
                // A flag is written only when it equals "true" exactly. This getter and the other
                // three flag getters must return non-null, since equals is called on their
                // results.
                if(imagery.equals("true"))
                XMLDocuments.appendElement(properties, "Imagery", imagery);
                //Apply blurring image
                String applyBlur = task.getApplyBlurring();
                if(applyBlur.equals("true"))
                XMLDocuments.appendElement(properties, "ApplyBlurring", applyBlur);
                //Apply object masks
                String applyObjects = task.getApplyImageObjects();
                if(applyObjects.equals("true"))
                XMLDocuments.appendElement(properties, "ApplyObjects", applyObjects);
                //Apply segmented images
                String applySegmentations = task.getApplyImageSegmentations();
                if(applySegmentations.equals("true"))
                XMLDocuments.appendElement(properties, "ApplySegmentations", applySegmentations); 
                
                //Write New Location if not empty
                String newLocation = task.getNewLocation();
                // Optional values from here on are written only when non-null. An empty string is
                // still written, because only null is checked.
                if(newLocation != null)
                XMLDocuments.appendElement(properties, "NewLocation", newLocation);
                
                //Write Archive original Run if not empty
                String archiveOriginalRun = task.getArchiveOriginalRun();
                if(archiveOriginalRun != null)
                XMLDocuments.appendElement(properties, "ArchiveOriginalRun", archiveOriginalRun);
                
                //Write Remove original Run if not empty
                String removeOriginalRun = task.getRemoveOriginalRun();
                if(removeOriginalRun != null)
                XMLDocuments.appendElement(properties, "RemoveOriginalRun", removeOriginalRun);
                
                //Write Move images if not empty
                String moveImages = task.getMoveImages();
                if(moveImages != null)
                XMLDocuments.appendElement(properties, "MoveImages", moveImages);
                
                //Write Apply Mask if not empty
                String applyMask = task.getApplyMask();
                if(applyMask != null){
                XMLDocuments.appendElement(properties, "ApplyMask", applyMask);}
                
                //Write Jpeg Quality if not empty
                String jpegQuality = task.getJpegQuality();
                if(jpegQuality != null){
                XMLDocuments.appendElement(properties, "JpegQuality", jpegQuality);}
                
                //Write Resolution if not empty
                String resolution = task.getResolution();
                if(resolution != null){
                XMLDocuments.appendElement(properties, "Resolution", resolution);}
                
                //Write Name if not empty
                String name = task.getName();
                if(name != null){
                XMLDocuments.appendElement(properties, "Name", name);}
                
                //Write Action if not empty
                String action = task.getAction();
                if(action != null){
                XMLDocuments.appendElement(properties, "Action", action);}
                
                //Write CRS if not empty
                String crs = task.getCRS();
                if(crs != null){
                XMLDocuments.appendElement(properties, "CRS", crs);}
                
                //Write Pixel size if not empty
                String pixelSize = task.getPixelSize();
                if(pixelSize != null){
                XMLDocuments.appendElement(properties, "PixelSize", pixelSize);}
                
                //Write Radius if not empty
                String radius = task.getRadius();
                if(radius != null){
                XMLDocuments.appendElement(properties, "Radius", radius);}
                
                //Write Color if not empty
                String color = task.getColor();
                if(color != null){
                XMLDocuments.appendElement(properties, "Color", color);}
                
                //Write Transparency if not empty
                String transparency = task.getTransparency();
                if(transparency != null){
                XMLDocuments.appendElement(properties, "Transparency", transparency);}
                
                //Write ColorBy if not empty
                String colorBy = task.getColorBy();
                if(colorBy != null){
                XMLDocuments.appendElement(properties, "ColorBy", colorBy);}
                
                //Write Value if not empty
                String value = task.getValue();
                if(value != null){
                XMLDocuments.appendElement(properties, "Value", value);}
                
                //Write Mask file if not empty
                String maskFile = task.getMaskFile();
                if(maskFile != null){
                XMLDocuments.appendElement(properties, "MaskFile", maskFile);}
                
                //Write Mask color if not empty
                String maskColor = task.getMaskColor();
                if(maskColor != null){
                XMLDocuments.appendElement(properties, "MaskColor", maskColor);}
                
                //Write source directory if not empty
                String sourceDirectory = task.getSourceDirectory();
                if(sourceDirectory != null){
                XMLDocuments.appendElement(properties, "SourceDirectory", sourceDirectory);}
                
                //Write overwrite Existing images if true
                String overwriteExisting = task.getOverwriteExisting();
                // Same "true"-only rule as the four flags above; getOverwriteExisting must return
                // non-null.
                if(overwriteExisting.equals("true")){
                XMLDocuments.appendElement(properties, "OverwriteExisting", overwriteExisting);}
                
            }
            // Write XML file. 
            XMLDocuments.writeDocument(doc, locationPath, true);
            
            // Logged only when every step above succeeded.
            Message.print("TaskSeriesManager", "Task is saved...");
            
        }
        catch(Exception e){
            // Failures are logged and swallowed, so callers such as saveSettings and
            // removeImportSettings carry on as if the file were written.
            Message.printError("TaskSeriesManager", e, "Error saving task settings");
        }
        
    }
    
    //Helper functions for task descriptions
    
    public static String getTaskDescription(ProcessTask task, String description){
        
        // Appends the name of the entry's first point cloud file to the description. The list must
        // hold at least one path, otherwise get(0) throws IndexOutOfBoundsException.
        ImportTask it = task.getImportTask();
        ArrayList<String> pclFiles = it.getPointcloudFiles();
        // getName drops the folders: for description "Import" and path "/data/scans/scan1.las" the
        // result is "Import with Point Cloud file 'scan1.las'".
        String f = new File(pclFiles.get(0)).getName();
        String desc = description + " with Point Cloud file '" + f + "'";
        return desc;
    }
    
    public static String getTaskDescriptionRun(ProcessTask task, String description){
        // Uses the name of the folder that contains the run file. Run file "/projects/RunA/x" with
        // description "Optimize" gives "Optimize 'RunA'". Both the run file and its parent must be
        // non-null.
        File runFile = task.getRunFile();
        File parent = runFile.getParentFile();
        String name = parent.getName();
        String desc = description + " '" + name + "'";
        return desc;
    }
    
    public static String getTaskDescriptionDetector(ProcessTask task, String description){
        // Uses the project file's own name, without its folders, quoted after the description.
        File projectFile = task.getProjectFile();
        String name = projectFile.getName();
        String desc = description + " '" + name + "'";
        return desc;
    }
    
    public static String getTaskDescriptionRunAndImageDir(ProcessTask task, String description){
        // Run folder name plus the task value in parentheses. A null or blank value is replaced by
        // the localized "all cameras" text: folder "RunA" and description "Process" give "Process
        // 'RunA' (all cameras)".
        File runFile = task.getRunFile();
        File parent = runFile.getParentFile();
        String name = parent.getName();
        String value = task.getValue();
        if(value == null || value.trim().length() == 0){
            value = Settings.getLanguage("task_manager.description2.all_cameras", "all cameras");
        }
        String desc = description + " '" + name + "' (" + value + ")";
        return desc;
    }
    
    /**
     * Shared save path for handlers. It creates an entry with the next id, the given type,
     * extension and location, the formatted date and one point cloud file, and appends it unless
     * an equal entry already exists. date must be non-null, since it is formatted without a check.
     * Returns the new id, or null for a duplicate.
     */
    public static String saveSettings(TaskSeriesManager manager, String extension, String type, String location, String pointcloudfile, Date date){
        
        //Generate the Task ID
        String taskId = manager.getNextId();

        //Write the date of import
        String dateString = DATEFORMAT.format(date);

        // The id is taken before the duplicate check. A rejected entry is never added, so the same
        // id is handed out again next time.
        ImportTask task = new ImportTask(taskId, extension, type, location, dateString);
        
        //Write input file
        task.addPointcloudFile(pointcloudfile);

        Message.print("TaskSeriesManager", "Touch a task (type :" +  task.getType() + ")");
        ArrayList<ImportTask> tasks = manager.getImportTasks();
        
        for(int i=0; i<tasks.size(); i++){
            ImportTask t = tasks.get(i);

            // With the dialog on, the user is told about a duplicate the moment one is found.
            if(!sameImportTask(task, t, true)){
                continue;
            } 
            
            // sameImportTask has already compared these paths, so every duplicate ends here: the
            // unchanged list is rewritten and null is returned, which saveTask then passes on to
            // init.
            if(t.getLocationFile().getPath().equals(task.getLocationFile().getPath())){
                saveTasks(tasks);
                return null;
            }
        }
        // Appended to the manager's live list and then persisted. The returned id is the value
        // getNextId produced above.
        tasks.add(task);
        saveTasks(tasks);
        return task.getId();
    }
}
