/*
 * Holds the point, tile and block counts of one level and converts them to and from a 16-byte
 * big-endian record. parse reads the fields in the same order that write emits them.
 */
package com.torvibex.orbitx.pointcloud.format.opc.file3;

import java.io.DataOutputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;

/**
 * The 'L.directory' part of a level: its point, tile and block counts.
 */
final class DirectoryRecord
{	static final int SIZE = 16;

	private long pointCount;
	private int tileCount;
	private int blockCount;

	DirectoryRecord(long pointCount,int tileCount,int blockCount)
	{ this.pointCount = pointCount;
	  this.tileCount  = tileCount;
	  this.blockCount = blockCount;
	}

	static DirectoryRecord parse(byte[] data)
	{ if (data.length!=SIZE) { throw new RuntimeException("DirectoryRecord : Invalid directory record size "+data.length); }
	  ByteBuffer b = ByteBuffer.wrap(data);
	  // ByteBuffer reads big-endian by default, as DataOutputStream writes. Java evaluates
	  // arguments left to right, so the 8+4+4 bytes return as pointCount, tileCount, blockCount.
	  return new DirectoryRecord(b.getLong(),b.getInt(),b.getInt());
	}

	final void write(OutputStream output) throws Exception
	{ DataOutputStream d = new DataOutputStream(output);
	  d.writeLong(this.pointCount);
	  d.writeInt(this.tileCount);
	  d.writeInt(this.blockCount);
	  d.flush();
	}

	final long getPointCount() { return this.pointCount; }
	final int getTileCount()   { return this.tileCount; }
	final int getBlockCount()  { return this.blockCount; }
}
