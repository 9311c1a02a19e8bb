package com.torvibex.orbit.core.rendergl.image;

import com.torvibex.orbit.core.rendergl.graphics.GLGraphics;

import java.awt.Rectangle;

/**
 * The grid of square blocks of one level of a multi-resolution image texture.
 */
public final class ImageBlockGrid {

    private final int level;
    private final int blockSize;
    private final int countX;
    private final int countY;
    private final ImageBlock[] blocks;

    /**
     * Create the grid of a level.
     * @param texture The multi-resolution texture
     * @param level The level
     * @param blockSize The block size in pixels
     * @param width The level width
     * @param height The level height
     */
    ImageBlockGrid(ImageTextureMR texture, int level, int blockSize, int width, int height) {
        this.level = level;
        this.blockSize = blockSize;
        this.countX = Math.max(1, (width + blockSize - 1) / blockSize);
        this.countY = Math.max(1, (height + blockSize - 1) / blockSize);
        this.blocks = new ImageBlock[countX * countY];
        for (int y = 0; y < countY; y++)
            for (int x = 0; x < countX; x++) {
                Rectangle extent = new Rectangle(x * blockSize, y * blockSize,
                    Math.min(blockSize, width - x * blockSize), Math.min(blockSize, height - y * blockSize));
                blocks[y * countX + x] = new ImageBlock(texture, level, x, y, extent);
            }
    }

    /** Get the level. */
    public int getLevel() {
        return level;
    }

    /** Get the block size in pixels. */
    public int getBlockSize() {
        return blockSize;
    }

    /** Get the number of block columns. */
    public int getBlockCountX() {
        return countX;
    }

    /** Get the number of block rows. */
    public int getBlockCountY() {
        return countY;
    }

    /** Get a block. */
    public ImageBlock getBlock(int x, int y) {
        return blocks[y * countX + x];
    }

    /** Find the block holding a level pixel, or null outside the level. */
    ImageBlock findBlockAt(double pixelX, double pixelY) {
        int x = (int)Math.floor(pixelX / blockSize), y = (int)Math.floor(pixelY / blockSize);
        return (x < 0 || y < 0 || x >= countX || y >= countY) ? null : getBlock(x, y);
    }

    void forgetTextures() {
        for (ImageBlock block : blocks)
            block.forgetTexture();
    }

    void deleteTextures(GLGraphics g) {
        for (ImageBlock block : blocks)
            block.deleteTexture(g);
    }
}
