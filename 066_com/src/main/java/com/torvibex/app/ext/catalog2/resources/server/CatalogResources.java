package com.torvibex.app.ext.catalog2.resources.server;

import com.torvibex.app.ext.catalog2.CatalogServer;
import com.torvibex.app.ext.catalog2.control.CatalogResourceFilter;
import com.torvibex.app.ext.catalog2.control.ColorUtil;
import com.torvibex.app.ext.catalog2.model.DeclarationList;
import com.torvibex.app.ext.catalog2.request.AddContentRequest;
import com.torvibex.app.ext.catalog2.request.GetContentReply;
import com.torvibex.app.ext.catalog2.request.GetContentRequest;
import com.torvibex.app.ext.catalog2.request.GetContentsReply;
import com.torvibex.app.ext.catalog2.request.GetContentsRequest;
import com.torvibex.app.ext.catalog2.request.GetUnarchivedReply;
import com.torvibex.app.ext.catalog2.request.GetUnarchivedRequest;
import com.torvibex.app.ext.catalog2.request.RemoveContentRequest;
import com.torvibex.app.ext.catalog2.request.UpdateArchiveRequest;
import com.torvibex.app.ext.catalog2.request.UpdateColorRequest;
import com.torvibex.app.ext.catalog2.request.UpdateContentRequest;
import com.torvibex.app.ext.publisher.declaration.ProjectDeclaration;
import com.torvibex.mapping3d.session.upload.filter.FileFilter;
import com.torvibex.mapping3d.session.upload.filter.ResourceFilter;
import com.torvibex.mapping3d.session.upload.tool.MetaDataProvider;
import com.torvibex.orbit.core.coordinate.CoordinateModel;
import com.torvibex.orbit.core.coordinate.ext3d.Coord3dDouble;
import com.torvibex.orbit.core.model.Model;
import com.torvibex.orbit.core.model.definition.ModelDefinition;
import com.torvibex.orbit.core.object.SpatialInformationObject;
import com.torvibex.orbit.core.object.spatial.CRSSpatialBounds;
import com.torvibex.orbit.core.object.spatial.CRSSpatialObject;
import com.torvibex.orbit.core.object.spatial.SpatialArea;
import com.torvibex.orbit.core.object.spatial.SpatialBounds;
import com.torvibex.orbit.core.object.spatial.SpatialObject;
import com.torvibex.orbit.core.render.symbol.SymbolLibraryManager;
import com.torvibex.orbit.core.rendergl.util.GLUtils;
import com.torvibex.orbit.core.spath.SPath;
import com.torvibex.orbit.system.client.I_DataSet;
import com.torvibex.orbit.system.client.I_OrbitClient;
import com.torvibex.orbit.system.dataset.descriptor.coordinate.DataSetCRS;
import com.torvibex.orbit.system.dataset.descriptor.tags.DataSetTags;
import com.torvibex.orbit.system.dataset.descriptor.username.DataSetUserName;
import com.torvibex.orbitx.c3dtiles.util.MeshUtils;
import com.torvibex.orbitx.pointcloud.util.PointCloudUtils;
import com.torvibex.orbitx.uif.catalog.manager.CloudUploadUtil;
import com.torvibex.orbitx.uif.cloud_upload.manager.CloudUploadManager;
import com.torvibex.orbitx.uif.resourcebrowser.resource.ResourceList;
import com.torvibex.orbitx.uif.util.ocr.OCRUtil;
import com.torvibex.tool.Files;
import com.torvibex.tool.datakey.DataKey;
import com.torvibex.tool.datakey.DataKeyStore;
import com.torvibex.tool.dataobject.datakey.DataKeyReader;
import com.torvibex.tool.dataobject.datakey.DataKeyWriter;
import com.torvibex.tool.io.FileSystem;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.resource.Resources;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Properties;

/**
 * The TorviBex catalog resources.
 * The catalog resources hold all the available resources of the catalog.
 */
public final class CatalogResources {

    /**
     * Supplies the service data path under which every catalog type folder is created.
     */
    private CatalogServer catalogServer;
    /**
     * Hands out the colour given to each newly added resource. One instance lives as long as this
     * object, so every add request draws from the same helper.
     */
    private ColorUtil colorUtil;

    /**
     * Create the catalog resources.
     * @param catalogServer The catalog server.
     */
    public CatalogResources(CatalogServer catalogServer) {
        this.catalogServer = catalogServer;

        colorUtil = new ColorUtil();
    }

    /**
     * Resolves the folder of one catalog type as a child of the service data path and creates it
     * on first use. A type such as "../other" resolves outside the data path, and an empty string
     * resolves onto the data path itself; both are rejected with IllegalArgumentException before
     * anything is created. mkdir creates only the last level, and its result is not checked.
     */
    private File getCatalogTypeDir(String catalogType) {
        File serviceDataPath;
        File typeDir;

        serviceDataPath = catalogServer.getServiceDataPath();
        typeDir = new File(serviceDataPath, catalogType);
        if (!isInside(serviceDataPath, typeDir)) throw new IllegalArgumentException("Invalid catalog type: " + catalogType);
        if (!typeDir.exists()) typeDir.mkdir();
        return typeDir;
    }

    /**
     * Tells whether file lies strictly below base once both paths are made canonical, so ".."
     * segments and symbolic links are resolved before the comparison. A null base stands for the
     * current working directory. An IOException during canonicalisation counts as outside, so
     * callers treat an unresolvable path as rejected.
     */
    private static boolean isInside(File base, File file) {
        try {
            String basePath = (base != null ? base : new File("")).getCanonicalPath();
            String path = file.getCanonicalPath();
            // Appending the separator stops a sibling that shares a prefix from passing. With base
            // /data/cat, the path /data/catalog would otherwise match, but /data/cat/ is not a
            // prefix of it.
            if (!basePath.endsWith(File.separator)) basePath = basePath + File.separator;
            // The length test rejects the base itself, so a name that resolves to the parent
            // folder, such as "." or "", can never address that whole folder.
            return path.startsWith(basePath) && path.length() > basePath.length();
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Save the content resource object.
     * @param dir The intern resource directory.
     * @param contentResourceObject The content resource object.
     * @throws Exception If an error occurred.
     */
    private static void saveContentResourceObject(File dir, ContentResourceObject contentResourceObject) throws Exception {
        // The root key is named Configuration, and readContentResourceObject wraps what it reads
        // in a key of the same name, so the two names must stay in step.
        final String _K_Resource = "Configuration";
        File file;
        DataKey dataKey;
        DataKeyStore store;

        file = new File(dir, "content.xml");
        // DataKeyWriter builds the key tree from the object itself. What is persisted therefore
        // follows whatever ContentResourceObject exposes to that writer.
        dataKey = DataKeyWriter.getProperties(contentResourceObject);
        dataKey.setName(_K_Resource);
        // The store is chosen from the file name, content.xml, and one root key is written to the
        // file on each save.
        store = DataKeyStore.getWriteInstance(file.getName());
        store.writeToFile(file.getPath(),
                "Catalog Content Resource",
                new DataKey[] { dataKey });
    }

    /**
     * Read the content resource object.
     * @param dir The intern resource directory that host the resource object.
     * @return The content resource object, or null if no resource found.
     * @throws Exception If an error occurred.
     */
    private static ContentResourceObject readContentResourceObject(File dir) throws Exception {
        final String _K_Resource = "Configuration";
        ContentResourceObject contentResourceObject;
        File file;
        DataKey dataKey;
        DataKeyStore store;

        // The result is null whenever content.xml is absent. Callers use that to skip folders that
        // are not resources.
        contentResourceObject = null;
        file = new File(dir, "content.xml");
        if (file.exists()) {
            dataKey = new DataKey(_K_Resource, "");
            store = DataKeyStore.getReadInstance(file.getName());
            // The keys read from the file become children of a fresh Configuration key, which
            // gives DataKeyReader the same shape that saveContentResourceObject wrote.
            dataKey.addChildren(store.readFromFile(file.getPath(), file.getPath()));
            contentResourceObject = (ContentResourceObject) DataKeyReader.create(dataKey, ContentResourceObject.class.getCanonicalName());
            // The folder name is set from the directory actually read, so the reported name always
            // matches the folder on disk, whatever the file holds.
            contentResourceObject.setResourceDirName(dir.getName());
        }
        return contentResourceObject;
    }

    /**
     * Save the metadata resource object.
     * @param dir The intern resource directory.
     * @param metadataResourceObject The metadata resource object.
     * @throws Exception If an error occurred.
     */
    private static void saveMetadataResourceObject(File dir, MetadataResourceObject metadataResourceObject) throws Exception {
        final String _K_Resource = "Configuration";
        File file;
        DataKey dataKey;
        DataKeyStore store;

        // Mirrors saveContentResourceObject but writes metadata.xml. The two files are written
        // separately, so a folder can hold content.xml without metadata.xml.
        file = new File(dir, "metadata.xml");
        dataKey = DataKeyWriter.getProperties(metadataResourceObject);
        dataKey.setName(_K_Resource);
        store = DataKeyStore.getWriteInstance(file.getName());
        store.writeToFile(file.getPath(),
                "Catalog Metadata Resource",
                new DataKey[] { dataKey });
    }

    /**
     * Read the metadata resource object.
     * @param dir The intern resource directory that host the resource object.
     * @return The metadata resource object, or null if no resource found.
     * @throws Exception If an error occurred.
     */
    private static MetadataResourceObject readMetadataResourceObject(File dir) throws Exception {
        final String _K_Resource = "Configuration";
        MetadataResourceObject metadataResourceObject;
        File file;
        DataKey dataKey;
        DataKeyStore store;

        // Unlike the content reader, this attaches no folder name. A null result means there is no
        // metadata.xml, which the readers treat as a resource with no extra properties.
        metadataResourceObject = null;
        file = new File(dir, "metadata.xml");
        if (file.exists()) {
            dataKey = new DataKey(_K_Resource, "");
            store = DataKeyStore.getReadInstance(file.getName());
            dataKey.addChildren(store.readFromFile(file.getPath(), file.getPath()));
            metadataResourceObject = (MetadataResourceObject) DataKeyReader.create(dataKey, MetadataResourceObject.class.getCanonicalName());
        }
        return metadataResourceObject;
    }

    /**
     * Save the resource bounds.
     * @param client The TorviBex client.
     * @param dir The intern resource directory.
     * @param bounds The CRS spatial bounds.
     * @throws Exception If an error occurred.
     */
    private static void saveDataSetBounds(I_OrbitClient client, File dir, CRSSpatialBounds bounds) throws Exception {
        File file;
        I_DataSet dataSet;
        ModelDefinition modelDefinition;
        Model model;
        SPath path;
        SpatialBounds rectangle;
        Coord3dDouble center;
        SpatialInformationObject spatialInfo;
        SpatialArea area;

        // Writes the bounds as a small dataset in the resource folder: one model with id 1 holding
        // one object whose area is the bounding rectangle. readSpatialObject later reads this back
        // as model 1, object 0.
        file = new File(dir, "bounds.ovt");
        dataSet = client.openDataSet(file.getPath());
        try {
        // The id given here is the one readSpatialObject asks for with getModel(1L). Both places
        // must keep the same id.
        modelDefinition = ModelDefinition.create(1L, "Model", CoordinateModel.CM_3D, 6, 2, null);
        model = Model.create(modelDefinition);
        rectangle = bounds.getBounds();
        // The rectangle is drawn flat at the centre height. A box from z 10 to z 30 is stored at z
        // 20, and its vertical extent is not kept.
        center = rectangle.getCenter3D();
        path = new SPath(CoordinateModel.CM_3D);
        // The corners run from (minX, minY) to (maxX, minY), (maxX, maxY) and (minX, maxY), and
        // close() joins the last corner back to the first.
        path.moveTo(new Coord3dDouble(rectangle.getMinX(), rectangle.getMinY(), center.getZ()));
        path.lineTo(new Coord3dDouble(rectangle.getMaxX(), rectangle.getMinY(), center.getZ()));
        path.lineTo(new Coord3dDouble(rectangle.getMaxX(), rectangle.getMaxY(), center.getZ()));
        path.lineTo(new Coord3dDouble(rectangle.getMinX(), rectangle.getMaxY(), center.getZ()));
        path.close();
        area = new SpatialArea(path);
        spatialInfo = new SpatialInformationObject(0L, area, null);
        model.addObject(spatialInfo, true);
        dataSet.setModels(new Model[] { model }, true);
        dataSet.save();
        // The CRS is recorded only after the dataset has been saved, keyed by the absolute path of
        // bounds.ovt.
        DataSetCRS.setResourceCRS(file.getAbsolutePath(), bounds.getCRS());
        } finally {
            // Closing by path in finally releases the dataset even when building or saving the
            // model throws.
            client.closeDataSet(file.getPath());
        }
    }

    /**
     * Read the resource bounds.
     * @param client The TorviBex client.
     * @param dir The intern resource directory that host the resource bounds.
     * @param file The resource file.
     * @return The CRS spatial bounds, or null if no bounds.
     * @throws Exception If an error occurred.
     */
    private static CRSSpatialBounds readDataSetBounds(I_OrbitClient client, File dir, File file) throws Exception {
        I_DataSet dataSet;
        CRSSpatialBounds crsSpatialBounds;
        String crs;
        SpatialBounds rectangle;

        // The resource file itself is opened as a dataset. A null dataset means the client could
        // not open it; nothing was opened, so the method returns null without closing anything.
        dataSet = client.openDataSet(file.getPath());
        if (dataSet == null) return null;
        try {
        crsSpatialBounds = null;
        crs = dataSet.getDataSetDescription().getCRS();
        // Without a CRS the rectangle is not read at all, because CRSSpatialBounds needs both a
        // CRS and a rectangle.
        if (crs == null) rectangle = null;
        else {
            rectangle = dataSet.getBounds();
            // A missing rectangle and an invalid one both give null, so callers never receive
            // unusable bounds.
            if (rectangle == null) crsSpatialBounds = null;
            else if (!rectangle.isValid()) crsSpatialBounds = null;
            else crsSpatialBounds = new CRSSpatialBounds(crs, rectangle);
        }
        // Bounds that were found are written to bounds.ovt in the resource's own CRS while the
        // resource is still open. When no bounds are found, any earlier bounds.ovt in the folder
        // is left as it was.
        if (crsSpatialBounds != null) saveDataSetBounds(client, dir, crsSpatialBounds);
        } finally {
            client.closeDataSet(file.getPath());
        }
        return crsSpatialBounds;
    }

    /**
     * Save the resource bounds respecting the resource coordinate reference system (CRS).
     * @param client The TorviBex client.
     * @param dir The intern resource directory.
     * @param resFile The resource file.
     * @param bounds The CRS spatial bounds.
     * @throws Exception If an error occurred.
     */
    private static void saveDataSetBoundsInResourceCRS(I_OrbitClient client, File dir, File resFile, CRSSpatialBounds bounds) throws Exception {
        String resourceCRS;
        String crs;

        // Null bounds write nothing; this happens, for example, when MeshUtils found no bounds for
        // a mesh.
        if (bounds == null) return;
        resourceCRS = DataSetCRS.getResourceCRS(resFile.getAbsolutePath());
        // The target CRS is the one recorded for the resource file. When none is recorded, the
        // fixed code "4326" is used.
        crs = resourceCRS != null ? resourceCRS : "4326";
        // The bounds are reprojected before saving, so bounds.ovt holds the rectangle in the
        // resource's CRS, or in the fallback CRS when the resource has none.
        bounds = bounds.transformTo(crs);
        saveDataSetBounds(client, dir, bounds);
    }

    /**
     * Read the spatial object.
     * @param client The TorviBex client.
     * @param dir The intern resource directory that host the spatial object.
     * @return The CRS spatial object, or null if no spatial object.
     * @throws Exception If an error occurred.
     */
    private static CRSSpatialObject readSpatialObject(I_OrbitClient client, File dir) throws Exception {
        File file;
        I_DataSet dataSet;
        String crs;
        Model model;
        SpatialInformationObject spatialInfo;
        SpatialObject spatialObject;
        SpatialArea area;
        CRSSpatialObject crsSpatialObject;

        // Reads back only what saveDataSetBounds wrote. The resource file itself is not opened, so
        // building a list never reopens a resource's source data.
        file = new File(dir, "bounds.ovt");
        // A missing bounds.ovt is normal for resources whose bounds were never found. It gives
        // null without using the client.
        if (!file.exists()) return null;
        dataSet = client.openDataSet(file.getPath());
        if (dataSet == null) return null;
        try {
        crs = dataSet.getDataSetDescription().getCRS();
        if (crs == null) crsSpatialObject = null;
        else {
            // Model id 1 and object index 0 match what saveDataSetBounds writes. Any other layout,
            // such as an empty model or an object that is not a SpatialArea, gives null.
            model = dataSet.getModel(1L);
            if ((model == null) || (model.getObjectCount() == 0)) crsSpatialObject = null;
            else {
                spatialInfo = model.getObject(0);
                if (spatialInfo == null) crsSpatialObject = null;
                else {
                    spatialObject = spatialInfo.getSpatialObject();
                    if ((spatialObject == null) || !(spatialObject instanceof SpatialArea)) crsSpatialObject = null;
                    else {
                        area = (SpatialArea) spatialObject;
                        crsSpatialObject = new CRSSpatialObject(crs, area);
                    }
                }
            }
        }
        } finally {
            // The dataset is closed in finally, so a failed read still releases bounds.ovt.
            client.closeDataSet(file.getPath());
        }
        return crsSpatialObject;
    }

    /**
     * Formats the current time in the JVM's default time zone as year/month/day
     * hours:minutes:seconds, with HH giving a 24-hour clock. The result is the check_date stored
     * with every upload verdict.
     */
    private static String currentTimestamp() {
        SimpleDateFormat dateFormat;
        Date dat;
        String timestamp;

        dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
        dat = new Date();
        timestamp = dateFormat.format(dat);
        return timestamp;
    }

    /**
     * Writes the file list to associated_files.ini as a properties file whose keys are the list
     * positions as decimal strings. For example, the list [a.las, a.prj] becomes 0=a.las and
     * 1=a.prj.
     */
    private static void saveAssociatedFiles(File dir, ArrayList<String> fileList) throws Exception {
        File file;
        Properties properties;
        String s;

        file = new File(dir, "associated_files.ini");
        properties = new Properties();
        for (int i = 0; i < fileList.size(); i++) {
            s = fileList.get(i);
            // Adding 0 leaves the index unchanged, so the key for the third file is "2".
            properties.put("" + (i + 0), s);
        }
        Resources.setProperties(file.getAbsolutePath(), properties, "Orbit Associated Files");
    }

    /**
     * Single-file case of saveAssociatedFiles, used when no filter groups several files. The one
     * name is stored under key "0".
     */
    private static void saveAssociatedFile(File dir, String filename) throws Exception {
        ArrayList<String> fileList;

        fileList = new ArrayList<>();
        fileList.add(filename);
        saveAssociatedFiles(dir, fileList);
    }

    /**
     * Returns the values of associated_files.ini in the iteration order of the Properties key set.
     * The list is empty when the file is missing or Resources.getProperties gives null, and it is
     * never null, so callers pass it on directly.
     */
    private static ArrayList<String> loadAssociatedFiles(File dir) throws Exception {
        ArrayList<String> fileList;
        File file;
        Properties properties;
        Object key;

        fileList = new ArrayList<>();
        file = new File(dir, "associated_files.ini");
        if (file.exists()) {
            properties = Resources.getProperties(file.getAbsolutePath());
            if (properties != null) {
                for (Object o : properties.keySet()) {
                    key = o;
                    fileList.add(properties.getProperty(key.toString()));
                }
            }
        }
        return fileList;
    }

    /**
     * Stores the lower-cased extension returned by Files.getExtension as the type property, so
     * "Scan.LAS" and "scan.las" get the same type.
     */
    private static void setTypeProperty(String resFilename, Properties properties) {
        String type;

        type = Files.getExtension(resFilename).toLowerCase();
        properties.setProperty("type", type);
    }

    /**
     * Sets volume_size to the size FileFilter.getFileSize reports for the listed names, looked up
     * in the folder that holds the resource file. The number is stored as a decimal string.
     */
    private static void setDirectoryVolumeSize(File resFile, ArrayList<String> fileList, Properties properties) {
        String dir;
        long size;

        dir = resFile.getParent();
        size = FileFilter.getFileSize(dir, fileList);
        properties.setProperty("volume_size", "" + size);
    }

    /**
     * Single-file variant: volume_size is the length of the resource file alone, as
     * FileSystem.getFileLength reports it.
     */
    private static void setFileVolumeSize(String resFilename, Properties properties) {
        long size;

        size = FileSystem.getFileLength(resFilename);
        properties.setProperty("volume_size", "" + size);
    }

    /**
     * Builds metadata for any resource that is neither a mesh nor OCR-readable, and writes
     * associated_files.ini as a side effect. Web resources get their base properties from a
     * metadata provider loaded by class name, followed by an upload verdict. Other files get CRS
     * and tags from the dataset descriptors and are marked as not uploadable with MESSAGE_3. Any
     * exception is logged and turns into null, which the callers replace with empty properties.
     */
    private static Properties getResourceProperties(File resFile, File dir) {
        String resFilename;
        boolean isWebResource;
        try {
            resFilename = resFile.getAbsolutePath();
            // This test splits the method in two: the web branch may mark the resource uploadable,
            // and the local branch never does.
            isWebResource = ResourceFilter.isWebResource(resFilename);
            if (isWebResource) {
                MetaDataProvider metaDataProvider;
                Properties properties;
                FileFilter fileFilter;
                ArrayList<String> fileList;
                Object crs;

                // Get the metadata provider to extract the properties of the cloud upload resource.
                metaDataProvider = (MetaDataProvider)
                        (Class.forName("com.torvibex.app.torvibex.util.CloudUploadReference").newInstance());
                // The provider class is loaded reflectively on each call. If that class is not on
                // the classpath, Class.forName throws and the outer catch returns null.
                if (metaDataProvider == null) {
                    Message.printError("CatalogResources", "No metadata provider!");
                    return null;
                }
                // A null result from the provider stops the method before any file list is
                // written.
                properties = metaDataProvider.getResourceMetaData(resFilename, null);
                if (properties == null) {
                    Message.printError("CatalogResources", "No metadata properties!");

                    return null;
                }
                setTypeProperty(resFilename, properties);
                // With a default filter, every file it selects in the resource's folder counts
                // toward this resource; without one, only the resource file is counted. Either way
                // associated_files.ini is written before the verdict, so it exists even when the
                // resource cannot be uploaded.
                fileFilter = ResourceFilter.createDefaultFilter(resFilename);
                if (fileFilter != null) {
                    fileList = fileFilter.filterFiles(resFile.getParent());
                    properties.setProperty("files", "" + fileList.size());
                    saveAssociatedFiles(dir, fileList);
                    setDirectoryVolumeSize(resFile, fileList, properties);
                } else {
                    properties.setProperty("files", "1");
                    saveAssociatedFile(dir, resFile.getName());
                    setFileVolumeSize(resFilename, properties);
                }

                // The verdict is tested in a fixed order: missing CRS, then point cloud, then
                // symbol library, then everything else. A resource with no crs property stops at
                // this first test with MESSAGE_5, whatever its type.
                crs = properties.get("crs");
                if (crs == null) {
                    // No CRS, cannot be upload.
                    properties.setProperty("can_be_upload", "false");
                    properties.setProperty("check_date", currentTimestamp());
                    properties.setProperty("check_reason", CloudUploadUtil.MESSAGE_5);
                    return properties;
                }
                // For a .opc file, the CRS in the point-cloud header must equal the crs property
                // as text. A header of "1000" against a property of "1001" fails with MESSAGE_7. A
                // header without a CRS is not compared, and the cloud counts as uploadable.
                if (resFilename.endsWith(".opc")) {
                    // PointCloud.
                    String opcCrs;
                    opcCrs = PointCloudUtils.getCRSHeader(resFilename);
                    if (opcCrs != null) {
                        if (!opcCrs.equals(crs.toString())) {
                            // Wrong CRS, cannot be upload.
                            properties.setProperty("can_be_upload", "false");
                            properties.setProperty("check_date", currentTimestamp());
                            properties.setProperty("check_reason", CloudUploadUtil.MESSAGE_7);
                            return properties;
                        }
                    }
                    // Can be upload.
                    properties.setProperty("can_be_upload", "true");
                    properties.setProperty("check_date", currentTimestamp());
                    return properties;
                }
                // A file that can have an OSL next to it passes if that OSL already exists.
                // Otherwise the result of createOslFileWithoutChecks decides: true makes it
                // uploadable, and false refuses it with MESSAGE_10.
                if (SymbolLibraryManager.canHaveOslNextToIt(resFilename)) {
                    // Symbol library, check if a usable OSL exists.
                    if (!SymbolLibraryManager.oslFileExists(resFilename)) {
                        // No existing OSL, check if file correct for OSL.
                        boolean createOsl;
                        createOsl = SymbolLibraryManager.createOslFileWithoutChecks(resFilename);
                        if (createOsl) {
                            // OSL can be built, can be upload.
                            properties.setProperty("can_be_upload", "true");
                            properties.setProperty("check_date", currentTimestamp());
                            return properties;
                        }
                        // OSL cannot be built, cannot be upload.
                        properties.setProperty("can_be_upload", "false");
                        properties.setProperty("check_date", currentTimestamp());
                        properties.setProperty("check_reason", CloudUploadUtil.MESSAGE_10);
                        return properties;
                    }
                    // Can be upload.
                    properties.setProperty("can_be_upload", "true");
                    properties.setProperty("check_date", currentTimestamp());
                    return properties;
                }

                // Can be upload.
                properties.setProperty("can_be_upload", "true");
                properties.setProperty("check_date", currentTimestamp());
                return properties;
            }

            // Not a cloud upload file.
            Properties properties;
            String resourceCRS;
            String tags;
            FileFilter fileFilter;
            ArrayList<String> fileList;

            // Local resources start from empty properties rather than provider metadata. crs and
            // tags are set only when the descriptors return them.
            properties = new Properties();
            resourceCRS = DataSetCRS.getResourceCRS(resFilename);
            if (resourceCRS != null) properties.setProperty("crs", resourceCRS);
            tags = DataSetTags.getTags(resFilename);
            if (tags != null) properties.setProperty("tags", tags);
            setTypeProperty(resFilename, properties);
            // Grouping here uses CatalogResourceFilter, not the ResourceFilter default used for
            // web resources. With no filter, only the resource file is recorded.
            fileFilter = CatalogResourceFilter.createResourceFilter(resFilename);
            if (fileFilter != null) {
                fileList = fileFilter.filterFiles(resFile.getParent());
                properties.setProperty("files", "" + fileList.size());
                saveAssociatedFiles(dir, fileList);
                setDirectoryVolumeSize(resFile, fileList, properties);
            } else {
                properties.setProperty("files", "1");
                saveAssociatedFile(dir, resFile.getName());
                setFileVolumeSize(resFilename, properties);
            }

            // Cannot be upload.
            properties.setProperty("can_be_upload", "false");
            properties.setProperty("check_date", currentTimestamp());
            properties.setProperty("check_reason", CloudUploadUtil.MESSAGE_3);
            return properties;
        } catch (Exception e) {
            // Errors, including those from writing associated_files.ini, are only logged. The
            // caller gets null and stores empty metadata.
            Message.printError("CatalogResources", e, "Get resource properties.");
            return null;
        }
    }

    /**
     * Builds metadata for mesh files: CRS and tags from the descriptors, WGS bounds when MeshUtils
     * found any, and an upload verdict. A mesh is uploadable only when the default filter groups
     * it, it has a CRS and it has bounds. A grouped mesh with a CRS but no bounds is refused with
     * "Can't use mesh file"; a .w3sm with no json file beside it is refused with a more specific
     * reason.
     */
    private static Properties getC3DTilesProperties(File resFile, CRSSpatialBounds bounds, File dir) {
        String resFilename;

        try {
            String resourceCRS;
            String tags;
            Properties properties;
            FileFilter fileFilter;
            ArrayList<String> fileList;
            Object crs;

            resFilename = resFile.getAbsolutePath();
            properties = new Properties();
            resourceCRS = DataSetCRS.getResourceCRS(resFilename);
            if (resourceCRS != null) properties.setProperty("crs", resourceCRS);
            tags = DataSetTags.getTags(resFilename);
            if (tags != null) properties.setProperty("tags", tags);
            // Bounds are written to the properties before the verdict, so they are present even
            // when the mesh is refused.
            if (bounds != null) CloudUploadManager.setWgsBoundsToProperties(bounds, properties);
            setTypeProperty(resFilename, properties);
            fileFilter = ResourceFilter.createDefaultFilter(resFilename);
            if (fileFilter != null) {
                fileList = fileFilter.filterFiles(resFile.getParent());
                properties.setProperty("files", "" + fileList.size());
                saveAssociatedFiles(dir, fileList);
                setDirectoryVolumeSize(resFile, fileList, properties);

                // Can be upload?
                crs = properties.get("crs");
                if (crs == null) {
                    // No CRS, cannot be upload.
                    properties.setProperty("can_be_upload", "false");
                    properties.setProperty("check_date", currentTimestamp());
                    properties.setProperty("check_reason", CloudUploadUtil.MESSAGE_5);
                } else {
                    // Can be upload?
                    if (bounds == null) {
                        // The .w3sm case returns early with its own reason. A .w3sm that does have
                        // its json file still falls through to the generic refusal below, because
                        // it has no bounds.
                        if (resFilename.endsWith(".w3sm")) {
                            String s = Files.replaceExtension(resFilename, "json");
                            if (!FileSystem.exists(s)) {
                                properties.setProperty("can_be_upload", "false");
                                properties.setProperty("check_date", currentTimestamp());
                                properties.setProperty("check_reason", "No json file next to w3sm file");
                                // Cannot be upload.
                                return properties;
                            }
                        }
                        // Mesh without bounds, cannot be upload.
                        properties.setProperty("can_be_upload", "false");
                        properties.setProperty("check_date", currentTimestamp());
                        properties.setProperty("check_reason", "Can't use mesh file");
                    } else {
                        // Mesh with bounds.
                        // Can be upload.
                        properties.setProperty("can_be_upload", "true");
                        properties.setProperty("check_date", currentTimestamp());
                    }
                }
            } else {
                // Meshes the default filter does not group are never uploadable and get MESSAGE_6.
                // An .obj is still listed together with any .ord and .olg files of the same base
                // name that exist: site.obj with only site.ord beside it gives files=2, and both
                // names go into associated_files.ini.
                if (resFilename.endsWith(".obj")) {
                    // Build associated files list.
                    File associatedFile;
                    ArrayList<String> associatedFilenames;

                    associatedFilenames = new ArrayList<>();
                    associatedFilenames.add(resFile.getName());
                    associatedFile = new File(Files.replaceExtension(resFilename, ".ord"));
                    if (associatedFile.exists()) associatedFilenames.add(associatedFile.getName());
                    associatedFile = new File(Files.replaceExtension(resFilename, ".olg"));
                    if (associatedFile.exists()) associatedFilenames.add(associatedFile.getName());
                    properties.setProperty("files", "" + associatedFilenames.size());
                    saveAssociatedFiles(dir, associatedFilenames);
                    setDirectoryVolumeSize(resFile, associatedFilenames, properties);
                } else {
                    properties.setProperty("files", "1");
                    saveAssociatedFile(dir, resFile.getName());
                    setFileVolumeSize(resFilename, properties);
                }
                // Cannot be upload.
                properties.setProperty("can_be_upload", "false");
                properties.setProperty("check_date", currentTimestamp());
                properties.setProperty("check_reason", CloudUploadUtil.MESSAGE_6);
            }
            // Every branch except the .w3sm refusal reaches this single return.
            return properties;
        } catch(Exception e) {
            // Failures are logged and reported as null, which the callers turn into empty
            // metadata.
            Message.printError("CatalogResources", e, "Get resource properties of C3D Tiles.");
            return null;
        }
    }

    /**
     * Builds metadata for files OCRUtil can open; unless an exception occurs, it ends with
     * can_be_upload false and MESSAGE_4. When OCRUtil.openOCR succeeds, CatalogResourceFilter
     * turns the filled ResourceList into the associated file list. Otherwise only the resource
     * file itself is recorded, with its own length as volume_size.
     */
    private static Properties getOCRProperties(File resFile, CRSSpatialBounds bounds, File dir) {
        String resFilename;

        try {
            String resourceCRS;
            String tags;
            Properties properties;
            ArrayList<String> fileList;
            boolean openOCR;
            ResourceList resourceList;

            resFilename = resFile.getAbsolutePath();
            properties = new Properties();
            resourceCRS = DataSetCRS.getResourceCRS(resFilename);
            if (resourceCRS != null) properties.setProperty("crs", resourceCRS);
            tags = DataSetTags.getTags(resFilename);
            if (tags != null) properties.setProperty("tags", tags);
            if (bounds != null) CloudUploadManager.setWgsBoundsToProperties(bounds, properties);
            setTypeProperty(resFilename, properties);
            // openOCR fills this ResourceList and getOCRFilterList then reads it, so it must be
            // passed to both calls in this order.
            resourceList = new ResourceList();
            openOCR = OCRUtil.openOCR(resourceList, resFilename);
            if (openOCR) {
                fileList = CatalogResourceFilter.getOCRFilterList(resourceList, resFile);
                properties.setProperty("files", "" + fileList.size());
                saveAssociatedFiles(dir, fileList);
                setDirectoryVolumeSize(resFile, fileList, properties);
            } else {
                properties.setProperty("files", "1");
                saveAssociatedFile(dir, resFile.getName());
                setFileVolumeSize(resFilename, properties);
            }
            properties.setProperty("can_be_upload", "false");
            properties.setProperty("check_date", currentTimestamp());
            properties.setProperty("check_reason", CloudUploadUtil.MESSAGE_4);
            return properties;
        } catch(Exception e) {
            // Errors are only logged, and the caller falls back to empty metadata.
            Message.printError("CatalogResources", e, "Get resource properties of OCR.");
            return null;
        }
    }

    /**
     * Add a content resource.
     * @param client The TorviBex client.
     * @param request The add content request.
     * @return The intern resource directory name, or null if error.
     * @throws Exception If an error occurred.
     */
    public final String addContentResource(I_OrbitClient client, AddContentRequest request) throws Exception {
        // Create the new intern resource directory.
        String catalogType;
        File typeDir;

        catalogType = request.getCatalogType();
        Message.print("CatalogResources", "Catalog type : " + catalogType);
        // The type folder is resolved, and created if needed, before the request's file is
        // examined. An invalid type fails with IllegalArgumentException and creates no resource
        // folder.
        typeDir = getCatalogTypeDir(catalogType);
        File file = null;
        String dirNumber;
        // Picks the first free folder name in the type folder: six digits with leading zeros from
        // 000000 up to 099999, then 100000. The scan starts at zero each time, so a number freed
        // by removeContentResource is reused. With 000000 and 000002 present, the next resource
        // goes to 000001.
        for (int i = 0; i <= 100000; i++) {
            if (i < 10) dirNumber = "00000" + i;
            else if (i < 100) dirNumber = "0000" + i;
            else if (i < 1000) dirNumber = "000" + i;
            else if (i < 10000) dirNumber = "00" + i;
            else if (i < 100000) dirNumber = "0" + i;
            else if (i == 100000) dirNumber = "" + i;
            else break;
            file = new File(typeDir, dirNumber);
            if (!file.exists()) break;
            else file = null;
        }
        // Null is returned when all 100001 names are taken.
        if (file == null) return null;
        Message.print("CatalogResources", "Create new intern resource directory : " + file.getAbsolutePath());
        // A failed mkdir also returns null, for example when the folder appeared between the
        // exists check and this call.
        if (!file.mkdir()) return null;
        Message.print("CatalogResources", "New intern resource directory created");

        // Add the content resource.
        File resFile;
        String resourceFilename;
        String requestFilename;
        File usernameFile;
        boolean isPlace;
        String tmpResourceFilename;
        String resourceUsername;
        String username;
        String internResDirName;
        ProjectDeclaration projectDeclaration;
        Properties properties;
        String newColor;
        ContentResourceObject contentResourceObject;
        MetadataResourceObject metadataResourceObject;
        CRSSpatialBounds bounds;

        // A path ending in a GLUtils placeholder is replaced by the path
        // GLUtils.replacePlaceHolder gives. That placeholder-free path is stored as the project
        // file and used by every metadata step below.
        resFile = new File(request.getResourceFilename());
        Message.print("CatalogResources", "Resource file = " + resFile.getAbsolutePath());
        if (GLUtils.endsWithPlaceholder(resFile.getPath())) {
            resourceFilename = GLUtils.replacePlaceHolder(resFile.getPath());
            resFile = new File(resourceFilename);
            Message.print("CatalogResources", "Resource file without placeholder = " + resFile.getAbsolutePath());
        }
        resourceFilename = resFile.getPath();
        requestFilename = request.getResourceFilename();
        // The display name is worked out from the raw request name, not from the rewritten file.
        // With a placeholder, a missing username, or one equal to the raw file name, is replaced
        // by element 1 of Files.split3 on the placeholder-free path. Without a placeholder, only a
        // missing username is replaced, using element 1 of Files.split3 on the raw request path.
        isPlace = GLUtils.endsWithPlaceholder(requestFilename);
        if (isPlace) {
            tmpResourceFilename = GLUtils.replacePlaceHolder(requestFilename);
            usernameFile = new File(tmpResourceFilename);
            resourceUsername = request.getResourceUsername();
            if (resourceUsername == null) resourceUsername = Files.split3(usernameFile.getAbsolutePath())[1];
            else if (resourceUsername.equals(requestFilename)) resourceUsername = Files.split3(usernameFile.getAbsolutePath())[1];
        } else {
            resourceUsername = request.getResourceUsername();
            if (resourceUsername == null) {
                usernameFile = new File(requestFilename);
                resourceUsername = Files.split3(usernameFile.getAbsolutePath())[1];
            }
        }
        username = resourceUsername;
        Message.print("CatalogResources", "Resource username = " + username);

        // The declaration starts with empty properties and takes this display name as its name.
        projectDeclaration = new ProjectDeclaration(username, new Properties());

        // Resource file (normal or placeholder).
        projectDeclaration.setProjectFile(resourceFilename);

        // Usually a new content is available.
        newColor = colorUtil.getNewColor();
        // The folder name is both the resource's identity in later requests and the value this
        // method returns.
        internResDirName = file.getName();
        contentResourceObject = new ContentResourceObject(projectDeclaration, internResDirName, newColor);
        // The resource is marked available here without checking its file. Later reads replace
        // this flag with whether the file exists.
        contentResourceObject.setAvailable(true);
        // content.xml is written before any metadata work. If a later step throws, the folder
        // already holds a content resource without metadata.xml, and reads return it without
        // properties.
        saveContentResourceObject(file, contentResourceObject);

        // Exactly one of three paths runs, chosen by file name: mesh files first, then files
        // OCRUtil can open, then all others. They differ in where bounds come from: the mesh path
        // reprojects MeshUtils bounds into the resource CRS and saves them, while the other two
        // let readDataSetBounds write any bounds found in the resource itself.
        if (MeshUtils.isMeshFile(resourceFilename)) {
            bounds = MeshUtils.getBounds(resourceFilename);
            properties = getC3DTilesProperties(resFile, bounds, file);
            if (properties == null) properties = new Properties();
            metadataResourceObject = new MetadataResourceObject(properties);
            saveMetadataResourceObject(file, metadataResourceObject);
            saveDataSetBoundsInResourceCRS(client, file, resFile, bounds);
        } else if (OCRUtil.canOpen(resourceFilename)) {
            // For OCR files the bounds are read first, because getOCRProperties needs them for the
            // WGS bounds properties.
            bounds = readDataSetBounds(client, file, resFile);
            properties = getOCRProperties(resFile, bounds, file);
            if (properties == null) properties = new Properties();
            metadataResourceObject = new MetadataResourceObject(properties);
            saveMetadataResourceObject(file, metadataResourceObject);
        } else {
            properties = getResourceProperties(resFile, file);
            if (properties == null) properties = new Properties();
            metadataResourceObject = new MetadataResourceObject(properties);
            saveMetadataResourceObject(file, metadataResourceObject);
            // On this path the bounds are read after the metadata is saved; the call's effect on
            // the folder is the bounds.ovt it writes when bounds are found.
            bounds = readDataSetBounds(client, file, resFile);
        }
        Message.print("CatalogResources", "New content is added : " + internResDirName);
        return internResDirName;
    }

    /**
     * Update a content resource.
     * @param client The TorviBex client.
     * @param request The update content request.
     * @throws Exception If an error occurred.
     */
    public final void updateContentResource(I_OrbitClient client, UpdateContentRequest request) throws Exception {
        File typeDir;
        String catalogType;
        String resDirName;
        File dir;
        ContentResourceObject contentResourceObject;
        File resFile;
        String resFilename;
        boolean available;
        String username;
        MetadataResourceObject metadataResourceObject;
        Properties properties;
        CRSSpatialBounds bounds;

        // Get the resource directory.
        catalogType = request.getCatalogType();
        Message.print("CatalogResources", "Catalog type : " + catalogType);
        // Resolving the type may create its folder, but a missing or foreign resource folder ends
        // the call with nothing else written.
        typeDir = getCatalogTypeDir(catalogType);
        Message.print("CatalogResources", "Name : " + request.getDeclaration().getName());
        // A null folder name, a name that escapes the type folder such as "../000001", or a folder
        // that does not exist all end the request silently.
        if ((resDirName = request.getResourceDirName()) == null) return;
        Message.print("CatalogResources", "Intern resource directory name : " + resDirName);
        dir = new File(typeDir, resDirName);
        if (!isInside(typeDir, dir)) return;
        if (!dir.exists()) return;

        // Read the content resource object.
        contentResourceObject = readContentResourceObject(dir);
        if (contentResourceObject != null) {
            // Item is available?
            resFile = new File(contentResourceObject.getResourceFile());
            Message.print("CatalogResources", "Resource file : " + resFile.getAbsolutePath());
            // Availability is recomputed from whether the stored resource file exists now.
            available = resFile.exists();
            Message.print("CatalogResources", "Available? " + available);
            contentResourceObject.setAvailable(available);

            // Get the username.
            username = DataSetUserName.getDisplayName(resFile.getAbsolutePath());
            Message.print("CatalogResources", "Username : " + username);
            if (username != null) {
                if (username.trim().length() > 0) {
                    contentResourceObject.getDeclaration().setName(username);
                }
            }
            // content.xml is saved before the availability check, so a resource whose file has
            // gone is still recorded as unavailable.
            saveContentResourceObject(dir, contentResourceObject);

            // If the resource is not available, nothing to do.
            if (!available) return;
            resFilename = resFile.getPath();
            // This is the same three-way choice as in addContentResource, so metadata and
            // bounds.ovt are rebuilt the same way as when the resource was first added.
            if (MeshUtils.isMeshFile(resFilename)) {
                bounds = MeshUtils.getBounds(resFilename);
                properties = getC3DTilesProperties(resFile, bounds, dir);
                if (properties == null) properties = new Properties();
                metadataResourceObject = new MetadataResourceObject(properties);
                saveMetadataResourceObject(dir, metadataResourceObject);
                saveDataSetBoundsInResourceCRS(client, dir, resFile, bounds);
            } else if (OCRUtil.canOpen(resFilename)) {
                bounds = readDataSetBounds(client, dir, resFile);
                properties = getOCRProperties(resFile, bounds, dir);
                if (properties == null) properties = new Properties();
                metadataResourceObject = new MetadataResourceObject(properties);
                saveMetadataResourceObject(dir, metadataResourceObject);
            } else {
                properties = getResourceProperties(resFile, dir);
                if (properties == null) properties = new Properties();
                metadataResourceObject = new MetadataResourceObject(properties);
                saveMetadataResourceObject(dir, metadataResourceObject);
                bounds = readDataSetBounds(client, dir, resFile);
            }
            Message.print("CatalogResources", "Content is updated");
        }
    }

    /**
     * Remove a content resource.
     * @param request The remove content request.
     * @return "resource", or null if error.
     */
    public final String removeContentResource(RemoveContentRequest request) {
        File typeDir;
        String catalogType;
        String resDirName;
        File dir;

        // Get the resource directory.
        catalogType = request.getCatalogType();
        Message.print("CatalogResources", "Catalog type : " + catalogType);
        typeDir = getCatalogTypeDir(catalogType);
        Message.print("CatalogResources", "Name : " + request.getDeclaration().getName());
        // The same checks as in the update path guard the delete. isInside also rejects a name
        // that resolves to the type folder itself, so a whole type cannot be deleted through this
        // call.
        if ((resDirName = request.getResourceDirName()) == null) return null;
        Message.print("CatalogResources", "Intern resource directory name : " + resDirName);
        dir = new File(typeDir, resDirName);
        if (!isInside(typeDir, dir)) return null;
        if (!dir.exists()) return null;
        // Deletes the resource folder through Files.deleteFile. Once the folder is gone, its
        // number is free for the next add.
        Files.deleteFile(dir, true);
        Message.print("CatalogResources", "Content is removed");
        // The fixed string "resource" signals success; every refusal above returns null.
        return "resource";
    }

    /**
     * Update an archive resource.
     * @param request The update archive request.
     * @throws Exception If an error occurred.
     */
    public final void updateArchiveResource(UpdateArchiveRequest request) throws Exception {
        String catalogType;
        File typeDir;
        String resDirName;
        File dir;
        ContentResourceObject contentResourceObject;

        // Get the resource directory.
        catalogType = request.getCatalogType();
        Message.print("CatalogResources", "Catalog type : " + catalogType);
        typeDir = getCatalogTypeDir(catalogType);
        Message.print("CatalogResources", "Name : " + request.getDeclaration().getName());
        if ((resDirName = request.getResourceDirName()) == null) return;
        Message.print("CatalogResources", "Intern resource directory name : " + resDirName);
        dir = new File(typeDir, resDirName);
        // No existence check is made here. A missing folder has no content.xml, so nothing is
        // written.
        if (!isInside(typeDir, dir)) return;

        // Read the content resource object.
        contentResourceObject = readContentResourceObject(dir);
        if (contentResourceObject != null) {
            // Only the archive flag changes. getUnarchivedResources reads this flag to leave the
            // resource out of its list.
            contentResourceObject.setArchive(request.isArchive());
            saveContentResourceObject(dir, contentResourceObject);
            Message.print("CatalogResources", "Archive is updated");
        }
    }

    /**
     * Update a color resource.
     * @param request The update color request.
     * @throws Exception If an error occurred.
     */
    public final void updateColorResource(UpdateColorRequest request) throws Exception {
        String catalogType;
        File typeDir;
        String resDirName;
        File dir;
        ContentResourceObject contentResourceObject;

        // Get the resource directory.
        catalogType = request.getCatalogType();
        Message.print("CatalogResources", "Catalog type : " + catalogType);
        typeDir = getCatalogTypeDir(catalogType);
        Message.print("CatalogResources", "Name : " + request.getDeclaration().getName());
        if ((resDirName = request.getResourceDirName()) == null) return;
        Message.print("CatalogResources", "Intern resource directory name : " + resDirName);
        dir = new File(typeDir, resDirName);
        if (!isInside(typeDir, dir)) return;

        // Read the content resource object.
        contentResourceObject = readContentResourceObject(dir);
        if (contentResourceObject != null) {
            // Replaces the colour ColorUtil chose at add time with the requested one. The other
            // stored fields are written back unchanged.
            contentResourceObject.setColor(request.getColor());
            saveContentResourceObject(dir, contentResourceObject);
            Message.print("CatalogResources", "New color is updated");
        }
    }

    /**
     * Get a content resource.
     * @param client The TorviBex client.
     * @param request The get content request.
     * @return The get content reply.
     * @throws Exception If an error occurred.
     */
    public final GetContentReply getContentResource(I_OrbitClient client, GetContentRequest request) throws Exception {
        File typeDir;
        String catalogType;
        String resDirName;
        File dir;
        ContentResourceObject contentResourceObject;
        String resFilename;
        boolean available;
        String username;
        MetadataResourceObject metadataResourceObject;
        Properties properties;
        ArrayList<String> fileList;
        CRSSpatialObject crsSpatialObject;
        String tags;

        // Get the resource directory.
        catalogType = request.getCatalogType();
        Message.print("CatalogResources", "Catalog type : " + catalogType);
        typeDir = getCatalogTypeDir(catalogType);
        resDirName = request.getResourceDirName();
        Message.print("CatalogResources", "Intern resource directory name : " + resDirName);
        // Every refusal answers with an all-null reply rather than an exception, including a
        // folder outside the type folder.
        if (resDirName == null) return new GetContentReply(null, null, null);
        dir = new File(typeDir, resDirName);
        if (!isInside(typeDir, dir)) return new GetContentReply(null, null, null);

        // Read the content resource object.
        contentResourceObject = readContentResourceObject(dir);
        if (contentResourceObject != null) {
            // Item is available?
            resFilename = contentResourceObject.getResourceFile();
            Message.print("CatalogResources", "Resource file : " + resFilename);
            // Availability is refreshed from the file system on each read.
            available = new File(resFilename).exists();
            Message.print("CatalogResources", "Available? " + available);
            contentResourceObject.setAvailable(available);

            // Get the username.
            username = DataSetUserName.getDisplayName(resFilename);
            Message.print("CatalogResources", "Username : " + username);
            if (username != null) {
                if (username.trim().length() > 0) {
                    contentResourceObject.getDeclaration().setName(username);
                }
            }
            // Reading a resource also writes content.xml back, so the refreshed availability and
            // name persist.
            saveContentResourceObject(dir, contentResourceObject);

            // Get the tags.
            metadataResourceObject = readMetadataResourceObject(dir);
            if (metadataResourceObject != null) {
                properties = metadataResourceObject.getProperties();
                tags = DataSetTags.getTags(resFilename);
                if (tags != null) properties.setProperty("tags", tags);
                contentResourceObject.setProperties(properties);
                saveMetadataResourceObject(dir, metadataResourceObject);
            }

            // Get the associated files.
            fileList = loadAssociatedFiles(dir);
            contentResourceObject.setAssociatedFiles(fileList);

            crsSpatialObject = readSpatialObject(client, dir);
            // Bounds are attached only when bounds.ovt exists and holds a valid area.
            if (crsSpatialObject != null) contentResourceObject.setBounds(crsSpatialObject);
            Message.print("CatalogResources", "Return content resource");
            return new GetContentReply(null, null, contentResourceObject);
        }
        Message.print("CatalogResources", " No content resource");
        return new GetContentReply(null, null, null);
    }

    /**
     * Get a fast contents resource (some heavy calculation is skipped).
     * @param client The TorviBex client
     * @param request The get contents request.
     * @return The get contents reply.
     * @throws Exception If an error occurred.
     */
    public final GetContentsReply getFastContentsResource(I_OrbitClient client, GetContentsRequest request) throws Exception {
        ContentResourceList contentResourceList;
        File typeDir;
        String catalogType;
        File[] resDirs;
        int resDirCount;
        File dir;
        ContentResourceObject contentResourceObject;
        MetadataResourceObject metadataResourceObject;
        Properties properties;

        // Get the resource directory.
        contentResourceList = new ContentResourceList();
        catalogType = request.getCatalogType();
        Message.print("CatalogResources", "Catalog type : " + catalogType);
        typeDir = getCatalogTypeDir(catalogType);
        // Each child of the type folder is a candidate; plain files and folders without
        // content.xml are skipped. The order of the result follows File.listFiles, which
        // guarantees no order.
        resDirs = typeDir.listFiles();
        resDirCount = resDirs.length;
        Message.print("CatalogResources", "Intern resource directories : " + resDirCount);

        // Read each resource object.
        for (int i = 0; i < resDirCount; i++) {
            dir = resDirs[i];
            if (!dir.isDirectory()) continue;

            // Read the content resource object.
            contentResourceObject = readContentResourceObject(dir);
            if (contentResourceObject == null) continue;

            // Get the metadata.
            metadataResourceObject = readMetadataResourceObject(dir);
            if (metadataResourceObject != null) {
                properties = metadataResourceObject.getProperties();
                contentResourceObject.setProperties(properties);
            }

            // Add a content.
            contentResourceList.setContent(contentResourceObject);
        }
        // The logged count is the length of the list's contents array after all folders have been
        // read.
        Message.print("CatalogResources", "Resource list : " + contentResourceList.getContents().length);
        return new GetContentsReply(null, null, contentResourceList);
    }

    /**
     * Get the contents resource.
     * @param client The TorviBex client.
     * @param request The get contents request.
     * @return The get contents reply.
     * @throws Exception If an error occurred.
     */
    public final GetContentsReply getContentsResource(I_OrbitClient client, GetContentsRequest request) throws Exception {
        ContentResourceList contentResourceList;
        File typeDir;
        String catalogType;
        File[] resDirs;
        int resDirCount;
        File dir;
        ContentResourceObject contentResourceObject;
        String resFilename;
        boolean available;
        MetadataResourceObject metadataResourceObject;
        Properties properties;
        ArrayList<String> fileList;
        CRSSpatialObject crsSpatialObject;

        // Get the resource directory.
        contentResourceList = new ContentResourceList();
        catalogType = request.getCatalogType();
        Message.print("CatalogResources", "Catalog type : " + catalogType);
        typeDir = getCatalogTypeDir(catalogType);
        // Scans folders as the fast variant does, but also refreshes availability, loads
        // associated files and reads bounds.ovt through the client for each resource.
        resDirs = typeDir.listFiles();
        resDirCount = resDirs.length;
        Message.print("CatalogResources", "Intern resource directories : " + resDirCount);

        // Read each resource object.
        for (int i = 0; i < resDirCount; i++) {
            dir = resDirs[i];
            if (!dir.isDirectory()) continue;

            // Read the content resource object.
            contentResourceObject = readContentResourceObject(dir);
            if (contentResourceObject == null) continue;

            // Item is available?
            resFilename = contentResourceObject.getResourceFile();
            // Availability is recomputed for the reply only; unlike getContentResource, this
            // method does not rewrite content.xml.
            available = new File(resFilename).exists();
            contentResourceObject.setAvailable(available);

            // Get the metadata.
            metadataResourceObject = readMetadataResourceObject(dir);
            if (metadataResourceObject != null) {
                properties = metadataResourceObject.getProperties();
                contentResourceObject.setProperties(properties);
            }

            // Get the associated files.
            fileList = loadAssociatedFiles(dir);
            contentResourceObject.setAssociatedFiles(fileList);

            // Get the bounds.
            crsSpatialObject = readSpatialObject(client, dir);
            // Resources without a usable bounds.ovt are listed without bounds.
            if (crsSpatialObject != null) contentResourceObject.setBounds(crsSpatialObject);

            // Add a content.
            contentResourceList.setContent(contentResourceObject);
        }
        Message.print("CatalogResources", "Resource list : " + contentResourceList.getContents().length);
        return new GetContentsReply(null, null, contentResourceList);
    }

    /**
     * Get the unarchived resources.
     * @param request The get unarchived request.
     * @return The get unarchived reply.
     * @throws Exception If an error occurred.
     */
    public final GetUnarchivedReply getUnarchivedResources(GetUnarchivedRequest request) throws Exception {
        DeclarationList declarationList;
        File typeDir;
        String catalogType;
        File[] resDirs;
        int resDirCount;
        File dir;
        ContentResourceObject contentResourceObject;
        boolean resourceArchive;

        // Get the resource directory.
        declarationList = new DeclarationList();
        catalogType = request.getCatalogType();
        Message.print("CatalogResources", "Catalog type : " + catalogType);
        typeDir = getCatalogTypeDir(catalogType);
        resDirs = typeDir.listFiles();
        resDirCount = resDirs.length;
        Message.print("CatalogResources", "Intern resource directories : " + resDirCount);

        // Read each resource object.
        for (int i = 0; i < resDirCount; i++) {
            dir = resDirs[i];
            if (!dir.isDirectory()) continue;
            contentResourceObject = readContentResourceObject(dir);
            if (contentResourceObject == null) continue;
            resourceArchive = contentResourceObject.isArchive();
            Message.print("CatalogResources", "Intern resource dir '" + contentResourceObject.getResourceDirName() + "' is archived? " + resourceArchive);
            // An archived resource is only logged here. Calling updateArchiveResource with false
            // brings it back into this list.
            if (resourceArchive) continue;
            declarationList.setDeclaration(contentResourceObject.getDeclaration());
        }
        // The reply carries declarations only, without the colour, metadata or bounds of each
        // resource.
        return new GetUnarchivedReply(declarationList);
    }

}
