/*
 * Builds a new mapping run on disk, either by consolidating several existing runs (the
 * catalog-list `process`) or by cutting one time segment out of a single project (the segment
 * `process`). Both entry points follow the same order. First they copy a template directory into
 * the target folder and substitute its parameters. Then they fill the template's subdirectories
 * with merged or time-adjusted locations, trajectories and point clouds. After that they register
 * the folder as a run through the viewer, post-process its imagery, trajectory, envelope and
 * metadata, and finally inform the catalog. Failures are recorded in the caller's StatusList with
 * a numeric code, and ProgressMonitor cancellation is checked between steps. All helpers are
 * static and share no fields; data passes between them only through parameters and the files they
 * write.
 */
package com.torvibex.app.ext.consolidation.process;

import com.torvibex.app.ext.mapping.util.MappingUtil;
import com.torvibex.app.ext.panorama.project.Project;
import com.torvibex.app.ext.panorama.project.ProjectChecks;
import com.torvibex.app.ext.panorama.publics.IPanoramaViewer;
import com.torvibex.app.ext.panorama.service.ServerProject;
import com.torvibex.app.ext.panorama.trajectory.SimplifiedTrajectory;
import com.torvibex.app.ext.panorama.util.consolidation.RemovedDataSet;
import com.torvibex.app.ext.publisher.util.TemplateParameters;
import com.torvibex.orbit.core.coordinate.system.CRS;
import com.torvibex.orbit.core.coordinate.system.CRSFactory;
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
import com.torvibex.tool.Numbers;
import com.torvibex.tool.mapping.MoMaNames;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.progress.ProgressMonitor;
import com.torvibex.tool.resource.Resources;
import com.torvibex.tool.status.Code;
import com.torvibex.tool.status.StatusList;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Properties;

/**
 * Has no fields, so nothing carries over between calls; the two public `process` overloads are the
 * entry points and every other method is a private step they call in sequence.
 */
public class CreateNewOrbitRun {
    /**
     * Writes the part of the given point cloud between minTime and maxTime to outputFile using
     * OPCTrajectory.clipPart. Any exception is logged and turned into false, so the segment
     * `process` can map the failure to its own error text and status code 4.
     */
    private static boolean clipPointCloud(File pointcloudFile, double minTime, double maxTime, boolean keepOutsides, File outputFile, ProgressMonitor pm) {
        try {
            OPCTrajectory.clipPart(pointcloudFile.getPath(), minTime, maxTime, false, outputFile.getPath(), pm);
            return true;
        }
        catch (Exception e) {
            Message.printError("CreateNewOrbitRun", e, "Error while executing point cloud");
            return false;
        }
    }

    /**
     * Wraps the single TAdjustment in a TAdjustments set and lets RemovedDataSet.remove write the
     * adjusted copy of the source dataset to the target path. It differs from
     * adjustTrajectoryDataSet only in the fourth argument (true here, false there). Exceptions
     * become a logged error and a false result.
     */
    private static boolean adjustLocationDataSet(TAdjustment move, String dataSetFileSource, String dataSetFileTarget, ProgressMonitor pm) {
        try {
            TAdjustments adjustments = new TAdjustments(move);
            RemovedDataSet.remove(adjustments, dataSetFileSource, dataSetFileTarget, true, pm);
            return true;
        }
        catch (Exception e) {
            Message.printError("CreateNewOrbitRun", e, "Error while executing location");
            return false;
        }
    }

    /**
     * Adjusts the `locations.ovt` of one image directory into the matching target directory and
     * then converts the target's vector extension. It returns false only when the adjustment or
     * conversion fails; the callers translate that into a status code.
     */
    private static boolean adjustLocationFile(File runDirectorySource, TAdjustment move, File runDirectoryTarget, Properties writeProperties, ProgressMonitor pm) {
        try {
            File locationFileSource = new File(runDirectorySource, "locations.ovt");
            // A source directory without a locations file is not an error; the method falls
            // through and reports success, so directories without locations are simply carried
            // over.
            if (locationFileSource.exists()) {
                File locationFileTarget = new File(runDirectoryTarget, "locations.ovt");
                if (!adjustLocationDataSet(move, locationFileSource.getPath(), locationFileTarget.getPath(), pm)) {
                    return false;
                }
                // Runs only after the adjusted file has been written, because it rewrites that
                // target file according to writeProperties; changing the order would leave nothing
                // to convert.
                ProcessUtil.changeVectorExtension(locationFileTarget, writeProperties, true);
            }
            return true;
        }
        catch (Exception e) {
            Message.printError("CreateNewOrbitRun", e, "Error while executing locations");
            return false;
        }
    }

    /**
     * Walks the panorama directories of the input run and, for each one that also exists in the
     * output run (created from the template), copies its subdirectory layout and adjusts its
     * locations file with the segment's TAdjustment. Status code 1 marks the first failure, and
     * the remaining directories are then left untouched.
     */
    private static boolean adjustPanoramaDirectories(File inputRunDirectory, File outputRunDirectory, TAdjustment move, Properties writeProperties, ProgressMonitor pm, StatusList status) throws Exception {
        ArrayList<File> panoramaDirs = ProcessUtil.getRunPanoramaDirectories(inputRunDirectory);
        for (int i=0; i<panoramaDirs.size(); i++) {
            File panoramaDir = panoramaDirs.get(i);
            File panoramaDirNew = new File(outputRunDirectory, panoramaDir.getName());
            // Only directories that the template already provided are processed; an input
            // directory with no counterpart in the output run is skipped without any status entry.
            if (panoramaDirNew.exists()) {
                ProcessUtil.createNewSubDirectories(panoramaDir, panoramaDirNew, true, false);
                boolean okResult = adjustLocationFile(panoramaDir, move, panoramaDirNew, writeProperties, pm);
                if (!okResult) {
                    // The boolean result lets the segment `process` stop right away, while the
                    // status entry carries the reason to the caller.
                    status.add(ProcessUtil.getErrorStatus(1, "Error while executing locations (panorama)"));
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Same steps as adjustPanoramaDirectories, but over the directories
     * ProcessUtil.getRunPlanarDirectories returns, and with status code 2 on the first failing
     * location adjustment.
     */
    private static boolean adjustPlanarDirectories(File inputRunDirectory, File outputRunDirectory, TAdjustment move, Properties writeProperties, ProgressMonitor pm, StatusList status) throws Exception {
        ArrayList<File> panoramaDirs = ProcessUtil.getRunPlanarDirectories(inputRunDirectory);
        for (int i=0; i<panoramaDirs.size(); i++) {
            File panoramaDir = panoramaDirs.get(i);
            File panoramaDirNew = new File(outputRunDirectory, panoramaDir.getName());
            if (panoramaDirNew.exists()) {
                ProcessUtil.createNewSubDirectories(panoramaDir, panoramaDirNew, true, false);
                boolean okResult = adjustLocationFile(panoramaDir, move, panoramaDirNew, writeProperties, pm);
                if (!okResult) {
                    status.add(ProcessUtil.getErrorStatus(2, "Error while executing locations (planar)"));
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Applies the time adjustment to a trajectory dataset through RemovedDataSet.remove, passing
     * false as the fourth argument where the location variant passes true. Errors are logged and
     * returned as false.
     */
    private static boolean adjustTrajectoryDataSet(TAdjustment move, String dataSetFileSource, String dataSetFileTarget, ProgressMonitor pm) {
        try {
            TAdjustments adjustments = new TAdjustments(move);
            RemovedDataSet.remove(adjustments, dataSetFileSource, dataSetFileTarget, false, pm);
            return true;
        }
        catch (Exception e) {
            Message.printError("CreateNewOrbitRun", e, "Error while executing trajectory");
            return false;
        }
    }

    /**
     * Locates the project's trajectory file through Project.getTrajectoryFile and writes its
     * adjusted copy into the target trajectory directory. A missing input trajectory counts as
     * success, just as a missing locations file does for adjustLocationFile.
     */
    private static boolean adjustTrajectoryFile(File runDirectorySource, TAdjustment move, File runDirectoryTarget, ProgressMonitor pm) {
        try {
            File trajectoryInput = Project.getTrajectoryFile(runDirectorySource);
            if (trajectoryInput.exists()) {
                // The output name is fixed, whatever the input file was called, so the new run
                // always finds its trajectory as `trajectory.ovf`.
                File trajectoryOutput = new File(runDirectoryTarget, "trajectory.ovf");
                if (!adjustTrajectoryDataSet(move, trajectoryInput.getPath(), trajectoryOutput.getPath(), pm)) {
                    return false;
                }
            }
            return true;
        }
        catch (Exception e) {
            Message.printError("CreateNewOrbitRun", e, "Error while executing trajectories");
            return false;
        }
    }

    /**
     * Merges, per image directory name, all location files gathered from the source runs into one
     * `locations` dataset inside the same-named directory of the target folder. When
     * map_imageSubDirs is not null, each source file is first rewritten into a temporary dataset
     * whose models come from ProcessUtil.createImageSubDirs, so that images of different runs can
     * be kept apart. The merged result is optionally clipped to the fence area, and the temporary
     * files are removed at the end of each directory.
     */
    private static void mergeLocations(File runCatalogDirectory, SpatialArea fenceArea, Properties writeProperties, HashMap<String, ArrayList<File>> locationMapImage, HashMap<String, String> map_imageSubDirs, ArrayList<Project> runs, ProgressMonitor pm) throws Exception {
        // Keys are image directory names as collected by ProcessUtil.addLocationFile; the same
        // name coming from several runs therefore ends up as several files under one key.
        Iterator<String> imageIter = locationMapImage.keySet().iterator();
        while (imageIter.hasNext()) {
            String imageDirName = imageIter.next();
            ArrayList<File> locationFiles = locationMapImage.get(imageDirName);
            // An empty or missing list produces no output file for that directory.
            if (locationFiles==null || locationFiles.size()==0) {
                continue;
            }
            File imageDir = new File(runCatalogDirectory, imageDirName);
            // The target image directory must already exist, which normally means the template
            // contained it; otherwise that image directory's locations are dropped.
            if (!imageDir.exists()) {
                continue;
            }
            // The base name `locations.ovt` gets its extension swapped to the configured vector
            // format, so the written file may end in another extension.
            String vectorType = ConsolidationParameters.getVectorFormat(writeProperties);
            File locationWriteFile = new File(imageDir, "locations.ovt");
            locationWriteFile = ProcessUtil.checkExtension(locationWriteFile, vectorType);
            // locationDataSets collects what gets merged; locationFilesToCheck collects only the
            // temporary files created in sub-directory mode, which must be deleted afterwards.
            ArrayList<I_DataSet> locationDataSets = new ArrayList<I_DataSet>();
            ArrayList<File> locationFilesToCheck = new ArrayList<File>();
            for (int j=0; j<locationFiles.size(); j++) {
                File locationFile = locationFiles.get(j);
                I_DataSet locationDataSet = OrbitClientFactory.openDataSet(locationFile.getPath());
                // Without sub-directory mapping, the opened source dataset goes straight into the
                // merge.
                if (map_imageSubDirs==null) {
                    locationDataSets.add(locationDataSet);
                }
                else {
                    // The temporary file sits in the target image directory and is named
                    // `image_sub_dir_` followed by the second and third parts that Files.split3
                    // returns for the source path.
                    String[] parts = Files.split3(locationFile.getPath());
                    File locationFileMerge = new File(imageDir, "image_sub_dir_" + parts[1]+parts[2]);
                    I_DataSet lMergeDataSet = OrbitClientFactory.openDataSet(locationFileMerge.getPath());
                    // The models written to the temporary dataset are produced from the source
                    // file, the run-to-prefix map and the list of runs, then saved so the merge
                    // reads them back from disk.
                    lMergeDataSet.setModels(ProcessUtil.createImageSubDirs(locationFile, map_imageSubDirs, runs, locationDataSet));
                    lMergeDataSet.save();
                    // The source is closed here because only the temporary dataset takes part in
                    // the merge from now on.
                    locationDataSet.close();
                    locationDataSets.add(lMergeDataSet);
                    Message.print("CreateNewOrbitRun", "Add memory file "+locationFileMerge.getPath());
                    locationFilesToCheck.add(locationFileMerge);
                }
            }
            // merge
            Message.print("CreateNewOrbitRun", "Merging "+locationDataSets.size()+" locations");
            // The merge is streamed: MergedStreamDataSet concatenates the opened datasets, and
            // WrapperStreamDataSet hands them to OrbitClientFactory.writeDataSet as one source.
            MergedStreamDataSet locationMergeDataSet = new MergedStreamDataSet(locationDataSets.toArray(new StreamDataSet[0]));
            StatusList lStatus = OrbitClientFactory.writeDataSet(locationWriteFile.getPath(), new WrapperStreamDataSet(locationMergeDataSet));
            // An empty StatusList from writeDataSet is the success signal; any entry is treated as
            // a failed write.
            if (lStatus.size()==0) {
                // ok
                Message.print("CreateNewOrbitRun", "Creating location dataset is successfully");
                locationMergeDataSet.close();
                // Clipping happens after the file has been written and the merge closed, and it
                // uses the CRS stored with the written file rather than a CRS from the sources.
                if (fenceArea!=null) {
                    ProcessUtil.clippingDataSetFile(locationWriteFile, DataSetCRS.getResourceCRS(locationWriteFile.getPath()), fenceArea, pm);
                }
            }
            else {
                Message.printError("CreateNewOrbitRun", "Error while creating location dataset");
                locationMergeDataSet.close();
            }
            // remove files
            for (int j=0; j<locationFilesToCheck.size(); j++) {
                File mergeFile = locationFilesToCheck.get(j);
                if (mergeFile.exists()) {
                    ProcessUtil.releaseFile(mergeFile);
                    mergeFile.delete();
                }
            }
        }
    }

    /**
     * Merges all collected trajectory files into `trajectory/trajectory.ovf` next to selectedFile,
     * then clips the result to the fence area when one is given. It writes nothing when no
     * trajectories were collected or when the target trajectory directory is absent.
     */
    private static void mergeTrajectories(ArrayList<File> trajectoryFiles, String selectedFile, SpatialArea fenceArea, ProgressMonitor pm) throws Exception {
        if (trajectoryFiles.size()==0) {
            return;
        }
        // merge trajectories
        File registerDir = new File(selectedFile).getParentFile();
        File trajectoryDir = new File(registerDir, "trajectory");
        if (!trajectoryDir.exists()) {
            return;
        }
        File trajectoryWriteFile = new File(trajectoryDir, "trajectory.ovf");
        ArrayList<I_DataSet> dataSets = new ArrayList<I_DataSet>();
        for (int i=0; i<trajectoryFiles.size(); i++) {
            File trajectoryFile = trajectoryFiles.get(i);
            // Each file is opened as a dataset; all of them are kept open until the merged stream
            // has been written and closed.
            dataSets.add(OrbitClientFactory.openDataSet(trajectoryFile.getPath()));
        }
        ProcessUtil.setMonitor(pm, "Merging "+dataSets.size()+" trajectories");
        MergedStreamDataSet metadataDataSet = new MergedStreamDataSet(dataSets.toArray(new StreamDataSet[0]));
        StatusList lStatus = OrbitClientFactory.writeDataSet(trajectoryWriteFile.getPath(), new WrapperStreamDataSet(metadataDataSet));
        // As in mergeLocations, an empty StatusList means success, and both branches close the
        // merged dataset.
        if (lStatus.size()==0) {
            // ok
            Message.print("CreateNewOrbitRun", "Creating trajectory dataset is successfully");
            metadataDataSet.close();
            // clipping
            if (fenceArea!=null) {
                ProcessUtil.clippingDataSetFile(trajectoryWriteFile, DataSetCRS.getResourceCRS(trajectoryWriteFile.getPath()), fenceArea, pm);
            }
        }
        else {
            Message.print("CreateNewOrbitRun", "Error while creating trajectory dataset");
            metadataDataSet.close();
        }
    }

    /**
     * Calls run.checkEnvelope(true) only when the project directory contains an `envelope`
     * subdirectory; without it the step does nothing.
     */
    private static void checkProjectEnvelope(Project run) {
        File bulkFloorDir = new File(run.getProjectDirectory(), "envelope");
        if (bulkFloorDir.exists()) {
            run.checkEnvelope(true);
        }
    }

    /**
     * Combines the `pointcloud/point_cloud.opc` of every selected run into one point cloud in the
     * target folder. The write file and write options depend on the configured point cloud type
     * ("copy", "move" or "process"). With a fence area the sources are read through a clipping
     * provider; otherwise all points are read. Under "move" the source files are deleted after a
     * successful write.
     */
    private static void mergePointClouds(String[] selectedFiles, String selectedFile, SpatialArea fenceArea, Properties writeProperties, Properties opcWriteProperties, StatusList status, ProgressMonitor pm) throws Exception {
        // Target is `pointcloud/point_cloud.opc` under selectedFile's parent, e.g.
        // `/data/new/run.omr` gives `/data/new/pointcloud/point_cloud.opc`.
        File registerDir = new File(selectedFile).getParentFile();
        File outputWritePointCloudFile = new File(registerDir, "pointcloud/point_cloud.opc");
        // The CRS handed to the writer and to the clipping provider is the one DataSetCRS reports
        // for this target path.
        String crs = DataSetCRS.getResourceCRS(outputWritePointCloudFile.getPath());
        if (ProcessUtil.shouldStop(pm, status)) {
            return;
        }
        ProcessUtil.setMonitor(pm, "Merge point clouds");

        // collect point clouds (merge with copy)
        File pointCloudWriteOptionsFile = null;
        ArrayList<String> pointCloudFilesToMove = new ArrayList<String>();
        // Each selected file's own folder is searched for the same relative point cloud path; runs
        // without one are left out of the merge silently.
        for (String selectedFile1 : selectedFiles) {
            File registerDirToAdd = new File(selectedFile1).getParentFile();
            File pointCloudFileToAdd = new File(registerDirToAdd, "pointcloud/point_cloud.opc");
            if (pointCloudFileToAdd.exists()) {
                pointCloudFilesToMove.add(pointCloudFileToAdd.getPath());
                // direct copy of point cloud write options file (single source only)
                if (selectedFiles.length == 1) {
                    if (pointCloudWriteOptionsFile == null) {
                        pointCloudWriteOptionsFile = ProcessUtil.copyPointcloudWriteOptionsFiles(pointCloudFileToAdd.getParentFile(), outputWritePointCloudFile.getParentFile());
                    }
                }
            }
        }
        Message.print("CreateNewOrbitRun", "Number of source point clouds : " + pointCloudFilesToMove.size());

        // Leaving here still counts as success for the caller, because no status entry is added.
        if (pointCloudFilesToMove.size()==0) {
            Message.print("CreateNewOrbitRun", "No point cloud merging possible.");
            return;
        }
        if (pointCloudWriteOptionsFile!=null) {
            Message.print("CreateNewOrbitRun", "We have one point cloud write options file '"+pointCloudWriteOptionsFile.getAbsolutePath()+"'");
        }
        // create a merged point cloud
        File pointCloudWriteFile = null;
        Properties pointCloudWriteProperties = null;
        String pointCloudType = ConsolidationParameters.getPointCloudType(writeProperties);
        // "copy" and "move" prepare the same file and properties; they differ only in the deletion
        // step after a successful write.
        if (pointCloudType.equals("copy")) {
            pointCloudWriteFile = outputWritePointCloudFile;
            if (pointCloudWriteOptionsFile!=null) {
                pointCloudWriteProperties = Resources.getProperties(pointCloudWriteOptionsFile.getAbsolutePath());
            }
            else {
                pointCloudWriteProperties = new Properties();
            }
        }
        else if (pointCloudType.equals("move")) {
            pointCloudWriteFile = outputWritePointCloudFile;
            if (pointCloudWriteOptionsFile!=null) {
                pointCloudWriteProperties = Resources.getProperties(pointCloudWriteOptionsFile.getAbsolutePath());
            }
            else {
                pointCloudWriteProperties = new Properties();
            }
        }
        else if (pointCloudType.equals("process")) {
            pointCloudWriteFile = ProcessUtil.checkExtension(outputWritePointCloudFile, ConsolidationParameters.getPointCloudFormat(writeProperties));
            ProcessUtil.writePointcloudWriteOptionsFiles(outputWritePointCloudFile, opcWriteProperties);
            pointCloudWriteProperties = opcWriteProperties;
        }
        if (pointCloudWriteProperties!=null) {
            Message.print("CreateNewOrbitRun", "Write point cloud options are : "+pointCloudWriteProperties.toString());
        }
        else {
            Message.print("CreateNewOrbitRun", "No write point cloud options!");
        }
        ProcessUtil.setMonitor(pm, "Merging "+pointCloudFilesToMove.size()+" point clouds");
        Message.print("CreateNewOrbitRun", "The write point cloud file is "+pointCloudWriteFile.getPath());
        // With a fence the provider clips all sources to the area; without it StandardProvider
        // reads geometry and attributes of every source point.
        if (fenceArea!=null) {
            Message.print("CreateNewOrbitRun", "Write point cloud (fence)");
            PointCloudProvider provider = ProcessUtil.getClippingPointCloudProvider(pointCloudFilesToMove.toArray(new String[0]), crs, fenceArea);
            // A missing clipping provider ends the merge with a logged error only; no status entry
            // is added, so the caller continues with its next step.
            if (provider==null) {
                Message.printError("CreateNewOrbitRun", "No area clip provider created!");
                return;
            }
            Message.print("CreateNewOrbitRun", "We have area clip provider!");
            Code code = StandardWriters.writeFile(pointCloudWriteFile.getPath(), crs, provider, pointCloudWriteProperties, pm);
            // StandardWriters.writeFile signals success with a null Code; a non-null Code carries
            // the description that is logged.
            if (code==null) {
                // ok
                Message.print("CreateNewOrbitRun", "Creating Point Cloud is successfully");
                provider.close();
                // delete -> check writing type
                if (pointCloudType.equals("move")) {
                    Message.print("CreateNewOrbitRun", "Deleting point cloud files (because moved)");
                    for (String pointCloudFileToMove : pointCloudFilesToMove) {
                        new File(pointCloudFileToMove).delete();
                    }
                }
            }
            else {
                Message.print("CreateNewOrbitRun", "Error while creating Point Cloud : '"+code.getDescription()+"'");
                provider.close();
            }
        }
        else {
            Message.print("CreateNewOrbitRun", "Write point cloud (whole)");
            // Reads the full geometry and attributes of all source files; the merge and deletion
            // rules are the same as in the fence branch.
            PointCloudProvider provider = StandardProvider.create(pointCloudFilesToMove.toArray(new String[0]), ReadRequest.getGeometryAndAttributes());
            Code code = StandardWriters.writeFile(pointCloudWriteFile.getPath(), crs, provider, pointCloudWriteProperties, pm);
            if (code==null) {
                // ok
                Message.print("CreateNewOrbitRun", "Creating Point Cloud is successfully");
                provider.close();
                // delete -> check writing type
                if (pointCloudType.equals("move")) {
                    Message.print("CreateNewOrbitRun", "Deleting point cloud files (because moved)");
                    for (String pointCloudFileToMove : pointCloudFilesToMove) {
                        new File(pointCloudFileToMove).delete();
                    }
                }
            }
            else {
                Message.print("CreateNewOrbitRun", "Error while creating Point Cloud : '"+code.getDescription()+"'");
                provider.close();
            }
        }
    }

    /**
     * Copies the template directory into runParentDir and then substitutes the template's declared
     * parameters (CRS, second CRS, camera height, timestamp offset) throughout the copied files.
     * It returns the run file found in the copy, or null after adding a status code: 5 for a
     * missing template, 6, 18, 19 and 20 for invalid parameter values, 7 when no run file is
     * found.
     */
    private static File createProjectFromTemplate(File runParentDir, String templateDirectory, String outputCRS, String outputCRS2, String cameraHeight, String timestampOffset, StatusList status, ProgressMonitor pm) throws Exception {
        File templateDir = new File(templateDirectory);
        // Checked first so nothing is copied when the template path is wrong.
        if (!templateDir.exists()) {
            status.add(ProcessUtil.getErrorStatus(5, "No template directory found"));
            return null;
        }
        // check template parameters
        String crsParameter = null;
        String crsParameter2 = null;
        String cameraHeightParameter = null;
        String timestampOffsetParameter = null;
        File infoFile = MoMaNames.getProjectPropertiesFile(templateDir);
        // A template without a properties file skips all validation and all substitution, and is
        // copied unchanged.
        if (infoFile!=null) {
            crsParameter = TemplateParameters.getCRSParameter(infoFile);
            // The CRS argument is validated only when the template uses it, so an unknown CRS
            // string is accepted for templates that have no CRS parameter.
            if (crsParameter!=null) {
                CRS crs = CRSFactory.findCRS(outputCRS);
                if (crs==null) {
                    status.add(ProcessUtil.getErrorStatus(6, "Wrong '{PARAM_CRS}' for template parameter '"+outputCRS+"'"));
                    return null;
                }
            }
            crsParameter2 = TemplateParameters.getCRS2Parameter(infoFile);
            if (crsParameter2!=null) {
                CRS crs = CRSFactory.findCRS(outputCRS2);
                if (crs==null) {
                    status.add(ProcessUtil.getErrorStatus(18, "Wrong '{PARAM_CRS2}' for template parameter '"+outputCRS2+"'"));
                    return null;
                }
            }
            cameraHeightParameter = TemplateParameters.getCameraHeightParameter(infoFile);
            if (cameraHeightParameter!=null) {
                // Camera height must be a number of zero or more; any value below zero, such as
                // the -1.0 passed as the second argument, is rejected with code 19.
                double value = Numbers.getDouble(cameraHeight, -1.0);
                if (value<0.0) {
                    status.add(ProcessUtil.getErrorStatus(19, "Wrong '{PARAM_CAMERA_HEIGHT}' for template parameter '"+cameraHeight+"'"));
                    return null;
                }
            }
            timestampOffsetParameter = TemplateParameters.getTimestampOffsetParameter(infoFile);
            if (timestampOffsetParameter!=null) {
                // The timestamp offset is checked as an integer; values below zero, including the
                // -1 passed as the second argument, are rejected with code 20, while "0" passes.
                int value = Numbers.getInteger(timestampOffset, -1);
                if (value<0) {
                    status.add(ProcessUtil.getErrorStatus(20, "Wrong '{PARAM_TIMESTAMP_OFFSET}' for template parameter '"+timestampOffset+"'"));
                    return null;
                }
            }
        }
        // copy the [templateDir] to [runParentDir]
        ProcessUtil.setMonitor(pm, "Copying template directory");
        // All parameter checks are finished before this point, so a rejected parameter leaves
        // runParentDir untouched; the copy uses a 64 KiB buffer.
        Files.copyDirectory(templateDir, runParentDir, true, new byte[65536], true);
        // The run file is searched in the copy, so the template itself must contain one; its
        // absence is reported as code 7.
        File projectFile = MoMaNames.getOmrFileInDirectory(runParentDir);
        if (!projectFile.exists()) {
            status.add(ProcessUtil.getErrorStatus(7, "Can't found the target project file"));
            return null;
        }
        // parameter file process
        ProcessUtil.setMonitor(pm, "Process the target directory with template parameters");
        // Each parameter is substituted in its own pass over the directory with a one-entry
        // Properties, so the directory is processed once per declared parameter.
        if (crsParameter!=null) {
            Properties props0 = new Properties();
            props0.setProperty(crsParameter, outputCRS);
            TemplateParameters.processDirectory(runParentDir, props0);
        }
        // crs2Parameter
        if (crsParameter2!=null) {
            Properties props0 = new Properties();
            props0.setProperty(crsParameter2, outputCRS2);
            TemplateParameters.processDirectory(runParentDir, props0);
        }
        // cameraHeightParameter
        if (cameraHeightParameter!=null) {
            Properties props0 = new Properties();
            props0.setProperty(cameraHeightParameter, cameraHeight);
            TemplateParameters.processDirectory(runParentDir, props0);
        }
        // timestampOffsetParameter
        if (timestampOffsetParameter!=null) {
            Properties props0 = new Properties();
            props0.setProperty(timestampOffsetParameter, timestampOffset);
            TemplateParameters.processDirectory(runParentDir, props0);
        }

        return projectFile;
    }

    /**
     * Consolidates several runs into one new run in the folder of selectedFile. Order: template
     * copy, collecting image-directory locations, trajectories, metadata and sub-directory
     * prefixes from each loadable run, merging locations, trajectories and point clouds,
     * registering the run in the viewer, then simplified trajectory, envelope, photo images,
     * imagery, logging, metadata, configuration and catalog notification. Any exception ends
     * processing with status code 11.
     */
    public static void process(IPanoramaViewer viewer, String[] selectedFiles, String selectedFile, String templateDirectory, String crs, String crs2, String cameraHeight, String timestampOffset, SpatialArea fenceArea, Properties writeProperties, Properties processProperties, Properties opcWriteProperties, StatusList status, ProgressMonitor pm, String processId) {
        try {
            Message.print("CreateNewOrbitRun", "** Creating Orbit Mapping Resource (catalog list) **");
            // check related project folder (template directory available ?)
            // process parameters using template parameter file (crs, crs2, camera height, timestamp offset)
            File targetProjectFolder = new File(selectedFile).getParentFile();
            File targetProjectFile = createProjectFromTemplate(targetProjectFolder, templateDirectory, crs, crs2, cameraHeight, timestampOffset, status, pm);
            // Cancellation is checked before the null test, so a stopped run returns without
            // adding code 8.
            if (ProcessUtil.shouldStop(pm, status)) {
                return;
            }
            if (targetProjectFile==null) {
                status.add(ProcessUtil.getErrorStatus(8, "Error while get new project file"));
                return;
            }
            // collect data
            HashMap<String, ArrayList<File>> locationMapImage = new HashMap<String, ArrayList<File>>();
            ArrayList<File> trajectoryFiles = new ArrayList<>();
            ArrayList<File> metaDataFiles = new ArrayList<>();
            ArrayList<Project> runs = new ArrayList<>();
            HashMap<String, String> map_imageSubDirs = new HashMap<>();
            boolean createImageSubDir = ConsolidationParameters.getCreateImageSubDirs(writeProperties);
            Message.print("CreateNewOrbitRun", "Create image sub directories : "+createImageSubDir);
            // A null map switches off sub-directory handling in mergeLocations and in
            // ProcessUtil.createPhotoImages, which both receive it.
            if (!createImageSubDir) {
                map_imageSubDirs = null;
            }
            if (fenceArea!=null) {
                Message.print("CreateNewOrbitRun", "We have FENCE area");
            }
            // get the project file
            Message.printError("CreateNewOrbitRun", "We have "+selectedFiles.length+" Mapping Resource Declaration(s) for creating.");
            // Entries whose file is missing, whose project cannot be loaded or which yield no
            // Project are logged and skipped, so runs can hold fewer entries than selectedFiles.
            for (int j=0; j<selectedFiles.length; j++) {
                String selectedFile1 = selectedFiles[j];
                File runFile = new File(selectedFile1);
                if (!runFile.exists()) {
                    Message.printError("CreateNewOrbitRun", "Project file not exists");
                    continue;
                }
                ServerProject simpleProject = ServerProject.loadProject(runFile.getPath());
                if (simpleProject==null) {
                    Message.printError("CreateNewOrbitRun", "Can't load server project");
                    continue;
                }
                Project run = simpleProject.getProject();
                if (run==null) {
                    Message.printError("CreateNewOrbitRun", "Can't get Mapping Resource");
                    continue;
                }
                // copy the run
                runs.add(run);
                File runDirectory = runFile.getParentFile();
                // process the run
                File[] runsFiles = runDirectory.listFiles();
                for (int i=0; i<runsFiles.length; i++) {
                    File subDir = runsFiles[i];
                    if (MappingUtil.isImageDirectory(subDir)) {
                        // add location
                        Message.print("CreateNewOrbitRun", "Add location file for image directory '"+subDir.getName()+"'");
                        ProcessUtil.addLocationFile(subDir, locationMapImage);
                        // add blur map
                        // check the original files
                        Message.print("CreateNewOrbitRun", "Checking blurring files for image directory '"+subDir.getName()+"'"); // copy indirect blurring maps:
                        // The `original` and `processed` folders in the target image directory
                        // receive the source run's blur and erase files, and only when both sides
                        // already exist; otherwise a warning is logged and the step is skipped.
                        File selectedDir = new File(selectedFile).getParentFile();
                        File originalDirSelected = new File(selectedDir, subDir.getName()+"/original");
                        File originalDirRun = new File(subDir, "original");
                        if (originalDirSelected.exists() && originalDirRun.exists()) {
                            ProcessUtil.setBlurFile(originalDirRun, originalDirSelected);
                            ProcessUtil.setEraseFile(originalDirRun, originalDirSelected);
                        }
                        else {
                            Message.printWarning("CreateNewOrbitRun", "Can't check the original images");
                        }
                        // check the processed files
                        File processedDirSelected = new File(selectedDir, subDir.getName()+"/processed");
                        File processedDirRun = new File(subDir, "processed");
                        if (processedDirSelected.exists() && processedDirRun.exists()) {
                            ProcessUtil.setBlurFile(processedDirRun, processedDirSelected);
                            ProcessUtil.setEraseFile(processedDirRun, processedDirSelected);
                        }
                        else {
                            Message.printWarning("CreateNewOrbitRun", "Can't check the processed images");
                        }
                    }
                    // Cancellation is polled after each directory entry, so a long run can be
                    // stopped mid-scan.
                    if (ProcessUtil.shouldStop(pm, status)) {
                        return;
                    }
                }
                // add trajectory
                ProcessUtil.addTrajectoryFile(new File(runDirectory, "trajectory"), trajectoryFiles);
                // create run file for metadata
                ProcessUtil.addMetadataFile(MappingUtil.getMetaDataDirectory(runDirectory), metaDataFiles);
                // create map for image sub dir
                if (map_imageSubDirs!=null) {
                    String mapName = runDirectory.getName();
                    // The prefix comes from j, the index in selectedFiles, so skipped entries
                    // still use up an index; a null prefix leaves the run without a map entry.
                    String subDirPrefix = ProcessUtil.checkPrefix(j);
                    Message.print("CreateNewOrbitRun", "Add image sub-dir '"+subDirPrefix+"' for Mapping Resource '"+mapName+"'");
                    if (subDirPrefix!=null) {
                        // Keyed by the run directory name, so two runs whose directories share a
                        // name share one entry, the later one replacing the earlier.
                        map_imageSubDirs.put(mapName, subDirPrefix);
                    }
                }
            }
            Message.print("CreateNewOrbitRun", "We have "+runs.size()+" Mapping Resource(s) for processing.");
            if (ProcessUtil.shouldStop(pm, status)) {
                return;
            }
            // merge locations
            ProcessUtil.setMonitor(pm, "Merging locations");
            // The merges depend on the template copy: mergeLocations and mergeTrajectories write
            // only into directories the template created.
            mergeLocations(targetProjectFolder, fenceArea, writeProperties, locationMapImage, map_imageSubDirs, runs, pm);
            if (ProcessUtil.shouldStop(pm, status)) {
                return;
            }
            // merge trajectory
            ProcessUtil.setMonitor(pm, "Merging trajectories");
            mergeTrajectories(trajectoryFiles, selectedFile, fenceArea, pm);
            if (ProcessUtil.shouldStop(pm, status)) {
                return;
            }
            // merge pointcloud
            ProcessUtil.setMonitor(pm, "Merging point cloud");
            mergePointClouds(selectedFiles, selectedFile, fenceArea, writeProperties, opcWriteProperties, status, pm);
            if (ProcessUtil.shouldStop(pm, status)) {
                return;
            }
            // create new project with selected file
            ProcessUtil.setMonitor(pm, "Creating new Mapping Resource");
            // The run is registered only after locations, trajectory and point cloud are in place,
            // so the viewer opens a populated folder.
            boolean ok = ProcessUtil.createRun(viewer, targetProjectFolder.getName(), targetProjectFile, false);
            if (!ok) {
                status.add(ProcessUtil.getErrorStatus(9, "Error while create new Mapping Resource"));
                return;
            }
            if (ProcessUtil.shouldStop(pm, status)) {
                return;
            }
            ProcessUtil.setMonitor(pm, "Checking new Mapping Resource");
            // From here on run1 is open, and every early return closes it first.
            Project run1 = viewer.getRun(targetProjectFile.getPath());
            if (run1==null) {
                status.add(ProcessUtil.getErrorStatus(10, "Error while get the new Mapping Resource"));
                return;
            }
            if (ProcessUtil.shouldStop(pm, status)) {
                run1.close();
                return;
            }

            // create simplified trajectory
            ProcessUtil.setMonitor(pm, "Create simplified trajectory");
            SimplifiedTrajectory.createSimplifiedTrajectory(run1, pm);
            if (ProcessUtil.shouldStop(pm, status)) {
                run1.close();
                return;
            }
            ProcessUtil.setMonitor(pm, "Create envelope (always ovf)");
            checkProjectEnvelope(run1);
            if (ProcessUtil.shouldStop(pm, status)) {
                run1.close();
                return;
            }

            // images
            // - creating the images -> Only photos !!
            ProcessUtil.setMonitor(pm, "Create the photo images");
            // Photo images of each source run are created inside the new run, using the same
            // sub-directory map as the location merge.
            for (int i=0; i<runs.size(); i++) {
                Project run =  runs.get(i);
                ProcessUtil.createPhotoImages(run, run1, writeProperties, map_imageSubDirs, pm);
            }
            if (ProcessUtil.shouldStop(pm, status)) {
                run1.close();
                return;
            }

            // process imagery
            boolean isOriginal = ConsolidationParameters.getImageOriginal(writeProperties);
            if (isOriginal) {
                Message.print("CreateNewOrbitRun", "Process imagery (normal)");
                ProcessUtil.processImagery(run1, writeProperties, processProperties, status, pm, processId);
            }
            else {
                Message.print("CreateNewOrbitRun", "Process imagery (special)");
                // panorama orthos orbit
                for (int i=0; i<runs.size(); i++) {
                    Project run =  runs.get(i);
                    ProcessUtil.processImagerySpecial(run1, writeProperties, processProperties, status, pm, processId, run);
                }
            }
            if (ProcessUtil.shouldStop(pm, status)) {
                run1.close();
                return;
            }
            // create logging
            ProcessUtil.setMonitor(pm, "Create logging file");
            // The logging file records the process id, template directory, both CRS values and the
            // write properties in the target folder.
            ProcessUtil.createLoggingFile(targetProjectFolder, processId, templateDirectory, crs, crs2, writeProperties);
            if (ProcessUtil.shouldStop(pm, status)) {
                run1.close();
                return;
            }
            // add metadata
            ProcessUtil.setMonitor(pm, "Create metadata file");
            // Combines the metadata files collected from every loaded run into the target folder.
            ProcessUtil.createMetadataFile(targetProjectFolder, metaDataFiles);
            // save config
            ProjectChecks.saveConfiguration(run1, pm);
            if (ProcessUtil.shouldStop(pm, status)) {
                run1.close();
                return;
            }
            // inform catalog -> check assets in catalog
            ProcessUtil.setMonitor(pm, "Inform catalog");
            // The catalog is informed only after the configuration has been saved, and run1 is
            // closed after that.
            viewer.informCatalogListener(run1);
            // close
            run1.close();
            // ok
            Message.print("CreateNewOrbitRun", "Done --> created new Orbit Mapping Resource");
        }
        catch (Exception e) {
            // Exceptions anywhere above land here as code 11; the exception object is passed on
            // with the status entry.
            status.add(ProcessUtil.getErrorStatus(e, 11, "Error while processing (catalog list)."));
        }
    }

    /**
     * Creates a new run from the part of one project that lies between minMaxTime[0] and
     * minMaxTime[1]. The template from selectedDirectory is copied into runCatalogDirectory; the
     * trajectory and the panorama and planar locations are adjusted with one TAdjustment, and the
     * point cloud is clipped to the same bounds. After that the run is registered and
     * post-processed much as in the catalog variant, but with imagery handled before the
     * simplified trajectory. Exceptions end processing with status code 13.
     */
    public static void process(IPanoramaViewer viewer, Project project, double[] minMaxTime, File runCatalogDirectory, String selectedDirectory, String crs, String crs2, String cameraHeight, String timestampOffset, Properties writeProperties, Properties processProperties, Properties opcWriteProperties, StatusList status, ProgressMonitor pm, String processId) {
        try {
            Message.print("CreateNewOrbitRun", "** Creating Orbit Mapping Resource (segment) **");
            // The source project file must exist on disk; otherwise code 12 is added before any
            // template is copied.
            File basicProjectFile = project.getProjectFile();
            if (!basicProjectFile.exists()) {
                status.add(ProcessUtil.getErrorStatus(12, "Can't found project file"));
                return;
            }
            // template
            File targetProjectFile = createProjectFromTemplate(runCatalogDirectory, selectedDirectory, crs, crs2, cameraHeight, timestampOffset, status, pm);
            if (ProcessUtil.shouldStop(pm, status)) {
                return;
            }
            if (targetProjectFile==null) {
                status.add(ProcessUtil.getErrorStatus(8, "Error while get new project file"));
                return;
            }
            // calculate bounding
            ProcessUtil.setMonitor(pm, "Calculating adjustments");
            // minMaxTime must hold at least two values, the lower and upper bound; calculate() is
            // run once here and the same adjustment serves trajectory, panorama and planar
            // locations.
            TAdjustment move = new TAdjustment("Adjust", minMaxTime[0], minMaxTime[1]);
            move.calculate();
            // Trajectory
            File basicRunDirectory = basicProjectFile.getParentFile();
            if (ProcessUtil.shouldStop(pm, status)) {
                return;
            }
            ProcessUtil.setMonitor(pm, "Check trajectory directory");
            File inputTrajectoryDir = new File(basicRunDirectory, "trajectory");
            File outputTrajectoryDir = new File(runCatalogDirectory, "trajectory");
            boolean okTrajectory = true;
            // The trajectory is adjusted only when the source has a trajectory directory and the
            // template created one in the target; otherwise the step is skipped without error.
            if (inputTrajectoryDir.exists() && outputTrajectoryDir.exists()) {
                boolean okResult = adjustTrajectoryFile(basicRunDirectory, move, outputTrajectoryDir, pm);
                if (!okResult) {
                    okTrajectory = false;
                    status.add(ProcessUtil.getErrorStatus(3, "Error while executing trajectories"));
                }
            }
            // A trajectory failure stops the segment before any other data is written.
            if (!okTrajectory) {
                return;
            }
            // pointcloud/pointcloud_ortho
            if (ProcessUtil.shouldStop(pm, status)) {
                return;
            }
            ProcessUtil.setMonitor(pm, "Copy pointcloud_ortho directory");
            // The `pointcloud_ortho` directory is copied from the source run directory to the
            // target, without any time adjustment.
            ProcessUtil.copyPointCloudOrthoDirectory(basicRunDirectory, runCatalogDirectory);
            // panoramas
            if (ProcessUtil.shouldStop(pm, status)) {
                return;
            }
            ProcessUtil.setMonitor(pm, "Check panorama directories");
            // Each of the directory helpers adds its own status code (1 or 2) before returning
            // false, so nothing further is added here.
            boolean result11 = adjustPanoramaDirectories(basicRunDirectory, runCatalogDirectory, move, writeProperties, pm, status);
            if (!result11) {
                return;
            }
            // planar
            if (ProcessUtil.shouldStop(pm, status)) {
                return;
            }
            ProcessUtil.setMonitor(pm, "Check planar directories");
            boolean result12 = adjustPlanarDirectories(basicRunDirectory, runCatalogDirectory, move, writeProperties, pm, status);
            if (!result12) {
                return;
            }
            // point cloud
            if (ProcessUtil.shouldStop(pm, status)) {
                return;
            }
            ProcessUtil.setMonitor(pm, "Check point cloud directory");
            File inputPointCloudDir = new File(basicRunDirectory, "pointcloud");
            File outputPointCloudDir = new File(runCatalogDirectory, inputPointCloudDir.getName());
            boolean okLoadPc = true;
            // As with the trajectory, both the source and the template-provided target directory
            // must exist; otherwise no point cloud is produced and processing continues.
            if (inputPointCloudDir.exists() && outputPointCloudDir.exists()) {
                File pointCloudFile = project.getPointCloudFileDirectory();
                String errorPm = null;
                if (pointCloudFile.exists()) {
                    // Project.getRunOpcFile resolves the actual point cloud file inside the
                    // directory; a null result means no file was found.
                    String pointCloudPathInput = Project.getRunOpcFile(pointCloudFile);
                    File pointCloudFileInput = null;
                    if (pointCloudPathInput!=null) {
                        pointCloudFileInput = new File(pointCloudPathInput);
                    }
                    if (pointCloudFileInput!=null) {
                        String pointCloudType = ConsolidationParameters.getPointCloudType(writeProperties);
                        // Each type clips the time window into `point_cloud.opc`; "copy" leaves
                        // the source file in place.
                        if (pointCloudType.equals("copy")) {
                            File outputPointCloudFile = new File(outputPointCloudDir, "point_cloud.opc");
                            Message.print("CreateNewOrbitRun", "Location new point cloud file : "+outputPointCloudFile.getPath());
                            boolean okResult = clipPointCloud(pointCloudFileInput, minMaxTime[0], minMaxTime[1], false, outputPointCloudFile, pm);
                            if (!okResult) {
                                errorPm = "Error while adjust part of the original point cloud";
                            }
                        }
                        else if (pointCloudType.equals("move")) {
                            File outputPointCloudFile = new File(outputPointCloudDir, "point_cloud.opc");
                            Message.print("CreateNewOrbitRun", "Location new point cloud file : "+outputPointCloudFile.getPath());
                            boolean okResult = clipPointCloud(pointCloudFileInput, minMaxTime[0], minMaxTime[1], false, outputPointCloudFile, pm);
                            if (!okResult) {
                                errorPm = "Error while adjust part of the original point cloud";
                            }
                            else {
                                pointCloudFileInput.delete();
                            }
                        }
                        else if (pointCloudType.equals("process")) {
                            File outputPointCloudFile = new File(outputPointCloudDir, "point_cloud.opc");
                            Message.print("CreateNewOrbitRun", "Location new point cloud file : "+outputPointCloudFile.getPath());
                            boolean okResult = clipPointCloud(pointCloudFileInput, minMaxTime[0], minMaxTime[1], false, outputPointCloudFile, pm);
                            if (!okResult) {
                                errorPm = "Error while adjust part of the original point cloud";
                            }
                            else {
                                ProcessUtil.writePointcloudWriteOptionsFiles(outputPointCloudFile, opcWriteProperties);
                                // change format
                                String pcFormat = ConsolidationParameters.getPointCloudFormat(writeProperties);
                                // For example a configured format such as "las" writes a new file
                                // with that extension and deletes the `.opc` once writeFile
                                // returns a null Code; on failure the `.opc` remains.
                                if (!pcFormat.equals("opc")) {
                                    File pcFileNew = ProcessUtil.checkExtension(outputPointCloudFile, pcFormat);
                                    String pcCrs = DataSetCRS.getResourceCRS(outputPointCloudFile.getPath());
                                    PointCloudProvider pcp = StandardProvider.create(new String[]{outputPointCloudFile.getPath()}, ReadRequest.getGeometryAndAttributes());
                                    Code code = StandardWriters.writeFile(pcFileNew.getPath(), pcCrs, pcp, opcWriteProperties, pm);
                                    pcp.close();
                                    if (code==null) {
                                        outputPointCloudFile.delete(); // OK
                                    }
                                    else {
                                        errorPm = "Error while converting the point cloud format";
                                    }
                                }
                            }
                        }
                        else {
                            errorPm = "Can't creating the new point cloud files";
                        }
                    }
                    else {
                        errorPm = "Can't found the point cloud file in the directory";
                    }
                }
                else {
                    errorPm = "Can't creating the new point cloud files";
                }
                // errorPm serves as a failure flag; the status gets the generic code 4 entry, not
                // the specific message.
                if (errorPm!=null) {
                    okLoadPc = false;
                    status.add(ProcessUtil.getErrorStatus(4, "Error while create Point Cloud file"));
                }
            }
            if (!okLoadPc) {
                return;
            }
            // create logging
            if (ProcessUtil.shouldStop(pm, status)) {
                return;
            }
            ProcessUtil.setMonitor(pm, "Creating logging");
            ProcessUtil.createLoggingFile(runCatalogDirectory, processId, selectedDirectory, crs, crs2, writeProperties);
            // create new project with selected file
            if (ProcessUtil.shouldStop(pm, status)) {
                return;
            }
            ProcessUtil.setMonitor(pm, "Creating new Mapping Resource");
            boolean ok = ProcessUtil.createRun(viewer, runCatalogDirectory.getName(), targetProjectFile, false);
            if (!ok) {
                status.add(ProcessUtil.getErrorStatus(9, "Error while create new Mapping Resource"));
                return;
            }
            if (ProcessUtil.shouldStop(pm, status)) {
                return;
            }
            ProcessUtil.setMonitor(pm, "Checking new Mapping Resource");
            Project run1 = viewer.getRun(targetProjectFile.getPath());
            if (run1==null) {
                status.add(ProcessUtil.getErrorStatus(10, "Error while get the new Mapping Resource"));
                return;
            }
            if (ProcessUtil.shouldStop(pm, status)) {
                run1.close();
                return;
            }

            // process imagery
            ProcessUtil.setMonitor(pm, "Create the photo images");
            // null is passed as the sub-directory map, so images are created without per-run
            // prefixes.
            ProcessUtil.createPhotoImages(project, run1, writeProperties, null, pm);
            if (ProcessUtil.shouldStop(pm, status)) {
                run1.close();
                return;
            }
            // With one source project, the special branch runs once, with project passed as the
            // source.
            boolean isOriginal = ConsolidationParameters.getImageOriginal(writeProperties);
            if (isOriginal) {
                Message.print("CreateNewOrbitRun", "Process imagery (normal)");
                ProcessUtil.processImagery(run1, writeProperties, processProperties, status, pm, processId);
            }
            else {
                Message.print("CreateNewOrbitRun", "Process imagery (special)");
                ProcessUtil.processImagerySpecial(run1, writeProperties, processProperties, status, pm, processId, project);
            }
            if (ProcessUtil.shouldStop(pm, status)) {
                run1.close();
                return;
            }
            // create simplified trajectory
            ProcessUtil.setMonitor(pm, "Create simplified trajectory file");
            // Here the simplified trajectory is created after imagery processing, whereas the
            // catalog variant creates it before the photo images.
            SimplifiedTrajectory.createSimplifiedTrajectory(run1, pm);
            if (ProcessUtil.shouldStop(pm, status)) {
                run1.close();
                return;
            }
            ProcessUtil.setMonitor(pm, "Create envelope file (always ovf)");
            checkProjectEnvelope(run1);
            if (ProcessUtil.shouldStop(pm, status)) {
                run1.close();
                return;
            }
            // metatdata
            ProcessUtil.setMonitor(pm, "Create metadata directory");
            // Metadata is derived from the source project and the new run, rather than from
            // collected files as in the catalog variant.
            ProcessUtil.createMetaDataFile(project, run1);
            if (ProcessUtil.shouldStop(pm, status)) {
                run1.close();
                return;
            }
            // inform catalog -> check assets in catalog
            ProcessUtil.setMonitor(pm, "Inform catalog");
            // Both the source project and the new run are announced to the catalog, since the
            // segment may have moved files out of the source.
            viewer.informCatalogListener(project);
            viewer.informCatalogListener(run1);
            // close
            run1.close();
            // ok
            Message.print("CreateNewOrbitRun", "Done --> created new Orbit Mapping Resource");
        }
        catch (Exception e) {
            // Exceptions from any step above end here with code 13, together with the exception
            // itself.
            status.add(ProcessUtil.getErrorStatus(e, 13, "Error while processing (segment)."));
        }
    }
}
