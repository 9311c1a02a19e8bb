package com.torvibex.orbitx.pointcloud.format.opc.file3;

import com.torvibex.orbitx.pointcloud.format.opc.util.ContainerFilePart;
import com.torvibex.orbitx.pointcloud.model.Grid3D;
import com.torvibex.orbitx.pointcloud.model.TileIndex;
import com.torvibex.tool.io.FileContents;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Reader of the geometry of one level: its definition record and the point coordinates of its
 * tiles (see GeometryWriter for the layout).
 */
final class GeometryReader
{	private FileReader fileReader;
	private int level;
	private GeometryRecord record;

	GeometryReader(FileReader fileReader,int level)
	{ this.fileReader = fileReader;
	  this.level      = level;
	}

	/**
	 * First call requests the definition record; the second call (contents loaded) parses it.
	 */
	final void read(FileContents contents)
	{ ContainerFilePart part = this.fileReader.getContainer().getPart(this.level+".geometry.definition");
	  if (part==null) { throw new RuntimeException("GeometryReader : Missing geometry definition of level "+this.level+" in '"+this.fileReader.getPath()+"'"); }
	  byte[] data = contents.readFilePart(part.getFileAccess().getFileName(),part.getOffset(),(int)part.getSize());
	  if (data==null) { part.getFileAccess().request(contents,part.getOffset(),(int)part.getSize()); return; }
	  this.record = GeometryRecord.parse(data);
	}

	final GeometryRecord getRecord()
	{ return this.record;
	}

	private ContainerFilePart getDataPart()
	{ return this.fileReader.getContainer().getPart(this.level+".geometry.data");
	}

	/**
	 * Reads the coordinates of the points of a tile as x,y,z triplets into xyz.
	 */
	final void readTile(TileIndex tile,double[] xyz) throws Exception
	{ this.decodeTile(tile,this.getDataPart().read(tile.getPointIndex()*GeometryWriter.POINT_SIZE,tile.getPointCount()*GeometryWriter.POINT_SIZE),xyz);
	}

	/**
	 * The bytes of a tile from a batched read, or null after requesting them (first call).
	 */
	final byte[] fetchTile(TileIndex tile,FileContents contents)
	{ ContainerFilePart part = this.getDataPart();
	  long offset = part.getOffset()+tile.getPointIndex()*GeometryWriter.POINT_SIZE;
	  int length = tile.getPointCount()*GeometryWriter.POINT_SIZE;
	  byte[] data = contents.readFilePart(part.getFileAccess().getFileName(),offset,length);
	  if (data==null) { part.getFileAccess().request(contents,offset,length); }
	  return data;
	}

	/**
	 * Decodes the coordinates of a tile (offsets from the tile corner) into xyz.
	 */
	final void decodeTile(TileIndex tile,byte[] data,double[] xyz)
	{ ByteBuffer b = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
	  Grid3D grid = this.record.getGrid();
	  double x0 = grid.getX0()+tile.getGridIndex().x*grid.getCellSizeX();
	  double y0 = grid.getY0()+tile.getGridIndex().y*grid.getCellSizeY();
	  double z0 = grid.getZ0()+tile.getGridIndex().z*grid.getCellSizeZ();
	  for (int i=0;i<tile.getPointCount();i+=1)
	  { xyz[3*i]   = x0+b.getFloat();
	    xyz[3*i+1] = y0+b.getFloat();
	    xyz[3*i+2] = z0+b.getFloat();
	  }
	}
}
