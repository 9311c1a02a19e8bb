/*
 * Builds a consolidated copy of a mapping resource in a target directory, rewriting its
 * trajectory, location and point cloud files with trajectory adjustments and/or a georeference
 * transformation, and dropping deleted photo ids from the location files. The public process
 * method checks its inputs, then runs a fixed sequence: project and datatype files, trajectory,
 * pointcloud_ortho, panorama and planar directories, point cloud, log files, registering the new
 * run with the viewer, photo images, derived files, and finally handling the original run and the
 * catalog. The private execute helpers return null on success or a localized error message, and
 * process turns a message into an error Status and returns. Between steps ProcessUtil.shouldStop
 * is consulted with the progress monitor and status list. The replace flag switches from filling a
 * new empty directory to clearing and rewriting files inside an existing target.
 */
package com.torvibex.app.ext.consolidation.process;

import com.torvibex.app.ext.consolidation.execute.ExecuteAllLocations;
import com.torvibex.app.ext.consolidation.execute.ExecuteAllPointClouds;
import com.torvibex.app.ext.consolidation.execute.ExecuteAllTrajectories;
import com.torvibex.app.ext.mapping.logging.ImportLogObject;
import com.torvibex.app.ext.mapping.util.GeoreferenceObject;
import com.torvibex.app.ext.mapping.util.MappingUtil;
import com.torvibex.app.ext.panorama.project.Project;
import com.torvibex.app.ext.panorama.publics.IPanoramaViewer;
import com.torvibex.app.ext.panorama.util.consolidation.ManageImagesAtConsolidation;
import com.torvibex.orbitx.pointcloud.model.PointCloudReaderMR;
import com.torvibex.orbitx.pointcloud.tool.trajectory.TAdjustment;
import com.torvibex.orbitx.pointcloud.tool.trajectory.TAdjustments;
import com.torvibex.tool.Files;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.progress.ProgressMonitor;
import com.torvibex.tool.setting.Settings;
import com.torvibex.tool.status.Status;
import com.torvibex.tool.status.StatusList;

import java.io.File;
import java.util.ArrayList;

/**
 * Class for handling the consolidation run.
 *
 */
public final class ConsolidateRun {
    /**
     * Make an execute of the locations files
     * @param directory File, run directory
     * @param adjustments TAdjustments, the new adjustments
     * @param object GeoreferenceObject, transformation data if available
     * @param deletedObjects ArrayList, the deleted ids
     * @param outputDirectory File, output file
     * @param progress ProgressMonitor, progress monitor
     * @return ExecuteAllLocations, execute locations object
     */
    private static ExecuteAllLocations createLocationsExecute(File directory,
                                                              TAdjustments adjustments,
                                                              GeoreferenceObject object,
                                                              ArrayList<String> deletedObjects,
                                                              File outputDirectory,
                                                              ProgressMonitor progress) {
        // Builds the locations executor without running it. The outputDirectory argument is used
        // as the output file path itself; copyLocationsAndExecute passes the target locations.ovt
        // file here. Returns null both when the source file is missing and when construction
        // throws, so callers cannot tell the two apart.
        try {
            // Locations file
            File locationsFile = new File(directory, "locations.ovt");
            // A missing locations.ovt yields null, which executeLocations reports as error6; the
            // whole consolidation therefore stops for a panorama or planar directory without this
            // file.
            if (!locationsFile.exists()) {
                // No locations file available
                return null;
            }

            // Make the execute command
            String inputFile = locationsFile.getPath();
            // Taken as the complete output file path, not as a directory to write into.
            String outputFile = outputDirectory.getPath();
            return new ExecuteAllLocations(adjustments,
                    object,
                    deletedObjects,
                    inputFile,
                    outputFile,
                    progress);
        }
        catch (Exception e) {
            // The exception is logged here and swallowed, and the caller only sees the null
            // result.
            Message.printError("ConsolidateRun", e, "Error while create an execute of locations");
            return null;
        }
    }

    /**
     * Make an execute of the trajectories
     * @param directory File, run directory
     * @param adjustments TAdjustments, the new adjustments
     * @param object GeoreferenceObject, transformation data if available
     * @param outputDirectory File, output file
     * @param progress ProgressMonitor, progress monitor
     * @return ExecuteAllTrajectories, execute trajectories object
     */
    private static ExecuteAllTrajectories createTrajectoriesExecute(File directory,
                                                                    TAdjustments adjustments,
                                                                    GeoreferenceObject object,
                                                                    File outputDirectory,
                                                                    ProgressMonitor progress) {
        // Same pattern as createLocationsExecute, but the source is the file that
        // Project.getTrajectoryFile returns for the run directory, and no deleted-id list is
        // involved.
        try {
            // Trajectory file
            File trajectoryFile = Project.getTrajectoryFile(directory);
            // A missing trajectory file yields null, which executeTrajectory turns into error10.
            if (!trajectoryFile.exists()) {
                // No trajectory file available
                return null;
            }

            // Make the execute command
            String inputFile = trajectoryFile.getPath();
            // In process this is the trajectory_consolidated.ovf path inside the new trajectory
            // directory.
            String outputFile = outputDirectory.getPath();
            return new ExecuteAllTrajectories(adjustments,
                    object,
                    inputFile,
                    outputFile,
                    progress);
        }
        catch (Exception e) {
            // Logged and turned into null, the same as a missing file.
            Message.printError("ConsolidateRun", e, "Error while create an execute of trajectories");
            return null;
        }
    }

    /**
     * Write the point cloud with the new adjustments
     * @param reader PointCloudReaderMR, point cloud reader
     * @param outputFile File, output file
     * @param adjustments TAdjustments, the new adjustments
     * @param object GeoreferenceObject, transformation data if available
     * @param progress ProgressMonitor, progress monitor
     * @return String, the error message, null if successful
     */
    private static String executePointClouds(PointCloudReaderMR reader,
                                             File outputFile,
                                             TAdjustments adjustments,
                                             GeoreferenceObject object,
                                             ProgressMonitor progress) {
        // Writes the adjusted point cloud from an already open reader. The reader is not closed
        // here; process closes it after this call returns.
        try {
            // Execute the point clouds file
            ExecuteAllPointClouds execute = new ExecuteAllPointClouds(reader,
                    outputFile.getPath(),
                    adjustments,
                    object,
                    progress);
            // A false result is reported before cancellation is checked, so a failed write returns
            // error1 even if the user also cancelled.
            boolean success = execute.execute();
            if (!success) {
                Message.print("ConsolidateRun", "Executing point cloud is not successfully");
                return Settings.getLanguage("consolidation.error1", "Executing point cloud is not successfully");
            }
            // Checked only after execute returns: a cancel during the write still produces error2,
            // and the partially written output file is left in place.
            if (progress.shouldCancel()) {
                Message.print("ConsolidateRun", "Executing point cloud cancelled");
                return Settings.getLanguage("consolidation.error2", "Executing point cloud cancelled");
            }

            // Successful
            return null;
        }
        catch (Exception e) {
            Message.printError("ConsolidateRun", e, "Error while executing point cloud");
            // Every exception becomes a message, so process never sees an exception from this
            // step.
            return Settings.getLanguage("consolidation.error3", "Error while executing point cloud");
        }
    }

    /**
     * Make the new locations file with the new adjustments
     * @param originDirectory File, origin directory
     * @param newDirectory File, new directory
     * @param adjustments TAdjustments, the new adjustments
     * @param object GeoreferenceObject, transformation data if available
     * @param deletedObjects ArrayList, the deleted ids
     * @param progress ProgressMonitor, progress monitor
     * @return String, the error message, null if successful
     */
    private static String executeLocations(File originDirectory,
                                           File newDirectory,
                                           TAdjustments adjustments,
                                           GeoreferenceObject object,
                                           ArrayList<String> deletedObjects,
                                           ProgressMonitor progress) {
        // Runs the locations executor for one image directory and maps each outcome to a message:
        // missing executor is error6, a false result error4, cancellation error5, an exception
        // error7, and success null.
        try {
            // Make the create new locations file
            ExecuteAllLocations execute = createLocationsExecute(originDirectory,
                    adjustments,
                    object,
                    deletedObjects,
                    newDirectory,
                    progress);
            // A null executor comes from either a missing locations.ovt or a constructor failure;
            // both end in error6.
            if (execute !=null) {
                boolean success = execute.execute();
                if (!success) {
                    Message.print("ConsolidateRun", "Executing locations is not successfully");
                    return Settings.getLanguage("consolidation.error4", "Executing locations is not successfully");
                }
                if (progress.shouldCancel()) {
                    Message.print("ConsolidateRun", "Executing locations cancelled");
                    return Settings.getLanguage("consolidation.error5", "Executing locations cancelled");
                }
            }
            else {
                // Unlike a run without a trajectory directory, a locations directory cannot be
                // skipped: a missing input is a hard error.
                return Settings.getLanguage("consolidation.error6", "Can't executing the new locations");
            }

            // Successful
            return null;
        }
        catch (Exception e) {
            Message.printError("ConsolidateRun", e, "Error while executing locations");
            return Settings.getLanguage("consolidation.error7", "Error while executing locations");
        }
    }

    /**
     * Make the new trajectory file with the new adjustments
     * @param originDirectory File, origin directory
     * @param newDirectory File, new directory
     * @param adjustments TAdjustments, the new adjustments
     * @param object GeoreferenceObject, transformation data if available
     * @param progress ProgressMonitor, progress monitor
     * @return String, the error message, null if successful
     */
    private static String executeTrajectory(File originDirectory,
                                            File newDirectory,
                                            TAdjustments adjustments,
                                            GeoreferenceObject object,
                                            ProgressMonitor progress) {
        // Trajectory counterpart of executeLocations: null on success, otherwise error10 for a
        // missing executor, error8 for a false result, error9 for cancellation or error11 for an
        // exception.
        try {
            // newDirectory here is the path of the trajectory_consolidated.ovf output file, not a
            // directory.
            Message.print("ConsolidateRun", "EXECUTING THE TRAJECTORY '" + newDirectory.getPath() + "'");
            // Make the create new trajectory file
            ExecuteAllTrajectories execute = createTrajectoriesExecute(originDirectory,
                    adjustments,
                    object,
                    newDirectory,
                    progress);
            // A null executor means no readable trajectory file in originDirectory, reported as
            // error10.
            if (execute !=null) {
                boolean success = execute.execute();
                if (!success) {
                    Message.print("ConsolidateRun", "Executing trajectory is not successfully");
                    return Settings.getLanguage("consolidation.error8", "Executing trajectory is not successfully");
                }
                if (progress.shouldCancel()) {
                    Message.print("ConsolidateRun", "Executing trajectory cancelled");
                    return Settings.getLanguage("consolidation.error9", "Executing trajectory cancelled");
                }
            }
            else {
                return Settings.getLanguage("consolidation.error10", "Can't executing the new trajectory, because no original trajectory file");
            }

            // Successful
            return null;
        }
        catch (Exception e) {
            Message.printError("ConsolidateRun", e, "Error while executing trajectory");
            return Settings.getLanguage("consolidation.error11", "Error while executing trajectory");
        }
    }

    /**
     * Delete the locations file, if available
     * @param directory File
     * @throws Exception
     */
    private static void deleteLocationsFile(File directory) throws Exception {
        // Used only in replace mode, so the executor writes a fresh locations.ovt instead of
        // finding the previous one. The result of delete is ignored.
        File locationsFile = new File(directory, "locations.ovt");
        if (locationsFile.exists())
            locationsFile.delete();
    }

    /**
     * Make the new locations file with the new adjustments of one directory
     * @param originDirectory File, origin directory
     * @param newDirectory File, new directory
     * @param adjustments TAdjustments, the new adjustments
     * @param object GeoreferenceObject, transformation data if available
     * @param deletedObjects ArrayList, the deleted ids
     * @param progress ProgressMonitor, progress monitor
     * @param replace boolean, if true, we have to replace the directory
     * @throws Exception
     */
    private static String copyLocationsAndExecute(File originDirectory,
                                                  File newDirectory,
                                                  TAdjustments adjustments,
                                                  GeoreferenceObject object,
                                                  ArrayList<String> deletedObjects,
                                                  ProgressMonitor progress,
                                                  boolean replace)  throws Exception {
        // Copy the ord file
        if (!replace) {
            // Only when not replacing: a new target gets the origin's locations.ord and
            // locations.olg copied over with a 4096-byte buffer, while in replace mode the
            // target's existing copies are left as they are.
            File ordFile = new File(originDirectory, "locations.ord");
            if (ordFile.exists())
                Files.copyFile(ordFile,
                        new File(newDirectory, ordFile.getName()),
                        new byte[4096]);
        }

        // Copy the olg file
        if (!replace) {
            // Same rule as the ord file: copied only for a new target, and skipped silently when
            // the origin has no olg file.
            File logFile = new File(originDirectory, "locations.olg");
            if (logFile.exists())
                Files.copyFile(logFile,
                        new File(newDirectory, logFile.getName()),
                        new byte[4096]);
        }

        // Reads originDirectory/locations.ovt and writes newDirectory/locations.ovt, leaving out
        // the deleted photo ids of this image type. The returned message goes straight back to
        // process.
        return executeLocations(originDirectory,
                new File(newDirectory, "locations.ovt"),
                adjustments,
                object,
                deletedObjects,
                progress);
    }

    /**
     * Process the consolidation of a Mapping Resource
     * @param viewer IPanoramaViewer, the viewer
     * @param project Project, the project
     * @param adjustments TAdjustments, the adjustments
     * @param object GeoreferenceObject, georeference object if available
     * @param label String, the name of the new Mapping Resource
     * @param destinationFolder String, the destination folder of the new Mapping Resource
     * @param statusList StatusList, the status list
     * @param progress ProgressMonitor, the progress monitor
     * @param resource String, the text written to the log files
     * @param replace boolean, if true, we have to replace target Mapping Resource
     * @param archive boolean, if true, we have to archive original Mapping Resource
     * @param remove boolean, if true, we have to remove original Mapping Resource
     * @param move boolean, if true, we have to move photo images, otherwise copy them
     */
    public static void process(IPanoramaViewer viewer,
                               Project project,
                               TAdjustments adjustments,
                               GeoreferenceObject object,
                               String label,
                               String destinationFolder,
                               StatusList statusList,
                               ProgressMonitor progress,
                               String resource,
                               boolean replace,
                               boolean archive,
                               boolean remove,
                               boolean move) {
        // The whole run is wrapped so that any exception becomes an error26 Status; the method
        // itself never throws, and files written before the failure stay in the target.
        try {
            // Initialize
            Message.print("ConsolidateRun", "Replace target Mapping Resource? " + replace);
            // Only used for the open-target check in replace mode.
            IPanoramaViewer destViewer = null;
            File destDirectory = null;
            File originDirectory = null;
            Project newProject = null;
            // Never assigned in this method, so both photo image calls below receive null here.
            ArrayList<File> deletedImageFileList = null;

            // Check the current project
            if (project == null) {
                // Input checks run before anything is written to disk: project, destination
                // folder, label, then name uniqueness. Each failure adds one error Status and
                // returns.
                statusList.add(new Status(ProcessUtil.PROCESS_ERROR, Settings.getLanguage("consolidation.error15", "There is no Mapping Resource")));
                return;
            }

            // Check the destination folder
            if (destinationFolder==null || destinationFolder.trim().length()==0) {
                statusList.add(new Status(ProcessUtil.PROCESS_ERROR, Settings.getLanguage("consolidation.error17", "New Mapping Resource location is empty!")));
                return;
            }

            // Check the name of the new resource
            if (label==null || label.trim().length()==0) {
                statusList.add(new Status(ProcessUtil.PROCESS_ERROR, Settings.getLanguage("consolidation.error18", "New Mapping Resource name is empty!")));
                return;
            }
            // The name check is skipped in replace mode, where an existing run with this label is
            // the target rather than a clash.
            if (!replace) {
                // ProcessUtil.checkNameRun returning false means the label is already in use for
                // the viewer, reported as error19 with the label appended.
                if (ProcessUtil.checkNameRun(viewer, label) == false) {
                    statusList.add(new Status(ProcessUtil.PROCESS_ERROR, Settings.getLanguage("consolidation.error19", "There is already a Mapping Resource with the name") + " '" + label + "'"));
                    return;
                }
            }

            // Get the destination directory
            destDirectory = new File(destinationFolder, label);
            Message.print("ConsolidateRun", "- Directory of the new Mapping Resource is '" + destDirectory.getPath() + "'");

            // Check if in destination folder exists the current Mapping Resource
            if (replace == true) {
                destViewer = viewer;
                Project destProject = destViewer.getProject();
                if (destProject != null) {
                    String destPath = destProject.getProjectDirectory().getPath();
                    if (destPath.equals(destDirectory.getPath())) {
                        statusList.add(new Status(ProcessUtil.PROCESS_ERROR, Settings.getLanguage("consolidation.error19a", "Target Mapping Resource is open, first close this Mapping Resource.")));
                        return;
                   }
                }
            }

            // Check for delete point clouds
            File opdFile = null;
            // Consolidation needs at least one change; the presence of an opd file next to the
            // point cloud file counts as one.
            boolean deleteOpdFile = false;
            String pointCloudFileName = project.getPointCloudFile();
            if (pointCloudFileName != null) {
                // The opd file name is the point cloud file name with its extension replaced by
                // opd.
                opdFile = new File(Files.replaceExtension(pointCloudFileName, "opd"));
                deleteOpdFile = opdFile.exists();
            }

            // Check for delete panorama images
            boolean deletePanoramaImages = false;
            // Deleted photo ids are read from the project file for each image type. A non-empty
            // list marks a change and is later handed to the location executors of that type.
            ArrayList<String> panoramaList = ManageImagesAtConsolidation.getListWithDeletedPhotoIds(project.getProjectFile(), "Panorama");
            if (panoramaList!=null && panoramaList.size()>0) {
                deletePanoramaImages = true;
            }

            // Check for delete planar images
            boolean deletePlanarImages = false;
            // Same as the panorama list, for planar images; a null list is treated like an empty
            // one.
            ArrayList<String> planarList = ManageImagesAtConsolidation.getListWithDeletedPhotoIds(project.getProjectFile(), "Planar");
            if (planarList!=null && planarList.size()>0) {
                deletePlanarImages = true;
            }

            // Informing, at least we need adjustments, georeference object, deleted images or a point cloud
            if (adjustments != null)
                Message.print("ConsolidateRun", "We have adjustments!");
            if (object != null)
                Message.print("ConsolidateRun", "We have georeference object!");
            if (deletePanoramaImages)
                Message.print("ConsolidateRun", "We have deleted panorama images!");
            if (deletePlanarImages)
                Message.print("ConsolidateRun", "We have deleted planar images!");
            if (deleteOpdFile)
                Message.print("ConsolidateRun", "We have point cloud deleting file!");
            // With no adjustments, no georeference object, no deleted photos of either type and no
            // opd file, the run stops with error16 before any directory is created.
            if (adjustments==null && object==null && !deletePanoramaImages && !deletePlanarImages && !deleteOpdFile) {
                statusList.add(new Status(ProcessUtil.PROCESS_ERROR, Settings.getLanguage("consolidation.error16", "No adjustments available for this Mapping Resource!")));
                return;
            }

            // Create the destination directory if necessary
            if (!destDirectory.exists()) {
                // File.mkdir creates only the last path level, so a destination folder that does
                // not exist makes this fail with error20.
                boolean mkdir = destDirectory.mkdir();
                if (!mkdir) {
                    statusList.add(new Status(ProcessUtil.PROCESS_ERROR, Settings.getLanguage("consolidation.error20", "There is no new Mapping Resource directory created")));
                    return;
                }
            }

            // We should create a new empty directory
            File[] files = destDirectory.listFiles();
            // A new target must be empty. In replace mode existing content is accepted and later
            // cleared or overwritten step by step.
            if (replace == false && files.length != 0) {
                statusList.add(new Status(ProcessUtil.PROCESS_ERROR, Settings.getLanguage("consolidation.error21", "There are already files in the new Mapping Resource directory")));
                return;
            }

            // Get the current project file
            File projectFile = project.getProjectFile();
            // Every source subdirectory below is resolved against the directory holding the
            // original project file.
            originDirectory = projectFile.getParentFile();

            // Listing adjustments
            if (object == null && adjustments != null) {
                // Information of the adjustments
                TAdjustment[] tAdjustments = adjustments.getAdjustments();
                Message.print("ConsolidateRun", "-Number of  adjustments = " + tAdjustments.length);
                for (int i=0; i<tAdjustments.length; i++) {
                    TAdjustment adjustment = tAdjustments[i];
                    adjustment.calculate();
                    Message.print("ConsolidateRun", "  -Mode = " + adjustment.getMode());
                    Message.print("ConsolidateRun", "  -Number of points = " + adjustment.size());
                    Message.print("ConsolidateRun", "  -Start time = " + adjustment.getStartTime());
                    Message.print("ConsolidateRun", "  -End time = " + adjustment.getEndTime());
                }
            }

            // Copy the project file with adjustments, formats and other options
            String label1 = Settings.getLanguage("consolidation.progressbar.message1", "Copy project file");
            // Each step sets its label on the monitor, does its work, then asks
            // ProcessUtil.shouldStop. A true answer ends process at once and leaves earlier
            // results in the target.
            ProcessUtil.setMonitor(progress, label1);
            File destProjectFile = new File(destDirectory, projectFile.getName());
            // A new target gets a project file created from the original; in replace mode the
            // existing target project file instead has its ord entries removed. Both then receive
            // the ord entries of the original project file.
            if (replace == false) {
                ProcessUtil.createProjectFile(projectFile, destProjectFile);
            }
            if (replace == true) {
                ProcessUtil.deleteOrdFileFromProjectFile(destProjectFile);
            }
            ProcessUtil.copyOrdFileFromProjectFile(projectFile, destProjectFile);
            if (ProcessUtil.shouldStop(progress, statusList)) return;

            // Copy the datatype file and other options
            String label2 = Settings.getLanguage("consolidation.progressbar.message2", "Copy datatype file");
            ProcessUtil.setMonitor(progress, label2);
            // The datatype file is created only for a new target; in replace mode the existing one
            // is kept.
            if (replace == false) {
                ProcessUtil.createDataTypeFile(projectFile, destProjectFile);
            }
            if (ProcessUtil.shouldStop(progress, statusList)) return;

            // Create the trajectory directory
            String label3 = Settings.getLanguage("consolidation.progressbar.message3", "Create 'trajectory' directory");
            ProcessUtil.setMonitor(progress, label3);
            // The trajectory step runs only if the original run has a trajectory directory;
            // otherwise it is skipped without an error.
            File trajectoryDirectory = new File(originDirectory, "trajectory");
            if (trajectoryDirectory.exists()) {
                File newTrajectoryDirectory = new File(destDirectory, "trajectory");
                // mkdir starts as true so that an existing directory is reused. If creation fails,
                // the trajectory step is skipped silently instead of failing.
                boolean mkdir = true;
                if (!newTrajectoryDirectory.exists())
                    mkdir = newTrajectoryDirectory.mkdir();
                if (mkdir) {
                    ProcessUtil.createNewSubTrajectoryDirectories(trajectoryDirectory, newTrajectoryDirectory, replace);

                    // We should create a new empty directory
                    if (replace == true) {
                        // In replace mode the directory that holds the trajectory file resolved by
                        // Project.getTrajectoryFile2 is emptied so that no old trajectory remains.
                        File _trajectoryFile = Project.getTrajectoryFile2(newTrajectoryDirectory);
                        File _trajectoryDirectory = _trajectoryFile.getParentFile();
                        if (_trajectoryDirectory.exists()) {
                            ProcessUtil.deleteAllFiles(_trajectoryDirectory);
                        }
                    }

                    // Create consolidated trajectory
                    String message;
                    if (newTrajectoryDirectory.exists()) {
                        File destTrajectoryFile = new File(newTrajectoryDirectory, "trajectory_consolidated.ovf");
                        // The trajectory is read from the original run directory and written as
                        // trajectory_consolidated.ovf in the new trajectory directory.
                        message = executeTrajectory(originDirectory, destTrajectoryFile, adjustments, object, progress);
                        if (message == null) {
                            // A copy named trajectory.ovf is made. After the simplified trajectory
                            // file is built further down, trajectory.ovf and its ord file are
                            // deleted again and trajectory_consolidated.ovf remains.
                            if (destTrajectoryFile.exists()) {
                                // Copy the consolidated trajectory file to 'trajectory.ovf'
                                File destTrajectoryFile2 = new File(newTrajectoryDirectory, "trajectory.ovf");
                                Files.copyFile(destTrajectoryFile, destTrajectoryFile2, null);
                                File destTrajectoryOrdFile = new File(destTrajectoryFile.getPath());
                                // The ord sibling is found by swapping the extension, so
                                // trajectory_consolidated.ovf maps to trajectory_consolidated.ord,
                                // which is copied as trajectory.ord.
                                destTrajectoryOrdFile = new File(Files.replaceExtension(destTrajectoryOrdFile.getPath(), "ord"));
                                if (destTrajectoryOrdFile.exists()) {
                                    Files.copyFile(destTrajectoryOrdFile, new File(Files.replaceExtension(destTrajectoryFile2.getPath(), "ord")), null);
                                }
                            }
                        }
                    }
                    else {
                        message = Settings.getLanguage("consolidation.error12", "Can't creating the new 'trajectory consolidated' file");
                    }
                    // Any trajectory error becomes one error Status and stops the run before the
                    // image directories are touched.
                    if (message != null) {
                        statusList.add(new Status(ProcessUtil.PROCESS_ERROR, message));
                        return;
                    }
                }
            }
            if (ProcessUtil.shouldStop(progress, statusList)) return;

            // Create the pointcloud_ortho directory
            String label4 = Settings.getLanguage("consolidation.progressbar.message4", "Create 'pointcloud_ortho' directory");
            ProcessUtil.setMonitor(progress, label4);
            // pointcloud_ortho is only created for a new target; replace mode leaves the existing
            // one.
            if (replace==false) {
                ProcessUtil.createPointCloudOrthoDirectory(originDirectory, destDirectory);
            }
            if (ProcessUtil.shouldStop(progress, statusList)) return;

            // Create the panorama directory
            ArrayList<File> originList = ProcessUtil.getRunPanoramaDirectories(originDirectory);
            for (int i=0; i<originList.size(); i++) {
                String label5 = Settings.getLanguage("consolidation.progressbar.message5", "Create 'panorama' directory");
                ProcessUtil.setMonitor(progress, label5);
                File originDir = originList.get(i);
                File newDir = new File(destDirectory, originDir.getName());
                boolean mkdir = true;
                if (!newDir.exists())
                    mkdir = newDir.mkdir();
                if (mkdir) {
                    ProcessUtil.createNewSubDirectories(originDir, newDir, replace, true);

                    // We should create a new empty locations
                    if (replace == true) {
                        // Removes the old locations.ovt first, so the new file is written fresh
                        // rather than found in place.
                        deleteLocationsFile(newDir);
                    }

                    // Make the new locations file
                    String message = copyLocationsAndExecute(originDir, newDir, adjustments, object, panoramaList, progress, replace);
                    if (message != null) {
                        statusList.add(new Status(ProcessUtil.PROCESS_ERROR, message));
                        return;
                    }
                }
            }
            if (ProcessUtil.shouldStop(progress, statusList)) return;

            // Create the planar directory
            originList = ProcessUtil.getRunPlanarDirectories(originDirectory);
            for (int i=0; i<originList.size(); i++) {
                String label5 = Settings.getLanguage("consolidation.progressbar.message6", "Create 'planar' directory");
                ProcessUtil.setMonitor(progress, label5);
                File originDir = originList.get(i);
                File newDir = new File(destDirectory, originDir.getName());
                boolean mkdir = true;
                if (!newDir.exists())
                    mkdir = newDir.mkdir();
                if (mkdir) {
                    ProcessUtil.createNewSubDirectories(originDir, newDir, replace, true);

                    // We should create a new empty locations
                    if (replace == true) {
                        deleteLocationsFile(newDir);
                    }

                    // Make the new locations file
                    String message = copyLocationsAndExecute(originDir, newDir, adjustments, object, planarList, progress, replace);
                    if (message != null) {
                        statusList.add(new Status(ProcessUtil.PROCESS_ERROR, message));
                        return;
                    }
                }
            }
            if (ProcessUtil.shouldStop(progress, statusList)) return;

            // Open point cloud reader
            PointCloudReaderMR pointCloudReader = null;
            if (pointCloudFileName != null) {
                // The reader is opened on the original point cloud file before the target folders
                // are prepared; a null reader stops the run with error23.
                pointCloudReader = ProcessUtil.openPointCloudReader(pointCloudFileName);
                if (pointCloudReader == null) {
                    statusList.add(new Status(ProcessUtil.PROCESS_ERROR, Settings.getLanguage("consolidation.error23", "No point cloud reader created!")));
                    return;
                }
            }

            // Create the pointcloud directory
            try {
            if (pointCloudReader != null) {
                String label6 = Settings.getLanguage("consolidation.progressbar.message7", "Create 'point cloud' directory");
                ProcessUtil.setMonitor(progress, label6);
                File originPointCloud = new File(originDirectory, "pointcloud");
                // Without a pointcloud directory in the original run this step writes nothing, and
                // the reader is closed by the finally block.
                if (originPointCloud.exists()) {
                    File newPointCloud = new File(destDirectory, originPointCloud.getName());
                    boolean mkdir = true;
                    if (!newPointCloud.exists())
                        mkdir = newPointCloud.mkdir();
                    if (mkdir) {
                        // Create consolidated point cloud directory
                        File originDir = project.getPointCloudFileDirectory();
                        File newDir1 = newPointCloud;
                        File originDir2 = originPointCloud;
                        // Only a new target gets the import directory and an empty 'original'
                        // directory. The 'processed' directory is created in both modes if it is
                        // missing.
                        if (replace == false) {
                            // Create the import directory and the 'original' directory
                            ProcessUtil.createPointcloudImportDirectory(originDir2, newDir1);
                            File originalPointCloudDir = new File(newDir1, "original");
                            originalPointCloudDir.mkdir();
                        }
                        File newDir2 = new File(newDir1, "processed");
                        if (!newDir2.exists())
                            newDir2.mkdir();

                        String message = null;
                        if (originDir.exists()) {
                            File destOriginDir = null;
                            // The output location is chosen by path suffix. For example, a point
                            // cloud file under .../pointcloud/processed is written to the new
                            // processed directory, which is emptied first in replace mode; any
                            // other location writes into the new pointcloud directory itself.
                            if (originDir.getPath().endsWith("processed")) {
                                // Processed point cloud, write into the 'processed' directory
                                if (replace == true) {
                                    ProcessUtil.deleteAllFiles(newDir2);
                                }
                                destOriginDir = newDir2;
                            }
                            else {
                                // Original point cloud, copy the write options files
                                ProcessUtil.copyPointcloudWriteOptionsFiles(originDir2, newDir1);
                                if (replace) {
                                    ProcessUtil.deleteAllFilesWithPrefix(newDir1, "point_cloud.opc");
                                }
                                destOriginDir = newDir1;
                            }

                            // Create consolidated point cloud
                            if (destOriginDir.exists()) {
                                // Only the file name is taken from the original opc path, and the
                                // output is placed under that name in the chosen target directory.
                                // A null name gives error13.
                                String destOpcFileName = Project.getRunOpcFile(originDir);
                                File destOpcFile = null;
                                if (destOpcFileName != null) {
                                    destOpcFile = new File(destOpcFileName);
                                }
                                if (destOpcFile != null) {
                                    message = executePointClouds(pointCloudReader, new File(destOriginDir, destOpcFile.getName()), adjustments, object, progress);
                                }
                                else {
                                    message = Settings.getLanguage("consolidation.error13", "Can't found the point cloud file (opc) in the point cloud/processed directory");
                                }
                            }
                            else {
                                message = Settings.getLanguage("consolidation.error14", "Can't creating the new point cloud/processed directory");
                            }
                        }
                        else {
                            // A missing point cloud file directory in the original run is reported
                            // with the same error14 message as a missing target directory.
                            message = Settings.getLanguage("consolidation.error14", "Can't creating the new point cloud/processed directory");
                        }

                        // Close point cloud reader
                        pointCloudReader.close();
                        pointCloudReader = null;
                        if (message != null) {
                            statusList.add(new Status(ProcessUtil.PROCESS_ERROR, message));
                            return;
                        }

                        // Copy the point cloud files
                        if (replace == false) {
                            // The remaining point cloud files are copied only for a new target and
                            // only after the consolidated write has succeeded.
                            ProcessUtil.copyPointcloudFiles(originPointCloud, newPointCloud);
                        }
                    }
                }
            }
            }
            finally {
                if (pointCloudReader != null)
                    pointCloudReader.close();
            }
            if (ProcessUtil.shouldStop(progress, statusList)) return;

            // Create the logging files
            String label8 = Settings.getLanguage("consolidation.progressbar.message8", "Creating logging");
            ProcessUtil.setMonitor(progress, label8);
            // The original run gets a processed log that points to the new project file, and the
            // target gets a consolidated log that points to the original. The import log is
            // carried over only for a new target, and only if the original has one.
            if (replace == false) {
                MappingUtil.writeProcessedLogObject(originDirectory, resource, destProjectFile.getPath());
                ImportLogObject importLogObject = MappingUtil.getImportLogObject(originDirectory);
                MappingUtil.writeConsolidatedLogObject(destDirectory, resource, projectFile.getPath());
                if (importLogObject != null) {
                    MappingUtil.writeImportLogObject(destDirectory, importLogObject);
                }
            }
            else {
                MappingUtil.writeProcessedLogObject(originDirectory, resource, destProjectFile.getPath());
                MappingUtil.writeConsolidatedLogObject(destDirectory, resource, projectFile.getPath());
            }
            if (ProcessUtil.shouldStop(progress, statusList)) return;

            // Create new project
            String label9 = Settings.getLanguage("consolidation.progressbar.message9", "Creating new Mapping Resource");
            ProcessUtil.setMonitor(progress, label9);
            // The new run is registered with the viewer by label and project file path. Any
            // failure here leaves the target directory fully written but unregistered.
            boolean created = ProcessUtil.createRun(viewer, label, destProjectFile, false);
            if (!created) {
                Message.printError("ConsolidateRun", "No new Mapping Resource created!");
                statusList.add(new Status(ProcessUtil.PROCESS_ERROR, Settings.getLanguage("consolidation.error24", "Error while creating new Mapping Resource")));
                return;
            }
            if (ProcessUtil.shouldStop(progress, statusList)) return;

            // Get new project
            String label10 = Settings.getLanguage("consolidation.progressbar.message10", "Checking new Mapping Resource");
            ProcessUtil.setMonitor(progress, label10);
            // The run is looked up again by its project file path, so the following steps work on
            // the viewer's Project instance.
            newProject = viewer.getRun(destProjectFile.getPath());
            if (newProject == null) {
                Message.printError("ConsolidateRun", "No new Mapping Resource found!");
                statusList.add(new Status(ProcessUtil.PROCESS_ERROR, Settings.getLanguage("consolidation.error25", "Error while get the new Mapping Resource")));
                return;
            }
            if (ProcessUtil.shouldStop(progress, statusList)) return;

            // Copy or move the photo images
            if (move==false) {
                String label11 = Settings.getLanguage("consolidation.progressbar.message11", "Copy the photo images");
                ProcessUtil.setMonitor(progress, label11);
                ProcessImageUtil.copyPhotoImages(project, newProject, deletedImageFileList, true, true, progress);
                if (ProcessUtil.shouldStop(progress, statusList)) return;
            }
            else {
                String label11 = Settings.getLanguage("consolidation.progressbar.message12", "Move the photo images");
                ProcessUtil.setMonitor(progress, label11);
                ProcessImageUtil.movePhotoImages(project, newProject, deletedImageFileList, true, true, progress);
                if (ProcessUtil.shouldStop(progress, statusList)) return;
            }

            // Create the simplified trajectory file
            String label12 = Settings.getLanguage("consolidation.progressbar.message13", "Create 'simplified trajectory' directory");
            ProcessUtil.setMonitor(progress, label12);
            // Derived outputs follow one pattern: in replace mode the target's old file or
            // directory is deleted, then it is rebuilt from the original project into the new one.
            if (replace==true)
                ProcessUtil.deleteSimplifiedTrajectoryFile(newProject);
            // Runs while the temporary trajectory.ovf copied above still exists in the new
            // trajectory directory; that copy is deleted right after.
            ProcessUtil.createSimplifiedTrajectoryFile(project, newProject, false);
            // Delete the copied trajectory file and its ord file
            File destTrajectoryDirectory = new File(destDirectory, "trajectory");
            // Removes the temporary trajectory.ovf and its ord file, leaving
            // trajectory_consolidated.ovf as the run's trajectory.
            if (destTrajectoryDirectory.exists()) {
                File destOvfFile = new File(destTrajectoryDirectory, "trajectory.ovf");
                if (destOvfFile.exists()) {
                    Files.deleteFile(destOvfFile, false);
                }
                File destOrdFile = new File(Files.replaceExtension(destOvfFile.getPath(), "ord"));
                if (destOrdFile.exists()) {
                    Files.deleteFile(destOrdFile, false);
                }
            }
            if (ProcessUtil.shouldStop(progress, statusList)) return;

            // Create the new ortho directory
            String label13 = Settings.getLanguage("consolidation.progressbar.message20", "Create 'ortho' directory");
            ProcessUtil.setMonitor(progress, label13);
            // Ortho, dtm and mesh each follow the same pattern: delete in replace mode, then
            // rebuild from the original project.
            if (replace == true)
                ProcessUtil.deleteOrthoDirectory(newProject);
            ProcessUtil.createOrthoFile(project, newProject);
            if (ProcessUtil.shouldStop(progress, statusList)) return;

            // Create the new dtm directory
            String label14 = Settings.getLanguage("consolidation.progressbar.message21", "Create 'dtm' directory");
            ProcessUtil.setMonitor(progress, label14);
            if (replace == true)
                ProcessUtil.deleteDtmDirectory(newProject);
            ProcessUtil.createDtmFile(project, newProject);
            if (ProcessUtil.shouldStop(progress, statusList)) return;

            // Create the new mesh directory
            String label15 = Settings.getLanguage("consolidation.progressbar.message22", "Create 'mesh' directory");
            ProcessUtil.setMonitor(progress, label15);
            if (replace == true)
                ProcessUtil.deleteMeshDirectory(newProject);
            ProcessUtil.createMeshFile(project, newProject);
            if (ProcessUtil.shouldStop(progress, statusList)) return;

            // Create the envelope file
            String label16 = Settings.getLanguage("consolidation.progressbar.message14", "Create 'envelope' directory");
            ProcessUtil.setMonitor(progress, label16);
            // Envelope and metadata follow the same delete-then-rebuild pattern; the next
            // cancellation check comes only after the metadata step.
            if (replace == true) {
                ProcessUtil.deleteEnvelopeFile(newProject);
            }
            ProcessUtil.createEnvelopeFile(project, newProject);

            // Create meta data
            String label17 = Settings.getLanguage("consolidation.progressbar.message15", "Create 'metadata' directory");
            ProcessUtil.setMonitor(progress, label17);
            if (replace == true)
                ProcessUtil.deleteMetaDataFile(newProject);
            ProcessUtil.createMetaDataFile(project, newProject);
            if (ProcessUtil.shouldStop(progress, statusList)) return;

            // Remove or archive the original Mapping Resource, or only inform the catalog
            if (remove==true) {
                String label18 = Settings.getLanguage("consolidation.progressbar.message16", "Remove original Mapping Resource and inform catalog");
                ProcessUtil.setMonitor(progress, label18);
                viewer.removeRun(project.getDeclaration());
            }
            else if (archive==true) {
                String label19 = Settings.getLanguage("consolidation.progressbar.message17", "Archive original Mapping Resource and inform catalog");
                ProcessUtil.setMonitor(progress, label19);
                viewer.archive(project.getDeclaration(), true);
            }
            else {
                String label20 = Settings.getLanguage("consolidation.progressbar.message18", "Inform catalog for original Mapping Resource");
                ProcessUtil.setMonitor(progress, label20);
                viewer.informCatalogListener(project);
            }

            // Inform the catalog of the new Mapping Resource
            String label21 = Settings.getLanguage("consolidation.progressbar.message19", "Inform catalog for new Mapping Resource");
            ProcessUtil.setMonitor(progress, label21);
            // The new run is announced to the catalog last, after the original run has been
            // removed, archived or announced.
            viewer.informCatalogListener(newProject);
        }
        catch (Exception e) {
            // The error is logged with its exception and added as error26; no cleanup of the
            // partial target is done.
            Message.printError("ConsolidateRun", e, "Error while executing");
            statusList.add(new Status(ProcessUtil.PROCESS_ERROR, Settings.getLanguage("consolidation.error26", "Error while executing")));
        }
    }
}
