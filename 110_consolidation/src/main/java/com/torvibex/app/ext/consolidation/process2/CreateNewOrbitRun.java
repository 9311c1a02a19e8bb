/*
 * Builds a new mapping resource directory in one of two ways: by consolidating several source
 * projects (the catalog-list process), or by cutting a time segment out of one source project (the
 * segment process). Both public process methods follow the same spine. First,
 * createTargetDirectories copies the project file and rebuilds the sub-directory skeleton. Next,
 * data steps fill that skeleton by merging, or by trimming to a time range and an optional fence
 * area. Finally, the viewer registers the directory as a run and it is post-processed. Between
 * steps ProcessUtil.shouldStop can end the work early, and failures are reported by adding
 * statuses to the caller's StatusList instead of throwing.
 */
package com.torvibex.app.ext.consolidation.process2;

import com.torvibex.app.ext.mapping.util.MappingUtil;
import com.torvibex.app.ext.mapping.util.dem.DemUtils;
import com.torvibex.app.ext.mapping.util.underground.UndergroundUtil;
import com.torvibex.app.ext.panorama.project.Project;
import com.torvibex.app.ext.panorama.project.ProjectChecks;
import com.torvibex.app.ext.panorama.publics.IPanoramaViewer;
import com.torvibex.app.ext.panorama.service.ServerProject;
import com.torvibex.app.ext.panorama.trajectory.SimplifiedTrajectory;
import com.torvibex.app.ext.panorama.util.consolidation.RemovedDataSet;
import com.torvibex.app.ext.panorama.util.virtualpanorama.CreateVirtualPanoramas;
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
import com.torvibex.tool.Numbers;
import com.torvibex.tool.document.Document;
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
 * Stateless holder of static steps. Every helper works only on the directories and files passed
 * in, so the order of calls in the two process methods is what ties the steps together.
 */
public class CreateNewOrbitRun {
    /**
     * Copies the project file, plus its .moma sidecar when present, and recreates each known
     * sub-directory that exists in sourceDirectory. Per directory it copies only the files handled
     * by ProcessUtil.copyOrdAndOlgFiles and, for image-bearing directories, the original/processed
     * structure. Dataset contents are written later by the merge, clip and image steps. Any
     * exception is logged and becomes a null return, which both process methods treat as fatal.
     */
    private static File createTargetDirectories(File sourceDirectory, File targetDirectory, Properties imageProperties) {
        try {
            // The result of mkdir is ignored, so an existing target directory is reused as is. If
            // the parent is missing, the copy below throws and the method returns null.
            targetDirectory.mkdir();
            //project.omr
            File sourceProjectFile = MoMaNames.getOmrFileInDirectory(sourceDirectory);
            // The returned file is this new project file; the segment process later hands it to
            // createRun and getRun.
            File newProjectFile = MoMaNames.getNewOmrFile(targetDirectory);
            Files.copyFile(sourceProjectFile, newProjectFile, null);
            //project.omr.moma
            File oldProjectMomaFile = new File(sourceProjectFile.getPath() + ".moma");
            // The sidecar is optional: it is copied only when it exists next to the source project
            // file, and its name is always the project file name plus ".moma".
            if (oldProjectMomaFile.exists()) {
                File newProjectMomaFile = new File(newProjectFile.getPath() + ".moma");
                Files.copyFile(oldProjectMomaFile, newProjectMomaFile, null);
            }
            // envelope
            File oldEnvelopeDirectory = new File(sourceDirectory, "envelope");
            if (oldEnvelopeDirectory.exists()) {
                File newEnvelopeDirectory = new File(targetDirectory, "envelope");
                newEnvelopeDirectory.mkdir();
                String resourceName = "envelope.ovf";
                // Only the files for the envelope.ovf resource are copied here; checkEnvelope
                // later rebuilds the envelope once the new run is open.
                ProcessUtil.copyOrdAndOlgFiles(resourceName, oldEnvelopeDirectory, newEnvelopeDirectory);
            }
            // gpr
            File oldGprDirectory = UndergroundUtil.getGprDirectory(sourceDirectory);
            // Only an empty GPR directory is created; nothing inside it is copied.
            if (oldGprDirectory.exists()) {
                File newGprDirectory = UndergroundUtil.getGprDirectory(targetDirectory);
                newGprDirectory.mkdir();
            }
            // dtm
            File oldDtmDirectory = DemUtils.getDtmDirectory(sourceDirectory);
            if (oldDtmDirectory.exists()) {
                File newDtmDirectory = DemUtils.getDtmDirectory(targetDirectory);
                newDtmDirectory.mkdir();
                // Files
                String resourceName = DemUtils.getDtmFileName();
                // The DTM resource name comes from DemUtils, so source and target use the same
                // file name in their dtm directories.
                ProcessUtil.copyOrdAndOlgFiles(resourceName, oldDtmDirectory, newDtmDirectory);
            }
            // metadata
            File oldMetaDataDirectory = MappingUtil.getMetaDataDirectory(sourceDirectory);
            // Created empty. Later, saveMetadataConfiguration writes here only if this directory
            // exists, and the catalog process also writes its image sub-directory list here.
            if (oldMetaDataDirectory.exists()) {
                File newMetaDataDirectory = MappingUtil.getMetaDataDirectory(targetDirectory);
                newMetaDataDirectory.mkdir();
            }
            // panorama1
            File oldPanoramaDirectory = new File(sourceDirectory, "panorama1");
            if (oldPanoramaDirectory.exists()) {
                File newPanoramaDirectory = new File(targetDirectory, "panorama1");
                newPanoramaDirectory.mkdir();
                // Files
                String resourceName = "locations.ovt";
                ProcessUtil.copyOrdAndOlgFiles(resourceName, oldPanoramaDirectory, newPanoramaDirectory);
                // panorama1 uses noOlg true and hasDimension true, the same flags as the generic
                // image planar directories below; planar groups and the point cloud use false for
                // both.
                boolean clearBefore = false;
                boolean noOlg = true;
                boolean hasDimension = true;
                ProcessUtil.createOriginalAndProcessedDirectories(clearBefore, oldPanoramaDirectory, newPanoramaDirectory, imageProperties, noOlg, hasDimension);
            }
            // planargroups
            File oldPlanarGroupsDirectory = new File(sourceDirectory, "panorama_planargroups");
            // The existence of this target directory later decides whether
            // createPlanarGroupPanoramas builds virtual panoramas at all.
            if (oldPlanarGroupsDirectory.exists()) {
                File newPlanarGroupsDirectory = new File(targetDirectory, "panorama_planargroups");
                newPlanarGroupsDirectory.mkdir();
                // Files
                String resourceName = "locations.ovt";
                ProcessUtil.copyOrdAndOlgFiles(resourceName, oldPlanarGroupsDirectory, newPlanarGroupsDirectory);
                boolean clearBefore = false;
                boolean noOlg = false;
                boolean hasDimension = false;
                ProcessUtil.createOriginalAndProcessedDirectories(clearBefore, oldPlanarGroupsDirectory, newPlanarGroupsDirectory, imageProperties, noOlg, hasDimension);
            }
            // trajectory_simplified
            File oldTrajectorySimplifiedDirectory = new File(sourceDirectory, "trajectory_simplified");
            if (oldTrajectorySimplifiedDirectory.exists()) {
                File newTrajectorySimplifiedDirectory = new File(targetDirectory, "trajectory_simplified");
                newTrajectorySimplifiedDirectory.mkdir();
                // Files
                String resourceName = "trajectory_simplified.ovt";
                ProcessUtil.copyOrdAndOlgFiles(resourceName, oldTrajectorySimplifiedDirectory, newTrajectorySimplifiedDirectory);
            }
            // pointcloud
            File oldPointcloudDirectory = new File(sourceDirectory, "pointcloud");
            // Creating this directory is what lets mergePointClouds and clipPointCloud write
            // point_cloud.opc into it. Without a source pointcloud directory, mergePointClouds
            // only logs a warning.
            if (oldPointcloudDirectory.exists()) {
                File newPointcloudDirectory = new File(targetDirectory, "pointcloud");
                newPointcloudDirectory.mkdir();
                // Files
                String resourceName = "point_cloud.opc";
                ProcessUtil.copyOrdAndOlgFiles(resourceName, oldPointcloudDirectory, newPointcloudDirectory);
                boolean clearBefore = false;
                boolean noOlg = false;
                boolean hasDimension = false;
                ProcessUtil.createOriginalAndProcessedDirectories(clearBefore, oldPointcloudDirectory, newPointcloudDirectory, imageProperties, noOlg, hasDimension);
            }
            // image directories
            File[] oldFiles = sourceDirectory.listFiles();
            for (int i = 0; i < oldFiles.length; i++) {
                File oldImageDirectory = oldFiles[i];
                // Each entry accepted by MappingUtil.isImagePlanarDirectory keeps its own
                // directory name in the target and gets the same copy and structure treatment as
                // panorama1.
                if (MappingUtil.isImagePlanarDirectory(oldImageDirectory)) {
                    File newImageDirectory = new File(targetDirectory, oldImageDirectory.getName());
                    newImageDirectory.mkdir();
                    // Files
                    String resourceName = "locations.ovt";
                    ProcessUtil.copyOrdAndOlgFiles(resourceName, oldImageDirectory, newImageDirectory);
                    boolean clearBefore = false;
                    boolean noOlg = true;
                    boolean hasDimension = true;
                    ProcessUtil.createOriginalAndProcessedDirectories(clearBefore, oldImageDirectory, newImageDirectory, imageProperties, noOlg, hasDimension);
                }
            }
            // end
            return newProjectFile;
        } catch (Exception ex) {
            // The exception is only logged here; callers see nothing but the null return and add
            // their own error status.
            Message.printError("CreateNewOrbitRun", ex, "Create target directories and files.");
            return null;
        }
    }

    /**
     * Runs only when the new run has a panorama_planargroups directory. Width, radius and border
     * come from the project properties, with 2560, 15.0 and 6 given to Numbers as the fallback
     * values. The focal length of -256 and quality of 75 are fixed and cannot be set through
     * properties.
     */
    private static void createPlanarGroupPanoramas(Project viewPanorama, ProgressMonitor monitor) throws Exception {
        File planarGroupsDir = new File(viewPanorama.getProjectDirectory(), "panorama_planargroups");
        if (planarGroupsDir.exists()) {
            Properties props = viewPanorama.getProjectProperties();
            int outputWidth = Numbers.getInteger(props.getProperty("panorama.planargroups.panorama_width"), 2560);
            double pyramidHeight = Numbers.getDouble(props.getProperty("panorama.planargroups.panorama_radius"), 15.0);
            int planarBorder = Numbers.getInteger(props.getProperty("panorama.planargroups.planar_border"), 6);
            int focalLength = -256;
            int quality = 75;
            CreateVirtualPanoramas.createPanoramas(viewPanorama, outputWidth, pyramidHeight, planarBorder, focalLength, quality, monitor);
        }
    }

    /**
     * Rebuilds the envelope only when createTargetDirectories made an envelope directory, which
     * happens only if the source had one.
     */
    private static void checkEnvelope(Project project) throws Exception {
        File envelopeDir = new File(project.getProjectDirectory(), "envelope");
        if (envelopeDir.exists()) {
            project.checkEnvelope(true);
        }
    }

    /**
     * Saves the configuration with a null second argument, and only when the metadata directory
     * was carried over from the source.
     */
    private static void saveMetadataConfiguration(Project project) throws Exception {
        File metadataDir = new File(project.getProjectDirectory(), "metadata");
        if (metadataDir.exists()) {
            ProjectChecks.saveConfiguration(project, null);
        }
    }

    /**
     * The delivery file name is read from the consolidation properties. Both callers pass the name
     * of a source directory, not the new one, as the last argument.
     */
    private static void writeDeliveryLog(Project project, String logObject, Properties props, String targetDirectoryName) throws Exception {
        MappingUtil.writeDeliveryLogObject(project.getProjectDirectory(), logObject, ConsolidationParameters.getDeliveryFileName(props), targetDirectoryName);
    }

    /**
     * For each target sub-directory name, merges the listed source location datasets into one
     * targetName/locations.ovt, but only if createTargetDirectories created that directory. With a
     * non-null imageSubDirNames, each source is first rewritten into a temporary dataset inside
     * the target directory, with models from ProcessUtil.createImageSubDirs; these temporaries are
     * released and deleted after the merge. A fence area, if given, clips the written file
     * afterwards.
     */
    private static void mergeLocations(File targetDirectory, SpatialArea possivleClippingArea, HashMap<String, ArrayList<File>> targetAndSourceFiles, HashMap<String, String> imageSubDirNames,
            ArrayList<Project> projects, ProgressMonitor monitor) throws Exception {
        Set<String> keys = targetAndSourceFiles.keySet();
        for (String targetName : keys) {
            ArrayList<File> sourceFiles = targetAndSourceFiles.get(targetName);
            // Null or empty source lists are skipped, so no empty locations file is ever written.
            if ((sourceFiles != null) && (sourceFiles.size() != 0)) {
                File currentDir = new File(targetDirectory, targetName);
                // Names missing from the target skeleton are skipped silently; the order of keys
                // follows HashMap iteration and is not fixed.
                if (currentDir.exists()) {
                    File newLocationFile = new File(currentDir, "locations.ovt");
                    ArrayList<I_DataSet> streamSets = new ArrayList<I_DataSet>();
                    ArrayList<File> temporaryFiles = new ArrayList<File>();
                    for (int i = 0; i < sourceFiles.size(); i++) {
                        File sourceFile = sourceFiles.get(i);
                        I_DataSet dataSet = OrbitClientFactory.openDataSet(sourceFile.getPath());
                        // Without a sub-directory mapping the opened source dataset goes straight
                        // into the merge.
                        if (imageSubDirNames == null) {
                            streamSets.add(dataSet);
                        } else {
                            String[] values = Files.split3(sourceFile.getPath());
                            // The temporary dataset lives in currentDir and is named
                            // "image_sub_dir_" followed by the second and third parts that
                            // Files.split3 returns for the source path. The cleanup loop below
                            // deletes it again from there.
                            File sourceFile2 = new File(currentDir, "image_sub_dir_" + values[1] + values[2]);
                            I_DataSet dataSet2 = OrbitClientFactory.openDataSet(sourceFile2.getPath());
                            // The models are replaced and saved before the merge, so the merged
                            // stream reads the rewritten models rather than the source ones.
                            dataSet2.setModels(ProcessUtil.createImageSubDirs(sourceFile, imageSubDirNames, projects, dataSet));
                            dataSet2.save();
                            streamSets.add(dataSet2);
                            Message.print("CreateNewOrbitRun", "Add memory file " + sourceFile2.getPath());
                            temporaryFiles.add(sourceFile2);
                        }
                    }
                    Message.print("CreateNewOrbitRun", "Merging " + streamSets.size() + " locations");
                    // All collected datasets, whether originals or temporaries, are concatenated
                    // into one stream and written to the new locations.ovt.
                    MergedStreamDataSet set = new MergedStreamDataSet(streamSets.toArray(new StreamDataSet[0]));
                    StreamDataSet set2 = new WrapperStreamDataSet(set);
                    StatusList statusList = OrbitClientFactory.writeDataSet(newLocationFile.getPath(), set2);
                    // An empty StatusList counts as success. Clipping is applied only then, so a
                    // failed write is never clipped.
                    if (statusList.size() == 0) {
                        Message.print("CreateNewOrbitRun", "Creating location dataset is successfully");
                        // The merged set is closed in both branches, before any clipping of the
                        // written file starts.
                        set.close();
                        if (possivleClippingArea != null) {
                            // The CRS is read from the freshly written file, so the fence is
                            // interpreted in the target dataset's CRS.
                            String targetCRS = DataSetCRS.getResourceCRS(newLocationFile.getPath());
                            ProcessUtil.clippingDataSetFile(newLocationFile, targetCRS, possivleClippingArea, monitor);
                        }
                    } else {
                        Message.printError("CreateNewOrbitRun", "Error while creating location dataset");
                        set.close();
                    }
                    // Runs after success and failure alike; each temporary is released before it
                    // is deleted.
                    for (int i = 0; i < temporaryFiles.size(); i++) {
                        File temporaryFile = temporaryFiles.get(i);
                        if (temporaryFile.exists()) {
                            ProcessUtil.releaseFile(temporaryFile);
                            temporaryFile.delete();
                        }
                    }
                }
            }
        }
    }

    /**
     * Acts only when the point cloud type property is "process". It collects
     * pointcloud/point_cloud.opc next to each project file, skipping sources without one, and
     * writes them into the target pointcloud directory. It writes either the whole set or only the
     * part inside the fence. Write errors are only logged and no status is added, so the catalog
     * process continues after them; exceptions still propagate to its catch.
     */
    private static void mergePointClouds(String[] projectPaths, File targetDirectory, SpatialArea possivleClippingArea,
            Properties props, Properties writeProps, ProgressMonitor monitor) throws Exception {
        // set Point Cloud as fixed or process variable?
        String pointCloudType = ConsolidationParameters.getPointCloudType(props);
        Message.print("CreateNewOrbitRun", "Point Cloud type : " + pointCloudType);
        // For any other type the target pointcloud directory keeps only what
        // createTargetDirectories copied into it.
        if (pointCloudType.equals("process")) {
            // create point cloud file name
            File newPointcloudDirectory = new File(targetDirectory, "pointcloud");
            if (newPointcloudDirectory.exists()) {
                File newPointcloudFile = new File(newPointcloudDirectory, "point_cloud.opc");
                // find target CRS
                String targetCRS = DataSetCRS.getResourceCRS(newPointcloudFile.getPath());
                // search and prepare source files
                ArrayList<String> sourcePointClouds = new ArrayList<String>();
                for (String projectPath : projectPaths) {
                    File sourceProjectFile = new File(projectPath);
                    File sourceProjectDirectory = sourceProjectFile.getParentFile();
                    // For example, a project path /data/runA/project.omr gives
                    // /data/runA/pointcloud/point_cloud.opc. The path is derived from the project
                    // file's parent, not read from the project.
                    File sourcePointcloudFile = new File(sourceProjectDirectory, "pointcloud/point_cloud.opc");
                    if (sourcePointcloudFile.exists()) {
                        sourcePointClouds.add(sourcePointcloudFile.getPath());
                    }
                }
                Message.print("CreateNewOrbitRun", "Number of source point clouds : " + sourcePointClouds.size());
                // With zero sources nothing is written and only a message is logged.
                if (sourcePointClouds.size() == 0) {
                    Message.print("CreateNewOrbitRun", "No point cloud merging possible.");
                } else {
                    // write point cloud
                    if (possivleClippingArea == null) {
                        Message.print("CreateNewOrbitRun", "Write point cloud (whole)");
                        // without clip area
                        String[] sourceFileNames = sourcePointClouds.toArray(new String[0]);
                        ReadRequest request = ReadRequest.getGeometryAndAttributes();
                        // All sources are read through one provider, with both geometry and
                        // attributes, so the output is a single merged cloud.
                        PointCloudProvider provider = StandardProvider.create(sourceFileNames, request);
                        Code code = StandardWriters.writeFile(newPointcloudFile.getPath(), targetCRS, provider, writeProps, monitor);
                        // A null Code means the write succeeded; a non-null Code carries the error
                        // description.
                        if (code == null) {
                            Message.print("CreateNewOrbitRun", "Creating Point Cloud is successfully");
                        } else {
                            Message.printError("CreateNewOrbitRun", "Error while creating Point Cloud : '" + code.getDescription() + "'");
                        }
                        // The provider is closed after both outcomes of the write.
                        provider.close();
                    } else {
                        Message.print("CreateNewOrbitRun", "Write point cloud (fence)");
                        // with clip area
                        String[] sourceFileNames = sourcePointClouds.toArray(new String[0]);
                        // The clipping provider wraps a group reader over all sources and keeps
                        // only points inside the fence, in the target CRS.
                        GroupReader reader = ProcessUtil.getGroupReader(sourceFileNames);
                        PointCloudProvider provider = ProcessUtil.getClippingPointCloudProvider(reader, targetCRS, possivleClippingArea);
                        if (provider == null) {
                            Message.printError("CreateNewOrbitRun", "No area clip provider created!");
                            // The reader may itself be null, hence the guard before closing it
                            // when no provider could be built.
                            if (reader != null) reader.close();
                        } else {
                            Message.print("CreateNewOrbitRun", "We have area clip provider!");
                            Code code = StandardWriters.writeFile(newPointcloudFile.getPath(), targetCRS, provider, writeProps, monitor);
                            if (code == null) {
                                Message.print("CreateNewOrbitRun", "Creating Point Cloud is successfully");
                            } else {
                                Message.printError("CreateNewOrbitRun", "Error while creating Point Cloud : '" + code.getDescription() + "'");
                            }
                            // The provider is closed before the reader it wraps.
                            provider.close();
                            reader.close();
                        }
                    }
                }
            } else {
                Message.printWarning("CreateNewOrbitRun", "No target point cloud directory : " + newPointcloudDirectory.getAbsolutePath());
            }
        }
    }

    /**
     * Writes targetLocationFileName as the source location file reduced by the single adjustment,
     * through RemovedDataSet.remove. With a fence, the written file is then clipped to the area in
     * its own CRS. Returns true after these steps; an exception is logged and gives false.
     */
    private static boolean adjustLocationFile(TAdjustment adjust, SpatialArea possivleClippingArea,
            String locationFileName, String targetLocationFileName, ProgressMonitor monitor) {
        try {
            if (possivleClippingArea == null) {
                Message.print("CreateNewOrbitRun", "Remove part of location file (without fence)");
                TAdjustments adjusts = new TAdjustments(adjust);
                RemovedDataSet.remove(adjusts, locationFileName, targetLocationFileName, true, monitor);
                return true;
            } else {
                Message.print("CreateNewOrbitRun", "Remove part of location file (with fence)");
                TAdjustments adjusts = new TAdjustments(adjust);
                RemovedDataSet.remove(adjusts, locationFileName, targetLocationFileName, true, monitor);
                File newLocationFile = new File(targetLocationFileName);
                String targetCRS = DataSetCRS.getResourceCRS(newLocationFile.getPath());
                // The fence clip works on the new file in place, after the time reduction has
                // produced it.
                ProcessUtil.clippingDataSetFile(newLocationFile, targetCRS, possivleClippingArea, monitor);
                return true;
            }
        } catch (Exception ex) {
            Message.printError("CreateNewOrbitRun", ex, "Error while executing location");
        }
        return false;
    }

    /**
     * Handles one directory's locations.ovt. A directory without that file is left alone and
     * counts as success. A false from adjustLocationFile is only logged as a warning and this
     * method still returns true, so callers stop only when an exception reaches this catch.
     */
    private static boolean adjustLocations(File sourceProjectDirectory, TAdjustment adjust, SpatialArea possivleClippingArea,
            File targetDirectory, ProgressMonitor monitor) {
        try {
            File locationFile = new File(sourceProjectDirectory, "locations.ovt");
            if (locationFile.exists()) {
                File newLocationFile = new File(targetDirectory, "locations.ovt");
                boolean success = adjustLocationFile(adjust, possivleClippingArea, locationFile.getPath(), newLocationFile.getPath(), monitor);
                if (success) {
                    Message.print("CreateNewOrbitRun", "Executing location file is successfully");
                } else {
                    Message.printWarning("CreateNewOrbitRun", "Executing location file is NOT successfully");
                }
            }
            return true;
        } catch (Exception ex) {
            Message.printError("CreateNewOrbitRun", ex, "Error while executing locations");
        }
        return false;
    }

    /**
     * Walks the panorama directories that ProcessUtil.getRunPanoramaDirectories finds in the
     * source run and pairs each one by name with a target directory. Missing targets are warned
     * about and skipped. The first failure adds an error status and returns false, and the segment
     * process then returns without adding another.
     */
    private static boolean adjustPanoramas(File sourceProjectDirectory, File targetDirectory, TAdjustment adjust,
            SpatialArea possivleClippingArea, Properties props, ProgressMonitor monitor, StatusList result) throws Exception {
        ArrayList<File> sourcePanoramas = ProcessUtil.getRunPanoramaDirectories(sourceProjectDirectory, true);
        for (int i = 0; i < sourcePanoramas.size(); i++) {
            File sourcePanoramaDirectory = sourcePanoramas.get(i);
            File targetPanoramaDirectory = new File(targetDirectory, sourcePanoramaDirectory.getName());
            if (targetPanoramaDirectory.exists()) {
                boolean success = adjustLocations(sourcePanoramaDirectory, adjust, possivleClippingArea, targetPanoramaDirectory, monitor);
                if (!success) {
                    result.add(ProcessUtil.getErrorStatus("Error while executing locations (panorama)"));
                    return false;
                }
            } else {
                Message.printWarning("CreateNewOrbitRun", "No target panorama directory found : " + targetPanoramaDirectory.getAbsolutePath());
            }
        }
        return true;
    }

    /**
     * Same flow as adjustPanoramas, but for the planar directories from
     * ProcessUtil.getRunPlanarDirectories, with its own error text.
     */
    private static boolean adjustPlanars(File sourceProjectDirectory, File targetDirectory, TAdjustment adjust,
            SpatialArea possivleClippingArea, Properties props, ProgressMonitor monitor, StatusList result) throws Exception {
        ArrayList<File> sourcePlanars = ProcessUtil.getRunPlanarDirectories(sourceProjectDirectory, true);
        for (int i = 0; i < sourcePlanars.size(); i++) {
            File sourcePlanarDirectory = sourcePlanars.get(i);
            File targetPlanarDirectory = new File(targetDirectory, sourcePlanarDirectory.getName());
            if (targetPlanarDirectory.exists()) {
                boolean success = adjustLocations(sourcePlanarDirectory, adjust, possivleClippingArea, targetPlanarDirectory, monitor);
                if (!success) {
                    result.add(ProcessUtil.getErrorStatus("Error while executing locations (planar)"));
                    return false;
                }
            } else {
                Message.printWarning("CreateNewOrbitRun", "No target planar directory found : " + targetPlanarDirectory.getAbsolutePath());
            }
        }
        return true;
    }

    /**
     * Cuts the time range time0..time1 out of the source cloud with OPCTrajectory.clipPart.
     * Without a fence it writes straight to newPointCloudFile. With a fence it writes a temporary
     * cloud first, clips that to the area into newPointCloudFile, and then removes the temporary.
     * Returns true only when the final write reports a null Code; exceptions are logged and give
     * false.
     */
    private static boolean clipPointCloud(File sourcePointCloudFile, double time0, double time1, boolean useTimes,
            SpatialArea possivleClippingArea, File newPointCloudFile, Properties props, ProgressMonitor monitor) {
        try {
            if (possivleClippingArea == null) {
                Message.print("CreateNewOrbitRun", "Clip part of point cloud (without fence)");
                Code code = OPCTrajectory.clipPart(sourcePointCloudFile.getPath(), time0, time1, false, newPointCloudFile.getPath(), props, monitor);
                // A null Code from clipPart is success; any other Code gives false without a
                // message here.
                if (code == null) {
                    return true;
                } else {
                    return false;
                }
            } else {
                Message.print("CreateNewOrbitRun", "Clip part of point cloud (with fence)");
                // create temp clipping point cloud
                File newTempFile = new File(newPointCloudFile.getParentFile(), "clipping_" + newPointCloudFile.getName());
                Code code = OPCTrajectory.clipPart(sourcePointCloudFile.getPath(), time0, time1, false, newTempFile.getPath(), props, monitor);
                // If the time clip fails, the method returns false before the area step runs.
                if (code != null) {
                    Message.printError("CreateNewOrbitRun", "Error while clipping temp Point Cloud : '" + code.getDescription() + "'");
                    return false;
                }
                String[] sourceFileNames = new String[]{newTempFile.getPath()};
                // find target CRS
                String targetCRS = DataSetCRS.getResourceCRS(newPointCloudFile.getPath());
                Message.print("CreateNewOrbitRun", "Target CRS for area clip provider is " + targetCRS);

                // with clip area
                GroupReader reader = ProcessUtil.getGroupReader(sourceFileNames);
                PointCloudProvider provider = ProcessUtil.getClippingPointCloudProvider(reader, targetCRS, possivleClippingArea);
                if (provider == null) {
                    Message.printError("CreateNewOrbitRun", "No area clip provider created!");
                    if (reader != null) reader.close();
                    // The temporary is removed through delete3Files both when no clipping provider
                    // can be built and after the area write below.
                    ProcessUtil.delete3Files(newTempFile);
                    return false;
                } else {
                    Message.print("CreateNewOrbitRun", "We have area clip provider!");
                    Code code2 = StandardWriters.writeFile(newPointCloudFile.getPath(), targetCRS, provider, props, monitor);
                    if (code2 == null) {
                        Message.print("CreateNewOrbitRun", "Creating Point Cloud is successfully");
                    } else {
                        Message.printError("CreateNewOrbitRun", "Error while creating Point Cloud : '" + code2.getDescription() + "'");
                    }
                    provider.close();
                    reader.close();
                    ProcessUtil.delete3Files(newTempFile);
                    // The result of the area write is checked only after the provider, reader and
                    // temporary have been cleaned up, so cleanup runs for both outcomes.
                    if (code2 != null) {
                        return false;
                    }
                    return true;
                }
            }
        } catch (Exception ex) {
            Message.printError("CreateNewOrbitRun", ex, "Error while executing point cloud");
        }
        return false;
    }

    /**
     * Catalog-list process. projectPaths name the source project files to consolidate. target is
     * the new run file, and its parent directory is the output directory. The skeleton is copied
     * from the parent of sourceDirOfRunStructure. Steps run in a fixed order: load projects and
     * collect location files, build the skeleton, merge locations, merge point clouds, register
     * and open the run, then trajectory, envelope, photos, optional optimization, virtual
     * panoramas, log, metadata and catalog notification.
     */
    public static void process(IPanoramaViewer viewPanorama, String[] projectPaths,
            String target, String sourceDirOfRunStructure, SpatialArea possibleClippingArea,
            Properties props, Properties imageProperties, Properties writeProperties, StatusList result,
            ProgressMonitor monitor, String logObject) {

        // Declared outside the try so the catch can close the run if an exception is thrown after
        // it has been opened.
        Project newProject = null;
        try {
            Message.print("CreateNewOrbitRun", "** Creating Orbit Mapping Resource (catalog list) **");
            File sourceOfRunStructure = new File(sourceDirOfRunStructure);
            // Only the parent directory of this path is used; the structure of that single
            // directory shapes the whole new run.
            File sourceOfRunStructureDirectory = sourceOfRunStructure.getParentFile();
            Message.print("CreateNewOrbitRun", "Run-structure directory : " + sourceOfRunStructureDirectory.getAbsolutePath());
            File target2 = new File(target);
            // The parent of target is where everything is written; target itself is later passed
            // to createRun and getRun.
            File targetDirectory = target2.getParentFile();
            Message.print("CreateNewOrbitRun", "Target directory : " + targetDirectory.getAbsolutePath());
            HashMap<String, ArrayList<File>> targetAndSourceFiles = new HashMap<String, ArrayList<File>>();
            ArrayList<Project> projects = new ArrayList<Project>();
            HashMap<String, String> imageSubDirNames = new HashMap<String, String>();
            // create imageSubDirNames?
            boolean useImageSubDirs = ConsolidationParameters.getCreateImageSubDirs(props);
            Message.print("CreateNewOrbitRun", "Create image sub directories : " + useImageSubDirs);
            // A null map is the switch for sub-directory handling. mergeLocations then merges
            // source datasets directly, and the null is also passed to writePhotoImages,
            // optimizeImagery and the metadata list writer.
            if (!useImageSubDirs) {
                imageSubDirNames = null;
            }
            if (possibleClippingArea != null) {
                Message.print("CreateNewOrbitRun", "We have FENCE area");
            } else {
                Message.print("CreateNewOrbitRun", "No FENCE area");
            }
            Message.print("CreateNewOrbitRun", "We have " + projectPaths.length + " Mapping Resource Declaration(s) for creating.");
            // Paths that are missing or fail to load are logged and skipped without a status, so
            // projects can be shorter than projectPaths. The index i still keeps the original
            // position for checkPrefix: if the second path fails, the third project is still
            // handled with i equal to 2.
            for (int i = 0; i < projectPaths.length; i++) {
                //Find path of current mapping resource declaration file
                String projectPath = projectPaths[i];
                File sourceMrdFile = new File(projectPath);
                // List all directories next to it and add the location files
                // of the image directories to "targetAndSourceFiles" to handle them later.
                if (!sourceMrdFile.exists()) {
                    Message.printError("CreateNewOrbitRun", "Project file not exists");
                    continue;
                }
                ServerProject serverProject = ServerProject.loadProject(sourceMrdFile.getPath());
                if (serverProject == null) {
                    Message.printError("CreateNewOrbitRun", "Can't load server project");
                    continue;
                }
                Project project = serverProject.getProject();
                if (project == null) {
                    Message.printError("CreateNewOrbitRun", "Can't get Mapping Resource");
                    continue;
                }
                // Projects keep the order in which they loaded; this list is later passed to
                // mergeLocations, writePhotoImages and optimizeImagery.
                projects.add(project);
                File currentDirectory = sourceMrdFile.getParentFile();
                // listFiles returns null for an unreadable directory; the length access then
                // throws and the outer catch reports it as a status.
                File[] fileList = currentDirectory.listFiles();
                for (int j = 0; j < fileList.length; j++) {
                    File file = fileList[j];
                    // Each image directory's location file is added to the map keyed by target
                    // name, so sources sharing a directory name are merged together later.
                    if (MappingUtil.isImageDirectory(file)) {
                        Message.print("CreateNewOrbitRun", "Add location file for image directory '" + file.getName() + "'");
                        // add location file for image sub dir
                        ProcessUtil.addLocationFile(file, targetAndSourceFiles);
                    }
                    // Cancellation is checked after each directory entry, so a long listing can be
                    // interrupted mid-project.
                    if (ProcessUtil.shouldStop(monitor, result)) {
                        return;
                    }
                }
                // The prefix is keyed by the project's directory name. A null prefix adds no
                // entry, and a later project in a directory with the same name replaces the
                // earlier entry.
                if (imageSubDirNames != null) {
                    String mrdName = currentDirectory.getName();
                    String prefix = ProcessUtil.checkPrefix(i);
                    Message.print("CreateNewOrbitRun", "Add image sub-dir '" + prefix + "' for Mapping Resource '" + mrdName + "'");
                    if (prefix != null) {
                        imageSubDirNames.put(mrdName, prefix);
                    }
                }
            }
            Message.print("CreateNewOrbitRun", "We have " + projects.size() + " Mapping Resource(s) for processing.");
            if (ProcessUtil.shouldStop(monitor, result)) {
                return;
            }
            ProcessUtil.setMonitor(monitor, "Create target directories and target files");
            // The skeleton is built only after loading, so a cancellation during loading leaves
            // the target directory untouched.
            File newProjectFile = createTargetDirectories(sourceOfRunStructureDirectory, targetDirectory, props);
            if (newProjectFile == null) {
                result.add(ProcessUtil.getErrorStatus("Can't created new project file"));
                return;
            }
            if (ProcessUtil.shouldStop(monitor, result)) {
                return;
            }
            ProcessUtil.setMonitor(monitor, "Merging locations");
            // Must follow createTargetDirectories, because mergeLocations skips every target name
            // whose directory does not yet exist.
            mergeLocations(targetDirectory, possibleClippingArea, targetAndSourceFiles, imageSubDirNames, projects, monitor);
            if (ProcessUtil.shouldStop(monitor, result)) {
                return;
            }
            ProcessUtil.setMonitor(monitor, "Merging point clouds");
            // Point clouds are found again from projectPaths, not from the loaded projects, so a
            // skipped project can still contribute a cloud if its file exists.
            mergePointClouds(projectPaths, targetDirectory, possibleClippingArea, props, writeProperties, monitor);
            if (ProcessUtil.shouldStop(monitor, result)) {
                return;
            }
            ProcessUtil.setMonitor(monitor, "Creating new Mapping Resource");
            // The run is registered only after the merged datasets have been written into the
            // directory.
            boolean success = viewPanorama.createRun(targetDirectory.getName(), target2, false);
            if (!success) {
                result.add(ProcessUtil.getErrorStatus("Error while create new Mapping Resource"));
                return;
            }
            if (ProcessUtil.shouldStop(monitor, result)) {
                return;
            }
            ProcessUtil.setMonitor(monitor, "Checking new Mapping Resource");
            // From here on, every return and the catch close newProject, because it is open.
            newProject = viewPanorama.getRun(target2.getPath());
            if (newProject == null) {
                result.add(ProcessUtil.getErrorStatus("Error while get the new Mapping Resource"));
                return;
            }
            if (ProcessUtil.shouldStop(monitor, result)) {
                newProject.close();
                return;
            }
            ProcessUtil.setMonitor(monitor, "Create simplified trajectory (from photo positions)");
            // Builds the simplified trajectory from photo positions in the new run, after the
            // merged location datasets have been written.
            SimplifiedTrajectory.createFromPhotoPositions(newProject, monitor);
            if (ProcessUtil.shouldStop(monitor, result)) {
                newProject.close();
                return;
            }
            ProcessUtil.setMonitor(monitor, "Create envelope (always ovf)");
            checkEnvelope(newProject);
            if (ProcessUtil.shouldStop(monitor, result)) {
                newProject.close();
                return;
            }
            ProcessUtil.setMonitor(monitor, "Writing photo images");
            boolean isSimpleModel = false;
            // The first argument is false here and in the segment process; the loaded projects and
            // the sub-directory map decide where photos come from.
            ProcessUtil.writePhotoImages(isSimpleModel, newProject, projects, props, imageSubDirNames, monitor);
            if (ProcessUtil.shouldStop(monitor, result)) {
                newProject.close();
                return;
            }
            // Optimization runs only when the consolidation properties request it; the segment
            // process always runs it.
            boolean optimize = ConsolidationParameters.getImageOptimize(props);
            Message.print("CreateNewOrbitRun", "Optimize imagery is selected? " + optimize);
            if (optimize) {
                ProcessUtil.setMonitor(monitor, "Optimize imagery");
                ProcessUtil.optimizeImagery(newProject, projects, props, imageProperties, result, imageSubDirNames, monitor, logObject);
            }
            if (ProcessUtil.shouldStop(monitor, result)) {
                newProject.close();
                return;
            }
            ProcessUtil.setMonitor(monitor, "Create virtual panoramas");
            createPlanarGroupPanoramas(newProject, monitor);
            if (ProcessUtil.shouldStop(monitor, result)) {
                newProject.close();
                return;
            }
            ProcessUtil.setMonitor(monitor, "Create logging file");
            writeDeliveryLog(newProject, logObject, props, sourceOfRunStructureDirectory.getName());
            if (ProcessUtil.shouldStop(monitor, result)) {
                newProject.close();
                return;
            }
            ProcessUtil.setMonitor(monitor, "Create metadata file");
            saveMetadataConfiguration(newProject);
            if (ProcessUtil.shouldStop(monitor, result)) {
                newProject.close();
                return;
            }
            ProcessUtil.setMonitor(monitor, "Create list with 'created image sub directories'");
            // Receives null when image sub-directories are disabled.
            MappingUtil.writeCreatedImageSubDirectoriesInMetadataDirectory(newProject.getProjectDirectory(), imageSubDirNames);
            if (ProcessUtil.shouldStop(monitor, result)) {
                newProject.close();
                return;
            }
            ProcessUtil.setMonitor(monitor, "Inform catalog");
            // The catalog is told about the new run while it is still open; it is then closed and
            // nulled so the catch cannot close it twice.
            viewPanorama.informCatalogListener(newProject);
            newProject.close();
            newProject = null;
            Document.openDocument(targetDirectory.getAbsolutePath());
            Message.print("CreateNewOrbitRun", "Done --> created new Orbit Mapping Resource (catalog list)");
        } catch (Exception ex) {
            // Any exception becomes an error status on result, and closeProject tolerates a run
            // that was never opened.
            result.add(ProcessUtil.getErrorStatus(ex, "Error while processing (catalog list)."));
            closeProject(newProject);
        }
    }

    /**
     * Segment process. It copies the structure of sourceProject's directory and keeps only data
     * inside the time range times[0]..times[1], optionally also inside the fence. Location files
     * in panorama and planar directories are reduced through a TAdjustment, and the point cloud is
     * clipped when the type is "process". The new run is then registered and post-processed like
     * the catalog result.
     */
    public static void process(IPanoramaViewer viewPanorama, Project sourceProject,
            double[] times, File targetDirectory, SpatialArea possivleClippingArea,
            Properties props, Properties imageProperties, Properties writeProperties, StatusList result,
            ProgressMonitor monitor, String logObject) {
        Project newProject = null;
        try {
            Message.print("CreateNewOrbitRun", "** Creating Orbit Mapping Resource (segment) **");
            if (possivleClippingArea != null) {
                Message.print("CreateNewOrbitRun", "We have FENCE area");
            } else {
                Message.print("CreateNewOrbitRun", "No FENCE area");
            }
            File sourceProjectFile = sourceProject.getProjectFile();
            // The source project file must exist on disk; otherwise an error status is added and
            // nothing is created.
            if (!sourceProjectFile.exists()) {
                result.add(ProcessUtil.getErrorStatus("Can't found project file"));
                return;
            }
            File sourceProjectDirectory = sourceProjectFile.getParentFile();
            if (ProcessUtil.shouldStop(monitor, result)) {
                return;
            }
            ProcessUtil.setMonitor(monitor, "Calculating adjustments");
            // Only the first two entries are read. For example, times {1200.0, 1500.0} gives an
            // adjustment named Adjust over 1200.0..1500.0. An array shorter than two throws, and
            // the catch reports it.
            double newMin = times[0];
            double newMax = times[1];
            String newName = "Adjust";
            TAdjustment adjust = new TAdjustment(newName, newMin, newMax);
            // calculate is called once here, before the adjustment is shared by every location and
            // panorama step.
            adjust.calculate();
            if (ProcessUtil.shouldStop(monitor, result)) {
                return;
            }
            ProcessUtil.setMonitor(monitor, "Create target directories and target files");
            // Here the skeleton comes from the source project's own directory, unlike the catalog
            // process.
            File newProjectFile = createTargetDirectories(sourceProjectDirectory, targetDirectory, props);
            if (newProjectFile == null) {
                result.add(ProcessUtil.getErrorStatus("Can't created new project file"));
                return;
            }
            if (ProcessUtil.shouldStop(monitor, result)) {
                return;
            }
            ProcessUtil.setMonitor(monitor, "Check panoramas");
            // Panoramas run before planars. Each adds its own error status before returning false,
            // so this method just returns.
            boolean successOfPanorama = adjustPanoramas(sourceProjectDirectory, targetDirectory, adjust, possivleClippingArea, props, monitor, result);
            if (!successOfPanorama) {
                return;
            }
            if (ProcessUtil.shouldStop(monitor, result)) {
                return;
            }
            ProcessUtil.setMonitor(monitor, "Check planars");
            boolean successOfPlanar = adjustPlanars(sourceProjectDirectory, targetDirectory, adjust, possivleClippingArea, props, monitor, result);
            if (!successOfPlanar) {
                return;
            }
            if (ProcessUtil.shouldStop(monitor, result)) {
                return;
            }
            ProcessUtil.setMonitor(monitor, "Check point clouds");
            boolean successOfPointCloud = true;
            // set Point Cloud as fixed or process variable?
            String pointCloudType = ConsolidationParameters.getPointCloudType(props);
            Message.print("CreateNewOrbitRun", "Point Cloud type : " + pointCloudType);
            // For any type other than "process" the point cloud is left as createTargetDirectories
            // set it up, and success stays true.
            if (pointCloudType.equals("process")) {
                // get original Point Cloud
                File sourcePointCloudDirectory = sourceProject.getPointCloudFileDirectory();
                File sourcePointCloudFile = ProcessUtil.getRunOpcFile(sourcePointCloudDirectory);
                // A source without a point cloud file is a warning, not a failure, so processing
                // continues.
                if (sourcePointCloudFile != null) {
                    Message.print("CreateNewOrbitRun", "Location point cloud file : " + sourcePointCloudFile.getPath());
                    // get new point cloud file
                    File newPointCloudDirectory = new File(targetDirectory, "pointcloud");
                    File newPointCloudFile = new File(newPointCloudDirectory, "point_cloud.opc");
                    Message.print("CreateNewOrbitRun", "Location new point cloud file : " + newPointCloudFile.getPath());
                    // writeProperties serves as the property set for both the time clip and the
                    // area write. The target path matches what createTargetDirectories prepared.
                    successOfPointCloud = clipPointCloud(sourcePointCloudFile, newMin, newMax, false,
                            possivleClippingArea, newPointCloudFile, writeProperties, monitor);
                    if (!successOfPointCloud) {
                        result.add(ProcessUtil.getErrorStatus("Error while adjusting part of the original point cloud"));
                        successOfPointCloud = false;
                    }
                } else {
                    Message.printWarning("CreateNewOrbitRun", "No source point cloud file on location : " + sourcePointCloudDirectory.getAbsolutePath());
                    successOfPointCloud = true;
                }
            }
            if (!successOfPointCloud) {
                return;
            }

            if (ProcessUtil.shouldStop(monitor, result)) {
                return;
            }
            ProcessUtil.setMonitor(monitor, "Creating new Mapping Resource");
            // Registers the project file returned by createTargetDirectories, not a caller-given
            // path.
            boolean success = viewPanorama.createRun(targetDirectory.getName(), newProjectFile, false);
            if (!success) {
                result.add(ProcessUtil.getErrorStatus("Error while create new Mapping Resource"));
                return;
            }
            if (ProcessUtil.shouldStop(monitor, result)) {
                return;
            }
            ProcessUtil.setMonitor(monitor, "Checking new Mapping Resource");
            newProject = viewPanorama.getRun(newProjectFile.getPath());
            if (newProject == null) {
                result.add(ProcessUtil.getErrorStatus("Error while get the new Mapping Resource"));
                return;
            }
            if (ProcessUtil.shouldStop(monitor, result)) {
                newProject.close();
                return;
            }
            ProcessUtil.setMonitor(monitor, "Create simplified trajectory (from photo positions)");
            SimplifiedTrajectory.createFromPhotoPositions(newProject, monitor);
            if (ProcessUtil.shouldStop(monitor, result)) {
                newProject.close();
                return;
            }
            ProcessUtil.setMonitor(monitor, "Create envelope (always ovf)");
            checkEnvelope(newProject);
            if (ProcessUtil.shouldStop(monitor, result)) {
                newProject.close();
                return;
            }
            ProcessUtil.setMonitor(monitor, "Writing photo images");
            boolean optimize = false;
            // A null sub-directory map and the single source project are passed, so no image
            // sub-directories are created in segment mode.
            ProcessUtil.writePhotoImages(optimize, newProject, sourceProject, props, null, monitor);
            if (ProcessUtil.shouldStop(monitor, result)) {
                newProject.close();
                return;
            }
            ProcessUtil.setMonitor(monitor, "Optimizing imagery");
            // Runs without checking the image-optimize property, unlike the catalog process.
            ProcessUtil.optimizeImagery(newProject, sourceProject, props, imageProperties, result, null, monitor, logObject);
            if (ProcessUtil.shouldStop(monitor, result)) {
                newProject.close();
                return;
            }
            ProcessUtil.setMonitor(monitor, "Create virtual panoramas");
            createPlanarGroupPanoramas(newProject, monitor);
            if (ProcessUtil.shouldStop(monitor, result)) {
                newProject.close();
                return;
            }
            ProcessUtil.setMonitor(monitor, "Creating logging");
            writeDeliveryLog(newProject, logObject, props, sourceProjectDirectory.getName());
            if (ProcessUtil.shouldStop(monitor, result)) {
                newProject.close();
                return;
            }
            ProcessUtil.setMonitor(monitor, "Create metadata file");
            saveMetadataConfiguration(newProject);
            if (ProcessUtil.shouldStop(monitor, result)) {
                newProject.close();
                return;
            }
            ProcessUtil.setMonitor(monitor, "Inform catalog");
            // Both the source and the new run are announced to the catalog; the new run is then
            // closed and nulled so the catch cannot close it twice.
            viewPanorama.informCatalogListener(sourceProject);
            viewPanorama.informCatalogListener(newProject);
            newProject.close();
            newProject = null;
            Document.openDocument(targetDirectory.getAbsolutePath());
            Message.print("CreateNewOrbitRun", "Done --> created new Orbit Mapping Resource (segment)");
        } catch (Exception ex) {
            result.add(ProcessUtil.getErrorStatus(ex, "Error while processing (segment)."));
            closeProject(newProject);
        }
    }

    /**
     * Closes a run that may be null and logs any failure instead of throwing, so it can be called
     * from the catch blocks without raising a second exception there.
     */
    private static void closeProject(Project project) {
        try {
            if (project != null) {
                project.close();
            }
        } catch (Exception ex) {
            Message.printError("CreateNewOrbitRun", ex, "Error while closing Mapping Resource");
        }
    }
}
