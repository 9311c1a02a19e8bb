package com.torvibex.orbitx.pointcloud.format.opc.util;

import com.torvibex.tool.io.FileContents;
import com.torvibex.tool.io.FileSystem;

/**
 * Read access to one file of known length, through the file system stores. The open handle that
 * the store keeps for the file is released by close.
 */
public final class FileAccess
{	private String fileName;
	private long fileLength;

	/**
	 * @param fileName the file.
	 * @param fileLength its length in bytes.
	 */
	public FileAccess(String fileName,long fileLength)
	{ this.fileName   = fileName;
	  this.fileLength = fileLength;
	}

	/** Gets the path of the file. */
	public final String getFileName()
	{ return this.fileName;
	}

	/** Gets the length of the file. */
	public final long getFileLength()
	{ return this.fileLength;
	}

	/**
	 * Reads length bytes at offset; fails when the file ends before.
	 */
	public final byte[] read(long offset,int length) throws Exception
	{ byte[] data = FileSystem.readFilePart(this.fileName,offset,length);
	  if (data.length!=length) { throw new RuntimeException("FileAccess : Read "+data.length+" of "+length+" bytes at "+offset+" in '"+this.fileName+"'"); }
	  return data;
	}

	/**
	 * Adds a range of this file to a batched read request.
	 */
	public final void request(FileContents contents,long offset,int length)
	{ contents.requestFilePart(this.fileName,this.fileLength,offset,length);
	}

	/**
	 * Gets a range from a loaded batched read; fails when the range was not loaded.
	 */
	public final byte[] get(FileContents contents,long offset,int length)
	{ byte[] data = contents.readFilePart(this.fileName,offset,length);
	  if (data==null) { throw new RuntimeException("FileAccess : Range "+offset+"+"+length+" of '"+this.fileName+"' was not loaded"); }
	  return data;
	}

	/**
	 * Releases the handle the store keeps open for the file.
	 */
	public final void close()
	{ FileSystem.releaseFile(this.fileName);
	}
}
