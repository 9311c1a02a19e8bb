/*
 * Round-trips 5000 points from a generated LAS file through the standard E57 writer and back
 * through the E57 provider. It also builds a minimal E57 file byte by byte to check that its
 * classification field is counted as point classes. writeClassifiedE57 first assembles the logical
 * byte stream: a header placeholder, a section header, one data packet and the XML. It then fills
 * in the header, whose values depend on the total length. Finally it splits the stream into
 * 1020-byte pages, each followed by a 4-byte CRC-32C.
 */
package com.torvibex.orbitx.pointcloud.format;

import com.torvibex.orbitx.pointcloud.format.e57.E57PointCloudProvider;
import com.torvibex.orbitx.pointcloud.tool.classification.ListClassifications;
import com.torvibex.orbitx.pointcloud.model.CloudPoint;
import com.torvibex.orbitx.pointcloud.model.PointCloudProvider;
import com.torvibex.orbitx.pointcloud.model.ReadRequest;
import com.torvibex.orbitx.pointcloud.model.StandardAttributes;
import com.torvibex.orbitx.pointcloud.util.StandardReaders;
import com.torvibex.orbitx.pointcloud.util.StandardWriters;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.TreeMap;
import java.util.zip.CRC32C;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Points written to an E57 file (more than one page and one data packet) come back through the
 * standard providers, with intensity and colors; the classification field of an E57 file
 * counts as the point classes.
 */
class E57FormatTest
{
	@Test
	void writtenScanReadsBack(@TempDir File dir) throws Exception
	{ int n = 5000;
	  double[][] points = new double[n][];
	  // Each row is x, y, z, intensity, class, rgb, time, the layout LASFormatTest.writeLas
	  // expects. The colors are a product of i masked to 24 bits, so they vary from point to
	  // point.
	  for (int i=0;i<n;i+=1) { points[i] = new double[] {100000+i*0.37,200000-i*0.11,i%97*0.5,(i*13)%65536,i%7,(i*2654435761L)&0xFFFFFF,i}; }
	  File las = new File(dir,"source.las");
	  // A LAS 1.2 file in point format 3 carries both the colors and the times into the E57
	  // writer.
	  LASFormatTest.writeLas(las,2,3,points);
	  PointCloudProvider source = StandardReaders.getProvider(las.getPath(),ReadRequest.READ_ALL);
	  File e57 = new File(dir,"scan.e57");
	  StandardWriters.writeFile(e57.getPath(),null,source,null,null);
	  source.close();
	  // Physical pages are 1024 bytes (1020 data bytes plus a 4-byte CRC), so a complete file is a
	  // whole number of pages.
	  assertEquals(0,e57.length()%1024);
	  PointCloudProvider provider = StandardReaders.getProvider(e57.getPath(),null);
	  // getProvider must pick the E57 provider from the file and report the color field that the
	  // writer stored.
	  assertTrue(provider instanceof E57PointCloudProvider);
	  assertTrue(provider.hasPointData(StandardAttributes.COLOR.getName()));
	  assertEquals(n,provider.getPointCountEstimate());
	  ArrayList<CloudPoint> read = LASFormatTest.readAll(provider);
	  assertEquals(n,read.size());
	  for (int i=0;i<n;i+=1)
	  { assertEquals(points[i][0],read.get(i).getX(),1e-6);
	    assertEquals(points[i][1],read.get(i).getY(),1e-6);
	    assertEquals(points[i][2],read.get(i).getZ(),1e-6);
	    // Intensity and rgb are compared as ints after the cast from double; x, y and z are
	    // compared within 1e-6.
	    assertEquals((int)points[i][3],read.get(i).getIntensity());
	    assertEquals((int)points[i][5],read.get(i).getColor());
	  }
	  provider.close();
	}

	/**
	 * Writes an E57 file of one scan with cartesian coordinates and a classification field (one
	 * data packet, the xml section after it, pages of 1020 bytes and their CRC).
	 */
	private static void writeClassifiedE57(File file,double[][] xyz,int[] classes) throws Exception
	{ int n = classes.length;
	  // The packet size is 6 header bytes, four 2-byte buffer lengths and 25 bytes per point
	  // (three doubles plus one class byte). For n = 10 that is 6 + 8 + 250 = 264.
	  ByteBuffer packet = ByteBuffer.allocate(6+2*4+n*25).order(ByteOrder.LITTLE_ENDIAN);
	  // The packet header holds type byte 1, a flag byte 0, the packet length minus one, and the
	  // buffer count 4 (x, y, z and classification).
	  packet.put((byte)1).put((byte)0).putShort((short)(packet.capacity()-1)).putShort((short)4);
	  // The buffer lengths in bytes are n * 8 for each coordinate and n for the one-byte classes.
	  // The buffers follow in that same order, so classes must fit in one byte.
	  for (int s=0;s<3;s+=1) { packet.putShort((short)(n*8)); }
	  packet.putShort((short)n);
	  for (int s=0;s<3;s+=1) { for (int i=0;i<n;i+=1) { packet.putDouble(xyz[i][s]); } }
	  for (int i=0;i<n;i+=1) { packet.put((byte)classes[i]); }
	  // The prototype lists the four fields in the order of the packet buffers. fileOffset 48
	  // points at the section header, which is written right after the 48-byte file header. The
	  // codecs vector is left empty.
	  String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<e57Root type=\"Structure\" xmlns=\"http://www.astm.org/COMMIT/E57/2010-e57-v1.0\">"
	    +"<formatName type=\"String\"><![CDATA[ASTM E57 3D Imaging Data File]]></formatName><versionMajor type=\"Integer\">1</versionMajor><versionMinor type=\"Integer\">0</versionMinor>"
	    +"<data3D type=\"Vector\" allowHeterogeneousChildren=\"1\"><vectorChild type=\"Structure\"><name type=\"String\"><![CDATA[scan0]]></name>"
	    +"<points type=\"CompressedVector\" fileOffset=\"48\" recordCount=\""+n+"\"><prototype type=\"Structure\">"
	    +"<cartesianX type=\"Float\"/><cartesianY type=\"Float\"/><cartesianZ type=\"Float\"/><classification type=\"Integer\" minimum=\"0\" maximum=\"255\"/>"
	    +"</prototype><codecs type=\"Vector\" allowHeterogeneousChildren=\"1\"></codecs></points></vectorChild></data3D>"
	    +"<images2D type=\"Vector\" allowHeterogeneousChildren=\"1\"></images2D></e57Root>\n";
	  byte[] xmlBytes = xml.getBytes(StandardCharsets.UTF_8);
	  /* Logical layout: file header, section header, packet, xml. */
	  ByteArrayOutputStream logical = new ByteArrayOutputStream();
	  // 48 zero bytes reserve room for the file header, which is filled in once the page count is
	  // known.
	  logical.write(new byte[48]);
	  ByteBuffer section = ByteBuffer.allocate(32).order(ByteOrder.LITTLE_ENDIAN);
	  // The section header is 32 bytes: id 1, 7 reserved bytes, the section length (header plus
	  // packet), the packet offset 80 just after the header, and 0. Both 48 and 80 lie within the
	  // first 1020 bytes, where logical and physical offsets are equal.
	  section.put((byte)1).put(new byte[7]).putLong(32+packet.capacity()).putLong(48+32).putLong(0);
	  logical.write(section.array());
	  logical.write(packet.array());
	  // xmlStart is a logical offset; for n = 10 it is 48 + 32 + 264 = 344.
	  long xmlStart = logical.size();
	  logical.write(xmlBytes);
	  byte[] data = logical.toByteArray();
	  // Ceiling division: a stream of 1020 bytes fits one page, and one of 1021 bytes needs 2.
	  int pages = (data.length+1019)/1020;
	  ByteBuffer header = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
	  // The header starts with the signature and version 1.0, then holds the physical file length,
	  // the physical XML offset, the XML length and the page size 1024. The logical XML offset
	  // maps to page xmlStart / 1020 plus the remainder: logical 1500 is page 1, offset 480, which
	  // is physical 1024 + 480 = 1504.
	  header.put("ASTM-E57".getBytes(StandardCharsets.US_ASCII)).putInt(1).putInt(0);
	  header.putLong(pages*1024L).putLong((xmlStart/1020)*1024+xmlStart%1020).putLong(xmlBytes.length).putLong(1024);
	  /* Pages with their CRC-32C. */
	  try (RandomAccessFile raf = new RandomAccessFile(file,"rw"))
	  { for (int p=0;p<pages;p+=1)
	    { byte[] page = new byte[1020];
	      // The last page is copied short and stays zero-padded to 1020 bytes.
	      System.arraycopy(data,p*1020,page,0,Math.min(1020,data.length-p*1020));
	      CRC32C crc = new CRC32C();
	      // The CRC covers all 1020 bytes of the page, padding included, and is written right
	      // after them.
	      crc.update(page);
	      raf.write(page);
	      raf.writeInt((int)crc.getValue());
	    }
	  }
	}

	@Test
	void classificationFieldGivesClasses(@TempDir File dir) throws Exception
	{ int n = 10;
	  double[][] xyz = new double[n][];
	  int[] classes = new int[n];
	  // Points 0 to 5 get class 2 and points 6 to 9 get class 5, which gives the counts 6 and 4
	  // checked below.
	  for (int i=0;i<n;i+=1) { xyz[i] = new double[] {10+i,20,i*0.5}; classes[i] = (i<6?2:5); }
	  File e57 = new File(dir,"classes.e57");
	  writeClassifiedE57(e57,xyz,classes);
	  // The counts are keyed by the class as text, and the TreeMap keeps the keys sorted.
	  TreeMap<String,Long> counts = ListClassifications.readClassCounts(e57.getPath(),null);
	  assertEquals(2,counts.size());
	  assertEquals(6L,counts.get("2"));
	  assertEquals(4L,counts.get("5"));
	}
}
