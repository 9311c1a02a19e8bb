/*
 * Orders tiles for loading: a tile with a larger level number sorts before one with a smaller
 * number, and tiles of equal level sort by the view-space distance of their center, nearest first.
 * Each distance is computed once per tile object, from the projection and transform given at
 * construction, and cached. The cache is never cleared, so one sorter serves one projection.
 */
package com.torvibex.orbitx.pointcloud.rendergl;

import com.torvibex.orbit.core.geom.OPoint3D;
import com.torvibex.orbit.core.geom.Transform3D;
import com.torvibex.orbit.core.render.ViewProjection;
import com.torvibex.orbitx.pointcloud.model.TileIndex;
import com.torvibex.orbitx.pointcloud.viewclip.TileSpatialIndex;

import java.util.Comparator;
import java.util.IdentityHashMap;

/**
 * Orders tiles for loading: coarser levels first (they cover the view soonest), then by the
 * view distance of the tile center, nearest first.
 */
final class TileLoadSorter implements Comparator<TileIndex> {

    private final TileSpatialIndex index;
    private final Transform3D pointsToWorld;
    private final ViewProjection projection;

    /** View distances already computed. */
    private final IdentityHashMap<TileIndex, Double> distances;

    TileLoadSorter(TileSpatialIndex index, Transform3D pointsToWorld, ViewProjection projection) {
        this.index = index;
        this.pointsToWorld = pointsToWorld;
        this.projection = projection;
        // Keyed by identity, so two distinct but equal TileIndex objects each get their own entry.
        this.distances = new IdentityHashMap<TileIndex, Double>();
    }

    /**
     * Takes the tile center from its level's grid, moves it into world space when a
     * points-to-world transform is set, then into view space; its length is the distance from the
     * view origin.
     */
    private double getDistance(TileIndex tile) {
        Double distance = distances.get(tile);
        if (distance == null) {
            OPoint3D center = OPoint3D.fromCoordinate(
                    index.getLevel(tile.getLevel()).getTileGrid().getTileCenter(tile.getGridIndex()), true);
            if (pointsToWorld != null) pointsToWorld.transform(center, center);
            projection.worldToView(center, center);
            distance = center.getLength();
            distances.put(tile, distance);
        }
        return distance;
    }

    @Override
    public int compare(TileIndex t1, TileIndex t2) {
        if (t1.getLevel() != t2.getLevel()) {
            // Example: levels 3 and 1 give -1, so the level-3 tile comes first.
            return t1.getLevel() > t2.getLevel() ? -1 : 1;
        }
        return Double.compare(getDistance(t1), getDistance(t2));
    }
}
