package com.torvibex.orbitx.uif.printlayout.util;

import com.torvibex.orbitx.uif.printlayout.PrintBlock;
import com.torvibex.orbitx.uif.printmanager.PageManager;
import com.torvibex.tool.image.images.RawIntARGBImage;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;

/**
 * A printed page as an image, for writing a print to an image file. The page is drawn once, on
 * the first read, at the resolution asked.
 */
public final class PageImage extends RawIntARGBImage {

    private final PrintBlock pageBlock;
    private final int width;
    private final int height;
    private final double pixelsPerMm;
    private BufferedImage image;

    /**
     * @param page the page size
     * @param pageBlock the block of the whole page
     * @param columns the number of pages the image is wide
     * @param rows the number of pages the image is high
     * @param dpi the resolution in dots per inch
     */
    public PageImage(PageManager page, PrintBlock pageBlock, int columns, int rows, double dpi) {
        this.pageBlock = pageBlock;
        this.pixelsPerMm = dpi / 25.4;
        this.width = (int) Math.round(Math.max(1, columns) * page.getPageWidth() * pixelsPerMm);
        this.height = (int) Math.round(Math.max(1, rows) * page.getPageHeight() * pixelsPerMm);
    }

    @Override
    public int getWidth() {
        return width;
    }

    @Override
    public int getHeight() {
        return height;
    }

    /** Draw the page on a white background. */
    private synchronized BufferedImage getImage() throws Exception {
        if (image == null) {
            BufferedImage drawn = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
            Graphics2D g = drawn.createGraphics();
            try {
                g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                g.setColor(Color.white);
                g.fillRect(0, 0, width, height);
                g.scale(pixelsPerMm, pixelsPerMm);
                pageBlock.render(g, new Rectangle2D.Double(0, 0, width / pixelsPerMm, height / pixelsPerMm), false);
            } finally {
                g.dispose();
            }
            image = drawn;
        }
        return image;
    }

    @Override
    public void grabIntARGB(int x, int y, int w, int h, int[] argb) throws Exception {
        if (x < 0 || y < 0 || w < 0 || h < 0 || x + w > width || y + h > height) {
            throw new IllegalArgumentException("PageImage : Region (" + x + "," + y + "," + w + "," + h
                    + ") is outside the image (" + width + "," + height + ")");
        }
        getImage().getRGB(x, y, w, h, argb, 0, w);
    }

}
