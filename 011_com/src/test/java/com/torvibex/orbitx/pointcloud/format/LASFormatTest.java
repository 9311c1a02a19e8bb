/*
 * writeLas builds LAS 1.2 or 1.4 files directly in a little-endian buffer. readAll and
 * assertPoints read a provider to its end and compare the result with rows laid out like POINTS,
 * and the E57, LAZ and OPC tests reuse all three helpers. The tests open these files through
 * StandardReaders and check the header values, a bounds filter driven by the static
 * LASReader.DEFAULT_CHECK_SPATIAL_BOUNDS, and the format, offset and CRS the LAS writer picks.
 * They also check that damaged or foreign files are rejected.
 */
package com.torvibex.orbitx.pointcloud.format;

import com.torvibex.orbitx.pointcloud.format.las.file.LASReader;
import com.torvibex.orbitx.pointcloud.model.CloudPoint;
import com.torvibex.orbitx.pointcloud.model.PointCloudProvider;
import com.torvibex.orbitx.pointcloud.model.PointCloudReader;
import com.torvibex.orbitx.pointcloud.model.ReadRequest;
import com.torvibex.orbitx.pointcloud.model.StandardAttributes;
import com.torvibex.orbitx.pointcloud.util.StandardReaders;
import com.torvibex.orbitx.pointcloud.util.StandardWriters;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.ArrayList;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * LAS files written here byte by byte open through the standard readers with their points,
 * classes, colors, times and bounds; the LAS writer keeps them.
 */
class LASFormatTest
{
	/** One test point: x, y, z, intensity, class, rgb, time. */
	static final double[][] POINTS = {
	  {1000.25,2000.50,10.75,100,2,0x102030,5.5},
	  {1001.00,2003.25,12.00,65535,6,0xFF8000,6.25},
	  {1004.75,2001.00,11.50,0,31,0x000000,7.0},
	};

	/**
	 * Writes a LAS file of the given version and point format (1.2: 0 to 3, 1.4: 6 or 7) with
	 * scale 0.01 and offset (1000,2000,10).
	 */
	static void writeLas(File file,int minor,int format,double[][] points) throws Exception
	{ int headerSize = (minor>=4?375:227);
	  // Point record lengths indexed by point format 0 to 7, for example 28 for format 1 and 36
	  // for format 7.
	  int[] sizes = {20,28,26,34,57,63,30,36};
	  int length = sizes[format];
	  ByteBuffer b = ByteBuffer.allocate(headerSize+points.length*length).order(ByteOrder.LITTLE_ENDIAN);
	  b.put("LASF".getBytes());
	  // Byte 24 holds the major version 1 and byte 25 the minor version. These absolute puts leave
	  // the buffer position after the signature unchanged.
	  b.put(24,(byte)1).put(25,(byte)minor);
	  // The header size and the offset to point data are equal and the count of variable length
	  // records at byte 100 is 0, so the points start straight after the header.
	  b.putShort(94,(short)headerSize).putInt(96,headerSize).putInt(100,0);
	  // The 32-bit point count is left at 0 in 1.4 files, which carry a 64-bit count at byte 247
	  // instead.
	  b.put(104,(byte)format).putShort(105,(short)length).putInt(107,minor>=4?0:points.length);
	  b.putDouble(131,0.01).putDouble(139,0.01).putDouble(147,0.01);
	  b.putDouble(155,1000).putDouble(163,2000).putDouble(171,10);
	  // The bounds start at plus and minus 1e9, so coordinates must lie within that range. An
	  // empty point array would leave these start values in the header.
	  double[] min = {1e9,1e9,1e9}, max = {-1e9,-1e9,-1e9};
	  for (double[] p:points) { for (int a=0;a<3;a+=1) { min[a] = Math.min(min[a],p[a]); max[a] = Math.max(max[a],p[a]); } }
	  // The header stores the bounds as max then min for each axis.
	  b.putDouble(179,max[0]).putDouble(187,min[0]).putDouble(195,max[1]).putDouble(203,min[1]).putDouble(211,max[2]).putDouble(219,min[2]);
	  if (minor>=4) { b.putLong(247,points.length); }
	  for (int i=0;i<points.length;i+=1)
	  { double[] p = points[i];
	    // r is the start of record i; the records follow each other without gaps.
	    int r = headerSize+i*length;
	    // Coordinates are scaled to integers with rounding: x 1000.25 becomes (1000.25 - 1000) /
	    // 0.01 = 25, and y 2003.25 becomes 325.
	    b.putInt(r,(int)Math.round((p[0]-1000)/0.01)).putInt(r+4,(int)Math.round((p[1]-2000)/0.01)).putInt(r+8,(int)Math.round((p[2]-10)/0.01));
	    // The cast keeps the low 16 bits, so intensity 65535 is stored as the bit pattern 0xFFFF,
	    // and the tests expect it to read back as 65535.
	    b.putShort(r+12,(short)p[3]);
	    // Return 1 of 1.
	    b.put(r+14,(byte)(format>=6?0x11:0x09));
	    int rgb = (int)p[5];
	    if (format>=6)
	    { b.put(r+16,(byte)p[4]);
	      b.putDouble(r+22,p[6]);
	      // Each color channel is 16 bits with the 8-bit value in the high byte, taken in red,
	      // green, blue order: red 0x10 of 0x102030 is stored as 0x1000.
	      if (format==7) { for (int c=0;c<3;c+=1) { int v = (rgb>>(16-8*c))&0xFF; b.putShort(r+30+2*c,(short)(v<<8)); } }
	    }
	    else
	    { b.put(r+15,(byte)p[4]);
	      if (format==1||format==3) { b.putDouble(r+20,p[6]); }
	      // Format 2 has no time field, so its color begins at byte 20. Format 3 places the color
	      // after the time, at byte 28.
	      int colorOffset = (format==2?20:28);
	      if (format==2||format==3) { for (int c=0;c<3;c+=1) { int v = (rgb>>(16-8*c))&0xFF; b.putShort(r+colorOffset+2*c,(short)(v<<8)); } }
	    }
	  }
	  Files.write(file.toPath(),b.array());
	}

	static ArrayList<CloudPoint> readAll(PointCloudProvider provider) throws Exception
	{ ArrayList<CloudPoint> points = new ArrayList<CloudPoint>();
	  CloudPoint p;
	  // Each point is copied before it is stored, so the list holds its own values whether or not
	  // the provider reuses the object it returns. Reading stops at the first null.
	  while ((p = provider.nextPoint())!=null) { points.add(p.copy()); }
	  return points;
	}

	/**
	 * Positions are compared within 1e-6 and intensity and class exactly. Color and GPS time are
	 * compared only when the format carries them.
	 */
	static void assertPoints(double[][] expected,ArrayList<CloudPoint> points,boolean hasColor,boolean hasTime)
	{ assertEquals(expected.length,points.size());
	  for (int i=0;i<expected.length;i+=1)
	  { CloudPoint p = points.get(i);
	    assertEquals(expected[i][0],p.getX(),1e-6);
	    assertEquals(expected[i][1],p.getY(),1e-6);
	    assertEquals(expected[i][2],p.getZ(),1e-6);
	    assertEquals((int)expected[i][3],p.getIntensity());
	    assertEquals((int)expected[i][4],p.getNamedAttributeValue(StandardAttributes.CLASSIFICATION.getName()).asInt());
	    if (hasColor) { assertEquals((int)expected[i][5],p.getColor()); }
	    if (hasTime) { assertEquals(expected[i][6],p.getNamedAttributeValue(StandardAttributes.GPS_TIME.getName()).getFloat8(),1e-9); }
	  }
	}

	@Test
	void pointFormatsOpenWithScaleOffsetClassesAndBounds(@TempDir File dir) throws Exception
	{ int[][] versions = {{2,0},{2,1},{2,2},{2,3},{4,6},{4,7}};
	  for (int[] v:versions)
	  { File las = new File(dir,"f"+v[1]+".las");
	    writeLas(las,v[0],v[1],POINTS);
	    // Color exists only in formats 2, 3 and 7, and GPS time in every format except 0 and 2.
	    boolean color = (v[1]==2||v[1]==3||v[1]==7);
	    boolean time = (v[1]!=0&&v[1]!=2);
	    PointCloudReader reader = StandardReaders.getReader(las.getPath());
	    assertTrue(reader instanceof LASReader,"format "+v[1]);
	    assertEquals(3,reader.getPointCount());
	    // The expected values come from POINTS: the smallest x is 1000.25, the largest y is
	    // 2003.25 and the largest class is 31.
	    assertEquals(1000.25,reader.getPointBounds().getMinX(),1e-9);
	    assertEquals(2003.25,reader.getPointBounds().getMaxY(),1e-9);
	    assertEquals(color,reader.hasPointData(StandardAttributes.COLOR.getName()));
	    assertEquals(time,reader.hasPointData(StandardAttributes.GPS_TIME.getName()));
	    assertEquals(31,reader.getMaxAttributeValue(StandardAttributes.CLASSIFICATION).asInt());
	    reader.close();
	    PointCloudProvider provider = StandardReaders.getProvider(las.getPath(),ReadRequest.READ_ALL);
	    assertPoints(POINTS,readAll(provider),color,time);
	    provider.close();
	  }
	}

	@Test
	void pointsOutsideTheHeaderBoundsAreLeftOutOnlyWhenChecked(@TempDir File dir) throws Exception
	{ double[][] outside = {POINTS[0],{1500,2500,50,1,1,0,1}};
	  File las = new File(dir,"outside.las");
	  writeLas(las,2,0,POINTS);
	  // Bounds of the first three points, a point far outside them.
	  byte[] header = Files.readAllBytes(las.toPath());
	  writeLas(las,2,0,outside);
	  byte[] data = Files.readAllBytes(las.toPath());
	  // Bytes 179 to 226 hold the six bound doubles. Copying them from the first file gives the
	  // header the bounds of POINTS while the records hold the far point.
	  System.arraycopy(header,179,data,179,48);
	  Files.write(las.toPath(),data);
	  // The flag is static and read by later readers, so it is restored in finally.
	  boolean saved = LASReader.DEFAULT_CHECK_SPATIAL_BOUNDS;
	  try
	  { LASReader.DEFAULT_CHECK_SPATIAL_BOUNDS = true;
	    PointCloudProvider checked = StandardReaders.getProvider(las.getPath(),ReadRequest.READ_ALL);
	    // With the check on, only POINTS[0] falls inside the header bounds.
	    assertEquals(1,readAll(checked).size());
	    checked.close();
	    LASReader.DEFAULT_CHECK_SPATIAL_BOUNDS = false;
	    PointCloudProvider unchecked = StandardReaders.getProvider(las.getPath(),ReadRequest.READ_ALL);
	    assertEquals(2,readAll(unchecked).size());
	    unchecked.close();
	  }
	  finally { LASReader.DEFAULT_CHECK_SPATIAL_BOUNDS = saved; }
	}

	@Test
	void writerKeepsPointsAndPicksTheFormat(@TempDir File dir) throws Exception
	{ File source = new File(dir,"source.las");
	  writeLas(source,2,3,POINTS);
	  File target = new File(dir,"target.las");
	  PointCloudProvider provider = StandardReaders.getProvider(source.getPath(),ReadRequest.READ_ALL);
	  assertTrue(StandardWriters.canWriteFile(target.getPath()));
	  StandardWriters.writeFile(target.getPath(),"31370",provider,null,null);
	  provider.close();
	  byte[] data = Files.readAllBytes(target.toPath());
	  // Byte 104 is the point format. The writer chose 3, which holds both the colors and the
	  // times of the source.
	  assertEquals(3,data[104]);
	  // The offset is the lower bound rounded down.
	  assertEquals(1000.0,ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN).getDouble(155),0);
	  LASReader reader = new LASReader(target.getPath());
	  // The CRS code passed to writeFile comes back from the written header.
	  assertEquals(31370,reader.getHeaderRecord().getFileCRS().getCode());
	  reader.close();
	  PointCloudProvider written = StandardReaders.getProvider(target.getPath(),ReadRequest.READ_ALL);
	  assertPoints(POINTS,readAll(written),true,true);
	  written.close();
	}

	@Test
	void truncatedAndForeignFilesAreRefused(@TempDir File dir) throws Exception
	{ File las = new File(dir,"short.las");
	  writeLas(las,2,1,POINTS);
	  byte[] data = Files.readAllBytes(las.toPath());
	  // Dropping the last 5 bytes leaves the final point record incomplete.
	  Files.write(las.toPath(),java.util.Arrays.copyOf(data,data.length-5));
	  assertThrows(RuntimeException.class,()->new LASReader(las.getPath()));
	  File text = new File(dir,"text.las");
	  // 300 zero bytes are long enough for a header but lack the LASF signature.
	  Files.write(text.toPath(),new byte[300]);
	  assertThrows(RuntimeException.class,()->new LASReader(text.getPath()));
	  assertFalse(com.torvibex.orbitx.pointcloud.format.laszip.LasLibReader.isLazFile(text.getPath()));
	}
}
