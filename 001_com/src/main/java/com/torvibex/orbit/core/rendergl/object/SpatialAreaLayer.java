/*
 * Draws the areas of one model as a filled surface with an outline, each from its own object pool
 * and triangle renderer. The base layer calls buildObjects on a visible frame where hasObjects is
 * false, drawObjects from render3D, and dropObjects once the layer is hidden. Both pools are built
 * and dropped in the same call, so the fill pool alone stands for both. Colors, width and
 * transparency are read from the modifiers on every draw, so a changed value shows on the next
 * frame without a rebuild.
 */
package com.torvibex.orbit.core.rendergl.object;

import com.torvibex.orbit.core.datamodel.DataContentType;
import com.torvibex.orbit.core.datamodel.DataContentTypes;
import com.torvibex.orbit.core.dataset.DataSet;
import com.torvibex.orbit.core.geom.OPoint3D;
import com.torvibex.orbit.core.model.Model;
import com.torvibex.orbit.core.render.modifier.ModifierSet;
import com.torvibex.orbit.core.rendergl.ViewRenderManager;
import com.torvibex.orbit.core.rendergl.graphics.GLGraphics;
import com.torvibex.orbit.core.rendergl.layer.ObjectPool;
import com.torvibex.orbit.core.rendergl.layer.RenderRequest;
import com.torvibex.orbit.core.rendergl.vector.VectorRendering;

import java.awt.Color;
import java.util.ArrayList;

/**
 * A layer drawing the areas of a model: fill (Fill.Color, Fill.Transparency) and outline
 * (Outline.Color, Outline.Width).
 */
public final class SpatialAreaLayer extends SpatialModelLayer {

    private final SpatialTriangleRenderer fillRenderer;
    private final SpatialTriangleRenderer lineRenderer;
    /**
     * Null until built and again after a drop; it is set in the same call as outline, which
     * hasObjects relies on.
     */
    private ObjectPool fill;
    private ObjectPool outline;

    /**
     * Create a layer.
     * @param resourcePath The resource path
     * @param dataSet The data set
     * @param modelId The model identifier
     * @param modifiers The legend modifiers, or null
     */
    public SpatialAreaLayer(String resourcePath, DataSet dataSet, long modelId, ModifierSet modifiers) {
        super(resourcePath, dataSet, modelId, modifiers);
        this.fillRenderer = new SpatialTriangleRenderer(false, new ArrayList<Integer>(), getModifiers());
        this.lineRenderer = new SpatialTriangleRenderer(false, new ArrayList<Integer>(), getModifiers());
    }

    @Override
    public DataContentType getDataContentType() {
        return DataContentTypes.VECTOR_AREA;
    }

    @Override
    void buildObjects(Model model, String crs, OPoint3D origin) {
        // Coordinates are relative to the origin the base layer takes from the center of the
        // data-set bounds.
        fill = VectorRendering.createFillTriangles(model, crs, origin, false, null);
        outline = VectorRendering.createLineTriangles(model, crs, origin, 1.0, null);
    }

    @Override
    boolean hasObjects() {
        return fill != null;
    }

    @Override
    void dropObjects() {
        // clear ignores a null pool, so dropping works even if building failed partway.
        clear(fill);
        clear(outline);
        // Nulling both pools makes hasObjects false, so the next visible frame rebuilds them.
        fill = null;
        outline = null;
    }

    @Override
    void drawObjects(GLGraphics g, ViewRenderManager viewRenderManager, RenderRequest request) {
        Color fillColor = getColor("Fill.Color", Color.GREEN);
        // Clamped to 0..1 and used as alpha: the default 1.0 gives 255 (opaque), 0.5 gives
        // (int)127.5 = 127, and 0 hides the fill.
        double transparency = Math.max(0.0, Math.min(1.0, getNumber("Fill.Transparency", 1.0)));
        fillColor = new Color(fillColor.getRed(), fillColor.getGreen(), fillColor.getBlue(), (int)(transparency * 255.0));
        // Both pools share the z-mode, near-far range and placement that prepareToRender put into
        // the request.
        fillRenderer.renderObjectPool(g, viewRenderManager, fill, request.zMode, request.zValue, request.view, request.objectNearFar, request.placementTransform, fillColor, 0.0, false, 0.0);
        lineRenderer.renderObjectPool(g, viewRenderManager, outline, request.zMode, request.zValue, request.view, request.objectNearFar, request.placementTransform,
            getColor("Outline.Color", Color.RED), getNumber("Outline.Width", 1.0), false, 0.0);
    }
}
