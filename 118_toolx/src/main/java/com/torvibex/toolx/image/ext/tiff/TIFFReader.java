package com.torvibex.toolx.image.ext.tiff;

import com.torvibex.tool.image.I_ImageReader;
import com.torvibex.tool.image.ImageFormat;
import com.torvibex.tool.image.ImageInfo;
import com.torvibex.tool.image.StandardImage;
import com.torvibex.tool.image.util.ImageUtil;
import com.torvibex.tool.io.FileSystem;
import com.torvibex.tool.itemio.RandomAccessFileInput;
import com.torvibex.tool.itemio.RandomItemInput;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.mutable.MDouble;

import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.HashSet;

/**
 * TIFFReader is used to read a TIFF image file (classic TIFF or BigTIFF).
 * A multiresolution (pyramid) image is exposed as a single image with
 * several resolution levels.
 */
public final class TIFFReader implements I_ImageReader {
    static final ImageFormat TIF_FORMAT = new ImageFormat("Tagged Image Format File", "tif", false, false, false, true);
    private static ImageFormat TIFF_FORMAT = new ImageFormat("Tagged Image Format File", "tiff", false, false, false, true);
    private RandomItemInput input;
    private Object lock = new Object();
    /**
     * Set by open from the header byte-order marker. It controls all instance read helpers.
     */
    private boolean intelByteOrder;
    private boolean bigTiff;
    private int offsetSize;// 4 or 8 (bytes)
    /**
     * Directories in file order, assigned by open. Methods that index it need a successful open
     * first.
     */
    private TIFFInfo[] ifds;
    private boolean multiResolution;// the image directories form a resolution pyramid

    /**
     * Returns a description of this reader. May be useful for error messages.
     */
    public final String getDescription() {
        return "[TIFF Reader to '" + input.getDescription() + "']";
    }

    /**
     * Returns the supported formats for input files.
     */
    @Override
    public final ImageFormat[] getFormats() {
        return new ImageFormat[]{TIF_FORMAT, TIFF_FORMAT};
    }

    /**
     * Utility method to read bytes filling the given array.
     */
    private static void readFully(RandomItemInput input, byte[] buffer) throws Exception {
        input.readBytes(buffer, 0, buffer.length);
    }

    /**
     * Reads the image file directory located at the given offset, returning
     * a descriptor holding its TIFF tags and values.
     */
    private TIFFInfo readImageFileDirectory(RandomItemInput input, long offset, int dirNumber) throws Exception {
        int sizeofShort = 2;
        int tagSize = 12;
        if (bigTiff) { //bigtiff
            tagSize = 20;
            sizeofShort = 8;
        }

        input.seek(offset);

        // read tags number
        int tagCounts = 0;
        // The entry count is a 2-byte short in classic TIFF but an 8-byte value in BigTIFF, hence
        // the reused size variable.
        byte[] byteBuf = new byte[sizeofShort];
        readFully(input, byteBuf);
        if (bigTiff) {//bigtiff
            tagCounts = (int) readLong(byteBuf, 0);
        } else {
            tagCounts = readUShort(byteBuf, 0);
        }
        // A directory with fewer than 3 entries is treated as corrupt rather than parsed.
        if (tagCounts < 3) {
            throw new RuntimeException("TIFFReader : File '" + input.getDescription() + "' has too few TIFF tags: " + tagCounts + " (corrupt file?)");
        }
        // Use a safety check to prevent interpreting invalid buffers/streams
        // as valid TIFF images: allow up to 10000 tags in an image.
        if (tagCounts > 10000) {
            throw new RuntimeException("TIFFReader : File '" + input.getDescription() + "' has too many TIFF tags: " + tagCounts + " (corrupt file?)");
        }
        // read the tags followed by the next directory offset
        int totalByte = tagCounts * tagSize + 4;
        if (bigTiff) {
            totalByte = tagCounts * tagSize + 8;
        }
        byte[] bbuf = new byte[totalByte];
        readFully(input, bbuf);

        Tag[] tags = new Tag[tagCounts];
        for (int i = 0; i < tagCounts; i++) {
            tags[i] = new Tag(this, bbuf, i * tagSize, input);
        }

        long nextOffset = 0;
        if (bigTiff) {
            nextOffset = readLong(bbuf, tagCounts * tagSize);
        } else {
            // readUInt returns a signed int, so the mask is needed for offsets of 2^31 or more.
            // For example, bytes FF FF FF FF give -1 as an int and 4294967295 after masking.
            nextOffset = readUInt(bbuf, tagCounts * tagSize) & 0xFFFFFFFFL;
        }

        TIFFInfo info;
        try {
            info = new TIFFInfo(this.getDescription(), intelByteOrder, dirNumber, tags, offset, nextOffset);
        } catch (RuntimeException ex) {

            // Every raw tag is logged before rethrowing, so a failing directory can be inspected.
            Message.printError("TIFFReader", ex, "Error while opening TIFF image");
            for (int i = 0; i < tagCounts; i++) {
                Message.print("TIFFReader", "Tag " + i + " : " + tags[i]);
            }
            throw ex;
        }

        // Only a warning: a single strip or tile is still returned as a valid directory.
        if (info.getTileCountX() == 1 && info.getTileCountY() == 1) {
            Message.printWarning("TIFFReader", "Image contains only one strip or tile !");
        }
        return info;
    }

    /**
     * Reads the chain of image directories starting at the given offset,
     * following the next directory offsets until it is zero.
     */
    private TIFFInfo[] readAllDirectories(RandomItemInput input, long firstDirOffset) throws Exception {
        ArrayList descriptors = new ArrayList();
        HashSet visitedOffsets = new HashSet();
        long nextOffset = firstDirOffset;
        long offset;
        TIFFInfo ifd;

        while (nextOffset != 0) {
            offset = nextOffset;
            // A BigTIFF offset with its top bit set reads as a negative long and cannot be used
            // for seek.
            if (offset < 0) {
                throw new RuntimeException("TIFFReader : IFD offset negative");
            }
            // Each IFD offset may be read only once. A chain that points back to an earlier
            // directory would otherwise loop forever.
            if (!visitedOffsets.add(Long.valueOf(offset))) {
                throw new RuntimeException("TIFFReader : File '" + input.getDescription() + "' has an IFD chain that refers back to offset " + offset + " (corrupt file?)");
            }
            // The directory number is the count of directories already read, starting at 0.
            ifd = readImageFileDirectory(input, nextOffset, descriptors.size());

            nextOffset = ifd.getNextOffset();
            descriptors.add(ifd);
        }
        if (descriptors.size() > 1) {
            Message.print("TIFFReader", "Read " + descriptors.size() + " image descriptors");
        }
        return (TIFFInfo[]) descriptors.toArray(new TIFFInfo[0]);
    }

    /**
     * Checks if a TIFF is a multi-resolution image (image pyramid).
     *
     * @param filename File name of the TIFF file
     * @return true if the TIFF file consists of several IFDs having sub-file
     * types equal to 1 and so of multiple resolutions of the same image;
     * false if the file does not exist
     */
    public static boolean isMultiResolution(String filename) throws Exception {

        // A missing file gives false rather than an exception.
        if (FileSystem.exists(filename) == false) {
            return false;
        }
        TIFFReader reader = new TIFFReader();
        reader.open(filename);
        boolean isMultires = reader.checkMultiResolution();
        reader.close();
        return isMultires;
    }

    /*
     * Checks if the image pyramid has been constructed by halving the size
     * of each level, using (width + 1)/2 and (height + 1)/2 if addOne is set.
     *
     * Return true if ok
     */
    private boolean checkPyramid(boolean addOne) {

        int nbLayers = 0;
        // Fewer than two directories cannot form a pyramid.
        if ((nbLayers = ifds.length) <= 1) {
            return false;
        }

        Tag tag;
        int iType;

        int width = ifds[0].getWidth();
        int height = ifds[0].getHeight();
        int addition = addOne ? 1 : 0;

        for (int i = 1; i < nbLayers; i++) {

            // NewSubfileType tag (254) must be 1 (reduced-resolution image)
            tag = ifds[i].findTag(254);

            if (tag == null) {
                return false;
            }

            // Only the first value of tag 254 is examined. Any value other than 1 rejects the
            // pyramid.
            iType = tag.getIntDataItem(0);

            if (iType != 1) {
                return false;
            }

            // check resolutions
            width = (width + addition) / 2;
            height = (height + addition) / 2;

            if (ifds[i].getWidth() != width) {
                return false;
            }

            if (ifds[i].getHeight() != height) {
                return false;
            }
        }

        return true;
    }

    /**
     * Checks if the TIFF image is an image pyramid used to define multiple
     * resolution of the same image
     */
    private boolean checkMultiResolution() {
        // Either rounding is accepted. A single directory is never multiresolution because
        // checkPyramid needs at least two.
        if (checkPyramid(false) || checkPyramid(true)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Opens file.
     */
    @Override
    public final void open(String filename) throws Exception {
        if (FileSystem.exists(filename) == false) {
            throw new FileNotFoundException("TIFFReader : Unable to find file '" + filename + "'");
        }
        RandomItemInput input = new RandomAccessFileInput(filename);
        try {
            // open(input) can fail after the input has been opened, so the input is closed here
            // before rethrowing.
            open(input);
        } catch (Exception ex) {
            input.close();
            throw ex;
        }
    }

    /**
     * Opens a TIFF input.
     */
    @Override
    public final void open(RandomItemInput input) throws Exception {
        this.input = input;
        this.input.open();
        // Header parsing is done under the same lock that is later passed to each TIFFImage.
        synchronized (lock) {
            RandomItemInput in = this.input;
            TIFFReader th = this;
            in.seek(0);

            // 16 bytes cover the whole BigTIFF header: order (2), version (2), offset size (2),
            // reserved (2), first IFD offset (8). A classic header uses only the first 8.
            byte[] byteBuf = new byte[16];
            readFully(in, byteBuf);

            // Check for the byte order at the start of the TIFF header.
            int byteOrder = th.readUShort(byteBuf, 0);

            if (byteOrder == 0x4949) // TIFF_LITTLE_ENDIAN
            {
                th.intelByteOrder = true;
            } else if (byteOrder != 0x4D4D) // TIFF_BIG_ENDIAN
            {
                in.close();
                throw new RuntimeException("TIFFReader : Invalid TIFF file header : " + Integer.toHexString(byteOrder));
            } else {
                th.intelByteOrder = false;
            }

            int ver = th.readUShort(byteBuf, 2);
            if (ver == 42) {
                // old TIFF
            } else if (ver == 43) {
                // bigTiff TIFF
            } else {
                throw new RuntimeException("TIFFReader : Not a TIFF file, bad version number " + ver + " (expected 42 or 43)");
            }
            // Sets the mode for all later directory reads. Version 42 is classic TIFF, 43 BigTIFF.
            th.bigTiff = (ver == 43);
            long offset;
            if (th.bigTiff) {
                // In BigTIFF, bytes 4-5 give the byte size of offsets, which must be 8. The first
                // IFD offset starts at byte 8.
                th.offsetSize = th.readUShort(byteBuf, 4);

                if (th.offsetSize != 8) {
                    throw new RuntimeException("TIFFReader : Expected 8 bytes in file offsets, not " + th.offsetSize);
                }
                offset = th.readLong(byteBuf, 8);
                Message.print("TIFFReader", "Opening BigTIFF file '" + this.input.getDescription() + "' (" + ((th.intelByteOrder) ? "Intel" : "Motorola") + " byte order)");
            } else {
                th.offsetSize = 4;
                // The classic first IFD offset is an unsigned 32-bit value at byte 4, masked as
                // for next offsets.
                offset = (long) th.readUInt(byteBuf, 4) & 0xFFFFFFFFL;
                Message.print("TIFFReader", "Opening TIFF file '" + this.input.getDescription() + "' (" + ((th.intelByteOrder) ? "Intel" : "Motorola") + " byte order)");
            }
            // read tags of all IFDs, starting with the first one
            this.ifds = readAllDirectories(this.input, offset);

            // Must run after ifds is filled, since checkPyramid reads the directories.
            this.multiResolution = this.checkMultiResolution();

            if (multiResolution) {
                Message.print("TIFFReader", "TIFF '" + input.getDescription() + "' is multiresolution (" + ifds.length + " levels)");
            }
        }

    }

    /**
     * Closes this reader, freeing resources.
     */
    @Override
    public final void close() {
        // A second call, or a call before open, does nothing. Errors while closing are logged, not
        // thrown.
        if (this.input == null) {
            return;
        }
        try {
            this.input.close();
        } catch (Exception ex) {
            Message.printError("TIFFReader", ex, "Error while closing input");
        }
        this.input = null;
    }

    /**
     * Returns the number of images in the file.
     */
    @Override
    public final int getImageCount() throws Exception {
        // A pyramid counts as one image. Otherwise each directory is a separate image.
        if (this.multiResolution) {
            return 1;
        } else {
            return ifds.length;
        }
    }

    /**
     * Returns information about the specified image.
     */
    @Override
    public final ImageInfo getImageInfo(int index) throws Exception {
        if (this.multiResolution) {
            // Level i is reported at scale 0.5^i. For example, 4 levels give {1, 0.5, 0.25,
            // 0.125}. Size, models and georeferencing all come from the first directory, whatever
            // the index.
            double[] resolutionScales = new double[this.ifds.length];
            double scale = 1.0;
            for (int i = 0; i < resolutionScales.length; i++) {
                resolutionScales[i] = scale;
                scale *= 0.5;
            }
            TIFFInfo descriptor = this.ifds[0];
            return new ImageInfo(index,
                    descriptor.getWidth(),
                    descriptor.getHeight(),
                    resolutionScales,
                    descriptor.getSampleModel(),
                    descriptor.getColorModel(),
                    descriptor.getProjection(),
                    descriptor.getDatum(),
                    descriptor.getUnit(),
                    descriptor.getTransform(),
                    descriptor.getInverseTransform(),
                    null);
        } else {
            TIFFInfo descriptor = this.ifds[index];
            return new ImageInfo(index,
                    descriptor.getWidth(),
                    descriptor.getHeight(),
                    new double[]{1.0},
                    descriptor.getSampleModel(),
                    descriptor.getColorModel(),
                    descriptor.getProjection(),
                    descriptor.getDatum(),
                    descriptor.getUnit(),
                    descriptor.getTransform(),
                    descriptor.getInverseTransform(),
                    null);
        }
    }

    /**
     * Returns information about the specified image.
     */
    public final TIFFInfo getTIFFImageInfo(int index) throws Exception {
        return this.ifds[index];
    }

    /**
     * Returns the specified image.
     */
    @Override
    public final StandardImage getImage(int index) throws Exception {
        // The region is the full size of directory index. In multiresolution mode the other
        // getImage then selects the level from the default full resolution.
        return getImage(index, 0, 0, this.ifds[index].getWidth(), this.ifds[index].getHeight(), null);
    }

    /**
     * Returns the region (x,y,w,h) of the specified image. In case of a
     * multi-resolution image, the invRes instance gives the resolution wanted
     * (full resolution if null) and the region is scaled to the chosen level.
     * The resolution used is returned by the invRes instance.
     */
    @Override
    public final StandardImage getImage(int index, int x, int y, int w, int h, MDouble invRes) throws Exception {
        if (invRes == null) {
            invRes = new MDouble(1.0);
        }
        TIFFInfo inf;
        if (this.multiResolution) {
            // In multiresolution mode the caller's index is replaced by the chosen level. The
            // region is scaled from full-resolution coordinates to that level by integer division.
            // Example: level 2 gives invScale 4, so x 1001 becomes 250 and invRes becomes 0.25.
            index = ImageUtil.getLevelBestQuality(invRes.get(), this.ifds.length);
            int invScale = 1 << index;

            invRes.set(1.0 / invScale);
            x = x / invScale;
            y = y / invScale;
            w = w / invScale;
            h = h / invScale;

        } else {
            // A single-resolution image is always read at full scale, whatever invRes asked for.
            invRes.set(1.0);
        }
        inf = this.ifds[index];
        // Every TIFFImage receives this reader's input and lock object. Closing the reader
        // therefore closes the input those images hold.
        return new TIFFImage(inf, x, y, w, h, this.input, lock);
    }

    /**
     * Returns true if this TIFF uses little endian byte order (as in Intel
     * machines)
     */
    public final boolean isIntelByteOrder() {
        return this.intelByteOrder;
    }

    /**
     * Returns true if this TIFF is a bigTIFF file.
     */
    public final boolean isBigTiff() {
        return this.bigTiff;
    }

    /**
     * Reads an unsigned byte from buffer d at offset
     */
    static int readUByte(byte[] d, int offset) {
        return d[offset] & 0xFF;
    }

    static void writeByte(byte[] d, int offset, int val) {
        d[offset] = (byte) val;
    }

    /**
     * Reads a short value at the specified offset using the byte order
     * indicated by intel. Unsigned
     */
    static int readUShort(byte[] d, int offset, boolean intel) {
        if (intel) {
            return (d[offset] & 0xFF) | ((d[offset + 1] & 0xFF) << 8);
        } else {
            return ((d[offset] & 0xFF) << 8) | (d[offset + 1] & 0xFF);
        }
    }

    /**
     * Reads a short value at the specified offset using the byte order
     * indicated by this object. Unsigned
     */
    final int readUShort(byte[] d, int offset) {
        return readUShort(d, offset, intelByteOrder);
    }

    /**
     * Writes a value at the specified offset as short using the byte order
     * indicated by intel. Unsigned
     */
    static void writeUShort(byte[] d, int offset, int value, boolean intel) {
        if (intel) {
            d[offset] = (byte) (value);
            d[offset + 1] = (byte) (value >> 8);
        } else {
            d[offset] = (byte) (value >> 8);
            d[offset + 1] = (byte) (value);
        }
    }

    /**
     * Returns an int value read from the specified buffer at the specified
     * offset using the byte order in 'intel'.
     */
    static int readUInt(byte[] d, int offset, boolean intel) {
        if (intel) {
            return (d[offset] & 0xFF)
                    | (d[offset + 1] & 0xFF) << 8
                    | (d[offset + 2] & 0xFF) << 16
                    | (d[offset + 3] & 0xFF) << 24;
        } else {
            return (d[offset] & 0xFF) << 24
                    | (d[offset + 1] & 0xFF) << 16
                    | (d[offset + 2] & 0xFF) << 8
                    | (d[offset + 3] & 0xFF);
        }
    }

    /**
     * Returns an int value read from the specified buffer at the specified
     * offset using the byte order set previously
     */
    final int readUInt(byte[] d, int offset) {
        return readUInt(d, offset, intelByteOrder);
    }

    /**
     * Returns a long value read from the specified buffer at the specified
     * offset using the specified byte order.
     */
    static long readLong(byte[] d, int offset, boolean intel) {
        long low;
        long high;

        if (intel) //LITTLE_ENDIAN
        {
            low = (long) ((d[offset] & 0xFF)
                    | (d[offset + 1] & 0xFF) << 8
                    | (d[offset + 2] & 0xFF) << 16
                    | (d[offset + 3] & 0xFF) << 24);
            high = (long) ((d[offset + 4] & 0xFF)
                    | ((d[offset + 5] & 0xFF) << 8)
                    | ((d[offset + 6] & 0xFF) << 16)
                    | ((d[offset + 7] & 0xFF) << 24));
            // The int expression is sign-extended when cast to long, so each half is masked back
            // to 32 bits before joining. Without this, a low word of 0x80000000 would fill the
            // high word with ones.
            low = low & 0x0FFFFFFFFL;
            high = high & 0x0FFFFFFFFL;
            return low | (high << 32);
        } else //BIG_ENDIAN
        {
            // In this branch the first four bytes hold the most significant word, so "low" is
            // shifted up on return despite its name.
            low = (long) ((d[offset] & 0xFF) << 24
                    | (d[offset + 1] & 0xFF) << 16
                    | (d[offset + 2] & 0xFF) << 8
                    | (d[offset + 3] & 0xFF));
            high = (long) (((d[offset + 4] & 0xFF) << 24)
                    | ((d[offset + 5] & 0xFF) << 16)
                    | ((d[offset + 6] & 0xFF) << 8)
                    | (d[offset + 7] & 0xFF));
            low = low & 0x0FFFFFFFFL;
            high = high & 0x0FFFFFFFFL;
            return (low << 32) | high;
        }
    }

    /**
     * Returns a long value read from the specified buffer at the specified
     * offset
     */
    final long readLong(byte[] d, int offset) {
        return readLong(d, offset, intelByteOrder);
    }

    /**
     * Writes a value at the specified offset as an unsigned int using the byte
     * order indicated by intel.
     */
    static void writeUInt(byte[] d, int offset, int value, boolean intel) {
        if (intel) {
            d[offset] = (byte) value;
            d[offset + 1] = (byte) (value >> 8);
            d[offset + 2] = (byte) (value >> 16);
            d[offset + 3] = (byte) (value >> 24);
        } else {
            d[offset] = (byte) (value >> 24);
            d[offset + 1] = (byte) (value >> 16);
            d[offset + 2] = (byte) (value >> 8);
            d[offset + 3] = (byte) (value);
        }
    }

    /**
     * Writes a value at the specified offset as a long using the byte order
     * indicated by intel.
     */
    static void writeLong(byte[] d, int offset, long value, boolean intel) {
        if (intel) {
            d[offset] = (byte) (value);
            d[offset + 1] = (byte) (value >> 8);
            d[offset + 2] = (byte) (value >> 16);
            d[offset + 3] = (byte) (value >> 24);
            d[offset + 4] = (byte) (value >> 32);
            d[offset + 5] = (byte) (value >> 40);
            d[offset + 6] = (byte) (value >> 48);
            d[offset + 7] = (byte) (value >> 56);
        } else {
            d[offset] = (byte) (value >> 56);
            d[offset + 1] = (byte) (value >> 48);
            d[offset + 2] = (byte) (value >> 40);
            d[offset + 3] = (byte) (value >> 32);
            d[offset + 4] = (byte) (value >> 24);
            d[offset + 5] = (byte) (value >> 16);
            d[offset + 6] = (byte) (value >> 8);
            d[offset + 7] = (byte) (value);
        }
    }

    /**
     * Returns a float value read from the specified buffer at the specified
     * offset using the byte order in 'intel'.
     */
    static float readFloat(byte[] d, int offset, boolean intel) {
        int val = readUInt(d, offset, intel);
        return Float.intBitsToFloat(val);
    }

    /**
     * Writes a float value at the specified offset using the byte order
     * indicated by intel.
     */
    static void writeFloat(byte[] d, int offset, float value, boolean intel) {
        int val = floatToBits(value);
        writeUInt(d, offset, val, intel);
    }

    /**
     * Returns a double value read from the specified buffer at the specified
     * offset using the byte order in 'intel'.
     */
    static double readDouble(byte[] d, int offset, boolean intel) {
        // Both 32-bit words are masked unsigned and each is decoded in the file's byte order. The
        // first word is the low half in little-endian and the high half in big-endian.
        long low = (long) readUInt(d, offset, intel) & 0xFFFFFFFFL;
        long high = (long) readUInt(d, offset + 4, intel) & 0xFFFFFFFFL;
        long val;
        if (intel) {
            val = low | (high << 32);
        } else {
            val = (low << 32) | high;
        }
        return Double.longBitsToDouble(val);
    }

    /**
     * Writes a double value at the specified offset using the byte order
     * indicated by intel.
     */
    static void writeDouble(byte[] d, int offset, double value, boolean intel) {
        long val = Double.doubleToLongBits(value);
        long low;
        int lowInt;
        long high;
        int highInt;
        // The word order mirrors readDouble. In little-endian the low word is written first, in
        // big-endian the high word. The (int) casts keep only the lower 32 bits of each shifted
        // value.
        if (intel) {
            low = val;
            high = val >> 32;
        } else {
            low = val >> 32;
            high = val;
        }
        //low part first
        lowInt = (int) low;
        highInt = (int) high;
        writeUInt(d, offset, lowInt, intel);
        writeUInt(d, offset + 4, highInt, intel);

    }

    /**
     * Returns a int value split using the byte order
     */
    static int[] splitIntToBytes(int value, boolean intel) {
        int b0, b1, b2, b3;
        // The unsigned shift keeps the top byte free of sign bits. For example, 0x12345678 gives
        // {0x78, 0x56, 0x34, 0x12} in little-endian and {0x12, 0x34, 0x56, 0x78} in big-endian.
        b0 = (intel) ? value & 0x000000FF : (value >>> 24);
        b1 = (intel) ? (value >> 8) & 0x000000FF : (value >> 16) & 0x000000FF;
        b2 = (intel) ? (value >> 16) & 0x000000FF : (value >> 8) & 0x000000FF;
        b3 = (intel) ? (value >>> 24) & 0x000000FF : value & 0x000000FF;
        return new int[]{b0, b1, b2, b3};
    }

    /**
     * Returns a long split into bytes, using the byte order
     */
    static int[] splitLongToBytes(long value, boolean intel) {
        long b0, b1, b2, b3, b4, b5, b6, b7;
        b0 = (intel) ? value & 0x000000FFL : (value >> 56) & 0x000000FFL;
        b1 = (intel) ? (value >> 8) & 0x000000FFL : (value >> 48) & 0x000000FFL;
        b2 = (intel) ? (value >> 16) & 0x000000FFL : (value >> 40) & 0x000000FFL;
        b3 = (intel) ? (value >> 24) & 0x000000FFL : (value >> 32) & 0x000000FFL;

        b4 = (intel) ? (value >> 32) & 0x000000FFL : (value >> 24) & 0x000000FFL;
        b5 = (intel) ? (value >> 40) & 0x000000FFL : (value >> 16) & 0x000000FFL;
        b6 = (intel) ? (value >> 48) & 0x000000FFL : (value >> 8) & 0x000000FFL;
        b7 = (intel) ? (value >> 56) & 0x000000FFL : (value) & 0x000000FFL;

        return new int[]{(int) b0, (int) b1, (int) b2, (int) b3, (int) b4, (int) b5, (int) b6, (int) b7};
    }

    /**
     * Joins up to four integers representing bytes to an integer using byte
     * order indicated by 'intel'; missing values count as 0.
     *
     * @param d the ints to join
     * @return an int made by the 4 given bytes
     */
    static int joinBytesToInt(int[] d, boolean intel) {
        // Only the low 8 bits of each entry are used, and missing entries count as 0. For example,
        // {0x01, 0x02} in little-endian gives 0x0201.
        int b0 = (d.length > 0) ? d[0] & 0xFF : 0;
        int b1 = (d.length > 1) ? d[1] & 0xFF : 0;
        int b2 = (d.length > 2) ? d[2] & 0xFF : 0;
        int b3 = (d.length > 3) ? d[3] & 0xFF : 0;
        int res;
        if (intel) {
            res = b0
                    | (b1 << 8)
                    | (b2 << 16)
                    | (b3 << 24);
        } else {
            res = (b0 << 24)
                    | (b1 << 16)
                    | (b2 << 8)
                    | (b3);
        }
        return res;
    }

    /**
     * Joins up to eight integers representing bytes to a long using byte
     * order indicated by 'intel'; missing values count as 0.
     *
     * @param d the ints to join
     * @return a long made by the 8 given bytes
     */
    static long joinBytesToLong(int[] d, boolean intel) {
        // The bytes are widened to long before shifting, so shifts of 32 or more do not wrap as
        // they would on an int.
        long b0 = (d.length > 0) ? d[0] & 0xFF : 0;
        long b1 = (d.length > 1) ? d[1] & 0xFF : 0;
        long b2 = (d.length > 2) ? d[2] & 0xFF : 0;
        long b3 = (d.length > 3) ? d[3] & 0xFF : 0;
        long b4 = (d.length > 4) ? d[4] & 0xFF : 0;
        long b5 = (d.length > 5) ? d[5] & 0xFF : 0;
        long b6 = (d.length > 6) ? d[6] & 0xFF : 0;
        long b7 = (d.length > 7) ? d[7] & 0xFF : 0;
        long res;
        if (intel) {
            res = b0
                    | (b1 << 8)
                    | (b2 << 16)
                    | (b3 << 24)
                    | (b4 << 32)
                    | (b5 << 40)
                    | (b6 << 48)
                    | (b7 << 56);
        } else {
            res = (b0 << 56)
                    | (b1 << 48)
                    | (b2 << 40)
                    | (b3 << 32)
                    | (b4 << 24)
                    | (b5 << 16)
                    | (b6 << 8)
                    | (b7);
        }
        return res;
    }

    static int[] splitIntToShorts(int value, boolean intel) {
        int val1 = (intel) ? value & 0x0000FFFF : (value >> 16) & 0x0000FFFF;
        int val2 = (intel) ? (value >> 16) & 0x0000FFFF : (value) & 0x0000FFFF;
        return new int[]{val1, val2};
    }

    static int[] splitLongToShorts(long value, boolean intel) {
        long v1 = (intel) ? value & 0x000000000000FFFFL : (value >> 48) & 0x000000000000FFFFL;
        long v2 = (intel) ? (value >> 16) & 0x000000000000FFFFL : (value >> 32) & 0x000000000000FFFFL;
        long v3 = (intel) ? (value >> 32) & 0x000000000000FFFFL : (value >> 16) & 0x000000000000FFFFL;
        long v4 = (intel) ? (value >> 48) & 0x000000000000FFFFL : (value) & 0x000000000000FFFFL;
        return new int[]{(int) v1, (int) v2, (int) v3, (int) v4};
    }

    static int[] splitLongToInts(long value, boolean intel) {
        long value1;
        long value2;
        // The two 32-bit halves are returned in file order: low word first in little-endian, high
        // word first in big-endian.
        value1 = (intel) ? value & 0x0FFFFFFFFL : (value >> 32) & 0x0FFFFFFFFL;
        value2 = (intel) ? (value >> 32) & 0x0FFFFFFFFL : value & 0x0FFFFFFFFL;
        return new int[]{(int) value1, (int) value2};
    }

    static float[] splitLongToFloats(long value, boolean intel) {
        long value1;
        long value2;
        value1 = (intel) ? value & 0x0FFFFFFFFL : (value >> 32) & 0x0FFFFFFFFL;
        value2 = (intel) ? (value >> 32) & 0x0FFFFFFFFL : value & 0x0FFFFFFFFL;
        return new float[]{Float.intBitsToFloat((int) value1), Float.intBitsToFloat((int) value2)};
    }

    /**
     * Joins up to two integers representing shorts to an int using byte
     * order indicated by 'intel'; missing values count as 0.
     *
     * @param d the ints to join
     * @return an int made by the two given shorts
     */
    static int joinShortsToInt(int[] d, boolean intel) {
        int s1 = (d.length > 0) ? d[0] & 0xFFFF : 0;
        int s2 = (d.length > 1) ? d[1] & 0xFFFF : 0;
        int res;
        if (intel) {
            res = s1 | (s2 << 16);
        } else {
            res = (s1 << 16) | (s2);
        }
        return res;
    }

    /**
     * Joins up to four integers representing shorts to a long using byte
     * order indicated by 'intel'; missing values count as 0.
     *
     * @param d the ints to join
     * @return a long made by the 4 given shorts
     */
    static long joinShortsToLong(int[] d, boolean intel) {
        // Shorts are widened to long before shifting for the same reason, and each keeps only its
        // low 16 bits.
        long s1 = (d.length > 0) ? d[0] & 0xFFFF : 0;
        long s2 = (d.length > 1) ? d[1] & 0xFFFF : 0;
        long s3 = (d.length > 2) ? d[2] & 0xFFFF : 0;
        long s4 = (d.length > 3) ? d[3] & 0xFFFF : 0;
        long res;
        if (intel) {
            res = s1 | (s2 << 16) | (s3 << 32) | (s4 << 48);
        } else {
            res = (s1 << 48) | (s2 << 32) | (s3 << 16) | (s4);
        }
        return res;
    }

    /**
     * Joins up to two integers to a long using byte order indicated by
     * 'intel'; missing values count as 0.
     *
     * @param d the ints to join
     * @return a long made by the 2 given int values
     */
    static long joinIntsToLong(int[] d, boolean intel) {
        // Each int is masked to 32 unsigned bits so a negative value does not set the other half.
        long int1 = (d.length > 0) ? d[0] & 0x0FFFFFFFFL : 0L;
        long int2 = (d.length > 1) ? d[1] & 0x0FFFFFFFFL : 0L;
        long res;
        if (intel) {
            res = int1 | (int2 << 32);
        } else {
            res = (int1 << 32) | (int2);
        }
        return res;
    }

    /**
     * Creates a float value from the given bits.
     */
    static float bitsToFloat(int bits) {
        return Float.intBitsToFloat(bits);
    }

    /**
     * Returns the bits of a float value as an int.
     */
    static int floatToBits(float value) {
        return Float.floatToIntBits(value);
    }

    /**
     * Converts long values to int values by narrowing each of them.
     */
    static int[] toIntArray(long[] values) {
        int[] r = new int[values.length];
        for (int i = 0; i < r.length; i++) {
            // Narrowing keeps only the low 32 bits. For example, 0x100000002 becomes 2.
            r[i] = (int) values[i];
        }
        return r;
    }

    public static boolean canOpen(String outFname) {
        // The extension match ignores case, so "A.TIF" is accepted. A null name throws
        // NullPointerException.
        if (outFname.toLowerCase().endsWith(".tif")) {
            return true;
        }
        if (outFname.toLowerCase().endsWith(".tiff")) {
            return true;
        }
        return false;
    }
}
