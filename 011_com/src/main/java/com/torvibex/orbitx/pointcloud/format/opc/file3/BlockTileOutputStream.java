package com.torvibex.orbitx.pointcloud.format.opc.file3;

import com.torvibex.tool.io.FileSystem;
import com.torvibex.tool.io.TrackedFileOutputStream;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The point records of one tile of a level 0 block, in memory or (for heavy tiles) in a file.
 */
final class BlockTileOutputStream
{	private String path;
	private OutputStream output;
	private ByteArrayOutputStream memory;
	private int pointCount;

	/** A tile kept in memory. */
	BlockTileOutputStream()
	{ this.memory = new ByteArrayOutputStream(1024);
	  this.output = this.memory;
	}

	/** A tile kept in a file. */
	BlockTileOutputStream(String path) throws Exception
	{ this.path = path;
	  this.output = new BufferedOutputStream(new TrackedFileOutputStream(path),256*1024);
	}

	final OutputStream getOutput()
	{ return this.output;
	}

	final void countPoint()
	{ this.pointCount += 1;
	}

	final int getPointCount()
	{ return this.pointCount;
	}

	/** Ends the writing. */
	final void finish() throws Exception
	{ this.output.close();
	}

	/** Reads the records back (after finish). */
	final InputStream openInput() throws Exception
	{ if (this.path==null) { return new ByteArrayInputStream(this.memory.toByteArray()); }
	  return new BufferedInputStream(FileSystem.openInputStream(this.path),256*1024);
	}

	/** Frees the memory or deletes the file. */
	final void release() throws Exception
	{ this.memory = null;
	  if (this.path!=null)
	  { FileSystem.releaseFile(this.path);
	    new File(this.path).delete();
	  }
	}
}
