/*
 * Holds a level's point bounds and tile grid, and converts them to and from a fixed 96-byte record
 * of twelve doubles. parse reads the values in the same order that write emits them, so the two
 * methods must change together.
 */
package com.torvibex.orbitx.pointcloud.format.opc.file3;

import com.torvibex.orbit.core.object.spatial.SpatialBounds;
import com.torvibex.orbitx.pointcloud.model.Grid3D;

import java.io.DataOutputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;

/**
 * The 'L.geometry.definition' part of a level: the point bounds and the tile grid of the level.
 */
final class GeometryRecord
{	static final int SIZE = 12*8;

	private SpatialBounds bounds;
	private Grid3D grid;

	GeometryRecord(SpatialBounds bounds,Grid3D grid)
	{ this.bounds = bounds;
	  this.grid   = grid;
	}

	static GeometryRecord parse(byte[] data)
	{ if (data.length!=SIZE) { throw new RuntimeException("GeometryRecord : Invalid geometry record size "+data.length); }
	  // ByteBuffer defaults to big-endian, which matches the byte order of DataOutputStream in
	  // write and differs from the little-endian tile coordinates.
	  ByteBuffer b = ByteBuffer.wrap(data);
	  // Java evaluates arguments left to right, so the reads are min x, y, z and then max x, y, z,
	  // as written below.
	  SpatialBounds bounds = SpatialBounds.fromXYZ(b.getDouble(),b.getDouble(),b.getDouble(),b.getDouble(),b.getDouble(),b.getDouble());
	  // The grid corner x0, y0, z0 comes first, then the cell sizes.
	  Grid3D grid = new Grid3D(b.getDouble(),b.getDouble(),b.getDouble(),b.getDouble(),b.getDouble(),b.getDouble());
	  return new GeometryRecord(bounds,grid);
	}

	final void write(OutputStream output) throws Exception
	{ DataOutputStream d = new DataOutputStream(output);
	  d.writeDouble(this.bounds.getMinX());
	  d.writeDouble(this.bounds.getMinY());
	  d.writeDouble(this.bounds.getMinZ());
	  d.writeDouble(this.bounds.getMaxX());
	  d.writeDouble(this.bounds.getMaxY());
	  d.writeDouble(this.bounds.getMaxZ());
	  d.writeDouble(this.grid.getX0());
	  d.writeDouble(this.grid.getY0());
	  d.writeDouble(this.grid.getZ0());
	  d.writeDouble(this.grid.getCellSizeX());
	  d.writeDouble(this.grid.getCellSizeY());
	  d.writeDouble(this.grid.getCellSizeZ());
	  // Flushes without closing, so the caller's stream stays open.
	  d.flush();
	}

	/** The bounds of the points of the level (a copy). */
	final SpatialBounds getBounds() { return this.bounds.copy(); }
	/** The tile grid of the level. */
	final Grid3D getGrid()          { return this.grid; }
}
