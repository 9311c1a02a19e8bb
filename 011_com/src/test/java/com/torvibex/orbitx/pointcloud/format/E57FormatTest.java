package com.torvibex.orbitx.pointcloud.format;

import com.torvibex.orbitx.pointcloud.format.e57.E57PointCloudProvider;
import com.torvibex.orbitx.pointcloud.model.CloudPoint;
import com.torvibex.orbitx.pointcloud.model.PointCloudProvider;
import com.torvibex.orbitx.pointcloud.model.ReadRequest;
import com.torvibex.orbitx.pointcloud.model.StandardAttributes;
import com.torvibex.orbitx.pointcloud.util.StandardReaders;
import com.torvibex.orbitx.pointcloud.util.StandardWriters;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.util.ArrayList;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Points written to an E57 file (more than one page and one data packet) come back through the
 * standard providers, with intensity and colors.
 */
class E57FormatTest
{
	@Test
	void writtenScanReadsBack(@TempDir File dir) throws Exception
	{ int n = 5000;
	  double[][] points = new double[n][];
	  for (int i=0;i<n;i+=1) { points[i] = new double[] {100000+i*0.37,200000-i*0.11,i%97*0.5,(i*13)%65536,i%7,(i*2654435761L)&0xFFFFFF,i}; }
	  File las = new File(dir,"source.las");
	  LASFormatTest.writeLas(las,2,3,points);
	  PointCloudProvider source = StandardReaders.getProvider(las.getPath(),ReadRequest.READ_ALL);
	  File e57 = new File(dir,"scan.e57");
	  StandardWriters.writeFile(e57.getPath(),null,source,null,null);
	  source.close();
	  assertEquals(0,e57.length()%1024);
	  PointCloudProvider provider = StandardReaders.getProvider(e57.getPath(),null);
	  assertTrue(provider instanceof E57PointCloudProvider);
	  assertTrue(provider.hasPointData(StandardAttributes.COLOR.getName()));
	  assertEquals(n,provider.getPointCountEstimate());
	  ArrayList<CloudPoint> read = LASFormatTest.readAll(provider);
	  assertEquals(n,read.size());
	  for (int i=0;i<n;i+=1)
	  { assertEquals(points[i][0],read.get(i).getX(),1e-6);
	    assertEquals(points[i][1],read.get(i).getY(),1e-6);
	    assertEquals(points[i][2],read.get(i).getZ(),1e-6);
	    assertEquals((int)points[i][3],read.get(i).getIntensity());
	    assertEquals((int)points[i][5],read.get(i).getColor());
	  }
	  provider.close();
	}
}
