/*
 * Builds a new mapping-resource directory from existing runs, in one of two modes. The
 * catalog-list process walks each project declaration and calls exportRun to mirror the run's
 * directory layout into outDir, while collecting source files into shared lists and a location map
 * keyed by directory name. It then merges locations, trajectories and point clouds, writes
 * metadata and logging files, and copies the first project file into outDir to finish the new
 * project. The segment process takes one project and a time interval, builds a TAdjustment from
 * it, and writes trimmed trajectories, locations and a time-clipped point cloud before finishing
 * the new project the same way. Both public methods report failures into the caller's StatusList
 * with numeric codes; exceptions from the helpers are caught there rather than thrown to the
 * caller.
 */
package com.torvibex.app.ext.consolidation.process;

import com.torvibex.app.ext.mapping.util.MappingUtil;
import com.torvibex.app.ext.panorama.project.Project;
import com.torvibex.app.ext.panorama.project.ProjectChecks;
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
import com.torvibex.orbitx.pointcloud.util.StandardProvider;
import com.torvibex.orbitx.pointcloud.util.StandardWriters;
import com.torvibex.tool.Files;
import com.torvibex.tool.io.FileMonitor;
import com.torvibex.tool.io.FileSystem;
import com.torvibex.tool.mapping.MoMaNames;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.progress.ProgressMonitor;
import com.torvibex.tool.resource.Resources;
import com.torvibex.tool.status.Code;
import com.torvibex.tool.status.StatusList;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Properties;
import java.util.Set;

/**
 * Holds only static methods and no fields. State passes between steps solely through method
 * arguments, the accumulator lists created in process, and files on disk under outDir.
 */
public class ExportToNewRun {

    /**
     * Mirrors one run's directory layout into outDir and appends this run's source files to the
     * caller's accumulators. No dataset is merged here: process calls this once per run and merges
     * the collected files afterwards. Each section first asks ProcessUtil.shouldStop, and a true
     * answer returns silently, leaving the later sections of this run unvisited and outDir partly
     * filled.
     */
    private static void exportRun(File runDir,
                                  File outDir,
                                  HashMap<String, ArrayList<File>> locationFiles,
                                  ArrayList<File> envelopeFiles,
                                  ArrayList<File> trajectoryFiles,
                                  ArrayList<File> metaData,
                                  ArrayList<File> pointCloudFiles,
                                  ProgressMonitor monitor,
                                  StatusList statusList) throws Exception {
        // =====================================================================
        // Copy envelope directory
        // =====================================================================
        if (ProcessUtil.shouldStop(monitor, statusList)) return;
        {
            // Each run is exported into the same outDir, so the second and later runs usually find
            // the target directory already present.
            File runEnvelopeDir = new File(runDir, "envelope");
            if (runEnvelopeDir.exists()) {
                File newEnvelopeDir = new File(outDir, "envelope");
                boolean b = true;
                // If the directory already exists, b stays true and this run's envelope is still
                // recorded. mkdir returns false, for example, when the directory cannot be
                // created, and then nothing is recorded for this run.
                if (!newEnvelopeDir.exists()) b = newEnvelopeDir.mkdir();
                if (b) {
                    // The run's envelope goes into envelopeFiles before createFiles is given the
                    // source directory, the target directory and the file name "envelope.ovf".
                    ProcessUtil.addEnvelopeFile(runEnvelopeDir, envelopeFiles);
                    ProcessUtil.createFiles(runEnvelopeDir, newEnvelopeDir, "envelope.ovf");
                }
                else {
                    Message.printError("ExportToNewRun",
                            "Can't create directory 'envelope'");
                }
            }
        }
        // =====================================================================
        // Copy metadata directory
        // =====================================================================
        if (ProcessUtil.shouldStop(monitor, statusList)) return;
        {
            // Both paths come from MappingUtil.getMetaDataDirectory, so the source and target
            // directories carry the same name under their respective roots.
            File runMetaDataDir = MappingUtil.getMetaDataDirectory(runDir);
            if (runMetaDataDir.exists()) {
                File newMetaDataDir = MappingUtil.getMetaDataDirectory(outDir);
                boolean b = true;
                if (!newMetaDataDir.exists()) b = newMetaDataDir.mkdir();
                if (b) {
                    // Only the source metadata directory is recorded here. process later combines
                    // the recorded entries through ProcessUtil.createMetadataFile(outDir,
                    // metaData).
                    ProcessUtil.addMetadataFile(runMetaDataDir, metaData);
                }
                else {
                    Message.printError("ExportToNewRun",
                            "Can't create directory '" + runMetaDataDir.getName() + "'");
                }
            }
        }

       // =====================================================================
       // Copy pointcloud directory
       // =====================================================================
        if (ProcessUtil.shouldStop(monitor, statusList)) return;
        {
            File runPointCloudDir = new File(runDir, "pointcloud");
            if (runPointCloudDir.exists()) {
                File newPointCloudDir = new File(outDir, "pointcloud");
                // Subdirectories are copied only by the run whose export creates the target
                // directory, which is normally the first run that has a point cloud.
                if (!newPointCloudDir.exists()) {
                    boolean b = newPointCloudDir.mkdir();
                    if (b) {
                        copyRunSubdirectories(runPointCloudDir, newPointCloudDir);
                    }
                    else {
                        Message.printError("ExportToNewRun",
                                "Can't create directory 'pointcloud'");
                    }
                }
                // These three calls run for every run that has a point cloud directory, including
                // when the target directory already existed or mkdir failed. This way each run's
                // point cloud ends up in pointCloudFiles for mergePointClouds.
                ProcessUtil.createFiles(runPointCloudDir, newPointCloudDir, "point_cloud.ocp");
                ProcessUtil.addPointcloudFile(runPointCloudDir, pointCloudFiles);
                ProcessUtil.copyPointcloudWriteOptionsFiles(runPointCloudDir, newPointCloudDir);
            }

        }

        // =====================================================================
        // Copy pointcloud_ortho directory
        // =====================================================================
        if (ProcessUtil.shouldStop(monitor, statusList)) return;
        {
            // Handles the existing-or-missing cases of the ortho directory itself, so no existence
            // check is made here.
            ProcessUtil.createPointCloudOrthoDirectory(runDir, outDir);
        }

        // =====================================================================
        // Copy trajectory directory
        // =====================================================================
        if (ProcessUtil.shouldStop(monitor, statusList)) return;
        {
            File runTrajectoryDir = new File(runDir, "trajectory");
            if (runTrajectoryDir.exists()) {
                File newTrajectoryDir = new File(outDir, "trajectory");
                // As with point clouds, only the run that creates the target directory copies its
                // subdirectories.
                if (!newTrajectoryDir.exists()) {
                    boolean b = newTrajectoryDir.mkdir();
                    if (b) {
                        copyRunSubdirectories(runTrajectoryDir, newTrajectoryDir);
                    }
                    else {
                        Message.printError("ExportToNewRun",
                                "Can't create directory 'trajectory'");
                    }
                }
                // Records the run's trajectory for mergeTrajectories even when the target
                // directory was already there.
                ProcessUtil.addTrajectoryFile(runTrajectoryDir, trajectoryFiles);
            }
        }

        // =====================================================================
        // Create trajectory_simplified directory
        // =====================================================================
        if (ProcessUtil.shouldStop(monitor, statusList)) return;
        {
            // Only an empty directory is prepared here. Its content is generated later, in
            // process, by SimplifiedTrajectory.createSimplifiedTrajectory on the new project.
            File runSimplifiedDir = new File(runDir, "trajectory_simplified");
            if (runSimplifiedDir.exists()) {

                File newSimplifiedDir = new File(outDir, "trajectory_simplified");
                boolean b = true;
                if (!newSimplifiedDir.exists()) {
                    b = newSimplifiedDir.mkdir();
                }
                if (!b) {
                    Message.printError("ExportToNewRun",
                            "Can't create directory 'trajectory_simplified'");
                }
            }
        }

        // =====================================================================
        // Copy all panorama directory
        // =====================================================================
        if (ProcessUtil.shouldStop(monitor, statusList)) return;
        {
            // The target directory keeps the source directory's name. Runs whose panorama
            // directories share a name therefore feed one target directory, and their location
            // files are merged later.
            ArrayList<File> panoramaDirectories
                    = ProcessUtil.getRunPanoramaDirectories(runDir);
            for (int i=0; i<panoramaDirectories.size(); i++) {
                File runPanoramaDir = panoramaDirectories.get(i);
                File newPanoramaDir = new File(outDir, runPanoramaDir.getName());
                // Only the run that creates the target directory copies its import, original and
                // processed subdirectories.
                if (!newPanoramaDir.exists()) {
                    boolean b = newPanoramaDir.mkdir();
                    if (b) {
                        copyRunSubdirectories(runPanoramaDir, newPanoramaDir);
                    }
                    else {
                        Message.printError("ExportToNewRun", "Can't create directory 'panorama'");
                    }
                }
                // Checked inside the loop so that a stop request can interrupt a run with many
                // image directories between two of them.
                if (ProcessUtil.shouldStop(monitor, statusList)) return;
                // The locations of every run are collected, whether or not this run created the
                // directory. mergeLocations later uses each map key as a subdirectory name under
                // outDir.
                ProcessUtil.addLocationFile(runPanoramaDir, locationFiles);
                ProcessUtil.createFiles(runPanoramaDir, newPanoramaDir, "locations.ovt");
            }
        }

        // =====================================================================
        // Copy all planar directory
        // =====================================================================
        if (ProcessUtil.shouldStop(monitor, statusList)) return;
        {
            // Same handling as the panorama loop above, applied to the run's planar image
            // directories. Their locations go into the same locationFiles map.
            ArrayList<File> planarDirectories
                    = ProcessUtil.getRunPlanarDirectories(runDir);
            for (int i=0; i<planarDirectories.size(); i++) {
                File runPlanarDir = planarDirectories.get(i);
                File newPlanarDir = new File(outDir, runPlanarDir.getName());
                if (!newPlanarDir.exists()) {
                    boolean b = newPlanarDir.mkdir();
                    if (b) {
                        copyRunSubdirectories(runPlanarDir, newPlanarDir);
                    }
                    else {
                        Message.printError("ExportToNewRun", "Can't create directory 'planar'");
                    }
                }
                // Checked per directory, as in the panorama loop, so that cancellation takes
                // effect between directories.
                if (ProcessUtil.shouldStop(monitor, statusList)) return;
                ProcessUtil.addLocationFile(runPlanarDir, locationFiles);
                ProcessUtil.createFiles(runPlanarDir, newPlanarDir, "locations.ovt");
            }
        }
    }

    /**
     * Fills one new image, point cloud or trajectory directory from its source counterpart. The
     * import directory is copied wholesale, but only when the target does not exist yet. For the
     * original and processed directories, only the blur and erase handling of ProcessUtil is
     * applied.
     */
    private static void copyRunSubdirectories(File runDir, File newDir) throws Exception {
        {
            File runImportDir = new File(runDir, "import");
            if (runImportDir.exists()) {
                File newImportDir = new File(newDir, "import");
                if (!newImportDir.exists()) {
                    // The false and null arguments are passed through unchanged to
                    // Files.copyDirectory.
                    Files.copyDirectory(runImportDir, newImportDir, false, null);
                }
            }
        }
        {
            File runOriginalDir = new File(runDir, "original");
            if (runOriginalDir.exists()) {
                File newOriginalDir = new File(newDir, "original");
                boolean b = true;
                // An existing directory keeps b true. A failed mkdir is logged, but the blur and
                // erase calls below still run.
                if (!newOriginalDir.exists()) b = newOriginalDir.mkdir();
                if (!b)
                    Message.printError("ExportToNewRun",
                            "Can't create directory '" + newOriginalDir.getPath() + "'");

                // Blur is applied before erase, for original and processed alike.
                ProcessUtil.setBlurFile(runOriginalDir, newOriginalDir);
                ProcessUtil.setEraseFile(runOriginalDir, newOriginalDir);
            }
        }
        {
            File runProcessedDir = new File(runDir, "processed");
            if (runProcessedDir.exists()) {
                File newProcessedDir = new File(newDir, "processed");
                boolean b = true;
                // Same rule as for original: a failed mkdir is logged and does not stop the blur
                // and erase steps.
                if (!newProcessedDir.exists()) b = newProcessedDir.mkdir();
                if (!b)
                    Message.printError("ExportToNewRun",
                            "Can't create directory '" + newProcessedDir.getPath() + "'");
                ProcessUtil.setBlurFile(runProcessedDir, newProcessedDir);
                ProcessUtil.setEraseFile(runProcessedDir, newProcessedDir);
            }
        }
    }

    /**
     * Used by the segment export. Each panorama directory is recreated under outDir with the same
     * name, and its locations.ovt is rewritten through the time adjustment. The first failed
     * adjustment adds status code 1 and returns false, which makes process stop before planar
     * directories and point clouds are handled.
     */
    private static boolean adjustPanoramaDirectories(File runDir,
                    File outDir,
                    TAdjustment adjustment,
                    Properties properties,
                    ProgressMonitor monitor,
                    StatusList statusList) throws Exception {
       ArrayList<File> panoramaDirectories
                = ProcessUtil.getRunPanoramaDirectories(runDir);
       for (int i=0; i<panoramaDirectories.size(); i++) {
           File runPanoramaDir = panoramaDirectories.get(i);
           File newPanoramaDir = new File(outDir, runPanoramaDir.getName());
           // The directory is created unconditionally. mkdir also returns false when the target
           // already exists, so an existing directory is logged as an error and skipped rather
           // than overwritten.
           boolean b = newPanoramaDir.mkdir();
           if (b) {
               copyRunSubdirectories(runPanoramaDir, newPanoramaDir);
               // The subdirectories are copied before the locations are adjusted, so the adjusted
               // dataset is written into a directory that is already populated.
               b = adjustLocations(runPanoramaDir, adjustment, newPanoramaDir, properties, monitor);
               if (!b) {
                   statusList.add(ProcessUtil.getErrorStatus(1, "Error while executing locations (panorama)"));
                   return false;
               }
           }
           else {
               Message.printError("ExportToNewRun", "Can't create directory '"
                       + newPanoramaDir.getPath() + "'");
           }
       }
        // A directory that could not be created only logs an error, so the method can still return
        // true.
        return true;
    }

    /**
     * Planar counterpart of adjustPanoramaDirectories, with identical control flow. A failed
     * adjustment adds status code 2 instead of 1.
     */
    private static boolean adjustPlanarDirectories(File runDir,
                                                   File outDir,
                                                   TAdjustment adjustment,
                                                   Properties properties,
                                                   ProgressMonitor monitor,
                                                   StatusList statusList) throws Exception {
        ArrayList<File> planarDirectories
                = ProcessUtil.getRunPlanarDirectories(runDir);
        for (int i=0; i<planarDirectories.size(); i++) {
            File runPlanarDir = planarDirectories.get(i);
            File newPlanarDir = new File(outDir, runPlanarDir.getName());
            // As for panoramas, an already existing target makes mkdir return false and is
            // reported as a creation failure.
            boolean b = newPlanarDir.mkdir();
            if (b) {
                copyRunSubdirectories(runPlanarDir, newPlanarDir);
                b = adjustLocations(runPlanarDir, adjustment, newPlanarDir, properties, monitor);
                if (!b) {
                    statusList.add(ProcessUtil.getErrorStatus(2, "Error while executing locations (planar)"));
                    return false;
                }
            }
            else {
                Message.printError("ExportToNewRun", "Can't create directory '"
                        + newPlanarDir.getPath() + "'");
            }
        }
        // Reached when every planar directory was either adjusted or only logged as not creatable.
        return true;
    }

    /**
     * Merges, for each directory name in locationFiles, the location datasets collected from all
     * runs into one dataset under outDir. When subDirs is non-null, each source is first rewritten
     * into a temporary image_sub_dir_ dataset whose models come from
     * ProcessUtil.createImageSubDirs, so that merged entries can point into per-run image
     * subdirectories. The result is clipped to area when one is given. With the shp format, an
     * extra locations.ovt copy is also written.
     */
    private static void mergeLocations(File outDir,
                                       SpatialArea area,
                                       Properties properties,
                                       HashMap<String, ArrayList<File>> locationFiles,
                                       HashMap<String, String> subDirs,
                                       ArrayList<Project> projects,
                                       ProgressMonitor monitor) throws Exception {
        Set<String> directories = locationFiles.keySet();
        for (String directory : directories) {
            //Get the file list to merge
            ArrayList<File> files = locationFiles.get(directory);
            // A key with a null or empty list produces no output file, and no directory is created
            // for it.
            if (files == null || files.size() == 0) continue;
            File dir = new File(outDir, directory);

            // The vector format is the same for every key. It decides both the main output's
            // extension and whether the extra OVT copy is written below.
            String extension = ConsolidationParameters.getVectorFormat(properties);
            Message.print("ExportToNewRun", "Vector extension is : " + extension);

            File file = new File(dir, "locations.ovt");
            // file always names locations.ovt. locationFile is that path as passed through
            // checkExtension for the configured format, so the two differ only when the format is
            // not ovt.
            File locationFile = ProcessUtil.checkExtension(file, extension);

            ArrayList<File> temporaryFiles = new ArrayList<File>();
            ArrayList<StreamDataSet> streams = new ArrayList<StreamDataSet>();
            for (int i=0; i<files.size(); i++) {
                File f = files.get(i);
                I_DataSet dataSet = OrbitClientFactory.openDataSet(f.getPath());
                // Without image subdirectories, the opened source dataset itself becomes a merge
                // input.
                if (subDirs == null) {
                    streams.add(dataSet);
                }
                else {
                    // The temporary dataset's name is built from the second and third elements
                    // returned by Files.split3 for the source path, placed in the target
                    // directory.
                    String[] ss = Files.split3(f.getPath());

                    File lf = new File(dir, "image_sub_dir_" + ss[1] + ss[2]);
                    I_DataSet set = OrbitClientFactory.openDataSet(lf.getPath());
                    // The models built from the source dataset are stored in the temporary dataset
                    // and saved before the source is closed. The merge then reads only the
                    // temporary copy.
                    set.setModels(ProcessUtil.createImageSubDirs(f, subDirs, projects, dataSet));
                    set.save();
                    dataSet.close();

                    streams.add(set);
                    Message.print("ExportToNewRun", "Add memory file " + lf.getPath());
                    // Remembered so that the loop at the end of this key can release and delete it
                    // once both merges are done.
                    temporaryFiles.add(lf);
                }
            }
            //-------------------------------------------------------------

            Message.print("ExportToNewRun", "Merging " + streams.size() + " locations");
            // One merge spans all inputs of this key, in the order the runs were exported.
            MergedStreamDataSet merge = new MergedStreamDataSet(streams.toArray(new StreamDataSet[0]));
            //write the merged dataset
            StatusList statusList = OrbitClientFactory.writeDataSet(locationFile.getPath(),
                    new WrapperStreamDataSet(merge));
            // An empty status list from writeDataSet is treated as success. Any entry counts as a
            // failed write, which is only logged.
            if (statusList.size() == 0) {
                Message.print("ExportToNewRun", "Creating location dataset is successfully");

                // Clipping happens after the full merge is written, using the CRS read back from
                // the written file.
                if (area != null) {
                    String crs = DataSetCRS.getResourceCRS(locationFile.getPath());
                    ProcessUtil.clippingDataSetFile(locationFile, crs, area, monitor);
                }

                // For shp, the same input streams are merged a second time into locations.ovt.
                // deleteOvtFiles in process later removes these .ovt files from the image
                // directories.
                if (extension.equals("shp")) {
                    Message.print("ExportToNewRun", "Merging " + streams.size() + " locations (OVT)");
                    MergedStreamDataSet merge2 = new MergedStreamDataSet(streams.toArray(new StreamDataSet[0]));
                    StatusList statusList2 = OrbitClientFactory.writeDataSet(file.getPath(),
                            new WrapperStreamDataSet(merge2));
                    if (statusList2.size() == 0) {
                        Message.print("ExportToNewRun", "Creating location dataset is successfully (OVT)");
                        if (area != null) {
                            String crs = DataSetCRS.getResourceCRS(file.getPath());
                            ProcessUtil.clippingDataSetFile(file, crs, area, monitor);
                        }
                        // merge2 is closed on both outcomes of the second write.
                        merge2.close();
                    }
                    else {
                        Message.printError("ExportToNewRun", "Error while creating location dataset (OVT)");
                        merge2.close();
                    }
                }
                // The first merge is closed only after the optional OVT copy has been written from
                // the same streams.
                merge.close();

            }
            else {
                Message.printError("ExportToNewRun", "Error while creating location dataset");
                merge.close();
            }

            //We delete the temporary files
            for (int i=0; i<temporaryFiles.size(); i++) {
                File tf = temporaryFiles.get(i);
                if (tf.exists()) {
                    ProcessUtil.releaseFile(tf);
                    tf.delete();
                }
            }
        }
    }

    /**
     * Merges every collected run trajectory into outDir/trajectory/trajectory.ovf, with the
     * extension adjusted to the vector format. Nothing happens without collected files or without
     * a trajectory directory in outDir, which exportRun creates only when a run had one.
     */
    private static void mergeTrajectories(File outDir,
                                          SpatialArea area,
                                          Properties properties,
                                          ArrayList<File> trajectoryFiles,
                                          ProgressMonitor monitor) throws Exception {
        if (trajectoryFiles.size() == 0) return;
        File trajectoryDirectory = new File(outDir, "trajectory");
        if (!trajectoryDirectory.exists()) return;
        File trajectoryFile = new File(trajectoryDirectory, "trajectory.ovf");
        String extension = ConsolidationParameters.getVectorFormat(properties);
        File trajectoryOvf = ProcessUtil.checkExtension(trajectoryFile, extension);

        ArrayList<StreamDataSet> streams = new ArrayList<StreamDataSet>();
        String crs = null;
        for (int i=0; i<trajectoryFiles.size(); i++) {
            File f = trajectoryFiles.get(i);
            // The CRS comes from the first file that reports one. createOrdFileTrajectories runs
            // once, with that file, into the output trajectory directory.
            if (crs == null) {
                crs = DataSetCRS.getResourceCRS(f.getPath());
                if (crs != null) ProcessUtil.createOrdFileTrajectories(f, trajectoryFile.getParentFile());
            }
            // Each file is opened and added as a merge input, including files before the one that
            // supplied the CRS.
            I_DataSet dataSet = OrbitClientFactory.openDataSet(f.getPath());
            streams.add(dataSet);
        }

        //-------------------------------------------------------------

        Message.print("ExportToNewRun", "Merging " + streams.size() + " trajectories");
        MergedStreamDataSet merge = new MergedStreamDataSet(streams.toArray(new StreamDataSet[0]));
        //write the dataset
        StatusList statusList = OrbitClientFactory.writeDataSet(trajectoryOvf.getPath(),
                new WrapperStreamDataSet(merge));
        // Success again means an empty status list. The merge is closed before clipping, so the
        // clip works on the finished file on disk.
        if (statusList.size() == 0) {
            Message.print("ExportToNewRun", "Creating trajectory dataset is successfully");
            merge.close();
            // crs stays null when no source file reported one, and that value is passed on as is.
            if (area != null) ProcessUtil.clippingDataSetFile(trajectoryOvf, crs, area, monitor);
        }
        else {
            Message.printError("ExportToNewRun", "Error while creating trajectory dataset");
            merge.close();
        }

    }

    /**
     * Writes all collected point clouds into one file under outDir/pointcloud. The target path and
     * write options depend on the configured point cloud type: "copy" and "move" keep
     * point_cloud.opc, while "process" applies the configured format and optionsWriteProperties.
     * With an area, the sources are read through a clipping provider. A failed write is thrown as
     * an Exception, which process turns into status 15.
     */
    private static void mergePointClouds(File outDir,
                                         ArrayList<File> pointcloudFiles,
                                         Properties properties,
                                         Properties optionsWriteProperties,
                                         SpatialArea area,
                                         ProgressMonitor monitor) throws Exception {
        if (pointcloudFiles.size() == 0) return;

        File newPointCloudDir = new File(outDir, "pointcloud");
        File newPointCloudFile = new File(newPointCloudDir, "point_cloud.opc");

        // The CRS is looked up on the output path, not on any source file, and is then used both
        // for the clipping provider and for the writer.
        String crs = DataSetCRS.getResourceCRS(newPointCloudFile.getPath());

        File w = null;
        ArrayList<String> sourceFiles = new ArrayList<String>();
        for (File f : pointcloudFiles) {
            Message.print("ExportToNewRun", "Add source-file " + f.getPath() + " to the list");
            sourceFiles.add(f.getPath());
            // Only with exactly one source are that run's write options files copied next to the
            // output, and w keeps the returned file. For two or more sources, w stays null.
            if (pointcloudFiles.size() == 1 && w == null) {
                // We have only one point cloud file
               w = ProcessUtil.copyPointcloudWriteOptionsFiles(f.getParentFile(), newPointCloudDir);
            }
        }

        //-------------------------------------------------------------

        String[] paths = sourceFiles.toArray(new String[0]);
        Message.print("ExportToNewRun", "Merging " + paths.length + " point clouds");

        if (w != null) {
            Message.print("ExportToNewRun", "We have one point cloud write options file '"
                    + w.getAbsolutePath() + "'");
        }
        File targetPc = null;
        Properties pcProperties = null;
        String type = ConsolidationParameters.getPointCloudType(properties);
        // "copy" and "move" share the same target and options. They differ only in that "move"
        // deletes the sources after a successful write.
        if (type.equals("copy")) {
            // Copy
            targetPc = newPointCloudFile;
            // The single source's write options file is reused when there is one, otherwise the
            // writer gets an empty Properties object.
            if (w != null)
                pcProperties = Resources.getProperties(w.getAbsolutePath());
            else
                pcProperties = new Properties();
        }
        else if (type.equals("move")) {
            // Move
            targetPc = newPointCloudFile;
            if (w != null)
                pcProperties = Resources.getProperties(w.getAbsolutePath());
            else
                pcProperties = new Properties();
        }
        else if (type.equals("process")) {
            // The format switch and optionsWriteProperties apply only for "process". The options
            // are also written as a file next to the base path before writing.
            File file = newPointCloudFile;
            String extension = ConsolidationParameters.getPointCloudFormat(properties);
            targetPc = ProcessUtil.checkExtension(file, extension);
            ProcessUtil.writePointcloudWriteOptionsFiles(file, optionsWriteProperties);
            pcProperties = optionsWriteProperties;
        }

        // Whether options were set depends on which of the three type strings matched.
        if (pcProperties != null)
            Message.print("ExportToNewRun", "Write point cloud options are : " + pcProperties.toString());
        else
            Message.print("ExportToNewRun", "No write point cloud options!");
        Message.print("ExportToNewRun", "The merge point cloud file is " + targetPc.getPath());
        if (area != null) {
            Message.print("ExportToNewRun", "Write point cloud (fence)");
            // A null provider ends the method after logging, without writing anything and without
            // throwing.
            PointCloudProvider provider = ProcessUtil.getClippingPointCloudProvider(paths, crs, area);
            if (provider == null) {
                Message.printError("ExportToNewRun", "No area clip provider created!");
                return;
            }
            Message.print("ExportToNewRun", "We have area clip provider!");
            // A null Code from writeFile means success. Any other value carries a description that
            // is logged and thrown.
            Code code = StandardWriters.writeFile(targetPc.getPath(), crs, provider, pcProperties, monitor);
            if (code == null) {
                Message.print("ExportToNewRun", "Creating Point Cloud is successfully");
                provider.close();
                // Sources are deleted only after a successful write, so a failed "move" leaves
                // them in place.
                if (type.equals("move")) {
                    //Delete original point cloud files
                    Message.print("ExportToNewRun", "Deleting "
                            + sourceFiles.size() + " point cloud files (because moved)");
                    for (String path : sourceFiles) {
                        File f = new File(path);
                        f.delete();
                    }
                }
            }
            else {
                Message.print("ExportToNewRun", "Error while creating Point Cloud : '" + code.getDescription() + "'");
                provider.close();
                // The provider is closed before the exception leaves, so the source files are no
                // longer held open.
                throw new Exception("Error while creating Point Cloud : '" + code.getDescription() + "'");
            }
        }
        else {
            Message.print("ExportToNewRun", "Write point cloud (whole)");
            // Without an area, the provider reads geometry and attributes from every source path.
            PointCloudProvider provider = StandardProvider.create(paths, ReadRequest.getGeometryAndAttributes());
            Code code = StandardWriters.writeFile(targetPc.getPath(), crs, provider, pcProperties, monitor);
            if (code == null) {
                Message.print("ExportToNewRun", "Creating Point Cloud is successfully");
                provider.close();
                // Same deletion rule as in the clipped branch.
                if (type.equals("move")) {
                    //Delete original point cloud files
                    Message.print("ExportToNewRun", "Deleting "
                            + sourceFiles.size() + " point cloud files (because moved)");
                    for (String path : sourceFiles) {
                        File f = new File(path);
                        f.delete();
                    }
                }
            }
            else {
                Message.printError("ExportToNewRun", "Error while creating Point Cloud '" +
                        code.getDescription() + "'");
                provider.close();
                // Identical failure handling to the clipped branch, including closing the provider
                // first.
                throw new Exception("Error while creating Point Cloud '" + code.getDescription() + "'");
            }
        }
    }

    /**
     * Applies one adjustment to a trajectory dataset through RemovedDataSet.remove, with
     * removeFlag false. adjustLocation is identical except that it passes true. Any exception is
     * logged and turned into false.
     */
    private static boolean adjustTrajectory(TAdjustment adjustment,
                                        String sourceFileName,
                                        String destFileName,
                                        ProgressMonitor monitor) {
        try {
            TAdjustments adjustments = new TAdjustments(adjustment);
            boolean removeFlag = false;
            RemovedDataSet.remove(adjustments, sourceFileName,
                    destFileName, removeFlag, monitor);
        }
        catch (Exception ex) {
            Message.printError("ExportToNewRun", ex, "Error while executing trajectory");
            return false;
        }
        return true;
    }

    /**
     * Adjusts the run's trajectory file, as found by Project.getTrajectoryFile2, into
     * newTrajectoryDir/trajectory.ovf, then switches its extension to the configured vector
     * format. A missing source file or a missing target directory is not a failure: the first does
     * nothing and the second only logs, and both return true.
     */
    private static boolean adjustTrajectories(File runTrajectoryDir,
                                    TAdjustment adjustment,
                                    File newTrajectoryDir,
                                    Properties properties,
                                    ProgressMonitor monitor) {
        try {
            File f = Project.getTrajectoryFile2(runTrajectoryDir);
            if (f.exists()) {
                String sourceFileName = f.getPath();
                if (newTrajectoryDir.exists()) {
                    File nf = new File(newTrajectoryDir, "trajectory.ovf");
                    String destFileName = nf.getPath();
                    // adjustTrajectory logs its own errors. This method returns false when it
                    // fails or when an exception escapes the lookup, the directory checks or
                    // changeVectorExtension.
                    if (!adjustTrajectory(adjustment, sourceFileName, destFileName, monitor)) return false;
                    // The false flag is passed for trajectories, while adjustLocations passes true
                    // for locations.
                    ProcessUtil.changeVectorExtension(nf, properties, false);
                }
                else {
                    Message.printError("ExportToNewRun", "Directory '" +
                            newTrajectoryDir.getPath() + "' not exists");
                }
            }
        }
        catch (Exception ex) {
            Message.printError("ExportToNewRun", ex, "Error while executing trajectories");
            return false;
        }
        return true;
    }

    /**
     * Location counterpart of adjustTrajectory, with the only difference that removeFlag is true.
     */
    private static boolean adjustLocation(TAdjustment adjustment,
                                        String sourceFileName,
                                        String destFileName,
                                        ProgressMonitor monitor) {
        try {
            TAdjustments adjustments = new TAdjustments(adjustment);
            boolean removeFlag = true;
            RemovedDataSet.remove(adjustments, sourceFileName,
                    destFileName, removeFlag, monitor);
        }
        catch (Exception ex) {
            Message.printError("ExportToNewRun", ex, "Error while executing location");
            return false;
        }
        return true;
    }

    /**
     * Adjusts runDir/locations.ovt into newDir/locations.ovt and switches its extension. When the
     * run directory has no locations file, nothing is written and true is returned.
     */
    private static boolean adjustLocations(File runDir,
                                        TAdjustment adjustment,
                                        File newDir,
                                        Properties properties,
                                        ProgressMonitor monitor) {
        try {
            File f = new File(runDir, "locations.ovt");
            if (f.exists()) {
                String sourceFileName = f.getPath();
                File nf = new File(newDir, "locations.ovt");
                String destFileName = nf.getPath();
                // As with trajectories, a failed adjustLocation or an exception from the lookup
                // or changeVectorExtension makes this method return false.
                if (!adjustLocation(adjustment, sourceFileName, destFileName, monitor)) return false;
                ProcessUtil.changeVectorExtension(nf, properties, true);
            }
        }
        catch (Exception ex) {
            Message.printError("ExportToNewRun", ex, "Error while executing locations");
            return false;
        }
        return true;
    }

    /**
     * Cuts the part of sourceFile between times t0 and t1 into newFile through
     * OPCTrajectory.clipPart. Any exception is logged and reported as false, which the segment
     * export turns into status 4.
     */
    private static boolean clipPointCloudPart(File sourceFile,
                                       double t0,
                                       double t1,
                                       boolean removeOriginal,
                                       File newFile,
                                       ProgressMonitor monitor) {
        try {
            OPCTrajectory.clipPart(sourceFile.getPath(), t0, t1, false,
                    newFile.getPath(), monitor);
        }
        catch (Exception ex) {
            Message.printError("ExportToNewRun", ex, "Error while executing point cloud");
            return false;
        }
        return true;
    }

    /**
     * After a shp export, removes the locations.ovt files from the new project's image
     * directories, leaving the shp files. Only the direct children of the project directory that
     * MappingUtil.isImageDirectory accepts are examined. For any other vector format the method
     * returns immediately.
     */
    private static void deleteOvtFiles(Project project, Properties properties)
            throws Exception {
        String extension = ConsolidationParameters.getVectorFormat(properties);
        if (!extension.equals("shp")) return;

        Message.print("ExportToNewRun",
                "Try to delete the ovt files (locations), because we have SHP format (vector)");

        File pd = project.getProjectDirectory();
        File[] files = pd.listFiles();
        Message.print("ExportToNewRun", "Number of directories : " + files.length);
        for (int i=0; i<files.length; i++) {
            File f = files[i];
            if (!MappingUtil.isImageDirectory(f)) {
                continue;
            }
            String name = f.getName();
            Message.print("ExportToNewRun", "Name image directory : " + name);

            File tf = new File(f, "locations.ovt");
            if (tf.exists()) {
                Message.print("ExportToNewRun", "Delete file : " + tf.getPath() + " (retain shp file)");
                // The file is released through FileMonitor before deletion. The deletion result is
                // only logged and never fails the export.
                FileMonitor.releaseFile(tf.getPath());
                boolean b = FileSystem.deleteFile(tf.getPath());
                Message.print("ExportToNewRun", "Deleted? " + b);
            }
        }
    }

    /**
     * For shp or ovt output, removes envelope.ovf from the directory named exactly "envelope" in
     * the new project's directory, leaving the converted envelope. Other formats keep the file.
     */
    private static void deleteOvfFiles(Project project, Properties properties)
            throws Exception {
        String extension = ConsolidationParameters.getVectorFormat(properties);
        if (!extension.equals("shp") && !extension.equals("ovt")) return;

        Message.print("ExportToNewRun",
                "Try to delete the ovf files (envelope), because we have SHP/OVT format (vector)");

        File pd = project.getProjectDirectory();
        File[] files = pd.listFiles();
        Message.print("ExportToNewRun", "Number of directories : " + files.length);
        for (int i=0; i<files.length; i++) {
            File f = files[i];
            String name = f.getName();
            if (!name.equals("envelope")) {
                continue;
            }
            Message.print("ExportToNewRun", "Name envelope directory : " + name);

            File tf = new File(f, "envelope.ovf");
            if (tf.exists()) {
                Message.print("ExportToNewRun", "Delete file : " + tf.getPath() + " (retain shp/ovt file)");
                // Released before deleting, as for the location files. A failed delete is logged
                // only.
                FileMonitor.releaseFile(tf.getPath());
                boolean b = FileSystem.deleteFile(tf.getPath());
                Message.print("ExportToNewRun", "Deleted? " + b);
            }
        }
    }

    /**
     * Catalog-list export: combines every declared run into one new mapping resource in outDir.
     * The order matters: every run is exported before any merge, the merges must come before the
     * project file is copied, and the copied project is finished and saved before the .ovt and
     * .ovf files are deleted. Point clouds are written with optionsWriteProperties2, while imagery
     * uses optionsWriteProperties.
     */
    public static void process(IPanoramaViewer viewer,
                               ProjectDeclaration[] projectDeclarations,
                               File outDir,
                               SpatialArea area,
                               Properties properties,
                               Properties optionsWriteProperties,
                               Properties optionsWriteProperties2,
                               StatusList statusList,
                               ProgressMonitor monitor,
                               String customer) {
        try {
            Message.print("ExportToNewRun", "** Exporting to new Mapping Resource (catalog list) **");
            // outDir must not exist yet: mkdir returns false for an existing directory, which
            // leads to status 14 without touching anything.
            boolean b = outDir.mkdir();
            if (b) {
                // These accumulators are shared with exportRun across all runs and read by the
                // merge steps afterwards. locationFiles is keyed by image directory name.
                HashMap<String, ArrayList<File>> locationFiles
                        = new HashMap<String, ArrayList<File>>();
                ArrayList<File> envelopeFiles = new ArrayList<File>();
                ArrayList<File> trajectoryFiles = new ArrayList<File>();
                ArrayList<File> metaData = new ArrayList<File>();
                ArrayList<File> pointCloudFiles = new ArrayList<File>();
                ArrayList<File> loggingFiles = new ArrayList<File>();

                ArrayList<File> originalProjectFiles = new ArrayList<File>();
                ArrayList<Project> projects = new ArrayList<Project>();

                HashMap<String, String> subDirs = new HashMap<String, String>();
                boolean isCreateImageSubDirs = ConsolidationParameters.getCreateImageSubDirs(properties);
                Message.print("ExportToNewRun", "Create image sub directories : " + isCreateImageSubDirs);
                // A null map is the switch used by mergeLocations and createPhotoImages to skip
                // image subdirectories altogether.
                if (!isCreateImageSubDirs) subDirs = null;

                if (area != null)
                    Message.print("ExportToNewRun", "We have FENCE area");
                Message.print("ExportToNewRun", "We have " + projectDeclarations.length +
                        " Mapping Resource Declaration(s) for exporting.");
                // A declaration whose file is missing or cannot be loaded is logged and skipped,
                // without adding a status, so the export continues with the remaining runs.
                for (int i = 0; i < projectDeclarations.length; i++) {
                    ProjectDeclaration pj = projectDeclarations[i];

                    // A stop before or during the loop returns without merging and leaves outDir
                    // holding whatever was exported so far.
                    if (ProcessUtil.shouldStop(monitor, statusList)) return;
                    ProcessUtil.setMonitor(monitor, "Export Mapping Resource '" + pj.getName() + "'");

                    String projectFile = pj.getProjectFile();
                    File f = new File(projectFile);
                    if (!f.exists()) {
                        Message.printError("ExportToNewRun", "Project file not exists");
                        continue;
                    }

                    // The project is loaded only to check that it is usable and to keep it for
                    // photo images and image subdirectories. Its directory is taken from the
                    // project file's parent.
                    ServerProject serverProject = ServerProject.loadProject(f.getPath());
                    if (serverProject == null) {
                        Message.printError("ExportToNewRun",
                                "Can't load server project");
                        continue;
                    }

                    Project ormProject = serverProject.getProject();
                    if (ormProject == null) {
                        Message.printError("ExportToNewRun",
                                "Can't get Mapping Resource");
                        continue;
                    }

                    // =====================================================
                    // Add OMR file to the original project files list
                    // =====================================================
                    originalProjectFiles.add(f);
                    // projects and originalProjectFiles stay index-aligned, because both are
                    // appended only after all checks have passed.
                    projects.add(ormProject);

                    File runDir = f.getParentFile();

                    ProcessUtil.addLoggingFile(runDir, loggingFiles);

                    // Runs every copy step for this run and appends its files to the shared
                    // accumulators.
                    exportRun(runDir, outDir, locationFiles, envelopeFiles,
                            trajectoryFiles, metaData, pointCloudFiles,
                             monitor, statusList);

                    //Create subdirs
                    if (subDirs != null) {
                        String name = runDir.getName();
                        // The code comes from the declaration index i, so a skipped declaration
                        // still uses up its index.
                        String code = ProcessUtil.checkPrefix(i);

                        Message.print("ExportToNewRun", "Add image sub-dir '" + code + "' for Mapping Resource '" + name + "'");

                        if (code != null) {
                            // The map is keyed by run directory name. A later run with the same
                            // directory name replaces the earlier code, and a null code adds no
                            // entry.
                            subDirs.put(name, code);
                        }
                    }

                }
                //---------------------------------------------------------------------------
                Message.print("ExportToNewRun", "We have " + projects.size() +
                        " Mapping Resource(s) for processing.");
                //------------------
                if (ProcessUtil.shouldStop(monitor, statusList)) return;
                ProcessUtil.setMonitor(monitor, "Merge locations");
                // Locations are merged first. With subDirs set, this uses the projects list to
                // build the image subdirectory models.
                mergeLocations(outDir, area, properties, locationFiles, subDirs, projects, monitor);

                if (ProcessUtil.shouldStop(monitor, statusList)) return;
                ProcessUtil.setMonitor(monitor, "Merge trajectories");
                mergeTrajectories(outDir, area, properties, trajectoryFiles, monitor);

                if (ProcessUtil.shouldStop(monitor, statusList)) return;
                ProcessUtil.setMonitor(monitor, "Create metadata file");
                // Combines the metadata directories recorded by exportRun into one metadata file
                // in outDir.
                ProcessUtil.createMetadataFile(outDir, metaData);

                if (ProcessUtil.shouldStop(monitor, statusList)) return;
                ProcessUtil.setMonitor(monitor, "Create logging file");
                // The logging file is written from every run's logging files and from the project
                // files that were actually used.
                ProcessUtil.createLoggingFile(outDir, loggingFiles, originalProjectFiles, customer, properties);

                if (ProcessUtil.shouldStop(monitor, statusList)) return;
                ProcessUtil.setMonitor(monitor, "Merge point clouds");
                // The second options set is the one used for point clouds here. The first set is
                // kept for processImagery below.
                mergePointClouds(outDir, pointCloudFiles, properties,
                        optionsWriteProperties2, area, monitor);

                if (ProcessUtil.shouldStop(monitor, statusList)) return;
                //----------------------
                if (originalProjectFiles.size() > 0) {
                    // The first successfully loaded project file serves as the template for the
                    // new project file inside outDir.
                    File f = originalProjectFiles.get(0);
                    File nf = MoMaNames.getNewOmrFile(outDir);
                    Files.copyFile(f, nf, null);
                    try {
                    // The copy is loaded as the new project. A null server project or project
                    // silently skips the finishing steps, and the copy is still deleted in the
                    // finally block.
                    ServerProject serverProject = ServerProject.loadProject(nf.getPath());
                    if (serverProject != null) {
                        Project ormProject = serverProject.getProject();
                        if (ormProject != null) {
                            try {
                            {
                                ProcessUtil.setMonitor(monitor, "Create the photo images");
                                for (int i = 0; i < projects.size(); i++) {
                                    // Every source project contributes its photo images to the new
                                    // project, using the same subDirs map that the location merge
                                    // used.
                                    ProcessUtil.createPhotoImages(projects.get(i), ormProject, properties, subDirs, monitor);
                                }
                            }

                            {
                                ProcessUtil.setMonitor(monitor, "Create simplified trajectory");
                                // Unlike the segment export, the result of
                                // createSimplifiedTrajectory is not checked, and the extension
                                // change is attempted on outDir plus the simplified trajectory
                                // file name.
                                SimplifiedTrajectory.createSimplifiedTrajectory(ormProject, monitor);
                                String fns = Project.getSimplifiedTrajectoryFileName();
                                File fns2 = new File(outDir, fns);
                                ProcessUtil.changeVectorExtension(fns2, properties, false);
                            }

                            {
                                ProcessUtil.setMonitor(monitor, "Create envelope");
                                // checkEnvelope(true) runs only if the new project already has an
                                // envelope directory, which exportRun creates when any run had
                                // one.
                                File sourceEnvelopeDir = new File(ormProject.getProjectDirectory(), "envelope");
                                if (sourceEnvelopeDir.exists()) {
                                    ormProject.checkEnvelope(true);
                                    File nf3 = new File(sourceEnvelopeDir, "envelope.ovf");
                                    if (nf3.exists())
                                        ProcessUtil.changeVectorExtension(nf3, properties, false);
                                }
                            }

                            // Original imagery is processed only when the parameters select it,
                            // and it uses the first options set.
                            boolean flag = ConsolidationParameters.getImageOriginal(properties);
                            Message.print("ExportToNewRun", "Original is selected? " + flag);
                            if (flag) {
                                ProcessUtil.processImagery(ormProject, properties, optionsWriteProperties, statusList, monitor, customer);
                            }

                            // The configuration is saved before the files are deleted, so it is
                            // written while the shp, ovt and ovf outputs are all still present.
                            ProjectChecks.saveConfiguration(ormProject, monitor);
                            deleteOvtFiles(ormProject, properties);
                            deleteOvfFiles(ormProject, properties);
                            }
                            finally {
                                // Closes the new project even when a finishing step throws. The
                                // exception then reaches the outer catch as status 15.
                                ormProject.close();
                            }
                        }
                    }
                    }
                    finally {
                        // The copied project file is deleted whatever happens while it is being
                        // finished, including when loading it fails.
                        nf.delete();
                    }
                }
                // The source projects are closed only on this path. The shouldStop returns above
                // leave them open.
                for (Project sourceProject : projects) {
                    sourceProject.close();
                }
                Message.print("ExportToNewRun", "Done --> exported new Mapping Resource");
            }
            else {
                // Reached only when outDir could not be created, for example because it already
                // exists.
                statusList.add(ProcessUtil.getErrorStatus(14, "Error while creating new Mapping Resource directory"));
            }
        }
        catch (Exception ex) {
            // Any exception from exportRun, the merges or the finishing steps ends the export with
            // status 15 and leaves outDir as far as it got.
            statusList.add(ProcessUtil.getErrorStatus(ex, 15, "Error while export to new Mapping Resource (catalog list)."));
        }

    }

    /**
     * Segment export: builds a new mapping resource from one project, restricted to the interval
     * tSegment[0] to tSegment[1]. The order is trajectory, pointcloud_ortho, panorama, planar,
     * point cloud, copying and loading the project file, photo images, imagery, simplified
     * trajectory, envelope, metadata and deletion of the .ovt and .ovf files. Each failing stage
     * adds its own status code and returns. After the project file is copied, every early return
     * closes the new project and deletes the copy.
     */
    public static void process(IPanoramaViewer viewer,
                               Project project,
                               double[] tSegment,
                               File outDir,
                               Properties properties,
                               Properties optionsWriteProperties,
                               Properties optionsWriteProperties2,
                               StatusList statusList,
                               ProgressMonitor monitor,
                               String custom) {
        try {
            Message.print("ExportToNewRun", "** Exporting to new Mapping Resource (segment) **");
            File projectFile = project.getProjectFile();
            if (!projectFile.exists()) {
                // Status 12 is added before outDir is created, so a missing project file leaves no
                // directory behind.
                statusList.add(ProcessUtil.getErrorStatus(12, "Can't found project file"));
                return;
            }
            // As in the catalog export, outDir must be new. An existing directory yields status
            // 14.
            boolean b = outDir.mkdir();
            if (b) {
                File runDir = projectFile.getParentFile();

                // =====================================================================
                //Create the trajectory files
                // =====================================================================
                ProcessUtil.setMonitor(monitor, "Calculating adjustments");
                //Adjustments are draws using the minimum and maximum time
                double t0 = tSegment[0];
                // The first two elements are read as start and stop times, so tSegment needs at
                // least two values.
                double t1 = tSegment[1];

                // The adjustment is calculated once and then shared by the trajectory, panorama
                // and planar rewrites. The point cloud clip below uses t0 and t1 directly instead.
                TAdjustment adjustment = new TAdjustment("Adjust", t0, t1);
                adjustment.calculate();

                // Stays true when the run has no trajectory directory or when the target directory
                // cannot be created, so only a failed adjustment stops the export here.
                boolean processTrajectory = true;

                File runTrajectoryDir = new File(runDir, "trajectory");

                if (runTrajectoryDir.exists()) {
                    File newTrajectoryDir = new File(outDir, "trajectory");
                    boolean b2 = newTrajectoryDir.mkdir();
                    if (b2) {
                        // The subdirectory structure is created before the adjusted trajectory.ovf
                        // is written into the new directory.
                        ProcessUtil.createNewSubTrajectoryDirectories(runTrajectoryDir, newTrajectoryDir);
                        b2 = adjustTrajectories(runTrajectoryDir, adjustment, newTrajectoryDir, properties, monitor);
                        if (!b2) {
                            processTrajectory = false;
                            // Status 3 marks a failed trajectory adjustment. The return below then
                            // skips every later stage.
                            statusList.add(ProcessUtil.getErrorStatus(3, "Error while executing trajectories"));
                        }
                    }
                    else {
                        Message.printError("ExportToNewRun", "Can't create directory '"
                                + newTrajectoryDir.getPath() + "'");
                    }
                }

                if (!processTrajectory) return;

                // =====================================================================
                //Create the pointcloud_ortho directory
                // =====================================================================
                if (ProcessUtil.shouldStop(monitor, statusList)) return;
                ProcessUtil.setMonitor(monitor, "Create pointcloud_ortho directory");
                // Handled entirely by ProcessUtil, with no status added on failure.
                ProcessUtil.createPointCloudOrthoDirectory(runDir, outDir);

                // =====================================================================
                //Create all panorama directory
                // =====================================================================
                if (ProcessUtil.shouldStop(monitor, statusList)) return;
                ProcessUtil.setMonitor(monitor, "Create panorama directories");
                // Adds status 1 itself when a location adjustment fails. Returning on false keeps
                // partial panorama output but creates nothing further.
                boolean processPanoLocations = adjustPanoramaDirectories(runDir,
                        outDir, adjustment, properties, monitor, statusList);
                if (!processPanoLocations) return;

                // =====================================================================
                //Create all planar directory
                // =====================================================================
                if (ProcessUtil.shouldStop(monitor, statusList)) return;
                ProcessUtil.setMonitor(monitor, "Create planar directories");
                // Adds status 2 itself on failure, mirroring the panorama step.
                boolean processPlanarLocations = adjustPlanarDirectories(runDir,
                        outDir, adjustment, properties, monitor, statusList);
                if (!processPlanarLocations) return;

                // =====================================================================
                //Create the point cloud directory with the clipped point cloud file
                // =====================================================================
                if (ProcessUtil.shouldStop(monitor, statusList)) return;
                ProcessUtil.setMonitor(monitor, "Create point cloud directory");
                // Stays true when the run has no point cloud directory, so the export continues
                // without a point cloud.
                boolean processPointCloud = true;


                File runPointCloudDir = new File(runDir, "pointcloud");
                if (runPointCloudDir.exists()) {
                    File newPointCloudDir = new File(outDir, runPointCloudDir.getName());
                    // Reuses b from the outDir check. A failed mkdir here is only logged, and
                    // processPointCloud stays true.
                    b = newPointCloudDir.mkdir();
                    if (b) {
                        //Create new point cloud file
                        File fll = project.getPointCloudFileDirectory();
                        ProcessUtil.createPointcloudImportDirectory(runPointCloudDir, newPointCloudDir);
                        File f1 = new File(newPointCloudDir, "original");
                        // Both empty subdirectories are created whatever the source. A failure is
                        // logged but does not set err.
                        boolean b2 = f1.mkdir();
                        if (!b2)
                            Message.printError("ExportToNewRun", "Can't create directory '" + f1.getPath() + "'");

                        File f2 = new File(newPointCloudDir, "processed");
                        b2 = f2.mkdir();
                        if (!b2)
                            Message.printError("ExportToNewRun", "Can't create directory '" + f2.getPath() + "'");
                        String err = null;
                        if (fll.exists()) {
                            // A null path means no opc file was found in the project's point cloud
                            // directory, which is recorded in err.
                            String pointCloudPath = Project.getRunOpcFile(fll);
                            File pf = null;
                            if (pointCloudPath != null) pf = new File(pointCloudPath);
                            if (pf == null) {
                                err = "Can't found the point cloud file (opc) in the directory";
                            }
                            else {
                                File x = null;
                                // For example, a directory path ending in "pointcloud/processed"
                                // selects f2. An "original" directory selects newPointCloudDir and
                                // also copies the run's write options files there.
                                if (fll.getPath().endsWith("processed")) {
                                    x = f2;
                                }
                                else {
                                    //The point cloud come from original directory.
                                    //So we copy the point cloud write options files
                                    //also in the directory
                                    ProcessUtil.copyPointcloudWriteOptionsFiles(runPointCloudDir, newPointCloudDir);
                                    x = newPointCloudDir;
                                }
                                if (x.exists()) {
                                    // The "memory_" prefix marks the intermediate clipped file. It
                                    // is removed by deleteAllFilesWithPrefix after the final file
                                    // has been written.
                                    File newPointCloudMemoryFile = new File(x,
                                            "memory_" + pf.getName());
                                    Message.print("ExportToNewRun", "Location memory point cloud file : " +
                                            newPointCloudMemoryFile.getPath());

                                    Message.print("ExportToNewRun", "Start time : " + t0);
                                    Message.print("ExportToNewRun", "Stop time : " + t1);
                                    // The clip keeps the points whose times fall in the segment,
                                    // and writes them into the memory file rather than into the
                                    // final file.
                                    processPointCloud =
                                            clipPointCloudPart(pf, t0, t1, false,
                                                    newPointCloudMemoryFile, monitor);

                                    if (!processPointCloud) {
                                        err = "Error while adjust part of the original point cloud";
                                    }
                                    else {
                                        //-----------------------------------------------
                                        // We use the adjusted file for write point cloud
                                        //-----------------------------------------------
                                        if (newPointCloudMemoryFile.exists()) {
                                            //Create original/processed files
                                            File pcFile = new File(x, pf.getName());

                                            File targetPc2 = null;
                                            Properties pcProperties2 = null;
                                            // Unlike mergePointClouds, "copy" and "move" here
                                            // always write with empty options. Only "process" uses
                                            // optionsWriteProperties2 and writes them as a file
                                            // next to pcFile.
                                            String type = ConsolidationParameters.getPointCloudType(properties);
                                            if (type.equals("copy")) {
                                                // Copy
                                                targetPc2 = pcFile;
                                                pcProperties2 = new Properties();

                                            }
                                            else if (type.equals("move")) {
                                                // Move
                                                targetPc2 = pcFile;
                                                pcProperties2 = new Properties();
                                            }
                                            else if (type.equals("process")) {
                                                File file = pcFile;
                                                String extension = ConsolidationParameters.getPointCloudFormat(properties);
                                                targetPc2 = ProcessUtil.checkExtension(file, extension);
                                                ProcessUtil.writePointcloudWriteOptionsFiles(pcFile, optionsWriteProperties2);

                                                pcProperties2 = optionsWriteProperties2;

                                            }
                                            // The CRS and the only input come from the clipped
                                            // memory file, so the final file holds just the
                                            // segment.
                                            String crs = DataSetCRS.getResourceCRS(newPointCloudMemoryFile.getPath());
                                            String[] paths = new String[]{newPointCloudMemoryFile.getPath()};
                                            PointCloudProvider provider = StandardProvider.create(paths, ReadRequest.getGeometryAndAttributes());
                                            Code code =
                                                    StandardWriters.writeFile(targetPc2.getPath(), crs, provider, pcProperties2, monitor);
                                            // A failed write sets err, so status 4 is added and
                                            // copyPointcloudFiles does not run.
                                            if (code == null) {
                                                Message.print("ExportToNewRun", "Creating Point Cloud is successfully");
                                                provider.close();
                                                // For "move", the project's own source opc file is
                                                // deleted once the clipped copy has been written.
                                                if (type.equals("move")) {
                                                    Message.print("ExportToNewRun", "Deleting 1 point cloud file");
                                                    pf.delete();
                                                }
                                            }
                                            else {
                                                Message.printError("ExportToNewRun", "Error while creating Point Cloud '" +
                                                        code.getDescription() + "'");
                                                provider.close();
                                                err = "Error while creating Point Cloud";
                                            }

                                            // Runs after success and failure alike, so no memory_
                                            // file remains in the target directory.
                                            ProcessUtil.deleteAllFilesWithPrefix(x, "memory_");

                                        }
                                    }

                                }
                                else {
                                    err = "Can't creating the new point cloud files";
                                }
                            }
                        }
                        else {
                            err = "Can't creating the new point cloud files";
                        }
                        // err is set for a missing opc file, a missing target directory, a missing
                        // point cloud directory, a failed clip or a failed write. Status 4 then stops the export
                        // before the project file is copied.
                        if (err != null) {
                            statusList.add(ProcessUtil.getErrorStatus(4, "Error while create Point Cloud file"));
                            processPointCloud = false;
                        }
                        else {
                            // The remaining point cloud files are copied only when every earlier
                            // point cloud step succeeded.
                            ProcessUtil.copyPointcloudFiles(runPointCloudDir, newPointCloudDir);
                            processPointCloud = true;
                        }
                    }
                    else {
                        Message.printError("ExportToNewRun", "Can't create directory '"
                                + newPointCloudDir.getPath() + "'");
                    }
                }

                // Stops before the project file is copied whenever status 4 was added.
                if (!processPointCloud) return;

                // ===============================================================
                //Copy project file
                // ===============================================================
                File nf = MoMaNames.getNewOmrFile(outDir);
                // The source project file is copied into outDir under the name that MoMaNames
                // gives for a new project file. Every later exit deletes this copy again.
                Files.copyFile(projectFile, nf, null);

                // From here on, each stop check deletes the copied project file, and after loading
                // also closes the new project, so a cancelled export does not keep a usable
                // project file.
                if (ProcessUtil.shouldStop(monitor, statusList)) {
                    nf.delete();
                    return;
                }
                ProcessUtil.setMonitor(monitor, "Creating logging");
                // Logging receives the run directory, outDir, the source project file and its
                // copy.
                ProcessUtil.createLoggingFile(runDir, outDir, projectFile,
                        nf, custom, properties);

                // A copy that cannot be loaded gives status 16, and a missing project inside it
                // gives status 10. Both delete the copy.
                ServerProject serverProject = ServerProject.loadProject(nf.getPath());
                if (serverProject == null) {
                    statusList.add(ProcessUtil.getErrorStatus(16, "Error while load server project"));
                    nf.delete();
                    return;
                }
                Project ormProject = serverProject.getProject();
                if (ormProject == null) {
                    statusList.add(ProcessUtil.getErrorStatus(10, "Error while get the new Mapping Resource"));
                    nf.delete();
                    return;
                }

                /* ===================================================================
                Create the photo images
                * ==================================================================*/
                if (ProcessUtil.shouldStop(monitor, statusList)) {
                    // Closed before deleting the copy, so the file is no longer held open.
                    ormProject.close();
                    nf.delete();
                    return;
                }
                ProcessUtil.setMonitor(monitor, "Create the photo images");
                // A segment has a single source project, so no image subdirectory map is passed.
                ProcessUtil.createPhotoImages(project, ormProject, properties, null, monitor);

                /* ===================================================================
                Process the original imagery
                *===================================================================
                */
                if (ProcessUtil.shouldStop(monitor, statusList)) {
                    ormProject.close();
                    nf.delete();
                    return;
                }

                boolean flag = ConsolidationParameters.getImageOriginal(properties);
                Message.print("ExportToNewRun", "Original is selected? " + flag);
                if (flag) {
                    // Imagery uses the first options set. The point cloud above used the second.
                    ProcessUtil.processImagery(ormProject, properties, optionsWriteProperties, statusList, monitor, custom);
                }

                // ===============================================================
                //Create the simplified trajectory file
                // ===============================================================
                if (ProcessUtil.shouldStop(monitor, statusList)) {
                    ormProject.close();
                    nf.delete();
                    return;
                }

                {
                    ProcessUtil.setMonitor(monitor, "Create simplified trajectory directory");
                    File pd = ormProject.getProjectDirectory();
                    // The directory is created in the new project's directory if missing, and an
                    // existing directory is accepted.
                    File df = new File(pd, "trajectory_simplified");
                    boolean b3 = true;
                    if (!df.exists()) b3 = df.mkdir();
                    if (b3) {
                        // The extension switch runs only when the simplified trajectory was
                        // actually created.
                        boolean b2 = SimplifiedTrajectory.createSimplifiedTrajectory(ormProject, monitor);
                        if (b2) {
                            String fns = Project.getSimplifiedTrajectoryFileName();
                            ProcessUtil.changeVectorExtension(new File(pd, fns), properties, false);
                        }
                    }
                    else {
                        Message.printError("ExportToNewRun",
                                "Can't create directory '" + df.getPath() + "'");
                    }
                }

                // ===============================================================
                //Create the envelope file
                // ===============================================================
                if (ProcessUtil.shouldStop(monitor, statusList)) {
                    ormProject.close();
                    nf.delete();
                    return;
                }
                {
                    ProcessUtil.setMonitor(monitor, "Create envelope directory");
                    // The envelope is rebuilt only when the source project has an envelope
                    // directory. Here mkdir must succeed, so an existing target directory is
                    // logged as an error.
                    File sourceEnvelopeDir = new File(project.getProjectDirectory(), "envelope");
                    if (sourceEnvelopeDir.exists()) {
                        File newEnvelopeDir = new File(ormProject.getProjectDirectory(), sourceEnvelopeDir.getName());
                        boolean b2 = newEnvelopeDir.mkdir();
                        if (b2) {
                            // checkEnvelope(true) produces the new envelope.ovf, which is looked
                            // for directly afterwards.
                            ormProject.checkEnvelope(true);
                            File nf3 = new File(newEnvelopeDir, "envelope.ovf");
                            if (nf3.exists()) {
                                File nf2 = new File(sourceEnvelopeDir, "envelope.ovf");

                                // The olg path is derived from envelope.ovf through
                                // Files.replaceExtension. When the source has such a file, it is
                                // copied next to the new envelope before the envelope's own
                                // extension is switched.
                                File jg2 = new File(Files.replaceExtension(nf2.getPath(), "olg"));
                                if (jg2.exists()) {
                                    File jg3 = new File(Files.replaceExtension(nf3.getPath(), "olg"));
                                    Files.copyFile(jg2, jg3, null);
                                }
                                ProcessUtil.changeVectorExtension(nf3, properties, false);
                            }
                        }
                        else {
                            Message.printError("ExportToNewRun", "Can't create directory '"
                                    + newEnvelopeDir.getPath() + "'");
                        }
                    }
                }
                // ===============================================================
                // Create metadata file
                // ================================================================
                if (ProcessUtil.shouldStop(monitor, statusList)) {
                    ormProject.close();
                    nf.delete();
                    return;
                }
                ProcessUtil.setMonitor(monitor, "Create metadata directory");
                // Builds the metadata of the new project from the source project, replacing the
                // directory merge that the catalog export uses.
                ProcessUtil.createMetaDataFile(project, ormProject);

                // Deleting the leftover .ovt and .ovf files is the last step before the project is
                // closed.
                deleteOvtFiles(ormProject, properties);
                deleteOvfFiles(ormProject, properties);
                ormProject.close();
                // The copied project file is deleted on success as well, so outDir keeps the
                // generated content but not this copy.
                nf.delete();

                Message.print("ExportToNewRun", "Done --> exported new Mapping Resource");
            }
            else {
                // Reached when outDir already exists or cannot be created.
                statusList.add(ProcessUtil.getErrorStatus(14, "Error while creating new Mapping Resource directory"));
            }
        }
        catch (Exception ex) {
            // Exceptions from any stage end the export with status 17. Partial output stays in
            // outDir, and a copied project file that was already created is not deleted on this
            // path.
            statusList.add(ProcessUtil.getErrorStatus(ex, 17, "Error while export to new Mapping Resource (segment)."));
        }

    }
}
