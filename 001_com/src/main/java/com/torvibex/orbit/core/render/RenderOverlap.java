package com.torvibex.orbit.core.render;

import com.torvibex.orbit.core.coordinate.transform.CoordinateTransform;
import com.torvibex.orbit.core.dataset.DataSet;
import com.torvibex.orbit.core.legend.LegendSetup;
import com.torvibex.orbit.core.model.definition.ModelDefinition;
import com.torvibex.orbit.core.object.SpatialInformationObject;
import com.torvibex.orbit.core.object.spatial.SpatialBounds;

/**
 * Tells whether the rendering of an object of a 2D view may show in an area: its bounds in the
 * view, widened by how far its renderer draws beyond the geometry, overlap the area.
 */
public final class RenderOverlap {

    private final RenderManager renderManager;
    private final SpatialBounds area;
    private final double margin;
    private final boolean unknownExtent;

    /**
     * @param renderManager The render manager (gives the transform from the dataset to the view).
     * @param view A 2D view with a system area.
     * @param area The area in view coordinates, or null for the view itself.
     * @param dataSet The dataset of the objects.
     * @param model The model of the objects.
     * @param legendSetup The legend setup drawing the objects.
     */
    public RenderOverlap(RenderManager renderManager, ViewDefinition view, SpatialBounds area, DataSet dataSet,
        ModelDefinition model, LegendSetup legendSetup) {
        this.renderManager = renderManager;
        this.area = area != null ? area : view.getWorkSet().getSpatialBounds();
        RenderExtent extent = new RenderExtent();
        legendSetup.getRenderer().addRenderExtent(renderManager, extent);
        this.unknownExtent = extent.isUnknown();
        this.margin = extent.getSystemExtent(view);
    }

    /**
     * @param object An object.
     * @return True if its rendering may show in the area (always true when the renderer draws an
     * unknown distance beyond the geometry).
     */
    public boolean hasOverlap(SpatialInformationObject object) {
        if (unknownExtent) {
            return true;
        }
        SpatialBounds bounds = object.getSpatialObjectBounds();
        if (bounds == null || !bounds.isValid()) {
            return false;
        }
        CoordinateTransform ct = renderManager.getCurrentCoordinateTransform();
        if (ct != null) {
            bounds = bounds.transformTo(ct, false);
        }
        SpatialBounds widened = new SpatialBounds();
        widened.addXY(bounds.getMinX() - margin, bounds.getMinY() - margin);
        widened.addXY(bounds.getMaxX() + margin, bounds.getMaxY() + margin);
        return widened.hasOverlap2D(area);
    }
}
