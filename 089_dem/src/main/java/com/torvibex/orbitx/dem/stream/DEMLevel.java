package com.torvibex.orbitx.dem.stream;

import com.torvibex.tool.image.StandardModels;
import com.torvibex.tool.image.raster.FloatRaster;
import com.torvibex.tool.image.tile.TileData;
import com.torvibex.tool.image.tile.TileDataReader;
import com.torvibex.tool.image.tile.TiledImage;
import com.torvibex.tool.image.tile.TiledImageSet;

import java.awt.Rectangle;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One resolution level of a streamed DEM. The whole level can be read at once (readRaster);
 * otherwise samples are read tile by tile, and the last tiles used are kept.
 */
public final class DEMLevel {
    /** The number of tiles kept in memory. */
    private static final int TILE_CACHE_SIZE = 64;

    private final TiledImageSet imageSet;
    private final TiledImage image;
    private final int levelIndex;
    private final float invalidSample;
    private FloatRaster raster;
    private final LinkedHashMap<Integer, float[]> tiles;

    /**
     * @param imageSet The opened image set of the DEM raster.
     * @param levelIndex The level, 0 the full resolution.
     * @param invalidSample The sample that marks a missing height, given to unavailable tiles.
     */
    DEMLevel(TiledImageSet imageSet, int levelIndex, float invalidSample) {
        this.imageSet = imageSet;
        this.image = imageSet.getTiledImage(levelIndex);
        this.levelIndex = levelIndex;
        this.invalidSample = invalidSample;
        this.raster = null;
        this.tiles = new LinkedHashMap<Integer, float[]>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<Integer, float[]> eldest) {
                return size() > TILE_CACHE_SIZE;
            }
        };
    }

    public int getLevelIndex() {
        return levelIndex;
    }

    int getWidth() {
        return image.getWidth();
    }

    int getHeight() {
        return image.getHeight();
    }

    /**
     * Reads the whole level into memory.
     */
    public void readRaster() throws Exception {
        raster = read(new Rectangle(0, 0, image.getWidth(), image.getHeight()));
    }

    /**
     * @return The raster read by readRaster, or null.
     */
    public FloatRaster getRaster() {
        return raster;
    }

    /**
     * Gives a sample; the pixel must lie inside the level.
     */
    synchronized float getSample(int x, int y) throws Exception {
        if (raster != null) {
            return ((float[]) raster.getBuffer())[y * image.getWidth() + x];
        }
        final int tileX = x / image.getTileWidth(), tileY = y / image.getTileHeight();
        final Integer key = tileY * image.getTileCountX() + tileX;
        final Rectangle tileBounds = TileData.getImageTileBounds(image.getWidth(), image.getHeight(), image.getTileWidth(), image.getTileHeight(), tileX, tileY);
        float[] tile = tiles.get(key);
        if (tile == null) {
            final FloatRaster tileRaster = read(tileBounds);
            tile = (float[]) tileRaster.getBuffer();
            tiles.put(key, tile);
        }
        return tile[(y - tileBounds.y) * tileBounds.width + (x - tileBounds.x)];
    }

    /**
     * Reads an area of the level; pixels of unavailable tiles get the invalid sample.
     */
    private FloatRaster read(Rectangle area) throws Exception {
        final float[] samples = new float[area.width * area.height];
        Arrays.fill(samples, invalidSample);
        final FloatRaster result = new FloatRaster(StandardModels.SM_RASTER_FLOAT, StandardModels.CM_GRAY, area.width, area.height, samples);
        TileDataReader.readPixels(imageSet, image, area, result, 0, 0);
        return result;
    }

    /**
     * Drops the samples held in memory.
     */
    synchronized void close() {
        if (raster != null) {
            raster.close();
            raster = null;
        }
        tiles.clear();
    }
}
