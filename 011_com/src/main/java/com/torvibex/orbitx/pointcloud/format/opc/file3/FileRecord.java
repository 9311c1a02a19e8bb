/*
 * Encodes and decodes the fixed-size file record of an OPC3 container. toBytes writes a version
 * int, four header ints, the cell size, the creation time, a length-prefixed UTF-8 CRS code and
 * zero padding. parse reads them back in that order and rejects any version other than 3. read
 * checks the part size before parsing. withCRS gives a copy that differs only in the CRS, so a
 * record of the same length can replace the old one.
 */
package com.torvibex.orbitx.pointcloud.format.opc.file3;

import com.torvibex.orbitx.pointcloud.format.opc.util.FileAccess;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

/**
 * The 'file' part of an OPC3 container: flags (license bits), CRS code, number of levels and of
 * embedded attributes, block size in tiles, level 0 cell size and creation time. The CRS field has
 * a fixed length, so the record can be rewritten in place with another CRS.
 */
final class FileRecord
{	static final int VERSION = 3;
	static final int CRS_BYTES = 256;
	/**
	 * Five ints (version, flags, levels, attributes, block tiles), a double, a long, a short
	 * length and 256 CRS bytes: 20+8+8+2+256 = 294 bytes, whatever the CRS length.
	 */
	static final int SIZE = 5*4+8+8+2+CRS_BYTES;

	private int flags;
	private String crs;
	private int levelCount;
	private int attributeCount;
	private int blockTileCount;
	private double cellSize;
	private long creationTime;

	FileRecord(int flags,String crs,int levelCount,int attributeCount,int blockTileCount,double cellSize,long creationTime)
	{ this.flags          = flags;
	  this.crs            = crs;
	  this.levelCount     = levelCount;
	  this.attributeCount = attributeCount;
	  this.blockTileCount = blockTileCount;
	  this.cellSize       = cellSize;
	  this.creationTime   = creationTime;
	}

	/**
	 * Reads the record from its part.
	 */
	static FileRecord read(FileAccess access,long offset,long size) throws Exception
	{ if (size!=SIZE) { throw new RuntimeException("FileRecord : Invalid file record size "+size+" in '"+access.getFileName()+"'"); }
	  return parse(access.read(offset,SIZE));
	}

	static FileRecord parse(byte[] data)
	{ ByteBuffer b = ByteBuffer.wrap(data);
	  int version = b.getInt();
	  if (version!=VERSION) { throw new RuntimeException("FileRecord : Unsupported OPC version "+version); }
	  int flags = b.getInt();
	  int levelCount = b.getInt();
	  int attributeCount = b.getInt();
	  int blockTileCount = b.getInt();
	  double cellSize = b.getDouble();
	  long creationTime = b.getLong();
	  // The short holds the number of CRS bytes in use; the zero padding after them is left
	  // unread.
	  byte[] crs = new byte[b.getShort()];
	  b.get(crs);
	  String crsCode = new String(crs,StandardCharsets.UTF_8);
	  // An empty CRS field maps back to null, because toBytes writes a null CRS as zero bytes.
	  return new FileRecord(flags,(crsCode.length()==0?null:crsCode),levelCount,attributeCount,blockTileCount,cellSize,creationTime);
	}

	final void write(OutputStream output) throws Exception
	{ output.write(this.toBytes());
	}

	final byte[] toBytes() throws Exception
	{ byte[] crsBytes = (this.crs==null?new byte[0]:this.crs.getBytes(StandardCharsets.UTF_8));
	  // The limit counts UTF-8 bytes, not characters, so a code with multi-byte characters reaches
	  // it sooner.
	  if (crsBytes.length>CRS_BYTES) { throw new RuntimeException("FileRecord : CRS code '"+this.crs+"' is too long"); }
	  ByteArrayOutputStream bytes = new ByteArrayOutputStream(SIZE);
	  DataOutputStream d = new DataOutputStream(bytes);
	  d.writeInt(VERSION);
	  d.writeInt(this.flags);
	  d.writeInt(this.levelCount);
	  d.writeInt(this.attributeCount);
	  d.writeInt(this.blockTileCount);
	  d.writeDouble(this.cellSize);
	  d.writeLong(this.creationTime);
	  d.writeShort(crsBytes.length);
	  d.write(crsBytes);
	  // Zero padding keeps every record at exactly SIZE bytes: a 9-byte code gets 247 padding
	  // bytes.
	  d.write(new byte[CRS_BYTES-crsBytes.length]);
	  d.flush();
	  return bytes.toByteArray();
	}

	/** The same record with another CRS code (null for none). */
	final FileRecord withCRS(String crs)
	{ return new FileRecord(this.flags,crs,this.levelCount,this.attributeCount,this.blockTileCount,this.cellSize,this.creationTime);
	}

	final int getFlags()          { return this.flags; }
	final String getCRS()         { return this.crs; }
	final int getLevelCount()     { return this.levelCount; }
	final int getAttributeCount() { return this.attributeCount; }
	final int getBlockTileCount() { return this.blockTileCount; }
	final double getCellSize()    { return this.cellSize; }
	final long getCreationTime()  { return this.creationTime; }
}
