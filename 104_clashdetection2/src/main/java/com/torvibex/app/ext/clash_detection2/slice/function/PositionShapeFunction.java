package com.torvibex.app.ext.clash_detection2.slice.function;

import com.torvibex.app.ext.clash_detection2.slice.SliceViewer;
import com.torvibex.app.ext.clash_detection2.slice.overlay.PositionShapeOverlay;
import com.torvibex.orbit.core.render.display.DisplayHotspot;
import com.torvibex.orbit.system.client.I_ViewportOverlay;
import com.torvibex.orbitx.uif.viewer.functions.HotspotHover;
import com.torvibex.orbitx.uif.viewport.AbstractFunction;
import com.torvibex.orbitx.uif.viewport.ViewportFunctionGroup;
import com.torvibex.tool.mouse.MouseClick;
import com.torvibex.tool.mouse.MouseController;

import java.awt.Cursor;
import java.awt.event.MouseEvent;

/**
 * The function of the slice viewer that positions the shape: the mouse moving over the slice
 * shows whether it is over the shape or over one of its dimension hotspots, and a click on a
 * hotspot opens the text field of that dimension (handled by the position overlay).
 */
public final class PositionShapeFunction extends AbstractFunction {

	/** The name of the function. */
	public static final String NAME = "Position Shape";

	/** The prefix of the identifiers of the shape's hotspots. */
	private static final String HOTSPOT_PREFIX = "hotspot_shape";

	private final SliceViewer viewer;
	private final GestureMoveXY moveGesture;
	private final MouseClick hotspotClick;
	private Cursor defaultCursor;
	private boolean hasShape;
	private boolean enabled = true;

	/**
	 * @param viewer The slice viewer the function works in.
	 */
	public PositionShapeFunction(SliceViewer viewer) {
		this.viewer = viewer;
		this.moveGesture = new GestureMoveXY(this, viewer);
		this.hotspotClick = new MouseClick() {
			@Override
			public String getName() {
				return "HotspotClick";
			}

			@Override
			public boolean isActive() {
				return enabled;
			}

			@Override
			public boolean acceptsClick(MouseEvent event) {
				/* A click elsewhere closes the text fields open. */
				removeTextfields();
				DisplayHotspot hotspot = findShapeHotspot(event);
				return (hotspot != null) && hotspot.getHandler().acceptsClick(hotspot, event);
			}

			@Override
			public void mouseClicked(MouseEvent event) {
				DisplayHotspot hotspot = findShapeHotspot(event);
				if (hotspot != null) hotspot.getHandler().doClick(hotspot, event);
			}
		};
	}

	/* The hotspot of the shape under the mouse, with its handler, or null. */
	private DisplayHotspot findShapeHotspot(MouseEvent event) {
		DisplayHotspot hotspot = HotspotHover.findHotspot(viewer.getViewer(), event);
		if ((hotspot == null) || (hotspot.getHandler() == null)) return null;
		Object identifier = hotspot.getIdentifier();
		return ((identifier instanceof String) && ((String) identifier).startsWith(HOTSPOT_PREFIX)) ? hotspot : null;
	}

	/* The position overlay of the slice viewer, or null. */
	private PositionShapeOverlay getOverlay() {
		for (I_ViewportOverlay overlay : viewer.getViewerComponent().getDynamicViewOverlays()) {
			if (overlay instanceof PositionShapeOverlay) return (PositionShapeOverlay) overlay;
		}
		for (I_ViewportOverlay overlay : viewer.getViewerComponent().getOverlays()) {
			if (overlay instanceof PositionShapeOverlay) return (PositionShapeOverlay) overlay;
		}
		return null;
	}

	/** Close the text fields of the dimensions. */
	public void removeTextfields() {
		PositionShapeOverlay overlay = getOverlay();
		if (overlay != null) overlay.removeTextfields();
	}

	/**
	 * @return True while a text field of a dimension is open (true without a position overlay,
	 *         so that the mouse then moves nothing).
	 */
	public boolean isTextfieldVisible() {
		PositionShapeOverlay overlay = getOverlay();
		return (overlay == null) || overlay.isTextfieldVisible();
	}

	/**
	 * @param x The x of the mouse in the view.
	 * @param y The y of the mouse in the view.
	 * @return True when the mouse is over a hotspot of the shape.
	 */
	public boolean insideHotspots(int x, int y) {
		PositionShapeOverlay overlay = getOverlay();
		return (overlay != null) && overlay.insideHotspot(x, y);
	}

	@Override
	public ViewportFunctionGroup getGroup() {
		/* The function belongs to no function group of the viewer. */
		return null;
	}

	@Override
	public String getName() {
		return NAME;
	}

	@Override
	public boolean isVisibleInPopup() {
		return false;
	}

	@Override
	public void setEnabled(boolean enabled) {
		/* A disabled function takes no clicks on the hotspots. */
		this.enabled = enabled;
	}

	@Override
	public void activate() {
		/* Only the gestures of this function stay on the mouse of the slice view. */
		MouseController controller = viewer.getViewerComponent().getMouseController();
		controller.clearGestures();
		controller.addGesture(moveGesture);
		controller.addGesture(hotspotClick);
	}

	@Override
	public void deactivate() {
		removeTextfields();
		MouseController controller = viewer.getViewerComponent().getMouseController();
		controller.removeGesture(moveGesture);
		controller.removeGesture(hotspotClick);
	}

	@Override
	public Cursor getActiveCursor() {
		return defaultCursor;
	}

	/**
	 * @param defaultCursor The cursor shown by the view while the function is active.
	 */
	public void setDefaultCursor(Cursor defaultCursor) {
		this.defaultCursor = defaultCursor;
	}

	/**
	 * @param hasShape True while the mouse is over the shape.
	 */
	public void setHasShape(boolean hasShape) {
		this.hasShape = hasShape;
	}

	/**
	 * @return True while the mouse is over the shape.
	 */
	public boolean hasShape() {
		return hasShape;
	}
}
