/*
 * Wraps one mobile mapping project as a workspace resource, covering its photos, point clouds,
 * meshes, trajectories and coverage. Most requests go to a per-viewer MobileResourceView held in
 * viewsByViewerId. The lifecycle runs as follows: a factory method, then open() to resolve the
 * storage file and load the MobileProject, then openView() once per viewer, then closeView() or
 * close(). Legend states are stored here and replayed as "update" events through the
 * handle*LegendChange methods. Those methods write each value back into the stored legend and push
 * it to the views. applyVisibility() combines global, per-viewer and reference flags into each
 * view's final visibility.
 */
package com.torvibex.orbitx.publisher.mobile;

import com.torvibex.mapping3d.model.resource.Resource;
import com.torvibex.mapping3d.session.ContextShareResource;
import com.torvibex.orbit.core.coordinate.CRSCoordinate;
import com.torvibex.orbit.core.coordinate.system.projection.LocalGeoGraphicPlane;
import com.torvibex.orbit.core.dataset.DataSet;
import com.torvibex.orbit.core.geom.OLine3D;
import com.torvibex.orbit.core.geom.OPoint3D;
import com.torvibex.orbit.core.legend.Legend;
import com.torvibex.orbit.core.legend.LegendSetup;
import com.torvibex.orbit.core.object.DataSetObject;
import com.torvibex.orbit.core.object.spatial.CRSSpatialBounds;
import com.torvibex.orbit.core.render.ParameterDescription;
import com.torvibex.orbit.core.render.ParameterManager;
import com.torvibex.orbit.core.render.ScaleRange;
import com.torvibex.orbit.core.render.ViewProjection;
import com.torvibex.orbit.core.render.ViewRasterPerspective;
import com.torvibex.orbit.core.render.buffer.ColorBuffer;
import com.torvibex.orbit.core.render.modifier.Modifier;
import com.torvibex.orbit.core.render.modifier.ModifierSet;
import com.torvibex.orbit.core.render.renderer.PathRenderer;
import com.torvibex.orbit.core.render.renderer.PointRenderer;
import com.torvibex.orbit.core.rendergl.ViewRenderManager;
import com.torvibex.orbit.core.rendergl.graphics.GLGraphics;
import com.torvibex.orbit.core.rendergl.layer.ViewLayer;
import com.torvibex.orbit.core.rendergl.vector.VectorDataModel;
import com.torvibex.orbit.core.rendergl.vector.VectorDataSet;
import com.torvibex.orbit.system.dataset.descriptor.classification.ClassificationClasses;
import com.torvibex.orbitx.photo.photo.PanoramaCamera;
import com.torvibex.orbitx.photo.photo.PhotoCamera;
import com.torvibex.orbitx.photo.photo.PhotoImageBuffer;
import com.torvibex.orbitx.photo.photo.PhotoProjection;
import com.torvibex.orbitx.photo.photo.PlanarCamera;
import com.torvibex.orbitx.pointcloud.model.StandardAttributes;
import com.torvibex.orbitx.pointcloud.rendergl.PointCloudDataModel;
import com.torvibex.orbitx.pointcloud.rendergl.PointCloudLegend;
import com.torvibex.orbitx.publisher.generic.GenericResource;
import com.torvibex.orbitx.publisher.publics.DEMResource;
import com.torvibex.orbitx.publisher.publics.M3DResource;
import com.torvibex.orbitx.publisher.publics.M3DResourceUtil;
import com.torvibex.orbitx.publisher.publics.M3DResourceView;
import com.torvibex.orbitx.publisher.publics.M3DView;
import com.torvibex.orbitx.publisher.publics.M3DWorkspace;
import com.torvibex.orbitx.publisher.publics.PhotoIdentifier;
import com.torvibex.orbitx.publisher.publics.SessionManager;
import com.torvibex.orbitx.publisher.publics.TimePeriod;
import com.torvibex.orbitx.publisher.publics.model.ChangeEvent;
import com.torvibex.orbitx.publisher.publics.model.PlayActionEventListener;
import com.torvibex.orbitx.publisher.publics.model.StateWorkspace;
import com.torvibex.orbitx.publisher.publics.model.ViewMetadata;
import com.torvibex.orbitx.publisher.publics.model.workspace.LegendState;
import com.torvibex.orbitx.publisher.util.RenderModeUtil;
import com.torvibex.orbitx.uif.viewer.MapViewer;
import com.torvibex.tool.Colors;
import com.torvibex.tool.Images;
import com.torvibex.tool.Numbers;
import com.torvibex.tool.Strings;
import com.torvibex.tool.image.cache.ThumbnailCache;
import com.torvibex.tool.image.tile.TileDataReader;
import com.torvibex.tool.image.tile.TiledImage;
import com.torvibex.tool.image.tile.TiledImageFactory;
import com.torvibex.tool.image.tile.TiledImageSet;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.progress.ProgressMonitor;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.TreeMap;

/**
 * Many methods look up the MobileResourceView registered under a viewer id and return null, 0, -1
 * or false when none is registered. Instances come only from the static create* factories, because
 * the constructor is private.
 */
public class MobileResource implements MobileProjectGroupListener, PlayActionListener, 
DEMResource, M3DResource {

	/**
	 * Tag passed to every Message.print call in this class, so log lines can be traced back to it.
	 */
	private static String logTag = MobileResource.class.getSimpleName();
	
	
	//// General information and next-level objects.

	// Key component objects.
	private SessionManager sessionManager;
	
	/**
	 * Storage file of the project. It may be set by a factory, and open() fills it from the
	 * context share or the server only while it is still null.
	 */
	private String fileName;
	
	/**
	 * Boxed id used for session calls such as closeResource and for workspace.closePhotos.
	 */
	private Long resourceId; // Prefer this one for referencing the resources.

	/**
	 * When null at open(), it is fetched from the session manager by resourceId. Its
	 * storage_space_type and file fields then decide how fileName is resolved.
	 */
	private Resource resource; // Resource metadata, such as resource ID.
	
	/**
	 * Loaded project. It stays null until open() succeeds with a file that MobileProjectFactory
	 * accepts, and many methods treat null as "nothing loaded".
	 */
	private MobileProject project;

	/**
	 * Sorted by viewer id, so every loop over the views, and the "first view" picked by the
	 * attribute searches, follows viewer-id order.
	 */
	private TreeMap<String,MobileResourceView> viewsByViewerId;
	
	/**
	 * Outside listeners that receive changedPlayActionState() when any of this resource's views
	 * reports a play-state change.
	 */
	private ArrayList<PlayActionEventListener> playActionListeners;
	
	/**
	 * When set before open(), openResource passes it to the factory as the "content.type"
	 * property.
	 */
	private String contentTypeOverride = null;

	
	//// State information.
	
	public boolean isOpen;
	
	/**
	 * Per-viewer legend states, keyed by viewer id. They are replayed when a view opens and when a
	 * dynamic group opens a sub-resource.
	 */
	private TreeMap<String,LegendState> pointCloudLegends = null;
	private TreeMap<String,LegendState> meshLegends = null;
	/**
	 * Image, photo, coverage and global legends are single states shared by all viewers. Only the
	 * global legend's visibility is evaluated per viewer id.
	 */
	private LegendState imageLegend = null;
	private LegendState photoLegend = null;
	private LegendState coverageLegend = null;
	private LegendState globalLegend = null;
	
	/**
	 * Package-visible. It may be null for a project opened without a workspace, yet openView,
	 * showTopView and the update* methods dereference it.
	 */
	M3DWorkspace workspace; //the corresponding workspace object for this resource
	
	// The views that are visible.
	private ArrayList<M3DView> openViews;
	
	/**
	 * Compared by identity in setFocusPhoto, so passing the same object again triggers no repaint.
	 */
	private PhotoObject focusPhoto;
	
	/**
	 * Current tag and time filters. They are kept here so openView can hand them to views created
	 * later.
	 */
	private String tagFilter;
	private TimePeriod timeFilter;
	
	/**
	 * Flags passed to the views together with each filter, choosing whether a resource group's
	 * children are used.
	 */
	private boolean timeFilterResourceGroupUseChildren;
	private boolean tagFilterResourceGroupUseChildren;
	
	// Visibility flags for reference views.
	private boolean referenceImageVisible;
	/**
	 * Set by setReferenceVisibilities. In applyVisibility the point cloud and mesh flags further
	 * restrict what reference viewers show.
	 */
	private boolean referencePointCloudVisible;
	private boolean referenceCoverageVisible;
	private boolean referenceMeshVisible;

	
	// Constructors.
	
	private MobileResource(M3DWorkspace workspace) {
		// The private constructor only sets up empty collections and takes the session manager
		// from the workspace. The factories then fill in the id, file, resource or project.
		this.workspace = workspace;
		// The GL driver opens a project without a workspace, and so without a server session.
		this.sessionManager = (workspace == null) ? null : workspace.getSessionManager();
	
		// A new resource starts closed, so open() performs the full resolve-and-load sequence on
		// its first call.
		this.isOpen = false;
		
		this.openViews = new ArrayList<M3DView>();
		
		this.viewsByViewerId = new TreeMap<String,MobileResourceView>();
		
		this.playActionListeners = new ArrayList<PlayActionEventListener>();
		
		this.pointCloudLegends = new TreeMap<String,LegendState>();
		this.meshLegends = new TreeMap<String,LegendState>();
	}
	
	/**
	 * Builds a Resource locally with id, file and name. Because both resource and fileName are
	 * then set, open() makes no server lookup and goes straight to loading the file.
	 */
	public static MobileResource createLocal(M3DWorkspace workspace, int id, String fileName, String name) {
		MobileResource resource = new MobileResource(workspace);
		// Converts the int id through Numbers.intToLong and boxes it, and the same Long is copied
		// into the Resource below.
		resource.resourceId = new Long(Numbers.intToLong(id));
		resource.fileName = fileName;
		resource.resource = new Resource();
		resource.resource.id = resource.resourceId;
		resource.resource.file = fileName;
		resource.resource.name = name;
		return resource;
	}
	
	/**
	 * Sets only the id and file name. open() therefore still fetches the Resource from the session
	 * manager, but skips getServerFileName unless a context share lookup replaces fileName.
	 */
	public static MobileResource createContextShare(M3DWorkspace workspace, int id, String fileName) {
		MobileResource resource = new MobileResource(workspace);
		resource.resourceId = new Long(Numbers.intToLong(id));
		resource.fileName = fileName;
		return resource;
	}
	
	/**
	 * Sets only the id. open() must fetch the Resource from the session manager and resolve the
	 * file name from it.
	 */
	public static MobileResource createFromResourceId(M3DWorkspace workspace, int id) {
		MobileResource resource = new MobileResource(workspace);
		resource.resourceId = new Long(Numbers.intToLong(id));
		return resource;
	}
	
	/**
	 * Wraps a project that is already loaded. open() then skips both resolving and loading, and
	 * only registers the group listener and marks the resource open.
	 */
	public static MobileResource createFromProject(M3DWorkspace workspace, MobileProject project) {
		MobileResource resource = new MobileResource(workspace);
		resource.resourceId = project.getResource().id;
		resource.project = project;
		resource.resource = project.getResource();
		return resource;
	}

	
	//// Methods.

	public void setMaxSearchDistance(double maxSearchDistance) {
		// Delegates to the project, so it may only be called once the project has been loaded.
		project.setMaxSearchDistance(maxSearchDistance);
	}

	@Override
	public ArrayList<TimePeriod> getTimePeriods(boolean getAll) {
		// Returns null, not an empty list, when no project is loaded.
		if (this.project == null)
			return null;
		return this.project.getTimePeriods(getAll);
	}

	public void checkViewPhotoVisibility(String viewerId) {
		// Expects a view registered under viewerId, and has no guard for an unknown id.
		this.viewsByViewerId.get(viewerId).checkVisibilityWithPhotoObject();
	}

	/**
	 * A null viewerId applies the filter to every view. A non-null id updates only the matching
	 * view, yet the filter fields here change for all views opened later.
	 */
	@Override
	public void setTimeFilter(String viewerId, TimePeriod timePeriod, boolean useChildrenForResourceGroup) {
		// Set up a filter.
		this.timeFilterResourceGroupUseChildren = useChildrenForResourceGroup;
		this.timeFilter = timePeriod;
		for (String viewId : this.viewsByViewerId.keySet()) {
			
			if (viewerId != null && !Strings.equals(viewId, viewerId))
				continue; // Do not update not-matching view.
			MobileResourceView view = this.viewsByViewerId.get(viewId);
			view.setTimeFilter(timePeriod, useChildrenForResourceGroup);
		}
		// Visibility is recomputed for all views, and only after the filter has reached them, so
		// that the following photo check sees the filtered state.
		applyVisibility();
		
		// Re-check the photo visibility.
		for (String viewId : this.viewsByViewerId.keySet()) {
			
			// The second pass uses the same viewer-id match as the first, so only the views that
			// were refiltered re-check their displayed photo.
			if (viewerId != null && !Strings.equals(viewId, viewerId))
				continue; // Do not update not-matching view.
			MobileResourceView view = this.viewsByViewerId.get(viewId);
			view.checkVisibilityWithPhotoObject();
		}
	}
	
	public boolean getTimeFilterResourceGroupUseChildren() {
		return this.timeFilterResourceGroupUseChildren;
	}
	
	public TimePeriod getTimeFilter() {
		return this.timeFilter;
	}
	
	@Override
	public Long getResourceId() {
		return this.resourceId;
	}

	public String getResourceName() {
		// Returns null for resources built by createContextShare or createFromResourceId until
		// open() has fetched the Resource.
		if (this.resource == null)
			return null;
		return this.resource.name;
	}
	
	public int getResourceCount() {
		// A group reports its own count. A single project counts its resource locations, which
		// gives 0 when no project is loaded.
		if (this.project instanceof MobileProjectGroup) {
			MobileProjectGroup projectGroup = (MobileProjectGroup)this.project;
			return projectGroup.getResourceCount();
		}
		return this.getResourceLocations().size();
	}
	
	public void updateRenderModeStreetlevelPlanarEnabled() {
		// Pushes the workspace's current flag to every open view. openView applies the same flag
		// to each new view, so the two stay in line.
		for(M3DResourceView tempView : this.viewsByViewerId.values()) {
			MobileResourceView view = (MobileResourceView) tempView;
			view.setRenderModeStreetlevelPlanarEnabled(workspace.isRenderModeStreetlevelPlanarEnabled());
		}
	}
	
	public void updateShowNearbyPhotosInStreetlevelPhotoView() {
		// Same pattern for the nearby-photos flag, read from the workspace each time this runs.
		for(M3DResourceView tempView : this.viewsByViewerId.values()) {
			MobileResourceView view = (MobileResourceView) tempView;
			view.setShowNearbyPhotosInStreetlevelPhotoView(workspace.getShowNearbyPhotosInStreetlevelPhotoView());
		}
	}

	public void updateShowPixelDetectionAnnotations() {
		// Passes both the annotation on/off flag and the tag selection from the workspace to each
		// view.
		for(M3DResourceView tempView : this.viewsByViewerId.values()) {
			MobileResourceView view = (MobileResourceView) tempView;
			view.setShowPixelDetectionAnnotations(workspace.getShowPixelDetectionAnnotations(), workspace.getShowPixelDetectionAnnotationTags());
		}
	}

	@Override
	public ArrayList<String> getResourceLocations() {
		// Copies the locations into a new list, so callers can change the result without touching
		// the project's own list. An empty list means no project is loaded.
		ArrayList<String> locations = new ArrayList<String>();
		if (this.project != null) {
			for (String s : this.project.getResourceLocations())
				locations.add(s);
		}
		
		return locations;
	}

	public int getOpeningSubResourcesCount() {
		// Only a project group reports sub-resources that are still opening. A single project or
		// no project gives 0.
		int count = 0;
		if (this.project instanceof MobileProjectGroup) {
			MobileProjectGroup projectGroup = (MobileProjectGroup)this.project;
			count += projectGroup.getOpeningSubResourcesCount();
		}
		return count;
	}

	@Override
	public String getResourceFileName() {
		return this.fileName;
	}

	@Override
	public ArrayList<String> getPhotoResourceTags(String viewId, String tagType) {
		// Unlike getTags, this returns null when no project is loaded.
		if (this.project == null)
			return null;
		return this.project.getPhotoResourceTags(viewId, tagType);
	}
	
	@Override
	public ArrayList<String> getTags(String viewId, boolean includePhotoTags, String[] propertyNames, boolean includeChildrenTags) {
		// Returns an empty list rather than null when no project is loaded, so callers can iterate
		// without a check.
		if (this.project == null)
			return new ArrayList<String>();
		return this.project.getTags(viewId, includePhotoTags, propertyNames, includeChildrenTags);
	}
	
	/**
	 * Unlike setTimeFilter, the tag filter always goes to every view, and it is stored for views
	 * opened later.
	 */
	@Override
	public void setTagFilter(String tag, boolean useChildren) {

		// Set up a filter.
		this.tagFilter = tag;
		this.tagFilterResourceGroupUseChildren = useChildren;
		for (String viewId : this.viewsByViewerId.keySet()) {
			MobileResourceView view = this.viewsByViewerId.get(viewId);
			view.setTagFilter(tag, useChildren);
		}
		// Visibility is recomputed before the photo check, in the same order as in setTimeFilter.
		applyVisibility();
		
		// Re-check the photo visibility.
		for (String viewId : this.viewsByViewerId.keySet()) {
			MobileResourceView view = this.viewsByViewerId.get(viewId);
			view.checkVisibilityWithPhotoObject();
		}
	}
	
	public String getTagFilter() {
		return this.tagFilter;
	}
	
	public boolean getTagFilterResourceGroupUseChildren() {
		return this.tagFilterResourceGroupUseChildren;
	}
	
	public String getContentType() {
		// Needs a loaded project. The override set by setContentTypeOverride only takes effect
		// while opening and is not read here.
		return this.project.getContentType();
	}
	
	/**
	 * Must be called before open() to have any effect, because openResource only reads it while
	 * creating the project.
	 */
	public void setContentTypeOverride(String value) {
		this.contentTypeOverride = value;
	}
	
	@Override
	public M3DResource open() throws Exception {
		
		// Repeated calls return at once, so callers may call open() without checking isOpen.
		if (this.isOpen)
			return this; // Do nothing.
		
		// Resolving runs only when no project was supplied. A resource from createFromProject
		// skips straight to the loading block.
		if (this.project == null) {

			// Build up the per-state information.
			if (this.resource == null) { // Not from opening.
				// Needs a session manager, which a workspace-less resource does not have.
				this.resource = sessionManager.openResource(this.resourceId);
			}
			
			// Handle resources in a context share.
			if (Strings.equals(this.resource.storage_space_type, "contextshare")) {
				ContextShareResource ctxResource = sessionManager.findContextShareResourceByFile(this.resource.file);
				if (ctxResource != null) {
					this.fileName = ctxResource.getAbsoluteMainFileName();
				} else {
					String p0 = Strings.substringFrom(this.resource.file, Strings.getLength("context-share://"));
					String[] parts = Strings.split(p0, "/");
					String contextShareSpace = parts[0];
					String resourceTag = parts[1];
					this.fileName = sessionManager.openContextShareResource(contextShareSpace, resourceTag).getAbsoluteMainFileName();
				}
			}
			
			// Only runs when neither a factory nor the context share step supplied a file. The
			// file is then asked from the server by the resource's file field.
			if (this.fileName == null) {
				this.fileName = sessionManager.getServerFileName(this.resource.file);
			}
			Message.print(logTag, "Storage filename: " + this.fileName);
		}

		// Start loading.
		if (!this.isOpen) {
			if (this.project == null) {
				// Files that the factory does not recognise leave project null. The resource is
				// still marked open, and the project-dependent methods then return their empty
				// answers.
				if (MobileProjectFactory.isMobileProjectResource(this.fileName)) {
					Message.print(logTag, "Opening resource...");
					MobileProject project = MobileResource.openResource(this, this.fileName);
					this.project = project;
					Message.print(logTag, "Resources is open.");
				}
			}

			// Only dynamic groups load sub-resources on the fly. The listener lets
			// handleResourceOpened reapply legends when that happens.
			if (this.project instanceof MobileProjectGroup) {
				MobileProjectGroup projectGroup = (MobileProjectGroup)this.project;
				if (projectGroup.isDynamic())
					projectGroup.addListener(this);
			}

			this.isOpen = true;
		}
		return this;
	}

	/**
	 * Creates the project through MobileProjectFactory and blocks on isReady().waitFor() until it
	 * has loaded, so open() only returns with a usable project.
	 */
	private static MobileProject openResource(MobileResource mobileResource, String fileName) throws Exception {
		
		Message.print(logTag, "Creating mobile project '" + fileName + "'");
		Properties properties = new Properties();
		// The override goes in as a property, so the factory sees it without a dedicated
		// parameter.
		if (mobileResource.contentTypeOverride != null)
			properties.setProperty("content.type", mobileResource.contentTypeOverride);
		// Without a session manager, session and workspace id are both passed as null, which is
		// the case for a project opened without a workspace.
		MobileProject project = MobileProjectFactory.openResource(mobileResource.resource,
				fileName, properties,
				(mobileResource.sessionManager == null) ? null : mobileResource.sessionManager.getSession(),
				(mobileResource.sessionManager == null) ? null : mobileResource.sessionManager.getWorkspaceId()).isReady().waitFor();
	
		Message.print(logTag, "Created mobile project '" + fileName + "'");
		// The photo bounds are printed right after loading as a log check.
		Message.print(logTag, "The photo spatial bounds are " + project.getPhotoBounds());
		
		return project;
	}
	
	/**
	 * Creates a per-viewer view carrying the current tag and time filters, registers it, waits
	 * until it is ready, then replays every stored legend. New viewers therefore start with the
	 * same styling as the existing ones.
	 */
	@Override
	public M3DResourceView openView(M3DView view) throws Exception {
		
		Message.print(logTag, "openView(" + view.getViewerId() + ")");
		
		// Open the view.
		MobileResourceView resourceView = new MobileResourceView(this, view, null, this.tagFilter, this.tagFilterResourceGroupUseChildren, this.timeFilter, this.timeFilterResourceGroupUseChildren);
		// This resource listens to the view's play actions and relays them through
		// changedPlayActionState to its own listeners.
		resourceView.addPlayActionListener(this);
		// Registering under the viewer id replaces any earlier view for the same id without
		// closing it.
		this.viewsByViewerId.put(view.getViewerId(), resourceView);
		
		// Add view to the open views list.
		this.openViews.add(view);

		// Wait for the creation.
		this.viewsByViewerId.get(view.getViewerId()).isReady().waitFor();

		// Establish the initial mesh and point cloud legends.
		if (this.meshLegends.containsKey(view.getViewerId())) {
			// The mesh and point cloud legends are per viewer, so they are replayed only when this
			// viewer id already has one, for example after a close and reopen of the same id.
			LegendState legendState = this.meshLegends.get(view.getViewerId());
			setClientMeshLegend(view, legendState);
		}
		if (this.pointCloudLegends.containsKey(view.getViewerId())) {
			LegendState legendState = this.pointCloudLegends.get(view.getViewerId());
			setClientPointCloudLegend(view, legendState);
		}
		
		// Establish the initial global legend.
		if (this.globalLegend != null)
			setClientGlobalLegend(view, this.globalLegend);
		
		// Establish the initial image legend.
		if (this.imageLegend != null)
			setClientImageLegend(view, this.imageLegend);
		
		// Establish the initial photo legend.
		if (this.photoLegend != null)
			setClientPhotoLegend(view, this.photoLegend);
		
		// Establish the initial coverage legend.
		if (this.coverageLegend != null)
			setClientCoverageLegend(view, this.coverageLegend);
		
		// Workspace display flags are applied last, after the view is ready and styled.
		resourceView.setRenderModeStreetlevelPlanarEnabled(workspace.isRenderModeStreetlevelPlanarEnabled());
		resourceView.setShowNearbyPhotosInStreetlevelPhotoView(workspace.getShowNearbyPhotosInStreetlevelPhotoView());
		resourceView.setShowPixelDetectionAnnotations(workspace.getShowPixelDetectionAnnotations(), workspace.getShowPixelDetectionAnnotationTags());

		return resourceView;
	}

	@Override
	public M3DResourceView findView(M3DView view) {
		// A null view gives null instead of a lookup failure.
		if (view == null)
			return null;
		return this.viewsByViewerId.get(view.getViewerId());
	}

	public MobileResourceView findViewForMapViewer(MapViewer mapViewer) {

		// Returns null while no project is loaded, even if views exist. All handle*LegendChange
		// methods use this, so they do nothing before loading.
		if (this.project == null)
			return null;
		
		return this.viewsByViewerId.get(mapViewer.getViewerId());
	}	

	/**
	 * Only the point cloud legend entry is dropped here. The mesh legend for this viewer id stays
	 * in meshLegends and is replayed if a view with that id opens again.
	 */
	@Override
	public void closeView(M3DView view) {
		
		// Remove view from the open views list.
		this.openViews.remove(view);
		
		// Forget about the legend state.
		this.pointCloudLegends.remove(view.getViewerId());
		
		// Do the closure.
		MobileResourceView mobileView = this.viewsByViewerId.get(view.getViewerId());
		
		if (mobileView != null) {
			// The GL context of the viewer's last frame is handed to the view's close. It is null
			// when the viewer has no GL render manager.
			GLGraphics viewerGL = null;
			MapViewer mapViewer = view.getMapViewer();
			ViewRenderManager rm = mapViewer.getViewComponent().getGLRenderManager();
			if (rm != null) {
				viewerGL = rm.getLastFrameGL();
			}
			mobileView.close(viewerGL);
			this.viewsByViewerId.remove(view.getViewerId());
			
			// Repaints at once so the closed view's layers disappear, then clears the focus photo,
			// which repaints the remaining views.
			mapViewer.repaint(true);
			
			this.setFocusPhoto(null);
		}
	}

	@Override
	public void close() {
		// Closing a resource that is not open does nothing, which makes repeated close() calls
		// harmless.
		if (!this.isOpen)
			return;
		
		if (this.project instanceof MobileProjectGroup) {
			MobileProjectGroup projectGroup = (MobileProjectGroup)this.project;
			if (projectGroup.isDynamic())
				projectGroup.removeListener(this);
		}
		
		// Iterates over a copy because closeView removes each view from openViews. Looping over
		// the live list would fail with a concurrent modification.
		for (M3DView view : new ArrayList<M3DView>(this.openViews))
			this.closeView(view);
		
		// The project is closed only after all views are closed, and the session is released after
		// that.
		if (this.project != null)
			this.project.close();
		
		this.sessionManager.closeResource(this.resourceId);

		this.isOpen = false;
	}
	
	
	// Implementation of MobileProjectGroupListener.

	@Override
	public void handleResourceOpened(MobileProject project) {
		// Called when a dynamic group opens a sub-resource. Every stored legend is replayed to
		// every open view so the new content takes on the current styling, with coverage replayed
		// last.
		for (M3DView view : this.openViews) {
			
			if (this.globalLegend != null)
				setClientGlobalLegend(view, this.globalLegend);
			
			if (this.imageLegend != null)
				setClientImageLegend(view, this.imageLegend);

			if (this.photoLegend != null)
				setClientPhotoLegend(view, this.photoLegend);
			
			if (this.meshLegends.containsKey(view.getViewerId())) {
				LegendState legendState = this.meshLegends.get(view.getViewerId());
				setClientMeshLegend(view, legendState);
			}

			if (this.pointCloudLegends.containsKey(view.getViewerId())) {
				LegendState legendState = this.pointCloudLegends.get(view.getViewerId());
				setClientPointCloudLegend(view, legendState);
			}

			if (this.coverageLegend != null)
				setClientCoverageLegend(view, this.coverageLegend);
		}
	}

	/**
	 * Closing a sub-resource needs no legend work here, so this handler is empty.
	 */
	@Override
	public void handleResourceClosed(MobileProject project) {
	}

	
	//// Interface implementations.

	@Override
	public M3DResource waitForViewerReady(M3DView view) {
		
		// Wait until the mobile resource and view is ready.
		if (this.viewsByViewerId != null && this.viewsByViewerId.containsKey(view.getMapViewer().getViewerId())) {
			MobileResourceView mobileView = this.viewsByViewerId.get(view.getMapViewer().getViewerId());
			mobileView.isReady().waitFor();
		}
		return this;
	}


	@Override
	public M3DResource waitForReady() {

		// Wait until the mobile resource and view is ready.
		for (String viewerId : this.viewsByViewerId.keySet()) {
			MobileResourceView mobileView = this.viewsByViewerId.get(viewerId);
			mobileView.isReady().waitFor();
		}
		
		return this;
	}
	
	@Override
	public boolean hasResourceId(Long resourceId) {
		// Delegates directly, so it needs a loaded project.
		return this.project.hasResourceId(resourceId);
	}

	@Override
	public void setQueryPosition(CRSCoordinate queryPosition) {
		// Only groups react. The position is stored under the key "user", and the group then
		// updates its dynamically loaded members around it.
		if (this.project instanceof MobileProjectGroup) {
			MobileProjectGroup projectGroup = (MobileProjectGroup)this.project;
			projectGroup.setFocusPosition("user", queryPosition);
			projectGroup.updateDynamicResources();
			Message.print(logTag, "Resource group adjusted to query position.");
		}
	}

	@Override
	public double getSuggestedGroundHeight(M3DView m3dView) {
		// Returns 0.0 both when no view is registered and when the view has no suggested height,
		// so callers cannot tell the two cases apart.
		MobileResourceView view = this.viewsByViewerId.get(m3dView.getViewerId());
		if (view != null) {
			Double height = view.getSuggestedGroundHeight();
			if (height != null)
				return height.doubleValue();
		}
		return 0.0;
	}


	public String getTimestampPhoto(M3DView view, String timestampText) {

		// Asks the view for the photo matching the timestamp text, and returns null when the
		// viewer has no view.
		MobileResourceView mobileView = this.viewsByViewerId.get(view.getViewerId());
		if (mobileView != null)
			return mobileView.getTimestampPhotoObject(timestampText);
        return null;
	}

	@Override
	public void showTopViewFor(M3DView view) {
		// A CRS is passed only for reference views that have a basemap, using the basemap's CRS.
		// In all other cases the view picks its own.
		String viewCRS = null;
		// for choosing a matching basemap, use the CRS of the basemap
		if (view.isReference()) {
			if (view.getBasemap() != null) {
				viewCRS = view.getBasemap().getResourceCRS();
			}
		}
		showTopViewForViewer(view.getMapViewer(), viewCRS);
	}
	
	private void showTopViewForViewer(MapViewer viewer, String viewCRS) {

		// The viewer is repainted even when it has no view of this resource.
		MobileResourceView mobileView = this.viewsByViewerId.get(viewer.getViewerId());
		if (mobileView != null)
			mobileView.showTopView(viewCRS);

		viewer.repaint(true);		
	}

	@Override
	public String getResourceCRS() {
		
		// The CRS comes from the photo bounds, not from the envelope used by getBoundingBox. It
		// needs a loaded project and gives null when the project has no photo bounds.
		CRSSpatialBounds bounds = this.project.getPhotoBounds();
		
		if (bounds == null)
			return null;

		return bounds.getCRS();
	}
	
	@Override
	public CRSSpatialBounds getBoundingBox(String toCRS) {
		
		if (this.project == null)
			return null;
		
		// A null envelope or a null target CRS returns the envelope as it is, without transforming
		// it.
		CRSSpatialBounds bbox = this.project.getEnvelope();
		if (bbox == null || toCRS == null)
			return bbox;
		
		return bbox.transformTo(toCRS);
	}

	public void showTopView() {
		
		// Operate on each viewer of the workspace.
		MapViewer[] viewers = this.workspace.getViewerGroup().getViewers();
		for (MapViewer viewer : viewers) {
			MobileResource.this.showTopViewForViewer(viewer, null);
		}
	}

	@Override
	public void renderViewers() {
		
		// Operate on each viewer of the workspace.
		MapViewer[] viewers = this.workspace.getViewerGroup().getViewers();
		// render(false) is requested on every viewer of the workspace group, not only on this
		// resource's viewers.
		for (MapViewer viewer : viewers) {
			viewer.getViewComponent().render(false);
		}
	}

	@Override
	public void checkState(StateWorkspace state) {
		// Adds this resource's capabilities to a state shared by several resources. Flags are only
		// ORed in and Z limits only widened, so the result does not depend on the order in which
		// resources are visited.
		if (this.viewsByViewerId == null)
			return;
		if (this.project == null)
			return;
		
		// Check state in terms of pointcloud properties.

		ArrayList<PointCloudDataModel> ptmodels = this.project.getPointCloudDataModels();
		boolean hasPointCloud = ptmodels.size() > 0;
		boolean rgb = false;
		boolean intensity = false;
		boolean classification = false;
		boolean time = false;
		
		double minZ = 0;
		double maxZ = 0;
		
		// An attribute check that throws is logged and skipped, and that model's Z bounds are
		// still merged.
		for (PointCloudDataModel model : ptmodels) {
			try {
				if (model.hasPointAttribute(StandardAttributes.COLOR))
					rgb = true;
				if (model.hasPointAttribute(StandardAttributes.INTENSITY))
					intensity = true;
				if (model.hasPointAttribute(StandardAttributes.CLASSIFICATION))
					classification = true;
				if (model.hasPointAttribute(StandardAttributes.GPS_TIME))
					time = true;
			} catch (Exception e) {
				Message.printError(logTag, e, "Error checking pointcloud attributes!");
			}
			minZ = Math.min(minZ, model.getFileBounds().getMinZ());
			maxZ = Math.max(maxZ, model.getFileBounds().getMaxZ());
		}
		
		if (hasPointCloud)
			state.setPointCloud();
		
		if (this.project.isMeshAvailable())
			state.setMesh();
		
		if (this.project.isDEMAvailable())
			state.setDEM();
		
		state.pointCloudRGB = state.pointCloudRGB || rgb;
		state.pointCloudIntensity = state.pointCloudIntensity || intensity;
		state.pointCloudClassification = state.pointCloudClassification || classification;
		state.pointCloudTime = state.pointCloudTime || time;
		
		state.pointCloudMinZ = Math.min(state.pointCloudMinZ, minZ);
		state.pointCloudMaxZ = Math.max(state.pointCloudMaxZ, maxZ);
	}

	/**
	 * Only the first point cloud model is consulted. Each missing link (no project, no models, a
	 * null model, no description) gives null.
	 */
	@Override
	public ClassificationClasses getPointCloudClassificationClasses() {
		if (this.project == null)
			return null;
		ArrayList<PointCloudDataModel> ptmodels = this.project.getPointCloudDataModels();
		if (ptmodels.size() == 0)
			return null;
		if (ptmodels.get(0) == null)
			return null;
		if (ptmodels.get(0).getPointCloudDescription() == null)
			return null;
		return ptmodels.get(0).getPointCloudDescription().getClassificationClasses();
	}

	@Override
	public boolean checkViewMetadata(M3DView view, ViewMetadata viewMetadata, String sourceAction) {

		// The workspace view is updated first, then the resource's view if one exists. The result
		// is always true.
		view.checkViewMetadata(viewMetadata, sourceAction);

		if (this.viewsByViewerId != null) {
			MobileResourceView mobileView = this.viewsByViewerId.get(view.getViewerId());
			if (mobileView != null)
				mobileView.checkViewMetadata(viewMetadata, sourceAction);
		}

		return true;
    }

	@Override
	public void checkPlayFunction(M3DView view) {

		// Stop playing action when focusing to a different object.
		MobileResourceView mobileView = this.viewsByViewerId.get(view.getViewerId());
		if (mobileView != null)
			if (mobileView.isInPlayMode()) { // Requested to stop playing.
				mobileView.stopNavigation();
				mobileView.notifyPlayActionListeners();
			}
	}
	
	public ArrayList<PhotoObject> getActivePhotos() {

		ArrayList<PhotoObject> localPhotos = new ArrayList<PhotoObject>();
		// Collects each view's current photo in viewer-id order, skipping views that show none.
		for (String viewerId : this.viewsByViewerId.keySet()) {
			MobileResourceView mobileView = this.viewsByViewerId.get(viewerId);
			PhotoObject photo = mobileView.getPhotoObject();
			if (photo != null) {
				localPhotos.add(photo);
			}
		}
		return localPhotos;
	}
	
	public ArrayList<PhotoObject> getRelevantPhotos() {

		ArrayList<PhotoObject> relevanceTable = new ArrayList<PhotoObject>();
		// Merges each view's relevant photos into one table through
		// M3DResourceUtil.addUniquePhotos, skipping views that have no list.
		for (String viewerId : this.viewsByViewerId.keySet()) {
			MobileResourceView mobileView = this.viewsByViewerId.get(viewerId);
			ArrayList<PhotoObject> localRelevance = mobileView.getRelevantPhotos();
			if (localRelevance != null)
				M3DResourceUtil.addUniquePhotos(localRelevance, relevanceTable, 0);
		}
		return relevanceTable;
	}
    
	public PhotoObject getFocusPhoto() {
		return this.focusPhoto;
	}
	
    public void setFocusPhoto(PhotoObject object) {
    	// The guard compares references, so an equal but distinct PhotoObject still counts as a
    	// change.
    	if (this.focusPhoto == object) {
    		// Do nothing.
    	} else {
    		this.focusPhoto = object;
    		
    		// Update selected photo.
    		for (String viewerId : this.viewsByViewerId.keySet()) {
    			MobileResourceView mobileView = this.viewsByViewerId.get(viewerId);
    			// The cached planar pyramid layer of each view is cleared so the next repaint
    			// builds it again for the new focus.
    			mobileView.clearLastViewPlanarPyramidMobileLayer();
    			mobileView.getViewer().repaint(true);
    		}
    	}
    }
    
	public void doSynchronizeViewsAction(MapViewer fromViewer) {
		// Passes false as the second argument to the workspace's synchronize action, as the rotate
		// methods do.
		workspace.doSynchronizeViewsAction(fromViewer, false);
	}
	
	public MobileProject getMobileProject() {
		return this.project;
	}
	
    // Play Functions.
    
    public void startNavigation(String viewerId, int step, int quality, boolean repeat) {
    	
    	// Quality is set before starting, so the first navigation step already uses it. An unknown
    	// viewer id is ignored.
    	MobileResourceView mobileView = this.viewsByViewerId.get(viewerId);
		if (mobileView != null) {
			mobileView.setNavigationQuality(quality);
			mobileView.startNavigation(step, repeat);
		}
    }
	
    public void stopNavigation(String viewerId) {
    	
    	// Unknown viewer ids are ignored, as in the other navigation methods.
    	MobileResourceView mobileView = this.viewsByViewerId.get(viewerId);
		if (mobileView != null) {
			mobileView.stopNavigation();
		}
    }
    
    public void exitNavigation(String viewerId) {
    	MobileResourceView mobileView = this.viewsByViewerId.get(viewerId);
		if (mobileView != null) {
			mobileView.exitNavigation();
		}
    }

    public void playBackwardNavigation(String viewerId, int step, int quality) {
		
    	// Same order as startNavigation: quality first, then a step backward.
    	MobileResourceView mobileView = this.viewsByViewerId.get(viewerId);
		if (mobileView != null) {
			mobileView.setNavigationQuality(quality);
			mobileView.playBackwardNavigation(step);
		}
    }
    
    public void playForwardNavigation(String viewerId, int step, int quality) {
    	
    	// Same order as startNavigation: quality first, then a step forward.
    	MobileResourceView mobileView = this.viewsByViewerId.get(viewerId);
		if (mobileView != null) {
			mobileView.setNavigationQuality(quality);
			mobileView.playForwardNavigation(step);
		}
    }
    
    public String getActionModeNavigation(String viewerId) {
    	
    	// Returns null when the viewer has no view, and the view's mode string otherwise.
    	MobileResourceView mobileView = this.viewsByViewerId.get(viewerId);
		if (mobileView != null) {
			return mobileView.getActionModeNavigation();
		}
    	
    	return null;
    }
    
    public String getPlayModeNavigation(String viewerId) {

    	MobileResourceView mobileView = this.viewsByViewerId.get(viewerId);
		if (mobileView != null) {
			return mobileView.getPlayModeNavigation();
		}
    	
    	return null;
    }
    
	/**
	 * Listeners are kept in a list, so adding the same listener twice makes it receive every
	 * notification twice.
	 */
	public void addPlayActionEventListener(PlayActionEventListener listener) {
		
		this.playActionListeners.add(listener);
	}

	public void removePlayActionEventListener(PlayActionEventListener listener) {
		
		this.playActionListeners.remove(listener);
	}

	@Override
	public void changedPlayActionState() {
		// Called by the views through the PlayActionListener interface. Each call is relayed to
		// every registered outside listener in the order they were added.
		for (PlayActionEventListener listener : this.playActionListeners) {
			listener.changedPlayActionState();
		}
	}

    
    //// Photo functions.

	public void closePhoto(M3DView view) {
		
		MobileResourceView mobileView = this.viewsByViewerId.get(view.getViewerId());
		if (mobileView != null) {
			// Before the photo closes, point cloud visibility is set back to the viewer's point
			// cloud legend ANDed with global visibility. This needs both legends to be present.
			LegendState pointCloudLegend = this.pointCloudLegends.get(view.getViewerId());
			mobileView.setPointCloudVisible(pointCloudLegend.visibility && this.globalLegend.isVisible(view.getViewerId()));
			mobileView.closePhoto();
			this.setFocusPhoto(null);
		}
	}
	
	public boolean showPointCloud(M3DView forView) {
		MobileResourceView mobileView = this.viewsByViewerId.get(forView.getViewerId());
		if (mobileView != null) {
			// Applies the same legend-based visibility as closePhoto, then returns whatever the
			// view reports for showing the point cloud.
			LegendState pointCloudLegend = this.pointCloudLegends.get(forView.getViewerId());
			mobileView.setPointCloudVisible(pointCloudLegend.visibility && this.globalLegend.isVisible(forView.getViewerId()));
			return mobileView.showPointCloud();
		}
		return false;
	}
	
	public boolean isResourceVisiblePerViewer(String viewerId) {
		// A null viewer id counts as visible. With a viewer id, no global legend means hidden.
		if (viewerId == null)
			return true;
		if (this.globalLegend == null)
			return false;
		return this.globalLegend.isVisible(viewerId);
	}
	
	public boolean isPointCloudAvailable() {
		if (this.project == null)
			return false;
		else if (this.project.isPointCloudAvailable())
			return true;
		else
			return false;
	}
	
	/**
	 * The photoPeriod argument is not used. The view's current photo is returned.
	 */
	public PhotoObject getPhoto(M3DView forView, String photoPeriod) {
		return getPhotoObject(forView.getMapViewer());
	}
	
	public int getRelevantPhotoCount(M3DView forView) {
		
		MobileResourceView mobileView = this.viewsByViewerId.get(forView.getViewerId());
		if (mobileView != null) {
			// Returns 0 when the viewer has no view.
			return mobileView.getRelevantPhotoCount();
		}

		return 0;
	}
	
	public int getRelevantPhotoIndex(M3DView forView) {
		
		MobileResourceView mobileView = this.viewsByViewerId.get(forView.getViewerId());
		if (mobileView != null) {
			// Returns -1 when the viewer has no view, which callers can tell apart from a valid
			// index 0.
			return mobileView.getRelevantPhotoIndex();
		}

		return -1;
	}
	
	public PhotoObject getPhotoObject(MapViewer fromViewer) {

		MobileResourceView mobileView = this.viewsByViewerId.get(fromViewer.getViewerId());
		if (mobileView != null) // Use the local photo object.
			return mobileView.getPhotoObject();

		return null;
	}
	
	/**
	 * Renders a thumbnail-sized image of the photo. The camera and projection are rescaled to the
	 * cached thumbnail, a view projection is built that turns towards or centres on
	 * metricAnnotationPosition, and the thumbnail is drawn through it into an ARGB image.
	 */
	public BufferedImage getThumbnail(PhotoObject photo, M3DView photoWindowView, CRSCoordinate metricAnnotationPosition) throws Exception {
		if (photo == null)
			return null;
				
		// Find the thumbnail.
		String fileName = photo.run.getPhotoImageFileName(photo,true);
		BufferedImage thumbnail = ThumbnailCache.INSTANCE.getThumbnail(fileName);
		
		// Compute photo size information.
		final int width = thumbnail.getWidth();
		final int height = thumbnail.getHeight();

		PhotoProjection photoProjection = photo.run.getPhotoProjection(photo,true);
    	// Define the local Cartesian coordinate system in meter units.
    	String planeCRS = LocalGeoGraphicPlane.createMetricCRS(photoProjection.getPositionCRS(), photoProjection.getPosition().getCoordinate());
    	PhotoCamera camera = photoProjection.getCamera();

		// Resize the camera parameters.
		if (camera instanceof PlanarCamera) {
			PlanarCamera planarCamera1 = (PlanarCamera) camera;
			// The camera is copied before its size changes, so the project's own camera stays as
			// it was.
			PlanarCamera planarCamera6 = planarCamera1.copy();

			// The pixel size is scaled by the width ratio so that width times pixel size keeps its
			// value. For example a 4000 px camera drawn as a 400 px thumbnail gives a ratio of 10,
			// so the pixel size grows tenfold.
			double scaleRatioX = planarCamera6.getWidth() / width;
			planarCamera6.setPixelSize(planarCamera6.getPixelSize() * scaleRatioX);
			planarCamera6.setWidth(width);
			planarCamera6.setHeight(height);
			
			camera = planarCamera6;
		} else if (camera instanceof PanoramaCamera) {
			// Panorama cameras only get the new width and height, with no pixel-size scaling.
			PanoramaCamera panoramaCamera = (PanoramaCamera) camera;
			PanoramaCamera panoramaCamera2 = panoramaCamera.copy();
			panoramaCamera2.setWidth(width);
			panoramaCamera2.setHeight(height);
			camera = panoramaCamera2;
		} else {
			// Any other camera type cannot be resized and stops the whole thumbnail request.
			throw new RuntimeException(logTag + ": Failed to resize photo camera: unrecognized type.");
		}
		
		// Resize the projection parameters.
		PhotoProjection photoProjectionWindow = new PhotoProjection(camera, photoProjection.getPositionCRS(), photoProjection.getVehicleFrame(), photoProjection.getCameraMountFrame());
    	// The projection is rebuilt from the resized camera and the original frames. It is then
    	// moved into a local metric CRS centred on the photo position, so the later point
    	// arithmetic is in meters.
    	photoProjectionWindow = photoProjectionWindow.transformToCRS(planeCRS);
    	
		// Perform actions.
		String viewImageType = PlanarPhotos.getImageTypeByTilt(photoProjection.getTilt());
		// The image type is chosen from the original projection's tilt and stored on the photo
		// object itself.
		photo.setImageType(viewImageType);
		
    	ViewProjection viewProjectionWindow = null;
    	
    	// Handle spherical photos.
		if (photoProjectionWindow.getCamera() instanceof PanoramaCamera) {
			
			// Spherical photos use a fixed 130.0 where the planar branch passes the camera FOV.
			// The raster centre is the image centre.
			double pixelSizeWindowMetersSpherical = MapViewer.getPixelSize(width, 130.0);
			ViewRasterPerspective perspectiveWindowMeters = new ViewRasterPerspective(1.0, width, height, 0.5 * width, 0.5 * height, pixelSizeWindowMetersSpherical);
			viewProjectionWindow = new ViewProjection(photoProjectionWindow.getPosition(), photoProjectionWindow.getPositionCRS(), photoProjectionWindow.getPan(), photoProjectionWindow.getTilt(), photoProjectionWindow.getRoll(), perspectiveWindowMeters);
			
			// A point with no z component only sets the yaw. The pan angle towards the point is
			// taken from the vector from the view origin, and the tilt and roll stay the same.
			if (metricAnnotationPosition.getCoordinate().getComponent("z") == null) {
				// Handle 2D Locations using yaw-angles.
				CRSCoordinate pointCoordinateWindowMeters = metricAnnotationPosition.transformTo(viewProjectionWindow.getCRS());
				OPoint3D p = OPoint3D.fromCoordinate(pointCoordinateWindowMeters.getCoordinate(), true);
				OPoint3D v0 = p.subtract(viewProjectionWindow.getOrigin());
				// Find the horizontal yaw angle.
				double pan = ViewProjection.getPanAngle(v0);
				
				viewProjectionWindow = viewProjectionWindow.changeAngles(pan, viewProjectionWindow.getTilt(), viewProjectionWindow.getRoll());
				
			} else {
				// Handle 3D locations projected to 2D.
				// Find point location in meters.
				CRSCoordinate pointCoordinateWindowMeters = metricAnnotationPosition.transformTo(viewProjectionWindow.getCRS());
				
				// With a z component, the view is turned to look straight at the 3D point.
				OPoint3D p = OPoint3D.fromCoordinate(pointCoordinateWindowMeters.getCoordinate(), false);
				// Update the view projection to focus to the annotation.
				viewProjectionWindow = viewProjectionWindow.focusTo(p);
			}
		}
		
		// Handle planar photos.
    	if (photoProjectionWindow.getCamera() instanceof PlanarCamera) {
    		// Planar photos rebuild the view projection with a roll from PlanarPhotos, which
    		// depends on the viewer the photo window belongs to.
    		double roll = PlanarPhotos.getPlanarRoll(photo.run, photoWindowView.getMapViewer(), photo, photoProjectionWindow);

    		// Recreate view projection because of the roll.
    		double pixelSizeWindowMetersPlanar = MapViewer.getPixelSize(width, photoProjectionWindow.getCamera().getFOV());
    		ViewRasterPerspective perspectiveWindowMeters = new ViewRasterPerspective(1.0, width, height, 0.5 * width, 0.5 * height, pixelSizeWindowMetersPlanar);
    		viewProjectionWindow = new ViewProjection(photoProjectionWindow.getPosition(), photoProjectionWindow.getPositionCRS(), photoProjectionWindow.getPan(), photoProjectionWindow.getTilt(), roll, perspectiveWindowMeters);
    		
    		// Add a projected location.
    		if (metricAnnotationPosition != null) {
    			
    			// The annotation point is transformed into view space in place. Only points with
    			// positive view z are projected, and the others leave the raster centred.
    			OPoint3D point = OPoint3D.fromCoordinate(metricAnnotationPosition.transformTo(viewProjectionWindow.getCRS()).getCoordinate(), true);
    			viewProjectionWindow.worldToView(point, point);
    			if (point.getZ() > 0) {
					// Perspective division scales the point by focal over z. Dividing by pixel
					// size then gives pixels, with y flipped because the raster y axis runs the
					// other way.
					point._scale(perspectiveWindowMeters.getFocal() / point.getZ());
					double pixelSize = perspectiveWindowMeters.getPixelSize();
					double px = point.getX() / pixelSize;
					double py = -point.getY() / pixelSize;
					
					// Apply raster offset.
					int rx = (int) Math.round(px);
					// The raster centre is shifted by the rounded pixel offset. For example px =
					// 12.6 on a 400 px wide thumbnail gives rx = 13 and a centre x of 187.
					int ry = (int) Math.round(py);
					viewProjectionWindow.setRaster(new ViewRasterPerspective(1, width, height, 0.5 * width - rx, 0.5 * height - ry, pixelSize));
    			}
    		}
    	}
		
		// Render the thumbnail into a temporary color buffer.
		int[] data = Images.getImageIntBuffer(thumbnail);

		// PhotoImageBuffer takes an array of pixel buffers. Here it holds the single thumbnail
		// buffer.
		final int[][] image = new int[1][];
		image[0] = data;
		PhotoImageBuffer photoRaster = new PhotoImageBuffer(image, photoProjectionWindow);
		// Sets interpolation method 1 on the photo buffer before the thumbnail is resampled.
		photoRaster.setPixelInterpolationMethod(1);
		// The output buffer has the thumbnail's size, so the result has the same dimensions as the
		// cached thumbnail.
		ColorBuffer cbuff = new ColorBuffer(new int[width * height], width, height, 0, 0);
		photoRaster.render(viewProjectionWindow, cbuff);
		
		return cbuff.getImageARGB();
	}
	
	/**
	 * Returns the photo image.
	 * @param photo the photo to read
	 * @param maxRasterSize the tiled image level to read
	 * @param monitor the progress monitor
	 */
	public static BufferedImage getPhotoImage(PhotoObject photo, int maxRasterSize, ProgressMonitor monitor) throws Exception {
		
		// Get the image file name.
		String imageFileName = photo.run.getPhotoImageFileName(photo,true);
		
		BufferedImage bufferedImage = null;
		TiledImageSet tiledImageReader = null;
		TiledImage tiledImage = null;

		// Prepare to read the image.
		tiledImageReader = TiledImageFactory.getImageReader(imageFileName);
		// Returns null when no tiled reader is registered for the file name.
		if (tiledImageReader != null) {
			// Open the image.
			tiledImageReader = tiledImageReader.openFileAsync(imageFileName);

			// The finally block closes the file even when reading the level throws, and the
			// exception then still reaches the caller.
			try {
				// Prepare to read the image.
				tiledImage = tiledImageReader.getTiledImage(maxRasterSize);
				
				// Read the image.
				bufferedImage = TileDataReader.readImageLevel(tiledImageReader, tiledImage, monitor);
			} finally {
				// Close the image file.
				tiledImageReader.closeFile();
			}
		}
		
		return bufferedImage;
	}
	
	public boolean isMobileProject() {
		// True as soon as a project is loaded, whatever its content.
		if(this.project != null)
			return true;
		return false;
	}

	/**
	 * Check if the mobile project has a planar camera.
	 * Return {@code false} if there is no mobile project.
	 */
	public boolean hasPlanarCamera() {
		// Gives false when no project is loaded, and otherwise the project's own answer.
		if (this.project == null)
			return false;
		else if (this.project.hasPlanarCamera())
			return true;
		else
			return false;
	}

	/**
	 * Check if the mobile project has a spherical camera.
	 * Return {@code false} if there is no mobile project.
	 */
	public boolean hasSphericalCamera() {
		if (this.project == null)
			return false;
		else if (this.project.hasSphericalCamera())
			return true;
		else
			return false;
	}

	public boolean isSimplifiedTrajectoryAvailable() {
		// Gives false when no project is loaded, and otherwise the project's own answer.
		if (this.project == null)
			return false;
		else if (this.project.isSimplifiedTrajectoryAvailable())
			return true;
		else
			return false;
	}

	/**
	 * Shows a photo in the viewer's view and returns its layer, or null if the project, the view
	 * or the photo layer is missing. Only on success does the workspace close photos for this
	 * view, passing this resource's id.
	 */
	public ViewLayer openMobileProjectPhoto(M3DView view, PhotoObject photo, String framingType, CRSCoordinate annotationPosition, Double minScale) throws Exception {

		Message.print(logTag, "openMobileProjectPhoto()");

		if (this.project == null)
			return null;
		
		MobileResourceView mobileView = this.viewsByViewerId.get(view.getViewerId());
		if (mobileView == null)
			return null;

		// Reset relevance-related information of any old photo.
		mobileView.clearRelevancePhotosWithCheck(photo);

		// Get zoom level.
		if (minScale == null && view.hasFixedProjection()) {
			// Without an explicit minimum scale, a view with a fixed projection uses its raster
			// pixel size as the zoom limit.
			minScale = view.getFixedProjectionRasterPixelSize();
		}
		
		// Set-up the photo.
		ViewLayer photoLayer = mobileView.showPhoto(photo, null, minScale, annotationPosition, null, framingType);
		
		// Check for null photo layer.
		if (photoLayer == null) {
			// The log names the photo by its PhotoIdentifier string, so the failed photo can be
			// identified.
			String photoId = PhotoIdentifier.createFromObject(photo).toString();
			Message.printError(logTag, null, "Found a photo (" + photoId +"), but failed to open it.");
			return null;
		}
		Message.printDebug(logTag, "Photo is ready for use.");

		this.workspace.closePhotos(view, this.resourceId);

		return photoLayer;
	}

	public void setRelevantPhotos(M3DView view, ArrayList<PhotoObject> relevantPhotos, CRSCoordinate relevanceLocation) {
		
		// Does nothing without a loaded project or without a view for the viewer.
		if (this.project == null)
			return;
		
		MobileResourceView mobileView = this.viewsByViewerId.get(view.getViewerId());
		if (mobileView == null)
			return;

		mobileView.setRelevantPhotos(relevantPhotos, relevanceLocation);
	}

	public void openPreviousPhotoInSequence(M3DView view) {
		
		MobileResourceView viewResource = this.viewsByViewerId.get(view.getViewerId());
		
		// Moves one photo backward (direction -1) through PanoramaPlayAction with a helper bound
		// to this view and viewer. An unregistered viewer passes a null view to the helper.
		boolean flag = true;
		int direction = -1;
		PhotoSpatialViewer host = new PhotoSpatialViewer(viewResource, view.getMapViewer());
		PanoramaPlayAction.doMove(flag, host, direction);
	}

	public void openNextPhotoInSequence(M3DView view) {
		
		MobileResourceView viewResource = this.viewsByViewerId.get(view.getViewerId());
		
		// Same as the previous-photo move with direction +1.
		boolean flag = true;
		int direction = 1;
		PhotoSpatialViewer host = new PhotoSpatialViewer(viewResource, view.getMapViewer());
		PanoramaPlayAction.doMove(flag, host, direction);
	}

	public PhotoObject getPreviousPhotoRelevance(M3DView view) {
		
		MobileResourceView viewResource = this.viewsByViewerId.get(view.getViewerId());
		if (viewResource == null)
			return null;

		// Find the current photo.
		PhotoObject photo = viewResource.getPhotoObject();
		if (photo == null)
			return null;
		
		// Find a panoramic photo.
		ArrayList<PhotoObject> relevance = viewResource.getRelevantPhotos();
		if (relevance == null || relevance.size() == 0)
			return null;
		

		// Get the currently-active photo.
		int oldIndex = relevance.indexOf(photo);
		// When the current photo is not in the relevance list, the first entry is returned in both
		// directions.
		if (oldIndex < 0)
			return relevance.get(0);

		// Wraps to the end. With 3 photos and the current one at index 0, the result is index 2.
		int newIndex = oldIndex - 1;
		if (newIndex < 0) // Starting from the last one.
			newIndex = relevance.size() - 1;

		PhotoObject newPhoto = relevance.get(newIndex);
		Message.print(logTag, "Previous relevance photo = " + newPhoto.photoId);
		return newPhoto;
	}

	public PhotoObject getNextPhotoRelevance(M3DView view) {
		
		MobileResourceView viewResource = this.viewsByViewerId.get(view.getViewerId());
		if (viewResource == null)
			return null;
	
		// Find the current photo.
		PhotoObject photo = viewResource.getPhotoObject();
		if (photo == null)
			return null;
		
		// Find a panoramic photo.
		ArrayList<PhotoObject> relevance = viewResource.getRelevantPhotos();
		if (relevance == null || relevance.size() == 0)
			return null;
		
		// Get the currently-active photo.
		int oldIndex = relevance.indexOf(photo);
		if (oldIndex < 0)
			return relevance.get(0);

		// Wraps to the start. With 3 photos and the current one at index 2, the result is index 0.
		int newIndex = oldIndex + 1;
		if (newIndex >= relevance.size()) // Now pointing to the first item.
			newIndex = 0;

		PhotoObject newPhoto = relevance.get(newIndex);
		Message.print(logTag, "Next relevance photo = " + newPhoto.photoId);
		return newPhoto;
	}

	/**
	 * Appends to photoCollection the current photos of the other open views. Each view is filtered
	 * by render mode and by planar or spherical type, and duplicates are skipped.
	 */
	public void getOpenedPhotos(String externalRenderMode, boolean includeSpherical, boolean includePlanar, MapViewer fromViewer, ArrayList<PhotoObject> photoCollection) {
		
		if (photoCollection == null)
			return;

		// For a resource view. 
		for (int i = 0; i < this.openViews.size(); i++) {
			M3DView view = this.openViews.get(i);
			MapViewer viewer = view.getMapViewer();
			
			// Determine if the viewer needs to be excluded.
			if (fromViewer != null) {
				
				// Exclude current viewer.
				if (Strings.equals(viewer.getViewerId(), fromViewer.getViewerId()))
					continue;

				// Exclude viewers in another render mode.
				if (externalRenderMode != null) {
					if (!Strings.equals(viewer.getRenderMode(), externalRenderMode))
							continue;
				}
			}
			
			MobileResourceView viewResource = this.viewsByViewerId.get(view.getViewerId());
			if (viewResource == null)
				continue; // Resource is not open.
			
			PhotoObject photo = viewResource.getPhotoObject();
			if (photo == null)
				continue; // No photo found.
			
			// The empty branch keeps photos whose type was requested. A photo counts as spherical
			// whenever it is not planar.
			if ((includePlanar && photo.isPlanarPhoto()) ||
				(includeSpherical && !photo.isPlanarPhoto())) {
			} else {
				continue; // Not matching requested type.
			}

			// The photo is already in the list.
			if (M3DResourceUtil.photoAlreadyInList(photoCollection, photo))
				continue;
			
			photoCollection.add(photo);
		}
	}

	public M3DWorkspace getWorkspace() {
		return this.workspace;
	}

	public void rotatePhotoLeft(M3DView view) throws Exception {
		MobileResourceView viewResource = this.viewsByViewerId.get(view.getViewerId());
		if (viewResource != null) {
			// After the view's photo is rotated, the workspace synchronizes the other views from
			// this viewer.
			viewResource.rotatePhotoLeft();
			this.workspace.doSynchronizeViewsAction(view.getMapViewer(), false);
        }
	}

	public void rotatePhotoRight(M3DView view) throws Exception {
		MobileResourceView viewResource = this.viewsByViewerId.get(view.getViewerId());
		if (viewResource != null) {
			viewResource.rotatePhotoRight();
			this.workspace.doSynchronizeViewsAction(view.getMapViewer(), false);
        }
	}

	public PhotoObject getLeftPlanarPhoto(M3DView view) {
		
		MobileResourceView viewResource = this.viewsByViewerId.get(view.getViewerId());
		if (viewResource == null)
			return null;
		
		PhotoObject photo = viewResource.getPhotoObject();
		if (photo == null)
			return null;
		
		// Left or right neighbours are searched in the view's own project, with true selecting
		// right.
		return PlanarPhotos.findLeftRightPlanarPhoto(viewResource.getProject(), photo, false);
	}

	public PhotoObject getRightPlanarPhoto(M3DView view) {
		
		MobileResourceView viewResource = this.viewsByViewerId.get(view.getViewerId());
		if (viewResource == null)
			return null;
		
		PhotoObject photo = viewResource.getPhotoObject();
		if (photo == null)
			return null;
		
		return PlanarPhotos.findLeftRightPlanarPhoto(viewResource.getProject(), photo, true);
	}

	public PhotoObject getForwardPlanarPhoto(M3DView view) {

		MobileResourceView viewResource = this.viewsByViewerId.get(view.getViewerId());
		if (viewResource == null)
			return null;
		
		PhotoObject photo = viewResource.getPhotoObject();
		if (photo == null)
			return null;
		
		// Forward or backward neighbours are searched the same way, with true selecting forward.
		return PlanarPhotos.findForwardBackwardPlanarPhoto(viewResource.getProject(), photo, true);
	}

	public PhotoObject getBackwardPlanarPhoto(M3DView view) {

		MobileResourceView viewResource = this.viewsByViewerId.get(view.getViewerId());
		if (viewResource == null)
			return null;
		
		PhotoObject photo = viewResource.getPhotoObject();
		if (photo == null)
			return null;
		
		return PlanarPhotos.findForwardBackwardPlanarPhoto(viewResource.getProject(), photo, false);
	}

	public void setSettingRotateImageToForceNorthUp(String setting) {
		// Stores the setting in the project, then recalculates and applies the planar roll on
		// every viewer in UAV render mode that shows a photo of this resource.
		this.project.setSettingRotateImageToForceNorthUp(setting);

		Message.print(logTag, "Reload the view roll of the planar viewers");
		{
			for (int i = 0; i < this.openViews.size(); i++) {
				M3DView view = this.openViews.get(i);
				MapViewer viewer = view.getMapViewer();
				if (RenderModeUtil.isInUAVRenderMode(viewer) == false)
					continue; // The viewer is not in the planar render mode.	

				MobileResourceView viewResource = this.viewsByViewerId.get(view.getViewerId());
				if (viewResource == null)
					continue; // Resource is not open.
				
				PhotoObject photo = viewResource.getPhotoObject();
				if (photo == null)
					continue; // No photo found.

				PhotoProjection pp = viewResource.getPhotoProjection();
				double planarRoll = PlanarPhotos.getPlanarRoll(this.project, viewer, photo, pp);
				viewer.setViewRoll(planarRoll);
			}
		}
	}
	
	public void setSettingOpenNearbyImageAtImageEdge(String setting) {
		// Only stored in the project. Unlike the north-up setting, no view is refreshed.
		this.project.setSettingOpenNearbyImageAtImageEdge(setting);
	}
	
	
	//// Legends.
	
	private static ParameterDescription findParameterDescription(VectorDataSet layer, VectorDataModel layerSet, String name) {
		// Walks from the layer's legend to the set-up for the model, then to its renderer's
		// parameter manager. The result is null when the name is unknown there, and callers check
		// for that.
		Legend legend = layer.getLegend();
		LegendSetup setup = legend.getForModel(layerSet.getModelId());
		ParameterManager manager = setup.getRenderer().getParameterManager();
		ParameterDescription pc = manager.find(name);
		return pc;
	}


	public LegendState getClientCoverageLegend() {
		return this.coverageLegend;
	}

	@Override
	public void setClientCoverageLegend(M3DView view, LegendState legend) {
		// Stores the shared coverage legend, then replays each parameter's current value as an
		// "update" event. Visibility is sent last, so applyVisibility runs after all other
		// coverage values are in place.
		this.coverageLegend = legend;
		
		for (String parameterName : legend.getParameterNames()) {
			Object value = legend.find(parameterName).defaultValue;
			ChangeEvent event = new ChangeEvent();
			event.type = "update";
			event.object = legend;
			event.name = parameterName;
			event.oldValue = null;
			event.newValue = value;
			MapViewer viewer = view.getMapViewer();
			handleCoverageLegendChange(viewer, event);
		}

		ChangeEvent event = new ChangeEvent();
		event.type = "update";
		event.object = legend;
		event.name = "visibility";
		event.oldValue = null;
		// Visibility goes as a string, as in every other visibility event built here.
		event.newValue = "" + legend.visibility;
		MapViewer viewer = view.getMapViewer();
		handleCoverageLegendChange(viewer, event);
	}

	@Override
	public void setClientPointCloudLegend(M3DView view, LegendState legend) {
		// Point cloud legends are stored per viewer id, so each viewer can have its own styling.
		// The replay then reaches only this viewer.
		this.pointCloudLegends.put(view.getViewerId(), legend);
		
		for (String parameterName : legend.getParameterNames()) {
			Object value = legend.find(parameterName).defaultValue;
			ChangeEvent event = new ChangeEvent();
			event.type = "update";
			event.object = legend;
			event.name = parameterName;
			event.oldValue = null;
			event.newValue = value;
			MapViewer viewer = view.getMapViewer();
			handlePointCloudLegendChange(viewer, event);
		}

		ChangeEvent event = new ChangeEvent();
		event.type = "update";
		event.object = legend;
		event.name = "visibility";
		event.oldValue = null;
		event.newValue = "" + legend.visibility;
		MapViewer viewer = view.getMapViewer();
		handlePointCloudLegendChange(viewer, event);
	}

	@Override
	public void setClientImageLegend(M3DView view, LegendState legend) {
		// The image legend is shared by all viewers. The replay only updates this viewer's view.
		this.imageLegend = legend;
		
		for (String parameterName : legend.getParameterNames()) {
			Object value = legend.find(parameterName).defaultValue;
			ChangeEvent event = new ChangeEvent();
			event.type = "update";
			event.object = legend;
			event.name = parameterName;
			event.oldValue = null;
			event.newValue = value;
			MapViewer viewer = view.getMapViewer();
			handleImageLegendChange(viewer, event);
		}

		ChangeEvent event = new ChangeEvent();
		event.type = "update";
		event.object = legend;
		event.name = "visibility";
		event.oldValue = null;
		event.newValue = "" + legend.visibility;
		MapViewer viewer = view.getMapViewer();
		handleImageLegendChange(viewer, event);
	}

	@Override
	public void setClientPhotoLegend(M3DView view, LegendState legend) {
		// The photo legend is shared, and of its parameters only brightness has an effect in
		// handlePhotoLegendChange.
		this.photoLegend = legend;
		
		for (String parameterName : legend.getParameterNames()) {
			Object value = legend.find(parameterName).defaultValue;
			ChangeEvent event = new ChangeEvent();
			event.type = "update";
			event.object = legend;
			event.name = parameterName;
			event.oldValue = null;
			event.newValue = value;
			MapViewer viewer = view.getMapViewer();
			handlePhotoLegendChange(viewer, event);
		}

		ChangeEvent event = new ChangeEvent();
		event.type = "update";
		event.object = legend;
		event.name = "visibility";
		event.oldValue = null;
		event.newValue = "" + legend.visibility;
		MapViewer viewer = view.getMapViewer();
		handlePhotoLegendChange(viewer, event);
	}

	@Override
	public void setClientMeshLegend(M3DView view, LegendState legend) {
		// Mesh legends are per viewer id, like point cloud legends, and are replayed the same way.
		this.meshLegends.put(view.getViewerId(), legend);
		
		for (String parameterName : legend.getParameterNames()) {
			Object value = legend.find(parameterName).defaultValue;
			ChangeEvent event = new ChangeEvent();
			event.type = "update";
			event.object = legend;
			event.name = parameterName;
			event.oldValue = null;
			event.newValue = value;
			MapViewer viewer = view.getMapViewer();
			handleMeshLegendChange(viewer, event);
		}

		ChangeEvent event = new ChangeEvent();
		event.type = "update";
		event.object = legend;
		event.name = "visibility";
		event.oldValue = null;
		event.newValue = "" + legend.visibility;
		MapViewer viewer = view.getMapViewer();
		handleMeshLegendChange(viewer, event);
	}

	@Override
	public boolean getCanEditSpatialObjectType(int type) {
		// Every spatial object type is reported as editable, whatever type is given.
		return true;
	}
	
	/**
	 * Vector legends are not used by this resource, so the three setters are empty.
	 */
	@Override
	public void setClientVectorAreaLegend(M3DView view, LegendState areaLegend) {
	}
	
	@Override
	public void setClientVectorLineLegend(M3DView view, LegendState lineLegend) {
	}
	
	@Override
	public void setClientVectorPointLegend(M3DView view, LegendState pointLegend) {
	}
	
	@Override
	public LegendState getClientGlobalLegend() {
		return this.globalLegend;
	}	
	
	@Override
	public void setClientGlobalLegend(M3DView view, LegendState legend) {
		// Only visibility is replayed. handleGlobalLegendChange passes it on to the point cloud,
		// image and coverage handlers.
		this.globalLegend = legend;
		
		ChangeEvent event = new ChangeEvent();
		event.type = "update";
		event.object = legend;
		event.name = "visibility";
		event.oldValue = null;
		event.newValue = "" + legend.visibility;
		MapViewer viewer = view.getMapViewer();
		handleGlobalLegendChange(viewer, event);
	}

	@Override
	public void setReferenceVisibilities(
			boolean showCoverage, 
			boolean showPointcloud,
			boolean showPhotos,
			boolean showMesh) {

		// The flags are stored, then visibility is recomputed for all views straight away.
		this.referenceImageVisible = showPhotos;
		this.referencePointCloudVisible = showPointcloud;
		this.referenceCoverageVisible = showCoverage;
		this.referenceMeshVisible = showMesh;
		
		applyVisibility();
	}

	private void applyVisibility() {
		
		// Recomputing needs the global and coverage legends and both legend maps. Until all are
		// set it returns silently, and visibility is left as it was.
		if (this.globalLegend == null)
			return;
		if (this.pointCloudLegends == null)
			return;
		if (this.coverageLegend == null)
			return;
		if (this.meshLegends == null)
			return;
		
		for (String viewerId : this.viewsByViewerId.keySet()) {
			MobileResourceView mobileView = this.viewsByViewerId.get(viewerId);
			
			boolean globalVisibility = this.globalLegend.isVisible(viewerId);
			
			// A viewer with no per-viewer legend simply follows global visibility. For example,
			// with global true and the viewer's point cloud legend hidden, the point cloud is
			// hidden.
			boolean pointCloudVisible = globalVisibility;
			if (this.pointCloudLegends.containsKey(viewerId))
				pointCloudVisible = globalVisibility && this.pointCloudLegends.get(viewerId).visibility;

			boolean meshVisible = globalVisibility;
			if (this.meshLegends.containsKey(viewerId))
				meshVisible = globalVisibility && this.meshLegends.get(viewerId).visibility;

			// Apply reference visibility flags and point-cloud or mesh flag.
			if (mobileView.getViewer().isReference()) {
				// Reference viewers additionally need the reference flag. With global true, a
				// legend set to visible and the reference point cloud flag false, the point cloud
				// is still hidden there.
				pointCloudVisible = this.referencePointCloudVisible && pointCloudVisible;
				meshVisible = this.referenceMeshVisible && meshVisible;
			}
			
			// Point cloud visibility.
			mobileView.setPointCloudVisible(pointCloudVisible);
			
			// Mesh visibility.
			mobileView.setMeshVisible(meshVisible);
			
			// Coverage also passes photo transparency and the footprint flags from the shared
			// coverage legend, so each view gets all coverage settings in one call.
			boolean coverageVisible = globalVisibility && this.coverageLegend.visibility;
			Double photoTransparency = this.coverageLegend.getDouble("imagePhotoTransparency");
			Boolean footprintVisible = this.coverageLegend.getBoolean("envelopeVisibility");
			Boolean photoFootprintVisible = this.coverageLegend.getBoolean("photoVisibility");

			mobileView.setCoverageVisibility(coverageVisible, photoTransparency, footprintVisible, photoFootprintVisible);
		}
	}

	/**
	 * Collects the ids of viewers for which the view's getVisiblityForRun answers true for this
	 * run, given that viewer's global visibility. Returns an empty list until all legends are set.
	 */
	public List<String> getGlobalVisibilityForRun(MobileProjectRun run) {

		List<String> forcedHiddenViewList = new ArrayList<String>();
		
		if (this.globalLegend == null)
			return forcedHiddenViewList;
		if (this.pointCloudLegends == null)
			return forcedHiddenViewList;
		if (this.coverageLegend == null)
			return forcedHiddenViewList;
		if (this.meshLegends == null)
			return forcedHiddenViewList;
		
		for (String viewerId : this.viewsByViewerId.keySet()) {
			MobileResourceView mobileView = this.viewsByViewerId.get(viewerId);
			
			boolean globalVisibility = this.globalLegend.isVisible(viewerId);
			
			boolean runVisibilty = mobileView.getVisiblityForRun(run, globalVisibility);

			if (runVisibilty) {
				forcedHiddenViewList.add(mobileView.getViewer().getViewerId());
			}
		}
		
		return forcedHiddenViewList;
	}

	public void handlePointCloudLegendChange(MapViewer viewer, ChangeEvent event) {
		// Only "update" events are handled, and the same applies to every legend handler below.
		if (!"update".equals(event.type))
			return;
		
		// Find resource view associated with the viewer.
		MobileResourceView mobileView = findViewForMapViewer(viewer);
		if (mobileView == null)
			return;
		
		PointCloudLegend pc = mobileView.getPointCloudLegend();
		if (pc == null)
			return;

		// Apply parameters.
		
		LegendState legend = this.pointCloudLegends.get(viewer.getViewerId());
		// The new value is written into the stored legend as its default, so a later replay of
		// that legend sends it again.
		if (legend != null)
			legend.setDefault(event.name, event.newValue);
		
		GenericResource.applyPointCloudLegendChange(viewer, legend, pc, event.name);
		
		// The changed legend is set back on the view so the view applies it.
		mobileView.setPointCloudLegend(pc);
		
		if (event.name.equals("visibility")) {
			// Visibility needs the combined rules, so all views are recomputed and not only the
			// point cloud legend.
			this.applyVisibility();
		}

		viewer.repaint(true);
	}
	
	public void handleImageLegendChange(MapViewer viewer, ChangeEvent event) {
		if (!"update".equals(event.type))
			return;

		// Find resource view associated with the viewer.
		MobileResourceView mobileView = findViewForMapViewer(viewer);
		if (mobileView == null)
			return;
		
		if (this.imageLegend != null) {
			this.imageLegend.setDefault(event.name, event.newValue);
		}
		
		if (event.name.equals("visibility")) {
			// Image visibility is the image legend flag ANDed with this viewer's global visibility
			// when a global legend exists.
			boolean visibility = this.imageLegend.getBoolean(event.name);
			if (this.globalLegend != null) {
				visibility = visibility && this.globalLegend.isVisible(viewer.getViewerId());
			}
			mobileView.setImageVisible(visibility);
		}
		
		viewer.repaint(true);
	}
	
	public void handlePhotoLegendChange(MapViewer viewer, ChangeEvent event) {
		if (!"update".equals(event.type))
			return;

		// Find resource view associated with the viewer.
		MobileResourceView mobileView = findViewForMapViewer(viewer);
		if (mobileView == null)
			return;
		
		if (this.photoLegend != null) {
			this.photoLegend.setDefault(event.name, event.newValue);
		}
		
		// Of the photo parameters only brightness is passed on, and it goes to the view's photo
		// layers.
		if (event.name.equals("brightness")) {
			double brightness = this.photoLegend.getDouble("brightness");
			Message.print(logTag, "Set photo brightness = " + brightness);
    		mobileView.setBrightnessPhotoLayers(brightness);
		}

		viewer.repaint(true);
	}

	public void handleMeshLegendChange(MapViewer viewer, ChangeEvent event) {
		if (!"update".equals(event.type))
			return;

		// Find resource view associated with the viewer.
		MobileResourceView mobileView = findViewForMapViewer(viewer);
		if (mobileView == null)
			return;
		
		LegendState legend = this.meshLegends.get(viewer.getViewerId());
		if (legend != null)
			legend.setDefault(event.name, event.newValue);
		
		// Mesh changes are applied through GenericResource, which receives the legend, the view
		// and the parameter name.
		GenericResource.applyMeshLegendChange(legend, mobileView, event.name);
		
		if (event.name.equals("visibility")) {
			this.applyVisibility();
		}

		viewer.repaint(true);
	}
	
	public Color getResourceColor() {
		if (this.coverageLegend != null) {
			// The coverage legend's colour string is parsed, falling back to the project's default
			// footprint colour when it cannot be read or there is no coverage legend.
			return Colors.parseColor(this.coverageLegend.getString("color"), MobileProject.DefaultFootprintColor);
		} else {
			return MobileProject.DefaultFootprintColor;
		}
	}
	
	public String getChildResourceName(PhotoObject photo) {
		// Only groups map a photo to its run's resource name. Single projects give null.
		if (this.project instanceof MobileProjectGroup) {
			MobileProjectGroup projectGroup = (MobileProjectGroup)this.project;
			Resource resource = projectGroup.getRunResourceFromPhotoObject(photo);
			if (resource != null)
				return resource.name;
		}
		
		return null;
	}
	
	/**
	 * Applies one coverage parameter by name. Envelope settings go to every view, while trajectory
	 * and photo settings become modifiers or scale limits on the project's vector data sets, which
	 * are shared by all viewers.
	 */
	public void handleCoverageLegendChange(MapViewer viewer, ChangeEvent event) {
		if (!"update".equals(event.type))
			return;
		
		// Find resource view associated with the viewer.
		MobileResourceView mobileView = findViewForMapViewer(viewer);
		if (mobileView == null)
			return;

		if (this.coverageLegend != null) {
			this.coverageLegend.setDefault(event.name, event.newValue);
		}
		
		// Apply parameters.
		if (event.name.equals("visibility")) {
			
			// Coverage visibility depends on the global legend, so it is applied through the
			// shared recomputation.
			applyVisibility();
			
		}

		if (event.name.equals("envelopeVisibility")) {
			boolean footprintVisible = this.coverageLegend.getBoolean("envelopeVisibility");
			// Envelope visibility goes to every view, not only to the viewer that sent the event.
			for (MobileResourceView view : this.viewsByViewerId.values()) {
				view.setEnvelopeVisible(footprintVisible);
			}
		}
		

		if (event.name.equals("envelopeScaleLimitMin")) {
			Double value = this.coverageLegend.getDouble("envelopeScaleLimitMin");
			for (MobileResourceView view : this.viewsByViewerId.values()) {
				ScaleRange scaleLimits = view.getEnvelopeScaleLimits();
				// Views without scale limits get an open range first, then only the minimum is
				// set. The maximum stays as it was.
				if (scaleLimits == null) {
					scaleLimits = new ScaleRange(null, null);
					view.setEnvelopeScaleLimits(scaleLimits);
				}
				scaleLimits.setSmallestScale(value);
			}
		}
		
		if (event.name.equals("envelopeScaleLimitMax")) {
			Double value = this.coverageLegend.getDouble("envelopeScaleLimitMax");
			for (MobileResourceView view : this.viewsByViewerId.values()) {
				ScaleRange scaleLimits = view.getEnvelopeScaleLimits();
				if (scaleLimits == null) {
					scaleLimits = new ScaleRange(null, null);
					view.setEnvelopeScaleLimits(scaleLimits);
				}
				scaleLimits.setLargestScale(value);
			}
		}
		
		if (event.name.equals("trajectoryVisibility")) {
			boolean visible = this.coverageLegend.getBoolean("trajectoryVisibility");
			for (VectorDataSet layer : this.project.getSimplifiedTrajectoryDataSets()) {
				// The double cast turns the model list into VectorDataModel elements. Each model's
				// modifier set receives outline and fill visibility modifiers of 1 or 0.
				for (VectorDataModel model : (ArrayList<VectorDataModel>) (ArrayList) layer.getModels()) {

					ModifierSet modifierSet = layer.getLegend().getForModel(model.getModelId()).getModifierSet();
					
					PathRenderer pr = new PathRenderer();
					
					// A new PathRenderer's parameter manager only describes the parameters for the
					// modifiers. That renderer is not attached anywhere.
					ParameterManager pm = pr.getParameterManager();
					modifierSet.add(Modifier.createIntModifier(pm, "Outline." + "Visibility", visible ? 1 : 0));
					modifierSet.add(Modifier.createIntModifier(pm, "Fill." + "Visibility", visible ? 1 : 0));
				}
			}
		}
		
		if (event.name.equals("trajectoryScaleLimitMin")) {
			Double value = this.coverageLegend.getDouble("trajectoryScaleLimitMin");
			for (VectorDataSet layerSet : this.project.getSimplifiedTrajectoryDataSets()) {
				// Each legend entry of each trajectory set gets the minimum scale, with a range
				// created first when none exists.
				for (int i = 0; i < layerSet.getLegend().size(); i++) {
					ScaleRange scaleLimits = layerSet.getLegend().get(i).getScaleLimits();
					if (scaleLimits == null) {
						scaleLimits = new ScaleRange(null, null);
						layerSet.getLegend().get(i).setScaleLimits(scaleLimits);
					}
					scaleLimits.setSmallestScale(value);
				}
			}
		}
		
		if (event.name.equals("trajectoryScaleLimitMax")) {
			Double value = this.coverageLegend.getDouble("trajectoryScaleLimitMax");
			for (VectorDataSet layerSet : this.project.getSimplifiedTrajectoryDataSets()) {
				for (int i = 0; i < layerSet.getLegend().size(); i++) {
					ScaleRange scaleLimits = layerSet.getLegend().get(i).getScaleLimits();
					if (scaleLimits == null) {
						scaleLimits = new ScaleRange(null, null);
						layerSet.getLegend().get(i).setScaleLimits(scaleLimits);
					}
					scaleLimits.setLargestScale(value);
				}
			}
		}
		
		if (event.name.equals("photoVisibility")) {
			boolean visible = this.coverageLegend.getBoolean("photoVisibility");
			// Photo position sets are taken per camera id, and each model's symbol visibility
			// becomes a 1 or 0 modifier.
			for (String viewId : this.project.getCameras()) {
				for (VectorDataSet layer : this.project.getPhotoPositionDataSets(viewId)) {
					for (VectorDataModel model : (ArrayList<VectorDataModel>) (ArrayList) layer.getModels()) {

						ModifierSet modifierSet = layer.getLegend().getForModel(model.getModelId()).getModifierSet();
						
						PointRenderer pr = new PointRenderer();
						
						ParameterManager pm = pr.getParameterManager();
						modifierSet.add(Modifier.createIntModifier(pm, "Symbol." + "Visibility", visible ? 1 : 0));
					}
				}
			}
		}
		
		// Photo scale limits follow the same lazy-range pattern as the trajectory limits, once for
		// each camera's position sets.
		if (event.name.equals("photoScaleLimitMin")) {
			
			Double value = this.coverageLegend.getDouble("photoScaleLimitMin");
			for (String viewId : this.project.getCameras()) {
				for (VectorDataSet layerSet : this.project.getPhotoPositionDataSets(viewId)) {
					for (int i = 0; i < layerSet.getLegend().size(); i++) {
						ScaleRange scaleLimits = layerSet.getLegend().get(i).getScaleLimits();
						if (scaleLimits == null) {
							scaleLimits = new ScaleRange(null, null);
							layerSet.getLegend().get(i).setScaleLimits(scaleLimits);
						}
						scaleLimits.setSmallestScale(value);
					}
				}
			}
		}

		if (event.name.equals("photoScaleLimitMax")) {
			Double value = this.coverageLegend.getDouble("photoScaleLimitMax");
			for (String viewId : this.project.getCameras()) {
				for (VectorDataSet layerSet : this.project.getPhotoPositionDataSets(viewId)) {
					for (int i = 0; i < layerSet.getLegend().size(); i++) {
						ScaleRange scaleLimits = layerSet.getLegend().get(i).getScaleLimits();
						if (scaleLimits == null) {
							scaleLimits = new ScaleRange(null, null);
							layerSet.getLegend().get(i).setScaleLimits(scaleLimits);
						}
						scaleLimits.setLargestScale(value);
					}
				}
			}
		}

		if (event.name.equals("color")) {

			// The parsed colour is stored in the project, then added as outline and fill colour
			// modifiers on photo symbols, and as outline colour on trajectories.
			Color color = this.getResourceColor();
			
			this.project.setResourceColor(color);
			
			for (String viewId : this.project.getCameras()) {
				for (VectorDataSet layerSet : this.project.getPhotoPositionDataSets(viewId)) {
					for (VectorDataModel model : (ArrayList<VectorDataModel>) (ArrayList) layerSet.getModels()) {

						ModifierSet modifierSet = layerSet.getLegend().getForModel(model.getModelId()).getModifierSet();
						
						ParameterDescription pc;
						pc = findParameterDescription(layerSet, model, "Symbol.OutlineColor");
					    // A renderer that lacks the parameter is skipped rather than given a
					    // modifier.
					    if (pc != null) {
					    	modifierSet.add(Modifier.create(pc, color));
					    }
					    
					    pc = findParameterDescription(layerSet, model, "Symbol.FillColor");
					    if (pc != null) {
					    	modifierSet.add(Modifier.create(pc, color));
					    }
					}
				}
			}

			for (VectorDataSet layerSet : this.project.getSimplifiedTrajectoryDataSets()) {
				for (VectorDataModel model : (ArrayList<VectorDataModel>) (ArrayList) layerSet.getModels()) {

					ModifierSet modifierSet = layerSet.getLegend().getForModel(model.getModelId()).getModifierSet();
					
					ParameterDescription pc;
					pc = findParameterDescription(layerSet, model, "Outline.Color");
					if (pc != null) {
						modifierSet.add(Modifier.create(pc, color));
					}
				}
			}
		}

        if (event.name.equals("clipDistance")) {
            double distance = this.coverageLegend.getDouble("clipDistance");
            // Clip distance applies only to views whose viewer is not a reference viewer.
            this.setClipDistance(distance);
        }

		if (event.name.equals("depthRendering")) {
			boolean render = this.coverageLegend.getBoolean("depthRendering");
			this.setDepthRendering(render);
		}

		if (event.name.equals("showFrustrums")) {
			boolean show = this.coverageLegend.getBoolean("showFrustrums");
			this.setShowFrustrums2(show);
		}

		// The modifier gets the complement of the legend value. For example a legend transparency
		// of 0.25 is written as 0.75 on photo symbols and trajectory outlines.
		if (event.name.equals("imagePhotoTransparency")) {
			
			Double transparency = this.coverageLegend.getDouble("imagePhotoTransparency");
			
			for (String viewId : this.project.getCameras()) {
				for (VectorDataSet layerSet : this.project.getPhotoPositionDataSets(viewId)) {
					for (VectorDataModel model : (ArrayList<VectorDataModel>) (ArrayList) layerSet.getModels()) {

						ModifierSet modifierSet = layerSet.getLegend().getForModel(model.getModelId()).getModifierSet();
						
						ParameterDescription pc;
						pc = findParameterDescription(layerSet, model, "Symbol.Transparency");
					    if (pc != null) {
					    	modifierSet.add(Modifier.create(pc, new Double(1.0-transparency)));
					    }
					}
				}
			}

			for (VectorDataSet layerSet : this.project.getSimplifiedTrajectoryDataSets()) {
				for (VectorDataModel model : (ArrayList<VectorDataModel>) (ArrayList) layerSet.getModels()) {

					ModifierSet modifierSet = layerSet.getLegend().getForModel(model.getModelId()).getModifierSet();

					ParameterDescription pc;
					pc = findParameterDescription(layerSet, model, "Outline.Transparency");
					if (pc != null) {
						modifierSet.add(Modifier.create(pc, new Double(1.0-transparency)));
					}
				}
			}
		}

		// One repaint follows, whichever parameter changed.
		viewer.repaint(true);
	}
	
	/**
	 * Both getters read the coverage legend directly, so they need it to be set.
	 */
	public double getPhotoImageSize() {
		return this.coverageLegend.getDouble("imagePhotoSize");
	}

	public double getPhotoImageTransparency() {
		return this.coverageLegend.getDouble("imagePhotoTransparency");
	}
	
	private void setClipDistance(double distance) {
        for (String viewerId: this.viewsByViewerId.keySet()) {
            MobileResourceView view = this.viewsByViewerId.get(viewerId);
            if (!view.getViewer().isReference()) {
            	view.setClipDistanceVectorLayers(distance);
            }
        }
	}
	
	private void setDepthRendering(boolean render) {
        for (String viewerId: this.viewsByViewerId.keySet()) {
            MobileResourceView view = this.viewsByViewerId.get(viewerId);
        	// Views in "2d" render mode always render depth, whatever the legend says.
        	if (Strings.equals("2d", view.getView().getRenderMode())) {
        		view.setDepthRenderingVectorLayers(true);
        	} else {
        		view.setDepthRenderingVectorLayers(render);
        	}
        }
	}
	
	private void setShowFrustrums2(boolean show) {
        for (String viewerId: this.viewsByViewerId.keySet()) {
            MobileResourceView view = this.viewsByViewerId.get(viewerId);
            view.setShowFrustrums(show);
        }
	}

	public void updatePointCloudLegends() {
        for (String viewerId: this.viewsByViewerId.keySet()) {
            MobileResourceView view = this.viewsByViewerId.get(viewerId);
            // Sets each view's own point cloud legend again so the view applies it a second time.
            view.setPointCloudLegend(view.getPointCloudLegend());
        }
		
	}

	/**
	 * Reuses one event object. Before each dispatch, newValue is overwritten with that legend's
	 * own visibility, so every handler keeps its own flag while the global flag takes effect
	 * through applyVisibility.
	 */
	public void handleGlobalLegendChange(MapViewer viewer, ChangeEvent event) {
		if (!"update".equals(event.type))
			return;
		
		// Dispatch point cloud first.
		if (this.pointCloudLegends.containsKey(viewer.getViewerId())) {
			// Point cloud goes first and only for viewers that have a per-viewer legend. Mesh and
			// photo legends are not dispatched from here.
			event.newValue = "" + this.pointCloudLegends.get(viewer.getViewerId()).visibility;
			handlePointCloudLegendChange(viewer, event);
		}
		
		// Dispatch image legend.
		if (this.imageLegend != null) {
			event.newValue = "" + this.imageLegend.visibility;
			handleImageLegendChange(viewer, event);
		}
		
		// Dispatch coverage, trajectory, photo legends.
		if (this.coverageLegend != null) {
			event.newValue = "" + this.coverageLegend.visibility;
			handleCoverageLegendChange(viewer, event);
		}
		
		viewer.repaint(true);
	}

	public void reloadNearbyPhotosForView(M3DView view) {
		MobileResourceView mobileView = this.viewsByViewerId.get(view.getViewerId());
		// Expects a view registered for this viewer, and reloads its nearby photos with true.
		mobileView.reloadNearbyPhotos(true);
	}

	@Override
	public boolean hasVectorData(boolean checkViewData) {
		
		// Without checkViewData the answer is false at once. Otherwise it stops at the first view
		// that reports vector data.
		if (checkViewData) {

			for (String viewerId: this.viewsByViewerId.keySet()) {
	            MobileResourceView view = this.viewsByViewerId.get(viewerId);
	            boolean hasVector = view.hasVectorData();
	            if (hasVector)
	            	return true;
			}
		}

		return false;
	}

	@Override
	public ArrayList<String> findAttributeDefinitions() {

		ArrayList<String> result = new ArrayList<String>();

		// Only the first view is queried.
		Iterator<String> iterator = this.viewsByViewerId.keySet().iterator();
		while (iterator.hasNext()){
			String viewerId = iterator.next();
            MobileResourceView view = this.viewsByViewerId.get(viewerId);
            ArrayList<String> temp = view.findAttributeDefinitions();
            Message.print(logTag, "Found " + temp.size() + " attribute definitions (mobile).");
            for (String item : temp) {
            	result.add(item);
            }
            break;
		}
	
		Message.print(logTag, "Found " + result.size() + " attribute definitions in all layers.");
	
		return result;
	}
	
	@Override
	public ArrayList<DataSetObject> searchAttributes(String name, String[] keys, String operator) {

		ArrayList<DataSetObject> result = new ArrayList<DataSetObject>();

		// Like findAttributeDefinitions, only the view with the smallest viewer id is searched. No
		// views gives an empty list.
		if (this.viewsByViewerId.size() > 0) {
			Iterator<MobileResourceView> iterator = this.viewsByViewerId.values().iterator();
			if (iterator.hasNext()) {
				MobileResourceView view = iterator.next();
				ArrayList<DataSetObject> temp = view.findByAttribute(name, keys, operator);
				Message.print(logTag, "Found " + temp.size() + " dataset objects (mobile).");
				for (DataSetObject item : temp) {
					result.add(item);
				}
			}
		}
	
		return result;
	}

	public void updateDynamicLegendForView(M3DView view) {
		// Only groups recompute visibility here, and the view argument is not used.
		if (this.project instanceof MobileProjectGroup) {
			this.applyVisibility();
		}
	}

	public void openBestPhoto(MapViewer mapViewer, final CRSCoordinate pickCoordinate) throws Exception {
		// Hands the pick to the view's script context as its focus coordinate. The planar-photo
		// flag is taken from the viewer's render mode.
		M3DView view = this.workspace.findViewById(mapViewer.getViewerId());
		view.getTypescriptContext().setFocusCoordinate(null, pickCoordinate, null, false, true, RenderModeUtil.isInPlanarPhotoRenderMode(mapViewer), false);
	}

	
	//// DEMResource interface.

	@Override
	public CRSCoordinate getDemIntersection(String crs, OLine3D line, boolean b) {
		// Both DEM queries delegate directly and need a loaded project.
		return this.project.getDemIntersection(crs, line, b);
	}

	@Override
	public CRSCoordinate getDemHeightValue(CRSCoordinate coord, boolean b) {
		return this.project.getDemHeightValue(coord, b);
	}

	
	//// M3DResource interface: measurements.
	
	@Override
	public Double getReferenceZ(CRSCoordinate coord) {
		
		// The project's reference Z is returned only for coordinates inside its envelope. Anything
		// outside gives null.
		if (this.project.hasEnvelopePointOverlap(coord)) {
			return this.project.getReferenceZ();
		} else {
			return null;
		}
	}

	@Override
	public ArrayList<DataSet> getLinearReferencingDataSets() {
		// Trajectory data sets come first, followed by photo positions for all cameras (null
		// camera id).
		ArrayList<DataSet> lrs = new ArrayList<DataSet>();
		
		for (VectorDataSet layer : this.project.getSimplifiedTrajectoryDataSets()) {
			lrs.add(layer.getDataSet());
		}
		
		for (VectorDataSet layer : this.project.getPhotoPositionDataSets(null)) {
			lrs.add(layer.getDataSet());
		}
		
		return lrs;
	}


	@Override
	public DataSet findDataSetByName(String dataSetName) {

		// Searched in the same order as getLinearReferencingDataSets, and the first data set whose
		// name matches wins.
		for (VectorDataSet layer : this.project.getSimplifiedTrajectoryDataSets()) {
			if (Strings.equals(layer.getDataSet().getDataSetName(), dataSetName)) {
				return layer.getDataSet();
			}
		}
		
		for (VectorDataSet layer : this.project.getPhotoPositionDataSets(null)) {
			if (Strings.equals(layer.getDataSet().getDataSetName(), dataSetName)) {
				return layer.getDataSet();
			}
		}
		
		return null;
	}


	@Override
	public boolean isEditable() {
		// The resource is always reported as read-only.
		return false;
	}
}
