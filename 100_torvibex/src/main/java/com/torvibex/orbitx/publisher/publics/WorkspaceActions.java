/*
 * Static helpers that connect a workspace's resources and views to mobile photo search, view
 * restoration and point cloud export. Most photo operations collect the MobileProject of each
 * chosen MobileResource into a temporary MobileProjectGroup built from empty Properties. They copy
 * the tag and time filters of the first resource, preferring that resource's per-view settings,
 * and let the group run the query. openBestPhoto and findBestPhoto first resolve a query position,
 * falling back to the view focus and grounding 2D points. They push that position to every
 * resource with setQueryPosition and clear it again in a finally block, so it is set only while
 * the search runs. A found photo is matched back to its owning resource through the project id of
 * the photo's run or group. The restore methods rebuild 2D, 3D, slice, spherical and planar view
 * states, and switch to a local metric CRS around an anchor when a stored CRS cannot be used.
 */
package com.torvibex.orbitx.publisher.publics;

import com.torvibex.orbit.core.coordinate.CRSCoordinate;
import com.torvibex.orbit.core.coordinate.Coordinate;
import com.torvibex.orbit.core.coordinate.system.CRS;
import com.torvibex.orbit.core.coordinate.system.CRSFactory;
import com.torvibex.orbit.core.coordinate.system.projection.LocalGeoGraphicPlane;
import com.torvibex.orbit.core.coordinate.transform.CRSTransform;
import com.torvibex.orbit.core.geom.OPoint3D;
import com.torvibex.orbit.core.object.spatial.CRSSpatialBounds;
import com.torvibex.orbit.core.rendergl.RenderModes;
import com.torvibex.orbit.core.rendergl.layer.ViewLayer;
import com.torvibex.orbit.core.rendergl.vector.VectorDataSet;
import com.torvibex.orbit.system.client.I_DataSet;
import com.torvibex.orbitx.pointcloud.model.CloudPoint;
import com.torvibex.orbitx.pointcloud.model.PointCloudProvider;
import com.torvibex.orbitx.pointcloud.rendergl.PointCloudLayer;
import com.torvibex.orbitx.pointcloud.util.GroupProvider;
import com.torvibex.orbitx.publisher.generic.GenericProjectFile;
import com.torvibex.orbitx.publisher.generic.GenericResource;
import com.torvibex.orbitx.publisher.generic.GenericResourceView;
import com.torvibex.orbitx.publisher.mobile.FindClosestPhotoParameters;
import com.torvibex.orbitx.publisher.mobile.FindClosestPhotoResult;
import com.torvibex.orbitx.publisher.mobile.FindPhotosInAreaParameters;
import com.torvibex.orbitx.publisher.mobile.FindPhotosInVideoRangeParameters;
import com.torvibex.orbitx.publisher.mobile.MobileProject;
import com.torvibex.orbitx.publisher.mobile.MobileProjectGroup;
import com.torvibex.orbitx.publisher.mobile.MobileProjectRun;
import com.torvibex.orbitx.publisher.mobile.MobileResource;
import com.torvibex.orbitx.publisher.mobile.MobileResourceView;
import com.torvibex.orbitx.publisher.mobile.NearbyPhotos;
import com.torvibex.orbitx.publisher.mobile.PhotoObject;
import com.torvibex.orbitx.publisher.mobile.PhotoSpatialViewer;
import com.torvibex.orbitx.publisher.mobile.SimplifiedTrajectoryObject;
import com.torvibex.orbitx.publisher.publics.model.SimplifiedTrajectory;
import com.torvibex.orbitx.publisher.publics.model.ViewIntersectionResult;
import com.torvibex.orbitx.publisher.publics.model.workspace.LegendState;
import com.torvibex.orbitx.publisher.util.SynchronizeViews;
import com.torvibex.orbitx.uif.selection.ObjectWrapper;
import com.torvibex.orbitx.uif.sliceview.SliceViewUtils;
import com.torvibex.orbitx.uif.viewer.MapViewer;
import com.torvibex.orbitx.uif.viewer.action.NavigationActions;
import com.torvibex.tool.Strings;
import com.torvibex.tool.generic.Pair;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.stream.StringBufferWriter;

import java.awt.Point;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * static helper methods
 */
public class WorkspaceActions {

    /**
     * Gets a list of I_DataSet objects of the open resources.
     * 
     * @return ArrayList of I_DataSet instances.
     */
    public static ArrayList<I_DataSet> getLinearReferenceDataSets(M3DWorkspace workspace) {
        // Builds a new list and leaves the workspace's resource list untouched. A generic resource
        // adds every project file that reports vector data. A mobile resource adds the simplified
        // trajectory data sets and then the photo position data sets of its run project. Closed
        // resources and mobile projects that are not runs add nothing, so the result can be empty
        // but is never null.
        ArrayList<I_DataSet> ds = new ArrayList<I_DataSet>();
        for (M3DResource resourceRef : workspace.getResources()) {
            if (resourceRef instanceof GenericResource) {
                GenericResource resource = (GenericResource) resourceRef;
                // The continue skips the rest of the loop body for this resource, including the
                // MobileResource check below.
                if (!resource.isOpen) {
                    continue;
                }
                for (GenericProjectFile file : resource.getProject().getFileProjects()) {
                    if (file.hasVectorData(false)) {
                        // Each file's vector data set is unwrapped with getDataSet and cast to
                        // I_DataSet, so the list holds the underlying data sets rather than the
                        // VectorDataSet wrappers.
                        ds.add((I_DataSet) file.getVectorDataSet().getDataSet());
                    }
                }
            }

            if (resourceRef instanceof MobileResource) {
                MobileResource resource = (MobileResource) resourceRef;
                if (!resource.isOpen) {
                    continue;
                }
                MobileProjectRun project = null;
                // Only a MobileProjectRun exposes the trajectory and photo position data sets, so
                // any other project type is skipped.
                if (resource.getMobileProject() instanceof MobileProjectRun) {
                    project = (MobileProjectRun) resource.getMobileProject();
                } else {
                    continue;
                }
                // Within one resource the trajectory data sets are added before the photo position
                // data sets, which fixes their order in the result.
                for (VectorDataSet simpTrajLayer : project.getSimplifiedTrajectoryDataSets()) {
                    ds.add((I_DataSet) simpTrajLayer.getDataSet());
                }
                for (VectorDataSet photoPosLayer : project.getPhotoPositionDataSets(null)) {
                    ds.add((I_DataSet) photoPosLayer.getDataSet());
                }
            }
        }
        return ds;
    }

    /**
     * Finds the photo positions inside searchArea across the given mobile resources and returns
     * them in outputCRS. A resource joins the temporary group only when its project has photos of
     * a requested kind, spherical and/or planar. If none qualifies, the group is built from an
     * empty project list.
     */
    public static ArrayList<PhotoObject> findPhotoPositions(M3DWorkspace workspace, M3DView view,
            ArrayList<MobileResource> mobileResources, CRSSpatialBounds searchArea, boolean returnSphericals,
            boolean returnPlanars, boolean returnObjectsInCircle, String outputCRS) throws Exception {
        // A null output CRS falls back to code 4326, the WGS 84 longitude/latitude system.
        if (outputCRS == null) {
            outputCRS = "4326";
        }
        // The logged count is the number of resources passed in, before the photo-kind check
        // removes any of them.
        Message.print("WorkspaceActions", "Searching in " + mobileResources.size() + " resources.");
        ArrayList<MobileProject> projects = new ArrayList<MobileProject>();
        String tagFilter = null;
        boolean tagFilterGroup = false;
        TimePeriod timeFilter = null;
        boolean timeFilterGroup = false;
        for (MobileResource resourceRef : mobileResources) {
            MobileProject project = resourceRef.getMobileProject();
            if (project.hasPhotoFor(returnSphericals, returnPlanars)) {
                // The tag filter is captured only while it is still null. The first qualifying
                // resource normally wins, but if that resource and its view both yield null, the
                // next resource is consulted. Example: resource A has no tag filter and resource B
                // has tag "x", so the search uses "x".
                if (tagFilter == null) {
                    tagFilter = resourceRef.getTagFilter();
                    tagFilterGroup = resourceRef.getTagFilterResourceGroupUseChildren();
                    // When the resource has a view for this view, the view's values replace the
                    // resource-level ones completely, even when the view's filter is null.
                    M3DResourceView resourceView = resourceRef.findView(view);
                    if (resourceView != null) {
                        tagFilter = resourceView.getTagFilter();
                        tagFilterGroup = resourceView.getTagFilterResourceGroupUseChildren();
                    }
                }
                // The time filter follows the same first-non-null rule but is evaluated on its
                // own, so the tag filter and the time filter can come from different resources.
                if (timeFilter == null) {
                    timeFilter = resourceRef.getTimeFilter();
                    timeFilterGroup = resourceRef.getTimeFilterResourceGroupUseChildren();
                    M3DResourceView resourceView = resourceRef.findView(view);
                    if (resourceView != null) {
                        timeFilter = resourceView.getTimeFilter();
                        timeFilterGroup = resourceView.getTimeFilterResourceGroupUseChildren();
                    }
                }
                projects.add(resourceRef.getMobileProject());
            }
        }
        Properties properties = new Properties();
        // The group exists only for this query and is built from fresh, empty properties, so no
        // settings carry over between calls.
        MobileProjectGroup g = MobileProjectGroup.createTemporary(properties, projects);
        FindPhotosInAreaParameters inAreaParams = new FindPhotosInAreaParameters();
        inAreaParams.bounds = searchArea;
        inAreaParams.returnObjectsInCircle = returnObjectsInCircle;
        inAreaParams.returnSphericals = returnSphericals;
        inAreaParams.returnPlanars = returnPlanars;
        inAreaParams.timeFilter = timeFilter;
        inAreaParams.timeFilterApplyOnResourceGroupChildren = timeFilterGroup;
        inAreaParams.tagFilter = tagFilter;
        inAreaParams.tagFilterApplyOnResourceGroupChildren = tagFilterGroup;
        // A direction filter is applied only when a view is given and it renders in photo_oblique
        // mode; there it is the view's current oblique direction. In every other case photos are
        // not filtered by direction.
        if (view != null && Strings.equals(view.getRenderMode(), "photo_oblique")) {
            inAreaParams.directionFilter = view.getObliqueDirection();
        }
        ArrayList<PhotoObject> results = g.findPhotosInArea(null, inAreaParams, outputCRS);
        return results;
    }

    /**
     * Converts each simplified trajectory found in searchArea into the SDK model in outputCRS.
     * Non-mobile resources are ignored. Unlike findPhotoPositions, this method checks neither
     * whether a resource is open nor which photo kinds it has, so every mobile project joins the
     * group.
     */
    public static SimplifiedTrajectory[] findSimplifiedTrajectories(ArrayList<M3DResource> resources,
            CRSSpatialBounds searchArea, String outputCRS, boolean includeDetails) throws Exception {
        ArrayList<MobileResource> mobileResources = new ArrayList<MobileResource>();
        for (M3DResource resourceRef : resources) {
            if (resourceRef instanceof MobileResource) {
                mobileResources.add((MobileResource) resourceRef);
            }
        }
        Message.print("WorkspaceActions", "Searching in " + mobileResources.size() + " resources.");
        Properties properties = new Properties();
        ArrayList<MobileProject> projects = new ArrayList<MobileProject>();
        for (MobileResource resourceRef : mobileResources) {
            projects.add(resourceRef.getMobileProject());
        }
        MobileProjectGroup g = MobileProjectGroup.createTemporary(properties, projects);
        ArrayList<SimplifiedTrajectoryObject> traces = g.findSimplifiedTrajectoriesInArea(searchArea, outputCRS, true);
        ArrayList<SimplifiedTrajectory> results = new ArrayList<SimplifiedTrajectory>();
        // Trajectories are converted one by one by SDKUtil in the group's order. includeDetails is
        // passed straight through to the conversion.
        for (SimplifiedTrajectoryObject trace : traces) {
            SimplifiedTrajectory m3dTrace = SDKUtil.createSDKSimplifiedTrajectory(trace, outputCRS, includeDetails);
            results.add(m3dTrace);
        }
        // When the group returns no traces, the result is an empty array.
        return results.toArray(new SimplifiedTrajectory[0]);
    }

    /**
     * Opens a photo in the given view. Only MobileResource is handled; for any other resource type
     * the method returns a null layer. If the photo belongs to the relevant photos stored on this
     * resource's view, their shared focus position is passed so the photo opens aimed at it;
     * otherwise no position is passed.
     */
    public static ViewLayer openMobileProjectPhoto(M3DView view, M3DResource resource, PhotoObject obj) throws Exception {
        ViewLayer layer = null;
        if (resource instanceof MobileResource) {
            MobileResource mobile = (MobileResource) resource;
            CRSCoordinate coord = null;
            // The cast relies on a mobile resource's view for this view being a
            // MobileResourceView.
            MobileResourceView viewMobile = (MobileResourceView) mobile.findView(view);
            if (NearbyPhotos.isPhotoInList(viewMobile.getRelevantPhotos(), obj)) {
                coord = viewMobile.getRelevantPhotosFocusPosition();
            }
            layer = mobile.openMobileProjectPhoto(view, obj, null, coord, null);
        }
        return layer;
    }

    /**
     * Finds the best photo for a render mode and opens it on its owning resource, returning the
     * photo, or null when none is found or any error occurs. Errors are logged rather than thrown.
     * The query position set on each resource is cleared on every exit path.
     */
    public static PhotoObject openBestPhoto(M3DWorkspace workspace, M3DView view, String renderModeCode,
            ArrayList<MobileResource> mobileResources, CRSCoordinate photoSpace, CRSCoordinate position,
            Double overrideViewPan, boolean overrideViewPosition, boolean fallbackToFirst, Properties searchParameters)
            throws Exception {
        if (mobileResources == null) {
            // Without an explicit resource list, the open mobile resources matching the render
            // mode are used, restricted to those visible in this view.
            mobileResources = getMobileResourcesForRenderMode(workspace, view, renderModeCode, true);
        }
        try {
            // if necessary update the position:
            boolean viewPositionWasUsed = false;
            // Without an explicit position, the view's synchronize focus position is used. If that
            // also yields nothing, the position stays null and only the fallback to the first
            // photo can succeed.
            if (position == null && view != null) {
                ViewIntersectionResult viewPosition = SynchronizeViews.getSynchronizeFocusPosition(workspace,
                        view.getMapViewer(), true);
                if (viewPosition != null) {
                    Message.print("WorkspaceActions",
                            "No coordinate provided, calculated one using view center: " + viewPosition);
                    position = viewPosition.position;
                    // The flag is set only for the "viewPosition" method of the intersection
                    // result; with other methods the caller's photoSpace is kept.
                    viewPositionWasUsed = Strings.equals(viewPosition.method, "viewPosition");
                }
            }
            if (viewPositionWasUsed) {
                // the position comes from the view: do not use the photo space
                photoSpace = null;
            }
            // Outside the street-level photo modes, a 2D position is grounded with
            // putOnGroundIf2D. A null grounding result keeps the original position; in
            // street-level modes the position is never changed.
            if (position != null && !RenderModes.isStreetlevelPhotoMode(renderModeCode)) {
                ViewIntersectionResult r = M3DWorkspace.putOnGroundIf2D(workspace, view, position, true);
                if (r != null) {
                    Message.print("WorkspaceActions", "Put 2D on the ground: " + r);
                    position = r.position;
                }
            }
            // tell resources the position to be used as the query position
            for (M3DResource g : mobileResources) {
                // Every resource in the list receives the same position, null included when none
                // could be resolved. The finally block below resets it.
                g.setQueryPosition(position);
            }

            FindClosestPhotoResult bestPhotoResult = null;

            try {
                // findClosestPhoto2 throws when it finds nothing, so catching here turns any
                // search failure into a null result. The method then returns null instead of
                // logging an unexpected error. No direction filter is passed; the searchParameters
                // overrides are forwarded.
                bestPhotoResult = findClosestPhoto2(workspace, renderModeCode, view, mobileResources, photoSpace,
                        position, null, fallbackToFirst, searchParameters);
            } catch (Exception ex) {
                // no photo found: handled below as a missing result
            }
            if (bestPhotoResult != null && bestPhotoResult.isFirst) {
                // if the result is simply the first of the photos use the
                // default pan/tilt/roll.
                overrideViewPosition = false;
            }

            if (bestPhotoResult != null) {
                MobileResource mobile = null;
                // The owning resource is the first one whose project contains the photo's run
                // resource id or, when the photo has no run, its group resource id. For each
                // resource the run is checked before the group.
                for (MobileResource obj : mobileResources) {
                    MobileResource g = obj;
                    if (bestPhotoResult.photo.run != null
                            && g.getMobileProject().findProject(bestPhotoResult.photo.run.getResource().id) != null) {
                        mobile = g;
                        break;
                    } else if (bestPhotoResult.photo.group != null
                            && g.getMobileProject().findProject(bestPhotoResult.photo.group.getResource().id) != null) {
                        mobile = g;
                        break;
                    }
                }
                // The relevant photos found with the best photo are stored, together with the
                // query position, on the owning resource for this view before the photo is opened.
                mobile.setRelevantPhotos(view, bestPhotoResult.relevantPhotos, position);
                // The position is passed only when overriding the view position, and never when
                // the result is merely the first photo. The pan override is passed as given and
                // may be null.
                mobile.openMobileProjectPhoto(view, bestPhotoResult.photo, renderModeCode,
                        overrideViewPosition ? position : null, overrideViewPan);
                return bestPhotoResult.photo;
            } else {
                return null;
            }
        } catch (Exception ex) {
            // Any other failure is logged and reported as null, so callers cannot tell an error
            // apart from a search with no result.
            Message.printError("WorkspaceActions", ex, "An unexpected error occurred.");
            return null;
        } finally {
            // The finally block also runs after the returns above, so no resource keeps a stale
            // query position after this call.
            for (M3DResource g : mobileResources) {
                g.setQueryPosition(null);
            }
        }
    }

    /**
     * Rotate the view to align the driving direction of a spherical image.
     * 
     * @param workspace
     * @param view
     * @param photoId
     * @throws Exception
     */
    public static void setSphericalPhotoDrivingDirection(M3DWorkspace workspace, M3DView view, String photoId)
            throws Exception {
        // The photo is searched only among resources visible in this view that have a spherical
        // camera. findVisiblePhotoById throws when the id is not found.
        ArrayList<M3DResource> resources = workspace.getResources();
        PhotoObject p = findVisiblePhotoById(view.getMapViewer(), resources, true, false, photoId);
        MobileResource mobile = null;
        // The owning resource is found with the same run-then-group project id rule used by
        // openBestPhoto; non-mobile resources are skipped.
        for (M3DResource obj : resources) {
            if (!(obj instanceof MobileResource)) {
                continue;
            }
            MobileResource g = (MobileResource) obj;
            if (p.run != null && g.getMobileProject().findProject(p.run.getResource().id) != null) {
                mobile = g;
                break;
            } else if (p.group != null && g.getMobileProject().findProject(p.group.getResource().id) != null) {
                mobile = g;
                break;
            }
        }

        Message.print("WorkspaceActions", "Calculate pan in driving direction via photo position");
        MapViewer mapViewer = view.getMapViewer();
        // The pan is computed against the resource view tied to this map viewer. When the
        // computation returns null, the view's pan is left unchanged.
        Double ds = PhotoSpatialViewer.getSphericalPanInDrivingDirection(mapViewer, mobile.findViewForMapViewer(mapViewer), p);
        if (ds != null) {
            mapViewer.setViewPan(ds);
        }
    }

    public static void setViewDepthByRenderMode(String renderModeCode, double viewDepth) {
        // Delegates to the static RenderModes setting stored under this render mode code;
        // getViewDepthByRenderMode reads the same setting back.
        RenderModes.setRenderModeViewDepth(renderModeCode, viewDepth);
    }

    public static double getViewDepthByRenderMode(String renderModeCode) {
        return RenderModes.getRenderModeViewDepth(renderModeCode);
    }

    public static ArrayList<PhotoObject> findBestPhotoForVideo(M3DWorkspace workspace, MobileResource resource, String videoFilename,
            int videoTimeStart, int videoTimeEnd, String outputCRS) throws Exception {
        // Searches only this one resource's project, for both planar and spherical photos whose
        // video timestamps fall in the range from videoTimeStart to videoTimeEnd of the named
        // video. No tag, time or direction filters are applied.
        FindPhotosInVideoRangeParameters op = new FindPhotosInVideoRangeParameters();
        op.returnPlanars = true;
        op.returnSphericals = true;
        op.videoFilename = videoFilename;
        op.videoTimeStart = videoTimeStart;
        op.videoTimeEnd = videoTimeEnd;
        Message.print("WorkspaceActions", "findBestPhotoForVideo(" + op.toString() + ")");
        ArrayList<PhotoObject> results = resource.getMobileProject().findPhotosInVideoTimestampRange(op, outputCRS);
        return results;
    }

    public static FindClosestPhotoResult findBestPhoto(M3DWorkspace workspace, String renderModeCode, M3DView view,
            List<MobileResource> mobileResources, CRSCoordinate photoSpace, CRSCoordinate position,
            String directionFilter, boolean fallbackToFirst) throws Exception {
        // Prepares the position exactly as openBestPhoto does, but returns the result without
        // opening anything and forwards the explicit direction filter. Unlike openBestPhoto, it
        // lets the "no photo" exception and all other exceptions reach the caller. Query positions
        // are still cleared in the finally block.
        try {
            // if necessary update the position:
            boolean viewPositionWasUsed = false;
            if (position == null && view != null) {
                ViewIntersectionResult viewPosition = SynchronizeViews.getSynchronizeFocusPosition(workspace,
                        view.getMapViewer(), true);
                if (viewPosition != null) {
                    Message.print("WorkspaceActions",
                            "No coordinate provided, calculated one using view center: " + viewPosition);
                    position = viewPosition.position;
                    viewPositionWasUsed = Strings.equals(viewPosition.method, "viewPosition");
                }
            }
            if (viewPositionWasUsed) {
                // the position comes from the view: do not use the photo space
                photoSpace = null;
            }
            // As in openBestPhoto, a 2D position is grounded only outside the street-level photo
            // modes, and a null grounding result keeps the original position.
            if (position != null && !RenderModes.isStreetlevelPhotoMode(renderModeCode)) {
                ViewIntersectionResult r = M3DWorkspace.putOnGroundIf2D(workspace, view, position, true);
                if (r != null) {
                    Message.print("WorkspaceActions", "Put 2D on the ground: " + r);
                    position = r.position;
                }
            }
            // tell resources the position to be used as the query position
            for (M3DResource g : mobileResources) {
                g.setQueryPosition(position);
            }
            // No search parameter overrides are passed here, so the render mode defaults are used.
            FindClosestPhotoResult bestPhotoResult = findClosestPhoto2(workspace, renderModeCode, view, mobileResources,
                    photoSpace, position, directionFilter, fallbackToFirst, null);
            return bestPhotoResult;
        } finally {
            for (M3DResource g : mobileResources) {
                g.setQueryPosition(null);
            }
        }
    }

    public static PhotoObject findBestPhotoObject(M3DWorkspace workspace, String renderModeCode, M3DView view,
            ArrayList<MobileResource> mobileResources, CRSCoordinate photoSpace, CRSCoordinate position,
            String directionFilter, boolean fallbackToFirst) throws Exception {
        // findBestPhoto never returns null, because findClosestPhoto2 throws when nothing is
        // found. A missing photo therefore surfaces as an exception, not as a null dereference.
        FindClosestPhotoResult bestPhotoResult = findBestPhoto(workspace, renderModeCode, view, mobileResources,
                photoSpace, position, directionFilter, fallbackToFirst);
        return bestPhotoResult.photo;
    }

    public static PhotoObject findPhotoObject(ArrayList<MobileResource> mobileResources, String photoObjectId) throws Exception {
        // Builds a group from every mobile resource in the list, with no visibility or camera
        // checks, and looks the photo up by id. An empty list returns null without building a
        // group. Unlike findVisiblePhotoById, a photo that is not found yields null rather than an
        // exception.
        Properties properties = new Properties();
        ArrayList<MobileProject> projects = new ArrayList<MobileProject>();
        // A null entry fails the instanceof check and is skipped.
        for (M3DResource o : mobileResources) {
            if (o instanceof MobileResource) {
                MobileResource resourceRef = (MobileResource) o;
                MobileProject project = resourceRef.getMobileProject();
                projects.add(project);
            }
        }
        if (projects.size() == 0) {
            return null;
        }
        MobileProjectGroup g = MobileProjectGroup.createTemporary(properties, projects);
        Message.print("WorkspaceActions", "Searching in " + projects.size() + " projects.");
        PhotoObject result = g.findPhotoById(photoObjectId);
        return result;
    }

    /**
     * Return the position of the given photo.
     * 
     * @param mobile
     *            list of mobile resources
     * @param photoId
     *            ID of the photo
     * @return PhotoObject (null if the photo is not found)
     * @throws Exception
     */
    public static PhotoObject findPhotoPosition(ArrayList<MobileResource> mobile, String photoId) throws Exception {
        // Returns whatever findPhotoObject finds, so a missing photo or an empty resource list
        // both give null.
        PhotoObject f = findPhotoObject(mobile, photoId);
        if (f == null) {
            return null;
        }
        return f;
    }

    public static PhotoObject findPhotoObjectForSelection(ArrayList<MobileResource> mobileResources, ObjectWrapper photo)
            throws Exception {
        // Same group construction as findPhotoObject, but the photo is looked up by its selection
        // wrapper instead of by id. An empty resource list returns null.
        Properties properties = new Properties();
        ArrayList<MobileProject> projects = new ArrayList<MobileProject>();
        for (M3DResource o : mobileResources) {
            if (o instanceof MobileResource) {
                MobileResource resourceRef = (MobileResource) o;
                MobileProject project = resourceRef.getMobileProject();
                projects.add(project);
            }
        }
        if (projects.size() == 0) {
            return null;
        }
        MobileProjectGroup g = MobileProjectGroup.createTemporary(properties, projects);
        Message.print("WorkspaceActions", "Searching in " + projects.size() + " projects.");
        PhotoObject result = g.findPhotoByWrapper(photo);
        return result;
    }

    public static CRSCoordinate putOnGroundIf2D(M3DWorkspace workspace, M3DView view, CRSCoordinate cp) {
        // A null coordinate returns null. A coordinate with a z component counts as 3D and is
        // returned as the same object. Otherwise the workspace grounds it, and if grounding yields
        // nothing the original is returned. Example: a point with only x and y is grounded, while
        // one with x, y and z passes through unchanged.
        if (cp == null) {
            return null;
        }
        if (cp.getCoordinate().getComponent("z") != null) {
            return cp;
        }
        ViewIntersectionResult r = M3DWorkspace.putOnGroundIf2D(workspace, view, cp, true);
        if (r == null) {
            return cp;
        } else {
            return r.position;
        }
    }

    public static PhotoObject restoreSphericalPhoto(M3DWorkspace workspace, M3DView sv, CRSCoordinate cp, Object photo,
            double pan, double tilt, double fov, boolean alignPlanPosition) throws Exception {
        ArrayList<M3DResource> resources = workspace.getResources();
        try {
            // The photo argument may be a String id or a PhotoObject; any other type ends with
            // null. Without an explicit position, the PhotoObject's own position becomes the query
            // position.
            if (cp == null && photo instanceof PhotoObject) {
                cp = ((PhotoObject) photo).position;
            }
            // The query position goes to every workspace resource, not only mobile ones. It is set
            // and cleared only when cp is non-null, matching the check in the finally block.
            if (cp != null) {
                // tell resources the position to be used as the query position
                for (M3DResource g : resources) {
                    g.setQueryPosition(cp);
                }
            }
            PhotoObject f = null;
            // An id is looked up only among resources visible in this view that have a spherical
            // camera, and the lookup throws when the photo is missing. The query position is
            // already set during this lookup.
            if (photo instanceof String) {
                String fid = (String) photo;
                f = findVisiblePhotoById(sv.getMapViewer(), resources, true, false, fid);
            }
            if (photo instanceof PhotoObject) {
                f = (PhotoObject) photo;
            }
            if (f == null) {
                return null;
            }

            MobileResource mobile = null;
            for (M3DResource rref : resources) {
                if (!(rref instanceof MobileResource)) {
                    continue;
                }
                MobileResource resource = (MobileResource) rref;
                if (f.run != null && resource.getMobileProject().findProject(f.run.getResource().id) != null) {
                    mobile = resource;
                    break;
                } else if (f.group != null && resource.getMobileProject().findProject(f.group.getResource().id) != null) {
                    mobile = resource;
                    break;
                }
            }
            // The photo is opened in photo_spherical mode with no position or pan override; the
            // orientation is applied afterwards.
            mobile.openMobileProjectPhoto(sv, f, "photo_spherical", null, null);

            Double driveDirPan = null;
            Message.print("WorkspaceActions", "Set pan to driving direction? " + alignPlanPosition);
            // The driving-direction pan is computed only when requested, and the computation may
            // still return null.
            if (alignPlanPosition) {
                Message.print("WorkspaceActions", "Calculate pan in driving direction via photo position");
                MapViewer mapViewer = sv.getMapViewer();
                driveDirPan = PhotoSpatialViewer.getSphericalPanInDrivingDirection(mapViewer,
                        mobile.findViewForMapViewer(mapViewer), f);
            }

            MobileResourceView viewMobile = (MobileResourceView) mobile.findView(sv);
            // When the photo belongs to the view's relevant photos, the view focuses on their
            // shared focus position. In that case the pan, tilt and FOV arguments and the
            // driving-direction pan are all ignored.
            if (NearbyPhotos.isPhotoInList(viewMobile.getRelevantPhotos(), f)) {
                CRSCoordinate coords = viewMobile.getRelevantPhotosFocusPosition();
                sv.focusTo(coords);
            } else {
                // prefer the driving direction pan, otherwise use the given pan
                if (driveDirPan != null) {
                    sv.setViewPan(driveDirPan);
                } else {
                    sv.setViewPan(pan);
                }
                sv.setViewTilt(tilt);
                sv.setViewFOV(fov);
            }

            // The render mode is set last, after the photo and orientation have been applied.
            sv.setRenderMode("photo_spherical");
            return f;
        } finally {
            if (cp != null) {
                for (M3DResource g : resources) {
                    g.setQueryPosition(null);
                }
            }
        }
    }

    /**
     * Restore 2D view.
     * 
     * @param sv
     * @param backupInfo
     * @param anchor
     * @param scale
     */
    public static void restore2D(M3DView sv, CRSCoordinate backupInfo, Coordinate anchor, double scale) throws Exception {
        // backupInfo is optional. Its CRS and position are used unless the CRS code cannot be
        // decoded or the CRS is dynamic. In that case a local metric CRS is built around anchor,
        // which is read as a 4326 coordinate, and the camera is placed at the anchor transformed
        // into that CRS.
        MapViewer pvp = sv.getMapViewer();
        String crs = null;
        OPoint3D cameraPosition = null;
        String decodedCRS = null;
        if (backupInfo != null) {
            crs = backupInfo.getCRS();
            cameraPosition = OPoint3D.fromCoordinate(backupInfo.getCoordinate(), true);
            decodedCRS = CRS.decodeCRSCode(backupInfo.getCRS());
        }
        // Since && binds tighter than ||, this reads as: decodedCRS is null, or backupInfo is
        // present and its CRS is dynamic. A null backupInfo leaves decodedCRS null, so it always
        // takes the anchor branch.
        if (decodedCRS == null || (backupInfo != null) && CRSFactory.isDynamicCRS(CRS.decodeCRS(crs).getCode())) {
            // the crs is missing or dynamic, hence we cannot use it:
            // create a metric crs around the anchor
            crs = LocalGeoGraphicPlane.createMetricCRS("4326", anchor);
            cameraPosition = OPoint3D.fromCoordinate(CRSTransform.transformCoordinate(anchor, "4326", crs), true);
        }

        // The viewer is switched to free-moving 2D before the position is set.
        pvp.setFreeMoving2D();

        // use the suggested z for parallel projection instead of the stored
        // camera height
        OPoint3D cpNew = cameraPosition.asMutable();
        cpNew.setZ(NavigationActions.getSuggestedParallelProjectionZ(sv.getMapViewer(), null));
        // Only the CRS and camera position change; the viewer's current pan, tilt, roll and FOV
        // are reused. The 2D scale is applied next, and the "2d" render mode last.
        pvp.setViewPositionAndAngles(crs, cpNew, pvp.getViewPan(), pvp.getViewTilt(),
                pvp.getViewRoll(), pvp.getViewFOV(), true);
        pvp.setScale2D(scale);
        pvp.setRenderMode("2d");
    }

    /**
     * Restore 3D view.
     * 
     * @param sv
     * @param backupInfo
     * @param anchor
     */
    public static void restore3D(M3DView sv, CRSCoordinate backupInfo, Coordinate anchor, double pan, double tilt,
            double fov) throws Exception {
        // backupInfo is required here, unlike restore2D, because its CRS and coordinate are read
        // right away. The position is converted to a point without taking its CRS into account.
        MapViewer pvp = sv.getMapViewer();
        String crs = backupInfo.getCRS();
        OPoint3D p = OPoint3D.fromCoordinate(backupInfo.getCoordinate(), true);

        String decodedCRS = CRS.decodeCRSCode(crs);
        boolean decodedCRSIsDynamic = false;
        if (decodedCRS != null) {
            CRS cr = CRSFactory.getCRS(decodedCRS);
            // The decoded code counts as dynamic when CRSFactory does not know it or reports it as
            // dynamic.
            decodedCRSIsDynamic = cr == null || CRSFactory.isDynamicCRS(cr.getCode());
        }

        // The fallback is taken when the code cannot be decoded, when the raw CRS string is
        // unknown to CRSFactory, or when the decoded CRS is dynamic. It then places the camera at
        // the anchor in a local metric CRS.
        if (decodedCRS == null || CRSFactory.getCRS(crs) == null || decodedCRSIsDynamic) {
            // the crs is missing, unknown or dynamic, hence we cannot use it:
            // create a metric crs around the anchor
            crs = LocalGeoGraphicPlane.createMetricCRS("4326", anchor);
            p = OPoint3D.fromCoordinate(CRSTransform.transformCoordinate(anchor, "4326", crs), true);
        }

        // Perspective projection and free movement are set before the pose. Roll is always reset
        // to 0.0, and the "3d" render mode is set last.
        pvp.setPerspectiveProjection();

        pvp.setFreeMoving();

        pvp.setViewPositionAndAngles(crs, p, pan, tilt, 0.0, fov, true);
        pvp.setRenderMode("3d");
    }

    /**
     * Restore slice view.
     * 
     * @param sv
     * @param backupInfo
     * @param anchor
     */
    public static void restoreSlice(M3DView sv, CRSCoordinate backupInfo, Coordinate anchor, double pan, double tilt,
            double roll, Coordinate cameraOffset, Coordinate sliceInfo, double fov, int thickness) {
        // Parallel projection and free movement are applied even when anchor is null. In that case
        // nothing else changes: no slice anchor, direction, thickness or position is set, and the
        // render mode stays as it was.
        MapViewer pvp = sv.getMapViewer();

        pvp.setParallelProjection();
        pvp.setFreeMoving();

        if (anchor != null) {
            // The camera position and the slice anchor are both built from 4326 coordinates and
            // transformed into the same local metric CRS around anchor, so they share one frame.
            // The anchor is the camera, and cameraOffset becomes the slice anchor.
            String crs = LocalGeoGraphicPlane.createMetricCRS("4326", anchor);
            OPoint3D p = OPoint3D.fromCoordinate(CRSTransform.transformCoordinate(anchor, "4326", crs), true);
            sv.setSliceAnchor(OPoint3D.fromCoordinate(
                    CRSTransform.transformCoordinate(cameraOffset, "4326", crs), true));
            if (sliceInfo != null) { // note: it can be null
                // sliceInfo is treated as a direction vector. When it is null, the view keeps
                // whatever slice direction it already has.
                OPoint3D cameraDirection = OPoint3D.fromCoordinate(sliceInfo, false);
                sv.setSliceDirection(cameraDirection);
            }
            sv.setSliceThickness(thickness);
            // The pose is set after the slice anchor, direction and thickness, and the "slice"
            // render mode is set last.
            pvp.setViewPositionAndAngles(crs, p, pan, tilt, roll, fov, true);
            pvp.setRenderMode("slice");
        }
    }

    /**
     * Opens a slice placed from the given measurements.
     */
    public static void setupSliceWithOptions(M3DWorkspace workspace, M3DView view, int builtInSliceOption,
            int sliceThickness, int placementMode, CRSCoordinate[] measurements) throws Exception {
        Message.print("WorkspaceActions", "setupSliceWithOptions()");

        // Needs at least one measurement, and the first one must carry a CRS, because it is the
        // origin of the local frame.
        if (measurements.length == 0) {
            throw new Exception("Error opening slice: at least one coordinate is required.");
        }

        if (measurements[0].getCRS() == null) {
            throw new Exception("Error opening slice: first coordinate has no crs.");
        }

        String ucs = null;
        // A local metric CRS is built around the first measurement, and every measurement is
        // transformed into it. One failed transform aborts the whole call with an exception naming
        // that CRS.
        String crs = LocalGeoGraphicPlane.createMetricCRS(measurements[0].getCRS(), measurements[0].getCoordinate());
        OPoint3D[] pts = new OPoint3D[measurements.length];
        for (int i = 0; i < measurements.length; i++) {
            CRSCoordinate cp = measurements[i].transformTo(crs);
            if (cp == null) {
                throw new Exception("Error transforming one of the measurements to '" + crs + "'.");
            }
            pts[i] = OPoint3D.fromCoordinate(cp.getCoordinate(), false);
        }

        // The placement mode, built-in slice option and thickness are passed straight to
        // SliceViewUtils. No user coordinate system is given, since ucs stays null.
        Pair<String, OPoint3D> placed = SliceViewUtils.pointPlacedDirect(placementMode, ucs, crs, pts,
                view.getMapViewer(), builtInSliceOption, sliceThickness);
        placed.getElement0();

        // The second element of the result is the slice anchor. The view is changed only when it
        // is present.
        if (placed.getElement1() != null) {
            view.setSliceAnchor(placed.getElement1().copy(true));
            view.setSliceThickness(sliceThickness);
            // The direction points from the current view position to the anchor. Example: a view
            // at (0, 0, 10) and an anchor at (5, 0, 0) give the direction (5, 0, -10).
            OPoint3D dir = placed.getElement1().subtract(view.getMapViewer().getViewPosition());
            view.setSliceDirection(dir);
            // The view is made the selected slice view only after its anchor, thickness and
            // direction are set.
            workspace.getSliceViewManager().setSelectedSliceView(view);
        } else {
            // A placement with no anchor leaves the view untouched and raises an error.
            throw new Exception("Error opening slice!");
        }
    }

    /**
     * Restore a planar photo, including the pixel size.
     * 
     * @param workspace
     * @param sv
     * @param restoredRenderMode
     * @param photo
     * @param cp
     * @param anchor
     * @param pixelSize
     * @return
     * @throws Exception
     */
    public static PhotoObject restorePlanarPhoto(M3DWorkspace workspace, M3DView sv, String restoredRenderMode,
            Object photo, CRSCoordinate cp, Coordinate anchor, double pixelSize) throws Exception {
        // An id is looked up only among resources visible in this view that have a planar camera,
        // and the lookup throws when the photo is missing. A PhotoObject is used directly, and any
        // other argument type returns null.
        ArrayList<M3DResource> resources = workspace.getResources();
        PhotoObject f = null;
        if (photo instanceof String) {
            String fid = (String) photo;
            f = findVisiblePhotoById(sv.getMapViewer(), resources, false, true, fid);
        }
        if (photo instanceof PhotoObject) {
            f = (PhotoObject) photo;
        }
        if (f == null) {
            return null;
        }
        MobileResource mobile = null;
        // The owning resource is found with the same run-then-group project id rule used by the
        // other photo methods.
        for (M3DResource rref : resources) {
            if (!(rref instanceof MobileResource)) {
                continue;
            }
            MobileResource resource = (MobileResource) rref;
            if (f.run != null && resource.getMobileProject().findProject(f.run.getResource().id) != null) {
                mobile = resource;
                break;
            } else if (f.group != null && resource.getMobileProject().findProject(f.group.getResource().id) != null) {
                mobile = resource;
                break;
            }
        }

        // Outside the street-level photo modes, a 2D position is grounded first; a null grounding
        // result keeps it unchanged.
        if (cp != null && !RenderModes.isStreetlevelPhotoMode(restoredRenderMode)) {
            ViewIntersectionResult r = M3DWorkspace.putOnGroundIf2D(workspace, sv, cp, true);
            if (r != null) {
                Message.print("WorkspaceActions", "Put 2D on the ground: " + r);
                cp = r.position;
            }
        }
        // if the photo is one of the relevant photos, use their focus position
        MobileResourceView viewMobile = (MobileResourceView) mobile.findView(sv);
        // When the photo belongs to the view's relevant photos, their shared focus position
        // replaces any position given or grounded above.
        if (NearbyPhotos.isPhotoInList(viewMobile.getRelevantPhotos(), f)) {
            CRSCoordinate coords = viewMobile.getRelevantPhotosFocusPosition();
            cp = coords;
        }
        // A pixel size of zero or less passes null instead of the value.
        mobile.openMobileProjectPhoto(sv, f, restoredRenderMode, cp, pixelSize > 0 ? pixelSize : null);
        // Important: declare the fixed projection, overriding what set by
        // openMobileProjectPhoto
        if (cp == null) {
            // This branch runs only when no position was available. The viewer's current fixed
            // projection offset and pixel size are read back and re-applied, replaced by the
            // anchor's x/y and by a positive pixel size when given. Each anchor value is truncated
            // toward zero; for example (12.7, -3.9) becomes Point(12, -3).
            Point pointOffset = sv.getMapViewer().getFixedProjectionRasterPixelCenterOffset();
            double fixedPixelSize = sv.getMapViewer().getFixedProjectionRasterPixelSize();
            // prefer the X/Y coordinate passed as argument
            if (anchor != null) {
                pointOffset = new Point(new Double(anchor.getX()).intValue(),
                        new Double(anchor.getY()).intValue());
            }
            if (pixelSize > 0) {
                fixedPixelSize = pixelSize;
            }
            sv.getMapViewer().setFixedProjection(fixedPixelSize, pointOffset);
        }
        // A null render mode leaves the mode set when the photo was opened.
        if (restoredRenderMode != null) {
            sv.setRenderMode(restoredRenderMode);
        }
        return f;
    }

    private static PhotoObject findVisiblePhotoById(MapViewer mapViewer, ArrayList<M3DResource> resources,
            boolean returnSphericals, boolean returnPlanars, String id) throws Exception {
        // A resource joins only when it is visible for this map viewer's id and has a camera of a
        // requested kind. A resource with both camera kinds, searched with both flags, is added
        // twice. A missing photo raises a RuntimeException, and the callers rely on this instead
        // of a null check.
        Properties properties = new Properties();
        ArrayList<MobileProject> projects = new ArrayList<MobileProject>();
        for (M3DResource o : resources) {
            if (!(o instanceof MobileResource)) {
                continue;
            }
            MobileResource rref = (MobileResource) o;
            if (!rref.isResourceVisiblePerViewer(mapViewer.getViewerId())) {
                continue;
            }
            if (returnPlanars && rref.hasPlanarCamera()) {
                projects.add(rref.getMobileProject());
            }
            if (returnSphericals && rref.hasSphericalCamera()) {
                projects.add(rref.getMobileProject());
            }
        }
        MobileProjectGroup g = MobileProjectGroup.createTemporary(properties, projects);
        PhotoObject result = g.findPhotoById(id);
        if (result == null) {
            throw new RuntimeException("Failed to find photo '" + id + "'.");
        }
        return result;
    }

    public static ArrayList<M3DResource> getVisibleResources(M3DWorkspace workspace, M3DView view) {
        // A resource is kept only when its global legend visibility is on and the legend reports
        // it visible for this view's id. A null view passes a null id. The workspace order is
        // kept.
        ArrayList<M3DResource> result = new ArrayList<M3DResource>();
        String viewId = view != null ? view.getViewerId() : null;
        for (M3DResource g : workspace.getResources()) {
            LegendState legend = g.getClientGlobalLegend();
            if (!legend.visibility) {
                continue;
            } else if (!legend.isVisible(viewId)) {
                continue;
            }
            result.add(g);
        }
        return result;
    }

    public static ArrayList<MobileResource> getMobileResourcesForRenderMode(M3DWorkspace workspace, M3DView view,
            String renderMode, boolean checkVisibleForGivenView) {
        // a new list is built, the list of the workspace is not modified
        ArrayList<MobileResource> mobileResources = new ArrayList<MobileResource>();
        // Closed resources are skipped first, so resourceIsOpen is always true inside the branches
        // below.
        String viewId = view != null ? view.getViewerId() : null;
        for (M3DResource resourceRef : workspace.getResources()) {
            if (resourceRef instanceof MobileResource) {
                MobileResource resource = (MobileResource) resourceRef;
                boolean resourceIsOpen = resource.isOpen;
                if (!resourceIsOpen) {
                    continue;
                }
                boolean mobileResourceIsValid = false;
                // Selection per render mode. photo_spherical needs a spherical camera;
                // photo_streetlevel needs a planar camera; both accept a null, empty or "mms"
                // content type. photo_uav needs a planar camera with content type "uas", and
                // photo_oblique one with "oblique". Any other mode, null included, accepts every
                // open mobile resource. Example: a planar resource of type "uas" is chosen for
                // photo_uav but not for photo_streetlevel.
                if (Strings.equals(renderMode, "photo_spherical")) {
                    boolean validType = resourceIsOpen && resource.hasSphericalCamera();
                    mobileResourceIsValid = validType
                            && (resource.getContentType() == null
                                    || Strings.equals(resource.getContentType(), "")
                                    || Strings.equals(resource.getContentType(), "mms"));
                    // && binds tighter than ||, so when the visibility check is requested a
                    // resource must both be visible for the viewer id and have its global legend
                    // visibility on. Without the check, visibility is ignored.
                    mobileResourceIsValid = mobileResourceIsValid
                            && (!checkVisibleForGivenView || resource.isResourceVisiblePerViewer(viewId)
                                    && resource.getClientGlobalLegend().visibility);
                } else if (Strings.equals(renderMode, "photo_streetlevel")) {
                    boolean validType = resourceIsOpen && resource.hasPlanarCamera();
                    mobileResourceIsValid = validType && (resource.getContentType() == null
                            || Strings.equals(resource.getContentType(), "")
                            || Strings.equals(resource.getContentType(), "mms"));
                    mobileResourceIsValid = mobileResourceIsValid
                            && (!checkVisibleForGivenView || resource.isResourceVisiblePerViewer(viewId)
                                    && resource.getClientGlobalLegend().visibility);
                } else if (Strings.equals(renderMode, "photo_uav")) {
                    boolean validType = resourceIsOpen && resource.hasPlanarCamera();
                    // NOTE: content type can be also null or empty if it is not
                    // an uav
                    mobileResourceIsValid = validType
                            && Strings.equals(resource.getContentType(), "uas");
                    mobileResourceIsValid = mobileResourceIsValid
                            && (!checkVisibleForGivenView || resource.isResourceVisiblePerViewer(viewId)
                                    && resource.getClientGlobalLegend().visibility);
                } else if (Strings.equals(renderMode, "photo_oblique")) {
                    boolean validType = resourceIsOpen && resource.hasPlanarCamera();
                    mobileResourceIsValid = validType
                            && Strings.equals(resource.getContentType(), "oblique");
                    mobileResourceIsValid = mobileResourceIsValid
                            && (!checkVisibleForGivenView || resource.isResourceVisiblePerViewer(viewId)
                                    && resource.getClientGlobalLegend().visibility);
                } else {
                    mobileResourceIsValid = resourceIsOpen;
                    mobileResourceIsValid = mobileResourceIsValid
                            && (!checkVisibleForGivenView || resource.isResourceVisiblePerViewer(viewId)
                                    && resource.getClientGlobalLegend().visibility);
                }
                if (mobileResourceIsValid) {
                    mobileResources.add(resource);
                }
            }
        }
        return mobileResources;
    }

    /**
     * Creates the render mode's default search parameters, applies the overrides, and collects the
     * photos already opened on each resource as relevant photos. It copies the first tag and time
     * filters found, as findPhotoPositions does. The viewPosition argument, which callers fill
     * with photoSpace, is stored on the parameters.
     */
    private static FindClosestPhotoResult findClosestPhoto2(M3DWorkspace workspace, String renderModeCode,
            M3DView view, List<MobileResource> mobileResources, CRSCoordinate viewPosition, CRSCoordinate position,
            String directionFilter, boolean fallbackToFirst, Properties searchParameters) throws Exception {
        // each photo group can have different tag filters and time filters.
        // For now, we use the ones set on the first resource.
        Message.print("WorkspaceActions", "_findBestPhoto: " + renderModeCode);
        Message.print("WorkspaceActions", "ResourceCount: " + mobileResources.size());
        FindClosestPhotoParameters searchParams = FindClosestPhotoParameters
                .createForRenderMode(workspace, renderModeCode);
        searchParams.applyOverrides(searchParameters);

        Properties properties = new Properties();
        ArrayList<MobileProject> projects = new ArrayList<MobileProject>();
        ArrayList<PhotoObject> relevantPhotos = new ArrayList<PhotoObject>();
        String tagFilter = null;
        boolean tagFilterGroup = false;
        TimePeriod timeFilter = null;
        boolean timeFilterGroup = false;
        MapViewer mapViewer = view != null ? view.getMapViewer() : null;
        for (MobileResource o : mobileResources) {
            MobileResource rref = o;
            // Every resource appends its opened photos to the same list, which is then passed to
            // the closest-photo search.
            rref.getOpenedPhotos(renderModeCode, searchParams.returnSphericals, searchParams.returnPlanars, mapViewer,
                    relevantPhotos);
            // use the tag and timefilter of the first group
            if (tagFilter == null) {
                tagFilter = rref.getTagFilter();
                tagFilterGroup = rref.getTagFilterResourceGroupUseChildren();
                M3DResourceView resourceView = rref.findView(view);
                if (resourceView != null) {
                    tagFilter = resourceView.getTagFilter();
                    tagFilterGroup = resourceView.getTagFilterResourceGroupUseChildren();
                }
            }
            // use the tag and timefilter of the first group
            if (timeFilter == null) {
                timeFilter = rref.getTimeFilter();
                timeFilterGroup = rref.getTimeFilterResourceGroupUseChildren();
                M3DResourceView resourceView = rref.findView(view);
                if (resourceView != null) {
                    timeFilter = resourceView.getTimeFilter();
                    timeFilterGroup = resourceView.getTimeFilterResourceGroupUseChildren();
                }
            }
            projects.add(rref.getMobileProject());
        }
        MobileProjectGroup g = MobileProjectGroup.createTemporary(properties, projects);
        searchParams.viewPosition = viewPosition;
        searchParams.tagFilter = tagFilter;
        searchParams.tagFilterApplyOnResourceGroupChildren = tagFilterGroup;
        searchParams.timeFilter = timeFilter;
        searchParams.timeFilterApplyOnResourceGroupChildren = timeFilterGroup;
        // For photo_oblique the direction is chosen in this order. An explicit directionFilter
        // wins. Otherwise, when the viewer comes from another render mode and has a position, the
        // direction is derived from its current pan. If the filter is still null after that, the
        // viewer's "ObliqueDirection" property is used. Without a map viewer, the default
        // parameters decide.
        if (Strings.equals(renderModeCode, "photo_oblique")) {
            if (directionFilter != null) {
                // explicit direction code filter is given: override all
                // other filters
                searchParams.directionFilter = directionFilter;
            } else if (mapViewer != null) {
                // coming from another render mode: derive the direction
                // from the current pan
                if (mapViewer.getRenderMode() != null && !Strings.equals(renderModeCode, mapViewer.getRenderMode())
                        && mapViewer.hasViewPosition()) {
                    searchParams.directionFilter = MobileProject
                            .getObliqueDirectionForPan(mapViewer.getViewPan());
                }
                if (searchParams.directionFilter == null) {
                    // try to get the direction from the map viewer property
                    searchParams.directionFilter = (String) mapViewer.getProperty("ObliqueDirection");
                }

            }
        }
        Message.print("WorkspaceActions", "findClosestPhoto(" + searchParams.toString() + ")");
        FindClosestPhotoResult bestPhoto = null;
        // The closest search runs only when a position is known; without one, only the fallback
        // below can produce a result.
        if (position != null) {
            bestPhoto = g.findClosestPhoto(mapViewer, position, searchParams, relevantPhotos);
        }
        // The fallback result is marked isFirst. openBestPhoto checks this flag to keep the
        // default orientation instead of overriding the view position.
        if (bestPhoto == null && fallbackToFirst) {
            // no closest photo found: fall back to the first photo
            PhotoObject first = g.findFirstPhoto(searchParams);
            if (first != null) {
                bestPhoto = new FindClosestPhotoResult(first);
                bestPhoto.isFirst = true;
            }
        }
        // An empty search throws instead of returning null. openBestPhoto catches this, while
        // findBestPhoto passes it to its caller.
        if (bestPhoto == null) {
            throw new RuntimeException("Cannot find a closest photo.");
        }
        return bestPhoto;
    }

    /**
     * Exports the points of every visible point cloud provider in the layers of this view's
     * visible mobile and generic resources. The output is tab-separated text: a header row first,
     * then one row per point, each ending in CRLF, returned as UTF-8 bytes. The whole text is
     * built in memory. Without any provider the method returns null.
     */
    public static byte[] downloadVisiblePointcloud(M3DWorkspace workspace, M3DView view) throws Exception {
        ArrayList<M3DResource> visibleResources = getVisibleResources(workspace, view);
        ArrayList<PointCloudProvider> providers = new ArrayList<PointCloudProvider>();
        for (M3DResource o : visibleResources) {
            if (o instanceof MobileResource) {
                MobileResource resource = (MobileResource) o;
                MobileResourceView resourceView = (MobileResourceView) resource.findView(view);
                ArrayList<PointCloudLayer> pointCloudLayers = resourceView.getPointCloudLayers();
                // Layers whose provider reports no visible data (null) are skipped, as is a
                // resource view without point cloud layers.
                if (pointCloudLayers != null) {
                    for (PointCloudLayer layerRef : pointCloudLayers) {
                        PointCloudProvider provider = layerRef.getVisiblePointCloudDataProvider();
                        if (provider != null) {
                            providers.add(provider);
                        }
                    }
                }
            }
            if (o instanceof GenericResource) {
                GenericResource resource = (GenericResource) o;
                GenericResourceView resourceView = (GenericResourceView) resource.findView(view);
                ArrayList<PointCloudLayer> pointCloudLayers = resourceView.getPointCloudLayers();
                if (pointCloudLayers != null) {
                    for (PointCloudLayer layerRef : pointCloudLayers) {
                        PointCloudProvider provider = layerRef.getVisiblePointCloudDataProvider();
                        if (provider != null) {
                            providers.add(provider);
                        }
                    }
                }
            }

        }
        if (providers.size() == 0) {
            return null;
        }
        GroupProvider p = new GroupProvider(providers.toArray(new PointCloudProvider[0]), false);
        StringBuilder buffer = new StringBuilder();
        StringBufferWriter writer = new StringBufferWriter(buffer);
        writer.write("x");
        writer.write("\t");
        writer.write("y");
        writer.write("\t");
        writer.write("z");
        writer.write("\t");
        writer.write("red");
        writer.write("\t");
        writer.write("green");
        writer.write("\t");
        writer.write("blue");
        writer.write("\t");
        writer.write("intensity");
        writer.write("\r\n");
        CloudPoint point = null;
        // The group provider yields points until nextPoint returns null. Each row holds x, y, z,
        // the three color channels and the intensity, matching the header order.
        while ((point = p.nextPoint()) != null) {
            writer.write("" + point.getX());
            writer.write("\t");
            writer.write("" + point.getY());
            writer.write("\t");
            writer.write("" + point.getZ());
            writer.write("\t");
            // The color is packed as RGB in the low 24 bits; any higher bits are masked away.
            // Example: 0x336699 gives red 51, green 102 and blue 153.
            int color = point.getColor();
            int red = (color >> 16) & 0xff;
            int green = (color >> 8) & 0xff;
            int blue = color & 0xff;
            writer.write("" + red);
            writer.write("\t");
            writer.write("" + green);
            writer.write("\t");
            writer.write("" + blue);
            writer.write("\t");
            writer.write("" + point.getIntensity());
            writer.write("\r\n");
        }
        // The writer is closed before the buffer is read, so the encoded text includes everything
        // written.
        writer.close();
        byte[] resultAsBytes = Strings.stringToBytes(buffer.toString(), "UTF-8");
        return resultAsBytes;
    }
}
