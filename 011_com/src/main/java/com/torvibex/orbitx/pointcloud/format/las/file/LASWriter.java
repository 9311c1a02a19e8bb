/*
 * Writes a point provider to a LAS 1.2 file in two passes. The first pass counts the points and
 * collects their bounds, then rewinds the provider; from these the point format, scale, offsets
 * and the GeoTIFF key record are derived. Header and key record are built in one buffer and
 * written first, followed by one fixed-length record per point. The provider must return the same
 * points in both passes.
 */
package com.torvibex.orbitx.pointcloud.format.las.file;

import com.torvibex.orbit.core.coordinate.system.CRS;
import com.torvibex.orbit.core.object.spatial.SpatialBounds;
import com.torvibex.orbitx.pointcloud.model.AttributeValue;
import com.torvibex.orbitx.pointcloud.model.CloudPoint;
import com.torvibex.orbitx.pointcloud.model.PointCloudProvider;
import com.torvibex.orbitx.pointcloud.model.StandardAttributes;
import com.torvibex.tool.io.FileMonitor;
import com.torvibex.tool.io.TrackedFileOutputStream;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.progress.ProgressMonitor;
import com.torvibex.tool.status.Code;

import java.io.BufferedOutputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.GregorianCalendar;
import java.util.Properties;

/**
 * Writes LAS 1.2 files: point format 0 to 3 by the presence of color and GPS time, millimeter
 * scale (1e-8 degree for a geographic CRS), the offset at the lower bounds rounded down, and the
 * EPSG code in a GeoTIFF key directory record.
 */
public final class LASWriter
{	private static final int VLR_HEADER = 54;

	private LASWriter() {}

	/**
	 * Writes the points of a provider (read twice: for the bounds, then for the records).
	 * @return null; errors are thrown.
	 */
	public static Code writeFile(String file,String crs,PointCloudProvider points,Properties parameters,ProgressMonitor monitor) throws Exception
	{ Message.print("LASWriter","Writing LAS file '"+file+"'");
	  // Pass 1: count and bounds.
	  SpatialBounds bounds = new SpatialBounds();
	  long count = 0;
	  CloudPoint p;
	  if (monitor!=null) { monitor.newIndeterminateTask("Scanning"); }
	  while ((p = points.nextPoint())!=null)
	  { bounds.addXYZ(p.getX(),p.getY(),p.getZ());
	    count += 1;
	  }
	  points.rewind();
	  if (count==0) { throw new RuntimeException("LASWriter : No points to write to '"+file+"'"); }
	  // The LAS 1.2 point count is an unsigned 32-bit field.
	  if (count>0xFFFFFFFFL) { throw new RuntimeException("LASWriter : Too many points for LAS 1.2: "+count); }
	  CRS fileCRS = (crs==null?null:CRS.findCRS(crs));
	  boolean geographic = (fileCRS!=null&&fileCRS.isGeoGraphic());
	  boolean hasColor = points.hasPointData(StandardAttributes.COLOR.getName());
	  boolean hasGpsTime = points.hasPointData(StandardAttributes.GPS_TIME.getName());
	  // Color adds 2 and GPS time adds 1, so both give format 3 and neither format 0.
	  int format = (hasColor?2:0)+(hasGpsTime?1:0);
	  int recordLength = PointRecordFormat.getDefaultRecordSize(format);
	  // Z always keeps the 0.001 scale. The stored values are ints, so x and y spans stay below
	  // about 2147 km in projected units, or 21.47 degrees at 1e-8.
	  double scale = (geographic?1e-8:0.001);
	  // Flooring the minima keeps every point at or above the offset, e.g. min x 500123.4567 gives
	  // offset 500000 and a stored 123457.
	  double xOffset = Math.floor(bounds.getMinX());
	  double yOffset = Math.floor(bounds.getMinY());
	  double zOffset = Math.floor(bounds.getMinZ());
	  // The CRS record: a GeoTIFF key directory with the model type and the EPSG code.
	  byte[] geoKeys = null;
	  // The code must fit the signed 16-bit value field; 32767 is excluded, matching HeaderRecord,
	  // which reads it as no code.
	  if (fileCRS!=null&&fileCRS.getCode()>0&&fileCRS.getCode()<32767)
	  { ByteBuffer k = ByteBuffer.allocate(24).order(ByteOrder.LITTLE_ENDIAN);
	    // Directory header: version 1, revision 1.0, two keys. Each key entry is key id, location
	    // 0 (value held inline), count 1, value.
	    k.putShort((short)1).putShort((short)1).putShort((short)0).putShort((short)2);
	    // Key 1024 is the model type: 2 geographic, 1 projected.
	    k.putShort((short)1024).putShort((short)0).putShort((short)1).putShort((short)(geographic?2:1));
	    k.putShort((short)(geographic?2048:3072)).putShort((short)0).putShort((short)1).putShort((short)fileCRS.getCode());
	    geoKeys = k.array();
	  }
	  int headerSize = HeaderRecord.SIZE_12;
	  int vlrSize = (geoKeys==null?0:VLR_HEADER+geoKeys.length);
	  GregorianCalendar calendar = new GregorianCalendar();
	  // The buffer starts zeroed, so every field not written below stays 0.
	  ByteBuffer h = ByteBuffer.allocate(headerSize+vlrSize).order(ByteOrder.LITTLE_ENDIAN);
	  h.put("LASF".getBytes(StandardCharsets.US_ASCII));
	  h.position(24);
	  h.put((byte)1).put((byte)2);
	  h.position(58);
	  h.put(fixed("TorvibexLASWriter",32));
	  h.putShort((short)calendar.get(GregorianCalendar.DAY_OF_YEAR));
	  h.putShort((short)calendar.get(GregorianCalendar.YEAR));
	  h.putShort((short)headerSize);
	  // Offset to point data: the points follow directly after the header and the key record.
	  h.putInt(headerSize+vlrSize);
	  h.putInt(geoKeys==null?0:1);
	  h.put((byte)format);
	  h.putShort((short)recordLength);
	  h.putInt((int)count);
	  // The first count by return equals the total, since every record is written as a single
	  // return.
	  h.putInt((int)count);
	  // Skips the other four counts by return, which stay 0.
	  h.position(131);
	  h.putDouble(scale).putDouble(scale).putDouble(0.001);
	  h.putDouble(xOffset).putDouble(yOffset).putDouble(zOffset);
	  h.putDouble(bounds.getMaxX()).putDouble(bounds.getMinX());
	  h.putDouble(bounds.getMaxY()).putDouble(bounds.getMinY());
	  h.putDouble(bounds.getMaxZ()).putDouble(bounds.getMinZ());
	  if (geoKeys!=null)
	  { h.position(headerSize+2);
	    h.put(fixed("LASF_Projection",16));
	    h.putShort((short)34735);
	    h.putShort((short)geoKeys.length);
	    h.put(fixed("GeoKeyDirectoryTag",32));
	    h.put(geoKeys);
	  }
	  // Pass 2: the records.
	  FileMonitor.releaseFile(file);
	  OutputStream output = new BufferedOutputStream(new TrackedFileOutputStream(file),1024*1024);
	  try
	  { output.write(h.array());
	    ByteBuffer r = ByteBuffer.allocate(recordLength).order(ByteOrder.LITTLE_ENDIAN);
	    if (monitor!=null) { monitor.newTask("Writing",0,count); }
	    for (long i=0;i<count;i+=1)
	    { p = points.nextPoint();
	      // The provider returned fewer points than the first pass counted.
	      if (p==null) { throw new RuntimeException("LASWriter : The source ended after "+i+" of "+count+" points"); }
	      r.clear();
	      r.putInt((int)Math.round((p.getX()-xOffset)/scale));
	      r.putInt((int)Math.round((p.getY()-yOffset)/scale));
	      r.putInt((int)Math.round((p.getZ()-zOffset)/0.001));
	      r.putShort((short)p.getIntensity());
	      // One return of one.
	      r.put((byte)0x09);
	      AttributeValue classification = p.getNamedAttributeValue(StandardAttributes.CLASSIFICATION.getName());
	      // Formats 0 to 3 hold 5 classification bits, so values are clamped to 0 to 31.
	      r.put((byte)(classification==null?0:Math.max(0,Math.min(31,classification.asInt()))));
	      // Scan angle rank, user data and point source id are written as 0.
	      r.put((byte)0).put((byte)0).putShort((short)0);
	      if (hasGpsTime)
	      { AttributeValue time = p.getNamedAttributeValue(StandardAttributes.GPS_TIME.getName());
	        r.putDouble(time==null?0:time.getFloat8());
	      }
	      if (hasColor)
	      { int rgb = p.getColor();
	        for (int shift=16;shift>=0;shift-=8)
	        { int c = (rgb>>shift)&0xFF;
	          // Repeating the byte spreads 8 bits over 16, e.g. 0xAB becomes 0xABAB and 255
	          // becomes 65535; taking the high byte gives it back.
	          r.putShort((short)((c<<8)|c));
	        }
	      }
	      output.write(r.array(),0,recordLength);
	      if (monitor!=null&&i%100000==0) { monitor.position(i); }
	    }
	  }
	  finally { output.close(); }
	  FileMonitor.createdFile(file);
	  if (monitor!=null) { monitor.finishTask(); }
	  Message.print("LASWriter","Written "+count+" points in format "+format+" to '"+file+"'");
	  // Always null; errors are thrown.
	  return null;
	}

	/**
	 * Zero-padded field of the given size; longer text is cut off.
	 */
	private static byte[] fixed(String text,int length)
	{ byte[] bytes = new byte[length];
	  byte[] t = text.getBytes(StandardCharsets.US_ASCII);
	  System.arraycopy(t,0,bytes,0,Math.min(t.length,length));
	  return bytes;
	}
}
