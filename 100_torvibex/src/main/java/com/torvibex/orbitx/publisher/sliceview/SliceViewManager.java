package com.torvibex.orbitx.publisher.sliceview;

import com.torvibex.orbit.core.coordinate.CRSCoordinate;
import com.torvibex.orbit.core.geom.OPoint3D;
import com.torvibex.orbit.core.object.spatial.SpatialBox;
import com.torvibex.orbit.core.render.ViewClip;
import com.torvibex.orbit.core.render.ViewClipBox;
import com.torvibex.orbit.core.render.ViewProjection;
import com.torvibex.orbit.core.rendergl.layer.ViewLayer;
import com.torvibex.orbitx.publisher.publics.M3DResource;
import com.torvibex.orbitx.publisher.publics.M3DView;
import com.torvibex.orbitx.publisher.publics.M3DWorkspace;
import com.torvibex.orbitx.publisher.publics.M3DWorkspaceTypescriptContext;
import com.torvibex.orbitx.publisher.publics.model.ViewIntersectionResult;
import com.torvibex.orbitx.publisher.publics.model.WorkspaceListener;
import com.torvibex.orbitx.publisher.util.RenderModeUtil;
import com.torvibex.orbitx.uif.sliceview.SliceViewUtils;
import com.torvibex.orbitx.uif.viewer.MapViewer;
import com.torvibex.orbitx.uif.viewer.functions.PlacePointFunction3D;
import com.torvibex.orbitx.uif.viewer.functions.PlacePointFunction3DListener;
import com.torvibex.orbitx.uif.viewport.BasicFunctionGroup;
import com.torvibex.orbitx.uif.viewport.ViewportFunction;
import com.torvibex.tool.Numbers;
import com.torvibex.tool.Strings;
import com.torvibex.tool.message.Message;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

/**
 * The <code>SliceViewManager</code> is responsible to handle all known SliceViewer
 * in a workspace.
 * 
 * This class listen for new added/removed views to keep a slice overlay for
 * each view.
 * 
 * Only one slice viewer could be selected.
 * 
 */
public final class SliceViewManager implements WorkspaceListener, PlacePointFunction3DListener {

	// The default thickness for clipping the edit view
	public static final int DEFAULT_THICKNESS = 20;
	
	// Reference to the workspace
	private M3DWorkspace workspace;
	// The slice view listener to get events
	private SliceViewListener sliceViewListener;
	// The selected slice view, can be null
	private M3DView selectedSliceView;
	// Save the place point function to resume when the 'update' button is fired
	private PlacePointFunction3D placePointFunction;
	// The used option of create a slice viewer
	private int sliceOption;
	// The distance of the whole slice view
	private int position;
	// The distance horizontally a step on the slice view
	private int stepPosition;
	// If a slice should be displayed on hidden view
	private boolean showSliceOnViews;
	// The modes to render a slice for
	private String[] showSliceRenderModes;
	// If view will be clipped
	private boolean clipViews;
	// The modes to clip for
	private String[] clipRenderModes;
	// The height to clip the active view
	private Double clipActiveViewHeight;
	// If measurements are shown on the slice view
	private boolean showMeasurementsOnSlice;
	// The current z-distance to clip parents
	private int zClipParent;
	// Slice overlays by viewer id
	private TreeMap<String,SliceViewOverlay> sliceOverlays;
	
	
	/**
	 * Public constructor to create a SliceViewManager for the specified workspace.
	 * 
	 * @param workspace
	 */
	public SliceViewManager(M3DWorkspace workspace) {
		this.workspace = workspace;
		this.workspace.addListener(this);
		this.selectedSliceView = null;
		this.placePointFunction = null;
		// 10 means no slice option (edit)
		this.sliceOption = 10;
		this.position = 0;
		// Steps are in cm; 0 or less means no step.
		this.stepPosition = 100;
		this.showSliceOnViews = false;
		this.showSliceRenderModes = new String[] {"3d"};
		this.clipViews = false;
		this.clipRenderModes = new String[] {"3d"};
		this.showMeasurementsOnSlice = true;
		this.zClipParent = 0;
		this.sliceOverlays = new TreeMap<String,SliceViewOverlay>();
	}
	
	/**
	 * Method to repaint only the none slice view of the workspace. Not all
	 * views with render mode :slice: need to be notified.
	 * 
	 * @param manager The manager whose workspace views are repainted
	 */
	public void repaintViews(SliceViewManager manager) {
		List<MapViewer> viewers = getNonSliceViewers(manager);
		for (int i=0; i<viewers.size(); i++) {
			MapViewer viewer = viewers.get(i);
			// 3d views - update clip planes and slice view overlays
			if (RenderModeUtil.isIn3DRenderMode(viewer)) {
				viewer.getViewComponent().render(false);
			}
			// Check if the view is on the clip render modes
			if ( Strings.listContains(clipRenderModes , viewer.getRenderMode()) ) {
				viewer.getViewComponent().render(false);
			}
		}
	}
	
	/**
	 * Render only all slice views from the specified slice view manager.
	 * 
	 * @param manager The manager whose slice views are rendered
	 */
	private static void renderSliceViews(SliceViewManager manager) {
		List<M3DView> views = manager.workspace.getViews();
		for (int i=0; i<views.size(); i++) {
			M3DView view = views.get(i);
			MapViewer viewer = view.getMapViewer();
			if (RenderModeUtil.isInSliceRenderMode(viewer)) {
				viewer.getViewComponent().render(false);
			}
		}
	}
	
	/**
	 * Set the selected slice view
	 * @param selectedSliceView
	 */
	public void setSelectedSliceView(M3DView selectedSliceView) {
		// Compared before assignment and by reference, so the listener is told only about a real
		// change, while the views are repainted in every case.
		boolean notify = this.selectedSliceView != selectedSliceView;
		this.selectedSliceView = selectedSliceView;
		repaintViews(this);
		if (notify) {
			notifyListener();
		}
	}
	
	/**
	 * Get the selected slice view id
	 * @return
	 */
	public String getSelectedSliceViewId() {
		if (selectedSliceView == null) {
			return null;
		}
		return selectedSliceView.getViewerId();
	}
	
	/**
	 * Check if a slice viewer is selected.
	 * 
	 * @return
	 */
	public boolean hasSelectedSliceView() {
		return selectedSliceView != null ? true : false;
	}

	/**
	 * Get the new slice view option.
	 * @return
	 */
	public int getSliceOption() {
		return sliceOption;
	}
	
	/**
	 * Set the new slice view option. If the selected option is :edit: then
	 * reset all views to their default function again.
	 * 
	 * @param sliceOption
	 */
	public void setSliceOption(int sliceOption) {
		this.sliceOption = sliceOption;
		if (this.sliceOption == 10) {
			restoreDefaultFunctions();
		}
		notifyListener();
	}
	
	/**
	 * Check if a slice option is selected. That is the case, if it is not
	 * :edit: all the time.
	 * @return
	 */
	public boolean hasSliceOption() {
		return sliceOption != 10 ? true : false;
	}
	
	/**
	 * Restore all functions to its default function
	 */
	private void restoreDefaultFunctions() {
		List<MapViewer> viewers = getNonSliceViewers(this);
		for (int i=0; i<viewers.size(); i++) {
			MapViewer viewer = viewers.get(i);
			viewer.getViewFunctionManager().setActiveFunction( viewer.getDefaultFunction() );
		}
	}
	
	/**
	 * Get a list of all views which not a slice view
	 * 
	 * @param manager The manager whose workspace views are checked
	 * @return
	 */
	private static List<MapViewer> getNonSliceViewers(SliceViewManager manager) {
		List<M3DView> views = manager.workspace.getViews();
		ArrayList<MapViewer> viewers = new ArrayList<MapViewer>();
		for (int i=0; i<views.size(); i++) {
			M3DView view = views.get(i);
			// This test uses RenderModeUtil on the map viewer, while getAllSliceViews compares the
			// render mode of the view with the text "slice".
			if (!RenderModeUtil.isInSliceRenderMode(view.getMapViewer())) {
				viewers.add(view.getMapViewer());
			}
		}
		return viewers;
	}

	/**
	 * Get the view clip box from the viewer using the slice view. The
	 * clip box is used for the parent views to clip
	 * 
	 * @return Null no slice view clip found
	 */
	public ViewClipBox getParentViewClipBox() {
		List<MapViewer> viewers = getNonSliceViewers(this);
		for (int i=0; i<viewers.size(); i++) {
			MapViewer viewer = viewers.get(i);
			ViewClip clip = viewer.getViewClip();
			if (clip != null) {
				clip = viewer.getViewClip(); 
				if (clip instanceof ViewClipBox) {
					// The first non slice viewer with a box clip wins, in workspace view order.
					return (ViewClipBox) clip;
				}
			}
		}
		return null;
	}
	
	/**
	 * Check if a box to clip parent views exists
	 * 
	 * @return
	 */
	public boolean hasParentViewClipBox() {
		return getParentViewClipBox() != null ? true : false;
	}
	
	/**
	 * Get the slice view clip box for the specified view. That is not null
	 * when the view has a spatial box as view clip.
	 * 
	 * @param viewer
	 * @return
	 */
	public static ViewClipBox getSliceViewClipBox(MapViewer viewer) {
		ViewClip viewClip = viewer.getViewClip();
		if (viewClip instanceof ViewClipBox) {
			ViewClipBox viewBox = (ViewClipBox) viewClip;
			return viewBox;
		} else {
			return null;
		}
	}
	
	/**
	 * Check if create slice function is active on all parent views. Create the
	 * function if not existing.
	 */
	private void ensureCreateSliceFunction() {
		List<MapViewer> viewers = getNonSliceViewers(this);
		for (int i=0; i<viewers.size(); i++) {
			MapViewer viewer = viewers.get(i);
			ViewportFunction vf = viewer.getViewFunctionManager().getActiveFunction();
			PlacePointFunction3D function = null;
			// An active create slice function is reused so points already placed on it are kept;
			// otherwise a fresh one is made.
			if (vf != null && vf instanceof PlacePointFunction3D) {
				PlacePointFunction3D temp = (PlacePointFunction3D) vf;
				String intern = temp.getInternName();
				// This name is the key pointPlaced checks to route placed points to slice
				// creation, so the two must match.
				if (intern != null && intern.equals("create_slice")) {
					function = temp;
				}
			}
			if (function == null) {
				// Create a function
				BasicFunctionGroup group = (BasicFunctionGroup)
						viewer.getViewFunctionManager().findFunctionGroup("StandardFunctions");
				function = new PlacePointFunction3D(viewer, group, this, "PlacePoint", null);
				function.setInternName("create_slice");
				function.setDrawPoints(true);
				function.setDrawMoveLines(true);
			}
			// Set the function to the viewer
			SliceViewUtils.setCreateSliceFunction(sliceOption, function, viewer);
		}
	}
	
	/**
	 * On parent views add a new create slice function. This method will not
	 * create a new slice view!
	 */
	public void newSlice() {
		ensureCreateSliceFunction();
		// Clearing the selection makes the next create slice placement open a new slice viewer
		// instead of moving the selected one.
		this.selectedSliceView = null;
		notifyListener();
	}
	
	/**
	 * On parent views update create slice function.
	 */
	public void updateSlice() {
		ensureCreateSliceFunction();
	}
	
	/**
	 * Set the new thickness of the slice
	 * @param thickness
	 */
	public void setThickness(int thickness) {
		// With no slice selected the thickness is ignored and the listener is not notified.
		if (selectedSliceView == null) {
			return;
		}
		this.selectedSliceView.setSliceThickness(thickness);
		renderSliceViews(this);
		repaintViews(this);
		notifyListener();
	}
	
	/**
	 * Get the current thickness in cm to clip
	 * @return Thickness in [cm]
	 */
	public int getThickness() {
		if (selectedSliceView == null) {
			// 0 stands for no selected slice view, not for a zero thickness.
			return 0;
		}
		return selectedSliceView.getSliceThickness();
	}
	
	/**
	 * Get the text to display for thickness
	 * @return Label as string
	 */
	public String getThicknessLabel() {
		return getThickness() + " cm";
	}
	
	/**
	 * Set the new position of the slice
	 * @param position The position in [cm]
	 */
	public void setPosition(int position) {
		if (selectedSliceView == null) {
			return;
		}
		// Position is a running total and only the change is applied to the anchor. Going from 50
		// to 120 moves the slice by 70 cm; going back to 50 moves it by -70 cm.
		int diff = position - this.position;
		// The total is stored before moveSlice, so it changes even when moveSlice returns early
		// because there is no anchor or the difference is zero.
		this.position = position;
		this.moveSlice(diff, false);
		notifyListener();
	}
	
	/**
	 * Reset a slice viewer to the original position
	 */
	public void resetPosition() {
		if (selectedSliceView == null) {
			return;
		}
		// Only the counter is reset; the anchor stays where it is. The next setPosition measures
		// its difference from 0 at the current anchor.
		this.position = 0;
		renderSliceViews(this);
		repaintViews(this);
		notifyListener();
	}

	/**
	 * Get the absolute distance from current position in slice viewer
	 * when it is opened.
	 * @return Position in [cm]
	 */
	public int getPosition() {
		return position;
	}
	
	/**
	 * Get the text to display for position
	 * @return Label as string
	 */
	public String getPositionLabel() {
		return this.position + " cm";
	}
	
	/**
	 * Set the step in cm to clip slices
	 * @param stepPositionText
	 */
	public void setStepPosition(String stepPositionText) {
		if (selectedSliceView == null) {
			return;
		}
		// -1 is the fallback passed to Numbers.getInteger. The getters treat any value of 0 or
		// less as no step and show an empty text.
		stepPosition = Numbers.getInteger(stepPositionText, -1);
		renderSliceViews(this);
		repaintViews(this);
		notifyListener();
	}

	/**
	 * Get the text to display for step position.
	 * 
	 * @return Empty string if no step position is set
	 */
	public String getStepPosition() {
		if (stepPosition <= 0) {
			return "";
		} else {
			return stepPosition + "";
		}
	}
	
	/**
	 * Get the text to display for step position with measurement unit.
	 * 
	 * @return Empty string if no step position is set
	 */
	public String getStepPositionLabel() {
		if (stepPosition <= 0) {
			return "";
		} else {
			return stepPosition + " cm";
		}
	}
	
	/**
	 * Check if a step position is available.
	 * @return
	 */
	public boolean hasStepPosition() {
		return stepPosition > 0 ? true : false;
	}
	
	/**
	 * Move the whole slice view towards or backwards about the specified distance.
	 * 
	 * @param distance Distance in [cm]
	 * @param backwards
	 */
	private void moveSlice(int distance, boolean backwards) {
		if (selectedSliceView == null) {
			return;
		}
		OPoint3D anchorInPLUS = selectedSliceView.getSliceAnchor();
		if (anchorInPLUS == null) {
			return;
		}
		if (distance == 0) {
			return;
		}
		OPoint3D anchor = anchorInPLUS;
		double move = distance;
		if (backwards == false) {
			// With backwards false the distance is negated, so the anchor moves against the view
			// direction of the slice viewer. A distance of 70 gives -70 here.
			move = -move;
		}
		Message.print("SliceViewManager", "New position : " + move);
		// Get current view direction in CRS of the view
		MapViewer sliceViewer = selectedSliceView.getMapViewer();
		// Display projection of the slice view
		ViewProjection vp = sliceViewer.getViewComponent().getDisplayViewProjection();
		OPoint3D viewDir = vp.getViewDirection();
		// Convert move to [m]
		move = move / 100;
		// Apply the move and get the new anchor point
		anchor = anchor.add(viewDir.scale(move));
		// Set new anchor as slice anchor 
		selectedSliceView.setSliceAnchor(anchor);
		// Update all slice views with a new view clip and cursor
		renderSliceViews(this);
		repaintViews(this);
	}
	
	/**
	 * Move slice viewer from the anchor one step position further away from
	 * the current view position.
	 */
	public void previousStepPosition() {
		// Step moves change the anchor but not the position total, so getPosition does not include
		// them.
		moveSlice(stepPosition, true);
	}
	
	/**
	 * Move slice viewer from the anchor one step position nearer to the
	 * current view position.
	 */
	public void nextStepPosition() {
		moveSlice(stepPosition, false);
	}
	
	/**
	 * Get the modes for which slices should be shown on hidden view
	 * @return
	 */
	public String[] getShowSliceRenderModes() {
		return showSliceRenderModes;
	}
	
	/**
	 * Set the modes for which slices should be shown on hidden view
	 * @param modes
	 */
	public void setShowSliceRenderModes(String[] modes) {
		showSliceRenderModes = modes;
		repaintViews(this);
	}
	
	/**
	 * Should a slice viewer shown on other hidden view?
	 * @param showSliceOnViews
	 */
	public void setShowSliceOnViews(boolean showSliceOnViews) {
		this.showSliceOnViews = showSliceOnViews;
		repaintViews(this);
		notifyListener();
	}
	
	/**
	 * A slice viewer should shown on other hidden view?
	 * @return
	 */
	public boolean getShowSliceOnViews() {
		return showSliceOnViews;
	}
	
	/**
	 * Get the modes for which view should be clipped
	 * @return
	 */
	public String[] getClipRenderModes() {
		return clipRenderModes;
	}
	
	/**
	 * Set the modes for which view should be clipped
	 * @param modes
	 */
	public void setClipRenderModes(String[] modes) {
		clipRenderModes = modes;
		repaintViews(this);
	}
	
	/**
	 * Get the height to clip an active view clip
	 * @return
	 */
	public Double getClipActiveViewHeight() {
		return clipActiveViewHeight;
	}
	
	/**
	 * Set the height to clip an active view clip
	 * @param clipActiveViewHeight
	 */
	public void setClipActiveViewHeight(Double clipActiveViewHeight) {
		// No repaint here; the new height is used the next time updateViewClip runs for a free
		// moving 2D view. Null turns height clipping off.
		this.clipActiveViewHeight = clipActiveViewHeight;
	}
	
	/**
	 * Should views be clipped?
	 * @param clipViews
	 */
	public void setClipViews(boolean clipViews) {
		this.clipViews = clipViews;
		repaintViews(this);
		notifyListener();
	}
	
	/**
	 * Should views be clipped?
	 * @return
	 */
	public boolean getClipViews() {
		return clipViews;
	}
	
	/**
	 * Should measurements be shown on the slice view?
	 * @param showMeasurementsOnSlice
	 */
	public void setShowMeasurementsOnSlice(boolean showMeasurementsOnSlice) {
		this.showMeasurementsOnSlice = showMeasurementsOnSlice;
		// Set all measurement layers on the overlay
		for (M3DView sliceView : getAllSliceViews()) {
			SliceViewUtils.setShowMeasurements(sliceView.getMapViewer(), this.showMeasurementsOnSlice);
		}
		notifyListener();
	}
	
	/**
	 * Should measurements be shown on the slice view?
	 * @return
	 */
	public boolean getShowMeasurementsOnSlice() {
		return showMeasurementsOnSlice;
	}
	
	/**
	 * Check if the current selected slice viewer has a slice direction from
	 * the :slice anchor: to the view position, which could be use in combination
	 * with clipping by height function.
	 * 
	 * @return
	 */
	public boolean canClipByHeight() {
		if (selectedSliceView == null) {
			return false;
		}
		OPoint3D sliceDir = selectedSliceView.getSliceDirection();
		return SliceViewUtils.canClipByHeightWithDirection(sliceDir);
	}
	
	/**
	 * Clip the parent view using a line in the selected slice view.
	 */
	public void startClipParent() {
		if (selectedSliceView == null) {
			return;
		}
		// Get the map viewer of the selected slice view
		MapViewer sliceViewer = selectedSliceView.getMapViewer();
		
		// Create a place point function and set on the slice viewer
		BasicFunctionGroup group = (BasicFunctionGroup)
				sliceViewer.getViewFunctionManager().findFunctionGroup("StandardFunctions");
		// A new function is made on every call; the previous one is not reused.
		PlacePointFunction3D function = new PlacePointFunction3D(sliceViewer, group, this, "PlacePoint", null);
		// This name is the key pointPlaced checks to route placed points to parent clipping.
		function.setInternName("create_clip");
		function.setDrawPoints(true);
		function.setDrawMoveLines(true);
		function.setMode(3);
		// Set the function to the viewer
		sliceViewer.getViewFunctionManager().setActiveFunction(function);
	}
	
	/**
	 * Reset the clip of all parent views
	 */
	public void clearClipParent() {
		List<MapViewer> viewers = getNonSliceViewers(this);
		for (int i=0; i<viewers.size(); i++) {
			MapViewer viewer = viewers.get(i);
			SliceViewUtils.clearClipParent(viewer);
		}
		// Update the slice views
		renderSliceViews(this);
		notifyListener();
	}
	
	/**
	 * Set a new height to clip the specified clip parent
	 * @param height
	 */
	public void setZClipParent(int height) {
		if (selectedSliceView == null) {
			return;
		}
		// Like the slice position, the z clip height is a running total and only the difference is
		// passed on. Going from 30 to 10 steps the parent clips by -20 cm.
		int diff = height - zClipParent;
		this.zClipParent = height;
		this.moveZClipParent(diff);
		// Update rendering
		repaintViews(this);
		notifyListener();
	}
	
	/**
	 * Reset the height of a :clip parent: to the clip height of the slice
	 */
	public void resetZClipParent() {
		if (selectedSliceView == null) {
			return;
		}
		// Only the counter goes back to 0; parent clips already moved keep their place.
		this.zClipParent = 0;
		repaintViews(this);
		notifyListener();
	}
	
	/**
	 * Get the distance from original clip different to distance of parent
	 * clip
	 * @return The distance to original parent slice clip in [cm]
	 */
	public int getZClipParent() {
		return zClipParent;
	}

	/**
	 * Get the current height to clip as text with unit of :cm:
	 * @return
	 */
	public String getZClipParentLabel() {
		return zClipParent + " cm";
	}
	
	/**
	 * Clip all parent views using a height of the slice viewer
	 * @param height The height difference in [cm]
	 */
	private void moveZClipParent(int height) {
		if (selectedSliceView == null) {
			return;
		}
		// Get the map viewer of the selected slice viewer
		MapViewer sliceViewer = selectedSliceView.getMapViewer();
		// Convert step to meter
		double step = height / 100.0;
		// Update the clip of the parent views
		List<MapViewer> viewers = getNonSliceViewers(this);
		for (int i=0; i<viewers.size(); i++) {
			MapViewer viewer = viewers.get(i);
			if (viewer.getViewClip() != null) {
				ViewClip clip = viewer.getViewClip();
				if (clip instanceof ViewClipBox) {
					ViewClipBox parentBox = (ViewClipBox) clip;
					SpatialBox box = parentBox.getBox();
					SliceViewUtils.doClipParentWithZStep(viewer, sliceViewer, box, step);
				}
			}
		}
	}
	
	/**
	 * Method to be informed by clip changes on slice viewers, or selected or
	 * removed slice viewers.
	 * 
	 * @param changedSliceView
	 */
	public void addSliceViewListener(SliceViewListener changedSliceView) {
		// Only one listener is kept; a second call replaces the first.
		this.sliceViewListener = changedSliceView;
	}
	
	/**
	 * Remove the added slice view listener
	 */
	public void removeSliceViewListener() {
		this.sliceViewListener = null;
	}
	
	/**
	 * Notify changed listener
	 */
	private void notifyListener() {
		if (sliceViewListener != null) {
			sliceViewListener.changedSliceView();
		}
	}

	@Override
	public void pointPlaced(PlacePointFunction3D function, OPoint3D placedPoint) {
		// Check that the slice anchor was set on the slice viewer and
		// clip parent points where placed
		boolean createSlice = false;
		if (function != null) {
			String intern = function.getInternName();
			if (intern != null && intern.equals("create_slice")) {
				createSlice = true;
			}
		}
		if (createSlice == true) {
			M3DWorkspaceTypescriptContext tsc = workspace.getTypescriptContext();
			// Without a typescript context nothing is rendered or repainted, because this return
			// skips the update at the end.
			if (tsc == null) {
				return;
			}
			// Check if a slice viewer can be created
			boolean canCreate = SliceViewUtils.canCreateSliceView(sliceOption, function);
			Message.print("SliceViewManager", "Can create slice viewer? " + canCreate);
			if (canCreate == false) {
				return;
			}
			// Create new slice viewer or move existing with left over temp clip
			if (selectedSliceView == null) {
				// Create a new viewer and send into the workspace
				Message.print("SliceViewManager", "Create new slice viewer");
				String id = tsc.addSliceView();
				if (id == null) {
					// On failure the parent views go back to their default function, so the create
					// slice mode ends and no half created viewer stays selected.
					restoreDefaultFunctions();
					Message.printError("SliceViewManager", null, "Can't creating slice viewer");
					return;
				}
				M3DView view = workspace.findViewById(id);
				if (view == null) {
					restoreDefaultFunctions();
					Message.printError("SliceViewManager", null, "Can't creating slice viewer");
					return;
				}
				this.selectedSliceView = view;
				MapViewer viewer = selectedSliceView.getMapViewer();
				Message.print("SliceViewManager", "New slice viewer id = " + selectedSliceView.getViewerId());
				// Render the view first time
				viewer.getViewComponent().render(true);
				ViewProjection vp = viewer.getViewComponent().getDisplayViewProjection();
				Message.print("SliceViewManager", "Size slice viewer = " + vp.getWidth() + "x" + vp.getHeight());
				// Save the created function
				this.placePointFunction = function;
				if (sliceViewListener != null) {
					sliceViewListener.setHighlightedSliceViewerId(view);
				}
			} else {
				Message.print("SliceViewManager", "Update existing slice viewer");
				// Reset the slice anchor to set later in updateViewClip
				selectedSliceView.setSliceAnchor(null);
				// Save the function to use it later
				this.placePointFunction = function;
			}
		} else {
			// The function can be null here; then neither branch applies and only the views are
			// rendered.
			String intern = (function != null ? function.getInternName() : null);
			if (intern != null && intern.equals("create_clip")) {
				if (selectedSliceView == null) {
					return;
				}
				// Fewer than two points leaves the line unfinished; only the render at the end
				// runs. Only the first two points are used.
				if (function.getPointCount() >= 2) {
					// Get the map viewer of the selected slice viewer
					MapViewer sliceViewer = selectedSliceView.getMapViewer();
					// Get both points of clip line in PLUS
					OPoint3D start = function.getPoint(0);
					OPoint3D end = function.getPoint(1);
					// Reset function for another time
					function.clearPoints();
					// Update clip plane in parent views
					List<MapViewer> viewers = getNonSliceViewers(this);
					for (int i=0; i<viewers.size(); i++) {
						MapViewer viewer = viewers.get(i);
						SliceViewUtils.doClipParent(viewer, sliceViewer, start, end);
					}
					// Reset the active function in slice viewer
					sliceViewer.getViewFunctionManager().setActiveFunction( sliceViewer.getDefaultFunction() );
					// Update list of parent views
					notifyListener();
				}
			}
		}
		// Update rendering
		renderSliceViews(this);
		repaintViews(this);
	}
	
	@Override
	public void finishedPointPlacement(PlacePointFunction3D function) {
		// skip this
	}

	/**
	 * This method check if the specified viewer is the selected slice view.
	 * If yes the selected will be cleared.
	 * 
	 * @param viewer The viewer being removed
	 */
	public void checkRemovingSliceViewer(MapViewer viewer) {
		if (selectedSliceView == null) {
			return;
		}

		if (RenderModeUtil.isInSliceRenderMode(viewer)) {
			String nextId = selectedSliceView.getViewerId();
			if (nextId.equals(viewer.getViewerId())) {
				Message.print("SliceViewManager", "Clear selected slice viewer '" + nextId + "' because it was closed.");
				// The listener is not notified when the selection is cleared here.
				selectedSliceView = null;
			}
		}
		
	}
	
	/**
	 * Update the view clip of the selected slice view as spatial box. Could be
	 * used to set an empty view clip for a view if necessaries
	 */
	public void updateViewClip(MapViewer viewer) {
		if (RenderModeUtil.isInSliceRenderMode(viewer) == true) {
			// A slice viewer that is not the selected one, or the selected one with an anchor,
			// only gets its box rebuilt from its stored anchor, direction and thickness.
			if (selectedSliceView == null) {
				M3DView view = workspace.findViewById(viewer.getViewerId());
				updateSliceClip(view);
				return;
			}
			String selectedId = selectedSliceView.getViewerId();
			String updatedId = viewer.getViewerId();
			if (selectedId.equals(updatedId) == false) {
				M3DView view = workspace.findViewById(viewer.getViewerId());
				updateSliceClip(view);
				return;
			}
			MapViewer sliceViewer = selectedSliceView.getMapViewer();
			OPoint3D anchor = selectedSliceView.getSliceAnchor();
			Message.print("SliceViewManager", "Slice viewer '" + sliceViewer.getViewerId() + "' has anchor = " + (anchor != null ? true : false));
			// Check if the slice viewer has a valid view clip
			if (anchor == null) {
				Message.print("SliceViewManager", "Create new slice viewer with used place point function");
				// Without a saved function there is nothing to build an anchor from, and the slice
				// viewer keeps no clip.
				if (placePointFunction == null) {
					return;
				}
				getNonSliceViewers(this);
				// Find the origin viewer
				MapViewer originViewer = placePointFunction.getViewer();
				if (originViewer == null) {
					return;
				}
				// Call the place point method from here to check the back set on slice too
				anchor = SliceViewUtils.pointPlaced(sliceOption, placePointFunction, originViewer, sliceViewer);
				Message.print("SliceViewManager", "New slice anchor = " + (anchor != null ? true : false));
				if (anchor != null) {
					// Create a spatial box in the full sizes of the map view
					SpatialBox sliceViewBox = SliceViewUtils.createSliceBox(sliceViewer, anchor, null , DEFAULT_THICKNESS);
					// Set the sliceViewBox as clip of slice viewer
					SliceViewUtils.setViewClipBox(sliceViewer, sliceViewBox);
					// Set the sliceViewBox as cursor of slice viewer
					SliceViewUtils.setViewCursor(sliceViewer, sliceViewBox);
					// Set anchor of slice view
					selectedSliceView.setSliceAnchor( anchor.copy(true) );
					// A new slice always starts with the default thickness of 20, whatever
					// thickness was set before.
					selectedSliceView.setSliceThickness(DEFAULT_THICKNESS);
					// Set the slice direction of the slice viewer
					OPoint3D dir = anchor.subtract( sliceViewer.getViewPosition() );
					selectedSliceView.setSliceDirection(dir);
					// Notify changes to the listener
					notifyListener();
				}
				// Reset all functions on non slice views to edit default
				restoreDefaultFunctions();
				// Reset the placed place point function
				this.placePointFunction = null;
			} else {
				M3DView view = workspace.findViewById(viewer.getViewerId());
				updateSliceClip(view);
			}
		} else {
			boolean doUpdate = false;
			if (viewer.isFreeMoving2D() == true || Strings.listContains(clipRenderModes, viewer.getRenderMode())) {
				doUpdate = true;
			}
			// Views that are neither free moving 2D nor in a clip render mode keep whatever clip
			// they already had.
			if (doUpdate == true) {
				SpatialBox spatialBox = null;
				// A free moving 2D view takes precedence over the clip render modes and is clipped
				// only by height, never by the slice boxes.
				if (viewer.isFreeMoving2D() == true) {
					// 1st Use any defined height
					if (clipActiveViewHeight != null) {
						// Create a clip box, infinite in x and y, at the specified height
						OPoint3D origin = viewer.getViewPosition().copy(true);
						origin.setZ( clipActiveViewHeight );
						// The box is centred on the view position lifted to the given height,
						// unbounded in x and y and 0.5 thick in z.
						spatialBox = new SpatialBox(viewer.getViewCRS(), origin, 1, 1, 1);
						spatialBox.setSizeXInfinite(true);
						spatialBox.setSizeYInfinite(true);
						spatialBox.setSizeZ(0.5);
					}
				} else {
					List<SpatialBox> sBoxes = new ArrayList<SpatialBox>();
					// Use the clip from :in the parent views:
					if (getClipViews() == true) {
						for (M3DView sliceView : getAllSliceViews()) {
							// sliceView also could be the updated viewer
							ViewClipBox clipBox = SliceViewManager.getSliceViewClipBox(sliceView.getMapViewer());
							if (clipBox != null) {
								SpatialBox sBox = clipBox.getBox();
								sBoxes.add( sBox.transformToCRS(viewer.getViewCRS()) );
							}
						}
					}
					// Find any spatial box on the viewers
					if (sBoxes.size() > 0) {
						// Only the first box found is used, in workspace view order; further slice
						// boxes are ignored.
						spatialBox = sBoxes.get(0);
					}
				}
				if (spatialBox == null) {
					// Reset view clip
					viewer.setViewClip(null);
				} else {
					// Clip the viewer with the spatial box
					ViewClipBox spatialBoxClip = ViewClipBox.createViewClipBox(spatialBox, 12, 23);
					viewer.setViewClip(spatialBoxClip);
				}
			}
		}
	}
	
	/**
	 * Update the view clip for the selected slice view
	 */
	private static void updateSliceClip(M3DView sliceView) {
		if (sliceView == null) {
			return;
		}
		OPoint3D anchor = sliceView.getSliceAnchor();
		// Without an anchor the slice viewer keeps its current clip and cursor.
		if (anchor == null) {
			return;
		}
		MapViewer sliceViewer = sliceView.getMapViewer();
		// Create a spatial box in the full sizes of the map view
		SpatialBox sliceViewBox = SliceViewUtils.createSliceBox(sliceViewer, anchor, sliceView.getSliceDirection(),
				sliceView.getSliceThickness());
		// Set the sliceViewBox as clip of slice viewer
		SliceViewUtils.setViewClipBox(sliceViewer, sliceViewBox);
		// Set the sliceViewBox as cursor of slice viewer
		SliceViewUtils.setViewCursor(sliceViewer, sliceViewBox);
	}
	
	/**
	 * Move the specified slice viewer so that its slice anchor lies on the
	 * specified coordinate. The view position is moved by the same difference.
	 * 
	 * @param coord The new position of the slice anchor
	 */
	public void moveSliceViewer(M3DView sliceView, CRSCoordinate coord) {
		if (sliceView == null) {
			return;
		}
		if (coord == null) {
			return;
		}
		// Get new anchor point and transform to CRS of viewer
		OPoint3D newAnchor = OPoint3D.fromCoordinate(coord.transformTo(sliceView.getViewCRS()).getCoordinate(), true);
		// Get old anchor and calculate the difference to move and move view position by that difference
		OPoint3D diff = newAnchor.subtract(sliceView.getSliceAnchor());
		MapViewer sliceViewer = sliceView.getMapViewer();
		OPoint3D pos = sliceViewer.getViewPosition();
		// The view position moves by the same offset as the anchor, so the view keeps its place
		// relative to the slice. Anchor (10,5,2) moved to (12,5,2) gives diff (2,0,0), and the
		// view position also moves by 2 in x.
		OPoint3D newPos = pos.add(diff);
		// Update the slice anchor
		sliceView.setSliceAnchor(newAnchor);
		// Update the position of the slice view
		sliceViewer.setViewPosition(null, newPos, true);
		// Render the slice views now
		renderSliceViews(this);
		repaintViews(this);
	}

	/*** Listener methods from the workspace ***/

	@Override
	public void handleResourceAdded(M3DResource resource) {
		// skip this
	}

	@Override
	public void handleResourceRemoved(M3DResource resource) {
		// skip this
	}

	@Override
	public void handleViewOpened(M3DWorkspace workspace, M3DView view) {
		MapViewer viewer = view.getMapViewer();
		// Add a slice overlay for this map viewer
		if (sliceOverlays.containsKey( viewer.getViewerId() ) == false) {
			// One overlay per viewer id; a view opened again with the same id keeps its first
			// overlay.
			sliceOverlays.put( viewer.getViewerId() , new SliceViewOverlay(this, viewer) );
		}
		// Set the current selected slice overlay
		setSelectedSliceView(selectedSliceView);
	}

	@Override
	public void handleViewClosed(M3DWorkspace workspace, M3DView view) {
		MapViewer viewer = view.getMapViewer();
		// Remove a slice overlay for this map viewer
		if (sliceOverlays.containsKey( viewer.getViewerId() ) == true) {
			// The selection is not cleared here; checkRemovingSliceViewer does that.
			sliceOverlays.remove( viewer.getViewerId() );
		}
	}

	@Override
	public void handleViewStateChanged(M3DWorkspace workspace, M3DView view) {
		// skip this
	}

	@Override
	public void handleFocusUpdated(M3DWorkspace workspace, ViewIntersectionResult result) {
		// skip this
	}

	@Override
	public void handleHoverUpdated(M3DWorkspace workspace, ViewIntersectionResult result) {
		// skip this
	}

	/**
	 * Get all slice view layers for the specified view.
	 * 
	 * @param view
	 * @return Empty list if no slice view layer was found
	 */
	public List<ViewLayer> getViewLayersForView(M3DView view) {
		List<ViewLayer> layers = new ArrayList<ViewLayer>();
		// Add any spatial box layer used to clip the view
		if (sliceOverlays.containsKey( view.getViewerId() ) == true) {
			SliceViewOverlay overlay = sliceOverlays.get( view.getViewerId() );
			// Each view has at most one overlay, so the list holds zero or one layer.
			layers.add( overlay.getLayer() );
		}
		return layers;
	}
	
	/**
	 * Returns a list of all views of the workspace in render mode :slice:.
	 */
	public List<M3DView> getAllSliceViews() {
		List<M3DView> slice_views = new ArrayList<M3DView>();
		for (M3DView view : workspace.getViews()) {
			if (Strings.equals("slice", view.getRenderMode())) {
				slice_views.add(view);
			}
		}
		return slice_views;
	}
	
}
