package com.torvibex.orbitx.pointcloud.format.opc.file3;

import com.torvibex.orbitx.pointcloud.model.CloudPoint;
import com.torvibex.orbitx.pointcloud.model.Grid3D;
import com.torvibex.orbitx.pointcloud.model.GridPoint3D;

import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;

/**
 * Writes the coordinates of the points of a tile to the 'L.geometry.data' part: per point three
 * little endian floats, the offsets from the tile corner. Fixed-size records let a tile be found
 * from the index of its first point.
 */
final class GeometryWriter
{	static final int POINT_SIZE = 12;

	private GeometryWriter() {}

	/**
	 * Writes the first count points; a point outside the tile (beyond a rounding margin) is an
	 * error of the caller.
	 */
	static void write(OutputStream output,Grid3D grid,GridPoint3D tile,ArrayList<CloudPoint> points,int count,int level) throws Exception
	{ double x0 = grid.getX0()+tile.x*grid.getCellSizeX();
	  double y0 = grid.getY0()+tile.y*grid.getCellSizeY();
	  double z0 = grid.getZ0()+tile.z*grid.getCellSizeZ();
	  double mx = grid.getCellSizeX()*0.001;
	  double my = grid.getCellSizeY()*0.001;
	  double mz = grid.getCellSizeZ()*0.001;
	  ByteBuffer b = ByteBuffer.allocate(count*POINT_SIZE).order(ByteOrder.LITTLE_ENDIAN);
	  for (int i=0;i<count;i+=1)
	  { CloudPoint p = points.get(i);
	    double dx = p.getX()-x0;
	    double dy = p.getY()-y0;
	    double dz = p.getZ()-z0;
	    if (dx<-mx||dy<-my||dz<-mz||dx>grid.getCellSizeX()+mx||dy>grid.getCellSizeY()+my||dz>grid.getCellSizeZ()+mz)
	    { throw new RuntimeException("GeometryWriter : Point ("+p.getX()+","+p.getY()+","+p.getZ()+") is outside tile "+tile+" of level "+level);
	    }
	    b.putFloat((float)dx);
	    b.putFloat((float)dy);
	    b.putFloat((float)dz);
	  }
	  output.write(b.array());
	}
}
