package com.torvibex.app.ext.feature_detection.ghosts;

import com.torvibex.orbit.core.coordinate.ext3d.Coord3dDouble;
import com.torvibex.orbit.core.coordinate.system.projection.LocalGeoGraphicPlane;
import com.torvibex.orbit.core.object.spatial.SpatialArea;
import com.torvibex.orbit.core.object.spatial.SpatialBounds;

import java.util.ArrayList;
import java.util.List;

/**
 * Helpers of the ghost detection: the metric CRS it works in, and the tiling of the areas.
 */
public class Utils {

    /**
     * A metric CRS to work in around a position: the local plane (east, north, up in metres) that
     * touches the earth there.
     * @param crs the CRS of the position
     * @param centre the position
     * @return the code of the local CRS
     */
    public static String getGeocentricCRS(String crs, Coord3dDouble centre) {
        return LocalGeoGraphicPlane.getLocalCRS(crs, centre);
    }

    /**
     * Cuts the bounds of an area into square tiles, keeping the tiles that touch the area.
     * @param area the area
     * @param tileSize the edge of the tiles
     * @return the tiles, row by row from the lowest corner
     */
    public static SpatialBounds[] divideArea(SpatialArea area, double tileSize) {
        SpatialBounds b = area.getBounds();
        int nx = Math.max(1, (int) Math.ceil(b.getSizeX() / tileSize));
        int ny = Math.max(1, (int) Math.ceil(b.getSizeY() / tileSize));
        List<SpatialBounds> tiles = new ArrayList<SpatialBounds>();
        for (int j = 0; j < ny; j++)
            for (int i = 0; i < nx; i++) {
                double x = b.getMinX() + i * tileSize, y = b.getMinY() + j * tileSize;
                SpatialBounds tile = SpatialBounds.fromXYZ(x, y, b.getMinZ(), Math.min(x + tileSize, b.getMaxX()),
                        Math.min(y + tileSize, b.getMaxY()), b.getMaxZ());
                if (area.hasOverlap(tile))
                    tiles.add(tile);
            }
        return tiles.toArray(new SpatialBounds[tiles.size()]);
    }

    /**
     * The areas that reach into bounds.
     * @param areas the areas, or null
     * @param bounds the bounds
     * @return the areas overlapping the bounds (in plan), in order
     */
    public static List<SpatialArea> getInner(List<SpatialArea> areas, SpatialBounds bounds) {
        List<SpatialArea> inner = new ArrayList<SpatialArea>();
        if (areas != null)
            for (SpatialArea a : areas)
                if (a.getBounds().hasOverlap2D(bounds))
                    inner.add(a);
        return inner;
    }

    /**
     * The areas that reach into another area.
     * @param areas the areas, or null
     * @param area the area
     * @return the areas whose bounds overlap the area, in order
     */
    public static List<SpatialArea> getInnerAreas(SpatialArea[] areas, SpatialArea area) {
        List<SpatialArea> inner = new ArrayList<SpatialArea>();
        if (areas != null)
            for (SpatialArea a : areas)
                if (area.hasOverlap(a.getBounds()))
                    inner.add(a);
        return inner;
    }
}
