package com.torvibex.orbit.core.render.support;

import com.torvibex.orbit.core.render.ViewDefinition;
import com.torvibex.orbit.core.render.graphics.ViewGraphics;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.font.TextLayout;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.awt.image.ConvolveOp;
import java.awt.image.Kernel;
import java.util.Arrays;
import java.util.HashMap;

/**
 * Draws text and shapes blurred, for shadows.
 */
public final class Blur {

    private Blur() {
    }

    /**
     * Draws a text blurred, in the shadow color of the hints (else the current color).
     * @param layout The text.
     * @param g The graphics.
     * @param x The x of the baseline start.
     * @param y The y of the baseline start.
     * @param view The view.
     * @param iterations The number of blur passes (0 draws the text sharp).
     * @param hints The shadow hints (may be null).
     */
    public static void renderBlur(TextLayout layout, ViewGraphics g, double x, double y, ViewDefinition view, int iterations,
        HashMap<String, Object> hints) {
        Color color = hints != null && hints.get("Color") instanceof Color ? (Color) hints.get("Color") : g.getColor();
        renderShapeBlur(layout.getOutline(AffineTransform.getTranslateInstance(x, y)), g, view, iterations, color);
    }

    /**
     * Fills a shape blurred.
     * @param shape The shape, in the current transform of the graphics.
     * @param g The graphics.
     * @param view The view.
     * @param iterations The number of blur passes (0 fills the shape sharp).
     * @param color The color.
     */
    public static void renderShapeBlur(Shape shape, ViewGraphics g, ViewDefinition view, int iterations, Color color) {
        AffineTransform transform = g.getTransform();
        Shape device = transform.createTransformedShape(shape);
        int pad = 2 * Math.max(iterations, 0) + 1;
        Rectangle b = device.getBounds();
        if (b.isEmpty()) {
            return;
        }
        BufferedImage image = new BufferedImage(b.width + 2 * pad, b.height + 2 * pad, BufferedImage.TYPE_INT_ARGB);
        Graphics2D ig = image.createGraphics();
        ig.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        ig.translate(pad - b.x, pad - b.y);
        ig.setColor(color);
        ig.fill(device);
        ig.dispose();
        float[] kernel = new float[9];
        Arrays.fill(kernel, 1.0f / 9.0f);
        ConvolveOp op = new ConvolveOp(new Kernel(3, 3, kernel), ConvolveOp.EDGE_ZERO_FILL, null);
        for (int i = 0; i < iterations; i++) {
            image = op.filter(image, null);
        }
        try {
            g.setTransform(new AffineTransform());
            g.drawImage(null, AffineTransform.getTranslateInstance(b.x - pad, b.y - pad), 0.0, image);
        } finally {
            g.setTransform(transform);
        }
    }
}
