package com.torvibex.orbitx.pointcloud.format.opc.file3;

import com.torvibex.orbitx.pointcloud.model.CloudPoint;
import com.torvibex.orbitx.pointcloud.model.Grid3D;
import com.torvibex.orbitx.pointcloud.model.GridPoint3D;

import java.util.ArrayList;
import java.util.TreeMap;

/**
 * Thins the points of one tile of a coarser level: the tile is divided in cells (cellCount per
 * axis) and each cell keeps the point nearest to its center.
 */
final class CellMaker
{	private int cellCount;
	private double x0, y0, z0;
	private double cx, cy, cz;
	private TreeMap<Long,CloudPoint> cells;
	private TreeMap<Long,Double> distances;

	CellMaker(Grid3D grid,GridPoint3D tile,int cellCount)
	{ this.cellCount = cellCount;
	  this.x0 = grid.getX0()+tile.x*grid.getCellSizeX();
	  this.y0 = grid.getY0()+tile.y*grid.getCellSizeY();
	  this.z0 = grid.getZ0()+tile.z*grid.getCellSizeZ();
	  this.cx = grid.getCellSizeX()/cellCount;
	  this.cy = grid.getCellSizeY()/cellCount;
	  this.cz = grid.getCellSizeZ()/cellCount;
	}

	/** Starts with no points. */
	final void start()
	{ this.cells = new TreeMap<Long,CloudPoint>();
	  this.distances = new TreeMap<Long,Double>();
	}

	private int clamp(double cell)
	{ int i = (int)Math.floor(cell);
	  return Math.max(0,Math.min(this.cellCount-1,i));
	}

	/** Offers a point to the cell it falls in. */
	final void add(CloudPoint p)
	{ int i = clamp((p.getX()-this.x0)/this.cx);
	  int j = clamp((p.getY()-this.y0)/this.cy);
	  int k = clamp((p.getZ()-this.z0)/this.cz);
	  long key = ((long)k*this.cellCount+j)*this.cellCount+i;
	  double dx = p.getX()-(this.x0+(i+0.5)*this.cx);
	  double dy = p.getY()-(this.y0+(j+0.5)*this.cy);
	  double dz = p.getZ()-(this.z0+(k+0.5)*this.cz);
	  double d = dx*dx+dy*dy+dz*dz;
	  Double best = this.distances.get(key);
	  if (best==null||d<best.doubleValue())
	  { this.cells.put(key,p);
	    this.distances.put(key,d);
	  }
	}

	/** Adds the kept points, in cell order. */
	final void collectInto(ArrayList<CloudPoint> points)
	{ points.addAll(this.cells.values());
	}
}
