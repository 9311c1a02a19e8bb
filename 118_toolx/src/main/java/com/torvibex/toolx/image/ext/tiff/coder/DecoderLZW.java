package com.torvibex.toolx.image.ext.tiff.coder;

import com.torvibex.tool.Bits;
import com.torvibex.tool.bitsource.DefaultBitSource;
import com.torvibex.tool.image.ImageSampleRaster;
import com.torvibex.tool.image.util.ImageUtil;
import com.torvibex.tool.io.FileRange;
import com.torvibex.tool.itemio.RandomItemInput;
import com.torvibex.toolx.image.ext.tiff.TIFFInfo;

import java.awt.Point;
import java.awt.Rectangle;

/**
 * Decoder of tiff files using the LZW compression.
 */
public class DecoderLZW implements I_Decoder {
    /**
     * The code table.
     */
    private byte[][] codeTable = new byte[4096][];

    @Override
    public String getDecoderDescription() {
        return "LZW";
    }

    /**
     * This method is used in order to decode a Tiff file using the LZW compression.
     *
     * @param input    A random access file reader
     * @param ranges   The offsets range
     * @param ti       The Tiff information
     * @param tr       The rectangle of the tile
     * @param ir       The part of the tile to copy
     * @param imr      The target image sample raster
     * @param tilePos0 The target position in the image sample raster
     * @throws Exception Thrown when reading or decoding fails.
     */
    @Override
    public void decode(RandomItemInput input, FileRange[] ranges, TIFFInfo ti, Rectangle tr,
                       Rectangle ir, ImageSampleRaster imr, Point tilePos0) throws Exception {
        byte[][] codeTable = this.codeTable;
        byte[][] stripsData = new byte[ranges.length][];
        for (int i = 0; i < ranges.length; i++) {
            byte[] input_bytes = DecoderUncompressed.readRange(input, ranges[i]);
            byte[] output_bytes = decode(input_bytes, tr, ti, codeTable);
            stripsData[i] = output_bytes;
        }
        ImageSampleRaster tileRaster = ti.createTileRaster(tr,
                DecoderUncompressed.joinStrips(stripsData));
        ImageUtil.copyRasterPart(tileRaster, ir.x, ir.y, ir.width, ir.height, imr, tilePos0.x,
                tilePos0.y);
    }

    /**
     * This method perform the processing part of the decoding.
     *
     * @param input_bytes The sequence of bytes to decode
     * @param tr          The rectangle
     * @param ti          The TIFF information
     * @param codeTable   The code table
     * @return The decompressed bytes of all lines
     */
    private byte[] decode(byte[] input_bytes, Rectangle tr, TIFFInfo ti, byte[][] codeTable) {
        int sppb = ti.getStripsPerPixel();
        int bps = (tr.width * ti.getBitsPerPixel()) / sppb;
        int bytesPerLine = ((bps - 1) >> 3) + 1;
        int stride = (ti.getBitsPerPixel() >> 3) / sppb;

        byte[] uncompressed_data = new byte[bytesPerLine];

        boolean inverseFillOrder = ti.isInverseFillOrder();
        if (inverseFillOrder)
            Bits.reverseBits(input_bytes, 0, input_bytes.length);
        //Decompress the packed data
        LineIterator lit = new LineIterator(input_bytes, uncompressed_data, bytesPerLine,
                codeTable);
        boolean hasHPredictor = ti.hasHorizontalPredictor();
        boolean hasHPredictorFloat = ti.hasHorizontalPredictorFloat();
        byte[] buffer = null;
        if (hasHPredictorFloat)
            buffer = new byte[bytesPerLine];
        byte[] output_bytes = new byte[bytesPerLine * tr.height];
        int j = 0;
        byte[] line_bytes;
        for (int i = 0; i < tr.height; i++) {
            line_bytes = lit.nextLine();
            if (hasHPredictor)
                applyHorizontalPredictor(line_bytes, 0, tr.width, stride);
            if (hasHPredictorFloat)
                applyFloatingPointPredictor(line_bytes, buffer, 0, tr.width, stride);
            for (int k = 0; k < bytesPerLine; k++) {
                output_bytes[j++] = line_bytes[k];
            }
        }
        return output_bytes;
    }

    /**
     * Method used while applying the horizontal predictor.
     *
     * @param buf         The buffer containing the stream to decode
     * @param offset      The offset
     * @param columnCount The number of column in the array
     * @param stride      The stride
     */
    static void applyHorizontalPredictor(byte[] buf,
                                         int offset,
                                         int columnCount,
                                         int stride) {
        int count;
        int oldidx = offset;
        int newidx = offset + stride;
        for (count = 1; count < columnCount; count++) {
            // horizontal differencing should be applied to each sample.
            for (int x = 0; x < stride; x++) {
                buf[newidx + x] += buf[oldidx + x];
            }
            oldidx += stride;
            newidx += stride;
        }
    }

    /**
     * Method used while applying the floating point predictor.
     *
     * @param buf         The buffer containing the stream to decode
     * @param tmp         The temp buffer
     * @param offset      The offset
     * @param columnCount The number of column in the array
     * @param stride      The stride
     */
    static void applyFloatingPointPredictor(byte[] buf, byte[] tmp, int offset, int columnCount,
                                            int stride) {
        int buffer_size = columnCount * stride;
        for (int count = 1; count < buffer_size; count++) {
            buf[offset + count] += buf[offset + count - 1];
        }
        for (int i = 0; i < columnCount; i++) {
            int o = i * stride;
            for (int s = 0; s < stride; s++) {
                tmp[o + s] = buf[offset + i + (stride - 1 - s) * columnCount];
            }
        }
        System.arraycopy(tmp, 0, buf, offset, buffer_size);
    }

    /**
     * This class allows to iterate over a Tiff stream.
     */
    private static final class LineIterator {
        /**
         * The byte input.
         */
        private byte[] input;
        /**
         * The byte output.
         */
        private byte[] output;
        /**
         * The line byte count.
         */
        private int lineBytes;
        /**
         * The output length.
         */
        private int outputLength;
        /**
         * The bit source.
         */
        private DefaultBitSource bitSource;
        /**
         * The code table.
         */
        private byte[][] table;
        /**
         * The table size.
         */
        private int tableSize;
        /**
         * The code.
         */
        private int code;
        /**
         * The previous code.
         */
        private int prevCode;

        /**
         * Constructs a new line iterator of the specified inputs.
         *
         * @param input     the input data
         * @param output    the output buffer for a single line
         * @param lineBytes the number of bytes per scan line
         * @param table     the code table
         */
        LineIterator(byte[] input, byte[] output, int lineBytes, byte[][] table) {
            this.input = input;
            this.output = output;
            this.lineBytes = lineBytes;
            this.outputLength = 0;

            this.table = table;
            this.tableSize = 0;

            bitSource = new DefaultBitSource(this.input, 9, 0);

            code = 0;
            prevCode = 0;
        }

        /**
         * Adds a the specified byte array entry to the coding table.
         */
        private void addTableEntry(byte[] entry) {
            table[tableSize] = entry;
            ++tableSize;

            if (tableSize == 2047) {
                bitSource.setSize(12);
            } else if (tableSize == 1023) {
                bitSource.setSize(11);
            } else if (tableSize == 511) {
                bitSource.setSize(10);
            }
        }

        /**
         * Retrieves the coding table entry at the specified (code) index.
         */
        private byte[] getTableEntry(int idx) {
            if (idx >= 0 && idx < tableSize) {
                return table[idx];
            } else {
                throw new RuntimeException("DecoderLZW : Invalid code index " + idx + " in table" +
                        " (" + tableSize + ")");
            }
        }

        /**
         * Appends one byte to the specifed byte array. A new instance is returned.
         */
        private static byte[] appendByte(byte[] arr, byte b) {
            byte[] newArr = new byte[arr.length + 1];
            System.arraycopy(arr, 0, newArr, 0, arr.length);
            newArr[arr.length] = b;
            return newArr;
        }

        /**
         * Writes the specified byte array to the output.
         */
        private void writeOutput(byte[] values) {
            if (output == null) {
                output = new byte[1024];
            }

            int valueLength = values.length;
            if (outputLength + valueLength > output.length) {
                byte[] old = output;
                output = new byte[Math.max(output.length << 1, outputLength + valueLength)];
                System.arraycopy(old, 0, output, 0, outputLength);
            }

            System.arraycopy(values, 0, output, outputLength, valueLength);
            outputLength += valueLength;
        }

        /**
         * Returns the next decompressed scan line.
         */
        final byte[] nextLine() {
            if (outputLength > lineBytes) {
                outputLength -= lineBytes;
                System.arraycopy(output, lineBytes, output, 0, outputLength);
            } else {
                outputLength = 0;  // reset data from last iteration
            }

            while (outputLength < lineBytes) { // decode more data
                code = bitSource.next();

                if (code == 257) // EOF_CODE
                {
                    break;       // done, exit
                } else if (code == 256) // CLEAR_TABLE_CODE
                {
                    // code table reset
                    for (int i = 0; i < 256; ++i) { // entries with single pixel values
                        table[i] = new byte[]{(byte) i};
                    }
                    table[256] = new byte[]{0}; // entry for CLEAR_TABLE_CODE
                    table[257] = new byte[]{1}; //   ...        EOF_CODE
                    tableSize = 258;            // next free table entry

                    bitSource.setSize(9);
                    code = bitSource.next();

                    if (code == 257) // EOF_CODE
                    {
                        break;       // done, exit
                    } else {
                        writeOutput(getTableEntry(code));
                        prevCode = code;
                    }
                } else if (code < tableSize) // try to look up entry from existing table
                {
                    byte[] entry = getTableEntry(code);
                    writeOutput(entry);

                    addTableEntry
                            (appendByte(getTableEntry(prevCode), getTableEntry(code)[0]));

                    prevCode = code;
                } else { // neither table nor prev code contain this entry
                    byte[] prevEntry = getTableEntry(prevCode);
                    byte[] entry = appendByte(prevEntry, prevEntry[0]);

                    writeOutput(entry);

                    addTableEntry
                            (entry);

                    prevCode = code;
                }
            }

            if (outputLength >= lineBytes) {
                return output;
            } else {
                throw new RuntimeException("DecoderLZW : Could decompress only " + outputLength +
                        " of " + (lineBytes) + " bytes in strip");
            }
        }
    }
}
