package com.torvibex.tool.image.tile;

import com.torvibex.tool.image.BufferedImageFactory;
import com.torvibex.tool.image.ImageColorModel;
import com.torvibex.tool.image.ImageSampleRaster;
import com.torvibex.tool.image.RenderHints;
import com.torvibex.tool.image.raster.RasterCursor;
import com.torvibex.tool.image.util.ImageLoader;
import com.torvibex.tool.image.util.ImageLoaderJPG;
import com.torvibex.tool.image.util.ImageLoaderPNG;
import com.torvibex.tool.image.util.ImageLoaderRaw;
import com.torvibex.tool.progress.ProgressMonitor;

import java.awt.Rectangle;
import java.awt.image.BufferedImage;

/**
 * Reads the pixels of tiled images, tile by tile: each tile is decoded by its image set, or by
 * the standard decoder of its content type when the set leaves it to that.
 */
public final class TileDataReader {

    private TileDataReader() {
    }

    /**
     * Reads a rectangle of a tiled image into a raster. Raw samples go to the first band; colors
     * go to the bands named "Red", "Green", "Blue" and "Alpha", other bands get the gray level.
     * @param imageSet the image set.
     * @param image the image of the set.
     * @param area the rectangle in image pixels, or null for the whole image.
     * @param raster the target raster.
     * @param x the column of the raster where the rectangle starts.
     * @param y the row of the raster where the rectangle starts.
     * @return the raster.
     * @throws Exception if reading fails.
     */
    public static ImageSampleRaster readPixels(TiledImageSet imageSet, TiledImage image, Rectangle area,
            ImageSampleRaster raster, int x, int y) throws Exception {
        Rectangle whole = new Rectangle(0, 0, image.getWidth(), image.getHeight());
        Rectangle a = (area == null) ? whole : area.intersection(whole);
        if (a.isEmpty()) return raster;
        int tw = image.getTileWidth();
        int th = image.getTileHeight();
        for (int ty = a.y / th; ty <= (a.y + a.height - 1) / th; ty++) {
            for (int tx = a.x / tw; tx <= (a.x + a.width - 1) / tw; tx++) {
                if (!image.isTileAvailable(tx, ty)) continue;
                Rectangle tb = TileData.getImageTileBounds(image.getWidth(), image.getHeight(), tw, th, tx, ty);
                Rectangle part = tb.intersection(a);
                if (part.isEmpty()) continue;
                ImageLoader loader = readTile(imageSet, image, tx, ty, tb);
                if (loader == null) continue;
                copy(loader, part.x - tb.x, part.y - tb.y, part.width, part.height, raster, x + part.x - a.x,
                        y + part.y - a.y);
            }
        }
        return raster;
    }

    /**
     * Reads a whole tiled image.
     * @param imageSet the image set.
     * @param image the image of the set.
     * @param monitor the progress monitor, or null.
     * @return the image, or null when the monitor asks to cancel.
     * @throws Exception if reading fails.
     */
    public static BufferedImage readImageLevel(TiledImageSet imageSet, TiledImage image, ProgressMonitor monitor)
            throws Exception {
        int w = image.getWidth();
        int h = image.getHeight();
        int[] argb = new int[w * h];
        int count = image.getTileCountX() * image.getTileCountY();
        if (monitor != null) monitor.newTask("Reading image", 0, count);
        int done = 0;
        for (int ty = 0; ty < image.getTileCountY(); ty++) {
            for (int tx = 0; tx < image.getTileCountX(); tx++) {
                if (monitor != null && monitor.position(done++)) return null;
                if (!image.isTileAvailable(tx, ty)) continue;
                Rectangle tb = TileData.getImageTileBounds(w, h, image.getTileWidth(), image.getTileHeight(), tx, ty);
                if (tb.isEmpty()) continue;
                ImageLoader loader = readTile(imageSet, image, tx, ty, tb);
                if (loader == null) continue;
                loader.load().waitFor();
                BufferedImage tile = loader.getBufferedImage();
                if (tile == null) continue;
                int cw = Math.min(tb.width, tile.getWidth());
                int ch = Math.min(tb.height, tile.getHeight());
                tile.getRGB(0, 0, cw, ch, argb, tb.y * w + tb.x, w);
            }
        }
        if (monitor != null) monitor.finishTask();
        return BufferedImageFactory.createARGBInt(w, h, argb, false);
    }

    /* Reads and decodes one tile. */
    private static ImageLoader readTile(TiledImageSet imageSet, TiledImage image, int tx, int ty, Rectangle tb)
            throws Exception {
        TileData data = image.readTileDataAsync(tx, ty, 1).waitFor();
        if (data == null) return null;
        ImageLoader[] loaders = imageSet.decodeTileData(image.getImageIndex(), image.getWidth(), image.getHeight(),
                image.getTileWidth(), image.getTileHeight(), data, 0, 1);
        if (loaders != null && loaders.length > 0) return loaders[0];
        // The standard decoder of the tile's content type.
        byte[] bytes = data.getTileData();
        if (bytes == null) return null;
        RenderHints hints = null;
        if (imageSet.hasTransparentColor()) {
            hints = new RenderHints(null);
            hints.setTransparentColor(imageSet.getTransparentColor());
            hints.setTransparentColorMargin(imageSet.getTransparentColorMargin());
        }
        int size = Math.min(bytes.length, imageSet.getTileDataSize(data, 0));
        String type = imageSet.getTileContentType(data, 0);
        if ("image/png".equalsIgnoreCase(type)) return new ImageLoaderPNG(bytes, 0, size, tb, hints);
        return new ImageLoaderJPG(bytes, 0, size, tb, hints);
    }

    /* Copies part of a decoded tile into a raster. */
    private static void copy(ImageLoader loader, int sx, int sy, int w, int h, ImageSampleRaster raster, int x, int y)
            throws Exception {
        loader.load().waitFor();
        RasterCursor c = raster.createCursor();
        if (loader instanceof ImageLoaderRaw) {
            ImageLoaderRaw raw = (ImageLoaderRaw)loader;
            double[] samples = raw.getSamples();
            int rw = raw.getBounds().width;
            for (int j = 0; j < h; j++) {
                c.setPosition(x, y + j);
                for (int i = 0; i < w; i++) {
                    raster.setFloat8(c, 0, samples[(sy + j) * rw + sx + i]);
                    c.next();
                }
            }
            return;
        }
        BufferedImage tile = loader.getBufferedImage();
        int[] argb = tile.getRGB(sx, sy, w, h, null, 0, w);
        ImageColorModel cm = raster.getColorModel();
        int bands = raster.getSampleModel().getSamplesPerPixel();
        String[] names = cm.getBandNames();
        for (int j = 0; j < h; j++) {
            c.setPosition(x, y + j);
            for (int i = 0; i < w; i++) {
                int p = argb[j * w + i];
                for (int b = 0; b < bands; b++) raster.setInt1(c, b, component(p, (b < names.length) ? names[b] : null));
                c.next();
            }
        }
    }

    /* The component of a color for a band name. */
    private static int component(int argb, String band) {
        if ("Red".equalsIgnoreCase(band)) return (argb >> 16) & 0xFF;
        if ("Green".equalsIgnoreCase(band)) return (argb >> 8) & 0xFF;
        if ("Blue".equalsIgnoreCase(band)) return argb & 0xFF;
        if ("Alpha".equalsIgnoreCase(band)) return (argb >>> 24) & 0xFF;
        return (((argb >> 16) & 0xFF) * 299 + ((argb >> 8) & 0xFF) * 587 + (argb & 0xFF) * 114 + 500) / 1000;
    }
}
