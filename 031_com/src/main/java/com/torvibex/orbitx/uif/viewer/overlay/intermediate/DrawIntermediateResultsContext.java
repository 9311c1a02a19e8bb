package com.torvibex.orbitx.uif.viewer.overlay.intermediate;

import com.torvibex.orbit.core.render.ViewDefinition;
import com.torvibex.orbitx.uif.viewer.ViewerComponent;
import com.torvibex.orbitx.uif.viewport.I_ViewportComponent;

import java.awt.Graphics2D;

/**
 * What shows the intermediate results of a running analysis (usually the control panel of an
 * extension): the views to draw them in, and the drawing itself.
 */
public interface DrawIntermediateResultsContext {

	/** Determine whether intermediate results can be drawn now (for example, a project is open). */
	public boolean canRenderIntermediateResults();

	/** Draw the intermediate results in a view. */
	public void drawIntermediateResults(Graphics2D graphics, ViewDefinition viewDefinition);

	/** Return the 2D map viewport, or null. */
	public I_ViewportComponent getViewportComponent2D();

	/** Return the 3D viewer component, or null. */
	public ViewerComponent getViewerComponent3D();

	/** Return the GL viewer component, or null. */
	public ViewerComponent getViewerComponentGL();
}
