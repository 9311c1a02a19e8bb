package com.torvibex.orbitx.pointcloud.format.las.file;

import com.torvibex.orbit.core.coordinate.system.CRS;
import com.torvibex.orbit.core.object.spatial.SpatialBounds;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

/**
 * The public header block of a LAS file (versions 1.0 to 1.4) with the EPSG code found in its
 * GeoTIFF key directory record.
 */
public final class HeaderRecord
{	/** The size of the header of LAS 1.2. */
	static final int SIZE_12 = 227;

	int versionMajor;
	int versionMinor;
	String generatingSoftware;
	int headerSize;
	long pointDataOffset;
	long vlrCount;
	int pointFormat;
	int pointRecordLength;
	long pointCount;
	double xScale, yScale, zScale;
	double xOffset, yOffset, zOffset;
	double minX, minY, minZ, maxX, maxY, maxZ;
	int epsg;

	/**
	 * Parses the header block (the first bytes of the file, at least its header size).
	 */
	static HeaderRecord parse(byte[] data,String path)
	{ ByteBuffer b = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
	  if (data.length<SIZE_12||!new String(data,0,4,StandardCharsets.US_ASCII).equals("LASF")) { throw new RuntimeException("HeaderRecord : '"+path+"' is no LAS file"); }
	  HeaderRecord h = new HeaderRecord();
	  h.versionMajor = data[24]&0xFF;
	  h.versionMinor = data[25]&0xFF;
	  h.generatingSoftware = new String(data,58,32,StandardCharsets.US_ASCII).trim().replace("\0","");
	  h.headerSize = b.getShort(94)&0xFFFF;
	  h.pointDataOffset = b.getInt(96)&0xFFFFFFFFL;
	  h.vlrCount = b.getInt(100)&0xFFFFFFFFL;
	  // Compressed (LAZ) files flag the format with bit 7.
	  h.pointFormat = data[104]&0x3F;
	  h.pointRecordLength = b.getShort(105)&0xFFFF;
	  h.pointCount = b.getInt(107)&0xFFFFFFFFL;
	  h.xScale = b.getDouble(131); h.yScale = b.getDouble(139); h.zScale = b.getDouble(147);
	  h.xOffset = b.getDouble(155); h.yOffset = b.getDouble(163); h.zOffset = b.getDouble(171);
	  h.maxX = b.getDouble(179); h.minX = b.getDouble(187);
	  h.maxY = b.getDouble(195); h.minY = b.getDouble(203);
	  h.maxZ = b.getDouble(211); h.minZ = b.getDouble(219);
	  // LAS 1.4 keeps a 64-bit count, used when the legacy count is 0.
	  if (h.versionMinor>=4&&h.headerSize>=255&&data.length>=255&&h.pointCount==0) { h.pointCount = b.getLong(247); }
	  if (h.pointRecordLength<PointRecordFormat.getDefaultRecordSize(h.pointFormat)) { throw new RuntimeException("HeaderRecord : Record length "+h.pointRecordLength+" too short for format "+h.pointFormat+" in '"+path+"'"); }
	  return h;
	}

	/**
	 * Takes the EPSG code of the GeoTIFF key directory (projected, else geographic).
	 */
	void parseGeoKeys(byte[] keys)
	{ ByteBuffer b = ByteBuffer.wrap(keys).order(ByteOrder.LITTLE_ENDIAN);
	  int count = b.getShort(6)&0xFFFF;
	  int projected = 0, geographic = 0;
	  for (int i=0;i<count&&8+8*i+8<=keys.length;i+=1)
	  { int key = b.getShort(8+8*i)&0xFFFF;
	    int location = b.getShort(10+8*i)&0xFFFF;
	    int value = b.getShort(14+8*i)&0xFFFF;
	    if (location!=0) { continue; }
	    if (key==3072) { projected = value; }
	    if (key==2048) { geographic = value; }
	  }
	  this.epsg = (projected!=0&&projected!=32767?projected:(geographic!=32767?geographic:0));
	}

	/** The CRS of the file (by its EPSG code), or null. */
	public final CRS getFileCRS()
	{ return (this.epsg==0?null:CRS.findCRS(""+this.epsg));
	}

	/** The header bounds. */
	public final SpatialBounds getBounds()
	{ return SpatialBounds.fromXYZ(this.minX,this.minY,this.minZ,this.maxX,this.maxY,this.maxZ);
	}

	public final long getPointCount()
	{ return this.pointCount;
	}

	public final int getPointFormat()
	{ return this.pointFormat;
	}

	public final String toString()
	{ return "LAS "+this.versionMajor+"."+this.versionMinor+" format "+this.pointFormat+" ("+this.pointCount+" points, scale "+this.xScale+", offset "+this.xOffset+","+this.yOffset+","+this.zOffset+")";
	}
}
