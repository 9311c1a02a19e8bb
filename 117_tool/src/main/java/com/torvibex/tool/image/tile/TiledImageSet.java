package com.torvibex.tool.image.tile;

import com.torvibex.tool.image.ImageColorModel;
import com.torvibex.tool.image.ImageSampleModel;
import com.torvibex.tool.image.util.ImageLoader;

import java.awt.geom.Rectangle2D;

/**
 * Read access to a tiled raster file. The file may be opened with openFile or through
 * openFileAsync, whose returned object is the one to use for access. While isFileReady answers
 * false, accessing tile data opens the file. Several queries answer null to mean "not defined":
 * the background value, the missing value, the min/max sample pair and the spatial bounds.
 * getTransparentColor has a meaning only when hasTransparentColor is true, and it is then an ARGB
 * value with 8 bits per component. getTileContentType may answer null to fall back to the tiled
 * image's default content type. decodeTileData may answer null to have the tile decoded by its
 * standard decoder, so callers must handle null from both. getTiledImage takes a position within
 * the file, getTiledImageCount tells how many images the file holds, and isMultiResolution tells
 * whether they form several resolutions of one image. Tile header and data sizes are in bytes. The
 * CRS string is an identifier such as an EPSG code or a proj definition.
 */
public interface TiledImageSet {

    /**
     * Opens the tiled image set file.
     * @param fileName file name of the image set file
     * @throws Exception If an error occurs.
     */
    void openFile(String fileName) throws Exception;

    /**
     * Opens the tiled image set file asynchronously.
     * @param fileName file name of the image set file
     * @return an object implementing TiledImageSet, for accessing the file component
     * @throws Exception If an error occurs.
     */
    TiledImageSet openFileAsync(String fileName) throws Exception;

    /**
     * Closes the image set file.
     * @throws Exception If an error occurs.
     */
    void closeFile() throws Exception;

    /**
     * Gets the name of the file for this tile image set.
     * @return the name of the image set file
     */
    String getFileName();

    /**
     * Answers whether or not the file is opened and ready to use, or otherwise, the file has not
     * been opened, and calls to access tile data will cause file opening.
     * @return true if the file is opened and is ready to use; false otherwise.
     */
    boolean isFileReady();

    /**
     * Gets the file format version.
     * @return the format version
     */
    int getVersion();

    /**
     * Indicates whether an image is composed of multiple tiled images arranged in several resolutions.
     * @return true for multi-resolution images; false otherwise.
     */
    boolean isMultiResolution();

    /**
     * Gets the number of channels per pixel.
     * @return the number of samples per pixel.
     */
    int getSamplesPerPixel();

    /**
     * Gets the type of the image samples.
     * @return sample type.
     */
    int getSampleDataType();

    /**
     * Gets the sample model for this image.
     * @return the image sample model.
     */
    ImageSampleModel getSampleModel();

    /**
     * Gets the color model for this image.
     * @return the color model.
     */
    ImageColorModel getColorModel();

    /**
     * Gets the background raster value for this image.
     * @return the background raster value as a Double object, or null if no background value is defined.
     */
    Double getRasterBackground();

    /**
     * Gets the missing data raster value for this image.
     * @return the missing data raster value as a Double object, or null if no missing data value is defined.
     */
    Double getRasterMissingValue();

    /**
     * Gets the minimum and maximum sample values in the image.
     * @return array of double containing the minimum and maximum sample values, or null if none is present
     */
    double[] getMinMaxRasterSample();

    /**
     * Indicates whether this image contains one transparent color. If so, this color can be
     * retrieved by the returned value of {@link #getTransparentColor()}.
     * @return true if this image has a complete transparent color; false otherwise.
     */
    boolean hasTransparentColor();

    /**
     * Gets the color to use as transparent color in the tiles of this image, if transparency is defined.
     * @return the transparent color value in ARGB format (8 bits per component: A, R, G, B), or
     *         unspecified value if this image does not specifies any transparent color.
     * @see #hasTransparentColor()
     */
    int getTransparentColor();

    /**
     * Gets the transparent color margin of error to use in tile pixels that have a value similar to the transparent color.
     * @return the RGB transparency margin.
     */
    int getTransparentColorMargin();

    /**
     * Indicates whether this image has some level of transparency in its contents. If so, there is an alpha
     * channel in decoded pixels.
     * @return true if this image has some kind of transparency; false otherwise.
     */
    boolean hasAlphaChannel();

    /**
     * Gets the spatial reference system for this image.
     * @return the spatial reference system identifier for this image (e.g., "EPSG:4326" or "proj:+proj=longlat...")
     */
    String getCRS();

    /**
     * Gets the spatial bounding rectangle for this image.
     * @return the bounding rectangle of this image, or null if spatial location is not specified in this image.
     */
    Rectangle2D getSpatialBounds();

    /**
     * Gets the number of multi-resolution images contained in the file of the image set.
     * @return number of images in the file
     */
    int getTiledImageCount();

    /**
     * Gets the image at the given position in the file.
     * @param imagePos position of the required image within the file
     * @return the image at the specified position
     */
    TiledImage getTiledImage(int imagePos);

    /**
     * Gets the size of the header of a tile stored within the file of this image set.
     * @param tile the tile object.
     * @param fileOffset offset of the tile within the file in bytes.
     * @return size of the tile header in bytes.
     */
    int getTileHeaderDataSize(TileData tile, int fileOffset);

    /**
     * Gets the size of all the content data of a tile stored within the file of this image set.
     * @param tile the tile object.
     * @param fileOffset offset of the tile within the file in bytes.
     * @return size of the tile data in bytes.
     */
    int getTileDataSize(TileData tile, int fileOffset);

    /**
     * Gets the content type of the given tile of this image set.
     * @param tile tile to get the content type
     * @param fileOffset tile data offset within the files
     * @return the content type of the image, as a mime content type, or null to use the default
     * content type for this tiled image.
     */
    String getTileContentType(TileData tile, int fileOffset);

    /**
     * Decodes the given tile of this image set when loaded from the source file.
     * @param imagePos position of the tile image within the file
     * @param level level of the tile within its tile set
     * @param x horizontal column of the tile within its tile set
     * @param y vertical row of the tile within its tile set
     * @param tileIndex index of the tile
     * @param tile the tile object.
     * @param fileOffset source data offset within the files
     * @param staticAlpha static alpha channel value for total image alpha.
     * @return an array of ImageLoader objects containing the decoded images for the source tile,
     * or null to decode the tile with its standard tile image decoder.
     */
    ImageLoader[] decodeTileData(int imagePos, int level, int x, int y, int tileIndex, TileData tile, int fileOffset, int staticAlpha);
}
