package com.torvibex.app.ext.feature_detection.ghosts;

import com.torvibex.orbit.core.object.spatial.SpatialArea;
import com.torvibex.orbit.core.object.spatial.SpatialBounds;

import java.util.ArrayList;
import java.util.List;

/**
 * The street area of one tile of the ghost detection: the tile's part of the included area, less
 * the excluded areas, in one CRS.
 */
public class StreetAreasReader {

    private final SpatialArea includedArea;
    private final List<SpatialArea> excludedAreas;
    private final SpatialBounds tileBounds;
    private final String crs;

    /**
     * @param includedArea the area to clean
     * @param excludedAreas areas inside it to leave alone, or null
     * @param tileBounds the tile, or null for the whole area
     * @param crs the CRS of the areas and the tile
     */
    public StreetAreasReader(SpatialArea includedArea, List<SpatialArea> excludedAreas, SpatialBounds tileBounds, String crs) {
        this.includedArea = includedArea;
        this.excludedAreas = excludedAreas != null ? excludedAreas : new ArrayList<SpatialArea>();
        this.tileBounds = tileBounds;
        this.crs = crs;
    }

    /** @return the CRS of the areas */
    public String getCRS() {
        return crs;
    }

    /** @return the tile, or null */
    public SpatialBounds getTileBounds() {
        return tileBounds;
    }

    /**
     * Whether a position lies in the street area: in the tile, in the included area and in no
     * excluded area.
     * @param x the x in the CRS of the areas
     * @param y the y
     * @return true inside the street area
     */
    public boolean contains(double x, double y) {
        if (tileBounds != null && (x < tileBounds.getMinX() || x > tileBounds.getMaxX() || y < tileBounds.getMinY() || y > tileBounds.getMaxY()))
            return false;
        if (includedArea != null && !includedArea.getPath().contains(x, y))
            return false;
        for (SpatialArea excluded : excludedAreas)
            if (excluded.getPath().contains(x, y))
                return false;
        return true;
    }
}
