package com.torvibex.toolx.image.ext.tiff;

import com.torvibex.tool.image.ImageColorModel;
import com.torvibex.tool.image.ImageSampleModel;
import com.torvibex.tool.image.ImageSampleRaster;
import com.torvibex.tool.image.raster.BitRaster;
import com.torvibex.tool.image.raster.ByteRaster;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.setting.Settings;
import com.torvibex.toolx.image.ext.tiff.coder.DecoderCCITTG4;
import com.torvibex.toolx.image.ext.tiff.coder.DecoderDeflate;
import com.torvibex.toolx.image.ext.tiff.coder.DecoderJPEG7;
import com.torvibex.toolx.image.ext.tiff.coder.DecoderLZW;
import com.torvibex.toolx.image.ext.tiff.coder.DecoderPackBits;
import com.torvibex.toolx.image.ext.tiff.coder.DecoderUncompressed;
import com.torvibex.toolx.image.ext.tiff.coder.I_Decoder;

import java.awt.Rectangle;
import java.awt.geom.AffineTransform;

/**
 * Technical properties of a TIFF image, read from one IFD.
 */
public final class TIFFInfo
{
    private String fileName; // filename or URL
    private boolean intelByteOrder; // true: intel byte order, false: motorola
    private int imageIndex; // numer of image, first = 0
    private Tag[] tags; // all tags
    private long nextOffset; // offset of next IFD
    private int width; // image size
    private int height;
    private boolean stripped; // true: stripped format
    private int tileWidth; // strip size
    private int tileHeight;
    private long[] tileOffsets;
    private long[] tileByteCounts;
    private int compression;
    private I_Decoder decoder;
    private int bitsPerPixel;
    private int[] colorMap; // null if no colormap
    private ImageSampleModel sampleModel;
    private ImageColorModel colorModel;

    // geo tiff tags
    private Tag geoKeyTag; // geokeydirectory
    private GeoTag[] geoTags; // null if no geo tiff

    // geo reference (null if missing)
    private AffineTransform transform; // forward transform
    private AffineTransform inverseTransform; // inverse transform
    
    // stripcache (higher access speed for strips after this strip)
    private Object stripCache;

    /**
     * Constructor.
     * 
     * @param fileName
     *            Filename or URL
     * @param isIntel
     *            Byte ordering, true:intel, false:motorola
     * @param imageIndex
     *            Image index, first = 0
     * @param allTags
     *            Tags array (unsorted)
     * @param fileSize
     *            Size of the file in bytes
     * @param nextOffset
     *            Offset of next IFD
     */
    TIFFInfo(String fileName, boolean isIntel, int imageIndex, Tag[] allTags, long fileSize, long nextOffset)
            throws Exception
    {
        
        this.fileName = fileName;
        this.intelByteOrder = isIntel;
        this.imageIndex = imageIndex;
        this.tags = allTags;
        this.nextOffset = nextOffset;

        // image size
        width = getInt(Tag.IMAGE_WIDTH); // ImageWidth
        height = getInt(Tag.IMAGE_HEIGHT); // ImageLength

        // strips or tiles
        if(findTag(Tag.TILE_WIDTH) != null) // TileWidth
        {
            // TILE
            if(findTag(Tag.TILE_OFFSETS) != null) // TileOffsets
            {
                tileOffsets = getLongs(Tag.TILE_OFFSETS);
            }
            else
            {
                throw new RuntimeException("TIFFInfo : Missing required tag TILE_OFFSETS");
            }

            if(findTag(Tag.TILE_BYTE_COUNTS) != null) // TileByteCounts
            {
                tileByteCounts = getLongs(Tag.TILE_BYTE_COUNTS);
            }
            else
            {
                throw new RuntimeException("TIFFInfo : Missing required tag TILE_BYTE_COUNTS");
            }
            
            stripped = false;
            tileWidth = getInt(Tag.TILE_WIDTH);
            tileHeight = getInt(Tag.TILE_LENGTH); // TileLength
        }
        else
        {
            // STRIPS
            if(findTag(Tag.STRIP_OFFSETS) != null) // StripOffsets
            {
                tileOffsets = getLongs(Tag.STRIP_OFFSETS);
            }
            else
            {
                throw new RuntimeException("TIFFInfo : Missing required tag STRIP_OFFSETS");
            }

            if(findTag(Tag.STRIP_BYTE_COUNTS) != null) // StripByteCounts
            {
                tileByteCounts = getLongs(Tag.STRIP_BYTE_COUNTS);
            }
            else
            {
                throw new RuntimeException("TIFFInfo : Missing required tag STRIP_BYTE_COUNTS");
            }                
            
            // strip height, various defaults
            int h = -1;
            
            if(findTag(Tag.ROWS_PER_STRIP) != null) // RowsPerStrip
            {
                // use given height
                h = getInt(Tag.ROWS_PER_STRIP);
                if(h == -1)
                {
                    if(tileOffsets.length == 1)
                    {
                        // -1 and 1 strip means h = height
                        h = height;
                    }
                    else
                    {
                        // -1 not allowed if more than 1 strip
                        throw new RuntimeException("TIFFInfo : Unable to determine the value of 'ROWS_PER_STRIP'");
                    }
                }
            }
            else
            {
                // no strip height tag, assume 1 strip
                if(tileOffsets.length == 1)
                {
                    // 1 strip means h = height
                    h = height;
                }
                else
                {
                    // no strip height tag allowed if more than 1 strip
                    throw new RuntimeException("TIFFInfo : Unable to determine the value of 'ROWS_PER_STRIP'");
                }
            }
            
            stripped = true;

            // tileWidth == width
            tileWidth = width;
            tileHeight = h;
        }

        // compression (1 = none)
        compression = 1;
        if(findTag(Tag.COMPRESSION) != null) // Compression
        {
            compression = getInt(Tag.COMPRESSION);
        }

        // fix missing samples per pixel tag
        int samplesPerPixel = 1; // default
        if(findTag(Tag.SAMPLES_PER_PIXEL) != null) // SamplesPerPixel
        {
            samplesPerPixel = getInt(Tag.SAMPLES_PER_PIXEL);
        }
        else
        {
            Message.printWarning("TIFFInfo", "Assuming 1 sample-per-pixel for this TIFF image");
        }

        // bits per pixel
        if(findTag(Tag.BITS_PER_SAMPLE) != null) // BitsPerSample
        {
            // accept 1, 8, 16, 32 and 64 bits per sample
            // accept gray, rgb and rgba models
            // accept palette, bilevel, normal, alphachannel

            // more modes are specified in the TIFF file format specification :
            // RGBPickerSwatches,TransparencyMask, CMYK, YCbCr,
            // CIE L*a*b*, ICC L*a*b*, ITU L*a*b*, CMYK separations

            int[] bitsPerSamples = getInts(Tag.BITS_PER_SAMPLE);
            if(samplesPerPixel < 0 || samplesPerPixel > bitsPerSamples.length)
            {
                throw new RuntimeException("TIFFInfo : Samples per pixel " + samplesPerPixel
                        + " does not match bits-per-sample count " + bitsPerSamples.length);
            }
            bitsPerPixel = 0;
            for(int iSample = 0; iSample < samplesPerPixel; iSample++)
                bitsPerPixel += bitsPerSamples[iSample];
        }
        else if(compression == 4) // CCITT G4
        {
            // fax : bitonal image
            bitsPerPixel = 1;
        }
        else
        {
            throw new RuntimeException("TIFFInfo : Unable to determine the number of bits per pixel");
        }

        // color map
        colorMap = buildColorMap();

        // geotiff tags
        geoKeyTag = findTag(Tag.GEO_KEY_DIRECTORY); // GeoKeyDirectoryTag
        if (geoKeyTag != null) parseGeoTags();
        Tag geoModelTransformationTag;
        Tag geoModelPixelScaleTag;
        // tiepoint tag and pixel scale tag
        if ((geoModelTransformationTag = findTag(Tag.MODEL_TIEPOINT)) != null &&
            (geoModelPixelScaleTag = findTag(Tag.MODEL_PIXEL_SCALE)) != null) {
        	// TODO allow a real affine transformation matrix
	        if (geoModelTransformationTag.getDoubleDataItem(0) != 0 ||
	            geoModelTransformationTag.getDoubleDataItem(1) != 0) {
                throw new RuntimeException("TIFFInfo : Only geo tiepoint for pixel (0,0) is implemented");
	        }
	        double scaleX = geoModelPixelScaleTag.getDoubleDataItem(0);
	        double scaleY = -1 * geoModelPixelScaleTag.getDoubleDataItem(1); // <<<< minus!!
	        double x = geoModelTransformationTag.getDoubleDataItem(3);
	        double y = geoModelTransformationTag.getDoubleDataItem(4);
            transform = new AffineTransform(scaleX, 0, 0, scaleY, x, y);
            inverseTransform = transform.createInverse();
        }

        // decoder (catch errors here)
        if(compression == 1)
        {
            decoder = new DecoderUncompressed();
        }
        else if(compression == 4)
        {
            decoder = new DecoderCCITTG4();
        }
        else if(compression == 5)
        {
            decoder = new DecoderLZW();
        }
        else if(compression == 32773)
        {
            decoder = new DecoderPackBits();
        }
        else if(compression == 7)
        {
            // jpeg in tiff
            decoder = new DecoderJPEG7();
        }
        else if(compression == 8)
        {
            // zip format
            decoder = new DecoderDeflate();
        }
        else if(compression == 32946)
        {
            // zip format (alternative code)
            decoder = new DecoderDeflate();
        }
        else
        {
            throw new RuntimeException("TIFFInfo : Compression type " + compression + " not supported");
        }

        // fix lengthof one-strip-images that lack this tag
        if( stripped && tileByteCounts.length == 1 && tileByteCounts[0] == width * height
                && Settings.get("tiff.fixstriplength", "true").equalsIgnoreCase("true") ) {
            boolean isFixed = true;
            if( bitsPerPixel == 1 && compression == 1 ) {
                tileByteCounts[0] = getTileLineByteSize() * height;
            } else if( bitsPerPixel == 1 && compression == 32773 ) {
                tileByteCounts[0] = (int) (fileSize - 8);
            } else if( bitsPerPixel == 8 && compression == 32773 ) {
                tileByteCounts[0] = (int) (fileSize - 8);
            } else if( bitsPerPixel == 24 && compression == 1 ) {
                tileByteCounts[0] = getTileLineByteSize() * height;
            } else {
                isFixed = false;
            }
            if( isFixed ) {
                Message.printWarning("TIFFInfo", "Fixing TIFF strip length bug (from " + (width * height)
                    + " to " + tileByteCounts[0] + ") in file '" + fileName + "'");
            }
        }

        // sample and color model
        sampleModel = createSampleModel();
        colorModel = createColorModel();

        // print info
        if(Settings.isDebug()) 
            printInfo();
    }

    public final void printInfo() {
        // print info
        StringBuffer sb = new StringBuffer();
        sb.append("Image " + imageIndex + ", size (" + width + "," + height + ")");
        sb.append(" (" + sampleModel.getBandCount() + " bands, " + bitsPerPixel + " bit)");
        if (stripped) {
        	sb.append(", " + getTileCountY() + " strips of " + getTileHeight() + " lines");
        } else {
	        sb.append(", tiles:" + getTileCountX() + "*" + getTileCountY() + "/" + getTileWidth() + "*" + getTileHeight());
        }
        if(compression != 1) { 
            sb.append(", '" + decoder.getDecoderDescription() + "'");
        }
        Message.print("TIFFInfo", sb.toString());

        if(colorMap != null) {
            Message.print("TIFFInfo", "Colormap contains " + colorMap.length + " entries");
        }
        
        // list all tags
        Message.print("TIFFInfo", "Tag count is " + tags.length);
        for (int i = 0; i < tags.length; i++)
        {
            Message.print("TIFFInfo", "Tag " + i + " : " + tags[i] );
        }        

        // list all augmented geo tags
        if( geoKeyTag!=null ) {
            Message.print("TIFFInfo", "Found GeoTIFF : version " + geoKeyTag.getIntDataItem(0) 
                + ", revision " + geoKeyTag.getIntDataItem(1) + "." + geoKeyTag.getIntDataItem(2)
                + ", " + geoKeyTag.getIntDataItem(3) + " tags" );
            if( transform!=null ) {
                Message.print("TIFFInfo", "GeoTIFF: at (" + transform.getTranslateX() + "," + transform.getTranslateY()
                	+ ") pixelsize (" + transform.getScaleX() + "," +transform.getScaleY() +")");
            }
        }
    }

    /** Lists all tags found in this image directory. */
    public final Tag[] listTags()
    {
        return tags;
    }

    /** Extracts the tag with the given id. Returns null if not found. */
    public final Tag findTag(int tag)
    {
        for(int ii = 0; ii < tags.length; ii++)
        {
            if(tags[ii].getId() == tag)
            {
                return tags[ii];
            }
        }
        return null;
    }

    /** Extracts the tag with the given id. Throws if not found. */
    public final Tag getTag(int tag)
    {
        Tag t = findTag(tag);
        if(t == null)
        {
            throw new RuntimeException("TIFFInfo : Tag not found " + tag);
        }
        return t;
    }

    /** Extracts a 1-integer tag. Throws if not found. */
    public final int getInt(int tag)
    {
        Tag t = getTag(tag);
        return t.getIntDataItem(0);
    }

    /** Extracts an multiple-integer tag. Throws if not found. */
    public final int[] getInts(int tag)
    {
        Tag t = getTag(tag);
        return t.getAllIntDataItems();
    }

    /** Extracts an multiple-long tag. Throws if not found. */
    public final long[] getLongs(int tag)
    {
        Tag t = getTag(tag);
        return t.getAllLongDataItems();
    }

    /**
     * Extracts an multiple-integer tag. Returns default if not found.
     */
    public final int[] getInts(int tag, int[] defaultt)
    {
        Tag t = findTag(tag);
        if(t == null)
        {
            return defaultt;
        }
        return t.getAllIntDataItems();
    }

    /** Bit order. Uses a-priori knowledge when TIFF tag is missing. */
    public final boolean getWhiteIsZero()
    {
        boolean whiteIsZero = true; // default (no tag)
        Tag t = findTag(Tag.PHOTO_INTERPRET);
        if(t != null)
        {
            whiteIsZero = t.getIntDataItem(0) == 0;
        }
        return whiteIsZero;
    }

    /**
     * Extracts the color map as an RGB array, which is intended to serve as a
     * look-up table. This assumes a 8-bit total storage per color component.
     * Bits are left aligned (high order bits of a 16-bit value). If no color
     * map has been found, a default colormap is created for 1 and 8 bit
     * images, otherwise null is returned.
     */
    private int[] buildColorMap()
    {
        int[] colorMap = getInts(Tag.COLOR_MAP, null); // ColorMap

        // special case, no colormap found (may be a grayscale image)
        if(colorMap == null)
        {
	        boolean transparentWhite = Settings.get("tiff.transparentwhite","true").equalsIgnoreCase("true");
            if(bitsPerPixel == 1)
            {
                // monochrome, no colormap
                colorMap = new int[2];
                colorMap[0] = 0xFF000000; // black
                colorMap[1] = transparentWhite ? 0x00FFFFFF : 0xFFFFFFFF; // white
                return colorMap;
            }
            else if(bitsPerPixel == 8)
            {
                // 8-bit grays (for images separations)
                colorMap = new int[256];
                for(int ii = 0; ii < 256; ii++)
                {
                    colorMap[ii] = 0xFF << 24 | ii << 16 | ii << 8 | ii << 0;
                }
                return colorMap;
            }
            else if(bitsPerPixel == 24)
            {
                // 24: assume RGB
                return null;
            }
            else if(bitsPerPixel == 32)
            {
                // 32: assume RGBA
                return null;
            }
            else
            {
                Message.printWarning("TIFFInfo", "Unsupported color depth "
                        + bitsPerPixel + " to create color map");
                return null;
            }
        } // special case end

        // compare color map size with bits per pixel
        int colorCount = colorMap.length / 3;
        int colorEntries = 1 << bitsPerPixel;

        if(colorCount != colorEntries)
        {
            Message.printWarning("TIFFInfo", "Color map size (pixelsize "
                    + bitsPerPixel + ") does not match "
                    + "number of colors in color map " + colorCount );
        }

        // A TIFF colormap determines how RGBA bytes values map to a single
        // sample value. In Java, samplevalues are used as indices to retrieve
        // the RGBA color value, hence the most appropriate (fastest) choice for
        // most situations. Conversion is only necessary if the fillorder is
        // different from the default (which is "most significant first" in across
        // the shared sample-byte boundary).

        boolean mustReorderColors = isInverseFillOrder();
        if(mustReorderColors)
        {
            Message.printWarning("TIFFInfo", "Using inverse fill order "
                    + "to create color map");
        }

        // build the RGB color map
        int[] colorMap256 = new int[colorCount];

        // get the 3 buffer models
        int indexR = 0;
        int indexG = colorCount;
        int indexB = colorCount << 1; // *2

        for(int colorIndex = 0; colorIndex < colorCount; colorIndex++)
        {
            // downsample the values (the 'fastest' way is
            // to look at the MSB byte, discarding LSB byte completely)
            int r = colorMap[indexR++] >> 8;
            int g = colorMap[indexG++] >> 8;
            int b = colorMap[indexB++] >> 8;

            // reorder bit order if necessary (access by sample index)
            int index8;
            if(mustReorderColors)
            {
                index8 = 0;
                int bi = colorIndex;
                for(int ii = 0; ii < Math.min(bitsPerPixel, 8); ii++)
                {
                    index8 = index8 << 1 | bi & 0x1; // copy lsb from old value
                    // to the next position
                    bi = bi >> 1; // next bit
                }
            }
            else
            {
                index8 = colorIndex;
            }
            if(index8 < 0 || index8 >= colorCount)
            {
                throw new RuntimeException("TIFFInfo : Color map index " + index8
                        + " exceeds color map size " + colorCount);
            }

            // a java rgb int always containts the value for all three rgb
            // colors byte-left-aligned, most significant byte unused.
            colorMap256[index8] = 0xFF << 24 | r << 16 | g << 8 | b << 0;
        }

        return colorMap256;
    }

    /** Parses the geo key directory into geo tags. */
    private void parseGeoTags()
    {
        int tagCountExpected = geoKeyTag.getIntDataItem(3);

        if(4 + 4 * tagCountExpected != geoKeyTag.getCount()) {
            Message.printWarning("TIFFInfo", "GeoTag count " + tagCountExpected
                + " does not match data size " + geoKeyTag.getCount());
            // accept if possible
            tagCountExpected = (int) ((geoKeyTag.getCount() - 4) / 4);
            if (tagCountExpected < 0) tagCountExpected = 0;
        }

        geoTags = new GeoTag[tagCountExpected];
        for(int itag = 0; itag < tagCountExpected; itag++)
        {
            int keyid = geoKeyTag.getIntDataItem(4 + itag * 4 + 0);
            int location = geoKeyTag.getIntDataItem(4 + itag * 4 + 1);
            int count = geoKeyTag.getIntDataItem(4 + itag * 4 + 2);
            int offset = geoKeyTag.getIntDataItem(4 + itag * 4 + 3);
            if (count < 0) {
                Message.printWarning("TIFFInfo", "GeoTag " + keyid + " has invalid count " + count);
                count = 0;
            }
            
            Object[] tagdata = new Object[count];
            if(location == 0)
            {
                // immediate offsets, organized as IntArray
                if (count != 1) {
                    Message.printWarning("TIFFInfo", "GeoTag " + keyid + " should have 1 immediate value, not " + count);
                    count = 1;
                    tagdata = new Object[count];
                }
                tagdata[0] = offset;
            }
            else
            {
                // tag indices
                Tag t = findTag(location);
                if( t==null ) {
                    Message.printWarning("TIFFInfo", "GeoTag " + keyid + " reference tag " + location + " not found");
                    count = 0;
                    tagdata = new Object[0];
                }
                else if (count > 0 && offset < 0) {
                    Message.printWarning("TIFFInfo", "GeoTag " + keyid + " has invalid offset " + offset);
                    count = 0;
                    tagdata = new Object[0];
                }
                if (count > 0 && (long) offset + count > t.getCount()) {
                    Message.printWarning("TIFFInfo", "GeoTag " + keyid + " reference data range " + offset + ".." + (offset + count) + " exceeds " + t.getCount());
                    count = (int) (t.getCount() - offset);
                    if (count < 0) count = 0;
                    tagdata = new Object[count];
                }
                for(int jj = 0; jj < count; jj++)
                {
                    tagdata[jj] = t.getDataItem(offset + jj);
                }
            }
            GeoTag g = new GeoTag(keyid, location, count, offset, tagdata);
            geoTags[itag] = g;
        }
    }

    /**
     * Filename or URL of this image.
     */
    public final String getFileName()
    {
        return fileName;
    }

    /** True if this image is store in Intel byte order. */
    public final boolean isIntelByteOrder()
    {
        return intelByteOrder;
    }

    /** Offset of the next IFD (0 for the last) */
    public final long getNextOffset()
    {
        return nextOffset;
    }

    /** Index (TIFF directory number) number of this image. 0 for first. */
    public final int getImageIndex()
    {
        return imageIndex;
    }

    /** Image width [pixels]. */
    public final int getWidth()
    {
        return width;
    }

    /** Image height [pixels]. */
    public final int getHeight()
    {
        return height;
    }

    /** Pixel size [bits per pixel]. */
    public final int getBitsPerPixel()
    {
        return bitsPerPixel;
    }

    /**
     * Extracts information about pixel values from Tags and Color Model.
     * Currently only supports bilevel, gray8, grayfloat, rgb24, rgba32
     */
    private ImageSampleModel createSampleModel()
    {
        // sample bits
        int[] sampleBits = null;
        if(findTag(Tag.BITS_PER_SAMPLE) != null)
        {
            sampleBits = getInts(Tag.BITS_PER_SAMPLE);
        }
        else if(compression == 4)
        {
            // fax : bitonal image
            sampleBits = new int[] { 1 };
        }
        else
        {
            throw new RuntimeException("TIFFInfo : Unable to determine the number of bits per pixel");
        }

        // bits must all be identical
        for(int ii = 1; ii < sampleBits.length; ii++)
        {
            if(sampleBits[ii] != sampleBits[0])
            {
                throw new RuntimeException("TIFFInfo : Non-uniform bits-per-sample: " + sampleBits[ii] + "<>" + sampleBits[0]);
            }
        }

        // sample count
        int sampleCount = sampleBits.length;

        // sample distribution
        int layout = 1; // chunky = contiguous channels (most common)

        if(findTag(Tag.PLANAR_CONFIG) != null) // PlanarConfiguration
        {
            int planarConfig = getInt(Tag.PLANAR_CONFIG);
            if(planarConfig == Tag.PLANAR_CONFIG_BAND_INTERLEAVE)
            {
                // planar configuration : channel separate samples
                layout = 3;
            }
        }

        // sample type
        int dataType;

        int sampleFormat = 1;
        if(findTag(Tag.SAMPLE_FORMAT) != null) // SampleFormat
        {
            sampleFormat = getInt(Tag.SAMPLE_FORMAT);
        }

        if(sampleBits[0] == 1)
        {
            // bilevel
            dataType = 101;
        }
        else if(sampleBits[0] == 8)
        {
            if(sampleFormat == 2)
            {
                dataType = 103;
            }
            else
            {
                dataType = 102;
            }
        }
        else if(sampleBits[0] == 16)
        {
            if(sampleFormat == 2)
            {
                dataType = 105;
            }
            else
            {
                dataType = 104;
            }
        }
        else if(sampleBits[0] == 32)
        {
            if(sampleFormat == 3)
            {
                dataType = 108;
            }
            else if(sampleFormat == 2)
            {
                dataType = 107;
            }
            else
            {
                dataType = 106;
            }
        }
        else if(sampleBits[0] == 64)
        {
            if(sampleFormat == 3)
            {
                dataType = 109;
            }
            else
            {
                throw new RuntimeException("TIFFInfo : 64-bit integer samples are not supported");
            }
        }
        else
        {
            throw new RuntimeException("TIFFInfo : Unsupported bits-per-sample " + sampleBits[0]);
        }

        // byte order
        boolean isBigEndian = ! isIntelByteOrder();

        // now instantiate
        ImageSampleModel sampleModel = new ImageSampleModel(sampleCount, layout, dataType, 0, isBigEndian);

        return sampleModel;
    }

    private Double readMissingSampleValue()
    {
        // used forv gdal files
        Tag tagMissing = findTag(Tag.GDAL_NODATA);
        if(tagMissing != null)
        {
            String missing = tagMissing.getString();
            if(missing != null && missing.trim().length() > 0)
            {
                try
                {
                    double dd = Double.parseDouble(missing.trim());
                    Message.print("TIFFInfo", "The missing sample value (gdal) is:");
                    Message.print("TIFFInfo", "ASCII '" + missing + "'");
                    Message.print("TIFFInfo", "Decimal " + dd);
                    Message.print("TIFFInfo", "Hexadecimal " + Double.toHexString(dd));
                    Message.print("TIFFInfo", "Float.MAX ? " + (dd == Float.MAX_VALUE || dd == -Float.MAX_VALUE));
                    Message.print("TIFFInfo", "Double.MAX ? " + (dd == Double.MAX_VALUE || dd == -Double.MAX_VALUE));
                    return dd;
                }
                catch(NumberFormatException e)
                {
                    Message.printError("TIFFInfo", e, "Failed to parse sample '" + missing + "'");
                }
            }
        }
        return null;
    }

    /**
     * Extracts information about pixel values from Tags and Color Model.
     * Currently only supports bilevel, gray8, grayfloat, rgb24, rgba32
     */
    private ImageColorModel createColorModel()
    {
        // sample bits
        int[] sampleBits = null;
        if(findTag(Tag.BITS_PER_SAMPLE) != null)
        {
            sampleBits = getInts(Tag.BITS_PER_SAMPLE);
        }
        else if(compression == 4)
        {
            // fax : bitonal image
            sampleBits = new int[] { 1 };
        }
        else
        {
            throw new RuntimeException("TIFFInfo : Unable to determine the number of bits per pixel");
        }

        // sample count
        int sampleCount = sampleBits.length;

        // sample names
        String[] sampleNames = null;

        // modes we can parse
        if(sampleCount == 1 && sampleBits[0] == 1)
        {
            sampleNames = new String[] { "ColorIndex" };
        }
        else if(sampleCount == 1 && sampleBits[0] == 8)
        {
            sampleNames = new String[] { "ColorIndex" };
        }
        else if(sampleCount == 1 && sampleBits[0] == 16)
        {
            sampleNames = new String[] { "Gray" };
        }
        else if(sampleCount == 1 && sampleBits[0] == 32)
        {
            sampleNames = new String[] { "Gray" };
        }
        else if(sampleCount == 1 && sampleBits[0] == 64)
        {
            sampleNames = new String[] { "Gray" };
        }
        else if(sampleCount == 3 && sampleBits[0] == 8)
        {
            sampleNames = new String[] { "Red", "Green", "Blue" };
        }
        else if(sampleCount == 3 && sampleBits[0] == 16)
        {
            sampleNames = new String[] { "Red", "Green", "Blue" };
        }
        else if(sampleCount == 4 && sampleBits[0] == 8)
        {
            sampleNames = new String[] { "Red", "Green", "Blue", "Alpha" };
        }
        else if(sampleCount == 4 && sampleBits[0] == 16)
        {
            sampleNames = new String[] { "Red", "Green", "Blue", "Alpha" };
        }
        else
        {
            // unparsable
            throw new RuntimeException("TIFFInfo : Unsupported bits-per-sample " + sampleBits[0] + " (samplecount is " + sampleCount + ")");
        }
        
        // for multiband images, add names
        int interp = findTag(Tag.PHOTO_INTERPRET) != null ? getPhotometricInterpretation() : -1;
        if (interp == 2) {
            int[] extraSamples = getInts(338, new int[0]); // ExtraSamples
	        for(int ii = 3; ii < sampleCount; ii++)
            {
                if(ii - 3 < extraSamples.length && (extraSamples[ii - 3] == 1 || extraSamples[ii - 3] == 2))
                {
                    continue; // keep alpha name
                }
                sampleNames[ii] = "Band" + ii;
            }
        }

        // missing values
        Double missing = null;
        if (sampleNames.length == 1) {
            missing = readMissingSampleValue();
        }
        
        // color model
        ImageColorModel colorModel;
        colorModel = new ImageColorModel(sampleNames, null, missing, missing, false);
        colorModel = colorModel.setColorTable(colorMap);

        return colorModel;
    }

    /** Encoding for sample values (pixels). Never null. */
    public final ImageSampleModel getSampleModel()
    {
        return sampleModel;
    }

    /** Color for sample values (pixels). Never null. */
    public final ImageColorModel getColorModel()
    {
        return colorModel;
    }

    /**
     * Projection name (null if unknown).
     */
    public final String getProjection()
    {
        // cannot provide from GEOTiff
        return null;
    }

    /**
     * Datum name (null if unknown).
     */
    public final String getDatum()
    {
        // cannot provide from GEOTiff
        return null;
    }

    /**
     * Unit name (null if unknown).
     */
    public final String getUnit()
    {
        // cannot provide from GEOTiff
        return null;
    }

    /** Geo reference transform. Null if missing. */
    public final AffineTransform getTransform()
    {
        return transform;
    }

    public final AffineTransform getInverseTransform()
    {
        return inverseTransform;
    }

    /** Color map table */
    public final int[] getColorMap()
    {
        return colorMap;
    }

    /**
     * Stripebyte size (for striped files). In case of image files length of
     * strip is not necesssarily quite the same like a line.
     */
    public final int getTileWidth()
    {
        return tileWidth;
    }

    public final int getTileHeight()
    {
        return tileHeight;
    }

    /** Number of strips. */
    public final int getTileCountX()
    {
        int countx = (width - 1) / tileWidth + 1;
        return countx;
    }

    public final int getTileCountY()
    {
        int county = (height - 1) / tileHeight + 1;
        return county;
    }

    public final int getTileCount()
    {
        return tileOffsets.length;
    }

    public final long getTileOffset(int index)
    {
        return tileOffsets[index];
    }

    public final long getTileByteCount(int index)
    {
        return tileByteCounts[index];
    }

    /** True if the image uses stripes instead of tiles. */
    public final boolean hasStrips()
    {
        return stripped;
    }

    public final boolean hasTiles()
    {
        if(! hasStrips())
        {
            return true;
        }
        return false;
    }

    public final boolean isSingleStrip()
    {
        if(hasStrips() && getTileCount() == 1)
        {
            return true;
        }
        return false;
    }

    public final int getStripsPerPixel()
    {
        int planarConfig = Tag.PLANAR_CONFIG_PIXEL_INTERLEAVE; // default: chunky
        if(findTag(Tag.PLANAR_CONFIG) != null)
        {
            planarConfig = getInt(Tag.PLANAR_CONFIG);
        }
        if(planarConfig == Tag.PLANAR_CONFIG_PIXEL_INTERLEAVE)
        {
            // contiguous channels: one strip per pixel
            return 1;
        }

        // separate planes: samples per pixel (bands)
        int stripsPerPixel = 1; // default
        if(findTag(Tag.SAMPLES_PER_PIXEL) != null)
        {
            stripsPerPixel = getInt(Tag.SAMPLES_PER_PIXEL);
        }
        return stripsPerPixel;
    }

    public final I_Decoder getDecoder()
    {
        return decoder;
    }

    /** Number of bytes required per scan line. */
    public final int getTileLineByteSize()
    {
        int linebits = getTileWidth() * getBitsPerPixel();
        int linebytes = ((linebits - 1) >> 3) + 1;
        return linebytes;
    }

    // ///////////////////////////////////////////////////////////////////////
    // Special Tag Flags //
    // ///////////////////////////////////////////////////////////////////////

    /**
     * Semantics of bits in one byte. True means that bit 7 of a byte
     * corresponds to that pixel for which bit 0 is set in the CCITT byte
     * stream.
     */
    public final boolean isInverseFillOrder()
    {
        Tag t = findTag(Tag.FILL_ORDER);
        if(t == null)
        {
            return false;
        }
        if(t.getIntDataItem(0) == 2)
        {
            return true;
        }
        return false;
    }

    /** Type of color scheme for interpreting the pixel values. */
    public final int getPhotometricInterpretation()
    {
        return getInt(Tag.PHOTO_INTERPRET);
    }

    /** True if CMYK color scheme is specified. */
    public final boolean isCMYK()
    {
        int colorScheme = getPhotometricInterpretation();
        int channelCount = getSampleModel().getSamplesPerPixel();
        int bitdepth = getSampleModel().getBitsPerSample();

        if(colorScheme == 5 && channelCount == 4 && bitdepth == 8)
        {
            return true;
        }
        else
        {
            return false;
        }
    }

    /**
     * Horizontal predictor. True if the predictor tag specifies the integer
     * horizontal predictor.
     */
    public final boolean hasHorizontalPredictor()
    {
        Tag t = findTag(Tag.PREDICTOR); // Predictor
        if(t == null)
        {
            return false;
        }
        if(t.getIntDataItem(0) == 2)
        {
            return true;
        }
        return false;
    }

    /**
     * Horizontal predictor for float. True if the predictor tag specifies the
     * floating point predictor.
     */
    public final boolean hasHorizontalPredictorFloat()
    {
        Tag t = findTag(Tag.PREDICTOR); // Predictor
        if(t == null)
        {
            return false;
        }
        if(t.getIntDataItem(0) == 3)
        {
            return true;
        }
        return false;
    }

    // ///////////////////////////////////////////////////////////////////////
    // Cache Control //
    // ///////////////////////////////////////////////////////////////////////

    /** Returns the cache for a strip that has not yet been assembled. */
    public final Object getStripCache()
    {
        return stripCache;
    }
    
    /** Sets the cache for a strip that has not yet been assembled. */
    public final void setStripCache(Object stripCache)
    {
        this.stripCache = stripCache;
    }

    // ///////////////////////////////////////////////////////////////////////
    // Model Matching //
    // ///////////////////////////////////////////////////////////////////////

    public final ImageSampleRaster createTileRaster(Rectangle rectangle, byte[] data)
    {
        if(sampleModel.getSampleDataType() == 101) // bilevel
        {
            return new BitRaster(sampleModel, colorModel, rectangle.width, rectangle.height, data);
        }
        else
        {
            return new ByteRaster(sampleModel, colorModel, rectangle.width, rectangle.height, data);
        }
    }
}
