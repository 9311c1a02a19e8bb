package com.torvibex.orbit.core.rendergl.image;

import com.torvibex.orbit.core.rendergl.graphics.GLGraphics;
import com.torvibex.orbit.core.rendergl.graphics.GLTexture;
import com.torvibex.tool.image.cache.CachedImage;
import com.torvibex.tool.image.cache.CachedTile;
import com.torvibex.tool.image.tile.TiledImage;
import com.torvibex.tool.image.tile.TiledImageSet;
import com.torvibex.tool.message.Message;

import java.awt.AlphaComposite;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;

/**
 * One level of a tiled image as a single texture, filled tile by tile: each doSomeWork call starts
 * the loading of missing tiles and copies the loaded ones, until the texture is ready.
 */
public final class ImageTexture {

    /** The most tiles copied per call. */
    private static final int TILES_PER_STEP = 16;

    private final TiledImageSet imageSet;
    private final int level;
    private final CachedImage cachedImage;
    private final boolean[] copied;
    private int copiedCount;
    private final boolean[] requested;
    private GLTexture texture;

    /**
     * Create the texture of an image level.
     * @param imageSet The image
     * @param level The level
     */
    public ImageTexture(TiledImageSet imageSet, int level) {
        this.imageSet = imageSet;
        this.level = level;
        TiledImage image = imageSet.getTiledImage(level);
        this.cachedImage = new CachedImage(CachedImage.TYPE_IMAGE, imageSet, image);
        int tileCount = image.getTileCountX() * image.getTileCountY();
        this.copied = new boolean[tileCount];
        this.requested = new boolean[tileCount];
        this.copiedCount = 0;
    }

    /** Get the image width. */
    public int getImageWidth() {
        return imageSet.getTiledImage(level).getWidth();
    }

    /** Get the image height. */
    public int getImageHeight() {
        return imageSet.getTiledImage(level).getHeight();
    }

    /** Check if every tile is in the texture. */
    public boolean isReady() {
        return texture != null && copiedCount == copied.length;
    }

    /** Get the texture, or null before the first work step. */
    public GLTexture getTexture() {
        return texture;
    }

    /**
     * Load and copy some tiles into the texture.
     * @return Whether the texture is ready
     */
    public boolean doSomeWork(GLGraphics g) {
        TiledImage image = imageSet.getTiledImage(level);
        if (texture == null || texture.isClosed()) {
            texture = g.createTexture("ImageTexture:" + imageSet.getFileName() + ":L" + level, image.getWidth(), image.getHeight(), 4);
            java.util.Arrays.fill(copied, false);
            copiedCount = 0;
        }
        int steps = 0;
        Graphics2D tg = texture.getImage().createGraphics();
        tg.setComposite(AlphaComposite.Src);
        try {
            for (int i = 0; i < copied.length && steps < TILES_PER_STEP; i++) {
                if (copied[i])
                    continue;
                int tileX = i % image.getTileCountX(), tileY = i / image.getTileCountX();
                if (!image.isTileAvailable(tileX, tileY)) {
                    copied[i] = true;
                    copiedCount++;
                    continue;
                }
                CachedTile tile = cachedImage.peekTile(tileX, tileY);
                if (tile == null) {
                    if (!requested[i]) {
                        requested[i] = true;
                        cachedImage.getTileNonBlocking(tileX, tileY, false);
                    }
                    continue;
                }
                if (!tile.hasData())
                    continue;
                BufferedImage tileImage = (tile.getImageData() == null) ? null : tile.getImageData().getBufferedImage();
                if (tileImage != null) {
                    Rectangle bounds = tile.getKey().bounds;
                    tg.drawImage(tileImage, bounds.x, bounds.y, null);
                }
                copied[i] = true;
                copiedCount++;
                steps++;
            }
        }
        catch (Exception e) {
            Message.printError("ImageTexture", e, "Error while loading the tiles of '" + imageSet.getFileName() + "'");
        }
        finally {
            tg.dispose();
        }
        return isReady();
    }

    /**
     * Drop the texture of a graphics context that is dropped; it is filled again on use.
     */
    public void resetGL(GLGraphics g) {
        texture = null;
    }

    /**
     * Delete the texture and release the cached tiles.
     */
    public void close(GLGraphics g) {
        if (texture != null) {
            if (g != null)
                g.deleteTexture(texture);
            else
                texture.close();
            texture = null;
        }
        cachedImage.clear();
    }
}
