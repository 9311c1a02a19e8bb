package com.torvibex.orbitx.pointcloud.format.opc.file3;

import com.torvibex.orbitx.pointcloud.format.opc.util.ContainerFile;
import com.torvibex.orbitx.pointcloud.format.opc.util.ContainerFilePart;
import com.torvibex.orbitx.pointcloud.format.opc.util.FileAccess;
import com.torvibex.orbitx.pointcloud.model.BlockIndex;
import com.torvibex.orbitx.pointcloud.model.TileIndex;
import com.torvibex.tool.io.FileSystem;
import com.torvibex.tool.io.TrackedFileOutputStream;
import com.torvibex.tool.mutable.MLong;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.TreeMap;

/**
 * Histograms of a level over the tile rows: the 'L.histogram' part holds the point counts per
 * tile index along x, y and z; the tile and block histograms follow from the directories.
 */
final class TileHistogram
{
	private TileHistogram() {}

	private static String getPartName(int level)
	{ return level+".histogram";
	}

	/**
	 * Writes the point counts per tile index along x, y and z as a part of the level.
	 */
	static void write(String outputPath,int level,TreeMap<Integer,MLong> xCounts,TreeMap<Integer,MLong> yCounts,TreeMap<Integer,MLong> zCounts,ArrayList<ContainerFilePart> parts) throws Exception
	{ String path = outputPath+"."+getPartName(level);
	  DataOutputStream output = new DataOutputStream(new BufferedOutputStream(new TrackedFileOutputStream(path),64*1024));
	  try
	  { for (TreeMap<Integer,MLong> counts:java.util.List.of(xCounts,yCounts,zCounts))
	    { output.writeInt(counts.size());
	      for (Integer key:counts.keySet())
	      { output.writeInt(key.intValue());
	        output.writeLong(counts.get(key).get());
	      }
	    }
	  }
	  finally { output.close(); }
	  parts.add(ContainerFilePart.create(getPartName(level),new FileAccess(path,FileSystem.getFileLength(path))));
	}

	/**
	 * The number of points per tile index along z (the height layers of the tiles).
	 */
	static TreeMap<Integer,Long> getPointHistogram(ContainerFile container,int level) throws Exception
	{ ContainerFilePart part = container.getPart(getPartName(level));
	  TreeMap<Integer,Long> histogram = new TreeMap<Integer,Long>();
	  if (part==null) { return histogram; }
	  ByteBuffer b = ByteBuffer.wrap(part.readAll());
	  // Skip the x and y histograms.
	  for (int axis=0;axis<2;axis+=1) { b.position(b.position()+b.getInt()*12); }
	  int count = b.getInt();
	  for (int i=0;i<count;i+=1) { histogram.put(b.getInt(),b.getLong()); }
	  return histogram;
	}

	/**
	 * The number of tiles per tile index along z.
	 */
	static TreeMap<Integer,Long> getTileHistogram(ContainerFile container,int level) throws Exception
	{ TreeMap<Integer,Long> histogram = new TreeMap<Integer,Long>();
	  for (TileIndex tile:TileRecord.parse(container.getPart(level+".tile.directory").readAll(),level,0)) { histogram.merge(tile.getGridIndex().z,1L,Long::sum); }
	  return histogram;
	}

	/**
	 * The number of blocks per block index along z.
	 */
	static TreeMap<Integer,Long> getBlockHistogram(ContainerFile container,int level) throws Exception
	{ TreeMap<Integer,Long> histogram = new TreeMap<Integer,Long>();
	  for (BlockIndex block:BlockRecord.parse(container.getPart(level+".block.directory").readAll(),level,0)) { histogram.merge(block.getGridIndex().z,1L,Long::sum); }
	  return histogram;
	}
}
