package com.torvibex.orbit.core.render.style;

import com.torvibex.orbit.core.render.ViewDefinition;
import com.torvibex.orbit.core.render.graphics.ViewGraphics;
import com.torvibex.orbit.core.render.support.Blur;

import java.awt.Color;
import java.awt.Font;
import java.awt.font.FontRenderContext;
import java.awt.font.LineMetrics;
import java.awt.font.TextLayout;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * The lines of a label laid out in a box from (0,0) to (width, height), rows going down, with the
 * images attached to the text below the lines.
 */
public final class TextLayoutLineList {

    private final ArrayList<TextLayoutLine> lines = new ArrayList<TextLayoutLine>();
    private final ArrayList<BufferedImage> images = new ArrayList<BufferedImage>();
    private final ArrayList<double[]> imagePlaces = new ArrayList<double[]>();
    private final Font font;
    private final double width, height;

    /**
     * Lays out a label.
     * @param text The lines (null for none).
     * @param textValue The text with attachments (may be null).
     * @param font The font, of size 1.
     * @param frc The font render context.
     * @param linespaceFactor The distance between baselines as a factor of the font height.
     * @param fontWidth The width scale of the font.
     * @param fontHeight The height of the font.
     * @param alignment Left, Center or Right.
     * @param view The view.
     * @param unscaled True if the font size is an unscaled size.
     * @param imageThumbnailScale The scale of the attached images.
     */
    public TextLayoutLineList(String[] text, TextValue textValue, Font font, FontRenderContext frc, double linespaceFactor,
        double fontWidth, double fontHeight, String alignment, ViewDefinition view, boolean unscaled, double imageThumbnailScale) {
        this.font = font.deriveFont(AffineTransform.getScaleInstance(fontWidth, fontHeight));
        LineMetrics metrics = this.font.getLineMetrics("Xg", frc);
        double lineHeight = fontHeight * linespaceFactor;
        double ascent = metrics.getAscent();
        double w = 0.0;
        ArrayList<TextLayout> layouts = new ArrayList<TextLayout>();
        int n = text == null ? 0 : text.length;
        for (int i = 0; i < n; i++) {
            TextLayout layout = text[i].length() == 0 ? null : new TextLayout(text[i], this.font, frc);
            layouts.add(layout);
            if (layout != null) {
                w = Math.max(w, layout.getAdvance());
            }
        }
        double y = n == 0 ? 0.0 : (n - 1) * lineHeight + ascent + metrics.getDescent();
        if (textValue != null) {
            for (int i = 0; i < textValue.getAttachmentCount(); i++) {
                BufferedImage image = textValue.getAttachment(i).getImage();
                double iw = image.getWidth() * imageThumbnailScale, ih = image.getHeight() * imageThumbnailScale;
                images.add(image);
                imagePlaces.add(new double[] { 0.0, y, iw, ih });
                y += ih;
                w = Math.max(w, iw);
            }
        }
        this.width = w;
        this.height = y;
        for (int i = 0; i < n; i++) {
            TextLayout layout = layouts.get(i);
            if (layout == null) {
                continue;
            }
            double x = 0.0;
            if ("Center".equalsIgnoreCase(alignment)) {
                x = 0.5 * (w - layout.getAdvance());
            } else if ("Right".equalsIgnoreCase(alignment)) {
                x = w - layout.getAdvance();
            }
            lines.add(new TextLayoutLine(layout, x, i * lineHeight + ascent));
        }
        for (double[] place : imagePlaces) {
            place[0] = "Center".equalsIgnoreCase(alignment) ? 0.5 * (w - place[2]) : ("Right".equalsIgnoreCase(alignment) ? w - place[2] : 0.0);
        }
    }

    /** @return The width of the label. */
    public double getWidth() {
        return width;
    }

    /** @return The height of the label. */
    public double getHeight() {
        return height;
    }

    /**
     * Draws the label in the current transform of the graphics.
     * @param g The graphics.
     * @param dx The x offset.
     * @param dy The y offset.
     * @param view The view.
     * @param unscaled True if the font size is an unscaled size.
     * @param glowColor The color of a glow around the text (null for none).
     * @param blur True to draw the text blurred (a shadow), without images.
     * @param blurIterations The number of blur iterations.
     * @param hints The shadow hints (may be null).
     */
    public void render(ViewGraphics g, double dx, double dy, ViewDefinition view, boolean unscaled, Color glowColor,
        boolean blur, int blurIterations, HashMap<String, Object> hints) {
        for (TextLayoutLine line : lines) {
            float x = (float) (dx + line.getX()), y = (float) (dy + line.getBaseline());
            if (glowColor != null) {
                TextGlow.draw(line.getLayout(), font, g, x, y, glowColor, view);
            }
            if (blur) {
                Blur.renderBlur(line.getLayout(), g, x, y, view, blurIterations, hints);
            } else {
                g.drawText(null, x, y, 0.0, line.getLayout());
            }
        }
        if (!blur) {
            for (int i = 0; i < images.size(); i++) {
                BufferedImage image = images.get(i);
                double[] p = imagePlaces.get(i);
                AffineTransform t = AffineTransform.getTranslateInstance(dx + p[0], dy + p[1]);
                t.scale(p[2] / image.getWidth(), p[3] / image.getHeight());
                g.drawImage(null, t, 0.0, image);
            }
        }
    }
}
