package com.torvibex.toolx.image.ext.ecw;

/**
 * The information of an ECW (or JPEG 2000) file read through the native library.
 */
final class ECWInfo {

    /** The image width. */
    final int sizeX;
    /** The image height. */
    final int sizeY;
    /** The number of bands. */
    final int bands;
    /** The target compression rate. */
    final int compressionRate;
    /** The units of the cell size: 1 meters, 2 degrees, 3 feet. */
    final int cellSizeUnits;
    /** The width of a cell in world units. */
    final double cellIncrementX;
    /** The height of a cell in world units (negative when rows go south). */
    final double cellIncrementY;
    /** The world X of the top left corner. */
    final double originX;
    /** The world Y of the top left corner. */
    final double originY;
    /** The datum name, or null. */
    final String datum;
    /** The projection name, or null. */
    final String projection;

    ECWInfo(int sizeX, int sizeY, int bands, int compressionRate, int cellSizeUnits, double cellIncrementX,
            double cellIncrementY, double originX, double originY, String datum, String projection) {
        this.sizeX = sizeX;
        this.sizeY = sizeY;
        this.bands = bands;
        this.compressionRate = compressionRate;
        this.cellSizeUnits = cellSizeUnits;
        this.cellIncrementX = cellIncrementX;
        this.cellIncrementY = cellIncrementY;
        this.originX = originX;
        this.originY = originY;
        this.datum = datum;
        this.projection = projection;
    }

    /**
     * @return true when the file is raw: no datum or projection, unit cells at the origin.
     */
    boolean isRaw() {
        return (datum == null || datum.equals("RAW")) && (projection == null || projection.equals("RAW"))
                && cellIncrementX == 1.0 && cellIncrementY == 1.0 && originX == 0.0 && originY == 0.0;
    }
}
