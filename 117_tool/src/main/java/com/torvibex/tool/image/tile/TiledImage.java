package com.torvibex.tool.image.tile;

import com.torvibex.tool.image.sample.SampleValue;
import com.torvibex.tool.promise.APromise;

import java.awt.geom.AffineTransform;

/**
 * One image (resolution level) of a {@link TiledImageSet}, divided in tiles of equal size; the
 * tiles of the last column and row may be cut off by the image edge.
 */
public abstract class TiledImage {

    private final int imageIndex;
    private final int width;
    private final int height;
    private final int tileWidth;
    private final int tileHeight;
    private final AffineTransform geoTransform;

    /**
     * Creates a tiled image.
     * @param imageIndex the position of the image in its set.
     * @param width the image width.
     * @param height the image height.
     * @param tileWidth the tile width.
     * @param tileHeight the tile height.
     * @param geoTransform the pixel to world transform, or null.
     */
    protected TiledImage(int imageIndex, int width, int height, int tileWidth, int tileHeight,
            AffineTransform geoTransform) {
        if (tileWidth <= 0 || tileHeight <= 0)
            throw new IllegalArgumentException("TiledImage : Invalid tile size (" + tileWidth + "," + tileHeight + ")");
        this.imageIndex = imageIndex;
        this.width = width;
        this.height = height;
        this.tileWidth = tileWidth;
        this.tileHeight = tileHeight;
        this.geoTransform = geoTransform;
    }

    /**
     * Reads the data of tiles that follow each other in row order.
     * @param tileX the column of the first tile.
     * @param tileY the row of the first tile.
     * @param tileCount the number of tiles.
     * @return the promise of the tile data.
     */
    public abstract APromise<TileData> readTileDataAsync(int tileX, int tileY, int tileCount);

    /**
     * Gets the smallest and largest raster sample of a tile, where the tile data tells them.
     * @param data the tile data.
     * @param tileIndex the index of the tile within the data.
     * @return the minimum and maximum samples, or null when the data does not tell them.
     */
    public abstract SampleValue[] getMinMaxRasterSample(TileData data, int tileIndex);

    /**
     * @return the position of the image in its set.
     */
    public final int getImageIndex() {
        return imageIndex;
    }

    /**
     * @return the image width.
     */
    public final int getWidth() {
        return width;
    }

    /**
     * @return the image height.
     */
    public final int getHeight() {
        return height;
    }

    /**
     * @return the tile width.
     */
    public final int getTileWidth() {
        return tileWidth;
    }

    /**
     * @return the tile height.
     */
    public final int getTileHeight() {
        return tileHeight;
    }

    /**
     * @return the number of tile columns.
     */
    public final int getTileCountX() {
        return (width + tileWidth - 1) / tileWidth;
    }

    /**
     * @return the number of tile rows.
     */
    public final int getTileCountY() {
        return (height + tileHeight - 1) / tileHeight;
    }

    /**
     * @return a copy of the pixel to world transform, or null.
     */
    public AffineTransform getGeoTransform() {
        return (geoTransform != null) ? new AffineTransform(geoTransform) : null;
    }

    /**
     * @param tileX the tile column.
     * @param tileY the tile row.
     * @return true when the image has data for the tile; by default every tile of the grid.
     */
    public boolean isTileAvailable(int tileX, int tileY) {
        return tileX >= 0 && tileY >= 0 && tileX < getTileCountX() && tileY < getTileCountY();
    }
}
