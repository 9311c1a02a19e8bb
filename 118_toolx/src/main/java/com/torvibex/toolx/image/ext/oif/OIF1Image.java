package com.torvibex.toolx.image.ext.oif;

import com.torvibex.tool.image.StandardModels;
import com.torvibex.tool.image.images.RawIntARGBImage;
import com.torvibex.tool.image.util.ColorMap;
import com.torvibex.tool.itemio.RandomItemInput;
import com.torvibex.toolx.image.ext.oif.model.FileBuffer;
import com.torvibex.toolx.image.ext.oif.model.FileRecord;
import com.torvibex.toolx.image.ext.oif.model.ImageRecord;
import com.torvibex.toolx.image.ext.oif.model.TileRecord;

/**
 * A region of the image of a version 1 Orbit Image File, as ARGB colors.
 * <P>
 * The file is little-endian: the signature "LEOI", then the pixel type (int: 1 for 1 bit, 2 for
 * 8 bits, 3 for 24 bits, 4 for 32 bits), the width, height, tile width and tile height (ints),
 * the color count (int) and as many ARGB colors (ints), and the transparent color (int). The tile
 * directory follows: one version 2 tile record per tile, row by row, pointing to tile data coded
 * as in later versions.
 */
final class OIF1Image extends RawIntARGBImage
{
	private final OIFReader reader;
	private final OIF1Info info;
	private final int x;
	private final int y;
	private final int width;
	private final int height;

	/**
	 * @param reader the reader holding the input.
	 * @param info the file header.
	 * @param x the left column of the region.
	 * @param y the top row of the region.
	 * @param width the region width.
	 * @param height the region height.
	 */
	OIF1Image(final OIFReader reader, final OIF1Info info, final int x, final int y, final int width,
		final int height)
	{
		if (x < 0 || y < 0 || width <= 0 || height <= 0 || x+width > info.width || y+height > info.height)
			throw new IllegalArgumentException("OIF1Image : Region ("+x+","+y+","+width+","+height+
				") is outside the image ("+info.width+","+info.height+")");
		this.reader = reader;
		this.info = info;
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
	}

	/**
	 * @param pixelType a pixel type of the header.
	 * @return the number of bits of a pixel of that type.
	 * @throws IllegalArgumentException for an unknown pixel type.
	 */
	static int getPixelBitSize(final int pixelType)
	{
		switch (pixelType)
		{
			case 1: return 1;
			case 2: return 8;
			case 3: return 24;
			case 4: return 32;
			default: throw new IllegalArgumentException("OIF1Image : Unknown pixel type "+pixelType);
		}
	}

	/**
	 * Reads the header of a version 1 file.
	 * @param input the open input.
	 * @return the header.
	 * @throws Exception if reading fails or the header is invalid.
	 */
	static OIF1Info readInfo(final RandomItemInput input) throws Exception
	{
		FileBuffer b = new FileBuffer(input.readPart(4L, 24, "OIF1 header").toByteArray(), 0);
		final OIF1Info info = new OIF1Info();
		info.pixelType = b.readInt();
		info.width = b.readInt();
		info.height = b.readInt();
		final int tileWidth = b.readInt();
		final int tileHeight = b.readInt();
		final int colorCount = b.readInt();
		final int bits = getPixelBitSize(info.pixelType);
		if (info.width <= 0 || info.height <= 0 || tileWidth <= 0 || tileHeight <= 0 || colorCount < 0
			|| colorCount > 256)
			throw new RuntimeException("OIF1Image : Invalid header of '"+input.getDescription()+"'");
		b = new FileBuffer(input.readPart(28L, 4*colorCount+4, "OIF1 colors").toByteArray(), 0);
		final int[] colors = b.readInts(colorCount);
		final FileRecord fileRecord = new FileRecord(input.getLength(), FileRecord.VERSION_2);
		fileRecord.setBitsPerPixel(bits);
		fileRecord.setColorMap((colorCount > 0) ? colors : null);
		fileRecord.setTransparentColor(b.readInt());
		info.fileRecord = fileRecord;
		info.imageRecord = new ImageRecord(info.width, info.height, tileWidth, tileHeight, 0.0, 0.0,
			info.width, info.height, 32L+4*colorCount, TileRecord.getSize(fileRecord), 0L);
		info.sampleModel = StandardModels.SM_4BAND_8BIT_PACKED;
		info.colorModel = StandardModels.CM_ARGB;
		return info;
	}

	@Override
	public int getWidth()
	{
		return width;
	}

	@Override
	public int getHeight()
	{
		return height;
	}

	@Override
	public void grabIntARGB(final int gx, final int gy, final int gw, final int gh, final int[] argb)
		throws Exception
	{
		final RandomItemInput input = reader.getInput();
		PixelReader.read(input, input, info.fileRecord, info.imageRecord, x+gx, y+gy, gw, gh, argb, 0, gw);
		ColorMap.setTransparentPixel(argb, gw, gh, info.fileRecord.getTransparentColor());
	}
}
