package com.torvibex.orbitx.pointcloud.format.e57;

import com.torvibex.tool.XMLDocuments;

import org.w3c.dom.Element;

/**
 * A Blob node: bytes in a binary section of the file (an image, for example).
 */
final class DataTypeBLOB extends DataType
{	private long fileOffset;
	private long length;

	DataTypeBLOB(DataType parent,Element elem)
	{ super(parent,elem);
	  this.fileOffset = Long.parseLong(XMLDocuments.getAttributeValue(elem,"fileOffset","0"));
	  this.length = Long.parseLong(XMLDocuments.getAttributeValue(elem,"length","0"));
	}

	final String getTypeName()
	{ return "Blob";
	}

	final boolean isPrimitive()
	{ return false;
	}

	final String getDetails()
	{ return ", "+this.length+" bytes";
	}

	/** Reads the bytes (after the 16-byte section header). */
	final byte[] readData(E57Reader reader) throws Exception
	{ return reader.readLogical(E57Reader.toLogical(this.fileOffset)+16,(int)this.length);
	}
}
