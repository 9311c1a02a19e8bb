/*
 * Streams the points of a provider into a new E57 file in one pass. The file holds placeholders
 * for the 48-byte header and the 32-byte section header, then data packets of up to
 * RECORDS_PER_PACKET records split into one byte stream per field, then the XML built from counts
 * and bounds gathered while writing. PagedOutput cuts everything into checksummed pages and keeps
 * a copy of the first page, so both headers can be patched last, once lengths and offsets are
 * known. Positions are tracked logically and converted to physical offsets for the header and the
 * XML.
 */
package com.torvibex.orbitx.pointcloud.format.e57;

import com.torvibex.orbit.core.object.spatial.SpatialBounds;
import com.torvibex.orbitx.pointcloud.model.CloudPoint;
import com.torvibex.orbitx.pointcloud.model.PointCloudProvider;
import com.torvibex.orbitx.pointcloud.model.StandardAttributes;
import com.torvibex.tool.io.FileMonitor;
import com.torvibex.tool.io.TrackedRandomAccessFile;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.progress.ProgressMonitor;
import com.torvibex.tool.status.Code;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.Properties;
import java.util.UUID;
import java.util.zip.CRC32C;

/**
 * Writes an E57 file with one scan: double precision cartesian coordinates, and intensity
 * (0..65535) and colors (0..255) when the source has them, in bitpack data packets of a
 * compressed vector section, followed by the XML section.
 */
public final class E57Writer
{	private static final int RECORDS_PER_PACKET = 2000;

	private E57Writer() {}

	/**
	 * Pages of 1020 data bytes each followed by their CRC-32C checksum (big endian); the first
	 * page is kept to write the header last.
	 */
	private static final class PagedOutput extends OutputStream
	{ private RandomAccessFile file;
	  /**
	   * Reused for every page and zeroed after each flush, so the tail of the last page is zero
	   * padding.
	   */
	  private byte[] page = new byte[E57Reader.PAGE_DATA];
	  private int used;
	  private long pageNumber;
	  private byte[] firstPage;

	  PagedOutput(RandomAccessFile file) { this.file = file; }

	  /**
	   * Checksums are not counted: after 2 full pages and 100 bytes this gives 2*1020+100 = 2140.
	   */
	  long getLogicalPosition() { return this.pageNumber*E57Reader.PAGE_DATA+this.used; }

	  public void write(int b) throws IOException
	  { this.page[this.used++] = (byte)b;
	    // A full page is flushed at once, so used stays below PAGE_DATA between calls.
	    if (this.used==E57Reader.PAGE_DATA) { this.flushPage(); }
	  }

	  public void write(byte[] data,int offset,int length) throws IOException
	  { for (int i=0;i<length;i+=1) { this.write(data[offset+i]); }
	  }

	  private void flushPage() throws IOException
	  { if (this.pageNumber==0) { this.firstPage = this.page.clone(); }
	    writePage(this.file,this.pageNumber,this.page);
	    this.pageNumber += 1;
	    this.used = 0;
	    java.util.Arrays.fill(this.page,(byte)0);
	  }

	  /** Pads the last page; returns the physical length. */
	  long finish() throws IOException
	  { if (this.used>0) { this.flushPage(); }
	    // Counts whole pages: 3 pages give 3072 bytes.
	    return this.pageNumber*E57Reader.PAGE_SIZE;
	  }

	  /** Rewrites the start of the first page. */
	  void patchFirstPage(byte[] data) throws IOException
	  { System.arraycopy(data,0,this.firstPage,0,data.length);
	    // writePage recomputes the checksum, so the patched bytes stay covered.
	    writePage(this.file,0,this.firstPage);
	  }
	}

	private static void writePage(RandomAccessFile file,long pageNumber,byte[] data) throws IOException
	{ CRC32C crc = new CRC32C();
	  crc.update(data,0,E57Reader.PAGE_DATA);
	  file.seek(pageNumber*E57Reader.PAGE_SIZE);
	  file.write(data,0,E57Reader.PAGE_DATA);
	  // RandomAccessFile.writeInt writes big endian.
	  file.writeInt((int)crc.getValue());
	}

	/**
	 * Writes the points of a provider to an E57 file.
	 * @return null; errors are thrown.
	 */
	public static Code writeFile(String file,String crs,PointCloudProvider points,Properties parameters,ProgressMonitor monitor) throws Exception
	{ Message.print("E57Writer","Writing E57 file '"+file+"'");
	  boolean hasIntensity = points.hasPointData(StandardAttributes.INTENSITY.getName());
	  boolean hasColor = points.hasPointData(StandardAttributes.COLOR.getName());
	  // Three coordinate streams, plus one for intensity and three for color: 7 when both are
	  // present.
	  int streamCount = 3+(hasIntensity?1:0)+(hasColor?3:0);
	  FileMonitor.releaseFile(file);
	  RandomAccessFile raf = new TrackedRandomAccessFile(file,"rw");
	  try
	  { raf.setLength(0);
	    PagedOutput output = new PagedOutput(raf);
	    // Reserves logical offset 0 for the file header.
	    output.write(new byte[48]);
	    // The compressed vector section: its header, patched at the end, then the packets.
	    long sectionStart = output.getLogicalPosition();
	    // Both placeholders end at logical 80, still inside the first page, which patchFirstPage
	    // requires.
	    output.write(new byte[32]);
	    long dataStart = output.getLogicalPosition();
	    long count = 0;
	    SpatialBounds bounds = new SpatialBounds();
	    ByteArrayOutputStream[] streams = new ByteArrayOutputStream[streamCount];
	    for (int i=0;i<streamCount;i+=1) { streams[i] = new ByteArrayOutputStream(); }
	    int inPacket = 0;
	    CloudPoint p;
	    if (monitor!=null) { monitor.newIndeterminateTask("Writing"); }
	    // A single 8-byte little endian buffer is reused; clear resets its position for each
	    // coordinate.
	    ByteBuffer value = ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN);
	    while ((p = points.nextPoint())!=null)
	    { double[] xyz = {p.getX(),p.getY(),p.getZ()};
	      for (int i=0;i<3;i+=1)
	      { value.clear();
	        value.putDouble(xyz[i]);
	        streams[i].write(value.array(),0,8);
	      }
	      int s = 3;
	      if (hasIntensity)
	      { int intensity = Math.max(0,Math.min(65535,p.getIntensity()));
	        // Written as two bytes, low byte first; 70000 is clamped to 65535, giving FF FF.
	        streams[s].write(intensity&0xFF);
	        streams[s++].write(intensity>>8);
	      }
	      if (hasColor)
	      { streams[s++].write((p.getColor()>>16)&0xFF);
	        streams[s++].write((p.getColor()>>8)&0xFF);
	        streams[s++].write(p.getColor()&0xFF);
	      }
	      bounds.addXYZ(p.getX(),p.getY(),p.getZ());
	      count += 1;
	      inPacket += 1;
	      // Each full packet empties the streams through writePacket.
	      if (inPacket==RECORDS_PER_PACKET) { writePacket(output,streams); inPacket = 0; }
	    }
	    // Writes the last, partial packet.
	    if (inPacket>0) { writePacket(output,streams); }
	    // The length includes the 32-byte section header and all packets, in logical bytes.
	    long sectionLength = output.getLogicalPosition()-sectionStart;
	    // The XML section.
	    long xmlStart = output.getLogicalPosition();
	    // The XML and the header store physical offsets, which E57Reader converts back with
	    // toLogical.
	    byte[] xml = createXml(count,bounds,hasIntensity,hasColor,E57Reader.toPhysical(sectionStart),crs).getBytes(StandardCharsets.UTF_8);
	    output.write(xml);
	    // Pads the last page, so the physical length covers the XML.
	    long physicalLength = output.finish();
	    ByteBuffer header = ByteBuffer.allocate(48+32).order(ByteOrder.LITTLE_ENDIAN);
	    header.put("ASTM-E57".getBytes(StandardCharsets.US_ASCII));
	    header.putInt(1).putInt(0);
	    // Fields at 8, 16, 24, 32 and 40 match what E57Reader checks: version 1.0, physical
	    // length, XML offset and length, and page size.
	    header.putLong(physicalLength).putLong(E57Reader.toPhysical(xmlStart)).putLong(xml.length).putLong(E57Reader.PAGE_SIZE);
	    // The section header: id 1, seven reserved bytes, section length, physical offset of the
	    // first packet, and 0 for the index offset.
	    header.put((byte)1).put(new byte[7]).putLong(sectionLength).putLong(E57Reader.toPhysical(dataStart)).putLong(0);
	    // Runs after finish, so the first page is rewritten on disk with both headers.
	    output.patchFirstPage(header.array());
	    Message.print("E57Writer","Written "+count+" points to '"+file+"'");
	  }
	  finally { raf.close(); }
	  FileMonitor.createdFile(file);
	  if (monitor!=null) { monitor.finishTask(); }
	  // Always null; failures propagate as exceptions.
	  return null;
	}

	private static void writePacket(OutputStream output,ByteArrayOutputStream[] streams) throws IOException
	{ int length = 6+2*streams.length;
	  for (ByteArrayOutputStream s:streams) { length += s.size(); }
	  // Rounds up to a multiple of 4: 58021 becomes 58024.
	  int padded = (length+3)&~3;
	  ByteBuffer h = ByteBuffer.allocate(6+2*streams.length).order(ByteOrder.LITTLE_ENDIAN);
	  // Packet type 1, flags 0, length minus 1 and stream count; the cast keeps the low 16 bits,
	  // so lengths above 32767 are still stored correctly.
	  h.put((byte)1).put((byte)0).putShort((short)(padded-1)).putShort((short)streams.length);
	  for (ByteArrayOutputStream s:streams) { h.putShort((short)s.size()); }
	  output.write(h.array());
	  // The streams are reset so the next packet starts empty.
	  for (ByteArrayOutputStream s:streams) { s.writeTo(output); s.reset(); }
	  output.write(new byte[padded-length]);
	}

	private static String createXml(long count,SpatialBounds bounds,boolean hasIntensity,boolean hasColor,long sectionOffset,String crs)
	{ StringBuilder x = new StringBuilder();
	  x.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
	  x.append("<e57Root type=\"Structure\" xmlns=\"http://www.astm.org/COMMIT/E57/2010-e57-v1.0\">\n");
	  x.append("<formatName type=\"String\"><![CDATA[ASTM E57 3D Imaging Data File]]></formatName>\n");
	  x.append("<guid type=\"String\"><![CDATA[{").append(UUID.randomUUID()).append("}]]></guid>\n");
	  x.append("<versionMajor type=\"Integer\">1</versionMajor>\n<versionMinor type=\"Integer\">0</versionMinor>\n");
	  x.append("<coordinateMetadata type=\"String\"><![CDATA[").append(crs==null?"":crs).append("]]></coordinateMetadata>\n");
	  x.append("<data3D type=\"Vector\" allowHeterogeneousChildren=\"1\">\n<vectorChild type=\"Structure\">\n");
	  x.append("<guid type=\"String\"><![CDATA[{").append(UUID.randomUUID()).append("}]]></guid>\n");
	  x.append("<name type=\"String\"><![CDATA[scan0]]></name>\n");
	  x.append("<cartesianBounds type=\"Structure\">");
	  String[] names = {"xMinimum","xMaximum","yMinimum","yMaximum","zMinimum","zMaximum"};
	  double[] values = {bounds.getMinX(),bounds.getMaxX(),bounds.getMinY(),bounds.getMaxY(),bounds.getMinZ(),bounds.getMaxZ()};
	  // Locale.ROOT with %.17g keeps full double precision and a dot as the separator; an empty
	  // cloud writes zeros because its bounds were never set.
	  for (int i=0;i<6;i+=1) { x.append("<").append(names[i]).append(" type=\"Float\">").append(String.format(Locale.ROOT,"%.17g",count>0?values[i]:0.0)).append("</").append(names[i]).append(">"); }
	  x.append("</cartesianBounds>\n");
	  // These limits match the stored ranges, so E57PointCloudProvider scales intensity and color
	  // back unchanged.
	  if (hasIntensity) { x.append("<intensityLimits type=\"Structure\"><intensityMinimum type=\"Integer\">0</intensityMinimum><intensityMaximum type=\"Integer\">65535</intensityMaximum></intensityLimits>\n"); }
	  if (hasColor)
	  { x.append("<colorLimits type=\"Structure\">");
	    for (String c:new String[] {"Red","Green","Blue"}) { x.append("<color").append(c).append("Minimum type=\"Integer\">0</color").append(c).append("Minimum><color").append(c).append("Maximum type=\"Integer\">255</color").append(c).append("Maximum>"); }
	    x.append("</colorLimits>\n");
	  }
	  // recordCount is the number of points written.
	  x.append("<points type=\"CompressedVector\" fileOffset=\"").append(sectionOffset).append("\" recordCount=\"").append(count).append("\">\n<prototype type=\"Structure\">\n");
	  // No precision attribute is given, so DataTypeFloat reads these as double. The prototype
	  // order must match the stream order used in writeFile.
	  for (String c:new String[] {"cartesianX","cartesianY","cartesianZ"}) { x.append("<").append(c).append(" type=\"Float\"/>\n"); }
	  if (hasIntensity) { x.append("<intensity type=\"Integer\" minimum=\"0\" maximum=\"65535\"/>\n"); }
	  if (hasColor) { for (String c:new String[] {"colorRed","colorGreen","colorBlue"}) { x.append("<").append(c).append(" type=\"Integer\" minimum=\"0\" maximum=\"255\"/>\n"); } }
	  x.append("</prototype>\n<codecs type=\"Vector\" allowHeterogeneousChildren=\"1\"></codecs>\n</points>\n");
	  x.append("</vectorChild>\n</data3D>\n<images2D type=\"Vector\" allowHeterogeneousChildren=\"1\"></images2D>\n</e57Root>\n");
	  return x.toString();
	}
}
