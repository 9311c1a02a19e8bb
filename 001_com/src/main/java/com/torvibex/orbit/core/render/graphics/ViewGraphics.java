package com.torvibex.orbit.core.render.graphics;

import com.torvibex.orbit.core.object.DataSetObject;
import com.torvibex.orbit.core.object.surface.FixedDistance;
import com.torvibex.orbit.core.render.RenderObject;
import com.torvibex.orbit.core.render.buffer.ColorBuffer;
import com.torvibex.orbit.core.render.buffer.DepthBuffer;
import com.torvibex.orbit.core.render.buffer.ViewBuffer;
import com.torvibex.orbit.core.render.buffer.ViewSurface;

import java.awt.Color;
import java.awt.Composite;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.font.TextLayout;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;

/**
 * The target styles draw into: a Java2D graphics, an image, or the buffers of a view. Drawing
 * into a view buffer keeps depths (squared distances to the viewer) for pixels, and records the
 * object drawn at a pixel when the buffer has an object surface. Object graphics draw an object
 * at a fixed depth, tested against the depth buffer when released.
 */
public final class ViewGraphics {

    private final Graphics2D graphics;
    private final boolean ownsGraphics;
    private final BufferedImage viewImage;
    private final ViewBuffer viewBuffer;

    // Object graphics: the parent, the object drawn, its depth and its layer image
    private final ViewGraphics parent;
    private final RenderObject object;
    private final double objectDepth;
    private final BufferedImage layerImage;

    /**
     * Draws through a Java2D graphics (not disposed by this object).
     * @param graphics The graphics.
     */
    public ViewGraphics(Graphics2D graphics) {
        this(graphics, false, null, null, null, null, 0.0, null);
    }

    /**
     * Draws into an image.
     * @param image The image.
     */
    public ViewGraphics(BufferedImage image) {
        this(image.createGraphics(), true, image, null, null, null, 0.0, null);
    }

    /**
     * Draws into the buffers of a view.
     * @param viewBuffer The view buffer.
     */
    public ViewGraphics(ViewBuffer viewBuffer) {
        this(viewBuffer.getColorBuffer().getImageARGB().createGraphics(), true, null, viewBuffer, null, null, 0.0, null);
    }

    private ViewGraphics(Graphics2D graphics, boolean ownsGraphics, BufferedImage viewImage, ViewBuffer viewBuffer,
        ViewGraphics parent, RenderObject object, double objectDepth, BufferedImage layerImage) {
        this.graphics = graphics;
        this.ownsGraphics = ownsGraphics;
        this.viewImage = viewImage;
        this.viewBuffer = viewBuffer;
        this.parent = parent;
        this.object = object;
        this.objectDepth = objectDepth;
        this.layerImage = layerImage;
    }

    // ***************************************************************************
    // Target

    /** @return The view buffer drawn into, or null. */
    public ViewBuffer getViewBuffer() {
        return viewBuffer;
    }

    /** @return The image drawn into, or null. */
    public BufferedImage getViewImage() {
        return viewImage;
    }

    /** @return The Java2D graphics drawn through. */
    public Graphics2D peekGraphics2D() {
        return graphics;
    }

    /** @return A description of the target, for messages. */
    public String getTypeDescription() {
        if (viewBuffer != null) {
            return "view buffer";
        } else if (viewImage != null) {
            return "image " + viewImage.getWidth() + "x" + viewImage.getHeight();
        }
        return "graphics " + graphics.getClass().getName();
    }

    // ***************************************************************************
    // Graphics state

    /** @param color The color to draw with. */
    public void setColor(Color color) {
        graphics.setColor(color);
    }

    /** @return The color drawn with. */
    public Color getColor() {
        return graphics.getColor();
    }

    /** @param paint The paint to fill with. */
    public void setPaint(Paint paint) {
        graphics.setPaint(paint);
    }

    /** @param stroke The stroke to draw lines with. */
    public void setStroke(Stroke stroke) {
        graphics.setStroke(stroke);
    }

    /** @return The stroke. */
    public Stroke getStroke() {
        return graphics.getStroke();
    }

    /** @param font The font to draw text with. */
    public void setFont(Font font) {
        graphics.setFont(font);
    }

    /** @param composite How drawings combine with what was drawn before. */
    public void setComposite(Composite composite) {
        graphics.setComposite(composite);
    }

    /** @return The composite. */
    public Composite getComposite() {
        return graphics.getComposite();
    }

    /** @param transform The transform from user to device coordinates. */
    public void setTransform(AffineTransform transform) {
        graphics.setTransform(transform);
    }

    /** @return A copy of the transform from user to device coordinates. */
    public AffineTransform getTransform() {
        return graphics.getTransform();
    }

    /**
     * @param key The rendering hint.
     * @param value Its value.
     */
    public void setRenderingHint(RenderingHints.Key key, Object value) {
        graphics.setRenderingHint(key, value);
    }

    // ***************************************************************************
    // Drawing

    /** @param shape The outline to draw, in user coordinates. */
    public void drawShape(Shape shape) {
        graphics.draw(shape);
    }

    /** @param shape The area to fill, in user coordinates. */
    public void fillShape(Shape shape) {
        graphics.fill(shape);
    }

    /**
     * Draws text.
     * @param ro The object the text belongs to (may be null).
     * @param x The x of the baseline start, in user coordinates.
     * @param y The y of the baseline start, in user coordinates.
     * @param depth The depth of the text (0 for none).
     * @param layout The text.
     */
    public void drawText(RenderObject ro, double x, double y, double depth, TextLayout layout) {
        layout.draw(graphics, (float) x, (float) y);
    }

    /**
     * Draws an image.
     * @param ro The object the image belongs to (may be null).
     * @param transform From image pixels to user coordinates.
     * @param depth The depth of the image (0 for none).
     * @param image The image.
     */
    public void drawImage(RenderObject ro, AffineTransform transform, double depth, BufferedImage image) {
        graphics.drawImage(image, transform, null);
    }

    /**
     * Draws a pixel at device coordinates. On a view buffer the pixel is kept only when nearer than
     * what was drawn there (a depth of 0 or less is always drawn), and its object is recorded.
     * @param ro The object the pixel belongs to (may be null).
     * @param x The device column.
     * @param y The device row.
     * @param depth The depth (squared distance to the viewer), 0 for none.
     * @param argb The color.
     */
    public void drawPixel(RenderObject ro, int x, int y, double depth, int argb) {
        if (viewBuffer == null) {
            AffineTransform t = graphics.getTransform();
            Color c = graphics.getColor();
            graphics.setTransform(new AffineTransform());
            graphics.setColor(new Color(argb, true));
            graphics.fillRect(x, y, 1, 1);
            graphics.setColor(c);
            graphics.setTransform(t);
            return;
        }
        ColorBuffer colors = viewBuffer.getColorBuffer();
        DepthBuffer depths = viewBuffer.getDepthBuffer();
        if (depth > 0.0 && !depths.addDepth(x, y, depth)) {
            return;
        }
        int alpha = argb >>> 24;
        if (alpha == 255) {
            colors.setColor(x, y, argb);
        } else if (alpha > 0) {
            colors.setColor(x, y, blend(colors.getColor(x, y), argb));
        }
        ViewSurface surface = viewBuffer.getViewSurface();
        if (surface != null && ro != null && ro.getOriginalObject() != null) {
            surface.setObject(x, y, new DataSetObject(ro.getDataSet(), ro.getModel(), ro.getOriginalObject()));
        }
    }

    /**
     * Draws a square of pixels centered at device coordinates, each tested as by drawPixel.
     * @param ro The object the pixels belong to (may be null).
     * @param x The device column of the center.
     * @param y The device row of the center.
     * @param depth The depth, 0 for none.
     * @param size The size of the square in pixels.
     * @param argb The color.
     */
    public void drawPixel(RenderObject ro, int x, int y, double depth, int size, int argb) {
        if (size <= 1) {
            drawPixel(ro, x, y, depth, argb);
            return;
        }
        int x0 = x - size / 2, y0 = y - size / 2;
        for (int j = 0; j < size; j++) {
            for (int i = 0; i < size; i++) {
                drawPixel(ro, x0 + i, y0 + j, depth, argb);
            }
        }
    }

    /** Blends a color over another with source-over compositing. */
    private static int blend(int dst, int src) {
        double sa = (src >>> 24) / 255.0, da = (dst >>> 24) / 255.0;
        double oa = sa + da * (1.0 - sa);
        if (oa <= 0.0) {
            return 0;
        }
        int r = (int) Math.round((((src >> 16) & 0xFF) * sa + ((dst >> 16) & 0xFF) * da * (1.0 - sa)) / oa);
        int g = (int) Math.round((((src >> 8) & 0xFF) * sa + ((dst >> 8) & 0xFF) * da * (1.0 - sa)) / oa);
        int b = (int) Math.round(((src & 0xFF) * sa + (dst & 0xFF) * da * (1.0 - sa)) / oa);
        return ((int) Math.round(oa * 255.0) << 24) | (r << 16) | (g << 8) | b;
    }

    // ***************************************************************************
    // Child graphics

    /**
     * Returns graphics drawing over the same target without depth testing, for screen-aligned
     * drawings (such as labels) in perspective views. The current state is copied.
     * @return The flat graphics; release them with releaseFlatGraphics.
     */
    public ViewGraphics requestFlatGraphics() {
        return new ViewGraphics((Graphics2D) graphics.create(), true, viewImage, null, this, null, 0.0, null);
    }

    /**
     * Releases flat graphics.
     * @param flat The graphics from requestFlatGraphics.
     */
    public void releaseFlatGraphics(ViewGraphics flat) {
        if (flat.parent != this) {
            throw new IllegalArgumentException("ViewGraphics : Graphics released to another parent");
        }
        flat.dispose();
    }

    /**
     * Returns graphics drawing one object at a fixed depth. On a view buffer the drawing is kept
     * apart and merged with a depth test when released; elsewhere it is drawn directly.
     * @param ro The object (may be null).
     * @param distance The depth of the drawing (squared distance to the viewer).
     * @return The object graphics; release them with releaseObjectGraphics.
     */
    public ViewGraphics requestObjectGraphics(RenderObject ro, FixedDistance distance) {
        if (viewBuffer == null) {
            return new ViewGraphics((Graphics2D) graphics.create(), true, viewImage, null, this, ro, distance.getDistanceSquared(), null);
        }
        ColorBuffer colors = viewBuffer.getColorBuffer();
        BufferedImage layer = new BufferedImage(colors.getWidth(), colors.getHeight(), BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = layer.createGraphics();
        g.setRenderingHints(graphics.getRenderingHints());
        g.setTransform(graphics.getTransform());
        g.setColor(graphics.getColor());
        g.setStroke(graphics.getStroke());
        g.setFont(graphics.getFont());
        return new ViewGraphics(g, true, null, null, this, ro, distance.getDistanceSquared(), layer);
    }

    /**
     * Releases object graphics, merging their drawing into the view buffer.
     * @param objectGraphics The graphics from requestObjectGraphics.
     */
    public void releaseObjectGraphics(ViewGraphics objectGraphics) {
        if (objectGraphics.parent != this) {
            throw new IllegalArgumentException("ViewGraphics : Graphics released to another parent");
        }
        objectGraphics.dispose();
        BufferedImage layer = objectGraphics.layerImage;
        if (layer == null) {
            return;
        }
        ColorBuffer colors = viewBuffer.getColorBuffer();
        int ox = colors.getOffsetX(), oy = colors.getOffsetY();
        for (int y = 0; y < layer.getHeight(); y++) {
            for (int x = 0; x < layer.getWidth(); x++) {
                int argb = layer.getRGB(x, y);
                if ((argb >>> 24) != 0) {
                    drawPixel(objectGraphics.object, x + ox, y + oy, objectGraphics.objectDepth, argb);
                }
            }
        }
    }

    // ***************************************************************************
    // End

    /** Releases the Java2D graphics this object created (a given graphics is kept). */
    public void dispose() {
        if (ownsGraphics) {
            graphics.dispose();
        }
    }

    /** Ends drawing; same as dispose. */
    public void close() {
        dispose();
    }
}
