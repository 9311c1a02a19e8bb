package com.torvibex.orbitx.uif.viewer.functions;

import com.torvibex.orbit.core.render.display.DisplayHotspot;
import com.torvibex.orbit.core.render.display.DisplayHotspotHandler;
import com.torvibex.orbitx.uif.viewer.MapViewer;
import com.torvibex.orbitx.uif.viewer.Viewer;
import com.torvibex.orbitx.uif.viewport.ViewportFunction;
import com.torvibex.tool.mouse.MouseMove;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.event.MouseEvent;

/**
 * Map gesture handler "HotspotHover": tells the handlers of display hotspots when the mouse
 * enters, moves in and leaves their hotspots, and shows the cursor they ask for.
 */
public final class HotspotHover extends MouseMove {

	public static final String NAME = "HotspotHover";

	private final MapViewer viewer;
	private final ViewportFunction viewportFunction;
	private DisplayHotspot hoveredHotspot;

	/** Create the gesture for a viewer and the function it belongs to. */
	public HotspotHover(MapViewer viewer, ViewportFunction viewportFunction) {
		this.viewer = viewer;
		this.viewportFunction = viewportFunction;
	}

	/** Return the hotspot of a viewer under the mouse, or null. */
	public static DisplayHotspot findHotspot(Viewer viewer, MouseEvent event) {
		return viewer.findHotspot(event);
	}

	@Override
	public String getName() {
		return NAME;
	}

	@Override
	public boolean isActive() {
		return true;
	}

	@Override
	public void mouseMoved(MouseEvent event) {
		DisplayHotspot hotspot = viewer.findHotspot(event);
		if (!same(hotspot, hoveredHotspot)) {
			if ((hoveredHotspot != null) && (hoveredHotspot.getHandler() != null)) hoveredHotspot.getHandler().mouseExited(hoveredHotspot, event);
			hoveredHotspot = hotspot;
			if ((hotspot != null) && (hotspot.getHandler() != null)) hotspot.getHandler().mouseEntered(hotspot, event);
			updateCursor();
		}
		else if ((hotspot != null) && (hotspot.getHandler() != null)) {
			hotspot.getHandler().mouseMoved(hotspot, event);
		}
	}

	@Override
	public void mouseExited(MouseEvent event) {
		if ((hoveredHotspot != null) && (hoveredHotspot.getHandler() != null)) hoveredHotspot.getHandler().mouseExited(hoveredHotspot, event);
		hoveredHotspot = null;
		updateCursor();
	}

	/** Hotspots are registered again at each drawing: the same handler and identifier is the same hotspot. */
	private static boolean same(DisplayHotspot a, DisplayHotspot b) {
		if ((a == null) || (b == null)) return a == b;
		Object ia = a.getIdentifier(), ib = b.getIdentifier();
		return (a.getHandler() == b.getHandler()) && ((ia == null) ? (ib == null) : ia.equals(ib));
	}

	/** Show the cursor of the hovered hotspot, or the cursor of the function. */
	private void updateCursor() {
		if (viewer.getViewComponent() == null) return;
		Component component = viewer.getViewComponent().getComponent();
		DisplayHotspotHandler handler = (hoveredHotspot == null) ? null : hoveredHotspot.getHandler();
		if ((handler != null) && handler.hasCursor(hoveredHotspot)) {
			component.setCursor(handler.getCursor(hoveredHotspot));
			return;
		}
		Cursor cursor = (viewportFunction == null) ? null : viewportFunction.getActiveCursor();
		component.setCursor((cursor != null) ? cursor : Cursor.getDefaultCursor());
	}
}
