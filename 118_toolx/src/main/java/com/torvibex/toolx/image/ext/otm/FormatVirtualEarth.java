package com.torvibex.toolx.image.ext.otm;

import java.awt.geom.AffineTransform;
import java.util.ArrayList;

/**
 * A tile service of the Virtual Earth kind: spherical Mercator tiles of 256 pixels from zoom 1,
 * each named by its quadkey. A map URL holding "{quadkey}" has it replaced; otherwise the quadkey
 * is appended.
 */
final class FormatVirtualEarth extends TileFormat {

    private final String mapUrl;
    private final ArrayList<TileLevel> levels;

    /**
     * @param levelCount the number of zoom levels, from zoom 1.
     * @param mapUrl the map URL.
     */
    FormatVirtualEarth(int levelCount, String mapUrl) {
        this.mapUrl = mapUrl.trim();
        this.levels = TileLevel.createPyramid(1, levelCount, 256);
    }

    /**
     * Gets the quadkey of a tile: one digit per zoom level, from the least detailed, each
     * telling the quarter of the tile (1 for the right, 2 for the lower half).
     * @param x the tile column.
     * @param y the tile row.
     * @param level the zoom level.
     * @return the quadkey.
     */
    static String getQuadKey(int x, int y, int level) {
        StringBuilder key = new StringBuilder(level);
        for (int i = level; i > 0; i--) {
            int mask = 1 << (i - 1);
            int digit = 0;
            if ((x & mask) != 0) digit += 1;
            if ((y & mask) != 0) digit += 2;
            key.append((char)('0' + digit));
        }
        return key.toString();
    }

    @Override
    public TileFormat initialize() {
        return this;
    }

    @Override
    public ArrayList<TileLevel> getLevels() {
        return levels;
    }

    /**
     * @return null: the tiles cover the spherical Mercator grid of the whole earth.
     */
    @Override
    public AffineTransform getGeoReference() {
        return null;
    }

    @Override
    public String getTileURL(int x, int y, TileLevel level) {
        String quadKey = getQuadKey(x, y, Integer.parseInt(level.getIdentifier()));
        if (mapUrl.contains("{quadkey}")) return mapUrl.replace("{quadkey}", quadKey);
        return mapUrl + quadKey;
    }
}
