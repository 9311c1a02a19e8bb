package com.torvibex.orbitx.uif.viewer.overlay.intermediate;

import com.torvibex.orbit.core.render.ViewDefinition;
import com.torvibex.orbit.system.client.I_ViewportOverlay;
import com.torvibex.orbitx.uif.viewer.ViewerComponent;
import com.torvibex.tool.message.Message;

import java.awt.Graphics2D;
import java.util.TreeMap;

/**
 * Overlay of the 3D viewer drawing the intermediate results of a context; it adds itself to the
 * view when created.
 */
public final class DrawIntermediateResults3DOverlay implements I_ViewportOverlay {

	private final DrawIntermediateResultsContext context;

	/** Create the overlay and add it to the 3D viewer of the context, if there is one. */
	public DrawIntermediateResults3DOverlay(DrawIntermediateResultsContext context) {
		this.context = context;
		ViewerComponent component = context.getViewerComponent3D();
		if (component != null) component.addDynamicViewOverlay(this);
		else Message.print("DrawIntermediateResults3DOverlay", "No 3D viewer to show intermediate results");
	}

	@Override
	public void renderViewportOverlay(Graphics2D graphics, ViewDefinition viewDefinition, TreeMap<String, Object> providers) {
		if (context.canRenderIntermediateResults()) context.drawIntermediateResults(graphics, viewDefinition);
	}
}
