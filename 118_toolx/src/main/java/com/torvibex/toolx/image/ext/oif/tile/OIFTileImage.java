package com.torvibex.toolx.image.ext.oif.tile;

import com.torvibex.tool.Numbers;
import com.torvibex.tool.image.sample.SampleValue;
import com.torvibex.tool.image.tile.TileData;
import com.torvibex.tool.image.tile.TiledImage;
import com.torvibex.tool.io.FileSystem;
import com.torvibex.tool.promise.APromise;
import com.torvibex.toolx.image.ext.oif.model.FileBuffer;
import com.torvibex.toolx.image.ext.oif.model.FileRecord;
import com.torvibex.toolx.image.ext.oif.model.ImageRecord;
import com.torvibex.toolx.image.ext.oif.model.TileRecord;

import java.io.ByteArrayOutputStream;

/**
 * One level (image record) of an OMI file as a tiled image: tile data is the raw tile records
 * and the tile contents back to back, for {@link OIFTileReader} to decode.
 */
final class OIFTileImage extends TiledImage
{
    private final OIFTileReader reader;

    /**
     * @param reader the reader of the file.
     * @param index the index of the level.
     */
    OIFTileImage(OIFTileReader reader, int index)
    {
        super(index, record(reader, index).getWidth(), record(reader, index).getHeight(),
              record(reader, index).getTileWidth(), record(reader, index).getTileHeight(), null);
        this.reader = reader;
    }

    private static ImageRecord record(OIFTileReader reader, int index)
    {
        return reader.getFileRecord().getImageRecord(index);
    }

    /**
     * Reads the records and contents of tiles that follow each other in row order. Contents that
     * lie back to back in the file are read at once.
     */
    @Override
    public APromise<TileData> readTileDataAsync(int tileX, int tileY, int tileCount)
    {
        try
        {
            FileRecord fileRecord = reader.getFileRecord();
            ImageRecord imageRecord = fileRecord.getImageRecord(getImageIndex());
            String fileName = reader.getFileName();
            int size = TileRecord.getSize(fileRecord);
            long first = (long)tileY*imageRecord.getTileCountX()+tileX;
            byte[] header = FileSystem.readFilePart(fileName, imageRecord.getTileDirectoryLocation()+first*size,
                                                    size*tileCount);
            FileBuffer buffer = new FileBuffer(header, 0);
            TileRecord tr = new TileRecord(0, 0, 0, 0);
            ByteArrayOutputStream data = new ByteArrayOutputStream();
            long runStart = 0;
            long runEnd = 0;
            for (int i = 0; i < tileCount; i++)
            {
                TileRecord.readInto(fileRecord, buffer, tr);
                if (tr.getDataSize() == 0)
                    continue;
                if (runEnd > runStart && tr.getDataLocation() != runEnd)
                {
                    data.write(FileSystem.readFilePart(fileName, runStart, Numbers.longToInt(runEnd-runStart)));
                    runEnd = runStart;
                }
                if (runEnd == runStart)
                    runStart = tr.getDataLocation();
                runEnd = tr.getDataLocation()+tr.getDataSize();
            }
            if (runEnd > runStart)
                data.write(FileSystem.readFilePart(fileName, runStart, Numbers.longToInt(runEnd-runStart)));
            return APromise.promise(new TileData(tileX, tileY, header, data.toByteArray()));
        }
        catch (Exception e)
        {
            APromise<TileData> failed = new APromise<TileData>();
            failed.reject(e);
            return failed;
        }
    }

    /**
     * Gets the sample range a tile record tells: the heights of an RGB-encoded tile, or the
     * value of a uniform raster tile.
     */
    @Override
    public SampleValue[] getMinMaxRasterSample(TileData data, int tileIndex)
    {
        FileRecord fileRecord = reader.getFileRecord();
        int size = TileRecord.getSize(fileRecord);
        TileRecord tr = TileRecord.read(fileRecord, new FileBuffer(data.getHeaderData(), size*tileIndex));
        if (((fileRecord.getFlags()&FileRecord.FLAG_ENCODE_HEIGHT_AS_RGB) != 0)
                && (tr.getCompressionType() == TileRecord.PNG_CODEC_TYPE) && (tr.getCompressionInfo() != 0L))
        {
            float[] minMax = TileRecord.decodeRGBRasterMinMaxInfo(tr.getCompressionInfo());
            return new SampleValue[] {SampleValue.create(minMax[0]), SampleValue.create(minMax[1])};
        }
        if (fileRecord.isTypeRaster() && (tr.getCompressionType() == TileRecord.SINGLE_COLOR_TYPE))
        {
            double value = Double.longBitsToDouble(tr.getCompressionInfo());
            return new SampleValue[] {SampleValue.create(value), SampleValue.create(value)};
        }
        return null;
    }
}
