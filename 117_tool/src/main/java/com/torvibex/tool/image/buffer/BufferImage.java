package com.torvibex.tool.image.buffer;

import java.awt.image.BufferedImage;

/**
 * An image held in a pixel buffer in memory.
 */
public abstract class BufferImage {

    /**
     * @return the width.
     */
    public abstract int getWidth();

    /**
     * @return the height.
     */
    public abstract int getHeight();

    /**
     * @return a buffered image on the same pixels: drawing into it changes the buffer.
     */
    public abstract BufferedImage asBufferedImage();
}
