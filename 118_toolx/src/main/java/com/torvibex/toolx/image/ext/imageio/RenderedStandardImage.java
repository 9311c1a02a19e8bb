/*
 * Presents a standard image as a RenderedImage of square tiles of packed ARGB ints, so
 * javax.imageio writers can ask for pixels one tile at a time. Each getTile or getData call
 * creates a new raster placed in image coordinates and passes it to copyData. copyData clips the
 * raster to the image, grabs that region from the wrapped ARGB image and stores it. Nothing is
 * cached, so every request reads the image again. The tile grid starts at 0,0 with no offset.
 */
package com.torvibex.toolx.image.ext.imageio;

import com.torvibex.tool.image.StandardImage;
import com.torvibex.tool.image.images.ImageARGB32;
import com.torvibex.tool.image.images.RawIntARGBImage;

import java.awt.Point;
import java.awt.Rectangle;
import java.awt.image.ColorModel;
import java.awt.image.DataBuffer;
import java.awt.image.DirectColorModel;
import java.awt.image.Raster;
import java.awt.image.RenderedImage;
import java.awt.image.SampleModel;
import java.awt.image.SinglePixelPackedSampleModel;
import java.awt.image.WritableRaster;
import java.util.Vector;

/**
 * A standard image seen as a tiled rendered image of ARGB pixels, so that javax.imageio writers
 * can take large images tile by tile. Tiles are read from the image when asked for.
 */
final class RenderedStandardImage implements RenderedImage {

    /**
     * The masks are red, green, blue, then alpha, and both the color model and the sample model
     * use them, so a grabbed int goes into a raster unchanged. For example, 0xFF102030 is alpha
     * 0xFF, red 0x10, green 0x20 and blue 0x30.
     */
    private static final int[] MASKS = {0x00FF0000, 0x0000FF00, 0x000000FF, 0xFF000000};

    private final RawIntARGBImage image;
    private final int tileSize;
    private final ColorModel colorModel = new DirectColorModel(32, MASKS[0], MASKS[1], MASKS[2], MASKS[3]);
    private final SampleModel sampleModel;

    /**
     * @param image the image.
     * @param tileSize the width and height of the tiles.
     */
    RenderedStandardImage(StandardImage image, int tileSize) {
        // Wrapped so that pixels can be read through grabIntARGB as packed ARGB ints.
        this.image = ImageARGB32.create(image);
        this.tileSize = tileSize;
        // Sized to one tile, so every tile raster is tileSize square, including tiles that cross
        // the right or bottom edge.
        this.sampleModel = new SinglePixelPackedSampleModel(DataBuffer.TYPE_INT, tileSize, tileSize, MASKS);
    }

    @Override
    public Vector<RenderedImage> getSources() {
        return null;
    }

    @Override
    public Object getProperty(String name) {
        return java.awt.Image.UndefinedProperty;
    }

    @Override
    public String[] getPropertyNames() {
        return null;
    }

    @Override
    public ColorModel getColorModel() {
        return colorModel;
    }

    @Override
    public SampleModel getSampleModel() {
        return sampleModel;
    }

    @Override
    public int getWidth() {
        return image.getWidth();
    }

    @Override
    public int getHeight() {
        return image.getHeight();
    }

    @Override
    public int getMinX() {
        return 0;
    }

    @Override
    public int getMinY() {
        return 0;
    }

    @Override
    public int getNumXTiles() {
        // Ceiling division: a width of 1000 with a tileSize of 256 gives (1000+255)/256 = 4 tiles,
        // and the last one covers columns 768 to 1023.
        return (getWidth() + tileSize - 1) / tileSize;
    }

    @Override
    public int getNumYTiles() {
        return (getHeight() + tileSize - 1) / tileSize;
    }

    @Override
    public int getMinTileX() {
        return 0;
    }

    @Override
    public int getMinTileY() {
        return 0;
    }

    @Override
    public int getTileWidth() {
        return tileSize;
    }

    @Override
    public int getTileHeight() {
        return tileSize;
    }

    @Override
    public int getTileGridXOffset() {
        return 0;
    }

    @Override
    public int getTileGridYOffset() {
        return 0;
    }

    @Override
    public Raster getTile(int tileX, int tileY) {
        // The tile's origin is its grid position, for example tileX 3 starts at column 768, so
        // copyData can intersect the tile's bounds directly with the image.
        WritableRaster tile = Raster.createWritableRaster(sampleModel, new Point(tileX * tileSize, tileY * tileSize));
        copyData(tile);
        return tile;
    }

    @Override
    public Raster getData() {
        return getData(new Rectangle(0, 0, getWidth(), getHeight()));
    }

    @Override
    public Raster getData(Rectangle rect) {
        // The raster is made at 0,0 and then translated, so its bounds start at rect.x and rect.y
        // as copyData expects.
        WritableRaster raster = colorModel.createCompatibleWritableRaster(rect.width, rect.height)
                .createWritableTranslatedChild(rect.x, rect.y);
        copyData(raster);
        return raster;
    }

    @Override
    public WritableRaster copyData(WritableRaster raster) {
        if (raster == null) raster = colorModel.createCompatibleWritableRaster(getWidth(), getHeight());
        // Only the part inside the image is read, so an edge tile keeps its initial values outside
        // the image.
        Rectangle part = raster.getBounds().intersection(new Rectangle(0, 0, getWidth(), getHeight()));
        if (part.isEmpty()) return raster;
        int[] argb = new int[part.width * part.height];
        try {
            image.grabIntARGB(part.x, part.y, part.width, part.height, argb);
        }
        catch (Exception e) {
            // RenderedImage methods cannot throw checked exceptions, so read failures are wrapped
            // in a RuntimeException.
            throw new RuntimeException("RenderedStandardImage : Error while reading " + part, e);
        }
        // One packed int per pixel, with a row stride of part.width, which is the same layout the
        // grab filled.
        raster.setDataElements(part.x, part.y, part.width, part.height, argb);
        return raster;
    }
}
