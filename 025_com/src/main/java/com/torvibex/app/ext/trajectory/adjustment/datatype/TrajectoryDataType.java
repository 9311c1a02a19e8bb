/*
 * Keeps the on-disk layout and runtime state of one trajectory-adjustment segment of a mobile
 * mapping run, and switches the panorama viewer between the run's original files and the segment's
 * adjusted files. createNewProject or openProject fills the shared File fields (run project file,
 * segment, adjusted and trajectory directories, per-image adjusted folders), the point cloud
 * segment list and the settings manager. Most other instance methods read those fields, so one of
 * the two must succeed first. setResourceMapper uses the segment subtype and two flags to pick
 * which adjusted file variant replaces each original file, then reloads the viewer. Static helpers
 * name the fixed layout: run/trajectory_adjustment/segment_NNN holding segment.ommta, adjusted/
 * and trajectory/.
 */
package com.torvibex.app.ext.trajectory.adjustment.datatype;

import com.torvibex.app.ext.mapping.util.MappingUtil;
import com.torvibex.app.ext.panorama.datatype.MoMaDataType;
import com.torvibex.app.ext.panorama.project.Project;
import com.torvibex.app.ext.panorama.publics.IPanoramaViewer;
import com.torvibex.app.ext.panorama.util.ResourceMapper;
import com.torvibex.app.ext.publisher.declaration.ProjectDeclaration;
import com.torvibex.app.ext.trajectory.adjustment.control.ControlCenterAdjustment;
import com.torvibex.app.ext.trajectory.adjustment.manager.SettingsManager;
import com.torvibex.app.ext.trajectory.adjustment.model.PointCloudSegment;
import com.torvibex.app.ext.trajectory.adjustment.model.SettingsItem;
import com.torvibex.app.framework.Application;
import com.torvibex.orbit.system.client.I_DataSet;
import com.torvibex.orbitx.uif.datasetlist.DataSetItem;
import com.torvibex.orbitx.uif.datasetlist.DataSetList;
import com.torvibex.tool.Numbers;
import com.torvibex.tool.dialog.MessageDialog;
import com.torvibex.tool.io.FileMonitor;
import com.torvibex.tool.mapping.MoMaNames;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.setting.Settings;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;

/**
 * Each instance belongs to one ControlCenterAdjustment and describes at most one open segment;
 * creating or opening another segment overwrites every path field and list.
 */
public final class TrajectoryDataType {

    public static final String TYPE = "ommta";
    public static final String NAME = "Orbit Mobile Mapping Trajectory Adjustment";

    public static final String USERNAME = "Trajectory Adjustment";

    /**
     * Segment subtypes, stored per segment through SettingsManager in its segment.ommta file.
     * loadPointCloudSegments and updateCurrentPointCloudSegment skip Selected and Missing
     * segments, and getEffectiveSubType falls back to Adjusted when nothing is stored.
     */
    public static final String SUB_TYPE_SELECTED = "Selected";
    public static final String SUB_TYPE_ADJUSTED = "Adjusted";
    public static final String SUB_TYPE_REMOVED = "Removed";
    public static final String SUB_TYPE_MISSING = "Missing";
    
    /**
     * Cap mode strings; setCapModes stores whatever string it receives without checking it against
     * these values.
     */
    public static final String CAP_MODE_TO_ZERO = "CAP_TO_ZERO";
    public static final String CAP_MODE_EXTEND_NEAREST = "CAP_EXTEND_NEAREST";
    
    /**
     * Interpolation method strings; setInterpolationMethod stores its argument unchecked, and this
     * class never reads it back.
     */
    public static final String METHOD_CURVED = "CURVED";
    public static final String METHOD_LINEAR = "LINEAR";
    
    /**
     * Every lookup of the viewer, data set list, opened run, point cloud file and path component
     * goes through this object.
     */
    private ControlCenterAdjustment controlCenter;

    /**
     * The run's project file: an omr file, or panorama_positions.ovf when found by openProject.
     * Its parent directory is the run directory that the getRun* methods and the image folder
     * scans read from.
     */
    private File projectFile;
    /**
     * segment.ommta of the open segment; null until create or open. Its path identifies the
     * current entry in pointCloudSegments and is the key for the settings manager.
     */
    private File ommtaFile;
    /**
     * run/trajectory_adjustment, parent of all segment_NNN directories and of the shared gcp
     * folder.
     */
    private File trajectoryAdjustmentDirectory;
    private File gcpDirectory;

    /**
     * The segment_NNN directory that holds ommtaFile.
     */
    private File segmentDirectory;

    /**
     * segment/trajectory, handed to the path component as its path directory. The adjusted field
     * below is segment/adjusted, the parent of every adjusted output folder.
     */
    private File segmentTrajectoryDirectory;
    private File segmentAdjustedDirectory;

    /**
     * On create this is adjusted/<name of the run's point cloud folder>; on open it is
     * adjusted/pointcloud. It is null when the run or the segment has no such folder.
     */
    private File adjustedPointCloudFolder;
    
    /**
     * Adjusted panorama folders. Each one has the same name as a run folder, which
     * getRunLocationsDirectory uses to find the original. createNewProject records only folders it
     * newly creates, while openProject lists every adjusted subfolder starting with "panorama".
     */
    private ArrayList<File> adjustedPanoramaFolders;
    
    /**
     * Same as the panorama list, for planar image folders and the prefix "planar".
     */
    private ArrayList<File> adjustedPlanarFolders;
    
    /**
     * Adjusted trajectory folder, set the same way as adjustedPointCloudFolder; null when absent.
     */
    private File adjustedTrajectoryFolder;
    
    /**
     * Reads and saves the SettingsItem of ommtaFile. It is null until create or open completes, so
     * before then the setters do nothing and the subtype queries see Adjusted.
     */
    private SettingsManager settingsManager;

    /**
     * Adjusted or removed segments of the run found on disk, plus the current one once updated;
     * checkTimestamp tests against it. Set to null by closeProject and deleteProject.
     */
    private ArrayList<PointCloudSegment> pointCloudSegments;

    /**
     * Creates a new instance of this data type.
     */
    public TrajectoryDataType(ControlCenterAdjustment controlCenter) {
        // Only the control center is stored; all paths stay null until createNewProject or
        // openProject runs.
        this.controlCenter = controlCenter;
    }

    public final Application getApplication() {
        return controlCenter.getApplication();
    }
    
    /**
     * Rebuilds the project's ResourceMapper so the viewer loads either original or adjusted files.
     * It remembers the open photo viewers and point cloud visibility, removes the photo viewers
     * and clears all mappings. It then adds the mappings for the chosen case, resets the data type
     * and run when mappings existed before or exist now, reapplies visibility and reopens the
     * viewers. Every exception is logged, not thrown; an exception inside a branch still lets the
     * reset and reload run.
     */
    public final void setResourceMapper(IPanoramaViewer panoramaViewer, boolean adjusted, boolean removedSegment) {
        try {
            Message.print(TrajectoryDataType.class.getSimpleName(), "Set resource mapper : " + adjusted);
            
            MoMaDataType dataType = panoramaViewer.getProjectDataType();
            
            // Visibility is read before the reset and reapplied afterwards. The data set is looked
            // up again by name at the end instead of reusing this reference.
            boolean hasPointCloud = false;
            
            Project project = dataType.getProject();
            
            ResourceMapper resourceMapper = project.getResourceMapper();
            
            I_DataSet dataSet = dataType.getPointCloudDataSet();
            
            if (dataSet != null) {
                DataSetItem item = controlCenter.getDataSetList().find(dataSet.getDataSetName());
                
                if (item != null) {
                    hasPointCloud = item.isVisible();
                }
            }
            
            Message.print(TrajectoryDataType.class.getSimpleName(), "Point Cloud dataset visible? " + hasPointCloud);
            
            // Taken before removeAllPhotoViewers so the same viewers can be handed back to
            // setReloadViewers at the end.
            ArrayList photoViewers = controlCenter.getReloadViewers(panoramaViewer);
            
            panoramaViewer.removeAllPhotoViewers();
            
            // The size is read before clearing, so dropping earlier mappings still triggers a
            // reset even if this call adds none. Example: 4 old mappings and 0 new gives count 4
            // and count2 0, and the reset runs.
            int count = resourceMapper.sizeMappedFileNames();
            
            resourceMapper.clearMappedFileNames();
            
            // Adjusted view. With subtype Removed it maps locations2.ovt and trajectory2.ovf only.
            // With another subtype and removedSegment set, it maps pointcloud.opc, locations3.ovt
            // and trajectory3.ovf. Otherwise it maps pointcloud.combined.ocp, locations.ovt and
            // trajectory1.ovf.
            if (adjusted) {
                try {
                    Message.print(TrajectoryDataType.class.getSimpleName(), "SHOW ADJUSTED DATA");
                    
                    // The point cloud is not remapped here; only image locations and the
                    // trajectory switch to their second variant.
                    if (isRemovedSegment()) {
                        Message.print(TrajectoryDataType.class.getSimpleName(), "REMOVED SEGMENT");

                        
                        // Each adjusted folder shares its name with a run folder. The original
                        // locations file maps to the adjusted variant, and the adjusted folder
                        // maps back onto the run folder. A folder is skipped when its adjusted
                        // file is missing or the run folder has no locations file. The file helper
                        // creates the adjusted folder if it is absent.
                        for (int i = 0; i < adjustedPanoramaFolders.size(); i++) {
                            File adjustedFolder = adjustedPanoramaFolders.get(i);
                        
                            File adjustedFile = getAdjustedLocationsFile2(adjustedFolder);
                        
                            if (!adjustedFile.exists()) {
                                continue;
                            }
                            
                            File runFolder = getRunLocationsDirectory(adjustedFolder.getName());
                            
                            File originalFile = getOriginalLocationsFile(runFolder);
                            
                            if (originalFile == null) {
                                continue;
                            }
                            
                            resourceMapper.setMappedFileName(originalFile.getPath(), adjustedFile.getPath());
                            
                            resourceMapper.setMappedFileName(adjustedFolder.getPath(), runFolder.getPath());
                        }
                        
                        // Same two mappings as the panorama loop, for the planar folders.
                        for (int i = 0; i < adjustedPlanarFolders.size(); i++) {
                            File adjustedFolder = adjustedPlanarFolders.get(i);
                        
                            File adjustedFile = getAdjustedLocationsFile2(adjustedFolder);
                        
                            if (!adjustedFile.exists()) {
                                continue;
                            }
                            
                            File runFolder = getRunLocationsDirectory(adjustedFolder.getName());
                            
                            File originalFile = getOriginalLocationsFile(runFolder);
                            
                            if (originalFile == null) {
                                continue;
                            }
                            
                            resourceMapper.setMappedFileName(originalFile.getPath(), adjustedFile.getPath());
                            
                            resourceMapper.setMappedFileName(adjustedFolder.getPath(), runFolder.getPath());
                        }
                        
                        // The run's trajectory file is replaced only when the adjusted folder was
                        // set up, trajectory2.ovf exists and the run has a trajectory directory
                        // and file.
                        if (adjustedTrajectoryFolder != null) {
                            File adjustedFile = getAdjustedTrajectoryFile2(adjustedTrajectoryFolder);
                        
                            if (adjustedFile.exists()) {
                        
                                File runFolder = getRunTrajectoryDirectory();
                        
                                if (runFolder != null) {
                                    File originalFile = getOriginalTrajectoryFile(runFolder);
                                
                                    if (originalFile != null) {
                                        resourceMapper.setMappedFileName(originalFile.getPath(), adjustedFile.getPath());
                                    }
                                }
                            }
                        }
                        
                    } else {
                        Message.print(TrajectoryDataType.class.getSimpleName(), "ADJUSTED SEGMENT");
                            
                        // removedSegment selects the third variant, and pointcloud.opc instead of
                        // the combined ocp file.
                        if (removedSegment) {
                            
                            // Null when adjusted/pointcloud/pointcloud.opc does not exist, so the
                            // point cloud keeps its original file.
                            File adjustedPointcloudFile = getAdjustedPointcloudFile();
                        
                            if (adjustedPointcloudFile != null) {

                                File originalFile = getOriginalOPCFile();
                                
                                if (originalFile != null) {
                                    resourceMapper.setMappedFileName(originalFile.getPath(), adjustedPointcloudFile.getPath());
                                }
                            }
                        
                            for (int i = 0; i < adjustedPanoramaFolders.size(); i++) {

                                File adjustedFolder = adjustedPanoramaFolders.get(i);
                        
                                // Third locations variant; the folder checks and skip rules are
                                // the same as in the other loops.
                                File adjustedFile = getAdjustedLocationsFile3(adjustedFolder);
                                
                                if (!adjustedFile.exists()) {
                                    continue;
                                }
                           
                                File runFolder = getRunLocationsDirectory(adjustedFolder.getName());

                                File originalFile = getOriginalLocationsFile(runFolder);

                                if (originalFile == null) {
                                    continue;
                                }            

                                resourceMapper.setMappedFileName(originalFile.getPath(), adjustedFile.getPath());
                            
                                resourceMapper.setMappedFileName(adjustedFolder.getPath(), runFolder.getPath());
                            }
                        
                            for (int i = 0; i < adjustedPlanarFolders.size(); i++) {
                                File adjustedFolder = adjustedPlanarFolders.get(i);
                        
                                File adjustedFile = getAdjustedLocationsFile3(adjustedFolder);
                        
                                if (!adjustedFile.exists()) {
                                    continue;
                                }
                            
                                File runFolder = getRunLocationsDirectory(adjustedFolder.getName());
                            
                                File originalFile = getOriginalLocationsFile(runFolder);
                            
                                if (originalFile == null) {
                                    continue;
                                }
                            
                                resourceMapper.setMappedFileName(originalFile.getPath(), adjustedFile.getPath());
                            
                                resourceMapper.setMappedFileName(adjustedFolder.getPath(), runFolder.getPath());
                            }
                        
                            if (adjustedTrajectoryFolder != null) {
                                // trajectory3.ovf pairs with locations3.ovt in this branch.
                                File adjustedFile = getAdjustedTrajectoryFile3(adjustedTrajectoryFolder);
                            
                                if (adjustedFile.exists()) {                            
                                    File runFolder = getRunTrajectoryDirectory();
                            
                                    if (runFolder != null) {
                                        File originalFile = getOriginalTrajectoryFile(runFolder);
                                
                                        if (originalFile != null) {
                                            resourceMapper.setMappedFileName(originalFile.getPath(), adjustedFile.getPath());
                                        }
                                    }
                                }
                            }
                            
                        } else {
                       
                            // Default adjusted view: the combined ocp point cloud, locations.ovt
                            // and trajectory1.ovf.
                            File adjustedOcpFile = getAdjustedOCPFile();
                        
                            if (adjustedOcpFile != null) {

                                File originalFile = getOriginalOPCFile();
                                
                                if (originalFile != null) {
                                    resourceMapper.setMappedFileName(originalFile.getPath(), adjustedOcpFile.getPath());
                                }
                            }
                        
                            for (int i = 0; i < adjustedPanoramaFolders.size(); i++) {

                                File adjustedFolder = adjustedPanoramaFolders.get(i);
                        
                                File adjustedFile = getAdjustedLocationsFile(adjustedFolder);
                                
                                if (!adjustedFile.exists()) {
                                    continue;
                                }
                           
                                File runFolder = getRunLocationsDirectory(adjustedFolder.getName());

                                File originalFile = getOriginalLocationsFile(runFolder);

                                if (originalFile == null) {
                                    continue;
                                }            

                                resourceMapper.setMappedFileName(originalFile.getPath(), adjustedFile.getPath());
                            
                                resourceMapper.setMappedFileName(adjustedFolder.getPath(), runFolder.getPath());
                            }
                        
                            for (int i = 0; i < adjustedPlanarFolders.size(); i++) {
                                File adjustedFolder = adjustedPlanarFolders.get(i);
                        
                                File adjustedFile = getAdjustedLocationsFile(adjustedFolder);
                        
                                if (!adjustedFile.exists()) {
                                    continue;
                                }
                            
                                File runFolder = getRunLocationsDirectory(adjustedFolder.getName());
                            
                                File originalFile = getOriginalLocationsFile(runFolder);
                            
                                if (originalFile == null) {
                                    continue;
                                }
                            
                                resourceMapper.setMappedFileName(originalFile.getPath(), adjustedFile.getPath());
                            
                                resourceMapper.setMappedFileName(adjustedFolder.getPath(), runFolder.getPath());
                            }

                            // Unlike the other branches, this path comes from
                            // segmentAdjustedDirectory/trajectory, which is created if missing. It
                            // therefore runs even when adjustedTrajectoryFolder is null.
                            File adjustedFile = getAdjustedTrajectoryFile();
                        
                            if (adjustedFile.exists()) {                            
                                File runFolder = getRunTrajectoryDirectory();
                            
                                if (runFolder != null) {
                                    File originalFile = getOriginalTrajectoryFile(runFolder);
                                
                                    if (originalFile != null) {
                                        resourceMapper.setMappedFileName(originalFile.getPath(), adjustedFile.getPath());
                                    }
                                }
                            }
                        } 
                    } 
                } catch (Exception ex) {
                    Message.printError(TrajectoryDataType.class.getSimpleName(), ex, "Error while show adjusted data");
                }
                
            } else {
                // Original view. Without removedSegment nothing is mapped, so the cleared mapper
                // shows the run's own files. With removedSegment, a Removed subtype maps the first
                // variants. Otherwise the empty_ placeholders are mapped when pointcloud.opc is
                // absent, and the second variants are mapped when it exists.
                try {
                    Message.print(TrajectoryDataType.class.getSimpleName(), "SHOW ORIGINAL DATA");
                    
                    if (removedSegment) {
                        // For a removed segment the "original" view shows locations.ovt and
                        // trajectory1.ovf.
                        if (isRemovedSegment()) {
                            Message.print(TrajectoryDataType.class.getSimpleName(), "REMOVED SEGMENT");

                            for (int i = 0; i < adjustedPanoramaFolders.size(); i++) {

                                File adjustedFolder = adjustedPanoramaFolders.get(i);
                            
                                File adjustedFile = getAdjustedLocationsFile(adjustedFolder);
                            
                                if (!adjustedFile.exists()) {
                                    continue;
                                }
                           
                                File runFolder = getRunLocationsDirectory(adjustedFolder.getName());

                                File originalFile = getOriginalLocationsFile(runFolder);

                                if (originalFile == null) {
                                    continue;
                                }            

                                resourceMapper.setMappedFileName(originalFile.getPath(), adjustedFile.getPath());
                            
                                resourceMapper.setMappedFileName(adjustedFolder.getPath(), runFolder.getPath());
                            }
                        
                            for (int i = 0; i < adjustedPlanarFolders.size(); i++) {
                                File adjustedFolder = adjustedPlanarFolders.get(i);
                        
                                File adjustedFile = getAdjustedLocationsFile(adjustedFolder);
                        
                                if (!adjustedFile.exists()) {
                                    continue;
                                }
                            
                                File runFolder = getRunLocationsDirectory(adjustedFolder.getName());
                            
                                File originalFile = getOriginalLocationsFile(runFolder);
                            
                                if (originalFile == null) {
                                    continue;
                                }
                            
                                resourceMapper.setMappedFileName(originalFile.getPath(), adjustedFile.getPath());
                            
                                resourceMapper.setMappedFileName(adjustedFolder.getPath(), runFolder.getPath());
                            }

                            File adjustedFile = getAdjustedTrajectoryFile();
                        
                            if (adjustedFile.exists()) {                            
                                File runFolder = getRunTrajectoryDirectory();
                            
                                if (runFolder != null) {
                                    File originalFile = getOriginalTrajectoryFile(runFolder);
                                
                                    if (originalFile != null) {
                                        resourceMapper.setMappedFileName(originalFile.getPath(), adjustedFile.getPath());
                                    }
                                }
                            }
                        } else {
                            
                            // Whether pointcloud.opc exists decides between the unprocessed and
                            // the adjusted case.
                            File adjustedFile = getAdjustedPointcloudFile();
                        
                            if (adjustedFile == null) {
                                Message.print(TrajectoryDataType.class.getSimpleName(), "UNPROCESSED SEGMENT");
                                
                                for (int i = 0; i < adjustedPanoramaFolders.size(); i++) {

                                    File adjustedFolder = adjustedPanoramaFolders.get(i);
                            
                                    // Unlike the adjusted-file helpers, this one neither creates
                                    // the folder nor checks the file; the exists test below does.
                                    File adjustedFile2 = getEmptyLocationsFile(adjustedFolder);
                            
                                    if (!adjustedFile2.exists()) {
                                        continue;
                                    }
                           
                                    File runFolder = getRunLocationsDirectory(adjustedFolder.getName());

                                    File originalFile = getOriginalLocationsFile(runFolder);

                                    if (originalFile == null) {
                                        continue;
                                    }            

                                    resourceMapper.setMappedFileName(originalFile.getPath(), adjustedFile2.getPath());
                            
                                    resourceMapper.setMappedFileName(adjustedFolder.getPath(), runFolder.getPath());
                                }
                        
                                for (int i = 0; i < adjustedPlanarFolders.size(); i++) {
                                    File adjustedFolder = adjustedPlanarFolders.get(i);
                        
                                    File adjustedFile2 = getEmptyLocationsFile(adjustedFolder);
                        
                                    if (!adjustedFile2.exists()) {
                                        continue;
                                    }
                            
                                    File runFolder = getRunLocationsDirectory(adjustedFolder.getName());
                            
                                    File originalFile = getOriginalLocationsFile(runFolder);
                            
                                    if (originalFile == null) {
                                        continue;
                                    }
                            
                                    resourceMapper.setMappedFileName(originalFile.getPath(), adjustedFile2.getPath());
                            
                                    resourceMapper.setMappedFileName(adjustedFolder.getPath(), runFolder.getPath());
                                }

                                // The getter returns the same field read directly in the other
                                // branches.
                                File adjustedFolder = getAdjustedTrajectoryFolder();
                                
                                if (adjustedFolder != null) {
                                    File adjustedFile2 = getEmptyTrajectoryFile(adjustedFolder);
                        
                                    if (adjustedFile2.exists()) {                            
                                        File runFolder = getRunTrajectoryDirectory();
                            
                                        if (runFolder != null) {
                                            File originalFile = getOriginalTrajectoryFile(runFolder);
                                
                                            if (originalFile != null) {
                                                resourceMapper.setMappedFileName(originalFile.getPath(), adjustedFile2.getPath());
                                            }
                                        }
                                    }
                                }
                            } else {
                                // pointcloud.opc exists, so the second variants are shown, as for
                                // a removed segment in the adjusted view.
                                Message.print(TrajectoryDataType.class.getSimpleName(), "ADJUSTED SEGMENT");
                                
                                for (int i = 0; i < adjustedPanoramaFolders.size(); i++) {

                                    File adjustedFolder = adjustedPanoramaFolders.get(i);
                            
                                    File adjustedFile2 = getAdjustedLocationsFile2(adjustedFolder);
                            
                                    if (!adjustedFile2.exists()) {
                                        continue;
                                    }
                           
                                    File runFolder = getRunLocationsDirectory(adjustedFolder.getName());

                                    File originalFile = getOriginalLocationsFile(runFolder);

                                    if (originalFile == null) {
                                        continue;
                                    }            

                                    resourceMapper.setMappedFileName(originalFile.getPath(), adjustedFile2.getPath());
                            
                                    resourceMapper.setMappedFileName(adjustedFolder.getPath(), runFolder.getPath());
                                }
                        
                                for (int i = 0; i < adjustedPlanarFolders.size(); i++) {
                                    File adjustedFolder = adjustedPlanarFolders.get(i);
                        
                                    File adjustedFile2 = getAdjustedLocationsFile2(adjustedFolder);
                        
                                    if (!adjustedFile2.exists()) {
                                        continue;
                                    }
                            
                                    File runFolder = getRunLocationsDirectory(adjustedFolder.getName());
                            
                                    File originalFile = getOriginalLocationsFile(runFolder);
                            
                                    if (originalFile == null) {
                                        continue;
                                    }
                            
                                    resourceMapper.setMappedFileName(originalFile.getPath(), adjustedFile2.getPath());
                            
                                    resourceMapper.setMappedFileName(adjustedFolder.getPath(), runFolder.getPath());
                                }
                                
                                if (adjustedTrajectoryFolder != null) {
                                    File adjustedFile2 = getAdjustedTrajectoryFile2(adjustedTrajectoryFolder);
                        
                                    if (adjustedFile2.exists()) {                            
                                        File runFolder = getRunTrajectoryDirectory();
                            
                                        if (runFolder != null) {
                                            File originalFile = getOriginalTrajectoryFile(runFolder);
                                
                                            if (originalFile != null) {
                                                resourceMapper.setMappedFileName(originalFile.getPath(), adjustedFile2.getPath());
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    } 
                } catch (Exception ex) {
                    Message.printError(TrajectoryDataType.class.getSimpleName(), ex, "Error while show original data");
                }
            }
        
            int count2 = resourceMapper.sizeMappedFileNames();
            
            Message.print(TrajectoryDataType.class.getSimpleName(), "Number of mapped filenames (1) : " + count);
            Message.print(TrajectoryDataType.class.getSimpleName(), "Number of mapped filenames (2) : " + count2);
            
            // Both counts zero means no mapping changed, so the costly reset is skipped. Example:
            // showing original data with nothing mapped before leaves count and count2 at 0.
            if (count > 0 || count2 > 0) {
            
                dataType.resetResources();

                controlCenter.resetMoMaRun();
            }
            
            // Restores a point cloud that was visible before. A hidden one is not touched, so the
            // reset decides its state.
            if (hasPointCloud) {
                dataSet = dataType.getPointCloudDataSet();
                
                if (dataSet != null) {
                    DataSetItem item = controlCenter.getDataSetList().find(dataSet.getDataSetName());
                
                    if (item != null) {
                        item.setVisible(hasPointCloud);
                    }
                }
            }
            
            controlCenter.setReloadViewers(panoramaViewer, photoViewers);
            
        } catch (Exception ex) {
            Message.printError(TrajectoryDataType.class.getSimpleName(), ex, "Error while set resource mapper");
        }
    }

    /**
     * Empties the mapper so the viewer falls back to original files. The photo viewers are removed
     * and reopened every time, but the reset runs only when mappings existed.
     */
    private void resetResourceMapper(IPanoramaViewer panoramaViewer) {
        try {
            Message.print(TrajectoryDataType.class.getSimpleName(), "Reset resource mapper");
            
            MoMaDataType dataType = panoramaViewer.getProjectDataType();
            
            Project project = dataType.getProject();
            
            ResourceMapper resourceMapper = project.getResourceMapper();
            
            ArrayList photoViewers = controlCenter.getReloadViewers(panoramaViewer);
            
            panoramaViewer.removeAllPhotoViewers();
            
            int count = resourceMapper.sizeMappedFileNames();
            
            Message.print(TrajectoryDataType.class.getSimpleName(), "Number of mapped filenames : " + count);
            
            if (count > 0) {

                resourceMapper.clearMappedFileNames();
            
                dataType.resetResources();

                controlCenter.resetMoMaRun();
            }
            
            controlCenter.setReloadViewers(panoramaViewer, photoViewers);
        } catch (Exception ex) {
            Message.printError(TrajectoryDataType.class.getSimpleName(), ex, "Error while reset resource mapper");
        }
    }
    
    /**
     * Deletes the plain files directly inside a directory without recursing. It keeps files named
     * empty_* and, when containsPointCloud is set, any path ending in pointcloud.ops. A null or
     * missing directory does nothing. A failed delete is logged and the loop goes on.
     */
    private static void deleteFilesInDirectory(File directory, boolean containsPointCloud) throws Exception {
        if (directory == null) {
            return;
        }
        
        if (!directory.exists()) {
            return;
        }

        Message.print(TrajectoryDataType.class.getSimpleName(), "Delete files in directory '" + directory.getName() + "'");

        File[] files = directory.listFiles();

        for (int j = 0; j < files.length; j++) {
            File file = files[j];

            if (file.isDirectory()) {
                continue;
            }
                
            String path = file.getPath();
                
            // empty_ placeholders are kept because the unprocessed branch of setResourceMapper
            // maps original files onto them.
            if (file.getName().startsWith("empty_")) {
                    continue;
                }
                
                if (containsPointCloud) {
                    if (path.endsWith("pointcloud.ops")) {
                        continue;
                    }
                }
                
                // The file is released from FileMonitor before delete so the monitor no longer
                // holds it.
                FileMonitor.releaseFile(path);
                
                boolean deleted = file.delete();
                
                if (!deleted) {
                    Message.printError(TrajectoryDataType.class.getSimpleName(), "File '" + file.getPath() + "' is not deleted!");
                }
            }
    }
    
    /**
     * The mapper is reset first, so the viewer stops reading adjusted files before they are
     * deleted. Then the current segment's time range is recalculated and the adjusted folders are
     * emptied. ops keeps pointcloud.ops in the point cloud folder. Errors are logged and end the
     * remaining deletions.
     */
    public final void deleteAdjustedData(IPanoramaViewer panoramaViewer, boolean ops) {
        try {
            resetResourceMapper(panoramaViewer);
            
            clearCurrentPointCloudSegment();
            
            deleteFilesInDirectory(adjustedPointCloudFolder, ops);
            
            deleteFilesInDirectory(adjustedTrajectoryFolder, false);
            
            for (int i = 0; i < adjustedPanoramaFolders.size(); i++) {    
                deleteFilesInDirectory(adjustedPanoramaFolders.get(i), false);
            }
            
            for (int i = 0; i < adjustedPlanarFolders.size(); i++) {    
                deleteFilesInDirectory(adjustedPlanarFolders.get(i), false);
            }
        } catch (Exception ex) {
            Message.printError(TrajectoryDataType.class.getSimpleName(), ex, "Error while delete adjusted data");
        }
    }
    
    /**
     * Gets the name of the current ommta-segment.
     *
     * @return The name.
     */
    public final String getNameSegment() {
        // Builds the label from the directory suffix, e.g. segment_007 gives "Segment 007"; with
        // no segment file it returns an empty string.
        if (ommtaFile == null) {
            return "";
        }
        
        if (!ommtaFile.exists()) {
            return "";
        }
        
        File directory = ommtaFile.getParentFile();
        
        String number = getNumberOfTheSegmentDirectory(directory);
        
        return "Segment " + number;
    }

    /**
     * Gets the ommta-file of the opened segment.
     *
     * @return The file.
     */
    public final File getFileOMMTA() {
        return ommtaFile;
    }

    /**
     * Resolves trajectory_adjustment next to the given file, in its parent directory, and returns
     * null when the file or that directory is missing.
     */
    public static File getTrajectoryAdjustmentDirectory(File ommta) throws Exception {
        if (ommta == null) {
            return null;
        }
        
        if (!ommta.exists()) {
            return null;
        }
        
        File projectDirectory = ommta.getParentFile();
        
        File trajectoryAdjustmentDirectory = new File(projectDirectory, "trajectory_adjustment");
        
        if (!trajectoryAdjustmentDirectory.exists()) {
            return null;
        }
        
        return trajectoryAdjustmentDirectory;
    }
    
    /**
     * Creates adjusted/pointcloud if needed, then returns pointcloud.combined.ocp only if it
     * exists, else null.
     */
    public final File getAdjustedOCPFile() {
        File folder = segmentAdjustedDirectory;
        
        File adjustedPointcloudFolder = new File(folder, "pointcloud");

        if (!adjustedPointcloudFolder.exists()) {
            adjustedPointcloudFolder.mkdir();
        }
        
        File adjustedOcpFile = new File(adjustedPointcloudFolder, "pointcloud.combined.ocp");

        if (!adjustedOcpFile.exists()) {
            return null;
        }

        return adjustedOcpFile;
    }
    
    /**
     * Path of adjusted/pointcloud/pointcloud.ops, or null while it does not exist; the pointcloud
     * folder is created either way.
     */
    public final String getAdjustedOPSFile() {
        File opsFile = getPointcloudOpsFile(segmentAdjustedDirectory);
        
        if (!opsFile.exists()) {
            return null;
        }
        
        return opsFile.getPath();
    }
    
    /**
     * Returns the ops path whether or not the file exists, so callers can write to it.
     */
    public final File getAdjustedPointcloudSelectionFile() {
        return getPointcloudOpsFile(segmentAdjustedDirectory);
    }

    /**
     * Returns pointcloud.opc only when it exists; setResourceMapper and
     * updateCurrentPointCloudSegment rely on null meaning "not processed".
     */
    public final File getAdjustedPointcloudFile() {
        File file = getPointcloudOpcFile(segmentAdjustedDirectory);
        
        if (!file.exists()) {
            return null;
        }
        
        return file;
    }

    /**
     * True only for subtype Adjusted or Removed, and only when adjusted/pointcloud/pointcloud.ops
     * exists. Selected and Missing segments always give false. As a side effect the pointcloud
     * folder is created.
     */
    public final boolean isAdjusted() {
        if (isAdjustedSegment()) {
            File file = getPointcloudOpsFile(segmentAdjustedDirectory);
        
            if (!file.exists()) {
                return false;
            }
        
            return true;

        } else if (isRemovedSegment()) {
        
            File file = getPointcloudOpsFile(segmentAdjustedDirectory);
        
            if (!file.exists()) {
                return false;
            }
            
            return true;
            
        } else {
            return false;
        }
    }
    
    /**
     * No existence check, unlike getAdjustedPointcloudFile; the folder is created if absent.
     */
    public final File getAdjustedOPCFile() {
        return getPointcloudOpcFile(segmentAdjustedDirectory);
    }    
    
    /**
     * Static form for any adjusted directory, used by loadPointCloudSegments for segments that are
     * not open.
     */
    public static File getAdjustedOPCFile(File segment) {
        return getPointcloudOpcFile(segment);
    }    
    
    /**
     * Null when the control center reports no point cloud file for the run.
     */
    public final File getOriginalOPCFile() throws Exception {
        String filename = controlCenter.getPointCloudFile();
        
        if (filename == null) {
            return null;
        }
        
        return new File(filename);
    }
    
    /**
     * Always names trajectory1.ovf under segment/adjusted/trajectory, creating the folder; the
     * file may not exist yet.
     */
    public final File getAdjustedTrajectoryFile() {
        File folder = segmentAdjustedDirectory;
        
        File adjustedLocationsFolder = new File(folder, "trajectory");

        if (!adjustedLocationsFolder.exists()) {
            adjustedLocationsFolder.mkdir();
        }

        File adjustedFile = new File(adjustedLocationsFolder, "trajectory1.ovf");
        
        return adjustedFile;
    }

    /**
     * Null when the trajectory file that Project names for the folder does not exist.
     */
    public final File getOriginalTrajectoryFile(File originalFolder) {
        File originalFile = Project.getTrajectoryFile2(originalFolder);

        if (!originalFile.exists()) {
            return null;
        }

        return originalFile;
    }
    
    /**
     * First locations variant (locations.ovt). Like the variants 2 and 3 below, it creates the
     * folder but does not check that the file exists.
     */
    public static File getAdjustedLocationsFile(File adjustedFolder) {
        if (!adjustedFolder.exists()) {
            adjustedFolder.mkdir();
        }

        File adjustedFile = new File(adjustedFolder, "locations.ovt");
        
        return adjustedFile;
    }
    
    /**
     * Second variant, locations2.ovt.
     */
    public static File getAdjustedLocationsFile2(File adjustedFolder) {
        if (!adjustedFolder.exists()) {
            adjustedFolder.mkdir();
        }

        File adjustedFile = new File(adjustedFolder, "locations2.ovt");
        
        return adjustedFile;
    }
    
    /**
     * Third variant, locations3.ovt.
     */
    public static File getAdjustedLocationsFile3(File adjustedFolder) {
        if (!adjustedFolder.exists()) {
            adjustedFolder.mkdir();
        }

        File adjustedFile = new File(adjustedFolder, "locations3.ovt");
        
        return adjustedFile;
    }
    
    /**
     * Placeholder that deleteFilesInDirectory keeps; no folder is created here.
     */
    public static File getEmptyLocationsFile(File originalFolder) {
        File originalFile = new File(originalFolder, "empty_locations.ovf");

        return originalFile;
    }
    
    /**
     * Null when either the run folder or the locations file Project names for it is missing.
     */
    public static File getOriginalLocationsFile(File originalFolder) {
        if (!originalFolder.exists()) {
            return null;
        }
        
        File originalFile = Project.getLocationsFile(originalFolder);

        if (!originalFile.exists()) {
            return null;
        }

        return originalFile;
    }

    /**
     * Creates directory/pointcloud when needed and names pointcloud.opc in it without checking
     * that it exists.
     */
    private static File getPointcloudOpcFile(File directory) {
        
        File pointcloudDirectory = new File(directory, "pointcloud");

        if (!pointcloudDirectory.exists()) {
            pointcloudDirectory.mkdir();
        }


        File adjustedFile = new File(pointcloudDirectory, "pointcloud.opc");


        return adjustedFile;
    }
    
    /**
     * Same as the opc helper, for the pointcloud.ops file.
     */
    private static File getPointcloudOpsFile(File directory) {
        
        File pointcloudDirectory = new File(directory, "pointcloud");

        if (!pointcloudDirectory.exists()) {
            pointcloudDirectory.mkdir();
        }


        File adjustedFile = new File(pointcloudDirectory, "pointcloud.ops");


        return adjustedFile;
    }
    
    /**
     * trajectory2.ovf; creates the folder, does not check the file.
     */
    public static File getAdjustedTrajectoryFile2(File adjustedFolder) {
        if (!adjustedFolder.exists()) {
            adjustedFolder.mkdir();
        }

        File adjustedFile = new File(adjustedFolder, "trajectory2.ovf");
        
        return adjustedFile;
    }
    
    /**
     * trajectory3.ovf; creates the folder, does not check the file.
     */
    public static File getAdjustedTrajectoryFile3(File adjustedFolder) {
        if (!adjustedFolder.exists()) {
            adjustedFolder.mkdir();
        }

        File adjustedFile = new File(adjustedFolder, "trajectory3.ovf");
        
        return adjustedFile;
    }
    
    /**
     * Trajectory placeholder used by the unprocessed-segment branch; not created here.
     */
    public static File getEmptyTrajectoryFile(File originalFolder) {
        File originalFile = new File(originalFolder, "empty_trajectory1.ovf");

        return originalFile;
    }
        
    /**
     * Both gcp helpers name gcp.ovf in the given directory; they differ only in which directory
     * callers pass.
     */
    public static File getRunGroundControlPointFile(File runDirectory) {
        return new File(runDirectory, "gcp.ovf");
    }
    
    public static File getSegmentGroundControlPointFile(File segmentDirectory) {
        return new File(segmentDirectory, "gcp.ovf");
    }

    /**
     * Static form of getSegmentTrajectoryFolder for segments that are not open.
     */
    public static File getSegmentTrajectoryDirectory(File segmentDirectory) {
        return new File(segmentDirectory, "trajectory");
    }
    
    /**
     * Picks the next segment directory under the root. The listing is walked in order of segment
     * number, and the count only moves on while each segment number is exactly one
     * above the last one accepted; the first number out of step ends the scan. With segment_001,
     * segment_002 and segment_004 present, the scan stops at 004 and segment_003 is
     * returned. Entries that are not directories, not named segment_, or whose suffix is zero or
     * not a number are skipped. Returns null once the next number would reach 1000, so 999
     * segments is the ceiling. The directory is only named here, not created.
     */
    private static File createNextSegmentDirectory(File rootDirectory) {
        
        // Example: "rootDirectory.getPath() + segment_007"
        
        int currentNumber = 0;
        
        File[] files = rootDirectory.listFiles();
        
        // Every entry is parsed for the sort, files included. Names with no number after the first
        // underscore get -1 and sort to the front, where the loop skips them.
        Arrays.sort(files, new Comparator<File>() {
            public int compare(File a, File b) {
                return Integer.valueOf(getSegmentNumber(a)).compareTo(Integer.valueOf(getSegmentNumber(b)));
            }
        });
        
        for (int j = 0; j < files.length; j++) {
            File file = files[j];
            
            if (!file.isDirectory()) {
                continue;
            }
            
            String name = file.getName();
            
            if (!name.startsWith("segment_")) {
                continue;
            }
            
            // The first underscore is the one in "segment_", so the suffix is everything after it.
            int index = name.indexOf("_");
                
            String substring = name.substring(index + 1, name.length());
                
            int number = Numbers.getInteger(substring, -1);
                
            if (number <= 0) {
                    continue;
            }
            
            int index2 = number - 1;
                
            // Also ends the scan on a repeated number. With segment_01 and segment_001, both parse
            // to 1, so the second hits 0 != 1 and the result is segment_002.
            if (index2 != currentNumber) {
                break;
            }
            
            if (number > currentNumber) {
                currentNumber = number;
            }
        }
        
        int newNumber = currentNumber + 1;
        
        if (newNumber == 1000) {
            return null;
        }
        
        String name;
        
        // Pads to three digits: 7 gives segment_007, 42 gives segment_042, and 100 to 999 are used
        // as they are.
        if (newNumber >= 100) {
            name = "segment_" + newNumber;
        } else if (newNumber >= 10) {
            name = "segment_0" + newNumber;
        } else {
            name = "segment_00" + newNumber;
        }
        
        return new File(rootDirectory, name);
    }
    
    /**
     * A name with no underscore is parsed whole; -1 is the fallback passed to Numbers.getInteger.
     */
    private static int getSegmentNumber(File file) {
        String name = file.getName();
        
        return Numbers.getInteger(name.substring(name.indexOf("_") + 1), -1);
    }
    
    /**
     * Clears any resource mappings, resetting and reopening the viewers, then forgets the segment
     * list and clears the path component. The path fields keep their values. Errors in the mapper
     * part are only logged, so the later resets still run.
     */
    public final void closeProject() throws Exception {
        IPanoramaViewer panoramaViewer = controlCenter.getPanoramaViewer();
        
        try {
            Message.print(TrajectoryDataType.class.getSimpleName(), "Clear resource mapper");
        
            MoMaDataType dataType = panoramaViewer.getProjectDataType();
            
            if (dataType != null) {
                Project project = dataType.getProject();
            
                ResourceMapper resourceMapper = project.getResourceMapper();
            
                if (resourceMapper.sizeMappedFileNames() != 0) {
                    ArrayList photoViewers = controlCenter.getReloadViewers(panoramaViewer);
            
                    panoramaViewer.removeAllPhotoViewers();
            
                    int count = resourceMapper.sizeMappedFileNames();
                
                    Message.print(TrajectoryDataType.class.getSimpleName(), "Number of mapped filenames : " + count);
            
                    if (count > 0) {

                        resourceMapper.clearMappedFileNames();
            
                        dataType.resetResources();

                        controlCenter.resetMoMaRun();
                    }
            
                    controlCenter.setReloadViewers(panoramaViewer, photoViewers);
                }
            }
        } catch (Exception ex) {
            Message.printError(TrajectoryDataType.class.getSimpleName(), ex, "Error while clear resource mapper");
        }
        
        pointCloudSegments = null;
        controlCenter.getPathComponent().setPathDirectory(null);
        controlCenter.getPathComponent().setTrajectoryFile(null);
    }

    /**
     * Same end state as closeProject, using resetResourceMapper; no files are deleted here.
     */
    public final void deleteProject() throws Exception {
        IPanoramaViewer panoramaViewer = controlCenter.getPanoramaViewer();
        resetResourceMapper(panoramaViewer);
        
        pointCloudSegments = null;
        controlCenter.getPathComponent().setPathDirectory(null);
        controlCenter.getPathComponent().setTrajectoryFile(null);
    }
    
    /**
     * Names run/trajectory_adjustment without checking it, unlike
     * getTrajectoryAdjustmentDirectory.
     */
    public static File getDirectoryTrajectoryAdjustment(File runDirectory) {
        return new File(runDirectory, "trajectory_adjustment");
    }

    /**
     * Creates and opens a new segment for the run whose project file is given. It validates the
     * viewer, the project declaration and opened run, the trajectories and the timestamps, then
     * builds the directory tree. Each failure logs, shows a dialog and returns false, leaving the
     * fields set so far. On success the segment is listed, marked Selected and a SettingsManager
     * is created.
     */
    public final boolean createNewProject(File pc) throws Exception { 
        this.projectFile = pc;
        
        // Lists are replaced first, so a failed call leaves empty lists instead of the previous
        // segment's.
        adjustedPanoramaFolders = new ArrayList<File>();
        
        adjustedPlanarFolders = new ArrayList<File>();
        
        pointCloudSegments = new ArrayList<PointCloudSegment>();
        
        IPanoramaViewer panoramaViewer = controlCenter.getPanoramaViewer();
        
        if (panoramaViewer == null) {
            Message.printError(TrajectoryDataType.class.getSimpleName(), "No panorama extension available!");
            MessageDialog.showErrorDialog(null, Settings.getLanguage("trajectory.datatype.warning.dialog.new.message0", "No panorama extension available!"), ControlCenterAdjustment.TRAJECTORY_DIALOG_TITLE);
            return false;
        }
        
        // The declaration is looked up by this file's path; its own project file is opened when
        // not already open.
        ProjectDeclaration projectDeclaration = controlCenter.findMoMaProject(projectFile.getPath());
        
        if (projectDeclaration == null) {
            Message.printError(TrajectoryDataType.class.getSimpleName(), "No mobile Mapping Resource has been opened!");
            MessageDialog.showErrorDialog(null, Settings.getLanguage("trajectory.datatype.warning.dialog.new.message1", "No mobile Mapping Resource has been opened!"), ControlCenterAdjustment.TRAJECTORY_DIALOG_TITLE);
            return false;
        }
        
        String projectFilename = projectDeclaration.getProjectFile();
        
        boolean isOpen = controlCenter.isMomaProjectFileOpen(projectFilename);
        
        if (!isOpen) {
            Project project = controlCenter.openMoMaProject(projectFilename);

            if (project == null) {
                Message.printError(TrajectoryDataType.class.getSimpleName(), "Mapping Resource '" + projectDeclaration.getName() + "' can't be open.");
                MessageDialog.showErrorDialog(null, Settings.replaceMetaMapping(Settings.getLanguage("trajectory.datatype.warning.dialog.new.message2", "Mapping Resource '{0}' can't be open."), "{0}", projectDeclaration.getName()), ControlCenterAdjustment.TRAJECTORY_DIALOG_TITLE);
                return false;
            } else {
                Message.print(TrajectoryDataType.class.getSimpleName(), "Project '" + projectDeclaration.getName() + "' is opened.");
            }
        }
        
        Project moMaRun = controlCenter.getMoMaRun();
        
        if (moMaRun == null) {
            Message.printError(TrajectoryDataType.class.getSimpleName(), 
                    "The data structure of the opened Mapping Resource is outdated and cannot be used for trajectory adjustments.");
            
            MessageDialog.showErrorDialog(null, Settings.getLanguage("trajectory.datatype.warning.dialog.new.message3", "The data structure of the opened Mapping Resource is outdated and cannot be used for trajectory adjustments."), ControlCenterAdjustment.TRAJECTORY_DIALOG_TITLE);
            return false;
        }
        
        controlCenter.setTrajectoryVisible();
        
        boolean hasTrajectories = controlCenter.hasTrajectories();
        
        if (!hasTrajectories) {
            Message.printError(TrajectoryDataType.class.getSimpleName(), "No trajectory available in the opened Mapping Resource.");
            MessageDialog.showErrorDialog(null, Settings.getLanguage("trajectory.datatype.warning.dialog.new.message4", "No trajectory available in the opened Mapping Resource."), ControlCenterAdjustment.TRAJECTORY_DIALOG_TITLE);
            return false;
        }
        
        // A missing point cloud file is only logged; creation continues without a point cloud.
        String pointCloudFile = controlCenter.getPointCloudFile();
    
        if (pointCloudFile == null) {
            Message.print(TrajectoryDataType.class.getSimpleName(), "The Mapping Resource have no Orbit point cloud file.");
        }
    
        boolean hasTimestamps = controlCenter.checkTimestamp(moMaRun);
        
        if (!hasTimestamps) {
            Message.printError(TrajectoryDataType.class.getSimpleName(), "Missing timestamps in one of the resources of the opened Mapping Resource.");
            MessageDialog.showErrorDialog(null, Settings.getLanguage("trajectory.datatype.warning.dialog.new.message6", "Missing timestamps in one of the resources of the opened Mapping Resource."), ControlCenterAdjustment.TRAJECTORY_DIALOG_TITLE);
            return false;
        }
        
        // The previous original point cloud segment is closed before one is built from
        // pointCloudFile, which may be null; a null result is only logged.
        controlCenter.closeOriginalPointCloudSegment();
        PointCloudSegment pointCloudSegment = controlCenter.createOriginalPointCloudSegment(pointCloudFile);
        if (pointCloudSegment == null) {
            Message.print(TrajectoryDataType.class.getSimpleName(), "Can't open the current point cloud reader.");
        }
        
        trajectoryAdjustmentDirectory = getDirectoryTrajectoryAdjustment(projectFile.getParentFile());
        
        if (!trajectoryAdjustmentDirectory.exists()) {
            boolean createdDirectory = trajectoryAdjustmentDirectory.mkdir();

            if (!createdDirectory) {
                Message.printError(TrajectoryDataType.class.getSimpleName(), "Can't create directory trajectory_adjustment");
                MessageDialog.showErrorDialog(null, Settings.getLanguage("trajectory.datatype.warning.dialog.new.message12", "Can't create directory 'trajectory_adjustment'"), ControlCenterAdjustment.TRAJECTORY_DIALOG_TITLE);
                return false;
            }
        }
        
        segmentDirectory = createNextSegmentDirectory(trajectoryAdjustmentDirectory);
        
        if (segmentDirectory == null) {
            Message.printError(TrajectoryDataType.class.getSimpleName(), "Number of segment directory can not be larger than 1000");
            MessageDialog.showErrorDialog(null, Settings.getLanguage("trajectory.datatype.warning.dialog.new.message8", "Number of segment directory can not be larger than 1000"), ControlCenterAdjustment.TRAJECTORY_DIALOG_TITLE);
            return false;
        }
        
        if (!segmentDirectory.mkdir()) {
            Message.printError(TrajectoryDataType.class.getSimpleName(), "Can't create segment directory : " + segmentDirectory.getPath());
            MessageDialog.showErrorDialog(null, Settings.getLanguage("trajectory.datatype.warning.dialog.new.message11", "Can't create segment directory"), ControlCenterAdjustment.TRAJECTORY_DIALOG_TITLE);
            return false;
        }
        
        // Shared by all segments; the mkdir result is ignored, so an existing gcp folder is fine.
        gcpDirectory = getGcpFolderOrNull(trajectoryAdjustmentDirectory);
        
        gcpDirectory.mkdir();
        
        ommtaFile = getOMMTAFile(segmentDirectory);
        
        // createNewFile returns false when the file already exists, which also ends creation.
        if (!ommtaFile.createNewFile()) {
            Message.printError(TrajectoryDataType.class.getSimpleName(), "Error while create new ommta-file : " + ommtaFile.getPath());
            MessageDialog.showErrorDialog(null, Settings.getLanguage("trajectory.datatype.warning.dialog.new.message9", "Error while create new ommta-file!"), ControlCenterAdjustment.TRAJECTORY_DIALOG_TITLE);
            return false;
        }
        
        // The original point cloud segment is tagged with the new ommta file, its stored subtype
        // and its number suffix.
        if (pointCloudSegment != null) {
            pointCloudSegment.setOmmtaFileSegment(ommtaFile);
            pointCloudSegment.setSubType(SettingsManager.getSubType(ommtaFile));
            pointCloudSegment.setNumberOfSegment(getNumberOfTheSegmentDirectory(segmentDirectory));
        }
        
        segmentAdjustedDirectory = getSegmentAdjustedFolder();
        
        if (segmentAdjustedDirectory == null) {
            Message.printError(TrajectoryDataType.class.getSimpleName(), "Error while create adjusted directory.");
            MessageDialog.showErrorDialog(null, Settings.getLanguage("trajectory.datatype.warning.dialog.new.message10", "Error while create adjusted directory."), ControlCenterAdjustment.TRAJECTORY_DIALOG_TITLE);
            return false;
        }

        segmentAdjustedDirectory.mkdir();
            
        segmentTrajectoryDirectory = getSegmentTrajectoryFolder();

        if (segmentTrajectoryDirectory != null) {        
            segmentTrajectoryDirectory.mkdir();
        }
        
        // The path component gets the segment's trajectory folder and the run's trajectory file.
        controlCenter.getPathComponent().setPathDirectory(segmentTrajectoryDirectory);
        controlCenter.getPathComponent().setTrajectoryFile(controlCenter.getTrajectoryFile());
        
        // One adjusted folder per panorama image folder of the run, with the same name. Only
        // folders this call actually creates are recorded.
        ArrayList<File> folders = getImagePanoramaFolders();
            
        for (int i = 0; i < folders.size(); i++) {
                
            File adjustedFolder = getAdjustedChildFile(folders.get(i).getName());
            
            boolean created = adjustedFolder.mkdir();
            
            if (created) {
                adjustedPanoramaFolders.add(adjustedFolder);
            }
        }
        
        folders = getImagePlanarFolders();
            
        for (int i = 0; i < folders.size(); i++) {
                
            File adjustedFolder = getAdjustedChildFile(folders.get(i).getName());
            
            boolean created = adjustedFolder.mkdir();
            
            if (created) {
                adjustedPlanarFolders.add(adjustedFolder);
            }
        }
        
        // Named after the run's point cloud folder; stays null when the run has none.
        adjustedPointCloudFolder = null;
        
        File pointCloudFolder = getRunPointCloudDirectory();

        if (pointCloudFolder != null) {
            adjustedPointCloudFolder = getAdjustedChildFile(pointCloudFolder.getName());
            
            if (adjustedPointCloudFolder != null) {
                adjustedPointCloudFolder.mkdir();
            }
        }
                
        // Named after the run's trajectory folder; stays null when the run has none.
        adjustedTrajectoryFolder = null;
        
        File trajectoryFolder = getRunTrajectoryDirectory();

        if (trajectoryFolder != null) {
            adjustedTrajectoryFolder = getAdjustedChildFile(trajectoryFolder.getName());
            
            if (adjustedTrajectoryFolder != null) {
                adjustedTrajectoryFolder.mkdir();
            }
        }
        
        // Runs before the subtype is written below, so the new segment is listed only if its
        // freshly created ommta file already reads as a listed subtype.
        loadPointCloudSegments(ommtaFile);
        
        Message.print(TrajectoryDataType.class.getSimpleName(), "Number of point cloud segments : " + pointCloudSegments.size());
        
        // Selected segments are skipped by loadPointCloudSegments and
        // updateCurrentPointCloudSegment.
        SettingsManager.setProperties(ommtaFile, SUB_TYPE_SELECTED);
        
        settingsManager = new SettingsManager(ommtaFile);
        
        return true;
    }

    /**
     * Creates a segment for a run without opening it or touching the viewer. It sets up
     * trajectory_adjustment, gcp, the next segment_NNN with its ommta file, adjusted/ and
     * trajectory/ folders, plus one adjusted folder per image directory. It returns the segment
     * trajectory folder, or null after logging on any failure. No dialogs are shown.
     */
    public static File createNewProject(Project project) throws Exception {
        File projectFile = project.getProjectFile();
        File directory = projectFile.getParentFile();
        
        File trajectoryAdjustmentDirectory = getDirectoryTrajectoryAdjustment(directory);
        
        if (!trajectoryAdjustmentDirectory.exists()) {
            boolean createdDirectory = trajectoryAdjustmentDirectory.mkdir();

            if (!createdDirectory) {
                Message.printError(TrajectoryDataType.class.getSimpleName(), "Can't create directory : trajectory_adjustment");
                return null;
            }
        }
        
        File gcpDirectory = getGcpFolderOrNull(trajectoryAdjustmentDirectory);
        
        if (!gcpDirectory.exists()) {
            boolean createdDirectory = gcpDirectory.mkdir();

            if (!createdDirectory) {
                Message.printError(TrajectoryDataType.class.getSimpleName(), "Can't create directory : gcp");
                return null;
            }
        }
        
        File segmentDirectory = createNextSegmentDirectory(trajectoryAdjustmentDirectory);
        
        if (segmentDirectory == null) {
            Message.printError(TrajectoryDataType.class.getSimpleName(), "Number of segment directory can not be larger than 100");
            return null;
        }
        
        boolean created = segmentDirectory.mkdir();
        
        if (!created) {
            Message.printError(TrajectoryDataType.class.getSimpleName(), "Can't create segment directory : " + segmentDirectory.getPath());
            return null;
        }
        
        File ommtaFile = getOMMTAFile(segmentDirectory);
        
        if (!ommtaFile.createNewFile()) {
            Message.printError(TrajectoryDataType.class.getSimpleName(), "Error while create new ommta-file : " + ommtaFile.getPath());
            return null;
        }
        
        Message.print(TrajectoryDataType.class.getSimpleName(), "Create new ommta-segment : " + ommtaFile.getPath());
        
        File segmentAdjustedDirectory = getSegmentAdjustedDirectory(segmentDirectory);
        segmentAdjustedDirectory.mkdir();
        
        File segmentTrajectoryDirectory = getSegmentTrajectoryDirectory(segmentDirectory);
        
        segmentTrajectoryDirectory.mkdir();
        
        File[] files = directory.listFiles();
        
        for (int i = 0; i < files.length; i++) {
            File file = files[i];
            
            if (MappingUtil.isImageDirectory(file)) {
                File adjustedDirectory = new File(segmentAdjustedDirectory, file.getName());
                adjustedDirectory.mkdir();
            }
        }
        
        // Here the adjusted point cloud and trajectory folders use the fixed names "pointcloud"
        // and "trajectory", as openProject expects.
        File pointCloudDirectory1 = Project.getPointCloudDirectory(directory);
        
        if (pointCloudDirectory1.exists()) {
            File pointCloudDirectory2 = new File(segmentAdjustedDirectory, "pointcloud");
            
            pointCloudDirectory2.mkdir();
        }
        
        File trajectoryDirectory = Project.getTrajectoryDirectory(directory);
        
        if (trajectoryDirectory.exists()) {
            File trajectoryDirectory2 = new File(segmentAdjustedDirectory, "trajectory");
            
            trajectoryDirectory2.mkdir();
        }
        
        // Missing keeps this segment out of loadPointCloudSegments until its subtype changes.
        SettingsManager.setProperties(ommtaFile, SUB_TYPE_MISSING);
        
        return segmentTrajectoryDirectory;
    }
    
    /**
     * If the list already has the current segment, only its time range is recalculated. Otherwise
     * an entry flagged as current is added from adjusted/pointcloud/pointcloud.opc, unless the
     * stored subtype is Selected or Missing. Any exception is logged.
     */
    public final void updateCurrentPointCloudSegment() {
        try {
            for (int i = 0; i < pointCloudSegments.size(); i++) {
                PointCloudSegment pointCloudSegment = pointCloudSegments.get(i);
            
                boolean same = pointCloudSegment.same(ommtaFile.getPath());
                
                if (same) {
                    Message.print(TrajectoryDataType.class.getSimpleName(), "Update current point cloud segment with subtype '" + pointCloudSegment.getSubType() + "'");
                    
                    pointCloudSegment.calculatedTimeRange();
                    
                    return;
                }
            }
            
            String subType = SettingsManager.getSubType(ommtaFile);
            
            Message.print(TrajectoryDataType.class.getSimpleName(), "Add current point cloud segment with subtype '" + subType + "'");
            
            // The number is the directory suffix, kept as text, e.g. "007".
            String number = getNumberOfTheSegmentDirectory(segmentDirectory);
            
            if (subType.equals(SUB_TYPE_SELECTED)) {
                return;
            }
            
            if (subType.equals(SUB_TYPE_MISSING)) {
                return;
            }
            
            File opcFile = getAdjustedOPCFile();
            
            PointCloudSegment pointCloudSegment = new PointCloudSegment(opcFile.getPath(), subType, true, ommtaFile, number);
            
            pointCloudSegment.calculatedTimeRange();
            
            pointCloudSegments.add(pointCloudSegment);
        } catch (Exception ex) {
            Message.printError(TrajectoryDataType.class.getSimpleName(), ex, "Error while updating current pointcloud segment");
        }
    }

    /**
     * Finds the current segment's entry and recalculates its time range; nothing is removed. With
     * no match, nothing happens.
     */
    public final void clearCurrentPointCloudSegment() {
        for (int i = 0; i < pointCloudSegments.size(); i++) {
            PointCloudSegment pointCloudSegment = pointCloudSegments.get(i);
            
            boolean same = pointCloudSegment.same(ommtaFile.getPath());
                
            if (same) {
                Message.print(TrajectoryDataType.class.getSimpleName(), "Clear current point cloud segment");
                pointCloudSegment.calculatedTimeRange();
                return;
            }
        }
    }
    
    /**
     * Adds one entry per validly named segment directory under trajectory_adjustment, in listing
     * order, skipping Selected and Missing subtypes. Each entry points at that segment's adjusted
     * pointcloud.opc, creating the pointcloud folder. It is flagged as current when its ommta path
     * equals the given file's path.
     */
    private void loadPointCloudSegments(File ommtaFile) throws Exception {
        File[] files = trajectoryAdjustmentDirectory.listFiles();
            
        for (int i = 0; i < files.length; i++) {
            File file = files[i];
                
            if (!file.isDirectory()) {
                continue;
            }
                
            String name = file.getName();
                
            if (!checkNameSegment(name)) {
                continue;
            }

            File segmentOmmtaFile = getOMMTAFile(file);
                
            String subType = SettingsManager.getSubType(segmentOmmtaFile);
                
            String number = getNumberOfTheSegmentDirectory(file);
                
            boolean currentSegment = false;
                    
            if (ommtaFile.getPath().equals(segmentOmmtaFile.getPath())) {
                currentSegment = true;
            }
                
            if (subType.equals(SUB_TYPE_SELECTED)) {
                continue;
            }
                
            if (subType.equals(SUB_TYPE_MISSING)) {
                continue;
            }
                
            File segmentAdjustedDirectory = getSegmentAdjustedDirectory(file);
                
            File opcFile = getAdjustedOPCFile(segmentAdjustedDirectory);
                
            PointCloudSegment pointCloudSegment = new PointCloudSegment(opcFile.getPath(), subType, currentSegment, segmentOmmtaFile, number);
                
            pointCloudSegment.calculatedTimeRange();
            
            pointCloudSegments.add(pointCloudSegment);
        }
    }
    
    /**
     * True as soon as any segment other than the current one reports the interval inside its time
     * range; an empty list gives false.
     */
    public final boolean checkTimestamp(double timestampS, double timestampE) {
        for (int i = 0; i < pointCloudSegments.size(); i++) {
            PointCloudSegment pointCloudSegment = pointCloudSegments.get(i);
            
            boolean currentSegment = pointCloudSegment.isCurrentSegment();
            
            if (currentSegment) {
                continue;
            }
            
            boolean inside = pointCloudSegment.insideTimeRange(timestampS, timestampE);
            
            if (inside) {
                return true;
            }
        }
        
        return false;
    }
    
    /**
     * Direct children of the run directory that MappingUtil treats as panorama image folders; an
     * empty list when no project file is known or it is missing.
     */
    private ArrayList<File> getImagePanoramaFolders() {
        ArrayList<File> folders = new ArrayList<File>();
        
        if (projectFile == null) {
            return folders;
        }
        
        if (!projectFile.exists()) {
            return folders;
        }
        
        File directory = projectFile.getParentFile();
        
        File[] files = directory.listFiles();
        
        for (int i = 0; i < files.length; i++) {
            File file = files[i];
            
            if (MappingUtil.isImagePanoramaDirectory(file)) {
                folders.add(file);
            }
        }
        
        return folders;
    }
    
    /**
     * Same scan as the panorama version, using MappingUtil's planar test.
     */
    private ArrayList<File> getImagePlanarFolders() {
        ArrayList<File> folders = new ArrayList<File>();
        
        if (projectFile == null) {
            return folders;
        }
        
        if (!projectFile.exists()) {
            return folders;
        }
        
        File directory = projectFile.getParentFile();
        
        File[] files = directory.listFiles();
        
        for (int i = 0; i < files.length; i++) {
            File file = files[i];
            
            if (MappingUtil.isImagePlanarDirectory(file)) {
                folders.add(file);
            }
        }
        
        return folders;
    }
    
    /**
     * Direct subfolders of the adjusted directory whose names start with the prefix; openProject
     * uses this to rebuild the adjusted image folder lists from disk.
     */
    private ArrayList<File> getAdjustedFoldersWithPrefix(String prefix) {
        ArrayList<File> folders = new ArrayList<File>();
        
        if (!segmentAdjustedDirectory.exists()) {
            return folders;
        }
        
        File[] files = segmentAdjustedDirectory.listFiles();
        
        for (int i = 0; i < files.length; i++) {
            File file = files[i];
            
            if (!file.isDirectory()) {
                continue;
            }
            
            String name = file.getName();
            
            if (name.startsWith(prefix)) {
                folders.add(file);
            }
        }
        
        return folders;
    }
    
    /**
     * The run's point cloud folder as Project names it; null unless the project file and that
     * folder exist.
     */
    public final File getRunPointCloudDirectory() throws Exception {
        if (this.projectFile == null) {
            return null;
        }
        
        if (!this.projectFile.exists()) {
            return null;
        }
        
        File folder = this.projectFile.getParentFile();
        
        File pointCloudFolder = Project.getPointCloudDirectory(folder);
        
        if (!pointCloudFolder.exists()) {
            return null;
        }
        
        return pointCloudFolder;
    }
    
    /**
     * The run's trajectory folder as Project names it; null unless the project file and that
     * folder exist.
     */
    public final File getRunTrajectoryDirectory() throws Exception {
        if (this.projectFile == null) {
            return null;
        }
        
        if (!this.projectFile.exists()) {
            return null;
        }
        
        File folder = this.projectFile.getParentFile();
        
        File trajectoryFolder = Project.getTrajectoryDirectory(folder);
        
        if (!trajectoryFolder.exists()) {
            return null;
        }
        
        return trajectoryFolder;
    }
    
    /**
     * Callers pass an adjusted folder's name, so this finds the run folder it mirrors, or null if
     * it is absent.
     */
    public final File getRunLocationsDirectory(String name) throws Exception {
        if (this.projectFile == null) {
            return null;
        }
        
        if (!this.projectFile.exists()) {
            return null;
        }
        
        File folder = this.projectFile.getParentFile();
        
        File locationsFolder = new File(folder, name);
        
        if (!locationsFolder.exists()) {
            return null;
        }
        
        return locationsFolder;
    }
    
    /**
     * "segment_" is 8 characters, so only 2- or 3-character suffixes pass, and they must parse as
     * non-negative integers. segment_07 and segment_007 pass; segment_7 (length 9), segment_1000
     * (length 12) and segment_-1 fail. segment_00 also passes.
     */
    public static boolean checkNameSegment(String name) {
        if (!name.startsWith("segment_")) {
            return false;
        }
        
        int length = name.length();
        
        if (length == 10) {
            String number = name.substring(name.length() - 2, name.length());
            
            int i = Numbers.getInteger(number, -1);
            
            if (i < 0) {
                return false;
            }
            
            return true;
            
        } else if (length == 11) {
            String number = name.substring(name.length() - 3, name.length());
            
            int i = Numbers.getInteger(number, -1);
            
            if (i < 0) {
                return false;
            }
            
            return true;
        } else {
            return false;
        }
    }

    /**
     * Opens an existing segment from its ommta file and derives everything from the file's
     * location. The parent must be a valid segment name, the grandparent must be
     * trajectory_adjustment, and the next level up is the run directory with its project file. It
     * then runs the same validation as createNewProject and rebuilds the adjusted folder fields
     * from disk. Failures show a dialog and return false.
     */
    public final boolean openProject(File ommta) throws Exception {
        this.ommtaFile = ommta;
        
        this.adjustedPanoramaFolders = new ArrayList<File>();
        
        this.adjustedPlanarFolders = new ArrayList<File>();
        
        this.pointCloudSegments = new ArrayList<PointCloudSegment>();
        
        IPanoramaViewer panoramaViewer = controlCenter.getPanoramaViewer();
        
        if (panoramaViewer == null) {
            Message.printError(TrajectoryDataType.class.getSimpleName(), "No panorama extension available!");
            MessageDialog.showErrorDialog(null, Settings.getLanguage("trajectory.datatype.warning.dialog.open.message0", "No panorama extension available!"), ControlCenterAdjustment.TRAJECTORY_DIALOG_TITLE);
            return false;
        }
        
        this.segmentDirectory = this.ommtaFile.getParentFile();
        
        String name = this.segmentDirectory.getName();
        
        if (!checkNameSegment(name)) {
            Message.printError(TrajectoryDataType.class.getSimpleName(), "No correct directory 'segment' found!");
            MessageDialog.showErrorDialog(null, Settings.replaceMetaMapping(Settings.getLanguage("trajectory.datatype.warning.dialog.open.message1", "No correct directory '{0}' found!"), "{0}", "segment"), ControlCenterAdjustment.TRAJECTORY_DIALOG_TITLE);
            return false;
        }
        
        this.trajectoryAdjustmentDirectory = this.segmentDirectory.getParentFile();
        
        name = this.trajectoryAdjustmentDirectory.getName();
        
        if (!name.equals("trajectory_adjustment")) {
            Message.printError(TrajectoryDataType.class.getSimpleName(), "No folder 'trajectory_adjustment' found!");
            MessageDialog.showErrorDialog(null, Settings.replaceMetaMapping(Settings.getLanguage("trajectory.datatype.warning.dialog.open.message2", "No folder '{0}' found!"), "{0}", "trajectory_adjustment"), ControlCenterAdjustment.TRAJECTORY_DIALOG_TITLE);
            return false;
        }
        
        File momaDirectory = this.trajectoryAdjustmentDirectory.getParentFile();
        
        // The first non-directory in listing order that ends as an omr file or with
        // panorama_positions.ovf becomes the project file.
        this.projectFile = null;
        
        File[] files = momaDirectory.listFiles();
        
        for (int i = 0; i < files.length; i++) {
            File file = files[i];
            
            if (!file.isDirectory()) {
                String path = file.getPath();

                if (MoMaNames.endsWithOmrFile(path)) {
                    this.projectFile = file;
                    break;
                } else if (path.endsWith("panorama_positions.ovf")){
                    this.projectFile = file;
                    break;
                }
            }
        }
        
        if (this.projectFile == null) {
            Message.printError(TrajectoryDataType.class.getSimpleName(), "No project-file found!");
            MessageDialog.showErrorDialog(null, Settings.getLanguage("trajectory.datatype.warning.dialog.open.message3", "No project-file found!"), ControlCenterAdjustment.TRAJECTORY_DIALOG_TITLE);
            return false;
        }
        
        ProjectDeclaration projectDeclaration = controlCenter.findMoMaProject(this.projectFile.getPath());
            
        if (projectDeclaration == null) {
            Message.printError(TrajectoryDataType.class.getSimpleName(), "No project-project found!");
            MessageDialog.showErrorDialog(null, Settings.getLanguage("trajectory.datatype.warning.dialog.open.message4", "No project-project found!"), ControlCenterAdjustment.TRAJECTORY_DIALOG_TITLE);
            return false;
        }
        
        String projectFilename = projectDeclaration.getProjectFile();
        
        boolean isOpen = controlCenter.isMomaProjectFileOpen(projectFilename);
        
        if (!isOpen) {
            Project project = controlCenter.openMoMaProject(projectFilename);

            if (project == null) {
                Message.printError(TrajectoryDataType.class.getSimpleName(), "Project '" + projectDeclaration.getName() + "' can't be open.");
                MessageDialog.showErrorDialog(null, Settings.replaceMetaMapping(Settings.getLanguage("trajectory.datatype.warning.dialog.open.message5", "Project '{0}' can't be open."), "{0}", projectDeclaration.getName()), ControlCenterAdjustment.TRAJECTORY_DIALOG_TITLE);
                return false;
            } else {
                Message.print(TrajectoryDataType.class.getSimpleName(), "Project '" + projectDeclaration.getName() + "' is opened.");
            }
        }
        
        Project moMaRun = controlCenter.getMoMaRun();
        
        if (moMaRun == null) {
            Message.printError(TrajectoryDataType.class.getSimpleName(), "The data structure of the opened Mapping Resource is outdated and cannot be used for trajectory adjustments.");
            MessageDialog.showErrorDialog(null, Settings.getLanguage("trajectory.datatype.warning.dialog.open.message6", "The data structure of the opened Mapping Resource is outdated and cannot be used for trajectory adjustments."), ControlCenterAdjustment.TRAJECTORY_DIALOG_TITLE);
            return false;
        }
        
        controlCenter.setTrajectoryVisible();
        
        boolean hasTrajectories = controlCenter.hasTrajectories();
        
        if (!hasTrajectories) {
            Message.printError(TrajectoryDataType.class.getSimpleName(), "We don't have trajectories for this Mapping Resource");
            MessageDialog.showErrorDialog(null, Settings.getLanguage("trajectory.datatype.warning.dialog.open.message7", "We don't have trajectories for this Mapping Resource"), ControlCenterAdjustment.TRAJECTORY_DIALOG_TITLE);
            return false;
        }
        
        String pointCloudFile = controlCenter.getPointCloudFile();
    
        if (pointCloudFile == null) {
            Message.print(TrajectoryDataType.class.getSimpleName(), "The Mapping Resource have no Orbit point cloud file.");
        }
        
        boolean hasTimestamps = controlCenter.checkTimestamp(moMaRun);
        
        if (!hasTimestamps) {
            Message.printError(TrajectoryDataType.class.getSimpleName(), "Missing timestamps in one of the resources of the opened Mapping Resource.");
            MessageDialog.showErrorDialog(null, Settings.getLanguage("trajectory.datatype.warning.dialog.open.message9", "Missing timestamps in one of the resources of the opened Mapping Resource."), ControlCenterAdjustment.TRAJECTORY_DIALOG_TITLE);
            return false;
        }
        
        controlCenter.closeOriginalPointCloudSegment();
        PointCloudSegment pointCloudSegment = controlCenter.createOriginalPointCloudSegment(pointCloudFile);
        if (pointCloudSegment == null) {
            Message.print(TrajectoryDataType.class.getSimpleName(), "Can't open the current point cloud reader.");
        }
        // Only the ommta file is set on the original segment; createNewProject also sets its
        // subtype and number.
        if (pointCloudSegment != null) {
            pointCloudSegment.setOmmtaFileSegment(ommtaFile);
        }
        
        this.segmentAdjustedDirectory = getSegmentAdjustedFolder();
        
        if (this.segmentAdjustedDirectory == null) {
            Message.printError(TrajectoryDataType.class.getSimpleName(), "Error while create adjusted directory.");
            MessageDialog.showErrorDialog(null, Settings.getLanguage("trajectory.datatype.warning.dialog.open.message11", "Error while create adjusted directory."), ControlCenterAdjustment.TRAJECTORY_DIALOG_TITLE);
            return false;
        }

        if (!segmentAdjustedDirectory.exists()) {
            segmentAdjustedDirectory.mkdir();
        }
        
        this.gcpDirectory = getGcpFolderOrNull(trajectoryAdjustmentDirectory);
        
        if (gcpDirectory != null) {
            if (!this.gcpDirectory.exists()) {
                gcpDirectory.mkdir();
            }
        }
            
            
        this.segmentTrajectoryDirectory = getSegmentTrajectoryFolder();

        if (this.segmentTrajectoryDirectory != null) {
            if (!segmentTrajectoryDirectory.exists()) {        
                segmentTrajectoryDirectory.mkdir();
            }
        }
        
        controlCenter.getPathComponent().setPathDirectory(segmentTrajectoryDirectory);
        controlCenter.getPathComponent().setTrajectoryFile(controlCenter.getTrajectoryFile());
        
        // Any adjusted subfolder with these prefixes counts, whether or not the run still has a
        // folder of that name.
        this.adjustedPanoramaFolders = getAdjustedFoldersWithPrefix("panorama");
        this.adjustedPlanarFolders = getAdjustedFoldersWithPrefix("planar");
        
        // Fixed names here: adjusted/pointcloud and adjusted/trajectory, each null when missing.
        File pointCloudFolder = null;
        if (this.segmentAdjustedDirectory.exists()) {
            File adjPointCloudFolder = new File(segmentAdjustedDirectory, "pointcloud");
            if (adjPointCloudFolder.exists()) {
                pointCloudFolder = adjPointCloudFolder;
            }
        }
        
        this.adjustedPointCloudFolder = pointCloudFolder;
        
        File trajectoryFolder = null;
        if (this.segmentAdjustedDirectory.exists()) {
            File adjTraFolder = new File(segmentAdjustedDirectory, "trajectory");
            if (adjTraFolder.exists()) {
                trajectoryFolder = adjTraFolder;
            }
        }
        
        this.adjustedTrajectoryFolder = trajectoryFolder;
            
        loadPointCloudSegments(this.ommtaFile);
        
        Message.print(TrajectoryDataType.class.getSimpleName(), "Number of point cloud segments : " + pointCloudSegments.size());
        
        // Written after loadPointCloudSegments, so the list above reflects the subtypes stored
        // before this segment was opened.
        SettingsManager.setProperties(ommtaFile, SUB_TYPE_SELECTED);
        
        settingsManager = new SettingsManager(ommtaFile);
        
        return true;
    }
    
    /**
     * The segment directory path; getPathOmmtaFile turns it back into the ommta file.
     */
    public final String getRecentFileName() {
        return segmentDirectory.getPath();
    }
    
    /**
     * Null unless the directory exists, has a valid segment name and contains segment.ommta.
     */
    public static File getPathOmmtaFile(String filename) throws Exception {
        File ommtaDirectory = new File(filename);
        
        if (!ommtaDirectory.exists()) {
            return null;
        }
        
        String name = ommtaDirectory.getName();
        
        if (!checkNameSegment(name)) {
            return null;
        }
        
        File ommtaFile = getOMMTAFile(ommtaDirectory);
        
        if (!ommtaFile.exists()) {
            return null;
        }
        
        return ommtaFile;
    }
    
    /**
     * Compares path strings as given, so a relative and an absolute path to the same file differ.
     * Unlike isOmmtaFileOpen, the open file does not need to exist.
     */
    public final boolean sameOmmtaFile(File ommta) throws Exception {
        if (ommtaFile == null) {
            return false;
        }
        
        return ommta.getPath().equals(ommtaFile.getPath());
    }
    
    /**
     * Also false when the open segment's file has been deleted from disk.
     */
    public final boolean isOmmtaFileOpen(File ommta) {
        if (ommtaFile == null || !ommtaFile.exists()) {
            return false;
        }
        
        return ommtaFile.getPath().equals(ommta.getPath());
    }
    
    public static File getOMMTAFile(File segmentDirectory) throws Exception {
        return new File(segmentDirectory, "segment.ommta");
    }
    
    /**
     * Text after the first underscore, e.g. "segment_007" gives "007", keeping the padding; null
     * when the name has no underscore.
     */
    public static String getNumberOfTheSegmentDirectory(File segmentDirectory) {
        String name = segmentDirectory.getName();
        
        int index = name.indexOf("_");
        
        if (index < 0) {
            return null;
        }
        
        String number = name.substring(index + 1, name.length());
        
        return number;
    }
    
    /**
     * Null only for a null input; otherwise it names gcp without checking it.
     */
    private static File getGcpFolderOrNull(File adjustedFolder) {
        if (adjustedFolder == null) {
            return null;
        }
        
        return new File(adjustedFolder, "gcp");
    }
    
    /**
     * Same gcp name as getGcpFolderOrNull, for any directory and without the null check.
     */
    public static File getGcpDirectory(File runDirectory) {
        return new File(runDirectory, "gcp");
    }
    
    /**
     * Both folder helpers resolve against the current segmentDirectory and create nothing.
     */
    private File getSegmentTrajectoryFolder() {
        return new File(segmentDirectory, "trajectory");
    }
    
    private File getSegmentAdjustedFolder() {
        return new File(segmentDirectory, "adjusted");
    }
    
    public static File getSegmentAdjustedDirectory(File segmentDirectory) {
        return new File(segmentDirectory, "adjusted");
    }
    
    /**
     * adjusted/<name>, matching the run folder of the same name.
     */
    private File getAdjustedChildFile(String name) {
        return new File(segmentAdjustedDirectory, name);
    }
    
    public final File getSegmentDirectory() {
        return segmentDirectory;
    }
    
    public final File getSegmentTrajectoryDirectory() {
        return segmentTrajectoryDirectory;
    }
    
    public final File getSegmentAdjustedDirectory() {
        return segmentAdjustedDirectory;
    }
    
    /**
     * Collects segment.ommta of every validly named segment directory under
     * run/trajectory_adjustment, in listing order. A null name or a missing directory gives an
     * empty list, and errors are logged.
     */
    public static ArrayList<File> getOmmtaFilesOfTheOpenedRun(String filenameProject) {
        ArrayList<File> ommtaFiles = new ArrayList<File>();
        
        if (filenameProject == null) {
            return ommtaFiles;
        }
        
        File fileProject = new File(filenameProject);
        
        File projectDirectory = fileProject.getParentFile();
        
        File trajectoryAdjustmentDirectory = getDirectoryTrajectoryAdjustment(projectDirectory);
        
        try {
            File[] files = trajectoryAdjustmentDirectory.listFiles();
        
            if (files == null) {
                return ommtaFiles;
            }

            for (int i = 0; i < files.length; i++) {
                File file = files[i];
            
                if (!file.isDirectory()) {
                    continue;
                }
            
                String name = file.getName();
            
                if (!checkNameSegment(name)) {
                    continue;
                }
                
                File ommtaFile = getOMMTAFile(file);
            
                if (ommtaFile.exists()) {
                    ommtaFiles.add(ommtaFile);
                }
            }
            
        } catch (Exception ex) {
            Message.printError(TrajectoryDataType.class.getSimpleName(), ex, "Error while get ommta-files of the current Mapping Resource");
        }
        
        return ommtaFiles;
    }
    
    /**
     * Name from the project declaration matching the run's project file, or null when either is
     * unavailable.
     */
    public final String getNameMoMaProject(ControlCenterAdjustment controlCenter) {
        if (this.projectFile == null || !this.projectFile.exists()) {
            return null;
        }
        
        ProjectDeclaration project = controlCenter.findMoMaProject(this.projectFile.getPath());
        
        if (project == null) {
            return null;
        }
        
        return project.getName();
    }
    
    /**
     * Null before createNewProject or openProject has made a settings manager.
     */
    private SettingsItem getCurrentSettingsItem() {
        if (settingsManager == null) {
            return null;
        }
        
        return settingsManager.getSettingsItem();
    }
    
    /**
     * The change is saved at once; before a segment is open it is silently dropped. Like the cap
     * mode and interpolation setters below, it stores any string unchecked.
     */
    public final void setSubType(String subType) {
        SettingsItem item = getCurrentSettingsItem();
        
        if (item != null) {
            item.setSubType(subType);
            
            settingsManager.saveSettingsItem();
        }
    }
    
    /**
     * A stored subtype that is null or only whitespace, or no settings item at all, counts as
     * Adjusted. Example: "  " gives Adjusted.
     */
    private String getEffectiveSubType() {
        SettingsItem item = getCurrentSettingsItem();
        
        if (item != null) {
            String subType = item.getSubType();
            
            if (subType != null && subType.trim().length() != 0) {
                return subType;
            }
        }
        
        return SUB_TYPE_ADJUSTED;
    }
    
    public final void setCapModes(String startCapMode, String endCapMode) {
        SettingsItem item = getCurrentSettingsItem();
        
        if (item != null) {
            item.setStartCapMode(startCapMode);

            item.setEndCapMode(endCapMode);
            
            settingsManager.saveSettingsItem();
        }
    }
    
    public final void setInterpolationMethod(String interpolationMethod) {
        SettingsItem item = getCurrentSettingsItem();
        
        if (item != null) {
            item.setInterpolationMethod(interpolationMethod);
            
            settingsManager.saveSettingsItem();
        }
    }
    
    /**
     * The four subtype tests use exact, case-sensitive equals on the effective subtype; because of
     * the fallback, this one is true when nothing is stored.
     */
    public final boolean isAdjustedSegment() {
        String subType = getEffectiveSubType();

        if (subType.equals(SUB_TYPE_ADJUSTED)) {
            return true;
        }

        return false;
    }

    public final boolean isRemovedSegment() {
        String subType = getEffectiveSubType();

        if (subType.equals(SUB_TYPE_REMOVED)) {
            return true;
        }

        return false;
    }

    public final boolean isSelectedSegment() {
        String subType = getEffectiveSubType();

        if (subType.equals(SUB_TYPE_SELECTED)) {
            return true;
        }

        return false;
    }

    /**
     * True only when Missing is stored explicitly, never through the fallback.
     */
    public final boolean isMissingSegment() {
        String subType = getEffectiveSubType();

        if (subType.equals(SUB_TYPE_MISSING)) {
            return true;
        }

        return false;
    }
    
    /**
     * The list getters return the field itself, so changes by callers alter this object's lists.
     */
    public final ArrayList<File> getAdjustedPanoramaFolders() throws Exception {
        return this.adjustedPanoramaFolders;
    }
    
    public final ArrayList<File> getAdjustedPlanarFolders() throws Exception {
        return this.adjustedPlanarFolders;
    }
    
    public final File getAdjustedPointCloudFolder() throws Exception {
        return this.adjustedPointCloudFolder;
    }
    
    public final File getAdjustedTrajectoryFolder() throws Exception {
        return this.adjustedTrajectoryFolder;
    }
    
    /**
     * Finds the data set whose name, read as a path, equals the original point cloud file's path.
     * It returns null when there is no point cloud file, no match or an error.
     */
    public final I_DataSet getPointCloudDataSet() {
        try {
            File file = getOriginalOPCFile();
            
            if (file == null) {
                return null;
            }

            DataSetList dataSetList = controlCenter.getDataSetList();
        
            for (int i = 0; i < dataSetList.size(); i++) {
            
                DataSetItem item = dataSetList.get(i);
            
                if (item == null) {
                    continue;
                }
            
                File dataSetFile = new File(item.getDataSetName());
            
                String path2 = dataSetFile.getPath();
            
                if (path2.equals(file.getPath())) {
                    return item.getDataSet();
                }
            }
            
            return null;
        } catch (Exception ex) {
            Message.printError(TrajectoryDataType.class.getSimpleName(), ex, "Error while get pointcloud dataset");
            return null;
        }
    }
}
