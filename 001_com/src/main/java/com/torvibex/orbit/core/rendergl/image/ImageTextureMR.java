package com.torvibex.orbit.core.rendergl.image;

import com.torvibex.orbit.core.rendergl.graphics.GLGraphics;
import com.torvibex.tool.image.cache.CachedImage;
import com.torvibex.tool.image.tile.TiledImage;
import com.torvibex.tool.image.tile.TiledImageSet;

/**
 * A multi-resolution image texture: every level of a tiled image is split in a grid of square
 * blocks, each with a texture of its own that is created on demand.
 */
public final class ImageTextureMR {

    private TiledImageSet imageSet;
    private final ImageBlockGrid[] grids;
    private final CachedImage[] levels;

    /**
     * Create the texture of an image.
     * @param imageSet The image
     * @param blockSize The block size in pixels, 0 or less for the tile size of each level
     */
    public ImageTextureMR(TiledImageSet imageSet, int blockSize) {
        this.imageSet = imageSet;
        int levelCount = imageSet.getTiledImageCount();
        this.grids = new ImageBlockGrid[levelCount];
        this.levels = new CachedImage[levelCount];
        for (int level = 0; level < levelCount; level++) {
            TiledImage image = imageSet.getTiledImage(level);
            levels[level] = new CachedImage(CachedImage.TYPE_IMAGE, imageSet, image);
            int size = (blockSize > 0) ? blockSize : image.getTileWidth();
            grids[level] = new ImageBlockGrid(this, level, size, image.getWidth(), image.getHeight());
        }
    }

    /** Get the image, or null once closed. */
    public TiledImageSet getImageReader() {
        return imageSet;
    }

    /** Get the number of levels. */
    public int getLevelCount() {
        return grids.length;
    }

    /** Get the block grid of a level. */
    public ImageBlockGrid getLevelGrid(int level) {
        return (level >= 0 && level < grids.length) ? grids[level] : null;
    }

    /** Get the cached tiles of a level. */
    CachedImage getCachedLevel(int level) {
        return levels[level];
    }

    /** Check if the texture is closed. */
    public boolean isClosed() {
        return imageSet == null;
    }

    /**
     * Drop the block textures of a graphics context that is dropped.
     */
    public void resetGL(GLGraphics g) {
        for (ImageBlockGrid grid : grids)
            grid.forgetTextures();
    }

    /**
     * Delete the block textures and release the cached tiles.
     */
    public void close(GLGraphics g) {
        for (ImageBlockGrid grid : grids)
            grid.deleteTextures(g);
        for (CachedImage level : levels)
            level.clear();
        imageSet = null;
    }
}
