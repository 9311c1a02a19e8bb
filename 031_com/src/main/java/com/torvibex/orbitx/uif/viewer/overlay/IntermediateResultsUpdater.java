package com.torvibex.orbitx.uif.viewer.overlay;

import com.torvibex.detection.FeatureDetector;
import com.torvibex.orbit.core.render.ViewDefinition;
import com.torvibex.orbit.system.client.I_ViewportOverlay;
import com.torvibex.orbitx.uif.viewer.MapViewer;
import com.torvibex.orbitx.uif.viewer.ViewerGroup;
import com.torvibex.orbitx.uif.viewer.overlay.intermediate.DrawIntermediateResults;

import java.awt.Graphics2D;
import java.util.TreeMap;

/**
 * Shows the intermediate results of a running detection in all viewers of a group: while
 * started it is a dynamic overlay of each viewer and draws the results fetched from the
 * detector.
 */
public final class IntermediateResultsUpdater implements I_ViewportOverlay {

	private final ViewerGroup viewerGroup;
	private DrawIntermediateResults drawer;
	private MapViewer[] viewers = new MapViewer[0];

	/** Create an updater for the viewers of a group. */
	public IntermediateResultsUpdater(ViewerGroup viewerGroup) {
		this.viewerGroup = viewerGroup;
	}

	/** Start showing the intermediate results of a detector; a previous detector is stopped first. */
	public synchronized void start(FeatureDetector detector) {
		stop();
		viewers = viewerGroup.getViewers();
		for (MapViewer viewer : viewers) {
			if (viewer.getViewComponent() != null) viewer.getViewComponent().addDynamicViewOverlay(this);
		}
		drawer = new DrawIntermediateResults(viewers, detector);
	}

	/** Stop showing the intermediate results. */
	public synchronized void stop() {
		if (drawer == null) return;
		for (MapViewer viewer : viewers) {
			if (viewer.getViewComponent() != null) viewer.getViewComponent().removeDynamicViewOverlay(this);
		}
		drawer.stopTimer();
		drawer = null;
	}

	@Override
	public void renderViewportOverlay(Graphics2D graphics, ViewDefinition viewDefinition, TreeMap<String, Object> providers) {
		DrawIntermediateResults current = drawer;
		if (current != null) current.drawIntermediateResults(graphics, viewDefinition);
	}
}
