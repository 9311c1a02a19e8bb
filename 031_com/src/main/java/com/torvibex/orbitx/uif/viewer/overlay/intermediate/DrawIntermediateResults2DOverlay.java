package com.torvibex.orbitx.uif.viewer.overlay.intermediate;

import com.torvibex.orbit.core.render.ViewDefinition;
import com.torvibex.orbit.system.client.I_ViewportOverlay;
import com.torvibex.orbitx.uif.viewport.I_ViewportComponent;
import com.torvibex.tool.message.Message;

import java.awt.Graphics2D;
import java.util.TreeMap;

/**
 * Overlay of the 2D map viewport drawing the intermediate results of a context; it adds itself to the
 * view when created.
 */
public final class DrawIntermediateResults2DOverlay implements I_ViewportOverlay {

	private final DrawIntermediateResultsContext context;

	/** Create the overlay and add it to the 2D map viewport of the context, if there is one. */
	public DrawIntermediateResults2DOverlay(DrawIntermediateResultsContext context) {
		this.context = context;
		I_ViewportComponent component = context.getViewportComponent2D();
		if (component != null) component.addOverlay(this);
		else Message.print("DrawIntermediateResults2DOverlay", "No 2D map viewport to show intermediate results");
	}

	@Override
	public void renderViewportOverlay(Graphics2D graphics, ViewDefinition viewDefinition, TreeMap<String, Object> providers) {
		if (context.canRenderIntermediateResults()) context.drawIntermediateResults(graphics, viewDefinition);
	}
}
