package com.torvibex.toolx.image.ext.otm;

import com.torvibex.tool.datakey.DataKey;

import java.awt.geom.AffineTransform;
import java.util.ArrayList;

/**
 * A tile service of the Google Maps kind: spherical Mercator tiles of 256 pixels, 2^z by 2^z at
 * zoom z, asked for with x, y and z parameters. A map URL holding "{x}", "{y}" and "{z}" has them
 * replaced; otherwise the parameters are appended.
 */
final class FormatGoogleMaps extends TileFormat {

    private final String mapUrl;
    private final ArrayList<TileLevel> levels;

    /**
     * @param levelCount the number of zoom levels, from zoom 0.
     * @param mapUrl the map URL.
     * @param config the configuration.
     */
    FormatGoogleMaps(int levelCount, String mapUrl, DataKey config) {
        this.mapUrl = mapUrl.trim();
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
     * @return null: the tiles cover the spherical Mercator grid of the whole earth.
     */
    @Override
    public AffineTransform getGeoReference() {
        return null;
    }

    @Override
    public String getTileURL(int x, int y, TileLevel level) {
        String z = level.getIdentifier();
        if (mapUrl.contains("{x}")) return mapUrl.replace("{x}", "" + x).replace("{y}", "" + y).replace("{z}", z);
        String separator = mapUrl.contains("?") ? "&" : "?";
        return mapUrl + separator + "x=" + x + "&y=" + y + "&z=" + z;
    }
}
