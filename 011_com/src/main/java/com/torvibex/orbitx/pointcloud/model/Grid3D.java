package com.torvibex.orbitx.pointcloud.model;

import com.torvibex.orbit.core.coordinate.ext3d.Coord3dDouble;
import com.torvibex.orbit.core.geom.OPoint3D;
import com.torvibex.orbit.core.object.spatial.SpatialBounds;

/**
 * A regular 3D grid: an origin and a cell size along each axis. Cell (i,j,k) covers
 * [x0 + i*sx, x0 + (i+1)*sx) and likewise along y and z.
 */
public final class Grid3D {

    private final double x0;
    private final double y0;
    private final double z0;
    private final double cellSizeX;
    private final double cellSizeY;
    private final double cellSizeZ;

    /** Creates a grid from its origin and cell sizes. */
    public Grid3D(double x0, double y0, double z0, double cellSizeX, double cellSizeY, double cellSizeZ) {
        this.x0 = x0;
        this.y0 = y0;
        this.z0 = z0;
        this.cellSizeX = cellSizeX;
        this.cellSizeY = cellSizeY;
        this.cellSizeZ = cellSizeZ;
    }

    public double getX0() { return x0; }
    public double getY0() { return y0; }
    public double getZ0() { return z0; }
    public double getCellSizeX() { return cellSizeX; }
    public double getCellSizeY() { return cellSizeY; }
    public double getCellSizeZ() { return cellSizeZ; }

    /** The cell sizes as a point. */
    public OPoint3D getCellSize() {
        return new OPoint3D(cellSizeX, cellSizeY, cellSizeZ, false);
    }

    /** The cell index along x of a position. */
    public int getTileIndexX(double x) { return (int) Math.floor((x - x0) / cellSizeX); }
    public int getTileIndexY(double y) { return (int) Math.floor((y - y0) / cellSizeY); }
    public int getTileIndexZ(double z) { return (int) Math.floor((z - z0) / cellSizeZ); }

    /** The cell index along x of a float position. */
    public int getTileIndexX(float x) { return getTileIndexX((double) x); }
    public int getTileIndexY(float y) { return getTileIndexY((double) y); }
    public int getTileIndexZ(float z) { return getTileIndexZ((double) z); }

    /** The bounds of a cell. */
    public SpatialBounds getTileBounds(GridPoint3D cell) {
        double minX = x0 + cell.x * cellSizeX;
        double minY = y0 + cell.y * cellSizeY;
        double minZ = z0 + cell.z * cellSizeZ;
        return SpatialBounds.fromXYZ(minX, minY, minZ, minX + cellSizeX, minY + cellSizeY, minZ + cellSizeZ);
    }

    /** The center of a cell. */
    public Coord3dDouble getTileCenter(GridPoint3D cell) {
        return new Coord3dDouble(x0 + (cell.x + 0.5) * cellSizeX, y0 + (cell.y + 0.5) * cellSizeY,
                                 z0 + (cell.z + 0.5) * cellSizeZ);
    }

    /** A grid with the same origin and cells the given number of times larger. */
    public Grid3D scale(int factor) {
        return new Grid3D(x0, y0, z0, cellSizeX * factor, cellSizeY * factor, cellSizeZ * factor);
    }

    @Override
    public String toString() {
        return "Grid3D origin (" + x0 + "," + y0 + "," + z0 + ") cell (" + cellSizeX + "," + cellSizeY + "," + cellSizeZ + ")";
    }
}
