package com.torvibex.tool.image;

/**
 * Image write options.
 */

public class WriteOptions {
/**
 * Double representation of the MISSING_VALUE
 */
public static double MISSING_VALUE_D = -9999;
/**
 * Float representation of the MISSING_VALUE
 */
public static float MISSING_VALUE_F = -9999;

/**
 * Quality levels rise with the number. QUALITY_DEFAULT (80) lies between QUALITY_GOOD and
 * QUALITY_EXCELLENT and matches none of the named steps.
 */
public static final int QUALITY_POOR = 25;
public static final int QUALITY_AVERAGE = 50;
public static final int QUALITY_GOOD = 75;
/**
 * Default image quality
 */
public static final int QUALITY_DEFAULT = 80;
/**
 * These two levels lie above QUALITY_DEFAULT, so picking either asks for more than the default
 * quality.
 */
public static final int QUALITY_EXCELLENT = 90;
public static final int QUALITY_SUPER = 95;

/**
 * Pixel size in bits
 */
public static final int PIXELSIZE_1 = 1;
/**
 * Pixel size in bits
 */
public static final int PIXELSIZE_8 = 8;
/**
 * Pixel size in bits
 */
public static final int PIXELSIZE_24 = 24;
/**
 * Pixel size in bits
 */
public static final int PIXELSIZE_32 = 32;
/**
 * Compression option
 */
public static final String COMPRESSION_NONE = "none";
/**
 * Compression option
 */
public static final String COMPRESSION_POOR = "poor";
/**
 * Compression option
 */
public static final String COMPRESSION_AVERAGE = "average";
/**
 * Compression option
 */
public static final String COMPRESSION_QUALITY = "quality";
/**
 * Compression option
 */
public static final String COMPRESSION_LOSSLESS = "lossless";
/**
 * Compression option
 */
public static final String COMPRESSION_ZERO = "zero";
/**
 * Compression option
 */
public static final String COMPRESSION_PNG = "png";
/**
 * Compression option
 */
public static final String COMPRESSION_JPG = "jpg";
/**
 * Compression option
 */
public static final String COMPRESSION_JPEG = "jpeg";
/**
 * Compression option
 */
public static final String COMPRESSION_ZLIB = "zlib";
/**
 * Compression option
 */
public static final String COMPRESSION_NUNCOMPRESSEDONE = "nuncompressedone";
/**
 * Compression option
 */
public static final String COMPRESSION_PACKBITS = "packbits";
/**
 * Compression option
 */
public static final String COMPRESSION_G4 = "g4";
/**
 * Compression option
 */
public static final String COMPRESSION_LZW = "lzw";
/**
 * Light threshold value
 */
public static final int THRESHOLD_LIGHT = 180;
/**
 * Medium threshold value
 */
public static final int THRESHOLD_MEDIUM = 200;
/**
 * Dark threshold value
 */
public static final int THRESHOLD_DARK = 240;
}
