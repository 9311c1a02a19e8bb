package com.torvibex.toolx.image.ext.oif;

import com.torvibex.tool.Numbers;
import com.torvibex.tool.image.ImageColorModel;
import com.torvibex.tool.image.ImageSampleModel;
import com.torvibex.tool.image.ImageSampleRaster;
import com.torvibex.tool.image.StandardImage;
import com.torvibex.tool.image.raster.BufferedImages;
import com.torvibex.tool.image.raster.RasterCursor;
import com.torvibex.tool.image.sample.SampleValue;
import com.torvibex.tool.image.sample.SpecialSamples;
import com.torvibex.tool.itemio.RandomItemInput;
import com.torvibex.tool.message.Message;
import com.torvibex.toolx.image.ext.oif.model.FileRecord;
import com.torvibex.toolx.image.ext.oif.model.ImageRecord;

import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;

/**
 * The next, half-size level of a raster being written, read from the tiles written for the
 * previous level: each sample is the mean of the normal samples of 2x2 pixels, or missing when
 * none of them is normal.
 */
final class ScaledNextLevelRaster implements StandardImage
{
	private final RandomItemInput directory;
	private final RandomItemInput data;
	private final FileRecord fileRecord;
	private final ImageRecord imageRecord;
	private final ImageSampleModel sampleModel;
	private final ImageColorModel colorModel;
	private final int width;
	private final int height;

	/**
	 * @param directory the tile directory of the previous level; closed with the image.
	 * @param data the tile data of the previous level; closed with the image.
	 * @param fileRecord the file record.
	 * @param imageRecord the record of the previous level.
	 * @param sampleModel the sample model of the file.
	 * @param colorModel the color model of the file.
	 */
	ScaledNextLevelRaster(final RandomItemInput directory, final RandomItemInput data, final FileRecord fileRecord,
		final ImageRecord imageRecord, final ImageSampleModel sampleModel, final ImageColorModel colorModel)
	{
		this.directory = directory;
		this.data = data;
		this.fileRecord = fileRecord;
		this.imageRecord = imageRecord;
		this.sampleModel = sampleModel;
		this.colorModel = colorModel;
		this.width = Numbers.divInt(imageRecord.getWidth(), 2);
		this.height = Numbers.divInt(imageRecord.getHeight(), 2);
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
	public ImageSampleModel getSampleModel()
	{
		return sampleModel;
	}

	@Override
	public ImageColorModel getColorModel()
	{
		return colorModel;
	}

	/**
	 * @return null: the levels of an oif file carry no georeference.
	 */
	@Override
	public AffineTransform getGeoTransform()
	{
		return null;
	}

	@Override
	public ImageSampleRaster grab(final int x, final int y, final int w, final int h) throws Exception
	{
		final ImageSampleRaster source = sampleModel.createRaster(2*w, 2*h, colorModel);
		final RasterCursor sc = source.createCursor();
		sc.setPosition(0, 0);
		PixelReader.readRaster(directory, data, fileRecord, imageRecord, 2*x, 2*y, 2*w, 2*h, sampleModel, source, sc);
		final ImageSampleRaster target = sampleModel.createRaster(w, h, colorModel);
		final RasterCursor tc = target.createCursor();
		final SpecialSamples specials = colorModel.getSpecialSamples();
		final SampleValue sample = SampleValue.create(0.0);
		final SampleValue result = SampleValue.create(0.0);
		final int bands = sampleModel.getSamplesPerPixel();
		for (int j = 0; j < h; j++)
		{
			for (int i = 0; i < w; i++)
			{
				tc.setPosition(i, j);
				for (int b = 0; b < bands; b++)
				{
					double sum = 0;
					int count = 0;
					for (int k = 0; k < 4; k++)
					{
						source.getSample(sc.setPosition(2*i+(k & 1), 2*j+(k >> 1)), b, sample, specials);
						if (sample.isNormal())
						{
							sum += sample.getValue();
							count++;
						}
					}
					if (count > 0)
					{
						result.setValue(sum/count);
						target.setSample(tc, b, result, null);
					}
					else
					{
						// No normal sample: the first one, missing or background, is kept.
						source.getSample(sc.setPosition(2*i, 2*j), b, sample, specials);
						target.setSample(tc, b, sample, specials);
					}
				}
			}
		}
		source.close();
		return target;
	}

	@Override
	public BufferedImage asBufferedImage() throws Exception
	{
		final ImageSampleRaster raster = grab(0, 0, width, height);
		try
		{
			return BufferedImages.create(raster, true);
		}
		finally
		{
			raster.close();
		}
	}

	/**
	 * Closes the inputs of the previous level when flushed.
	 */
	@Override
	public void close(final boolean flush)
	{
		if (!flush)
			return;
		try
		{
			directory.close();
			data.close();
		}
		catch (Exception e)
		{
			Message.printError("ScaledNextLevelRaster", e, "Error while closing the previous level");
		}
	}
}
