/*
 * Holds a Float node's precision and its text value, which defaults to 0 when the element has no
 * text. As a compressed vector field, it takes each value as 4 or 8 raw little endian bytes
 * starting at the stream's current byte index.
 */
package com.torvibex.orbitx.pointcloud.format.e57;

import com.torvibex.orbitx.pointcloud.model.AttributeValue;
import com.torvibex.tool.XMLDocuments;

import org.w3c.dom.Element;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * A Float node: single or double precision, stored as raw little endian IEEE values.
 */
final class DataTypeFloat extends DataType
{	private boolean singlePrecision;
	private double value;

	DataTypeFloat(DataType parent,Element elem)
	{ super(parent,elem);
	  this.singlePrecision = XMLDocuments.getAttributeValue(elem,"precision","double").equals("single");
	  String s = XMLDocuments.getValue(elem,"").trim();
	  this.value = (s.length()>0?Double.parseDouble(s):0);
	}

	final String getTypeName()
	{ return "Float";
	}

	final boolean isPrimitive()
	{ return true;
	}

	final boolean isSinglePrecision()
	{ return this.singlePrecision;
	}

	final Object getValue()
	{ return this.value;
	}

	final void read(ByteStream stream,AttributeValue target) throws Exception
	{ int bytes = (this.singlePrecision?4:8);
	  // The bytes must be buffered before the buffer is wrapped at the current byte index.
	  stream.ensureBits(bytes*8);
	  ByteBuffer b = ByteBuffer.wrap(stream.getBuffer(),stream.getByteIndex(),bytes).order(ByteOrder.LITTLE_ENDIAN);
	  // Single precision values are widened, so the target always receives a double.
	  target.setFloat8(this.singlePrecision?b.getFloat():b.getDouble());
	  // Wrapping the buffer does not move the stream, so the stream is moved past the value here.
	  stream.skipBits(bytes*8);
	}

	final void skip(ByteStream stream) throws Exception
	{ int bits = (this.singlePrecision?32:64);
	  stream.ensureBits(bits);
	  stream.skipBits(bits);
	}
}
