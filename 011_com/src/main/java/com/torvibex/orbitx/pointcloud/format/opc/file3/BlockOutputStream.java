package com.torvibex.orbitx.pointcloud.format.opc.file3;

import com.torvibex.orbit.core.geom.OPoint3D;
import com.torvibex.orbitx.pointcloud.model.Grid3D;
import com.torvibex.orbitx.pointcloud.model.GridPoint3D;
import com.torvibex.tool.io.TrackedFileOutputStream;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;

/**
 * The buffer file of one level 0 block while the source is read. Points are gathered in memory
 * and appended to the file in chunks, so many blocks can be filled without an open file each.
 */
final class BlockOutputStream
{	private static final int FLUSH_SIZE = 1024*1024;
	private static final long ACTIVE_POINTS = 1000000;

	private String path;
	private OPoint3D origin;
	private ByteArrayOutputStream buffer;
	private boolean created;
	private long pointCount;
	private long byteCount;
	private long lastUse;

	/**
	 * @param path the buffer file.
	 * @param blockGrid the grid of the blocks.
	 * @param block the block.
	 */
	BlockOutputStream(String path,Grid3D blockGrid,GridPoint3D block)
	{ this.path = path;
	  this.origin = new OPoint3D(blockGrid.getX0()+block.x*blockGrid.getCellSizeX(),blockGrid.getY0()+block.y*blockGrid.getCellSizeY(),blockGrid.getZ0()+block.z*blockGrid.getCellSizeZ(),false);
	  this.buffer = new ByteArrayOutputStream(4096);
	}

	/** The corner of the block; buffered coordinates are relative to it. */
	final OPoint3D getGrid()
	{ return this.origin;
	}

	final String getPath()
	{ return this.path;
	}

	/**
	 * The stream to append a point record to; pointNumber is the running number of the point in
	 * the source. A full buffer is first appended to the file.
	 */
	final OutputStream getOutput(long pointNumber) throws Exception
	{ this.lastUse = pointNumber;
	  if (this.buffer.size()>=FLUSH_SIZE) { this.flush(); }
	  return this.buffer;
	}

	private void flush() throws Exception
	{ OutputStream output = new TrackedFileOutputStream(this.path,this.created);
	  try { this.buffer.writeTo(output); }
	  finally { output.close(); }
	  this.byteCount += this.buffer.size();
	  this.buffer.reset();
	  this.created = true;
	}

	final void countPoint()
	{ this.pointCount += 1;
	}

	final long getPointCount()
	{ return this.pointCount;
	}

	/** The bytes written to the file (all of them after close). */
	final long getByteCount()
	{ return this.byteCount;
	}

	/** True when the block got a point within the last million source points. */
	final boolean isActive(long pointNumber)
	{ return pointNumber-this.lastUse<ACTIVE_POINTS;
	}

	/** Appends the rest of the buffer to the file. */
	final void close() throws Exception
	{ this.flush();
	}
}
