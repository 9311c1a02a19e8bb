package com.torvibex.orbitx.publisher.generic;

import com.torvibex.mapping3d.model.resource.Resource;
import com.torvibex.mapping3d.session.ContextShareResource;
import com.torvibex.orbit.core.coordinate.CRSCoordinate;
import com.torvibex.orbit.core.dataset.DataSet;
import com.torvibex.orbit.core.geom.OLine3D;
import com.torvibex.orbit.core.geom.OPoint3D;
import com.torvibex.orbit.core.legend.Legend;
import com.torvibex.orbit.core.legend.LegendSetup;
import com.torvibex.orbit.core.model.definition.ModelDefinition;
import com.torvibex.orbit.core.object.DataSetObject;
import com.torvibex.orbit.core.object.spatial.CRSSpatialBounds;
import com.torvibex.orbit.core.object.spatial.SpatialBounds;
import com.torvibex.orbit.core.render.ParameterDescription;
import com.torvibex.orbit.core.render.ViewDefinition;
import com.torvibex.orbit.core.render.modifier.Modifier;
import com.torvibex.orbit.core.render.modifier.ModifierSet;
import com.torvibex.orbit.core.render.style.SymbolStyle;
import com.torvibex.orbit.core.render.symbol.SymbolLibrary;
import com.torvibex.orbit.core.rendergl.ViewRenderManager;
import com.torvibex.orbit.core.rendergl.geomodel.TextureModel;
import com.torvibex.orbit.core.rendergl.graphics.GLGraphics;
import com.torvibex.orbit.core.rendergl.vector.VectorDataModel;
import com.torvibex.orbit.core.rendergl.vector.VectorDataSet;
import com.torvibex.orbit.core.rendergl.vector.VectorRendering;
import com.torvibex.orbit.system.dataset.descriptor.classification.ClassificationClasses;
import com.torvibex.orbitx.pointcloud.model.StandardAttributes;
import com.torvibex.orbitx.pointcloud.rendergl.PointCloudLegend;
import com.torvibex.orbitx.publisher.dataset.MeshLayer;
import com.torvibex.orbitx.publisher.mobile.MobileProjectFactory;
import com.torvibex.orbitx.publisher.publics.DEMResource;
import com.torvibex.orbitx.publisher.publics.M3DResource;
import com.torvibex.orbitx.publisher.publics.M3DResourceView;
import com.torvibex.orbitx.publisher.publics.M3DView;
import com.torvibex.orbitx.publisher.publics.M3DWorkspace;
import com.torvibex.orbitx.publisher.publics.MeshResourceView;
import com.torvibex.orbitx.publisher.publics.SessionManager;
import com.torvibex.orbitx.publisher.publics.SymbolLibraryUtil;
import com.torvibex.orbitx.publisher.publics.TimePeriod;
import com.torvibex.orbitx.publisher.publics.model.ChangeEvent;
import com.torvibex.orbitx.publisher.publics.model.ElevationStyle;
import com.torvibex.orbitx.publisher.publics.model.StateWorkspace;
import com.torvibex.orbitx.publisher.publics.model.ViewMetadata;
import com.torvibex.orbitx.publisher.publics.model.workspace.LegendModifier;
import com.torvibex.orbitx.publisher.publics.model.workspace.LegendState;
import com.torvibex.orbitx.uif.viewer.MapViewer;
import com.torvibex.orbitx.uif.viewer.ViewerPropertyChangeListener;
import com.torvibex.tool.Colors;
import com.torvibex.tool.Images;
import com.torvibex.tool.Numbers;
import com.torvibex.tool.Strings;
import com.torvibex.tool.io.FileSystem;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.promise.APromise;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Properties;
import java.util.TreeMap;

/**
 * Adapts one stored resource to the viewer as either a DEM, a basemap or a generic project, but
 * never both DEM and basemap. It keeps one GenericResourceView per viewer id and listens to viewer
 * property changes. Legend states sent by the client are stored and replayed whenever a view
 * opens.
 */
public class GenericResource implements
        DEMResource, M3DResource,
        ViewerPropertyChangeListener {

    // =================================================================
    // Attributes.
    // =================================================================

    private static String logTag = "GenericResource";

    private SessionManager sessionManager;

    private String fileName;

    private Long resourceId;

    private Resource resource;

    /**
     * This is null for DEM resources, before open(), and for mobile basemaps whose ortho file is
     * missing. Methods that dereference it directly need an opened, non-DEM resource.
     */
    private GenericProject project;

    // The views holds all the views left opened for this resource.
    private TreeMap<String, GenericResourceView> views;

    // The model is only used when acting as dem.
    private TextureModel demModel;
    // Indicates if the resource has been opened.
    public boolean isOpen;
    // Indicates if the resource acts as basemap.
    public boolean isBasemap;
    // indicates if the resource acts as a dem.
    public boolean isDEM;

    // Determines if the basemap (if we have one) should be visible
    // in views using the 3D render mode.
    private boolean showBasemapOn3D = false;

    // State.
    private boolean vectorReferenceVisible = false;
    private boolean pointCloudReferenceVisible = false;
    private boolean imageReferenceVisible = false;
    private boolean meshReferenceVisible = false;
    private boolean useDEM = false;
    /**
     * These are the legend states last pushed by the client, and stay null until the client sets
     * one. updateVisibility touches a layer type only once both globalState and that type's state
     * are set.
     */
    private LegendState pointCloudState = null;
    private LegendState imageState = null;
    private LegendState vectorPointState = null;
    private LegendState vectorLineState = null;
    private LegendState vectorAreaState = null;
    private LegendState globalState = null;
    private LegendState meshState = null;

    private M3DWorkspace workspace;

    /**
     * The filter values are kept so that createView can apply them to views created later.
     */
    private TimePeriod timePeriod;

    private boolean timeFilterFlag;

    private String tagFilter;

    private boolean tagFilterFlag;

    /**
     * Builds the Resource locally, so open() never asks the session manager for it. The int id is
     * widened to a Long.
     */
    public static GenericResource createLocal(M3DWorkspace workspace, int resourceId, String fileName, boolean isBasemap, boolean isDEM){
        GenericResource r = new GenericResource(workspace, isBasemap, isDEM);
        r.resourceId = new Long(Numbers.intToLong(resourceId));
        r.fileName = fileName;
        r.resource = new Resource();
        r.resource.id = r.resourceId;
        r.resource.file = fileName;
        return r;
    }
    
    /**
     * fileName is preset, but the Resource is fetched by id in open(). If its storage type is
     * "contextshare", fileName is replaced there.
     */
    public static GenericResource createContextShare(M3DWorkspace workspace, int resourceId, String fileName, boolean isBasemap, boolean isDEM) {
        GenericResource r = new GenericResource(workspace, isBasemap, isDEM );
        r.resourceId = new Long(Numbers.intToLong(resourceId));
        r.fileName = fileName;
        return r;
    }

    /**
     * fileName is left null, so open() derives it from the resource.
     */
    public static GenericResource createFromResource(M3DWorkspace workspace, Resource r, boolean isBasemap, boolean isDEM){
        GenericResource res = new GenericResource(workspace, isBasemap, isDEM);
        res.resourceId = r.id;
        res.resource = r;
        return res;
    }

    /**
     * Both the Resource and fileName are resolved in open().
     */
    public static GenericResource createFromResourceId(M3DWorkspace workspace, int resourceId, boolean isBasemap, boolean isDEM){
        GenericResource r = new GenericResource(workspace, isBasemap, isDEM);
        r.resourceId = new Long(Numbers.intToLong(resourceId));
        return r;
    }

    /**
     * The id and the file come from the project's resource, so project.getResource() must be
     * non-null; open() then asks no session for them.
     */
    public static GenericResource createFromProject(M3DWorkspace workspace, GenericProject project, boolean isBasemap, boolean isDEM) {
        GenericResource resource = new GenericResource(workspace, isBasemap, isDEM);
        resource.project = project;
        resource.resource = project.getResource();
        resource.resourceId = project.getResource().id;
        resource.fileName = project.getResource().file;
        return resource;
    }

    private GenericResource(M3DWorkspace workspace, boolean isBasemap, boolean isDEM){
        this.workspace = workspace;
        // The GL driver opens a project without a workspace, and so without a server session.
        this.sessionManager = (workspace == null) ? null : workspace.getSessionManager();
        this.isBasemap = isBasemap;
        this.isDEM = isDEM;
        this.isOpen = false;
        views = new TreeMap<String, GenericResourceView>();
        // The flags are assigned before this check, but the exception aborts construction, so no
        // instance with both flags is returned.
        if(isBasemap && isDEM){
            throw new RuntimeException("A resource cannot be dem and basemap!");
        }
        // This is called for its side effect; the returned library is not kept.
        SymbolLibraryUtil.getDefaultSymbolLibrary();
    }

    public M3DWorkspace getWorkspace(){
        return workspace;
    }

    public GenericProject getProject(){
        return project;
    }

    /**
     * Gets the resource id.
     * @return a long identifier.
     */
    @Override
    public Long getResourceId(){
        return resourceId;
    }

    /**
     * Gets the resource name.
     * @return the name.
     */
    public String getResourceName(){
        return resource.name;
    }

    /**
     * Gets the locations that are used by the resource.
     * @return
     */
    @Override
    public ArrayList<String> getResourceLocations(){
        // Always one entry. This needs a non-null project.
        ArrayList<String> locations = new ArrayList<String>();
        locations.add(project.getLocation());
        return locations;
    }

    /**
     * Gets the filename of the top-level resource.
     * This can be the name of the resource as stored on server, or an absolute filename.
     * @return a filename.
     */
    @Override
    public String getResourceFileName() {
        return fileName;
    }

    /**
     * Gets the filename of the top-level dem resource.
     * This can be the name of the resource as stored on server, or an absolute filename.
     * @return a filename.
     */
    public String getDEMFileName(){
        return demModel == null ? null : demModel.getFileName();
    }

    /**
     * Photo resource tags are not supported by this resource.
     * @return always null.
     */
    @Override
    public ArrayList<String> getPhotoResourceTags(String tag, String value){
        return null;
    }

    /**
     * Returns null for DEM resources and before the project is opened.
     */
    @Override
    public ArrayList<String> getTags(String tagName, boolean ignoreCase, String[] specialValuesOrNull, boolean noEmpty){
        // Only applies for projects.
        if(project == null){
            return null;
        }
        return project.getTags(tagName, ignoreCase, specialValuesOrNull, noEmpty);
    }

    @Override
    public ArrayList<TimePeriod> getTimePeriods(boolean filterTags){
        // Only applies for projects.
        if(project == null){
            return null;
        }
        return project.getTimePeriods(filterTags);
    }

    /**
     * The filter is stored first so that views created later receive it through createView.
     * Visibility is then re-evaluated for all views.
     */
    @Override
    public void setTagFilter(String tagFilter, boolean filterTimePeriods){
        this.tagFilter = tagFilter;
        this.tagFilterFlag = filterTimePeriods;
        for(String id : views.keySet()){
            GenericResourceView view = views.get(id);
            view.setTagFilter(tagFilter, filterTimePeriods);
        }
        updateVisibility();
    }

    @Override
    public void setTimeFilter(String fieldName, TimePeriod timePeriod, boolean filterTimePeriods){
        this.timePeriod = timePeriod;
        this.timeFilterFlag = filterTimePeriods;
        for(String id : views.keySet()){
            GenericResourceView view = views.get(id);
            view.setTimeFilter(timePeriod, filterTimePeriods);
        }
        updateVisibility();
    }

    /**
     * Opens the resource and all its views.
     */
    @Override
    public M3DResource open() throws Exception {
        // open() is a no-op while open; close() resets the flag.
        if(isOpen){
            return this;
        }

        // If not already open, open the basic resource required by all views (and dem).

        if(resource == null){
            resource = sessionManager.openResource(resourceId);
        }

        // Context share?
        if(Strings.equals(resource.storage_space_type, "contextshare")){
            // Path.
            ContextShareResource res = sessionManager.findContextShareResourceByFile(resource.file);
            if(res != null){
                // In-memory  / one-off context-share resources.
                fileName = res.getAbsoluteMainFileName();
            } else {
                // Full context.
                String file = resource.file;
                String prefix = "context-share://";
                file = Strings.substringFrom(file, Strings.getLength(prefix));
                String[] bits = Strings.split(file, "/");
                String context = bits[0];
                String shareName = bits[1];
                fileName = sessionManager.openContextShareResource(context, shareName).getAbsoluteMainFileName();
            }
        }

        // Regular resource?
        if(fileName == null){
            fileName = sessionManager.getServerFileName(resource.file);
        }

        Message.print(logTag, "Storage filename: " + fileName);

        // Open in different ways, depending on the type.
        if(isDEM){
            // Open as a TextureModel (the renderable format for the dem).
            Message.print(logTag, "Opening DEM...");
            // For a mobile project the DEM lives in the sibling file "dtm/dtm.omi". If that file
            // is missing, demModel stays null, open() still succeeds, and the DEM queries return
            // null.
            if(MobileProjectFactory.isMobileProjectResource(fileName)){
                // Open as a mobile project layer.
                Message.print(logTag, "We have mobile resource...");
                String demFile = FileSystem.getSiblingFile(fileName, "dtm/dtm.omi");
                Message.print(logTag, "DEM location: " + demFile);
                // existsAsync(...).waitFor() blocks the calling thread until the check completes.
                Boolean demExists = FileSystem.existsAsync(demFile).waitFor();
                Message.print(logTag, "DEM exists? " + demExists.booleanValue());
                if(demExists){
                    demModel = TextureModel.openFile(1, demFile);
                }
            } else {
                // Open as a single dem file.
                demModel = TextureModel.openFile(1, fileName);
            }
        } else if(isBasemap){
            // Open the (ortho)photo collection.
            Message.print(logTag, "Opening Ortho...");
            if(MobileProjectFactory.isMobileProjectResource(fileName)){
                // Open as a mobile project layer.
                Message.print(logTag, "We have mobile resource...");
                String orthoFile = FileSystem.getSiblingFile(fileName, "ortho/ortho.omi");
                Message.print(logTag, "Ortho location: " + orthoFile);
                Boolean orthoExists = FileSystem.existsAsync(orthoFile).waitFor();
                Message.print(logTag, "Ortho exists? " + orthoExists.booleanValue());
                // If the ortho file is missing, project stays null while the resource is still
                // marked open.
                if(orthoExists){
                    project = openProject(orthoFile);
                }
            } else {
                // Open as a single file.
                project = openProject(fileName);
            }
        } else {
            // Load the resource file (in the case of photos or pointclouds, this may take time).
            Message.print(logTag, "Opening Generic resource...");
            // openProject blocks until the project is ready, so open() returns only after loading
            // finishes. A resource built by createFromProject has its project already.
            if(project == null){
                project = openProject(fileName);
            }
        }

        // This is set only after every step succeeded. An exception above leaves the resource
        // closed.
        isOpen = true;
        return this;
    }

    /**
     * Opens a view.
     */
    @Override
    public M3DResourceView openView(M3DView view) throws Exception {
        // DEM resources get no entry in views, so openView returns null for them. updateDEMUse
        // then applies the elevation model to all viewers in the group.
        if(isDEM){
            // DEM resources are handled specially. They are part of other viewers and cannot be rendered directly.
            updateDEMUse();
        } else if(isBasemap) {
            // Project resources may be used as basemaps.
            GenericResourceView resourceView = createView(view);
            // Views are keyed by viewer id; a second openView for the same viewer replaces the
            // entry.
            views.put(view.getViewerId(), resourceView);
        } else {
            // Project resources may be used for other things.
            GenericResourceView resourceView = createView(view);
            views.put(view.getViewerId(), resourceView);
        }

        // Client support.
        view.getMapViewer().addPropertyListener(this);

        // Possibly wait for readiness.
        GenericResourceView resourceView = views.get(view.getViewerId());
        // This waits for the view before replaying the stored legend states, because the handlers
        // return early while the view or its legend is not available yet. DEM resources never put
        // an entry in views, so nothing is waited on for them.
        if (resourceView != null)
            views.get(view.getViewerId()).isReady().waitFor();

        // Update states that the client may have set before the view was ready.
        if(globalState != null)
            setClientGlobalLegend(view, globalState);
        if(imageState != null)
            setClientImageLegend(view, imageState);
        if(pointCloudState != null){
            setClientPointCloudLegend(view, pointCloudState);
        }
        if(vectorPointState != null){
            setClientVectorPointLegend(view, vectorPointState);
        }
        if(vectorLineState != null){
            setClientVectorLineLegend(view, vectorLineState);
        }
        if(vectorAreaState != null){
            setClientVectorAreaLegend(view, vectorAreaState);
        }

        return resourceView;
    }

    /**
     * Gets a view for a client id/viewer.
     * @return the view, or null.
     */
    @Override
    public M3DResourceView findView(M3DView view){
        // Returns null for DEM resources and for viewers that have not opened this resource.
        M3DResourceView resourceView = views.get(view.getViewerId());
        return resourceView;
    }

    /**
     * Closes a view.
     */
    @Override
    public void closeView(M3DView view){
        // Unsubscribe from viewer component.
        view.getMapViewer().removePropertyListener(this);

        // When closing a dem, get rid of it.
        if(isDEM){
            // The viewer's elevation model is cleared only while it is still this resource's
            // model, so a DEM from another resource set on the viewer stays in place.
            if(demModel == view.getMapViewer().getGlobalElevationModel()){
                view.getMapViewer().setGlobalElevationModel(null);
            }
        }

        // Close the resource view.
        GenericResourceView resourceView = views.get(view.getViewerId());
        if(resourceView != null){

            // Passes the last frame's GL context to the view's close, or null when the viewer has
            // no render manager.
            GLGraphics gl = null;
            ViewRenderManager gr = view.getMapViewer().getViewComponent().getGLRenderManager();
            if(gr != null){
                gl = gr.getLastFrameGL();
            }
            resourceView.close(gl);
        }
        views.remove(view.getViewerId());

        // Repaint the viewer.
        view.getMapViewer().repaint(true);
    }

    /**
     * Closes the resource and all its open views.
     */
    @Override
    public void close(){
        // Closing a resource that is not open does nothing.
        if(!isOpen){
            return;
        }
        // Iterate over a copy, closeView removes the entry from the map.
        for(String viewerId : new ArrayList<String>(views.keySet())){
            GenericResourceView resourceView = views.get(viewerId);
            M3DView view = resourceView.getView();
            closeView(view);
        }
        if(project != null){
            project.close();
        }
        // A DEM has no view entries, so its viewers are released here.
        if(isDEM){
            for(MapViewer viewer : workspace.getViewerGroup().getViewers()){
                viewer.removePropertyListener(this);
                if(demModel == viewer.getGlobalElevationModel()){
                    viewer.setGlobalElevationModel(null);
                }
                viewer.repaint(true);
            }
            if(demModel != null){
                demModel.close();
            }
            demModel = null;
        }
        // The session resource is closed by id, whichever factory created this instance, when
        // there is a session.
        if(sessionManager != null){
            sessionManager.closeResource(resourceId);
        }
        isOpen = false;
    }

    /**
     * Blocks until the item is fully loaded and all views are ready.
     * @return the item.
     */
    @Override
    public M3DResource waitForReady() {
        // Blocks on each view in turn. A DEM resource has no views, so it returns immediately.
        for(String viewerId : views.keySet()){
            M3DResourceView view = views.get(viewerId);
            view.isReady().waitFor();
        }
        return this;
    }

    /**
     * Wait for a view to be ready.
     * @param view
     * @return
     */
    @Override
    public M3DResource waitForViewerReady(M3DView view){

        if(views != null) {
            if (views.containsKey(view.getViewerId())) {
                M3DResourceView resourceView = views.get(view.getViewerId());
                resourceView.isReady().waitFor();
            }
        }

        return this;
    }

    /**
     * Sets a position to query related resources for.
     * @param coordinate
     */
    @Override
    public void setQueryPosition(CRSCoordinate coordinate){
    }

    // ==================================================
    // DEM.
    // ==================================================

    /**
     * Sets the flag that indicates if the basemap (if we have one) should be visible on views that use the 3D render mode.
     * @param show True/false if the basemap should show or not.
     */
    public void setShowBasemapOn3D(boolean show)
    {
        // We only apply this if we are a basemap.
        if(!isBasemap){
            return;
        }

        // Set it and update.
        showBasemapOn3D = show;
        updateBasemapVisibilities();
    }

    /**
     * Enforce basemap view visibilities.
     */
    public void updateBasemapVisibilities()
    {
        // We only apply this if we are a basemap.
        if(!isBasemap){
            return;
        }

        // Loop and update.
        for(String viewerId : views.keySet()){

            GenericResourceView view = views.get(viewerId);
            // Views still loading are skipped here. Basemap views are picked up later by the
            // readiness callback registered in createView.
            if(!view.isReady().isResolved()){
                // Still loading the basemap.
                continue;
            }

            // Reference viewers always show the basemap layers.
            boolean show = view.getViewer().isReference();
            if(showBasemapOn3D && view.getViewer().getRenderMode() == "3d"){
                show = true;
            }

            // All five layer types follow the same flag.
            view.setImageVisible(show);
            view.setPointCloudVisible(show);
            view.setVectorLineVisible(show);
            view.setVectorPointVisible(show);
            view.setVectorAreaVisible(show);

            view.getViewer().repaint(true);
        }
    }

    /**
     * Sets the reference visibilities.
     * @param referenceImage
     * @param referencePointCloud
     * @param referenceVector
     * @param referenceMesh
     */
    @Override
    public void setReferenceVisibilities(boolean referenceImage, boolean referencePointCloud, boolean referenceVector, boolean referenceMesh){
        // The reference flags only matter on reference viewers, where they are combined with the
        // global and per-layer visibility.
        vectorReferenceVisible = referenceVector;
        pointCloudReferenceVisible = referencePointCloud;
        imageReferenceVisible = referenceImage;
        meshReferenceVisible = referenceMesh;
        updateVisibility();
    }

    /**
     * Enforce visibilities again.
     */
    public void updateVisibility(){

        for(String viewerId : views.keySet()){
            GenericResourceView view = views.get(viewerId);

            if(!view.isReady().isResolved()){
                // Still loading.
                continue;
            }

            // Basemaps ignore the legend states entirely; their visibility depends only on the
            // reference flag and the 3D setting.
            if(isBasemap){
                // Basemap special handling.
                updateBasemapVisibilities();
                continue;
            }

            // Global layer check.
            if(globalState != null && vectorPointState != null) {
                boolean enableByGlobal = globalState.isVisible(viewerId) && vectorPointState.visibility;
                boolean show = enableByGlobal;
                // Check if reference.
                if (view.getViewer().isReference()) {
                    // Reference layer handling.
                    show = vectorReferenceVisible && enableByGlobal;
                }
                view.setVectorPointVisible(show);
                view.getViewer().repaint(true);
            }
            if(globalState != null && vectorLineState != null) {
                boolean enableByGlobal = globalState.isVisible(viewerId) && vectorLineState.visibility;
                boolean show = enableByGlobal;
                // Check if reference.
                if (view.getViewer().isReference()) {
                    // Reference layer handling.
                    show = vectorReferenceVisible && enableByGlobal;
                }
                view.setVectorLineVisible(show);
                view.getViewer().repaint(true);
            }
            if(globalState != null && vectorAreaState != null) {
                boolean enableByGlobal = globalState.isVisible(viewerId) && vectorAreaState.visibility;
                boolean show = enableByGlobal;
                // Check if reference.
                if (view.getViewer().isReference()) {
                    // Reference layer handling.
                    show = vectorReferenceVisible && enableByGlobal;
                }
                view.setVectorAreaVisible(show);
                view.getViewer().repaint(true);
            }

            if(globalState != null && pointCloudState != null) {
                boolean enableByGlobal = globalState.isVisible(viewerId) && pointCloudState.visibility;
                boolean show = enableByGlobal;
                if(view.getViewer().isReference()){
                    show = pointCloudReferenceVisible && enableByGlobal;
                }
                view.setPointCloudVisible(show);
                view.getViewer().repaint(true);
            }

            if(globalState != null && meshState != null) {
                boolean enableByGlobal = globalState.isVisible(viewerId) && meshState.visibility;
                boolean show = enableByGlobal;
                if(view.getViewer().isReference()){
                    show = meshReferenceVisible && enableByGlobal;
                }
                view.setMeshVisible(show);
                view.getViewer().repaint(true);
            }

            if(globalState != null && imageState != null) {
                boolean enableByGlobal = globalState.isVisible(viewerId) && imageState.visibility;
                boolean show = enableByGlobal;
                if(view.getViewer().isReference()){
                    show = imageReferenceVisible && enableByGlobal;
                }
                view.setImageVisible(show);
            }
        }
    }

    /**
     * Sets if the DEM should be used for all viewers.
     * @param useDEM
     */
    public void setUseDEM(boolean useDEM)
    {
        // We only apply this if we are a dem.
        if(!isDEM){
            return;
        }

        this.useDEM = useDEM;
        updateDEMUse();
    }

    /**
     * Enforce DEM in all viewers.
     */
    public void updateDEMUse(){

        // We only apply this if we are a dem.
        if(!isDEM){
            return;
        }

        // Loop and update.
        for(MapViewer viewer : workspace.getViewerGroup().getViewers()){
            viewer.setGlobalElevationModel(useDEM ? demModel : null);
            viewer.repaint(true);
        }
    }

    /**
     * Gets a DEM intersection.
     * @param view
     * @param line
     * @return The intersection in the viewer space.
     */
    public OPoint3D getHeightModelIntersection(ViewDefinition view, OLine3D line){

        // We only apply this if we are a dem.
        if(demModel == null){
            // demModel is null for non-DEM resources and for mobile projects without a DTM file.
            return null;
        }

        // Invalid inputs?
        if(view == null || line == null){
            return null;
        }

        // Compute.
        return demModel.getHeightModelIntersection(view, line);
    }

    /**
     * Gets the suggested "ground" height, given the current map location.
     * (This is dependent on the current position and may depend on when this is called by the user).
     * @return
     */
    @Override
    public double getSuggestedGroundHeight(M3DView view){
        // Returns 0 when this viewer has no view or the view has no suggestion.
        GenericResourceView resourceView = views.get(view.getViewerId());
        if(resourceView != null){
            Double height = resourceView.getSuggestedGroundHeight();
            if(height != null){
                return height;
            }
        }
        return 0;
    }

    @Override
    public void showTopViewFor(M3DView view) {
        // Collect parameters specific to this method.
        String mapCRS = null;
        // A CRS is passed only for reference views that have a basemap; otherwise showTopView gets
        // null.
        if(view.isReference() && view.getBasemap() != null){
            mapCRS = view.getBasemap().getResourceCRS();
        }
        final M3DView currentView = view;
        final GenericResource resource = this;

        // Generic parameters.
        final MapViewer viewer = currentView.getMapViewer();

        GenericResourceView resourceView = views.get(viewer.getViewerId());
        if(resourceView != null){
            resourceView.showTopView(mapCRS);
        }

        // Re-render.
        viewer.repaint(true);
    }

    /**
     * Gets the resource CRS.
     * @return
     */
    @Override
    public String getResourceCRS(){
        // Views are scanned in TreeMap order, that is by viewer id as a string. Returns null when
        // there are no views, as for DEM resources.
        for(String viewerId : views.keySet()){
            GenericResourceView view = views.get(viewerId);
            if(view.getCRS() != null){
                return view.getCRS();
            }
        }
        return null;
    }

    /**
     * Gets the resource bounding box.
     * @return
     */
    @Override
    public CRSSpatialBounds getBoundingBox(String resourceCRS){

        // Input check.
        if(resourceCRS == null){
            throw new RuntimeException("TargetCRS cannot be null.");
        }

        // No views, no bounds.
        if(views.size() == 0){
            return null;
        }

        // Just use one view to collect the bounds in this case.
        String viewerId = null;
        for(String id : views.keySet()){
            viewerId = id;
            break;
        }

        // Now loop to find.
        ArrayList<CRSSpatialBounds> layerBounds = views.get(viewerId).getLayerBounds(resourceCRS);

        if(layerBounds.size() == 0){
            return null;
        }

        // Combine into one bounds object.
        SpatialBounds bounds = layerBounds.get(0).getBounds();
        for(int i = 1; i < layerBounds.size(); i++){
            bounds.add(layerBounds.get(i).transformTo(resourceCRS).getBounds());
        }
        return new CRSSpatialBounds(resourceCRS, bounds);
    }

    /**
     * Forces a rendering.
     */
    @Override
    public void renderViewers() {

        // Loop.
        for(MapViewer viewer : workspace.getViewerGroup().getViewers()){
            // Renders every viewer in the workspace group, not only those showing this resource.
            viewer.getViewComponent().render(false);
        }
    }

    /**
     * Updates the state workspace with information about this resource.
     * @param workspace
     */
    @Override
    public void checkState(StateWorkspace workspace) {

        // Check vector data (10 = points, 40 = lines, 30 = areas).
        int[] spatialTypes = getSpatialTypes();
        if(spatialTypes != null){
            // Only one vector type is reported: points take precedence over lines, and lines over
            // areas.
            if(Numbers.listContains(spatialTypes, 10)){
                workspace.setVectorDataPoints();
            } else if(Numbers.listContains(spatialTypes, 40)){
                workspace.setVectorDataLines();
            } else if(Numbers.listContains(spatialTypes, 30)){
                workspace.setVectorDataAreas();
            }
        }

        // Check pointcloud data.
        boolean hasPointCloud = project.getFileProjects().size() > 0;
        boolean hasPointCloudRGB = false;
        boolean hasPointCloudIntensity = false;
        boolean hasPointCloudClassification = false;
        boolean hasPointCloudTime = false;
        double pointCloudMinZ = Double.POSITIVE_INFINITY;
        double pointCloudMaxZ = Double.NEGATIVE_INFINITY;
        double m;

        for(GenericProjectFile file : project.getFileProjects()){
            if(file.getPointCloudDataModel() == null){
                hasPointCloud = false;
                hasPointCloudRGB = false;
                hasPointCloudIntensity = false;
                hasPointCloudTime = false;
            } else {

                // Attributes?
                try {
                    if (file.getPointCloudDataModel().hasPointAttribute(StandardAttributes.COLOR)) {
                        hasPointCloudRGB = true;
                    }
                    if (file.getPointCloudDataModel().hasPointAttribute(StandardAttributes.INTENSITY)) {
                        hasPointCloudIntensity = true;
                    }
                    if (file.getPointCloudDataModel().hasPointAttribute(StandardAttributes.CLASSIFICATION)) {
                        hasPointCloudClassification = true;
                    }
                    if(file.getPointCloudDataModel().hasPointAttribute(StandardAttributes.GPS_TIME)){
                        hasPointCloudTime = true;
                    }
                } catch (Exception ex){
                    Message.printError(logTag, ex, "Error checking pointcloud attributes!");
                }

                m = file.getPointCloudDataModel().getFileBounds().getMinZ();
                pointCloudMinZ = Math.min(pointCloudMinZ, m);
                m = file.getPointCloudDataModel().getFileBounds().getMaxZ();
                pointCloudMaxZ = Math.max(pointCloudMaxZ, m);
            }
        }

        if(hasPointCloud){
            workspace.setPointCloud();
        }
        // The values are merged into the workspace with OR, min and max, so several resources
        // accumulate into one state.
        workspace.pointCloudRGB = workspace.pointCloudRGB || hasPointCloudRGB;
        workspace.pointCloudIntensity = workspace.pointCloudIntensity || hasPointCloudIntensity;
        workspace.pointCloudClassification = workspace.pointCloudClassification || hasPointCloudClassification;
        workspace.pointCloudTime = workspace.pointCloudTime || hasPointCloudTime;
        workspace.pointCloudMinZ = Math.min(workspace.pointCloudMinZ, pointCloudMinZ);
        workspace.pointCloudMaxZ = Math.max(workspace.pointCloudMaxZ, pointCloudMaxZ);

        // Check meshes.
        if(MeshLayer.isMeshLayer(getResourceFileName())){
            workspace.setMesh();
        }
    }

    /**
     * Should return null if classes not found.
     * @return The classification classes.
     */
    @Override
    public ClassificationClasses getPointCloudClassificationClasses(){
        // Classification classes come from the first file project only.
        if(project == null){
            return null;
        }
        ArrayList<GenericProjectFile> files = project.getFileProjects();
        if(files.size() == 0){
            return null;
        }
        if(files.get(0).getPointCloudDataModel() == null){
            return null;
        }
        if(files.get(0).getPointCloudDataModel().getPointCloudDescription() == null){
            return null;
        }
        return files.get(0).getPointCloudDataModel().getPointCloudDescription().getClassificationClasses();
    }

    /**
     * Checks for ViewMetadata handling.
     * @return True if checked and found, otherwise false.
     */
    @Override
    public boolean checkViewMetadata(M3DView view, ViewMetadata metadata, String key) {
        return false;
    }

    /**
     * Checks if the resource should play for the specified view.
     * @param v
     */
    @Override
    public void checkPlayFunction(M3DView v) {
    }

    /**
     * Gets the view component for the specified map viewer.
     * @param viewer
     * @return
     */
    private GenericResourceView getViewFor(MapViewer viewer){
        return views.get(viewer.getViewerId());
    }

    /**
     * Handles a property event.
     * @param viewer The viewer.
     * @param propertyId The property id.
     * @param oldValue
     * @param newValue
     */
    public void propertyChanged(final MapViewer viewer, String propertyId, Object oldValue, Object newValue){
        if(propertyId == "RenderMode"){
            updateBasemapVisibilities();
        }
    }

    /**
     * Opens the generic project layer.
     * @return
     */
    private GenericProject openProject(final String location) throws Exception {

        // Create.
        Message.print(logTag, "Creating generic project layer");
        // The local variable shadows the field; the caller assigns the result. The call blocks
        // until the project is ready.
        GenericProject project = GenericProjectFactory.openResource(
            resource,
            location,
            new Properties(),
            sessionManager.getSession(),
            sessionManager.getWorkspaceId());

        // Wait for project to initialize.
        project.isReady().waitFor();
        Message.print(logTag, "Created generic project '" + location + "'");

        return project;
    }

    /**
     * Creates a generic resource view.
     * @param view
     * @return
     */
    private GenericResourceView createView(final M3DView view) throws Exception {
        Message.print(logTag, "Creating generic project layer");
        GenericResourceView resourceView = new GenericResourceView(this, view, null, isBasemap);
        // Filters stored on the resource are applied before the view is registered.
        resourceView.setTimeFilter(timePeriod, timeFilterFlag);
        resourceView.setTagFilter(tagFilter, tagFilterFlag);

        // updateBasemapVisibilities skips views that are not ready, so basemap views get their
        // visibility from this callback once they resolve.
        if(this.isBasemap){
            // Set the visibilities only when the view is ready!
            resourceView.isReady().then(new APromise.Fulfill<M3DResourceView, M3DResourceView>() {
                @Override
                public M3DResourceView fulfilled(M3DResourceView view) throws Exception {
                    updateVisibility();
                    return view;
                }
            }, null);
        }
        return resourceView;
    }

    // ==================================================
    // Additional common API.
    // ==================================================

    /**
     * Checks for pointcloud data in the underlying resource.
     * @return True/false.
     */
    public boolean hasPointCloudData(){
        return project.hasPointCloudData();
    }

    public boolean hasMeshData() {

        return project.hasMeshData();
    }

    /**
     * Checks for vector data in the underlying resource.
     * @return True/false.
     */
    @Override
    public boolean hasVectorData(boolean includingTwoD){
        return project.hasVectorData(includingTwoD);
    }

    /**
     * Gets all the spatial-types found for vector data.
     * @return An array with the spatial types or null if no vector data found.
     */
    public int[] getSpatialTypes() {
        if(project != null)
            return project.getSpatialTypes();
        else
            return null;
    }

    public int[] getSpatialGeometryTypes() {
        return project.getSpatialGeometryTypes();
    }

    // ==================================================
    // Vector data that doesn't fit.
    // ==================================================

    /**
     * Gets the symbol library name.
     * @return
     */
    public String getSymbolLibraryName(){

        // Returns the name of the first symbol library found across the file projects.
        for(GenericProjectFile fileProject : project.getFileProjects()){
            VectorDataSet set = fileProject.getVectorDataSet();
            if(set == null){
                continue;
            }
            SymbolLibrary lib = set.getSymbolLibrary();
            if(lib == null){
                continue;
            }
            return lib.getName();
        }
        return null;
    }

    /**
     * Gets the symbol names, for picking by the user.
     * @return
     */
    public ArrayList<String> getSymbolNames(){
        // Names from all libraries are concatenated, and duplicates are kept.
        ArrayList<String> symbolNames = new ArrayList<>();
        for(GenericProjectFile fileProject : project.getFileProjects()){
            VectorDataSet set = fileProject.getVectorDataSet();
            if(set == null){
                continue;
            }
            SymbolLibrary lib = set.getSymbolLibrary();
            if(lib == null){
                continue;
            }

           for(String symbolName : lib.getSymbolNames()){
            symbolNames.add(symbolName);
           }
        }
        return symbolNames;
    }

    /**
     * Gets a symbol in a data URL format that can be displayed as <img> in a browser.
     * @param symbolName The name of the symbol.
     * @param size The width / height of the symbol.
     * @param outlineColor Optional. Overrides the outline color if the symbol has a _OUTLINECOLOR.
     * @param fillColor Optional. Overrides the fill color if the symbol has a _FILLCOLOR.
     * @return The data url.
     */
    public String getSymbolDataURL(String symbolName, int size, java.awt.Color outlineColor, java.awt.Color fillColor)
    {
        ParameterDescription outlineStyle;
        // Missing colors fall back to the style defaults.
        if(outlineColor == null){
            outlineStyle = SymbolStyle._OUTLINECOLOR;
            outlineColor = outlineStyle.getDefaultColor();
        }
        ParameterDescription fillStyle;
        if(fillColor == null){
            fillStyle = SymbolStyle._FILLCOLOR;
            fillColor = fillStyle.getDefaultColor();
        }

        ArrayList<String> symbolNames = new ArrayList<>();
        for(GenericProjectFile fileProject : project.getFileProjects()){
            VectorDataSet set = fileProject.getVectorDataSet();
            if(set == null){
                continue;
            }
            SymbolLibrary lib = set.getSymbolLibrary();
            if(lib == null){
                continue;
            }

            // The first library that contains the symbol is used. Returns null when no library has
            // it.
            int symbolIndex = lib.getSymbolIndex(symbolName);
            if(symbolIndex < 0){
                continue;
            }

            BufferedImage img = VectorRendering.getSymbolTexture(
                lib,
                symbolIndex,
                size, 0, outlineColor, fillColor);

            String dataUrl = Images.toDataURL(img);
            return dataUrl;
        }
        return null;
    }

    @Override
    public void setClientCoverageLegend(M3DView view, LegendState state) {
        // Not used.
    }

    /**
     * Stores the state, replays every parameter as an update event, then sends visibility last.
     * Each handler writes the value back into the state.
     */
    @Override
    public void setClientPointCloudLegend(M3DView view, LegendState state) {
        pointCloudState = state;
        // Update the state and descriptions with current information.
        for(String parameterName : state.getParameterNames()){
            // The replayed value is the state's own current default, so the handler's setDefault
            // writes it back unchanged. The effect is to push the whole stored state into the
            // view's legend, with visibility sent last.
            Object value = state.find(parameterName).defaultValue;
            ChangeEvent ev = new ChangeEvent();
            ev.type = "update";
            ev.object = state;
            ev.name = parameterName;
            ev.oldValue = null;
            ev.newValue = value;
            handlePointCloudLegendChange(view.getMapViewer(), ev);
        }
        // Apply the visibility state.
        ChangeEvent ev = new ChangeEvent();
        ev.type = "update";
        ev.object = state;
        ev.name = "visibility";
        ev.oldValue = null;
        // The visibility is sent as the string "true" or "false".
        ev.newValue = "" + state.visibility;
        handlePointCloudLegendChange(view.getMapViewer(), ev);
    }

    @Override
    public void setClientPhotoLegend(M3DView view, LegendState state) {
        // Currently not used.
    }

    @Override
    public void setClientImageLegend(M3DView view, LegendState state) {
        imageState = state;
        // Update the state and descriptions with current information.
        for(String parameterName : state.getParameterNames()){
            Object value = state.find(parameterName).defaultValue;
            ChangeEvent ev = new ChangeEvent();
            ev.type = "update";
            ev.object = state;
            ev.name = parameterName;
            ev.oldValue = null;
            ev.newValue = value;
            handleImageLegendChange(view.getMapViewer(), ev);
        }
        // Apply the visibility state.
        ChangeEvent ev = new ChangeEvent();
        ev.type = "update";
        ev.object = state;
        ev.name = "visibility";
        ev.oldValue = null;
        ev.newValue = "" + state.visibility;
        handleImageLegendChange(view.getMapViewer(), ev);
    }

    /**
     * Only visibility goes through the event handler. The other parameters become modifiers
     * through applyVectorLegendState, using geometry 0 here, 1 for lines and 2 for areas. These
     * values are compared with each model's getSpatialGeometry().
     */
    @Override
    public void setClientVectorPointLegend(M3DView view, LegendState state){
        // Updates the visibility and applies the legend modifiers.
        vectorPointState = state;
        // Update the reference visibility.
        ChangeEvent ev = new ChangeEvent();
        ev.type = "update";
        ev.object = state;
        ev.name = "visibility";
        ev.oldValue = null;
        ev.newValue = "" + state.visibility;
        handleVectorPointLegendChange(view.getMapViewer(), ev);
        // This runs after the state field is set, because the state argument is read from the
        // field.
        applyVectorLegendState(vectorPointState, 0);
    }

    @Override
    public void setClientVectorLineLegend(M3DView view, LegendState state){
        // Updates the visibility and applies the legend modifiers.
        vectorLineState = state;
        // Update the reference visibility.
        ChangeEvent ev = new ChangeEvent();
        ev.type = "update";
        ev.object = state;
        ev.name = "visibility";
        ev.oldValue = null;
        ev.newValue = "" + state.visibility;
        handleVectorLineLegendChange(view.getMapViewer(), ev);
        applyVectorLegendState(vectorLineState, 1);
    }

    @Override
    public void setClientVectorAreaLegend(M3DView view, LegendState state){
        // Updates the visibility and applies the legend modifiers.
        vectorAreaState = state;
        // Update the reference visibility.
        ChangeEvent ev = new ChangeEvent();
        ev.type = "update";
        ev.object = state;
        ev.name = "visibility";
        ev.oldValue = null;
        ev.newValue = "" + state.visibility;
        handleVectorAreaLegendChange(view.getMapViewer(), ev);
        applyVectorLegendState(vectorAreaState, 2);
    }

    /**
     * The clip distance goes only to non-reference viewers.
     */
    private void applyClipDistance(double dist){
        for(String viewerId : views.keySet()){
            GenericResourceView view = views.get(viewerId);
            if(view.getViewer().isReference()){
                continue;
            }
            view.setClipDistanceVectorLayers(dist);
        }
    }

    /**
     * 2D views always get depth rendering on, whatever value is passed in.
     */
    private void applyDepthRendering(boolean enabled){

        for(String viewerId : views.keySet()){
            GenericResourceView view = views.get(viewerId);
            if(Strings.equals("2d", view.getView().getRenderMode())){
                view.setDepthRenderingVectorLayers(true);
            } else {
                view.setDepthRenderingVectorLayers(enabled);
            }
        }
    }

    /**
     * Priority rule: any view in state 2 wins immediately, otherwise any view in state 3 gives 3,
     * otherwise the result is 1. For example, {1, 3, 1} gives 3 and {3, 2} gives 2. With no views
     * the result is 1.
     */
    public int getLoadState(){
        // 2 Loading layers.
        int loadState = 1;
        for(String viewerId : views.keySet()) {
            GenericResourceView view = views.get(viewerId);
            int state = view.getLoadState();
            if(state == 2){
                return 2;
            }
            if(state == 3){
                loadState = 3;
            }
        }
        if(loadState == 3){
            return 3;
        }
        return 1;
    }

    public boolean getUseWebGL()
    {
        boolean use = false;
        for(String viewerId : views.keySet()) {
            GenericResourceView view = views.get(viewerId);
            if(view.getUseWebGL()){
                use = true;
            }
        }
        return use;
    }

    /**
     * The result is false as soon as any model with this spatial geometry, in any file project,
     * has an attribute query in its modifier set. With no matching models, the result is true. The
     * break leaves only the inner loop, but canEdit never turns back to true.
     */
    @Override
    public boolean getCanEditSpatialObjectType(int spatialGeometry){
        boolean canEdit = true;
        for(GenericProjectFile fileProject : project.getFileProjects()){
            VectorDataSet set = fileProject.getVectorDataSet();
            if(set == null){
                continue;
            }
            // This is an unchecked cast; the models are expected to be VectorDataModel instances.
            for(VectorDataModel dataModel : (ArrayList<VectorDataModel>) (ArrayList) set.getModels()){
                if(dataModel.getModelDefinition().getSpatialGeometry() != spatialGeometry){
                    continue;
                }
                // This assumes every vector model has a legend setup. findParameterDescription
                // checks for null here, but this line does not.
                ModifierSet modifiers = set.getLegend().getForModel(dataModel.getModelId()).getModifierSet();
                if(modifiers.hasAttributeQuery()){
                    canEdit = false;
                    break;
                }
            }
        }
        return canEdit;
    }

    /**
     * Applies all the parameter defaults to the state object or ensure consistency with other states (e.g. 'clipDistance').
     * Not used when updating single fields.
     * If a parameter cannot be found, a warning is printed.
     * @param state
     */
    private void applyVectorLegendState(LegendState state, int spatialGeometry) {
        // Check if project is ready.
        if(project == null || !project.isReady().isResolved()){
            return;
        }

        // Check which properties are specified (e.g. follow others).
        // "clipDistance" and "depthRendering" are global properties.
        if(state.find("clipDistance") != null){
            applyClipDistance(state.getDouble("clipDistance"));
        }
        if(state.find("depthRendering") != null){
            applyDepthRendering(state.getBoolean("depthRendering"));
        }

        // Apply the modifiers.
        if(!getCanEditSpatialObjectType(spatialGeometry)){
            return; // Not allowed to edit.
        }

        // Gather updates to write (per model).
        for(GenericProjectFile fileProject : project.getFileProjects()){
            VectorDataSet set = fileProject.getVectorDataSet();
            if(set == null){
                continue;
            }
            for(VectorDataModel dataModel : (ArrayList<VectorDataModel>) (ArrayList) set.getModels()){

                // Only alter for the spatial geometry we are currently using.
                if(dataModel.getModelDefinition().getSpatialGeometry() != spatialGeometry){
                    continue;
                }

                ModifierSet modifiers = set.getLegend().getForModel(dataModel.getModelId()).getModifierSet();

                // Update all values.
                for(LegendModifier mod : state.modifiers){
                    // These global properties were already applied to all views above.
                    if(Strings.equals(mod.parameterName, "clipDistance") || Strings.equals(mod.parameterName, "depthRendering")){
                        continue;
                    }
                    ParameterDescription pd = findParameterDescription(set, dataModel, mod.parameterName);
                    if(pd == null){
                        Message.printWarning(logTag, "Failed to apply parameter " + mod.parameterName + " because a description was not found.");
                        continue;
                    }
                    // The value is turned into a string and parsed by the parameter description,
                    // so the modifier gets the parameter's own type. For example, a Double 2.5
                    // becomes "2.5" and is then parsed back by the description.
                    Object val = pd.valueFromString("" + mod.defaultValue);

                    // Apply state to modifiers right away.
                    Modifier modifier = Modifier.create(pd, val);

                    modifiers.add(modifier);
                }
            }
        }
    }

    @Override
    public LegendState getClientGlobalLegend() {
        return globalState;
    }

    @Override
    public void setClientGlobalLegend(M3DView view, LegendState state) {
        // The visibility event is forwarded to every sub-layer state already stored.
        globalState = state;
        // Apply the visibility state.
        ChangeEvent ev = new ChangeEvent();
        ev.type = "update";
        ev.object = state;
        ev.name = "visibility";
        ev.oldValue = null;
        ev.newValue = "" + state.visibility;
        handleGlobalLegendChange(view.getMapViewer(), ev);
    }

    @Override
    public void setClientMeshLegend(M3DView view, LegendState state) {
        meshState = state;
        // Update the state and descriptions with current information.
        for(String parameterName : state.getParameterNames()){
            Object value = state.find(parameterName).defaultValue;
            ChangeEvent ev = new ChangeEvent();
            ev.type = "update";
            ev.object = state;
            ev.name = parameterName;
            ev.oldValue = null;
            ev.newValue = value;
            handleMeshLegendChange(view.getMapViewer(), ev);
        }
        // Apply the visibility state.
        ChangeEvent ev = new ChangeEvent();
        ev.type = "update";
        ev.object = state;
        ev.name = "visibility";
        ev.oldValue = null;
        ev.newValue = "" + state.visibility;
        handleMeshLegendChange(view.getMapViewer(), ev);
    }

    /**
     * Finds the parameter description or null for a key.
     * @param vSet
     * @param model
     * @param parameterName
     * @return
     */
    private static ParameterDescription findParameterDescription(VectorDataSet vSet, VectorDataModel model, String parameterName) {

        // Check legend.
        Legend legend = vSet.getLegend();
        if(legend == null) return null;

        // Check legend setup.
        LegendSetup setup = legend.getForModel(model.getModelId());
        if(setup == null) return null;

        // Find.
        return setup.getRenderer().getParameterManager().find(parameterName);
    }

    /**
     * Gets the default parameter value for a geometry type/parameter combo.
     * @param geometryType
     * @param parameterName
     * @return
     * @throws Exception
     */
    public String getDefaultParameterValue(int geometryType, String parameterName) throws Exception
    {
        // Collect the value.
        for(GenericProjectFile fileProject : project.getFileProjects()){
            VectorDataSet set = fileProject.getVectorDataSet();
            if(set == null){
                continue;
            }
            for(ModelDefinition model : set.getDataSet().getModelDefinitions()){
                if(model.getSpatialGeometry() != geometryType){
                    continue;
                }
                LegendSetup setup = set.getLegend().getForModel(model.getId());
                if(setup == null){
                    continue;
                }
                ParameterDescription parameter = setup.getRenderer().getParameterManager().find(parameterName);
                if(parameter == null){
                    continue;
                }

                // Get the default value for the key and return it.
                ModifierSet modifiers = setup.getModifierSet();
                Modifier mod = modifiers.find(parameterName, null);
                if(mod == null){
                    // Render time value, we need to compute the value.
                    return parameter.valueToString(parameter.getDefaultValue());
                }
                return mod.getRawDefaultValue();
            }
        }
        return null;
    }

    /**
     * Applies a mesh legend change.
     * @param state
     * @param resourceView
     * @param field
     */
    public static void applyMeshLegendChange(LegendState state, MeshResourceView resourceView, String field){
        // The checks are independent, and unknown field names are ignored.
        if(field.equals("transparency")){
            double transparency = state.getDouble("transparency");
            Message.print(logTag, "Set transparency = " + transparency);
            resourceView.setMeshTransparency(transparency);
        }
        if(field.equals("clipDistance")){
            double clipDepth = state.getDouble("clipDistance");
            Message.print(logTag, "Set clipDepth = " + clipDepth);
            resourceView.setMeshClipDepth(clipDepth);
        }
        if(field.equals("hideMesh")){
            boolean hideMesh = state.getBoolean("hideMesh");
            Message.print(logTag, "Set hideMesh = " + hideMesh);
            resourceView.setMeshHideMesh(hideMesh);
        }
    }

    /**
     * Applies a point-cloud legend change.
     * @param viewer
     * @param pointCloudState
     * @param pointCloudLegend
     * @param field
     */
    public static void applyPointCloudLegendChange(MapViewer viewer, LegendState pointCloudState, PointCloudLegend pointCloudLegend,  String field) {
        // An unknown color name keeps the legend's current color mode.
        Object propertyValue = pointCloudState.getValue(field);

        if(field.equals("color")){
            int colorMode = pointCloudLegend.getColor();
            if(propertyValue.equals("fixed")) colorMode = PointCloudLegend.COLOR_FIXED;
            if(propertyValue.equals("rgb")) colorMode = PointCloudLegend.COLOR_RGB;
            if(propertyValue.equals("classification")) colorMode = PointCloudLegend.COLOR_CLASSIFICATION;
            if(propertyValue.equals("intensity")) colorMode = PointCloudLegend.COLOR_INTENSITY;
            if(propertyValue.equals("height")) colorMode = PointCloudLegend.COLOR_HEIGHT;
            if(propertyValue.equals("distance")) colorMode = PointCloudLegend.COLOR_DISTANCE;
            if(propertyValue.equals("level")) colorMode = PointCloudLegend.COLOR_LEVEL;
            pointCloudLegend.setColor(colorMode);
        }
        else if(field.equals("eyedomeLighting")){
            pointCloudLegend.setEDL(pointCloudState.getBoolean(field));
        }
        else if(field.equals("colorMap")){
            // "fixed" and unknown map names leave the color map unchanged.
            if(!Strings.equals(propertyValue + "", "fixed")){
                Color[] colorMap_ = ElevationStyle.getNamedMap(propertyValue + "");
                if(colorMap_ != null){
                    pointCloudLegend.setColorMap(colorMap_);
                }
            }
        }
        else if(field.equals("classificationColorMap")){
            // The stored value must already be an array of this type.
            pointCloudLegend.setClassificationColorMap((Color[]) propertyValue);
        }
        else if(field.equals("classificationVisibilityMap")){
            pointCloudLegend.setClassificationVisibilityMap((Integer[]) propertyValue);
        }
        else if(field.equals("colorFixed")){
            String color_ = pointCloudState.getString("color");
            // A fixed color is applied as a two-entry color map, and only while the color mode is
            // "fixed".
            if(Strings.equals(color_, "fixed")) {
                Color a = Colors.parseColor(propertyValue + "", null);
                Color b = Colors.parseColor(propertyValue + "", null);
                pointCloudLegend.setColorMap(new Color[]{a, b});
            }
        }
        else if(field.equals("tresholdEnabled")){
            pointCloudLegend.setTresholdEnabled(pointCloudState.getBoolean(field));
        }
        else if(field.equals("tresholdZ")){
            pointCloudLegend.setTresholdZ(pointCloudState.getDouble(field));
        }
        else if(field.equals("tresholdColor")){
            pointCloudLegend.setTresholdColor(Colors.parseColor(pointCloudState.getString(field), null));
        }
        else if(field.equals("tresholdAboveMode")){
            pointCloudLegend.setTresholdAboveMode(pointCloudState.getInteger(field));
        }
        else if(field.equals("tresholdBelowMode")){
            pointCloudLegend.setTresholdBelowMode(pointCloudState.getInteger(field));
        }
        else if(field.equals("hidePoints")){
            pointCloudLegend.setHidePoints(pointCloudState.getBoolean(field));
        }
        else if(field.equals("intensityModulation")){
            pointCloudLegend.setIntensityModulation(pointCloudState.getBoolean(field));
        }
        else if(field.equals("distanceModulation")){
            pointCloudLegend.setDistanceModulation(pointCloudState.getBoolean(field));
        }
        else if(field.equals("pointSize")){
            pointCloudLegend.setSizeModifier(pointCloudState.getInteger(field));
        }
        else if(field.equals("brightness")){
            pointCloudLegend.setBrightness(pointCloudState.getDouble(field));
        }
        else if(field.equals("clipDistance")){
            pointCloudLegend.setClipDistance(pointCloudState.getDouble(field));
        }
        else if(field.equals("rgbAboveIntensity")){
            // Handle adjacent field so that the value is only used if enabled...
            boolean isEnabled = pointCloudState.getBoolean("rgbAboveIntensityEnabled");
            if(isEnabled){
                pointCloudLegend.setRgbAboveIntensity(pointCloudState.getDouble("rgbAboveIntensity"));
            }
            else{
                pointCloudLegend.setRgbAboveIntensity(0.0);
            }
        }
        else if(field.equals("transparency")){
            pointCloudLegend.setTransparency(pointCloudState.getDouble(field));
        }
        else if(field.equals("rampStyle")){
            // 0 = view, 1 = global, 2 = range.
            String rampStyle = propertyValue + "";
            if(rampStyle.equals("view")) pointCloudLegend.setRampStyle(0);
            if(rampStyle.equals("global")) pointCloudLegend.setRampStyle(1);
            if(rampStyle.equals("range")) pointCloudLegend.setRampStyle(2);
        }
        else if(field.equals("rampRangeOffset")){
            pointCloudLegend.setRampRangeOffset(pointCloudState.getDouble(field));
        }
        else if(field.equals("rampRangeSize")){
            double rangeSize = pointCloudState.getDouble(field);
            // Non-positive sizes are ignored, and the previous size stays.
            if(rangeSize > 0){
                pointCloudLegend.setRampRangeSize(rangeSize);
            }
        }
        else if(field.equals("globalMin")){
            String c = pointCloudState.getString("color");
            // Global min and max apply only to the intensity and height color modes; any other
            // mode clears both.
            if(Strings.equals(c, "intensity") || Strings.equals(c, "height")){
                pointCloudLegend.setGlobalMin(pointCloudState.getDouble(field));
            } else {
                pointCloudLegend.clearGlobalMinMax();
            }
        }
        else if(field.equals("globalMax")){
            String c = pointCloudState.getString("color");
            if(Strings.equals(c, "intensity") || Strings.equals(c, "height")){
                pointCloudLegend.setGlobalMax(pointCloudState.getDouble(field));
            } else {
                pointCloudLegend.clearGlobalMinMax();
            }
        }
    }

    /**
     * Handles a point-cloud update event.
     * @param ev
     */
    public void handlePointCloudLegendChange(MapViewer viewer, ChangeEvent ev){
        if(!"update".equals(ev.type)) return;

        // Get current view component.
        GenericResourceView resView = getViewFor(viewer);
        if(resView == null){
            return; // Layer not ready yet (will be set upon readiness).
        }

        // Get legend.
        PointCloudLegend pointCloudLegend = resView.getPointCloudLegend();
        if(pointCloudLegend == null){
            return; // Layer not ready yet (will be set upon readiness).
        }

        // Update state.
        if(pointCloudState != null){
            // The state is updated before the legend is touched, because
            // applyPointCloudLegendChange reads the value back from the state by field name, not
            // from the event.
            pointCloudState.setDefault(ev.name, ev.newValue);
        }

        // Apply the change to the legend.
        applyPointCloudLegendChange(viewer, pointCloudState, pointCloudLegend, ev.name);

        // Check if the visibility may have changed.
        if(ev.name.equals("visibility")){
            // Visibility is re-evaluated across all views, not only this viewer.
            updateVisibility();
        }

        // Assign new or updated style.
        resView.setPointCloudLegend(pointCloudLegend);

        // Repaint.
        viewer.repaint(true);
    }

    /**
     * Handles an image property set event.
     * @param ev
     */
    public void handleImageLegendChange(MapViewer viewer, ChangeEvent ev){
        if(!"update".equals(ev.type)) return;

        // Get current view component.
        GenericResourceView resourceView = getViewFor(viewer);
        if(resourceView == null){
            return; // Layer not ready yet (will be set upon readiness).
        }

        // Update state.
        if(imageState != null){
            // The state is updated first, so the transparency read below sees the new value.
            imageState.setDefault(ev.name, ev.newValue);
        }

        // Check if the visibility may have changed.
        if(ev.name == "visibility"){
            updateVisibility();
        }

        if(ev.name.equals("transparency")){
            double transparency = imageState.getDouble("transparency");
            Message.print(logTag, "Set transparency = " + transparency);
            resourceView.setImageTransparency(transparency);
        }

        // Repaint.
        viewer.repaint(true);
    }

    /**
     * Handles mesh update.
     * @param ev
     */
    public void handleMeshLegendChange(MapViewer viewer, ChangeEvent ev){
        if(!"update".equals(ev.type)) return;

        // Get current view component.
        GenericResourceView resourceView = getViewFor(viewer);
        if(resourceView == null){
            return; // Layer not ready yet (will be set upon readiness).
        }

        // Update state.
        if(meshState != null){
            // The state is updated first, because applyMeshLegendChange reads from it.
            meshState.setDefault(ev.name, ev.newValue);
        }

        // Apply update
        applyMeshLegendChange(meshState, resourceView, ev.name);

        // Check if the visibility may have changed.
        if(ev.name == "visibility"){
            updateVisibility();
        }

        // Repaint.
        viewer.repaint(true);
    }

    /**
     * Handles a vector layer point update event.
     * Only updates visibility!
     * @param ev
     */
    public void handleVectorPointLegendChange(MapViewer viewer, ChangeEvent ev){
        // Names other than "visibility" are only stored in the state.
        if(!"update".equals(ev.type)) return;

        // Get current view component.
        final GenericResourceView resView = getViewFor(viewer);
        if(resView == null){
            Message.printWarning(logTag, "Project layer not found.");
            return; // Layer not ready yet (will be set upon readiness).
        }

        // Update state.
        if(vectorPointState != null) {
            vectorPointState.setDefault(ev.name, ev.newValue);
        }

        // Apply.
        if(ev.name.equals("visibility")){

            // Check global visibility.
            boolean globVis = vectorPointState.getBoolean(ev.name);
            if(globalState != null){
                // Adjust for global visibility.
                globVis = globVis && globalState.isVisible(viewer.getViewerId());
            }

            // Check if reference.
            if(resView.getViewer().isReference()){
                // Reference layer handling.
                resView.setVectorPointVisible(vectorReferenceVisible && globVis);
            } else {
                // Top view and other viewer handling.
                resView.setVectorPointVisible(globVis);
            }
        }

        // Repaint.
        viewer.repaint(true);
    }

    /**
     * Handles a vector layer line update event.
     * Only updates visibility!
     * @param ev
     */
    public void handleVectorLineLegendChange(MapViewer viewer, ChangeEvent ev){
        if(!"update".equals(ev.type)) return;

        // Get current view component.
        final GenericResourceView resView = getViewFor(viewer);
        if(resView == null){
            Message.printWarning(logTag, "Project layer not found.");
            return; // Layer not ready yet (will be set upon readiness).
        }

        // Update state.
        if(vectorLineState != null) {
            vectorLineState.setDefault(ev.name, ev.newValue);
        }

        // Apply.
        if(ev.name.equals("visibility")){

            // Check global visibility.
            boolean globVis = vectorLineState.getBoolean(ev.name);
            if(globalState != null){
                // Adjust for global visibility.
                globVis = globVis && globalState.isVisible(viewer.getViewerId());
            }

            // Check if reference.
            if(resView.getViewer().isReference()){
                // Reference layer handling.
                resView.setVectorLineVisible(vectorReferenceVisible && globVis);
            } else {
                // Top view and other viewer handling.
                resView.setVectorLineVisible(globVis);
            }
        }

        // Repaint.
        viewer.repaint(true);
    }

    /**
     * Handles a vector layer area update event.
     * Only updates visibility!
     * @param ev
     */
    public void handleVectorAreaLegendChange(MapViewer viewer, ChangeEvent ev){
        if(!"update".equals(ev.type)) return;

        // Get current view component.
        final GenericResourceView resView = getViewFor(viewer);
        if(resView == null){
            Message.printWarning(logTag, "Project layer not found.");
            return; // Layer not ready yet (will be set upon readiness).
        }

        // Update state.
        if(vectorAreaState != null) {
            vectorAreaState.setDefault(ev.name, ev.newValue);
        }

        // Apply.
        if(ev.name.equals("visibility")){

            // Check global visibility.
            boolean globVis = vectorAreaState.getBoolean(ev.name);
            if(globalState != null){
                // Adjust for global visibility.
                globVis = globVis && globalState.isVisible(viewer.getViewerId());
            }

            // Check if reference.
            if(resView.getViewer().isReference()){
                // Reference layer handling.
                resView.setVectorAreaVisible(vectorReferenceVisible && globVis);
            } else {
                // Top view and other viewer handling.
                resView.setVectorAreaVisible(globVis);
            }
        }

        // Repaint.
        viewer.repaint(true);
    }

    /**
     * Handles a global layer update event.
     * Only updates visibility!
     * Applies it to all sub-layers!
     * @param ev
     */
    public void handleGlobalLegendChange(MapViewer viewer, ChangeEvent ev){
        // A global change fans out to every sub-layer state that has been set. The same event
        // object is reused: its name stays "visibility", but newValue is replaced with each
        // sub-state's own visibility before each handler runs. This keeps the global value from
        // being written into the sub-states; each handler then combines the sub-state's flag with
        // globalState.isVisible for the viewer. The caller's event is left holding the last
        // sub-state's value.
        if(!"update".equals(ev.type)) return;

        // Update global state is performed in all sub-layers.
        if(pointCloudState != null){
            ev.newValue = "" + pointCloudState.visibility;
            handlePointCloudLegendChange(viewer, ev);
        }
        if(imageState != null){
            ev.newValue = "" + imageState.visibility;
            handleImageLegendChange(viewer, ev);
        }
        if(meshState != null){
            ev.newValue = "" + meshState.visibility;
            handleMeshLegendChange(viewer, ev);
        }
        if(vectorPointState != null){
            ev.newValue = "" + vectorPointState.visibility;
            handleVectorPointLegendChange(viewer, ev);
        }
        if(vectorLineState != null){
            ev.newValue = "" + vectorLineState.visibility;
            handleVectorLineLegendChange(viewer, ev);
        }
        if(vectorAreaState != null){
            ev.newValue = "" + vectorAreaState.visibility;
            handleVectorAreaLegendChange(viewer, ev);
        }

        // Repaint.
        viewer.repaint(true);
    }

    // ==================================================
    // View extensions.
    // ==================================================

    /**
     * Collects the attribute definitions from the first view.
     * This may be used to search and filter data.
     * @return A list of the attributes for this data set.
     */
    @Override
    public ArrayList<String> findAttributeDefinitions(){

        // Only the first view, by viewer id order, is asked. The result is empty when there are no
        // views.
        ArrayList<String> definitions = new ArrayList<String>();

        // Find the name/definition.
        String viewerId = null;
        for(String id : views.keySet()){
            viewerId = id;// Use first one.
            GenericResourceView view = views.get(viewerId);
            ArrayList<String> defs = view.findAttributeDefinitions();
            Message.print(logTag, "Found " + defs.size() + " attribute definitions (generic).");
            for(String def : defs) {
                definitions.add(def);
            }
            break;
        }
        Message.print(logTag, "Found " + definitions.size() + " attribute definitions in all layers.");
        return definitions;
    }

    /**
     * Searches the object(s) with the specified attribute name and attribute values in the first view,
     * and sets them as the current selection.
     * @param attributeName The name of the attribute, specified by findAttributeDefinitions().
     * @param attributeValues The possible selectable values or null if none found. Multiple values can be selected.
     * @param searchMode The search mode.
     * @return
     */
    @Override
    public ArrayList<DataSetObject> searchAttributes(String attributeName, String[] attributeValues, String searchMode){

        ArrayList<DataSetObject> objects_ = new ArrayList<DataSetObject>();

        // Find the name/definition.
        if(views.size() > 0){
            // This takes the view with the smallest viewer id.
            GenericResourceView view = views.values().iterator().next();
            // Find all objects that match the attribute value pattern in the selected attribute.
            ArrayList<DataSetObject> objects = view.findByAttribute(attributeName, attributeValues, searchMode);
            Message.print(logTag, "Found " + objects.size() + " dataset objects (generic).");
            for(DataSetObject obj : objects){
                objects_.add(obj);
            }
        }

        // The selection is replaced even when nothing was found, which leaves it empty.
        workspace.getSelectionManager().setObjectListWithDataSetObjects(objects_);
        return objects_;
    }

    /**
     * Gets an intersection with the terrain, if available.
     * @param line
     * @return
     */
    @Override
    public CRSCoordinate getDemIntersection(String crs, OLine3D line, boolean useSurface) {

        // We only apply this if we are a dem.
        if(demModel == null){
            return null;
        }

        // Compute.
        OPoint3D demIntersection = demModel.getHeightModelIntersection2(crs, line);
        if(demIntersection != null){
            return new CRSCoordinate(crs, demIntersection.getCoordinate());
        }

        return null;
    }

    /**
     * Gets a DEM value above or below the coordinate (only applies if this resource is a DEM).
     * @param coordinate
     * @param useSurface
     * @return
     */
    @Override
    public CRSCoordinate getDemHeightValue(CRSCoordinate coordinate, boolean useSurface) {

        // We only apply this if we are a dem.
        if(demModel == null){
            return null;
        }

        // Compute via intersection.
        OPoint3D p0 = OPoint3D.fromCoordinate(coordinate.getCoordinate(), false);
        OPoint3D p1 = OPoint3D.fromCoordinate(coordinate.getCoordinate(), true);
        // p1's Z is lowered by 5.0, and the DEM intersection is sought along the line from p0 to
        // p1 in the coordinate's CRS.
        p1.setZ(p1.getZ() - 5.0);
        OLine3D line = OLine3D.fromPoints(p0,p1);
        OPoint3D demIntersection = demModel.getHeightModelIntersection2(coordinate.getCRS(), line);
        if(demIntersection != null){
            return new CRSCoordinate(coordinate.getCRS(), demIntersection.getCoordinate());
        }

        return null;
    }

    /**
     * Gets the Z-value from a reference layer for a coordinate, mostly used by the topview.
     * @param coordinate
     * @return The z-value or null if not found.
     */
    @Override
    public Double getReferenceZ(CRSCoordinate coordinate) {
        return null;
    }

    /**
     * Returns all valid dataset instances for use in operations.
     * @return
     */
    @Override
    public ArrayList<DataSet> getLinearReferencingDataSets(){
        ArrayList<DataSet> sets = new ArrayList<DataSet>();
        for(GenericProjectFile fileProject : project.getFileProjects()){
            VectorDataSet set = fileProject.getVectorDataSet();
            if(set == null){
                continue;
            }

            // Add the dataset from the vector set.
            sets.add(set.getDataSet());
        }
        return sets;
    }

    /**
     * Finds a dataset object based on its name.
     * @param name
     * @return
     */
    @Override
    public DataSet findDataSetByName(String name){
        for(GenericProjectFile fileProject : project.getFileProjects()){
            VectorDataSet set = fileProject.getVectorDataSet();
            if(set == null){
                continue;
            }
            // Check direct name.
            if(Strings.equals(set.getDataSet().getDataSetName(), name)){
                // Return the dataset from the vector set.
                return set.getDataSet();
            }
        }
        return null;
    }

    /**
     * Checks the resource id.
     * @param resourceId
     * @return
     */
    @Override
    public boolean hasResourceId(Long resourceId){
        // This needs resource to be set, either after open() or from a factory that supplies it.
        return Numbers.equalsLong(resource.id, resourceId);
    }

    @Override
    public boolean isEditable() {
        // Check if the dataset behind this resource can apply changes.
        if (this.project instanceof GenericProjectFile) {
            try {
                GenericProjectFile project = (GenericProjectFile) this.project;
                VectorDataSet vectorDataSet = project.getVectorDataSet();
                DataSet dataSet = vectorDataSet.getDataSet();
                // We can edit this resource only if the dataset behind it accepts changes.
                return dataSet.canApplyChanges();
            } catch (Exception ex) {
                Message.printError(logTag, ex, "Error checking if the underlying dataset can apply changes.");
                return false;
            }
        } else {
            return false;
        }
    }
}
