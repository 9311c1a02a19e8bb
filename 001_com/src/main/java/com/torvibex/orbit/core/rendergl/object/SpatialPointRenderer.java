package com.torvibex.orbit.core.rendergl.object;

import com.torvibex.orbit.core.geom.OPoint3D;
import com.torvibex.orbit.core.geom.Range;
import com.torvibex.orbit.core.geom.Transform3D;
import com.torvibex.orbit.core.render.ViewDefinition;
import com.torvibex.orbit.core.rendergl.DataBlock;
import com.torvibex.orbit.core.rendergl.FrameDefinition;
import com.torvibex.orbit.core.rendergl.ViewRenderManager;
import com.torvibex.orbit.core.rendergl.graphics.GLGraphics;
import com.torvibex.orbit.core.rendergl.graphics.GLTexture;
import com.torvibex.orbit.core.rendergl.layer.ObjectBlock;
import com.torvibex.orbit.core.rendergl.layer.ObjectFormat;
import com.torvibex.orbit.core.rendergl.layer.ObjectPool;
import com.torvibex.orbit.core.rendergl.layer.RenderRequest;

import java.awt.AlphaComposite;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.nio.ByteBuffer;

/**
 * Draws object pools of points as symbols taken from a symbol texture: a grid of square cells,
 * row by row, as VectorRendering.createSymbolImage draws it.
 */
public final class SpatialPointRenderer {

    /** The symbol texture, or null to use the texture bound to unit 0. */
    private final GLTexture symbolTexture;
    /** Whether the symbol size is in meters at the point (else pixels). */
    private final boolean sizeInMeters;
    /** The frame time of the last prepared frame. */
    private double frameTime;

    /**
     * Create a renderer.
     * @param symbolTexture The symbol texture, or null to use the texture bound to unit 0
     * @param sizeInMeters Whether the symbol size is in meters at the point (else pixels)
     */
    public SpatialPointRenderer(GLTexture symbolTexture, boolean sizeInMeters) {
        this.symbolTexture = symbolTexture;
        this.sizeInMeters = sizeInMeters;
    }

    /**
     * Prepare a frame: its time marks the blocks drawn in it.
     */
    public void prepareToRender(FrameDefinition frameDefinition, GLGraphics g, ViewRenderManager viewRenderManager, RenderRequest request) {
        this.frameTime = frameDefinition.frameTime;
    }

    /**
     * Forget the frame of a graphics context that is dropped.
     */
    public void resetGL(GLGraphics g) {
        this.frameTime = 0.0;
    }

    /**
     * Draw the points of a pool.
     * @param g The graphics
     * @param viewRenderManager The render manager
     * @param pool The pool (points with a symbol index)
     * @param zMode 0 own Z, 2 the view's default Z, 3 the default Z plus zValue
     * @param zValue The Z offset of z-mode 3
     * @param view The view
     * @param objectNearFar The depth range of the frame
     * @param placement An extra placement of the pool coordinates, or null
     * @param symbolSize The symbol size
     * @param cellSize The cell size of the symbol texture
     * @param border The border inside each cell
     * @param symbolCount The number of symbols in the texture
     * @param firstSymbol The index of the first symbol in the texture
     * @param opacity The opacity (1 opaque)
     * @param symbolIndex The symbol of all points, or -1 for the index of each point
     * @param viewDepth The maximum distance from the view origin, 0 or less for none
     */
    public void renderObjectPool(GLGraphics g, ViewRenderManager viewRenderManager, ObjectPool pool, int zMode, double zValue, ViewDefinition view, Range objectNearFar, Transform3D placement,
                                 int symbolSize, int cellSize, int border, int symbolCount, int firstSymbol, double opacity, int symbolIndex, double viewDepth) {
        int format = pool.getPackingFormat();
        if (!ObjectFormat.isObjectType(format, ObjectFormat.TYPE_POINT))
            return;
        GLTexture texture = (symbolTexture != null) ? symbolTexture : g.getBoundTexture(0);
        if (texture == null || texture.isClosed())
            return;
        BufferedImage atlas = texture.getImage();
        int columns = Math.max(1, atlas.getWidth() / cellSize);
        int objectSize = ObjectFormat.getObjectSize(format);
        boolean hasSymbol = ObjectFormat.hasAttribute(format, ObjectFormat.ATTR_SYMBOL_INDEX);
        PoolProjection projection = new PoolProjection(pool, view, zMode, zValue, placement, viewDepth);
        OPoint3D world = OPoint3D.create();
        OPoint3D pixel = OPoint3D.create();
        OPoint3D origin = view.getProjection().getOrigin();
        Graphics2D canvas = (Graphics2D)g.getCanvas().create();
        canvas.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        canvas.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, (float)Math.max(0.0, Math.min(1.0, opacity))));
        try {
            for (DataBlock dataBlock : pool.listDataBlocks()) {
                ObjectBlock block = (ObjectBlock)dataBlock;
                if (block.isClosed())
                    continue;
                block.setAccessTime(Math.max(frameTime, viewRenderManager.getFrameTime()));
                ByteBuffer data = GLGraphics.toNioBuffer(block.getBlockData());
                for (int o = 0; o < block.getObjectCount(); o++) {
                    int base = o * objectSize;
                    if (!projection.project(data.getFloat(base), data.getFloat(base + 4), data.getFloat(base + 8), world, pixel))
                        continue;
                    int symbol = (symbolIndex >= 0 || !hasSymbol) ? Math.max(0, symbolIndex) : (int)data.getFloat(base + 12);
                    int cell = symbol - firstSymbol;
                    if (cell < 0 || cell >= symbolCount)
                        continue;
                    double size = symbolSize;
                    // A size in meters is scaled by the pixel size at the point's distance.
                    if (sizeInMeters)
                        size = symbolSize / Math.max(1e-9, view.getProjection().getRaster().getPixelSizeAtDistance(world.getDistance(origin)));
                    int half = (int)Math.round(size / 2.0);
                    int sx = (cell % columns) * cellSize + border, sy = (cell / columns) * cellSize + border;
                    int px = (int)Math.round(pixel.getX()), py = (int)Math.round(pixel.getY());
                    canvas.drawImage(atlas, px - half, py - half, px + half, py + half,
                        sx, sy, sx + cellSize - 2 * border, sy + cellSize - 2 * border, null);
                }
            }
        }
        finally {
            canvas.dispose();
        }
    }
}
