package com.torvibex.toolx.image.ext.otm;

import com.torvibex.tool.Numbers;
import com.torvibex.tool.datakey.DataKey;

import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;

/**
 * A tile service whose tile URLs are templates: "&lt;Level&gt;", "&lt;TileX&gt;" and
 * "&lt;TileY&gt;" are replaced by the level identifier and the tile column and row. With several
 * templates (mirrors), one is picked at random for each tile.
 */
public final class FormatGeneric extends TileFormat {

    private final ArrayList<TileLevel> levels;
    private final ArrayList<String> tileUrls = new ArrayList<String>();
    private String crs;
    private AffineTransform geoReference;
    private Rectangle2D spatialBounds;
    private String diskCacheName;

    /**
     * @param levels the levels, from the least to the most detailed.
     */
    public FormatGeneric(ArrayList<TileLevel> levels) {
        this.levels = levels;
    }

    /**
     * Creates the format of an OTM file: a pyramid of 256-pixel tiles, 2^z by 2^z at level z.
     * @param levelCount the number of levels.
     * @param mapUrls the URL templates.
     * @param config the configuration.
     * @return the format.
     */
    public static FormatGeneric create(int levelCount, String[] mapUrls, DataKey config) {
        FormatGeneric format = new FormatGeneric(TileLevel.createPyramid(0, levelCount, 256));
        for (String url : mapUrls) {
            if (url.trim().length() > 0) format.addTileURL(url.trim());
        }
        return format;
    }

    /**
     * @param url a URL template.
     */
    public void addTileURL(String url) {
        tileUrls.add(url);
    }

    /**
     * @param crs the CRS of the georeference.
     */
    public void setCRS(String crs) {
        this.crs = crs;
    }

    @Override
    public String getCRS() {
        return crs;
    }

    /**
     * @param geoReference the transform from pixels of the most detailed level to CRS
     *        coordinates, or null.
     */
    public void setGeoReference(AffineTransform geoReference) {
        this.geoReference = geoReference;
    }

    @Override
    public AffineTransform getGeoReference() {
        return (geoReference != null) ? new AffineTransform(geoReference) : null;
    }

    /**
     * @param spatialBounds the bounds of the data in CRS coordinates, or null.
     */
    public void setSpatialBounds(Rectangle2D spatialBounds) {
        this.spatialBounds = spatialBounds;
    }

    @Override
    public Rectangle2D getSpatialBounds() {
        return spatialBounds;
    }

    /**
     * @param diskCacheName the name of the local cache of the tiles.
     */
    public void setDiskCacheName(String diskCacheName) {
        this.diskCacheName = diskCacheName;
    }

    @Override
    public String getDiskCacheName() {
        return diskCacheName;
    }

    @Override
    public TileFormat initialize() {
        return this;
    }

    @Override
    public ArrayList<TileLevel> getLevels() {
        return levels;
    }

    @Override
    public String getTileURL(int x, int y, TileLevel level) {
        if (tileUrls.isEmpty()) return null;
        String url = tileUrls.get(Numbers.nextRandomInt(tileUrls.size()));
        return url.replace("<Level>", level.getIdentifier()).replace("<TileX>", "" + x).replace("<TileY>", "" + y);
    }
}
