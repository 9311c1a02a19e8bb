/*
 * Draws the points of one model as textured symbols. With a symbol library, each point picks its
 * cell from the library texture by the symbol index stored in the pool. Without one, every point
 * uses a single 32-pixel dot that is drawn once into its own texture. The base layer builds the
 * point pool on a visible frame, draws it through render3D and drops it once the layer is hidden.
 * Colors, size and opacity come from the modifiers on each draw and go to a new
 * SpatialPointRenderer, which draws cells of the texture onto the canvas.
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
import com.torvibex.orbit.core.rendergl.graphics.GLTexture;
import com.torvibex.orbit.core.rendergl.graphics.Textures;
import com.torvibex.orbit.core.rendergl.layer.ObjectPool;
import com.torvibex.orbit.core.rendergl.layer.RenderRequest;
import com.torvibex.orbit.core.rendergl.symbol.SymbolLibrary;
import com.torvibex.orbit.core.rendergl.symbol.SymbolMapper;
import com.torvibex.orbit.core.rendergl.vector.VectorRendering;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;

/**
 * A layer drawing the points of a model as symbols of a library (Symbol.OutlineColor,
 * Symbol.FillColor, Symbol.Size, Symbol.Transparency), or as dots without a library.
 */
public final class SpatialPointLayer extends SpatialModelLayer {

    /** The cell size of the dot texture. */
    private static final int DOT_CELL = 32;

    /**
     * Null selects the dot path in drawObjects; otherwise it supplies the texture, cell size,
     * border and symbol count.
     */
    private final SymbolLibrary library;
    /**
     * Read only in buildObjects; null passes no symbol-name modifier to createPointArray.
     */
    private final SymbolMapper mapper;
    private ObjectPool points;
    /**
     * Built lazily by getDotTexture and cleared by resetGL.
     */
    private GLTexture dotTexture;

    /**
     * Create a layer.
     * @param resourcePath The resource path
     * @param dataSet The data set
     * @param modelId The model identifier
     * @param library The symbol library, or null for dots
     * @param mapper The symbol mapper, or null for the first symbol
     * @param modifiers The legend modifiers, or null
     */
    public SpatialPointLayer(String resourcePath, DataSet dataSet, long modelId, SymbolLibrary library, SymbolMapper mapper, ModifierSet modifiers) {
        super(resourcePath, dataSet, modelId, modifiers);
        this.library = library;
        this.mapper = mapper;
    }

    @Override
    public DataContentType getDataContentType() {
        return DataContentTypes.VECTOR_LINE;
    }

    @Override
    void buildObjects(Model model, String crs, OPoint3D origin) {
        points = VectorRendering.createPointArray(model, crs, origin, (mapper == null) ? null : mapper.getSymbolNameModifier(),
            (library == null) ? null : library.getLibrary());
    }

    @Override
    boolean hasObjects() {
        return points != null;
    }

    @Override
    void dropObjects() {
        clear(points);
        points = null;
    }

    @Override
    public void resetGL(GLGraphics g) {
        // Clearing the reference makes getDotTexture draw and load the dot again for the new
        // graphics context.
        dotTexture = null;
    }

    private GLTexture getDotTexture(GLGraphics g, Color outlineColor, Color fillColor) {
        // The colors are fixed when the image is drawn, so a later change of the color modifiers
        // shows only after resetGL or once the texture is closed.
        if (dotTexture == null || dotTexture.isClosed()) {
            BufferedImage image = new BufferedImage(DOT_CELL, DOT_CELL, BufferedImage.TYPE_INT_ARGB);
            Graphics2D dg = image.createGraphics();
            dg.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            dg.setColor(fillColor);
            // The 2-pixel inset keeps the anti-aliased circle and its outline inside the 32-pixel
            // cell, spanning pixels 2 to 30.
            dg.fillOval(2, 2, DOT_CELL - 4, DOT_CELL - 4);
            dg.setColor(outlineColor);
            dg.drawOval(2, 2, DOT_CELL - 4, DOT_CELL - 4);
            dg.dispose();
            dotTexture = Textures.loadTexture("symbol-dot", g, image, false, true);
        }
        return dotTexture;
    }

    @Override
    void drawObjects(GLGraphics g, ViewRenderManager viewRenderManager, RenderRequest request) {
        Color outlineColor = getColor("Symbol.OutlineColor", Color.WHITE);
        Color fillColor = getColor("Symbol.FillColor", Color.GREEN);
        // Rounded and at least 3 pixels: the default 12.0 gives 12, and 1.4 gives 3.
        int size = Math.max(3, (int)Math.round(getNumber("Symbol.Size", 12.0)));
        // Clamped to 0..1 and passed to the renderer as the opacity, where 1 is opaque.
        double opacity = Math.max(0.0, Math.min(1.0, getNumber("Symbol.Transparency", 1.0)));
        GLTexture texture;
        int cell, border, count;
        if (library != null) {
            texture = library.getTexture(g, outlineColor, fillColor);
            cell = library.getCellSize();
            border = library.getBorder();
            count = library.getSymbolCount();
        }
        else {
            texture = getDotTexture(g, outlineColor, fillColor);
            // With cell 32 and border 0 the renderer sees one column holding one symbol, cell 0.
            cell = DOT_CELL;
            border = 0;
            count = 1;
        }
        // Symbol index 0 sends every dot to cell 0, while -1 with a library makes each point use
        // its own stored index. First symbol 0, sizes in pixels and view depth 0.0 mean that cells
        // count from index 0 and that no distance limit applies.
        new SpatialPointRenderer(texture, false).renderObjectPool(g, viewRenderManager, points, request.zMode, request.zValue, request.view, request.objectNearFar,
            request.placementTransform, size, cell, border, count, 0, opacity, (library == null) ? 0 : -1, 0.0);
    }
}
