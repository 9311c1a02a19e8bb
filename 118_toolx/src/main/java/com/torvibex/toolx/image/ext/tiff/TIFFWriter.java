package com.torvibex.toolx.image.ext.tiff;

import com.torvibex.tool.Versions;
import com.torvibex.tool.image.I_ImageWriter;
import com.torvibex.tool.image.ImageColorModel;
import com.torvibex.tool.image.ImageFormat;
import com.torvibex.tool.image.ImageSampleModel;
import com.torvibex.tool.image.ImageSampleRaster;
import com.torvibex.tool.image.ImageWriteManager;
import com.torvibex.tool.image.StandardImage;
import com.torvibex.tool.image.WriteOptionsEditor;
import com.torvibex.tool.image.WriteStatus;
import com.torvibex.tool.image.images.ImageBilevel;
import com.torvibex.tool.image.images.ImageGrayscale8;
import com.torvibex.tool.image.images.ImageRGB24;
import com.torvibex.tool.image.images.ScaledImage;
import com.torvibex.tool.image.images.WrapperBufferedImage;
import com.torvibex.tool.image.raster.RasterCursor;
import com.torvibex.tool.image.sample.SampleValue;
import com.torvibex.tool.image.sample.SpecialSamples;
import com.torvibex.tool.image.util.Watermark;
import com.torvibex.tool.io.FileSystem;
import com.torvibex.tool.io.TrackedRandomAccessFile;
import com.torvibex.tool.itemio.FileOutput;
import com.torvibex.tool.itemio.RandomAccessFileInput;
import com.torvibex.tool.itemio.RandomItemInput;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.progress.ProgressMonitor;
import com.torvibex.tool.setting.Settings;
import com.torvibex.tool.stream.RandomAccessFileOutputStream;
import com.torvibex.toolx.image.ext.tiff.coder.EncoderCCITTG4;
import com.torvibex.toolx.image.ext.tiff.coder.EncoderJPEG7;
import com.torvibex.toolx.image.ext.tiff.coder.EncoderLZW;
import com.torvibex.toolx.image.ext.tiff.coder.EncoderPackBits;
import com.torvibex.toolx.image.ext.tiff.coder.EncoderUncompressed;
import com.torvibex.toolx.image.ext.tiff.coder.I_Encoder;

import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.io.BufferedOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Properties;

public final class TIFFWriter
implements I_ImageWriter
{
    /**
     * This returns the live list. Tags added to it are written on every page of later writes,
     * except layout tags and IDs the writer sets itself.
     */
    public final ArrayList<Tag> getExtraTagList() {
        return extraTags;
    }
    private ArrayList<Tag> extraTags = new ArrayList<Tag>();
    
    /**
     * Returns the description of this writer.
     *
     * @return The description of this writer.
     */
    public final String getDescription()
    {
        return "Orbit TIFF Writer";
    }

    /**
     * Returns the list of image formats that can be written by this writer.
     *
     * @return The list of image formats that can be written by this writer.
     */
    public final ImageFormat[] getFormats()
    {
        return new ImageFormat[] {TIFFReader.TIF_FORMAT};
    }

    /**
     * Tests if this writer can write with the specified file name, image
     * width and image height. Any file name and dimensions are accepted.
     *
     * @param fileName The TIFF file name.
     * @param width The image width.
     * @param height The image height.
     *
     * @return Always null.
     */
    public final WriteStatus canWrite(String fileName, int width, int height)
    {
        // Null means no size or name restriction.
        return null;
    }

    public final void printPropertyInfo(String formatName)
    {
        if (formatName.equalsIgnoreCase("TIF")) {
            System.out.println(
                "Writing 1-bit TIF images :");
            System.out.println(
                "    type : tif");
            System.out.println(
                "    pixelsize : 1");
            System.out.println(
                "    threshold : [1..255]");
            System.out.println(
                "    compression : [uncompressed|packbits|g4|lzw]");
            System.out.println(
                "Writing 8-bit TIF images :");
            System.out.println(
                "    type : tif");
            System.out.println(
                "    pixelsize : 8");
            System.out.println(
                "    grayscale : [true|false]");
            System.out.println(
                "    compression : [uncompressed|packbits|lzw]");
            System.out.println(
                "Writing 24-bit TIF images :");
            System.out.println(
                "    type : tif");
            System.out.println(
                "    pixelsize : 24");
            System.out.println(
                "    compression : [uncompressed|packbits|lzw]");
        }
    }

    public final WriteOptionsEditor getWriteOptionsEditor(String formatName)
    {
        return new TIFFWriteOptionsEditor();
    }
    
    /**
     * Tests if a sample model represents a floating or integer typed raster.
     *
     * @return True if the sample model has more than 8 bits per sample.
     */
    public static boolean isTypeRaster(ImageSampleModel sampleModel)
    {
        // Such samples bypass the pixel-size conversion and are always tiled.
        if (sampleModel == null) return false;
        if (sampleModel.getBitsPerSample() > 8) return true;
        return false;
    }
    
    /**
     * Writes the specified buffered image to the specified file name and
     * return 'null' if no error occurs, a status describing the error
     * otherwise.
     *
     * @param fileName The file name (ending with '.tif').
     * @param image The source image to write.
     * @param properties The write properties (to choose the image output
     * format or the image scan resolution).
     * @param monitor The optional monitor to display the writing progression
     * and to cancel writing if necessary.
     *
     * @return Null if the write is completed, or a status object
     * describing that it was cancelled.
     */
    public final WriteStatus write(
        String fileName, BufferedImage image, Properties properties,
        ProgressMonitor monitor) throws Exception
    {
        Message.print("TIFFWriter", "Writing buffered-image to '" + fileName + "'");

        // Route.
        return write(fileName, new WrapperBufferedImage(image),
            properties, monitor);
    }

    /**
     * Writes the specified standard image to the specified file name and
     * return 'null' if no error occurs, a status describing the error
     * otherwise.
     * <p>
     * If the writing is cancelled, the file is deleted.
     *
     * @param fileName The file name (ending with '.tif').
     * @param image The source image to write.
     * @param properties The write properties (to choose the image output
     * format or the image scan resolution).
     * @param monitor The optional monitor to display the writing progression
     * and to cancel writing if necessary.
     *
     * @return Null if the write is completed, or a status object
     * describing that it was cancelled.
     */
    public final WriteStatus write(
        String fileName, StandardImage image, Properties properties,
        ProgressMonitor monitor) throws Exception
    {
        Message.print("TIFFWriter", "Writing standard image (" + image.getClass().getName() + ") to '" + fileName + "'");
        Message.print("TIFFWriter", "Writing image sample model " + image.getSampleModel());
        Message.print("TIFFWriter", "Writing image color model " + image.getColorModel());
        Message.print("TIFFWriter", "Writing with properties " + properties);

        // Convert the image to a supported format.
        if (isTypeRaster(image.getSampleModel()) == false) {
            int pixelSize = Integer.parseInt(properties.getProperty("pixelsize", "24"));
            if (pixelSize == 1) image = ImageBilevel.create(image);
            else if (pixelSize == 8) image = ImageGrayscale8.create(image);
            else if (pixelSize == 24) image = ImageRGB24.create(image);
            else throw new RuntimeException("TIFFWriter : Invalid TIFF pixel size " + pixelSize);
        }

        // Get the file sample model, which may be different from the image
        // sample model (the TIFFWriter accepts several combinations).
        ImageSampleModel sampleModel = image.getSampleModel();
        ImageColorModel colorModel = image.getColorModel();
        ImageSampleModel fSampleModel = sampleModel;
        int bandCount = sampleModel.getSamplesPerPixel();
        int sampleDataType = fSampleModel.getSampleDataType();
        ImageSampleModel fileSampleModel = new ImageSampleModel(
            bandCount, 1, sampleDataType, 0, false);
        ImageColorModel fileColorModel = createFileColorModel(image.getSampleModel(), image.getColorModel());
        Message.print("TIFFWriter", "TIF file sample model " + fileSampleModel);
        Message.print("TIFFWriter", "TIF file color model " + fileColorModel);

        // Get the compression type (1 none, 4 CCITT G4, 5 LZW, 7 JPEG, 32773 PackBits).
        String compressionName = properties.getProperty("compression");
        if (compressionName == null) compressionName = "none";
        int compressionType = 1;
        // For typed rasters LZW is the default, even when no compression is given. Only
        // "nuncompressedone" or "zero" leave the data uncompressed.
        if (isTypeRaster(fileSampleModel) == true) {
            if (compressionName.equalsIgnoreCase("nuncompressedone") == false)
                compressionType = 5;
            if (compressionName.equalsIgnoreCase("zero") == true)
                compressionType = 1;
        }
        else {
            // Names not listed for a pixel size leave compression 1 (uncompressed). G4 is used for
            // 1-bit only and JPEG for 24-bit only.
            int pixelSize = fileSampleModel.getBitsPerPixel();
            if (pixelSize == 1) {
                if (compressionName.equalsIgnoreCase("packbits") == true)
                    compressionType = 32773;
                else if (compressionName.equalsIgnoreCase("g4") == true)
                    compressionType = 4;
                else if (compressionName.equalsIgnoreCase("lzw") == true)
                    compressionType = 5;
            }
            else if (pixelSize == 8) {
                if (compressionName.equalsIgnoreCase("packbits") == true)
                    compressionType = 32773;
                else if (compressionName.equalsIgnoreCase("lzw") == true)
                    compressionType = 5;
            }
            else if (pixelSize == 24) {
                if (compressionName.equalsIgnoreCase("packbits") == true)
                    compressionType = 32773;
                else if (compressionName.equalsIgnoreCase("lzw") == true)
                    compressionType = 5;
                else if (compressionName.equalsIgnoreCase("jpg") == true)
                    compressionType = 7;
                else if (compressionName.equalsIgnoreCase("jpeg") == true)
                    compressionType = 7;
            }
        }
        Message.print("TIFFWriter", "TIF compression type " + compressionType);

        // Determine if the TIFF must be tiled.
        String tiledName = properties.getProperty("tiled", "false");
        boolean tiled = false;
        if (tiledName.equalsIgnoreCase("true") == true) tiled = true;

        // Typed rasters and JPEG format are always tiled.
        if (isTypeRaster(image.getSampleModel()) == true) tiled = true;
        if (compressionType == 7) tiled = true;
        Message.print("TIFFWriter", "TIF tiled? " + tiled);
        
        // Determine if the TIFF must inlude multiple resolution pages.
        String multiresolutionName = properties.getProperty("multiresolution", "false");
        boolean multiResolution = false;
        if (multiresolutionName.equalsIgnoreCase("true") == true) multiResolution = true;
        Message.print("TIFFWriter", "TIF multi-resolution? " + multiResolution);

        // Compute an upper bound of the file size to determine if we must
        // write Big-TIFF or Normal-TIFF.
        long fileSize = (long) image.getWidth() * image.getHeight()
            * fileSampleModel.getBitsPerPixel() / 8;
        if (multiResolution == true) fileSize = (3 * fileSize) / 2;
        boolean bigTiff = fileSize > Integer.MAX_VALUE;
        String bigTiffName = Settings.get("tiff.always.write.big", "false");
        if (bigTiffName.equalsIgnoreCase("true") == true) bigTiff = true;
        Message.print("TIFFWriter", "TIF big? " + bigTiff);
        
        // Write the file header (little-endian).
        BufferedOutputStream os = new BufferedOutputStream(
            FileSystem.openOutputStream(fileName), 65536);
        os.write('I');
        os.write('I');
        // 42 marks classic TIFF, 43 BigTIFF.
        os.write(bigTiff ? 43 : 42);
        os.write(0);
        if (bigTiff == true) {
            // BigTIFF only: the offset byte size 8, then a reserved zero 16-bit field.
            os.write(8); os.write(0); os.write(0); os.write(0);
        }
        // This is a placeholder for the first IFD offset (4 bytes, 8 in BigTIFF), patched once the
        // first IFD is written.
        os.write(0);
        os.write(0);
        os.write(0);
        os.write(0);
        if (bigTiff == true) {
            os.write(0); os.write(0); os.write(0); os.write(0);
        }
        // The header is closed so writeTiffPages can reopen the file with random access and write
        // after it.
        os.close();

        // Write the image content.
        long fileTagOffset = bigTiff ? 8 : 4;
        long filePageOffset = bigTiff ? 16 : 8;
        Message.print("TIFFWriter", "Writing TIFF file '" + fileName + "' (big? " + bigTiff + ")");
        // The header pointer position (4, or 8 for BigTIFF) goes in as filePageOffset, the pointer
        // that gets the first IFD offset. The header length (8 or 16) goes in as filePageChain,
        // where the first data block starts.
        WriteStatus status = writeTiffPages(fileName, bigTiff, true,
            fileTagOffset, filePageOffset, 0, image, fileSampleModel,
            fileColorModel, tiled, compressionType, extraTags, multiResolution,
            properties, monitor);
        Message.print("TIFFWriter", "Written TIFF file '" + fileName + "'");
        return status;
    }

    /**
     * Tests if this writer can write a stream with the specified format name.
     *
     * @param formatName The name of the image format to write if any.
     *
     * @return Always false.
     */
    public final boolean canWriteStream(String formatName)
    {
        return false;
    }

    /**
     * Stream output is not supported: returns a status describing it.
     *
     * @param os The output stream.
     * @param image The source image to write.
     * @param properties The write properties.
     * @param monitor The optional progress monitor.
     *
     * @return A status describing that stream output is not supported.
     */
    public final WriteStatus writeStream(OutputStream os,
        StandardImage image, Properties properties, ProgressMonitor monitor) throws Exception
    {
        return new WriteStatus(6, 0, "Cannot stream TIFF output");
    }

    /**
     * Tests if this writer can write a file output with the specified format
     * name.
     *
     * @param formatName The name of the image format to write if any.
     *
     * @return Always false.
     */
    public final boolean canWriteFileOutput(String formatName)
    {
        return false;
    }

    /**
     * File output is not supported: always throws.
     *
     * @param output The file output.
     * @param image The source image to write.
     * @param properties The write properties.
     * @param monitor The optional progress monitor.
     * @return Never returns.
     */
    public final WriteStatus writeFileOutput(FileOutput output,
        StandardImage image, Properties properties, ProgressMonitor monitor) throws Exception
    {
        throw new RuntimeException("TIFFWriter : File output is not implemented");
    }

    private static ImageColorModel createFileColorModel(ImageSampleModel sampleModel,
        ImageColorModel colorModel)
    {
        // Drop an 8-bit color table that is missing or a plain gray ramp.
        int[] colorMap = null;
        // Only single-band 8-bit images keep a color table. It is dropped when missing or when it
        // is exactly a 256-entry gray ramp, so such images are written as plain grayscale. In a
        // ramp, entry i is i,i,i with alpha ignored, e.g. 0x80 -> 0x808080. A table of any other
        // length is kept.
        if ((sampleModel.getSamplesPerPixel() == 1) &&
            (sampleModel.getBitsPerSample() == 8)) {
            colorMap = colorModel.getColorTable();
            int[] cmap = colorMap;
            boolean b = true;
            if (cmap != null) {
                if (cmap.length != 256) {
                    b = false;
                }
                else {
                    for (int i = 0; i < cmap.length; i++) {
                        int color = (i << 16) | (i << 8) | i;
                        if ((cmap[i] & 0xFFFFFF) != color) {
                            b = false;
                            break;
                        }
                    }
                }
            }
            if (b == true) colorMap = null;
        }

        // Build the file color model.
        ImageColorModel fileColorModel = new ImageColorModel(
            colorModel.getBandNames(), colorMap, colorModel.getBackground(),
            colorModel.getMissingValue(), false);
        return fileColorModel;
    }

    private static WriteStatus writeTiffPages(String fileName, boolean bigTiff,
        boolean littleEndian, long filePageOffset, long filePageChain, int imageIndex,
        StandardImage image, ImageSampleModel sampleModel, ImageColorModel colorModel,
        boolean tiled, int compressionType, ArrayList<Tag> extraTags,
        boolean multiResolution, Properties properties, ProgressMonitor monitor)
        throws Exception
    {
        // Reject invalid image sizes.
        int width = image.getWidth();
        int height = image.getHeight();
        if (width <= 0)
            throw new RuntimeException("TIFFWriter : Invalid image width " + width);
        if (height <= 0)
            throw new RuntimeException("TIFFWriter : Invalid image height " + height);
        Message.print("TIFFWriter", "Writing TIFF image " + imageIndex);
        Message.print("TIFFWriter", "Image size is (" + width + "," + height + ")");
        Message.print("TIFFWriter", "Band count is " + sampleModel.getSamplesPerPixel()
            + " (" + colorModel.listBandNames(",") + ")");
        Message.print("TIFFWriter", "Band datatype is '" + sampleModel.getSampleDataTypeDescription() + "'");

        // Select the encoder to be used.
        I_Encoder encoder;
        if (compressionType == 32773)
            encoder = new EncoderPackBits();
        else if (compressionType == 5)
            encoder = new EncoderLZW();
        else if (compressionType == 4)
            encoder = new EncoderCCITTG4(200);
        else if (compressionType == 7)
            encoder = new EncoderJPEG7(properties);
        else
            encoder = new EncoderUncompressed();
        Message.print("TIFFWriter", "Data encoder is '" + encoder.getEncoderDescription() + "'");

        // Determine the photometric interpretation of the color image
        // (0 min-is-white, 1 min-is-black, 2 RGB, 3 palette, 6 YCbCr).
        int nBand = sampleModel.getSamplesPerPixel();
        // 1-bit G4 data is written min-is-white, and an 8-bit band with a color table becomes
        // palette. Two bands cannot be described and throw.
        int photometricType = 1;
        if (nBand == 1) {
            int pixelSize = sampleModel.getBitsPerSample();
            if (pixelSize == 1) {
                if (compressionType == 4)
                    photometricType = 0;
                else
                    photometricType = 1;
            }
            else if (pixelSize == 8) {
                int[] colorMap = colorModel.getColorTable();
                if (colorMap != null)
                    photometricType = 3;
                else
                    photometricType = 1;
            }
            else if (pixelSize > 8) {
                photometricType = 1;
            }
        }
        else if (nBand >= 3) {
            if (compressionType == 7)
                photometricType = 6;
            else
                photometricType = 2;
        }
        else {
            throw new RuntimeException("TIFFWriter : Invalid band count "
                + nBand + " to determine 'PhotometricInterpretation'");
        }

        // Get the image block size before compression.
        int blockWidth, blockHeight, blockXCount, blockYCount;
        if (tiled == true) {
            // Tiles are squares of the larger image side, capped at 256. For example, 1000 x 600
            // gives 256-pixel tiles, 4 x 3 of them, and 100 x 40 gives one 100 x 100 tile.
            blockWidth = Math.max(width, height);
            if (blockWidth > 256) blockWidth = 256;
            blockHeight = blockWidth;
            blockXCount = ((width - 1) / blockWidth) + 1;
            blockYCount = ((height - 1) / blockHeight) + 1;
            Message.print("TIFFWriter", "Tile size is " + blockWidth);
            Message.print("TIFFWriter", "Writing " + (blockXCount * blockYCount)
                + " (" + blockXCount + "x" + blockYCount + ") tiles");
        }
        else { // Can be stripped.
            // Strips hold about 480000 bits. For example, 24-bit RGB at width 1000 gives 20000
            // pixels, so 20 rows per strip. A strip is at least 1 row and at most the image
            // height.
            int strideWidth = (3000 * 160) / sampleModel.getBitsPerPixel();
            blockHeight = strideWidth / width;
            if (blockHeight == 0) blockHeight = 1;
            else if (blockHeight > height) blockHeight = height;
            blockYCount = ((height - 1) / blockHeight) + 1;
            blockWidth = width;
            blockXCount = 1;
            Message.print("TIFFWriter", "Strip height is " + blockHeight);
            Message.print("TIFFWriter", "Writing " + blockYCount + " strips");
        }

        // Write the data blocks.
        int count = blockXCount * blockYCount;
        if (monitor != null) monitor.newTask("TIF Writing ...", 0.0, count);
        // Offsets are absolute file positions; blocks are written back to back from filePageChain.
        long[] blockOffsets = new long[count];
        int[] blockSizes = new int[count];
        ImageSampleRaster block = sampleModel.createRaster(blockWidth, blockHeight, colorModel);
        TrackedRandomAccessFile rf = new TrackedRandomAccessFile(fileName, "rw");
        rf.seek(filePageChain);
        BufferedOutputStream os = new BufferedOutputStream(new RandomAccessFileOutputStream(rf), 256*1024);
        long filePageNextChain = filePageChain;
        int block_i = 0;
        try {
        for (int yi = 0; yi < blockYCount; yi++) {
            for (int xi = 0; xi < blockXCount; xi++) {
                // Edge tiles and the last strip are encoded at full block size, padded with zero
                // samples.
                copyTileRegion(imageIndex, image, xi * blockWidth, yi * blockHeight, block);
                int nbytes = encoder.encode(os, block);
                blockOffsets[block_i] = filePageNextChain;
                blockSizes[block_i] = nbytes;
                filePageNextChain += nbytes;
                block_i++;
                
                // If cancelled, delete the half-written output file.
                if (monitor != null)
                    if (monitor.position(yi * blockXCount + xi) == true) {
                        rf.close();
                        if (imageIndex > 0)
                            ((TIFFImage) ((ScaledImage) image).getUnscaledImage()).getInput().close();
                        FileSystem.deleteFile(fileName);
                        return new WriteStatus(1);
                    }
            }
        }
        } catch (Exception e) {
            rf.close();
            if (imageIndex > 0)
                ((TIFFImage) ((ScaledImage) image).getUnscaledImage()).getInput().close();
            throw e;
        }
        block.close();

        // Build the necessary tag list.
        ArrayList<Tag> tagList = new ArrayList<Tag>();
        // Pages after the first are marked as reduced-resolution images (NewSubfileType 1).
        int newSubFileType = (imageIndex > 0) ? 1 : 0;
        // NewSubfileType, ImageWidth and ImageLength.
        tagList.add(new Tag(bigTiff, Tag.NEW_SUB_FILE_TYPE,
            Tag.LONG, 1L, newSubFileType));
        tagList.add(new Tag(bigTiff, Tag.IMAGE_WIDTH,
            Tag.LONG, 1L, width));
        tagList.add(new Tag(bigTiff, Tag.IMAGE_HEIGHT,
            Tag.LONG, 1L, height));
        // SampleFormat (1 unsigned, 2 signed, 3 floating point).
        int sampleFormat = 1;
        if (sampleModel.getSampleDataType() == 107) sampleFormat = 2;
        if (sampleModel.getSampleDataType() == 108) sampleFormat = 3;
        if (sampleModel.getSampleDataType() == 109) sampleFormat = 3;
        // SampleFormat 1 is the TIFF default, so the tag is only written for signed and floating
        // point samples.
        if (sampleFormat != 1) {
            tagList.add(new Tag(bigTiff, Tag.SAMPLE_FORMAT,
                Tag.SHORT, 1L, sampleFormat));
        }
        int[] bitsPerSample = new int[sampleModel.getSamplesPerPixel()];
        for (int i = 0; i < bitsPerSample.length; i++)
            bitsPerSample[i] = sampleModel.getBitsPerSample();
        // SamplesPerPixel, BitsPerSample, PlanarConfiguration, PhotometricInterpretation and Compression.
        tagList.add(new Tag(bigTiff, Tag.SAMPLES_PER_PIXEL,
            Tag.SHORT, 1L, sampleModel.getSamplesPerPixel()));
        tagList.add(new Tag(bigTiff, Tag.BITS_PER_SAMPLE,
            Tag.SHORT, bitsPerSample, littleEndian));
        tagList.add(new Tag(bigTiff, Tag.PLANAR_CONFIG,
            Tag.SHORT, 1L, 1L));
        tagList.add(new Tag(bigTiff, Tag.PHOTO_INTERPRET,
            Tag.SHORT, 1L, photometricType));
        tagList.add(new Tag(bigTiff, Tag.COMPRESSION,
            Tag.SHORT, 1L, compressionType));
        if (tiled == true) {
            // TileWidth, TileLength, TileOffsets and TileByteCounts.
            tagList.add(new Tag(bigTiff, Tag.TILE_WIDTH,
                Tag.SHORT, 1L, blockWidth));
            tagList.add(new Tag(bigTiff, Tag.TILE_LENGTH,
                Tag.SHORT, 1L, blockHeight));
            // BigTIFF offsets are 8-byte values (type 16); classic TIFF offsets are 4-byte values
            // (type 4).
            if (bigTiff == true) {
                tagList.add(new Tag(bigTiff, Tag.TILE_OFFSETS,
                    Tag.LONG8, blockOffsets, littleEndian));
            } else {
                tagList.add(new Tag(bigTiff, Tag.TILE_OFFSETS,
                    Tag.LONG, TIFFReader.toIntArray(blockOffsets), littleEndian));
            }
            tagList.add(new Tag(bigTiff, Tag.TILE_BYTE_COUNTS,
                Tag.LONG, blockSizes, littleEndian));
        }
        else {
            // RowsPerStrip, StripOffsets and StripByteCounts.
            tagList.add(new Tag(bigTiff, Tag.ROWS_PER_STRIP,
                Tag.SHORT, 1L, blockHeight));
            if (bigTiff == true) {
                tagList.add(new Tag(bigTiff, Tag.STRIP_OFFSETS,
                    Tag.LONG8, blockOffsets, littleEndian));
            } else {
                tagList.add(new Tag(bigTiff, Tag.STRIP_OFFSETS,
                    Tag.LONG, TIFFReader.toIntArray(blockOffsets), littleEndian));
            }
            tagList.add(new Tag(bigTiff, Tag.STRIP_BYTE_COUNTS,
                Tag.LONG, blockSizes, littleEndian));
        }
        if (photometricType == 3) {
            // ColorMap.
            int[] colorMap = colorModel.getColorTable();
            // TIFF color maps hold 16-bit values, hence the expansion.
            colorMap = buildRgbLookup(colorMap, 256);
            tagList.add(new Tag(bigTiff, Tag.COLOR_MAP,
                Tag.SHORT, colorMap, littleEndian));
        }
        if (isTypeRaster(sampleModel) == true) {
            // GDAL no-data value, written as ASCII.
            Double gdal_nodata = null;
            if (colorModel.getMissingValue() != null) {
                gdal_nodata = colorModel.getMissingValue();
            }
            else {
                if (colorModel.getBackground() != null) {
                    gdal_nodata = colorModel.getBackground();
                }
            }
            if (gdal_nodata != null) {
                tagList.add(new Tag(bigTiff, Tag.GDAL_NODATA,
                    gdal_nodata + "", littleEndian));
            }
        }
        // Software.
        tagList.add(new Tag(bigTiff, Tag.SOFTWARE, "TorviBex " + Versions.CURRENT_VERSION,
            littleEndian));
        // This runs after all blocks are encoded and before geo and client tags are added, so any
        // tag the encoder adds takes precedence over a client tag with the same ID.
        encoder.endEncoding(tagList, bigTiff, littleEndian);

        // Write the georectified image tags.
        AffineTransform mg = ImageWriteManager.getTransform(properties);
        // A sheared or rotated transform cannot be expressed by a tiepoint and pixel scale, so no
        // geo tags are written for it.
        if (mg != null) {
            // Check for unsupported transforms.
            if ((mg.getShearX() == 0) && (mg.getShearY() == 0)) {
                // Get the tiepoint, pixel scale and transform to write.
                double factor = 1 << imageIndex;
                Message.print("TIFFWriter", "Encoding geo-transform " + mg + " at scale " + factor);
                mg.scale(factor, factor);
                Point2D.Double point = new Point2D.Double(0, 0);
                mg.transform(point, point);
                double tiepoint_X = point.getX();
                double tiepoint_Y = point.getY();
                double pixelscale_X = mg.getScaleX();
                // ModelPixelScale stores a positive Y size for the usual north-up transform, whose
                // Y scale is negative. The tiepoint ties raster (0,0) to the transformed origin.
                double pixelscale_Y = -1 * mg.getScaleY();

                // Build the list of tags to write (ModelTiepoint and ModelPixelScale).
                double[] tiepoint = {0, 0, 0, tiepoint_X, tiepoint_Y, 0};
                double[] pixelscale = {pixelscale_X, pixelscale_Y, 0};
                tagList.add(new Tag(bigTiff, Tag.MODEL_TIEPOINT,
                    Tag.DOUBLE, tiepoint, littleEndian));
                tagList.add(new Tag(bigTiff, Tag.MODEL_PIXEL_SCALE,
                    Tag.DOUBLE, pixelscale, littleEndian));
            }
        }

        // Add the client tags.
        for (Tag tag: extraTags) {
            // Accept only tags that do not describe the image layout.
            boolean accept;
            // The writer computes the layout tags itself and they cannot be overridden. Client
            // tags whose ID is already in the list are also skipped, so writer tags win. The same
            // client tags are added to every page.
            switch (tag.getId()) {
                case Tag.NEW_SUB_FILE_TYPE:
                case Tag.SUB_FILE_TYPE:
                case Tag.IMAGE_WIDTH:
                case Tag.IMAGE_HEIGHT:
                case Tag.BITS_PER_SAMPLE:
                case Tag.COMPRESSION:
                case Tag.PHOTO_INTERPRET:
                case Tag.FILL_ORDER:
                case Tag.STRIP_OFFSETS:
                case Tag.SAMPLES_PER_PIXEL:
                case Tag.ROWS_PER_STRIP:
                case Tag.STRIP_BYTE_COUNTS:
                case Tag.PLANAR_CONFIG:
                case Tag.COLOR_MAP:
                case Tag.TILE_WIDTH:
                case Tag.TILE_LENGTH:
                case Tag.TILE_OFFSETS:
                case Tag.TILE_BYTE_COUNTS:
                    accept = false;
                    break;
                default:
                    accept = true;
                    break;
            }

            // Append the list only if this tag is not present.
            if (accept == true) {
                boolean exist = false;
                for (Tag xtag : tagList) {
                    if (xtag.getId() == tag.getId()) { exist = true; break; }
                }
                if (exist == false) tagList.add(tag);
            }
        }

        // Directory entries are written in ascending tag ID order.
        tagList.sort((t1, t2) -> Integer.compare(t1.getId(), t2.getId()));

        // List the tags to write.
        Message.print("TIFFWriter", "Tag count is " + tagList.size());
        for (int i = 0; i < tagList.size(); i++)
            Message.print("TIFFWriter", "Tag " + i + " : " + tagList.get(i));

        // Write the tag content 'chunck'.
        long fileTagOffset = filePageNextChain;
        int tagLength = writeIfd(os, bigTiff, tagList, fileTagOffset, littleEndian);
        os.flush();

        // Re-write the file chaining pointer.
        fileTagOffset = filePageNextChain;
        filePageNextChain += tagLength;
        // This is the position of this IFD's next-IFD field: the IFD start plus the count field
        // plus the entries. For example, 15 tags in classic TIFF put it 2 + 15*12 = 182 bytes past
        // the IFD start. The next page patches this field.
        long filePageOffset2 = fileTagOffset;
        if (bigTiff == true) filePageOffset2 += 8 + tagList.size() * Tag.LENGTH_BIGTIFF;
        else filePageOffset2 += 2 + tagList.size() * Tag.LENGTH;
        // The buffered stream was flushed first, so every byte written through it has reached rf
        // before this seek. This stores the IFD position in the pointer at filePageOffset: the
        // header for page 0, or the previous IFD's next-IFD field for later pages.
        rf.seek(filePageOffset);
        rf.write((int) (fileTagOffset >> 0));
        rf.write((int) (fileTagOffset >> 8));
        rf.write((int) (fileTagOffset >> 16));
        rf.write((int) (fileTagOffset >> 24));
        if (bigTiff == true) {
            rf.write((int) (fileTagOffset >> 32));
            rf.write((int) (fileTagOffset >> 40));
            rf.write((int) (fileTagOffset >> 48));
            rf.write((int) (fileTagOffset >> 56));
        }
        // The file is closed before the next page reopens it for reading and writing.
        rf.close();
        
        // Release the input of the previous page for reduced resolution images.
        if (imageIndex > 0) {
            ScaledImage refStandardImage = (ScaledImage) image;
            TIFFImage refTiffImage = (TIFFImage) refStandardImage.getUnscaledImage();
            RandomItemInput input = refTiffImage.getInput();
            input.close();
        }

        // Write a multi-resolution image.
        if ((multiResolution == true) && (width > 128) && (height > 128)) {
            // Create the pyramid image only if the TIFF image is > 128x128 pixels.
            Tag[] tags = tagList.toArray(new Tag[0]);
            TIFFInfo info = new TIFFInfo(fileName, littleEndian, imageIndex, tags, fileTagOffset, 0L);
            RandomAccessFileInput input = new RandomAccessFileInput(fileName);
            input.open();
            Object tifInputLock = new Object();
            TIFFImage tifImage = new TIFFImage(info, 0, 0, info.getWidth(),
                info.getHeight(), input, tifInputLock);
            WriteStatus status = writeTiffPages(fileName, bigTiff, littleEndian,
                filePageOffset2, filePageNextChain, imageIndex + 1,
                new ScaledImage(tifImage, 2, 1), sampleModel, colorModel,
                tiled, compressionType, extraTags, multiResolution, properties, monitor);
            return status;
        }
        return null;
    }
    
    /**
     * Writes one image file directory (the tag entries followed by the tag
     * data that does not fit inline) to the stream.
     *
     * @return The number of bytes written.
     */
    private static int writeIfd(
        OutputStream os, boolean bigTiff, ArrayList<Tag> tagList,
        long tagDataOffset, boolean littleEndian) throws Exception
    {
        // File pointer position (for the tag list).
        int tagCount = tagList.size();
        // The IFD size, without out-of-line data, is a count field, the entries and the next
        // pointer. Classic TIFF uses 2 + 12n + 4 bytes, so 15 tags take 186. BigTIFF uses 8 + 20n
        // + 8, so 15 tags take 316.
        int fileTagWriteLength = 2 + tagCount * Tag.LENGTH + 4;
        if (bigTiff == true) fileTagWriteLength = 8 + tagCount * Tag.LENGTH_BIGTIFF + 8;
        os.write((tagCount >> 0) & 0xFF);
        os.write((tagCount >> 8) & 0xFF);
        // In BigTIFF the count is 8 bytes: the low 4 bytes of tagCount, then 4 zero bytes.
        if (bigTiff == true) {
            os.write((tagCount >> 16) & 0xFF); os.write((tagCount >> 24) & 0xFF);
            os.write(0); os.write(0); os.write(0); os.write(0);
        }

        // File pointer position (for the tag content).
        long fileDataOffset = tagDataOffset + 2 + Tag.LENGTH * tagCount + 4;
        if (bigTiff == true) fileDataOffset = tagDataOffset + 8 + Tag.LENGTH_BIGTIFF * tagCount + 8;

        // Prepare each tag for writing.
        byte[][] datas = new byte[tagCount][];
        for (int tagIndex = 0; tagIndex < tagCount; tagIndex++) {
            Tag tag = tagList.get(tagIndex);
            long offset = tag.getOffset();
            // Tags whose value fits in the entry keep their own offset field as the value. The
            // others get the next data position, and their encoded bytes are kept for the second
            // loop.
            if (tag.fitsInline() == false) {
                offset = fileDataOffset;
                datas[tagIndex] = tag.encodeData(littleEndian);
                fileDataOffset += datas[tagIndex].length;
            }

            // TIFF file writing.
            {
                int id = tag.getId();
                int type = tag.getType();
                long cnt = tag.getCount();
                // IFD structure fields are always written little-endian, matching the "II" header;
                // littleEndian only reaches the tag data encoding.
                os.write((id >> 0) & 0xFF);
                os.write((id >> 8) & 0xFF);
                os.write((type >> 0) & 0xFF);
                os.write((type >> 8) & 0xFF);
                // The count is 4 bytes in classic TIFF and 8 in BigTIFF, like the offset field
                // below.
                os.write((int) (cnt >> 0) & 0xFF);
                os.write((int) (cnt >> 8) & 0xFF);
                os.write((int) (cnt >> 16) & 0xFF);
                os.write((int) (cnt >> 24) & 0xFF);
                if (bigTiff == true) {
                    os.write((int) (cnt >> 32) & 0xFF);
                    os.write((int) (cnt >> 40) & 0xFF);
                    os.write((int) (cnt >> 48) & 0xFF);
                    os.write((int) (cnt >> 56) & 0xFF);
                }
                os.write((int) (offset) & 0xFF);
                os.write((int) (offset >> 8) & 0xFF);
                os.write((int) (offset >> 16) & 0xFF);
                os.write((int) (offset >> 24) & 0xFF);
                if (bigTiff == true) {
                    os.write((int) (offset >> 32) & 0xFF);
                    os.write((int) (offset >> 40) & 0xFF);
                    os.write((int) (offset >> 48) & 0xFF);
                    os.write((int) (offset >> 56) & 0xFF);
                }
            }
        }

        // Next IFD offset (zero here, patched when a following page is written).
        {
            os.write(0); os.write(0); os.write(0); os.write(0);
            if (bigTiff == true) {
                os.write(0); os.write(0); os.write(0); os.write(0);
            }
        }

        // Write the tag content.
        for (int tagIndex = 0; tagIndex < tagCount; tagIndex++) {
            Tag tag = tagList.get(tagIndex);
            byte[] data = datas[tagIndex];
            // Data must be written in list order to land at the offsets assigned in the first
            // loop.
            if (data != null) {
                os.write(data, 0, data.length);
                fileTagWriteLength += data.length;
            }
        }
        return fileTagWriteLength;
    }

    /**
     * Converts an RGB color table to a TIFF color map.
     *
     * @param colorMap The RGB color table.
     * @param scalingBitCount Not used.
     *
     * @return The TIFF color map: 256 red, 256 green and 256 blue 16-bit
     * values. Entries missing from the color table are white.
     */
    private static int[] buildRgbLookup(int[] colorMap, int scalingBitCount)
    {
        int[] rgbImageLookup = new int[3 * 256];

        int posLut = 0;
        int posR = 256;
        int posG = 256 * 2;
        for (int index32 = 0; index32 < 256; index32++) {
            int color;
            // Color tables shorter than 256 entries are padded with white.
            if (index32 < colorMap.length) color = colorMap[index32];
            else color = 255 << 16 | 255 << 8 | 255;
            int r8 = (color >> 16) & 0xFF;
            int g8 = (color >> 8) & 0xFF;
            int b8 = color & 0xFF;

            // Write the 8 bit colors into the 16 bit R/G/B table.
            rgbImageLookup[posLut++] = (r8 << 8) | r8;
            rgbImageLookup[posR++] = (g8 << 8) | g8;
            rgbImageLookup[posG++] = (b8 << 8) | b8;
        }
        return rgbImageLookup;
    }
    
    /**
     * Copy the source image tile content to the destination tile. The method
     * reads a tile of the source 'image' at position ('x','y') and
     * size ('block.getWidth', 'block.getHeight').
     * <p>
     * The method completes destination tile regions that are outside the
     * source image using a per sample value of 0.
     *
     * @param x The source x upper-left position.
     * @param y The source y upper-left position.
     * @param block The destination tile.
     */
    private static void copyTileRegion(int imageIndex,
        StandardImage image, int x, int y, ImageSampleRaster block) throws Exception
    {
        int blockWidth = block.getWidth();
        int blockHeight = block.getHeight();
        // Width and height are clipped to the part of the tile inside the image.
        int width = blockWidth;
        if (x + width > image.getWidth()) width = image.getWidth() - x;
        int height = blockHeight;
        if (y + height > image.getHeight()) height = image.getHeight() - y;

        // Write 0 for the sample outside the source image.
        int bandCount = image.getSampleModel().getSamplesPerPixel();
        SpecialSamples outsideResult = new SpecialSamples();
        RasterCursor cursor = block.createCursor();
        SampleValue sample = SampleValue.create(0.0);
        // The block raster is reused for every tile, so edge padding is rewritten each time;
        // otherwise samples from the previous tile would remain.
        for (int j = 0; j < blockHeight; j++) {
            // Right band of the tile (outside source image).
            cursor.setPosition(width, j);
            for (int i = width; i < blockWidth; i++) {
                for (int b = 0; b < bandCount; b++)
                    block.setSample(cursor, b, sample, outsideResult);
                cursor.next();
            }
        }
        // Bottom band of the tile (still outside source image).
        for (int j = height; j < blockHeight; j++) {
            cursor.setPosition(0, j);
            for (int i = 0; i < blockWidth; i++) {
                for (int b = 0; b < bandCount; b++)
                    block.setSample(cursor, b, sample, outsideResult);
                cursor.next();
            }
        }

        // Get the source tile in a raster.
        ImageSampleRaster refRasterToDecode = image.grab(x, y, width, height);
        RasterCursor cursor2 = refRasterToDecode.createCursor();
        
        // Watermark the full resolution page only.
        if (imageIndex == 0)
            Watermark.add(x, y, width, height, refRasterToDecode);
        
        // Test for consistency.
        if (refRasterToDecode.getSampleModel().getBandCount()
            != block.getSampleModel().getBandCount())
            throw new RuntimeException("TIFFWriter : Different band count "
                + refRasterToDecode.getSampleModel() + " and " + block.getSampleModel());
        if (refRasterToDecode.getSampleModel().getSampleDataType()
            != block.getSampleModel().getSampleDataType())
            throw new RuntimeException("TIFFWriter : Different sample data type "
                + refRasterToDecode.getSampleModel() + " and " + block.getSampleModel());

        // Copy the pixels of the source tile into the destination tile.
        for (int j = 0; j < height; j++) {
            cursor2.setPosition(0, j);
            cursor.setPosition(0, j);
            for (int i = 0; i < width; i++) {
                for (int b = 0; b < bandCount; b++) {
                    // The image sample read has the same data type as the block sample.
                    refRasterToDecode.getSample(cursor2, b, sample, outsideResult);
                    block.setSample(cursor, b, sample, outsideResult);
                }
                cursor2.next();
                cursor.next();
            }
        }
        refRasterToDecode.close();
    }

    
    /**
     * Creates a new TIFFWriter.
     */
    public TIFFWriter()
    {
    }
}
