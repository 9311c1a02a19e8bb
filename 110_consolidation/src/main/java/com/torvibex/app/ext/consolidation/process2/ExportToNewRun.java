/*
 * Builds a new run directory from an existing run's files, either by merging several projects
 * (catalog list) or by cutting one project down to a time window (segment). Both public process
 * methods first call createExportDirectories, which mirrors the source run's subdirectories into
 * the target. Later steps test whether those target subdirectories exist to decide what to
 * produce, so a folder not created there is skipped. The catalog path collects location and point
 * cloud files from every declaration and merges them; the segment path clips trajectory, locations
 * and point cloud through one TAdjustment. Both then copy the project file in, load it, write
 * photos, simplified trajectory and envelope, and delete the copy. Errors go into the StatusList,
 * and ProcessUtil.shouldStop is checked between stages.
 */
package com.torvibex.app.ext.consolidation.process2;

import com.torvibex.app.ext.mapping.util.MappingUtil;
import com.torvibex.app.ext.panorama.project.Project;
import com.torvibex.app.ext.panorama.publics.IPanoramaViewer;
import com.torvibex.app.ext.panorama.service.ServerProject;
import com.torvibex.app.ext.panorama.trajectory.SimplifiedTrajectory;
import com.torvibex.app.ext.panorama.util.consolidation.RemovedDataSet;
import com.torvibex.app.ext.publisher.declaration.ProjectDeclaration;
import com.torvibex.orbit.core.dataset.StreamDataSet;
import com.torvibex.orbit.core.dataset.WrapperStreamDataSet;
import com.torvibex.orbit.core.dataset.transform.MergedStreamDataSet;
import com.torvibex.orbit.core.object.spatial.SpatialArea;
import com.torvibex.orbit.system.client.I_DataSet;
import com.torvibex.orbit.system.client.OrbitClientFactory;
import com.torvibex.orbit.system.dataset.descriptor.coordinate.DataSetCRS;
import com.torvibex.orbitx.pointcloud.model.PointCloudProvider;
import com.torvibex.orbitx.pointcloud.model.ReadRequest;
import com.torvibex.orbitx.pointcloud.tool.trajectory.OPCTrajectory;
import com.torvibex.orbitx.pointcloud.tool.trajectory.TAdjustment;
import com.torvibex.orbitx.pointcloud.tool.trajectory.TAdjustments;
import com.torvibex.orbitx.pointcloud.util.GroupReader;
import com.torvibex.orbitx.pointcloud.util.StandardProvider;
import com.torvibex.orbitx.pointcloud.util.StandardWriters;
import com.torvibex.tool.Files;
import com.torvibex.tool.document.Document;
import com.torvibex.tool.io.FileMonitor;
import com.torvibex.tool.io.FileSystem;
import com.torvibex.tool.mapping.MoMaNames;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.progress.ProgressMonitor;
import com.torvibex.tool.status.Code;
import com.torvibex.tool.status.StatusList;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Properties;
import java.util.Set;

/**
 * Holds no state: the class has no fields and every method is static, so data moves only through
 * parameters, the shared accumulators passed in, and the files on disk.
 */
public class ExportToNewRun {
    /**
     * Mirrors the source run's layout into the target by creating same-named folders for envelope,
     * panorama1, trajectory, trajectory_simplified, pointcloud and every image-planar folder found
     * in the source. Each folder is created only when its source folder exists. The trajectory
     * folder is also created only when isTrajectory is true: the catalog process passes false and
     * the segment process passes true. Returns false only when an exception is thrown; mkdir
     * results are not checked, so a folder that already exists is simply reused.
     */
    private static boolean createExportDirectories(
        File sourceDirectory,
        File targetRunStructureDirectory,
        Properties parameters,
        boolean isTrajectory) {
        boolean ok;

        try {
            ok = true;

            File sourceTemp;
            File targetTemp;


            if (ok) {
                //create run structure directory
                targetRunStructureDirectory.mkdir();

                //-----
                // Make envelope directory
                //-----
                sourceTemp = new File(sourceDirectory, "envelope");
                // Each block follows the same pattern. It builds the target folder from the source
                // folder's name, creates it, and then calls ProcessUtil.copyOrdAndOlgFiles with
                // that folder's main data file name.
                if (ok && sourceTemp.exists()) {
                    targetTemp = new File(targetRunStructureDirectory, "envelope");
                    targetTemp.mkdir();

                    File outputTempDirectory = targetTemp;
                    File runTempDirectory = sourceTemp;
                    ProcessUtil.copyOrdAndOlgFiles("envelope.ovf", runTempDirectory, outputTempDirectory);
                }

                //-----
                //make location/panorama1/... directories
                //-----
                sourceTemp = new File(sourceDirectory, "panorama1");
                if (ok && sourceTemp.exists()) {
                    targetTemp = new File(targetRunStructureDirectory, "panorama1");
                    targetTemp.mkdir();

                    ProcessUtil.copyOrdAndOlgFiles("locations.ovt", sourceTemp, targetTemp);
                    // The panorama and planar folders also go through
                    // createOriginalAndProcessedDirectories with both trailing flags true. The
                    // pointcloud call below passes false for both of them.
                    ProcessUtil.createOriginalAndProcessedDirectories(true, sourceTemp, targetTemp, parameters, true, true);
                }

                //-----
                //make trajectory/... directories (without trajectory_simplified.ovt)
                //-----
                sourceTemp = new File(sourceDirectory, "trajectory");

                if (ok && isTrajectory && sourceTemp.exists()) {
                    targetTemp = new File(targetRunStructureDirectory, "trajectory");
                    targetTemp.mkdir();

                    // The trajectory file name is taken from Project.getTrajectoryFile on the run
                    // directory, not from a fixed name. Nothing is copied for this folder when
                    // that file is missing, but the empty target folder is still created.
                    File trajectoryFile = Project.getTrajectoryFile(sourceDirectory);
                    if (trajectoryFile.exists()) {
                        ProcessUtil.copyOrdAndOlgFiles(trajectoryFile.getName(), sourceTemp, targetTemp);
                    }
                }

                //-----
                //make trajectory_simplified directory
                //-----
                sourceTemp = new File(sourceDirectory, "trajectory_simplified");
                if (ok && sourceTemp.exists()) {
                    targetTemp = new File(targetRunStructureDirectory, "trajectory_simplified");
                    targetTemp.mkdir();

                    ProcessUtil.copyOrdAndOlgFiles("trajectory_simplified.ovt", sourceTemp, targetTemp);
                }

                //-----
                //make pointcloud/... directories (without point_cloud.opc)
                //-----
                sourceTemp = new File(sourceDirectory, "pointcloud");
                if (ok && sourceTemp.exists()) {
                    targetTemp = new File(targetRunStructureDirectory, "pointcloud");
                    targetTemp.mkdir();

                    ProcessUtil.copyOrdAndOlgFiles("point_cloud.opc", sourceTemp, targetTemp);
                    ProcessUtil.createOriginalAndProcessedDirectories(true, sourceTemp, targetTemp, parameters, false, false);
                }

                //-----
                //make PANORAMA.../ and IMAGE.../ directories
                //-----
                File[] files = sourceDirectory.listFiles();
                for (int i=0; i<files.length; i++) {
                    sourceTemp = files[i];
                    // Every entry that MappingUtil.isImagePlanarDirectory accepts is treated like
                    // panorama1, under its own name. For example, a source folder IMAGE01 becomes
                    // targetRunStructureDirectory/IMAGE01.
                    if (ok && MappingUtil.isImagePlanarDirectory(sourceTemp)) {
                        targetTemp = new File(targetRunStructureDirectory, sourceTemp.getName());
                        targetTemp.mkdir();

                        ProcessUtil.copyOrdAndOlgFiles("locations.ovt", sourceTemp, targetTemp);
                        ProcessUtil.createOriginalAndProcessedDirectories(true, sourceTemp, targetTemp, parameters, true, true);
                    }
                }
            }
        } catch (Exception e) {
            // The exception is only logged. The caller sees false and reports a single generic
            // status.
            Message.printError("ExportToNewRun", e, "Create target directories and files.");
            ok = false;
        }
        return ok;
    }

    /**
     * Adds one source project's files to accumulators that are shared across calls. Its
     * point_cloud.opc goes to opcFileList, and the location files of each matching panorama and
     * planar folder go to locationMap through ProcessUtil.addLocationFile. The catalog process
     * calls it once per declaration, so the lists grow across projects. Folders are chosen by what
     * the output directory already contains, and each one is looked up by name in the source. On a
     * stop request it returns early, leaving the collection partial; the caller checks shouldStop
     * again before merging.
     */
    private static void collectSourceFiles(
        File run0Directory,
        File outputDirectory,
        HashMap<String, ArrayList<File>> locationMap,
        ArrayList<File> opcFileList,

        ProgressMonitor monitor,
        StatusList statusList) throws Exception {

        if (ProcessUtil.shouldStop(monitor, statusList)) {
            return;
        }

        File targetTemp;
        File runTemp;

        //-----
        // Collect point cloud file
        //-----
        targetTemp = new File(outputDirectory, "pointcloud");
        // The point cloud is collected only when the target has a pointcloud folder, the source
        // has one, and the source folder holds point_cloud.opc. Missing pieces are skipped
        // silently.
        if (targetTemp.exists()) {
            runTemp = new File(run0Directory, "pointcloud");
            if (runTemp.exists()) {
                File opcFile = new File(runTemp, "point_cloud.opc");
                if (opcFile.exists()) {
                    Message.print("ExportToNewRun", "Add point cloud file : " + opcFile.getPath());
                    opcFileList.add(opcFile);
                }
            }
        }

        //-----
        // Collect location files from panorama directories
        //-----
        if (ProcessUtil.shouldStop(monitor, statusList)) {
            return;
        }

        // Iterates the target's panorama folders, not the source's. For example, a target folder
        // panorama1 makes it look for run0Directory/panorama1, and a source without that folder
        // contributes nothing.
        ArrayList<File> runDirectories = ProcessUtil.getRunPanoramaDirectories(outputDirectory, false);
        for (int i=0; i<runDirectories.size(); i++) {
            File runDirectory = runDirectories.get(i);
            runTemp = new File(run0Directory, runDirectory.getName());

            if (runTemp.exists()) {
                ProcessUtil.addLocationFile(runTemp, locationMap);
            }
        }

        //-----
        // Collect location files from image-planar directories
        //-----
        if (ProcessUtil.shouldStop(monitor, statusList)) {
            return;
        }

        runDirectories = ProcessUtil.getRunPlanarDirectories(outputDirectory, false);
        for (int i=0; i<runDirectories.size(); i++) {
            File runDirectory = runDirectories.get(i);
            runTemp = new File(run0Directory, runDirectory.getName());

            if (runTemp.exists()) {
                ProcessUtil.addLocationFile(runTemp, locationMap);
            }
        }
    }

    /**
     * Clips the locations of every panorama folder present in the target from the same-named
     * source folder, in list order. It stops at the first failure, adds one error status and
     * returns false, so later folders are left unprocessed. Exceptions from listing the folders
     * are not caught here and propagate to the caller.
     */
    private static boolean executePanoramas(
        File run0Directory,
        File outputDirectory,
        TAdjustment adjustement,
        SpatialArea fenceArea,
        Properties parameters,

        ProgressMonitor monitor,
        StatusList statusList) throws Exception {
        File run0Temp;
        File outputTemp;

        ArrayList<File> runDirectories = ProcessUtil.getRunPanoramaDirectories(outputDirectory, false);
        for (int i=0; i<runDirectories.size(); i++) {
            File runDirectory = runDirectories.get(i);
            run0Temp = new File(run0Directory, runDirectory.getName());
            outputTemp = runDirectory;

            // executeLocations returns false when an exception escapes it or clipLocationFile
            // fails. Errors inside clipLocationFile are logged there.
            boolean ok = ExportToNewRun.executeLocations(run0Temp, adjustement, fenceArea, outputTemp, parameters, monitor);
            if (!ok) {
                statusList.add(ProcessUtil.getErrorStatus("Error while executing locations (panorama)"));
                return false;
            }
        }

        return true;
    }

    /**
     * Same loop as executePanoramas, over the planar folders of the target. The only difference is
     * the text of the status message added on failure.
     */
    private static boolean executePlanars(
        File run0Directory,
        File outputDirectory,
        TAdjustment adjustement,
        SpatialArea fenceArea,

        Properties parameters,
        ProgressMonitor monitor,
        StatusList statusList) throws Exception {
        File run0Temp;
        File outputTemp;

        // Only folders that createExportDirectories made in the target are visited, and each is
        // matched to its source by name.
        ArrayList<File> runDirectories = ProcessUtil.getRunPlanarDirectories(outputDirectory, false);
        for (int i=0; i<runDirectories.size(); i++) {
            File runDirectory = runDirectories.get(i);
            run0Temp = new File(run0Directory, runDirectory.getName());
            outputTemp = runDirectory;

            boolean ok = ExportToNewRun.executeLocations(run0Temp, adjustement, fenceArea, outputTemp, parameters, monitor);
            if (!ok) {
                statusList.add(ProcessUtil.getErrorStatus("Error while executing locations (planar)"));
                return false;
            }
        }

        return true;
    }

    /**
     * For every key with at least one source file, merges those location datasets into one file in
     * outputDirectory/key. When sourceAndTargetPathMap is null, the opened source datasets are
     * merged directly. Otherwise each source is first rewritten into a temporary dataset whose
     * models come from ProcessUtil.createImageSubDirs, those temporary files are merged, and they
     * are deleted afterwards. The merged result may then be clipped to the fence. Failures are
     * only logged; nothing is returned or added to a status list. HashMap key order is
     * unspecified, so the order in which folders are processed can vary between runs.
     */
    private static void mergeLocations(
        File outputDirectory,
        SpatialArea fenceArea,
        Properties parameters,
        HashMap<String, ArrayList<File>> locationsMap,
        HashMap<String, String> sourceAndTargetPathMap,
        ArrayList<Project> projects,

        ProgressMonitor monitor) throws Exception {
        ArrayList<File> sourceFileList;
        ArrayList<I_DataSet> sourceDataSetList;
        File sourceLocationFile;
        I_DataSet sourceLocationDataSet;

        File tempFile;
        File mergeDirectory;


        Set<String> keys = locationsMap.keySet();
        for (String key: keys) {
            sourceFileList = locationsMap.get(key);

            // Keys that map to a null or empty list are skipped, so they produce no locations
            // file.
            if (sourceFileList != null && sourceFileList.size() != 0) {
                mergeDirectory = new File(outputDirectory, key); //Panorama02 or Planar01 ...

                //-------
                // define locations file
                //-------
                String vectorExtension = ConsolidationParameters.getVectorFormat(parameters);
                Message.print("ExportToNewRun", "Vector extension is : " + vectorExtension);
                File targetLocationFile = new File(mergeDirectory, "locations.ovt");

                // The write target is locations.ovt after ProcessUtil.checkExtension has applied
                // the configured vector format to it. The plain locations.ovt path is kept
                // separately for the extra shp case below.
                File targetLocationVectorFile = ProcessUtil.checkExtension(targetLocationFile, vectorExtension);

                //-------
                // fill and open source location file (merging list) each iteration
                //-------
                sourceDataSetList = new ArrayList<I_DataSet>();
                ArrayList<File> memoryFiles = new ArrayList<File>();

                //-------
                // fill source location list (for merging)
                //-------
                for (int i=0; i<sourceFileList.size(); i++) {
                    sourceLocationFile = sourceFileList.get(i);

                    // Every source file is opened even in the image sub-directory case, because
                    // its dataset is handed to createImageSubDirs as input.
                    sourceLocationDataSet = OrbitClientFactory.openDataSet(sourceLocationFile.getPath());

                    if (sourceAndTargetPathMap == null) {
                        sourceDataSetList.add(sourceLocationDataSet);
                    } else {
                        String[] labels = Files.split3(sourceLocationFile.getPath());
                        // The temporary dataset is placed in the merge folder. Its name is
                        // image_sub_dir_ followed by the second and third parts that Files.split3
                        // returns for the source path.
                        tempFile = new File(mergeDirectory, "image_sub_dir_" + labels[1] + labels[2]);
                        I_DataSet dataSet = OrbitClientFactory.openDataSet(tempFile.getPath());
                        dataSet.setModels(ProcessUtil.createImageSubDirs(sourceLocationFile, sourceAndTargetPathMap, projects, sourceLocationDataSet));
                        // Saving is needed because the merge reads this dataset from its file. The
                        // file is also recorded in memoryFiles so the cleanup loop below removes
                        // it.
                        dataSet.save();

                        sourceDataSetList.add(dataSet);
                        Message.print("ExportToNewRun", "Add memory file " + tempFile.getPath());
                        memoryFiles.add(tempFile);
                    }
                }

                //-------
                // write merge locations (File or MemoryFile)
                //-------
                Message.print("ExportToNewRun", "Merging " + sourceDataSetList.size() + " locations");

                // toArray into a StreamDataSet array requires every opened dataset to be a
                // StreamDataSet. Otherwise it throws ArrayStoreException, which leaves this
                // method.
                MergedStreamDataSet mergedDataSet = new MergedStreamDataSet(sourceDataSetList.toArray(new StreamDataSet[0]));
                StatusList status = OrbitClientFactory.writeDataSet(targetLocationVectorFile.getPath(), new WrapperStreamDataSet(mergedDataSet));
                // An empty status list from writeDataSet means the write succeeded; any entry
                // counts as a failure and is only logged.
                if (status.size()==0) {
                    Message.print("ExportToNewRun", "Creating location dataset is successfully");
                    //-----
                    // clipping location file
                    //-----
                    if (fenceArea != null) {
                        // Clipping runs in place on the file just written, using the CRS read back
                        // from that file.
                        String targetLocationCRS = DataSetCRS.getResourceCRS(targetLocationVectorFile.getPath());
                        ProcessUtil.clippingDataSetFile(targetLocationVectorFile, targetLocationCRS, fenceArea, monitor);
                    }

                    //-----
                    // with shapefile format, also write the ovt location file
                    //-----
                    if (vectorExtension.equals("shp")) {

                        // With the shp format, the same sources are merged a second time into the
                        // plain locations.ovt, so both files exist. A new MergedStreamDataSet is
                        // built for this instead of reusing the first one. At the end of the
                        // catalog process, deleteOvtFiles removes locations.ovt from the target's
                        // image folders again in this format.
                        Message.print("ExportToNewRun", "Merging " + sourceDataSetList.size() + " locations (OVT)");

                        MergedStreamDataSet mergedDataSet2 = new MergedStreamDataSet(sourceDataSetList.toArray(new StreamDataSet[0]));
                        status = OrbitClientFactory.writeDataSet(targetLocationFile.getPath(), new WrapperStreamDataSet(mergedDataSet2));
                        if (status.size()==0) {
                            Message.print("ExportToNewRun", "Creating location dataset is successfully (OVT)");

                            //-----
                            // clipping location file
                            //-----
                            if (fenceArea != null) {
                                String targetLocationCRS = DataSetCRS.getResourceCRS(targetLocationFile.getPath());
                                ProcessUtil.clippingDataSetFile(targetLocationFile, targetLocationCRS, fenceArea, monitor);
                            }

                            mergedDataSet2.close();
                        } else {
                            Message.printError("ExportToNewRun", "Error while creating location dataset (OVT)");
                            mergedDataSet2.close();
                        }
                    }

                    // Each merged dataset is closed on both its success and its error branch
                    // before the temporary files are removed.
                    mergedDataSet.close();
                } else {
                    Message.printError("ExportToNewRun", "Error while creating location dataset");
                    mergedDataSet.close();
                }

                //-----
                // remove memory-files (using released file before removing)
                //-----
                for (int i=0; i<memoryFiles.size(); i++) {
                    tempFile = memoryFiles.get(i);
                    if (tempFile.exists()) {
                        ProcessUtil.releaseFile(tempFile);
                        tempFile.delete();
                    }
                }
            }
        }
    }

    //-----
    // Merging, Clipping, and Writing point cloud
    //-----
    private static void mergePointClouds(
        File outputDirectory,
        ArrayList<File> pointCloudFiles,
        Properties parameters,
        Properties pointCloudProperties,
        SpatialArea fenceArea,

        ProgressMonitor monitor) throws Exception {
        //-----
        // Merging point cloud files
        //-----
        if (pointCloudFiles.size() != 0) {
            // Output is produced only for the point cloud type "process". Any other type leaves
            // the target pointcloud folder as createExportDirectories made it. An empty file list
            // produces only a warning.
            String pointCloudType = ConsolidationParameters.getPointCloudType(parameters);
            Message.print("ExportToNewRun", "Point Cloud type : " + pointCloudType);

            if (pointCloudType.equals("process")) {
                File mergeDirectory = new File(outputDirectory, "pointcloud");
                File targetOpcFile = new File(mergeDirectory, "point_cloud.opc");
                // The CRS comes from the target point_cloud.opc path inside the output pointcloud
                // folder, not from any of the source files. It is used both for clipping and for
                // writing.
                String sourceCRS = DataSetCRS.getResourceCRS(targetOpcFile.getPath());

                ArrayList<String> list = new ArrayList<String>();
                File file;

                //-----
                // Collect all point cloud files
                //-----
                for (File pointCloudFile : pointCloudFiles) {
                    file = pointCloudFile;
                    Message.print("ExportToNewRun", "Add source-file " + file.getPath() + " to the list");
                    list.add(file.getPath());
                }

                String[] array = list.toArray(new String[0]);
                Message.print("ExportToNewRun", "Merging " + array.length + " point clouds");

                //-----
                // Define new point cloud file (output file)
                //-----
                File mergePointCloudFile = ProcessUtil.checkExtension(targetOpcFile, ConsolidationParameters.getPointCloudFormat(parameters));

                // write PointcloudWriteOptions file
                ProcessUtil.writePointcloudWriteOptionsFiles(targetOpcFile, pointCloudProperties);

                if (pointCloudProperties != null) {
                    Message.print("ExportToNewRun", "Write point cloud options are : " + pointCloudProperties.toString());
                } else {
                    Message.print("ExportToNewRun", "No write point cloud options!");
                }
                Message.print("ExportToNewRun", "The merge point cloud file is " + mergePointCloudFile.getPath());

                //-----
                // Calculate (merging), Clipping (by fence), and Save merged point cloud file
                //-----
                if (fenceArea != null) {
                    Message.print("ExportToNewRun", "Write point cloud (fence)");

                    // Fence case: one GroupReader over all source paths is wrapped by a clipping
                    // provider, and only the points inside fenceArea are written. The finally
                    // block closes the reader even if writing throws.
                    GroupReader groupReader = ProcessUtil.getGroupReader(array);
                    try {
                    PointCloudProvider provider = ProcessUtil.getClippingPointCloudProvider(groupReader, sourceCRS, fenceArea);
                    if (provider != null) {
                        Message.print("ExportToNewRun", "We have area clip provider!");

                        // A null Code means success. A non-null Code is only logged, here with
                        // Message.print rather than printError, and is not reported to the caller.
                        Code code = StandardWriters.writeFile(
                            mergePointCloudFile.getPath(),
                            sourceCRS,
                            provider,
                            pointCloudProperties,
                            monitor);

                        if (code == null) {
                            Message.print("ExportToNewRun", "Creating Point Cloud is successfully");
                        } else {
                            Message.print("ExportToNewRun", "Error while creating Point Cloud : '" + code.getDescription() + "'");
                        }

                        provider.close();
                    } else {
                        Message.printError("ExportToNewRun", "No area clip provider created!");
                    }
                    } finally {
                        if (groupReader != null) groupReader.close();
                    }
                } else {
                    Message.print("ExportToNewRun", "Write point cloud (whole)");

                    // Without a fence, every source file is read with its geometry and attributes
                    // and written as one merged cloud into mergePointCloudFile.
                    PointCloudProvider provider = StandardProvider.create(array,
                        ReadRequest.getGeometryAndAttributes());

                    Code code = StandardWriters.writeFile(
                        mergePointCloudFile.getPath(),
                        sourceCRS,
                        provider,
                        pointCloudProperties,
                        monitor);

                    if (code == null) {
                        Message.print("ExportToNewRun", "Creating Point Cloud is successfully");
                    } else {
                        Message.printError("ExportToNewRun", "Error while creating Point Cloud '" + code.getDescription() + "'");
                    }

                    provider.close();
                }
            }
        } else {
            // no source point cloud
            Message.printWarning("ExportToNewRun", "No source point cloud files!");
        }
    }

    /**
     * Works only when the target has a trajectory_simplified folder; without it, nothing changes.
     * It rebuilds the simplified trajectory from the given project, which both process methods
     * load from the project file copied into the target. The resulting file is then passed to
     * changeVectorExtension with the flag false.
     */
    private static void createSimplifiedTrajectoryFile(File outputDirectory, Project project, Properties parameters, ProgressMonitor monitor) throws Exception {
        File directory;

        directory = new File(outputDirectory, "trajectory_simplified");
        if (directory.exists()) { //no simplified directory -> no change
            SimplifiedTrajectory.createSimplifiedTrajectory(project, monitor);

            File file = new File(outputDirectory, Project.getSimplifiedTrajectoryFileName());
            if (file.exists()) {
                ProcessUtil.changeVectorExtension(file, parameters, false);
            }
        }
    }

    /**
     * Writes the part of the source trajectory kept by a TAdjustments built from the adjustment
     * into targetFileName. RemovedDataSet.remove is called with false here, while locations pass
     * true. With a fence, the written file is then clipped in place using its own CRS. Any
     * exception is logged and becomes a false return.
     */
    private static boolean clipTrajectoryFile(
        TAdjustment adjustement,
        SpatialArea fenceArea,
        String sourceFileName,
        String targetFileName,

        ProgressMonitor monitor) {
        try {
            if (fenceArea == null) {
                Message.print("ExportToNewRun", "Remove part of trajection file (without fence)");

                TAdjustments calculater = new TAdjustments(adjustement);
                RemovedDataSet.remove(calculater, sourceFileName, targetFileName, false, monitor);
            } else {
                Message.print("ExportToNewRun", "Remove part of trajectory file (with fence)");

                TAdjustments calculater = new TAdjustments(adjustement);
                File file = new File(targetFileName);

                RemovedDataSet.remove(calculater, sourceFileName, targetFileName, false, monitor);

                String targetCRS = DataSetCRS.getResourceCRS(file.getPath());
                ProcessUtil.clippingDataSetFile(file, targetCRS, fenceArea, monitor);
            }
        } catch (Exception e) {
            Message.printError("ExportToNewRun", e, "Error while executing trajectory");
            return false;
        }

        return true;
    }

    /**
     * Finds the source trajectory with Project.getTrajectoryFile2 inside the given folder; the
     * segment process passes run0Directory/trajectory. The target is always named trajectory.ovf.
     * When the source file is missing, nothing is written and the method still returns true.
     */
    private static boolean executeTrajectories(
        File sourceDirectory,
        TAdjustment adjustement,
        SpatialArea fenceArea,

        File targetDirectory,
        Properties parameters,
        ProgressMonitor monitor) {

        try {
            //------
            // Special management (we known the name of the trajectory 'trajectory.ovf')
            //------
            File sourceFile = Project.getTrajectoryFile2(sourceDirectory);
            if (sourceFile.exists()) {
                File targetFile = new File(targetDirectory, "trajectory.ovf");

                // Errors of clipTrajectoryFile are logged inside, and this method then returns
                // false.
                if (!clipTrajectoryFile(adjustement, fenceArea, sourceFile.getPath(), targetFile.getPath(), monitor)) {
                    return false;
                }

                // The clipped file goes to changeVectorExtension with false, the same flag used
                // for the envelope and the simplified trajectory; location files use true.
                ProcessUtil.changeVectorExtension(targetFile, parameters, false);
            }

        } catch (Exception e) {
            Message.printError("ExportToNewRun", e, "Error while executing trajectories");
            return false;
        }

        return true;
    }

    /**
     * Same two branches as clipTrajectoryFile, but RemovedDataSet.remove gets true and the log
     * texts name the location file. Exceptions are logged here, so callers only see the false
     * result.
     */
    private static boolean clipLocationFile(
        TAdjustment adjustement,
        SpatialArea fenceArea,
        String sourceFileName,
        String targetFileName,

        ProgressMonitor monitor) {
        try {
            if (fenceArea == null) {
                Message.print("ExportToNewRun", "Remove part of location file (without fence)");

                TAdjustments calculater = new TAdjustments(adjustement);
                RemovedDataSet.remove(calculater, sourceFileName, targetFileName, true, monitor);
            } else {
                Message.print("ExportToNewRun", "Remove part of location file (with fence)");

                TAdjustments calculater = new TAdjustments(adjustement);
                File file = new File(targetFileName);

                RemovedDataSet.remove(calculater, sourceFileName, targetFileName, true, monitor);

                String targetCRS = DataSetCRS.getResourceCRS(file.getPath());
                ProcessUtil.clippingDataSetFile(file, targetCRS, fenceArea, monitor);
            }
        } catch (Exception e) {
            Message.printError("ExportToNewRun", e, "Error while executing location");
            return false;
        }

        return true;
    }

    /**
     * Both source and target use the fixed name locations.ovt. A folder without that file is
     * skipped and still counts as success. This is why executePanoramas and executePlanars fail
     * only on a real clipping or extension error.
     */
    private static boolean executeLocations(
        File sourceDirectory,
        TAdjustment adjustement,
        SpatialArea fenceArea,

        File targetDirectory,
        Properties parameters,
        ProgressMonitor monitor) {

        try {
            //------
            // Special management (we known the name of the location 'locations.ovt')
            //------
            File sourceFile = new File(sourceDirectory, "locations.ovt");
            if (sourceFile.exists()) {
                File targetFile = new File(targetDirectory, "locations.ovt");
                if (!clipLocationFile(adjustement, fenceArea, sourceFile.getPath(), targetFile.getPath(), monitor)) {
                    return false;
                }

                // Location files pass true to changeVectorExtension, unlike the trajectory,
                // envelope and simplified trajectory files.
                ProcessUtil.changeVectorExtension(targetFile, parameters, true);
            }

        } catch (Exception e) {
            Message.printError("ExportToNewRun", e, "Error while executing locations");
            return false;
        }

        return true;
    }

    /**
     * Keeps the points between startTime and stopTime. Without a fence, OPCTrajectory.clipPart
     * writes straight to targetFile and a null Code means success. With a fence, clipPart first
     * writes a temporary file beside the target, which a clipping provider then reads and writes
     * to targetFile. For example, target memory_point_cloud.opc uses the temporary file
     * clipping_memory_point_cloud.opc. Every failure is returned as false, and exceptions are
     * logged.
     */
    private static boolean clipPointCloud(
        File sourceFile,
        double startTime,
        double stopTime,
        boolean removePart,
        SpatialArea fenceArea,
        File targetFile,

        Properties properties,
        ProgressMonitor monitor) {
        try {
            Code code;

            if (fenceArea == null) {
                Message.print("ExportToNewRun", "Clip part of point cloud (without fence)");

                code = OPCTrajectory.clipPart(
                    sourceFile.getPath(), startTime, stopTime, false,
                    targetFile.getPath(), properties, monitor);

                if (code == null) {
                    return true;
                } else {
                    return false;
                }
            }

            //------
            // Clip adjustment ...
            //------
            Message.print("ExportToNewRun", "Clip part of point cloud (with fence)");

            // The temporary file shares the target's folder, so it is created wherever the caller
            // places targetFile.
            File tempFile = new File(targetFile.getParentFile(), "clipping_" + targetFile.getName());

            code = OPCTrajectory.clipPart(
                sourceFile.getPath(), startTime, stopTime, false,
                tempFile.getPath(), properties, monitor);

            if (code == null) {
                //------
                // clipping
                //------
                String[] files = {tempFile.getPath()};
                // The clipping CRS is read from the original source file, not from the temporary
                // file that is being read.
                String sourceCRS = DataSetCRS.getResourceCRS(sourceFile.getPath());
                Message.print("ExportToNewRun", "Target CRS for area clip provider is " + sourceCRS);

                GroupReader groupReader = ProcessUtil.getGroupReader(files);
                PointCloudProvider provider = ProcessUtil.getClippingPointCloudProvider(groupReader, sourceCRS, fenceArea);
                if (provider != null) {
                    Message.print("ExportToNewRun", "We have area clip provider!");

                    code = StandardWriters.writeFile(
                        targetFile.getPath(),
                        sourceCRS,
                        provider,
                        properties,
                        monitor);

                    if (code == null) {
                        Message.print("ExportToNewRun", "Creating Point Cloud is successfully");
                    } else {
                        Message.printError("ExportToNewRun", "Error while creating Point Cloud : '" + code.getDescription() + "'");
                    }

                    provider.close();
                    groupReader.close();
                } else {
                    // When no clipping provider can be built, the reader is closed and the
                    // temporary files are removed before returning false.
                    Message.printError("ExportToNewRun", "No area clip provider created!");
                    if (groupReader != null) groupReader.close();
                    ProcessUtil.delete3Files(tempFile);
                    return false;
                }

                // ProcessUtil.delete3Files is given the temporary file after both a successful and
                // a failed write.
                ProcessUtil.delete3Files(tempFile);

                // The write result is checked only after the temporary file is removed, so a
                // failed write still cleans up before returning false.
                if (code != null) {
                    return false;
                }
            } else {
                Message.printError("ExportToNewRun", "Error while clipping temp Point Cloud : '" + code.getDescription() + "'");
                return false;
            }
        } catch (Exception e) {
            Message.printError("ExportToNewRun", e, "Error while executing point cloud");
            return false;
        }

        return true;
    }

    /**
     * Runs only when the target has an envelope folder. It asks the project to check its envelope
     * with true, then passes envelope.ovf to changeVectorExtension with false when that file
     * exists.
     */
    private static void createEnvelope(File outputDirectory, Project project, Properties parameters) throws Exception {
        File directory = new File(outputDirectory, "envelope");
        File file;

        if (directory.exists()) {
            project.checkEnvelope(true);

            file = new File(directory, "envelope.ovf");
            if (file.exists()) {
                ProcessUtil.changeVectorExtension(file, parameters, false);
            }
        }
    }

    /**
     * Runs only for the shp vector format. For every entry of the project directory that
     * MappingUtil.isImageDirectory accepts, it releases locations.ovt from FileMonitor and then
     * deletes it, so only the format-converted file remains. The delete result is only logged. An
     * unlistable directory makes listFiles return null, and the resulting exception propagates.
     */
    private static void deleteOvtFiles(Project project, Properties parameters) throws Exception {
        String vectorExtension = ConsolidationParameters.getVectorFormat(parameters);
        if (vectorExtension.equals("shp")) { //remove unnecessary ovt file
            Message.print("ExportToNewRun", "Try to delete the ovt files (locations), because we have SHP format (vector)");

            File projectDirectory = project.getProjectDirectory();
            File[] files = projectDirectory.listFiles();

            Message.print("ExportToNewRun", "Number of directories : " + files.length);
            for (int i=0; i<files.length; i++) {
                File directory = files[i];

                if (MappingUtil.isImageDirectory(directory)) {
                    Message.print("ExportToNewRun", "Name image directory : " + directory.getName());

                    File file = new File(directory, "locations.ovt");
                    if (file.exists()) {
                        Message.print("ExportToNewRun", "Delete file : " + file.getPath() + " (retain shp file)");
                        FileMonitor.releaseFile(file.getPath());
                        boolean ok = FileSystem.deleteFile(file.getPath());
                        Message.print("ExportToNewRun", "Deleted? " + ok);
                    }
                }
            }
        }
    }

    /**
     * Runs for the shp and ovt formats. It scans every entry but acts only on one named exactly
     * envelope, deleting its envelope.ovf after releasing it from FileMonitor, so the converted
     * envelope file remains.
     */
    private static void deleteOvfFiles(Project project, Properties parameters) throws Exception {
        String vectorExtension = ConsolidationParameters.getVectorFormat(parameters);
        if (vectorExtension.equals("shp") || vectorExtension.equals("ovt")) { //remove unnecessary ovf file (envelope)
            Message.print("ExportToNewRun", "Try to delete the ovf files (envelope), because we have SHP/OVT format (vector)");

            File projectDirectory = project.getProjectDirectory();
            File[] files = projectDirectory.listFiles();

            Message.print("ExportToNewRun", "Number of directories : " + files.length);
            for (int i=0; i<files.length; i++) {
                File directory = files[i];

                String directoryName = directory.getName();
                if (directoryName.equals("envelope")) {
                    Message.print("ExportToNewRun", "Name envelope directory : " + directoryName);

                    File file = new File(directory, "envelope.ovf");
                    if (file.exists()) {
                        Message.print("ExportToNewRun", "Delete file : " + file.getPath()  + " (retain shp/ovt file)");
                        FileMonitor.releaseFile(file.getPath());
                        boolean ok = FileSystem.deleteFile(file.getPath());
                        Message.print("ExportToNewRun", "Deleted? " + ok);
                    }
                }
            }
        }
    }

    //-----
    // Special case for export to new Mapping Resource (catalog list)
    //-----
    public static void process(
        IPanoramaViewer viewer,
        ProjectDeclaration[] selectedDeclarations,
        String omrPath,
        File targetDirectory,
        SpatialArea fenceArea,

        Properties parameters,
        Properties writeParameters,
        Properties pointCloudProperties,

        StatusList statusList,
        ProgressMonitor monitor,
        String outputFormat) {
        // Every exception in the catalog export ends in the final catch as one error status, so
        // this method never throws. Stop requests return at once without closing the projects
        // loaded so far.
        try {
            Message.print("ExportToNewRun","** Exporting to new Mapping Resource (catalog list) **");

            File run0Directory;
            File newRunDirectory;

            // The folder that holds omrPath serves two roles: it is the layout template for the
            // target, and its project file is later copied into the target. Passing false means
            // the target gets no trajectory folder in this mode.
            File run0OmrFile = new File(omrPath);
            run0Directory = run0OmrFile.getParentFile();

            Message.print("ExportToNewRun","Run-structure directory : " + run0Directory.getAbsolutePath());
            newRunDirectory = targetDirectory;

            boolean ok = ExportToNewRun.createExportDirectories(run0Directory, newRunDirectory, parameters, false);
            if (ok) {
                HashMap<String, ArrayList<File>> locationsMap = new HashMap<String, ArrayList<File>>();
                ArrayList<File> pointCloudFiles = new ArrayList<File>();


                File run0MprjFile;
                boolean createImageSubDirs = ConsolidationParameters.getCreateImageSubDirs(parameters);
                Message.print("ExportToNewRun", "Create image sub directories : " + createImageSubDirs);

                // A null map tells mergeLocations to merge sources directly. The same possibly
                // null map is passed on to writePhotoImages, optimizeImagery and the metadata
                // writer.
                HashMap<String,String> sourceAndTargetPathMap = null; //create image sub-dir
                if (createImageSubDirs) {
                    sourceAndTargetPathMap = new HashMap<String,String>();
                }

                ArrayList<Project> projects = new ArrayList<Project>();
                ServerProject serverProject;

                if (fenceArea != null) {
                    Message.print("ExportToNewRun", "We have FENCE area");
                } else {
                    Message.print("ExportToNewRun", "No FENCE area");
                }

                Message.print("ExportToNewRun", "We have " + selectedDeclarations.length + " Mapping Resource Declaration(s) for exporting.");
                // A declaration whose project file is missing, or which fails to load, is only
                // logged and skipped; it adds nothing to statusList. Its index j is still
                // consumed, so the prefixes follow declaration positions.
                for (int j=0; j<selectedDeclarations.length; j++) {
                    ProjectDeclaration declaration = selectedDeclarations[j];

                    if (ProcessUtil.shouldStop(monitor, statusList)) {
                        return;
                    }
                    ProcessUtil.setMonitor(monitor, "Export Mapping Resource '" + declaration.getName() + "'");

                    run0MprjFile = new File(declaration.getProjectFile());
                    if (run0MprjFile.exists()) {
                        serverProject = ServerProject.loadProject(run0MprjFile.getPath());
                        if (serverProject != null) {
                            Project project = serverProject.getProject();

                            if (project != null) {
                                // Every loaded project is kept open in this list, because
                                // mergeLocations, writePhotoImages and optimizeImagery read from
                                // it. All of them are closed after the target project file is
                                // deleted.
                                projects.add(project);

                                //-----
                                // collect the source point cloud and location files
                                //-----
                                File run0Directory2 = run0MprjFile.getParentFile();
                                collectSourceFiles(
                                    run0Directory2, newRunDirectory,
                                    locationsMap, pointCloudFiles,
                                    monitor, statusList);

                                if (sourceAndTargetPathMap != null) {
                                    // The map key is the project folder's simple name. Two
                                    // declarations whose folders share a name therefore share one
                                    // entry, and the later one's prefix replaces the earlier. A
                                    // null prefix from checkPrefix leaves the project out of the
                                    // map.
                                    String sourceAbsolutePath = run0Directory2.getName();
                                    String targetAbsolutePath = ProcessUtil.checkPrefix(j);
                                    Message.print("ExportToNewRun", "Add image sub-dir '" + targetAbsolutePath + "' for Mapping Resource '" + sourceAbsolutePath + "'");
                                    if (targetAbsolutePath != null) {
                                        sourceAndTargetPathMap.put(sourceAbsolutePath, targetAbsolutePath);
                                    }
                                }
                            } else {
                                Message.printError("ExportToNewRun","Can't get Mapping Resource");
                            }
                        } else {
                            Message.printError("ExportToNewRun","Can't load server project");
                        }
                    } else {
                        Message.printError("ExportToNewRun", "Project file not exists");
                    }
                }

                Message.print("ExportToNewRun", "We have " + projects.size() + " Mapping Resource(s) for processing.");
                Message.print("ExportToNewRun", "We have " + locationsMap.size() + " location-maps for processing.");
                Message.print("ExportToNewRun", "We have " + pointCloudFiles.size() + " point cloud-files for processing.");

                //-----
                // Merging locations
                //-----
                if (ProcessUtil.shouldStop(monitor, statusList)) {
                    return;
                }
                ProcessUtil.setMonitor(monitor, "Merge locations");
                // Merging needs all declarations collected first, because each key of locationsMap
                // gathers the files of that folder from every project.
                ExportToNewRun.mergeLocations(
                    newRunDirectory, fenceArea, parameters,
                    locationsMap, sourceAndTargetPathMap, projects,
                    monitor);

                if (ProcessUtil.shouldStop(monitor, statusList)) {
                    return;
                }
                ProcessUtil.setMonitor(monitor, "Merge point clouds");
                ExportToNewRun.mergePointClouds(
                    newRunDirectory, pointCloudFiles, parameters,
                    pointCloudProperties, fenceArea, monitor);

                //-----
                // open Mapping Resource for final creation
                //-----
                if (ProcessUtil.shouldStop(monitor, statusList)) {
                    return;
                }
                ProcessUtil.setMonitor(monitor, "Create temporarily project file");
                File runOmrFile = new File(omrPath);
                // The project file is copied into the new run under the name
                // MoMaNames.getNewOmrFile gives, and loaded from there. The follow-up steps
                // therefore work on a project rooted in the target directory.
                File targetOmrFile = MoMaNames.getNewOmrFile(newRunDirectory);
                Files.copyFile(runOmrFile, targetOmrFile, null);

                serverProject = ServerProject.loadProject(targetOmrFile.getPath());

                if (serverProject != null) {
                    Project project = serverProject.getProject();

                    if (project != null) {
                        //-----
                        // write photo images
                        //-----
                        ProcessUtil.setMonitor(monitor, "Writing photo images");
                        // Photo writing comes before the simplified trajectory and the envelope,
                        // and it uses every source project together with the optional image
                        // sub-directory map.
                        ProcessUtil.writePhotoImages(true, project, projects, parameters, sourceAndTargetPathMap, monitor);

                        //-----
                        // create simplified trajectory
                        //-----
                        ProcessUtil.setMonitor(monitor, "Create simplified trajectory");
                        ExportToNewRun.createSimplifiedTrajectoryFile(newRunDirectory, project, parameters, monitor);

                        //-----
                        // create envelope
                        //-----
                        ProcessUtil.setMonitor(monitor, "Create envelope");
                        ExportToNewRun.createEnvelope(newRunDirectory, project, parameters);

                        //-----
                        // Optimize imagery
                        //-----
                        boolean optimize = ConsolidationParameters.getImageOptimize(parameters);
                        Message.print("ExportToNewRun", "Optimize imagery is selected? " + optimize);

                        if (optimize) {
                            ProcessUtil.setMonitor(monitor, "Optimizing imagery");
                            ProcessUtil.optimizeImagery(
                                project, projects,
                                parameters, writeParameters,
                                statusList, sourceAndTargetPathMap, monitor, outputFormat);
                        }

                        //-----
                        // deleting unnecessary ovt (locations) and ovf (envelope) files
                        //-----
                        ExportToNewRun.deleteOvtFiles(project, parameters);
                        ExportToNewRun.deleteOvfFiles(project, parameters);

                        project.close();
                    }
                }

                //-----
                // removing Mapping Resource file
                //-----
                targetOmrFile.delete();

                for (Project sourceProject : projects) {
                    sourceProject.close();
                }

                // Called whether or not image sub-directories were requested, so the map passed
                // here may be null.
                MappingUtil.writeCreatedImageSubDirectoriesInMetadataDirectory(newRunDirectory, sourceAndTargetPathMap);

                //-----
                //open the new Mapping Resource directory
                //-----
                Document.openDocument(newRunDirectory.getAbsolutePath());

                Message.print("ExportToNewRun","Done --> exported new Mapping Resource (catalog list)");
            } else {
                // createExportDirectories returns false only when it threw, so this status covers
                // any failure while building the folder layout.
                statusList.add(ProcessUtil.getErrorStatus("Error while creating new Mapping Resource directory"));
            }
        } catch (Exception e) {
            statusList.add(ProcessUtil.getErrorStatus(e, "Error while export to new Mapping Resource (catalog list)."));
        }
    }

    //-----
    // Special case for export to new Mapping Resource (segment)
    //-----
    public static void process(
        IPanoramaViewer viewer,
        Project run0Mprj,
        double[] referenceDistance,
        File targetDirectory,
        SpatialArea fenceArea,

        Properties parameters,
        Properties writeParameters,
        Properties pointCloudProperties,

        StatusList statusList,
        ProgressMonitor monitor,
        String outputFormat) {
        // The whole segment export runs inside this try, and any exception becomes one error
        // status. The outer catch also receives the exception rethrown by the inner cleanup block.
        try {
            Message.print("ExportToNewRun","** Exporting to new Mapping Resource (segment) **");
            boolean ok2;

            if (fenceArea != null) {
                Message.print("ExportToNewRun", "We have FENCE area");
            } else {
                Message.print("ExportToNewRun", "No FENCE area");
            }

            //-----
            // check exists project file (Mapping Resource)
            //-----
            File run0OmrFile = run0Mprj.getProjectFile();
            if (!run0OmrFile.exists()) {
                statusList.add(ProcessUtil.getErrorStatus("Can't found project file"));
                return;
            }

            File run0Directory = run0OmrFile.getParentFile();
            File newRunDirectory = targetDirectory;

            //-----
            // create directory structure for new Mapping Resource (segment)
            //-----

            boolean ok = ExportToNewRun.createExportDirectories(run0Directory, newRunDirectory, parameters, true);
            if (ok) {
                //-----
                // create adjustment manager (calculate)
                //-----
                ProcessUtil.setMonitor(monitor, "Calculating adjustments");
                // referenceDistance must have at least two entries; a shorter array throws, and
                // the outer catch reports it. For example, {120.0, 480.0} yields
                // TAdjustment("Adjust", 120.0, 480.0).
                double startTime = referenceDistance[0];
                double stopTime = referenceDistance[1];
                TAdjustment adjustement = new TAdjustment("Adjust", startTime, stopTime);
                // The adjustment is calculated once here and then shared by the trajectory,
                // panorama and planar clipping steps. The two times are also passed to
                // clipPointCloud directly.
                adjustement.calculate();

                //-----
                // Exporting Trajectory (clipping)
                //-----
                if (ProcessUtil.shouldStop(monitor, statusList)) {
                    return;
                }
                ProcessUtil.setMonitor(monitor, "Create trajectory");

                File sourceTemp;
                File targetTemp;

                // trajectoryOk starts true, so a run without a trajectory folder is not treated as
                // a failure.
                boolean trajectoryOk = true;
                targetTemp = new File(newRunDirectory, "trajectory");
                if (targetTemp.exists()) {
                    sourceTemp = new File(run0Directory, "trajectory"); //name of the trajectory directory

                    trajectoryOk = ExportToNewRun.executeTrajectories(
                        sourceTemp, adjustement, fenceArea,
                        targetTemp, parameters, monitor);
                    // The status is added here, and the return just below stops the export before
                    // any panorama or planar folder is written.
                    if (!trajectoryOk) {
                        statusList.add(ProcessUtil.getErrorStatus("Error while executing trajectories"));
                    }
                }

                //-----
                // Exporting Panoramas
                //-----
                if (!trajectoryOk) {
                    return;
                }
                if (ProcessUtil.shouldStop(monitor, statusList)) {
                    return;
                }
                ProcessUtil.setMonitor(monitor, "Create panoramas");

                // Panoramas and planars add their own error status on failure, so only a plain
                // return is needed here.
                ok2 = ExportToNewRun.executePanoramas(run0Directory, newRunDirectory, adjustement, fenceArea, parameters, monitor, statusList);
                if (!ok2) {
                    return;
                }

                //-----
                // Exporting Planars
                //-----
                if (ProcessUtil.shouldStop(monitor, statusList)) {
                    return;
                }
                ProcessUtil.setMonitor(monitor, "Create planars");

                ok2 = ExportToNewRun.executePlanars(run0Directory, newRunDirectory, adjustement, fenceArea, parameters, monitor, statusList);
                if (!ok2) {
                    return;
                }

                //----
                // Exporting point cloud (writing)
                //----
                if (ProcessUtil.shouldStop(monitor, statusList)) {
                    return;
                }
                ProcessUtil.setMonitor(monitor, "Create point clouds");

                boolean pointCloudOk = true;
                String pointCloudType = ConsolidationParameters.getPointCloudType(parameters);
                Message.print("ExportToNewRun", "Point Cloud type : " + pointCloudType);

                // As in the catalog merge, only the "process" type produces a point cloud. Any
                // other type skips this block with pointCloudOk still true.
                if (pointCloudType.equals("process")) {
                    targetTemp = new File(newRunDirectory, "pointcloud");
                    if (targetTemp.exists()) {
                        sourceTemp = new File(run0Directory, targetTemp.getName());

                        // set when the point cloud could not be created
                        String errorMessage = null;

                        File opcFile = ProcessUtil.getRunOpcFile(sourceTemp); //get source opc file
                        if (opcFile != null) {
                            //------
                            // clip adjustment into a memory point cloud file
                            //------
                            File opcTempFile = new File(targetTemp, "memory_" + opcFile.getName());

                            Message.print("ExportToNewRun", "Location memory point cloud file : " + opcTempFile.getPath());

                            Message.print("ExportToNewRun", "Start time : " + startTime);
                            Message.print("ExportToNewRun", "Stop time : " + stopTime);
                            pointCloudOk = ExportToNewRun.clipPointCloud( //create memory point cloud file
                                opcFile, startTime, stopTime, false, fenceArea,
                                opcTempFile, pointCloudProperties, monitor);

                            // A missing memory file after a successful clip is also treated as a
                            // failure.
                            if (!pointCloudOk) {
                                errorMessage = "Error while adjust part of the original point cloud";
                            } else if (opcTempFile.exists()) {
                                //------
                                // Create new point cloud from memory opc file
                                //------
                                Message.print("ExportToNewRun", "Create Point Cloud from memory point cloud file");

                                File targetOpcFile = new File(targetTemp, opcFile.getName());
                                File mergePointCloudFile = ProcessUtil.checkExtension(targetOpcFile, ConsolidationParameters.getPointCloudFormat(parameters));

                                // write PointcloudWriteOptions file
                                ProcessUtil.writePointcloudWriteOptionsFiles(targetOpcFile, pointCloudProperties);

                                // The CRS for the final write comes from the original source file,
                                // matching the CRS that clipPointCloud used for fence clipping.
                                String sourceCRS = DataSetCRS.getResourceCRS(opcFile.getPath());

                                PointCloudProvider provider = StandardProvider.create(new String[]{opcTempFile.getPath()},
                                    ReadRequest.getGeometryAndAttributes());

                                Code code = StandardWriters.writeFile(
                                    mergePointCloudFile.getPath(),
                                    sourceCRS,
                                    provider,
                                    pointCloudProperties,
                                    monitor);

                                // A failed write sets errorMessage, so the step fails below.
                                if (code == null) {
                                    Message.print("ExportToNewRun", "Creating Point Cloud is successfully");
                                } else {
                                    Message.printError("ExportToNewRun", "Error while creating Point Cloud '" + code.getDescription() + "'");
                                    errorMessage = "Error while creating Point Cloud '" + code.getDescription() + "'";
                                }

                                provider.close();

                                //removing memory files
                                ProcessUtil.deleteAllFilesWithPrefix(targetTemp, "memory_");
                            } else {
                                errorMessage = "Can't found the point cloud file (opc) in the directory";
                            }
                        } else {
                            errorMessage = "Can't creating the new point cloud file";
                        }

                        if (errorMessage != null) {
                            pointCloudOk = false;
                            statusList.add(ProcessUtil.getErrorStatus("Error while create Point Cloud file"));
                        }
                    } else {
                        Message.printWarning("ExportToNewRun", "No target point cloud directory : " + targetTemp.getAbsolutePath());
                    }
                }

                if (!pointCloudOk) {
                    return;
                }

                //-----
                // copy and open the Mapping Resource file in the new directory
                //-----
                File targetMprj = MoMaNames.getNewOmrFile(newRunDirectory);

                Files.copyFile(run0OmrFile, targetMprj, null);
                if (ProcessUtil.shouldStop(monitor, statusList)) {
                    targetMprj.delete();
                    return;
                }

                ServerProject serverProject;
                ProcessUtil.setMonitor(monitor, "Load project");
                // Loading the copy roots the project in the new run directory, so later steps read
                // the clipped files rather than the source ones.
                serverProject = ServerProject.loadProject(targetMprj.getPath());
                if (serverProject == null) {
                    statusList.add(ProcessUtil.getErrorStatus("Error while load server project"));
                    targetMprj.delete();
                    return;
                }

                Project targetProject = serverProject.getProject();
                if (targetProject == null) {
                    statusList.add(ProcessUtil.getErrorStatus("Error while get the new Mapping Resource"));
                    targetMprj.delete();
                    return;
                }

                if (ProcessUtil.shouldStop(monitor, statusList)) {
                    targetProject.close();
                    targetMprj.delete();
                    return;
                }
                ProcessUtil.setMonitor(monitor, "Writing photo images");

                //-----
                // writing photo
                //-----
                try {
                // Here writePhotoImages gets the single source project and a null map; the catalog
                // process passes the list of projects and the optional map.
                ProcessUtil.writePhotoImages(true, targetProject, run0Mprj, parameters, null, monitor);
                if (ProcessUtil.shouldStop(monitor, statusList)) {
                    targetProject.close();
                    targetMprj.delete();
                    return;
                }
                ProcessUtil.setMonitor(monitor, "Optimizing imagery");

                //-----
                // Optimize imagery
                //-----
                ProcessUtil.optimizeImagery(targetProject, run0Mprj, parameters, writeParameters, statusList, null, monitor, outputFormat);
                if (ProcessUtil.shouldStop(monitor, statusList)) {
                    targetProject.close();
                    targetMprj.delete();
                    return;
                }
                ProcessUtil.setMonitor(monitor, "Create simplified trajectory");

                //-----
                // create simplified trajectory
                //-----
                ExportToNewRun.createSimplifiedTrajectoryFile(newRunDirectory, targetProject, parameters, monitor);
                if (ProcessUtil.shouldStop(monitor, statusList)) {
                    targetProject.close();
                    targetMprj.delete();
                    return;
                }
                ProcessUtil.setMonitor(monitor, "Create envelope");

                //-----
                // create envelope
                //-----
                ExportToNewRun.createEnvelope(newRunDirectory, targetProject, parameters);

                //-----
                // deleting unnecessary ovt (locations) and ovf (envelope) files
                //-----
                ExportToNewRun.deleteOvtFiles(targetProject, parameters);
                ExportToNewRun.deleteOvfFiles(targetProject, parameters);
                } catch (Exception e) {
                    targetProject.close();
                    targetMprj.delete();
                    throw e;
                }

                //-----
                // close project
                //-----
                targetProject.close();
                targetMprj.delete();

                //-----
                // Open the new Mapping Resource directory
                //-----
                Document.openDocument(newRunDirectory.getAbsolutePath());

                Message.print("ExportToNewRun","Done --> exported new Mapping Resource (segment)");
            } else {
                // This branch is reached only when createExportDirectories threw, and in that case
                // no adjustment or clipping has started.
                statusList.add(ProcessUtil.getErrorStatus("Error while creating new Mapping Resource directory"));
            }
        } catch (Exception e) {
            statusList.add(ProcessUtil.getErrorStatus(e, "Error while export to new Mapping Resource (segment)."));
        }
    }
}
