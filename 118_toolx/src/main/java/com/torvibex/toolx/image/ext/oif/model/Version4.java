/*
 * Reads and writes the version 4 layout of the file header and of the per-tile records.
 * readFileRecord parses a fixed 84-byte block followed by one 96-byte block per resolution level,
 * each opening with a marker constant, into a FileRecord and its ImageRecord array.
 * writeFileRecord emits the same fields in the same order, with zeros in the slots the reader
 * skips. Tile records are packed with a variable length that depends on the file's single codec
 * and its flag bits, so getTileRecordSize, fillTileRecord and writeTileRecord must agree field by
 * field.
 */
package com.torvibex.toolx.image.ext.oif.model;

import com.torvibex.tool.image.ImageSampleModel;
import com.torvibex.tool.message.Message;

import java.io.OutputStream;

final class Version4
{
    /**
     * Blocks instantiation, since every member here is static.
     */
    private Version4()
    {
    }

    /**
     * Tests bit 0x0002 of the file flags; e.g. flags 0x0003 give true and 0x0001 give false. Here
     * it only feeds the log line in readFileRecord, while tile-record sizing asks
     * FileRecord.hasCompressionInfo instead.
     */
    public static boolean hasCompressionInfo(FileRecord r)
    {
        if ((r.getFlags()&0x0002) != 0)
            return true;
        return false;
    }

    /**
     * Byte length of the serialized header: 92 - 8 = 84 bytes of file fields plus 96 per image
     * record, matching what writeFileRecord emits. Example: 3 levels give 84 + 288 = 372.
     */
    static int getHeaderSize(FileRecord r)
    {
        int n = 92;
        n -= 8;
        n += (r.getImageRecordCount()*96);
        return n;
    }

    /**
     * Loads size bytes at offset, checks the file marker, then reads fields strictly in on-disk
     * order. The reads whose results are dropped, after the license type and inside each image
     * record, only move the buffer past fields that are not kept. Throws RuntimeException on a
     * wrong marker or on an image count that cannot fit.
     */
    static FileRecord readFileRecord(String fileName, long fileSize, int version, long offset,
                                     int size)
        throws Exception
    {
        FileBuffer b;
        int i;

        b = FileBuffer.readFromFile(fileName, offset, size);
        i = b.readInt();
        if (i != 875582022)
            throw new RuntimeException("Version4 : Invalid file record marker");
        FileRecord r;
        int imageCount;
        ImageRecord[] records;

        r = new FileRecord(fileSize, version);
        r.setSampleDataType(b.readInt());
        r.setSamplesPerPixel(b.readInt());
        r.setSingleCodec(b.readInt());
        r.setFlags(b.readInt());
        r.setRasterInvalid(b.readDouble());
        r.setRasterMin(b.readDouble());
        r.setRasterMax(b.readDouble());
        r.setRasterOffset(b.readDouble());
        r.setLicenseType(b.readInt());
        b.readInt();
        b.readInt();
        b.readDouble();
        b.readDouble();
        imageCount = b.readInt();
        // Rejects negative counts and counts whose 96-byte records would overrun what is left of
        // size after the 84-byte file block; the long arithmetic keeps a huge count from
        // overflowing. Example: size 372 leaves 288 bytes, so 3 records pass and 4 (384 bytes)
        // fail.
        if ((imageCount < 0) || ((long)imageCount*96L > (long)size-84L))
            throw new RuntimeException("Version4 : Invalid image record count "+imageCount);
        records = new ImageRecord[imageCount];
        for (int n = 0; n < imageCount; n++)
        {
            i = b.readInt();
            if (i != 875582025)
                throw new RuntimeException("Version4 : Invalid image record marker");
            int w = b.readInt(); // width
            int j = b.readInt(); // height
            int tw = b.readInt(); // tile-width
            int th = b.readInt(); // tile-height
            double offsetX = b.readDouble(); // offset-X
            double offsetY = b.readDouble(); // offset-Y
            double levelW = b.readDouble(); // level width
            double levelH = b.readDouble(); // level height
            long tileDirLoc = b.readLong(); // tile directory location
            int tileDirSize = b.readInt(); // tile directory size
            long tileDataLoc = b.readLong(); // tile data location
            b.readInt();
            b.readInt();
            b.readDouble();
            b.readDouble();
            records[n] = new ImageRecord(w, j, tw, th, offsetX, offsetY, levelW, levelH,
                                         tileDirLoc, tileDirSize, tileDataLoc);
        }
        r.setImageRecords(records);
        // Bits per pixel is samples per pixel times bits per sample, but codec 3 or 6 forces 24
        // whatever the sample model says; e.g. 1 sample of 8 bits under codec 3 still reports 24.
        i = r.getSamplesPerPixel()* ImageSampleModel.getBitsPerSampleDataType(r.getSampleDataType());
        if (r.getSingleCodec() == 3)
            i = 3*8;
        if (r.getSingleCodec() == 6)
            i = 3*8;
        r.setBitsPerPixel(i);
        Message.print("Version4", "Opened OMI4 with "+imageCount+" levels, size "+records[0].getWidth()+
                              "x"+records[0].getHeight());
        Message.print("Version4", "Sample datatype is: "+ImageSampleModel.getSampleTypeDescription(r.
            getSampleDataType())+"["+r.getSamplesPerPixel()+"] "+
                              "("+i+" bpp)");
        Message.print("Version4", "Single codec? "+r.getSingleCodec()+" (compression info: "+
                              hasCompressionInfo(r)+")");
        Message.print("Version4", "Raster invalid sample is "+r.getRasterInvalid());
        Message.print("Version4", "Raster sample range is "+r.getRasterMin()+" to "+r.getRasterMax()+
                              ", offset "+r.getRasterOffset());
        return r;
    }

    /**
     * Writes the header in exactly the order readFileRecord expects, with zeros in the skipped
     * slots. It returns the size from getHeaderSize rather than counting the bytes written.
     */
    static int writeFileRecord(FileRecord r, OutputStream os)
        throws Exception
    {
        int siz = 0;

        FileBuffer.writeInt(os, 875582022);
        FileBuffer.writeInt(os, r.getSampleDataType());
        FileBuffer.writeInt(os, r.getSamplesPerPixel());
        FileBuffer.writeInt(os, r.getSingleCodec());
        FileBuffer.writeInt(os, r.getFlags());
        FileBuffer.writeDouble(os, r.getRasterInvalid());
        FileBuffer.writeDouble(os, r.getRasterMin());
        FileBuffer.writeDouble(os, r.getRasterMax());
        FileBuffer.writeDouble(os, r.getRasterOffset());
        FileBuffer.writeInt(os, r.getLicenseType());
        FileBuffer.writeInt(os, 0);
        FileBuffer.writeInt(os, 0);
        FileBuffer.writeDouble(os, 0.0);
        FileBuffer.writeDouble(os, 0.0);
        FileBuffer.writeInt(os, r.getImageRecordCount());
        for (int i = 0; i<r.getImageRecordCount(); i++)
        {
            ImageRecord ir = r.getImageRecord(i);
            FileBuffer.writeInt(os, 875582025);
            FileBuffer.writeInt(os, ir.getWidth());
            FileBuffer.writeInt(os, ir.getHeight());
            FileBuffer.writeInt(os, ir.getTileWidth());
            FileBuffer.writeInt(os, ir.getTileHeight());
            FileBuffer.writeDouble(os, ir.getOffsetX());
            FileBuffer.writeDouble(os, ir.getOffsetY());
            FileBuffer.writeDouble(os, ir.getLevelWidth());
            FileBuffer.writeDouble(os, ir.getLevelHeight());
            FileBuffer.writeLong(os, ir.getTileDirectoryLocation());
            FileBuffer.writeInt(os, ir.getTileDirectoryRecordSize());
            FileBuffer.writeLong(os, ir.getTileDataLocation());
            FileBuffer.writeInt(os, 0);
            FileBuffer.writeInt(os, 0);
            FileBuffer.writeDouble(os, 0.0);
            FileBuffer.writeDouble(os, 0.0);
        }
        siz += getHeaderSize(r);
        return siz;
    }

    static int getUnusedSize()
    {
        return 0;
    }

    static ImageRecord getEmptyImageRecord()
    {
        return null;
    }

    static int getZeroCount()
        throws Exception
    {
        return 0;
    }

    /**
     * Size of one packed tile record: 6 bytes of data location plus 3 of data size, 1 more for a
     * per-tile codec byte when the file has no single codec (0), and 8 more when compression info
     * is present. Example: codec 0 with compression info gives 9 + 1 + 8 = 18 bytes.
     */
    static int getTileRecordSize(FileRecord r)
    {
        int a = 6+3;
        if (r.getSingleCodec() == 0)
            a += 1;
        if (r.hasCompressionInfo() == true)
            a += 8;
        return a;
    }

    /**
     * Reads into a fresh record; a caller decoding many tiles can refill one record through
     * fillTileRecord instead.
     */
    static TileRecord readTileRecord(FileRecord r, FileBuffer b)
    {
        return fillTileRecord(r, b, new TileRecord(0, 0, 0, 0));
    }

    /**
     * Reads the fields in the same order, and under the same conditions, that writeTileRecord
     * writes them and getTileRecordSize counts them, then stores them into tr and returns tr.
     */
    static TileRecord fillTileRecord(FileRecord r, FileBuffer b, TileRecord tr) {
        // read a tile record
        long dataLoc = b.readLongN(6);
        int dataSiz = b.readInt3();
        int typ;

        // without a single codec for the file, the compression type is stored per tile
        if (r.getSingleCodec() == 0)
            typ = b.readByte();
        else
            typ = r.getSingleCodec();

        // read compression info
        long compInfo = 0;
        // Compression info stays 0 when the file carries none.
        if (r.hasCompressionInfo() == true)
            compInfo = b.readLong();
        tr.setDataLocation(dataLoc);
        tr.setDataSize(dataSiz);
        tr.setCompressionType(typ);
        tr.setCompressionInfo(compInfo);
        return tr;
    }

    /**
     * Mirrors fillTileRecord. The codec byte is written only when the file has no single codec, so
     * a per-tile type set on b is not stored otherwise. Returns the computed record size, not a
     * count of bytes written.
     */
    static int writeTileRecord(FileRecord r, TileRecord b, OutputStream os)
        throws Exception
    {
        int siz = 0;

        FileBuffer.writeLongN(os, b.getDataLocation(), 6);
        FileBuffer.writeInt3(os, b.getDataSize());
        if (r.getSingleCodec() == 0)
            FileBuffer.writeByte(os, b.getCompressionType());
        if (r.hasCompressionInfo() == true)
            FileBuffer.writeLong(os, b.getCompressionInfo());
        siz += getTileRecordSize(r);
        return siz;
    }
}
