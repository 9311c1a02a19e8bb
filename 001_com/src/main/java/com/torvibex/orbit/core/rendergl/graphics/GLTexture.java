package com.torvibex.orbit.core.rendergl.graphics;

import com.torvibex.tool.CanClose;

import java.awt.image.BufferedImage;

/**
 * A texture of the software renderer: a named ARGB image.
 */
public final class GLTexture implements CanClose {

    /** The texture name. */
    private final String name;
    /** The size. */
    private final int width;
    private final int height;
    /** The bytes per texel (3 or 4). */
    private final int bytesPerPixel;
    /** The texels, null once closed. */
    private BufferedImage image;
    /** Use bilinear interpolation when sampling. */
    private boolean interpolation;

    GLTexture(String name, int width, int height, int bytesPerPixel) {
        this.name = name;
        this.width = width;
        this.height = height;
        this.bytesPerPixel = bytesPerPixel;
        this.image = new BufferedImage(Math.max(1, width), Math.max(1, height), BufferedImage.TYPE_INT_ARGB);
        this.interpolation = false;
        Textures.register(this);
    }

    /**
     * Get the texture name.
     */
    public String getName() {
        return name;
    }

    /**
     * Get the width in texels.
     */
    public int getWidth() {
        return width;
    }

    /**
     * Get the height in texels.
     */
    public int getHeight() {
        return height;
    }

    /**
     * Get the number of bytes per texel.
     */
    public int getBytesPerPixel() {
        return bytesPerPixel;
    }

    /**
     * Get the texel image, null once the texture is closed.
     */
    public BufferedImage getImage() {
        return image;
    }

    /**
     * Check if the texture is closed.
     */
    public boolean isClosed() {
        return image == null;
    }

    /**
     * Check if the texture is sampled with interpolation.
     */
    public boolean isInterpolation() {
        return interpolation;
    }

    void setInterpolation(boolean interpolation) {
        this.interpolation = interpolation;
    }

    /**
     * Release the texels.
     */
    @Override
    public void close() {
        if (image != null) {
            image = null;
            Textures.unregister(this);
        }
    }

    @Override
    public String toString() {
        return "GLTexture[" + name + "," + width + "x" + height + "]";
    }
}
