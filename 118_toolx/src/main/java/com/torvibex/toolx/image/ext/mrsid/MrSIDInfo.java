package com.torvibex.toolx.image.ext.mrsid;

/**
 * The information of a MrSID image read through the native library.
 */
final class MrSIDInfo {

    /** The image width. */
    final int width;
    /** The image height. */
    final int height;
    /** The number of resolution levels, each halving the previous one. */
    final int levels;
    /** The number of bands. */
    final int bands;
    /** The world X of the upper left pixel. */
    final double originX;
    /** The world Y of the upper left pixel. */
    final double originY;
    /** The world width of a pixel. */
    final double resolutionX;
    /** The world height of a pixel. */
    final double resolutionY;
    /** The X rotation term. */
    final double rotationX;
    /** The Y rotation term. */
    final double rotationY;

    MrSIDInfo(int width, int height, int levels, int bands, double originX, double originY, double resolutionX,
            double resolutionY, double rotationX, double rotationY) {
        this.width = width;
        this.height = height;
        this.levels = levels;
        this.bands = bands;
        this.originX = originX;
        this.originY = originY;
        this.resolutionX = resolutionX;
        this.resolutionY = resolutionY;
        this.rotationX = rotationX;
        this.rotationY = rotationY;
    }
}
