package com.torvibex.tool.image.util;

import com.torvibex.tool.image.ImageSampleRaster;
import com.torvibex.tool.image.raster.RasterCursor;
import com.torvibex.tool.license.Resources;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.start.Start;

import java.awt.image.BufferedImage;

/**
 * Marks the images written by the command-line tools of a product whose license restricts
 * export (demo, trial or academic): the demo watermark image of the branding is blended over
 * the 8-bit bands of every written tile, repeated over the whole image.
 */
public final class Watermark {

    private static volatile boolean tool = false;
    private static BufferedImage mark;
    private static boolean markRead = false;

    private Watermark() {
    }

    /**
     * @param tool true when the running program is a command-line tool whose output is marked.
     */
    public static void setTool(boolean tool) {
        Watermark.tool = tool;
    }

    /**
     * Marks a tile of an image, when the running tool is to mark its output.
     * @param x the left column of the tile in the image.
     * @param y the top row of the tile in the image.
     * @param width the tile width.
     * @param height the tile height.
     * @param raster the tile pixels, changed in place.
     */
    public static void add(int x, int y, int width, int height, ImageSampleRaster raster) {
        if (!tool) return;
        if (!Resources.hasExportRestrictions(Resources.getLicenseType())) return;
        if (raster.getSampleModel().getBitsPerSample() != 8 || raster.getColorModel().getColorTable() != null) return;
        BufferedImage m = getMark();
        if (m == null) return;
        int mw = m.getWidth();
        int mh = m.getHeight();
        String[] names = raster.getColorModel().getBandNames();
        int bands = Math.min(names.length, raster.getSampleModel().getSamplesPerPixel());
        RasterCursor c = raster.createCursor();
        for (int j = 0; j < height; j++) {
            c.setPosition(0, j);
            for (int i = 0; i < width; i++) {
                int p = m.getRGB((x + i) % mw, (y + j) % mh);
                int a = p >>> 24;
                if (a != 0) {
                    for (int b = 0; b < bands; b++) {
                        int v;
                        if ("Red".equalsIgnoreCase(names[b])) v = (p >> 16) & 0xFF;
                        else if ("Green".equalsIgnoreCase(names[b])) v = (p >> 8) & 0xFF;
                        else if ("Blue".equalsIgnoreCase(names[b])) v = p & 0xFF;
                        else if ("Alpha".equalsIgnoreCase(names[b])) continue;
                        else v = (((p >> 16) & 0xFF) * 299 + ((p >> 8) & 0xFF) * 587 + (p & 0xFF) * 114 + 500) / 1000;
                        int old = raster.getInt1(c, b);
                        raster.setInt1(c, b, (v * a + old * (255 - a)) / 255);
                    }
                }
                c.next();
            }
        }
    }

    /* The watermark image, read once. */
    private static synchronized BufferedImage getMark() {
        if (!markRead) {
            markRead = true;
            String name = Start.getWatermarkDemo();
            mark = com.torvibex.tool.resource.Resources.getBufferedImage(name);
            if (mark == null) Message.printError("Watermark", "Unable to read the watermark image '" + name + "'");
        }
        return mark;
    }
}
