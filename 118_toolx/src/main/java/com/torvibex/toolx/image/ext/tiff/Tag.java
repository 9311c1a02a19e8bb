package com.torvibex.toolx.image.ext.tiff;

import com.torvibex.tool.itemio.RandomItemInput;
import com.torvibex.tool.message.Message;

/**
 * Information about a single tag in a TIFF IFD, including the tag's data.
 * 展示Tiff中IFD的标记信息
 */
public final class Tag {

    /**
     * Length of tag entries, Constantes
     * byte length of basic tag
     */
    public static final int LENGTH = 12;

    /**
     * Byte length of BigTIFF tag
     */
    public static final int LENGTH_BIGTIFF = 20;


    /**
     * Integer tags
     * 整形标记
     */
    // general tags
    public static final int NEW_SUB_FILE_TYPE = 0xFE;
    public static final int IMAGE_WIDTH = 0x100;
    public static final int IMAGE_HEIGHT = 0x101;
    public static final int BITS_PER_SAMPLE = 0x102;
    public static final int COMPRESSION = 259;
    public static final int PHOTO_INTERPRET = 262;
    public static final int FILL_ORDER = 266;
    public static final int DOCUMENT_NAME = 269;
    public static final int STRIP_OFFSETS = 0x111;
    public static final int SAMPLES_PER_PIXEL = 277;
    public static final int ROWS_PER_STRIP = 278;
    public static final int STRIP_BYTE_COUNTS = 279;
    public static final int X_RESOLUTION = 0x11A;
    public static final int Y_RESOLUTION = 0x11B;
    public static final int RESOLUTION_UNIT = 296;
    public static final int SOFTWARE = 305;
    public static final int COLOR_MAP = 320;

    // rarely used tags
    public static final int SUB_FILE_TYPE = 255;
    public static final int ORIENTATION = 274;
    public static final int PLANAR_CONFIG = 284;

    // tags specific to GeoTIFF
    public static final int GEO_KEY_DIRECTORY = 34735;
    public static final int GEO_DOUBLE_PARAMS = 34736;
    public static final int GEO_ASCII_PARAMS = 34737;
    public static final int MODEL_TIEPOINT = 33922;
    public static final int MODEL_PIXEL_SCALE = 33550;
    public static final int MODEL_TRANSFORMATION = 34264;

    // tags specific to tiles
    public static final int TILE_WIDTH = 322;
    public static final int TILE_LENGTH = 323;
    public static final int TILE_OFFSETS = 324;
    public static final int TILE_BYTE_COUNTS = 325;

    // tags specific to JPEG compression
    public static final int JPEG_TABLES = 347;

    // tags specific to LZW compression
    public static final int PREDICTOR = 317;

    // other tags, specific to raster data
    public static final int SAMPLE_FORMAT = 339;

    // tags specific to GDAL
    public static final int GDAL_NODATA = 42113;

    public static final Object[][] TAG_NAMES = {
            // general tags
            {NEW_SUB_FILE_TYPE, "NEW_SUB_FILE_TYPE"},
            {IMAGE_WIDTH, "IMAGE_WIDTH"},
            {IMAGE_HEIGHT, "IMAGE_HEIGHT"},
            {BITS_PER_SAMPLE, "BITS_PER_SAMPLE"},
            {COMPRESSION, "COMPRESSION"},
            {PHOTO_INTERPRET, "PHOTO_INTERPRET"},
            {FILL_ORDER, "FILL_ORDER"},
            {DOCUMENT_NAME, "DOCUMENT_NAME"},
            {STRIP_OFFSETS, "STRIP_OFFSETS"},
            {SAMPLES_PER_PIXEL, "SAMPLES_PER_PIXEL"},
            {ROWS_PER_STRIP, "ROWS_PER_STRIP"},
            {STRIP_BYTE_COUNTS, "STRIP_BYTE_COUNTS"},
            {X_RESOLUTION, "X_RESOLUTION"},
            {Y_RESOLUTION, "Y_RESOLUTION"},
            {RESOLUTION_UNIT, "RESOLUTION_UNIT"},
            {SOFTWARE, "SOFTWARE"},
            {COLOR_MAP, "COLORMAP"},

            // rarely used tags
            {SUB_FILE_TYPE, "SUB_FILE_TYPE"},
            {ORIENTATION, "ORIENTATION"},
            {PLANAR_CONFIG, "PLANAR_CONFIG"},

            // tags specific to GeoTIFF
            {GEO_KEY_DIRECTORY, "GEO_KEY_DIRECTORY"},
            {GEO_DOUBLE_PARAMS, "GEO_DOUBLE_PARAMS"},
            {GEO_ASCII_PARAMS, "GEO_ASCII_PARAMS"},
            {MODEL_TIEPOINT, "MODEL_TIEPOINT"},
            {MODEL_PIXEL_SCALE, "MODEL_PIXEL_SCALE"},
            {MODEL_TRANSFORMATION, "MODEL_TRANSFORMATION"},

            // tags specific to tiles
            {TILE_WIDTH, "TILE_WIDTH"},
            {TILE_LENGTH, "TILE_LENGTH"},
            {TILE_OFFSETS, "TILE_OFFSETS"},
            {TILE_BYTE_COUNTS, "TILE_BYTE_COUNTS"},

            // tags specific to JPEG compression
            {JPEG_TABLES, "JPEG_TABLES"},

            // tags specific to LZW compression
            {PREDICTOR, "PREDICTOR"},

            // other tags, specific to raster data
            {SAMPLE_FORMAT, "SAMPLE_FORMAT"},

            //tags specific to GDAL
            {GDAL_NODATA, "GDAL_NODATA"},
    };

    /** Planar configuration flag values. */
    public static final int PLANAR_CONFIG_PIXEL_INTERLEAVE = 1, PLANAR_CONFIG_BAND_INTERLEAVE = 2;

    /** TIFF data types. */
    public static final int BYTE = 1, ASCII = 2, SHORT = 3, LONG = 4, RATIONAL = 5, SBYTE = 6, UNDEFINE = 7, SSHORT = 8,
            SLONG = 9, SRATIONAL = 10, FLOAT = 11, DOUBLE = 12, IFD = 13, LONG8 = 16, SLONG8 = 17, IFD8 = 18;

    /** Data type sizes, in bytes. */
    private static final int[] typeSizes = {1, 1, 2, 4, 8, 1, 1, 2, 4, 8, 4, 8, 4, 0, 0, 8, 8, 8};

    // Fields ---------------------------------------------------------------

    private boolean bigTiff;
    private int id, type;
    private long offset, count;
    private byte[] rawData;
    private Object data;

    // Constructors ---------------------------------------------------------

    /**
     * Creates a new <code>Tag</code> by reading the specified IFD entry.
     * 通过指定的IFD入口读取一个新标签
     *
     * @param tiff the TIFF reader
     * @param tag  the buffer holding the IFD entry
     * @throws Exception if reading fails
     */
    Tag(TIFFReader tiff, byte[] tag, int offset, RandomItemInput ra
    ) throws Exception {
        bigTiff = tiff.isBigTiff();
        // Identifies the field
        id = tiff.readUShort(tag, offset);
        // Field data type
        type = tiff.readUShort(tag, offset + 2);
        // Number of values in the field
        if (bigTiff) {
            count = tiff.readLong(tag, offset + 4);
            this.offset = tiff.readLong(tag, offset + 12);
        } else {
            count = tiff.readUInt(tag, offset + 4);
            this.offset = tiff.readUInt(tag, offset + 8) & 0xFFFFFFFFL;
        }
        // If the value fits into the offset field, then
        // the value itself is placed there
        data = null;
        if (!isValidType(bigTiff, type)) {
            Message.printWarning("Tag", "Invalid TIFF tag (id " + id + ") data type " + type + " (count " + count + ",offset " + this.offset + ")");
        } else {
            if (count < 1) {
                Message.printWarning("Tag", "TIFF tag '" + getName() + "' has illegal data count " + count);
            }
        }
        if (isValidType(bigTiff, type)) {
            if (fitsInline()) {
                decodeEmbeddedValue(tiff.isIntelByteOrder());
            } else if (isKnownTagId(id)) {
                if (count < 0 || getDataSize() < 0 || getDataSize() > Integer.MAX_VALUE - 8) {
                    throw new RuntimeException("Tag : TIFF tag " + describe() + " has an invalid data count");
                }
                if (getDataSize() > 10 * 1024 * 1024) {
                    Message.printWarning("Tag", "Reading large TIF tag (" + getDataSize()
                            + " byte, datatype " + type + ", id " + id + ")");
                }
                byte[] taggedData = new byte[(int) getDataSize()];
                if (this.offset == -1) {
                    throw new RuntimeException("Tag : TIFF tag " + describe() + " has an invalid data offset");
                }
                ra.seek(this.offset);
                ra.readBytes(taggedData, 0, taggedData.length);
                rawData = taggedData;
                // If the data value does not fit in those two fields, then the value field is instead used as a
                // pointer to the values, and the values themselves are read if and when they are required
                this.data = readValues(type, (int) count, taggedData, tiff.isIntelByteOrder());
            }
        }
    }

    /**
     * Creates a tag whose id is <code>id</code>, whose data type is <code>type</code>,
     * whose data count is <code>count</code> and whose offset field is <code>offset</code>.
     *
     * @param bigTiff true if the TIFF is in the big format
     * @param id      the numeric TIFF tag value
     * @param type    the TIFF type (one of {@link #BYTE}, {@link #SHORT}, etc.)
     * @param count   the data count
     * @param offset  value of the data or offset to the data
     */
    public Tag(boolean bigTiff, int id, int type, long count,
               long offset) {
        this(bigTiff, id, type, count, offset, true);
    }

    /**
     * Creates a tag whose id is <code>id</code>, whose data type is <code>type</code>,
     * whose data count is <code>count</code> and whose offset field is <code>offset</code>.
     * If <code>intelByteOrder</code> is true, a value embedded in the offset field is
     * decoded as little-endian.
     *
     * @param bigTiff        true if the TIFF is in the big format
     * @param id             the numeric TIFF tag value
     * @param type           the TIFF type (one of {@link #BYTE}, {@link #SHORT}, etc.)
     * @param count          the data count
     * @param offset         value of the data or offset to the data
     * @param intelByteOrder true to decode the embedded value little endian
     */
    public Tag(boolean bigTiff, int id, int type, long count,
               long offset, boolean intelByteOrder) {
        this.bigTiff = bigTiff;
        this.id = id;
        this.type = type;
        this.count = count;
        this.offset = offset;
        decodeEmbeddedValue(intelByteOrder);
    }

    /**
     * Creates a tag from the given raw tag data (see {@link #getRawData}).
     * If the data fits into the offset field, the offset is set to the embedded
     * value, otherwise to 0.
     *
     * @param bigTiff        true if the TIFF is in the big format
     * @param id             the numeric TIFF tag value
     * @param type           the TIFF type (one of {@link #BYTE}, {@link #SHORT}, etc.)
     * @param count          the data count
     * @param rawData        the raw tag data
     * @param intelByteOrder true to decode the data little endian
     */
    public Tag(boolean bigTiff, int id, int type, long count,
               byte[] rawData, boolean intelByteOrder) {
        if (rawData == null) {
            throw new IllegalArgumentException("Tag : The raw tag data cannot be null");
        }
        if (rawData.length == 0) {
            throw new IllegalArgumentException("Tag : The raw tag data cannot be empty");
        }
        this.bigTiff = bigTiff;
        this.id = id;
        this.type = type;
        this.count = count;
        this.rawData = rawData;
        this.data = readValues(this.type, this.count, this.rawData, intelByteOrder);
        offset = fitsInline() ? packEmbeddedValue(bigTiff, this.type, this.data, intelByteOrder) : 0;
    }

    /**
     * Creates a tag whose id is <code>id</code>, whose data are specified by the
     * <code>data</code> array, and whose type is <code>type</code>, typically
     * one of {@link #BYTE}, {@link #SHORT} or {@link #LONG}. If <code>intelByteOrder</code>
     * is <code>true</code>, the data are encoded as little-endian values.
     *
     * @param bigTiff        true if the TIFF is in the big format
     * @param id             the numeric TIFF tag value
     * @param type           the TIFF type (one of {@link #BYTE}, {@link #SHORT}, etc.)
     * @param data           the data for this tag (see {@link #getData})
     * @param intelByteOrder true to encode the fields little endian
     */
    public Tag(boolean bigTiff, int id, int type, int[] data, boolean intelByteOrder) {
        if (data == null) {
            throw new IllegalArgumentException("Tag : The tag data cannot be null");
        }
        if (data.length == 0) {
            throw new IllegalArgumentException("Tag : The tag data cannot be empty");
        }
        this.bigTiff = bigTiff;
        this.id = id;
        this.type = type;
        count = data.length;
        offset = fitsInline() ? packEmbeddedValue(bigTiff, this.type, data, intelByteOrder) : 0;
        this.data = data;
    }

    /**
     * Creates a tag whose id is <code>id</code>, whose data are specified by the
     * <code>data</code> array, and whose type is <code>type</code>.
     * If <code>intelByteOrder</code>
     * is <code>true</code>, the data are encoded as little-endian values.
     *
     * @param bigTiff        true if the TIFF is in the big format
     * @param id             the numeric TIFF tag value
     * @param type           the TIFF type (typically <code>LONG8</code>)
     * @param data           the data for this tag (see {@link #getData})
     * @param intelByteOrder true to encode the fields little endian
     */
    public Tag(boolean bigTiff, int id, int type, long[] data, boolean intelByteOrder) {
        if (data == null) {
            throw new IllegalArgumentException("Tag : The tag data cannot be null");
        }
        if (data.length == 0) {
            throw new IllegalArgumentException("Tag : The tag data cannot be empty");
        }
        this.bigTiff = bigTiff;
        this.id = id;
        this.type = type;
        this.count = data.length;
        offset = fitsInline() ? packEmbeddedValue(bigTiff, this.type, data, intelByteOrder) : 0;
        this.data = data;
    }

    /**
     * Creates a tag whose id is <code>id</code>, whose data are specified by the
     * <code>data</code> array, and whose type is <code>type</code>, typically
     * one of {@link #FLOAT} or {@link #DOUBLE}. If <code>intelByteOrder</code>
     * is <code>true</code>, the data are encoded as little-endian values.
     *
     * @param bigTiff        true if the TIFF is in the big format
     * @param id             the numeric TIFF tag value
     * @param type           the TIFF type (one of {@link #BYTE}, {@link #SHORT}, etc.)
     * @param data           the data for this tag (see {@link #getData})
     * @param intelByteOrder true to encode the fields little endian
     */
    public Tag(boolean bigTiff, int id, int type, double[] data, boolean intelByteOrder) {
        if (data == null) {
            throw new IllegalArgumentException("Tag : The tag data cannot be null");
        }
        if (data.length == 0) {
            throw new IllegalArgumentException("Tag : The tag data cannot be empty");
        }
        this.bigTiff = bigTiff;
        this.id = id;
        this.type = type;
        count = data.length;
        offset = fitsInline() ? packEmbeddedValue(bigTiff, this.type, data, intelByteOrder) : 0;
        this.data = data;
    }

    /**
     * Creates a tag whose id is <code>id</code>, whose data is specified by the
     * <code>data</code> string, and whose type is {@link #ASCII}.
     * If <code>intelByteOrder</code> is <code>true</code>, the data are encoded as
     * little-endian values.
     *
     * @param bigTiff        true if the TIFF is in the big format
     * @param id             the numeric TIFF tag value
     * @param value          a TIFF ASCII value
     * @param intelByteOrder true to encode the fields little endian
     */
    public Tag(boolean bigTiff, int id, String value, boolean intelByteOrder) {
        this(bigTiff, id, ASCII, stringToIntArray(value), intelByteOrder);
    }

    private static boolean isKnownTagId(int id) {
        for (Object[] objects : TAG_NAMES) {
            Integer tagId = (Integer) objects[0];
            if (tagId == id) {
                return true;
            }
        }

        return false;
    }

    private static boolean isValidType(boolean bigTiff, int type) {
        if (bigTiff && type >= Tag.LONG8 && type <= Tag.IFD8) {
            return true;
        }
        return type > 0 && type <= Tag.IFD;
    }

    private long getDataSize() {
        return !isValidType(bigTiff, type) ? 0 : typeSizes[type - 1] * count;
    }

    /**
     * RETURN true if the data can be stored in the offset field of the IFD
     * 返回真，如果数据可以存储在IFD的偏移量字段
     *
     * @return if true
     */
    final boolean fitsInline() {
        if (bigTiff) {
            return getDataSize() <= 8;
        } else {
            return getDataSize() <= 4;
        }
    }

    private static int[] stringToIntArray(String data) {
        int[] d = new int[data.length()];
        for (int i = 0; i < d.length; i++) {
            d[i] = data.charAt(i);
        }
        return d;
    }

    private void decodeEmbeddedIntData(boolean intelByteOrder) {
        switch (type) {
            case SHORT:
            case SSHORT: {
                int[] taggedData = TIFFReader.splitIntToShorts((int) offset, intelByteOrder);
                if (count == 1) {
                    taggedData = new int[]{taggedData[0]};
                }
                if (count == 0) {
                    taggedData = new int[0];
                }
                data = taggedData;
                break;
            }

            case BYTE:
            case SBYTE:
            case UNDEFINE:
            case ASCII: {
                int[] taggedData = TIFFReader.splitIntToBytes((int) offset, intelByteOrder);

                if (count == 3) {
                    taggedData = new int[]{taggedData[0], taggedData[1], taggedData[2]};
                }
                if (count == 2) {
                    taggedData = new int[]{taggedData[0], taggedData[1]};
                }
                if (count == 1) {
                    taggedData = new int[]{taggedData[0]};
                }
                if (count == 0) {
                    taggedData = new int[0];
                }

                data = taggedData;
                break;
            }

            case LONG:
            case SLONG:
            case IFD:
                data = new int[]{(int) offset};
                break;
            case FLOAT: {
                double v = TIFFReader.bitsToFloat((int) offset);
                data = new double[]{v};
                break;
            }

            case RATIONAL:
            case SRATIONAL:
            case DOUBLE:
                throw new RuntimeException("Tag : Tag data type " + type + " not possible for embedding");
            default:
                break;
        }
    }

    private void decodeEmbeddedWideData(boolean intelByteOrder) {
        switch (type) {
            case Tag.SHORT:
            case Tag.SSHORT: {
                int[] taggedData = TIFFReader.splitLongToShorts(offset, intelByteOrder);
                if (count == 3) {
                    taggedData = new int[]{taggedData[0], taggedData[1], taggedData[2]};
                }
                if (count == 2) {
                    taggedData = new int[]{taggedData[0], taggedData[1]};
                }
                if (count == 1) {
                    taggedData = new int[]{taggedData[0]};
                }
                if (count == 0) {
                    taggedData = new int[0];
                }
                data = taggedData;
                break;
            }

            case Tag.BYTE:
            case Tag.SBYTE:
            case Tag.UNDEFINE:
            case Tag.ASCII: {
                int[] taggedData = TIFFReader.splitLongToBytes(offset, intelByteOrder);
                if (count == 7) {
                    taggedData = new int[]{taggedData[0], taggedData[1], taggedData[2], taggedData[3], taggedData[4],
                            taggedData[5], taggedData[6]};
                }
                if (count == 6) {
                    taggedData = new int[]{taggedData[0], taggedData[1], taggedData[2], taggedData[3], taggedData[4], taggedData[5]};
                }
                if (count == 5) {
                    taggedData = new int[]{taggedData[0], taggedData[1], taggedData[2], taggedData[3], taggedData[4]};
                }
                if (count == 4) {
                    taggedData = new int[]{taggedData[0], taggedData[1], taggedData[2], taggedData[3]};
                }
                if (count == 3) {
                    taggedData = new int[]{taggedData[0], taggedData[1], taggedData[2]};
                }
                if (count == 2) {
                    taggedData = new int[]{taggedData[0], taggedData[1]};
                }
                if (count == 1) {
                    taggedData = new int[]{taggedData[0]};
                }
                if (count == 0) {
                    taggedData = new int[0];
                }
                data = taggedData;
                break;
            }

            case Tag.LONG:
            case Tag.SLONG:
            case Tag.IFD: {
                int[] taggedData = TIFFReader.splitLongToInts(offset, intelByteOrder);
                if (count == 1) {
                    taggedData = new int[]{taggedData[0]};
                }
                data = taggedData;
                break;
            }

            case Tag.LONG8:
            case Tag.SLONG8:
            case Tag.IFD8:
                data = new long[]{offset};
                break;
            case Tag.FLOAT: {
                float[] t = TIFFReader.splitLongToFloats(offset, intelByteOrder);
                if (count == 2) {
                    data = new double[]{t[0], t[1]};
                }
                if (count == 1) {
                    data = new double[]{t[0]};
                }
                if (count == 0) {
                    data = new double[]{};
                }
                break;
            }

            case Tag.RATIONAL:
            case Tag.SRATIONAL: {
                int[] z = TIFFReader.splitLongToInts(offset, intelByteOrder);
                data = new Object[]{new Object[]{z[0], z[1]}};
                break;
            }

            case Tag.DOUBLE: {
                double v = Double.longBitsToDouble(offset);
                data = new double[]{v};
                break;
            }
            default:
                break;
        }
    }

    private void decodeEmbeddedValue(boolean intelByteOrder) {
        if (bigTiff) {
            decodeEmbeddedWideData(intelByteOrder);
        } else {
            decodeEmbeddedIntData(intelByteOrder);
        }
    }

    private static long packEmbeddedIntValue(int type, Object data, boolean intelByteOrder) {
        switch (type) {
            case BYTE:
            case SBYTE:
            case ASCII:
            case UNDEFINE:
                int[] byteData = (int[]) data;
                return TIFFReader.joinBytesToInt(byteData, intelByteOrder);
            case SHORT:
            case SSHORT:
                int[] shortData = (int[]) data;
                return TIFFReader.joinShortsToInt(shortData, intelByteOrder);
            case LONG:
            case SLONG:
            case IFD:
                int[] longData = (int[]) data;
                return longData[0];
            case FLOAT:
                double[] floatData = (double[]) data;
                return TIFFReader.floatToBits((float) floatData[0]);

            case RATIONAL:
            case SRATIONAL:
            case DOUBLE:
                throw new RuntimeException("Tag : Tag data type " + type + " not possible for embedding");
            default:
                throw new RuntimeException("Tag : Tag data type " + type + " not possible for embedding");
        }
    }

    private static long packEmbeddedLongValue(int type, Object data, boolean intelByteOrder) {
        switch (type) {
            case Tag.BYTE:
            case Tag.SBYTE:
            case Tag.ASCII:
            case Tag.UNDEFINE:
                int[] byteData = (int[]) data;
                return TIFFReader.joinBytesToLong(byteData, intelByteOrder);
            case Tag.SHORT:
            case Tag.SSHORT:
                int[] shortData = (int[]) data;
                return TIFFReader.joinShortsToLong(shortData, intelByteOrder);
            case Tag.LONG:
            case Tag.SLONG:
            case Tag.IFD:
                int[] longData = (int[]) data;
                return TIFFReader.joinIntsToLong(longData, intelByteOrder);
            case Tag.FLOAT:
                double[] floatData = (double[]) data;
                int[] ftaggedData = new int[floatData.length];
                for (int i = 0; i < floatData.length; i++) {
                    ftaggedData[i] = TIFFReader.floatToBits((float) floatData[i]);
                }
                return TIFFReader.joinIntsToLong(ftaggedData, intelByteOrder);

            case Tag.LONG8:
            case Tag.SLONG8:
            case Tag.IFD8:
                long[] longData8 = (long[]) data;
                return longData8[0];
            case Tag.DOUBLE:
                double[] doubleData = (double[]) data;
                return Double.doubleToRawLongBits(doubleData[0]);
            case Tag.RATIONAL:
            case Tag.SRATIONAL:
                Object[] rationalPair = (Object[]) ((Object[]) data)[0];
                return TIFFReader.joinIntsToLong(new int[]{(Integer) rationalPair[0], (Integer) rationalPair[1]}, intelByteOrder);
            default:
                throw new RuntimeException("Tag : Tag data type " + type + " not possible for embedding");
        }
    }

    private static long packEmbeddedValue(boolean bigTiff, int type, Object data, boolean intelByteOrder) {
        if (bigTiff) {
            return packEmbeddedLongValue(type, data, intelByteOrder);
        } else {
            return packEmbeddedIntValue(type, data, intelByteOrder);
        }
    }

    private static Object readValues(int type, long count, byte[] data, boolean intelByteOrder) {
        int[] intData = new int[(int) count];
        long[] longData = new long[(int) count];
        double[] floatData = new double[(int) count];
        Object[] rationalData = new Object[(int) count];

        int index = 0;

        for (int i = 0; i < intData.length; i++) {
            switch (type) {
                case SHORT:
                case SSHORT: {
                    intData[i] = TIFFReader.readUShort(data, index, intelByteOrder);
                    index += 2;
                    break;
                }
                case BYTE:
                case SBYTE:
                case UNDEFINE:
                case ASCII: {
                    intData[i] = TIFFReader.readUByte(data, index);
                    index += 1;
                    break;
                }
                case LONG:
                case SLONG:
                case IFD: {
                    intData[i] = TIFFReader.readUInt(data, index, intelByteOrder);
                    index += 4;
                    break;
                }
                case RATIONAL:
                case SRATIONAL: {
                    int first = TIFFReader.readUInt(data, index, intelByteOrder);
                    int second = TIFFReader.readUInt(data, index + 4, intelByteOrder);
                    rationalData[i] = new Object[]{first, second};
                    index += 8;
                    break;
                }

                case FLOAT: {
                    floatData[i] = TIFFReader.readFloat(data, index, intelByteOrder);
                    index += 4;
                    break;
                }

                case DOUBLE: {
                    floatData[i] = TIFFReader.readDouble(data, index, intelByteOrder);
                    index += 8;
                    break;
                }

                case LONG8:
                case SLONG8:
                case IFD8: {
                    longData[i] = TIFFReader.readLong(data, index, intelByteOrder);
                    index += 8;
                    break;
                }

                default:
                    throw new RuntimeException("Tag : Tag type " + type + " has no reader");
            }
        }

        if (type == RATIONAL || type == SRATIONAL) {
            return rationalData;
        }

        return switch (type) {
            case DOUBLE, FLOAT -> floatData;
            case SHORT, SSHORT, BYTE, SBYTE, UNDEFINE, ASCII, LONG, SLONG, IFD -> intData;
            case LONG8, SLONG8, IFD8 -> longData;
            default -> null;
        };

    }

    /**
     * Encodes the tag data of this tag into raw bytes and stores them as the
     * raw data of this tag (see {@link #getRawData}).
     * 将当前标记的数据编码为原始字节
     *
     * @param intelByteOrder true to encode the tag data as little endian
     * @return the encoded raw data, or <code>null</code> if this tag holds no data
     */
    final byte[] encodeData(boolean intelByteOrder) {
        rawData = null;
        if (data == null) {
            return null;
        }
        switch (type) {
            case Tag.SHORT:
            case Tag.SSHORT: {
                int[] values = (int[]) data;
                byte[] buf = new byte[values.length << 1];
                for (int i = 0; i < values.length; i++) {
                    TIFFReader.writeUShort(buf, i << 1, values[i], intelByteOrder);
                }
                rawData = buf;
                break;
            }

            case Tag.BYTE:
            case Tag.SBYTE:
            case Tag.UNDEFINE:
            case Tag.ASCII: {
                int[] values = (int[]) data;
                byte[] buf = new byte[values.length];
                for (int i = 0; i < values.length; i++) {
                    TIFFReader.writeByte(buf, i, values[i]);
                }
                rawData = buf;
                break;
            }

            case Tag.LONG:
            case Tag.SLONG:
            case Tag.IFD: {
                int[] values = (int[]) data;
                byte[] buf = new byte[values.length << 2];
                for (int i = 0; i < values.length; i++) {
                    TIFFReader.writeUInt(buf, i << 2, values[i], intelByteOrder);
                }
                rawData = buf;
                break;
            }

            case Tag.RATIONAL:
            case Tag.SRATIONAL: {
                Object[] values = (Object[]) data;
                byte[] buf = new byte[values.length << 3];
                for (int i = 0; i < values.length; i++) {
                    Object[] vp = (Object[]) values[i];
                    Integer v1 = (Integer) vp[0];
                    Integer v2 = (Integer) vp[1];
                    TIFFReader.writeUInt(buf, i << 3, v1, intelByteOrder);
                    TIFFReader.writeUInt(buf, (i << 3) + 4, v2, intelByteOrder);
                }
                rawData = buf;
                break;
            }

            case Tag.FLOAT: {
                double[] values = (double[]) data;
                byte[] buf = new byte[values.length << 2];
                for (int i = 0; i < values.length; i++) {
                    TIFFReader.writeFloat(buf, i << 2, (float) values[i], intelByteOrder);
                }
                rawData = buf;
                break;
            }

            case Tag.DOUBLE: {
                double[] values = (double[]) data;
                byte[] buf = new byte[values.length << 3];
                for (int i = 0; i < values.length; i++) {
                    TIFFReader.writeDouble(buf, i << 3, values[i], intelByteOrder);
                }
                rawData = buf;
                break;
            }

            case Tag.LONG8:
            case Tag.SLONG8: {
                long[] values = (long[]) data;
                byte[] buf = new byte[values.length << 3];
                for (int i = 0; i < values.length; i++) {
                    TIFFReader.writeLong(buf, i << 3, values[i], intelByteOrder);
                }
                rawData = buf;
                break;
            }
            default:
                throw new RuntimeException("Tag : Invalid tag data type " + type + " for writing data");
        }
        return rawData;
    }

    private static String typeName(int t) {
        return switch (t) {
            case Tag.ASCII -> "ASCII";
            case Tag.BYTE -> "BYTE";
            case Tag.DOUBLE -> "DOUBLE";
            case Tag.FLOAT -> "FLOAT";
            case Tag.IFD -> "IFD";
            case Tag.LONG -> "LONG";
            case Tag.RATIONAL -> "RATIONAL";
            case Tag.SBYTE -> "SBYTE";
            case Tag.SHORT -> "SHORT";
            case Tag.SLONG -> "SLONG";
            case Tag.SRATIONAL -> "SRATIONAL";
            case Tag.SSHORT -> "SSHORT";
            case Tag.UNDEFINE -> "UNDEFINE";
            case Tag.LONG8 -> "LONG8";
            case Tag.SLONG8 -> "SLONG8";
            case Tag.IFD8 -> "IFD8";
            default -> "" + t;
        };
    }

    private String describe() {
        for (Object[] TAG_NAME : TAG_NAMES) {
            Integer tagId = (Integer) TAG_NAME[0];
            if (tagId == id) {
                return TAG_NAME[1] + " (" + id + "), type=" + typeName(type) + ", count=" + count + ", offset=" + offset;
            }
        }
        return "UNKNOWN " + id + ", type=" + typeName(type) + ", count=" + count + ", offset=" + offset;
    }

    /**
     * Returns name of this tag. Tag names are taken from {@link #TAG_NAMES}.
     * If a tag has no name, then its name is <code>"UNKNOWN " + id</code>, where
     * <code>id</code> is the tag ID.
     * 返回标记名称。标记名称取自TAG_NAMES。如果一个标记没有名称，
     * 则标记名称就是“UNKNOWN”+Id，其中Id是标记Id号
     *
     * @return the tag name
     */
    public final String getName() {
        for (Object[] TAG_NAME : TAG_NAMES) {
            Integer tagId = (Integer) TAG_NAME[0];
            if (tagId == id) {
                return (String) TAG_NAME[1];
            }
        }
        return "UNKNOWN " + id;
    }

    /**
     * Returns the id of the tag. For example, the id for the
     * <code>ImageWidth</code> tag is {@link #IMAGE_WIDTH}.
     *
     * @return the id of the tag
     */
    public final int getId() {
        return id;
    }

    /**
     * Returns the data type of the tag data.
     * 返回标记的数据类型，
     *
     * @return the data type of the tag data
     */
    public final int getType() {
        return type;
    }

    /**
     * Returns the number of data items in this tag
     * 返回该标记的数据条目（项）的个数
     *
     * @return the number of data items in this tag
     */
    public final long getCount() {
        return count;
    }

    /**
     * Returns the value of the offset field of this tag. The offset is only used
     * if the tag data does not fit into the offset field, in which case the offset
     * points to the location of the tag data.
     * 返回该标记的偏移量字段的值，偏移量只所以如果这个标记的数据无法放到偏移量字段中，
     * 所以偏移量指点标记数据的位置。
     *
     * @return the value of the offset field
     */
    public final long getOffset() {
        return offset;
    }

    /**
     * Returns the raw tag data of this tag, as it would be written to a TIFF
     * file. Returns <code>null</code> if this tag does not hold any data.
     * 返回这个标记的原始数据，其写入一个TIFF文件中，如果这个标记没有任何数据，就返回null
     *
     * @return the raw tag data of this tag
     */
    public final byte[] getRawData() {
        return rawData;
    }

    // Convenience methods for retrieving the data of the tag
    // in a specific type. If the data of this tag has not been
    // parsed, then the methods may return unpredictable results.

    /**
     * Returns the data of this tag as an array. The type of the returned array
     * is the natural array type for the data type of this tag (see {@link
     * #getType}). The return value can be <code>null</code>, indicating this tag
     * holds no data.
     *
     * @return the data of this tag
     */
    public final Object getData() {
        return data;
    }

    /**
     * Returns a single item of the data of this tag as a wrapped primitive value
     * (one of <code>Integer</code>, <code>Long</code> and <code>Double</code>),
     * or the element itself for rational data.
     *
     * @param index the index of the data item to be returned
     * @return a single item of the data of this tag as a wrapped primitive value
     */
    public final Object getDataItem(int index) {
        if (data instanceof int[]) {
            return new Integer(((int[]) data)[index]);
        } else if (data instanceof long[]) {
            return new Long(((long[]) data)[index]);
        } else if (data instanceof double[]) {
            return new Double(((double[]) data)[index]);
        } else if (data instanceof Object[]) {
            return ((Object[]) data)[index];
        } else {
            return null;
        }
    }

    /**
     * Returns a single item of the data of this tag as a primitive <code>int</code>.
     * The return value is only meaningful if the natural data type for this
     * tag is one of {@link #BYTE},
     * {@link #SHORT} or {@link #LONG}.
     * <p>
     * There is no guarantee that the data of this tag has been parsed
     * when this method is called. If the data is not available, an unpredictable
     * result may be returned.
     *
     * @param index the index of the data item to be returned
     * @return a single item of the data of this tag as a primitive <code>int</code>
     */
    public final int getIntDataItem(int index) {
        return ((int[]) data)[index];
    }

    /**
     * Returns a single item of the data of this tag as a primitive <code>long</code>.
     * The return value is only meaningful if the natural data type for this
     * tag is {@link #LONG8}.
     * <p>
     * There is no guarantee that the data of this tag has been parsed
     * when this method is called. If the data is not available, an unpredictable
     * result may be returned.
     *
     * @param index the index of the data item to be returned
     * @return a single item of the data of this tag as a primitive <code>long</code>
     */
    public final long getLongDataItem(int index) {
        return ((long[]) data)[index];
    }

    /**
     * Returns a single item of the data of this tag as a primitive <code>double</code>.
     * The return value is only meaningful if the natural data type for this
     * tag is {@link #DOUBLE} or
     * {@link #FLOAT}.
     * <p>
     * There is no guarantee that the data of this tag has been parsed
     * when this method is called. If the data is not available, an unpredictable
     * result may be returned.
     *
     * @param index the index of the data item to be returned
     * @return a single item of the data of this tag as a primitive <code>double</code>
     */
    public final double getDoubleDataItem(int index) {
        return ((double[]) data)[index];
    }

    /**
     * Returns all the data items of this tag as an array of primitive
     * <code>int</code>s The return value is only meaningful if the natural data
     * type for this tag is one of {@link #BYTE},
     * {@link #SHORT} or {@link #LONG}.
     * <p>
     * There is no guarantee that the data of this tag has been parsed
     * when this method is called. If the data is not available, an unpredictable
     * result may be returned.
     *
     * @return all the data of this tag as an array of primitive <code>int</code>s.
     */
    public final int[] getAllIntDataItems() {
        return (int[]) data;
    }

    /**
     * Returns all the data items of this tag as an array of primitive
     * <code>long</code>s The return value is only meaningful if the natural data
     * type for this tag is one of {@link #LONG8},
     * {@link #BYTE},
     * {@link #SHORT} or {@link #LONG}.
     * <p>
     * There is no guarantee that the data of this tag has been parsed
     * when this method is called. If the data is not available, an unpredictable
     * result may be returned.
     *
     * @return all the data of this tag as an array of primitive <code>long</code>s.
     */
    public final long[] getAllLongDataItems() {
        if (this.data == null) {
            return null;
        }
        if (this.data instanceof long[]) {
            return (long[]) this.data;
        } else {
            int[] intData = (int[]) this.data;
            long[] longData = new long[intData.length];
            for (int i = 0; i < intData.length; i++) {
                longData[i] = intData[i] & 0xFFFFFFFFL;
            }
            return longData;
        }
    }

    /**
     * Returns all the data items of this tag as an array of primitive
     * <code>double</code>s The return value is only meaningful if the natural
     * data type for this tag is {@link #DOUBLE} or
     * {@link #FLOAT}.
     * <p>
     * There is no guarantee that the data of this tag has been parsed
     * when this method is called. If the data is not available, an unpredictable
     * result may be returned.
     *
     * @return all the data of this tag as an array of primitive
     * <code>double</code>s.
     */
    public final double[] getAllDoubleDataItems() {
        return (double[]) data;
    }

    // Returns the data of this tag as an array of chars. This is used for
    // ASCII tags with multiple values--the values are joined into a string.

    public final char[] getAllCharDataItems() {
        if (data == null) {
            return null;
        }
        char[] chars = new char[(int) count];
        int[] values = (int[]) data;
        for (int i = 0; i < chars.length; i++) {
            chars[i] = (char) values[i];
        }
        return chars;
    }

    /**
     * Returns a string contains in this tag. If the tag is of type
     * {@link #ASCII}, this method returns the string itself.
     * The return value is only meaningful if this tag is of type
     * {@link #ASCII}.
     * 如果该标记时寂寞类型{@link #ASCII}，这个方法的
     * 返回值才是有意义。
     * <p>
     * There is no guarantee that the data of this tag has been parsed
     * when this method is called. If the data is not available, an unpredictable
     * result may be returned.
     *
     * @return the string contained in this tag (if any); <code>null</code>
     * otherwise
     */
    public final String getString() {
        char[] chars = getAllCharDataItems();
        if (chars == null) {
            return null;
        } else {
            return new String(chars);
        }
    }

    /**
     * Returns a string representation of this tag.
     *
     * @return a string representation of this tag.
     */
    @Override
    public final String toString() {

        String s = describe();
        if (id != Tag.STRIP_OFFSETS
                && id != Tag.STRIP_BYTE_COUNTS
                && id != Tag.TILE_OFFSETS
                && id != Tag.TILE_BYTE_COUNTS
                && id != Tag.COLOR_MAP
        ) {

            String dataDesc = null;
            Tag tag = this;
            switch (type) {
                case SHORT, SSHORT, BYTE, SBYTE, UNDEFINE, LONG, SLONG, IFD -> {
                    StringBuilder buf = new StringBuilder();
                    buf.append('(');
                    int[] v = tag.getAllIntDataItems();
                    if (v == null) {
                        buf.append("null");
                    } else {
                        for (int i = 0; i < tag.count; i++) {
                            if (i > 0) {
                                buf.append(',');
                            }
                            buf.append(v[i]);
                        }
                    }
                    buf.append(')');
                    dataDesc = buf.toString();
                }
                case ASCII -> dataDesc = (tag.data == null) ? "[not-read]" : "'" + getString() + "'";
                case FLOAT, DOUBLE -> {
                    StringBuilder buf = new StringBuilder();
                    buf.append('(');
                    double[] v = tag.getAllDoubleDataItems();
                    if (v == null) {
                        buf.append("null");
                    } else {
                        for (int i = 0; i < tag.count; i++) {
                            if (i > 0) {
                                buf.append(',');
                            }
                            buf.append(v[i]);
                        }
                    }
                    buf.append(')');
                    dataDesc = buf.toString();

                }
                case LONG8, SLONG8, IFD8 -> {
                    StringBuilder buf = new StringBuilder();
                    buf.append('(');
                    long[] v = tag.getAllLongDataItems();
                    if (v == null) {
                        buf.append("null");
                    } else {
                        for (int i = 0; i < tag.count; i++) {
                            if (i > 0) {
                                buf.append(',');
                            }
                            buf.append(v[i]);
                        }
                    }
                    buf.append(')');
                    dataDesc = buf.toString();
                }
                default -> {
                }
            }

            if (dataDesc != null) {
                s += ", " + dataDesc;
            }
        }
        return s;
    }
}
