package com.torvibex.toolx.image.ext.tiff.coder;

import com.torvibex.tool.image.ImageSampleRaster;
import com.torvibex.tool.io.FileRange;
import com.torvibex.tool.itemio.RandomItemInput;
import com.torvibex.toolx.image.ext.tiff.TIFFInfo;

import java.awt.Point;
import java.awt.Rectangle;

/**
 * Decoder of the strips or tiles of a TIFF image for one compression scheme.
 */
public interface I_Decoder {

    /**
     * @return the name of the compression scheme.
     */
    String getDecoderDescription();

    /**
     * Decodes one strip or tile and copies part of it into a raster.
     *
     * @param input    the input holding the file; the caller holds its lock
     * @param ranges   the byte ranges of the tile, one per plane (one only for contiguous samples)
     * @param ti       the TIFF information
     * @param tr       the rectangle of the tile in the image
     * @param ir       the part of the tile to copy, in tile coordinates
     * @param imr      the target raster
     * @param tilePos0 the position in the target raster where the part goes
     * @throws Exception if reading or decoding fails
     */
    void decode(RandomItemInput input, FileRange[] ranges, TIFFInfo ti, Rectangle tr,
                Rectangle ir, ImageSampleRaster imr, Point tilePos0) throws Exception;
}
