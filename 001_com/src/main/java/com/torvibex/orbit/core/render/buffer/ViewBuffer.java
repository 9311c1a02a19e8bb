package com.torvibex.orbit.core.render.buffer;

import com.torvibex.orbit.core.render.ViewDefinition;
import com.torvibex.orbit.core.render.ViewProjection;
import com.torvibex.orbit.core.render.display.DisplayHotspotList;

/**
 * The raster buffers of a view: colors, depths, optionally the objects drawn at each pixel, and
 * the hotspots registered by the layers, and a separate layer buffer for layers that are drawn
 * apart and merged afterwards.
 */
public final class ViewBuffer {

    private ViewDefinition definition;
    private final ColorBuffer colorBuffer;
    private final DepthBuffer depthBuffer;
    private final ViewSurface viewSurface;
    private ViewBuffer layerViewBuffer;
    private final DisplayHotspotList hotspotList = new DisplayHotspotList();

    /**
     * Creates a view buffer with new color and depth buffers of the view size.
     * @param definition The view.
     */
    public ViewBuffer(ViewDefinition definition) {
        this(definition, null, null, null, null);
    }

    /**
     * Creates a view buffer.
     * @param definition The view.
     * @param colorBuffer The color buffer, or null to create one of the view size.
     * @param depthBuffer The depth buffer, or null to create one of the view size.
     * @param viewSurface The object surface, or null to keep no objects.
     * @param layerViewBuffer The layer buffer, or null to create one when first asked.
     */
    public ViewBuffer(ViewDefinition definition, ColorBuffer colorBuffer, DepthBuffer depthBuffer,
        ViewSurface viewSurface, ViewBuffer layerViewBuffer) {
        int w = definition.getViewWidth(), h = definition.getViewHeight();
        this.definition = definition;
        this.colorBuffer = colorBuffer != null ? colorBuffer : new ColorBuffer(new int[w * h], w, h);
        this.depthBuffer = depthBuffer != null ? depthBuffer : new DepthBuffer(new float[w * h], w, h);
        this.viewSurface = viewSurface;
        this.layerViewBuffer = layerViewBuffer;
    }

    /** @return The view. */
    public ViewDefinition getDefinition() {
        return definition;
    }

    /** @return The projection of the view. */
    public ViewProjection getProjection() {
        return definition.getProjection();
    }

    /** @return The color buffer. */
    public ColorBuffer getColorBuffer() {
        return colorBuffer;
    }

    /** @return The depth buffer. */
    public DepthBuffer getDepthBuffer() {
        return depthBuffer;
    }

    /** @return The object surface, or null. */
    public ViewSurface getViewSurface() {
        return viewSurface;
    }

    /** @return The hotspots registered while rendering into this buffer. */
    public DisplayHotspotList getHotspotList() {
        return hotspotList;
    }

    /** @return The layer buffer, of the same view and size, created when first asked. */
    public synchronized ViewBuffer getLayerViewBuffer() {
        if (layerViewBuffer == null) {
            layerViewBuffer = new ViewBuffer(definition);
        }
        return layerViewBuffer;
    }

    /** @return The color buffer of the layer buffer. */
    public ColorBuffer getLayerColorBuffer() {
        return getLayerViewBuffer().getColorBuffer();
    }

    /** @return The depth buffer of the layer buffer. */
    public DepthBuffer getLayerDepthBuffer() {
        return getLayerViewBuffer().getDepthBuffer();
    }

    /**
     * Composes another buffer of the same size into this one: each pixel drawn there (with a
     * depth) that is nearer than what was drawn here is blended in with its own alpha times the
     * opacity, and its depth kept.
     * @param other The buffer (such as the layer buffer).
     * @param opacity The opacity of the other buffer, from 0.0 (invisible) to 1.0 (opaque).
     */
    public void add(ViewBuffer other, double opacity) {
        ColorBuffer src = other.colorBuffer;
        DepthBuffer srcDepth = other.depthBuffer;
        if (src.getWidth() != colorBuffer.getWidth() || src.getHeight() != colorBuffer.getHeight()) {
            throw new IllegalArgumentException("ViewBuffer : Cannot add a " + src.getWidth() + "x" + src.getHeight() + " buffer to a "
                + colorBuffer.getWidth() + "x" + colorBuffer.getHeight() + " buffer");
        }
        double a = Math.max(0.0, Math.min(1.0, opacity));
        int ox = colorBuffer.getOffsetX(), oy = colorBuffer.getOffsetY();
        for (int y = oy; y < oy + colorBuffer.getHeight(); y++) {
            for (int x = ox; x < ox + colorBuffer.getWidth(); x++) {
                double d = srcDepth.getDepth(x, y);
                if (d <= 0.0 || !depthBuffer.addDepth(x, y, d)) {
                    continue;
                }
                int argb = src.getColor(x, y);
                double sa = a * ((argb >>> 24) / 255.0);
                int dst = colorBuffer.getColor(x, y);
                int r = (int) Math.round(((argb >> 16) & 0xFF) * sa + ((dst >> 16) & 0xFF) * (1.0 - sa));
                int g = (int) Math.round(((argb >> 8) & 0xFF) * sa + ((dst >> 8) & 0xFF) * (1.0 - sa));
                int b = (int) Math.round((argb & 0xFF) * sa + (dst & 0xFF) * (1.0 - sa));
                int na = (int) Math.round(255.0 * (sa + ((dst >>> 24) / 255.0) * (1.0 - sa)));
                colorBuffer.setColor(x, y, (na << 24) | (r << 16) | (g << 8) | b);
            }
        }
    }

    /**
     * Checks whether the buffers fit a view.
     * @param view The view.
     * @return True if the view has the buffer size.
     */
    public boolean hasSize(ViewDefinition view) {
        return view.getViewWidth() == colorBuffer.getWidth() && view.getViewHeight() == colorBuffer.getHeight()
            && view.getViewWidth() == depthBuffer.getWidth() && view.getViewHeight() == depthBuffer.getHeight();
    }

    /**
     * Starts rendering a new view of the same size into the buffers.
     * @param view The view.
     * @param clear True to clear the buffers: colors to the view background (or transparent
     * when it has none or does not fill it), depths, objects and hotspots to nothing.
     */
    public synchronized void startRendering(ViewDefinition view, boolean clear) {
        if (!hasSize(view)) {
            throw new IllegalArgumentException("ViewBuffer : View " + view.getViewWidth() + "x" + view.getViewHeight()
                + " does not fit buffer " + colorBuffer.getWidth() + "x" + colorBuffer.getHeight());
        }
        definition = view;
        if (clear) {
            boolean fill = view.getFillBackground() && view.getBackground() != null;
            colorBuffer.fill(fill ? view.getBackground().getRGB() : 0);
            depthBuffer.fill(0.0);
            if (viewSurface != null) {
                viewSurface.clear();
            }
            hotspotList.clear();
        }
        if (layerViewBuffer != null) {
            layerViewBuffer.startRendering(view, true);
        }
    }
}
