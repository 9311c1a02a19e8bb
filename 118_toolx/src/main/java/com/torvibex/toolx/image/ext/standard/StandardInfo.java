package com.torvibex.toolx.image.ext.standard;

/**
 * The size of the image a {@link StandardReader} decoded.
 */
final class StandardInfo {

    /** The image width. */
    final int width;

    /** The image height. */
    final int height;

    /**
     * @param width the image width.
     * @param height the image height.
     */
    StandardInfo(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
