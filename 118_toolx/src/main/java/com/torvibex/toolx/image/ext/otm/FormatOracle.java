package com.torvibex.toolx.image.ext.otm;

import com.torvibex.tool.datakey.DataKey;

import java.awt.geom.AffineTransform;
import java.util.ArrayList;

/**
 * A map cache of an Oracle map server: tiles of 256 pixels, 2^z by 2^z at zoom level z, asked
 * for with the zoomlevel, mx and my parameters; rows (my) count from the bottom. The map URL
 * holds the request to the cache; a MapCache entry of the configuration names the cache.
 */
final class FormatOracle extends TileFormat {

    private final String mapUrl;
    private final String mapCache;
    private final ArrayList<TileLevel> levels;

    /**
     * @param levelCount the number of zoom levels, from zoom 0.
     * @param mapUrl the map URL.
     * @param config the configuration.
     */
    FormatOracle(int levelCount, String mapUrl, DataKey config) {
        this.mapUrl = mapUrl.trim();
        this.mapCache = config.getChildValue("MapCache", "");
        this.levels = TileLevel.createPyramid(0, levelCount, 256);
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
     * @return null: the cache covers the spherical Mercator grid of the whole earth.
     */
    @Override
    public AffineTransform getGeoReference() {
        return null;
    }

    @Override
    public String getTileURL(int x, int y, TileLevel level) {
        StringBuilder url = new StringBuilder(mapUrl);
        url.append(mapUrl.contains("?") ? "&" : "?");
        if (mapCache.length() > 0) url.append("mapcache=").append(mapCache).append('&');
        url.append("zoomlevel=").append(level.getIdentifier());
        url.append("&mx=").append(x);
        url.append("&my=").append(level.getTileCountY() - 1 - y);
        return url.toString();
    }
}
