/*
 * Manages catalog entries for generic resources, where each entry is a subdirectory (the "intern
 * directory") of the type directory that the catalog server returns for a catalog type. Each entry
 * holds a serialized ContentGenericResourceObject in its content file, plus the metadata
 * properties, associated-file list and bounds that CatalogService writes beside it. addContent
 * creates the directory, saves the content object and then picks one of three property builders
 * (mesh, OCR or any other resource) to write metadata and bounds; updateContent runs the same
 * choice again for an existing entry. The listing methods scan every subdirectory and load its
 * content file, and requests that name an entry resolve it through getInternDirectory. The only
 * shared state is the catalog server and one ColorUtil that gives each new entry a color.
 */
package com.torvibex.app.ext.catalog.generic.server;

import com.torvibex.app.ext.catalog.CatalogServer;
import com.torvibex.app.ext.catalog.control.ColorUtil;
import com.torvibex.app.ext.catalog.filter.CatalogGenericFilter;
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
import com.torvibex.mapping3d.session.upload.tool.MetaDataProvider;
import com.torvibex.orbit.core.object.spatial.CRSSpatialBounds;
import com.torvibex.orbit.core.object.spatial.CRSSpatialObject;
import com.torvibex.orbit.core.render.symbol.SymbolLibraryManager;
import com.torvibex.orbit.core.rendergl.util.GLUtils;
import com.torvibex.orbit.system.client.I_OrbitClient;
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

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Properties;

/**
 * Every public operation reads the catalog type from its request and asks the catalog server for
 * the matching type directory, so one instance serves all catalog types.
 */
public final class CatalogGenericResources
{
    /**
     * Used only to turn a catalog type into its type directory; no other server state is read
     * here.
     */
    private CatalogServer catalogServer;
    
    /**
     * A single instance per object, so every addContent call on this object takes its color from
     * the same ColorUtil.
     */
    private ColorUtil colorUtil;
    
    /**
     * Stores the server as given; the ColorUtil is created here so it exists before the first
     * addContent call.
     */
    public CatalogGenericResources(CatalogServer catalogServer)
    {
        this.catalogServer = catalogServer;
        
        // Color util
        colorUtil = new ColorUtil();
    }
    
    /**
     * Maps a requested intern directory name to a folder under the type directory, or to null.
     * Both paths are canonicalised, so ".." segments and links are resolved before the comparison.
     * The folder is not required to exist, so callers check existence themselves or rely on
     * loadContentObject finding no content file.
     */
    private static File getInternDirectory(File typeDirectory, String internDirName)
    {
        try
        {
            File folder = new File(typeDirectory, internDirName);
            String base = typeDirectory.getCanonicalPath();
            // The trailing separator stops a sibling such as "/cat/resX" from passing a prefix
            // test against "/cat/res". Comparing against "/cat/res/" needs a real child path.
            if (!base.endsWith(File.separator))
                base = base + File.separator;
            // Example: type directory /cat/res with name "../other" gives /cat/other, which does
            // not start with "/cat/res/", so the result is null. The name "." resolves to /cat/res
            // itself, which lacks the trailing separator, so the type directory itself is also
            // rejected.
            if (!folder.getCanonicalPath().startsWith(base))
                return null;
            return folder;
        }
        catch (IOException e)
        {
            // A path that cannot be canonicalised is treated as not found, and callers return
            // early on null.
            return null;
        }
    }
    
    /**
     * Serializes the whole content object into one DataKey and overwrites the content file that
     * CatalogService names for this folder. It is called after every change, because the file
     * holds the object's only saved state.
     */
    private static void saveContentObject(File folder, ContentGenericResourceObject content) throws Exception
    {
        File contentFile = CatalogService.getContentFile(folder);
        
        // Write DataKey
        DataKey key = DataKeyWriter.getProperties(content);
        // The key name must match the root name that loadContentObject builds, so the reader sees
        // the same shape the writer produced.
        key.setName("Configuration");
        
        // Write DataKeyStore
        DataKeyStore store = DataKeyStore.getWriteInstance(contentFile.getName());
        // The file is written as a store that holds exactly one key, the serialized content
        // object.
        store.writeToFile(contentFile.getPath(),
                "Catalog Content Generic Resource", new DataKey []{key});
    }
    
    /**
     * Rebuilds the content object of one intern directory from its content file. It returns null
     * when that file is absent, which also covers a folder that does not exist.
     */
    private static ContentGenericResourceObject loadContentObject(File folder) throws Exception
    {
        ContentGenericResourceObject content = null;
        
        File contentFile = CatalogService.getContentFile(folder);
        // A directory without a content file is not treated as an entry, so listing loops skip it
        // and update calls do nothing.
        if (contentFile.exists())
        {
            // Create DataKey root
            DataKey root = new DataKey("Configuration",  "");

            // Load from file
            DataKey [] children = DataKeyStore.getReadInstance(contentFile.getName()).readFromFile(
                    contentFile.getPath(), contentFile.getPath());
            // The children read from the file are placed under a fresh "Configuration" root, which
            // restores the single-key layout written by saveContentObject.
            root.addChildren(children);

            // Create content object
            content = (ContentGenericResourceObject) DataKeyReader.create(root, ContentGenericResourceObject.class.getCanonicalName());
            // The intern directory name is taken from the folder actually loaded, not from stored
            // data, so the object always names the directory it came from.
            content.setInternDirName(folder.getName());
        }

        return content;
    }
    
    /**
     * Builds the metadata properties for a resource that is neither a mesh nor an OCR file, and
     * writes its associated-file list into the folder as a side effect. Web resources get their
     * metadata from a provider and a real upload check; all other resources get locally computed
     * CRS, tags and type and are always marked not uploadable. Any exception is logged and null is
     * returned, and callers then use empty properties.
     */
    private static Properties buildResourceProperties(File file, File folder)
    {
        try
        {
            Properties properties = null;
            String filename = file.getAbsolutePath();
            
            // The two branches differ in how they get metadata, which filter finds companion
            // files, and whether "can_be_upload" can ever be true.
            if (ResourceFilter.isWebResource(filename))
            {
                String providerName = "com.torvibex.app.torvibex.util.CloudUploadReference";
                // The provider is loaded reflectively from a fixed class name. A missing class or
                // a failed instantiation throws into the catch block, so the method returns null.
                MetaDataProvider provider = (MetaDataProvider) Class.forName(providerName).newInstance();
                if (provider == null)
                {
                    Message.printError("CatalogGenericResources", "No metadata provider!");
                }
                else
                {
                    // Get metadata
                    properties = provider.getResourceMetaData(filename, null);
                    
                    // Without provider metadata, null is returned and none of the type, file or
                    // upload properties are set.
                    if (properties == null)
                    {
                        // Logged only; the method still returns null from here.
                        Message.printError("CatalogGenericResources", "No metadata properties!");
                    }
                    else
                    {
                        // Set resource type in properties
                        CatalogService.setTypeToProperties(filename, properties);
                        
                        // The default filter, when present, picks the companion files from the
                        // resource's parent directory, and "files" records how many it found.
                        // Without a filter only the resource itself is recorded, so "files" is
                        // "1".
                        FileFilter filter = ResourceFilter.createDefaultFilter(filename);
                        // Both branches write the associated-file list into the folder and store
                        // the volume, using the list form or the single-file form.
                        if (filter != null)
                        {
                            // The filter scans the parent directory of the resource, not the
                            // catalog folder.
                            ArrayList<String> filenames = filter.filterFiles(file.getParent());
                            
                            // Set associated filenames in properties
                            properties.setProperty("files", "" + filenames.size());

                            // Write associated files to folder
                            CatalogService.writeAssociatedFiles(folder, filenames);
                            
                            // Set files length in properties
                            CatalogService.setVolumeToProperties(file, filenames, properties);
                        }
                        else
                        {
                            // Set associated files in properties
                            properties.setProperty("files", "1");
                            
                            // Write associated file to folder
                            CatalogService.writeAssociatedFile(folder, file.getName());
                            
                            // Set file length in properties
                            CatalogService.setVolumeToProperties(filename, properties);
                        }
                        
                        // Upload decision for web resources. With no "crs" property the result is
                        // always false with MESSAGE_5; otherwise the outcome depends on the file
                        // kind. Every branch stamps "check_date" with the current date, and only
                        // the false outcomes set "check_reason".
                        Object crs = properties.get("crs");
                        // A CRS must be present before any kind-specific check runs.
                        if (crs == null)
                        {
                            // Not uploadable because no CRS was found in the provider metadata.
                            properties.setProperty("can_be_upload", "false");
                            properties.setProperty("check_date", CatalogService.getDateNow());
                            properties.setProperty("check_reason", CloudUploadUtil.MESSAGE_5);
                        }
                        else
                        {
                            // Point cloud files are checked against the CRS stored in their own
                            // header.
                            if (filename.endsWith(".opc"))
                            {
                                // A header CRS equal to crs.toString() gives true. A different
                                // header CRS gives false with MESSAGE_7. No header CRS at all also
                                // gives true, so the provider's CRS is used as is.
                                String crsHeader = PointCloudUtils.getCRSHeader(filename);
                                // With no header CRS there is nothing to conflict with the
                                // provider's CRS.
                                if (crsHeader == null)
                                {
                                    // Uploadable; the provider's CRS is the only CRS known.
                                    properties.setProperty("can_be_upload", "true");
                                    // Recorded on every outcome so the time of the check is kept
                                    // with the result.
                                    properties.setProperty("check_date", CatalogService.getDateNow());
                                }
                                else if (crsHeader != null && !crsHeader.equals(crs.toString()))
                                {
                                    // The header CRS and the provider CRS disagree, so the
                                    // resource is refused with MESSAGE_7.
                                    properties.setProperty("can_be_upload", "false");
                                    // The check date is stamped here as well, next to the refusal
                                    // reason.
                                    properties.setProperty("check_date", CatalogService.getDateNow());
                                    // Reason for a CRS mismatch between file header and metadata.
                                    properties.setProperty("check_reason", CloudUploadUtil.MESSAGE_7);
                                }
                                else
                                {
                                    // The header CRS matches the provider CRS exactly as strings.
                                    properties.setProperty("can_be_upload", "true");
                                    // Check date for the matching-CRS case.
                                    properties.setProperty("check_date", CatalogService.getDateNow());
                                }
                            }
                            else if (SymbolLibraryManager.canHaveOslNextToIt(filename))
                            {
                                // For file kinds that may carry a symbol library file beside them,
                                // an existing one is accepted, and otherwise one is created on
                                // disk next to the resource.
                                if (SymbolLibraryManager.oslFileExists(filename))
                                {
                                    // Uploadable because the symbol library file already exists.
                                    properties.setProperty("can_be_upload", "true");
                                    // Check date for the existing-library case.
                                    properties.setProperty("check_date", CatalogService.getDateNow());
                                }
                                else
                                {
                                    // This writes a file into the resource's own directory, not
                                    // into the catalog folder, so it changes the user's data
                                    // location.
                                    boolean success = SymbolLibraryManager.createOslFileWithoutChecks(filename);
                                    // Success decides the outcome; a failed creation refuses the
                                    // upload with MESSAGE_10.
                                    if (success)
                                    {
                                        // The library file was just created, so the resource is
                                        // now uploadable.
                                        properties.setProperty("can_be_upload", "true");
                                        // Check date for the created-library case.
                                        properties.setProperty("check_date", CatalogService.getDateNow());
                                    }
                                    else
                                    {
                                        // The library file could not be created, so the resource
                                        // is refused.
                                        properties.setProperty("can_be_upload", "false");
                                        // Check date recorded together with the refusal.
                                        properties.setProperty("check_date", CatalogService.getDateNow());
                                        // Reason for a missing, uncreatable symbol library file.
                                        properties.setProperty("check_reason", CloudUploadUtil.MESSAGE_10);
                                    }
                                }
                            }
                            else
                            {
                                // Any other web resource that has a CRS is uploadable without
                                // further checks.
                                properties.setProperty("can_be_upload", "true");
                                // Check date for the generic web-resource case.
                                properties.setProperty("check_date", CatalogService.getDateNow());
                            }
                        }
                    }
                }
            }
            else
            {
                // Local resources start from empty properties filled by CatalogService, with no
                // provider involved.
                properties = new Properties();
                
                // Set CRS in properties
                CatalogService.setCRSToProperties(filename, properties);

                // Set tags in properties
                CatalogService.setTagsToProperties(filename, properties);
                
                // Set resource type in properties
                CatalogService.setTypeToProperties(filename, properties);
                
                // This filter comes from CatalogGenericFilter rather than the default
                // ResourceFilter, so the companion files can differ from the web branch for the
                // same extension.
                FileFilter filter = CatalogGenericFilter.createResourceFilter(filename);
                // As in the web branch, no filter means only the resource itself is recorded.
                if (filter != null)
                {
                    // Scans the resource's parent directory for companion files.
                    ArrayList<String> filenames = filter.filterFiles(file.getParent());
                    
                    // Set associated filenames in properties
                    properties.setProperty("files", "" + filenames.size());

                    // Write associated files to folder
                    CatalogService.writeAssociatedFiles(folder, filenames);
                    
                    // Set files length in properties
                    CatalogService.setVolumeToProperties(file, filenames, properties);
                }
                else
                {
                    // Set associated files in properties
                    properties.setProperty("files", "1");
                    
                    // Write associated file to folder
                    CatalogService.writeAssociatedFile(folder, file.getName());
                    
                    // Set file length in properties
                    CatalogService.setVolumeToProperties(filename, properties);
                }
                
                // Local resources are never uploadable here, whatever their CRS; the fixed reason
                // is MESSAGE_3.
                properties.setProperty("can_be_upload", "false");
                properties.setProperty("check_date", CatalogService.getDateNow());
                properties.setProperty("check_reason", CloudUploadUtil.MESSAGE_3);
            }
            
            // Reached with null when provider metadata was missing; otherwise the filled
            // properties are returned.
            return properties;
        }
        catch(Exception e)
        {
            // Every failure, including a failed reflective load or a failed file write, ends here
            // with null.
            Message.printError("CatalogGenericResources", e, "Get generic resource properties.");
            return null;
        }
    }
    
    /**
     * Builds metadata for mesh files. bounds may be null, because it comes straight from
     * MeshUtils.getBounds. "can_be_upload" is true only when three things hold: a default filter
     * exists, a CRS is present, and bounds are non-null. Every other path ends false with a
     * reason. Exceptions are logged and give null.
     */
    private static Properties buildC3dTilesProperties(File file, CRSSpatialBounds bounds, File folder)
    {
        try
        {
            Properties properties = null;
            String filename = file.getAbsolutePath();
            properties = new Properties();

            // Set CRS in properties
            CatalogService.setCRSToProperties(filename, properties);

            // Set tags in properties
            CatalogService.setTagsToProperties(filename, properties);

            // Set wgs bounds in properties
            if(bounds != null){
                // WGS bounds are only added when mesh bounds are known; otherwise the properties
                // carry no WGS extent.
                CloudUploadManager.setWgsBoundsToProperties(bounds, properties);
            }

            // Set resource type in properties
            CatalogService.setTypeToProperties(filename, properties);

            // Whether the default filter exists splits the method: with a filter the CRS and
            // bounds checks decide the upload flag, and without one the upload is always refused.
            FileFilter filter = ResourceFilter.createDefaultFilter(filename);
            if (filter != null)
            {
                // Companion files are taken from the resource's parent directory, as in the other
                // builders.
                ArrayList<String> filenames = filter.filterFiles(file.getParent());

                // Set associated filenames in properties
                properties.setProperty("files", "" + filenames.size());

                // Write associated files to folder
                CatalogService.writeAssociatedFiles(folder, filenames);

                // Set files length in properties
                CatalogService.setVolumeToProperties(file, filenames, properties);

                // Checked after CRS, tags, bounds and type are set, so "crs" reflects
                // setCRSToProperties.
                Object crs = properties.get("crs");
                // No CRS means refusal with MESSAGE_5, whatever the bounds.
                if (crs == null)
                {
                    // Not uploadable because the mesh has no CRS.
                    properties.setProperty("can_be_upload", "false");
                    // Check date for the missing-CRS case.
                    properties.setProperty("check_date", CatalogService.getDateNow());
                    // Same reason constant as for web resources without a CRS.
                    properties.setProperty("check_reason", CloudUploadUtil.MESSAGE_5);
                }
                else
                {
                    // When bounds are missing every branch below refuses the upload; only the
                    // reason text changes, naming a missing json sibling for .w3sm and .3dtiles
                    // files.
                    if(bounds == null){
                        // For .w3sm files a json file with the same base path is expected next to
                        // the mesh.
                        if (filename.endsWith(".w3sm")) {
                            // The sibling is found by swapping the extension to json, and its
                            // absence is reported first because it is the more specific cause.
                            if(!FileSystem.exists(Files.replaceExtension(filename, "json"))){
                                // Not uploadable because the expected json sibling is absent.
                                properties.setProperty("can_be_upload", "false");
                                // Check date for the missing-json case.
                                properties.setProperty("check_date", CatalogService.getDateNow());
                                // Literal reason text for a .w3sm without its json file.
                                properties.setProperty("check_reason", "No json file next to w3sm file");
                            }else{
                                // The json exists but bounds still could not be read, so the mesh
                                // is refused.
                                properties.setProperty("can_be_upload", "false");
                                // Check date for the unusable-mesh case.
                                properties.setProperty("check_date", CatalogService.getDateNow());
                                // Generic reason used whenever bounds are missing but the json
                                // exists.
                                properties.setProperty("check_reason", "Can't use mesh file");
                            }

                        } else if (filename.endsWith(".3dtiles")) {
                            // Same json-sibling test as for .w3sm, applied to .3dtiles files.
                            if(!FileSystem.exists(Files.replaceExtension(filename, "json"))){
                                // Not uploadable because the expected json sibling is absent.
                                properties.setProperty("can_be_upload", "false");
                                // Check date for the missing-json case.
                                properties.setProperty("check_date", CatalogService.getDateNow());
                                // Literal reason text for a .3dtiles without its json file.
                                properties.setProperty("check_reason", "No json file next to 3dtiles file");
                            }else{
                                // The json exists but bounds are still missing.
                                properties.setProperty("can_be_upload", "false");
                                // Check date for the unusable-mesh case.
                                properties.setProperty("check_date", CatalogService.getDateNow());
                                // Same generic reason as the .w3sm branch.
                                properties.setProperty("check_reason", "Can't use mesh file");
                            }
                        } else {
                            // Any other mesh extension with no bounds gets the generic reason.
                            properties.setProperty("can_be_upload", "false");
                            // Check date for the fallback mesh case.
                            properties.setProperty("check_date", CatalogService.getDateNow());
                            // Generic refusal text for meshes without bounds.
                            properties.setProperty("check_reason", "Can't use mesh file");
                        }
                    }else{
                        // CRS and bounds are both present, so the mesh is uploadable.
                        properties.setProperty("can_be_upload", "true");
                        // Check date for the uploadable mesh.
                        properties.setProperty("check_date", CatalogService.getDateNow());
                    }
                }
            }
            else
            {
                // Without a filter, .obj files gather optional companions found by replacing the
                // extension. Example: /d/a.obj with an existing .ord file and no .olg file gives
                // the list [a.obj, a.ord], so "files" is "2".
                if(filename.endsWith(".obj")){
                    // The resource itself is always the first entry of the list.
                    ArrayList<String> associatedFiles = new ArrayList<>();
                    // Only the file name is stored; the folder is given separately to
                    // writeAssociatedFiles.
                    associatedFiles.add(file.getName());

                    // link additional obj .ord or .olg file
                    File ord = new File(Files.replaceExtension(filename,".ord"));
                    // Each companion is added only if it exists on disk.
                    if(ord.exists()){
                        // The .ord companion is added by name only.
                        associatedFiles.add(ord.getName());
                    }
                    // The .olg companion is checked the same way.
                    File olg = new File(Files.replaceExtension(filename,".olg"));
                    // Added only when present, so "files" ranges from 1 to 3.
                    if(olg.exists()){
                        // Name only, like the other entries.
                        associatedFiles.add(olg.getName());
                    }
                    // Set associated filenames in properties
                    properties.setProperty("files", "" + associatedFiles.size());

                    // Write associated files to folder
                    CatalogService.writeAssociatedFiles(folder, associatedFiles);

                    // Set files length in properties
                    CatalogService.setVolumeToProperties(file, associatedFiles, properties);

                }else {

                    // Set associated files in properties
                    properties.setProperty("files", "1");

                    // Write associated file to folder
                    CatalogService.writeAssociatedFile(folder, file.getName());

                    // Set file length in properties
                    CatalogService.setVolumeToProperties(filename, properties);
                }

                // Every no-filter mesh is refused with MESSAGE_6, after its associated files and
                // volume have been recorded.
                properties.setProperty("can_be_upload", "false");
                // Check date for the no-filter case.
                properties.setProperty("check_date", CatalogService.getDateNow());
                // Reason constant shared by all meshes without a default filter.
                properties.setProperty("check_reason", CloudUploadUtil.MESSAGE_6);
            }
            // Returned with "files", volume, type and an upload decision always set on the normal
            // paths.
            return properties;
        }
        catch(Exception e)
        {
            // Any exception, including failed file writes, gives null after logging.
            Message.printError("CatalogGenericResources", e, "Get generic resource properties of C3D Tiles.");
            return null;
        }
    }
    
    /**
     * Builds metadata for OCR-readable files. The bounds are those already written by the caller
     * through CatalogService.writeBounds, and here they only add WGS properties. "can_be_upload"
     * is always false with MESSAGE_4.
     */
    private static Properties buildOcrProperties(File file, CRSSpatialBounds bounds, File folder)
    {
        try
        {
            Properties properties = null;
            String filename = file.getAbsolutePath();
            properties = new Properties();
            
            // Set CRS in properties
            CatalogService.setCRSToProperties(filename, properties);

            // Set tags in properties
            CatalogService.setTagsToProperties(filename, properties);

            // Set wgs bounds in properties
            if(bounds != null){
                // Skipped when the caller could not produce bounds.
                CloudUploadManager.setWgsBoundsToProperties(bounds, properties);
            }

            // Set resource type in properties
            CatalogService.setTypeToProperties(filename, properties);
            
            // The OCR file is opened into a ResourceList so its referenced files can be listed as
            // companions.
            ResourceList list = new ResourceList();
            // If the OCR file cannot be opened, only the file itself is recorded, with "files" set
            // to "1".
            if (OCRUtil.openOCR(list, filename))
            {
                // The companion list is derived from the opened resources and the OCR file.
                ArrayList<String> filenames = CatalogGenericFilter.getOCRFilterList(list, file);

                // Set associated filenames in properties
                properties.setProperty("files", "" + filenames.size());

                // Write associated files to folder
                CatalogService.writeAssociatedFiles(folder, filenames);

                // Set files length in properties
                CatalogService.setVolumeToProperties(file, filenames, properties);
            }
            else
            {
                // Set associated files in properties
                properties.setProperty("files", "1");
                
                // Write associated file to folder
                CatalogService.writeAssociatedFile(folder, file.getName());

                // Set file length in properties
                CatalogService.setVolumeToProperties(filename, properties);
            }
            
            // OCR resources are never uploadable here.
            properties.setProperty("can_be_upload", "false");
            // Check date for the OCR case.
            properties.setProperty("check_date", CatalogService.getDateNow());
            // Fixed reason constant for OCR resources.
            properties.setProperty("check_reason", CloudUploadUtil.MESSAGE_4);
            
            // Returned with every key set on the normal path.
            return properties;
        }
        catch(Exception e)
        {
            // Failures give null, and the caller substitutes empty properties.
            Message.printError("CatalogGenericResources", e, "Get generic resource properties of OCR.");
            return null;
        }
    }
    
    /**
     * Creates a new catalog entry and returns its intern directory name, which later requests pass
     * back as internDirName. It returns null when no new directory name is available or mkdir
     * fails. The content object is saved before metadata is built, so an exception during the
     * metadata step leaves a folder that the listing methods still return.
     */
    public final String addContent(I_OrbitClient client, AddContentRequest request) throws Exception
    {
        // Get catalog type
        String catalogType = request.getCatalogType();
        // Only logged; the type itself is used solely to find the type directory.
        Message.print("CatalogGenericResources", "Catalog type : " + catalogType);
        
        // Get type directory
        File typeDirectory = catalogServer.getTypeDirectory(catalogType);
        
        // Create new intern directory 
        File folder = CatalogService.getNewInternDir(typeDirectory);
        // No free intern directory name, so nothing is created.
        if (folder == null)
            return null;
        
        // Logs the planned folder before it is created.
        Message.print("CatalogGenericResources", "Create new intern directory : " +
                folder.getAbsolutePath());
        
        // mkdir
        boolean created = folder.mkdir();
        // mkdir fails if the folder already exists or its parent is missing; no content is written
        // in that case.
        if (!created)
            return null;
        
        // Logged only after mkdir succeeded.
        Message.print("CatalogGenericResources", "New intern directory created");
        
        // Get resource name from request
        File file = new File(request.getResourceFilename());
        // Logs the path as received, before any placeholder is removed.
        Message.print("CatalogGenericResources", "Resource file = " + file.getAbsolutePath());
        // A trailing placeholder is stripped, so both the stored project file and the property
        // builders use the real path.
        if (GLUtils.endsWithPlaceholder(file.getPath()))
        {
            // The placeholder-free path replaces the one from the request.
            String filename = GLUtils.replacePlaceHolder(file.getPath());
            file = new File(filename);
            // Logs the path actually used from here on.
            Message.print("CatalogGenericResources", "Resource file without placeholder = " + 
                    file.getAbsolutePath());
        }
        
        // Get resource filename
        String resourceFilename = file.getPath();
        
        // Get resource username
        AddContentRequest addContentRequest = request;
        // The raw request filename, which may still hold the placeholder, is used for the username
        // comparison below.
        String filename = request.getResourceFilename();
        String resourceUsername;
        
        // Username rules. With a placeholder, a null username, or one equal to the raw filename,
        // is replaced by the middle part of Files.split3 on the stripped absolute path. Without a
        // placeholder, only a null username is replaced, taken from the raw path.
        if (GLUtils.endsWithPlaceholder(filename))
        {
            String name = GLUtils.replacePlaceHolder(filename);
            File fileReplacePlaceHolder = new File(name);
            
            // The username supplied with the request, if any.
            resourceUsername = addContentRequest.getResourceUsername();
            
            // No supplied username, so one is derived from the stripped path.
            if (resourceUsername == null)
            {
                // Split of the placeholder-free absolute path; only its middle element is used.
                String [] parts = Files.split3(fileReplacePlaceHolder.getAbsolutePath());
                // The middle part becomes the username.
                resourceUsername = parts [1];
            }
            else
            {
                // A username equal to the raw, placeholder-bearing filename is treated as if none
                // had been given.
                if (resourceUsername.equals(filename))
                {
                    // Same derivation as the null case, from the stripped path.
                    String [] parts = Files.split3(fileReplacePlaceHolder.getAbsolutePath());
                    // The middle part becomes the username.
                    resourceUsername = parts [1];
                }
            }
        }
        else
        {
            // Without a placeholder any supplied username is kept, even if it equals the filename.
            resourceUsername = addContentRequest.getResourceUsername();
            
            // No supplied username, so one is derived from the raw path.
            if (resourceUsername == null)
            {
                // Built from the raw request filename, which has no placeholder on this branch.
                File requestFile = new File(filename);

                // Split of the raw absolute path; only its middle element is used.
                String [] parts = Files.split3(requestFile.getAbsolutePath());
                // The middle part becomes the username.
                resourceUsername = parts [1];
            }
        }
        
        // Logs whichever username the rules above produced.
        Message.print("CatalogGenericResources", "Resource username = " + resourceUsername);
        
        // Create new declaration
        ProjectDeclaration declaration = new ProjectDeclaration(resourceUsername, new Properties());
        declaration.setProjectFile(resourceFilename);
        
        // Create new content
        String color = colorUtil.getNewColor();
        
        // The folder name is stored as the intern directory name, and the color comes from the
        // shared ColorUtil.
        ContentGenericResourceObject content = new ContentGenericResourceObject(declaration,
                folder.getName(), color); // intern dir name
        // Marked available without checking the file; updateContent and getContent recompute this
        // from the file system.
        content.setAvailable(true);
        
        // Save object
        saveContentObject(folder, content);
        
        // Order of the checks matters: a file that counts both as a mesh and as OCR-readable takes
        // the mesh path.
        if (MeshUtils.isMeshFile(resourceFilename))
        {
            // May be null, and both the builder and writeDataBounds receive it as is.
            CRSSpatialBounds bounds = MeshUtils.getBounds(resourceFilename);
            Properties properties = buildC3dTilesProperties(file, bounds, folder);
            
            // Null properties are replaced so a metadata file is still written for the entry.
            if (properties == null)
                properties = new Properties();

            // Wraps the properties for CatalogService to persist.
            MetadataObject metadata = new MetadataObject(properties);
            // Persists the metadata in the entry folder.
            CatalogService.writeMetadataConfiguration(folder, metadata);
            // Mesh bounds come from MeshUtils, not from writeBounds as in the other branches.
            CatalogService.writeDataBounds(client, folder, file, bounds);
        }
        else if (OCRUtil.canOpen(resourceFilename))
        {
            // Bounds are written first because the OCR builder needs them for its WGS properties.
            CRSSpatialBounds bounds = CatalogService.writeBounds(client, folder, file);
            // Receives the bounds just written, which may be null.
            Properties properties = buildOcrProperties(file, bounds, folder);
            
            // Null properties are replaced so a metadata file is still written.
            if (properties == null)
                properties = new Properties();

            // Wraps the OCR properties for CatalogService.
            MetadataObject metadata = new MetadataObject(properties);
            // Persists the OCR metadata; the bounds were already written above.
            CatalogService.writeMetadataConfiguration(folder, metadata);
        }
        else
        {
            // For other resources, properties are built first and bounds are written last, and the
            // returned bounds are not used.
            Properties properties = buildResourceProperties(file, folder);
            // Null properties are replaced so the spatial type can still be added.
            if (properties == null)
                properties = new Properties();

            // Only this branch adds the object spatial type, which needs the client.
            CatalogService.setObjectSpatialTypeToProperties(client, resourceFilename, properties);

            // Wraps the properties, now including the spatial type.
            MetadataObject metadata = new MetadataObject(properties);
            // Persists the metadata for the generic case.
            CatalogService.writeMetadataConfiguration(folder, metadata);
            // The bounds are written to the folder and the returned value is ignored.
            CatalogService.writeBounds(client, folder, file);
        }

        // Logged once the content file and metadata are both written.
        Message.print("CatalogGenericResources", "New content is added : " + 
                folder.getName());
        
        // The folder name is the entry's id for all later calls.
        return folder.getName();
    }
    
    /**
     * Refreshes an existing entry. Availability and display name are recomputed and saved, and
     * when the resource file exists the metadata and bounds are rebuilt with the same three-way
     * choice as addContent. A missing name, a name outside the type directory, a missing folder or
     * a missing content file all return silently.
     */
    public final void updateContent(I_OrbitClient client, UpdateContentRequest request) throws Exception
    {
        // Get catalog type
        String catalogType = request.getCatalogType();
        // Only logged; the type selects the type directory.
        Message.print("CatalogGenericResources", "Catalog type : " + catalogType);
        
        // Get type directory
        File typeDirectory = catalogServer.getTypeDirectory(catalogType);
        
        // Get name
        Message.print("CatalogGenericResources", "Name : " + request.getDeclaration().getName());
        
        // Get intern directory name
        String internDirName = request.getInternDirName();
        // Without an intern directory name there is no entry to update.
        if (internDirName == null)
            return;
        
        // Logs the entry name about to be resolved.
        Message.print("CatalogGenericResources", "Intern directory name : " + internDirName);
        
        // Get intern directory
        File folder = getInternDirectory(typeDirectory, internDirName);
        
        // Unlike updateArchive and updateColor, a missing folder is rejected here before loading.
        if (folder == null || !folder.exists())
            return;
        
        // Load object
        ContentGenericResourceObject content = loadContentObject(folder);
        // No content file means no entry, so nothing is written.
        if (content != null)
        {
            // Get resource filename
            String filename = content.getResourceFile();
            // The path stored when the entry was added, already without placeholder.
            File file = new File(filename);
            // Logs the stored resource path.
            Message.print("CatalogGenericResources", "Resource file : " + file.getAbsolutePath());
            
            // Is available?
            boolean available = file.exists();
            // Logs whether the stored resource still exists.
            Message.print("CatalogGenericResources", "Available? " + available);
            // Availability follows the current existence of the resource file.
            content.setAvailable(available);

            // Get display name
            String displayName = DataSetUserName.getDisplayName(file.getAbsolutePath());
            // Logs the display name looked up for the resource.
            Message.print("CatalogGenericResources", "Username : " + displayName);
            // A non-blank display name replaces the declaration name; a null or blank one keeps
            // the old name.
            if (displayName != null && displayName.trim().length() > 0)
                content.getDeclaration().setName(displayName);

            // Save object
            saveContentObject(folder, content);
            
            // Saving comes before this return, so an entry whose file is gone is stored as
            // unavailable while its previous metadata and bounds stay untouched.
            if (!available)
                return;
            
            // Path used for the type checks below.
            String resourcePath = file.getPath();
            
            // Same order as addContent: mesh first, then OCR, then any other resource.
            if (MeshUtils.isMeshFile(resourcePath))
            {
                // May be null, and both calls below accept that.
                CRSSpatialBounds bounds = MeshUtils.getBounds(resourcePath);
                // Rebuilds the mesh metadata and associated-file list in the folder.
                Properties properties = buildC3dTilesProperties(file, bounds, folder);
                // Null is replaced by empty properties so the old metadata is still overwritten.
                if (properties == null)
                    properties = new Properties();
                
                // Wraps the rebuilt mesh properties.
                MetadataObject metadata = new MetadataObject(properties);
                // Overwrites the stored metadata.
                CatalogService.writeMetadataConfiguration(folder, metadata);
                // Rewrites the bounds from the freshly read mesh bounds.
                CatalogService.writeDataBounds(client, folder, file, bounds);
            }
            else if (OCRUtil.canOpen(resourcePath))
            {
                // Bounds come first because the OCR builder needs them.
                CRSSpatialBounds bounds = CatalogService.writeBounds(client, folder, file);
                // Rebuilds the OCR metadata using those bounds.
                Properties properties = buildOcrProperties(file, bounds, folder);
                // Empty properties still overwrite the stored metadata.
                if (properties == null)
                    properties = new Properties();
                
                // Wraps the rebuilt OCR properties.
                MetadataObject metadata = new MetadataObject(properties);
                // Overwrites the stored OCR metadata.
                CatalogService.writeMetadataConfiguration(folder, metadata);
            }
            else
            {
                // Rebuilds the metadata for any other resource.
                Properties properties = buildResourceProperties(file, folder);
                // Empty properties still receive the spatial type below.
                if (properties == null)
                    properties = new Properties();
                
                // Adds the object spatial type, as in addContent.
                CatalogService.setObjectSpatialTypeToProperties(client, resourcePath, properties);
                
                // Wraps the rebuilt properties.
                MetadataObject metadata = new MetadataObject(properties);
                // Overwrites the stored metadata.
                CatalogService.writeMetadataConfiguration(folder, metadata);
                // Bounds are rewritten last and the returned value is ignored.
                CatalogService.writeBounds(client, folder, file);
            }
            
            // Logged only when the resource was available and rebuilt.
            Message.print("CatalogGenericResources", "Content is updated");
        }
    }
    
    /**
     * Deletes an entry's intern directory recursively and returns the fixed string "resource". It
     * returns null when the name is missing, resolves outside the type directory, or names no
     * existing folder. The return value does not depend on whether the delete itself succeeded.
     */
    public final String removeContent(RemoveContentRequest request)
    {
        // Get catalog type
        String catalogType = request.getCatalogType();
        // Only logged; the type selects the type directory.
        Message.print("CatalogGenericResources", "Catalog type : " + catalogType);
        
        // Get type directory
        File typeDirectory = catalogServer.getTypeDirectory(catalogType);
        
        // Get name
        Message.print("CatalogGenericResources", "Name : " + request.getDeclaration().getName());
        
        // Get intern directory name
        String internDirName = request.getInternDirName();
        // Without an intern directory name nothing is removed.
        if (internDirName == null)
            return null;
        
        // Logs the entry name about to be resolved.
        Message.print("CatalogGenericResources", "Intern directory name : " + internDirName);
        
        // Get intern directory
        File folder = getInternDirectory(typeDirectory, internDirName);
        
        // The containment check in getInternDirectory keeps the recursive delete inside the type
        // directory.
        if (folder == null || !folder.exists())
            return null;
        
        // Delete folder
        Files.deleteFile(folder, true);
        
        // Logged after the delete call, whatever its outcome.
        Message.print("CatalogGenericResources", "Content is removed");
        
        // A fixed marker string, the same for every removed entry.
        return "resource";
    }
    
    /**
     * Sets the archive flag of one entry and saves it. There is no separate existence check: a
     * missing folder has no content file, so loadContentObject returns null and nothing is
     * written.
     */
    public final void updateArchive(UpdateArchiveRequest request) throws Exception
    {
        // Get catalog type
        String catalogType = request.getCatalogType();
        // Only logged; the type selects the type directory.
        Message.print("CatalogGenericResources", "Catalog type : " + catalogType);
        
        // Get type directory
        File typeDirectory = catalogServer.getTypeDirectory(catalogType);
        
        // Get name
        Message.print("CatalogGenericResources", "Name : " + request.getDeclaration().getName());
        
        // Get intern directory name
        String internDirName = request.getInternDirName();
        // Without an intern directory name there is nothing to update.
        if (internDirName == null)
            return;
        
        // Logs the entry name about to be resolved.
        Message.print("CatalogGenericResources", "Intern directory name : " + internDirName);
        
        // Get file
        File file = getInternDirectory(typeDirectory, internDirName);
        // Rejects names that resolve outside the type directory.
        if (file == null)
            return;
        
        // Load object
        ContentGenericResourceObject content = loadContentObject(file);
        // Only an entry with a content file is changed.
        if (content != null)
        {
            // Set new archive
            content.setArchive(request.isArchive());

            // Save object
            saveContentObject(file, content);

            // Logged only after the content file was rewritten.
            Message.print("CatalogGenericResources", "Archive is updated");
        }
    }
    
    /**
     * Replaces an entry's color with the one in the request and saves it. Missing entries are
     * skipped the same way as in updateArchive, and the new color is stored as given.
     */
    public final void updateColor(UpdateColorRequest request) throws Exception
    {
        // Get catalog type
        String catalogType = request.getCatalogType();
        // Only logged; the type selects the type directory.
        Message.print("CatalogGenericResources", "Catalog type : " + catalogType);
        
        // Get type directory
        File typeDirectory = catalogServer.getTypeDirectory(catalogType);
        
        // Get name
        Message.print("CatalogGenericResources", "Name : " + request.getDeclaration().getName());
        
        // Get intern directory name
        String internDirName = request.getInternDirName();
        // Without an intern directory name there is nothing to update.
        if (internDirName == null)
            return;
        
        // Logs the entry name about to be resolved.
        Message.print("CatalogGenericResources", "Intern directory name : " + internDirName);
        
        // Get file
        File file = getInternDirectory(typeDirectory, internDirName);
        // Rejects names that resolve outside the type directory.
        if (file == null)
            return;
        
        // Load object
        ContentGenericResourceObject content = loadContentObject(file);
        // Only an entry with a content file is changed.
        if (content != null)
        {
            // Set new color
            content.setColor(request.getColor());

            // Save object
            saveContentObject(file, content);

            // Logged only after the content file was rewritten.
            Message.print("CatalogGenericResources", "New color is updated");
        }
    }
    
    /**
     * Returns one entry with availability, display name, metadata, associated files and bounds
     * filled in. Reading also writes: the content file is saved again, and the metadata is
     * rewritten with tags recomputed from the resource path. Every failure case returns a reply
     * whose three values are all null.
     */
    public final GetContentReply getContent(I_OrbitClient client, GetContentRequest request) throws Exception
    {
        // Get catalog type
        String catalogType = request.getCatalogType();
        // Only logged; the type selects the type directory.
        Message.print("CatalogGenericResources", "Catalog type : " + catalogType);
        
        // Get type directory
        File typeDirectory = catalogServer.getTypeDirectory(catalogType);
        
        // Get intern directory name
        String internDirName = request.getInternDirName();
        // Logged before the null check, so a null name is logged as well.
        Message.print("CatalogGenericResources", "Intern directory name : " + internDirName);
        // A missing name gives an empty reply, not an exception.
        if (internDirName ==  null)
            return new GetContentReply(null, null, null);
        
        // Get file
        File file = getInternDirectory(typeDirectory, internDirName);
        // A name outside the type directory gives the same empty reply.
        if (file == null)
            return new GetContentReply(null, null, null);
        
        // Load content
        ContentGenericResourceObject content = loadContentObject(file);
        // A folder without a content file falls through to the empty reply at the end.
        if (content != null)
        {
            // Get resource filename
            String filename = content.getResourceFile();
            // Logs the stored resource path.
            Message.print("CatalogGenericResources", "Resource file : " + filename);

            // Is available?
            boolean available = new File(filename).exists();
            // Availability is recomputed from the file system on every read.
            Message.print("CatalogGenericResources", "Available? " + available);
            content.setAvailable(available);

            // Get display name
            String displayName = DataSetUserName.getDisplayName(filename);
            // Logs the display name looked up for the resource.
            Message.print("CatalogGenericResources", "Username : " + displayName);
            // A non-blank display name replaces the declaration name, as in updateContent.
            if (displayName != null && displayName.trim().length() > 0)
                content.getDeclaration().setName(displayName);

            // Save object
            saveContentObject(file, content);
            
            // Load metadata properties
            MetadataObject metadata = CatalogService.loadMetadataConfiguration(file);
            // Tags are refreshed from the resource path and the metadata is written back, so the
            // stored tags follow the file on each read; entries without metadata skip this step.
            if (metadata != null)
            {
                // The loaded properties are updated in place with fresh tags.
                Properties properties = metadata.getProperties();
                // Recomputes the tags from the stored resource path.
                CatalogService.setTagsToProperties(filename, properties);
                // The same properties object is attached to the content and persisted.
                content.setProperties(properties);
                // Writes the refreshed tags back to the folder.
                CatalogService.writeMetadataConfiguration(file, metadata);
            }
            
            // Load associated files
            content.setAssociatedFiles(CatalogService.loadAssociatedFiles(file));
            
            // Load bounds
            CRSSpatialObject bounds = CatalogService.loadBounds(client, file);
            // Entries whose bounds cannot be loaded are returned without bounds.
            if (bounds != null)
            {
                // Attaches the loaded bounds to the content.
                content.setBounds(bounds);
            }
            
            Message.print("CatalogGenericResources", "Return content generic resource");
            
            // The content goes in the second slot of the reply; the other two stay null.
            return new GetContentReply(null, content, null);
        }
        
        // Reached only when the folder had no content file.
        Message.print("CatalogGenericResources", " No content generic resource");
        
        // Same empty reply as the early returns above.
        return new GetContentReply(null, null, null);
    }
    
    /**
     * Lists every entry with only its stored content and metadata. Availability, associated files
     * and bounds are not refreshed or loaded, and nothing is written back, which keeps this
     * listing to file reads only.
     */
    public final GetContentsReply getFastContents(I_OrbitClient client, GetContentsRequest request) throws Exception
    {
        // Create content list
        ContentGenericResourceList contents = new ContentGenericResourceList();
        
        // Get catalog type
        String catalogType = request.getCatalogType();
        // Only logged; the type selects the type directory.
        Message.print("CatalogGenericResources", "Catalog type : " + catalogType);
        
        // Get type directory
        File typeDirectory = catalogServer.getTypeDirectory(catalogType);
        
        // Get all folders
        File [] files = typeDirectory.listFiles();
        // Counts every child of the type directory, including plain files.
        Message.print("CatalogGenericResources", "Intern directories : " + files.length);
        for (int i = 0; i < files.length; i++)
        {
            File folder = files[i];
            
            // Plain files in the type directory are skipped; directories without a content file
            // are skipped by the null check below.
            if (!folder.isDirectory())
                continue;
            
            // Read object
            ContentGenericResourceObject content = loadContentObject(folder);
            // Null means the directory holds no content file and is not an entry.
            if (content != null)
            {
                MetadataObject metadata = CatalogService.loadMetadataConfiguration(folder);
                // Entries without metadata are listed without properties.
                if (metadata != null)
                {
                    // Attaches the stored properties unchanged.
                    content.setProperties(metadata.getProperties());
                }
                
                // Each loaded entry is handed to the list, in the order listFiles returned the
                // folders.
                contents.setContent(content);
            }
        }
        
        // Logs how many entries the list now holds.
        Message.print("CatalogGenericResources", "Generic resource list : " + contents.getContents().length);
        
        // The list goes in the second slot of the reply.
        return new GetContentsReply(null, contents, null);
    }
        
    /**
     * Full listing: for each entry it also recomputes availability and loads associated files and
     * bounds. Display names and tags are not refreshed, and nothing is saved, so the recomputed
     * availability lives only in the reply.
     */
    public final GetContentsReply getContents(I_OrbitClient client, GetContentsRequest request) throws Exception
    {
        // Create content list
        ContentGenericResourceList contents = new ContentGenericResourceList();
        
        // Get catalog type
        String catalogType = request.getCatalogType();
        // Only logged; the type selects the type directory.
        Message.print("CatalogGenericResources", "Catalog type : " + catalogType);
        
        // Get type directory
        File typeDirectory = catalogServer.getTypeDirectory(catalogType);
        
        // Get all folders
        File [] files = typeDirectory.listFiles();
        // Counts every child of the type directory, including plain files.
        Message.print("CatalogGenericResources", "Intern directories : " + files.length);
        for (int i = 0; i < files.length; i++)
        {
            File folder = files[i];
            
            // Plain files are skipped; only directories can be entries.
            if (!folder.isDirectory())
                continue;
            
            // Read object
            ContentGenericResourceObject content = loadContentObject(folder);
            // Directories without a content file are not entries.
            if (content != null)
            {
                // Get resource filename
                String filename = content.getResourceFile();
                
                // Is available?
                boolean available = new File(filename).exists();
                // The recomputed availability is set on the returned object only, not saved.
                content.setAvailable(available);
                
                MetadataObject metadata = CatalogService.loadMetadataConfiguration(folder);
                // Entries without metadata are listed without properties.
                if (metadata != null)
                {
                    // Attaches the stored properties unchanged.
                    content.setProperties(metadata.getProperties());
                }
                
                // Associated files are read from the list the property builders wrote into the
                // folder.
                content.setAssociatedFiles(CatalogService.loadAssociatedFiles(folder));
                
                // Load bounds
                CRSSpatialObject bounds = CatalogService.loadBounds(client, folder);
                // Entries whose bounds cannot be loaded are listed without bounds.
                if (bounds != null)
                {
                    // Attaches the loaded bounds to the content.
                    content.setBounds(bounds);
                }
                
                // Hands the fully loaded entry to the list.
                contents.setContent(content);
            }
        }
        
        // Logs how many entries the list now holds.
        Message.print("CatalogGenericResources", "Generic resource list : " + contents.getContents().length);
        
        // The list goes in the second slot of the reply.
        return new GetContentsReply(null, contents, null);
    }
    
    /**
     * Collects the declarations of every entry whose archive flag is false, reading only the
     * content files. Archived entries and directories without a content file are left out.
     */
    public final GetUnarchivedReply getUnarchived(GetUnarchivedRequest request) throws Exception
    {
        // Create declaration list
        DeclarationList list = new DeclarationList();
        
        // Get catalog type
        String catalogType = request.getCatalogType();
        // Only logged; the type selects the type directory.
        Message.print("CatalogGenericResources", "Catalog type : " + catalogType);
        
        // Get type directory
        File typeDirectory = catalogServer.getTypeDirectory(catalogType);
        
        // Get all folders
        File [] files = typeDirectory.listFiles();
        // Counts every child of the type directory, including plain files.
        Message.print("CatalogGenericResources", "Intern directories : " + files.length);
        for (int i = 0; i < files.length; i++)
        {
            File folder = files[i];
            
            // Plain files are skipped; only directories can be entries.
            if (!folder.isDirectory())
                continue;
            
            // Read object
            ContentGenericResourceObject content = loadContentObject(folder);
            // Directories without a content file contribute nothing.
            if (content != null)
            {
                // Is archived?
                boolean archive = content.isArchive();
                // Each entry's archive state is logged, whether or not it is added.
                Message.print("CatalogGenericResources", "Intern dir '" + content.getInternDirName() +
                        "' is archived? " + archive);
                
                // Add to list if it is not archived
                if (!archive)
                    list.setDeclaration(content.getDeclaration());
            }
        }
        
        // Return a unarchived reply
        return new GetUnarchivedReply(list);
    }
    
}
