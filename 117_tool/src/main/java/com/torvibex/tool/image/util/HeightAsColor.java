package com.torvibex.tool.image.util;

import com.torvibex.tool.buffers.Int8Buffer;

/**
 * Utility functions to perform heightmap encoding to RGB value.
 */
public final class HeightAsColor {

	// the minimum value of an encoded height
	public static final double HEIGHT_MIN = -15000;
	// the maximumm value of an encoded height
	public static final double HEIGHT_MAX = 15000;

	// number of possible encoded integer values for heights
	public static final double HEIGHT_IVALUE_COUNT = 6.000001E06;
	// max possible encoded integer value for heights
	public static final int HEIGHT_IVALUE_MAX = 6000000;
	// step in height units between adiacent integer encoded heights
	public static final double HEIGHT_STEP = 0.005;
	// number of encoded steps per meter
	public static final double STEPS_PER_METER = 200.0;

	/**
	 * Converts a height value to its RGB color representation.
	 * @param height height to convert.
	 * @param nullRGB height value to use when the height is out of the valid range.
	 * @return the encoded height as an integer RGB value.
	 */
	public static int toColor(double height, double nullRGB) {
        // Heights outside HEIGHT_MIN..HEIGHT_MAX are replaced by nullRGB and then encoded like any
        // other height. The clamp below still keeps the result within 0..HEIGHT_IVALUE_MAX,
        // whatever nullRGB holds. Example: a height of 0 gives (0 + 15000) * 200 = 3,000,000.
        // HEIGHT_MAX gives 6,000,000, which equals HEIGHT_IVALUE_MAX and fits in 24 bits. Adding
        // 0.5 before the cast rounds to the nearest 5 mm step.
        if (height > HEIGHT_MAX)
        	height = nullRGB; // invalid (miss value)
        if (height < HEIGHT_MIN)
			height = nullRGB; // invalid (miss value)

        // convert the height to its RGB representation
        int iHeight = (int)(0.5 + (height - HEIGHT_MIN) * STEPS_PER_METER);

        // normalize the far to be inside the positive 24-bits range
        if (iHeight < 0)					// cannot be smaller than zero
			iHeight = 0;					// set to zero as minimum value
        else if (iHeight > HEIGHT_IVALUE_MAX)	// cannot be bigger than the max value
			iHeight = HEIGHT_IVALUE_MAX;	// set to max as the maximum value

        // return the height value in its RGB representation
        return iHeight;
	}

	/**
	 * Converts a RGB color representation of height into the height value.
	 * @param rgb heigth in RGB color representation.
	 * @return the decoded height value.
	 */
	public static double toHeight(int rgb) {
        // normalize the rgb to be inside the positive 24-bits range
        // (ignore the alpha)
        if ((rgb &= 0xffffff) < 0)		// cannot be smaller than zero
        	rgb = 0;					// set to zero as minimum value
        else if (rgb > HEIGHT_IVALUE_MAX)// cannot be bigger than the max value
        	rgb = HEIGHT_IVALUE_MAX;	// set to max as the maximum value

        // return the height value of the feature
        return HEIGHT_MIN + rgb * HEIGHT_STEP;
	}

	/**
	 * Encodes an height into the given array of textureGL values,
	 * starting at the given offset.
	 * @param height height to encode.
	 * @param outRGB output buffer to fill.
	 * @param offset start position to fill in the output buffer.
	 */
	public static void encodeHeightAsTextureRGB(double height, Int8Buffer outRGB, int offset) {
		// declare an RGB color value
        int r, g, b;

        // heights out of the valid range are encoded as zero
        if (height > HEIGHT_MAX)
			height = 0.0;
        // Out-of-range heights become 0.0 here rather than output zero: 0.0 encodes to 3,000,000,
        // the middle of the range.
        if (height < HEIGHT_MIN)
			height = 0.0;

        // try to convert the height
        int iHeight = (int)(0.5 + (height - HEIGHT_MIN) * STEPS_PER_METER);

        // normalize the far to be inside the positive 24-bits range
        if (iHeight < 0)					// cannot be smaller than zero
			iHeight = 0;					// set to zero as minimum value
        else if (iHeight > HEIGHT_IVALUE_MAX)	// cannot be bigger than the max value
			iHeight = HEIGHT_IVALUE_MAX;	// set to max as the maximum value

		// calculate the RGB components out of the encoded height
		r = (iHeight >> 16) & 0xff;
		// Components are taken most significant byte first: 3,000,000 is 0x2DC6C0, giving r=45,
		// g=198, b=192.
		g = (iHeight >> 8) & 0xff;
		b = iHeight & 0xff;
		// Three consecutive entries are written, so the buffer must hold at least offset + 3
		// entries.
		outRGB.set(offset, r);		// store the R component of the texel
		outRGB.set(offset + 1, g);	// store the G component of the texel
		outRGB.set(offset + 2, b);	// store the B component of the texel
	}
}
