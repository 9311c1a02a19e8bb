/*
 * Static helpers for a consolidation process that builds new run directories from configuration
 * run directories and their data. The helpers create the directory skeleton (import, original,
 * processed, pointcloud_ortho). They copy side files (ord, olg, ini, moma, link, blur and erase
 * files) without overwriting existing targets in most cases, write metadata and import, export and
 * delivery log entries, and delete or regenerate per-project data such as simplified trajectories,
 * envelopes, ortho, DTM and mesh. They also collect existing files into lists, convert vector
 * datasets to a configured format, clip datasets and point clouds to a selection area given in CRS
 * "4326", and prefix photo IDs and file names with a sub-directory name. The only shared state is
 * the two status codes; errors and cancellation travel through a caller-supplied StatusList and
 * ProgressMonitor. Delete helpers pair with create helpers, and callers run the delete first when
 * a target is refreshed.
 */
package com.torvibex.app.ext.consolidation.process;

import com.torvibex.app.ext.mapping.logging.AccessLog;
import com.torvibex.app.ext.mapping.logging.ImportLogObject;
import com.torvibex.app.ext.mapping.metadata.InfoObject;
import com.torvibex.app.ext.mapping.metadata.MetaDataConfigurationList;
import com.torvibex.app.ext.mapping.util.MappingUtil;
import com.torvibex.app.ext.mapping.util.dem.DemUtils;
import com.torvibex.app.ext.panorama.project.Project;
import com.torvibex.app.ext.panorama.project.ProjectChecks;
import com.torvibex.app.ext.panorama.project.local.wizard.ProcessImagery;
import com.torvibex.app.ext.panorama.project.local.wizard.ProcessImageryConsolidation;
import com.torvibex.app.ext.panorama.publics.IPanoramaViewer;
import com.torvibex.app.ext.panorama.trajectory.SimplifiedTrajectory;
import com.torvibex.app.ext.panorama.util.blurring.BlurManager;
import com.torvibex.app.ext.panorama.util.blurring.EraseManager;
import com.torvibex.app.ext.panorama.util.mesh.MeshMappingUtils;
import com.torvibex.app.ext.panorama.util.ortho.OrthoUtils;
import com.torvibex.app.ext.publisher.declaration.ProjectDeclaration;
import com.torvibex.orbit.core.dataset.WrapperStreamDataSet;
import com.torvibex.orbit.core.dataset.modify.ClipByArea;
import com.torvibex.orbit.core.dataset.modify.ModificationList;
import com.torvibex.orbit.core.dataset.modify.ModifiedDataSet;
import com.torvibex.orbit.core.model.Model;
import com.torvibex.orbit.core.model.definition.AttributeSetDefinition;
import com.torvibex.orbit.core.model.definition.ModelDefinition;
import com.torvibex.orbit.core.object.SpatialInformationObject;
import com.torvibex.orbit.core.object.attribute.AttributeSet;
import com.torvibex.orbit.core.object.spatial.SpatialArea;
import com.torvibex.orbit.core.object.spatial.SpatialObject;
import com.torvibex.orbit.system.client.I_DataSet;
import com.torvibex.orbit.system.client.OrbitClientFactory;
import com.torvibex.orbitx.photo.project.PhotoAttributes;
import com.torvibex.orbitx.pointcloud.format.opc.OPCFile;
import com.torvibex.orbitx.pointcloud.model.PointCloudProvider;
import com.torvibex.orbitx.pointcloud.model.PointCloudReaderMR;
import com.torvibex.orbitx.pointcloud.model.ReadRequest;
import com.torvibex.orbitx.pointcloud.tool.trajectory.OPCTrajectory;
import com.torvibex.orbitx.pointcloud.util.AreaClipProvider;
import com.torvibex.orbitx.pointcloud.util.StandardProvider;
import com.torvibex.orbitx.pointcloud.util.StandardWriters;
import com.torvibex.tool.Files;
import com.torvibex.tool.Numbers;
import com.torvibex.tool.io.FileMonitor;
import com.torvibex.tool.io.FileSystem;
import com.torvibex.tool.mapping.MoMaNames;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.progress.ProgressMonitor;
import com.torvibex.tool.resource.Resources;
import com.torvibex.tool.setting.Settings;
import com.torvibex.tool.status.Code;
import com.torvibex.tool.status.Status;
import com.torvibex.tool.status.StatusList;
import com.torvibex.tool.text_import.TextImport;

import java.awt.geom.Area;
import java.awt.geom.Rectangle2D;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Properties;

/**
 * This class contains some utility methods
 */
public final class ProcessUtil {
    /**
     * Status code 1, attached to every Status that getErrorStatus returns; its label comes from
     * the language settings, with the English text as fallback.
     */
    public static final Code PROCESS_ERROR = new Code(1, Settings.getLanguage("consolidation.run.error", "Process Mapping Resource Error"));
    /**
     * Status code 2, used only by shouldStop to mark a cancellation requested through the monitor.
     */
    public static final Code PROCESS_CANCEL = new Code(2, Settings.getLanguage("consolidation.run.cancel", "Process Mapping Resource Cancel"));
    
    /**
     * Logs a localised message looked up under "consolidation.error.status" plus the code (code 3
     * gives key "consolidation.error.status3"), falling back to the given text. The returned
     * Status always carries PROCESS_ERROR and the untranslated message, so the int code affects
     * only the log lookup.
     */
    public static Status getErrorStatus(int code, String message) {
        Message.printError("ProcessUtil", Settings.getLanguage("consolidation.error.status" + code, message));
        return new Status(PROCESS_ERROR, message);
    }

    /**
     * Same as the two-argument form, but the exception is passed to the log so its trace is
     * printed with the localised message; the returned Status still ignores the code.
     */
    public static Status getErrorStatus(Exception ex, int code, String message) {
        Message.printError("ProcessUtil", ex, Settings.getLanguage("consolidation.error.status" + code, message));
        return new Status(PROCESS_ERROR, message);
    }

    /**
     * Writes the phase message to the log in every case; only when a monitor is given does it show
     * the message and reset the position to 0. Callers may pass a null monitor.
     */
    public static void setMonitor(ProgressMonitor monitor, String message) {
        Message.print("ProcessUtil", message);
        if (monitor != null) {
            monitor.setMessage(message);
            monitor.position(0);
        }
    }

    /**
     * Returns true only when a monitor exists and reports a cancel request. The cancel status is
     * added only to an empty list, so an error recorded earlier stays the only entry. statuses is
     * touched only on cancellation, so it must be non-null whenever a monitor can cancel.
     */
    public static boolean shouldStop(ProgressMonitor monitor, StatusList statuses) {
        if (monitor != null && monitor.shouldCancel()) {
            if (statuses.size() == 0) {
                statuses.add(new Status(PROCESS_CANCEL, Settings.getLanguage("consolidation.cancel", "Executing cancelled")));
            }
            return true;
        }
        return false;
    }

    /**
     * Asks FileMonitor to release its hold on an existing file before the file is deleted or
     * renamed; a missing file is skipped. Any exception is logged and swallowed, so callers
     * continue even if the release failed.
     */
    public static void releaseFile(File resourceFile) {
        try {
            if (resourceFile.exists()) {
                FileMonitor.releaseFile(resourceFile.getPath());
            }
        } catch (Exception ex) {
            Message.printError("ProcessUtil", ex, "Error while release file");
        }
    }

    /**
     * Failure to open is logged and turns into a null return, so callers must check the reader
     * before using it.
     */
    public static PointCloudReaderMR openPointCloudReader(String path) {
        PointCloudReaderMR reader = null;
        try {
            reader = OPCFile.createReader(path);
        } catch (Exception ex) {
            Message.printError("ProcessUtil", ex, "Error while open point cloud reader");
        }
        return reader;
    }

    /**
     * center[0] and center[1] are passed as the two coordinates of the selection centre, so the
     * array needs at least two elements. An existing selection file is released and deleted first;
     * if that delete fails, the method returns false without creating anything. Exceptions from
     * creation are logged and also give false.
     */
    public static boolean createOPS(PointCloudReaderMR reader, double[] center, File opsFile) {
        try {
            if (opsFile.exists()) {
                releaseFile(opsFile);
                boolean resp = opsFile.delete();
                if (!resp) {
                    return false;
                }
            }
            OPCTrajectory.createSelectionFile(reader, center[0], center[1], opsFile.getPath());
            return true;
        } catch (Exception ex) {
            Message.printError("ProcessUtil", ex, "Error while creating OPS file");
            return false;
        }
    }

    /**
     * Fixed selection file name inside the run directory; createOPS writes to the File this
     * returns.
     */
    public static File getOPSFile(File runDirectory) {
        return new File(runDirectory, "selection..ops");
    }

    /**
     * Copies configuration only when the "import" sub-directory is created by this call. If the
     * directory already exists, or its parent is missing, mkdir returns false and nothing is
     * copied. Both the import.ini file and the text-import file are copied only when they exist in
     * the configuration's import directory.
     */
    public static void createPointcloudImportDirectory(File configImportDirectory, File targetImportDirectory) throws Exception {
        /**
         * Create import directory
         */
        File importDirectory1 = new File(targetImportDirectory, "import");
        boolean resp = importDirectory1.mkdir();
        if (resp) {
            /**
             * Copy "import.ini" file
             */
            File configDirectory1 = new File(configImportDirectory, "import");
            File importFile1 = new File(configDirectory1, "import.ini");
            if (importFile1.exists()) {
                File newImportFile1 = new File(importDirectory1, importFile1.getName());
                Files.copyFile(importFile1, newImportFile1, new byte[4096]);
            }
            // The text-import file name is resolved by TextImport within the configuration import
            // directory, and its existence is checked through TextImport rather than File.exists.
            File importFile2 = TextImport.getTextImportFile(configDirectory1);
            if (TextImport.existsTextImportFile(importFile2.getPath())) {
                File newImportFile2 = new File(importDirectory1, importFile2.getName());
                Files.copyFile(importFile2, newImportFile2, new byte[4096]);
            }
        }
    }

    /**
     * Copies only plain files ending in ".ord" from the top level of the configuration ortho
     * directory; sub-directories are not searched. Nothing happens unless both directories exist,
     * so a failed mkdir in the caller silently skips the copy.
     */
    private static void copyOrdFiles(File configOrthoDirectory, File targetOrthoDirectory) throws Exception {
        if (configOrthoDirectory.exists() && targetOrthoDirectory.exists()) {
            File[] files = configOrthoDirectory.listFiles();
            int ii, size = files.length;
            File file;
            String fileName;
            for (ii = 0; ii < size; ii++) {
                file = files[ii];
                if (file.isDirectory()) {
                    continue;
                }
                fileName = file.getName();
                if (fileName.endsWith(".ord")) {
                    File newFile = new File(targetOrthoDirectory, fileName);
                    Files.copyFile(file, newFile, new byte[4096]);
                }
            }
        }
    }

    /**
     * Scans only the direct children of configDirectory, which must be a listable directory
     * because listFiles returns null otherwise. A child is kept when MappingUtil recognises it as
     * a panorama image directory and checkLocationFile finds "locations.ovt" in it; a recognised
     * directory without that file is logged as a warning and left out.
     */
    public static ArrayList<File> getRunPanoramaDirectories(File configDirectory) {
        ArrayList<File> subDirectories = new ArrayList<File>();
        File[] listDirs = configDirectory.listFiles();
        int ii, size = listDirs.length;
        File dir;
        for (ii = 0; ii < size; ii++) {
            dir = listDirs[ii];
            if (MappingUtil.isImagePanoramaDirectory(dir)) {
                boolean hasLocation = checkLocationFile(dir);
                if (hasLocation) {
                    subDirectories.add(dir);
                } else {
                    Message.printWarning("ProcessUtil", "No file 'locations.ovt' in directory '" + dir.getAbsolutePath() + "'.");
                }
            }
        }
        Message.print("ProcessUtil", "Number of panorama sub-directories : " + subDirectories.size());
        return subDirectories;
    }

    /**
     * Same scan as getRunPanoramaDirectories, but it keeps children that MappingUtil recognises as
     * planar image directories, again requiring a "locations.ovt" file in each.
     */
    public static ArrayList<File> getRunPlanarDirectories(File configDirectory) {
        ArrayList<File> subDirectories = new ArrayList<File>();
        File[] listDirs = configDirectory.listFiles();
        int ii, size = listDirs.length;
        File dir;
        for (ii = 0; ii < size; ii++) {
            dir = listDirs[ii];
            if (MappingUtil.isImagePlanarDirectory(dir)) {
                boolean hasLocation = checkLocationFile(dir);
                if (hasLocation) {
                    subDirectories.add(dir);
                } else {
                    Message.printWarning("ProcessUtil", "No file 'locations.ovt' in directory '" + dir.getAbsolutePath() + "'.");
                }
            }
        }
        Message.print("ProcessUtil", "Number of planar sub-directories : " + subDirectories.size());
        return subDirectories;
    }
    
    /**
     * Returns true when no existing run has exactly this name; a null or empty run array also
     * counts as free. The comparison is case-sensitive, so "Run1" and "run1" are treated as
     * different, and every run must have a non-null name.
     */
    public static boolean checkNameRun(IPanoramaViewer viewer, String name) {
        ProjectDeclaration[] children = viewer.getRuns();
        if(children == null || children.length == 0) {
            return true;
        }
        int ii;
        ProjectDeclaration child;
        for (ii = 0; ii < children.length; ii++) {
            child = children[ii];
            String nameChild = child.getName();
            if (nameChild.equals(name)) {
                return false;
            }
        }
        return true;
    }
    
    /**
     * Thin delegation; the viewer decides how the run is created and what the boolean result
     * means.
     */
    public static boolean createRun(IPanoramaViewer viewer, String name, File directory, boolean applyMesh) {
        return viewer.createRun(name, directory, applyMesh);
    }

    /**
     * Creates the target "pointcloud_ortho" directory only when the configuration has one; the
     * mkdir result is not checked. If creation failed, copyOrdFiles sees a missing target and
     * copies nothing.
     */
    public static void createPointCloudOrthoDirectory(File configPanoramaDirectory, File targetPanoramaDirectory) throws Exception {
        /**
         * Create point cloud ortho directory, if necessary.
         */
        File configOrthoDirectory = new File(configPanoramaDirectory, "pointcloud_ortho");
        if (configOrthoDirectory.exists()) {
            File targetOrthoDirectory = new File(targetPanoramaDirectory, "pointcloud_ortho");
            if (!targetOrthoDirectory.exists()) {
                targetOrthoDirectory.mkdir();
            }
            copyOrdFiles(configOrthoDirectory, targetOrthoDirectory);
        }
    }

    /**
     * Unlike createPointCloudOrthoDirectory, this never creates the target directory; it refreshes
     * the .ord files only when both ortho directories already exist.
     */
    public static void copyPointCloudOrthoDirectory(File configPanoramaDirectory, File targetPanoramaDirectory) throws Exception {
        /**
         * Copy point cloud ortho files, if both directories exist.
         */
        File configOrthoDirectory = new File(configPanoramaDirectory, "pointcloud_ortho");
        if (configOrthoDirectory.exists()) {
            File targetOrthoDirectory = new File(targetPanoramaDirectory, "pointcloud_ortho");
            if (targetOrthoDirectory.exists()) {
                copyOrdFiles(configOrthoDirectory, targetOrthoDirectory);
            }
        }
    }

    /**
     * In update mode nothing is done, so an existing trajectory directory keeps its import and
     * original sub-directories as they are. Otherwise the three trajectory import files are
     * copied, but only when "import" is newly created, and "original" is created regardless of the
     * import outcome.
     */
    public static void createNewSubTrajectoryDirectories(File configTrajectoryDirectory, File newTrajectoryDirectory, boolean isJustUpdate) throws Exception {
        if (!isJustUpdate) {
            /**
             * Create import directory
             */
            File importDirectory1 = new File(newTrajectoryDirectory, "import");
            // mkdir fails when "import" already exists, and the copy block is then skipped, so
            // files are never copied over an existing import directory.
            boolean resp = importDirectory1.mkdir();
            if (resp) {
                /**
                 * Copy import files
                 */
                File configDirectory1 = new File(configTrajectoryDirectory, "import");
                File importFile1a = new File(configDirectory1, "import_trajectory.ord");
                if (importFile1a.exists()) {
                    File newImportFile1a = new File(importDirectory1, importFile1a.getName());
                    Files.copyFile(importFile1a, newImportFile1a, new byte[4096]);
                }
                File importFile1b = new File(configDirectory1, "import_trajectory.csv.import.ini");
                if (importFile1b.exists()) {
                    File newImportFile1b = new File(importDirectory1, importFile1b.getName());
                    Files.copyFile(importFile1b, newImportFile1b, new byte[4096]);
                }
                File importFile1c = new File(configDirectory1, "import_trajectory.csv.model.ovf");
                if (importFile1c.exists()) {
                    File newImportFile1c = new File(importDirectory1, importFile1c.getName());
                    Files.copyFile(importFile1c, newImportFile1c, new byte[4096]);
                }
            }
        
            /**
             * Create original directory
             */
            File directory4 = new File(newTrajectoryDirectory, "original");
            // The mkdir result is ignored; an existing "original" directory is simply kept.
            directory4.mkdir();
        }
    }

    /**
     * Deletes only plain files at the top level; sub-directories and their contents stay, and
     * failed deletes are silently ignored. A missing directory is a no-op.
     */
    public static void deleteAllFiles(File targetDirectory) throws Exception {
        if (targetDirectory.exists()) {
            File[] listFiles = targetDirectory.listFiles();
            int ii, size = listFiles.length;
            File file;
            for (ii = 0; ii < size; ii++) {
                file = listFiles[ii];
                if (!file.isDirectory()) {
                    file.delete();
                }
            }
        }
    }

    /**
     * Like deleteAllFiles, but limited to top-level files whose names start with prefix; the
     * comparison is case-sensitive.
     */
    public static void deleteAllFilesWithPrefix(File targetDirectory, String prefix) throws Exception {
        if (targetDirectory.exists()) {
            File[] listFiles = targetDirectory.listFiles();
            int ii, size = listFiles.length;
            File file;
            String fileName;
            for (ii = 0; ii < size; ii++) {
                file = listFiles[ii];
                if (file.isDirectory()) {
                    continue;
                }
                fileName = file.getName();
                if (fileName.startsWith(prefix)) {
                    file.delete();
                }
            }
        }
    }

    /**
     * Two modes. For a new run, it creates "import" and copies the three location import files,
     * then mirrors each source "original" and "processed" directory and fills a newly created one
     * with the link file (only when applyMesh is set), the blur file and the erase file. In update
     * mode no directory is created; an existing target "original" or "processed" is emptied of
     * plain files and then refilled with the same configuration files.
     */
    public static void createNewSubDirectories(File locationDirectory2, File newLocationDirectory, boolean isJustUpdate, boolean applyMesh) throws Exception {
        if (!isJustUpdate) {
            /**
             * Create import directory
             */
            File importDirectory1 = new File(newLocationDirectory, "import");
            boolean resp = importDirectory1.mkdir();
            if (resp) {
                /**
                 * Copy import files
                 */
                File configDirectory1 = new File(locationDirectory2, "import");
                File importFile1a = new File(configDirectory1, "import_locations.ord");
                if (importFile1a.exists()) {
                    File newImportFile1a = new File(importDirectory1, importFile1a.getName());
                    Files.copyFile(importFile1a, newImportFile1a, new byte[4096]);
                }
                File importFile1b = new File(configDirectory1, "import_locations.csv.import.ini");
                if (importFile1b.exists()) {
                    File newImportFile1b = new File(importDirectory1, importFile1b.getName());
                    Files.copyFile(importFile1b, newImportFile1b, new byte[4096]);
                }
                File importFile1c = new File(configDirectory1, "import_locations.csv.model.ovf");
                if (importFile1c.exists()) {
                    File newImportFile1c = new File(importDirectory1, importFile1c.getName());
                    Files.copyFile(importFile1c, newImportFile1c, new byte[4096]);
                }
            }
        
            /**
             * Create processed directories
             */
            File directory1 = new File(locationDirectory2, "original");
            if (directory1.exists()) {
                File newDirectory1 = new File(newLocationDirectory, "original");
                // Configuration files are copied only when the target directory is created here;
                // an already existing target is left untouched in this mode.
                boolean resp1 = newDirectory1.mkdir();
                if (resp1) {
                    if (applyMesh) {
                        setLinkFile(directory1, newDirectory1);
                    }
                    setBlurFile(directory1, newDirectory1);
                    setEraseFile(directory1, newDirectory1);
                }
            }
            File directory2 = new File(locationDirectory2, "processed");
            if (directory2.exists()) {
                File newDirectory2 = new File(newLocationDirectory, "processed");
                boolean resp2 = newDirectory2.mkdir();
                if (resp2) {
                    if (applyMesh) {
                        setLinkFile(directory2, newDirectory2);
                    }
                    setBlurFile(directory2, newDirectory2);
                    setEraseFile(directory2, newDirectory2);
                }
            }
        } else {
            File directory1 = new File(locationDirectory2, "original");
            if (directory1.exists()) {
                File newDirectory1 = new File(newLocationDirectory, "original");
                if (newDirectory1.exists()) {
                    // Every plain file in the target directory is removed, not only the previous
                    // ini files, before the configuration files are copied again.
                    deleteAllFiles(newDirectory1);
                    /**
                     * Set "link, blur and erase" ini file(s)
                     */
                    if (applyMesh) {
                        setLinkFile(directory1, newDirectory1);
                    }
                    setBlurFile(directory1, newDirectory1);
                    setEraseFile(directory1, newDirectory1);
                }
            }
            File directory2 = new File(locationDirectory2, "processed");
            if (directory2.exists()) {
                File newDirectory2 = new File(newLocationDirectory, "processed");
                if (newDirectory2.exists()) {
                    deleteAllFiles(newDirectory2);
                    /**
                     * Set "link, blur and erase" ini file(s)
                     */
                    if (applyMesh) {
                        setLinkFile(directory2, newDirectory2);
                    }
                    setBlurFile(directory2, newDirectory2);
                    setEraseFile(directory2, newDirectory2);
                }
            }
        }
    }

    /**
     * The options file name is element 1 of Files.split3 of the point cloud path followed by
     * ".write.options.ini". It returns the new copy, or null when there is no "point_cloud.opc",
     * no options file beside it, or a target file already exists; an existing target is never
     * overwritten.
     */
    public static File copyPointcloudWriteOptionsFiles(File directory1, File directory2) throws Exception {
        File file0 = new File(directory1, "point_cloud.opc");
        if (file0.exists()) {
            String file0Name = file0.getPath();
            String[] split3 = Files.split3(file0Name);
            String pointcloudName = split3[1];
            String writeOptionsPointcloudName = pointcloudName + ".write.options.ini";
            File file1 = new File(directory1, writeOptionsPointcloudName);
            if (file1.exists()) {
                File file2 = new File(directory2, writeOptionsPointcloudName);
                if (!file2.exists()) {
                    Message.print("ProcessUtil", "Copy write options file : " + file1);
                    Files.copyFile(file1, file2, new byte[4096]);
                    return file2;
                }
            }
        }
        return null;
    }

    /**
     * The options file is placed next to the OPC file and named as in
     * copyPointcloudWriteOptionsFiles. The old file is deleted first, so its entries never mix
     * with the new properties, which are written with the header text "Orbit Write Options".
     */
    public static void writePointcloudWriteOptionsFiles(File opcFile, Properties properties) throws Exception {
        String fileName = opcFile.getPath();
        String[] split3 = Files.split3(fileName);
        String pointcloudName = split3[1];
        String writeOptionsPointcloudName = pointcloudName + ".write.options.ini";
        File file1 = new File(opcFile.getParentFile(), writeOptionsPointcloudName);
        /**
         * Delete previous write options
         */
        if (file1.exists()) {
            file1.delete();
        }
        Resources.setProperties(file1.getPath(), properties, "Orbit Write Options");
    }

    /**
     * Copies the side files point_cloud.ord, point_cloud.olg and point_cloud.ocp when present; the
     * point_cloud.opc itself is not copied here.
     */
    public static void copyPointcloudFiles(File directory1, File directory2) throws Exception {
        File file0a = new File(directory1, "point_cloud.ord");
        if (file0a.exists()) {
            File file1 = new File(directory2, file0a.getName());
            Files.copyFile(file0a, file1, new byte[4096]);
        }

        File file0b = new File(directory1, "point_cloud.olg");
        if (file0b.exists()) {
            File file1 = new File(directory2, file0b.getName());
            Files.copyFile(file0b, file1, new byte[4096]);
        }

        File file0c = new File(directory1, "point_cloud.ocp");
        if (file0c.exists()) {
            String name = file0c.getName();
            File file1 = new File(directory2, name);
            Files.copyFile(file0c, file1, new byte[4096]);
        }
    }

    /**
     * Plain copy of the project file with a 4096-byte buffer.
     */
    public static void createProjectFile(File file1, File file2) throws Exception {
        Files.copyFile(file1, file2, new byte[4096]);
    }

    /**
     * The .ord file sits beside the project file under the same path with its extension replaced;
     * it is deleted only if present.
     */
    public static void deleteOrdFileFromProjectFile(File otlFile) throws Exception {
        String path = otlFile.getAbsolutePath();
        File ordFile = new File(Files.replaceExtension(path, "ord"));
        if (ordFile.exists()) {
            Files.deleteFile(ordFile, false);
        }
    }
    
    /**
     * Each .ord path is derived from its project file by replacing the extension, so the copy
     * keeps the pairing between the project file and its .ord in the target.
     */
    public static void copyOrdFileFromProjectFile(File otlFile1, File otlFile2) throws Exception {
        String path1 = otlFile1.getAbsolutePath();
        File ordFile1 = new File(Files.replaceExtension(path1, "ord"));
        if (ordFile1.exists()) {
            String path2 = otlFile2.getAbsolutePath();
            File ordFile2 = new File(Files.replaceExtension(path2, "ord"));
            Files.copyFile(ordFile1, ordFile2, new byte[4096]);
        }
    }

    /**
     * The .moma name is the full file path plus ".moma", not an extension replacement, so "a.ovf"
     * pairs with "a.ovf.moma"; nothing happens when the source has none.
     */
    public static void createDataTypeFile(File file1, File file2) throws Exception {
        File momaFile = new File(file1.getPath() + ".moma");
        if (momaFile.exists()) {
            File newMomaFile = new File(file2.getPath() + ".moma");
            Files.copyFile(momaFile, newMomaFile, new byte[4096]);
        }
    }

    /**
     * Nothing happens when MappingUtil resolves no metadata file; the result of delete is not
     * checked.
     */
    public static void deleteMetaDataFile(Project project) throws Exception {
        File metaDataFile = MappingUtil.getMetaDataConfigurationFile(project.getProjectFileName());
        if (metaDataFile != null) {
            metaDataFile.delete();
        }
    }

    /**
     * If the source project has no metadata configuration file yet, loadMetaDataConfigurationList
     * is called and the lookup is repeated. Only when a file then exists is the target metadata
     * directory created, the list read and saved under the target project file, and the project
     * configuration saved. If the directory cannot be created, an error is logged and the method
     * returns without saving.
     */
    public static void createMetaDataFile(Project source, Project target) throws Exception {
        File metaDataFile1 = MappingUtil.getMetaDataConfigurationFile(source.getProjectFileName());
        if (metaDataFile1 == null) {
            MappingUtil.loadMetaDataConfigurationList(source.getProjectFileName());
        }
        File metaDataFile2 = MappingUtil.getMetaDataConfigurationFile(source.getProjectFileName());
        if (metaDataFile2 != null) {
            File metaDataDirectory = MappingUtil.getMetaDataDirectory(target.getProjectDirectory());
            boolean resp = true;
            if (!metaDataDirectory.exists()) {
                resp = metaDataDirectory.mkdir();
            }
            if (!resp) {
                Message.printError("ProcessUtil", "Error while create 'metadata' directory");
                return;
            }
            MetaDataConfigurationList metaDataConfigurationList = MappingUtil.getMetaDataConfigurationList(metaDataFile2);
            if (metaDataConfigurationList != null) {
                MappingUtil.saveMetaDataConfiguration(target.getProjectFileName(), metaDataConfigurationList);
                ProjectChecks.saveConfiguration(target, null);
            }
        }
    }

    /**
     * Builds the run's metadata file from the first mapping resource only; later files in the list
     * are ignored. Its info object is replaced by an empty one, so the new file keeps the
     * configuration but not the source's info values. With an empty list, the target file's own
     * configuration is read and saved back.
     */
    public static void createMetadataFile(File runDirectory, ArrayList<File> listMappingResourceFiles) throws Exception {
        /**
         * Create the metadata directory
         */
        File metaDataDirectory = MappingUtil.getMetaDataDirectory(runDirectory);
        if (!metaDataDirectory.exists()) {
            // The mkdir result is ignored; the existence check below decides whether any metadata
            // is written.
            metaDataDirectory.mkdir();
        }
        /**
         * Create the metadata configuration file
         */
        if (metaDataDirectory.exists()) {
            File metaDataFile = MappingUtil.getMetaDataFile3(metaDataDirectory);
            if (listMappingResourceFiles.size() > 0) {
                Message.print("ProcessUtil", "Create metadata file from first Mapping Resource");
                File file0 = listMappingResourceFiles.get(0);
                MetaDataConfigurationList metaDataConfigurationList = MappingUtil.getMetaDataConfigurationList(file0);
                /**
                 * Set an empty info object
                 */
                InfoObject infoObject = new InfoObject();
                metaDataConfigurationList.setInfoObject(infoObject);
                /**
                 * Save file
                 */
                MappingUtil.saveMetaDataConfiguration(metaDataFile, metaDataConfigurationList);
            } else {
                Message.print("ProcessUtil", "Create empty metadata file");
                MetaDataConfigurationList metaDataConfigurationList = MappingUtil.getMetaDataConfigurationList(metaDataFile);
                MappingUtil.saveMetaDataConfiguration(metaDataFile, metaDataConfigurationList);
            }
        }
    }

    /**
     * Writes an import log entry that records only the bare name of the consolidation file, plus a
     * delivery log entry whose delivery name comes from the properties, both under the same time
     * stamp.
     */
    public static void createLoggingFile(File newOmrFile, String timeStamp, String consolidationFileName, String trajectoryFileName, String pointCloudFileName, Properties properties) throws Exception {
        /**
         * Import log
         */
        String omrFileName = new File(consolidationFileName).getName();
        MappingUtil.writeImportLogObject(newOmrFile, timeStamp, omrFileName, trajectoryFileName, pointCloudFileName);
        /**
         * Delivery log
         */
        String deliveryFileName = ConsolidationParameters.getDeliveryFileName(properties);
        MappingUtil.writeDeliveryLogObject(newOmrFile, timeStamp, deliveryFileName, "");
    }

    /**
     * Reads the old import log from the configuration before anything is written, then links both
     * sides. The new resource records the import trajectory as its export source and copies the
     * old import log if there was one. The configuration resource records the import software file
     * as its export target. A delivery entry with the same time stamp closes the sequence.
     */
    public static void createLoggingFile(File configOmrFile, File newOmrFile, File importTrajectoryFile, File importSoftwareFile, String timeStamp, Properties properties) throws Exception {
        /**
         * Import log from previous settings
         */
        ImportLogObject oldImportLogObject = MappingUtil.getImportLogObject(configOmrFile);
        /**
         * Export log from import trajectory
         */
        MappingUtil.writeExportLogObject(newOmrFile, timeStamp, importTrajectoryFile.getPath(), null);
        /**
         * Import log from import software
         */
        if (oldImportLogObject != null) {
            MappingUtil.writeImportLogObject(newOmrFile, oldImportLogObject);
        }
        /**
         * Export log from import software
         */
        MappingUtil.writeExportLogObject(configOmrFile, timeStamp, null, importSoftwareFile.getPath());
        /**
         * Delivery log
         */
        String deliveryFileName = ConsolidationParameters.getDeliveryFileName(properties);
        MappingUtil.writeDeliveryLogObject(newOmrFile, timeStamp, deliveryFileName, "");
    }

    /**
     * Does nothing for an empty trajectory list. The import log is taken from the parent directory
     * of the first trajectory only. Each run directory is linked both ways: the new run records
     * the run's path, and the run's parent records the new run's OMR file path.
     */
    public static void createLoggingFile(File newRunDirectory, ArrayList<File> listTrajectories, ArrayList<File> listRunDirectories, String timeStamp, Properties properties) throws Exception {
        if (listTrajectories.size() == 0) {
            return;
        }
        Message.print("ProcessUtil", "Create log file from first Mapping Resource");
        File file0 = listTrajectories.get(0);
        File configDirectory = file0.getParentFile();
        ImportLogObject oldImportLogObject = MappingUtil.getImportLogObject(configDirectory);
        /**
         * Export log from import software
         */
        File newOmrFile = MoMaNames.getNewOmrFile(newRunDirectory);
        int ii, size = listRunDirectories.size();
        File directory;
        for (ii = 0; ii < size; ii++) {
            directory = listRunDirectories.get(ii);
            MappingUtil.writeExportLogObject(newRunDirectory, timeStamp, directory.getPath(), null);
            MappingUtil.writeExportLogObject(directory.getParentFile(), timeStamp, null, newOmrFile.getPath());
        }
        if (oldImportLogObject != null) {
            MappingUtil.writeImportLogObject(newRunDirectory, oldImportLogObject);
        }
        /**
         * Delivery log
         */
        String deliveryFileName = ConsolidationParameters.getDeliveryFileName(properties);
        MappingUtil.writeDeliveryLogObject(newRunDirectory, timeStamp, deliveryFileName, "");
    }

    /**
     * Deletes only plain files inside the project's "trajectory_simplified" directory; the
     * directory itself and any sub-directories remain.
     */
    public static void deleteSimplifiedTrajectoryFile(Project project) throws Exception {
        File simplifiedTrajectoryDirectory = new File(project.getProjectDirectory(), "trajectory_simplified");
        if (simplifiedTrajectoryDirectory.exists()) {
            File[] listFiles = simplifiedTrajectoryDirectory.listFiles();
            File file;
            int ii, size = listFiles.length;
            for (ii = 0; ii < size; ii++) {
                file = listFiles[ii];
                if (!file.isDirectory()) {
                    file.delete();
                }
            }
        }
    }

    /**
     * Runs only when the source has a "trajectory_simplified" directory; the target directory is
     * created if missing. In update mode the trajectory is regenerated through
     * SimplifiedTrajectory with a null argument; otherwise ConsolidateSimplifiedTrajectory is used
     * with the value 10.0. A failed mkdir skips both.
     */
    public static void createSimplifiedTrajectoryFile(Project source, Project target, boolean isJustUpdate) throws Exception {
        File sourceSimplifiedTrajectoryDirectory = new File(source.getProjectDirectory(), "trajectory_simplified");
        if (sourceSimplifiedTrajectoryDirectory.exists()) {
            /**
             * Create target directory
             */
            File targetSimplifiedTrajectoryDirectory = new File(target.getProjectDirectory(), sourceSimplifiedTrajectoryDirectory.getName());
            boolean resp = true;
            if (!targetSimplifiedTrajectoryDirectory.exists()) {
                resp = targetSimplifiedTrajectoryDirectory.mkdir();
            }
            if (resp) {
                if (isJustUpdate) {
                    SimplifiedTrajectory.createSimplifiedTrajectory(target, null);
                } else {
                    ConsolidateSimplifiedTrajectory.createSimplifiedTrajectory(target, 10.0);
                }
            }
        }
    }

    /**
     * Deletes only plain files inside the project's "envelope" directory, leaving the directory in
     * place for createEnvelopeFile.
     */
    public static void deleteEnvelopeFile(Project project) throws Exception {
        File envelopeDirectory = new File(project.getProjectDirectory(), "envelope");
        if (envelopeDirectory.exists()) {
            File[] listFiles = envelopeDirectory.listFiles();
            int ii, size = listFiles.length;
            File file;
            for (ii = 0; ii < size; ii++) {
                file = listFiles[ii];
                if (!file.isDirectory()) {
                    file.delete();
                }
            }
        }
    }

    /**
     * Requires the target "envelope" directory not to exist yet, because mkdir must succeed before
     * anything else runs. After target.checkEnvelope(true), if the target envelope.ovf exists, the
     * source's envelope.olg is copied beside it.
     */
    public static void createEnvelopeFile(Project source, Project target) throws Exception {
        File sourceEnvelopeDirectory = new File(source.getProjectDirectory(), "envelope");
        if (sourceEnvelopeDirectory.exists()) {
            /**
             * Create target directory
             */
            File targetEnvelopeDirectory = new File(target.getProjectDirectory(), sourceEnvelopeDirectory.getName());
            boolean resp = targetEnvelopeDirectory.mkdir();
            if (resp) {
                target.checkEnvelope(true);
                File targetEnvelopeFile = new File(targetEnvelopeDirectory, "envelope.ovf");
                if (targetEnvelopeFile.exists()) {
                    File sourceEnvelopeFile = new File(sourceEnvelopeDirectory, "envelope.ovf");
                    File sourceOlgFile = new File(Files.replaceExtension(sourceEnvelopeFile.getPath(), "olg"));
                    if (sourceOlgFile.exists()) {
                        File targetOlgFile = new File(Files.replaceExtension(targetEnvelopeFile.getPath(), "olg"));
                        Files.copyFile(sourceOlgFile, targetOlgFile, null);
                    }
                }
            }
        }
    }

    public static void deleteOrthoDirectory(Project project) {
        File projectDirectory = project.getProjectDirectory();
        OrthoUtils.deleteOrthoDirectory(projectDirectory);
    }

    /**
     * The project directories themselves are passed, not ortho sub-directories; the same pattern
     * holds for the DTM and mesh pairs below.
     */
    public static void createOrthoFile(Project source, Project target) {
        File sourceOrthoDirectory = source.getProjectDirectory();
        File targetOrthoDirectory = target.getProjectDirectory();
        OrthoUtils.copyOrthoDirectory(sourceOrthoDirectory, targetOrthoDirectory);
    }

    public static void deleteDtmDirectory(Project project) {
        File projectDirectory = project.getProjectDirectory();
        DemUtils.deleteDtmDirectory(projectDirectory);
    }

    public static void createDtmFile(Project source, Project target) {
        File sourceDtmDirectory = source.getProjectDirectory();
        File targetDtmDirectory = target.getProjectDirectory();
        DemUtils.copyDtmDirectory(sourceDtmDirectory, targetDtmDirectory);
    }

    public static void deleteMeshDirectory(Project project) {
        File projectDirectory = project.getProjectDirectory();
        MeshMappingUtils.deleteMeshDirectory(projectDirectory);
    }

    public static void createMeshFile(Project source, Project target) {
        File sourceMeshDirectory = source.getProjectDirectory();
        File targetMeshDirectory = target.getProjectDirectory();
        MeshMappingUtils.copyMeshDirectory(sourceMeshDirectory, targetMeshDirectory);
    }

    /**
     * Original and processed images are handled independently: each needs its enabled flag and a
     * type of "copy" or "move". Any other type, such as "process", does nothing here and is left
     * to processImagery. The two boolean arguments select the original set (true, false) or the
     * processed set (false, true).
     */
    public static void createPhotoImages(Project sourcePanoramaProject, Project targetRun, Properties imageProperties, HashMap<String, String> subDirectories, ProgressMonitor monitor) throws Exception {
        /**
         * Image properties
         */
        boolean imageOriginal = ConsolidationParameters.getImageOriginal(imageProperties);
        Message.print("ProcessUtil", "Create original images? " + imageOriginal);

        boolean imageProcessed = ConsolidationParameters.getImageProcessed(imageProperties);
        Message.print("ProcessUtil", "Create processed images? " + imageProcessed);

        String originalProcessType = ConsolidationParameters.getImageOriginalType(imageProperties);
        Message.print("ProcessUtil", "Original type : " + originalProcessType);

        String processedProcessType = ConsolidationParameters.getImageProcessedType(imageProperties);
        Message.print("ProcessUtil", "Processed type : " + processedProcessType);

        if (originalProcessType.equals("copy")) {
            if (imageOriginal) {
                ProcessImageUtil.copyPhotoImages(sourcePanoramaProject, targetRun, subDirectories, true, false, monitor);
            }
        } else if (originalProcessType.equals("move")) {
            if (imageOriginal) {
                ProcessImageUtil.movePhotoImages(sourcePanoramaProject, targetRun, subDirectories, true, false, monitor);
            }
        }
        if (processedProcessType.equals("copy")) {
            if (imageProcessed) {
                ProcessImageUtil.copyPhotoImages(sourcePanoramaProject, targetRun, subDirectories, false, true, monitor);
            }
        } else if (processedProcessType.equals("move")) {
            if (imageProcessed) {
                ProcessImageUtil.movePhotoImages(sourcePanoramaProject, targetRun, subDirectories, false, true, monitor);
            }
        }
    }

    /**
     * The target link file is deleted before the copy, so a stale target never survives; if the
     * configuration has no link file, the target is left untouched.
     */
    public static void setLinkFile(File configDirectory, File newDirectory) throws Exception {
        File linkFile = MappingUtil.getLinkFile(configDirectory);
        if (linkFile.exists()) {
            File newLinkFile = MappingUtil.getLinkFile(newDirectory);
            if (newLinkFile.exists()) {
                newLinkFile.delete();
            }
            Message.print("ProcessUtil", "Copy link.ini : '" + linkFile.getAbsolutePath() + "' to '" + newLinkFile.getAbsolutePath() + "'");
            Files.copyFile(linkFile, newLinkFile, null);
        }
    }
    
    /**
     * A positive check through BlurManager is followed by a lookup of the actual file; the file is
     * copied under the same name only when that lookup returns one, replacing any existing target.
     */
    public static void setBlurFile(File configDirectory, File newDirectory) throws Exception {
        boolean hasBlur = BlurManager.hasConfigurationBlur(new File[]{configDirectory});
        Message.print("ProcessUtil", "Has blur-file : " + hasBlur);
        if (hasBlur) {
            File blurFile = BlurManager.hasConfigurationBlur(null, configDirectory);
            if (blurFile != null) {
                File newBlurFile = new File(newDirectory, blurFile.getName());
                if (newBlurFile.exists()) {
                    newBlurFile.delete();
                }
                Files.copyFile(blurFile, newBlurFile, null);
            }
        }
    }
    
    /**
     * Same two-step pattern as setBlurFile, using EraseManager and its erase configuration file.
     */
    public static void setEraseFile(File configDirectory, File newDirectory) throws Exception {
        boolean hasErase = EraseManager.hasConfigurationErase(new File[]{configDirectory});
        Message.print("ProcessUtil", "Has erase-file : " + hasErase);
        if (hasErase) {
            File eraseFile = EraseManager.hasConfigurationErase(null, configDirectory);
            if (eraseFile != null) {
                File newEraseFile = new File(newDirectory, eraseFile.getName());
                if (newEraseFile.exists()) {
                    newEraseFile.delete();
                }
                Files.copyFile(eraseFile, newEraseFile, null);
            }
        }
    }

    /**
     * Works on the path only and does not touch the disk: returns the same File when the extension
     * already matches, otherwise a new File with the extension replaced.
     */
    public static File checkExtension(File dataSetFile, String format) {
        String path = dataSetFile.getPath();
        boolean hasExtension = Files.hasExtension(path, format);
        if (hasExtension) {
            return dataSetFile;
        } else {
            path = Files.replaceExtension(path, format);
            return new File(path);
        }
    }

    /**
     * Looks for a plain file named exactly "locations.ovt" at the top level; a directory with that
     * name does not count. The directory must be listable, because listFiles returns null
     * otherwise.
     */
    public static boolean checkLocationFile(File directory) {
        File[] listFiles = directory.listFiles();
        int ii, size = listFiles.length;
        File file;
        String fileName;
        for (ii = 0; ii < size; ii++) {
            file = listFiles[ii];
            if (!file.isFile()) {
                continue;
            }
            fileName = file.getName();
            if (fileName.equals("locations.ovt")) {
                return true;
            }
        }
        return false;
    }

    /**
     * Groups location files by the directory's own name, so directories with the same name under
     * different parents share one list. For example, two "cam1" directories give one key with two
     * files. Directories without "locations.ovt" are skipped.
     */
    public static void addLocationFile(File directory, HashMap<String, ArrayList<File>> mapLocationFiles) {
        File locationFile = new File(directory, "locations.ovt");
        if (!locationFile.exists()) {
            return;
        }
        Message.print("ProcessUtil", "Add location file : " + locationFile.getPath());
        String key = directory.getName();
        ArrayList<File> listFiles = mapLocationFiles.get(key);
        if (listFiles == null) {
            ArrayList<File> files = new ArrayList<File>();
            files.add(locationFile);
            mapLocationFiles.put(key, files);
        } else {
            listFiles.add(locationFile);
        }
    }
    
    /**
     * Adds the envelope.ovf of the directory only when it exists, so the list holds existing files
     * only.
     */
    public static void addEnvelopeFile(File directory, ArrayList<File> list) {
        File envelopeFile = new File(directory, "envelope.ovf");
        if (!envelopeFile.exists()) {
            return;
        }
        Message.print("ProcessUtil", "Add envelope file : " + envelopeFile.getPath());
        list.add(envelopeFile);
    }
    
    /**
     * The trajectory file path comes from Project.getTrajectoryFile2; a missing file is skipped.
     */
    public static void addTrajectoryFile(File directory, ArrayList<File> list) {
        File trajectoryFile = Project.getTrajectoryFile2(directory);
        if (!trajectoryFile.exists()) {
            return;
        }
        Message.print("ProcessUtil", "Add trajectory file : " + trajectoryFile.getPath());
        list.add(trajectoryFile);
    }
    
    /**
     * Adds the run's metadata file as resolved by MappingUtil.getMetaDataFile3, only when it
     * exists.
     */
    public static void addMetadataFile(File runDirectory, ArrayList<File> list) {
        File metadataFile = MappingUtil.getMetaDataFile3(runDirectory);
        if (!metadataFile.exists()) {
            return;
        }
        Message.print("ProcessUtil", "Add metadata file : " + metadataFile.getPath());
        list.add(metadataFile);
    }

    /**
     * Adds the run's access log file, only when it exists.
     */
    public static void addLoggingFile(File runDirectory, ArrayList<File> list) {
        File logFile = AccessLog.getLogFile(runDirectory);
        if (!logFile.exists()) {
            return;
        }
        Message.print("ProcessUtil", "Add log file : " + logFile.getPath());
        list.add(logFile);
    }

    /**
     * Only the fixed name "point_cloud.opc" is considered; other OPC files in the directory are
     * not collected.
     */
    public static void addPointcloudFile(File pointcloudDirectory, ArrayList<File> list) {
        File pointcloudFile = new File(pointcloudDirectory, "point_cloud.opc");
        if (!pointcloudFile.exists()) {
            return;
        }
        Message.print("ProcessUtil", "Add point cloud file : " + pointcloudFile.getPath());
        list.add(pointcloudFile);
    }

    /**
     * The .ord beside configFile is copied as the .ord of "trajectory.ovf" in the new directory,
     * whatever configFile is called. Nothing happens if either file or the target directory is
     * missing, or if the target .ord already exists, so an earlier copy is never overwritten.
     */
    public static void createOrdFileTrajectories(File configFile, File newTrajectoryDirectory) throws Exception {
        if (configFile.exists()) {
            String ordFileName = Files.replaceExtension(configFile.getPath(), "ord");
            File ordFile = new File(ordFileName);
            Message.print("ProcessUtil", "Check ord-file : " + ordFile.getPath());
            if (ordFile.exists()) {
                if (newTrajectoryDirectory.exists()) {
                    File trajectoryFile = new File(newTrajectoryDirectory, "trajectory.ovf");
                    String newOrdFileName = Files.replaceExtension(trajectoryFile.getPath(), "ord");
                    File newOrdFile = new File(newOrdFileName);
                    if (!newOrdFile.exists()) {
                        Message.print("ProcessUtil", "Copy ord file '" + ordFile.getPath() + "' to '" + newOrdFile.getPath() + "'");
                        Files.copyFile(ordFile, newOrdFile, null);
                    }
                }
            }
        }
    }

    /**
     * General form of createOrdFileTrajectories: source and target .ord names both come from
     * fileNameBase with the extension replaced. An existing target .ord is kept.
     */
    public static void createOrdFile(File configDirectory, File newTargetDirectory, String fileNameBase) throws Exception {
        if (configDirectory.exists()) {
            File configFile = new File(configDirectory, fileNameBase);
            String ordFileName = Files.replaceExtension(configFile.getPath(), "ord");
            File ordFile = new File(ordFileName);
            Message.print("ProcessUtil", "Check ord-file : " + ordFile.getPath());
            if (ordFile.exists()) {
                if (newTargetDirectory.exists()) {
                    File newTargetFile = new File(newTargetDirectory, fileNameBase);
                    String newOrdFileName = Files.replaceExtension(newTargetFile.getPath(), "ord");
                    File newOrdFile = new File(newOrdFileName);
                    if (!newOrdFile.exists()) {
                        Message.print("ProcessUtil", "Copy ord file '" + ordFile.getPath() + "' to '" + newOrdFile.getPath() + "'");
                        Files.copyFile(ordFile, newOrdFile, null);
                    }
                }
            }
        }
    }

    /**
     * Same rules as createOrdFile for the .olg companion file, without the log line for the
     * existence check.
     */
    public static void createOlgFile(File configDirectory, File newTargetDirectory, String fileNameBase) throws Exception {
        if (configDirectory.exists()) {
            File configFile = new File(configDirectory, fileNameBase);
            String olgFileName = Files.replaceExtension(configFile.getPath(), "olg");
            File olgFile = new File(olgFileName);
            if (olgFile.exists()) {
                if (newTargetDirectory.exists()) {
                    File newTargetFile = new File(newTargetDirectory, fileNameBase);
                    String newOlgFileName = Files.replaceExtension(newTargetFile.getPath(), "olg");
                    File newOlgFile = new File(newOlgFileName);
                    if (!newOlgFile.exists()) {
                        Message.print("ProcessUtil", "Copy olg file '" + olgFile.getPath() + "' to '" + newOlgFile.getPath() + "'");
                        Files.copyFile(olgFile, newOlgFile, null);
                    }
                }
            }
        }
    }

    /**
     * Converts a zero-based index into a three-digit, one-based prefix: 0 gives "001", 9 gives
     * "010", 98 gives "099" and 998 gives "999". From 999 upward the one-based value exceeds three
     * digits and null is returned, so callers must handle null.
     */
    public static String checkPrefix(int index) {
        index += 1;
        if (index < 10) {
            return "00" + index;
        } else if (index < 100) {
            return "0" + index;
        } else if (index < 1000) {
            return "" + index;
        } else {
            return null;
        }
    }

    /**
     * Copies the .ord and then the .olg companion of fileNameBase, each only if it exists in the
     * source and is absent in the target.
     */
    public static void createFiles(File configDirectory, File newTargetDirectory, String fileNameBase) throws Exception {
        /**
         * Create "ord" file
         */
        createOrdFile(configDirectory, newTargetDirectory, fileNameBase);
        /**
         * Create "olg" file
         */
        createOlgFile(configDirectory, newTargetDirectory, fileNameBase);
    }

    /**
     * Converts a dataset into the vector format set in the properties. Nothing happens if the file
     * is missing or already has that extension. The new file gets the same path with the extension
     * replaced. The old file is deleted only when updateAll is false and the write reported no
     * errors; a failed write is logged, not thrown, and the original stays.
     */
    public static void changeVectorExtension(File dataSetFile, Properties properties, boolean updateAll) throws Exception {
        /**
         * Configuration vector extension
         */
        String format = ConsolidationParameters.getVectorFormat(properties);
        if (!dataSetFile.exists()) {
            return;
        } else {
            String path = dataSetFile.getPath();
            boolean hasExtension = Files.hasExtension(path, format);
            if (!hasExtension) {
                /**
                 * Open dataset
                 */
                I_DataSet dataSet = OrbitClientFactory.openDataSet(dataSetFile.getPath());
                /**
                 * We can now write the new resource
                 */
                File newDataSetFile = new File(Files.replaceExtension(dataSetFile.getPath(), format));
                Message.print("ProcessUtil", "Creating new dataset '" + newDataSetFile.getPath() + "'");
                StatusList statusList;
                try {
                    // The dataset is closed in the finally block, so it is released even when
                    // writeDataSet throws.
                    statusList = OrbitClientFactory.writeDataSet(newDataSetFile.getPath(), dataSet);
                } finally {
                    /**
                     * Close dataset
                     */
                    dataSet.close();
                }
                if (statusList.size() == 0) {
                    Message.print("ProcessUtil", "Creating new dataset is successfully");
                } else {
                    Message.print("ProcessUtil", "Error while creating new dataset");
                }
                /**
                 * Delete old file
                 */
                if (!updateAll && statusList.size() == 0) {
                    Message.print("ProcessUtil", "Delete ovt/ovf file : " + dataSetFile.getPath());
                    /**
                     * Release dataset file
                     */
                    FileMonitor.releaseFile(dataSetFile.getPath());
                    boolean ok = FileSystem.deleteFile(dataSetFile.getPath());
                    Message.print("ProcessUtil", "Deleted? " + ok);
                }
            }
        }
    }

    /**
     * Runs only when processed imagery is enabled and its type is "process". The JPEG quality
     * comes from the "quality" property, with 90 as the default given to Numbers.getInteger. Any
     * statuses left in the list afterwards are logged as a count and then cleared, including
     * entries that were already there before the call, so the caller never sees imagery errors in
     * the list.
     */
    public static void processImagery(Project panoramaProject, Properties imageProperties, Properties consolidationProperties, StatusList statuses, ProgressMonitor monitor, String outlierFileName) throws Exception {
        /**
         * Processing imagery?
         */
        boolean imageProcessed = ConsolidationParameters.getImageProcessed(imageProperties);
        Message.print("ProcessUtil", "Processing imagery? " + imageProcessed);
        if (imageProcessed) {
            String processedType = ConsolidationParameters.getImageProcessedType(imageProperties);
            Message.print("ProcessUtil", "Processed type : " + processedType);
            if (processedType.equals("process")) {
                boolean blurProcessing = ConsolidationParameters.getImageProcessedBlurring(imageProperties);
                ProcessUtil.setMonitor(monitor, "Process imagery (apply blurring = " + blurProcessing + ")");
                /**
                 * Get the quality of the image
                 */
                String quality = consolidationProperties.getProperty("quality");
                int qualityValue = Numbers.getInteger(quality, 90);
                ProcessImagery.processAll(panoramaProject, null, new StatusList(), statuses, monitor, blurProcessing, false, null, 0.0, "", outlierFileName, null, qualityValue, 1, null, consolidationProperties);
                /**
                 * Error?
                 */
                if (statuses.size() != 0) {
                    Message.printError("ProcessUtil", "Error while process imagery : " + statuses.size() + "error(s)");
                    statuses.clear();
                }
            }
        }
    }

    /**
     * Same gate, quality handling and clearing of errors as processImagery, but the work goes to
     * ProcessImageryConsolidation together with the run's panorama project.
     */
    public static void processImagerySpecial(Project panoramaProject, Properties imageProperties, Properties consolidationProperties, StatusList statuses, ProgressMonitor monitor, String outlierFileName, Project runPanoramaProject) throws Exception {
        /**
         * Processing imagery?
         */
        boolean imageProcessed = ConsolidationParameters.getImageProcessed(imageProperties);
        Message.print("ProcessUtil", "Processing imagery? " + imageProcessed);
        if (imageProcessed) {
            String processedType = ConsolidationParameters.getImageProcessedType(imageProperties);
            Message.print("ProcessUtil", "Processed type : " + processedType);
            if (processedType.equals("process")) {
                boolean blurProcessing = ConsolidationParameters.getImageProcessedBlurring(imageProperties);
                ProcessUtil.setMonitor(monitor, "Process imagery (apply blurring = " + blurProcessing + ")");
                /**
                 * Get the quality of the image
                 */
                String quality = consolidationProperties.getProperty("quality");
                int qualityValue = Numbers.getInteger(quality, 90);
                ProcessImageryConsolidation.processAll(panoramaProject, runPanoramaProject, new StatusList(), statuses, monitor, blurProcessing, outlierFileName, qualityValue, consolidationProperties);
                /**
                 * Error?
                 */
                if (statuses.size() != 0) {
                    Message.printError("ProcessUtil", "Error while process imagery : " + statuses.size() + "error(s)");
                    statuses.clear();
                }
            }
        }
    }

    /**
     * Always builds a new trajectory skeleton. The three import files are copied only when
     * "import" is created by this call, and "original" is created with its result ignored.
     */
    public static void createNewSubTrajectoryDirectories(File source, File target) throws Exception {
        /**
         * Create import directory
         */
        File sourceImportDirectory = new File(source, "import");
        File targetImportDirectory = new File(target, "import");
        boolean resp = targetImportDirectory.mkdir();
        if (resp) {
            /**
             * Copy import files
             */
            File sourceImportFile1 = new File(sourceImportDirectory, "import_trajectory.ord");
            if (sourceImportFile1.exists()) {
                File targetImportFile1 = new File(targetImportDirectory, sourceImportFile1.getName());
                Files.copyFile(sourceImportFile1, targetImportFile1, new byte[4096]);
            }
            File sourceImportFile2 = new File(sourceImportDirectory, "import_trajectory.csv.import.ini");
            if (sourceImportFile2.exists()) {
                File targetImportFile2 = new File(targetImportDirectory, sourceImportFile2.getName());
                Files.copyFile(sourceImportFile2, targetImportFile2, new byte[4096]);
            }
            File sourceImportFile3 = new File(sourceImportDirectory, "import_trajectory.csv.model.ovf");
            if (sourceImportFile3.exists()) {
                File targetImportFile3 = new File(targetImportDirectory, sourceImportFile3.getName());
                Files.copyFile(sourceImportFile3, targetImportFile3, new byte[4096]);
            }
        }

        /**
         * Create original directory
         */
        File targetOriginalDirectory = new File(target, "original");
        targetOriginalDirectory.mkdir();
    }

    /**
     * The lookup key is the name of the model file's grandparent directory; for
     * ".../runA/sub/locations.ovt" the key is "runA". With no mapped sub-directory, the models are
     * returned unchanged. Otherwise, for each run whose directory has that name, PHOTO_ID is
     * prefixed with the sub-directory and "_", and FILE_NAME with the sub-directory and "/". The
     * models are changed in place, the data set is not closed here, and any exception is logged
     * and turns into a null return.
     */
    public static Model[] createImageSubDirs(File modelFile, HashMap<String, String> mapSubDirectories, ArrayList<Project> listRuns, I_DataSet dataSet) {
        try {
            Model[] models = dataSet.getModels();
            File parentFile = modelFile.getParentFile();
            File grandParentFile = parentFile.getParentFile();
            String fileName = grandParentFile.getName();
            String newDirectory = mapSubDirectories.get(fileName);
            Message.print("ProcessUtil", "- Create image sub directories with name : " + newDirectory);
            if (newDirectory == null) {
                return models;
            }
            /**
             * 1. We find the correct run
             */
            Project runProject;
            for (int ii = 0; ii < listRuns.size(); ii++) {
                runProject = listRuns.get(ii);
                String runName = runProject.getProjectDirectory().getName();
                // Every run with a matching name applies the prefixes again, so two runs with the
                // same directory name would double the prefix.
                if (runName.equals(fileName)) {
                    Message.print("ProcessUtil", "We can update the columns '" + PhotoAttributes.PHOTO_ID.getName() + "' and '" + PhotoAttributes.FILE_NAME.getName() + "'");
                    /**
                     * 2. Update the photo ID and the file name
                     */
                    for (int jj = 0; jj < models.length; jj++) {
                        Model model = models[jj];
                        ModelDefinition modelDefinition = model.getDefinition();
                        /**
                         * Get attribute set and the photo id position in the attribute set
                         */
                        AttributeSetDefinition attributeSetDefinition = modelDefinition.findAttributeSet("Attributes");
                        if (attributeSetDefinition != null) {
                            int nbObjects = model.getObjectCount();
                            Message.print("ProcessUtil", "Number of objects to update : " + nbObjects);
                            int kk;
                            AttributeSet newAttributeSet;
                            SpatialInformationObject object;
                            for (kk = 0; kk < nbObjects; kk++) {
                                object = model.getObject(kk);
                                for (int ll = 0; ll < object.getAttributeSetCount(); ll++) {
                                    newAttributeSet = object.getAttributeSetAt(ll);
                                    /**
                                     * Change photo ID
                                     */
                                    Object objectValue = newAttributeSet.getObject(object, attributeSetDefinition, PhotoAttributes.PHOTO_ID.getName(), null);
                                    if (objectValue != null) {
                                        // For example, sub-directory "002" and photo ID 15 give
                                        // "002_15".
                                        newAttributeSet.setObject(attributeSetDefinition, attributeSetDefinition.indexOf(PhotoAttributes.PHOTO_ID.getName()), newDirectory + "_" + objectValue);
                                    } else {
                                        Message.printWarning("ProcessUtil", "Can't change '" + PhotoAttributes.PHOTO_ID.getName() + "'");
                                    }
                                    /**
                                     * Change file name
                                     */
                                    objectValue = newAttributeSet.getObject(object, attributeSetDefinition, PhotoAttributes.FILE_NAME.getName(), null);
                                    if (objectValue != null) {
                                        // For example, sub-directory "002" and file "img.jpg" give
                                        // "002/img.jpg".
                                        newAttributeSet.setObject(attributeSetDefinition, attributeSetDefinition.indexOf(PhotoAttributes.FILE_NAME.getName()), newDirectory + "/" + objectValue);
                                    } else {
                                        Message.printWarning("ProcessUtil", "Can't change '" + PhotoAttributes.FILE_NAME.getName() + "'");
                                    }
                                }
                            }
                        }
                    }
                }
            }
            return models;
        } catch (Exception ex) {
            Message.printError("ProcessUtil", ex, "Error while create image sub dirs.");
            return null;
        }
    }

    /**
     * Clips a dataset in place: the file is renamed to a "memory_" copy in the same folder, read
     * back through a clipping modification and written under the original name. Nothing happens if
     * the file is missing or crsCode is null. The copy is deleted only after an error-free write,
     * so after a write with errors both files remain. On an exception the new file is deleted and
     * the copy renamed back.
     */
    public static void clippingDataSetFile(File dataSetFile, String crsCode, SpatialArea selectionArea, ProgressMonitor monitor) {
        File memoryFile = null;
        try {
            if (!dataSetFile.exists()) {
                return;
            } else if (crsCode == null) {
                Message.print("ProcessUtil", "Clipping CRS is 'null'");
                return;
            }
            // The file is released before the rename, because a file still held open may fail to
            // rename.
            releaseFile(dataSetFile);
            String fileName = dataSetFile.getPath();

            Message.print("ProcessUtil", "Clipping dataset file '" + fileName + "' with CRS '" + crsCode + "'");

            String[] split3 = Files.split3(fileName);
            // The copy name is built from the three parts that Files.split3 returns, with
            // "memory_" placed before the middle part.
            String memoryFileName = split3[0] + "/memory_" + split3[1] + split3[2];
            memoryFile = new File(memoryFileName);

            Message.print("ProcessUtil", "Rename file '" + dataSetFile.getPath() + "' to '" + memoryFile.getPath() + "'");

            boolean resp = dataSetFile.renameTo(memoryFile);
            // If the rename fails, the source is left as it was and the method returns without
            // clipping.
            if (!resp) {
                Message.printError("ProcessUtil", "Can't rename source file");
                return;
            }

            StatusList statusList;
            //area
            SpatialArea cloneArea;
            // selectionArea is given in CRS "4326"; it is transformed to crsCode only when the
            // codes differ, and otherwise copied.
            if (!crsCode.equals("4326")) {
                cloneArea = (SpatialArea) (Object) selectionArea.transformCRS("4326", crsCode);
            } else {
                cloneArea = (SpatialArea) (Object) selectionArea.copy();
            }

            //clip            
            ClipByArea modification = new ClipByArea(cloneArea);
            ModificationList modificationList = new ModificationList();
            modificationList.add(modification);
            I_DataSet dataSet = OrbitClientFactory.openDataSet(memoryFile.getPath());
            try {
                ModifiedDataSet modifiedDataSet = new ModifiedDataSet(dataSet, modificationList);
                WrapperStreamDataSet streamDataSet = new WrapperStreamDataSet(modifiedDataSet);
                // The modified dataset is streamed while it is written, and the underlying dataset
                // is closed in the finally block whether or not the write succeeds.
                statusList = OrbitClientFactory.writeDataSet(fileName, streamDataSet);
            } finally {
                dataSet.close();
            }
            if (statusList.size() == 0) {
                Message.print("ProcessUtil", "Creating clipping dataset is successfully");
            } else {
                Message.printError("ProcessUtil", "Error while creating clipping dataset");
            }
            // The working copy is removed only when the write reported no errors.
            if (statusList.size() == 0 && memoryFile.exists()) {
                memoryFile.delete();
            }
        } catch (Exception ex) {
            Message.printError("ProcessUtil", ex, "Error while clipping dataset file");
            // The source is renamed back, so the dataset stays under its own name.
            if (memoryFile != null && memoryFile.exists()) {
                releaseFile(dataSetFile);
                dataSetFile.delete();
                memoryFile.renameTo(dataSetFile);
            }
        }
    }

    /**
     * Uses the same rename-and-rewrite approach as clippingDataSetFile for a point cloud. The area
     * is turned into an AWT Area and applied through an AreaClipProvider, and the result is
     * written under the original name with empty write options. Exceptions are only logged; this
     * method has no branch that renames the copy back.
     */
    public static void clippingPointCloud(File pointcloudFile, String crsCode, SpatialArea selectionArea, ProgressMonitor monitor) {
        try {
            if (!pointcloudFile.exists()) {
                return;
            }
            releaseFile(pointcloudFile);
            String fileName = pointcloudFile.getPath();

            Message.print("ProcessUtil", "Clipping point cloud '" + fileName + "' with CRS '" + crsCode + "'");

            String[] split3 = Files.split3(fileName);
            String memoryFileName = split3[0] + "/memory_" + split3[1] + split3[2];
            File memoryFile = new File(memoryFileName);

            Message.print("ProcessUtil", "Rename file '" + pointcloudFile.getPath() + "' to '" + memoryFile.getPath() + "'");

            boolean resp = pointcloudFile.renameTo(memoryFile);
            if (!resp) {
                Message.print("ProcessUtil", "Can't rename source point cloud");
                return;
            }
            //create default read request
            ReadRequest defaultRequest = new ReadRequest();
            //create standard provider
            PointCloudProvider stdProvider = StandardProvider.create(memoryFileName, defaultRequest);
            SpatialObject cloneArea;
            if (!crsCode.equals("4326")) {
                cloneArea = selectionArea.transformCRS("4326", crsCode);
            } else {
                cloneArea = selectionArea.copy();
            }
            // The clip uses the exact outline of the area path, not only its bounding box.
            Area osmArea = new Area(cloneArea.getPath());
            //create clip provider
            AreaClipProvider clipProvider = new AreaClipProvider(stdProvider, osmArea);
            /**
             * Get write options
             */
            Properties writeOptions = new Properties();
            try {
                StandardWriters.writeFile(fileName, crsCode, clipProvider, writeOptions, monitor);
            } finally {
                // Both providers are closed in the finally block, clipping provider first, so the
                // copy is released before the delete attempt below.
                clipProvider.close();
                stdProvider.close();
            }
            if (memoryFile.exists()) {
                memoryFile.delete();
            }
        } catch (Exception ex) {
            Message.printError("ProcessUtil", ex, "Error while clipping point cloud");
        }
    }

    /**
     * Returns null for a null or empty file list, and for any exception. The read request is
     * filtered by the bounding rectangle of the area, not its exact outline, so points inside the
     * rectangle but outside the polygon are still delivered. The open provider is handed to the
     * caller and nothing here closes it.
     */
    public static PointCloudProvider getClippingPointCloudProvider(String[] fileNames, String crsCode, SpatialArea selectionArea) {
        try {
            if (fileNames == null || fileNames.length == 0) {
                return null;
            }
            SpatialObject cloneArea;
            if (!crsCode.equals("4326")) {
                cloneArea = selectionArea.transformCRS("4326", crsCode);
            } else {
                cloneArea = selectionArea.copy();
            }
            Area osmArea = new Area(cloneArea.getPath());
            //create default read request
            ReadRequest defaultRequest = ReadRequest.getGeometryAndAttributes();
            Rectangle2D.Double rect2d = (Rectangle2D.Double) osmArea.getBounds2D();
            defaultRequest.setAreaFilter(rect2d);
            //create standard provider
            PointCloudProvider stdProvider = StandardProvider.create(fileNames, defaultRequest);
            return stdProvider;
        } catch (Exception ex) {
            Message.printError("ProcessUtil", ex, "Error while get clipping point cloud provider");
            return null;
        }
    }
}
