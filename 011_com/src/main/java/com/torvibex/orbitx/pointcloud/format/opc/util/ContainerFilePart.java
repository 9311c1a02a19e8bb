package com.torvibex.orbitx.pointcloud.format.opc.util;

/**
 * A named byte range of a container: either inside the container file or a whole separate file
 * (while the container is being written).
 */
public final class ContainerFilePart
{	private String name;
	private FileAccess fileAccess;
	private long offset;
	private long size;

	ContainerFilePart(String name,FileAccess fileAccess,long offset,long size)
	{ this.name       = name;
	  this.fileAccess = fileAccess;
	  this.offset     = offset;
	  this.size       = size;
	}

	/**
	 * Creates a part that is the whole given file.
	 */
	public static ContainerFilePart create(String name,FileAccess fileAccess)
	{ return new ContainerFilePart(name,fileAccess,0,fileAccess.getFileLength());
	}

	/** Gets the name of the part. */
	public final String getName()
	{ return this.name;
	}

	/** Gets the file holding the part. */
	public final FileAccess getFileAccess()
	{ return this.fileAccess;
	}

	/** Gets the position of the part in its file. */
	public final long getOffset()
	{ return this.offset;
	}

	/** Gets the length of the part. */
	public final long getSize()
	{ return this.size;
	}

	/**
	 * Reads bytes of the part, at a position relative to the part.
	 */
	public final byte[] read(long position,int length) throws Exception
	{ if (position<0||position+length>this.size) { throw new RuntimeException("ContainerFilePart : Range "+position+"+"+length+" outside part '"+this.name+"' of "+this.size+" bytes"); }
	  return this.fileAccess.read(this.offset+position,length);
	}

	/**
	 * Reads the whole part.
	 */
	public final byte[] readAll() throws Exception
	{ return this.read(0,(int)this.size);
	}

	public final String toString()
	{ return "part '"+this.name+"' at "+this.offset+" ("+this.size+" bytes)";
	}
}
