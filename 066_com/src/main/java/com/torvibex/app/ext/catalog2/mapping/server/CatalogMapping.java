/*
 * Keeps a per-catalog-type directory tree under the server's service data path that mirrors
 * mapping projects. Single runs live under "runs/<name>" and groups of runs under
 * "projects/<name>"; each holds a content.xml with the stored run or group object, plus copies of
 * the envelope, trajectory, metadata, log and run-list files. Update requests load the project and
 * copy its files into that tree. Get requests read the stored objects and mark them available or
 * unavailable depending on whether the project file still exists. They then enrich run objects
 * with envelopes, trajectories, metadata and log data opened through the client; entries flagged
 * as archived are served from the stored copy without loading the project. Every catalog type and
 * entry name used as a path segment passes through childFile first.
 */
package com.torvibex.app.ext.catalog2.mapping.server;

import com.torvibex.app.ext.catalog2.CatalogServer;
import com.torvibex.app.ext.catalog2.control.ColorUtil;
import com.torvibex.app.ext.catalog2.mapping.model.ObjectTrajectoryList;
import com.torvibex.app.ext.catalog2.model.DeclarationList;
import com.torvibex.app.ext.catalog2.request.GetContentReply;
import com.torvibex.app.ext.catalog2.request.GetContentRequest;
import com.torvibex.app.ext.catalog2.request.GetContentsReply;
import com.torvibex.app.ext.catalog2.request.GetContentsRequest;
import com.torvibex.app.ext.catalog2.request.GetDeclarationListReply;
import com.torvibex.app.ext.catalog2.request.GetDeclarationListRequest;
import com.torvibex.app.ext.catalog2.request.GetUnarchivedReply;
import com.torvibex.app.ext.catalog2.request.GetUnarchivedRequest;
import com.torvibex.app.ext.catalog2.request.RemoveContentRequest;
import com.torvibex.app.ext.catalog2.request.UpdateArchiveRequest;
import com.torvibex.app.ext.catalog2.request.UpdateColorRequest;
import com.torvibex.app.ext.catalog2.request.UpdateContentRequest;
import com.torvibex.app.ext.mapping.logging.AccessLog;
import com.torvibex.app.ext.mapping.logging.LogObject;
import com.torvibex.app.ext.mapping.metadata.InfoObject;
import com.torvibex.app.ext.mapping.metadata.MetaDataConfigurationList;
import com.torvibex.app.ext.mapping.util.MappingUtil;
import com.torvibex.app.ext.panorama.project.Project;
import com.torvibex.app.ext.panorama.project.ProjectType;
import com.torvibex.app.ext.panorama.project.group.GroupProject;
import com.torvibex.app.ext.panorama.service.ServerProject;
import com.torvibex.app.ext.publisher.declaration.ProjectDeclaration;
import com.torvibex.orbit.core.model.Model;
import com.torvibex.orbit.core.object.SpatialInformationObject;
import com.torvibex.orbit.core.object.spatial.CRSSpatialBounds;
import com.torvibex.orbit.core.object.spatial.CRSSpatialObject;
import com.torvibex.orbit.core.object.spatial.SpatialArea;
import com.torvibex.orbit.core.object.spatial.SpatialBounds;
import com.torvibex.orbit.core.object.spatial.SpatialObject;
import com.torvibex.orbit.system.client.I_DataSet;
import com.torvibex.orbit.system.client.I_OrbitClient;
import com.torvibex.orbit.system.dataset.descriptor.tags.DataSetTags;
import com.torvibex.tool.Files;
import com.torvibex.tool.datakey.DataKey;
import com.torvibex.tool.datakey.DataKeyStore;
import com.torvibex.tool.dataobject.datakey.DataKeyReader;
import com.torvibex.tool.dataobject.datakey.DataKeyWriter;
import com.torvibex.tool.io.FileMonitor;
import com.torvibex.tool.io.FileSystem;
import com.torvibex.tool.message.Message;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.util.Properties;

/**
 * Its only state is the server, used to locate the service data path, and one ColorUtil. Every
 * freshly created run or group object in every request draws its color from that same ColorUtil
 * instance.
 */
public final class CatalogMapping {

    /**
     * Source of the service data path; it is read on each call rather than cached, so every
     * directory lookup follows the server's current value.
     */
    private CatalogServer catalogServer;
    /**
     * Shared by all methods that create a new run or group object. An object read back from
     * content.xml keeps its stored color and does not consume a new one.
     */
    private ColorUtil colorUtil;

    public CatalogMapping(CatalogServer catalogServer) {
        this.catalogServer = catalogServer;
        colorUtil = new ColorUtil();
    }

    /**
     * Wraps the declaration in a ServerProject, passing null for its two other arguments, and
     * returns the loaded project. Any exception is logged and turned into null, so every caller
     * must handle null. updateContentMapping then does nothing; the archive and color updates
     * treat the entry as a run; the get methods write a fresh object.
     */
    private static Project loadProject(ProjectDeclaration declaration) {
        ServerProject serverProject;
        try {
            serverProject = new ServerProject(declaration, null, null);
            return serverProject.getProject();
        } catch (Exception e) {
            Message.printError("CatalogMapping", e, "Error while get project");
            return null;
        }
    }

    /**
     * Resolves name under parent and rejects any result that is not strictly inside parent after
     * normalization. For example, with parent /data, "run1" gives /data/run1. "." normalizes back
     * to /data and is rejected as equal to the base, and "a/../.." normalizes to / and is rejected
     * because it does not start with /data. A null parent is measured against the absolute current
     * working directory. The returned File keeps the unnormalized form of the name.
     */
    private static File childFile(File parent, String name) {
        File child = new File(parent, name);
        // Both sides are made absolute and normalized, so ".." segments and relative parents are
        // compared in the same form.
        Path base = (parent != null ? parent : new File("")).getAbsoluteFile().toPath().normalize();
        Path target = child.getAbsoluteFile().toPath().normalize();
        if (target.equals(base) || !target.startsWith(base)) {
            throw new IllegalArgumentException("Invalid name '" + name + "'");
        }
        return child;
    }

    /**
     * Returns the catalog-type folder under the service data path and creates it when it is
     * missing. mkdir creates only this last level and its result is ignored, so the service data
     * path itself must already exist for later writes to succeed.
     */
    private File catalogDirectory(String catalogType) {
        File serviceDataPath = catalogServer.getServiceDataPath();
        File catalogDir = childFile(serviceDataPath, catalogType);
        if (!catalogDir.exists()) {
            catalogDir.mkdir();
        }
        return catalogDir;
    }

    /**
     * Returns runs/<declaration name> inside the catalog folder and creates both levels as needed.
     * Because it always creates, read-only callers such as getUnarchivedMapping also leave empty
     * run directories behind for names that had no stored content.
     */
    private File runDirectory(String catalogType, ProjectDeclaration declaration) {
        File catalogDir = catalogDirectory(catalogType);
        File runsDir = new File(catalogDir, "runs");
        if (!runsDir.exists()) {
            runsDir.mkdir();
        }
        // The run name is the declaration name; childFile rejects names that would leave the runs
        // folder.
        String name = declaration.getName();
        File runDir = childFile(runsDir, name);
        if (!runDir.exists()) {
            Message.print("CatalogMapping",
                    "Create mapping-run directory with name '" + name + "'");
            runDir.mkdir();
        }
        return runDir;
    }

    /**
     * Lookup-only counterpart of runDirectory: it creates nothing and returns null as soon as the
     * catalog folder, the runs folder or the named run folder is missing. Both addRunContent and
     * addGroupRuns rely on that null to tell a new run from an existing one.
     */
    private File findRunDirectory(String catalogType, String runName) {
        File serviceDataPath = catalogServer.getServiceDataPath();
        File catalogDir = childFile(serviceDataPath, catalogType);
        if (!catalogDir.exists()) {
            return null;
        }
        File runsDir = new File(catalogDir, "runs");
        if (!runsDir.exists()) {
            return null;
        }
        File runDir = childFile(runsDir, runName);
        if (!runDir.exists()) {
            return null;
        }
        return runDir;
    }

    /**
     * Same as runDirectory, but under the "projects" folder that holds groups of runs; it creates
     * missing levels.
     */
    private File runGroupDirectory(String catalogType, ProjectDeclaration declaration) {
        File catalogDir = catalogDirectory(catalogType);
        File projectsDir = new File(catalogDir, "projects");
        if (!projectsDir.exists()) {
            projectsDir.mkdir();
        }
        String name = declaration.getName();
        File groupDir = childFile(projectsDir, name);
        if (!groupDir.exists()) {
            Message.print("CatalogMapping",
                    "Create mapping-run-group directory with name '" + name + "'");
            groupDir.mkdir();
        }
        return groupDir;
    }

    /**
     * Builds or refreshes the stored copy of a single run. The object is chosen first: a new one
     * with a fresh color and available set when no run folder exists yet, otherwise the one read
     * from the existing content.xml with its stored color and archive flag. The project's files
     * are then copied into the run folder, and content.xml is written last. A failure in any copy
     * is logged rather than thrown, and the object is still returned.
     */
    private ContentMappingRunObject addRunContent(String catalogType,
                                                  Project project) throws Exception {
        ContentMappingRunObject object;
        ProjectDeclaration declaration = project.getDeclaration();
        // This must be looked up before runDirectory is called, because runDirectory creates the
        // folder and would make every run look existing.
        File existingDir = findRunDirectory(catalogType, declaration.getName());
        if (existingDir == null) {
            String newColor = colorUtil.getNewColor();
            object = new ContentMappingRunObject(declaration, newColor);
            object.setAvailable(true);
        } else {
            object = CatalogMapping.readRunObject(declaration, existingDir, colorUtil);
        }
        try {
            Message.print("CatalogMapping", "Add mapping-run content");
            File runDir = runDirectory(catalogType, declaration);
            // The envelope dataset name is used directly as a file path and copied as
            // envelope.ovf. A sibling order file is copied alongside under the same base name: for
            // /p/env.ovf, /p/env.ord becomes envelope.ord in the run folder.
            I_DataSet dataSet = project.getDefaultEnvelopeDataSet();
            if (dataSet != null) {
                Message.print("CatalogMapping",
                        "Copy evelope dataset : " + dataSet.getDataSetName());
                String filePath = dataSet.getDataSetName();
                File file = new File(filePath);
                File newFile = new File(runDir, "envelope.ovf");
                Files.copyFile(file, newFile, null);
                File orderFile = new File(Files.replaceExtension(file.getPath(), "ord"));
                if (orderFile.exists()) {
                    Files.copyFile(orderFile,
                            new File(Files.replaceExtension(newFile.getPath(), "ord")), null);
                }
            }
            // The display envelope is optional. When the project has one, it is copied as
            // display_envelope.ovf, which addEnvelopes prefers for the area envelope.
            String filePath = Project.getExistingDisplayEnvelopeFile(project.getProjectFileName());
            if (filePath != null) {
                Message.print("CatalogMapping",
                        "Copy display envelope file : " + filePath);
                File file = new File(filePath);
                File newFile = new File(runDir, "display_envelope.ovf");
                Files.copyFile(file, newFile, null);
                File orderFile = new File(Files.replaceExtension(file.getPath(), "ord"));
                if (orderFile.exists()) {
                    Files.copyFile(orderFile,
                            new File(Files.replaceExtension(newFile.getPath(), "ord")), null);
                }
            }
            // Both a null and a nonexistent trajectory file are skipped. The copy name
            // trajectory_simplified.ovt is the one addTrajectories opens.
            File file = project.getSimplifiedTrajectoryFile();
            if (file != null && file.exists()) {
                Message.print("CatalogMapping",
                        "Copy simplified trajectory file : " + file.getPath());
                File newFile = new File(runDir, "trajectory_simplified.ovt");
                Files.copyFile(file, newFile, null);
                File orderFile = new File(Files.replaceExtension(file.getPath(), "ord"));
                if (orderFile.exists()) {
                    Files.copyFile(orderFile,
                            new File(Files.replaceExtension(newFile.getPath(), "ord")), null);
                }
            }
            // The project's metadata configuration is stored under
            // MappingUtil.getMetaDataFile3(runDir). That same path is read by
            // addMetaDataConfiguration and rewritten by saveTagsAndMetadata.
            file = MappingUtil.getMetaDataConfigurationFile(project.getProjectFileName());
            if (file != null) {
                File newFile = MappingUtil.getMetaDataFile3(runDir);
                Files.copyFile(file, newFile, null);
            }
            // The access log is copied to the location AccessLog.getLogFile gives for the run
            // folder, which is where addLogObject looks first.
            file = AccessLog.getLogFile(project.getProjectDirectory());
            if (file.exists()) {
                Files.copyFile(file, AccessLog.getLogFile(runDir), null);
            }
            // content.xml is written only after every copy succeeded; an exception in an earlier
            // step leaves the previous content.xml, if any, untouched.
            CatalogMapping.writeRunContent(runDir, object);
        } catch (Exception e) {
            Message.printError("CatalogMapping", e, "Error while add mapping-run content");
        }
        return object;

    }

    /**
     * Group counterpart of addRunContent. It checks inline for an existing projects/<name> folder
     * without creating anything, so the choice between a new object and a stored one matches what
     * is on disk. It then copies the group's project file as runs.ini and writes content.xml.
     * Errors after the object is chosen are logged and the object is still returned.
     */
    private ContentMappingRunGroupObject addRunGroupContent(String catalogType,
                                                            Project project) throws Exception {
        ContentMappingRunGroupObject object;
        ProjectDeclaration declaration = project.getDeclaration();
        String name = declaration.getName();
        File serviceDataPath = catalogServer.getServiceDataPath();
        File catalogDir = childFile(serviceDataPath, catalogType);
        File existingDir = null;
        if (catalogDir.exists()) {
            File projectsDir = new File(catalogDir, "projects");
            if (projectsDir.exists()) {
                File groupDir = childFile(projectsDir, name);
                if (groupDir.exists()) {
                    existingDir = groupDir;
                }
            }
        }
        if (existingDir == null) {
            String newColor = colorUtil.getNewColor();
            object = new ContentMappingRunGroupObject(declaration, newColor);
            object.setAvailable(true);
        } else {
            object = CatalogMapping.readRunGroupObject(declaration, existingDir, colorUtil);
        }
        try {
            Message.print("CatalogMapping", "Add mapping-run-group content");
            File runGroupDir = runGroupDirectory(catalogType, declaration);
            String projectFile = declaration.getProjectFile();
            if (projectFile != null) {
                File groupProjectFile = new File(projectFile);
                if (groupProjectFile.exists()) {
                    // runs.ini is the member list that addGroupRuns and loadGroupRuns parse with
                    // GroupProject.getRunList.
                    File newFile = new File(runGroupDir, "runs.ini");
                    Files.copyFile(groupProjectFile, newFile, null);
                }
            }
            CatalogMapping.writeRunGroupContent(runGroupDir, object);
        } catch (Exception e) {
            Message.printError("CatalogMapping",
                    e, "Error while add mapping-run-group content");
        }
        return object;
    }

    /**
     * Serializes the object's properties into one top-level DataKey and writes it to content.xml
     * in the run folder, replacing any previous file. The store instance is selected from the file
     * name passed to getWriteInstance.
     */
    private static void writeRunContent(File runDirectory,
                                        ContentMappingRunObject object) throws Exception {
        File file = new File(runDirectory, "content.xml");
        DataKey[] keys = new DataKey[1];
        keys[0] = DataKeyWriter.getProperties(object);
        // The top-level name must stay "Configuration": readRunObject rebuilds the object under a
        // key of that name.
        keys[0].setName("Configuration");
        String path = file.getPath();
        String title = "Catalog Content Mapping Resource";
        DataKeyStore.getWriteInstance(file.getName()).writeToFile(path, title, keys);
    }

    /**
     * Same layout as writeRunContent for groups of runs; only the title written into the file
     * differs.
     */
    private static void writeRunGroupContent(File runGroupDirectory,
                                             ContentMappingRunGroupObject object) throws Exception {
        File file = new File(runGroupDirectory, "content.xml");
        DataKey[] keys = new DataKey[1];
        keys[0] = DataKeyWriter.getProperties(object);
        keys[0].setName("Configuration");
        String path = file.getPath();
        String title = "Catalog Content Group of Runs";
        DataKeyStore.getWriteInstance(file.getName()).writeToFile(path, title, keys);
    }

    /**
     * Presence of content.xml is the marker that a run or group has stored content; many branches
     * choose between reading and creating by this check alone.
     */
    private static boolean hasContentFile(File directory) {
        File file = new File(directory, "content.xml");
        return file.exists();
    }

    /**
     * Reads the whole file into memory and parses the DataKeys from that byte stream with the
     * store chosen by file name. Any failure, whether reading or parsing, yields null, which the
     * read methods treat as a corrupt content file.
     */
    private static DataKey[] readDataKeys(File file) {
        DataKey[] dataKeys;
        ByteArrayInputStream stream = null;
        try {
            byte[] bytes = FileSystem.readFile(file.getPath());
            stream = new ByteArrayInputStream(bytes);
            dataKeys = DataKeyStore.getReadInstance(file.getName()).readFromStream(stream, file.getPath());
            // The stream is closed here on success; the catch block closes it on failure when it
            // was already created.
            stream.close();
        } catch (Exception e) {
            dataKeys = null;
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException e2) {
                    e2.printStackTrace();
                }
            }
        }
        return dataKeys;
    }

    /**
     * Has three outcomes. A parsed object, whose declaration is replaced when one is given; null
     * when content.xml was unreadable and has been deleted; or a new object with a fresh color,
     * not written to disk, when there is no content.xml at all. Callers treat null as "entry was
     * reset" and either skip it or create a new object.
     */
    private static ContentMappingRunObject readRunObject(ProjectDeclaration declaration,
                                                         File runDirectory,
                                                         ColorUtil colorUtil) throws Exception {
        ContentMappingRunObject object = null;
        File file = new File(runDirectory, "content.xml");
        if (file.exists()) {
            // The parsed keys are children of a wrapper named "Configuration", which mirrors the
            // single top-level key that writeRunContent writes.
            DataKey key = new DataKey("Configuration", "");
            DataKey[] children = readDataKeys(file);
            if (children == null) {
                String filePath = file.getPath();
                Message.printWarning("CatalogMapping",
                        "The run-content is corrupt --> delete " + filePath);
                // The file monitor releases the path before deletion is attempted.
                FileMonitor.releaseFile(filePath);
                boolean deleted = FileSystem.deleteFile(filePath);
                Message.print("CatalogMapping", "Deleted? " + deleted);
                // After a successful delete, returning null lets the caller decide whether to
                // recreate content or skip the entry.
                if (deleted) {
                    return null;
                }
            }
            key.addChildren(children);
            String className = ContentMappingRunObject.class.getCanonicalName();
            object = (ContentMappingRunObject) (DataKeyReader.create(key, className));
            // getExistingDeclarationsMapping passes null here, so the declaration stored in the
            // file is kept and its project file can be read back.
            if (declaration != null) {
                object.setDeclaration(declaration);
            }
        }
        // This is reached only when no content.xml exists; the new object is not persisted here.
        if (object == null) {
            String newColor = colorUtil.getNewColor();
            object = new ContentMappingRunObject(declaration, newColor);
        }
        return object;
    }

    /**
     * Group counterpart of readRunObject, with the same three outcomes: a parsed group object,
     * null after deleting an unreadable content.xml, or a new unsaved object with a fresh color
     * when the file is absent.
     */
    private static ContentMappingRunGroupObject readRunGroupObject(ProjectDeclaration declaration,
                                                                   File runGroupDirectory,
                                                                   ColorUtil colorUtil)
            throws Exception {
        ContentMappingRunGroupObject object = null;
        File file = new File(runGroupDirectory, "content.xml");
        if (file.exists()) {
            DataKey key = new DataKey("Configuration", "");
            DataKey[] children = readDataKeys(file);
            if (children == null) {
                String filePath = file.getPath();
                Message.printWarning("CatalogMapping",
                        "The run-group-content is corrupt --> delete " + filePath);
                FileMonitor.releaseFile(filePath);
                boolean deleted = FileSystem.deleteFile(filePath);
                Message.print("CatalogMapping", "Deleted? " + deleted);
                if (deleted) {
                    return null;
                }
            }
            key.addChildren(children);
            String className = ContentMappingRunGroupObject.class.getCanonicalName();
            object = (ContentMappingRunGroupObject) (DataKeyReader.create(key, className));
            if (declaration != null) {
                object.setDeclaration(declaration);
            }
        }
        if (object == null) {
            String newColor = colorUtil.getNewColor();
            object = new ContentMappingRunGroupObject(declaration, newColor);
        }
        return object;
    }

    /**
     * Refreshes stored content from the project, and only when the project file exists. A project
     * that fails to load ends the call with nothing written. The kind of project decides whether
     * the group or the run layout is filled. The returned objects are discarded; the effect is the
     * files written on disk.
     */
    public final void updateContentMapping(UpdateContentRequest request) throws Exception {
        ProjectDeclaration declaration = request.getDeclaration();
        Message.print("CatalogMapping", "Name : " + declaration.getName());
        Project project = loadProject(declaration);
        if (project == null) {
            return;
        }
        ProjectType type = project.getType();
        String projectFile;
        // The cast to Object makes the instanceof test legal whatever the static type of
        // ProjectType is; a group project is recognized by its runtime class.
        if ((Object) type instanceof GroupProject) {
            projectFile = declaration.getProjectFile();
            File file = new File(projectFile);
            if (file.exists()) {
                addRunGroupContent(request.getCatalogType(), project);
            }
        } else {
            projectFile = declaration.getProjectFile();
            File file = new File(projectFile);
            if (file.exists()) {
                addRunContent(request.getCatalogType(), project);
            }
        }
    }

    /**
     * Rebuilds a single run's stored content from its declaration. addGroupRuns uses it when a
     * group member has no run folder yet. The project file is checked before loading, so a missing
     * file does nothing and logs no load error.
     */
    public final void updatingRunContent(String catalogType,
                                         ProjectDeclaration declaration) throws Exception {
        Message.print("CatalogMapping", "We try updating the run content");
        String projectFile = declaration.getProjectFile();
        File file = new File(projectFile);
        if (file.exists()) {
            Project project = loadProject(declaration);
            if (project != null) {
                addRunContent(catalogType, project);
            }
        }
    }

    /**
     * Changes only the archive flag of the stored object. It reads the stored run or group object,
     * or creates one with a fresh color, sets the flag from the request and writes content.xml
     * back. No project files are copied. The target folder is created if needed.
     */
    public final void updateArchiveMapping(UpdateArchiveRequest request) throws Exception {
        ProjectDeclaration declaration = request.getDeclaration();
        Message.print("CatalogMapping", "Name : " + declaration.getName());
        Project project = loadProject(declaration);
        File directory;
        // A project that fails to load is stored as a run.
        ProjectType type = (project != null) ? project.getType() : null;
        if ((Object) type instanceof GroupProject) {
            directory = runGroupDirectory(request.getCatalogType(), declaration);
            ContentMappingRunGroupObject object =
                    CatalogMapping.readRunGroupObject(declaration, directory, colorUtil);
            // Null means the old content.xml was unreadable and deleted, so a new object takes its
            // place and gets a new color.
            if (object == null) {
                object = new ContentMappingRunGroupObject(declaration, colorUtil.getNewColor());
            }
            object.setArchive(request.isArchive());
            CatalogMapping.writeRunGroupContent(directory, object);
        } else {
            directory = runDirectory(request.getCatalogType(), declaration);
            ContentMappingRunObject object =
                    CatalogMapping.readRunObject(declaration, directory, colorUtil);
            if (object == null) {
                object = new ContentMappingRunObject(declaration, colorUtil.getNewColor());
            }
            object.setArchive(request.isArchive());
            CatalogMapping.writeRunContent(directory, object);
        }
    }

    /**
     * Same flow as updateArchiveMapping, but sets the requested color instead of the archive flag.
     * A project that cannot be loaded is again stored in the run layout.
     */
    public final void updateColorMapping(UpdateColorRequest request) throws Exception {
        ProjectDeclaration declaration = request.getDeclaration();
        Message.print("CatalogMapping", "Name : " + declaration.getName());
        Project project = loadProject(declaration);
        File directory;
        // A project that fails to load is stored as a run.
        ProjectType type = (project != null) ? project.getType() : null;
        if ((Object) type instanceof GroupProject) {
            directory = runGroupDirectory(request.getCatalogType(), declaration);
            ContentMappingRunGroupObject object =
                    CatalogMapping.readRunGroupObject(declaration, directory, colorUtil);
            if (object == null) {
                object = new ContentMappingRunGroupObject(declaration, colorUtil.getNewColor());
            }
            object.setColor(request.getColor());
            CatalogMapping.writeRunGroupContent(directory, object);
        } else {
            directory = runDirectory(request.getCatalogType(), declaration);
            ContentMappingRunObject object =
                    CatalogMapping.readRunObject(declaration, directory, colorUtil);
            if (object == null) {
                object = new ContentMappingRunObject(declaration, colorUtil.getNewColor());
            }
            object.setColor(request.getColor());
            CatalogMapping.writeRunContent(directory, object);
        }
    }

    /**
     * Returns the first object of the dataset's model (requested with 1L) as an area tied to the
     * dataset's CRS. It returns null when the CRS is missing, the model is missing or empty, or
     * that first object is not a SpatialArea. Only object 0 is examined, even if the model holds
     * more.
     */
    private static CRSSpatialObject createAreaEnvelope(I_DataSet dataSet) throws Exception {
        String crs = dataSet.getDataSetDescription().getCRS();
        if (crs == null) {
            return null;
        }
        Model model = dataSet.getModel(1L);
        if (model == null || model.getObjectCount() == 0) {
            return null;
        }
        SpatialInformationObject object = model.getObject(0);
        if (object == null) {
            return null;
        }
        SpatialObject spatialObject = object.getSpatialObject();
        if (spatialObject == null || !(spatialObject instanceof SpatialArea)) {
            return null;
        }
        SpatialArea area = (SpatialArea) spatialObject;
        return new CRSSpatialObject(crs, area);
    }

    /**
     * Fills two envelopes on the run object from the copied files. The bounds envelope comes from
     * the bounds of envelope.ovf when both a CRS and valid bounds exist. The area envelope is
     * taken preferably from display_envelope.ovf and falls back to envelope.ovf itself. Nothing
     * happens when the folder or envelope.ovf is missing or cannot be opened. The datasets opened
     * here are closed by path before returning.
     */
    private static void addEnvelopes(I_OrbitClient orbitClient, ContentMappingRunObject object,
                                     File directory) throws Exception {
        if (!directory.exists()) {
            return;
        }
        File file = new File(directory, "envelope.ovf");
        if (!file.exists()) {
            return;
        }
        I_DataSet dataSet = orbitClient.openDataSet(file.getPath());
        if (dataSet == null) {
            return;
        }
        CRSSpatialBounds envelope = null;
        String crs = dataSet.getDataSetDescription().getCRS();
        if (crs != null) {
            SpatialBounds bounds = dataSet.getBounds();
            if (bounds != null && bounds.isValid()) {
                envelope = new CRSSpatialBounds(crs, bounds);
            }
        }
        // An envelope dataset without a CRS or with invalid bounds leaves any bounds envelope
        // already on the object unchanged.
        if (envelope != null) {
            object.setBoundsEnvelope(envelope);
        }
        boolean validAreaEnvelope = false;
        File displayEnvelopeFile = new File(directory, "display_envelope.ovf");
        if (displayEnvelopeFile.exists()) {
            I_DataSet displayEnvelopeDataSet =
                    orbitClient.openDataSet(displayEnvelopeFile.getPath());
            if (displayEnvelopeDataSet != null) {
                CRSSpatialObject areaEnvelope = createAreaEnvelope(displayEnvelopeDataSet);
                if (areaEnvelope != null) {
                    validAreaEnvelope = true;
                    object.setAreaEnvelope(areaEnvelope);
                }
                // The display dataset is closed only when it was opened; the main envelope dataset
                // stays open for the fallback below.
                orbitClient.closeDataSet(displayEnvelopeFile.getPath());
            }
        }
        // The fallback applies both when there is no display envelope file and when its first
        // object is not an area.
        if (!validAreaEnvelope) {
            CRSSpatialObject areaEnvelope = createAreaEnvelope(dataSet);
            if (areaEnvelope != null) {
                object.setAreaEnvelope(areaEnvelope);
            }
        }
        orbitClient.closeDataSet(file.getPath());
    }

    /**
     * Wraps every object of the dataset's model (requested with 1L) as a CRSSpatialObject in the
     * dataset's CRS and collects them in model order. It returns null only when the CRS or the
     * model is missing. A model with zero objects gives an empty list.
     */
    private static ObjectTrajectoryList createTrajectoryList(I_DataSet dataSet) throws Exception {
        String crs = dataSet.getDataSetDescription().getCRS();
        if (crs == null) {
            return null;
        }
        Model model = dataSet.getModel(1L);
        if (model == null) {
            return null;
        }
        ObjectTrajectoryList objectTrajectoryList = new ObjectTrajectoryList();
        for (int i = 0; i < model.getObjectCount(); i++) {
            SpatialInformationObject object = model.getObject(i);
            SpatialObject spatialObject = object.getSpatialObject();
            CRSSpatialObject crsSpatialObject = new CRSSpatialObject(crs, spatialObject);
            objectTrajectoryList.addObjectTrajectory(crsSpatialObject);
        }
        return objectTrajectoryList;
    }

    /**
     * Attaches the trajectory list read from trajectory_simplified.ovt in the run folder. A
     * missing folder, file or dataset leaves the object unchanged, and the dataset is closed by
     * path after reading.
     */
    private static void addTrajectories(I_OrbitClient orbitClient, ContentMappingRunObject object,
                                        File directory) throws Exception {
        if (!directory.exists()) {
            return;
        }
        File file = new File(directory, "trajectory_simplified.ovt");
        if (!file.exists()) {
            return;
        }
        I_DataSet dataSet = orbitClient.openDataSet(file.getPath());
        if (dataSet == null) {
            return;
        }
        ObjectTrajectoryList objectTrajectoryList = createTrajectoryList(dataSet);
        // A null list, caused by a missing CRS or model, keeps any trajectory list the object
        // already had.
        if (objectTrajectoryList != null) {
            object.setObjectTrajectoryList(objectTrajectoryList);
        }
        orbitClient.closeDataSet(file.getPath());
    }

    /**
     * The log copied into the entry folder takes priority. When there is none, the log object is
     * read from the project directory, but only when a project is passed. Callers pass null for
     * archived or unavailable entries and for group members, so only the stored copy counts for
     * those.
     */
    private static void addLogObject(Project project, ContentMappingRunObject object,
                                     File directory) throws Exception {
        File file = AccessLog.getLogFile(directory);
        LogObject logObject = AccessLog.readLogConfiguration(file);
        if (logObject != null) {
            object.setLogObject(logObject);
        } else {
            if (project != null) {
                logObject = MappingUtil.readLogObject(project.getProjectDirectory());
                if (logObject == null) {
                    return;
                }
                object.setLogObject(logObject);
            }
        }
    }

    /**
     * Loads the metadata configuration list from the stored metadata file in the folder. A missing
     * folder or file, or a null list, leaves the object unchanged.
     */
    private static void addMetaDataConfiguration(ContentMappingRunObject object,
                                                 File directory) throws Exception {
        if (!directory.exists()) {
            return;
        }
        File file = MappingUtil.getMetaDataFile3(directory);
        if (!file.exists()) {
            file = null;
        }
        if (file == null) {
            return;
        }
        MetaDataConfigurationList configurationList =
                MappingUtil.getMetaDataConfigurationList(file);
        if (configurationList != null) {
            object.setMetaDataConfigurationList(configurationList);
        }
    }

    /**
     * Writes the project's current tags and metadata into the run folder. The tags read for the
     * project file replace the tags on the object's info object, when it has one. Metadata
     * properties for the project file are merged into the object's metadata list, or into a new
     * list when it has none, and that list is saved to the metadata file in the folder. A null
     * object does nothing.
     */
    private static void saveTagsAndMetadata(ContentMappingRunObject object, String projectFile,
                                            File dir) throws Exception {
        if (object == null) {
            return;
        }
        InfoObject infoObject = object.getInfoObject();
        if (infoObject != null) {
            String tags = DataSetTags.getTags(projectFile);
            Message.print("CatalogMapping", "Save tags = " + tags);
            infoObject.setTags(tags);
        }
        MetaDataConfigurationList metaDataList = object.getMetaDataConfigurationList();
        // When the object had no list, the new list is only saved to disk and is not set on the
        // object.
        if (metaDataList == null) {
            metaDataList = new MetaDataConfigurationList();
        }
        Properties properties = MappingUtil.getMetadataProperties(projectFile);
        if (properties != null) {
            Message.print("CatalogMapping", "Save metadata = " + properties);
            MappingUtil.copyMetadataProperties(metaDataList, properties);
        }
        File file = MappingUtil.getMetaDataFile3(dir);
        MappingUtil.saveMetaDataConfiguration(file, metaDataList);
    }

    /**
     * Adds the member runs named in the group's runs.ini, in file order, each fully enriched with
     * envelopes, trajectories, metadata and log. When a member has no run folder and help
     * declarations are given, the first declaration with the same name is used to rebuild that run
     * from its project before the folder is looked up again. Members still lacking content.xml, or
     * whose content was deleted as unreadable, are skipped.
     */
    private void addGroupRuns(I_OrbitClient orbitClient, String catalogType,
                              ContentMappingRunGroupObject groupObject, File directory,
                              ProjectDeclaration[] helpDeclarations) throws Exception {
        File file = new File(directory, "runs.ini");
        if (!file.exists()) {
            return;
        }
        String[] runList = GroupProject.getRunList(file);
        // An absent or empty member list leaves the group object without runs.
        if (runList == null || runList.length == 0) {
            return;
        }
        for (int i = 0; i < runList.length; i++) {
            String runName = runList[i];
            File runDirectory = findRunDirectory(catalogType, runName);
            if (runDirectory == null) {
                Message.printError("CatalogMapping", "No mapping-run directory found for name '"
                        + runName + "'");
                if (helpDeclarations != null) {
                    for (int j = 0; j < helpDeclarations.length; j++) {
                        ProjectDeclaration declaration = helpDeclarations[j];
                        // Names must match exactly; only the first matching help declaration is
                        // used.
                        if (declaration.getName().equals(runName)) {
                            updatingRunContent(catalogType, declaration);
                            runDirectory = findRunDirectory(catalogType, runName);
                            break;
                        }
                    }
                }
            }
            boolean hasContentFile = CatalogMapping.hasContentFile(runDirectory);
            if (!hasContentFile) {
                continue;
            }
            ContentMappingRunObject object;
            // The placeholder declaration carries only the run name and empty properties.
            // readRunObject sets it on the object, replacing the stored declaration.
            ProjectDeclaration declaration = new ProjectDeclaration(runName, new Properties());
            object = CatalogMapping.readRunObject(declaration, runDirectory, colorUtil);
            if (object == null) {
                continue;
            }
            CatalogMapping.addEnvelopes(orbitClient, object, runDirectory);
            CatalogMapping.addTrajectories(orbitClient, object, runDirectory);
            CatalogMapping.addMetaDataConfiguration(object, runDirectory);
            // Null is passed for the project, so only the log copied into the member's run folder
            // is attached.
            CatalogMapping.addLogObject(null, object, runDirectory);
            groupObject.addContentMappingRunObjects(object);
        }
    }

    /**
     * Lighter form of addGroupRuns used by the fast listing. Missing member runs are skipped
     * without being rebuilt, and no dataset is opened: members only get their metadata
     * configuration and stored log.
     */
    private void loadGroupRuns(String catalogType, ContentMappingRunGroupObject groupObject,
                               File directory) throws Exception {
        File file = new File(directory, "runs.ini");
        if (!file.exists()) {
            return;
        }
        String[] runList = GroupProject.getRunList(file);
        if (runList == null || runList.length == 0) {
            return;
        }
        for (int i = 0; i < runList.length; i++) {
            String runName = runList[i];
            File runDirectory = findRunDirectory(catalogType, runName);
            if (runDirectory == null) {
                continue;
            }
            boolean hasContentFile = CatalogMapping.hasContentFile(runDirectory);
            if (!hasContentFile) {
                continue;
            }
            ContentMappingRunObject object;
            ProjectDeclaration declaration = new ProjectDeclaration(runName, new Properties());
            object = CatalogMapping.readRunObject(declaration, runDirectory, colorUtil);
            if (object == null) {
                continue;
            }
            CatalogMapping.addMetaDataConfiguration(object, runDirectory);
            CatalogMapping.addLogObject(null, object, runDirectory);
            groupObject.addContentMappingRunObjects(object);
        }
    }

    /**
     * Returns one entry. An archived stored copy is tried first and wins without looking at the
     * project. Otherwise the existence of the project file decides the path: with a file, the
     * project is loaded and its stored content refreshed and marked available; without one, stored
     * content is marked unavailable or a bare object is written. Enrichment through the client
     * happens only for runs, directly or as group members.
     */
    public final GetContentReply getContentMapping(I_OrbitClient orbitClient,
                                                   GetContentRequest request) throws Exception {
        String catalogType = request.getCatalogType();
        ProjectDeclaration declaration = request.getDeclaration();
        Message.print("CatalogMapping", "Name : " + declaration.getName());
        String type = request.getType();
        Message.print("CatalogMapping", "Type : " + type);
        // The request type string selects the layout: "table_type_run_group" for groups and
        // "table_type_run" for single runs.
        if (type.equals("table_type_run_group")) {
            File groupRunDirectory = runGroupDirectory(catalogType, declaration);
            ContentMappingRunGroupObject groupObject =
                    loadArchivedRunGroup(groupRunDirectory, declaration);
            if (groupObject != null) {
                Message.print("CatalogMapping", "Group of Runs archived : " + groupObject.getName());
                addGroupRuns(orbitClient, catalogType, groupObject, groupRunDirectory, null);
                // Archived group members are enriched without help declarations, so missing member
                // runs are only reported, not rebuilt.
                return new GetContentReply(null, groupObject, null);
            }
        } else if (type.equals("table_type_run")) {
            File runDirectory = runDirectory(catalogType, declaration);
            ContentMappingRunObject object;
            object = loadArchivedRun(runDirectory, declaration);
            if (object != null) {
                Message.print("CatalogMapping", "Mapping Resource archived : " + object.getName());
                CatalogMapping.addEnvelopes(orbitClient, object, runDirectory);
                CatalogMapping.addTrajectories(orbitClient, object, runDirectory);
                CatalogMapping.addMetaDataConfiguration(object, runDirectory);
                CatalogMapping.addLogObject(null, object, runDirectory);
                return new GetContentReply(object, null, null);
            }
        }
        // Reached when the entry is not archived, has no stored content, or the type matched
        // neither layout.
        String projectFile = declaration.getProjectFile();
        File file = new File(projectFile);
        if (file.exists()) {
            Message.print("CatalogMapping", "Mapping-project-file exists");
            Project project = loadProject(declaration);
            // A project file that exists but cannot be loaded still produces a reply. A new object
            // with a fresh color is written, replacing any stored content.xml together with its
            // color and archive flag.
            if (project == null) {
                Message.printError("CatalogMapping", "Unexpected problem");
                if (type.equals("table_type_run_group")) {
                    File groupRunDirectory = runGroupDirectory(catalogType, declaration);
                    String newColor = colorUtil.getNewColor();
                    ContentMappingRunGroupObject groupObject =
                            new ContentMappingRunGroupObject(declaration, newColor);
                    CatalogMapping.writeRunGroupContent(groupRunDirectory, groupObject);
                    return new GetContentReply(null, groupObject, null);
                } else if (type.equals("table_type_run")) {
                    File runDirectory = runDirectory(catalogType, declaration);
                    String newColor = colorUtil.getNewColor();
                    ContentMappingRunObject object =
                            new ContentMappingRunObject(declaration, newColor);
                    CatalogMapping.writeRunContent(runDirectory, object);
                    return new GetContentReply(object, null, null);
                }
            }
            // The loaded project's kind must match the requested type. A group project requested
            // as a run, or a run requested as a group, falls through to the final null.
            ProjectType projectType = project.getType();
            if ((Object) projectType instanceof GroupProject) {
                if (type.equals("table_type_run_group")) {
                    File dir = runGroupDirectory(catalogType, declaration);
                    boolean hasContentFile = CatalogMapping.hasContentFile(dir);
                    if (hasContentFile) {
                        ContentMappingRunGroupObject groupObject;
                        groupObject = readRunGroupObject(declaration, dir, colorUtil);
                        // The available flag is persisted before the enrichment steps, so the file
                        // on disk records that the project file was present.
                        groupObject.setAvailable(true);
                        CatalogMapping.writeRunGroupContent(dir, groupObject);
                        addGroupRuns(orbitClient, catalogType, groupObject, dir, null);
                        return new GetContentReply(null, groupObject, null);
                    } else {
                        // addRunGroupContent copies runs.ini and writes content once; it is
                        // written again here after the flag is set.
                        ContentMappingRunGroupObject groupObject =
                                addRunGroupContent(catalogType, project);
                        groupObject.setAvailable(true);
                        CatalogMapping.writeRunGroupContent(dir, groupObject);
                        addGroupRuns(orbitClient, catalogType, groupObject, dir, null);
                        return new GetContentReply(null, groupObject, null);
                    }
                }
            } else {
                if (type.equals("table_type_run")) {
                    File dir = runDirectory(catalogType, declaration);
                    boolean hasContentFile = CatalogMapping.hasContentFile(dir);
                    if (hasContentFile) {
                        ContentMappingRunObject object;
                        object = readRunObject(declaration, dir, colorUtil);
                        // The stored object keeps its color and archive flag; only availability is
                        // updated before the enrichment below.
                        object.setAvailable(true);
                        CatalogMapping.writeRunContent(dir, object);
                        CatalogMapping.addEnvelopes(orbitClient, object, dir);
                        CatalogMapping.addTrajectories(orbitClient, object, dir);
                        CatalogMapping.addMetaDataConfiguration(object, dir);
                        // Only the run paths with an existing project file refresh the stored tags
                        // and metadata. This runs after addMetaDataConfiguration has read the
                        // previous file.
                        CatalogMapping.saveTagsAndMetadata(object, projectFile, dir);
                        CatalogMapping.addLogObject(project, object, dir);
                        return new GetContentReply(object, null, null);
                    } else {
                        // Without content.xml the run is copied in from the project first, and the
                        // copied files then feed the enrichment below.
                        ContentMappingRunObject object = addRunContent(catalogType, project);
                        object.setAvailable(true);
                        CatalogMapping.writeRunContent(dir, object);
                        CatalogMapping.addEnvelopes(orbitClient, object, dir);
                        CatalogMapping.addTrajectories(orbitClient, object, dir);
                        CatalogMapping.addMetaDataConfiguration(object, dir);
                        CatalogMapping.saveTagsAndMetadata(object, projectFile, dir);
                        CatalogMapping.addLogObject(project, object, dir);
                        return new GetContentReply(object, null, null);
                    }
                }
            }
        } else {
            // Without a project file, any type other than table_type_run is handled as a group.
            Message.print("CatalogMapping", "Mapping-project-file not exists");
            if (type.equals("table_type_run")) {
                File dir = runDirectory(catalogType, declaration);
                boolean hasContentFile = CatalogMapping.hasContentFile(dir);
                if (hasContentFile) {
                    ContentMappingRunObject object;
                    object = readRunObject(declaration, dir, colorUtil);
                    // Stored content is kept but marked unavailable; it is still enriched from the
                    // copied files, and no project log fallback is possible.
                    object.setAvailable(false);
                    CatalogMapping.writeRunContent(dir, object);
                    CatalogMapping.addEnvelopes(orbitClient, object, dir);
                    CatalogMapping.addTrajectories(orbitClient, object, dir);
                    CatalogMapping.addMetaDataConfiguration(object, dir);
                    CatalogMapping.addLogObject(null, object, dir);
                    return new GetContentReply(object, null, null);
                } else {
                    // With neither a project file nor stored content, a bare object with a fresh
                    // color is persisted and returned without enrichment.
                    String newColor = colorUtil.getNewColor();
                    ContentMappingRunObject object = new ContentMappingRunObject(declaration,
                            newColor);
                    CatalogMapping.writeRunContent(dir, object);
                    return new GetContentReply(object, null, null);
                }
            } else {
                File dir = runGroupDirectory(catalogType, declaration);
                boolean hasContentFile = CatalogMapping.hasContentFile(dir);
                if (hasContentFile) {
                    ContentMappingRunGroupObject groupObject;
                    groupObject = readRunGroupObject(declaration, dir, colorUtil);
                    groupObject.setAvailable(false);
                    CatalogMapping.writeRunGroupContent(dir, groupObject);
                    addGroupRuns(orbitClient, catalogType, groupObject, dir, null);
                    return new GetContentReply(null, groupObject, null);
                } else {
                    String newColor = colorUtil.getNewColor();
                    ContentMappingRunGroupObject groupObject =
                            new ContentMappingRunGroupObject(declaration, newColor);
                    CatalogMapping.writeRunGroupContent(dir, groupObject);
                    return new GetContentReply(null, groupObject, null);
                }
            }
        }
        // Reached only when a loaded project's kind does not match the requested type.
        return null;
    }

    /**
     * Returns the stored group only when content.xml exists and its archive flag is set. Null
     * covers missing content, content deleted as unreadable and non-archived groups alike, and
     * callers then continue with the project.
     */
    private ContentMappingRunGroupObject loadArchivedRunGroup(File runGroupDirectory,
                                                              ProjectDeclaration declaration)
            throws Exception {
        boolean hasContentFile = CatalogMapping.hasContentFile(runGroupDirectory);
        if (!hasContentFile) {
            return null;
        }
        ContentMappingRunGroupObject groupObject;
        groupObject = CatalogMapping.readRunGroupObject(declaration, runGroupDirectory, colorUtil);
        if (groupObject == null) {
            return null;
        }
        boolean isArchive = groupObject.isArchive();
        if (isArchive) {
            return groupObject;
        }
        return null;
    }

    /**
     * Run counterpart of loadArchivedRunGroup. Null means the entry is not archived or has no
     * readable content, and an unreadable content.xml is deleted as a side effect.
     */
    private ContentMappingRunObject loadArchivedRun(File runDirectory,
                                                    ProjectDeclaration declaration)
            throws Exception {
        boolean hasContentFile = CatalogMapping.hasContentFile(runDirectory);
        if (!hasContentFile) {
            return null;
        }
        ContentMappingRunObject object;
        object = CatalogMapping.readRunObject(declaration, runDirectory, colorUtil);
        if (object == null) {
            return null;
        }
        boolean isArchive = object.isArchive();
        if (isArchive) {
            return object;
        }
        return null;
    }

    /**
     * Batch form of getContentMapping, one declaration at a time in array order, with results
     * collected into run and group lists. It differs from the single form in three ways: group
     * members can be rebuilt from the request's help declarations; a stored object deleted as
     * unreadable is rebuilt or recreated instead of failing; and stored tags and metadata are not
     * refreshed. A project whose kind does not match the type makes the whole call return null,
     * dropping results gathered so far.
     */
    public final GetContentsReply getContentsMapping(I_OrbitClient orbitClient,
                                                     GetContentsRequest request) throws Exception {
        ContentMappingRunList runList = new ContentMappingRunList();
        ContentMappingRunGroupList runGroupList = new ContentMappingRunGroupList();
        String catalogType = request.getCatalogType();
        DeclarationList declarationList = request.getDeclarationList();
        ProjectDeclaration[] declarations = declarationList.getDeclarations();
        for (int i = 0; i < declarations.length; i++) {
            ProjectDeclaration declaration = declarations[i];
            Message.print("CatalogMapping", "Name : " + declaration.getName());
            String type = request.getType();
            Message.print("CatalogMapping", "Type : " + type);
            // Archived entries are served first and skip the project, exactly as in the single
            // request.
            if (type.equals("table_type_run_group")) {
                File groupRunDirectory = runGroupDirectory(catalogType, declaration);
                ContentMappingRunGroupObject groupObject =
                        loadArchivedRunGroup(groupRunDirectory, declaration);
                if (groupObject != null) {
                    Message.print("CatalogMapping", "Group of Runs archived : "
                            + groupObject.getName());
                    // Help declarations let addGroupRuns rebuild member runs that have no run
                    // folder yet.
                    DeclarationList helpList = request.getHelpDeclarationList();
                    ProjectDeclaration[] helpDeclarations = helpList.getDeclarations();
                    addGroupRuns(orbitClient, catalogType, groupObject,
                            groupRunDirectory, helpDeclarations);
                    runGroupList.setContent(groupObject);
                    continue;
                }
            } else if (type.equals("table_type_run")) {
                File runDirectory = runDirectory(catalogType, declaration);
                ContentMappingRunObject object;
                object = loadArchivedRun(runDirectory, declaration);
                if (object != null) {
                    Message.print("CatalogMapping", "Mapping Resource archived : "
                            + object.getName());
                    CatalogMapping.addEnvelopes(orbitClient, object, runDirectory);
                    CatalogMapping.addTrajectories(orbitClient, object, runDirectory);
                    CatalogMapping.addMetaDataConfiguration(object, runDirectory);
                    CatalogMapping.addLogObject(null, object, runDirectory);
                    runList.setContent(object);
                    continue;
                }
            }
            String projectFile = declaration.getProjectFile();
            File file = new File(projectFile);
            if (file.exists()) {
                Message.print("CatalogMapping", "Mapping-project-file exists");
                Project project = loadProject(declaration);
                // A project that cannot be loaded gets a freshly persisted object with a new
                // color; any other type adds nothing, and the loop moves on to the next
                // declaration.
                if (project == null) {
                    Message.printError("CatalogMapping", "Unexpected problem");
                    if (type.equals("table_type_run_group")) {
                        File dir = runGroupDirectory(catalogType, declaration);
                        String newColor = colorUtil.getNewColor();
                        ContentMappingRunGroupObject object =
                                new ContentMappingRunGroupObject(declaration, newColor);
                        CatalogMapping.writeRunGroupContent(dir, object);
                        runGroupList.setContent(object);
                    } else if (type.equals("table_type_run")) {
                        File dir = runDirectory(catalogType, declaration);
                        String newColor = colorUtil.getNewColor();
                        ContentMappingRunObject object = new ContentMappingRunObject(declaration, newColor);
                        CatalogMapping.writeRunContent(dir, object);
                        runList.setContent(object);
                    }
                    continue;
                }
                ProjectType projectType = project.getType();
                if ((Object) projectType instanceof GroupProject) {
                    if (type.equals("table_type_run_group")) {
                        File dir = runGroupDirectory(catalogType, declaration);
                        boolean hasContentFile = CatalogMapping.hasContentFile(dir);
                        if (hasContentFile) {
                            ContentMappingRunGroupObject object;
                            object = readRunGroupObject(declaration, dir, colorUtil);
                            // Null here means the stored content.xml was unreadable and deleted,
                            // so the group is rebuilt from its project.
                            if (object != null) {
                                object.setAvailable(true);
                                CatalogMapping.writeRunGroupContent(dir, object);
                                DeclarationList helpList = request.getHelpDeclarationList();
                                ProjectDeclaration[] helpDeclarations = helpList.getDeclarations();
                                addGroupRuns(orbitClient, catalogType, object,
                                        dir, helpDeclarations);
                                runGroupList.setContent(object);
                            } else {
                                object = addRunGroupContent(catalogType, project);
                                object.setAvailable(true);
                                CatalogMapping.writeRunGroupContent(dir, object);
                                DeclarationList helpList = request.getHelpDeclarationList();
                                ProjectDeclaration[] helpDeclarations = helpList.getDeclarations();
                                addGroupRuns(orbitClient, catalogType, object,
                                        dir, helpDeclarations);
                                runGroupList.setContent(object);
                            }
                        } else {
                            ContentMappingRunGroupObject object =
                                    addRunGroupContent(catalogType, project);
                            object.setAvailable(true);
                            CatalogMapping.writeRunGroupContent(dir, object);
                            DeclarationList helpList = request.getHelpDeclarationList();
                            ProjectDeclaration[] helpDeclarations = helpList.getDeclarations();
                            addGroupRuns(orbitClient, catalogType, object, dir, helpDeclarations);
                            runGroupList.setContent(object);
                        }
                    } else {
                        // A group project requested as anything other than a group ends the whole
                        // batch with null.
                        return null;
                    }
                } else {
                    if (type.equals("table_type_run")) {
                        File dir = runDirectory(catalogType, declaration);
                        boolean hasContentFile = CatalogMapping.hasContentFile(dir);
                        if (hasContentFile) {
                            ContentMappingRunObject object;
                            object = readRunObject(declaration, dir, colorUtil);
                            if (object != null) {
                                object.setAvailable(true);
                                CatalogMapping.writeRunContent(dir, object);
                                CatalogMapping.addEnvelopes(orbitClient, object, dir);
                                CatalogMapping.addTrajectories(orbitClient, object, dir);
                                CatalogMapping.addMetaDataConfiguration(object, dir);
                                CatalogMapping.addLogObject(project, object, dir);
                                runList.setContent(object);
                            } else {
                                // Same recovery for runs: an unreadable content.xml was deleted
                                // and the run is copied in again from its project.
                                object = addRunContent(catalogType, project);
                                object.setAvailable(true);
                                CatalogMapping.writeRunContent(dir, object);
                                CatalogMapping.addEnvelopes(orbitClient, object, dir);
                                CatalogMapping.addTrajectories(orbitClient, object, dir);
                                CatalogMapping.addMetaDataConfiguration(object, dir);
                                CatalogMapping.addLogObject(project, object, dir);
                                runList.setContent(object);
                            }
                        } else {
                            ContentMappingRunObject object = addRunContent(catalogType, project);
                            object.setAvailable(true);
                            CatalogMapping.writeRunContent(dir, object);
                            CatalogMapping.addEnvelopes(orbitClient, object, dir);
                            CatalogMapping.addTrajectories(orbitClient, object, dir);
                            CatalogMapping.addMetaDataConfiguration(object, dir);
                            CatalogMapping.addLogObject(project, object, dir);
                            runList.setContent(object);
                        }
                    } else {
                        // A run project requested with a non-run type ends the whole batch with
                        // null.
                        return null;
                    }
                }
            } else {
                Message.print("CatalogMapping", "Mapping-project-file not exists");
                // Without a project file, any type other than table_type_run is handled as a
                // group, as in getContentMapping.
                if (type.equals("table_type_run")) {
                    File dir = runDirectory(catalogType, declaration);
                    boolean hasContentFile = CatalogMapping.hasContentFile(dir);
                    if (hasContentFile) {
                        ContentMappingRunObject object;
                        object = readRunObject(declaration, dir, colorUtil);
                        if (object != null) {
                            object.setAvailable(false);
                            CatalogMapping.writeRunContent(dir, object);
                            CatalogMapping.addEnvelopes(orbitClient, object, dir);
                            CatalogMapping.addTrajectories(orbitClient, object, dir);
                            CatalogMapping.addMetaDataConfiguration(object, dir);
                            CatalogMapping.addLogObject(null, object, dir);
                            runList.setContent(object);
                        } else {
                            String newColor = colorUtil.getNewColor();
                            ContentMappingRunObject newObject =
                                    new ContentMappingRunObject(declaration, newColor);
                            CatalogMapping.writeRunContent(dir, newObject);
                            runList.setContent(newObject);
                        }
                    } else {
                        String newColor = colorUtil.getNewColor();
                        ContentMappingRunObject object = new ContentMappingRunObject(declaration,
                                newColor);
                        CatalogMapping.writeRunContent(dir, object);
                        runList.setContent(object);
                    }
                } else {
                    // Stored groups without a project are marked unavailable but still list their
                    // members, with help declarations available for rebuilding.
                    File dir = runGroupDirectory(catalogType, declaration);
                    boolean hasContentFile = CatalogMapping.hasContentFile(dir);
                    if (hasContentFile) {
                        ContentMappingRunGroupObject object;
                        object = readRunGroupObject(declaration, dir, colorUtil);
                        if (object != null) {
                            object.setAvailable(false);
                            CatalogMapping.writeRunGroupContent(dir, object);
                            DeclarationList helpList = request.getHelpDeclarationList();
                            ProjectDeclaration[] helpDeclarations = helpList.getDeclarations();
                            addGroupRuns(orbitClient, catalogType, object, dir, helpDeclarations);
                            runGroupList.setContent(object);
                        } else {
                            String newColor = colorUtil.getNewColor();
                            ContentMappingRunGroupObject newObject =
                                    new ContentMappingRunGroupObject(declaration, newColor);
                            CatalogMapping.writeRunGroupContent(dir, newObject);
                            runGroupList.setContent(newObject);
                        }
                    } else {
                        String newColor = colorUtil.getNewColor();
                        ContentMappingRunGroupObject object =
                                new ContentMappingRunGroupObject(declaration, newColor);
                        CatalogMapping.writeRunGroupContent(dir, object);
                        runGroupList.setContent(object);
                    }
                }
            }
        }
        // Only one of the two lists is filled for a given type; the other is returned empty.
        return new GetContentsReply(runList, runGroupList, null);
    }

    /**
     * Builds listings from stored content only. No project is loaded and no dataset is opened, so
     * envelopes and trajectories are left out. A folder is created for every declared name, and a
     * stored object is read or a new one created in memory; new objects are not written. Groups
     * get their members via loadGroupRuns, and runs get metadata and stored log only. A type that
     * is neither value returns two empty lists.
     */
    public final GetContentsReply getFastContentsMapping(I_OrbitClient orbitClient,
                                                         GetContentsRequest request) throws Exception {
        ContentMappingRunList runList = new ContentMappingRunList();
        ContentMappingRunGroupList runGroupList = new ContentMappingRunGroupList();
        String catalogType = request.getCatalogType();
        Message.print("CatalogMapping", "Catalog type : " + catalogType);
        String type = request.getType();
        Message.print("CatalogMapping", "Type : " + type);
        DeclarationList declarationList = request.getDeclarationList();
        ProjectDeclaration[] declarations = declarationList.getDeclarations();
        Message.print("CatalogMapping", "Number of declarations (fast mode) : " + declarations.length);
        File catalogDir = catalogDirectory(catalogType);
        if (type.equals("table_type_run_group")) {
            File projectsDir = new File(catalogDir, "projects");
            if (!projectsDir.exists()) {
                projectsDir.mkdir();
            }
            for (int i = 0; i < declarations.length; i++) {
                ProjectDeclaration declaration = declarations[i];
                // childFile keeps each declaration name inside the projects folder before that
                // folder is created.
                File groupDir = childFile(projectsDir, declaration.getName());
                if (!groupDir.exists()) {
                    groupDir.mkdir();
                }
                ContentMappingRunGroupObject object;
                object = CatalogMapping.readRunGroupObject(declaration,
                        groupDir, colorUtil);
                // Null only after an unreadable content.xml was deleted. The object created in its
                // place exists only in this reply until a later call writes content.
                if (object == null) {
                    object = new ContentMappingRunGroupObject(declaration, colorUtil.getNewColor());
                }
                loadGroupRuns(catalogType, object, groupDir);
                runGroupList.setContent(object);
            }
            Message.print("CatalogMapping", "Group of Runs list : " + runGroupList.getContents().length);
        } else if (type.equals("table_type_run")) {
            File runsDir = new File(catalogDir, "runs");
            if (!runsDir.exists()) {
                runsDir.mkdir();
            }
            for (int i = 0; i < declarations.length; i++) {
                ProjectDeclaration declaration = declarations[i];
                File runDir = childFile(runsDir, declaration.getName());
                if (!runDir.exists()) {
                    runDir.mkdir();
                }
                ContentMappingRunObject object;
                object = CatalogMapping.readRunObject(declaration, runDir, colorUtil);
                if (object == null) {
                    object = new ContentMappingRunObject(declaration, colorUtil.getNewColor());
                }
                CatalogMapping.addMetaDataConfiguration(object, runDir);
                CatalogMapping.addLogObject(null, object, runDir);
                runList.setContent(object);
            }
            Message.print("CatalogMapping", "Mapping Resource list : " + runList.getContents().length);
        }
        return new GetContentsReply(runList, runGroupList, null);
    }

    /**
     * Deletes the stored folder of a run or group, with the project's kind deciding which layout
     * is used. It uses lookup-only path steps, so nothing is created while searching. Every
     * missing level returns early. The return value is "run-group" or "run" according to the
     * project's kind, whether or not anything was deleted.
     */
    public final String removeContentMapping(RemoveContentRequest request) throws Exception {
        ProjectDeclaration declaration = request.getDeclaration();
        Message.print("CatalogMapping", "Name : " + declaration.getName());
        Project project = loadProject(declaration);
        ProjectType type = project.getType();
        if ((Object) type instanceof GroupProject) {
            Message.print("CatalogMapping", "Remove mapping-run-group content");
            File serviceDataPath = catalogServer.getServiceDataPath();
            File catalogDir = childFile(serviceDataPath, request.getCatalogType());
            if (!catalogDir.exists()) {
                return "run-group";
            }
            File projectsDir = new File(catalogDir, "projects");
            if (!projectsDir.exists()) {
                return "run-group";
            }
            File groupRunDir = childFile(projectsDir, declaration.getName());
            if (!groupRunDir.exists()) {
                return "run-group";
            }
            // Deletion is delegated to Files.deleteFile with true as its second argument.
            Files.deleteFile(groupRunDir, true);
            return "run-group";
        } else {
            Message.print("CatalogMapping", "Remove mapping-run content");
            File serviceDataPath = catalogServer.getServiceDataPath();
            File catalogDir = childFile(serviceDataPath, request.getCatalogType());
            if (!catalogDir.exists()) {
                return "run";
            }
            File runsDir = new File(catalogDir, "runs");
            if (!runsDir.exists()) {
                return "run";
            }
            File runDir = childFile(runsDir, declaration.getName());
            if (!runDir.exists()) {
                return "run";
            }
            Files.deleteFile(runDir, true);
            return "run";
        }
    }

    /**
     * Collects the declarations that are not archived, in input order. A declaration is kept
     * unless its stored content.xml exists and carries the archive flag, so entries with no
     * content, or with content deleted as unreadable, count as unarchived. runDirectory and
     * runGroupDirectory create folders for every name as a side effect. A type that is neither
     * value gives an empty list.
     */
    public final GetUnarchivedReply getUnarchivedMapping(GetUnarchivedRequest request)
            throws Exception {
        DeclarationList declarationList = request.getDeclarationList();
        ProjectDeclaration[] declarations = declarationList.getDeclarations();
        Message.print("CatalogMapping", "Number of declarations : " + declarations.length);
        String type = request.getType();
        Message.print("CatalogMapping", "Type : " + type);
        DeclarationList unarchivedDeclarationList = new DeclarationList();
        ContentMappingRunObject object;
        if (type.equals("table_type_run")) {
            for (int i = 0; i < declarations.length; i++) {
                ProjectDeclaration declaration = declarations[i];
                File dir = runDirectory(request.getCatalogType(), declaration);
                boolean hasContentFile = CatalogMapping.hasContentFile(dir);
                if (hasContentFile) {
                    object = CatalogMapping.readRunObject(declaration, dir, colorUtil);
                    // A null object, meaning unreadable content that was deleted, counts as
                    // unarchived.
                    boolean isArchive = object != null && object.isArchive();
                    if (!isArchive) {
                        unarchivedDeclarationList.setDeclaration(declaration);
                    }
                } else {
                    unarchivedDeclarationList.setDeclaration(declaration);
                }
            }
        } else if (type.equals("table_type_run_group")) {
            ContentMappingRunGroupObject groupObject;
            for (int i = 0; i < declarations.length; i++) {
                ProjectDeclaration declaration = declarations[i];
                File dir = runGroupDirectory(request.getCatalogType(), declaration);
                boolean hasContentFile = CatalogMapping.hasContentFile(dir);
                if (hasContentFile) {
                    groupObject = CatalogMapping.readRunGroupObject(declaration, dir, colorUtil);
                    boolean isArchive = groupObject != null && groupObject.isArchive();
                    if (!isArchive) {
                        unarchivedDeclarationList.setDeclaration(declaration);
                    }
                } else {
                    unarchivedDeclarationList.setDeclaration(declaration);
                }
            }
        }
        return new GetUnarchivedReply(unarchivedDeclarationList);
    }

    /**
     * Rebuilds declarations from the folders on disk rather than from the request. The content
     * file is read with a null declaration, so the stored project file path is kept and used to
     * recreate full properties. Folders without content.xml, or whose content was deleted as
     * unreadable, give name-only declarations. Folders whose stored object has no project file are
     * left out. Plain files are ignored, and order follows listFiles, which has no guaranteed
     * sort.
     */
    public final GetDeclarationListReply getExistingDeclarationsMapping(
            GetDeclarationListRequest request)
            throws Exception {
        String type = request.getType();
        Message.print("CatalogMapping", "Type : " + type);
        DeclarationList declarationList = new DeclarationList();
        if (type.equals("table_type_run")) {
            File catalogDir = catalogDirectory(request.getCatalogType());
            File runsDir = new File(catalogDir, "runs");
            if (!runsDir.exists()) {
                runsDir.mkdir();
            }
            File[] list = runsDir.listFiles();
            for (int i = 0; i < list.length; i++) {
                File file = list[i];
                if (file.isDirectory()) {
                    boolean hasContentFile = CatalogMapping.hasContentFile(file);
                    if (hasContentFile) {
                        ContentMappingRunObject object;
                        object = CatalogMapping.readRunObject(null, file, colorUtil);
                        if (object == null) {
                            declarationList.setDeclaration(
                                    new ProjectDeclaration(file.getName(), new Properties()));
                            continue;
                        }
                        String projectFile = object.getProjectFile();
                        if (projectFile != null) {
                            // The declaration name comes from the folder name, while its
                            // properties are rebuilt from the project file recorded in the stored
                            // object.
                            Properties properties = ProjectDeclaration.createProperties(projectFile);
                            ProjectDeclaration declaration
                                    = new ProjectDeclaration(file.getName(), properties);
                            declarationList.setDeclaration(declaration);
                        }
                    } else {
                        ProjectDeclaration declaration
                                = new ProjectDeclaration(file.getName(), new Properties());
                        declarationList.setDeclaration(declaration);
                    }
                }
            }
        } else if (type.equals("table_type_run_group")) {
            File catalogDir = catalogDirectory(request.getCatalogType());
            File projectsDir = new File(catalogDir, "projects");
            if (!projectsDir.exists()) {
                projectsDir.mkdir();
            }
            File[] list = projectsDir.listFiles();
            ContentMappingRunGroupObject object;
            for (int i = 0; i < list.length; i++) {
                File file = list[i];
                if (file.isDirectory()) {
                    boolean hasContentFile = CatalogMapping.hasContentFile(file);
                    if (hasContentFile) {
                        object = CatalogMapping.readRunGroupObject(null, file, colorUtil);
                        if (object == null) {
                            declarationList.setDeclaration(
                                    new ProjectDeclaration(file.getName(), new Properties()));
                            continue;
                        }
                        // Same rule for groups: a stored group without a project file adds no
                        // declaration.
                        String projectFile = object.getProjectFile();
                        if (projectFile != null) {
                            Properties properties = ProjectDeclaration.createProperties(projectFile);
                            ProjectDeclaration declaration
                                    = new ProjectDeclaration(file.getName(), properties);
                            declarationList.setDeclaration(declaration);
                        }
                    } else {
                        ProjectDeclaration declaration
                                = new ProjectDeclaration(file.getName(), new Properties());
                        declarationList.setDeclaration(declaration);
                    }
                }
            }
        }
        return new GetDeclarationListReply(declarationList);
    }
}
