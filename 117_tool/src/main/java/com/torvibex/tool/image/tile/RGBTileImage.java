package com.torvibex.tool.image.tile;

import com.torvibex.tool.image.sample.SampleValue;
import com.torvibex.tool.image.util.ImageLoader;
import com.torvibex.tool.promise.APromise;

import java.awt.geom.AffineTransform;

/**
 * A tiled image of one tile: an image decoded by one loader.
 */
public final class RGBTileImage extends TiledImage {

    private final ImageLoader loader;
    private final String contentType;

    /**
     * @param imageIndex the position of the image in its set.
     * @param loader the loader of the image.
     * @param contentType the MIME type of the image data.
     * @param width the image width.
     * @param height the image height.
     * @param geoTransform the pixel to world transform, or null.
     */
    public RGBTileImage(int imageIndex, ImageLoader loader, String contentType, int width, int height,
            AffineTransform geoTransform) {
        super(imageIndex, width, height, Math.max(1, width), Math.max(1, height), geoTransform);
        this.loader = loader;
        this.contentType = contentType;
    }

    /**
     * @return the MIME type of the image data.
     */
    public String getImageContentType() {
        return contentType;
    }

    /**
     * @return the promise, already kept, of the one tile's loader.
     */
    @Override
    public APromise<TileData> readTileDataAsync(int tileX, int tileY, int tileCount) {
        return APromise.promise(new TileData(0, 0, new ImageLoader[] {loader}));
    }

    /**
     * @return null: the samples of a color image are not raster samples.
     */
    @Override
    public SampleValue[] getMinMaxRasterSample(TileData data, int tileIndex) {
        return null;
    }
}
