/*
 * Finds the application's panorama extensions and picks a panorama viewer by mapping type,
 * point-cloud file, project file name, declared run, or the map viewer that a photo viewer is
 * bound to. It also turns an .oop properties file into an .omr resource in the same directory.
 * Every lookup starts from getPanoramaExtensions, which keeps the application's extensions that
 * implement IPanoramaExtension in listing order. It then checks each extension's viewer from
 * getPanoramaViewer and, in most lookups, that viewer's Project. matchesMappingType turns a type
 * string into a check of one of the viewer's mapping flags and is shared by default-viewer and
 * expected-run selection. Nothing is cached, so each call asks the application again.
 */
package com.torvibex.app.ext.panorama;

import com.torvibex.app.ext.mapping.MappingExtension;
import com.torvibex.app.ext.panorama.client.PanoramaPhotoData;
import com.torvibex.app.ext.panorama.client.PhotoSpatialViewer;
import com.torvibex.app.ext.panorama.project.Project;
import com.torvibex.app.ext.panorama.publics.IPanoramaExtension;
import com.torvibex.app.ext.panorama.publics.IPanoramaViewer;
import com.torvibex.app.ext.panorama.publics.IPhotoViewer;
import com.torvibex.app.ext.publisher.declaration.ProjectDeclaration;
import com.torvibex.app.framework.Application;
import com.torvibex.detection.detector.dataset.AnnotatedDataSetObject;
import com.torvibex.orbit.system.client.I_DataSet;
import com.torvibex.orbitx.uif.cloud_upload.manager.CloudUploadManager;
import com.torvibex.orbitx.uif.viewer.MapViewer;
import com.torvibex.orbitx.uif.viewer.Viewer;
import com.torvibex.tool.application.ToolAppExtension;
import com.torvibex.tool.mapping.MoMaNames;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.progress.ProgressMonitor;
import com.torvibex.tool.resource.Resources;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.TreeMap;

/**
 * Utility class for panorama extensions. 
 *
 */
public final class  PanoramaExtensionUtils {
    
    /**
     * Creates a .omr file from a .oop file. 
     * 
     * @param omrFile the .oop file
     * @return the existing or created .omr file, or null on failure
     */
    public static File createOmrFromOop(File omrFile) {
        // Looks for an .omr in the input's directory through MoMaNames. If one exists it is
        // returned unchanged and the input is never read. Otherwise a new .omr name is taken, the
        // input's properties are copied with project-file keys rewritten, and the result is
        // written along with an empty ".moma" companion file. Any exception is logged and gives
        // null.
        try {
            File outputFile;
            File inputFile;

            inputFile = omrFile;
            outputFile = MoMaNames.getOmrFileInDirectory(
                    inputFile.getParentFile());
            // Returning early means an existing .omr is never refreshed from the .oop, so repeated
            // calls for one directory return the same file.
            if (outputFile.exists()) {
                return outputFile;
            } else {
                outputFile = MoMaNames.getNewOmrFile(inputFile.getParentFile());
            }
            Properties properties;
            // Entries are gathered in the map so that the version and content-type values can be
            // added or overwritten before everything is copied into a fresh Properties for
            // writing.
            TreeMap<String, String> treeMap = new TreeMap<String, String>();
            properties = Resources.getProperties(inputFile.getAbsolutePath());
            for (Object objectKey : properties.keySet()) {
                String key = objectKey.toString();
                // A key without a value is written as an empty string rather than being dropped.
                String value = properties.getOrDefault(key, null) != null ? properties.getOrDefault(key, null).toString() : "";
                // Project-file keys, as recognised by MoMaNames, get only the bare name of the new
                // file. For example, an output at /data/run/a.omr gives the value "a.omr" with no
                // directory.
                if (MoMaNames.isKeyProjectFile(key)) {
                    value = outputFile.getName();
                }
                treeMap.put(key, value);
            }
            // A version taken from the input wins; "3" is filled in only when the .oop has no
            // "version" key.
            if (treeMap.get("version") == null) {
                treeMap.put("version", "3");
            }
            // The content-type key, whose name comes from CloudUploadManager, is always set to
            // "oblique", replacing any value copied from the input.
            treeMap.put(CloudUploadManager.getPContentType(), "oblique");
            Properties output = new Properties();
            for (String key : treeMap.keySet()) {
                String value = treeMap.getOrDefault(key, null) != null ? treeMap.getOrDefault(key, null).toString() : "";
                output.put(key, value);
            }
            Resources.setProperties(outputFile.getAbsolutePath(),
                    output, "Orbit Mapping Resource");
            // If the written file is not found afterwards, the method skips the companion file and
            // the log message and falls through to return null.
            if (outputFile.exists()) {
                // The companion name appends ".moma" to the full .omr name, so "a.omr" gives
                // "a.omr.moma". createNewFile leaves an existing file alone and just returns
                // false.
                String omrName = outputFile.getName() + ".moma";
                File omaFile = new File(outputFile.getParentFile(), omrName);
                omaFile.createNewFile();
                Message.print("PanoramaExtensionUtils", ".omr has been created "
                        + "from .oop");
                return outputFile;
            }
        } catch (Exception e) {
            Message.printError("PanoramaExtensionUtils", e,
                    "Error while creating .omr file from .oop file!");
            return null;
        }
        return null;
    }

    /**
     * Returns true if panorama extensions exist, false otherwise.
     *
     * @param application Application
     *
     * @return True if panorama extensions exist, False otherwise.
     */
    public static boolean hasPanoramaExtensions(Application application) {
        // Builds the full extension array and reports true when it holds at least one entry.
        IPanoramaExtension[] panoramaExtensions = getPanoramaExtensions(application);
        if (panoramaExtensions.length > 0) {
            return true;
        }
        return false;
    }

    /**
     * Finds out all the panorama extensions (if it exists).
     *
     * @param application Application
     *
     * @return IPanoramaExtension[] IPanoramaExtensions.
     */
    public static IPanoramaExtension[] getPanoramaExtensions(Application application) {
        // Keeps the order of application.listExtensions(). Every "first extension" fallback and
        // first-match loop in this class depends on that order. When nothing matches, the result
        // is an empty array rather than null, so callers only need to test its length.
        ArrayList<IPanoramaExtension> panoramaExtensions = new ArrayList<IPanoramaExtension>();
        ToolAppExtension[] toolAppExtensions = application.listExtensions();
        IPanoramaExtension panoramaExtension;
        for (int i = 0; i < toolAppExtensions.length; i++) {
            ToolAppExtension toolAppExtension = toolAppExtensions[i];
            if (toolAppExtension instanceof IPanoramaExtension) {
                panoramaExtension = (IPanoramaExtension) toolAppExtension;
                panoramaExtensions.add(panoramaExtension);
            }
        }
        return panoramaExtensions.toArray(new IPanoramaExtension[]{});
    }

    /**
     *
     * @param panoramaViewer IPanoramaViewer
     * @param mappingType the mapping type.
     *
     * @return the panoramaViewer if it matches the mappingType, null
     * otherwise.
     */
    private static IPanoramaViewer matchesMappingType(IPanoramaViewer panoramaViewer, String mappingType) {
        // Each branch needs both the viewer's flag and an exact, case-sensitive type string, so
        // "UAS" never matches "uas". Because && short-circuits, mappingType is dereferenced only
        // for a flag that is true. A viewer that reports several flags matches any of those types.
        // Returning the viewer instead of a boolean lets callers assign the result and null-check
        // it in one step.
        if (panoramaViewer.isMobileMapping() && mappingType.equals("mobile")) {
            return panoramaViewer;
        }
        if (panoramaViewer.isIndoorMapping() && mappingType.equals("indoor")) {
            return panoramaViewer;
        }
        if (panoramaViewer.isUASMapping() && mappingType.equals("uas")) {
            return panoramaViewer;
        }
        if (panoramaViewer.isObliqueMapping() && mappingType.equals("oblique")) {
            return panoramaViewer;
        }
        if (panoramaViewer.isTerrestrialMapping() && mappingType.equals("terrestrial")) {
            return panoramaViewer;
        }
        return null;
    }

    /**
     * Returns the panorama viewer to use from the Mapping extension.
     *
     * @param application Application
     * @return IPanoramaViewer.
     */
    public static IPanoramaViewer getDefaultPanoramaViewer(Application application) {
        // Works through fallbacks in order. It returns null only when there is no panorama
        // extension. With no MappingExtension it returns the first extension's viewer. Otherwise
        // it returns the first viewer whose flags match the default mapping type. If none match,
        // it again returns the first extension's viewer.
        IPanoramaExtension[] panoramaExtensions = getPanoramaExtensions(application);
        Message.print("PanoramaExtensionUtils", "Number of panorama extensions : " + panoramaExtensions.length);
        if (panoramaExtensions.length == 0) {
            Message.printWarning("PanoramaExtensionUtils", "No 'Panorama Extensions' found!");
            // no panoramaViewer is registered.
            return null;
        }
        // now we check the mapping extension informations.
        MappingExtension mappingExtension = application.findExtension(MappingExtension.class);
        // Without a MappingExtension there is no default type to match, so listing order alone
        // decides.
        if (mappingExtension == null) {
            Message.printWarning("PanoramaExtensionUtils", "No 'Mapping Extension' found!");
            // we get the first panoramaExtension.
            return panoramaExtensions[0].getPanoramaViewer();
        }
        // we find the corresponding panoramaViewer.
        String ext = mappingExtension.getDefaultExtension();
        // The default extension string is compared against "mobile", "indoor", "uas", "oblique"
        // and "terrestrial" in matchesMappingType.
        Message.print("PanoramaExtensionUtils", "Default mapping extension is : " + ext);
        IPanoramaViewer panoramaViewer;
        for (int i = 0; i < panoramaExtensions.length; i++) {
            IPanoramaExtension panoramaExtension = panoramaExtensions[i];
            panoramaViewer = matchesMappingType(panoramaExtension.getPanoramaViewer(), ext);
            if (panoramaViewer != null) {
                return panoramaViewer;
            }
        }
        Message.printWarning("PanoramaExtensionUtils", "No panorama extension found");
        // Unlike getPanoramaViewer, a type miss here still yields a viewer, namely the one from
        // the first listed extension.
        return panoramaExtensions[0].getPanoramaViewer();
    }

    /**
     *
     * @param application Application
     * @param extension the extension.
     * @return panorama viewer.
     */
    public static IPanoramaViewer getPanoramaViewer(Application application, String extension) {
        // Uses the same type matching as getDefaultPanoramaViewer but with the caller's type and
        // no fallback. It returns null both when no extension exists and when none matches. When
        // several viewers match, the earliest listed extension wins.
        IPanoramaExtension[] panoramaExtensions = getPanoramaExtensions(application);
        Message.print("PanoramaExtensionUtils", "Check panorama extensions '" + panoramaExtensions.length
                + "' with mapping type '" + extension + "'");
        if (panoramaExtensions.length == 0) {
            Message.printWarning("PanoramaExtensionUtils", "No 'Panorama Extensions' found!");
            // no panoramaViewer is registered.
            return null;
        }
        IPanoramaExtension panoramaExtension;
        IPanoramaViewer panoramaViewer;
        for (int i = 0; i < panoramaExtensions.length; i++) {
            panoramaExtension = panoramaExtensions[i];
            panoramaViewer = matchesMappingType(panoramaExtension.getPanoramaViewer(), extension);
            if (panoramaViewer != null) {
                return panoramaViewer;
            }
        }

        Message.printWarning("PanoramaExtensionUtils", "No panorama extension found");
        return null;
    }

    /**
     *
     * @param application Application
     * @param pointCloudFile File
     * @return IPanoramaViewer the first panoramaViewer that uses the
     * pointCloudFile.
     */
    public static IPanoramaViewer getPanoramaViewerWithPointCloudFile(Application application, File pointCloudFile) {
        // A null file returns at once, before extensions are listed or anything is logged.
        if (pointCloudFile == null) {
            return null;
        }
        IPanoramaExtension[] panoramaExtensions = getPanoramaExtensions(application);
        Message.print("PanoramaExtensionUtils", "Check panorama extensions '" + panoramaExtensions.length
                + "' with point cloud file '" + pointCloudFile + "'");
        if (panoramaExtensions.length == 0) {
            Message.printWarning("PanoramaExtensionUtils", "No 'Panorama Extensions' found!");
            // no panoramaViewer is registered.
            return null;
        }
        IPanoramaExtension panoramaExtension;
        IPanoramaViewer panoramaViewer;
        Project project;
        String pcFile;
        // Viewers with no project, or whose project has no point-cloud file, are skipped rather
        // than ending the search.
        for (int i = 0; i < panoramaExtensions.length; i++) {
            panoramaExtension = panoramaExtensions[i];
            panoramaViewer = panoramaExtension.getPanoramaViewer();
            project = panoramaViewer.getProject();
            if (project != null) {
                pcFile = project.getPointCloudFile();
                if (pcFile != null) {
                    // Paths are compared as absolute strings without canonicalising. Relative
                    // paths resolve against the working directory, and "x/../b.las" does not equal
                    // "b.las".
                    if (pointCloudFile.getAbsolutePath().equals(new File(pcFile).getAbsolutePath())) {
                        return panoramaViewer;
                    }
                }
            }
        }
        return null;
    }

    /**
     *
     * @param application Application
     * @param run the run to check.
     * @return IPanoramaViewer the first panoramaViewer that manages the run.
     */
    public static IPanoramaViewer getPanoramaViewerWithProjectFileName(Application application, String run) {
        // Only the Project currently loaded in each viewer is checked, not the other runs a viewer
        // declares; the method below checks those.
        if (run == null) {
            return null;
        }
        IPanoramaExtension[] panoramaExtensions = getPanoramaExtensions(application);
        Message.print("PanoramaExtensionUtils", "Check panorama extensions '" + panoramaExtensions.length
                + "' with project filename '" + run + "'");
        if (panoramaExtensions.length == 0) {
            Message.printWarning("PanoramaExtensionUtils", "No 'Panorama Extensions' found!");
            // no panoramaViewer is registered.
            return null;
        }
        IPanoramaExtension panoramaExtension;
        IPanoramaViewer panoramaViewer;
        Project project;
        for (int i = 0; i < panoramaExtensions.length; i++) {
            panoramaExtension = panoramaExtensions[i];
            panoramaViewer = panoramaExtension.getPanoramaViewer();
            project = panoramaViewer.getProject();
            if (project != null) {
                // File names must be identical strings; no path normalisation is applied here.
                if (project.getProjectFileName().equals(run)) {
                    return panoramaViewer;
                }
            }
        }
        return null;
    }
    
    /**
     * Like getPanoramaViewerWithProjectFileName, but every ProjectDeclaration from getRuns is
     * checked. A viewer can therefore match on a run it declares even when that run is not its
     * loaded project.
     */
    public static IPanoramaViewer getPanoramaViewerWithProjectFileNameWithCheckAllRuns(Application application, String projectFileName) {
        if (projectFileName == null) {
            return null;
        }
        IPanoramaExtension[] panoramaExtensions = getPanoramaExtensions(application);
        Message.print("PanoramaExtensionUtils", "Check panorama extensions '" + panoramaExtensions.length
                + "' with project filename '" + projectFileName + "'");
        if (panoramaExtensions.length == 0) {
            Message.printWarning("PanoramaExtensionUtils", "No 'Panorama Extensions' found!");
            // no panoramaViewer is registered.
            return null;
        }
        IPanoramaExtension panoramaExtension;
        IPanoramaViewer panoramaViewer;
        ProjectDeclaration[] runs;
        for (int i = 0; i < panoramaExtensions.length; i++) {
            panoramaExtension = panoramaExtensions[i];
            panoramaViewer = panoramaExtension.getPanoramaViewer();
            runs = panoramaViewer.getRuns();
            // Viewers reporting null runs are skipped. Within a viewer, the first declaration
            // whose project file equals the name ends the whole search.
            if (runs != null) {
                for (int j = 0; j < runs.length; j++) {
                    ProjectDeclaration projectDeclaration = runs[j];
                    if (projectDeclaration.getProjectFile().equals(projectFileName)) {
                        return panoramaViewer;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Get the list of opened panoramaviewer of the application.
     *
     * @param panoramaExtensions the list of panoramaExtensions of the
     * application.
     * @param needsPointCloudFile true if only viewers whose project has a
     * point cloud data set are kept.
     * @return list of the opened panoramaViewer.
     */
    private static ArrayList<IPanoramaViewer> getOpenedPanoramaViewers(IPanoramaExtension[] panoramaExtensions, boolean needsPointCloudFile) {
        // Here "opened" means the viewer currently has a non-null Project. When
        // needsPointCloudFile is set, the project must also return a "PointCloud" data set. Any
        // exception is logged and an empty list is returned, which also discards viewers already
        // collected.
        try {
            ArrayList<IPanoramaViewer> panoramaViewers = new ArrayList<IPanoramaViewer>();
            IPanoramaExtension panoramaExtension;
            IPanoramaViewer panoramaViewer;
            Project project;
            I_DataSet pcDataSet;
            for (int i = 0; i < panoramaExtensions.length; i++) {
                panoramaExtension = panoramaExtensions[i];
                panoramaViewer = panoramaExtension.getPanoramaViewer();
                project = panoramaViewer.getProject();
                if (project != null) {
                    if (needsPointCloudFile == true) {
                        // if is in run mode, we check for the point cloud.
                        pcDataSet = project.getDataSet("PointCloud");
                        if (pcDataSet == null) {
                            continue;
                        }
                    }
                    panoramaViewers.add(panoramaViewer);
                }
            }

            return panoramaViewers;
        } catch (Exception e) {
            Message.printError("PanoramaExtensionUtils", e, "Error while get opened panorama viewers.");
        }
        return new ArrayList<IPanoramaViewer>();
    }

    /**
     * Returns true if there exists a panorama viewer with opened Photoviewer
     * (at least 1).
     *
     * @param application Application
     * @return true if there exists a panorama viewer with opened Photoviewer
     * (at least 1), false otherwise.
     */
    public static boolean hasPanoramaViewerWithOpenedPhotoViewer(Application application) {
        // Looks only at the photo viewer count and not at whether the viewer has a project, unlike
        // most other lookups here.
        IPanoramaExtension[] panoramaExtensions = getPanoramaExtensions(application);
        // if there is no panoramaExtensions generally, we return false.
        if (panoramaExtensions.length == 0) {
            // no panoramaViewer is registered.
            return false;
        }
        IPanoramaExtension panoramaExtension;
        IPanoramaViewer panoramaViewer;
        int n;
        for (int i = 0; i < panoramaExtensions.length; i++) {
            panoramaExtension = panoramaExtensions[i];
            panoramaViewer = panoramaExtension.getPanoramaViewer();
            n = panoramaViewer.getPhotoViewerCount();
            if (n > 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the panorama viewer that uses the mapViewer.
     *
     * @param application Application
     * @param mapViewer MapViewer
     * @return IPanoramaViewer.
     */
    public static IPanoramaViewer getOpenedPanoramaViewerWithUsedViewer(Application application, MapViewer mapViewer) {
        // A null map viewer returns null before any extension is listed. Exceptions raised while
        // walking viewers are logged and also give null.
        if (mapViewer == null) {
            return null;
        }
        try {
            IPanoramaExtension[] panoramaExtensions = getPanoramaExtensions(application);
            Message.print("PanoramaExtensionUtils", "Check panorama extensions '" + panoramaExtensions.length
                    + "' when Mapping Resource is opened and viewer is used");

            if (panoramaExtensions.length == 0) {
                Message.printWarning("PanoramaExtensionUtils", "No 'Panorama Extensions' found!");
                // no panoramaViewer is registered.
                return null;
            }
            IPanoramaExtension panoramaExtension;
            IPanoramaViewer panoramaViewer;
            Project project;
            IPhotoViewer photoViewer;
            Viewer spatialViewer;

            for (int i = 0; i < panoramaExtensions.length; i++) {
                panoramaExtension = panoramaExtensions[i];
                panoramaViewer = panoramaExtension.getPanoramaViewer();
                project = panoramaViewer.getProject();
                if (project != null) {
                    // photoviewer check
                    for (int k = 0; k < panoramaViewer.getPhotoViewerCount(); k++) {
                        photoViewer = panoramaViewer.getPhotoViewer(k);
                        spatialViewer = photoViewer.getSpatialViewer();

                        // Reference identity is required: only the very same MapViewer instance
                        // bound as a photo viewer's spatial viewer matches, not an equal one.
                        if (spatialViewer == mapViewer) {
                            return panoramaViewer;
                        }
                    }
                }
            }
        } catch (Exception e) {
            Message.printError("PanoramaExtensionUtils", e, "Error while get opened panorama viewer and viewer is used.");
        }
        return null;
    }

    /**
     * Get the first expected mapping run if only one Mapping Resource is
     * opened. Otherwise, the expected run project declaration is based on the
     * default mapping extension used. If run mode declared, the run project
     * declaration is defined by default with a point cloud data source.
     *
     * @param application Application
     * @param isRunMode true if we are in the run mode, false otherwise.
     * @return The expected mapping run project.
     */
    public static Project getExpectedMappingRunToUse(Application application, boolean isRunMode) {
        // Picks in two phases. First, if exactly one opened viewer exists (filtered by point cloud
        // in run mode), its project is used. Otherwise a MappingExtension must exist and more than
        // one opened viewer must remain, and the first whose flags match the default type is used.
        // For example, with three opened viewers, default "uas" and only the second flagged UAS,
        // the second viewer's project is returned. With no opened viewers, the result is null.
        IPanoramaViewer panoramViewer = null;
        boolean check = isRunMode;
        Application app = application;
        IPanoramaExtension[] panoramaExtensions;
        panoramaExtensions = getPanoramaExtensions(application);
        Message.print("PanoramaExtensionUtils", "Check panorama extensions '" + panoramaExtensions.length
                + "' when one Mapping Resource is opened");
        if (panoramaExtensions.length == 0) {
            Message.printWarning("PanoramaExtensionUtils", "No 'Panorama Extensions' found!");
            // no panoramaViewer is registered.
        } else {
            ArrayList<IPanoramaViewer> panoramaViewers = getOpenedPanoramaViewers(panoramaExtensions, check);
            if (panoramaViewers.size() == 1) {
                panoramViewer = panoramaViewers.get(0);
            }
        }
        // Reached both when several viewers are opened and when none are. The second phase lists
        // extensions and viewers again rather than reusing the first result.
        if (panoramViewer == null) {
            // case with multiple Mapping Resource opened
            MappingExtension mappingExtension;
            panoramaExtensions = getPanoramaExtensions(application);
            Message.print("PanoramaExtensionUtils", "Check panorama extensions '" + panoramaExtensions.length
                    + "' when multiple Mapping Resources are opened");
            if (panoramaExtensions.length == 0) {
                Message.printWarning("PanoramaExtensionUtils", "No 'Panorama Extensions' found!");
                // no panoramaViewer is registered.
            } else {
                mappingExtension = app.findExtension(MappingExtension.class);
                if (mappingExtension == null) {
                    Message.printWarning("PanoramaExtensionUtils", "No 'Mapping Extension' found!");
                } else {
                    ArrayList<IPanoramaViewer> panoramaViewers = getOpenedPanoramaViewers(panoramaExtensions, check);
                    // Exactly one viewer would already have been chosen in the first phase, and
                    // zero leaves nothing to choose, so only a count above one is handled.
                    if (panoramaViewers.size() > 1) {
                        String ext = mappingExtension.getDefaultExtension();
                        Message.print("PanoramaExtensionUtils", "Default mapping extension is : " + ext);
                        for (int i = 0; i < panoramaViewers.size(); i++) {
                            panoramViewer = panoramaViewers.get(i);
                            // A miss overwrites the loop variable with null, so when no viewer
                            // matches, the result stays null instead of being the last viewer
                            // tried.
                            panoramViewer = matchesMappingType(panoramViewer, ext);
                            if (panoramViewer != null) {
                                break;
                            }
                        }
                    }
                }
            }
        }
        // find the first project declaration
        if (panoramViewer != null) {
            // The project is read again from the chosen viewer. It was non-null when
            // getOpenedPanoramaViewers listed that viewer.
            return panoramViewer.getProject();
        }
        return null;
    }

    /**
     *
     * @param application Application
     * @param isRunMode true if we are in Run mode, false otherwise.
     * @return the Mapping Resource path to select.
     */
    public static String changeSourceSelectionForMappingRunBasedExtensions(Application application, boolean isRunMode) {
        // Delegates the whole choice to getExpectedMappingRunToUse and turns the chosen project
        // into its project file name, or null.
        Project project = getExpectedMappingRunToUse(application, isRunMode);
        if (project != null) {
            return project.getProjectFileName();
        }
        return null;
    }

    /**
     * Brings the mapping tab of the default panorama viewer of the Mapping
     * Extension to front.
     *
     * @param application Application
     */
    public static void mappingTabToFront(Application application) {
        // When getDefaultPanoramaViewer returns null, which happens only with no panorama
        // extension, nothing is brought to front.
        mappingTabToFront(getDefaultPanoramaViewer(application));
    }

    /**
     * Brings the mapping tab of a panorama viewer to front.
     *
     * @param panoramaViewer panoramaViewer
     */
    public static void mappingTabToFront(IPanoramaViewer panoramaViewer) {
        if (panoramaViewer != null) {
            panoramaViewer.toFront();
        }
    }
    
    /**
     * Finds the first viewer whose loaded project file name equals run and passes the force flag,
     * objects and monitor to its project data type's refreshAnnotationsDataSet. It stops after
     * that match, so at most one viewer is refreshed. A null run or no match does nothing.
     */
    public static void refreshAnnotationsDataSet(Application application, String run, boolean isForceRefresh, ArrayList<AnnotatedDataSetObject> annotatedDataSetObjects, ProgressMonitor progressMonitor) {
        if (run == null) {
            return;
        }
        IPanoramaExtension[] panoramaExtensions = getPanoramaExtensions(application);
        Message.print("PanoramaExtensionUtils", "Check panorama extensions '" + panoramaExtensions.length
                + "' with project filename '" + run + "'");
        if (panoramaExtensions.length == 0) {
            Message.printWarning("PanoramaExtensionUtils", "No 'Panorama Extensions' found!");
            // no panoramaViewer is registered.
            return;
        }
        IPanoramaExtension panoramaExtension;
        IPanoramaViewer panoramaViewer;
        Project project;
        for (int i = 0; i < panoramaExtensions.length; i++) {
            panoramaExtension = panoramaExtensions[i];
            panoramaViewer = panoramaExtension.getPanoramaViewer();
            project = panoramaViewer.getProject();
            if (project != null) {
                if (project.getProjectFileName().equals(run)) {
                    panoramaViewer.getProjectDataType().refreshAnnotationsDataSet(isForceRefresh, annotatedDataSetObjects, progressMonitor);
                    return;
                }
            }
        }
    }
    
    public static List<String> getOpenedPhotoFileNamesWithProject(Application application, Project project) {
        if (project == null) {
            return null;
        }
        // The viewer is found by file name, so a different Project object with the same project
        // file name resolves to the same viewer. The result is null for a null project or no
        // viewer, and an empty list when the viewer has no photo viewers.
        IPanoramaViewer panoramaViewer = getPanoramaViewerWithProjectFileName(application, project.getProjectFileName());
        if (panoramaViewer == null) {
            return null;
        }
        List<String> names = new ArrayList<String>();
        PhotoSpatialViewer photoSpatialViewer;
        IPhotoViewer photoViewer;
        PanoramaPhotoData photoData;
        for (int i = 0; i < panoramaViewer.getPhotoViewerCount(); i++) {
            photoViewer = panoramaViewer.getPhotoViewer(i);
            // Each photo viewer's spatial viewer is wrapped in a new PhotoSpatialViewer to read
            // its photo data.
            photoSpatialViewer = new PhotoSpatialViewer(photoViewer.getSpatialViewer());
            photoData = photoSpatialViewer.getPhotoData();
            // Photo viewers without photo data are skipped, so the list can be shorter than the
            // photo viewer count.
            if (photoData != null) {
                names.add(photoData.getPhotoImageFileName());
            }
        }
        return names;
    }
    
    public static String getProjectFile(Application application, String pcFilename) {
        // Uses the same absolute-path comparison as getPanoramaViewerWithPointCloudFile but walks
        // listExtensions directly and returns the matching project's file name. pcFilename must be
        // non-null once a project with a point-cloud file is reached, since new File(null) throws
        // NullPointerException.
        ToolAppExtension[] extensionList = application.listExtensions();
        ToolAppExtension ext;
        IPanoramaExtension panoramaExtension;
        IPanoramaViewer panoramaViewer;
        Project project;
        for (int i = 0; i < extensionList.length; i++) {
            ext = extensionList[i];
            if (ext instanceof IPanoramaExtension) {
                panoramaExtension = (IPanoramaExtension) ext;
                panoramaViewer = panoramaExtension.getPanoramaViewer();
                project = panoramaViewer.getProject();
                if (project != null) {
                    String pc = project.getPointCloudFile();
                    if (pc != null) {
                        File file1 = new File(pcFilename);
                        File file2 = new File(pc);
                        if (file1.getAbsolutePath().equals(file2.getAbsolutePath())) {
                            return project.getProjectFileName();
                        }
                    }
                }
            }
        }
        return null;
    }
}
