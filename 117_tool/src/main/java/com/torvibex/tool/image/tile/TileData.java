package com.torvibex.tool.image.tile;

import com.torvibex.tool.image.util.ImageLoader;

import java.awt.Rectangle;

/**
 * The data read for tiles that follow each other in row order from a first tile: either the raw
 * tile header and tile data bytes of a file, for the image set to decode, or image loaders
 * ready to decode the tiles.
 */
public final class TileData {

    private final int tileX;
    private final int tileY;
    private final byte[] headerData;
    private final byte[] tileData;
    private final ImageLoader[] tileLoaders;

    /**
     * Creates raw tile data.
     * @param tileX the column of the first tile.
     * @param tileY the row of the first tile.
     * @param headerData the tile headers, one after the other.
     * @param tileData the tile contents, one after the other.
     */
    public TileData(int tileX, int tileY, byte[] headerData, byte[] tileData) {
        this.tileX = tileX;
        this.tileY = tileY;
        this.headerData = headerData;
        this.tileData = tileData;
        this.tileLoaders = null;
    }

    /**
     * Creates tile data of image loaders.
     * @param tileX the column of the first tile.
     * @param tileY the row of the first tile.
     * @param tileLoaders one loader per tile.
     */
    public TileData(int tileX, int tileY, ImageLoader[] tileLoaders) {
        this.tileX = tileX;
        this.tileY = tileY;
        this.headerData = null;
        this.tileData = null;
        this.tileLoaders = tileLoaders;
    }

    /**
     * Gets the pixel bounds of a tile, cut off by the level edge.
     * @param levelWidth the level width.
     * @param levelHeight the level height.
     * @param tileWidth the tile width.
     * @param tileHeight the tile height.
     * @param tileX the tile column.
     * @param tileY the tile row.
     * @return the bounds in level pixels.
     */
    public static Rectangle getImageTileBounds(int levelWidth, int levelHeight, int tileWidth, int tileHeight,
            int tileX, int tileY) {
        int x = tileX * tileWidth;
        int y = tileY * tileHeight;
        int w = Math.max(0, Math.min(tileWidth, levelWidth - x));
        int h = Math.max(0, Math.min(tileHeight, levelHeight - y));
        return new Rectangle(x, y, w, h);
    }

    /**
     * Loads the metadata of a tiled image set (its levels, tile grids and sample models): opens
     * its file when it is not open yet.
     * @param imageSet the image set.
     * @throws Exception if the file cannot be opened.
     */
    public static void loadTileMetadata(TiledImageSet imageSet) throws Exception {
        if (!imageSet.isFileReady()) {
            imageSet.openFile(imageSet.getFileName());
        }
    }

    /**
     * @return the column of the first tile.
     */
    public int getTileX() {
        return tileX;
    }

    /**
     * @return the row of the first tile.
     */
    public int getTileY() {
        return tileY;
    }

    /**
     * @return the tile headers, or null for tile data of loaders.
     */
    public byte[] getHeaderData() {
        return headerData;
    }

    /**
     * @return the tile contents, or null for tile data of loaders.
     */
    public byte[] getTileData() {
        return tileData;
    }

    /**
     * @return the tile loaders, or null for raw tile data.
     */
    public ImageLoader[] getTileLoaders() {
        return tileLoaders;
    }

    /**
     * @param index the tile index within the data.
     * @return the loader of the tile.
     */
    public ImageLoader getTileLoader(int index) {
        return tileLoaders[index];
    }
}
