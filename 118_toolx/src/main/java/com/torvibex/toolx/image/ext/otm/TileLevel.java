package com.torvibex.toolx.image.ext.otm;

import java.awt.geom.Point2D;
import java.util.ArrayList;

/**
 * One zoom level of a tile service: a grid of tiles of equal size, the identifier the service
 * names the level with, and its zoom relative to the most detailed level (1 for that one). The
 * grid may start at an offset (in pixels of the level) from the corner shared by all levels, and
 * only part of it may be served (limits).
 */
public final class TileLevel {

    private final String identifier;
    private final Point2D.Double offset;
    private final int tileSizeX;
    private final int tileSizeY;
    private final int tileCountX;
    private final int tileCountY;
    private final double zoomLevel;
    private int minTileX;
    private int minTileY;
    private int maxTileX;
    private int maxTileY;

    /**
     * Creates a level whose tiles are all served.
     * @param identifier the identifier of the level in tile requests.
     * @param offset the position of the grid in pixels of the level, or null for (0,0).
     * @param tileSizeX the tile width.
     * @param tileSizeY the tile height.
     * @param tileCountX the number of tile columns.
     * @param tileCountY the number of tile rows.
     * @param zoomLevel the zoom relative to the most detailed level.
     */
    public TileLevel(String identifier, Point2D.Double offset, int tileSizeX, int tileSizeY, int tileCountX,
            int tileCountY, double zoomLevel) {
        this.identifier = identifier;
        this.offset = (offset != null) ? offset : new Point2D.Double(0, 0);
        this.tileSizeX = tileSizeX;
        this.tileSizeY = tileSizeY;
        this.tileCountX = tileCountX;
        this.tileCountY = tileCountY;
        this.zoomLevel = zoomLevel;
        this.minTileX = 0;
        this.minTileY = 0;
        this.maxTileX = tileCountX - 1;
        this.maxTileY = tileCountY - 1;
    }

    /**
     * Picks the level to read at a scale: the least detailed level whose zoom is still at least
     * the scale, else the most detailed one.
     * @param scale the scale wanted (1 for the most detailed level).
     * @param levels the levels, from the least to the most detailed.
     * @return the level.
     */
    public static TileLevel getLevelBestOverall(double scale, ArrayList<TileLevel> levels) {
        TileLevel best = null;
        for (TileLevel level : levels) {
            if (level.zoomLevel >= scale && (best == null || level.zoomLevel < best.zoomLevel)) best = level;
        }
        if (best != null) return best;
        for (TileLevel level : levels) {
            if (best == null || level.zoomLevel > best.zoomLevel) best = level;
        }
        return best;
    }

    /**
     * Creates the levels of a square pyramid of 2^z by 2^z tiles at zoom z, named by z, each level
     * doubling the previous one.
     * @param firstZoom the zoom of the least detailed level.
     * @param levelCount the number of levels.
     * @param tileSize the width and height of the tiles.
     * @return the levels, from the least to the most detailed.
     */
    static ArrayList<TileLevel> createPyramid(int firstZoom, int levelCount, int tileSize) {
        ArrayList<TileLevel> levels = new ArrayList<TileLevel>();
        for (int i = 0; i < levelCount; i++) {
            int zoom = firstZoom + i;
            int count = 1 << zoom;
            levels.add(new TileLevel("" + zoom, null, tileSize, tileSize, count, count,
                    1.0 / (1L << (levelCount - 1 - i))));
        }
        return levels;
    }

    /**
     * Limits the tiles served to a range of columns and rows, bounds included.
     * @param minTileX the first column.
     * @param minTileY the first row.
     * @param maxTileX the last column.
     * @param maxTileY the last row.
     */
    public void setLimits(int minTileX, int minTileY, int maxTileX, int maxTileY) {
        this.minTileX = minTileX;
        this.minTileY = minTileY;
        this.maxTileX = maxTileX;
        this.maxTileY = maxTileY;
    }

    /**
     * @param tileX a tile column.
     * @param tileY a tile row.
     * @return true when the tile is in the grid and in the limits.
     */
    public boolean isTileAvailable(int tileX, int tileY) {
        return tileX >= 0 && tileY >= 0 && tileX < tileCountX && tileY < tileCountY && tileX >= minTileX
                && tileX <= maxTileX && tileY >= minTileY && tileY <= maxTileY;
    }

    /**
     * @return the identifier of the level in tile requests.
     */
    public String getIdentifier() {
        return identifier;
    }

    /**
     * @return the position of the grid in pixels of the level.
     */
    public Point2D.Double getOffset() {
        return new Point2D.Double(offset.x, offset.y);
    }

    /**
     * @return the tile width.
     */
    public int getTileSizeX() {
        return tileSizeX;
    }

    /**
     * @return the tile height.
     */
    public int getTileSizeY() {
        return tileSizeY;
    }

    /**
     * @return the number of tile columns.
     */
    public int getTileCountX() {
        return tileCountX;
    }

    /**
     * @return the number of tile rows.
     */
    public int getTileCountY() {
        return tileCountY;
    }

    /**
     * @return the width of the level in pixels, from the shared corner to the end of the grid.
     */
    public int getImageSizeX() {
        return (int)Math.ceil(offset.x + (double)tileCountX * tileSizeX);
    }

    /**
     * @return the height of the level in pixels, from the shared corner to the end of the grid.
     */
    public int getImageSizeY() {
        return (int)Math.ceil(offset.y + (double)tileCountY * tileSizeY);
    }

    /**
     * @return the zoom relative to the most detailed level.
     */
    public double getZoomLevel() {
        return zoomLevel;
    }

    @Override
    public String toString() {
        return "TileLevel[" + identifier + "," + tileCountX + "x" + tileCountY + " tiles of " + tileSizeX + "x"
                + tileSizeY + ",zoom " + zoomLevel + "]";
    }
}
