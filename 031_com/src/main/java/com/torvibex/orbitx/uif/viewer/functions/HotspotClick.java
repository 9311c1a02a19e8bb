package com.torvibex.orbitx.uif.viewer.functions;

import com.torvibex.orbit.core.render.display.DisplayHotspot;
import com.torvibex.orbitx.uif.viewer.MapViewer;
import com.torvibex.orbitx.uif.viewport.ViewportFunction;
import com.torvibex.tool.mouse.MouseClick;

import java.awt.event.MouseEvent;

/**
 * Map gesture handler "HotspotClick": a click on a display hotspot is passed to the handler of
 * the hotspot, if it takes it.
 */
public final class HotspotClick extends MouseClick {

	public static final String NAME = "HotspotClick";

	private final MapViewer viewer;

	/** Create the gesture for a viewer and the function it belongs to. */
	public HotspotClick(MapViewer viewer, ViewportFunction viewportFunction) {
		this.viewer = viewer;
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
	public boolean acceptsClick(MouseEvent event) {
		DisplayHotspot hotspot = viewer.findHotspot(event);
		return (hotspot != null) && (hotspot.getHandler() != null) && hotspot.getHandler().acceptsClick(hotspot, event);
	}

	@Override
	public void mouseClicked(MouseEvent event) {
		DisplayHotspot hotspot = viewer.findHotspot(event);
		if ((hotspot != null) && (hotspot.getHandler() != null)) hotspot.getHandler().doClick(hotspot, event);
	}
}
