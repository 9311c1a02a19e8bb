package com.torvibex.orbit.core.geom;

import com.torvibex.orbit.core.object.spatial.SpatialBounds;
import com.torvibex.tool.grid.GridPoint2D;

/**
 * A regular 2D grid of cells from an origin; cell (i,j) covers
 * [originX + i*sizeX, originX + (i+1)*sizeX) by [originY + j*sizeY, originY + (j+1)*sizeY).
 */
public final class Grid2D {
    private final double originX;
    private final double originY;
    private final double cellSizeX;
    private final double cellSizeY;

    /** Creates a grid. */
    public Grid2D(double originX, double originY, double cellSizeX, double cellSizeY) {
        this.originX = originX;
        this.originY = originY;
        this.cellSizeX = cellSizeX;
        this.cellSizeY = cellSizeY;
    }

    /** Writes the index of the cell holding a point. */
    public void getCellIndex(OPoint3D point, GridPoint2D index) {
        index.x = getCellX(point.getX());
        index.y = getCellY(point.getY());
    }

    private int getCellX(double x) {
        return (int) Math.floor((x - originX) / cellSizeX);
    }

    private int getCellY(double y) {
        return (int) Math.floor((y - originY) / cellSizeY);
    }

    /** Gets the X of a (fractional) cell index; index + 0.5 is the cell center. */
    public double getCellPositionX(double cellX) {
        return originX + cellX * cellSizeX;
    }

    /** Gets the Y of a (fractional) cell index; index + 0.5 is the cell center. */
    public double getCellPositionY(double cellY) {
        return originY + cellY * cellSizeY;
    }

    /** Gets the index of the first cell column touching bounds. */
    public int getMinCellX(SpatialBounds bounds) {
        return getCellX(bounds.getMinX());
    }

    /** Gets the index of the first cell row touching bounds. */
    public int getMinCellY(SpatialBounds bounds) {
        return getCellY(bounds.getMinY());
    }

    /** Gets the index of the last cell column touching bounds. */
    public int getMaxCellX(SpatialBounds bounds) {
        return getCellX(bounds.getMaxX());
    }

    /** Gets the index of the last cell row touching bounds. */
    public int getMaxCellY(SpatialBounds bounds) {
        return getCellY(bounds.getMaxY());
    }
}
