package com.torvibex.orbitx.pointcloud.format.opc.file3;

import com.torvibex.orbitx.pointcloud.model.AttributeValue;
import com.torvibex.orbitx.pointcloud.model.GridPoint3D;
import com.torvibex.orbitx.pointcloud.model.ReadRequest;
import com.torvibex.orbitx.pointcloud.model.TileIndex;

import java.io.DataOutputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;

/**
 * One entry of the 'L.tile.directory' part: the tile grid cell, the index of its first point on
 * the level and its point count. Tiles are stored block by block.
 */
final class TileRecord
{	static final int SIZE = 24;

	private TileRecord() {}

	static void write(TileIndex tile,OutputStream output) throws Exception
	{ DataOutputStream d = new DataOutputStream(output);
	  d.writeInt(tile.getGridIndex().x);
	  d.writeInt(tile.getGridIndex().y);
	  d.writeInt(tile.getGridIndex().z);
	  d.writeLong(tile.getPointIndex());
	  d.writeInt(tile.getPointCount());
	  d.flush();
	}

	/**
	 * Parses (a range of) a tile directory; the tiles are numbered on from firstNumber.
	 */
	static TileIndex[] parse(byte[] data,int level,int firstNumber)
	{ if (data.length%SIZE!=0) { throw new RuntimeException("TileRecord : Invalid tile directory size "+data.length); }
	  ByteBuffer b = ByteBuffer.wrap(data);
	  TileIndex[] tiles = new TileIndex[data.length/SIZE];
	  for (int i=0;i<tiles.length;i+=1)
	  { GridPoint3D grid = new GridPoint3D(b.getInt(),b.getInt(),b.getInt());
	    tiles[i] = new TileIndex(level,firstNumber+i,grid,b.getLong(),b.getInt());
	  }
	  return tiles;
	}

	/**
	 * The cell of the next (coarser) level that holds a cell: each level doubles the cell size
	 * on every axis from the same origin, so (3,-1,0) becomes (1,-1,0).
	 */
	static GridPoint3D toGridPoint(GridPoint3D gridIndex)
	{ return new GridPoint3D(Math.floorDiv(gridIndex.x,2),Math.floorDiv(gridIndex.y,2),Math.floorDiv(gridIndex.z,2));
	}

	/**
	 * Reads the points of a tile, with the attributes of the mask, into the buffer and hands them
	 * to the cell maker. Deleted points (by the 'delete' file) are skipped unless the request
	 * reads them.
	 */
	static void readTile(FileReader fileReader,ReadRequest request,AttributeMask mask,int level,TileIndex tile,TileReadBuffer buffer,CellMaker cellMaker) throws Exception
	{ int count = tile.getPointCount();
	  buffer.prepare(count);
	  fileReader.getGeometryReader(level).readTile(tile,buffer.getCoordinates());
	  AttributeReader[] readers = mask.getReaders();
	  for (int ai=0;ai<readers.length;ai+=1) { buffer.setValues(ai,readers[ai].readTile(level,tile)); }
	  AttributeValue[] deleted = null;
	  if (!request.readDeleted()&&fileReader.getDeleteFileReader()!=null) { deleted = fileReader.getDeleteFileReader().readTile(level,tile); }
	  for (int pi=0;pi<count;pi+=1)
	  { if (deleted!=null&&deleted[pi].getBoolean()) { continue; }
	    cellMaker.add(buffer.createPoint(pi,mask.getAttributes()));
	  }
	}
}
