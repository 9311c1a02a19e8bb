package com.torvibex.orbitx.pointcloud.format.opc.file3;

import com.torvibex.orbitx.pointcloud.model.BlockIndex;
import com.torvibex.orbitx.pointcloud.model.GridPoint3D;

import java.io.DataOutputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;

/**
 * One entry of the 'L.block.directory' part: the block grid cell, its tile count and its point
 * count. The first tile and first point of a block follow from the blocks before it.
 */
final class BlockRecord
{	static final int SIZE = 24;

	private BlockRecord() {}

	/**
	 * The block that holds a tile index along one axis, for blocks of blockTileCount tiles: with
	 * 32, tiles 0..31 are in block 0 and tile -1 is in block -1.
	 */
	static int toBlockIndex(int tileIndex,int blockTileCount)
	{ return Math.floorDiv(tileIndex,blockTileCount);
	}

	static void write(BlockIndex block,OutputStream output) throws Exception
	{ DataOutputStream d = new DataOutputStream(output);
	  d.writeInt(block.getGridIndex().x);
	  d.writeInt(block.getGridIndex().y);
	  d.writeInt(block.getGridIndex().z);
	  d.writeInt(block.getTileCount());
	  d.writeLong(block.getPointCount());
	  d.flush();
	}

	/**
	 * Parses a block directory, numbering the blocks on from firstNumber and giving each the
	 * index of its first tile and first point on the level.
	 */
	static BlockIndex[] parse(byte[] data,int level,int firstNumber)
	{ if (data.length%SIZE!=0) { throw new RuntimeException("BlockRecord : Invalid block directory size "+data.length); }
	  ByteBuffer b = ByteBuffer.wrap(data);
	  BlockIndex[] blocks = new BlockIndex[data.length/SIZE];
	  long tileIndex = 0;
	  long pointIndex = 0;
	  for (int i=0;i<blocks.length;i+=1)
	  { GridPoint3D grid = new GridPoint3D(b.getInt(),b.getInt(),b.getInt());
	    int tileCount = b.getInt();
	    long pointCount = b.getLong();
	    blocks[i] = new BlockIndex(level,firstNumber+i,grid,tileIndex,tileCount,pointIndex,pointCount);
	    tileIndex += tileCount;
	    pointIndex += pointCount;
	  }
	  return blocks;
	}
}
