package com.torvibex.tool.image.tile;

import java.awt.Rectangle;
import java.awt.geom.AffineTransform;

/**
 * Identifies a tile of a level of an image set, with its pixel bounds in the level.
 */
public final class TileKey {

    /** The image set. */
    public final TiledImageSet image;
    /** The level (image position in the set). */
    public final int levelIndex;
    /** The tile column. */
    public final int tileColumn;
    /** The tile row. */
    public final int tileRow;
    /** The tile bounds in level pixels, cut off by the level edge. */
    public final Rectangle bounds;

    /**
     * @param image the image set.
     * @param levelIndex the level.
     * @param tileColumn the tile column.
     * @param tileRow the tile row.
     */
    public TileKey(TiledImageSet image, int levelIndex, int tileColumn, int tileRow) {
        this.image = image;
        this.levelIndex = levelIndex;
        this.tileColumn = tileColumn;
        this.tileRow = tileRow;
        TiledImage level = image.getTiledImage(levelIndex);
        this.bounds = TileData.getImageTileBounds(level.getWidth(), level.getHeight(), level.getTileWidth(),
                level.getTileHeight(), tileColumn, tileRow);
    }

    /**
     * Gets the transform from the tile's pixels to world coordinates.
     * @param levelZero the pixel to world transform of the full-resolution level.
     * @return a new transform for this tile.
     */
    public AffineTransform getGeoTransform(AffineTransform levelZero) {
        TiledImage full = image.getTiledImage(0);
        TiledImage level = image.getTiledImage(levelIndex);
        AffineTransform transform = new AffineTransform(levelZero);
        transform.scale((double) full.getWidth() / level.getWidth(), (double) full.getHeight() / level.getHeight());
        transform.translate(bounds.x, bounds.y);
        return transform;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof TileKey)) return false;
        TileKey k = (TileKey)o;
        return k.image == image && k.levelIndex == levelIndex && k.tileColumn == tileColumn && k.tileRow == tileRow;
    }

    @Override
    public int hashCode() {
        return ((System.identityHashCode(image) * 31 + levelIndex) * 31 + tileColumn) * 31 + tileRow;
    }

    @Override
    public String toString() {
        return "TileKey[L" + levelIndex + ":X" + tileColumn + ",Y" + tileRow + "," + bounds + "]";
    }
}
