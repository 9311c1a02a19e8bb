package com.torvibex.toolx.image.ext.oif;

import com.torvibex.tool.image.ImageColorModel;
import com.torvibex.tool.image.ImageSampleModel;
import com.torvibex.toolx.image.ext.oif.model.FileRecord;
import com.torvibex.toolx.image.ext.oif.model.ImageRecord;

/**
 * The header of a version 1 Orbit Image File, read by {@link OIF1Image#readInfo}: one image of
 * one level, whose tiles are described like those of version 2 files.
 */
final class OIF1Info
{
	/** The pixel type: 1 for 1 bit, 2 for 8 bits, 3 for 24 bits, 4 for 32 bits. */
	int pixelType;

	/** The image width. */
	int width;

	/** The image height. */
	int height;

	/** The sample model of the image (packed ARGB). */
	ImageSampleModel sampleModel;

	/** The color model of the image (ARGB). */
	ImageColorModel colorModel;

	/** The pixel size, color map and transparent color, as a version 2 file record. */
	FileRecord fileRecord;

	/** The tile grid and tile directory location. */
	ImageRecord imageRecord;
}
