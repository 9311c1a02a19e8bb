package com.torvibex.orbit.core.rendergl.object;

import com.torvibex.orbit.core.dataset.DataSet;
import com.torvibex.orbit.core.geom.OPoint3D;
import com.torvibex.orbit.core.geom.Transform3D;
import com.torvibex.orbit.core.model.Model;
import com.torvibex.orbit.core.model.ModelMerger;
import com.torvibex.orbit.core.object.spatial.CRSSpatialBounds;
import com.torvibex.orbit.core.object.spatial.SpatialBounds;
import com.torvibex.orbit.core.render.ViewDefinition;
import com.torvibex.orbit.core.render.modifier.Modifier;
import com.torvibex.orbit.core.render.modifier.ModifierSet;
import com.torvibex.orbit.core.rendergl.FrameDefinition;
import com.torvibex.orbit.core.rendergl.ViewRenderManager;
import com.torvibex.orbit.core.rendergl.graphics.GLGraphics;
import com.torvibex.orbit.core.rendergl.layer.ObjectPool;
import com.torvibex.orbit.core.rendergl.layer.RenderRequest;
import com.torvibex.orbit.core.rendergl.layer.ViewLayer;
import com.torvibex.tool.Colors;
import com.torvibex.tool.Numbers;
import com.torvibex.tool.message.Message;

import java.awt.Color;

/**
 * A layer drawing one model of a data set with the object renderers. The model is read on the
 * first frame and its render objects are built then; a hidden layer drops them.
 */
abstract class SpatialModelLayer extends ViewLayer {

    private final String resourcePath;
    private final DataSet dataSet;
    private final long modelId;
    private final ModifierSet modifiers;
    private Model model;
    private String crs;
    private OPoint3D origin;

    SpatialModelLayer(String resourcePath, DataSet dataSet, long modelId, ModifierSet modifiers) {
        this.resourcePath = resourcePath;
        this.dataSet = dataSet;
        this.modelId = modelId;
        this.modifiers = (modifiers != null) ? modifiers : new ModifierSet();
    }

    /** Get the model identifier. */
    public final long getModelId() {
        return modelId;
    }

    @Override
    public final String getResourceName() {
        return resourcePath;
    }

    @Override
    public final CRSSpatialBounds getDataBounds() {
        try {
            return new CRSSpatialBounds(dataSet.getDataSetDescription().getCRS(), dataSet.getBounds());
        }
        catch (Exception e) {
            // Unreadable bounds are empty, which nothing draws.
            Message.printError("SpatialModelLayer", e, "Error while reading the bounds of '" + resourcePath + "'");
            return new CRSSpatialBounds("4326", new SpatialBounds());
        }
    }

    /** Get a color modifier value, or a default. */
    final Color getColor(String name, Color defaultColor) {
        Modifier modifier = modifiers.find(name, null);
        return (modifier == null) ? defaultColor : Colors.parseColor(modifier.getRawDefaultValue(), defaultColor);
    }

    /** Get a number modifier value, or a default. */
    final double getNumber(String name, double defaultValue) {
        Modifier modifier = modifiers.find(name, null);
        return (modifier == null) ? defaultValue : Numbers.getDouble(modifier.getRawDefaultValue(), defaultValue);
    }

    /** Get the modifier set. */
    final ModifierSet getModifiers() {
        return modifiers;
    }

    /** Build the render objects of the model, in a CRS, relative to an origin. */
    abstract void buildObjects(Model model, String crs, OPoint3D origin) throws Exception;

    /** Check if the render objects are built. */
    abstract boolean hasObjects();

    /** Drop the render objects. */
    abstract void dropObjects();

    /** Draw the render objects. */
    abstract void drawObjects(GLGraphics g, ViewRenderManager viewRenderManager, RenderRequest request);

    @Override
    public final RenderRequest prepareToRender(FrameDefinition frameDefinition, GLGraphics g, ViewRenderManager viewRenderManager, ViewDefinition view, Transform3D parentTransform) {
        RenderRequest request = new RenderRequest();
        request.view = view;
        request.placementTransform = parentTransform;
        if (!isVisible())
            return request;
        try {
            if (model == null) {
                model = ModelMerger.createModel(dataSet, modelId);
                crs = dataSet.getDataSetDescription().getCRS();
                SpatialBounds bounds = dataSet.getBounds();
                origin = OPoint3D.fromCoordinate(bounds.getCenter3D(), false);
            }
            if (!hasObjects())
                buildObjects(model, crs, origin);
            // Models without height are drawn at the view's default Z.
            request.zMode = (model.getDefinition().getCoordinateModel().hasComponentZ()) ? 0 : 2;
        }
        catch (Exception e) {
            Message.printError("SpatialModelLayer", e, "Error while reading model " + modelId + " of '" + resourcePath + "'");
        }
        return request;
    }

    @Override
    public final void render3D(GLGraphics g, ViewRenderManager viewRenderManager, RenderRequest request) {
        if (isVisible() && hasObjects())
            drawObjects(g, viewRenderManager, request);
    }

    @Override
    public final void doGarbageCollect(ViewRenderManager viewRenderManager) {
        if (!isVisible() && hasObjects())
            dropObjects();
    }

    /** Close the blocks of a pool. */
    static void clear(ObjectPool pool) {
        if (pool != null)
            pool.clearBlocks();
    }
}
