/*
 * Opens an uncompressed LAS file and serves the point ranges that the TiledFileReader base asks
 * for. The constructor parses the header block through HeaderRecord, checks that the file is long
 * enough for all records, then walks the variable length records to set the EPSG code. readPoints
 * decodes fixed-length records from one block read and turns the stored integers into coordinates
 * and attributes. Points outside the header bounds are counted across calls and reported by close.
 */
package com.torvibex.orbitx.pointcloud.format.las.file;

import com.torvibex.orbit.core.object.spatial.SpatialBounds;
import com.torvibex.orbitx.pointcloud.format.TiledFileReader;
import com.torvibex.orbitx.pointcloud.model.AttributeValue;
import com.torvibex.orbitx.pointcloud.model.CloudPoint;
import com.torvibex.orbitx.pointcloud.model.PointAttribute;
import com.torvibex.orbitx.pointcloud.model.ReadRequest;
import com.torvibex.orbitx.pointcloud.model.StandardAttributes;
import com.torvibex.tool.io.FileSystem;
import com.torvibex.tool.message.Message;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

/**
 * Reader of uncompressed ASPRS LAS files (versions 1.0 to 1.4, point formats 0 to 10). Positions
 * are the stored integers times the scale plus the offset; colors keep the high byte of their
 * 16-bit channels.
 */
public final class LASReader extends TiledFileReader
{	/** When set, new readers leave out the points outside the header bounds. */
	public static boolean DEFAULT_CHECK_SPATIAL_BOUNDS = true;

	private String path;
	private HeaderRecord header;
	private PointAttribute[] attributes;
	private boolean checkSpatialBounds;
	private long outsideCount;

	/**
	 * Opens a LAS file and reads its header and CRS record.
	 */
	public LASReader(String path) throws Exception
	{ this.path = path;
	  // Up to 375 bytes, the size of a LAS 1.4 header block, are read so that HeaderRecord can
	  // reach the 64-bit count at offset 247. Files shorter than 227 bytes make parse throw.
	  long length = FileSystem.getFileLength(path);
	  this.header = HeaderRecord.parse(FileSystem.readFilePart(path,0,(int)Math.min(375,length)),path);
	  // Example: a point data offset of 1000 and 1,000,000 records of 20 bytes need at least
	  // 20,001,000 bytes; a shorter file throws here.
	  if (this.header.pointDataOffset+this.header.pointCount*this.header.pointRecordLength>length)
	  { throw new RuntimeException("LASReader : '"+path+"' is shorter than its "+this.header.pointCount+" points");
	  }
	  // Must follow the header parse, as it needs the header size, VLR count and point data
	  // offset, and sets the EPSG code printed below.
	  this.readVariableLengthRecords();
	  this.checkSpatialBounds = DEFAULT_CHECK_SPATIAL_BOUNDS;
	  // readPoints fills its values in this same order (intensity, classification, then GPS time
	  // and color when present), so both places must change together.
	  ArrayList<PointAttribute> list = new ArrayList<PointAttribute>();
	  list.add(StandardAttributes.INTENSITY);
	  list.add(StandardAttributes.CLASSIFICATION);
	  if (PointRecordFormat.hasGpsTime(this.header.pointFormat)) { list.add(StandardAttributes.GPS_TIME); }
	  if (PointRecordFormat.hasColor(this.header.pointFormat)) { list.add(StandardAttributes.COLOR); }
	  this.attributes = list.toArray(new PointAttribute[0]);
	  Message.print("LASReader","Opened '"+path+"': "+this.header+", EPSG "+this.header.epsg);
	}

	/**
	 * Each record starts with a 54-byte header holding the user id at byte 2, the record id at 18
	 * and the payload length at 20. The loop ends after vlrCount records or once a further record
	 * header would reach the point data.
	 */
	private void readVariableLengthRecords() throws Exception
	{ long offset = this.header.headerSize;
	  for (long i=0;i<this.header.vlrCount&&offset+54<=this.header.pointDataOffset;i+=1)
	  { ByteBuffer b = ByteBuffer.wrap(FileSystem.readFilePart(this.path,offset,54)).order(ByteOrder.LITTLE_ENDIAN);
	    String userId = new String(b.array(),2,16,StandardCharsets.US_ASCII).replace("\0","").trim();
	    int recordId = b.getShort(18)&0xFFFF;
	    int length = b.getShort(20)&0xFFFF;
	    // Record 34735 is the GeoTIFF key directory; at least 8 bytes are needed because
	    // parseGeoKeys reads the key count at offset 6.
	    if (userId.equals("LASF_Projection")&&recordId==34735&&length>=8) { this.header.parseGeoKeys(FileSystem.readFilePart(this.path,offset+54,length)); }
	    offset += 54+length;
	  }
	}

	/** The header block of the file. */
	public final HeaderRecord getHeaderRecord()
	{ return this.header;
	}

	protected final String getPath()
	{ return this.path;
	}

	public final void close()
	{ if (this.outsideCount>0) { Message.print("LASReader","Left out "+this.outsideCount+" points outside the header bounds of '"+this.path+"'"); }
	  FileSystem.releaseFile(this.path);
	}

	public final PointAttribute[] getPointAttributes()
	{ return this.attributes;
	}

	public final long getPointCount()
	{ return this.header.pointCount;
	}

	public final SpatialBounds getPointBounds()
	{ return this.header.getBounds();
	}

	protected final void readPoints(long first,int count,ReadRequest request,ArrayList<CloudPoint> points) throws Exception
	{ HeaderRecord h = this.header;
	  int length = h.pointRecordLength;
	  // Example: first 1000, record length 28 and point data offset 227 start the block at byte
	  // 28227 and read 28 × count bytes.
	  ByteBuffer b = ByteBuffer.wrap(FileSystem.readFilePart(this.path,h.pointDataOffset+first*length,count*length)).order(ByteOrder.LITTLE_ENDIAN);
	  int format = h.pointFormat;
	  boolean extended = PointRecordFormat.isExtended(format);
	  int gpsOffset = PointRecordFormat.getGpsTimeOffset(format);
	  int colorOffset = PointRecordFormat.getColorOffset(format);
	  for (int i=0;i<count;i+=1)
	  { int r = i*length;
	    // Example: a stored 123456 with scale 0.001 and offset 500000 gives x = 500123.456.
	    double x = b.getInt(r)*h.xScale+h.xOffset;
	    double y = b.getInt(r+4)*h.yScale+h.yOffset;
	    double z = b.getInt(r+8)*h.zScale+h.zOffset;
	    // One scale step of slack on each side. Skipped points still advance i, so the list may
	    // get fewer than count points while the others keep index first + i.
	    if (this.checkSpatialBounds&&(x<h.minX-h.xScale||x>h.maxX+h.xScale||y<h.minY-h.yScale||y>h.maxY+h.yScale||z<h.minZ-h.zScale||z>h.maxZ+h.zScale))
	    { this.outsideCount += 1;
	      continue;
	    }
	    int intensity = b.getShort(r+12)&0xFFFF;
	    // Formats 6 to 10 hold a full classification byte at 16; older formats keep it in the low
	    // 5 bits of byte 15.
	    int classification = (extended?b.get(r+16)&0xFF:b.get(r+15)&0x1F);
	    int color = 0;
	    if (colorOffset>=0)
	    { int red = (b.getShort(r+colorOffset)&0xFFFF)>>8;
	      int green = (b.getShort(r+colorOffset+2)&0xFFFF)>>8;
	      int blue = (b.getShort(r+colorOffset+4)&0xFFFF)>>8;
	      color = (red<<16)|(green<<8)|blue;
	    }
	    AttributeValue[] values = new AttributeValue[this.attributes.length];
	    int a = 0;
	    values[a] = new AttributeValue(); values[a++].setInt2(intensity);
	    values[a] = new AttributeValue(); values[a++].setInt1(classification);
	    if (gpsOffset>=0) { values[a] = new AttributeValue(); values[a++].setFloat8(b.getDouble(r+gpsOffset)); }
	    if (colorOffset>=0) { values[a] = AttributeValue.createColor(color); }
	    CloudPoint p = CloudPoint.create(0,x,y,z,color,intensity);
	    p.setIndex(first+i);
	    p.setAttributes(this.attributes,values);
	    points.add(p);
	  }
	}
}
