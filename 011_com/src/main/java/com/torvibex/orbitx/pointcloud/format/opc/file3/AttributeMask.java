package com.torvibex.orbitx.pointcloud.format.opc.file3;

import com.torvibex.orbitx.pointcloud.model.PointAttribute;

import java.util.ArrayList;

/**
 * The attribute readers to read with the tiles, in the order of the attributes of the points.
 */
final class AttributeMask
{	private AttributeReader[] readers;
	private PointAttribute[] attributes;

	AttributeMask(AttributeReader[] readers)
	{ this.readers = readers;
	  this.attributes = new PointAttribute[readers.length];
	  for (int i=0;i<readers.length;i+=1) { this.attributes[i] = readers[i].getAttribute(); }
	}

	/**
	 * The embedded attributes of a file, as they were written (external files are left out).
	 */
	static AttributeMask fromReader(FileReader fileReader)
	{ ArrayList<AttributeReader> embedded = new ArrayList<AttributeReader>();
	  for (AttributeReader reader:fileReader.getAttributeReaders())
	  { if (reader instanceof EmbeddedAttributeReader) { embedded.add(reader); }
	  }
	  return new AttributeMask(embedded.toArray(new AttributeReader[0]));
	}

	final AttributeReader[] getReaders()
	{ return this.readers;
	}

	final PointAttribute[] getAttributes()
	{ return this.attributes;
	}
}
