package com.torvibex.orbitx.interactive.support.render;

import com.torvibex.orbit.core.coordinate.Coordinate;

import java.awt.Graphics2D;
import java.util.ArrayList;

/**
 * Passes the lines of the objects being edited to the registered line renderers.
 */
public final class RenderManager {

    private final ArrayList<Line2DRenderer> lineRenderers = new ArrayList<Line2DRenderer>();

    /** Add a renderer that draws the lines. */
    public void addLineRendererListener(Line2DRenderer renderer) {
        if (renderer != null && !lineRenderers.contains(renderer)) {
            lineRenderers.add(renderer);
        }
    }

    /**
     * Draw connected lines with every renderer.
     * @param g graphics of the viewport
     * @param coordinates points in the CRS of the view
     * @param closed true to draw back to the first point
     */
    public void renderLines(Graphics2D g, Coordinate[] coordinates, boolean closed) {
        for (Line2DRenderer renderer : lineRenderers) {
            renderer.renderLines(g, coordinates, closed);
        }
    }

    /** Repaint the viewports of every renderer. */
    public void repaint() {
        for (Line2DRenderer renderer : lineRenderers) {
            renderer.repaint();
        }
    }
}
