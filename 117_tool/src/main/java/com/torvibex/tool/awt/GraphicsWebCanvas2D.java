package com.torvibex.tool.awt;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.awt.image.ConvolveOp;
import java.awt.image.Kernel;
import java.util.Arrays;

/**
 * Drawing in the manner of a canvas 2D context (shadows, image smoothing) on a Java2D graphics.
 * Shadows are drawn as a blurred silhouette of what is drawn, in the shadow color, at the shadow
 * offset, before the drawing itself.
 */
public final class GraphicsWebCanvas2D {

    private final Graphics2D graphics;
    private float shadowBlur;
    private float shadowOffsetX;
    private float shadowOffsetY;
    private Color shadowColor = new Color(0, 0, 0, 0);

    /**
     * @param graphics the graphics to draw on.
     */
    public GraphicsWebCanvas2D(Graphics2D graphics) {
        this.graphics = graphics;
    }

    /**
     * @return true when there is a graphics to draw on.
     */
    public boolean isAvailable() {
        return graphics != null;
    }

    /**
     * @param blur the shadow blur in pixels, 0 for a sharp shadow.
     */
    public void setShadowBlur(float blur) {
        shadowBlur = Math.max(0f, blur);
    }

    /**
     * @param x the horizontal shadow offset in pixels.
     * @param y the vertical shadow offset in pixels.
     */
    public void setShadowOffset(float x, float y) {
        shadowOffsetX = x;
        shadowOffsetY = y;
    }

    /**
     * @param css the shadow color as a CSS color (see {@link WebCanvas2DUtil#getColorRGB}).
     */
    public void setShadowColor(String css) {
        Color c = WebCanvas2DUtil.parseColor(css);
        if (c != null) shadowColor = c;
    }

    /**
     * @param enabled true for smooth (bilinear) image scaling, false for the nearest pixel.
     */
    public void setImageSmoothingEnabled(boolean enabled) {
        graphics.setRenderingHint(RenderingHints.KEY_INTERPOLATION, enabled ? RenderingHints.VALUE_INTERPOLATION_BILINEAR
                : RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR);
    }

    /**
     * Draws an image scaled into a rectangle, with its shadow.
     * @param image the image.
     * @param x the left.
     * @param y the top.
     * @param width the width.
     * @param height the height.
     */
    public void drawImage(Image image, float x, float y, float width, float height) {
        int w = Math.max(1, Math.round(width));
        int h = Math.max(1, Math.round(height));
        if (hasShadow()) {
            int pad = (int)Math.ceil(shadowBlur);
            BufferedImage mask = new BufferedImage(w + 2 * pad, h + 2 * pad, BufferedImage.TYPE_INT_ARGB);
            Graphics2D mg = mask.createGraphics();
            mg.drawImage(image, pad, pad, w, h, null);
            mg.dispose();
            drawShadow(mask, x - pad, y - pad);
        }
        Graphics2D g = (Graphics2D)graphics.create();
        g.translate(x, y);
        g.drawImage(image, 0, 0, w, h, null);
        g.dispose();
    }

    /**
     * Draws text with its shadow, in the graphics' font and color.
     * @param text the text.
     * @param x the left of the baseline.
     * @param y the baseline.
     */
    public void drawString(String text, float x, float y) {
        if (hasShadow()) {
            FontMetrics fm = graphics.getFontMetrics();
            int pad = (int)Math.ceil(shadowBlur);
            int w = Math.max(1, fm.stringWidth(text));
            int h = Math.max(1, fm.getAscent() + fm.getDescent());
            BufferedImage mask = new BufferedImage(w + 2 * pad, h + 2 * pad, BufferedImage.TYPE_INT_ARGB);
            Graphics2D mg = mask.createGraphics();
            mg.setFont(graphics.getFont());
            mg.setColor(Color.BLACK);
            mg.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
            mg.drawString(text, pad, pad + fm.getAscent());
            mg.dispose();
            drawShadow(mask, x - pad, y - fm.getAscent() - pad);
        }
        graphics.drawString(text, x, y);
    }

    private boolean hasShadow() {
        return shadowColor.getAlpha() > 0 && (shadowBlur > 0 || shadowOffsetX != 0 || shadowOffsetY != 0);
    }

    /* Draws the blurred silhouette of a mask in the shadow color. */
    private void drawShadow(BufferedImage mask, float x, float y) {
        int w = mask.getWidth();
        int h = mask.getHeight();
        BufferedImage shadow = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        int rgb = shadowColor.getRGB() & 0xFFFFFF;
        int alpha = shadowColor.getAlpha();
        for (int j = 0; j < h; j++)
            for (int i = 0; i < w; i++) {
                int a = (mask.getRGB(i, j) >>> 24) * alpha / 255;
                shadow.setRGB(i, j, (a << 24) | rgb);
            }
        int r = Math.round(shadowBlur / 2);
        if (r > 0) {
            int size = 2 * r + 1;
            float[] weights = new float[size * size];
            Arrays.fill(weights, 1f / weights.length);
            shadow = new ConvolveOp(new Kernel(size, size, weights), ConvolveOp.EDGE_ZERO_FILL, null).filter(shadow, null);
        }
        Graphics2D g = (Graphics2D)graphics.create();
        g.setComposite(AlphaComposite.SrcOver);
        g.translate(x + shadowOffsetX, y + shadowOffsetY);
        g.drawImage(shadow, 0, 0, null);
        g.dispose();
    }
}
