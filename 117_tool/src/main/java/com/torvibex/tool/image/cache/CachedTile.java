package com.torvibex.tool.image.cache;

import com.torvibex.tool.Times;
import com.torvibex.tool.image.ImageSampleRaster;
import com.torvibex.tool.image.sample.SampleValue;
import com.torvibex.tool.image.tile.TileKey;
import com.torvibex.tool.image.util.ImageLoader;

/**
 * A tile of a {@link CachedImage}: its raster data or decoded image data, the smallest and
 * largest raster samples, the time it was last used and an object its user attaches to it.
 */
public final class CachedTile {

    private final CachedImage image;
    private final TileKey key;
    private ImageSampleRaster rasterData;
    private ImageLoader imageData;
    private double[] minMaxSamples;
    private double accessTime;
    private Object cargo;

    /**
     * @param image the cached image the tile belongs to.
     * @param key the tile key.
     * @param rasterData the raster data, or null.
     * @param imageData the image data, or null.
     */
    public CachedTile(CachedImage image, TileKey key, ImageSampleRaster rasterData, ImageLoader imageData) {
        this.image = image;
        this.key = key;
        this.rasterData = rasterData;
        this.imageData = imageData;
        this.accessTime = Times.currentTime();
    }

    /**
     * @return the cached image the tile belongs to.
     */
    public CachedImage getImage() {
        return image;
    }

    /**
     * @return the tile key.
     */
    public TileKey getKey() {
        return key;
    }

    /**
     * @return the raster data, or null.
     */
    public synchronized ImageSampleRaster getRasterData() {
        return rasterData;
    }

    /**
     * @param rasterData the raster data.
     */
    public synchronized void setRasterData(ImageSampleRaster rasterData) {
        this.rasterData = rasterData;
    }

    /**
     * @return the image data, or null.
     */
    public synchronized ImageLoader getImageData() {
        return imageData;
    }

    /**
     * @param imageData the image data.
     */
    public synchronized void setImageData(ImageLoader imageData) {
        this.imageData = imageData;
    }

    /**
     * @return true once raster or image data is set.
     */
    public synchronized boolean hasData() {
        return rasterData != null || imageData != null;
    }

    /**
     * @return the smallest and largest raster samples, or null when unknown.
     */
    public synchronized double[] getMinMaxSamples() {
        return (minMaxSamples != null) ? minMaxSamples.clone() : null;
    }

    /**
     * @param samples the smallest and largest raster samples, or null when unknown.
     */
    public synchronized void setMinMaxSamples(SampleValue[] samples) {
        if (samples == null || samples.length < 2 || samples[0] == null || samples[1] == null) minMaxSamples = null;
        else minMaxSamples = new double[] {samples[0].getValue(), samples[1].getValue()};
    }

    /**
     * @return the time the tile was last used, in seconds.
     */
    public synchronized double getAccessTime() {
        return accessTime;
    }

    /**
     * Marks the tile as used now.
     */
    public synchronized void updateAccessTime() {
        accessTime = Times.currentTime();
    }

    /**
     * @return the object attached by the tile's user, or null.
     */
    public synchronized Object getCargo() {
        return cargo;
    }

    /**
     * @param cargo an object to attach to the tile.
     */
    public synchronized void setCargo(Object cargo) {
        this.cargo = cargo;
    }

    /**
     * Releases the tile's data.
     */
    public synchronized void close() {
        if (rasterData != null) rasterData.close();
        rasterData = null;
        imageData = null;
        cargo = null;
    }
}
