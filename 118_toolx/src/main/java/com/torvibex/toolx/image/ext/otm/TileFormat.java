package com.torvibex.toolx.image.ext.otm;

import com.torvibex.tool.datakey.DataKey;

import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Properties;

/**
 * A tile service format of an Orbit Tile Map: its zoom levels, from the least to the most
 * detailed, and the URL of each tile. Formats are configured by their constructor (or by
 * {@link #configure} when made by class name) and then initialized.
 */
public abstract class TileFormat {

    /**
     * Gets ready to serve tiles, asking the service for its description when needed.
     * @return the format to use, usually this one.
     * @throws Exception if the service cannot be described.
     */
    public abstract TileFormat initialize() throws Exception;

    /**
     * @return the levels, from the least to the most detailed.
     */
    public abstract ArrayList<TileLevel> getLevels();

    /**
     * @return the transform from pixels of the most detailed level to CRS coordinates, or null
     *         for the spherical Mercator grid of the whole earth.
     */
    public abstract AffineTransform getGeoReference();

    /**
     * @param x the tile column.
     * @param y the tile row.
     * @param level the level.
     * @return the URL of the tile, or null when the format cannot tell it yet.
     */
    public abstract String getTileURL(int x, int y, TileLevel level);

    /**
     * Configures a format made by class name.
     * @param levelCount the number of levels the configuration gives.
     * @param serverUrls the server URLs.
     * @param config the configuration.
     * @throws Exception if the configuration is not valid; by default always, as the format is
     *         configured by its constructor.
     */
    public void configure(int levelCount, String[] serverUrls, DataKey config) throws Exception {
        throw new RuntimeException("TileFormat : Format " + getClass().getName() + " is configured by its constructor");
    }

    /**
     * Adds the request headers a tile request needs (such as authorization); none by default.
     * @param requestProperties the request headers.
     * @param tileX the tile column.
     * @param tileY the tile row.
     * @param level the level.
     */
    public void setRequestProperties(Properties requestProperties, int tileX, int tileY, TileLevel level) {
    }

    /**
     * @return the earth radius of the spherical grid, in meters (WGS84 by default).
     */
    public double getEarthRadius() {
        return 6378137.0;
    }

    /**
     * @return the CRS of the georeference, or null when the format names none.
     */
    public String getCRS() {
        return null;
    }

    /**
     * @return the bounds of the data in CRS coordinates, or null when the format gives none.
     */
    public Rectangle2D getSpatialBounds() {
        return null;
    }

    /**
     * @return the name of the local cache of the tiles, or null to use the one of the file.
     */
    public String getDiskCacheName() {
        return null;
    }

    /**
     * @return the least detailed level.
     */
    public TileLevel getLowestLevel() {
        return getLevels().get(0);
    }
}
