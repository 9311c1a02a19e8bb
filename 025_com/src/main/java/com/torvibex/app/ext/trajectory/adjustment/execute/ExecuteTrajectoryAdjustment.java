/*
 * Runs a trajectory adjustment job and keeps the 3D viewers in step with its results. initialize
 * stores the inputs. startExecute builds the step objects on the calling thread: one point-cloud
 * step, up to three sets of location steps and up to three trajectory steps. It then runs them in
 * that order on a worker thread, checking for a cancel request after each successful step. The
 * volatile executing flag is shared by the caller and the worker, and each worker exit path ends
 * in refreshAfterExecuting. The show methods, and changedViewers as a registered panorama
 * listener, call prepareViewers, which adds overlays to each viewer and maps the control center's
 * display toggles onto point-cloud selection settings.
 */
package com.torvibex.app.ext.trajectory.adjustment.execute;

import com.torvibex.app.ext.panorama.publics.IPanoramaViewer;
import com.torvibex.app.ext.panorama.publics.IPhotoViewer;
import com.torvibex.app.ext.panorama.publics.IViewerListener;
import com.torvibex.app.ext.trajectory.adjustment.control.ControlCenterAdjustment;
import com.torvibex.app.ext.trajectory.adjustment.datatype.TrajectoryDataType;
import com.torvibex.app.ext.trajectory.adjustment.model.TrajectoryResult;
import com.torvibex.app.ext.trajectory.adjustment.overlay.PreviewAdjustedTrajectory3DOverlay;
import com.torvibex.app.ext.trajectory.adjustment.overlay.Segment3DOverlay;
import com.torvibex.orbit.core.coordinate.CRSCoordinate;
import com.torvibex.orbit.core.coordinate.ext2d.Coord2dDouble;
import com.torvibex.orbit.core.coordinate.ext3d.Coord3dDouble;
import com.torvibex.orbit.core.dataset.MemoryDataSet;
import com.torvibex.orbit.core.geom.OLine2D;
import com.torvibex.orbit.core.geom.OPoint2D;
import com.torvibex.orbit.core.geom.OPoint3D;
import com.torvibex.orbit.core.model.Model;
import com.torvibex.orbit.core.object.SpatialInformationObject;
import com.torvibex.orbit.core.object.spatial.CRSSpatialBounds;
import com.torvibex.orbit.core.object.spatial.SpatialBounds;
import com.torvibex.orbit.core.object.spatial.SpatialLine;
import com.torvibex.orbit.core.object.spatial.SpatialObject;
import com.torvibex.orbit.core.render.ViewDefinition;
import com.torvibex.orbit.core.spath.SPart;
import com.torvibex.orbit.core.spath.SPath;
import com.torvibex.orbit.system.client.I_DataSet;
import com.torvibex.orbit.system.client.I_ViewportOverlay;
import com.torvibex.orbitx.pointcloud.model.PointCloudReaderMR;
import com.torvibex.orbitx.pointcloud.tool.trajectory.OPCTrajectory;
import com.torvibex.orbitx.pointcloud.tool.trajectory.TAdjustment;
import com.torvibex.orbitx.pointcloud.tool.trajectory.TAdjustments;
import com.torvibex.orbitx.uif.util.progress.DefaultProgressMonitor;
import com.torvibex.orbitx.uif.util.progress.ToolProgressBar;
import com.torvibex.orbitx.uif.viewer.Viewer;
import com.torvibex.orbitx.uif.viewer.action.NavigationActions;
import com.torvibex.orbitx.uif.viewer.viewing.ViewingPointCloudSelectionSettings;
import com.torvibex.tool.dialog.MessageDialog;
import com.torvibex.tool.io.FileMonitor;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.progress.ProgressMonitor;
import com.torvibex.tool.setting.Settings;

import java.awt.Color;
import java.io.File;
import java.util.ArrayList;

import javax.swing.JPanel;

/**
 * This class move and correct the panoramas, locations(panoramas, planars), point cloud
 * and trajectoy
 */
public final class ExecuteTrajectoryAdjustment implements IViewerListener {
    
    /** Control center of the adjustment */
    private ControlCenterAdjustment controlCenter;
    /**
     * Supplies the DefaultProgressMonitor that every step reports to and that carries the cancel
     * request. It is set only by initialize, so startExecute, setFailed and setCancelled need
     * initialize to have run first.
     */
    private ToolProgressBar progressBar;
    
    /**
     * When false, the worker only deletes the selection file and then takes the success path
     * without running any adjustment step.
     */
    private boolean preview;
    /**
     * Null means no point-cloud step is built and, in preview, an empty selection file is created
     * instead of a time-range selection.
     */
    private PointCloudReaderMR pointCloudReader;
    /**
     * Only indexes 0 and 1 are read, as the start and end times of the selection; they are needed
     * only in preview with a non-null reader.
     */
    private double[] timeRange;
    /**
     * Written or deleted by createOPSFile inside the worker and read by the point-cloud step;
     * startExecute takes its path whenever a reader is set, so it must be non-null then.
     */
    private File selectionFile;
    private String datasetName;
    /**
     * Shared by the point-cloud step, every first-stage location step and the first trajectory
     * step.
     */
    private TAdjustment pointCloudAdjustment;
    /**
     * Null skips both the second location stage and the second trajectory step; the worker treats
     * this as nothing to do, not as an error.
     */
    private TAdjustments secondAdjustments;
    /**
     * Null skips both the third location stage and the third trajectory step, the same way as the
     * second set.
     */
    private TAdjustments thirdAdjustments;
    /**
     * The content string of each entry picks its step: "Panoramas" and "Planars" feed the location
     * stages, the first "Trajectory" feeds the trajectory steps, and any other value is ignored.
     */
    private ArrayList<TrajectoryResult> results;
    
    /**
     * Volatile because the worker thread writes it while the caller of startExecute reads it. It
     * is true from just before the thread starts until one of the worker's exit paths clears it.
     */
    private volatile boolean executing;
    /** Currently listen viewers*/
    private ArrayList<Viewer> viewers;
    
    
    /**
     * Initialise the executor
     * @param controlCenter Parent control center
     */
    public ExecuteTrajectoryAdjustment(ControlCenterAdjustment controlCenter){
        // The control center is the source of the viewers, the data type and the display toggles
        // that every other method reads.
        this.controlCenter = controlCenter;
    }
    
    
    /**
     * Listen the panoramas for updating viewers
     */
    public final void addPanoramaListeners(){
        // Registering this listener makes the panorama viewer call changedViewers; without a
        // panorama viewer nothing is registered and overlays come only from the show methods.
        IPanoramaViewer pViewer = controlCenter.getPanoramaViewer();
        if(pViewer != null){
            pViewer.addViewerListener(this);
        }
    }
    
    /**
     * Preparation of the execute
     */
    public final void initialize(boolean preview, PointCloudReaderMR pointCloudReader, double[] timeRange, File selectionFile, String datasetName,
            TAdjustment pointCloudAdjustment, TAdjustments secondAdjustments, TAdjustments thirdAdjustments, ArrayList<TrajectoryResult> results,
            ToolProgressBar progressBar){
        // Only references are stored, with no check, so a null here surfaces later as an exception
        // in startExecute or in the worker.
        this.preview = preview;
        this.pointCloudReader = pointCloudReader;
        this.timeRange = timeRange;
        this.selectionFile = selectionFile;
        this.datasetName = datasetName;
        this.pointCloudAdjustment = pointCloudAdjustment;
        this.secondAdjustments = secondAdjustments;
        this.thirdAdjustments = thirdAdjustments;
        this.results = results;
        this.progressBar = progressBar;
    }

    /**
     * Refresh of the application after having executed
     */
    protected final void refreshAfterExecuting(TrajectoryDataType dataType, boolean executeOK){
        // The current point-cloud segment is updated before the adjusted segments are cleared and
        // rebuilt, so the rebuild sees the new segment state. An exception at any call skips the
        // rest: a failure in createAdjustedPointCloudSegments leaves the graph tab and map canvas
        // unrepainted.
        try{
            dataType.updateCurrentPointCloudSegment();
            controlCenter.clearAdjustedPointCloudSegments();
            controlCenter.createAdjustedPointCloudSegments();
            controlCenter.refreshAfterExecuting(dataType, executeOK);
            controlCenter.repaintGraph();
            // reactivate the graphic panel at the end of execution
            controlCenter.showGraphTab();
            controlCenter.repaintMapcanvas();
        }catch(Exception e){
            Message.printError("ExecuteTrajectoryAdjustment", e, "Error while refreshi after executing");
        }
    }
    
    /**
     * Create a list with execute locations to adjust all locations
     * @param monitor The progress monitor
     * @return List with execute locations
     */
    private ArrayList<ExecuteLocations> createLocations(ProgressMonitor monitor){
        // One ExecuteLocations is built per panorama or planar result, in results order, each
        // reading the original location file and writing to that result's adjusted location.
        ArrayList<ExecuteLocations> output = new ArrayList<ExecuteLocations>();
        
        
        try{
            for(int i = 0; i < results.size(); i++){
                TrajectoryResult result = results.get(i);
                String content = result.getContent();
                // Only panorama and planar results produce a location step. Any exception ends the
                // loop and returns null, which fails the run before it starts.
                if(content.equals("Panoramas") || content.equals("Planars")){
                    // A null original or adjusted location throws here, and the catch below turns
                    // the whole list into null.
                    File originalFile = result.getOriginalLocation();
                    File adjustedFile = result.getAdjustedLocation();
                    output.add(new ExecuteLocations(pointCloudAdjustment, originalFile.getPath(), adjustedFile.getPath(), monitor));
                }
            }
        }catch(Exception e){
            Message.printError("ExecuteTrajectoryAdjustment", e, "Error while create list with execute locations");
            // Null is distinct from an empty list: startExecute aborts on null, while an empty
            // list just runs no first-stage locations.
            return null;
        }
        
        
        return output;
    }
    
    
    
    /**
     * Create a list with execute locations to adjust all locations (second element)
     * @param monitor The progress monitor
     * @return List with execute locations (second element)
     */
    private ArrayList<ExecuteLocations2> createLocations2(ProgressMonitor monitor){
        // Null here tells the worker to skip the second location stage.
        if(secondAdjustments == null){
            Message.print("ExecuteTrajectoryAdjustment", "Adjustments are empty (execute locations 2)");
            return null;
        }
        // Unlike createLocations, an exception below is only logged, and the entries built before
        // it are still returned and run.
        ArrayList<ExecuteLocations2> output = new ArrayList<ExecuteLocations2>();
        
        
        try{
            for(int i = 0; i < results.size(); i++){
                TrajectoryResult result = results.get(i);
                String content = result.getContent();
                if(content.equals("Panoramas") || content.equals("Planars")){
                    File originalFile = result.getOriginalLocation();
                    File adjusted = result.getAdjustedLocation();
                    // The output file is derived from the folder that holds the first-stage
                    // adjusted location, so stage 2 writes beside it in a separate file. The input
                    // is still the original location file, not the first-stage output.
                    File adjustedLocation = TrajectoryDataType.getAdjustedLocationsFile2(adjusted.getParentFile());
                    output.add(new ExecuteLocations2(secondAdjustments, originalFile.getPath(), adjustedLocation.getPath(), monitor));
                }
            }
        }catch(Exception e){
            Message.printError("ExecuteTrajectoryAdjustment", e, "Error while create list with execute locations 2");
        }
        
        
        return output;
    }
    
    
    /**
     * Create a list with execute locations to adjust all locations (third element)
     * @param monitor The progress monitor
     * @return List with execute locations (third element)
     */
    private ArrayList<ExecuteLocations3> createLocations3(ProgressMonitor monitor){
        // Null here tells the worker to skip the third location stage.
        if(thirdAdjustments == null){
            Message.print("ExecuteTrajectoryAdjustment", "Adjustments are empty (execute locations 3)");
            return null;
        }
        // As in createLocations2, an exception is logged and the entries built before it are
        // returned.
        ArrayList<ExecuteLocations3> output = new ArrayList<ExecuteLocations3>();
        
        
        try{
            for(int i = 0; i < results.size(); i++){
                TrajectoryResult result = results.get(i);
                String content = result.getContent();
                if(content.equals("Panoramas") || content.equals("Planars")){
                    File originalFile = result.getOriginalLocation();
                    File adjusted = result.getAdjustedLocation();
                    // getAdjustedLocationsFile3 picks the stage-3 file in the same folder; all
                    // three location stages read the same original file.
                    File adjustedLocation = TrajectoryDataType.getAdjustedLocationsFile3(adjusted.getParentFile());
                    output.add(new ExecuteLocations3(thirdAdjustments, originalFile.getPath(), adjustedLocation.getPath(), monitor));
                }
            }
        }catch(Exception e){
            Message.printError("ExecuteTrajectoryAdjustment", e, "Error while create list with execute locations 3");
        }
        
        
        return output;
    }
    
    
    /**
     * Create an execute trajectory to adjust the trajectory
     * @return The execute trajectory, or null if there is no trajectory
     */
    private ExecuteTrajectory createTrajectory(ProgressMonitor monitor){
        // Stays null when no result has "Trajectory" content or when an exception occurs; the
        // worker then skips the first trajectory step.
        ExecuteTrajectory output = null;
        
        try{
            for(int i = 0; i < results.size(); i++){
                TrajectoryResult result = results.get(i);
                String content = result.getContent();
                if(content.equals("Trajectory")){
                    File originalFile = result.getOriginalLocation();
                    File adjustedFile = result.getAdjustedLocation();
                    // Returns on the first "Trajectory" result, so any later trajectory results
                    // are never adjusted.
                    return new ExecuteTrajectory(pointCloudAdjustment, originalFile.getPath(), adjustedFile.getPath(), monitor);
                }
            }
        }catch(Exception e){
            Message.printError("ExecuteTrajectoryAdjustment", e, "Error while create execute trajectory");
        }
        
        
        return output;
    }
    
    /**
     * Create an execute trajectory to adjust the trajectory (second element)
     * @return The execute trajectory, or null if there is no trajectory
     */
    private ExecuteTrajectory2 createTrajectory2(ProgressMonitor monitor){
        try{
            // A missing second adjustment set, a missing "Trajectory" result and an exception all
            // give null, and the worker skips the step the same way in each case.
            if(secondAdjustments == null){
                Message.print("ExecuteTrajectoryAdjustment", "Adjustments are empty (execute trajectory 2)");
                return null;
            }
            for(int i = 0; i < results.size(); i++){
                TrajectoryResult result = results.get(i);
                String content = result.getContent();
                if(content.equals("Trajectory")){
                    File originalFile = result.getOriginalLocation();
                    File adjusted = result.getAdjustedLocation();
                    // The output goes next to the first adjusted trajectory, in the file chosen by
                    // getAdjustedTrajectoryFile2, while the input stays the original trajectory.
                    File adjustedTrajectory = TrajectoryDataType.getAdjustedTrajectoryFile2(adjusted.getParentFile());
                    return new ExecuteTrajectory2(secondAdjustments, originalFile.getPath(), adjustedTrajectory.getPath(), monitor);
                }
            }
        }catch(Exception e){
            Message.printError("ExecuteTrajectoryAdjustment", e, "Error while create execute trajectory 2");
        }
        
        return null;
    }
    
    /**
     * Create an execute trajectory to adjust the trajectory (third element)
     * @return The execute trajectory, or null if there is no trajectory
     */
    private ExecuteTrajectory3 createTrajectory3(ProgressMonitor monitor){
        try{
            // Same null cases as createTrajectory2, here for the third adjustment set.
            if(thirdAdjustments == null){
                Message.print("ExecuteTrajectoryAdjustment", "Adjustments are empty (execute trajectory 3)");
                return null;
            }
            for(int i = 0; i < results.size(); i++){
                TrajectoryResult result = results.get(i);
                String content = result.getContent();
                if(content.equals("Trajectory")){
                    File originalFile = result.getOriginalLocation();
                    File adjusted = result.getAdjustedLocation();
                    // Uses getAdjustedTrajectoryFile3 on the same folder; all three trajectory
                    // steps read the original trajectory file.
                    File adjustedTrajectory = TrajectoryDataType.getAdjustedTrajectoryFile3(adjusted.getParentFile());
                    return new ExecuteTrajectory3(thirdAdjustments, originalFile.getPath(), adjustedTrajectory.getPath(), monitor);
                }
            }
        }catch(Exception e){
            Message.printError("ExecuteTrajectoryAdjustment", e, "Error while create execute trajectory 3");
        }
        
        return null;
    }
    
    /**
     * Finishes the monitor task and clears any cancel request, then refreshes with executeOK
     * false. The executing flag is cleared last, so a startExecute call made during the refresh is
     * turned into a cancel request rather than a second run.
     */
    protected final void setFailed(TrajectoryDataType dataType){
        progressBar.getMonitor().finishTask();
        progressBar.getMonitor().resetCancel();
        refreshAfterExecuting(dataType, false);
        executing = false;
    }
    
    protected final void setCancelled(TrajectoryDataType dataType){
        // The same sequence as setFailed; the worker's log line is the only thing that tells a
        // cancel apart from a failure.
        progressBar.getMonitor().finishTask();
        progressBar.getMonitor().resetCancel();
        refreshAfterExecuting(dataType, false);
        executing = false;
    }

    /**
     * Produces a dataset with the same models as the original but no objects: it loads the
     * original, clears every model, and saves the result under the new path. Failures are only
     * logged, so the caller carries on and the empty file may be missing.
     */
    private static void createEmptyDataSet(File originalFile, File adjustedFile){
        try{
            MemoryDataSet ds = MemoryDataSet.loadFile(originalFile.getPath());
            Model[] models = ds.getModels();
            for(int i = 0; i < models.length; i++){
                Model model = models[i];
                model.clearObjects();
            }
            ds.saveFile(adjustedFile.getPath(), true, true);
            ds.close();
        }catch(Exception e){
            Message.printError("ExecuteTrajectoryAdjustment", e, "Error while create empty dataset");
        }
    }
    
    
    protected static void createOPSFile(TrajectoryDataType dataType, boolean preview,
            PointCloudReaderMR pointCloudReader, double[] timeRange, File selectionFile,
            ProgressMonitor monitor){
        // Three cases: preview without a reader recreates an empty selection file; preview with a
        // reader builds the selection from the time range and fills in missing empty datasets; no
        // preview deletes the selection file. Every exception is logged and swallowed, so the
        // worker goes on to the steps even if this failed.
        try{
            if(preview){
                // create a new ops file, if the pointcloud reader is null then create a new empty ops file
                if(pointCloudReader == null){
                    Message.print("ExecuteTrajectoryAdjustment", "Create empty selection file");
                    // delete the selection file, create the selection OPS file
                    if(selectionFile.exists()){
                        FileMonitor.releaseFile(selectionFile.getPath());
                        // The delete result is only logged. If the delete fails, createNewFile
                        // below returns false because the file still exists, and the old contents
                        // remain.
                        boolean d = selectionFile.delete();
                        Message.print("ExecuteTrajectoryAdjustment", "Delete ok ? " + d);
                    }
                    // createNewFile yields a zero-length file, which the point-cloud step never
                    // reads because no reader exists in this case.
                    boolean c = selectionFile.createNewFile();
                    Message.print("ExecuteTrajectoryAdjustment", "Create ok ? " + c);
                }else{
                    Message.print("ExecuteTrajectoryAdjustment", "Create selection file");
                    // The indeterminate task covers both the selection and the creation of the
                    // empty dataset files, and it is finished at the end of this branch.
                    monitor.newIndeterminateTask(Settings.getLanguage("trajectory.selection.progressbar.selecting", "Selecting"));

                    // create the selection ops file with time range t0 and t1
                    double t0 = timeRange[0];
                    // For example, timeRange {100.0, 250.0} gives t0 = 100.0 and t1 = 250.0;
                    // entries past index 1 are ignored.
                    double t1 = timeRange[1];
                    Message.print("ExecuteTrajectoryAdjustment", "* Create selection file '"+selectionFile.getPath()+"' with t0 '"+t0+"' and t1 '"+t1+"'");
                    OPCTrajectory.createSelectionFile(pointCloudReader, t0, t1, selectionFile.getPath());
                    
                    // create empty dataset files if they do not yet exist
                    TrajectoryDataType actualDataType = dataType;
                    
                    // panorama's
                    {
                        // For each adjusted panorama folder, the run directory is looked up by the
                        // folder's name, and its original locations file is copied as an empty
                        // dataset into the folder.
                        ArrayList<File> panoramas = dataType.getAdjustedPanoramaFolders();
                        for(int i = 0; i < panoramas.size(); i++){
                            File panorama = panoramas.get(i);
                            File runPanoramaLocation = actualDataType.getRunLocationsDirectory(panorama.getName());
                            File oplFile = TrajectoryDataType.getOriginalLocationsFile(runPanoramaLocation);
                            // Without an original file there are no models to copy, so the folder
                            // gets no empty file.
                            if(oplFile != null){
                                File panoEmptyOplFile = TrajectoryDataType.getEmptyLocationsFile(panorama);
                                // An existing empty file is kept, so this copy happens once per
                                // folder across preview runs.
                                if(!panoEmptyOplFile.exists()){
                                    createEmptyDataSet(oplFile, panoEmptyOplFile);
                                }
                            }
                        }
                    }
                    // planars
                    {
                        // Same rule as for panoramas: the original file is found by folder name,
                        // and the empty copy is made only if it does not exist yet.
                        ArrayList<File> planars = actualDataType.getAdjustedPlanarFolders();
                        for(int i = 0; i < planars.size(); i++){
                            File planarFloder = planars.get(i);
                            File runPlanarLocation = actualDataType.getRunLocationsDirectory(planarFloder.getName());
                            File oplFile = TrajectoryDataType.getOriginalLocationsFile(runPlanarLocation);
                            if(oplFile != null){
                                File planEmptyOplFile = TrajectoryDataType.getEmptyLocationsFile(planarFloder);
                                if(!planEmptyOplFile.exists()){
                                    createEmptyDataSet(oplFile, planEmptyOplFile);
                                }
                            }
                        }
                    }
                    // trajectory
                    File runTrajectoryLocation = actualDataType.getRunTrajectoryDirectory();
                    // The trajectory needs a run directory, an original file and an adjusted
                    // folder; if any one is null, no empty trajectory file is made.
                    if(runTrajectoryLocation != null){
                        File trjFile = actualDataType.getOriginalTrajectoryFile(runTrajectoryLocation);
                        if(trjFile != null){
                            File trjFolder = actualDataType.getAdjustedTrajectoryFolder();
                            if(trjFolder != null){
                                File trajEmptyOplFile = TrajectoryDataType.getEmptyTrajectoryFile(trjFolder);
                                // As for locations, an existing empty trajectory file is left
                                // untouched.
                                if(!trajEmptyOplFile.exists()){
                                    createEmptyDataSet(trjFile, trajEmptyOplFile);
                                }
                            }
                        }
                    }
                    
                    // Reached only when nothing above threw; on an exception the catch below logs
                    // it and this call is skipped.
                    monitor.finishTask();
                }
            }else{
                Message.print("ExecuteTrajectoryAdjustment", "Delete selection file");
                // delete the selection file
                if(selectionFile.exists()){
                    FileMonitor.releaseFile(selectionFile.getPath());
                    boolean ok = selectionFile.delete();
                    Message.print("ExecuteTrajectoryAdjustment", "ok ? " + ok);
                }
            }
        }catch(Exception e){
            Message.printError("ExecuteTrajectoryAdjustment", e, "Error while create OPS file");
        }
    }
    
    
    
    /**
     * Start the execute in a separate thread, or request a cancel if it is already executing
     */
    public final boolean startExecute() throws Exception{
        // Cancellation is cooperative: the worker checks shouldCancel only after a step succeeds,
        // so a request takes effect at the next step boundary. A request during a failing step
        // ends as a failure.
        if(executing){
            progressBar.getMonitor().requestCancel();
            return false;
        }
        // Everything up to thread.start runs on the calling thread, so errors from building the
        // steps surface before any work is done.
        final TrajectoryDataType dataType = controlCenter.getTrajectoryDataType();
        final JPanel panel = (JPanel)controlCenter.getComponent();
        final DefaultProgressMonitor monitor = progressBar.getMonitor();
        
        // create execute point cloud in advance, if the point cloud is not empty
        ExecutePointCloud pointcloud = null;
        // The point-cloud step is built whenever a reader exists, even outside preview, but it
        // only runs in preview.
        if(pointCloudReader != null){
            // Only the path is passed: createOPSFile writes the file inside the worker before this
            // step runs, so the step reads the selection made in the same run.
            pointcloud = new ExecutePointCloud(pointCloudReader, selectionFile.getPath(), datasetName,
                    pointCloudAdjustment, monitor);
        }
        final ExecutePointCloud execute_pointcloud = pointcloud;
        
        // create a list with execute locations in advance
        final ArrayList<ExecuteLocations> execute_locations = createLocations(monitor);
        // A location that cannot be prepared fails the run, with the cleanup and dialog of a failed step.
        if(execute_locations == null){
            // The refresh and dialog run although nothing was executed. executing is still false
            // at this point, because it is set only just before the thread starts.
            refreshAfterExecuting(dataType, false);
            MessageDialog.showErrorDialog(panel, Settings.getLanguage("trajectory.execute.dialog.message.error", "Error while executing adjustment"), ControlCenterAdjustment.TRAJECTORY_DIALOG_EXECUTE_TITLE);
            return false;
        }
        // A null second or third list means the stage is skipped, unlike the first list, whose
        // null aborts the run above.
        final ArrayList<ExecuteLocations2> execute_locations2 = createLocations2(monitor);
        final ArrayList<ExecuteLocations3> execute_locations3 = createLocations3(monitor);
        
        // create execute trajectory in advance
        final ExecuteTrajectory execute_trajectory = createTrajectory(monitor);
        // Any of the three trajectory steps may be null; each null step is skipped on its own.
        final ExecuteTrajectory2 execute_trajectory2 = createTrajectory2(monitor);
        final ExecuteTrajectory3 execute_trajectory3 = createTrajectory3(monitor);
        
        // The fields are copied into final locals for the anonymous Runnable, so a later
        // initialize call does not change what a running worker uses. The timeRange array itself
        // is still shared.
        final boolean preview = this.preview;
        final PointCloudReaderMR pointCloudReader = this.pointCloudReader;
        final double[] timeRange = this.timeRange;
        final File selectionFile = this.selectionFile;

        // execute the adjustment in separate thread
        Thread thread = new Thread(new Runnable(){
            @Override
            public void run(){
                try{
                    // Stage order is point cloud, locations 1, 2 and 3, then trajectories 1, 2 and
                    // 3; a failure or cancel at any stage stops all later ones.
                    Message.print("ExecuteTrajectoryAdjustment", "EXECUTE WITH PREVIEW ADJUSTMENT : " + preview);
                    // executing is already set before the worker starts. It is cleared on every
                    // exit path: success, failure, cancel and caught exception.
                    executing = true;
                    // create the ops file
                    createOPSFile(dataType, preview, pointCloudReader, timeRange, selectionFile, monitor);
                    
                    // Outside preview this whole block is skipped and the run goes straight to the
                    // success path after the selection file is deleted.
                    if(preview){
                        // execute the point cloud
                        Message.print("ExecuteTrajectoryAdjustment", "Executing point cloud...");
                        if(execute_pointcloud != null){
                            // Every step below follows this pattern: a false result calls
                            // setFailed, shows an error dialog and returns; a true result checks
                            // for cancel and, if requested, calls setCancelled and returns without
                            // a dialog.
                            boolean puExecutingOK = execute_pointcloud.execute();
                            if(!puExecutingOK){
                                Message.print("ExecuteTrajectoryAdjustment", "Executing point cloud failed");
                                setFailed(dataType);
                                String text = Settings.getLanguage("trajectory.execute.dialog.message.not.successfully.pointcloud", "Executing point cloud is not successfully");
                                // The dialog is raised from the worker thread after setFailed, so
                                // the refresh has already happened when the user sees the message.
                                MessageDialog.showErrorDialog(panel, text, ControlCenterAdjustment.TRAJECTORY_DIALOG_EXECUTE_TITLE);
                                return;
                            }else{
                                // Checking only after success means a cancel raised during this
                                // step is honoured here, before any location step starts.
                                if(monitor.shouldCancel()){
                                    Message.print("ExecuteTrajectoryAdjustment", "Cancelling point cloud");
                                    setCancelled(dataType);
                                    return;
                                }
                            }
                        }else{
                            Message.print("ExecuteTrajectoryAdjustment", "No point cloud to execute");
                        }

                        // execute the locations(1)
                        Message.print("ExecuteTrajectoryAdjustment", "Executing locations...(1) --> " + execute_locations.size() + " locations");
                        // Locations run one at a time with a cancel check after each; with 5
                        // locations, a cancel asked during the 2nd stops the run before the 3rd.
                        for(int i = 0; i < execute_locations.size(); i++){
                            ExecuteLocations el = execute_locations.get(i);
                            boolean locationExecutingOK = el.execute();
                            if(!locationExecutingOK){
                                Message.print("ExecuteTrajectoryAdjustment", "Executing locations failed");
                                setFailed(dataType);
                                String text = Settings.getLanguage("trajectory.execute.dialog.message.not.successfully.locations", "Executing locations is not successfully");
                                MessageDialog.showErrorDialog(panel, text, ControlCenterAdjustment.TRAJECTORY_DIALOG_EXECUTE_TITLE);
                                return;
                            }else{
                                if(monitor.shouldCancel()){
                                    Message.print("ExecuteTrajectoryAdjustment", "Cancelling locations");
                                    setCancelled(dataType);
                                    return;
                                }
                            }
                        }
                        // execute the locations(2)
                        if(execute_locations2 != null){
                            // A null list (no second adjustments) takes the else branch, while an
                            // empty list (no panorama or planar results) just loops zero times.
                            Message.print("ExecuteTrajectoryAdjustment", "Executing locations...(2) --> " + execute_locations2.size() + " locations");
                            for(int i = 0; i < execute_locations2.size(); i++){
                                ExecuteLocations2 el = execute_locations2.get(i);
                                boolean locationExecutingOK = el.execute();
                                if(!locationExecutingOK){
                                    Message.print("ExecuteTrajectoryAdjustment", "Executing locations 2 failed");
                                    setFailed(dataType);
                                    String text = Settings.getLanguage("trajectory.execute.dialog.message.not.successfully.locations", "Executing locations is not successfully");
                                    MessageDialog.showErrorDialog(panel, text, ControlCenterAdjustment.TRAJECTORY_DIALOG_EXECUTE_TITLE);
                                    return;
                                }else{
                                    if(monitor.shouldCancel()){
                                        Message.print("ExecuteTrajectoryAdjustment", "Cancelling locations 2");
                                        setCancelled(dataType);
                                        return;
                                    }
                                }
                            }
                        }else{
                            Message.print("ExecuteTrajectoryAdjustment", "No locations to execute (2)");
                        }
                        
                        // execute the locations(3)
                        if(execute_locations3 != null){
                            // Same structure as stage 2, with the third adjustment set and its own
                            // output files.
                            Message.print("ExecuteTrajectoryAdjustment", "Executing locations...(3) --> " + execute_locations3.size() + " locations");
                            for(int i = 0; i < execute_locations3.size(); i++){
                                ExecuteLocations3 el = execute_locations3.get(i);
                                boolean locationExecutingOK = el.execute();
                                if(!locationExecutingOK){
                                    Message.print("ExecuteTrajectoryAdjustment", "Executing locations 3 failed");
                                    setFailed(dataType);
                                    String text = Settings.getLanguage("trajectory.execute.dialog.message.not.successfully.locations", "Executing locations is not successfully");
                                    MessageDialog.showErrorDialog(panel, text, ControlCenterAdjustment.TRAJECTORY_DIALOG_EXECUTE_TITLE);
                                    return;
                                }else{
                                    if(monitor.shouldCancel()){
                                        Message.print("ExecuteTrajectoryAdjustment", "Cancelling locations 3");
                                        setCancelled(dataType);
                                        return;
                                    }
                                }
                            }
                        }else{
                            Message.print("ExecuteTrajectoryAdjustment", "No locations to execute (3)");
                        }

                        // execute the trajectory
                        Message.print("ExecuteTrajectoryAdjustment", "Executing trajectories...");
                        // Null when the results hold no "Trajectory" entry or building it failed;
                        // the run continues to the next step either way.
                        if(execute_trajectory != null){
                            boolean trajectoryExecutingOK = execute_trajectory.execute();
                            if(!trajectoryExecutingOK){
                                Message.print("ExecuteTrajectoryAdjustment", "Executing trajectory failed");
                                setFailed(dataType);
                                String text = Settings.getLanguage("trajectory.execute.dialog.message.not.successfully.trajectory", "Executing trajectory is not successfully");
                                MessageDialog.showErrorDialog(panel, text, ControlCenterAdjustment.TRAJECTORY_DIALOG_EXECUTE_TITLE);
                                return;
                            }else{
                                if(monitor.shouldCancel()){
                                    Message.print("ExecuteTrajectoryAdjustment", "Cancelling trajectory");
                                    setCancelled(dataType);
                                    return;
                                }
                            }
                        }else{
                            Message.print("ExecuteTrajectoryAdjustment", "No trajectory to execute (1)");
                        }

                        // execute the trajectory (2)
                        if(execute_trajectory2 != null){
                            // Reads the original trajectory again rather than the first trajectory
                            // output.
                            boolean trajectoryExecutingOK = execute_trajectory2.execute();
                            if(!trajectoryExecutingOK){
                                Message.print("ExecuteTrajectoryAdjustment", "Executing trajectory 2 failed");
                                setFailed(dataType);
                                String text = Settings.getLanguage("trajectory.execute.dialog.message.not.successfully.trajectory", "Executing trajectory is not successfully");
                                MessageDialog.showErrorDialog(panel, text, ControlCenterAdjustment.TRAJECTORY_DIALOG_EXECUTE_TITLE);
                                return;
                            }else{
                                if(monitor.shouldCancel()){
                                    Message.print("ExecuteTrajectoryAdjustment", "Cancelling trajectory 2");
                                    setCancelled(dataType);
                                    return;
                                }
                            }
                        }else{
                            Message.print("ExecuteTrajectoryAdjustment", "No trajectory to execute (2)");
                        }

                        // execute the trajectory (3)
                        if(execute_trajectory3 != null){
                            // The last step; its cancel check still routes through setCancelled,
                            // so a cancel raised here marks the whole run as not OK.
                            boolean trajectoryExecutingOK = execute_trajectory3.execute();
                            if(!trajectoryExecutingOK){
                                Message.print("ExecuteTrajectoryAdjustment", "Executing trajectory 3 failed");
                                setFailed(dataType);
                                String text = Settings.getLanguage("trajectory.execute.dialog.message.not.successfully.trajectory", "Executing trajectory is not successfully");
                                MessageDialog.showErrorDialog(panel, text, ControlCenterAdjustment.TRAJECTORY_DIALOG_EXECUTE_TITLE);
                                return;
                            }else{
                                if(monitor.shouldCancel()){
                                    Message.print("ExecuteTrajectoryAdjustment", "Cancelling trajectory 3");
                                    setCancelled(dataType);
                                    return;
                                }
                            }
                        }else{
                            Message.print("ExecuteTrajectoryAdjustment", "No trajectory to execute (3)");
                        }
                    }
                    
                    // Reached after every step succeeded, or directly outside preview. The cleanup
                    // matches setFailed except that executeOK is true.
                    Message.print("ExecuteTrajectoryAdjustment", "Execute is succesfully");
                    progressBar.getMonitor().finishTask();
                    progressBar.getMonitor().resetCancel();
                    refreshAfterExecuting(dataType, true);
                    executing = false;
                }catch(Exception e){
                    // Any exception thrown by a step or by createOPSFile's callers lands here; the
                    // cleanup mirrors setFailed, followed by a generic error dialog.
                    Message.printError("ExecuteTrajectoryAdjustment", e, "Error while executing adjustment");
                    progressBar.getMonitor().finishTask();
                    progressBar.getMonitor().resetCancel();
                    refreshAfterExecuting(dataType, false);
                    executing = false;
                    String text = Settings.getLanguage("trajectory.execute.dialog.message.error", "Error while executing adjustment");
                    MessageDialog.showErrorDialog(panel, text, ControlCenterAdjustment.TRAJECTORY_DIALOG_EXECUTE_TITLE);
                }
            }
        });
        // The flag is set on the calling thread before the worker starts, so a second call
        // straight after this one already becomes a cancel request.
        executing = true;
        thread.start();
        
        // True means the worker was started, not that the adjustment succeeded; the outcome is
        // reported through refreshAfterExecuting and the dialogs.
        return true;
    }
    
    
    
    /**
     * Refresh the viewers
     */
    public final void renderViewers(){
        // Until prepareViewers has run the list is null, and only the 2D map is rendered.
        if(this.viewers != null){
            for(int i = 0; i < this.viewers.size(); i++){
                Viewer viewer = this.viewers.get(i);
                // Viewers without a view component are skipped rather than failing the loop.
                if(viewer != null && viewer.getViewComponent() != null){
                    viewer.getViewComponent().render(true);
                }
            }
        }
        
        // render 2D overview
        controlCenter.render2DMapcanvas();
    }
    
    
    
    // clear pointcloud parameters
    public static void clearPointcloudParameters(TrajectoryDataType actualDataType){
        // A null data type does nothing. Otherwise the same action setPointcloudParameters uses is
        // sent with no arguments, and failures are only logged.
        if(actualDataType == null){
            return;
        }
        try{
            actualDataType.getApplication().doAction("changePointCloudSelectionPanel", new Object[0]);
        }catch(Exception e){
            Message.printError("ExecuteTrajectoryAdjustment", e, "Error while clear point cloud parameters.");
        }
    }
    
    
    
    
    /**
     * Show on 3D-viewer
     */
    public final void show3DViewer(I_DataSet locationDataSet){
        // Places the panorama viewer behind the start of the first line of the location dataset,
        // looking along it, and then prepares the overlays.
        try{
            Message.print("ExecuteTrajectoryAdjustment", "*** Show on 3D viewer ***");
            
            IPanoramaViewer pViewer = controlCenter.getPanoramaViewer();
            if(pViewer == null){
                return;
            }
            TrajectoryDataType dataType = controlCenter.getTrajectoryDataType();
            if(dataType == null){
                return;
            }
            
            // Only model 1 of the dataset is read; a model with no objects leaves the viewers as
            // they are.
            Model model = locationDataSet.getModel(1L);
            int countObjects = model.getObjectCount();
            if(countObjects == 0){
                return;
            }
            
            String crs = controlCenter.getCRSTrajectoryDataSet();
            if(crs == null){
                return;
            }
            
            // get the first line to get the starting direction of the 3D-viewer
            SpatialInformationObject information = model.getObject(0);
            SpatialObject spatialObject = information.getSpatialObject();
            // If the first object is not a SpatialLine, nothing is shown and prepareViewers is not
            // called.
            if(spatialObject instanceof SpatialLine){
                SpatialLine spatialLine = (SpatialLine) spatialObject;
                SPath path = spatialLine.getPath();
                SPart part = path.getPart(0);
                // The casts need 3D coordinates; a 2D coordinate throws a ClassCastException,
                // which the catch at the end logs.
                Coord3dDouble coord0 = (Coord3dDouble) part.getStartCoordinate();
                Coord3dDouble coord1 = (Coord3dDouble) part.getEndCoordinate();
                
                pViewer.removeAllPhotoViewers();
                pViewer.toFront();
                // Turns the mathematical angle, counterclockwise from the x axis, into a heading
                // clockwise from north. A line from (0,0) to (0,10) gives atan2 = 90 degrees and
                // heading 0; (0,0) to (10,0) gives 90; (0,0) to (-10,0) gives -90, so the range is
                // -90 to 270.
                double heading = 90 - (Math.atan2(coord1.getY() - coord0.getY(), coord1.getX() - coord0.getX())/Math.PI)*180;
                
                OLine2D line = OLine2D.fromCoordinates(coord0, coord1);
                // Only the 2D position of this point is used; the height comes separately from the
                // start coordinate.
                OPoint2D point = line.getPointAtDistance(-10);
                
                // The eye sits 1 unit above the z of the line's start.
                double eyeHeight = coord0.getZ() + 1;
                pViewer.show3D(new CRSCoordinate(crs, new Coord2dDouble(point.getX(), point.getY())), heading, eyeHeight);
                
                // set the view tilt of the photo viewer to 5
                IPhotoViewer photoViewer = pViewer.getPhotoViewer(0);
                // Assumes show3D has created photo viewer 0; a null here throws and is logged by
                // the catch.
                Viewer viewer = photoViewer.getSpatialViewer();
                // A fixed tilt of 5 is applied after show3D, so it overrides whatever tilt show3D
                // set.
                double tilt = 5;
                viewer.setViewTilt(tilt);
                
                // prepare the viewers
                this.prepareViewers(dataType);
            }
        }catch(Exception e){
            Message.printError("ExecuteTrajectoryAdjustment", e, "Error while show on 3D-viewer");
        }
    }
    
    
    
    
    
    /**
     * Open the 3D viewer in a top view above of the data
     * @param locationDataSet 
     */
    public final void open3DViewerOnTopView(I_DataSet locationDataSet){
        try{
            Message.print("ExecuteTrajectoryAdjustment", "*** Open 3D viewer on top view ***");
            
            IPanoramaViewer pViewer = controlCenter.getPanoramaViewer();
            if(pViewer == null){
                return;
            }
            TrajectoryDataType dataType = controlCenter.getTrajectoryDataType();
            if(dataType == null){
                return;
            }
            
            // Same early exits as show3DViewer, checked before any bounds work is done.
            Model model = locationDataSet.getModel(1L);
            int countObjects = model.getObjectCount();
            if(countObjects == 0){
                return;
            }
            
            String crs = controlCenter.getCRSTrajectoryDataSet();
            if(crs == null){
                return;
            }
            
            SpatialBounds spatialBounds = new SpatialBounds();
            // The bounds of all objects in the model are merged, so the top view covers the whole
            // dataset; invalid merged bounds end the method with a log line.
            for(int i = 0; i < model.getObjectCount(); i++){
                SpatialInformationObject informationObject = model.getObject(i);
                SpatialBounds bounds = informationObject.getSpatialObjectBounds();
                spatialBounds.add(bounds);
            }
            if(!spatialBounds.isValid()){
                Message.print("ExecuteTrajectoryAdjustment", "No overview extent found");
                return;
            }
            
            CRSSpatialBounds crsSpatialBounds = new CRSSpatialBounds(crs, spatialBounds);
            
            // get the half object to open the 3D viewer
            SpatialInformationObject information = model.getObject(model.getObjectCount()/2);
            SpatialObject spatialObject = information.getSpatialObject();
            // The middle object is chosen by integer division: 7 objects give index 3, 1 object
            // gives index 0. It must be a SpatialLine, or nothing happens.
            if(spatialObject instanceof SpatialLine){
                SpatialLine spatialLine = (SpatialLine) spatialObject;
                SPath path = spatialLine.getPath();
                SPart part = path.getPart(0);
                Coord3dDouble coord0 = (Coord3dDouble) part.getStartCoordinate();
                Coord3dDouble coord1 = (Coord3dDouble) part.getEndCoordinate();
                
                pViewer.removeAllPhotoViewers();
                pViewer.toFront();
                
                OLine2D line = OLine2D.fromCoordinates(coord0, coord1);
                // This point only seeds show3D at heading 0; the final position is replaced below
                // by the centre of the merged bounds.
                OPoint2D point = line.getPoint(0.5);
                
                // The eye starts at the start z, but setViewPosition later replaces the whole
                // position, height included.
                double eyeHeight = coord0.getZ();
                pViewer.show3D(new CRSCoordinate(crs, new Coord2dDouble(point.getX(), point.getY())), 0.0, eyeHeight);
                
                // update the photo viewer
                IPhotoViewer photoViewer = pViewer.getPhotoViewer(0);
                Viewer viewer = photoViewer.getSpatialViewer();
                ViewDefinition gridViewDef = viewer.getViewComponent().getDisplayViewDefinition();
                double onePhotoHeight = 90;
                if(gridViewDef != null){
                    // Scales 90 by viewHeight/viewWidth to get the vertical angle: a 1600 by 900
                    // view gives 90 / 1600 * 900 = 50.625. Without a view definition the vertical
                    // angle stays 90.
                    onePhotoHeight = 90d / gridViewDef.getViewWidth() * gridViewDef.getViewHeight();
                }
                
                // calculate the position in 3D, where we would like to see the overview
                double dX = crsSpatialBounds.getBounds().getMaxZ() + (crsSpatialBounds.getBounds().getSizeX() / 2) / Math.tan(Math.PI / 180d * (45));
                // Each height puts half the extent inside half the view angle above the highest
                // point. With maxZ 50, sizeX 200, sizeY 100 and a 50.625 vertical angle: dX = 50 +
                // 100 / tan(45) = 150, and dY = 50 + 50 / tan(25.3125) ≈ 155.7.
                double dY = crsSpatialBounds.getBounds().getMaxZ() + (crsSpatialBounds.getBounds().getSizeY() / 2) / Math.tan(Math.PI / 180d * (onePhotoHeight/2));
                
                int width = viewer.getViewComponent().getComponent().getWidth();
                int height = viewer.getViewComponent().getComponent().getHeight();
                double add = 20;
                // Integer division truncates the ratio: 1600 by 900 gives 1 (add 20), 2000 by 900
                // gives 2 (add 40), and a portrait 1000 by 1200 gives 0, leaving add at 20. A zero
                // width or height also keeps 20.
                int relation = 0;
                if(width != 0 && height != 0){
                    relation = Math.abs(width/height);
                }
                if(relation != 0){
                    add = add * relation;
                }
                Message.print("ExecuteTrajectoryAdjustment", "Calculated additional Z : " + add);
                
                // The larger height wins so both axes fit; in the example above, dZ = 155.7 + 20 =
                // 175.7.
                double dZ = Math.max(dX, dY) + add;
                
                // The eye is placed above the centre of the merged bounds, not above the middle
                // object used for show3D.
                OPoint3D position = new OPoint3D(spatialBounds.getCenterX(), spatialBounds.getCenterY(), dZ, false);
                Message.print("ExecuteTrajectoryAdjustment", "Set view position " + position);
                viewer.setViewPosition(crs, position);
                
                NavigationActions.doTop(viewer, true);
                
                // prepare the viewers
                this.prepareViewers(dataType);
            }
        }catch(Exception e){
            Message.printError("ExecuteTrajectoryAdjustment", e, "Error while show on 3D-viewer");
        }
    }
    
    
    
    
    
    /**
     * Prepare the viewers for dynamic view overlays and the pointcloud parameters
     * @param actualDataType 
     */
    public final void prepareViewers(TrajectoryDataType actualDataType){
        // create a list with viewers
        this.viewers = new ArrayList<Viewer>();
        
        // A new list replaces the old one on every call, so viewers that are gone drop out of
        // renderViewers.
        IPanoramaViewer pViewer = controlCenter.getPanoramaViewer();
        if(pViewer != null){
            int count = pViewer.getPhotoViewerCount();
            Message.print("ExecuteTrajectoryAdjustment", "Viewer count : " + count);
            for(int i = 0; i < count; i++){
                IPhotoViewer photoViewer = pViewer.getPhotoViewer(i);
                if(photoViewer != null){
                    Viewer viewer = photoViewer.getSpatialViewer();
                    I_ViewportOverlay[] overlays = viewer.getViewComponent().getDynamicViewOverlays();
                    boolean hasPreview = false;
                    boolean hasSegment = false;
                    // Both overlay types are detected by class in one pass, so repeated calls, for
                    // example from every changedViewers, add neither overlay twice.
                    for(int j = 0; j < overlays.length; j++){
                        I_ViewportOverlay overlay = overlays[j];
                        if(overlay instanceof PreviewAdjustedTrajectory3DOverlay) hasPreview = true;
                        if(overlay instanceof Segment3DOverlay) hasSegment = true;
                    }
                    // add the overlay to the viewer
                    if(!hasPreview){
                        Message.print("ExecuteTrajectoryAdjustment", "Add dynamic view overlay 'PreviewAdjustedTrajectoryOverlay'");
                        PreviewAdjustedTrajectory3DOverlay previewOverlay = new PreviewAdjustedTrajectory3DOverlay(controlCenter);
                        viewer.getViewComponent().addDynamicViewOverlay(previewOverlay);
                        // Each new overlay is sent to the back right after it is added, keeping it
                        // behind any overlays already present.
                        viewer.getViewComponent().moveOverlayToBack(previewOverlay);
                    }
                    if(!hasSegment){
                        Message.print("ExecuteTrajectoryAdjustment", "Add dynamic view overlay 'Segment3DOverlay'");
                        Segment3DOverlay segmentOverlay = new Segment3DOverlay(controlCenter);
                        viewer.getViewComponent().addDynamicViewOverlay(segmentOverlay);
                        viewer.getViewComponent().moveOverlayToBack(segmentOverlay);
                    }
                    // add viewer to list "viewers"
                    this.viewers.add(viewer);
                }
            }
        }
        
        // The map 3D viewer joins the render list but gets no overlays here.
        Viewer viewer = controlCenter.getMap3DViewer();
        if(viewer != null){
            this.viewers.add(viewer);
        }
        
        
        // set pointcloud parameters
        {
            // Runs after the viewer list is rebuilt, so the point-cloud settings follow the same
            // data type as the overlays.
            this.setPointcloudParameters(actualDataType);
        }
    }
    
    /**
     * Rules: original data with highlight and an adjusted OPS gives SelectHighlight/OutsideNormal
     * in the selected colour. Original with changes-only and an OPS gives
     * SelectNormal/OutsideHidden, black for a removed segment that has an adjusted point cloud,
     * else the selected colour. Adjusted data with neither toggle, a removed segment and an OPS
     * gives SelectHidden/OutsideNormal in black. Other combinations clear, and with neither view
     * chosen nothing happens.
     */
    private void setPointcloudParameters(TrajectoryDataType actualDataType){
        Message.print("ExecuteTrajectoryAdjustment", "Set pointcloud parameters");
        if(actualDataType == null){
            return;
        }
        try{
            I_DataSet pointcloudDS = actualDataType.getPointCloudDataSet();
            // Without a point-cloud dataset the settings are cleared rather than left from an
            // earlier segment.
            if(pointcloudDS == null){
                ExecuteTrajectoryAdjustment.clearPointcloudParameters(actualDataType);
                return;
            }

            boolean highlightChanges = controlCenter.highlightChanges();
            boolean changesOnly = controlCenter.changesOnly();

            Message.print("ExecuteTrajectoryAdjustment", "Removed segment ? " + actualDataType.isRemovedSegment());
            Message.print("ExecuteTrajectoryAdjustment", "Highlight changes : " + highlightChanges);
            Message.print("ExecuteTrajectoryAdjustment", "Changes only : " + changesOnly);
            // showOriginalData is tested first, so if both show toggles are true the original-data
            // rules apply.
            if(controlCenter.showOriginalData()){
                Message.print("ExecuteTrajectoryAdjustment", "Show original data");
                // Highlight takes precedence over changes-only when both toggles are on.
                if(highlightChanges){
                    Message.print("ExecuteTrajectoryAdjustment", "Highlight changes");
                    
                    String adjustedFile = actualDataType.getAdjustedOPSFile();
                    if(adjustedFile != null){
                        // create the point cloud viewing settings
                        String selectionMode = "SelectHighlight";
                        String outsideMode = "OutsideNormal";
                        Color color = controlCenter.getSelectedColor();
                        ViewingPointCloudSelectionSettings viewSettings = new ViewingPointCloudSelectionSettings(false);
                        viewSettings.setViewSettings(selectionMode, outsideMode, color, null);

                        // add the viewing settings to the application
                        controlCenter.getApplication().doAction("changePointCloudSelectionPanel", new Object[]{pointcloudDS, adjustedFile, viewSettings});
                    }else{
                        clearPointcloudParameters(actualDataType);
                    }
                }else{
                    if(changesOnly){
                        Message.print("ExecuteTrajectoryAdjustment", "Changes only");
                        String adjustedFile = actualDataType.getAdjustedOPSFile();
                        if(adjustedFile != null){
                            // get the adjusted point cloud file
                            File adjustedPointcloud = actualDataType.getAdjustedPointcloudFile();
                            // The unprocessed case and the adjusted-segment case below produce
                            // identical settings; only the log line differs.
                            if(adjustedPointcloud == null){
                                Message.print("ExecuteTrajectoryAdjustment", "Unprocessed segment");
                                // get the settings for the unprocessed segment
                                String selectionMode = "SelectNormal";
                                String outsideMode = "OutsideHidden";
                                Color color = controlCenter.getSelectedColor();
                                ViewingPointCloudSelectionSettings viewSettings = new ViewingPointCloudSelectionSettings(false);
                                viewSettings.setViewSettings(selectionMode, outsideMode, color, null);
                                // add the viewing settings to the application
                                controlCenter.getApplication().doAction("changePointCloudSelectionPanel", new Object[]{pointcloudDS, adjustedFile, viewSettings});
                            }else{
                                // changes only & show original data
                                if(actualDataType.isRemovedSegment()){
                                    Message.print("ExecuteTrajectoryAdjustment", "Removed segment");
                                    // get data settings
                                    String selectionMode = "SelectNormal";
                                    String outsideMode = "OutsideHidden";
                                    Color color = Color.BLACK;
                                    ViewingPointCloudSelectionSettings viewSettings = new ViewingPointCloudSelectionSettings(false);
                                    viewSettings.setViewSettings(selectionMode, outsideMode, color, null);
                                    // add data settings to the application
                                    controlCenter.getApplication().doAction("changePointCloudSelectionPanel", new Object[]{pointcloudDS, adjustedFile, viewSettings});
                                }else{
                                    Message.print("ExecuteTrajectoryAdjustment", "Adjusted segment");
                                    // get the settings for the selected segment
                                    String selectionMode = "SelectNormal";
                                    String outsideMode = "OutsideHidden";
                                    Color color = controlCenter.getSelectedColor();
                                    ViewingPointCloudSelectionSettings viewSettings = new ViewingPointCloudSelectionSettings(false);
                                    viewSettings.setViewSettings(selectionMode, outsideMode, color, null);
                                    // add the viewing settings to the application
                                    controlCenter.getApplication().doAction("changePointCloudSelectionPanel", new Object[]{pointcloudDS, adjustedFile, viewSettings});
                                }
                            }
                        }else{
                            clearPointcloudParameters(actualDataType);
                        }
                    }else{
                        clearPointcloudParameters(actualDataType);
                    }
                }
            }else if(controlCenter.showAdjustedData()){
                Message.print("ExecuteTrajectoryAdjustment", "Show adjusted data");
                // In the adjusted-data view, both highlight and changes-only clear the settings,
                // so only the plain view of a removed segment applies a selection.
                if(highlightChanges){
                    Message.print("ExecuteTrajectoryAdjustment", "Highlight changes");
                    clearPointcloudParameters(actualDataType);
                }else{
                    if(changesOnly){
                        Message.print("ExecuteTrajectoryAdjustment", "Changes only");
                        clearPointcloudParameters(actualDataType);
                    }else{
                        // show adjusted data of a removed segment
                        if(actualDataType.isRemovedSegment()){
                            // get the adjusted file
                            String adjustedFile = actualDataType.getAdjustedOPSFile();
                            // The removed segment's selection is hidden while everything outside
                            // it is drawn normally.
                            if(adjustedFile != null){
                                // get the viewing settings for the adjusted data
                                String selectionMode = "SelectHidden";
                                String outsideMode = "OutsideNormal";
                                Color color = Color.BLACK;
                                ViewingPointCloudSelectionSettings viewSettings = new ViewingPointCloudSelectionSettings(false);
                                viewSettings.setViewSettings(selectionMode, outsideMode, color, null);

                                // set the viewing settings to the application
                                controlCenter.getApplication().doAction("changePointCloudSelectionPanel", new Object[]{pointcloudDS, adjustedFile, viewSettings});
                            }else{
                                clearPointcloudParameters(actualDataType);
                            }
                        }else{
                            clearPointcloudParameters(actualDataType);
                        }
                    }
                }
            }
        }catch(Exception e){
            Message.printError("ExecuteTrajectoryAdjustment", e, "Error while set pointcloud parameters");
        }
    }

    
    
    /**
     * If the panorama viewer is changed, refresh also the other viewers
     */
    public final void changedViewers(IPanoramaViewer pViewer){
        // The data type is read again on each call, so the overlays and point-cloud settings
        // follow whatever segment is current when the panorama viewer changes.
        TrajectoryDataType actualDataType = controlCenter.getTrajectoryDataType();
        // refresh the viewer and add overlay to the viewer
        this.prepareViewers(actualDataType);
    }
    
    /**
     * A mode change does nothing here; overlays and settings are refreshed only through
     * changedViewers and the show methods.
     */
    @Override
    public final void changedViewerMode(IPanoramaViewer pViewer, IPhotoViewer viewer){
        
    }
    
}
