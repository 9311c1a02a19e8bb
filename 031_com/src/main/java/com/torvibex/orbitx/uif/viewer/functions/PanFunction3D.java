package com.torvibex.orbitx.uif.viewer.functions;

import com.torvibex.orbitx.uif.viewer.Viewer;
import com.torvibex.orbitx.uif.viewer.ViewerComponent;
import com.torvibex.orbitx.uif.viewport.AbstractFunction;
import com.torvibex.orbitx.uif.viewport.ViewportFunctionGroup;
import com.torvibex.tool.mouse.MouseController;
import com.torvibex.tool.mouse.MouseGesture;

import java.awt.Cursor;
import java.util.ArrayList;

/**
 * The navigation function of a 3D viewer: while active, the mouse moves, rotates and zooms the
 * view, double clicks focus, hotspots react and a right click shows the context menu. Other
 * functions reuse its navigation gestures ({@link #getBasicGestures(boolean)}). Extra gestures
 * can be added: those of {@link #getExtraGestures2()} come before the navigation gestures,
 * those of {@link #getExtraGestures()} after them.
 */
public final class PanFunction3D extends AbstractFunction {

	public static final String NAME = "PanFunction3D";

	private final Viewer viewer;
	private final ViewportFunctionGroup group;
	private final MouseGesture[] navigationGestures;
	private final GestureContextMenu contextMenuGesture;
	private final HandGestureZoom handZoomGesture;
	private final ArrayList<MouseGesture> extraGestures = new ArrayList<MouseGesture>();
	private final ArrayList<MouseGesture> extraGestures2 = new ArrayList<MouseGesture>();
	private boolean enabled = true;

	/** Create the function for a viewer, in a function group. */
	public PanFunction3D(Viewer viewer, ViewportFunctionGroup group) {
		this.viewer = viewer;
		this.group = group;
		this.navigationGestures = new MouseGesture[] {
			new HotspotClick(viewer, this),
			new HotspotHover(viewer, this),
			new GestureFocusTo(viewer, this),
			new GestureRotate(viewer, this),
			new GestureZoom(viewer, this),
			new GestureMoveXY(viewer, this),
			new GestureMoveZ(viewer, this),
			new GestureMoveParallel(viewer, this, false),
			new GestureZoomWheel(viewer, this),
			new GestureRepaint(viewer, this)};
		this.contextMenuGesture = new GestureContextMenu(viewer, this);
		this.handZoomGesture = new HandGestureZoom(viewer, this);
	}

	@Override
	public ViewportFunctionGroup getGroup() {
		return group;
	}

	@Override
	public String getName() {
		return NAME;
	}

	@Override
	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	/** Return the navigation gestures, with the context menu gesture. */
	public MouseGesture[] getBasicGestures() {
		return getBasicGestures(true);
	}

	/** Return the navigation gestures, with the context menu gesture if asked. */
	public MouseGesture[] getBasicGestures(boolean withContextMenu) {
		ArrayList<MouseGesture> gestures = new ArrayList<MouseGesture>();
		for (MouseGesture gesture : navigationGestures) gestures.add(gesture);
		if (withContextMenu) gestures.add(contextMenuGesture);
		return gestures.toArray(new MouseGesture[0]);
	}

	/** Return the gestures added after the navigation gestures when the function is activated. */
	public ArrayList<MouseGesture> getExtraGestures() {
		return extraGestures;
	}

	/** Return the gestures added before the navigation gestures when the function is activated. */
	public ArrayList<MouseGesture> getExtraGestures2() {
		return extraGestures2;
	}

	/** Set the cursor shown over the view while the function is active. */
	public void setDefaultCursor(Cursor cursor) {
		setActiveCursor(cursor);
		if (isActive() && (viewer.getViewComponent() != null)) viewer.getViewComponent().getComponent().setCursor(cursor);
	}

	/** Install the navigation gestures (and the extra gestures) on the view. */
	@Override
	public void activate() {
		ViewerComponent component = viewer.getViewComponent();
		if ((component == null) || !enabled) return;
		MouseController controller = component.getMouseController();
		controller.clearGestures();
		for (MouseGesture gesture : extraGestures2) controller.addGesture(gesture);
		for (MouseGesture gesture : getBasicGestures(true)) controller.addGesture(gesture);
		for (MouseGesture gesture : extraGestures) controller.addGesture(gesture);
		component.getTouchController().removeGesture(handZoomGesture);
		component.getTouchController().addGesture(handZoomGesture);
		Cursor cursor = getActiveCursor();
		component.getComponent().setCursor((cursor != null) ? cursor : Cursor.getDefaultCursor());
	}

	/** Remove the gestures of the function from the view. */
	@Override
	public void deactivate() {
		ViewerComponent component = viewer.getViewComponent();
		if (component == null) return;
		MouseController controller = component.getMouseController();
		for (MouseGesture gesture : extraGestures2) controller.removeGesture(gesture);
		for (MouseGesture gesture : getBasicGestures(true)) controller.removeGesture(gesture);
		for (MouseGesture gesture : extraGestures) controller.removeGesture(gesture);
		component.getTouchController().removeGesture(handZoomGesture);
	}
}
