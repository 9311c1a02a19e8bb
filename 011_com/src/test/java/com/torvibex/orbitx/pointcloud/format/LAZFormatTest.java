package com.torvibex.orbitx.pointcloud.format;

import com.github.mreutegg.laszip4j.lastools.Laszip;
import com.torvibex.orbitx.pointcloud.format.laszip.LasLibReader;
import com.torvibex.orbitx.pointcloud.model.PointCloudProvider;
import com.torvibex.orbitx.pointcloud.model.ReadRequest;
import com.torvibex.orbitx.pointcloud.util.StandardProvider;
import com.torvibex.orbitx.pointcloud.util.StandardReaders;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The laszip4j decoder behind the LAZ reader gives the points of a LAS file with their scale,
 * offset, classes, colors and times, also when read twice; files the package compressed are
 * recognized as LAZ, under a '.laz' or a '.las' name. (The compressor of laszip4j 0.20 writes
 * chunks its own decoder rejects, so no compressed points are compared.)
 */
class LAZFormatTest
{
	@Test
	void decoderGivesThePointsAndCompressedFilesAreRecognized(@TempDir File dir) throws Exception
	{ File las = new File(dir,"points.las");
	  LASFormatTest.writeLas(las,2,3,LASFormatTest.POINTS);
	  assertFalse(LasLibReader.isLazFile(las.getPath()));
	  LasLibReader reader = new LasLibReader(las.getPath());
	  assertEquals(3,reader.getPointCount());
	  PointCloudProvider provider = StandardProvider.create(reader,true,ReadRequest.READ_ALL);
	  LASFormatTest.assertPoints(LASFormatTest.POINTS,LASFormatTest.readAll(provider),true,true);
	  // Reading again starts the decoder anew.
	  provider.rewind();
	  LASFormatTest.assertPoints(LASFormatTest.POINTS,LASFormatTest.readAll(provider),true,true);
	  provider.close();

	  File laz = new File(dir,"points.laz");
	  Laszip.run(new String[] {"-i",las.getPath(),"-o",laz.getPath()});
	  assertTrue(LasLibReader.isLazFile(laz.getPath()));
	  assertTrue(StandardReaders.getReader(laz.getPath()) instanceof LasLibReader);
	  File named = new File(dir,"compressed.las");
	  Files.copy(laz.toPath(),named.toPath(),StandardCopyOption.REPLACE_EXISTING);
	  assertTrue(StandardReaders.getReader(named.getPath()) instanceof LasLibReader);
	}
}
