/*
 * Reads LAZ and LAS files through laszip4j. The constructor reads only the header and builds the
 * attribute list. Points come from one decoder iterator kept between calls, with position counting
 * the points already taken from it. seek reuses the iterator for forward reads and reopens the
 * file for backward ones; close drops the iterator, and the next read reopens it.
 */
package com.torvibex.orbitx.pointcloud.format.laszip;

import com.github.mreutegg.laszip4j.CloseablePointIterable;
import com.github.mreutegg.laszip4j.LASHeader;
import com.github.mreutegg.laszip4j.LASPoint;
import com.github.mreutegg.laszip4j.LASReader;
import com.torvibex.orbit.core.object.spatial.SpatialBounds;
import com.torvibex.orbitx.pointcloud.format.TiledFileReader;
import com.torvibex.orbitx.pointcloud.model.AttributeValue;
import com.torvibex.orbitx.pointcloud.model.CloudPoint;
import com.torvibex.orbitx.pointcloud.model.PointAttribute;
import com.torvibex.orbitx.pointcloud.model.ReadRequest;
import com.torvibex.orbitx.pointcloud.model.StandardAttributes;
import com.torvibex.tool.io.FileSystem;
import com.torvibex.tool.message.Message;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * Reader of LAZ (LASzip compressed) and LAS files through the laszip4j decoder. The points are
 * decoded in order; reading further on continues the open decoder, reading back reopens it.
 */
public final class LasLibReader extends TiledFileReader
{	private String path;
	private LASHeader header;
	private PointAttribute[] attributes;
	private boolean hasGpsTime;
	private boolean hasColor;
	private CloseablePointIterable iterable;
	private Iterator<LASPoint> iterator;
	private long position;

	/**
	 * Opens a LAZ or LAS file and reads its header.
	 */
	public LasLibReader(String path) throws Exception
	{ this.path = path;
	  // This reader is used for the header only; seek opens another one to decode the points.
	  this.header = new LASReader(new File(path)).getHeader();
	  // Masks off the top two bits that mark compression, e.g. 0x83 becomes format 3.
	  int format = this.header.getPointDataRecordFormat()&0x3F;
	  // Same format sets as PointRecordFormat.hasGpsTime and hasColor.
	  this.hasGpsTime = (format!=0&&format!=2);
	  this.hasColor = (format==2||format==3||format==5||format==7||format==8||format==10);
	  ArrayList<PointAttribute> list = new ArrayList<PointAttribute>();
	  list.add(StandardAttributes.INTENSITY);
	  list.add(StandardAttributes.CLASSIFICATION);
	  if (this.hasGpsTime) { list.add(StandardAttributes.GPS_TIME); }
	  if (this.hasColor) { list.add(StandardAttributes.COLOR); }
	  this.attributes = list.toArray(new PointAttribute[0]);
	  Message.print("LasLibReader","Opened '"+path+"': format "+format+", "+this.getPointCount()+" points");
	}

	/**
	 * True if the file is a LAS file whose points are LASzip compressed (bit 7 of the point
	 * format in the header).
	 */
	public static boolean isLazFile(String path) throws Exception
	{ byte[] head = FileSystem.readFilePart(path,0,105);
	  // 105 bytes are needed to reach the format byte at offset 104.
	  if (head.length<105||head[0]!='L'||head[1]!='A'||head[2]!='S'||head[3]!='F') { return false; }
	  return (head[104]&0x80)!=0;
	}

	protected final String getPath()
	{ return this.path;
	}

	public final void close()
	{ if (this.iterable!=null) { this.iterable.close(); }
	  this.iterable = null;
	  this.iterator = null;
	}

	public final PointAttribute[] getPointAttributes()
	{ return this.attributes;
	}

	public final long getPointCount()
	{ long count = this.header.getNumberOfPointRecords();
	  // Uses the 64-bit LAS 1.4 count when set, else the legacy count read as unsigned 32-bit.
	  return (count!=0?count:(this.header.getLegacyNumberOfPointRecords()&0xFFFFFFFFL));
	}

	public final SpatialBounds getPointBounds()
	{ return SpatialBounds.fromXYZ(this.header.getMinX(),this.header.getMinY(),this.header.getMinZ(),this.header.getMaxX(),this.header.getMaxY(),this.header.getMaxZ());
	}

	/**
	 * Skipping forward decodes and discards each point, so the cost grows with the gap. If the
	 * file ends first, position stays below first.
	 */
	private void seek(long first)
	{ if (this.iterator==null||first<this.position)
	  { this.close();
	    this.iterable = new LASReader(new File(this.path)).getCloseablePoints();
	    this.iterator = this.iterable.iterator();
	    this.position = 0;
	  }
	  while (this.position<first&&this.iterator.hasNext())
	  { this.iterator.next();
	    this.position += 1;
	  }
	}

	/**
	 * Synchronized because the iterator and position are shared by all calls.
	 */
	protected final synchronized void readPoints(long first,int count,ReadRequest request,ArrayList<CloudPoint> points) throws Exception
	{ this.seek(first);
	  LASHeader h = this.header;
	  // Stops at the end of the file, so fewer than count points may be added.
	  for (int i=0;i<count&&this.iterator.hasNext();i+=1)
	  { LASPoint lp = this.iterator.next();
	    this.position += 1;
	    int intensity = lp.getIntensity();
	    int color = (this.hasColor?((lp.getRed()>>8)<<16)|((lp.getGreen()>>8)<<8)|(lp.getBlue()>>8):0);
	    AttributeValue[] values = new AttributeValue[this.attributes.length];
	    int a = 0;
	    values[a] = new AttributeValue(); values[a++].setInt2(intensity);
	    values[a] = new AttributeValue(); values[a++].setInt1(lp.getClassification());
	    if (this.hasGpsTime) { values[a] = new AttributeValue(); values[a++].setFloat8(lp.getGPSTime()); }
	    if (this.hasColor) { values[a] = AttributeValue.createColor(color); }
	    // Raw integers times scale plus offset, as in the uncompressed reader.
	    CloudPoint p = CloudPoint.create(0,lp.getX()*h.getXScaleFactor()+h.getXOffset(),lp.getY()*h.getYScaleFactor()+h.getYOffset(),lp.getZ()*h.getZScaleFactor()+h.getZOffset(),color,intensity);
	    p.setIndex(first+i);
	    p.setAttributes(this.attributes,values);
	    points.add(p);
	  }
	}
}
