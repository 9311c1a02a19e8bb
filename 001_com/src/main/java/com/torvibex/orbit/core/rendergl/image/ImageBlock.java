package com.torvibex.orbit.core.rendergl.image;

import com.torvibex.orbit.core.rendergl.graphics.GLGraphics;
import com.torvibex.orbit.core.rendergl.graphics.GLTexture;
import com.torvibex.tool.image.cache.CachedImage;
import com.torvibex.tool.image.cache.CachedTile;
import com.torvibex.tool.image.tile.TiledImage;
import com.torvibex.tool.message.Message;

import java.awt.AlphaComposite;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.util.ArrayList;

/**
 * A block of one level of a multi-resolution image texture, with its own texture.
 */
public final class ImageBlock {

    private final ImageTextureMR owner;
    private final int level;
    private final int blockX;
    private final int blockY;
    private final Rectangle pixelExtent;
    private GLTexture texture;
    private boolean textureReady;
    private double accessTime;

    ImageBlock(ImageTextureMR owner, int level, int blockX, int blockY, Rectangle pixelExtent) {
        this.owner = owner;
        this.level = level;
        this.blockX = blockX;
        this.blockY = blockY;
        this.pixelExtent = pixelExtent;
    }

    /** Get the level. */
    public int getLevel() {
        return level;
    }

    /** Get the block column. */
    public int getBlockX() {
        return blockX;
    }

    /** Get the block row. */
    public int getBlockY() {
        return blockY;
    }

    /** Get the extent of the block in level pixels. */
    public Rectangle getPixelExtent() {
        return new Rectangle(pixelExtent);
    }

    /** Get the texture, or null. */
    public GLTexture getTexture() {
        return texture;
    }

    /** Check if the texture was created. */
    public boolean isTextureCreated() {
        return texture != null && !texture.isClosed();
    }

    /** Check if the texture holds the block pixels. */
    public boolean isTextureReady() {
        return isTextureCreated() && textureReady;
    }

    /** Get the frame time of the last use. */
    public double getAccessTime() {
        return accessTime;
    }

    /** Set the frame time of the last use. */
    public void setAccessTime(double accessTime) {
        this.accessTime = accessTime;
    }

    /**
     * Get the block of the next coarser level that covers the center of this block, or null at the
     * top level.
     */
    public ImageBlock getParentBlock(ImageTextureMR texture) {
        ImageBlockGrid parentGrid = texture.getLevelGrid(level + 1);
        if (parentGrid == null)
            return null;
        // Each coarser level halves the image size.
        return parentGrid.findBlockAt(pixelExtent.getCenterX() / 2.0, pixelExtent.getCenterY() / 2.0);
    }

    /**
     * Create the texture and copy the block pixels from the image tiles into it.
     * @return This block
     */
    public ImageBlock createTexture(GLGraphics g) throws Exception {
        if (isTextureReady())
            return this;
        TiledImage image = owner.getImageReader().getTiledImage(level);
        CachedImage cachedImage = owner.getCachedLevel(level);
        if (texture == null || texture.isClosed())
            texture = g.createTexture("ImageBlock:" + owner.getImageReader().getFileName() + ":L" + level + ":X" + blockX + ",Y" + blockY,
                pixelExtent.width, pixelExtent.height, 4);
        Graphics2D tg = texture.getImage().createGraphics();
        tg.setComposite(AlphaComposite.Src);
        try {
            int tx0 = pixelExtent.x / image.getTileWidth(), tx1 = (pixelExtent.x + pixelExtent.width - 1) / image.getTileWidth();
            int ty0 = pixelExtent.y / image.getTileHeight(), ty1 = (pixelExtent.y + pixelExtent.height - 1) / image.getTileHeight();
            for (int ty = ty0; ty <= ty1; ty++)
                for (int tx = tx0; tx <= tx1; tx++) {
                    if (!image.isTileAvailable(tx, ty))
                        continue;
                    CachedTile tile = cachedImage.getTile(tx, ty, false);
                    BufferedImage tileImage = (tile == null || tile.getImageData() == null) ? null : tile.getImageData().getBufferedImage();
                    if (tileImage == null)
                        continue;
                    Rectangle bounds = tile.getKey().bounds;
                    tg.drawImage(tileImage, bounds.x - pixelExtent.x, bounds.y - pixelExtent.y, null);
                }
        }
        finally {
            tg.dispose();
        }
        textureReady = true;
        return this;
    }

    /**
     * Create the textures of blocks.
     * @return The blocks whose texture was created
     */
    public static ArrayList<ImageBlock> createTextures(GLGraphics g, ArrayList<ImageBlock> blocks) {
        ArrayList<ImageBlock> created = new ArrayList<ImageBlock>();
        for (ImageBlock block : blocks) {
            try {
                created.add(block.createTexture(g));
            }
            catch (Exception e) {
                Message.printError("ImageBlock", e, "Error while creating the texture of block L" + block.level + ":X" + block.blockX + ",Y" + block.blockY);
            }
        }
        return created;
    }

    void forgetTexture() {
        texture = null;
        textureReady = false;
    }

    void deleteTexture(GLGraphics g) {
        if (texture != null) {
            if (g != null)
                g.deleteTexture(texture);
            else
                texture.close();
        }
        forgetTexture();
    }
}
