package com.torvibex.app.ext.parallel_extraction.overlay;

import com.torvibex.app.ext.parallel_extraction.control.ControlPanel;
import com.torvibex.orbit.core.render.ViewDefinition;
import com.torvibex.orbit.system.client.I_ViewportOverlay;
import com.torvibex.orbitx.interactive.path3D.draw.OverlayDrawUtils;
import com.torvibex.orbitx.uif.viewer.Viewer;
import com.torvibex.tool.message.Message;

import java.awt.Graphics2D;
import java.util.TreeMap;

/**
 * Draws the slices, the feature lines and the points of the slice shown over a photo viewer of
 * the mobile mapping; the panel adds it to the viewer.
 */
public final class FeaturePanoViewerOverlay implements I_ViewportOverlay {

	private final ControlPanel panel;
	private final Viewer viewer;

	/**
	 * @param panel The panel of the extraction.
	 * @param viewer The spatial viewer of the photo viewer.
	 */
	public FeaturePanoViewerOverlay(ControlPanel panel, Viewer viewer) {
		this.panel = panel;
		this.viewer = viewer;
	}

	/** @return The viewer the overlay draws in. */
	public Viewer getViewer() {
		return viewer;
	}

	@Override
	public void renderViewportOverlay(Graphics2D graphics, ViewDefinition view, TreeMap<String, Object> properties) {
		if ((panel.getDataType() == null) || !view.hasSystemArea()) return;
		Graphics2D g = (Graphics2D) graphics.create();
		try {
			OverlayDrawUtils.draw3D(g, view, FeatureOverlays.create(panel, true), FeatureOverlays.LINE_COLOR, 2.0f, 1.0f);
		} catch (Exception e) {
			Message.printError("FeaturePanoViewerOverlay", e, "Error while drawing the feature lines in viewer '" + viewer.getName() + "'");
		} finally {
			g.dispose();
		}
	}
}
