package com.torvibex.toolx.image.ext.tiff.coder;

import com.torvibex.tool.image.ImageSampleRaster;
import com.torvibex.toolx.image.ext.tiff.Tag;

import java.io.BufferedOutputStream;
import java.util.ArrayList;

/**
 * Encoder of the strips or tiles of a TIFF image for one compression scheme.
 */
public interface I_Encoder {

    /**
     * @return the name of the compression scheme.
     */
    String getEncoderDescription();

    /**
     * Encodes one strip or tile, the whole raster, as the file stores it.
     *
     * @param os    the stream receiving the encoded bytes
     * @param block the samples of the strip or tile, in the file sample model
     * @return the number of bytes written
     * @throws Exception if encoding fails
     */
    int encode(BufferedOutputStream os, ImageSampleRaster block) throws Exception;

    /**
     * Adds the tags the compression scheme needs once all blocks are encoded.
     *
     * @param tags         the tags of the image directory
     * @param bigTiff      true for a BigTIFF file
     * @param littleEndian true for little-endian tag data
     * @throws Exception if the tags cannot be made
     */
    void endEncoding(ArrayList<Tag> tags, boolean bigTiff, boolean littleEndian) throws Exception;
}
