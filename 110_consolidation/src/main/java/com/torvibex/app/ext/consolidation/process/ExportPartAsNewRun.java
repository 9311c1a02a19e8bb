package com.torvibex.app.ext.consolidation.process;

import com.torvibex.app.ext.mapping.logging.ImportLogObject;
import com.torvibex.app.ext.mapping.util.MappingUtil;
import com.torvibex.app.ext.panorama.project.Project;
import com.torvibex.app.ext.panorama.publics.IPanoramaViewer;
import com.torvibex.app.ext.panorama.util.consolidation.RemovedDataSet;
import com.torvibex.orbitx.pointcloud.tool.trajectory.OPCTrajectory;
import com.torvibex.orbitx.pointcloud.tool.trajectory.TAdjustment;
import com.torvibex.orbitx.pointcloud.tool.trajectory.TAdjustments;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.progress.ProgressMonitor;
import com.torvibex.tool.setting.Settings;
import com.torvibex.tool.status.Status;
import com.torvibex.tool.status.StatusList;

import java.io.File;
import java.util.ArrayList;

/**
 * Export extension. Allow the export of part of the run as new run.
   <p>
   In this class you can find the following methods: clip part of the point cloud,
   process locations, process location file, process trajectory, process trajectory file
   and export part.
 */
public class ExportPartAsNewRun {

    /**
     * Export part of the point cloud file.
     * @param sourcePointCloudFile Source point cloud file.
     * @param startTime Start time in all recording time.
     * @param endTime End time in all recording time.
     * @param originalTime Not used; the clip is always done with {@code false}.
     * @param newPointCloudFile Resulting point cloud file.
     * @param monitor Progress monitor.
     * @return If part of the point cloud file can not export, returns false;
     *         in other case returns true!
     */
    private static boolean clipPointCloudPart(File sourcePointCloudFile,
                                              double startTime, double endTime, boolean originalTime,
                                              File newPointCloudFile, ProgressMonitor monitor) {
        try {
            String sourceFile = sourcePointCloudFile.getPath();
            String destinationFile = newPointCloudFile.getPath();
            
            // Any exception from the clip is printed and turned into false. The caller then adds
            // its own status and returns, instead of falling through to its outer catch.
            OPCTrajectory.clipPart(sourceFile, startTime, endTime, false, destinationFile, monitor);
            
        } catch (Exception e) {
            Message.printError("ExportPartAsNewRun", e, "Error while executing point cloud");
            return false;
        }
        return true;
    }
    
    /**
     * Process locations data with given adjustment.
     * @param adjustment Adjustment.
     * @param sourceLocationsFile Source locations file.
     * @param newLocationsFile New locations file.
     * @param monitor Progress monitor.
     * @return If the locations data can not process, returns false;
     *         in other case returns true!
     */
    private static boolean processLocations(TAdjustment adjustment,
                                            String sourceLocationsFile, String newLocationsFile, ProgressMonitor monitor) {
        try {
            // RemovedDataSet.remove takes a TAdjustments, so the single adjustment is wrapped in
            // one.
            TAdjustments adjustments = new TAdjustments(adjustment);
            // The only difference between this call and the trajectory call is the flag. It is
            // true here and false for trajectories.
            RemovedDataSet.remove(adjustments, sourceLocationsFile, newLocationsFile, true, monitor);
            
        } catch (Exception e) {
            Message.printError("ExportPartAsNewRun", e, "Error while executing location");
            return false;
        }
        return true;
    }
    
    /**
     * Process locations file data with given adjustment.
     * @param sourceDirectory Source directory.
     * @param adjustment Adjustment.
     * @param newDirectory New directory.
     * @param monitor Progress monitor.
     * @return If locations file data can not process, returns false;
     *         in other case returns true!
     */
    private static boolean processLocationsFile(File sourceDirectory, TAdjustment adjustment,
                                                File newDirectory, ProgressMonitor monitor) {
        try {
            File sourceLocationsFile = new File(sourceDirectory, "locations.ovt");
            // A directory without locations.ovt is not an error. The new directory is left without
            // that file, and the method returns true.
            if (sourceLocationsFile.exists()) {
                String sourceFile = sourceLocationsFile.getPath();
                File newLocationsFile = new File(newDirectory, "locations.ovt");
                String destinationFile = newLocationsFile.getPath();
                
                return processLocations(adjustment, sourceFile, destinationFile, monitor);
            }
            
        } catch (Exception e) {
            Message.printError("ExportPartAsNewRun", e, "Error while executing locations");
            return false;
        }
        return true;
    }
    
    /**
     * Process trajectory data with given adjustment.
     * @param adjustment Adjustment.
     * @param sourceTrajectoryFile Source trajectory file.
     * @param newTrajectoryFile New trajectory file.
     * @param monitor Progress monitor.
     * @return If the trajectory data can not process, returns false;
     *         in other case returns true!
     */
    private static boolean processTrajectory(TAdjustment adjustment,
                                             String sourceTrajectoryFile, String newTrajectoryFile, ProgressMonitor monitor) {
        try {
            TAdjustments adjustments = new TAdjustments(adjustment);
            RemovedDataSet.remove(adjustments, sourceTrajectoryFile, newTrajectoryFile, false, monitor);
            
        } catch (Exception e) {
            Message.printError("ExportPartAsNewRun", e, "Error while executing trajectory");
            return false;
        }
        return true;
    }
    
    /**
     * Process trajectory file data with given adjustment.
     * @param sourceDirectory Source directory.
     * @param adjustment Adjustment.
     * @param newDirectory New directory.
     * @param monitor Progress monitor.
     * @return If trajectory file data can not process, returns false;
     *         in other case returns true!
     */
    private static boolean processTrajectoriesFile(File sourceDirectory, TAdjustment adjustment,
                                                   File newDirectory, ProgressMonitor monitor) {
        try {
            // The source file is found from the run data directory, not from its 'trajectory'
            // subdirectory. The output is always named trajectory.ovf, whatever name the source
            // file has.
            File sourceTrajectoryFile = Project.getTrajectoryFile(sourceDirectory);
            // A missing source trajectory file is not an error. The method returns true, and the
            // new 'trajectory' directory keeps only its subdirectories.
            if (sourceTrajectoryFile.exists()) {
                String sourceFile = sourceTrajectoryFile.getPath();
                File newTrajectoryFile = new File(newDirectory, "trajectory.ovf");
                String destinationFile = newTrajectoryFile.getPath();
                
                return processTrajectory(adjustment, sourceFile, destinationFile, monitor);
            }
            
        } catch (Exception e) {
            Message.printError("ExportPartAsNewRun", e, "Error while executing trajectories");
            return false;
        }
        return true;
    }
    
    /**
     * Export part of the run as new run.
     * <p>
     * 1.: Get the point cloud file -> cancel if the point cloud file is null.
     * <br>2.: Get the project file (run-file).
     * <br>3.: Create new project file.
     * <br>4.: Create the datatype file.
     * <br>5.: Calculate the adjustments.
     * <br>6.: If 'trajectory' directory does exist get the file, adjust it and
     *         create a new one in the new run.
     * <br>7.: Create the 'pointcloud_ortho' directory.
     * <br>8.: If exist process the locations files in 'panorama' directories
     *         and create new ones in the new run directories.
     * <br>9.: If exist process the locations files in 'planar' directories
     *         and create new ones in the new run directories.
     * <br>10.: If exist process the point cloud files in the directory of the
     *          new run.
     * <br>11.: Creating logging.
     * <br>12.: Creating new project object with the new project file.
     * <br>13.: Checking new project.
     * <br>14.: Copy the photo images to the new run.
     * <br>15.: Create the "simplified_trajectory" directory in the new run.
     * <br>16.: Create the "envelope" directory in the new run.
     * <br>17.: Create the "metadata" directory in the new run.
     * <br>18.: Inform catalog for new run.
     * <p>
     * 19.: Catch any exception and create an error message.
     * @param viewer Panorama viewer.
     * @param project Project.
     * @param timeRange Time range.
     * @param newRunDirectory New run (directory).
     * @param statusList Status list.
     * @param monitor Progress monitor.
     * @param newRunName New run name.
     */
    private static void exportPart(IPanoramaViewer viewer, Project project,
                                   double[] timeRange, File newRunDirectory,
                                   StatusList statusList, ProgressMonitor monitor, String newRunName) {
        
        File newProjectFile;
        Project newRun;
        File newPointCloudDir;
        boolean start, processLocation, createDirectory;
        
        try {
            String sourcePointCloudFile = project.getPointCloudFile();
            
            // 1.: cancel if the point cloud file is null!
            if (sourcePointCloudFile == null) {
                Status status = new Status(ProcessUtil.PROCESS_ERROR,
                        Settings.getLanguage("consolidation.export.part.error11",
                                "Error while get point cloud file"));
                statusList.add(status);
                
                return;
            }
            
            // 2.: Get the project file (run-file).
            File sourceProjectFile = project.getProjectFile();
            
            // The stop check is repeated before every step, so a stop request takes effect only at
            // step boundaries. Any step already started runs to its end.
            if (ProcessUtil.shouldStop(monitor, statusList)) {
                return;
            }
            
            ProcessUtil.setMonitor(monitor, Settings.getLanguage(
                    "consolidation.export.part.progressbar.message2",
                    "Copy project file"));
            
            // The new project file keeps the source file name. Step 13 looks the new run up by
            // this file's path, so both steps must use the same File.
            newProjectFile = new File(newRunDirectory, sourceProjectFile.getName());
            
            // 3.: Create new project (run-file).
            ProcessUtil.createProjectFile(sourceProjectFile, newProjectFile);
            
            if (ProcessUtil.shouldStop(monitor, statusList)) {
                return;
            }
            
            ProcessUtil.setMonitor(monitor, Settings.getLanguage(
                    "consolidation.export.part.progressbar.message3",
                    "Copy datatype file"));
            
            // 4.: Create the datatype file.
            ProcessUtil.createDataTypeFile(sourceProjectFile, newProjectFile);
            
            if (ProcessUtil.shouldStop(monitor, statusList)) {
                return;
            }
            
            ProcessUtil.setMonitor(monitor, Settings.getLanguage(
                    "consolidation.export.part.progressbar.message4",
                    "Calculating adjustments"));
            
            // 5.: Calculate the adjustments.
            double start_time = timeRange[0];
            double end_time = timeRange[1];
            
            TAdjustment adjustment = new TAdjustment("Adjust", start_time, end_time);
            // The adjustment is calculated once and then shared by the trajectory, panorama and
            // planar steps. It must be calculated before any of them runs.
            adjustment.calculate();

            // Every source subdirectory used below ('trajectory', 'pointcloud', the panorama and
            // planar directories, and the import log) is resolved against the folder that holds
            // the project file.
            File sourceDataDirectory = sourceProjectFile.getParentFile();
            File sourceTrajectoryDirectory;
            File newTrajectoryDirectory;

            if (ProcessUtil.shouldStop(monitor, statusList)) {
                return;
            }
            
            ProcessUtil.setMonitor(monitor, Settings.getLanguage(
                    "consolidation.export.part.progressbar.message5",
                    "Create 'trajectory' directory"));
            
            // 6.: If 'trajectory' directory does exist get the file, adjust it and
            //     create a new one in the new run.
            sourceTrajectoryDirectory = new File(sourceDataDirectory, "trajectory");
            if (sourceTrajectoryDirectory.exists()) {
                newTrajectoryDirectory = new File(newRunDirectory, "trajectory");
                
                // Create 'trajectory' directory in new run.
                start = newTrajectoryDirectory.mkdir();
                if (start) {
                    // The subdirectories are created before the trajectory file is written into
                    // the new directory.
                    ProcessUtil.createNewSubTrajectoryDirectories(sourceTrajectoryDirectory, newTrajectoryDirectory, false);
                    // The file have to be processed.
                    processLocation = processTrajectoriesFile(sourceDataDirectory, adjustment, newTrajectoryDirectory, monitor);
                    if (!processLocation) {

                        Status status = new Status(ProcessUtil.PROCESS_ERROR,
                                Settings.getLanguage("consolidation.export.part.error16",
                                        "Error while executing trajectories"));
                        statusList.add(status);
                        return;
                    }
                }
            }
            
            if (ProcessUtil.shouldStop(monitor, statusList)) {
                return;
            }
            
            ProcessUtil.setMonitor(monitor, Settings.getLanguage(
                    "consolidation.export.part.progressbar.message6",
                    "Create 'pointcloud_ortho' directory"));
            
            // 7.: Create the 'pointcloud_ortho' directory.
            ProcessUtil.createPointCloudOrthoDirectory(sourceDataDirectory, newRunDirectory);
            
            if (ProcessUtil.shouldStop(monitor, statusList)) {
                return;
            }
            
            ProcessUtil.setMonitor(monitor, Settings.getLanguage(
                    "consolidation.export.part.progressbar.message7",
                    "Create 'panorama' directories"));
            
            // 8.: If exist process the location files in 'panorama' directories
            //     and create new ones in the new run directories.
            ArrayList allPanoramaDirectories = ProcessUtil.getRunPanoramaDirectories(sourceDataDirectory);
            for (int i = 0; i < allPanoramaDirectories.size(); i++) {
                File sourceDirectory = (File) allPanoramaDirectories.get(i);
                File newDirectory = new File(newRunDirectory, sourceDirectory.getName());
                // File.mkdir returns false when the directory already exists or cannot be made.
                // The new run directory was empty when checked, so false here means either
                // creation failed or an earlier panorama or planar directory with the same name
                // already made it. In both cases this directory is skipped with no status entry.
                createDirectory = newDirectory.mkdir();
                if (createDirectory) {
                    ProcessUtil.createNewSubDirectories(sourceDirectory, newDirectory, false, false);
                    // The file have to be processed.
                    processLocation = processLocationsFile(sourceDirectory, adjustment, newDirectory, monitor);
                    // The first failing directory stops the whole export. Directories later in the
                    // list and all later steps are not processed.
                    if (!processLocation) {

                        Status status = new Status(ProcessUtil.PROCESS_ERROR,
                                Settings.getLanguage("consolidation.export.part.error17",
                                        "Error while executing locations (panorama)"));
                        statusList.add(status);
                        
                        return;
                    }
                }
            }
            
            // 9.: If exist process the location files in 'planar' directories
            //     and create new ones in the new run directories.
            if (ProcessUtil.shouldStop(monitor, statusList)) {
                return;
            }
            
            ProcessUtil.setMonitor(monitor, Settings.getLanguage(
                    "consolidation.export.part.progressbar.message8",
                    "Create 'planar' directories"));
            
            ArrayList allPlanarDirectories = ProcessUtil.getRunPlanarDirectories(sourceDataDirectory);
            for (int i = 0; i < allPlanarDirectories.size(); i++) {
                File sourceDirectory = (File) allPlanarDirectories.get(i);
                File newDirectory = new File(newRunDirectory, sourceDirectory.getName());
                createDirectory = newDirectory.mkdir();
                if (createDirectory) {
                    ProcessUtil.createNewSubDirectories(sourceDirectory, newDirectory, false, false);
                    // The file have to be processed.
                    processLocation = processLocationsFile(sourceDirectory, adjustment, newDirectory, monitor);
                    if (!processLocation) {

                        Status status = new Status(ProcessUtil.PROCESS_ERROR,
                                Settings.getLanguage("consolidation.export.part.error18",
                                        "Error while executing locations (planar)"));
                        statusList.add(status);
                        
                        return;
                    }
                }
            }
            
            if (ProcessUtil.shouldStop(monitor, statusList)) {
                return;
            }
            
            ProcessUtil.setMonitor(monitor, Settings.getLanguage(
                    "consolidation.export.part.progressbar.message9",
                    "Create 'point cloud' directory"));
            
            // 10.: If exist process the point cloud files in the directory of the new run.
            File sourcePointCloudDir = new File(sourceDataDirectory, "pointcloud");
            // This step depends on a 'pointcloud' directory existing next to the project file. It
            // is independent of the point cloud file checked in step 1, so a run without that
            // directory gets no point cloud and no error.
            if (sourcePointCloudDir.exists()) {
                newPointCloudDir = new File(newRunDirectory, sourcePointCloudDir.getName());
                // Create 'pointcloud' directory in new run directory.
                createDirectory = newPointCloudDir.mkdir();
                if (createDirectory) {
                    File sourcePointCloudFileDirectory = project.getPointCloudFileDirectory();
                    File newPointCloudImportDir = newPointCloudDir;
                    
                    ProcessUtil.createPointcloudImportDirectory(sourcePointCloudDir, newPointCloudImportDir);

                    String errorMess = null;
                    // The mkdir results for 'original' and 'processed' are not checked here.
                    File newOriginalDir = new File(newPointCloudImportDir, "original");
                    newOriginalDir.mkdir();
                    File newProcessedDir = new File(newPointCloudImportDir, "processed");
                    newProcessedDir.mkdir();
                    
                    // Both this missing-directory case and the final else lead to the same error25
                    // text.
                    if (sourcePointCloudFileDirectory.exists()) {
                        String opcFile = Project.getRunOpcFile(sourcePointCloudFileDirectory);
                        File opcPointCloudFile = null;
                        if (opcFile != null) {
                            opcPointCloudFile = new File(opcFile);
                        }
                        if (opcPointCloudFile == null) {
                            errorMess = Settings.getLanguage("consolidation.export.part.error24",
                                    "Can't found the point cloud file (opc) in the directory");
                        } else {
                            File importDirectory = null;
                            
                            // This is a plain string suffix test on the full path, not a check of
                            // the last directory name. When it matches, the clip goes into the new
                            // 'processed' directory. Otherwise it goes into the new 'pointcloud'
                            // directory itself, and the write options files are copied alongside.
                            if (sourcePointCloudFileDirectory.getPath().endsWith("processed")) {
                                importDirectory = newProcessedDir;
                            } else {
                                // orginal
                                importDirectory = newPointCloudImportDir;
                                // write options
                                ProcessUtil.copyPointcloudWriteOptionsFiles(sourcePointCloudDir, newPointCloudImportDir);
                            }
                            
                            // For the 'processed' branch this catches a failed mkdir of
                            // newProcessedDir, whose result is otherwise ignored. For the other
                            // branch it checks a directory that mkdir has just created.
                            if (importDirectory.exists()) {
                                // The clipped file keeps the name of the source OPC file.
                                File newPointCloudFile = new File(importDirectory, opcPointCloudFile.getName());
                                Message.print("ExportPartAsNewRun", "Location new point cloud file : " + newPointCloudFile.getPath());

                                // Export part of the point cloud file
                                boolean clipPointCloudPart = clipPointCloudPart(opcPointCloudFile,
                                                                                start_time, end_time,
                                                                                false, newPointCloudFile, monitor);
                                if (!clipPointCloudPart) {
                                    errorMess = Settings.getLanguage("consolidation.export.part.error23",
                                            "Error while adjust part of the original point cloud");
                                }
                            } else {
                                errorMess = Settings.getLanguage("consolidation.export.part.error25",
                                        "Can't creating the new point cloud files");
                            }
                        }
                    } else {
                        errorMess = Settings.getLanguage("consolidation.export.part.error25",
                                "Can't creating the new point cloud files");
                    }
                    
                    // Only whether errorMess is set matters. Its text is never shown, and the
                    // status always carries the generic error19 message, whichever branch set it.
                    if (errorMess != null) {

                        Status status = new Status(ProcessUtil.PROCESS_ERROR,
                                Settings.getLanguage("consolidation.export.part.error19",
                                        "Error while create adjusted OPC file"));
                        statusList.add(status);
                        
                        return;
                    }
                    
                    // The remaining point cloud files are copied only after the clip succeeded,
                    // because a failed clip has already returned above.
                    ProcessUtil.copyPointcloudFiles(sourcePointCloudDir, newPointCloudDir);
                    
                }
            }
            
            if (ProcessUtil.shouldStop(monitor, statusList)) {
                return;
            }
            
            ProcessUtil.setMonitor(monitor, Settings.getLanguage(
                    "consolidation.export.part.progressbar.message10",
                    "Creating logging"));
            
            // 11.: Creating logging.
            ImportLogObject importLog = MappingUtil.getImportLogObject(sourceDataDirectory);
            // The export log is written twice. In the new run it records the source project path;
            // in the source run it records the new project path. The import log is copied to the
            // new run only when the source has one.
            MappingUtil.writeExportLogObject(newRunDirectory, newRunName,
                                             sourceProjectFile.getPath(), null);
            if (importLog != null) {
                MappingUtil.writeImportLogObject(newRunDirectory, importLog);
            }
            MappingUtil.writeExportLogObject(sourceDataDirectory, newRunName,
                                             null, newProjectFile.getPath());
            
            if (ProcessUtil.shouldStop(monitor, statusList)) {
                return;
            }
            
            ProcessUtil.setMonitor(monitor, Settings.getLanguage(
                    "consolidation.export.part.progressbar.message11",
                    "Creating new Mapping Resource"));
            
            // 12.: Creating new project object with the new project file
            boolean projectCreation = ProcessUtil.createRun(viewer, newRunDirectory.getName(),
                                                            newProjectFile, false);
            if (!projectCreation) {

                Status status = new Status(ProcessUtil.PROCESS_ERROR,
                        Settings.getLanguage("consolidation.export.part.error20",
                                "Error while create new Mapping Resource"));
                statusList.add(status);
                        
                return;
            }
            
            if (ProcessUtil.shouldStop(monitor, statusList)) {
                return;
            }
            
            ProcessUtil.setMonitor(monitor, Settings.getLanguage(
                    "consolidation.export.part.progressbar.message12",
                    "Checking new Mapping Resource"));
            
            // 13.: Checking new project
            newRun = viewer.getRun(newProjectFile.getPath());
            if (newRun == null) {

                Status status = new Status(ProcessUtil.PROCESS_ERROR,
                            Settings.getLanguage("consolidation.export.part.error21",
                                    "Error while get the new Mapping Resource"));
                statusList.add(status);
                        
                return;
            }
            
            if (ProcessUtil.shouldStop(monitor, statusList)) {
                return;
            }
            
            ProcessUtil.setMonitor(monitor, Settings.getLanguage(
                    "consolidation.export.part.progressbar.message13",
                    "Copy the photo images"));
            
            // 14.: Copy the photo images to the new run.
            ProcessImageUtil.copyPhotoImages(project, newRun, (ArrayList<File>) null, true, true, monitor);
            
            if (ProcessUtil.shouldStop(monitor, statusList)) {
                return;
            }
            
            ProcessUtil.setMonitor(monitor, Settings.getLanguage(
                    "consolidation.export.part.progressbar.message14",
                    "Create 'simplified trajectory' directory"));
            
            // 15.: Create the "simplified_trajectory" directory in the new run.
            ProcessUtil.createSimplifiedTrajectoryFile(project, newRun, true);
            
            if (ProcessUtil.shouldStop(monitor, statusList)) {
                return;
            }
            
            ProcessUtil.setMonitor(monitor, Settings.getLanguage(
                    "consolidation.export.part.progressbar.message15",
                    "Create 'envelope' directory"));
            
            // 16.: Create the "envelope" directory in the new run.
            ProcessUtil.createEnvelopeFile(project, newRun);
            
            
            if (ProcessUtil.shouldStop(monitor, statusList)) {
                return;
            }
            
            ProcessUtil.setMonitor(monitor, Settings.getLanguage(
                    "consolidation.export.part.progressbar.message16",
                    "Create 'metadata' directory"));
            
            // 17.: Create the "metadata" directory in the new run.
            ProcessUtil.createMetaDataFile(project, newRun);
            
            if (ProcessUtil.shouldStop(monitor, statusList)) {
                return;
            }
            
            ProcessUtil.setMonitor(monitor, Settings.getLanguage(
                    "consolidation.export.part.progressbar.message17",
                    "Inform catalog"));
            
            // 18.: Inform the catalog
            viewer.informCatalogListener(project);
            viewer.informCatalogListener(newRun);
            
        } catch (Exception e) {
            Status status = new Status(ProcessUtil.PROCESS_ERROR,
                    Settings.getLanguage("consolidation.export.part.error22",
                            "Error while creating new run."));
            statusList.add(status);
        }
    }
    
    /**
     * Export part of the run as new run with the given time interval.
     * <p>
     * 1.: Check if the original run is null -> cancel if it is true.
     * <br>2.: Check if the viewer is null -> cancel if it is true.
     * <br>3.: Check if the time range is null or has not two values -> cancel if it is true.
     * <br>4.: Check if the output directory location is null or empty -> cancel if it is true.
     * <br>5.: Check if the new run name is null or empty -> cancel if it is true.
     * <br>6.: Check is the given new run name available -> cancel if it is false.
     * <br>7.: Create the directory of the new run.
     * <br>8.: Check the new run directory. If there is none new run directory created, cancel.
     * <br>9.: Check if there are files in the new run directory -> cancel if it is true.
     * <br>10.: Call the export part method.
     * <p>
     * 11.: Catch any exception and create an error message.
     * @param viewer Panorama viewer.
     * @param project Project.
     * @param timeRange Time range.
     * @param newRunName New Run name.
     * @param newRunLocation New Run location.
     * @param statusList Status list.
     * @param monitor Progress monitor.
     * @param extra Some extra string.
     */
    public static void process(IPanoramaViewer viewer, Project project,
                               double[] timeRange, String newRunName, String newRunLocation,
                               StatusList statusList, ProgressMonitor monitor, String extra) {
        
        File newRunDirectory;
        boolean createDirectory, nameOK;
        
        try {
            // 1.: Check if the original run is null.
            if (project == null) {
                Status status = new Status(ProcessUtil.PROCESS_ERROR,
                        Settings.getLanguage("consolidation.export.part.error0",
                                "There is no Mapping Resource"));
                statusList.add(status);
                
                return;
            }
            
            // 2.: Check if the viewer is null.
            if (viewer == null) {
                Status status = new Status(ProcessUtil.PROCESS_ERROR,
                        Settings.getLanguage("consolidation.export.part.error1",
                                "No panorama viewer available!"));
                statusList.add(status);
                
                return;
            }
            
            // 3.: Check if the time range is null.
            if (timeRange == null || timeRange.length != 2) {
                Status status = new Status(ProcessUtil.PROCESS_ERROR,
                        Settings.getLanguage("consolidation.export.part.error2",
                                "No time range available!"));
                statusList.add(status);
                
                return;
            }
            
            // 4.: check if the output directory is null or empty
            if (newRunLocation == null || newRunLocation.trim().length() == 0) {
                Status status = new Status(ProcessUtil.PROCESS_ERROR,
                        Settings.getLanguage("consolidation.export.part.error3",
                                "New Mapping Resource location is empty!"));
                statusList.add(status);
                
                return;
            }
            
            // 5.: check if the run name null or empty
            if (newRunName == null || newRunName.trim().length() == 0) {
                Status status = new Status(ProcessUtil.PROCESS_ERROR,
                        Settings.getLanguage("consolidation.export.part.error4",
                                "New Mapping Resource name is empty!"));
                statusList.add(status);
                
                return;
            }
            
            // 6.: Check the new run name
            nameOK = ProcessUtil.checkNameRun(viewer, newRunName);
            if (!nameOK) {
                Status status = new Status(ProcessUtil.PROCESS_ERROR,
                        Settings.getLanguage("consolidation.export.part.error5",
                                "There is already a Mapping Resource with the name")
                        + " '" + newRunName + "'");
                statusList.add(status);
                
                return;
            }
            
            // 7.: Create the new run directory
            newRunDirectory = new File(newRunLocation, newRunName);
            Message.print("ExportPartAsNewRun", "- Directory of the new Mapping Resource is '"
                          + newRunDirectory.getPath() + "'");
            
            boolean exists = newRunDirectory.exists();
            if (!exists) {
                // File.mkdir creates only the last directory, so newRunLocation must already
                // exist. An existing directory is accepted here, and step 8 then requires it to be
                // empty.
                createDirectory = newRunDirectory.mkdir();
                if (!createDirectory) {
                    Status status = new Status(ProcessUtil.PROCESS_ERROR,
                            Settings.getLanguage("consolidation.export.part.error6",
                                    "There is no new Mapping Resource directory created"));
                    statusList.add(status);
                
                    return;
                }
            }
            
            // 8.: check if there are already files
            File[] dirFiles = newRunDirectory.listFiles();
            if (dirFiles.length != 0) {
                Status status = new Status(ProcessUtil.PROCESS_ERROR,
                        Settings.getLanguage("consolidation.export.part.error7",
                                "There are already files in the new Mapping Resource directory"));
                statusList.add(status);
                        
                return;
            }
            
            // The value passed here as newRunName is the extra argument. exportPart writes it into
            // both export logs, while the run itself is registered under the directory name built
            // from newRunName.
            exportPart(viewer, project, timeRange, newRunDirectory, statusList, monitor, extra);
            
        } catch (Exception e) {
            // exportPart catches its own exceptions. This handler therefore covers only the checks
            // above and the directory setup.
            Message.printError("ExportPartAsNewRun", e, "Error while export part as new run.");
            Status status = new Status(ProcessUtil.PROCESS_ERROR,
            Settings.getLanguage("consolidation.export.part.error9",
                            "Error while export part as new Mapping Resource."));
            statusList.add(status);
        }
    }
}
