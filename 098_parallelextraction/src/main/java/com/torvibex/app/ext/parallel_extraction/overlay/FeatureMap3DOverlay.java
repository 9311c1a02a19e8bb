package com.torvibex.app.ext.parallel_extraction.overlay;

import com.torvibex.app.ext.parallel_extraction.control.ControlPanel;
import com.torvibex.orbit.core.render.ViewDefinition;
import com.torvibex.orbit.system.client.I_ViewportOverlay;
import com.torvibex.orbitx.interactive.path3D.draw.OverlayDrawUtils;
import com.torvibex.orbitx.uif.viewer.ViewerComponent;
import com.torvibex.tool.message.Message;

import java.awt.Graphics2D;
import java.util.TreeMap;

/**
 * Draws the slices, the feature lines, the points of the slice shown and the next steps over the
 * 3D map. It adds itself to the 3D map when created.
 */
public final class FeatureMap3DOverlay implements I_ViewportOverlay {

	private final ControlPanel panel;

	/**
	 * @param panel The panel of the extraction, whose 3D map gets the overlay.
	 */
	public FeatureMap3DOverlay(ControlPanel panel) {
		this.panel = panel;
		ViewerComponent map = panel.getMap3DViewerComponent();
		if (map != null) map.addDynamicViewOverlay(this);
	}

	@Override
	public void renderViewportOverlay(Graphics2D graphics, ViewDefinition view, TreeMap<String, Object> properties) {
		if ((panel.getDataType() == null) || !view.hasSystemArea()) return;
		Graphics2D g = (Graphics2D) graphics.create();
		try {
			OverlayDrawUtils.draw3D(g, view, FeatureOverlays.create(panel, true), FeatureOverlays.LINE_COLOR, 2.0f, 1.0f);
		} catch (Exception e) {
			Message.printError("FeatureMap3DOverlay", e, "Error while drawing the feature lines");
		} finally {
			g.dispose();
		}
	}
}
