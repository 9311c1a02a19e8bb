package com.torvibex.toolx.image.ext.otm;

import com.torvibex.tool.Numbers;
import com.torvibex.tool.datakey.DataKey;

import java.awt.geom.AffineTransform;
import java.util.ArrayList;

/**
 * A tile service of the OpenStreetMap kind: spherical Mercator tiles of 256 pixels, 2^z by 2^z at
 * zoom z, found at "url/z/x/y.png" (the extension given by ImageFormat in the configuration). A
 * URL holding "{z}", "{x}" and "{y}" has them replaced instead. With several URLs (mirrors), one is
 * picked at random for each tile.
 */
final class FormatOpenStreetMap extends TileFormat {

    private final ArrayList<String> mapUrls = new ArrayList<String>();
    private final String extension;
    private final ArrayList<TileLevel> levels;

    /**
     * @param levelCount the number of zoom levels, from zoom 0.
     * @param mapUrls the map URLs.
     * @param config the configuration.
     */
    FormatOpenStreetMap(int levelCount, String[] mapUrls, DataKey config) {
        for (String url : mapUrls) {
            String u = url.trim();
            if (u.length() > 0) this.mapUrls.add(u.endsWith("/") ? u.substring(0, u.length() - 1) : u);
        }
        this.extension = config.getChildValue("ImageFormat", "png");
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
        if (mapUrls.isEmpty()) return null;
        String url = mapUrls.get(Numbers.nextRandomInt(mapUrls.size()));
        String z = level.getIdentifier();
        if (url.contains("{x}")) return url.replace("{z}", z).replace("{x}", "" + x).replace("{y}", "" + y);
        return url + "/" + z + "/" + x + "/" + y + "." + extension;
    }
}
