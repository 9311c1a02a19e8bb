package com.torvibex.orbitx.pointcloud.format.e57;

import com.torvibex.orbitx.pointcloud.model.AttributeValue;
import com.torvibex.tool.XMLDocuments;

import org.w3c.dom.Element;

/**
 * A String node. In a compressed vector each string has a length prefix (one byte holding
 * length*2 for up to 127 bytes, else eight bytes holding length*2+1); point attributes cannot hold
 * text, so such values are read past and left empty.
 */
final class DataTypeString extends DataType
{	private String value;

	DataTypeString(DataType parent,Element elem)
	{ super(parent,elem);
	  this.value = XMLDocuments.getValue(elem,"");
	}

	final String getTypeName()
	{ return "String";
	}

	final boolean isPrimitive()
	{ return true;
	}

	final Object getValue()
	{ return this.value;
	}

	final void read(ByteStream stream,AttributeValue target) throws Exception
	{ this.skip(stream);
	}

	final void skip(ByteStream stream) throws Exception
	{ stream.ensureBits(8);
	  int first = stream.getBuffer()[stream.getByteIndex()]&0xFF;
	  long length;
	  if ((first&1)==0)
	  { length = first>>1;
	    stream.skipBits(8);
	  }
	  else
	  { length = DataTypeInteger.readBits(stream,64)>>>1;
	    stream.skipBits(64);
	  }
	  stream.ensureBits((int)(length*8));
	  stream.skipBits((int)(length*8));
	}
}
