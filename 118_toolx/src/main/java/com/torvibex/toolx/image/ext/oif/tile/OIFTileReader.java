/*
 * Serves a tiled image file as a TiledImageSet. Opening parses the file record, derives the sample
 * and color models from it, and builds one OIFTileImage per stored level, each holding a reference
 * back to this reader. The file record, both models and the ready state are shared by every later
 * call, so a file must be opened before any query or decode. Tile decoding walks a block of packed
 * tile records in step with the concatenated tile bytes and picks a JPEG, PNG, single-color, raw
 * or ZLIB loader per tile, turning 8-bit raw samples into RGB where needed.
 */
package com.torvibex.toolx.image.ext.oif.tile;

import com.torvibex.tool.Compressions;
import com.torvibex.tool.Numbers;
import com.torvibex.tool.image.ImageColorModel;
import com.torvibex.tool.image.ImageSampleModel;
import com.torvibex.tool.image.tile.TileData;
import com.torvibex.tool.image.tile.TiledImage;
import com.torvibex.tool.image.tile.TiledImageSet;
import com.torvibex.tool.image.util.ImageLoader;
import com.torvibex.tool.image.util.ImageLoaderJPG;
import com.torvibex.tool.image.util.ImageLoaderPNG;
import com.torvibex.tool.image.util.ImageLoaderRGB;
import com.torvibex.tool.image.util.ImageLoaderRaw;
import com.torvibex.tool.image.util.ImageLoaderSingleColor;
import com.torvibex.tool.message.Message;
import com.torvibex.toolx.image.ext.oif.model.FileBuffer;
import com.torvibex.toolx.image.ext.oif.model.FileRecord;
import com.torvibex.toolx.image.ext.oif.model.TileRecord;

import java.awt.Rectangle;
import java.awt.geom.Rectangle2D;

public final class OIFTileReader implements TiledImageSet
{
    // the file name
    private String fileName = null;
    // the opened file record
    private FileRecord fileRecord = null;
    /**
     * One entry per image record, index-aligned with the file's levels; both open methods fill it.
     */
    private OIFTileImage[] tiledImages = null;
    // the image sample model + colormodel
    private ImageSampleModel sampleModel = null;
    private ImageColorModel colorModel = null;
    // file ready state (0 = closed, 1 = ready)
    private int fileReadyState = 0;
    // parameters for transparent color
    private boolean transparentColorEnabled = false;
    private int transparentColor = 0;
    private int transparentColorMargin = 0;

    public OIFTileReader()
    {
    }

	/**
	 * Keeps the file record's sample model unchanged, without the band-count correction that
	 * openFileAsync applies. The ready state is set before the tiled images are built.
	 */
	public final void openFile(String fileName)
        throws Exception
	{
		this.fileName = fileName;
		this.fileRecord = FileRecord.openFile(this.fileName, "OMI");

        this.sampleModel = getFileRecord().getSampleModel();
        this.colorModel = getFileRecord().createColorModel(sampleModel);
        this.fileReadyState = 1;
		this.tiledImages = new OIFTileImage[getFileRecord().getImageRecordCount()];
		for (int i=0; i<tiledImages.length; i++)
			this.tiledImages[i] = new OIFTileImage(this, i);
	}

	/**
	 * Runs the whole open before returning this. The ready state drops to 0 first, so isFileReady
	 * is false while the record and the models are rebuilt.
	 */
	public final TiledImageSet openFileAsync(String fileName)
        throws Exception
	{
		this.fileName = fileName;
        this.fileReadyState = 0;

		// open the file record, then create the image sample model+color model
		Message.print("OIFTileReader", "Opening OMI file '"+this.fileName+"'");

		this.fileRecord = FileRecord.openFile(this.fileName, "OMI");
		// A null record is reported as a missing file.
		if (this.fileRecord == null)
			throw new RuntimeException("File not found.");

        {
            // check image sample model
            ImageSampleModel sm = getFileRecord().getSampleModel();
            int bitsPerSample = sm.getBitsPerSample();
            int bandCount = sm.getBandCount();
            // Corrects an 8-bit sample model whose band count disagrees with the record's bits per
            // pixel. Example: 1 band of 8 bits with 24 bits per pixel, as Version4 reports for
            // codec 3 or 6, becomes 3 bands.
            if ((bitsPerSample <= 8) && (bandCount*bitsPerSample != getFileRecord().getBitsPerPixel()) &&
                    (bitsPerSample == 8))
            {
                int bandCount2 = Numbers.divInt(getFileRecord().getBitsPerPixel(), bitsPerSample);
                // The product check accepts only totals that split evenly into 8-bit samples; e.g.
                // 20 bits per pixel leaves the model as it is.
                if (bandCount2*bitsPerSample == getFileRecord().getBitsPerPixel())
                {
                    Message.print("OIFTileReader", "Patching band count from "+bandCount+" to "+bandCount2+
                            " for image file '"+fileName+"'");
                    Message.print("OIFTileReader", "Bits-per-pixel is "+getFileRecord().getBitsPerPixel()+", bits-per-sample is "+bitsPerSample);
                    Message.print("OIFTileReader", "Original file sample model is "+sm);
                    // The rebuilt model keeps the original's planar configuration, data type and
                    // byte order.
                    sm = new ImageSampleModel(bandCount2, sm.getPlanarConfiguration(), sm.getSampleDataType(),
                            0, sm.isReverseByteOrder());
                }
            }
            this.sampleModel = sm;
        }

        // Built from the possibly patched sample model, so a corrected band count reaches the
        // color model too.
        this.colorModel = getFileRecord().createColorModel(this.sampleModel);
        this.fileReadyState = 1;
		Message.print("OIFTileReader", "Received file record of '"+this.fileName+"'");
        Message.print("OIFTileReader", "Image sample model is "+this.sampleModel);
        Message.print("OIFTileReader", "Image color model is "+this.colorModel);
        this.tiledImages = new OIFTileImage[getFileRecord().getImageRecordCount()];
        for (int i=0; i<tiledImages.length; i++)
            this.tiledImages[i] = new OIFTileImage(this, i);
        return this;
	}

	/**
	 * Clears only the name, record and ready state. Until the file is reopened, methods that go
	 * through getFileRecord, such as getVersion or getTiledImageCount, must not be called because
	 * the record is null.
	 */
	public final void closeFile()
        throws Exception
	{
		this.fileName = null;
        this.fileReadyState = 0;
		this.fileRecord = null;
	}

    final FileRecord getFileRecord()
    {
        return fileRecord;
    }

    public final String getFileName()
    {
        return fileName;
    }

    public final boolean isFileReady()
    {
        if (this.fileReadyState == 1)
            return true;
        return false;
    }

    public final int getVersion()
    {
        return getFileRecord().getVersion();
    }

	public final boolean isMultiResolution()
	{
		return getFileRecord().isMultiResolution();
	}

	public final int getSamplesPerPixel()
	{
		return getSampleModel().getSamplesPerPixel();
	}

	public final int getSampleDataType()
	{
		return getSampleModel().getSampleDataType();
	}

	public final ImageSampleModel getSampleModel()
	{
		return this.sampleModel;
	}

    public final ImageColorModel getColorModel()
    {
        return this.colorModel;
    }

	public final Double getRasterBackground()
	{
		return null;
	}

	/**
	 * A stored invalid sample of 0.0 means no missing value and yields null; any other value is
	 * returned boxed.
	 */
	public final Double getRasterMissingValue()
	{
		double v;

		v = getFileRecord().getRasterInvalid();
		if (v == 0.0)
			return null;
		return v;
	}

	/**
	 * Returns {min, max} from the file record, e.g. {0.0, 255.0}; equal values such as 0.0 and 0.0
	 * count as no range.
	 */
	public final double[] getMinMaxRasterSample()
	{
		double v1, v2;
		double[] dd;

		v1 = getFileRecord().getRasterMin();
		v2 = getFileRecord().getRasterMax();
		// no usable sample range
		if (v2 <= v1)
			return null;
		dd = new double[2];
		dd[0] = v1;
		dd[1] = v2;
		return dd;
	}

	public final boolean hasTransparentColor()
	{
		return this.transparentColorEnabled;
	}

	public final void setHasTransparentColor(boolean b)
	{
		this.transparentColorEnabled = b;
	}

    public final int getTransparentColor()
    {
        return this.transparentColor;
    }

	public final void setTransparentColor(int col)
	{
		this.transparentColor = col;
	}

    public final int getTransparentColorMargin()
    {
        return this.transparentColorMargin;
    }

	public final void setTransparentColorMargin(int margin)
	{
		this.transparentColorMargin = margin;
	}

	/**
	 * A negative index for a band named "Alpha", including the -1 passed as fallback, means there
	 * is no alpha channel.
	 */
	public final boolean hasAlphaChannel()
	{
		if (this.colorModel.getBandIndex("Alpha", -1) < 0)
			return false;
		return true;
	}

	public final String getCRS()
	{
		return null;
	}

	public final Rectangle2D getSpatialBounds()
	{
		return null;
	}

	public final int getTiledImageCount()
	{
		return getFileRecord().getImageRecordCount();
	}

	/**
	 * No bounds check: idx must be below getTiledImageCount().
	 */
	public final TiledImage getTiledImage(int idx)
	{
		return this.tiledImages[idx];
	}

	/**
	 * Every tile record of a file has the same length, so the result depends on neither the tile
	 * nor the offset.
	 */
	public final int getTileHeaderDataSize(TileData tsd, int descrOffset)
	{
		return TileRecord.getSize(getFileRecord());
	}

	/**
	 * Header data holds tile records back to back, so record number descrOffset starts at record
	 * size times descrOffset; e.g. 18-byte records and descrOffset 3 start at byte 54.
	 */
	public final int getTileDataSize(TileData tsd, int descrOffset)
	{
		FileBuffer buff;
        TileRecord tr;

		buff = new FileBuffer(tsd.getHeaderData(), TileRecord.getSize(getFileRecord())*descrOffset);
		tr = TileRecord.read(getFileRecord(), buff);
		return tr.getDataSize();
	}

	/**
	 * Only JPEG and PNG tiles map to a MIME type; raw, ZLIB, single-color and any other type give
	 * null.
	 */
	public final String getTileContentType(TileData tsd, int descrOffset)
	{
		FileBuffer buff;
		TileRecord tr;

		buff = new FileBuffer(tsd.getHeaderData(), TileRecord.getSize(getFileRecord())*descrOffset);
		tr = TileRecord.read(getFileRecord(), buff);
		if (tr.getCompressionType() == TileRecord.JPEG_CODEC_TYPE)
			return "image/jpeg";
		if (tr.getCompressionType() == TileRecord.PNG_CODEC_TYPE)
			return "image/png";
		return null;
	}

	/**
	 * Builds an RGB loader for raw 8-bit samples with 3, 4 or 1 bands; the tile sits in tileData
	 * at off1 with length siz1, and r gives its pixel size and position. Any other format is
	 * logged and null is returned, which leaves a null entry in the caller's loader array.
	 */
	static private ImageLoader createImageLoader(byte[] tileData, int off1, int siz1,
                                                 Rectangle r,
												 ImageSampleModel sampleModel,
                                                 ImageColorModel colorModel)
	{
		int tileWidth, tileHeight;

		ImageLoader il;
        byte[] tmp1;

		tileWidth = r.width;
		tileHeight = r.height;

        int bps = sampleModel.getBitsPerSample();
        int bc = sampleModel.getBandCount();

        // Three 8-bit bands are handed on without copying, so the loader reads tileData at the
        // caller's offset.
        if ((bps == 8) && (bc == 3))
        {
            // the data is already RGB
            tmp1 = tileData;
        }
        else if ((bps == 8) && (bc == 4))
        {
            // convert to RGB, skipping the first sample of each pixel
            int b, c, d, ofs1, ofs2;

            // Source pixels are read from off1 on, tileWidth*tileHeight of them, and the output is
            // packed at 3 bytes per pixel.
            ofs1 = off1;
            tmp1 = new byte[tileWidth*3*tileHeight];
            ofs2 = 0;
            for (int y=0; y<tileHeight; y++)
            {
                for (int x=0; x<tileWidth; x++)
                {
                    // The first sample is read only to step past it; pixel bytes a, b, c, d become
                    // b, c, d.
                    Numbers.getArrayByteAsInt(tileData, ofs1++);
                    b = Numbers.getArrayByteAsInt(tileData, ofs1++);
                    c = Numbers.getArrayByteAsInt(tileData, ofs1++);
                    d = Numbers.getArrayByteAsInt(tileData, ofs1++);
                    Numbers.setArrayByteAsInt(tmp1, ofs2++, b);
                    Numbers.setArrayByteAsInt(tmp1, ofs2++, c);
                    Numbers.setArrayByteAsInt(tmp1, ofs2++, d);
                }
            }
        }
        else if ((bps == 8) && (bc == 1))
        {
            // convert to RGB, as gray or through the color table
            int i1, i2, ofs1, ofs2;
            int[] colorTable;

            colorTable = colorModel.getColorTable();
            if (colorTable != null)
            {
                // An empty table is treated like no table, so pixels fall back to gray.
                if (colorTable.length == 0)
                    colorTable = null;
            }
            ofs1 = off1;
            tmp1 = new byte[tileWidth*3*tileHeight];
            ofs2 = 0;
            for (int y=0; y<tileHeight; y++)
            {
                for (int x=0; x<tileWidth; x++)
                {
                    i1 = Numbers.getArrayByteAsInt(tileData, ofs1++);
                    if (colorTable == null)
                    {
                        // Gray: the sample goes to all three channels, e.g. 0x80 gives 0x80, 0x80,
                        // 0x80.
                        Numbers.setArrayByteAsInt(tmp1, ofs2++, i1);
                        Numbers.setArrayByteAsInt(tmp1, ofs2++, i1);
                        Numbers.setArrayByteAsInt(tmp1, ofs2++, i1);
                    }
                    else
                    {
                        // Indexes outside the table give black. Otherwise bits 16-23 of the entry
                        // come first, then 8-15, then 0-7: entry 0x112233 yields 0x11, 0x22, 0x33.
                        i2 = 0;
                        if ((i1 >= 0) && (i1 < colorTable.length))
                            i2 = colorTable[i1];
                        Numbers.setArrayByteAsInt(tmp1, ofs2++, (i2>>16)&0xFF);
                        Numbers.setArrayByteAsInt(tmp1, ofs2++, (i2>>8)&0xFF);
                        Numbers.setArrayByteAsInt(tmp1, ofs2++, (i2)&0xFF);
                    }
                }
            }
        }
        else
        {
            Message.printError("OIFTileReader", null,
                               "Invalid raw sample format, bandCount is "+sampleModel.getBandCount()+
                                       ", bitsPerSample is "+sampleModel.getBitsPerSample());
            tmp1 = null;
        }
		if (tmp1 == null)
		{
			il = null;
		}
		else
		{
			// The pass-through case keeps the caller's offset and size; a converted buffer starts
			// at 0 and spans the whole array.
			if (tmp1 == tileData)
				il = new ImageLoaderRGB(tileData, off1, siz1, r.width, r.height, r);
			else
                il = new ImageLoaderRGB(tmp1, 0, tmp1.length, r.width, r.height, r);
		}
		return il;
	}

    /**
     * Builds loaders for numberOfTiles tiles starting at index firstTileNumber within block tsd.
     * Its header data holds one tile record per tile, and its tile data holds the tiles' bytes
     * back to back in the same order. Entry k of the result belongs to tile firstTileNumber + k.
     */
    public final ImageLoader[] decodeTileData(int level,
                                              int levelSizeX, int levelSizeY,
                                              int tileWidth, int tileHeight,
                                              TileData tsd,
                                              int firstTileNumber, int numberOfTiles)
	{
        ImageLoader[] ilArray;
        FileBuffer buff;
        TileRecord tr;
        int tileOffset;
        int tileX, tileY, numbTX;
        Rectangle r;
        int i1, siz1, off1;

        ilArray = new ImageLoader[numberOfTiles];

        TileRecord.getSize(getFileRecord());

        buff = new FileBuffer(tsd.getHeaderData(), 0);
        tileOffset = 0;
        tr = new TileRecord(0, 0, 0, 0);
        // tileX and tileY begin at the coordinates of tsd's first tile and advance in row-major
        // order, wrapping after numbTX columns as computed by countGroupsInt, so they stay in step
        // with the record being read.
        tileX = tsd.getTileX();
        tileY = tsd.getTileY();
        numbTX = Numbers.countGroupsInt(levelSizeX, tileWidth);
        // Records before firstTileNumber are still read, because each tile's byte offset is the
        // sum of all earlier sizes. Example: sizes 100, 250 and 80 with firstTileNumber 2 place
        // tile 2 at offset 350.
        for (int tileIt=0; tileIt<firstTileNumber+numberOfTiles; tileIt++)
        {
            // One TileRecord object is refilled on every pass instead of allocating one per tile.
            TileRecord.readInto(getFileRecord(), buff, tr);

            // uncompress the data
            off1 = tileOffset;
            siz1 = tr.getDataSize();
            tileOffset += siz1;

            if (tileIt >= firstTileNumber)
            {
                r = TileData.getImageTileBounds(levelSizeX, levelSizeY, tileWidth, tileHeight, tileX, tileY);

                if (tr.getCompressionType() == TileRecord.JPEG_CODEC_TYPE)
                {
                    ilArray[tileIt-firstTileNumber] = new ImageLoaderJPG(tsd.getTileData(), off1, siz1, r, null);
                }
                else if (tr.getCompressionType() == TileRecord.PNG_CODEC_TYPE)
                {
                    ilArray[tileIt-firstTileNumber] = new ImageLoaderPNG(tsd.getTileData(), off1, siz1, r, null);
                }
                else if (tr.getCompressionType() == TileRecord.SINGLE_COLOR_TYPE)
                {
                    // A single-color tile has no pixel bytes; its color comes from the compression
                    // info, narrowed to int.
                    i1 = Numbers.longToInt(tr.getCompressionInfo());
                    ilArray[tileIt-firstTileNumber] = new ImageLoaderSingleColor(i1, r.width, r.height, r);
                }
                else if (tr.getCompressionType() == TileRecord.RAW_CODEC_TYPE)
                {
                    // Single-band samples wider than 8 bits go to ImageLoaderRaw; all others go
                    // through the RGB conversion in createImageLoader, which may return null.
                    if ((getSamplesPerPixel() == 1) && (sampleModel.getBitsPerSample() > 8))
                        ilArray[tileIt-firstTileNumber] = new ImageLoaderRaw(tsd.getTileData(),
                                                                             off1, siz1,
                                                                             r.width, r.height, r);
                    else
                        ilArray[tileIt-firstTileNumber] = createImageLoader(tsd.getTileData(), off1, siz1,
                                                                            r, this.sampleModel, this.colorModel);
                }
                else if (tr.getCompressionType() == TileRecord.ZLIB_CODEC_TYPE)
                {
                    byte[] tmp2;

                    try
                    {
                        // The decompressed buffer replaces the slice, so the loaders below get
                        // offset 0 and its full length.
                        tmp2 = Compressions.decodeZLIB(tsd.getTileData(), off1, siz1);
                    }
                    catch (Exception ex)
                    {
                        // A decode failure ends the whole call with an unchecked exception
                        // carrying the cause, and no loaders are returned.
                        throw new RuntimeException("OIFTileReader : Error while decoding ZLIB tile data", ex);
                    }
                    if ((getSamplesPerPixel() == 1) && (sampleModel.getBitsPerSample() > 8))
                        ilArray[tileIt-firstTileNumber] = new ImageLoaderRaw(tmp2, 0, tmp2.length,
                                                                             r.width, r.height, r);
                    else
                        ilArray[tileIt-firstTileNumber] = createImageLoader(tmp2, 0, tmp2.length,
                                                                            r, this.sampleModel, this.colorModel);
                }
                else
                    throw new RuntimeException("OIFTileReader : Compression type "+tr.getCompressionType()+" not yet implemented");
            }
            tileX++;
            // Wraps to the next row; e.g. with 4 columns, tile (3, 0) is followed by (0, 1).
            if (tileX == numbTX)
            {
                tileY++;
                tileX = 0;
            }
        }

        return ilArray;
	}
}
