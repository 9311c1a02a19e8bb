package com.torvibex.toolx.image.ext.otm;

import com.torvibex.tool.image.RenderHints;
import com.torvibex.tool.image.sample.SampleValue;
import com.torvibex.tool.image.tile.TileData;
import com.torvibex.tool.image.tile.TiledImage;
import com.torvibex.tool.image.util.ImageLoader;
import com.torvibex.tool.image.util.ImageLoaderURL;
import com.torvibex.tool.promise.APromise;

import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;

/**
 * One level of an Orbit Tile Map as a tiled image: the tile grid of the level, each tile loaded
 * from its URL.
 */
final class OTMFileLevel extends TiledImage {

    private final OTMFileReader reader;
    private final TileLevel level;

    /**
     * @param reader the reader of the file.
     * @param levelIndex the index of the level in the format's levels.
     * @param overviewIndex the index of the level as an overview, 0 for the most detailed.
     */
    OTMFileLevel(OTMFileReader reader, int levelIndex, int overviewIndex) {
        this(reader, reader.getTileFormat().getLevels().get(levelIndex), overviewIndex);
    }

    private OTMFileLevel(OTMFileReader reader, TileLevel level, int overviewIndex) {
        super(overviewIndex, level.getTileCountX() * level.getTileSizeX(), level.getTileCountY() * level.getTileSizeY(),
                level.getTileSizeX(), level.getTileSizeY(), transform(reader.getGeoReference(), level));
        this.reader = reader;
        this.level = level;
    }

    /* The transform of the grid of a level: that of the most detailed level, scaled by the
       zoom, from the corner of the grid. */
    private static AffineTransform transform(AffineTransform geoReference, TileLevel level) {
        if (geoReference == null) return null;
        AffineTransform t = new AffineTransform(geoReference);
        t.scale(1.0 / level.getZoomLevel(), 1.0 / level.getZoomLevel());
        Point2D.Double offset = level.getOffset();
        t.translate(offset.x, offset.y);
        return t;
    }

    @Override
    public APromise<TileData> readTileDataAsync(int tileX, int tileY, int tileCount) {
        TileFormat format = reader.getTileFormat();
        RenderHints hints = null;
        if (reader.hasTransparentColor()) {
            hints = new RenderHints(null);
            hints.setTransparentColor(reader.getTransparentColor());
            hints.setTransparentColorMargin(reader.getTransparentColorMargin());
        }
        ImageLoader[] loaders = new ImageLoader[tileCount];
        int x = tileX;
        int y = tileY;
        for (int i = 0; i < tileCount; i++) {
            // Tiles the service does not serve get no loader.
            if (isTileAvailable(x, y)) {
                String url = format.getTileURL(x, y, level);
                if (url != null) loaders[i] = new ImageLoaderURL(url, TileData.getImageTileBounds(getWidth(),
                        getHeight(), getTileWidth(), getTileHeight(), x, y), hints);
            }
            if (++x == getTileCountX()) {
                x = 0;
                y++;
            }
        }
        return APromise.promise(new TileData(tileX, tileY, loaders));
    }

    /**
     * @return null: the tiles hold colors, not raster samples.
     */
    @Override
    public SampleValue[] getMinMaxRasterSample(TileData data, int tileIndex) {
        return null;
    }

    @Override
    public boolean isTileAvailable(int tileX, int tileY) {
        return level.isTileAvailable(tileX, tileY);
    }
}
