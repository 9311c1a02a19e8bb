package com.torvibex.orbit.core.render.symbol.dataset;

import com.torvibex.orbit.core.dataset.DataSetUnit;
import com.torvibex.orbit.core.legend.Legend;
import com.torvibex.orbit.core.model.Model;
import com.torvibex.orbit.core.object.spatial.SpatialBounds;
import com.torvibex.orbit.core.render.RenderManager;
import com.torvibex.orbit.core.render.ViewDefinition;
import com.torvibex.orbit.core.render.graphics.ViewGraphics;
import com.torvibex.orbit.core.render.layer.DataSetLayer;
import com.torvibex.orbit.core.render.layer.LayerList;
import com.torvibex.orbit.core.render.symbol.Symbol;

import java.awt.Color;
import java.awt.geom.AffineTransform;
import java.util.HashMap;
import java.util.Properties;

/**
 * A symbol drawing the objects of small models with their legend, fitted in the symbol.
 */
public final class DataSetSymbol extends Symbol {

    /** The raster size the models are drawn on, in pixels of symbol units. */
    private static final int RASTER_SIZE = 100;

    private final Model[] models;
    private final Legend legend;

    /**
     * @param name The name.
     * @param models The models drawn.
     * @param legend Their legend.
     * @param properties The properties of the symbol (may be null).
     */
    public DataSetSymbol(String name, Model[] models, Legend legend, Properties properties) {
        super(name, "DATASET", properties);
        this.models = models.clone();
        this.legend = legend;
    }

    @Override
    public void render(ViewGraphics graphics, Color outlineColor, Color fillColor, HashMap<String, Object> hints) throws Exception {
        SpatialBounds bounds = new SpatialBounds();
        for (Model m : models) {
            SpatialBounds b = m.getBounds();
            if (b != null && b.isValid()) {
                bounds.add(b);
            }
        }
        if (!bounds.isValid()) {
            return;
        }
        ViewDefinition view = new ViewDefinition(RASTER_SIZE, RASTER_SIZE, 0, ViewDefinition.DEFAULT_RESOLUTION);
        view.setBoxSystemArea(bounds.getMinX(), bounds.getMinY(), bounds.getMaxX(), bounds.getMaxY(), 0.0);
        // Raster pixels to symbol units: centered, one unit wide, y up
        AffineTransform previous = graphics.getTransform();
        AffineTransform device = new AffineTransform(previous);
        device.scale(1.0 / RASTER_SIZE, -1.0 / RASTER_SIZE);
        device.translate(-0.5 * RASTER_SIZE, -0.5 * RASTER_SIZE);
        view.setDeviceTransform(device);
        DataSetUnit unit = DataSetUnit.fromName(getName(), models, legend);
        LayerList layers = new LayerList();
        layers.add(new DataSetLayer(getName()));
        try {
            RenderManager.createForView(view).render(unit, layers, graphics);
        } finally {
            graphics.setTransform(previous);
        }
    }
}
