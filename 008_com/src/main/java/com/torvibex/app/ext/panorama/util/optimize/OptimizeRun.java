/*
 * Scans a local project's directory for source data that has not been converted yet, and turns
 * each pending import or creation into an OptimizeObject with a type string, source format, source
 * files and a first-action flag. startOptimizeRun sends those objects by type string to the
 * matching importer or builder, adding failure texts to a shared error list. optimizeRun builds
 * the list once and runs it in two passes: first-action objects first, then the rest on a freshly
 * reloaded project. The type strings set in getOptimizeObjects must match those tested in
 * startOptimizeRun, or an object is passed over without any action.
 */
package com.torvibex.app.ext.panorama.util.optimize;

import com.torvibex.app.ext.mapping.model.CameraAttributes;
import com.torvibex.app.ext.mapping.util.MappingFileUtil;
import com.torvibex.app.ext.mapping.util.MappingUtil;
import com.torvibex.app.ext.mapping.util.dem.DemUtils;
import com.torvibex.app.ext.panorama.project.Project;
import com.torvibex.app.ext.panorama.project.ProjectChecks;
import com.torvibex.app.ext.panorama.project.local.LocalProject;
import com.torvibex.app.ext.panorama.project.local.wizard.ImportPhotoPositions2;
import com.torvibex.app.ext.panorama.project.local.wizard.ImportPointCloud2;
import com.torvibex.app.ext.panorama.project.local.wizard.ImportTrajectoryStep2;
import com.torvibex.app.ext.panorama.service.ServerProject;
import com.torvibex.app.ext.panorama.trajectory.SimplifiedTrajectory;
import com.torvibex.app.ext.panorama.util.annotation.AnnotationManager;
import com.torvibex.app.ext.panorama.util.blurring.BlurEraseActions;
import com.torvibex.app.ext.panorama.util.detection.PixelsManager;
import com.torvibex.app.ext.panorama.util.mesh.MeshMappingUtils;
import com.torvibex.app.ext.panorama.util.ortho.OrthoUtils;
import com.torvibex.app.ext.panorama.util.segmentation.SegmentationManager;
import com.torvibex.detection.detector.annotations.AnnotationUtil;
import com.torvibex.detection.detector.dataset.AnnotatedDataSet;
import com.torvibex.orbitx.pointcloud.format.e57.ExportImages;
import com.torvibex.tool.Files;
import com.torvibex.tool.argument.Arguments;
import com.torvibex.tool.image.ImageFormat;
import com.torvibex.tool.image.ImageReadManager;
import com.torvibex.tool.io.FileSystem;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.progress.ProgressMonitor;
import com.torvibex.tool.start.Start;
import com.torvibex.tool.status.Code;
import com.torvibex.tool.status.StatusList;

import java.io.File;
import java.util.ArrayList;
import java.util.Properties;

/**
 * Detects and runs the pending import and creation actions of a Mapping Resource
 *
 */
public final class OptimizeRun {

    /*-------------*/
    /* Constructor */
    /*-------------*/

    /**
     * Do not use constructor
     */
    private OptimizeRun() {
    }

    /*--------*/
    /* Method */
    /*--------*/

    /**
     * Return true if the type of optimize object is 'mesh'
     *
     * @param oo OptimizeObject
     * @return true if the type of action is 'mesh'
     */
    public static boolean isTypeMesh(OptimizeObject oo) {
        // The comparison is exact and case-sensitive, so it matches only the "mesh" type string
        // that getOptimizeObjects gives to mesh import objects.
        return oo.getType().equals("mesh");
    }

    /**
     * Find matching file extension
     *
     * @param files      Files
     * @param extensions Extensions to check
     * @return Matching file extension (null if none)
     */
    private static String findMatchingExtension(String[] files, String[] extensions) {
        // An empty listing gives null at once, and callers read null as nothing to import.
        if (files.length == 0) {
            return null;
        }
        // Extensions are tried in list order and each one is checked against every file, so the
        // list order sets priority, not the file order. With files "a.txt" and "b.las" and the
        // point cloud list, ".las" is returned because it comes before ".txt".
        for (int i = 0; i < extensions.length; i++) {
            String extension = extensions[i].toLowerCase();
            for (int ii = 0; ii < files.length; ii++) {
                File file = new File(files[ii]);
                // Directories in the listing are skipped, so a folder whose name ends in an
                // extension is never taken as a source file.
                if (file.isDirectory()) {
                    continue;
                }
                String path = file.getPath();
                // The path is lowercased and so is the extension, so "SCAN.LAS" matches ".las".
                // The value returned is the lowercased extension, not the file's own spelling.
                if (path.toLowerCase().endsWith(extension)) {
                    return extension;
                }
            }
        }
        return null;
    }

    /**
     * Create optimize object from files
     *
     * @param type        Type
     * @param firstAction First action
     * @param files       Files
     * @param extension   File extension
     * @param checkFiles  Check if one file at least
     * @return Optimize object
     */
    private static OptimizeObject createObjectFromFiles(String type, boolean firstAction, String[] files,
                                                        String extension, boolean checkFiles) {
        // A null extension means no candidate was found earlier, so no object is built.
        if (extension == null) {
            return null;
        }
        OptimizeObject oo = new OptimizeObject(type, extension, firstAction);
        // Collects every non-directory entry whose lowercased path ends with the extension. The
        // extension is compared as given, so an extension holding capitals would match no file at
        // all.
        for (int i = 0; i < files.length; i++) {
            File file = new File(files[i]);
            if (file.isDirectory()) {
                continue;
            }
            String path = file.getPath();
            if (path.toLowerCase().endsWith(extension)) {
                oo.addFile(file);
            }
        }
        // With checking off, the object is returned even when no file matched, and its file
        // counter is hidden. createObjectForExtension uses this for non-E57 imagery.
        if (!checkFiles) {
            oo.setShowFileCounter(false);
            return oo;
        }
        // With checking on, an object with no matched file is dropped by returning null.
        if (oo.hasFiles()) {
            return oo;
        } else {
            return null;
        }
    }

    /**
     * Create optimize object for point cloud files
     *
     * @param type        Type
     * @param firstAction First action
     * @param pcDir       Point cloud file directory
     * @return Optimize object (null if none)
     */
    private static OptimizeObject createPointCloudObject(String type, boolean firstAction, File pcDir) {
        // Check if point cloud directory exists
        if (!pcDir.exists()) {
            // A missing source folder, or a path that is not a folder, means there is nothing to
            // import.
            return null;
        }
        // Check if it is a directory
        if (!pcDir.isDirectory()) {
            return null;
        }
        // Possible source point cloud extensions
        String[] extensions = {
            ".las",
            ".pod",
            ".laz",
            ".e57",
            ".txt",
            ".ply"
        };
        // Find files (with extensions)
        String[] files = Files.listFiles(MappingUtil.checkLinkDirectory(pcDir, true),
            null, true);
        // Find matching extension
        String extension = findMatchingExtension(files, extensions);
        // The extension picked by priority order (".las" first, ".ply" last) fixes the one format
        // that is imported. With a folder holding "x.laz" and "y.e57", only the ".laz" files go
        // into the object. The logged value is null when nothing matched, and
        // createObjectFromFiles then returns null.
        Message.print("OptimizeRun", "Point cloud extension to use = " + extension);
        // Create optimize object
        return createObjectFromFiles(type, true, files, extension, true);
    }

    /**
     * Find photo file extension
     *
     * @param originalDir Original directory
     * @param project     Mapping Resource
     * @return File extension (null if none)
     */
    private static String findPhotoExtension(File originalDir, Project project) {
        // Gives null only when the original directory is missing or is not a directory.
        if (!originalDir.exists()) {
            return null;
        }
        if (!originalDir.isDirectory()) {
            return null;
        }
        // Possible source photo extensions
        String photoFileExtension = project.getPhotoFileExtension();
        // The project's own photo extension is tried before ".e57", so a folder holding both kinds
        // is treated as ordinary photos.
        String[] extensions = {
            photoFileExtension,
            ".e57"
        };
        // Find files (with extensions)
        String[] sourceFiles = Files.listFiles(MappingUtil.checkLinkDirectory(originalDir, true),
            null, true);
        // Find matching extension
        String extension = findMatchingExtension(sourceFiles, extensions);
        // With no match, the project's photo extension is still returned. Past the directory
        // checks, the result is null only if the project gives no photo extension. Whether
        // anything is imported is then decided by createObjectForExtension.
        if (extension == null) {
            // Fall back to the project's photo extension
            extension = photoFileExtension;
        }
        return extension;
    }

    /**
     * Create optimize object for imagery
     *
     * @param type        Type
     * @param firstAction First action
     * @param originalDir Original directory
     * @param extension   File extension
     * @return Optimize object (null if none)
     */
    private static OptimizeObject createObjectForExtension(String type, boolean firstAction, File originalDir,
                                                           String extension) {
        // Check if original directory exists
        if (!originalDir.exists()) {
            // The extension must be non-null because equalsIgnoreCase is called on it;
            // getOptimizeObjects checks this before calling. Only ".e57" turns on the file check,
            // so other photo formats give an object even when no file of that format is present.
            return null;
        }
        // Check if it is a directory
        if (!originalDir.isDirectory()) {
            return null;
        }
        // Create optimize object with original files
        return createObjectFromFiles(type, true,
            Files.listFiles(MappingUtil.checkLinkDirectory(originalDir, true),
                null, true),
            extension, extension.equalsIgnoreCase(".e57"));
    }

    /**
     * Create optimize object from first matching files
     *
     * @param type        Type
     * @param firstAction First action
     * @param originalDir Original directory
     * @param extensions  Possible file extensions
     * @return Optimize object (null if none)
     */
    private static OptimizeObject createObjectFromFirstMatch(String type, boolean firstAction,
                                                             File originalDir, String[] extensions) {
        // Check if original directory exists
        if (!originalDir.exists()) {
            return null;
        }
        // Check if it is a directory
        if (!originalDir.isDirectory()) {
            return null;
        }
        // Find first matching file
        // Only one optimize object will be found
        OptimizeObject oo = null;
        // Only the folder's direct entries are read, because File.listFiles does not recurse. The
        // folder is not passed through MappingUtil.checkLinkDirectory here.
        File[] files = originalDir.listFiles();
        // The first file, in the order listFiles returns, whose lowercased name ends with any of
        // the extensions becomes the object's only file. File.listFiles gives no order, so with
        // "a.csv" and "b.xml" both present, either may be picked.
        for (int i = 0; i < files.length; i++) {
            File file = files[i];
            if (file.isDirectory()) {
                continue;
            }
            String path = file.getPath();
            for (int ii = 0; ii < extensions.length; ii++) {
                String extension = extensions[ii].toLowerCase();
                if (path.toLowerCase().endsWith(extension)) {
                    oo = new OptimizeObject(type, extension, true);
                    oo.addFile(file);
                    break;
                }
            }
            // The inner break leaves the extension loop and this check stops the file loop, so
            // exactly one file is ever added.
            if (oo != null) {
                break;
            }
        }
        // No entry matched any extension, so there is nothing to import.
        if (oo == null) {
            return null;
        }
        if (oo.hasFiles()) {
            return oo;
        } else {
            return null;
        }
    }

    /**
     * Create optimize object from matching files
     *
     * @param type        Type
     * @param firstAction First action
     * @param originalDir Original source directory
     * @param extensions  Possible file extensions
     * @return Optimize object (null if none)
     */
    private static OptimizeObject createObjectFromMatchingFiles(String type, boolean firstAction,
                                                                File originalDir, String[] extensions) {
        // Check if original directory exists
        if (!originalDir.exists()) {
            return null;
        }
        // Check if it is a directory
        if (!originalDir.isDirectory()) {
            return null;
        }
        // Find matching files
        OptimizeObject oo = null;
        // Direct entries only, read without link resolution, as in createObjectFromFirstMatch.
        File[] files = originalDir.listFiles();
        for (int i = 0; i < files.length; i++) {
            File file = files[i];
            if (file.isDirectory()) {
                continue;
            }
            String path = file.getPath();
            // Once an object exists, its source format acts as a filter, so files of other allowed
            // formats are never mixed in. With ".csv" and ".xml" allowed and a listing of "a.xml,
            // b.csv, c.xml", the format becomes ".xml", the object holds a.xml and c.xml, and
            // b.csv is ignored.
            if (oo != null) {
                if (path.toLowerCase().endsWith(oo.getSourceFormat())) {
                    oo.addFile(file);
                }
            } else {
                // Entries before the first match are not looked at again. The object is created
                // with firstAction false, so it runs in the second pass.
                for (int e = 0; e < extensions.length; e++) {
                    String extension = extensions[e].toLowerCase();
                    if (path.toLowerCase().endsWith(extension)) {
                        oo = new OptimizeObject(type, extension, false);
                        oo.addFile(file);
                    }
                }
            }
        }
        if (oo == null) {
            return null;
        }
        if (oo.hasFiles()) {
            return oo;
        } else {
            return null;
        }
    }

    /**
     * Get image extensions
     *
     * @return Image extensions
     */
    private static String[] getImageExtensions() {
        // Builds the accepted list from every format ImageReadManager can read. Each becomes a
        // trimmed, lowercased name with a leading dot, so " TIF" becomes ".tif", which matches the
        // lowercased paths compared in createObjectFromFirstMatch.
        ImageFormat[] imageFormats = ImageReadManager.getAllFormats();
        String[] extensions = new String[imageFormats.length];
        for (int i = 0; i < imageFormats.length; i++) {
            ImageFormat imageFormat = imageFormats[i];
            extensions[i] = "." + imageFormat.getFileExtension().trim().toLowerCase();
        }
        return extensions;
    }

    /**
     * Check if optimize objects exist
     *
     * @param project Mapping Resource
     * @return Result of check
     */
    public static boolean hasOptimizeObjects(Project project) {
        // Runs the full directory scan on every call, so it costs as much as getOptimizeObjects.
        OptimizeObject[] objects = getOptimizeObjects(project);
        if (objects.length == 0) {
            return false;
        } else if (objects.length == 1) {
            OptimizeObject oo = objects[0];
            if (oo.getType().equals("simplified trajectory")) {
                return false;
            } else {
                return true;
            }
        } else {
            return true;
        }
    }

    /**
     * Get necessary action objects
     * <p>
     * Optimize Mapping Resource:
     * - Import point cloud
     * - Import trajectory
     * - Import imagery
     * - Import DTM
     * - Import ortho
     * - Import mesh
     * - Create simplified trajectory
     * - Create envelope
     * - Create metadata
     * - Import annotations
     *
     * @param project Project
     * @return Necessary action objects
     */
    public static OptimizeObject[] getOptimizeObjects(Project project) {
        // List order follows the checks below, and startOptimizeRun handles objects in this order
        // within each pass.
        ArrayList<OptimizeObject> objects = new ArrayList<OptimizeObject>();
        try {
            // A null, non-local, version 1 or directory-less project gives an empty array, meaning
            // there is nothing to do.
            if (project == null) {
                return new OptimizeObject[0];
            }
            // Initialize
            if (!(project.getType() instanceof LocalProject)) {
                return new OptimizeObject[0];
            }
            Message.print("OptimizeRun", "Mapping Resource '" + project.getName() + "' with version = " +
                project.getVersion());
            if (project.isVersion1()) {
                return new OptimizeObject[0];
            }
            File projectDir = project.getProjectDirectory();
            if (!projectDir.exists()) {
                return new OptimizeObject[0];
            }

            // Test to do

            File pcFile = project.getExistingPointCloudFile();
            // The point cloud is offered only while the project has no existing point cloud file.
            // Sources are searched in the "original" folder under the point cloud directory.
            if (pcFile == null) {
                File pcDir = project.getPointCloudFileDirectory();
                OptimizeObject oo = createPointCloudObject("point cloud", true, new File(pcDir, "original"));
                if (oo != null) {
                    oo.setDescription("Import Point Cloud");
                    objects.add(oo);
                }
            }
            File trajectoryFile = Project.getTrajectoryFile(projectDir);
            // Trajectory import is needed only while the converted trajectory file is missing.
            if (!trajectoryFile.exists()) {
                String trajectoryCSVFile = Project.getImportTrajectoryCSVFileName();
                File file = new File(projectDir, trajectoryCSVFile);
                // A CSV named by Project.getImportTrajectoryCSVFileName in the project directory
                // is used first, ahead of anything in the trajectory's "original" folder.
                if (file.exists()) {
                    // The source format is a dot put in front of whatever Files.getExtension
                    // returns for the file path.
                    OptimizeObject oo = new OptimizeObject("trajectory",
                        "." + Files.getExtension(file.getPath()), true);
                    oo.addFile(file);
                    oo.setDescription("Import Trajectory");
                    objects.add(oo);
                } else {
                    // Otherwise, the first ".csv" or ".xml" file directly inside "original", next
                    // to the trajectory file, is taken. Both branches store exactly one file,
                    // which startOptimizeRun reads as sourceFiles[0].
                    File trajectoryDir = trajectoryFile.getParentFile();
                    OptimizeObject oo = createObjectFromFirstMatch("trajectory", true,
                        new File(trajectoryDir, "original"), new String[]{".csv", ".xml"});
                    if (oo != null) {
                        oo.setDescription("Import Trajectory");
                        objects.add(oo);
                    }
                }
            }
            // Each image type directory is checked on its own. One with no "locations.ovt" is
            // taken as not yet imported.
            ArrayList<File> imageTypeDirs = MappingUtil.getImageTypeDirectories(projectDir);
            for (int i = 0; i < imageTypeDirs.size(); i++) {
                File imageTypeDir = imageTypeDirs.get(i);
                File file = new File(imageTypeDir, "locations.ovt");
                if (!file.exists()) {
                    File originalDir = new File(imageTypeDir, "original");
                    String extension = findPhotoExtension(originalDir, project);
                    Message.print("OptimizeRun", "Imagery extension to use = " + extension);
                    if (extension != null) {
                        // E57 export writes its own image locations file in startOptimizeRun, so
                        // no import CSV is required here. createObjectForExtension still drops the
                        // object when no ".e57" file is found.
                        if (extension.equalsIgnoreCase(".e57")) {
                            OptimizeObject oo = createObjectForExtension("imagery", true, originalDir, extension);
                            if (oo != null) {
                                oo.setDescription("Import Imagery '" + imageTypeDir.getName() + "'");
                                // The directory name is stored as the object name, and
                                // startOptimizeRun reads it back as the camera identifier.
                                oo.setName(imageTypeDir.getName());
                                objects.add(oo);
                            }
                        } else {
                            // Other photo formats are offered only when
                            // "import/import_locations.csv" exists. The object is returned even if
                            // no photo of that extension is present, in which case its file
                            // counter is hidden.
                            File importDir = new File(imageTypeDir, "import");
                            File csvFile = new File(importDir, "import_locations.csv");
                            if (csvFile.exists()) {
                                OptimizeObject oo = createObjectForExtension("imagery", true, originalDir, extension);
                                if (oo != null) {
                                    oo.setDescription("Import Imagery '" + imageTypeDir.getName() + "'");
                                    oo.setName(imageTypeDir.getName());
                                    objects.add(oo);
                                }
                            }
                        }
                    }
                }
            }
            // DTM import is offered when the DTM directory exists but DemUtils finds no OMI file.
            // The source is the first readable-image file in "original", but the import step
            // itself works only from the project directory.
            File dtmDir = DemUtils.getDtmDirectory(projectDir);
            if (dtmDir.exists()) {
                String dtmFile = DemUtils.getFileDtmOMI(projectDir.getAbsolutePath());
                if (dtmFile == null) {
                    OptimizeObject oo = createObjectFromFirstMatch("dtm", true,
                        new File(dtmDir, "original"), getImageExtensions());
                    if (oo != null) {
                        oo.setDescription("Import DTM");
                        objects.add(oo);
                    }
                }
            }
            // Ortho follows the same pattern, keyed on the ortho file being absent.
            File orthoDir = OrthoUtils.getOrthoDirectory(projectDir);
            if (orthoDir.exists()) {
                File orthoFile = OrthoUtils.getOrthoFile(orthoDir);
                if (!orthoFile.exists()) {
                    OptimizeObject oo = createObjectFromFirstMatch("ortho", true,
                        new File(orthoDir, "original"), getImageExtensions());
                    if (oo != null) {
                        oo.setDescription("Import Ortho");
                        objects.add(oo);
                    }
                }
            }
            File meshDir = MeshMappingUtils.getMeshDirectory(projectDir);
            if (meshDir.exists()) {
                // When a W3SM file exists, missing files are listed only if
                // checkJsonFileWithMeshFile returns a JSON file. The JSON path is then fetched
                // again from getMeshJsonFile before missing files are listed with the flag true.
                File w3smFile = MeshMappingUtils.getW3smFile(meshDir);
                if (w3smFile != null) {
                    File meshJsonFile = MeshMappingUtils.checkJsonFileWithMeshFile(w3smFile);
                    if (meshJsonFile != null) {
                        meshJsonFile = MeshMappingUtils.getMeshJsonFile(meshDir);
                        ArrayList<File> files = MeshMappingUtils.getMissingFiles(meshJsonFile.getAbsolutePath(),
                            true);
                        if (files.size() > 0) {
                            // The mesh object has no source format. Its files are those
                            // getMissingFiles reports, and it is offered only when at least one is
                            // reported.
                            OptimizeObject oo = new OptimizeObject("mesh", null, true);
                            for (int i = 0; i < files.size(); i++) {
                                oo.addFile(files.get(i));
                            }
                            oo.setDescription("Import Mesh");
                            objects.add(oo);
                        }
                    }
                } else {
                    // With no W3SM file, checkJsonFileWithMeshDir runs first. The JSON file is
                    // then fetched again and used only if it exists, and missing files are listed
                    // with the flag false.
                    MeshMappingUtils.checkJsonFileWithMeshDir(meshDir);
                    File meshJsonFile = MeshMappingUtils.getMeshJsonFile(meshDir);
                    if (meshJsonFile.exists()) {
                        ArrayList<File> files = MeshMappingUtils.getMissingFiles(meshJsonFile.getAbsolutePath(),
                            false);
                        if (files.size() > 0) {
                            OptimizeObject oo = new OptimizeObject("mesh", null, true);
                            for (int i = 0; i < files.size(); i++) {
                                oo.addFile(files.get(i));
                            }
                            oo.setDescription("Import Mesh");
                            objects.add(oo);
                        }
                    }
                }
            }
            // The simplified trajectory is created only when its directory already exists without
            // "trajectory_simplified.ovt". It is a second-pass action because its first-action
            // flag is false.
            File simplifiedTrajectoryDir = new File(projectDir, "trajectory_simplified");
            if (simplifiedTrajectoryDir.exists()) {
                File simplifiedTrajectoryFile =
                    new File(simplifiedTrajectoryDir, "trajectory_simplified.ovt");
                if (!simplifiedTrajectoryFile.exists()) {
                    OptimizeObject oo = new OptimizeObject("simplified trajectory", null, false);
                    oo.setDescription("Create Simplified Trajectory");
                    objects.add(oo);
                }
            }
            File env = project.getEnvelopeFile();
            // An envelope is asked for whenever the project reports no envelope file. No folder
            // check guards this case.
            if (env == null) {
                OptimizeObject oo = new OptimizeObject("envelope", null, false);
                oo.setDescription("Create Envelope");
                objects.add(oo);
            }
            File metaDataDir = MappingUtil.getMetaDataDirectory(projectDir);
            if (metaDataDir.exists()) {
                // Metadata creation is offered only when the metadata directory exists and the
                // file named by getMetaDataFile2 is missing.
                File metaDataFile = MappingUtil.getMetaDataFile2(metaDataDir);
                if (!metaDataFile.exists()) {
                    OptimizeObject oo = new OptimizeObject("metadata", null, false);
                    oo.setDescription("Create Metadata");
                    objects.add(oo);
                }
            }
            // Annotation import needs three things: an annotations directory, an import INI file
            // to use, and no annotations file yet.
            File annotationsDir = AnnotationUtil.hasAnnotationsDirectory(projectDir);
            if (annotationsDir != null) {
                if (AnnotationUtil.hasImportIniFileToUse(annotationsDir)) {
                    File annotationsFile = AnnotationUtil.hasAnnotationsFile(annotationsDir);
                    if (annotationsFile == null) {
                        File originalDir = new File(annotationsDir, "original");
                        // The engine picks the accepted formats. Both Insight engines read ".xml"
                        // only, and any other engine reads ".csv" or ".xml". Whichever format is
                        // found first fixes the object's format, and the description differs only
                        // for segmentation.
                        String engine = AnnotationUtil.getEngine(projectDir);
                        if (AnnotationUtil.isEngineInsight(engine)) {
                            OptimizeObject oo = createObjectFromMatchingFiles("annotations", false, originalDir,
                                new String[]{".xml"});
                            if (oo != null) {
                                oo.setDescription("Import Image Annotations");
                                objects.add(oo);
                            }
                        } else if (AnnotationUtil.isEngineInsightSegmentation(engine)) {
                            OptimizeObject oo = createObjectFromMatchingFiles("annotations", false, originalDir,
                                new String[]{".xml"});
                            if (oo != null) {
                                oo.setDescription("Import Segmentations");
                                objects.add(oo);
                            }
                        } else {
                            OptimizeObject oo = createObjectFromMatchingFiles("annotations", false, originalDir,
                                new String[]{".csv", ".xml"});
                            if (oo != null) {
                                oo.setDescription("Import Image Annotations");
                                objects.add(oo);
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Any exception ends the scan, but the objects gathered so far are still returned. A
            // failure midway therefore gives a partial list, not an empty one.
            Message.printError("OptimizeRun", e, "Error while get optimize objects.");
        }
        OptimizeObject[] possibleOptimizeObjects = new OptimizeObject[objects.size()];
        // The array is sized to the list, so an empty list gives a zero-length array, never null.
        objects.toArray(possibleOptimizeObjects);
        return possibleOptimizeObjects;
    }

    /**
     * Start optimize run
     *
     * @param pathExtensionDir          Path extension directory
     * @param performFirstMeshingAction Perform first and meshing action
     * @param project                   Mapping Resource
     * @param objects                   Optimize objects
     * @param errorMessages             Error messages
     * @param pm                        Progress monitor
     */
    public static void startOptimizeRun(File pathExtensionDir, boolean performFirstMeshingAction, Project project,
                                        OptimizeObject[] objects, ArrayList<String> errorMessages, ProgressMonitor pm) {
        try {
            // Initialize
            File projectDir = project.getProjectDirectory();
            Message.print("OptimizeRun", "Project directory : " + projectDir.getAbsolutePath());
            Message.print("OptimizeRun", "Number of optimize actions : " + objects.length +
                " (do-first-actions=" + performFirstMeshingAction + ")");
            // Process optimize objects
            for (int i = 0; i < objects.length; i++) {
                OptimizeObject oo = objects[i];
                // Each pass handles only objects whose first-action flag equals the argument.
                // optimizeRun calls this with true and then false, so each object in the shared
                // array runs exactly once.
                if (performFirstMeshingAction != oo.isFirstAction()) {
                    continue;
                }
                // The label colour is switched on while an action runs and cleared at the end of
                // the loop body. An exception skips the clearing and leaves it on.
                oo.setLabelColor(true);
                String type = oo.getType();
                Message.print("OptimizeRun", "Type : " + type);
                // Dispatch uses the exact type strings set in getOptimizeObjects. A type that
                // matches none of the branches takes no action and adds no error.
                if (type.equals("point cloud")) {
                    // Import point cloud
                    String[] sourceFiles = oo.getSourceFiles();
                    String exportDirectory = new File(projectDir, "pointcloud").getAbsolutePath();
                    boolean version2 = project.isVersion2();
                    // A null Code means success. Any non-null code is logged, and one generic
                    // message is added.
                    Code code = new ImportPointCloud2(sourceFiles, exportDirectory, version2, pm).processFiles();
                    if (code == null) {
                        Message.print("OptimizeRun", "Import point cloud successful");
                    } else {
                        Message.printError("OptimizeRun", "Import point cloud not successful : " + code);
                        errorMessages.add("Error while importing point cloud");
                    }
                } else if (type.equals("imagery")) {
                    // Import imagery
                    String cameraIdentifier = oo.getName();
                    // Properties start empty. For non-E57 imagery they stay empty and are handed
                    // to importPhotos as they are, while null marks a failed E57 preparation.
                    Properties properties = new Properties();
                    String extension = oo.getSourceFormat();
                    if (extension != null && extension.equalsIgnoreCase(".e57")) {
                        String[] sourceFiles = oo.getSourceFiles();
                        File outputDirectory = new File(projectDir, cameraIdentifier);
                        // E57 images are exported into the "original" folder of the camera
                        // directory named by the object, using that directory's camera CRS.
                        // Without camera attributes the import fails before any export.
                        CameraAttributes cameraAttributes = MappingFileUtil.getCameraAttributes(outputDirectory);
                        if (cameraAttributes != null) {
                            String cameraCRS = cameraAttributes.getCameraCRS();
                            File exportDirectory = new File(outputDirectory, "original");
                            String imageLocationsFilePath;
                            // One E57 file and several files go through different export entry
                            // points, and both return the path of an image locations file.
                            if (sourceFiles.length == 1) {
                                imageLocationsFilePath = ExportImages.startExport(sourceFiles[0], cameraCRS,
                                    exportDirectory, pm);
                            } else {
                                imageLocationsFilePath = ExportImages.startExportMultipleFiles(sourceFiles, cameraCRS,
                                    exportDirectory, pm);
                            }
                            // A null path, or a path that does not exist, counts as a failed
                            // export. Otherwise the path is stored in the properties under the
                            // camera identifier.
                            if (imageLocationsFilePath == null || !FileSystem.exists(imageLocationsFilePath)) {
                                properties = null;
                            } else {
                                ImportPhotoPositions2.setProperties(properties, cameraIdentifier,
                                    imageLocationsFilePath);
                            }
                        } else {
                            properties = null;
                        }
                    }
                    if (properties == null) {
                        Message.printError("OptimizeRun", "Import imagery not successful");
                        errorMessages.add("Error while importing imagery");
                    } else {
                        StatusList statusList = new StatusList();
                        ImportPhotoPositions2.importPhotos(cameraIdentifier, project, properties, statusList, pm);
                        // Success is judged only by an empty status list after importPhotos, and
                        // any entry counts as failure.
                        if (statusList.size() == 0) {
                            Message.print("OptimizeRun", "Import imagery successful");
                        } else {
                            Message.printError("OptimizeRun", "Import imagery not successful");
                            errorMessages.add("Error while importing imagery");
                        }
                    }
                } else if (type.equals("dtm")) {
                    // Import DTM
                    boolean result = DemUtils.makeOMI(projectDir, pm);
                    if (result) {
                        Message.print("OptimizeRun", "Import dtm successful");
                    } else {
                        Message.printError("OptimizeRun", "Import dtm not successful");
                        errorMessages.add("Error while importing dtm");
                    }
                } else if (type.equals("trajectory")) {
                    // Import trajectory
                    String[] sourceFiles = oo.getSourceFiles();
                    // Only the first source file is imported. The detection steps put exactly one
                    // file in each trajectory object.
                    boolean result = ImportTrajectoryStep2.importTrajectory(project, sourceFiles[0], pm);
                    if (result) {
                        Message.print("OptimizeRun", "Import trajectory successful");
                    } else {
                        Message.printError("OptimizeRun", "Import trajectory not successful");
                        errorMessages.add("Error while importing trajectory");
                    }
                } else if (type.equals("envelope")) {
                    // Create an envelope
                    Message.print("OptimizeRun", "Create envelope");
                    // Envelope creation gives no result here, so it never adds an error message.
                    // The display envelope is checked after the envelope itself.
                    project.checkEnvelope(true);
                    project.checkDisplayEnvelope();
                } else if (type.equals("simplified trajectory")) {
                    // Create a simplified trajectory
                    boolean result = SimplifiedTrajectory.createSimplifiedTrajectory(project, pm);
                    if (result) {
                        Message.print("OptimizeRun", "Create simplified trajectory successful");
                    } else {
                        Message.printError("OptimizeRun", "Create simplified trajectory not successful");
                        errorMessages.add("Error while importing simplified trajectory");
                    }
                } else if (type.equals("ortho")) {
                    // Import ortho
                    boolean result = OrthoUtils.createOrthoFile(projectDir, null, pm);
                    if (result) {
                        Message.print("OptimizeRun", "Import ortho successful");
                    } else {
                        Message.printError("OptimizeRun", "Import ortho not successful");
                        errorMessages.add("Error while importing ortho");
                    }
                } else if (type.equals("mesh")) {
                    // Import mesh
                    boolean result = MeshMappingUtils.createMeshFilesWithProjectDir(projectDir);
                    if (result) {
                        Message.print("OptimizeRun", "Import mesh successful");
                    } else {
                        Message.printError("OptimizeRun", "Import mesh not successful");
                        errorMessages.add("Error while importing mesh");
                    }
                } else if (type.equals("metadata")) {
                    // Create metadata
                    Message.print("OptimizeRun", "Create metadata");
                    // Metadata is written by saving the project configuration, and no result is
                    // checked.
                    ProjectChecks.saveConfiguration(project, pm);
                } else if (type.equals("annotations")) {
                    // Import annotations
                    Message.print("OptimizeRun", "Import annotations");
                    // Type, engine and action are read from the project directory. If any of them
                    // is null, the object is skipped with its label cleared and no error message.
                    String pixelType = AnnotationUtil.getType(projectDir);
                    Message.print("OptimizeRun", "Pixel Type = " + pixelType);
                    if (pixelType == null) {
                        // Exit annotations step, if type not defined
                        oo.setLabelColor(false);
                        continue;
                    }
                    String pixelEngine = AnnotationUtil.getEngine(projectDir);
                    Message.print("OptimizeRun", "Pixel Engine = " + pixelEngine);
                    if (pixelEngine == null) {
                        // Exit annotations step, if engine not defined
                        oo.setLabelColor(false);
                        continue;
                    }
                    String pixelAction = AnnotationUtil.getAction(projectDir);
                    Message.print("OptimizeRun", "Pixel Action = " + pixelAction);
                    if (pixelAction == null) {
                        // Exit annotations step, if action not defined
                        oo.setLabelColor(false);
                        continue;
                    }
                    // Any action that is not replace is treated as append. The object importers
                    // take the replace flag, and the BlurEraseActions importers take the append
                    // flag.
                    boolean typeReplace = AnnotationUtil.isActionReplace(pixelAction);
                    boolean typeAppend = !typeReplace;
                    String[] sourceFiles = oo.getSourceFiles();
                    // Object annotations use PixelsManager or SegmentationManager. Every other
                    // pixel type goes to BlurEraseActions, with isTypeBlur passed as a flag, and
                    // each group is split by engine.
                    if (AnnotationUtil.isTypeObject(pixelType)) {
                        if (AnnotationUtil.isEngineInsight(pixelEngine)) {
                            // Per-file counts are summed, and a file giving zero or less adds an
                            // error without stopping the loop. Files giving 5, 0 and 3 make a
                            // counter of 8, one error message and a refresh. All zeros add one
                            // message per file plus a final one.
                            int counter = 0;
                            for (int ii = 0; ii < sourceFiles.length; ii++) {
                                String fileName = sourceFiles[ii];
                                int maxNbItems2 = PixelsManager.importPixelBoxesWithInsightsFile2(typeReplace,
                                    project, fileName, pm);
                                if (maxNbItems2 > 0) {
                                    Message.print("OptimizeRun", "Import " + fileName + " successful (" +
                                        maxNbItems2 + ")");
                                    counter += maxNbItems2;
                                } else {
                                    Message.printError("OptimizeRun", "Import " + fileName + " not successful");
                                    errorMessages.add("Error while importing annotations");
                                }
                            }
                            if (counter > 0) {
                                Message.print("OptimizeRun", "Import annotations successful (" + counter +
                                    ")");
                                // The annotations file is refreshed once after all files, and only
                                // when at least one item was imported.
                                AnnotationManager.refreshAnnotationsFile(pathExtensionDir, project, pm);
                            } else {
                                Message.printError("OptimizeRun", "Import annotations not successful");
                                errorMessages.add("Error while importing annotations");
                            }
                        } else if (AnnotationUtil.isEngineInsightSegmentation(pixelEngine)) {
                            int counter = 0;
                            for (int ii = 0; ii < sourceFiles.length; ii++) {
                                String fileName = sourceFiles[ii];
                                // Segmentations follow the same count-and-refresh pattern as the
                                // Insight boxes above.
                                int nbSegmentations = SegmentationManager.import2DSegmentationsWithInsightsFile(
                                    typeReplace, project, fileName, pm);
                                if (nbSegmentations > 0) {
                                    Message.print("OptimizeRun", "Import " + fileName + " successful (" +
                                        nbSegmentations + ")");
                                    counter += nbSegmentations;
                                } else {
                                    Message.printError("OptimizeRun", "Import " + fileName + " not successful");
                                    errorMessages.add("Error while importing annotations");
                                }
                            }
                            if (counter > 0) {
                                Message.print("OptimizeRun", "Import annotations successful (" + counter +
                                    ")");
                                AnnotationManager.refreshAnnotationsFile(pathExtensionDir, project, pm);
                            } else {
                                Message.printError("OptimizeRun", "Import annotations not successful");
                                errorMessages.add("Error while importing annotations");
                            }
                        } else {
                            // Generic files give item lists rather than counts. Lists from files
                            // whose sum is positive are merged, and AnnotatedDataSet.getSumItems
                            // totals them.
                            ArrayList maxItemsAllFormats = new ArrayList();
                            for (int ii = 0; ii < sourceFiles.length; ii++) {
                                String fileName = sourceFiles[ii];
                                ArrayList maxItems = PixelsManager.importPixelObjectsWithGenericFile(
                                    typeReplace, project, fileName, pm);
                                int maxNbItems = AnnotatedDataSet.getSumItems(maxItems);
                                if (maxNbItems > 0) {
                                    Message.print("OptimizeRun", "Import " + fileName + " successful (" +
                                        maxNbItems + ")");
                                    maxItemsAllFormats.addAll(maxItems);
                                } else {
                                    Message.printError("OptimizeRun", "Import " + fileName + " not successful");
                                    errorMessages.add("Error while importing annotations");
                                }
                            }
                            int maxNbItemsAllFormats = AnnotatedDataSet.getSumItems(maxItemsAllFormats);
                            if (maxNbItemsAllFormats > 0) {
                                Message.print("OptimizeRun", "Import annotations successful (" + maxNbItemsAllFormats +
                                    ")");
                                // The merged lists from all files are written in one call, after
                                // every file has been read.
                                AnnotationUtil.writeAnnotationsFile(projectDir, true, maxItemsAllFormats, pathExtensionDir,
                                    pm);
                            } else {
                                Message.printError("OptimizeRun", "Import annotations not successful");
                                errorMessages.add("Error while importing annotations");
                            }
                        }
                    } else {
                        boolean pixelBlur = AnnotationUtil.isTypeBlur(pixelType);
                        if (AnnotationUtil.isEngineInsight(pixelEngine)) {
                            int counter = 0;
                            for (int ii = 0; ii < sourceFiles.length; ii++) {
                                String fileName = sourceFiles[ii];
                                // pixelBlur tells the importer which kind of box is read. The
                                // append flag is passed here, not the replace flag.
                                int nbBoxes = BlurEraseActions.import2DBoxesWithInsightFile2(project, pixelBlur,
                                    typeAppend, fileName, pm);
                                if (nbBoxes > 0) {
                                    Message.print("OptimizeRun", "Import " + fileName + " successful (" +
                                        nbBoxes + ")");
                                    counter += nbBoxes;
                                } else {
                                    Message.printError("OptimizeRun", "Import " + fileName + " not successful");
                                    errorMessages.add("Error while importing annotations");
                                }
                            }
                            if (counter > 0) {
                                Message.print("OptimizeRun", "Import annotations successful (" + counter +
                                    ")");
                                // The overview data set is refreshed once, and only if at least
                                // one box was imported.
                                BlurEraseActions.refreshOverviewDataSet(project, pm);
                            } else {
                                Message.printError("OptimizeRun", "Import annotations not successful");
                                errorMessages.add("Error while importing annotations");
                            }
                        } else {
                            // The generic blur path logs each file but keeps no total, does no
                            // refresh and adds no final message. A run where every file gives zero
                            // items adds only one message per file.
                            for (int ii = 0; ii < sourceFiles.length; ii++) {
                                String fileName = sourceFiles[ii];
                                ArrayList maxItems = BlurEraseActions.import2DBoxesWithGenericFile(
                                    project, pixelBlur, typeAppend, fileName, pm);
                                int maxNbItems = AnnotatedDataSet.getSumItems(maxItems);
                                if (maxNbItems > 0) {
                                    Message.print("OptimizeRun", "Import " + fileName + " successful (" +
                                        maxNbItems + ")");
                                } else {
                                    Message.printError("OptimizeRun", "Import " + fileName + " not successful");
                                    errorMessages.add("Error while importing annotations");
                                }
                            }
                        }
                    }
                }
                // The label is cleared for every object that reaches the end of its branch,
                // whether it succeeded or failed.
                oo.setLabelColor(false);
            }
        } catch (Exception e) {
            // An exception ends the rest of this pass and adds one generic message. It is not
            // rethrown, so optimizeRun goes on to its next step.
            Message.printError("OptimizeRun", e, "Error while optimize Mapping Resource");
            errorMessages.add("Error while optimize Mapping Resource");
        }
    }

    /**
     * Process optimize Mapping Resource function
     *
     * @param projectFileName       Mapping Resource file name
     * @param pathExtensionDirName  Path extension directory name
     */
    public static void optimizeRun(String projectFileName, String pathExtensionDirName) throws Exception {
        Message.print("OptimizeRun", "Optimize run");
        // Initialize Mapping Resource
        Message.print("OptimizeRun", "Project file is '" + projectFileName + "'");
        // Loading errors are not caught here and reach main.
        Project project = ServerProject.loadProject(projectFileName).getProject();
        // Initialize path extension directory
        Message.print("OptimizeRun", "Path extension directory is '" +
            pathExtensionDirName + "'");
        File pathExtensionDir = null;
        // A null or blank name leaves the directory null, and that value is passed on to the
        // annotation refresh and write calls.
        if (pathExtensionDirName != null) {
            if (pathExtensionDirName.trim().length() > 0) {
                pathExtensionDir = new File(pathExtensionDirName);
            }
        }
        // Get necessary optimize objects
        OptimizeObject[] objects = OptimizeRun.getOptimizeObjects(project);
        // Process optimize objects
        ArrayList<String> errorMessages = new ArrayList<String>();
        // First action and meshing action
        OptimizeRun.startOptimizeRun(pathExtensionDir, true, project, objects, errorMessages, null);
        // Reload Mapping Resource resources
        project.close();
        // The object list was built once before the first pass and is reused here, so the second
        // pass acts on a scan made before any import ran. Closing and loading the project again
        // gives second-pass actions a freshly loaded project.
        project = ServerProject.loadProject(projectFileName).getProject();
        // Other actions
        OptimizeRun.startOptimizeRun(pathExtensionDir, false, project, objects, errorMessages, null);
        // Close Mapping Resource
        project.close();
    }

    /*--------------*/
    /* Main Methods */
    /*--------------*/

    /**
     * Optimize Mapping Resource
     *
     * @param args Arguments
     */
    public static void main(String[] args) {
        try {
            // Arguments are parsed and Start is set up before any value is read.
            Arguments arguments = new Arguments(args);
            Start.init(arguments);
            // Read arguments
            String projectFileName = arguments.getValue("projectFile");
            // Besides "projectFile" read above, "pathExtensionDirectory" may be absent or blank,
            // and optimizeRun then uses no path extension directory.
            String pathExtensionDirName = arguments.getValue("pathExtensionDirectory");
            // Optimize Mapping Resource function
            optimizeRun(projectFileName, pathExtensionDirName);
            // This point, and exit code 0, is reached whenever optimizeRun returns, even if
            // actions recorded errors, because startOptimizeRun catches its own exceptions. Only
            // exceptions escaping optimizeRun, such as a failed project load, lead to exit code 1.
            Message.print("OptimizeRun", "Done");
            // Exit
            Start.exit(0);
        } catch (Exception e) {
            Message.printError("OptimizeRun", e, "Error during optimizing Mapping Resource");
            // Exit
            Start.exit(1);
        }
    }

}
