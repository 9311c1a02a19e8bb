/*
 * Draws the lines of one model as line triangles from a single object pool and renderer. The base
 * layer builds the pool on a visible frame where hasObjects is false, draws it from render3D and
 * drops it once the layer is hidden. Outline.Color and Outline.Width are read on every draw, with
 * red and 1.0 as defaults.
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
 * A layer drawing the lines of a model (Outline.Color, Outline.Width).
 */
public final class SpatialLineLayer extends SpatialModelLayer {

    private final SpatialTriangleRenderer lineRenderer;
    /**
     * Null until built and again after a drop; hasObjects reports whether it is null.
     */
    private ObjectPool lines;

    /**
     * Create a layer.
     * @param resourcePath The resource path
     * @param dataSet The data set
     * @param modelId The model identifier
     * @param modifiers The legend modifiers, or null
     */
    public SpatialLineLayer(String resourcePath, DataSet dataSet, long modelId, ModifierSet modifiers) {
        super(resourcePath, dataSet, modelId, modifiers);
        this.lineRenderer = new SpatialTriangleRenderer(false, new ArrayList<Integer>(), getModifiers());
    }

    @Override
    public DataContentType getDataContentType() {
        return DataContentTypes.VECTOR_LINE;
    }

    @Override
    void buildObjects(Model model, String crs, OPoint3D origin) {
        // Coordinates are relative to the origin the base layer takes from the center of the
        // data-set bounds.
        lines = VectorRendering.createLineTriangles(model, crs, origin, 1.0, null);
    }

    @Override
    boolean hasObjects() {
        return lines != null;
    }

    @Override
    void dropObjects() {
        clear(lines);
        // Closing the blocks and then nulling the pool lets a later visible frame build fresh
        // blocks.
        lines = null;
    }

    @Override
    void drawObjects(GLGraphics g, ViewRenderManager viewRenderManager, RenderRequest request) {
        // The z-mode comes from prepareToRender: 0 for a model with a Z component, 2 to place a
        // flat model at the view's default Z.
        lineRenderer.renderObjectPool(g, viewRenderManager, lines, request.zMode, request.zValue, request.view, request.objectNearFar, request.placementTransform,
            getColor("Outline.Color", Color.RED), getNumber("Outline.Width", 1.0), false, 0.0);
    }
}
