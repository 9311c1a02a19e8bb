package com.torvibex.orbit.core.rendergl.object;

import com.torvibex.orbit.core.geom.OPoint3D;
import com.torvibex.orbit.core.geom.Range;
import com.torvibex.orbit.core.geom.Transform3D;
import com.torvibex.orbit.core.render.ViewDefinition;
import com.torvibex.orbit.core.render.modifier.ModifierSet;
import com.torvibex.orbit.core.rendergl.DataBlock;
import com.torvibex.orbit.core.rendergl.FrameDefinition;
import com.torvibex.orbit.core.rendergl.ViewRenderManager;
import com.torvibex.orbit.core.rendergl.graphics.GLGraphics;
import com.torvibex.orbit.core.rendergl.layer.ObjectBlock;
import com.torvibex.orbit.core.rendergl.layer.ObjectFormat;
import com.torvibex.orbit.core.rendergl.layer.ObjectPool;
import com.torvibex.orbit.core.rendergl.layer.RenderRequest;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.Line2D;
import java.awt.geom.Path2D;
import java.nio.ByteBuffer;
import java.util.ArrayList;

/**
 * Draws object pools of triangles: filled triangles, or outlines (pools whose vertices carry side
 * normals, two triangles per segment) as lines of a width. A vertex color with alpha 0 takes the
 * render color; with height rendering the colors go from color0 at the lowest to color1 at the
 * highest Z.
 */
public final class SpatialTriangleRenderer {

    /** Draw triangle edges instead of filling. */
    private final boolean wireframe;
    /** The identifiers of the blocks not drawn. */
    private final ArrayList<Integer> hiddenBlocks;
    /** The legend modifiers of the renderer. */
    private final ModifierSet modifiers;
    private Color heightColor0;
    private Color heightColor1;
    private double heightMin;
    private double heightMax;
    /** The frame time of the last prepared frame. */
    private double frameTime;

    /**
     * Create a renderer.
     * @param wireframe Draw triangle edges instead of filling
     * @param hiddenBlocks The identifiers of the blocks not drawn
     * @param modifiers The legend modifiers
     */
    public SpatialTriangleRenderer(boolean wireframe, ArrayList<Integer> hiddenBlocks, ModifierSet modifiers) {
        this.wireframe = wireframe;
        this.hiddenBlocks = hiddenBlocks;
        this.modifiers = modifiers;
    }

    /**
     * Get the legend modifiers.
     */
    public ModifierSet getModifierSet() {
        return modifiers;
    }

    /**
     * Color the triangles by height, from color0 at the lowest to color1 at the highest Z.
     */
    public void setHeightRendering(Color color0, Color color1) {
        this.heightColor0 = color0;
        this.heightColor1 = color1;
    }

    /**
     * Check if triangles are colored by height.
     */
    public boolean hasHeightRendering() {
        return heightColor0 != null && heightColor1 != null;
    }

    /**
     * Set the Z range of height rendering.
     */
    public void setHeightRange(double min, double max) {
        this.heightMin = min;
        this.heightMax = max;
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

    private Color heightColor(double z, Color renderColor) {
        double t = (heightMax > heightMin) ? (z - heightMin) / (heightMax - heightMin) : 0.5;
        t = Math.max(0.0, Math.min(1.0, t));
        return new Color(
            (int)Math.round(heightColor0.getRed() + t * (heightColor1.getRed() - heightColor0.getRed())),
            (int)Math.round(heightColor0.getGreen() + t * (heightColor1.getGreen() - heightColor0.getGreen())),
            (int)Math.round(heightColor0.getBlue() + t * (heightColor1.getBlue() - heightColor0.getBlue())),
            renderColor.getAlpha());
    }

    /**
     * Draw the triangles of a pool.
     * @param g The graphics
     * @param viewRenderManager The render manager
     * @param pool The pool
     * @param zMode 0 own Z, 2 the view's default Z, 3 the default Z plus zValue
     * @param zValue The Z offset of z-mode 3
     * @param view The view
     * @param objectNearFar The depth range of the frame
     * @param placement An extra placement of the pool coordinates, or null
     * @param color The render color
     * @param lineWidth The width of outlines
     * @param mustScale Whether the width is in display points (else pixels)
     * @param viewDepth The maximum distance from the view origin, 0 or less for none
     */
    public void renderObjectPool(GLGraphics g, ViewRenderManager viewRenderManager, ObjectPool pool, int zMode, double zValue, ViewDefinition view, Range objectNearFar, Transform3D placement, Color color, double lineWidth, boolean mustScale, double viewDepth) {
        int format = pool.getPackingFormat();
        if (!ObjectFormat.isObjectType(format, ObjectFormat.TYPE_TRIANGLE))
            return;
        if (color == null)
            color = Color.WHITE;
        boolean isLine = ObjectFormat.hasAttribute(format, ObjectFormat.ATTR_POS_NORMAL);
        boolean hasColor = ObjectFormat.hasAttribute(format, ObjectFormat.ATTR_COLOR_RGBA);
        int vertexSize = ObjectFormat.getVertexSize(format);
        int objectSize = ObjectFormat.getObjectSize(format);
        int colorOffset = vertexSize - 4;
        float width = (float)((lineWidth > 0.0 ? lineWidth : 1.0) * (mustScale ? 96.0 / 72.0 : 1.0));
        PoolProjection projection = new PoolProjection(pool, view, zMode, zValue, placement, viewDepth);
        Graphics2D canvas = (Graphics2D)g.getCanvas().create();
        // Filled triangles are drawn without antialiasing, so shared edges leave no seams.
        canvas.setRenderingHint(RenderingHints.KEY_ANTIALIASING, isLine ? RenderingHints.VALUE_ANTIALIAS_ON : RenderingHints.VALUE_ANTIALIAS_OFF);
        canvas.setStroke(new BasicStroke(width, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
        OPoint3D[] world = {OPoint3D.create(), OPoint3D.create(), OPoint3D.create()};
        OPoint3D[] pixel = {OPoint3D.create(), OPoint3D.create(), OPoint3D.create()};
        try {
            for (DataBlock dataBlock : pool.listDataBlocks()) {
                ObjectBlock block = (ObjectBlock)dataBlock;
                if (block.isClosed() || (hiddenBlocks != null && hiddenBlocks.contains(block.getId())))
                    continue;
                block.setAccessTime(Math.max(frameTime, viewRenderManager.getFrameTime()));
                ByteBuffer data = GLGraphics.toNioBuffer(block.getBlockData());
                for (int o = 0; o < block.getObjectCount(); o++) {
                    // Outline quads are two triangles: the first one holds the segment.
                    if (isLine && (o & 1) == 1)
                        continue;
                    int base = o * objectSize;
                    boolean visible = true;
                    for (int k = 0; k < 3; k++) {
                        int v = base + k * vertexSize;
                        visible &= projection.project(data.getFloat(v), data.getFloat(v + 4), data.getFloat(v + 8), world[k], pixel[k]);
                    }
                    if (!visible)
                        continue;
                    Color c = color;
                    if (hasColor) {
                        int ci = base + colorOffset;
                        int a = data.get(ci + 3) & 0xFF;
                        if (a != 0)
                            c = new Color(data.get(ci) & 0xFF, data.get(ci + 1) & 0xFF, data.get(ci + 2) & 0xFF, color.getAlpha());
                    }
                    if (hasHeightRendering())
                        c = heightColor((world[0].getZ() + world[1].getZ() + world[2].getZ()) / 3.0, color);
                    canvas.setColor(c);
                    if (isLine) {
                        canvas.draw(new Line2D.Double(pixel[0].getX(), pixel[0].getY(), pixel[1].getX(), pixel[1].getY()));
                        continue;
                    }
                    Path2D.Double triangle = new Path2D.Double();
                    triangle.moveTo(pixel[0].getX(), pixel[0].getY());
                    triangle.lineTo(pixel[1].getX(), pixel[1].getY());
                    triangle.lineTo(pixel[2].getX(), pixel[2].getY());
                    triangle.closePath();
                    if (wireframe)
                        canvas.draw(triangle);
                    else
                        canvas.fill(triangle);
                }
            }
        }
        finally {
            canvas.dispose();
        }
    }
}
