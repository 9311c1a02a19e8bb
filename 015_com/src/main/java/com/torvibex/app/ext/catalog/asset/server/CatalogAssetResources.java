/*
 * Manages asset-type catalog entries. Each entry lives in its own intern directory under a catalog
 * type directory and holds a content file with a ContentAssetResourceObject, a metadata
 * configuration and, when a data set gives them, bounds. addContent creates the directory and
 * writes these files. The update, archive and color requests read the content file back, change
 * one part of it and write it again. The three list methods scan the entries of a type directory.
 * Every path is resolved through getTypeDirectory and checked with
 * CatalogService.isCorrectInternDirectory before anything is read. The private read/write pair is
 * the only code here that touches the content file, and the shared ColorUtil gives each new entry
 * its marker color.
 */
package com.torvibex.app.ext.catalog.asset.server;

import com.torvibex.app.ext.catalog.CatalogServer;
import com.torvibex.app.ext.catalog.control.AssetControls;
import com.torvibex.app.ext.catalog.control.ColorUtil;
import com.torvibex.app.ext.catalog.model.DeclarationList;
import com.torvibex.app.ext.catalog.request.AddContentRequest;
import com.torvibex.app.ext.catalog.request.GetContentReply;
import com.torvibex.app.ext.catalog.request.GetContentRequest;
import com.torvibex.app.ext.catalog.request.GetContentsReply;
import com.torvibex.app.ext.catalog.request.GetContentsRequest;
import com.torvibex.app.ext.catalog.request.GetUnarchivedReply;
import com.torvibex.app.ext.catalog.request.GetUnarchivedRequest;
import com.torvibex.app.ext.catalog.request.RemoveContentRequest;
import com.torvibex.app.ext.catalog.request.UpdateArchiveRequest;
import com.torvibex.app.ext.catalog.request.UpdateColorRequest;
import com.torvibex.app.ext.catalog.request.UpdateContentRequest;
import com.torvibex.app.ext.catalog.server.model.CatalogService;
import com.torvibex.app.ext.catalog.server.model.MetadataObject;
import com.torvibex.app.ext.publisher.declaration.ProjectDeclaration;
import com.torvibex.mapping3d.session.upload.filter.FileFilter;
import com.torvibex.mapping3d.session.upload.filter.ResourceFilter;
import com.torvibex.orbit.core.object.spatial.CRSSpatialBounds;
import com.torvibex.orbit.core.object.spatial.CRSSpatialObject;
import com.torvibex.orbit.system.client.I_DataSet;
import com.torvibex.orbit.system.client.I_OrbitClient;
import com.torvibex.orbitx.uif.catalog.manager.CloudUploadUtil;
import com.torvibex.orbitx.uif.cloud_upload.manager.CloudUploadManager;
import com.torvibex.orbitx.uif.util.ResourceUtils;
import com.torvibex.tool.Files;
import com.torvibex.tool.asset.AssetUtils;
import com.torvibex.tool.datakey.DataKey;
import com.torvibex.tool.datakey.DataKeyStore;
import com.torvibex.tool.dataobject.datakey.DataKeyReader;
import com.torvibex.tool.dataobject.datakey.DataKeyWriter;
import com.torvibex.tool.message.Message;

import java.io.File;
import java.util.ArrayList;
import java.util.Properties;

/**
 * The <code>CatalogAssetResources</code> class is used to manage
 * content asset resources in catalog.
 */
public final class CatalogAssetResources {

    // ---------------------------------------------------------------------
    // Class members
    // ---------------------------------------------------------------------

    // Catalog server
    private CatalogServer catalogServer;

    // Color utility
    private ColorUtil colorUtil;

    // ---------------------------------------------------------------------
    // Constructor
    // ---------------------------------------------------------------------

    /**
     * Constructor.
     *
     * @param catalogServer Catalog server
     */
    public CatalogAssetResources(CatalogServer catalogServer) {
        // Catalog server
        this.catalogServer = catalogServer;
        // Color utility
        this.colorUtil = new ColorUtil();
    }

    // ---------------------------------------------------------------------
    // I/O method
    // ---------------------------------------------------------------------

    // Write content asset resource
    private static void writeContentAssetResource(File interDir, ContentAssetResourceObject resource)
            throws Exception {
        // Content file
        File file = CatalogService.getContentFile(interDir);

        // Create data key
        DataKey config = DataKeyWriter.getProperties(resource);
        // The single key is named "Configuration", the same name readContentAssetResource gives
        // the root key it fills, so what is written here can be rebuilt there.
        config.setName("Configuration");
        DataKey[] keys = new DataKey[1];
        keys[0] = config;

        // Write to file
        String format = file.getName();
        // The content file's own name is passed as the format argument, so the store chooses its
        // writer from that name. Each call writes exactly one key holding the whole resource
        // object.
        DataKeyStore.getWriteInstance(format).writeToFile(file.getPath(), "Catalog Content Asset Resource", keys);
    }

    // Read the content asset resource
    private static ContentAssetResourceObject readContentAssetResource(File interDir)
            throws Exception {
        // Stays null when the content file does not exist. Every caller treats that as "no entry
        // in this directory" and skips its work.
        ContentAssetResourceObject ret = null;
        // Content file
        File file = CatalogService.getContentFile(interDir);

        // Read from file if exist
        if (file.exists()) {
            // Data key
            DataKey key = new DataKey("Configuration", "");
            // Read from file
            key.addChildren(DataKeyStore.getReadInstance(file.getName()).readFromFile(
                    file.getPath(), file.getPath()));

            // Return content asset resource
            ret = (ContentAssetResourceObject) DataKeyReader.create(key,
                    ContentAssetResourceObject.class.getCanonicalName());
            // The intern directory name is set from the directory the file was actually read from,
            // not from the stored data.
            ret.setInternDirName(interDir.getName());
        }

        return ret;
    }

    // ---------------------------------------------------------------------
    // Asset properties
    // ---------------------------------------------------------------------

    // Build the properties of a asset resource file
    private static Properties buildAssetProperties(I_OrbitClient orbit, File resFile, File interDir) {
        // Any exception in the steps below is logged and turns the result into null. Both callers
        // then fall back to empty Properties, so a metadata file is still written.
        try {
            // The properties
            Properties ret = new Properties();

            // Check if the file is an asset resource file
            boolean isAssetResFile = AssetUtils.isAssetResourceFile(resFile);
            // Every outcome sets "can_be_upload" and "check_date". The tests run in this order:
            // asset resource file, data set file found, data set opens, asset data set, same
            // parent directory, extension. The first test that fails records its message
            // (MESSAGE_12, 13, 14, 15 or 18 in that order); the extension test gives 17 when
            // neither extension matches.
            if (isAssetResFile) {
                // Asset directory
                File assetDir = AssetUtils.getAssetDirectory(resFile);
                // Resource filter
                FileFilter resFilter = ResourceFilter.createResourceFilter(resFile.getPath());
                // Files
                ArrayList<String> files = new ArrayList<String>();
                // With no filter for this path the list stays empty, so "files" is "0". A filter
                // matching three files in the asset directory gives "3".
                if (resFilter != null)
                    files = resFilter.filterFiles(assetDir.getPath());
                ret.setProperty("files", "" + files.size());
                // Volume is derived from the resource file and the filtered file list counted
                // above.
                CatalogService.setVolumeToProperties(resFile, files, ret);

                // Data set file
                File dataSetFile = AssetUtils.getAssetDataSetFile(assetDir);
                // Without a data set file no data set properties or bounds are recorded, only the
                // refusal to upload.
                if (dataSetFile != null) {
                    String dataSetPath = dataSetFile.getPath();
                    // Data set
                    I_DataSet dataSet = orbit.openDataSet(dataSetPath);
                    // A path that exists but cannot be opened by the client gives the MESSAGE_14
                    // refusal, and nothing is closed because nothing was opened.
                    if (dataSet != null) {
                        // The finally block closes the data set opened above even when a setter
                        // throws. The exception still reaches the outer catch, so the whole method
                        // then returns null.
                        try {
                        CatalogService.setCRSToProperties(dataSetPath, ret);
                        CatalogService.setTagsToProperties(dataSetPath, ret);
                        CatalogService.setTypeToProperties(dataSetPath, ret);
                        CatalogService.setObjectSpatialTypeToProperties(dataSet, ret);
                        CatalogService.setNumberOfObjectsToProperties(dataSet, ret);
                        CatalogService.setLastModifiedToProperties(dataSet, ret);
                        ret.setProperty("box_dataset", "" + ResourceUtils.isBoxDataSet(dataSet));

                        // Data set bounds
                        CRSSpatialBounds bounds = CatalogService.getDataSetBounds(dataSet);
                        // The bounds are written into interDir, so that directory must already
                        // exist; addContent creates it before calling here. The same bounds are
                        // also stored in the properties as WGS values.
                        if (bounds != null) {
                            // Write the bounds to catalog
                            CatalogService.writeBoundsToDirectory(orbit, interDir, bounds);
                            CloudUploadManager.setWgsBoundsToProperties(bounds, ret);
                        }

                        // High level checking to enable or not the sending process
                        boolean isAssetDataSet = AssetControls.isAssetDataSet(assetDir, dataSet);
                        // Worked case: for an asset data set next to the resource file with
                        // extension "ovf", the entry becomes uploadable with reason MESSAGE_1. For
                        // "odb" it is also uploadable, but MESSAGE_16 is stored under
                        // "data_control" and no "check_reason" is set. Any other extension gives
                        // "false" with MESSAGE_17, and a data set in another directory gives
                        // "false" with MESSAGE_18.
                        if (isAssetDataSet) {
                            boolean inSameDir = AssetControls.sameParent(resFile, dataSetFile);
                            if (inSameDir) {
                                if (Files.hasExtension(dataSetPath, "ovf")) {
                                    ret.setProperty("can_be_upload", "true");
                                    ret.setProperty("check_date", CatalogService.getDateNow());
                                    ret.setProperty("check_reason", CloudUploadUtil.MESSAGE_1);
                                } else if (Files.hasExtension(dataSetPath, "odb")) {
                                    ret.setProperty("can_be_upload", "true");
                                    ret.setProperty("check_date", CatalogService.getDateNow());
                                    ret.setProperty("data_control", CloudUploadUtil.MESSAGE_16);
                                } else {
                                    ret.setProperty("can_be_upload", "false");
                                    ret.setProperty("check_date", CatalogService.getDateNow());
                                    ret.setProperty("check_reason", CloudUploadUtil.MESSAGE_17);
                                }
                            } else {
                                ret.setProperty("can_be_upload", "false");
                                ret.setProperty("check_date", CatalogService.getDateNow());
                                ret.setProperty("check_reason", CloudUploadUtil.MESSAGE_18);
                            }
                        } else {
                            ret.setProperty("can_be_upload", "false");
                            ret.setProperty("check_date", CatalogService.getDateNow());
                            ret.setProperty("check_reason", CloudUploadUtil.MESSAGE_15);
                        }

                        } finally {
                            // Closed by the same path string used to open it.
                            orbit.closeDataSet(dataSetPath);
                        }
                    } else {
                        ret.setProperty("can_be_upload", "false");
                        ret.setProperty("check_date", CatalogService.getDateNow());
                        ret.setProperty("check_reason", CloudUploadUtil.MESSAGE_14);
                    }
                } else {
                    ret.setProperty("can_be_upload", "false");
                    ret.setProperty("check_date", CatalogService.getDateNow());
                    ret.setProperty("check_reason", CloudUploadUtil.MESSAGE_13);
                }
            } else {
                ret.setProperty("can_be_upload", "false");
                ret.setProperty("check_date", CatalogService.getDateNow());
                ret.setProperty("check_reason", CloudUploadUtil.MESSAGE_12);
            }

            // Holds only what the branch taken managed to set; a non-asset file yields just the
            // three refusal properties.
            return ret;
        } catch (Exception ex) {
            Message.printError(CatalogAssetResources.class.getSimpleName(), ex,
                    "Get asset resource properties.");
            return null;
        }
    }

    // ---------------------------------------------------------------------
    // Service methods
    // ---------------------------------------------------------------------

    // Add new content
    public final String addContent(I_OrbitClient orbit, AddContentRequest request)
            throws Exception {
        // Remains null for a blank or missing file name, a file that is not an asset resource, no
        // free intern directory, or a failed mkdir. In each of these cases nothing is written.
        String ret = null;
        // Add resource
        String resourceFilename = request.getResourceFilename();
        // trim() makes a name of only spaces count as missing.
        if (resourceFilename != null && resourceFilename.trim().length() != 0) {
            // Resource file
            File resFile = new File(resourceFilename);
            Message.print(CatalogAssetResources.class.getSimpleName(),
                    "Asset resource file = " + resFile.getAbsolutePath());
            // Check if the file is a asset file
            boolean isAssetResFile = AssetUtils.isAssetResourceFile(resFile);
            if (isAssetResFile) {
                // Catalog type
                String catalogType = request.getCatalogType();
                Message.print(CatalogAssetResources.class.getSimpleName(),
                        "Catalog type : " + catalogType);
                // Catalog type directory
                File typeDir = catalogServer.getTypeDirectory(catalogType);

                // Create new intern directory
                File interDir = CatalogService.getNewInternDir(typeDir);
                // A null result from getNewInternDir means no new directory name is available, and
                // the request ends quietly.
                if (interDir != null) {
                    Message.print(CatalogAssetResources.class.getSimpleName(),
                            "Create new intern directory : " + interDir.getAbsolutePath());
                    // If mkdir fails, for example because the directory already exists, no content
                    // or metadata is written.
                    boolean done = interDir.mkdir();
                    if (done) {
                        Message.print(CatalogAssetResources.class.getSimpleName(),
                                "New intern directory created");
                        // Asset name
                        String name = AssetControls.getAssetName(resFile);
                        Message.print(CatalogAssetResources.class.getSimpleName(),
                                "Asset name = " + name);
                        // Project declaration
                        ProjectDeclaration declaration = new ProjectDeclaration(name,
                                new Properties());
                        // The declaration keeps the resource file path, which later requests read
                        // back through getResourceFile to test availability.
                        declaration.setProjectFile(resFile.getPath());
                        // Content asset resource object
                        String color = colorUtil.getNewColor();
                        String internDirName = interDir.getName();
                        ContentAssetResourceObject resource =
                                new ContentAssetResourceObject(declaration, internDirName, color);
                        // Marked available without another check, since the file was just
                        // confirmed to be an asset resource file.
                        resource.setAvailable(true);
                        // Write object
                        writeContentAssetResource(interDir, resource);

                        // Build metadata
                        Properties properties = buildAssetProperties(orbit, resFile, interDir);
                        // The content file is already written at this point, so a failure while
                        // building the properties still leaves a valid entry with empty metadata.
                        if (properties == null)
                            properties = new Properties();

                        // Write metadata
                        MetadataObject metadata = new MetadataObject(properties);
                        // Written after the properties are built, because buildAssetProperties may
                        // already have put bounds into the same directory.
                        CatalogService.writeMetadataConfiguration(interDir, metadata);

                        // The intern directory name becomes the entry's identifier, which later
                        // requests send back as internDirName.
                        ret = internDirName;
                        Message.print(CatalogAssetResources.class.getSimpleName(),
                                "New content is added : " + internDirName);
                    }
                }
            }
        }
        return ret;
    }

    // Update content
    public final void updateContent(I_OrbitClient orbit, UpdateContentRequest request)
            throws Exception {
        // Catalog type
        String catalogType = request.getCatalogType();
        Message.print(CatalogAssetResources.class.getSimpleName(),
                "Catalog type : " + catalogType);
        // Catalog type directory
        File typeDir = catalogServer.getTypeDirectory(catalogType);

        // Name
        String name = request.getDeclaration().getName();
        Message.print(CatalogAssetResources.class.getSimpleName(), "Name : " + name);

        // Intern directory
        String dirName = request.getInternDirName();
        // Load the data if directory is define
        if (dirName == null)
            return;
        // The directory's form is validated before its existence is tested. Either failure ends
        // the update with no error and no change.
        Message.print(CatalogAssetResources.class.getSimpleName(),
                "Intern directory name : " + dirName);
        File interDir = new File(typeDir, dirName);
        boolean check = CatalogService.isCorrectInternDirectory(interDir);
        if (!check)
            return;
        if (!interDir.exists())
            return;

        // Content asset resource object
        ContentAssetResourceObject resource = readContentAssetResource(interDir);
        // A directory without a content file is left untouched.
        if (resource != null) {
            // Set available status
            File resFile = new File(resource.getResourceFile());
            Message.print(CatalogAssetResources.class.getSimpleName(),
                    "Asset resource file : " + resFile.getAbsolutePath());
            // Availability is simply whether the stored resource file path still exists on disk.
            boolean isAvailable = resFile.exists();
            Message.print(CatalogAssetResources.class.getSimpleName(),
                    "Available? " + isAvailable);
            resource.setAvailable(isAvailable);

            // Set asset name
            if (isAvailable) {
                // Only a file that exists can give its asset name; an unavailable entry keeps its
                // stored name.
                String assetName = AssetControls.getAssetName(resFile);
                Message.print(CatalogAssetResources.class.getSimpleName(),
                        "Asset name = " + assetName);
                resource.getDeclaration().setName(assetName);
            }

            // Write object
            writeContentAssetResource(interDir, resource);

            // No need to update metadata if the resource file is not available
            if (!isAvailable)
                return;

            // Build metadata
            Properties properties = buildAssetProperties(orbit, resFile, interDir);
            // When the file is missing this point is never reached, so the earlier metadata and
            // bounds stay on disk as they were.
            if (properties == null)
                properties = new Properties();

            // Write metadata
            MetadataObject metadata = new MetadataObject(properties);
            CatalogService.writeMetadataConfiguration(interDir, metadata);

            Message.print(CatalogAssetResources.class.getSimpleName(), "Content is updated");
        }
    }

    // Remove content
    public final String removeContent(RemoveContentRequest request) {
        // Returns "asset" only when the directory was deleted, and null for every early exit.
        String ret = null;
        // Catalog type
        String catalogType = request.getCatalogType();
        Message.print(CatalogAssetResources.class.getSimpleName(),
                "Catalog type : " + catalogType);
        // Catalog type directory
        File typeDir = catalogServer.getTypeDirectory(catalogType);

        // Name
        String name = request.getDeclaration().getName();
        Message.print(CatalogAssetResources.class.getSimpleName(), "Name : " + name);

        // Intern directory
        String dirName = request.getInternDirName();
        // Delete the data if directory is define
        if (dirName == null)
            return ret;
        Message.print(CatalogAssetResources.class.getSimpleName(),
                "Intern directory name : " + dirName);
        File interDir = new File(typeDir, dirName);
        boolean check = CatalogService.isCorrectInternDirectory(interDir);
        if (!check)
            return ret;
        if (!interDir.exists())
            return ret;

        // Delete all files and directories
        Files.deleteFile(interDir, true);
        // The delete is recursive, so the content file, metadata and bounds all go with the
        // directory.
        ret = "asset";
        Message.print(CatalogAssetResources.class.getSimpleName(), "Content is removed");

        return ret;
    }

    // Update archived
    public final void updateArchive(UpdateArchiveRequest request) throws Exception {
        // Catalog type
        String catalogType = request.getCatalogType();
        Message.print(CatalogAssetResources.class.getSimpleName(),
                "Catalog type : " + catalogType);
        // Catalog type directory
        File typeDir = catalogServer.getTypeDirectory(catalogType);

        // Name
        String name = request.getDeclaration().getName();
        Message.print(CatalogAssetResources.class.getSimpleName(), "Name : " + name);

        // Intern directory
        String dirName = request.getInternDirName();
        // Load the data if directory is define
        if (dirName == null)
            return;
        Message.print(CatalogAssetResources.class.getSimpleName(),
                "Intern directory name : " + dirName);
        File interDir = new File(typeDir, dirName);
        // There is no existence test here. A missing directory has no content file, so the read
        // below returns null and nothing is written.
        boolean check = CatalogService.isCorrectInternDirectory(interDir);
        if (!check)
            return;

        // Content asset resource object
        ContentAssetResourceObject resource = readContentAssetResource(interDir);
        // Only the archive flag changes; name, color and availability are written back exactly as
        // read.
        if (resource != null) {
            // Update archive
            resource.setArchive(request.isArchive());

            // Write object
            writeContentAssetResource(interDir, resource);
            Message.print(CatalogAssetResources.class.getSimpleName(), "Archive is updated");
        }
    }

    // Update marker color
    public final void updateColor(UpdateColorRequest request) throws Exception {
        // Catalog type
        String catalogType = request.getCatalogType();
        Message.print(CatalogAssetResources.class.getSimpleName(),
                "Catalog type : " + catalogType);
        // Catalog type directory
        File typeDir = catalogServer.getTypeDirectory(catalogType);

        // Name
        String name = request.getDeclaration().getName();
        Message.print(CatalogAssetResources.class.getSimpleName(), "Name : " + name);

        // Intern directory
        String dirName = request.getInternDirName();
        // Load the data if directory is define
        if (dirName == null)
            return;
        Message.print(CatalogAssetResources.class.getSimpleName(),
                "Intern directory name : " + dirName);
        File interDir = new File(typeDir, dirName);
        boolean check = CatalogService.isCorrectInternDirectory(interDir);
        if (!check)
            return;

        // Content asset resource object
        ContentAssetResourceObject resource = readContentAssetResource(interDir);
        // The color is stored as the request gives it, with no check here; other fields are left
        // as read.
        if (resource != null) {
            // Update color
            resource.setColor(request.getColor());

            // Write object
            writeContentAssetResource(interDir, resource);
            Message.print(CatalogAssetResources.class.getSimpleName(), "New color is updated");
        }
    }

    // Get content
    public final GetContentReply getContent(I_OrbitClient orbit, GetContentRequest request)
            throws Exception {
        // Catalog type
        String catalogType = request.getCatalogType();
        Message.print(CatalogAssetResources.class.getSimpleName(),
                "Catalog type : " + catalogType);
        // Catalog type directory
        File typeDir = catalogServer.getTypeDirectory(catalogType);

        // Intern directory
        String dirName = request.getInternDirName();

        // Load the data if directory is define
        Message.print(CatalogAssetResources.class.getSimpleName(),
                "Intern directory name : " + dirName);
        // Every failure gives a reply with three nulls; a found entry is placed in the third
        // position.
        if (dirName == null)
            return new GetContentReply(null, null, null);
        File interDir = new File(typeDir, dirName);
        boolean check = CatalogService.isCorrectInternDirectory(interDir);
        if (!check)
            return new GetContentReply(null, null, null);

        // Content asset resource object
        ContentAssetResourceObject resource = readContentAssetResource(interDir);
        if (resource != null) {
            // Asset resource file
            File assetFile = new File(resource.getResourceFile());
            Message.print(CatalogAssetResources.class.getSimpleName(),
                    "Asset resource file : " + assetFile.getPath());
            boolean isAvailable = assetFile.exists();
            Message.print(CatalogAssetResources.class.getSimpleName(),
                    "Available? " + isAvailable);
            // The availability and name set here are saved by the write below, so reading one
            // entry also updates its content file.
            resource.setAvailable(isAvailable);

            // Set asset name
            if (isAvailable) {
                String assetName = AssetControls.getAssetName(assetFile);
                Message.print(CatalogAssetResources.class.getSimpleName(),
                        "Asset name = " + assetName);
                resource.getDeclaration().setName(assetName);
            }

            // Write object
            writeContentAssetResource(interDir, resource);

            // Get metadata
            MetadataObject metadata = CatalogService.loadMetadataConfiguration(interDir);
            // Metadata and bounds are attached to the returned object only, after the write, so
            // they never go into the content file.
            if (metadata != null) {
                resource.setProperties(metadata.getProperties());
            }

            // Load bounds
            CRSSpatialObject bounds = CatalogService.loadBounds(orbit, interDir);
            if (bounds != null) {
                resource.setBounds(bounds);
            }

            Message.print(CatalogAssetResources.class.getSimpleName(),
                    "Return content asset resource");
            // The reply's first two values are always null for asset content.
            return new GetContentReply(null, null, resource);
        } else {
            Message.print(CatalogAssetResources.class.getSimpleName(),
                    " No content asset resource");
            return new GetContentReply(null, null, null);
        }
    }

    // Get contents with metadata only, without availability check or bounds
    public final GetContentsReply getFastContents(I_OrbitClient orbit, GetContentsRequest request)
            throws Exception {
        // Contents
        ContentAssetResourceList list = new ContentAssetResourceList();

        // Catalog type
        String catalogType = request.getCatalogType();
        Message.print(CatalogAssetResources.class.getSimpleName(),
                "Catalog type : " + catalogType);
        // Catalog type directory
        File typeDir = catalogServer.getTypeDirectory(catalogType);

        // Intern directories
        File[] interDirs = typeDir.listFiles();
        Message.print(CatalogAssetResources.class.getSimpleName(),
                "Intern directories : " + interDirs.length);
        // Entries failing the directory check or lacking a content file are skipped. Availability
        // is not tested here, so the stored value is returned as it is.
        for (int i = 0; i < interDirs.length; i++) {

            File interDir = interDirs[i];
            boolean check = CatalogService.isCorrectInternDirectory(interDir);
            if (check) {
                // Content asset resource object
                ContentAssetResourceObject resource = readContentAssetResource(interDir);
                if (resource != null) {
                    // Get metadata
                    MetadataObject metadata = CatalogService.loadMetadataConfiguration(interDir);
                    if (metadata != null) {
                        resource.setProperties(metadata.getProperties());
                    }
                    // Entries are added in the order listFiles returns them, which the File API
                    // does not define.
                    list.setContent(resource);
                }
            }
        }
        Message.print(CatalogAssetResources.class.getSimpleName(),
                "Asset resource list : " + list.getContents().length);

        // The orbit client is not used in this method.
        return new GetContentsReply(null, null, list);
    }

    // Get contents
    public final GetContentsReply getContents(I_OrbitClient orbit, GetContentsRequest request)
            throws Exception {
        // Contents
        ContentAssetResourceList list = new ContentAssetResourceList();

        // Catalog type
        String catalogType = request.getCatalogType();
        Message.print(CatalogAssetResources.class.getSimpleName(),
                "Catalog type : " + catalogType);
        // Catalog type directory
        File typeDir = catalogServer.getTypeDirectory(catalogType);

        // Intern directories
        File[] interDirs = typeDir.listFiles();
        Message.print(CatalogAssetResources.class.getSimpleName(),
                "Intern directories : " + interDirs.length);
        // Same scan as getFastContents, but each entry also gets a live availability test and its
        // bounds, at the cost of a file check and a bounds load per entry.
        for (int i = 0; i < interDirs.length; i++) {

            File interDir = interDirs[i];
            boolean check = CatalogService.isCorrectInternDirectory(interDir);
            if (check) {
                // Content asset resource object
                ContentAssetResourceObject resource = readContentAssetResource(interDir);
                if (resource != null) {
                    File resFile = new File(resource.getResourceFile());
                    // Update availability
                    boolean isAvailable = resFile.exists();
                    // The fresh availability is set only on the returned object; unlike
                    // getContent, nothing is written back to disk.
                    resource.setAvailable(isAvailable);

                    // Get metadata
                    MetadataObject metadata = CatalogService.loadMetadataConfiguration(interDir);
                    if (metadata != null) {
                        resource.setProperties(metadata.getProperties());
                    }

                    // Load bounds
                    CRSSpatialObject bounds = CatalogService.loadBounds(orbit, interDir);
                    if (bounds != null) {
                        resource.setBounds(bounds);
                    }

                    // An entry with no metadata or no bounds is still listed, just without those
                    // values.
                    list.setContent(resource);
                }
            }
        }
        Message.print(CatalogAssetResources.class.getSimpleName(),
                "Asset resource list : " + list.getContents().length);

        return new GetContentsReply(null, null, list);
    }

    // Get unarchived declarations
    public final GetUnarchivedReply getUnarchived(GetUnarchivedRequest request) throws Exception {
        // Declaration list
        DeclarationList list = new DeclarationList();

        // Catalog type
        String catalogType = request.getCatalogType();
        Message.print(CatalogAssetResources.class.getSimpleName(),
                "Catalog type : " + catalogType);
        // Catalog type directory
        File typeDir = catalogServer.getTypeDirectory(catalogType);

        // Intern directories
        File[] interDirs = typeDir.listFiles();
        Message.print(CatalogAssetResources.class.getSimpleName(),
                "Intern directories : " + interDirs.length);
        // Archived entries are read but only logged. Entries failing the directory check or
        // lacking a content file are skipped without a log line.
        for (int i = 0; i < interDirs.length; i++) {

            File interDir = interDirs[i];
            boolean check = CatalogService.isCorrectInternDirectory(interDir);
            if (check) {
                // Content asset resource object
                ContentAssetResourceObject resource = readContentAssetResource(interDir);
                if (resource != null) {
                    boolean isArchive = resource.isArchive();
                    Message.print(CatalogAssetResources.class.getSimpleName(), "Intern dir '"
                            + resource.getInternDirName() + "' is archived? " + isArchive);
                    // Only the declaration is collected, not the full resource object, so color,
                    // availability and properties are not in this reply.
                    if (!isArchive) {
                        list.setDeclaration(resource.getDeclaration());
                    }
                }
            }
        }

        // Return declaration list
        return new GetUnarchivedReply(list);
    }
}
