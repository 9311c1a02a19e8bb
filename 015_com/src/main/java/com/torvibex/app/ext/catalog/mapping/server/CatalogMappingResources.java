/*
 * Keeps one content record per project declaration on disk under the server's service data path,
 * laid out as catalogType/runs/declaration name, and answers catalog requests from it. Each run
 * directory holds a data-key file written by saveContentObject and read by loadContentObject.
 * prepareMappingResource puts copies of the project's envelope, display envelope, simplified
 * trajectory, metadata configuration and access log beside that file. For each declaration the get
 * methods choose between an archived record, a live local project, a record whose project file is
 * gone, or a fresh record with a new color. The chosen object is then filled in by opening the
 * copied datasets through the passed client. Every name taken from a request or declaration passes
 * resolveChild, so the resulting path stays below its parent directory.
 */
package com.torvibex.app.ext.catalog.mapping.server;

import com.torvibex.app.ext.catalog.CatalogServer;
import com.torvibex.app.ext.catalog.control.ColorUtil;
import com.torvibex.app.ext.catalog.mapping.model.ObjectTrajectoryList;
import com.torvibex.app.ext.catalog.model.DeclarationList;
import com.torvibex.app.ext.catalog.request.GetContentReply;
import com.torvibex.app.ext.catalog.request.GetContentRequest;
import com.torvibex.app.ext.catalog.request.GetContentsReply;
import com.torvibex.app.ext.catalog.request.GetContentsRequest;
import com.torvibex.app.ext.catalog.request.GetDeclarationListReply;
import com.torvibex.app.ext.catalog.request.GetDeclarationListRequest;
import com.torvibex.app.ext.catalog.request.GetUnarchivedReply;
import com.torvibex.app.ext.catalog.request.GetUnarchivedRequest;
import com.torvibex.app.ext.catalog.request.RemoveContentRequest;
import com.torvibex.app.ext.catalog.request.UpdateArchiveRequest;
import com.torvibex.app.ext.catalog.request.UpdateColorRequest;
import com.torvibex.app.ext.catalog.request.UpdateContentRequest;
import com.torvibex.app.ext.catalog.server.model.CatalogService;
import com.torvibex.app.ext.mapping.logging.AccessLog;
import com.torvibex.app.ext.mapping.logging.LogObject;
import com.torvibex.app.ext.mapping.metadata.InfoObject;
import com.torvibex.app.ext.mapping.metadata.MetaDataConfigurationList;
import com.torvibex.app.ext.mapping.util.MappingUtil;
import com.torvibex.app.ext.panorama.project.Project;
import com.torvibex.app.ext.panorama.project.ProjectType;
import com.torvibex.app.ext.panorama.project.local.LocalProject;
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
import java.util.Properties;

/**
 * The catalog mapping resource API
 *
 */
public final class CatalogMappingResources
{
    /**
     * Source of the service data path, which is the root of every directory this class reads,
     * creates or deletes.
     */
    private CatalogServer server;
    /**
     * Shared by all requests on this instance; every freshly built content object takes its color
     * from getNewColor on this one object.
     */
    private ColorUtil colorUtil;

    public CatalogMappingResources(CatalogServer server)    {
        // The server is only stored here; its service data path is read later, each time a
        // directory is needed.
        this.server = server;
        colorUtil = new ColorUtil();
    }

    /**
     * Returns null on any failure, after logging it. Callers in this class check the result for
     * null before reading its type.
     */
    private static Project createProject(ProjectDeclaration dec)    {
        try {
            ServerProject sp = new ServerProject(dec,null,null);
            Project project = sp.getProject();
            return project;
        } catch (Exception ex) {
            Message.printError("CatalogMappingResources", ex, "Error while get project");
            return null;
        }
    }

    /**
     * Builds parent/name and throws IllegalArgumentException unless the canonical child path lies
     * strictly below the canonical parent path. For parent /data, name "../x" resolves to /x,
     * which does not start with "/data/", so it is rejected; name "a" gives /data/a and passes. An
     * empty name or "." resolves to /data itself, which also lacks the prefix and is rejected.
     */
    private static File resolveChild(File parent, String name)	{
        File child = new File(parent, name);
        try {
            String base = parent.getCanonicalPath();
            String path = child.getCanonicalPath();
            // The trailing separator keeps a sibling such as /data2 from matching the parent
            // /data. A parent that already ends in a separator, such as a filesystem root, is used
            // as it is, so no doubled separator appears.
            String prefix = base.endsWith(File.separator) ? base : base + File.separator;
            if(!path.startsWith(prefix))	{
                throw new IllegalArgumentException("Invalid name '"+name+"'");
            }
        }
        catch(IOException ex)	{
            throw new IllegalArgumentException("Invalid name '"+name+"'", ex);
        }
        // The child is returned as built from parent and name, not in its canonical form.
        return child;
    }

    /**
     * Returns the catalog type directory and creates it if it is missing. mkdir makes only this
     * last level, so the service data path must already exist for the creation to work.
     */
    private File getCatalogTypeDirectory(String catalogType)	{
        File catalogtype_dir;
        File service_dir = server.getServiceDataPath();
        catalogtype_dir = resolveChild(service_dir,catalogType);
        if(!catalogtype_dir.exists())	{
            catalogtype_dir.mkdir();
        }
        return catalogtype_dir;
    }
    
    /**
     * Returns the declaration's run directory, creating the catalog type, runs and run directories
     * in that order. The order matters because each mkdir makes only one level.
     */
    private File getRunDirectory(String catalogType, ProjectDeclaration dec)    {
        File catalogtype_dir = getCatalogTypeDirectory(catalogType);
        
        File runs_dir;
        // "runs" is a fixed name, so unlike the catalog type and the declaration name it does not
        // need to pass resolveChild.
        runs_dir = new File(catalogtype_dir,"runs");
        if(!runs_dir.exists())	{
            runs_dir.mkdir();
        }

        String name = dec.getName();
        File run_dir = resolveChild(runs_dir,name);
        if(!run_dir.exists())        {
            Message.print("CatalogMappingResources","Create Mapping Resource directory with name '"+name+"'");
            run_dir.mkdir();
        }
        return run_dir;
    }

    /**
     * Works in two phases. The first phase finds out, without creating any directory, whether a
     * record already exists, and either loads it or builds a new available one with a fresh color.
     * The second phase creates the directories, copies the project's files into the run directory
     * and writes the record. The returned object is the one from the first phase.
     */
    private ContentMappingResourceObject prepareMappingResource(String catalogType,Project project) throws Exception    {

        ProjectDeclaration project_dec = project.getDeclaration();
        String mapping_resource_id = project_dec.getName();
        ContentMappingResourceObject content = null;
        if(true)        {
            // check whether there is an old configuration from disk (without creating directories)
            File run_dir = null;
            // An invalid catalog type throws here, before anything has been created on disk.
            File catalogtype_dir = resolveChild(server.getServiceDataPath(),catalogType);
            if(catalogtype_dir.exists())	{
                File runs_dir;
                runs_dir = new File(catalogtype_dir,"runs");
                if(runs_dir.exists())       {
                    File candidate = resolveChild(runs_dir,mapping_resource_id);
                    if(candidate.exists())  {
                        run_dir = candidate;
                    }
                }
            }

            // No run directory exists yet, so nothing can be loaded; the new object is marked
            // available because a live project was passed in.
            if(run_dir==null)       {
                // no configuration exists
                String color = colorUtil.getNewColor();
                content = new ContentMappingResourceObject(project_dec,color);
                content.setAvailable(true);
            }
            else    {
                // a configuration was found
                content = loadContentObject(project_dec,run_dir,colorUtil);
            }
        }
        // Any exception in this phase is logged and swallowed, so the caller still gets the
        // content object even if a copy or the final write failed.
        if(true)        {
            // save content
            try {
                Message.print("CatalogMappingResources", "Add Mapping Resource content");

                // Only now are the directories created, through getRunDirectory.
                File run_dir = getRunDirectory(catalogType,project_dec);

                if(true)        {
                    // save the envelopes
                    if(true)        {
                        I_DataSet envelope_dataset;
                        // The dataset name is used directly as the source file path.
                        envelope_dataset = project.getDefaultEnvelopeDataSet();
                        if(envelope_dataset!=null)      {
                            Message.print("CatalogMappingResources","Copy evelope dataset : "+envelope_dataset.getDataSetName());
                            String ovf_file = envelope_dataset.getDataSetName();
                            File source_file = new File(ovf_file);
                            // The fixed target names envelope.ovf, display_envelope.ovf and
                            // trajectory_simplified.ovt are the names that loadEnvelopes and
                            // loadTrajectory later open in the run directory.
                            File target_file = new File(run_dir,"envelope.ovf");
                            Files.copyFile(source_file, target_file, null);

                            if(true)        {
                                File source_order_file;
                                // The companion file is derived from the source path by
                                // Files.replaceExtension with "ord". It is copied only if it
                                // exists, to a target name derived the same way, so it keeps the
                                // same base name as the copied dataset.
                                source_order_file = new File(Files.replaceExtension(source_file.getPath(),"ord"));
                                if(source_order_file.exists())      {
                                    File target_order_file = new File(Files.replaceExtension(target_file.getPath(), "ord"));
                                    Files.copyFile(source_order_file,target_order_file,null);
                                }
                            }
                        }
                    }

                    if(true)        {
                        // The display envelope is optional; without one, loadEnvelopes falls back
                        // to the area of envelope.ovf.
                        String ovf_display_file_name = Project.getExistingDisplayEnvelopeFile(project.getProjectFileName());
                        if(ovf_display_file_name!=null)     {
                            Message.print("CatalogMappingResources", "Copy display envelope file : "+ovf_display_file_name);
                            File source_file = new File(ovf_display_file_name);
                            File target_file = new File(run_dir,"display_envelope.ovf");
                            Files.copyFile(source_file, target_file, null);

                            if(true)        {
                                File source_order_file;
                                source_order_file = new File(Files.replaceExtension(source_file.getPath(),"ord"));
                                if(source_order_file.exists())      {
                                    File target_order_file = new File(Files.replaceExtension(target_file.getPath(), "ord"));
                                    Files.copyFile(source_order_file,target_order_file,null);
                                }
                            }
                        }
                    }

                    if(true)        {
                        File source_file = project.getSimplifiedTrajectoryFile();
                        // The file may be null as well as missing, so both conditions are checked
                        // before copying.
                        if(source_file!=null && source_file.exists())     {
                            Message.print("CatalogMappingResources", "Copy simplified trajectory file : "+source_file.getPath());
                            File target_file = new File(run_dir,"trajectory_simplified.ovt");
                            Files.copyFile(source_file, target_file, null);

                            if(true)        {
                                File source_order_file;
                                source_order_file = new File(Files.replaceExtension(source_file.getPath(),"ord"));
                                if(source_order_file.exists())      {
                                    File target_order_file = new File(Files.replaceExtension(target_file.getPath(), "ord"));
                                    Files.copyFile(source_order_file,target_order_file,null);
                                }
                            }
                        }
                    }
                }

                // save meta-data
                if(true)        {
                    String properties_file_name = project.getProjectFileName();
                    File meta_data_config;
                    // A null result means the project has no metadata configuration, and nothing
                    // is copied. Otherwise the copy goes to the run directory's metadata file,
                    // which loadMetaDataConfiguration reads and saveMetaDataProperties rewrites.
                    meta_data_config = MappingUtil.getMetaDataConfigurationFile(properties_file_name);
                    if(meta_data_config!=null)  {
                        File target_file = MappingUtil.getMetaDataFile3(run_dir);
                        Files.copyFile(meta_data_config, target_file, null);
                    }
                }

                // save log-file
                if(true)        {
                    // The log goes to the same location in the run directory that loadLogObject
                    // tries first. The record itself is written after all the copies.
                    File log_file = AccessLog.getLogFile(project.getProjectDirectory());
                    if(log_file.exists())       {
                        File target_log_file = AccessLog.getLogFile(run_dir);
                        Files.copyFile(log_file, target_log_file, null);
                    }
                }

                // save content
                saveContentObject(run_dir,content);
            }
            catch(Exception ex)     {
                // The failure is only logged; the record may not have been written even though the
                // method returns normally.
                Message.printError("CatalogMappingResources",ex,"Error while add Mapping Resource content");
            }

        }

        return content;
    }

    /**
     * Turns the whole object into one data key through DataKeyWriter, named "Configuration", and
     * writes that single key to the content file. The store instance is chosen from the file's
     * name.
     */
    private static void saveContentObject(File run_dir,ContentMappingResourceObject content) throws Exception    {
            File content_file = CatalogService.getContentFile(run_dir);

            DataKey content_dk = DataKeyWriter.getProperties(content);
            // The name matches the wrapper key that loadContentObject builds before reading the
            // stored children back.
            content_dk.setName("Configuration");
            DataKeyStore store = DataKeyStore.getWriteInstance(content_file.getName());
            store.writeToFile(content_file.getPath(),"Catalog Content Mapping Resource",
                    new DataKey[]{content_dk});
    }

    /**
     * Reads the whole file into memory and parses it with a store chosen from the file name. Any
     * failure while reading or parsing returns null, which loadContentObject takes as a corrupt
     * file.
     */
    private static DataKey[] readDataKeys(File content_file)    {
        DataKey[] entries = null;
        ByteArrayInputStream bais = null;
        try {
            byte[] data = FileSystem.readFile(content_file.getPath());
            bais = new ByteArrayInputStream(data);
            DataKeyStore store = DataKeyStore.getReadInstance(content_file.getName());
            entries = store.readFromStream(bais,content_file.getPath());
            // Setting the stream to null after closing it keeps the catch block from closing it a
            // second time.
            bais.close();
            bais = null;
        }
        catch(Exception ex)     {
            entries = null;
            if(bais!=null)  {
                try {
                    bais.close();
                    bais = null;
                }
                catch(IOException exc)  {
                    exc.printStackTrace();;
                }
            }
        }
        return entries;
    }

    /**
     * When the content file exists and parses, rebuilds the object from it. When the file does not
     * exist, builds a fresh object with a new color; that object is not saved here and is not
     * marked available, unlike the one in prepareMappingResource. It returns null only when a
     * corrupt file was successfully deleted, and every caller replaces that null with a new
     * object.
     */
    private static ContentMappingResourceObject loadContentObject(ProjectDeclaration declaration,File run_dir,ColorUtil colorUtil) throws Exception	{
            ContentMappingResourceObject content = null;
            File content_file = CatalogService.getContentFile(run_dir);
            if(content_file.exists())   {
                // An empty wrapper named "Configuration" receives the stored keys as children,
                // which mirrors the single key that saveContentObject writes.
                DataKey controller_dk = new DataKey("Configuration","");
                DataKey[] content_dks = readDataKeys(content_file);
                if(content_dks==null)       {
                    // the content file is corrupt --> delete it from disk
                    String fn = content_file.getPath();
                    Message.printWarning("CatalogMappingResources","The mapping-resource-content is corrupt --> delete "+fn);
                    // The path is released from FileMonitor before the delete is attempted.
                    FileMonitor.releaseFile(fn);
                    boolean delete_complete = FileSystem.deleteFile(fn);
                    Message.print("CatalogMappingResources","Deleted? "+delete_complete);
                    if(delete_complete) {
                        return null;
                    }
                }
                controller_dk.addChildren(content_dks);
                // DataKeyReader builds the object from the class name passed to it, so the stored
                // keys must match ContentMappingResourceObject.
                content = (ContentMappingResourceObject)DataKeyReader.create(controller_dk,ContentMappingResourceObject.class.getCanonicalName());
                // getExistingDeclarations passes null here, which keeps the declaration that was
                // stored in the file.
                if(declaration!=null)       {
                    // set the declaration with the one which is passed in
                    // this ensures that the description is set correctly
                    content.setDeclaration(declaration);
                }
            }
            if(content==null)	{
                String color = colorUtil.getNewColor();
                content = new ContentMappingResourceObject(declaration,color);
            }
            return content;

    }

    /**
     * Refreshes the on-disk copies only for a local project whose project file exists. A project
     * that cannot be opened or is of another type leaves the disk untouched, and
     * prepareMappingResource's result is discarded.
     */
    public final void updateContent(UpdateContentRequest request) throws Exception {
        ProjectDeclaration declaration = request.getDeclaration();
        Message.print("CatalogMappingResources","Name : "+declaration.getName());
        Project project = createProject(declaration);
        ProjectType stype = project!=null ? project.getType() : null;
        // A null type fails instanceof, which covers the case where the project could not be
        // opened. The cast to Object makes the check legal Java whatever the static relation
        // between ProjectType and LocalProject is.
        if((Object)stype instanceof LocalProject)	{
            String project_file = declaration.getProjectFile();
            if(new File(project_file).exists())       {
                prepareMappingResource(request.getCatalogType(),project);
            }
        }
    }

    /**
     * Does the same refresh as updateContent but skips the local-project check: any project that
     * can be opened is copied. The project file is checked for existence before the project is
     * opened.
     */
    public final void updatingMappingResourceContent(String catalogType,ProjectDeclaration declaration) throws Exception {
        Message.print("CatalogMappingResources","We try updating the mapping resource content");
        String project_file = declaration.getProjectFile();
        if(new File(project_file).exists()) {
            Project project = createProject(declaration);
            if(project!=null)   {
                prepareMappingResource(catalogType, project);
            }
        }
    }

    /**
     * Also runs when the project cannot be opened, so the archive flag can still be set for a
     * record whose project is gone. Non-local projects are ignored.
     */
    public final void updateArchive(UpdateArchiveRequest request) throws Exception {
        ProjectDeclaration declaration = request.getDeclaration();
        Message.print("CatalogMappingResources","Name : "+declaration.getName());
        Project project = createProject(declaration);
        ProjectType stype = project!=null ? project.getType() : null;
        if(project==null || (Object)stype instanceof LocalProject)	{
            String catalogType = request.getCatalogType();
            // Creates the run directory if needed, so a missing record is written fresh, with only
            // its archive flag set from the request.
            File content_dir = getRunDirectory(catalogType,declaration);
            ContentMappingResourceObject content = loadContentObject(declaration,content_dir,colorUtil);
            // Null here only means a corrupt file was just deleted, and a new object takes its
            // place.
            if(content==null)   {
                content = new ContentMappingResourceObject(declaration,colorUtil.getNewColor());
            }
            content.setArchive(request.isArchive());

            saveContentObject(content_dir,content);
        }
    }    

    /**
     * Uses the same gate as updateArchive. The stored color is replaced by the one in the request.
     */
    public final void updateColor(UpdateColorRequest request) throws Exception {
        ProjectDeclaration declaration = request.getDeclaration();
        Message.print("CatalogMappingResources","Name : "+declaration.getName());
        Project project = createProject(declaration);
        ProjectType stype = project!=null ? project.getType() : null;
        if(project==null || (Object)stype instanceof LocalProject)	{
            String catalogType = request.getCatalogType();
            File content_dir = getRunDirectory(catalogType,declaration);
            ContentMappingResourceObject content = loadContentObject(declaration,content_dir,colorUtil);
            if(content==null)   {
                // A replacement object starts with the requested color; setColor below sets the
                // same value again, so both paths end alike.
                content = new ContentMappingResourceObject(declaration,request.getColor());
            }
            content.setColor(request.getColor());
            saveContentObject(content_dir,content);
        }
    }

    /**
     * Takes the first object of model 1 and returns it with the dataset's CRS attached, but only
     * if that object is a SpatialArea. It returns null if the CRS, the model, any object or the
     * spatial object is missing, or if the object has another type.
     */
    private static CRSSpatialObject readAreaEnvelope(I_DataSet dataset) throws Exception    {
        String crs = dataset.getDataSetDescription().getCRS();
        if(crs==null)   {
            // crs needed
            return null;
        }
        Model area_model = dataset.getModel(1L);
        if(area_model==null)  {
            return null;
        }
        else if(area_model.getObjectCount()==0) {
            return null;
        }
        SpatialInformationObject info_object = area_model.getObject(0);
        if(info_object==null) {
            return null;
        }
        SpatialObject area_object = info_object.getSpatialObject();
        if(area_object==null || (area_object instanceof SpatialArea==false)) {
            return null;
        }
        SpatialArea area = (SpatialArea)area_object;
        CRSSpatialObject so = new CRSSpatialObject(crs,area);
        return so;
    }

    /**
     * Fills in two envelopes from the copies in the run directory and never creates a directory.
     * The bounds envelope comes from the bounds of envelope.ovf when a CRS exists and the bounds
     * are valid. The area envelope prefers display_envelope.ovf and falls back to the first area
     * of envelope.ovf.
     */
    private static void loadEnvelopes(I_OrbitClient browser,ContentMappingResourceObject content,File content_dir) throws Exception    {

        boolean envelopes_found = false;

        if(!content_dir.exists()) {
            return;
        }

        if(true)        {
            // read the data-set bounds and the EPSG-code from the dataset

            // read envelope
            File envelope_dataset_file = new File(content_dir,"envelope.ovf");
            // Without envelope.ovf nothing is read at all, even if display_envelope.ovf is
            // present.
            if(!envelope_dataset_file.exists())      {
                return;
            }
            I_DataSet envelope_dataset = browser.openDataSet(envelope_dataset_file.getPath());
            if(envelope_dataset==null)      {
                return;
            }

            String crs = envelope_dataset.getDataSetDescription().getCRS();
            CRSSpatialBounds crs_bounds = null;
            if(crs!=null)       {
                SpatialBounds bounds = envelope_dataset.getBounds();
                if(bounds!=null && bounds.isValid())   {
                    crs_bounds = new CRSSpatialBounds(crs,bounds);
                }
            }

            if(crs_bounds!=null)        {
                content.setBoundsEnvelope(crs_bounds);
            }
            
            if(true)        {
                // read the area bounds
                File display_dataset_file = new File(content_dir,"display_envelope.ovf");
                if(display_dataset_file.exists())      {
                    I_DataSet display_dataset = browser.openDataSet(display_dataset_file.getPath());
                    if(display_dataset!=null)      {
                        CRSSpatialObject so = readAreaEnvelope(display_dataset);
                        if(so!=null)  {
                            envelopes_found = true;
                            content.setAreaEnvelope(so);
                        }
                        // The display dataset is closed by its path, and only when it was opened.
                        browser.closeDataSet(display_dataset_file.getPath());
                    }
                }
            }

            // Only reached when the display file was missing, could not be opened, or held no
            // area.
            if(!envelopes_found) {
                // fall back to the area of the envelope dataset
                CRSSpatialObject so = readAreaEnvelope(envelope_dataset);
                if(so!=null)  {
                    envelopes_found = true;
                    content.setAreaEnvelope(so);
                }
            }

            // The envelope dataset stays open until here because the fallback above still reads
            // from it.
            browser.closeDataSet(envelope_dataset_file.getPath());
        }
    }
    
    /**
     * Wraps every object of model 1 with the dataset's CRS and does not filter by type, unlike
     * readAreaEnvelope. A model with no objects gives an empty list; only a missing CRS or model
     * gives null.
     */
    private static ObjectTrajectoryList readTrajectories(I_DataSet trajectory_dataset) throws Exception   {
        String crs = trajectory_dataset.getDataSetDescription().getCRS();
        if(crs==null)   {
            return null;
        }
        Model trajectory_model = trajectory_dataset.getModel(1L);
        if(trajectory_model==null)   {
            return null;
        }
        ObjectTrajectoryList list = new ObjectTrajectoryList();
        for(int i=0;i<trajectory_model.getObjectCount();i++) {
            SpatialInformationObject so = trajectory_model.getObject(i);
            SpatialObject trajectory_object = so.getSpatialObject();
            CRSSpatialObject crs_object = new CRSSpatialObject(crs,trajectory_object);
            list.addObjectTrajectory(crs_object);
        }
        return list;
    }

    /**
     * Reads trajectory_simplified.ovt from the run directory and never creates a directory.
     */
    private static void loadTrajectory(I_OrbitClient browser,ContentMappingResourceObject content,File content_dir) throws Exception    {
        
        if(!content_dir.exists()) {
            return;
        }

        // read the trajectories and the EPSG-code from the dataset
        if(true)        {
            File trajectory_dataset_file = new File(content_dir,"trajectory_simplified.ovt");
            if(!trajectory_dataset_file.exists())      {
                return;
            }
            I_DataSet trajectory_dataset = browser.openDataSet(trajectory_dataset_file.getPath());
            if(trajectory_dataset==null)      {
                return;
            }
            
            // A null list leaves whatever trajectory list the content object already had.
            ObjectTrajectoryList list = readTrajectories(trajectory_dataset);
            if(list!=null) {
                content.setObjectTrajectoryList(list);
            }
            
            browser.closeDataSet(trajectory_dataset_file.getPath());
        }
    }

    /**
     * Prefers the log configuration copied into the run directory and falls back to the project
     * directory only when a project is given. Callers pass null for archived and orphaned records,
     * so for those only the copied log counts.
     */
    private static void loadLogObject(Project project,ContentMappingResourceObject content,File content_dir) throws Exception    {
        File log_file = AccessLog.getLogFile(content_dir);
        LogObject log_object = AccessLog.readLogConfiguration(log_file);
        if(log_object!=null)    {
            content.setLogObject(log_object);
        }
        else if(project!=null)    {
            log_object = MappingUtil.readLogObject(project.getProjectDirectory());
            if(log_object==null)  {
                return;
            }
            content.setLogObject(log_object);
        }
    }

    /**
     * Loads the metadata configuration only from the run directory's metadata file; if that file
     * is missing, the content object is left unchanged.
     */
    private static void loadMetaDataConfiguration(ContentMappingResourceObject content,File content_dir) throws Exception    {

        if(!content_dir.exists()) {
            return;
        }

        File meta_data_config_file = MappingUtil.getMetaDataFile3(content_dir);
        File source_file = null;
        if(meta_data_config_file.exists())      {
            source_file = meta_data_config_file;
        }
        else	{
            return;
        }
        MetaDataConfigurationList list = MappingUtil.getMetaDataConfigurationList(source_file);
        if(list!=null)  {
            content.setMetaDataConfigurationList(list);
        }
    }



    /**
     * Pushes the project's current tags and metadata properties into the content object and writes
     * the metadata configuration list to the run directory. The file is written even when the
     * project has no metadata properties.
     */
    private static void saveMetaDataProperties(ContentMappingResourceObject content,String project_file,File content_dir) throws Exception {
        if(content==null)   {
            return;
        }

        if(true)        {
            InfoObject info_object = content.getInfoObject();
            if(info_object!=null)   {
                // set tags
                String tags = DataSetTags.getTags(project_file);
                Message.print("CatalogMappingResources","Save tags = "+tags);
                info_object.setTags(tags);
            }
        }

        MetaDataConfigurationList list;
        list = content.getMetaDataConfigurationList();
        if(list==null)      {
            // A new empty list is used for writing only; it is not attached to the content object.
            list = new MetaDataConfigurationList();
        }

        if(true)        {
            // save the metadata
            Properties meta_data_properties;
            meta_data_properties = MappingUtil.getMetadataProperties(project_file);
            if(meta_data_properties!=null)  {
                Message.print("CatalogMappingResources","Save metadata = "+meta_data_properties);
                MappingUtil.copyMetadataProperties(list,meta_data_properties);
            }
        }

        if(true)        {
            // save the configuration of the metadata
            File meta_data_config_file = MappingUtil.getMetaDataFile3(content_dir);
            // This rewrites the file that loadMetaDataConfiguration read just before, in
            // getContent.
            MappingUtil.saveMetaDataConfiguration(meta_data_config_file, list);
        }
    }

    /**
     * Handles one declaration in this order. An archived record is only read and filled in, with
     * no project opened and nothing saved. With an existing project file, a local project's record
     * is loaded or prepared, marked available, saved, filled in and has its metadata synced.
     * Without a project file, an existing record is marked unavailable and saved. Otherwise a
     * fresh record is saved. A project that is not local gives a reply with null content.
     */
    public final GetContentReply getContent(I_OrbitClient browser, GetContentRequest request) throws Exception    {

        String catalogType = request.getCatalogType();
        ProjectDeclaration project_dec = request.getDeclaration();

        Message.print("CatalogMappingResources","Name : "+project_dec.getName());

        // The run directory is created even though the request only reads.
        File run_dir = getRunDirectory(catalogType,project_dec);
        ContentMappingResourceObject content;

        // Assigns and tests in one step; a non-null value means an archived record was found.
        if((content = loadArchivedContent(run_dir,project_dec))!=null) {
            // we have loaded an archived mapping resource (we do not do more things now)
            Message.print("CatalogMappingResources","Mapping Resource archived : "+content.getName());
            loadEnvelopes(browser,content,run_dir);
            loadTrajectory(browser,content,run_dir);
            loadMetaDataConfiguration(content, run_dir);
            // Passing a null project means only the log copied into the run directory is used.
            loadLogObject(null,content,run_dir);
            return new GetContentReply(content,null,null);
        }

        String project_file = project_dec.getProjectFile();
        if(new File(project_file).exists())       {
                // ordinary case

            Message.print("CatalogMappingResources", "Mapping-project-file exists");

            Project project = createProject(project_dec);

            // Opening the project failed after its file was found, so a fresh record with a new
            // color is saved and returned.
            if(project==null)       {
                // we handle the situation that something terrible happens while trying to restore the project
                // we need a better solution
                Message.printError("CatalogMappingResources", "Unexpected problem");
                String color = colorUtil.getNewColor();
                content = new ContentMappingResourceObject(project_dec,color);
                saveContentObject(run_dir,content);
                return new GetContentReply(content,null,null);
            }

            ProjectType stype = project.getType();
            if((Object)stype instanceof LocalProject)	{

                if(CatalogService.getContentFile(run_dir).exists())	{
                    
                    content = loadContentObject(project_dec,run_dir,colorUtil);
                    content.setAvailable(true);
                    // The save comes before the envelope, trajectory, metadata and log steps, and
                    // no second save follows them.
                    saveContentObject(run_dir, content);
                    loadEnvelopes(browser, content, run_dir);
                    loadTrajectory(browser, content, run_dir);
                    loadMetaDataConfiguration(content, run_dir);
                    // Syncing the metadata after loading rewrites the metadata file; the list
                    // already on the content object is the one read just before.
                    saveMetaDataProperties(content, project_file, run_dir);
                    loadLogObject(project, content, run_dir);

                    return new GetContentReply(content,null,null);
                }
                else	{
                    // prepareMappingResource has already written the record; it is saved again
                    // after setAvailable because a loaded record may not have been marked
                    // available.
                    content = prepareMappingResource(catalogType,project);
                    content.setAvailable(true);
                    saveContentObject(run_dir,content);
                    loadEnvelopes(browser,content,run_dir);
                    loadTrajectory(browser,content,run_dir);
                    loadMetaDataConfiguration(content,run_dir);
                    saveMetaDataProperties(content,project_file,run_dir);
                    loadLogObject(project, content, run_dir);

                    return new GetContentReply(content,null,null);
                }
            }
            // The project file exists but the project is not local: the reply carries no content.
            return new GetContentReply(null,null,null);
        }
        else	{

            Message.print("CatalogMappingResources", "Mapping-project-file not exists");

                // there is no project file (but possibly a old configuration)

                // try checking whether there is a old configuration
            if(CatalogService.getContentFile(run_dir).exists())	{

                content = loadContentObject(project_dec,run_dir,colorUtil);
                // The record is kept but marked unavailable because its project file no longer
                // exists.
                content.setAvailable(false);
                saveContentObject(run_dir, content);
                loadEnvelopes(browser, content, run_dir);
                loadTrajectory(browser, content, run_dir);
                loadMetaDataConfiguration(content, run_dir);
                loadLogObject(null, content, run_dir);

                return new GetContentReply(content,null,null);
            }
        }

        // Reached only when neither the project file nor a record exists.
        String color = colorUtil.getNewColor();
        content = new ContentMappingResourceObject(project_dec,color);
        saveContentObject(run_dir,content);
        return new GetContentReply(content,null,null);
    }

    /**
     * Returns a record only if the content file exists, parses and carries the archive flag. The
     * existence check matters because loadContentObject would otherwise return a fresh object.
     */
    private ContentMappingResourceObject loadArchivedContent(File content_dir,ProjectDeclaration project_dec) throws Exception {

        // there is an old configuration disponible
        if(CatalogService.getContentFile(content_dir).exists())	{

            ContentMappingResourceObject content = loadContentObject(project_dec,content_dir,colorUtil);
            if(content!=null)   {
                if(content.isArchive())	{
                    // configuration found
                    return content;
                }
            }
        }
        return null;
    }

    /**
     * A lighter version of getContents: for each declaration it loads or builds the record and
     * adds the metadata configuration and the copied log. It opens no project or dataset, does not
     * change the availability flag and saves nothing, though it does create the run directories.
     */
    public final GetContentsReply getFastContents(I_OrbitClient browser, GetContentsRequest request) throws Exception    {

        ContentMappingResourceList content_list = new ContentMappingResourceList();
        
        String catalogType = request.getCatalogType();

        Message.print("CatalogMappingResources","Catalog type : "+catalogType);

        ProjectDeclaration[] project_decs = request.getDeclarationList().getDeclarations();
        
        Message.print("CatalogMappingResources","Number of declarations (fast mode) : "+project_decs.length);

        File catalogtype_dir = getCatalogTypeDirectory(catalogType);
        
        File runs_dir = new File(catalogtype_dir,"runs");
        if(!runs_dir.exists())	{
            runs_dir.mkdir();
        }

        for(int i = 0;i<project_decs.length;i++)	{
            ProjectDeclaration project_dec = project_decs[i];

            // Each declaration name is checked against the runs directory before its directory is
            // created.
            File run_dir = resolveChild(runs_dir,project_dec.getName());
            if(!run_dir.exists())	{
                run_dir.mkdir();
            }

            ContentMappingResourceObject content = loadContentObject(project_dec, run_dir, colorUtil);
            // Null means a corrupt file was just deleted; the new object is used for this reply
            // only and is not written to disk.
            if(content==null)   {
                content = new ContentMappingResourceObject(project_dec,colorUtil.getNewColor());
            }
            loadMetaDataConfiguration(content, run_dir);

            loadLogObject(null, content, run_dir);
            
            content_list.setContent(content);
        }

        Message.print("CatalogMappingResources","Mapping Resource list : "+content_list.getContents().length);
        GetContentsReply reply = new GetContentsReply(content_list,null,null);
        return reply;
    }

    /**
     * Applies getContent's decision to each declaration and collects the results, with three
     * differences: metadata properties are not synced back to disk, a corrupt record is replaced
     * by a prepared or fresh one, and a project that is not local or cannot be opened adds nothing
     * to the list for that declaration.
     */
    public final GetContentsReply getContents(I_OrbitClient browser, GetContentsRequest request) throws Exception    {

        ContentMappingResourceList content_list = new ContentMappingResourceList();
        
        String catalogType = request.getCatalogType();

        ProjectDeclaration[] project_decs = request.getDeclarationList().getDeclarations();

        for(int i = 0;i<project_decs.length;i++)	{
            ProjectDeclaration project_dec = project_decs[i];

            Message.print("CatalogMappingResources","Name : "+project_dec.getName());

            File run_dir = getRunDirectory(catalogType,project_dec);
            ContentMappingResourceObject content;

            // An archived record skips every project check and goes straight into the list.
            if((content = loadArchivedContent(run_dir,project_dec))!=null) {
                // we have loaded an archived mapping resource (we do not do more things now)
                Message.print("CatalogMappingResources","Mapping Resource archived : "+content.getName());
                loadEnvelopes(browser,content,run_dir);
                loadTrajectory(browser,content,run_dir);
                loadMetaDataConfiguration(content, run_dir);
                loadLogObject(null, content, run_dir);
                content_list.setContent(content);
                continue;
            }

            String project_file = project_dec.getProjectFile();
            if(new File(project_file).exists())       {
                    // ordinary case

                Message.print("CatalogMappingResources", "Mapping-project-file exists");

                Project project = createProject(project_dec);
                ProjectType stype = project!=null ? project.getType() : null;
                // A null type, which means the project could not be opened, fails this check, so
                // that declaration is left out of the reply.
                if((Object)stype instanceof LocalProject)	{

                    if(CatalogService.getContentFile(run_dir).exists())	{

                        content = loadContentObject(project_dec,run_dir,colorUtil);
                        // Null means the corrupt record was deleted, so a new record is prepared
                        // from the project as if none had existed.
                        if(content!=null)   {
                            content.setAvailable(true);
                            saveContentObject(run_dir, content);
                            loadEnvelopes(browser, content, run_dir);
                            loadTrajectory(browser, content, run_dir);
                            loadMetaDataConfiguration(content, run_dir);
                            loadLogObject(project, content, run_dir);
                            content_list.setContent(content);
                        }
                        else    {
                            // prepare new mapping resource
                            content = prepareMappingResource(catalogType,project);                                
                            content.setAvailable(true);
                            saveContentObject(run_dir,content);
                            loadEnvelopes(browser,content,run_dir);
                            loadTrajectory(browser,content,run_dir);
                            loadMetaDataConfiguration(content,run_dir);
                            loadLogObject(project, content, run_dir);
                            content_list.setContent(content);
                        }                            
                    }
                    else	{
                        // prepare a new mapping resource
                        content = prepareMappingResource(catalogType,project);
                        content.setAvailable(true);
                        saveContentObject(run_dir,content);
                        loadEnvelopes(browser,content,run_dir);
                        loadTrajectory(browser,content,run_dir);
                        loadMetaDataConfiguration(content,run_dir);
                        loadLogObject(project, content, run_dir);
                        content_list.setContent(content);
                    }
                }											
            }
            else	{

                Message.print("CatalogMappingResources", "Mapping-project-file not exists");

                    // there is no project file (but possibly a old configuration)

                    // try checking whether there is a old configuration
                if(CatalogService.getContentFile(run_dir).exists())	{

                    content = loadContentObject(project_dec,run_dir,colorUtil);
                    // A corrupt record whose project file is gone cannot be prepared again, so a
                    // fresh record with a new color is saved instead.
                    if(content!=null)       {
                        content.setAvailable(false);
                        saveContentObject(run_dir, content);
                        loadEnvelopes(browser, content, run_dir);
                        loadTrajectory(browser, content, run_dir);
                        loadMetaDataConfiguration(content, run_dir);
                        loadLogObject(null, content, run_dir);
                        content_list.setContent(content);
                    }
                    else    {
                        String color = colorUtil.getNewColor();
                        content = new ContentMappingResourceObject(project_dec,color);
                        saveContentObject(run_dir,content);
                        content_list.setContent(content);
                    }                        
                }
                else    {
                    // Neither the project file nor a record exists, so a fresh record is saved and
                    // listed.
                    String color = colorUtil.getNewColor();
                    content = new ContentMappingResourceObject(project_dec,color);
                    saveContentObject(run_dir,content);
                    content_list.setContent(content);
                }

            }
        }
        
        GetContentsReply reply = new GetContentsReply(content_list,null,null);
        return reply;
    }

    /**
     * Deletes the run directory recursively without creating any directory on the way. Returns
     * "run" for every local project and for a project that cannot be opened, whether or not
     * something was deleted, and null for other project types.
     */
    public final String removeContent(RemoveContentRequest request) throws Exception    {

        ProjectDeclaration declaration = request.getDeclaration();
        Message.print("CatalogMappingResources","Name : "+declaration.getName());
        Project project = createProject(declaration);
        ProjectType stype = project!=null ? project.getType() : null;
        // Uses the same gate as updateArchive: records of local projects and of projects that can
        // no longer be opened may be removed.
        if(project==null || (Object)stype instanceof LocalProject)	{
            ProjectDeclaration mapping_resource_dec = declaration;
            String catalogType = request.getCatalogType();
            Message.print("CatalogMappingResources","Remove Mapping Resource content");

            File service_dir = this.server.getServiceDataPath();
            File catalogtype_dir = null;
            catalogtype_dir = resolveChild(service_dir,catalogType);
            if(!catalogtype_dir.exists())	{
                return "run";
            }

            File runs_dir = new File(catalogtype_dir,"runs");
            if(!runs_dir.exists())	{
                return "run";
            }

            // The declaration name is checked so the recursive delete stays below the runs
            // directory.
            File mappingresource_dir = resolveChild(runs_dir,mapping_resource_dec.getName());
            if(!mappingresource_dir.exists())	{
                return "run";
            }

            Files.deleteFile(mappingresource_dir, true);
            return "run";
        }
        else	{
            return null;
        }
    }    
    
    /**
     * Collects the declarations that are not archived: those without a record, those whose corrupt
     * record was just deleted, and those whose archive flag is false. It creates a run directory
     * for every declaration it checks.
     */
    public final GetUnarchivedReply getUnarchived(GetUnarchivedRequest request) throws Exception    {

        DeclarationList list = request.getDeclarationList();
        ProjectDeclaration[] decs = list.getDeclarations();
        Message.print("CatalogMappingResources","Number of declarations : "+decs.length);

        DeclarationList unarchived_list = new DeclarationList();

        for(int i = 0;i<decs.length;i++)  {
            ProjectDeclaration project_declaration = decs[i];
              
            File content_dir = getRunDirectory(request.getCatalogType(),project_declaration);
            // The starting value of true survives only when a record is loaded and carries the
            // archive flag.
            boolean archive = true;
            if(CatalogService.getContentFile(content_dir).exists())	{
                ContentMappingResourceObject content = loadContentObject(project_declaration,content_dir,colorUtil);
                if(content==null || !content.isArchive()) {
                    archive = false;
                }
            }
            else	{
                // without a content file the mapping resource is not archived
                archive = false;
            }
            if(archive==false)	{
                unarchived_list.setDeclaration(project_declaration);
            }
        }
        GetUnarchivedReply reply = new GetUnarchivedReply(unarchived_list);
        return reply;
    }

    /**
     * Rebuilds declarations from the directory names under runs. A directory with a record gives a
     * declaration only if the record holds a project file, and its properties are built from that
     * file. A directory without a record gives a declaration with empty properties. Plain files
     * are skipped.
     */
    public final GetDeclarationListReply getExistingDeclarations(GetDeclarationListRequest request) throws Exception        {

        DeclarationList declaration_list = new DeclarationList();

        String catalogType = request.getCatalogType();

        File catalogtype_dir = getCatalogTypeDirectory(catalogType);

        File runs_dir = new File(catalogtype_dir,"runs");
        if(!runs_dir.exists())	{
            runs_dir.mkdir();
        }
        
        File[] list = runs_dir.listFiles();
        for(int i = 0; i<list.length; i++)	{
            File run_dir = list[i];
            if(true)        {
                if(run_dir.isDirectory())	{
                    if(CatalogService.getContentFile(run_dir).exists())	{
                        // A null declaration keeps the one stored in the record, which is where
                        // the project file is read from.
                        ContentMappingResourceObject content = loadContentObject(null,run_dir,colorUtil);
                        String project_file = content!=null ? content.getProjectFile() : null;
                        if(project_file!=null)   {
                            Properties properties = ProjectDeclaration.createProperties(project_file);
                            // The declaration's name comes from the directory name, which is the
                            // name that getRunDirectory used to create it.
                            ProjectDeclaration declaration = new ProjectDeclaration(run_dir.getName(),properties);
                            declaration_list.setDeclaration(declaration);
                        }
                    }
                    else	{
                        ProjectDeclaration declaration = new ProjectDeclaration(run_dir.getName(),new Properties());
                        declaration_list.setDeclaration(declaration);
                    }
                }
            }
        }

        GetDeclarationListReply reply;
        reply = new GetDeclarationListReply(declaration_list);
        return reply;
    }
}
