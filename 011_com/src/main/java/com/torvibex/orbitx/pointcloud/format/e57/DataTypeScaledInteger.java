/*
 * Holds a ScaledInteger node's limits, scale, offset and raw text value. Its bit width comes from
 * DataTypeInteger.bitsForRange over minimum..maximum. Reading a value from the stream adds the
 * minimum back to the stored bits, then applies the scale and offset, so the target always
 * receives a double.
 */
package com.torvibex.orbitx.pointcloud.format.e57;

import com.torvibex.orbitx.pointcloud.model.AttributeValue;
import com.torvibex.tool.XMLDocuments;

import org.w3c.dom.Element;

/**
 * A ScaledInteger node: integers between minimum and maximum, stored as (raw - minimum) in the
 * fewest bits; the value is raw * scale + offset.
 */
final class DataTypeScaledInteger extends DataType
{	private long minimum, maximum, raw;
	private double scale, offset;
	private int bitSize;

	DataTypeScaledInteger(DataType parent,Element elem)
	{ super(parent,elem);
	  // Missing limits default to the whole long range, which bitsForRange then sizes.
	  this.minimum = Long.parseLong(XMLDocuments.getAttributeValue(elem,"minimum",""+Long.MIN_VALUE));
	  this.maximum = Long.parseLong(XMLDocuments.getAttributeValue(elem,"maximum",""+Long.MAX_VALUE));
	  this.scale = Double.parseDouble(XMLDocuments.getAttributeValue(elem,"scale","1"));
	  this.offset = Double.parseDouble(XMLDocuments.getAttributeValue(elem,"offset","0"));
	  String s = XMLDocuments.getValue(elem,"").trim();
	  this.raw = (s.length()>0?Long.parseLong(s):0);
	  this.bitSize = DataTypeInteger.bitsForRange(this.minimum,this.maximum);
	}

	final String getTypeName()
	{ return "ScaledInteger";
	}

	final boolean isPrimitive()
	{ return true;
	}

	final String getDetails()
	{ return ", min "+this.minimum+", max "+this.maximum+", scale "+this.scale+", offset "+this.offset;
	}

	final int getBitSize()
	{ return this.bitSize;
	}

	/**
	 * The value is derived from the raw number: raw 1234 with scale 0.001 and offset 10 gives
	 * 11.234.
	 */
	final Object getValue()
	{ return this.raw*this.scale+this.offset;
	}

	final void read(ByteStream stream,AttributeValue target) throws Exception
	{ long value = DataTypeInteger.readBits(stream,this.bitSize)+this.minimum;
	  // Reading and moving on are separate steps, as with the String length prefix.
	  stream.skipBits(this.bitSize);
	  target.setFloat8(value*this.scale+this.offset);
	}

	final void skip(ByteStream stream) throws Exception
	{ stream.ensureBits(this.bitSize);
	  stream.skipBits(this.bitSize);
	}
}
