package com.torvibex.orbitx.pointcloud.util;

import com.torvibex.orbit.core.geom.GeometryFile;
import com.torvibex.orbit.core.geom.OPoint3D;
import com.torvibex.orbit.system.dataset.descriptor.coordinate.DataSetCRS;
import com.torvibex.orbitx.pointcloud.model.CloudPoint;
import com.torvibex.orbitx.pointcloud.model.Grid3D;
import com.torvibex.orbitx.pointcloud.model.GridPoint3D;
import com.torvibex.orbitx.pointcloud.model.TileDataFilter;
import com.torvibex.tool.message.Message;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.TreeMap;

/**
 * Limits the point density of tiles: each tile is divided in voxels (a number per tile side) and a
 * voxel keeps at most a maximum number of points, the first ones in the tile order. The voxels
 * where points were removed can be remembered and saved as a point file.
 */
public final class TileDataFilterDensity implements TileDataFilter {

    /** Most points kept per voxel. */
    private final int maxVoxelPoints;

    /** Voxels per tile side. */
    private final int voxelsPerSide;

    /** Removed point count per tile, by tile cell and voxel (null when not kept). */
    private TreeMap<GridPoint3D, HashMap<Integer, Integer>> removeMap;

    /** Total number of removed points. */
    private long removeCount;

    /**
     * Creates the filter.
     *
     * @param maxVoxelPoints Most points kept per voxel.
     * @param voxelsPerSide Voxels per tile side.
     * @param keepRemoveMap Remember where points were removed, for saveRemoveMap.
     */
    public TileDataFilterDensity(int maxVoxelPoints, int voxelsPerSide, boolean keepRemoveMap) {
        this.maxVoxelPoints = maxVoxelPoints;
        this.voxelsPerSide = voxelsPerSide;
        this.removeMap = keepRemoveMap ? new TreeMap<GridPoint3D, HashMap<Integer, Integer>>() : null;
        this.removeCount = 0;
    }

    @Override
    public synchronized void filterTileData(String crs, Grid3D tileGrid, GridPoint3D tile, ArrayList<CloudPoint> points) {
        double x0 = tileGrid.getX0() + tile.x * tileGrid.getCellSizeX();
        double y0 = tileGrid.getY0() + tile.y * tileGrid.getCellSizeY();
        double z0 = tileGrid.getZ0() + tile.z * tileGrid.getCellSizeZ();
        double vx = tileGrid.getCellSizeX() / voxelsPerSide;
        double vy = tileGrid.getCellSizeY() / voxelsPerSide;
        double vz = tileGrid.getCellSizeZ() / voxelsPerSide;

        HashMap<Integer, Integer> counts = new HashMap<Integer, Integer>();
        HashMap<Integer, Integer> removed = new HashMap<Integer, Integer>();
        ArrayList<CloudPoint> kept = new ArrayList<CloudPoint>(points.size());
        for (CloudPoint p : points) {
            int voxel = voxelIndex(p.getX(), x0, vx) + voxelsPerSide * (voxelIndex(p.getY(), y0, vy)
                        + voxelsPerSide * voxelIndex(p.getZ(), z0, vz));
            Integer n = counts.get(voxel);
            int count = (n == null) ? 1 : n + 1;
            counts.put(voxel, count);
            if (count <= maxVoxelPoints) {
                kept.add(p);
            } else {
                Integer r = removed.get(voxel);
                removed.put(voxel, (r == null) ? 1 : r + 1);
            }
        }
        int removedHere = points.size() - kept.size();
        if (removedHere == 0) return;
        points.clear();
        points.addAll(kept);
        removeCount += removedHere;

        // Remember the voxels with removed points.
        if (removeMap != null) {
            HashMap<Integer, Integer> tileRemoved = removeMap.get(tile);
            if (tileRemoved == null) {
                tileRemoved = new HashMap<Integer, Integer>();
                removeMap.put(tile.copy(), tileRemoved);
            }
            for (Integer voxel : removed.keySet()) {
                Integer r = tileRemoved.get(voxel);
                tileRemoved.put(voxel, (r == null ? 0 : r) + removed.get(voxel));
            }
        }
    }

    /* The voxel index along one axis, clamped to the tile. */
    private int voxelIndex(double value, double origin, double size) {
        int i = (int) Math.floor((value - origin) / size);
        return Math.max(0, Math.min(voxelsPerSide - 1, i));
    }

    /** The number of points removed so far. */
    public synchronized long getRemoveCount() {
        return removeCount;
    }

    /**
     * Writes the centers of the voxels where points were removed to a point file (in the given
     * CRS); nothing is written when the map was not kept.
     */
    public synchronized void saveRemoveMap(String fileName, String crs, Grid3D tileGrid) throws Exception {
        if (removeMap == null) return;
        double vx = tileGrid.getCellSizeX() / voxelsPerSide;
        double vy = tileGrid.getCellSizeY() / voxelsPerSide;
        double vz = tileGrid.getCellSizeZ() / voxelsPerSide;
        ArrayList<OPoint3D> centers = new ArrayList<OPoint3D>();
        for (GridPoint3D tile : removeMap.keySet()) {
            for (Integer voxel : removeMap.get(tile).keySet()) {
                int ix = voxel % voxelsPerSide;
                int iy = (voxel / voxelsPerSide) % voxelsPerSide;
                int iz = voxel / (voxelsPerSide * voxelsPerSide);
                centers.add(new OPoint3D(tileGrid.getX0() + tile.x * tileGrid.getCellSizeX() + (ix + 0.5) * vx,
                                         tileGrid.getY0() + tile.y * tileGrid.getCellSizeY() + (iy + 0.5) * vy,
                                         tileGrid.getZ0() + tile.z * tileGrid.getCellSizeZ() + (iz + 0.5) * vz, false));
            }
        }
        GeometryFile.writePointFile3D(fileName, centers, false);
        if (crs != null) {
            DataSetCRS.setResourceCRS(fileName, crs);
        }
        Message.print("TileDataFilterDensity", "Saved " + centers.size() + " filtered voxels to '" + fileName + "'");
    }

    /** Forgets the remove map. */
    public synchronized void close() {
        removeMap = null;
    }
}
