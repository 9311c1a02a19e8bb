package com.torvibex.app.gps_photography.photolist;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.awt.image.ConvolveOp;
import java.awt.image.Kernel;

import javax.swing.JPanel;

/**
 * Panel that makes soft drop shadows for the photo cells: the shadow of an image is the image's
 * opaque area filled with the shadow colour, blurred over the shadow size and moved by the
 * distance towards the lower right.
 */
public class DropShadowPanel extends JPanel {

    private static final long serialVersionUID = 1L;

    /**
     * Offset of the shadow from its source, in pixels, along the 45 degree diagonal
     */
    private int distance = 5;

    /**
     * Width of the blurred edge, in pixels
     */
    private int shadowSize = 5;

    /**
     * Opacity of the shadow, 0 (invisible) to 1 (opaque)
     */
    private float shadowOpacity = 0.5f;

    /**
     * Colour of the shadow
     */
    private Color shadowColor = Color.BLACK;

    /**
     * Creates a shadow panel with a black shadow of size 5 at distance 5 and opacity 0.5.
     */
    public DropShadowPanel() {
        setOpaque(false);
    }

    /**
     * Sets the offset of the shadow from its source.
     *
     * @param distance offset in pixels; 0 puts the shadow right under its source
     */
    public void setDistance(int distance) {
        this.distance = distance;
    }

    /**
     * Sets the width of the blurred edge.
     *
     * @param shadowSize width in pixels, 0 for a hard edge
     */
    public void setShadowSize(int shadowSize) {
        this.shadowSize = Math.max(0, shadowSize);
    }

    /**
     * Sets the opacity of the shadow.
     *
     * @param shadowOpacity opacity from 0 to 1; values outside are clamped
     */
    public void setShadowOpacity(float shadowOpacity) {
        this.shadowOpacity = Math.max(0f, Math.min(1f, shadowOpacity));
    }

    /**
     * Creates the drop shadow of an image. The result is larger than the source by the shadow size
     * on every side plus the distance, so that the blurred edge is not cut: drawn centred on the
     * source, a shadow at distance 0 spreads evenly around it.
     *
     * @param source image whose opaque pixels cast the shadow
     * @return the shadow image, transparent where no shadow falls
     */
    public BufferedImage createDropShadow(BufferedImage source) {
        /* Step. The shadow mask: source alpha times opacity in the shadow colour. */
        int margin = shadowSize;
        int width = source.getWidth() + 2 * margin + distance;
        int height = source.getHeight() + 2 * margin + distance;
        BufferedImage mask = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        int rgb = shadowColor.getRGB() & 0x00FFFFFF;
        for (int y = 0; y < source.getHeight(); y++) {
            for (int x = 0; x < source.getWidth(); x++) {
                int alpha = (source.getRGB(x, y) >>> 24);
                if (alpha == 0) {
                    continue;
                }
                int shadowAlpha = Math.round(alpha * shadowOpacity);
                mask.setRGB(x + margin + distance, y + margin + distance, (shadowAlpha << 24) | rgb);
            }
        }
        if (shadowSize == 0) {
            return mask;
        }

        /* Step. Blur: one horizontal and one vertical box pass over the shadow size. */
        int size = 2 * shadowSize + 1;
        float[] weights = new float[size];
        java.util.Arrays.fill(weights, 1f / size);
        ConvolveOp horizontal = new ConvolveOp(new Kernel(size, 1, weights), ConvolveOp.EDGE_ZERO_FILL, null);
        ConvolveOp vertical = new ConvolveOp(new Kernel(1, size, weights), ConvolveOp.EDGE_ZERO_FILL, null);
        BufferedImage blurred = vertical.filter(horizontal.filter(mask, null), null);

        /* Step. Copy into a fresh image so the result has the usual ARGB layout. */
        BufferedImage result = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = result.createGraphics();
        g.drawImage(blurred, 0, 0, null);
        g.dispose();
        return result;
    }
}
