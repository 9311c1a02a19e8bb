/*
 * Keeps the map viewers of a workspace looking at the same place: when one viewer's camera moves,
 * the others are steered to a matching position or focus. It registers as a listener on the viewer
 * group and on each viewer's viewport. Each pre-render callback compares the moving viewer's
 * projection with the one stored for it. On a change it runs an immediate "instant" pass and
 * restarts a timer, so a deferred non-instant pass runs once the camera has been still for one
 * timer period. Each pass computes a shared focus position, filters target viewers by the three
 * synchronization flags and the reference role, and dispatches each source/target pair by render
 * mode in updateViewToView.
 */
package com.torvibex.orbitx.publisher.util;

import com.torvibex.orbit.core.coordinate.CRSCoordinate;
import com.torvibex.orbit.core.coordinate.ext2d.Coord2dDouble;
import com.torvibex.orbit.core.coordinate.ext3d.Coord3dDouble;
import com.torvibex.orbit.core.coordinate.transform.CRSTransform;
import com.torvibex.orbit.core.geom.OLine3D;
import com.torvibex.orbit.core.geom.OPoint3D;
import com.torvibex.orbit.core.render.ViewProjection;
import com.torvibex.orbit.system.client.I_Viewport;
import com.torvibex.orbit.system.client.ViewportListener;
import com.torvibex.orbitx.publisher.mapobject.FieldOfViewGenerator;
import com.torvibex.orbitx.publisher.mobile.MobileResource;
import com.torvibex.orbitx.publisher.mobile.MobileResourceView;
import com.torvibex.orbitx.publisher.mobile.PhotoObject;
import com.torvibex.orbitx.publisher.publics.M3DResource;
import com.torvibex.orbitx.publisher.publics.M3DResourceUtil;
import com.torvibex.orbitx.publisher.publics.M3DView;
import com.torvibex.orbitx.publisher.publics.M3DViewTypescriptContext;
import com.torvibex.orbitx.publisher.publics.M3DWorkspace;
import com.torvibex.orbitx.publisher.publics.model.ViewIntersectionResult;
import com.torvibex.orbitx.uif.viewer.MapViewer;
import com.torvibex.orbitx.uif.viewer.ViewerGroup;
import com.torvibex.orbitx.uif.viewer.ViewerGroupListener;
import com.torvibex.orbitx.uif.viewer.functions.MapViewerActuator;
import com.torvibex.tool.Numbers;
import com.torvibex.tool.Strings;
import com.torvibex.tool.animation.Animator;
import com.torvibex.tool.animation.StandardEasing;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.timer.Timer;

import java.util.ArrayList;
import java.util.HashMap;

public class SynchronizeViews implements ViewportListener, ViewerGroupListener, Timer.Listener {
	/**
	 * Viewer property key holding a boolean string; while it reads true, that viewer neither
	 * drives nor receives synchronization, and any view reading true aborts a whole
	 * synchronizeViewer pass.
	 */
	public static final String VIEWER_INITIALIZING = "ViewerInitializing";
	
	private M3DWorkspace workspace;
	
	/**
	 * Viewer that most recently drove synchronization; synchronizeAll and the timer's deferred
	 * pass always re-synchronize from this viewer.
	 */
	private MapViewer lastViewer;
	/**
	 * Last render projection seen per viewer id, written on every pre-render, used to detect
	 * whether a viewer's camera has actually changed since the previous frame.
	 */
	private HashMap<String, ViewProjection> viewProjections;
	
	/**
	 * Debounce timer: restarted on each detected camera change, so its single event fires only
	 * after changes stop for one full period.
	 */
	private Timer updateTimer;
	
	/**
	 * Allows non-reference viewers to update other non-reference viewers.
	 */
	private boolean synchronizeViews;
	/**
	 * Allows a reference viewer, as the source, to push its position to the other viewers.
	 */
	private boolean synchronizeViewsFromReference;
	/**
	 * Allows non-reference viewers to update reference viewers.
	 */
	private boolean synchronizeReferenceFromViews;
	
	/**
	 * Last focus computed by a synchronization pass; read by updateViewToView for the reference
	 * and oblique cases.
	 */
	private ViewIntersectionResult focusPosition;
	/**
	 * Re-entrancy guard, true only while the focus update event is being dispatched.
	 */
	private boolean focusUpdating = false;
	
	/**
	 * Value handed to the deferred timer pass as its force flag, then cleared after that pass.
	 */
	private boolean pendingInstant = false;
	
	public SynchronizeViews(M3DWorkspace workspace) {
		this.workspace = workspace;
		this.viewProjections = new HashMap<String, ViewProjection>();
		
		this.workspace.getViewerGroup().addGroupListener(this);
		
		// The timer is created with an interval value of 500 and this object as its only listener;
		// it is not started until a camera change is seen.
		this.updateTimer = new Timer(Numbers.intToLong(500), "Synchronize views update timer.");
		this.updateTimer.addListener(this);
	}
	public ViewIntersectionResult getFocusPosition() {
		return this.focusPosition;
	}
	/**
	 * Stores the focus and broadcasts it through the workspace; the flag set around the dispatch
	 * makes nested calls here, and any synchronizeAll triggered by a listener, return without
	 * doing anything.
	 */
	public void setFocusPositionInternal(ViewIntersectionResult position) {
		if (this.focusUpdating) {
			return;
		}
		
		this.focusPosition = position;
		
		this.focusUpdating = true;
		this.workspace.dispatchFocusUpdateEvent(position);
		this.focusUpdating = false;
		
		Message.print("SynchronizeViews", "Focus is: " + this.focusPosition);
		
	}
	public boolean getSynchronizeViews() {
		return this.synchronizeViews;
	}
	public void setSynchronizeViews(boolean synchronizeViews) {
		this.synchronizeViews = synchronizeViews;
	}
	
	public boolean getSynchronizeViewsFromReference() {
		return this.synchronizeViewsFromReference;
	}
	public void setSynchronizeViewsFromReference(boolean synchronizeViewsFromReference) {
		this.synchronizeViewsFromReference = synchronizeViewsFromReference;
	}
	
	public boolean getSynchronizeReferenceFromViews() {
		return this.synchronizeReferenceFromViews;
	}
	public void setSynchronizeReferenceFromViews(boolean synchronizeReferenceFromViews) {
		this.synchronizeReferenceFromViews = synchronizeReferenceFromViews;
	}
	
	/**
	 * Detaches from every current viewer's viewport and from the group, then stops and releases
	 * the timer; the timer field is null afterwards, so this object is not meant to receive
	 * further timer or render callbacks.
	 */
	public void close() {
		for (MapViewer mapViewer : this.workspace.getViewerGroup().getViewers()) {
			this.removedViewer(this.workspace.getViewerGroup(), mapViewer);
		}
		this.workspace.getViewerGroup().removeGroupListener(this);
		
		this.updateTimer.stop();
		this.updateTimer.close();
		this.updateTimer = null;
	}
	/**
	 * Runs the deferred non-instant pass from lastViewer, then stops the timer so it fires once
	 * per restart rather than repeating.
	 */
	@Override
	public void timerEvent(Timer timer) {
		synchronizeAll(false, this.pendingInstant);
		this.pendingInstant = false;
		
		this.updateTimer.stop();
	}
	/**
	 * Each viewer added to the group gets this object as a viewport listener, which is how
	 * viewportPreRender learns about camera movement.
	 */
	@Override
	public void addedViewer(ViewerGroup group, MapViewer viewer) {
		viewer.getViewComponent().getViewport().addListener(this);
	}
	@Override
	public void removedViewer(ViewerGroup group, MapViewer viewer) {
		viewer.getViewComponent().getViewport().removeListener(this);
	}
	@Override
	public void changedViewers(ViewerGroup group) {
		
	}
	
	/**
	 * Makes sender the driving viewer, unless it is null, and synchronizes from it immediately
	 * with an instant pass followed by a full non-instant pass; with a null sender both calls
	 * return at once.
	 */
	public void doAction(MapViewer sender, boolean force) {
		if (sender!=null) {
			lastViewer = sender;
		}
		
		this.synchronizeViewer(sender, true, force);
		this.synchronizeViewer(sender, false, force);
	}
	
	public MapViewer getLastViewer() {
		return lastViewer;
	}
	
	/**
	 * Decides, per frame, whether the viewer being rendered is the one the user is moving and
	 * whether its camera changed.
	 */
	@Override
	public void viewportPreRender(I_Viewport source) {
		MapViewer activeViewer = null;
		double activeViewerUserTime = 0;
		
		// Finds the viewer owning this viewport and the highest user-position time among all
		// viewers; only the viewer holding that maximum may drive synchronization, which stops
		// followers that are being moved programmatically from echoing changes back.
		for (MapViewer mapViewer : this.workspace.getViewerGroup().getViewers()) {
			if (mapViewer.getViewComponent().getViewport() == source) {
				activeViewer = mapViewer;
			}
			activeViewerUserTime = Math.max(activeViewerUserTime, mapViewer.getPositionUserTime());
		}
		
		// An initializing viewer records nothing, not even its projection.
		boolean isInitializing = Numbers.getBoolean((String) activeViewer.getProperty(VIEWER_INITIALIZING), false);
		if (isInitializing) {
			return;
		}
		
		String viewerId = activeViewer.getViewerId();
		
		// Projection for the current component size; because it depends on width and height, a
		// resize alone also counts as a change.
		ViewProjection renderViewProjection = activeViewer.getRenderViewProjection(activeViewer.getViewComponent().getComponent().getWidth(), activeViewer.getViewComponent().getComponent().getHeight());
		
		// Example: viewers A and B have user times 120 and 80; a render of B fails the equality
		// check, so B never re-triggers synchronization, while a render of A proceeds. A user time
		// of 0 means the viewer was never positioned by the user and cannot drive.
		if (renderViewProjection != null && activeViewer != null && activeViewer.getPositionUserTime() > 0 && activeViewer.getPositionUserTime() == activeViewerUserTime) {
			// Same driving viewer: changed when no projection is stored yet or the stored one
			// differs from this frame's.
			boolean activeViewChanged = lastViewer == activeViewer && (viewProjections.get(viewerId) == null || !viewProjections.get(viewerId).same(renderViewProjection));
			// A different viewer taking over: changed when its id has no entry yet or its stored
			// projection differs, so merely rendering unchanged does not steal the driving role.
			boolean previousViewChanged = lastViewer != activeViewer && (!viewProjections.containsKey(viewerId) || !viewProjections.get(viewerId).same(renderViewProjection));
			
			if (activeViewChanged || previousViewChanged) {
				lastViewer = activeViewer;
				viewProjections.put(viewerId, renderViewProjection);
				
				// Immediate lightweight pass, not forced, so the synchronization flags decide
				// which targets move.
				this.synchronizeAll(true, false);
				
				// keep a pending forced update for the deferred (non-instant) run
				boolean instant = false;
				// Or-ing in false leaves any pending value unchanged.
				this.pendingInstant = this.pendingInstant | instant;
				
				// Stop then start restarts the countdown, so continuous movement keeps postponing
				// the deferred non-instant pass until the camera settles.
				this.updateTimer.stop();
				this.updateTimer.start();
			}
		}
		
		// Stored on every frame, changed or not, so the next frame compares against this one.
		this.viewProjections.put(viewerId, renderViewProjection);
	}
	@Override
	public void viewportPostRender(I_Viewport source) {
	}
	/**
	 * Copies a position and the pan, tilt and FOV held in angles' x, y and z into viewer, after
	 * converting the position into the viewer's own CRS; roll is set to 0, and a null position
	 * leaves the viewer untouched.
	 */
	private static void applyViewPosition(MapViewer viewer, CRSCoordinate position, OPoint3D angles) {
		if (position == null) {
			return;
		}
		
		String viewCRS = viewer.getViewCRS();
		position = position.transformTo(viewCRS);
		viewer.setViewPositionAndAngles(viewCRS, OPoint3D.fromCoordinate(position.getCoordinate(), true), angles.getX(), angles.getY(), 0, angles.getZ(), true);
	}
	/**
	 * Like applyViewPosition, but with an explicit roll, and an FOV of exactly 90 is read as "keep
	 * the target's current FOV"; getNadirAngles always produces 90, so callers using it change
	 * only position, pan, tilt and roll.
	 */
	private static void applyViewPositionAndRoll(MapViewer viewer, CRSCoordinate position, OPoint3D angles, double roll) {
		if (position == null) {
			return;
		}
		
		String viewCRS = viewer.getViewCRS();
		position = position.transformTo(viewCRS);
		
		OPoint3D pan_tilt_fov = angles;
		OPoint3D pos_3d = OPoint3D.fromCoordinate(position.getCoordinate(), true);
		double r = roll;
		
		
		double fov = pan_tilt_fov.getZ();
		if (fov == 90) {
			fov = viewer.getViewFOV();
		}
		
		
		viewer.setViewPositionAndAngles(viewCRS, pos_3d, pan_tilt_fov.getX(), pan_tilt_fov.getY(), r, fov, true);
	}
	/**
	 * Position under the view cursor's center in the viewer's CRS, or null when the cursor reports
	 * no center point.
	 */
	private static CRSCoordinate getCenterCoordinate(MapViewer viewer) {
		OPoint3D centerPosition = null;
		
		centerPosition = viewer.getViewCursor().getCenterPositionPoint();
		
		if (centerPosition == null) {
			return null;
		}
		
		return new CRSCoordinate(viewer.getViewCRS(), centerPosition.getCoordinate());
	}
	private static CRSCoordinate getViewCoordinate(MapViewer viewer) {
		return new CRSCoordinate(viewer.getViewCRS(), viewer.getViewPosition().getCoordinate());
	}
	/**
	 * Chooses the center under the cursor when a footprint can be rendered for the viewer's view,
	 * and otherwise falls back to the camera position itself.
	 */
	private static CRSCoordinate getFocusCoordinate(M3DWorkspace workspace, MapViewer viewer) {
		
		M3DView view = workspace.findViewById(viewer.getViewerId());
		if (FieldOfViewGenerator.canRenderFootprint(workspace, view)) {
			return getCenterCoordinate(viewer);
		}
		return getViewCoordinate(viewer);
	}
	/**
	 * Packs pan, tilt and FOV into x, y and z, the layout applyViewPosition expects.
	 */
	private static OPoint3D getViewAngles(MapViewer viewer) {
		return new OPoint3D(viewer.getViewPan(), viewer.getViewTilt(), viewer.getViewFOV(), true);
	}
	/**
	 * Same layout as getViewAngles but with the FOV slot fixed at 90, the value
	 * applyViewPositionAndRoll treats as "keep target FOV".
	 */
	private static OPoint3D getNadirAngles(MapViewer viewer) {
		return new OPoint3D(viewer.getViewPan(), viewer.getViewTilt(), 90, true);
	}
	/**
	 * Converts target's camera position into source's CRS and compares only x and y, so two
	 * cameras at the same ground point but different heights count as the same.
	 */
	private static boolean isSameViewPosition(MapViewer source, MapViewer target) {
		OPoint3D vp1 = source.getViewPosition();
		OPoint3D vp2 = CRSTransform.transformPoint(target.getViewPosition(), target.getViewCRS(), source.getViewCRS());
		
		return vp1.to2D().isEqual(vp2.to2D());
	}
	/**
	 * Returns a camera position looking at target from the active resource's photo, using the
	 * viewer's FOV and the given tilt; it yields null unless the active resource is a
	 * MobileResource whose view has a photo object.
	 */
	private static CRSCoordinate getObliqueViewPosition(M3DWorkspace workspace, MapViewer viewer, CRSCoordinate target, double tilt) {
		M3DView view = workspace.getView(viewer);
		M3DResource resource = view == null ? null : view.getActiveResource();
		if (resource == null) {
			return null;
		}
		if (resource instanceof MobileResource) {
			MobileResource mobile = (MobileResource) resource;
			
			view = workspace.getView(viewer);
			if (view == null) {
				return null;
			}
			
			MobileResourceView mobileView = (MobileResourceView) mobile.findView(view);
			if (mobileView == null) {
				return null;
			}
			
			PhotoObject photo = mobileView.getPhotoObject();
			if (photo == null) {
				return null;
			}
			
			String crsCode = viewer.getViewCRS();
			
			return M3DResourceUtil.getObliqueViewPositionForTargetFOV(photo.position, target, viewer.getViewFOV(), tilt);
		}
		return null;
	}
	/**
	 * Keeps the CRS but drops the height, so targets receive only a ground position.
	 */
	private static CRSCoordinate toCoordinate2d(CRSCoordinate coordinate) {
		return new CRSCoordinate(coordinate.getCRS(), Coord2dDouble.fromCoordinate(coordinate.getCoordinate()));
	}
	/**
	 * Sends focus to view through its script context and does nothing when focus or the context is
	 * null. The source camera position is passed along with the focus, and the final flag is
	 * !instant, so the same call behaves differently in the instant and deferred passes.
	 */
	private static void setViewFocus(M3DView sourceView, M3DView view, CRSCoordinate focus, boolean force, boolean updateRenderMode, Double renderModePixelSize, boolean instant) {
		if (focus == null) {
			return;
		}
		
		M3DViewTypescriptContext ctx = view.getTypescriptContext();
		if (ctx == null) {
			return;
		}
		
		// A pixel size fixes the target's projection scale and keeps its current raster pixel
		// center offset.
		if (renderModePixelSize != null) {
			view.getMapViewer().setFixedProjection(renderModePixelSize, view.getMapViewer().getFixedProjectionRasterPixelCenterOffset());
		}
		
		ctx.setFocusCoordinate(new CRSCoordinate(sourceView.getMapViewer().getViewCRS(), sourceView.getMapViewer().getViewPosition().getCoordinate()), focus, null, false, force, updateRenderMode, !instant);
	}
	/**
	 * Focus for the viewer: null when its view is missing, unpositioned or has no CRS.
	 * Street-level and spherical views always use their camera position; 3d and UAV views use it
	 * only when no footprint can be rendered. Every other case asks the workspace for the view's
	 * intersection.
	 */
	public static ViewIntersectionResult getSynchronizeFocusPosition(M3DWorkspace workspace, MapViewer viewer, boolean instant) {
		M3DView view = workspace.findViewById(viewer.getViewerId());
		if (view == null) {
			return null;
		}
		
		if (!view.hasViewPosition()) {
			return null;
		}
		
		if (view.getViewCRS() == null) {
			return null;
		}
		
		if (Strings.equals("3d", view.getRenderMode())) {
			if (!FieldOfViewGenerator.canRenderFootprint(workspace, view)) {
				Coord3dDouble pos3d = view.getMapViewer().getViewPosition().getCoordinate();
				return ViewIntersectionResult.create("viewPosition", new CRSCoordinate(view.getViewCRS(), pos3d), view, null);
			}
		}
		else if (Strings.equals("photo_uav", view.getRenderMode())) {
			if (!FieldOfViewGenerator.canRenderFootprint(workspace, view)) {
				Coord3dDouble pos3d = view.getMapViewer().getViewPosition().getCoordinate();
				return ViewIntersectionResult.create("viewPosition", new CRSCoordinate(view.getViewCRS(), pos3d), view, null);
			}
		}
		else if (Strings.equals("photo_streetlevel", view.getRenderMode())) {
			Coord3dDouble pos3d = view.getMapViewer().getViewPosition().getCoordinate();
			return ViewIntersectionResult.create("viewPosition", new CRSCoordinate(view.getViewCRS(), pos3d), view, null);
		}
		else if (Strings.equals("photo_spherical", view.getRenderMode())) {
			Coord3dDouble pos3d = view.getMapViewer().getViewPosition().getCoordinate();
			return ViewIntersectionResult.create("viewPosition", new CRSCoordinate(view.getViewCRS(), pos3d), view, null);
		}
		
		// Example: a 3d view with a renderable footprint, or a 2d view, reaches this line; the
		// !instant argument lets the deferred pass request a different intersection from the
		// instant one.
		return M3DWorkspace.getViewIntersection(workspace, view.getMapViewer(), !instant );
		
	}
	/**
	 * Entry point for render and timer driven passes; skipped while a focus event is being
	 * dispatched, so listeners cannot trigger recursive synchronization.
	 */
	private void synchronizeAll(boolean instant, boolean forceSynchronize) {
		if (this.focusUpdating) {
			return;
		}
		
		
		
		synchronizeViewer(lastViewer, instant, forceSynchronize);
	}
	/**
	 * Full pass from one source viewer: compute the focus, select targets, then update each one.
	 * It aborts when the viewer is null or unpositioned, and as soon as any view in the workspace
	 * is initializing.
	 */
	private void synchronizeViewer(MapViewer viewer, boolean instant, boolean forceSynchronize) {
		if (viewer == null) {
			return;
		}
		if (!viewer.hasViewPosition()) {
			return;
		}
		for (M3DView view : workspace.getViews()) {
			boolean isInitializing = Numbers.getBoolean((String) view.getMapViewer().getProperty(VIEWER_INITIALIZING), false);
			if (isInitializing) {
				Message.print("SynchronizeViews", "Skip: View '" + view.getViewerId() + "' is initializing.");
				return;
			}
		}
		
		Message.print("SynchronizeViews", "Force: " + forceSynchronize);
		// A forced pass enables all three directions regardless of the user's flags.
		boolean canUpdateViewsFromReference = this.synchronizeViewsFromReference || forceSynchronize ;
		boolean canUpdateViewsFromViews = this.synchronizeViews || forceSynchronize ;
		boolean canUpdateReferenceFromViews = this.synchronizeReferenceFromViews || forceSynchronize;
		Message.print("SynchronizeViews", "canUpdateViewsFromReference: " + canUpdateViewsFromReference);
		Message.print("SynchronizeViews", "canUpdateViewsFromViews: " + canUpdateViewsFromViews);
		Message.print("SynchronizeViews", "canUpdateReferenceFromViews: " + canUpdateReferenceFromViews);
		
		// The focus is recomputed only when it is shown or some direction is enabled; a null
		// result aborts the pass, so targets are never moved toward an unknown focus.
		if (this.workspace.getShowFocusPosition() || canUpdateViewsFromReference || canUpdateViewsFromViews || canUpdateReferenceFromViews) {
			ViewIntersectionResult intersection = getSynchronizeFocusPosition(workspace, viewer, instant);
			if (intersection == null) {
				return;
			}
			
			this.setFocusPositionInternal(intersection);
		}
		
		// A reference source stops here unless pushing from the reference is allowed; past this
		// point a reference source reaches every other viewer.
		if (viewer.isReference() && !canUpdateViewsFromReference) {
			return;
		}
		
		Message.print("SynchronizeViews", "Synchronize Views : ".toUpperCase() + "update viewers with target viewer = " + viewer.getViewerId() + " (instant="+instant+")");
		
		ArrayList<MapViewer> allViewers = new ArrayList<>();
		ArrayList<MapViewer> planarObliqueViewers = new ArrayList<>();
		
		for(MapViewer oTarget : this.workspace.getViewerGroup().getViewers()) {
			if (oTarget == viewer) {
				continue;
			}
			
			// Filter, with viewer the source: a reference target from a non-reference source needs
			// canUpdateReferenceFromViews, and a non-reference pair needs canUpdateViewsFromViews.
			// Example: with all flags false and a non-reference source, the first test needs a
			// non-reference target and the second a reference one, so no target is selected.
			if (!oTarget.isReference() || viewer.isReference() || canUpdateReferenceFromViews) {
				if (oTarget.isReference() || viewer.isReference() || canUpdateViewsFromViews) {
					if (Strings.equals("photo_oblique", oTarget.getRenderMode())) {
						planarObliqueViewers.add(oTarget);
					}
					else {
						allViewers.add(oTarget);
					}
				}
			}
		}
		
		// Stored projection of the source viewer, passed through to each update.
		ViewProjection viewProjection = this.viewProjections.get(viewer.getViewerId());
		
		// oblique viewers are updated first
		for(MapViewer target : planarObliqueViewers) {
			updateViewToView(this.workspace, viewer, viewProjection, target, this.focusPosition, instant);
		}
		
		for(MapViewer target : allViewers) {
			updateViewToView(this.workspace, viewer, viewProjection, target, this.focusPosition, instant);
		}
	}
	
	/**
	 * Moves target to follow viewer for one pair, dispatching on the target's render mode first
	 * and the source's mode second. Most branches act only when instant is false, so the instant
	 * pass mostly leaves targets alone; when no branch matches, the later mode tests also fail and
	 * the call does nothing.
	 */
	public static void updateViewToView(M3DWorkspace workspace, MapViewer viewer, ViewProjection viewProjection, MapViewer target, ViewIntersectionResult focusPosition, boolean instant) {
		String preLog = "Synchronize Views : " ;
		
		// Neither side may be initializing; this is checked again here because the method is
		// public and can be called outside a synchronization pass.
		boolean isInitializing = Numbers.getBoolean((String) viewer.getProperty(SynchronizeViews.VIEWER_INITIALIZING), false);
		if (isInitializing) {
			return;
		}
		boolean isInitializingT = Numbers.getBoolean((String) target.getProperty(SynchronizeViews.VIEWER_INITIALIZING), false);
		if (isInitializingT) {
			return;
		}
		
		M3DView view = workspace.findViewById(viewer.getViewerId());
		M3DView target2 = workspace.findViewById(target.getViewerId());
		
		Message.print("SynchronizeViews", viewer.getViewerId() + " -> " + target.getViewerId());
		
		// 2d target: it is re-centered only when its 2D position differs from the source's, and
		// only in the deferred pass.
		if (Strings.equals("2d", target.getRenderMode())) {
			if (RenderModeUtil.isIn3DRenderMode(viewer)) {
				if (!instant) {
					// The equality test skips a redundant focus call when the reference already
					// sits over the source camera.
					boolean samePosition = isSameViewPosition(target, viewer);
					if (!samePosition) {
						Message.print("SynchronizeViews", preLog + "update 'Reference View' with '3D View' --> Use CENTER position, fallback on VIEW position");
						setViewFocus(view, target2, getFocusCoordinate(workspace, viewer), true, false, null, instant);
					}
					return;
				}
			}
			else if (RenderModeUtil.isInSphericalRenderMode(viewer)) {
				if (!instant) {
					boolean samePosition = isSameViewPosition(target, viewer);
					if (!samePosition) {
						Message.print("SynchronizeViews", preLog + "update 'Reference View' with 'MM Spherical View' --> Use VIEW position");
						setViewFocus(view, target2, getViewCoordinate(viewer), true, false, null, instant);
					}
					return;
				}
			}
			else if (RenderModeUtil.isInPlanarStreetlevelRenderMode(viewer)) {
				if (!instant) {
					boolean samePosition = isSameViewPosition(target, viewer);
					if (!samePosition) {
						Message.print("SynchronizeViews", preLog + "update 'Reference View' with 'MM Planar View' --> Use VIEW position");
						setViewFocus(view, target2, getViewCoordinate(viewer), true, false, null, instant);
					}
					return;
				}
			}
			else if (RenderModeUtil.isInUAVRenderMode(viewer)) {	
				if (!instant) {
					boolean samePosition = isSameViewPosition(target, viewer);
					if (!samePosition) {
						Message.print("SynchronizeViews", preLog + "update 'Reference View' with 'UAS Planar View' --> Use CENTER position, fallback on VIEW position");
						setViewFocus(view, target2, getFocusCoordinate(workspace, viewer), true, false, null, instant);
					}
					return;
				}
			}
			else  if (RenderModeUtil.isInObliqueRenderMode(viewer)) {
				if (!instant) {
					Message.print("SynchronizeViews", preLog + "update 'Reference View' with 'Oblique Planar View' --> Use FOCUS position");
					// Example: the target is reference and the focus is set; the focus is
					// converted into the target's CRS, and the target's x and y are tweened toward
					// it while height is left unchanged.
					CRSCoordinate focus = focusPosition.position;
					
					MapViewer vtarget = target;
					if (vtarget.isReference()) {
						if (focus != null) {
							focus = focus.transformTo(vtarget.getViewCRS());
							
							String tweenId = MapViewerActuator.generateTweenObjectId(vtarget);
							
							String[] pWillChange = new String[] { "x", "y" };
							OPoint3D oldPosition = vtarget.getViewPosition();
							double[] from = new double[] { oldPosition.getX(), oldPosition.getY() };
							double[] to = new double[] { focus.getCoordinate().getX(), focus.getCoordinate().getY() };
							
							double duration = 300;
							
							MapViewerActuator actuator = new MapViewerActuator(vtarget);
							// Stopping any running tween with the same id first keeps a new
							// animation from fighting one still in progress.
							Animator.getInstance().stop(tweenId);
							Animator.getInstance().tween(tweenId, pWillChange, from, to, duration, StandardEasing.exponentialOut, actuator);
						}
					}
					
					return;
				}
			}
		}
		
		// 3d target: a reference source moves it in both passes; otherwise the source mode
		// decides.
		if (Strings.equals("3d", target.getRenderMode())) {
			if (viewer.isReference()) {
				Message.print("SynchronizeViews", preLog + "update '3D View' with 'Reference View' -> Use CENTER position");
				
				CRSCoordinate focus = focusPosition.position;
				MapViewer vtarget = target;
				
				M3DWorkspace wks = workspace;
				if (focus != null) {
					String crsCode = vtarget.getViewCRS();
					M3DView v = wks.getView(vtarget);
					if (v != null) {
						focus = focus.transformTo(crsCode);
						// The stored previous focus is read before moveAndFocusTo and written back
						// afterwards, so the move leaves that stored value as it was before.
						CRSCoordinate oldFocusCoordinate = v.getPreviousFocusCoordinate();
						v.moveAndFocusTo(null, focus, oldFocusCoordinate, false);
						v.setPreviousFocusCoordinate(oldFocusCoordinate);
					}
				}
				
				return;
			}
			
			// 3D to 3D copies the source camera's position, pan, tilt and FOV directly, with roll
			// 0.
			if (RenderModeUtil.isIn3DRenderMode(viewer)) {
				Message.print("SynchronizeViews", preLog + "update '3D View' with '3D View' --> Use VIEW position and view angles");
				applyViewPosition(target, getViewCoordinate(viewer), getViewAngles(viewer));
				return;
			}
			else {
				// For a source that has a footprint part, the target gets a camera position
				// computed from the source's photo looking at the focus with tilt 90, plus the
				// source's pan, tilt and roll; a non-mobile resource yields null and leaves the
				// target unchanged.
				if (FieldOfViewGenerator.getViewerFootprintPart(workspace, view) != null) {
					CRSCoordinate loc = getObliqueViewPosition(workspace, viewer, focusPosition.position, 90);
					applyViewPositionAndRoll(target, loc, getNadirAngles(viewer), viewer.getViewRoll());
					
					return;
				}
				
				// Unless the method field is the "groundHeight" constant, the same photo-based
				// placement is used.
				if (focusPosition.method != "groundHeight") {
					CRSCoordinate loc = getObliqueViewPosition(workspace, viewer, focusPosition.position, 90);
					applyViewPositionAndRoll(target, loc, getNadirAngles(viewer), viewer.getViewRoll());
					return;
				}
				
				// Deferred pass: the target flies to the source camera position over a duration of
				// 1000 with exponential-out easing, after its angles are set at once.
				if (!instant) {
					Message.print("SynchronizeViews", preLog + "update '3D View' with 'MM Spherical View' --> Use VIEW position and view angles");
					
					CRSCoordinate loc = getViewCoordinate(viewer);
					OPoint3D angles = getNadirAngles(viewer);
					
					CRSCoordinate target3D = loc;
					MapViewer vtarget = target;
					
					if (target3D != null) {
						String tweenId = MapViewerActuator.generateTweenObjectId(vtarget);
						
						
						
						target3D = target3D.transformTo(vtarget.getViewCRS());
						
						String[] pWillChange = new String[] { "x", "y", "z" };
						OPoint3D oldLocation = vtarget.getViewPosition();
						double[] from = new double[] { oldLocation.getX(), oldLocation.getY(), oldLocation.getZ() };
						double[] to = new double[] { target3D.getCoordinate().getX(), target3D.getCoordinate().getY(), target3D.getCoordinate().getZ() };
						double duration = 1000;
						MapViewerActuator actuator = new MapViewerActuator(vtarget);
						Animator.getInstance().stop(tweenId);
						
						// The nadir angles carry 90 in the FOV slot, so this sets the target's FOV
						// to 90 while keeping its own roll.
						if (angles != null) {
							vtarget.setViewAngles(angles.getX(), angles.getY(), vtarget.getViewRoll() , angles.getZ(), false);
						}
						
						Animator.getInstance().tween(tweenId, pWillChange, from, to, duration, StandardEasing.exponentialOut, actuator);
					}
					
					
					return;
				}
				else {
					// Instant pass: jump straight to the source camera with its pan and tilt, FOV
					// 90 and roll 0, with no animation.
					Message.print("SynchronizeViews", preLog + "update '3D View' with 'MM Spherical View' --> Use VIEW position and view angles");
					applyViewPosition(target, getViewCoordinate(viewer), getNadirAngles(viewer));
					return;
				}
			}
		}
		
		// Spherical target: a reference source sends only a 2D ground focus, dropping height.
		if (Strings.equals("photo_spherical", target.getRenderMode())) {
			if (viewer.isReference() && !instant) {
				Message.print("SynchronizeViews", preLog + "update 'MM Spherical View' with 'Reference View' -> Use CENTER position");
				setViewFocus(view, target2, toCoordinate2d(focusPosition.position), true, false, null, instant);
				return;
			}
			
			if (RenderModeUtil.isIn3DRenderMode(viewer)) {
				if (!instant) {
					
					Message.print("SynchronizeViews", preLog + "update 'MM Spherical View' with '3D View' --> Use CENTER position, fallback on VIEW position");
					
					// The target's FOV is reset to 90 before refocusing, so it does not keep a
					// narrower FOV from earlier.
					target.setViewFOV(90);
					
					CRSCoordinate centerLocation = getFocusCoordinate(workspace, viewer);
					CRSCoordinate centerLocation2 = getCenterCoordinate(viewer);
					
					
					
					CRSCoordinate target3D = centerLocation;
					MapViewer vtarget = target;
					M3DWorkspace wks = workspace;
					
					if (target3D != null) {
						M3DView v = wks.getView(vtarget);
						if (v != null) {
							M3DViewTypescriptContext ctx = v.getTypescriptContext();
							if (ctx != null) {
								// The target is placed at the center-or-camera focus, then turned
								// toward the cursor center; that second step gets null when the
								// source has no center point.
								ctx.setFocusCoordinate(null, target3D.transformTo(vtarget.getViewCRS()), null, false, true, false, false);
								v.focusTo(centerLocation2);
							}
						}
					}
					
					return;
				}
			}
			else if (RenderModeUtil.isInSphericalRenderMode(viewer)) {
				if (!instant) {
					Message.print("SynchronizeViews", preLog + "update 'MM Spherical View' with 'MM Spherical View' --> Use CENTER position");
					
					CRSCoordinate viewLocation = getViewCoordinate(viewer);
					CRSCoordinate centerLocation = getCenterCoordinate(viewer);
					
					CRSCoordinate from = viewLocation;
					CRSCoordinate to = centerLocation;
					MapViewer vtarget = target;
					
					// the center position is only followed when it lies in front of the source viewer
					int rotated = 0;
					// The dot product of the source camera's forward vector with the direction
					// from its camera to its center point tells whether the center lies ahead
					// (zero or positive) or behind (negative).
					if (from != null && to != null) {
						from = from.transformTo(viewer.getViewCRS());
						to = to.transformTo(viewer.getViewCRS());
						
						ViewProjection viewProjection2 = viewer.getRenderViewProjection(viewer.getViewComponent().getComponent().getWidth(), viewer.getViewComponent().getComponent().getHeight());
						OLine3D line = OLine3D.fromCoordinates(from.getCoordinate(), to.getCoordinate());
						
						double angle = viewProjection2.getForwardVector().dotProduct(line.getDirection());
						if (angle < 0.0) {
							rotated = 0;
						}
						else {
							rotated = 1;
						}
					}
					
					// Also taken when either coordinate is null; without a usable center the
					// target copies the source's pan, tilt and FOV instead of turning toward a
					// point.
					if (rotated == 0) {
						Message.print("SynchronizeViews", preLog + "use view-angles and not focus-coordinate");
						centerLocation = null;
					}
					
					OPoint3D angles = getViewAngles(viewer);
					
					CRSCoordinate target3D = viewLocation;
					
					M3DWorkspace wks = workspace;
					if (target3D != null) {
						target3D = target3D.transformTo(vtarget.getViewCRS());
						M3DView v = wks.getView(vtarget);
						if (v != null) {
							M3DViewTypescriptContext ctx = v.getTypescriptContext();
							if (ctx != null) {
								CRSCoordinate centerLocation2 = null;
								if (centerLocation != null) {
									centerLocation2 = centerLocation.transformTo(vtarget.getViewCRS());
								}
								
								// The target is first moved onto the source camera position; only
								// afterwards does it turn toward the center or take the angles.
								ctx.setFocusCoordinate(null, target3D, null, false, true, false, false);
								if (centerLocation2 != null) {
									v.focusTo(centerLocation2);
								}
								
								// With no center, the angles are applied and the method ends; with
								// a center, only the FOV is copied, because focusTo already set
								// the direction.
								if (centerLocation2 == null && angles != null) {
									vtarget.setViewAngles(angles.getX(), angles.getY(), vtarget.getViewRoll(), angles.getZ(), true);
									return;
								}
								
								if (angles != null) {
									vtarget.setViewFOV(angles.getZ());
								}
							}
						}
					}
					
					return;
				}
			}
			else if (RenderModeUtil.isInPlanarStreetlevelRenderMode(viewer)) {
				if (!instant) {
					Message.print("SynchronizeViews", preLog + "update 'MM Spherical View' with 'MM Planar View' --> Use CENTER position");
					setViewFocus(view, target2, getCenterCoordinate(viewer), true, false, null, instant);
					return;
				}
			}
			else if (RenderModeUtil.isInUAVRenderMode(viewer)) {
				if (!instant) {
					Message.print("SynchronizeViews", preLog + "update 'MM Spherical View' with 'UAS Planar View' --> Use CENTER position, fallback on VIEW position");
					setViewFocus(view, target2, getFocusCoordinate(workspace, viewer), true, false, null, instant);
					return;
				}
			}
			else if (RenderModeUtil.isInObliqueRenderMode(viewer)) {
				if (!instant) {
					Message.print("SynchronizeViews", preLog + "update 'MM Spherical View' with 'Oblique Planar View' --> Use FOCUS position");
					
					setViewFocus(view, target2, focusPosition.position, true, false, null, instant);
					return;
				}
			}
		}
		
		if (Strings.equals("photo_streetlevel", target.getRenderMode())) {
			if (viewer.isReference() && !instant) {
				Message.print("SynchronizeViews", preLog + "update 'MM Planar View' with 'Reference View' -> Use CENTER position");
				 setViewFocus(view, target2, toCoordinate2d(focusPosition.position), true, false, null, instant);
				 return;
			}
			
			if (RenderModeUtil.isIn3DRenderMode(viewer)) {
				if (!instant) {
					Message.print("SynchronizeViews", preLog + "update 'MM Planar View' with '3D View' --> Use CENTER position, fallback on VIEW position");
					setViewFocus(view, target2, getFocusCoordinate(workspace, viewer), true, false, null, instant);
					return;
				}
			}
			else if (RenderModeUtil.isInSphericalRenderMode(viewer)) {
				if (!instant) {
					Message.print("SynchronizeViews", preLog + "update 'MM Planar View' with 'MM Spherical View' --> Use CENTER position");
					setViewFocus(view, target2, getCenterCoordinate(viewer), true, false, null, instant);
					return;
				}
			}
			else if (RenderModeUtil.isInPlanarStreetlevelRenderMode(viewer)) {
				if (!instant) {
					Message.print("SynchronizeViews", preLog + "update 'MM Planar View' with 'MM Planar View' --> Use CENTER position");
					// Planar to planar of the same kind also passes the source's fixed raster
					// pixel size, so both views show the same scale, and asks for the render mode
					// to be updated.
					setViewFocus(view, target2, getCenterCoordinate(viewer), true, true, viewer.getFixedProjectionRasterPixelSize(), instant);
					return;
				}
			}
			else if (RenderModeUtil.isInUAVRenderMode(viewer)) {	
				if (!instant) {
					Message.print("SynchronizeViews", preLog + "update 'MM Planar View' with 'UAS Planar View' --> Use CENTER position, fallback on VIEW position");
					setViewFocus(view, target2, getFocusCoordinate(workspace, viewer), true, false, null, instant);
					return;
				}
			}
			else  if (RenderModeUtil.isInObliqueRenderMode(viewer)) {
				if (!instant) {
					Message.print("SynchronizeViews", preLog + "update 'MM Planar View' with 'Oblique Planar View' --> Use FOCUS position");
					setViewFocus(view, target2, focusPosition.position, true, false, null, instant);
					return;
				}
			}
		}
		
		if (Strings.equals("photo_uav", target.getRenderMode())) {
			if (viewer.isReference() && !instant) {
				Message.print("SynchronizeViews", preLog + "update 'UAS Planar View' with 'Reference View' -> Use CENTER position");
				// UAV targets request a render mode update when driven by the reference or a 3D
				// view, unlike the spherical and street-level sources.
				setViewFocus(view, target2, toCoordinate2d(focusPosition.position), true, true, null, instant);
				return;
			}
			
			if (RenderModeUtil.isIn3DRenderMode(viewer)) {
				if (!instant) {
					Message.print("SynchronizeViews", preLog + "update 'UAS Planar View' with '3D View' --> Use CENTER position");
					setViewFocus(view, target2, getCenterCoordinate(viewer), true, true, null, instant);
					return;
				}
			}
			else if (RenderModeUtil.isInSphericalRenderMode(viewer)) {
				if (!instant) {
					Message.print("SynchronizeViews", preLog + "update 'UAS Planar View' with 'MM Spherical View' --> Use CENTER position");
					setViewFocus(view, target2, getCenterCoordinate(viewer), true, false, null, instant);
					return;
				}
			}
			else if (RenderModeUtil.isInPlanarStreetlevelRenderMode(viewer)) {
				if (!instant) {
					Message.print("SynchronizeViews", preLog + "update 'UAS Planar View' with 'MM Planar View' --> Use CENTER position");
					setViewFocus(view, target2, getCenterCoordinate(viewer), true, false, null, instant);
					return;
				}
			}
			else if (RenderModeUtil.isInUAVRenderMode(viewer)) {
				if (!instant) {
					Message.print("SynchronizeViews", preLog + "update 'UAS Planar View' with 'UAS Planar View' --> Use CENTER position");
					// UAV to UAV carries the source's fixed raster pixel size so both views keep
					// the same scale.
					setViewFocus(view, target2, getCenterCoordinate(viewer), true, true, viewer.getFixedProjectionRasterPixelSize(), instant);
					return;
				}
			}
			else  if (RenderModeUtil.isInObliqueRenderMode(viewer)) {
				if (!instant) {
					Message.print("SynchronizeViews", preLog + "update 'UAS Planar View' with 'Oblique Planar View' --> Use FOCUS position");
					setViewFocus(view, target2, focusPosition.position, true, false, null, instant);
					return;
				}
			}
		}
		
		// Oblique targets always pass true for the update-render-mode argument, whatever the
		// source.
		if (Strings.equals("photo_oblique", target.getRenderMode())) {
			if (viewer.isReference() && !instant) {
				Message.print("SynchronizeViews", preLog + "update 'Oblique Planar View' with 'Reference View' -> Use FOCUS position");
				
				setViewFocus(view, target2, focusPosition.position, true, true, null, instant);
				return;
			}
			
			if (RenderModeUtil.isIn3DRenderMode(viewer)) {
				if (!instant) {
					Message.print("SynchronizeViews", preLog + "update 'Oblique Planar View' with '3D View' --> Use FOCUS position, fallback on VIEW position");
					setViewFocus(view, target2, getFocusCoordinate(workspace, viewer), true, true, null, instant);
					
					return;
				}
			}
			else if (RenderModeUtil.isInSphericalRenderMode(viewer)) {
				if (!instant) {
					Message.print("SynchronizeViews", preLog + "update 'Oblique Planar View' with 'MM Spherical View' --> Use VIEW position");
					setViewFocus(view, target2, getViewCoordinate(viewer), true, true, null, instant);
					return;
				}
			}
			else if (RenderModeUtil.isInPlanarStreetlevelRenderMode(viewer)) {
				if (!instant) {
					Message.print("SynchronizeViews", preLog + "update 'Oblique Planar View' with 'MM Planar View' --> Use VIEW position");
					setViewFocus(view, target2, getViewCoordinate(viewer), true, true, null, instant);
					return;
				}
			}
			else if (RenderModeUtil.isInUAVRenderMode(viewer)) {
				if (!instant) {
					Message.print("SynchronizeViews", preLog + "update 'Oblique Planar View' with 'UAS Planar View' --> Use FOCUS position, fallback on VIEW position");
					setViewFocus(view, target2, getFocusCoordinate(workspace, viewer), true, true, null, instant);
					return;
				}
			}
			else  if (RenderModeUtil.isInObliqueRenderMode(viewer)) {
				Message.print("SynchronizeViews", preLog + "update 'Oblique Planar View' with 'Reference View' -> Use FOCUS position");
				// Oblique to oblique runs in both passes: force is true only in the deferred pass,
				// and the source's raster pixel size is applied so scales match.
				setViewFocus(view, target2, focusPosition.position, !instant, true, viewer.getViewRasterPixelSize(), instant);
				
				return;
			}
		}
	}
}
